/*
 * Checks natural-loot coverage against the live mod item registry and against the roll functions
 * of NaturalLootNpcRules and QingqiuFoxBookDropHandler. Each test reads data from the loot helpers
 * and passes every condition, with a message, to helper.m_246336_. It logs census lines and ends
 * by calling helper.m_177412_. Rate checks draw 20000 seeded samples and compare the hit fraction
 * with a target through assertRate, which allows an absolute drift of 0.015. All four tests share
 * TEMPLATE, BATCH and ARRAY_ID and no other state, so they can run in any order.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.event.QingqiuFoxBookDropHandler;
import com.teldavo.cultivation.item.SpellBookItem;
import com.teldavo.cultivation.item.TechniqueBookItem;
import com.teldavo.cultivation.loot.ArrayItemTiers;
import com.teldavo.cultivation.loot.NaturalLootCoverage;
import com.teldavo.cultivation.loot.NaturalLootNpcRules;
import com.teldavo.cultivation.loot.NaturalLootRarity;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.util.CultivationRandomPools;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Natural loot coverage suite: every registered mod item is classified and
 * every natural item has a source; array items map to their tier prefix; the
 * NPC coverage stock is deterministic per UUID, realm/race-gated and hits its
 * configured rates; the Qingqiu fox only drops books for arts it knows.
 */
@PrefixGameTestTemplate(false)
@GameTestHolder("teldavo_cultivation")
public final class NaturalLoot1619GameTests {
    /**
     * Every test loads this structure template through its annotation, and BATCH puts all four
     * tests in one batch.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";
    private static final String BATCH = "naturalLoot1619Batch";
    /**
     * Anchored reference rule for array ids: group 1 is the tier word and group 2 is one of four
     * family suffixes. For example, "mid_spirit_field" gives group 1 "mid". "low_flag" does not
     * match, because ".+_flag" needs at least one character before "_flag".
     */
    private static final Pattern ARRAY_ID = Pattern.compile(
            "^(low|mid|high|supreme|immortal)_(.+_flag|formation_core_plate|spirit_field|spirit_vein_core)$");

    /**
     * Only static test methods live here, so no instance is ever built.
     */
    private NaturalLoot1619GameTests() {
    }

