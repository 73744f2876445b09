/*
 * Holds one living target pinned at a fixed anchor inside a water sphere that has its own health
 * pool. The sphere loses that health to periodic struggle pulses and to outside hits, then enters
 * a short timed release phase before it removes itself. Server updates resolve the target by UUID
 * and re-pin it each update, and a pulse every 20 active ticks damages both the target and the
 * prison. Everything a renderer reads (health, size, ages, hit kind, direction and sequence) is
 * kept in synched entity data, while the UUIDs and anchor go to NBT and spawn data. Control over
 * the target (a WaterPrisonHandler marker and a mob's no-AI flag) is taken while rooting and given
 * back through restoreTargetControl when release begins, on immediate discard, or on any removal
 * except unloading with the chunk.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.event.SoulStateHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.event.WaterPrisonHandler;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectUtil;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.IEntityAdditionalSpawnData;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 90 HP 水珠球体，120 tick 后定时结束。
 */
public final class WaterPrisonEntity extends Entity implements IEntityAdditionalSpawnData {
	/**
	 * Starting health pool, the upper clamp for loaded health and the divisor in healthFraction.
	 */
	public static final float MAX_HEALTH = 90.0F;
	/**
	 * Active age at which an undamaged prison begins a DRAINED release; loaded ages are clamped to
	 * this too.
	 */
	public static final int MAX_ACTIVE_TICKS = 120;
	/**
	 * Struggle pulses fall at active ages 20, 40, 60, 80, 100 and 120, so six pulses of 15 remove
	 * exactly 90 health and the last one starts the DRAINED release by itself.
	 */
	public static final int PULSE_INTERVAL_TICKS = 20;
	public static final float STRUGGLE_DAMAGE = 15.0F;
	public static final float DROWNING_DAMAGE = 4.0F;
	/**
	 * With a first sound at age 12, the ambient sound plays at ages 12, 52 and 92 within the 120
	 * active ticks.
	 */
	public static final int AMBIENT_SOUND_INTERVAL_TICKS = 40;
	private static final int FIRST_AMBIENT_SOUND_TICK = 12;
	/**
	 * Number of updates a freshly loaded, still active prison waits for its target to be found
	 * before it ends.
	 */
	public static final int LOAD_TARGET_GRACE_TICKS = 40;
	/**
	 * Release-phase lengths, counted by stateAge from the moment beginRelease records the new
	 * state start.
	 */
	public static final int DRAINED_RELEASE_TICKS = 18;
	public static final int BROKEN_RELEASE_TICKS = 14;
	public static final int LIGHTNING_RELEASE_TICKS = 18;
	/**
	 * Replaces a zero visual seed, so the synched seed is never 0; it is also the registered
	 * default.
	 */
	private static final int NON_ZERO_SEED_FALLBACK = 1464881747;
	/**
	 * Squared distance, so players are moved through their connection only when they are more than
	 * 1.0E-4 blocks off the anchor.
	 */
	private static final double ROOT_EPSILON_SQR = 1.0E-8D;

	/**
	 * Holds a ReleaseReason network id; ACTIVE means the prison is still holding its target.
	 */
	private static final EntityDataAccessor<Byte> DATA_RELEASE_REASON = SynchedEntityData
			.m_135353_(WaterPrisonEntity.class, EntityDataSerializers.f_135027_);
	/**
	 * Game time at which the current state began; -1 means unset, and stateAge then falls back to
	 * the active age.
	 */
	private static final EntityDataAccessor<Long> DATA_STATE_START_GAME_TIME = SynchedEntityData
			.m_135353_(WaterPrisonEntity.class, EntityDataSerializers.f_244073_);
	private static final EntityDataAccessor<Integer> DATA_VISUAL_SEED = SynchedEntityData
			.m_135353_(WaterPrisonEntity.class, EntityDataSerializers.f_135028_);
	/**
	 * Numeric entity id for client lookup in target(); the server republishes it each time it
	 * resolves the target, since only the UUID is authoritative.
	 */
	private static final EntityDataAccessor<Integer> DATA_TARGET_ENTITY_ID = SynchedEntityData
			.m_135353_(WaterPrisonEntity.class, EntityDataSerializers.f_135028_);
	private static final EntityDataAccessor<Float> DATA_HEALTH = SynchedEntityData
			.m_135353_(WaterPrisonEntity.class, EntityDataSerializers.f_135029_);
	private static final EntityDataAccessor<Float> DATA_SPHERE_RADIUS = SynchedEntityData
			.m_135353_(WaterPrisonEntity.class, EntityDataSerializers.f_135029_);
	private static final EntityDataAccessor<Float> DATA_CENTER_OFFSET_Y = SynchedEntityData
			.m_135353_(WaterPrisonEntity.class, EntityDataSerializers.f_135029_);
	private static final EntityDataAccessor<Integer> DATA_ACTIVE_AGE = SynchedEntityData
			.m_135353_(WaterPrisonEntity.class, EntityDataSerializers.f_135028_);
	private static final EntityDataAccessor<Long> DATA_LAST_HIT_GAME_TIME = SynchedEntityData
			.m_135353_(WaterPrisonEntity.class, EntityDataSerializers.f_244073_);
	/**
	 * Goes up by one on every applied hit, so two hits in the same game time still show up as
	 * separate changes.
	 */
	private static final EntityDataAccessor<Integer> DATA_HIT_SEQUENCE = SynchedEntityData
			.m_135353_(WaterPrisonEntity.class, EntityDataSerializers.f_135028_);
	private static final EntityDataAccessor<Byte> DATA_LAST_HIT_KIND = SynchedEntityData
			.m_135353_(WaterPrisonEntity.class, EntityDataSerializers.f_135027_);
	/**
	 * Unit vector from the sphere center toward the hit origin, or zero when no direction is
	 * known.
	 */
	private static final EntityDataAccessor<Float> DATA_LAST_HIT_DIR_X = SynchedEntityData
			.m_135353_(WaterPrisonEntity.class, EntityDataSerializers.f_135029_);
	private static final EntityDataAccessor<Float> DATA_LAST_HIT_DIR_Y = SynchedEntityData
			.m_135353_(WaterPrisonEntity.class, EntityDataSerializers.f_135029_);
	private static final EntityDataAccessor<Float> DATA_LAST_HIT_DIR_Z = SynchedEntityData
			.m_135353_(WaterPrisonEntity.class, EntityDataSerializers.f_135029_);

