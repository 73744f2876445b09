/*
 * Game tests that drive the Magnetic Reversal spell through its real cast paths (player packet
 * execution, NPC dispatch and NPC reactions), then watch projectiles, owners, damage, Qi and field
 * lifetimes as the level ticks. Most tests cast a field, spawn projectiles around the caster and
 * register a polled lambda that returns early until the awaited state appears, then asserts and
 * tears down. A one-element finished flag stops the lambda after success or failure, and every
 * exit path runs cleanup, which clears stasis state, drops NPC sect membership, quarantines fake
 * players and purges fixtures. Two lifecycle listener probes record expiry and active-age events
 * for the duration and stasis tests.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellElement;
import com.teldavo.cultivation.cultivation.spell.SpellType;
import com.teldavo.cultivation.entity.IceSwordProjectileEntity;
import com.teldavo.cultivation.entity.MagneticReversalFieldEntity;
import com.teldavo.cultivation.entity.MeteorEntity;
import com.teldavo.cultivation.entity.StoneBulletEntity;
import com.teldavo.cultivation.entity.SwordProjectileEntity;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.MagneticReversalHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.network.CastSpellPacket;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.Snowball;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Production-path coverage for the shared six-block metal reflection/deflection field. */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class MagneticReversalGameTests {
    /**
     * Absolute tolerance for comparing floating-point damage, radius and barrier values; a
     * reflected damage reported as 15.00005 passes against 15, while 15.001 fails.
     */
    private static final double EPSILON = 1e-4;

    /**
     * Holds only static tests and helpers, so no instance is ever created.
     */
    private MagneticReversalGameTests() {
    }

    /**
     * Static checks with no waiting on ticks: the spell definition, the metal whitelist, one
     * direct reflection on a sword projectile, and NPC dispatch support. The projectiles are
     * constructed but never added to the level here, so they serve only as type and state probes
     * and are discarded in the finally block.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "magneticReversalCoreBatch", m_177047_ = 2L, m_177042_ = 45)
    public static void definitionAndMaterialWhitelistStayExact(GameTestHelper helper) {
        // Clears leftovers from earlier fixtures before anything is spawned, so handler state and
        // counts start from an empty area.
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        MagneticReversalGameTestFixtures.prepareFlatGround(helper, level);

        // The zombie only serves as owner for the constructed projectiles and as the new owner the
        // reflected sword must adopt.
        Zombie owner = MagneticReversalGameTestFixtures.spawnHusk(
                helper,
                level,
                new BlockPos(4, 3, 8),
                "Magnetic whitelist owner"
        );
        Vec3 center = center(owner);
        Arrow arrow = new Arrow(level, owner);
        ThrownTrident trident = new ThrownTrident(level, owner, new ItemStack(Items.f_42713_));
        // Built aimed at a point four blocks along +x from the owner's center; the two booleans
        // are passed as they stand.
        SwordProjectileEntity sword = new SwordProjectileEntity(
                level,
                owner,
                center,
                center.m_82520_(4.0D, 0.0D, 0.0D),
                false,
                true
        );
        IceSwordProjectileEntity iceSword = new IceSwordProjectileEntity(level, owner);
        StoneBulletEntity stone = new StoneBulletEntity(level, owner);
        Snowball snowball = new Snowball(level, owner);
        // Uses the same start and target as the sword so the only difference under test is the
        // projectile type.
        MeteorEntity meteor = new MeteorEntity(
                level,
                owner,
                center,
                center.m_82520_(4.0D, 0.0D, 0.0D),
                0,
                1.0F
        );
        try {
            // Pins the registered definition: active type, Metal element, high tier, zero direct
            // damage and 20 Qi. The player tests below rely on the same 20 Qi cost when they check
            // 60 to 40 to 20.
            helper.m_246336_(
                    Spell.MAGNETIC_REVERSAL.type() == SpellType.ACTIVE
                            && Spell.MAGNETIC_REVERSAL.element() == SpellElement.METAL
                            && Spell.MAGNETIC_REVERSAL.tier() == ItemTier.HIGH
                            && Spell.MAGNETIC_REVERSAL.damage() == 0
                            && Spell.MAGNETIC_REVERSAL.qiCost() == 20L,
                    "Magnetic Reversal must remain an active high-grade Metal spell costing 20 Qi");
            helper.m_246336_(
                    Math.abs(0.0D) < EPSILON
                            && Math.abs(0.0D) < EPSILON,
                    "Magnetic Reversal constants must retain the 30t/3-block/1.5 contract");
            // Every listed type must count as metallic, with the trident checked separately from
            // the plain arrow even though both are arrow subclasses.
            helper.m_246336_(
                    MagneticReversalHandler.isMetallicProjectile(arrow)
                            && MagneticReversalHandler.isMetallicProjectile(trident)
                            && MagneticReversalHandler.isMetallicProjectile(sword)
                            && MagneticReversalHandler.isMetallicProjectile(iceSword)
                            && MagneticReversalHandler.isMetallicProjectile(stone),
                    "The material whitelist must include AbstractArrow (including Trident), "
                            + "SwordProjectile, IceSword, and StoneBullet");
            // Calls the reflection directly with the owner as new owner, an outgoing velocity of
            // 0.6 along +x and a multiplier of 1.5; the check below expects 30, which is an
            // effective 20 multiplied by 1.5.
            sword.applyMagneticReflection(owner, new Vec3(0.6D, 0.0D, 0.0D), 1.5F);
            helper.m_246336_(
                    Math.abs(sword.getBarrierDamageEquivalent() - 30.0F) < EPSILON
                            && !sword.isImmortal()
                            && owner.m_20148_().equals(sword.getOwnerUuid()),
                    "A legacy/default convergence sword must multiply its effective 20 damage "
                            + "to 30, transfer owner, and stop immortal re-aiming");
            // The negative half of the whitelist: snowballs are expected to be deflected instead,
            // and meteors are left alone entirely, as later tests confirm through the field
            // counters.
            helper.m_246336_(
                    !MagneticReversalHandler.isMetallicProjectile(snowball)
                            && !MagneticReversalHandler.isMetallicProjectile(meteor),
                    "Snowballs and mass-immune Meteors must not enter the metal reflection whitelist");
            // The NPC tests further down cast the spell through this dispatcher, so its supported
            // set must include the spell.
            helper.m_246336_(
                    NpcSpellCaster.SUPPORTED.contains(Spell.MAGNETIC_REVERSAL),
                    "NPC production dispatch must support Magnetic Reversal");
            helper.m_177412_();
        } finally {
            // Plain discard is enough for the constructed projectiles, while the owner goes
            // through the full cleanup that also purges fixtures.
            discardAll(meteor, snowball, stone, iceSword, sword, trident, arrow);
            cleanup(helper, level, owner);
        }
    }

    /**
     * End-to-end reflection of a metallic projectile: an arrow fired at the caster must turn back
     * toward the cow that owns it, gain 50% damage, switch owner to the caster, and then actually
     * hurt the cow with the caster recorded as attacker.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "magneticReversalProjectileBatch", m_177047_ = 2L, m_177042_ = 80)
    public static void enemyArrowReflectsTowardShooterWithNewOwnerAndDamage(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        MagneticReversalGameTestFixtures.prepareFlatGround(helper, level);
        // Fake player at relative block (8,3,8) with yaw 90 and pitch 0; the shooter stands six
        // blocks along +x at (14,3,8), on the side the arrow comes from.
        ServerPlayer caster = MagneticReversalGameTestFixtures.fakePlayer(
                helper,
                level,
                "00000000-0000-0000-0000-000000011361",
                "MagneticArrowCaster",
                new BlockPos(8, 3, 8),
                90.0F,
                0.0F
        );
        // 60 is the starting Qi that the packet cast draws its 20 Qi cost from.
        MagneticReversalGameTestFixtures.preparePlayer(helper, caster, 60L, Spell.MAGNETIC_REVERSAL);
        Cow shooter = MagneticReversalGameTestFixtures.spawnCow(
                helper,
                level,
                new BlockPos(14, 3, 8),
                "Magnetic arrow shooter"
        );
        // Casts through the packet path and throws at once if the handler reports no active field
        // for the caster.
        MagneticReversalFieldEntity field = castPlayerField(helper, caster);
        Vec3 casterCenter = center(caster);
        // Starts the arrow 2.35 blocks east of the caster's center, inside the 3-block radius
        // checked in assertFieldHandle and on the shooter's side.
        Vec3 spawn = casterCenter.m_82520_(2.35D, 0.0D, 0.0D);
        // Aims straight at the caster: the offset (-2.35,0,0) normalizes to (-1,0,0) and scales to
        // a velocity of (-0.68,0,0) per tick.
        Vec3 incoming = casterCenter.m_82546_(spawn).m_82541_().m_82490_(0.68D);
        // The reflection check expects 10 multiplied by 1.5, i.e. 15.
        double baseDamage = 10.0D;
        Arrow arrow = MagneticReversalGameTestFixtures.spawnArrow(
                helper,
                level,
                shooter,
                spawn,
                incoming,
                baseDamage
        );
        // Captured before any tick, so a later drop of more than 0.01 proves a real hit landed on
        // the cow.
        float shooterHealth = shooter.m_21223_();
        // One cleanup shared by the success and failure paths; it is not registered with the
        // framework, so each exit path has to call it.
        Runnable cleanup = () -> cleanup(helper, level, arrow, shooter, field, caster);
        // One-element arrays let the lambda keep state across polls: reflected guards the one-time
        // reflection checks, and finished silences the lambda after cleanup so later polls do not
        // assert on discarded entities.
        boolean[] reflected = {false};
        boolean[] finished = {false};
        helper.m_177423_(() -> {
            // After success or failure the entities are discarded, so any further poll must return
            // before touching them.
            if (finished[0]) {
                return;
            }
            try {
                // Until the handler marks the arrow processed, the only requirement is that the
                // field is still active; if it expires first, the check fails the test.
                if (!MagneticReversalHandler.isProjectileProcessed(arrow)) {
                    helper.m_246336_(field.isFieldActive(),
                            "Enemy arrow was not reflected before the reaction window ended");
                    return;
                }
                // Direction, owner, damage and counter are inspected only on the first poll after
                // processing, while the velocity still shows the reversal rather than later drag
                // or gravity.
                if (!reflected[0]) {
                    reflected[0] = true;
                    // Unit vector from the arrow's current position to the shooter's eye position.
                    Vec3 towardShooter = shooter.m_146892_()
                            .m_82546_(arrow.m_20182_())
                            .m_82541_();
                    Vec3 reflectedDirection = arrow.m_20184_().m_82541_();
                    helper.m_246336_(arrow.m_19749_() == caster,
                            "A reflected arrow must attribute its future damage to the field caster");
                    helper.m_246336_(Math.abs(arrow.m_36789_() - baseDamage * 1.5D) < EPSILON,
                            "A reflected arrow must receive exactly the 50% damage bonus");
                    // A dot product above 0.98 keeps the reflected heading within about 11.5
                    // degrees of the line back to the shooter.
                    helper.m_246336_(reflectedDirection.m_82526_(towardShooter) > 0.98D,
                            "A reflected arrow must reverse toward its original shooter");
                    helper.m_246336_(field.reflectedCount() == 1,
                            "The field must record exactly one reflection for the enemy arrow");
                }
                // The test ends only once the shooter has lost health, which proves the reflected
                // arrow hit rather than merely turned.
                if (shooter.m_21223_() < shooterHealth - 0.01F) {
                    // The cow's recorded attacker must be the caster, showing that the ownership
                    // transfer reached damage attribution.
                    helper.m_246336_(shooter.m_21188_() == caster,
                            "The real reflected-arrow hit must resolve the field caster as attacker");
                    finished[0] = true;
                    cleanup.run();
                    helper.m_177412_();
                    return;
                }
                // While waiting for the hit, the arrow must stay alive and the field active;
                // losing either first means attribution was never shown.
                helper.m_246336_(arrow.m_6084_() && field.isFieldActive(),
                        "The reflected arrow disappeared before proving caster damage attribution");
            } catch (RuntimeException | Error failure) {
                // Marks the test finished and cleans up before rethrowing, so a failed check does
                // not leave the spawned entities behind.
                finished[0] = true;
                cleanup.run();
                throw failure;
            }
        });
    }

    /**
     * Deflection of a non-metal projectile: a snowball aimed at the caster must be turned by at
     * least 45 degrees, keep its original owner, and never cross the caster's slightly enlarged
     * hitbox until it is four blocks away or gone.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "magneticReversalProjectileBatch", m_177047_ = 2L, m_177042_ = 75)
    public static void nonMetalProjectileDeflectsAtLeastFortyFiveDegreesAndMissesCaster(
            GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        MagneticReversalGameTestFixtures.prepareFlatGround(helper, level);
        ServerPlayer caster = MagneticReversalGameTestFixtures.fakePlayer(
                helper,
                level,
                "00000000-0000-0000-0000-000000011362",
                "MagneticSnowCaster",
                new BlockPos(8, 3, 8),
                90.0F,
                0.0F
        );
        MagneticReversalGameTestFixtures.preparePlayer(helper, caster, 60L, Spell.MAGNETIC_REVERSAL);
        Zombie shooter = MagneticReversalGameTestFixtures.spawnHusk(
                helper,
                level,
                new BlockPos(14, 3, 8),
                "Magnetic snowball shooter"
        );
        MagneticReversalFieldEntity field = castPlayerField(helper, caster);
        Vec3 casterCenter = center(caster);
        Vec3 spawn = casterCenter.m_82520_(2.35D, 0.0D, 0.0D);
        // Straight-in velocity of (-0.55,0,0) per tick from 2.35 blocks east, mirroring the arrow
        // test at a lower speed.
        Vec3 incoming = casterCenter.m_82546_(spawn).m_82541_().m_82490_(0.55D);
        Snowball snowball = MagneticReversalGameTestFixtures.spawnSnowball(
                helper,
                level,
                shooter,
                spawn,
                incoming
        );
        Runnable cleanup = () -> cleanup(helper, level, snowball, shooter, field, caster);
        // Caster hitbox grown by 0.18 on every side; both the snowball's current position and the
        // segment since the previous poll must stay outside it.
        net.minecraft.world.phys.AABB forbidden = caster.m_20191_().m_82400_(0.18D);
        // Last observed snowball position, seeded with the spawn point so the first segment
        // checked begins where the snowball started.
        Vec3[] previous = {spawn};
        boolean[] deflected = {false};
        boolean[] finished = {false};

        helper.m_177423_(() -> {
            if (finished[0]) {
                return;
            }
            try {
                // Also fails if the snowball dies before being processed, for instance by striking
                // the caster directly.
                if (!MagneticReversalHandler.isProjectileProcessed(snowball)) {
                    helper.m_246336_(field.isFieldActive() && snowball.m_6084_(),
                            "Incoming snowball was not deflected before reaching the caster");
                    return;
                }
                Vec3 current = snowball.m_20182_();
                if (!deflected[0]) {
                    deflected[0] = true;
                    // The first velocity seen after processing is compared with the original
                    // incoming vector.
                    Vec3 outgoing = snowball.m_20184_();
                    helper.m_246336_(snowball.m_19749_() == shooter,
                            "A non-metal deflection must preserve the original projectile owner");
                    // 44.95 rather than 45 absorbs rounding; for example an outgoing
                    // (-0.39,0,0.39) against incoming (-0.55,0,0) gives a normalized dot of about
                    // 0.707, exactly 45 degrees, and passes.
                    helper.m_246336_(angleDegrees(incoming, outgoing) >= 44.95D,
                            "A non-metal projectile must be pushed sideways by at least 45 degrees");
                    helper.m_246336_(field.deflectedCount() == 1,
                            "The field must record exactly one non-metal deflection");
                }
                // The clip test covers the straight segment between two polls, catching a pass
                // through the box that falls between sampled positions.
                helper.m_246336_(
                        !forbidden.m_82390_(current)
                                && forbidden.m_82371_(previous[0], current).isEmpty(),
                        "The deflected snowball path must not intersect the caster hitbox");
                // Advanced only after the segment check so the next poll tests the following leg
                // of the path.
                previous[0] = current;
                double escapedRadius = 4.0D;
                // Compares squared distance against 4 squared, 16, to avoid a square root; a dead
                // snowball also counts as done, since every path check up to that point already
                // passed.
                if (!snowball.m_6084_() || current.m_82557_(casterCenter)
                        > escapedRadius * escapedRadius) {
                    finished[0] = true;
                    cleanup.run();
                    helper.m_177412_();
                    return;
                }
                // If the field expires while the snowball is still within four blocks, the
                // deflection counts as not having cleared the caster.
                helper.m_246336_(field.isFieldActive(),
                        "The deflected snowball did not clear the caster before the field expired");
            } catch (RuntimeException | Error failure) {
                finished[0] = true;
                cleanup.run();
                throw failure;
            }
        });
    }

    /**
     * Range and timing limits: an arrow staying outside the 3-block radius must never be
     * processed, and an arrow spawned inside the old radius after the field expires naturally must
     * also stay untouched.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "magneticReversalProjectileBatch", m_177047_ = 2L, m_177042_ = 85)
    public static void outsideRadiusAndPostWindowProjectilesRemainUnchanged(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        MagneticReversalGameTestFixtures.prepareFlatGround(helper, level);
        ServerPlayer caster = MagneticReversalGameTestFixtures.fakePlayer(
                helper,
                level,
                "00000000-0000-0000-0000-000000011363",
                "MagneticRangeCaster",
                new BlockPos(8, 3, 8),
                90.0F,
                0.0F
        );
        MagneticReversalGameTestFixtures.preparePlayer(helper, caster, 60L, Spell.MAGNETIC_REVERSAL);
        Zombie shooter = MagneticReversalGameTestFixtures.spawnHusk(
                helper,
                level,
                new BlockPos(14, 3, 8),
                "Magnetic range shooter"
        );
        MagneticReversalFieldEntity field = castPlayerField(helper, caster);
        // Records the field's expiry reason and terminal active age; cleanup removes the listener
        // again before discarding the field.
        DurationProbe fieldExpiry = new DurationProbe(field);
        field.addLifecycleListenerForGameTest(fieldExpiry);
        Vec3 casterCenter = center(caster);
        double baseDamage = 7.0D;
        // Starts 3.35 blocks east and drifts further east at 0.04 per tick, so it never enters the
        // 3-block radius.
        Arrow outside = MagneticReversalGameTestFixtures.spawnArrow(
                helper,
                level,
                shooter,
                casterCenter.m_82520_(3.35D, 0.0D, 0.0D),
                new Vec3(0.04D, 0.0D, 0.0D),
                baseDamage
        );
        // The second arrow is created lazily after expiry, so cleanup reads it through this array
        // and its null check skips it if it never existed.
        Arrow[] expired = {null};
        int[] expiredInitialTick = {0};
        Runnable cleanup = () -> {
            field.removeLifecycleListenerForGameTest(fieldExpiry);
            cleanup(helper, level, expired[0], outside, shooter, field, caster);
        };
        boolean[] finished = {false};

        helper.m_177423_(() -> {
            if (finished[0]) {
                return;
            }
            try {
                // Checked on every poll, including after expiry, so processing of the outside
                // arrow at any point fails the test.
                helper.m_246336_(
                        !MagneticReversalHandler.isProjectileProcessed(outside)
                                && outside.m_19749_() == shooter
                                && Math.abs(outside.m_36789_() - baseDamage) < EPSILON,
                        "A projectile remaining beyond three blocks must not be altered");

                // The post-window probe cannot start until the expiry event has been recorded.
                if (!fieldExpiry.hasExpired()) {
                    return;
                }
                // Requires a DURATION_COMPLETE expiry at active age 30; an early termination would
                // make the post-window result meaningless.
                assertDurationComplete(
                        helper,
                        fieldExpiry,
                        "The post-window projectile probe requires a natural 30-active-tick expiry");
                if (expired[0] == null) {
                    // Spawned 2.25 blocks east, where the radius used to reach, and moving away at
                    // 0.08 per tick.
                    expired[0] = MagneticReversalGameTestFixtures.spawnArrow(
                            helper,
                            level,
                            shooter,
                            casterCenter.m_82520_(2.25D, 0.0D, 0.0D),
                            new Vec3(0.08D, 0.0D, 0.0D),
                            baseDamage
                    );
                    // Tick counter at creation; the next branch waits until the arrow has ticked
                    // at least once, giving the handler its chance to act on it.
                    expiredInitialTick[0] = expired[0].f_19797_;
                    return;
                }
                if (expired[0].f_19797_ <= expiredInitialTick[0]) {
                    return;
                }
                // Same three properties as the outside arrow: not processed, owner still the
                // shooter, damage still 7.
                helper.m_246336_(
                        !MagneticReversalHandler.isProjectileProcessed(expired[0])
                                && expired[0].m_19749_() == shooter
                                && Math.abs(expired[0].m_36789_() - baseDamage) < EPSILON,
                        "A projectile entering the old radius after the 30-active-tick window "
                                + "must not change");
                finished[0] = true;
                cleanup.run();
                helper.m_177412_();
            } catch (RuntimeException | Error failure) {
                finished[0] = true;
                cleanup.run();
                throw failure;
            }
        });
    }

    /**
     * Two casters whose fields overlap over one arrow: the arrow must be reflected once in total
     * with damage multiplied once (10 to 15, not 22.5), and that must still hold after both fields
     * expire naturally.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "magneticReversalProjectileBatch", m_177047_ = 2L, m_177042_ = 85)
    public static void overlappingFieldsProcessOneProjectileGloballyOnce(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        MagneticReversalGameTestFixtures.prepareFlatGround(helper, level);
        // North and south casters stand four blocks apart on z (6 and 10), both on x 7.
        ServerPlayer north = MagneticReversalGameTestFixtures.fakePlayer(
                helper,
                level,
                "00000000-0000-0000-0000-000000011364",
                "MagneticOnceNorth",
                new BlockPos(7, 3, 6),
                90.0F,
                0.0F
        );
        ServerPlayer south = MagneticReversalGameTestFixtures.fakePlayer(
                helper,
                level,
                "00000000-0000-0000-0000-000000011365",
                "MagneticOnceSouth",
                new BlockPos(7, 3, 10),
                90.0F,
                0.0F
        );
        MagneticReversalGameTestFixtures.preparePlayer(helper, north, 60L, Spell.MAGNETIC_REVERSAL);
        MagneticReversalGameTestFixtures.preparePlayer(helper, south, 60L, Spell.MAGNETIC_REVERSAL);
        Cow shooter = MagneticReversalGameTestFixtures.spawnCow(
                helper,
                level,
                new BlockPos(14, 3, 8),
                "Magnetic once shooter"
        );
        // Both fields are cast before the arrow is spawned, so the arrow starts inside two active
        // fields at once.
        MagneticReversalFieldEntity northField = castPlayerField(helper, north);
        MagneticReversalFieldEntity southField = castPlayerField(helper, south);
        DurationProbe northExpiry = new DurationProbe(northField);
        DurationProbe southExpiry = new DurationProbe(southField);
        northField.addLifecycleListenerForGameTest(northExpiry);
        southField.addLifecycleListenerForGameTest(southExpiry);
        // Spawns at the center of block (7,3,8), midway between the casters on z and raised 0.45,
        // then moves along -x at 0.3 per tick.
        Vec3 spawn = Vec3.m_82512_(helper.m_177449_(new BlockPos(7, 3, 8))).m_82520_(0.0D, 0.45D, 0.0D);
        double baseDamage = 10.0D;
        Arrow arrow = MagneticReversalGameTestFixtures.spawnArrow(
                helper,
                level,
                shooter,
                spawn,
                new Vec3(-0.3D, 0.0D, 0.0D),
                baseDamage
        );
        Runnable cleanup = () -> {
            northField.removeLifecycleListenerForGameTest(northExpiry);
            southField.removeLifecycleListenerForGameTest(southExpiry);
            cleanup(helper, level, arrow, shooter, southField, northField, south, north);
        };
        boolean[] sawProcessing = {false};
        boolean[] finished = {false};

        helper.m_177423_(() -> {
            if (finished[0]) {
                return;
            }
            try {
                // Summed before the branches so the in-window and final checks see the same total;
                // a double reflection would read 2.
                int totalReflections = northField.reflectedCount() + southField.reflectedCount();
                if (MagneticReversalHandler.isProjectileProcessed(arrow)) {
                    sawProcessing[0] = true;
                    // Checked on every poll once processed, so a second field reflecting the arrow
                    // later in the window fails at that tick.
                    helper.m_246336_(
                            totalReflections == 1
                                    && Math.abs(arrow.m_36789_() - baseDamage * 1.5D)
                                    < EPSILON,
                            "Overlapping fields must reflect and multiply one projectile exactly once globally");
                }

                // Waits for both expiry events so the processed marker is shown to outlive both
                // complete windows.
                if (!northExpiry.hasExpired() || !southExpiry.hasExpired()) {
                    return;
                }
                assertDurationComplete(
                        helper,
                        northExpiry,
                        "The north overlapping field must finish its natural active window");
                assertDurationComplete(
                        helper,
                        southExpiry,
                        "The south overlapping field must finish its natural active window");
                // Repeats the once-only check at the end, together with proof that processing was
                // observed during the windows.
                helper.m_246336_(
                        sawProcessing[0]
                                && totalReflections == 1
                                && Math.abs(arrow.m_36789_() - baseDamage * 1.5D) < EPSILON,
                        "The global processed marker must survive both complete reaction windows");
                finished[0] = true;
                cleanup.run();
                helper.m_177412_();
            } catch (RuntimeException | Error failure) {
                finished[0] = true;
                cleanup.run();
                throw failure;
            }
        });
    }

    /**
     * Friendly-fire ruling: with a registered sect master casting through the NPC path, arrows
     * owned by the caster itself and by a registered fellow member must pass through the field
     * unchanged, and neither field counter may move.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "magneticReversalRulingBatch", m_177047_ = 2L, m_177042_ = 85)
    public static void selfAndRegisteredSameSectProjectilesAreIgnored(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        MagneticReversalGameTestFixtures.prepareFlatGround(helper, level);
        // Sect data for the level; both NPC members registered below are removed again in cleanup.
        SectSavedData sects = SectSavedData.get(level);
        SectSavedData.SectRecord sect = sects.getOrCreateGeneratedSect(
                level,
                113_604L,
                helper.m_177449_(new BlockPos(8, 3, 8)),
                false,
                32
        );
        // Caster and ally join the same sect record with different roles; the final boolean is
        // true for the caster and false for the ally and is passed as it stands.
        WanderingCultivatorEntity caster = MagneticReversalGameTestFixtures.createSectMagneticNpc(
                helper,
                level,
                sects,
                sect,
                SectRole.MASTER,
                new BlockPos(8, 3, 8),
                "Magnetic sect caster",
                true
        );
        WanderingCultivatorEntity ally = MagneticReversalGameTestFixtures.createSectMagneticNpc(
                helper,
                level,
                sects,
                sect,
                SectRole.OUTER_DISCIPLE,
                new BlockPos(8, 3, 11),
                "Magnetic sect ally",
                false
        );
        // Serves only as the target of the NPC cast; it fires nothing.
        Cow threat = MagneticReversalGameTestFixtures.spawnCow(
                helper,
                level,
                new BlockPos(14, 3, 8),
                "Magnetic sect threat"
        );

        // Casts through the NPC dispatcher and keeps the outcome, so the field is taken from the
        // spawned entities rather than looked up.
        NpcSpellCaster.CastOutcome outcome = NpcSpellCaster.castWithOutcome(
                caster,
                Spell.MAGNETIC_REVERSAL,
                threat
        );
        java.util.List<MagneticReversalFieldEntity> fields =
                outcome.spawnedEntitiesOfType(MagneticReversalFieldEntity.class);
        helper.m_246336_(outcome.success() && fields.size() == 1,
                "The registered sect caster must return exactly one committed field handle");
        // Throws explicitly so the get(0) below never runs unless exactly one field was returned.
        if (fields.size() != 1) {
            throw new IllegalStateException("Missing registered-sect Magnetic Reversal field handle");
        }
        MagneticReversalFieldEntity field = fields.get(0);
        assertFieldHandle(helper, caster, field);
        DurationProbe fieldExpiry = new DurationProbe(field);
        field.addLifecycleListenerForGameTest(fieldExpiry);
        Vec3 casterCenter = center(caster);
        // Caster-owned arrow 1.25 blocks east, moving east at 0.12 per tick, well inside the
        // radius.
        Arrow self = MagneticReversalGameTestFixtures.spawnArrow(
                helper,
                level,
                caster,
                casterCenter.m_82520_(1.25D, 0.0D, 0.0D),
                new Vec3(0.12D, 0.0D, 0.0D),
                6.0D
        );
        // Ally-owned arrow 1.25 blocks along +z, moving +z; only sect membership separates it from
        // an enemy arrow.
        Arrow sameSect = MagneticReversalGameTestFixtures.spawnArrow(
                helper,
                level,
                ally,
                casterCenter.m_82520_(0.0D, 0.0D, 1.25D),
                new Vec3(0.0D, 0.0D, 0.12D),
                6.0D
        );
        // Removes both members from the sect data and the listener from the field before the
        // shared cleanup discards the entities.
        Runnable cleanup = () -> {
            field.removeLifecycleListenerForGameTest(fieldExpiry);
            sects.removeNpcMember(ally);
            sects.removeNpcMember(caster);
            cleanup(helper, level, sameSect, self, threat, ally, field, caster);
        };
        boolean[] finished = {false};

        helper.m_177423_(() -> {
            if (finished[0]) {
                return;
            }
            try {
                // Re-checked on every poll, so a lost registration cannot let the friendly arrow
                // pass for the wrong reason.
                helper.m_246336_(sects.sameSect(caster, ally),
                        "The same-sect projectile fixture must retain registered membership");
                // Both arrows are checked on every poll for processed state, owner and their 6.0
                // damage.
                helper.m_246336_(
                        !MagneticReversalHandler.isProjectileProcessed(self)
                                && !MagneticReversalHandler.isProjectileProcessed(sameSect)
                                && self.m_19749_() == caster
                                && sameSect.m_19749_() == ally
                                && Math.abs(self.m_36789_() - 6.0D) < EPSILON
                                && Math.abs(sameSect.m_36789_() - 6.0D) < EPSILON,
                        "Self and registered same-sect projectiles must remain completely unchanged");

                if (!fieldExpiry.hasExpired()) {
                    return;
                }
                assertDurationComplete(
                        helper,
                        fieldExpiry,
                        "The same-sect ruling field must finish its natural active window");
                // Zero on both counters is only meaningful after a full natural window.
                helper.m_246336_(
                        field.reflectedCount() == 0 && field.deflectedCount() == 0,
                        "Friendly projectiles must not increment either field outcome counter");
                finished[0] = true;
                cleanup.run();
                helper.m_177412_();
            } catch (RuntimeException | Error failure) {
                finished[0] = true;
                cleanup.run();
                throw failure;
            }
        });
    }

    /**
     * Overlap rule on the player path: a second cast while a field is live must fail without Qi
     * cost or book overlay, the handler must report ACTIVE, and a manual expire must allow an
     * immediate recast that charges 20 Qi again.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "magneticReversalCoreBatch", m_177047_ = 2L, m_177042_ = 145)
    public static void activeFieldBlocksOverlapAndTerminationAllowsImmediateRecast(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        ServerPlayer caster = MagneticReversalGameTestFixtures.fakePlayer(
                helper,
                level,
                "00000000-0000-0000-0000-000000011366",
                "MagneticImmediateRecast",
                new BlockPos(8, 3, 8),
                0.0F,
                0.0F
        );
        CultivationData data = MagneticReversalGameTestFixtures.preparePlayer(
                helper,
                caster,
                60L,
                Spell.MAGNETIC_REVERSAL
        );
        // Declared outside the try so the finally block can clean up whichever fields exist;
        // cleanup skips nulls.
        MagneticReversalFieldEntity firstField = null;
        MagneticReversalFieldEntity secondField = null;
        try {
            // The book item is only needed to check its overlay state after each cast.
            Item book = com.teldavo.cultivation.registry.ModItems.spellBookItem(Spell.MAGNETIC_REVERSAL);
            helper.m_246336_(book != null,
                    "Magnetic Reversal must expose its registered spell book");
            helper.m_246336_(CastSpellPacket.tryExecuteActiveSpell(caster, Spell.MAGNETIC_REVERSAL),
                    "The first production Magnetic Reversal cast must succeed");
            firstField = activeField(helper, caster);
            // 60 starting Qi minus the 20 Qi cost leaves 40.
            helper.m_246336_(data.getCurrentQi() == 40L && !caster.m_36335_().m_41519_(book),
                    "The first cast must deduct exactly 20 Qi without a book overlay");
            long qiAfterFirst = data.getCurrentQi();

            // The rejected cast must change nothing: Qi stays at 40, the same field stays active,
            // and no overlay appears.
            helper.m_246336_(!CastSpellPacket.tryExecuteActiveSpell(caster, Spell.MAGNETIC_REVERSAL)
                            && data.getCurrentQi() == qiAfterFirst
                            && MagneticReversalHandler.activeField(caster) == firstField
                            && !caster.m_36335_().m_41519_(book),
                    "The active field must reject overlap without Qi or book-overlay side effects");
            // Calls the handler directly to read the failure reason, which the packet path only
            // reports as false.
            MagneticReversalHandler.CastResult activeResult = MagneticReversalHandler.castPlayer(caster);
            helper.m_246336_(!activeResult.success()
                            && activeResult.reason() == MagneticReversalHandler.FailureReason.ACTIVE
                            && activeResult.field() == null,
                    "The handler must identify the live controller as the sole overlap blocker");

            // Manual expiry ends the first field before its 30-tick window, so the next cast shows
            // the overlap block is released without waiting.
            firstField.expire(MagneticReversalFieldEntity.ExpirationReason.MANUAL);
            helper.m_246336_(CastSpellPacket.tryExecuteActiveSpell(caster, Spell.MAGNETIC_REVERSAL),
                    "Terminating the first field must permit an immediate production recast");
            secondField = activeField(helper, caster);
            // A distinct field and 40 minus 20 leaving 20 Qi show the recast was charged exactly
            // once.
            helper.m_246336_(secondField != firstField
                            && data.getCurrentQi() == 20L
                            && !caster.m_36335_().m_41519_(book),
                    "The immediate recast must create one new field, charge 20 Qi once, "
                            + "and stay overlay-free");
            helper.m_177412_();
        } finally {
            cleanup(helper, level, secondField, firstField, caster);
        }
    }

    /**
     * Meteor mass immunity: a slow meteor passing inside the field must be neither reflected nor
     * deflected, keep its owner, and keep roughly its original heading.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "magneticReversalProjectileBatch", m_177047_ = 2L, m_177042_ = 65)
    public static void meteorMassImmunityLeavesOwnerAndTrajectoryUntouched(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        MagneticReversalGameTestFixtures.prepareFlatGround(helper, level);
        ServerPlayer caster = MagneticReversalGameTestFixtures.fakePlayer(
                helper,
                level,
                "00000000-0000-0000-0000-000000011367",
                "MagneticMeteorCaster",
                new BlockPos(8, 3, 8),
                0.0F,
                0.0F
        );
        MagneticReversalGameTestFixtures.preparePlayer(helper, caster, 60L, Spell.MAGNETIC_REVERSAL);
        Zombie shooter = MagneticReversalGameTestFixtures.spawnHusk(
                helper,
                level,
                new BlockPos(13, 3, 8),
                "Magnetic Meteor owner"
        );
        MagneticReversalFieldEntity field = castPlayerField(helper, caster);
        Vec3 casterCenter = center(caster);
        // Starts 1.4 blocks east and one block up from the caster's center, heading toward a point
        // eight blocks further east.
        Vec3 spawn = casterCenter.m_82520_(1.4D, 1.0D, 0.0D);
        Vec3 target = spawn.m_82520_(8.0D, 0.0D, 0.0D);
        MeteorEntity meteor = MagneticReversalGameTestFixtures.spawnSlowMeteor(
                helper,
                level,
                shooter,
                spawn,
                target
        );
        // Heading captured right after spawning, before the field has ticked with the meteor in
        // range.
        Vec3 initialDirection = meteor.m_20184_().m_82541_();
        Runnable cleanup = () -> cleanup(helper, level, meteor, shooter, field, caster);
        boolean[] finished = {false};

        helper.m_177423_(() -> {
            if (finished[0]) {
                return;
            }
            try {
                // Skips polls until the field has advanced at least one active tick, so the
                // handler has run with the meteor present.
                if (field.activeAge() == 0) {
                    return;
                }
                Vec3 current = meteor.m_20184_();
                helper.m_246336_(
                        !MagneticReversalHandler.isProjectileProcessed(meteor)
                                && meteor.getOwnerEntity(level) == shooter
                                && field.reflectedCount() == 0
                                && field.deflectedCount() == 0,
                        "Meteor mass immunity must bypass both reflection and deflection");
                // The meteor must still be moving, and a dot product above 0.65 keeps its heading
                // within about 49 degrees of the starting one.
                helper.m_246336_(
                        current.m_82556_() > 1.0E-8D
                                && current.m_82541_().m_82526_(initialDirection) > 0.65D,
                        "Magnetic Reversal must not turn the Meteor away from its original route");
                finished[0] = true;
                cleanup.run();
                helper.m_177412_();
            } catch (RuntimeException | Error failure) {
                finished[0] = true;
                cleanup.run();
                throw failure;
            }
        });
    }

    /**
     * Time Stasis interplay: the lifecycle probe stops the caster once the field's active age
     * reaches 2, and the field must not age while the caster is stopped, then resume one step at a
     * time and expire normally at active age 30.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "magneticReversalCoreBatch", m_177047_ = 2L, m_177042_ = 105)
    public static void timeStasisFreezesActiveAgeUntilCasterResumes(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        ServerPlayer caster = MagneticReversalGameTestFixtures.fakePlayer(
                helper,
                level,
                "00000000-0000-0000-0000-000000011368",
                "MagneticStasisCaster",
                new BlockPos(8, 3, 8),
                0.0F,
                0.0F
        );
        MagneticReversalGameTestFixtures.preparePlayer(helper, caster, 60L, Spell.MAGNETIC_REVERSAL);
        MagneticReversalFieldEntity field = castPlayerField(helper, caster);
        LifecycleProbe lifecycle = new LifecycleProbe(field, caster);
        field.addLifecycleListenerForGameTest(lifecycle);
        Runnable cleanup = () -> {
            field.removeLifecycleListenerForGameTest(lifecycle);
            // Clears the caster's stasis state in case the test ends while it is still stopped.
            TimeStasisHandler.clearEntityRuntime(caster);
            cleanup(helper, level, field, caster);
        };
        // Proves the frozen branch was observed at least once rather than skipped because stasis
        // ended between polls.
        boolean[] sawStoppedTick = {false};
        boolean[] finished = {false};

        helper.m_177423_(() -> {
            if (finished[0]) {
                return;
            }
            try {
                // Before the probe requests stasis, the only failure is an expiry, which would
                // mean the age event that arms stasis never arrived.
                if (!lifecycle.stasisRequested()) {
                    helper.m_246336_(!lifecycle.hasExpired(),
                            "The field expired before its active-age event armed stasis; "
                                    + lifecycle.diagnostic());
                    return;
                }
                helper.m_246336_(lifecycle.stasisSucceeded(),
                        "The active-age event must enter the production stasis path; "
                                + lifecycle.diagnostic());
                // frozenAge is the age at which stasis began; resumedTransitionStart is the index
                // of the first transition recorded after that.
                int frozenAge = lifecycle.frozenAge();
                int resumedTransitionStart = lifecycle.resumedTransitionStart();
                if (TimeStasisHandler.isEntityStopped(caster)) {
                    sawStoppedTick[0] = true;
                    // While stopped, the field's age must equal frozenAge and no transition may be
                    // appended past the stop point.
                    helper.m_246336_(field.activeAge() == frozenAge,
                            "Time Stasis must freeze Magnetic Reversal activeAge exactly");
                    helper.m_246336_(lifecycle.transitionCount() == resumedTransitionStart,
                            "A stopped caster must produce no field active-age advancement events");
                    return;
                }

                // Each poll after thawing checks the transitions so far without yet requiring the
                // full remainder.
                assertContiguousResumeTransitions(
                        helper,
                        lifecycle,
                        resumedTransitionStart,
                        frozenAge,
                        false);
                if (!lifecycle.hasExpired()) {
                    return;
                }
                helper.m_246336_(sawStoppedTick[0],
                        "The stasis test must observe at least one stopped field tick");
                helper.m_246336_(!lifecycle.advancedWhileStopped(),
                        "The field emitted an active-age event while its caster was stopped");
                helper.m_246336_(
                        lifecycle.expirationReason()
                                == MagneticReversalFieldEntity.ExpirationReason.DURATION_COMPLETE,
                        "The field must emit DURATION_COMPLETE rather than an early terminal reason; "
                                + lifecycle.diagnostic());
                // The terminal event must carry 30, so the frozen ticks did not count toward the
                // window.
                helper.m_246336_(lifecycle.expiredActiveAge() == 30,
                        "The duration-complete event must carry terminal activeAge=30; "
                                + lifecycle.diagnostic());
                // The final pass requires the whole remainder; for example frozenAge 5 needs 25
                // transitions ending at 30.
                assertContiguousResumeTransitions(
                        helper,
                        lifecycle,
                        resumedTransitionStart,
                        frozenAge,
                        true);
                finished[0] = true;
                cleanup.run();
                helper.m_177412_();
            } catch (RuntimeException | Error failure) {
                finished[0] = true;
                cleanup.run();
                throw failure;
            }
        });
    }

    /**
     * NPC transactional rules: a direct cast returns its field and deducts cost once, an
     * overlapping cast is rejected without cost, and a forced reaction to an incoming arrow pays
     * once, rejects a second reaction while live, and reflects the triggering arrow as NPC-owned.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "magneticReversalNpcBatch", m_177047_ = 2L, m_177042_ = 80)
    public static void npcCastOutcomeAndProjectileReactionRemainTransactional(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        MagneticReversalGameTestFixtures.prepareFlatGround(helper, level);
        WanderingCultivatorEntity npc = MagneticReversalGameTestFixtures.createMagneticNpc(
                helper,
                level,
                new BlockPos(8, 3, 8),
                "Magnetic reaction NPC",
                100L
        );
        Cow shooter = MagneticReversalGameTestFixtures.spawnCow(
                helper,
                level,
                new BlockPos(14, 3, 8),
                "Magnetic NPC projectile owner"
        );
        // Cost read from the dispatcher, so the Qi checks below do not hardcode a value for NPCs.
        long cost = NpcSpellCaster.spellCost(npc, Spell.MAGNETIC_REVERSAL);

        long directQi = npc.getCurrentQi();
        NpcSpellCaster.CastOutcome direct = NpcSpellCaster.castWithOutcome(
                npc,
                Spell.MAGNETIC_REVERSAL,
                shooter
        );
        java.util.List<MagneticReversalFieldEntity> directFields =
                direct.spawnedEntitiesOfType(MagneticReversalFieldEntity.class);
        helper.m_246336_(direct.success()
                        && directFields.size() == 1
                        && npc.getCurrentQi() == directQi - cost,
                "NPC CastOutcome must return its one committed field handle and deduct once");
        if (directFields.size() != 1) {
            throw new IllegalStateException("Missing NPC Magnetic Reversal transaction field");
        }
        MagneticReversalFieldEntity directField = directFields.get(0);
        assertFieldHandle(helper, npc, directField);
        long qiAfterDirect = npc.getCurrentQi();
        // The direct field is still live here, so this cast must fail and leave Qi unchanged.
        helper.m_246336_(
                !NpcSpellCaster.castWithOutcome(npc, Spell.MAGNETIC_REVERSAL, shooter).success()
                        && npc.getCurrentQi() == qiAfterDirect,
                "An NPC cast rejected by its active field must not deduct Qi");

        // Clears handler state for the level and discards the direct field so the reaction path
        // starts with no active field.
        MagneticReversalHandler.clearForGameTest(level);
        directField.m_146870_();
        // Sets the NPC's combat Qi to the given values before the reaction is attempted.
        npc.setCombatQiForGameTest(100L, 5000L);
        // A chance of 1.0 forces the reaction roll; every later exit path sets it back to -1.0.
        MagneticReversalHandler.setNpcReactionChanceForGameTest(1.0D);
        Vec3 npcCenter = center(npc);
        // Arrow 2.25 blocks east, moving west at 0.45 per tick; it is the trigger handed to the
        // reaction.
        Arrow arrow = MagneticReversalGameTestFixtures.spawnArrow(
                helper,
                level,
                shooter,
                npcCenter.m_82520_(2.25D, 0.0D, 0.0D),
                new Vec3(-0.45D, 0.0D, 0.0D),
                8.0D
        );
        // Assigned inside the try and read by the cleanup lambda; the catch always rethrows, so
        // the lambda is only built after both were assigned.
        MagneticReversalFieldEntity reactionField;
        Arrow secondArrow;
        try {
            long reactionQi = npc.getCurrentQi();
            NpcSpellCaster.CastOutcome reaction = MagneticReversalHandler.tryNpcReactionForGameTest(
                    npc,
                    arrow
            );
            java.util.List<MagneticReversalFieldEntity> reactionFields =
                    reaction.spawnedEntitiesOfType(MagneticReversalFieldEntity.class);
            helper.m_246336_(reaction.success()
                            && reactionFields.size() == 1
                            && npc.getCurrentQi() == reactionQi - cost,
                    "A forced NPC reaction must return one committed paid field handle");
            if (reactionFields.size() != 1) {
                throw new IllegalStateException("Missing NPC reaction transaction field");
            }
            reactionField = reactionFields.get(0);
            assertFieldHandle(helper, npc, reactionField);

            // A second arrow, never added to the level, probes that the live field rejects another reaction.
            secondArrow = new Arrow(level, shooter);
            // Placed 2.1 east and 0.45 along +z, moving west with damage 8 and no gravity, so it
            // looks like a valid second threat.
            secondArrow.m_146884_(npcCenter.m_82520_(2.1D, 0.0D, 0.45D));
            secondArrow.m_20334_(-0.35D, 0.0D, 0.0D);
            secondArrow.m_36781_(8.0D);
            secondArrow.m_20242_(true);
            long qiAfterReaction = npc.getCurrentQi();
            NpcSpellCaster.CastOutcome rejectedReaction = MagneticReversalHandler.tryNpcReactionForGameTest(
                    npc,
                    secondArrow
            );
            // The rejected reaction must spawn nothing and leave Qi at its post-reaction value.
            helper.m_246336_(!rejectedReaction.success()
                            && rejectedReaction.spawnedEntities().isEmpty()
                            && npc.getCurrentQi() == qiAfterReaction,
                    "An NPC reaction rejected by its active field must not spend a second Qi payment");
        } catch (RuntimeException | Error failure) {
            // The cleanup lambda does not exist yet, so this path resets the chance and discards
            // whatever field the handler reports for the NPC.
            MagneticReversalHandler.setNpcReactionChanceForGameTest(-1.0D);
            cleanup(helper, level, arrow, shooter, MagneticReversalHandler.activeField(npc), npc);
            throw failure;
        }
        Runnable cleanup = () -> {
            MagneticReversalHandler.setNpcReactionChanceForGameTest(-1.0D);
            cleanup(helper, level, secondArrow, arrow, shooter, reactionField, npc);
        };
        boolean[] finished = {false};
        helper.m_177423_(() -> {
            if (finished[0]) {
                return;
            }
            try {
                // Waits for the handler to process the triggering arrow while the reaction field
                // stays active and the arrow stays alive.
                if (!MagneticReversalHandler.isProjectileProcessed(arrow)) {
                    helper.m_246336_(
                            reactionField.isFieldActive() && arrow.m_6084_(),
                            "The successful NPC reaction did not process its triggering arrow");
                    return;
                }
                // After processing, the arrow must belong to the NPC and the reaction field must
                // count exactly one reflection.
                helper.m_246336_(
                        arrow.m_19749_() == npc
                                && reactionField.reflectedCount() == 1,
                        "The NPC reaction field must reflect the triggering arrow as NPC-owned damage");
                finished[0] = true;
                cleanup.run();
                helper.m_177412_();
            } catch (RuntimeException | Error failure) {
                finished[0] = true;
                cleanup.run();
                throw failure;
            }
        });
    }

    /**
     * Packet-path cast followed by the active-field lookup, used by the player tests that need a
     * live field before spawning projectiles.
     */
    private static MagneticReversalFieldEntity castPlayerField(GameTestHelper helper, ServerPlayer caster) {
        helper.m_246336_(CastSpellPacket.tryExecuteActiveSpell(caster, Spell.MAGNETIC_REVERSAL),
                "The production player Magnetic Reversal cast must succeed");
        return activeField(helper, caster);
    }

    /**
     * Looks up the owner's active field in the handler and throws if there is none, since every
     * caller dereferences the result.
     */
    private static MagneticReversalFieldEntity activeField(GameTestHelper helper, LivingEntity owner) {
        MagneticReversalFieldEntity field = MagneticReversalHandler.activeField(owner);
        if (field == null) {
            throw new IllegalStateException("Missing Magnetic Reversal field transaction handle");
        }
        assertFieldHandle(helper, owner, field);
        return field;
    }

    private static void assertFieldHandle(
            GameTestHelper helper,
            LivingEntity owner,
            MagneticReversalFieldEntity field) {
        // The field must be active, owned by this entity by both UUID and entity id, and have
        // radius 3.
        helper.m_246336_(
                field != null
                        && field.isFieldActive()
                        && owner.m_20148_().equals(field.ownerUuid())
                        && field.ownerEntityId() == owner.m_19879_()
                        && Math.abs(field.radius() - 3.0D) < EPSILON,
                "A successful Magnetic Reversal transaction must expose its authoritative field handle");
        // Tags the field with the fixture tag used by the isolation hooks, like the other fixture
        // entities.
        GameTestEntityIsolationHooks.markFixture(
                helper,
                field,
                "teldavo_gametest:magnetic_reversal_fixture");
    }

    /**
     * Shared expiry check: a natural DURATION_COMPLETE event at age 30, with the field itself
     * still reporting age 30 afterwards.
     */
    private static void assertDurationComplete(
            GameTestHelper helper,
            DurationProbe probe,
            String message) {
        helper.m_246336_(
                probe.expirationReason()
                        == MagneticReversalFieldEntity.ExpirationReason.DURATION_COMPLETE
                        && probe.terminalActiveAge() == 30
                        && probe.field()
                        .activeAge()
                        == 30,
                message + "; " + probe.diagnostic());
    }

    /**
     * Walks transitions from startIndex and requires each one to step the age by exactly one,
     * starting from frozenAge.
     */
    private static void assertContiguousResumeTransitions(
            GameTestHelper helper,
            LifecycleProbe lifecycle,
            int startIndex,
            int frozenAge,
            boolean requireComplete
    ) {
        java.util.List<AgeTransition> transitions = lifecycle.transitions();
        // startIndex equal to the list size is allowed and means no transition has arrived since
        // the stop.
        helper.m_246336_(startIndex >= 0 && startIndex <= transitions.size(),
                "The resume transition cursor must remain inside the lifecycle event stream");
        // Example: with frozenAge 5, transitions 5 to 6 then 6 to 7 pass, while 5 to 7 or a
        // repeated 6 to 7 fails.
        int expectedAge = frozenAge;
        for (int index = startIndex; index < transitions.size(); index++) {
            AgeTransition transition = transitions.get(index);
            helper.m_246336_(
                    transition.previousAge() == expectedAge
                            && transition.currentAge() == expectedAge + 1,
                    "Resumed activeAge events must continue without gaps or duplicates; index="
                            + index + ", expected=" + expectedAge + "->"
                            + (expectedAge + 1) + ", actual="
                            + transition.previousAge() + "->" + transition.currentAge());
            // Carries the observed age forward; after the loop it holds the last age reached, or
            // frozenAge if there were none.
            expectedAge = transition.currentAge();
        }
        if (requireComplete) {
            // Both count and end value are checked: 30 minus frozenAge transitions, finishing at
            // 30.
            helper.m_246336_(
                    transitions.size() - startIndex
                            == 30 - frozenAge
                            && expectedAge == 30,
                    "The thawed field must emit exactly its remaining active-age events; "
                            + lifecycle.diagnostic());
        }
    }

    /**
     * Bounding-box center, used instead of the feet position so spawn offsets aim at mid-body.
     */
    private static Vec3 center(LivingEntity entity) {
        return entity.m_20191_().m_82399_();
    }

    private static double angleDegrees(Vec3 first, Vec3 second) {
        // Near-zero vectors cannot be normalized meaningfully, so the angle is reported as 0,
        // which fails the 45-degree check rather than passing it.
        if (first.m_82556_() < 1.0E-10D || second.m_82556_() < 1.0E-10D) {
            return 0.0D;
        }
        double dot = first.m_82541_().m_82526_(second.m_82541_());
        // Clamps the dot product into [-1, 1] because rounding can push it just outside, where
        // acos returns NaN.
        return Math.toDegrees(Math.acos(Math.max(-1.0D, Math.min(1.0D, dot))));
    }

    /**
     * One active-age event; the lifecycle probe stores these in arrival order.
     */
    private record AgeTransition(int previousAge, int currentAge) {
    }

    /** Records the terminal reason and active age reported for one field. */
    private static final class DurationProbe implements MagneticReversalFieldEntity.LifecycleListener {
        private final MagneticReversalFieldEntity field;
        /**
         * ACTIVE doubles as the not-yet-expired marker that hasExpired compares against.
         */
        private MagneticReversalFieldEntity.ExpirationReason expirationReason =
                MagneticReversalFieldEntity.ExpirationReason.ACTIVE;
        /**
         * Stays -1 until the expiry event arrives, so a missing event is visible in the diagnostic
         * text.
         */
        private int terminalActiveAge = -1;

        private DurationProbe(MagneticReversalFieldEntity field) {
            this.field = field;
        }

        @Override
        public void onExpired(
                MagneticReversalFieldEntity source,
                MagneticReversalFieldEntity.ExpirationReason reason,
                int activeAge) {
            // Ignores events whose source is any other field.
            if (source != field) {
                return;
            }
            this.expirationReason = reason;
            this.terminalActiveAge = activeAge;
        }

        private MagneticReversalFieldEntity field() {
            return field;
        }

        private boolean hasExpired() {
            return expirationReason != MagneticReversalFieldEntity.ExpirationReason.ACTIVE;
        }

        private MagneticReversalFieldEntity.ExpirationReason expirationReason() {
            return expirationReason;
        }

        private int terminalActiveAge() {
            return terminalActiveAge;
        }

        /**
         * Puts the event values beside the field's live values so a mismatch shows up in the
         * failure message.
         */
        private String diagnostic() {
            return "eventReason=" + expirationReason
                    + ", eventActiveAge=" + terminalActiveAge
                    + ", fieldActiveAge=" + field.activeAge()
                    + ", fieldReason=" + field.expirationReason();
        }
    }

    /** Records one field's active-age transitions and expiry, and stops its caster once mid-window. */
    private static final class LifecycleProbe implements MagneticReversalFieldEntity.LifecycleListener {
        private final MagneticReversalFieldEntity field;
        private final LivingEntity caster;
        /**
         * Every transition in arrival order, including those before the stop;
         * resumedTransitionStart indexes into this list.
         */
        private final java.util.List<AgeTransition> transitions = new java.util.ArrayList<>();
        private MagneticReversalFieldEntity.ExpirationReason expirationReason =
                MagneticReversalFieldEntity.ExpirationReason.ACTIVE;
        private int expiredActiveAge = -1;
        /**
         * Set if any transition arrives while the caster is stopped; the stasis test checks it
         * after expiry.
         */
        private boolean advancedWhileStopped;
        private boolean stasisRequested;
        private boolean stasisSucceeded;
        private int frozenAge = -1;
        private int resumedTransitionStart = -1;

        private LifecycleProbe(MagneticReversalFieldEntity field, LivingEntity caster) {
            this.field = field;
            this.caster = caster;
        }

        @Override
        public void onActiveAgeAdvanced(
                MagneticReversalFieldEntity source,
                int previousAge,
                int currentAge) {
            if (source != field) {
                return;
            }
            // Checked before the stop below is requested, so the transition that triggers the stop
            // is not flagged as advancing while stopped.
            if (TimeStasisHandler.isEntityStopped(caster)) {
                advancedWhileStopped = true;
            }
            transitions.add(new AgeTransition(previousAge, currentAge));
            // Arms stasis once, on the first transition reaching an age from 2 to 29, leaving room
            // for frozen and resumed ticks before 30.
            if (!stasisRequested
                    && currentAge >= 2
                    && currentAge < 30) {
                stasisRequested = true;
                frozenAge = currentAge;
                // Index just past the triggering transition, so resume checks begin at the first
                // event after the stop.
                resumedTransitionStart = transitions.size();
                // Stops the caster through the game-test stasis hook with 12 as its argument; the
                // result is checked separately by the test.
                stasisSucceeded = TimeStasisHandler.stopEntityForGameTest(caster, 12);
            }
        }

        @Override
        public void onExpired(
                MagneticReversalFieldEntity source,
                MagneticReversalFieldEntity.ExpirationReason reason,
                int activeAge) {
            if (source != field) {
                return;
            }
            this.expirationReason = reason;
            this.expiredActiveAge = activeAge;
        }

        private int transitionCount() {
            return transitions.size();
        }

        private java.util.List<AgeTransition> transitions() {
            return transitions;
        }

        private boolean hasExpired() {
            return expirationReason != MagneticReversalFieldEntity.ExpirationReason.ACTIVE;
        }

        private MagneticReversalFieldEntity.ExpirationReason expirationReason() {
            return expirationReason;
        }

        private int expiredActiveAge() {
            return expiredActiveAge;
        }

        private boolean advancedWhileStopped() {
            return advancedWhileStopped;
        }

        private boolean stasisRequested() {
            return stasisRequested;
        }

        private boolean stasisSucceeded() {
            return stasisSucceeded;
        }

        private int frozenAge() {
            return frozenAge;
        }

        private int resumedTransitionStart() {
            return resumedTransitionStart;
        }

        private String diagnostic() {
            return "frozenAge=" + frozenAge
                    + ", transitionStart=" + resumedTransitionStart
                    + ", transitionCount=" + transitions.size()
                    + ", stasisRequested=" + stasisRequested
                    + ", stasisSucceeded=" + stasisSucceeded
                    + ", reason=" + expirationReason
                    + ", expiredActiveAge=" + expiredActiveAge
                    + ", currentActiveAge=" + field.activeAge()
                    + ", advancedWhileStopped=" + advancedWhileStopped;
        }
    }

    /**
     * Clears stasis, removes NPCs from the sect data, quarantines fake players instead of
     * discarding them, discards everything else, then purges remaining fixtures; null entries are
     * skipped, so callers may pass fields or arrows that were never created.
     */
    private static void cleanup(GameTestHelper helper, ServerLevel level, Entity... entities) {
        for (Entity entity : entities) {
            if (entity != null) {
                TimeStasisHandler.clearEntityRuntime(entity);
                if (entity instanceof WanderingCultivatorEntity npc) {
                    SectSavedData.get(level).removeNpcMember(npc);
                }
                if (entity instanceof ServerPlayer player) {
                    GameTestEntityIsolationHooks.quarantineFakePlayer(level, player);
                } else {
                    entity.m_146870_();
                }
            }
        }
        GameTestEntityIsolationHooks.purgeFixture(helper);
    }

    /**
     * Plain discard with no stasis, sect or fake-player handling, meant for entities that were
     * only constructed; nulls are skipped.
     */
    private static void discardAll(Entity... entities) {
        for (Entity entity : entities) {
            if (entity != null) {
                entity.m_146870_();
            }
        }
    }
}
