/*
 * Applies forced movement to a living entity in one of three modes (thrown, suppressed, upheaved)
 * and keeps it as a compound tag in the entity's persistent data. A lowest-priority server tick
 * handler advances that tag until it expires or is cleared. throwTarget, suppress and upheave
 * write the tag and strip the target's flight. Each tick then decrements Left and drives motion
 * from the stored velocity or from fixed vertical speeds. The tag is the only shared state, and
 * clear removes it; for players it also sends a mode -1 state packet and reconciles flight leases.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.network.MengPoForceStatePacket;
import com.teldavo.cultivation.util.ChunkResidency;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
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
     * Only the presence of this key marks an entity as controlled; isControlled never looks at the
     * tag's contents.
     */
    private static final String KEY = "TeldavoMengPoForce";
    private MengPoForceHandler() {}

    public static boolean isControlled(LivingEntity e) { return e.getPersistentData().m_128441_(KEY); }
    /**
     * The reset packet and flight reconcile are sent only when a tag actually existed, so clearing
     * an uncontrolled player does nothing visible.
     */
    public static void clear(LivingEntity e) { boolean c=isControlled(e); e.getPersistentData().m_128473_(KEY); if(c&&e instanceof ServerPlayer p){MengPoForceStatePacket.send(p,-1,0);CultivationCapability.get(p).ifPresent(d->FlightAbilityLeaseHandler.reconcile(p,d,false,false));} }
    /**
     * Sends the stored mode with the fixed value 60; tick repeats this every 10 ticks while the
     * tag lasts.
     */
    private static void sync(LivingEntity e,CompoundTag t){if(e instanceof ServerPlayer p)MengPoForceStatePacket.send(p,t.m_128451_("Mode"),60);}
    // Mode 0 = thrown, 1 = suppressed, 2 = upheaved
    private static CompoundTag start(LivingEntity owner,LivingEntity e,int mode,int ticks,float damage){CompoundTag t=new CompoundTag();t.m_128362_("Owner",owner.m_20148_());t.m_128359_("Dimension",e.m_9236_().m_46472_().m_135782_().toString());t.m_128405_("Mode",mode);t.m_128405_("Left",ticks);t.m_128350_("Damage",damage);t.m_128347_("Top",e.m_20186_());t.m_128347_("X",e.m_20185_());t.m_128347_("Y",e.m_20186_());t.m_128347_("Z",e.m_20189_());e.getPersistentData().m_128365_(KEY,t);groundFlight(e);sync(e,t);return t;}
    /**
     * Vx/Vy/Vz hold the launch velocity so tick can reapply and decay it each tick; the damage
     * given here is dealt only on collisions, and an immune target gets no tag at all.
     */
    public static void throwTarget(LivingEntity owner,LivingEntity target,Vec3 velocity,int ticks,float collisionDamage){if(immune(target))return;CompoundTag t=start(owner,target,0,ticks,collisionDamage);t.m_128347_("Vx",velocity.f_82479_);t.m_128347_("Vy",velocity.f_82480_);t.m_128347_("Vz",velocity.f_82481_);motion(target,velocity);}
    /**
     * Suppression lasts 140 ticks and gives no initial push; tick pulls the target down and then
     * pins it in place.
     */
    public static void suppress(LivingEntity owner,LivingEntity target,float damage){if(!immune(target))start(owner,target,1,140,damage);}
    /**
     * After this 2.6 launch, Rise 18 makes tick push the target up at 2.2 per tick for 18 ticks,
     * inside a 90-tick tag.
     */
    public static void upheave(LivingEntity owner,LivingEntity target,float damage){if(immune(target))return;CompoundTag t=start(owner,target,2,90,damage);t.m_128405_("Rise",18);motion(target,new Vec3(0,2.6,0));}
    private static boolean immune(LivingEntity e){return SpiritUnbindingHandler.isWarded(e)||DharmaBodyControlImmunityHandler.isImmune(e,DharmaBodyControlImmunityHandler.ControlKind.FORCED_MOVEMENT);}
    /**
     * Players also get the motion packet directly, so their client applies the new velocity at
     * once.
     */
    private static void motion(LivingEntity e,Vec3 v){e.m_20256_(v);e.f_19864_=true;if(e instanceof ServerPlayer p)p.f_8906_.m_9829_(new ClientboundSetEntityMotionPacket(e));}
    /**
     * Tests the bounding box at steps+1 evenly spaced points along the velocity, one step per 0.25
     * blocks. For example, speed 1.1 gives ceil(4.4)=5 steps, with samples at 0, 0.2 … 1.0 of the
     * vector. Any sample that fails the level's free-space test counts as blocked.
     */
    private static boolean pathBlocked(ServerLevel level,LivingEntity entity,Vec3 velocity){int steps=Math.max(1,(int)Math.ceil(velocity.m_82553_()/0.25));for(int i=0;i<=steps;i++)if(!level.m_45756_(entity,entity.m_20191_().m_82383_(velocity.m_82490_((double)i/steps))))return true;return false;}

    /**
     * Runs at start and again on every tick, so the target cannot take up flight while controlled.
     * It ends DunGuang with LOCKED and interrupts a wandering cultivator's combat flight. For
     * players it stops sword flight, reconciles flight leases and turns off an enabled ability
     * flag, then resyncs abilities.
     */
    private static void groundFlight(LivingEntity e){if(e.m_20159_())e.m_8127_();if(DunGuangHandler.isActive(e))DunGuangHandler.stop(e,DunGuangHandler.StopReason.LOCKED);if(e instanceof WanderingCultivatorEntity npc)npc.interruptNpcCombatFlightForKnockdown();if(e instanceof ServerPlayer p){p.m_36321_();CultivationCapability.get(p).ifPresent(d->{SwordFlightHandler.stopIfActive(p,d,false);FlightAbilityLeaseHandler.reconcile(p,d,false,false,true);});if(p.m_150110_().f_35935_){p.m_150110_().f_35935_=false;p.m_6885_();}}if(e instanceof Mob m)m.m_21573_().m_26573_();}

    /**
     * With LOWEST priority, the motion set here comes after other handlers have run for this tick.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void tick(LivingEvent.LivingTickEvent event) {
        LivingEntity e=event.getEntity();
        if(!(e.m_9236_() instanceof ServerLevel l)||!isControlled(e))return;
        // Any of these ending conditions drops the tag before it is read.
        if(!e.m_6084_()||e.m_213877_()||e.m_5833_()||(e instanceof ServerPlayer p&&p.m_7500_())||immune(e)){clear(e);return;}
        // A tag from another dimension is dropped. While time stasis stops the entity, nothing
        // else runs and Left does not count down. Left is decremented before the check, so a 140
        // tag gives 139 active ticks. If the Owner UUID no longer resolves to a living entity in
        // this level, the effect ends.
        CompoundTag t=e.getPersistentData().m_128469_(KEY);if(!t.m_128461_("Dimension").equals(l.m_46472_().m_135782_().toString())){clear(e);return;}if(e.f_19797_%10==0)sync(e,t);if(TimeStasisHandler.isEntityStopped(e))return;int left=t.m_128451_("Left")-1;if(left<=0){clear(e);return;}t.m_128405_("Left",left);Entity source=t.m_128403_("Owner")?l.m_8791_(t.m_128342_("Owner")):null;if(!(source instanceof LivingEntity owner)){clear(e);return;}groundFlight(e);
        int mode=t.m_128451_("Mode");
        // If the chunks around the path's midpoint are not resident, the throw ends. When a
        // collision is flagged or pathBlocked finds an obstacle, a capsule carves terrain along
        // the path. If the path is still blocked the target stops dead; otherwise it takes
        // collision damage every 8th tick. The velocity then loses 3% horizontally and gains 0.055
        // downward, so (1,0,0) becomes (0.97,-0.055,0). The throw ends on the ground once fewer
        // than 40 ticks remain.
        if(mode==0){Vec3 velocity=new Vec3(t.m_128459_("Vx"),t.m_128459_("Vy"),t.m_128459_("Vz"));Vec3 next=e.m_20182_().m_82549_(velocity);if(!ChunkResidency.areaColumnsResident(l,e.m_20182_().m_82549_(velocity.m_82490_(.5)),velocity.m_82553_()+e.m_20205_()+1.0)){clear(e);return;}if(e.f_19862_||pathBlocked(l,e,velocity)){MengPoTerrainHandler.capsule(l,owner,e,e.m_20182_().m_82520_(0,e.m_20206_()*.5,0),next.m_82520_(0,e.m_20206_()*.5,0),Math.max(1.4,e.m_20205_()));if(pathBlocked(l,e,velocity)){clear(e);motion(e,Vec3.f_82478_);return;}if(t.m_128457_("Damage")>0&&left%8==0)e.m_6469_(l.m_269111_().m_269390_(e,owner),t.m_128457_("Damage"));}motion(e,velocity);velocity=velocity.m_82542_(.97,1,.97).m_82520_(0,-.055,0);t.m_128347_("Vx",velocity.f_82479_);t.m_128347_("Vy",velocity.f_82480_);t.m_128347_("Vz",velocity.f_82481_);if(e.m_20096_()&&left<40)clear(e);return;}
        // Upheave spends its Rise ticks climbing at 2.2 per tick, and Top records the highest Y
        // reached.
        if(mode==2&&t.m_128451_("Rise")>0){t.m_128405_("Rise",t.m_128451_("Rise")-1);t.m_128347_("Top",Math.max(t.m_128459_("Top"),e.m_20186_()));motion(e,new Vec3(0,2.2,0));return;}
        // While airborne, suppressed and upheaved targets are driven down at 3.2 per tick, and Top
        // keeps the peak height.
        if(!e.m_20096_()){t.m_128347_("Top",Math.max(t.m_128459_("Top"),e.m_20186_()));motion(e,new Vec3(0,-3.2,0));return;}
        // The first grounded tick sets Landed and stores the anchor point. Every upheave gets the
        // impact capsule and spell damage, and so does a suppression that dropped more than 1.5
        // from Top. For example, Top 70 and landing at 68 gives 2 > 1.5, so damage applies.
        if(!t.m_128471_("Landed")){t.m_128379_("Landed",true);t.m_128347_("X",e.m_20185_());t.m_128347_("Y",e.m_20186_());t.m_128347_("Z",e.m_20189_());if(mode==2||t.m_128459_("Top")-e.m_20186_()>1.5){MengPoTerrainHandler.capsule(l,owner,e,e.m_20182_().m_82520_(0,-1,0),e.m_20182_().m_82520_(0,-3,0),2.5);e.m_6469_(SpellDamageSourceHelper.directSpell(owner),t.m_128457_("Damage"));e.f_19789_=0;}}
        // Upheave ends after the slam. Suppression holds the anchored X/Z at the current height,
        // teleporting back only when the squared drift passes 0.015 (about 0.12 blocks), and
        // zeroes motion.
        if(mode==2){clear(e);return;}t.m_128347_("Y",e.m_20186_());Vec3 anchor=new Vec3(t.m_128459_("X"),e.m_20186_(),t.m_128459_("Z"));if(e.m_20182_().m_82557_(anchor)>.015)e.m_6021_(anchor.f_82479_,anchor.f_82480_,anchor.f_82481_);motion(e,Vec3.f_82478_);
    }
}
