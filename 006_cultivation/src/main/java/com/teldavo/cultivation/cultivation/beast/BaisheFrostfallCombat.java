/*
 * Runs the server side of a frostfall attack: each tick call advances one combat tick and sweeps
 * every pending ice cone of the layout table along its falling tip path, from the previous tick to
 * the current one. A Cast holds the horizontal frame that maps layout points, given in sixteenths
 * of a block, to world space. It also holds the shared state: finished cones, the last hit tick
 * per target, and whether the cast has ended. A cone's contact is the nearest of a block clip and
 * the inflated boxes of the capped target list. On contact the Sink gets the impact, and targets
 * inside the splash radius, range and sight line take damage and an effect, limited by
 * BaisheFrostfallRules' hit interval.
 */
package com.teldavo.cultivation.cultivation.beast;

import java.util.BitSet;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Server-side ice geometry sweep tests, multi-hit cadence, and cancellation. */
public final class BaisheFrostfallCombat {
    /**
     * Gives the final word on a candidate, and is asked only after eligible's own exclusions pass.
     */
    public interface Policy { boolean mayAffect(LivingEntity caster, LivingEntity candidate); }
    /**
     * impact and disabled carry a layout index, hit reports every damage attempt together with
     * whether it landed, and ended fires when a cast is cancelled.
     */
    public interface Sink { void impact(int index, Vec3 local, double time); void disabled(int index); void hit(UUID target, int tick, boolean damaged); void ended(); }

    public static final class Cast {
        public final Vec3 origin, forward, right;
        /**
         * A set bit means that cone struck or was dropped, and later ticks skip it.
         */
        private final BitSet done = new BitSet(224);
        /**
         * Maps a target UUID to the combat tick of its last hit; a missing entry reads as -1000,
         * so a target's first hit is never held back by the interval.
         */
        private final Map<UUID, Integer> lastHit = new HashMap<>();
        /**
         * lastTick starts at -1 so that tick 0 is accepted; cancelled never resets.
         */
        private int lastTick=-1; private boolean cancelled;
        /**
         * Rejects a NaN or infinite component anywhere, since any of them poisons the sum. forward
         * is flattened and normalised, and right is forward turned about the vertical: forward
         * (0,0,-1) gives right (1,0,0).
         */
        public Cast(Vec3 origin, Vec3 forward){ if(!Double.isFinite(origin.f_82479_+origin.f_82480_+origin.f_82481_+forward.f_82479_+forward.f_82480_+forward.f_82481_)||forward.m_165925_()<1.0E-5) throw new IllegalArgumentException("cast transform"); this.origin=origin; this.forward=new Vec3(forward.f_82479_,0,forward.f_82481_).m_82541_(); this.right=new Vec3(-this.forward.f_82481_,0,this.forward.f_82479_); }
        /**
         * p[0] runs along right, p[1] runs up and p[2] runs against forward, all in sixteenths:
         * p=(16,32,-16) gives origin plus one block right, two up and one block forward.
         */
        Vec3 world(double[] p){ return origin.m_82549_(right.m_82490_(p[0]/16.0)).m_82520_(0,p[1]/16.0,0).m_82549_(forward.m_82490_(-p[2]/16.0)); }
        /**
         * Inverts world for this orthonormal frame and returns sixteenths with the same sign
         * conventions.
         */
        Vec3 local(Vec3 w){ Vec3 d=w.m_82546_(origin); return new Vec3(d.m_82526_(right)*16.0,d.f_82480_*16.0,-d.m_82526_(forward)*16.0); }
        /**
         * Repeated calls do nothing, so ended reaches the sink at most once.
         */
        public void cancel(Sink sink){ if(!cancelled){cancelled=true; done.clear(); lastHit.clear(); sink.ended();}}
    }

    /**
     * Clips the segment against block collision shapes and ignores fluids.
     */
    private static HitResult ray(ServerLevel level, LivingEntity caster, Vec3 a, Vec3 b){
        return level.m_45547_(new ClipContext(a,b,ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,caster));
    }
    private static boolean eligible(LivingEntity caster, LivingEntity e, Policy p){ return e!=caster&&e.m_6084_()&&!e.m_5833_()&&!e.m_7307_(caster)&&p.mayAffect(caster,e); }

