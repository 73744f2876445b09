/*
 * Fills world-generated chests with randomized cultivation loot and builds the same loot as plain
 * stack lists for callers that place items themselves. Each fill first draws from a vanilla table
 * and a cultivation table, where every tiered item group counts as one weighted entry and picks
 * its tier only when rolled. It then adds a run of tail rolls from other rule classes.
 * Block-entity fills run once per container: a boolean in its persistent data is set after
 * filling, or straight away when the container already holds items. Tier item pools are copied
 * once into a lazily built, shared immutable catalog.
 */
package com.teldavo.cultivation.worldgen;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.alchemy.PillTier;
import com.teldavo.cultivation.cultivation.reroll.RerollPillRules;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.loot.BeastTalismanLoot;
import com.teldavo.cultivation.loot.BreakthroughMaterialLoot;
import com.teldavo.cultivation.loot.LifespanPillLootRules;
import com.teldavo.cultivation.loot.NaturalLootRarity;
import com.teldavo.cultivation.loot.RareBeastGoods;
import com.teldavo.cultivation.loot.SpellWheelExpansionLootRules;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.util.CultivationRandomPools;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * 青丘/散修洞府容器的程序化修仙战利品。
 *
 * <p>
 * 仅在容器为空且尚未标记初始化时填充；已有物品的容器只会被标记，不再追加。
 */
public final class CultivationChestLoot {
    /**
     * Key of the boolean in the block entity's persistent data that marks a container as already
     * handled; every fill entry point checks it first, so a container is filled at most once.
     */
    private static final String SECT_LOOT_INITIALIZED_TAG = "teldavo_cultivation.n3_sect_loot_initialized";

    // Group weights; the tier inside a group is picked by the shared ItemTier chest weighting.
    public static final int TECHNIQUE_BOOK_GROUP_WEIGHT = 560 / 2;
    public static final int BEAST_MANUAL_GROUP_WEIGHT = NaturalLootRarity.CHEST_BEAST_MANUAL_GROUP;
    /**
     * Group weights are relative to the single-item weights in cultivationEntries, so a group
     * worth 360 is thirty times as likely per roll as the low spirit stone entry worth 12.
     */
    private static final int SPELL_BOOK_GROUP_WEIGHT = 360;
    private static final int WEAPON_GROUP_WEIGHT = 100;
    private static final int ARMOR_GROUP_WEIGHT = 80;
    private static final int TREASURE_GROUP_WEIGHT = 70;
    private static final int ACCESSORY_GROUP_WEIGHT = 60;
    private static final int PILL_GROUP_WEIGHT = 140;
    /**
     * Weight of the low Qi Spring pill as one ordinary entry rather than a tiered group.
     */
    private static final int QI_SPRING_FIXED_WEIGHT = 16;
    private static final int STORAGE_BAG_GROUP_WEIGHT = 12;

    /**
     * Lazily built tier catalog shared by all threads; volatile so the double-checked read in
     * tierCatalog sees a fully built record.
     */
    private static volatile TierCatalog tierCatalog;

    private CultivationChestLoot() {
    }

    /**
     * Multiplier pair for a fill: kinds multiplies how many rolls are made, counts multiplies each
     * rolled stack's size; SECT is the 1×1 baseline and ROGUE_CAVE doubles both.
     */
    record LootScale(int kinds, int counts) {
        static final LootScale SECT = new LootScale(1, 1);
        static final LootScale ROGUE_CAVE = new LootScale(2, 2);

        /**
         * Clamps both values to at least 1, so new LootScale(0, 5) becomes (1, 5); since records
         * compare by value, an equal instance built elsewhere also matches SECT or ROGUE_CAVE in
         * the equals checks below.
         */
        LootScale {
            kinds = Math.max(1, kinds);
            counts = Math.max(1, counts);
        }
    }

    /**
     * Collects the item of every BreakthroughMaterialLoot constant so naturalCandidateItems can
     * list them.
     */
    private static net.minecraft.world.item.Item[] rareSingleRollItems() {
        return java.util.Arrays.stream(BreakthroughMaterialLoot.values())
                .map(BreakthroughMaterialLoot::item)
                .toArray(net.minecraft.world.item.Item[]::new);
    }

    /**
     * Rolls each configured natural material on its own against its chest chance scaled by the
     * chest multiplier and places every success in a random empty slot; the guide loot is added
     * first, so it competes for the same free slots.
     */
    static void addNaturalMaterials(Container container, RandomSource random) {
        com.teldavo.cultivation.loot.JiangshiGuideLoot.procedural(container, random);
        for (String id : com.teldavo.cultivation.config.BreakthroughLootConfig.NATURAL_MATERIALS) {
            var rule = com.teldavo.cultivation.config.BreakthroughLootConfig.MATERIALS.get(id);
            double chance = com.teldavo.cultivation.config.BreakthroughLootConfig.chance(
                    rule.chestChance(), com.teldavo.cultivation.config.BreakthroughLootConfig.CHEST_MULTIPLIER);
            // The random double lies in [0, 1), so a chance of 0 never adds the material and a
            // chance of 1 or more always does.
            if (random.m_188500_() < chance) {
                var item = ForgeRegistries.ITEMS.getValue(
                        new net.minecraft.resources.ResourceLocation("teldavo_cultivation", id));
                // Only the zhuji_dan id gets a count of 1 or 2; every other material is a single
                // item. The stack is dropped when no slot is free.
                addToRandomEmptySlot(container, new ItemStack(item,
                        id.equals("zhuji_dan") ? 1 + random.m_188503_(2) : 1), random);
            }
        }
    }

