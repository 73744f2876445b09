/*
 * Runs one spell cast as an entity that lives beside its caster, from the sword, wheel, ward, twin
 * ward, puppets, thunder and escape spells. The server drives everything: configure sets owner,
 * aim and scaled damage before the first tick, then each tick checks upkeep and hold, runs the
 * spell's own behaviour, advances the age and discards the entity when its duration ends. Values
 * that clients need for drawing (age, release tick, aim, origin, impacts, finished shots, puppet
 * positions and poses) are mirrored into synced entity data. Other code reads blocks and absorb to
 * use the wards as shields.
 */
package com.teldavo.cultivation.qingyuan;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ImmortalBodyEffects;
import com.teldavo.cultivation.cultivation.moyuan.MoyuanCombat;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.custom.UnifiedSpellLoadout;
import com.teldavo.cultivation.event.DharmaBodyControlImmunityHandler;
import com.teldavo.cultivation.event.ProjectileCountermeasureRules;
import com.teldavo.cultivation.hantian.HantianLastStand;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.tianku.TiankuCombat;
import com.teldavo.cultivation.tianku.TiankuRules;
import com.teldavo.cultivation.util.LiveEntityCount;
import com.teldavo.cultivation.util.SpellOriginCarrier;
import com.teldavo.cultivation.util.SpellScalingHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

import org.joml.Vector3f;

/**
 * Reports its spell through originatingSpell, so code that handles spell origins can tell which
 * cast a hit came from.
 */