    /**
     * power must be finite and non-negative. Ticks at or below the last one processed return
     * without touching any state.
     */
    public static void tick(ServerLevel level, LivingEntity caster, Cast cast, int combatTick, DamageSource source, float power, Policy policy, Sink sink){
        Objects.requireNonNull(policy); Objects.requireNonNull(sink); Objects.requireNonNull(source); if(!Float.isFinite(power)||power<0) throw new IllegalArgumentException("damage scale");
        // previous is the last processed tick (-1 at first), so each call covers the time from
        // previous/20 to combatTick/20 seconds.
        if(cast.cancelled||combatTick<=cast.lastTick) return; int previous=cast.lastTick; cast.lastTick=combatTick;
        if(!caster.m_6084_()||caster.m_9236_()!=level||combatTick>=BaisheFrostfallRules.DURATION){cast.cancel(sink);return;}
        // A cone counts as active when its fall window overlaps this step: with e[8]=1.0 and
        // e[9]=1.5, tick 20 after tick 19 gives 1.0≥1.0 and 0.95≤1.5. When no cone is active, the
        // entity query is skipped.
        boolean active=false; for(int i=0;i<224;i++){double[] e=BaisheFrostfallLayout.ICE_LAYOUT[i]; if(!cast.done.get(i)&&combatTick/20.0>=e[8]&&previous/20.0<=e[9]){active=true;break;}}
        if(!active) return;
        // Targets sort nearest first to the origin, so the cap drops the farthest ones.
        List<LivingEntity> targets=level.m_6443_(LivingEntity.class,new AABB(cast.origin,cast.origin).m_82377_(36,32,36),e->eligible(caster,e,policy)); targets.sort(Comparator.comparingDouble(e->e.m_20238_(cast.origin))); if(targets.size()>BaisheFrostfallRules.MAX_TARGETS) targets=targets.subList(0,BaisheFrostfallRules.MAX_TARGETS);
        // A cone whose window closed before the previous tick is dropped unswept, which happens
        // when ticks are skipped.
        for(int i=0;i<224;i++){ double[]e=BaisheFrostfallLayout.ICE_LAYOUT[i]; if(cast.done.get(i)||combatTick/20.0<e[8])continue; if(previous/20.0>e[9]){cast.done.set(i);sink.disabled(i);continue;}
            // t0 and t1 clip the sweep to this step's part of the fall. A cone whose endpoint
            // fails the level's position check is dropped.
            double t0=Math.max(e[8],previous/20.0),t1=Math.min(e[9],combatTick/20.0); Vec3 a=cast.world(BaisheFrostfallRules.tip(e,t0)),b=cast.world(BaisheFrostfallRules.tip(e,t1)); if(!level.m_46805_(BlockPos.m_274446_(a))||!level.m_46805_(BlockPos.m_274446_(b))){cast.done.set(i);sink.disabled(i);continue;}
            var blockRay=ray(level,caster,a,b); Vec3 first=blockRay.m_6662_()==HitResult.Type.MISS?null:blockRay.m_82450_(); double nearest=first==null?Double.POSITIVE_INFINITY:a.m_82557_(first);
            // Each box is inflated by half of e[6] sixteenths, and an entity wins only when it
            // lies strictly closer than the block hit.
            for(LivingEntity t:targets){Optional<Vec3> hit=t.m_20191_().m_82400_(e[6]/16.0*.5).m_82371_(a,b);if(hit.isPresent()&&a.m_82557_(hit.get())<nearest){first=hit.get();nearest=a.m_82557_(first);}}
            // A cone that reached the end of its fall without contact lands on whatever supports its tip.
            if(first==null&&t1>=e[9]){var below=ray(level,caster,b.m_82520_(0,.1,0),b.m_82520_(0,-1,0)); if(below.m_6662_()==HitResult.Type.MISS){cast.done.set(i);sink.disabled(i);continue;}first=below.m_82450_();} if(first==null) continue;
            // fall recovers the moment of impact from the tip height, which is e[4]*(1-x²). With
            // e[4]=64 and y=48, x=sqrt(0.25)=0.5, so the impact lies halfway through the window. A
            // positive e[11] selects the larger main radius and damage.
            cast.done.set(i); Vec3 local=cast.local(first); double fall=e[8]+Math.sqrt(Math.max(0,Math.min(1,1-local.f_82480_/e[4])))*(e[9]-e[8]); sink.impact(i,local,fall); boolean main=e[11]>0; double r=BaisheFrostfallRules.radius(main);
            // The closest point of each box to the impact comes from clamping every axis.
            for(LivingEntity t:targets){ UUID id=t.m_20148_(); if(!BaisheFrostfallRules.ready(combatTick,cast.lastHit.getOrDefault(id,-1000)))continue; var box=t.m_20191_(); Vec3 closest=new Vec3(Math.max(box.f_82288_,Math.min(box.f_82291_,first.f_82479_)),Math.max(box.f_82289_,Math.min(box.f_82292_,first.f_82480_)),Math.max(box.f_82290_,Math.min(box.f_82293_,first.f_82481_)));
                // A target is skipped when it is beyond r, outside the range around the origin, or
                // behind a block on the line from just above the impact to its box centre.
                if(closest.m_82557_(first)>r*r||!BaisheFrostfallRules.inRange(t.m_20182_().m_82546_(cast.origin).m_165924_(),t.m_20186_()-cast.origin.f_82480_)||ray(level,caster,first.m_82520_(0,.05,0),box.m_82399_()).m_6662_()!=HitResult.Type.MISS)continue;
                // The hit tick is stored before damage, so a refused hit still starts the
                // interval. The effect lasts 55 ticks at level 2 for a main cone and 30 ticks at
                // level 1 otherwise.
                cast.lastHit.put(id,combatTick); boolean damaged=t.m_6469_(source,BaisheFrostfallRules.damage(main)*power); sink.hit(id,combatTick,damaged); if(damaged)t.m_147207_(new MobEffectInstance(MobEffects.f_19597_,main?55:30,main?2:1,false,true,true),caster);
            }
        }
    }

    private BaisheFrostfallCombat(){}
}
