/*
 * Runs up to 32 homing orbs on the server. prepare puts one orb per motion slot around the caster,
 * set on the heightmap ground and raised by the slot height. It skips slots that fail the level's
 * position check or its check on the orb's box. tick releases each orb on its own tick, keeps or
 * re-picks a locked target, and steers the orb with BaisheHomingMotion. It then sweeps the orb's
 * sphere against block shapes and living entities. The once flag limits every orb to one impact,
 * which moves it to the contact point, damages any entity struck and reports through sync.
 */
package com.teldavo.cultivation.cultivation.beast;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Server combat authority for 32 independent one-shot homing projectiles with locked targets. */
public final class BaisheHomingCombat {
    /**
     * ground is the surface point under position; releaseTick is 63+orbId, so orbs launch one tick
     * apart.
     */
    public record Spawn(int orbId, Vec3 ground, Vec3 position, double radius, int releaseTick,
                        double gatherStart, double visualSeed) {}

    public static final class Orb {
        public final Spawn spawn; public final BaisheHomingRules.Cast once=new BaisheHomingRules.Cast();
        public Vec3 position, velocity; public UUID target; public int flightTicks;
        /**
         * The starting velocity is 18 blocks per second along forward, which equals steer's base
         * speed at age 0.
         */
        Orb(Spawn s, Vec3 forward){spawn=s; position=s.position; velocity=forward.m_82490_(18.0);}
    }

    public static final class Cast {
        /**
         * lastTick starts at -1 so that tick 0 is accepted.
         */
        public final List<Orb> orbs; public final Vec3 origin, forward; private int lastTick=-1; private boolean cancelled;
        Cast(List<Orb> orbs, Vec3 origin, Vec3 forward){this.orbs=orbs;this.origin=origin;this.forward=forward;}
        /**
         * Spends every orb, so none of them can claim an impact afterwards.
         */
        public void cancel(){cancelled=true;orbs.forEach(o->o.once.cancel());}
    }

