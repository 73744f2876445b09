/*
 * Applies one edit, chosen by a numeric kind and a raw byte payload, to a companion's cultivation
 * data from the maid-book menu on the server. apply first checks that the maid's state still
 * matches the menu, caps the payload size and limits the kinds a jiangshi may use. Each case only
 * decodes its fields and yields a closure, which runs once the whole payload has been read. After
 * a successful edit it recomputes stats, syncs the maid and refreshes the menu snapshot. Any
 * runtime exception gives false.
 */
package com.teldavo.cultivation.compat.maid;

import com.teldavo.cultivation.cultivation.CultivationBonusCategory;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.spell.Spell;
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

/** Typed maid-book operations. */
public final class MaidBookActions {
    private MaidBookActions() {}

    /**
     * Returns true only when the kind is known, the payload was consumed exactly and the closure
     * ran; a false from a guard inside the closure still returns true.
     */
    public static boolean apply(ServerPlayer owner, MaidCultivationMenu menu, int kind, byte[] payload) {
        LivingEntity maid = menu.maid();
        MaidCultivationState state = CompanionCultivationAccess.find(maid);
        // Identity comparison, so a state object replaced after the menu opened is refused, as is
        // any payload over 30,000 bytes.
        if (state == null || state != menu.state() || payload.length > 30_000) return false;
        // A jiangshi may use only kinds 0, 1, 8, 9, 11, 12 and 13; every other kind returns false
        // before anything is decoded.
        if (state.isJiangshi() && kind != 0 && kind != 1 && kind != 8 && kind != 9
                && kind != 11 && kind != 12 && kind != 13) return false;
        CultivationData data = state.data();
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(payload));
        try {
            // No data changes while decoding, so a short, malformed or overlong payload leaves the
            // state untouched.
            Runnable commit = switch (kind) {
                case 0 -> { String id = buf.m_130136_(64);
                    yield () -> MaidTechniqueLoadout.toggleManual(state, id); }
                case 1 -> { int action = buf.m_130242_(), source = buf.m_130242_(), target = buf.m_130242_();
                    String id = buf.m_130136_(64);
                    yield () -> MaidTechniqueLoadout.manual(state, action, source, target, id); }
                case 2 -> { EquipSpellPacket p = EquipSpellPacket.decode(buf);
                    yield () -> {
                        // An empty spell id skips the knowledge check; otherwise the spell must be
                        // usable by this maid.
                        if (p.spellId().isEmpty() || MaidKnowledge.usable(state, Spell.byId(p.spellId()))) {
                            EquipSpellPacket.applyRequest(data, p.page(), p.slot(), p.spellId());
                            state.prioritizeSpells(true);
                        }
                    }; }
                case 3 -> { InsertSpellWheelSlotPacket p = InsertSpellWheelSlotPacket.decode(buf);
                    yield () -> {
                        if (MaidKnowledge.usable(state, Spell.byId(p.spellId()))) {
                            InsertSpellWheelSlotPacket.applyRequest(data, p.page(), p.index(), p.spellId(), p.sourceSlot());
                            state.prioritizeSpells(true);
                        }
                    }; }
                case 4 -> { String id = buf.m_130136_(64); boolean on = buf.readBoolean();
                    yield () -> {
                        Spell s = Spell.byId(id);
                        // Unknown ids and spells the data does not hold are ignored.
                        if (s != null && data.hasSpell(s)) state.setSpellEnabled(s, on);
                    }; }
                case 5 -> { int slot = buf.m_130242_(); String id = buf.m_130136_(64);
                    yield () -> {
                        // Same rule as kind 2: an empty id bypasses the usability check.
                        if (id.isEmpty() || MaidKnowledge.usable(state, Spell.byId(id)))
                            data.trySetEscapeWheelSlotAt(slot, id);
                    }; }
                case 6 -> { String id = buf.m_130136_(64);
                    yield () -> {
                        Spell s = Spell.byId(id);
                        // The spell must exist, be an escape technique and be usable; otherwise
                        // nothing is equipped.
                        if (s != null && s.isEscapeTechnique() && MaidKnowledge.usable(state, s))
                            data.setEquippedEscapeTechniqueId(id);
                    }; }
                case 7 -> { int page = buf.m_130242_();
                    yield () -> SelectSpellWheelPagePacket.applyRequest(data, page); }
                case 8 -> { String name = SetCultivationNamePacket.sanitizeName(buf.m_130136_(64));
                    yield () -> data.setCustomName(name); }
                case 9 -> { int attr = buf.m_130242_(), amount = buf.m_130242_();
                    yield () -> {
                        // The attribute index must be in range and the amount within 1 to 64. The
                        // loop stops at the first failed spend, so a request of 10 with only 3
                        // affordable spends stops on the fourth attempt.
                        if (attr >= 0 && attr < CultivationData.ZhenyuanAttr.values().length
                                && amount > 0 && amount <= 64) {
                            for (int i = 0; i < amount && data.spendZhenyuanOn(CultivationData.ZhenyuanAttr.values()[attr]); i++) {}
                        }
                    }; }
                case 10 -> { boolean on = buf.readBoolean();
                    yield () -> data.setSpellTerrainDestructionEnabled(on); }
                case 11 -> { String id = buf.m_130136_(64); boolean on = buf.readBoolean();
                    yield () -> {
                        CultivationBonusCategory c = CultivationBonusCategory.byId(id);
                        // Only the MAX_QI category may be toggled; any other id is ignored.
                        if (c == CultivationBonusCategory.MAX_QI) data.setBonusCategoryEnabled(c, on);
                    }; }
                case 12 -> { String id = buf.m_130136_(64); int value = buf.m_130242_();
                    yield () -> {
                        CultivationBonusCategory c = CultivationBonusCategory.byId(id);
                        if (c == CultivationBonusCategory.MAX_QI)
                            data.setBonusCategoryIntensity(c, value);
                    }; }
                case 13 -> {
                    EquipmentSlotActionPacket p = EquipmentSlotActionPacket.decode(buf);
                    yield () -> {
                        // A null action is skipped. valueOf matches by constant name and throws
                        // when none matches, and the catch below turns that into false.
                        if (p.action() != null) EquipmentSlotActionService.applyOwnedContainer(data,
                                menu.bookInventorySlots(), EquipmentSlotActionService.Action.valueOf(p.action().name()),
                                p.sourceSlot(), p.targetSlot(), p.expectedSource());
                    }; }
                case 14 -> () -> {
                    if (data.getGenderEditsLeft() > 0) {
                        // Gender 2 becomes 1 and any other value becomes 2. Each toggle uses one
                        // remaining edit, so with 1 edit left a second request does nothing.
                        data.setGender(data.getGender() == 2 ? 1 : 2);
                        data.setGenderEditsLeft(data.getGenderEditsLeft() - 1);
                    }
                };
                // This kind reads nothing, so any payload byte fails the trailing-byte check.
                case 15 -> () -> MaidSedimentation.manual(maid, state);
                default -> null;
            };
            // Unknown kinds and payloads with trailing bytes are rejected
            if (commit == null || buf.isReadable()) return false;
            commit.run();
            // Stats are recomputed after the edit and before sync, so the synced values reflect
            // the change.
            MaidCultivationStats.update(maid, state);
            CompanionCultivationAccess.sync(maid);
            menu.refreshSnapshot();
            return true;
        } catch (RuntimeException ignored) {
            // Also catches buffer underflow from a payload shorter than its kind expects.
            return false;
        } finally {
            // Runs on every path, including the early false returns inside the try.
            buf.release();
        }
    }
}
