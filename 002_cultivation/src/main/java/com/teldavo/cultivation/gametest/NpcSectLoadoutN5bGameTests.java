/*
 * Game tests that spawn wandering cultivator NPCs in a live server level and check three things:
 * sect armor uniforms, the ban on Four Symbols armor for sect members, and Maoshan's lightning
 * bias and realm-dependent swords. Each test builds isolated sect records in SectSavedData. NPCs
 * are spawned either through the production settlement spawner or by finalizing fresh entities
 * with a forced realm, a fixed UUID and a seeded random source, so the same draws repeat on every
 * run. Shared helpers recompute the expected armor tier, sword family and knowledge from the rule
 * classes the entities use, and they compare sampled rates against a six-sigma binomial band plus
 * a fixed margin. Sect records, NPCs and provisional name reservations belong to the level's saved
 * data rather than to the test, so each test removes them whether its assertions pass or throw.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.SpiritRootBonusHelper;
import com.teldavo.cultivation.cultivation.equipment.EquipmentSet;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.refining.ArtifactUpgradeRegistry;
import com.teldavo.cultivation.cultivation.sect.CultivatorNameSavedData;
import com.teldavo.cultivation.cultivation.sect.SectAlignment;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellElement;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.cultivation.technique.TechniqueLoadoutRules;
import com.teldavo.cultivation.entity.npc.NpcEquipmentRules;
import com.teldavo.cultivation.entity.npc.NpcSectLoadoutRules;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.BloodCultivationArtHandler;
import com.teldavo.cultivation.item.armor.SetArmorItem;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.util.CultivationRandomPools;
import com.teldavo.cultivation.worldgen.SectSettlementFeature;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Sect loadout acceptance in a real level: sect uniforms, the Four Symbols
 * restriction and Maoshan's lightning weighting and boundary swords.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class NpcSectLoadoutN5bGameTests {

    /**
     * All three tests run in this one batch on the same empty template; each removes its own sect
     * records and NPCs before it finishes, so later tests start without leftovers.
     */
    private static final String BATCH = "npcGrandBatchN5bBatch";
    private static final String TEMPLATE = "sect_cleanup_empty";
    /**
     * Draws per realm for the Four Symbols rate check. At an expected 0.02, assertRate's sigma is
     * sqrt(0.02*0.98/100000) ≈ 0.000443. Six sigma plus RATE_MARGIN gives about 0.0032, so a pass
     * needs roughly 1,684 to 2,316 hits.
     */
    private static final int RATE_SAMPLES = 100_000;
    /**
     * Number of weighted orders drawn per first-pick check. Each order uses its own source seeded
     * with the base seed plus the sample index.
     */
    private static final int WEIGHT_SAMPLES = 50_000;
    /**
     * Absolute slack added on top of six sigma in assertRate, so a narrow sigma alone cannot fail
     * a rate that is off only by rounding-sized amounts.
     */
    private static final double RATE_MARGIN = 0.0005D;

    /**
     * Holds only static test methods and helpers, so no instance is ever made.
     */
    private NpcSectLoadoutN5bGameTests() {
    }

    /**
     * Covers every faction/family pair through the production sect spawner.
     * Righteous Taixuan and Maoshan sects additionally get a wrong-family
     * master that the production identity reconciler must repair.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 200)
    public static void generatedSectsPersistAlignmentLegalUniformArmorAcrossMembers(GameTestHelper helper) {
        // Sect records created here go into the level's live saved data, which is why each one is
        // removed in a finally block below.
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        // The template-relative point is converted to absolute coordinates. Every sect center and
        // NPC position in this test derives from it.
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        // The seed is incremented after each use, so each sect creation and each master and
        // servant spawn, across every alignment and family pair, gets a distinct seed that reruns
        // repeat exactly.
        long seed = 5635483442877122127L;
        for (SectAlignment alignment : SectAlignment.values()) {
            // Each alignment is paired with every family in its allowlist, so the nested loops
            // visit each legal faction and family pair once.
            for (var expectedSet : NpcSectLoadoutRules.allowedArmorSets(alignment)) {
                long creationSeed = seed++;
                // Before any override, the new sect must already hold the family that
                // chooseSectArmorSet derives from its own alignment and this creation seed.
                var sect = data.createIsolatedGeneratedSectForGameTest(
                        level, creationSeed, center, false, 64);
                helper.m_246336_(sect.npcUniformArmorSet()
                                == NpcSectLoadoutRules.chooseSectArmorSet(sect.alignment, creationSeed),
                        "Sect creation must freeze its deterministic alignment-legal family");
                // Forcing alignment and family lets the current loop pair be tested regardless of
                // what creation chose. The check that follows also confirms that the allowlist
                // never offers Four Symbols.
                data.setAlignmentForGameTest(sect.id, alignment);
                data.setNpcUniformArmorSetForGameTest(sect.id, expectedSet);
                helper.m_246336_(sect.alignment == alignment
                                && sect.npcUniformArmorSet() == expectedSet
                                && NpcSectLoadoutRules.isAllowedArmorSet(alignment, expectedSet)
                                && expectedSet != EquipmentSet.FOUR_SYMBOLS,
                        "Generated sect uniform must use the exact faction allowlist");

                // Collects the spawned pair so the finally block can discard them and release
                // their names.
                List<WanderingCultivatorEntity> spawned = new ArrayList<>();
                try {
                    // Master and servant stand one block to either side of the center, and each
                    // consumes the next seed.
                    WanderingCultivatorEntity master = spawnSectNpc(
                            helper, level, data, sect, SectRole.MASTER, center.m_7918_(-1, 0, 0), seed++);
                    WanderingCultivatorEntity servant = spawnSectNpc(
                            helper, level, data, sect, SectRole.SERVANT, center.m_7918_(1, 0, 0), seed++);
                    spawned.add(master);
                    spawned.add(servant);

                    // Both roles, not only the master, must wear all four pieces of the family at
                    // the tier recomputed from their own UUID, realm and sect id.
                    assertCompleteUniform(helper, master, expectedSet);
                    assertCompleteUniform(helper, servant, expectedSet);
                    helper.m_246336_(master.getSectUniformArmorSet() == expectedSet
                                    && servant.getSectUniformArmorSet() == expectedSet,
                            "Every member must retain the same local uniform identity");

                    // Only righteous Taixuan and Maoshan sects get the repair scenario. The master
                    // is deliberately put out of step, and the production reconciler must restore
                    // it.
                    if (alignment == SectAlignment.RIGHTEOUS
                            && (expectedSet == EquipmentSet.TAIXUAN
                            || expectedSet == EquipmentSet.MAOSHAN)) {
                        // The substitute family always differs from the expected one: TAIXUAN
                        // becomes TAISU, and MAOSHAN becomes TAIXUAN.
                        var wrongSet = expectedSet == EquipmentSet.TAIXUAN
                                ? EquipmentSet.TAISU : EquipmentSet.TAIXUAN;
                        // Membership is blanked and then assigned again as master. Afterwards
                        // every armor slot is filled with low-tier pieces of the wrong family,
                        // which gives the reconciler a full uniform to replace.
                        master.assignSectMembership("", "", SectRole.NONE, null,
                                null, null, null, false);
                        master.assignSectMembership(sect.id, sect.name, SectRole.MASTER,
                                sect.center, null, null, null, false);
                        for (EquipmentSlot slot : NpcEquipmentRules.armorOrder()) {
                            master.m_8061_(slot, uniformArmorStack(wrongSet, ItemTier.LOW, slot));
                        }
                        if (expectedSet == EquipmentSet.MAOSHAN) {
                            // A non-default weapon must give way to the
                            // creation-time Maoshan sword during repair.
                            master.m_8061_(EquipmentSlot.MAINHAND,
                                    new ItemStack(Items.f_42388_));
                        }
                        // After reconciling, the master must again wear the expected family. A
                        // Maoshan master must also hold the creation-time sword for its realm:
                        // peach_sword below the high-realm boundary and thunderstruck_peach_sword
                        // at or above it.
                        master.reconcileSectLoadoutIdentityForGameTest(level);
                        assertCompleteUniform(helper, master, expectedSet);
                        if (expectedSet == EquipmentSet.MAOSHAN) {
                            assertWeaponFamily(helper, master, NpcSectLoadoutRules.isHighRealm(master.getRealm())
                                    ? "thunderstruck_peach_sword" : "peach_sword");
                        }
                    }

                    // The live data is written to a fresh tag and loaded into a separate instance.
                    // This checks persistence of the uniform family without reloading the level's
                    // own saved data.
                    var restored = SectSavedData.load(data.m_7176_(new CompoundTag()));
                    var restoredSet = restored.byId(sect.id)
                            .map(SectSavedData.SectRecord::npcUniformArmorSet)
                            .orElse(null);
                    helper.m_246336_(restoredSet == expectedSet,
                            "A sect uniform family must survive SavedData round-trip");
                } finally {
                    // Item entities within four blocks of each NPC are discarded. Drops from this
                    // iteration therefore cannot linger around the shared center when the next
                    // pair spawns there.
                    for (var npc : spawned) {
                        level.m_45976_(ItemEntity.class,
                                npc.m_20191_().m_82400_(4.0D)).forEach(Entity::m_146870_);
                    }
                    // Member cleanup runs while the sect record still exists, and only then is the
                    // record itself dropped.
                    cleanup(data, spawned);
                    data.removeGeneratedSectRecordForGameTest(sect.id);
                }
            }
        }

        // A separate sect stands in for data saved before the uniform family was stored. Both
        // uniform keys are stripped from its row in a saved image, and loading must derive a
        // family on its own.
        var legacy = data.createIsolatedGeneratedSectForGameTest(
                level, 5635483404071289155L, center, false, 64);
        try {
            CompoundTag legacyImage = data.m_7176_(new CompoundTag());
            // Only the row whose id matches the legacy sect is altered; every other row in the
            // image stays as saved.
            for (Tag value : legacyImage.m_128437_("sects", 10)) {
                CompoundTag row = (CompoundTag) value;
                if (legacy.id.equals(row.m_128461_("id"))) {
                    row.m_128473_("npcUniformArmorSet");
                    row.m_128473_("npcUniformArmorSetSchemaVersion");
                }
            }
            var migrated = SectSavedData.load(legacyImage);
            // The expected result uses the same literal seed the legacy sect was created with, so
            // the migration must match the creation-time choice for that alignment.
            var expectedMigration =
                    NpcSectLoadoutRules.chooseSectArmorSet(legacy.alignment, 5635483404071289155L);
            helper.m_246336_(migrated.byId(legacy.id)
                            .map(SectSavedData.SectRecord::npcUniformArmorSet).orElse(null)
                            == expectedMigration,
                    "An old sect must receive one deterministic faction-legal uniform family");
        } finally {
            data.removeGeneratedSectRecordForGameTest(legacy.id);
        }
        // Reached only when every pair and the migration check passed, because any failed
        // assertion throws before this point.
        helper.m_177412_();
    }

    /**
     * Four Symbols is rolled at two percent only for natural wanderers of Soul
     * Formation and above; generated sect members must never wear it.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 200)
    public static void fourSymbolsIsSectForbiddenAndTwoPercentOnlyFromSoulFormationWanderers(
            GameTestHelper helper) {
        for (Realm realm : Realm.values()) {
            // Each realm gets its own fixed seed, so the hit count for a realm repeats exactly
            // between runs.
            RandomSource random = RandomSource.m_216335_(5635483378470179328L + realm.ordinal());
            long hits = 0L;
            for (int sample = 0; sample < RATE_SAMPLES; sample++) {
                if (NpcSectLoadoutRules.rollsFourSymbolsWanderer(
                        realm, MobSpawnType.NATURAL, random)) hits++;
            }
            // Realms below the high-realm boundary must produce zero hits. Realms at or above it
            // must match 0.02 within assertRate's band, and their observed share is logged.
            if (!NpcSectLoadoutRules.isHighRealm(realm)) {
                helper.m_246336_(hits == 0L,
                        realm.id() + " must never roll Four Symbols below Soul Formation");
            } else {
                assertRate(helper, realm.id() + " Four Symbols", hits, RATE_SAMPLES, 0.02D);
                TeldavoCultivationMod.LOGGER.info("[N5B] four_symbols realm={} hits={} samples={} share={}",
                        realm.id(), hits, RATE_SAMPLES, hits / (double) RATE_SAMPLES);
            }
            // The spawn type alone must block the roll. A STRUCTURE spawn is tried once per realm,
            // high realms included, and must never roll Four Symbols.
            helper.m_246336_(!NpcSectLoadoutRules.rollsFourSymbolsWanderer(
                            realm, MobSpawnType.STRUCTURE, RandomSource.m_216335_(realm.ordinal())),
                    "STRUCTURE spawns must never enter the Four Symbols roll");
        }
        for (ItemTier tier : ItemTier.values()) {
            // For each tier, the shared armor pool must still hold Four Symbols pieces. The NPC
            // filter over that pool must leave a non-empty list that contains none of them, so the
            // filter selects from the pool rather than deleting entries from it.
            List<Item> centralArmor = CultivationRandomPools.armorItemsForTier(tier);
            List<Item> genericArmor = centralArmor.stream()
                    .filter(NpcSectLoadoutRules::isGenericNpcArmorCandidate)
                    .toList();
            helper.m_246336_(centralArmor.stream().anyMatch(item ->
                                    item instanceof SetArmorItem armor
                                            && armor.setPiece().set() == EquipmentSet.FOUR_SYMBOLS)
                            && !genericArmor.isEmpty()
                            && genericArmor.stream().noneMatch(item ->
                                    item instanceof SetArmorItem armor
                                            && armor.setPiece().set() == EquipmentSet.FOUR_SYMBOLS),
                    tier.id() + " NPC filtering must exclude Four Symbols without deleting chest-pool entries");
        }

        ServerLevel level = helper.m_177100_();
        Realm rareRealm = Realm.SOUL_FORMATION;
        // A UUID is searched for whose UUID-and-realm random source passes the rare roll, so the
        // spawned wanderer is expected to come out in Four Symbols.
        UUID rareId = findFourSymbolsUuid(rareRealm);
        WanderingCultivatorEntity wanderer = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        helper.m_246336_(wanderer != null, "Expected a Four Symbols wanderer fixture");
        // The UUID is set before spawn finalization because the armor roll and its tier are
        // derived from it.
        wanderer.m_20084_(rareId);
        // forcedRealmId in the spawn tag pins the realm, so the rare roll and its tier are both
        // evaluated at Soul Formation.
        CompoundTag forced = new CompoundTag();
        forced.m_128359_("forcedRealmId", rareRealm.id());
        wanderer.m_6518_(level, level.m_6436_(helper.m_177449_(BlockPos.f_121853_)),
                MobSpawnType.NATURAL, null, forced);
        // Releases the provisional name reservations listed for this fixture, so it leaves no
        // names held in the level's name data.
        releaseProvisionalName(level, wanderer);
        // assertCompleteUniform replays the same UUID-derived roll and tier draw, so this checks
        // both the family and the tier.
        assertCompleteUniform(helper, wanderer, EquipmentSet.FOUR_SYMBOLS);

        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        // A righteous Taixuan sect gives the member a known legal uniform against which the Four
        // Symbols ban is tested.
        var sect = data.createIsolatedGeneratedSectForGameTest(
                level, 22013607164592980L, center, false, 64);
        data.setAlignmentForGameTest(sect.id, SectAlignment.RIGHTEOUS);
        data.setNpcUniformArmorSetForGameTest(sect.id, EquipmentSet.TAIXUAN);
        WanderingCultivatorEntity member = spawnSectNpc(
                helper, level, data, sect, SectRole.MASTER, center, 5635483434320222030L);
        try {
            assertCompleteUniform(helper, member, EquipmentSet.TAIXUAN);
            helper.m_246336_(member.getSectUniformArmorSet() != EquipmentSet.FOUR_SYMBOLS,
                    "A generated sect member must never retain Four Symbols");

            // This copy of the worn chest piece is the reference that every later step compares
            // against.
            ItemStack uniformChest = member.m_6844_(EquipmentSlot.CHEST).m_41777_();
            // An Immortal-tier piece shows that a higher tier does not lift the ban. An empty
            // stack would mean the pool has no such piece, and the next assertion rejects that
            // case.
            ItemStack forbiddenChest = uniformArmorStack(
                    EquipmentSet.FOUR_SYMBOLS, ItemTier.IMMORTAL, EquipmentSlot.CHEST);
            helper.m_246336_(!forbiddenChest.m_41619_(), "Expected an Immortal Four Symbols gift fixture");

            // Automatic inventory equipment must not replace the uniform
            // with Four Symbols, even at a higher tier.
            member.m_35311_().m_6836_(0, forbiddenChest.m_41777_());
            // The auto-equip pass must change nothing: it reports zero, the chest still matches
            // the uniform copy, and slot 0 still holds the Four Symbols piece.
            helper.m_246336_(member.reconcileEquipmentFromInventory() == 0
                            && ItemStack.m_150942_(uniformChest, member.m_6844_(EquipmentSlot.CHEST))
                            && ItemStack.m_150942_(forbiddenChest, member.m_35311_().m_8020_(0)),
                    "A sect member must reject Four Symbols from inventory auto-equip");
            // Emptying slot 0 keeps the leftover copy from satisfying the container search in the
            // gift check below.
            member.m_35311_().m_6836_(0, ItemStack.f_41583_);

            // The gift must be accepted into the container, yet the worn chest must stay the
            // uniform piece.
            helper.m_246336_(member.acceptEquipmentGift(forbiddenChest)
                            && ItemStack.m_150942_(uniformChest, member.m_6844_(EquipmentSlot.CHEST))
                            && containerContains(member, forbiddenChest),
                    "A Four Symbols gift may be carried but must never be worn by a sect member");

            // Indexed by tier ordinal, so the array holds one expected drop chance per tier in
            // declaration order. Each chance is compared with close's 1e-9 tolerance against the
            // equipment drop rule for a Four Symbols chest piece.
            double[] expectedDrops = {0.08D, 0.065D, 0.05D, 0.04D, 0.03D};
            for (ItemTier tier : ItemTier.values()) {
                ItemStack source = uniformArmorStack(
                        EquipmentSet.FOUR_SYMBOLS, tier, EquipmentSlot.CHEST);
                helper.m_246336_(!source.m_41619_()
                                && close(NpcEquipmentRules.equipmentDropChance(source),
                                expectedDrops[tier.ordinal()]),
                        tier.id() + " N5a equipment drop chance must remain frozen");
            }

            // Directly equipped Four Symbols must be removed by the server
            // tick and dropped nearby rather than deleted.
            member.m_8061_(EquipmentSlot.CHEST, forbiddenChest.m_41777_());
            // The check waits 25 ticks so the server tick has had time to strip the directly
            // equipped piece. From here on, the callback's finally block owns all cleanup, whether
            // its assertions pass or throw.
            helper.m_177306_(25L, () -> {
                try {
                    assertCompleteUniform(helper, member, EquipmentSet.TAIXUAN);
                    helper.m_246336_(level.m_45976_(ItemEntity.class,
                                    member.m_20191_().m_82400_(4.0D)).stream()
                                    .anyMatch(drop -> ItemStack.m_150942_(
                                            forbiddenChest, drop.m_32055_())),
                            "The server invariant must remove directly equipped Four Symbols without deleting it");
                    // Success is reported only inside the delayed callback, after the removed
                    // piece has been found as a nearby drop.
                    helper.m_177412_();
                } finally {
                    level.m_45976_(ItemEntity.class,
                            member.m_20191_().m_82400_(4.0D)).forEach(Entity::m_146870_);
                    cleanup(data, List.of(member));
                    data.removeGeneratedSectRecordForGameTest(sect.id);
                    wanderer.m_146870_();
                }
            });
            return;
        } catch (RuntimeException failure) {
            // Reached when an assertion fails before the delayed check is scheduled. Cleanup
            // mirrors the callback's finally block, and the failure is then rethrown so the test
            // still fails.
            level.m_45976_(ItemEntity.class,
                    member.m_20191_().m_82400_(4.0D)).forEach(Entity::m_146870_);
            cleanup(data, List.of(member));
            data.removeGeneratedSectRecordForGameTest(sect.id);
            wanderer.m_146870_();
            throw failure;
        }
    }

    /**
     * Checks that every tier keeps mixed spell and technique pools, that the
     * Maoshan first pick weights lightning twelvefold, and that production
     * Maoshan members favor lightning spells and switch swords at the
     * Soul Formation boundary.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 200)
    public static void maoshanWeightsThunderWithoutEliminatingOthersAndUsesBoundarySwords(
            GameTestHelper helper) {
        // Every tier's spell pool and its filtered human-Dao technique pool must contain both
        // lightning and non-lightning entries. This gives the Maoshan weighting something to favor
        // and something it must keep.
        for (ItemTier tier : ItemTier.values()) {
            List<Spell> spellPool = CultivationRandomPools.npcLearnableSpellsForTier(tier);
            // The filter matches the one KnowledgeCounts and assertMaoshanKnowledge apply, so pool
            // checks and live-NPC tallies count the same kind of technique.
            List<Technique> techniquePool = CultivationRandomPools.techniquesForTier(tier).stream()
                    .filter(technique -> technique != Technique.FRAGMENT)
                    .filter(Technique::isHumanDao)
                    .toList();
            assertMixedPool(helper, tier.id() + " spell", spellPool,
                    spell -> spell.element() == SpellElement.LIGHTNING);
            assertMixedPool(helper, tier.id() + " technique", techniquePool,
                    technique -> technique.primaryElement() == QiElement.LIGHTNING);
        }

        // HIGH-tier spells stand in for all tiers in the first-pick check, which expects lightning
        // weighted twelve to one.
        List<Spell> representativeSpells =
                CultivationRandomPools.npcLearnableSpellsForTier(ItemTier.HIGH);
        assertWeightedFirstPick(helper, "high spell", representativeSpells,
                spell -> spell.element() == SpellElement.LIGHTNING, 5635483434320481356L);

        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        var sect = data.createIsolatedGeneratedSectForGameTest(
                level, 5635483408299676488L, center, false, 64);
        // The created sect is forced to righteous Maoshan, so every member spawned below receives
        // the Maoshan profile.
        data.setAlignmentForGameTest(sect.id, SectAlignment.RIGHTEOUS);
        data.setNpcUniformArmorSetForGameTest(sect.id, EquipmentSet.MAOSHAN);

        // Runs the paired statistical comparison of ordinary and Maoshan NPCs before the boundary
        // fixtures are made.
        assertProductionMaoshanShares(helper, level, sect);

        // NASCENT_SOUL and SOUL_FORMATION are expected to fall on opposite sides of the sword
        // boundary, as the peach_sword and thunderstruck_peach_sword checks below require.
        WanderingCultivatorEntity low = createMaoshanMember(
                helper, level, sect, Realm.NASCENT_SOUL, 5635483408484226817L);
        WanderingCultivatorEntity high = createMaoshanMember(
                helper, level, sect, Realm.SOUL_FORMATION, 5635483408416720712L);
        // Declared before the try so the finally block can discard the round-trip target whenever
        // it was created.
        WanderingCultivatorEntity restored = null;
        try {
            assertCompleteUniform(helper, low, EquipmentSet.MAOSHAN);
            assertCompleteUniform(helper, high, EquipmentSet.MAOSHAN);
            assertMaoshanKnowledge(helper, low);
            assertMaoshanKnowledge(helper, high);
            assertWeaponFamily(helper, low, "peach_sword");
            assertWeaponFamily(helper, high, "thunderstruck_peach_sword");
            helper.m_246336_(NpcSectLoadoutRules.HIGH_REALM_BOUNDARY == Realm.SOUL_FORMATION,
                    "The Maoshan sword boundary must remain Soul Formation");

            // The starting sword is copied before the realm advance so it can be found again in
            // the inventory after the upgrade.
            ItemStack originalLowSword = low.m_21205_().m_41777_();
            // Advancing to Soul Formation must swap the default peach_sword for the thunderstruck
            // one while keeping the old sword in the container.
            low.applySectCultivationSnapshot(Realm.SOUL_FORMATION, SubStage.EARLY, 0);
            assertWeaponFamily(helper, low, "thunderstruck_peach_sword");
            helper.m_246336_(containerContains(low, originalLowSword),
                    "A Maoshan boundary upgrade must preserve the replaced default sword in inventory");

            // A hand-equipped, non-default weapon must survive a later realm snapshot, and this
            // snapshot is already past the boundary.
            ItemStack playerChosenWeapon = new ItemStack(Items.f_42388_);
            low.m_8061_(EquipmentSlot.MAINHAND, playerChosenWeapon.m_41777_());
            low.applySectCultivationSnapshot(Realm.BODY_INTEGRATION, SubStage.EARLY, 0);
            helper.m_246336_(ItemStack.m_150942_(playerChosenWeapon, low.m_21205_()),
                    "A later Maoshan realm snapshot must preserve a player-chosen non-default weapon");

            // The high member is saved to a tag and loaded into a fresh entity. Its uniform
            // family, spell and technique id lists, and main-hand sword family must all match.
            CompoundTag image = high.m_20240_(new CompoundTag());
            restored = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
            helper.m_246336_(restored != null, "Expected a Maoshan NBT target");
            restored.m_20258_(image);
            helper.m_246336_(restored.getSectUniformArmorSet() == EquipmentSet.MAOSHAN
                            && restored.getSpellIds().equals(high.getSpellIds())
                            && restored.getTechniqueIds().equals(high.getTechniqueIds())
                            && ArtifactUpgradeRegistry.familyId(restored.m_21205_().m_41720_())
                            .equals(ArtifactUpgradeRegistry.familyId(high.m_21205_().m_41720_())),
                    "Maoshan uniform, knowledge and sword family must survive NBT round-trip");
        } finally {
            // The fixtures are discarded and the sect record removed even when an assertion above
            // throws.
            low.m_146870_();
            high.m_146870_();
            if (restored != null) restored.m_146870_();
            data.removeGeneratedSectRecordForGameTest(sect.id);
        }
        helper.m_177412_();
    }

    @SuppressWarnings("deprecation")
    private static WanderingCultivatorEntity spawnSectNpc(GameTestHelper helper, ServerLevel level,
            SectSavedData data, SectSavedData.SectRecord sect, SectRole role,
            BlockPos pos, long seed) {
        // Uses the production settlement spawner, so loadout rules apply the same way they do for
        // generated sect members.
        WanderingCultivatorEntity npc = SectSettlementFeature.spawnGeneratedSectNpcForGameTest(
                level, seed, sect, data, role, pos);
        helper.m_246336_(npc != null, "Production sect spawner must create " + role.id());
        // The assertion already fails on null. The explicit throw also guarantees callers never
        // receive null.
        if (npc == null) throw new IllegalStateException("Sect spawn failed");
        return npc;
    }

    @SuppressWarnings("deprecation")
    private static WanderingCultivatorEntity createMaoshanMember(GameTestHelper helper,
            ServerLevel level, SectSavedData.SectRecord sect, Realm realm, long uuidSuffix) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        helper.m_246336_(npc != null, "Expected a Maoshan member fixture");
        // Both the UUID and the entity's random seed come from uuidSuffix, so calls with the same
        // suffix produce the same spawn draws.
        npc.m_20084_(new UUID(5635483408299676488L, uuidSuffix));
        npc.m_217043_().m_188584_(uuidSuffix);
        CompoundTag forced = new CompoundTag();
        forced.m_128359_("forcedRealmId", realm.id());
        // STRUCTURE spawns never enter the Four Symbols roll, so the member cannot start in that
        // family.
        npc.m_6518_(level, level.m_6436_(helper.m_177449_(BlockPos.f_121853_)),
                MobSpawnType.STRUCTURE, null, forced);
        releaseProvisionalName(level, npc);
        // Membership is assigned first. The default loadout that follows must report that it
        // consumed the sect's creation-time loadout.
        npc.assignSectMembership(sect.id, sect.name, SectRole.OUTER_DISCIPLE,
                sect.center, null, null, null, false);
        helper.m_246336_(npc.applyInitialSectDefaultLoadout(sect.id, false),
                "Maoshan member must consume its creation-time default loadout");
        return npc;
    }

    @SuppressWarnings("deprecation")
    private static void assertProductionMaoshanShares(GameTestHelper helper,
            ServerLevel level, SectSavedData.SectRecord sect) {
        // Representative realms span the range on both sides of the Soul Formation boundary.
        List<Realm> representatives = List.of(
                Realm.QI_REFINING, Realm.GOLDEN_CORE, Realm.SOUL_FORMATION,
                Realm.BODY_INTEGRATION, Realm.TRUE_IMMORTAL);
        // Counts samples whose technique max-health multiplier actually changed, so the health
        // check is known to have seen a real transition.
        int healthMultiplierTransitions = 0;
        for (Realm realm : representatives) {
            KnowledgeCounts baseline = new KnowledgeCounts();
            KnowledgeCounts maoshan = new KnowledgeCounts();
            for (int sample = 0; sample < 64; sample++) {
                // The realm ordinal is shifted by 8, so each realm owns a block of 256 suffixes
                // and the 64 samples never collide across realms. For example, ordinal 2 with
                // sample 5 gives the base plus 517.
                long suffix = 5635483434186002944L + ((long) realm.ordinal() << 8) + sample;
                WanderingCultivatorEntity ordinary = createKnowledgeSampleNpc(
                        helper, level, realm, suffix);
                // The ordinary sample is tallied and discarded before its themed twin is created
                // from the same suffix. Both therefore start from the same UUID and random seed,
                // and only the sect loadout differs.
                baseline.add(ordinary);
                ordinary.m_146870_();

                WanderingCultivatorEntity themed = createKnowledgeSampleNpc(
                        helper, level, realm, suffix);
                // A fixed starting technique gives a known old health multiplier against which the
                // sect loadout's change can be measured.
                themed.setTechniqueLoadoutForGameTest(List.of(Technique.EVERGREEN_BLOOD_ART));
                themed.assignSectMembership(sect.id, sect.name, SectRole.OUTER_DISCIPLE,
                        sect.center, null, null, null, false);
                var health = themed.m_21051_(Attributes.f_22276_);
                helper.m_246336_(health != null,
                        "Maoshan health transition requires MAX_HEALTH");
                // Base health and the old multiplier are read before the sect loadout is applied,
                // so the transition can be recomputed afterwards.
                double oldBaseHealth = health.m_22115_();
                double oldTechniqueMultiplier = 1.0D
                        + BloodCultivationArtHandler.techniqueMaxHealthMultiplyTotal(themed);
                helper.m_246336_(themed.applyInitialSectDefaultLoadout(sect.id, false),
                        "Production Maoshan sample must apply its frozen sect profile");
                double newTechniqueMultiplier = 1.0D
                        + BloodCultivationArtHandler.techniqueMaxHealthMultiplyTotal(themed);
                // The base value must be rescaled by the ratio of the new multiplier to the old
                // one. For example, a base of 100 with an old multiplier of 1.25 and a new one of
                // 1.0 must become 80.
                double expectedBaseHealth = oldBaseHealth
                        / oldTechniqueMultiplier * newTechniqueMultiplier;
                helper.m_246336_(Math.abs(health.m_22115_()
                                - expectedBaseHealth) <= 1.0e-6D,
                        "Maoshan technique reroll must preserve the exact max-health multiplier transaction");
                // A change smaller than 1e-9 counts as no change.
                if (Math.abs(oldTechniqueMultiplier - newTechniqueMultiplier) > 1.0e-9D) {
                    healthMultiplierTransitions++;
                }
                maoshan.add(themed);
                themed.m_146870_();
            }

            double ordinarySpellShare = baseline.spellLightningShare();
            double maoshanSpellShare = maoshan.spellLightningShare();
            double ordinaryTechniqueShare = baseline.techniqueLightningShare();
            double maoshanTechniqueShare = maoshan.techniqueLightningShare();
            TeldavoCultivationMod.LOGGER.info("[N5B] maoshan realm={} ordinary_spell={} maoshan_spell={} ordinary_technique={} maoshan_technique={}",
                    realm.id(), ordinarySpellShare, maoshanSpellShare,
                    ordinaryTechniqueShare, maoshanTechniqueShare);
            // The Maoshan share must exceed both 1.5 times and 0.05 above the ordinary share,
            // while still leaving non-lightning spells. With an ordinary share of 0.10 it must
            // pass 0.15; with 0.30 it must pass 0.45.
            helper.m_246336_(maoshan.spellLightning > 0L
                            && maoshan.spellTotal > maoshan.spellLightning
                            && maoshanSpellShare > ordinarySpellShare * 1.5D
                            && maoshanSpellShare > ordinarySpellShare + 0.05D,
                    realm.id() + " final Maoshan spell IDs must statistically favor lightning without becoming exclusive: ordinary="
                            + ordinarySpellShare + " maoshan=" + maoshanSpellShare);

            // Technique draws carry no Maoshan weight, so both lightning shares
            // must agree within a pooled two-sample binomial tolerance.
            double pooledTechniqueShare =
                    (double) (baseline.techniqueLightning + maoshan.techniqueLightning)
                            / (baseline.techniqueTotal + maoshan.techniqueTotal);
            // With, for example, 640 techniques on each side and a pooled share of 0.1, sigma is
            // sqrt(0.1*0.9*(2/640)) ≈ 0.0168. The shares may then differ by up to about 0.13.
            double techniqueDifferenceSigma = Math.sqrt(
                    pooledTechniqueShare * (1.0D - pooledTechniqueShare)
                            * (1.0D / baseline.techniqueTotal + 1.0D / maoshan.techniqueTotal));
            helper.m_246336_(baseline.techniqueTotal > 0L && maoshan.techniqueTotal > 0L
                            && Math.abs(maoshanTechniqueShare - ordinaryTechniqueShare)
                            <= 6.0D * techniqueDifferenceSigma + 0.03D,
                    realm.id() + " technique draws must use the same uniform full-tier pool: "
                            + "ordinary=" + ordinaryTechniqueShare
                            + " maoshan=" + maoshanTechniqueShare);
            // Both profiles must reach every technique tier, and their per-tier shares must agree,
            // which shows tiers carry no Maoshan weight.
            assertEveryTechniqueTierReached(helper, realm, "ordinary", baseline);
            assertEveryTechniqueTierReached(helper, realm, "maoshan", maoshan);
            assertTechniqueTierDistributionsAligned(helper, realm, baseline, maoshan);

            // Draws above the realm's technique tier show that the pool spans the full tier range.
            // The IMMORTAL tier is left out of this check.
            ItemTier formerRealmTier = CultivationRandomPools.techniqueTierForRealm(realm);
            if (formerRealmTier != ItemTier.IMMORTAL) {
                helper.m_246336_(baseline.techniqueCountAbove(formerRealmTier) > 0L
                        && maoshan.techniqueCountAbove(formerRealmTier) > 0L,
                        realm.id() + " ordinary and Maoshan production NPCs must both draw techniques above the former realm-tier ceiling");
            }
        }
        // Across every realm and sample, at least one pair must have changed multipliers,
        // otherwise the health-preservation assertion would have tested only unchanged
        // multipliers.
        helper.m_246336_(healthMultiplierTransitions > 0,
                "Production samples must exercise at least one changed technique health multiplier");
    }

    @SuppressWarnings("deprecation")
    private static WanderingCultivatorEntity createKnowledgeSampleNpc(GameTestHelper helper,
            ServerLevel level, Realm realm, long uuidSuffix) {
        // Follows the same recipe as createMaoshanMember, but with a different fixed UUID high
        // half and no sect membership or default loadout. It yields the ordinary loadout a
        // STRUCTURE spawn gets at the forced realm.
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        helper.m_246336_(npc != null, "Expected a production knowledge sample");
        npc.m_20084_(new UUID(5635483399927846732L, uuidSuffix));
        npc.m_217043_().m_188584_(uuidSuffix);
        CompoundTag forced = new CompoundTag();
        forced.m_128359_("forcedRealmId", realm.id());
        npc.m_6518_(level, level.m_6436_(helper.m_177449_(BlockPos.f_121853_)),
                MobSpawnType.STRUCTURE, null, forced);
        releaseProvisionalName(level, npc);
        return npc;
    }

    private static void releaseProvisionalName(ServerLevel level, WanderingCultivatorEntity npc) {
        // The reservation keys are snapshotted from the NPC and released on the server's name
        // data, so sample NPCs leave no names reserved.
        Set<String> keys = CultivatorNameSavedData.reservationKeysSnapshot(npc);
        CultivatorNameSavedData.get(level).releaseProvisionalReservations(level.m_7654_(), keys);
    }

    private static boolean containerContains(WanderingCultivatorEntity npc, ItemStack expected) {
        // Scans every container slot for a stack matching the expected one in item, count and tag
        // data.
        for (int slot = 0; slot < npc.m_35311_().m_6643_(); slot++) {
            if (ItemStack.m_150942_(expected, npc.m_35311_().m_8020_(slot))) return true;
        }
        return false;
    }

    @SuppressWarnings("deprecation")
    private static void assertCompleteUniform(GameTestHelper helper,
            WanderingCultivatorEntity npc, EquipmentSet expectedSet) {
        // Every slot in the armor order must hold native set armor of the expected family. The
        // first piece fixes the tier that the others must share.
        ItemTier sharedTier = null;
        for (EquipmentSlot slot : NpcEquipmentRules.armorOrder()) {
            ItemStack stack = npc.m_6844_(slot);
            helper.m_246336_(stack.m_41720_() instanceof SetArmorItem,
                    "Uniform slot " + slot.m_20751_() + " must contain native set armor");
            // The cast is reached only after the instanceof assertion passed, because a failed
            // assertion throws first.
            SetArmorItem armor = (SetArmorItem) stack.m_41720_();
            helper.m_246336_(armor.setPiece().set() == expectedSet,
                    "Uniform slot " + slot.m_20751_() + " used the wrong family");
            if (sharedTier == null) sharedTier = armor.equipmentTier();
            helper.m_246336_(armor.equipmentTier() == sharedTier,
                    "All four uniform pieces must share one per-NPC tier");
        }
        ItemTier expectedTier;
        // Four Symbols replays the rare roll and then draws the tier from the same source, so this
        // order must match spawning. Sect uniforms draw the tier from a source keyed by UUID,
        // realm and sect id.
        if (expectedSet == EquipmentSet.FOUR_SYMBOLS) {
            RandomSource random = NpcSectLoadoutRules.fourSymbolsRandom(npc.m_20148_(), npc.getRealm());
            helper.m_246336_(NpcSectLoadoutRules.rollsFourSymbolsWanderer(
                    npc.getRealm(), MobSpawnType.NATURAL, random),
                    "Four Symbols fixture UUID must reproduce its rare roll");
            expectedTier = NpcEquipmentRules.rollNaturalQualityTier(npc.getRealm(), random);
        } else expectedTier = NpcEquipmentRules.rollNaturalQualityTier(npc.getRealm(),
                NpcSectLoadoutRules.memberArmorTierRandom(npc.m_20148_(), npc.getRealm(), npc.getSectId()));
        // The shared tier must equal the recomputed one and must not exceed the realm's natural
        // maximum tier.
        helper.m_246336_(sharedTier == expectedTier
                        && sharedTier.ordinal() <= NpcEquipmentRules.naturalProfile(npc.getRealm())
                        .maximumTier().ordinal(),
                "Uniform tier must reproduce the N5a realm-quality decision");
    }

    private static ItemStack uniformArmorStack(EquipmentSet set, ItemTier tier, EquipmentSlot slot) {
        // Returns the first piece in the tier's pool that matches both family and slot, or an
        // empty stack when none exists. Callers that need a real piece check for emptiness.
        for (Item item : CultivationRandomPools.armorItemsForTier(tier)) {
            if (item instanceof SetArmorItem armor
                    && armor.setPiece().set() == set
                    && armor.m_40402_() == slot) {
                return new ItemStack(item);
            }
        }
        return ItemStack.f_41583_;
    }

    private static UUID findFourSymbolsUuid(Realm realm) {
        // The search is deterministic because the roll depends only on the UUID and the realm. At
        // a 2% rate a hit is expected within about fifty suffixes, so the cap of 100,000 leaves a
        // wide margin.
        for (long suffix = 1L; suffix <= 100_000L; suffix++) {
            UUID candidate = new UUID(5635483378470179411L, suffix);
            if (NpcSectLoadoutRules.rollsFourSymbolsWanderer(
                    realm, MobSpawnType.NATURAL,
                    NpcSectLoadoutRules.fourSymbolsRandom(candidate, realm))) {
                return candidate;
            }
        }
        throw new IllegalStateException("Unable to find a deterministic Four Symbols UUID");
    }

    private static <T> void assertWeightedFirstPick(GameTestHelper helper, String label,
            List<T> pool, Predicate<T> lightning, long seed) {
        // Lightning must be neither absent from the pool nor the whole of it; otherwise the
        // first-pick share would be fixed at zero or one.
        long lightningCandidates = pool.stream().filter(lightning).count();
        helper.m_246336_(lightningCandidates > 0L && lightningCandidates < pool.size(),
                label + " pool must retain both lightning and non-lightning candidates");
        long lightningHits = 0L;
        long nonLightningHits = 0L;
        for (int sample = 0; sample < WEIGHT_SAMPLES; sample++) {
            List<T> ordered = NpcSectLoadoutRules.lightningWeightedOrder(
                    pool, lightning, RandomSource.m_216335_(seed + sample));
            if (lightning.test(ordered.get(0))) lightningHits++;
            else nonLightningHits++;
        }
        // For a pool of 10 spells with 2 lightning entries, the weighted total is 2*12 + 8 = 32,
        // so the expected first-pick share is 24/32 = 0.75. The plain baseline is 0.2, and the
        // observed share must also exceed twice that, 0.4.
        double weightedTotal = lightningCandidates * 12.0D + (pool.size() - lightningCandidates);
        double expected = lightningCandidates * 12.0D / weightedTotal;
        double baseline = lightningCandidates / (double) pool.size();
        assertRate(helper, "Maoshan " + label + " lightning first pick",
                lightningHits, WEIGHT_SAMPLES, expected);
        // Non-lightning first picks must still occur, showing the weighting favors lightning
        // without excluding the other elements.
        helper.m_246336_(lightningHits / (double) WEIGHT_SAMPLES > baseline * 2.0D
                        && nonLightningHits > 0L,
                "Maoshan " + label + " weighting must strongly favor lightning without excluding other elements");
        TeldavoCultivationMod.LOGGER.info("[N5B] weighted_first label={} lightning={} non_lightning={} samples={} share={} expected={}",
                label, lightningHits, nonLightningHits, WEIGHT_SAMPLES,
                lightningHits / (double) WEIGHT_SAMPLES, expected);
    }

    private static <T> void assertMixedPool(GameTestHelper helper, String label,
            List<T> pool, Predicate<T> lightning) {
        // The same pool precondition as the weighted check, without sampling.
        long lightningCandidates = pool.stream().filter(lightning).count();
        helper.m_246336_(lightningCandidates > 0L && lightningCandidates < pool.size(),
                label + " pool must retain both lightning and non-lightning candidates");
    }

    private static void assertMaoshanKnowledge(GameTestHelper helper, WanderingCultivatorEntity npc) {
        // Ids that resolve to no spell are skipped. Spells with element NONE count as neither
        // lightning nor other, so only elemental spells decide the mix.
        long lightningSpells = npc.getSpellIds().stream()
                .map(Spell::byId)
                .filter(spell -> spell != null && spell.element() == SpellElement.LIGHTNING)
                .count();
        long otherSpells = npc.getSpellIds().stream()
                .map(Spell::byId)
                .filter(spell -> spell != null
                        && spell.element() != SpellElement.NONE
                        && spell.element() != SpellElement.LIGHTNING)
                .count();
        helper.m_246336_(lightningSpells > 0L && otherSpells > 0L,
                "Live Maoshan spell loadouts must visibly favor thunder without becoming exclusive");

        // Techniques must fill exactly the human capacity for the realm, contain no duplicates,
        // and all resolve to learnable human-Dao entries other than FRAGMENT for this NPC's realm,
        // spirit root and physique.
        helper.m_246336_(npc.getTechniqueIds().size() == TechniqueLoadoutRules.humanCapacity(npc.getRealm())
                        && npc.getTechniqueIds().stream().distinct().count() == npc.getTechniqueIds().size()
                        && npc.getTechniqueIds().stream()
                        .map(Technique::byId)
                        .allMatch(technique -> technique != null
                                && technique != Technique.FRAGMENT
                                && technique.isHumanDao()
                                && SpiritRootBonusHelper.canLearnTechnique(
                                npc.getRealm(), npc.getSpiritRoot(), npc.getPhysique(), technique)),
                "Live Maoshan techniques must be unique, capacity-bounded, and aptitude-compatible");
    }

    private static void assertWeaponFamily(GameTestHelper helper, WanderingCultivatorEntity npc,
            String expectedFamily) {
        // An item with no upgrade family yields an empty string, which never equals an expected
        // family. The sword's tier must also equal the weapon tier for the NPC's realm.
        String family = ArtifactUpgradeRegistry.familyId(npc.m_21205_().m_41720_()).orElse("");
        helper.m_246336_(expectedFamily.equals(family)
                        && NpcEquipmentRules.equipmentTier(npc.m_21205_())
                        == CultivationRandomPools.weaponTierForRealm(npc.getRealm()),
                npc.getRealm().id() + " Maoshan sword family or tier drifted");
    }

    private static void assertRate(GameTestHelper helper, String label,
            long hits, long trials, double expected) {
        // The observed share must lie within six binomial standard deviations of the expected rate
        // plus RATE_MARGIN.
        double observed = hits / (double) trials;
        double sigma = Math.sqrt(expected * (1.0D - expected) / trials);
        helper.m_246336_(Math.abs(observed - expected) <= 6.0D * sigma + RATE_MARGIN,
                label + " observed=" + observed + " expected=" + expected);
    }

    private static boolean close(double left, double right) {
        // Tolerance for comparing fixed drop chances, wide enough to absorb floating-point
        // rounding only.
        return Math.abs(left - right) <= 1.0e-9D;
    }

    private static void assertEveryTechniqueTierReached(GameTestHelper helper, Realm realm,
            String profile, KnowledgeCounts counts) {
        // Each tier must receive at least one technique across the 64 samples of this profile and
        // realm.
        for (ItemTier tier : ItemTier.values()) {
            helper.m_246336_(counts.techniqueTiers[tier.ordinal()] > 0L,
                    realm.id() + " " + profile + " production samples must reach technique tier " + tier.id());
        }
    }

    private static void assertTechniqueTierDistributionsAligned(GameTestHelper helper, Realm realm,
            KnowledgeCounts ordinary, KnowledgeCounts maoshan) {
        for (ItemTier tier : ItemTier.values()) {
            // For each tier, the two profiles' shares are compared with the same pooled two-sample
            // band used for lightning techniques: six sigma plus 0.03.
            long ordinaryHits = ordinary.techniqueTiers[tier.ordinal()];
            long maoshanHits = maoshan.techniqueTiers[tier.ordinal()];
            double ordinaryShare = ordinaryHits / (double) ordinary.techniqueTotal;
            double maoshanShare = maoshanHits / (double) maoshan.techniqueTotal;
            double pooledShare = (ordinaryHits + maoshanHits)
                    / (double) (ordinary.techniqueTotal + maoshan.techniqueTotal);
            double sigma = Math.sqrt(pooledShare * (1.0D - pooledShare)
                    * (1.0D / ordinary.techniqueTotal + 1.0D / maoshan.techniqueTotal));
            helper.m_246336_(Math.abs(ordinaryShare - maoshanShare)
                            <= 6.0D * sigma + 0.03D,
                    realm.id() + " " + tier.id() + " technique-tier distribution must not receive a Maoshan weight: "
                            + "ordinary=" + ordinaryShare + " maoshan=" + maoshanShare);
        }
    }

    private static final class KnowledgeCounts {
        /**
         * Tallies the spells and techniques of sampled NPCs. Lightning counts are kept beside
         * totals so that shares can be compared between the ordinary and Maoshan profiles.
         */
        private long spellLightning;
        private long spellTotal;
        private long techniqueLightning;
        private long techniqueTotal;
        /**
         * Technique counts per tier, indexed by tier ordinal.
         */
        private final long[] techniqueTiers = new long[ItemTier.values().length];

        /**
         * Spells count only when they resolve, can be known at random by NPCs and have an element.
         * Techniques count only when they resolve, are human-Dao and are not FRAGMENT.
         */
        private void add(WanderingCultivatorEntity npc) {
            for (String id : npc.getSpellIds()) {
                Spell spell = Spell.byId(id);
                if (spell != null
                        && NpcSpellCaster.isRandomlyKnowableByNpc(spell)
                        && spell.element() != SpellElement.NONE) {
                    spellTotal++;
                    if (spell.element() == SpellElement.LIGHTNING) spellLightning++;
                }
            }
            for (String id : npc.getTechniqueIds()) {
                Technique technique = Technique.byId(id);
                if (technique != null
                        && technique != Technique.FRAGMENT
                        && technique.isHumanDao()) {
                    techniqueTotal++;
                    techniqueTiers[technique.tier().ordinal()]++;
                    if (technique.primaryElement() == QiElement.LIGHTNING) techniqueLightning++;
                }
            }
        }

        private double spellLightningShare() {
            // Returns zero when nothing was counted, so an empty tally never divides by zero.
            return spellTotal == 0L ? 0.0D : spellLightning / (double) spellTotal;
        }

        private double techniqueLightningShare() {
            return techniqueTotal == 0L ? 0.0D : techniqueLightning / (double) techniqueTotal;
        }

        private long techniqueCountAbove(ItemTier ceiling) {
            long count = 0L;
            // Sums only tiers declared after the ceiling. For example, a ceiling at ordinal 2 adds
            // the counts at ordinals 3 and up.
            for (int tier = ceiling.ordinal() + 1; tier < techniqueTiers.length; tier++) {
                count += techniqueTiers[tier];
            }
            return count;
        }
    }

    private static void cleanup(SectSavedData data, List<WanderingCultivatorEntity> spawned) {
        // Null entries are skipped. Name keys are snapshotted first, while the NPC is still
        // intact. The NPC then leaves its sect and is discarded, and its reservations are released
        // only when it sits in a server level.
        for (WanderingCultivatorEntity npc : spawned) {
            if (npc == null) continue;
            Set<String> nameKeys = CultivatorNameSavedData.reservationKeysSnapshot(npc);
            if (npc.hasSectMembership()) data.removeNpcMember(npc);
            npc.m_146870_();
            if (npc.m_9236_() instanceof ServerLevel level) {
                CultivatorNameSavedData.get(level).releaseProvisionalReservations(level.m_7654_(), nameKeys);
            }
        }
    }
}
