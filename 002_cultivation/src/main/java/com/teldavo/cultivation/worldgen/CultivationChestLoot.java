/*
 * Fills sect-structure chests with random loot: a weighted mix of vanilla-style entries and
 * cultivation entries, plus one refining material from CultivationRandomPools. Each roll picks a
 * LootEntry by weight, builds its stack through the entry's supplier, and places it in a random
 * empty slot. Forbidden natural-loot items are filtered when entries are built, when tiered
 * entries are drawn, and again when a stack is placed. fillSectContainer works on a real block
 * entity and records a persistent-data flag so that loot is added at most once, while
 * createSectLoot runs the same process on a 27-slot SimpleContainer and returns copies. Tiered
 * item pools are snapshotted into a shared TierCatalog that is built on first use.
 */
package com.teldavo.cultivation.worldgen;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.alchemy.PillTier;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.util.CultivationRandomPools;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraftforge.registries.RegistryObject;

final class CultivationChestLoot {
    /**
     * Boolean key in the block entity's persistent data; once it is set to true, fillSectContainer
     * returns without touching the container.
     */
    private static final String SECT_LOOT_INITIALIZED_TAG = "teldavo_cultivation.n3_sect_loot_initialized";

    /**
     * Each tiered group becomes a single LootEntry whose weight competes with the plain item
     * weights in cultivationEntries, so the spell-book group at 360 outweighs the low spirit stone
     * entry at 12 by 30 to 1 on each roll.
     */
    private static final int TECHNIQUE_BOOK_GROUP_WEIGHT = 280;
    private static final int SPELL_BOOK_GROUP_WEIGHT = 360;
    private static final int WEAPON_GROUP_WEIGHT = 100;
    private static final int ARMOR_GROUP_WEIGHT = 80;
    private static final int TREASURE_GROUP_WEIGHT = 70;
    private static final int ACCESSORY_GROUP_WEIGHT = 60;
    private static final int PILL_GROUP_WEIGHT = 140;
    private static final int QI_SPRING_FIXED_WEIGHT = 16;
    private static final int STORAGE_BAG_GROUP_WEIGHT = 12;
    /**
     * Built lazily by tierCatalog with double-checked locking; volatile so a thread that reads a
     * non-null value also sees the fully built record.
     */
    private static volatile TierCatalog tierCatalog;

    private CultivationChestLoot() {
    }

    /**
     * Vanilla rolls (3–6 inclusive) come first, then cultivation rolls (1–3), then one refining
     * material. Every step draws from the same RandomSource, so a fixed seed reproduces the same
     * contents. A roll that finds no empty slot is dropped silently by addToRandomEmptySlot.
     */
    private static void fillSectLoot(Container container, RandomSource random) {
        // Both roll counts are drawn before any entry list is built, so reordering these lines
        // changes every later draw for a seeded source.
        int vanillaRolls = randomBetween(random, 3, 6);
        int cultivationRolls = randomBetween(random, 1, 3);
        addRolls(container, random, vanillaEntries(random), vanillaRolls);
        addRolls(container, random, cultivationEntries(random), cultivationRolls);
        addToRandomEmptySlot(container, CultivationRandomPools.rollChestRefiningMaterial(random), random);
        // Fallback for when m_7983_ still reports true after all rolls, for example when every
        // pick was empty or filtered: one stack of f_42406_ is added.
        if (container.m_7983_()) {
            addToRandomEmptySlot(container, new ItemStack(Items.f_42406_), random);
        }
    }

    /**
     * Null inputs and already-flagged containers are ignored. Forbidden items are stripped first.
     * If anything else remains, the existing contents are kept and the container is flagged
     * without adding loot. Otherwise loot is generated, and the flag is set only if m_7983_ then
     * reports false. If it does not, the flag stays unset so a later call can retry, and m_6596_
     * is still called when forbidden items were removed.
     */
    static void fillSectContainer(RandomizableContainerBlockEntity container, RandomSource random) {
        if (container == null || random == null) {
            return;
        }
        if (container.getPersistentData().m_128471_(SECT_LOOT_INITIALIZED_TAG)) {
            return;
        }
        boolean removedForbidden = removeForbiddenNaturalLoot(container);
        if (!container.m_7983_()) {
            markSectLootInitialized(container);
            return;
        }
        fillSectLoot(container, random);
        if (!container.m_7983_()) {
            markSectLootInitialized(container);
        } else if (removedForbidden) {
            container.m_6596_();
        }
    }

