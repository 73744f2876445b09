/*
 * Builds the "loot" section of a Forge config spec: three global multipliers, then one sub-section
 * per material id holding six probabilities, each registered as a Rule in MATERIALS under the bare
 * id. define has to run on the builder before rule or chance can return anything useful, since
 * MATERIALS is only filled as a side effect of it. MATERIALS keeps definition order. rule turns an
 * item into its Rule through its registry key. chance combines a rule value with one of the
 * multipliers into a probability clamped to 0..1.
 */
package com.teldavo.cultivation.config;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.registries.ForgeRegistries;

public final class BreakthroughLootConfig {
    /**
     * Each multiplier defaults to 1.0 and accepts 0 to 100, so a single multiplier can scale any
     * chance past 1.0 before chance clamps it.
     */
    public static ForgeConfigSpec.DoubleValue CHEST_MULTIPLIER;
    public static ForgeConfigSpec.DoubleValue NPC_STOCK_MULTIPLIER;
    public static ForgeConfigSpec.DoubleValue DEATH_DROP_MULTIPLIER;

    private BreakthroughLootConfig() {
    }

    /**
     * Holds config value handles, not numbers, so a reload changes what later rolls read without
     * rebuilding MATERIALS.
     */
    public record Rule(ForgeConfigSpec.DoubleValue chestChance, ForgeConfigSpec.DoubleValue weightedAcceptance,
                       ForgeConfigSpec.DoubleValue npcStockChance, ForgeConfigSpec.DoubleValue deathChance,
                       ForgeConfigSpec.DoubleValue inventoryDeathRetention, ForgeConfigSpec.DoubleValue glmChance) {
    }

    /**
     * Keyed by item path without namespace; put means a second define call replaces entries by key
     * rather than duplicating them.
     */
    public static final Map<String, Rule> MATERIALS = new LinkedHashMap<>();

    static void define(ForgeConfigSpec.Builder builder) {
        builder.comment("Server-only breakthrough generation. Reload affects future rolls, never saved stock or receipts.")
               .push("loot");
        CHEST_MULTIPLIER = builder.defineInRange("chestMultiplier", 1.0, 0.0, 100.0);
        NPC_STOCK_MULTIPLIER = builder.defineInRange("npcStockMultiplier", 1.0, 0.0, 100.0);
        DEATH_DROP_MULTIPLIER = builder.defineInRange("deathDropMultiplier", 1.0, 0.0, 100.0);

        // Core-route materials get chest 0, death 0, acceptance 1/3 and stock from routeChances;
        // for example jiedan_pill stock is 0.520 / 3 ≈ 0.173. Only foundation_secret (0.015) and
        // dao_foundation_fruit (0.025) get a nonzero GLM chance.
        String[] routes = {"zhuji_dan", "blood_spirit_pill", "foundation_secret", "dao_foundation_fruit",
                "jiedan_pill", "blood_jiedan_pill", "all_creatures_true_blood", "earth_evil_qi", "heaven_clear_qi",
                "ningzhen_creation_fruit", "blood_transformation_talisman"};
        double[] routeChances = {0.080, 0.030, 0.030, 0.015, 0.520 / 3.0, 0.170 / 2.25, 0.120 / 1.8,
                0.160 / 2.25, 0.140 / 2.25, 0.120 / 2.25, 0.140 / 2.25};
        for (int i = 0; i < routes.length; i++) {
            String id = routes[i];
            defineRule(builder, id, 0.0, routeChances[i], 0.0, 1.0 / 3.0,
                    id.equals("foundation_secret") ? 0.015 : id.equals("dao_foundation_fruit") ? 0.025 : 0.0);
        }

        // Late materials reuse one chance for chest, stock and acceptance; death chance is nonzero
        // only at indices 2, 3 and 4, giving void_crystal 0.001, dharma_bone 0.005 and dao_trace
        // 0.002.
        String[] late = {"nascent_breakthrough_pill", "question_heart_pill", "void_crystal", "dharma_bone",
                "dao_trace", "tribulation_stone"};
        double[] chances = {0.005, 0.002, 0.001, 0.0005, 0.0002, 0.0001};
        for (int i = 0; i < late.length; i++) {
            defineRule(builder, late[i], chances[i], chances[i],
                    i == 2 ? 0.001 : i == 3 ? 0.005 : i == 4 ? 0.002 : 0.0, chances[i], 0.0);
        }

        // The first four pills accept at 1/3 and the last three at 2/15; every pill has chest,
        // death and GLM chances of 0.
        String[] pills = {"nascent_transformation_pill", "soul_transformation_pill", "void_return_pill",
                "body_integration_pill", "mahayana_pill", "tribulation_guiding_pill", "ascension_pill"};
        double[] pillChances = {0.080, 0.078, 0.076, 0.074, 0.0002, 0.0001, 0.0001};
        for (int i = 0; i < pills.length; i++) {
            defineRule(builder, pills[i], 0.0, pillChances[i], 0.0,
                    i < 4 ? 1.0 / 3.0 : 2.0 / 15.0, 0.0);
        }
        // Closes the "loot" section pushed at the top, so later definitions on this builder sit
        // outside it.
        builder.pop();
    }

    /**
     * Parameters come in the order chest, stock, death, weighted, glm, which differs from the Rule
     * component order. Swapping arguments therefore still compiles but misfiles values. Retention
     * is a fixed 0.10 default for every material.
     */
    private static void defineRule(ForgeConfigSpec.Builder b, String id, double chest, double stock,
                                   double death, double weighted, double glm) {
        b.push(id);
        MATERIALS.put(id, new Rule(
                b.defineInRange("chestChance", chest, 0.0, 1.0),
                b.comment("Acceptance after an existing weighted draw; rejection stays empty.")
                        .defineInRange("weightedAcceptance", weighted, 0.0, 1.0),
                b.comment("Stock probability; for the seven realm-scaled core-route materials this is the probability at the legacy cap, with the original realm curve retained.")
                        .defineInRange("npcStockChance", stock, 0.0, 1.0),
                b.defineInRange("deathChance", death, 0.0, 1.0),
                b.comment("Retention of already-carried materials at non-player death; ownership receipt is unchanged.")
                        .defineInRange("inventoryDeathRetention", 0.10, 0.0, 1.0),
                b.comment("Existing add_item chest GLM only; zero does not create a new source.")
                        .defineInRange("glmChance", glm, 0.0, 1.0)));
        b.pop();
    }

    /**
     * Returns null for unregistered items and for items outside the teldavo_cultivation id
     * space.
     */
    public static Rule rule(Item item) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(item);
        // Items that are in the namespace but have no defined rule also give null through the map
        // lookup.
        return id == null || !id.m_135827_().equals("teldavo_cultivation") ? null : MATERIALS.get(id.m_135815_());
    }

    public static double chance(ForgeConfigSpec.DoubleValue value, ForgeConfigSpec.DoubleValue multiplier) {
        // Multiplies the two configured values and clamps the product; for example 0.08 × 2.0
        // gives 0.16, while 0.6 × 2.0 gives 1.2 and is cut to 1.0.
        return Math.min(1.0, Math.max(0.0, ModCommonConfig.lootValue(value) * ModCommonConfig.lootValue(multiplier)));
    }
}
