/*
 * Validates that the menu still points at the maid's current cultivation state and that the
 * payload is at most 30000 bytes. It then decodes the fields for the given action id into a
 * deferred action. The action runs only if the id is known and every byte was consumed. After a
 * run, the maid's stats are recomputed, her state is synced, and the menu's snapshot is refreshed.
 * Every change goes through the state's CultivationData or the menu's book slots.
 */
package com.teldavo.cultivation.compat.maid;

import com.teldavo.cultivation.cultivation.CultivationBonusCategory;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.inventory.EquipmentSlotActionService;
import com.teldavo.cultivation.network.EquipSpellPacket;
import com.teldavo.cultivation.network.EquipmentSlotActionPacket;
import com.teldavo.cultivation.network.InsertSpellWheelSlotPacket;
import com.teldavo.cultivation.network.SelectSpellWheelPagePacket;
import com.teldavo.cultivation.network.SetCultivationNamePacket;

import io.netty.buffer.Unpooled;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/** Applies Maid Book actions, decoded from a payload, to the menu's maid. */
public final class MaidBookActions {

    private MaidBookActions() {}

    /**
     * Returns true only after an action has run. A stale state, an oversized payload, an unknown
     * id, leftover bytes or any runtime exception all give false. A run whose own checks reject
     * the request still returns true and syncs.
     */
    public static boolean apply(ServerPlayer owner,
                                MaidCultivationMenu menu,
                               int actionId,
                               byte[] payload) {
        LivingEntity maid = menu.maid();
        MaidCultivationState expected = menu.state();
        MaidCultivationState current = MaidCultivationAccess.find(maid);
        // The state is compared by identity, so a menu opened for an earlier state object is
        // refused even while the maid still has cultivation state.
        if (current == null || current != expected
                || payload.length > 30000) return false;
        CultivationData data = expected.data();
        // The whole payload is decoded before anything is applied; trailing
        // bytes reject the action, and the buffer is always released.
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.wrappedBuffer(payload));
        try {
        // Every read from the buffer happens in the case bodies, so the trailing-byte check after
        // the switch covers all fields of every action.
        Runnable action = switch (actionId) {
            case 0 -> {
                String id = buffer.m_130136_(64);
                yield () -> {
                    // Works as a toggle: a stored technique is unequipped, and any other technique
                    // is equipped if the maid is eligible for it.
                    if (data.isTechniqueStored(id)) {
                        data.unequipTechnique(id);
                    } else if (MaidTechniqueLoadout.eligible(
                            expected, Technique.byId(id))) {
                        data.equipTechnique(id);
                    }
                };
            }
            case 1 -> {
                int operation = buffer.m_130242_();
                int source = buffer.m_130242_();
                int slot = buffer.m_130242_();
                String id = buffer.m_130136_(64);
                yield () -> {
                    // Operation 0 with source -1 places a technique, and operation 1 moves or
                    // swaps between slots 0 to 8. Example: operation 1, source 2, slot 5 moves or
                    // swaps an eligible technique from slot 2 into slot 5. Operation 2 unequips
                    // slot source only when slot is -1 and that slot holds this exact id. Any
                    // other combination does nothing.
                    if (operation == 0 && source == -1) {
                        MaidTechniqueLoadout.place(expected, id, slot);
                    } else if (operation == 1
                            && source >= 0
                            && source < 9
                            && slot >= 0
                            && slot < 9
                            && MaidTechniqueLoadout.eligible(expected, Technique.byId(id))) {
                        data.applyTechniqueSlotAction(
                            CultivationData.TechniqueSlotAction.MOVE_OR_SWAP, source, slot, id);
                    } else if (operation == 2
                            && slot == -1
                            && source >= 0
                            && source < 9
                            && data.getEquippedTechniqueSlots().get(source).equals(id)) {
                        data.applyTechniqueSlotAction(
                            CultivationData.TechniqueSlotAction.UNEQUIP, source, -1, id);
                    }
                };
            }
            case 2 -> {
                EquipSpellPacket packet = EquipSpellPacket.decode(buffer);
                yield () -> {
                    // An empty spell id skips the knowledge check and goes straight to
                    // applyRequest; any other id needs a spell the maid can use.
                    if (packet.spellId().isEmpty()
                            || MaidKnowledge.usable(expected, Spell.byId(packet.spellId()))) {
                        EquipSpellPacket.applyRequest(data, packet.page(),
                            packet.slot(), packet.spellId());
                        // Spells are prioritized again after each accepted equip or insert.
                        expected.prioritizeSpells(true);
                    }
                };
            }
            case 3 -> {
                InsertSpellWheelSlotPacket packet = InsertSpellWheelSlotPacket.decode(buffer);
                yield () -> {
                    if (MaidKnowledge.usable(expected, Spell.byId(packet.spellId()))) {
                        InsertSpellWheelSlotPacket.applyRequest(data, packet.page(),
                            packet.index(), packet.spellId(), packet.sourceSlot());
                        expected.prioritizeSpells(true);
                    }
                };
            }
            case 4 -> {
                String id = buffer.m_130136_(64);
                boolean enabled = buffer.readBoolean();
                yield () -> {
                    Spell spell = Spell.byId(id);
                    // Only spells the data already has can be turned on or off; unknown ids are
                    // ignored.
                    if (spell != null && data.hasSpell(spell)) {
                        expected.setSpellEnabled(spell, enabled);
                    }
                };
            }
            case 5 -> {
                int slot = buffer.m_130242_();
                String id = buffer.m_130136_(64);
                yield () -> {
                    // As in action 2, an empty id bypasses the usability check before the escape
                    // wheel slot is set.
                    if (id.isEmpty() || MaidKnowledge.usable(expected, Spell.byId(id))) {
                        data.trySetEscapeWheelSlotAt(slot, id);
                    }
                };
            }
            case 6 -> {
                String id = buffer.m_130136_(64);
                yield () -> {
                    Spell spell = Spell.byId(id);
                    if (spell != null && spell.isEscapeTechnique()
                            && MaidKnowledge.usable(expected, spell)) {
                        data.setEquippedEscapeTechniqueId(id);
                    }
                };
            }
            case 7 -> {
                int page = buffer.m_130242_();
                yield () -> SelectSpellWheelPagePacket.applyRequest(data, page);
            }
            case 8 -> {
                // The name is sanitized while decoding, before the deferred action exists.
                String name = SetCultivationNamePacket.sanitizeName(buffer.m_130136_(64));
                yield () -> data.setCustomName(name);
            }
            case 9 -> {
                int index = buffer.m_130242_();
                int requested = buffer.m_130242_();
                yield () -> {
                    // The attribute index must be in range and the count must be between 1 and 64.
                    // Example: with requested 5, if the third spend fails, two points are spent
                    // and the loop stops; a request of 0 or 65 spends nothing.
                    if (index < 0
                            || index >= CultivationData.ZhenyuanAttr.values().length
                            || requested <= 0
                            || requested > 64) {
                        return;
                    }
                    CultivationData.ZhenyuanAttr attribute =
                        CultivationData.ZhenyuanAttr.values()[index];
                    // Spend one point at a time until the count is reached or spending fails.
                    for (int spent = 0;
                            spent < requested && data.spendZhenyuanOn(attribute);
                            spent++) {
                    }
                };
            }
            case 10 -> {
                boolean enabled = buffer.readBoolean();
                yield () -> data.setSpellTerrainDestructionEnabled(enabled);
            }
            case 11 -> {
                String id = buffer.m_130136_(64);
                boolean enabled = buffer.readBoolean();
                yield () -> {
                    CultivationBonusCategory category = CultivationBonusCategory.byId(id);
                    // Only the MAX_QI category can be toggled here; any other id is ignored.
                    if (category == CultivationBonusCategory.MAX_QI) {
                        data.setBonusCategoryEnabled(category, enabled);
                    }
                };
            }
            case 12 -> {
                String id = buffer.m_130136_(64);
                int intensity = buffer.m_130242_();
                yield () -> {
                    CultivationBonusCategory category = CultivationBonusCategory.byId(id);
                    // Again only MAX_QI is affected, and the intensity is passed through without a
                    // range check.
                    if (category == CultivationBonusCategory.MAX_QI) {
                        data.setBonusCategoryIntensity(category, intensity);
                    }
                };
            }
            case 13 -> {
                EquipmentSlotActionPacket packet = EquipmentSlotActionPacket.decode(buffer);
                yield () -> {
                    if (packet.action() != null) {
                        // The packet's action is mapped onto the service's Action by name; a name
                        // the service lacks makes valueOf throw, and the catch below turns that
                        // into false.
                        EquipmentSlotActionService.applyOwnedContainer(data,
                            menu.bookInventorySlots(),
                            EquipmentSlotActionService.Action.valueOf(packet.action().name()),
                            packet.sourceSlot(), packet.targetSlot(), packet.expectedSource());
                    }
                };
            }
            case 14 -> () -> {
                if (data.getGenderEditsLeft() > 0) {
                    // A gender of 2 becomes 1 and any other value becomes 2, using up one of the
                    // remaining edits; nothing changes once edits reach zero.
                    data.setGender(data.getGender() == 2 ? 1 : 2);
                    data.setGenderEditsLeft(data.getGenderEditsLeft() - 1);
                }
            };
            default -> null;
        };
        if (action == null || buffer.isReadable()) return false;
        action.run();
        // This follow-up order is fixed: stats are recomputed from the changed data, then synced,
        // and only then is the menu's snapshot refreshed.
        MaidCultivationStats.update(maid, expected);
        MaidCultivationAccess.sync(maid);
        menu.refreshSnapshot();
        return true;
        } catch (RuntimeException malformedPayload) {
            return false;
        } finally {
            buffer.release();
        }
    }
}