	/**
	 * Identity of the prisoner; cachedTarget below is only a shortcut that is checked against it.
	 */
	@Nullable
	private UUID targetUuid;
	@Nullable
	private UUID casterUuid;
	@Nullable
	private LivingEntity cachedTarget;
	/**
	 * Point that both the prison and the target are moved back to on every active update, taken
	 * from the target in initialize and saved to NBT.
	 */
	private double anchorX;
	private double anchorY;
	private double anchorZ;
	/**
	 * Active age at which the next struggle pulse fires; the update loop moves it past the current
	 * age in steps of 20.
	 */
	private int nextPulseActiveTick = PULSE_INTERVAL_TICKS;
	/**
	 * Counts down while the target cannot be resolved; set to 40 on load of an active prison and
	 * cleared to 0 whenever the target is found.
	 */
	private int targetResolveGraceTicks;
	/**
	 * Set once the mob's original no-AI flag has been stored in mobWasNoAi, so later rooting,
	 * which forces the flag on, cannot overwrite the stored value.
	 */
	private boolean mobAiStateCaptured;
	private boolean mobWasNoAi;
	/**
	 * Guard that makes restoreTargetControl act at most once after it succeeds.
	 */
	private boolean targetControlRestored;

	public WaterPrisonEntity(EntityType<? extends WaterPrisonEntity> entityType, Level level) {
		super(entityType, level);
		this.f_19794_ = true;
	}

	/**
	 * Server-side creation path; the prison is usable only after initialize has set the target and
	 * anchor.
	 */
	public WaterPrisonEntity(ServerLevel level, @Nullable LivingEntity caster, LivingEntity target, int visualSeed) {
		this(ModEntities.WATER_PRISON.get(), level);
		this.initialize(caster, target, visualSeed);
	}

	/**
	 * Can be called on a fresh prison to bind it to a target: records identities and anchor, sizes
	 * the sphere, resets every synched value, then pins the target at once.
	 */
	public void initialize(@Nullable LivingEntity caster, LivingEntity target, int visualSeed) {
		this.targetUuid = target.m_20148_();
		this.cachedTarget = target;
		this.casterUuid = caster == null ? null : caster.m_20148_();
		this.anchorX = target.m_20185_();
		this.anchorY = target.m_20186_();
		this.anchorZ = target.m_20189_();
		// Example for a target 0.6 wide and 1.8 tall: height 0.9, radius max(0.492, 0.99) + 0.36 =
		// 1.35, both inside their clamps.
		float visualHeight = Mth.m_14036_(target.m_20206_() * 0.5F, 0.65F, 1.25F);
		float visualRadius = Mth.m_14036_(Math.max(target.m_20205_() * 0.82F, target.m_20206_() * 0.55F) + 0.36F,
				1.15F, 1.75F);
		this.f_19804_.m_135381_(DATA_TARGET_ENTITY_ID, target.m_19879_());
		this.f_19804_.m_135381_(DATA_HEALTH, MAX_HEALTH);
		this.f_19804_.m_135381_(DATA_SPHERE_RADIUS, visualRadius);
		this.f_19804_.m_135381_(DATA_CENTER_OFFSET_Y, visualHeight);
		this.f_19804_.m_135381_(DATA_ACTIVE_AGE, 0);
		this.f_19804_.m_135381_(DATA_RELEASE_REASON, ReleaseReason.ACTIVE.networkId());
		// stateAge counts the active phase from this game time.
		this.f_19804_.m_135381_(DATA_STATE_START_GAME_TIME, this.m_9236_().m_46467_());
		this.f_19804_.m_135381_(DATA_VISUAL_SEED, nonZeroSeed(visualSeed));
		this.f_19804_.m_135381_(DATA_LAST_HIT_GAME_TIME, -1L);
		this.f_19804_.m_135381_(DATA_HIT_SEQUENCE, 0);
		this.f_19804_.m_135381_(DATA_LAST_HIT_KIND, HitKind.NONE.networkId());
		this.setLastHitDirection(Vec3.f_82478_);
		this.nextPulseActiveTick = PULSE_INTERVAL_TICKS;
		this.targetResolveGraceTicks = 0;
		this.mobAiStateCaptured = false;
		this.mobWasNoAi = false;
		this.targetControlRestored = false;
		// The prison sits at the target's feet position; the sphere center is this point raised by
		// the center offset.
		this.m_6034_(this.anchorX, this.anchorY, this.anchorZ);
		this.rootTarget(target);
	}

