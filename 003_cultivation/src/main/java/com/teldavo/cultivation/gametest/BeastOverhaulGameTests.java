/*
 * Checks demon-beast NPCs and native beasts from spawn to corpse. Each test builds entities
 * through the mod registry, changes race, form or realm, and asserts the result through the helper
 * with a failure message. Shared helpers make a demon NPC of one lineage and log a pass line
 * before finishing the test. Because finishing ends a test, every test runs all its checks first
 * and calls pass last. The corpse tests round-trip through NBT or the death-receipt ledger and
 * read the species back through BeastCorpseAppearance.decode.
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

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class BeastOverhaulGameTests {

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "beastOverhaul1543Batch")
    public static void naturalLandJiaorenAlwaysStartsTransformed(GameTestHelper helper) {
        // The tag asks for an untransformed demon of the Jiaoren bloodline; the assertion below
        // expects natural spawn reasons to override that forced form.
        CompoundTag data = new CompoundTag();
        data.m_128359_("forcedRaceId", Race.DEMON.id());
        data.m_128359_("forcedBloodlineId", BeastLineage.JIAO_REN.id());
        data.m_128379_("forcedHumanForm", false);
        // Natural spawns and chunk-generation spawns each get a fresh entity, so one reason's
        // state cannot hide a failure in the other.
        for (MobSpawnType reason : List.of(MobSpawnType.NATURAL, MobSpawnType.CHUNK_GENERATION)) {
            WanderingCultivatorEntity fish = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(helper.m_177100_());
            fish.m_20219_(helper.m_177227_(new Vec3(1, 3, 1)));
            // Spawn finalization runs with the current reason and the forced-data tag, the same
            // route a world spawn takes.
            fish.m_6518_(helper.m_177100_(), helper.m_177100_().m_6436_(fish.m_20183_()),
                    reason, null, data);
            helper.m_246336_(fish.bloodline() == BeastLineage.JIAO_REN && fish.humanForm(),
                    "Natural land Jiaoren retained untransformed body");
        }
        pass(helper, "natural and chunk-generation land Jiaoren are transformed");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "beastOverhaul1543Batch")
    public static void revealedSpeciesUsePhysicalAttackTimelines(GameTestHelper helper) {
        // Each lineage gets a new attacker and victim, so damage or flight left over from one
        // species cannot carry into the next.
        for (BeastLineage lineage : List.of(
                BeastLineage.QINGXIAO_YULIN, BeastLineage.XUAN_YUAN,
                BeastLineage.JIN_YU, BeastLineage.JIAO_REN)) {
            WanderingCultivatorEntity attacker = npc(helper, lineage);
            // The attacker is set to mortal realm, revealed form and zero qi, so the hit counted
            // below comes from the species melee timeline.
            attacker.setRealmForGameTest(Realm.MORTAL);
            attacker.setNpcHumanForm(false);
            attacker.deductQi(attacker.getCurrentQi());
            attacker.m_20219_(helper.m_177227_(new Vec3(1, 3, 1)));
            Zombie victim = EntityType.f_20501_.m_20615_(helper.m_177100_());
            // The victim stands 1.5 blocks from the attacker along z, inside melee reach, which
            // the fixture check right after confirms.
            victim.m_20219_(helper.m_177227_(new Vec3(1, 3, 2.5)));
            attacker.m_6710_(victim);
            helper.m_246336_(attacker.canAttackCombatTarget(victim),
                    "Physical attack fixture " + lineage);
            // The goal is driven by hand: it is started, ticked 70 times, then stopped, so the
            // test never relies on the AI scheduler.
            DemonBeastCombatGoal goal = new DemonBeastCombatGoal(attacker);
            float before = victim.m_21223_();
            goal.m_8056_();
            // At least one melee hit must land within these 70 ticks for the health drop to
            // register.
            for (int i = 0; i < 70; i++) goal.m_8037_();
            helper.m_246336_(victim.m_21223_() < before, "Species melee did not hit " + lineage);
            // Stopping the goal must turn the no-gravity flag back off, even for species whose
            // attack leaves the ground.
            goal.m_8041_();
            helper.m_246336_(!attacker.m_20068_(),
                    "Attack teardown left flight enabled " + lineage);
        }
        pass(helper, "four species share native melee timelines and damage pipeline");
    }

    /**
     * Makes an unspawned wandering cultivator with the demon race and the given lineage; callers
     * position it or attach it to corpses as they need.
     */
    private static WanderingCultivatorEntity npc(GameTestHelper helper, BeastLineage lineage) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(helper.m_177100_());
        // Failing here stops the test with a clear message, before a null entity reaches the race
        // setter.
        if (npc == null) throw new IllegalStateException("NPC creation failed");
        npc.setNpcRace(Race.DEMON, lineage, true);
        return npc;
    }

    /**
     * Logs the label, then marks the test successful.
     */
    private static void pass(GameTestHelper helper, String label) {
        TeldavoCultivationMod.LOGGER.info("BeastOverhaul1543 PASS {}", label);
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "beastOverhaul1543Batch")
    public static void everyDemonCorpseKeepsSpeciesAcrossSave(GameTestHelper helper) {
        // Every lineage is tested in both human and revealed form, and each corpse is built from
        // the same NPC after its form changes.
        for (BeastLineage lineage : BeastLineage.values()) {
            WanderingCultivatorEntity npc = npc(helper, lineage);
            for (boolean human : List.of(true, false)) {
                npc.setNpcHumanForm(human);
                var corpse = (CorpseEntity)
                        ModEntities.CORPSE.get().m_20615_(helper.m_177100_());
                corpse.setupNpcCorpse(npc);
                // The corpse is written to a tag and read into a second, separate corpse, so the
                // lineage must survive serialization, not just sit in memory.
                CompoundTag tag = new CompoundTag();
                corpse.m_20240_(tag);
                var loaded = (CorpseEntity)
                        ModEntities.CORPSE.get().m_20615_(helper.m_177100_());
                loaded.m_20258_(tag);
                var appearance = BeastCorpseAppearance.decode(loaded.beastAppearance());
                helper.m_246336_(appearance != null && appearance.lineage() == lineage,
                        "Demon corpse lost lineage " + lineage);
            }
        }
        pass(helper, "all eight lineages, transformed and revealed, survive NBT");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "beastOverhaul1543Batch")
    public static void halfDemonCorpsesRemainHumanoid(GameTestHelper helper) {
        WanderingCultivatorEntity npc = npc(helper, BeastLineage.JIAO_REN);
        for (Race race : List.of(Race.HUMAN, Race.HALF_DEMON)) {
            // A human gets no lineage and a half-demon keeps Jiaoren; both must leave the corpse's
            // beast appearance empty.
            npc.setNpcRace(race, race == Race.HUMAN ? null : BeastLineage.JIAO_REN, true);
            var corpse = (CorpseEntity)
                    ModEntities.CORPSE.get().m_20615_(helper.m_177100_());
            corpse.setupNpcCorpse(npc);
            helper.m_246336_(corpse.beastAppearance().isEmpty(),
                    "Humanoid corpse incorrectly became a beast");
        }
        // An appearance string whose last field is NaN must decode to null rather than to a beast
        // with an invalid scale.
        helper.m_246336_(BeastCorpseAppearance.decode("1:jiao_ren:m:NaN") == null, "Reject corrupt scale");
        pass(helper, "humanoid and corrupt appearance boundaries");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "beastOverhaul1543Batch")
    public static void deathReceiptRetainsBeastAppearance(GameTestHelper helper) {
        WanderingCultivatorEntity npc = npc(helper, BeastLineage.QINGXIAO_YULIN);
        NpcDeathReceiptSavedData ledger = NpcDeathReceiptSavedData.get(helper.m_177100_().m_7654_());
        // The receipt is prepared with a random UUID, the current dimension's id and two empty
        // lists, so the species can come only from the NPC itself.
        var receipt = ledger.prepareCorpse(helper.m_177100_().m_7654_(), npc, UUID.randomUUID(),
                helper.m_177100_().m_46472_().m_135782_().toString(), List.of(), List.of());
        var corpse = (CorpseEntity)
                ModEntities.CORPSE.get().m_20615_(helper.m_177100_());
        // Building the corpse from the receipt rather than from the live NPC checks the recovery
        // path.
        corpse.setupNpcCorpse(receipt);
        var appearance = BeastCorpseAppearance.decode(corpse.beastAppearance());
        helper.m_246336_(appearance != null && appearance.lineage()
                == BeastLineage.QINGXIAO_YULIN, "Receipt recovery created humanoid");
        // The saved ledger's text must contain the appearance key, showing that the receipt keeps
        // the species on disk.
        CompoundTag saved = ledger.m_7176_(new CompoundTag());
        helper.m_246336_(saved.toString().contains("BeastAppearance"), "Receipt storage omitted appearance");
        pass(helper, "journal-first recovery keeps original species");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "beastOverhaul1543Batch")
    public static void revealingTurtleStopsHumanFlightAndCasting(GameTestHelper helper) {
        WanderingCultivatorEntity npc = npc(helper, BeastLineage.XUAN_YUAN);
        // The fixture sits at nascent-soul realm with flight and fireball learned, and it starts
        // airborne with no gravity and 0.4 upward speed, so the reveal has flight to cancel.
        npc.setRealmForGameTest(Realm.NASCENT_SOUL);
        npc.forceLearnSpellForGameTest(Spell.QI_FLIGHT);
        npc.forceLearnSpellForGameTest(Spell.FIREBALL);
        npc.m_20242_(true);
        npc.m_20334_(0, 0.4, 0);
        helper.m_246336_(npc.canFly(), "Human form flight fixture");
        // Revealing must, in the same call, clear flight, turn gravity back on and zero the
        // velocity; the next assertion checks all of these.
        npc.setNpcHumanForm(false);
        helper.m_246336_(npc.isBeastFormCombat() && !npc.canFly()
                        && !npc.m_20068_() && npc.m_20184_().equals(Vec3.f_82478_),
                "Reveal must ground immediately");
        // A revealed beast must be refused a human spell even though the spell is still learned.
        helper.m_246336_(!NpcSpellCaster.cast(npc, Spell.FIREBALL, npc),
                "Revealed beast cast human fireball");
        // Going back to human form restores flight, so the reveal hides learned abilities without
        // removing them.
        npc.setNpcHumanForm(true);
        helper.m_246336_(npc.canFly() && !npc.isBeastFormCombat(),
                "Human form must restore learned abilities");
        pass(helper, "same-tick reveal and reversible ability admission");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "beastOverhaul1543Batch", m_177042_ = 100)
    public static void nativeYulinLeavesItsOwnCorpseAfterDeathAnimation(GameTestHelper helper) {
        helper.m_177245_(new BlockPos(1, 1, 1), Blocks.f_50069_);
        QingxiaoYulinEntity beast = (QingxiaoYulinEntity) helper.m_177176_(
                ModEntities.QINGXIAO_YULIN.get(), new BlockPos(1, 2, 1));
        // The owner UUID and a search box grown by 8.0 around the beast are captured now, because
        // the beast is gone by the time the delayed check runs.
        beast.m_21530_();
        beast.m_21557_(true);
        UUID owner = beast.m_20148_();
        AABB bounds = beast.m_20191_().m_82400_(8.0D);
        // Zeroing health starts the entity's own death path; the corpse check waits 60 ticks so
        // the death animation can finish first.
        beast.m_21153_(0.0F);
        helper.m_177306_(60L, () -> {
            List<CorpseEntity> corpses =
                    helper.m_177100_().m_6443_(CorpseEntity.class, bounds,
                            corpse -> owner.equals(corpse.getOwnerUuid()));
            // Exactly one corpse for this owner must exist; a second one would mean both the
            // native and the NPC death paths spawned a corpse.
            helper.m_246336_(corpses.size() == 1, "Native death must create exactly one corpse");
            var appearance = BeastCorpseAppearance.decode(corpses.get(0).beastAppearance());
            // The corpse is removed before the check so it does not outlive the test.
            corpses.get(0).m_146870_();
            helper.m_246336_(appearance != null && appearance.lineage()
                    == BeastLineage.QINGXIAO_YULIN, "Wrong corpse mesh identity");
            pass(helper, "real native death event and terminal corpse");
        });
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "beastOverhaul1543Batch")
    public static void jiaorenFixedScaleAndOceanBoundary(GameTestHelper helper) {
        JiaorenEntity fish = ModEntities.JIAOREN.get().m_20615_(helper.m_177100_());
        // Body scale must stay at 1.0 with the age flag on and off, matching the NPC head's render
        // scale for the same lineage.
        fish.m_6863_(true);
        helper.m_246336_(fish.m_6134_() == 1.0F
                        && BeastFormRenderRules.renderScale(BeastLineage.JIAO_REN) == 1.0F,
                "Jiaoren body and NPC head must keep full authored scale");
        fish.m_6863_(false);
        helper.m_246336_(fish.m_6134_() == 1.0F, "Age changed size");

        BlockPos pos = helper.m_177449_(new BlockPos(1, 2, 1));
        // The spawn-rule check runs only when the biome at the test position lacks the tag tested
        // here; otherwise it is skipped and the test still passes.
        if (!helper.m_177100_().m_204166_(pos).m_203656_(BiomeTags.f_207603_)) {
            // A fixed seed of 1 keeps any randomness in the spawn rule the same on every run.
            helper.m_246336_(!JiaorenSpawnRules.check(ModEntities.JIAOREN.get(), helper.m_177100_(),
                    MobSpawnType.NATURAL, pos, RandomSource.m_216335_(1L), () -> true), "Non-ocean spawn admitted");
        }
        pass(helper, "fixed size and non-ocean rejection");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "beastOverhaul1543Batch")
    public static void extendedLeapsRemainBoundedAndSingleIntegrated(GameTestHelper helper) {
        double yulin = 0.0;
        double turtle = 0.0;
        // Summing the per-tick deltas from tick 0 to 60 must give 12 blocks for the yulin and 8
        // for the turtle, with no single step above 1.2 or 1.0.
        for (int tick = 1; tick <= 60; tick++) {
            double y = YulinMotionRules.leapDisplacementDelta(tick - 1, tick);
            double t = LongguiAquaticRules.leapDisplacementDelta(tick - 1, tick);
            yulin += y;
            turtle += t;
            helper.m_246336_(y >= 0.0 && y <= 1.2 && t >= 0.0 && t <= 1.0, "Unbounded leap step");
            // A delta from a tick to the same tick must be zero, so a tick applied twice never
            // moves the entity twice.
            helper.m_246336_(YulinMotionRules.leapDisplacementDelta(tick, tick) == 0.0, "Repeated tick moved twice");
        }
        // The tolerance of 0.00001 allows for floating-point error in the 60-step sum.
        helper.m_246336_(Math.abs(yulin - 12.0) < 0.00001 && Math.abs(turtle - 8.0) < 0.00001,
                "Leap distance integration");
        pass(helper, "12-block yulin and 8-block turtle bounded integration");
    }
}
