/*
 * Runs one Moyuan sword cast as an entity that follows its caster, holds a list of Shot flight
 * records and deals the spell's damage. configure or configureInnate builds the shots from the
 * caster's pose. Each server tick ages the cast, checks lifetime, upkeep and hold rules, then runs
 * a spell-specific routine (guard, domain, formation, barrage, descent) or traces each shot's
 * newest path segment against blocks and living entities. Hits go through strike, and impact
 * points stop a shot. Shots, impacts and several counters are packed into synced data that clients
 * rebuild, extrapolating age for animation. Ending has two phases: finish marks END, and the
 * entity is removed after a fade.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.compat.maid.MaidCultivationAccess;
import com.teldavo.cultivation.compat.maid.MaidCultivationState;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ImmortalForce;
import com.teldavo.cultivation.cultivation.moyuan.MoyuanCombat;
import com.teldavo.cultivation.cultivation.moyuan.MoyuanDescent;
import com.teldavo.cultivation.cultivation.moyuan.MoyuanDescentGeometry;
import com.teldavo.cultivation.cultivation.moyuan.MoyuanDescentTerrain;
import com.teldavo.cultivation.cultivation.moyuan.MoyuanHeaven;
import com.teldavo.cultivation.cultivation.moyuan.MoyuanRules;
import com.teldavo.cultivation.cultivation.moyuan.MoyuanSwordPaths;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.sword.DharmaAim;
import com.teldavo.cultivation.cultivation.technique.TaixuanTechnique;
import com.teldavo.cultivation.entity.npc.MoyuanEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.DharmaTargetLock;
import com.teldavo.cultivation.event.SectCombatHandler;
import com.teldavo.cultivation.event.SoulStateHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.hantian.HantianLastStand;
import com.teldavo.cultivation.item.weapon.DuanchenItem;
import com.teldavo.cultivation.util.LiveEntityCount;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;
import com.teldavo.cultivation.util.SpellOriginCarrier;
import com.teldavo.cultivation.util.SpellScalingHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

public final class MoyuanCastEntity extends Entity implements SpellOriginCarrier {
  /**
   * Age of the latest innate click; -1 means the cast is not innate, and innate() tests for this.
   */
  private static final EntityDataAccessor<Integer> CLICK = SynchedEntityData.m_135353_(MoyuanCastEntity.class, EntityDataSerializers.f_135028_);
  /**
   * Age at which finish() was called; -1 while the cast is still running.
   */
  private static final EntityDataAccessor<Integer> END = SynchedEntityData.m_135353_(MoyuanCastEntity.class, EntityDataSerializers.f_135028_);
  /**
   * Spell ordinal, read back through originatingSpell(), which bounds it to the Moyuan range.
   */
  private static final EntityDataAccessor<Integer> SPELL = SynchedEntityData.m_135353_(MoyuanCastEntity.class, EntityDataSerializers.f_135028_);
  /**
   * Caster entity id, used by clients, which have no owner UUID.
   */
  private static final EntityDataAccessor<Integer> OWNER = SynchedEntityData.m_135353_(MoyuanCastEntity.class, EntityDataSerializers.f_135028_);
  /**
   * Server age, written every 5 ticks and on finish; clients extrapolate between writes.
   */
  private static final EntityDataAccessor<Integer> AGE = SynchedEntityData.m_135353_(MoyuanCastEntity.class, EntityDataSerializers.f_135028_);
  private static final EntityDataAccessor<Integer> VARIANT = SynchedEntityData.m_135353_(MoyuanCastEntity.class, EntityDataSerializers.f_135028_);
  /**
   * Whether the caster was off the ground when the cast or innate shot was configured.
   */
  private static final EntityDataAccessor<Boolean> AIR = SynchedEntityData.m_135353_(MoyuanCastEntity.class, EntityDataSerializers.f_135035_);
  /**
   * Bitmask of the 12 guard swords; bit i set means guard i is still standing.
   */
  private static final EntityDataAccessor<Integer> GUARD = SynchedEntityData.m_135353_(MoyuanCastEntity.class, EntityDataSerializers.f_135028_);
  private static final EntityDataAccessor<CompoundTag> SHOTS = SynchedEntityData.m_135353_(MoyuanCastEntity.class, EntityDataSerializers.f_135042_);
  private static final EntityDataAccessor<CompoundTag> IMPACTS = SynchedEntityData.m_135353_(MoyuanCastEntity.class, EntityDataSerializers.f_135042_);

  public record Shot(Vec3 origin, Vec3 direction, float release, float form, float scale, float speed, float gravity, float range) {
    // Position along the straight flight path at the given tick, capped at the shot's range.
    public Vec3 at(float ticks) {
      // Example: release 5, speed 80, gravity 0, range 64: at tick 15 t is 0.5 s and the shot is
      // 40 blocks out; at tick 25 it would be 80, so it stops at 64.
      double t = Math.max(0.0D, (ticks - release) / 20.0D);
      return origin.m_82549_(direction.m_82490_(Math.min(range, speed * t + gravity * t * t / 2.0D)));
    }
  }

  /**
   * -1 (the default set in m_8097_) means no target is locked.
   */
  public int lockedTargetId() {
    return f_19804_.m_135370_(LOCK);
  }

  /**
   * Only a living entity found under the synced id is locked, at its current position; a missing
   * or non-living id does nothing.
   */
  public void acquireTargetLock() {
    if (m_9236_().m_6815_(lockedTargetId()) instanceof LivingEntity target) {
      DharmaTargetLock.acquire(this, target, target.m_20182_());
    }
  }

  /**
   * Hands any lock held by this cast back to DharmaTargetLock before the entity is removed, so a
   * dead cast keeps no lock.
   */
  @Override
  public void m_142687_(RemovalReason reason) {
    DharmaTargetLock.release(this);
    super.m_142687_(reason);
  }
  private static final EntityDataAccessor<Integer> LOCK = SynchedEntityData.m_135353_(MoyuanCastEntity.class, EntityDataSerializers.f_135028_);
  /**
   * NaN means no descent height is known yet; shotPosition then uses the shot origin's height.
   */
  private static final EntityDataAccessor<Float> DESCENT_Y = SynchedEntityData.m_135353_(MoyuanCastEntity.class, EntityDataSerializers.f_135029_);
  /**
   * Server-only terrain walker for the descent sword; descentTick removes the cast when it is
   * null.
   */
  private MoyuanDescentTerrain descentTerrain;
  /**
   * Entity id picked by MoyuanDescent.select; only direct contact with this entity can set the
   * contact height.
   */
  private int descentTargetId = -1;

  /**
   * Resolves the owner on the server; clients use the synced OWNER id.
   */
  private UUID ownerId;
  /**
   * Game-time deadline for held spells: each press pushes it one second (20 ticks) ahead, and a
   * player cast fails heldValid once it passes.
   */
  private long heldUntil;
  /**
   * Counts formation launches: serial % 24 picks the slot and serial % candidate count picks the
   * target, so targets are taken in turn.
   */
  private int formationCursor;

  /**
   * Ignored for spells MoyuanRules.held rejects. A press while not ending renews the deadline; a
   * release ends the cast.
   */
  public void hold(boolean down) {
    if (!MoyuanRules.held(originatingSpell())) return;
    if (down && !ending()) heldUntil = m_9236_().m_46467_() + 20L;
    else if (!down) finish();
  }

  /**
   * A player must still have this spell selected and usable, and must have renewed the hold within
   * the last 20 ticks.
   */
  private boolean heldValid(LivingEntity caster) {
    if (!MoyuanCombat.actionAllowed(caster)) return false;
    if (caster instanceof ServerPlayer player) {
      CultivationData data = CultivationCapability.get(player).orElse(null);
      return data != null && Spell.byId(data.getSelectedSpellId()) == originatingSpell()
          && data.isSpellUsable(originatingSpell()) && m_9236_().m_46467_() <= heldUntil;
    }
    // A non-Mob caster always passes. A Mob passes through m_21525_, or when its current target is
    // hittable and within 20 blocks (400 squared) for formation or 96 blocks otherwise.
    return !(caster instanceof Mob mob) || mob.m_21525_() || mob.m_5448_() != null
        && MoyuanCastEntity.canHit(caster, mob.m_5448_())
        && caster.m_20280_(mob.m_5448_()) <= (originatingSpell() == Spell.MOYUAN_FORMATION ? 400.0D : 96.0D * 96.0D);
  }

  /**
   * Index 24 and up addresses shot slot index - 24; lower indices, or slots outside their
   * one-second flight, return the plain orbit position.
   */
  public Vec3 formationPosition(int index, float ticks) {
    MoyuanSwordPaths.Sword sample = MoyuanSwordPaths.formation(index, ticks / 20.0D, airborne());
    Vec3 p = sample.position();
    // Doubles the path horizontally and stretches its height about y = 28, so a sample at y 30
    // becomes 32.
    p = new Vec3(p.f_82479_ * 2.0D, 28.0D + (p.f_82480_ - 28.0D) * 2.0D, p.f_82481_ * 2.0D);
    Vec3 orbit = MoyuanHeaven.world(p, m_20182_(), m_146908_());
    int slot = index - 24;
    if (slot < 0 || slot >= shots.size()) return orbit;
    Shot flight = shots.get(slot);
    double u = (ticks - flight.release()) / 20.0D;
    if (u < 0.0D || u >= 1.0D) return orbit;
    // The weight sin² rises from 0 at release to 1 at 10 ticks and falls back to 0 at 20. At 5
    // ticks sin²(π/4) = 0.5, so the sword sits halfway between orbit and target.
    double weight = Math.sin(Math.PI * u);
    return orbit.m_165921_(flight.origin(), weight * weight);
  }

  /**
   * Does nothing until age 37. Launches one sword every 4 ticks at the next candidate; each
   * sword's segment from the previous to the current tick strikes the candidates it crosses.
   */
  private void formationTick(LivingEntity caster) {
    if (age < 37) return;
    if (age % 10 == 0) {
      // Every 10 ticks, re-picks up to 32 hittable entities within 20 blocks that have a clear
      // line from one block above the cast.
      formationCandidates=m_9236_().m_6443_(LivingEntity.class,m_20191_().m_82400_(20),v->MoyuanCastEntity.canHit(caster,v)&&v.m_20280_(this)<=400.0D&&!blocked(m_20182_().m_82520_(0,1,0),v.m_146892_(),caster)).stream().limit(32).toList();
    }
    if (age % 4 == 0 && !formationCandidates.isEmpty()) {
      int serial = formationCursor++;
      int slot = serial % 24;
      LivingEntity target = formationCandidates.get(serial % formationCandidates.size());
      // A formation shot's origin is the target's box centre, and its release is the launch age;
      // formationPosition reads only origin and release.
      Shot flight = new Shot(target.m_20191_().m_82399_(), Vec3.f_82478_, age, age, 1.0F, 0.0F, 0.0F, 0.0F);
      // Pads with placeholder shots released at -100, which fall outside the 0–20 tick window and
      // are never processed.
      while (shots.size() <= slot) {
        shots.add(new Shot(m_20182_(), Vec3.f_82478_, -100.0F, -100.0F, 1.0F, 0.0F, 0.0F, 0.0F));
      }
      shots.set(slot, flight);
      formationTargets.put(slot, target.m_20148_());
      // Reusing a slot clears its struck set, so the new sword can hit the same entity again. A
      // slot is reused every 24 launches, 96 ticks, well after its 20-tick flight.
      hit.remove(slot);
    }
    for (int slot = 0; slot < shots.size(); slot++) {
      Shot flight = shots.get(slot);
      float elapsed = age - flight.release();
      // Only swords in their 20-tick flight are moved or checked.
      if (elapsed < 0 || elapsed > 20) continue;
      // Taken before homing changes the origin, so the swept segment runs from last tick's drawn
      // position to this tick's.
      Vec3 previous = formationPosition(slot + 24, age - 1);
      // While the sword is still closing in, keep homing on its living target.
      if (elapsed < 10 && m_9236_() instanceof ServerLevel l && formationTargets.containsKey(slot)
          && l.m_8791_(formationTargets.get(slot)) instanceof LivingEntity target
          && MoyuanCastEntity.canHit(caster, target) && m_20280_(target) <= 400.0D) {
        flight = new Shot(target.m_20191_().m_82399_(), Vec3.f_82478_, flight.release(), flight.form(), 1, 0, 0, 0);
        shots.set(slot, flight);
      }
      Vec3 next = formationPosition(slot + 24, age);
      // A block between the two positions skips this sword's hits for this tick only.
      if (blocked(previous, next, caster)) continue;
      Set<UUID> struck = hit.computeIfAbsent(slot, k -> new HashSet<>());
      for (LivingEntity target : formationCandidates) {
        if (!MoyuanCastEntity.canHit(caster, target) || struck.contains(target.m_20148_())) continue;
        // Each target is struck at most once per launch, when its box grown by 0.45 crosses the
        // segment.
        if (target.m_20191_().m_82400_(0.45D).m_82371_(previous, next).isPresent()) {
          struck.add(target.m_20148_());
          strike(caster, target, damage);
        }
      }
    }
    // Synced every 4 ticks, on the same cadence as launches.
    if (age % 4 == 0) syncShots();
  }

  /**
   * Slot to target UUID, used for homing. The candidate list starts empty, so nothing launches
   * before the first refresh.
   */
  private final Map<Integer,UUID> formationTargets=new HashMap<>();private List<LivingEntity> formationCandidates=List.of();

  /**
   * Base damage scaled for the caster when configured, or rescaled on each innate click.
   */
  private float damage;
  /**
   * Damage per innate shot index, fixed at the click that made it; trace falls back to the base
   * damage.
   */
  private final Map<Integer,Float> innateDamage=new HashMap<>();
  /**
   * Variant per innate shot, used by crescentRoll and synced as key "A".
   */
  private final Map<Integer,Integer> shotVariants=new HashMap<>();
  /**
   * Shots are written on the server and rebuilt on clients from SHOTS. An index in impacts marks a
   * shot that has stopped and is no longer traced. Descent uses key 0 for ground contact and -1 to
   * -14 for rings.
   */
  private final List<Shot> shots=new ArrayList<>();private final Map<Integer,Vec3> impacts=new HashMap<>();private final Map<Integer,Float> impactTicks=new HashMap<>();private final Map<Integer,Vec3> impactNormals=new HashMap<>();
  /**
   * hit maps a shot to the victims it has already struck. victimTick holds each victim's last
   * strike age and is emptied once it grows past 128 entries.
   */
  private final Map<Integer,Set<UUID>> hit=new HashMap<>();private final Map<UUID,Integer> victimTick=new HashMap<>();
  /**
   * Age up to which each shot was last traced, so the next trace starts where the last one ended.
   */
  private final Map<Integer,Integer> processed = new HashMap<>();
  /**
   * Caster position at configure; a stationary spell ends if the caster moves more than 0.4 blocks
   * (0.16 squared) while it controls the body.
   */
  private Vec3 anchor = Vec3.f_82478_;

  private int age;
  /**
   * Round-robin position over shots, so at most 48 shots are traced each tick.
   */
  private int cursor;
  /**
   * Starting at -20 keeps the 5-tick absorb cooldown and the 13-tick guard end delay from applying
   * before any guard is lost.
   */
  private int lastGuardTick = -20;
  /**
   * Client tick at which AGE last arrived; age() extrapolates from it.
   */
  private int ageReceivedAt;
  /**
   * Index of the next launch in the MoyuanSwordPaths barrage schedule.
   */
  private int barrageSerial;
  /**
   * Set when loaded from save; the next tick removes the cast.
   */
  private boolean resumed;
  /**
   * Impact count at the last sync, so impacts are re-sent every 10 ticks only when the count
   * changed.
   */
  private int sentImpactCount;private static final Spell[] SPELLS = Spell.values();

  /**
   * Client-side record of a lost guard sword: its index, the age it broke at and its world
   * position then.
   */
  public record BrokenGuard(int index, int tick, Vec3 origin) {}
  private final List<BrokenGuard> brokenGuard = new ArrayList<>();

  public List<BrokenGuard> brokenGuard() {
    return brokenGuard;
  }

  /**
   * Bit i of GUARD; i is expected in 0–11.
   */
  public boolean guardAlive(int i) {
    return (this.f_19804_.m_135370_(GUARD) & (1 << i)) != 0;
  }

  public MoyuanCastEntity(EntityType<? extends MoyuanCastEntity> type,Level level){super(type,level);f_19794_=true;}
  @Override public void onAddedToWorld(){super.onAddedToWorld();LiveEntityCount.MOYUAN_CAST.added(this);}
  /**
   * -1 means none for LOCK, CLICK, END and OWNER; GUARD starts with all 12 bits set; DESCENT_Y
   * starts as NaN.
   */
  @Override protected void m_8097_(){f_19804_.m_135372_(LOCK,-1);f_19804_.m_135372_(DESCENT_Y,Float.NaN);f_19804_.m_135372_(CLICK,-1);f_19804_.m_135372_(END,-1);f_19804_.m_135372_(SPELL,Spell.MOYUAN_SLASH.ordinal());f_19804_.m_135372_(OWNER,-1);f_19804_.m_135372_(AGE,0);f_19804_.m_135372_(VARIANT,0);f_19804_.m_135372_(GUARD,0xFFF);f_19804_.m_135372_(AIR,false);f_19804_.m_135372_(SHOTS,new CompoundTag());f_19804_.m_135372_(IMPACTS,new CompoundTag());}
  /**
   * Depends on MOYUAN_SLASH through MOYUAN_DESCENT being consecutive ordinals; any other value
   * falls back to MOYUAN_SLASH.
   */
  @Override public Spell originatingSpell(){int n=f_19804_.m_135370_(SPELL);return n>=Spell.MOYUAN_SLASH.ordinal()&&n<=Spell.MOYUAN_DESCENT.ordinal()?SPELLS[n]:Spell.MOYUAN_SLASH;}
  /**
   * Looks up the owner by UUID on the server and by synced id on clients; returns null when it is
   * missing or not living.
   */
  public LivingEntity owner(){Entity e=m_9236_() instanceof ServerLevel l&&ownerId!=null?l.m_8791_(ownerId):m_9236_().m_6815_(f_19804_.m_135370_(OWNER));return e instanceof LivingEntity living?living:null;}
  /**
   * On clients, adds up to 5 ticks since AGE arrived, matching the 5-tick send rate. Example: AGE
   * 40 received at tick 100 reads 43 at tick 103 and stays at 45 from tick 105 on.
   */
  public int age(){return m_9236_().f_46443_?f_19804_.m_135370_(AGE)+Math.min(5,f_19797_-ageReceivedAt):age;}
  public int variant(){return f_19804_.m_135370_(VARIANT);}
  /**
   * Cross shots alternate +45° and -45° by index parity. Otherwise a per-shot or cast variant of 1
   * gives 90°, 2 gives 45°, and anything else 0°.
   */
  public float crescentRoll(int index){
    if(originatingSpell()==Spell.MOYUAN_CROSS)return(index&1)==0?45F:-45F;
    int v=shotVariants.getOrDefault(index,variant());
    return v==1?90F:v==2?45F:0F;
  }
  public boolean airborne(){return f_19804_.m_135370_(AIR);}
  public float impactTick(int i){return impactTicks.getOrDefault(i,-1F);}
  public Vec3 impactNormal(int i){return impactNormals.getOrDefault(i,new Vec3(0,1,0));}
  /**
   * Counts only the low 12 bits.
   */
  public int guards(){return Integer.bitCount(f_19804_.m_135370_(GUARD)&0xFFF);}
  public List<Shot> shots(){return shots;}
  public Vec3 impact(int index){return impacts.get(index);}
  /**
   * Descent rises from 64 below its origin by MoyuanDescent.emergence until tick 110, then sits at
   * the synced DESCENT_Y. Heaven follows MoyuanHeaven.tip relative to the cast. Every other spell
   * uses Shot.at.
   */
  public Vec3 shotPosition(int index,float ticks){
    if(originatingSpell()==Spell.MOYUAN_DESCENT){Shot s=shots.get(index);return ticks<110?s.origin().m_82520_(0,MoyuanDescent.emergence(ticks)-64,0):new Vec3(s.origin().f_82479_,Float.isNaN(f_19804_.m_135370_(DESCENT_Y))?s.origin().f_82480_:f_19804_.m_135370_(DESCENT_Y),s.origin().f_82481_);}return originatingSpell()==Spell.MOYUAN_HEAVEN?MoyuanHeaven.world(MoyuanHeaven.tip(ticks/20.0D),m_20182_(),m_146908_()):shots.get(index).at(ticks);
  }
  public boolean ending(){return f_19804_.m_135370_(END)>=0;}
  /**
   * Ticks since END plus the partial tick, never below 0.
   */
  public float endAge(float partial){return Math.max(0,age()+partial-f_19804_.m_135370_(END));}
  /**
   * Fades from 1 to 0 over the 9 ticks after finish, using MoyuanHeaven.smooth.
   */
  public float visibility(float partial){return ending()?(float)(1-MoyuanHeaven.smooth(endAge(partial)/9F)):1F;}
  /**
   * Writes AGE together with END so clients measure the end from the exact same age; a second call
   * changes nothing.
   */
  public void finish(){if(!ending()){f_19804_.m_135381_(AGE,age);f_19804_.m_135381_(END,age);}}
  /**
   * Descent always plays one clip. An ending cast picks the formation or barrage end clip;
   * otherwise MoyuanRules.clip chooses.
   */
  public String animation(boolean air){
    if(originatingSpell()==Spell.MOYUAN_DESCENT)return"ink_heaven_sword";
    return ending()?originatingSpell()==Spell.MOYUAN_FORMATION?"ink_sword_formation_end":"ink_sword_barrage_end":MoyuanRules.clip(originatingSpell(),age(),variant(),air);
  }
  public float animationTicks(){
    if(originatingSpell()==Spell.MOYUAN_DESCENT)return MoyuanRules.clipTicks(originatingSpell(),age());
    // An innate cast runs its clip 6 times faster than game time from the last click, starting at
    // 19 for cross and 3 otherwise, capped at 43 and 21. Example: slash 2 ticks after a click
    // gives 2*6+3 = 15; at 3 ticks it reaches 21.
    if(innate())return Math.min(originatingSpell()==Spell.MOYUAN_CROSS?43:21,(age()-f_19804_.m_135370_(CLICK))*6+(originatingSpell()==Spell.MOYUAN_CROSS?19:3));
    return ending()?endAge(0):MoyuanRules.clipTicks(originatingSpell(),age());
  }
  /**
   * Innate casts hold the body for 5 ticks after each click. Ending casts hold it for 12 ticks,
   * except descent, which lets go at once. Others hold it for MoyuanRules.controlTicks.
   */
  public boolean controlsBody(){
    if(originatingSpell()==Spell.MOYUAN_DESCENT&&ending())return false;
    if(innate())return age()-f_19804_.m_135370_(CLICK)<5;
    return ending()?endAge(0)<12:age()<MoyuanRules.controlTicks(originatingSpell());
  }

  private boolean weaponCast;
  /**
   * Makes each tick keep the cast alive only while ImmortalForce.holds the caster, instead of
   * TaixuanTechnique.canCast.
   */
  public void configureWeapon(){weaponCast=true;}
  public boolean weaponCast(){return weaponCast;}
  /**
   * Order matters: spell, variant, position and yaw are set before makeShots, which reads them for
   * heaven and rain. The hold deadline starts one second out.
   */
  public void configure(LivingEntity caster,Spell spell,int variant){
    heldUntil=caster.m_9236_().m_46467_()+20L;
    ownerId=caster.m_20148_();
    f_19804_.m_135381_(OWNER,caster.m_19879_());
    f_19804_.m_135381_(SPELL,spell.ordinal());f_19804_.m_135381_(VARIANT,variant);f_19804_.m_135381_(AIR,!caster.m_20096_());
    m_146884_(caster.m_20182_());anchor=caster.m_20182_();
    m_146922_(caster.m_146908_());m_146926_(caster.m_146909_());
    damage=SpellScalingHelper.scaledDamageFloat(caster,spell,spell.damage());makeShots(caster);syncShots();
  }
  private int innateCursor;
  /**
   * CLICK ≥ 0 marks an innate cast, and each click moves it to the current age, so the cast lives
   * 45 ticks past the latest click. Shots fill a 64-slot ring; a slot is reused only when its shot
   * was released over 40 ticks ago. A non-original Duanchen sword scales damage by its tier, 0.2
   * up to 0.85. Cross adds two shots one tick apart at scale 2. Each reused slot's hit, trace and
   * impact state is cleared, and sentImpactCount is updated so the tick does not resend.
   */
  public boolean innate(){return f_19804_.m_135370_(CLICK)>=0;}public int lastClick(){return f_19804_.m_135370_(CLICK);}public boolean canAppendInnate(){return shots.size()<64||shots.get(innateCursor%64).release()<age-40;}public void configureInnate(LivingEntity caster,int variant){shots.clear();appendInnate(caster,variant);}public void appendInnate(LivingEntity caster,int variant){f_19804_.m_135381_(CLICK,age);f_19804_.m_135381_(VARIANT,variant);f_19804_.m_135381_(AIR,!caster.m_20096_());m_146922_(caster.m_146908_());m_146926_(caster.m_146909_());damage=SpellScalingHelper.scaledDamageFloat(caster,originatingSpell(),originatingSpell().damage());if(caster.m_21205_().m_41720_()instanceof DuanchenItem sword&&!sword.original())damage*=new float[]{.2F,.3F,.45F,.65F,.85F}[sword.tier().ordinal()];Vec3 direction=caster.m_20154_().m_82541_();Vec3 eye=caster.m_146892_().m_82549_(direction.m_82490_(.6));int count=originatingSpell()==Spell.MOYUAN_CROSS?2:1;for(int k=0;k<count;k++){int index=innateCursor++%64;Shot shot=new Shot(eye,direction,age+1+k,age+1+k,count==2?2F:1F,80F,0F,originatingSpell()==Spell.MOYUAN_SLASH?64F:120F);if(index<shots.size())shots.set(index,shot);else shots.add(shot);innateDamage.put(index,damage);shotVariants.put(index,variant);hit.remove(index);processed.remove(index);impacts.remove(index);impactTicks.remove(index);impactNormals.remove(index);}syncShots();syncImpacts();sentImpactCount=impacts.size();}
  private void makeShots(LivingEntity caster){
    // right is forward crossed with up.
    Spell spell=originatingSpell();Vec3 forward=caster.m_20154_().m_82541_();Vec3 right=forward.m_82537_(new Vec3(0,1,0)).m_82541_();
    // Looking straight up or down makes that cross product near zero, so +X is used instead.
    if(right.m_82556_()<.1)right=new Vec3(1,0,0);Vec3 eye=caster.m_146892_().m_82549_(forward.m_82490_(.6));
    switch(spell){
      case MOYUAN_SLASH,MOYUAN_QI -> {
        // Variant 0 releases at tick 5, variant 1 at 6, any other at 9.
        int release=variant()==0?5:variant()==1?6:9;
        shots.add(new Shot(eye,forward,release,release,1,80,0,spell==Spell.MOYUAN_QI?120:64));
      }
      case MOYUAN_CROSS -> {
        shots.add(new Shot(eye,forward,25,25,2,80,0,120));
        // The second cross shot starts 0.2 blocks to the right and leaves 2 ticks after the first.
        shots.add(new Shot(eye.m_82549_(right.m_82490_(.2)),forward,27,27,2,80,0,120));
      }
      case MOYUAN_DESCENT -> {
        // A selected entity is also published as LOCK. With no point, no shot is added and
        // descentTick removes the cast.
        DharmaAim.Selection selection = MoyuanDescent.select(caster);Vec3 target = selection.point();if(selection.target()!=null){descentTargetId=selection.target().m_19879_();f_19804_.m_135381_(LOCK,descentTargetId);}
        if(target!=null){
          // DESCENT_Y is first set 64 above the target and then replaced by 430 above, where the
          // terrain walker starts, so clients see the 430 value.
          shots.add(new Shot(target.m_82520_(0,64,0),new Vec3(0,-1,0),110,20,64,0,32,96));f_19804_.m_135381_(DESCENT_Y,(float)(target.f_82480_+64));descentTerrain=new MoyuanDescentTerrain(target.m_82520_(0,430.0,0));f_19804_.m_135381_(DESCENT_Y,(float)(target.f_82480_+430.0));
        }
      }
      // Heaven has a single shot, placed 4.875 up, 1.625 left and 12.925 ahead; its position comes
      // from MoyuanHeaven.tip, not Shot.at.
      case MOYUAN_HEAVEN -> shots.add(new Shot(m_20182_().m_82520_(0,4.875,0).m_82549_(right.m_82490_(-1.625)).m_82549_(forward.m_82490_(12.925)),forward,163,33,18,116.8F,0,213.75F));
      case MOYUAN_RAIN -> {
        // Seeded golden-angle spiral so every cast lays out the same rain pattern.
        Random rng=new Random(70017L);Vec3 center=m_20182_().m_82549_(Vec3.m_82498_(0,m_146908_()).m_82490_(17.5));
        // 384 swords; sword 0 sits at the centre, 17.94 up, and leaves at 303. Radius grows as √i:
        // i = 1 gives about 1.30 blocks, i = 383 about 35.98. Other swords start 18.4 to 23.75 up
        // and leave between ticks 236 and 312.
        for(int i=0;i<384;i++){double a=i*2.399963229728653D+(rng.nextDouble()-.5D)*.18D;double r=i==0?0:36.028124999999996D*Math.sqrt((i-.5D)/383D);double x=center.f_82479_+Math.cos(a)*r,z=center.f_82481_+Math.sin(a)*r;float y=(float)(m_20182_().f_82480_+(i==0?17.94278125D:(295+rng.nextDouble()*85)/16D));Vec3 dir=i==0?new Vec3(0,-1,0):new Vec3((rng.nextDouble()-.5D)*.08D,-1,(rng.nextDouble()-.5D)*.08D).m_82541_();float release=i==0?303:(float)(236+rng.nextDouble()*76);shots.add(new Shot(new Vec3(x,y,z),dir,release,i==0?13:(float)(127+Math.hypot(x-center.f_82479_,z-center.f_82481_)/36.028124999999996D*34),i==0?3.3F:(float)(1.08+rng.nextDouble()*.55),13.65625F,95.05469F,96));}
      }
      default -> {}
    }
  }
  /**
   * Dead entities, the caster, spectators and players with ability flag f_35934_ are never hit. A
   * MoyuanEntity caster may hit only its current target, and only after its own combat, sect and
   * soul checks. Every other caster defers to BeastArtRules.hits.
   */
  public static boolean canHit(LivingEntity caster,LivingEntity victim){if(!victim.m_6084_()||victim==caster||victim.m_5833_()||victim instanceof Player p&&p.m_150110_().f_35934_)return false;if(caster instanceof MoyuanEntity boss)return boss.m_5448_()==victim&&boss.canUseCombatTarget(victim)&&SectCombatHandler.canApplyOffensiveEffect(caster,victim)&&SoulStateHandler.canOrdinaryAffect(caster,victim);return BeastArtRules.hits(caster,victim);}

  @Override public void m_8119_(){
    // Clients only run the base tick. The server removes the cast after a reload, or when the
    // owner is gone or dead, no longer holds ImmortalForce or may no longer cast the spell, or is
    // a soul-realm entity. A caster frozen by time stasis freezes the cast without ageing it.
    super.m_8119_();if(m_9236_().f_46443_)return;LivingEntity caster=owner();Spell s=originatingSpell();if(resumed||caster==null||!caster.m_6084_()||(weaponCast?!ImmortalForce.holds(caster):!TaixuanTechnique.canCast(caster,s))||SoulStateHandler.isSoulRealmEntity(caster))m_146870_();else if(TimeStasisHandler.isEntityStopped(caster))return;else{
      // Checks run in order: ending fade (12 ticks, 240 for descent), lifetime, Hantian last stand
      // for upkeep spells, hold validity, following or anchoring the caster, and then, from age
      // 37, qi upkeep every 20 ticks. Guard, domain, formation and descent then return through
      // their own routines. Barrage launches every scheduled sword that is due, with slot id % 64,
      // speed 60 and range 96. The rest trace up to 48 released shots per tick, heaven with radius
      // 3.125 and the others 0.18.
      age++;if(age%5==0)f_19804_.m_135381_(AGE,age);if(ending()){if(endAge(0)>=(s==Spell.MOYUAN_DESCENT?240:12))m_146870_();return;}if(innate()?age-f_19804_.m_135370_(CLICK)>45:age>MoyuanRules.duration(s)){m_146870_();return;}if(!innate()&&MoyuanRules.upkeep(s)>0&&HantianLastStand.active(caster)){finish();return;}if(MoyuanRules.held(s)&&!heldValid(caster)){finish();return;}if(s==Spell.MOYUAN_GUARD||s==Spell.MOYUAN_DOMAIN)m_146884_(caster.m_20182_());if(s==Spell.MOYUAN_BARRAGE){m_146884_(caster.m_20182_());if(caster instanceof Mob mob&&mob.m_5448_()!=null){caster.m_7618_(EntityAnchorArgument.Anchor.EYES,mob.m_5448_().m_146892_());mob.f_20883_=caster.m_146908_();}m_146922_(caster.m_146908_());m_146926_(caster.m_146909_());}else if(controlsBody()&&MoyuanRules.stationary(s)&&caster.m_20182_().m_82557_(anchor)>.16){m_146870_();return;}if(age>37&&age%20==0&&MoyuanRules.upkeep(s)>0&&!pay(caster,MoyuanCombat.cost(caster,s,MoyuanRules.upkeep(s)))){m_146870_();return;}if(age>37&&age%20==0&&MoyuanRules.upkeep(s)>0)TaixuanTechnique.practiced(caster,s);if(s==Spell.MOYUAN_GUARD){if(!MoyuanCombat.guardEnabled(caster)){MoyuanCombat.guardSpent(caster);m_146870_();}else if(guards()<=0&&age-lastGuardTick>13)m_146870_();return;}if(s==Spell.MOYUAN_DOMAIN||s==Spell.MOYUAN_FORMATION){if(s==Spell.MOYUAN_FORMATION)formationTick(caster);else if(age>=37&&age%20==0)area(caster,48.0D);return;} if(s==Spell.MOYUAN_BARRAGE&&age>=37){Vec3 aim=barrageAim(caster);while(MoyuanSwordPaths.launch(barrageSerial).time()<=age/20D){MoyuanSwordPaths.Launch launch=MoyuanSwordPaths.launch(barrageSerial++);int slot=launch.id()%64;Vec3 nativeStart=MoyuanSwordPaths.station(launch.station(),airborne()).m_82520_(0,0,-12.6D);Vec3 start=MoyuanHeaven.world(nativeStart,m_20182_(),m_146908_());Vec3 f=aim.m_82546_(start).m_82541_();float release=(float)(launch.time()*20D);Shot shot=new Shot(start,f,release,release,1,60,0,96);while(shots.size()<=slot)shots.add(shot);shots.set(slot,shot);processed.put(slot,(int)release);hit.remove(slot);impacts.remove(slot);impactTicks.remove(slot);impactNormals.remove(slot);}if(age%5==0)syncShots();}if(s==Spell.MOYUAN_DESCENT){descentTick(caster);return;} int budget=Math.min(48,shots.size());for(int pass=0;pass<budget;pass++){int i=cursor++%shots.size();Shot shot=shots.get(i);if(age<shot.release()||impacts.containsKey(i))continue;int old=processed.getOrDefault(i,(int)shot.release());processed.put(i,age);trace(caster,i,shotPosition(i,old),shotPosition(i,age),s==Spell.MOYUAN_DESCENT?6:s==Spell.MOYUAN_HEAVEN?3.125D:.18D);}if(age%10==0&&sentImpactCount!=impacts.size()){syncImpacts();sentImpactCount=impacts.size();}}}
  /**
   * Drops LOCK once another cast owns the lock. Before tick 110 the tip emerges; after that the
   * terrain walker moves it down from DESCENT_Y. From age 20, each of 14 rings is recorded once as
   * the tip passes it. Every 2 ticks, entities the blade geometry touches take full damage. Those
   * within 24 blocks sideways and from 5 below to 138 above the tip, with a clear line, take a
   * quarter. The cast finishes once the geometry's top reaches the contact height.
   */
  private void descentTick(LivingEntity caster){if(shots.isEmpty()||descentTerrain==null){m_146870_();return;}if(lockedTargetId()>=0&&!DharmaTargetLock.ownedBy(this))f_19804_.m_135381_(LOCK,-1);ServerLevel level=(ServerLevel)m_9236_();Shot shot=shots.get(0);double targetY=shot.origin().f_82480_-64;Vec3 tip=age<110?shot.origin().m_82520_(0,MoyuanDescent.emergence(age)-64,0):descentTerrain.advance(level,caster,this,new Vec3(shot.origin().f_82479_,f_19804_.m_135370_(DESCENT_Y)-MoyuanDescent.step(age),shot.origin().f_82481_));if(descentTerrain.unavailable()){m_146870_();return;}if(age>=110)f_19804_.m_135381_(DESCENT_Y,(float)tip.f_82480_);boolean dirty=false;for(int ring=0;ring<14;ring++){int id=-1-ring;double height=targetY+MoyuanDescent.ringHeight(ring);if(age>=20&&tip.f_82480_<=height&&!impacts.containsKey(id)){impacts.put(id,new Vec3(tip.f_82479_,height,tip.f_82481_));impactTicks.put(id,(float)age);dirty=true;}}if(age<110){if(dirty)syncImpacts();return;}double contact=descentTerrain.touched()?descentTerrain.contactY():Double.NaN;AABB geometry=MoyuanDescentGeometry.bounds();if(age%2==0){AABB area=geometry.m_82383_(tip).m_82367_(new AABB(tip.f_82479_-24,tip.f_82480_-5,tip.f_82481_-24,tip.f_82479_+24,tip.f_82480_+138,tip.f_82481_+24));for(LivingEntity v:level.m_6443_(LivingEntity.class,area,e->MoyuanDescent.canHit(caster,e))){AABB box=v.m_20191_();AABB relative=box.m_82386_(-tip.f_82479_,-tip.f_82480_,-tip.f_82481_);boolean direct=MoyuanDescentGeometry.touches(relative);if(direct&&v.m_19879_()==descentTargetId)contact=Double.isNaN(contact)?box.f_82292_:Math.max(contact,box.f_82292_);Vec3 source=new Vec3(tip.f_82479_,Math.max(tip.f_82480_,Math.min(tip.f_82480_+128,v.m_20188_())),tip.f_82481_);double dx=Math.max(0,Math.max(box.f_82288_-tip.f_82479_,tip.f_82479_-box.f_82291_)),dz=Math.max(0,Math.max(box.f_82290_-tip.f_82481_,tip.f_82481_-box.f_82293_));if(direct||box.f_82292_>=tip.f_82480_-5&&box.f_82289_<=tip.f_82480_+138&&dx*dx+dz*dz<=576&&!blocked(source,v.m_146892_(),caster))strike(caster,v,damage*(direct?1:0.25F));}}if(!Double.isNaN(contact)&&!impacts.containsKey(0)){impacts.put(0,new Vec3(tip.f_82479_,contact,tip.f_82481_));impactTicks.put(0,(float)age);dirty=true;}if(dirty)syncImpacts();if(impacts.containsKey(0)&&tip.f_82480_+geometry.f_82292_<=impacts.get(0).f_82480_){DharmaTargetLock.release(this);f_19804_.m_135381_(LOCK,-1);finish();}}
  /**
   * Uses a Mob's target centre when it has one. Otherwise it casts a 96-block ray and shortens it
   * to 80, 64 and so on while its chunks are not loaded. The ray is clipped at the first block,
   * and the aim is the first hittable entity along it or else the ray's end. pay returns false for
   * casters with no qi data, so their upkeep spells end.
   */
  private Vec3 barrageAim(LivingEntity caster){if(caster instanceof Mob mob&&mob.m_5448_()!=null)return mob.m_5448_().m_20191_().m_82399_();Vec3 start=caster.m_146892_(),end=start.m_82549_(caster.m_20154_().m_82490_(96));int range=80;while(!loaded(start,end)&&range>=0){end=start.m_82549_(caster.m_20154_().m_82490_(range));range-=16;}BlockHitResult block=m_9236_().m_45547_(new ClipContext(start,end,ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,caster));if(block.m_6662_()!=HitResult.Type.MISS)end=block.m_82450_();EntityHitResult entity=ProjectileUtil.m_37287_(caster,start,end,new AABB(start,end).m_82400_(1),e->e instanceof LivingEntity v&&MoyuanCastEntity.canHit(caster,v),start.m_82557_(end));return entity==null?end:entity.m_82450_();}public static boolean pay(LivingEntity caster,long amount){if(caster instanceof WanderingCultivatorEntity n){if(n.getCurrentQi()<amount)return false;n.deductQi(amount);return true;}MaidCultivationState maid=MaidCultivationAccess.find(caster);CultivationData d=maid!=null?maid.data():caster instanceof Player p?CultivationCapability.get(p).orElse(null):null;return d!=null&&d.consumeQi(amount);} 
  /**
   * Strikes up to 32 hittable entities inside the radius with a clear line from one block above
   * the cast. Domain also applies MobEffects.f_19597_ for 30 ticks at amplifier 1.
   */
  private void area(LivingEntity caster,double radius){for(LivingEntity victim:m_9236_().m_6443_(LivingEntity.class,m_20191_().m_82400_(radius),v->MoyuanCastEntity.canHit(caster,v)).stream().limit(32).toList()){if(victim.m_20280_(this)>radius*radius||blocked(m_20182_().m_82520_(0,1,0),victim.m_146892_(),caster))continue;strike(caster,victim,damage);if(originatingSpell()==Spell.MOYUAN_DOMAIN)victim.m_7292_(new MobEffectInstance(MobEffects.f_19597_,30,1));}}
  // False when the span covers more than 64 chunks or any chunk on it is not loaded.
  private boolean loaded(Vec3 from,Vec3 to){int minX=Mth.m_14107_(Math.min(from.f_82479_,to.f_82479_))>>4,maxX=Mth.m_14107_(Math.max(from.f_82479_,to.f_82479_))>>4,minZ=Mth.m_14107_(Math.min(from.f_82481_,to.f_82481_))>>4,maxZ=Mth.m_14107_(Math.max(from.f_82481_,to.f_82481_))>>4;if((maxX-minX+1)*(maxZ-minZ+1)>64)return false;for(int x=minX;x<=maxX;x++)for(int z=minZ;z<=maxZ;z++)if(!m_9236_().m_7232_(x,z))return false;return true;}private boolean blocked(Vec3 from,Vec3 to,LivingEntity caster){return !loaded(from,to)||m_9236_().m_45547_(new ClipContext(from,to,ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,caster)).m_6662_()!=HitResult.Type.MISS;}
  /**
   * A segment crossing unloaded chunks stops the shot where it starts. Victims along the path,
   * inflated by radius, are struck once per shot, at most 32 of them. On a block hit the impact
   * time solves distance = v·t + g·t²/2, giving t = (√(v²+2gd) − v)/g. Example: a rain shot with v
   * 13.66, g 95.05 and d 20 lands 0.52 s after release. The result is capped at the current age.
   * Rain also splashes half damage within 1.125 blocks of the hit.
   */
  private void trace(LivingEntity caster,int index,Vec3 from,Vec3 to,double radius){if(from.m_82557_(to)<1e-9)return;if(!loaded(from,to)){impacts.put(index,from);return;}BlockHitResult block=m_9236_().m_45547_(new ClipContext(from,to,ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,caster));Vec3 end=block.m_6662_()==HitResult.Type.MISS?to:block.m_82450_();Set<UUID> struck=hit.computeIfAbsent(index,k->new HashSet<>());for(LivingEntity victim:m_9236_().m_6443_(LivingEntity.class,new AABB(from,end).m_82400_(radius),v->MoyuanCastEntity.canHit(caster,v)).stream().limit(32).toList()){if(struck.size()>=32||struck.contains(victim.m_20148_()))continue;if(!victim.m_20191_().m_82400_(radius).m_82371_(from,end).isEmpty()){struck.add(victim.m_20148_());strike(caster,victim,innateDamage.getOrDefault(index,damage));}}if(block.m_6662_()!=HitResult.Type.MISS){impacts.put(index,end);Vec3 normal=Vec3.m_82528_(block.m_82434_().m_122436_());impactNormals.put(index,normal);Shot shot=shots.get(index);double distance=shot.origin().m_82554_(end),seconds=shot.gravity()>0?(Math.sqrt(shot.speed()*shot.speed()+2*shot.gravity()*distance)-shot.speed())/shot.gravity():distance/shot.speed();impactTicks.put(index,(float)Math.min(age,shot.release()+seconds*20));if(originatingSpell()==Spell.MOYUAN_RAIN)for(LivingEntity victim:m_9236_().m_6443_(LivingEntity.class,new AABB(end,end).m_82400_(1.125D),v->MoyuanCastEntity.canHit(caster,v)).stream().limit(12).toList())if(!struck.contains(victim.m_20148_())&&!blocked(end.m_82520_(0,.1,0),victim.m_146892_(),caster))strike(caster,victim,damage*.5F);}}
  // Each victim can be struck at most once every two ticks; damage grows with the caster's marks on it.
  private void strike(LivingEntity caster,LivingEntity victim,float amount){if(victimTick.getOrDefault(victim.m_20148_(),-20)>age-2)return;if(victimTick.size()>128)victimTick.clear();victimTick.put(victim.m_20148_(),age);ResourceKey<DamageType>key=ResourceKey.m_135785_(Registries.f_268580_,ResourceLocation.fromNamespaceAndPath("teldavo_cultivation","moyuan_sword"));DamageSource source=SpellDamageSourceHelper.markOrigin(SpellDamageSourceHelper.markSpell(new DamageSource(m_9236_().m_9598_().m_175515_(Registries.f_268580_).m_246971_(key),this,caster)),originatingSpell());int stacks=MoyuanCombat.markCount(caster,victim);float result=amount*(1+stacks*.08F);if(victim.m_6469_(source,result))MoyuanCombat.mark(caster,victim);}
  /**
   * Needs age 37, a standing guard, 5 ticks since the last absorb and an owner with guard enabled.
   * Loses the alive guard nearest the damage position, or the lowest index when that position is
   * null. Returns true when a guard took the hit.
   */
  public boolean absorb(DamageSource source){if(age<37||guards()<=0||age-lastGuardTick<5||owner()==null||!MoyuanCombat.guardEnabled(owner()))return false;int chosen=-1;double best=Double.MAX_VALUE;Vec3 incoming=source.m_7270_();for(int i=0;i<12;i++){if(!guardAlive(i))continue;Vec3 p=MoyuanHeaven.world(MoyuanSwordPaths.guard(i,age/20D),m_20182_(),m_146908_());double distance=incoming==null?i:p.m_82557_(incoming);if(distance<best){best=distance;chosen=i;}}lastGuardTick=age;f_19804_.m_135381_(GUARD,f_19804_.m_135370_(GUARD)&~(1<<chosen));if(guards()==0)MoyuanCombat.guardSpent(owner());return true;}
  /**
   * Loading only sets resumed, so a reloaded cast removes itself on its next tick; the saved
   * fields are informational, tagged Schema 1.
   */
  @Override protected void m_7378_(CompoundTag t){resumed=true;}@Override protected void m_7380_(CompoundTag t){if(ownerId!=null)t.m_128362_("Owner",ownerId);t.m_128359_("Spell",originatingSpell().id());t.m_128405_("Age",age);t.m_128405_("Schema",1);}
  /**
   * Each sync rebuilds the whole tag and sets it again. Impact keys are written as decimal
   * strings, negatives included.
   */
  private static CompoundTag vec(Vec3 p){CompoundTag t=new CompoundTag();t.m_128347_("X",p.f_82479_);t.m_128347_("Y",p.f_82480_);t.m_128347_("Z",p.f_82481_);return t;}private static Vec3 vec(CompoundTag t){return new Vec3(t.m_128459_("X"),t.m_128459_("Y"),t.m_128459_("Z"));}private void syncShots(){CompoundTag t=new CompoundTag();ListTag list=new ListTag();int i=0;for(Shot s:shots){CompoundTag q=vec(s.origin());q.m_128365_("D",vec(s.direction()));q.m_128350_("R",s.release());q.m_128350_("F",s.form());q.m_128350_("S",s.scale());q.m_128350_("V",s.speed());q.m_128350_("G",s.gravity());q.m_128350_("L",s.range());if(shotVariants.containsKey(i))q.m_128405_("A",shotVariants.get(i));i++;list.add(q);}t.m_128365_("S",list);f_19804_.m_135381_(SHOTS,t);}private void syncImpacts(){CompoundTag t=new CompoundTag();for(Map.Entry<Integer,Vec3> e:impacts.entrySet()){CompoundTag q=vec(e.getValue());q.m_128350_("At",impactTick(e.getKey()));q.m_128365_("N",vec(impactNormal(e.getKey())));t.m_128365_(String.valueOf(e.getKey()),q);}f_19804_.m_135381_(IMPACTS,t);}
  /**
   * On clients: AGE records its arrival tick. GUARD turns each newly cleared bit into a
   * BrokenGuard at that guard's current spot and drops entries older than 13 ticks. SHOTS and
   * IMPACTS replace the local lists and maps wholesale.
   */
  @Override public void m_7350_(EntityDataAccessor<?> accessor){super.m_7350_(accessor);if(!m_9236_().f_46443_)return;if(accessor.equals(AGE))ageReceivedAt=f_19797_;if(accessor.equals(GUARD)){int mask=f_19804_.m_135370_(GUARD),lost=clientGuardMask&~mask;brokenGuard.removeIf(g->age()-g.tick()>13);for(int i=0;i<12;i++)if((lost&1<<i)!=0){Vec3 p=MoyuanHeaven.world(MoyuanSwordPaths.guard(i,age()/20D),m_20182_(),m_146908_());brokenGuard.add(new BrokenGuard(i,age(),p));}clientGuardMask=mask;}if(accessor.equals(SHOTS)){shots.clear();shotVariants.clear();for(Tag tag:f_19804_.m_135370_(SHOTS).m_128437_("S",10)){CompoundTag q=(CompoundTag)tag;if(q.m_128441_("A"))shotVariants.put(shots.size(),q.m_128451_("A"));shots.add(new Shot(vec(q),vec(q.m_128469_("D")),q.m_128457_("R"),q.m_128457_("F"),q.m_128457_("S"),q.m_128457_("V"),q.m_128457_("G"),q.m_128457_("L")));}}if(accessor.equals(IMPACTS)){impacts.clear();impactTicks.clear();impactNormals.clear();CompoundTag t=f_19804_.m_135370_(IMPACTS);for(String k:t.m_128431_()){int i=Integer.parseInt(k);CompoundTag q=t.m_128469_(k);impacts.put(i,vec(q));impactTicks.put(i,q.m_128457_("At"));impactNormals.put(i,vec(q.m_128469_("N")));}}}
  /**
   * Client copy of the last GUARD mask, compared against updates to find guards that just broke.
   */
  private int clientGuardMask=0xFFF;
  /**
   * Spawns through NetworkHooks and renders within 256 blocks (65536 squared). The bounding box
   * returned is grown by 240, or 1400 for descent, to take in the long sword paths.
   */
  @Override public Packet<ClientGamePacketListener> m_5654_(){return NetworkHooks.getEntitySpawningPacket(this);}@Override public boolean m_6783_(double d){return d<65536;}@Override public AABB m_6921_(){return m_20191_().m_82400_(originatingSpell()==Spell.MOYUAN_DESCENT?1400:240);}
}
