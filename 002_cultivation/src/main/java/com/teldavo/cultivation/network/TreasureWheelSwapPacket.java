/*
 * Carries a client request to move a treasure from a wheel slot into the main hand, together with
 * the stack the client expects in that slot. On the server, handle checks the request's shape,
 * then runs EquipmentSlotActionService with the TREASURE_WHEEL_TO_MAIN_HAND action for that slot
 * and stack. It syncs capability data to the client only when the move applied, and shows the
 * player a message chosen from the result.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.event.CapabilityEvents;
import com.teldavo.cultivation.inventory.EquipmentSlotActionService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client request to move a held treasure from the wheel to the main hand. The server revalidates the exact
 * stored source before reusing ordinary equipment movement and capacity rules.
 */
public record TreasureWheelSwapPacket(int sourceSlot, ItemStack expectedSource) {
    public TreasureWheelSwapPacket {
        // A null stack is replaced by f_41583_, so later calls on expectedSource never receive
        // null; any other stack is stored as its m_41777_ result instead of the argument itself.
        expectedSource = expectedSource == null ? ItemStack.f_41583_ : expectedSource.m_41777_();
    }

    public static void encode(TreasureWheelSwapPacket message, FriendlyByteBuf buffer) {
        // Writes the slot, then the stack; decode reads them back in the same order.
        buffer.m_130130_(message.sourceSlot);
        buffer.m_130055_(message.expectedSource);
    }

    public static TreasureWheelSwapPacket decode(FriendlyByteBuf buffer) {
        return new TreasureWheelSwapPacket(buffer.m_130242_(), buffer.m_130267_());
    }

    public static void handle(TreasureWheelSwapPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // A request that fails hasValidShape is dropped without feedback.
            if (player == null || !message.hasValidShape()) {
                return;
            }
            EquipmentSlotActionService.Result result = EquipmentSlotActionService.apply(
                    player, EquipmentSlotActionService.Action.TREASURE_WHEEL_TO_MAIN_HAND,
                    message.sourceSlot, -1, message.expectedSource);
            // Only an APPLIED result changes state the client must mirror; other results just
            // produce a message.
            if (result == EquipmentSlotActionService.Result.APPLIED) {
                CapabilityEvents.syncToClient(player);
            }
            Component feedback = feedback(result, message.expectedSource);
            if (feedback != null) {
                player.m_5661_(feedback, true);
            }
        });
        context.setPacketHandled(true);
    }

    /**
     * The slot must lie in 0 to 3, the stack must fail m_41619_, and m_41613_ must be exactly 1.
     * Slot 4, or a stack whose m_41613_ is 2, is refused.
     */
    private boolean hasValidShape() {
        return sourceSlot >= 0 && sourceSlot < 4
                && !expectedSource.m_41619_() && expectedSource.m_41613_() == 1;
    }

    /**
     * Returns null only for NO_CHANGE, so handle shows nothing in that case. The default branch
     * gives the stale message for every result not listed.
     */
    private static Component feedback(EquipmentSlotActionService.Result result, ItemStack source) {
        MutableComponent component = switch (result) {
            case APPLIED -> Component.m_237110_("message.teldavo_cultivation.equipment.moved",
                    source.m_41786_());
            case NO_CHANGE -> null;
            case NO_SPACE -> Component.m_237115_("message.teldavo_cultivation.equipment.inventory_full");
            case RESERVED_FOR_SWORD_FLIGHT ->
                    Component.m_237115_("message.teldavo_cultivation.equipment.in_flight_locked");
            case ITEM_IN_USE -> Component.m_237115_("message.teldavo_cultivation.equipment.item_in_use");
            default -> Component.m_237115_("message.teldavo_cultivation.equipment.stale");
        };
        return component;
    }
}
