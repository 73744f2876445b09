/*
 * Runs a server-side countermeasure in which a caster opens a short capture window, catches the
 * first incoming projectile whose path enters a cone in front of it, pins that projectile in place
 * and later throws it back. Four static concurrent maps track the live state: fields per level,
 * candidate projectiles per level, each owner's active field and the holding field of each
 * captured projectile. registerField and unregisterField keep these maps in step, and lookups drop
 * stale entries as they find them. A level tick in START re-pins held projectiles, prunes the
 * indexes and resolves projectile contacts in a fixed order, while END only re-pins. Impact events
 * act as a second capture path and cancel hits from held projectiles. Wandering cultivator NPCs
 * that know the spell get one chance roll per projectile, and a successful roll captures the
 * projectile and releases it straight away.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.SpellReflectionFieldEntity;
import com.teldavo.cultivation.entity.SpellReflectionGeometry;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractHurtingProjectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Server-side control of the spell reflection ability: opening capture windows, holding captured
 * projectiles and releasing them again.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class SpellReflectionHandler {
	/**
	 * Tick lengths at the standard 20 ticks per second: one second of window and three seconds of
	 * hold.
	 */
	public static final int WINDOW_TICKS = 20;
	public static final int MAX_HOLD_TICKS = 60;
	/**
	 * Base reach in blocks for insideCaptureSector, which adds up to 0.55 more for large
	 * projectiles.
	 */
	public static final double CAPTURE_RANGE = 3.0;
	/**
	 * Chance that an NPC reaction roll succeeds, checked at most once per NPC per projectile. A
	 * non-negative test override replaces it.
	 */
	public static final double NPC_REACTION_CHANCE = 0.35;

	/**
	 * Claim id passed to tryClaim and releaseClaim, so that other countermeasures treat a captured
	 * projectile as taken.
	 */
	private static final String COUNTERMEASURE_ID = "spell_reflection";
	/**
	 * Persistent-data key on a projectile. It holds a compound of NPC UUID strings mapped to true,
	 * which limits each NPC to one roll per projectile.
	 */
	private static final String NPC_ATTEMPTS_TAG = "teldavoCultivationSpellReflectionNpcAttempts";
	/**
	 * Minimum cosine between the caster's look and the direction to a point, which gives a cone
	 * with a 60-degree half angle.
	 */
	private static final double SECTOR_DOT_MINIMUM = 0.5;
	/**
	 * Forty coarse samples put 0.025 of the movement between samples. Twelve bisections then
	 * narrow a hit to 0.025/4096, about 6.1e-6 of the path.
	 */
	private static final int SECTOR_SWEEP_STEPS = 40;
	/**
	 * A held projectile may go missing for this many ticks before onControllerTick declares it
	 * lost, which happens once the counter exceeds 20.
	 */
	private static final int CAPTURE_RESOLVE_GRACE_TICKS = 20;
	/**
	 * Tolerance for comparing path fractions, so a block or barrier at the same point as the
	 * sector entry still counts as blocking it.
	 */
	private static final double CONTACT_EPSILON = 1.0E-7;

	/**
	 * Fields known per dimension. The cast path, onEntityJoin and every onControllerTick call
	 * refill it, and onLevelTick prunes removed or moved fields.
	 */
	private static final Map<ResourceKey<Level>, Set<SpellReflectionFieldEntity>> ACTIVE_FIELDS = new ConcurrentHashMap<>();
	/**
	 * Projectiles indexed when they join a level. Only those that passed isEntityProjectile at
	 * that moment are listed, and each tick start filters them again.
	 */
	private static final Map<ResourceKey<Level>, Set<Entity>> ACTIVE_PROJECTILES = new ConcurrentHashMap<>();
	/**
	 * Holds at most one field per owner UUID, and only for fields in an active phase. Removals
	 * pass the expected value, so a newer field for the same owner is not erased.
	 */
	private static final Map<UUID, SpellReflectionFieldEntity> ACTIVE_BY_OWNER = new ConcurrentHashMap<>();
	/**
	 * Maps a captured projectile's UUID to its holding field. An entry here pins the projectile,
	 * cancels its impacts and cancels damage it deals directly.
	 */
	private static final Map<UUID, SpellReflectionFieldEntity> CAPTURED_BY_PROJECTILE = new ConcurrentHashMap<>();
	/**
	 * A value of -1 means NPC_REACTION_CHANCE applies. The field is volatile because tests can set
	 * it from outside the tick.
	 */
	private static volatile double npcReactionChanceForGameTest = -1.0;

	private SpellReflectionHandler() {
	}

	/**
	 * Lock checks run before the active-field check, so a locked player who already has a field
	 * gets CASTER_LOCKED rather than ACTIVE.
	 */
	public static FailureReason preflightPlayer(ServerPlayer caster) {
		if (caster == null || !caster.m_6084_() || caster.m_213877_()
				|| SpiritLockHandler.isEntityLocked(caster)
				|| TimeStasisHandler.isEntityStopped(caster)
				|| WaterPrisonHandler.isImprisoned(caster)) {
			return FailureReason.CASTER_LOCKED;
		}
		if (activeField(caster) != null) {
			return FailureReason.ACTIVE;
		}
		return FailureReason.SUCCESS;
	}

	/**
	 * Player-facing wrapper around openWindow. showFailure prints nothing for SPAWN_REJECTED, so a
	 * failed spawn ends silently apart from the returned result.
	 */
	public static CastResult castPlayer(ServerPlayer caster) {
		FailureReason failure = preflightPlayer(caster);
		if (failure != FailureReason.SUCCESS) {
			showFailure(caster, failure);
			return CastResult.failure(failure);
		}
		CastResult result = openWindow(caster);
		if (result.success()) {
			caster.m_5661_(Component.m_237115_("message.teldavo_cultivation.spell_reflection.window_open"), true);
		} else {
			showFailure(caster, result.reason());
		}
		return result;
	}

	/**
	 * Uses the same gate as preflightPlayer but sends no messages, because NPCs have nowhere to
	 * show them.
	 */
	public static CastResult castNpc(WanderingCultivatorEntity caster) {
		if (caster == null || !caster.m_6084_() || caster.m_213877_()
				|| SpiritLockHandler.isEntityLocked(caster)
				|| TimeStasisHandler.isEntityStopped(caster)
				|| WaterPrisonHandler.isImprisoned(caster)) {
			return CastResult.failure(FailureReason.CASTER_LOCKED);
		}
		if (activeField(caster) != null) {
			return CastResult.failure(FailureReason.ACTIVE);
		}
		return openWindow(caster);
	}

	/**
	 * A talisman's (or a maid's) Spell Reflection: the same lock checks as an NPC cast, for any living
	 * body. The field draws its own visual seed and keeps its own window (the modifiers do not reach it).
	 */
	public static CastResult castTalisman(LivingEntity caster, int seed) {
		if (caster == null || !caster.m_6084_() || caster.m_213877_()
				|| SpiritLockHandler.isEntityLocked(caster)
				|| TimeStasisHandler.isEntityStopped(caster)
				|| WaterPrisonHandler.isImprisoned(caster)) {
			return CastResult.failure(FailureReason.CASTER_LOCKED);
		}
		if (activeField(caster) != null) {
			return CastResult.failure(FailureReason.ACTIVE);
		}
		return openWindow(caster);
	}

	public static CastResult castTalisman(LivingEntity caster, int seed, int durationMultiplier) {
		return castTalisman(caster, seed);
	}

	/**
	 * Fails with SPAWN_REJECTED when the caster is not in a ServerLevel, when entity creation
	 * returns null or when the level refuses the new entity. The field is registered only after it
	 * is added, so the maps never index an unspawned field.
	 */
	private static CastResult openWindow(LivingEntity caster) {
		if (!(caster.m_9236_() instanceof ServerLevel level)) {
			return CastResult.failure(FailureReason.SPAWN_REJECTED);
		}
		SpellReflectionFieldEntity field = ModEntities.SPELL_REFLECTION_FIELD.get().m_20615_(level);
		if (field == null) {
			return CastResult.failure(FailureReason.SPAWN_REJECTED);
		}
		// configure receives the caster and a fresh random int from the caster's random source.
		field.configure(caster, caster.m_217043_().m_188502_());
		if (!level.m_7967_(field)) {
			// The configured field is discarded so that a refused spawn leaves nothing behind.
			field.m_146870_();
			return CastResult.failure(FailureReason.SPAWN_REJECTED);
		}
		// Registering at once lets activeField find the field before its first tick, which blocks
		// a second cast in the same tick.
		registerField(level, field);
		level.m_6263_(null, caster.m_20185_(), caster.m_20186_(), caster.m_20189_(), SoundEvents.f_276532_,
				caster instanceof ServerPlayer ? SoundSource.PLAYERS : SoundSource.HOSTILE, 0.85F, 1.48F);
		level.m_8767_(ParticleTypes.f_123810_, caster.m_20185_(), caster.m_20188_() - 0.35D, caster.m_20189_(),
				18, 0.65D, 0.35D, 0.65D, 0.025D);
		return new CastResult(true, FailureReason.SUCCESS, field);
	}

	/**
	 * Re-casting while holding releases the captured projectile early. Returns true whenever the
	 * reflection is active so that the ordinary cast does not run.
	 */
	public static boolean tryHandlePlayerRecast(ServerPlayer caster) {
		// Returns true for every phase this method handles, including refusals. The caller must
		// then skip the ordinary cast, so a held projectile is never recast into a second window.
		SpellReflectionFieldEntity field = activeField(caster);
		if (field == null) {
			return false;
		}
		if (SpiritLockHandler.isEntityLocked(caster)
				|| TimeStasisHandler.isEntityStopped(caster)
				|| WaterPrisonHandler.isImprisoned(caster)) {
			showFailure(caster, FailureReason.CASTER_LOCKED);
			return true;
		}
		// The captured projectile is looked up only in HOLDING, because a WINDOW field has none.
		Entity captured = field.phase() == SpellReflectionFieldEntity.Phase.HOLDING
				? field.capturedProjectile(caster.m_284548_()) : null;
		// A projectile frozen by time stasis cannot be thrown, so the player gets the locked
		// message and the hold stays intact.
		if (captured != null && TimeStasisHandler.isEntityStopped(captured)) {
			showFailure(caster, FailureReason.CASTER_LOCKED);
			return true;
		}
		if (field.phase() == SpellReflectionFieldEntity.Phase.WINDOW) {
			caster.m_5661_(Component.m_237115_(
					"message.teldavo_cultivation.spell_reflection.awaiting_projectile"), true);
			return true;
		}
		if (field.phase() == SpellReflectionFieldEntity.Phase.HOLDING) {
			// Throws along the player's look. If release fails, onProjectileLost has already run,
			// and for a player that reopens the window.
			if (release(levelOf(caster), field, caster.m_20154_(),
					SpellReflectionFieldEntity.Phase.MANUAL_RELEASE)) {
				caster.m_5661_(Component.m_237115_(
						"message.teldavo_cultivation.spell_reflection.manual_release"), true);
			}
			return true;
		}
		// Any other active phase lets the ordinary cast go ahead.
		return false;
	}

	public static boolean isActive(LivingEntity caster) {
		return activeField(caster) != null;
	}

	/**
	 * Releases a held projectile along the player's look direction, or closes a window that has
	 * not captured anything yet.
	 */
	public static boolean releasePlayerChannel(ServerPlayer caster) {
		// Returns the release result when holding, true after closing an empty window, and false
		// when there is no field or it is in another phase.
		SpellReflectionFieldEntity field = activeField(caster);
		if (field == null) {
			return false;
		}
		if (field.phase() == SpellReflectionFieldEntity.Phase.HOLDING) {
			boolean released = release(caster.m_284548_(), field, caster.m_20154_(),
					SpellReflectionFieldEntity.Phase.MANUAL_RELEASE);
			if (released) {
				caster.m_5661_(Component.m_237115_(
						"message.teldavo_cultivation.spell_reflection.manual_release"), true);
			}
			return released;
		}
		if (field.phase() == SpellReflectionFieldEntity.Phase.WINDOW) {
			closeEmptyChannel(caster.m_284548_(), field);
			return true;
		}
		return false;
	}

	/**
	 * Aborts this player's channel, discarding a captured projectile instead of releasing it.
	 */
	public static void cancelPlayerChannel(ServerPlayer caster) {
		SpellReflectionFieldEntity field = activeField(caster);
		if (field == null) {
			return;
		}
		ServerLevel level = caster.m_284548_();
		Entity projectile = field.phase() == SpellReflectionFieldEntity.Phase.HOLDING
				? field.capturedProjectile(level) : null;
		// The terminal effect is centred on the held projectile when there is one, and otherwise
		// on the field.
		Vec3 origin = projectile == null ? field.m_20182_() : projectile.m_20182_();
		if (projectile != null) {
			// The mapping is removed before the discard so that hurt and impact cancellation no
			// longer refers to this projectile.
			CAPTURED_BY_PROJECTILE.remove(projectile.m_20148_(), field);
			projectile.m_146870_();
			level.m_8767_(ParticleTypes.f_123809_, origin.f_82479_, origin.f_82480_, origin.f_82481_,
					24, 0.32D, 0.32D, 0.32D, 0.035D);
			level.m_6263_(null, origin.f_82479_, origin.f_82480_, origin.f_82481_,
					SoundEvents.f_144050_, SoundSource.PLAYERS, 0.65F, 1.35F);
			field.beginTerminal(SpellReflectionFieldEntity.Phase.PROJECTILE_LOST, origin, Vec3.f_82478_);
			unregisterActiveOwner(field);
			return;
		}
		// Closing a window with nothing in it shows no effects, unlike the timeout path in
		// onEmptyWindow.
		closeEmptyChannel(level, field);
	}

	/**
	 * Does nothing outside WINDOW, so calling it again, or calling it on a holding field, cannot
	 * end a capture without releasing it.
	 */
	private static void closeEmptyChannel(ServerLevel level, SpellReflectionFieldEntity field) {
		if (field == null || field.phase() != SpellReflectionFieldEntity.Phase.WINDOW) {
			return;
		}
		field.beginTerminal(SpellReflectionFieldEntity.Phase.EMPTY, field.m_20182_(), Vec3.f_82478_);
		unregisterActiveOwner(field);
	}

	/**
	 * Returns the mapped field only if it is not removed, is in an active phase and shares the
	 * caster's level. Otherwise it removes the stale entry with a value check and returns null.
	 * For example, a field left behind in another dimension is dropped here.
	 */
	@Nullable
	public static SpellReflectionFieldEntity activeField(LivingEntity caster) {
		if (caster == null) {
			return null;
		}
		SpellReflectionFieldEntity field = ACTIVE_BY_OWNER.get(caster.m_20148_());
		if (field != null && !field.m_213877_() && field.isActivePhase()
				&& field.m_9236_() == caster.m_9236_()) {
			return field;
		}
		if (field != null) {
			ACTIVE_BY_OWNER.remove(caster.m_20148_(), field);
		}
		return null;
	}

	/**
	 * Registers the field again on every call, so the maps recover if onEntityJoin missed it or a
	 * level unload cleared them. While holding, it counts ticks in which the projectile is missing
	 * or no longer passes the alive check. When the projectile is present it resets that count,
	 * restores the map entry and re-pins the projectile.
	 */
	public static void onControllerTick(ServerLevel level, SpellReflectionFieldEntity field) {
		if (field == null || field.m_213877_()) {
			return;
		}
		registerField(level, field);
		if (field.phase() != SpellReflectionFieldEntity.Phase.HOLDING) {
			return;
		}
		Entity projectile = field.capturedProjectile(level);
		if (projectile == null || projectile.m_213877_() || !projectile.m_6084_()) {
			if (field.incrementMissingCapturedTicks() > CAPTURE_RESOLVE_GRACE_TICKS) {
				onProjectileLost(level, field);
			}
			return;
		}
		field.resetMissingCapturedTicks();
		CAPTURED_BY_PROJECTILE.put(projectile.m_20148_(), field);
		pauseCapturedProjectileTick(projectile);
	}

	/**
	 * Closes a window that timed out empty. The effects are placed 1.15 blocks along the owner's
	 * look from its m_146892_ point, or at the field itself when the owner cannot be found.
	 */
	public static void onEmptyWindow(ServerLevel level, SpellReflectionFieldEntity field) {
		if (field == null || field.phase() != SpellReflectionFieldEntity.Phase.WINDOW) {
			return;
		}
		LivingEntity owner = field.owner(level);
		Vec3 origin = owner == null ? field.m_20182_()
				: owner.m_146892_().m_82549_(owner.m_20154_().m_82490_(1.15));
		// beginTerminal returns false when the transition is refused, which keeps the sound,
		// particles and message from playing twice.
		if (!field.beginTerminal(SpellReflectionFieldEntity.Phase.EMPTY, origin, Vec3.f_82478_)) {
			return;
		}
		unregisterActiveOwner(field);
		level.m_6263_(null, origin.f_82479_, origin.f_82480_, origin.f_82481_, SoundEvents.f_12331_,
				SoundSource.PLAYERS, 0.55F, 0.72F);
		level.m_8767_(new BlockParticleOption(ParticleTypes.f_123814_, Blocks.f_49992_.m_49966_()),
				origin.f_82479_, origin.f_82480_, origin.f_82481_, 20, 0.75D, 0.35D, 0.35D, 0.025D);
		if (owner instanceof ServerPlayer player) {
			player.m_5661_(Component.m_237115_(
					"message.teldavo_cultivation.spell_reflection.empty"), true);
		}
	}

	/**
	 * Throws the projectile back toward the original shooter. If the projectile or the shooter is
	 * missing, it uses the captured velocity reversed instead, so (0, 0, 1.5) becomes (0, 0,
	 * -1.5). release then passes the direction through safeDirection.
	 */
	public static void autoRelease(ServerLevel level, SpellReflectionFieldEntity field) {
		if (field == null || field.phase() != SpellReflectionFieldEntity.Phase.HOLDING) {
			return;
		}
		Entity projectile = field.capturedProjectile(level);
		LivingEntity originalOwner = field.originalOwner(level);
		Vec3 fallback = field.originalVelocity().m_82490_(-1.0D);
		Vec3 direction = projectile == null || originalOwner == null
				? fallback : originalOwner.m_146892_().m_82546_(projectile.m_20182_());
		release(level, field, direction, SpellReflectionFieldEntity.Phase.AUTO_RELEASE);
	}

	/**
	 * Ignores terminal fields. Otherwise it discards any held projectile, because nobody is left
	 * to throw it, and ends the field in OWNER_LOST at the projectile's position or the field's.
	 */
	public static void onOwnerLost(ServerLevel level, SpellReflectionFieldEntity field) {
		if (field == null || field.isTerminalPhase()) {
			return;
		}
		Entity projectile = field.phase() == SpellReflectionFieldEntity.Phase.HOLDING
				? field.capturedProjectile(level) : null;
		if (projectile != null && !projectile.m_213877_()) {
			projectile.m_146870_();
		}
		if (projectile != null) {
			CAPTURED_BY_PROJECTILE.remove(projectile.m_20148_(), field);
		}
		Vec3 origin = projectile == null ? field.m_20182_() : projectile.m_20182_();
		field.beginTerminal(SpellReflectionFieldEntity.Phase.OWNER_LOST, origin, Vec3.f_82478_);
		unregisterActiveOwner(field);
		level.m_8767_(ParticleTypes.f_123759_, origin.f_82479_, origin.f_82480_, origin.f_82481_,
				12, 0.18D, 0.18D, 0.18D, 0.02D);
	}

	/**
	 * A player's field goes back to its window, so the player can still catch another projectile.
	 * Fields owned by anyone else end in PROJECTILE_LOST. The mapping is removed by the stored
	 * UUID because the projectile entity itself may be gone.
	 */
	private static void onProjectileLost(ServerLevel level, SpellReflectionFieldEntity field) {
		if (field == null || field.phase() != SpellReflectionFieldEntity.Phase.HOLDING) {
			return;
		}
		LivingEntity owner = field.owner(level);
		if (owner instanceof ServerPlayer) {
			UUID capturedId = field.capturedUuid();
			if (capturedId != null) {
				CAPTURED_BY_PROJECTILE.remove(capturedId, field);
			}
			field.resumeWindowAfterProjectileLost();
			return;
		}
		field.beginTerminal(SpellReflectionFieldEntity.Phase.PROJECTILE_LOST, field.m_20182_(), Vec3.f_82478_);
		unregisterActiveOwner(field);
	}

	/**
	 * Restores the flags and tick count saved at capture before ProjectileReflectionSupport
	 * relaunches the projectile with the original speed and acceleration magnitude. The mapping is
	 * removed first so that the projectile's hits are no longer cancelled. If the relaunch fails,
	 * the projectile is discarded and the field ends in PROJECTILE_LOST.
	 */
	private static boolean release(ServerLevel level, SpellReflectionFieldEntity field,
			Vec3 requestedDirection, SpellReflectionFieldEntity.Phase terminalPhase) {
		if (level == null || field == null || field.phase() != SpellReflectionFieldEntity.Phase.HOLDING) {
			return false;
		}
		LivingEntity caster = field.owner(level);
		Entity projectile = field.capturedProjectile(level);
		// A missing caster or projectile goes through onProjectileLost, which reopens a player's
		// window and ends any other field.
		if (caster == null || projectile == null || projectile.m_213877_()) {
			onProjectileLost(level, field);
			return false;
		}
		Vec3 direction = SpellReflectionGeometry.safeDirection(requestedDirection);
		Vec3 origin = projectile.m_20182_();
		CAPTURED_BY_PROJECTILE.remove(projectile.m_20148_(), field);
		projectile.canUpdate(field.originalCanUpdate());
		projectile.m_20242_(field.originalNoGravity());
		projectile.f_19794_ = field.originalNoPhysics();
		projectile.f_19797_ = field.capturedTickCount();
		if (!ProjectileReflectionSupport.release(projectile, caster, direction,
				field.originalSpeed(), field.originalAccelerationMagnitude())) {
			projectile.m_146870_();
			field.beginTerminal(SpellReflectionFieldEntity.Phase.PROJECTILE_LOST, origin, direction);
			unregisterActiveOwner(field);
			return false;
		}
		// Push the release point out of the caster's bounding box so the projectile does not hit them.
		Vec3 release = origin.m_82549_(direction.m_82490_(0.12D));
		AABB avoidCaster = caster.m_20191_().m_82400_(0.22D);
		for (int step = 0; step < 16 && avoidCaster.m_82390_(release); step++) {
			release = release.m_82549_(direction.m_82490_(0.25D));
		}
		projectile.m_6034_(release.f_82479_, release.f_82480_, release.f_82481_);
		projectile.f_19790_ = release.f_82479_;
		projectile.f_19791_ = release.f_82480_;
		projectile.f_19792_ = release.f_82481_;
		projectile.f_19812_ = true;
		projectile.f_19864_ = true;
		if (!field.beginTerminal(terminalPhase, origin, direction)) {
			return false;
		}
		unregisterActiveOwner(field);
		spawnReleaseFeedback(level, caster, origin, direction,
				terminalPhase == SpellReflectionFieldEntity.Phase.AUTO_RELEASE);
		return true;
	}

	/**
	 * Pins a captured projectile at its held position in front of the caster and freezes its
	 * ticking. Returns whether the projectile is currently held by a field.
	 */
	public static boolean pauseCapturedProjectileTick(Entity projectile) {
		if (projectile == null || projectile.m_213877_()) {
			return false;
		}
		final SpellReflectionFieldEntity field;
		if (projectile.m_9236_().f_46443_) {
			List<SpellReflectionFieldEntity> nearbyFields = projectile.m_9236_().m_6443_(
					SpellReflectionFieldEntity.class, projectile.m_20191_().m_82400_(5.0D),
					candidate -> candidate.phase() == SpellReflectionFieldEntity.Phase.HOLDING
							&& candidate.capturedEntityId() == projectile.m_19879_());
			field = nearbyFields.stream().min(Comparator.comparingInt(Entity::m_19879_)).orElse(null);
		} else {
			field = CAPTURED_BY_PROJECTILE.get(projectile.m_20148_());
		}
		if (field == null || field.m_213877_() || field.phase() != SpellReflectionFieldEntity.Phase.HOLDING) {
			return false;
		}
		LivingEntity owner;
		if (projectile.m_9236_() instanceof ServerLevel server) {
			owner = field.owner(server);
		} else {
			Entity rawOwner = projectile.m_9236_().m_6815_(field.ownerEntityId());
			owner = rawOwner instanceof LivingEntity living ? living : null;
		}
		if (owner == null) {
			return false;
		}
		// For the first six phase ticks, the position eases from the contact point toward the hold
		// point. At phaseAge 1, smoothStep(1/6) is about 0.074, and at phaseAge 3 it is 0.5.
		Vec3 held = SpellReflectionGeometry.heldPosition(owner, field.phaseAge());
		if (field.phaseAge() < 6) {
			double progress = smoothStep(field.phaseAge() / 6.0D);
			held = field.eventPosition().m_165921_(held, progress);
		}
		projectile.m_6034_(held.f_82479_, held.f_82480_, held.f_82481_);
		projectile.f_19790_ = held.f_82479_;
		projectile.f_19791_ = held.f_82480_;
		projectile.f_19792_ = held.f_82481_;
		projectile.canUpdate(false);
		projectile.m_20242_(true);
		projectile.m_20256_(Vec3.f_82478_);
		projectile.f_19797_ = field.capturedTickCount();
		// These three fields are zeroed as well, so that a hurting projectile carries no built-up
		// push while pinned.
		if (projectile instanceof AbstractHurtingProjectile hurting) {
			hurting.f_36813_ = 0.0D;
			hurting.f_36814_ = 0.0D;
			hurting.f_36815_ = 0.0D;
		}
		projectile.f_19812_ = true;
		projectile.f_19864_ = true;
		return true;
	}

	@SubscribeEvent
	public static void onEntityJoin(EntityJoinLevelEvent event) {
		if (event.getLevel().f_46443_ || !(event.getLevel() instanceof ServerLevel level)) {
			return;
		}
		Entity entity = event.getEntity();
		if (entity instanceof SpellReflectionFieldEntity field) {
			registerField(level, field);
		}
		if (ProjectileCountermeasureRules.isEntityProjectile(entity)) {
			ACTIVE_PROJECTILES.computeIfAbsent(level.m_46472_(), ignored -> ConcurrentHashMap.newKeySet()).add(entity);
		}
	}

	@SubscribeEvent
	public static void onEntityLeave(EntityLeaveLevelEvent event) {
		if (!(event.getLevel() instanceof ServerLevel level)) {
			return;
		}
		Entity entity = event.getEntity();
		if (entity instanceof SpellReflectionFieldEntity field) {
			if (field.phase() == SpellReflectionFieldEntity.Phase.HOLDING
					&& field.m_146911_() != Entity.RemovalReason.UNLOADED_TO_CHUNK) {
				Entity captured = field.capturedProjectile(level);
				if (captured != null && !captured.m_213877_()) {
					captured.m_146870_();
				}
			}
			unregisterField(level, field);
		}
		Set<Entity> projectiles = ACTIVE_PROJECTILES.get(level.m_46472_());
		if (projectiles != null) {
			projectiles.remove(entity);
		}
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onLevelTick(TickEvent.LevelTickEvent event) {
		if (event.level.f_46443_ || !(event.level instanceof ServerLevel level)) {
			return;
		}
		if (event.phase == TickEvent.Phase.END) {
			maintainCaptured(level);
			return;
		}
		maintainCaptured(level);
		Set<Entity> indexed = ACTIVE_PROJECTILES.computeIfAbsent(level.m_46472_(), ignored -> ConcurrentHashMap.newKeySet());
		indexed.removeIf(entity -> entity.m_213877_() || !entity.m_6084_() || entity.m_9236_() != level
				|| !ProjectileCountermeasureRules.isEntityProjectile(entity));
		List<Entity> projectiles = new ArrayList<>(indexed);
		projectiles.sort(Comparator.comparingInt(Entity::m_19879_));
		Set<SpellReflectionFieldEntity> tracked = ACTIVE_FIELDS.computeIfAbsent(level.m_46472_(), ignored -> ConcurrentHashMap.newKeySet());
		tracked.removeIf(field -> field.m_213877_() || field.m_9236_() != level);
		resolveCountermeasureContacts(level, projectiles, tracked);
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
	public static void onProjectileImpact(ProjectileImpactEvent event) {
		Entity projectile = event.getProjectile();
		if (pauseCapturedProjectileTick(projectile)) {
			event.setCanceled(true);
			return;
		}
		if (!(projectile.m_9236_() instanceof ServerLevel level)
				|| !(event.getRayTraceResult() instanceof EntityHitResult hit)
				|| !(hit.m_82443_() instanceof LivingEntity target)
				|| TimeStasisHandler.isEntityStopped(projectile)
				|| TimeStasisHandler.isEntityStopped(target)) {
			return;
		}
		SpellReflectionFieldEntity field = activeField(target);
		if (field == null && target instanceof WanderingCultivatorEntity npc) {
			// When the target is an NPC without a field, every reactive NPC near the projectile
			// gets a chance, not only the one that was hit.
			NpcSpellCaster.CastOutcome outcome = tryNpcReaction(level, projectile, false);
			if (outcome.success()) {
				event.setCanceled(true);
			}
			return;
		}
		if (field == null || field.phase() != SpellReflectionFieldEntity.Phase.WINDOW
				|| !insideCaptureSector(target, hit.m_82450_(), projectile)
				|| !Double.isFinite(firstUnblockedSectorContactFraction(level, target, projectile))) {
			return;
		}
		if (captureProjectile(level, field, projectile, hit.m_82450_())) {
			event.setCanceled(true);
		}
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onCapturedProjectileHurt(LivingHurtEvent event) {
		Entity direct = event.getSource().m_7640_();
		if (direct != null && CAPTURED_BY_PROJECTILE.containsKey(direct.m_20148_())) {
			event.setCanceled(true);
		}
	}

	/**
	 * Re-pins every held projectile that still exists, in entity-id order. Unlike
	 * onControllerTick, it does not count missing ticks.
	 */
	private static void maintainCaptured(ServerLevel level) {
		List<SpellReflectionFieldEntity> fields = ACTIVE_FIELDS.getOrDefault(level.m_46472_(), Set.of()).stream()
				.filter(field -> !field.m_213877_() && field.phase() == SpellReflectionFieldEntity.Phase.HOLDING)
				.sorted(Comparator.comparingInt(Entity::m_19879_))
				.toList();
		for (SpellReflectionFieldEntity field : fields) {
			Entity projectile = field.capturedProjectile(level);
			if (projectile != null && !projectile.m_213877_()) {
				CAPTURED_BY_PROJECTILE.put(projectile.m_20148_(), field);
				pauseCapturedProjectileTick(projectile);
			}
		}
	}

	/**
	 * Collects one candidate for each pairing of an open window with a projectile, and for each
	 * pairing of a nearby reactive NPC with a projectile. Windows whose owner is gone or fails the
	 * alive check are closed through onOwnerLost. Windows whose owner is in time stasis are
	 * skipped this tick.
	 */
	private static void resolveCountermeasureContacts(ServerLevel level, List<Entity> projectiles,
			Set<SpellReflectionFieldEntity> trackedFields) {
		List<CounterCandidate> candidates = new ArrayList<>();
		List<SpellReflectionFieldEntity> windows = trackedFields.stream()
				.filter(field -> field.phase() == SpellReflectionFieldEntity.Phase.WINDOW)
				.sorted(Comparator.comparingInt(Entity::m_19879_)).toList();
		for (SpellReflectionFieldEntity field : windows) {
			LivingEntity caster = field.owner(level);
			if (caster == null || !caster.m_6084_()) {
				onOwnerLost(level, field);
				continue;
			}
			if (TimeStasisHandler.isEntityStopped(caster)) {
				continue;
			}
			for (Entity projectile : projectiles) {
				addCandidate(level, candidates, field, null, caster, projectile);
			}
		}
		for (Entity projectile : projectiles) {
			if (projectile == null || projectile.m_213877_() || ProjectileCountermeasureRules.isProcessed(projectile)
					|| ProjectileCountermeasureRules.isMassImmune(projectile)
					|| TimeStasisHandler.isEntityStopped(projectile)) {
				continue;
			}
			for (WanderingCultivatorEntity npc : nearbyReactiveNpcs(level, projectile)) {
				addCandidate(level, candidates, null, npc, npc, projectile);
			}
		}
		// Earliest contact wins; ties are broken by entity ids so resolution is deterministic.
		candidates.sort(Comparator.comparingDouble(CounterCandidate::fraction)
				.thenComparingInt(contender -> contender.projectile().m_19879_())
				.thenComparingInt(CounterCandidate::contenderId));
		for (CounterCandidate candidate : candidates) {
			Entity projectile = candidate.projectile();
			// Candidates whose projectile was removed, was marked processed by an earlier
			// candidate or is frozen are skipped.
			if (projectile.m_213877_() || ProjectileCountermeasureRules.isProcessed(projectile)
					|| TimeStasisHandler.isEntityStopped(projectile)) {
				continue;
			}
			if (candidate.field() != null) {
				// A field that is no longer in WINDOW, for example because it captured earlier in
				// this loop, is passed over.
				if (candidate.field().phase() == SpellReflectionFieldEntity.Phase.WINDOW) {
					captureProjectile(level, candidate.field(), projectile, candidate.contact());
				}
			} else if (candidate.npc() != null) {
				attemptNpcCandidate(level, candidate.npc(), projectile, candidate.contact(), false);
			}
		}
	}

	/**
	 * The contact point lies at the returned fraction of the projectile's movement from its
	 * current position. Starting at (0, 64, 0) with movement (0, 0, 2) and fraction 0.25, the
	 * contact is (0, 64, 0.5).
	 */
	private static void addCandidate(ServerLevel level, List<CounterCandidate> candidates,
			@Nullable SpellReflectionFieldEntity field, @Nullable WanderingCultivatorEntity npc,
			LivingEntity caster, Entity projectile) {
		if (!ProjectileCountermeasureRules.canCounter(level, caster, projectile)
				|| TimeStasisHandler.isEntityStopped(projectile)) {
			return;
		}
		double fraction = firstUnblockedSectorContactFraction(level, caster, projectile);
		if (!Double.isFinite(fraction)) {
			return;
		}
		Vec3 start = projectile.m_20182_();
		Vec3 contact = start.m_165921_(start.m_82549_(projectile.m_20184_()), fraction);
		candidates.add(new CounterCandidate(projectile, fraction, contact, field, npc));
	}

	/**
	 * Scans the projectile's box stretched along its movement and grown by 3.5. It keeps NPCs that
	 * pass the alive check, are not frozen and know the reflection spell.
	 */
	private static List<WanderingCultivatorEntity> nearbyReactiveNpcs(ServerLevel level, Entity projectile) {
		Vec3 movement = projectile.m_20184_();
		AABB scan = projectile.m_20191_().m_82369_(movement).m_82400_(3.5D);
		return level.m_6443_(WanderingCultivatorEntity.class, scan,
				npc -> npc.m_6084_() && !TimeStasisHandler.isEntityStopped(npc)
						&& NpcSpellCaster.knows(npc, Spell.SPELL_REFLECTION));
	}

	/**
	 * The claim is taken last so that a failed check never leaves a claim behind, and it is given
	 * back if beginCapture refuses. Movement with a squared length below 1e-8, meaning a speed
	 * under 1e-4, cannot be captured.
	 */
	private static boolean captureProjectile(ServerLevel level, SpellReflectionFieldEntity field,
			Entity projectile, Vec3 contact) {
		if (field == null || field.phase() != SpellReflectionFieldEntity.Phase.WINDOW
				|| projectile == null || projectile.m_213877_()) {
			return false;
		}
		LivingEntity caster = field.owner(level);
		LivingEntity originalOwner = ProjectileCountermeasureRules.resolveLivingOwner(projectile, level);
		if (caster == null || originalOwner == null || TimeStasisHandler.isEntityStopped(caster)
				|| TimeStasisHandler.isEntityStopped(projectile)
				|| !ProjectileCountermeasureRules.canCounter(level, caster, projectile)
				|| projectile.m_20184_().m_82556_() < 1.0E-8
				|| !ProjectileCountermeasureRules.tryClaim(projectile, COUNTERMEASURE_ID)) {
			return false;
		}
		if (!field.beginCapture(projectile, originalOwner, contact)) {
			ProjectileCountermeasureRules.releaseClaim(projectile, COUNTERMEASURE_ID);
			return false;
		}
		CAPTURED_BY_PROJECTILE.put(projectile.m_20148_(), field);
		pauseCapturedProjectileTick(projectile);
		spawnCaptureFeedback(level, caster, contact);
		if (caster instanceof ServerPlayer player) {
			player.m_5661_(Component.m_237115_(
					"message.teldavo_cultivation.spell_reflection.captured"), true);
		}
		return true;
	}

	/**
	 * Sorts the candidates by contact fraction and then by NPC id, and returns the first
	 * successful outcome. Each candidate tried uses up that NPC's single roll for this projectile.
	 */
	private static NpcSpellCaster.CastOutcome tryNpcReaction(ServerLevel level, Entity projectile, boolean forceRoll) {
		NpcSpellCaster.CastOutcome failure = new NpcSpellCaster.CastOutcome(false, List.of());
		if (projectile == null || ProjectileCountermeasureRules.isProcessed(projectile)
				|| ProjectileCountermeasureRules.isMassImmune(projectile)) {
			return failure;
		}
		List<CounterCandidate> candidates = new ArrayList<>();
		for (WanderingCultivatorEntity npc : nearbyReactiveNpcs(level, projectile)) {
			addCandidate(level, candidates, null, npc, npc, projectile);
		}
		candidates.sort(Comparator.comparingDouble(CounterCandidate::fraction)
				.thenComparingInt(CounterCandidate::contenderId));
		for (CounterCandidate candidate : candidates) {
			NpcSpellCaster.CastOutcome outcome = attemptNpcCandidate(level, candidate.npc(), projectile,
					candidate.contact(), forceRoll);
			if (outcome.success()) {
				return outcome;
			}
		}
		return failure;
	}

	/**
	 * The attempt is recorded before the roll, so a failed roll still uses up the NPC's chance.
	 * With a chance of 0.35, a draw of 0.35 or more fails. forceRoll skips the draw entirely. On
	 * success, the first spawned field captures the projectile and throws it back at once. If the
	 * capture fails, onEmptyWindow closes the window that was just cast.
	 */
	private static NpcSpellCaster.CastOutcome attemptNpcCandidate(ServerLevel level,
			WanderingCultivatorEntity npc, Entity projectile, Vec3 contact, boolean forceRoll) {
		NpcSpellCaster.CastOutcome failure = new NpcSpellCaster.CastOutcome(false, List.of());
		if (npc == null || projectile == null || projectile.m_213877_()
				|| !NpcSpellCaster.knows(npc, Spell.SPELL_REFLECTION)
				|| !ProjectileCountermeasureRules.canCounter(level, npc, projectile)) {
			return failure;
		}
		// Each NPC gets a single reaction roll per projectile.
		CompoundTag attempts = projectile.getPersistentData().m_128469_(NPC_ATTEMPTS_TAG);
		String key = npc.m_20148_().toString();
		if (attempts.m_128471_(key)) {
			return failure;
		}
		attempts.m_128379_(key, true);
		projectile.getPersistentData().m_128365_(NPC_ATTEMPTS_TAG, attempts);
		double chance = npcReactionChanceForGameTest >= 0.0 ? npcReactionChanceForGameTest : NPC_REACTION_CHANCE;
		if (!forceRoll && npc.m_217043_().m_188500_() >= chance) {
			return failure;
		}
		LivingEntity originalOwner = ProjectileCountermeasureRules.resolveLivingOwner(projectile, level);
		NpcSpellCaster.CastOutcome outcome = NpcSpellCaster.castWithOutcome(npc,
				Spell.SPELL_REFLECTION, originalOwner);
		if (!outcome.success()) {
			return failure;
		}
		List<SpellReflectionFieldEntity> spawned = outcome.spawnedEntitiesOfType(SpellReflectionFieldEntity.class);
		if (spawned.isEmpty()) {
			return failure;
		}
		SpellReflectionFieldEntity field = spawned.get(0);
		if (!captureProjectile(level, field, projectile, contact)) {
			onEmptyWindow(level, field);
			return failure;
		}
		autoRelease(level, field);
		return outcome;
	}

	/**
	 * Computes the contact point the same way addCandidate does, but skips the nearby-NPC scan and
	 * forces the roll.
	 */
	public static NpcSpellCaster.CastOutcome tryNpcReactionForGameTest(WanderingCultivatorEntity npc, Entity projectile) {
		if (npc == null || !(npc.m_9236_() instanceof ServerLevel level)) {
			return new NpcSpellCaster.CastOutcome(false, List.of());
		}
		double fraction = projectile == null ? Double.NaN : firstUnblockedSectorContactFraction(level, npc, projectile);
		if (!Double.isFinite(fraction)) {
			return new NpcSpellCaster.CastOutcome(false, List.of());
		}
		Vec3 start = projectile.m_20182_();
		Vec3 contact = start.m_165921_(start.m_82549_(projectile.m_20184_()), fraction);
		return attemptNpcCandidate(level, npc, projectile, contact, true);
	}

	/**
	 * Any negative value returns to the default. Other values are clamped, so 1.7 becomes 1.0 and
	 * 0.2 stays 0.2.
	 */
	public static void setNpcReactionChanceForGameTest(double chance) {
		npcReactionChanceForGameTest = chance < 0.0 ? -1.0 : Mth.m_14008_(chance, 0.0, 1.0);
	}

	/**
	 * Fraction of the projectile's next movement at which it first enters the caster's capture
	 * sector, or NaN if it does not, or if a block or a sect barrier is reached first.
	 */
	private static double firstUnblockedSectorContactFraction(ServerLevel level, LivingEntity caster, Entity projectile) {
		// A block hit counts only when the path length exceeds CONTACT_EPSILON. With a capture
		// fraction of 0.4, a block at 0.35 gives NaN, while a block at 0.6 leaves 0.4 unchanged.
		// The sect barrier check follows the same rule.
		double captureFraction = firstSectorContactFraction(caster, projectile);
		if (!Double.isFinite(captureFraction)) {
			return Double.NaN;
		}
		Vec3 start = projectile.m_20182_();
		Vec3 end = start.m_82549_(projectile.m_20184_());
		HitResult solid = level.m_45547_(new ClipContext(start, end,
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, projectile));
		double pathLength = start.m_82554_(end);
		if (solid.m_6662_() == HitResult.Type.BLOCK && pathLength > CONTACT_EPSILON) {
			double solidFraction = start.m_82554_(solid.m_82450_()) / pathLength;
			if (solidFraction <= captureFraction + CONTACT_EPSILON) {
				return Double.NaN;
			}
		}
		LivingEntity projectileOwner = ProjectileCountermeasureRules.resolveLivingOwner(projectile, level);
		SectProtectionDomeHandler.BarrierHit barrier = SectProtectionDomeHandler.findProjectileBarrier(
				level, projectile, start, end, projectileOwner, 0.0D);
		if (barrier != null && barrier.fraction() <= captureFraction + CONTACT_EPSILON) {
			return Double.NaN;
		}
		return captureFraction;
	}

	/**
	 * Movement too small to matter, or movement that does not point toward the caster's m_146892_
	 * point, gives NaN. A projectile that starts inside the sector returns 0.
	 */
	private static double firstSectorContactFraction(LivingEntity caster, Entity projectile) {
		Vec3 start = projectile.m_20182_();
		Vec3 movement = projectile.m_20184_();
		if (movement.m_82556_() < 1.0E-8 || movement.m_82526_(caster.m_146892_().m_82546_(start)) <= 1.0E-8) {
			return Double.NaN;
		}
		Vec3 end = start.m_82549_(movement);
		if (insideCaptureSector(caster, start, projectile)) {
			return 0.0D;
		}
		// Coarse sweep along the path, then bisect the first step that enters the sector.
		double previous = 0.0D;
		for (int step = 1; step <= SECTOR_SWEEP_STEPS; step++) {
			double fraction = step / (double) SECTOR_SWEEP_STEPS;
			if (!insideCaptureSector(caster, start.m_165921_(end, fraction), projectile)) {
				previous = fraction;
				continue;
			}
			double low = previous;
			double high = fraction;
			for (int refinement = 0; refinement < 12; refinement++) {
				double middle = (low + high) * 0.5D;
				if (insideCaptureSector(caster, start.m_165921_(end, middle), projectile)) {
					high = middle;
				} else {
					low = middle;
				}
			}
			// high is always inside the sector. An entry between samples 9 and 10 (fractions 0.225
			// and 0.25) is narrowed to within about 6e-6 of the boundary.
			return high;
		}
		return Double.NaN;
	}

	/**
	 * Reach grows by 0.35 of the projectile's larger dimension, capped at 0.55. A projectile 0.25
	 * across reaches 3.0875, and one 2.0 across reaches 3.55. Points almost exactly at the centre
	 * are rejected so that the normalization never divides by zero.
	 */
	private static boolean insideCaptureSector(LivingEntity caster, Vec3 point, Entity projectile) {
		if (caster == null || point == null) {
			return false;
		}
		Vec3 fromCaster = point.m_82546_(caster.m_146892_());
		double reach = CAPTURE_RANGE + Math.min(0.55D, Math.max(projectile.m_20205_(),
				projectile.m_20206_()) * 0.35D);
		double distanceSqr = fromCaster.m_82556_();
		if (distanceSqr > reach * reach || distanceSqr < 1.0E-10) {
			return false;
		}
		Vec3 look = SpellReflectionGeometry.safeDirection(caster.m_20154_());
		return fromCaster.m_82490_(1.0D / Math.sqrt(distanceSqr)).m_82526_(look) >= SECTOR_DOT_MINIMUM;
	}

	@SubscribeEvent
	public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) {
			return;
		}
		SpellReflectionFieldEntity field = ACTIVE_BY_OWNER.get(player.m_20148_());
		if (field != null && field.m_9236_() instanceof ServerLevel level) {
			onOwnerLost(level, field);
		}
	}

	@SubscribeEvent
	public static void onLivingDeath(LivingDeathEvent event) {
		LivingEntity entity = event.getEntity();
		SpellReflectionFieldEntity field = ACTIVE_BY_OWNER.get(entity.m_20148_());
		if (field != null && field.m_9236_() instanceof ServerLevel level) {
			onOwnerLost(level, field);
		}
	}

	@SubscribeEvent
	public static void onLevelUnload(LevelEvent.Unload event) {
		if (!(event.getLevel() instanceof ServerLevel level)) {
			return;
		}
		Set<SpellReflectionFieldEntity> fields = ACTIVE_FIELDS.remove(level.m_46472_());
		if (fields != null) {
			for (SpellReflectionFieldEntity field : fields) {
				UUID owner = field.ownerUuid();
				if (owner != null) {
					ACTIVE_BY_OWNER.remove(owner, field);
				}
				UUID captured = field.capturedUuid();
				if (captured != null) {
					CAPTURED_BY_PROJECTILE.remove(captured, field);
				}
			}
		}
		ACTIVE_PROJECTILES.remove(level.m_46472_());
	}

	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		ACTIVE_FIELDS.clear();
		ACTIVE_PROJECTILES.clear();
		ACTIVE_BY_OWNER.clear();
		CAPTURED_BY_PROJECTILE.clear();
		npcReactionChanceForGameTest = -1.0;
	}

	/**
	 * Restores and discards every field in the level, strips the NPC attempt tag and claims from
	 * every entity, then removes every map entry that points into this level.
	 */
	public static void clearForGameTest(ServerLevel level) {
		if (level == null) {
			return;
		}
		List<SpellReflectionFieldEntity> fields = new ArrayList<>(
				ACTIVE_FIELDS.getOrDefault(level.m_46472_(), Set.of()));
		for (SpellReflectionFieldEntity field : fields) {
			clearFieldForGameTest(level, field);
		}
		for (Entity entity : level.m_8583_()) {
			entity.getPersistentData().m_128473_(NPC_ATTEMPTS_TAG);
			ProjectileCountermeasureRules.clearClaimForGameTest(entity);
			ProjectileReflectionSupport.clearForGameTest(entity);
		}
		ACTIVE_FIELDS.remove(level.m_46472_());
		ACTIVE_PROJECTILES.remove(level.m_46472_());
		ACTIVE_BY_OWNER.entrySet().removeIf(entry -> entry.getValue().m_9236_() == level);
		CAPTURED_BY_PROJECTILE.entrySet().removeIf(entry -> entry.getValue().m_9236_() == level);
		npcReactionChanceForGameTest = -1.0;
	}

	/**
	 * Unlike release, this puts back the original velocity and leaves the projectile where it is,
	 * then removes the field from the maps and discards it.
	 */
	public static void clearFieldForGameTest(ServerLevel level, @Nullable SpellReflectionFieldEntity field) {
		if (level == null || field == null) {
			return;
		}
		Entity projectile = field.capturedProjectile(level);
		if (projectile != null && !projectile.m_213877_()) {
			CAPTURED_BY_PROJECTILE.remove(projectile.m_20148_(), field);
			projectile.canUpdate(field.originalCanUpdate());
			projectile.m_20242_(field.originalNoGravity());
			projectile.f_19794_ = field.originalNoPhysics();
			projectile.f_19797_ = field.capturedTickCount();
			projectile.m_20256_(field.originalVelocity());
		}
		if (field.phase() == SpellReflectionFieldEntity.Phase.HOLDING) {
			field.beginTerminal(SpellReflectionFieldEntity.Phase.PROJECTILE_LOST, field.m_20182_(), Vec3.f_82478_);
		}
		unregisterField(level, field);
		if (!field.m_213877_()) {
			field.m_146870_();
		}
	}

	public static void resetOwnerForGameTest(@Nullable LivingEntity owner) {
		if (owner == null) {
			return;
		}
		SpellReflectionFieldEntity field = ACTIVE_BY_OWNER.get(owner.m_20148_());
		if (field != null && owner.m_9236_() instanceof ServerLevel level) {
			clearFieldForGameTest(level, field);
		}
	}

	/**
	 * Adds the field to its level's set. It records an owner entry only while the field is in an
	 * active phase, and that entry overwrites any earlier field of the same owner.
	 */
	private static void registerField(ServerLevel level, SpellReflectionFieldEntity field) {
		ACTIVE_FIELDS.computeIfAbsent(level.m_46472_(), ignored -> ConcurrentHashMap.newKeySet()).add(field);
		UUID owner = field.ownerUuid();
		if (owner != null && field.isActivePhase()) {
			ACTIVE_BY_OWNER.put(owner, field);
		}
	}

	/**
	 * Removes the field from its level's set, its owner entry and its captured-projectile entry,
	 * each removal checking the value so another field's entries survive.
	 */
	private static void unregisterField(ServerLevel level, SpellReflectionFieldEntity field) {
		Set<SpellReflectionFieldEntity> fields = ACTIVE_FIELDS.get(level.m_46472_());
		if (fields != null) {
			fields.remove(field);
		}
		unregisterActiveOwner(field);
		UUID captured = field.capturedUuid();
		if (captured != null) {
			CAPTURED_BY_PROJECTILE.remove(captured, field);
		}
	}

	private static void unregisterActiveOwner(SpellReflectionFieldEntity field) {
		UUID owner = field.ownerUuid();
		if (owner != null) {
			ACTIVE_BY_OWNER.remove(owner, field);
		}
	}

	/**
	 * Only ACTIVE and CASTER_LOCKED have messages; SUCCESS and SPAWN_REJECTED show nothing.
	 */
	private static void showFailure(ServerPlayer caster, FailureReason failure) {
		if (caster == null) {
			return;
		}
		if (failure == FailureReason.ACTIVE) {
			caster.m_5661_(Component.m_237115_(
					"message.teldavo_cultivation.spell_reflection.active"), true);
		} else if (failure == FailureReason.CASTER_LOCKED) {
			caster.m_5661_(Component.m_237115_(
					"message.teldavo_cultivation.spell_reflection.locked"), true);
		}
	}

	private static void spawnCaptureFeedback(ServerLevel level, LivingEntity caster, Vec3 contact) {
		level.m_8767_(ParticleTypes.f_123809_, contact.f_82479_, contact.f_82480_, contact.f_82481_, 26, 0.28D, 0.28D, 0.28D, 0.045D);
		level.m_8767_(ParticleTypes.f_123810_, contact.f_82479_, contact.f_82480_, contact.f_82481_, 12, 0.12D, 0.12D, 0.12D, 0.02D);
		level.m_6263_(null, contact.f_82479_, contact.f_82480_, contact.f_82481_, SoundEvents.f_144052_,
				caster instanceof ServerPlayer ? SoundSource.PLAYERS : SoundSource.HOSTILE, 0.9F, 1.65F);
	}

	/**
	 * The particle spread along each axis is 0.35 times that axis's direction component plus 0.08,
	 * so direction (1, 0, 0) spreads 0.43, 0.08 and 0.08. Automatic releases play at lower
	 * pitches.
	 */
	private static void spawnReleaseFeedback(ServerLevel level, LivingEntity caster, Vec3 origin,
			Vec3 direction, boolean automatic) {
		Vec3 safe = SpellReflectionGeometry.safeDirection(direction);
		level.m_8767_(ParticleTypes.f_123810_, origin.f_82479_, origin.f_82480_, origin.f_82481_, 34,
				Math.abs(safe.f_82479_) * 0.35D + 0.08D, Math.abs(safe.f_82480_) * 0.35D + 0.08D,
				Math.abs(safe.f_82481_) * 0.35D + 0.08D, 0.16D);
		level.m_6263_(null, origin.f_82479_, origin.f_82480_, origin.f_82481_, SoundEvents.f_11847_,
				caster instanceof ServerPlayer ? SoundSource.PLAYERS : SoundSource.HOSTILE, 0.95F,
				automatic ? 0.78F : 1.18F);
		level.m_6263_(null, origin.f_82479_, origin.f_82480_, origin.f_82481_, SoundEvents.f_144243_,
				caster instanceof ServerPlayer ? SoundSource.PLAYERS : SoundSource.HOSTILE, 0.75F,
				automatic ? 0.92F : 1.42F);
	}

	/**
	 * Returns 3t² − 2t³ with t clamped to [0, 1], so 0 maps to 0, 0.5 to 0.5 and 1 to 1.
	 */
	private static double smoothStep(double value) {
		double t = Mth.m_14008_(value, 0.0D, 1.0D);
		return t * t * (3.0D - 2.0D * t);
	}

	/**
	 * The cast assumes a server level. Its only caller here passes a ServerPlayer.
	 */
	private static ServerLevel levelOf(LivingEntity entity) { return (ServerLevel) entity.m_9236_(); }

	public enum FailureReason { SUCCESS, ACTIVE, CASTER_LOCKED, SPAWN_REJECTED }

	/**
	 * field is non-null only in results built by openWindow after a successful spawn.
	 */
	public record CastResult(boolean success, FailureReason reason, @Nullable SpellReflectionFieldEntity field) {
		private static CastResult failure(FailureReason reason) { return new CastResult(false, reason, null); }
	}

	/**
	 * In this class each candidate sets either field or npc. A candidate with neither gets
	 * Integer.MAX_VALUE as its contender id and sorts last among ties.
	 */
	private record CounterCandidate(Entity projectile, double fraction, Vec3 contact,
			@Nullable SpellReflectionFieldEntity field, @Nullable WanderingCultivatorEntity npc) {
		private int contenderId() {
			return field != null ? field.m_19879_() : npc == null ? Integer.MAX_VALUE : npc.m_19879_();
		}
	}
}
