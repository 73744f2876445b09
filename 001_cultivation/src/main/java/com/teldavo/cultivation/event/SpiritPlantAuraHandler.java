/*
 * Drives area effects from fully grown spirit plant crops that are not on a spirit field, in the
 * two dimensions accepted by isAuraDimension. Player ticks trigger staggered scans around each
 * player, and each qualifying plant is dispatched by its type to a handler that clears effects,
 * heals, feeds, damages, freezes or repels nearby entities. Static maps keyed by
 * dimension-qualified block position hold per-plant cooldowns, last pulse ticks and active snow
 * soul lotuses. Maps keyed by entity UUID hold the timed effects granted through the public
 * methods. A server tick steps active lotuses every ten ticks, and the change-target event cancels
 * targeting of protected entities.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.block.SpiritPlantCropBlock;
import com.teldavo.cultivation.cultivation.spiritplant.SpiritPlantType;
import com.teldavo.cultivation.registry.ModDimensions;
import com.teldavo.cultivation.registry.ModParticles;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class SpiritPlantAuraHandler {
	private static final int SCAN_INTERVAL_TICKS = 60;
	/**
	 * Half-size of the scan cube, so one scan visits 21 × 21 × 21 = 9261 positions.
	 */
	private static final int SCAN_RADIUS = 10;
	/**
	 * Upper size of each position map, enforced by ensureCapacity, which evicts the oldest
	 * inserted keys first.
	 */
	private static final int MAX_POSITION_ENTRIES = 4096;
	/**
	 * Position entries whose stored tick is more than 12000 ticks old are dropped by
	 * prunePositionMap.
	 */
	private static final int POSITION_ENTRY_TTL_TICKS = 12000;
	/**
	 * Expired timed effects stay in their map for 100 more ticks before pruneTimedEffectMap drops
	 * them. isTimedEffectActive removes them sooner whenever it reads one.
	 */
	private static final int TIMED_EFFECT_TTL_PADDING_TICKS = 100;
	private static final double PLANT_PARTICLE_Y = 0.7D;
	private static final double PLANT_PARTICLE_SPREAD = 0.3D;
	private static final double PLANT_PARTICLE_SPEED = 0.02D;
	private static final double CLEAR_HEART_RADIUS = 4.0D;
	/**
	 * 20 × 20 = 400 ticks. The cooldown is only marked when at least one harmful effect was
	 * removed.
	 */
	private static final int CLEAR_HEART_COOLDOWN_TICKS = 20 * 20;
	private static final double FLAME_PEPPER_RADIUS = 4.0D;
	private static final double SPRING_RETURN_RADIUS = 4.0D;
	private static final int SPRING_RETURN_COOLDOWN_TICKS = 15 * 20;
	private static final double SPRING_RETURN_HEAL_AMOUNT = 1.0D;
	private static final double WIND_FEATHER_RADIUS = 4.0D;
	private static final int WIND_FEATHER_COOLDOWN_TICKS = 20 * 20;
	private static final int WIND_FEATHER_SLOW_FALLING_TICKS = 10 * 20;
	private static final double BLOOD_GANODERMA_RADIUS = 3.0D;
	private static final float BLOOD_GANODERMA_MAGIC_DAMAGE = 1.0F;
	private static final double YOUTH_BLOOM_RADIUS = 4.0D;
	private static final int YOUTH_BLOOM_COOLDOWN_TICKS = 30 * 20;
	private static final int YOUTH_BLOOM_FOOD_AMOUNT = 1;
	private static final double YINYANG_FLOWER_RADIUS = 4.0D;
	private static final int YINYANG_FLOWER_COOLDOWN_TICKS = 15 * 20;
	/**
	 * Rolled separately for each living entity in range, so about one in four entities is
	 * affected.
	 */
	private static final double YINYANG_FLOWER_CHANCE = 0.25D;
	private static final int YINYANG_FLOWER_EFFECT_TICKS = 5 * 20;
	private static final double SNOW_SOUL_LOTUS_RADIUS = 3.0D;
	/**
	 * A lotus stays active for 80 ticks after its last refresh. Because pulses come at most every
	 * 60 ticks, it stays active without gaps while a player keeps scanning it.
	 */
	private static final int SNOW_SOUL_LOTUS_ACTIVE_TTL_TICKS = 4 * 20;
	private static final int SNOW_SOUL_LOTUS_FREEZE_STEP_INTERVAL_TICKS = 10;
	/**
	 * Each step adds 30 up to the 300-tick cap. At one step per 10 ticks, an entity starting at 0
	 * reaches the cap after 10 steps, or 100 ticks.
	 */
	private static final int SNOW_SOUL_LOTUS_FREEZE_INCREMENT = 30;
	private static final int SNOW_SOUL_LOTUS_MAX_FROZEN_TICKS = 15 * 20;
	/**
	 * A radius of 2 becomes a 5 × 5 × 5 cube of 125 positions in isProtectedFromUndeadTargeting,
	 * which is then trimmed to a sphere.
	 */
	private static final double NETHERWORLD_BLOOM_PROTECTION_RADIUS = 2.0D;
	private static final double NETHERWORLD_BLOOM_FLEE_RADIUS = 5.0D;
	private static final double NETHERWORLD_BLOOM_FLEE_DISTANCE = 8.0D;
	private static final double NETHERWORLD_BLOOM_FLEE_SPEED = 1.2D;
	private static final double NETHERWORLD_BLOOM_REPULSE_IMPULSE = 0.45D;

	/**
	 * Insertion-ordered maps let ensureCapacity evict the oldest key first. Putting a new value on
	 * an existing key keeps that key's original position.
	 */
	private static final Map<GlobalPos, Long> PLANT_COOLDOWNS = new LinkedHashMap<>();
	private static final Map<GlobalPos, Long> LAST_AURA_PULSE_TICK = new LinkedHashMap<>();
	private static final Map<GlobalPos, Long> ACTIVE_SNOW_SOUL_LOTUSES = new LinkedHashMap<>();
	/**
	 * Keyed by entity UUID. Each value holds the dimension where the effect was granted and its
	 * last active tick.
	 */
	private static final Map<UUID, TimedEffect> POWDER_SNOW_FREEZE_IMMUNITIES = new LinkedHashMap<>();
	private static final Map<UUID, TimedEffect> NETHERWORLD_BREATHS = new LinkedHashMap<>();
	/**
	 * A negative value means no override, and applyYinyangAura uses YINYANG_FLOWER_CHANCE.
	 */
	private static double yinyangChanceForGameTest = -1.0D;
	/**
	 * A null value lets the random source pick the yang or yin side for each entity.
	 */
	@Nullable
	private static Boolean yinyangYangForGameTest = null;

	private SpiritPlantAuraHandler() {
	}

	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		// Only the END phase of a server-side player in a ServerLevel is handled.
		if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player) || !(player.m_9236_() instanceof ServerLevel level)) {
			return;
		}
		long now = level.m_46467_();
		// Immunity is enforced and timed maps are pruned on every player tick in any dimension.
		// Only the scan below is staggered and limited to the aura dimensions.
		applyPowderSnowFreezeImmunity(player, now);
		pruneTimedEffects(now);
		// Stagger scans across players by entity id
		if (!isAuraDimension(level) || (player.f_19797_ + player.m_19879_()) % SCAN_INTERVAL_TICKS != 0) {
			return;
		}
		// Position maps are pruned only on scan ticks, right before this player's scan adds new
		// entries.
		prunePositionMaps(level, now);
		scanMatureSpiritPlants(level, player, now);
	}

	@SubscribeEvent
	public static void onServerTick(TickEvent.ServerTickEvent event) {
		// Lotus freeze steps run only on END-phase ticks where m_129921_ is a multiple of 10.
		if (event.phase != TickEvent.Phase.END || event.getServer() == null || event.getServer().m_129921_() % SNOW_SOUL_LOTUS_FREEZE_STEP_INTERVAL_TICKS != 0) {
			return;
		}
		tickActiveSnowSoulLotuses(event.getServer());
	}

	@SubscribeEvent
	public static void onChangeTarget(LivingChangeTargetEvent event) {
		if (shouldBlockUndeadTarget(event.getEntity(), event.getNewTarget())) {
			// Clearing the new target cancels the switch, so the mob gets no target from this
			// event.
			event.setNewTarget(null);
		}
	}

	/**
	 * The end tick is the current level tick plus the duration. For example, 200 ticks granted at
	 * tick 1000 gives 1200, and the effect stays active through tick 1200. A new grant replaces
	 * any earlier entry for the same UUID, even a longer one. Non-positive durations are ignored.
	 */
	public static void grantPowderSnowFreezeImmunity(LivingEntity entity, int durationTicks) {
		if (!(entity.m_9236_() instanceof ServerLevel level) || durationTicks <= 0) {
			return;
		}
		long endTick = level.m_46467_() + durationTicks;
		POWDER_SNOW_FREEZE_IMMUNITIES.put(entity.m_20148_(), new TimedEffect(level.m_46472_(), endTick));
		// Resets the entity's m_146917_ value to 0 at once, rather than waiting for the next
		// player tick or freeze step.
		entity.m_146917_(0);
	}

	/**
	 * Works like grantPowderSnowFreezeImmunity but has no immediate side effect. The entry is only
	 * read by isProtectedFromUndeadTargeting.
	 */
	public static void grantNetherworldBreath(LivingEntity entity, int durationTicks) {
		if (!(entity.m_9236_() instanceof ServerLevel level) || durationTicks <= 0) {
			return;
		}
		long endTick = level.m_46467_() + durationTicks;
		NETHERWORLD_BREATHS.put(entity.m_20148_(), new TimedEffect(level.m_46472_(), endTick));
	}

	/**
	 * Blocks targeting only when the actor is living, the target is non-null, the actor's m_6336_
	 * type equals MobType.f_21641_, and the target is protected.
	 */
	public static boolean shouldBlockUndeadTarget(Entity actor, @Nullable LivingEntity target) {
		return actor instanceof LivingEntity living && target != null && living.m_6336_() == MobType.f_21641_ && isProtectedFromUndeadTargeting(target);
	}

	/**
	 * There are two routes to protection. Any entity with an active netherworld breath is
	 * protected. A player in an aura dimension is also protected when a wild mature netherworld
	 * bloom lies within 2 blocks.
	 */
	public static boolean isProtectedFromUndeadTargeting(Entity target) {
		if (isTimedEffectActive(target, NETHERWORLD_BREATHS)) {
			return true;
		}
		if (!(target instanceof Player) || !(target.m_9236_() instanceof ServerLevel level) || !isAuraDimension(level)) {
			return false;
		}
		BlockPos center = target.m_20183_();
		int radius = (int) Math.ceil(NETHERWORLD_BLOOM_PROTECTION_RADIUS);
		for (BlockPos pos : BlockPos.m_121940_(center.m_7918_(-radius, -radius, -radius), center.m_7918_(radius, radius, radius))) {
			// Skips cube corners whose squared distance from the target is over 4, so the scan
			// region is a sphere.
			if (target.m_20182_().m_82557_(Vec3.m_82512_(pos)) > NETHERWORLD_BLOOM_PROTECTION_RADIUS * NETHERWORLD_BLOOM_PROTECTION_RADIUS) {
				continue;
			}
			if (isWildMaturePlant(level, pos, level.m_8055_(pos), SpiritPlantType.NETHERWORLD_BLOOM)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs the same wild-mature test as a scan, but uses the crop's own type and passes force =
	 * true so cooldown-gated handlers ignore their cooldown. LAST_AURA_PULSE_TICK is not updated.
	 */
	public static void pulsePlantForGameTest(ServerLevel level, BlockPos pos) {
		BlockState state = level.m_8055_(pos);
		if (!(state.m_60734_() instanceof SpiritPlantCropBlock crop) || crop.m_52305_(state) < crop.m_7419_() || SpiritPlantCropBlock.isOnSpiritField(level, pos)) {
			return;
		}
		handleAuraPlant(level, pos, state, crop.plantType(), true);
	}

	public static boolean hasPowderSnowFreezeImmunityForGameTest(Entity entity) {
		return isTimedEffectActive(entity, POWDER_SNOW_FREEZE_IMMUNITIES);
	}

	public static void tickActiveSnowSoulLotusesForGameTest(MinecraftServer server) {
		tickActiveSnowSoulLotuses(server);
	}

	/**
	 * Returns 0 when the block is not a wild mature lotus. Otherwise it returns how many entities
	 * had their frozen value raised by one step.
	 */
	public static int applySnowSoulLotusFreezeStepForGameTest(ServerLevel level, BlockPos pos) {
		BlockState state = level.m_8055_(pos);
		if (!isWildMaturePlant(level, pos, state, SpiritPlantType.SNOW_SOUL_LOTUS)) {
			return 0;
		}
		return freezeNearbyLiving(level, pos);
	}

	public static boolean isWildMatureSnowSoulLotusForGameTest(ServerLevel level, BlockPos pos) {
		return isWildMaturePlant(level, pos, level.m_8055_(pos), SpiritPlantType.SNOW_SOUL_LOTUS);
	}

	/**
	 * Counts every living entity within the lotus radius, including entities that
	 * freezeNearbyLiving would skip because they are immune.
	 */
	public static int nearbySnowSoulLotusFreezeTargetsForGameTest(ServerLevel level, BlockPos pos) {
		return nearbyLiving(level, pos, SNOW_SOUL_LOTUS_RADIUS).size();
	}

	public static void setYinyangChanceForGameTest(double chance) {
		yinyangChanceForGameTest = chance;
	}

	public static void setYinyangYangForGameTest(@Nullable Boolean yang) {
		yinyangYangForGameTest = yang;
	}

	/**
	 * Restores both yinyang overrides to their "no override" values.
	 */
	public static void resetGameTestHooks() {
		yinyangChanceForGameTest = -1.0D;
		yinyangYangForGameTest = null;
	}

	/**
	 * Visits every position in the cube around the player. Each wild mature plant is pulsed at
	 * most once per SCAN_INTERVAL_TICKS across all players.
	 */
	private static void scanMatureSpiritPlants(ServerLevel level, ServerPlayer player, long now) {
		BlockPos center = player.m_20183_();
		for (BlockPos pos : BlockPos.m_121940_(center.m_7918_(-SCAN_RADIUS, -SCAN_RADIUS, -SCAN_RADIUS), center.m_7918_(SCAN_RADIUS, SCAN_RADIUS, SCAN_RADIUS))) {
			if (!level.m_46749_(pos)) {
				continue;
			}
			BlockState state = level.m_8055_(pos);
			if (!(state.m_60734_() instanceof SpiritPlantCropBlock crop) || !isWildMaturePlant(level, pos, state, crop.plantType())) {
				continue;
			}
			GlobalPos key = GlobalPos.m_122643_(level.m_46472_(), pos.m_7949_());
			Long lastPulse = LAST_AURA_PULSE_TICK.get(key);
			// Several nearby players may scan the same plant; pulse it at most once per interval
			if (lastPulse != null && now - lastPulse < SCAN_INTERVAL_TICKS) {
				continue;
			}
			// Makes room before inserting, so the map never grows past MAX_POSITION_ENTRIES.
			ensureCapacity(LAST_AURA_PULSE_TICK, key);
			LAST_AURA_PULSE_TICK.put(key, now);
			// Passes force = false, so the per-plant cooldowns apply on regular pulses.
			handleAuraPlant(level, pos.m_7949_(), state, crop.plantType(), false);
		}
	}

	/**
	 * Five types (clear heart, spring return, wind feather, youth bloom, yinyang) are
	 * cooldown-gated. Flame pepper, blood ganoderma and netherworld bloom act on every pulse. A
	 * snow soul lotus only registers itself for the server-tick freeze steps.
	 */
	private static void handleAuraPlant(ServerLevel level, BlockPos pos, BlockState state, SpiritPlantType type, boolean forceForGameTest) {
		long now = level.m_46467_();
		switch (type) {
			case CLEAR_HEART_ORCHID -> clearNearbyHarmfulEffects(level, pos, now, forceForGameTest);
			case FLAME_PEPPER -> protectNearbyPlayersFromFireAndFreeze(level, pos);
			case SPRING_RETURN_HERB -> healNearbyPlayers(level, pos, now, forceForGameTest);
			case WIND_FEATHER_GRASS -> grantNearbySlowFalling(level, pos, now, forceForGameTest);
			case BLOOD_GANODERMA -> damageNearbyLiving(level, pos);
			case YOUTH_BLOOM -> feedNearbyPlayers(level, pos, now, forceForGameTest);
			case YINYANG_FLOWER -> applyYinyangAura(level, pos, now, forceForGameTest);
			case SNOW_SOUL_LOTUS -> refreshActiveSnowSoulLotus(level, pos);
			case NETHERWORLD_BLOOM -> driveUndeadAway(level, pos);
			// Any other plant type has no aura.
			default -> {
			}
		}
	}

	/**
	 * Each nearby player loses at most one harmful effect. The cooldown is only marked when
	 * something was removed, so a plant with nobody to cleanse tries again on its next pulse.
	 */
	private static void clearNearbyHarmfulEffects(ServerLevel level, BlockPos pos, long now, boolean force) {
		if (!force && isPlantOnCooldown(level, pos, now, CLEAR_HEART_COOLDOWN_TICKS)) {
			return;
		}
		boolean removedAny = false;
		for (ServerPlayer player : nearbyPlayers(level, pos, CLEAR_HEART_RADIUS)) {
			removedAny |= removeShortestHarmfulEffect(player);
		}
		if (!removedAny) {
			return;
		}
		markPlantCooldown(level, pos, now);
		spawnParticles(level, pos, ModParticles.AMBIENT_QI_WOOD.get(), 4);
	}

	/**
	 * Has no cooldown, so it runs on every pulse, at most once per 60 ticks per plant. Particles
	 * appear only if some player's value actually changed.
	 */
	private static void protectNearbyPlayersFromFireAndFreeze(ServerLevel level, BlockPos pos) {
		boolean changed = false;
		for (ServerPlayer player : nearbyPlayers(level, pos, FLAME_PEPPER_RADIUS)) {
			if (player.m_146888_() > 0) {
				player.m_146917_(0);
				changed = true;
			}
			if (player.m_20094_() > 0) {
				// Integer halving rounds down, so 7 becomes 3 and 1 becomes 0.
				player.m_7311_(player.m_20094_() / 2);
				changed = true;
			}
		}
		if (changed) {
			spawnParticles(level, pos, ModParticles.AMBIENT_QI_FIRE.get(), 4);
			spawnParticles(level, pos, ParticleTypes.f_123744_, 2);
		}
	}

	/**
	 * Players whose m_21223_ value already reaches m_21233_ are skipped. The 300-tick cooldown
	 * starts only if at least one player was healed.
	 */
	private static void healNearbyPlayers(ServerLevel level, BlockPos pos, long now, boolean force) {
		if (!force && isPlantOnCooldown(level, pos, now, SPRING_RETURN_COOLDOWN_TICKS)) {
			return;
		}
		boolean healed = false;
		for (ServerPlayer player : nearbyPlayers(level, pos, SPRING_RETURN_RADIUS)) {
			if (player.m_21223_() >= player.m_21233_()) {
				continue;
			}
			player.m_5634_((float) SPRING_RETURN_HEAL_AMOUNT);
			healed = true;
		}
		if (healed) {
			markPlantCooldown(level, pos, now);
			spawnParticles(level, pos, ModParticles.AMBIENT_QI_WOOD.get(), 4);
			spawnParticles(level, pos, ParticleTypes.f_123748_, 1);
		}
	}

	/**
	 * Every living player in range gets a fresh 200-tick effect, whatever they already have. The
	 * cooldown is marked whenever at least one player was in range.
	 */
	private static void grantNearbySlowFalling(ServerLevel level, BlockPos pos, long now, boolean force) {
		if (!force && isPlantOnCooldown(level, pos, now, WIND_FEATHER_COOLDOWN_TICKS)) {
			return;
		}
		boolean granted = false;
		for (ServerPlayer player : nearbyPlayers(level, pos, WIND_FEATHER_RADIUS)) {
			player.m_7292_(new MobEffectInstance(MobEffects.f_19591_, WIND_FEATHER_SLOW_FALLING_TICKS, 0));
			granted = true;
		}
		if (granted) {
			markPlantCooldown(level, pos, now);
			spawnParticles(level, pos, ParticleTypes.f_123796_, 2);
		}
	}

	/**
	 * Hits every living entity in range, players included, on every pulse. Particles spawn only if
	 * at least one m_6469_ call returned true.
	 */
	private static void damageNearbyLiving(ServerLevel level, BlockPos pos) {
		boolean damaged = false;
		for (LivingEntity entity : nearbyLiving(level, pos, BLOOD_GANODERMA_RADIUS)) {
			damaged |= entity.m_6469_(level.m_269111_().m_269425_(), BLOOD_GANODERMA_MAGIC_DAMAGE);
		}
		if (damaged) {
			spawnParticles(level, pos, ParticleTypes.f_123798_, 1);
			spawnParticles(level, pos, new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50330_.m_49966_()), 4);
		}
	}

	/**
	 * Raises the food value by 1 and caps it at 20. For example, 19 becomes 20, and players
	 * already at 20 are skipped without marking the cooldown.
	 */
	private static void feedNearbyPlayers(ServerLevel level, BlockPos pos, long now, boolean force) {
		if (!force && isPlantOnCooldown(level, pos, now, YOUTH_BLOOM_COOLDOWN_TICKS)) {
			return;
		}
		boolean fed = false;
		for (ServerPlayer player : nearbyPlayers(level, pos, YOUTH_BLOOM_RADIUS)) {
			int current = player.m_36324_().m_38702_();
			if (current >= 20) {
				continue;
			}
			player.m_36324_().m_38705_(Math.min(20, current + YOUTH_BLOOM_FOOD_AMOUNT));
			fed = true;
		}
		if (fed) {
			markPlantCooldown(level, pos, now);
			spawnParticles(level, pos, ParticleTypes.f_123750_, 1);
			spawnParticles(level, pos, ModParticles.AMBIENT_QI_LOTUS.get(), 3);
		}
	}

	private static void applyYinyangAura(ServerLevel level, BlockPos pos, long now, boolean force) {
		if (!force && isPlantOnCooldown(level, pos, now, YINYANG_FLOWER_COOLDOWN_TICKS)) {
			return;
		}
		boolean appliedYang = false;
		boolean appliedYin = false;
		RandomSource random = level.f_46441_;
		// A negative test override means the regular chance applies
		double chance = yinyangChanceForGameTest >= 0.0D ? yinyangChanceForGameTest : YINYANG_FLOWER_CHANCE;
		for (LivingEntity entity : nearbyLiving(level, pos, YINYANG_FLOWER_RADIUS)) {
			if (random.m_188500_() >= chance) {
				continue;
			}
			// The yang side gives two effects and the yin side gives one, all lasting 100 ticks.
			// Each side adds its own particles below.
			boolean yang = yinyangYangForGameTest != null ? yinyangYangForGameTest : random.m_188499_();
			if (yang) {
				entity.m_7292_(new MobEffectInstance(MobEffects.f_19619_, YINYANG_FLOWER_EFFECT_TICKS, 0));
				entity.m_7292_(new MobEffectInstance(MobEffects.f_19600_, YINYANG_FLOWER_EFFECT_TICKS, 0));
				appliedYang = true;
			} else {
				entity.m_7292_(new MobEffectInstance(MobEffects.f_19609_, YINYANG_FLOWER_EFFECT_TICKS, 0));
				appliedYin = true;
			}
		}
		if (!appliedYang && !appliedYin) {
			return;
		}
		// The 300-tick cooldown starts only if at least one entity was affected.
		markPlantCooldown(level, pos, now);
		if (appliedYang) {
			spawnParticles(level, pos, ParticleTypes.f_123810_, 4);
		}
		if (appliedYin) {
			spawnParticles(level, pos, ModParticles.YIN_QI.get(), 4);
		}
	}

	/**
	 * Sets the lotus's expiry to the current tick plus 80. Each pulse pushes the expiry forward.
	 * ensureCapacity evicts only when the key is new.
	 */
	private static void refreshActiveSnowSoulLotus(ServerLevel level, BlockPos pos) {
		GlobalPos key = GlobalPos.m_122643_(level.m_46472_(), pos.m_7949_());
		ensureCapacity(ACTIVE_SNOW_SOUL_LOTUSES, key);
		ACTIVE_SNOW_SOUL_LOTUSES.put(key, level.m_46467_() + SNOW_SOUL_LOTUS_ACTIVE_TTL_TICKS);
	}

	/**
	 * Walks every active lotus across all dimensions. An entry is removed when its level is
	 * missing, its expiry has passed, or its block is no longer a wild mature lotus. Entries at
	 * positions that fail m_46749_ are kept without acting, until their expiry removes them.
	 */
	private static void tickActiveSnowSoulLotuses(MinecraftServer server) {
		Iterator<Map.Entry<GlobalPos, Long>> iterator = ACTIVE_SNOW_SOUL_LOTUSES.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<GlobalPos, Long> entry = iterator.next();
			ServerLevel level = server.m_129880_(entry.getKey().m_122640_());
			if (level == null) {
				iterator.remove();
				continue;
			}
			long now = level.m_46467_();
			if (now > entry.getValue()) {
				iterator.remove();
				continue;
			}
			BlockPos pos = entry.getKey().m_122646_();
			if (!level.m_46749_(pos)) {
				continue;
			}
			BlockState state = level.m_8055_(pos);
			if (!isWildMaturePlant(level, pos, state, SpiritPlantType.SNOW_SOUL_LOTUS)) {
				iterator.remove();
				continue;
			}
			freezeNearbyLiving(level, pos);
		}
	}

	private static int freezeNearbyLiving(ServerLevel level, BlockPos pos) {
		int frozeCount = 0;
		for (LivingEntity entity : nearbyLiving(level, pos, SNOW_SOUL_LOTUS_RADIUS)) {
			// Immune entities are reset to 0 and are not counted. This holds even when they are
			// not players.
			if (isTimedEffectActive(entity, POWDER_SNOW_FREEZE_IMMUNITIES)) {
				if (entity.m_146888_() > 0) {
					entity.m_146917_(0);
				}
				continue;
			}
			if (!entity.m_142079_()) {
				continue;
			}
			int current = entity.m_146888_();
			// For example, 0 becomes 30 and 290 becomes 300. An entity already at 300 gets next
			// equal to current, so it is skipped and not counted.
			int next = Math.min(SNOW_SOUL_LOTUS_MAX_FROZEN_TICKS, current + SNOW_SOUL_LOTUS_FREEZE_INCREMENT);
			if (next <= current) {
				continue;
			}
			entity.m_146917_(next);
			frozeCount++;
		}
		if (frozeCount > 0) {
			spawnParticles(level, pos, ParticleTypes.f_175821_, 4);
		}
		return frozeCount;
	}

	/**
	 * Affects only Mob instances whose type equals MobType.f_21641_. Each one loses its target, is
	 * sent to walk 8 blocks away on the horizontal plane, and gets a horizontal push away from the
	 * plant.
	 */
	private static void driveUndeadAway(ServerLevel level, BlockPos pos) {
		boolean droveAny = false;
		Vec3 plantCenter = Vec3.m_82512_(pos);
		for (LivingEntity entity : nearbyLiving(level, pos, NETHERWORLD_BLOOM_FLEE_RADIUS)) {
			if (!(entity instanceof Mob mob) || mob.m_6336_() != MobType.f_21641_) {
				continue;
			}
			// Ignores height, so the flight is horizontal. For example, a mob 3 blocks east of the
			// plant gets away = (3, 0, 0), direction (1, 0, 0), and a destination 8 blocks further
			// east at its own height.
			Vec3 away = new Vec3(mob.m_20185_() - plantCenter.f_82479_, 0.0D, mob.m_20189_() - plantCenter.f_82481_);
			// A mob standing on the plant gets a random direction, then a fixed one as last resort
			if (away.m_82556_() < 0.0001D) {
				away = new Vec3(level.f_46441_.m_188500_() - 0.5D, 0.0D, level.f_46441_.m_188500_() - 0.5D);
			}
			if (away.m_82556_() < 0.0001D) {
				away = new Vec3(1.0D, 0.0D, 0.0D);
			}
			Vec3 direction = away.m_82541_();
			Vec3 destination = mob.m_20182_().m_82549_(direction.m_82490_(NETHERWORLD_BLOOM_FLEE_DISTANCE));
			mob.m_6710_(null);
			// Navigation keeps the mob's current Y and uses a speed of 1.2.
			mob.m_21573_().m_26519_(destination.f_82479_, mob.m_20186_(), destination.f_82481_, NETHERWORLD_BLOOM_FLEE_SPEED);
			// The push strength is the unit direction scaled by 0.45, with no vertical part.
			mob.m_5997_(direction.f_82479_ * NETHERWORLD_BLOOM_REPULSE_IMPULSE, 0.0D, direction.f_82481_ * NETHERWORLD_BLOOM_REPULSE_IMPULSE);
			mob.f_19812_ = true;
			droveAny = true;
		}
		if (droveAny) {
			spawnParticles(level, pos, ModParticles.YIN_QI.get(), 4);
		}
	}

	/**
	 * Picks the harmful effect with the smallest m_19557_ value and removes only that one. Returns
	 * false when the entity has no harmful effect.
	 */
	private static boolean removeShortestHarmfulEffect(LivingEntity entity) {
		return entity.m_21220_().stream()
				.filter(instance -> instance.m_19544_().m_19483_() == MobEffectCategory.HARMFUL)
				.min(Comparator.comparingInt(MobEffectInstance::m_19557_))
				.map(MobEffectInstance::m_19544_)
				.map(effect -> removeEffect(entity, effect))
				.orElse(false);
	}

	private static boolean removeEffect(LivingEntity entity, MobEffect effect) {
		return entity.m_21195_(effect);
	}

	/**
	 * Filters every player in the level by m_6084_ and by squared distance to the center from
	 * Vec3.m_82512_. Returns a new list.
	 */
	private static List<ServerPlayer> nearbyPlayers(ServerLevel level, BlockPos pos, double radius) {
		Vec3 center = Vec3.m_82512_(pos);
		double radiusSq = radius * radius;
		List<ServerPlayer> players = new ArrayList<>();
		for (ServerPlayer player : level.m_6907_()) {
			if (player.m_6084_() && player.m_20182_().m_82557_(center) <= radiusSq) {
				players.add(player);
			}
		}
		return players;
	}

	private static List<LivingEntity> nearbyLiving(ServerLevel level, BlockPos pos, double radius) {
		Vec3 center = Vec3.m_82512_(pos);
		double radiusSq = radius * radius;
		// The block box inflated by the radius pre-selects candidates. The predicate then trims
		// them to a sphere and keeps only entities passing m_6084_.
		return level.m_6443_(LivingEntity.class, new AABB(pos).m_82400_(radius), entity -> entity.m_6084_() && entity.m_20182_().m_82557_(center) <= radiusSq);
	}

	/**
	 * Positions are normalised with m_7949_ so they match the keys written by markPlantCooldown.
	 * For example, a plant marked at tick 1000 with a 400-tick cooldown is blocked through 1399
	 * and free again at 1400.
	 */
	private static boolean isPlantOnCooldown(ServerLevel level, BlockPos pos, long now, int cooldownTicks) {
		Long last = PLANT_COOLDOWNS.get(GlobalPos.m_122643_(level.m_46472_(), pos.m_7949_()));
		return last != null && now - last < cooldownTicks;
	}

	private static void markPlantCooldown(ServerLevel level, BlockPos pos, long now) {
		GlobalPos key = GlobalPos.m_122643_(level.m_46472_(), pos.m_7949_());
		ensureCapacity(PLANT_COOLDOWNS, key);
		PLANT_COOLDOWNS.put(key, now);
	}

	private static void spawnParticles(ServerLevel level, BlockPos pos, ParticleOptions particle, int count) {
		// Particles spawn 0.5 in from the block's lower x and z corner and 0.7 above its base,
		// with a spread of 0.3 on each axis and a speed of 0.02.
		level.m_8767_(particle, pos.m_123341_() + 0.5D, pos.m_123342_() + PLANT_PARTICLE_Y, pos.m_123343_() + 0.5D, count, PLANT_PARTICLE_SPREAD, PLANT_PARTICLE_SPREAD, PLANT_PARTICLE_SPREAD, PLANT_PARTICLE_SPEED);
	}

	private static void applyPowderSnowFreezeImmunity(ServerPlayer player, long now) {
		TimedEffect effect = POWDER_SNOW_FREEZE_IMMUNITIES.get(player.m_20148_());
		if (effect == null) {
			return;
		}
		// An entry is dropped once it has expired or the player is in a different dimension from
		// the one where it was granted. Changing dimension therefore ends the immunity.
		if (now > effect.endTick() || !player.m_9236_().m_46472_().equals(effect.dimension())) {
			POWDER_SNOW_FREEZE_IMMUNITIES.remove(player.m_20148_());
			return;
		}
		if (player.m_146888_() > 0) {
			player.m_146917_(0);
		}
	}

	/**
	 * Returns false for entities outside a ServerLevel. An entry is removed when it is read in
	 * another dimension or after its end tick.
	 */
	private static boolean isTimedEffectActive(Entity entity, Map<UUID, TimedEffect> effects) {
		if (!(entity.m_9236_() instanceof ServerLevel level)) {
			return false;
		}
		TimedEffect effect = effects.get(entity.m_20148_());
		if (effect == null) {
			return false;
		}
		if (level.m_46472_().equals(effect.dimension()) && level.m_46467_() <= effect.endTick()) {
			return true;
		}
		effects.remove(entity.m_20148_());
		return false;
	}

	private static void pruneTimedEffects(long now) {
		pruneTimedEffectMap(POWDER_SNOW_FREEZE_IMMUNITIES, now);
		pruneTimedEffectMap(NETHERWORLD_BREATHS, now);
	}

	private static void pruneTimedEffectMap(Map<UUID, TimedEffect> map, long now) {
		Iterator<Map.Entry<UUID, TimedEffect>> iterator = map.entrySet().iterator();
		while (iterator.hasNext()) {
			// For example, an effect ending at 1200 is removed on the first call after tick 1300,
			// so at 1301. The check uses the calling player's level tick for entries from every
			// dimension.
			if (now > iterator.next().getValue().endTick() + TIMED_EFFECT_TTL_PADDING_TICKS) {
				iterator.remove();
			}
		}
	}

	/**
	 * The lotus map is left out here because tickActiveSnowSoulLotuses prunes it itself.
	 */
	private static void prunePositionMaps(ServerLevel sourceLevel, long now) {
		prunePositionMap(PLANT_COOLDOWNS, sourceLevel, now);
		prunePositionMap(LAST_AURA_PULSE_TICK, sourceLevel, now);
	}

	/**
	 * Removes entries older than POSITION_ENTRY_TTL_TICKS, entries whose level cannot be found,
	 * and loaded positions that no longer hold a spirit plant crop. Positions failing m_46749_ are
	 * kept until their age removes them.
	 */
	private static void prunePositionMap(Map<GlobalPos, Long> map, ServerLevel sourceLevel, long now) {
		Iterator<Map.Entry<GlobalPos, Long>> iterator = map.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<GlobalPos, Long> entry = iterator.next();
			if (now - entry.getValue() > POSITION_ENTRY_TTL_TICKS) {
				iterator.remove();
				continue;
			}
			ServerLevel level = sourceLevel.m_7654_().m_129880_(entry.getKey().m_122640_());
			if (level == null) {
				iterator.remove();
				continue;
			}
			BlockPos pos = entry.getKey().m_122646_();
			if (!level.m_46749_(pos)) {
				continue;
			}
			BlockState state = level.m_8055_(pos);
			if (!(state.m_60734_() instanceof SpiritPlantCropBlock)) {
				iterator.remove();
			}
		}
	}

	// Evicts the oldest entries so that a new key fits within the size limit
	private static void ensureCapacity(Map<GlobalPos, Long> map, GlobalPos key) {
		// An existing key will only have its value replaced, so the map will not grow and nothing
		// needs to be evicted.
		if (map.containsKey(key)) {
			return;
		}
		// Removes the first key in iteration order, which is the oldest insertion, until there is
		// room for one more.
		while (map.size() >= MAX_POSITION_ENTRIES) {
			Iterator<GlobalPos> iterator = map.keySet().iterator();
			if (!iterator.hasNext()) {
				return;
			}
			iterator.next();
			iterator.remove();
		}
	}

	/**
	 * Requires a spirit plant of the given type whose m_52305_ value is at least m_7419_, on a
	 * position where isOnSpiritField is false.
	 */
	private static boolean isWildMaturePlant(ServerLevel level, BlockPos pos, BlockState state, SpiritPlantType type) {
		if (!(state.m_60734_() instanceof SpiritPlantCropBlock crop) || crop.plantType() != type) {
			return false;
		}
		if (crop.m_52305_(state) < crop.m_7419_()) {
			return false;
		}
		return !SpiritPlantCropBlock.isOnSpiritField(level, pos);
	}

	private static boolean isAuraDimension(ServerLevel level) {
		return level.m_46472_() == Level.f_46428_ || level.m_46472_() == ModDimensions.DIFU;
	}

	/**
	 * Holds the dimension where the effect was granted and the last tick at which it counts as
	 * active.
	 */
	private record TimedEffect(ResourceKey<Level> dimension, long endTick) {
	}
}
