/*
 * Builds probe refining recipes from inline JSON through the recipe serializer. It checks how a
 * recipe's difficulty and maximum result tier reshape a rolled tier, and what failure and per-tier
 * chances the outcome preview derives for a rank. A recipe of difficulty 2 capped at immortal is
 * compared with one that sets neither field.
 */
package com.teldavo.cultivation.cultivation.refining;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.gson.JsonParser;
import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.ItemTier;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.Test;

/** A recipe's difficulty demotes each roll and its cap meets the refiner's rank cap in the outcome preview. */
class RefiningOutcomeProfileTest {
    /**
     * Each caller's fields must end with a comma, or be empty, because they are spliced in right
     * after the type field; every probe shares one ingredient and a qi cost of 10.
     */
    private static RefiningRecipe recipe(String depth) {
        TestHost.get();
        return new RefiningRecipe.Serializer().m_6729_(new ResourceLocation("teldavo_cultivation", "probe"),
                JsonParser.parseString("{\"type\":\"teldavo_cultivation:refining\"," + depth
                        + "\"ingredients\":[{\"item\":\"teldavo_cultivation:xuan_iron_sword_low\",\"count\":1}],"
                        + "\"qi_cost_per_item\":10}").getAsJsonObject());
    }

    @Test
    void difficultyDemotesTheRollAndTheRankCapsACappedRecipe() {
        RefiningRecipe hard = recipe("\"difficulty\":2,\"max_result_tier\":\"immortal\",");
        // A MID roll demoted two tiers falls below the lowest tier and comes back as null, which
        // counts as failure.
        assertNull(hard.resolveDynamicResultTier(ItemTier.MID, RefiningRank.RANK_2), "a MID roll two tiers down fails");
        // An IMMORTAL roll demoted two tiers lands on the third tier, and RANK_2's cap then holds
        // it at MID.
        assertEquals(ItemTier.MID, hard.resolveDynamicResultTier(ItemTier.IMMORTAL, RefiningRank.RANK_2));
        RefiningOutcomeProfile preview = RefiningOutcomeProfile.forRecipe(hard, RefiningRank.RANK_2, 0.0D);
        // With RANK_2's row of 45, 35, 12, 5, 2, 1, failure is 45 + 35 + 12 = 92, because LOW and
        // MID rolls drop out entirely. The fourth cell's 5 becomes LOW, and 2 + 1 from the two top
        // cells is held at MID, so HIGH gets nothing.
        assertEquals(0.92D, preview.failureChance(), 1e-9);
        assertEquals(0.05D, preview.chanceFor(ItemTier.LOW), 1e-9);
        assertEquals(0.03D, preview.chanceFor(ItemTier.MID), 1e-9);
        assertEquals(0.0D, preview.chanceFor(ItemTier.HIGH), 1e-9);

        RefiningRecipe legacy = recipe("");
        assertEquals(ItemTier.IMMORTAL, legacy.resolveDynamicResultTier(ItemTier.IMMORTAL, RefiningRank.APPRENTICE),
                "an uncapped recipe of difficulty 0 keeps the raw roll");
        // Without difficulty or cap the preview keeps RANK_2's own failure cell of 45.
        assertEquals(0.45D, RefiningOutcomeProfile.forRecipe(legacy, RefiningRank.RANK_2, 0.0D).failureChance(), 1e-9);
    }
}
