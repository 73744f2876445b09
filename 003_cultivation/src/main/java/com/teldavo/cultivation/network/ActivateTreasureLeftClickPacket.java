/*
 * Carries a client's left-click treasure activation to the server, naming the hotbar slot, the
 * item and ability it expects, the click context and the target entity. On the main thread the
 * handler drops a malformed packet and then defers to
 * NascentSoulOutOfBodyHandler.refuseCombatAction. After that, TreasureLeftClickService.handleInput
 * compares these expectations with server state and acts. Only a success and three named
 * rejections reach the player's action bar.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.equipment.TreasureAbility;
import com.teldavo.cultivation.cultivation.equipment.TreasureLeftClickContext;
import com.teldavo.cultivation.cultivation.equipment.TreasureLeftClickService;
import com.teldavo.cultivation.event.NascentSoulOutOfBodyHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

public record ActivateTreasureLeftClickPacket(int selectedHotbarSlot,
                                              ItemStack expectedMainHand,
                                              TreasureAbility expectedAbility,
                                              TreasureLeftClickContext clickContext,
                                              int expectedTargetEntityId) {
    public ActivateTreasureLeftClickPacket {
        // A null stack becomes ItemStack.f_41583_, so later checks never see null; any other stack
        // is stored as its m_41777_ result.
        expectedMainHand = expectedMainHand == null ? ItemStack.f_41583_ : expectedMainHand.m_41777_();
    }

    public static void encode(ActivateTreasureLeftClickPacket message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.selectedHotbarSlot);
        buffer.m_130055_(message.expectedMainHand);
        // A null ability travels as an empty id capped at 64 characters. Decode hands the id to
        // TreasureAbility.byId, and a null result is refused later by hasValidShape.
        buffer.m_130072_(message.expectedAbility == null ? "" : message.expectedAbility.id(), 64);
        // A null context is written as -1, which decode turns back into null because it falls
        // outside the ordinal range.
        buffer.m_130130_(message.clickContext == null ? -1 : message.clickContext.ordinal());
        buffer.m_130130_(message.expectedTargetEntityId);
    }

    public static ActivateTreasureLeftClickPacket decode(FriendlyByteBuf buffer) {
        int selected = buffer.m_130242_();
        ItemStack expected = buffer.m_130267_();
        TreasureAbility ability = TreasureAbility.byId(buffer.m_130136_(64));
        int rawContext = buffer.m_130242_();
        TreasureLeftClickContext[] contexts = TreasureLeftClickContext.values();
        // Any ordinal outside the enum, such as -1, yields null instead of an exception, leaving
        // rejection to hasValidShape.
        TreasureLeftClickContext context = rawContext >= 0 && rawContext < contexts.length
                ? contexts[rawContext]
                : null;
        return new ActivateTreasureLeftClickPacket(selected, expected, ability, context, buffer.m_130242_());
    }

    public static void handle(ActivateTreasureLeftClickPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context networkContext = contextSupplier.get();
        // The work runs on the server main thread through enqueueWork, while setPacketHandled
        // below marks the packet handled straight away.
        networkContext.enqueueWork(() -> {
            ServerPlayer player = networkContext.getSender();
            if (player == null || !message.hasValidShape()) {
                return;
            }
            if (NascentSoulOutOfBodyHandler.refuseCombatAction(player)) {
                return;
            }
            TreasureLeftClickService.InputResult result = TreasureLeftClickService.handleInput(
                    player,
                    message.selectedHotbarSlot,
                    message.expectedMainHand,
                    message.expectedAbility,
                    message.clickContext,
                    message.expectedTargetEntityId);

            // A successful activation reports with a component taken from the player's current
            // m_21205_ stack, read after handleInput has run.
            if (result.status() == TreasureLeftClickService.Status.ACTIVATED
                    && result.activation().success()) {
                player.m_5661_(Component.m_237110_(
                        "message.teldavo_cultivation.treasure.activated",
                        player.m_21205_().m_41786_()), true);
            } else if (result.status() == TreasureLeftClickService.Status.REJECTED
                    && ("message.teldavo_cultivation.treasure.cooldown".equals(result.activation().messageKey())
                    || "message.teldavo_cultivation.treasure.not_enough_qi".equals(result.activation().messageKey())
                    || "message.teldavo_cultivation.treasure.no_target".equals(result.activation().messageKey()))) {
                // Rejections are echoed only for the cooldown, not-enough-qi and no-target keys;
                // other rejected keys and other statuses send nothing.
                player.m_5661_(Component.m_237115_(result.activation().messageKey()), true);
            }
        });
        networkContext.setPacketHandled(true);
    }

    /**
     * Structural checks run before any game logic: slot 0 to 8, non-null ability and context, a
     * non-empty stack of exactly one, and a target id that is non-negative for ENTITY clicks but
     * exactly -1 for every other context, so a non-ENTITY click carrying id 5 fails.
     */
    private boolean hasValidShape() {
        return selectedHotbarSlot >= 0
                && selectedHotbarSlot < 9
                && expectedAbility != null
                && clickContext != null
                && !expectedMainHand.m_41619_()
                && expectedMainHand.m_41613_() == 1
                && ((clickContext == TreasureLeftClickContext.ENTITY && expectedTargetEntityId >= 0)
                || (clickContext != TreasureLeftClickContext.ENTITY && expectedTargetEntityId == -1));
    }
}