    /**
     * Test hook that reads the same flag; a null container reads as not initialized.
     */
    static boolean isSectLootInitializedForTest(RandomizableContainerBlockEntity container) {
        return container != null && container.getPersistentData().m_128471_(SECT_LOOT_INITIALIZED_TAG);
    }

    /**
     * Both steps run each time the flag is set; fillSectContainer relies on this flag alone to
     * skip later calls.
     */
    private static void markSectLootInitialized(RandomizableContainerBlockEntity container) {
        container.getPersistentData().m_128379_(SECT_LOOT_INITIALIZED_TAG, true);
        container.m_6596_();
    }

    /**
     * Runs the same fillSectLoot logic against a throwaway 27-slot container and returns copies of
     * the non-empty stacks in slot order, as an unmodifiable list. A null random yields an empty
     * list.
     */
    static List<ItemStack> createSectLoot(RandomSource random) {
        if (random == null) {
            return List.of();
        }
        SimpleContainer staged = new SimpleContainer(27);
        fillSectLoot(staged, random);
        List<ItemStack> result = new ArrayList<>();
        for (int slot = 0; slot < staged.m_6643_(); slot++) {
            ItemStack stack = staged.m_8020_(slot);
            if (!stack.m_41619_()) {
                result.add(stack.m_41777_());
            }
        }
        return List.copyOf(result);
    }

    /**
     * A fresh list is built on each call because every entry's supplier captures this RandomSource
     * for its count draw. The weights sum to 50, so the first entry (weight 10, count 2–5) wins a
     * roll with probability 10/50, unless add skips a forbidden item.
     */
    private static List<LootEntry> vanillaEntries(RandomSource random) {
        List<LootEntry> entries = new ArrayList<>();
        add(entries, 10, Items.f_42406_, 2, 5, random);
        add(entries, 9, Items.f_42516_, 1, 6, random);
        add(entries, 7, Items.f_42517_, 1, 4, random);
        add(entries, 7, Items.f_42413_, 1, 8, random);
        add(entries, 5, Items.f_42416_, 1, 4, random);
        add(entries, 4, Items.f_42417_, 1, 3, random);
        add(entries, 3, Items.f_42616_, 1, 5, random);
        add(entries, 2, Items.f_42415_, 1, 2, random);
        add(entries, 3, Items.f_42534_, 3, 10, random);
        return entries;
    }