    /**
     * List form of addNaturalMaterials: the input stacks are copied into a staging container,
     * materials are added there, and the non-empty slots are copied back out, so the caller's
     * stacks are never changed.
     */
    static List<ItemStack> addNaturalMaterials(List<ItemStack> loot, RandomSource random) {
        // Staging size is at least 27 and never smaller than the input, so every input stack gets
        // its own slot; materials then only go into the slots that remain empty.
        SimpleContainer staged = new SimpleContainer(Math.max(27, loot.size()));
        for (int i = 0; i < loot.size(); i++) staged.m_6836_(i, loot.get(i).m_41777_());
        addNaturalMaterials(staged, random);
        List<ItemStack> result = new ArrayList<>();
        for (int i = 0; i < staged.m_6643_(); i++) {
            if (!staged.m_8020_(i).m_41619_()) result.add(staged.m_8020_(i).m_41777_());
        }
        return result;
    }

    /**
     * Counts occupied slots; the sect tail rolls use it to stop once 10 stacks are present.
     */
    private static int nonEmptyStacks(Container container) {
        int stacks = 0;
        for (int slot = 0; slot < container.m_6643_(); slot++) {
            if (!container.m_8020_(slot).m_41619_())
                stacks++;
        }
        return stacks;
    }

    /**
     * Baseline-scale shortcut for fillSectLoot.
     */
    private static void fillSectLoot(Container container, RandomSource random) {
        fillSectLoot(container, random, LootScale.SECT);
    }

    /**
     * Core fill order: vanilla rolls, cultivation rolls, refining materials, then a series of
     * single tail rolls. The random sequence is consumed in this order, so reordering steps
     * changes what a given seed produces.
     */
    private static void fillSectLoot(Container container, RandomSource random, LootScale scale) {
        // randomBetween(3, 6) gives 3 to 6 vanilla rolls per kind; with ROGUE_CAVE (kinds 2) that
        // becomes 6 to 12, and cultivation rolls go from 1–3 to 2–6.
        int vanillaRolls = randomBetween(random, 3, 6) * scale.kinds();
        int cultivationRolls = randomBetween(random, 1, 3) * scale.kinds();
        addRolls(container, random, vanillaEntries(random), vanillaRolls, scale.counts());
        addRolls(container, random, cultivationEntries(random), cultivationRolls, scale.counts());
        // One refining material per kind, each scaled by counts; the loop stops early if every
        // slot is taken.
        for (int i = 0; i < scale.kinds() && !isFull(container); i++) {
            addToRandomEmptySlot(container, scaleCount(
                    CultivationRandomPools.rollChestRefiningMaterial(random), scale.counts()), random);
        }
        // The reroll pill draw comes before the empty-container fallback, so the fallback stack is
        // added only if the vanilla, cultivation, refining and pill steps all left the container
        // empty.
        net.minecraft.world.item.Item pill = RerollPillRules.rollChestPill(random.m_188500_());
        if (pill != null && tailRollHasRoom(container, scale))
            addToRandomEmptySlot(container, new ItemStack(pill), random);
        // Guarantees at least one stack: if every earlier roll was rejected or dropped, a single
        // vanilla item is placed.
        if (container.m_7983_())
            addToRandomEmptySlot(container, new ItemStack(Items.f_42406_), random);
        // Each tail rule receives one random double and returns null for no drop; the double is
        // consumed even when the room check then skips the item.
        net.minecraft.world.item.Item dao = com.teldavo.cultivation.cultivation.refining.RefiningBlueprintLootRules
                .rollChestBlueprint(random.m_188500_());
        if (dao != null && tailRollHasRoom(container, scale))
            addToRandomEmptySlot(container, new ItemStack(dao), random);
        net.minecraft.world.item.Item lifePill = LifespanPillLootRules.rollChestPill(random.m_188500_());
        if (lifePill != null && tailRollHasRoom(container, scale))
            addToRandomEmptySlot(container, new ItemStack(lifePill), random);
        net.minecraft.world.item.Item wheel = SpellWheelExpansionLootRules.rollChestSeal(random.m_188500_());
        if (wheel != null && tailRollHasRoom(container, scale))
            addToRandomEmptySlot(container, new ItemStack(wheel), random);
        // RareBeastGoods may return several stacks; each is checked for room on its own, so a sect
        // chest can stop taking them partway through the list.
        for (ItemStack rareBeastGoods : RareBeastGoods.roll(random)) {
            if (tailRollHasRoom(container, scale))
                addToRandomEmptySlot(container, rareBeastGoods, random);
        }
        ItemStack beastTalisman = BeastTalismanLoot.roll(random);
        if (!beastTalisman.m_41619_() && tailRollHasRoom(container, scale))
            addToRandomEmptySlot(container, beastTalisman, random);
    }

    /**
     * Sect-scale fills cap tail rolls at fewer than 10 occupied slots, keeping baseline chests
     * sparse; any other scale only needs one free slot.
     */
    private static boolean tailRollHasRoom(Container container, LootScale scale) {
        return LootScale.SECT.equals(scale)
                ? nonEmptyStacks(container) < 10
                : !isFull(container);
    }

    /**
     * True when no slot is empty, including a container with zero slots.
     */
    private static boolean isFull(Container container) {
        for (int slot = 0; slot < container.m_6643_(); slot++) {
            if (container.m_8020_(slot).m_41619_())
                return false;
        }
        return true;
    }

    /**
     * Multiplies the count in place, capped at the item's max stack size: a count of 4 with counts
     * 2 becomes 8, but a count of 40 with a max of 64 becomes 64 rather than 80. Empty stacks and
     * counts of 1 or less pass through unchanged.
     */
    private static ItemStack scaleCount(ItemStack stack, int counts) {
        if (stack != null && !stack.m_41619_() && counts > 1)
            stack.m_41764_(Math.min(stack.m_41613_() * counts, stack.m_41741_()));
        return stack;
    }

