/*
 * Runs the Baishe serpent's three melee arts: a bite (standing or moving), a coiling constriction
 * and a leaping air snatch, for players, Baishe mobs and other qualifying entities on the server.
 * An action starts in begin, which validates the actor and target and builds a State kept in
 * ACTIVE by actor UUID; a caught victim is also mapped in HELD by its UUID. serverTick advances
 * every State once per tick through tickBite, tickAir or tickCoil, chains phases by animation
 * duration, and sends snapshots to tracking clients. Client-side queries read the synced state
 * through BaisheActions instead of these maps.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.client.BaisheActions;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.animation.GrabcomboSweep;
import com.teldavo.cultivation.cultivation.beast.BaisheActionState;
import com.teldavo.cultivation.cultivation.beast.BaisheAerial;
import com.teldavo.cultivation.cultivation.beast.BaisheAnimations;
import com.teldavo.cultivation.cultivation.beast.BaisheBite;
import com.teldavo.cultivation.cultivation.beast.BaisheConstrict;
import com.teldavo.cultivation.cultivation.beast.BaisheForms;
import com.teldavo.cultivation.cultivation.beast.BaisheFrame;
import com.teldavo.cultivation.cultivation.beast.BaisheLamiaAerial;
import com.teldavo.cultivation.cultivation.beast.BaisheLamiaRetarget;
import com.teldavo.cultivation.cultivation.beast.BeastBodyGrowth;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.yuling.BeastPacts;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.BeastFormSyncHandler;
import com.teldavo.cultivation.event.BeastPlayerCombatHandler;
import com.teldavo.cultivation.event.DharmaBodyControlImmunityHandler;
import com.teldavo.cultivation.event.IceShellRestraintHandler;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.event.SoulHookHandler;
import com.teldavo.cultivation.event.SpiritLockHandler;
import com.teldavo.cultivation.event.SpiritUnbindingHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.hantian.HantianGrip;
import com.teldavo.cultivation.network.BaisheActionStatePacket;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Subscribed on the Forge bus for server ticks, player steps, damage, leave, logout, tracking and
 * shutdown events; all maps are static and only touched on the server.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class BaisheCombat {
    /**
     * Reaches are in blocks at scale 1 and are multiplied by scale(actor) before use, so a young
     * Baishe at 0.42 bites at 2.2 × 0.42 = 0.924 blocks.
     */
    public static final double BITE_REACH = 2.2;
    public static final double MOVING_BITE_REACH = 4.4;
    public static final double COIL_REACH = 11.6;
    public static final double AIR_REACH = 12.0;
    /**
     * Contact tick counts; the tick methods use their own windows (8 to 10 for bites, 22 to 23 for
     * the snatch), not these values.
     */
    public static final int BITE_CONTACT = 9;
    public static final int AIR_CONTACT = 22;
    /**
     * Cap on concurrent actions; begin refuses a new one once ACTIVE holds this many.
     */
    private static final int LIMIT = 256;
    /**
     * Global counter giving each State a distinct id so clients can tell one action from the next.
     */
    private static long sequence;
    /**
     * Incremented once per qualifying damage event to give the grip a unique event id.
     */
    private static long damageEvent;
    private static final Map<UUID, State> ACTIVE = new HashMap<>();
    /**
     * Victim UUID to the captor's State; an entity present here is restrained and cannot be
     * captured again.
     */
    private static final Map<UUID, State> HELD = new HashMap<>();
    /**
     * Game time before which a mob's AI may not start a new action; set 20 ticks ahead on cancel.
     */
    private static final Map<LivingEntity, Long> AI_READY = new WeakHashMap<>();
    // last x, last z and squared horizontal step of the previous server tick
    private static final Map<ServerPlayer, double[]> STEP = new WeakHashMap<>();

    /**
     * Per-action state shared by begin, the tick methods and the snapshot; aim, width, depth,
     * height and the sockets are in body units of 1/16 block before scaling.
     */
    private static final class State {
        final LivingEntity actor;
        final LivingEntity target;
        final boolean half;
        final long sequence;
        final Vec3 origin;
        final double locomotion;
        /**
         * lastTick guards against advancing twice in one server tick; source and sourceSeconds
         * record which phase and how far in it was when a release began, so the release curve can
         * blend from there.
         */
        int phase, elapsed, lastTick = Integer.MIN_VALUE, source = BaisheAnimations.CONSTRICT_HOLD;
        double sourceSeconds, width, depth, height;
        float yaw;
        /**
         * contactOffset is the snatch socket's offset from the victim at the moment of catch;
         * previousSocket is the last tick's strike point, used to sweep a segment so fast strikes
         * don't skip the victim.
         */
        Vec3 aim, anchor, contactOffset = Vec3.f_82478_, previousSocket;
        BaisheBite.Solution bite;
        BaisheConstrict.Plan coil;
        BaisheConstrict.Grip grip = new BaisheConstrict.Grip(3);
        /**
         * caught means the target is held and in HELD; hit blocks a second damage roll in the same
         * phase; frozen mirrors time stasis for clients.
         */
        boolean caught, hit, frozen;
        /**
         * Player bites aimed by crosshair: damage is dealt once in begin, the body is not
         * re-turned and movement is not locked.
         */
        final boolean crosshair;

        /**
         * hit starts equal to crosshair, so a crosshair bite never deals its timed contact damage
         * after the immediate hit.
         */
        State(LivingEntity actor, LivingEntity target, int phase, boolean crosshair) {
            this.actor = actor;
            this.target = target;
            this.phase = phase;
            this.half = BaisheForms.half(actor);
            this.origin = actor.m_20182_();
            this.crosshair = crosshair;
            this.hit = crosshair;
            yaw = actor.f_20883_;
            sequence = ++BaisheCombat.sequence;
            // Actor's age in seconds, used as the phase of the moving-bite pose so the bite joins
            // the current slither cycle.
            locomotion = actor.f_19797_ / 20.0;
            // Without a target the strike aims at a fixed point ahead of the body; otherwise the
            // target's box centre is turned into body-local units.
            aim = target == null ? new Vec3(0.0, 24.0, -70.0) : BaisheFrame.target(origin, yaw, target.m_20191_().m_82399_(), scale(actor));
            if (target != null) {
                // Target size in 1/16 block divided by scale; a 0.6-wide target seen by a scale-1
                // actor gives 9.6 units.
                width = target.m_20205_() * 16.0F / scale(actor);
                depth = target.m_20205_() * 16.0F / scale(actor);
                height = target.m_20206_() * 16.0F / scale(actor);
                anchor = target.m_20182_();
            }
        }
        /**
         * The victim's UUID is sent only while caught, so clients attach only held targets.
         */
        BaisheActionState snapshot() {
            return new BaisheActionState(actor.m_19879_(), actor.m_20148_(), sequence, phase, elapsed, yaw, aim, width, depth, height, source, sourceSeconds, locomotion, half, frozen, caught && target != null ? target.m_20148_() : null);
        }
    }

    private BaisheCombat(){}
    /**
     * Players scale by their Baishe body growth; a young BaisheEntity uses 0.42; anything else
     * uses 1.0.
     */
    public static double scale(LivingEntity entity) {
        if (entity instanceof Player player) return BeastBodyGrowth.scale(player, BeastLineage.BAISHE);
        return entity instanceof BaisheEntity && entity.m_6162_() ? 0.42 : 1.0;
    }
    /**
     * Scales a body-local offset by the actor's size and rotates it by the state's yaw around
     * origin.
     */
    private static Vec3 world(State state, Vec3 origin, double[] offset) {
        double size = scale(state.actor);
        return BaisheActionState.toWorld(origin, state.yaw, new double[]{offset[0]*size,offset[1]*size,offset[2]*size});
    }
    public static boolean active(LivingEntity entity){ return entity != null && (entity.m_9236_().f_46443_ ? Client.active(entity) : ACTIVE.containsKey(entity.m_20148_())); }
    /**
     * locked is false for moving bites and, for players, plain bites, matching the server's rule
     * without the crosshair flag.
     */
    private static final class Client { static boolean restrained(LivingEntity e){return BaisheActions.restrained(e);} static boolean active(LivingEntity e){var x=BaisheActions.get(e);return x!=null;} static boolean locked(LivingEntity e){var x=BaisheActions.get(e);return x!=null&&x.state.phase()!=BaisheAnimations.MOVING_BITE&&(!(e instanceof Player)||x.state.phase()!=BaisheAnimations.BITE);} }
    /**
     * On the server only standing bites, coils and snatches by non-crosshair actors lock movement.
     */
    public static boolean locksMovement(LivingEntity entity){ if(entity!=null&&entity.m_9236_().f_46443_) return Client.locked(entity); State state=entity==null?null:ACTIVE.get(entity.m_20148_()); return state!=null&&state.phase!=BaisheAnimations.MOVING_BITE&&!state.crosshair; }
    public static boolean isRestrained(LivingEntity entity){ return entity != null && (entity.m_9236_().f_46443_ ? Client.restrained(entity) : HELD.containsKey(entity.m_20148_())); }
    /**
     * Releasing a held entity cancels its captor's whole action; returns false if the entity is
     * not held.
     */
    public static boolean releaseTarget(LivingEntity entity){ State state=HELD.get(entity.m_20148_()); if(state==null) return false; cancel(state.actor); return true; }
    /**
     * Requires a living, non-spectator, present server entity in a Baishe form, but not the fully
     * human form; players also need cultivation data outside soul state, a further player check to
     * pass, and an empty main hand.
     */
    public static boolean eligible(LivingEntity entity){ if(entity==null||!entity.m_6084_()||entity.m_5833_()||entity.m_213877_()||!(entity.m_9236_() instanceof ServerLevel)||!BaisheForms.applies(entity)||BaisheForms.human(entity)&&!BaisheForms.half(entity)) return false; if(entity instanceof ServerPlayer player){ CultivationData data=CultivationCapability.get(player).orElse(null); return data!=null&&!data.isSoulState()&&!player.m_9232_()&&player.m_21205_().m_41619_(); } return true; }
    /**
     * Any of these control effects on the actor forbids starting and cancels a running action.
     */
    private static boolean controlled(LivingEntity actor){ return SpiritLockHandler.isEntityLocked(actor)||SoulHookHandler.isActionLocked(actor)||IceShellRestraintHandler.isRestrained(actor)||HantianGrip.isRestrained(actor)||actor.m_21023_(ModEffects.MERIDIAN_FROZEN.get()); }
    /**
     * The target must stay alive, present, in the actor's level and hittable under beast art
     * rules.
     */
    private static boolean targetValid(State state){ return state.target!=null&&state.target.m_6084_()&&!state.target.m_213877_()&&state.target.m_9236_()==state.actor.m_9236_()&&BeastArtRules.hits(state.actor,state.target); }
    /**
     * Rejects riding or ridden targets, already held ones, and those under another grip, a ward or
     * forced-movement immunity.
     */
    private static boolean capturable(LivingEntity actor,LivingEntity target){ return target!=null&&!target.m_20159_()&&!target.m_20160_()&&!HELD.containsKey(target.m_20148_())&&!HantianGrip.isRestrained(target)&&!SpiritUnbindingHandler.isWarded(target)&&!DharmaBodyControlImmunityHandler.isImmune(target,DharmaBodyControlImmunityHandler.ControlKind.FORCED_MOVEMENT,actor); }
    /**
     * Returns false, not true, when the segment's chunks are not resident, so unloaded terrain
     * counts as blocked.
     */
    private static boolean clear(LivingEntity actor,Vec3 from,Vec3 to){ if(!(actor.m_9236_() instanceof ServerLevel world) || !resident(world,new AABB(from,to).m_82400_(0.05))) return false; BlockHitResult hit=ChunkResidency.residentClip(world,from,to,ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,actor); return hit.m_6662_()==HitResult.Type.MISS; }
    /**
     * Collects hittable entities near the look ray whose box grown by 0.8 meets it and whose
     * centre is in line of sight, then takes the nearest by squared distance.
     */
    public static LivingEntity pick(LivingEntity actor,double range){ if(!(actor.m_9236_() instanceof ServerLevel world)) return null; Vec3 from=actor.m_146892_(),to=from.m_82549_(actor.m_20154_().m_82490_(range)); return world.m_6443_(LivingEntity.class,new AABB(from,to).m_82400_(1.5),candidate->BeastArtRules.hits(actor,candidate)&&candidate.m_20191_().m_82400_(0.8).m_82371_(from,to).isPresent()&&clear(actor,from,candidate.m_20191_().m_82399_())).stream().min(Comparator.comparingDouble(actor::m_20280_)).orElse(null); }
    /**
     * Player bites aim by a precise trace; every other request picks the nearest candidate within
     * the scaled reach of the chosen action.
     */
    public static boolean request(LivingEntity actor,int action){ if(!eligible(actor)||active(actor)||controlled(actor)||isRestrained(actor)||BeastPlayerCombatHandler.isActionBusy(actor)) return false; if(action==0&&actor instanceof ServerPlayer player) return begin(actor,aimedTarget(player),0); return begin(actor,pick(actor,reach(actor,action)*scale(actor)),action); }
    /**
     * Traces from the eyes to the player's entity reach with a 0.1 radius, skipping pact allies.
     */
    private static LivingEntity aimedTarget(ServerPlayer player){ Vec3 eye=player.m_146892_(),end=eye.m_82549_(player.m_20154_().m_82490_(player.getEntityReach())); BaisheSpellCollision.Contact hit=BaisheSpellCollision.trace(player,eye,end,0.1,candidate->!BeastPacts.allies(player,candidate)); return hit==null?null:hit.victim(); }
    /**
     * Returns the victim only if it is alive, hittable, within reach of the eyes, in clear sight,
     * not an ally, not behind a sect barrier and not shielded by its own dome; otherwise null,
     * which still lets the bite play as a miss.
     */
    private static LivingEntity crosshairVictim(ServerPlayer player,LivingEntity victim){ if(victim==null||victim==player||victim.m_213877_()||victim.m_9236_()!=player.m_9236_()) return null; Vec3 eye=player.m_146892_(),contact=victim.m_20191_().m_82399_(); double reach=player.getEntityReach(); return victim.m_6084_()&&BeastArtRules.hits(player,victim)&&victim.m_20191_().m_272282_(eye)<=reach*reach&&BaisheSpellCollision.clear(player,eye,contact)&&!BeastPacts.allies(player,victim)&&SectProtectionDomeHandler.findProjectileBarrier(player.m_284548_(),player,eye,contact,player,0.0)==null&&!SectProtectionDomeHandler.isEntityProtectedByOwnDome(victim,player)?victim:null; }
    /**
     * Action 0 is the bite: 4.4 if moving faster than 0.05 blocks per tick, else 2.0 for the half
     * form or 2.2; action 1 is the coil at 11.6; anything else the snatch at 12.0.
     */
    private static double reach(LivingEntity actor,int action){ return action==0?actor.m_20184_().m_165925_()>0.0025?MOVING_BITE_REACH:BaisheForms.half(actor)?2.0:BITE_REACH:action==1?COIL_REACH:AIR_REACH; }
    /**
     * Returns true only when an action was stored and announced; every rejection leaves no state
     * behind.
     */
    public static boolean begin(LivingEntity actor,LivingEntity target,int action){
        if(action<0||action>2||!eligible(actor)||active(actor)||isRestrained(actor)||controlled(actor)||TimeStasisHandler.isEntityStopped(actor)||ACTIVE.size()>=LIMIT||actor.m_20159_()||actor.m_20160_()||BeastPlayerCombatHandler.isActionBusy(actor)||actor instanceof BeastCombatant combatant&&combatant.isCastingPostureBlocked()) return false;
        // Players must have the matching spell usable: the leap attack for the snatch, the basic
        // attack otherwise.
        if(actor instanceof ServerPlayer player&&!CultivationCapability.get(player).map(data->data.isSpellUsable(action==2?Spell.BEAST_LEAP_ATTACK:Spell.BEAST_BASIC_ATTACK)).orElse(false)) return false;
        Realm realm=actor instanceof BeastCombatant combatant?combatant.getRealm():actor instanceof WanderingCultivatorEntity cultivator?cultivator.getRealm():actor instanceof ServerPlayer realmPlayer?CultivationCapability.get(realmPlayer).map(CultivationData::getRealm).orElse(Realm.MORTAL):Realm.MORTAL;
        // Coil and snatch need at least Qi Refining; bites are open to mortals.
        if(action>0&&realm.powerIndex()<Realm.QI_REFINING.powerIndex()) return false;
        boolean crosshair=action==0&&actor instanceof ServerPlayer;
        if(crosshair) target=crosshairVictim((ServerPlayer)actor,target);
        else if(target!=null&&(target.m_9236_()!=actor.m_9236_()||!BeastArtRules.hits(actor,target)||!clear(actor,actor.m_146892_(),target.m_20191_().m_82399_()))) return false;
        // Coil and snatch need a capturable target, while a bite may run without one.
        if(action>0&&(target==null||!capturable(actor,target))) return false;
        // Compares squared distance with squared scaled reach, so no square root is taken.
        if(!crosshair&&target!=null&&actor.m_20280_(target)>Math.pow(reach(actor,action)*scale(actor),2.0)) return false;
        State state=new State(actor,target,action==0?(moving(actor,crosshair)?BaisheAnimations.MOVING_BITE:BaisheAnimations.BITE):action==1?BaisheAnimations.CONSTRICT_ENTER:BaisheAnimations.AIR_SNATCH,crosshair);
        if(action==1){
            // The coil needs the actor on the ground and the target within 0.75 blocks of its
            // height.
            if(!actor.m_20096_()||Math.abs(target.m_20186_()-actor.m_20186_())>0.75) return false;
            state.coil=BaisheConstrict.plan(state.width,state.depth,state.height); if(!state.coil.eligible()) return false;
            // The target must be within 0.55 blocks horizontally of sqrt(radius² + 134²) / 16 ×
            // scale; with radius 0 at scale 1 that is 8.375, accepting 7.825 to 8.925.
            Vec3 d=target.m_20182_().m_82546_(actor.m_20182_()); double radius=state.coil.radius(),distance=Math.hypot(radius,134.0)/16.0*scale(actor); if(Math.abs(d.m_165924_()-distance)>0.55) return false;
            // Turns toward the target plus the angle atan2(radius, 134), so the coil's hold point
            // at (-radius, 0, -165) falls on the target; that point becomes the capture anchor.
            state.yaw=(float)Math.toDegrees(Math.atan2(-d.f_82479_,d.f_82481_)+Math.atan2(radius,134.0)); state.anchor=BaisheFrame.socket(state.origin,state.yaw,new double[]{-radius,0,-165},scale(actor));
            // The whole sweep from actor to anchor must lie in resident chunks.
            if(!resident((ServerLevel)actor.m_9236_(),new AABB(actor.m_20182_(),state.anchor).m_82400_(1.5))) return false;
            state.aim=new Vec3(-radius,0,-165);
        } else if(action==2){
            // The snatch needs ground footing, no water, and a scaled offset 4 to 12 units up and
            // 3 to 9 out.
            if(!actor.m_20096_()||actor.m_20072_()) return false; Vec3 d=target.m_20191_().m_82399_().m_82546_(actor.m_20182_()).m_82490_(1.0/scale(actor)); if(d.f_82480_<4||d.f_82480_>12||d.m_165924_()<3||d.m_165924_()>9) return false;
            // Aim is in 1/16 units, pushed 31 past the target; an offset 6 up and 5 out gives aim
            // (0, 96, -111).
            state.yaw=(float)Math.toDegrees(Math.atan2(-d.f_82479_,d.f_82481_)); state.aim=new Vec3(0,d.f_82480_*16.0,-d.m_165924_()*16.0-31.0);
        } else state.bite=BaisheBite.contactSolve(0.45,state.aim.f_82479_,state.aim.f_82480_,state.aim.f_82481_);
        // The state is stored before turning the body so the action is already active for any
        // check that follows.
        ACTIVE.put(actor.m_20148_(),state); if(!crosshair){ actor.m_146922_(state.yaw); actor.f_20883_=state.yaw; }
        // Moving bites keep mob pathing; everything else stops it. Crosshair bites hit at once
        // when a victim was accepted.
        if(actor instanceof Mob mob&&state.phase!=BaisheAnimations.MOVING_BITE) mob.m_21573_().m_26573_(); track(state); send(state); if(crosshair&&target!=null) hurt(state,1.0F,state.half); return true;
    }
    /**
     * Crosshair bites judge motion from the last position change or the stored step, both as
     * squared distance over 0.0025, so standing still on this tick after a step still counts as
     * moving.
     */
    private static boolean moving(LivingEntity actor,boolean crosshair){ if(!crosshair) return actor.m_20184_().m_165925_()>0.0025; double dx=actor.m_20185_()-actor.f_19854_,dz=actor.m_20189_()-actor.f_19856_; double[]step=actor instanceof ServerPlayer sp?STEP.get(sp):null; return dx*dx+dz*dz>0.0025||step!=null&&step[2]>0.0025; }
    /**
     * Records each Baishe-form player's end-of-tick x and z and the squared step since the
     * previous tick; leaving the form drops the entry.
     */
    @SubscribeEvent public static void playerStep(TickEvent.PlayerTickEvent event){ if(event.phase!=TickEvent.Phase.END||!(event.player instanceof ServerPlayer player)) return; if(!BaisheForms.applies(player)){ STEP.remove(player); return; } double[]step=STEP.get(player); if(step==null) STEP.put(player,new double[]{player.m_20185_(),player.m_20189_(),0.0}); else { double dx=player.m_20185_()-step[0],dz=player.m_20189_()-step[1]; step[0]=player.m_20185_(); step[1]=player.m_20189_(); step[2]=dx*dx+dz*dz; } }
    /**
     * Native Baishe bodies play the phase themselves; other forms go through the beast form sync.
     */
    private static void track(State state){ if(state.actor instanceof BaisheEntity nativeBody) nativeBody.setTrack(state.phase); else BeastFormSyncHandler.startAnimation(state.actor,state.phase); }
    private static void send(State state){ ModNetwork.TAOTIE_CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(()->state.actor),new BaisheActionStatePacket(state.snapshot())); }
    /**
     * Phase 0 with elapsed 0 tells clients the action ended; mobs then wait 20 ticks before their
     * AI may act again.
     */
    public static void cancel(LivingEntity actor){ if(actor.m_9236_().f_46443_) return; State state=ACTIVE.remove(actor.m_20148_()); if(state==null) return; detach(state); state.phase=0; state.elapsed=0; send(state); AI_READY.put(actor,actor.m_9236_().m_46467_()+20L); }
    /**
     * Two-argument remove only clears the victim's entry if it still points at this state.
     */
    private static void detach(State state){ if(state.target!=null) HELD.remove(state.target.m_20148_(),state); state.caught=false; }
    /**
     * Every phase change resets timing, the swept socket and the hit flag, then updates animation
     * and clients.
     */
    private static void phase(State state,int phase){ state.phase=phase; state.elapsed=0; state.previousSocket=null; state.hit=false; track(state); send(state); }
    /**
     * Release keeps the interrupted phase and its time in seconds so the release curve starts from
     * the current pose.
     */
    private static void release(State state){ if(state.phase==BaisheAnimations.RELEASE) return; state.source=state.phase; state.sourceSeconds=state.elapsed/20.0; phase(state,BaisheAnimations.RELEASE); }
    /**
     * Public, so it may also run from elsewhere; lastTick makes a second call in the same server
     * tick do nothing. The order matters: validity and control checks first, then time stasis
     * (which freezes elapsed and resends every 20 ticks), then facing and movement locks, then
     * drift of a held victim more than 2 blocks from the anchor, and only then the phase step.
     */
    public static void tick(LivingEntity actor){ State state=ACTIVE.get(actor.m_20148_()); if(state==null||!(actor.m_9236_() instanceof ServerLevel world)) return; int tick=world.m_7654_().m_129921_(); if(state.lastTick==tick) return; state.lastTick=tick; if(!eligible(actor)||state.half!=BaisheForms.half(actor)||controlled(actor)||isRestrained(actor)||actor.m_20159_()||actor.m_20160_()||state.target!=null&&!state.crosshair&&!targetValid(state)){ cancel(actor); return; } boolean frozen=TimeStasisHandler.isEntityStopped(actor); if(state.frozen!=frozen){ state.frozen=frozen; send(state); } if(frozen){ if(tick%20==0) send(state); return; } if(!state.crosshair){ actor.m_146922_(state.yaw); actor.f_20883_=state.yaw; } if(locksMovement(actor)){ actor.m_20256_(Vec3.f_82478_); if(actor instanceof Mob mob) mob.m_21573_().m_26573_(); } if(state.caught&&(!capturedStillLegal(state)||state.target.m_20182_().m_82557_(state.anchor)>4.0)){ cancel(actor); return; } state.elapsed++; if(state.phase==BaisheAnimations.BITE||state.phase==BaisheAnimations.MOVING_BITE) tickBite(state); else if(state.phase==BaisheAnimations.AIR_SNATCH) tickAir(state); else tickCoil(state); if(ACTIVE.get(actor.m_20148_())!=state) return; if(state.elapsed>=BaisheAnimations.duration(state.phase)) switch(state.phase){
        // Entering the coil without a catch ends the action; with one it moves to the hold.
        case BaisheAnimations.CONSTRICT_ENTER -> { if(state.caught)phase(state,BaisheAnimations.CONSTRICT_HOLD); else cancel(actor); }
        case BaisheAnimations.CONSTRICT_HOLD -> phase(state,BaisheAnimations.CONSTRICT_BITE);
        case BaisheAnimations.CONSTRICT_BITE -> release(state);
        // Bites, the snatch and the release end the action when their clip runs out; otherwise
        // clients get a refresh every 4 ticks.
        default -> cancel(actor);
    } else if(tick%4==0) send(state); }
    /**
     * The aim follows the target for the first 8 ticks of a moving bite or 4 of a standing one,
     * then stays fixed so the strike can be dodged.
     */
    private static void tickBite(State state){ if(state.elapsed<=(state.phase==BaisheAnimations.MOVING_BITE?8:4)&&state.target!=null&&(!state.crosshair||targetValid(state))){state.aim=BaisheFrame.target(state.actor.m_20182_(),state.yaw,state.target.m_20191_().m_82399_(),scale(state.actor)); state.bite=BaisheBite.contactSolve(0.45,state.aim.f_82479_,state.aim.f_82480_,state.aim.f_82481_);}
        double time=state.elapsed/20.0; double[][]pose=state.phase==BaisheAnimations.MOVING_BITE?BaisheBite.movingPose(time,state.locomotion+time,state.aim.f_82479_,state.aim.f_82480_,state.aim.f_82481_):BaisheBite.fullPose(time,state.bite);
        // The half form strikes from a retargeted hand; the full serpent from the mouth of the
        // first pose row.
        double[]socket=state.half?BaisheLamiaRetarget.hand(BaisheLamiaRetarget.strike(pose,BaisheAnimations.name(state.phase),time,new double[]{state.aim.f_82479_,state.aim.f_82480_,state.aim.f_82481_}),true):BaisheBite.mouth(pose[0]);
        // Damage can land only between ticks 8 and 10, once, with a contact radius of 0.4 blocks
        // times scale.
        Vec3 point=BaisheFrame.socket(state.actor.m_20182_(),state.yaw,socket,scale(state.actor)); if(!state.hit&&state.elapsed>=8&&state.elapsed<=10&&state.target!=null&&touches(state,state.previousSocket,point,0.4*scale(state.actor))){state.hit=true; hurt(state,1.0F,state.half);} state.previousSocket=point; }
    /**
     * A touch needs the socket inside the grown box or its swept segment through it, plus clear
     * lines along the sweep and from the actor's eyes to the target.
     */
    private static boolean touches(State state,Vec3 from,Vec3 to,double radius){ if(!targetValid(state)) return false; if(from==null) from=to; AABB box=state.target.m_20191_().m_82400_(radius); return(box.m_82390_(to)||box.m_82371_(from,to).isPresent())&&clear(state.actor,from,to)&&clear(state.actor,state.actor.m_146892_(),state.target.m_20191_().m_82399_()); }
    /**
     * Returns whether the damage call reported success; players go through the beast multiplier
     * handler, others take damage × multiplier from the actor's mob strike source.
     */
    private static boolean hurt(State state,float multiplier,boolean blunt){ if(!targetValid(state)) return false; float damage=BeastPlayerAttackRules.attackDamage(state.actor,1.0F); return state.actor instanceof ServerPlayer player?BeastPlayerCombatHandler.hurtWithBeastMultiplier(player,state.target,damage,multiplier,blunt):state.target.m_6469_(BeastStrikeKinds.mobStrike(state.actor,blunt),damage*multiplier); }
    /**
     * Moves the body along the leap arc from the start point and cancels if blocked. Between ticks
     * 22 and 23 a touch deals 1.5× damage and, if it lands and the target is capturable, catches
     * it at its current offset from the socket. The victim is dragged with the socket until tick
     * 41, then let go while the leap finishes.
     */
    private static void tickAir(State state){ double time=state.elapsed/20.0,height=state.aim.f_82480_,range=-state.aim.f_82481_; double[]root=state.half?BaisheLamiaAerial.trajectory(time,0,height,range,false):BaisheAerial.trajectory(time,0,height,range,false); if(!move(state.actor,world(state,state.origin,root))){cancel(state.actor);return;} double[]socket=state.half?BaisheLamiaAerial.socket(time,BaisheLamiaAerial.pitch(height,range),false,height):BaisheAerial.socket(time,BaisheAerial.pitch(height,range),false,height); Vec3 point=BaisheFrame.socket(state.actor.m_20182_(),state.yaw,socket,scale(state.actor)); if(!state.hit&&state.elapsed>=22&&state.elapsed<=23&&touches(state,state.previousSocket,point,0.5*scale(state.actor))){state.hit=true; if(hurt(state,1.5F,state.half)&&capturable(state.actor,state.target)){state.contactOffset=point.m_82546_(state.target.m_20182_()); state.caught=true; state.anchor=state.target.m_20182_(); HELD.put(state.target.m_20148_(),state); send(state);}} if(state.caught){ if(state.elapsed>41) detach(state); else { Vec3 desired=point.m_82546_(state.contactOffset); if(!move(state.target,desired)){cancel(state.actor);return;} state.anchor=state.target.m_20182_(); } } state.previousSocket=point; }
    /**
     * curve[4] sets how far along the line to the hold point the body slides, and curve[0] decides
     * the catch at 0.65 or more and the drop at 0.2 or less during release. Capture fails into a
     * release if the target has moved over 0.65 blocks from the anchor. While holding, damage of
     * 0.4× lands at ticks 12, 36, 60 and so on, and the final bite deals 2.0× at tick 14.
     */
    private static void tickCoil(State state){ String clip=BaisheAnimations.name(state.phase); double[]curve=BaisheConstrict.state(clip,state.elapsed/20.0,BaisheAnimations.name(state.source),state.sourceSeconds); Vec3 desired=world(state,state.origin,new double[]{-state.coil.radius()*curve[4],0.0,-165.0*curve[4]}); if(!move(state.actor,desired)){cancel(state.actor);return;} if(state.phase==BaisheAnimations.RELEASE){ if(curve[0]<=0.2) detach(state); } else if(!state.caught&&curve[0]>=0.65){ if(!capturable(state.actor,state.target)||state.target.m_20182_().m_82557_(state.anchor)>0.65*0.65){ release(state); return; } state.caught=true; HELD.put(state.target.m_20148_(),state); send(state); } if(state.caught){ if(!move(state.target,state.anchor)){cancel(state.actor);return;} if(state.phase==BaisheAnimations.CONSTRICT_HOLD&&state.elapsed>=12&&(state.elapsed-12)%24==0) hurt(state,0.4F,true); if(state.phase==BaisheAnimations.CONSTRICT_BITE&&state.elapsed==14) hurt(state,2.0F,true); } }
    /**
     * Re-checks the hold each tick: still mapped to this state, still valid, not mounted, not
     * warded and not immune to forced movement.
     */
    private static boolean capturedStillLegal(State state){ return HELD.get(state.target.m_20148_())==state&&targetValid(state)&&!state.target.m_20159_()&&!state.target.m_20160_()&&!SpiritUnbindingHandler.isWarded(state.target)&&!DharmaBodyControlImmunityHandler.isImmune(state.target,DharmaBodyControlImmunityHandler.ControlKind.FORCED_MOVEMENT,state.actor); }
    /**
     * Refuses steps over 3 blocks (squared 9), chunks not resident, and any solid the shrunken
     * body would sweep into before 0.999 of the way or overlap at the end. After moving, velocity
     * and fall distance reset and players get a position update. Returns true only if the entity
     * ended within 0.05 blocks of the goal.
     */
    private static boolean move(LivingEntity entity,Vec3 destination){ if(!(entity.m_9236_() instanceof ServerLevel world)) return false; Vec3 delta=destination.m_82546_(entity.m_20182_()); if(delta.m_82556_()>9.0) return false; AABB body=entity.m_20191_().m_82406_(0.02),area=body.m_82369_(delta).m_82400_(0.03); if(!resident(world,area)) return false; for(VoxelShape shape:world.m_186434_(entity,area)) for(AABB solid:shape.m_83299_()){GrabcomboSweep.Hit hit=GrabcomboSweep.hit(body,delta,solid); if(hit!=null&&hit.fraction()<0.999||solid.m_82381_(body.m_82383_(delta))) return false;} entity.m_6478_(MoverType.SELF,delta); boolean reached=entity.m_20182_().m_82557_(destination)<0.0025; entity.m_20256_(Vec3.f_82478_); entity.f_19789_=0;entity.f_19864_=true; if(entity instanceof Mob mob) mob.m_21573_().m_26573_(); if(entity instanceof ServerPlayer player&&delta.m_82556_()>1.0E-8) player.f_8906_.m_9774_(entity.m_20185_(),entity.m_20186_(),entity.m_20189_(),entity.m_146908_(),entity.m_146909_()); return reached; }
    /**
     * The box must sit inside the world border and build height, span at most 5 chunks per axis,
     * and touch only resident chunks; a box from x 0 to 80 covers chunks 0 to 5 and fails.
     */
    private static boolean resident(ServerLevel world,AABB box){ if(!world.m_6857_().m_61935_(box)||box.f_82289_<world.m_141937_()||box.f_82292_>=world.m_151558_()) return false; int x0=Mth.m_14107_(box.f_82288_)>>4,x1=Mth.m_14107_(box.f_82291_)>>4,z0=Mth.m_14107_(box.f_82290_)>>4,z1=Mth.m_14107_(box.f_82293_)>>4; if(x1-x0>4||z1-z0>4) return false; for(int x=x0;x<=x1;x++) for(int z=z0;z<=z1;z++) if(!ChunkResidency.isResident(world,x,z)) return false; return true; }
    /**
     * Checks in order: snatch if the target is at least 4 × scale above, coil if the scaled
     * distance is 7.7 to 9.5, bite if within bite reach; if none starts, it paths toward the
     * target, but only over resident chunks.
     */
    public static void tickAi(Mob mob){ if(!eligible(mob)||active(mob)||controlled(mob)||TimeStasisHandler.isEntityStopped(mob)) return; LivingEntity target=mob.m_5448_(); if(target==null||!BeastArtRules.hits(mob,target)) return; mob.m_21563_().m_24960_(target,30.0F,30.0F); long now=mob.m_9236_().m_46467_(); if(now<AI_READY.getOrDefault(mob,Long.MIN_VALUE)) return; double distance=mob.m_20270_(target)/scale(mob); Vec3 offset=target.m_20191_().m_82399_().m_82546_(mob.m_20182_()); mob.f_20883_=(float)Math.toDegrees(Math.atan2(-offset.f_82479_,offset.f_82481_)); if(offset.f_82480_>=4*scale(mob)&&begin(mob,target,2)) return; if(distance>=7.7&&distance<=9.5&&begin(mob,target,1)) return; if(distance<=reach(mob,0)&&begin(mob,target,0)) return; if(resident((ServerLevel)mob.m_9236_(),new AABB(mob.m_20182_(),target.m_20182_()).m_82400_(1.0))) mob.m_21573_().m_5624_(target,1.05); }
    /**
     * Iterates a copy because tick can cancel and remove entries from ACTIVE.
     */
    @SubscribeEvent public static void serverTick(TickEvent.ServerTickEvent event){ if(event.phase!=TickEvent.Phase.END) return; for(State state:List.copyOf(ACTIVE.values())) tick(state.actor); }
    /**
     * Lowest priority so only damage that survived other handlers counts. When a captor takes
     * damage, the grip decides whether the hold breaks: a snatch is cancelled, a coil goes into
     * release.
     */
    @SubscribeEvent(priority=EventPriority.LOWEST) public static void confirmedDamage(LivingDamageEvent event){ if(event.isCanceled()||event.getAmount()<=0) return; State state=ACTIVE.get(event.getEntity().m_20148_()); if(state==null||!state.caught||state.phase==BaisheAnimations.RELEASE) return; if(state.grip.confirmedHit(++damageEvent,true,state.target.m_6084_())) { if(state.phase==BaisheAnimations.AIR_SNATCH) cancel(state.actor); else release(state); } }
    /**
     * A leaving entity frees itself if held, ends its own action and drops its cooldown.
     */
    @SubscribeEvent public static void leave(EntityLeaveLevelEvent event){ if(event.getLevel().m_5776_()||!(event.getEntity() instanceof LivingEntity entity)) return; releaseTarget(entity); cancel(entity); AI_READY.remove(entity); }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event){ releaseTarget(event.getEntity()); cancel(event.getEntity()); STEP.remove(event.getEntity()); }
    /**
     * Players who start tracking an actor mid-action get its current snapshot at once.
     */
    @SubscribeEvent public static void track(PlayerEvent.StartTracking event){ State state=ACTIVE.get(event.getTarget().m_20148_()); if(state!=null&&event.getEntity() instanceof ServerPlayer player) ModNetwork.TAOTIE_CHANNEL.send(PacketDistributor.PLAYER.with(()->player),new BaisheActionStatePacket(state.snapshot())); }
    /**
     * Clears all shared state and counters so nothing carries over to the next server.
     */
    @SubscribeEvent public static void stop(ServerStoppedEvent event){ ACTIVE.clear();HELD.clear();AI_READY.clear();STEP.clear();damageEvent=0;sequence=0; }
}
