/*
 * Applies passive aura effects from mature spirit-plant crops to nearby players and mobs on the
 * server. Each player tick scans a cube around the player every 60 ticks in the overworld, DIFU or
 * MOJIE, and dispatches each wild mature plant found to a per-type effect. Static maps keyed by
 * dimension plus position record when each plant last pulsed, when its cooldown started and until
 * when a snow soul lotus stays active. A server tick every 10 ticks drives active lotuses. Maps
 * keyed by entity UUID hold timed freeze immunities and undead-repelling breaths, and all of this
 * state is cleared when the server stops.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.block.SpiritPlantCropBlock;
import com.teldavo.cultivation.cultivation.spiritplant.SpiritPlantType;
import com.teldavo.cultivation.registry.ModDimensions;
import com.teldavo.cultivation.registry.ModParticles;
import com.teldavo.cultivation.util.ChunkResidency;
import com.teldavo.cultivation.worldgen.mojie.MojieSpiritCrop;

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
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class SpiritPlantAuraHandler {
    /**
     * Both the per-player scan period and the minimum gap between two pulses of the same plant,
     * however many players are nearby.
     */
    private static final int SCAN_INTERVAL_TICKS = 60;
    private static final int SCAN_RADIUS = 10;
    /**
     * Cap for each position map; ensureCapacity evicts the oldest insertions once a map holds this
     * many keys.
     */
    private static final int MAX_POSITION_ENTRIES = 4096;
    /**
     * A position entry whose stored tick is more than this many ticks old is dropped by
     * prunePositionMap.
     */
    private static final int POSITION_ENTRY_TTL_TICKS = 12_000;
    /**
     * Timed effects stay in their map this many ticks past their end tick before the bulk prune
     * removes them.
     */
    private static final int TIMED_EFFECT_TTL_PADDING_TICKS = 100;
    private static final double PLANT_PARTICLE_Y = 0.7D;
    private static final double PLANT_PARTICLE_SPREAD = 0.3D;
    private static final double PLANT_PARTICLE_SPEED = 0.02D;

    private static final double CLEAR_HEART_RADIUS = 4.0D;
    private static final int CLEAR_HEART_COOLDOWN_TICKS = 400;
    private static final double FLAME_PEPPER_RADIUS = 4.0D;
    private static final double SPRING_RETURN_RADIUS = 4.0D;
    private static final int SPRING_RETURN_COOLDOWN_TICKS = 300;
    private static final double SPRING_RETURN_HEAL_AMOUNT = 1.0D;
    private static final double WIND_FEATHER_RADIUS = 4.0D;
    private static final int WIND_FEATHER_COOLDOWN_TICKS = 400;
    private static final int WIND_FEATHER_SLOW_FALLING_TICKS = 200;
    private static final double BLOOD_GANODERMA_RADIUS = 3.0D;
    private static final float BLOOD_GANODERMA_MAGIC_DAMAGE = 1.0F;
    private static final double YOUTH_BLOOM_RADIUS = 4.0D;
    private static final int YOUTH_BLOOM_COOLDOWN_TICKS = 600;
    private static final int YOUTH_BLOOM_FOOD_AMOUNT = 1;
    private static final double YINYANG_FLOWER_RADIUS = 4.0D;
    private static final int YINYANG_FLOWER_COOLDOWN_TICKS = 300;
    private static final double YINYANG_FLOWER_CHANCE = 0.25D;
    private static final int YINYANG_FLOWER_EFFECT_TICKS = 100;
    private static final double SNOW_SOUL_LOTUS_RADIUS = 3.0D;
    private static final int SNOW_SOUL_LOTUS_ACTIVE_TTL_TICKS = 80;
    private static final int SNOW_SOUL_LOTUS_FREEZE_STEP_INTERVAL_TICKS = 10;
    private static final int SNOW_SOUL_LOTUS_FREEZE_INCREMENT = 30;
    private static final int SNOW_SOUL_LOTUS_MAX_FROZEN_TICKS = 300;
    private static final double NETHERWORLD_BLOOM_PROTECTION_RADIUS = 2.0D;
    private static final double NETHERWORLD_BLOOM_FLEE_RADIUS = 5.0D;
    private static final double NETHERWORLD_BLOOM_FLEE_DISTANCE = 8.0D;
    private static final double NETHERWORLD_BLOOM_FLEE_SPEED = 1.2D;
    private static final double NETHERWORLD_BLOOM_REPULSE_IMPULSE = 0.45D;

    /**
     * Tick at which each plant last applied a cooldown-gated effect; read by isPlantOnCooldown
     * against the per-type cooldown.
     */
    private static final Map<GlobalPos, Long> PLANT_COOLDOWNS = new LinkedHashMap<>();
    /**
     * Tick of each plant's last pulse from any player scan, so overlapping scans from several
     * players pulse a plant only once per interval.
     */
    private static final Map<GlobalPos, Long> LAST_AURA_PULSE_TICK = new LinkedHashMap<>();
    /**
     * Value is the tick after which the lotus stops freezing; refreshed on every pulse while the
     * lotus is still found by scans.
     */
    private static final Map<GlobalPos, Long> ACTIVE_SNOW_SOUL_LOTUSES = new LinkedHashMap<>();
    /**
     * Values hold the dimension the effect was granted in and its end tick; a dimension mismatch
     * ends the effect early.
     */
    private static final Map<UUID, TimedEffect> POWDER_SNOW_FREEZE_IMMUNITIES = new LinkedHashMap<>();
    private static final Map<UUID, TimedEffect> NETHERWORLD_BREATHS = new LinkedHashMap<>();
    /**
     * A negative value means the normal Yinyang chance is used.
     */
    private static double yinyangChanceForGameTest = -1.0D;
    /**
     * Null means the yang or yin side is rolled at random.
     */
    @Nullable
    private static Boolean yinyangYangForGameTest = null;

    private SpiritPlantAuraHandler() {
    }

    /**
     * Timed-effect upkeep runs every tick for every server player, while the plant scan runs only
     * in aura dimensions or MOJIE and only on the player's staggered scan tick.
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer serverPlayer)
                || !(serverPlayer.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        long now = level.m_46467_();
        // Done before the dimension check so an immunity still clears freezing in any dimension.
        applyPowderSnowFreezeImmunity(serverPlayer, now);
        pruneTimedEffects(now);

        if (!isAuraDimension(level) && level.m_46472_() != ModDimensions.MOJIE) {
            return;
        }
        // Stagger scans across players so they don't all run on the same tick
        if ((serverPlayer.f_19797_ + serverPlayer.m_19879_()) % SCAN_INTERVAL_TICKS != 0) {
            return;
        }

        // Pruning runs before scanning, so a bounded sweep keeps the position maps fresh at the
        // scan rate.
        prunePositionMaps(level, now);
        scanMatureSpiritPlants(level, serverPlayer, now);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only acts at the end of a server tick.
        if (event.phase != TickEvent.Phase.END || event.getServer() == null) {
            return;
        }
        // Limits lotus freezing to one step every 10 server ticks.
        if (event.getServer().m_129921_() % SNOW_SOUL_LOTUS_FREEZE_STEP_INTERVAL_TICKS != 0) {
            return;
        }
        tickActiveSnowSoulLotuses(event.getServer());
    }

    /**
     * All handler state is static, so it is wiped here to keep nothing across server runs.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        PLANT_COOLDOWNS.clear();
        LAST_AURA_PULSE_TICK.clear();
        ACTIVE_SNOW_SOUL_LOTUSES.clear();
        POWDER_SNOW_FREEZE_IMMUNITIES.clear();
        NETHERWORLD_BREATHS.clear();
    }

    @SubscribeEvent
    public static void onChangeTarget(LivingChangeTargetEvent event) {
        // TargetRejection decides how the target change is cancelled.
        if (shouldBlockUndeadTarget(event.getEntity(), event.getNewTarget())) {
            TargetRejection.reject(event);
        }
    }

    /**
     * Replaces any earlier immunity for the entity, so a shorter new grant can shorten an existing
     * one. Zero or negative durations and non-server levels are ignored.
     */
    public static void grantPowderSnowFreezeImmunity(LivingEntity entity, int durationTicks) {
        if (!(entity.m_9236_() instanceof ServerLevel level) || durationTicks <= 0) {
            return;
        }

        long endTick = level.m_46467_() + durationTicks;
        POWDER_SNOW_FREEZE_IMMUNITIES.put(entity.m_20148_(), new TimedEffect(level.m_46472_(), endTick));
        // Clears the frozen-tick counter at once rather than waiting for the next player tick.
        entity.m_146917_(0);
    }

    /**
     * Any earlier breath for the same entity is replaced; the effect is checked lazily through
     * isTimedEffectActive.
     */
    public static void grantNetherworldBreath(LivingEntity entity, int durationTicks) {
        if (!(entity.m_9236_() instanceof ServerLevel level) || durationTicks <= 0) {
            return;
        }

        long endTick = level.m_46467_() + durationTicks;
        NETHERWORLD_BREATHS.put(entity.m_20148_(), new TimedEffect(level.m_46472_(), endTick));
    }

    /**
     * True only for a living actor of the mob type checked here, a non-null target, and a target
     * that isProtectedFromUndeadTargeting accepts.
     */
    public static boolean shouldBlockUndeadTarget(Entity actor, @Nullable LivingEntity target) {
        return actor instanceof LivingEntity living
                && target != null
                && living.m_6336_() == MobType.f_21641_
                && isProtectedFromUndeadTargeting(target);
    }

    /**
     * A target is protected by an active breath in any dimension, or, as a player in an aura
     * dimension, by a wild mature Netherworld Bloom within 2 blocks. The radius is rounded up to
     * 2, giving a 5×5×5 cube of 125 positions, each kept only if its block center lies within the
     * squared distance of 4.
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
        for (BlockPos pos : BlockPos.m_121940_(
                center.m_7918_(-radius, -radius, -radius),
                center.m_7918_(radius, radius, radius))) {
            if (target.m_20182_().m_82557_(Vec3.m_82512_(pos)) > NETHERWORLD_BLOOM_PROTECTION_RADIUS * NETHERWORLD_BLOOM_PROTECTION_RADIUS) {
                continue;
            }
            // Only positions whose chunk ChunkResidency reports as resident are read.
            if (ChunkResidency.isResident(level, pos)
                    && isWildMaturePlant(level, pos, level.m_8055_(pos), SpiritPlantType.NETHERWORLD_BLOOM)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same mature and off-spirit-field checks as isWildMaturePlant, but any plant type is accepted
     * and cooldowns are bypassed. The pulse map is untouched.
     */
    public static void pulsePlantForGameTest(ServerLevel level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        if (state.m_60734_() instanceof SpiritPlantCropBlock crop) {
            if (crop.m_52305_(state) < crop.m_7419_()) {
                return;
            }
            if (SpiritPlantCropBlock.isOnSpiritField(level, pos)) {
                return;
            }
            handleAuraPlant(level, pos, state, crop.plantType(), true);
        }
    }

    /**
     * Also removes an expired or wrong-dimension entry as a side effect.
     */
    public static boolean hasPowderSnowFreezeImmunityForGameTest(Entity entity) {
        return isTimedEffectActive(entity, POWDER_SNOW_FREEZE_IMMUNITIES);
    }

    public static void tickActiveSnowSoulLotusesForGameTest(MinecraftServer server) {
        tickActiveSnowSoulLotuses(server);
    }

    /**
     * Returns how many entities had their frozen ticks raised, or 0 when the position holds no
     * wild mature lotus.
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

    public static int nearbySnowSoulLotusFreezeTargetsForGameTest(ServerLevel level, BlockPos pos) {
        // Counts all living entities in range, including immune ones that freezeNearbyLiving would
        // skip.
        return nearbyLiving(level, pos, SNOW_SOUL_LOTUS_RADIUS).size();
    }

    public static void setYinyangChanceForGameTest(double chance) {
        yinyangChanceForGameTest = chance;
    }

    public static void setYinyangYangForGameTest(@Nullable Boolean yang) {
        yinyangYangForGameTest = yang;
    }

    public static void resetGameTestHooks() {
        yinyangChanceForGameTest = -1.0D;
        yinyangYangForGameTest = null;
    }

    /**
     * Walks the 21×21×21 cube (9261 positions) around the player's block.
     */
    private static void scanMatureSpiritPlants(ServerLevel level, ServerPlayer player, long now) {
        BlockPos center = player.m_20183_();
        // Remember the last resolved chunk so consecutive positions in it skip the lookup
        long residencyMemoKey = Long.MIN_VALUE;
        LevelChunk residencyMemoChunk = null;
        for (BlockPos pos : BlockPos.m_121940_(
                center.m_7918_(-SCAN_RADIUS, -SCAN_RADIUS, -SCAN_RADIUS),
                center.m_7918_(SCAN_RADIUS, SCAN_RADIUS, SCAN_RADIUS))) {
            // Block x and z shifted right by 4 give chunk coordinates; for example x = -1 gives
            // chunk -1 and x = 17 gives chunk 1.
            long chunkKey = ChunkPos.m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
            if (chunkKey != residencyMemoKey) {
                residencyMemoKey = chunkKey;
                residencyMemoChunk = ChunkResidency.residentChunk(level, pos);
            }
            // A null chunk from ChunkResidency means the position is skipped without reading a
            // block.
            if (residencyMemoChunk == null) {
                continue;
            }
            BlockState state = residencyMemoChunk.m_8055_(pos);
            if (!(state.m_60734_() instanceof SpiritPlantCropBlock crop)) {
                continue;
            }
            // Outside the overworld and DIFU, which here means MOJIE, only MojieSpiritCrop plants
            // pulse.
            if (!isAuraDimension(level) && !(crop instanceof MojieSpiritCrop)) {
                continue;
            }
            if (!isWildMaturePlant(level, pos, state, crop.plantType())) {
                continue;
            }

            GlobalPos key = GlobalPos.m_122643_(level.m_46472_(), pos.m_7949_());
            Long lastPulse = LAST_AURA_PULSE_TICK.get(key);
            // Example: one player pulses a plant at tick 1200; another player's scan at 1230 skips
            // it, and one at 1260 pulses it again.
            if (lastPulse != null && now - lastPulse < SCAN_INTERVAL_TICKS) {
                continue;
            }
            // Capacity is made before the put so a new key can evict the oldest entry instead of
            // growing the map.
            ensureCapacity(LAST_AURA_PULSE_TICK, key);
            LAST_AURA_PULSE_TICK.put(key, now);
            handleAuraPlant(level, pos.m_7949_(), state, crop.plantType(), false);
        }
    }

    /**
     * Dispatches one pulse by plant type. Cooldown-gated types also check PLANT_COOLDOWNS unless
     * forced; Flame Pepper, Blood Ganoderma, Snow Soul Lotus and Netherworld Bloom act on every
     * pulse, so at most once per 60-tick scan interval.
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
            case MOJIE_HOOK_FERN, MOJIE_HOLLOW_REED, MOJIE_SOUL_BLOOM -> {
                // Mojie plants share a 120-tick cooldown and a 3-block radius; unlike the other
                // gated types, the cooldown is marked even when no player was in range.
                if (forceForGameTest || !isPlantOnCooldown(level, pos, now, 120)) {
                    for (ServerPlayer player : nearbyPlayers(level, pos, 3.0D)) {
                        if (type == SpiritPlantType.MOJIE_HOOK_FERN) {
                            player.m_21195_(MobEffects.f_19610_);
                        } else {
                            // Hollow Reed and Soul Bloom each grant a different effect for 120
                            // ticks at the lowest level.
                            player.m_7292_(new MobEffectInstance(type == SpiritPlantType.MOJIE_HOLLOW_REED
                                    ? MobEffects.f_19608_
                                    : MobEffects.f_19607_, 120, 0));
                        }
                    }
                    markPlantCooldown(level, pos, now);
                }
            }
            // Other plant types have no aura.
            default -> {
            }
        }
    }

    /**
     * Removes one harmful effect from each player within 4 blocks. The 400-tick cooldown starts
     * only if at least one effect was removed, so a plant with no affected players retries on the
     * next pulse.
     */
    private static void clearNearbyHarmfulEffects(ServerLevel level, BlockPos pos, long now, boolean force) {
        if (!force && isPlantOnCooldown(level, pos, now, CLEAR_HEART_COOLDOWN_TICKS)) {
            return;
        }

        boolean removedAny = false;
        for (ServerPlayer player : nearbyPlayers(level, pos, CLEAR_HEART_RADIUS)) {
            // The non-short-circuit OR makes every player be processed even after one succeeds.
            removedAny |= removeShortestHarmfulEffect(player);
        }

        if (!removedAny) {
            return;
        }
        markPlantCooldown(level, pos, now);
        spawnParticles(level, pos, ModParticles.AMBIENT_QI_WOOD.get(), 4);
    }

    /**
     * No cooldown: each pulse clears the first counter read for each player within 4 blocks and
     * halves the second, rounding down, so 7 becomes 3 and 1 becomes 0.
     */
    private static void protectNearbyPlayersFromFireAndFreeze(ServerLevel level, BlockPos pos) {
        boolean changed = false;
        for (ServerPlayer player : nearbyPlayers(level, pos, FLAME_PEPPER_RADIUS)) {
            if (player.m_146888_() > 0) {
                player.m_146917_(0);
                changed = true;
            }
            if (player.m_20094_() > 0) {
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
     * Heals 1 point to each player within 4 blocks below full health; players at full health are
     * skipped, and the 300-tick cooldown starts only when someone was healed.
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
     * Every player within 4 blocks gets a 200-tick effect, whatever they already have. The
     * 400-tick cooldown starts whenever at least one player was in range.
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
     * Deals 1 point of magic damage to every living entity within 3 blocks on each pulse, players
     * included. Particles appear only when at least one hurt call reported success.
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
     * Adds 1 food level to each player within 4 blocks, capped at 20; for example 19 becomes 20
     * and 20 is skipped. The 600-tick cooldown starts only if someone was fed.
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

    /**
     * Each living entity within 4 blocks rolls separately: with the default chance of 0.25, about
     * one in four is affected. An affected entity gets the yang pair or the single yin effect for
     * 100 ticks, and the cooldown starts only if anyone was affected.
     */
    private static void applyYinyangAura(ServerLevel level, BlockPos pos, long now, boolean force) {
        if (!force && isPlantOnCooldown(level, pos, now, YINYANG_FLOWER_COOLDOWN_TICKS)) {
            return;
        }

        boolean appliedYang = false;
        boolean appliedYin = false;
        RandomSource random = level.f_46441_;
        // A test chance of 0 or more overrides the default, so setting 1.0 affects every entity
        // and 0.0 none.
        double chance = yinyangChanceForGameTest >= 0.0D ? yinyangChanceForGameTest : YINYANG_FLOWER_CHANCE;
        for (LivingEntity entity : nearbyLiving(level, pos, YINYANG_FLOWER_RADIUS)) {
            if (random.m_188500_() >= chance) {
                continue;
            }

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
        // Each side that was applied gets its own particle burst.
        markPlantCooldown(level, pos, now);
        if (appliedYang) {
            spawnParticles(level, pos, ParticleTypes.f_123810_, 4);
        }
        if (appliedYin) {
            spawnParticles(level, pos, ModParticles.YIN_QI.get(), 4);
        }
    }

    /**
     * Extends the lotus's activity to 80 ticks past now. Since a scanning player pulses it every
     * 60 ticks, the 80-tick window bridges the gap: refreshed at 1000 it expires after 1080, and a
     * pulse at 1060 pushes that to 1140.
     */
    private static void refreshActiveSnowSoulLotus(ServerLevel level, BlockPos pos) {
        GlobalPos key = GlobalPos.m_122643_(level.m_46472_(), pos.m_7949_());
        ensureCapacity(ACTIVE_SNOW_SOUL_LOTUSES, key);
        ACTIVE_SNOW_SOUL_LOTUSES.put(key, level.m_46467_() + SNOW_SOUL_LOTUS_ACTIVE_TTL_TICKS);
    }

    /**
     * Entries are dropped when their dimension no longer resolves, when they have expired, or when
     * the block is no longer a wild mature lotus. An entry whose chunk is not resident is kept but
     * does nothing this step.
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
            // Compared with the lotus's own level time, since each stored expiry was computed from
            // that level.
            if (now > entry.getValue()) {
                iterator.remove();
                continue;
            }

            BlockPos pos = entry.getKey().m_122646_();
            LevelChunk chunk = ChunkResidency.residentChunk(level, pos);
            if (chunk == null) {
                continue;
            }
            BlockState state = chunk.m_8055_(pos);
            if (!isWildMaturePlant(level, pos, state, SpiritPlantType.SNOW_SOUL_LOTUS)) {
                iterator.remove();
                continue;
            }

            freezeNearbyLiving(level, pos);
        }
    }

    /**
     * Raises frozen ticks by 30, capped at 300, on each living entity within 3 blocks; for example
     * 290 becomes 300 and an entity already at 300 is not counted. Entities with a powder-snow
     * immunity or a DharmaBodyControl freeze immunity are instead thawed to 0.
     */
    private static int freezeNearbyLiving(ServerLevel level, BlockPos pos) {
        int frozeCount = 0;
        for (LivingEntity entity : nearbyLiving(level, pos, SNOW_SOUL_LOTUS_RADIUS)) {
            if (isTimedEffectActive(entity, POWDER_SNOW_FREEZE_IMMUNITIES)
                    || DharmaBodyControlImmunityHandler.isImmune(
                    entity,
                    DharmaBodyControlImmunityHandler.ControlKind.VANILLA_FREEZE)) {
                if (entity.m_146888_() > 0) {
                    entity.m_146917_(0);
                }
                continue;
            }
            // Entities that fail this check are skipped and are not counted.
            if (!entity.m_142079_()) {
                continue;
            }

            int current = entity.m_146888_();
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
     * Each undead mob within 5 blocks has its target cleared, is sent on a path 8 blocks directly
     * away from the plant horizontally, and gets a 0.45 horizontal push outward. Vertical offset
     * is ignored, so a mob straight above or below the plant counts as standing on it.
     */
    private static void driveUndeadAway(ServerLevel level, BlockPos pos) {
        boolean droveAny = false;
        Vec3 plantCenter = Vec3.m_82512_(pos);
        for (LivingEntity entity : nearbyLiving(level, pos, NETHERWORLD_BLOOM_FLEE_RADIUS)) {
            if (!(entity instanceof Mob mob) || mob.m_6336_() != MobType.f_21641_) {
                continue;
            }

            Vec3 away = new Vec3(
                    mob.m_20185_() - plantCenter.f_82479_,
                    0.0D,
                    mob.m_20189_() - plantCenter.f_82481_);
            // Mob standing on the plant: pick a random direction, then a fixed one as last resort
            if (away.m_82556_() < 0.0001D) {
                // Each random component lies in -0.5 to 0.5, so this can itself come out near
                // zero, hence the fixed fallback below.
                away = new Vec3(level.f_46441_.m_188500_() - 0.5D, 0.0D, level.f_46441_.m_188500_() - 0.5D);
            }
            if (away.m_82556_() < 0.0001D) {
                away = new Vec3(1.0D, 0.0D, 0.0D);
            }
            Vec3 direction = away.m_82541_();
            Vec3 destination = mob.m_20182_().m_82549_(direction.m_82490_(NETHERWORLD_BLOOM_FLEE_DISTANCE));
            // The target is cleared before the path is set.
            mob.m_6710_(null);
            // The path is requested only when the destination block is resident; the push below is
            // applied either way.
            if (ChunkResidency.isResident(level, BlockPos.m_274561_(destination.f_82479_, mob.m_20186_(), destination.f_82481_))) {
                mob.m_21573_().m_26519_(destination.f_82479_, mob.m_20186_(), destination.f_82481_, NETHERWORLD_BLOOM_FLEE_SPEED);
            }
            mob.m_5997_(direction.f_82479_ * NETHERWORLD_BLOOM_REPULSE_IMPULSE, 0.0D, direction.f_82481_ * NETHERWORLD_BLOOM_REPULSE_IMPULSE);
            mob.f_19812_ = true;
            droveAny = true;
        }

        if (droveAny) {
            spawnParticles(level, pos, ModParticles.YIN_QI.get(), 4);
        }
    }

    /**
     * Picks the harmful effect with the fewest remaining ticks and removes it. Returns false when
     * the entity has no harmful effects or when the removal call reports nothing removed.
     */
    private static boolean removeShortestHarmfulEffect(LivingEntity entity) {
        return entity.m_21220_().stream()
                .filter(effect -> effect.m_19544_().m_19483_() == MobEffectCategory.HARMFUL)
                .min(Comparator.comparingInt(MobEffectInstance::m_19557_))
                .map(MobEffectInstance::m_19544_)
                .map(effect -> removeEffect(entity, effect))
                .orElse(false);
    }

    private static boolean removeEffect(LivingEntity entity, MobEffect effect) {
        return entity.m_21195_(effect);
    }

    /**
     * Checks every player in the level against the squared distance to the plant block's center;
     * dead players are left out.
     */
    private static List<ServerPlayer> nearbyPlayers(ServerLevel level, BlockPos pos, double radius) {
        Vec3 center = Vec3.m_82512_(pos);
        double radiusSq = radius * radius;
        List<ServerPlayer> players = new ArrayList<>();
        for (ServerPlayer player : level.m_6907_()) {
            if (!player.m_6084_() || player.m_20182_().m_82557_(center) > radiusSq) {
                continue;
            }
            players.add(player);
        }
        return players;
    }

    /**
     * The box query is first widened by the radius on every side, then narrowed by the predicate
     * to a sphere around the block center, keeping only living entities that are alive.
     */
    private static List<LivingEntity> nearbyLiving(ServerLevel level, BlockPos pos, double radius) {
        Vec3 center = Vec3.m_82512_(pos);
        double radiusSq = radius * radius;
        return level.m_6443_(LivingEntity.class, new AABB(pos).m_82400_(radius),
                entity -> entity.m_6084_() && entity.m_20182_().m_82557_(center) <= radiusSq);
    }

    /**
     * A plant with no recorded tick is never on cooldown; for example, marked at 1000 with a
     * 300-tick cooldown, it is blocked through 1299 and free at 1300.
     */
    private static boolean isPlantOnCooldown(ServerLevel level, BlockPos pos, long now, int cooldownTicks) {
        Long last = PLANT_COOLDOWNS.get(GlobalPos.m_122643_(level.m_46472_(), pos.m_7949_()));
        return last != null && now - last < cooldownTicks;
    }

    /**
     * Keyed the same way as isPlantOnCooldown reads, by dimension and block position.
     */
    private static void markPlantCooldown(ServerLevel level, BlockPos pos, long now) {
        GlobalPos key = GlobalPos.m_122643_(level.m_46472_(), pos.m_7949_());
        ensureCapacity(PLANT_COOLDOWNS, key);
        PLANT_COOLDOWNS.put(key, now);
    }

    /**
     * Particles are centered horizontally on the block and 0.7 blocks above its base, with a 0.3
     * spread on each axis.
     */
    private static void spawnParticles(ServerLevel level, BlockPos pos, ParticleOptions particle, int count) {
        level.m_8767_(particle,
                pos.m_123341_() + 0.5D,
                pos.m_123342_() + PLANT_PARTICLE_Y,
                pos.m_123343_() + 0.5D,
                count,
                PLANT_PARTICLE_SPREAD,
                PLANT_PARTICLE_SPREAD,
                PLANT_PARTICLE_SPREAD,
                PLANT_PARTICLE_SPEED);
    }

    /**
     * Called each player tick; the entry is removed once the end tick has passed or the player is
     * in a different dimension from the one it was granted in, otherwise any frozen ticks are
     * reset to 0.
     */
    private static void applyPowderSnowFreezeImmunity(ServerPlayer player, long now) {
        TimedEffect effect = POWDER_SNOW_FREEZE_IMMUNITIES.get(player.m_20148_());
        if (effect == null) {
            return;
        }
        if (now > effect.endTick() || !player.m_9236_().m_46472_().equals(effect.dimension())) {
            POWDER_SNOW_FREEZE_IMMUNITIES.remove(player.m_20148_());
            return;
        }
        if (player.m_146888_() > 0) {
            player.m_146917_(0);
        }
    }

    /**
     * Removes the entry while checking when it has expired or belongs to another dimension, so
     * stale entries also disappear on lookup. Entities not in a server level always report false
     * and leave the map untouched.
     */
    private static boolean isTimedEffectActive(Entity entity, Map<UUID, TimedEffect> effects) {
        if (!(entity.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        TimedEffect effect = effects.get(entity.m_20148_());
        if (effect == null) {
            return false;
        }
        if (!level.m_46472_().equals(effect.dimension()) || level.m_46467_() > effect.endTick()) {
            effects.remove(entity.m_20148_());
            return false;
        }
        return true;
    }

    private static void pruneTimedEffects(long now) {
        pruneTimedEffectMap(POWDER_SNOW_FREEZE_IMMUNITIES, now);
        pruneTimedEffectMap(NETHERWORLD_BREATHS, now);
    }

    /**
     * Drops only entries more than 100 ticks past their end, using the calling player's level
     * time; entries for entities that never come back would otherwise stay forever.
     */
    private static void pruneTimedEffectMap(Map<UUID, TimedEffect> map, long now) {
        Iterator<Map.Entry<UUID, TimedEffect>> iterator = map.entrySet().iterator();
        while (iterator.hasNext()) {
            if (now > iterator.next().getValue().endTick() + TIMED_EFFECT_TTL_PADDING_TICKS) {
                iterator.remove();
            }
        }
    }

    /**
     * Writes directly without ensureCapacity, so a test can fill a map past the cap.
     */
    public static void seedAuraPositionForGameTest(
            net.minecraft.core.GlobalPos key, long tick, boolean cooldownMap) {
        (cooldownMap ? PLANT_COOLDOWNS : LAST_AURA_PULSE_TICK).put(key, tick);
    }

    public static int auraPositionMapSizeForGameTest(boolean cooldownMap) {
        return (cooldownMap ? PLANT_COOLDOWNS : LAST_AURA_PULSE_TICK).size();
    }

    public static void prunePositionMapsForGameTest(ServerLevel level, long now) {
        prunePositionMaps(level, now);
    }

    public static void clearAuraPositionMapsForGameTest() {
        PLANT_COOLDOWNS.clear();
        LAST_AURA_PULSE_TICK.clear();
    }

    /**
     * Both maps are checked against the same server through the scanning player's level.
     */
    private static void prunePositionMaps(ServerLevel sourceLevel, long now) {
        prunePositionMap(PLANT_COOLDOWNS, sourceLevel, now);
        prunePositionMap(LAST_AURA_PULSE_TICK, sourceLevel, now);
    }

    /**
     * Caps how many entries one sweep inspects, keeping each player's scan bounded.
     */
    private static final int PRUNE_ROWS_PER_SWEEP = 256;

    /**
     * Inspects up to 256 entries from the head: expired, unknown-dimension and no-longer-a-crop
     * entries are removed, while kept entries, including those in non-resident chunks, are moved
     * to the tail. With 1000 entries, four sweeps cover the whole map.
     */
    private static void prunePositionMap(Map<GlobalPos, Long> map, ServerLevel sourceLevel, long now) {
        // Kept entries are moved to the tail so the next sweep inspects different rows
        java.util.List<GlobalPos> rotateToTail = new java.util.ArrayList<>();
        int inspected = 0;
        Iterator<Map.Entry<GlobalPos, Long>> iterator = map.entrySet().iterator();
        while (iterator.hasNext() && inspected < PRUNE_ROWS_PER_SWEEP) {
            Map.Entry<GlobalPos, Long> entry = iterator.next();
            inspected++;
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
            LevelChunk chunk = ChunkResidency.residentChunk(level, pos);
            if (chunk == null) {
                rotateToTail.add(entry.getKey());
                continue;
            }
            if (!(chunk.m_8055_(pos).m_60734_() instanceof SpiritPlantCropBlock)) {
                iterator.remove();
                continue;
            }
            rotateToTail.add(entry.getKey());
        }
        // Removing and re-inserting is needed because a put on an existing key keeps its insertion
        // position in a LinkedHashMap.
        for (GlobalPos key : rotateToTail) {
            Long value = map.remove(key);
            if (value != null) {
                map.put(key, value);
            }
        }
    }

    /**
     * A key already present needs no room, since its put only replaces the value. Otherwise
     * entries are evicted in insertion order, which prunePositionMap rotates, until the map is
     * below the cap.
     */
    private static void ensureCapacity(Map<GlobalPos, Long> map, GlobalPos key) {
        if (map.containsKey(key)) {
            return;
        }
        // Evict the oldest insertions until there is room for the new key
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
     * A wild mature plant is a SpiritPlantCropBlock of the given type at maximum age that is not
     * on a spirit field; plants on spirit fields never pulse.
     */
    private static boolean isWildMaturePlant(ServerLevel level, BlockPos pos, BlockState state, SpiritPlantType type) {
        if (!(state.m_60734_() instanceof SpiritPlantCropBlock crop) || crop.plantType() != type) {
            return false;
        }
        return crop.m_52305_(state) >= crop.m_7419_() && !SpiritPlantCropBlock.isOnSpiritField(level, pos);
    }

    /**
     * DIFU and the overworld get auras for all spirit plants; MOJIE is handled separately and only
     * for MojieSpiritCrop.
     */
    private static boolean isAuraDimension(ServerLevel level) {
        return level.m_46472_() == Level.f_46428_ || level.m_46472_() == ModDimensions.DIFU;
    }

    /**
     * The dimension it was granted in and the last tick, inclusive, on which it is active.
     */
    private record TimedEffect(ResourceKey<Level> dimension, long endTick) {
    }
}
