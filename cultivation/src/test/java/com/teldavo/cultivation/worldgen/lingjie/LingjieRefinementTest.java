/*
 * Looks up refinement materials for Lingjie items through RefinementMaterials and checks the bonus
 * each gives to offense and defense. Herbs give one gain to both sides, while the jade shard gives
 * a qi cost gain on offense and spell resistance on defense.
 */
package com.teldavo.cultivation.worldgen.lingjie;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.refining.RefinementBonus;
import com.teldavo.cultivation.cultivation.refining.RefinementMaterials;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class LingjieRefinementTest {
    /**
     * The lookup fails the test with the item's key as its message when the item is not a
     * refinement material.
     */
    private static RefinementMaterials.Material material(String item) {
        RefinementMaterials.Material material = RefinementMaterials.get(new ItemStack(LingjieContent.ALL_ITEMS.get(item).get()));
        assertNotNull(material, item);
        return material;
    }

    @Test
    void lingjieHerbsAndTheJadeShardRefineIntoTheirBonuses() {
        // The returned host is not used; the call only makes sure the host is running before any
        // registry lookups.
        TestHost.get();
        RefinementMaterials.Material ginseng = material("lingjie_sun_ginseng");
        assertEquals(new RefinementMaterials.Gain(RefinementBonus.HEALING, 1), ginseng.offense());
        // Gain is compared by equals, so both sides must carry the same bonus and the same amount.
        assertEquals(ginseng.offense(), ginseng.defense(), "a herb gives the same gain to offense and defense");
        assertEquals(new RefinementMaterials.Gain(RefinementBonus.QI_REGEN, 0.1), material("lingjie_moon_pad").offense(), "the fifth concept herb gives qi regeneration");
        assertEquals(new RefinementMaterials.Gain(RefinementBonus.SPEED, 0.5), material("lingjie_silver_blossom").offense());
        RefinementMaterials.Material shard = material("lingjie_jade_shard");
        // The shard is the one material here whose offense and defense gains differ.
        assertEquals(new RefinementMaterials.Gain(RefinementBonus.QI_COST, 0.5), shard.offense());
        assertEquals(new RefinementMaterials.Gain(RefinementBonus.SPELL_RESIST, 1), shard.defense());
    }
}