    public static Cast prepare(ServerLevel level, LivingEntity caster, int seed){
        Vec3 origin = caster.m_20182_();
        Vec3 forward = new Vec3(caster.m_20154_().f_82479_, 0, caster.m_20154_().f_82481_).m_82541_();
        // Faces -Z when the flattened look vector is too short to give a direction.
        if(forward.m_82556_() < .001) forward = new Vec3(0, 0, -1);
        Vec3 right = new Vec3(-forward.f_82481_, 0, forward.f_82479_);
        List<Orb> orbs = new ArrayList<>();
        for(int i=0;i<32;i++){
            BaisheHomingMotion.Slot s = BaisheHomingMotion.slot(i, seed);
            // Slot x runs along right and slot z against forward, the same frame the frostfall
            // uses.
            Vec3 point = origin.m_82549_(right.m_82490_(s.position().x())).m_82549_(forward.m_82490_(-s.position().z()));
            int bx=(int)Math.floor(point.f_82479_), bz=(int)Math.floor(point.f_82481_);
            // The column is checked at the caster's height, and an orb failing that check is left
            // out, so orbs can be fewer than 32.
            if(!level.m_46805_(new BlockPos(bx,(int)origin.f_82480_,bz))) continue;
            double ground = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz);
            point = new Vec3(point.f_82479_, ground + s.position().y(), point.f_82481_);
            if(!level.m_45772_(new AABB(point, point).m_82400_(s.radius()))) continue;
            Spawn spawn = new Spawn(i, new Vec3(point.f_82479_, ground, point.f_82481_), point, s.radius(), 63 + i, s.start(), s.seed());
            orbs.add(new Orb(spawn, forward));
        }
        return new Cast(orbs, origin, forward);
    }

    /**
     * Candidates lie within 40 blocks of the orb, in front of the caster's cast direction by dot
     * product, and pass the caster's check. orbId modulo min(3, n) spreads the orbs over the three
     * nearest: orb 7 with five candidates takes index 1.
     */
    private static LivingEntity choose(ServerLevel level, LivingEntity caster, Cast cast, Orb orb){
        var list = level.m_6443_(LivingEntity.class, new AABB(orb.position, orb.position).m_82400_(40),
                e -> valid(e, caster) && e.m_20182_().m_82546_(cast.origin).m_82526_(cast.forward) > 0 && caster.m_142582_(e));
        list.sort(Comparator.comparingDouble(e -> e.m_20238_(orb.position)));
        return list.isEmpty() ? null : list.get(orb.spawn.orbId % Math.min(3, list.size()));
    }
    private static boolean valid(LivingEntity e, LivingEntity caster){return e != caster && e.m_6084_() && !e.m_5833_() && !caster.m_7307_(e);}
    private static double[] xyz(Vec3 v){return new double[]{v.f_82479_,v.f_82480_,v.f_82481_};}
    private static BaisheHomingMotion.V v(Vec3 p){return new BaisheHomingMotion.V(p.f_82479_,p.f_82480_,p.f_82481_);}
    private static Vec3 vec(BaisheHomingMotion.V p){return new Vec3(p.x(),p.y(),p.z());}
    /**
     * Returns the fraction of the a-to-b step at first contact, or positive infinity for a miss.
     */
    private static double contact(Vec3 a, Vec3 b, AABB box, double radius){
        return BaisheHomingRules.sweep(xyz(a), xyz(b), new double[]{box.f_82288_, box.f_82289_, box.f_82290_},
                new double[]{box.f_82291_, box.f_82292_, box.f_82293_}, radius);
    }

    public static void tick(ServerLevel level,LivingEntity caster,DamageSource source,float damageEach,int tick,Cast cast,Consumer<Impact> sync){
        if(!Float.isFinite(damageEach)||damageEach<0) throw new IllegalArgumentException("damage");
        // Only strictly increasing ticks run, and a dead caster cancels every orb.
        if(cast.cancelled||tick<=cast.lastTick)return; cast.lastTick=tick;
        if(!caster.m_6084_()){cast.cancel();return;}
        for(Orb o:cast.orbs){
            if(o.once.spent()||tick<o.spawn.releaseTick)continue;
            // After 60 flight ticks an orb is spent with no impact.
            if(o.flightTicks>=60){o.once.cancel();continue;}
            // A locked target is kept only while it resolves to a valid living entity within 40
            // blocks (1600 squared).
            LivingEntity target = o.target!=null&&level.m_8791_(o.target) instanceof LivingEntity le&&valid(le,caster)&&le.m_20238_(o.position)<1600.0 ? le : null;
            if(target==null){target=choose(level,caster,cast,o);o.target=target==null?null:target.m_20148_();}
            Vec3 aim=target==null?null:target.m_20191_().m_82399_();
            // Age is flightTicks in seconds at 20 per second, and dt stays at 0.05, inside steer's
            // limit.
            BaisheHomingMotion.Step step=BaisheHomingMotion.steer(v(o.position),v(o.velocity),aim==null?null:v(aim),o.flightTicks*.05,.05);
            // The path box covers the whole step plus the orb radius and serves as the broad phase
            // for both queries.
            Vec3 next=vec(step.position()); AABB path=new AABB(o.position,next).m_82400_(o.spawn.radius);
            double best=Double.POSITIVE_INFINITY; LivingEntity hitEntity=null; String kind="block";
            for(VoxelShape shape:level.m_186434_(caster,path)) for(AABB b:shape.m_83299_()){double d=contact(o.position,next,b,o.spawn.radius);if(d<best)best=d;}
            // An entity replaces the best contact only when it touches strictly earlier than every
            // block and earlier entities.
            for(LivingEntity e:level.m_6443_(LivingEntity.class,path,e->valid(e,caster))){double d=contact(o.position,next,e.m_20191_(),o.spawn.radius);if(d<best){best=d;hitEntity=e;kind="entity";}}
            // Velocity and flight count advance whether or not contact occurs.
            o.velocity=vec(step.velocity()); o.flightTicks++;
            if(Double.isFinite(best)&&o.once.claim()){
                // Moves the orb to the contact fraction of the step, not the full step.
                o.position=o.position.m_165921_(next,best);
                // The field is zeroed just for the damage call, then set to the larger of its
                // saved and post-hit values, so it never ends below where it started.
                if(hitEntity!=null){int saved=hitEntity.f_19802_;try{hitEntity.f_19802_=0;hitEntity.m_6469_(source,damageEach);}finally{hitEntity.f_19802_=Math.max(saved,hitEntity.f_19802_);}}
                sync.accept(new Impact(o.spawn.orbId,o.position,kind));
            } else o.position=next;
        }
    }
    /**
     * kind is "block" or "entity".
     */
    public record Impact(int orbId,Vec3 point,String kind){}
    private BaisheHomingCombat(){}
}
