/*
 * Game tests that check the per-tier numbers of the treasure items, then drive each treasure's
 * service, handler or entity in a live level. The first test only reads TreasureTierScaling
 * ladders. The ladder helpers turn each ladder into an array indexed by tier ordinal, and rising,
 * falling and nonDecreasing check its order. The other tests spawn players or zombies through
 * TreasureDualAbilityGameTests, build a tier stack from ModItems, activate the treasure and
 * inspect the resulting handler or entity state. Each of those tests clears the handler state and
 * entities it created in a finally block, so a failing check does not leave fixtures behind for
 * later tests.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.equipment.EquipmentProcCooldowns;
import com.teldavo.cultivation.cultivation.equipment.TreasureAbility;
import com.teldavo.cultivation.cultivation.equipment.TreasureAbilityService;
import com.teldavo.cultivation.cultivation.equipment.TreasureTierScaling;
import com.teldavo.cultivation.cultivation.talisman.TalismanManifestationType;
import com.teldavo.cultivation.entity.BindingRopeEntity;
import com.teldavo.cultivation.entity.FivePeaksSealEntity;
import com.teldavo.cultivation.entity.FivePeaksSealShape;
import com.teldavo.cultivation.entity.LiFireOrbEntity;
import com.teldavo.cultivation.entity.talisman.TalismanProjectileEntity;
import com.teldavo.cultivation.event.AzureFanGustHandler;
import com.teldavo.cultivation.event.FivePeaksSealHandler;
import com.teldavo.cultivation.event.TreasureMovementHelper;
import com.teldavo.cultivation.event.UnbreakableShieldOrbitHandler;
import com.teldavo.cultivation.item.equipment.TreasureStatTooltips;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.talisman.TalismanExecutionSource;
import com.teldavo.cultivation.talisman.TalismanProjectilePresentation;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * In-world contracts for the treasure tiers.
 *
 * <p>Every test drives the treasure system through its entry points - the
 * ability service and the entities it spawns - and cleans up its fixtures at
 * the end, reusing the helpers of {@link TreasureDualAbilityGameTests}.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class TreasureM1GameTests {

    /**
     * Every test in this class names this template and BATCH in its annotation, so all of them use
     * the same structure and batch.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";
    private static final String BATCH = "treasureM1Batch";

    /**
     * Private constructor: the class only holds static test methods and is never instantiated.
     */
    private TreasureM1GameTests() {
    }

    /**
     * Pure table check that reads every TreasureTierScaling ladder and builds a few seal plans
     * without spawning anything, so it needs no cleanup.
     */
    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = 100)
    public static void tierLaddersMatchTheRequirementAndStayMonotonic(GameTestHelper helper) {
        // Gourd restores 25/30/50/75/100%, fan launches 10 blocks at LOW and
        // 100 at IMMORTAL; shield ring, rope bind and seal size scale with tier.
        int[] gourd = new int[ItemTier.values().length];
        // Values are stored by ordinal, so index 0 is the first declared tier; the exact-value
        // checks below index positions 0 to 4.
        for (ItemTier tier : ItemTier.values()) {
            gourd[tier.ordinal()] = TreasureTierScaling.gourdRestorePercent(tier);
        }
        helper.m_246336_(
                gourd[0] == 25 && gourd[1] == 30 && gourd[2] == 50 && gourd[3] == 75 && gourd[4] == 100,
                "蘊靈葫蘆 must restore exactly 25/30/50/75/100 percent of the Qi ceiling");

        int[] fan = new int[ItemTier.values().length];
        for (ItemTier tier : ItemTier.values()) {
            fan[tier.ordinal()] = TreasureTierScaling.fanLaunchBlocks(tier);
        }
        // rising demands a strict increase at every step, so two equal neighbouring tiers fail
        // even when both ends are right.
        helper.m_246336_(fan[0] == 10 && fan[4] == 100 && rising(fan),
                "青風寶扇 must launch exactly 10 blocks at 下品 and 100 at 仙階");

        // Pins both ends of the ring, 2 at LOW and 6 at IMMORTAL, and requires strict growth
        // between them; with five tiers that forces the middle three to 3, 4 and 5.
        helper.m_246336_(
                TreasureTierScaling.shieldCount(ItemTier.LOW) == 2
                        && TreasureTierScaling.shieldCount(ItemTier.IMMORTAL) == 6
                        && rising(ladder(TreasureTierScaling::shieldCount)),
                "不壞盾's ring must grow with tier and never exceed the wire bound");
        // The bounds are in ticks: at 20 ticks per second, 1800 is the 90 seconds and 6000 the
        // five minutes named in the message.
        int[] shieldDuration = ladder(TreasureTierScaling::shieldDurationTicks);
        helper.m_246336_(
                shieldDuration[0] >= 1800 && shieldDuration[4] <= 6000 && rising(shieldDuration),
                "不壞盾 must last at least 90s at 下品 and at most five minutes at 仙階");

        // The two rope ladders run in opposite directions: bind length must rise strictly and
        // cooldown must fall strictly at every step.
        helper.m_246336_(
                rising(ladder(TreasureTierScaling::ropeBindTicks))
                        && falling(ladder(TreasureTierScaling::ropeCooldownTicks)),
                "縛妖索's bind must lengthen and its cooldown must shorten with tier");

        // The seal's ladder has a non-trivial shape: 下品 is tiny, 上品 is
        // exactly the five-peaks peak, and 仙階 is far larger.
        int[] sealSize = ladder(TreasureTierScaling::sealSizePermille);
        // Sizes are permille of the full peak: HIGH must be exactly 1000, the first tier below 500
        // and the last between 1501 and 2000, with rising forcing growth at every step in between.
        helper.m_246336_(
                sealSize[ItemTier.HIGH.ordinal()] == 1000
                        && sealSize[0] < 500
                        && sealSize[4] > 1500
                        && sealSize[4] <= 2_000
                        && rising(sealSize),
                "鎮岳印's peak must be tiny at 下品, exactly 五嶽鎮天's at 上品 and far larger at 仙階");
        // Builds a real plan at each tier's size with the same first two arguments used below;
        // every tier must stay within 12,000 blocks and have a non-empty bottom layer.
        for (ItemTier tier : ItemTier.values()) {
            FivePeaksSealShape.Plan plan =
                    FivePeaksSealShape.create(1_295_056_897, 0, TreasureTierScaling.sealSizePermille(tier));
            helper.m_246336_(plan.blocks().size() <= 12_000 && !plan.bottomBlocks().isEmpty(),
                    "Every 鎮岳印 tier must build a legal plan inside the shape cap: " + tier);
        }
        // The two-argument create uses the default size, and matching stableHash against the HIGH
        // plan ties that default to 1000 permille, so changing either the default or HIGH's value
        // breaks this check.
        FivePeaksSealShape.Plan spellPlan = FivePeaksSealShape.create(1_295_056_897, 0);
        FivePeaksSealShape.Plan highPlan = FivePeaksSealShape.create(
                1_295_056_897, 0, TreasureTierScaling.sealSizePermille(ItemTier.HIGH));
        helper.m_246336_(spellPlan.stableHash() == highPlan.stableHash(),
                "The default-size plan must stay bit-identical to 五嶽鎮天's historical peak");

        // The last tier may release at most 16 bolts; the damage and destruction multipliers may
        // repeat between neighbours, but nonDecreasing still needs the last tier above the first.
        helper.m_246336_(
                rising(ladder(TreasureTierScaling::fireOrbBoltCount))
                        && ladder(TreasureTierScaling::fireOrbBoltCount)[4] <= 16
                        && nonDecreasing(ladder(TreasureTierScaling::fireOrbDamageMultiplier))
                        && nonDecreasing(ladder(TreasureTierScaling::fireOrbDestructionMultiplier)),
                "離火珠's bolt count, damage and destruction must all rise with tier");
        // dashDamage returns float; ladderFloat widens those values to double so the double
        // overload of rising can compare them.
        helper.m_246336_(
                rising(ladderDouble(TreasureTierScaling::dashDistance))
                        && rising(ladderFloat(TreasureTierScaling::dashDamage)),
                "青龍刃's dash distance and damage must both rise with tier");

        // Tier-scaled cooldowns are read from the wielded stack's tier.
        ItemStack lowRope = tierStack("binding_demon_rope", ItemTier.LOW);
        // cooldownTicks takes a stack rather than a tier, so the two stacks from opposite ends of
        // the family must make it resolve the tier from the item itself.
        ItemStack immortalRope = tierStack("binding_demon_rope", ItemTier.IMMORTAL);
        // The LOW stack must give exactly the LOW ladder value, and the IMMORTAL stack a strictly
        // shorter cooldown than the LOW stack.
        helper.m_246336_(
                TreasureTierScaling.cooldownTicks(TreasureAbility.BINDING_DEMON_ROPE, lowRope)
                        == TreasureTierScaling.ropeCooldownTicks(ItemTier.LOW)
                        && TreasureTierScaling.cooldownTicks(TreasureAbility.BINDING_DEMON_ROPE, immortalRope)
                        < TreasureTierScaling.cooldownTicks(TreasureAbility.BINDING_DEMON_ROPE, lowRope),
                "Tier-scaled cooldowns must be resolved from the wielded stack, not the enum");

        // The tooltip must print every listed treasure's own tier numbers.
        TreasureAbility[] printed = {
                TreasureAbility.SPIRIT_NURTURING_GOURD,
                TreasureAbility.UNBREAKABLE_SHIELD_BASTION,
                TreasureAbility.BINDING_DEMON_ROPE,
                TreasureAbility.MOUNTAIN_SUPPRESSING_SEAL,
                TreasureAbility.LI_FIRE_ORB,
                TreasureAbility.AZURE_WIND_FAN,
                TreasureAbility.AZURE_DRAGON_GALE_DASH
        };
        // Seven abilities times every tier; a null line or one whose text is empty fails, and the
        // message names the ability's id.
        for (TreasureAbility ability : printed) {
            for (ItemTier tier : ItemTier.values()) {
                Component line = TreasureStatTooltips.line(ability, tier);
                helper.m_246336_(line != null && !line.getString().isEmpty(),
                        "Every reworked treasure must print its tier's numbers: " + ability.id());
            }
        }
        helper.m_177412_();
    }

    /**
     * Loops over the tiers with a single player: each round empties the Qi, activates a gourd of
     * that tier and compares the refill with that tier's percentage of the ceiling.
     */
    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 140)
    public static void gourdRestoresItsTierPercentageOfTheQiCeiling(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = TreasureDualAbilityGameTests.player(helper, level, "m1-gourd");
        try {
            CultivationData data = CultivationCapability.get(player).orElseThrow();
            // The Qi sea is set before the ceiling is read, and the ceiling must then be at least
            // 100 so ceiling / 100 below is at least 1.
            data.setAttrQiSea(2_000);
            long ceiling = data.getMaxQi();
            helper.m_246336_(ceiling >= 100L, "The gourd fixture needs a meaningful Qi ceiling");

            for (ItemTier tier : ItemTier.values()) {
                // Cleared every round so the previous tier's activation cannot leave a cooldown
                // that blocks this one.
                EquipmentProcCooldowns.clearOwnerForGameTest(player);
                // Consuming exactly the current amount empties the pool, so the reading after
                // activation equals the amount restored.
                data.consumeQi(data.getCurrentQi());
                ItemStack gourd = tierStack("spirit_nurturing_gourd", tier);
                TreasureAbilityService.ActivationResult result =
                        TreasureAbilityService.activate(player, TreasureAbility.SPIRIT_NURTURING_GOURD, gourd);
                // Computes ceiling * percent / 100 in two parts, whole hundreds plus remainder; a
                // ceiling of 2050 at 30 percent gives 20*30 + 50*30/100 = 600 + 15 = 615.
                long expected = (ceiling / 100L) * TreasureTierScaling.gourdRestorePercent(tier)
                        + (ceiling % 100L) * TreasureTierScaling.gourdRestorePercent(tier) / 100L;
                // A difference of one Qi is tolerated, so a share rounded another way still
                // passes; the message prints the tier with the expected and actual values.
                helper.m_246336_(result.success() && Math.abs(data.getCurrentQi() - expected) <= 1L,
                        "The gourd must restore its own tier's share: " + tier
                                + " expected " + expected + " got " + data.getCurrentQi());
            }
            helper.m_177412_();
        } finally {
            // Runs even when a check fails and removes the player through the shared helper.
            TreasureDualAbilityGameTests.cleanupPlayer(level, player);
        }
    }

    /**
     * Uses two zombies as owner and attacker and feeds hand-built events to onLivingAttack, so the
     * shield handler is exercised without a player or real combat.
     */
    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 140)
    public static void orbitShieldsEatOneHitEachAndThenStopBlocking(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        Zombie owner = zombie(helper, level, new BlockPos(5, 3, 6));
        Zombie attacker = zombie(helper, level, new BlockPos(8, 3, 6));
        try {
            ItemStack shield = tierStack("unbreakable_shield", ItemTier.LOW);
            int expected = TreasureTierScaling.shieldCount(ItemTier.LOW);
            // activate must report true, and the ring must hold exactly shieldCount(LOW), which
            // the first test pins at 2.
            helper.m_246336_(UnbreakableShieldOrbitHandler.activate(level, owner, shield)
                            && UnbreakableShieldOrbitHandler.remainingShields(owner) == expected,
                    "不滅壁壘 must raise exactly its tier's ring");

            // Re-activation RESETS the ring - it never accumulates past the cap.
            UnbreakableShieldOrbitHandler.activate(level, owner, shield);
            // A second activate on a full ring must leave the count at the tier value rather than
            // adding to it.
            helper.m_246336_(UnbreakableShieldOrbitHandler.remainingShields(owner) == expected,
                    "The ring must reset on re-cast and never accumulate");

            // Counts down from the ring size: with LOW's 2 shields, the first hit must leave 1 and
            // the second 0, and each event must be canceled.
            for (int hit = expected; hit > 0; hit--) {
                // Each event carries 9.0 damage attributed to the attacker zombie.
                LivingAttackEvent event = new LivingAttackEvent(owner,
                        level.m_269111_().m_269333_(attacker), 9.0F);
                UnbreakableShieldOrbitHandler.onLivingAttack(event);
                helper.m_246336_(event.isCanceled()
                                && UnbreakableShieldOrbitHandler.remainingShields(owner) == hit - 1,
                        "Each shield must cancel exactly one hit and then shatter");
            }
            // Once empty, the next hit must reach the body.
            LivingAttackEvent past = new LivingAttackEvent(owner,
                    level.m_269111_().m_269333_(attacker), 9.0F);
            // With the ring at zero, the handler must leave the event uncanceled and must not take
            // the count below zero.
            UnbreakableShieldOrbitHandler.onLivingAttack(past);
            helper.m_246336_(!past.isCanceled()
                            && UnbreakableShieldOrbitHandler.remainingShields(owner) == 0,
                    "An exhausted ring must stop intercepting instead of blocking forever");

            // A held-button re-cast against a full ring must be a free no-op.
            UnbreakableShieldOrbitHandler.activate(level, owner, shield);
            // Checked straight after raising a new ring: a full, fresh ring must report a refresh
            // with the same stack as a no-op.
            helper.m_246336_(UnbreakableShieldOrbitHandler.refreshWouldBeNoOp(owner, shield),
                    "A full, fresh ring must report the held-button re-cast as a free no-op");
            helper.m_177412_();
        } finally {
            // The owner's ring state is cleared before both zombies are removed, so no ring
            // outlives the test.
            UnbreakableShieldOrbitHandler.clear(owner);
            owner.m_146870_();
            attacker.m_146870_();
        }
    }

    /**
     * Launches a rope directly through its entity factory and ticks it by hand, so the result does
     * not pass through the activation service.
     */
    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 160)
    public static void bindingRopeWrapsTheFirstLegalBodyWithTierSlowness(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        Zombie owner = zombie(helper, level, new BlockPos(4, 3, 6));
        Zombie victim = zombie(helper, level, new BlockPos(9, 3, 6));
        try {
            victim.m_21195_(MobEffects.f_19597_);
            // HIGH's bind length. The effect read back later must have m_19564_ equal to 4 and
            // m_19557_ above bindTicks - 5, which leaves a few ticks of slack between binding and
            // the check.
            int bindTicks = TreasureTierScaling.ropeBindTicks(ItemTier.HIGH);
            Vec3 direction = victim.m_20191_().m_82399_().m_82546_(owner.m_146892_());
            // The victim stands five blocks further along x than the owner, and the launch
            // direction is derived from the two zombies' positions.
            BindingRopeEntity rope = BindingRopeEntity.launch(
                    level, owner, direction, 1.35D, 24.0D, bindTicks, 3.0F);
            helper.m_246336_(rope != null, "The rope must actually enter the world");

            // Drive the rope's own tick until it binds.
            for (int tick = 0; tick < 40 && rope.phase() != BindingRopeEntity.Phase.BOUND; tick++) {
                // At most 40 manual ticks, stopping as soon as the phase is BOUND; the check after
                // the loop fails if binding never happened.
                rope.m_8119_();
            }
            MobEffectInstance slow = victim.m_21124_(MobEffects.f_19597_);
            // The rope must be bound to this victim by id, and the victim must carry the effect
            // that was launched with bindTicks.
            helper.m_246336_(rope.phase() == BindingRopeEntity.Phase.BOUND
                            && rope.boundTargetId() == victim.m_19879_()
                            && slow != null
                            && slow.m_19564_() == 4
                            && slow.m_19557_() > bindTicks - 5,
                    "The rope must coil onto its victim and apply the tier's Slowness V");
            helper.m_177412_();
        } finally {
            owner.m_146870_();
            victim.m_146870_();
            // The rope variable is declared inside the try block, so cleanup searches the level
            // for ropes instead.
            clearRopes(level, helper);
        }
    }

    /**
     * Activates the seal through TreasureAbilityService with the zombie passed as the explicit
     * target, then inspects the single peak entity owned by the player.
     */
    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 160)
    public static void sealDropsOneTierSizedPeakOnTheLockedBody(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = TreasureDualAbilityGameTests.player(helper, level, "m1-seal");
        Zombie victim = zombie(helper, level, new BlockPos(9, 3, 6));
        try {
            CultivationData data = CultivationCapability.get(player).orElseThrow();
            // Gives the player a full Qi pool at a raised maximum before activation.
            fundCaster(data);
            // Turns the player's view onto the victim; see face.
            face(player, victim);
            ItemStack seal = tierStack("mountain_suppressing_seal", ItemTier.IMMORTAL);
            TreasureAbilityService.ActivationResult result =
                    TreasureAbilityService.activate(player, TreasureAbility.MOUNTAIN_SUPPRESSING_SEAL, seal, victim);
            // Only live seals whose owner matches this player are counted, so seals belonging to
            // other owners do not change the count.
            List<FivePeaksSealEntity> peaks = ownedSeals(level, player);
            helper.m_246336_(result.success() && peaks.size() == 1,
                    "鎮岳印 must deploy exactly one peak, not a five-peak formation; message="
                            + result.messageKey() + " peaks=" + peaks.size());
            FivePeaksSealEntity peak = peaks.get(0);
            int permille = TreasureTierScaling.sealSizePermille(ItemTier.IMMORTAL);
            // The single peak must use index 0 and start falling at tick 12, and both of its
            // damage values must be positive.
            helper.m_246336_(peak.sizePermille() == permille
                            && peak.peakIndex() == 0
                            && peak.fallStartTick() == 12
                            && peak.contactDamage() > 0.0F
                            && peak.fusionDamage() > 0.0F,
                    "The treasure peak must carry its tier size, central shape and own schedule");
            // The height of peak 0 at the IMMORTAL size must exceed 24, and the peak's position
            // must be within the 4.0 bound of the victim's.
            int height = FivePeaksSealShape.scaledPeakHeight(0, permille);
            helper.m_246336_(height > 24 && peak.m_20182_().m_82557_(victim.m_20182_()) < 4.0,
                    "仙階's peak must be taller than the spell's and land on the locked body");
            helper.m_177412_();
        } finally {
            // Seal state is cleared by the owner's id before the victim and the player are
            // removed.
            FivePeaksSealHandler.clearOwnerForGameTest(level, player.m_20148_());
            victim.m_146870_();
            TreasureDualAbilityGameTests.cleanupPlayer(level, player);
        }
    }

    /**
     * Builds a floor with a one-block step, then asks TreasureMovementHelper for dash destinations
     * in three cases: grounded toward the step, grounded aimed down, and airborne aimed up.
     */
    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 160)
    public static void dashClimbsALedgeAndIsLegalInMidAir(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        Zombie runner = zombie(helper, level, new BlockPos(3, 3, 6));
        try {
            // Floor at y=2 over x 1 to 22 and z 4 to 8; from x=6 a second layer at y=3 forms the
            // ledge, three blocks ahead of the runner's start at x=3.
            for (int x = 1; x <= 22; x++) {
                for (int z = 4; z <= 8; z++) {
                    helper.m_177245_(new BlockPos(x, 2, z), Blocks.f_50069_);
                    if (x >= 6) {
                        helper.m_177245_(new BlockPos(x, 3, z), Blocks.f_50069_);
                    }
                }
            }
            // Relative positions are converted before placing the runner at the block centre with
            // yaw -90, which is also what face computes for a target along +x.
            BlockPos start = helper.m_177449_(new BlockPos(3, 3, 6));
            runner.m_7678_(start.m_123341_() + 0.5D, start.m_123342_(), start.m_123343_() + 0.5D, -90.0F, 0.0F);
            // The grounded flag is set by hand so the grounded case is tested; the airborne case
            // below clears it again.
            runner.m_6853_(true);
            Vec3 forward = new Vec3(1.0D, 0.0D, 0.0D);
            // Dashes at HIGH distance along +x; the destination must lie more than six blocks
            // ahead and more than half a block higher, which means on top of the step.
            Vec3 climbed = TreasureMovementHelper.resolveTreasureDashDestination(
                    level, runner, forward, TreasureTierScaling.dashDistance(ItemTier.HIGH));
            helper.m_246336_(climbed != null && climbed.f_82479_ > runner.m_20185_() + 6.0D
                            && climbed.f_82480_ > runner.m_20186_() + 0.5D,
                    "A ground dash must climb the one-block ledge instead of stopping at it; destination="
                            + climbed + " from " + runner.m_20182_());

            // A downward-pitched grounded dash must NOT lose its horizontal
            // contract just because the look vector points at the floor.
            Vec3 downward = new Vec3(1.0D, -0.8D, 0.0D).m_82541_();
            // The normalised vector (1, -0.8, 0) points mostly at the floor, yet a grounded dash
            // must not end more than 0.05 below the start height.
            Vec3 flat = TreasureMovementHelper.resolveTreasureDashDestination(
                    level, runner, downward, TreasureTierScaling.dashDistance(ItemTier.LOW));
            helper.m_246336_(flat != null && flat.f_82480_ >= runner.m_20186_() - 0.05D,
                    "A grounded dash aimed downward must keep the horizontal contract; flat=" + flat);

            // An airborne dash still moves where the look points:
            // the destination may rise above the standing height.
            BlockPos airPos = helper.m_177449_(new BlockPos(3, 12, 6));
            // Moved up to relative y=12, well above the floor at y=2, and marked as not grounded.
            runner.m_7678_(airPos.m_123341_() + 0.5D, airPos.m_123342_(), airPos.m_123343_() + 0.5D, -90.0F, 0.0F);
            runner.m_6853_(false);
            Vec3 upward = new Vec3(1.0D, 0.85D, 0.0D).m_82541_();
            // At IMMORTAL distance along the normalised vector (1, 0.85, 0), the destination must
            // end more than two blocks above the airborne start.
            Vec3 climbing = TreasureMovementHelper.resolveTreasureDashDestination(
                    level, runner, upward, TreasureTierScaling.dashDistance(ItemTier.IMMORTAL));
            helper.m_246336_(climbing != null && climbing.f_82480_ > runner.m_20186_() + 2.0D,
                    "An airborne dash must be legal and must actually gain height; climbing="
                            + climbing + " from " + runner.m_20182_());
            helper.m_177412_();
        } finally {
            runner.m_146870_();
        }
    }

    /**
     * One zombie stands at relative x=9 and another at x=1; the player is turned toward the first,
     * and only that one may be given a ride.
     */
    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 160)
    public static void fanBooksATierSizedRideForEveryConeBody(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = TreasureDualAbilityGameTests.player(helper, level, "m1-fan");
        Zombie inCone = zombie(helper, level, new BlockPos(9, 3, 6));
        Zombie behind = zombie(helper, level, new BlockPos(1, 3, 6));
        try {
            // Ride bookings are cleared before and after the test, so a ride left by another test
            // cannot make isRiding true here.
            AzureFanGustHandler.clearForGameTest();
            CultivationData data = CultivationCapability.get(player).orElseThrow();
            fundCaster(data);
            face(player, inCone);
            ItemStack fan = tierStack("azure_wind_fan", ItemTier.IMMORTAL);
            TreasureAbilityService.ActivationResult result =
                    TreasureAbilityService.activate(player, TreasureAbility.AZURE_WIND_FAN, fan);
            // The expected ride is the launch distance divided by 3.2, rounded up and capped at
            // 40; at the 100 blocks the first test pins for IMMORTAL, 100 / 3.2 = 31.25 gives 32.
            int expectedTicks = Math.min(40,
                    (int) Math.ceil(TreasureTierScaling.fanLaunchBlocks(ItemTier.IMMORTAL) / 3.2D));
            int booked = AzureFanGustHandler.remainingRideTicks(inCone);
            // The booked count may equal the expected value or be one less; the message prints the
            // result key, both counts and whether the other zombie rides.
            helper.m_246336_(result.success()
                            && AzureFanGustHandler.isRiding(inCone)
                            && booked <= expectedTicks
                            && booked >= expectedTicks - 1
                            && !AzureFanGustHandler.isRiding(behind),
                    "The fan must carry only the bodies in front of it, for the tier's distance; message="
                            + result.messageKey() + " booked=" + booked + " expected=" + expectedTicks
                            + " behindRiding=" + AzureFanGustHandler.isRiding(behind));
            // The launched zombie's m_20094_ value must be positive after the gust.
            helper.m_246336_(inCone.m_20094_() > 0,
                    "The gale must set the bodies it launches alight");
            helper.m_177412_();
        } finally {
            AzureFanGustHandler.clearForGameTest();
            inCone.m_146870_();
            behind.m_146870_();
            TreasureDualAbilityGameTests.cleanupPlayer(level, player);
        }
    }

    /**
     * Launches a SUPREME orb directly through its entity factory, ticks it until it bursts, then
     * counts the bolts it leaves in the level.
     */
    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 200)
    public static void fireOrbBurstReleasesTheTierBoltCount(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        Zombie owner = zombie(helper, level, new BlockPos(5, 3, 6));
        Zombie victim = zombie(helper, level, new BlockPos(8, 3, 6));
        try {
            int bolts = TreasureTierScaling.fireOrbBoltCount(ItemTier.SUPREME);
            // The launch point is 0.4 above the owner's m_146892_ position, and the same point
            // later centres the bolt search.
            Vec3 origin = owner.m_146892_().m_82520_(0.0D, 0.4D, 0.0D);
            LiFireOrbEntity orb = LiFireOrbEntity.launch(level, owner, origin, bolts,
                    TreasureTierScaling.fireOrbDamageMultiplier(ItemTier.SUPREME),
                    TreasureTierScaling.fireOrbDestructionMultiplier(ItemTier.SUPREME));
            helper.m_246336_(orb != null && orb.boltCount() == bolts,
                    "The orb must carry its tier's bolt count into the world");
            // Drive the orb to its burst, then sweep the released bolts.
            double startY = orb.m_20186_();
            // At most 74 ticks, stopping once m_213877_ reports true; the orb must then be higher
            // than where it started.
            for (int tick = 0; tick < 74 && !orb.m_213877_(); tick++) {
                orb.m_8119_();
            }
            helper.m_246336_(orb.m_213877_() && orb.m_20186_() > startY,
                    "The orb must climb and then burst rather than hang in place");
            // Searches a box grown by 48 around the launch point and keeps only projectiles whose
            // m_19749_ is the owner, so bolts from other owners are ignored.
            List<TalismanProjectileEntity> released = level.m_6443_(
                    TalismanProjectileEntity.class,
                    new AABB(origin, origin).m_82400_(48.0D),
                    bolt -> bolt.m_19749_() == owner);
            // The count must match the tier's bolt count exactly; the message prints both numbers.
            helper.m_246336_(released.size() == bolts,
                    "The burst must release exactly the tier's homing bolt count: expected "
                            + bolts + " got " + released.size());
            // Each bolt must be homing, come from the SPELL source with the FIREBALL
            // manifestation, and resolve to the FIREBALL presentation.
            for (TalismanProjectileEntity bolt : released) {
                helper.m_246336_(bolt.homing()
                                && bolt.executionSource() == TalismanExecutionSource.SPELL
                                && bolt.manifestationType() == TalismanManifestationType.FIREBALL
                                && TalismanProjectilePresentation.resolve(
                                bolt.executionSource(), bolt.manifestationType())
                                == TalismanProjectilePresentation.FIREBALL,
                        "Every released bolt must be a SPELL-sourced native homing 火彈");
            }
            // The bolts are removed only after every one of them has been checked.
            for (TalismanProjectileEntity bolt : released) {
                bolt.m_146870_();
            }
            helper.m_177412_();
        } finally {
            owner.m_146870_();
            victim.m_146870_();
        }
    }

    // --- fixtures --------------------------------------------------------

    private interface IntLadder {
        /**
         * Shape of an int-valued TreasureTierScaling method, so a reference such as
         * TreasureTierScaling::shieldCount can be passed to ladder.
         */
        int at(ItemTier tier);
    }

    private interface DoubleLadder {
        /**
         * Same shape for double-valued methods such as dashDistance.
         */
        double at(ItemTier tier);
    }

    private interface FloatLadder {
        /**
         * Same shape for float-valued methods such as dashDamage, which ladderFloat widens.
         */
        float at(ItemTier tier);
    }

    /**
     * Calls the source once per tier and stores the result at that tier's ordinal, so the array
     * follows ItemTier's declaration order.
     */
    private static int[] ladder(IntLadder source) {
        int[] values = new int[ItemTier.values().length];
        for (ItemTier tier : ItemTier.values()) {
            values[tier.ordinal()] = source.at(tier);
        }
        return values;
    }

    private static double[] ladderDouble(DoubleLadder source) {
        double[] values = new double[ItemTier.values().length];
        for (ItemTier tier : ItemTier.values()) {
            values[tier.ordinal()] = source.at(tier);
        }
        return values;
    }

    /**
     * Float values widen exactly to double, so order checks on the result give the same answers as
     * on the floats.
     */
    private static double[] ladderFloat(FloatLadder source) {
        double[] values = new double[ItemTier.values().length];
        for (ItemTier tier : ItemTier.values()) {
            values[tier.ordinal()] = source.at(tier);
        }
        return values;
    }

    /**
     * Strictly increasing: any equal or lower neighbour fails, and arrays of length 0 or 1 pass.
     */
    private static boolean rising(int[] values) {
        for (int index = 1; index < values.length; index++) {
            if (values[index] <= values[index - 1]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Double overload with the same strict rule, used for the dash ladders.
     */
    private static boolean rising(double[] values) {
        for (int index = 1; index < values.length; index++) {
            if (values[index] <= values[index - 1]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Allows equal neighbours but never a drop, and the last value must exceed the first, so
     * {2,2,2,2,2} fails while {1,1,2,2,3} passes.
     */
    private static boolean nonDecreasing(int[] values) {
        for (int index = 1; index < values.length; index++) {
            if (values[index] < values[index - 1]) {
                return false;
            }
        }
        return values[values.length - 1] > values[0];
    }

    /**
     * Strictly decreasing mirror of rising; equal neighbours fail.
     */
    private static boolean falling(int[] values) {
        for (int index = 1; index < values.length; index++) {
            if (values[index] >= values[index - 1]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Looks up the family name in ModItems.ARTIFACT_ITEM_FAMILIES, then that tier's entry, and
     * wraps the item in a one-item stack; the family strings must match registered keys.
     */
    private static ItemStack tierStack(String family, ItemTier tier) {
        Item item = ModItems.ARTIFACT_ITEM_FAMILIES.get(family).get(tier).get();
        return new ItemStack(item);
    }

    /**
     * Delegates to the shared helper so zombies are created the same way as in
     * TreasureDualAbilityGameTests.
     */
    private static Zombie zombie(GameTestHelper helper, ServerLevel level, BlockPos relative) {
        return TreasureDualAbilityGameTests.zombie(helper, level, relative);
    }

    /**
     * Turns owner toward target using the difference of their m_146892_ positions: yaw is
     * atan2(-dx, dz) and pitch is minus atan2(dy, horizontal), both in degrees. A target along +x
     * (dx 1, dz 0) gives yaw -90, and a higher target gives a negative pitch.
     */
    private static void face(LivingEntity owner, LivingEntity target) {
        Vec3 toward = target.m_146892_().m_82546_(owner.m_146892_());
        double horizontal = Math.sqrt(toward.f_82479_ * toward.f_82479_ + toward.f_82481_ * toward.f_82481_);
        float yaw = (float) Math.toDegrees(Math.atan2(-toward.f_82479_, toward.f_82481_));
        float pitch = (float) -Math.toDegrees(Math.atan2(toward.f_82480_, horizontal));
        // Yaw is written through three members and pitch through two, so each stored copy holds
        // the same angle.
        owner.m_146922_(yaw);
        owner.m_5616_(yaw);
        owner.f_19859_ = yaw;
        owner.m_146926_(pitch);
        owner.f_19860_ = pitch;
    }

    /**
     * Raises the Qi sea to 5000 before reading getMaxQi, so current Qi is filled to the raised
     * maximum.
     */
    private static void fundCaster(CultivationData data) {
        data.setAttrQiSea(5_000);
        data.setCurrentQi(data.getMaxQi());
    }

    /**
     * Keeps the handler's tracked seals for which m_213877_ is false and whose ownerUuid equals
     * the player's m_20148_.
     */
    private static List<FivePeaksSealEntity> ownedSeals(ServerLevel level, ServerPlayer owner) {
        List<FivePeaksSealEntity> found = new ArrayList<>();
        for (FivePeaksSealEntity seal : FivePeaksSealHandler.trackedSeals(level)) {
            if (!seal.m_213877_() && owner.m_20148_().equals(seal.ownerUuid())) {
                found.add(seal);
            }
        }
        return found;
    }

    /**
     * Removes every rope inside a box from relative (-16, -16, -16) to (16, 32, 16), converted to
     * absolute positions; this box covers the rope test's zombies at relative x=4 and x=9.
     */
    private static void clearRopes(ServerLevel level, GameTestHelper helper) {
        for (BindingRopeEntity rope : level.m_45976_(BindingRopeEntity.class,
                new AABB(helper.m_177449_(new BlockPos(-16, -16, -16)),
                        helper.m_177449_(new BlockPos(16, 32, 16))))) {
            rope.m_146870_();
        }
    }
}