    /** Whether a block entity is a marked CultivationChestLoot generated chest. */
    static boolean isGeneratedContainer(@org.jetbrains.annotations.Nullable BlockEntity blockEntity) {
        // Reads the same flag the fills set; since containers that already held items and
        // unselected warehouse containers are also flagged, a true result means the container was
        // handled here, not necessarily that loot was placed.
        return blockEntity != null
                && blockEntity.getPersistentData().m_128471_(SECT_LOOT_INITIALIZED_TAG);
    }

    /**
     * Non-cave containers take the standard sect path; cave containers use the floating cave loot
     * with a quantity divisor of 2.
     */
    public static void fillFloatingSectContainer(
            net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity container,
            RandomSource random,
            boolean cave) {
        if (!cave) {
            fillSectContainer(container, random);
            return;
        }
        // Already handled: never add loot again.
        if (container.getPersistentData().m_128471_(SECT_LOOT_INITIALIZED_TAG)) {
            return;
        }
        // A container that already has items keeps them untouched and is only flagged, so later
        // calls also skip it.
        if (!container.m_7983_()) {
            markSectLootInitialized(container);
            return;
        }
        // The cave loot is built, then quantity-reduced, then given natural materials, then
        // filtered, and only then flagged, so a failure before the flag leaves the container
        // eligible for another attempt.
        fillFloatingCaveLoot(container, random);
        StructureLootQuantity.reduce(container, random, 2);
        addNaturalMaterials(container, random);
        com.teldavo.cultivation.loot.WorldNaturalLoot.filterNewContainer(container);
        markSectLootInitialized(container);
    }

    /**
     * Builds the floating cave loot in a 27-slot staging container and returns immutable copies of
     * the non-empty slots in slot order; no quantity reduction or natural materials are applied
     * here.
     */
    static List<ItemStack> createFloatingCaveLoot(RandomSource random) {
        SimpleContainer staged = new SimpleContainer(27);
        fillFloatingCaveLoot(staged, random);
        List<ItemStack> result = new ArrayList<>();
        for (int slot = 0; slot < staged.m_6643_(); slot++) {
            if (!staged.m_8020_(slot).m_41619_()) {
                result.add(staged.m_8020_(slot).m_41777_());
            }
        }
        return List.copyOf(result);
    }

    /**
     * Sect-scale loot plus one or two extra high-tier picks drawn from the technique book, spell
     * book and armor pools merged together.
     */
    private static void fillFloatingCaveLoot(Container container, RandomSource random) {
        fillSectLoot(container, random, LootScale.SECT);
        // 1 + nextInt(2) gives 1 or 2 extra picks.
        int rolls = 1 + random.m_188503_(2);
        for (int i = 0; i < rolls; i++) {
            // nextInt(4) == 0 gives a 1-in-4 chance of SUPREME for each pick; otherwise HIGH.
            ItemTier tier = random.m_188503_(4) == 0 ? ItemTier.SUPREME : ItemTier.HIGH;
            List<net.minecraft.world.item.Item> pool = new ArrayList<>(tierCatalog().techniqueBooks().get(tier));
            pool.addAll(tierCatalog().spellBooks().get(tier));
            pool.addAll(tierCatalog().armor().get(tier));
            // The merged pool can be empty for a tier; then the pick is skipped. A forbidden item
            // is still dropped by addToRandomEmptySlot.
            if (!pool.isEmpty()) {
                addToRandomEmptySlot(container, new ItemStack(pool.get(random.m_188503_(pool.size()))), random);
            }
        }
    }

    /**
     * Sect-scale fill, so fillContainer uses a quantity divisor of 2.
     */
    static void fillSectContainer(
            net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity container,
            RandomSource random) {
        fillContainer(container, random, LootScale.SECT);
    }

    /**
     * Handles a warehouse container once: only selected containers get loot, but every container
     * is flagged, so an unselected one stays empty even if it is selected on a later call.
     */
    public static void initializeWarehouseContainer(
            net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity container, RandomSource random,
            boolean selected) {
        // Flagged containers are never filled again.
        if (container.getPersistentData().m_128471_(SECT_LOOT_INITIALIZED_TAG))
            return;
        if (selected)
            fillSectContainer(container, random);
        // fillSectContainer may already have set the flag; setting it again leaves the same value.
        markSectLootInitialized(container);
    }

    /**
     * Chooses the quantity divisor from the scale: 3 for ROGUE_CAVE, 2 for any other scale.
     */
    static void fillContainer(
            net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity container,
            RandomSource random,
            LootScale scale) {
        // ROGUE_CAVE rolls twice as many kinds at double counts, and the larger divisor is passed
        // to StructureLootQuantity.reduce with those fuller stacks.
        fillContainer(container, random, scale,
                LootScale.ROGUE_CAVE.equals(scale) ? 3 : 2);
    }

    /**
     * @param quantityDivisor divisor passed to StructureLootQuantity.reduce
     */
    static void fillContainer(
            net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity container,
            RandomSource random,
            LootScale scale,
            int quantityDivisor) {
        // Null inputs make this a no-op and leave the container unflagged.
        if (container == null || random == null)
            return;
        if (container.getPersistentData().m_128471_(SECT_LOOT_INITIALIZED_TAG)) {
            // Already initialized: never add loot again.
            return;
        }
        // Forbidden stacks are cleared before the emptiness test, so a container holding only
        // forbidden items counts as empty and receives fresh loot.
        removeForbiddenNaturalLoot(container);
        // Existing non-forbidden items are kept as they are; the container is only flagged.
        if (!container.m_7983_()) {
            markSectLootInitialized(container);
            return;
        }
        // A null scale falls back to the sect baseline.
        fillSectLoot(container, random, scale == null ? LootScale.SECT : scale);
        // Quantity reduction runs before natural materials, so the materials keep their rolled
        // counts.
        StructureLootQuantity.reduce(container, random, quantityDivisor);
        addNaturalMaterials(container, random);
        com.teldavo.cultivation.loot.WorldNaturalLoot.filterNewContainer(container);
        // Flagging last, after all loot is in place, and the container is marked changed so the
        // flag is saved with it.
        markSectLootInitialized(container);
    }