    private static List<LootEntry> cultivationEntries(RandomSource random) {
        List<LootEntry> entries = new ArrayList<>();
        // Fetched once per list build; the catalog holds immutable per-tier snapshots that are
        // shared across calls.
        TierCatalog catalog = tierCatalog();

        add(entries, 12, ModItems.LOW_SPIRIT_STONE.get(), 3, 12, random);
        add(entries, 6, ModItems.MID_SPIRIT_STONE.get(), 1, 5, random);
        add(entries, 3, ModItems.HIGH_SPIRIT_STONE.get(), 1, 3, random);
        add(entries, 1, ModItems.SUPREME_SPIRIT_STONE.get(), 1, 2, random);

        add(entries, 8, ModItems.HERB.get(), 3, 10, random);
        add(entries, 3, ModItems.HERB_SEEDS.get(), 1, 2, random);
        // Each spirit plant good gets its own weight-3 entry, so adding goods to that list raises
        // the group's combined chance relative to the fixed entries.
        for (RegistryObject<Item> item : ModItems.SPIRIT_PLANT_GOODS) {
            add(entries, 3, item.get(), 1, 3, random);
        }

        add(entries, 5, ModItems.TECHNIQUE_BOOK_FRAGMENT.get(), 1, 2, random);
        add(entries, 4, ModItems.ZHUJI_DAN.get(), 1, 2, random);
        add(entries, 2, ModItems.BLOOD_SPIRIT_PILL.get(), 1, 1, random);
        add(entries, 1, ModItems.FOUNDATION_SECRET.get(), 1, 1, random);
        for (RegistryObject<Item> runeInsight : ModItems.RUNE_INSIGHT_ITEMS) {
            add(entries, 2, runeInsight.get(), 1, 1, random);
        }
        add(entries, 1, ModItems.DAO_FOUNDATION_FRUIT.get(), 1, 1, random);
        add(entries, 2, ModItems.JIEDAN_PILL.get(), 1, 1, random);
        add(entries, 2, ModItems.BLOOD_JIEDAN_PILL.get(), 1, 1, random);

        // This pill has a fixed weight of 16 as its own entry, separate from the tiered pill group
        // below, so it is offered regardless of that group's tier draw.
        add(entries, QI_SPRING_FIXED_WEIGHT, ModItems.PILL_QI_SPRING_LOW.get(), 1, 2, random);

        add(entries, 1, ModItems.ALL_CREATURES_TRUE_BLOOD.get(), 1, 1, random);
        add(entries, 1, ModItems.EARTH_EVIL_QI.get(), 1, 1, random);
        add(entries, 1, ModItems.HEAVEN_CLEAR_QI.get(), 1, 1, random);
        add(entries, 1, ModItems.NINGZHEN_CREATION_FRUIT.get(), 1, 1, random);
        add(entries, 1, ModItems.BLOOD_TRANSFORMATION_TALISMAN.get(), 1, 1, random);
        add(entries, 2, ModItems.CUSHION.get(), 1, 1, random);
        add(entries, 1, ModItems.DIVINATION_COMPASS.get(), 1, 1, random);

        // Each addTiered call adds at most one entry. The group weight decides whether the group
        // is picked; pickTier and a uniform item draw happen only when that entry is created.
        addTiered(entries, TECHNIQUE_BOOK_GROUP_WEIGHT, random, catalog.techniqueBooks(), 1, 1);
        addTiered(entries, SPELL_BOOK_GROUP_WEIGHT, random, catalog.spellBooks(), 1, 1);
        addTiered(entries, WEAPON_GROUP_WEIGHT, random, catalog.weapons(), 1, 1);
        addTiered(entries, ARMOR_GROUP_WEIGHT, random, catalog.armor(), 1, 1);
        addTiered(entries, TREASURE_GROUP_WEIGHT, random, catalog.treasures(), 1, 1);
        addTiered(entries, ACCESSORY_GROUP_WEIGHT, random, catalog.accessories(), 1, 1);
        addTiered(entries, STORAGE_BAG_GROUP_WEIGHT, random, catalog.storageBags(), 1, 1);
        addSpecificSpellBook(entries, 3, Spell.ITEM_ATTRACTION, random);
        addSpecificSpellBook(entries, 2, Spell.TREASURE_SEIZING, random);
        addSpecificSpellBook(entries, 1, Spell.PERSONAL_SPIRIT_SHIELD, random);
        // Pills are the only tiered group with a count range of 1–2; the other groups yield single
        // items.
        addTiered(entries, PILL_GROUP_WEIGHT, random, catalog.pills(), 1, 2);
        return entries;
    }

    /**
     * Test helper that lists every item the cultivation table could yield. It creates each entry
     * once with a fixed seed, so tiered entries contribute only the item that seed draws. It then
     * adds the full per-tier pools and the refining materials, deduplicated in insertion order.
     */
    static List<Item> cultivationCandidateItemsForTest() {
        Set<Item> result = new LinkedHashSet<>();
        for (LootEntry entry : cultivationEntries(RandomSource.m_216335_(711051L))) {
            ItemStack stack = entry.create();
            if (!stack.m_41619_()) {
                result.add(stack.m_41720_());
            }
        }
        for (ItemTier tier : ItemTier.values()) {
            result.addAll(CultivationRandomPools.techniqueBookItemsForTier(tier));
            result.addAll(CultivationRandomPools.spellBookItemsForTier(tier));
            result.addAll(CultivationRandomPools.weaponsForTier(tier));
            result.addAll(CultivationRandomPools.armorItemsForTier(tier));
            result.addAll(CultivationRandomPools.treasureItemsForTier(tier));
            result.addAll(CultivationRandomPools.accessoryItemsForTier(tier));
            result.addAll(CultivationRandomPools.storageBagItemsForTier(tier));
            // PillTier.valueOf(tier.name()) needs every ItemTier constant to have a PillTier of
            // the same name; otherwise valueOf throws IllegalArgumentException.
            result.addAll(CultivationRandomPools.pillsForTier(PillTier.valueOf(tier.name())));
        }
        result.addAll(CultivationRandomPools.refiningMaterialItems());
        return List.copyOf(result);
    }

    private static void addSpecificSpellBook(List<LootEntry> entries, int weight, Spell spell, RandomSource random) {
        add(entries, weight, ModItems.spellBookItem(spell), 1, 1, random);
    }

