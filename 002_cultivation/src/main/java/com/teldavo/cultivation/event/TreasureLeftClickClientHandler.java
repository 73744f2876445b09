/*
 * Turns client left-click input into a server request for the left-click ability of the held
 * treasure: clicking air, starting to break a block, and attacking a living entity each send a
 * packet with a matching context. The send path runs only when the main-hand item is an
 * ActiveTreasureEquipment that has a left-click ability, and -1 stands for no target entity.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.equipment.TreasureAbility;
import com.teldavo.cultivation.cultivation.equipment.TreasureLeftClickContext;
import com.teldavo.cultivation.item.equipment.ActiveTreasureEquipment;
import com.teldavo.cultivation.network.ActivateTreasureLeftClickPacket;
import com.teldavo.cultivation.network.ModNetwork;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class TreasureLeftClickClientHandler {
    private TreasureLeftClickClientHandler() {
    }

    @SubscribeEvent
    public static void onLeftClickEmpty(PlayerInteractEvent.LeftClickEmpty event) {
        send(TreasureLeftClickContext.AIR, -1);
    }

    @SubscribeEvent
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        // Block clicks only count on the client side, and only for actions that the sword-aura
        // rules accept as firing.
        if (!event.getLevel().isClientSide() || !SwordAuraTriggerRules.firesSwordAura(event.getAction())) {
            return;
        }
        send(TreasureLeftClickContext.BLOCK_START, -1);
    }

    @SubscribeEvent
    public static void onPreAttackInput(InputEvent.InteractionKeyMappingTriggered event) {
        if (!event.isAttack() || event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        // Only a crosshair hit on a living entity sends the entity context with that entity's id;
        // an attack on anything else sends nothing from this handler.
        if (Minecraft.getInstance().hitResult instanceof EntityHitResult entityHit
                && entityHit.getEntity() instanceof LivingEntity) {
            send(TreasureLeftClickContext.ENTITY, entityHit.getEntity().getId());
        }
    }

    /**
     * Every send checks the current main-hand item first, so clicks with no player or with an
     * ordinary item send no packet.
     */
    private static void send(TreasureLeftClickContext context, int targetEntityId) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (player == null) {
            return;
        }
        ItemStack mainHand = player.getMainHandItem();
        if (!(mainHand.getItem() instanceof ActiveTreasureEquipment treasure)) {
            return;
        }
        TreasureAbility ability = treasure.leftClickAbility();
        if (ability == null) {
            return;
        }
        ModNetwork.CHANNEL.sendToServer(new ActivateTreasureLeftClickPacket(player.getInventory().f_35977_, mainHand, ability, context, targetEntityId));
    }
}