    /**
     * Walks the mod registry: every item classifies, every exempt item carries
     * a reason, natural items all have a natural source and exempt items never
     * leak into a natural pool. Logs the per-reason exemption census.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 200)
    public static void everyItemIsClassifiedAndEveryNaturalItemHasASource(GameTestHelper helper) {
        // Both the per-channel map and the merged source set come from the same server object, so
        // an item in sources should show up in at least one channel set when a leak is reported.
        Map<String, Set<Item>> channels = NaturalLootCoverage.sourcesByChannel(helper.m_177100_().m_7654_());
        Set<Item> sources = NaturalLootCoverage.naturalSources(helper.m_177100_().m_7654_());
        List<Item> items = NaturalLootCoverage.modRegistryItems();
        Map<NaturalLootCoverage.Status, Integer> counts = new EnumMap<>(NaturalLootCoverage.Status.class);
        List<String> naturalWithoutSource = new ArrayList<>();
        List<String> exemptWithSource = new ArrayList<>();
        // A single pass counts each status and collects every offender instead of stopping at the
        // first one, so the error logs below can list all of them at once.
        for (Item item : items) {
            NaturalLootCoverage.Classification classification = NaturalLootCoverage.classify(item);
            counts.merge(classification.status(), 1, Integer::sum);
            // String.valueOf turns a missing registry key into the text "null" instead of
            // throwing, so the message can still be built.
            String id = String.valueOf(ForgeRegistries.ITEMS.getKey(item));
            if (classification.status() == NaturalLootCoverage.Status.NATURAL) {
                if (!sources.contains(item)) {
                    naturalWithoutSource.add(id);
                }
                // NATURAL items skip the reason check, which applies only to exempt statuses.
                continue;
            }
            // every exemption must carry a reason
            helper.m_246336_(!classification.reason().isBlank(),
                    "Exempt item without a reason: " + id);
            // For an exempt item that still has a source, the loop records every channel that
            // holds it, giving text such as "id[STATUS via [mengpo]]".
            if (sources.contains(item)) {
                List<String> via = new ArrayList<>();
                channels.forEach((channel, set) -> {
                    if (set.contains(item)) {
                        via.add(channel);
                    }
                });
                exemptWithSource.add(id + "[" + classification.status() + " via " + via + "]");
            }
        }
        TeldavoCultivationMod.LOGGER.info("NATURAL_LOOT_1619_COVERAGE items={} counts={} channels={}",
                items.size(), counts, channelSizes(channels));
        // A second pass classifies each item again and groups exempt ids under "STATUS | reason".
        // LinkedHashMap keeps the keys in first-seen registry order, and each log line shows at
        // most four sample ids.
        Map<String, List<String>> byReason = new LinkedHashMap<>();
        for (Item item : items) {
            NaturalLootCoverage.Classification classification = NaturalLootCoverage.classify(item);
            if (classification.status() == NaturalLootCoverage.Status.NATURAL) {
                continue;
            }
            // Unlike the first pass, this line calls m_135815_ on the key directly, so it expects
            // every walked item to have a registry key.
            byReason.computeIfAbsent(classification.status() + " | " + classification.reason(),
                    key -> new ArrayList<>()).add(ForgeRegistries.ITEMS.getKey(item).m_135815_());
        }
        byReason.forEach((reason, ids) -> TeldavoCultivationMod.LOGGER.info(
                "NATURAL_LOOT_1619_EXEMPT {} x{} e.g. {}", reason, ids.size(),
                ids.subList(0, Math.min(4, ids.size()))));
        // The offender lists are logged before the checks below run, so the full lists are still
        // recorded when one of those checks trips.
        if (!naturalWithoutSource.isEmpty()) {
            TeldavoCultivationMod.LOGGER.error("NATURAL_LOOT_1619_UNSOURCED {}", naturalWithoutSource);
        }
        if (!exemptWithSource.isEmpty()) {
            TeldavoCultivationMod.LOGGER.error("NATURAL_LOOT_1619_EXEMPT_LEAK {}", exemptWithSource);
        }
        // tripwires: the walk really ran over the catalog ...
        helper.m_246336_(items.size() > 900,
                "The registry walk must see the whole mod catalog: " + items.size());
        // ... the coverage check itself ...
        helper.m_246336_(naturalWithoutSource.isEmpty(),
                "NATURAL items with no natural source (" + naturalWithoutSource.size() + "): "
                        + head(naturalWithoutSource));
        // head keeps the message short: only the first 12 offenders are printed, with " ..." after
        // them.
        helper.m_246336_(exemptWithSource.isEmpty(),
                "Whitelisted items leaking into a natural pool (" + exemptWithSource.size() + "): "
                        + head(exemptWithSource));
        // ... and the movement art / demon transformation bookkeeping.
        Set<Item> mengpo = channels.get("mengpo");
        // channels.get returns null when no "mengpo" channel exists, so the null test comes first
        // to avoid calling contains on null.
        helper.m_246336_(mengpo != null && mengpo.contains(ModItems.MENG_PO_SOUP.get())
                        && mengpo.contains(ModItems.spellBookItem(Spell.SHRINK_EARTH))
                        && mengpo.contains(ModItems.techniqueBookItem(Technique.EIGHT_NINE_MYSTERIOUS_ART)),
                "Meng Po supplies soup and the real knowledge offers for her movement art and main technique");
        // A Meng Po-exclusive spell must have no book at all: spellBookItem has to return null for
        // it.
        for (Spell privateArt : Spell.values()) {
            if (privateArt.isMengPoExclusive()) {
                helper.m_246336_(ModItems.spellBookItem(privateArt) == null,
                        "Meng Po-exclusive arts have no acquisition book: " + privateArt.id());
            }
        }
        // Counts spells whose book exists and that are either realm-automatic or
        // DEMON_TRANSFORMATION. Each such book must classify AUTO_LEARNED, and the loop must find
        // at least two of them.
        int realmBooks = 0;
        for (Spell spell : Spell.values()) {
            Item book = ModItems.spellBookItem(spell);
            // Spells without a book (null) are skipped here, so they add nothing to realmBooks.
            if (book != null && (CultivationRandomPools.isRealmAutomaticSpell(spell)
                    || spell == Spell.DEMON_TRANSFORMATION)) {
                helper.m_246336_(NaturalLootCoverage.classify(book).status()
                                == NaturalLootCoverage.Status.AUTO_LEARNED,
                        "Auto-learned spell book must classify AUTO_LEARNED: " + spell.id());
                realmBooks++;
            }
        }
        helper.m_246336_(realmBooks >= 2,
                "Expected realm-automatic books plus demon_transformation: " + realmBooks);
        // This one fixed item acts as a probe that the forbidden list feeds the classifier.
        helper.m_246336_(NaturalLootCoverage.classify(ModItems.REINCARNATION_FATE_PLATE.get()).status()
                        == NaturalLootCoverage.Status.SYSTEM_ISSUED,
                "The central forbidden list must surface as SYSTEM_ISSUED");
        TeldavoCultivationMod.LOGGER.info(
                "VERIFIED_TEST_PASS everyitemisclassifiedandeverynaturalitemhasasource items={} counts={}",
                items.size(), counts);
        // The test is reported as passed only once every check above has been run.
        helper.m_177412_();
    }

    /**
     * Walks the whole registry and compares the tier that ARRAY_ID derives with
     * ArrayItemTiers.tierOf. Non-array items must get null from both sides. It then requires every
     * tier to hold the same number of array items, and itemsForTier to agree with that count.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 40)
    public static void arrayItemTiersMapEveryArrayIdByItsTierPrefix(GameTestHelper helper) {
        Map<ItemTier, Integer> perTier = new EnumMap<>(ItemTier.class);
        int arrays = 0;
        for (Item item : NaturalLootCoverage.modRegistryItems()) {
            ResourceLocation key = ForgeRegistries.ITEMS.getKey(item);
            // A missing key becomes "", which never matches ARRAY_ID, so expected stays null for
            // that item.
            String path = key == null ? "" : key.m_135815_();
            Matcher matcher = ARRAY_ID.matcher(path);
            // For example, path "high_formation_core_plate" matches with group 1 "high", and
            // tierById turns that into the ItemTier whose id() is "high".
            ItemTier expected = matcher.matches() ? tierById(matcher.group(1)) : null;
            helper.m_246336_(ArrayItemTiers.tierOf(item) == expected,
                    "Array tier mismatch for " + path + ": expected " + expected
                            + " got " + ArrayItemTiers.tierOf(item));
            if (expected != null) {
                arrays++;
                perTier.merge(expected, 1, Integer::sum);
            }
        }
        // Every ItemTier must own at least one array item, otherwise its key is absent from
        // perTier.
        helper.m_246336_(perTier.size() == ItemTier.values().length,
                "Every item tier must own array items: " + perTier);
        // The LOW count is the reference size; each tier's count and itemsForTier size must equal
        // it.
        int first = perTier.get(ItemTier.LOW);
        for (ItemTier tier : ItemTier.values()) {
            // perTier.get returns an Integer and first is an int, so == unboxes and compares
            // values. If LOW had 10 items and MID had 9, this check would trip for MID.
            helper.m_246336_(perTier.get(tier) == first,
                    "Array families must be five-tier complete: " + perTier);
            helper.m_246336_(ArrayItemTiers.itemsForTier(tier).size() == first,
                    "itemsForTier must agree: " + tier);
        }
        // prefix rule negatives: substrings, wrong order and array words
        // without a tier prefix must all fall outside the ladder
        for (String negative : List.of("low_spirit_stone_ore", "immortal_bone_block",
                "high_spirit_stone", "low_flag", "mid_", "supreme_formation_core_plate_extra",
                "technique_book_low_flag")) {
            // Each negative also fails ARRAY_ID. "low_spirit_stone_ore" has a prefix but no family
            // suffix. "supreme_formation_core_plate_extra" breaks the $ anchor.
            // "technique_book_low_flag" breaks the ^ anchor. "mid_" has an empty remainder.
            helper.m_246336_(ArrayItemTiers.tierOfPath(negative) == null,
                    "Non-array path must map to null: " + negative);
        }
        // These cover three of the four families and four of the five tier words.
        helper.m_246336_(ArrayItemTiers.tierOfPath("immortal_teleport_flag") == ItemTier.IMMORTAL
                && ArrayItemTiers.tierOfPath("mid_spirit_field") == ItemTier.MID
                && ArrayItemTiers.tierOfPath("high_formation_core_plate") == ItemTier.HIGH
                && ArrayItemTiers.tierOfPath("supreme_spirit_vein_core") == ItemTier.SUPREME,
                "Positive array paths must map to their prefix tier");
        TeldavoCultivationMod.LOGGER.info(
                "VERIFIED_TEST_PASS arrayitemtiersmapeveryarrayidbyitstierprefix arrays={} perTier={}",
                arrays, perTier);
        helper.m_177412_();
    }

    /**
     * Same UUID gives the same stock; mortal and human stocks stay free of
     * beast manuals and demon-blood books; half-demon books are only known
     * spells, never Demon Transformation; sampled rates match the
     * NaturalLootRarity constants within tolerance.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 200)
    public static void npcCoverageStockIsDeterministicGatedAndHitsItsRates(GameTestHelper helper) {
        // A fixed UUID is rolled twice with identical arguments; both lists must match stack by
        // stack.
        UUID fixed = new UUID(0x1619B4L, 0xC0FFEEL);
        List<Spell> demonSpells = List.of(Spell.FROST_HOWL, Spell.DEMON_TRANSFORMATION, Spell.QINGQIU_FOXFIRE);
        helper.m_246336_(sameStacks(
                        NaturalLootNpcRules.rollStock(fixed, Realm.GOLDEN_CORE, Race.DEMON, BeastLineage.SHUANG_YA, demonSpells),
                        NaturalLootNpcRules.rollStock(fixed, Realm.GOLDEN_CORE, Race.DEMON, BeastLineage.SHUANG_YA, demonSpells)),
                "The same UUID must always roll the same coverage stock");
        // List.equals depends on order, so knownDemonBloodBooks must return FROST_HOWL before
        // QINGQIU_FOXFIRE and must leave DEMON_TRANSFORMATION out.
        List<Item> knownBooks = NaturalLootNpcRules.knownDemonBloodBooks(demonSpells);
        helper.m_246336_(knownBooks.equals(List.of(ModItems.spellBookItem(Spell.FROST_HOWL),
                        ModItems.spellBookItem(Spell.QINGQIU_FOXFIRE))),
                "Demon-blood books come only from known spells and never include Demon Transformation: "
                        + knownBooks);
        // With 20000 samples and the 0.015 tolerance, a 0.1 target passes for 1700 to 2300 hits.
        int samples = 20000;
        int mortalQi = 0;
        int mortalSeeds = 0;
        int demonManual = 0;
        int demonBook = 0;
        int foundationArray = 0;
        // A fixed seed makes the UUID sequence the same on every run. Each UUID feeds three
        // profiles: mortal human, Foundation Building human and Golden Core half-demon.
        RandomSource seeds = RandomSource.m_216335_(0x1619B4B4L);
        for (int i = 0; i < samples; i++) {
            // Two longs from the seeded generator form the UUID's high and low halves.
            UUID id = new UUID(seeds.m_188505_(), seeds.m_188505_());
            for (ItemStack stack : NaturalLootNpcRules.rollStock(id, Realm.MORTAL, Race.HUMAN, null, List.of())) {
                Item item = stack.m_41720_();
                // A mortal human stock may hold no array item, no technique or spell book and no
                // marrow cleansing pill.
                helper.m_246336_(ArrayItemTiers.tierOf(item) == null
                                && !(item instanceof TechniqueBookItem)
                                && !(item instanceof SpellBookItem)
                                && item != ModItems.MARROW_CLEANSING_PILL.get(),
                        "A mortal human only gets the mortal sundries: "
                                + ForgeRegistries.ITEMS.getKey(item));
                if (item == ModItems.QI_GATHERING_PILL.get()) {
                    mortalQi++;
                }
                // SPIRIT_PLANT_SEEDS holds registry suppliers, so each one is resolved with get()
                // and compared by identity. The counters count stacks, not items.
                if (ModItems.SPIRIT_PLANT_SEEDS.stream().anyMatch(seed -> seed.get() == item)) {
                    mortalSeeds++;
                    helper.m_246336_(stack.m_41613_() >= 2 && stack.m_41613_() <= 5,
                            "Seed stack size must stay within 2-5: " + stack.m_41613_());
                }
            }
            // FROST_HOWL is passed as a known spell even though the race is human; the race gate
            // still has to keep every book out of the stock.
            for (ItemStack stack : NaturalLootNpcRules.rollStock(id, Realm.FOUNDATION_BUILDING, Race.HUMAN,
                    null, List.of(Spell.FROST_HOWL))) {
                Item item = stack.m_41720_();
                helper.m_246336_(!(item instanceof TechniqueBookItem) && !(item instanceof SpellBookItem),
                        "A human cultivator never gets beast manuals or demon-blood books: "
                                + ForgeRegistries.ITEMS.getKey(item));
                if (item == ModItems.QI_GATHERING_PILL.get()) {
                    helper.m_246336_(stack.m_41613_() >= 1 && stack.m_41613_() <= 5,
                            "Foundation gathering pills stay within 1-5");
                }
                // Only array stacks are counted, and each must be LOW tier for this realm.
                if (ArrayItemTiers.tierOf(item) != null) {
                    foundationArray++;
                    helper.m_246336_(ArrayItemTiers.tierOf(item) == ItemTier.LOW,
                            "Foundation Building arrays use the realm weapon tier (LOW)");
                }
            }
            // The half-demon profile uses the SHUANG_YA lineage and the shared demonSpells list,
            // the same inputs as the determinism check above.
            for (ItemStack stack : NaturalLootNpcRules.rollStock(id, Realm.GOLDEN_CORE, Race.HALF_DEMON,
                    BeastLineage.SHUANG_YA, demonSpells)) {
                Item item = stack.m_41720_();
                if (item instanceof TechniqueBookItem book) {
                    demonManual++;
                    Technique technique = book.technique();
                    // A beast-dao art that is not a lineage art passes for any lineage, but a
                    // lineage art must carry SHUANG_YA. Golden Core is expected to map to MID.
                    helper.m_246336_(technique.isBeastDao() && technique.tier() == ItemTier.MID
                                    && (!technique.isLineageArt()
                                    || technique.lineageTag() == BeastLineage.SHUANG_YA),
                            "Half-demon manuals are beast-dao, realm-tiered and never another lineage's: "
                                    + technique.id());
                }
                // Any spell book in this stock must be one of the two books in knownBooks.
                if (item instanceof SpellBookItem) {
                    demonBook++;
                    helper.m_246336_(knownBooks.contains(item),
                            "Demon-blood book must be a known spell");
                }
            }
        }
        // rate gates against the NaturalLootRarity constants
        assertRate(helper, "mortal qi gathering pill", mortalQi, samples,
                NaturalLootRarity.NPC_MORTAL_QI_GATHERING_PILL);
        // Each rate is hits divided by samples, so a stock with two matching stacks would count
        // twice in its numerator.
        assertRate(helper, "mortal seeds", mortalSeeds, samples,
                NaturalLootRarity.NPC_MORTAL_SEEDS);
        assertRate(helper, "foundation array", foundationArray, samples,
                NaturalLootRarity.NPC_FOUNDATION_ARRAY);
        assertRate(helper, "half-demon beast manual", demonManual, samples,
                NaturalLootRarity.NPC_DEMON_BEAST_MANUAL);
        assertRate(helper, "half-demon demon-blood book", demonBook, samples,
                NaturalLootRarity.NPC_DEMON_BLOOD_BOOK);
        TeldavoCultivationMod.LOGGER.info(
                "VERIFIED_TEST_PASS npccoveragestockisdeterministicgatedandhitsitsrates samples={} qi={} seeds={} array={} manual={} book={}",
                samples, mortalQi, mortalSeeds, foundationArray, demonManual, demonBook);
        helper.m_177412_();
    }

    /**
     * Qingqiu cubs drop nothing; a mortal adult drops no book; a qi refiner
     * drops foxfire only; the body-integration fox's three independent rolls
     * all land at their single-roll rate.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 100)
    public static void qingqiuFoxDropsOnlyKnownBooksAtTheirSingleRollRate(GameTestHelper helper) {
        // spellBookItem returns null for a spell without a book, so all three are checked together
        // before they are used.
        Item foxfire = ModItems.spellBookItem(Spell.QINGQIU_FOXFIRE);
        Item tailGuard = ModItems.spellBookItem(Spell.QINGQIU_TAIL_GUARD);
        Item fireRain = ModItems.spellBookItem(Spell.QINGQIU_FIRE_RAIN);
        helper.m_246336_(foxfire != null && tailGuard != null && fireRain != null,
                "All three Qingqiu divine-art books must be registered");
        // The cub flag is true here while the realm is BODY_INTEGRATION, the highest realm this
        // test uses, and the result must still be empty.
        helper.m_246336_(QingqiuFoxBookDropHandler.rollBooks(true, Realm.BODY_INTEGRATION,
                RandomSource.m_216335_(1L)).isEmpty(),
                "Cubs never drop books");
        int samples = 20000;
        int mortal = 0;
        int qi = 0;
        int[] body = new int[3]; // foxfire, tail guard, fire rain
        RandomSource seeds = RandomSource.m_216335_(0x1619F0C5L);
        // Each call gets a fresh RandomSource seeded from the shared generator, so the three realm
        // rolls in one iteration draw from separate streams.
        for (int i = 0; i < samples; i++) {
            mortal += QingqiuFoxBookDropHandler.rollBooks(false, Realm.MORTAL,
                    RandomSource.m_216335_(seeds.m_188505_())).size();
            for (ItemStack stack : QingqiuFoxBookDropHandler.rollBooks(false, Realm.QI_REFINING,
                    RandomSource.m_216335_(seeds.m_188505_()))) {
                helper.m_246336_(stack.m_150930_(foxfire), "A qi-refining fox only knows foxfire");
                qi++;
            }
            for (ItemStack stack : QingqiuFoxBookDropHandler.rollBooks(false, Realm.BODY_INTEGRATION,
                    RandomSource.m_216335_(seeds.m_188505_()))) {
                // Any stack that is neither foxfire nor tail guard lands in slot 2, the fire rain
                // slot.
                body[stack.m_150930_(foxfire) ? 0 : stack.m_150930_(tailGuard) ? 1 : 2]++;
            }
        }
        helper.m_246336_(mortal == 0, "A mortal fox knows no divine art and drops no book: " + mortal);
        // one independent 10% roll per known art
        float expected = 0.1F;
        // Each of the four counters is tested alone against 0.1. Three independent rolls can yield
        // several books from one body-integration fox, and each book counts in its own slot.
        assertRate(helper, "qi-refining foxfire", qi, samples, expected);
        assertRate(helper, "body-integration foxfire", body[0], samples, expected);
        assertRate(helper, "body-integration tail guard", body[1], samples, expected);
        assertRate(helper, "body-integration fire rain", body[2], samples, expected);
        TeldavoCultivationMod.LOGGER.info(
                "VERIFIED_TEST_PASS qingqiufoxdropsonlyknownbooksattheirsinglerollrate qi={} body={}/{}/{}",
                qi, body[0], body[1], body[2]);
        helper.m_177412_();
    }

    /**
     * The tolerance is absolute, not relative. For example, 1250 hits out of 20000 gives 0.0625,
     * which is within 0.015 of a 0.05 target and passes. A float target such as 0.1F widens to
     * double here.
     */
    private static void assertRate(GameTestHelper helper, String label, int hits, int samples, double expected) {
        double observed = (double) hits / samples;
        helper.m_246336_(Math.abs(observed - expected) <= 0.015,
                label + " rate drifted: expected=" + expected
                        + " observed=" + observed + " hits=" + hits);
    }

