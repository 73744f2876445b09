/*
 * Game tests drive Lightning Arc casts through three entry points and check the health changes,
 * chain hops, barrier stops and Qi balances that result. The entry points are the player
 * active-spell path in CastSpellPacket, LightningArcHandler.cast called with an explicit primary
 * target, and NpcSpellCaster. Each test builds its own fixture from the private helpers at the
 * bottom: a fake player with pinned cultivation stats, zombies centred on blocks, sect or shielded
 * NPCs, or a protection dome made from a core plate and a flag. Expected damage comes from
 * SpellScalingHelper.scaledDamageFloat with base values of 15.0, 10.5 and 7.35. Baselines are
 * recorded before each cast, and a finally block releases or quarantines whatever the test
 * spawned.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.Physique;
import com.teldavo.cultivation.cultivation.SpiritRoot;
import com.teldavo.cultivation.cultivation.qi.formation.FormationType;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.LightningArcHandler;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.network.CastSpellPacket;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.util.SpellScalingHelper;

import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * GameTests for the Lightning Arc cast transaction.
 *
 * <p>These tests assert world damage, chain behaviour, barrier interception and
 * the Qi transactions of Lightning Arc casts.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class LightningArcGameTests {
    /**
     * Tolerance for float health and shield comparisons. A loss within 0.025 of the expected value
     * passes, and a change smaller than 0.025 counts as no damage at all.
     */
    private static final float DAMAGE_EPSILON = 0.025F;

    /**
     * Private constructor, because the class holds only static test methods and helpers.
     */
    private LightningArcGameTests() {}

    /**
     * Fires Lightning Arc through the full active-spell path with 2 spell-power points. It checks
     * that the primary target loses exactly the scaled 15.0 base and that the caster's Qi drops by
     * exactly 8, from 40 to 32.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "lightningArcV1130Batch", m_177042_ = 40)
    public static void singleTargetUsesFullSpellMultiplierAndCostsEightQi(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // A yaw of -90 with pitch 0 points the caster along the z=8 row from x=3 toward the zombie
        // at x=10, so the crosshair ray reaches it.
        ServerPlayer caster = fakePlayer(helper, level, "00000000-0000-0000-0000-000000011301",
            "ArcSingle", new BlockPos(3, 3, 8), -90.0F, 0.0F);
        // Two spell-power points are meant to lift the scaled damage above the 15.0 base. The
        // first check guards this: with a multiplier of 1 the damage assertion could not show that
        // the multiplier was applied.
        CultivationData data = preparePlayerCaster(helper, caster, 2);
        Zombie target = spawnZombie(helper, level, new BlockPos(10, 3, 8), "single-target lightning-arc victim");
        float targetHealthBefore = target.m_21223_();
        // The baseline is read after preparePlayerCaster set Qi to 40, so a successful cast must
        // leave exactly 32.
        long qiBefore = data.getCurrentQi();
        // Computed before the cast from the caster's own state, so the expectation does not depend
        // on anything the cast changes.
        float expectedDamage = SpellScalingHelper.scaledDamageFloat(caster, Spell.LIGHTNING_ARC, 15.0F);
        try {
            helper.m_246336_(expectedDamage > 15.0F, "The fixture must provide a non-trivial full spell multiplier");
            helper.m_246336_(CastSpellPacket.tryExecuteActiveSpell(caster, Spell.LIGHTNING_ARC),
                "The formal active-spell path should execute Lightning Arc");
            assertDamage(helper, target, targetHealthBefore, expectedDamage, "Lightning Arc primary target");
            // Qi is a long and is compared exactly, with no tolerance; a cost of 7 or 9 fails.
            helper.m_246336_(data.getCurrentQi() == qiBefore - 8L,
                "A successful Lightning Arc cast must deduct exactly 8 Qi");
            helper.m_177412_();
        } finally {
            // Runs even when a check in the try body throws. The zombie gets m_146870_ and the
            // fake player is passed to quarantineFakePlayer.
            target.m_146870_();
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, caster);
        }
    }

    /**
     * Tests a three-hop chain where each hop lies within 5 blocks of the previous node. The
     * primary is at (8,8), the first hop 3 blocks along x at (11,8), and the second hop at (8,12),
     * 4 blocks from the primary and 5 from the first hop. Damage decays by a factor of 0.7 per
     * hop: 15.0, then 10.5, then 7.35.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "lightningArcV1130Batch", m_177042_ = 40)
    public static void threeTargetsTakeDecayingDamageExactlyOnce(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer caster = fakePlayer(helper, level, "00000000-0000-0000-0000-000000011302",
            "ArcChain", new BlockPos(3, 3, 8), -90.0F, 0.0F);
        // Zero spell-power points keep this caster's scaling separate from the single-target test;
        // the expectations below use the same caster, so they follow whatever multiplier results.
        preparePlayerCaster(helper, caster, 0);
        Zombie primary = spawnZombie(helper, level, new BlockPos(8, 3, 8), "lightning-arc primary target");
        Zombie firstHop = spawnZombie(helper, level, new BlockPos(11, 3, 8), "lightning-arc first hop");
        Zombie secondHop = spawnZombie(helper, level, new BlockPos(8, 3, 12), "lightning-arc second hop");
        // This control at (8,19) is 7 blocks from the second hop, 11 from the primary and about
        // 11.4 from the first hop, so no chain node is within 5 blocks of it.
        Zombie outsideRange = spawnZombie(helper, level, new BlockPos(8, 3, 19), "lightning-arc outside-range control");

        float primaryBefore = primary.m_21223_();
        float firstBefore = firstHop.m_21223_();
        float secondBefore = secondHop.m_21223_();
        float outsideBefore = outsideRange.m_21223_();
        try {
            // Calls the handler with an explicit primary target instead of relying on the caster's
            // aim. The returned CastResult supplies stopReason, nodes and targetHits for the
            // failure message.
            LightningArcHandler.CastResult result = LightningArcHandler.cast(caster, primary);
            helper.m_246336_(result.targetHits().size() == 3,
                "The chain fixture should resolve three target hits; stop=" + result.stopReason()
                    + ", nodes=" + result.nodes() + ", hits=" + result.targetHits());
            // A hit count of 3 alone could hide one zombie being hit twice. Requiring 3 distinct
            // target UUIDs rules that out.
            helper.m_246336_(result.targetHits().stream().map(LightningArcHandler.TargetHit::targetId).distinct().count() == 3L,
                "Each Lightning Arc chain target must have a unique UUID");
            // Each hop's expectation scales its own decayed base through the same caster, so the
            // 0.7 decay is checked after scaling rather than on raw numbers.
            assertDamage(helper, primary, primaryBefore,
                SpellScalingHelper.scaledDamageFloat(caster, Spell.LIGHTNING_ARC, 15.0F), "Lightning Arc primary target");
            assertDamage(helper, firstHop, firstBefore,
                SpellScalingHelper.scaledDamageFloat(caster, Spell.LIGHTNING_ARC, 10.5F),
                "Lightning Arc first hop");
            assertDamage(helper, secondHop, secondBefore,
                SpellScalingHelper.scaledDamageFloat(caster, Spell.LIGHTNING_ARC, 7.35F),
                "Lightning Arc second hop");
            // Checked by absolute difference, so any change of 0.025 or more, including healing,
            // fails.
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
     * Aims straight up with pitch -90 from (3,3,3), so no entity lies on the crosshair ray. The
     * cast must still report success, still cost exactly 8 Qi, and leave the zombie at (8,3,8)
     * untouched.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "lightningArcV1130Batch", m_177042_ = 40)
    public static void missedCastStillCostsEightQiAndDamagesNothing(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer caster = fakePlayer(helper, level, "00000000-0000-0000-0000-000000011303",
            "ArcMiss", new BlockPos(3, 3, 3), 0.0F, -90.0F);
        // Qi is reset to 40 here, so the miss must leave 32.
        CultivationData data = preparePlayerCaster(helper, caster, 0);
        Zombie offAxisControl = spawnZombie(helper, level, new BlockPos(8, 3, 8), "lightning-arc miss control");
        float healthBefore = offAxisControl.m_21223_();
        long qiBefore = data.getCurrentQi();
        try {
            helper.m_246336_(CastSpellPacket.tryExecuteActiveSpell(caster, Spell.LIGHTNING_ARC),
                "A targetless Lightning Arc should still execute as a paid cast");
            helper.m_246336_(data.getCurrentQi() == qiBefore - 8L,
                "A missed Lightning Arc must still deduct exactly 8 Qi");
            helper.m_246336_(Math.abs(offAxisControl.m_21223_() - healthBefore) < DAMAGE_EPSILON,
                "A target outside the upward crosshair ray must take no damage on a miss");
            helper.m_177412_();
        } finally {
            offAxisControl.m_146870_();
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, caster);
        }
    }

    /**
     * The sect master casts from x=3, and a same-sect disciple stands at x=10, 2 blocks past the
     * primary at x=8. The zombie at x=14 is 6 blocks from the primary but 4 from the disciple, so
     * only a hop through the ally could reach it.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "lightningArcV1130Batch", m_177042_ = 50)
    public static void sameSectTargetIsNeitherHitNorUsedAsJumpBoard(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData sectData = SectSavedData.get(level);
        BlockPos sectCenter = helper.m_177449_(new BlockPos(3, 3, 8));
        // The sect is created around the caster's own position. Both NPCs are then attached to
        // this single record, on the entity and in SectSavedData.
        SectSavedData.SectRecord sect = sectData.getOrCreateGeneratedSect(level, 113004L, sectCenter, false, 32);
        WanderingCultivatorEntity caster = createSectNpc(helper, level, sectData, sect, SectRole.MASTER, new BlockPos(3, 3, 8));
        Zombie primary = spawnZombie(helper, level, new BlockPos(8, 3, 8), "same-sect regression primary target");
        WanderingCultivatorEntity sameSect = createSectNpc(helper, level, sectData, sect, SectRole.OUTER_DISCIPLE, new BlockPos(10, 3, 8));
        Zombie behindAlly = spawnZombie(helper, level, new BlockPos(14, 3, 8), "same-sect jump-board control");
        float primaryBefore = primary.m_21223_();
        float allyBefore = sameSect.m_21223_();
        float behindBefore = behindAlly.m_21223_();
        try {
            // The CastResult is ignored; the test judges only by health changes.
            LightningArcHandler.cast(caster, primary);
            // Any strict loss passes here, because this test checks who is hit, not how much.
            helper.m_246336_(primary.m_21223_() < primaryBefore, "The direct hostile primary target should be hit");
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

    /**
     * Deploys a Personal Spirit Shield on an NPC, then casts at that NPC. The shield must absorb
     * exactly one scaled 15.0 hit while the body stays unchanged. The result must stop with
     * PERSONAL_SHIELD and no target hits, and the zombie at x=12, 4 blocks past the shield, must
     * not be reached.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "lightningArcV1130Batch", m_177047_ = 2L, m_177042_ = 50)
    public static void personalShieldConsumesOneHitAndEndsChain(GameTestHelper helper) {
        // Runs before any fixture is built; the shielded NPC created below is registered through
        // markFixture rather than a plain tag.
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity shielded = createShieldedNpc(helper, level, new BlockPos(8, 3, 8));
        Zombie trigger = spawnZombie(helper, level, new BlockPos(9, 3, 8), "personal-shield activation trigger");
        // Left null until spawned, so the finally block can skip entities that were never created
        // if an earlier check throws.
        Zombie caster = null;
        Zombie trailingTarget = null;
        try {
            // A melee setup hit activates the barrier before the cast.
            boolean setupDamageApplied = shielded.m_6469_(level.m_269111_().m_269333_(trigger), 4.0F);
            // The damage call must return false for the setup hit to count as absorbed by the
            // newly deployed shield.
            helper.m_246336_(!setupDamageApplied, "The setup hit should activate and be absorbed by Personal Spirit Shield");
            // The last barrier update must exist, be COMMITTED and hold at least one active block.
            // Otherwise the later shield measurements would describe no real barrier.
            PersonalSpiritShieldHandler.BarrierUpdateResult deployment = PersonalSpiritShieldHandler.lastBarrierUpdateForTest(shielded);
            helper.m_246336_(deployment != null
                && deployment.outcome() == PersonalSpiritShieldHandler.BarrierUpdateOutcome.COMMITTED
                && !deployment.activeBlocks().isEmpty(), "The shield fixture must commit real personal barrier blocks");
            // The trigger sits 1 block from the shielded NPC. It is removed before the cast so
            // that trailingTarget is the only nearby zombie left as a possible chain hop.
            trigger.m_146870_();
            // The NPC's combat Qi is set to zero while keeping its maximum. The shield baseline is
            // taken only after this.
            shielded.setCombatQiForGameTest(0L, shielded.getMaxQi());
            double shieldBefore = PersonalSpiritShieldHandler.shieldValueForTest(shielded);
            float bodyBefore = shielded.m_21223_();

            caster = spawnZombie(helper, level, new BlockPos(3, 3, 8), "shielded lightning-arc caster");
            trailingTarget = spawnZombie(helper, level, new BlockPos(12, 3, 8), "post-shield chain control");
            float trailingBefore = trailingTarget.m_21223_();
            // The zombie caster is also the scaling source here, matching the entity passed to
            // LightningArcHandler.cast below.
            float expectedConsumption = SpellScalingHelper.scaledDamageFloat(caster, Spell.LIGHTNING_ARC, 15.0F);
            LightningArcHandler.CastResult result = LightningArcHandler.cast(caster, shielded);
            helper.m_246336_(result.stopReason() == LightningArcHandler.StopReason.PERSONAL_SHIELD,
                "The authoritative Lightning Arc transaction must stop at Personal Spirit Shield");
            helper.m_246336_(result.targetHits().isEmpty(), "A barrier-first Lightning Arc transaction must not commit body target hits");
            // Consumption is measured as the drop in shield value. Two hits would roughly double
            // it and fail the 0.025 tolerance.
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
            // The shield is cleared before the NPC itself receives m_146870_.
            PersonalSpiritShieldHandler.clearShieldForTest(shielded);
            trigger.m_146870_();
            if (caster != null) caster.m_146870_();
            shielded.m_146870_();
            if (trailingTarget != null) trailingTarget.m_146870_();
        }
    }

    /**
     * The primary is at z=8 and the blocked target at z=13, exactly 5 blocks apart, which is in
     * chain range. The two wall blocks at z=10 are therefore the only thing that can stop that
     * hop.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "lightningArcV1130Batch", m_177042_ = 40)
    public static void twoBlockStoneWallPreventsChainJump(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        Zombie caster = spawnZombie(helper, level, new BlockPos(3, 3, 8), "wall-test lightning-arc caster");
        Zombie primary = spawnZombie(helper, level, new BlockPos(8, 3, 8), "wall-test primary target");
        Zombie behindWall = spawnZombie(helper, level, new BlockPos(8, 3, 13), "wall-test blocked target");
        BlockPos lowerWall = helper.m_177449_(new BlockPos(8, 3, 10));
        // The lower wall block and the one from lowerWall.m_7494_() form the two-block wall
        // between the primary and the target.
        level.m_7731_(lowerWall, Blocks.f_50069_.m_49966_(), 2);
        level.m_7731_(lowerWall.m_7494_(), Blocks.f_50069_.m_49966_(), 2);
        float primaryBefore = primary.m_21223_();
        float blockedBefore = behindWall.m_21223_();
        try {
            LightningArcHandler.cast(caster, primary);
            // The primary must still lose health, which shows the wall does not stop the cast
            // itself, only the hop beyond it.
            helper.m_246336_(primary.m_21223_() < primaryBefore, "The primary target before the wall should be hit");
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
     * Builds an immortal-tier sect protection dome around a core at (8,8). The caster stands
     * outside at x=15, 7 blocks from the core. The primary at x=10 and the chained zombie at
     * (8,10) are each 2 blocks from the core. The cast must stop at the dome, harm neither zombie,
     * and charge the dome's Qi exactly once.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "lightningArcV1130Batch", m_177042_ = 50)
    public static void externalCastStopsAtSectDomeAndConsumesQiOnce(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos corePos = helper.m_177449_(new BlockPos(8, 3, 8));
        BlockPos flagPos = helper.m_177449_(new BlockPos(8, 3, 6));
        FormationCorePlateBlockEntity core = prepareProtectionDome(helper, level, corePos, flagPos);
        Zombie caster = null;
        Zombie primary = null;
        Zombie chained = null;
        try {
            // A single flag with radius 4; the same 4 is passed as the array's last argument.
            Map<BlockPos, Integer> flagRadii = Map.of(flagPos, Integer.valueOf(4));
            helper.m_246336_(core.configureGeneratedSectArray("lightning-arc dome regression", flagRadii, 4),
                "The Lightning Arc protection-dome fixture should activate");
            helper.m_246336_(core.hasActiveFormation(FormationType.SECT_PROTECTION)
                    && SectProtectionDomeHandler.isDomeRegistered(core),
                "The fixture must expose a real registered sect-protection dome");
            caster = spawnZombie(helper, level, new BlockPos(15, 3, 8), "external lightning-arc dome caster");
            primary = spawnZombie(helper, level, new BlockPos(10, 3, 8), "dome-protected lightning-arc primary");
            chained = spawnZombie(helper, level, new BlockPos(8, 3, 10), "post-dome lightning-arc chain control");
            float primaryBefore = primary.m_21223_();
            float chainedBefore = chained.m_21223_();
            // The query segment runs from the caster's m_146892_ point to the primary's centre.
            Vec3 start = caster.m_146892_();
            Vec3 end = centerOf(primary);
            // The dome Qi baseline is taken before the query. The query's own charge and the
            // cast's charge are therefore both measured from this one value.
            long qiBeforeQuery = core.getCurrentQi();
            SectProtectionDomeHandler.BarrierHit query = SectProtectionDomeHandler.findSpellBarrier(
                level, caster, start, end);
            helper.m_246336_(query != null && query.dome() == core && !query.isPersonalShield(),
                "The pure Lightning Arc segment query must select the real sect dome");
            // A pure barrier query must leave dome Qi unchanged. Otherwise the cast's consumption
            // check below would also count the query's charge.
            helper.m_246336_(core.getCurrentQi() == qiBeforeQuery,
                "A pure sect-dome query must not consume formation Qi");
            ItemTier tier = core.getActiveFlagTier(FormationType.SECT_PROTECTION);
            helper.m_246336_(tier == ItemTier.IMMORTAL, "The dome fixture should retain its immortal flag tier");
            float attemptedDamage = SpellScalingHelper.scaledDamageFloat(caster, Spell.LIGHTNING_ARC, 15.0F);
            // The expected dome cost is the attempted damage times the tier's Qi-per-damage rate,
            // rounded up. For example, 15.0 damage at a rate of 1.5 gives ceil(22.5) = 23.
            long expectedQiCost = (long) Math.ceil(attemptedDamage
                * FormationType.SECT_PROTECTION.sectProtectionQiPerDamage(tier));

            LightningArcHandler.CastResult result = LightningArcHandler.cast(caster, primary);
            helper.m_246336_(result.stopReason() == LightningArcHandler.StopReason.SECT_DOME
                    && result.targetHits().isEmpty(),
                "An outside-to-inside cast must stop at the dome before any living hit; result=" + result);
            helper.m_246336_(Math.abs(primary.m_21223_() - primaryBefore) < DAMAGE_EPSILON,
                "The dome-protected primary body must take no Lightning Arc damage");
            helper.m_246336_(Math.abs(chained.m_21223_() - chainedBefore) < DAMAGE_EPSILON,
                "The chain must end at the dome before reaching a later inside target");
            long qiConsumed = qiBeforeQuery - core.getCurrentQi();
            // Requiring a positive value rules out a zero rate or zero damage passing by matching
            // a zero expectation.
            helper.m_246336_(qiConsumed == expectedQiCost && qiConsumed > 0L,
                "The selected dome contact must consume exactly one hit of formation Qi; expected "
                    + expectedQiCost + " but consumed " + qiConsumed);
        } finally {
            // The dome is deactivated before the entities are handled, in the finally block, even
            // when a check has thrown.
            core.deactivate();
            if (caster != null) caster.m_146870_();
            if (primary != null) primary.m_146870_();
            if (chained != null) chained.m_146870_();
        }
        // Reached only when the try body completed without throwing, and only after cleanup.
        helper.m_177412_();
    }

    /**
     * Puts a Lightning Arc NPC into time stasis and then asks NpcSpellCaster to cast. The attempt
     * must fail with the NPC's Qi and the target's health both unchanged.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "lightningArcV1130Batch", m_177042_ = 50)
    public static void timeStoppedNpcPreflightRejectsWithoutQiOrDamage(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity npc = createLightningArcNpc(helper, level, new BlockPos(3, 3, 8),
            "time-stopped Lightning Arc NPC");
        Zombie target = spawnZombie(helper, level, new BlockPos(8, 3, 8), "time-stopped NPC target");
        try {
            long qiBefore = npc.getCurrentQi();
            float healthBefore = target.m_21223_();
            // Both the stop call's result and isEntityStopped are checked. A false pass would
            // otherwise hide a fixture that never entered stasis.
            helper.m_246336_(TimeStasisHandler.stopEntity(npc, 100),
                "The NPC preflight fixture must enter authoritative time stasis");
            helper.m_246336_(TimeStasisHandler.isEntityStopped(npc),
                "The NPC must be stopped before its Lightning Arc cast attempt");

            // The NPC path goes through NpcSpellCaster.cast, whose preflight must reject the
            // attempt before any Qi is paid.
            boolean cast = NpcSpellCaster.cast(npc, Spell.LIGHTNING_ARC, target);
            helper.m_246336_(!cast, "A time-stopped NPC must fail Lightning Arc preflight");
            helper.m_246336_(npc.getCurrentQi() == qiBefore,
                "Rejected time-stopped NPC casting must not deduct Qi");
            helper.m_246336_(Math.abs(target.m_21223_() - healthBefore) < DAMAGE_EPSILON,
                "Rejected time-stopped NPC casting must not damage its target");
        } finally {
            // Stasis state is cleared before the NPC gets m_146870_.
            TimeStasisHandler.clearEntityRuntime(npc);
            npc.m_146870_();
            target.m_146870_();
        }
        helper.m_177412_();
    }

    /**
     * The NPC casts from outside a dome toward a target inside it, with a wall directly beside the
     * target. Preflight must allow the cast because the dome is met before the wall. The cast then
     * costs the NPC its normal amount and charges exactly one barrier hit to the dome.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "lightningArcV1130Batch", m_177042_ = 50)
    public static void npcPreflightAllowsDomeBeforeAdjacentWall(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos corePos = helper.m_177449_(new BlockPos(8, 3, 8));
        BlockPos flagPos = helper.m_177449_(new BlockPos(8, 3, 6));
        FormationCorePlateBlockEntity core = prepareProtectionDome(helper, level, corePos, flagPos);
        WanderingCultivatorEntity npc = null;
        Zombie target = null;
        try {
            Map<BlockPos, Integer> flagRadii = Map.of(flagPos, Integer.valueOf(4));
            helper.m_246336_(core.configureGeneratedSectArray("lightning-arc NPC preflight dome", flagRadii, 4),
                "The NPC preflight dome fixture should activate");
            helper.m_246336_(core.hasActiveFormation(FormationType.SECT_PROTECTION)
                    && SectProtectionDomeHandler.isDomeRegistered(core),
                "The NPC preflight fixture must expose a real registered dome");
            npc = createLightningArcNpc(helper, level, new BlockPos(15, 3, 8),
                "external Lightning Arc preflight NPC");
            target = spawnZombie(helper, level, new BlockPos(10, 3, 8), "dome-inside NPC preflight target");
            // The wall at x=11 and the block from m_7494_() lie between the NPC at x=15 and the
            // target at x=10, directly beside the target.
            BlockPos lowerWall = helper.m_177449_(new BlockPos(11, 3, 8));
            level.m_7731_(lowerWall, Blocks.f_50069_.m_49966_(), 2);
            level.m_7731_(lowerWall.m_7494_(), Blocks.f_50069_.m_49966_(), 2);
            float healthBefore = target.m_21223_();
            long npcQiBefore = npc.getCurrentQi();
            long domeQiBefore = core.getCurrentQi();
            SectProtectionDomeHandler.BarrierHit query = SectProtectionDomeHandler.findSpellBarrier(
                level, npc, npc.m_146892_(), centerOf(target));
            // Coming from x=15, the wall spans x from 11 to 12. A dome contact with x greater than
            // 12 is therefore met before the wall.
            helper.m_246336_(query != null && query.dome() == core
                    && query.hitPos().f_82479_ > lowerWall.m_123341_() + 1.0,
                "The dome boundary must be encountered before the immediately adjacent inside wall");
            // This must hold before the cast, so the later consumption check measures only the
            // cast's one barrier hit.
            helper.m_246336_(core.getCurrentQi() == domeQiBefore,
                "NPC preflight's pure dome query must not consume formation Qi");
            // The preflight query is checked on its own before the real cast, so a failure points
            // at preflight rather than execution.
            helper.m_246336_(NpcSpellCaster.canCastAtTarget(npc, Spell.LIGHTNING_ARC, target),
                "NPC preflight must allow a dome contact that occurs before the inside wall");

            boolean cast = NpcSpellCaster.cast(npc, Spell.LIGHTNING_ARC, target);
            helper.m_246336_(cast, "The NPC Lightning Arc cast must execute when the dome precedes the wall");
            helper.m_246336_(Math.abs(target.m_21223_() - healthBefore) < DAMAGE_EPSILON,
                "The dome-inside target body must remain unharmed");
            // Read after the cast; spellCost gives the NPC's own Lightning Arc cost, which need
            // not be the player's 8.
            long expectedNpcCost = NpcSpellCaster.spellCost(npc, Spell.LIGHTNING_ARC);
            helper.m_246336_(npc.getCurrentQi() == npcQiBefore - expectedNpcCost,
                "An allowed NPC cast must deduct its normal Lightning Arc Qi cost exactly once");
            ItemTier tier = core.getActiveFlagTier(FormationType.SECT_PROTECTION);
            helper.m_246336_(tier == ItemTier.IMMORTAL, "The NPC preflight dome should retain its immortal flag tier");
            // Scaled from the NPC caster, which is the entity whose arc strikes the dome.
            float attemptedDamage = SpellScalingHelper.scaledDamageFloat(npc, Spell.LIGHTNING_ARC, 15.0F);
            long expectedDomeQi = (long) Math.ceil(attemptedDamage
                * FormationType.SECT_PROTECTION.sectProtectionQiPerDamage(tier));
            long domeQiConsumed = domeQiBefore - core.getCurrentQi();
            helper.m_246336_(domeQiConsumed == expectedDomeQi && domeQiConsumed > 0L,
                "The dome-first NPC cast must consume exactly one barrier hit; expected "
                    + expectedDomeQi + " but consumed " + domeQiConsumed);
        } finally {
            core.deactivate();
            if (npc != null) npc.m_146870_();
            if (target != null) target.m_146870_();
        }
        helper.m_177412_();
    }

    /**
     * Gets a fake player for a fixed UUID and name from FakePlayerFactory. Three reset calls run
     * before the player is placed at the centre of the local block, offset by 0.5 on x and z. The
     * yaw is applied again through m_5616_ and m_5618_. Each test passes its own UUID, so the fake
     * players do not collide.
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
     * Pins every cultivation attribute to zero except spell power, with no spirit root and a
     * mortal body. Current Qi is set to 40. Without cultivation data it records a failure and
     * throws, so the test never continues with null data.
     */
    private static CultivationData preparePlayerCaster(GameTestHelper helper, ServerPlayer player, int spellPowerPoints) {
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) {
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
     * Creates a zombie centred on the local block and gives it the m_21557_(true) and m_20049_ tag
     * calls. Spawning must commit, or the test fails with the given label. When creation returns
     * null, a failure is recorded and an exception stops the test.
     */
    private static Zombie spawnZombie(GameTestHelper helper, ServerLevel level, BlockPos localPos, String label) {
        Zombie zombie = EntityType.f_20501_.m_20615_(level);
        if (zombie == null) {
            helper.m_177284_("Expected " + label + " to be creatable");
            throw new IllegalStateException("Could not create " + label);
        }
        BlockPos pos = helper.m_177449_(localPos);
        zombie.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.0F, 0.0F);
        zombie.m_21557_(true);
        zombie.m_20049_("teldavo_gametest:lightning_arc_zombie");
        zombie.m_20095_();
        helper.m_246336_(level.m_7967_(zombie),
            "Lightning Arc fixture spawn transaction must commit for " + label);
        return zombie;
    }

    /**
     * Assigns sect membership on the entity before spawning. It registers the NPC with
     * SectSavedData after spawning, using the same sect id, role and position.
     */
    private static WanderingCultivatorEntity createSectNpc(GameTestHelper helper, ServerLevel level, SectSavedData data,
            SectSavedData.SectRecord sect, SectRole role, BlockPos localPos) {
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
     * Builds a shielded NPC at a forced realm through the spawn setup call m_6518_. The NPC is
     * made ephemeral, learns Personal Spirit Shield, and gets 5,000 current and maximum combat Qi.
     * It is then marked as a helper fixture and spawned. Both the spawn and the learned spell are
     * checked.
     */
    private static WanderingCultivatorEntity createShieldedNpc(GameTestHelper helper, ServerLevel level,
            BlockPos localPos) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        if (npc == null) {
            helper.m_177284_("Expected shielded Lightning Arc NPC to be creatable");
            throw new IllegalStateException("Could not create shielded NPC");
        }
        BlockPos pos = helper.m_177449_(localPos);
        CompoundTag forcedRealm = new CompoundTag();
        // The realm id travels in the compound tag passed as the last argument of m_6518_.
        forcedRealm.m_128359_("forcedRealmId", Realm.BODY_INTEGRATION.id());
        npc.m_6518_(level, level.m_6436_(pos), MobSpawnType.SPAWN_EGG, null, forcedRealm);
        npc.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.0F, 0.0F);
        npc.m_21557_(true);
        npc.makeEphemeralForGameTest();
        npc.forceLearnSpellForGameTest(Spell.PERSONAL_SPIRIT_SHIELD);
        npc.setCombatQiForGameTest(5_000L, 5_000L);
        GameTestEntityIsolationHooks.markFixture(helper, npc, "teldavo_gametest:lightning_arc_shield_npc");
        helper.m_246336_(level.m_7967_(npc),
            "The Lightning Arc shield fixture spawn transaction must commit");
        helper.m_246336_(npc.getSpellIds().contains(Spell.PERSONAL_SPIRIT_SHIELD.id()),
            "The shield fixture must know Personal Spirit Shield");
        return npc;
    }

    /**
     * Places the immortal core plate and the sect-protection flag, each through placeSupported,
     * then reads the block entity at the core position. If that is not a
     * FormationCorePlateBlockEntity, a failure is recorded and an exception stops the test.
     */
    private static FormationCorePlateBlockEntity prepareProtectionDome(GameTestHelper helper, ServerLevel level,
            BlockPos corePos, BlockPos flagPos) {
        placeSupported(level, corePos, ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_());
        placeSupported(level, flagPos, ModBlocks.IMMORTAL_SECT_PROTECTION_FLAG.get().m_49966_());
        BlockEntity blockEntity = level.m_7702_(corePos);
        if (blockEntity instanceof FormationCorePlateBlockEntity core) {
            return core;
        }
        helper.m_177284_("Expected a formation core block entity for Lightning Arc dome coverage");
        throw new IllegalStateException("Missing Lightning Arc formation core block entity");
    }

    /**
     * Same realm and spawn setup as the shielded NPC, but with a plain tag instead of markFixture
     * and with Lightning Arc as the forced spell. The spell and 5,000 Qi are applied after
     * m_7967_, and the spawn result is not checked here.
     */
    private static WanderingCultivatorEntity createLightningArcNpc(GameTestHelper helper, ServerLevel level,
            BlockPos localPos, String label) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        if (npc == null) {
            helper.m_177284_("Expected " + label + " to be creatable");
            throw new IllegalStateException("Could not create " + label);
        }
        BlockPos pos = helper.m_177449_(localPos);
        CompoundTag forcedRealm = new CompoundTag();
        forcedRealm.m_128359_("forcedRealmId", Realm.BODY_INTEGRATION.id());
        npc.m_6518_(level, level.m_6436_(pos), MobSpawnType.SPAWN_EGG, null, forcedRealm);
        npc.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.0F, 0.0F);
        npc.m_21557_(true);
        npc.m_20049_("teldavo_gametest:lightning_arc_caster_npc");
        level.m_7967_(npc);
        npc.forceLearnSpellForGameTest(Spell.LIGHTNING_ARC);
        npc.setCombatQiForGameTest(5_000L, 5_000L);
        return npc;
    }

    /**
     * Sets the block at pos.m_7495_() before placing the requested state at pos; both calls use
     * flag 2.
     */
    private static void placeSupported(ServerLevel level, BlockPos pos, BlockState state) {
        level.m_7731_(pos.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
        level.m_7731_(pos, state, 2);
    }

    /**
     * Offsets the entity's position upward by half of m_20206_. The dome tests use this point as
     * the end of their barrier query segment.
     */
    private static Vec3 centerOf(LivingEntity entity) {
        return entity.m_20182_().m_82520_(0.0, entity.m_20206_() * 0.5, 0.0);
    }

    /**
     * Computes the loss as before minus the current reading. It passes when the loss is within
     * 0.025 of the expected value; for example, an expected 10.5 with an actual 10.49 passes. The
     * message reports both values.
     */
    private static void assertDamage(GameTestHelper helper, Zombie target, float healthBefore, float expected, String label) {
        float actual = healthBefore - target.m_21223_();
        helper.m_246336_(Math.abs(actual - expected) < DAMAGE_EPSILON,
            label + " should lose exactly " + expected + " health, but lost " + actual);
    }
}
