/*
 * Provides armor materials, one per set id and ItemTier, built into an immutable two-level table
 * when the class initializes. createProfiles registers each set id with a repair-ingredient
 * supplier. add builds one material per tier, with durability, defense, enchantability, toughness
 * and knockback resistance all taken from ArtifactTierScaling for that tier. require is the single
 * lookup behind the named constants and the public factories. Each material names itself
 * "teldavo_cultivation:<id>", which SetArmorItem checks against its visual spec.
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

public final class SetArmorMaterial implements ArmorMaterial {
    // Armor profiles keyed by set id, then by tier.
    private static final Map<String, Map<ItemTier, SetArmorMaterial>> PROFILES = createProfiles();

    public static final SetArmorMaterial GUIYUAN_LOW = require("guiyuan", ItemTier.LOW);
    /**
     * GUIYUAN is the MID-tier material, and FOUR_SYMBOLS below is the IMMORTAL one.
     */
    public static final SetArmorMaterial GUIYUAN = require("guiyuan", ItemTier.MID);
    public static final SetArmorMaterial GUIYUAN_HIGH = require("guiyuan", ItemTier.HIGH);
    public static final SetArmorMaterial GUIYUAN_SUPREME = require("guiyuan", ItemTier.SUPREME);
    public static final SetArmorMaterial GUIYUAN_IMMORTAL = require("guiyuan", ItemTier.IMMORTAL);
    public static final SetArmorMaterial FOUR_SYMBOLS_LOW = require("four_symbols", ItemTier.LOW);
    public static final SetArmorMaterial FOUR_SYMBOLS_MID = require("four_symbols", ItemTier.MID);
    public static final SetArmorMaterial FOUR_SYMBOLS_HIGH = require("four_symbols", ItemTier.HIGH);
    public static final SetArmorMaterial FOUR_SYMBOLS_SUPREME = require("four_symbols", ItemTier.SUPREME);
    public static final SetArmorMaterial FOUR_SYMBOLS = require("four_symbols", ItemTier.IMMORTAL);

    private final String id;
    private final int durability;
    /**
     * There is one value per armor type, indexed boots 0, leggings 1, chestplate 2, helmet 3, by
     * the defense method below.
     */
    private final int[] defense;
    private final int enchantment;
    private final float toughness;
    private final float knockbackResistance;
    /**
     * Kept as a supplier so the registry items are only read when a repair ingredient is
     * requested, not while profiles are built during class initialization.
     */
    private final Supplier<Ingredient> repair;

    private SetArmorMaterial(String id, ItemTier tier, Supplier<Ingredient> repair) {
        this.id = id;
        this.durability = ArtifactTierScaling.armorDurability(tier);
        this.defense = ArtifactTierScaling.armorDefense(tier);
        this.enchantment = ArtifactTierScaling.armorEnchantment(tier);
        this.toughness = ArtifactTierScaling.armorToughness(tier);
        this.knockbackResistance = ArtifactTierScaling.armorKnockbackResistance(tier);
        this.repair = repair;
    }

    public static SetArmorMaterial guiyuanFor(ItemTier tier) { return require("guiyuan", tier); }
    public static SetArmorMaterial fourSymbolsFor(ItemTier tier) { return require("four_symbols", tier); }
    public static SetArmorMaterial forSet(String setId, ItemTier tier) { return require(setId, tier); }

    private static SetArmorMaterial require(String setId, ItemTier tier) {
        // Null keys are rejected up front with an argument error, because get(null) on the
        // immutable maps would throw NullPointerException.
        if (setId == null || tier == null) {
            throw new IllegalArgumentException("armor profile key");
        }
        Map<ItemTier, SetArmorMaterial> byTier = PROFILES.get(setId);
        // add fills every tier for each registered id, so this normally fires for an unknown set
        // id. For example, forSet("foo", LOW) throws "unknown armor profile foo/LOW".
        if (byTier == null || byTier.get(tier) == null) {
            throw new IllegalArgumentException("unknown armor profile " + setId + "/" + tier);
        }
        return byTier.get(tier);
    }

    private static Map<String, Map<ItemTier, SetArmorMaterial>> createProfiles() {
        // A mutable map is used while building so that duplicates can be detected. The final
        // Map.copyOf is immutable and does not keep insertion order.
        LinkedHashMap<String, Map<ItemTier, SetArmorMaterial>> profiles = new LinkedHashMap<>();
        add(profiles, "guiyuan", () -> Ingredient.m_43929_(ModItems.PEACH_WOOD.get()));
        add(profiles, "four_symbols", SetArmorMaterial::demonCoreRepair);
        add(profiles, "lihuo", () -> Ingredient.m_43929_(ModItems.FLAME_PEPPER.get()));
        add(profiles, "taixuan", () -> Ingredient.m_43929_(ModItems.XUAN_IRON.get()));
        add(profiles, "cangming", () -> Ingredient.m_43929_(ModItems.COLD_IRON.get()));
        add(profiles, "shihun", () -> Ingredient.m_43929_(ModItems.ALL_CREATURES_TRUE_BLOOD.get()));
        add(profiles, "taisu", () -> Ingredient.m_43929_(ModItems.REFINED_GOLD.get()));
        // Different sets may share a repair item. Duplicates are checked only on set ids.
        add(profiles, "xuesha", () -> Ingredient.m_43929_(ModItems.ALL_CREATURES_TRUE_BLOOD.get()));
        // The ingredient accepts either item for repair.
        add(profiles, "maoshan", () -> Ingredient.m_43929_(ModItems.THUNDERSTRUCK_WOOD.get(), ModItems.CINNABAR.get()));
        add(profiles, "tianji", () -> Ingredient.m_43929_(ModItems.PEACH_WOOD.get()));
        add(profiles, "linghu", () -> Ingredient.m_43929_(ModItems.CINNABAR.get()));
        return Map.copyOf(profiles);
    }

    private static void add(Map<String, Map<ItemTier, SetArmorMaterial>> profiles,
                            String id, Supplier<Ingredient> repair) {
        EnumMap<ItemTier, SetArmorMaterial> byTier = new EnumMap<>(ItemTier.class);
        // Every tier gets its own material, and all of them share the single repair supplier for
        // this set.
        for (ItemTier tier : ItemTier.values()) byTier.put(tier, new SetArmorMaterial(id, tier, repair));
        // A non-null result means the id was already registered. Adding "guiyuan" twice would
        // throw here during class initialization.
        if (profiles.putIfAbsent(id, Map.copyOf(byTier)) != null) {
            throw new IllegalStateException("duplicate armor profile " + id);
        }
    }

    private static Ingredient demonCoreRepair() {
        // Repairs with any item in the teldavo_cultivation:demon_cores item tag.
        return Ingredient.m_204132_(ItemTags.create(new ResourceLocation("teldavo_cultivation", "demon_cores")));
    }

    /**
     * Durability is the tier base multiplied by a per-slot factor. For example, a base of 20 gives
     * a chestplate 20 × 16 = 320 and a helmet 20 × 11 = 220.
     */
    @Override public int m_266425_(ArmorItem.Type type) { return durability * switch (type) {
        case BOOTS -> 13; case LEGGINGS -> 15; case CHESTPLATE -> 16; case HELMET -> 11;
    }; }
    @Override public int m_7366_(ArmorItem.Type type) { return defense[switch (type) {
        case BOOTS -> 0; case LEGGINGS -> 1; case CHESTPLATE -> 2; case HELMET -> 3;
    }]; }
    @Override public int m_6646_() { return enchantment; }
    @Override public SoundEvent m_7344_() { return SoundEvents.f_11679_; }
    /**
     * The supplier is evaluated on each call, so a new Ingredient is built every time.
     */
    @Override public Ingredient m_6230_() { return repair.get(); }
    /**
     * Namespaced name such as "teldavo_cultivation:guiyuan". SetArmorItem compares this exact
     * string with its visual spec.
     */
    @Override public String m_6082_() { return "teldavo_cultivation:" + id; }
    /**
     * Toughness and knockback resistance are fixed per tier when the material is built.
     */
    @Override public float m_6651_() { return toughness; }
    @Override public float m_6649_() { return knockbackResistance; }
}
