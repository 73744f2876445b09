/*
 * Runs a server-driven attack effect launched by an owner, advancing it one step per tick until it
 * discards itself. Setup data (owner id, kind, unit axis, anchor, optional pursuit epoch) sits in
 * one synced compound tag, with age and a held flag synced beside it, so clients read the same
 * shape. Each tick checks the owner, pursuit epoch and time stasis, then advances age and sends
 * damaging kinds to the sweeping punch, the landing shockwave or the ground wave; RIFT and STEP
 * only age out. A per-attack set of struck ids keeps a target from being affected twice, and it is
 * saved with the facts, age and damage.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.cultivation.mengpo.MengPoPowerRules;
import com.teldavo.cultivation.entity.npc.MengPoEntity;
import com.teldavo.cultivation.entity.summon.SummonOwnerRules;
import com.teldavo.cultivation.event.DharmaSwordCollision;
import com.teldavo.cultivation.event.MengPoForceHandler;
import com.teldavo.cultivation.event.MengPoTerrainHandler;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.event.SectCombatHandler;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.event.SoulStateHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.gametest.GameTestEntityIsolationHooks;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

public final class MengPoPowerEntity extends Entity {
    /**
     * Ordinals are stored in the facts tag, so reordering these constants changes how saved or
     * synced attacks decode.
     */
    public enum Kind { PUNCH, SUPPRESSION, UPHEAVAL, LANDING, RIFT, STEP }
    private static final EntityDataAccessor<CompoundTag> FACTS=SynchedEntityData.m_135353_(MengPoPowerEntity.class,EntityDataSerializers.f_135042_);
    private static final EntityDataAccessor<Integer> AGE=SynchedEntityData.m_135353_(MengPoPowerEntity.class,EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> HELD=SynchedEntityData.m_135353_(MengPoPowerEntity.class,EntityDataSerializers.f_135035_);
    /**
     * Ids of entities this attack has already taken; each is added before damage or blocking
     * checks, so a target that was shielded is not tried again on later ticks.
     */
    private final Set<UUID> hit=new HashSet<>();
    private float damage;
    /**
     * Counts ticks on which a damaging attack had no living owner; it is never reset and is not
     * saved.
     */
    private int ownerMissing;
    /**
     * Passes through blocks and ignores gravity, so position only changes where the tick code sets
     * it.
     */
    public MengPoPowerEntity(EntityType<? extends MengPoPowerEntity> type,Level level){super(type,level);f_19794_=true;m_20242_(true);}
    @Override protected void m_8097_(){f_19804_.m_135372_(FACTS,new CompoundTag());f_19804_.m_135372_(AGE,0);f_19804_.m_135372_(HELD,false);}
    /**
     * Resets age and the struck set and moves the entity to the anchor, so it can also re-arm an
     * existing attack. An axis with squared length under 1e-8 becomes +Z: (0,0,0) gives (0,0,1),
     * while (0,3,4) normalises to (0,0.6,0.8). The pursuit epoch is stored only when the owner is
     * currently pursuing a target, and a negative damage is stored as 0.
     */
    public void configure(LivingEntity owner,Kind kind,Vec3 anchor,Vec3 axis,float damage){CompoundTag tag=new CompoundTag();tag.m_128362_("Owner",owner.m_20148_());tag.m_128405_("Kind",kind.ordinal());if(owner instanceof MengPoEntity npc&&npc.pursuedTargetId()!=null)tag.m_128356_("PursuitEpoch0289",npc.pursuitEpoch());Vec3 unitAxis=axis.m_82556_()<1.0e-8?new Vec3(0,0,1):axis.m_82541_();tag.m_128347_("Ax",unitAxis.f_82479_);tag.m_128347_("Ay",unitAxis.f_82480_);tag.m_128347_("Az",unitAxis.f_82481_);tag.m_128347_("Ox",anchor.f_82479_);tag.m_128347_("Oy",anchor.f_82480_);tag.m_128347_("Oz",anchor.f_82481_);f_19804_.m_135381_(FACTS,tag);f_19804_.m_135381_(AGE,0);this.damage=Math.max(0,damage);m_146884_(anchor);hit.clear();}
    /**
     * Clamps the stored ordinal into range, so an absent key reads as 0 (PUNCH) and 9 reads as
     * STEP.
     */
    public Kind kind(){return Kind.values()[Math.max(0,Math.min(Kind.values().length-1,f_19804_.m_135370_(FACTS).m_128451_("Kind")))];}
    public int age(){return f_19804_.m_135370_(AGE);}
    public boolean held(){return f_19804_.m_135370_(HELD);}
    public Vec3 axis(){CompoundTag t=f_19804_.m_135370_(FACTS);return new Vec3(t.m_128459_("Ax"),t.m_128459_("Ay"),t.m_128459_("Az"));}
    public Vec3 anchor(){CompoundTag t=f_19804_.m_135370_(FACTS);return new Vec3(t.m_128459_("Ox"),t.m_128459_("Oy"),t.m_128459_("Oz"));}
    /**
     * Resolves only on the server; gives null on clients, when no owner id is stored, or when that
     * id is not a loaded living entity.
     */
    public LivingEntity owner(){CompoundTag t=f_19804_.m_135370_(FACTS);return m_9236_() instanceof ServerLevel level&&t.m_128403_("Owner")?level.m_8791_(t.m_128342_("Owner")) instanceof LivingEntity livingOwner?livingOwner:null:null;}
    @Override public boolean m_6783_(double d){return d<512.0*512.0;}
    /**
     * Covers the full 112-block punch path and inflates it by 100 so wide waves around the anchor
     * are not culled.
     */
    @Override public AABB m_6921_(){return new AABB(anchor(),anchor().m_82549_(axis().m_82490_(112))).m_82400_(100);}
    // Attacks are discarded when their owner is gone or its pursuit has moved on to a new epoch.
    @Override public void m_8119_(){super.m_8119_();if(!(m_9236_() instanceof ServerLevel level))return;LivingEntity owner=owner();boolean visual=kind()==Kind.RIFT||kind()==Kind.STEP;if(!visual&&(owner==null||!owner.m_6084_())){if(++ownerMissing>20)m_146870_();return;}CompoundTag facts=f_19804_.m_135370_(FACTS);if(!visual&&owner instanceof MengPoEntity npc&&(facts.m_128441_("PursuitEpoch0289")&&(npc.pursuedTargetId()==null||facts.m_128454_("PursuitEpoch0289")!=npc.pursuitEpoch()))){m_146870_();return;}boolean held=TimeStasisHandler.isEntityStopped(this)||(owner!=null&&TimeStasisHandler.isEntityStopped(owner));f_19804_.m_135381_(HELD,held);if(held)return;int age=age()+1;f_19804_.m_135381_(AGE,age);if(visual){if(age>36)m_146870_();return;}if(kind()==Kind.PUNCH)punch(level,owner,age);else if(kind()==Kind.LANDING)landing(level,owner,age);else domain(level,owner,age);}
    /**
     * Rejects the owner, dead or spectating entities, ids already struck and creative players,
     * then needs every combat rule to allow the hit. The dome check is negated: a target sheltered
     * by its own dome is skipped.
     */
    private boolean target(LivingEntity owner,LivingEntity e){if(e==owner||!e.m_6084_()||e.m_5833_()||hit.contains(e.m_20148_()))return false;if(e instanceof ServerPlayer player&&player.m_7500_())return false;return m_9236_() instanceof ServerLevel level&&GameTestEntityIsolationHooks.allowsGameTestFixtureInteraction(owner,e)&&SummonOwnerRules.canHarm(level,owner,e)&&SoulStateHandler.canOrdinaryAffect(owner,e)&&SectCombatHandler.canApplyOffensiveEffect(owner,e)&&!SectProtectionDomeHandler.isEntityProtectedByOwnDome(e,owner);}
    /**
     * Sweeps a 3.2-block segment per tick along the axis: at age 10 it covers 28.8 to 32, and at
     * age 35 reach hits 112 and the attack ends. It stops early if the tip enters a non-resident
     * chunk, meets a dome barrier or hits an unbreakable block, and each of these is checked
     * before moving or carving terrain. Targets count only if their box centre lies within radius
     * of the segment and is visible; a throw along the axis with lift follows only if the damage
     * landed.
     */
    private void punch(ServerLevel level,LivingEntity owner,int age){double reach=Math.min(112,age*3.2),previous=Math.max(0,reach-3.2);Vec3 start=anchor().m_82549_(axis().m_82490_(previous)),end=anchor().m_82549_(axis().m_82490_(reach));double radius=MengPoPowerRules.punchRadius(reach);if(!ChunkResidency.isResident(level,BlockPos.m_274446_(end))){m_146870_();return;}var barrier=SectProtectionDomeHandler.findProjectileBarrier(level,this,start,end,owner,damage,anchor());if(barrier!=null){m_146870_();return;}BlockHitResult solid=DharmaSwordCollision.firstUnbreakable(level,owner,this,start,end,0.25);if(solid.m_6662_()!=HitResult.Type.MISS){m_146870_();return;}m_20256_(end.m_82546_(start));m_146884_(end);MengPoTerrainHandler.capsule(level,owner,this,start,end,radius);for(LivingEntity e:level.m_6443_(LivingEntity.class,new AABB(start,end).m_82400_(radius),candidate->target(owner,candidate))){if(e.m_20191_().m_82399_().m_82557_(MengPoPowerRules.closest(start,end,e.m_20191_().m_82399_()))>radius*radius||!DharmaSwordCollision.visibleTarget(level,this,start,end,e))continue;hit.add(e.m_20148_());if(e.m_6469_(m_269291_().m_269390_(this,owner),damage))MengPoForceHandler.throwTarget(owner,e,axis().m_82490_(3.8).m_82520_(0,0.8,0),60,damage*0.025F);}if(reach>=112)m_146870_();}
    /**
     * Grows a ring for 32 ticks, then lingers until age 66. The query box spans the whole world
     * height, and only horizontal distance from the anchor counts. A dome barrier or personal
     * shield between anchor and eyes cancels the effect, but the target is still marked as struck.
     */
    private void domain(ServerLevel level,LivingEntity owner,int age){double radius=MengPoPowerRules.waveRadius(age);if(age<=32){if(kind()==Kind.UPHEAVAL)MengPoTerrainHandler.ring(level,owner,this,anchor(),radius,true);AABB box=new AABB(anchor().f_82479_-radius,level.m_141937_(),anchor().f_82481_-radius,anchor().f_82479_+radius,level.m_151558_(),anchor().f_82481_+radius);for(LivingEntity e:level.m_6443_(LivingEntity.class,box,candidate->target(owner,candidate))){double dx=e.m_20185_()-anchor().f_82479_,dz=e.m_20189_()-anchor().f_82481_;if(dx*dx+dz*dz>radius*radius)continue;hit.add(e.m_20148_());if(SectProtectionDomeHandler.findProjectileBarrier(level,this,anchor(),e.m_146892_(),owner,damage,anchor())!=null||PersonalSpiritShieldHandler.interceptDirectSpellHit(e,anchor(),damage,this,owner))continue;if(kind()==Kind.SUPPRESSION)MengPoForceHandler.suppress(owner,e,damage);else MengPoForceHandler.upheave(owner,e,damage);}}if(age>65)m_146870_();}
    /**
     * Radius grows 2.2 per tick and caps at 22 on tick 10, the last tick that strikes; the entity
     * is removed after age 24. The box reaches only 6 blocks up and down, and the distance check
     * is full 3D, so a target 5 blocks above the anchor needs radius over 5. The outward push is
     * flattened to the horizontal before lift is added, and it only happens when damage succeeds.
     */
    private void landing(ServerLevel level,LivingEntity owner,int age){double radius=Math.min(22,age*2.2);if(age<=10){MengPoTerrainHandler.ring(level,owner,this,anchor(),radius,true);for(LivingEntity e:level.m_6443_(LivingEntity.class,new AABB(anchor(),anchor()).m_82377_(radius,6,radius),candidate->target(owner,candidate))){if(e.m_20182_().m_82557_(anchor())>radius*radius||SectProtectionDomeHandler.findProjectileBarrier(level,this,anchor(),e.m_146892_(),owner,damage,anchor())!=null)continue;hit.add(e.m_20148_());if(e.m_6469_(m_269291_().m_269390_(this,owner),damage)){Vec3 dir=e.m_20182_().m_82546_(anchor());dir=new Vec3(dir.f_82479_,0,dir.f_82481_).m_82541_();MengPoForceHandler.throwTarget(owner,e,dir.m_82490_(1.6).m_82520_(0,0.7,0),18,0);}}}if(age>24)m_146870_();}
    /**
     * Writes a copy of the facts tag; the held flag and the owner-missing counter are not written,
     * and held is set again on the next tick.
     */
    @Override protected void m_7380_(CompoundTag tag){tag.m_128365_("Facts",f_19804_.m_135370_(FACTS).m_6426_());tag.m_128405_("Age",age());tag.m_128350_("Damage",damage);ListTag ids=new ListTag();for(UUID id:hit)ids.add(StringTag.m_129297_(id.toString()));tag.m_128365_("Hit",ids);}
    /**
     * Reads the struck list as string tags (type 8), skipping entries that do not parse as UUIDs;
     * a negative age or damage is read as 0.
     */
    @Override protected void m_7378_(CompoundTag tag){f_19804_.m_135381_(FACTS,tag.m_128469_("Facts").m_6426_());f_19804_.m_135381_(AGE,Math.max(0,tag.m_128451_("Age")));damage=Math.max(0,tag.m_128457_("Damage"));hit.clear();for(Tag id:tag.m_128437_("Hit",8))try{hit.add(UUID.fromString(id.m_7916_()));}catch(IllegalArgumentException ignored){}}
    /**
     * Uses the Forge spawn packet so clients create this custom entity type.
     */
    @Override public Packet<ClientGamePacketListener> m_5654_(){return NetworkHooks.getEntitySpawningPacket(this);}
}
