/*
 * Carries a player's request to equip, move or swap, or unequip an item between the inventory and
 * the cultivation equipment slots. The client sends the action, the two slot indexes, the stack it
 * expects to find and a natal-sword backlash acknowledgement. On the server thread the request is
 * checked for shape and passed to EquipmentSlotActionService.apply, and the player is synced only
 * when it returns APPLIED. The natal sword transaction outcome is then consumed, and a regular
 * feedback message goes out only when that outcome is NONE.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.event.CapabilityEvents;
import com.teldavo.cultivation.event.NatalSwordBondService;
import com.teldavo.cultivation.inventory.EquipmentSlotActionService;
import com.teldavo.cultivation.item.StorageBagItem;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

/**
 * 玩家管理装备槽的请求；服务端校验动作与槽位范围。
 */
public record EquipmentSlotActionPacket(Action action, int sourceSlot, int targetSlot,
                                        ItemStack expectedSource,
                                        boolean natalBacklashAcknowledged) {
    /**
     * The ordinal is the wire id, so reordering these constants changes what ids from clients
     * mean.
     */
    public enum Action {
        EQUIP_FROM_INVENTORY,
        MOVE_OR_SWAP,
        UNEQUIP_TO_INVENTORY;

        private static Action byWireId(int id) {
            Action[] values = values();
            return id >= 0 && id < values.length ? values[id] : null;
        }
    }

    public EquipmentSlotActionPacket {
        // A null stack is replaced in the canonical constructor, so later code never dereferences
        // a null expectedSource.
        expectedSource = expectedSource == null ? ItemStack.f_41583_ : expectedSource.m_41777_();
    }

    public EquipmentSlotActionPacket(Action action, int sourceSlot, int targetSlot,
                                     ItemStack expectedSource) {
        // Requests built with this constructor never acknowledge natal sword backlash.
        this(action, sourceSlot, targetSlot, expectedSource, false);
    }

    public static void encode(EquipmentSlotActionPacket message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.action == null ? -1 : message.action.ordinal());
        buffer.m_130130_(message.sourceSlot);
        buffer.m_130130_(message.targetSlot);
        // The stack is passed through StorageBagItem.withoutContents before writing, so the server
        // compares against that reduced form.
        buffer.m_130055_(StorageBagItem.withoutContents(message.expectedSource));
        buffer.writeBoolean(message.natalBacklashAcknowledged);
    }

    public static EquipmentSlotActionPacket decode(FriendlyByteBuf buffer) {
        return new EquipmentSlotActionPacket(
                Action.byWireId(buffer.m_130242_()), buffer.m_130242_(), buffer.m_130242_(),
                buffer.m_130267_(), buffer.readBoolean());
    }

    public static void handle(EquipmentSlotActionPacket message,
                              Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // Malformed requests are dropped silently, with no feedback to the player.
            if (player == null || !message.hasValidShape()) return;
            EquipmentSlotActionService.Result result =
                    EquipmentSlotActionService.apply(player, message.toServiceAction(),
                            message.sourceSlot, message.targetSlot, message.expectedSource,
                            message.natalBacklashAcknowledged);
            // Only an APPLIED result changes the player's data, so only it triggers a client sync.
            if (result == EquipmentSlotActionService.Result.APPLIED) CapabilityEvents.syncToClient(player);
            // Consumed after every well-formed request, whatever the result, so a pending outcome
            // cannot carry over to the next request.
            NatalSwordBondService.TransactionOutcome outcome =
                    NatalSwordBondService.consumeTransactionOutcome(player);
            // 本命剑事务已有结果时，不再发送常规装备提示。
            if (outcome != NatalSwordBondService.TransactionOutcome.NONE) return;
            Component feedback = feedback(message.action, result, message.expectedSource);
            if (feedback != null) player.m_5661_(feedback, true);
        });
        context.setPacketHandled(true);
    }

    private EquipmentSlotActionService.Action toServiceAction() {
        // The action is non-null here because handle calls hasValidShape first.
        return switch (action) {
            case EQUIP_FROM_INVENTORY -> EquipmentSlotActionService.Action.EQUIP_FROM_INVENTORY;
            case MOVE_OR_SWAP -> EquipmentSlotActionService.Action.MOVE_OR_SWAP;
            case UNEQUIP_TO_INVENTORY -> EquipmentSlotActionService.Action.UNEQUIP_TO_INVENTORY;
        };
    }

    /**
     * Inventory indexes must fall below VISIBLE_INVENTORY_SLOT_COUNT and equipment indexes below
     * equipmentSlotCount; unequipping alone also accepts -1 as its target.
     */
    private boolean hasValidShape() {
        if (action == null || expectedSource.m_41619_()) return false;
        return switch (action) {
            case EQUIP_FROM_INVENTORY -> sourceSlot >= 0 && sourceSlot < EquipmentSlotActionService.VISIBLE_INVENTORY_SLOT_COUNT
                    && targetSlot >= 0 && targetSlot < CultivationData.equipmentSlotCount();
            case MOVE_OR_SWAP -> sourceSlot >= 0 && sourceSlot < CultivationData.equipmentSlotCount()
                    && targetSlot >= 0 && targetSlot < CultivationData.equipmentSlotCount();
            case UNEQUIP_TO_INVENTORY -> sourceSlot >= 0 && sourceSlot < CultivationData.equipmentSlotCount()
                    && (targetSlot == -1 || (targetSlot >= 0 && targetSlot < EquipmentSlotActionService.VISIBLE_INVENTORY_SLOT_COUNT));
        };
    }

    private static Component feedback(Action action,
                                      EquipmentSlotActionService.Result result,
                                      ItemStack source) {
        // NO_CHANGE sends no message at all.
        if (result == EquipmentSlotActionService.Result.NO_CHANGE) return null;
        if (result == EquipmentSlotActionService.Result.APPLIED) {
            String key = switch (action) {
                case EQUIP_FROM_INVENTORY -> "message.teldavo_cultivation.equipment.equipped";
                case MOVE_OR_SWAP -> "message.teldavo_cultivation.equipment.moved";
                case UNEQUIP_TO_INVENTORY -> "message.teldavo_cultivation.equipment.unequipped";
            };
            // Success messages name the item using the expected stack the client sent.
            return Component.m_237110_(key, source.m_41786_());
        }
        String key = switch (result) {
            case NO_SPACE -> "message.teldavo_cultivation.equipment.inventory_full";
            case INCOMPATIBLE, INVALID_TARGET -> "message.teldavo_cultivation.equipment.invalid_target";
            case RESERVED_FOR_SWORD_FLIGHT ->
                    "message.teldavo_cultivation.equipment.in_flight_locked";
            case SLOT_LOCKED -> "message.teldavo_cultivation.equipment.slot_locked";
            case PHYSIQUE_ITEM_LOCKED ->
                    "tooltip.teldavo_cultivation.hongmeng_purple_qi.bound";
            case NATAL_SWORD_LOCKED ->
                    "message.teldavo_cultivation.equipment.natal_locked";
            // Any result not listed above, APPLIED and NO_CHANGE aside, gets the stale message.
            default -> "message.teldavo_cultivation.equipment.stale";
        };
        return Component.m_237115_(key);
    }
}