    /**
     * Entries with a non-positive weight, a null item or a forbidden item are skipped, so a list
     * can be shorter than the number of calls made. The count is drawn inside the supplier on each
     * create, not when the entry is added.
     */
    private static void add(List<LootEntry> entries, int weight, Item item, int minCount, int maxCount, RandomSource random) {
        if (weight <= 0 || item == null) {
            return;
        }
        if (CultivationRandomPools.isForbiddenNaturalLootItem(item)) {
            return;
        }
        entries.add(new LootEntry(weight, () -> new ItemStack(item, randomBetween(random, minCount, maxCount))));
    }

    /**
     * Only tiers with a non-empty pool list are eligible, and if there are none no entry is added,
     * so the group never takes weight it cannot fill. The supplier can still return
     * ItemStack.f_41583_ when the drawn item is forbidden; that roll then places nothing.
     */
    private static void addTiered(List<LootEntry> entries, int weight, RandomSource random, Map<ItemTier, List<Item>> pool, int minCount, int maxCount) {
        if (weight <= 0 || random == null || pool == null) {
            return;
        }
        List<ItemTier> available = new ArrayList<>();
        for (ItemTier tier : ItemTier.values()) {
            if (!pool.getOrDefault(tier, List.of()).isEmpty()) {
                available.add(tier);
            }
        }
        if (available.isEmpty()) {
            return;
        }
        entries.add(new LootEntry(weight, () -> {
            ItemTier tier = pickTier(available, random);
            List<Item> candidates = pool.getOrDefault(tier, List.of());
            if (candidates.isEmpty()) {
                return ItemStack.f_41583_;
            }
            // Uniform draw within the chosen tier; the bound is the list size, which the check
            // above guarantees is non-zero.
            Item item = candidates.get(random.m_188503_(candidates.size()));
            if (CultivationRandomPools.isForbiddenNaturalLootItem(item)) {
                return ItemStack.f_41583_;
            }
            return new ItemStack(item, randomBetween(random, minCount, maxCount));
        }));
    }

    /**
     * Cumulative-weight draw over chestLootTierWeight. With weights 6, 3 and 1 the total is 10; a
     * roll of 7 minus 6 leaves 1, minus 3 leaves −2, so the second tier is chosen. Math.max(1,
     * total) keeps the bound positive. If every weight is zero, the roll is 0, no subtraction goes
     * below zero, and the last tier is returned.
     */
    private static ItemTier pickTier(List<ItemTier> available, RandomSource random) {
        int total = 0;
        for (ItemTier tier : available) {
            total += CultivationRandomPools.chestLootTierWeight(tier);
        }
        int roll = random.m_188503_(Math.max(1, total));
        for (ItemTier tier : available) {
            roll -= CultivationRandomPools.chestLootTierWeight(tier);
            if (roll < 0) {
                return tier;
            }
        }
        return available.get(available.size() - 1);
    }

    /**
     * Test entry point that samples across every ItemTier, regardless of whether the tier's pools
     * are empty.
     */
    static ItemTier pickTierForDistributionTest(RandomSource random) {
        return pickTier(List.of(ItemTier.values()), random);
    }

    /**
     * Each roll draws independently with replacement, so one entry can fill several slots. An
     * empty stack from a tiered entry uses up a roll without placing anything.
     */
    private static void addRolls(Container container, RandomSource random, List<LootEntry> entries, int rolls) {
        if (entries.isEmpty() || rolls <= 0) {
            return;
        }
        for (int i = 0; i < rolls; i++) {
            ItemStack stack = pick(entries, random).create();
            if (!stack.m_41619_()) {
                addToRandomEmptySlot(container, stack, random);
            }
        }
    }

    /**
     * Same cumulative scheme as pickTier, counting upward: with weights 10 and 9, a roll of 12
     * passes the first entry (acc 10) and stops at the second (acc 19). add and addTiered reject
     * non-positive weights, so for a non-empty list the loop always returns before the fallback
     * line.
     */
    private static LootEntry pick(List<LootEntry> entries, RandomSource random) {
        int total = 0;
        for (LootEntry entry : entries) {
            total += entry.weight();
        }
        int roll = random.m_188503_(Math.max(1, total));
        int acc = 0;
        for (LootEntry entry : entries) {
            acc += entry.weight();
            if (roll < acc) {
                return entry;
            }
        }
        return entries.get(entries.size() - 1);
    }

