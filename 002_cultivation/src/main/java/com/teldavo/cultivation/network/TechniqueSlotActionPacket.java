/*
 * Handles a client request to equip, move or swap, or unequip a technique slot, checking it on the
 * server against the sender's own capability data. The action travels as its ordinal and is
 * decoded through byWireId, which yields null for unknown ids. hasValidShape rejects null actions,
 * over-long ids and slot pairs that do not fit the action. EQUIP also requires a known technique
 * for which isHumanDao() is true and which both the loadout state and the player's spirit root
 * allow. The request then maps onto a CultivationData.TechniqueSlotAction, and the player is
 * resynced to the client only when the result is APPLIED.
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

/** Validates slot actions against the submitting player's capability. */
public final class TechniqueSlotActionPacket {
    /**
     * Constant ordinals are the wire ids, so client and server must agree on the constant order.
     */
    public enum Action {
        EQUIP,
        MOVE_OR_SWAP,
        UNEQUIP;

        private static Action byWireId(int wireId) {
            Action[] values = values();
            // Out-of-range ids such as -1, which encode sends for a null action, or 3 give null
            // instead of throwing, and hasValidShape then rejects the packet.
            return wireId >= 0 && wireId < values.length ? values[wireId] : null;
        }
    }

    private final Action action;
    private final int sourceSlot;
    private final int targetSlot;
    private final String techniqueId;

    public TechniqueSlotActionPacket(Action action, int sourceSlot, int targetSlot, String techniqueId) {
        this.action = action;
        this.sourceSlot = sourceSlot;
        this.targetSlot = targetSlot;
        // null becomes an empty string, so encode and the length check never see null.
        this.techniqueId = techniqueId == null ? "" : techniqueId;
    }

    public static void encode(TechniqueSlotActionPacket message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.action == null ? -1 : message.action.ordinal());
        buffer.m_130130_(message.sourceSlot);
        buffer.m_130130_(message.targetSlot);
        // The 64 limit here matches the one in decode and the length check in hasValidShape.
        buffer.m_130072_(message.techniqueId, 64);
    }

    public static TechniqueSlotActionPacket decode(FriendlyByteBuf buffer) {
        Action action = Action.byWireId(buffer.m_130242_());
        int sourceSlot = buffer.m_130242_();
        int targetSlot = buffer.m_130242_();
        String techniqueId = buffer.m_130136_(64);
        return new TechniqueSlotActionPacket(action, sourceSlot, targetSlot, techniqueId);
    }

    public static void handle(TechniqueSlotActionPacket message,
                              Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            // The sender is the only player whose capability is read or changed, so a request can
            // only alter the submitting player's own slots.
            ServerPlayer player = context.getSender();
            if (player == null || !message.hasValidShape()) {
                return;
            }
            CultivationCapability.get(player).ifPresent(data -> {
                CultivationData.TechniqueSlotAction mutation;
                switch (message.action) {
                    case EQUIP -> {
                        // normalizeId is used only for the lookup; the raw techniqueId is what
                        // applyTechniqueSlotAction receives below.
                        Technique technique = Technique.byId(Technique.normalizeId(message.techniqueId));
                        // These three checks run in order, and any failure returns from the lambda
                        // with no mutation and no sync.
                        if (technique == null || !technique.isHumanDao()) {
                            return;
                        }
                        if (!TechniqueLoadoutHelper.canEquipForCurrentState(data, technique)) {
                            return;
                        }
                        if (!SpiritRootBonusHelper.canEquipTechnique(player, technique)) {
                            return;
                        }
                        mutation = CultivationData.TechniqueSlotAction.PLACE_OR_REPLACE;
                    }
                    // MOVE_OR_SWAP and UNEQUIP skip the technique checks, though techniqueId is
                    // still passed through.
                    case MOVE_OR_SWAP -> mutation = CultivationData.TechniqueSlotAction.MOVE_OR_SWAP;
                    case UNEQUIP -> mutation = CultivationData.TechniqueSlotAction.UNEQUIP;
                    // The default branch lets mutation count as assigned on every path; a null
                    // action never gets here because hasValidShape rejects it first.
                    default -> { return; }
                }
                CultivationData.TechniqueSlotActionResult result =
                        data.applyTechniqueSlotAction(mutation, message.sourceSlot,
                                message.targetSlot, message.techniqueId);
                // Only APPLIED triggers CapabilityEvents.syncToClient; any other result sends
                // nothing back.
                if (result == CultivationData.TechniqueSlotActionResult.APPLIED) {
                    CapabilityEvents.syncToClient(player);
                }
            });
        });
        context.setPacketHandled(true);
    }

    private boolean hasValidShape() {
        int source = this.sourceSlot;
        int target = this.targetSlot;
        if (this.action == null || this.techniqueId.length() > 64) {
            return false;
        }
        return switch (this.action) {
            // Valid shapes are EQUIP (-1, slot), MOVE_OR_SWAP (slot, slot) and UNEQUIP (slot, -1),
            // so UNEQUIP with source 2 and target 0 fails; no upper slot bound is checked here.
            case EQUIP -> source == -1 && target >= 0;
            case MOVE_OR_SWAP -> source >= 0 && target >= 0;
            case UNEQUIP -> source >= 0 && target == -1;
        };
    }
}
