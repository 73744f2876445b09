/*
 * Carries a client's request to move an item into, within or out of the cultivation equipment
 * slots, together with the stack the client expects to find at the source. The server drops
 * requests with an unknown action, a blank expected stack or slot indices out of range for that
 * action, and hands the rest to EquipmentSlotActionService. Only an APPLIED result syncs the
 * capability to the client, and every result other than NO_CHANGE sends an action-bar message.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.event.CapabilityEvents;
import com.teldavo.cultivation.inventory.EquipmentSlotActionService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

public record EquipmentSlotActionPacket(EquipmentSlotActionPacket.Action action, int sourceSlot, int targetSlot,
                                        ItemStack expectedSource) {

    /**
     * The wire id is the ordinal, so reordering constants changes what each number decodes to;
     * unknown ids become null through byWireId.
     */
    public enum Action {
        EQUIP_FROM_INVENTORY,
        MOVE_OR_SWAP,
        UNEQUIP_TO_INVENTORY;

        private static Action byWireId(int wireId) {
            Action[] values = values();
            return wireId >= 0 && wireId < values.length ? values[wireId] : null;
        }
    }

    public EquipmentSlotActionPacket {
        // A null expected stack is replaced with a stack constant, so later calls on
        // expectedSource never meet null.
        expectedSource = expectedSource == null ? ItemStack.f_41583_ : expectedSource.m_41777_();
    }

    public static void encode(EquipmentSlotActionPacket message, FriendlyByteBuf buffer) {
        // A null action is written as -1, which decodes back to null and is then refused by
        // hasValidShape.
        buffer.m_130130_(message.action == null ? -1 : message.action.ordinal());
        buffer.m_130130_(message.sourceSlot);
        buffer.m_130130_(message.targetSlot);
        buffer.m_130055_(message.expectedSource);
    }

    public static EquipmentSlotActionPacket decode(FriendlyByteBuf buffer) {
        return new EquipmentSlotActionPacket(
                Action.byWireId(buffer.m_130242_()),
                buffer.m_130242_(),
                buffer.m_130242_(),
                buffer.m_130267_());
    }

    public static void handle(EquipmentSlotActionPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // The shape check must run before toServiceAction, because its switch would throw on a
            // null action.
            if (player == null || !message.hasValidShape()) {
                return;
            }
            EquipmentSlotActionService.Result result = EquipmentSlotActionService.apply(
                    player, message.toServiceAction(), message.sourceSlot, message.targetSlot, message.expectedSource);
            // Only an applied change is synced back; other results leave the client's copy as it
            // was.
            if (result == EquipmentSlotActionService.Result.APPLIED) {
                CapabilityEvents.syncToClient(player);
            }
            Component feedback = feedback(message.action, result, message.expectedSource);
            if (feedback != null) {
                player.m_5661_(feedback, true);
            }
        });
        context.setPacketHandled(true);
    }

    /**
     * Maps each constant one-to-one onto the service's own action enum.
     */
    private EquipmentSlotActionService.Action toServiceAction() {
        return switch (action) {
            case EQUIP_FROM_INVENTORY -> EquipmentSlotActionService.Action.EQUIP_FROM_INVENTORY;
            case MOVE_OR_SWAP -> EquipmentSlotActionService.Action.MOVE_OR_SWAP;
            case UNEQUIP_TO_INVENTORY -> EquipmentSlotActionService.Action.UNEQUIP_TO_INVENTORY;
        };
    }

    /**
     * Inventory-side slots must be 0 to 35, and equipment slots 0 up to equipmentSlotCount minus
     * one. For example, EQUIP_FROM_INVENTORY accepts source 35 but not 36, and
     * UNEQUIP_TO_INVENTORY also accepts -1 as its target.
     */
    private boolean hasValidShape() {
        if (action == null || expectedSource.m_41619_()) {
            return false;
        }
        return switch (action) {
            case EQUIP_FROM_INVENTORY -> sourceSlot >= 0 && sourceSlot < 36
                    && targetSlot >= 0 && targetSlot < CultivationData.equipmentSlotCount();
            case MOVE_OR_SWAP -> sourceSlot >= 0 && sourceSlot < CultivationData.equipmentSlotCount()
                    && targetSlot >= 0 && targetSlot < CultivationData.equipmentSlotCount();
            case UNEQUIP_TO_INVENTORY -> sourceSlot >= 0 && sourceSlot < CultivationData.equipmentSlotCount()
                    && targetSlot >= -1 && targetSlot < 36;
        };
    }

    /**
     * Returns null for NO_CHANGE, so no message is shown. An applied change gets an
     * action-specific key whose argument is taken from the expected stack.
     */
    private static Component feedback(Action action, EquipmentSlotActionService.Result result,
                                      ItemStack expectedSource) {
        if (result == EquipmentSlotActionService.Result.NO_CHANGE) {
            return null;
        }
        if (result == EquipmentSlotActionService.Result.APPLIED) {
            String key = switch (action) {
                case EQUIP_FROM_INVENTORY -> "message.teldavo_cultivation.equipment.equipped";
                case MOVE_OR_SWAP -> "message.teldavo_cultivation.equipment.moved";
                case UNEQUIP_TO_INVENTORY -> "message.teldavo_cultivation.equipment.unequipped";
            };
            return Component.m_237110_(key, expectedSource.m_41786_());
        }
        // INCOMPATIBLE and INVALID_TARGET share one message, and any result not listed here falls
        // through to the stale message.
        String key = switch (result) {
            case NO_SPACE -> "message.teldavo_cultivation.equipment.inventory_full";
            case INCOMPATIBLE, INVALID_TARGET -> "message.teldavo_cultivation.equipment.invalid_target";
            case RESERVED_FOR_SWORD_FLIGHT -> "message.teldavo_cultivation.equipment.in_flight_locked";
            default -> "message.teldavo_cultivation.equipment.stale";
        };
        return Component.m_237115_(key);
    }
}
