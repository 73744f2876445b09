/*
 * Builds the armor materials for nine named sets, with one material per ItemTier in each set.
 * Static initialization fills PROFILES through createProfiles and add, and then the public
 * constants resolve through require. Every stat except the repair ingredient comes from
 * ArtifactTierScaling for the tier. So equal tiers in different sets get identical numbers, and
 * only the repair item and name tell the sets apart. Per-piece durability and defense are derived
 * from those tier values by armor slot.
 */
package com.teldavo.cultivation.item.armor;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.refining.ArtifactTierScaling;
import com.teldavo.cultivation.registry.ModItems;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.crafting.Ingredient;

/** 套装盔甲材料（各战斗流派品阶一致） */
public final class SetArmorMaterial implements ArmorMaterial {
    /**
     * This is declared before the public constants because their initializers call require, which
     * reads this map. Moving it below them would leave it null while the class initializes.
     */
    private static final Map<String, Map<ItemTier, SetArmorMaterial>> PROFILES = createProfiles();

    public static final SetArmorMaterial GUIYUAN_LOW = require("guiyuan", ItemTier.LOW);
    public static final SetArmorMaterial GUIYUAN = require("guiyuan", ItemTier.MID);
    public static final SetArmorMaterial GUIYUAN_HIGH = require("guiyuan", ItemTier.HIGH);
    public static final SetArmorMaterial GUIYUAN_SUPREME = require("guiyuan", ItemTier.SUPREME);
    public static final SetArmorMaterial GUIYUAN_IMMORTAL = require("guiyuan", ItemTier.IMMORTAL);

    public static final SetArmorMaterial FOUR_SYMBOLS_LOW = require("four_symbols", ItemTier.LOW);
    public static final SetArmorMaterial FOUR_SYMBOLS_MID = require("four_symbols", ItemTier.MID);
    public static final SetArmorMaterial FOUR_SYMBOLS_HIGH = require("four_symbols", ItemTier.HIGH);
    public static final SetArmorMaterial FOUR_SYMBOLS_SUPREME = require("four_symbols", ItemTier.SUPREME);
    /**
     * Unlike unsuffixed GUIYUAN, which is the MID tier, unsuffixed FOUR_SYMBOLS is the IMMORTAL
     * tier.
     */
    public static final SetArmorMaterial FOUR_SYMBOLS = require("four_symbols", ItemTier.IMMORTAL);

    private final String id;
    private final int durability;
    private final int[] defense;
    private final int enchantment;
    private final float toughness;
    private final float knockbackResistance;
    /**
     * Kept as a supplier so the registered item is fetched only when the repair ingredient is
     * asked for, not during class initialization.
     */
    private final java.util.function.Supplier<Ingredient> repair;

    private SetArmorMaterial(String id, ItemTier tier, java.util.function.Supplier<Ingredient> repair) {
        this.id = id;
        this.durability = ArtifactTierScaling.armorDurability(tier);
        this.defense = ArtifactTierScaling.armorDefense(tier);
        this.enchantment = ArtifactTierScaling.armorEnchantment(tier);
        this.toughness = ArtifactTierScaling.armorToughness(tier);
        this.knockbackResistance = ArtifactTierScaling.armorKnockbackResistance(tier);
        this.repair = repair;
    }

    public static SetArmorMaterial guiyuanFor(ItemTier tier) {
        return require("guiyuan", tier);
    }

    public static SetArmorMaterial fourSymbolsFor(ItemTier tier) {
        return require("four_symbols", tier);
    }

    /**
     * Reaches sets that have no constant, such as "maoshan" or "taisu", and requires the exact id
     * string used in createProfiles.
     */
    public static SetArmorMaterial forSet(String setId, ItemTier tier) {
        return require(setId, tier);
    }

    /**
     * Throws IllegalArgumentException for a null key or an unknown set id. Since add fills every
     * tier, a known id never fails on the tier lookup.
     */
    private static SetArmorMaterial require(String setId, ItemTier tier) {
        if (setId == null || tier == null) throw new IllegalArgumentException("armor profile key");
        Map<ItemTier, SetArmorMaterial> family = PROFILES.get(setId);
        if (family == null || family.get(tier) == null) throw new IllegalArgumentException("unknown armor profile " + setId + "/" + tier);
        return family.get(tier);
    }

