/*
 * Maps ingredient items to the refinement bonus they grant, with one gain for armor targets and
 * another for all other targets, and scores blood essence items. get looks items up in a fixed
 * order: first the catalog by registry key, then tail items by their tier, then demon cores by
 * their position in the core list. The catalog is built once when the class loads, into an
 * insertion-ordered map that is then wrapped as unmodifiable. A duplicate key makes that build
 * fail with IllegalStateException.
 */
package com.teldavo.cultivation.cultivation.refining;

import com.teldavo.cultivation.item.BeastBloodEssenceItem;
import com.teldavo.cultivation.item.HumanBloodEssenceItem;
import com.teldavo.cultivation.item.QingqiuTailItem;
import com.teldavo.cultivation.registry.ModItems;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class RefinementMaterials {
    /**
     * A single bonus and the amount it adds per refinement, in that bonus's own units.
     */
    public record Gain(RefinementBonus bonus, double amount) {
    }

    /**
     * offense applies to non-armor targets and defense to armor. defense can be null, as with the
     * iron ingot, so forStack may return null.
     */
    public record Material(Gain offense, Gain defense) {
        public Gain forStack(ItemStack stack) {
            return RefinementData.armor(stack) ? defense : offense;
        }

        /**
         * A material fits a target only if it has a gain for that target's kind. A DURABILITY gain
         * also needs the target's m_41776_() to be positive, so for example a diamond is refused
         * on a target where that value is 0.
         */
        public boolean supports(ItemStack stack) {
            Gain gain = forStack(stack);
            return gain != null && (gain.bonus() != RefinementBonus.DURABILITY || stack.m_41776_() > 0);
        }
    }

    private static final Map<ResourceLocation, Material> CATALOG = create();

    private RefinementMaterials() {
    }

    /**
     * Returns the shared unmodifiable map, so callers cannot add or remove materials.
     */
    public static Map<ResourceLocation, Material> catalog() {
        return CATALOG;
    }

    /**
     * Returns null for empty stacks and for items that none of the three lookups recognise.
     */
    public static Material get(ItemStack stack) {
        if (stack.m_41619_()) {
            return null;
        }
        Material material = CATALOG.get(ForgeRegistries.ITEMS.getKey(stack.m_41720_()));
        if (material != null) {
            return material;
        }
        // The tail tier's ordinal sets both gains. Ordinal 0 gives CRITICAL 1 and CLEANSING 2, and
        // ordinal 2 gives CRITICAL 3 and CLEANSING 6.
        if (stack.m_41720_() instanceof QingqiuTailItem tail) {
            return both(RefinementBonus.CRITICAL, tail.tier().ordinal() + 1, RefinementBonus.CLEANSING, 2 * (tail.tier().ordinal() + 1));
        }
        // The anyMatch check guarantees the loop breaks at a real entry, so index is the position
        // of the first matching core. The third core, at index 2, gives 1.0 + 2 × 0.5 = 2.0 to
        // both SPELL_DAMAGE and SPELL_RESIST.
        if (ModItems.DEMON_CORE_ITEMS.stream().anyMatch(item -> stack.m_150930_((Item) item.get()))) {
            int index = 0;
            for (RegistryObject<Item> core : ModItems.DEMON_CORE_ITEMS) {
                if (stack.m_150930_(core.get())) {
                    break;
                }
                index++;
            }
            return both(RefinementBonus.SPELL_DAMAGE, 1.0D + index * 0.5D, RefinementBonus.SPELL_RESIST, 1.0D + index * 0.5D);
        }
        return null;
    }

    /**
     * A positive result marks a stack as blood essence. Callers use a result of 0 to treat a stack
     * as an ordinary material instead.
     */
    public static double bloodPoints(ItemStack stack) {
        if (stack.m_41720_() instanceof HumanBloodEssenceItem human) {
            // rank indexes a three-entry table, so rank 0 gives 2, rank 1 gives 10 and rank 2
            // gives 50. Any other rank throws ArrayIndexOutOfBoundsException.
            return new double[]{2, 10, 50}[human.rank()];
        }
        if (stack.m_41720_() instanceof BeastBloodEssenceItem beast) {
            // As a switch expression over an enum, this must cover every tier constant, so adding
            // a tier breaks compilation until it is given a value here.
            return switch (beast.tier()) {
                case LOW, MID -> 2;
                case HIGH, SUPREME -> 10;
                case IMMORTAL -> 50;
            };
        }
        return 0;
    }

    /**
     * The offense gain is always built. A null defense bonus gives a Material whose defense gain
     * is null, and defenseAmount is then ignored.
     */
    private static Material both(RefinementBonus offense, double offenseAmount, RefinementBonus defense, double defenseAmount) {
        return new Material(new Gain(offense, offenseAmount), defense == null ? null : new Gain(defense, defenseAmount));
    }

    /**
     * Bare ids are namespaced inside add. Because the map keeps insertion order, catalog()
     * iterates materials in the order listed here.
     */
    private static Map<ResourceLocation, Material> create() {
        Map<ResourceLocation, Material> map = new LinkedHashMap<>();
        // With no defense gain, iron ingots can only refine non-armor targets.
        add(map, "minecraft:iron_ingot", RefinementBonus.ATTACK, 1, null, 0);
        add(map, "red_copper", RefinementBonus.BURN, 1, RefinementBonus.FIRE_RESIST, 5);
        add(map, "refined_gold", RefinementBonus.SPELL_DAMAGE, 1, RefinementBonus.SPELL_RESIST, 1);
        same(map, "refined_iron", RefinementBonus.DURABILITY, 10);
        same(map, "xuan_iron", RefinementBonus.EFFECT_POWER, 1);
        add(map, "cold_iron", RefinementBonus.FREEZE, 1, RefinementBonus.ICE_RESIST, 5);
        same(map, "low_spirit_stone", RefinementBonus.QI_REGEN, 0.1D);
        same(map, "mid_spirit_stone", RefinementBonus.QI_REGEN, 0.25D);
        same(map, "high_spirit_stone", RefinementBonus.QI_COST, 1);
        same(map, "supreme_spirit_stone", RefinementBonus.QI_COST, 3);
        add(map, "demon_bone", RefinementBonus.ATTACK, 2, RefinementBonus.ARMOR, 1);
        add(map, "xuan_armor_shard", RefinementBonus.KNOCKBACK_RESIST, 2, RefinementBonus.ARMOR, 1);
        same(map, "xuan_jade_plate", RefinementBonus.HEALTH, 2);
        add(map, "peach_wood", RefinementBonus.UNDEAD_DAMAGE, 5, RefinementBonus.CLEANSING, 2);
        add(map, "thunderstruck_wood", RefinementBonus.LIGHTNING_DAMAGE, 2, RefinementBonus.SPELL_RESIST, 1);
        add(map, "thunderstruck_peach_wood", RefinementBonus.LIGHTNING_DAMAGE, 4, RefinementBonus.CLEANSING, 4);
        same(map, "blood_peach_wood", RefinementBonus.LIFE_STEAL, 1);
        same(map, "spirit_gathering_flower", RefinementBonus.QI_REGEN, 0.2D);
        same(map, "clear_heart_orchid", RefinementBonus.CLEANSING, 2);
        add(map, "flame_pepper", RefinementBonus.FIRE_DAMAGE, 2, RefinementBonus.FIRE_RESIST, 2);
        same(map, "spring_return_herb", RefinementBonus.REGEN, 0.1D);
        same(map, "wind_feather_grass", RefinementBonus.SPEED, 1);
        same(map, "earth_marrow_ginseng", RefinementBonus.HEALTH, 2);
        same(map, "blood_ganoderma", RefinementBonus.LIFE_STEAL, 0.5D);
        add(map, "golden_chrysanthemum", RefinementBonus.CRITICAL, 1, RefinementBonus.ARMOR, 0.5D);
        same(map, "youth_bloom", RefinementBonus.HEALING, 2);
        same(map, "yinyang_flower", RefinementBonus.QI_COST, 1);
        add(map, "snow_soul_lotus", RefinementBonus.ICE_DAMAGE, 2, RefinementBonus.ICE_RESIST, 2);
        same(map, "netherworld_bloom", RefinementBonus.SPELL_DAMAGE, 2);
        same(map, "gourd", RefinementBonus.QI_REGEN, 0.1D);
        same(map, "herb", RefinementBonus.REGEN, 0.05D);
        same(map, "dao_foundation_fruit", RefinementBonus.EFFECT_POWER, 3);
        same(map, "all_creatures_true_blood", RefinementBonus.LIFE_STEAL, 3);
        add(map, "earth_evil_qi", RefinementBonus.SPELL_DAMAGE, 4, RefinementBonus.SPELL_RESIST, 4);
        same(map, "heaven_clear_qi", RefinementBonus.QI_COST, 5);
        same(map, "ningzhen_creation_fruit", RefinementBonus.HEALING, 5);
        same(map, "ink", RefinementBonus.SPELL_DAMAGE, 0.25D);
        add(map, "cinnabar", RefinementBonus.UNDEAD_DAMAGE, 2, RefinementBonus.CLEANSING, 1);
        add(map, "frost_wolf_fang", RefinementBonus.FREEZE, 1, RefinementBonus.ICE_RESIST, 5);
        same(map, "moss_jade_carapace", RefinementBonus.ARMOR, 1);
        same(map, "forehead_sprout", RefinementBonus.REGEN, 0.2D);
        add(map, "ember_plume", RefinementBonus.FIRE_DAMAGE, 3, RefinementBonus.FIRE_RESIST, 3);
        add(map, "phoenix_flame_crystal", RefinementBonus.BURN, 2, RefinementBonus.FIRE_RESIST, 8);
        same(map, "dragon_turtle_scute", RefinementBonus.KNOCKBACK_RESIST, 3);
        same(map, "abyss_pearl", RefinementBonus.SPELL_RESIST, 2);
        same(map, "jiaoxiao_silk", RefinementBonus.PROJECTILE_RESIST, 3);
        same(map, "jiao_pearl", RefinementBonus.QI_REGEN, 0.5D);
        same(map, "yulin_jade_scale", RefinementBonus.ARMOR, 1);
        same(map, "yulin_heart_jade", RefinementBonus.HEALING, 3);
        same(map, "void_crystal", RefinementBonus.ATTACK_SPEED, 2);
        same(map, "dharma_bone", RefinementBonus.HEALTH, 10);
        same(map, "dao_trace", RefinementBonus.EFFECT_POWER, 5);
        add(map, "tribulation_stone", RefinementBonus.LIGHTNING_DAMAGE, 5, RefinementBonus.SPELL_RESIST, 3);
        add(map, "minecraft:gold_ingot", RefinementBonus.MINING, 3, RefinementBonus.KNOCKBACK_RESIST, 1);
        same(map, "minecraft:diamond", RefinementBonus.DURABILITY, 15);
        same(map, "minecraft:netherite_ingot", RefinementBonus.DURABILITY, 25);
        same(map, "minecraft:quartz", RefinementBonus.ATTACK_SPEED, 1);
        same(map, "minecraft:amethyst_shard", RefinementBonus.QI_COST, 0.5D);
        return Collections.unmodifiableMap(map);
    }

    /**
     * Gives armor and non-armor targets the identical bonus and amount.
     */
    private static void same(Map<ResourceLocation, Material> map, String id, RefinementBonus bonus, double amount) {
        add(map, id, bonus, amount, bonus, amount);
    }

    private static void add(Map<ResourceLocation, Material> map, String id, RefinementBonus offense,
                            double offenseAmount, RefinementBonus defense, double defenseAmount) {
        // Bare ids get the mod namespace, e.g. "herb" becomes "teldavo_cultivation:herb". Ids
        // that already contain a colon are used as given.
        ResourceLocation key = new ResourceLocation(id.contains(":") ? id : "teldavo_cultivation:" + id);
        // Keys are compared after namespacing, so "herb" and "teldavo_cultivation:herb" would
        // collide.
        if (map.put(key, both(offense, offenseAmount, defense, defenseAmount)) != null) {
            // This is thrown during class initialisation, so a duplicate entry stops the class
            // from loading at all.
            throw new IllegalStateException("Duplicate material " + id);
        }
    }
}
