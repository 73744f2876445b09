/*
 * Carries a client request to equip a technique, move or swap one between slots, or unequip one in
 * the player's loadout. The action travels as its ordinal and is decoded through Action.byWireId,
 * so an unknown value becomes null. On the server, hasValidShape checks the slot pattern for the
 * action, EQUIP also checks the technique's dao and eligibility, and the action is then mapped
 * onto CultivationData.TechniqueSlotAction and applied. Only an APPLIED result syncs the client
 * and notifies NatalSwordBondService.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.SpiritRootBonusHelper;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.cultivation.technique.TechniqueLoadoutHelper;
import com.teldavo.cultivation.event.CapabilityEvents;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public final class TechniqueSlotActionPacket {
    private final Action action;
    private final int sourceSlot;
    private final int targetSlot;
    /**
     * Never null, because encode always writes it as a string.
     */
    private final String techniqueId;

    public TechniqueSlotActionPacket(
            TechniqueSlotActionPacket.Action action,
            int sourceSlot,
            int targetSlot,
            String techniqueId) {
        this.action = action;
        this.sourceSlot = sourceSlot;
        this.targetSlot = targetSlot;
        this.techniqueId = techniqueId == null ? "" : techniqueId;
    }

    public static void encode(TechniqueSlotActionPacket message, FriendlyByteBuf buffer) {
        // A null action is written as -1, which byWireId turns back into null, so hasValidShape
        // rejects it on the server.
        buffer.m_130130_(message.action == null ? -1 : message.action.ordinal());
        buffer.m_130130_(message.sourceSlot);
        buffer.m_130130_(message.targetSlot);
        // Both ends cap the id at 64, and hasValidShape checks the same bound again.
        buffer.m_130072_(message.techniqueId, 64);
    }

    public static TechniqueSlotActionPacket decode(FriendlyByteBuf buffer) {
        TechniqueSlotActionPacket.Action action = TechniqueSlotActionPacket.Action.byWireId(
                buffer.m_130242_());
        int sourceSlot = buffer.m_130242_();
        int targetSlot = buffer.m_130242_();
        String techniqueId = buffer.m_130136_(64);
        return new TechniqueSlotActionPacket(action, sourceSlot, targetSlot, techniqueId);
    }

    public static void handle(
            TechniqueSlotActionPacket message,
            Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // Every check fails silently: the client gets no reply or sync.
            if (player == null || !message.hasValidShape()) {
                return;
            }
            CultivationCapability.get(player).ifPresent(data -> {
                CultivationData.TechniqueSlotAction action;
                // message.action is non-null here, because hasValidShape returns false for null.
                switch (message.action) {
                    case EQUIP:
                        // The id is normalized before lookup. It must resolve to a technique of
                        // human, beast or universal dao and pass both the loadout-state check and
                        // the spirit-root check, or the request is dropped.
                        Technique technique =
                                Technique.byId(Technique.normalizeId(message.techniqueId));
                        if (technique == null
                                || (!technique.isHumanDao()
                                        && !technique.isBeastDao()
                                        && !technique.isUniversalDao())) {
                            return;
                        }
                        if (!TechniqueLoadoutHelper.canEquipForCurrentState(
                                data,
                                technique)) {
                            return;
                        }
                        if (!SpiritRootBonusHelper.canEquipTechnique(
                                player,
                                technique)) {
                            return;
                        }
                        action = CultivationData.TechniqueSlotAction.PLACE_OR_REPLACE;
                        break;
                    case MOVE_OR_SWAP:
                        action = CultivationData.TechniqueSlotAction.MOVE_OR_SWAP;
                        break;
                    case UNEQUIP:
                        action = CultivationData.TechniqueSlotAction.UNEQUIP;
                        break;
                    default:
                        return;
                }
                // techniqueId is passed exactly as sent, not normalized, for every action.
                CultivationData.TechniqueSlotActionResult result =
                        data.applyTechniqueSlotAction(
                                action,
                                message.sourceSlot,
                                message.targetSlot,
                                message.techniqueId);
                // Any other result leaves the client unsynced and sends no feedback.
                if (result == CultivationData.TechniqueSlotActionResult.APPLIED) {
                    CapabilityEvents.syncToClient(player);
                    com.teldavo.cultivation.event.NatalSwordBondService.onTechniqueLoadoutChanged(player);
                }
            });
        });
        context.setPacketHandled(true);
    }

    /**
     * Slot -1 means no slot. EQUIP goes from none into a target of 0 or more, UNEQUIP goes from a
     * slot of 0 or more to none, and MOVE_OR_SWAP needs two real slots. For example, EQUIP with
     * source 0 and target 3 fails because the source must be -1.
     */
    private boolean hasValidShape() {
        if (action == null || techniqueId.length() > 64) {
            return false;
        }
        switch (action) {
            case EQUIP:
                return sourceSlot == -1 && targetSlot >= 0;
            case MOVE_OR_SWAP:
                return sourceSlot >= 0 && targetSlot >= 0;
            case UNEQUIP:
                return sourceSlot >= 0 && targetSlot == -1;
            default:
                return false;
        }
    }

    public enum Action {
        EQUIP,
        MOVE_OR_SWAP,
        UNEQUIP;

        /**
         * Out-of-range ids, including -1, give null. The wire id is the ordinal, so reordering
         * these constants changes the format both sides must share.
         */
        private static TechniqueSlotActionPacket.Action byWireId(int wireId) {
            TechniqueSlotActionPacket.Action[] values = values();
            return wireId >= 0 && wireId < values.length ? values[wireId] : null;
        }
    }
}
