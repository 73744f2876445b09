/*
 * Builds an immutable table of armor materials at class load, keyed by set id and then by
 * ItemTier, with one instance per pair, and hands them out through require and its public
 * wrappers. Each material's stats are computed once from ArtifactTierScaling for its tier. The
 * repair ingredient is kept as a supplier and evaluated on each request. The named constants are
 * looked up from the same table, so they are the very instances the lookup methods return.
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

/**
 * Tier-scaled armor materials for the cultivation equipment sets, one family per set id with
 * one material per {@link ItemTier}.
 */
public final class SetArmorMaterial implements ArmorMaterial {
    /**
     * This must stay declared before the constants below, because static fields initialize in
     * order; otherwise require would read a null map and throw NullPointerException during class
     * loading.
     */
    private static final Map<String, Map<ItemTier, SetArmorMaterial>> PROFILES = createProfiles();

    /**
     * The unsuffixed GUIYUAN is the MID tier, while the unsuffixed FOUR_SYMBOLS is the IMMORTAL
     * tier. Each constant is the same object that guiyuanFor or fourSymbolsFor returns for that
     * tier, so == comparisons hold.
     */
    public static final SetArmorMaterial GUIYUAN_LOW = require("guiyuan", ItemTier.LOW);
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
     * Read back to front by m_7366_: index 0 serves boots and index 3 the helmet.
     */
    private final int[] defense;
    private final int enchantment;
    private final float toughness;
    private final float knockbackResistance;
    /**
     * Held as a supplier so the ModItems lookups and the tag ingredient are built only when
     * m_6230_ is called, not while this class initializes.
     */
    private final Supplier<Ingredient> repair;