    /**
     * Lets callers outside the class read the handled flag; a null container reads as not handled.
     */
    static boolean isSectLootInitializedForTest(
            net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity container) {
        return container != null
                && container.getPersistentData().m_128471_(SECT_LOOT_INITIALIZED_TAG);
    }

    /**
     * Sets the handled flag in persistent data and marks the block entity changed, so the flag is
     * saved to disk; without that call a reload could lose it and refill the container.
     */
    private static void markSectLootInitialized(
            net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity container) {
        container.getPersistentData().m_128379_(SECT_LOOT_INITIALIZED_TAG, true);
        container.m_6596_();
    }

    /**
     * Sect-scale loot as a stack list, with no reduction or natural materials.
     */
    static List<ItemStack> createSectLoot(RandomSource random) {
        return createLoot(random, LootScale.SECT);
    }

    /**
     * Null random gives an empty list; a null scale falls back to SECT.
     */
    static List<ItemStack> createLoot(RandomSource random, LootScale scale) {
        if (random == null)
            return List.of();
        // A 27-slot staging container keeps the same slot limits and room checks as a real chest
        // fill.
        SimpleContainer container = new SimpleContainer(27);
        fillSectLoot(container, random, scale == null ? LootScale.SECT : scale);
        List<ItemStack> result = new ArrayList<>();
        for (int slot = 0; slot < container.m_6643_(); slot++) {
            ItemStack stack = container.m_8020_(slot);
            if (!stack.m_41619_())
                result.add(stack.m_41777_());
        }
        return List.copyOf(result);
    }

