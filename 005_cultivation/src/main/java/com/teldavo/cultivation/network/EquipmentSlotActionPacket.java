/*
 * Carries a client request to equip, move or unequip an item in the cultivation equipment slots.
 * The request also carries the source stack the client claims to act on and a natal-sword backlash
 * acknowledgement flag. On the server, handle drops requests with no sender or a bad shape and
 * passes the rest to EquipmentSlotActionService.apply. It resyncs capability data only when the
 * result is APPLIED. It then shows a generic action-bar message only if the natal sword bond
 * service reports no transaction outcome.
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
 * 装备栏位客户端动作只是请求；客户端必须同时声明它确认过的源物品，
 * 由服务器复验后再进行状态迁移。
 */
public record EquipmentSlotActionPacket(Action action, int sourceSlot,
                                        int targetSlot, ItemStack expectedSource,
                                        boolean natalBacklashAcknowledged) {
    public enum Action {
        EQUIP_FROM_INVENTORY,
        MOVE_OR_SWAP,
        UNEQUIP_TO_INVENTORY;

        /**
         * Maps a wire id back to an Action by ordinal. Any id outside 0 to length-1 yields null,
         * which hasValidShape later rejects; this includes the -1 that encode writes for a null
         * action.
         */
        private static Action byWireId(int wireId) {
            Action[] actions = values();
            return wireId >= 0 && wireId < actions.length ? actions[wireId] : null;
        }
    }

    /** 不带本命剑反噬确认的构造，默认视为未确认。 */
    public EquipmentSlotActionPacket(Action action, int sourceSlot, int targetSlot,
                                     ItemStack expectedSource) {
        this(action, sourceSlot, targetSlot, expectedSource, false);
    }

    /**
     * This compact constructor runs for every construction, including decode. A null
     * expectedSource becomes the ItemStack.f_41583_ constant, so hasValidShape and feedback can
     * call methods on it without a null check.
     */
    public EquipmentSlotActionPacket {
        expectedSource = expectedSource == null
                ? ItemStack.f_41583_
                : expectedSource.m_41777_();
    }

    public static void encode(EquipmentSlotActionPacket message, FriendlyByteBuf buf) {
        // The field order must match decode exactly: action id, source slot, target slot, stack,
        // then flag.
        buf.m_130130_(message.action == null ? -1 : message.action.ordinal());
        buf.m_130130_(message.sourceSlot);
        buf.m_130130_(message.targetSlot);
        buf.m_130055_(StorageBagItem.withoutContents(message.expectedSource));
        buf.writeBoolean(message.natalBacklashAcknowledged);
    }

    public static EquipmentSlotActionPacket decode(FriendlyByteBuf buf) {
        return new EquipmentSlotActionPacket(Action.byWireId(buf.m_130242_()),
                buf.m_130242_(), buf.m_130242_(), buf.m_130267_(),
                buf.readBoolean());
    }

    public static void handle(EquipmentSlotActionPacket message,
                              Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The shape check comes before the service call, so the service only sees a known action
        // and in-range slots.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null || !message.hasValidShape()) {
                return;
            }

            EquipmentSlotActionService.Result result = EquipmentSlotActionService.apply(
                    player, message.toServiceAction(), message.sourceSlot,
                    message.targetSlot, message.expectedSource,
                    message.natalBacklashAcknowledged);
            // 仅在成功应用后回推完整快照。
            if (result == EquipmentSlotActionService.Result.APPLIED) {
                CapabilityEvents.syncToClient(player);
            }
            // 本命剑绑定事务已产生结果时不再发送普通提示。
            NatalSwordBondService.TransactionOutcome outcome =
                    NatalSwordBondService.consumeTransactionOutcome(player);
            // The outcome is fetched after every apply, whatever its result. Only NONE lets the
            // generic feedback through, even for APPLIED.
            if (outcome != NatalSwordBondService.TransactionOutcome.NONE) {
                return;
            }
            // The message uses the stack the client declared, not one read back from the service.
            Component feedback = feedback(message.action, result,
                    message.expectedSource);
            if (feedback != null) {
                player.m_5661_(feedback, true);
            }
        });
        context.setPacketHandled(true);
    }

    /**
     * Called only after hasValidShape, because a switch on a null action would throw
     * NullPointerException.
     */
    private EquipmentSlotActionService.Action toServiceAction() {
        return switch (action) {
            case EQUIP_FROM_INVENTORY -> EquipmentSlotActionService.Action.EQUIP_FROM_INVENTORY;
            case MOVE_OR_SWAP -> EquipmentSlotActionService.Action.MOVE_OR_SWAP;
            case UNEQUIP_TO_INVENTORY -> EquipmentSlotActionService.Action.UNEQUIP_TO_INVENTORY;
        };
    }

    /** 校验动作、源物品与槽位范围是否合法。 */
    private boolean hasValidShape() {
        // A null action, or a declared source for which m_41619_ is true, is rejected before any
        // slot check.
        if (action == null || expectedSource.m_41619_()) {
            return false;
        }
        return switch (action) {
            // Inventory slots run from 0 to 35, and equipment slots run from 0 to
            // equipmentSlotCount()-1. For example, with a count of 8, source 35 with target 7
            // passes, but target 8 fails.
            case EQUIP_FROM_INVENTORY -> sourceSlot >= 0
                    && sourceSlot < 36
                    && targetSlot >= 0 && targetSlot < CultivationData.equipmentSlotCount();
            case MOVE_OR_SWAP -> sourceSlot >= 0 && sourceSlot < CultivationData.equipmentSlotCount()
                    && targetSlot >= 0 && targetSlot < CultivationData.equipmentSlotCount();
            // This is the only action whose target may be -1; the service receives that value
            // unchanged.
            case UNEQUIP_TO_INVENTORY -> sourceSlot >= 0
                    && sourceSlot < CultivationData.equipmentSlotCount()
                    && targetSlot >= -1 && targetSlot < 36;
        };
    }

    /**
     * 根据处理结果生成动作栏提示；无变化时不提示。
     */
    private static Component feedback(Action action,
                                      EquipmentSlotActionService.Result result,
                                      ItemStack source) {
        // NO_CHANGE returns null, so handle sends nothing.
        if (result == EquipmentSlotActionService.Result.NO_CHANGE) {
            return null;
        }
        if (result == EquipmentSlotActionService.Result.APPLIED) {
            String key = switch (action) {
                case EQUIP_FROM_INVENTORY -> "message.teldavo_cultivation.equipment.equipped";
                case MOVE_OR_SWAP -> "message.teldavo_cultivation.equipment.moved";
                case UNEQUIP_TO_INVENTORY -> "message.teldavo_cultivation.equipment.unequipped";
            };
            // Success messages take the declared stack's m_41786_ value as their argument. Failure
            // messages take no argument.
            return Component.m_237110_(key, source.m_41786_());
        }
        // INCOMPATIBLE and INVALID_TARGET share one message, and PHYSIQUE_ITEM_LOCKED reuses a
        // tooltip key. Any other result falls to the stale message.
        String key = switch (result) {
            case NO_SPACE -> "message.teldavo_cultivation.equipment.inventory_full";
            case INCOMPATIBLE, INVALID_TARGET -> "message.teldavo_cultivation.equipment.invalid_target";
            case RESERVED_FOR_SWORD_FLIGHT -> "message.teldavo_cultivation.equipment.in_flight_locked";
            case PHYSIQUE_ITEM_LOCKED -> "tooltip.teldavo_cultivation.hongmeng_purple_qi.bound";
            case NATAL_SWORD_LOCKED -> "message.teldavo_cultivation.equipment.natal_locked";
            default -> "message.teldavo_cultivation.equipment.stale";
        };
        return Component.m_237115_(key);
    }
}
