/*
 * Works out where a Moyuan descent lands and supplies the timing and height curves its cast
 * follows. select() prefers a mob caster's own target within 96 blocks that it can hit and see,
 * then the DharmaAim target, and otherwise traces downward from 8 blocks above the aimed point to
 * at most 128 blocks below it to find ground. On server levels the tracing goes through
 * ChunkResidency; the other static helpers are formulas over ticks, rings or ages, several shaped
 * by MoyuanHeaven.smooth.
 */
package com.teldavo.cultivation.cultivation.moyuan;

import com.teldavo.cultivation.cultivation.sword.DharmaAim;
import com.teldavo.cultivation.entity.BeastArtRules;
import com.teldavo.cultivation.entity.MoyuanCastEntity;
import com.teldavo.cultivation.entity.npc.MoyuanEntity;
import com.teldavo.cultivation.util.ChunkResidency;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class MoyuanDescent {

    /**
     * Age in ticks after which step() starts accelerating.
     */
    public static final int RELEASE = 110;
    public static final int DURATION = 24000;
    public static final int CLOUD_RINGS = 14;
    public static final int CLOUD_LIFETIME = 240;
    public static final float SCALE = 192.0F;
    public static final float HEIGHT = 64.0F;
    public static final float CLOUD_SCALE = 3.0F;
    public static final float CLOUD_HEIGHT = 360.0F;
    public static final float RELEASE_HEIGHT = 430.0F;

    private MoyuanDescent() { }

    public static float reentryHeat(double tipAboveTarget) {
        // smooth receives 0 when the tip is 540 above the target and 1 when it is 385 below ((540
        // + 385) / 925); its result is raised to 1.65.
        return (float) Math.pow(MoyuanHeaven.smooth((540.0 - tipAboveTarget) / 925.0), 1.65);
    }

    public static DharmaAim.Selection select(LivingEntity caster) {
        DharmaAim.Selection selection = DharmaAim.resolve(caster);
        if (caster instanceof Mob mob && mob.m_5448_() != null) {
            LivingEntity v = mob.m_5448_();
            // Squared distances are compared, so 96 * 96 = 9216 means a 96-block radius.
            if (caster.m_20280_(v) <= 96.0 * 96.0 && canHit(caster, v) && visible(caster, v)) {
                selection = new DharmaAim.Selection(v.m_20182_(), v);
            }
        }
        // A hittable target snaps the point to its position; an unhittable one is ignored and the
        // ground trace is used.
        if (selection.target() != null && canHit(caster, selection.target())) {
            return new DharmaAim.Selection(selection.target().m_20182_(), selection.target());
        }
        Vec3 end = selection.point();
        // The trace is clamped inside the build limits; if no span is left, a null point is
        // returned and beginAllowed refuses the descent.
        Vec3 top = new Vec3(end.f_82479_, Math.min(caster.m_9236_().m_151558_() - 1, end.f_82480_ + 8.0), end.f_82481_);
        Vec3 bottom = new Vec3(end.f_82479_, Math.max(caster.m_9236_().m_141937_() + 1, end.f_82480_ - 128.0), end.f_82481_);
        if (top.f_82480_ <= bottom.f_82480_) {
            return new DharmaAim.Selection(null, null);
        }
        BlockHitResult hit = caster.m_9236_() instanceof ServerLevel l
                ? ChunkResidency.residentClip(l, top, bottom,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, caster)
                : caster.m_9236_().m_45547_(new ClipContext(top, bottom, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, caster));
        // A miss means no collidable block in the span, which also gives a null point.
        return new DharmaAim.Selection(hit.m_6662_() == HitResult.Type.MISS ? null : hit.m_82450_(), null);
    }

    private static boolean visible(LivingEntity caster, LivingEntity target) {
        Vec3 a = caster.m_146892_();
        Vec3 b = target.m_20191_().m_82399_();
        // On a server level the target's centre must equal the end of residentRayPrefixEnd
        // (squared gap under 1e-8) and a block clip must miss; on other levels the entity
        // line-of-sight check decides.
        return caster.m_9236_() instanceof ServerLevel l
                ? ChunkResidency.residentRayPrefixEnd(l, a, b).m_82557_(b) < 1.0E-8
                && ChunkResidency.residentClip(l, a, b,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster).m_6662_()
                == HitResult.Type.MISS : caster.m_142582_(target);
    }

    /**
     * Moyuan bosses defer to MoyuanCastEntity's rules; other casters need a living, non-spectator
     * victim other than themselves that BeastArtRules allows.
     */
    public static boolean canHit(LivingEntity caster, LivingEntity victim) {
        if (caster instanceof MoyuanEntity) {
            return MoyuanCastEntity.canHit(caster, victim);
        }
        return victim.m_6084_() && !victim.m_5833_() && victim != caster
                && BeastArtRules.hits(caster, victim);
    }

    public static Vec3 target(LivingEntity caster) {
        return select(caster).point();
    }

    public static double emergence(float ticks) {
        // smooth receives 0 at tick 20 and 1 at tick 110 (RELEASE), so the height starts at 540
        // and moves down by up to 110 times its result.
        return 540.0 - 110.0 * MoyuanHeaven.smooth((ticks - 20.0F) / 90.0);
    }

    public static double ringHeight(int ring) {
        // Ring 0 sits at 530 and each later ring 48 lower, so ring 13, the last of CLOUD_RINGS, is
        // at -94.
        return 530.0 - ring * 48.0;
    }

    public static double cloudAge(double elapsed, double fallen, double tailAge) {
        // Elapsed time is clamped to between 0 and 12 + fallen / 5.5, then a non-negative tail is
        // added; for example, elapsed 30, fallen 55 and tail 4 give min(30, 22) + 4 = 26.
        return Math.min(Math.max(0.0, elapsed), 12.0 + Math.max(0.0, fallen) / 5.5)
                + Math.max(0.0, tailAge);
    }

    public static double step(int age) {
        // 2.0 until RELEASE, then 0.035 more per tick, reaching the 5.5 cap at age 210.
        return Math.min(5.5, 2.0 + Math.max(0, age - RELEASE) * 0.035);
    }

    public static float opacity(float ticks) {
        return (float) MoyuanHeaven.smooth(ticks / 25.0);
    }
}