    /**
     * Durability, defense, enchantment, toughness and knockback resistance are fixed here from the
     * tier, and only id and repair come from the set. Two sets at the same tier therefore differ
     * only in name and repair ingredient.
     */
    private SetArmorMaterial(String id, ItemTier tier, Supplier<Ingredient> repair) {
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
     * Unlike the named helpers, this accepts any string as the set id; an unknown id throws rather
     * than returning null.
     */
    public static SetArmorMaterial forSet(String setId, ItemTier tier) {
        return require(setId, tier);
    }

    private static SetArmorMaterial require(String setId, ItemTier tier) {
        // Example: require("lihuo", ItemTier.HIGH) returns the lihuo HIGH material, while
        // require("foo", ItemTier.LOW) throws with the message unknown armor profile foo/LOW. A
        // null id or tier throws before the map is read, which also keeps the immutable map's get
        // from receiving null.
        if (setId == null || tier == null) {
            throw new IllegalArgumentException("armor profile key");
        }
        Map<ItemTier, SetArmorMaterial> family = PROFILES.get(setId);
        if (family == null || family.get(tier) == null) {
            throw new IllegalArgumentException("unknown armor profile " + setId + "/" + tier);
        }
        return family.get(tier);
    }

    private static Map<String, Map<ItemTier, SetArmorMaterial>> createProfiles() {
        var profiles = new LinkedHashMap<String, Map<ItemTier, SetArmorMaterial>>();
        // Fourteen families are registered. Several share a repair item, for example shihun and
        // xuesha, yet each family gets its own separate material instances.
        add(profiles, "guiyuan", () -> Ingredient.m_43929_(ModItems.PEACH_WOOD.get()));
        add(profiles, "four_symbols", SetArmorMaterial::demonCoreRepair);
        add(profiles, "lihuo", () -> Ingredient.m_43929_(ModItems.FLAME_PEPPER.get()));
        add(profiles, "taixuan", () -> Ingredient.m_43929_(ModItems.XUAN_IRON.get()));
        add(profiles, "cangming", () -> Ingredient.m_43929_(ModItems.COLD_IRON.get()));
        add(profiles, "shihun", () -> Ingredient.m_43929_(ModItems.ALL_CREATURES_TRUE_BLOOD.get()));
        add(profiles, "taisu", () -> Ingredient.m_43929_(ModItems.REFINED_GOLD.get()));
        add(profiles, "xuesha", () -> Ingredient.m_43929_(ModItems.ALL_CREATURES_TRUE_BLOOD.get()));
        add(profiles, "maoshan", () -> Ingredient.m_43929_(ModItems.THUNDERSTRUCK_WOOD.get(), ModItems.CINNABAR.get()));
        add(profiles, "tianji", () -> Ingredient.m_43929_(ModItems.PEACH_WOOD.get()));
        add(profiles, "linghu", () -> Ingredient.m_43929_(ModItems.CINNABAR.get()));
        add(profiles, "lingyun", () -> Ingredient.m_43929_(ModItems.REFINED_GOLD.get()));
        add(profiles, "zhengdao", () -> Ingredient.m_43929_(ModItems.CINNABAR.get(), ModItems.REFINED_GOLD.get()));
        add(profiles, "yaobai", () -> Ingredient.m_43929_(ModItems.REFINED_GOLD.get()));
        // The outer map and each family map are immutable copies, so callers of require cannot add
        // or replace profiles.
        return Map.copyOf(profiles);
    }

    private static void add(Map<String, Map<ItemTier, SetArmorMaterial>> profiles,
            String id, Supplier<Ingredient> repair) {
        // Fills a material for every ItemTier constant, so require never finds a missing tier
        // inside a registered family.
        var tiers = new EnumMap<ItemTier, SetArmorMaterial>(ItemTier.class);
        for (ItemTier tier : ItemTier.values()) {
            tiers.put(tier, new SetArmorMaterial(id, tier, repair));
        }
        // A repeated id throws IllegalStateException while PROFILES is being built, which fails
        // initialization of this class instead of silently keeping the first family.
        if (profiles.putIfAbsent(id, Map.copyOf(tiers)) != null) {
            throw new IllegalStateException("duplicate armor profile " + id);
        }
    }

    private static Ingredient demonCoreRepair() {
        // Repairs with any item in the teldavo_cultivation:demon_cores tag rather than with a
        // single item.
        return Ingredient.m_204132_(ItemTags.create(new ResourceLocation(
                "teldavo_cultivation", "demon_cores")));
    }

    @Override
    public int m_266425_(ArmorItem.Type type) {
        // Scales the tier's base durability by a per-type factor. For example, a base of 20 gives
        // helmet 220, chestplate 320, leggings 300 and boots 260.
        return durability * switch (type) {
            case HELMET -> 11;
            case CHESTPLATE -> 16;
            case LEGGINGS -> 15;
            case BOOTS -> 13;
        };
    }

    @Override
    public int m_7366_(ArmorItem.Type type) {
        // Example: defense {2, 5, 6, 3} gives boots 2, leggings 5, chestplate 6 and helmet 3; the
        // array needs at least four entries.
        return defense[type == ArmorItem.Type.HELMET ? 3 : type == ArmorItem.Type.CHESTPLATE ? 2
                : type == ArmorItem.Type.LEGGINGS ? 1 : 0];
    }

    @Override
    public int m_6646_() { return enchantment; }

    /**
     * The same sound is used for every set and tier.
     */
    @Override
    public SoundEvent m_7344_() { return SoundEvents.f_11679_; }

    /**
     * Calls the supplier on each request, so the lambdas registered above build a new Ingredient
     * every time.
     */
    @Override
    public Ingredient m_6230_() { return repair.get(); }

    /**
     * The set id becomes a namespaced name, e.g. "guiyuan" gives "teldavo_cultivation:guiyuan".
     */
    @Override
    public String m_6082_() { return "teldavo_cultivation:" + id; }

    /**
     * Toughness and knockback resistance depend only on the tier given to the constructor.
     */
    @Override
    public float m_6651_() { return toughness; }

    @Override
    public float m_6649_() { return knockbackResistance; }
}
