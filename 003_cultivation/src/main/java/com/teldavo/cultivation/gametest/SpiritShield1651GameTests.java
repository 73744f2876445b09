/*
 * Game tests for the personal spirit shield. Each test builds a fixture in which a fake target
 * player holds a 40-point shield. It then sends projectile impact events, barrier-block collisions
 * or real damage at that target and checks the resulting shield and health values. The fixture is
 * a closeable record used in try-with-resources, so the shield and both players are cleaned up
 * even when a check throws. The pass log line is written only after that cleanup. Barrier tests
 * place a shield block and claim it for the target before any projectile meets it.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.QingqiuFoxfireEntity;
import com.teldavo.cultivation.entity.TeldavoFireballEntity;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.Snowball;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SpiritShield1651GameTests {
    private SpiritShield1651GameTests() {
    }

    /**
     * Bundles the helper with both players so close() can undo everything that fixture() set up.
     */
    private record Fixture(GameTestHelper helper, ServerPlayer target, ServerPlayer attacker)
            implements AutoCloseable {
        @Override
        public void close() {
            // The target's shield is cleared before either player is removed, and the attacker is
            // cleaned up before the target.
            PersonalSpiritShieldHandler.clearShieldForTest(target);
            MirrorWaterCloneGameTestSupport.cleanupPlayer(helper.m_177100_(), attacker);
            MirrorWaterCloneGameTestSupport.cleanupPlayer(helper.m_177100_(), target);
        }
    }

    /**
     * The target is created at (8, 4, 8) and the attacker at (8, 4, 2), with the same id used in
     * both names. The four hits leave the target at full health with a shield of 4 × 20 − 4 × 10 =
     * 40.
     */
    private static Fixture fixture(GameTestHelper helper, int id) {
        ServerLevel level = MirrorWaterCloneGameTestSupport.prepare(helper);
        // Target and attacker take the two consecutive numbers 165100 + 2·id and 165101 + 2·id.
        // For id 1 these are 165102 and 165103, so the seven tests never share a player id.
        ServerPlayer target = MirrorWaterCloneGameTestFixtures.fakePlayer(helper, level,
                String.format("00000000-0000-0000-0000-%012d", 165100 + id * 2), "ShieldTarget" + id,
                new BlockPos(8, 4, 8), 0f);
        ServerPlayer attacker = MirrorWaterCloneGameTestFixtures.externalCaster(helper, level,
                String.format("00000000-0000-0000-0000-%012d", 165101 + id * 2), "ShieldSource" + id,
                new BlockPos(8, 4, 2));
        CultivationData data = MirrorWaterCloneGameTestFixtures.preparePlayerFoundation(helper, target, 100L,
                Spell.PERSONAL_SPIRIT_SHIELD);
        // Health is raised to 200 here, so every later check can compare against 200 or a value
        // derived from it.
        target.m_21051_(Attributes.f_22276_).m_22100_(200D);
        target.m_21153_(200f);
        target.f_19802_ = 0;
        // The field is cleared again before each of the four hits, not only once, so every hit
        // starts from the same zero value.
        for (int hit = 0; hit < 4; ++hit) {
            target.f_19802_ = 0;
            target.m_6469_(SpellDamageSourceHelper.directSpell(attacker), 10f);
        }
        // Qi is set to zero only after the hits, so it does not feed the four hits that build the
        // 40-point shield.
        data.setCurrentQi(0L);
        helper.m_246336_(PersonalSpiritShieldHandler.shieldValueForTest(target) == 40D,
                "Four actual hits each buy 20 shield and consume 10, leaving 40");
        return new Fixture(helper, target, attacker);
    }

    /**
     * Writes a log line with the given name before finishing the test. Callers invoke it after the
     * try block, so cleanup has already run.
     */
    private static void pass(GameTestHelper helper, String name) {
        TeldavoCultivationMod.LOGGER.info("VERIFIED_TEST_PASS {}", name);
        helper.m_177412_();
    }

    /**
     * An impact notification alone must leave the shield at 40. Real damage of 31 then costs
     * exactly 31 shield: 40 − 31 = 9, with health still 200.
     */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "spiritShield1651")
    public static void shield1651UnknownImpactWaitsForActualDamage(GameTestHelper helper) {
        try (Fixture f = fixture(helper, 1)) {
            Snowball shot = new Snowball(helper.m_177100_(), f.attacker());
            ProjectileImpactEvent event = new ProjectileImpactEvent(shot, new EntityHitResult(f.target()));
            // The handler is called directly with a hand-built event rather than through a real
            // collision.
            PersonalSpiritShieldHandler.onProjectileImpact(event);
            helper.m_246336_(!event.isCanceled() && !shot.m_213877_()
                    && PersonalSpiritShieldHandler.shieldValueForTest(f.target()) == 40D,
                    "Impact notification cannot invent damage or erase the native payload");
            // Damage is applied with a source built from the snowball and the attacker, so the
            // shield sees the projectile's real amount.
            f.target().m_6469_(helper.m_177100_().m_269111_().m_269390_(shot, f.attacker()), 31f);
            helper.m_246336_(Math.abs(PersonalSpiritShieldHandler.shieldValueForTest(f.target()) - 9D) < 0.001D
                    && f.target().m_21223_() == 200f && !shot.m_213877_(),
                    "Actual 31 damage costs 31 shield without commandeering projectile lifetime");
            shot.m_146870_();
        }
        pass(helper, "shield1651unknownimpactwaitsforactualdamage");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "spiritShield1651")
    public static void shield1651UnknownPayloadOverflowReachesBody(GameTestHelper helper) {
        try (Fixture f = fixture(helper, 2)) {
            Snowball shot = new Snowball(helper.m_177100_(), f.attacker());
            PersonalSpiritShieldHandler.onProjectileImpact(new ProjectileImpactEvent(shot,
                    new EntityHitResult(f.target())));
            // The earlier impact call must not have charged anything, otherwise the shield would
            // hold less than 40 here.
            f.target().m_6469_(helper.m_177100_().m_269111_().m_269390_(shot, f.attacker()), 75f);
            helper.m_246336_(PersonalSpiritShieldHandler.shieldValueForTest(f.target()) == 0D
                    && Math.abs(f.target().m_21223_() - 165f) < 0.01D && !shot.m_213877_(),
                    "Unknown 75-point payload absorbs 40 and forwards 35, never a guessed 6");
            shot.m_146870_();
        }
        pass(helper, "shield1651unknownpayloadoverflowreachesbody");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "spiritShield1651")
    public static void shield1651HiddenBlockUsesArrowVelocity(GameTestHelper helper) {
        try (Fixture f = fixture(helper, 3)) {
            // The barrier block position is taken from the target's position with the arguments 0,
            // 1, −2, and is then claimed for the target.
            BlockPos pos = f.target().m_20183_().m_7918_(0, 1, -2);
            helper.m_177100_().m_7731_(pos, ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get().m_49966_(), 3);
            PersonalSpiritShieldHandler.claimBarrierBlockForGameTest(f.target(), pos);
            Arrow shot = new Arrow(helper.m_177100_(), f.attacker());
            // Base damage 10 with velocity (0, 0, 3) gives speed 3. The block therefore charges
            // ceil(3 × 10) = 30, leaving 40 − 30 = 10.
            shot.m_36781_(10D);
            shot.m_20334_(0D, 0D, 3.0D);
            BlockState state = ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get().m_49966_();
            // The block's collision callback is called directly with a hit on the north face of
            // the barrier at its center.
            state.m_60734_().m_5581_(helper.m_177100_(), state,
                    new BlockHitResult(Vec3.m_82512_(pos), Direction.NORTH, pos, false), shot);
            helper.m_246336_(Math.abs(PersonalSpiritShieldHandler.shieldValueForTest(f.target()) - 10D) < 0.001D,
                    "Hidden block charges ceil(3 speed * 10 damage), not base damage or one point");
            shot.m_146870_();
        }
        pass(helper, "shield1651hiddenblockusesarrowvelocity");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "spiritShield1651")
    public static void shield1651UnknownPassageIsPersonalOnly(GameTestHelper helper) {
        try (Fixture f = fixture(helper, 4)) {
            BlockPos pos = f.target().m_20183_().m_7918_(0, 1, -2);
            helper.m_177100_().m_7731_(pos, ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get().m_49966_(), 3);
            PersonalSpiritShieldHandler.claimBarrierBlockForGameTest(f.target(), pos);
            Snowball shot = new Snowball(helper.m_177100_(), f.attacker());
            // An unknown carrier such as a snowball must be refused passage by both checks while
            // the claimed barrier stands.
            helper.m_246336_(!PersonalSpiritShieldHandler.entityMayPassPersonalShield(helper.m_177100_(), pos, shot)
                    && !PersonalSpiritShieldHandler.projectileMayPassPersonalShield(helper.m_177100_(), pos, shot),
                    "1677: unknown carriers hit the real shield block and retain their native callback");
            // The claimed position is overwritten with another block. The target's claim still
            // exists, but both checks must go on refusing passage.
            helper.m_177100_().m_7731_(pos, Blocks.f_50069_.m_49966_(), 3);
            helper.m_246336_(!PersonalSpiritShieldHandler.entityMayPassPersonalShield(helper.m_177100_(), pos, shot)
                    && !PersonalSpiritShieldHandler.projectileMayPassPersonalShield(helper.m_177100_(), pos, shot),
                    "Stale personal claim cannot grant passage through another block");
            shot.m_146870_();
        }
        pass(helper, "shield1651unknownpassageispersonalonly");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "spiritShield1651")
    public static void shield1651FoxfireRetainsNativeBarrierAuthority(GameTestHelper helper) {
        try (Fixture f = fixture(helper, 5)) {
            // The foxfire is launched from the attacker with direction (0, 0, 1) and a payload of
            // 30.
            QingqiuFoxfireEntity shot = QingqiuFoxfireEntity.launchBarrage(helper.m_177100_(), f.attacker(),
                    f.attacker().m_146892_(), new Vec3(0D, 0D, 1D), 30f);
            helper.m_246336_(shot != null, "Actual barrage carrier created");
            // Foxfire must not be covered by the generic sweep, so its own barrier handling
            // decides the charge.
            helper.m_246336_(!PersonalSpiritShieldHandler.usesGenericPhysicalShieldSweepForGameTest(shot),
                    "Generic six-point sweep cannot preempt foxfire's exact native barrier payment");
            ProjectileImpactEvent event = new ProjectileImpactEvent(shot, new EntityHitResult(f.target()));
            // The event must neither cancel nor remove the foxfire, and the shield must stay at
            // 40.
            PersonalSpiritShieldHandler.onProjectileImpact(event);
            helper.m_246336_(!event.isCanceled() && !shot.m_213877_()
                    && PersonalSpiritShieldHandler.shieldValueForTest(f.target()) == 40D,
                    "Impact event preserves native foxfire collision and afterglow transaction");
            shot.m_146870_();
        }
        pass(helper, "shield1651foxfireretainsnativebarrierauthority");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "spiritShield1651")
    public static void shield1651FoxfirePhysicalContactPaysNativeDamage(GameTestHelper helper) {
        try (Fixture f = fixture(helper, 6)) {
            BlockPos pos = f.target().m_20183_().m_7918_(0, 1, -2);
            helper.m_177100_().m_7731_(pos, ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get().m_49966_(), 3);
            PersonalSpiritShieldHandler.claimBarrierBlockForGameTest(f.target(), pos);
            // The foxfire starts 2 blocks on the attacker's side of the barrier center and moves 4
            // per step. A single step therefore carries it into the barrier.
            QingqiuFoxfireEntity shot = QingqiuFoxfireEntity.launchBarrage(helper.m_177100_(), f.attacker(),
                    Vec3.m_82512_(pos).m_82520_(0D, 0D, -2D), new Vec3(0D, 0D, 4D), 30f);
            helper.m_246336_(shot != null, "Actual moving foxfire created");
            // One step is run by hand. The foxfire should meet the claimed barrier during this one
            // call.
            shot.m_8119_();
            // Unlike the other tests, this checks that the shot flag is now true. The 30-point
            // payload is paid once, leaving 40 − 30 = 10, and health is untouched.
            helper.m_246336_(shot.m_213877_()
                    && Math.abs(PersonalSpiritShieldHandler.shieldValueForTest(f.target()) - 10D) < 0.001D
                    && f.target().m_21223_() == 200f,
                    "Native flight into hidden block pays full 30-point payload exactly once");
            shot.m_146870_();
        }
        pass(helper, "shield1651foxfirephysicalcontactpaysnativedamage");
    }

    /**
     * Test-only subclass that exposes the fireball's protected hit handling through impact(), so a
     * test can trigger it directly.
     */
    private static final class ImpactFireball extends TeldavoFireballEntity {
        ImpactFireball(ServerPlayer owner) {
            // Built on the owner's level with direction (0, 0, 1) and a final argument of 1.
            super(owner.m_9236_(), owner, 0D, 0D, 1D, 1);
        }

        void impact(BlockHitResult hit) {
            m_6532_(hit);
        }
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "spiritShield1651")
    public static void shield1651FireballExplosionPaysInsteadOfBeingErased(GameTestHelper helper) {
        try (Fixture f = fixture(helper, 7)) {
            BlockPos pos = f.target().m_20183_().m_7918_(0, 1, -2);
            helper.m_177100_().m_7731_(pos, ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get().m_49966_(), 3);
            PersonalSpiritShieldHandler.claimBarrierBlockForGameTest(f.target(), pos);
            ImpactFireball shot = new ImpactFireball(f.attacker());
            // An extra damage of 34 sets the amount the explosion must charge. 40 − 34 = 6, which
            // differs clearly from the 40 − 12 = 28 left by the block's own 12-point estimate.
            shot.setExtraDamage(34);
            shot.m_146884_(Vec3.m_82512_(pos));
            BlockHitResult hit = new BlockHitResult(shot.m_20182_(), Direction.NORTH, pos, false);
            ProjectileImpactEvent event = new ProjectileImpactEvent(shot, hit);
            // The Forge event comes first and must leave the fireball alive. Otherwise the impact
            // call below would have no real explosion to settle.
            PersonalSpiritShieldHandler.onProjectileImpact(event);
            helper.m_246336_(!event.isCanceled() && !shot.m_213877_(),
                    "Forge notification must leave the real fireball explosion alive");
            // The fireball's own hit handling runs the explosion. The explosion alone must charge
            // the shield once, leaving 6 with health still at 200.
            shot.impact(hit);
            helper.m_246336_(Math.abs(PersonalSpiritShieldHandler.shieldValueForTest(f.target()) - 6D) < 0.001D
                    && f.target().m_21223_() == 200f,
                    "Real 34-point explosion settles its contacted shield once, not the block's 12-point guess");
            shot.m_146870_();
        }
        pass(helper, "shield1651fireballexplosionpaysinsteadofbeingerased");
    }
}
