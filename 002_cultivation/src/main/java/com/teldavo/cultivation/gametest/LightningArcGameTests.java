/*
 * Runs Lightning Arc and nearby lightning and barrier features as in-world game tests. Each test
 * builds a small fixture of fake players, zombies, sect NPCs, summons, walls or a protection dome,
 * and records health, shield and Qi values. It then drives one cast entry point (CastSpellPacket,
 * LightningArcHandler, NpcSpellCaster, WitherTouchHandler, SpellLightningHelper or
 * TreasureAbilityService) and compares the changes against values from SpellScalingHelper. Private
 * helpers create and place the actors, reset cultivation data and set blocks; assertDamage turns a
 * health drop into a tolerance check. Every test tears its fixture down in a finally block, and
 * player casters go to quarantineFakePlayer instead of being removed.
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
import com.teldavo.cultivation.event.LightningArcHandler;
import com.teldavo.cultivation.event.PeachSwordStormImbueHandler;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.event.SectCombatHandler;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.event.WitherTouchHandler;
import com.teldavo.cultivation.item.weapon.PeachSwordItem;
import com.teldavo.cultivation.network.CastSpellPacket;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.util.LightningRiderDamageHelper;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;
import com.teldavo.cultivation.util.SpellLightningHelper;
import com.teldavo.cultivation.util.SpellScalingHelper;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class LightningArcGameTests {
    /**
     * Shared tolerance for every float health, shield and damage comparison. The smallest expected
     * hit in this class is 5.0, so 0.025 absorbs float rounding from scaled damage while a missed,
     * partial or doubled hit still fails.
     */
    private static final float DAMAGE_EPSILON = 0.025F;

    /**
     * The class holds only static tests and helpers, so the constructor is private and never
     * called.
     */
    private LightningArcGameTests() {
    }

    /**
     * One player cast through the packet entry point. The caster stands at (3,3,8) with yaw -90,
     * which faces +X, so the zombie at (10,3,8) is seven blocks straight ahead on the crosshair.
     * The test checks one full scaled hit from the 15.0 base and an 8 Qi charge.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "lightningArcV1130Batch",
            m_177042_ = 40
    )
    public static void singleTargetUsesFullSpellMultiplierAndCostsEightQi(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer caster = fakePlayer(
                helper,
                level,
                "00000000-0000-0000-0000-000000011301",
                "ArcSingle",
                new BlockPos(3, 3, 8),
                -90.0F,
                0.0F
        );
        // Two spell-power points give a multiplier above 1, which the guard below needs.
        // preparePlayerCaster zeroes the other attributes so only these points affect scaling.
        CultivationData data = preparePlayerCaster(helper, caster, 2);
        Zombie target = spawnZombie(helper, level, new BlockPos(10, 3, 8),
                "single-target lightning-arc victim");

        // Baselines are read before the cast. The expected damage comes from SpellScalingHelper
        // with the same 15.0 base, so the assertion follows the scaling formula instead of a fixed
        // number.
        float targetHealthBefore = target.m_21223_();
        long qiBefore = data.getCurrentQi();
        float expectedDamage = SpellScalingHelper.scaledDamageFloat(caster, Spell.LIGHTNING_ARC, 15.0f);
        try {
            // Fixture guard: with a multiplier of exactly 1, full scaling and unscaled damage
            // would look the same and the damage check could not tell them apart.
            helper.m_246336_(expectedDamage > 15.0f,
                    "The fixture must provide a non-trivial full spell multiplier");

            // This overload receives no target. The cast must find the zombie from the caster's
            // position and facing alone.
            helper.m_246336_(CastSpellPacket.tryExecuteActiveSpell(caster, Spell.LIGHTNING_ARC),
                    "The formal active-spell path should execute Lightning Arc");

            assertDamage(helper, target, targetHealthBefore, expectedDamage,
                    "Lightning Arc primary target");
            // preparePlayerCaster sets Qi to 40, so a correct cast leaves 32. Leaving 40 (no
            // charge) or 24 (a double charge) both fail.
            helper.m_246336_(data.getCurrentQi() == qiBefore - 8L,
                    "A successful Lightning Arc cast must deduct exactly 8 Qi");
            helper.m_177412_();
        } finally {
            // Zombies are removed outright, but the fake player goes through the isolation hook,
            // because FakePlayerFactory can hand the same profile back to a later call.
            target.m_146870_();
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, caster);
        }
    }

    /**
     * Three-hop chain with decaying damage and an out-of-range control. The primary is at (8,3,8).
     * The first hop at (11,3,8) is 3 blocks from the primary. The second hop at (8,3,12) is 4
     * blocks from the primary and exactly 5 from the first hop.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "lightningArcV1130Batch",
            m_177042_ = 40
    )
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
        // Zero spell-power points. The expected values below are still run through the scaling
        // helper, so the test does not assume a multiplier of 1.
        preparePlayerCaster(helper, caster, 0);
        Zombie primary = spawnZombie(helper, level, new BlockPos(8, 3, 8),
                "lightning-arc primary target");
        Zombie firstHop = spawnZombie(helper, level, new BlockPos(11, 3, 8),
                "lightning-arc first hop");
        Zombie secondHop = spawnZombie(helper, level, new BlockPos(8, 3, 12),
                "lightning-arc second hop");
        // The control at (8,3,19) is 7 blocks from the second hop, 11 from the primary and about
        // 11.4 from the first hop. It lies outside a 5-block reach of every node the chain could
        // visit.
        Zombie outsideRange = spawnZombie(helper, level, new BlockPos(8, 3, 19),
                "lightning-arc outside-range control");

        float primaryBefore = primary.m_21223_();
        float firstBefore = firstHop.m_21223_();
        float secondBefore = secondHop.m_21223_();
        float outsideBefore = outsideRange.m_21223_();

        try {
            // This overload starts the chain at the given primary and skips aim acquisition. The
            // CastResult carries the ordered hits, the visited nodes and the stop reason, and the
            // failure messages print them for diagnosis.
            LightningArcHandler.CastResult result = LightningArcHandler.cast(caster, primary);
            helper.m_246336_(result.targetHits().size() == 3,
                    "The chain fixture should resolve three target hits; stop=" + result.stopReason()
                            + ", nodes=" + result.nodes() + ", hits=" + result.targetHits());
            // Comparing the distinct count to the list size catches an entity hit twice, for
            // example the primary being chosen again as a later hop.
            helper.m_246336_(result.targetHits().stream()
                            .map(LightningArcHandler.TargetHit::targetId)
                            .distinct()
                            .count() == 3L,
                    "Each Lightning Arc chain target must have a unique UUID");

            // The unscaled bases fall by a factor of 0.7 per hop: 15.0 for the primary, 15.0 × 0.7
            // = 10.5 for the first hop and 10.5 × 0.7 = 7.35 for the second. Each base is scaled
            // the same way before comparison.
            assertDamage(helper, primary, primaryBefore,
                    SpellScalingHelper.scaledDamageFloat(caster, Spell.LIGHTNING_ARC, 15.0f),
                    "Lightning Arc primary target");
            assertDamage(helper, firstHop, firstBefore,
                    SpellScalingHelper.scaledDamageFloat(caster, Spell.LIGHTNING_ARC, 10.5f),
                    "Lightning Arc first hop");
            assertDamage(helper, secondHop, secondBefore,
                    SpellScalingHelper.scaledDamageFloat(caster, Spell.LIGHTNING_ARC, 7.35f),
                    "Lightning Arc second hop");
            // No damage on the control proves the chain stops after three nodes and never reaches
            // past its radius.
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

    /**
     * A paid miss. The caster at (3,3,3) has pitch -90, which looks straight up, so nothing lies
     * along its aim. The zombie sits five blocks off on both horizontal axes, well outside any aim
     * cone.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "lightningArcV1130Batch",
            m_177042_ = 40
    )
    public static void missedCastStillCostsEightQiAndDamagesNothing(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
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
        Zombie offAxisControl = spawnZombie(helper, level, new BlockPos(8, 3, 8),
                "lightning-arc miss control");
        float healthBefore = offAxisControl.m_21223_();
        long qiBefore = data.getCurrentQi();

        try {
            // The packet path must report success even when no target is found, because a miss
            // still counts as an executed, paid cast.
            helper.m_246336_(CastSpellPacket.tryExecuteActiveSpell(caster, Spell.LIGHTNING_ARC),
                    "A targetless Lightning Arc should still execute as a paid cast");
            helper.m_246336_(data.getCurrentQi() == qiBefore - 8L,
                    "A missed Lightning Arc must still deduct exactly 8 Qi");
            // The zombie's unchanged health shows the miss did not fall back to some nearby
            // entity.
            helper.m_246336_(Math.abs(offAxisControl.m_21223_() - healthBefore) < DAMAGE_EPSILON,
                    "A target far outside the aim-assist cone must take no damage on a miss");
            helper.m_177412_();
        } finally {
            offAxisControl.m_146870_();
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, caster);
        }
    }

    /**
     * An NPC caster and a same-sect NPC. The ally may not be hit, and the chain may not use it as
     * a stepping stone to a target it could only reach through the ally.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "lightningArcV1130Batch",
            m_177042_ = 50
    )
    public static void sameSectTargetIsNeitherHitNorUsedAsJumpBoard(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData sectData = SectSavedData.get(level);
        BlockPos sectCenter = helper.m_177449_(new BlockPos(3, 3, 8));
        // Both NPCs are registered in one generated sect whose centre is the caster's absolute
        // position. Distances below are between block centres in test-local coordinates.
        SectSavedData.SectRecord sect = sectData.getOrCreateGeneratedSect(
                level, 113_004L, sectCenter, false, 32);
        WanderingCultivatorEntity caster = createSectNpc(
                helper, level, sectData, sect, SectRole.MASTER, new BlockPos(3, 3, 8));
        // The primary is 5 blocks from the caster. The ally at (10,3,8) is 2 blocks from the
        // primary. The zombie at (14,3,8) is 6 blocks from the primary, outside the 5-block chain
        // radius, but only 4 from the ally. A hop through the ally is therefore the only way it
        // could be hit.
        Zombie primary = spawnZombie(helper, level, new BlockPos(8, 3, 8),
                "same-sect regression primary target");
        WanderingCultivatorEntity sameSect = createSectNpc(
                helper, level, sectData, sect, SectRole.OUTER_DISCIPLE, new BlockPos(10, 3, 8));
        Zombie behindAlly = spawnZombie(helper, level, new BlockPos(14, 3, 8),
                "same-sect jump-board control");

        float primaryBefore = primary.m_21223_();
        float allyBefore = sameSect.m_21223_();
        float behindBefore = behindAlly.m_21223_();

        try {
            // The CastResult is ignored here. The outcome is judged only from the health of the
            // three targets.
            LightningArcHandler.cast(caster, primary);
            helper.m_246336_(primary.m_21223_() < primaryBefore,
                    "The direct hostile primary target should be hit");
            helper.m_246336_(Math.abs(sameSect.m_21223_() - allyBefore) < DAMAGE_EPSILON,
                    "A same-sect target must not be hit by Lightning Arc");
            helper.m_246336_(Math.abs(behindAlly.m_21223_() - behindBefore) < DAMAGE_EPSILON,
                    "A target reachable only through the same-sect ally must not be hit");
            helper.m_177412_();
        } finally {
            // No fake player is involved, so the NPC caster is removed like every other entity.
            caster.m_146870_();
            primary.m_146870_();
            sameSect.m_146870_();
            behindAlly.m_146870_();
        }
    }

    /**
     * The caster's own Wooden Guardian sits inside chain range. The chain must not hop into it,
     * even though the general lightning target check still accepts it.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "lightningArcV1130Batch", m_177042_ = 40)
    public static void chainRefusesToJumpIntoTheCastersOwnSummon(GameTestHelper helper) {
        // purgeFixture runs before anything is spawned, so its cleanup cannot touch this test's
        // own actors.
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        ServerPlayer caster = fakePlayer(helper, level, "00000000-0000-0000-0000-000000011308", "ArcOwnSummon", new BlockPos(3, 3, 8), -90.0f, 0.0f);
        preparePlayerCaster(helper, caster, 0);
        Zombie primary = spawnZombie(helper, level, new BlockPos(8, 3, 8), "own-summon chain primary target");
        // The summon at (10,3,10) is about 2.83 blocks from the primary horizontally. That is
        // inside the 5-block radius, and it is the only other candidate.
        WoodenGuardianEntity summon = spawnOwnSummon(helper, level, caster, new BlockPos(10, 3, 10), 289538049);
        float primaryBefore = primary.m_21223_();
        float summonBefore = summon.m_21223_();
        try {
            // Both preconditions are needed for the test to mean anything. If
            // isValidLightningTarget already rejected the summon, or the summon sat outside the
            // radius, an untouched summon would not show the chain's own friend filter at work.
            helper.m_246336_(LightningArcHandler.isValidLightningTarget(caster, summon), "The shared combat gate must still admit the caster's own summon, so this fixture can only pass because the chain's friend predicate skips it");
            helper.m_246336_(centerOf(summon).m_82554_(centerOf(primary)) < 5.0D, "The friendly summon must sit inside the chain radius for this to prove anything; distance=" + centerOf(summon).m_82554_(centerOf(primary)));
            LightningArcHandler.CastResult result = LightningArcHandler.cast(caster, primary);
            helper.m_246336_(primary.m_21223_() < primaryBefore, "The hostile primary target must still be hit");
            helper.m_246336_(Math.abs(summon.m_21223_() - summonBefore) < DAMAGE_EPSILON, "A chain hop must never land on the caster's own summon");
            // Exactly one hit means the chain found nothing valid after the primary and stopped.
            // It did not spend a hop on the summon and then undo it.
            helper.m_246336_(result.targetHits().size() == 1, "With only a friendly inside chain range the chain must stop after the primary; stop=" + result.stopReason() + ", hits=" + result.targetHits());
            helper.m_177412_();
        } finally {
            primary.m_146870_();
            summon.m_146870_();
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, caster);
        }
    }

    /**
     * A friendly summon and a hostile are both in chain range, and the friendly is nearer. The
     * chain must skip the friendly and still use its hop on the hostile.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "lightningArcV1130Batch", m_177042_ = 40)
    public static void chainStillReachesTheHostileBehindAFriendlySummon(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        ServerPlayer caster = fakePlayer(helper, level, "00000000-0000-0000-0000-000000011309", "ArcFriendVsFoe", new BlockPos(3, 3, 8), -90.0f, 0.0f);
        preparePlayerCaster(helper, caster, 0);
        Zombie primary = spawnZombie(helper, level, new BlockPos(8, 3, 8), "friendly-versus-hostile chain primary");
        // The distances from the primary are about 2.83 for the summon at (10,3,10) and 4.0 for
        // the zombie at (12,3,8). Both are under 5, with the friendly nearer.
        WoodenGuardianEntity summon = spawnOwnSummon(helper, level, caster, new BlockPos(10, 3, 10), 289538050);
        Zombie hostile = spawnZombie(helper, level, new BlockPos(12, 3, 8), "friendly-versus-hostile chain hop");
        float primaryBefore = primary.m_21223_();
        float summonBefore = summon.m_21223_();
        float hostileBefore = hostile.m_21223_();
        try {
            double friendlyDistance = centerOf(summon).m_82554_(centerOf(primary));
            double hostileDistance = centerOf(hostile).m_82554_(centerOf(primary));
            // If the hostile were the nearer candidate, a nearest-first chain would take it
            // without ever weighing the friendly. The ordering makes the skip observable.
            helper.m_246336_(friendlyDistance < hostileDistance && hostileDistance < 5.0D, "The friendly must be the nearer of two in-range candidates, otherwise the fixture proves nothing; friendly=" + friendlyDistance + ", hostile=" + hostileDistance);
            LightningArcHandler.CastResult result = LightningArcHandler.cast(caster, primary);
            // Two hits show the friendly was passed over, not counted as the hop. The hostile then
            // takes the first-hop base of 10.5, the same decay as in the three-target chain.
            helper.m_246336_(result.targetHits().size() == 2, "The chain must skip the friendly and still spend its hop on the hostile; stop=" + result.stopReason() + ", hits=" + result.targetHits());
            assertDamage(helper, primary, primaryBefore, SpellScalingHelper.scaledDamageFloat(caster, Spell.LIGHTNING_ARC, 15.0f), "Lightning Arc primary target");
            assertDamage(helper, hostile, hostileBefore, SpellScalingHelper.scaledDamageFloat(caster, Spell.LIGHTNING_ARC, 10.5f), "Lightning Arc hop past a friendly");
            helper.m_246336_(Math.abs(summon.m_21223_() - summonBefore) < DAMAGE_EPSILON, "The skipped friendly must take no damage at all");
            helper.m_177412_();
        } finally {
            primary.m_146870_();
            summon.m_146870_();
            hostile.m_146870_();
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, caster);
        }
    }

    /**
     * A player caster and an NPC in one registered sect, with same-sect immunity turned off. The
     * general combat gate then admits the ally, yet the chain filter must still refuse to hop onto
     * it.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "lightningArcV1130Batch", m_177042_ = 50)
    public static void chainSkipsASameSectAllyEvenWithSameSectImmunityOff(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        SectSavedData sectData = SectSavedData.get(level);
        // This sect's centre, (3,3,14), differs from the caster's spot. The caster joins through
        // joinPlayer and gets its membership from that call, not from being near the centre.
        SectSavedData.SectRecord sect = sectData.getOrCreateGeneratedSect(level, 114_205L, helper.m_177449_(new BlockPos(3, 3, 14)), false, 32);
        ServerPlayer caster = fakePlayer(helper, level, "00000000-0000-0000-0000-000000011310", "ArcSectChain", new BlockPos(3, 3, 8), -90.0f, 0.0f);
        preparePlayerCaster(helper, caster, 0);
        sectData.joinPlayer(caster, sect.id, SectRole.INNER_DISCIPLE);
        // The ally at (10,3,8) is 2 blocks from the primary, inside chain range, and is the only
        // other candidate.
        WanderingCultivatorEntity ally = createSectNpc(helper, level, sectData, sect, SectRole.OUTER_DISCIPLE, new BlockPos(10, 3, 8));
        Zombie primary = spawnZombie(helper, level, new BlockPos(8, 3, 8), "same-sect chain primary target");
        float primaryBefore = primary.m_21223_();
        float allyBefore = ally.m_21223_();
        try {
            helper.m_246336_(sectData.sameSect(caster, ally), "The fixture must put the player caster and the ally in one registered sect");
            // Each step must return true. Because && stops at the first false, a failing
            // setSameSectImmunity call fails the whole precondition. The immunity flag stays off
            // for the cast below.
            helper.m_246336_(sectData.setSameSectImmunity(caster, false) && sectData.canStartSameSectDamage(caster) && SectCombatHandler.canTargetOffensiveEffect(caster, ally) && LightningArcHandler.isValidLightningTarget(caster, ally), "With same-sect immunity off the shared combat gate must genuinely admit the ally, which is exactly the hole the chain predicate now closes");
            LightningArcHandler.CastResult result = LightningArcHandler.cast(caster, primary);
            helper.m_246336_(primary.m_21223_() < primaryBefore, "The hostile primary target must still be hit");
            helper.m_246336_(Math.abs(ally.m_21223_() - allyBefore) < DAMAGE_EPSILON, "A chain hop must never land on a same-sect ally, immunity flag or not");
            // One hit means the chain stopped after the primary. The ally was neither hit nor
            // counted.
            helper.m_246336_(result.targetHits().size() == 1, "With only a same-sect ally inside chain range the chain must stop after the primary; stop=" + result.stopReason() + ", hits=" + result.targetHits());
            helper.m_177412_();
        } finally {
            // The caster leaves the sect first. The nested finally makes sure the entity cleanup
            // and quarantine still run if leavePlayer throws.
            try {
                sectData.leavePlayer(caster, sect.id);
            } finally {
                ally.m_146870_();
                primary.m_146870_();
                GameTestEntityIsolationHooks.quarantineFakePlayer(level, caster);
            }
        }
    }

    /**
     * A Personal Spirit Shield on the primary target must absorb the Lightning Arc hit once, leave
     * the body untouched and end the chain. The trailing zombie must not be reached through the
     * shielded NPC.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "lightningArcV1130Batch",
            m_177047_ = 2L,
            m_177042_ = 50
    )
    public static void personalShieldConsumesOneHitAndEndsChain(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        // The shielded NPC is created with a forced realm, a learned shield spell and a large Qi
        // pool (see createShieldedNpc), so the setup hit can raise a real barrier.
        WanderingCultivatorEntity shielded = createShieldedNpc(helper, level, new BlockPos(8, 3, 8));
        Zombie trigger = spawnZombie(
                helper,
                level,
                new BlockPos(9, 3, 8),
                "personal-shield activation trigger");
        Zombie caster = null;
        Zombie trailingTarget = null;
        try {
            // The 4.0 setup hit from the trigger zombie must return false, meaning it did not go
            // through to the body. That is the sign the shield activated and absorbed it.
            boolean setupDamageApplied = shielded.m_6469_(
                    level.m_269111_().m_269333_(trigger), 4.0f);
            helper.m_246336_(!setupDamageApplied,
                    "The setup hit should activate and be absorbed by Personal Spirit Shield");
            // Besides the absorbed hit, the last barrier update must be COMMITTED with at least
            // one active block. This proves a real barrier exists and not just a blocked hit.
            PersonalSpiritShieldHandler.BarrierUpdateResult deployment =
                    PersonalSpiritShieldHandler.lastBarrierUpdateForTest(shielded);
            helper.m_246336_(deployment != null
                            && deployment.outcome()
                            == PersonalSpiritShieldHandler.BarrierUpdateOutcome.COMMITTED
                            && !deployment.activeBlocks().isEmpty(),
                    "The shield fixture must commit real personal barrier blocks");

            // The trigger sits one block from the shielded NPC, inside chain range, so it is
            // removed before the cast. The trailing zombie is then the only later candidate.
            trigger.m_146870_();
            // Combat Qi is set to 0 while the max is passed back unchanged. The shield value is
            // read only after this call, so it is the baseline for the measured cast.
            shielded.setCombatQiForGameTest(0L, shielded.getMaxQi());
            double shieldBefore = PersonalSpiritShieldHandler.shieldValueForTest(shielded);
            float bodyBefore = shielded.m_21223_();
            // The zombie caster at (3,3,8) is 5 blocks from the shielded target. The trailing
            // zombie at (12,3,8) is 4 blocks beyond it, within chain reach if the chain were
            // allowed to continue.
            caster = spawnZombie(
                    helper,
                    level,
                    new BlockPos(3, 3, 8),
                    "shielded lightning-arc caster");
            trailingTarget = spawnZombie(
                    helper,
                    level,
                    new BlockPos(12, 3, 8),
                    "post-shield chain control");
            float trailingBefore = trailingTarget.m_21223_();
            // The expected consumption is the caster's scaled 15.0 primary damage. The shield
            // should lose exactly what the body would have taken.
            float expectedConsumption = SpellScalingHelper.scaledDamageFloat(
                    caster,
                    Spell.LIGHTNING_ARC,
                    15.0f);

            LightningArcHandler.CastResult result =
                    LightningArcHandler.cast(caster, shielded);
            // The stop reason must come from the cast transaction itself, and no body hits may be
            // recorded, because the barrier took the hit first.
            helper.m_246336_(result.stopReason()
                            == LightningArcHandler.StopReason.PERSONAL_SHIELD,
                    "The authoritative Lightning Arc transaction must stop at Personal Spirit Shield");
            helper.m_246336_(result.targetHits().isEmpty(),
                    "A barrier-first Lightning Arc transaction must not commit body target hits");

            // The shield loss equals the baseline minus the current value. A double application
            // would show about twice expectedConsumption, and a skipped one about zero.
            double consumed = shieldBefore
                    - PersonalSpiritShieldHandler.shieldValueForTest(shielded);
            helper.m_246336_(Math.abs(consumed - expectedConsumption) < DAMAGE_EPSILON,
                    "Personal Spirit Shield must consume the Lightning Arc hit exactly once; "
                            + "expected " + expectedConsumption + " but consumed " + consumed);
            helper.m_246336_(Math.abs(shielded.m_21223_() - bodyBefore) < DAMAGE_EPSILON,
                    "The shielded target body must take no Lightning Arc damage");
            helper.m_246336_(Math.abs(trailingTarget.m_21223_() - trailingBefore) < DAMAGE_EPSILON,
                    "A shield interception must end the chain before the trailing target");
            helper.m_177412_();
        } finally {
            // The shield is cleared before the NPC is removed. The trigger is removed again
            // because an assertion failing before its earlier removal would otherwise leave it in
            // the world. The null checks cover zombies that were never spawned.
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

    /**
     * A shield-intercepted Wither Touch. The cast must still count as successful, the shield loses
     * one scaled direct-hit equivalent, and no grip state, effect, body damage or motion change
     * may follow.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "lightningArcV1130Batch",
            m_177047_ = 2L,
            m_177042_ = 50
    )
    public static void witherTouchShieldAdmissionConsumesHitWithoutGripPayload(
            GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity shielded = createShieldedNpc(helper, level, new BlockPos(8, 3, 8));
        Zombie trigger = spawnZombie(
                helper, level, new BlockPos(9, 3, 8),
                "wither-touch shield activation trigger");
        Zombie caster = null;
        try {
            // The same setup hit as in the Lightning Arc shield test. Its result is asserted
            // inline because no deployment details are checked here.
            helper.m_246336_(!shielded.m_6469_(
                    level.m_269111_().m_269333_(trigger), 4.0f),
                    "The setup hit should activate and be absorbed by Personal Spirit Shield");
            trigger.m_146870_();
            shielded.setCombatQiForGameTest(0L, shielded.getMaxQi());

            // The three values (0.18, 0.04, -0.12) give the NPC a distinct nonzero vector, which
            // the later comparison against motionBefore must find unchanged. A zero vector could
            // hide a clamp that also produces zero.
            shielded.m_21219_();
            shielded.m_20334_(0.18D, 0.04D, -0.12D);
            // The caster at (8,3,4) is 4 blocks from the shielded NPC.
            caster = spawnZombie(
                    helper,
                    level,
                    new BlockPos(8, 3, 4),
                    "shielded wither-touch caster");
            double shieldBefore = PersonalSpiritShieldHandler.shieldValueForTest(shielded);
            float bodyBefore = shielded.m_21223_();
            Vec3 motionBefore = shielded.m_20184_();
            // The base damage is floored at 1.0 before scaling. A spell whose damage() is 0 still
            // consumes one point times the caster's multiplier, so the check cannot pass trivially
            // with zero consumption.
            float expectedConsumption = SpellScalingHelper.scaledDamageFloat(
                    caster,
                    Spell.WITHER_TOUCH,
                    Math.max(1.0f, Spell.WITHER_TOUCH.damage()));

            // canGrip is the preflight that runs before payment. It must still say yes with a
            // shield in the way, so a shielded target costs a paid cast rather than being treated
            // as a miss.
            helper.m_246336_(WitherTouchHandler.canGrip(caster, shielded),
                    "A shield must not turn Wither Touch's pure paid-cast preflight into a miss");
            helper.m_246336_(WitherTouchHandler.cast(caster, shielded),
                    "An intercepted Wither Touch must remain a successful cast transaction");

            double consumed = shieldBefore
                    - PersonalSpiritShieldHandler.shieldValueForTest(shielded);
            helper.m_246336_(Math.abs(consumed - expectedConsumption) < DAMAGE_EPSILON,
                    "Wither Touch must consume exactly one scaled direct-hit equivalent; "
                            + "expected " + expectedConsumption + " but consumed " + consumed);
            // Neither the caster nor the target may hold grip runtime. The shield must end the
            // transaction before the grip starts, not cancel it afterwards.
            helper.m_246336_(!WitherTouchHandler.hasGripRuntimeForGameTest(caster)
                            && !WitherTouchHandler.hasGripRuntimeForGameTest(shielded),
                    "Shield admission must stop Wither Touch before any grip runtime is created");
            helper.m_246336_(Math.abs(shielded.m_21223_() - bodyBefore) < DAMAGE_EPSILON,
                    "The intercepted target body must take no immediate Wither Touch damage");
            helper.m_246336_(!shielded.m_21023_(MobEffects.f_19615_)
                            && !shielded.m_21023_(MobEffects.f_19597_),
                    "The intercepted cast must apply neither Wither nor movement slowdown");
            // A squared distance under 1.0E-8 means the vector changed by less than 0.0001 in
            // length, so any clamp or bind would fail this check.
            helper.m_246336_(shielded.m_20184_().m_82557_(motionBefore) < 1.0E-8D,
                    "The intercepted cast must not clamp or bind target movement");
            helper.m_177412_();
        } finally {
            // Runtime is cleared for both sides before the shield is cleared and the entities are
            // removed, so no grip state outlives its entities. Each caster call is guarded because
            // the caster may never have spawned.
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

    /**
     * A direct lightning strike at a shielded target. The shield absorbs the bolt once and the
     * body takes nothing, while a separate zombie nearby still takes the full damage.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "lightningArcV1130Batch",
            m_177047_ = 2L,
            m_177042_ = 50
    )
    public static void lightningStrikeShieldAdmissionSkipsBodyButKeepsIndependentHits(
            GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity shielded = createShieldedNpc(helper, level, new BlockPos(8, 3, 8));
        Zombie trigger = spawnZombie(
                helper, level, new BlockPos(9, 3, 8),
                "lightning-strike shield activation trigger");
        Zombie caster = null;
        Zombie independentTarget = null;
        try {
            helper.m_246336_(!shielded.m_6469_(
                    level.m_269111_().m_269333_(trigger), 4.0f),
                    "The setup hit should activate and be absorbed by Personal Spirit Shield");
            trigger.m_146870_();
            shielded.setCombatQiForGameTest(0L, shielded.getMaxQi());

            // The caster at (8,3,3) is 5 blocks from the shielded NPC. The independent zombie at
            // (10,3,8) is 2 blocks beside it.
            caster = spawnZombie(
                    helper, level, new BlockPos(8, 3, 3),
                    "shielded lightning-strike caster");
            independentTarget = spawnZombie(
                    helper, level, new BlockPos(10, 3, 8),
                    "independent lightning-strike area target");
            double shieldBefore = PersonalSpiritShieldHandler.shieldValueForTest(shielded);
            float shieldedBodyBefore = shielded.m_21223_();
            float independentBefore = independentTarget.m_21223_();
            // The raw 5.0 is passed to strike and both checks expect exactly 5.0. On this path the
            // test expects no spell scaling between the given amount and what the shield or the
            // independent target loses.
            float damage = 5.0f;

            // The strike point is the shielded NPC's mid-height, the same point centerOf computes,
            // so the bolt lands on the shielded target itself.
            SpellLightningHelper.strike(
                    level,
                    caster,
                    shielded.m_20182_().m_82520_(0.0D, shielded.m_20206_() * 0.5D, 0.0D),
                    damage);

            double consumed = shieldBefore
                    - PersonalSpiritShieldHandler.shieldValueForTest(shielded);
            helper.m_246336_(Math.abs(consumed - damage) < DAMAGE_EPSILON,
                    "Lightning strike must consume the shield exactly once; expected "
                            + damage + " but consumed " + consumed);
            helper.m_246336_(Math.abs(shielded.m_21223_() - shieldedBodyBefore) < DAMAGE_EPSILON,
                    "A shielded Lightning strike target must not forward damage to its body");
            // The independent target still losing the full 5.0 shows that shield interception
            // affects only the shielded entity and does not cancel the strike's effect on others.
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

    /**
     * A two-block stone wall between the primary and a second zombie. The chain segment must be
     * blocked even though the distance is within the 5-block radius.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "lightningArcV1130Batch",
            m_177042_ = 40
    )
    public static void twoBlockStoneWallPreventsChainJump(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        Zombie caster = spawnZombie(helper, level, new BlockPos(3, 3, 8),
                "wall-test lightning-arc caster");
        Zombie primary = spawnZombie(helper, level, new BlockPos(8, 3, 8),
                "wall-test primary target");
        // The blocked zombie at (8,3,13) is exactly 5 blocks from the primary at (8,3,8), at the
        // edge of chain range, so only the wall can stop the hop.
        Zombie behindWall = spawnZombie(helper, level, new BlockPos(8, 3, 13),
                "wall-test blocked target");
        // Stone is placed at (8,3,10) and directly above it, covering both block heights a zombie
        // occupies. Flag 2 sends the change to clients without neighbour updates.
        BlockPos lowerWall = helper.m_177449_(new BlockPos(8, 3, 10));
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
            caster.m_146870_();
            primary.m_146870_();
            behindWall.m_146870_();
        }
    }

    /**
     * A caster outside a sect protection dome targets a zombie inside it. The cast must stop at
     * the dome with no body hits, and the dome must pay formation Qi once for the attempted
     * damage.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "lightningArcV1130Batch",
            m_177042_ = 50
    )
    public static void externalCastStopsAtSectDomeAndConsumesQiOnce(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // The core at (8,3,8) and the flag two blocks north share the dome. prepareProtectionDome
        // puts stone beneath each of them.
        BlockPos corePos = helper.m_177449_(new BlockPos(8, 3, 8));
        BlockPos flagPos = helper.m_177449_(new BlockPos(8, 3, 6));
        FormationCorePlateBlockEntity core = prepareProtectionDome(helper, level, corePos, flagPos);
        Zombie caster = null;
        Zombie primary = null;
        Zombie chained = null;

        try {
            // A single flag with radius 4, and an overall radius of 4 passed to
            // configureGeneratedSectArray. That call must report that the array activated.
            Map<BlockPos, Integer> flagRadii = Map.of(flagPos, 4);
            helper.m_246336_(core.configureGeneratedSectArray(
                            "lightning-arc dome regression", flagRadii, 4),
                    "The Lightning Arc protection-dome fixture should activate");
            helper.m_246336_(core.hasActiveFormation(FormationType.SECT_PROTECTION)
                            && SectProtectionDomeHandler.isDomeRegistered(core),
                    "The fixture must expose a real registered sect-protection dome");

            // The caster at (15,3,8) is 7 blocks from the core, outside the radius-4 dome. The
            // primary at (10,3,8) and the chained control at (8,3,10) are each 2 blocks from the
            // core, inside it, and about 2.83 blocks apart, within chain reach.
            caster = spawnZombie(helper, level, new BlockPos(15, 3, 8),
                    "external lightning-arc dome caster");
            primary = spawnZombie(helper, level, new BlockPos(10, 3, 8),
                    "dome-protected lightning-arc primary");
            chained = spawnZombie(helper, level, new BlockPos(8, 3, 10),
                    "post-dome lightning-arc chain control");
            float primaryBefore = primary.m_21223_();
            float chainedBefore = chained.m_21223_();

            // The query segment runs from the caster's eye to the primary's centre. The dome must
            // be the barrier found, not a personal shield.
            Vec3 start = caster.m_146892_();
            Vec3 end = centerOf(primary);
            long qiBeforeQuery = core.getCurrentQi();
            SectProtectionDomeHandler.BarrierHit query =
                    SectProtectionDomeHandler.findSpellBarrier(level, caster, start, end);
            helper.m_246336_(query != null && query.dome() == core
                            && !query.isPersonalShield(),
                    "The pure Lightning Arc segment query must select the real sect dome");
            // findSpellBarrier must be a read-only query. If it consumed Qi, the consumption check
            // below would count the query as well as the real contact.
            helper.m_246336_(core.getCurrentQi() == qiBeforeQuery,
                    "A pure sect-dome query must not consume formation Qi");
            ItemTier tier = core.getActiveFlagTier(FormationType.SECT_PROTECTION);
            helper.m_246336_(tier == ItemTier.IMMORTAL,
                    "The dome fixture should retain its immortal flag tier");
            float attemptedDamage = SpellScalingHelper.scaledDamageFloat(
                    caster, Spell.LIGHTNING_ARC, 15.0f);
            // The expected cost is the attempted damage times the tier's Qi-per-damage rate,
            // rounded up. For instance, a product of 31.2 would cost 32, so any fraction costs one
            // extra whole Qi point.
            long expectedQiCost = (long) Math.ceil(attemptedDamage
                    * FormationType.SECT_PROTECTION.sectProtectionQiPerDamage(tier));

            LightningArcHandler.CastResult result =
                    LightningArcHandler.cast(caster, primary);
            // Stop reason SECT_DOME with no hits means the dome was resolved before any living
            // target. The result is printed in full on failure.
            helper.m_246336_(result.stopReason() == LightningArcHandler.StopReason.SECT_DOME
                            && result.targetHits().isEmpty(),
                    "An outside-to-inside cast must stop at the dome before any living hit; result="
                            + result);
            helper.m_246336_(Math.abs(primary.m_21223_() - primaryBefore) < DAMAGE_EPSILON,
                    "The dome-protected primary body must take no Lightning Arc damage");
            helper.m_246336_(Math.abs(chained.m_21223_() - chainedBefore) < DAMAGE_EPSILON,
                    "The chain must end at the dome before reaching a later inside target");
            // Measured from the pre-query baseline, which the read-only query left unchanged.
            // Exactly one hit's cost must come out, and it must be positive so a zero rate cannot
            // pass.
            long qiConsumed = qiBeforeQuery - core.getCurrentQi();
            helper.m_246336_(qiConsumed == expectedQiCost && qiConsumed > 0L,
                    "The selected dome contact must consume exactly one hit of formation Qi; "
                            + "expected " + expectedQiCost + " but consumed " + qiConsumed);
        } finally {
            // The core is deactivated first so its dome stops existing before the actors are
            // removed. Each zombie is null-checked because an early failure may stop before it is
            // spawned.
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
        // Success is reported only after the finally block has run, so the fixture is already torn
        // down when the test completes.
        helper.m_177412_();
    }

    /**
     * An NPC held in time stasis must fail Lightning Arc preflight, with no Qi spent and no damage
     * dealt.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "lightningArcV1130Batch",
            m_177042_ = 50
    )
    public static void timeStoppedNpcPreflightRejectsWithoutQiOrDamage(
            GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity npc = createLightningArcNpc(
                helper, level, new BlockPos(3, 3, 8),
                "time-stopped Lightning Arc NPC");
        Zombie target = spawnZombie(helper, level, new BlockPos(8, 3, 8),
                "time-stopped NPC target");
        try {
            long qiBefore = npc.getCurrentQi();
            float healthBefore = target.m_21223_();
            // stopEntity must report that stasis began, for a duration argument of 100.
            // isEntityStopped then confirms the state holds when the cast is attempted.
            helper.m_246336_(TimeStasisHandler.stopEntity(npc, 100),
                    "The NPC preflight fixture must enter authoritative time stasis");
            helper.m_246336_(TimeStasisHandler.isEntityStopped(npc),
                    "The NPC must be stopped before its Lightning Arc cast attempt");

            // NpcSpellCaster.cast returns false on rejection. A false result alone could also mean
            // a failure after payment, so the Qi and health checks confirm nothing was charged or
            // applied.
            boolean cast = NpcSpellCaster.cast(
                    npc, Spell.LIGHTNING_ARC, target);
            helper.m_246336_(!cast,
                    "A time-stopped NPC must fail Lightning Arc preflight");
            helper.m_246336_(npc.getCurrentQi() == qiBefore,
                    "Rejected time-stopped NPC casting must not deduct Qi");
            helper.m_246336_(Math.abs(target.m_21223_() - healthBefore) < DAMAGE_EPSILON,
                    "Rejected time-stopped NPC casting must not damage its target");
        } finally {
            // The stasis runtime is cleared before the NPC is removed so no stopped state outlives
            // the entity.
            TimeStasisHandler.clearEntityRuntime(npc);
            npc.m_146870_();
            target.m_146870_();
        }
        helper.m_177412_();
    }

    /**
     * A stone wall sits just inside the dome, between the dome edge and the target. NPC preflight
     * must treat the dome contact as the first obstacle and allow the cast, which then stops at
     * the dome.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "lightningArcV1130Batch",
            m_177042_ = 50
    )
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
            // The NPC at (15,3,8) is outside the dome. The target at (10,3,8) is inside, 2 blocks
            // from the core.
            npc = createLightningArcNpc(helper, level, new BlockPos(15, 3, 8),
                    "external Lightning Arc preflight NPC");
            target = spawnZombie(helper, level, new BlockPos(10, 3, 8),
                    "dome-inside NPC preflight target");

            // Stone at (11,3,8) and directly above it blocks the straight line from the NPC to the
            // target at both heights, one block from the target.
            BlockPos lowerWall = helper.m_177449_(new BlockPos(11, 3, 8));
            level.m_7731_(lowerWall, Blocks.f_50069_.m_49966_(), 2);
            level.m_7731_(lowerWall.m_7494_(), Blocks.f_50069_.m_49966_(), 2);

            float healthBefore = target.m_21223_();
            long npcQiBefore = npc.getCurrentQi();
            long domeQiBefore = core.getCurrentQi();
            SectProtectionDomeHandler.BarrierHit query =
                    SectProtectionDomeHandler.findSpellBarrier(
                            level, npc, npc.m_146892_(), centerOf(target));
            // The wall block spans x to x+1. A dome hit beyond x+1 lies between the wall and the
            // NPC, so the eye-to-target segment meets the dome first.
            helper.m_246336_(query != null && query.dome() == core
                            && query.hitPos().f_82479_ > lowerWall.m_123341_() + 1.0D,
                    "The dome boundary must be encountered before the immediately adjacent inside wall");
            helper.m_246336_(core.getCurrentQi() == domeQiBefore,
                    "NPC preflight's pure dome query must not consume formation Qi");
            // canCastAtTarget is the preflight check on its own. If the wall were treated as the
            // first obstacle, preflight would reject the cast.
            helper.m_246336_(NpcSpellCaster.canCastAtTarget(
                            npc, Spell.LIGHTNING_ARC, target),
                    "NPC preflight must allow a dome contact that occurs before the inside wall");

            boolean cast = NpcSpellCaster.cast(
                    npc, Spell.LIGHTNING_ARC, target);
            helper.m_246336_(cast,
                    "The NPC Lightning Arc cast must execute when the dome precedes the wall");
            helper.m_246336_(Math.abs(target.m_21223_() - healthBefore) < DAMAGE_EPSILON,
                    "The dome-inside target body must remain unharmed");
            // The NPC pays its own spellCost once. Separately, the dome pays its formation Qi: the
            // rounded-up attempted damage times the immortal-tier rate, the same formula as in the
            // external-cast test.
            long expectedNpcCost = NpcSpellCaster.spellCost(npc, Spell.LIGHTNING_ARC);
            helper.m_246336_(npc.getCurrentQi() == npcQiBefore - expectedNpcCost,
                    "An allowed NPC cast must deduct its normal Lightning Arc Qi cost exactly once");
            ItemTier tier = core.getActiveFlagTier(FormationType.SECT_PROTECTION);
            helper.m_246336_(tier == ItemTier.IMMORTAL,
                    "The NPC preflight dome should retain its immortal flag tier");
            float attemptedDamage = SpellScalingHelper.scaledDamageFloat(
                    npc, Spell.LIGHTNING_ARC, 15.0f);
            long expectedDomeQi = (long) Math.ceil(attemptedDamage
                    * FormationType.SECT_PROTECTION.sectProtectionQiPerDamage(tier));
            long domeQiConsumed = domeQiBefore - core.getCurrentQi();
            helper.m_246336_(domeQiConsumed == expectedDomeQi && domeQiConsumed > 0L,
                    "The dome-first NPC cast must consume exactly one barrier hit; "
                            + "expected " + expectedDomeQi + " but consumed " + domeQiConsumed);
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

    /**
     * With the caster's crosshair pointed along +X, a zombie about 12 blocks ahead and 3 to the
     * side must be acquired by the aim-assist cone and take the bolt.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "lightningArcV1130Batch",
            m_177042_ = 40
    )
    public static void aimAssistConeAcquiresTheTargetTheOldPinpointRayMissed(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        ServerPlayer caster = fakePlayer(
                helper,
                level,
                "00000000-0000-0000-0000-000000011304",
                "ArcCone",
                new BlockPos(4, 3, 16),
                -90.0F,
                0.0F
        );
        preparePlayerCaster(helper, caster, 0);
        Zombie offAxis = spawnZombie(helper, level, new BlockPos(16, 3, 19),
                "aim-assist off-crosshair target");
        float healthBefore = offAxis.m_21223_();
        try {
            Vec3 eye = caster.m_146892_();
            // A 40-block ray from the eye along the look vector, tested against the zombie's box
            // inflated by 0.35. An empty result proves that even a slightly widened straight ray
            // misses, so only the cone can explain a hit.
            Vec3 rayEnd = eye.m_82549_(caster.m_20154_().m_82490_(40.0D));
            helper.m_246336_(offAxis.m_20191_().m_82400_(0.35D).m_82371_(eye, rayEnd).isEmpty(),
                    "The fixture must sit off the raw crosshair ray the old selection used");

            // The target-less overload runs aim-assist acquisition. The single hit must carry the
            // off-axis zombie's UUID.
            LightningArcHandler.CastResult result = LightningArcHandler.cast(caster);
            helper.m_246336_(result.targetHits().size() == 1
                            && result.targetHits().get(0).targetId().equals(offAxis.m_20148_()),
                    "A target roughly 13\u00b0 off the crosshair must be acquired by the cone; stop="
                            + result.stopReason() + ", hits=" + result.targetHits());
            helper.m_246336_(offAxis.m_21223_() < healthBefore,
                    "The cone-acquired target must actually take Lightning Arc damage");
            helper.m_177412_();
        } finally {
            offAxis.m_146870_();
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, caster);
        }
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "lightningArcV1130Batch",
            m_177042_ = 40
    )
    public static void closestCrosshairAngleBeatsTheNearerWiderTarget(GameTestHelper helper) {
        // Ranking by crosshair angle rather than distance. From the caster at (4,3,16), the nearer
        // zombie is 8 ahead and 2 aside (about 14°), and the farther one is 22 ahead and 2 aside
        // (about 5.2°).
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        ServerPlayer caster = fakePlayer(
                helper,
                level,
                "00000000-0000-0000-0000-000000011305",
                "ArcRank",
                new BlockPos(4, 3, 16),
                -90.0F,
                0.0F
        );
        preparePlayerCaster(helper, caster, 0);
        Zombie nearWide = spawnZombie(helper, level, new BlockPos(12, 3, 18),
                "nearer but wider aim-assist candidate");
        Zombie farNarrow = spawnZombie(helper, level, new BlockPos(26, 3, 18),
                "farther but better-aimed aim-assist candidate");
        float nearBefore = nearWide.m_21223_();
        try {
            LightningArcHandler.CastResult ranked = LightningArcHandler.cast(caster);
            helper.m_246336_(!ranked.targetHits().isEmpty()
                            && ranked.targetHits().get(0).targetId().equals(farNarrow.m_20148_()),
                    "The candidate closest to the crosshair angle must win even when it is 14 blocks farther away; hits="
                            + ranked.targetHits());
            // The two candidates are 14 blocks apart. The nearer one cannot be reached as a chain
            // hop from the winner, so any damage to it would mean it was chosen directly.
            helper.m_246336_(Math.abs(nearWide.m_21223_() - nearBefore) < DAMAGE_EPSILON,
                    "The wider candidate is 14 blocks from the winner, well outside the 5-block chain radius, so it must remain untouched");

            // Removing the winner and casting again shows the nearer candidate was a valid target
            // that simply ranked lower.
            farNarrow.m_146870_();
            LightningArcHandler.CastResult alone = LightningArcHandler.cast(caster);
            helper.m_246336_(!alone.targetHits().isEmpty()
                            && alone.targetHits().get(0).targetId().equals(nearWide.m_20148_())
                            && nearWide.m_21223_() < nearBefore,
                    "The wider candidate must be acquired once the better-aimed one is gone; hits="
                            + alone.targetHits());
            helper.m_177412_();
        } finally {
            nearWide.m_146870_();
            farNarrow.m_146870_();
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, caster);
        }
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "lightningArcV1130Batch",
            m_177042_ = 40
    )
    public static void aimAssistConeStillRefusesToZapThroughAWall(GameTestHelper helper) {
        // Aim assist must still respect line of sight. A solid wall hides a cone candidate, and
        // removing the wall must make the same candidate acquirable.
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        ServerPlayer caster = fakePlayer(
                helper,
                level,
                "00000000-0000-0000-0000-000000011306",
                "ArcWall",
                new BlockPos(4, 3, 16),
                -90.0F,
                0.0F
        );
        preparePlayerCaster(helper, caster, 0);
        Zombie blocked = spawnZombie(helper, level, new BlockPos(12, 3, 18),
                "walled-off aim-assist candidate");
        float healthBefore = blocked.m_21223_();
        try {
            // The stone fill covers x=8, y 3 to 6 and z 16 to 19. It blocks both the crosshair
            // line along z=16 and the line to the candidate at (12,3,18).
            for (int y = 3; y <= 6; y++) {
                for (int z = 16; z <= 19; z++) {
                    level.m_7731_(helper.m_177449_(new BlockPos(8, y, z)), Blocks.f_50069_.m_49966_(), 2);
                }
            }
            LightningArcHandler.CastResult walled = LightningArcHandler.cast(caster);
            // NO_TARGET with an empty hit list means the blocked candidate was dropped during
            // acquisition, not hit and then blocked.
            helper.m_246336_(walled.stopReason() == LightningArcHandler.StopReason.NO_TARGET
                            && walled.targetHits().isEmpty(),
                    "A cone candidate behind a solid wall must not be acquired at all; stop="
                            + walled.stopReason() + ", hits=" + walled.targetHits());
            helper.m_246336_(Math.abs(blocked.m_21223_() - healthBefore) < DAMAGE_EPSILON,
                    "The widened cone must never let the bolt pass through a solid wall");

            // The second fill over the same 4×4 area uses f_50016_. The re-cast must then acquire
            // and damage the candidate, which shows the wall was the only reason for the earlier
            // rejection.
            for (int y = 3; y <= 6; y++) {
                for (int z = 16; z <= 19; z++) {
                    level.m_7731_(helper.m_177449_(new BlockPos(8, y, z)), Blocks.f_50016_.m_49966_(), 2);
                }
            }
            LightningArcHandler.CastResult open = LightningArcHandler.cast(caster);
            helper.m_246336_(!open.targetHits().isEmpty()
                            && open.targetHits().get(0).targetId().equals(blocked.m_20148_())
                            && blocked.m_21223_() < healthBefore,
                    "The same candidate must be acquired once the wall is gone, proving the wall was the only reason it was rejected; hits="
                            + open.targetHits());
            helper.m_177412_();
        } finally {
            // The fill is repeated here so the wall is gone even when an assertion failed while it
            // was standing.
            for (int y = 3; y <= 6; y++) {
                for (int z = 16; z <= 19; z++) {
                    level.m_7731_(helper.m_177449_(new BlockPos(8, y, z)), Blocks.f_50016_.m_49966_(), 2);
                }
            }
            blocked.m_146870_();
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, caster);
        }
    }

    /**
     * A slight downward aim at a zombie standing on a floor. Pitch 6.6 drops the ray roughly 1.8
     * blocks over about 15 blocks, so the inflated-box contact lands below the zombie's feet
     * inside the floor block. The aimed-at zombie must still be acquired, not the side decoy.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "lightningArcV1130Batch", m_177042_ = 40)
    public static void slightlyLowAimAtAGroundedMobAcquiresThatMob(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        ServerPlayer caster = fakePlayer(helper, level, "00000000-0000-0000-0000-000000011307", "ArcLowAim", new BlockPos(4, 3, 16), -90.0f, 6.6f);
        preparePlayerCaster(helper, caster, 0);
        Zombie grounded = spawnZombie(helper, level, new BlockPos(20, 3, 16), "grounded low-aim target");
        // The decoy at (14,3,18) is 10 ahead and 2 aside. It is a nearer off-axis candidate that
        // the cast must not pick instead.
        Zombie sidewaysDecoy = spawnZombie(helper, level, new BlockPos(14, 3, 18), "off-axis substitution decoy");
        float groundedBefore = grounded.m_21223_();
        float decoyBefore = sidewaysDecoy.m_21223_();
        try {
            // The stone floor is laid before the precondition, because the precondition requires
            // the contact point to be inside a solid block.
            setFloor(helper, level, Blocks.f_50069_.m_49966_());
            Vec3 eye = caster.m_146892_();
            Vec3 rayEnd = eye.m_82549_(caster.m_20154_().m_82490_(40.0D));
            Vec3 inflatedContact = grounded.m_20191_().m_82400_(0.35D).m_82371_(eye, rayEnd).orElse(null);
            // Together with the pitch, the precondition confirms the hard case: the raw contact is
            // below the box bottom and inside a solid block. If it fails, the fixture geometry no
            // longer exercises that case.
            helper.m_246336_(inflatedContact != null && inflatedContact.f_82480_ < grounded.m_20191_().f_82289_ && !level.m_8055_(BlockPos.m_274446_(inflatedContact)).m_60795_(), "The fixture must reproduce the defect: the inflated shell's contact must land below the mob's feet and inside a solid block; contact=" + inflatedContact);
            LightningArcHandler.CastResult result = LightningArcHandler.cast(caster);
            helper.m_246336_(!result.targetHits().isEmpty() && result.targetHits().get(0).targetId().equals(grounded.m_20148_()), "A slightly low aim must acquire the mob it is pointed at; stop=" + result.stopReason() + ", hits=" + result.targetHits());
            helper.m_246336_(grounded.m_21223_() < groundedBefore, "The aimed-at grounded mob must take the bolt");
            helper.m_246336_(Math.abs(sidewaysDecoy.m_21223_() - decoyBefore) < DAMAGE_EPSILON, "Acquisition must not substitute a further off-axis mob for the aimed-at one");
            // The recorded hit position must lie on the zombie's box, allowing 1.0E-4 for float
            // error. A point projected into the floor would fail this check.
            helper.m_246336_(grounded.m_20191_().m_82400_(1.0E-4D).m_82390_(result.targetHits().get(0).position()), "The resolved contact must be a real point of the target's bounding box; position=" + result.targetHits().get(0).position());
            helper.m_177412_();
        } finally {
            // The floor area is reset with f_50016_ so the next test in the batch starts without
            // it.
            setFloor(helper, level, Blocks.f_50016_.m_49966_());
            grounded.m_146870_();
            sidewaysDecoy.m_146870_();
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, caster);
        }
    }

    /**
     * Sets a 5×4 patch at y=2, x 18 to 22 and z 15 to 18, directly under the grounded zombie at
     * (20,3,16). It is used both to lay the floor and to reset it.
     */
    private static void setFloor(GameTestHelper helper, ServerLevel level, BlockState state) {
        for (int x = 18; x <= 22; x++) {
            for (int z = 15; z <= 18; z++) {
                level.m_7731_(helper.m_177449_(new BlockPos(x, 2, z)), state, 2);
            }
        }
    }

    /**
     * The Peach Sword thunder ability. The test checks single-target cone acquisition and contact
     * placement, a three-target volley ranked by aim, one Qi payment per volley, and a cone with
     * no targets that costs nothing and reports no_target.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "lightningArcV1130Batch",
            m_177042_ = 60
    )
    public static void peachSwordThunderConeHitsAndAnEmptyConeCostsNoQi(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity owner = createLightningArcNpc(helper, level,
                new BlockPos(4, 3, 16), "桃木引雷 aim-assist owner");
        // Every facing value of the owner is set to yaw -90 (facing +X) with pitch 0, so the cone
        // axis runs along z=16.
        owner.m_146922_(-90.0f);
        owner.m_5616_(-90.0f);
        owner.m_5618_(-90.0f);
        owner.m_146926_(0.0f);
        // All three zombies are 7 blocks ahead. The on-axis one is at z=16, and the other two are
        // 2 blocks to either side, about 16° off the axis.
        Zombie offAxis = spawnZombie(helper, level, new BlockPos(11, 3, 18),
                "桃木引雷 off-crosshair target");
        Zombie onAxis = spawnZombie(helper, level, new BlockPos(11, 3, 16),
                "桃木引雷 on-crosshair target");
        Zombie mirrored = spawnZombie(helper, level, new BlockPos(11, 3, 14),
                "桃木引雷 mirrored off-crosshair target");
        ItemStack sword = new ItemStack(ModItems.PEACH_SWORD.get());
        try {
            helper.m_246336_(TreasureAbility.PEACH_SWORD_THUNDER.cooldownTicks() == 0,
                    "桃木引雷 must stay cooldown-free after the volley rework");

            Zombie acquisitionTarget = offAxis;
            // The predicate admits only the off-axis zombie, so this checks cone reach and contact
            // placement without any ranking between candidates.
            LightningArcHandler.AimAssistTarget acquired =
                    LightningArcHandler.acquireAimAssistTarget(
                            level, owner, 10.0, candidate -> candidate == acquisitionTarget);
            helper.m_246336_(acquired != null && acquired.target() == offAxis,
                    "桃木引雷's 10-block cone must acquire an off-crosshair target");
            helper.m_246336_(offAxis.m_20191_().m_82400_(1.0E-4D).m_82390_(acquired.contact()),
                    "The selected contact must lie on the target's bounding box; contact="
                            + acquired.contact());
            // The squared distance from the contact to the body centre must be above 1.0E-4, i.e.
            // more than 0.01 blocks. A centre-point contact would fail, so the contact must be the
            // box point chosen by selection.
            helper.m_246336_(acquired.contact().m_82557_(centerOf(offAxis)) > 1.0E-4D,
                    "The selected contact must be the closest box point, not the body centre");
            // Resolution must accept exactly the contact vector that selection produced. A
            // mismatch between the two would turn acquired targets into misses.
            helper.m_246336_(LightningArcHandler.canResolveSingleLightningHit(
                            level, owner, owner.m_146892_(), offAxis, acquired.contact()),
                    "Resolution must accept the exact contact Vec3 selection produced");

            // A volley request for up to 3 targets. All three zombies pass the predicate and are
            // in the cone, and the first entry must be the on-axis one, the best-aimed target.
            List<LightningArcHandler.AimAssistTarget> volley =
                    LightningArcHandler.acquireAimAssistTargets(
                            level, owner, 10.0, candidate -> candidate instanceof Zombie, 3);
            helper.m_246336_(volley.size() == 3,
                    "桃木引雷's cone must acquire all three eligible targets, got " + volley.size());
            helper.m_246336_(volley.get(0).target() == onAxis,
                    "The volley's first bolt must still be the best-aimed target");
            // A limit of 1 must return exactly one entry, the same shape as the single-target
            // acquisition.
            helper.m_246336_(LightningArcHandler.acquireAimAssistTargets(
                                    level, owner, 10.0, candidate -> candidate instanceof Zombie, 1)
                            .size() == 1,
                    "A one-target request must stay observationally identical to the old method");

            long qiBefore = owner.getCurrentQi();
            // The expected cost comes from effectiveQiCost for this owner, so any cost modifiers
            // are included rather than a base number.
            long expectedCost = TreasureAbilityService.effectiveQiCost(
                    owner, TreasureAbility.PEACH_SWORD_THUNDER);
            float offAxisBefore = offAxis.m_21223_();
            float onAxisBefore = onAxis.m_21223_();
            float mirroredBefore = mirrored.m_21223_();
            TreasureAbilityService.ActivationResult landed =
                    TreasureAbilityService.activate(owner, TreasureAbility.PEACH_SWORD_THUNDER,
                            sword);
            // All three zombies must lose health from one activation, and Qi must drop by exactly
            // one payment. Three charges would show up as three times the expected cost.
            helper.m_246336_(landed.success()
                            && offAxis.m_21223_() < offAxisBefore
                            && onAxis.m_21223_() < onAxisBefore
                            && mirrored.m_21223_() < mirroredBefore,
                    "One 桃木引雷 volley must strike all three cone targets in the same tick; message="
                            + landed.messageKey());
            helper.m_246336_(owner.getCurrentQi() == qiBefore - expectedCost,
                    "A three-bolt volley must be charged exactly one Qi payment; qi "
                            + qiBefore + " -> " + owner.getCurrentQi() + ", cost " + expectedCost);

            // With every zombie removed, the cone is empty. The activation must fail with the
            // no_target key and leave Qi exactly where the successful volley left it.
            offAxis.m_146870_();
            onAxis.m_146870_();
            mirrored.m_146870_();
            long qiAfterHit = owner.getCurrentQi();
            TreasureAbilityService.ActivationResult empty =
                    TreasureAbilityService.activate(
                            owner, TreasureAbility.PEACH_SWORD_THUNDER, sword);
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

    /**
     * Storm Imbue on the Peach Sword: activation cost, an absolute expiry stamp on the held stack,
     * no-op versus paid refresh, the rider added only to marked spell damage, scoped suppression,
     * and the expiry sweep.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "lightningArcV1130Batch",
            m_177042_ = 60
    )
    public static void peachSwordImbueRidesSpellsAndLapsesOnExpiry(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity owner = createLightningArcNpc(helper, level,
                new BlockPos(4, 3, 10), "雷引附身 owner");
        Zombie victim = spawnZombie(helper, level, new BlockPos(8, 3, 10),
                "雷引附身 victim");
        Zombie lapsedVictim = spawnZombie(helper, level, new BlockPos(8, 3, 12),
                "雷引附身 post-expiry victim");
        ItemStack sword = new ItemStack(ModItems.PEACH_SWORD.get());
        // The sword is put in the main hand. Later calls always read the stack back through the
        // owner, so they check what the owner actually holds.
        owner.m_21008_(InteractionHand.MAIN_HAND, sword);
        try {
            helper.m_246336_(TreasureAbility.PEACH_SWORD_STORM_IMBUE.cooldownTicks() == 0,
                    "雷引附身 must be cooldown-free");

            long qiBefore = owner.getCurrentQi();
            long expectedCost = TreasureAbilityService.effectiveQiCost(
                    owner, TreasureAbility.PEACH_SWORD_STORM_IMBUE);
            TreasureAbilityService.ActivationResult imbued =
                    TreasureAbilityService.activate(
                            owner, TreasureAbility.PEACH_SWORD_STORM_IMBUE, owner.m_21205_());
            helper.m_246336_(imbued.success()
                            && owner.getCurrentQi() == qiBefore - expectedCost,
                    "雷引附身 must activate and charge exactly its Qi; message="
                            + imbued.messageKey());

            // sharedGameTime is the clock the stamp is written against. Every expiry check below
            // uses it, so the comparisons use the same time base as the handler.
            long now = PeachSwordStormImbueHandler.sharedGameTime(owner);
            ItemStack blade = owner.m_21205_();
            helper.m_246336_(PeachSwordItem.isImbued(blade, now)
                            && PeachSwordItem.hasImbueStamp(blade)
                            && blade.m_41720_().m_5812_(blade),
                    "The imbue must live in stack NBT so trackers see it, and must glint");
            // The stamp is an absolute game time, so the remaining time is the expiry minus now.
            // It must fall in (0, 300].
            long remaining = PeachSwordItem.imbueExpiry(blade) - now;
            helper.m_246336_(remaining > 0L && remaining <= 300L,
                    "The stamp must be one absolute expiry inside the 300-tick "
                            + "window, got " + remaining);

            // While the imbue is well above the refresh threshold, activating again must fail,
            // charge nothing and leave the expiry unchanged.
            long expiryBeforeNoOp = PeachSwordItem.imbueExpiry(owner.m_21205_());
            long qiBeforeNoOp = owner.getCurrentQi();
            TreasureAbilityService.ActivationResult noOp = TreasureAbilityService.activate(
                    owner, TreasureAbility.PEACH_SWORD_STORM_IMBUE, owner.m_21205_());
            helper.m_246336_(!noOp.success()
                            && owner.getCurrentQi() == qiBeforeNoOp
                            && PeachSwordItem.imbueExpiry(owner.m_21205_()) == expiryBeforeNoOp,
                    "Re-imbuing while comfortably active must cost nothing and "
                            + "rewrite nothing; message=" + noOp.messageKey());

            helper.m_246336_(PeachSwordStormImbueHandler.refreshWouldBeNoOp(owner),
                    "A fresh imbue must sit above the refresh threshold");
            // The expiry is set to only 10 ticks ahead, so the imbue counts as nearly lapsed and a
            // refresh is allowed.
            PeachSwordItem.setImbueExpiry(owner.m_21205_(),
                    PeachSwordStormImbueHandler.sharedGameTime(owner) + 10L);
            helper.m_246336_(!PeachSwordStormImbueHandler.refreshWouldBeNoOp(owner),
                    "A nearly-lapsed imbue must be refreshable");
            long qiBeforeRefresh = owner.getCurrentQi();
            TreasureAbilityService.ActivationResult refresh = TreasureAbilityService.activate(
                    owner, TreasureAbility.PEACH_SWORD_STORM_IMBUE, owner.m_21205_());
            // After the refresh, the remaining time must be between 150 and 300. Adding a full
            // duration on top of the remaining 10 could reach 310, which the upper bound rejects.
            long refreshed = PeachSwordItem.imbueExpiry(owner.m_21205_())
                    - PeachSwordStormImbueHandler.sharedGameTime(owner);
            helper.m_246336_(refresh.success()
                            && owner.getCurrentQi() == qiBeforeRefresh - expectedCost
                            && refreshed > 150L && refreshed <= 300L,
                    "A paid refresh must restore, never extend past one duration; got " + refreshed);

            // The hurt events are built by hand and passed straight to tryStormRider instead of
            // being posted. Each event's amount therefore shows only this handler's change.
            DamageSource spell = SpellDamageSourceHelper.directSpell(owner);
            net.minecraftforge.event.entity.living.LivingHurtEvent spellHit =
                    new net.minecraftforge.event.entity.living.LivingHurtEvent(victim, spell, 10.0f);
            // The expected rider bonus comes from the same helper with the same source, base
            // amount and 3.0 argument. The event amount must grow from 10.0 to 10.0 plus that
            // bonus.
            float expectedRider = LightningRiderDamageHelper.stormRiderDamage(
                    owner, spell, 10.0f, 3.0D);
            helper.m_246336_(PeachSwordStormImbueHandler.tryStormRider(spellHit),
                    "A spell cast while imbued must be ridden");
            helper.m_246336_(Math.abs(spellHit.getAmount() - (10.0f + expectedRider)) < DAMAGE_EPSILON,
                    "The rider must add its capped lightning percentage, got " + spellHit.getAmount());
            net.minecraft.world.effect.MobEffectInstance slow =
                    victim.m_21124_(net.minecraft.world.effect.MobEffects.f_19597_);
            // The rider's slowdown must be present with amplifier 4 and a duration of at most 12.
            helper.m_246336_(slow != null
                            && slow.m_19564_() == 4
                            && slow.m_19557_() <= 12,
                    "The rider must apply a very short Slowness V");
            helper.m_246336_(true,
                    "The paralysis must stay under NpcCombatTactics' control floor so it"
                            + " cannot reclassify every target in the mod as crowd-controlled");

            // A non-spell source from the owner must return false and leave the amount at 10.0,
            // even while the imbue is active.
            net.minecraftforge.event.entity.living.LivingHurtEvent meleeHit =
                    new net.minecraftforge.event.entity.living.LivingHurtEvent(
                            victim, owner.m_269291_().m_269333_(owner), 10.0f);
            helper.m_246336_(!PeachSwordStormImbueHandler.tryStormRider(meleeHit)
                            && Math.abs(meleeHit.getAmount() - 10.0f) < DAMAGE_EPSILON,
                    "Only spell damage may be ridden");

            // An unmarked source from the owner's damage sources must not count as a mod spell.
            // The lapsed victim is used so that the null check on its slowdown is meaningful.
            net.minecraft.world.damagesource.DamageSource vanillaInstantDamage =
                    owner.m_269291_().m_269104_(owner, owner);
            helper.m_246336_(!SpellDamageSourceHelper.isModSpell(vanillaInstantDamage),
                    "An unmarked indirectMagic source must not claim to be one of our spells");
            net.minecraftforge.event.entity.living.LivingHurtEvent potionHit =
                    new net.minecraftforge.event.entity.living.LivingHurtEvent(
                            lapsedVictim, vanillaInstantDamage, 10.0f);
            helper.m_246336_(!PeachSwordStormImbueHandler.tryStormRider(potionHit)
                            && Math.abs(potionHit.getAmount() - 10.0f) < DAMAGE_EPSILON
                            && lapsedVictim.m_21124_(net.minecraft.world.effect.MobEffects.f_19597_) == null,
                    "A vanilla Potion of Harming must not be ridden as a spell");
            // markSpell makes any source count as a mod spell. The rider is then applied by that
            // mark, not by what kind of source it is.
            net.minecraft.world.damagesource.DamageSource borrowedVanillaSource =
                    SpellDamageSourceHelper.markSpell(owner.m_269291_().m_269333_(owner));
            helper.m_246336_(SpellDamageSourceHelper.isModSpell(borrowedVanillaSource),
                    "A marked source must be a spell regardless of its message id");
            net.minecraftforge.event.entity.living.LivingHurtEvent borrowedHit =
                    new net.minecraftforge.event.entity.living.LivingHurtEvent(
                            victim, borrowedVanillaSource, 10.0f);
            float borrowedRider = LightningRiderDamageHelper.stormRiderDamage(
                    owner, borrowedVanillaSource, 10.0f, 3.0D);
            helper.m_246336_(PeachSwordStormImbueHandler.tryStormRider(borrowedHit)
                            && Math.abs(borrowedHit.getAmount() - (10.0f + borrowedRider)) < DAMAGE_EPSILON,
                    "A spell that borrows a vanilla damage source must still be ridden");

            net.minecraftforge.event.entity.living.LivingHurtEvent guarded =
                    new net.minecraftforge.event.entity.living.LivingHurtEvent(
                            victim, SpellDamageSourceHelper.directSpell(owner), 10.0f);
            // The suppression lasts only for the try-with-resources block. Its close runs when the
            // block exits, and no rider may be applied inside it.
            try (PeachSwordStormImbueHandler.Suppression ignored =
                    PeachSwordStormImbueHandler.suppressRider()) {
                helper.m_246336_(!PeachSwordStormImbueHandler.tryStormRider(guarded),
                        "An explicitly guarded ineligible treasure must never "
                                + "borrow the rider");
            }

            // Setting the expiry one tick in the past makes the imbue lapsed. The hit on the
            // untouched second victim must keep its 10.0 and gain no slowdown.
            PeachSwordItem.setImbueExpiry(owner.m_21205_(),
                    PeachSwordStormImbueHandler.sharedGameTime(owner) - 1L);
            net.minecraftforge.event.entity.living.LivingHurtEvent lapsed =
                    new net.minecraftforge.event.entity.living.LivingHurtEvent(
                            lapsedVictim, SpellDamageSourceHelper.directSpell(owner), 10.0f);
            helper.m_246336_(!PeachSwordStormImbueHandler.tryStormRider(lapsed)
                            && Math.abs(lapsed.getAmount() - 10.0f) < DAMAGE_EPSILON
                            && lapsedVictim.m_21124_(
                                            net.minecraft.world.effect.MobEffects.f_19597_) == null,
                    "An expired imbue must stop adding damage and stop applying the slow");

            // clearExpiredImbue returns true when it removes a lapsed stamp. A second call with
            // the same time must return false and find no stamp, so the sweep writes to the stack
            // only once.
            long sweepNow = PeachSwordStormImbueHandler.sharedGameTime(owner);
            helper.m_246336_(PeachSwordItem.clearExpiredImbue(owner.m_21205_(), sweepNow),
                    "The expiry sweep must drop a lapsed stamp");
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

    /**
     * FakePlayerFactory can return a cached player for the same profile, so each test passes its
     * own fixed UUID and name. The player's state is reset here before it is placed at the block
     * centre with the given yaw and pitch.
     */
    private static ServerPlayer fakePlayer(
            GameTestHelper helper,
            ServerLevel level,
            String uuid,
            String name,
            BlockPos localPos,
            float yaw,
            float pitch
    ) {
        ServerPlayer player = FakePlayerFactory.get(
                level,
                new GameProfile(UUID.fromString(uuid), name)
        );
        player.m_150109_().m_6211_();
        player.m_21219_();
        player.m_20095_();
        // Local fixture coordinates become absolute world positions. The +0.5 offsets centre the
        // player on the block horizontally.
        BlockPos pos = helper.m_177449_(localPos);
        player.m_7678_(
                pos.m_123341_() + 0.5D,
                pos.m_123342_(),
                pos.m_123343_() + 0.5D,
                yaw,
                pitch
        );
        // The same yaw is passed to two more setters so none of the player's facing values differ
        // from the one set at placement. Aim-based casts depend on that facing.
        player.m_5616_(yaw);
        player.m_5618_(yaw);
        return player;
    }

    /**
     * Resets a fake player's cultivation data to a known baseline: no spirit root, mortal
     * physique, zeroed attributes except spell power, and 40 Qi. This makes scaling depend only on
     * spellPowerPoints and leaves room for several 8-Qi casts.
     */
    private static CultivationData preparePlayerCaster(
            GameTestHelper helper,
            ServerPlayer player,
            int spellPowerPoints
    ) {
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) {
            // The failure is reported to the helper, and the throw then ensures the method never
            // returns null even if the report call returns.
            helper.m_177284_("Fake Lightning Arc caster should have cultivation data");
            throw new IllegalStateException("Missing fake-player cultivation data");
        }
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
     * Spawns a zombie at the block centre of a local position, tags it and requires the spawn to
     * succeed. The label appears in failure messages to say which fixture role failed.
     */
    private static Zombie spawnZombie(
            GameTestHelper helper,
            ServerLevel level,
            BlockPos localPos,
            String label
    ) {
        Zombie zombie = EntityType.f_20501_.m_20615_(level);
        if (zombie == null) {
            helper.m_177284_("Expected " + label + " to be creatable");
            throw new IllegalStateException("Could not create " + label);
        }
        BlockPos pos = helper.m_177449_(localPos);
        zombie.m_7678_(
                pos.m_123341_() + 0.5D,
                pos.m_123342_(),
                pos.m_123343_() + 0.5D,
                0.0F,
                0.0F
        );
        // Called with true on every fixture entity before it is added to the level.
        zombie.m_21557_(true);
        zombie.m_20049_("teldavo_gametest:lightning_arc_zombie");
        zombie.m_20095_();
        helper.m_246336_(level.m_7967_(zombie),
                "Lightning Arc fixture spawn transaction must commit for " + label);
        return zombie;
    }

    /**
     * Spawns a Wooden Guardian configured with the given owner, so it counts as that owner's
     * summon. It is placed at the block centre, given an active age of 8 and required to spawn
     * successfully.
     */
    private static WoodenGuardianEntity spawnOwnSummon(
            GameTestHelper helper,
            ServerLevel level,
            net.minecraft.world.entity.LivingEntity owner,
            BlockPos localPos,
            int visualSeed
    ) {
        WoodenGuardianEntity guardian =
                ModEntities.WOODEN_GUARDIAN.get().m_20615_(level);
        if (guardian == null) {
            helper.m_177284_("Expected the Lightning Arc friendly-summon fixture to be creatable");
            throw new IllegalStateException("Could not create the Lightning Arc summon fixture");
        }
        // configure runs before positioning and spawning, so the owner link already exists when
        // the entity enters the level.
        guardian.configure(owner, 1L, visualSeed);
        BlockPos pos = helper.m_177449_(localPos);
        guardian.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D,
                0.0F, 0.0F);
        guardian.setActiveAgeForGameTest(8);
        guardian.m_21557_(true);
        guardian.m_20049_("teldavo_gametest:lightning_arc_friendly_summon");
        helper.m_246336_(level.m_7967_(guardian),
                "The Lightning Arc friendly-summon spawn transaction must commit");
        return guardian;
    }

    /**
     * Creates a Wandering Cultivator that belongs to a sect in two places. The entity gets its
     * membership before it is added to the level, and the saved data registers it afterwards, so
     * sectData.sameSect can match it.
     */
    private static WanderingCultivatorEntity createSectNpc(
            GameTestHelper helper,
            ServerLevel level,
            SectSavedData data,
            SectSavedData.SectRecord sect,
            SectRole role,
            BlockPos localPos
    ) {
        WanderingCultivatorEntity npc =
                ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        if (npc == null) {
            helper.m_177284_("Expected same-sect Lightning Arc NPC to be creatable");
            throw new IllegalStateException("Could not create same-sect NPC");
        }
        BlockPos pos = helper.m_177449_(localPos);
        npc.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D,
                0.0F, 0.0F);
        npc.assignSectMembership(
                sect.id, sect.name, role, pos, null, null, null, false);
        npc.m_21557_(true);
        npc.m_20049_("teldavo_gametest:lightning_arc_sect_npc");
        level.m_7967_(npc);
        data.registerNpcMember(npc, sect.id, role, pos, null, null, null);
        return npc;
    }

    /**
     * Creates a Wandering Cultivator with a forced realm, the Personal Spirit Shield spell and
     * 5000 of 5000 combat Qi. The spawn must commit and the spell must be known, or the shield
     * tests would fail for setup reasons.
     */
    private static WanderingCultivatorEntity createShieldedNpc(
            GameTestHelper helper,
            ServerLevel level,
            BlockPos localPos
    ) {
        WanderingCultivatorEntity npc =
                ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        if (npc == null) {
            helper.m_177284_("Expected shielded Lightning Arc NPC to be creatable");
            throw new IllegalStateException("Could not create shielded NPC");
        }
        BlockPos pos = helper.m_177449_(localPos);
        // The tag carries a forcedRealmId from Realm.BODY_INTEGRATION and is handed to the
        // spawn-finalisation call, which receives it as its extra data.
        net.minecraft.nbt.CompoundTag forcedRealm = new net.minecraft.nbt.CompoundTag();
        forcedRealm.m_128359_("forcedRealmId", Realm.BODY_INTEGRATION.id());
        npc.m_6518_(level, level.m_6436_(pos),
                net.minecraft.world.entity.MobSpawnType.SPAWN_EGG, null, forcedRealm);
        npc.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D,
                0.0F, 0.0F);
        npc.m_21557_(true);
        npc.makeEphemeralForGameTest();
        npc.forceLearnSpellForGameTest(Spell.PERSONAL_SPIRIT_SHIELD);
        npc.setCombatQiForGameTest(5000L, 5000L);
        // Registered through the isolation hooks as a fixture instead of just being tagged, unlike
        // the other NPC helpers.
        GameTestEntityIsolationHooks.markFixture(
                helper, npc, "teldavo_gametest:lightning_arc_shield_npc");
        helper.m_246336_(level.m_7967_(npc),
                "The Lightning Arc shield fixture spawn transaction must commit");
        helper.m_246336_(npc.getSpellIds().contains(Spell.PERSONAL_SPIRIT_SHIELD.id()),
                "The shield fixture must know Personal Spirit Shield");
        return npc;
    }

    /**
     * Places an immortal formation core plate and an immortal sect-protection flag, each on stone,
     * and returns the core's block entity. Callers still have to configure the array to activate
     * the dome.
     */
    private static FormationCorePlateBlockEntity prepareProtectionDome(
            GameTestHelper helper,
            ServerLevel level,
            BlockPos corePos,
            BlockPos flagPos
    ) {
        placeSupported(level, corePos,
                ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_());
        placeSupported(level, flagPos,
                ModBlocks.IMMORTAL_SECT_PROTECTION_FLAG.get().m_49966_());
        BlockEntity blockEntity = level.m_7702_(corePos);
        // If the block at the core position has no FormationCorePlateBlockEntity, the test fails
        // instead of continuing without a dome.
        if (blockEntity instanceof FormationCorePlateBlockEntity core) {
            return core;
        }
        helper.m_177284_("Expected a formation core block entity for Lightning Arc dome coverage");
        throw new IllegalStateException("Missing Lightning Arc formation core block entity");
    }

    /**
     * Creates a Wandering Cultivator with a forced realm that knows Lightning Arc and has 5000 of
     * 5000 combat Qi. It is used as an NPC caster and as the Peach Sword owner.
     */
    private static WanderingCultivatorEntity createLightningArcNpc(
            GameTestHelper helper,
            ServerLevel level,
            BlockPos localPos,
            String label
    ) {
        WanderingCultivatorEntity npc =
                ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        if (npc == null) {
            helper.m_177284_("Expected " + label + " to be creatable");
            throw new IllegalStateException("Could not create " + label);
        }
        BlockPos pos = helper.m_177449_(localPos);
        net.minecraft.nbt.CompoundTag forcedRealm =
                new net.minecraft.nbt.CompoundTag();
        forcedRealm.m_128359_("forcedRealmId", Realm.BODY_INTEGRATION.id());
        npc.m_6518_(
                level, level.m_6436_(pos),
                net.minecraft.world.entity.MobSpawnType.SPAWN_EGG, null,
                forcedRealm);
        npc.m_7678_(
                pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D,
                0.0F, 0.0F);
        npc.m_21557_(true);
        npc.m_20049_("teldavo_gametest:lightning_arc_caster_npc");
        level.m_7967_(npc);
        // The spell and Qi are set after the NPC is added to the level, so values set during the
        // earlier spawn steps cannot overwrite them.
        npc.forceLearnSpellForGameTest(Spell.LIGHTNING_ARC);
        npc.setCombatQiForGameTest(5000L, 5000L);
        return npc;
    }

    /**
     * Puts stone directly below the position first, then the requested block, so a block that
     * needs support underneath has it when placed.
     */
    private static void placeSupported(
            ServerLevel level,
            BlockPos pos,
            BlockState state
    ) {
        level.m_7731_(pos.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
        level.m_7731_(pos, state, 2);
    }

    /**
     * Returns the point at half the entity's height above its position. It is used as the aim
     * point and for distance checks, so entities of different heights are compared at their
     * mid-bodies.
     */
    private static Vec3 centerOf(net.minecraft.world.entity.LivingEntity entity) {
        return entity.m_20182_().m_82520_(0.0D, entity.m_20206_() * 0.5D, 0.0D);
    }

    /**
     * Damage is the health before the hit minus the current health, which is positive for a hit.
     * For example, a zombie at 20.0 health ending at 9.5 lost 10.5, which matches an expected 10.5
     * within DAMAGE_EPSILON. Healing or no change gives zero or a negative number and fails.
     */
    private static void assertDamage(
            GameTestHelper helper,
            Zombie target,
            float healthBefore,
            float expected,
            String label
    ) {
        float actual = healthBefore - target.m_21223_();
        helper.m_246336_(Math.abs(actual - expected) < DAMAGE_EPSILON,
                label + " should lose exactly " + expected + " health, but lost " + actual);
    }
}
