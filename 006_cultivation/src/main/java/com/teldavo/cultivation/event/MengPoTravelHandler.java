/*
 * Queues one pending trip per living actor, within its own level or to another, and lands the
 * actor once the chunks around the destination are ready. The public request methods check the
 * input and put a Trip into the shared TRIPS map. Its ticket is warmed at once, and settlePending
 * may attach payment, refund and success hooks later. The server tick ages each trip, picks a
 * landing point by its Landing mode, runs any rift delay, charges payment, moves the actor and
 * then fires its callbacks. Every path that removes a trip also releases its ticket, and refunds
 * run only after payment has returned true.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.entity.MengPoPowerEntity;
import com.teldavo.cultivation.entity.npc.MengPoEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.portal.PortalInfo;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.ITeleporter;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.ForgeGameTestHooks;

/** Meng Po dimension travel: landing search and chunk ticket lifecycle. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class MengPoTravelHandler {
    /**
     * Tickets are keyed by the actor's UUID, and the comparator orders them by the UUID's string
     * form.
     */
    private static final TicketType<UUID> TICKET = TicketType.m_9465_(
        "teldavo_mengpo_travel", Comparator.comparing(UUID::toString), 100);
    /**
     * Insertion order makes older trips get the per-tick landing budget first. The map holds at
     * most one entry per actor UUID, and request0 caps it at 64 entries.
     */
    private static final Map<UUID, Trip> TRIPS = new LinkedHashMap<>();
    /**
     * SURFACE scans columns for ground, EXACT needs support under the point, and EXACT_AIR does
     * not. NEAR searches around the point, AIR tries an unsupported exact spot before falling back
     * to NEAR, and RETURN uses the point without any check.
     */
    private enum Landing { SURFACE, EXACT, EXACT_AIR, NEAR, AIR, RETURN }
    private static final class Trip {
        /**
         * origin is the actor's level at request time, and tick fails the trip if the actor leaves
         * it. chunk is the centre of both the ticket and the readiness check.
         */
        final LivingEntity actor; final ServerLevel target, origin; final Vec3 point; final boolean rift;
        final Landing landing; final Consumer<ServerPlayer> callback; final ChunkPos chunk;
        /**
         * openedAt stays -1 until rift visuals open. The payment hook defaults to always true and
         * the other hooks to no-ops. paid becomes true only once payment succeeds.
         */
        int age; int openedAt = -1; BooleanSupplier payment = () -> true;
        Runnable refund = () -> {}; Runnable success = () -> {}; boolean paid;
        Trip(LivingEntity owner, ServerLevel dest, Vec3 spot, boolean riftTrip, Landing landing,
             Consumer<ServerPlayer> done) {
            actor = owner; target = dest; origin = (ServerLevel) owner.m_9236_(); point = spot; rift = riftTrip;
            this.landing = landing; callback = done; chunk = new ChunkPos(BlockPos.m_274446_(spot));
        }
    }
    private MengPoTravelHandler() {}
    public static boolean isPending(LivingEntity actor) { return TRIPS.containsKey(actor.m_20148_()); }
    /**
     * Does nothing for an actor with no trip. Unlike failed, it refunds silently, and only if the
     * trip was already paid.
     */
    public static void cancel(LivingEntity actor) { Trip t=TRIPS.remove(actor.m_20148_()); if(t!=null){if(t.paid)t.refund.run();release(t);} }
    /** GameTest-only cleanup after a prepared travel request never reaches landing. */
    public static void cancelForGameTest(LivingEntity actor) {
        if (!ForgeGameTestHooks.isGametestEnabled()) throw new IllegalStateException("GameTest only");
        cancel(actor);
    }
    public static boolean request(LivingEntity actor, ServerLevel target, Vec3 requested, boolean rift) { return request0(actor,target,requested,rift,Landing.NEAR,null); }
    public static boolean requestExact(LivingEntity actor, ServerLevel target, Vec3 requested, boolean rift) { return request0(actor,target,requested,rift,Landing.EXACT,null); }
    /** Exact landing without ground below; still refuses collisions and liquid. */
    public static boolean requestExactAir(LivingEntity actor, ServerLevel target, Vec3 requested, boolean rift) { return request0(actor,target,requested,rift,Landing.EXACT_AIR,null); }

    /** Surface landing; callback runs only after successful arrival. */
    public static boolean requestWithCompletion(ServerPlayer actor, ServerLevel target,
            Vec3 requested, boolean rift, Consumer<ServerPlayer> callback) {
        return request0(actor, target, requested, rift, Landing.SURFACE, callback);
    }

    /** Returns to a prepared point; lands at once if the target chunks are already ready. */
    public static boolean requestPreparedReturn(ServerPlayer actor, ServerLevel target,
            Vec3 point, Consumer<ServerPlayer> completed) {
        // If request0 refuses, no trip exists and false is returned.
        if (!request0(actor, target, point, false, Landing.RETURN, completed)) return false;
        Trip trip = TRIPS.get(actor.m_20148_());
        if (!ready(trip)) return true; // owned by the normal tick/cancel/failure path.
        // The trip is removed before moving, so it skips tick's payment hooks, rift delay and
        // visuals. The finally block releases the ticket even if move or the callback throws.
        TRIPS.remove(actor.m_20148_());
        try {
            ReincarnationManager.addDepartureGraceTickets(actor);
            LivingEntity moved = move(actor, target, point);
            // When move fails, failed runs with paid still false, so no refund runs.
            if (moved instanceof ServerPlayer player) completed.accept(player);
            else failed(trip);
        } finally {
            release(trip);
        }
        return true;
    }

    public static boolean settlePending(LivingEntity actor, BooleanSupplier payment, Runnable refund, Runnable success) {
        // Replaces the hooks of a trip that is still pending and returns false when there is none.
        // Payment is only asked for at departure, so hooks set after the request still apply.
        Trip t=TRIPS.get(actor.m_20148_()); if(t==null)return false; t.payment=payment;t.refund=refund;t.success=success; return true;
    }
    public static boolean settlePending(LivingEntity actor, BooleanSupplier payment, Runnable refund) {
        return settlePending(actor,payment,refund,()->{});
    }
    private static boolean request0(LivingEntity actor, ServerLevel target, Vec3 p, boolean rift, Landing landing, Consumer<ServerPlayer> callback) {
        // Rejects a null actor or target, an actor that fails either state check, an actor that
        // already has a trip, a full map, non-finite coordinates, or a point that fails the
        // target's position check.
        if(actor==null||target==null||!actor.m_6084_()||actor.m_213877_()||TRIPS.containsKey(actor.m_20148_())||TRIPS.size()>=64||
            !Double.isFinite(p.f_82479_)||!Double.isFinite(p.f_82480_)||!Double.isFinite(p.f_82481_)||!target.m_6857_().m_61937_(BlockPos.m_274446_(p)))return false;
        if(TimeStasisHandler.isEntityStopped(actor)||MengPoForceHandler.isControlled(actor))return false;
        // Warming the ticket on insert starts chunk preparation before the first tick looks at the
        // trip.
        Trip t=new Trip(actor,target,p,rift,landing,callback); TRIPS.put(actor.m_20148_(),t); warm(t); if(actor instanceof ServerPlayer sp)sp.m_5661_(Component.m_237115_("mengpo.travel.preparing"),true); return true;
    }

    /** Schedules a step to the block the actor looks at, or into the air along the look direction. */
    public static boolean stepAimed(LivingEntity actor) {
        if(!(actor.m_9236_() instanceof ServerLevel level))return false;
        // The look vector is normalized, so distance is measured in blocks along the ray.
        Vec3 eye=actor.m_146892_(), ray=actor.m_20154_().m_82541_();double distance=5.9999968E7;
        // A ray with a vertical part is cut off where it meets the upper or lower limit. With eye
        // y 70, ray y -0.5 and a lower limit of -64, distance = (-64-70)/-0.5 = 268. Math.max
        // stops a negative distance when the eye is already beyond that edge.
        if(Math.abs(ray.f_82480_)>1.0E-7){double edge=ray.f_82480_>0?level.m_151558_():level.m_141937_();distance=Math.min(distance,Math.max(0,(edge-eye.f_82480_)/ray.f_82480_));}
        BlockHitResult hit=ChunkResidency.residentClip(level,eye,eye.m_82549_(ray.m_82490_(distance)),
            ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,actor);
        // A block hit targets the position above the hit block in EXACT mode, so that spot needs
        // support.
        if(hit.m_6662_()==HitResult.Type.BLOCK)return request0(actor,level,Vec3.m_82539_(hit.m_82425_().m_7494_()),false,Landing.EXACT,null);
        // A miss aims 128 blocks along the look from the actor's position. Its y is clamped to
        // between two above the lower limit and three below the upper one.
        Vec3 sky=actor.m_20182_().m_82549_(ray.m_82490_(128.0));sky=new Vec3(sky.f_82479_,Math.max(level.m_141937_()+2,Math.min(level.m_151558_()-3,sky.f_82480_)),sky.f_82481_);
        return request0(actor,level,sky,false,Landing.AIR,null);
    }
    private static void warm(Trip t){t.target.m_7726_().m_8387_(TICKET,t.chunk,2,t.actor.m_20148_());}
    /**
     * Passes the same type, chunk, radius and UUID as warm, so the two calls match.
     */
    private static void release(Trip t){t.target.m_7726_().m_8438_(TICKET,t.chunk,2,t.actor.m_20148_());}

    /**
     * Runs only in the END phase. landingBudget lets at most two ready trips per tick reach
     * landing, and the rest wait.
     */
    @SubscribeEvent public static void tick(TickEvent.ServerTickEvent e){if(e.phase!=TickEvent.Phase.END)return; Iterator<Map.Entry<UUID,Trip>> it=TRIPS.entrySet().iterator(); int landingBudget=2;
        // A trip fails after 500 ticks, or when its actor fails a state check or changes level.
        // Iterator removal keeps the loop free of concurrent modification.
        while(it.hasNext()){Trip t=it.next().getValue(); t.age++; if(t.age>500||!t.actor.m_6084_()||t.actor.m_213877_()||t.actor.m_9236_()!=t.origin||(t.actor instanceof ServerPlayer p&&p.m_9232_())){failed(t);release(t);it.remove();continue;}
            // The ticket is re-warmed every 40 ticks. Stopped actors and unready chunks just wait,
            // but they still age toward the 500-tick limit.
            if(t.age%40==0)warm(t); if(TimeStasisHandler.isEntityStopped(t.actor)||!ready(t)||landingBudget<=0)continue;landingBudget--;
            Vec3 vec=switch(t.landing){case SURFACE->safeSurface(t.target,t.actor,t.point);case RETURN->t.point;case EXACT-> safeExact(t.target,t.actor,t.point,true)?t.point:null;case EXACT_AIR-> safeExact(t.target,t.actor,t.point,false)?t.point:null;case NEAR->safeNear(t);case AIR->safeAir(t);};Vec3 landing=vec;
            // On its first landing pass a rift trip spawns gates at both ends, records openedAt
            // and waits. The landing point is worked out again each tick, so if the gate opened at
            // age 10 the move comes at age 18 or later.
            if(landing==null||MengPoForceHandler.isControlled(t.actor)){failed(t);release(t);it.remove();continue;} if(t.rift&&t.openedAt<0){visual(t.actor,t.origin,t.actor.m_20182_(),true);visual(t.actor,t.target,landing,true);t.openedAt=t.age;continue;} if(t.rift&&t.age-t.openedAt<8)continue;
            // Payment is asked for only here, just before moving. paid is set before the move so
            // that a failed move is refunded.
            if(!t.payment.getAsBoolean()){failed(t);release(t);it.remove();continue;} t.paid=true; ServerLevel source=(ServerLevel)t.actor.m_9236_(); Vec3 old=t.actor.m_20182_(); ReincarnationManager.addDepartureGraceTickets(t.actor); if(!t.rift&&t.landing!=Landing.RETURN)visual(t.actor,source,old,false); LivingEntity moved=move(t.actor,t.target,landing);
            // The callback runs before success. The ticket is released and the entry removed
            // whether or not the move worked.
            if(moved!=null){moved.m_20256_(Vec3.f_82478_);moved.f_19789_=0;if(!t.rift&&t.landing!=Landing.RETURN)visual(moved,t.target,landing,false); if(moved instanceof MengPoEntity mengpo)MengPoBridgeHandler.observe(mengpo); if(moved instanceof ServerPlayer p&&t.callback!=null)t.callback.accept(p); t.success.run();if(t.landing!=Landing.RETURN&&moved instanceof ServerPlayer p)p.m_5661_(Component.m_237115_("mengpo.travel.arrived"),true);}else failed(t);release(t);it.remove();}}
    /**
     * All nine chunks in the 3x3 block around the trip chunk must be resident and pass the level's
     * second check.
     */
    private static boolean ready(Trip t){int r=1;for(int x=t.chunk.f_45578_-r;x<=t.chunk.f_45578_+r;x++)for(int z=t.chunk.f_45579_-r;z<=t.chunk.f_45579_+r;z++) if(!ChunkResidency.isResident(t.target,x,z)||!t.target.m_143319_(ChunkPos.m_45589_(x,z)))return false;return true;}
    private static Vec3 safeAir(Trip t){return safeExact(t.target,t.actor,t.point,false)?t.point:safeNear(t);}
    /**
     * Tries dy 0 to 8, going up then down for each dy > 0. Each height tries the point itself and
     * then eight points at 45° steps on rings of radius 2 and 4. That is up to 17 + 8*34 = 289
     * supported candidates before falling back to safeSurface.
     */
    private static Vec3 safeNear(Trip t){for(int dy=0;dy<=8;dy++)for(int sign:dy==0?new int[]{1}:new int[]{1,-1})for(int ring=0;ring<=4;ring+=2)for(int i=0;i<(ring==0?1:8);i++){Vec3 p=t.point.m_82520_(Math.cos(i*Math.PI/4)*ring,dy*sign,Math.sin(i*Math.PI/4)*ring);if(safeExact(t.target,t.actor,p,true))return p;}return safeSurface(t.target,t.actor,t.point);}

    /** Exact safety: caller may require terrain support below the actor's feet. */
    public static boolean safeExact(ServerLevel level,LivingEntity actor,Vec3 p,boolean support){
        // Feet must be at least one above the lower limit, and the top of the actor's height must
        // stay below the upper limit.
        if(p.f_82480_<level.m_141937_()+1||p.f_82480_+actor.m_20206_()>=level.m_151558_())return false;
        if(!level.m_6857_().m_61937_(BlockPos.m_274446_(p)) ||
            !ChunkResidency.areaColumnsResident(level,p,actor.m_20205_()+1.0F))return false;
        // The actor's current box is shifted to p, so the checks test the body at the new spot.
        // Per the method docs, it also refuses liquid.
        AABB box=actor.m_20191_().m_82383_(p.m_82546_(actor.m_20182_()));
        if(!level.m_45756_(actor,box)||level.m_46855_(box))return false;
        if(!support)return true;
        // Support is judged from the block 0.05 below the feet. It must have a non-empty collision
        // shape, an empty fluid state, and must not be one of the listed blocks or in the tag.
        BlockPos floor=BlockPos.m_274561_(p.f_82479_,p.f_82480_-0.05,p.f_82481_); BlockState block=level.m_8055_(floor);
        return !block.m_60812_(level,floor).m_83281_()&&block.m_60819_().m_76178_()&&
            !block.m_60713_(Blocks.f_50450_)&&!block.m_60713_(Blocks.f_50128_)&&!block.m_204336_(BlockTags.f_13076_)&&
            !block.m_60713_(Blocks.f_50683_)&&!block.m_60713_(Blocks.f_50684_);
    }

    /**
     * Only reports the failure and refunds. Callers release the ticket and remove the entry
     * themselves.
     */
    private static void failed(Trip t){if(t.paid)t.refund.run();if(t.actor instanceof ServerPlayer p&&!p.m_213877_())p.m_5661_(Component.m_237115_("mengpo.travel.failed"),true);}
    /**
     * Tries rings of radius 0, 3, 6, 9 and 12 at 45° steps, with rounded offsets: ring 3 at i=1
     * gives (x0+2, z0+2). Each resident column is scanned downward from a ceiling, capped at 120
     * in one specific level. The first solid, fluid-free block whose centre one above passes
     * safeExact wins, and null means none did.
     */
    public static Vec3 safeSurface(ServerLevel level,LivingEntity actor,Vec3 p){int x0=(int)Math.floor(p.f_82479_),z0=(int)Math.floor(p.f_82481_);for(int ring=0;ring<=12;ring+=3)for(int i=0;i<(ring==0?1:8);i++){int x=x0+(int)Math.round(ring*Math.cos(i*Math.PI/4)),z=z0+(int)Math.round(ring*Math.sin(i*Math.PI/4));if(!ChunkResidency.isResident(level,new BlockPos(x,0,z)))continue;for(int y=level.m_46472_()==Level.f_46429_?Math.min(120,level.m_151558_()-3):level.m_151558_()-3;y>level.m_141937_();y--){BlockPos f=new BlockPos(x,y,z);if(!level.m_6857_().m_61937_(f))break;BlockState b=level.m_8055_(f);if(!b.m_60812_(level,f).m_83281_()&&b.m_60819_().m_76178_()){Vec3 c=new Vec3(x+.5,y+1,z+.5);if(safeExact(level,actor,c,true))return c;}}}return null;}

    /** Moves the actor to the point in the target level; returns the moved entity, or null on failure. */
    private static LivingEntity move(LivingEntity actor,ServerLevel target,Vec3 p){actor.m_8127_();if(actor instanceof ServerPlayer sp){sp.m_8999_(target,p.f_82479_,p.f_82480_,p.f_82481_,sp.m_146908_(),sp.m_146909_());return sp.m_284548_()==target&&sp.m_20182_().m_82557_(p)<1.0E-8&&!sp.m_213877_()&&sp.m_6084_()?sp:null;}if(actor.m_9236_()==target){actor.m_6021_(p.f_82479_,p.f_82480_,p.f_82481_);return actor;}if(actor instanceof WanderingCultivatorEntity npc){Entity e=npc.changeDimensionForSectJourneyRecovery(target,BlockPos.m_274446_(p));if(e instanceof LivingEntity living&&e.isAddedToWorld()&&!e.m_213877_()){living.m_7678_(p.f_82479_,p.f_82480_,p.f_82481_,living.m_146908_(),living.m_146909_());return living;}return null;}Entity e=actor.changeDimension(target,new ITeleporter(){public PortalInfo getPortalInfo(Entity entity,ServerLevel d,Function<ServerLevel,PortalInfo> o){return new PortalInfo(p,Vec3.f_82478_,entity.m_146908_(),entity.m_146909_());}public Entity placeEntity(Entity entity,ServerLevel source,ServerLevel dest,float yaw,Function<Boolean,Entity> moved){return moved.apply(false);}});return e instanceof LivingEntity living?living:null;}
    /**
     * Skips silently when entity creation returns null. The effect points along the owner's
     * current look direction.
     */
    private static void visual(LivingEntity owner,ServerLevel l,Vec3 p,boolean gate){MengPoPowerEntity e=ModEntities.MENGPO_POWER.get().m_20615_(l);if(e==null)return;e.configure(owner,gate?MengPoPowerEntity.Kind.RIFT:MengPoPowerEntity.Kind.STEP,p,owner.m_20154_(),0);l.m_7967_(e);}
    /**
     * Releases every ticket and clears the map, without refunds or messages.
     */
    @SubscribeEvent public static void stopped(ServerStoppedEvent e){for(Trip t:TRIPS.values())release(t);TRIPS.clear();}
}
