/*
 * Asks the server to swap a treasure slot item with the selected hotbar item, and carries the
 * client's view of both stacks. handle checks the request's shape, then apply passes the slots and
 * snapshots to EquipmentSlotActionService, which returns a result kind. Applied and stale results
 * resync capability data and the inventory menu. Most results also produce an action-bar message
 * chosen by feedback.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.event.CapabilityEvents;
import com.teldavo.cultivation.inventory.EquipmentSlotActionService;
import com.teldavo.cultivation.item.StorageBagItem;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

/**
 * 宝物转盘交换请求。客户端附带它所见的源槽物品与手持物品快照；服务端核对后
 * 交由 {@link EquipmentSlotActionService} 执行交换。
 */
public record TreasureWheelSwapPacket(int sourceSlot, ItemStack expectedSource,
                                      int selectedHotbarSlot, ItemStack expectedHand) {

    public TreasureWheelSwapPacket {
        // The compact constructor also runs on decode, so both sides replace null with the empty
        // stack and hold their own copies of the snapshots.
        expectedSource = expectedSource == null ? ItemStack.f_41583_ : expectedSource.m_41777_();
        expectedHand = expectedHand == null ? ItemStack.f_41583_
                : StorageBagItem.withoutContents(expectedHand).m_41777_();
    }

    public static void encode(TreasureWheelSwapPacket message, FriendlyByteBuf buffer) {
        // Fields are written in the order decode reads them: slot, source stack, hotbar slot, hand
        // stack.
        buffer.m_130130_(message.sourceSlot);
        buffer.m_130055_(message.expectedSource);
        buffer.m_130130_(message.selectedHotbarSlot);
        buffer.m_130055_(message.expectedHand);
    }

    public static TreasureWheelSwapPacket decode(FriendlyByteBuf buffer) {
        return new TreasureWheelSwapPacket(buffer.m_130242_(), buffer.m_130267_(),
                buffer.m_130242_(), buffer.m_130267_());
    }

    public static void handle(TreasureWheelSwapPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // A malformed request is dropped silently, with no sync and no message.
            if (player == null || !message.hasValidShape()) {
                return;
            }
            EquipmentSlotActionService.Result result = message.apply(player);
            // STALE_SOURCE 同样需要同步，用服务端的当前槽位内容覆盖客户端快照。
            if (result == EquipmentSlotActionService.Result.APPLIED
                    || result == EquipmentSlotActionService.Result.STALE_SOURCE) {
                CapabilityEvents.syncToClient(player);
                // Pushes the inventory menu contents so the client's slots match the server after
                // a swap or a stale check.
                player.f_36095_.m_38946_();
            }
            Component feedback = message.feedback(result);
            if (feedback != null) {
                player.m_5661_(feedback, true);
            }
        });
        context.setPacketHandled(true);
    }

    public EquipmentSlotActionService.Result apply(ServerPlayer player) {
        // The shape is checked again here because apply is public and can be called without going
        // through handle.
        if (!hasValidShape()) {
            return EquipmentSlotActionService.Result.INVALID_SOURCE;
        }
        return EquipmentSlotActionService.applyTreasureWheel(
                player, sourceSlot, selectedHotbarSlot, expectedSource, expectedHand);
    }

    private boolean hasValidShape() {
        // For example, a hotbar slot of 9 or a source snapshot with a count of 2 is rejected,
        // while an empty source snapshot is allowed.
        return (CultivationData.isTreasureSlotIndex(sourceSlot)
                || sourceSlot == 12)
                && selectedHotbarSlot >= 0 && selectedHotbarSlot < 9
                && (expectedSource.m_41619_() || expectedSource.m_41613_() == 1);
    }

    private Component feedback(EquipmentSlotActionService.Result result) {
        return switch (result) {
            // An empty source means the hand item went into the slot, so the message names the
            // hand item; otherwise it names the source item.
            case APPLIED -> expectedSource.m_41619_()
                    ? Component.m_237110_(
                    "message.teldavo_cultivation.treasure_wheel.stored", expectedHand.m_41786_())
                    : Component.m_237110_(
                    "message.teldavo_cultivation.equipment.moved", expectedSource.m_41786_());
            // Null tells handle to send no message.
            case NO_CHANGE -> null;
            case INCOMPATIBLE -> Component.m_237115_(
                    "screen.teldavo_cultivation.treasure_wheel.incompatible");
            case NO_SPACE -> Component.m_237115_(
                    "message.teldavo_cultivation.equipment.inventory_full");
            case RESERVED_FOR_SWORD_FLIGHT -> Component.m_237115_(
                    "message.teldavo_cultivation.equipment.in_flight_locked");
            case ITEM_IN_USE -> Component.m_237115_(
                    "message.teldavo_cultivation.equipment.item_in_use");
            // Every other result, including stale and invalid source, gets the stale-equipment
            // message.
            default -> Component.m_237115_(
                    "message.teldavo_cultivation.equipment.stale");
        };
    }
}
