/*
 * Static rules for a sect task market: how many active tasks each role may publish, which items a
 * task may request, what realm tier an item belongs to, and what that tier pays and how long it
 * takes. curatedRequestItems assembles the request whitelist from mod registry entries and fixed
 * item lists, and the id and membership checks rebuild it on every call. A tier id from
 * tierRealmFor feeds tierIndex, contributionReward, preferredSpiritStoneReward and the two
 * duration methods. The duration methods blend the requested amount and the tier into a factor
 * between 0 and 1.
 */
package com.teldavo.cultivation.cultivation.sect;

import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.registry.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class SectTaskMarketRules {
    public static final int MAX_REQUIRED_COUNT = 256;
    public static final int MAX_ESCROW_STACKS = 8;
    public static final int MAX_SYSTEM_PURCHASE_TASKS = 8;
    public static final double EXPEDITION_MIN_DAYS = 0.5D;
    public static final double EXPEDITION_MAX_DAYS = 2.0D;
    /**
     * At 20 ticks per second this is 12,000 ticks, and the maximum below is 36,000 ticks.
     */
    public static final int JOURNEY_MIN_TIMEOUT_TICKS = 20 * 60 * 10;
    public static final int JOURNEY_MAX_TIMEOUT_TICKS = 20 * 60 * 30;

    /**
     * Kept as RegistryObject handles, so get() runs only when curatedRequestItems builds its list,
     * not when the class loads.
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
            ModItems.HERB);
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
            Items.f_151052_);
    /**
     * Taken from SectJourneyRules once, when the class initializes.
     */
    private static final List<Item> VANILLA_HUNTABLE_POOL = SectJourneyRules.huntableItems();

    private SectTaskMarketRules() {}

    public static int activePublishLimit(SectRole role) {
        // A null role counts as NONE. The switch has no default, so it must name every SectRole
        // constant, and a new constant fails to compile until it is given a limit here.
        return switch (role == null ? SectRole.NONE : role) {
            case MASTER, ANCESTOR -> 3;
            case ELDER, GRAND_ELDER -> 2;
            case OUTER_DISCIPLE, INNER_DISCIPLE, DIRECT_DISCIPLE, GUARD_DISCIPLE -> 1;
            case SERVANT, NONE -> 0;
        };
    }

    public static List<Item> curatedRequestItems() {
        // Builds a fresh list on each call, in this order: spirit plants, their seeds, mod
        // materials, vanilla gatherables, then huntables. Callers may modify it freely.
        List<Item> items = new ArrayList<>();
        ModItems.SPIRIT_PLANT_ITEMS.forEach(item -> items.add(item.get()));
        ModItems.SPIRIT_PLANT_SEEDS.forEach(item -> items.add(item.get()));
        MOD_MATERIAL_POOL.forEach(item -> items.add(item.get()));
        items.addAll(VANILLA_GATHERABLE_POOL);
        items.addAll(VANILLA_HUNTABLE_POOL);
        return items;
    }

    public static List<String> curatedRequestItemIds() {
        List<String> ids = new ArrayList<>();
        for (Item item : curatedRequestItems()) {
            ResourceLocation id = ForgeRegistries.ITEMS.getKey(item);
            // Items with no registry key are skipped, so this list can be shorter than
            // curatedRequestItems().
            if (id != null) ids.add(id.toString());
        }
        return ids;
    }

    public static boolean isCuratedRequestItem(Item item) {
        // Null and Items.f_41852_ are never accepted. Otherwise the whole whitelist is rebuilt and
        // scanned by identity, so each call costs a pass over every entry.
        if (item == null || item == Items.f_41852_) return false;
        for (Item allowed : curatedRequestItems()) {
            if (allowed == item) return true;
        }
        return false;
    }

    public static boolean isGatherable(Item item) {
        return item != null
                && item != Items.f_41852_
                && SectJourneyRules.hasNaturalGatherSource(item);
    }

    public static boolean isHuntable(Item item) {
        return item != null && item != Items.f_41852_ && SectJourneyRules.isHuntable(item);
    }

    /**
     * True if either the natural-gather check or the hunt check passes; both first reject null and
     * Items.f_41852_.
     */
    public static boolean isJourneyTask(Item item) {
        return isGatherable(item) || isHuntable(item);
    }

    /**
     * There are only three outcomes. One fixed set of mod items maps to Golden Core, another set
     * plus Items.f_151053_ and Items.f_42416_ maps to Foundation Building, and null or any other
     * item maps to Qi Refining.
     */
    public static String tierRealmFor(Item item) {
        if (item == null) return Realm.QI_REFINING.id();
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
        if (item == ModItems.ZHUJI_DAN.get()
                || item == ModItems.BLOOD_SPIRIT_PILL.get()
                || item == ModItems.DAO_FOUNDATION_FRUIT.get()
                || item == ModItems.FOUNDATION_SECRET.get()
                || item == ModItems.JIEDAN_PILL.get()
                || item == ModItems.EARTH_EVIL_QI.get()
                || item == ModItems.BLOOD_TRANSFORMATION_TALISMAN.get()
                || item == ModItems.PILL_CULTIVATION_MID.get()
                || item == ModItems.MID_SPIRIT_STONE.get()
                || item == Items.f_151053_
                || item == Items.f_42416_) {
            return Realm.FOUNDATION_BUILDING.id();
        }
        return Realm.QI_REFINING.id();
    }

    /**
     * Converts a realm id to a 0-based rank taken from the Realm ordinal, with MORTAL pinned to 0
     * and LOOSE_IMMORTAL sharing TRUE_IMMORTAL's rank.
     */
    public static int tierIndex(String realmId) {
        Realm realm = Realm.byId(realmId);
        if (realm == Realm.MORTAL) return 0;
        if (realm == Realm.LOOSE_IMMORTAL) return Realm.TRUE_IMMORTAL.ordinal();
        return Math.max(0, realm.ordinal());
    }

    /**
     * Unlisted realms, including Qi Refining, fall to the default of 10. tierRealmFor yields only
     * three tiers, so its ids pay 10, 18 or 30.
     */
    public static int contributionReward(String tierRealmId) {
        return switch (Realm.byId(tierRealmId)) {
            case FOUNDATION_BUILDING -> 18;
            case GOLDEN_CORE -> 30;
            case NASCENT_SOUL -> 45;
            case VOID_REFINING, BODY_INTEGRATION, SOUL_FORMATION -> 60;
            case MAHAYANA, TRIBULATION_TRANSCENDENCE, TRUE_IMMORTAL, LOOSE_IMMORTAL -> 80;
            default -> 10;
        };
    }

    /**
     * Returns a new stack on each call, so callers may change it or hand it out. The default gives
     * Qi Refining and any other unlisted realm 3 low spirit stones.
     */
    public static ItemStack preferredSpiritStoneReward(String tierRealmId) {
        return switch (Realm.byId(tierRealmId)) {
            case FOUNDATION_BUILDING -> new ItemStack((ItemLike) ModItems.MID_SPIRIT_STONE.get(), 2);
            case GOLDEN_CORE -> new ItemStack((ItemLike) ModItems.HIGH_SPIRIT_STONE.get(), 1);
            case NASCENT_SOUL -> new ItemStack((ItemLike) ModItems.HIGH_SPIRIT_STONE.get(), 3);
            case VOID_REFINING, BODY_INTEGRATION, SOUL_FORMATION ->
                    new ItemStack((ItemLike) ModItems.SUPREME_SPIRIT_STONE.get(), 1);
            case MAHAYANA, TRIBULATION_TRANSCENDENCE, TRUE_IMMORTAL, LOOSE_IMMORTAL ->
                    new ItemStack((ItemLike) ModItems.SUPREME_SPIRIT_STONE.get(), 3);
            default -> new ItemStack((ItemLike) ModItems.LOW_SPIRIT_STONE.get(), 3);
        };
    }

    /**
     * Takes a Realm rather than an id. Null is treated as MORTAL and so gets the low pill through
     * the default.
     */
    public static ItemStack cultivationPillNeedFor(Realm realm) {
        return switch (realm == null ? Realm.MORTAL : realm) {
            case FOUNDATION_BUILDING -> new ItemStack((ItemLike) ModItems.PILL_CULTIVATION_MID.get());
            case GOLDEN_CORE, NASCENT_SOUL -> new ItemStack((ItemLike) ModItems.PILL_CULTIVATION_HIGH.get());
            case VOID_REFINING, BODY_INTEGRATION, SOUL_FORMATION ->
                    new ItemStack((ItemLike) ModItems.PILL_CULTIVATION_SUPREME.get());
            case MAHAYANA, TRIBULATION_TRANSCENDENCE, TRUE_IMMORTAL, LOOSE_IMMORTAL ->
                    new ItemStack((ItemLike) ModItems.PILL_CULTIVATION_IMMORTAL.get());
            default -> new ItemStack((ItemLike) ModItems.PILL_CULTIVATION_LOW.get());
        };
    }

    public static double expeditionWorkDays(ItemStack required, String tierRealmId) {
        // A null request, or one where m_41619_() is true, skips the blend and takes the minimum
        // of half a day.
        if (required == null || required.m_41619_()) return EXPEDITION_MIN_DAYS;
        // Both factors are clamped to 0..1 and the larger one wins, so either a large amount or a
        // high tier alone can push the result toward 2 days. Example: an m_41613_() of 32 gives
        // 0.5 and a tierIndex of 1 gives 0.25, so the result is 0.5 + 1.5 × 0.5 = 1.25 days.
        double countFactor = Math.min(1.0D, Math.max(0.0D, required.m_41613_() / 64.0D));
        double tierFactor = Math.min(1.0D, Math.max(0.0D, tierIndex(tierRealmId) / 4.0D));
        return EXPEDITION_MIN_DAYS
                + (EXPEDITION_MAX_DAYS - EXPEDITION_MIN_DAYS) * Math.max(countFactor, tierFactor);
    }

    /** Journey timeout in ticks (10 real-time minutes – 30 minutes). */
    public static int journeyTimeoutTicks(ItemStack required, String tierRealmId) {
        // Unlike expeditionWorkDays, an empty request still counts its tier here; only the count
        // factor drops to 0.
        double countFactor = required == null || required.m_41619_()
                ? 0.0D
                : Math.min(1.0D, Math.max(0.0D, required.m_41613_() / 64.0D));
        double tierFactor = Math.min(1.0D, Math.max(0.0D, tierIndex(tierRealmId) / 4.0D));
        double factor = Math.max(countFactor, tierFactor);
        // Example: a factor of 0.5 gives 12,000 + round(24,000 × 0.5) = 24,000 ticks.
        return JOURNEY_MIN_TIMEOUT_TICKS
                + (int) Math.round((JOURNEY_MAX_TIMEOUT_TICKS - JOURNEY_MIN_TIMEOUT_TICKS) * factor);
    }
}
