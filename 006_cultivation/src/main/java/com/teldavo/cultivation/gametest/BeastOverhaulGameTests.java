/*
 * Game tests in one batch check beast-lineage NPCs, native beasts and their corpses in an empty
 * structure. They cover forced beast-form spawning, species melee, the switch between human and
 * beast form, corpse appearance across NBT save and receipt recovery, Jiaoren size and spawn
 * rules, and leap distance integration. Most tests build a cultivator through npc, which sets the
 * Demon race and a lineage, then adjust realm, form or spells and drive the code under test
 * directly. Every test reaches pass last; the native Yulin test does so inside a callback
 * scheduled 60 ticks later.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.race.BeastFormRenderRules;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.JiaorenEntity;
import com.teldavo.cultivation.entity.JiaorenSpawnRules;
import com.teldavo.cultivation.entity.LongguiAquaticRules;
import com.teldavo.cultivation.entity.QingxiaoYulinEntity;
import com.teldavo.cultivation.entity.YulinMotionRules;
import com.teldavo.cultivation.entity.npc.BeastCorpseAppearance;
import com.teldavo.cultivation.entity.npc.CorpseEntity;
import com.teldavo.cultivation.entity.npc.NpcDeathReceiptSavedData;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.entity.npc.ai.DemonBeastCombatGoal;
import com.teldavo.cultivation.registry.ModEntities;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.tags.BiomeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Game tests for beast attack timelines, corpses, reveal, and scale. */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class BeastOverhaulGameTests {
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "beastOverhaul1543Batch")
    public static void naturalLandJiaorenAlwaysStartsTransformed(GameTestHelper helper) {
        // Per its message, the cell at (1,3,1) must be dry before spawning, so the result reflects
        // land spawning and not water.
        helper.m_246336_(helper.m_177100_().m_6425_(helper.m_177449_(new BlockPos(1, 3, 1))).m_76178_(),
                "D275 land fixture must be dry before forced beast-form finalizeSpawn");
        // The forced tag requests the Demon race, the Jiao Ren bloodline and a non-human form, and
        // goes in as the spawn data tag of the finalize call below.
        CompoundTag forced = new CompoundTag();
        forced.m_128359_("forcedRaceId", Race.DEMON.id());
        forced.m_128359_("forcedBloodlineId", BeastLineage.JIAO_REN.id());
        forced.m_128379_("forcedHumanForm", false);
        // The loop runs once per natural spawn reason and creates a fresh entity each time, so one
        // reason's result cannot carry over to the other.
        for (MobSpawnType reason : new MobSpawnType[]{MobSpawnType.NATURAL, MobSpawnType.CHUNK_GENERATION}) {
            WanderingCultivatorEntity fish = ModEntities.WANDERING_CULTIVATOR.get()
                    .m_20615_(helper.m_177100_());
            fish.m_20219_(helper.m_177227_(new Vec3(1.0, 3.0, 1.0)));
            fish.m_6518_(helper.m_177100_(), helper.m_177100_().m_6436_(fish.m_20183_()), reason, null, forced);
            helper.m_246336_(fish.bloodline() == BeastLineage.JIAO_REN && fish.humanForm(),
                    "Natural land Jiaoren retained untransformed body");
        }
        pass(helper, "natural and chunk-generation land Jiaoren are transformed");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "beastOverhaul1543Batch")
    public static void revealedSpeciesUsePhysicalAttackTimelines(GameTestHelper helper) {
        // These four lineages are the ones the final label says share native melee timelines.
        for (BeastLineage lineage : new BeastLineage[]{BeastLineage.QINGXIAO_YULIN, BeastLineage.XUAN_YUAN,
                BeastLineage.JIN_YU, BeastLineage.JIAO_REN}) {
            WanderingCultivatorEntity attacker = npc(helper, lineage);
            // Mortal realm, beast form and draining all current qi leave only the physical attack
            // path that this test is about.
            attacker.setRealmForGameTest(Realm.MORTAL);
            attacker.setNpcHumanForm(false);
            attacker.deductQi(attacker.getCurrentQi());
            attacker.m_20219_(helper.m_177227_(new Vec3(1.0, 3.0, 1.0)));
            Zombie victim = EntityType.f_20501_.m_20615_(helper.m_177100_());
            // The victim stands 1.5 blocks from the attacker along z, a fixed close range for the
            // melee check.
            victim.m_20219_(helper.m_177227_(new Vec3(1.0, 3.0, 2.5)));
            attacker.m_6710_(victim);
            helper.m_246336_(attacker.canAttackCombatTarget(victim), "Physical attack fixture " + lineage);
            DemonBeastCombatGoal goal = new DemonBeastCombatGoal(attacker);
            float before = victim.m_21223_();
            // The goal is started, ticked 70 times by hand without the level ticking, then
            // stopped, so any health loss comes from these goal ticks.
            goal.m_8056_();
            for (int tick = 0; tick < 70; tick++) {
                goal.m_8037_();
            }
            helper.m_246336_(victim.m_21223_() < before, "Species melee did not hit " + lineage);
            goal.m_8041_();
            // Stopping the goal must not leave the attacker in the flight state the message names.
            helper.m_246336_(!attacker.m_20068_(), "Attack teardown left flight enabled " + lineage);
        }
        pass(helper, "four species share native melee timelines and damage pipeline");
    }

    /**
     * Creates a cultivator in the test level, fails with an exception if creation returned null,
     * and assigns the Demon race with the given lineage.
     */
    private static WanderingCultivatorEntity npc(GameTestHelper helper, BeastLineage lineage) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(helper.m_177100_());
        if (npc == null) {
            throw new IllegalStateException("NPC creation failed");
        }
        npc.setNpcRace(Race.DEMON, lineage, true);
        return npc;
    }

    /**
     * Logs the label under a fixed prefix, then calls the helper's completion method; tests call
     * it only after all their checks.
     */
    private static void pass(GameTestHelper helper, String label) {
        TeldavoCultivationMod.LOGGER.info("BeastOverhaul1543 PASS {}", label);
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "beastOverhaul1543Batch")
    public static void everyDemonCorpseKeepsSpeciesAcrossSave(GameTestHelper helper) {
        // Every lineage is tried in both forms: the corpse is written to a tag, read into a second
        // corpse, and the decoded appearance must name the same lineage.
        for (BeastLineage lineage : BeastLineage.values()) {
            WanderingCultivatorEntity npc = npc(helper, lineage);
            for (boolean human : new boolean[]{true, false}) {
                npc.setNpcHumanForm(human);
                CorpseEntity corpse = ModEntities.CORPSE.get().m_20615_(helper.m_177100_());
                corpse.setupNpcCorpse(npc);
                CompoundTag tag = new CompoundTag();
                corpse.m_20240_(tag);
                CorpseEntity loaded = ModEntities.CORPSE.get().m_20615_(helper.m_177100_());
                loaded.m_20258_(tag);
                BeastCorpseAppearance appearance = BeastCorpseAppearance.decode(loaded.beastAppearance());
                helper.m_246336_(appearance != null && appearance.lineage() == lineage,
                        "Demon corpse lost lineage " + lineage);
            }
        }
        pass(helper, "all eight lineages, transformed and revealed, survive NBT");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "beastOverhaul1543Batch")
    public static void halfDemonCorpsesRemainHumanoid(GameTestHelper helper) {
        WanderingCultivatorEntity npc = npc(helper, BeastLineage.JIAO_REN);
        for (Race race : new Race[]{Race.HUMAN, Race.HALF_DEMON}) {
            // Human gets a null lineage and Half Demon keeps Jiao Ren, yet both corpses must carry
            // an empty beast appearance string.
            npc.setNpcRace(race, race == Race.HUMAN ? null : BeastLineage.JIAO_REN, true);
            CorpseEntity corpse = ModEntities.CORPSE.get().m_20615_(helper.m_177100_());
            corpse.setupNpcCorpse(npc);
            helper.m_246336_(corpse.beastAppearance().isEmpty(), "Humanoid corpse incorrectly became a beast");
        }
        // An appearance string whose last field is NaN must decode to null, not to an appearance.
        helper.m_246336_(BeastCorpseAppearance.decode("1:jiao_ren:m:NaN") == null, "Reject corrupt scale");
        pass(helper, "humanoid and corrupt appearance boundaries");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "beastOverhaul1543Batch")
    public static void deathReceiptRetainsBeastAppearance(GameTestHelper helper) {
            WanderingCultivatorEntity npc = npc(helper, BeastLineage.QINGXIAO_YULIN);
        // The corpse is built from the prepared receipt instead of the NPC, so its appearance must
        // be rebuilt from the receipt data alone. The receipt uses a random UUID, the level's
        // dimension id and two empty lists.
        NpcDeathReceiptSavedData ledger = NpcDeathReceiptSavedData.get(helper.m_177100_().m_7654_());
        NpcDeathReceiptSavedData.Receipt receipt = ledger.prepareCorpse(helper.m_177100_().m_7654_(), npc,
                UUID.randomUUID(), helper.m_177100_().m_46472_().m_135782_().toString(),
                List.of(), List.of());
        CorpseEntity corpse = ModEntities.CORPSE.get().m_20615_(helper.m_177100_());
        corpse.setupNpcCorpse(receipt);
        BeastCorpseAppearance appearance = BeastCorpseAppearance.decode(corpse.beastAppearance());
        helper.m_246336_(appearance != null && appearance.lineage()
                == BeastLineage.QINGXIAO_YULIN, "Receipt recovery created humanoid");
        // The ledger is saved into a new tag, and its text must contain the appearance key,
        // showing the receipt data is stored.
        CompoundTag saved = ledger.m_7176_(new CompoundTag());
        helper.m_246336_(saved.toString().contains("BeastAppearance"), "Receipt storage omitted appearance");
        pass(helper, "journal-first recovery keeps original species");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "beastOverhaul1543Batch")
    public static void revealingTurtleStopsHumanFlightAndCasting(GameTestHelper helper) {
        WanderingCultivatorEntity npc = npc(helper, BeastLineage.XUAN_YUAN);
        // Nascent Soul with flight learned, gravity disabled and an upward velocity of 0.4 make a
        // flying human-form fixture, checked before the reveal.
        npc.setRealmForGameTest(Realm.NASCENT_SOUL);
        npc.forceLearnSpellForGameTest(Spell.QI_FLIGHT);
        npc.forceLearnSpellForGameTest(Spell.FIREBALL);
        npc.m_20242_(true);
        npc.m_20334_(0.0, 0.4, 0.0);
        helper.m_246336_(npc.canFly(), "Human form flight fixture");
        npc.setNpcHumanForm(false);
        // The reveal must end flight, restore gravity and zero the velocity within the same call,
        // with no tick in between.
        helper.m_246336_(npc.isBeastFormCombat() && !npc.canFly() && !npc.m_20068_()
                && npc.m_20184_().equals(Vec3.f_82478_), "Reveal must ground immediately");
        helper.m_246336_(!NpcSpellCaster.cast(npc, Spell.FIREBALL, npc), "Revealed beast cast human fireball");
        // Switching back to human form must bring back flight from the learned spells, so the
        // reveal blocks abilities without removing them.
        npc.setNpcHumanForm(true);
        helper.m_246336_(npc.canFly() && !npc.isBeastFormCombat(), "Human form must restore learned abilities");
        pass(helper, "same-tick reveal and reversible ability admission");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "beastOverhaul1543Batch", m_177042_ = 100)
    public static void nativeYulinLeavesItsOwnCorpseAfterDeathAnimation(GameTestHelper helper) {
        helper.m_177245_(new BlockPos(1, 1, 1), Blocks.f_50069_);
        QingxiaoYulinEntity beast = helper.m_177176_(ModEntities.QINGXIAO_YULIN.get(), new BlockPos(1, 2, 1));
        beast.m_21530_();
        beast.m_21557_(true);
        // The owner UUID is taken before death so the corpse search matches only this beast's
        // corpse.
        UUID owner = beast.m_20148_();
        // The search box is the beast's bounds grown by 8 blocks on each side, captured while the
        // beast is alive.
        AABB bounds = beast.m_20191_().m_82400_(8.0);
        // Setting health to zero starts the real death path; the check runs 60 ticks later, after
        // the death animation.
        beast.m_21153_(0.0f);
        helper.m_177306_(60L, () -> {
            List<CorpseEntity> corpses = helper.m_177100_()
                    .m_6443_(CorpseEntity.class, bounds, corpse -> owner.equals(corpse.getOwnerUuid()));
            helper.m_246336_(corpses.size() == 1, "Native death must create exactly one corpse");
            BeastCorpseAppearance appearance = BeastCorpseAppearance.decode(corpses.get(0).beastAppearance());
            // The corpse is discarded after decoding and before the lineage check, so it is
            // removed whether or not the check passes.
            corpses.get(0).m_146870_();
            helper.m_246336_(appearance != null && appearance.lineage()
                    == BeastLineage.QINGXIAO_YULIN, "Wrong corpse mesh identity");
            pass(helper, "real native death event and terminal corpse");
        });
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "beastOverhaul1543Batch")
    public static void jiaorenFixedScaleAndOceanBoundary(GameTestHelper helper) {
        JiaorenEntity fish = ModEntities.JIAOREN.get().m_20615_(helper.m_177100_());
        fish.m_6863_(true);
        // Scale must stay 1.0 under both settings of the flag toggled here and below, and the
        // lineage render scale must also be 1.0.
        helper.m_246336_(fish.m_6134_() == 1.0f
                && BeastFormRenderRules.renderScale(BeastLineage.JIAO_REN) == 1.0f,
                "Jiaoren body and NPC head must keep full authored scale");
        fish.m_6863_(false);
        helper.m_246336_(fish.m_6134_() == 1.0f, "Age changed size");
        BlockPos pos = helper.m_177449_(new BlockPos(1, 2, 1));
        // Rejection is only checked when the test position is in neither biome tag; in such a
        // biome the spawn check is skipped. The random source has a fixed seed of 1 and the
        // supplier always returns true.
        if (!helper.m_177100_().m_204166_(pos).m_203656_(BiomeTags.f_207603_)
                && !helper.m_177100_().m_204166_(pos).m_203656_(BiomeTags.f_207605_)) {
            helper.m_246336_(!JiaorenSpawnRules.check(ModEntities.JIAOREN.get(), helper.m_177100_(),
                    MobSpawnType.NATURAL, pos, RandomSource.m_216335_(1L), () -> true),
                    "Non-ocean/non-river spawn admitted");
        }
        pass(helper, "fixed size and non-native-water rejection");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "beastOverhaul1543Batch")
    public static void extendedLeapsRemainBoundedAndSingleIntegrated(GameTestHelper helper) {
        double yulin = 0.0;
        double turtle = 0.0;
        // Each tick adds the delta from tick-1 to tick, 60 steps in all. Yulin steps must lie in
        // [0,1.2] and turtle steps in [0,1.0], and a delta from a tick to itself must be 0, so a
        // repeated tick cannot move the leap twice.
        for (int tick = 1; tick <= 60; tick++) {
            double y = YulinMotionRules.leapDisplacementDelta(tick - 1, tick);
            double t = LongguiAquaticRules.leapDisplacementDelta(tick - 1, tick);
            yulin += y;
            turtle += t;
            helper.m_246336_(y >= 0.0 && y <= 1.2 && t >= 0.0 && t <= 1.0,
                    "Unbounded leap step");
            helper.m_246336_(YulinMotionRules.leapDisplacementDelta(tick, tick) == 0.0,
                    "Repeated tick moved twice");
        }
        // The summed steps must reach 12 blocks for yulin and 8 for the turtle within 1e-5, an
        // average step of 0.2 and about 0.133 blocks.
        helper.m_246336_(Math.abs(yulin - 12.0) < 1.0e-5 && Math.abs(turtle - 8.0) < 1.0e-5,
                "Leap distance integration");
        pass(helper, "12-block yulin and 8-block turtle bounded integration");
    }
}
