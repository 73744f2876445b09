package com.teldavo.cultivation.gametest;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ZhenyuanBonusHelper;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.BeastPlayerAttackRules;
import com.teldavo.cultivation.entity.BeastSpellCaster;
import com.teldavo.cultivation.entity.BloodlineGiftRules;
import com.teldavo.cultivation.entity.PlayerBeastCombatant;
import com.teldavo.cultivation.entity.YulinMotionRules;
import com.teldavo.cultivation.event.BeastPlayerCombatHandler;
import com.teldavo.cultivation.event.BloodlineTraitHandler;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for bloodline gifts, simulated in the world with runtime
 * assertions.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class BloodlineParityGameTests {

    /**
     * Qingxiao Yulin's pounce leap: the formula itself, one live leap on land
     * that settles a single strike, the cooldown refusal, and the refusal in
     * water with nothing left armed.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "bloodlineParityBatch", m_177047_ = 1L, m_177042_ = 300)
    public static void yulinPounceLeapsEightBlocksOnceAndRefusesInWater(GameTestHelper helper) {
        // 1) the formula, pure
        BeastLineage yulin = BeastLineage.QINGXIAO_YULIN;
        // Expected curve values: takeoff 13, landing 35, 12.0 blocks over the 22 crest ticks
        // (about 0.545 per tick on average, capped at 1.2 per tick), height 2.25 at tick 24. An
        // empty window such as [20, 20] must move nothing.
        helper.m_246336_(
                BeastPlayerAttackRules.leapTakeoffTick(yulin) == 13
                        && BeastPlayerAttackRules.leapLandingTick(yulin) == 35
                        && Math.abs(BeastPlayerAttackRules.leapTotalBlocks(yulin) - 12.0) < 1.0e-9
                        && Math.abs(BeastPlayerAttackRules.leapMaxStepPerTick(yulin) - 1.2) < 1.0e-9
                        && Math.abs(BeastPlayerAttackRules.leapHeight(yulin, 24) - 2.25) < 1.0e-9
                        && BeastPlayerAttackRules.leapDisplacementDelta(yulin, 20, 20) == 0.0
                        && BeastPlayerAttackRules.pounceNeedsLand(yulin),
                "\u9752\u9704\u7389\u9e9f\u7684\u8e8d\u885d\u66f2\u7dda\u6574\u689d\u4f86\u81ea YulinMotionRules\uff0813\u201335\u30018 \u683c\u3001\u9802\u9ede 2.25\u3001\u6b65\u9577 1.2\u3001\u9678\u4e0a\u5c08\u7528\uff09");
        // XUAN_YUAN keeps its own timing and may pounce off land
        helper.m_246336_(
                BeastPlayerAttackRules.leapTakeoffTick(BeastLineage.XUAN_YUAN) == 12
                        && BeastPlayerAttackRules.leapLandingTick(BeastLineage.XUAN_YUAN) == 30
                        && Math.abs(BeastPlayerAttackRules.leapTotalBlocks(BeastLineage.XUAN_YUAN) - 8.0) < 1.0e-9
                        && Math.abs(BeastPlayerAttackRules.leapMaxStepPerTick(BeastLineage.XUAN_YUAN) - 1.0) < 1.0e-9
                        && !BeastPlayerAttackRules.pounceNeedsLand(BeastLineage.XUAN_YUAN),
                "\u7384\u6df5\u7684\u8e8d\u885d\u4ecd\u7136\u8b80 LongguiAquaticRules\uff0812\u201330\u30014 \u683c\u3001\u5171\u7528\u6b65\u9577 1.0\u3001\u4e0d\u9650\u9678\u4e0a\uff09");
        // fail-closed: a lineage without a pounce never steps and never leaps
        helper.m_246336_(
                BeastPlayerAttackRules.leapLandingTick(BeastLineage.SHUANG_YA) == 0
                        && BeastPlayerAttackRules.leapTotalBlocks(BeastLineage.SHUANG_YA) == 0.0
                        && BeastPlayerAttackRules.leapDisplacementDelta(BeastLineage.SHUANG_YA, 0, 40) == 0.0
                        && BeastPlayerAttackRules.leapHeight(BeastLineage.SHUANG_YA, 20) == 0.0,
                "\u6c92\u6709\u8e8d\u885d\u7684\u8840\u8108\u4e00\u683c\u90fd\u4e0d\u63a8\uff08fail-closed\uff09");
        // the per-tick deltas must add up to the total leap distance
        double sum = 0.0;
        // Sums the delta of each one-tick window [tick-1, tick]. The windows chain end to end, so
        // the sum must equal the leap length of 12.0. Ticks 1–13 (windup) and 36–52 (past landing
        // at 35) must add nothing, so any drift before takeoff or after landing shows up here.
        for (int tick = 1; tick <= 52; tick++) {
            sum += BeastPlayerAttackRules.leapDisplacementDelta(yulin, tick - 1, tick);
        }
        // The tolerance absorbs rounding over 52 summed deltas.
        helper.m_246336_(Math.abs(sum - 12.0) < 1.0e-9,
                "\u9010 tick \u589e\u91cf\u7684\u7e3d\u548c\u5fc5\u9808\u6070\u70ba 8 \u683c\uff0c\u5be6\u5f97 " + sum);

        ServerLevel level = helper.m_177100_();
        ServerPlayer player = fixturePlayer(helper, level, "00000000-0000-0000-0000-000000153004", "YulinLeap",
                new BlockPos(6, 2, 6));
        // Computed before the pool exists. Local (6,3,6) lies inside the water column that pool
        // fills at y=2..6.
        BlockPos waterPos = helper.m_177449_(new BlockPos(6, 3, 6));
        double applied;
        float preyFull;
        float settled;
        double apexLift;
        double peakStep;
        List<LivingEntity> spawned = new ArrayList<>();
        try {
            // Drops any session or cooldown left over from earlier tests in the batch, so the
            // first pounce is not refused.
            BeastPlayerCombatHandler.clearPlayerForGameTest(player.m_20148_());
            demon(helper, player, yulin, Realm.GOLDEN_CORE);
            setAttackDamage(player, 6.0);
            player.m_150110_().f_35935_ = false;
            player.m_6853_(true);
            player.m_146922_(0.0F);
            player.m_146926_(0.0F);
            player.m_20256_(Vec3.f_82478_);
            player.m_6075_();

            Zombie prey = tankHusk(helper, level, new BlockPos(6, 2, 7), "yulin leap prey");
            spawned.add(prey);
            // Reset so the single landing strike is not absorbed by invulnerability.
            prey.f_19802_ = 0;
            preyFull = prey.m_21223_();

            // 2) live: arm the pounce on dry land — windup stands still
            helper.m_246336_(BeastPlayerCombatHandler.tryStartPounce(player, yulin.id()),
                    "\u9678\u4e0a\u7684\u8e8d\u885d\u5fc5\u9808\u8d77\u624b");
            helper.m_246336_(BeastPlayerCombatHandler.pounceIsLeapForGameTest(player.m_20148_()),
                    "\u9752\u9704\u7389\u9e9f\u7684\u64b2\u64ca\u5fc5\u9808\u8d70\u9010 tick \u7a4d\u5206\u90a3\u4e00\u689d");
            // Squared speed below 1e-12 means arming the pounce gave no initial velocity.
            helper.m_246336_(player.m_20184_().m_82556_() < 1.0e-12,
                    "\u8e8d\u885d\u4e0d\u5728\u8d77\u624b\u90a3\u4e00\u523b\u7d66\u521d\u901f\uff1a13 tick \u7684\u84c4\u529b\u6bb5\u8eab\u9ad4\u9084\u5728\u5730\u4e0a");

            // windup: through TICK 13 the body does not move one block
            for (int tick = 1; tick <= 13; tick++) {
                BeastPlayerCombatHandler.tickForGameTest(player);
            }
            helper.m_246336_(BeastPlayerCombatHandler.pounceLeapAppliedBlocksForGameTest(player.m_20148_()) == 0.0,
                    "\u84c4\u529b\u6bb5\uff08\u7b2c 13 tick \u4e4b\u524d\uff09\u4e00\u683c\u90fd\u4e0d\u5f97\u63a8\u9032");

            // crest: every tick 14–35 advances within the bound, and the body RISES
            peakStep = 0.0;
            apexLift = 0.0;
            // Tick 24 is where leapHeight reports the 2.25 apex. The vertical velocity there must
            // still point upward.
            int apexTick = 24;
            for (int tick = 14; tick <= 35; tick++) {
                BeastPlayerCombatHandler.tickForGameTest(player);
                Vec3 step = player.m_20184_();
                peakStep = Math.max(peakStep, step.m_82553_());
                if (tick == apexTick) {
                    apexLift = step.f_82480_;
                }
            }
            // The bound is 1.2 plus a small allowance for floating-point rounding in the step
            // length.
            helper.m_246336_(peakStep <= 1.200000001,
                    "\u6bcf tick \u7684\u6b65\u9577\u4e0d\u5f97\u8d85\u904e F0 \u81ea\u5df1\u7684\u4e0a\u9650 1.2\uff0c\u5be6\u5f97 "
                            + peakStep);
            helper.m_246336_(apexLift > 0.0,
                    "\u9a30\u7a7a\u4e2d\u9ede\u7684\u5782\u76f4\u5206\u91cf\u5fc5\u9808\u671d\u4e0a\uff08\u7d55\u5c0d\u76ee\u6a19 startY + 2.25\uff09\uff0c\u5be6\u5f97 "
                            + apexLift);

            // landing: the total applied distance is exactly the leap length
            applied = BeastPlayerCombatHandler.pounceLeapAppliedBlocksForGameTest(player.m_20148_());
            // The applied distance must be exactly 12.0. Applying the leap twice would give 24.0.
            helper.m_246336_(Math.abs(applied - 12.0) < 1.0e-6,
                    "\u843d\u5730\u6642\u5fc5\u9808\u6070\u597d\u63a8\u9032 8 \u683c\uff08\u91cd\u8907\u5957\u7528\u6703\u662f 16\uff09\uff0c\u5be6\u969b "
                            + applied);
            // contact: ONE reckoning at the landing point, and nothing after
            helper.m_246336_(prey.m_21223_() < preyFull,
                    "\u843d\u5730\u5fc5\u9808\u5728\u534a\u5f91 2.5 \u5167\u7d50\u7b97\u4e00\u6b21\uff0c\u8840\u91cf "
                            + preyFull + " -> " + prey.m_21223_());
            settled = prey.m_21223_();
            // settle: nothing moves and nothing strikes again
            for (int tick = 36; tick < 52; tick++) {
                BeastPlayerCombatHandler.tickForGameTest(player);
                // Invulnerability is reset on every settle tick, so a second strike would register
                // and lower health rather than being absorbed.
                prey.f_19802_ = 0;
            }
            helper.m_246336_(Math.abs(BeastPlayerCombatHandler.pounceLeapAppliedBlocksForGameTest(player.m_20148_())
                            - 12.0) < 1.0e-6,
                    "\u6536\u52e2\u6bb5\u4e0d\u5f97\u518d\u63a8\u8eab\u9ad4");
            helper.m_246336_(prey.m_21223_() == settled,
                    "\u4e00\u6b21\u8e8d\u885d\u53ea\u7d50\u7b97\u4e00\u6b21\uff1a" + prey.m_21223_() + " vs " + settled);

            // The windup (13), crest (22) and settle (16, ticks 36–51) add up to 51 ticks. This
            // 52nd tick must end the session.
            BeastPlayerCombatHandler.tickForGameTest(player);
            helper.m_246336_(!BeastPlayerCombatHandler.pounceActiveForGameTest(player.m_20148_()),
                    "\u6574\u689d clip \u8d70\u5b8c\u5fc5\u9808\u6536\u5de5\uff08v0.1.1509 \u4e0d\u6b7b\u72c0\u614b\u6a5f\u5224\u4f8b\uff09");

            // 3) cooldown: a second pounce right after is refused
            helper.m_246336_(!BeastPlayerCombatHandler.tryStartPounce(player, yulin.id()),
                    "\u51b7\u537b\u5167\u4e0d\u5f97\u9023\u767c\uff08\u8e8d\u885d\u8b80 F0 \u81ea\u5df1\u90a3\u4e00\u683c "
                            + YulinMotionRules.timeline(YulinMotionRules.Attack.LONG_LEAP).cooldownTicks() + " tick\uff09");
            // Clears the cooldown left by the pounce above, so the water refusal below comes from
            // the land rule and not the cooldown. Otherwise the refusal key would not match.
            BeastPlayerCombatHandler.clearPlayerForGameTest(player.m_20148_());

            // 4) IN WATER: a Yulin cannot pounce at all — refused loudly, nothing armed
            pool(helper);
            // Centers the body in the water block. The tick after it refreshes the in-water state
            // that the check below reads.
            player.m_6034_(waterPos.m_123341_() + 0.5, waterPos.m_123342_(), waterPos.m_123343_() + 0.5);
            player.m_6075_();
            // Precondition: without real submersion, a refusal here would prove nothing about the
            // land rule.
            helper.m_246336_(player.m_20069_() && !BloodlineGiftRules.onLand(player),
                    "\u593e\u5177\u524d\u63d0\uff1a\u9019\u5177\u8eab\u9ad4\u5fc5\u9808\u771f\u7684\u6ce1\u5728\u6c34\u88e1");
            helper.m_246336_(!BeastPlayerCombatHandler.tryStartPounce(player, yulin.id()),
                    "\u6c34\u88e1\u4e0d\u5f97\u8d77\u624b\u8e8d\u885d");
            // A refusal must also leave this message key. A null key fails the comparison.
            assertRefusal(helper, player, "message.teldavo_cultivation.beast_form.leap_needs_land");
            helper.m_246336_(!BeastPlayerCombatHandler.pounceActiveForGameTest(player.m_20148_()),
                    "\u88ab\u62d2\u7d55\u7684\u8e8d\u885d\u4e0d\u5f97\u7559\u4e0b\u534a\u958b\u7684 session");
        } finally {
            // Runs even when a check throws, so the pool, the spawned husk and the fixture player
            // do not leak into other tests in the batch.
            BeastPlayerCombatHandler.clearPlayerForGameTest(player.m_20148_());
            drainPool(helper);
            cleanup(helper, level, player, spawned);
        }
        // Reached only after cleanup, once every check has passed.
        helper.m_177412_();
    }

    /** Health lost to one fall of the given distance, starting from full health. */
    private static float fallLoss(ServerPlayer player, CultivationData data, ServerLevel level,
                                  float distance) {
        // Full health and zero fall distance first, so the difference below is the loss from this
        // one fall alone.
        prepareForFall(player, data);
        player.m_142535_(distance, 1.0F, level.m_269111_().m_268989_());
        return player.m_21233_() - player.m_21223_();
    }

    /** Clear qi, effects and absorption, restore full health and reset
     * invulnerability and fall distance before a fall. */
    private static void prepareForFall(ServerPlayer player, CultivationData data) {
        data.setCurrentQi(0L);
        player.m_21219_();
        player.m_7911_(0.0F);
        player.m_21153_(player.m_21233_());
        player.f_19802_ = 0;
        player.f_19789_ = 0.0F;
    }

    /** The part of a vanilla jump's vertical velocity added by the jump event
     * beyond the base jump and the zhenyuan agility bonus. */
    private static double tayunJumpPart(ServerPlayer player) {
        player.m_20334_(0.0, 0.42, 0.0);
        MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingJumpEvent(player));
        // Negative multipliers are clamped to 0. For example, with a multiplier of 0.1 the bonus
        // is 0.042. A post-event vertical speed of 0.5 then gives 0.5 - 0.42 - 0.042 = 0.038.
        double zhenyuan = Math.max(0.0, ZhenyuanBonusHelper.agilityJumpVelocityMult(player)) * 0.42;
        return player.m_20184_().f_82480_ - 0.42 - zhenyuan;
    }

    private static Zombie tankHusk(GameTestHelper helper, ServerLevel level, BlockPos localPos, String label) {
        Zombie husk = FrostMirrorArmorGameTestFixtures.spawnHusk(helper, level, localPos, label);
        AttributeInstance health = husk.m_21051_(Attributes.f_22276_);
        if (health != null) {
            // 2000 max health keeps repeated strikes from killing the husk mid-test.
            health.m_22100_(2000.0);
        }
        // Raising the maximum does not raise current health, so the husk is healed up to the new
        // cap.
        husk.m_21153_(husk.m_21233_());
        AttributeInstance knockback = husk.m_21051_(Attributes.f_22278_);
        if (knockback != null) {
            // 1.0 knockback resistance keeps the husk where it was spawned.
            knockback.m_22100_(1.0);
        }
        husk.m_20242_(true);
        return husk;
    }

    /** How many of 10000 seeded hunker-guard rolls succeed. */
    private static int rollSamples(double chance) {
        // A fixed seed makes the hit count reproducible. For chance 0.25, expect roughly 2500
        // hits.
        RandomSource random = RandomSource.m_216335_(1527L);
        int hits = 0;
        for (int i = 0; i < 10_000; i++) {
            if (BloodlineGiftRules.rollHunkerGuard(random, chance)) {
                hits++;
            }
        }
        return hits;
    }

    /** Lay a stone floor at {@code y=1} over an 11×11 area and fill
     * {@code y=2..6} above it with water. */
    private static void pool(GameTestHelper helper) {
        // 11×11 columns, with stone at y=1 and five water blocks above each (605 water blocks).
        for (int x = 1; x <= 11; x++) {
            for (int z = 1; z <= 11; z++) {
                helper.m_177245_(new BlockPos(x, 1, z), Blocks.f_50069_);
                for (int y = 2; y <= 6; y++) {
                    helper.m_177245_(new BlockPos(x, y, z), Blocks.f_49990_);
                }
            }
        }
    }

    private static void drainPool(GameTestHelper helper) {
        for (int x = 1; x <= 11; x++) {
            for (int z = 1; z <= 11; z++) {
                // Only the water layers are cleared. The stone floor at y=1 stays.
                for (int y = 2; y <= 6; y++) {
                    helper.m_177245_(new BlockPos(x, y, z), Blocks.f_50016_);
                }
            }
        }
    }

    /** Push {@code ticks} ticks of forward input through the player's travel
     * path while holding its position, then read the horizontal speed. */
    private static double steadyWaterSpeed(GameTestHelper helper, ServerPlayer player, int ticks) {
        double x = player.m_20185_();
        double y = player.m_20186_();
        double z = player.m_20189_();
        player.m_20256_(Vec3.f_82478_);
        for (int i = 0; i < ticks; i++) {
            player.m_6075_();
            player.m_7023_(new Vec3(0.0, 0.0, 1.0));
            // Snapping back after each tick keeps the body in the same water block. The velocity
            // then settles to a steady value instead of carrying the body away.
            player.m_6034_(x, y, z);
        }
        helper.m_246336_(player.m_20069_(),
                "\u593e\u5177\u524d\u63d0\uff1a\u6574\u6bb5\u91cf\u6e2c\u90fd\u5fc5\u9808\u6ce1\u5728\u6c34\u88e1");
        // Horizontal component only, so sinking or buoyancy does not count toward the speed.
        return player.m_20184_().m_165924_();
    }

    private static AttributeModifier modifier(LivingEntity entity, Attribute attribute, UUID id) {
        AttributeInstance instance = entity.m_21051_(attribute);
        // Null when the entity has no such attribute or the modifier is not present.
        return instance == null ? null : instance.m_22111_(id);
    }

    /** A fake player marked as a fixture of this test class. */
    private static ServerPlayer fixturePlayer(GameTestHelper helper, ServerLevel level, String uuid, String name,
                                              BlockPos localPos) {
        ServerPlayer player = FrostMirrorArmorGameTestFixtures.fakePlayer(
                helper, level, uuid, name, localPos, 0.0F);
        GameTestEntityIsolationHooks.markFixture(helper, player, "teldavo_gametest:bloodline_parity_fixture");
        return player;
    }

    /**
     * A fixture fake player that is really added to the level, for tests that
     * span several ticks.
     */
    private static ServerPlayer residentFixturePlayer(GameTestHelper helper, ServerLevel level, String uuid,
                                                      String name, BlockPos localPos) {
        ServerPlayer player = fixturePlayer(helper, level, uuid, name, localPos);
        // Added only when absent, so calling this on a player already in the level does not add it
        // twice.
        if (!level.m_6907_().contains(player)) {
            level.m_8834_(player);
        }
        // Multi-tick tests need a body the level really holds, checked by id lookup and by the
        // added-to-world flag.
        helper.m_246336_(level.m_6815_(player.m_19879_()) == player && player.isAddedToWorld(),
                name
                        + " \u5fc5\u9808\u771f\u7684\u5728\u4e16\u754c\u88e1\uff1a\u8de8 tick \u7684\u54e8\u5175\u6e2c\u8a66\u4e0d\u80fd\u7528\u6c92\u6709\u8eab\u9ad4\u7684 FakePlayer\uff08BloodlineTraitHandler.sweep \u6bcf 100 tick \u9a45\u9010 isAddedToWorld()==false \u7684\u6574\u5217\uff09");
        return player;
    }

    private static CultivationData demon(GameTestHelper helper, ServerPlayer player, BeastLineage lineage,
                                         Realm realm) {
        // Prepared as a mortal, then switched. Spells are granted after the realm is set, so they
        // match the final realm.
        CultivationData data = FrostMirrorArmorGameTestFixtures.preparePlayer(helper, player, 0L, Realm.MORTAL);
        data.setRace(Race.DEMON);
        data.setBloodline(lineage);
        data.setRealm(realm);
        data.setHumanForm(false);
        data.ensureSpellsForRealm();
        // Read after race, bloodline and realm are set, so it is the cap for the final setup.
        data.setCurrentQi(data.getMaxQi());
        player.m_21153_(player.m_21233_());
        return data;
    }

    private static void hurtOnce(ServerPlayer player, CultivationData data) {
        // Qi is cleared before the 1-point hit. Full health is restored afterwards, so callers
        // start each check from the same state.
        data.setCurrentQi(0L);
        player.f_19802_ = 0;
        player.m_6469_(player.m_9236_().m_269111_().m_269425_(), 1.0F);
        player.m_21153_(player.m_21233_());
    }

    /** Damage taken from one 8-point hit with qi, effects and absorption cleared. */
    private static float probeDamage(ServerPlayer player, CultivationData data) {
        data.setCurrentQi(0L);
        player.m_21219_();
        player.m_7911_(0.0F);
        player.m_21153_(player.m_21233_());
        player.f_19802_ = 0;
        // For example, 20 before and 14 after returns 6 for the 8-point hit.
        float before = player.m_21223_();
        player.m_6469_(player.m_9236_().m_269111_().m_269425_(), 8.0F);
        return before - player.m_21223_();
    }

    /** Casts Mystic Shell Guard for a beast-form player through the shared
     * beast spell caster, with the cost already paid. */
    private static void castShellGuard(GameTestHelper helper, ServerPlayer player) {
        PlayerBeastCombatant beast = PlayerBeastCombatant.of(player);
        helper.m_246336_(beast != null,
                "\u7378\u5f62\u5996\u65cf\u73a9\u5bb6\u5fc5\u9808\u662f\u4e00\u500b BeastCombatant");
        helper.m_246336_(BeastSpellCaster.tryCastExternallyPaid(beast, Spell.MYSTIC_SHELL_GUARD),
                "\u795e\u79d8\u9f9c\u7532\u5fc5\u9808\u653e\u5f97\u51fa\u4f86\uff08\u73a9\u5bb6\u8207\u5996\u7378\u540c\u4e00\u652f\u65bd\u6cd5\u5668\uff09");
    }

    private static AttributeModifier speedModifier(LivingEntity entity, UUID id) {
        AttributeInstance speed = entity.m_21051_(Attributes.f_22279_);
        return speed == null ? null : speed.m_22111_(id);
    }

    private static boolean near(float actual, float expected) {
        // The tolerance is 2% of the expected value, with a floor of 0.02. Expected 5.0 allows
        // ±0.1, and expected 0.5 allows ±0.02.
        return Math.abs(actual - expected) <= Math.max(0.02F, Math.abs(expected) * 0.02F);
    }

    private static void setAttackDamage(ServerPlayer player, double value) {
        AttributeInstance attribute = player.m_21051_(Attributes.f_22281_);
        if (attribute != null) {
            attribute.m_22100_(value);
        }
    }

    private static void assertRefusal(GameTestHelper helper, ServerPlayer player, String key) {
        String actual = BeastPlayerCombatHandler.lastRefusalKeyForGameTest(player.m_20148_());
        helper.m_246336_(key.equals(actual),
                "\u9019\u689d\u62d2\u7d55\u8def\u5f91\u5fc5\u9808\u7d66\u73a9\u5bb6\u4e00\u5247\u8a0a\u606f\uff1a\u671f\u5f85 "
                        + key + "\uff0c\u5be6\u969b " + actual);
    }

    private static void cleanup(GameTestHelper helper, ServerLevel level, ServerPlayer player,
                                List<LivingEntity> spawned) {
        // Each spawned entity is dropped from the trait handler before it is discarded, so no
        // per-entity state outlives it.
        for (LivingEntity entity : spawned) {
            BloodlineTraitHandler.forget(entity.m_20148_());
            entity.m_146870_();
        }
        BloodlineGiftRules.clearGiftModifiers(player);
        BloodlineTraitHandler.forget(player.m_20148_());
        // Fake players take the registered-or-quarantine path. Any other player is quarantined
        // directly.
        if (player instanceof FakePlayer fake) {
            GameTestEntityIsolationHooks.removeRegisteredOrQuarantineFakePlayer(level, fake);
        } else {
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, player);
        }
        GameTestEntityIsolationHooks.purgeFixture(helper);
    }

    /**
     * Reads a class file from the classpath as an ISO-8859-1 string so its
     * bytecode can be searched.
     */
    private static String classBytes(String className) {
        String resource = "/" + className.replace('.', '/') + ".class";
        try (InputStream stream = BloodlineParityGameTests.class.getResourceAsStream(resource)) {
            if (stream == null) {
                // A missing class file fails the test instead of returning an empty string.
                throw new AssertionError("Missing class bytecode " + resource);
            }
            // ISO-8859-1 maps every byte to exactly one char, so the string keeps the class file's
            // length and byte values for searching.
            return new String(stream.readAllBytes(), StandardCharsets.ISO_8859_1);
        } catch (IOException exception) {
            throw new AssertionError("Could not inspect class bytecode " + resource, exception);
        }
    }
}