	/**
	 * Registers the synched values with defaults; a client-side instance shows these until server
	 * values arrive, and the -1 state start makes stateAge use the active age.
	 */
	@Override
	protected void m_8097_() {
		this.f_19804_.m_135372_(DATA_RELEASE_REASON, ReleaseReason.ACTIVE.networkId());
		this.f_19804_.m_135372_(DATA_STATE_START_GAME_TIME, -1L);
		this.f_19804_.m_135372_(DATA_VISUAL_SEED, 1464881747);
		this.f_19804_.m_135372_(DATA_TARGET_ENTITY_ID, 0);
		this.f_19804_.m_135372_(DATA_HEALTH, MAX_HEALTH);
		this.f_19804_.m_135372_(DATA_SPHERE_RADIUS, 1.45F);
		this.f_19804_.m_135372_(DATA_CENTER_OFFSET_Y, 0.9F);
		this.f_19804_.m_135372_(DATA_ACTIVE_AGE, 0);
		this.f_19804_.m_135372_(DATA_LAST_HIT_GAME_TIME, -1L);
		this.f_19804_.m_135372_(DATA_HIT_SEQUENCE, 0);
		this.f_19804_.m_135372_(DATA_LAST_HIT_KIND, HitKind.NONE.networkId());
		this.f_19804_.m_135372_(DATA_LAST_HIT_DIR_X, 0.0F);
		this.f_19804_.m_135372_(DATA_LAST_HIT_DIR_Y, 0.0F);
		this.f_19804_.m_135372_(DATA_LAST_HIT_DIR_Z, 0.0F);
	}

