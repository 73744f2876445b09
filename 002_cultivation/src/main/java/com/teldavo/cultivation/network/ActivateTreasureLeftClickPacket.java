/*
 * Carries a client's request to fire a held treasure's left-click ability to the server, along
 * with the hotbar slot, main-hand stack, ability, click context and target entity id the client
 * expected. encode and decode write and read these fields in one fixed order. handle runs its work
 * on the server's queue and drops messages that fail hasValidShape. It passes the rest to
 * TreasureLeftClickService.handleInput and sends the player a message only on success or on a
 * cooldown, qi or missing-target rejection.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.equipment.TreasureAbility;
import com.teldavo.cultivation.cultivation.equipment.TreasureLeftClickContext;
import com.teldavo.cultivation.cultivation.equipment.TreasureLeftClickService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

public record ActivateTreasureLeftClickPacket(int selectedHotbarSlot, ItemStack expectedMainHand,
        TreasureAbility expectedAbility, TreasureLeftClickContext clickContext, int expectedTargetEntityId) {
    public ActivateTreasureLeftClickPacket {
        // A null expected stack becomes ItemStack.f_41583_, so hasValidShape can call methods on
        // expectedMainHand without a null check.
        expectedMainHand = expectedMainHand == null ? ItemStack.f_41583_ : expectedMainHand.m_41777_();
    }

    public static void encode(ActivateTreasureLeftClickPacket message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.selectedHotbarSlot);
        buffer.m_130055_(message.expectedMainHand);
        // A null ability is sent as an empty id; the 64-character limit must match the read in
        // decode.
        buffer.m_130072_(message.expectedAbility == null ? "" : message.expectedAbility.id(), 64);
        // A null context is sent as -1, which decode turns back into null.
        buffer.m_130130_(message.clickContext == null ? -1 : message.clickContext.ordinal());
        buffer.m_130130_(message.expectedTargetEntityId);
    }

    public static ActivateTreasureLeftClickPacket decode(FriendlyByteBuf buffer) {
        int selected = buffer.m_130242_();
        ItemStack expected = buffer.m_130267_();
        TreasureAbility ability = TreasureAbility.byId(buffer.m_130136_(64));
        int rawContext = buffer.m_130242_();
        TreasureLeftClickContext[] contexts = TreasureLeftClickContext.values();
        // Any ordinal outside the enum, including -1, becomes null rather than throwing, so
        // hasValidShape then rejects the message.
        TreasureLeftClickContext context = rawContext < 0 || rawContext >= contexts.length ? null : contexts[rawContext];
        return new ActivateTreasureLeftClickPacket(selected, expected, ability, context, buffer.m_130242_());
    }

    public static void handle(ActivateTreasureLeftClickPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context networkContext = contextSupplier.get();
        networkContext.enqueueWork(() -> {
            ServerPlayer player = networkContext.getSender();
            // A message without a sender or with an invalid shape is dropped silently.
            if (player != null && message.hasValidShape()) {
                TreasureLeftClickService.InputResult result = TreasureLeftClickService.handleInput(
                        player, message.selectedHotbarSlot, message.expectedMainHand,
                        message.expectedAbility, message.clickContext, message.expectedTargetEntityId);
                // The success text names the stack the player holds when the queued task runs.
                if (result.status() == TreasureLeftClickService.Status.ACTIVATED && result.activation().success()) {
                    player.m_5661_(Component.m_237110_("message.teldavo_cultivation.treasure.activated",
                            player.m_21205_().m_41786_()), true);
                } else if (result.status() == TreasureLeftClickService.Status.REJECTED
                        && ("message.teldavo_cultivation.treasure.cooldown".equals(result.activation().messageKey())
                        || "message.teldavo_cultivation.treasure.not_enough_qi".equals(result.activation().messageKey())
                        || "message.teldavo_cultivation.treasure.no_target".equals(result.activation().messageKey()))) {
                    player.m_5661_(Component.m_237115_(result.activation().messageKey()), true);
                }
            }
        });
        // The packet is marked handled at once, before the queued task has run.
        networkContext.setPacketHandled(true);
    }

    /**
     * Requires slot 0 to 8, a non-null ability and context, and a non-empty expected stack of
     * count exactly 1. The target id must be at least 0 for ENTITY and exactly -1 for every other
     * context; for example, ENTITY with id 42 passes, but a non-ENTITY context with id 42 fails.
     */
    private boolean hasValidShape() {
        return this.selectedHotbarSlot >= 0 && this.selectedHotbarSlot < 9
                && this.expectedAbility != null && this.clickContext != null
                && !this.expectedMainHand.m_41619_() && this.expectedMainHand.m_41613_() == 1
                && ((this.clickContext == TreasureLeftClickContext.ENTITY && this.expectedTargetEntityId >= 0)
                || (this.clickContext != TreasureLeftClickContext.ENTITY && this.expectedTargetEntityId == -1));
    }
}
