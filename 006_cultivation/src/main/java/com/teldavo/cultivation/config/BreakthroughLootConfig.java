/*
 * Holds the server's breakthrough-material loot settings. Each material gets a Rule of six
 * probability entries, and three global multipliers scale them. define must run on a config
 * builder before anything reads the static fields: until then MATERIALS is empty and the
 * multipliers are null. define nests every material under "loot.<id>" and stores its Rule under
 * the same id. rule(Item) maps a registered item to its Rule, and chance combines one entry with a
 * multiplier into a probability clamped to [0, 1].
 */
package com.teldavo.cultivation.config;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.registries.ForgeRegistries;

public final class BreakthroughLootConfig {
    private BreakthroughLootConfig() {}

    /**
     * The component order differs from defineRule's parameter order. The parameters (chest, stock,
     * death, weighted, glm) land here as chestChance, npcStockChance, deathChance,
     * weightedAcceptance and glmChance, and weightedAcceptance comes second.
     */
    public record Rule(ForgeConfigSpec.DoubleValue chestChance, ForgeConfigSpec.DoubleValue weightedAcceptance,
                       ForgeConfigSpec.DoubleValue npcStockChance, ForgeConfigSpec.DoubleValue deathChance,
                       ForgeConfigSpec.DoubleValue inventoryDeathRetention,
                       ForgeConfigSpec.DoubleValue glmChance) {}

    /**
     * Insertion order follows definition order. A repeated id would replace the earlier Rule.
     */
    public static final Map<String, Rule> MATERIALS = new LinkedHashMap<>();
    public static ForgeConfigSpec.DoubleValue CHEST_MULTIPLIER;
    public static ForgeConfigSpec.DoubleValue NPC_STOCK_MULTIPLIER;
    public static ForgeConfigSpec.DoubleValue DEATH_DROP_MULTIPLIER;

    static void define(ForgeConfigSpec.Builder builder) {
        builder.comment("Server-only breakthrough generation. Reload affects future rolls, never saved stock or receipts.")
                .push("loot");
        // These may go up to 100 because chance() clamps the scaled product back to 1.0.
        CHEST_MULTIPLIER = builder.defineInRange("chestMultiplier", 1.0, 0.0, 100.0);
        NPC_STOCK_MULTIPLIER = builder.defineInRange("npcStockMultiplier", 1.0, 0.0, 100.0);
        DEATH_DROP_MULTIPLIER = builder.defineInRange("deathDropMultiplier", 1.0, 0.0, 100.0);

        // core, coreChance and coreChest are parallel arrays indexed together, so all three must
        // keep the same length (eleven entries now).
        String[] core = {
                "zhuji_dan", "blood_spirit_pill", "foundation_secret", "dao_foundation_fruit",
                "jiedan_pill", "blood_jiedan_pill", "all_creatures_true_blood", "earth_evil_qi",
                "heaven_clear_qi", "ningzhen_creation_fruit", "blood_transformation_talisman"
        };
        double[] coreChance = {0.08, 0.03, 0.03, 0.015, 0.17333333333333334, 0.07555555555555556,
                0.06666666666666667, 0.07111111111111111, 0.06222222222222223, 0.05333333333333333,
                0.06222222222222223};
        double[] coreChest = {0.010, 0.009, 0.007, 0.005, 0.008, 0.008, 0.004, 0.0035, 0.004, 0.003, 0.004};
        for (int i = 0; i < core.length; i++) {
            // For each core material, chestChance and glmChance share the same chest value,
            // deathChance is 0.0 and weightedAcceptance is one third.
            defineRule(builder, core[i], coreChest[i], coreChance[i], 0.0, 1.0 / 3.0, coreChest[i]);
        }

        defineRule(builder, "eternal_qi_gathering_pill", 0.004, 0.06222222222222223, 0.004, 1.0 / 3.0, 0.004);
        defineRule(builder, "myriad_qi_gathering_pill", 0.0004, 0.006222222222222223, 0.0004,
                0.03333333333333333, 0.0004);
        defineRule(builder, "origin_ascension_pill", 0.001, 0.003, 0.001, 1.0 / 3.0, 0.001);
        defineRule(builder, "origin_renewal_pill", 0.001, 0.003, 0.001, 1.0 / 3.0, 0.001);
        // A weighted acceptance of 0.0 means any weighted draw of this material is rejected by
        // default.
        defineRule(builder, "dong_xu_ling_jian", 0.00005, 0.0001, 0.0001, 0.0, 0.00005);

        String[] late = {
                "nascent_breakthrough_pill", "question_heart_pill", "void_crystal", "dharma_bone",
                "dao_trace", "tribulation_stone"
        };
        // The three late arrays run parallel to late and must each keep six entries.
        double[] lateAcceptance = {0.005, 0.002, 0.001, 0.0005, 0.0002, 0.0001};
        double[] lateChest = {0.0025, 0.002, 0.0015, 0.001, 0.0005, 0.0001};
        double[] lateStock = {0.010, 0.008, 0.005, 0.003, 0.002, 0.001};
        for (int i = 0; i < late.length; i++) {
            defineRule(builder, late[i], lateChest[i], lateStock[i],
                    i == 2 ? 0.001 : i == 3 ? 0.005 : i == 4 ? 0.002 : 0.0,
                    lateAcceptance[i], lateChest[i]);
        }
        String[] pills = {
                "nascent_transformation_pill", "soul_transformation_pill", "void_return_pill",
                "body_integration_pill", "mahayana_pill", "tribulation_guiding_pill", "ascension_pill"
        };
        // These pills get chest, death and GLM defaults of 0.0, so only stock and weighted
        // acceptance are nonzero. The first four accept one third of weighted draws and the last
        // three accept 0.1333.
        double[] pillAcceptance = {0.08, 0.078, 0.076, 0.074, 0.0002, 0.0001, 0.0001};
        for (int i = 0; i < pills.length; i++) {
            defineRule(builder, pills[i], 0.0, pillAcceptance[i], 0.0,
                    i < 4 ? 1.0 / 3.0 : 0.13333333333333333, 0.0);
        }
        // Closes the "loot" section opened by define's first push.
        builder.pop();
    }

