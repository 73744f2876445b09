/*
 * Adds the lingjie herbs and the jade shard to a map of refinement materials keyed by lingjie ids.
 * Most entries go through same, which gives a material one gain repeated in both of its slots. The
 * i-th concept herb takes the i-th bonus from a fixed list, and the jade shard alone carries two
 * different gains. Each put replaces any existing entry with the same key.
 */
package com.teldavo.cultivation.worldgen.lingjie;

import com.teldavo.cultivation.cultivation.refining.RefinementBonus;
import com.teldavo.cultivation.cultivation.refining.RefinementMaterials;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public final class LingjieRefinement {
    public static void registerInto(Map<ResourceLocation, RefinementMaterials.Material> materials) {
        // Indexed in step with LingjieContent.CONCEPT_HERBS. The herb at index 4 pairs with
        // QI_REGEN and gets 0.1, while the others get 0.5.
        RefinementBonus[] bonuses = {RefinementBonus.SPEED, RefinementBonus.CLEANSING, RefinementBonus.HEALING,
                RefinementBonus.MINING, RefinementBonus.QI_REGEN, RefinementBonus.QI_COST,
                RefinementBonus.KNOCKBACK_RESIST, RefinementBonus.SPELL_RESIST};
        for (int i = 0; i < LingjieContent.CONCEPT_HERBS.length; i++) {
            same(materials, LingjieContent.CONCEPT_HERBS[i], bonuses[i], i == 4 ? 0.1 : 0.5);
        }
        same(materials, "cloud_orchid", RefinementBonus.SPEED, 0.5);
        same(materials, "jade_reed", RefinementBonus.QI_REGEN, 0.1);
        same(materials, "sun_ginseng", RefinementBonus.HEALING, 1);
        same(materials, "moon_lotus", RefinementBonus.CLEANSING, 1);
        same(materials, "golden_bell", RefinementBonus.MINING, 0.5);
        same(materials, "ember_peony", RefinementBonus.FIRE_DAMAGE, 0.5);
        same(materials, "frost_fern", RefinementBonus.ICE_RESIST, 1);
        same(materials, "star_mallow", RefinementBonus.SPELL_RESIST, 1);
        same(materials, "glass_sedge", RefinementBonus.QI_COST, 0.5);
        same(materials, "cinnabar_bud", RefinementBonus.KNOCKBACK_RESIST, 0.5);
        materials.put(LingjieContent.id("lingjie_jade_shard"), new RefinementMaterials.Material(
                new RefinementMaterials.Gain(RefinementBonus.QI_COST, 0.5),
                new RefinementMaterials.Gain(RefinementBonus.SPELL_RESIST, 1)));
    }

    /**
     * The id gets a lingjie_ prefix, so golden_bell is stored under the id built from
     * lingjie_golden_bell.
     */
    private static void same(Map<ResourceLocation, RefinementMaterials.Material> materials, String id, RefinementBonus bonus, double value) {
        RefinementMaterials.Gain gain = new RefinementMaterials.Gain(bonus, value);
        materials.put(LingjieContent.id("lingjie_" + id), new RefinementMaterials.Material(gain, gain));
    }

    private LingjieRefinement() {}
}
