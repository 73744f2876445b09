/*
 * Chooses which meshes of the Moyuan body rig an NPC shows, based on the Moyuan armor it wears,
 * whether it holds a DuanchenItem, and a folded-hem flag. visible packs these into a six-bit mask,
 * and outerPiece maps each mesh name to the one bit that gates it. Each filtered rig is built once
 * per mask and kept in VIEWS for later calls.
 */
package com.teldavo.cultivation.client.model;

import com.teldavo.cultivation.cultivation.moyuan.MoyuanPose;
import com.teldavo.cultivation.entity.npc.MoyuanEntity;
import com.teldavo.cultivation.item.armor.MoyuanArmorItem;
import com.teldavo.cultivation.item.weapon.DuanchenItem;

import net.minecraft.world.entity.EquipmentSlot;

/** Worn pieces for NPC rendering. */
public final class MoyuanNpcOutfit {
    /**
     * Each flag is a separate bit, so any combination falls in 0..63 and can index VIEWS directly.
     */
    private static final int CROWN = 1, ROBE = 2, LEGS = 4, BOOTS = 8, SWORD = 16, FOLDED_HEM = 32;
    /**
     * One lazily filled slot per possible mask; 1 << 6 covers all six flags.
     */
    private static final MoyuanPose.Rig[] VIEWS = new MoyuanPose.Rig[1 << 6];

    private MoyuanNpcOutfit() {}

    public static MoyuanPose.Rig visible(MoyuanEntity npc, boolean foldedHem) {
        int mask = foldedHem ? FOLDED_HEM : 0;
        if (wears(npc, EquipmentSlot.HEAD)) {
            mask |= CROWN;
        }
        if (wears(npc, EquipmentSlot.CHEST)) {
            mask |= ROBE;
        }
        if (wears(npc, EquipmentSlot.LEGS)) {
            mask |= LEGS;
        }
        if (wears(npc, EquipmentSlot.FEET)) {
            mask |= BOOTS;
        }
        if (npc.m_21205_().m_41720_() instanceof DuanchenItem) {
            mask |= SWORD;
        }
        MoyuanPose.Rig body = MoyuanPose.body();
        // With every gated piece present and no folded hem, the filters would remove nothing, so
        // the unfiltered rig is returned uncached; with FOLDED_HEM also set (mask 63) the test
        // fails and a filtered copy is built.
        if (mask == (CROWN | ROBE | LEGS | BOOTS | SWORD)) {
            return body;
        }
        if (VIEWS[mask] == null) {
            // The lambda needs an effectively final copy because mask was reassigned above.
            final int equipped = mask;
            VIEWS[mask] = new MoyuanPose.Rig(body.bones(), body.clips(), body.meshes().stream()
                            .filter(m -> !foldedHem || !m.name().equals("inner_lower_robe"))
                            .filter(m -> {
                                // Meshes mapped to 0 are never gated. Others stay only when their
                                // bit is set: mask 18 (robe and sword) drops crown_ and boot_shaft
                                // meshes but keeps weapon_ meshes.
                                int piece = outerPiece(m.name());
                                return piece == 0 || (equipped & piece) != 0;
                            }).toList());
        }
        return VIEWS[mask];
    }

    private static boolean wears(MoyuanEntity npc, EquipmentSlot slot) {
        return npc.m_6844_(slot).m_41720_() instanceof MoyuanArmorItem;
    }

    /**
     * Tests run in order, so a name matching several rules takes the first one; a weapon_ name is
     * never counted as robe.
     */
    private static int outerPiece(String name) {
        if (name.startsWith("weapon_")) {
            return SWORD;
        }
        if (name.startsWith("crown_")) {
            return CROWN;
        }
        if (name.startsWith("cape_") || name.startsWith("shoulder_") || name.startsWith("outer_lapel")
                || name.startsWith("lapel_edge") || name.startsWith("cuff_outer")
                || name.startsWith("upper_sleeve_binding")) {
            return ROBE;
        }
        if (name.equals("front_apron") || name.contains("robe_panel") || name.contains("robe_fold")
                || name.contains("front_fold") || name.startsWith("hanging_sash")
                || name.startsWith("sash_silver")) {
            return LEGS;
        }
        if (name.startsWith("boot_shaft") || name.startsWith("boot_front_seam")) {
            return BOOTS;
        }
        return 0;
    }
}
