/*
 * Turns the local player's up and down movement keys into TransportLiftPacket requests while they
 * stand at a FormationCorePlateBlockEntity whose LIFT formation is active. The static previous and
 * heldTicks carry state between input updates: a new direction is sent at once, and a held
 * direction is resent every fifth update.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.cultivation.qi.formation.FormationType;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.TransportLiftPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class TransportLiftInput {
    private static int previous;
    private static int heldTicks;

    @SubscribeEvent
    public static void input(MovementInputUpdateEvent event) {
        Minecraft client = Minecraft.m_91087_(); Player player = event.getEntity();
        // Any state that cannot drive the lift clears both counters, so the next valid press
        // always sends immediately.
        if (client.f_91080_ != null || client.f_91073_ == null || player != client.f_91074_) {
            previous = 0; heldTicks = 0; return;
        }
        // The block entity at the player's own position is tried first, and the one from m_7495_
        // of that position is the fallback.
        BlockEntity blockEntity = client.f_91073_.m_7702_(player.m_20183_());
        if (!(blockEntity instanceof FormationCorePlateBlockEntity)) {
            blockEntity = client.f_91073_.m_7702_(player.m_20183_().m_7495_());
        }
        if (!(blockEntity instanceof FormationCorePlateBlockEntity core) || !core.hasActiveFormation(FormationType.LIFT)) {
            previous = 0; heldTicks = 0; return;
        }
        boolean up = client.f_91066_.f_92089_.m_90857_();
        boolean down = client.f_91066_.f_92090_.m_90857_();
        // Both keys are treated as no vertical intent.
        int direction = up == down ? 0 : up ? 1 : -1;
        // The input's f_108572_ flag is cleared on every update while the lift is active, even
        // when no key is held.
        event.getInput().f_108572_ = false;
        if (direction != 0) {
            // Example: holding up sends on the first update, as 1 differs from previous, then
            // heldTicks counts 1 to 5 and sends again on the fifth update.
            if (direction != previous || ++heldTicks >= 5) { ModNetwork.CHANNEL.sendToServer(new TransportLiftPacket(direction)); heldTicks = 0; }
        }
        if (direction == 0) heldTicks = 0;
        previous = direction;
    }
}
