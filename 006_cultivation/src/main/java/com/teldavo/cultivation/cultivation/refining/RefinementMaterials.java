/*
 * Maps refining materials to the bonus they grant, choosing an offensive or defensive gain by
 * whether RefinementData counts the target stack as armor. A fixed catalog covers the listed
 * items; it is keyed by namespaced item id, built once at class load, and then made unmodifiable.
 * For items outside the catalog, get computes gains for Qingqiu tail items and registered demon
 * cores. bloodPoints separately scores blood essence items. The catalog keeps insertion order, so
 * catalog() iterates in the order the entries are written below.
 */
package com.teldavo.cultivation.cultivation.refining;

import com.teldavo.cultivation.item.BeastBloodEssenceItem;
import com.teldavo.cultivation.item.HumanBloodEssenceItem;
import com.teldavo.cultivation.item.QingqiuTailItem;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.worldgen.lingjie.LingjieRefinement;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** 材料表负责"能炼什么"；攻防分支取决于目标物品是否为护甲。 */
public final class RefinementMaterials {
    /**
     * One bonus kind and its amount. As a record it compares by value, which the tooltip relies on
     * to tell single-gain materials from split ones.
     */
    public record Gain(RefinementBonus bonus, double amount) {
    }

    /**
     * Either branch may be null. both() leaves defense null when no defensive bonus is given, as
     * for minecraft:iron_ingot, so that material offers nothing to armor.
     */
    public record Material(Gain offense, Gain defense) {
        /**
         * Armor stacks take the defense gain and all other stacks take the offense gain; the
         * result is null when that branch is empty.
         */
        public Gain forStack(ItemStack stack) {
            return RefinementData.armor(stack) ? defense : offense;
        }

        /**
         * A durability gain needs a stack whose maximum damage is above zero. So refined_iron
         * offered to an item that cannot wear down is rejected even though a gain exists.
         */
        public boolean supports(ItemStack stack) {
            Gain gain = forStack(stack);
            return gain != null
                    && (gain.bonus() != RefinementBonus.DURABILITY || stack.m_41776_() > 0);
        }
    }

    /**
     * Built during class initialisation, so a duplicate id thrown from create() makes this class
     * fail to load.
     */
    private static final Map<ResourceLocation, Material> CATALOG = create();

    private RefinementMaterials() {
    }

    /**
     * Returns the shared unmodifiable map itself, so callers cannot add entries through it.
     */
    public static Map<ResourceLocation, Material> catalog() {
        return CATALOG;
    }

    /** 查询具体 Item，不通过 TagKey 再枚举整个 registry。 */
    public static Material get(ItemStack stack) {
        // An empty stack never counts as a material.
        if (stack.m_41619_()) return null;
        // Catalog entries are checked first, so a listed item is never treated as a tail or a
        // demon core.
        Material material = CATALOG.get(ForgeRegistries.ITEMS.getKey(stack.m_41720_()));
        if (material != null) return material;
        // 青丘浓缩灵髓按品阶提供爆伤+净化。
        if (stack.m_41720_() instanceof QingqiuTailItem tail) {
            // The tier ordinal is shifted by one so the lowest tier still gives a nonzero gain.
            // Ordinal 2 yields critical 3 on weapons and cleansing 6 on armor.
            int level = tail.tier().ordinal() + 1;
            return both(RefinementBonus.CRITICAL, level, RefinementBonus.CLEANSING, level * 2.0D);
        }
        // 妖核已在 ModItems 注册；用注册表顺序映射具体同一 Item，而非按名称模糊匹配。
        if (ModItems.DEMON_CORE_ITEMS.stream()
                .anyMatch(item -> stack.m_150930_(item.get()))) {
            // anyMatch has already proven a match, so this loop always stops at a valid index.
            // Each registry position adds half a point: index 0 gives 1.0 and index 3 gives 2.5,
            // for both spell damage and spell resist.
            int index = 0;
            for (RegistryObject<Item> core : ModItems.DEMON_CORE_ITEMS) {
                if (stack.m_150930_(core.get())) break;
                index++;
            }
            return both(RefinementBonus.SPELL_DAMAGE, 1.0D + index * 0.5D,
                    RefinementBonus.SPELL_RESIST, 1.0D + index * 0.5D);
        }
        return null;
    }

    /**
     * Non-blood items score 0, which the tooltip uses to skip its blood line. Human essence ranks
     * 0, 1 and 2 map to 2, 10 and 50 points.
     */
    public static double bloodPoints(ItemStack stack) {
        if (stack.m_41720_() instanceof HumanBloodEssenceItem item) {
            return new double[]{2, 10, 50}[item.rank()];
        }
        if (stack.m_41720_() instanceof BeastBloodEssenceItem item) {
            // The switch expression has no default, so it must name every tier constant; pairs of
            // tiers share one point value.
            return switch (item.tier()) {
                case LOW, MID -> 2;
                case HIGH, SUPREME -> 10;
                case IMMORTAL -> 50;
            };
        }
        return 0.0D;
    }