    /**
     * The whole stack goes into one uniformly chosen empty slot and is never merged with existing
     * stacks; when no slot is empty, the stack is discarded. Forbidden stacks are checked again
     * here because the refining material and the fallback item bypass add.
     */
    private static void addToRandomEmptySlot(Container container, ItemStack stack, RandomSource random) {
        if (stack == null || stack.m_41619_() || CultivationRandomPools.isForbiddenNaturalLootStack(stack)) {
            return;
        }
        List<Integer> emptySlots = new ArrayList<>();
        for (int slot = 0; slot < container.m_6643_(); slot++) {
            if (container.m_8020_(slot).m_41619_()) {
                emptySlots.add(slot);
            }
        }
        if (emptySlots.isEmpty()) {
            return;
        }
        container.m_6836_(emptySlots.get(random.m_188503_(emptySlots.size())), stack);
    }

    /** 清除容器中禁止自然生成的物品，返回是否移除了任何物品。 */
    private static boolean removeForbiddenNaturalLoot(Container container) {
        boolean removed = false;
        for (int slot = 0; slot < container.m_6643_(); slot++) {
            ItemStack stack = container.m_8020_(slot);
            if (CultivationRandomPools.isForbiddenNaturalLootStack(stack)) {
                container.m_6836_(slot, ItemStack.f_41583_);
                removed = true;
            }
        }
        return removed;
    }

    /**
     * Inclusive at both ends: randomBetween(r, 3, 6) returns 3 plus a draw below 4, which gives
     * 3–6. When max is at or below min, it returns min without drawing a random value.
     */
    private static int randomBetween(RandomSource random, int min, int max) {
        if (max <= min) {
            return min;
        }
        return min + random.m_188503_(max - min + 1);
    }

    /**
     * Pairs a weight with a deferred stack factory that runs once per roll, so counts and tiered
     * picks are drawn fresh each time.
     */
    private record LootEntry(int weight, Supplier<ItemStack> factory) {
        ItemStack create() {
            return factory.get();
        }
    }

    /**
     * The unsynchronized read handles the common case. The second read inside the lock stops two
     * threads from both building the catalog.
     */
    private static TierCatalog tierCatalog() {
        TierCatalog existing = tierCatalog;
        if (existing != null) {
            return existing;
        }
        synchronized (CultivationChestLoot.class) {
            existing = tierCatalog;
            if (existing != null) {
                return existing;
            }
            // 各阶物品池只在首次使用时枚举一次，之后的随机抽取复用 snapshot。
            existing = new TierCatalog(
                    snapshot(CultivationRandomPools::techniqueBookItemsForTier),
                    snapshot(CultivationRandomPools::spellBookItemsForTier),
                    snapshot(CultivationRandomPools::weaponsForTier),
                    snapshot(CultivationRandomPools::armorItemsForTier),
                    snapshot(CultivationRandomPools::treasureItemsForTier),
                    snapshot(CultivationRandomPools::accessoryItemsForTier),
                    snapshot(CultivationRandomPools::storageBagItemsForTier),
                    snapshot(tier -> CultivationRandomPools.pillsForTier(PillTier.valueOf(tier.name()))));
            // Assigned only after the record is fully built, so readers never see a partial
            // catalog.
            tierCatalog = existing;
            return existing;
        }
    }

    /**
     * Copies each tier's list and the map itself into immutable collections; List.copyOf throws if
     * a pool returns a null element.
     */
    private static Map<ItemTier, List<Item>> snapshot(TierItemPool pool) {
        EnumMap<ItemTier, List<Item>> result = new EnumMap<>(ItemTier.class);
        for (ItemTier tier : ItemTier.values()) {
            result.put(tier, List.copyOf(pool.items(tier)));
        }
        return Map.copyOf(result);
    }

    /**
     * Maps a tier to its item list, so snapshot can take method references and lambdas.
     */
    @FunctionalInterface
    private interface TierItemPool {
        List<Item> items(ItemTier tier);
    }

    /**
     * One immutable tier-to-items map for each loot group, read by cultivationEntries.
     */
    private record TierCatalog(
            Map<ItemTier, List<Item>> techniqueBooks,
            Map<ItemTier, List<Item>> spellBooks,
            Map<ItemTier, List<Item>> weapons,
            Map<ItemTier, List<Item>> armor,
            Map<ItemTier, List<Item>> treasures,
            Map<ItemTier, List<Item>> accessories,
            Map<ItemTier, List<Item>> storageBags,
            Map<ItemTier, List<Item>> pills) {
    }
}