    /**
     * Vanilla table with fixed weights summing to 50; the list is rebuilt per fill, and each
     * entry's count is drawn only when the entry is picked.
     */
    private static List<LootEntry> vanillaEntries(RandomSource random) {
        List<LootEntry> entries = new ArrayList<>();
        // The entry with weight 10 out of 50 is picked on about one roll in five, with a count
        // from 2 to 5.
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

    /**
     * Cultivation table: plain items with small weights plus tiered groups carrying large
     * whole-group weights, so most cultivation rolls land on a group and then pick a tier and an
     * item.
     */
    private static List<LootEntry> cultivationEntries(RandomSource random) {
        List<LootEntry> entries = new ArrayList<>();
        // Reads the shared catalog once, building it on first use.
        TierCatalog catalog = tierCatalog();
        add(entries, 12, com.teldavo.cultivation.registry.ModItems.LOW_SPIRIT_STONE.get(), 3, 12, random);
        add(entries, 6, com.teldavo.cultivation.registry.ModItems.MID_SPIRIT_STONE.get(), 1, 5, random);
        add(entries, 3, com.teldavo.cultivation.registry.ModItems.HIGH_SPIRIT_STONE.get(), 1, 3, random);
        add(entries, 1, com.teldavo.cultivation.registry.ModItems.SUPREME_SPIRIT_STONE.get(), 1, 2, random);
        add(entries, 8, com.teldavo.cultivation.registry.ModItems.HERB.get(), 3, 10, random);
        add(entries, 3, com.teldavo.cultivation.registry.ModItems.HERB_SEEDS.get(), 1, 2, random);
        // Every spirit plant good gets its own entry of weight 3, so the total weight grows with
        // the number of goods.
        for (var plantGoods : com.teldavo.cultivation.registry.ModItems.SPIRIT_PLANT_GOODS)
            add(entries, 3, plantGoods.get(), 1, 3, random);
        add(entries, 5, com.teldavo.cultivation.registry.ModItems.TECHNIQUE_BOOK_FRAGMENT.get(), 1, 2, random);
        add(entries, 4, com.teldavo.cultivation.registry.ModItems.ZHUJI_DAN.get(), 1, 2, random);
        add(entries, 2, com.teldavo.cultivation.registry.ModItems.BLOOD_SPIRIT_PILL.get(), 1, 1, random);
        add(entries, 1, com.teldavo.cultivation.registry.ModItems.FOUNDATION_SECRET.get(), 1, 1, random);
        for (var insight : com.teldavo.cultivation.registry.ModItems.RUNE_INSIGHT_ITEMS)
            add(entries, 2, insight.get(), 1, 1, random);
        add(entries, 1, com.teldavo.cultivation.registry.ModItems.DAO_FOUNDATION_FRUIT.get(), 1, 1, random);
        add(entries, 2, com.teldavo.cultivation.registry.ModItems.JIEDAN_PILL.get(), 1, 1, random);
        add(entries, 2, com.teldavo.cultivation.registry.ModItems.BLOOD_JIEDAN_PILL.get(), 1, 1, random);
        add(entries, QI_SPRING_FIXED_WEIGHT, com.teldavo.cultivation.registry.ModItems.PILL_QI_SPRING_LOW.get(), 1, 2, random);
        add(entries, 1, com.teldavo.cultivation.registry.ModItems.ALL_CREATURES_TRUE_BLOOD.get(), 1, 1, random);
        add(entries, 1, com.teldavo.cultivation.registry.ModItems.EARTH_EVIL_QI.get(), 1, 1, random);
        add(entries, 1, com.teldavo.cultivation.registry.ModItems.HEAVEN_CLEAR_QI.get(), 1, 1, random);
        add(entries, 1, com.teldavo.cultivation.registry.ModItems.NINGZHEN_CREATION_FRUIT.get(), 1, 1, random);
        add(entries, 1,
                com.teldavo.cultivation.registry.ModItems.BLOOD_TRANSFORMATION_TALISMAN.get(), 1, 1, random);
        add(entries, 2, com.teldavo.cultivation.registry.ModItems.CUSHION.get(), 1, 1, random);
        add(entries, 1, com.teldavo.cultivation.registry.ModItems.DIVINATION_COMPASS.get(), 1, 1,
                random);

        // Each tiered group adds one entry whose weight does not depend on how many items the
        // group holds; a group with no items in any tier adds nothing.
        addTiered(entries, TECHNIQUE_BOOK_GROUP_WEIGHT, random, catalog.techniqueBooks(), 1, 1);
        addTiered(entries, SPELL_BOOK_GROUP_WEIGHT, random, catalog.spellBooks(), 1, 1);
        addTiered(entries, WEAPON_GROUP_WEIGHT, random, catalog.weapons(), 1, 1);
        addTiered(entries, ARMOR_GROUP_WEIGHT, random, catalog.armor(), 1, 1);
        addTiered(entries, TREASURE_GROUP_WEIGHT, random, catalog.treasures(), 1, 1);
        addTiered(entries, ACCESSORY_GROUP_WEIGHT, random, catalog.accessories(), 1, 1);
        addTiered(entries, STORAGE_BAG_GROUP_WEIGHT, random, catalog.storageBags(), 1, 1);

        // Fixed spell books appear as plain entries on top of the spell book group, so those
        // spells can also drop outside the tier roll.
        addSpecificSpellBook(entries, 3, Spell.ITEM_ATTRACTION, random);
        addSpecificSpellBook(entries, 2, Spell.TREASURE_SEIZING, random);
        addSpecificSpellBook(entries, 1, Spell.PERSONAL_SPIRIT_SHIELD, random);
        // Pills are the only tiered group rolled with a count of 1 or 2.
        addTiered(entries, PILL_GROUP_WEIGHT, random, catalog.pills(), 1, 2);

        // Natural-coverage groups go last, so their weights append to the same draw as the entries
        // above.
        addNaturalCoverageGroups(entries, catalog, random);
        return entries;
    }

    /**
     * Adds the natural-only loot groups (beast manuals, demon-blood books, arrays, talisman brushes,
     * seeds and misc natural items).
     */
    private static void addNaturalCoverageGroups(List<LootEntry> entries, TierCatalog catalog, RandomSource random) {
        // Beast manuals and demon-blood books take their natural-loot rarity weights.
        addTiered(entries, BEAST_MANUAL_GROUP_WEIGHT, random, catalog.beastManuals(), 1, 1);

        // Whole-group weights; they do not scale with the number of items in the group.
        addTiered(entries, NaturalLootRarity.CHEST_DEMON_BLOOD_BOOK_GROUP, random, catalog.demonBloodBooks(), 1, 1);
        // Array items and talisman brushes use the catalog snapshots, which are fixed once the
        // catalog is built.
        addTiered(entries, NaturalLootRarity.CHEST_ARRAY_GROUP, random, catalog.arrays(), 1, 1);
        addTiered(entries, NaturalLootRarity.CHEST_TALISMAN_BRUSH_GROUP, random, catalog.talismanBrushes(), 1, 1);

        // Each species has the same fixed weight.
        for (var seed : com.teldavo.cultivation.registry.ModItems.SPIRIT_PLANT_SEEDS)
            add(entries, NaturalLootRarity.CHEST_SEED_GROUP_EACH, seed.get(), 1, 2, random);

        // Single natural items with weights from NaturalLootRarity; copper coins come in stacks of
        // 4 to 24.
        add(entries, NaturalLootRarity.CHEST_COMPENDIUM,
                com.teldavo.cultivation.registry.ModItems.CULTIVATION_COMPENDIUM.get(), 1, 1, random);
        add(entries, NaturalLootRarity.CHEST_WRITING_BRUSH,
                com.teldavo.cultivation.registry.ModItems.WRITING_BRUSH.get(), 1, 1, random);
        add(entries, NaturalLootRarity.CHEST_QI_GATHERING_PILL,
                com.teldavo.cultivation.registry.ModItems.QI_GATHERING_PILL.get(), 1, 2, random);
        add(entries, NaturalLootRarity.CHEST_MARROW_CLEANSING_PILL,
                com.teldavo.cultivation.registry.ModItems.MARROW_CLEANSING_PILL.get(), 1, 1, random);
        add(entries, NaturalLootRarity.CHEST_COPPER_COIN,
                com.teldavo.cultivation.registry.ModItems.COPPER_COIN.get(), 4, 24, random);
    }

    /**
     * Sums the weights of the entries that survive filtering; the fixed seed only affects counts
     * drawn later, so the total depends only on which entries exist.
     */
    static int cultivationGroupWeightTotalForTest() {
        int total = 0;
        // A fixed seed makes the result repeatable between calls.
        for (LootEntry entry : cultivationEntries(RandomSource.m_216335_(711051L)))
            total += entry.weight();
        return total;
    }

    /**
     * Every item a natural chest can hold: the cultivation candidates plus a fixed set of pills
     * and items and the item lists of the other loot rule classes.
     */
    public static List<net.minecraft.world.item.Item> naturalCandidateItems() {
        // LinkedHashSet removes duplicates while keeping first-insertion order, so the returned
        // list is stable.
        java.util.Set<net.minecraft.world.item.Item> result = new java.util.LinkedHashSet<>(
                cultivationCandidateItemsForTest());
        result.add(com.teldavo.cultivation.registry.ModItems.ETERNAL_QI_GATHERING_PILL.get());
        result.add(com.teldavo.cultivation.registry.ModItems.MYRIAD_QI_GATHERING_PILL.get());
        result.add(com.teldavo.cultivation.registry.ModItems.ORIGIN_ASCENSION_PILL.get());
        result.add(com.teldavo.cultivation.registry.ModItems.ORIGIN_RENEWAL_PILL.get());
        result.add(com.teldavo.cultivation.registry.ModItems.DONG_XU_LING_JIAN.get());
        java.util.Collections.addAll(result, rareSingleRollItems());
        result.addAll(RerollPillRules.chestPillItems());
        result.addAll(LifespanPillLootRules.chestItems());
        result.addAll(SpellWheelExpansionLootRules.chestItems());
        return List.copyOf(result);
    }

    /**
     * Collects every item the cultivation table can yield. Creating each entry once covers the
     * plain items, and the tier pools are then added in full, because a tiered entry yields only
     * one random item per creation.
     */
    static List<net.minecraft.world.item.Item> cultivationCandidateItemsForTest() {
        java.util.Set<net.minecraft.world.item.Item> result = new java.util.LinkedHashSet<>();
        // A fixed seed keeps the sampled stacks repeatable; empty results from tiered entries are
        // skipped.
        for (LootEntry entry : cultivationEntries(RandomSource.m_216335_(711051L))) {
            ItemStack stack = entry.create();
            if (!stack.m_41619_())
                result.add(stack.m_41720_());
        }
        // Reads the pools directly rather than the catalog, across every tier including those with
        // empty pools.
        for (ItemTier tier : ItemTier.values()) {
            result.addAll(CultivationRandomPools.techniqueBookItemsForTier(tier));
            result.addAll(CultivationRandomPools.spellBookItemsForTier(tier));
            result.addAll(CultivationRandomPools.weaponsForTier(tier));
            // Armor is filtered by the same chest candidate check the catalog applies.
            for (net.minecraft.world.item.Item armor : CultivationRandomPools.armorItemsForTier(tier))
                if (com.teldavo.cultivation.entity.npc.NpcSectLoadoutRules.isChestLootArmorCandidate(armor))
                    result.add(armor);
            result.addAll(CultivationRandomPools.treasureItemsForTier(tier));
            result.addAll(CultivationRandomPools.accessoryItemsForTier(tier));
            result.addAll(CultivationRandomPools.storageBagItemsForTier(tier));
            result.addAll(CultivationRandomPools.pillsForTier(PillTier.valueOf(tier.name())));
            result.addAll(CultivationRandomPools.beastManualItemsForTier(tier));
            result.addAll(CultivationRandomPools.demonBloodSpellBookItemsForTier(tier));
            result.addAll(com.teldavo.cultivation.loot.ArrayItemTiers.itemsForTier(tier));
            result.addAll(talismanBrushItemsForTier(tier));
        }
        result.addAll(CultivationRandomPools.refiningMaterialItems());
        result.addAll(com.teldavo.cultivation.cultivation.refining.RefiningBlueprintLootRules.blueprintItems());
        return List.copyOf(result);
    }

    /**
     * Scans the full item registry for talisman brushes whose tier matches; a null tier returns an
     * empty list. The catalog calls this once per tier when it is built.
     */
    static List<net.minecraft.world.item.Item> talismanBrushItemsForTier(ItemTier tier) {
        List<net.minecraft.world.item.Item> result = new ArrayList<>();
        if (tier == null)
            return result;
        // The loop makes this cost grow with the size of the registry, which is why the catalog
        // snapshots the result.
        for (net.minecraft.world.item.Item item : ForgeRegistries.ITEMS.getValues()) {
            if (item instanceof com.teldavo.cultivation.item.talisman.TalismanBrushItem brush
                    && brush.tier() == tier)
                result.add(item);
        }
        return result;
    }

    /**
     * Adds one fixed spell book as a single entry of the given weight.
     */
    private static void addSpecificSpellBook(List<LootEntry> entries, int weight, Spell spell, RandomSource random) {
        add(entries, weight, ModItems.spellBookItem(spell), 1, 1, random);
    }

    /**
     * Adds a plain weighted entry; non-positive weights and null items are skipped so pick never
     * sees a zero-weight entry.
     */
    private static void add(List<LootEntry> entries, int weight, net.minecraft.world.item.Item item, int minCount,
            int maxCount, RandomSource random) {
        if (weight <= 0 || item == null)
            return;
        // Forbidden items are filtered here, when the table is built, so they never take a share
        // of the weight.
        if (CultivationRandomPools.isForbiddenNaturalLootItem(item))
            return;
        // The count is drawn only when the entry is created, using the same random source.
        entries.add(new LootEntry(weight, () -> new ItemStack(item, randomBetween(random, minCount, maxCount))));
    }

    /**
     * Adds one entry for a whole tier-keyed pool; when rolled it picks a tier among the non-empty
     * ones, then an item uniformly within that tier.
     */
    private static void addTiered(List<LootEntry> entries, int weight, RandomSource random,
            Map<ItemTier, List<net.minecraft.world.item.Item>> pool, int minCount, int maxCount) {
        if (weight <= 0 || random == null || pool == null)
            return;
        // Only tiers with items are kept, so pickTier never lands on an empty list; if none remain
        // the group adds no entry.
        List<ItemTier> available = new ArrayList<>();
        for (ItemTier tier : ItemTier.values()) {
            if (!pool.getOrDefault(tier, List.of()).isEmpty())
                available.add(tier);
        }
        if (available.isEmpty())
            return;
        // The closure keeps the pool and tier list, so item selection happens on each creation,
        // not once per table.
        entries.add(new LootEntry(weight, () -> {
            ItemTier pickedTier = pickTier(available, random);
            List<net.minecraft.world.item.Item> candidates = pool.getOrDefault(pickedTier, List.of());
            if (candidates.isEmpty())
                return ItemStack.f_41583_;
            var item = candidates.get(random.m_188503_(candidates.size()));
            // A forbidden item here returns an empty stack, which addRolls skips; that roll is
            // used up without a replacement.
            if (CultivationRandomPools.isForbiddenNaturalLootItem(item))
                return ItemStack.f_41583_;
            return new ItemStack(item, randomBetween(random, minCount, maxCount));
        }));
    }

    /**
     * Picks a tier weighted by CultivationRandomPools.chestLootTierWeight.
     */
    private static ItemTier pickTier(List<ItemTier> available, RandomSource random) {
        // Weighted pick among the given tiers by cumulative subtraction. With weights 5 and 3 the
        // total is 8; a roll of 6 gives 6−5=1, then 1−3<0, so the second tier is returned.
        int total = 0;
        for (ItemTier tier : available)
            total += CultivationRandomPools.chestLootTierWeight(tier);
        // Math.max keeps the bound positive; if all weights are 0, the roll 0 never goes below 0
        // and the last tier is returned.
        int roll = random.m_188503_(Math.max(1, total));
        for (ItemTier tier : available) {
            roll -= CultivationRandomPools.chestLootTierWeight(tier);
            if (roll < 0)
                return tier;
        }
        // Reached only when no subtraction went below 0, such as all weights being 0.
        return available.get(available.size() - 1);
    }

    /**
     * Runs pickTier over all tiers so the resulting distribution can be checked.
     */
    static ItemTier pickTierForDistributionTest(RandomSource random) {
        return pickTier(List.of(ItemTier.values()), random);
    }

    /**
     * Makes up to the given number of rolls from one table, stopping early once the container is
     * full; each rolled stack is scaled by counts before placement.
     */
    private static void addRolls(Container container, RandomSource random, List<LootEntry> entries, int rolls,
            int counts) {
        if (entries.isEmpty() || rolls <= 0)
            return;
        // The full check runs before each roll, so no random values are used once every slot is
        // taken.
        for (int i = 0; i < rolls && !isFull(container); i++) {
            ItemStack stack = scaleCount(pick(entries, random).create(), counts);
            // Empty stacks and draws rejected by BreakthroughMaterialLoot are skipped without a
            // retry, so fewer stacks than rolls can land.
            if (!stack.m_41619_()
                    && BreakthroughMaterialLoot.acceptWeightedDraw(stack.m_41720_(), random))
                addToRandomEmptySlot(container, stack, random);
        }
    }

    /**
     * Weighted pick by cumulative sum. With weights 10, 9 and 7 the total is 26; a roll of 12
     * passes 10, is below 19, and returns the second entry.
     */
    private static LootEntry pick(List<LootEntry> entries, RandomSource random) {
        int total = 0;
        for (LootEntry entry : entries)
            total += entry.weight();
        // Math.max keeps the bound positive if the list is empty or all weights are zero.
        int roll = random.m_188503_(Math.max(1, total));
        int acc = 0;
        for (LootEntry entry : entries) {
            acc += entry.weight();
            if (roll < acc)
                return entry;
        }
        // With positive weights the running sum reaches the total, so the loop always returns
        // first; this line covers a zero total.
        return entries.get(entries.size() - 1);
    }

    /**
     * Places the stack in an empty slot chosen uniformly; null, empty and forbidden stacks are
     * ignored, and the stack is dropped when no slot is free.
     */
    private static void addToRandomEmptySlot(Container container, ItemStack stack, RandomSource random) {
        if (stack == null || stack.m_41619_())
            return;
        // Checked here as well as at table build time, so stacks from tail rolls and other rule
        // classes are filtered too.
        if (CultivationRandomPools.isForbiddenNaturalLootStack(stack))
            return;
        List<Integer> emptySlots = new ArrayList<>();
        for (int slot = 0; slot < container.m_6643_(); slot++) {
            if (container.m_8020_(slot).m_41619_())
                emptySlots.add(slot);
        }
        if (emptySlots.isEmpty())
            return;
        // The stack object is placed as is, not copied, so later changes to it would show in the
        // container.
        container.m_6836_(emptySlots.get(random.m_188503_(emptySlots.size())), stack);
    }

    /**
     * Clears forbidden natural loot stacks from the container; returns whether any were removed.
     */
    private static boolean removeForbiddenNaturalLoot(Container container) {
        // Clears every forbidden stack in place; fillContainer runs it before the emptiness check.
        boolean removed = false;
        for (int slot = 0; slot < container.m_6643_(); slot++) {
            ItemStack stack = container.m_8020_(slot);
            // Each slot is checked, including empty ones.
            if (CultivationRandomPools.isForbiddenNaturalLootStack(stack)) {
                container.m_6836_(slot, ItemStack.f_41583_);
                removed = true;
            }
        }
        return removed;
    }

    /**
     * Inclusive range: randomBetween(3, 6) returns 3 + nextInt(4), which is 3 to 6. When max is
     * not above min, min is returned without using the random source.
     */
    private static int randomBetween(RandomSource random, int min, int max) {
        if (max <= min)
            return min;
        // max − min + 1 makes max reachable, since nextInt excludes its bound.
        return min + random.m_188503_(max - min + 1);
    }

    /**
     * One table entry: a positive weight and a factory that builds a fresh stack each time it is
     * picked.
     */
    private record LootEntry(int weight, Supplier<ItemStack> factory) {
        ItemStack create() {
            return factory.get();
        }
    }

    /** Quantity-reduced sect loot plus natural materials and, usually, a beast manual or demon-blood book. */
    public static List<ItemStack> createQingqiuLoot(RandomSource random) {
        // Reduces the sect stacks by a divisor of 2, then adds natural materials to the reduced
        // list.
        var loot = new ArrayList<>(addNaturalMaterials(
                StructureLootQuantity.reduce(createSectLoot(random), random, 2),
                random));
        // nextInt(3) != 0 gives a 2-in-3 chance of a beast manual or demon-blood book.
        if (random.m_188503_(3) != 0)
            loot.add(randomNaturalBook(random, true));
        // randomNaturalBook returns an empty stack when its pool has no tier with items, so
        // empties are removed.
        loot.removeIf(ItemStack::m_41619_);
        return loot;
    }

    /** Quantity-reduced sect loot plus natural materials and an occasional natural book. */
    public static List<ItemStack> createExpeditionLoot(RandomSource random) {
        // Same reduced sect loot and natural materials as the Qingqiu variant.
        var loot = new ArrayList<>(addNaturalMaterials(
                StructureLootQuantity.reduce(createSectLoot(random), random, 2),
                random));
        // Only a 1-in-3 chance of a book, drawn from all four book pools.
        if (random.m_188503_(3) == 0)
            loot.add(randomNaturalBook(random, false));
        loot.removeIf(ItemStack::m_41619_);
        return loot;
    }

    /**
     * Rolls a tier-weighted natural book; with demonOnly only beast manuals and demon-blood books are used,
     * otherwise technique books and spell books are included too.
     */
    public static ItemStack randomNaturalBook(RandomSource random, boolean demonOnly) {
        // Both branches draw a pool first, then a weighted tier among that pool's non-empty tiers,
        // then an item uniformly.
        TierCatalog catalog = tierCatalog();
        Map<ItemTier, List<net.minecraft.world.item.Item>> pool;
        if (demonOnly) {
            // A coin flip between beast manuals and demon-blood books.
            pool = random.m_188499_() ? catalog.beastManuals() : catalog.demonBloodBooks();
        } else {
            // nextInt(4) selects each of the four book pools with equal chance.
            switch (random.m_188503_(4)) {
                case 0 -> pool = catalog.techniqueBooks();
                case 1 -> pool = catalog.spellBooks();
                case 2 -> pool = catalog.beastManuals();
                default -> pool = catalog.demonBloodBooks();
            }
        }
        var available = new ArrayList<ItemTier>();
        for (ItemTier tier : ItemTier.values())
            if (!pool.getOrDefault(tier, List.of()).isEmpty())
                available.add(tier);
        // No tier has items: returns an empty stack for callers to filter out.
        if (available.isEmpty())
            return ItemStack.f_41583_;
        // pickTier only returns a tier from available, so the list here is never empty.
        var items = pool.get(pickTier(available, random));
        return new ItemStack(items.get(random.m_188503_(items.size())));
    }

    /**
     * Builds the catalog once on first use with double-checked locking; the fast path reads the
     * volatile field a single time to avoid a second read.
     */
    private static TierCatalog tierCatalog() {
        TierCatalog existing = tierCatalog;
        if (existing != null)
            return existing;
        synchronized (CultivationChestLoot.class) {
            // Another thread may have built the catalog while this one waited for the lock.
            if ((existing = tierCatalog) != null)
                return existing;
            // Pools are read at first use, so their contents must be settled by then; later
            // changes to the underlying pools are not reflected in the cached catalog.
            return tierCatalog = new TierCatalog(
                    snapshot(CultivationRandomPools::techniqueBookItemsForTier),
                    snapshot(CultivationRandomPools::spellBookItemsForTier),
                    snapshot(CultivationRandomPools::weaponsForTier),
                    snapshot(t -> CultivationRandomPools.armorItemsForTier(t).stream()
                            .filter(com.teldavo.cultivation.entity.npc.NpcSectLoadoutRules::isChestLootArmorCandidate)
                            .toList()),
                    snapshot(CultivationRandomPools::treasureItemsForTier),
                    snapshot(CultivationRandomPools::accessoryItemsForTier),
                    snapshot(CultivationRandomPools::storageBagItemsForTier),
                    snapshot(t -> CultivationRandomPools.pillsForTier(PillTier.valueOf(t.name()))),
                    snapshot(CultivationRandomPools::beastManualItemsForTier),
                    snapshot(CultivationRandomPools::demonBloodSpellBookItemsForTier),
                    snapshot(com.teldavo.cultivation.loot.ArrayItemTiers::itemsForTier),
                    snapshot(CultivationChestLoot::talismanBrushItemsForTier));
        }
    }

    /**
     * Turns a per-tier lookup into an immutable map that holds every tier, with an empty list for
     * tiers without items.
     */
    private static Map<ItemTier, List<net.minecraft.world.item.Item>> snapshot(TierItemPool pool) {
        var result = new EnumMap<ItemTier, List<net.minecraft.world.item.Item>>(ItemTier.class);
        for (ItemTier tier : ItemTier.values())
            result.put(tier, List.copyOf(pool.items(tier)));
        // Map.copyOf makes the result immutable, so the shared catalog cannot be changed through
        // these maps.
        return Map.copyOf(result);
    }

    /**
     * Immutable tier-keyed item lists for each loot group, shared by every fill once built.
     */
    private record TierCatalog(
            Map<ItemTier, List<net.minecraft.world.item.Item>> techniqueBooks,
            Map<ItemTier, List<net.minecraft.world.item.Item>> spellBooks,
            Map<ItemTier, List<net.minecraft.world.item.Item>> weapons,
            Map<ItemTier, List<net.minecraft.world.item.Item>> armor,
            Map<ItemTier, List<net.minecraft.world.item.Item>> treasures,
            Map<ItemTier, List<net.minecraft.world.item.Item>> accessories,
            Map<ItemTier, List<net.minecraft.world.item.Item>> storageBags,
            Map<ItemTier, List<net.minecraft.world.item.Item>> pills,
            Map<ItemTier, List<net.minecraft.world.item.Item>> beastManuals,
            Map<ItemTier, List<net.minecraft.world.item.Item>> demonBloodBooks,
            Map<ItemTier, List<net.minecraft.world.item.Item>> arrays,
            Map<ItemTier, List<net.minecraft.world.item.Item>> talismanBrushes) {
    }

    /**
     * Per-tier item lookup that snapshot calls once for each tier.
     */
    @FunctionalInterface
    private interface TierItemPool {
        List<net.minecraft.world.item.Item> items(ItemTier tier);
    }
}
