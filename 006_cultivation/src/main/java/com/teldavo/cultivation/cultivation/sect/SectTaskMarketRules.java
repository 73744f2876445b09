/*
 * Static rules for the sect task market: how many tasks each role may publish at once, which items
 * may be requested, and how a requested item maps to a realm tier. That tier drives the
 * contribution reward, the spirit-stone reward, expedition length and journey timeout. Callers
 * resolve an item to a realm id with tierRealmFor, then pass that id to contributionReward,
 * preferredSpiritStoneReward, expeditionWorkDays or journeyTimeoutTicks, which all resolve it
 * through Realm.byId. The request pool is rebuilt from the mod and Forge item registries on each
 * call, and the class holds only static final constants.
 */
package com.teldavo.cultivation.cultivation.sect;

import com.teldavo.cultivation.cultivation.beast.DemonMaterialDropRules;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.loot.BreakthroughMaterialLoot;
import com.teldavo.cultivation.registry.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class SectTaskMarketRules {
    public static final int MAX_REQUIRED_COUNT = 256;
    public static final int MAX_ESCROW_STACKS = 8;
    public static final int MAX_SYSTEM_PURCHASE_TASKS = 8;
    /**
     * Bounds for expeditionWorkDays: the result moves linearly from 0.5 to 2.0 days as the larger
     * of the count and tier factors goes from 0 to 1.
     */
    public static final double EXPEDITION_MIN_DAYS = 0.5D;
    public static final double EXPEDITION_MAX_DAYS = 2.0D;
    /**
     * Bounds for journeyTimeoutTicks: the 24,000-tick span between them is scaled by the same
     * max-of-factors rule.
     */
    public static final int JOURNEY_MIN_TIMEOUT_TICKS = 12_000;
    public static final int JOURNEY_MAX_TIMEOUT_TICKS = 36_000;

    /**
     * Mod items always offered as request targets, added after the spirit plant goods and seeds;
     * tierRealmFor has no explicit case for LOW_SPIRIT_STONE, PILL_CULTIVATION_LOW, REFINED_IRON,
     * RED_COPPER_ORE, RED_COPPER or HERB, so these get Qi Refining unless one of its earlier
     * checks matches.
     */
    private static final List<RegistryObject<Item>> MOD_MATERIAL_POOL = List.of(
            ModItems.LOW_SPIRIT_STONE,
            ModItems.MID_SPIRIT_STONE,
            ModItems.HIGH_SPIRIT_STONE,
            ModItems.SUPREME_SPIRIT_STONE,
            ModItems.ZHUJI_DAN,
            ModItems.BLOOD_SPIRIT_PILL,
            ModItems.DAO_FOUNDATION_FRUIT,
            ModItems.FOUNDATION_SECRET,
            ModItems.JIEDAN_PILL,
            ModItems.BLOOD_JIEDAN_PILL,
            ModItems.ALL_CREATURES_TRUE_BLOOD,
            ModItems.EARTH_EVIL_QI,
            ModItems.HEAVEN_CLEAR_QI,
            ModItems.NINGZHEN_CREATION_FRUIT,
            ModItems.BLOOD_TRANSFORMATION_TALISMAN,
            ModItems.PILL_CULTIVATION_LOW,
            ModItems.PILL_CULTIVATION_MID,
            ModItems.PILL_CULTIVATION_HIGH,
            ModItems.PILL_CULTIVATION_SUPREME,
            ModItems.PILL_CULTIVATION_IMMORTAL,
            ModItems.REFINED_IRON,
            ModItems.XUAN_IRON_ORE,
            ModItems.XUAN_IRON,
            ModItems.COLD_IRON_ORE,
            ModItems.COLD_IRON,
            ModItems.RED_COPPER_ORE,
            ModItems.RED_COPPER,
            ModItems.REFINED_GOLD,
            ModItems.HERB
    );

    /**
     * Vanilla items appended as request targets; tierRealmFor places f_151053_ and f_42416_ in
     * Foundation Building, and the rest get Qi Refining unless an earlier check there matches.
     */
    private static final List<Item> VANILLA_GATHERABLE_POOL = List.of(
            Items.f_42405_,
            Items.f_42404_,
            Items.f_42619_,
            Items.f_42620_,
            Items.f_42732_,
            Items.f_42733_,
            Items.f_41837_,
            Items.f_41838_,
            Items.f_41839_,
            Items.f_42413_,
            Items.f_151050_,
            Items.f_151051_,
            Items.f_151053_,
            Items.f_42416_,
            Items.f_151052_
    );

    /**
     * Taken from SectJourneyRules when the class is initialised, and appended last to the request
     * pool.
     */
    private static final List<Item> VANILLA_HUNTABLE_POOL = SectJourneyRules.huntableItems();

    private SectTaskMarketRules() {}

    /**
     * A null role is treated as NONE and so gets 0. The switch has no default branch, so a new
     * SectRole constant will not compile until it is placed in one of these groups.
     */
    public static int activePublishLimit(SectRole role) {
        return switch (role == null ? SectRole.NONE : role) {
            case MASTER, ANCESTOR -> 3;
            case ELDER, GRAND_ELDER -> 2;
            case DIRECT_DISCIPLE, INNER_DISCIPLE, OUTER_DISCIPLE, GUARD_DISCIPLE -> 1;
            case NONE, SERVANT -> 0;
        };
    }

    /**
     * Builds the pool in a fixed order: spirit plant goods, seeds, the mod material pool, any
     * registered item BreakthroughMaterialLoot marks as a material, then the two vanilla pools.
     * Only the breakthrough step checks for repeats, so an item present in more than one other
     * source appears more than once. Each call builds a new list and scans the whole item
     * registry.
     */
    public static List<Item> curatedRequestItems() {
        List<Item> items = new ArrayList<>();
        for (RegistryObject<Item> item : ModItems.SPIRIT_PLANT_GOODS) {
            items.add(item.get());
        }
        for (RegistryObject<Item> item : ModItems.SPIRIT_PLANT_SEEDS) {
            items.add(item.get());
        }
        for (RegistryObject<Item> item : MOD_MATERIAL_POOL) {
            items.add(item.get());
        }
        for (Item item : ForgeRegistries.ITEMS.getValues()) {
            // Skips items already added, so a breakthrough material that is also in an earlier
            // pool is not listed twice.
            if (BreakthroughMaterialLoot.isMaterial(item) && !items.contains(item)) {
                items.add(item);
            }
        }
        items.addAll(VANILLA_GATHERABLE_POOL);
        items.addAll(VANILLA_HUNTABLE_POOL);
        return items;
    }

    /**
     * Fixed stock targets of 8 demon bones and 3 xuan armor shards; each call creates fresh
     * stacks.
     */
    public static List<ItemStack> demonMaterialStockTargets() {
        return List.of(
                new ItemStack(ModItems.DEMON_BONE.get(), 8),
                new ItemStack(ModItems.XUAN_ARMOR_SHARD.get(), 3)
        );
    }

    /**
     * Ids follow the pool order; items with no registry key are dropped, and repeats in the pool
     * give repeated ids.
     */
    public static List<String> curatedRequestItemIds() {
        List<String> ids = new ArrayList<>();
        for (Item item : curatedRequestItems()) {
            ResourceLocation id = ForgeRegistries.ITEMS.getKey(item);
            if (id != null) {
                ids.add(id.toString());
            }
        }
        return ids;
    }

    /**
     * Null and f_41852_ are rejected before the scan; otherwise this is an identity search over a
     * freshly built pool, so every call rescans the registry.
     */
    public static boolean isCuratedRequestItem(Item item) {
        if (item == null || item == Items.f_41852_) {
            return false;
        }
        for (Item allowed : curatedRequestItems()) {
            if (allowed == item) {
                return true;
            }
        }
        return false;
    }

    /**
     * The null and f_41852_ checks short-circuit, so SectJourneyRules is never asked about those
     * values.
     */
    public static boolean isGatherable(Item item) {
        return item != null
                && item != Items.f_41852_
                && SectJourneyRules.hasNaturalGatherSource(item);
    }

    public static boolean isHuntable(Item item) {
        return item != null && item != Items.f_41852_ && SectJourneyRules.isHuntable(item);
    }

    public static boolean isJourneyTask(Item item) {
        return isGatherable(item) || isHuntable(item);
    }

    /**
     * Checks in a fixed priority: breakthrough material minimum realm, demon core realm, xuan
     * armor shard, other demon materials, then two hard-coded lists, with Qi Refining for null and
     * as the fallback. Order matters: a demon material with a core realm takes that realm rather
     * than Qi Refining, and an item known to BreakthroughMaterialLoot never reaches the lists
     * below.
     */
    public static String tierRealmFor(Item item) {
        if (item == null) {
            return Realm.QI_REFINING.id();
        }
        BreakthroughMaterialLoot late = BreakthroughMaterialLoot.forItem(item);
        if (late != null) {
            return late.minimumRealm().id();
        }
        Optional<Realm> demonCoreRealm = DemonMaterialDropRules.demonCoreRealm(item);
        if (demonCoreRealm.isPresent()) {
            return demonCoreRealm.get().id();
        }
        // Checked ahead of the generic demon material test, so the shard gets Foundation Building
        // even if that test would also match it.
        if (item == ModItems.XUAN_ARMOR_SHARD.get()) {
            return Realm.FOUNDATION_BUILDING.id();
        }
        if (DemonMaterialDropRules.isDemonMaterial(item)) {
            return Realm.QI_REFINING.id();
        }
        if (item == ModItems.BLOOD_JIEDAN_PILL.get()
                || item == ModItems.ALL_CREATURES_TRUE_BLOOD.get()
                || item == ModItems.HEAVEN_CLEAR_QI.get()
                || item == ModItems.NINGZHEN_CREATION_FRUIT.get()
                || item == ModItems.PILL_CULTIVATION_HIGH.get()
                || item == ModItems.PILL_CULTIVATION_SUPREME.get()
                || item == ModItems.PILL_CULTIVATION_IMMORTAL.get()
                || item == ModItems.HIGH_SPIRIT_STONE.get()
                || item == ModItems.SUPREME_SPIRIT_STONE.get()) {
            return Realm.GOLDEN_CORE.id();
        }
        // This list also holds two vanilla items from the gatherable pool, f_151053_ and f_42416_.
        if (item == ModItems.ZHUJI_DAN.get()
                || item == ModItems.BLOOD_SPIRIT_PILL.get()
                || item == ModItems.DAO_FOUNDATION_FRUIT.get()
                || item == ModItems.FOUNDATION_SECRET.get()
                || item == ModItems.JIEDAN_PILL.get()
                || item == ModItems.EARTH_EVIL_QI.get()
                || item == ModItems.BLOOD_TRANSFORMATION_TALISMAN.get()
                || item == ModItems.PILL_CULTIVATION_MID.get()
                || item == ModItems.MID_SPIRIT_STONE.get()
                || item == ModItems.XUAN_IRON_ORE.get()
                || item == ModItems.XUAN_IRON.get()
                || item == ModItems.COLD_IRON_ORE.get()
                || item == ModItems.COLD_IRON.get()
                || item == ModItems.REFINED_GOLD.get()
                || item == Items.f_151053_
                || item == Items.f_42416_) {
            return Realm.FOUNDATION_BUILDING.id();
        }
        return Realm.QI_REFINING.id();
    }

    /**
     * MORTAL gives 0, LOOSE_IMMORTAL shares TRUE_IMMORTAL's index, and any other realm uses its
     * enum ordinal. The duration formulas divide this by 4 and cap the result at 1, so every index
     * of 4 or more gives the longest duration.
     */
    public static int tierIndex(String realmId) {
        Realm realm = Realm.byId(realmId);
        if (realm == Realm.MORTAL) {
            return 0;
        }
        if (realm == Realm.LOOSE_IMMORTAL) {
            return Realm.TRUE_IMMORTAL.ordinal();
        }
        return Math.max(0, realm.ordinal());
    }

    /**
     * Points run 10, 18, 30, 45, then 60 for the three middle realms and 80 for all listed higher
     * realms, including LOOSE_IMMORTAL; unlisted realms such as MORTAL take the default 10.
     */
    public static int contributionReward(String tierRealmId) {
        return switch (Realm.byId(tierRealmId)) {
            case QI_REFINING -> 10;
            case FOUNDATION_BUILDING -> 18;
            case GOLDEN_CORE -> 30;
            case NASCENT_SOUL -> 45;
            case SOUL_FORMATION, VOID_REFINING, BODY_INTEGRATION -> 60;
            case MAHAYANA, TRIBULATION_TRANSCENDENCE, TRUE_IMMORTAL, EARTH_IMMORTAL, CELESTIAL_IMMORTAL,
                    PERFECTED_IMMORTAL, MYSTIC_IMMORTAL, GOLDEN_IMMORTAL, TAIYI_GOLDEN_IMMORTAL,
                    DALUO_GOLDEN_IMMORTAL, QUASI_SAINT, HUNYUAN_GOLDEN_IMMORTAL, SAINT,
                    HUNYUAN_DALUO_GOLDEN_IMMORTAL, DAO_ANCESTOR, HUNYUAN_WUJI_DALUO_GOLDEN_IMMORTAL,
                    GREAT_DAO_SAINT, LOOSE_IMMORTAL -> 80;
            default -> 10;
        };
    }

    /**
     * Uses the same tier groups as contributionReward, rising from 3 low stones to 3 supreme
     * stones; unlisted realms such as MORTAL get the Qi Refining reward.
     */
    public static ItemStack preferredSpiritStoneReward(String tierRealmId) {
        return switch (Realm.byId(tierRealmId)) {
            case QI_REFINING -> new ItemStack(ModItems.LOW_SPIRIT_STONE.get(), 3);
            case FOUNDATION_BUILDING -> new ItemStack(ModItems.MID_SPIRIT_STONE.get(), 2);
            case GOLDEN_CORE -> new ItemStack(ModItems.HIGH_SPIRIT_STONE.get(), 1);
            case NASCENT_SOUL -> new ItemStack(ModItems.HIGH_SPIRIT_STONE.get(), 3);
            case SOUL_FORMATION, VOID_REFINING, BODY_INTEGRATION -> new ItemStack(ModItems.SUPREME_SPIRIT_STONE.get(), 1);
            case MAHAYANA, TRIBULATION_TRANSCENDENCE, TRUE_IMMORTAL, EARTH_IMMORTAL, CELESTIAL_IMMORTAL,
                    PERFECTED_IMMORTAL, MYSTIC_IMMORTAL, GOLDEN_IMMORTAL, TAIYI_GOLDEN_IMMORTAL,
                    DALUO_GOLDEN_IMMORTAL, QUASI_SAINT, HUNYUAN_GOLDEN_IMMORTAL, SAINT,
                    HUNYUAN_DALUO_GOLDEN_IMMORTAL, DAO_ANCESTOR, HUNYUAN_WUJI_DALUO_GOLDEN_IMMORTAL,
                    GREAT_DAO_SAINT, LOOSE_IMMORTAL -> new ItemStack(ModItems.SUPREME_SPIRIT_STONE.get(), 3);
            default -> new ItemStack(ModItems.LOW_SPIRIT_STONE.get(), 3);
        };
    }

    /**
     * Null is treated as MORTAL, and MORTAL and QI_REFINING both get the low pill; each stack
     * holds a single pill.
     */
    public static ItemStack cultivationPillNeedFor(Realm realm) {
        return switch (realm == null ? Realm.MORTAL : realm) {
            case MORTAL -> new ItemStack(ModItems.PILL_CULTIVATION_LOW.get());
            case QI_REFINING -> new ItemStack(ModItems.PILL_CULTIVATION_LOW.get());
            case FOUNDATION_BUILDING -> new ItemStack(ModItems.PILL_CULTIVATION_MID.get());
            case GOLDEN_CORE, NASCENT_SOUL -> new ItemStack(ModItems.PILL_CULTIVATION_HIGH.get());
            case SOUL_FORMATION, VOID_REFINING, BODY_INTEGRATION -> new ItemStack(ModItems.PILL_CULTIVATION_SUPREME.get());
            case MAHAYANA, TRIBULATION_TRANSCENDENCE, TRUE_IMMORTAL, EARTH_IMMORTAL, CELESTIAL_IMMORTAL,
                    PERFECTED_IMMORTAL, MYSTIC_IMMORTAL, GOLDEN_IMMORTAL, TAIYI_GOLDEN_IMMORTAL,
                    DALUO_GOLDEN_IMMORTAL, QUASI_SAINT, HUNYUAN_GOLDEN_IMMORTAL, SAINT,
                    HUNYUAN_DALUO_GOLDEN_IMMORTAL, DAO_ANCESTOR, HUNYUAN_WUJI_DALUO_GOLDEN_IMMORTAL,
                    GREAT_DAO_SAINT, LOOSE_IMMORTAL -> new ItemStack(ModItems.PILL_CULTIVATION_IMMORTAL.get());
            default -> new ItemStack(ModItems.PILL_CULTIVATION_LOW.get());
        };
    }

    /**
     * Takes the larger of the count factor (count / 64, capped at 1) and the tier factor
     * (tierIndex / 4, capped at 1). Example: 16 items at tier index 2 give max(0.25, 0.5) = 0.5,
     * so 0.5 + 1.5 × 0.5 = 1.25 days. A null stack, or one for which m_41619_ is true, returns 0.5
     * days without looking at the tier, unlike journeyTimeoutTicks, which still applies the tier
     * factor.
     */
    public static double expeditionWorkDays(ItemStack required, String tierRealmId) {
        if (required == null || required.m_41619_()) {
            return EXPEDITION_MIN_DAYS;
        }
        double countFactor = Math.min(1.0D, Math.max(0.0D, required.m_41613_() / 64.0D));
        double tierFactor = Math.min(1.0D, Math.max(0.0D, tierIndex(tierRealmId) / 4.0D));
        double factor = Math.max(countFactor, tierFactor);
        return EXPEDITION_MIN_DAYS + (EXPEDITION_MAX_DAYS - EXPEDITION_MIN_DAYS) * factor;
    }

    public static int journeyTimeoutTicks(ItemStack required, String tierRealmId) {
        // The stack's own m_41613_ value serves as the count; a null stack passes 0.
        return journeyTimeoutTicks(required, required == null ? 0 : required.m_41613_(), tierRealmId);
    }

    /**
     * requiredCount is passed separately, so it may differ from the stack's own count; a null
     * stack, or one for which m_41619_ is true, only zeroes the count factor. Example: 8 items at
     * tier index 1 give max(0.125, 0.25) = 0.25, so 12,000 + round(24,000 × 0.25) = 18,000 ticks,
     * and 64 items give a factor of 1 and 36,000 ticks.
     */
    public static int journeyTimeoutTicks(ItemStack required, int requiredCount, String tierRealmId) {
        double countFactor = required == null || required.m_41619_()
                ? 0.0D
                : Math.min(1.0D, Math.max(0.0D, requiredCount / 64.0D));
        double tierFactor = Math.min(1.0D, Math.max(0.0D, tierIndex(tierRealmId) / 4.0D));
        double factor = Math.max(countFactor, tierFactor);
        return JOURNEY_MIN_TIMEOUT_TICKS
                + (int) Math.round((JOURNEY_MAX_TIMEOUT_TICKS - JOURNEY_MIN_TIMEOUT_TICKS) * factor);
    }
}