public final class QingyuanCast extends Entity implements SpellOriginCarrier {
    /**
     * Synced integers: owner network id (-1 until configured), spell ordinal, the server age
     * copied for clients, and the age of the last impact (-100 so no impact looks recent at
     * spawn).
     */
    private static final EntityDataAccessor<Integer> OWNER = SynchedEntityData.m_135353_(QingyuanCast.class, EntityDataSerializers.f_135028_), SPELL = SynchedEntityData.m_135353_(QingyuanCast.class, EntityDataSerializers.f_135028_), AGE = SynchedEntityData.m_135353_(QingyuanCast.class, EntityDataSerializers.f_135028_), IMPACT = SynchedEntityData.m_135353_(QingyuanCast.class, EntityDataSerializers.f_135028_);
    /**
     * Last impact point, written together with the impact age by impact.
     */
    private static final EntityDataAccessor<Vector3f> HIT = SynchedEntityData.m_135353_(QingyuanCast.class, EntityDataSerializers.f_268676_);
    /**
     * Target point for shots, thunder and escape; thunder keeps moving it onto its locked target.
     */
    private static final EntityDataAccessor<Vector3f> AIM = SynchedEntityData.m_135353_(QingyuanCast.class, EntityDataSerializers.f_268676_);
    /**
     * Cast position fixed at configure, so sword and wheel paths start from where the owner stood
     * even after the owner moves.
     */
    private static final EntityDataAccessor<Vector3f> ORIGIN = SynchedEntityData.m_135353_(QingyuanCast.class, EntityDataSerializers.f_268676_);
    /**
     * Finished shot indices as a comma-wrapped list such as ",0,3,", so a client test for ",1,"
     * cannot match inside ",11,".
     */
    private static final EntityDataAccessor<String> FINISHED = SynchedEntityData.m_135353_(QingyuanCast.class, EntityDataSerializers.f_135030_);
    /**
     * Eight position keys and eight pose keys, one of each per puppet; a pose holds yaw in x,
     * pitch in y and a 0 to 1 engagement blend in z.
     */
    private static final List<EntityDataAccessor<Vector3f>> PUPPETS = puppetKeys(), PUPPET_POSES = puppetKeys();
    /**
     * Builds eight separate keys on each call, so the two lists never share a slot.
     */
    private static List<EntityDataAccessor<Vector3f>> puppetKeys() { var result = new ArrayList<EntityDataAccessor<Vector3f>>(); for (int i = 0; i < 8; i++) result.add(SynchedEntityData.m_135353_(QingyuanCast.class, EntityDataSerializers.f_268676_)); return List.copyOf(result); }
    /**
     * Age at which a held spell was released; -1 means still sustaining.
     */
    private static final EntityDataAccessor<Integer> RELEASE = SynchedEntityData.m_135353_(QingyuanCast.class, EntityDataSerializers.f_135028_);
    /**
     * Damage pool the ward soaks up; absorb drains it and releases the cast when it runs dry.
     */
    private static final EntityDataAccessor<Float> CAPACITY = SynchedEntityData.m_135353_(QingyuanCast.class, EntityDataSerializers.f_135029_);
    /**
     * Server-only state: holdUntil is the game-time deadline that hold(true) keeps pushing back,
     * waveShot numbers wheel volleys, and restored marks an entity loaded from disk so the next
     * tick discards it.
     */
    private long holdUntil; private UUID thunderTarget; private int waveShot; private UUID ownerId; private int age; private float damage; private boolean restored;
    /**
     * Server copy of finished shot indices; finish keeps it in step with the synced string.
     */
    private final Set<Integer> finished = new HashSet<>();
    /**
     * Per-puppet arrays indexed 0 to 7: current target UUID, age before which the puppet may not
     * pick a new target, velocity, and unit facing (starting along -Z). targetReady maps a struck
     * target to the age when it may be chosen again.
     */
    private final UUID[] assigned = new UUID[8]; private final int[] puppetReady = new int[8]; private final Vec3[] velocities = new Vec3[8], directions = new Vec3[8]; private final Map<UUID, Integer> targetReady = new HashMap<>();
    /**
     * Movement collision is turned off for the entity itself; puppets and shots do their own block
     * checks.
     */
    public QingyuanCast(EntityType<? extends QingyuanCast> type, Level level) { super(type, level); f_19794_ = true; Arrays.fill(velocities, Vec3.f_82478_); Arrays.fill(directions, new Vec3(0, 0, -1)); }
    /**
     * Registers the live-instance count, then sets the synced defaults that the getters rely on
     * before configure runs.
     */
    @Override public void onAddedToWorld() { super.onAddedToWorld(); LiveEntityCount.QINGYUAN_CAST.added(this); } @Override protected void m_8097_() { f_19804_.m_135372_(RELEASE, -1); f_19804_.m_135372_(CAPACITY, 0F); f_19804_.m_135372_(OWNER, -1); f_19804_.m_135372_(SPELL, Spell.QINGYUAN_SWORD.ordinal()); f_19804_.m_135372_(AGE, 0); f_19804_.m_135372_(IMPACT, -100); f_19804_.m_135372_(HIT, new Vector3f()); f_19804_.m_135372_(AIM, new Vector3f()); f_19804_.m_135372_(ORIGIN, new Vector3f()); f_19804_.m_135372_(FINISHED, ","); for (var key : PUPPETS) f_19804_.m_135372_(key, new Vector3f()); for (var key : PUPPET_POSES) f_19804_.m_135372_(key, new Vector3f()); }
    /**
     * Clients look the owner up by its synced network id and the server by stored UUID; anything
     * that is not a living entity counts as no owner.
     */
    public LivingEntity owner() { Entity found = m_9236_().f_46443_ ? m_9236_().m_6815_(f_19804_.m_135370_(OWNER)) : ownerId == null ? null : ((ServerLevel) m_9236_()).m_8791_(ownerId); return found instanceof LivingEntity living ? living : null; }
    /**
     * An out-of-range spell ordinal falls back to the sword. sustaining needs both a held spell
     * and no release tick yet, so release and hold act once per cast.
     */
    public UUID ownerId() { LivingEntity owner = owner(); return ownerId != null ? ownerId : owner == null ? null : owner.m_20148_(); } @Override public Spell originatingSpell() { int ordinal = f_19804_.m_135370_(SPELL); return ordinal < Spell.QINGYUAN_SWORD.ordinal() || ordinal > Spell.QINGYUAN_WHEEL.ordinal() ? Spell.QINGYUAN_SWORD : Spell.values()[ordinal]; } public int age() { return m_9236_().f_46443_ ? f_19804_.m_135370_(AGE) : age; } public boolean sustaining() { return QingyuanRules.held(originatingSpell()) && f_19804_.m_135370_(RELEASE) < 0; }
    // While held, the animation bounces back and forth between the sustain start and end ticks.
    public float visualAge(float partial) { if (originatingSpell() == Spell.QINGYUAN_SWORD) return QingyuanRules.swordVisualTicks(age() + partial); if (!QingyuanRules.held(originatingSpell())) return age() + partial; int release = f_19804_.m_135370_(RELEASE); if (release >= 0) return QingyuanRules.outro(originatingSpell()) + age() - release + partial; float t = age() + partial, lo = QingyuanRules.sustainStart(originatingSpell()), hi = QingyuanRules.sustainEnd(originatingSpell()); if (t <= hi) return t; float u = (t - hi) % (2 * (hi - lo)); return u < hi - lo ? hi - u : lo + u - (hi - lo); }
    /**
     * Holding pushes the deadline 15 ticks past the current game time; letting go releases at
     * once. On release the owner gets a per-spell persistent value set to game time plus 60.
     */
    public void hold(boolean down) { if (m_9236_().f_46443_ || !sustaining()) return; if (down) holdUntil = m_9236_().m_46467_() + 15; else release(); } public void release() { if (m_9236_().f_46443_ || !sustaining()) return; f_19804_.m_135381_(RELEASE, age); var owner = owner(); if (owner != null) owner.getPersistentData().m_128356_("QingyuanReady176_" + originatingSpell().id(), m_9236_().m_46467_() + 60); }
    /**
     * Absorbs up to the remaining capacity and returns the overflow: with capacity 10 and 25
     * incoming, 10 is saved, capacity drops to 0, the ward releases, and 15 is returned. Negative
     * input saves nothing and returns 0.
     */
    public float capacity() { return f_19804_.m_135370_(CAPACITY); } public float absorb(float incoming) { float saved = Math.min(Math.max(0, incoming), capacity()); f_19804_.m_135381_(CAPACITY, Math.max(0, capacity() - saved)); if (capacity() <= .001F) release(); return Math.max(0, incoming - saved); }
    /**
     * For the sword, body age runs at triple speed to 33 by tick 11, then climbs 99/13 per tick
     * and caps at 132 from tick 24. controlsBody compares visual age for held spells and real age
     * for the rest.
     */
    public int lastImpact() { return f_19804_.m_135370_(IMPACT); } public float bodyVisualAge(float partial) { if (originatingSpell() != Spell.QINGYUAN_SWORD) return visualAge(partial); float t = age() + partial; return t <= 11 ? t * 3 : Math.min(132, 33 + (t - 11) * 99 / 13F); } public Vec3 impactPoint() { return new Vec3(f_19804_.m_135370_(HIT)); } public void impact(Vec3 point) { f_19804_.m_135381_(HIT, point.m_252839_()); f_19804_.m_135381_(IMPACT, age); } public boolean controlsBody() { return QingyuanRules.held(originatingSpell()) ? visualAge(0) < QingyuanRules.duration(originatingSpell()) : age() < QingyuanRules.bodyDuration(originatingSpell()); } public Vec3 aim() { return new Vec3(f_19804_.m_135370_(AIM)); } public Vec3 origin() { return new Vec3(f_19804_.m_135370_(ORIGIN)); } public Vector3f puppetPose(int i) { return new Vector3f(f_19804_.m_135370_(PUPPET_POSES.get(i))); } public Vec3 puppet(int i) { return new Vec3(f_19804_.m_135370_(PUPPETS.get(i))); }
    /**
     * local turns model units (1/16 block) into a world offset rotated by the cast's yaw. At yaw 0
     * the angle is π, so (16, 0, 16) maps to (-1, 0, -1).
     */
    public boolean finished(int i) { return m_9236_().f_46443_ ? f_19804_.m_135370_(FINISHED).contains("," + i + ",") : finished.contains(i); } public Vec3 local(double x, double y, double z) { double angle = Math.PI - Math.toRadians(m_146908_()); return new Vec3(x * Math.cos(angle) + z * Math.sin(angle), y, -x * Math.sin(angle) + z * Math.cos(angle)).m_82490_(1D / 16D); }
    /**
     * Call once on the server before the first tick; without an owner UUID the tick discards the
     * entity. Aims at the center of a target found within 32 blocks, else 24 blocks along the
     * owner's look from the eyes. Absorb capacity scales from a base of 120, damage from the
     * spell's base damage.
     */
    public void configure(LivingEntity owner, Spell spell) { ownerId = owner.m_20148_(); f_19804_.m_135381_(OWNER, owner.m_19879_()); f_19804_.m_135381_(SPELL, spell.ordinal()); m_146884_(owner.m_20182_()); m_146922_(owner.m_146908_()); f_19804_.m_135381_(ORIGIN, m_20182_().m_252839_()); LivingEntity target = TiankuCombat.target(owner, 32); Vec3 point = target == null ? owner.m_146892_().m_82549_(owner.m_20154_().m_82490_(24)) : target.m_20191_().m_82399_(); holdUntil = m_9236_().m_46467_() + 15; thunderTarget = target == null ? null : target.m_20148_(); f_19804_.m_135381_(CAPACITY, SpellScalingHelper.scaledDamageFloat(owner, spell, 120)); f_19804_.m_135381_(AIM, point.m_252839_()); damage = SpellScalingHelper.scaledDamageFloat(owner, spell, spell.damage()); for (int i = 0; i < 8; i++) f_19804_.m_135381_(PUPPETS.get(i), home(i).m_252839_()); }
    /**
     * Home slots sit 45° apart on a 42-unit circle about 27 units up, with a small ripple and a
     * per-slot bob over age. heldSword places a point on the right-arm bone at the given tick,
     * moved 2.4 units along local z.
     */
    private Vec3 home(int i) { double angle = Math.PI * i / 4; return m_20182_().m_82549_(local(42 * Math.sin(angle), 27 + 2 * Math.cos(2 * angle) + .6 * Math.sin(age() * .1 + i), 42 * Math.cos(angle))); } public Vec3 heldSword(float ticks) { var p = QingyuanPose.bone(0, ticks, "rightArm").transformPosition(new Vector3f(.0625F, -.625F, -.0625F)); return origin().m_82549_(local(p.x * 16, p.y * 16, p.z * 16 - 2.4)); }
    /**
     * Sword: u starts 1.65 s into the visual timeline, scaled by 0.95 s; q rises quadratically
     * until u = 0.18, then linearly, normalised to 1 at u = 1, and is not clamped, so the blade
     * keeps going past the aim. Wheel shot i launches at 2.48 s plus 0.16 s per group of nine plus
     * 0.01 s per slot, then follows a cubic Bezier from a ring around the origin to a jittered
     * point near the aim. For i = 10 that is launch 2.65 s and ring radius 76.
     */
    public Vec3 shotPosition(int i, double ticks) { if (originatingSpell() == Spell.QINGYUAN_SWORD) { double u = Math.max(0, (QingyuanRules.swordVisualTicks((float) ticks) / 20 - 1.65) / .95); double ramp = .18; double q = (u < ramp ? u * u / (2 * ramp) : u - ramp / 2) / (1 - ramp / 2); Vec3 start = heldSword(33); return start.m_165921_(aim(), q); } double t = ticks / 20; double launch = 2.48 + i / 9 * .16 + i % 9 * .01; double q = Math.pow(Math.max(0, Math.min(1, (t - launch) / 1.22)), 1.18); double a = i % 9 / 3 * Math.PI * 2 / 3 + (i % 3 - 1) * .19 + .18 * Math.sin(i / 9 * 1.9) + .29, r = 53 + 23 * (i / 9 % 2) + (i % 3 - 1) * 3; Vec3 p0 = origin().m_82549_(local(Math.cos(a) * r, 34 + Math.sin(a) * r, 13)), end = aim().m_82549_(local(Math.sin(i * 4) * 5, Math.cos(i * 2.1) * 5, (i % 3 - 1) * 3)); Vec3 p1 = p0.m_82549_(local(Math.cos(a) * 39, Math.sin(a) * 27, -62)), p2 = end.m_82549_(local(Math.cos(a) * 44, Math.sin(a) * 28, 87)); return p0.m_82490_(Math.pow(1 - q, 3)).m_82549_(p1.m_82490_(3 * (1 - q) * (1 - q) * q)).m_82549_(p2.m_82490_(3 * (1 - q) * q * q)).m_82549_(end.m_82490_(q * q * q)); }
    /**
     * Fails if the endpoints are more than four chunks apart on either axis, if any chunk in that
     * rectangle is missing, or if the end lies outside the world border. clear also needs a block
     * raycast that misses, with fluids ignored.
     */
    private boolean loaded(Vec3 from, Vec3 to) { int minX = BlockPos.m_274446_(from).m_123341_() >> 4, maxX = BlockPos.m_274446_(to).m_123341_() >> 4, minZ = BlockPos.m_274446_(from).m_123343_() >> 4, maxZ = BlockPos.m_274446_(to).m_123343_() >> 4; if (Math.abs(maxX - minX) > 4 || Math.abs(maxZ - minZ) > 4) return false; for (int x = Math.min(minX, maxX); x <= Math.max(minX, maxX); x++) for (int z = Math.min(minZ, maxZ); z <= Math.max(minZ, maxZ); z++) if (!m_9236_().m_7232_(x, z)) return false; return m_9236_().m_6857_().m_61937_(BlockPos.m_274446_(to)); } private boolean clear(Vec3 from, Vec3 to) { return loaded(from, to) && m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner())).m_6662_() == HitResult.Type.MISS; }
    /**
     * Ends the shot if its segment crosses unloaded ground. Otherwise the segment is cut at the
     * first block hit, and the victim is the hittable living entity whose 0.25-inflated box the
     * segment enters closest to the start. A victim takes the damage with the impact at its
     * position; failing that a wall ends the shot there. Hitting neither lets the shot continue
     * next tick.
     */
    private void trace(int i, Vec3 from, Vec3 to, float amount) { if (finished.contains(i)) return; if (!loaded(from, to)) { finish(i); return; } BlockHitResult wall = m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner())); Vec3 end = wall.m_6662_() == HitResult.Type.MISS ? to : wall.m_82450_(); var victim = m_9236_().m_6443_(LivingEntity.class, new AABB(from, end).m_82400_(.28), v -> TiankuRules.canHit(owner(), v) && v.m_20191_().m_82400_(.25).m_82371_(from, end).isPresent()).stream().min(Comparator.comparingDouble(v -> v.m_20191_().m_82400_(.25).m_82371_(from, end).orElse(end).m_82557_(from))).orElse(null); if (victim != null) { finish(i); QingyuanCombat.strike(this, victim, amount); impact(victim.m_20182_()); } else if (wall.m_6662_() != HitResult.Type.MISS) { finish(i); impact(end); } }
    /**
     * finish appends only indices new to the set, so the string gains no duplicates. The wheel
     * runs 162 shots, each releasing at its launch tick and forced finished 28 ticks later; the
     * sword has one shot released at tick 11 with 40 ticks of life. Each tick traces from the
     * previous tick's position to the current one. Puppets start at age 55. A projectile counts as
     * incoming when its closest approach to the owner's eyes is 0 to 80 ticks ahead and less than
     * 2 blocks away; the nearest 24 are kept.
     */
    private void finish(int i) { if (finished.add(i)) f_19804_.m_135381_(FINISHED, f_19804_.m_135370_(FINISHED) + i + ","); } private void swords() { boolean wheel = originatingSpell() == Spell.QINGYUAN_WHEEL; for (int i = 0; i < (wheel ? 162 : 1); i++) { int release = wheel ? QingyuanRules.launchTick(i) : 11; if (age < release || finished.contains(i)) continue; if (age > release + (wheel ? 28 : 40)) { finish(i); continue; } trace(i, shotPosition(i, Math.max(release, age - 1)), shotPosition(i, age), damage / (wheel ? 162 : 1)); } } private void puppets() { if (age < 55) return; Set<UUID> reserved = new HashSet<>(); for (UUID id : assigned) if (id != null) reserved.add(id); targetReady.entrySet().removeIf(e -> e.getValue() <= age); var incoming = m_9236_().m_6249_(this, m_20191_().m_82400_(12), p -> ProjectileCountermeasureRules.isEntityProjectile(p) && !ProjectileCountermeasureRules.isMassImmune(p) && !ProjectileCountermeasureRules.isProcessed(p) && (Object)(ProjectileCountermeasureRules.resolveLivingOwner(p, (ServerLevel) m_9236_())) instanceof LivingEntity shooter && TiankuRules.canHit(owner(), shooter) && !(p.m_20184_().m_82556_() < 1.0E-5) && -p.m_20182_().m_82546_(owner().m_146892_()).m_82526_(p.m_20184_()) / p.m_20184_().m_82556_() >= 0 && -p.m_20182_().m_82546_(owner().m_146892_()).m_82526_(p.m_20184_()) / p.m_20184_().m_82556_() <= 80 && p.m_20182_().m_82546_(owner().m_146892_()).m_82549_(p.m_20184_().m_82490_(-p.m_20182_().m_82546_(owner().m_146892_()).m_82526_(p.m_20184_()) / p.m_20184_().m_82556_())).m_82556_() < 4).stream().sorted(Comparator.comparingDouble(p -> p.m_20280_(owner()))).limit(24).toList();
    // Enemies are a mob owner's own target, or entities that last hurt the owner or were last hurt
    // by it; the nearest 16 within 18 blocks are kept. A target is dropped if dead, over 24 blocks
    // from the owner, or out of line of sight. Incoming projectiles can replace a living target,
    // while living enemies are picked only by idle puppets and only when off cooldown. Steering
    // eases toward 0.453125 blocks/tick in pursuit, changing velocity by at most 0.0765625 per
    // tick. A hit sets a 16-tick target cooldown and a 3-tick puppet cooldown, and either deals
    // one eighth of damage or claims and removes the projectile.
    var enemies = m_9236_().m_6443_(LivingEntity.class, m_20191_().m_82400_(18), v -> TiankuRules.canHit(owner(), v) && (owner() instanceof Mob m ? m.m_5448_() == v : v.m_21188_() == owner() || owner().m_21188_() == v)).stream().sorted(Comparator.comparingDouble(owner()::m_20280_)).limit(16).toList(); for (int i = 0; i < 8; i++) { var target = assigned[i] == null ? null : ((ServerLevel) m_9236_()).m_8791_(assigned[i]); if (target != null && (!target.m_6084_() || target.m_20280_(owner()) > 576 || !clear(puppet(i), target.m_20191_().m_82399_()))) { reserved.remove(assigned[i]); assigned[i] = null; target = null; } if (age >= puppetReady[i] && (target == null || target instanceof LivingEntity)) { var next = incoming.stream().filter(p -> !reserved.contains(p.m_20148_())).findFirst().orElse(null); if (next == null && target == null) next = enemies.stream().filter(v -> !reserved.contains(v.m_20148_()) && !targetReady.containsKey(v.m_20148_())).findFirst().orElse(null); if (next != null) { reserved.remove(assigned[i]); target = next; assigned[i] = next.m_20148_(); reserved.add(assigned[i]); } } Vec3 old = puppet(i), forward = directions[i], oldTip = old.m_82549_(forward.m_82490_(1.375)); Vec3 destination = target == null ? home(i) : lead(old, target, .453125, target instanceof LivingEntity ? 8 : 36); Vec3 delta = destination.m_82546_(old), desired = delta.m_82541_().m_82490_(target == null ? Math.min(.40625, delta.m_82553_() * .2) : .453125); Vec3 change = desired.m_82546_(velocities[i]); velocities[i] = velocities[i].m_82549_(change.m_82490_(Math.min(1, .0765625 / Math.max(1.0E-5, change.m_82553_())))); Vec3 next = old.m_82549_(velocities[i]); if (!clear(old, next)) { next = old; velocities[i] = Vec3.f_82478_; } if (velocities[i].m_82556_() > .00008) forward = turn(forward, velocities[i].m_82541_(), Math.PI / 10); directions[i] = forward; Vector3f pose = puppetPose(i); float goal = target != null ? 1 : 0; pose.set((float) Math.atan2(-forward.f_82479_, -forward.f_82481_), (float) Math.asin(Math.max(-1, Math.min(1, forward.f_82480_))), pose.z + Math.max(-.2F, Math.min(.2F, goal - pose.z))); f_19804_.m_135381_(PUPPET_POSES.get(i), pose); f_19804_.m_135381_(PUPPETS.get(i), next.m_252839_()); if (target != null && swept(oldTip, next.m_82549_(forward.m_82490_(1.375)), target.m_20191_().m_82399_().m_82546_(target.m_20184_()), target.m_20191_().m_82399_(), .45 + target.m_20205_() * .5)) { reserved.remove(assigned[i]); targetReady.put(assigned[i], age + 16); assigned[i] = null; puppetReady[i] = age + 3; if (target instanceof LivingEntity living) QingyuanCombat.strike(this, living, damage / 8); else if (ProjectileCountermeasureRules.tryClaim(target, "qingyuan_puppet")) target.m_146870_(); impact(next); } } }
    // Predicts where a pursuer moving at the given speed meets the target, capped at maxTime ticks ahead.
    private static Vec3 lead(Vec3 position, Entity target, double speed, double maxTime) { Vec3 p = target.m_20191_().m_82399_(), v = target.m_20184_(), d = p.m_82546_(position); double a = v.m_82556_() - speed * speed, b = 2 * d.m_82526_(v), c = d.m_82556_(), time = d.m_82553_() / speed; if (Math.abs(a) < 1e-9) { if (Math.abs(b) > 1e-9 && -c / b >= 0) time = -c / b; } else if (b * b - 4 * a * c >= 0) { double q = Math.sqrt(b * b - 4 * a * c), r1 = (-b - q) / (2 * a), r2 = (-b + q) / (2 * a); if (r1 >= 0) time = r1; if (r2 >= 0) time = Math.min(time, r2); } return p.m_82549_(v.m_82490_(Math.min(maxTime, time))); } private static Vec3 turn(Vec3 a, Vec3 b, double limit) { double angle = Math.acos(Math.max(-1, Math.min(1, a.m_82526_(b)))); if (angle <= limit) return b; Vec3 axis = a.m_82537_(b); if (axis.m_82556_() < 1e-8) axis = a.m_82537_(Math.abs(a.f_82480_) < .9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0)); axis = axis.m_82541_(); return a.m_82490_(Math.cos(limit)).m_82549_(axis.m_82537_(a).m_82490_(Math.sin(limit))).m_82549_(axis.m_82490_(axis.m_82526_(a) * (1 - Math.cos(limit)))).m_82541_(); }
    /**
     * swept checks the closest approach between a moving blade point and a moving target within
     * one tick, using their relative motion. blocks tests the segment from the source to the
     * owner's center against the ward disc (radius 2.4375, held, age 28 or more, capacity left) or
     * the two twin-ward discs (radius 1.5, ages 32 to 104). intersectsDisc rejects segments
     * parallel to the plane. smooth clamps to 0..1 and applies smoothstep.
     */
    public static boolean swept(Vec3 a, Vec3 b, Vec3 ta, Vec3 tb, double radius) { Vec3 d = a.m_82546_(ta), v = b.m_82546_(a).m_82546_(tb.m_82546_(ta)); double u = v.m_82556_() < 1e-9 ? 0 : Math.max(0, Math.min(1, -d.m_82526_(v) / v.m_82556_())); return d.m_82549_(v.m_82490_(u)).m_82556_() <= radius * radius; } public boolean blocks(Vec3 source) { Spell spell = originatingSpell(); if (spell == Spell.QINGYUAN_WARD && sustaining() && age() >= 28 && capacity() > 0) return intersectsDisc(source, owner().m_20191_().m_82399_(), wardCenter(), wardNormal(), 2.4375); if (spell == Spell.QINGYUAN_TWIN_WARD && age() >= 32 && age() < 105) for (int side : new int[] { -1, 1 }) { var anchor = QingyuanPose.shield(age(), side); Vector3f c = anchor.center(), n = anchor.normal(); if (intersectsDisc(source, owner().m_20191_().m_82399_(), m_20182_().m_82549_(local(c.x * 16, c.y * 16, c.z * 16)), local(n.x, n.y, n.z).m_82541_(), 1.5)) return true; } return false; } public static boolean intersectsDisc(Vec3 from, Vec3 to, Vec3 center, Vec3 normal, double radius) { Vec3 delta = to.m_82546_(from); double denom = delta.m_82526_(normal); if (Math.abs(denom) < 1e-7) return false; double t = center.m_82546_(from).m_82526_(normal) / denom; return t >= 0 && t <= 1 && from.m_82549_(delta.m_82490_(t)).m_82557_(center) <= radius * radius; } private static double smooth(double x) { x = Math.max(0, Math.min(1, x)); return x * x * (3 - 2 * x); }
    /**
     * Between 0.43 s and 1.33 s the ward rises from 23 to 40 units and moves 9 units along local
     * -z, then drops 2 units from 2.5 s to 3.1 s. Escape acts only at ages 38 to 44: it moves the
     * owner up to six 0.25-block steps toward the aim, or away from a mob owner's target, never
     * downward while grounded, and stops at collisions. It then clears velocity and fall distance,
     * flags the motion for sync and teleports a player so the client agrees.
     */
    public Vec3 wardCenter() { double t = visualAge(0) / 20.0, q = smooth((t - .43) / .9); return m_20182_().m_82549_(local(0, 23 + 17 * q - 2 * smooth((t - 2.5) / .6), -9 * q)); } public Vec3 wardNormal() { double t = visualAge(0) / 20.0, q = smooth((t - .43) / .9); Vec3 n = new Vec3(0, .96, -.28).m_82541_(); return local(0, 1 - q + n.f_82480_ * q, n.f_82481_ * q - .12 * smooth((t - 1.75) / .95)).m_82541_(); } private void escape(LivingEntity owner) { if (age < 38 || age > 44) return; Vec3 direction = aim().m_82546_(origin().m_82520_(0, owner.m_20192_(), 0)).m_82541_(); if (owner instanceof Mob mob && mob.m_5448_() != null) direction = owner.m_20182_().m_82546_(mob.m_5448_().m_20182_()).m_82541_(); if (owner.m_20096_() && direction.f_82480_ < 0) direction = new Vec3(direction.f_82479_, 0, direction.f_82481_).m_82541_(); Vec3 step = direction.m_82490_(.25); for (int i = 0; i < 6; i++) { Vec3 next = owner.m_20182_().m_82549_(step); if (!loaded(owner.m_20182_(), next) || !m_9236_().m_45756_(owner, owner.m_20191_().m_82383_(step))) break; owner.m_146884_(next); owner.f_19789_ = 0; } owner.m_20256_(Vec3.f_82478_); owner.f_19864_ = true; if (owner instanceof ServerPlayer player) player.f_8906_.m_9774_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_(), owner.m_146908_(), owner.m_146909_()); }
    /**
     * The cast is discarded if restored from disk, if the owner is gone or barred from acting, or
     * if the owner is over 96 blocks away. A player must keep refreshing the hold and keep the
     * spell selected; other owners release at age 200. Upkeep is paid every 20 ticks. Sword and
     * thunder stay at the cast spot; the others follow the owner. Thunder strikes up to 16 visible
     * victims near the aim every 8 ticks for one ninth of damage plus a 10-tick stun, and slows
     * stunned victims. Age advances after the behaviours. Only the owner UUID is saved, and render
     * distance is 128 blocks.
     */
    @Override public void m_8119_() { super.m_8119_(); if (m_9236_().f_46443_) return; LivingEntity owner = owner(); Spell spell = originatingSpell(); if (restored || owner == null || !owner.m_6084_() || owner.m_213877_() || !MoyuanCombat.actionAllowed(owner) || m_20280_(owner) > 9216) { m_146870_(); return; } if ((sustaining() || QingyuanRules.persistent(spell)) && HantianLastStand.active(owner)) { m_146870_(); return; } if ((spell == Spell.QINGYUAN_ESCAPE || spell == Spell.QINGYUAN_WINGS) && !QingyuanRules.travelAllowed(owner)) { m_146870_(); return; } if (sustaining()) { if (owner instanceof ServerPlayer p) { CultivationData data = TiankuRules.data(p); if (m_9236_().m_46467_() > holdUntil || data == null || !data.hasSpell(spell) || UnifiedSpellLoadout.selected(data).ordinary() != spell) release(); } else if (age >= 200) release(); if (sustaining() && age > 0 && age % 20 == 0 && !TiankuRules.pay(owner, QingyuanRules.upkeep(spell))) release(); } if (QingyuanRules.persistent(spell) && age > 0 && age % 20 == 0 && !TiankuRules.pay(owner, spell == Spell.QINGYUAN_PUPPETS ? 3L : 1L)) { m_146870_(); return; } if (spell != Spell.QINGYUAN_SWORD && spell != Spell.QINGYUAN_THUNDER) { m_146884_(owner.m_20182_()); m_146922_(owner.m_146908_()); } if (spell == Spell.QINGYUAN_SWORD) swords(); if (spell == Spell.QINGYUAN_WHEEL && sustaining() && age >= 49 && (age - 49) % 3 == 0) QingyuanBlade.volley(this, damage / 54, waveShot++); if (spell == Spell.QINGYUAN_PUPPETS) puppets(); if (spell == Spell.QINGYUAN_ESCAPE) escape(owner); if (spell == Spell.QINGYUAN_THUNDER && sustaining() && age >= 50) { Entity locked = thunderTarget == null ? null : ((ServerLevel) m_9236_()).m_8791_(thunderTarget); if (locked instanceof LivingEntity v && v.m_6084_() && v.m_20280_(owner) < 2304 && clear(owner.m_146892_(), v.m_146892_())) f_19804_.m_135381_(AIM, v.m_20191_().m_82399_().m_252839_()); for (var victim : m_9236_().m_6443_(LivingEntity.class, new AABB(aim(), aim()).m_82400_(3), candidate -> TiankuRules.canHit(owner, candidate)).stream().limit(16).toList()) { if (!clear(owner.m_146892_(), victim.m_146892_())) continue; if (age % 8 == 2) { QingyuanCombat.strike(this, victim, damage / 9); if (!DharmaBodyControlImmunityHandler.isImmune(victim, DharmaBodyControlImmunityHandler.ControlKind.PALM_THUNDER_STUN, owner)) ImmortalBodyEffects.add(victim, new MobEffectInstance(ModEffects.PALM_THUNDER_STUN.get(), 10, 0, false, true), owner); } if (victim.m_21023_(ModEffects.PALM_THUNDER_STUN.get())) { victim.m_20256_(victim.m_20184_().m_82542_(.12, 1, .12)); if (victim instanceof Mob m) m.m_21573_().m_26573_(); } } } age++; f_19804_.m_135381_(AGE, age); if (QingyuanRules.held(spell) ? !sustaining() && visualAge(0) >= QingyuanRules.duration(spell) : age >= QingyuanRules.duration(spell)) m_146870_(); } @Override protected void m_7380_(CompoundTag tag) { if (ownerId != null) tag.m_128362_("Owner", ownerId); } @Override protected void m_7378_(CompoundTag tag) { restored = true; } @Override public Packet<ClientGamePacketListener> m_5654_() { return NetworkHooks.getEntitySpawningPacket(this); } @Override public boolean m_6783_(double distance) { return distance < 16384; }
}
