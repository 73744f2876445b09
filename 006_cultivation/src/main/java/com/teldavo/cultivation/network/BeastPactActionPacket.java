/*
 * Lets a client ask the server to change the form of the pet shown in its open
 * WanderingCultivatorMenu. The packet carries the container id and the pet's UUID. apply checks
 * that both still match the player's open menu before calling BeastCare.changeForm.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.yuling.BeastCare;
import com.teldavo.cultivation.inventory.WanderingCultivatorMenu;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.network.NetworkEvent;

public record BeastPactActionPacket(int containerId, UUID pet) {
    public static void encode(BeastPactActionPacket packet, FriendlyByteBuf buf) {
        buf.m_130130_(packet.containerId);
        buf.m_130077_(packet.pet);
    }

    public static BeastPactActionPacket decode(FriendlyByteBuf buf) {
        return new BeastPactActionPacket(buf.m_130242_(), buf.m_130259_());
    }

    public static boolean apply(ServerPlayer player, BeastPactActionPacket packet) {
        // The checks short-circuit left to right: a present player, a WanderingCultivatorMenu with
        // the same container id, m_6875_ passing for the player, and a cultivator that is a Mob
        // with the sent UUID. A stale container id returns false before changeForm runs.
        return player != null
                && player.f_36096_ instanceof WanderingCultivatorMenu menu
                && menu.f_38840_ == packet.containerId
                && menu.m_6875_(player)
                && menu.getCultivator() != null
                && menu.getCultivator().asEntity() instanceof Mob pet
                && pet.m_20148_().equals(packet.pet)
                && BeastCare.changeForm(player, pet);
    }

    public static void handle(BeastPactActionPacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        // apply's result is discarded, and the packet is marked handled whether or not the form
        // changed.
        ctx.enqueueWork(() -> apply(ctx.getSender(), packet));
        ctx.setPacketHandled(true);
    }
}