	@Override
	public void m_8119_() {
		// All prison logic is server-only; with the level's f_46443_ flag set, only the base
		// update runs and rendering works from synched data.
		if (this.m_9236_().f_46443_) {
			super.m_8119_();
			return;
		}
		if (!(this.m_9236_() instanceof ServerLevel server)) {
			this.m_146870_();
			return;
		}
		// Once released, the prison only counts down its release phase.
		if (!this.isPrisonActive()) {
			this.tickReleased(server);
			return;
		}
		LivingEntity target = this.resolveServerTarget(server);
		// The post-decrement allows exactly as many waiting updates as the grace value, e.g. 40
		// after load, with the visual timeline held still; after that the prison ends.
		if (target == null) {
			if (this.targetResolveGraceTicks-- > 0) {
				this.freezeVisualTimelineOneTick();
				return;
			}
			this.m_146870_();
			return;
		}
		if (!target.m_6084_() || target.m_213877_() || target.m_9236_() != this.m_9236_()) {
			this.m_146870_();
			return;
		}
		// 囚笼或目标处于时停中：仅保持定身并冻结视觉时间线。
		boolean stoppedTimeFrozen = TimeStasisHandler.pauseEntityTickInStoppedTime(this);
		boolean targetStoppedTimeFrozen = TimeStasisHandler.isEntityStopped(target);
		// The active age is not advanced here, so pulses and the 120-tick limit are postponed by
		// every frozen update.
		if (stoppedTimeFrozen || targetStoppedTimeFrozen) {
			this.rootTarget(target);
			this.freezeVisualTimelineOneTick();
			return;
		}

		super.m_8119_();
		// Moves the prison back to the anchor after the base update, so it cannot drift.
		this.m_6034_(this.anchorX, this.anchorY, this.anchorZ);
		this.rootTarget(target);
		int age = this.activeAge() + 1;
		this.f_19804_.m_135381_(DATA_ACTIVE_AGE, age);
		// Age minus 12 must be a multiple of 40, giving ages 12, 52, 92 and so on.
		if (age >= FIRST_AMBIENT_SOUND_TICK && ((age - FIRST_AMBIENT_SOUND_TICK) % AMBIENT_SOUND_INTERVAL_TICKS) == 0) {
			Vec3 center = this.sphereCenter();
			server.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_, SoundEvents.f_11822_,
					SoundSource.NEUTRAL, 0.20F, 0.68F);
		}
		if (age >= this.nextPulseActiveTick) {
			// Catches up in one go if several intervals were skipped: with age 65 and a next pulse
			// of 20 it moves to 80, and only one pulse fires.
			while (this.nextPulseActiveTick <= age) {
				this.nextPulseActiveTick += PULSE_INTERVAL_TICKS;
			}
			this.applyDrowningPressure(target);
			// Either damage step can end the prison, so each is followed by an activity check
			// before anything else is done.
			if (!this.isPrisonActive()) return;
			this.applyPrisonDamage(server, STRUGGLE_DAMAGE, HitKind.STRUGGLE, Vec3.f_82478_, ReleaseReason.DRAINED);
			if (!this.isPrisonActive()) return;
		}
		// A prison that still has health at age 120 is released as DRAINED.
		if (age >= MAX_ACTIVE_TICKS) {
			this.beginRelease(ReleaseReason.DRAINED);
		}
	}

	/**
	 * Release-phase update: frozen time pushes the state start forward, so the release animation
	 * and its 14 or 18 tick lifetime both pause.
	 */
	private void tickReleased(ServerLevel server) {
		if (TimeStasisHandler.pauseEntityTickInStoppedTime(this)) {
			this.freezeVisualTimelineOneTick();
			return;
		}
		super.m_8119_();
		if (this.stateAge(0.0F) >= this.releaseLifetimeTicks()) this.m_146870_();
	}

	/**
	 * Targets that pass the MobEffectUtil check take no drowning damage; others get f_19802_
	 * zeroed and then take 4 damage from a level-provided damage source.
	 */
	private void applyDrowningPressure(LivingEntity target) {
		if (MobEffectUtil.m_19588_(target)) return;
		target.f_19802_ = 0;
		target.m_6469_(this.m_9236_().m_269111_().m_269063_(), DROWNING_DAMAGE);
	}

	/**
	 * Runs every active update and also in frozen time, so the target never stays moved, sped up
	 * or aiming at anything for more than one update.
	 */
	private void rootTarget(LivingEntity target) {
		target.m_8127_();
		target.m_5810_();
		WaterPrisonHandler.establishControlMarker(this, target);
		double dx = target.m_20185_() - this.anchorX;
		double dy = target.m_20186_() - this.anchorY;
		double dz = target.m_20189_() - this.anchorZ;
		// Players over the threshold are teleported through their connection, keeping their own
		// rotation; everyone else, and players already within it, gets a direct position set.
		if (target instanceof ServerPlayer player && dx * dx + dy * dy + dz * dz > ROOT_EPSILON_SQR) {
			player.f_8906_.m_9774_(this.anchorX, this.anchorY, this.anchorZ, target.m_146908_(), target.m_146909_());
		} else {
			target.m_6034_(this.anchorX, this.anchorY, this.anchorZ);
		}
		target.m_20256_(Vec3.f_82478_);
		target.f_19789_ = 0.0F;
		target.f_19864_ = true;
		if (target instanceof Mob mob) {
			// Captured only once per prison, and the flag is saved to NBT, so the forced no-AI
			// value set just below is never recorded as the original.
			if (!this.mobAiStateCaptured) {
				this.mobAiStateCaptured = true;
				this.mobWasNoAi = mob.m_21525_();
				// Another active prison on the same mob already holds the original value.
				if (this.m_9236_() instanceof ServerLevel server) {
					for (WaterPrisonEntity holder : WaterPrisonHandler.activePrisonsForTarget(server, this.targetUuid)) {
						if (holder != this && holder.mobAiStateCaptured) this.mobWasNoAi = holder.mobWasNoAi;
					}
				}
			}
			// These mob calls repeat on every rooting pass, so anything that changed them in
			// between is overwritten again.
			mob.m_21557_(true);
			mob.m_6710_(null);
			mob.m_21561_(false);
			mob.m_21573_().m_26573_();
			if (mob instanceof Creeper creeper) {
				creeper.m_20088_().m_135381_(Creeper.f_32275_, false);
				creeper.m_32283_(-1);
			}
		}
	}

	/**
	 * Moving both recorded times forward by one keeps the ages derived from them unchanged while
	 * game time runs on: start 1000 at time 1010 gives age 10, and start 1001 at 1011 still gives
	 * 10. Values of -1 are left alone.
	 */
	private void freezeVisualTimelineOneTick() {
		long stateStart = this.stateStartGameTime();
		if (stateStart >= 0L) this.f_19804_.m_135381_(DATA_STATE_START_GAME_TIME, stateStart + 1L);
		long lastHit = this.lastHitGameTime();
		if (lastHit >= 0L) this.f_19804_.m_135381_(DATA_LAST_HIT_GAME_TIME, lastHit + 1L);
	}

	@Nullable
	private LivingEntity resolveServerTarget(ServerLevel server) {
		if (this.targetUuid == null) return null;
		if (this.cachedTarget != null && !this.cachedTarget.m_213877_()
				&& this.cachedTarget.m_9236_() == server && this.targetUuid.equals(this.cachedTarget.m_20148_())) {
			this.f_19804_.m_135381_(DATA_TARGET_ENTITY_ID, this.cachedTarget.m_19879_());
			this.targetResolveGraceTicks = 0;
			return this.cachedTarget;
		}
		Entity entity = server.m_8791_(this.targetUuid);
		if (entity instanceof LivingEntity living) {
			this.cachedTarget = living;
			this.f_19804_.m_135381_(DATA_TARGET_ENTITY_ID, living.m_19879_());
			this.targetResolveGraceTicks = 0;
			return living;
		}
		return null;
	}

	@Nullable
	public LivingEntity target() {
		if (!this.m_9236_().f_46443_ && this.m_9236_() instanceof ServerLevel server) {
			return this.resolveServerTarget(server);
		}
		Entity entity = this.m_9236_().m_6815_(this.f_19804_.m_135370_(DATA_TARGET_ENTITY_ID));
		return entity instanceof LivingEntity living ? living : null;
	}

	@Override
	public boolean m_6469_(@NotNull DamageSource source, float amount) {
		if (this.m_9236_().f_46443_) return this.isPrisonActive();
		if (!(this.m_9236_() instanceof ServerLevel server) || !this.isPrisonActive()
				|| amount <= 0.0F || !Float.isFinite(amount)) {
			return false;
		}
		Entity actor = SoulStateHandler.resolveDamageActor(source);
		boolean lightning = source.m_276093_(DamageTypes.f_268450_) || SpellDamageSourceHelper.isLightningSpell(source);
		if (actor != null && (this.targetUuid != null && this.targetUuid.equals(actor.m_20148_())
				|| WaterPrisonHandler.isImprisoned(actor))) {
			return false;
		}
		if (!lightning && !(actor instanceof LivingEntity)) return false;
		if (actor instanceof LivingEntity living && !this.isOutsideSphere(living)) return false;

		// The direct entity, such as a projectile, wins over the actor when both exist.
		Vec3 incoming = this.incomingDirection(actor, source.m_7640_());
		float applied = lightning ? amount * 2.0F : amount;
		this.applyPrisonDamage(server, applied, lightning ? HitKind.LIGHTNING : HitKind.NORMAL, incoming,
				lightning ? ReleaseReason.LIGHTNING_BROKEN : ReleaseReason.BROKEN);
		return true;
	}

	/**
	 * Measured from the actor's mid-height to the sphere center against 78% of the radius: with
	 * radius 1.35 the limit is about 1.053 blocks, so an actor 1.0 block from the center cannot
	 * damage the sphere.
	 */
	private boolean isOutsideSphere(LivingEntity actor) {
		Vec3 center = this.sphereCenter();
		Vec3 actorCenter = actor.m_20182_().m_82520_(0.0D, actor.m_20206_() * 0.5D, 0.0D);
		double minimum = this.sphereRadius() * 0.78D;
		return actorCenter.m_82557_(center) >= minimum * minimum;
	}

	/**
	 * Uses the center of the origin's bounding box; with no origin or a zero-length offset it
	 * returns straight up.
	 */
	private Vec3 incomingDirection(@Nullable Entity actor, @Nullable Entity direct) {
		Entity origin = direct != null ? direct : actor;
		if (origin == null) return new Vec3(0.0D, 1.0D, 0.0D);
		Vec3 from = origin.m_20191_().m_82399_();
		Vec3 direction = from.m_82546_(this.sphereCenter());
		return direction.m_82556_() < 1.0E-10D ? new Vec3(0.0D, 1.0D, 0.0D) : direction.m_82541_();
	}

	/**
	 * Health is clamped at zero, e.g. 10 health hit for 15 becomes 0. Every applied hit records
	 * its time, sequence, kind and direction for the client, and the caller chooses the reason
	 * used if this hit empties the pool.
	 */
	private void applyPrisonDamage(ServerLevel server, float amount, HitKind kind, Vec3 direction,
			ReleaseReason releaseReason) {
		if (!this.isPrisonActive() || amount <= 0.0F) return;
		float next = Math.max(0.0F, this.health() - amount);
		this.f_19804_.m_135381_(DATA_HEALTH, next);
		this.f_19804_.m_135381_(DATA_LAST_HIT_GAME_TIME, server.m_46467_());
		this.f_19804_.m_135381_(DATA_HIT_SEQUENCE, this.hitSequence() + 1);
		this.f_19804_.m_135381_(DATA_LAST_HIT_KIND, kind.networkId());
		this.setLastHitDirection(direction);
		this.playHitFeedback(server, kind);
		if (next <= 0.0F) this.beginRelease(releaseReason);
	}

	/**
	 * Marks the bolt through WaterPrisonHandler under the target's UUID before the prison takes
	 * double the bolt's damage, e.g. 5 becomes 10. Bolts with zero damage, or any bolt on an
	 * inactive prison, are ignored.
	 */
	public void m_8038_(@NotNull ServerLevel server, @NotNull LightningBolt lightning) {
		if (!this.isPrisonActive() || lightning.getDamage() <= 0.0F) return;
		WaterPrisonHandler.markVanillaLightningAbsorbed(lightning, this.targetUuid);
		Vec3 direction = lightning.m_20191_().m_82399_().m_82546_(this.sphereCenter());
		if (direction.m_82556_() < 1.0E-10D) direction = new Vec3(0.0D, 1.0D, 0.0D);
		this.applyPrisonDamage(server, lightning.getDamage() * 2.0F, HitKind.LIGHTNING, direction,
				ReleaseReason.LIGHTNING_BROKEN);
	}

	/**
	 * Only NORMAL and LIGHTNING hits play a sound here; struggle pulses are silent.
	 */
	private void playHitFeedback(ServerLevel server, HitKind kind) {
		Vec3 center = this.sphereCenter();
		if (kind == HitKind.LIGHTNING) {
			server.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_,
					SoundEvents.f_12089_, SoundSource.NEUTRAL, 0.72F, 1.65F);
		} else if (kind == HitKind.NORMAL) {
			server.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_,
					SoundEvents.f_12277_, SoundSource.NEUTRAL, 0.44F, 1.18F);
		}
	}

	/**
	 * One-way switch out of ACTIVE: client calls, repeat calls, null and ACTIVE itself are
	 * ignored. It resets the state start so tickReleased can time the release phase, and it frees
	 * the target right away rather than when the entity is later removed.
	 */
	public void beginRelease(ReleaseReason reason) {
		if (this.m_9236_().f_46443_ || !this.isPrisonActive()
				|| reason == null || reason == ReleaseReason.ACTIVE) return;
		this.f_19804_.m_135381_(DATA_RELEASE_REASON, reason.networkId());
		this.f_19804_.m_135381_(DATA_STATE_START_GAME_TIME, this.m_9236_().m_46467_());
		this.restoreTargetControl();
		if (this.m_9236_() instanceof ServerLevel server) {
			Vec3 center = this.sphereCenter();
			if (reason == ReleaseReason.LIGHTNING_BROKEN) {
				server.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_,
						SoundEvents.f_12090_, SoundSource.NEUTRAL, 0.68F, 1.75F);
			} else {
				server.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_,
						SoundEvents.f_12278_, SoundSource.NEUTRAL,
						reason == ReleaseReason.DRAINED ? 0.62F : 0.82F,
						reason == ReleaseReason.DRAINED ? 0.72F : 1.08F);
			}
		}
	}

	/**
	 * Skips the release phase, but still gives target control back before removal.
	 */
	public void discardImmediately() {
		this.restoreTargetControl();
		this.m_146870_();
	}

	/**
	 * A removed prison counts as inactive even if its synched reason still says ACTIVE.
	 */
	public boolean isPrisonActive() {
		return !this.m_213877_() && this.releaseReason() == ReleaseReason.ACTIVE;
	}

	public float health() {
		return this.f_19804_.m_135370_(DATA_HEALTH);
	}

	/**
	 * Clamped share of MAX_HEALTH, e.g. 45 health gives 0.5.
	 */
	public float healthFraction() {
		return Mth.m_14036_(this.health() / MAX_HEALTH, 0.0F, 1.0F);
	}

	public float sphereRadius() {
		return this.f_19804_.m_135370_(DATA_SPHERE_RADIUS);
	}

	public float centerOffsetY() {
		return this.f_19804_.m_135370_(DATA_CENTER_OFFSET_Y);
	}

	public Vec3 sphereCenter() {
		return this.m_20182_().m_82520_(0.0D, this.centerOffsetY(), 0.0D);
	}

	public int activeAge() {
		return this.f_19804_.m_135370_(DATA_ACTIVE_AGE);
	}

	public int visualSeed() { return this.f_19804_.m_135370_(DATA_VISUAL_SEED); }
	public long stateStartGameTime() { return this.f_19804_.m_135370_(DATA_STATE_START_GAME_TIME); }

	/**
	 * Ticks since the current state began plus the partial tick, never negative; while the start
	 * is unset it falls back to the active age.
	 */
	public float stateAge(float partialTick) {
		long start = this.stateStartGameTime();
		if (start < 0L) return Math.max(0.0F, this.activeAge() + partialTick);
		return Math.max(0.0F, (float)(this.m_9236_().m_46467_() - start) + partialTick);
	}

	public long lastHitGameTime() {
		return this.f_19804_.m_135370_(DATA_LAST_HIT_GAME_TIME);
	}

	public int hitSequence() {
		return this.f_19804_.m_135370_(DATA_HIT_SEQUENCE);
	}

	public HitKind lastHitKind() {
		return HitKind.fromNetworkId(this.f_19804_.m_135370_(DATA_LAST_HIT_KIND));
	}

	public Vec3 lastHitDirection() {
		return new Vec3(this.f_19804_.m_135370_(DATA_LAST_HIT_DIR_X),
				this.f_19804_.m_135370_(DATA_LAST_HIT_DIR_Y), this.f_19804_.m_135370_(DATA_LAST_HIT_DIR_Z));
	}

	/**
	 * Stores a unit vector; a null or near-zero input is stored as the zero vector.
	 */
	private void setLastHitDirection(Vec3 direction) {
		Vec3 safe = direction == null || direction.m_82556_() < 1.0E-10D
				? Vec3.f_82478_ : direction.m_82541_();
		this.f_19804_.m_135381_(DATA_LAST_HIT_DIR_X, (float)safe.f_82479_);
		this.f_19804_.m_135381_(DATA_LAST_HIT_DIR_Y, (float)safe.f_82480_);
		this.f_19804_.m_135381_(DATA_LAST_HIT_DIR_Z, (float)safe.f_82481_);
	}

	public ReleaseReason releaseReason() {
		return ReleaseReason.fromNetworkId(this.f_19804_.m_135370_(DATA_RELEASE_REASON));
	}

	/**
	 * ACTIVE returns Integer.MAX_VALUE, so a stateAge comparison can never end an active prison.
	 */
	public int releaseLifetimeTicks() {
		return switch (this.releaseReason()) {
			case ACTIVE -> Integer.MAX_VALUE;
			case DRAINED -> DRAINED_RELEASE_TICKS;
			case BROKEN -> BROKEN_RELEASE_TICKS;
			case LIGHTNING_BROKEN -> LIGHTNING_RELEASE_TICKS;
		};
	}

	@Nullable
	public UUID targetUuid() {
		return this.targetUuid;
	}

	@Nullable
	public UUID casterUuid() {
		return this.casterUuid;
	}

	/**
	 * Both of these follow the activity state, so a released sphere stops reporting true.
	 */
	@Override
	public boolean m_6087_() {
		return this.isPrisonActive();
	}

	@Override
	public boolean m_6097_() {
		return this.isPrisonActive();
	}

	@Override
	public boolean m_6094_() {
		return false;
	}

	@Override
	public boolean m_5829_() {
		return false;
	}

	@Override
	public float m_6143_() {
		return 0.05F;
	}

	/**
	 * A cube around the sphere center, not the feet, with a radius of at least 0.1: radius 1.35,
	 * offset 0.9 and feet at y 64 span y 63.55 to 66.25.
	 */
	@Override
	protected AABB m_142242_() {
		double radius = Math.max(0.1D, this.sphereRadius());
		double centerY = this.m_20186_() + this.centerOffsetY();
		return new AABB(this.m_20185_() - radius, centerY - radius, this.m_20189_() - radius,
				this.m_20185_() + radius, centerY + radius, this.m_20189_() + radius);
	}

	@Override
	public void m_7350_(@NotNull EntityDataAccessor<?> accessor) {
		super.m_7350_(accessor);
		// Radius and offset arrive by sync after construction, so the box is rebuilt when either
		// changes, otherwise it would keep the default size.
		if (accessor == DATA_SPHERE_RADIUS || accessor == DATA_CENTER_OFFSET_Y) {
			this.m_20011_(this.m_142242_());
		}
	}

	@Override
	public void m_142687_(@NotNull Entity.RemovalReason reason) {
		// A prison unloaded with its chunk comes back with its saved state and keeps control;
		// every other removal releases the target.
		if (reason != Entity.RemovalReason.UNLOADED_TO_CHUNK) {
			this.restoreTargetControl();
		}
		super.m_142687_(reason);
	}

	@Override
	protected void m_7378_(@NotNull CompoundTag tag) {
		if (tag.m_128403_("target")) this.targetUuid = tag.m_128342_("target");
		if (tag.m_128403_("caster")) this.casterUuid = tag.m_128342_("caster");
		this.anchorX = tag.m_128441_("anchor_x") ? tag.m_128459_("anchor_x") : this.m_20185_();
		this.anchorY = tag.m_128441_("anchor_y") ? tag.m_128459_("anchor_y") : this.m_20186_();
		this.anchorZ = tag.m_128441_("anchor_z") ? tag.m_128459_("anchor_z") : this.m_20189_();
		this.f_19804_.m_135381_(DATA_RELEASE_REASON, tag.m_128441_("release_reason")
				? tag.m_128445_("release_reason") : ReleaseReason.ACTIVE.networkId());
		this.f_19804_.m_135381_(DATA_STATE_START_GAME_TIME, tag.m_128441_("state_start_game_time")
				? tag.m_128454_("state_start_game_time") : this.m_9236_().m_46467_());
		this.f_19804_.m_135381_(DATA_VISUAL_SEED, nonZeroSeed(tag.m_128451_("visual_seed")));
		this.f_19804_.m_135381_(DATA_TARGET_ENTITY_ID, tag.m_128451_("target_entity_id"));
		this.f_19804_.m_135381_(DATA_HEALTH, Mth.m_14036_(tag.m_128441_("health") ? tag.m_128457_("health") : MAX_HEALTH, 0.0F, MAX_HEALTH));
		this.f_19804_.m_135381_(DATA_SPHERE_RADIUS, Mth.m_14036_(tag.m_128441_("sphere_radius") ? tag.m_128457_("sphere_radius") : 1.45F, 1.15F, 1.75F));
		this.f_19804_.m_135381_(DATA_CENTER_OFFSET_Y, Mth.m_14036_(tag.m_128441_("center_offset_y") ? tag.m_128457_("center_offset_y") : 0.90F, 0.65F, 1.25F));
		this.f_19804_.m_135381_(DATA_ACTIVE_AGE, Mth.m_14045_(tag.m_128451_("active_age"), 0, MAX_ACTIVE_TICKS));
		this.f_19804_.m_135381_(DATA_LAST_HIT_GAME_TIME, tag.m_128441_("last_hit_game_time")
				? tag.m_128454_("last_hit_game_time") : -1L);
		this.f_19804_.m_135381_(DATA_HIT_SEQUENCE, Math.max(0, tag.m_128451_("hit_sequence")));
		this.f_19804_.m_135381_(DATA_LAST_HIT_KIND, tag.m_128441_("last_hit_kind")
				? tag.m_128445_("last_hit_kind") : HitKind.NONE.networkId());
		this.f_19804_.m_135381_(DATA_LAST_HIT_DIR_X, tag.m_128457_("last_hit_dir_x"));
		this.f_19804_.m_135381_(DATA_LAST_HIT_DIR_Y, tag.m_128457_("last_hit_dir_y"));
		this.f_19804_.m_135381_(DATA_LAST_HIT_DIR_Z, tag.m_128457_("last_hit_dir_z"));
		// Without a saved value the next pulse is the next multiple of 20 above the age: age 65
		// gives (3 + 1) * 20 = 80.
		this.nextPulseActiveTick = tag.m_128441_("next_pulse_active_tick")
				? Math.max(PULSE_INTERVAL_TICKS, tag.m_128451_("next_pulse_active_tick"))
				: (this.activeAge() / PULSE_INTERVAL_TICKS + 1) * PULSE_INTERVAL_TICKS;
		this.mobAiStateCaptured = tag.m_128471_("mob_ai_state_captured");
		this.mobWasNoAi = tag.m_128471_("mob_was_no_ai");
		// 仍在囚禁时，释放时需还原目标控制；目标可能尚未加载，留出宽限时间。
		this.targetControlRestored = !this.isPrisonActive();
		this.targetResolveGraceTicks = this.isPrisonActive() ? LOAD_TARGET_GRACE_TICKS : 0;
	}

	@Override
	protected void m_7380_(@NotNull CompoundTag tag) {
		if (this.targetUuid != null) tag.m_128362_("target", this.targetUuid);
		if (this.casterUuid != null) tag.m_128362_("caster", this.casterUuid);
		tag.m_128347_("anchor_x", this.anchorX);
		tag.m_128347_("anchor_y", this.anchorY);
		tag.m_128347_("anchor_z", this.anchorZ);
		tag.m_128344_("release_reason", this.releaseReason().networkId());
		tag.m_128356_("state_start_game_time", this.stateStartGameTime());
		tag.m_128405_("visual_seed", this.visualSeed());
		tag.m_128405_("target_entity_id", this.f_19804_.m_135370_(DATA_TARGET_ENTITY_ID));
		tag.m_128350_("health", this.health());
		tag.m_128350_("sphere_radius", this.sphereRadius());
		tag.m_128350_("center_offset_y", this.centerOffsetY());
		tag.m_128405_("active_age", this.activeAge());
		tag.m_128405_("next_pulse_active_tick", this.nextPulseActiveTick);
		tag.m_128356_("last_hit_game_time", this.lastHitGameTime());
		tag.m_128405_("hit_sequence", this.hitSequence());
		tag.m_128344_("last_hit_kind", this.lastHitKind().networkId());
		tag.m_128379_("mob_ai_state_captured", this.mobAiStateCaptured);
		tag.m_128379_("mob_was_no_ai", this.mobWasNoAi);
		Vec3 hit = this.lastHitDirection();
		tag.m_128350_("last_hit_dir_x", (float)hit.f_82479_);
		tag.m_128350_("last_hit_dir_y", (float)hit.f_82480_);
		tag.m_128350_("last_hit_dir_z", (float)hit.f_82481_);
	}

	@Override
	public void writeSpawnData(FriendlyByteBuf buffer) {
		buffer.writeBoolean(this.targetUuid != null);
		if (this.targetUuid != null) buffer.m_130077_(this.targetUuid);
		buffer.writeBoolean(this.casterUuid != null);
		if (this.casterUuid != null) buffer.m_130077_(this.casterUuid);
		buffer.writeDouble(this.anchorX);
		buffer.writeDouble(this.anchorY);
		buffer.writeDouble(this.anchorZ);
	}

	@Override
	public void readSpawnData(FriendlyByteBuf buffer) {
		this.targetUuid = buffer.readBoolean() ? buffer.m_130259_() : null;
		this.casterUuid = buffer.readBoolean() ? buffer.m_130259_() : null;
		this.anchorX = buffer.readDouble();
		this.anchorY = buffer.readDouble();
		this.anchorZ = buffer.readDouble();
	}

	@Override
	@NotNull
	public Packet<ClientGamePacketListener> m_5654_() {
		return NetworkHooks.getEntitySpawningPacket(this);
	}

	/**
	 * Server-only and done once. A stale cached target is looked up again by UUID, and if none is
	 * found it returns without setting the guard, so a later call can try again. The control
	 * marker is always released, but the mob's no-AI flag is restored only by the last active
	 * prison holding it. A time-stopped mob hands the original value to TimeStasisHandler instead
	 * of having it set directly.
	 */
	private void restoreTargetControl() {
		if (this.m_9236_().f_46443_ || this.targetControlRestored) return;
		LivingEntity target = this.cachedTarget;
		if ((target == null || target.m_213877_() || target.m_9236_() != this.m_9236_())
				&& this.m_9236_() instanceof ServerLevel server && this.targetUuid != null) {
			Entity resolved = server.m_8791_(this.targetUuid);
			if (resolved instanceof LivingEntity living) target = living;
		}
		if (target == null) return;
		WaterPrisonHandler.releaseControlMarker(this, target);
		if (target instanceof Mob mob && this.mobAiStateCaptured && !this.hasOtherActivePrison()) {
			if (TimeStasisHandler.isEntityStopped(mob)) {
				TimeStasisHandler.overrideFrozenMobNoAiRestore(mob, this.mobWasNoAi);
			} else {
				mob.m_21557_(this.mobWasNoAi);
			}
		}
		this.targetControlRestored = true;
	}

	/**
	 * Linear scan over the entities returned by the server level, looking for another active
	 * prison on the same target UUID.
	 */
	private boolean hasOtherActivePrison() {
		if (!(this.m_9236_() instanceof ServerLevel server) || this.targetUuid == null) return false;
		for (Entity entity : server.m_8583_()) {
			if (entity instanceof WaterPrisonEntity prison && prison != this
					&& prison.isPrisonActive() && this.targetUuid.equals(prison.targetUuid())) {
				return true;
			}
		}
		return false;
	}

	private static int nonZeroSeed(int seed) { return seed == 0 ? NON_ZERO_SEED_FALLBACK : seed; }

	/**
	 * Byte ids are shared by sync and NBT; any unknown id reads back as ACTIVE.
	 */
	public enum ReleaseReason {
		ACTIVE(0), DRAINED(1), BROKEN(2), LIGHTNING_BROKEN(3);
		private final byte networkId;
		ReleaseReason(int networkId) { this.networkId = (byte) networkId; }
		public byte networkId() { return this.networkId; }
		public static ReleaseReason fromNetworkId(byte id) {
			for (ReleaseReason reason : values()) if (reason.networkId == id) return reason;
			return ACTIVE;
		}
	}

	/**
	 * Unknown ids read back as NONE, which plays no hit feedback.
	 */
	public enum HitKind {
		NONE(0), NORMAL(1), LIGHTNING(2), STRUGGLE(3);
		private final byte networkId;
		HitKind(int networkId) { this.networkId = (byte) networkId; }
		public byte networkId() { return this.networkId; }
		public static HitKind fromNetworkId(byte id) {
			for (HitKind kind : values()) if (kind.networkId == id) return kind;
			return NONE;
		}
	}
}
