/*
 * Game tests that pin the race axis (human, half-demon, demon), its bloodline and its form through
 * each layer they touch: NBT saves and legacy migration, heart-demon mirrors, the starting draw,
 * the race command and origin screen, spell and technique gates, per-point HP, melee and qi-sea
 * tables, lifespan caps, beast spawns, sect roster rows and the vanilla attribute ceilings. Pure
 * data tests build CultivationData containers through the data helper and never touch the world.
 * Entity tests tag each fixture they create with TAG and purge tagged fixtures before they start
 * and again in a finally block, so tests sharing the one batch do not see each other's mobs. Many
 * checks rebuild an expected value on their own, mostly through body114 and the race per-point
 * constants, and compare it with what a production helper or a live entity reports.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.command.RaceCommand;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.Identity;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.LifespanHelper;
import com.teldavo.cultivation.cultivation.Physique;
import com.teldavo.cultivation.cultivation.SpiritRoot;
import com.teldavo.cultivation.cultivation.ZhenyuanBonusHelper;
import com.teldavo.cultivation.cultivation.beast.BeastKnowledgeRules;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.beast.BeastZhenyuanRules;
import com.teldavo.cultivation.cultivation.race.BloodlineBonusHelper;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.race.RaceBonusHelper;
import com.teldavo.cultivation.cultivation.race.RaceDrawRules;
import com.teldavo.cultivation.cultivation.race.RaceForm;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellPrerequisites;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.cultivation.technique.TechniquePrerequisites;
import com.teldavo.cultivation.cultivation.trial.HeartDemonTrialProfile;
import com.teldavo.cultivation.entity.ShuangyaXuelangEntity;
import com.teldavo.cultivation.entity.TaibeiLingheEntity;
import com.teldavo.cultivation.entity.XuanGuiEntity;
import com.teldavo.cultivation.entity.XuantingSuanniEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.IdentityDrawHandler;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.util.AttributeLimitLifter;
import com.teldavo.cultivation.util.SpellBalanceTable;
import com.teldavo.cultivation.worldgen.SectSettlementFeature;
import com.teldavo.cultivation.worldgen.qingqiu.QingqiuSpawnPolicy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.CombatRules;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class RaceBloodlineGameTests {
   /**
    * Structure template that every test in the class runs in; because the class turns template
    * prefixing off, this name is used exactly as written rather than being prefixed with the class
    * name.
    */
   private static final String TEMPLATE = "sect_cleanup_empty";
   /**
    * Every test uses this one batch, so they run together in a shared level; the fixture tag and
    * the purge calls are what keep their spawned entities apart.
    */
   private static final String BATCH = "raceBloodlineBatch";
   /**
    * Tag passed to markFixture for each fake player and entity these tests create, so purgeFixture
    * can find and remove exactly those entities afterwards.
    */
   private static final String TAG = "teldavo_gametest:race_bloodline_fixture";
   /**
    * Number of seeded draws in the race-share test; each accepted band is two percentage points
    * either side of the 80 / 17 / 3 target.
    */
   private static final int RACE_DRAW_SAMPLES = 10_000;

   /**
    * The test's own copy of the saturating point curve: nearly linear for small counts and
    * approaching 200 as points grow. Example: 10 points give 2000 / 210 ≈ 9.52, and 200 points
    * give exactly 100. Expected HP and melee values multiply this by a race per-point constant, so
    * a production curve that drifts from it fails the comparisons.
    */
   private static double body114(double points) {
      return 200.0D * points / (200.0D + points);
   }

   private RaceBloodlineGameTests() {
   }

   /**
    * Builds a fake server player whose UUID ends in the suffix left-padded with zeros to 12
    * digits; "151801" becomes 00000000-0000-0000-0000-000000151801, which gives each test its own
    * fixed identity. A suffix longer than 12 characters makes the repeat count negative, and
    * String.repeat throws. The player is tagged so the purge in each caller's finally block
    * removes it.
    */
   private static ServerPlayer fakePlayer(GameTestHelper helper, ServerLevel level, String suffix,
         String name, BlockPos local) {
      String uuid = "00000000-0000-0000-0000-" + "0".repeat(12 - suffix.length()) + suffix;
      ServerPlayer player = FrostMirrorArmorGameTestFixtures.fakePlayer(
            helper, level, uuid, name, local, 0.0F);
      GameTestEntityIsolationHooks.markFixture(helper, player, TAG);
      return player;
   }

   /**
    * Builds a bare container with race, realm and an optional lineage. A null lineage skips
    * setBloodline completely rather than passing null to it, which is how the human fixtures get
    * no bloodline.
    */
   private static CultivationData data(Race race, BeastLineage lineage, Realm realm) {
      CultivationData data = new CultivationData();
      data.setRace(race);
      if (lineage != null) {
         data.setBloodline(lineage);
      }
      data.setRealm(realm);
      return data;
   }

   /**
    * Checks the save format of the race axis: a legacy tag must rebuild the race from the physique
    * and drop the spirit root, the bloodline waits for a separate repair step that must not
    * reroll, a fully populated demon must round-trip, and copying in a fresh container must reset
    * the race and the essence ledger.
    */
   @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
         m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 80)
   public static void legacySavesDeriveRaceFromPhysiqueAndBackfillTheBloodline(
         GameTestHelper helper) {
      // A legacy save carries the race only through the physique id.
      CultivationData halfDemon = new CultivationData();
      // A half-demon physique paired with a real spirit root, so the migration has something to
      // clear and the spirit-root check below means something.
      halfDemon.setPhysique(Physique.HALF_DEMON_AWAKENED);
      halfDemon.setSpiritRoot(SpiritRoot.HEAVENLY_WOOD);
      CompoundTag legacyHalfDemon = halfDemon.serializeNBT();
      // Stripping the three keys after serializing imitates a save written before they existed;
      // only the physique id is left to carry the race.
      legacyHalfDemon.m_128473_("race");
      legacyHalfDemon.m_128473_("bloodline");
      legacyHalfDemon.m_128473_("humanForm");
      CultivationData migrated = new CultivationData();
      migrated.deserializeNBT(legacyHalfDemon);
      helper.m_246336_(migrated.getRace() == Race.HALF_DEMON,
            "a legacy save with a half-demon physique must migrate to the half-demon race, got "
                  + migrated.getRace());
      // The deserializer has no player UUID to seed a lineage with, so the bloodline has to stay
      // null until ensureBloodlineForRace is called with a seed.
      helper.m_246336_(migrated.getBloodline() == null,
            "the deserializer has no player identity, so the bloodline stays empty until the "
                  + "login repair");
      helper.m_246336_(migrated.getSpiritRoot() == SpiritRoot.NONE,
            "a migrated half-demon loses its spirit root: 人族有靈根、半妖／妖族有血脈, got "
                  + migrated.getSpiritRoot());
      // ensureBloodlineForRace returns true only when it actually wrote a bloodline; 5,400 is
      // simply the seed for this first pass.
      helper.m_246336_(migrated.ensureBloodlineForRace(5_400L)
            && migrated.getBloodline() != null,
            "the login repair must backfill exactly one bloodline for a half-demon");
      BeastLineage backfilled = migrated.getBloodline();
      // The second pass uses a different seed on purpose: if the method rerolled, a different seed
      // could land on a different lineage, so keeping the same instance proves the existing
      // bloodline is skipped rather than reproduced.
      helper.m_246336_(!migrated.ensureBloodlineForRace(39_321L)
            && migrated.getBloodline() == backfilled,
            "the repair is idempotent: a second pass must never reroll a live bloodline");

      // A legacy human save stays human and gains no bloodline.
      CultivationData humanSource = new CultivationData();
      humanSource.setPhysique(Physique.MORTAL_BODY);
      // The mortal-body physique sets no spirit root here; the point is only that a non-half-demon
      // physique must deserialize as human.
      CompoundTag legacyHuman = humanSource.serializeNBT();
      legacyHuman.m_128473_("race");
      legacyHuman.m_128473_("bloodline");
      legacyHuman.m_128473_("humanForm");
      CultivationData human = new CultivationData();
      human.deserializeNBT(legacyHuman);
      helper.m_246336_(human.getRace() == Race.HUMAN && human.getBloodline() == null,
            "a legacy human save must stay human and must never gain a bloodline");
      // The same repair call must report false and leave the bloodline null for a race that has no
      // bloodline at all.
      helper.m_246336_(!human.ensureBloodlineForRace(5_400L)
            && human.getBloodline() == null,
            "the repair must be a no-op for a race that has no bloodline");

      // Full round trip, every field at once.
      CultivationData demon = data(Race.DEMON, BeastLineage.XUAN_TING, Realm.NASCENT_SOUL);
      // Each ledger field gets its own non-default value, so a field that fell back to its default
      // on load would fail the combined comparison below.
      demon.setHumanForm(true);
      demon.raiseEssenceUnlockTier(2);
      demon.setEssenceLifespanBonus(60);
      demon.setEssenceBodyBonus(3);
      demon.setEssenceBoneBonus(4);
      // Doses are recorded per tier: five doses at tier 2, read back through getEssenceDoses(2).
      demon.setEssenceDoses(2, 5);
      CultivationData restored = new CultivationData();
      restored.deserializeNBT(demon.serializeNBT());
      helper.m_246336_(restored.getRace() == Race.DEMON
            && restored.getBloodline() == BeastLineage.XUAN_TING
            && restored.isHumanForm()
            && restored.getEssenceUnlockTier() == 2
            && restored.getEssenceLifespanBonus() == 60
            && restored.getEssenceBodyBonus() == 3
            && restored.getEssenceBoneBonus() == 4
            && restored.getEssenceDoses(2) == 5,
            "every v0.1.1518 field must survive an NBT round trip");

      // Reincarnation is a fresh container copied in: the race and its ledger reset.
      restored.copyFrom(new CultivationData());
      helper.m_246336_(restored.getRace() == Race.HUMAN && restored.getBloodline() == null
            && restored.isHumanForm() && restored.getEssenceUnlockTier() == -1
            && restored.getEssenceDoses(2) == 0,
            "reincarnation (copyFrom of a fresh container) must clear the race axis and "
                  + "the essence ledger");
      helper.m_177412_();
   }

   /**
    * Checks that configureHeartDemonTrial copies race, bloodline and form from the data it is
    * given onto a fresh wandering cultivator, and that the beast-cultivator flag follows the
    * copied form. Three mirrors are built from three owner states; they are created and tagged but
    * never added to the level in this test.
    */
   @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
         m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 100)
   public static void heartDemonMirrorsRaceBloodlineAndForm(GameTestHelper helper) {
      // Clears tagged leftovers from an earlier test in the batch before this one creates its own
      // fixtures.
      GameTestEntityIsolationHooks.purgeFixture(helper);
      ServerLevel level = helper.m_177100_();
      ServerPlayer owner = fakePlayer(helper, level, "151801", "RaceMirror", new BlockPos(3, 2, 3));
      try {
         // The returned data is then edited in place; each mirror reads race, bloodline and form
         // through the data argument passed to configureHeartDemonTrial.
         CultivationData data = FrostMirrorArmorGameTestFixtures.preparePlayer(
               helper, owner, 100L, Realm.NASCENT_SOUL);
         data.setRace(Race.DEMON);
         data.setBloodline(BeastLineage.SHUANG_YA);
         data.setHumanForm(true);
         // The profile depends only on morality and realm, neither of which the race edits below
         // change, so one profile serves all three mirrors.
         HeartDemonTrialProfile profile = HeartDemonTrialProfile.resolve(
               data.getMorality(), data.getRealm());
         WanderingCultivatorEntity demon = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
         // Entity creation can give null; the helper is handed a readable failure message first
         // and the throw then stops the test before anything dereferences null.
         if (demon == null) {
            helper.m_177284_("The wandering cultivator entity type must create for the mirror test");
            throw new IllegalStateException("missing wandering cultivator type");
         }
         GameTestEntityIsolationHooks.markFixture(helper, demon, TAG);
         demon.configureHeartDemonTrial(owner, data, profile);
         helper.m_246336_(demon.race() == Race.DEMON
               && demon.bloodline() == BeastLineage.SHUANG_YA && demon.humanForm(),
               "the heart demon contract promises a complete mirror: race, bloodline and form");
         // The beast-cultivator flag chooses the dialogue page, and a demon in human form must
         // stay on the human page.
         helper.m_246336_(!demon.isBeastCultivator(),
               "a mirrored demon in human form keeps the human dialogue page");

         // A beast-formed owner mirrors into a beast-formed heart demon.
         data.setHumanForm(false);
         WanderingCultivatorEntity beastFormed = ModEntities.WANDERING_CULTIVATOR.get()
               .m_20615_(level);
         if (beastFormed == null) {
            helper.m_177284_("The wandering cultivator entity type must create a second mirror");
            throw new IllegalStateException("missing wandering cultivator type");
         }
         GameTestEntityIsolationHooks.markFixture(helper, beastFormed, TAG);
         beastFormed.configureHeartDemonTrial(owner, data, profile);
         helper.m_246336_(!beastFormed.humanForm() && beastFormed.isBeastCultivator(),
               "a beast-formed owner mirrors into a beast-formed heart demon");

         // A human owner mirrors into a human heart demon with no bloodline.
         CultivationData humanData = new CultivationData();
         humanData.setRealm(Realm.NASCENT_SOUL);
         WanderingCultivatorEntity humanMirror = ModEntities.WANDERING_CULTIVATOR.get()
               .m_20615_(level);
         if (humanMirror == null) {
            helper.m_177284_("The wandering cultivator entity type must create a third mirror");
            throw new IllegalStateException("missing wandering cultivator type");
         }
         GameTestEntityIsolationHooks.markFixture(helper, humanMirror, TAG);
         humanMirror.configureHeartDemonTrial(owner, humanData, profile);
         helper.m_246336_(humanMirror.race() == Race.HUMAN && humanMirror.bloodline() == null
               && humanMirror.humanForm() && !humanMirror.isBeastCultivator(),
               "a human owner must mirror into a human heart demon with no bloodline");
         helper.m_177412_();
      } finally {
         GameTestEntityIsolationHooks.purgeFixture(helper);
      }
   }

   /**
    * Checks the starting race draw three ways: the fixed weights, an exhaustive walk of every roll
    * value, and a seeded sample of 10,000 draws. It then checks that Wu is never part of a natural
    * draw and that half-demon physiques are offered only to the half-demon race.
    */
   @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
         m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 120)
   public static void startingRaceDrawKeepsEightyToSeventeenToThreeShares(GameTestHelper helper) {
      // The three weights sum to 100, and Wu carries weight 0.
      helper.m_246336_(RaceDrawRules.weightOf(Race.HUMAN) == 80
            && RaceDrawRules.weightOf(Race.HALF_DEMON) == 17
            && RaceDrawRules.weightOf(Race.DEMON) == 3
            && RaceDrawRules.weightOf(Race.WU) == 0,
            "服主決策 D1: the race weights are exactly 80 / 17 / 3 out of 100");

      // The mapping partitions [0, 100) into exactly three bands, every value covered once.
      Map<Race, Integer> exhaustive = new EnumMap<>(Race.class);
      // Feeds each roll from 0 to 99 once; a gap or overlap between bands would move one count
      // away from 80, 17 or 3.
      for (int roll = 0; roll < 100; roll++) {
         exhaustive.merge(RaceDrawRules.fromRoll(roll), 1, Integer::sum);
      }
      helper.m_246336_(exhaustive.get(Race.HUMAN) == 80
            && exhaustive.get(Race.HALF_DEMON) == 17 && exhaustive.get(Race.DEMON) == 3,
            "fromRoll must partition [0,100) into exactly the three weighted bands");

      // Every race starts at zero, so the Wu lookup below reads 0 rather than a missing entry when
      // Wu is never drawn.
      Map<Race, Integer> counts = new EnumMap<>(Race.class);
      for (Race race : Race.values()) {
         counts.put(race, 0);
      }
      // A fixed seed makes the sample reproducible: the same counts come out on every run, so the
      // share bands cannot fail at random.
      Random random = new Random(353_899_800L);
      for (int i = 0; i < RACE_DRAW_SAMPLES; i++) {
         counts.merge(RaceDrawRules.roll(random), 1, Integer::sum);
      }
      helper.m_246336_(counts.get(Race.WU) == 0, "Legacy natural starts preserve their three-race weights; Wu is a manual or six-path origin");
      // Checks every draw source, not only the default table, so no source gains a Wu weight.
      for (RaceDrawRules.Source source : RaceDrawRules.Source.values()) {
         helper.m_246336_(source.weightOf(Race.WU) == 0,
               "Adding Wu must not silently alter the existing source-weight tables");
      }
      // Shares are plain fractions of the sample; for example 8,012 human draws give 0.8012,
      // inside the 0.78–0.82 band.
      double human = counts.get(Race.HUMAN) / (double) RACE_DRAW_SAMPLES;
      double half = counts.get(Race.HALF_DEMON) / (double) RACE_DRAW_SAMPLES;
      double demon = counts.get(Race.DEMON) / (double) RACE_DRAW_SAMPLES;
      helper.m_246336_(human >= 0.78D && human <= 0.82D,
            "human share must sit in 78%-82%, got " + human);
      helper.m_246336_(half >= 0.15D && half <= 0.19D,
            "half-demon share must sit in 15%-19%, got " + half);
      helper.m_246336_(demon >= 0.02D && demon <= 0.04D,
            "demon share must sit in 2%-4%, got " + demon);

      // The physique pools are race-filtered: half-demon physiques never reach a human draw.
      helper.m_246336_(Physique.weightedPoolFor(Race.HUMAN).stream().noneMatch(Physique::isHalfDemon)
            && Physique.weightedPoolFor(Race.DEMON).stream().noneMatch(Physique::isHalfDemon)
            && Physique.weightedPoolFor(Race.HALF_DEMON).stream().allMatch(Physique::isHalfDemon),
            "half-demon physiques are reachable only from the half-demon race");

      // The reshape picker offers the same race-filtered list the server enforces.
      helper.m_246336_(Physique.selectableValues(Race.HUMAN).stream().noneMatch(Physique::isHalfDemon)
            && Physique.selectableValues(Race.HALF_DEMON).size() == 5,
            "the reshape picker must offer the same race-filtered list the server enforces");
      helper.m_177412_();
   }

   /**
    * Drives RaceCommand.applyRace through human to half-demon to demon to human on a live fake
    * player, checking after each step that physique pool, bloodline, spirit root and form all
    * follow the new race.
    */
   @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
         m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 100)
   public static void raceCommandConversionsFixThePhysiquePoolBloodlineAndForm(
         GameTestHelper helper) {
      GameTestEntityIsolationHooks.purgeFixture(helper);
      ServerLevel level = helper.m_177100_();
      ServerPlayer player = fakePlayer(helper, level, "151802", "RaceCommand", new BlockPos(5, 2, 5));
      try {
         // The data starts human at Golden Core with a mortal body and a metal root, so each
         // conversion has a physique, a root and a form to change.
         CultivationData data = FrostMirrorArmorGameTestFixtures.preparePlayer(
               helper, player, 100L, Realm.GOLDEN_CORE);
         data.setPhysique(Physique.MORTAL_BODY);
         data.setSpiritRoot(SpiritRoot.HEAVENLY_METAL);
         helper.m_246336_(data.getRace().hasSpiritRoot()
               && data.getSpiritRoot() == SpiritRoot.HEAVENLY_METAL,
               "a human must be able to own a spirit root before the conversion");

         // human -> half-demon.
         RaceCommand.applyRace(player, data, Race.HALF_DEMON, null);
         helper.m_246336_(data.getRace() == Race.HALF_DEMON && data.getPhysique().isHalfDemon()
               && data.getBloodline() != null && !data.getRace().hasSpiritRoot()
               && data.getSpiritRoot() == SpiritRoot.NONE,
               "human -> half-demon must move the physique into the half-demon pool, "
                     + "roll a bloodline and clear the spirit root, got " + data.getSpiritRoot());

         // half-demon -> demon, with an explicit lineage choice.
         RaceCommand.applyRace(player, data, Race.DEMON, BeastLineage.TAI_BEI);
         helper.m_246336_(data.getRace() == Race.DEMON && data.getBloodline() == BeastLineage.TAI_BEI
               && !data.getPhysique().isHalfDemon() && data.getSpiritRoot() == SpiritRoot.NONE
               && !data.isHumanForm(),
               "half-demon -> demon must clear the spirit root, reset the form and honour "
                     + "the named bloodline");

         // A demon may switch into human form; changing race afterwards resets it to false.
         data.setHumanForm(true);
         helper.m_246336_(data.isHumanForm(), "a demon may switch into human form");
         RaceCommand.applyRace(player, data, Race.DEMON, BeastLineage.XUAN_WU);
         helper.m_246336_(!data.isHumanForm() && data.getBloodline() == BeastLineage.XUAN_WU,
               "changing race resets humanForm to false");

         // demon -> human: any bloodline clears, and the form reads back as human.
         RaceCommand.applyRace(player, data, Race.HUMAN, null);
         helper.m_246336_(data.getRace() == Race.HUMAN && data.getBloodline() == null
               && data.isHumanForm() && !data.getPhysique().isHalfDemon(),
               "demon -> human must clear the bloodline and read back as human form");
         helper.m_177412_();
      } finally {
         GameTestEntityIsolationHooks.purgeFixture(helper);
      }
   }

   /**
    * Checks the learn and cast gates for a human and a half-demon: humans keep human arts and are
    * shut out of demon-blood arts and beast techniques unless beast essence opens them up to its
    * tier, while half-demons get both sides.
    */
   @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
         m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 80)
   public static void humanLearnsOnlyHumanArtsWhileHalfDemonLearnsBoth(GameTestHelper helper) {
      CultivationData human = data(Race.HUMAN, null, Realm.BODY_INTEGRATION);
      human.setPhysique(Physique.MORTAL_BODY);
      // Lightning Arc stands in for a human art and Frost Howl for a demon-blood art throughout
      // these gate tests.
      helper.m_246336_(SpellPrerequisites.canLearn(human, Spell.LIGHTNING_ARC)
            && SpellPrerequisites.canCast(human, Spell.LIGHTNING_ARC),
            "a human keeps every human art");
      helper.m_246336_(!SpellPrerequisites.canLearn(human, Spell.FROST_HOWL)
            && !SpellPrerequisites.canCast(human, Spell.FROST_HOWL),
            "a human without demon blood may neither learn nor cast a demon-blood art");
      // learnBlocker returns an Optional reason; present means blocked and empty means allowed.
      // Equipping and contributing a bonus are separate gates, and all three are checked.
      Technique beastDao = firstBeastDao(helper);
      helper.m_246336_(TechniquePrerequisites.learnBlocker(human, beastDao).isPresent()
            && !TechniquePrerequisites.canEquip(human, beastDao)
            && !TechniquePrerequisites.contributesBonus(human, beastDao),
            "a human may not learn, equip or benefit from a beast technique");

      // Beast blood essence opens beast techniques up to its own tier.
      human.raiseEssenceUnlockTier(ItemTier.LOW.ordinal());
      Technique lowBeast = beastDaoOfTier(helper, ItemTier.LOW);
      Technique highBeast = beastDaoOfTier(helper, ItemTier.HIGH);
      helper.m_246336_(TechniquePrerequisites.learnBlocker(human, lowBeast).isEmpty()
            && TechniquePrerequisites.learnBlocker(human, highBeast).isPresent(),
            "beast blood essence unlocks only up to the tier it was drunk at");

      CultivationData halfDemon = data(Race.HALF_DEMON, BeastLineage.SHUANG_YA,
            Realm.BODY_INTEGRATION);
      helper.m_246336_(SpellPrerequisites.canLearn(halfDemon, Spell.LIGHTNING_ARC)
            && SpellPrerequisites.canCast(halfDemon, Spell.LIGHTNING_ARC)
            && SpellPrerequisites.canLearn(halfDemon, Spell.FROST_HOWL)
            && SpellPrerequisites.canCast(halfDemon, Spell.FROST_HOWL),
            "a half-demon may learn and cast both human and demon-blood arts");
      helper.m_246336_(TechniquePrerequisites.learnBlocker(halfDemon, beastDao).isEmpty()
            && TechniquePrerequisites.canEquip(halfDemon, beastDao)
            && TechniquePrerequisites.contributesBonus(halfDemon, beastDao),
            "a half-demon may learn, equip and benefit from a beast technique");
      // The half-demon container never had setHumanForm called, yet it must read as human-formed
      // with the HALF_DEMON form.
      helper.m_246336_(halfDemon.getEffectiveRaceForm() == RaceForm.HALF_DEMON
            && halfDemon.isHumanForm(),
            "a half-demon is always in human form and never has a demon-beast form");
      helper.m_177412_();
   }

   /**
    * Checks a demon in its default beast form: it may not learn new human arts but still casts
    * ones it knows, it keeps its full lineage repertoire, its automatic spells equal the lineage
    * table in order, and human techniques are closed while beast techniques stay open.
    */
   @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
         m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 80)
   public static void demonBeastFormBlocksHumanArtsButKeepsItsOwnRepertoire(GameTestHelper helper) {
      // A demon starts in beast form.
      CultivationData demon = data(Race.DEMON, BeastLineage.SHUANG_YA, Realm.BODY_INTEGRATION);
      helper.m_246336_(demon.getEffectiveRaceForm() == RaceForm.DEMON_BEAST && !demon.isHumanForm(),
            "a demon starts in beast form");
      helper.m_246336_(!SpellPrerequisites.canLearn(demon, Spell.LIGHTNING_ARC),
            "a beast-formed demon may not learn a new human art");
      helper.m_246336_(SpellPrerequisites.canCast(demon, Spell.LIGHTNING_ARC),
            "D17: a beast-formed demon still casts the human arts it already knows");
      helper.m_246336_(SpellPrerequisites.canLearn(demon, Spell.FROST_HOWL)
            && SpellPrerequisites.canCast(demon, Spell.FROST_HOWL),
            "its own lineage art stays available in beast form");

      // The lineage repertoire stays castable in beast form.
      for (String id : BeastKnowledgeRules.spellIdsFor(BeastLineage.SHUANG_YA, Realm.BODY_INTEGRATION)) {
         Spell spell = Spell.byId(id);
         helper.m_246336_(spell != null && SpellPrerequisites.canCast(demon, spell),
               "the beast repertoire must never be blocked by the reverse gate: " + id);
      }

      // A demon player's automatic knowledge is the lineage table, in the same order.
      demon.ensureSpellsForRealm();
      for (String id : BeastKnowledgeRules.spellIdsFor(BeastLineage.SHUANG_YA, Realm.BODY_INTEGRATION)) {
         helper.m_246336_(demon.getLearnedSpells().contains(id),
               "a demon player is granted the lineage table itself: " + id);
      }
      helper.m_246336_(demon.automaticSpellsForCurrentRealm().stream().map(Spell::id).toList()
            .equals(BeastKnowledgeRules.spellIdsFor(BeastLineage.SHUANG_YA, Realm.BODY_INTEGRATION)),
            "a demon player's automatic table IS the lineage table, in the same order");

      // The moss-jade lineage gets no automatic shields, unlike a human peer.
      CultivationData mossDemon = data(Race.DEMON, BeastLineage.TAI_BEI, Realm.BODY_INTEGRATION);
      CultivationData humanPeer = data(Race.HUMAN, null, Realm.BODY_INTEGRATION);
      helper.m_246336_(humanPeer.getLearnedSpells().contains(Spell.QI_SHIELD.id())
            && humanPeer.getLearnedSpells().contains(Spell.PERSONAL_SPIRIT_SHIELD.id()),
            "a human at Body Integration owns both realm shields");
      helper.m_246336_(!mossDemon.getLearnedSpells().contains(Spell.QI_SHIELD.id())
            && !mossDemon.getLearnedSpells().contains(Spell.PERSONAL_SPIRIT_SHIELD.id()),
            "the moss-jade lineage skips the automatic shields, so its guard can actually fire");

      // Human techniques are neither learnable nor equippable in beast form.
      Technique humanDao = firstHumanDao(helper);
      helper.m_246336_(TechniquePrerequisites.learnBlocker(demon, humanDao).isPresent()
            && !TechniquePrerequisites.canEquip(demon, humanDao),
            "a beast-formed demon may neither learn nor equip a human technique");
      Technique beastDao = firstBeastDao(helper);
      helper.m_246336_(TechniquePrerequisites.learnBlocker(demon, beastDao).isEmpty()
            && TechniquePrerequisites.canEquip(demon, beastDao),
            "beast techniques stay available to a demon");
      helper.m_177412_();
   }

   /**
    * Checks that switching human form on and off changes every learn and equip gate in one step
    * while the race stays demon, that human form uses the human scale with bloodline mechanics
    * off, and that casting a known human art works in both forms.
    */
   @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
         m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 80)
   public static void transformationFlipsEveryGateWithoutChangingTheRace(GameTestHelper helper) {
      CultivationData demon = data(Race.DEMON, BeastLineage.XUAN_TING, Realm.BODY_INTEGRATION);
      helper.m_246336_(!SpellPrerequisites.canLearn(demon, Spell.LIGHTNING_ARC)
            && SpellPrerequisites.canCast(demon, Spell.LIGHTNING_ARC),
            "beast form refuses to LEARN a human art but still casts it (D17)");

      demon.setHumanForm(true);
      helper.m_246336_(demon.getRace() == Race.DEMON,
            "化形只換形態，種族永不改變");
      // HUMAN_FORM_DEMON is a separate form value, not HUMAN, so code keyed on the form can tell a
      // transformed demon from a real human.
      helper.m_246336_(demon.getEffectiveRaceForm() == RaceForm.HUMAN_FORM_DEMON
            && demon.getEffectiveRaceForm().usesHumanScale()
            && !demon.getEffectiveRaceForm().bloodlineMechanicsActive(),
            "human form uses the human scale and switches the bloodline mechanics off");
      helper.m_246336_(SpellPrerequisites.canLearn(demon, Spell.LIGHTNING_ARC)
            && SpellPrerequisites.canCast(demon, Spell.LIGHTNING_ARC)
            && SpellPrerequisites.canLearn(demon, Spell.FROST_HOWL),
            "human form opens the human arts without closing its own");
      Technique humanDao = firstHumanDao(helper);
      helper.m_246336_(TechniquePrerequisites.learnBlocker(demon, humanDao).isEmpty()
            && TechniquePrerequisites.canEquip(demon, humanDao),
            "human form may learn and equip human techniques");

      // Turning the flag back off must close the learn and equip gates again in the same call,
      // while the cast gate stays open.
      demon.setHumanForm(false);
      helper.m_246336_(demon.getEffectiveRaceForm() == RaceForm.DEMON_BEAST
            && demon.getEffectiveRaceForm().bloodlineMechanicsActive()
            && !SpellPrerequisites.canLearn(demon, Spell.LIGHTNING_ARC)
            && SpellPrerequisites.canCast(demon, Spell.LIGHTNING_ARC)
            && !TechniquePrerequisites.canEquip(demon, humanDao),
            "closing the transformation flips every LEARN gate back in one step, while the "
                  + "cast gate stays open (D17)");

      // Each race maps to its default form; a missing race reads as human.
      helper.m_246336_(RaceForm.of(Race.HUMAN) == RaceForm.HUMAN
            && RaceForm.of(Race.HALF_DEMON) == RaceForm.HALF_DEMON
            && RaceForm.of(Race.DEMON) == RaceForm.DEMON_BEAST
            && RaceForm.effectiveForm(null) == RaceForm.HUMAN,
            "RaceForm.of and effectiveForm stay fail-open");
      helper.m_177412_();
   }

   /**
    * Checks that contributesBonus has no form gate: a human technique equipped in human form keeps
    * paying out in beast form even though beast form refuses to learn or equip a new one. It also
    * checks that a beast technique's bonus follows the physique rather than the race.
    */
   @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
         m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 80)
   public static void equippedHumanTechniquesKeepContributingInBeastForm(GameTestHelper helper) {
      CultivationData demon = data(Race.DEMON, BeastLineage.TAI_BEI, Realm.BODY_INTEGRATION);
      Technique humanDao = firstHumanDao(helper);
      demon.setHumanForm(true);
      helper.m_246336_(TechniquePrerequisites.canEquip(demon, humanDao)
            && TechniquePrerequisites.contributesBonus(demon, humanDao),
            "a transformed demon may equip a human technique");
      demon.setHumanForm(false);
      helper.m_246336_(TechniquePrerequisites.contributesBonus(demon, humanDao),
            "§6 矩陣：已裝的人族功法在獸形仍生效（contributesBonus 刻意不加反向閘）");
      helper.m_246336_(!TechniquePrerequisites.canEquip(demon, humanDao)
            && TechniquePrerequisites.learnBlocker(demon, humanDao).isPresent(),
            "...but the demon may not learn or equip a new one while in beast form");

      // A half-demon physique alone powers a beast technique; losing it zeroes the bonus.
      CultivationData reshaped = data(Race.HUMAN, null, Realm.BODY_INTEGRATION);
      reshaped.setPhysique(Physique.HALF_DEMON_FAINT);
      Technique beastDao = firstBeastDao(helper);
      helper.m_246336_(TechniquePrerequisites.contributesBonus(reshaped, beastDao),
            "a half-demon physique still powers a beast technique");
      // Swapping back to the mortal body removes the demon blood, and the beast technique's bonus
      // must then read false.
      reshaped.setPhysique(Physique.MORTAL_BODY);
      helper.m_246336_(!TechniquePrerequisites.contributesBonus(reshaped, beastDao),
            "losing the demon blood zeroes the beast technique bonus but keeps the slot");
      helper.m_177412_();
   }

   /**
    * Checks the per-point HP and melee tables by race and form, first on data containers against
    * body114 and the race constants, then on a live wandering cultivator whose snapshot gives
    * identical points, so any HP or attack difference between races must come from the race table.
    */
   @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
         m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 120)
   public static void perPointHealthAndMeleeScaleWithTheRaceTable(GameTestHelper helper) {
      // The demon human form must read the demon column (4 HP, 2.0 melee) rather than the human
      // one.
      helper.m_246336_(RaceBonusHelper.hpPerPoint(RaceForm.HUMAN) == 2.0D
            && RaceBonusHelper.hpPerPoint(RaceForm.HALF_DEMON) == 3.0D
            && RaceBonusHelper.hpPerPoint(RaceForm.DEMON_BEAST) == 4.0D
            && RaceBonusHelper.hpPerPoint(RaceForm.HUMAN_FORM_DEMON) == 4.0D,
            "體質 per-point HP must read 2／3／4 with the demon human form keeping the demon "
                  + "column (1542)");
      helper.m_246336_(RaceBonusHelper.meleePerPoint(RaceForm.HUMAN) == 0.5D
            && RaceBonusHelper.meleePerPoint(RaceForm.HALF_DEMON) == 1.0D
            && RaceBonusHelper.meleePerPoint(RaceForm.DEMON_BEAST) == 2.0D
            && RaceBonusHelper.meleePerPoint(RaceForm.HUMAN_FORM_DEMON) == 2.0D,
            "筋骨 per-point melee must read 0.5／1.0／2.0 on the same columns");

      // Identical points across three races, so only the race table can differ.
      CultivationData human = data(Race.HUMAN, null, Realm.GOLDEN_CORE);
      human.setPhysique(Physique.MORTAL_BODY);
      human.addAllZhenyuanAttributes(10);
      int constitution = human.getEffectiveAttrConstitution();
      int sinew = human.getEffectiveAttrPhysique();
      helper.m_246336_(constitution > 0 && sinew > 0, "the fixture must actually carry points");
      CultivationData halfDemon = data(Race.HALF_DEMON, BeastLineage.XUAN_WU, Realm.GOLDEN_CORE);
      halfDemon.setPhysique(Physique.MORTAL_BODY);
      halfDemon.addAllZhenyuanAttributes(10);
      CultivationData demon = data(Race.DEMON, BeastLineage.XUAN_TING, Realm.GOLDEN_CORE);
      demon.setPhysique(Physique.MORTAL_BODY);
      demon.addAllZhenyuanAttributes(10);
      helper.m_246336_(halfDemon.getEffectiveAttrConstitution() == constitution
            && demon.getEffectiveAttrConstitution() == constitution
            && halfDemon.getEffectiveAttrPhysique() == sinew
            && demon.getEffectiveAttrPhysique() == sinew,
            "the three fixtures must carry identical points so only the race table can differ");

      // Bloodline points land on the totals.
      helper.m_246336_(ZhenyuanBonusHelper.totalConstitution(human) == constitution
            && ZhenyuanBonusHelper.totalConstitution(halfDemon) == constitution + 6
            && ZhenyuanBonusHelper.totalConstitution(demon) == constitution + 4,
            "血脈體質加點：半妖玄武 +6、妖族玄霆 +4，實得 "
                  + ZhenyuanBonusHelper.totalConstitution(halfDemon) + "/"
                  + ZhenyuanBonusHelper.totalConstitution(demon));
      helper.m_246336_(ZhenyuanBonusHelper.totalPhysique(human) == sinew
            && ZhenyuanBonusHelper.totalPhysique(halfDemon) == sinew + 1
            && ZhenyuanBonusHelper.totalPhysique(demon) == sinew + 8,
            "血脈筋骨加點：半妖玄武 +1、妖族玄霆 +8，實得 "
                  + ZhenyuanBonusHelper.totalPhysique(halfDemon) + "/"
                  + ZhenyuanBonusHelper.totalPhysique(demon));

      // The HP and melee bonuses follow the per-point race table.
      helper.m_246336_(Math.abs(ZhenyuanBonusHelper.constitutionHpBonus(human)
            - body114(constitution) * 2.0D) < 1.0e-6D
            && Math.abs(ZhenyuanBonusHelper.constitutionHpBonus(halfDemon)
            - body114(constitution + 6) * 3.0D) < 1.0e-6D
            && Math.abs(ZhenyuanBonusHelper.constitutionHpBonus(demon)
            - body114(constitution + 4) * 4.0D) < 1.0e-6D,
            "the HP modifier value handed to TechniqueEffectHandler must follow the race table");
      // At Golden Core with zero tribulations the melee realm factor must equal 1.8 to the power
      // 0.25, about 1.158, within 1e-9.
      double meleeFactor = SpellBalanceTable.meleeRealmFactor(Realm.GOLDEN_CORE, 0);
      helper.m_246336_(Math.abs(meleeFactor - Math.pow(1.8D, 0.25D)) < 1.0e-9D,
            "金丹的近戰境界係數必須是 √R = √1.8，實得 " + meleeFactor);
      // Melee bonus = body114(total sinew) × race per-point melee × the realm factor; the three
      // races share the factor and differ only in points and column.
      helper.m_246336_(Math.abs(ZhenyuanBonusHelper.physiqueAttackBonus(human)
            - body114(sinew) * 0.5D * meleeFactor) < 1.0e-6D
            && Math.abs(ZhenyuanBonusHelper.physiqueAttackBonus(halfDemon)
            - body114(sinew + 1) * 1.0D * meleeFactor) < 1.0e-6D
            && Math.abs(ZhenyuanBonusHelper.physiqueAttackBonus(demon)
            - body114(sinew + 8) * 2.0D * meleeFactor) < 1.0e-6D,
            "the melee bonus handed to AttackBonusHandler must follow the race table × √R");

      // Real entities: the snapshot allocates identical points, so any HP／attack gap
      // comes from the race table.
      GameTestEntityIsolationHooks.purgeFixture(helper);
      ServerLevel level = helper.m_177100_();
      try {
         WanderingCultivatorEntity npc = bareCultivator(helper, level, new BlockPos(4, 2, 4));
         // The third argument is false for every race in this test; only the race and lineage
         // vary.
         npc.setNpcRace(Race.HUMAN, null, false);
         // Applies a Golden Core early snapshot, which must allocate real points; later calls at
         // the same stage must keep that allocation.
         npc.applySectCultivationSnapshot(Realm.GOLDEN_CORE, SubStage.EARLY, 0);
         int[] attrs = npc.getZhenyuanAttrs();
         helper.m_246336_(attrs[0] > 0 && attrs[1] > 0,
               "the snapshot must allocate real points");

         // human baseline (no blood contribution by definition)
         int[] humanAttrs = npc.getEffectiveZhenyuanAttrs();
         helper.m_246336_(Arrays.equals(humanAttrs, attrs),
               "人族沒有血脈，有效點數必須等於配點");
         // The entity's overall health scaling is not known to the test, so it is solved from the
         // human: multiplier = health / (20 + non-negative physique HP bonus + realm bonus + 2 ×
         // body114(constitution)). For example, 300 health over a denominator of 150 gives 2.0,
         // which is then applied to the other races' denominators.
         double humanHealth = npc.m_21233_();
         double humanAttack = npc.m_21133_(Attributes.f_22281_);
         double additive = 20.0D
               + Math.max(0, npc.getPhysique().bonus().maxHpBonus())
               + SpellBalanceTable.realmMaxHealthBonus(
               npc.getRealm(), npc.getLooseImmortalTribulations());
         double multiplier = humanHealth / (additive + 2.0D * body114(humanAttrs[0]));
         // Subtracting the human melee bonus leaves everything else that feeds attack; the later
         // checks treat that remainder as the same for every race.
         double attackBase = humanAttack - RaceBonusHelper.physiqueAttackBonus(
               RaceForm.HUMAN, humanAttrs[1], npc.getRealm(), npc.getLooseImmortalTribulations());

         // half-demon: the race change must not reroll the allocation
         npc.setNpcRace(Race.HALF_DEMON, BeastLineage.SHUANG_YA, false);
         npc.applySectCultivationSnapshot(Realm.GOLDEN_CORE, SubStage.EARLY, 0);
         helper.m_246336_(Arrays.equals(npc.getZhenyuanAttrs(), attrs),
               "a same-stage snapshot must not reroll the allocation");
         // A half-demon gets half of the demon bloodline points.
         int[] halfAttrs = npc.getEffectiveZhenyuanAttrs();
         // The Frost Fang half-demon must gain exactly +1 constitution and +2 sinew over the
         // allocation.
         helper.m_246336_(halfAttrs[0] == attrs[0] + 1 && halfAttrs[1] == attrs[1] + 2,
               "半妖霜牙的血脈加點必須是 2/5 的一半（+1/+2），實得 "
                     + (halfAttrs[0] - attrs[0]) + "/" + (halfAttrs[1] - attrs[1]));
         // Expected health uses the multiplier solved from the human with the half-demon column of
         // 3 per point; 0.01 absorbs floating-point noise.
         helper.m_246336_(Math.abs(npc.m_21233_()
               - multiplier * (additive + 3.0D * body114(halfAttrs[0]))) < 0.01D,
               "a half-demon NPC must gain 6 effective HP per 體質 point, got " + npc.m_21233_());
         helper.m_246336_(Math.abs(npc.m_21133_(Attributes.f_22281_)
               - (attackBase + RaceBonusHelper.physiqueAttackBonus(
               RaceForm.HALF_DEMON, halfAttrs[1], npc.getRealm(),
               npc.getLooseImmortalTribulations()))) < 0.01D,
               "a half-demon NPC must gain 1.0 × √R effective attack per 筋骨 point");

         // demon (beast form): full bloodline points
         npc.setNpcRace(Race.DEMON, BeastLineage.TAI_BEI, false);
         npc.applySectCultivationSnapshot(Realm.GOLDEN_CORE, SubStage.EARLY, 0);
         int[] demonAttrs = npc.getEffectiveZhenyuanAttrs();
         helper.m_246336_(demonAttrs[0] == attrs[0] + 6 && demonAttrs[1] == attrs[1] + 2,
               "妖族苔背的血脈加點必須是全值 6/2，實得 "
                     + (demonAttrs[0] - attrs[0]) + "/" + (demonAttrs[1] - attrs[1]));
         helper.m_246336_(Math.abs(npc.m_21233_()
               - multiplier * (additive + 4.0D * body114(demonAttrs[0]))) < 0.01D,
               "a beast-formed demon NPC must gain 12 effective HP per 體質 point, got "
                     + npc.m_21233_());
         helper.m_246336_(Math.abs(npc.m_21133_(Attributes.f_22281_)
               - (attackBase + RaceBonusHelper.physiqueAttackBonus(
               RaceForm.DEMON_BEAST, demonAttrs[1], npc.getRealm(),
               npc.getLooseImmortalTribulations()))) < 0.01D,
               "a beast-formed demon NPC must gain 2.0 × √R effective attack per 筋骨 point");

         // demon (human form, same points): the points and the demon column stay
         npc.setNpcHumanForm(true);
         npc.applySectCultivationSnapshot(Realm.GOLDEN_CORE, SubStage.EARLY, 0);
         int[] humanFormAttrs = npc.getEffectiveZhenyuanAttrs();
         helper.m_246336_(Arrays.equals(humanFormAttrs, demonAttrs),
               "化形不改血脈點數（§5.3：數值保留、機制關閉）");
         helper.m_246336_(Math.abs(npc.m_21233_()
               - multiplier * (additive + 4.0D * body114(humanFormAttrs[0]))) < 0.01D
               && Math.abs(npc.m_21133_(Attributes.f_22281_)
               - (attackBase + RaceBonusHelper.physiqueAttackBonus(
               RaceForm.DEMON_BEAST, humanFormAttrs[1], npc.getRealm(),
               npc.getLooseImmortalTribulations()))) < 0.01D,
               "a demon NPC in human form keeps the demon per-point table (1542), got "
                     + npc.m_21233_());
         helper.m_177412_();
      } finally {
         GameTestEntityIsolationHooks.purgeFixture(helper);
      }
   }

   /**
    * Checks the qi sea: the realm pool and the point curve are both scaled by the race multiplier,
    * the three pools end up strictly ordered human > half-demon > demon, the cultivation bar
    * ignores race, and qi recovery takes the same multiplier.
    */
   @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
         m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 80)
   public static void qiSeaMultiplierShrinksMaxQiButNeverTheCultivationBar(GameTestHelper helper) {
      CultivationData human = data(Race.HUMAN, null, Realm.GOLDEN_CORE);
      human.setPhysique(Physique.MORTAL_BODY);
      // Forty points per attribute gives every fixture a clearly non-zero qi-sea count.
      human.addAllZhenyuanAttributes(40);
      CultivationData halfDemon = data(Race.HALF_DEMON, BeastLineage.XUAN_WU, Realm.GOLDEN_CORE);
      halfDemon.setPhysique(Physique.MORTAL_BODY);
      halfDemon.addAllZhenyuanAttributes(40);
      CultivationData demon = data(Race.DEMON, BeastLineage.XUAN_TING, Realm.GOLDEN_CORE);
      demon.setPhysique(Physique.MORTAL_BODY);
      demon.addAllZhenyuanAttributes(40);

      // The combat pool keeps 100 and 8% of the realm pool above 100; for example, a raw pool of
      // 1,100 becomes 100 + 80 = 180.
      long rawPool = Realm.GOLDEN_CORE.maxQi(human.getSubStage());
      long realmPool = 100L + Math.round((rawPool - 100L) * 0.08D);
      long points = human.getEffectiveAttrQiSea();
      helper.m_246336_(points > 0L && realmPool > 0L,
            "the fixture must carry a pool and 氣海 points");

      // Bloodline qi-sea points land on the totals.
      long halfPoints = ZhenyuanBonusHelper.totalQiSea(halfDemon);
      long demonPoints = ZhenyuanBonusHelper.totalQiSea(demon);
      helper.m_246336_(ZhenyuanBonusHelper.totalQiSea(human) == points
            && halfPoints == points + 2L
            && demonPoints == points + 2L,
            "血脈神識加點：半妖玄武 +2、妖族玄霆 +2，實得 "
                  + halfPoints + "/" + demonPoints);

      // Each race scales the realm pool and the point curve alike.
      long perPoint = 2L;
      helper.m_246336_(human.getMaxQi() == realmPool + Math.round(
            150.0D * points / (150.0D + points) * perPoint),
            "a human uses the compressed combat pool and independent point curve, got "
                  + human.getMaxQi());
      // The expected value scales the pool and the rounded point part separately and then adds
      // them, so it matches only if production sums two separately scaled parts the same way.
      helper.m_246336_(halfDemon.getMaxQi() == RaceBonusHelper.scaleQiSea(RaceForm.HALF_DEMON, realmPool)
            + RaceBonusHelper.scaleQiSea(RaceForm.HALF_DEMON,
            Math.round(150.0D * halfPoints / (150.0D + halfPoints) * perPoint)),
            "a half-demon pool is ×0.8 over base and points alike, got " + halfDemon.getMaxQi());
      helper.m_246336_(demon.getMaxQi() == RaceBonusHelper.scaleQiSea(RaceForm.DEMON_BEAST, realmPool)
            + RaceBonusHelper.scaleQiSea(RaceForm.DEMON_BEAST,
            Math.round(150.0D * demonPoints / (150.0D + demonPoints) * perPoint)),
            "a beast-formed demon pool is ×0.5, got " + demon.getMaxQi());
      // Checks that the multipliers actually shrink the pools in the stated order, not just that
      // they are applied.
      helper.m_246336_(demon.getMaxQi() < halfDemon.getMaxQi()
            && halfDemon.getMaxQi() < human.getMaxQi(),
            "the three pools must be strictly ordered human > half-demon > demon");

      // The cultivation bar never takes the race multiplier.
      long bar = human.getMaxCultivation();
      helper.m_246336_(bar > 0L && halfDemon.getMaxCultivation() == bar
            && demon.getMaxCultivation() == bar,
            "getMaxCultivation must be identical across races, got "
                  + halfDemon.getMaxCultivation() + "/" + demon.getMaxCultivation());

      // Qi recovery follows the same multiplier.
      helper.m_246336_(ZhenyuanBonusHelper.qiSeaRecoveryPerSecond(halfDemon)
            == RaceBonusHelper.scaleQiRecovery(RaceForm.HALF_DEMON,
            ZhenyuanBonusHelper.qiSeaRecoveryPerSecond(human))
            && ZhenyuanBonusHelper.qiSeaRecoveryPerSecond(demon)
            == RaceBonusHelper.scaleQiRecovery(RaceForm.DEMON_BEAST,
            ZhenyuanBonusHelper.qiSeaRecoveryPerSecond(human)),
            "qi recovery follows the same race multiplier as the pool");
      helper.m_177412_();
   }

   /**
    * Checks lifespan caps: realm lifespan times the race multiplier (1, 2, 5), exhaustion exactly
    * at the cap for every race, the same multiplier on the mortal branch, essence lifespan added
    * after multiplying, and flat death penalties subtracted after multiplying.
    */
   @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
         m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 80)
   public static void lifespanFollowsTheRaceMultiplierAndNoRealmIsExempt(GameTestHelper helper) {
      int base = Realm.MAHAYANA.baseLifespan();
      CultivationData human = data(Race.HUMAN, null, Realm.MAHAYANA);
      CultivationData halfDemon = data(Race.HALF_DEMON, BeastLineage.XUAN_WU, Realm.MAHAYANA);
      CultivationData demon = data(Race.DEMON, BeastLineage.XUAN_TING, Realm.MAHAYANA);

      // All three share the Mahayana base, so the caps must be exactly base, 2 × base and 5 ×
      // base.
      helper.m_246336_(LifespanHelper.lifespanCap(human) == base
            && LifespanHelper.lifespanCap(halfDemon) == base * 2
            && LifespanHelper.lifespanCap(demon) == base * 5,
            "大乘 lifespan must read " + base + "／" + (base * 2) + "／" + (base * 5)
                  + ", got " + LifespanHelper.lifespanCap(halfDemon) + "/"
                  + LifespanHelper.lifespanCap(demon));
      // The demon cap must clear the old fixed 10,000-year threshold.
      helper.m_246336_(LifespanHelper.lifespanCap(demon) >= 10_000,
            "the fixture must actually clear the legacy fixed 10,000 threshold");

      // Every race dies of age at its own cap — no realm gets a blanket exemption.
      for (CultivationData sample : new CultivationData[]{human, halfDemon, demon}) {
         sample.setIdentityId("gametest");
         int cap = LifespanHelper.lifespanCap(sample);
         sample.setBoneAge(cap - 1.0D);
         helper.m_246336_(!LifespanHelper.isExhausted(sample),
               "大限前一年不該壽盡，cap=" + cap);
         sample.setBoneAge(cap);
         helper.m_246336_(LifespanHelper.isExhausted(sample),
               "骨齡達 cap 必須壽盡，沒有任何種族或境界免疫大限，cap=" + cap);
         sample.setBoneAge(0.0D);
         sample.setIdentityId("");
      }

      // The mortal branch multiplies too.
      CultivationData mortalHuman = new CultivationData();
      mortalHuman.setMortalLifespan(100);
      CultivationData mortalDemon = new CultivationData();
      mortalDemon.setRace(Race.DEMON);
      mortalDemon.setBloodline(BeastLineage.SHUANG_YA);
      mortalDemon.setMortalLifespan(100);
      helper.m_246336_(LifespanHelper.lifespanCap(mortalHuman) == 100
            && LifespanHelper.lifespanCap(mortalDemon) == 500,
            "the mortal branch multiplies too, got " + LifespanHelper.lifespanCap(mortalDemon));

      // Essence lifespan lands in both branches and is never multiplied.
      mortalDemon.setEssenceLifespanBonus(100);
      demon.setEssenceLifespanBonus(100);
      helper.m_246336_(LifespanHelper.lifespanCap(mortalDemon) == 600
            && LifespanHelper.lifespanCap(demon) == base * 5 + 100,
            "essence lifespan lands in both branches and is never multiplied");

      // Death penalties stay flat, after the multiplier.
      demon.addDeathLifespanPenalty(3);
      helper.m_246336_(LifespanHelper.lifespanCap(demon) == base * 5 + 100 - 3,
            "the ordinary death penalty stays one year each, after the multiplier");
      helper.m_177412_();
   }

   /**
    * Checks that toggling human form on a Xuan Ting demon leaves the demon per-point column, the
    * qi-sea pool and the lifespan cap exactly as they were in beast form, and that a half-demon's
    * form ignores the human-form flag.
    */
   @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
         m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 80)
   public static void transformationSwapsTheStatTableButNeverTheLifespan(GameTestHelper helper) {
      CultivationData demon = data(Race.DEMON, BeastLineage.XUAN_TING, Realm.NASCENT_SOUL);
      demon.setPhysique(Physique.MORTAL_BODY);
      demon.addAllZhenyuanAttributes(12);
      // The totals include the bloodline, so body114 below is fed bloodline-inclusive points.
      int constitution = ZhenyuanBonusHelper.totalConstitution(demon);
      int sinew = ZhenyuanBonusHelper.totalPhysique(demon);
      // The 玄霆 bloodline adds +4／+8 onto the totals.
      helper.m_246336_(constitution == demon.getEffectiveAttrConstitution() + 4
            && sinew == demon.getEffectiveAttrPhysique() + 8,
            "玄霆血脈的體質 +4／筋骨 +8 必須真的加在總點數上");
      // Captured in beast form before the toggle; the checks after each toggle compare against
      // these exact values.
      long beastFormQi = demon.getMaxQi();
      int lifespan = LifespanHelper.lifespanCap(demon);
      // The realm factor is read from the demon's own realm and tribulations rather than a
      // constant, so the check follows any change to the factor table.
      double formFactor = SpellBalanceTable.meleeRealmFactor(
            demon.getRealm(), demon.getLooseImmortalTribulations());

      // 獸形 (beast form, default): full 2.0 melee and 4.0 per 體質 point.
      helper.m_246336_(demon.getEffectiveRaceForm() == RaceForm.DEMON_BEAST
            && Math.abs(ZhenyuanBonusHelper.constitutionHpBonus(demon)
            - body114(constitution) * 4.0D) < 1.0e-6D
            && Math.abs(ZhenyuanBonusHelper.physiqueAttackBonus(demon)
            - body114(sinew) * 2.0D * formFactor) < 1.0e-6D,
            "獸形 reads the demon column");

      // 人形 keeps the demon per-point column.
      demon.setHumanForm(true);
      helper.m_246336_(demon.getEffectiveRaceForm() == RaceForm.HUMAN_FORM_DEMON
            && Math.abs(ZhenyuanBonusHelper.constitutionHpBonus(demon)
            - body114(constitution) * 4.0D) < 1.0e-6D
            && Math.abs(ZhenyuanBonusHelper.physiqueAttackBonus(demon)
            - body114(sinew) * 2.0D * formFactor) < 1.0e-6D,
            "人形 keeps the demon column while the race stays demon (1542)");
      helper.m_246336_(demon.getRace() == Race.DEMON,
            "化形 never changes the race itself");

      // The qi sea and the 壽元 follow the race, not the form.
      helper.m_246336_(demon.getMaxQi() == beastFormQi,
            "the ×0.5 qi-sea multiplier stays in human form (1542), got "
                  + demon.getMaxQi() + " vs " + beastFormQi);
      // The demon lifespan multiplier is also pinned at 5 through RaceBonusHelper, next to the cap
      // staying unchanged.
      helper.m_246336_(LifespanHelper.lifespanCap(demon) == lifespan
            && RaceBonusHelper.lifespanMultiplier(Race.DEMON) == 5,
            "壽元 reads the race, not the form — it must not move when 化形 toggles");

      demon.setHumanForm(false);
      helper.m_246336_(demon.getEffectiveRaceForm() == RaceForm.DEMON_BEAST
            && demon.getMaxQi() == beastFormQi
            && Math.abs(ZhenyuanBonusHelper.constitutionHpBonus(demon)
            - body114(constitution) * 4.0D) < 1.0e-6D,
            "toggling back restores the demon column exactly");

      // A half-demon keeps the half-demon form even with the human-form flag set.
      CultivationData halfDemon = data(Race.HALF_DEMON, BeastLineage.TAI_BEI, Realm.NASCENT_SOUL);
      halfDemon.setHumanForm(true);
      helper.m_246336_(halfDemon.getEffectiveRaceForm() == RaceForm.HALF_DEMON,
            "a half-demon is always in human form and never switches to the human stat column");
      helper.m_177412_();
   }

   /**
    * Checks beast health two ways: the test's own formula must land in fixed bands for each
    * lineage and realm, and four real spawns must match base + technique maximum HP + the shared
    * constitution bonus, with the boss also born at full health and reading its qi through the
    * shared rule.
    */
   @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
         m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 200)
   public static void beastsAreBornInsideTheirPostSwapHealthBands(GameTestHelper helper) {
      GameTestEntityIsolationHooks.purgeFixture(helper);
      ServerLevel level = helper.m_177100_();
      try {
         // Lay an 11×11 floor under the spawn points.
         for (int x = 0; x <= 10; x++) {
            for (int z = 0; z <= 10; z++) {
               level.m_7731_(helper.m_177449_(new BlockPos(x, 1, z)),
                     Blocks.f_50069_.m_49966_(), 3);
            }
         }

         // Expected health bands across every innate realm and sub-stage.
         for (Realm innate : XuantingSuanniEntity.INNATE_REALMS) {
            for (SubStage sub : SubStage.values()) {
               assertBand(helper, "玄霆狻猊 " + innate + "/" + sub,
                     expectedBeastHealth(320.0D, innate, sub, BeastLineage.XUAN_TING),
                     545.0D, 590.0D);
            }
         }
         // The other three lineages are pinned at one realm and stage each, with their own base
         // health and bands.
         assertBand(helper, "苔背靈貉(練氣初期)",
               expectedBeastHealth(24.0D, Realm.QI_REFINING, SubStage.EARLY, BeastLineage.TAI_BEI),
               62.0D, 77.0D);
         assertBand(helper, "玄龜(練氣初期)",
               expectedBeastHealth(60.0D, Realm.QI_REFINING, SubStage.EARLY, BeastLineage.XUAN_WU),
               113.0D, 139.0D);
         assertBand(helper, "霜牙雪狼(金丹初期)",
               expectedBeastHealth(40.0D, Realm.GOLDEN_CORE, SubStage.EARLY, BeastLineage.SHUANG_YA),
               150.0D, 185.0D);

         // Real spawns must follow the post-swap formula.
         XuantingSuanniEntity boss = beast(helper, level, ModEntities.XUANTING_SUANNI.get(),
               new BlockPos(3, 2, 3));
         helper.m_246336_(boss.getRealm().ordinal() >= Realm.BODY_INTEGRATION.ordinal(),
               "the boss keeps its innate 合體～渡劫 roll, got " + boss.getRealm());
         // The technique HP and effective attributes are read back from the spawned beast, so this
         // checks how the parts add up rather than a fixed number.
         assertPostSwapFormula(helper, "玄霆狻猊", boss.m_21233_(), 320.0D,
               boss.getAggregatedTechniqueBonus().maxHp, boss.getEffectiveZhenyuanAttrs());
         // Current health must equal maximum health within 0.01 on the same tick count.
         helper.m_246336_(Math.abs(boss.m_21223_() - boss.m_21233_()) < 0.01F,
               "the boss is born at full effective health, got " + boss.m_21223_() + "/"
                     + boss.m_21233_());
         TaibeiLingheEntity linghe = beast(helper, level, ModEntities.TAIBEI_LINGHE.get(),
               new BlockPos(7, 2, 3));
         assertPostSwapFormula(helper, "苔背靈貉", linghe.m_21233_(), 24.0D,
               linghe.getAggregatedTechniqueBonus().maxHp, linghe.getEffectiveZhenyuanAttrs());
         XuanGuiEntity gui = beast(helper, level, ModEntities.XUAN_GUI.get(), new BlockPos(3, 2, 7));
         assertPostSwapFormula(helper, "玄龜", gui.m_21233_(), 60.0D,
               gui.getAggregatedTechniqueBonus().maxHp, gui.getEffectiveZhenyuanAttrs());
         ShuangyaXuelangEntity wolf = beast(helper, level, ModEntities.SHUANGYA_XUELANG.get(),
               new BlockPos(7, 2, 7));
         assertPostSwapFormula(helper, "霜牙雪狼", wolf.m_21233_(), 40.0D,
               wolf.getAggregatedTechniqueBonus().maxHp, wolf.getEffectiveZhenyuanAttrs());
         helper.m_246336_(boss.getMaxQi() == BeastZhenyuanRules.maxQiFor(boss.getRealm(),
               boss.getSubStage(), boss.getEffectiveZhenyuanAttrs()),
               "every beast reads maxQi through the shared BeastZhenyuanRules.maxQiFor");
         helper.m_177412_();
      } finally {
         GameTestEntityIsolationHooks.purgeFixture(helper);
      }
   }

   /**
    * Checks that a sect member's race and bloodline live in the roster row: a real generated
    * member is spawned and discarded, its roster race is set, and the body is rebuilt eight times
    * plus a save/load, each time with the same race, the same bloodline and human form. The test
    * temporarily forces one biome quart to plains so the half-demon admission is allowed, and
    * restores it before succeeding.
    */
   @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
         m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 200)
   public static void sectMemberRaceAndBloodlineSurviveEveryRematerialisation(
         GameTestHelper helper) {
      GameTestEntityIsolationHooks.purgeFixture(helper);
      ServerLevel level = helper.m_177100_();
      BlockPos biomeProbe = helper.m_177449_(new BlockPos(8, 3, 6));
      // Plains holder looked up from the live registry; it is both what the resolver returns and
      // what gets written into the quart.
      Holder.Reference<Biome> plains = level.m_9598_().m_175515_(Registries.f_256952_)
            .m_246971_(Biomes.f_48202_);

      // Find the single biome quart that covers the probe.
      int[] selectedQuart = new int[4];
      level.m_7062_().m_186687_((qx, qy, qz) -> {
         selectedQuart[0] = qx;
         selectedQuart[1] = qy;
         selectedQuart[2] = qz;
         selectedQuart[3]++;
         return plains;
      }).m_204214_(biomeProbe);
      helper.m_246336_(selectedQuart[3] == 1,
            "The rematerialisation fixture must identify exactly one vanilla biome quart");
      // Converts the quart coordinates to the block origin of that quart; the +3 checks below
      // treat a quart as four blocks wide.
      BlockPos quartOrigin = new BlockPos(QuartPos.m_175402_(selectedQuart[0]),
            QuartPos.m_175402_(selectedQuart[1]), QuartPos.m_175402_(selectedQuart[2]));
      // Absolute corners of the 32 × 32 test cell; min and max are taken because the absolute
      // coordinates may run in either direction, so the quart bounds check works either way.
      BlockPos cellFirst = helper.m_177449_(BlockPos.f_121853_);
      BlockPos cellLast = helper.m_177449_(new BlockPos(31, 0, 31));
      helper.m_246336_(quartOrigin.m_123341_() >= Math.min(cellFirst.m_123341_(), cellLast.m_123341_())
            && quartOrigin.m_123341_() + 3 <= Math.max(cellFirst.m_123341_(), cellLast.m_123341_())
            && quartOrigin.m_123343_() >= Math.min(cellFirst.m_123343_(), cellLast.m_123343_())
            && quartOrigin.m_123343_() + 3 <= Math.max(cellFirst.m_123343_(), cellLast.m_123343_()),
            "The complete biome quart must remain inside this fixture's own 32x32 cell: "
                  + quartOrigin);
      // Chunk coordinates come from block coordinates shifted right by 4; the check below requires
      // the chunk to be already loaded and the quart within build height.
      LevelChunk biomeChunk = level.m_7726_().m_7131_(
            quartOrigin.m_123341_() >> 4, quartOrigin.m_123343_() >> 4);
      helper.m_246336_(biomeChunk != null && !level.m_151570_(quartOrigin),
            "The biome quart must already be resident and within build height; no cold chunk loads or tickets");
      // The biome container for the section that holds the quart's y.
      PalettedContainer<Holder<Biome>> biomes = (PalettedContainer<Holder<Biome>>)
            biomeChunk.m_183278_(biomeChunk.m_151564_(quartOrigin.m_123342_())).m_187996_();
      // Quart coordinates reduced to indices inside that section's biome container.
      int bx = QuartPos.m_198376_(selectedQuart[0]);
      int by = QuartPos.m_198376_(selectedQuart[1]);
      int bz = QuartPos.m_198376_(selectedQuart[2]);
      // Saved before the write so the finally block can put the exact original holder back.
      Holder<Biome> originalBiome = biomes.m_63087_(bx, by, bz);
      try {
         // After forcing plains, the real level biome lookup must report plains and not a Qingqiu
         // biome; otherwise the spawn below would be judged against the wrong biome.
         biomes.m_156470_(bx, by, bz, plains);
         helper.m_246336_(level.m_204166_(biomeProbe).m_203565_(Biomes.f_48202_)
               && !QingqiuSpawnPolicy.isQingqiu(level.m_204166_(biomeProbe)),
               "Real getBiome must permit the HALF_DEMON STRUCTURE admission at "
                     + biomeProbe);

         // Spawn a real roster member, then keep only its roster row.
         SectSavedData sects = SectSavedData.get(level);
         SectSavedData.SectRecord sect = sects.createIsolatedGeneratedSectForGameTest(
               level, 5_401L, helper.m_177449_(new BlockPos(8, 3, 8)), false, 48);
         WanderingCultivatorEntity seed = SectSettlementFeature
               .spawnGeneratedSectNpcForGameTest(level, 1_382_657L, sect, sects,
                     SectRole.MASTER, helper.m_177449_(new BlockPos(8, 3, 6)));
         if (seed == null) {
            helper.m_177284_("the production generated-sect spawner must create a roster member");
            throw new IllegalStateException("no sect member");
         }
         GameTestEntityIsolationHooks.markFixture(helper, seed, TAG);
         UUID id = seed.m_20148_();
         // The entity is discarded at once; from here on the roster row is the only record the
         // rebuilds can read.
         seed.m_146870_();

         // Giving the row a race with a bloodline must fill in a valid lineage id, checked through
         // BeastLineage.byId.
         sects.setMemberRaceForGameTest(sect.id, id, Race.HALF_DEMON);
         String bloodline = sects.memberBloodlineIdForGameTest(sect.id, id);
         helper.m_246336_(BeastLineage.byId(bloodline) != null,
               "有血脈的種族在名冊上必須補擲一條血脈，實得 '" + bloodline + "'");
         // Setting the same race again keeps the bloodline.
         sects.setMemberRaceForGameTest(sect.id, id, Race.HALF_DEMON);
         helper.m_246336_(bloodline.equals(sects.memberBloodlineIdForGameTest(sect.id, id)),
               "血脈補位必須由 UUID 導出（冪等），實得 "
                     + sects.memberBloodlineIdForGameTest(sect.id, id));

         // Rebuild the body from the roster eight times.
         BlockPos spawnPos = helper.m_177449_(new BlockPos(8, 3, 6));
         // Eight rebuilds from the same row; each body is tagged and then discarded at the end of
         // its round, so only one exists at a time and each round reads the row freshly.
         for (int round = 0; round < 8; round++) {
            WanderingCultivatorEntity rebuilt = sects.materializeMemberBodyForGameTest(
                  level, sect.id, id, spawnPos);
            if (rebuilt == null) {
               helper.m_177284_("round " + round
                     + ": the production materialiser must rebuild the body");
               throw new IllegalStateException("no body");
            }
            GameTestEntityIsolationHooks.markFixture(helper, rebuilt, TAG);
            helper.m_246336_(rebuilt.race() == Race.HALF_DEMON,
                  "round " + round + ": 名冊記著半妖，具現出來卻是 " + rebuilt.race());
            helper.m_246336_(rebuilt.bloodline() != null
                        && bloodline.equals(rebuilt.bloodline().id()),
                  "round " + round + ": 血脈也不得重擲，實得 " + rebuilt.bloodline());
            // Sect members with demon blood are always in human form.
            helper.m_246336_(rebuilt.humanForm(),
                  "round " + round + ": 宗門的妖血成員一律人形（設計書 §11.1）");
            // Write-back must leave the roster unchanged.
            helper.m_246336_(Race.HALF_DEMON.id()
                        .equals(sects.memberRaceIdForGameTest(sect.id, id))
                  && bloodline.equals(sects.memberBloodlineIdForGameTest(sect.id, id)),
                  "round " + round + ": 具現後的回寫不得把名冊改掉");
            rebuilt.m_146870_();
         }
         // Saves into a fresh tag and loads a separate instance, so the check reads persisted data
         // rather than the live object.
         SectSavedData reloaded = SectSavedData.load(sects.m_7176_(new CompoundTag()));
         helper.m_246336_(Race.HALF_DEMON.id()
                     .equals(reloaded.memberRaceIdForGameTest(sect.id, id))
                  && bloodline.equals(reloaded.memberBloodlineIdForGameTest(sect.id, id)),
               "種族與血脈都必須撐過 save/load");

         // 人族不留血脈欄。
         sects.setMemberRaceForGameTest(sect.id, id, Race.HUMAN);
         helper.m_246336_(sects.memberBloodlineIdForGameTest(sect.id, id).isEmpty(),
               "人族不得留著血脈欄，實得 "
                     + sects.memberBloodlineIdForGameTest(sect.id, id));
      } finally {
         // Nested finally: the biome restore runs first, and the purge still runs even if the
         // restore throws.
         try {
            biomes.m_156470_(bx, by, bz, originalBiome);
         } finally {
            GameTestEntityIsolationHooks.purgeFixture(helper);
         }
      }
      // Checked after the finally blocks, both in the container and through the level lookup, so
      // success is reported only once the world is back as it was.
      helper.m_246336_(biomes.m_63087_(bx, by, bz) == originalBiome
            && level.m_204166_(biomeProbe).equals(originalBiome),
            "The exact original biome quart and real biome lookup must be restored before success");
      helper.m_177412_();
   }

   /**
    * Checks roster lifespans: moving one member through human, half-demon and demon at Mahayana
    * early must change its lifespan days by exact multiples of the realm base, showing the
    * multiplier applies to the base only and any other bonuses stay flat; the demon value must
    * survive save/reload.
    */
   @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
         m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 120)
   public static void sectRosterLifespanFollowsTheMemberRace(GameTestHelper helper) {
      GameTestEntityIsolationHooks.purgeFixture(helper);
      ServerLevel level = helper.m_177100_();
      try {
         SectSavedData sects = SectSavedData.get(level);
         SectSavedData.SectRecord sect = sects.createIsolatedGeneratedSectForGameTest(
               level, 5_400L, helper.m_177449_(new BlockPos(8, 3, 8)), false, 48);
         WanderingCultivatorEntity member = SectSettlementFeature
               .spawnGeneratedSectNpcForGameTest(level, 1_382_416L, sect, sects,
                     SectRole.MASTER, helper.m_177449_(new BlockPos(8, 3, 6)));
         if (member == null) {
            helper.m_177284_("the production generated-sect spawner must create a roster member");
            throw new IllegalStateException("no sect member");
         }
         GameTestEntityIsolationHooks.markFixture(helper, member, TAG);
         UUID id = member.m_20148_();
         int base = Realm.MAHAYANA.baseLifespan();

         // Race is set before cultivation, and each later race change reads the lifespan with the
         // same realm and stage.
         sects.setMemberRaceForGameTest(sect.id, id, Race.HUMAN);
         sects.setMemberCultivationForGameTest(sect.id, id, Realm.MAHAYANA, SubStage.EARLY);
         int humanDays = sects.memberLifespanDaysForGameTest(sect.id, id);
         helper.m_246336_(humanDays >= base,
               "a human roster row is the plain realm lifespan plus dao bonuses, got "
                     + humanDays);
         sects.setMemberRaceForGameTest(sect.id, id, Race.HALF_DEMON);
         int halfDays = sects.memberLifespanDaysForGameTest(sect.id, id);
         // With lifespan = base × multiplier + extras, the half-demon is human + base. For
         // example, base 1,000 with 50 extra gives 1,050, 2,050 and 5,050 across the three races.
         helper.m_246336_(halfDays - humanDays == base,
               "a half-demon roster row adds exactly one more realm lifespan (×2 on the base "
                     + "only), got " + halfDays + " vs " + humanDays);
         sects.setMemberRaceForGameTest(sect.id, id, Race.DEMON);
         int demonDays = sects.memberLifespanDaysForGameTest(sect.id, id);
         helper.m_246336_(demonDays - humanDays == base * 4,
               "a demon roster row adds four more realm lifespans (×5 on the base only), got "
                     + demonDays + " vs " + humanDays);
         helper.m_246336_(demonDays - halfDays == base * 3,
               "the three races must sit on one linear multiplier, got "
                     + demonDays + " vs " + halfDays);

         // The roster race survives a save/reload.
         SectSavedData reloaded = SectSavedData.load(sects.m_7176_(new CompoundTag()));
         helper.m_246336_(Race.DEMON.id().equals(reloaded.memberRaceIdForGameTest(sect.id, id))
               && reloaded.memberLifespanDaysForGameTest(sect.id, id) == demonDays,
               "the roster race must survive a save/reload");
         helper.m_177412_();
      } finally {
         GameTestEntityIsolationHooks.purgeFixture(helper);
      }
   }

   /**
    * Inclusive at both ends; the label names the lineage and realm so a failure points at the
    * entry.
    */
   private static void assertBand(GameTestHelper helper, String label, double value,
         double low, double high) {
      helper.m_246336_(value >= low && value <= high,
            label + " must land inside [" + low + ", " + high + "], got " + value);
   }

   /**
    * The test's own beast health formula: points = automatic points per stat + one fifth of the
    * free points as a double (not floored) + the demon bloodline point from pointFor, then base +
    * 4 × body114(points). For illustration, a base of 60 with 40 points gives 60 + 4 × 33.33 ≈
    * 193.3.
    */
   private static double expectedBeastHealth(double base, Realm realm, SubStage subStage,
         BeastLineage lineage) {
      int auto = CultivationData.computeAutomaticZhenyuanAttrPerStat(realm, subStage);
      int free = CultivationData.computeTotalZhenyuanEarned(realm, subStage, 0);
      int bloodline = BloodlineBonusHelper.pointFor(lineage, Race.DEMON, 0);
      return base + RaceBonusHelper.hpPerPoint(RaceForm.DEMON_BEAST)
            * body114(auto + free / 5.0D + bloodline);
   }

   /**
    * Checks a beast's max health against base + technique bonus + the shared constitution bonus.
    */
   private static void assertPostSwapFormula(GameTestHelper helper, String label, double actual,
         double base, double techniqueMaxHp, int[] attrs) {
      // 0.01 absorbs floating-point noise from the entity's attribute arithmetic.
      double expected = base + techniqueMaxHp + BeastZhenyuanRules.maxHealthBonus(attrs);
      helper.m_246336_(Math.abs(actual - expected) < 0.01D,
            label + ": the realm multiplier table must be gone and the vanilla ceiling "
                  + "must be lifted — expected " + expected + " (base " + base + " + technique "
                  + techniqueMaxHp + " + 體質 " + attrs[0] + "×10), got " + actual);
   }

   /**
    * Creates a wandering cultivator, tags it before adding it so the purge can reach it even if a
    * later step fails, places it at the centre of the block (+0.5 on x and z) and adds it to the
    * level, asserting the add succeeded.
    */
   private static WanderingCultivatorEntity bareCultivator(GameTestHelper helper,
         ServerLevel level, BlockPos local) {
      WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
      if (npc == null) {
         helper.m_177284_("the wandering cultivator entity type must create");
         throw new IllegalStateException("missing wandering cultivator type");
      }
      GameTestEntityIsolationHooks.markFixture(helper, npc, TAG);
      BlockPos absolute = helper.m_177449_(local);
      npc.m_7678_(absolute.m_123341_() + 0.5D, absolute.m_123342_(),
            absolute.m_123343_() + 0.5D, 0.0F, 0.0F);
      npc.m_21557_(true);
      helper.m_246336_(level.m_7967_(npc), "the cultivator must enter the level");
      return npc;
   }

   /**
    * Same pattern for any beast type, plus spawn finalisation with the local difficulty at the
    * block and SPAWN_EGG as the reason. Direct tick calls then advance it 25 ticks, so the checks
    * read the beast after those ticks rather than its raw spawn state.
    */
   private static <T extends Mob> T beast(GameTestHelper helper, ServerLevel level,
         EntityType<T> type, BlockPos local) {
      T beast = type.m_20615_(level);
      if (beast == null) {
         helper.m_177284_("the beast entity type must create: " + type);
         throw new IllegalStateException("missing beast type");
      }
      GameTestEntityIsolationHooks.markFixture(helper, beast, TAG);
      BlockPos absolute = helper.m_177449_(local);
      beast.m_7678_(absolute.m_123341_() + 0.5D, absolute.m_123342_(),
            absolute.m_123343_() + 0.5D, 0.0F, 0.0F);
      beast.m_6518_(level, level.m_6436_(absolute), MobSpawnType.SPAWN_EGG, null, null);
      helper.m_246336_(level.m_7967_(beast), "the beast must enter the level");
      beast.m_21557_(true);
      for (int tick = 0; tick < 25; tick++) {
         beast.m_8119_();
      }
      return beast;
   }

   /**
    * Checks that technique slots equipped in human form survive NBT loads after the demon drops to
    * beast form, that a lost bloodline keeps a beast slot but zeroes its bonus, and that the
    * loader still empties slots holding unknown ids.
    */
   @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
         m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 100)
   public static void equippedTechniquesSurviveTheLoadPathInBeastForm(GameTestHelper helper) {
      // Equip five human techniques in human form, drop to beast form and round-trip
      // the data through NBT.
      List<Technique> five = humanDaoTechniques(helper, 5);
      CultivationData demon = data(Race.DEMON, BeastLineage.XUAN_TING, Realm.BODY_INTEGRATION);
      demon.setHumanForm(true);
      // Each technique is learned before placing it, and the result must be APPLIED, which
      // confirms human form allowed the equip.
      for (int slot = 0; slot < five.size(); slot++) {
         Technique technique = five.get(slot);
         demon.learnTechnique(technique.id());
         helper.m_246336_(demon.applyTechniqueSlotAction(
               CultivationData.TechniqueSlotAction.PLACE_OR_REPLACE, -1, slot, technique.id())
               == CultivationData.TechniqueSlotActionResult.APPLIED,
               "the transformed demon must be able to equip slot " + slot);
      }
      // The form drops to beast before serializing, so the load runs while beast-formed and must
      // not strip slots that beast form could not equip now.
      demon.setHumanForm(false);
      helper.m_246336_(!demon.isHumanForm() && demon.getRace() == Race.DEMON,
            "the fixture must actually end up beast-formed");

      CultivationData reloaded = new CultivationData();
      reloaded.deserializeNBT(demon.serializeNBT());
      for (int slot = 0; slot < five.size(); slot++) {
         helper.m_246336_(five.get(slot).id().equals(reloaded.getEquippedTechniqueSlots().get(slot)),
               "slot " + slot + " must survive the load path in beast form, got "
                     + reloaded.getEquippedTechniqueSlots().get(slot));
         helper.m_246336_(TechniquePrerequisites.contributesBonus(reloaded, five.get(slot)),
               "§6 矩陣：已裝的人族功法在獸形仍生效，載入後也一樣");
      }

      // A second round trip keeps the slots too.
      CultivationData twice = new CultivationData();
      twice.deserializeNBT(reloaded.serializeNBT());
      for (int slot = 0; slot < five.size(); slot++) {
         helper.m_246336_(five.get(slot).id().equals(twice.getEquippedTechniqueSlots().get(slot)),
               "a second save/load round trip must still keep slot " + slot);
      }
      helper.m_246336_(twice.getRace() == Race.DEMON && !twice.isHumanForm()
            && twice.getBloodline() == BeastLineage.XUAN_TING,
            "the race axis itself must round-trip alongside the slots");

      // A half-demon that loses its demon blood keeps the beast technique slot,
      // but the slot gives no bonus.
      CultivationData reshaped = data(Race.HALF_DEMON, BeastLineage.SHUANG_YA, Realm.BODY_INTEGRATION);
      Technique beastDao = firstBeastDao(helper);
      reshaped.learnTechnique(beastDao.id());
      helper.m_246336_(reshaped.applyTechniqueSlotAction(
            CultivationData.TechniqueSlotAction.PLACE_OR_REPLACE, -1, 0, beastDao.id())
            == CultivationData.TechniqueSlotActionResult.APPLIED,
            "a half-demon may equip a beast technique");
      reshaped.setRace(Race.HUMAN);
      reshaped.setPhysique(Physique.MORTAL_BODY);
      CultivationData reshapedReloaded = new CultivationData();
      reshapedReloaded.deserializeNBT(reshaped.serializeNBT());
      helper.m_246336_(beastDao.id().equals(reshapedReloaded.getEquippedTechniqueSlots().get(0)),
            "決策 ⑦：losing the demon blood keeps the slot, it does not confiscate it");
      helper.m_246336_(!TechniquePrerequisites.contributesBonus(reshapedReloaded, beastDao),
            "...but the bonus is zero until the demon blood comes back");

      // The load path must still prune ids that no longer exist in the registry.
      CultivationData ghosted = data(Race.HUMAN, null, Realm.BODY_INTEGRATION);
      CompoundTag tag = ghosted.serializeNBT();
      ListTag slots = new ListTag();
      slots.add(StringTag.m_129297_("teldavo_cultivation:not_a_technique"));
      tag.m_128365_("equippedTechniqueSlots", slots);
      CultivationData ghostReloaded = new CultivationData();
      ghostReloaded.deserializeNBT(tag);
      helper.m_246336_(ghostReloaded.getEquippedTechniqueSlots().get(0).isEmpty(),
            "an unknown technique id must still be pruned on load");
      helper.m_177412_();
   }

   /**
    * Checks that a demon player's automatic spells are exactly the lineage table for every lineage
    * and realm, including beast-exclusive arts, that the Xuan Ting arts are granted, and that both
    * demon forms can cast learned demon-blood arts while a plain human and a null container
    * cannot.
    */
   @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
         m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 100)
   public static void demonPlayersLearnEveryBeastExclusiveArtOncePhaseThreeOpensTheInputs(
         GameTestHelper helper) {
      // The fixture lineage must own a beast-exclusive art for this test to mean anything.
      List<String> table =
            BeastKnowledgeRules.spellIdsFor(BeastLineage.XUAN_WU, Realm.QI_REFINING);
      boolean tableHasBeastExclusive = false;
      for (String id : table) {
         Spell spell = Spell.byId(id);
         if (spell == Spell.MYSTIC_SHELL_GUARD) {
            tableHasBeastExclusive = true;
         }
      }
      helper.m_246336_(tableHasBeastExclusive,
            "the fixture lineage must actually own a beast-exclusive art, otherwise this "
                  + "proves nothing");

      boolean sawBeastExclusive = false;
      // Every lineage at every realm. Ids that do not resolve to a spell are skipped, and the
      // automatic set must not contain anything outside the table.
      for (BeastLineage lineage : BeastLineage.values()) {
         for (Realm realm : Realm.values()) {
            CultivationData demon = data(Race.DEMON, lineage, realm);
            List<String> expected = BeastKnowledgeRules.spellIdsFor(lineage, realm);
            for (String id : expected) {
               Spell spell = Spell.byId(id);
               if (spell == null) {
                  continue;
               }
               helper.m_246336_(demon.getLearnedSpells().contains(id),
                     "妖族玩家的自動表必須是血脈表全表："
                           + id + " (" + lineage + " / " + realm + ")");
               if (spell.isDemonBloodSpell()) {
                  sawBeastExclusive = true;
               }
            }
            // The automatic set holds nothing beyond the lineage table.
            for (Spell spell : demon.automaticSpellsForCurrentRealm()) {
               helper.m_246336_(expected.contains(spell.id()),
                     "自動表不得憑空多出一門：" + spell.id());
            }
         }
      }
      // Fails if the whole sweep never met a demon-blood spell, which would mean beast-exclusive
      // arts were being filtered out of the tables.
      helper.m_246336_(sawBeastExclusive,
            "掃過四血脈全境界都沒看到妖獸專屬神通＝濾網又被裝回去了");

      // The 玄霆 lineage is granted its named arts.
      CultivationData suanni = data(Race.DEMON, BeastLineage.XUAN_TING, Realm.BODY_INTEGRATION);
      helper.m_246336_(suanni.getLearnedSpells().contains(Spell.XUANYU_THUNDER_CALL.id())
            && suanni.getLearnedSpells().contains(Spell.XUANYU_JADE_ARMOR.id()),
            "玄玉引雷／玄玉為甲 是妖血法術，照發");
      helper.m_246336_(suanni.getLearnedSpells().contains(Spell.RIVING_PEAK.id())
            && suanni.getLearnedSpells().contains(Spell.QUAKE_ROAR.id())
            && suanni.getLearnedSpells().contains(Spell.THUNDER_POUNCE.id()),
            "裂岳／震吼／撲擊 現在都有玩家路徑，必須發下去");

      // Either demon form may cast a learned demon-blood art; a plain human may not.
      CultivationData beastForm = data(Race.DEMON, BeastLineage.XUAN_TING, Realm.SOUL_FORMATION);
      beastForm.setHumanForm(false);
      CultivationData humanForm = data(Race.DEMON, BeastLineage.XUAN_TING, Realm.SOUL_FORMATION);
      humanForm.setHumanForm(true);
      CultivationData human = data(Race.HUMAN, null, Realm.SOUL_FORMATION);
      // Each demon-blood spell except the two listed must be castable in both demon forms and
      // blocked for a plain human.
      for (Spell spell : Spell.values()) {
         if (spell.isDemonBloodSpell() && spell != Spell.BAISHE_HALF_FORM
               && spell != Spell.DEMON_TRANSFORMATION) {
            helper.m_246336_(SpellPrerequisites.canCast(beastForm, spell)
                  && SpellPrerequisites.canCast(humanForm, spell),
                  "either demon form can use a learned art: " + spell);
            helper.m_246336_(SpellPrerequisites.castBlocker(human, spell).isPresent(),
                  "plain human remains ineligible: " + spell);
         }
      }
      helper.m_246336_(SpellPrerequisites.canCast(suanni, Spell.XUANYU_THUNDER_CALL),
            "妖血法術不受獸形閘影響（人形也能放）");
      // A null container must give a blocker rather than throw or allow the cast.
      helper.m_246336_(SpellPrerequisites.castBlocker(null, Spell.RIVING_PEAK).isPresent(),
            "a missing player capability cannot grant book access; native beasts have a separate adapter");
      helper.m_177412_();
   }

   /**
    * Checks three Golden Core cultivators, each probed as human, Frost Fang half-demon and Xuan
    * Ting demon on the same allocation: bloodline deltas must read +1/+2 and +4/+8, attack gaps
    * must match the race melee table, and health must rise strictly while the human-derived
    * multiplier still fits the other two.
    */
   @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
         m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 160)
   public static void goldenCoreNpcRaceGapsFollowThePerPointConstants(GameTestHelper helper) {
      GameTestEntityIsolationHooks.purgeFixture(helper);
      ServerLevel level = helper.m_177100_();
      try {
         Race[] identities = {Race.HUMAN, Race.HALF_DEMON, Race.DEMON};
         BeastLineage[] lineages = {null, BeastLineage.SHUANG_YA, BeastLineage.XUAN_TING};
         for (int index = 0; index < identities.length; index++) {
            // One cultivator per index at x = 3, 4 and 5; each is probed in all three races in
            // turn.
            WanderingCultivatorEntity npc = bareCultivator(helper, level, new BlockPos(3 + index, 2, 6));
            npc.setNpcRace(identities[index], lineages[index], false);
            npc.applySectCultivationSnapshot(Realm.GOLDEN_CORE, SubStage.EARLY, 0);
            int[] attrs = npc.getZhenyuanAttrs();
            helper.m_246336_(attrs[0] > 0 && attrs[1] > 0,
                  "the golden-core snapshot must allocate real 體質／筋骨 points");
            double[] health = new double[3];
            double[] attack = new double[3];
            int[][] effective = new int[3][];
            // Probe all three races on the same body; the allocation must never reroll.
            for (int probe = 0; probe < identities.length; probe++) {
               // The probes always use the fixed race and lineage order, not the NPC's own index,
               // so columns 0–2 of each array mean human, half-demon and demon.
               npc.setNpcRace(identities[probe], lineages[probe], false);
               npc.applySectCultivationSnapshot(Realm.GOLDEN_CORE, SubStage.EARLY, 0);
               helper.m_246336_(Arrays.equals(npc.getZhenyuanAttrs(), attrs),
                     "a same-stage snapshot must never reroll the allocation");
               effective[probe] = npc.getEffectiveZhenyuanAttrs();
               health[probe] = npc.m_21233_();
               attack[probe] = npc.m_21133_(Attributes.f_22281_);
            }
            helper.m_246336_(Arrays.equals(effective[0], attrs)
                  && effective[1][0] == attrs[0] + 1 && effective[1][1] == attrs[1] + 2
                  && effective[2][0] == attrs[0] + 4 && effective[2][1] == attrs[1] + 8,
                  "血脈加點漂移：half=" + (effective[1][0] - attrs[0]) + "/"
                        + (effective[1][1] - attrs[1]) + " demon=" + (effective[2][0] - attrs[0])
                        + "/" + (effective[2][1] - attrs[1]));

            // Expected attack gaps come from RaceBonusHelper with each probe's effective sinew, so
            // they cover both the bloodline points and the per-point column.
            double halfAttackGap = RaceBonusHelper.physiqueAttackBonus(
                  RaceForm.HALF_DEMON, effective[1][1], Realm.GOLDEN_CORE, 0)
                  - RaceBonusHelper.physiqueAttackBonus(
                  RaceForm.HUMAN, effective[0][1], Realm.GOLDEN_CORE, 0);
            double demonAttackGap = RaceBonusHelper.physiqueAttackBonus(
                  RaceForm.DEMON_BEAST, effective[2][1], Realm.GOLDEN_CORE, 0)
                  - RaceBonusHelper.physiqueAttackBonus(
                  RaceForm.HUMAN, effective[0][1], Realm.GOLDEN_CORE, 0);
            helper.m_246336_(Math.abs(attack[1] - attack[0] - halfAttackGap) < 0.01D,
                  "半妖−人族 effective attack gap must be " + halfAttackGap
                        + ", got " + (attack[1] - attack[0]));
            helper.m_246336_(Math.abs(attack[2] - attack[0] - demonAttackGap) < 0.01D,
                  "妖族−人族 effective attack gap must be " + demonAttackGap
                        + ", got " + (attack[2] - attack[0]));

            // Effective health must strictly increase human < half-demon < demon.
            double halfGap = health[1] - health[0];
            double demonGap = health[2] - health[0];
            helper.m_246336_(halfGap > 0.0D && demonGap > halfGap,
                  "effective health must strictly increase 人族 < 半妖 < 妖族, got "
                        + health[0] + " / " + health[1] + " / " + health[2]);
            // Derive the shared multiplier from the human probe and apply it to the others.
            double additive = 20.0D + Math.max(0, npc.getPhysique().bonus().maxHpBonus())
                  + SpellBalanceTable.realmMaxHealthBonus(
                  Realm.GOLDEN_CORE, npc.getLooseImmortalTribulations());
            double multiplier = health[0] / (additive + 2.0D * body114(effective[0][0]));
            helper.m_246336_(Math.abs(health[1] - multiplier
                        * (additive + 3.0D * body114(effective[1][0]))) < 0.05D
                  && Math.abs(health[2] - multiplier
                        * (additive + 4.0D * body114(effective[2][0]))) < 0.05D,
                  "the shared multiplier must stay race-independent, got "
                        + health[1] + " / " + health[2]);

            // Logs the allocation and the rounded HP and attack per race so tuning runs can read
            // the gaps; attack is rounded to one decimal.
            TeldavoCultivationMod.LOGGER.info(
                  "[RB-1518-C1] golden-core rogue #{} 體質={} 筋骨={} | effective HP human={}"
                        + " half_demon={} demon={} | effective ATK "
                        + "human={} half_demon={} demon={}",
                  index, attrs[0], attrs[1],
                  Math.round(health[0]), Math.round(health[1]), Math.round(health[2]),
                  Math.round(attack[0] * 10.0D) / 10.0D, Math.round(attack[1] * 10.0D) / 10.0D,
                  Math.round(attack[2] * 10.0D) / 10.0D);
            // Leave the shared fixture exactly as found.
            npc.setNpcRace(identities[index], lineages[index], false);
            npc.applySectCultivationSnapshot(Realm.GOLDEN_CORE, SubStage.EARLY, 0);
         }
         helper.m_177412_();
      } finally {
         GameTestEntityIsolationHooks.purgeFixture(helper);
      }
   }

   /**
    * Checks that the chosen physique decides the race on both self-chosen paths: the resolver maps
    * half-demon physiques to the half-demon race and keeps human or demon otherwise, and the
    * origin screen handler applies that with bloodline and spirit-root side effects, including a
    * UUID-seeded root backfill when returning to human.
    */
   @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
         m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 120)
   public static void chosenPhysiqueDecidesTheRaceOnBothSelfPickedPaths(GameTestHelper helper) {
      // The resolver itself: a half-demon physique always means the half-demon race;
      // a human physique keeps a human or demon base race as it is.
      for (Physique physique : Physique.selectableValues()) {
         Race fromHuman = Physique.raceForPhysique(Race.HUMAN, physique);
         Race fromHalf = Physique.raceForPhysique(Race.HALF_DEMON, physique);
         Race fromDemon = Physique.raceForPhysique(Race.DEMON, physique);
         if (physique.isHalfDemon()) {
            helper.m_246336_(fromHuman == Race.HALF_DEMON && fromHalf == Race.HALF_DEMON
                  && fromDemon == Race.HALF_DEMON,
                  "a half-demon physique always means the half-demon race: " + physique.id());
         } else {
            helper.m_246336_(fromHuman == Race.HUMAN && fromHalf == Race.HUMAN,
                  "a human physique means the human race: " + physique.id());
            // A demon picking a human physique stays a demon.
            helper.m_246336_(fromDemon == Race.DEMON,
                  "妖族的體質池就是人族體質池——重塑不得把牠降成人族: " + physique.id());
         }
         // The race a physique derives is a pool that contains it.
         helper.m_246336_(Physique.selectableValues(Physique.raceForPhysique(Race.HUMAN, physique))
               .contains(physique), "the derived race's pool must always contain the physique " +
               "it was derived from");
      }

      // Through the origin screen, the chosen physique decides the race.
      GameTestEntityIsolationHooks.purgeFixture(helper);
      ServerLevel level = helper.m_177100_();
      ServerPlayer player = fakePlayer(helper, level, "151803", "RaceOrigin", new BlockPos(7, 2, 7));
      try {
         CultivationData data = FrostMirrorArmorGameTestFixtures.preparePlayer(
               helper, player, 100L, Realm.GOLDEN_CORE);
         // An ability flag on the player is switched on for the origin-screen calls and switched
         // back off in the finally block, so it does not carry over to later tests.
         player.m_150110_().f_35937_ = true;
         // The first half-demon physique in picker order; the test relies only on it being a
         // half-demon physique.
         Physique halfDemonPick = Physique.selectableValues(Race.HALF_DEMON).get(0);

         helper.m_246336_(data.getRace() == Race.HUMAN, "the fixture starts human");
         // A metal root is requested with a half-demon physique; the checks below expect the
         // derived half-demon to get a bloodline and no root.
         IdentityDrawHandler.handleChooseOrigin(player, false, Identity.FARMER.id(),
               SpiritRoot.HEAVENLY_METAL.id(), halfDemonPick.id(), true);
         helper.m_246336_(data.getRace() == Race.HALF_DEMON && data.getPhysique() == halfDemonPick,
               "choosing a half-demon physique must make the player a half-demon, got "
                     + data.getRace() + " / " + data.getPhysique().id());
         helper.m_246336_(data.getBloodline() != null,
               "the derived half-demon must be handed a bloodline");
         // A half-demon carries no spirit root.
         helper.m_246336_(data.getSpiritRoot() == SpiritRoot.NONE,
               "a half-demon owns no spirit root");

         // A half-demon may reshape back into the human pool.
         IdentityDrawHandler.handleChooseOrigin(player, false, Identity.FARMER.id(),
               SpiritRoot.NONE.id(), Physique.MORTAL_BODY.id(), true);
         helper.m_246336_(data.getRace() == Race.HUMAN && data.getBloodline() == null,
               "a half-demon may reshape back across the pool into a human physique");
         // Returning to human always brings a real spirit root.
         helper.m_246336_(data.getSpiritRoot() != SpiritRoot.NONE
               && data.getSpiritRoot().isSelectableRoot(),
               "轉回人族永遠帶著一個真的靈根，got " + data.getSpiritRoot().id());

         // A demon reshaping into a human physique stays a demon.
         RaceCommand.applyRace(player, data, Race.DEMON, BeastLineage.TAI_BEI);
         IdentityDrawHandler.handleChooseOrigin(player, false, Identity.FARMER.id(),
               SpiritRoot.HEAVENLY_WATER.id(), Physique.MORTAL_BODY.id(), true);
         helper.m_246336_(data.getRace() == Race.DEMON && data.getBloodline() == BeastLineage.TAI_BEI,
               "a demon reshaping into a human physique stays a demon, got " + data.getRace());
         // …and still owns no spirit root.
         helper.m_246336_(data.getSpiritRoot() == SpiritRoot.NONE,
               "…and still owns no spirit root");

         // Converting back to human must backfill a spirit root.
         RaceCommand.applyRace(player, data, Race.HUMAN, null);
         helper.m_246336_(data.getRace() == Race.HUMAN && data.getSpiritRoot() != SpiritRoot.NONE,
               "/teldavo race set … human must backfill the spirit root, got "
                     + data.getSpiritRoot().id());
         // The backfilled root is recorded, then a demon → human round trip must land on the same
         // root for the same player.
         SpiritRoot rolled = data.getSpiritRoot();
         // Deterministic: the same player always lands on the same root.
         RaceCommand.applyRace(player, data, Race.DEMON, null);
         RaceCommand.applyRace(player, data, Race.HUMAN, null);
         helper.m_246336_(data.getSpiritRoot() == rolled,
               "the backfill is seeded by the player UUID, so a round trip must land on the same root");
         helper.m_177412_();
      } finally {
         player.m_150110_().f_35937_ = false;
         GameTestEntityIsolationHooks.purgeFixture(helper);
      }
   }

   /**
    * Checks that beast-formed mirrors and demon rogues expose their lineage through bloodline()
    * while beastLineage() stays null, and that a real beast reports the same value from both.
    */
   @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
         m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 120)
   public static void beastFormedMirrorsExposeTheirBloodlineNotTheBeastLineage(GameTestHelper helper) {
      GameTestEntityIsolationHooks.purgeFixture(helper);
      ServerLevel level = helper.m_177100_();
      ServerPlayer owner = fakePlayer(helper, level, "151804", "RaceLineage", new BlockPos(9, 2, 9));
      try {
         CultivationData data = FrostMirrorArmorGameTestFixtures.preparePlayer(
               helper, owner, 100L, Realm.NASCENT_SOUL);
         // A beast-formed 妖族 with the moss-jade bloodline.
         data.setRace(Race.DEMON);
         data.setBloodline(BeastLineage.TAI_BEI);
         data.setHumanForm(false);
         HeartDemonTrialProfile profile = HeartDemonTrialProfile.resolve(
               data.getMorality(), data.getRealm());
         WanderingCultivatorEntity mirror = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
         if (mirror == null) {
            helper.m_177284_("the wandering cultivator entity type must create the mirror");
            throw new IllegalStateException("missing wandering cultivator type");
         }
         GameTestEntityIsolationHooks.markFixture(helper, mirror, TAG);
         mirror.configureHeartDemonTrial(owner, data, profile);

         // The mirror is a beast cultivator without an entity species.
         helper.m_246336_(mirror.isBeastCultivator(),
               "a beast-formed demon owner mirrors onto the beast page of the popup");
         // beastLineage() is the entity-species value, which a mirror does not have; the lineage
         // only comes through bloodline().
         helper.m_246336_(mirror.beastLineage() == null,
               "beastLineage() is the *entity species* column and stays null for a mirror");
         // …so the popup must read bloodline(), which carries the race axis.
         helper.m_246336_(mirror.bloodline() == BeastLineage.TAI_BEI,
               "…so the beast page must read bloodline(), which carries the race axis");

         // A beast-formed demon rogue behaves the same.
         WanderingCultivatorEntity rogue = bareCultivator(helper, level, new BlockPos(10, 2, 10));
         rogue.setNpcRace(Race.DEMON, BeastLineage.SHUANG_YA, false);
         helper.m_246336_(rogue.isBeastCultivator() && rogue.beastLineage() == null
               && rogue.bloodline() == BeastLineage.SHUANG_YA,
               "a beast-formed demon rogue has a bloodline but no entity species");

         // A real beast keeps bloodline() == beastLineage().
         ShuangyaXuelangEntity wolf = ModEntities.SHUANGYA_XUELANG.get().m_20615_(level);
         if (wolf == null) {
            helper.m_177284_("the wolf entity type must create");
            throw new IllegalStateException("missing wolf type");
         }
         helper.m_246336_(wolf.bloodline() == wolf.beastLineage()
               && wolf.beastLineage() == BeastLineage.SHUANG_YA,
               "a real beast keeps bloodline() == beastLineage(), so the popup switch is safe");
         wolf.m_146870_();
         helper.m_177412_();
      } finally {
         GameTestEntityIsolationHooks.purgeFixture(helper);
      }
   }

   /**
    * Checks that a legacy half-demon NPC tag without a bloodline loads with a bloodline derived
    * from the entity UUID: stable over three reloads per UUID, yet varying across sixteen UUIDs.
    */
   @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
         m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 140)
   public static void legacyNpcBloodlineBackfillIsStableAcrossReloads(GameTestHelper helper) {
      // A legacy 半妖 tag without a bloodline must load with a bloodline derived from
      // the entity's UUID, the same on every reload.
      GameTestEntityIsolationHooks.purgeFixture(helper);
      ServerLevel level = helper.m_177100_();
      try {
         WanderingCultivatorEntity source = bareCultivator(helper, level, new BlockPos(4, 2, 12));
         source.setNpcRace(Race.HALF_DEMON, BeastLineage.XUAN_WU, false);
         CompoundTag legacy = new CompoundTag();
         // Saves the source's data, then removes the bloodline key to imitate a legacy tag; the
         // race key must still be present.
         source.m_7380_(legacy);
         legacy.m_128473_("bloodline");
         helper.m_246336_(legacy.m_128441_("race"),
               "the fixture tag must still carry the race key");

         Set<BeastLineage> seen = new HashSet<>();
         for (int index = 0; index < 16; index++) {
            // Fixed high half; the low half is (index + 1) times one fixed odd constant, which
            // gives a distinct UUID for each of the sixteen indices.
            UUID uuid = new UUID(0x1518_0000_0000_0000L,
                  (long) (index + 1) * 0x9E3779B97F4A7C15L);
            BeastLineage first = null;
            for (int reload = 0; reload < 3; reload++) {
               // A fresh detached entity per reload; its UUID is set before loading, so any
               // UUID-seeded backfill reads this UUID.
               WanderingCultivatorEntity loaded = detachedCultivator(helper, level);
               loaded.m_20084_(uuid);
               loaded.m_7378_(legacy);
               BeastLineage lineage = loaded.bloodline();
               helper.m_246336_(lineage != null,
                     "a half-demon NPC must always end up with a bloodline");
               if (first == null) {
                  first = lineage;
               } else {
                  helper.m_246336_(lineage == first,
                        "reload " + reload + " of UUID " + uuid + " drifted from " + first
                              + " to " + lineage + " — the backfill seed must be the entity identity");
               }
               loaded.m_146870_();
            }
            seen.add(first);
         }
         // 16 identities must span several lineages: the backfill is identity-driven,
         // not one constant handed to every NPC.
         helper.m_246336_(seen.size() >= 2,
               "the backfill must actually depend on the identity, not be one constant; saw "
                     + seen + " across 16 spread UUIDs");
         helper.m_177412_();
      } finally {
         GameTestEntityIsolationHooks.purgeFixture(helper);
      }
   }

   /**
    * Takes the first count human techniques in declaration order, skipping FRAGMENT, and returns
    * an immutable copy; if too few exist it reports a failure and throws.
    */
   private static List<Technique> humanDaoTechniques(GameTestHelper helper, int count) {
      List<Technique> picked = new ArrayList<>(count);
      for (Technique technique : Technique.values()) {
         if (picked.size() >= count) {
            break;
         }
         if (technique.isHumanDao() && technique != Technique.FRAGMENT) {
            picked.add(technique);
         }
      }
      if (picked.size() < count) {
         helper.m_177284_("the registry must contain at least " + count + " human techniques");
         throw new IllegalStateException("not enough human techniques");
      }
      return List.copyOf(picked);
   }

   /**
    * Creates a wandering cultivator that is never added to the level, so each reload in the legacy
    * test loads into a clean entity.
    */
   private static WanderingCultivatorEntity detachedCultivator(
         GameTestHelper helper, ServerLevel level) {
      WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
      if (npc == null) {
         helper.m_177284_("the wandering cultivator entity type must create");
         throw new IllegalStateException("missing wandering cultivator type");
      }
      // Persistent, and never added to the level.
      npc.m_21557_(true);
      return npc;
   }

   /**
    * First beast technique in declaration order, so every test that uses it gets the same one.
    */
   private static Technique firstBeastDao(GameTestHelper helper) {
      for (Technique technique : Technique.values()) {
         if (technique.isBeastDao()) {
            return technique;
         }
      }
      helper.m_177284_("the registry must contain at least one beast technique");
      throw new IllegalStateException("no beast technique");
   }

   /**
    * First beast technique at the given tier in declaration order; a missing tier fails the test
    * instead of returning null.
    */
   private static Technique beastDaoOfTier(GameTestHelper helper, ItemTier tier) {
      for (Technique technique : Technique.values()) {
         if (technique.isBeastDao() && technique.tier() == tier) {
            return technique;
         }
      }
      helper.m_177284_("the registry must contain a beast technique at tier " + tier);
      throw new IllegalStateException("no beast technique at " + tier);
   }

   /**
    * Uses the same filter as humanDaoTechniques, so it returns the same technique as the first
    * entry of that list.
    */
   private static Technique firstHumanDao(GameTestHelper helper) {
      for (Technique technique : Technique.values()) {
         if (technique.isHumanDao() && technique != Technique.FRAGMENT) {
            return technique;
         }
      }
      helper.m_177284_("the registry must contain at least one human technique");
      throw new IllegalStateException("no human technique");
   }

   /**
    * Checks AttributeLimitLifter: maximum health and attack damage ceilings must be lifted to at
    * least a million, the armour and toughness ceilings must stay at vanilla 30 and 20 and must be
    * absent from the lifter's targets, and a real zombie must hold 5,000 health and 4,000 attack.
    */
   @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
         m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 80)
   public static void vanillaAttributeCeilingsAreLiftedForHealthAndDamage(GameTestHelper helper) {
      // The health and attack ceilings must be lifted for real.
      helper.m_246336_(AttributeLimitLifter.applied(),
            "AttributeLimitLifter must have lifted every target ceiling: "
                  + AttributeLimitLifter.failure());
      // Cast to RangedAttribute to read the maximum each attribute allows.
      RangedAttribute maxHealth = (RangedAttribute) Attributes.f_22276_;
      RangedAttribute attackDamage = (RangedAttribute) Attributes.f_22281_;
      helper.m_246336_(maxHealth.m_147362_() >= 1.0e6D,
            "MAX_HEALTH ceiling must be lifted far above 1024, got " + maxHealth.m_147362_());
      helper.m_246336_(attackDamage.m_147362_() >= 1.0e6D,
            "ATTACK_DAMAGE ceiling must be lifted far above 2048, got " + attackDamage.m_147362_());

      // The two armour attributes stay at vanilla: above those ceilings CombatRules
      // turns a hit's damage negative.
      RangedAttribute armor = (RangedAttribute) Attributes.f_22284_;
      RangedAttribute toughness = (RangedAttribute) Attributes.f_22285_;
      helper.m_246336_(armor.m_147362_() == 30.0D,
            "ARMOR ceiling must stay vanilla 30 (negative-damage guard), got "
                  + armor.m_147362_());
      helper.m_246336_(toughness.m_147362_() == 20.0D,
            "ARMOR_TOUGHNESS ceiling must stay vanilla 20, got " + toughness.m_147362_());
      helper.m_246336_(!AttributeLimitLifter.targets().containsKey(Attributes.f_22284_)
            && !AttributeLimitLifter.targets().containsKey(Attributes.f_22285_),
            "the lifter's target list must not contain the two armour attributes");
      // The guard is not theoretical: above the ceiling this is a real reversal.
      float absorbed = CombatRules.m_19272_(1_200.0F, 200.0F, 20.0F);
      helper.m_246336_(absorbed <= 0.0F,
            "vanilla CombatRules really does invert above armour 125 — this is why the "
                  + "ceiling stays (got " + absorbed + ")");
      float bounded = CombatRules.m_19272_(1_200.0F, 30.0F, 20.0F);
      helper.m_246336_(bounded > 0.0F,
            "at the vanilla ceiling the same hit still costs health, got " + bounded);

      // Health and attack above the vanilla ceilings must be storable on a real mob.
      Zombie zombie = helper.m_177176_(EntityType.f_20501_, new BlockPos(1, 2, 1));
      zombie.m_21051_(Attributes.f_22276_).m_22100_(5_000.0D);
      zombie.m_21153_(5_000.0F);
      helper.m_246336_(zombie.m_21233_() == 5_000.0F,
            "effective max health must follow the base above 1024, got " + zombie.m_21233_());
      helper.m_246336_(zombie.m_21223_() == 5_000.0F,
            "current health must be storable above 1024, got " + zombie.m_21223_());
      zombie.m_21051_(Attributes.f_22281_).m_22100_(4_000.0D);
      helper.m_246336_(zombie.m_21133_(Attributes.f_22281_) == 4_000.0D,
            "effective attack damage must follow the base above 2048, got "
                  + zombie.m_21133_(Attributes.f_22281_));
      // The zombie is discarded directly before success.
      zombie.m_146870_();
      helper.m_177412_();
   }
}
