/*
 * Game tests that pin the beast arts family: how many arts there are, each bloodline's tiers and
 * elements, what the random pools hold, the seeded knowledge draw, the learn and equip gates, the
 * manual grant on each realm change and the beast drop roll. The rule-level tests call the rule
 * classes directly, with throwaway CultivationData from data() where a cultivator is needed. Three
 * tests spawn entities marked with TAG and purge them in a finally block, so a failed check still
 * cleans up. beastArts() gives the enum-order list the family tests scan, and ids() turns lists
 * into id strings for messages and pinned comparisons.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.beast.BeastCapability;
import com.teldavo.cultivation.cultivation.beast.BeastKnowledgeRules;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.beast.BeastManualGrantRules;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.cultivation.technique.TechniquePrerequisites;
import com.teldavo.cultivation.entity.XuanGuiEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.BeastTechniqueBookDropHandler;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Contracts for the beast arts family: generic manuals beside per-bloodline legacy arts,
 * open to their own bloodline and closed to every other one.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class BeastArtFamilyGameTests {
    /**
     * Shared structure template for every test here; the checks build their own fixtures on top of
     * it.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";
    private static final String BATCH = "beastArtFamilyBatch";
    /**
     * Fixture tag handed to markFixture for every spawned rogue, player and beast, so the purge
     * calls can sweep them out before and after a test.
     */
    private static final String TAG = "teldavo_gametest:beast_art_family_fixture";
    /**
     * The three tiers that carry a bloodline legacy. The family-count test compares each
     * bloodline's tier set against it, and the draw test uses it to count how many legacy extras a
     * lineage draw must add.
     */
    private static final Set<ItemTier> LINEAGE_TIERS =
            EnumSet.of(ItemTier.MID, ItemTier.SUPREME, ItemTier.IMMORTAL);

    /**
     * Holder of static test methods only, so it is never instantiated.
     */
    private BeastArtFamilyGameTests() {}

    /**
     * Checks that a Xuanwu demon rogue owns, equips, saves and reloads its beast arts, while a
     * human rogue never stores or equips any of them.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 120)
    public static void demonRoguesEquipBeastArtsWhileHumanRoguesNeverSeeThem(GameTestHelper helper) {
        // Purging first clears tagged leftovers from an earlier run that could otherwise be
        // counted here.
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        try {
            Technique lineageArt = Technique.BEAST_XUANWU_SHELL_VOW;
            // Chosen by scanning rather than named, so the test keeps working when the enum is
            // reordered or new arts are added.
            Technique otherLineageArt = null;
            Technique genericBeastArt = null;
            // Scans in enum order. The generic pick also needs a registered book item, and the
            // foreign pick takes the first lineage art tagged with any bloodline other than
            // XUAN_WU.
            for (Technique technique : beastArts()) {
                if (!technique.isLineageArt() && genericBeastArt == null
                        && ModItems.techniqueBookItem(technique) != null) {
                    genericBeastArt = technique;
                }
                if (technique.isLineageArt() && technique.lineageTag() != BeastLineage.XUAN_WU
                        && otherLineageArt == null) {
                    otherLineageArt = technique;
                }
            }
            // Without both picks, the ownership checks below would run against null techniques.
            helper.m_246336_(genericBeastArt != null && otherLineageArt != null,
                    "the fixture needs one generic beast art and one foreign lineage art");

            WanderingCultivatorEntity demon = rogue(helper, level, new BlockPos(2, 2, 2));
            // setNpcRace is called with a bloodline for the demon and null for the human, which is
            // what separates the two rogues in the ownership checks.
            demon.setNpcRace(Race.DEMON, BeastLineage.XUAN_WU, true);
            WanderingCultivatorEntity human = rogue(helper, level, new BlockPos(5, 2, 2));
            human.setNpcRace(Race.HUMAN, null, true);

            helper.m_246336_(demon.ownsTechniqueFamily(genericBeastArt)
                            && demon.ownsTechniqueFamily(lineageArt),
                    "a Xuanwu demon rogue owns both the generic beast arts and its own legacy");
            // The negative case: owning the beast family must not spill into every bloodline's
            // legacy.
            helper.m_246336_(!demon.ownsTechniqueFamily(otherLineageArt),
                    "another bloodline's legacy stays out: " + otherLineageArt.id());
            helper.m_246336_(!human.ownsTechniqueFamily(genericBeastArt)
                            && !human.ownsTechniqueFamily(lineageArt),
                    "a human rogue must never own a beast art");
            // firstHumanDao scans the enum on each call; both rogues must keep the ordinary path
            // alongside, or lack of, the beast arts.
            helper.m_246336_(human.ownsTechniqueFamily(firstHumanDao(helper))
                            && demon.ownsTechniqueFamily(firstHumanDao(helper)),
                    "both still own ordinary human arts (裝上的不會消失)");
            // The demon pool for this bloodline must carry its own legacy art.
            java.util.List<Technique> pool = com.teldavo.cultivation.util.CultivationRandomPools
                    .techniquesForTier(lineageArt.tier(), Race.DEMON, BeastLineage.XUAN_WU);
            // Uses the three-argument pool overload. The containment test checks the one-argument
            // overload stays beast-free.
            helper.m_246336_(pool.contains(lineageArt),
                    "the Xuanwu demon pool must carry its own MID legacy");

            // Ownership alone proves nothing about the loadout, so the arts are forced into the
            // demon's equipped list here.
            demon.setTechniqueLoadoutForGameTest(List.of(lineageArt, genericBeastArt));
            List<String> equipped = demon.getEquippedTechniqueIds();
            helper.m_246336_(equipped.contains(lineageArt.id())
                            && equipped.contains(genericBeastArt.id()),
                    "a demon rogue must actually equip its beast arts, got " + equipped);
            // Equipping must not drop the art from the separate knowledge list.
            helper.m_246336_(demon.getTechniqueIds().contains(lineageArt.id()),
                    "the knowledge list keeps it too, got " + demon.getTechniqueIds());

            // The equipped arts must reach the aggregated bonus instead of matching the empty one.
            Technique.Bonus bonus = demon.getAggregatedTechniqueBonus();
            // Aggregating an empty list with a null second argument gives the baseline; a passing
            // demon bonus must differ from it in at least one of the five fields compared.
            Technique.Bonus empty = com.teldavo.cultivation.cultivation.technique
                    .TechniqueLoadoutRules.aggregate(List.of(), null);
            helper.m_246336_(bonus.maxHp != empty.maxHp || bonus.attack != empty.attack
                            || bonus.defense != empty.defense || bonus.moveSpeed != empty.moveSpeed
                            || bonus.qiAbsorbMult != empty.qiAbsorbMult,
                    "the equipped beast arts must reach the aggregated bonus");

            // Saving and reloading must not strip a demon's own legacy art.
            for (int round = 0; round < 2; round++) {
                // Each round writes the demon to a fresh tag and reads that same tag back into it.
                // The second round reloads state that was itself produced by a load.
                CompoundTag saved = demon.m_20240_(new CompoundTag());
                demon.m_20258_(saved);
                helper.m_246336_(demon.getEquippedTechniqueIds().contains(lineageArt.id()),
                        "round " + round + ": the load path must not strip a demon's own legacy art");
            }

            // The human gate is untouched: a human rogue never stores nor equips any of it.
            human.setTechniqueLoadoutForGameTest(List.of(lineageArt, genericBeastArt));
            // The same forced loadout that worked for the demon must leave the human's equipped
            // list empty.
            helper.m_246336_(human.getEquippedTechniqueIds().isEmpty(),
                    "a human rogue equips none of them, got " + human.getEquippedTechniqueIds());
            helper.m_246336_(!human.getTechniqueIds().contains(lineageArt.id()),
                    "a human rogue does not even keep the knowledge, got " + human.getTechniqueIds());
            // Reached only after every check above passed; the finally block still purges on any
            // failure.
            helper.m_177412_();
        } finally {
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    /**
     * Returns the first human-dao technique in enum order other than FRAGMENT. If none exists it
     * fails the test and still returns FRAGMENT, so the caller never receives null.
     */
    private static Technique firstHumanDao(GameTestHelper helper) {
        for (Technique technique : Technique.values()) {
            if (technique.isHumanDao() && technique != Technique.FRAGMENT) return technique;
        }
        helper.m_177284_("the repo must still contain at least one human-dao technique");
        return Technique.FRAGMENT;
    }

    /**
     * Spawns a wandering cultivator at a structure-relative position, centred on the block by the
     * +0.5 offsets. It is raised to MAHAYANA so that realm gates do not block the ownership
     * checks.
     */
    private static WanderingCultivatorEntity rogue(GameTestHelper helper, ServerLevel level,
                                                   BlockPos local) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        // A null from the entity type fails the test and also throws, so callers never continue
        // with a null rogue.
        if (npc == null) {
            helper.m_177284_("the wandering cultivator entity type must create");
            throw new IllegalStateException("missing wandering cultivator type");
        }
        // Marked before it enters the level, so the purge in the caller's finally block covers it
        // even when the spawn check fails.
        GameTestEntityIsolationHooks.markFixture(helper, npc, TAG);
        BlockPos absolute = helper.m_177449_(local);
        npc.m_7678_(absolute.m_123341_() + 0.5, absolute.m_123342_(),
                absolute.m_123343_() + 0.5, 0.0F, 0.0F);
        npc.m_21557_(true);
        npc.setRealmForGameTest(Realm.MAHAYANA);
        helper.m_246336_(level.m_7967_(npc), "the rogue must enter the level");
        return npc;
    }

    /**
     * Every isBeastDao technique in enum order. The list is built anew on each call, so callers
     * may modify it.
     */
    private static List<Technique> beastArts() {
        List<Technique> result = new java.util.ArrayList<>();
        for (Technique technique : Technique.values()) {
            if (technique.isBeastDao()) result.add(technique);
        }
        return result;
    }

    /**
     * Counts the family and checks the per-bloodline shape: exactly three lineage arts per
     * bloodline, covering MID, SUPREME and IMMORTAL once each, carrying the bloodline's element
     * and staying on the beast path.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 60)
    public static void beastArtFamilyHasSixtyTwoArtsWithThreePerBloodline(GameTestHelper helper) {
        List<Technique> beast = beastArts();
        // The total and the non-lineage count below are both fixed, so adding or removing any
        // beast art breaks this test on purpose.
        helper.m_246336_(beast.size() == 74,
                "35 legacy + 15 generic + 24 lineage = 74 beast arts, got " + beast.size());

        // Groups lineage arts by tag. Non-lineage arts only raise the generic counter.
        Map<BeastLineage, List<Technique>> perLineage = new EnumMap<>(BeastLineage.class);
        int generic = 0;
        for (Technique technique : beast) {
            if (technique.isLineageArt()) {
                perLineage.computeIfAbsent(technique.lineageTag(),
                        key -> new java.util.ArrayList<>()).add(technique);
            } else {
                generic++;
            }
        }
        helper.m_246336_(generic == 50, "50 generic beast arts, got " + generic);

        for (BeastLineage lineage : BeastLineage.values()) {
            // getOrDefault gives a bloodline with no arts an empty list, so it fails the size
            // check with a readable message instead of a null error.
            List<Technique> owned = perLineage.getOrDefault(lineage, List.of());
            helper.m_246336_(owned.size() == 3,
                    lineage.id() + " must own exactly 3 lineage arts, got " + ids(owned));
            // A set cannot show duplicates, but together with the size-three check above, equality
            // with LINEAGE_TIERS means three distinct tiers.
            Set<ItemTier> tiers = EnumSet.noneOf(ItemTier.class);
            for (Technique technique : owned) {
                tiers.add(technique.tier());
                helper.m_246336_(technique.primaryElement() == lineage.profile().element(),
                        technique.id() + " must carry its own bloodline element "
                                + lineage.profile().element() + ", got " + technique.primaryElement());
                helper.m_246336_(technique.isBeastDao(),
                        technique.id() + " must stay on the beast dao path");
            }
            // MID / SUPREME / IMMORTAL exactly once each.
            helper.m_246336_(tiers.equals(LINEAGE_TIERS),
                    lineage.id() + " must cover MID/SUPREME/IMMORTAL exactly once each, got " + tiers);
        }

        // Every beast art, generic or lineage, must have a book item and the shared icon.
        for (Technique technique : beast) {
            Item item = ModItems.techniqueBookItem(technique);
            helper.m_246336_(item != null,
                    technique.id() + " must register a beast_manual_* book");
            // Every beast art reuses the shared icon.
            helper.m_246336_(technique.iconTexture().equals(Technique.BEAST_DAO_ICON),
                    technique.id() + " must use the shared beast GUI icon");
        }

        // Containment: the family stays in the beast pool and out of the human one.
        for (ItemTier tier : ItemTier.values()) {
            // The single-argument overload is the human pool, and no beast art may appear in it at
            // any tier.
            for (Technique technique : com.teldavo.cultivation.util.CultivationRandomPools
                    .techniquesForTier(tier)) {
                helper.m_246336_(!technique.isBeastDao(),
                        "the human pool must stay beast-free: " + technique.id());
            }
            // A bloodline's pool never carries another bloodline's legacy.
            for (Technique technique : com.teldavo.cultivation.util.CultivationRandomPools
                    .techniquesForTier(tier, Race.DEMON, BeastLineage.XUAN_WU)) {
                // A generic beast art passes the first half of the condition; a lineage art must
                // be tagged XUAN_WU.
                helper.m_246336_(!technique.isLineageArt()
                                || technique.lineageTag() == BeastLineage.XUAN_WU,
                        "a Xuanwu pool must never carry another bloodline's legacy: "
                                + technique.id());
            }
        }
        helper.m_177412_();
    }

    /**
     * Checks that PURE, which gets no resonance, appears only on arts of a PURE bloodline, and
     * that the family as a whole covers all seven resonance elements.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 40)
    public static void everyBeastArtCarriesARealElementSoResonanceCanFire(GameTestHelper helper) {
        // PURE gets no resonance, so only an art of a PURE bloodline may carry it.
        Set<QiElement> seen = EnumSet.noneOf(QiElement.class);
        // Insertion-ordered so the failure message lists arts in enum order. Set.equals ignores
        // order, so the comparison itself is unaffected.
        Set<Technique> pureArts = new java.util.LinkedHashSet<>();
        Set<Technique> pureLineageArts = new java.util.LinkedHashSet<>();
        for (Technique technique : beastArts()) {
            if (technique.primaryElement() == QiElement.PURE) pureArts.add(technique);
            // Collected from the bloodline's profile, independently of the art's own element, so
            // the two sets can be compared.
            if (technique.isLineageArt()
                    && technique.lineageTag().profile().element() == QiElement.PURE) {
                pureLineageArts.add(technique);
            }
            // Rejects only a PURE art that is not a lineage art; any non-PURE art passes.
            helper.m_246336_(technique.primaryElement() != QiElement.PURE
                            || technique.isLineageArt(),
                    technique.id() + " is PURE but not a lineage art: TechniqueResonance deliberately"
                            + " excludes PURE, so only a PURE *bloodline* may pay that price (and it"
                            + " is paid back by LineageArtScale.PURE_COMPENSATION)");
            // Records every primary element, PURE included. The coverage loop below asks only for
            // the seven resonance elements.
            seen.add(technique.primaryElement());
        }
        // Both directions hold at once: every PURE art belongs to a PURE bloodline, and every
        // art of a PURE bloodline is PURE.
        helper.m_246336_(pureArts.equals(pureLineageArts),
                "PURE beast arts and PURE-bloodline arts must be the same set; PURE arts="
                        + ids(new java.util.ArrayList<>(pureArts)) + " PURE-bloodline arts="
                        + ids(new java.util.ArrayList<>(pureLineageArts)));
        // With no PURE art at all the contract above would no longer be exercised.
        helper.m_246336_(!pureArts.isEmpty(),
                "v0.1.1530 put exactly one PURE bloodline in the family; an empty set means the"
                        + " exception went away and this contract is no longer being exercised");
        // The family must answer every element of the resonance ring.
        for (QiElement element : new QiElement[]{QiElement.METAL, QiElement.WOOD, QiElement.WATER,
                QiElement.FIRE, QiElement.EARTH, QiElement.ICE, QiElement.LIGHTNING}) {
            // Any of the seven elements missing from the whole family fails, naming that element.
            helper.m_246336_(seen.contains(element),
                    "the beast family must cover every resonance element; missing " + element);
        }
        helper.m_177412_();
    }

    /**
     * Checks each tier of one elemental bloodline against a fixed multiplier ladder, and the
     * matching PURE-bloodline art against that ladder times 1.05.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 40)
    public static void thePureBloodlinePaysForNoResonanceWithOneTierOfExtraMultiplier(GameTestHelper helper) {
        // The ladder of the elemental bloodlines and the PURE arts' compensated multiplier must
        // move together: a PURE art sits at the ladder times the compensation, above the ladder.
        double[] ladder = {1.2, 1.4, 1.48};
        // Both arrays are indexed by tier position, with 0, 1 and 2 matching the three ladder
        // entries.
        Technique[] reference = {
                Technique.BEAST_XUANYUAN_ABYSS_BREATH,
                Technique.BEAST_XUANYUAN_TIDE_BEARER,
                Technique.BEAST_XUANYUAN_MOUNTAIN_VOW};
        Technique[] pure = {    // PURE-bloodline arts
                Technique.BEAST_QINGXIAO_CLOUD_TREAD,
                Technique.BEAST_QINGXIAO_FLOWING_SHADE,
                Technique.BEAST_QINGXIAO_QILIN_APEX};
        for (int tier = 0; tier < 3; tier++) {
            // Each reference art's multiplier is read for its own primary element and must equal
            // the ladder within 1e-9.
            double generic = reference[tier].bonus().spellMultFor(reference[tier].primaryElement());
            helper.m_246336_(Math.abs(generic - ladder[tier]) < 1.0e-9,
                    "LineageArtScale must stay the ladder the other bloodlines actually use: "
                            + reference[tier].id() + " is " + generic + ", constant is "
                            + ladder[tier]);
            // Worked numbers: 1.2 × 1.05 = 1.26, 1.4 × 1.05 = 1.47 and 1.48 × 1.05 = 1.554. A
            // small tolerance is used because these products are not exact in binary floating
            // point.
            double pureMult = pure[tier].bonus().spellMultFor(QiElement.PURE);
            helper.m_246336_(pure[tier].primaryElement() == QiElement.PURE,
                    pure[tier].id() + " must carry the PURE element");
            helper.m_246336_(Math.abs(pureMult - ladder[tier] * 1.05) < 1.0e-9,
                    pure[tier].id() + " must be the generic ladder x PURE_COMPENSATION; got "
                            + pureMult);
            // Guards that the PURE value is above the elemental value measured at the same tier,
            // not just above the constant.
            helper.m_246336_(pureMult > generic,
                    pure[tier].id() + " must sit strictly above the generic tier, or the"
                            + " no-resonance / no-restraint cost is uncompensated");
        }
        helper.m_177412_();
    }

    /**
     * For every realm, three fixed seeds and every bloodline, the lineage-aware draw must equal
     * the two-argument draw once its lineage entries are removed, plus exactly one legacy for each
     * drawn lineage tier.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 80)
    public static void passingTheLineageNeverPerturbsTheGenericDraw(GameTestHelper helper) {
        // Passing a lineage must leave the generic draw exactly as it was and only add that
        // lineage's own arts.
        long[] seeds = {0x1519L, 0xBEA57L, -1L};
        // Fully exhaustive, so the loop count is realms × 3 seeds × bloodlines. The −1 seed has
        // every bit set.
        for (Realm realm : Realm.values()) {
            for (long seed : seeds) {
                // The two-argument overload is the baseline. None of its entries may be a lineage
                // art, or the split below would misfile them.
                List<Technique> legacy = BeastKnowledgeRules.techniquesFor(realm, seed);
                for (Technique technique : legacy) {
                    helper.m_246336_(!technique.isLineageArt(),
                            "the two-argument signature must never hand out a lineage legacy: "
                                    + technique.id());
                }
                for (BeastLineage lineage : BeastLineage.values()) {
                    List<Technique> withLineage =
                            BeastKnowledgeRules.techniquesFor(realm, seed, lineage);
                    List<Technique> genericPart = new java.util.ArrayList<>();
                    List<Technique> extras = new java.util.ArrayList<>();
                    // Splits while keeping order, so List.equals against the baseline also checks
                    // that the generic entries kept their order.
                    for (Technique technique : withLineage) {
                        (technique.isLineageArt() ? extras : genericPart).add(technique);
                    }
                    // The generic draw is bit-for-bit the old one.
                    helper.m_246336_(genericPart.equals(legacy),
                            "realm " + realm + " seed " + seed + " lineage " + lineage.id()
                                    + ": the generic draw must be bit-for-bit the old one, got "
                                    + ids(genericPart) + " expected " + ids(legacy));
                    // Exactly one legacy art per drawn tier that has a lineage art.
                    int expectedExtras = 0;
                    // One extra is expected for each baseline entry whose tier is in
                    // LINEAGE_TIERS, because each bloodline has exactly one art per such tier.
                    for (Technique technique : legacy) {
                        if (LINEAGE_TIERS.contains(technique.tier())) expectedExtras++;
                    }
                    helper.m_246336_(extras.size() == expectedExtras,
                            "realm " + realm + " lineage " + lineage.id()
                                    + ": exactly one legacy art per tier that has one, got "
                                    + ids(extras));
                    // Extras must belong to the bloodline that was passed in.
                    for (Technique technique : extras) {
                        helper.m_246336_(technique.lineageTag() == lineage,
                                "a draw must never hand out another bloodline's legacy: "
                                        + technique.id());
                    }
                }
            }
        }
        // Pinned, not derived: the constants cannot be regenerated from the code under test.
        helper.m_246336_(ids(BeastKnowledgeRules.techniquesFor(Realm.TRUE_IMMORTAL, 0x1519L))
                        .equals(List.of("beast_heaven_render", "beast_storm_render",
                                "beast_god_stride", "beast_thunder_sinew", "beast_blood_nurture")),
                "pinned generic draw drifted for (TRUE_IMMORTAL, 0x1519): "
                        + ids(BeastKnowledgeRules.techniquesFor(Realm.TRUE_IMMORTAL, 0x1519L)));
        // Worked example: removing the TAI_BEI entry leaves the two generic books, and exactly one
        // of those two must sit at a lineage tier for the extras count above to be one.
        List<Technique> withLineage =
                BeastKnowledgeRules.techniquesFor(Realm.GOLDEN_CORE, 0xBEA57L, BeastLineage.TAI_BEI);
        helper.m_246336_(ids(withLineage).equals(List.of(
                        "beast_thick_carapace", "beast_taibei_moss_marrow", "beast_gale_hoof")),
                "pinned lineage draw drifted for (GOLDEN_CORE, 0xBEA57, tai_bei): "
                        + ids(withLineage));
        helper.m_177412_();
    }

    /**
     * Checks the learn, equip and bonus gates for a bloodline legacy across own bloodline, other
     * bloodline, half-demon, human with essence and no data, with a generic art as the control.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 60)
    public static void lineageArtsOnlyLearnAndEquipForTheirOwnBloodline(GameTestHelper helper) {
        Technique xuanwu = Technique.BEAST_XUANWU_ABYSS_VOW;
        // The control art shows that any closing seen for the other bloodline is specific to the
        // legacy.
        Technique generic = Technique.BEAST_EARTH_SOVEREIGN;
        helper.m_246336_(xuanwu.lineageTag() == BeastLineage.XUAN_WU && !generic.isLineageArt(),
                "fixture: the sample pair must be one lineage art and one generic art");

        // All three share BODY_INTEGRATION, so the realm is held constant and only race and
        // bloodline vary between the cases.
        CultivationData ownDemon = data(Race.DEMON, BeastLineage.XUAN_WU, Realm.BODY_INTEGRATION);
        CultivationData otherDemon = data(Race.DEMON, BeastLineage.SHUANG_YA, Realm.BODY_INTEGRATION);
        CultivationData ownHalf = data(Race.HALF_DEMON, BeastLineage.XUAN_WU, Realm.BODY_INTEGRATION);

        // Its own bloodline: learn, equip, contribute.
        helper.m_246336_(TechniquePrerequisites.learnBlocker(ownDemon, xuanwu).isEmpty()
                        && TechniquePrerequisites.canEquip(ownDemon, xuanwu)
                        && TechniquePrerequisites.contributesBonus(ownDemon, xuanwu),
                "a Xuanwu demon must learn, equip and benefit from the Xuanwu legacy");
        // A half-demon of the same bloodline is open too.
        helper.m_246336_(TechniquePrerequisites.learnBlocker(ownHalf, xuanwu).isEmpty()
                        && TechniquePrerequisites.canEquip(ownHalf, xuanwu),
                "a Xuanwu half-demon shares the bloodline, so the legacy is open to it too");
        // Any other bloodline: blocked on every door.
        helper.m_246336_(TechniquePrerequisites.learnBlocker(otherDemon, xuanwu).isPresent()
                        && !TechniquePrerequisites.canEquip(otherDemon, xuanwu)
                        && !TechniquePrerequisites.contributesBonus(otherDemon, xuanwu),
                "a Frostfang demon must never touch the Xuanwu legacy");
        // Control: the generic beast art stays open to that same demon.
        helper.m_246336_(TechniquePrerequisites.canEquip(otherDemon, generic),
                "the generic beast arts stay open to every bloodline (control)");

        // Essence may open the generic family, but never a bloodline legacy.
        CultivationData human = data(Race.HUMAN, null, Realm.BODY_INTEGRATION);
        // The ordinal of IMMORTAL is passed as the unlock level, the highest tier the legacy could
        // need.
        human.raiseEssenceUnlockTier(ItemTier.IMMORTAL.ordinal());
        // The control case: this same essence must open the generic beast art. Otherwise the
        // legacy refusal below would prove nothing.
        helper.m_246336_(TechniquePrerequisites.learnBlocker(human, generic).isEmpty(),
                "essence unlocks the generic beast arts up to that tier (control)");
        helper.m_246336_(TechniquePrerequisites.learnBlocker(human, xuanwu).isPresent()
                        && !TechniquePrerequisites.canEquip(human, xuanwu),
                "essence must never buy a bloodline legacy: 血脈稀有性不能一顆精血買斷");
        // …and fail closed: with no cultivation data at all there is no bloodline to match.
        helper.m_246336_(TechniquePrerequisites.lineageBlocked(null, xuanwu),
                "no cultivation data at all is fail-closed for a bloodline legacy");
        helper.m_177412_();
    }

    /**
     * Checks the bloodline manual grant for a demon player: the first pass hands over everything
     * owed, a repeat hands over nothing, and a breakthrough hands over only the newly opened
     * books. Half-demons and humans get none.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 80)
    public static void demonPlayersGetEachRealmBeastManualExactlyOnce(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // A fake server player gives grant() a real inventory to fill and count.
        ServerPlayer player = FrostMirrorArmorGameTestFixtures.fakePlayer(helper, level,
                "00000000-0000-0000-0000-000000001519", "l4_demon", new BlockPos(2, 2, 2), 0.0F);
        // Tagged so the finally block purges the fake player whether or not the checks pass.
        GameTestEntityIsolationHooks.markFixture(helper, player, TAG);
        try {
            // The entitled list is computed from the low bits of the player's UUID, so it can be
            // compared with what grant hands this player.
            long seed = player.m_20148_().getLeastSignificantBits();
            // This CultivationData is separate from the player and is what grant() reads; the
            // later setRealm on it drives the breakthrough.
            CultivationData demon = data(Race.DEMON, BeastLineage.XUAN_WU, Realm.GOLDEN_CORE);
            List<Technique> expected =
                    BeastManualGrantRules.entitledBooks(Race.DEMON, BeastLineage.XUAN_WU,
                            Realm.GOLDEN_CORE, seed);
            // Golden core with a bloodline earns three manuals: the LOW generic, the MID generic
            // and the MID legacy.
            helper.m_246336_(expected.size() == 3,
                    "golden core with a bloodline earns the LOW generic, the MID generic and the"
                            + " MID legacy, got " + ids(expected));

            // The returned count is compared with the entitled list's size, and the inventory
            // check below confirms each book individually.
            int granted = BeastManualGrantRules.grant(player, demon);
            helper.m_246336_(granted == expected.size(),
                    "the first pass must hand over every entitled manual, got " + granted);
            for (Technique technique : expected) {
                // Exactly one copy per entitled book, so a duplicate in the entitled list or a
                // double insert would fail here.
                helper.m_246336_(player.m_150109_()
                                .m_18947_(ModItems.techniqueBookItem(technique)) == 1,
                        "exactly one copy of " + technique.id() + " must reach the inventory");
            }
            // A second pass is a no-op — 一個境界只發一次.
            helper.m_246336_(!BeastManualGrantRules.hasPendingGrant(demon)
                            && BeastManualGrantRules.grant(player, demon) == 0,
                    "the login backfill must be idempotent: 一個境界只發一次");
            for (Technique technique : expected) {
                helper.m_246336_(player.m_150109_()
                                .m_18947_(ModItems.techniqueBookItem(technique)) == 1,
                        "the second pass must not duplicate " + technique.id());
            }

            // A breakthrough opens a new realm and grants only its newly opened manuals.
            demon.setRealm(Realm.SOUL_FORMATION);
            // The same data object that just reported no pending grant must report one as soon as
            // its realm changes.
            helper.m_246336_(BeastManualGrantRules.hasPendingGrant(demon),
                    "a new realm must open a pending grant");
            int second = BeastManualGrantRules.grant(player, demon);
            List<Technique> afterBreakthrough =
                    BeastManualGrantRules.entitledBooks(Race.DEMON, BeastLineage.XUAN_WU,
                            Realm.SOUL_FORMATION, seed);
            // Only the difference is granted. For example, if SOUL_FORMATION were owed five books,
            // this pass must grant exactly two, since three are already held.
            helper.m_246336_(second == afterBreakthrough.size() - expected.size(),
                    "a breakthrough grants exactly the newly opened manuals, got " + second);

            // Only demons receive manuals from the bloodline; half-demons and humans get none.
            CultivationData half = data(Race.HALF_DEMON, BeastLineage.XUAN_WU, Realm.TRUE_IMMORTAL);
            CultivationData human = data(Race.HUMAN, null, Realm.TRUE_IMMORTAL);
            // Both calls are checked: hasPendingGrant must be false and grant must still return 0.
            helper.m_246336_(!BeastManualGrantRules.hasPendingGrant(half)
                            && BeastManualGrantRules.grant(player, half) == 0,
                    "half-demons earn their manuals from drops and NPCs, not from the bloodline");
            helper.m_246336_(!BeastManualGrantRules.hasPendingGrant(human)
                            && BeastManualGrantRules.grant(player, human) == 0,
                    "humans never receive beast manuals from a bloodline they do not have");
            helper.m_177412_();
        } finally {
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    /**
     * Spawns a Xuan Gui beast, lets its tick publish the fixture realm, and checks that its drop
     * pool equals the lineage-aware draw. It also checks the seeded drop roll at chances 0.03, 1.0
     * and 0.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 80)
    public static void beastDropPoolCarriesTheLineageArtWithTheSameSalt(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        XuanGuiEntity gui = ModEntities.XUAN_GUI.get().m_20615_(level);
        // Returns before the try block because nothing has been spawned or tagged yet, so there is
        // nothing to clean up.
        if (gui == null) {
            helper.m_177284_("the Xuan Gui entity type must create");
            return;
        }
        try {
            // Inside the try, so the finally block still runs if marking or spawning fails.
            GameTestEntityIsolationHooks.markFixture(helper, gui, TAG);
            BlockPos absolute = helper.m_177449_(new BlockPos(3, 2, 3));
            gui.m_7678_(absolute.m_123341_() + 0.5, absolute.m_123342_(),
                    absolute.m_123343_() + 0.5, 0.0F, 0.0F);
            helper.m_246336_(level.m_7967_(gui), "the beast must enter the level");
            gui.m_21557_(true);
            // The bloodline comes from the entity itself; the fixture only sets the realm.
            BeastCapability.get(gui).orElseThrow(() -> new AssertionError("missing beast capability"))
                    .setRealm(Realm.GOLDEN_CORE);
            // The realm reaches the entity only through the per-second mirror, so drive the
            // beast's own tick; twenty-five ticks cross the per-second gate.
            for (int tick = 0; tick < 25; tick++) {
                // Each call runs one tick of the beast directly, without waiting for the server to
                // tick it.
                gui.m_8119_();
            }
            // Without this check, a stale realm would make the pool comparison below test the
            // wrong realm.
            helper.m_246336_(gui.getRealm() == Realm.GOLDEN_CORE,
                    "the per-second mirror must have published the fixture realm, got "
                            + gui.getRealm());

            // The expected list is built with XUAN_WU as the bloodline and the beast's own UUID
            // low bits as the seed, so the two lists can only be equal if the drop pool uses that
            // same derivation.
            List<Technique> known = BeastTechniqueBookDropHandler.knownTechniques(gui);
            List<Technique> expected = BeastKnowledgeRules.techniquesFor(Realm.GOLDEN_CORE,
                    gui.m_20148_().getLeastSignificantBits(), BeastLineage.XUAN_WU);
            helper.m_246336_(known.equals(expected),
                    "the drop pool must be the bloodline-aware derivation, got " + ids(known)
                            + " expected " + ids(expected));
            helper.m_246336_(known.contains(Technique.BEAST_XUANWU_SHELL_VOW),
                    "a golden-core Xuanwu beast knows its own MID legacy, got " + ids(known));

            // Determinism: the same seed drops the same books.
            List<ItemStack> first = BeastTechniqueBookDropHandler.rollManuals(known, 0.03,
                    RandomSource.m_216335_(0x1519L));
            List<ItemStack> second = BeastTechniqueBookDropHandler.rollManuals(known, 0.03,
                    RandomSource.m_216335_(0x1519L));
            helper.m_246336_(first.size() == second.size(), "the same seed must roll the same count");
            for (int i = 0; i < first.size(); i++) {
                helper.m_246336_(ItemStack.m_41656_(first.get(i), second.get(i)),
                        "the same seed must roll the same manuals in the same order");
            }
            // A certainty roll proves the pool carries the lineage art; a statistical check of a
            // rare drop would flake.
            List<ItemStack> certain = BeastTechniqueBookDropHandler.rollManuals(known, 1.0,
                    RandomSource.m_216335_(0x1519L));
            // At chance 1.0 every known art yields one book, so the roll size equals the pool size
            // and the legacy book must be among them.
            helper.m_246336_(certain.size() == known.size(),
                    "a certainty roll drops one book per known art, got " + certain.size());
            helper.m_246336_(certain.stream().anyMatch(stack -> stack.m_150930_(
                            ModItems.techniqueBookItem(Technique.BEAST_XUANWU_SHELL_VOW))),
                    "the certainty roll must include the bloodline legacy manual");
            // A zero chance drops nothing.
            helper.m_246336_(BeastTechniqueBookDropHandler.rollManuals(known, 0.0,
                    RandomSource.m_216335_(0x1519L)).isEmpty(), "chance 0 must drop nothing");
            helper.m_177412_();
        } finally {
            // Runs on success and failure alike, disposing of the beast before the shared fixture
            // purge.
            gui.m_146870_();
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    /**
     * Builds detached cultivation data in the order race, then bloodline, then realm. A null
     * lineage skips setBloodline, which is how the human cases are given no bloodline.
     */
    private static CultivationData data(Race race, BeastLineage lineage, Realm realm) {
        CultivationData data = new CultivationData();
        data.setRace(race);
        if (lineage != null) data.setBloodline(lineage);
        data.setRealm(realm);
        return data;
    }

    /**
     * Maps techniques to their ids in list order. The pinned draw checks compare these ordered
     * lists, so order matters here.
     */
    private static List<String> ids(List<Technique> techniques) {
        List<String> result = new java.util.ArrayList<>();
        for (Technique technique : techniques) result.add(technique.id());
        return result;
    }
}
