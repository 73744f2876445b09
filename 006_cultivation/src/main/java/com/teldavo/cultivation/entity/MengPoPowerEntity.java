/*
 * Drives a spawned power effect that, once configured with an owner, kind, anchor, axis and
 * damage, ticks on the server to sweep a forward punch, spread ground waves or burst a landing
 * shockwave, while RIFT and STEP kinds are visuals that simply expire. Configuration lives in a
 * synced compound tag so clients can read kind, anchor, axis and impact data for rendering, with
 * age and a held flag synced separately. Each server tick checks the owner, the pursuit stamp and
 * time stasis before advancing age and dispatching to the per-kind routine. Targets pass one
 * shared filter and are recorded so each is struck once. configure or configurePassage should run
 * before the first tick, and tickLoadedFront may drive a tick from outside, guarded against
 * ticking twice per game tick.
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
import com.teldavo.cultivation.util.SpellOriginCarrier;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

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
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

public final class MengPoPowerEntity extends Entity implements SpellOriginCarrier {
	public enum Kind { PUNCH, SUPPRESSION, UPHEAVAL, LANDING, RIFT, STEP }
	/**
	 * Holds every configured value (owner UUID, kind ordinal, normalized axis, anchor, pursuit
	 * stamp, treasure flag, impact data); edits copy the tag and set it back so the changed value
	 * is resynced.
	 */
	private static final EntityDataAccessor<CompoundTag> FACTS = SynchedEntityData.m_135353_(MengPoPowerEntity.class, EntityDataSerializers.f_135042_);
	private static final EntityDataAccessor<Integer> AGE = SynchedEntityData.m_135353_(MengPoPowerEntity.class, EntityDataSerializers.f_135028_);
	private static final EntityDataAccessor<Boolean> HELD = SynchedEntityData.m_135353_(MengPoPowerEntity.class, EntityDataSerializers.f_135035_);
	/**
	 * UUIDs already struck by this effect; it is saved with the entity, so a reload does not let
	 * the same entity be hit again.
	 */
	private final Set<UUID> hit = new HashSet<>();
	private float damage;
	/**
	 * Consecutive server ticks a damaging kind has run without a living owner.
	 */
	private int ownerMissing;
	/**
	 * Game time of the last server tick, used to stop a second tick within the same game tick.
	 */
	private long lastServerTick = Long.MIN_VALUE;
	/**
	 * The effect moves without physics or gravity; the routines below set its position directly.
	 */
	public MengPoPowerEntity(EntityType<? extends MengPoPowerEntity> type, Level level) { super(type, level); this.f_19794_ = true; this.m_20242_(true); }
	@Override protected void m_8097_() { this.f_19804_.m_135372_(FACTS, new CompoundTag()); this.f_19804_.m_135372_(AGE, 0); this.f_19804_.m_135372_(HELD, false); }
	/**
	 * <p>配置action。</p>
	 */
	public void configure(LivingEntity owner, Kind kind, Vec3 anchor, Vec3 axis, float damage) { CompoundTag t = new CompoundTag(); t.m_128362_("Owner", owner.m_20148_()); if (owner instanceof MengPoEntity npc && npc.pursuedTargetId() != null) t.m_128356_("PursuitEpoch0289", npc.pursuitEpoch()); configureEffect(t, kind, anchor, axis, damage); }
	/**
	 * <p>配置通道。</p>
	 */
	public void configurePassage(Vec3 feet, Vec3 facing) { configureEffect(new CompoundTag(), Kind.RIFT, feet, facing, 0f); }
	private void configureEffect(CompoundTag t, Kind kind, Vec3 anchor, Vec3 axis, float damage) {
		// An axis whose squared length is below 1e-8 falls back to +Z, so a zero facing still
		// gives a usable direction; age resets and the hit set clears so a reused entity starts
		// fresh.
		t.m_128405_("Kind", kind.ordinal()); Vec3 a = axis.m_82556_() < 1.0e-8D ? new Vec3(0,0,1) : axis.m_82541_(); t.m_128347_("Ax", a.f_82479_); t.m_128347_("Ay", a.f_82480_); t.m_128347_("Az", a.f_82481_); t.m_128347_("Ox", anchor.f_82479_); t.m_128347_("Oy", anchor.f_82480_); t.m_128347_("Oz", anchor.f_82481_); this.f_19804_.m_135381_(FACTS, t); this.f_19804_.m_135381_(AGE, 0); this.damage = Math.max(0f, damage); this.m_146884_(anchor); hit.clear();
	}
	/**
	 * <p>标记异宝来源。</p>
	 */
	public void markTreasureOrigin() { CompoundTag t = this.f_19804_.m_135370_(FACTS).m_6426_(); t.m_128379_("TreasureOrigin394", true); this.f_19804_.m_135381_(FACTS, t); }
	/**
	 * <p>判断异宝来源。</p>
	 *
	 * @return true 表示该条件成立；false 表示该条件不成立。
	 */
	@Override
	public boolean treasureOrigin() { return this.f_19804_.m_135370_(FACTS).m_128471_("TreasureOrigin394"); }
	/**
	 * The stored ordinal is clamped, so an out-of-range value reads as PUNCH (too low) or STEP
	 * (too high) instead of throwing.
	 */
	public Kind kind() { return Kind.values()[Math.max(0, Math.min(Kind.values().length - 1, this.f_19804_.m_135370_(FACTS).m_128451_("Kind")))]; }
	public int age() { return this.f_19804_.m_135370_(AGE); }
	public boolean held() { return this.f_19804_.m_135370_(HELD); }
	public Vec3 axis() { CompoundTag t = this.f_19804_.m_135370_(FACTS); return new Vec3(t.m_128459_("Ax"), t.m_128459_("Ay"), t.m_128459_("Az")); }
	public boolean impacted() { return this.f_19804_.m_135370_(FACTS).m_128441_("ImpactAge333"); }
	public double impactDistance() { return this.f_19804_.m_135370_(FACTS).m_128459_("ImpactDistance333"); }
	/**
	 * <p>执行命中强度渐隐。</p>
	 */
	public double impactFade(double partial) { return impacted() ? Math.max(0.0D, 1.0D - ((age() + partial) - this.f_19804_.m_135370_(FACTS).m_128451_("ImpactAge333")) / 8.0D) : 1.0D; }
	/**
	 * Stops the punch at the point and records the age and the distance from the anchor, capped at
	 * 112, for the fade and for clients.
	 */
	private void impact(Vec3 point) { this.m_146884_(point); this.m_20256_(Vec3.f_82478_); CompoundTag facts = this.f_19804_.m_135370_(FACTS).m_6426_(); facts.m_128405_("ImpactAge333", age()); facts.m_128347_("ImpactDistance333", Math.min(112D, anchor().m_82554_(point))); this.f_19804_.m_135381_(FACTS, facts); }
	public Vec3 anchor() { CompoundTag t = this.f_19804_.m_135370_(FACTS); return new Vec3(t.m_128459_("Ox"), t.m_128459_("Oy"), t.m_128459_("Oz")); }
	/**
	 * Resolves the owner by UUID only on a server level; clients and unknown or non-living
	 * entities give null.
	 */
	public LivingEntity owner() { CompoundTag t = this.f_19804_.m_135370_(FACTS); if (this.m_9236_() instanceof ServerLevel l && t.m_128403_("Owner")) { Entity e = l.m_8791_(t.m_128342_("Owner")); return e instanceof LivingEntity living ? living : null; } return null; }
	/**
	 * <p>执行shouldRenderAtSqrDistance。</p>
	 *
	 * @return true 表示该条件成立；false 表示该条件不成立。
	 */
	@Override
	public boolean m_6783_(double distance) {
		return distance < 512.0D * 512.0D;
	}
	/**
	 * The render box spans the full 112-block punch path from the anchor and is inflated by 100 in
	 * every direction so the effect is not culled early.
	 */
	@Override public AABB m_6921_() { return new AABB(anchor(), anchor().m_82549_(axis().m_82490_(112D))).m_82400_(100D); }
	@Override public void m_8119_() {
		if (!(m_9236_() instanceof ServerLevel l)) { super.m_8119_(); return; }
		// tickLoadedFront can call this method directly, so a second call in the same game tick
		// returns at once.
		if (lastServerTick == l.m_46467_()) return;
		lastServerTick = l.m_46467_();
		super.m_8119_(); LivingEntity owner = owner();
		boolean visual = kind() == Kind.RIFT || kind() == Kind.STEP;
		// Damaging kinds need a living owner; after more than 20 ticks in a row without one the
		// effect removes itself, and the counter resets on the next line once the owner is back.
		if (!visual && (owner == null || !owner.m_6084_())) { if (++ownerMissing > 20) this.m_146870_(); return; }
		ownerMissing = 0; CompoundTag facts = this.f_19804_.m_135370_(FACTS);
		// An effect stamped with a pursuit epoch ends as soon as its NPC owner stops pursuing or
		// starts a new pursuit with a different epoch.
		if (!visual && owner instanceof MengPoEntity npc && (facts.m_128441_("PursuitEpoch0289") && (npc.pursuedTargetId() == null || facts.m_128454_("PursuitEpoch0289") != npc.pursuitEpoch()))) { this.m_146870_(); return; }
		// If time stasis holds either this effect or its owner, age stays frozen and the held flag
		// tells clients to pause.
		boolean held = TimeStasisHandler.isEntityStopped(this) || (owner != null && TimeStasisHandler.isEntityStopped(owner)); this.f_19804_.m_135381_(HELD, held); if (held) return;
		int age = age() + 1; this.f_19804_.m_135381_(AGE, age);
		// Visual kinds do nothing but age, and are removed on the tick age reaches 37.
		if (visual) { if (age > 36) this.m_146870_(); return; }
		if (kind() == Kind.PUNCH) punch(l, owner, age); else if (kind() == Kind.LANDING) landing(l, owner, age); else domain(l, owner, age);
	}
	/**
	 * <p>推进frontier已读取区块。</p>
	 */
	public void tickLoadedFront() {
		if (!(m_9236_() instanceof ServerLevel l) || m_213877_() || lastServerTick == l.m_46467_()) return;
		LivingEntity caster = owner();
		// Ticks only if the effect is still present, has not ticked this game tick, sits in a
		// resident chunk, and its owner is missing, dead or at a position for which the level
		// check passes.
		if ((caster == null || !caster.m_6084_() || l.m_143340_(caster.m_20183_())) && ChunkResidency.isResident(l, m_20183_())) m_8119_();
	}
	/**
	 * Rejects the owner, dead or spectating entities, those already hit and creative-mode players,
	 * then every relationship rule (test isolation, summon ownership, soul state, sect combat, own
	 * protection dome) must allow harm.
	 */
	private boolean target(LivingEntity owner, LivingEntity e) { if (e == owner || !e.m_6084_() || e.m_5833_() || hit.contains(e.m_20148_())) return false; if (e instanceof ServerPlayer p && p.m_7500_()) return false; return m_9236_() instanceof ServerLevel l && GameTestEntityIsolationHooks.allowsGameTestFixtureInteraction(owner, e) && SummonOwnerRules.canHarm(l, owner, e) && SoulStateHandler.canOrdinaryAffect(owner, e) && SectCombatHandler.canApplyOffensiveEffect(owner, e) && !SectProtectionDomeHandler.isEntityProtectedByOwnDome(e, owner); }
	private void punch(ServerLevel l, LivingEntity owner, int age) {
		if (impacted()) { if (impactFade(0D) <= 0D) this.m_146870_(); return; }
		// The front advances PUNCH_SPEED per tick up to PUNCH_DISTANCE; this tick sweeps from the
		// previous front to the current one, so at age 3 the segment runs from 2 to 3
		// speed-lengths along the axis.
		double d = Math.min(MengPoPowerRules.PUNCH_DISTANCE, age * MengPoPowerRules.PUNCH_SPEED); Vec3 a = anchor().m_82549_(axis().m_82490_(Math.max(0D, d - MengPoPowerRules.PUNCH_SPEED))), b = anchor().m_82549_(axis().m_82490_(d)); double r = MengPoPowerRules.punchRadius(d);
		var barrier = SectProtectionDomeHandler.findProjectileBarrier(l, this, a, b, owner, damage, anchor());
		// A sect barrier shortens the segment first, then the first unbreakable block along the
		// remaining segment shortens it further; either counts as blocking.
		if (barrier != null) b = barrier.hitPos(); var solid = DharmaSwordCollision.firstUnbreakable(l, owner, this, a, b, MengPoPowerRules.PUNCH_OWNER_CLEARANCE); boolean blocked = barrier != null || solid.m_6662_() != HitResult.Type.MISS; if (solid.m_6662_() != HitResult.Type.MISS) b = solid.m_82450_();
		this.m_20256_(b.m_82546_(a)); this.m_146884_(b); MengPoTerrainHandler.capsule(l, owner, this, a, b, r);
		// The box only gathers candidates; each must also lie within radius r of the swept segment
		// and be visible along it, and only a hit that actually deals damage throws the target.
		for (LivingEntity e : l.m_6443_(LivingEntity.class, new AABB(a, b).m_82400_(r), e1 -> target(owner, e1))) if (MengPoPowerRules.bodyDistanceSquared(a, b, e.m_20191_()) <= r * r && DharmaSwordCollision.visibleTarget(l, this, a, b, e)) { hit.add(e.m_20148_()); if (e.m_6469_(this.m_269291_().m_269390_(this, owner), damage)) MengPoForceHandler.throwTarget(owner, e, axis().m_82490_(3.8D).m_82520_(0D, 0.8D, 0D), 60, damage * 0.025f); }
		// A blocked punch stops at the block point and fades over 8 ticks: impacted at age 10, the
		// fade is 0.5 at age 14 and 0 at age 18, when the check at the top removes it.
		if (blocked) impact(b); else if (d >= 112D) this.m_146870_();
	}
	private void domain(ServerLevel l, LivingEntity owner, int age) {
		double r = MengPoPowerRules.waveRadius(age);
		// For 32 ticks a ring of radius waveRadius(age) sweeps the full level height, testing only
		// horizontal distance; a dome barrier or personal shield cancels the effect on that
		// entity, but it is still marked hit so later rings skip it.
		if (age <= 32) { if (kind() == Kind.UPHEAVAL) MengPoTerrainHandler.ring(l, owner, this, anchor(), r, true); AABB box = new AABB(anchor().f_82479_ - r, l.m_141937_(), anchor().f_82481_ - r, anchor().f_82479_ + r, l.m_151558_(), anchor().f_82481_ + r); for (LivingEntity e : l.m_6443_(LivingEntity.class, box, e1 -> target(owner, e1))) { double dx = e.m_20185_() - anchor().f_82479_, dz = e.m_20189_() - anchor().f_82481_; if (dx * dx + dz * dz <= r * r) { hit.add(e.m_20148_()); if (SectProtectionDomeHandler.findProjectileBarrier(l, this, anchor(), e.m_146892_(), owner, damage, anchor()) != null || PersonalSpiritShieldHandler.interceptDirectSpellHit(e, anchor(), damage, this, owner, MengPoForceHandler.slamSource(owner, treasureOrigin()))) continue; if (kind() == Kind.SUPPRESSION) MengPoForceHandler.suppress(owner, e, damage, treasureOrigin()); else MengPoForceHandler.upheave(owner, e, damage, treasureOrigin()); } } }
		// The entity lingers after the waves end and is removed once age passes 65.
		if (age > 65) this.m_146870_();
	}
	private void landing(ServerLevel l, LivingEntity owner, int age) {
		// The shockwave radius grows 2.2 per tick up to 22, so it is 11 at age 5 and reaches the
		// cap at age 10.
		double r = Math.min(22D, age * 2.2D);
		// Candidates come from a box of ±r horizontally and ±6 vertically, then must lie within a
		// sphere of radius r around the anchor; knockback points horizontally away from the anchor
		// with a fixed upward lift.
		if (age <= 10) { MengPoTerrainHandler.ring(l, owner, this, anchor(), r, true); for (LivingEntity e : l.m_6443_(LivingEntity.class, new AABB(anchor(), anchor()).m_82377_(r, 6D, r), e1 -> target(owner, e1))) if (e.m_20182_().m_82557_(anchor()) <= r * r && SectProtectionDomeHandler.findProjectileBarrier(l, this, anchor(), e.m_146892_(), owner, damage, anchor()) == null) { hit.add(e.m_20148_()); if (e.m_6469_(this.m_269291_().m_269390_(this, owner), damage)) { Vec3 dir = e.m_20182_().m_82546_(anchor()); dir = new Vec3(dir.f_82479_, 0, dir.f_82481_).m_82541_(); MengPoForceHandler.throwTarget(owner, e, dir.m_82490_(1.6D).m_82520_(0D, 0.7D, 0D), 18, 0f); } } }
		if (age > 24) this.m_146870_();
	}
	/**
	 * List type 8 reads string tags; malformed UUID strings are skipped, a negative age clamps to
	 * 0, and the held flag is not restored because it is recomputed each tick.
	 */
	@Override protected void m_7378_(CompoundTag t) { this.f_19804_.m_135381_(FACTS, t.m_128469_("Facts").m_6426_()); this.f_19804_.m_135381_(AGE, Math.max(0, t.m_128451_("Age"))); damage = Math.max(0f, t.m_128457_("Damage")); hit.clear(); for (Tag id : t.m_128437_("Hit", 8)) try { hit.add(UUID.fromString(id.m_7916_())); } catch (IllegalArgumentException ignored) { } }
	@Override protected void m_7380_(CompoundTag t) { t.m_128365_("Facts", this.f_19804_.m_135370_(FACTS).m_6426_()); t.m_128405_("Age", age()); t.m_128350_("Damage", damage); ListTag ids = new ListTag(); for (UUID id : hit) ids.add(StringTag.m_129297_(id.toString())); t.m_128365_("Hit", ids); }
	/**
	 * Uses the Forge spawn packet so clients create the entity with its synced data.
	 */
	@Override public Packet<ClientGamePacketListener> m_5654_() { return NetworkHooks.getEntitySpawningPacket(this); }
}
