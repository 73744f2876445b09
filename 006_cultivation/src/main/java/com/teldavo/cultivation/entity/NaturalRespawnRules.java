/*
 * Decision helpers for automatic wild spawning: a registry-id whitelist of wild types, water
 * subsets, and tuning constants. They include predicates for base chance, per-chunk cooldown, a
 * player distance band, a density cap and water or land column fit. Random helpers pick a nearby
 * chunk, NPC or beast, and a weighted entry. Every method works only on its arguments and keeps no
 * state, so the caller chains them in whatever order its spawn pass needs, and all randomness
 * comes from the RandomSource it passes in.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.util.GameTimeSentinel;

import java.util.List;
import java.util.Set;
import java.util.function.ToIntFunction;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/** 通用野生自动刷怪法则。 */
public final class NaturalRespawnRules {
	/** 可自然刷新的野生类型注册 id 白名单。 */
	public static final Set<ResourceLocation> WILD_TYPES = Set.of(
			id("wandering_cultivator"), id("xuan_gui"), id("shuangya_xuelang"),
			id("taibei_linghe"), id("jinyu_xuanhuang"), id("xuanyuan_longgui"),
			id("jiaoren"), id("qingxiao_yulin"));
	public static final ResourceLocation WANDERING_CULTIVATOR_ID = id("wandering_cultivator");

	public static final int INTERVAL_TICKS = 100;
	public static final double MIN_PLAYER_DISTANCE = 32.0;
	public static final int MAX_SPAWNS_PER_LEVEL_TICK = 1;
	public static final double DENSITY_RADIUS = 96.0;
	public static final int WATER_DEPTH_BAND = 24;

	private NaturalRespawnRules() {
	}

	private static ResourceLocation id(String path) {
		return new ResourceLocation("teldavo_cultivation", path);
	}

	/** 是否为白名单内的野生类型。 */
	public static boolean isWild(@Nullable EntityType<?> type) {
		if (type == null) {
			return false;
		}
		// A type with no key in the Forge entity registry counts as not wild.
		ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(type);
		return key != null && WILD_TYPES.contains(key);
	}

	public static boolean isWanderingCultivator(@Nullable EntityType<?> type) {
		return type != null && WANDERING_CULTIVATOR_ID.equals(ForgeRegistries.ENTITY_TYPES.getKey(type));
	}

	/** 基础概率过关：chance 非正即永不刷。 */
	public static boolean passesChance(double roll, double chance) {
		// A roll equal to chance fails, and a chance of zero or below fails for every roll.
		return chance > 0.0 && roll < chance;
	}

	/** 冷却：最近一次刷新游戏刻含于间隔内即不刷。 */
	public static boolean chunkCoolingDown(long lastSpawn, long now, long cooldownTicks) {
		// A cooldown of zero or below turns cooling off; otherwise the interval test is left to
		// GameTimeSentinel.
		return cooldownTicks > 0L && GameTimeSentinel.withinInterval(lastSpawn, now, cooldownTicks);
	}

	/** 采样半径（区块）对应的最远玩家距离：半径×16 再加一区块。 */
	public static double maxPlayerDistance(int sampleRadiusChunks) {
		// Example: radius 3 gives 16 × 3 + 16 = 64 blocks.
		return 16.0 * sampleRadiusChunks + 16.0;
	}

	/** "近但不致窒息"：所有玩家须 ≥ 下限，且至少一人 ≤ 上限。 */
	public static boolean withinPlayerBand(double[] distancesSq, double min, double max) {
		// With no players at all nothing spawns.
		if (distancesSq.length == 0) {
			return false;
		}
		boolean seen = false;
		// Bounds are squared to match the squared inputs, so min 32 becomes 1024. A single player
		// inside min rejects at once. Example: distances 40 and 200 with max 64 pass because the
		// first lies inside.
		double lo = min * min;
		double hi = max * max;
		for (double d : distancesSq) {
			if (d < lo) {
				return false;
			}
			if (d <= hi) {
				seen = true;
			}
		}
		return seen;
	}

	/** 近区内任选一区块（含中心区）。radius 为零即只取中心区。 */
	public static ChunkPos sampleChunk(RandomSource random, ChunkPos center, int radius) {
		// Example: radius 2 gives side 5, so nextInt yields 0 to 4, and subtracting 2 gives
		// offsets from -2 to 2 around the center.
		int side = 2 * Math.max(0, radius) + 1;
		int dx = random.m_188503_(side) - radius;
		int dz = random.m_188503_(side) - radius;
		return new ChunkPos(center.f_45578_ + dx, center.f_45579_ + dz);
	}

	/** 一方不备即全取另一方；两者皆备则按 npcShare 掷骰。 */
	public static boolean pickNpc(RandomSource random, double npcShare, boolean npcAvailable, boolean beastAvailable) {
		if (!npcAvailable) {
			return false;
		}
		if (!beastAvailable) {
			return true;
		}
		// When both are available, a share of 0.25 picks the NPC for uniform doubles below 0.25.
		return random.m_188500_() < npcShare;
	}

	/** 权重抽签：累减法，权重恒 ≥1；列表为空返 null。 */
	@Nullable
	public static <T> T pickWeighted(RandomSource random, List<T> items, ToIntFunction<T> weight) {
		if (items.isEmpty()) {
			return null;
		}
		// Weights below 1 are raised to 1, so every item can be picked. Example: weights 3, 0, 2
		// become 3, 1, 2, for a total of 6. A roll of 3 falls to 0 after the first item and to -1
		// after the second, which is then returned.
		int total = 0;
		for (T it : items) {
			total += Math.max(1, weight.applyAsInt(it));
		}
		int roll = random.m_188503_(total);
		for (T it : items) {
			roll -= Math.max(1, weight.applyAsInt(it));
			if (roll < 0) {
				return it;
			}
		}
		// This line is reached only when the weight function returns values in this pass that
		// differ from the totalling pass.
		return items.get(items.size() - 1);
	}

	/** 密度阈：近区已有野生数 < cap 方可刷。cap≤0 即停。 */
	public static boolean densityAllows(int nearbyWild, int cap) {
		// Example: cap 4 allows 3 nearby wild mobs but not 4.
		return cap > 0 && nearbyWild < cap;
	}

	// ─── 水系类型法则 ───

	/** 可在水列刷新的类型。 */
	public static final Set<ResourceLocation> WATER_TYPES = Set.of(
			id("jiaoren"), id("xuan_gui"), id("xuanyuan_longgui"));
	/** 只在水列刷新的类型。 */
	public static final Set<ResourceLocation> WATER_ONLY_TYPES = Set.of(id("jiaoren"));

	/** 列上候选适否：须为野生类型；水列只容水系类型，陆列排除仅水类型。 */
	public static boolean allowedInColumn(@Nullable EntityType<?> type, boolean water) {
		if (!isWild(type)) {
			return false;
		}
		// Water columns admit only WATER_TYPES, while land columns admit any wild type except
		// jiaoren, so xuan_gui and xuanyuan_longgui fit both.
		ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(type);
		return water ? WATER_TYPES.contains(id) : !WATER_ONLY_TYPES.contains(id);
	}
}