    private static void defineRule(ForgeConfigSpec.Builder b, String id, double chest, double stock,
                                   double death, double weighted, double glm) {
        // Nesting under the material id keeps the identical key names of different materials
        // apart.
        b.push(id);
        // inventoryDeathRetention is not a parameter, so every material starts at 0.5.
        MATERIALS.put(id, new Rule(
                b.defineInRange("chestChance", chest, 0.0, 1.0),
                b.comment("Acceptance after an existing weighted draw; rejection stays empty.")
                        .defineInRange("weightedAcceptance", weighted, 0.0, 1.0),
                b.comment("Stock probability; for the seven realm-scaled core-route materials this is the probability at the legacy cap, with the original realm curve retained.")
                        .defineInRange("npcStockChance", stock, 0.0, 1.0),
                b.defineInRange("deathChance", death, 0.0, 1.0),
                b.comment("Retention of already-carried materials at non-player death; ownership receipt is unchanged.")
                        .defineInRange("inventoryDeathRetention", 0.5, 0.0, 1.0),
                b.comment("Vanilla minecraft:chests/ add_item GLM chance; only explicitly listed natural materials have a source.")
                        .defineInRange("glmChance", glm, 0.0, 1.0)));
        b.pop();
    }

    /** Natural sources are enumerated, not derived from a broad breakthrough-material namespace. */
    public static final List<String> NATURAL_MATERIALS = List.of(
            "zhuji_dan", "blood_spirit_pill", "foundation_secret", "dao_foundation_fruit",
            "jiedan_pill", "blood_jiedan_pill", "all_creatures_true_blood", "earth_evil_qi",
            "heaven_clear_qi", "ningzhen_creation_fruit", "blood_transformation_talisman",
            "nascent_breakthrough_pill", "question_heart_pill", "void_crystal", "dharma_bone",
            "dao_trace", "tribulation_stone",
            "eternal_qi_gathering_pill", "myriad_qi_gathering_pill", "origin_ascension_pill",
            "origin_renewal_pill", "dong_xu_ling_jian");

    /**
     * Returns null when the item has no registry key, when m_135827_ is not teldavo_cultivation,
     * or when m_135815_ has no defined rule.
     */
    public static Rule rule(Item item) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(item);
        // The pills from the pills array also have Rules, so rule() returns non-null for them even
        // though NATURAL_MATERIALS leaves them out.
        return id == null || !id.m_135827_().equals("teldavo_cultivation")
                ? null : MATERIALS.get(id.m_135815_());
    }

    public static double chance(ForgeConfigSpec.DoubleValue value, ForgeConfigSpec.DoubleValue multiplier) {
        // Both reads go through ModCommonConfig.lootValue before they are multiplied. For example,
        // reads of 0.010 and 150.0 give 1.5, which is clamped to 1.0, and a negative product would
        // be raised to 0.0.
        return Math.min(1.0, Math.max(0.0,
                ModCommonConfig.lootValue(value) * ModCommonConfig.lootValue(multiplier)));
    }
}
