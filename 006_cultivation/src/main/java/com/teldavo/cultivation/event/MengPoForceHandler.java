/*
 * Holds a forced-movement effect on a living entity, with all of its state kept in one compound
 * tag in the entity's persistent data. The throw, suppress and upheave entry points each pass
 * through start, which writes the tag, pulls the target out of flight and syncs players. The
 * lowest-priority tick handler then checks every cancel condition and runs the tag's mode: a
 * decaying thrown trajectory, being held at a landing anchor, or a rise followed by a slam. clear
 * is the one exit path, and for players it also resets the client state and re-checks flight.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.entity.npc.MengPoEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.network.MengPoForceStatePacket;
import com.teldavo.cultivation.util.ChunkResidency;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class MengPoForceHandler {
    /**
     * The mere presence of KEY is what marks an entity as controlled. TREASURE is a boolean inside
     * that compound, set only by the treasure variants, and it selects the marked slam damage
     * source on landing.
     */
    private static final String KEY = "TeldavoMengPoForce", TREASURE = "Treasure394";
    private MengPoForceHandler() {}

    public static boolean isControlled(LivingEntity e) { return e.getPersistentData().m_128441_(KEY); }
    /**
     * The tag is always removed, but the reset packet and the flight re-check go only to players
     * who were controlled, so calling this on an uncontrolled entity sends nothing.
     */
    public static void clear(LivingEntity e) {
        boolean active = isControlled(e);
        e.getPersistentData().m_128473_(KEY);
        if (active && e instanceof ServerPlayer p) {
            MengPoForceStatePacket.send(p,-1,0);
            CultivationCapability.get(p).ifPresent(d -> FlightAbilityLeaseHandler.reconcile(p,d,false,false));
        }
    }
    private static void sync(LivingEntity e, CompoundTag t) {
        if (e instanceof ServerPlayer p) MengPoForceStatePacket.send(p,t.m_128451_("Mode"),60);
    }
    /**
     * Each call writes a new compound that replaces any earlier control on the entity. Top starts
     * at the current Y and later tracks the highest point reached. X/Y/Z hold the anchor. The
     * epoch is written as 1 so that the balance check in tick passes.
     */
    private static CompoundTag start(LivingEntity owner, LivingEntity e, int mode, int ticks, float damage) {
        CompoundTag t = new CompoundTag();
        t.m_128362_("Owner",owner.m_20148_()); t.m_128359_("Dimension",e.m_9236_().m_46472_().m_135782_().toString());
        t.m_128405_("TeldavoSpellBalanceEpoch",1);
        t.m_128405_("Mode",mode); t.m_128405_("Left",ticks); t.m_128350_("Damage",damage); t.m_128347_("Top",e.m_20186_());
        t.m_128347_("X",e.m_20185_()); t.m_128347_("Y",e.m_20186_()); t.m_128347_("Z",e.m_20189_());
        // The pursuit epoch is stored only for a MengPo owner that is pursuing someone, so the
        // tick can drop the control once that pursuit ends or changes.
        if (owner instanceof MengPoEntity npc && npc.pursuedTargetId()!=null) t.m_128356_("PursuitEpoch0289",npc.pursuitEpoch());
        e.getPersistentData().m_128365_(KEY,t);
        groundFlight(e);
        sync(e,t); return t;
    }
    /**
     * The velocity is stored as well as applied, because each tick replays it from the tag and
     * then decays it there.
     */
    public static void throwTarget(LivingEntity owner, LivingEntity target, Vec3 velocity, int ticks, float collisionDamage) {
        if (immune(owner,target)) return;
        CompoundTag t = start(owner,target,0,ticks,collisionDamage);
        t.m_128347_("Vx",velocity.f_82479_); t.m_128347_("Vy",velocity.f_82480_); t.m_128347_("Vz",velocity.f_82481_); motion(target,velocity);
    }
    public static void suppress(LivingEntity owner, LivingEntity target, float damage) { suppress(owner,target,damage,false); }
    public static void upheave(LivingEntity owner, LivingEntity target, float damage) { upheave(owner,target,damage,false); }
    /**
     * Mode 1 lasts 7*20 = 140 ticks. The target falls, is anchored where it lands and is pinned
     * there until the ticks run out.
     */
    public static void suppress(LivingEntity owner, LivingEntity target, float damage, boolean treasure) {
        if (immune(owner,target)) return;
        CompoundTag t=start(owner,target,1,7*20,damage); if(treasure) t.m_128379_(TREASURE,true);
    }
    /**
     * Mode 2 lasts 90 ticks. It gives an immediate 2.6 upward kick, then 18 Rise ticks at 2.2
     * upward, then a forced drop that always ends in a slam.
     */
    public static void upheave(LivingEntity owner, LivingEntity target, float damage, boolean treasure) {
        if (immune(owner,target)) return;
        CompoundTag t=start(owner,target,2,90,damage); t.m_128405_("Rise",18); if(treasure) t.m_128379_(TREASURE,true); motion(target,new Vec3(0,2.6,0));
    }
    public static DamageSource slamSource(LivingEntity owner, boolean treasure) {
        DamageSource source = SpellDamageSourceHelper.markImmortalTier(SpellDamageSourceHelper.directSpell(owner));
        return treasure ? SpellDamageSourceHelper.markTreasure(source) : source;
    }
    private static boolean immune(Entity owner, LivingEntity e) {
        return SpiritUnbindingHandler.isWarded(e)
                || DharmaBodyControlImmunityHandler.isImmune(e,DharmaBodyControlImmunityHandler.ControlKind.FORCED_MOVEMENT,owner);
    }
    /**
     * Returns null when the tag has no owner UUID or that entity is not found in this level. tick
     * passes this result straight into immune.
     */
    private static Entity controller(ServerLevel l, LivingEntity e) {
        CompoundTag t = e.getPersistentData().m_128469_(KEY); return t.m_128403_("Owner") ? l.m_8791_(t.m_128342_("Owner")) : null;
    }
    /**
     * Marking the entity hurt makes the server resend its motion. Players also get a direct motion
     * packet, since their client drives their own movement.
     */
    private static void motion(LivingEntity e,Vec3 v){ e.m_20256_(v); e.f_19864_=true; if(e instanceof ServerPlayer p) p.f_8906_.m_9829_(new ClientboundSetEntityMotionPacket(e)); }
    /**
     * Sweeps the bounding box along the velocity in steps of 0.25 blocks or less. For a length of
     * 1.0, steps = 4 and boxes at fractions 0, 0.25, 0.5, 0.75 and 1.0 are tested. A zero vector
     * still tests the current box.
     */
    private static boolean pathBlocked(ServerLevel level, LivingEntity entity, Vec3 velocity) {
        int steps = Math.max(1,(int)Math.ceil(velocity.m_82553_()/0.25));
        for (int i=0;i<=steps;i++)
            if (!level.m_45756_(entity,entity.m_20191_().m_82383_(velocity.m_82490_((double)i/steps))))
                return true;
        return false;
    }
    /**
     * Runs at start and again on every controlled tick, so riding, escapes, sword flight and
     * ability flight cannot come back while the control lasts.
     */
    private static void groundFlight(LivingEntity e){
        if(e.m_20159_()) e.m_8127_();
        // Forced movement ends any active Dun Guang escape and cuts flight for the controlled window.
        if (DunGuangHandler.isActive(e)) DunGuangHandler.stop(e, DunGuangHandler.StopReason.LOCKED);
        if(e instanceof WanderingCultivatorEntity npc) npc.interruptNpcCombatFlightForKnockdown();
        if(e instanceof ServerPlayer p){
            p.m_36321_();
            CultivationCapability.get(p).ifPresent(d -> {
                SwordFlightHandler.stopIfActive(p,d,false); FlightAbilityLeaseHandler.reconcile(p,d,false,false,true);
            });
            if(p.m_150110_().f_35935_){ p.m_150110_().f_35935_=false; p.m_6885_(); }
        }
        if(e instanceof Mob mob) mob.m_21573_().m_26573_();
    }
    /**
     * The order of checks matters: anything that invalidates the control clears it before the
     * remaining time is touched. While time stasis is active, Left is not decremented, so the
     * duration pauses instead of running out.
     */
    @SubscribeEvent(priority=EventPriority.LOWEST) public static void tick(LivingEvent.LivingTickEvent event) {
        LivingEntity e = event.getEntity(); if(!(e.m_9236_() instanceof ServerLevel l)||!isControlled(e)) return;
        // Control tags written before the current balance epoch are discarded.
        if(e.getPersistentData().m_128469_(KEY).m_128451_("TeldavoSpellBalanceEpoch")<1){clear(e);return;}
        // Death, removal, spectators, creative players and immunity against the current owner all
        // end the control. The owner may be null here if it is not loaded.
        if(!e.m_6084_()||e.m_213877_()||e.m_5833_()||(e instanceof ServerPlayer p&&p.m_7500_())||immune(controller(l,e),e)){clear(e);return;}
        CompoundTag t=e.getPersistentData().m_128469_(KEY);
        // The control is bound to the dimension it started in, so changing dimension drops it.
        if(!t.m_128461_("Dimension").equals(l.m_46472_().m_135782_().toString())){clear(e);return;}
        if(e.f_19797_%10==0) sync(e,t);
        if(TimeStasisHandler.isEntityStopped(e)) return;
        // Left counts down before it is used. A throw started with 1 tick clears on its first tick
        // without moving.
        int left=t.m_128451_("Left")-1; if(left<=0){clear(e);return;}
        t.m_128405_("Left",left);
        Entity source=t.m_128403_("Owner")?l.m_8791_(t.m_128342_("Owner")):null;
        if(!(source instanceof LivingEntity owner)){clear(e);return;}
        if(owner instanceof MengPoEntity npc&&t.m_128441_("PursuitEpoch0289")
                &&(npc.pursuedTargetId()==null||t.m_128454_("PursuitEpoch0289")!=npc.pursuitEpoch())){clear(e);return;}
        groundFlight(e);
        int mode=t.m_128451_("Mode");
        if(mode==0){
            Vec3 v=new Vec3(t.m_128459_("Vx"),t.m_128459_("Vy"),t.m_128459_("Vz"));
            Vec3 next=e.m_20182_().m_82549_(v);
            // The columns around the midpoint of this tick's step, out to the step length plus the
            // entity's width plus 1, must be resident. Otherwise the throw stops rather than
            // moving into unloaded terrain.
            if(!ChunkResidency.areaColumnsResident(l,e.m_20182_().m_82549_(v.m_82490_(0.5)),
                    v.m_82553_()+e.m_20205_()+1.0)){clear(e);return;}
            // When blocked, terrain along the path is carved with a capsule at least 1.4 wide and
            // the path is tested again. If it is still blocked, the target stops dead and is
            // released. Otherwise it takes collision damage every 8th remaining tick.
            if(e.f_19862_||pathBlocked(l,e,v)){
                MengPoTerrainHandler.capsule(l,owner,e,
                        e.m_20182_().m_82520_(0,e.m_20206_()*0.5,0),
                        next.m_82520_(0,e.m_20206_()*0.5,0),Math.max(1.4,e.m_20205_()));
                if(pathBlocked(l,e,v)){clear(e);motion(e,Vec3.f_82478_);return;}
                if(t.m_128457_("Damage")>0&&left%8==0) e.m_6469_(l.m_269111_().m_269390_(e,owner),t.m_128457_("Damage"));
            }
            // The step is damped 3% horizontally and gains 0.055 downward per tick: (1, 0.5, 0)
            // becomes (0.97, 0.445, 0).
            motion(e,v); v=v.m_82542_(.97,1,.97).m_82520_(0,-.055,0);
            t.m_128347_("Vx",v.f_82479_);t.m_128347_("Vy",v.f_82480_);t.m_128347_("Vz",v.f_82481_);
            // A throw ends once the target is grounded with fewer than 40 ticks left, so an early
            // landing keeps the target controlled.
            if(e.m_20096_()&&left<40)clear(e);
            return;
        }
        if(mode==2&&t.m_128451_("Rise")>0){t.m_128405_("Rise",t.m_128451_("Rise")-1); t.m_128347_("Top",Math.max(t.m_128459_("Top"),e.m_20186_())); motion(e,new Vec3(0,2.2,0)); return;}
        // Both held modes drive the target down at 3.2 per tick while airborne and keep Top as the
        // highest Y seen, so the drop height is measured from that peak.
        if(!e.m_20096_()){t.m_128347_("Top",Math.max(t.m_128459_("Top"),e.m_20186_())); motion(e,new Vec3(0,-3.2,0)); return;}
        if(!t.m_128471_("Landed")){
            t.m_128379_("Landed",true); t.m_128347_("X",e.m_20185_());t.m_128347_("Y",e.m_20186_());t.m_128347_("Z",e.m_20189_());
            // Landing runs once because of the Landed flag. Upheave always slams. Suppress slams
            // only after a drop of more than 1.5 blocks below Top. Zeroing the fall distance stops
            // the same drop from also counting as a fall.
            if(mode==2||t.m_128459_("Top")-e.m_20186_()>1.5){
                MengPoTerrainHandler.capsule(l,owner,e,e.m_20182_().m_82520_(0,-1,0),e.m_20182_().m_82520_(0,-3,0),2.5);
                e.m_6469_(slamSource(owner,t.m_128471_(TREASURE)),t.m_128457_("Damage")); e.f_19789_=0;
            }
        }
        if(mode==2){clear(e);return;}
        // After landing, suppress keeps Y free but pulls X/Z back to the anchor whenever the
        // target drifts more than about 0.12 blocks (squared distance 0.015).
        t.m_128347_("Y",e.m_20186_()); Vec3 anchor=new Vec3(t.m_128459_("X"),e.m_20186_(),t.m_128459_("Z"));
        if(e.m_20182_().m_82557_(anchor)>0.015) e.m_6021_(anchor.f_82479_,anchor.f_82480_,anchor.f_82481_); motion(e,Vec3.f_82478_);
    }
}