    /**
     * The offense gain is always built, but the defense gain only when a defense bonus is given;
     * with a null defense bonus, defenseAmount is ignored.
     */
    private static Material both(RefinementBonus offense, double offenseAmount,
                                 RefinementBonus defense, double defenseAmount) {
        return new Material(new Gain(offense, offenseAmount),
                defense == null ? null : new Gain(defense, defenseAmount));
    }

    /**
     * Entries are written as bare mod ids or minecraft ids. LingjieRefinement writes into the same
     * mutable map before it is wrapped as unmodifiable, so its entries can only be added at this
     * point.
     */
    private static Map<ResourceLocation, Material> create() {
        Map<ResourceLocation, Material> map = new LinkedHashMap<>();
        // 金属与稀有矿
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
        // 灵木、丹药、食材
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
        // 灵髓、魔材、守护
        same(map, "all_creatures_true_blood", RefinementBonus.LIFE_STEAL, 3);
        add(map, "earth_evil_qi", RefinementBonus.SPELL_DAMAGE, 4, RefinementBonus.SPELL_RESIST, 4);
        same(map, "heaven_clear_qi", RefinementBonus.QI_COST, 5);
        same(map, "ningzhen_creation_fruit", RefinementBonus.HEALING, 5);
        add(map, "demonic_marrow", RefinementBonus.SPELL_DAMAGE, 1, RefinementBonus.ARMOR, 1);
        add(map, "fiend_heart", RefinementBonus.LIFE_STEAL, 0.5D, RefinementBonus.HEALTH, 2);
        same(map, "soul_residue", RefinementBonus.QI_REGEN, 0.2D);
        add(map, "nether_soul_jade", RefinementBonus.QI_COST, 1, RefinementBonus.SPELL_RESIST, 2);
        same(map, "ink", RefinementBonus.SPELL_DAMAGE, 0.25D);
        add(map, "cinnabar", RefinementBonus.UNDEAD_DAMAGE, 2, RefinementBonus.CLEANSING, 1);
        // 妖材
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
        // 原版材料与魔界材料
        add(map, "minecraft:gold_ingot", RefinementBonus.MINING, 3, RefinementBonus.KNOCKBACK_RESIST, 1);
        same(map, "minecraft:diamond", RefinementBonus.DURABILITY, 15);
        same(map, "minecraft:netherite_ingot", RefinementBonus.DURABILITY, 25);
        same(map, "minecraft:quartz", RefinementBonus.ATTACK_SPEED, 1);
        same(map, "minecraft:amethyst_shard", RefinementBonus.QI_COST, 0.5D);
        add(map, "mojie_hook_fern", RefinementBonus.SOUL_DAMAGE, 2, RefinementBonus.SPELL_RESIST, 1);
        same(map, "mojie_hollow_reed", RefinementBonus.QI_COST, 1);
        add(map, "mojie_soul_bloom", RefinementBonus.DEMONIC_DAMAGE, 2, RefinementBonus.FIRE_RESIST, 2);
        same(map, "mojie_twisted_log", RefinementBonus.DURABILITY, 6);
        same(map, "mojie_scale_leaves", RefinementBonus.CLEANSING, 0.5D);
        same(map, "mojie_fungal_cap", RefinementBonus.REGEN, 0.05D);
        add(map, "mojie_veined_crystal", RefinementBonus.DEMONIC_DAMAGE, 3, RefinementBonus.SPELL_RESIST, 1.5D);
        add(map, "mojie_shale", RefinementBonus.DURABILITY, 2, RefinementBonus.ARMOR, 0.1D);
        LingjieRefinement.registerInto(map);
        return Collections.unmodifiableMap(map);
    }

    /**
     * Gives weapons and armor the same gain. The two Gain records then compare equal, which makes
     * the tooltip show one shared line.
     */
    private static void same(Map<ResourceLocation, Material> map, String id,
                             RefinementBonus bonus, double amount) {
        add(map, id, bonus, amount, bonus, amount);
    }

    private static void add(Map<ResourceLocation, Material> map, String id, RefinementBonus offense,
                            double offenseAmount, RefinementBonus defense, double defenseAmount) {
        // Ids without a namespace go under teldavo_cultivation. Ids with "minecraft:" are kept
        // as written.
        ResourceLocation key = new ResourceLocation(id.contains(":")
                ? id
                : "teldavo_cultivation:" + id);
        // put returns the previous value, so a non-null result means the id was already listed;
        // loading stops rather than silently replacing the earlier material.
        if (map.put(key, both(offense, offenseAmount, defense, defenseAmount)) != null) {
            throw new IllegalStateException("Duplicate material " + id);
        }
    }
}