    private static Map<String, Map<ItemTier, SetArmorMaterial>> createProfiles() {
        LinkedHashMap<String, Map<ItemTier, SetArmorMaterial>> profiles = new LinkedHashMap<>();
        add(profiles, "guiyuan", () -> Ingredient.m_43929_(ModItems.PEACH_WOOD.get()));
        add(profiles, "four_symbols", SetArmorMaterial::demonCoreRepair);
        add(profiles, "lihuo", () -> Ingredient.m_43929_(ModItems.FLAME_PEPPER.get()));
        add(profiles, "taixuan", () -> Ingredient.m_43929_(ModItems.XUAN_IRON.get()));
        add(profiles, "cangming", () -> Ingredient.m_43929_(ModItems.COLD_IRON.get()));
        add(profiles, "shihun", () -> Ingredient.m_43929_(ModItems.ALL_CREATURES_TRUE_BLOOD.get()));
        add(profiles, "taisu", () -> Ingredient.m_43929_(ModItems.REFINED_GOLD.get()));
        add(profiles, "xuesha", () -> Ingredient.m_43929_(ModItems.ALL_CREATURES_TRUE_BLOOD.get()));
        add(profiles, "maoshan", () -> Ingredient.m_43929_(ModItems.THUNDERSTRUCK_WOOD.get(), ModItems.CINNABAR.get()));
        return Map.copyOf(profiles);
    }

    private static void add(Map<String, Map<ItemTier, SetArmorMaterial>> profiles, String id,
                            java.util.function.Supplier<Ingredient> repair) {
        // Each set gets one material per ItemTier value, all sharing the same repair supplier. A
        // repeated id throws and aborts class initialization.
        EnumMap<ItemTier, SetArmorMaterial> tiers = new EnumMap<>(ItemTier.class);
        for (ItemTier tier : ItemTier.values()) tiers.put(tier, new SetArmorMaterial(id, tier, repair));
        if (profiles.putIfAbsent(id, Map.copyOf(tiers)) != null) throw new IllegalStateException("duplicate armor profile " + id);
    }

    private static Ingredient demonCoreRepair() {
        // Repairs with any item in the demon_cores item tag rather than a single item.
        return Ingredient.m_204132_(ItemTags.create(new ResourceLocation("teldavo_cultivation", "demon_cores")));
    }

    @Override
    public int m_266425_(ArmorItem.Type type) {
        // Scales the tier base by a per-slot factor. For example, a base of 20 gives helmet 220,
        // boots 260, leggings 300 and chestplate 320.
        return this.durability * switch (type) {
            case BOOTS -> 13;
            case LEGGINGS -> 15;
            case CHESTPLATE -> 16;
            case HELMET -> 11;
            default -> throw new IncompatibleClassChangeError();
        };
    }

    @Override
    public int m_7366_(ArmorItem.Type type) {
        // Maps slots to array indices: boots 0, leggings 1, chestplate 2, helmet 3. This means
        // armorDefense must return at least four entries in that order.
        return this.defense[switch (type) {
            case BOOTS -> 0;
            case LEGGINGS -> 1;
            case CHESTPLATE -> 2;
            case HELMET -> 3;
            default -> throw new IncompatibleClassChangeError();
        }];
    }

    @Override
    public int m_6646_() {
        return this.enchantment;
    }

    @Override
    public SoundEvent m_7344_() {
        return SoundEvents.f_11679_;
    }

    @Override
    public Ingredient m_6230_() {
        // Invokes the supplier on every call, so each call builds a fresh Ingredient.
        return this.repair.get();
    }

    @Override
    public String m_6082_() {
        // The name has no tier in it, so every tier of a set shares the same name, e.g.
        // "teldavo_cultivation:guiyuan".
        return "teldavo_cultivation:" + this.id;
    }

    @Override
    public float m_6651_() {
        return this.toughness;
    }

    @Override
    public float m_6649_() {
        return this.knockbackResistance;
    }
}
