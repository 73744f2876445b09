/*
 * Exercises Frost Mirror shards end to end by spawning fake players, husks, armor controllers and
 * shard entities in the GameTest level, then checking what happened to them. All four tests share
 * the sect_cleanup_empty template and the frostMirrorArmorProjectileBatch batch. Tests that need
 * shards to fly pass FrostMirrorArmorGameTestSupport.runUntil a one-element finished flag, a
 * cleanup runnable and a callback. That callback returns false while its condition is still
 * pending and true once it has asserted. The break-fan test instead asserts synchronously inside
 * try/finally. Private helpers flatten vectors onto the x/z plane and measure signed, wrapped and
 * unsigned angles in degrees, so fans and deflections can be compared against fixed tolerances.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.FrostMirrorArmorEntity;
import com.teldavo.cultivation.entity.FrostMirrorShardEntity;
import com.teldavo.cultivation.entity.MagneticReversalFieldEntity;
import com.teldavo.cultivation.event.FrostMirrorArmorHandler;
import com.teldavo.cultivation.event.MagneticReversalHandler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Frost Mirror shard range, break-fan, hit-cap and magnetic interaction tests, run by ticking real
 * projectile entities in the GameTest server world.
 */
@PrefixGameTestTemplate(false)
@GameTestHolder("teldavo_cultivation")
public final class FrostMirrorArmorProjectileGameTests {
    /**
     * Static holder only; the private constructor blocks instantiation.
     */
    private FrostMirrorArmorProjectileGameTests() {}