    /** Pairwise stack comparison (item, count and tag) of two equally ordered lists. */
    private static boolean sameStacks(List<ItemStack> a, List<ItemStack> b) {
        // A size mismatch fails at once; otherwise the loop compares stacks by index, so both
        // lists must have the same order.
        if (a.size() != b.size()) {
            return false;
        }
        for (int i = 0; i < a.size(); i++) {
            if (!ItemStack.m_41728_(a.get(i), b.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Linear search over ItemTier ids. It returns null when no id matches, and the test treats
     * null as a non-array path.
     */
    private static ItemTier tierById(String id) {
        for (ItemTier tier : ItemTier.values()) {
            if (tier.id().equals(id)) {
                return tier;
            }
        }
        return null;
    }

    /**
     * The sizes follow the iteration order of the given map, which keeps the coverage log in
     * channel order.
     */
    private static Map<String, Integer> channelSizes(Map<String, Set<Item>> channels) {
        Map<String, Integer> sizes = new LinkedHashMap<>();
        channels.forEach((key, value) -> sizes.put(key, value.size()));
        return sizes;
    }

    private static String head(List<String> list) {
        // Lists of up to 12 entries print whole. Longer lists print their first 12 entries
        // followed by " ...".
        return list.size() <= 12 ? list.toString() : list.subList(0, 12) + " ...";
    }
}
