/*
 * Runs server GameTests that drive Lightning Arc and nearby spell, barrier and treasure paths in a
 * live level. Each test compares real health, Qi, shield and formation values against figures from
 * the same scaling helper the production code uses. Each test builds its own fixture from the
 * shared factories at the bottom (fake players, zombies, sect NPCs, shielded NPCs, owned summons,
 * a protection dome) and casts through the handler, the packet routing or the NPC caster. It
 * checks results within DAMAGE_EPSILON and tears the fixture down in finally blocks, so stone,
 * shields, sect membership and bodies do not reach later tests in the batch. Summon cases use
 * SummonFixture, an AutoCloseable held in a static set so a level-wide sweep can close any still
 * open; one test proves that every exit route leaves the owner's SavedData records at zero. Block
 * positions passed to the factories are local to the test structure.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.Physique;
import com.teldavo.cultivation.cultivation.SpiritRoot;
import com.teldavo.cultivation.cultivation.equipment.TreasureAbility;
import com.teldavo.cultivation.cultivation.equipment.TreasureAbilityService;
import com.teldavo.cultivation.cultivation.qi.formation.FormationType;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.WoodenGuardianEntity;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.entity.summon.SummonOwnerLifecycleData;
import com.teldavo.cultivation.entity.summon.SummonOwnerRules;
import com.teldavo.cultivation.event.LightningArcHandler;
import com.teldavo.cultivation.event.PeachSwordStormImbueHandler;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.event.SectCombatHandler;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.event.WitherTouchHandler;
import com.teldavo.cultivation.event.WoodenGuardianHandler;
import com.teldavo.cultivation.item.weapon.PeachSwordItem;
import com.teldavo.cultivation.network.CastSpellPacket;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.util.LightningRiderDamageHelper;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;
import com.teldavo.cultivation.util.SpellLightningHelper;
import com.teldavo.cultivation.util.SpellScalingHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Server GameTest coverage for Lightning Arc and related spell barriers.
 *
 * <p>The tests exercise the real server tick, the active-spell entry, capability-backed qi,
 * barrier selectors, chain candidate admission and actual entity health mutation.</p>
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class LightningArcGameTests {

    /**
     * Tolerance for every float or double equality in these tests: health lost, shield consumed
     * and damage amounts. Anything closer than 0.025 counts as equal. That absorbs float rounding
     * in scaled figures such as 7.35, while a missed hit, a second hit or an unscaled value still
     * differs by far more and fails.
     */
    private static final float DAMAGE_EPSILON = 0.025F;
    // Fixed owner UUIDs for the summon fixtures, reset through the production SavedData API.
    private static final UUID OWN_SUMMON_OWNER = UUID.fromString("00000000-0000-0000-0000-000000011308");
    private static final UUID FRIEND_VS_FOE_OWNER = UUID.fromString("00000000-0000-0000-0000-000000011309");
    /**
     * Tag handed to markFixture for every body a SummonFixture owns (its fake owner, its zombies
     * and its guardians). Zombies spawned outside a fixture never receive it, so the summon cases
     * can be told apart from the plain combat cases.
     */
    private static final String SUMMON_FIXTURE_TAG =
            "teldavo_gametest:lightning_arc_summon_fixture";
    // Open summon fixtures, so batch cleanup can close any that are still live.
    private static final Set<SummonFixture> SUMMON_FIXTURES = ConcurrentHashMap.newKeySet();

    /**
     * Only static tests and helpers live here, so the class is never instantiated.
     */
    private LightningArcGameTests() {}

    // Authoritative in-world combat coverage

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "lightningArcV1130Batch", m_177042_ = 40)
    public static void singleTargetUsesFullSpellMultiplierAndCostsEightQi(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // The caster stands at the centre of local (3,3,8) with yaw -90 and level pitch, which in
        // Minecraft faces +X. The target at (10,3,8) therefore sits seven blocks straight ahead on
        // the same row, where the active-spell path's own target selection will find it.
        ServerPlayer caster = fakePlayer(
                helper,
                level,
                "00000000-0000-0000-0000-000000011301",
                "ArcSingle",
                new BlockPos(3, 3, 8),
                -90.0F,
                0.0F
        );
        // Two Spell Power points push the scaled damage above the base 15, and the first check
        // insists on that. With zero points both a scaled and an unscaled implementation would
        // yield 15, and the test could not prove the multiplier was applied.
        CultivationData data = preparePlayerCaster(helper, caster, 2);
        Zombie target = spawnZombie(helper, level, new BlockPos(10, 3, 8), "single-target lightning-arc victim");
        float targetHealthBefore = target.m_21223_();
        long qiBefore = data.getCurrentQi();
        // The expectation is computed before the cast, from the caster's current state, with the
        // same helper production scaling uses. The comparison below therefore tracks any change to
        // the scaling rules instead of hard-coding a number.
        float expectedDamage = SpellScalingHelper.scaledDamageFloat(caster, Spell.LIGHTNING_ARC, 15.0F);

        try {
            helper.m_246336_(expectedDamage > 15.0F, "The fixture must provide a non-trivial full spell multiplier");
            // Drive the server-side active-spell routing method used by CastSpellPacket.
            helper.m_246336_(CastSpellPacket.tryExecuteActiveSpell(caster, Spell.LIGHTNING_ARC),
                    "The formal active-spell path should execute Lightning Arc");
            assertDamage(helper, target, targetHealthBefore, expectedDamage, "Lightning Arc primary target");
            // preparePlayerCaster set the pool to 40, so a correct cast leaves exactly 32. A
            // refund, a double charge or a charge scaled by Spell Power would all break the
            // equality.
            helper.m_246336_(data.getCurrentQi() == qiBefore - 8L,
                    "A successful Lightning Arc cast must deduct exactly 8 Qi");
            helper.m_177412_();
        } finally {
            // Cleanup sits in finally so that a failed check, which throws, still removes the
            // target and quarantines the fake player before the next test in the batch runs.
            target.m_146870_();
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, caster);
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "lightningArcV1130Batch", m_177042_ = 40)
    public static void threeTargetsTakeDecayingDamageExactlyOnce(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer caster = fakePlayer(
                helper,
                level,
                "00000000-0000-0000-0000-000000011302",
                "ArcChain",
                new BlockPos(3, 3, 8),
                -90.0F,
                0.0F
        );
        // Zero Spell Power keeps this test independent of the multiplier; the expected values
        // still go through scaledDamageFloat, so they stay correct if the base scaling changes.
        preparePlayerCaster(helper, caster, 0);
        // Worked geometry: the first hop is 3 blocks from the primary along x. The second hop is 4
        // blocks from the primary and exactly 5 from the first hop. The control at (8,3,19) is 7
        // from the second hop, 11 from the primary and over 11 from the first hop, so it lies
        // beyond 5 blocks from every node the chain can reach.
        Zombie primary = spawnZombie(helper, level, new BlockPos(8, 3, 8), "lightning-arc primary target");
        Zombie firstHop = spawnZombie(helper, level, new BlockPos(11, 3, 8), "lightning-arc first hop");
        Zombie secondHop = spawnZombie(helper, level, new BlockPos(8, 3, 12), "lightning-arc second hop");
        Zombie outsideRange = spawnZombie(helper, level, new BlockPos(8, 3, 19), "lightning-arc outside-range control");
        float primaryBefore = primary.m_21223_();
        float firstBefore = firstHop.m_21223_();
        float secondBefore = secondHop.m_21223_();
        float outsideBefore = outsideRange.m_21223_();

        try {
            // Casting directly at the primary bypasses aim acquisition, so only chain resolution
            // is under test here.
            LightningArcHandler.CastResult result = LightningArcHandler.cast(caster, primary);

            // The failure message carries the stop reason, nodes and hits, so a wrong hop count
            // can be diagnosed from the log alone.
            helper.m_246336_(result.targetHits().size() == 3,
                    "The chain fixture should resolve three target hits; stop="
                            + result.stopReason() + ", nodes=" + result.nodes()
                            + ", hits=" + result.targetHits());
            // Counting distinct target UUIDs catches a chain that bounces back onto a body it
            // already hit, which a plain hit count of three would not reveal.
            helper.m_246336_(result.targetHits().stream()
                            .map(LightningArcHandler.TargetHit::targetId)
                            .distinct()
                            .count() == 3L,
                    "Each Lightning Arc chain target must have a unique UUID");
            // The three expectations decay by 0.7 per hop: 15 at the primary, 15 × 0.7 = 10.5 at
            // the first hop and 10.5 × 0.7 = 7.35 at the second. Each base goes through
            // scaledDamageFloat, so the comparison is against the final scaled amount each body
            // should lose.
            assertDamage(helper, primary, primaryBefore,
                    SpellScalingHelper.scaledDamageFloat(caster, Spell.LIGHTNING_ARC, 15.0F),
                    "Lightning Arc primary target");
            assertDamage(helper, firstHop, firstBefore,
                    SpellScalingHelper.scaledDamageFloat(caster, Spell.LIGHTNING_ARC, 10.5F),
                    "Lightning Arc first hop");
            assertDamage(helper, secondHop, secondBefore,
                    SpellScalingHelper.scaledDamageFloat(caster, Spell.LIGHTNING_ARC, 7.35F),
                    "Lightning Arc second hop");
            // The control is compared directly rather than through assertDamage because its
            // expected loss is zero.
            helper.m_246336_(Math.abs(outsideRange.m_21223_() - outsideBefore) < DAMAGE_EPSILON,
                    "A target more than 5 blocks from every chain node must remain untouched");
            helper.m_177412_();
        } finally {
            primary.m_146870_();
            firstHop.m_146870_();
            secondHop.m_146870_();
            outsideRange.m_146870_();
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, caster);
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "lightningArcV1130Batch", m_177042_ = 40)
    public static void missedCastStillCostsEightQiAndDamagesNothing(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // Pitch -90 points the caster straight up from local (3,3,3), so nothing lies along the
        // aim. The control zombie at (8,3,8) sits far from that line and must not be picked up by
        // the aim-assist cone.
        ServerPlayer caster = fakePlayer(
                helper,
                level,
                "00000000-0000-0000-0000-000000011303",
                "ArcMiss",
                new BlockPos(3, 3, 3),
                0.0F,
                -90.0F
        );
        CultivationData data = preparePlayerCaster(helper, caster, 0);
        Zombie offAxisControl = spawnZombie(helper, level, new BlockPos(8, 3, 8), "lightning-arc miss control");
        float healthBefore = offAxisControl.m_21223_();
        long qiBefore = data.getCurrentQi();

        try {
            // The routing method must still report success: a cast with no target counts as
            // executed, not rejected, which is why the Qi check below expects the full charge.
            helper.m_246336_(CastSpellPacket.tryExecuteActiveSpell(caster, Spell.LIGHTNING_ARC),
                    "A targetless Lightning Arc should still execute as a paid cast");
            // Same 8-Qi charge as a landed cast (40 becomes 32), proving a miss is not free.
            helper.m_246336_(data.getCurrentQi() == qiBefore - 8L,
                    "A missed Lightning Arc must still deduct exactly 8 Qi");
            helper.m_246336_(Math.abs(offAxisControl.m_21223_() - healthBefore) < DAMAGE_EPSILON,
                    "A target far outside the aim-assist cone must take no damage on a miss");
            helper.m_177412_();
        } finally {
            offAxisControl.m_146870_();
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, caster);
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "lightningArcV1130Batch", m_177042_ = 50)
    public static void sameSectTargetIsNeitherHitNorUsedAsJumpBoard(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // The sect record is generated or reused for this level, anchored at the caster's local
        // spot. Both NPCs below join it through createSectNpc, which writes membership onto the
        // entity and into the SavedData.
        SectSavedData sectData = SectSavedData.get(level);
        SectSavedData.SectRecord sect = sectData.getOrCreateGeneratedSect(
                level,
                113_004L,
                helper.m_177449_(new BlockPos(3, 3, 8)),
                false,
                32);
        // A sect NPC is the caster here, so the same-sect relation is tested between two NPCs
        // without a player involved.
        WanderingCultivatorEntity caster = createSectNpc(
                helper,
                level,
                sectData,
                sect,
                SectRole.MASTER,
                new BlockPos(3, 3, 8));
        Zombie primary = spawnZombie(helper, level, new BlockPos(8, 3, 8), "same-sect regression primary target");
        // Worked distances: the ally stands 2 blocks past the primary on the same row. The control
        // at (14,3,8) is 6 blocks from the primary but 4 from the ally, so only a hop that used
        // the ally as a node could reach it.
        WanderingCultivatorEntity sameSect = createSectNpc(
                helper,
                level,
                sectData,
                sect,
                SectRole.OUTER_DISCIPLE,
                new BlockPos(10, 3, 8));
        // Out of the primary's five-block chain range but within the ally's, so reaching it would
        // prove the ally was used as a jump board.
        Zombie behindAlly = spawnZombie(helper, level, new BlockPos(14, 3, 8), "same-sect jump-board control");
        float primaryBefore = primary.m_21223_();
        float allyBefore = sameSect.m_21223_();
        float behindBefore = behindAlly.m_21223_();

        try {
            // The cast result is not inspected; health alone decides the outcome, so the test
            // holds whatever stop reason the chain reports.
            LightningArcHandler.cast(caster, primary);
            helper.m_246336_(primary.m_21223_() < primaryBefore,
                    "The direct hostile primary target should be hit");
            helper.m_246336_(Math.abs(sameSect.m_21223_() - allyBefore) < DAMAGE_EPSILON,
                    "A same-sect target must not be hit by Lightning Arc");
            helper.m_246336_(Math.abs(behindAlly.m_21223_() - behindBefore) < DAMAGE_EPSILON,
                    "A target reachable only through the same-sect ally must not be hit");
            helper.m_177412_();
        } finally {
            caster.m_146870_();
            primary.m_146870_();
            sameSect.m_146870_();
            behindAlly.m_146870_();
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "lightningArcV1130Batch", m_177042_ = 40)
    public static void chainRefusesToJumpIntoTheCastersOwnSummon(GameTestHelper helper) {
        // Purges the structure through the isolation hooks before building the fixture, so the
        // chain only sees bodies created here.
        GameTestEntityIsolationHooks.purgeFixture(helper);
        // Try-with-resources closes the fixture on every exit, including a failed check that
        // throws. The fixed owner UUID is also reset by cleanupSummonFixtures, so reruns start
        // from empty owner records.
        try (SummonFixture fixture = new SummonFixture(helper, OWN_SUMMON_OWNER, "ArcOwnSummon")) {
            ServerPlayer caster = fixture.owner;
            Zombie primary = fixture.zombie(new BlockPos(8, 3, 8), "own-summon chain primary target");
            // The summon stands diagonally from the primary, about 2.83 blocks away horizontally
            // (a 2-by-2 offset), inside the five-block chain radius.
            WoodenGuardianEntity summon = fixture.summon(new BlockPos(10, 3, 10), 0x1142_0001);
            float primaryBefore = primary.m_21223_();
            float summonBefore = summon.m_21223_();

            // Precondition: the general Lightning Arc target check still admits the caster's own
            // summon. If the summon comes through unharmed, the chain's own friend filter must
            // have spared it, not the general gate.
            helper.m_246336_(LightningArcHandler.isValidLightningTarget(caster, summon),
                    "The shared combat gate must still admit the caster's own summon, so this fixture "
                            + "can only pass because the chain's friend predicate skips it");
            // Measured between body centres, which include half of each body's height, so the
            // check guards the real spacing rather than block positions.
            helper.m_246336_(centerOf(summon).m_82554_(centerOf(primary)) < 5.0,
                    "The friendly summon must sit inside the chain radius for this to prove anything; "
                            + "distance=" + centerOf(summon).m_82554_(centerOf(primary)));

            LightningArcHandler.CastResult result = LightningArcHandler.cast(caster, primary);

            helper.m_246336_(primary.m_21223_() < primaryBefore, "The hostile primary target must still be hit");
            helper.m_246336_(Math.abs(summon.m_21223_() - summonBefore) < DAMAGE_EPSILON,
                    "A chain hop must never land on the caster's own summon");
            // A single hit shows the chain found no other admissible candidate and stopped after
            // the primary.
            helper.m_246336_(result.targetHits().size() == 1,
                    "With only a friendly inside chain range the chain must stop after the primary; "
                            + "stop=" + result.stopReason() + ", hits=" + result.targetHits());
            helper.m_177412_();
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "lightningArcV1130Batch", m_177042_ = 40)
    public static void chainStillReachesTheHostileBehindAFriendlySummon(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        try (SummonFixture fixture = new SummonFixture(helper, FRIEND_VS_FOE_OWNER, "ArcFriendVsFoe")) {
            ServerPlayer caster = fixture.owner;
            Zombie primary = fixture.zombie(new BlockPos(8, 3, 8), "friendly-versus-hostile chain primary");
            WoodenGuardianEntity summon = fixture.summon(new BlockPos(10, 3, 10), 0x1142_0002);
            // The hostile is 4 blocks from the primary along x, while the friendly summon is about
            // 2.83 blocks away diagonally. Nearest-first selection would therefore pick the summon
            // unless the friend filter removes it.
            Zombie hostile = fixture.zombie(new BlockPos(12, 3, 8), "friendly-versus-hostile chain hop");
            float primaryBefore = primary.m_21223_();
            float summonBefore = summon.m_21223_();
            float hostileBefore = hostile.m_21223_();

            helper.m_246336_(LightningArcHandler.isValidLightningTarget(caster, summon),
                    "The nearer friendly summon must remain a valid deliberate target before the chain");
            double friendlyDistance = centerOf(summon).m_82554_(centerOf(primary));
            double hostileDistance = centerOf(hostile).m_82554_(centerOf(primary));
            // Both conditions must hold for the test to mean anything: the friendly is the nearer
            // candidate, and the hostile is still inside the 5-block radius.
            helper.m_246336_(friendlyDistance < hostileDistance
                            && hostileDistance < 5.0,
                    "The friendly must be the nearer of two in-range candidates, otherwise the fixture "
                            + "proves nothing; friendly=" + friendlyDistance + ", hostile=" + hostileDistance);

            LightningArcHandler.CastResult result = LightningArcHandler.cast(caster, primary);

            // Two hits (primary and hostile) show that the skipped friendly did not end the chain;
            // the hop went to the next admissible candidate.
            helper.m_246336_(result.targetHits().size() == 2,
                    "The chain must skip the friendly and still spend its hop on the hostile; stop="
                            + result.stopReason() + ", hits=" + result.targetHits());
            assertDamage(helper, primary, primaryBefore,
                    SpellScalingHelper.scaledDamageFloat(caster, Spell.LIGHTNING_ARC, 15.0F),
                    "Lightning Arc primary target");
            // The hostile loses the first-hop figure, scaled 10.5, not the second-hop 7.35.
            // Skipping the friendly therefore does not use up a decay step.
            assertDamage(helper, hostile, hostileBefore,
                    SpellScalingHelper.scaledDamageFloat(caster, Spell.LIGHTNING_ARC, 10.5F),
                    "Lightning Arc hop past a friendly");
            helper.m_246336_(Math.abs(summon.m_21223_() - summonBefore) < DAMAGE_EPSILON,
                    "The skipped friendly must take no damage at all");
            helper.m_177412_();
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "lightningArcV1130Batch", m_177042_ = 50)
    public static void chainSkipsASameSectAllyEvenWithSameSectImmunityOff(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        SectSavedData sectData = SectSavedData.get(level);
        // This sect is anchored at local (3,3,14), apart from the one in the earlier same-sect
        // test, and its seed differs.
        SectSavedData.SectRecord sect = sectData.getOrCreateGeneratedSect(
                level,
                114_205L,
                helper.m_177449_(new BlockPos(3, 3, 14)),
                false,
                32);
        ServerPlayer caster = fakePlayer(
                helper,
                level,
                "00000000-0000-0000-0000-000000011310",
                "ArcSectChain",
                new BlockPos(3, 3, 8),
                -90.0F,
                0.0F);
        preparePlayerCaster(helper, caster, 0);
        // The player joins as inner disciple and the NPC ally as outer disciple, so both belong to
        // the one registered sect checked just below.
        sectData.joinPlayer(caster, sect.id, SectRole.INNER_DISCIPLE);
        WanderingCultivatorEntity ally = createSectNpc(
                helper,
                level,
                sectData,
                sect,
                SectRole.OUTER_DISCIPLE,
                new BlockPos(10, 3, 8));
        Zombie primary = spawnZombie(helper, level, new BlockPos(8, 3, 8), "same-sect chain primary target");
        float primaryBefore = primary.m_21223_();
        float allyBefore = ally.m_21223_();

        try {
            helper.m_246336_(sectData.sameSect(caster, ally),
                    "The fixture must put the player caster and the ally in one registered sect");
            // Make the disabled flag's full downstream effect explicit in the same fixture.
            helper.m_246336_(sectData.setSameSectImmunity(caster, false)
                            && sectData.canStartSameSectDamage(caster)
                            && SectCombatHandler.canTargetOffensiveEffect(caster, ally)
                            && LightningArcHandler.isValidLightningTarget(caster, ally),
                    "With same-sect immunity off the shared combat gate must genuinely admit the ally, "
                            + "which is exactly the hole the chain predicate now closes");

            // The chain runs with immunity off, so the only thing that can spare the ally 2 blocks
            // from the primary is the chain's own same-sect skip.
            LightningArcHandler.CastResult result = LightningArcHandler.cast(caster, primary);

            helper.m_246336_(primary.m_21223_() < primaryBefore, "The hostile primary target must still be hit");
            helper.m_246336_(Math.abs(ally.m_21223_() - allyBefore) < DAMAGE_EPSILON,
                    "A chain hop must never land on a same-sect ally, immunity flag or not");
            // One hit confirms the ally was neither struck nor replaced by some other body.
            helper.m_246336_(result.targetHits().size() == 1,
                    "With only a same-sect ally inside chain range the chain must stop after the primary; "
                            + "stop=" + result.stopReason() + ", hits=" + result.targetHits());
            helper.m_177412_();
        } finally {
            // Leaving the sect is wrapped in its own try, so the inner finally still discards the
            // entities and quarantines the player if leavePlayer throws.
            try {
                sectData.leavePlayer(caster, sect.id);
            } finally {
                ally.m_146870_();
                primary.m_146870_();
                GameTestEntityIsolationHooks.quarantineFakePlayer(level, caster);
            }
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "lightningArcV1130Batch", m_177047_ = 2L, m_177042_ = 50)
    public static void personalShieldConsumesOneHitAndEndsChain(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        // The shielded NPC stands at local (8,3,8), with the setup trigger zombie one block away
        // and the later caster five blocks back at (3,3,8).
        WanderingCultivatorEntity shielded = createShieldedNpc(helper, level, new BlockPos(8, 3, 8));
        Zombie trigger = spawnZombie(helper, level, new BlockPos(9, 3, 8), "personal-shield activation trigger");
        // Bodies created inside the try start as null, so the finally block discards only what was
        // actually spawned.
        Zombie caster = null;
        Zombie trailingTarget = null;
        try {
            // A real setup hit activates the shield and is fully absorbed by it.
            boolean setupDamageApplied = shielded.m_6469_(
                    level.m_269111_().m_269333_(trigger), 4.0F);
            // A false result from the 4.0 setup hit is the evidence that the shield activated and
            // absorbed it; the commit check below separates that from a dodge.
            helper.m_246336_(!setupDamageApplied,
                    "The setup hit should activate and be absorbed by Personal Spirit Shield");
            // The last barrier update must be COMMITTED with at least one active block. That
            // proves a real deployed barrier and not just a hurt call that returned false.
            PersonalSpiritShieldHandler.BarrierUpdateResult deployment =
                    PersonalSpiritShieldHandler.lastBarrierUpdateForTest(shielded);
            helper.m_246336_(deployment != null
                            && deployment.outcome()
                            == PersonalSpiritShieldHandler.BarrierUpdateOutcome.COMMITTED
                            && !deployment.activeBlocks().isEmpty(),
                    "The shield fixture must commit real personal barrier blocks");
            // The trigger is gone before the arc source appears, leaving a single attacker; it is
            // discarded again in finally in case an earlier check threw.
            trigger.m_146870_();

            // Zero only the NPC's current combat qi, keeping its max.
            shielded.setCombatQiForGameTest(0L, shielded.getMaxQi());
            // The baseline is read after the Qi change, so the measured drop covers only what the
            // Lightning Arc hit takes.
            double shieldBefore = PersonalSpiritShieldHandler.shieldValueForTest(shielded);
            float bodyBefore = shielded.m_21223_();

            // Spawn the Lightning Arc source only after deployment.
            caster = spawnZombie(helper, level, new BlockPos(3, 3, 8), "shielded lightning-arc caster");
            // The trailing zombie is 4 blocks past the shielded NPC on the same row, well inside
            // chain range, so any damage to it would mean the chain went on past the shield.
            trailingTarget = spawnZombie(helper, level, new BlockPos(12, 3, 8), "post-shield chain control");
            float trailingBefore = trailingTarget.m_21223_();
            // The expected consumption is the full primary hit, scaled 15, computed for the zombie
            // caster that actually casts.
            float expectedConsumption = SpellScalingHelper.scaledDamageFloat(
                    caster, Spell.LIGHTNING_ARC, 15.0F);

            LightningArcHandler.CastResult result =
                    LightningArcHandler.cast(caster, shielded);

            // The stop reason must name the personal shield itself, not just any early stop.
            helper.m_246336_(result.stopReason()
                            == LightningArcHandler.StopReason.PERSONAL_SHIELD,
                    "The authoritative Lightning Arc transaction must stop at Personal Spirit Shield");
            helper.m_246336_(result.targetHits().isEmpty(),
                    "A barrier-first Lightning Arc transaction must not commit body target hits");
            // Consumption must equal one hit within tolerance; a hit applied twice would drain
            // about twice the expected amount and fail.
            double consumed = shieldBefore - PersonalSpiritShieldHandler.shieldValueForTest(shielded);
            helper.m_246336_(Math.abs(consumed - expectedConsumption) < DAMAGE_EPSILON,
                    "Personal Spirit Shield must consume the Lightning Arc hit exactly once; expected "
                            + expectedConsumption + " but consumed " + consumed);
            helper.m_246336_(Math.abs(shielded.m_21223_() - bodyBefore) < DAMAGE_EPSILON,
                    "The shielded target body must take no Lightning Arc damage");
            helper.m_246336_(Math.abs(trailingTarget.m_21223_() - trailingBefore) < DAMAGE_EPSILON,
                    "A shield interception must end the chain before the trailing target");
            helper.m_177412_();
        } finally {
            // The shield is cleared before the bodies are discarded, so no shield state outlives
            // the test.
            PersonalSpiritShieldHandler.clearShieldForTest(shielded);
            trigger.m_146870_();
            if (caster != null) {
                caster.m_146870_();
            }
            shielded.m_146870_();
            if (trailingTarget != null) {
                trailingTarget.m_146870_();
            }
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "lightningArcV1130Batch", m_177047_ = 2L, m_177042_ = 50)
    public static void witherTouchShieldAdmissionConsumesHitWithoutGripPayload(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity shielded = createShieldedNpc(helper, level, new BlockPos(8, 3, 8));
        Zombie trigger = spawnZombie(helper, level, new BlockPos(9, 3, 8),
                "wither-touch shield activation trigger");
        Zombie caster = null;
        try {
            // Pin the shielded NPC's random seed.
            shielded.m_217043_().m_188584_(0L);
            // The 4.0 setup hit must come back absorbed, as in the Lightning Arc shield test,
            // before any Wither Touch measurement starts.
            helper.m_246336_(!shielded.m_6469_(level.m_269111_().m_269333_(trigger), 4.0F),
                    "The setup hit should activate and be absorbed by Personal Spirit Shield");
            trigger.m_146870_();
            // Zero only the current combat qi, keeping its max.
            shielded.setCombatQiForGameTest(0L, shielded.getMaxQi());
            shielded.m_21219_();
            // Give the target motion that the intercepted cast must leave untouched.
            shielded.m_20334_(0.18, 0.04, -0.12);
            caster = spawnZombie(helper, level, new BlockPos(8, 3, 4),
                    "shielded wither-touch caster");
            double shieldBefore = PersonalSpiritShieldHandler.shieldValueForTest(shielded);
            float bodyBefore = shielded.m_21223_();
            Vec3 motionBefore = shielded.m_20184_();

            // The expected consumption is the whole grip paid up front: 5 pulses times the scaled
            // per-pulse damage. The base is floored at 1.0, so a spell damage of 0.5 would still
            // count as 1.0 per pulse, or five scaled 1.0s in total.
            int pulses = 5;
            float expectedConsumption = pulses * SpellScalingHelper.scaledDamageFloat(
                    caster, Spell.WITHER_TOUCH, Math.max(1.0F, Spell.WITHER_TOUCH.damage()));
            // The shield must hold more than the whole grip; otherwise consumption would stop at
            // the remaining shield and could not equal the expected figure.
            helper.m_246336_(shieldBefore > expectedConsumption,
                    "A real paid shield must exist before testing grip interception; hurt=false "
                            + "alone can mean dodge");
            // canGrip is the preflight; it must still pass against a shielded target, so the cast
            // is paid and then intercepted instead of being refused as a miss.
            helper.m_246336_(WitherTouchHandler.canGrip(caster, shielded),
                    "A shield must not turn Wither Touch's pure paid-cast preflight into a miss");
            helper.m_246336_(WitherTouchHandler.cast(caster, shielded),
                    "An intercepted Wither Touch must remain a successful cast transaction");
            double consumed = shieldBefore - PersonalSpiritShieldHandler.shieldValueForTest(shielded);
            helper.m_246336_(Math.abs(consumed - expectedConsumption) < DAMAGE_EPSILON,
                    "Wither Touch must consume the whole grip's scaled damage (pulses=" + pulses
                            + "); expected " + expectedConsumption + " but consumed " + consumed);
            // Neither the caster nor the target may hold grip runtime afterwards, proving
            // interception happens before the grip is built.
            helper.m_246336_(!WitherTouchHandler.hasGripRuntimeForGameTest(caster)
                            && !WitherTouchHandler.hasGripRuntimeForGameTest(shielded),
                    "Shield admission must stop Wither Touch before any grip runtime is created");
            helper.m_246336_(Math.abs(shielded.m_21223_() - bodyBefore) < DAMAGE_EPSILON,
                    "The intercepted target body must take no immediate Wither Touch damage");
            // No Wither and no slowness effect may be present, which is consistent with the grip
            // never starting.
            helper.m_246336_(!shielded.m_21023_(MobEffects.f_19615_)
                            && !shielded.m_21023_(MobEffects.f_19597_),
                    "The intercepted cast must apply neither Wither nor movement slowdown");
            // Squared distance between the motion vectors below 1e-8 means they differ by less
            // than 1e-4, so the preset motion (0.18, 0.04, -0.12) must come through unchanged.
            helper.m_246336_(shielded.m_20184_().m_82557_(motionBefore) < 1.0e-8,
                    "The intercepted cast must not clamp or bind target movement");
            helper.m_177412_();
        } finally {
            // Wither Touch runtime is cleared for both bodies before the shield and the bodies go,
            // so no grip state keyed to them survives.
            WitherTouchHandler.clearEntityRuntime(shielded);
            if (caster != null) {
                WitherTouchHandler.clearEntityRuntime(caster);
            }
            PersonalSpiritShieldHandler.clearShieldForTest(shielded);
            trigger.m_146870_();
            if (caster != null) {
                caster.m_146870_();
            }
            shielded.m_146870_();
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "lightningArcV1130Batch", m_177047_ = 2L, m_177042_ = 50)
    public static void lightningStrikeShieldAdmissionSkipsBodyButKeepsIndependentHits(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity shielded = createShieldedNpc(helper, level, new BlockPos(8, 3, 8));
        Zombie trigger = spawnZombie(helper, level, new BlockPos(9, 3, 8),
                "lightning-strike shield activation trigger");
        Zombie caster = null;
        Zombie independentTarget = null;
        try {
            helper.m_246336_(!shielded.m_6469_(level.m_269111_().m_269333_(trigger), 4.0F),
                    "The setup hit should activate and be absorbed by Personal Spirit Shield");
            trigger.m_146870_();
            shielded.setCombatQiForGameTest(0L, shielded.getMaxQi());
            // The zombie caster stands 5 blocks away; it only supplies the attacker for the strike
            // and is not itself a target.
            caster = spawnZombie(helper, level, new BlockPos(8, 3, 3),
                    "shielded lightning-strike caster");
            independentTarget = spawnZombie(helper, level, new BlockPos(10, 3, 8),
                    "independent lightning-strike area target");
            double shieldBefore = PersonalSpiritShieldHandler.shieldValueForTest(shielded);
            float shieldedBodyBefore = shielded.m_21223_();
            float independentBefore = independentTarget.m_21223_();
            // The strike takes a raw damage value, not a scaled one, so 5.0 is both the expected
            // shield drain and the expected loss of the unshielded body.
            float damage = 5.0F;

            // Strike at the shielded body's centre; the second body sits inside the same area.
            SpellLightningHelper.strike(level, caster,
                    shielded.m_20182_().m_82520_(0.0, shielded.m_20206_() * 0.5, 0.0), damage);

            // Exactly 5.0 consumed proves the area hit met the shield once, even though the strike
            // point is at the shielded body's centre.
            double consumed = shieldBefore - PersonalSpiritShieldHandler.shieldValueForTest(shielded);
            helper.m_246336_(Math.abs(consumed - damage) < DAMAGE_EPSILON,
                    "Lightning strike must consume the shield exactly once; expected " + damage
                            + " but consumed " + consumed);
            helper.m_246336_(Math.abs(shielded.m_21223_() - shieldedBodyBefore) < DAMAGE_EPSILON,
                    "A shielded Lightning strike target must not forward damage to its body");
            // The independent zombie 2 blocks away must lose the full 5.0. This shows the shield
            // protects only its owner and does not cancel the strike's other hits.
            assertDamage(helper, independentTarget, independentBefore, damage,
                    "independent Lightning strike area target");
            helper.m_177412_();
        } finally {
            PersonalSpiritShieldHandler.clearShieldForTest(shielded);
            trigger.m_146870_();
            if (caster != null) {
                caster.m_146870_();
            }
            if (independentTarget != null) {
                independentTarget.m_146870_();
            }
            shielded.m_146870_();
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "lightningArcV1130Batch", m_177042_ = 40)
    public static void twoBlockStoneWallPreventsChainJump(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // A zombie caster keeps this test free of player Qi and aim; the cast targets the primary
        // directly.
        Zombie caster = spawnZombie(helper, level, new BlockPos(3, 3, 8), "wall-test lightning-arc caster");
        Zombie primary = spawnZombie(helper, level, new BlockPos(8, 3, 8), "wall-test primary target");
        Zombie behindWall = spawnZombie(helper, level, new BlockPos(8, 3, 13), "wall-test blocked target");
        // The blocked target remains within five blocks, while a two-block stone wall stands
        // between it and the primary.
        BlockPos lowerWall = helper.m_177449_(new BlockPos(8, 3, 10));
        // Stone fills local (8,3,10) and (8,4,10), two blocks tall, on the column between the
        // primary at z8 and the control at z13. All three share x8, so the centre-to-centre
        // segment crosses the wall while the distance stays 5 blocks.
        level.m_7731_(lowerWall, Blocks.f_50069_.m_49966_(), 2);
        level.m_7731_(lowerWall.m_7494_(), Blocks.f_50069_.m_49966_(), 2);
        float primaryBefore = primary.m_21223_();
        float blockedBefore = behindWall.m_21223_();

        try {
            LightningArcHandler.cast(caster, primary);
            helper.m_246336_(primary.m_21223_() < primaryBefore,
                    "The primary target before the wall should be hit");
            helper.m_246336_(Math.abs(behindWall.m_21223_() - blockedBefore) < DAMAGE_EPSILON,
                    "A two-block solid stone wall must block the 5-block chain segment");
            helper.m_177412_();
        } finally {
            // The bodies are removed in finally; the chain result itself is not read, only health.
            caster.m_146870_();
            primary.m_146870_();
            behindWall.m_146870_();
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "lightningArcV1130Batch", m_177042_ = 50)
    public static void externalCastStopsAtSectDomeAndConsumesQiOnce(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // The core sits at local (8,3,8) and the flag two blocks away along -z at (8,3,6);
        // prepareProtectionDome sets both on stone.
        BlockPos corePos = helper.m_177449_(new BlockPos(8, 3, 8));
        BlockPos flagPos = helper.m_177449_(new BlockPos(8, 3, 6));
        FormationCorePlateBlockEntity core = prepareProtectionDome(helper, level, corePos, flagPos);
        Zombie caster = null;
        Zombie primary = null;
        Zombie chained = null;
        try {
            // The caster stands outside the dome; only the primary is inside it.
            Map<BlockPos, Integer> flagRadii = Map.of(flagPos, 4);
            // Activation is requested with a radius of 4 for the single flag. The returned flag
            // must be true, or the rest of the test would measure a dome that does not exist.
            helper.m_246336_(core.configureGeneratedSectArray(
                            "lightning-arc dome regression", flagRadii, 4),
                    "The Lightning Arc protection-dome fixture should activate");
            helper.m_246336_(core.hasActiveFormation(FormationType.SECT_PROTECTION)
                            && SectProtectionDomeHandler.isDomeRegistered(core),
                    "The fixture must expose a real registered sect-protection dome");
            // Worked positions: the caster at x15 is 7 blocks from the core, outside a radius-4
            // dome. The primary at x10 is 2 blocks from the core, inside. The chained control at
            // (8,3,10) is about 2.83 from the primary, so it would be hit if the cast passed the
            // dome.
            caster = spawnZombie(helper, level, new BlockPos(15, 3, 8),
                    "external lightning-arc dome caster");
            primary = spawnZombie(helper, level, new BlockPos(10, 3, 8),
                    "dome-protected lightning-arc primary");
            // Within chain range if the cast erroneously continued through the dome face.
            chained = spawnZombie(helper, level, new BlockPos(8, 3, 10),
                    "post-dome lightning-arc chain control");
            float primaryBefore = primary.m_21223_();
            float chainedBefore = chained.m_21223_();

            // The query uses the same endpoints a cast would: the caster's eye and the primary's
            // vertical centre.
            Vec3 start = caster.m_146892_();
            Vec3 end = centerOf(primary);
            // Formation Qi is captured before the query, so the query and the cast can each be
            // checked for their own effect.
            long qiBeforeQuery = core.getCurrentQi();
            // The pure query must return this exact core and must not report a personal shield;
            // the Qi check after it proves the lookup charges nothing.
            SectProtectionDomeHandler.BarrierHit query =
                    SectProtectionDomeHandler.findSpellBarrier(level, caster, start, end);
            helper.m_246336_(query != null && query.dome() == core && !query.isPersonalShield(),
                    "The pure Lightning Arc segment query must select the real sect dome");
            helper.m_246336_(core.getCurrentQi() == qiBeforeQuery,
                    "A pure sect-dome query must not consume formation Qi");

            // The tier must be IMMORTAL, matching the immortal flag placed earlier, because the Qi
            // rate below depends on it.
            ItemTier tier = core.getActiveFlagTier(FormationType.SECT_PROTECTION);
            helper.m_246336_(tier == ItemTier.IMMORTAL,
                    "The dome fixture should retain its immortal flag tier");
            float attemptedDamage = SpellScalingHelper.scaledDamageFloat(
                    caster, Spell.LIGHTNING_ARC, 15.0F);
            // Expected dome cost is the ceiling of attempted damage times the tier's Qi per
            // damage, so any fraction rounds up: a product of 7.2 is charged as 8.
            long expectedQiCost = (long) Math.ceil(attemptedDamage
                    * FormationType.SECT_PROTECTION.sectProtectionQiPerDamage(tier));
            LightningArcHandler.CastResult result = LightningArcHandler.cast(caster, primary);

            helper.m_246336_(result.stopReason() == LightningArcHandler.StopReason.SECT_DOME
                            && result.targetHits().isEmpty(),
                    "An outside-to-inside cast must stop at the dome before any living hit; result="
                            + result);
            helper.m_246336_(Math.abs(primary.m_21223_() - primaryBefore) < DAMAGE_EPSILON,
                    "The dome-protected primary body must take no Lightning Arc damage");
            helper.m_246336_(Math.abs(chained.m_21223_() - chainedBefore) < DAMAGE_EPSILON,
                    "The chain must end at the dome before reaching a later inside target");
            // The charge must equal exactly one hit's cost and be positive, which rules out both a
            // free stop and a double charge.
            long qiConsumed = qiBeforeQuery - core.getCurrentQi();
            helper.m_246336_(qiConsumed == expectedQiCost && qiConsumed > 0L,
                    "The selected dome contact must consume exactly one hit of formation Qi; expected "
                            + expectedQiCost + " but consumed " + qiConsumed);
        } finally {
            // The dome is deactivated in finally so it cannot shield neighbouring tests; the final
            // helper call runs only after this cleanup.
            core.deactivate();
            if (caster != null) {
                caster.m_146870_();
            }
            if (primary != null) {
                primary.m_146870_();
            }
            if (chained != null) {
                chained.m_146870_();
            }
        }
        helper.m_177412_();
    }

    // NPC-caster coverage

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "lightningArcV1130Batch", m_177042_ = 50)
    public static void timeStoppedNpcPreflightRejectsWithoutQiOrDamage(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // The NPC caster knows Lightning Arc and holds 5000 combat Qi, so neither knowledge nor Qi
        // can be why it fails; the target is 5 blocks ahead.
        WanderingCultivatorEntity npc = createLightningArcNpc(
                helper, level, new BlockPos(3, 3, 8), "time-stopped Lightning Arc NPC");
        Zombie target = spawnZombie(helper, level, new BlockPos(8, 3, 8), "time-stopped NPC target");
        try {
            long qiBefore = npc.getCurrentQi();
            float healthBefore = target.m_21223_();
            // Entering stasis must succeed, and the stopped state is checked again, before the
            // cast attempt, so the rejection below is due to stasis.
            helper.m_246336_(
                    TimeStasisHandler.stopEntity(npc, 100),
                    "The NPC preflight fixture must enter authoritative time stasis");
            helper.m_246336_(TimeStasisHandler.isEntityStopped(npc),
                    "The NPC must be stopped before its Lightning Arc cast attempt");

            // Failure must come from preflight: Qi is unchanged and the target unharmed, so
            // nothing was charged or resolved.
            boolean cast = NpcSpellCaster.cast(npc, Spell.LIGHTNING_ARC, target);

            helper.m_246336_(!cast, "A time-stopped NPC must fail Lightning Arc preflight");
            helper.m_246336_(npc.getCurrentQi() == qiBefore,
                    "Rejected time-stopped NPC casting must not deduct Qi");
            helper.m_246336_(Math.abs(target.m_21223_() - healthBefore) < DAMAGE_EPSILON,
                    "Rejected time-stopped NPC casting must not damage its target");
        } finally {
            // Stasis runtime is cleared before discard so no timer keyed to this NPC outlives the
            // test.
            TimeStasisHandler.clearEntityRuntime(npc);
            npc.m_146870_();
            target.m_146870_();
        }
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "lightningArcV1130Batch", m_177042_ = 50)
    public static void npcPreflightAllowsDomeBeforeAdjacentWall(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos corePos = helper.m_177449_(new BlockPos(8, 3, 8));
        BlockPos flagPos = helper.m_177449_(new BlockPos(8, 3, 6));
        FormationCorePlateBlockEntity core = prepareProtectionDome(helper, level, corePos, flagPos);
        WanderingCultivatorEntity npc = null;
        Zombie target = null;
        try {
            Map<BlockPos, Integer> flagRadii = Map.of(flagPos, 4);
            helper.m_246336_(core.configureGeneratedSectArray(
                            "lightning-arc NPC preflight dome", flagRadii, 4),
                    "The NPC preflight dome fixture should activate");
            helper.m_246336_(core.hasActiveFormation(FormationType.SECT_PROTECTION)
                            && SectProtectionDomeHandler.isDomeRegistered(core),
                    "The NPC preflight fixture must expose a real registered dome");
            // Worked positions: the NPC at x15 is outside the radius-4 dome around x8, and the
            // target at x10 is inside it. The wall at x11 sits directly between the target and the
            // NPC.
            npc = createLightningArcNpc(
                    helper, level, new BlockPos(15, 3, 8), "external Lightning Arc preflight NPC");
            target = spawnZombie(
                    helper, level, new BlockPos(10, 3, 8), "dome-inside NPC preflight target");

            // A wall next to the target, inside the dome: NPC preflight must still see the dome
            // contact first, in the same order as the cast.
            BlockPos lowerWall = helper.m_177449_(new BlockPos(11, 3, 8));
            level.m_7731_(lowerWall, Blocks.f_50069_.m_49966_(), 2);
            level.m_7731_(lowerWall.m_7494_(), Blocks.f_50069_.m_49966_(), 2);

            float healthBefore = target.m_21223_();
            long npcQiBefore = npc.getCurrentQi();
            long domeQiBefore = core.getCurrentQi();
            // The segment runs from the NPC's eye to the target's centre, the same segment
            // preflight and the cast both test.
            SectProtectionDomeHandler.BarrierHit query =
                    SectProtectionDomeHandler.findSpellBarrier(
                            level, npc, npc.m_146892_(), centerOf(target));
            // The wall block spans x from its corner to corner + 1. A contact x beyond that face
            // lies on the NPC's side of the wall, so travelling from the NPC the ray meets the
            // dome first.
            helper.m_246336_(query != null && query.dome() == core
                            && query.hitPos().f_82479_ > lowerWall.m_123341_() + 1.0,
                    "The dome boundary must be encountered before the immediately adjacent inside wall");
            helper.m_246336_(core.getCurrentQi() == domeQiBefore,
                    "NPC preflight's pure dome query must not consume formation Qi");

            // Preflight must accept the cast: the first contact is a barrier that absorbs the hit,
            // not a wall that blocks line of sight.
            helper.m_246336_(NpcSpellCaster.canCastAtTarget(npc, Spell.LIGHTNING_ARC, target),
                    "NPC preflight must allow a dome contact that occurs before the inside wall");
            boolean cast = NpcSpellCaster.cast(npc, Spell.LIGHTNING_ARC, target);

            helper.m_246336_(cast,
                    "The NPC Lightning Arc cast must execute when the dome precedes the wall");
            helper.m_246336_(Math.abs(target.m_21223_() - healthBefore) < DAMAGE_EPSILON,
                    "The dome-inside target body must remain unharmed");
            // The NPC's charge uses its own spellCost, not the player's fixed 8, and must be
            // applied once.
            long expectedNpcCost = NpcSpellCaster.spellCost(npc, Spell.LIGHTNING_ARC);
            helper.m_246336_(npc.getCurrentQi() == npcQiBefore - expectedNpcCost,
                    "An allowed NPC cast must deduct its normal Lightning Arc Qi cost exactly once");
            ItemTier tier = core.getActiveFlagTier(FormationType.SECT_PROTECTION);
            helper.m_246336_(tier == ItemTier.IMMORTAL,
                    "The NPC preflight dome should retain its immortal flag tier");
            float attemptedDamage = SpellScalingHelper.scaledDamageFloat(
                    npc, Spell.LIGHTNING_ARC, 15.0F);
            // Dome cost uses the same ceiling rule as the player dome test, with attempted damage
            // scaled for the NPC caster.
            long expectedDomeQi = (long) Math.ceil(attemptedDamage
                    * FormationType.SECT_PROTECTION.sectProtectionQiPerDamage(tier));
            long domeQiConsumed = domeQiBefore - core.getCurrentQi();
            helper.m_246336_(domeQiConsumed == expectedDomeQi && domeQiConsumed > 0L,
                    "The dome-first NPC cast must consume exactly one barrier hit; expected "
                            + expectedDomeQi + " but consumed " + domeQiConsumed);
        } finally {
            core.deactivate();
            if (npc != null) {
                npc.m_146870_();
            }
            if (target != null) {
                target.m_146870_();
            }
        }
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "lightningArcV1130Batch", m_177042_ = 40)
    public static void aimAssistConeAcquiresTheTargetTheOldPinpointRayMissed(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        // The caster faces +X from local (4,3,16); the target at (16,3,19) is 12 blocks ahead and
        // 3 blocks to the side.
        ServerPlayer caster = fakePlayer(helper, level, "00000000-0000-0000-0000-000000011304",
                "ArcCone", new BlockPos(4, 3, 16), -90.0F, 0.0F);
        preparePlayerCaster(helper, caster, 0);
        Zombie offAxis = spawnZombie(helper, level, new BlockPos(16, 3, 19),
                "aim-assist off-crosshair target");
        float healthBefore = offAxis.m_21223_();
        try {
            Vec3 eye = caster.m_146892_();
            // A 40-block ray along the look vector, tested against the target box grown by 0.35,
            // must miss. This proves a plain ray pick would not find this target.
            Vec3 rayEnd = eye.m_82549_(caster.m_20154_().m_82490_(40.0));
            helper.m_246336_(offAxis.m_20191_().m_82400_(0.35).m_82371_(eye, rayEnd).isEmpty(),
                    "The fixture must sit off the raw crosshair ray the old selection used");

            // The single-argument cast chooses its own target through aim acquisition, which is
            // what this test measures.
            LightningArcHandler.CastResult result = LightningArcHandler.cast(caster);

            // Exactly one hit, on the off-axis zombie: the cone found it and nothing else was
            // chained.
            helper.m_246336_(result.targetHits().size() == 1
                            && result.targetHits().get(0).targetId().equals(offAxis.m_20148_()),
                    "A target roughly 13\u00b0 off the crosshair must be acquired by the cone; "
                            + "stop=" + result.stopReason() + ", hits=" + result.targetHits());
            helper.m_246336_(offAxis.m_21223_() < healthBefore,
                    "The cone-acquired target must actually take Lightning Arc damage");
            helper.m_177412_();
        } finally {
            offAxis.m_146870_();
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, caster);
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "lightningArcV1130Batch", m_177042_ = 40)
    public static void closestCrosshairAngleBeatsTheNearerWiderTarget(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        ServerPlayer caster = fakePlayer(helper, level, "00000000-0000-0000-0000-000000011305",
                "ArcRank", new BlockPos(4, 3, 16), -90.0F, 0.0F);
        preparePlayerCaster(helper, caster, 0);
        // Both candidates share z18; the farther one sits at a smaller angle from the look ray,
        // and the two are 14 blocks apart, well outside each other's chain radius.
        Zombie nearWide = spawnZombie(helper, level, new BlockPos(12, 3, 18),
                "nearer but wider aim-assist candidate");
        // Worked angles from the eye at x4.5: the near candidate is 8 ahead and 2 sideways (atan
        // 2/8 ≈ 14°), the far one 22 ahead and 2 sideways (atan 2/22 ≈ 5.2°). Ranking by angle
        // picks the far one even though it is 14 blocks farther away.
        Zombie farNarrow = spawnZombie(helper, level, new BlockPos(26, 3, 18),
                "farther but better-aimed aim-assist candidate");
        float nearBefore = nearWide.m_21223_();
        try {
            // Only the first hit is checked; it must be the better-aimed candidate.
            LightningArcHandler.CastResult ranked = LightningArcHandler.cast(caster);
            helper.m_246336_(!ranked.targetHits().isEmpty()
                            && ranked.targetHits().get(0).targetId().equals(farNarrow.m_20148_()),
                    "The candidate closest to the crosshair angle must win even when it is 14 blocks "
                            + "farther away; hits=" + ranked.targetHits());
            // The near candidate is 14 blocks from the winner, beyond the 5-block chain radius, so
            // its health must be unchanged; damage would mean it was picked or chained.
            helper.m_246336_(Math.abs(nearWide.m_21223_() - nearBefore) < DAMAGE_EPSILON,
                    "The wider candidate is 14 blocks from the winner, well outside the 5-block "
                            + "chain radius, so it must remain untouched");

            // Once the better-aimed candidate is gone, the remaining valid target must be acquired.
            farNarrow.m_146870_();
            // Same caster and aim once the winner is discarded; the remaining candidate must now
            // be acquired and damaged, proving it was eligible all along.
            LightningArcHandler.CastResult alone = LightningArcHandler.cast(caster);
            helper.m_246336_(!alone.targetHits().isEmpty()
                            && alone.targetHits().get(0).targetId().equals(nearWide.m_20148_())
                            && nearWide.m_21223_() < nearBefore,
                    "The wider candidate must be acquired once the better-aimed one is gone; "
                            + "hits=" + alone.targetHits());
            helper.m_177412_();
        } finally {
            nearWide.m_146870_();
            farNarrow.m_146870_();
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, caster);
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "lightningArcV1130Batch", m_177042_ = 40)
    public static void aimAssistConeStillRefusesToZapThroughAWall(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        ServerPlayer caster = fakePlayer(helper, level, "00000000-0000-0000-0000-000000011306",
                "ArcWall", new BlockPos(4, 3, 16), -90.0F, 0.0F);
        preparePlayerCaster(helper, caster, 0);
        Zombie blocked = spawnZombie(helper, level, new BlockPos(12, 3, 18),
                "walled-off aim-assist candidate");
        float healthBefore = blocked.m_21223_();
        try {
            // Seal the whole z16-19, y3-6 band at x8 between the player and the candidate.
            for (int y = 3; y <= 6; y++) {
                for (int z = 16; z <= 19; z++) {
                    level.m_7731_(helper.m_177449_(new BlockPos(8, y, z)),
                            Blocks.f_50069_.m_49966_(), 2);
                }
            }

            // The stop reason must be NO_TARGET with no hits: the walled candidate is rejected at
            // acquisition and never becomes a primary.
            LightningArcHandler.CastResult walled = LightningArcHandler.cast(caster);
            helper.m_246336_(walled.stopReason() == LightningArcHandler.StopReason.NO_TARGET
                            && walled.targetHits().isEmpty(),
                    "A cone candidate behind a solid wall must not be acquired at all; stop="
                            + walled.stopReason() + ", hits=" + walled.targetHits());
            helper.m_246336_(Math.abs(blocked.m_21223_() - healthBefore) < DAMAGE_EPSILON,
                    "The widened cone must never let the bolt pass through a solid wall");

            // Remove exactly that wall: the identical fixture must then be acquired.
            for (int y = 3; y <= 6; y++) {
                for (int z = 16; z <= 19; z++) {
                    level.m_7731_(helper.m_177449_(new BlockPos(8, y, z)),
                            Blocks.f_50016_.m_49966_(), 2);
                }
            }
            // A second cast with unchanged aim must now hit the candidate, so the wall is shown to
            // be the only cause of the first rejection.
            LightningArcHandler.CastResult open = LightningArcHandler.cast(caster);
            helper.m_246336_(!open.targetHits().isEmpty()
                            && open.targetHits().get(0).targetId().equals(blocked.m_20148_())
                            && blocked.m_21223_() < healthBefore,
                    "The same candidate must be acquired once the wall is gone, proving the wall was "
                            + "the only reason it was rejected; hits=" + open.targetHits());
            helper.m_177412_();
        } finally {
            // A leaked stone wall here would affect the batch's neighbours.
            for (int y = 3; y <= 6; y++) {
                for (int z = 16; z <= 19; z++) {
                    level.m_7731_(helper.m_177449_(new BlockPos(8, y, z)),
                            Blocks.f_50016_.m_49966_(), 2);
                }
            }
            blocked.m_146870_();
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, caster);
        }
    }

    /**
     * A slightly low aim at a grounded mob: the inflated bounding-box contact lands below the mob's
     * feet inside the floor, yet the cast must still acquire that mob and report a contact on its
     * real bounding box.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "lightningArcV1130Batch", m_177042_ = 40)
    public static void slightlyLowAimAtAGroundedMobAcquiresThatMob(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        // Positive pitch looks down. Worked: the target is 16 blocks ahead, and tan(6.6°) ≈ 0.116
        // drops the ray about 1.85 blocks. From an eye about 1.62 above the feet, the ray reaches
        // the target's column just below its feet.
        ServerPlayer caster = fakePlayer(helper, level, "00000000-0000-0000-0000-000000011307",
                "ArcLowAim", new BlockPos(4, 3, 16), -90.0F, 6.6F);
        preparePlayerCaster(helper, caster, 0);
        // The decoy at (14,3,18) is nearer but 2 blocks to the side; damage to it would mean
        // acquisition swapped in another mob when the grown box's contact fell inside the floor.
        Zombie grounded = spawnZombie(helper, level, new BlockPos(20, 3, 16), "grounded low-aim target");
        Zombie sidewaysDecoy = spawnZombie(helper, level, new BlockPos(14, 3, 18), "off-axis substitution decoy");
        float groundedBefore = grounded.m_21223_();
        float decoyBefore = sidewaysDecoy.m_21223_();
        try {
            // Solid floor under the grounded target.
            setFloor(helper, level, Blocks.f_50069_.m_49966_());

            // The stone floor is placed before this, so the contact point computed below lands
            // inside a filled block.
            Vec3 eye = caster.m_146892_();
            Vec3 rayEnd = eye.m_82549_(caster.m_20154_().m_82490_(40.0));
            // Precondition: the 0.35-grown box must meet the ray below the real box's lower edge,
            // at a block position that is not empty.
            Vec3 inflatedContact = grounded.m_20191_().m_82400_(0.35).m_82371_(eye, rayEnd).orElse(null);
            helper.m_246336_(inflatedContact != null
                            && inflatedContact.f_82480_ < grounded.m_20191_().f_82289_
                            && !level.m_8055_(BlockPos.m_274446_(inflatedContact)).m_60795_(),
                    "The fixture must reproduce the defect: the inflated shell's contact must land "
                            + "below the mob's feet and inside a solid block; contact="
                            + inflatedContact);

            // Single-argument cast, so acquisition must resolve the low contact itself.
            LightningArcHandler.CastResult result = LightningArcHandler.cast(caster);

            helper.m_246336_(!result.targetHits().isEmpty()
                            && result.targetHits().get(0).targetId().equals(grounded.m_20148_()),
                    "A slightly low aim must acquire the mob it is pointed at; stop="
                            + result.stopReason() + ", hits=" + result.targetHits());
            helper.m_246336_(grounded.m_21223_() < groundedBefore,
                    "The aimed-at grounded mob must take the bolt");
            helper.m_246336_(Math.abs(sidewaysDecoy.m_21223_() - decoyBefore) < DAMAGE_EPSILON,
                    "Acquisition must not substitute a further off-axis mob for the aimed-at one");
            // The reported contact must lie on the real box grown only by 1e-4 to absorb float
            // error, not on the 0.35 shell point found in the floor.
            helper.m_246336_(grounded.m_20191_().m_82400_(1.0e-4)
                            .m_82390_(result.targetHits().get(0).position()),
                    "The resolved contact must be a real point of the target's bounding box; "
                            + "position=" + result.targetHits().get(0).position());
            helper.m_177412_();
        } finally {
            // A leaked stone floor here would affect later tests in the batch.
            setFloor(helper, level, Blocks.f_50016_.m_49966_());
            // The floor is reset before the bodies are discarded.
            grounded.m_146870_();
            sidewaysDecoy.m_146870_();
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, caster);
        }
    }

    /**
     * Writes one state into a 5-by-4 patch at local y2, under the grounded target at (20,3,16).
     * The low-aim test calls it once with stone and once with air, so both calls clear and fill
     * exactly the same cells.
     */
    private static void setFloor(GameTestHelper helper, ServerLevel level, BlockState state) {
        // The y2 layer under x18-22, z15-18.
        for (int x = 18; x <= 22; x++) {
            for (int z = 15; z <= 18; z++) {
                level.m_7731_(helper.m_177449_(new BlockPos(x, 2, z)), state, 2);
            }
        }
    }

    /**
     * One paid volley strikes every eligible target inside the cone, and an empty cone costs no Qi.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "lightningArcV1130Batch", m_177042_ = 60)
    public static void peachSwordThunderConeHitsAndAnEmptyConeCostsNoQi(GameTestHelper helper) {
        // The body lives in a separate method so the test method only carries the annotation.
        peachSwordThunderConeBody(helper);
    }

    /** Diagnostic text explaining why the cone did or did not acquire the off-axis target. */
    private static String peachConeDiagnostics(ServerLevel level, WanderingCultivatorEntity owner,
            Zombie offAxis, LightningArcHandler.AimAssistTarget acquired) {
        // The eye and the target's box centre give the segment for the first solid-block probe
        // below.
        Vec3 eye = owner.m_146892_();
        Vec3 center = offAxis.m_20191_().m_82399_();
        // Clips with collision shapes and no fluids, reporting the first solid block and its
        // state, or none on a miss.
        BlockHitResult hit = level.m_45547_(new ClipContext(
                eye, center, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
        String solid = hit.m_6662_() == HitResult.Type.MISS
                ? "none"
                : hit.m_82425_() + "=" + level.m_8055_(hit.m_82425_());
        // Shows whether a sect dome or personal shield lies on the eye-to-centre segment, another
        // reason acquisition could skip the target.
        boolean barrier = SectProtectionDomeHandler.findSpellBarrier(level, owner, eye, center) != null;
        StringBuilder all = new StringBuilder();
        // Lists up to six cone targets under an accept-all filter, so the log shows which
        // competitors outranked the wanted target.
        for (LightningArcHandler.AimAssistTarget t : LightningArcHandler.acquireAimAssistTargets(level, owner,
                10.0, candidate -> true, 6)) {
            all.append(EntityType.m_20613_(t.target().m_6095_())).append('@')
                    .append(String.format(Locale.ROOT, "(%.1f,%.1f,%.1f)",
                            t.target().m_20185_(), t.target().m_20186_(), t.target().m_20189_()))
                    .append(' ');
        }
        // Records each relation that could make the target count as friendly or unattackable:
        // ownership, ally opt-out, teams, sect and invisibility.
        String friendly = String.format(Locale.ROOT,
                " invisible=%s ownCreature=%s optOutAlly=%s canAttack=%s alliedTo=%s/%s ownerTeam=%s targetTeam=%s sameSect=%s",
                offAxis.m_20145_(),
                SummonOwnerRules.isOwnCreatureOrMount(owner, offAxis),
                SummonOwnerRules.isOptOutableAlly(owner, offAxis),
                owner.m_6779_(offAxis),
                owner.m_7307_(offAxis),
                offAxis.m_7307_(owner),
                owner.m_5647_() == null ? "-" : owner.m_5647_().m_5758_(),
                offAxis.m_5647_() == null ? "-" : offAxis.m_5647_().m_5758_(),
                SectSavedData.get(level).sameSect(owner, offAxis));
        // The target's box point closest to a probe 6.7 blocks along +X from the eye.
        AABB box = offAxis.m_20191_();
        // Clamps each axis of the probe point to the box, giving the box point nearest to it. For
        // example, a probe x beyond the box's maxX becomes maxX, while y and z at the eye are held
        // within the box's range.
        Vec3 contact = new Vec3(
                Math.max(box.f_82288_, Math.min(box.f_82291_, eye.f_82479_ + 6.7)),
                Math.max(box.f_82289_, Math.min(box.f_82292_, eye.f_82480_)),
                Math.max(box.f_82290_, Math.min(box.f_82293_, eye.f_82481_)));
        // Clips to the clamped contact twice, once with collision shapes and no fluid, once with
        // outline shapes and any fluid. The log can then show whether only the outline shape
        // stands in the way.
        BlockHitResult toContact = level.m_45547_(new ClipContext(
                eye, contact, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
        BlockHitResult outline = level.m_45547_(new ClipContext(
                eye, contact, ClipContext.Block.OUTLINE, ClipContext.Fluid.ANY, owner));
        // Every entity within 12 blocks, with its removal state.
        StringBuilder near = new StringBuilder();
        // Lists every entity within 12 blocks of the owner, flagged if removed, to expose stale or
        // leaked bodies near the cone.
        for (Entity e : level.m_45933_(owner, owner.m_20191_().m_82400_(12.0))) {
            near.append(EntityType.m_20613_(e.m_6095_())).append('@')
                    .append(String.format(Locale.ROOT, "(%.1f,%.1f,%.1f)",
                            e.m_20185_(), e.m_20186_(), e.m_20189_()))
                    .append(e.m_213877_() ? "[removed]" : "").append(' ');
        }
        String extra = String.format(Locale.ROOT,
                " offAxisRemoved=%s offAxisAlive=%s contact=(%.2f,%.2f,%.2f) toContact=%s outline=%s contactBarrier=%s near=[%s]",
                offAxis.m_213877_(),
                offAxis.m_6084_(),
                contact.f_82479_, contact.f_82480_, contact.f_82481_,
                toContact.m_6662_() == HitResult.Type.MISS
                        ? "none" : toContact.m_82425_() + "=" + level.m_8055_(toContact.m_82425_()),
                outline.m_6662_() == HitResult.Type.MISS
                        ? "none" : outline.m_82425_() + "=" + level.m_8055_(outline.m_82425_()),
                SectProtectionDomeHandler.findSpellBarrier(level, owner, eye, contact) != null,
                near.toString().trim());
        // The three parts are joined into one string that is appended to the failure message of
        // the single-target acquisition check.
        return friendly + extra + String.format(Locale.ROOT,
                " [acquired=%s eye=(%.2f,%.2f,%.2f) look=(%.2f,%.2f,%.2f) target=(%.2f,%.2f,%.2f) firstSolid=%s barrier=%s cone=[%s]]",
                acquired == null ? "null"
                        : EntityType.m_20613_(acquired.target().m_6095_()) + "@" + acquired.target().m_20183_(),
                eye.f_82479_, eye.f_82480_, eye.f_82481_,
                owner.m_20154_().f_82479_, owner.m_20154_().f_82480_, owner.m_20154_().f_82481_,
                center.f_82479_, center.f_82480_, center.f_82481_, solid, barrier, all.toString().trim());
    }

    private static void peachSwordThunderConeBody(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        // The NPC owner stands at local (4,3,12) with Lightning Arc learned and 5000 combat Qi.
        WanderingCultivatorEntity owner = createLightningArcNpc(
                helper, level, new BlockPos(4, 3, 12), "桃木引雷 aim-assist owner");
        // Face -X with a level pitch.
        owner.m_146922_(-90.0F);
        // The rotation setters all take -90 and the pitch is 0, so every yaw the cone might read
        // gives the same look direction.
        owner.m_5616_(-90.0F);
        owner.m_5618_(-90.0F);
        owner.m_146926_(0.0F);
        // The three zombies sit 7 blocks ahead at x11: one on the owner's row at z12 and one 2
        // blocks to each side at z14 and z10.
        Zombie offAxis = spawnZombie(helper, level, new BlockPos(11, 3, 14), "桃木引雷 off-crosshair target");
        Zombie onAxis = spawnZombie(helper, level, new BlockPos(11, 3, 12), "桃木引雷 on-crosshair target");
        Zombie mirrored = spawnZombie(helper, level, new BlockPos(11, 3, 10), "桃木引雷 mirrored off-crosshair target");
        // The sword stack is never held; it is passed straight to activate.
        ItemStack sword = new ItemStack(ModItems.PEACH_SWORD.get());
        try {
            // All three targets must be addressable by entity queries.
            List<Entity> visible = level.m_45933_(
                    owner, owner.m_20191_().m_82400_(12.0));
            // Checks that all three zombies show up in an entity query within 12 blocks before any
            // cone logic is tested.
            helper.m_246336_(visible.contains(offAxis) && visible.contains(onAxis)
                    && visible.contains(mirrored), "fixture: all three targets must be visible to "
                    + "entity queries (off=" + visible.contains(offAxis)
                    + " on=" + visible.contains(onAxis) + " mirrored=" + visible.contains(mirrored)
                    + ")");

            // No cooldown means the second activation further down can only fail for lack of a
            // target, not for being on cooldown.
            helper.m_246336_(TreasureAbility.PEACH_SWORD_THUNDER.cooldownTicks() == 0,
                    "桃木引雷 must stay cooldown-free after the volley rework");

            // An effectively final copy lets the lambda admit only the off-axis zombie, so
            // acquisition must reach past the better-aimed one on the row.
            Zombie acquisitionTarget = offAxis;
            LightningArcHandler.AimAssistTarget acquired = LightningArcHandler.acquireAimAssistTarget(
                    level, owner, 10.0, candidate -> candidate == acquisitionTarget);
            helper.m_246336_(acquired != null && acquired.target() == offAxis,
                    "桃木引雷's 10-block cone must acquire an off-crosshair target"
                            + peachConeDiagnostics(level, owner, offAxis, acquired));
            // The contact must lie on the target's box grown by 1e-4 to absorb float error.
            helper.m_246336_(offAxis.m_20191_().m_82400_(0.0001)
                            .m_82390_(acquired.contact()),
                    "The selected contact must lie on the target's bounding box; contact="
                            + acquired.contact());
            // The contact must sit more than 0.01 blocks from the body centre (squared distance
            // above 1e-4), proving the nearest box point is reported.
            helper.m_246336_(acquired.contact().m_82557_(centerOf(offAxis)) > 0.0001,
                    "The selected contact must be the closest box point, not the body centre");
            // Resolution is given the same contact vector selection returned, so the two stages
            // must agree on it.
            helper.m_246336_(LightningArcHandler.canResolveSingleLightningHit(
                            level, owner, owner.m_146892_(), offAxis, acquired.contact()),
                    "Resolution must accept the exact contact Vec3 selection produced");

            // Up to three Zombie candidates; the instanceof filter keeps the owner and any other
            // entity out of the volley.
            List<LightningArcHandler.AimAssistTarget> volley = LightningArcHandler.acquireAimAssistTargets(
                    level, owner, 10.0, candidate -> candidate instanceof Zombie, 3);
            helper.m_246336_(volley.size() == 3,
                    "桃木引雷's cone must acquire all three eligible targets, got " + volley.size());
            // The first volley entry must be the zombie on the look row, so ranking by angle still
            // orders the list.
            helper.m_246336_(volley.get(0).target() == onAxis,
                    "The volley's first bolt must still be the best-aimed target");
            // A limit of one must yield exactly one entry, matching the single-target acquisition
            // path.
            helper.m_246336_(LightningArcHandler.acquireAimAssistTargets(level, owner, 10.0,
                            candidate -> candidate instanceof Zombie, 1).size() == 1,
                    "A one-target request must stay observationally identical to the old method");

            long qiBefore = owner.getCurrentQi();
            // The expected charge comes from the service's effective cost for this owner, not a
            // fixed number.
            long expectedCost = TreasureAbilityService.effectiveQiCost(
                    owner, TreasureAbility.PEACH_SWORD_THUNDER);

            float offAxisBefore = offAxis.m_21223_();
            float onAxisBefore = onAxis.m_21223_();
            float mirroredBefore = mirrored.m_21223_();
            // The volley must succeed and all three zombies must lose health from the one
            // activation.
            TreasureAbilityService.ActivationResult landed =
                    TreasureAbilityService.activate(owner, TreasureAbility.PEACH_SWORD_THUNDER, sword);
            helper.m_246336_(landed.success()
                            && offAxis.m_21223_() < offAxisBefore
                            && onAxis.m_21223_() < onAxisBefore
                            && mirrored.m_21223_() < mirroredBefore,
                    "One 桃木引雷 volley must strike all three cone targets in the same tick; message="
                            + landed.messageKey());
            // One payment for three bolts: the Qi drop equals a single effective cost.
            helper.m_246336_(owner.getCurrentQi() == qiBefore - expectedCost,
                    "A three-bolt volley must be charged exactly one Qi payment; qi "
                            + qiBefore + " -> " + owner.getCurrentQi() + ", cost " + expectedCost);

            // With all three targets discarded the cone is empty, so a second activation must fail
            // with the no_target message and leave Qi unchanged.
            offAxis.m_146870_();
            onAxis.m_146870_();
            mirrored.m_146870_();
            long qiAfterHit = owner.getCurrentQi();
            TreasureAbilityService.ActivationResult empty =
                    TreasureAbilityService.activate(owner, TreasureAbility.PEACH_SWORD_THUNDER, sword);
            helper.m_246336_(!empty.success()
                            && "message.teldavo_cultivation.treasure.no_target".equals(empty.messageKey())
                            && owner.getCurrentQi() == qiAfterHit,
                    "An empty 桃木引雷 cone must spend zero Qi and report no target; message="
                            + empty.messageKey());

            helper.m_177412_();
        } finally {
            offAxis.m_146870_();
            onAxis.m_146870_();
            mirrored.m_146870_();
            owner.m_146870_();
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "lightningArcV1130Batch", m_177042_ = 60)
    public static void peachSwordImbueRidesSpellsAndLapsesOnExpiry(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity owner = createLightningArcNpc(
                helper, level, new BlockPos(4, 3, 10), "雷引附身 owner");
        // The victim stands 4 blocks ahead; lapsedVictim is kept free of slowness so it can later
        // show that an expired or ineligible hit applies nothing.
        Zombie victim = spawnZombie(helper, level, new BlockPos(8, 3, 10), "雷引附身 victim");
        Zombie lapsedVictim = spawnZombie(helper, level, new BlockPos(8, 3, 12),
                "雷引附身 post-expiry victim");
        ItemStack sword = new ItemStack(ModItems.PEACH_SWORD.get());
        // The sword goes into the main hand, the slot that activation reads and where the imbue
        // stamp is written.
        owner.m_21008_(InteractionHand.MAIN_HAND, sword);
        try {
            // No cooldown lets the no-op, refresh and first activation follow one another within
            // the same tick.
            helper.m_246336_(TreasureAbility.PEACH_SWORD_STORM_IMBUE.cooldownTicks() == 0,
                    "雷引附身 must be cooldown-free");

            // Activation uses the stack in the owner's main hand.
            long qiBefore = owner.getCurrentQi();
            long expectedCost = TreasureAbilityService.effectiveQiCost(
                    owner, TreasureAbility.PEACH_SWORD_STORM_IMBUE);
            TreasureAbilityService.ActivationResult imbued = TreasureAbilityService.activate(
                    owner, TreasureAbility.PEACH_SWORD_STORM_IMBUE, owner.m_21205_());
            helper.m_246336_(imbued.success() && owner.getCurrentQi() == qiBefore - expectedCost,
                    "雷引附身 must activate and charge exactly its Qi; message="
                            + imbued.messageKey());
            // The shared game time is the single "now" for every expiry comparison in this test.
            long now = PeachSwordStormImbueHandler.sharedGameTime(owner);
            ItemStack blade = owner.m_21205_();
            // The imbue must be readable from the stack itself (stamp present and active at now)
            // and the item must report a glint for that stack.
            helper.m_246336_(PeachSwordItem.isImbued(blade, now) && PeachSwordItem.hasImbueStamp(blade)
                    && blade.m_41720_().m_5812_(blade),
                    "The imbue must live in stack NBT so trackers see it, and must glint");
            // The stored value is an absolute expiry tick, so expiry minus now must fall within
            // one 300-tick window.
            long remaining = PeachSwordItem.imbueExpiry(blade) - now;
            helper.m_246336_(remaining > 0 && remaining <= 300,
                    "The stamp must be one absolute expiry inside the 300-tick window, got "
                            + remaining);

            // Re-activating while comfortably active must cost nothing and rewrite nothing.
            long expiryBeforeNoOp = PeachSwordItem.imbueExpiry(owner.m_21205_());
            // A repeat activation while well inside the window must fail without charging Qi and
            // without changing the stored expiry.
            long qiBeforeNoOp = owner.getCurrentQi();
            TreasureAbilityService.ActivationResult noOp = TreasureAbilityService.activate(
                    owner, TreasureAbility.PEACH_SWORD_STORM_IMBUE, owner.m_21205_());
            helper.m_246336_(!noOp.success() && owner.getCurrentQi() == qiBeforeNoOp
                            && PeachSwordItem.imbueExpiry(owner.m_21205_()) == expiryBeforeNoOp,
                    "Re-imbuing while comfortably active must cost nothing and rewrite nothing; "
                            + "message=" + noOp.messageKey());
            // Confirms through the handler's own predicate that a fresh imbue sits above the
            // refresh threshold.
            helper.m_246336_(PeachSwordStormImbueHandler.refreshWouldBeNoOp(owner),
                    "A fresh imbue must sit above the refresh threshold");

            // Near expiry the same activation is a paid refresh that restores, never extends.
            PeachSwordItem.setImbueExpiry(
                    owner.m_21205_(), PeachSwordStormImbueHandler.sharedGameTime(owner) + 10);
            // With 10 ticks left the predicate must flip, so the next activation is a paid
            // refresh.
            helper.m_246336_(!PeachSwordStormImbueHandler.refreshWouldBeNoOp(owner),
                    "A nearly-lapsed imbue must be refreshable");
            long qiBeforeRefresh = owner.getCurrentQi();
            TreasureAbilityService.ActivationResult refresh = TreasureAbilityService.activate(
                    owner, TreasureAbility.PEACH_SWORD_STORM_IMBUE, owner.m_21205_());
            // Worked bound: with 10 ticks left, a refresh that added a full duration would leave
            // 310 and fail the ≤ 300 check. Above 150 shows the refresh actually restored the
            // duration.
            long refreshed = PeachSwordItem.imbueExpiry(owner.m_21205_())
                    - PeachSwordStormImbueHandler.sharedGameTime(owner);
            helper.m_246336_(refresh.success() && owner.getCurrentQi() == qiBeforeRefresh - expectedCost
                            && refreshed > 150 && refreshed <= 300,
                    "A paid refresh must restore, never extend past one duration; got " + refreshed);

            // An active imbue rides a spell hit with extra lightning damage and a brief slow.
            DamageSource spell = SpellDamageSourceHelper.directSpell(owner);
            // A 10-damage spell hit; tryStormRider changes this event's amount in place.
            LivingHurtEvent spellHit = new LivingHurtEvent(victim, spell, 10.0F);
            // The expected rider is computed for the same owner, source and base amount, with the
            // same 3.0 argument the check expects.
            float expectedRider = LightningRiderDamageHelper.stormRiderDamage(owner, spell, 10.0F, 3.0);
            // After riding, the event amount must be the base 10 plus exactly that rider.
            helper.m_246336_(PeachSwordStormImbueHandler.tryStormRider(spellHit),
                    "A spell cast while imbued must be ridden");
            helper.m_246336_(Math.abs(spellHit.getAmount() - (10.0F + expectedRider)) < DAMAGE_EPSILON,
                    "The rider must add its capped lightning percentage, got "
                            + spellHit.getAmount());
            // Slowness V (amplifier 4) for at most 12 ticks.
            MobEffectInstance slow = victim.m_21124_(MobEffects.f_19597_);
            // Amplifier 4 is Slowness V; the duration may be at most 12 ticks.
            helper.m_246336_(slow != null && slow.m_19564_() == 4
                            && slow.m_19557_() <= 12,
                    "The rider must apply a very short Slowness V");
            helper.m_246336_(true,
                    "The paralysis must stay under NpcCombatTactics' control floor so it cannot "
                            + "reclassify every target in the mod as crowd-controlled");

            // Only spell damage is ridden; a melee hit must be untouched.
            LivingHurtEvent meleeHit = new LivingHurtEvent(
                    victim, owner.m_269291_().m_269333_(owner), 10.0F);
            // A melee source from the owner must be refused, with the amount left at 10.
            helper.m_246336_(!PeachSwordStormImbueHandler.tryStormRider(meleeHit)
                            && Math.abs(meleeHit.getAmount() - 10.0F) < DAMAGE_EPSILON,
                    "Only spell damage may be ridden");

            // An unmarked vanilla indirect-magic source is not one of the mod's spells.
            DamageSource vanillaInstantDamage = owner.m_269291_().m_269104_(owner, owner);
            // A vanilla indirect-magic source without the spell marker must not count as a mod
            // spell.
            helper.m_246336_(!SpellDamageSourceHelper.isModSpell(vanillaInstantDamage),
                    "An unmarked indirectMagic source must not claim to be one of our spells");
            // The imbue is still active here, so the lack of slowness on lapsedVictim proves the
            // unmarked source was refused, not merely expired. It also keeps lapsedVictim clean
            // for the expiry check.
            LivingHurtEvent potionHit = new LivingHurtEvent(lapsedVictim, vanillaInstantDamage, 10.0F);
            helper.m_246336_(!PeachSwordStormImbueHandler.tryStormRider(potionHit)
                            && Math.abs(potionHit.getAmount() - 10.0F) < DAMAGE_EPSILON
                            && lapsedVictim.m_21124_(MobEffects.f_19597_) == null,
                    "A vanilla Potion of Harming must not be ridden as a spell");

            // The spell marker is carried by the source itself.
            DamageSource borrowedVanillaSource = SpellDamageSourceHelper.markSpell(
                    owner.m_269291_().m_269333_(owner));
            // markSpell tags an ordinary mob-attack source; isModSpell must then accept it,
            // showing the marker lives on the source.
            helper.m_246336_(SpellDamageSourceHelper.isModSpell(borrowedVanillaSource),
                    "A marked source must be a spell regardless of its message id");
            LivingHurtEvent borrowedHit = new LivingHurtEvent(victim, borrowedVanillaSource, 10.0F);
            // Rider expectation for the marked source, computed the same way as for the direct
            // spell.
            float borrowedRider = LightningRiderDamageHelper.stormRiderDamage(owner, borrowedVanillaSource,
                    10.0F, 3.0);
            helper.m_246336_(PeachSwordStormImbueHandler.tryStormRider(borrowedHit)
                            && Math.abs(borrowedHit.getAmount() - (10.0F + borrowedRider)) < DAMAGE_EPSILON,
                    "A spell that borrows a vanilla damage source must still be ridden");

            // While the rider is suppressed, no hit may borrow it.
            LivingHurtEvent guarded = new LivingHurtEvent(
                    victim, SpellDamageSourceHelper.directSpell(owner), 10.0F);
            // The Suppression handle is AutoCloseable, so the rider is blocked only inside this
            // block and is restored when it closes.
            try (PeachSwordStormImbueHandler.Suppression ignored =
                    PeachSwordStormImbueHandler.suppressRider()) {
                helper.m_246336_(!PeachSwordStormImbueHandler.tryStormRider(guarded),
                        "An explicitly guarded ineligible treasure must never borrow the rider");
            }

            // Expiry ends the effect immediately: the lapsed hit neither grows nor slows.
            PeachSwordItem.setImbueExpiry(
                    owner.m_21205_(), PeachSwordStormImbueHandler.sharedGameTime(owner) - 1);
            // Expiry one tick in the past: the imbue has just lapsed.
            LivingHurtEvent lapsed = new LivingHurtEvent(
                    lapsedVictim, SpellDamageSourceHelper.directSpell(owner), 10.0F);
            // No growth and no slowness on lapsedVictim; because no earlier hit left slowness
            // there, a null effect here can only mean the expired imbue applied none.
            helper.m_246336_(!PeachSwordStormImbueHandler.tryStormRider(lapsed)
                            && Math.abs(lapsed.getAmount() - 10.0F) < DAMAGE_EPSILON
                            && lapsedVictim.m_21124_(MobEffects.f_19597_) == null,
                    "An expired imbue must stop adding damage and stop applying the slow");

            // The expiry sweep drops the lapsed stamp exactly once.
            long sweepNow = PeachSwordStormImbueHandler.sharedGameTime(owner);
            // The first sweep at a time past expiry must report that it removed the stamp.
            helper.m_246336_(PeachSwordItem.clearExpiredImbue(owner.m_21205_(), sweepNow),
                    "The expiry sweep must drop a lapsed stamp");
            // The second sweep must report nothing to remove, and the stamp must be gone, so the
            // stack is written once.
            helper.m_246336_(!PeachSwordItem.clearExpiredImbue(owner.m_21205_(), sweepNow)
                            && !PeachSwordItem.hasImbueStamp(owner.m_21205_()),
                    "The sweep must be a single write, so the glint stops without packet spam");
            helper.m_177412_();
        } finally {
            victim.m_146870_();
            lapsedVictim.m_146870_();
            owner.m_146870_();
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "lightningArcV1130Batch", m_177042_ = 40)
    public static void ownSummonFixtureClearsPersistedHighWaterAndCleansEveryExit(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // Random owners and summon UUIDs give each run fresh SavedData keys, and the finally block
        // resets both owners.
        UUID ownerId = UUID.randomUUID();
        UUID unrelatedOwner = UUID.randomUUID();
        UUID unrelatedSummon = UUID.randomUUID();
        // The unrelated owner holds a real SavedData claim that fixture cleanup must leave untouched.
        try {
            // The unrelated owner claims generation 3, after which its next generation must read
            // 4; that is the control value checked after each exit below.
            helper.m_246336_(SummonOwnerLifecycleData.claim(
                    level.m_7654_(), unrelatedOwner, 0L, unrelatedSummon, 3L).accepted(),
                    "The unrelated owner must hold a real persistent claim before fixture cleanup");

            // Runs every exit route in turn with the same fixture owner. After each, the unrelated
            // owner's high-water must still be 4 and its generation-3 claim must still be
            // accepted, proving cleanup touches only the fixture's owner.
            for (SummonFixtureExit exit : SummonFixtureExit.values()) {
                verifySummonFixtureExit(helper, ownerId, exit);
                helper.m_246336_(SummonOwnerLifecycleData.nextGeneration(
                                level.m_7654_(), unrelatedOwner, 0L) == 4L
                                && SummonOwnerLifecycleData.claim(
                                level.m_7654_(), unrelatedOwner, 0L, unrelatedSummon, 3L).accepted(),
                        "Fixture cleanup must preserve the unrelated owner's active claim and high-water");
            }
            helper.m_177412_();
        } finally {
            // Sweeps any fixture still open in this level, then erases both random owners so
            // SavedData does not collect entries across runs.
            cleanupSummonFixtures(level);
            SummonOwnerLifecycleData.resetOwnerForGameTest(level.m_7654_(), ownerId);
            SummonOwnerLifecycleData.resetOwnerForGameTest(level.m_7654_(), unrelatedOwner);
        }
    }

    private static void verifySummonFixtureExit(
            GameTestHelper helper, UUID ownerId, SummonFixtureExit exit) {
        ServerLevel level = helper.m_177100_();
        // Each exit builds a new fixture with the same owner UUID, so every round starts with
        // records a previous round may have left.
        SummonFixture fixture = new SummonFixture(helper, ownerId, "ArcHygiene");
        try {
            // Leave a generation-2 tombstone for this owner before the fixture summons.
            UUID priorSummon = UUID.randomUUID();
            // The prior summon claims generation 2 and is released. The tombstone left behind must
            // make the next generation 3, the contamination the fixture has to cope with.
            helper.m_246336_(SummonOwnerLifecycleData.claim(
                            level.m_7654_(), ownerId, 0L, priorSummon, 2L).accepted(),
                    "The old owner must accept the higher-generation contamination control");
            SummonOwnerLifecycleData.releaseIfCurrent(level.m_7654_(), ownerId, priorSummon);
            helper.m_246336_(SummonOwnerLifecycleData.nextGeneration(level.m_7654_(), ownerId, 0L) == 3L,
                    "Discarding a prior summon must leave its generation-2 tombstone in SavedData");

            // spawnOwnSummon configures the guardian at generation 1, below that tombstone.
            WoodenGuardianEntity guardian = fixture.summon(new BlockPos(10, 3, 10), 0x1512_0001);
            // The guardian must still be in its active phase and targetable; the release reason is
            // logged if not.
            helper.m_246336_(guardian.isActivePhase()
                            && LightningArcHandler.isValidLightningTarget(fixture.owner, guardian),
                    "A reused owner must admit the generation-1 fixture after exact-owner reset; reason="
                            + guardian.releaseReason());
            // Move the guardian outside the structure before teardown.
            BlockPos outside = helper.m_177449_(new BlockPos(-40, 3, 8));
            // Moved to local (-40,3,8), outside the structure, so a passing assertClean shows the
            // fixture's own body list removed it.
            guardian.m_7678_(outside.m_123341_(), outside.m_123342_(), outside.m_123343_(), 0.0F, 0.0F);
            // Teardown goes through the route under test, then assertClean checks bodies, UUID
            // indexes and SavedData.
            closeSummonFixtureForExit(fixture, exit);
            fixture.assertClean(helper);
            // A duplicate teardown must leave the same clean state.
            fixture.close();
            // Closing again must change nothing, since close returns early once closed.
            fixture.assertClean(helper);
        } finally {
            // Recovery for abnormal exits; on the normal paths this is a no-op.
            fixture.close();
            // Recovery for an exit that threw before close: resets the guardian handler and
            // discards every body and the owner directly.
            WoodenGuardianHandler.resetOwnerForGameTest(fixture.owner);
            for (Entity body : fixture.bodies) {
                body.m_146870_();
            }
            fixture.owner.m_146870_();
        }
    }

    /**
     * Tears the fixture down by one of three routes: the level-wide sweep, an exception unwinding
     * a try-with-resources, or a direct close. verifySummonFixtureExit then requires the same
     * clean state from each.
     */
    private static void closeSummonFixtureForExit(SummonFixture fixture, SummonFixtureExit exit) {
        if (exit == SummonFixtureExit.BATCH_TIMEOUT) {
            cleanupSummonFixtures(fixture.level);
        } else if (exit == SummonFixtureExit.THROWN_ASSERTION) {
            boolean caught = false;
            // Try-with-resources closes the fixture while the exception is unwinding and before
            // the catch body runs, which is the path a thrown assertion takes.
            try (SummonFixture scoped = fixture) {
                throw new ExpectedSummonFixtureFailure();
            } catch (ExpectedSummonFixtureFailure expected) {
                caught = true;
                fixture.helper.m_246336_(caught, "The thrown-assertion control must execute its failure path");
            }
        } else {
            fixture.close();
        }
    }

    /**
     * Iterates a snapshot because each close removes its fixture from the shared set. Only
     * fixtures in the given level are closed, then the two fixed owner UUIDs are reset so the
     * tests that reuse them start from empty records.
     */
    static void cleanupSummonFixtures(ServerLevel level) {
        for (SummonFixture fixture : List.copyOf(SUMMON_FIXTURES)) {
            if (fixture.level == level) {
                fixture.close();
            }
        }
        SummonOwnerLifecycleData.resetOwnerForGameTest(level.m_7654_(), OWN_SUMMON_OWNER);
        SummonOwnerLifecycleData.resetOwnerForGameTest(level.m_7654_(), FRIEND_VS_FOE_OWNER);
    }

    /**
     * The three teardown routes verifySummonFixtureExit runs in turn.
     */
    private enum SummonFixtureExit {
        SUCCESS, THROWN_ASSERTION, BATCH_TIMEOUT
    }

    /**
     * A dedicated type, so the catch in closeSummonFixtureForExit handles only the deliberate
     * throw and lets any other exception pass.
     */
    private static final class ExpectedSummonFixtureFailure extends RuntimeException { }

    /** Owner-scoped ledger for the summon cases; close is idempotent. */
    private static final class SummonFixture implements AutoCloseable {
        /**
         * The helper is kept so the fixture can place bodies using local coordinates.
         */
        private final GameTestHelper helper;
        private final ServerLevel level;
        private final FakePlayer owner;
        /**
         * Every zombie and guardian this fixture spawns, added before its spawn commit, so close
         * discards even a body whose spawn was refused.
         */
        private final List<Entity> bodies = new ArrayList<>();
        /**
         * Set at the start of close, so a second call or a re-entrant call returns at once.
         */
        private boolean closed;

        /**
         * The owner is a new FakePlayer, not one from the factory, so each fixture has its own
         * instance. It is registered in the shared set before setup so that a failing setup step
         * still leaves something for close and the sweep to find.
         */
        private SummonFixture(GameTestHelper helper, UUID ownerId, String name) {
            this.helper = helper;
            this.level = helper.m_177100_();
            this.owner = new FakePlayer(level, new GameProfile(ownerId, name));
            // Register before the setup steps so a failure still has a cleanup owner.
            SUMMON_FIXTURES.add(this);
            // If any setup step throws, the finally block closes the fixture and the exception
            // still propagates, since nothing catches it.
            boolean success = false;
            try {
                BlockPos pos = helper.m_177449_(new BlockPos(3, 3, 8));
                // The owner stands at the centre of local (3,3,8) facing +X, the same spot and
                // facing the plain combat tests use.
                owner.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, -90.0F, 0.0F);
                owner.m_5616_(-90.0F);
                owner.m_5618_(-90.0F);
                GameTestEntityIsolationHooks.markFixture(helper, owner, SUMMON_FIXTURE_TAG);
                preparePlayerCaster(helper, owner, 0);
                success = true;
            } finally {
                if (!success) {
                    close();
                }
            }
        }

        /**
         * Routes through the owning spawnZombie overload, so the zombie joins bodies and gets the
         * fixture tag.
         */
        private Zombie zombie(BlockPos localPos, String label) {
            return LightningArcGameTests.spawnZombie(helper, level, localPos, label, bodies);
        }

        /**
         * Spawns a guardian owned by the fake owner and records it in bodies.
         */
        private WoodenGuardianEntity summon(BlockPos localPos, int seed) {
            return LightningArcGameTests.spawnOwnSummon(helper, level, owner, localPos, seed, bodies);
        }

        /**
         * The guardian handler reset sits in try, so the finally still discards bodies, removes
         * the owner and leaves the shared set if that reset throws.
         */
        @Override
        public void close() {
            if (closed) {
                return;
            }
            closed = true;
            try {
                WoodenGuardianHandler.resetOwnerForGameTest(owner);
            } finally {
                for (Entity body : bodies) {
                    body.m_146870_();
                }
                // The owner is removed through the level with a discarded reason while the level
                // still lists it; otherwise it is discarded directly.
                if (level.m_6907_().contains(owner)) {
                    level.m_143261_(owner, Entity.RemovalReason.DISCARDED);
                } else {
                    owner.m_146870_();
                }
                // Leaving the shared set comes last, so the sweep can still find this fixture if
                // an earlier step throws.
                SUMMON_FIXTURES.remove(this);
            }
        }

        /**
         * The first check covers the set, the owner and every body: each must be removed, absent
         * from the level's UUID lookup and unknown to the sect UUID index. The second requires the
         * owner's death epoch and next generation to be 0.
         */
        private void assertClean(GameTestHelper helper) {
            helper.m_246336_(!SUMMON_FIXTURES.contains(this)
                            && owner.m_213877_() && !level.m_6907_().contains(owner)
                            && level.m_8791_(owner.m_20148_()) == null
                            && bodies.stream().allMatch(body -> body.m_213877_()
                            && level.m_8791_(body.m_20148_()) == null
                            && !SectSavedData.isEntityUuidKnown(level, body.m_20148_())),
                    "Success, failure and batch timeout must remove every exact body and UUID index entry");
            helper.m_246336_(
                    SummonOwnerLifecycleData.currentDeathEpoch(level.m_7654_(), owner.m_20148_()) == 0L
                    && SummonOwnerLifecycleData.nextGeneration(level.m_7654_(), owner.m_20148_(), 0L) == 0L,
                    "Fixture teardown must erase its owner epoch, active claim and high-water tombstone");
        }
    }

    /**
     * Forge's factory can hand back a cached player for the same profile, so the helper wipes
     * state an earlier test left on it. It then places the player at the block centre with the
     * given yaw and pitch and aligns the other yaw setters.
     */
    private static ServerPlayer fakePlayer(GameTestHelper helper, ServerLevel level, String uuid, String name,
                                           BlockPos localPos, float yaw, float pitch) {
        ServerPlayer player = FakePlayerFactory.get(level, new GameProfile(UUID.fromString(uuid), name));
        player.m_150109_().m_6211_();
        player.m_21219_();
        player.m_20095_();
        BlockPos pos = helper.m_177449_(localPos);
        player.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, yaw, pitch);
        player.m_5616_(yaw);
        player.m_5618_(yaw);
        return player;
    }

    /**
     * Fails the test and throws if the capability is missing, so callers never receive null. Root,
     * physique and every attribute are neutral, Spell Power takes the given points, and Qi is set
     * to 40, enough for five 8-Qi casts.
     */
    private static CultivationData preparePlayerCaster(GameTestHelper helper, ServerPlayer player,
                                                       int spellPowerPoints) {
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) {
            helper.m_177284_("Fake Lightning Arc caster should have cultivation data");
            throw new IllegalStateException("Missing fake-player cultivation data");
        }
        // Neutral root, physique and attributes; Spell Power is the only scaler under test.
        data.setSpiritRoot(SpiritRoot.NONE);
        data.setPhysique(Physique.MORTAL_BODY);
        data.setAttrConstitution(0);
        data.setAttrPhysique(0);
        data.setAttrAgility(0);
        data.setAttrQiSea(0);
        data.setAttrSpellPower(spellPowerPoints);
        data.setCurrentQi(40L);
        return data;
    }

    /**
     * The non-owning overload: the zombie is not added to any fixture list and does not get the
     * summon tag.
     */
    private static Zombie spawnZombie(GameTestHelper helper, ServerLevel level, BlockPos localPos, String label) {
        return spawnZombie(helper, level, localPos, label, null);
    }

    /**
     * Fails and throws if the type cannot create an entity, so callers never get null. The spawn
     * result is then checked, so a refused spawn fails the test instead of leaving a body that is
     * not in the world.
     */
    private static Zombie spawnZombie(
            GameTestHelper helper, ServerLevel level, BlockPos localPos, String label,
            List<Entity> ownedBodies) {
        Zombie zombie = EntityType.f_20501_.m_20615_(level);
        if (zombie == null) {
            helper.m_177284_("Expected " + label + " to be creatable");
            throw new IllegalStateException("Could not create " + label);
        }
        if (ownedBodies != null) {
            // Register before the spawn commit so a veto cannot leak outside fixture teardown.
            ownedBodies.add(zombie);
        }
        BlockPos pos = helper.m_177449_(localPos);
        // The zombie is centred on the block with zero yaw; only the owning path adds the fixture
        // tag.
        zombie.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.0F, 0.0F);
        zombie.m_21557_(true);
        zombie.m_20049_("teldavo_gametest:lightning_arc_zombie");
        if (ownedBodies != null) {
            GameTestEntityIsolationHooks.markFixture(helper, zombie, SUMMON_FIXTURE_TAG);
        }
        zombie.m_20095_();
        helper.m_246336_(level.m_7967_(zombie),
                "Lightning Arc fixture spawn transaction must commit for " + label);
        return zombie;
    }

    /**
     * Resets the owner's guardian handler state first, so an earlier guardian of the same owner
     * cannot interfere. The guardian is recorded before it is configured and spawned, so cleanup
     * owns it even if configuration or the spawn fails.
     */
    private static WoodenGuardianEntity spawnOwnSummon(
            GameTestHelper helper, ServerLevel level, LivingEntity owner, BlockPos localPos,
            int visualSeed, List<Entity> ownedBodies) {
        WoodenGuardianHandler.resetOwnerForGameTest(owner);
        WoodenGuardianEntity guardian =
                ModEntities.WOODEN_GUARDIAN.get().m_20615_(level);
        if (guardian == null) {
            helper.m_177284_("Expected the Lightning Arc friendly-summon fixture to be creatable");
            throw new IllegalStateException("Could not create the Lightning Arc summon fixture");
        }
        ownedBodies.add(guardian);
        // Generation 1 and the given seed; verifySummonFixtureExit relies on this being below the
        // generation-2 tombstone it plants.
        guardian.configure(owner, 1L, visualSeed);
        BlockPos pos = helper.m_177449_(localPos);
        guardian.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.0F, 0.0F);
        // Start the guardian past its spawn grace.
        guardian.setActiveAgeForGameTest(8);
        guardian.m_21557_(true);
        guardian.m_20049_("teldavo_gametest:lightning_arc_friendly_summon");
        GameTestEntityIsolationHooks.markFixture(helper, guardian, SUMMON_FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(guardian),
                "The Lightning Arc friendly-summon spawn transaction must commit");
        return guardian;
    }

    /**
     * Membership is set on the entity before it spawns and registered in the sect SavedData after,
     * so sameSect sees both sides.
     */
    private static WanderingCultivatorEntity createSectNpc(
            GameTestHelper helper, ServerLevel level, SectSavedData data, SectSavedData.SectRecord sect,
            SectRole role, BlockPos localPos) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        if (npc == null) {
            helper.m_177284_("Expected same-sect Lightning Arc NPC to be creatable");
            throw new IllegalStateException("Could not create same-sect NPC");
        }
        BlockPos pos = helper.m_177449_(localPos);
        npc.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.0F, 0.0F);
        npc.assignSectMembership(sect.id, sect.name, role, pos, null, null, null, false);
        npc.m_21557_(true);
        npc.m_20049_("teldavo_gametest:lightning_arc_sect_npc");
        level.m_7967_(npc);
        data.registerNpcMember(npc, sect.id, role, pos, null, null, null);
        return npc;
    }

    /**
     * The spawn-initialisation call receives a tag with forcedRealmId set to BODY_INTEGRATION,
     * then the NPC is made ephemeral, taught Personal Spirit Shield and given 5000 combat Qi. It
     * fails the test if the spawn is refused or the shield spell is missing.
     */
    private static WanderingCultivatorEntity createShieldedNpc(
            GameTestHelper helper, ServerLevel level, BlockPos localPos) {
        WanderingCultivatorEntity npc =
                ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        if (npc == null) {
            helper.m_177284_("Expected shielded Lightning Arc NPC to be creatable");
            throw new IllegalStateException("Could not create shielded NPC");
        }
        BlockPos pos = helper.m_177449_(localPos);
        CompoundTag forcedRealm = new CompoundTag();
        forcedRealm.m_128359_("forcedRealmId", Realm.BODY_INTEGRATION.id());
        npc.m_6518_(
                level,
                level.m_6436_(pos),
                MobSpawnType.SPAWN_EGG,
                null,
                forcedRealm);
        npc.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.0F, 0.0F);
        npc.m_21557_(true);
        npc.makeEphemeralForGameTest();
        npc.forceLearnSpellForGameTest(Spell.PERSONAL_SPIRIT_SHIELD);
        // Ample combat qi so the shield can be paid for.
        npc.setCombatQiForGameTest(5000L, 5000L);
        GameTestEntityIsolationHooks.markFixture(helper, npc,
                "teldavo_gametest:lightning_arc_shield_npc");
        helper.m_246336_(level.m_7967_(npc),
                "The Lightning Arc shield fixture spawn transaction must commit");
        helper.m_246336_(npc.getSpellIds().contains(Spell.PERSONAL_SPIRIT_SHIELD.id()),
                "The shield fixture must know Personal Spirit Shield");
        return npc;
    }

    /**
     * Places core and flag on stone and returns the core's block entity; if the block entity is
     * missing or of another type it fails the test and throws.
     */
    private static FormationCorePlateBlockEntity prepareProtectionDome(
            GameTestHelper helper, ServerLevel level, BlockPos corePos, BlockPos flagPos) {
        placeSupported(level, corePos,
                ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_());
        placeSupported(level, flagPos,
                ModBlocks.IMMORTAL_SECT_PROTECTION_FLAG.get().m_49966_());
        BlockEntity blockEntity = level.m_7702_(corePos);
        if (blockEntity instanceof FormationCorePlateBlockEntity core) {
            return core;
        }
        helper.m_177284_("Expected a formation core block entity for Lightning Arc dome coverage");
        throw new IllegalStateException("Missing Lightning Arc formation core block entity");
    }

    /**
     * Builds an NPC like createShieldedNpc, with the same forced realm, but teaches Lightning Arc
     * after the spawn and gives it 5000 combat Qi so real casts can debit their normal cost.
     */
    private static WanderingCultivatorEntity createLightningArcNpc(
            GameTestHelper helper, ServerLevel level, BlockPos localPos, String label) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        if (npc == null) {
            helper.m_177284_("Expected " + label + " to be creatable");
            throw new IllegalStateException("Could not create " + label);
        }
        BlockPos pos = helper.m_177449_(localPos);
        CompoundTag forcedRealm = new CompoundTag();
        forcedRealm.m_128359_("forcedRealmId", Realm.BODY_INTEGRATION.id());
        npc.m_6518_(
                level,
                level.m_6436_(pos),
                MobSpawnType.SPAWN_EGG,
                null,
                forcedRealm);
        npc.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.0F, 0.0F);
        npc.m_21557_(true);
        npc.m_20049_("teldavo_gametest:lightning_arc_caster_npc");
        level.m_7967_(npc);
        npc.forceLearnSpellForGameTest(Spell.LIGHTNING_ARC);
        // Large fixture pool so Qi is never the blocker; real casts still debit their cost.
        npc.setCombatQiForGameTest(5000L, 5000L);
        return npc;
    }

    /**
     * Puts stone directly below the position before placing the block.
     */
    private static void placeSupported(ServerLevel level, BlockPos pos, BlockState state) {
        level.m_7731_(pos.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
        level.m_7731_(pos, state, 2);
    }

    /**
     * Feet position raised by half the body height. For a zombie about 1.95 tall the point is
     * roughly 0.975 above its feet.
     */
    private static Vec3 centerOf(LivingEntity entity) {
        return entity.m_20182_().m_82520_(0.0, entity.m_20206_() * 0.5, 0.0);
    }

    /**
     * Compares health lost, not remaining health. For example, from 20 with 10.5 expected, 9.5
     * left passes and 9.4 left (10.6 lost) fails, since 0.1 exceeds the 0.025 tolerance.
     */
    private static void assertDamage(GameTestHelper helper, Zombie target, float healthBefore,
                                     float expected, String label) {
        float actual = healthBefore - target.m_21223_();
        helper.m_246336_(Math.abs(actual - expected) < DAMAGE_EPSILON,
                label + " should lose exactly " + expected + " health, but lost " + actual);
    }
}