    /**
     * Fires one shard along +x in the empty template. Once shard.m_213877_() is true, it requires
     * the end point to lie eight blocks from launch within ±0.0001, at the same height within
     * 1e-6, and further along x. A shard that overshot by a whole step, ending at 8.5 blocks for
     * example, fails the 8.0001 upper bound.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "frostMirrorArmorProjectileBatch", m_177047_ = 2L, m_177042_ = 55)
    public static void emptyHorizontalShardClampsItsFinalStepToExactlyEightBlocks(GameTestHelper helper) {
        ServerLevel level = FrostMirrorArmorGameTestSupport.prepare(helper);
        ServerPlayer owner = FrostMirrorArmorGameTestFixtures.fakePlayer(
                helper, level, "00000000-0000-0000-0000-000000011460", "FrostRangeClamp",
                new BlockPos(3, 3, 7), 0.0f);
        FrostMirrorArmorEntity armor = FrostMirrorArmorGameTestSupport.requireCast(helper, owner);
        FrostMirrorShardEntity shard = new FrostMirrorShardEntity(level);
        shard.configure(owner, armor, 10.0f, new Vec3(1.0, 0.0, 0.0), 0, 0x11432000);
        // Captured before the shard joins the level, so it is the reference point for the
        // displacement check.
        Vec3 launch = shard.m_20182_();
        FrostMirrorArmorGameTestSupport.mark(helper, shard);
        helper.m_246336_(level.m_7967_(shard), "The empty-range shard handle must enter the server level");

        // A one-element array lets the flag be shared with lambdas, which may only capture
        // effectively final locals.
        boolean[] finished = {false};
        Runnable cleanup = () -> {
            if (!shard.m_213877_()) shard.m_146870_();
            FrostMirrorArmorGameTestSupport.cleanupPlayer(level, owner);
            if (!armor.m_213877_()) armor.m_146870_();
        };
        FrostMirrorArmorGameTestSupport.runUntil(helper, finished, cleanup, () -> {
            // Returns false to keep the check pending; the assertion only runs once
            // shard.m_213877_() is true.
            if (!shard.m_213877_()) return false;
            double displacement = shard.m_20182_().m_82554_(launch);
            helper.m_246336_(
                    displacement <= 8.0001 &&
                            displacement >= 7.9999 &&
                            Math.abs(shard.m_20186_() - launch.f_82480_) <= 1.0e-6 &&
                            shard.m_20185_() > launch.f_82479_,
                    "The natural range discard must preserve its final clamped position at eight blocks " +
                            "instead of overshooting by a full speed step; displacement=" + displacement +
                            ", launch=" + launch + ", final=" + shard.m_20182_());
            return true;
        });
    }

    /**
     * Breaks two armors with exactly 60 damage and checks both fan shapes in the same tick. The
     * first break has a husk attacker and must give a directional 60-degree fan. The second has a
     * null attacker and must give an even 360-degree ring.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "frostMirrorArmorProjectileBatch", m_177047_ = 2L, m_177042_ = 45)
    public static void exactBreakCreatesSixteenTenDamageShardsInSixtyOrThreeSixtyFan(GameTestHelper helper) {
        ServerLevel level = FrostMirrorArmorGameTestSupport.prepare(helper);
        ServerPlayer directionalOwner = FrostMirrorArmorGameTestFixtures.fakePlayer(
                helper, level, "00000000-0000-0000-0000-000000011453", "FrostDirectional",
                new BlockPos(5, 3, 5), 0.0f);
        ServerPlayer environmentalOwner = FrostMirrorArmorGameTestFixtures.fakePlayer(
                helper, level, "00000000-0000-0000-0000-000000011454", "FrostEnvironmental",
                new BlockPos(5, 3, 11), 0.0f);
        Zombie attacker = FrostMirrorArmorGameTestFixtures.spawnHusk(
                helper, level, new BlockPos(10, 3, 5), "directional break attacker");
        FrostMirrorArmorEntity directional = FrostMirrorArmorGameTestSupport.requireCast(helper, directionalOwner);
        // Stays null until its cast runs inside the try, so the finally block checks for null
        // before discarding it.
        FrostMirrorArmorEntity environmental = null;
        try {
            float healthBefore = directionalOwner.m_21223_();
            // An exact break is expected to report broke, absorb all 60 and leave 0 remaining,
            // while the owner's health moves by less than 0.04.
            FrostMirrorArmorHandler.AbsorptionResult exact =
                    FrostMirrorArmorHandler.absorbFinalHealthLoss(directionalOwner, attacker, 60.0f);
            List<FrostMirrorShardEntity> directionalShards =
                    FrostMirrorArmorGameTestSupport.liveShards(level, directionalOwner);
            // The reference direction is the x/z projection from the owner's m_20191_().m_82399_()
            // to the attacker's, so each offset measures how far a shard turns away from the
            // attacker.
            Vec3 centerDirection = horizontal(attacker.m_20191_().m_82399_()
                    .m_82546_(directionalOwner.m_20191_().m_82399_()));
            List<Double> offsets = new ArrayList<>();
            for (FrostMirrorShardEntity shard : directionalShards) {
                offsets.add(signedAngleDegrees(centerDirection, horizontal(shard.m_20184_())));
            }
            // After sorting, get(0) and get(15) are the fan's two edges. A fan from -30 to +30
            // passes, since its spread of 60 is at least 59.8. The size == 16 test comes earlier
            // in the && chain, so get(15) is never reached on a shorter list.
            offsets.sort(Comparator.naturalOrder());

            helper.m_246336_(exact.broke() && exact.remaining() == 0.0f && exact.absorbed() == 60.0f &&
                            Math.abs(directionalOwner.m_21223_() - healthBefore) < 0.04f &&
                            directional.getReleaseReason() == FrostMirrorArmorEntity.ReleaseReason.BROKEN &&
                            directional.hasDirectionalBreak() &&
                            directionalShards.size() == 16 &&
                            directionalShards.stream().allMatch(shard ->
                                    Math.abs(shard.damage() - 10.0f) < 0.04f &&
                                            shard.m_19749_() == directionalOwner) &&
                            offsets.get(0) >= -30.05 &&
                            offsets.get(15) <= 30.05 &&
                            offsets.get(15) - offsets.get(0) >= 59.8,
                    "An exact sixty-point break must preserve life and emit sixteen base-ten owner-aware " +
                            "shards spanning one attacker-centered sixty-degree fan; offsets=" + offsets);

            directionalShards.forEach(Entity::m_146870_);
            environmental = FrostMirrorArmorGameTestSupport.requireCast(helper, environmentalOwner);
            FrostMirrorArmorHandler.AbsorptionResult ownerless =
                    FrostMirrorArmorHandler.absorbFinalHealthLoss(environmentalOwner, null, 60.0f);
            List<FrostMirrorShardEntity> radial =
                    FrostMirrorArmorGameTestSupport.liveShards(level, environmentalOwner);
            List<Double> angles = radial.stream()
                    .map(shard -> normalizedAngleDegrees(horizontal(shard.m_20184_())))
                    .sorted().toList();
            // The loop checks each gap between sorted angles against 22.5 ± 0.08 and closes the
            // circle by adding 360 to the first angle. For angles 0, 22.5 … 337.5, the last gap is
            // 0 + 360 − 337.5 = 22.5, and 16 × 22.5 = 360.
            boolean evenlySpaced = angles.size() == 16;
            if (evenlySpaced) {
                for (int index = 0; index < angles.size(); index++) {
                    double next = index + 1 < angles.size()
                            ? angles.get(index + 1) : angles.get(0) + 360.0;
                    if (Math.abs(next - angles.get(index) - 22.5) > 0.08) {
                        evenlySpaced = false;
                        break;
                    }
                }
            }
            helper.m_246336_(ownerless.broke() &&
                            environmental.getReleaseReason() == FrostMirrorArmorEntity.ReleaseReason.BROKEN &&
                            !environmental.hasDirectionalBreak() && evenlySpaced,
                    "Ownerless break damage must emit an evenly spaced sixteen-way 360-degree fan; " +
                            "angles=" + angles);
            // Both checks run synchronously, so success is declared directly instead of through
            // runUntil.
            helper.m_177412_();
        } finally {
            attacker.m_146870_();
            FrostMirrorArmorGameTestSupport.discardShards(level, directionalOwner);
            FrostMirrorArmorGameTestSupport.discardShards(level, environmentalOwner);
            FrostMirrorArmorGameTestSupport.cleanupPlayer(level, directionalOwner);
            FrostMirrorArmorGameTestSupport.cleanupPlayer(level, environmentalOwner);
            if (!directional.m_213877_()) directional.m_146870_();
            if (environmental != null && !environmental.m_213877_()) environmental.m_146870_();
        }
    }

    /**
     * Fires four equal 10-damage shards at one husk in the same tick and waits until all four have
     * gone. The lost health must match two or three whole hits. The controller must then refuse a
     * further hit on the target through canHitTargetWithShard(uuid, 3), and the target must carry
     * MobEffects.f_19597_. Nothing in the test clears the target's invulnerability frames between
     * hits.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "frostMirrorArmorProjectileBatch", m_177047_ = 2L, m_177042_ = 95)
    public static void rapidSameControllerVolleyDealsTwoToThreeRealHitsWithoutTestIframeReset(
            GameTestHelper helper) {
        ServerLevel level = FrostMirrorArmorGameTestSupport.prepare(helper);
        ServerPlayer owner = FrostMirrorArmorGameTestFixtures.fakePlayer(
                helper, level, "00000000-0000-0000-0000-000000011455", "FrostShardOwner",
                new BlockPos(4, 3, 7), 0.0f);
        Zombie target = FrostMirrorArmorGameTestFixtures.spawnHusk(
                helper, level, new BlockPos(8, 3, 7), "three-hit-cap target");
        FrostMirrorArmorEntity armor = FrostMirrorArmorGameTestSupport.requireCast(helper, owner);
        float healthBefore = target.m_21223_();
        List<FrostMirrorShardEntity> volley = new ArrayList<>();
        // Indices 0 to 3 give each shard distinct configure arguments.
        for (int index = 0; index < 4; index++) volley.add(spawnShard(helper, level, owner, armor, target, index));

        boolean[] finished = {false};
        Runnable cleanup = () -> {
            volley.forEach(shard -> {
                if (!shard.m_213877_()) shard.m_146870_();
            });
            target.m_146870_();
            FrostMirrorArmorGameTestSupport.cleanupPlayer(level, owner);
            if (!armor.m_213877_()) armor.m_146870_();
        };
        FrostMirrorArmorGameTestSupport.runUntil(helper, finished, cleanup, () -> {
            if (volley.stream().anyMatch(shard -> !shard.m_213877_())) return false;
            float actualLost = healthBefore - target.m_21223_();
            // Rounds lost health to whole 10-damage hits; for example, 20.0 gives 2 and 30.0 gives
            // 3. The next check requires the loss to lie within 0.04 of that multiple of ten.
            int actualHits = Math.round(actualLost / 10.0f);
            helper.m_246336_(actualHits > 1 &&
                            actualHits <= 3 &&
                            actualLost <= 30.04f && actualLost >= 19.96f &&
                            Math.abs(actualLost - actualHits * 10.0f) < 0.04f &&
                            !armor.canHitTargetWithShard(target.m_20148_(), 3) &&
                            target.m_21023_(MobEffects.f_19597_),
                    "Four naturally simultaneous equal-damage shards must produce multiple real hits " +
                            "while the controller caps the volley at three, without any GameTest-side " +
                            "i-frame clearing; hits=" + actualHits + ", lost=" + actualLost +
                            ", health=" + target.m_21223_());
            return true;
        });
    }

    /**
     * Casts a real Magnetic Reversal field from a second player, then fires an ice shard at that
     * caster. The test waits until the handler marks the shard as processed. The shard must then
     * count as deflected rather than reflected, keep its original owner, and have turned at least
     * about 45 degrees.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "frostMirrorArmorProjectileBatch", m_177047_ = 2L, m_177042_ = 75)
    public static void magneticReversalDeflectsIceShardWithoutReflectingOrChangingOwner(GameTestHelper helper) {
        ServerLevel level = FrostMirrorArmorGameTestSupport.prepare(helper);
        ServerPlayer shardOwner = FrostMirrorArmorGameTestFixtures.fakePlayer(
                helper, level, "00000000-0000-0000-0000-000000011456", "FrostMagneticShard",
                new BlockPos(3, 3, 7), 0.0f);
        ServerPlayer fieldCaster = FrostMirrorArmorGameTestFixtures.fakePlayer(
                helper, level, "00000000-0000-0000-0000-000000011457", "FrostMagneticField",
                new BlockPos(9, 3, 7), 180.0f);
        // The caster is prepared with the spell before castPlayer runs, and the cast must commit a
        // field.
        FrostMirrorArmorGameTestFixtures.preparePlayer(helper, fieldCaster, 100L, Spell.MAGNETIC_REVERSAL);
        FrostMirrorArmorEntity armor = FrostMirrorArmorGameTestSupport.requireCast(helper, shardOwner);
        MagneticReversalHandler.CastResult fieldResult =
                MagneticReversalHandler.castPlayer(fieldCaster);
        helper.m_246336_(fieldResult.success() && fieldResult.field() != null,
                "The magnetic interaction fixture must commit one real field");
        MagneticReversalFieldEntity field = fieldResult.field();
        FrostMirrorArmorGameTestSupport.mark(helper, field);
        // Aimed at the field caster, six blocks further along x, so the shard's path heads toward
        // the caster's field.
        FrostMirrorShardEntity shard = spawnShard(helper, level, shardOwner, armor, fieldCaster, 0);
        // Holds the shard's starting m_20184_() so the turn can be measured after processing.
        Vec3 incoming = shard.m_20184_();

        boolean[] finished = {false};
        Runnable cleanup = () -> {
            // Clears the handler's GameTest state for this level before the entities are
            // discarded.
            MagneticReversalHandler.clearForGameTest(level);
            if (!shard.m_213877_()) shard.m_146870_();
            if (!field.m_213877_()) field.m_146870_();
            FrostMirrorArmorGameTestSupport.cleanupPlayer(level, fieldCaster);
            FrostMirrorArmorGameTestSupport.cleanupPlayer(level, shardOwner);
            if (!armor.m_213877_()) armor.m_146870_();
        };
        FrostMirrorArmorGameTestSupport.runUntil(helper, finished, cleanup, () -> {
            // On every pending poll, the field must still be active and the shard must still pass
            // m_6084_(). The test fails as soon as either lapses before processing.
            if (!MagneticReversalHandler.isProjectileProcessed(shard)) {
                helper.m_246336_(field.isFieldActive() && shard.m_6084_(),
                        "The shard must reach the magnetic reaction window before expiry");
                return false;
            }
            // An angle of 44.95 degrees or more between the old and new m_20184_() is accepted as
            // the required deflection.
            helper.m_246336_(!MagneticReversalHandler.isMetallicProjectile(shard) &&
                            shard.m_19749_() == shardOwner &&
                            field.reflectedCount() == 0 && field.deflectedCount() == 1 &&
                            angleDegrees(incoming, shard.m_20184_()) >= 44.95,
                    "Ice is outside the metal whitelist: it must be deflected, not reflected, " +
                            "while preserving original ownership");
            return true;
        });
    }

    private static FrostMirrorShardEntity spawnShard(
            GameTestHelper helper, ServerLevel level, ServerPlayer owner,
            FrostMirrorArmorEntity controller, Zombie target, int index) {
        // The cast picks the LivingEntity overload. Without it, Zombie is the more specific match,
        // so the call would resolve back to this method and recurse forever.
        return spawnShard(helper, level, owner, controller, (LivingEntity) target, index);
    }

    private static FrostMirrorShardEntity spawnShard(
            GameTestHelper helper, ServerLevel level, ServerPlayer owner,
            FrostMirrorArmorEntity controller, LivingEntity target, int index) {
        FrostMirrorShardEntity shard = new FrostMirrorShardEntity(level);
        // The launch point is the owner's m_20182_() raised by 0.52 × m_20206_(). The direction
        // runs from there toward the target's m_20191_().m_82399_() and is passed through
        // m_82541_().
        Vec3 launch = owner.m_20182_().m_82520_(0.0, owner.m_20206_() * 0.52, 0.0);
        Vec3 direction = target.m_20191_().m_82399_().m_82546_(launch).m_82541_();
        // index is passed directly and also added to the final constant, so each shard in a volley
        // gets different configure values.
        shard.configure(owner, controller, 10.0f,
                direction, index, 0x11430000 + index);
        FrostMirrorArmorGameTestSupport.mark(helper, shard);
        helper.m_246336_(level.m_7967_(shard), "The deterministic Frost Mirror shard must enter the level");
        return shard;
    }

    private static Vec3 horizontal(Vec3 vector) {
        // Drops the y component before the later angle maths.
        Vec3 horizontal = new Vec3(vector.f_82479_, 0.0, vector.f_82481_);
        // Falls back to (1, 0, 0) when the flattened vector's m_82556_() is below 1e-10, so a
        // straight-down velocity such as (0, -1, 0) still yields a usable direction for atan2.
        return horizontal.m_82556_() < 1.0e-10 ? new Vec3(1.0, 0.0, 0.0) : horizontal.m_82541_();
    }

    private static double signedAngleDegrees(Vec3 center, Vec3 direction) {
        // The x/z cross and dot products give a signed angle in (-180, 180]. For example, center
        // (1, 0, 0) and direction (0, 0, 1) give cross 1, dot 0 and +90.
        double cross = center.f_82479_ * direction.f_82481_ - center.f_82481_ * direction.f_82479_;
        double dot = center.f_82479_ * direction.f_82479_ + center.f_82481_ * direction.f_82481_;
        return Math.toDegrees(Math.atan2(cross, dot));
    }

    private static double normalizedAngleDegrees(Vec3 direction) {
        double angle = Math.toDegrees(Math.atan2(direction.f_82481_, direction.f_82479_));
        // Shifts atan2's (-180, 180] result into [0, 360); for example, (0, 0, -1) gives -90,
        // which becomes 270.
        return angle < 0.0 ? angle + 360.0 : angle;
    }

    private static double angleDegrees(Vec3 first, Vec3 second) {
        // Zero-length inputs return 0 so a missing velocity never reaches the acos.
        if (first.m_82556_() < 1.0e-10 || second.m_82556_() < 1.0e-10) return 0.0;
        double dot = first.m_82541_().m_82526_(second.m_82541_());
        // The dot product is clamped to [-1, 1] because rounding can push it slightly past 1,
        // which would make acos return NaN.
        return Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, dot))));
    }
}
