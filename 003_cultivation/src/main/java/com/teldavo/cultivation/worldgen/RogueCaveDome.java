/*
 * Keeps a rogue-cave formation core's state in its block entity's persistent data: a cave marker,
 * an optional inert marker, and a pending dome spec holding a name token, a fallback radius and
 * flag radii. Generation code writes the markers and the spec. The inactive-plate tick then
 * retries activation every ATTEMPT_INTERVAL_TICKS at a per-plate phase, configuring the array once
 * every flag's chunk is resident. Counters for non-resident waits and resident failures live
 * beside the spec, and writeMarkers resets both. A successful activation or too many failures
 * removes the spec.
 */
package com.teldavo.cultivation.worldgen;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

/**
 * 散修洞府阵法核心的穹顶状态：在核心方块实体的持久数据中记录洞府标记与待激活的穹顶规格，
 * 旗帜区块全部驻留后在核心方块实体上配置阵法。
 */
public final class RogueCaveDome {
	public static final String TAG_PLATE = "rogue_cave_plate";
	public static final String TAG_DOME = "rogue_cave_dome";
	/**
	 * TAG_NAME, TAG_RADIUS and TAG_FLAGS are keys inside the dome compound, while TAG_FLAG_POS and
	 * TAG_FLAG_RADIUS are keys inside each flag entry, so the shared "radius" string never
	 * collides.
	 */
	public static final String TAG_NAME = "name";
	public static final String TAG_RADIUS = "radius";
	public static final String TAG_FLAGS = "flags";
	public static final String TAG_FLAG_POS = "pos";
	public static final String TAG_FLAG_RADIUS = "radius";
	public static final String TAG_ATTEMPTS = "rogue_cave_dome_attempts";
	public static final String TAG_INERT_PLATE = "worldgen_inert_plate";
	public static final String TAG_WAITS = "rogue_cave_dome_waits";
	/** 旗帜区块未驻留的等待次数达到此值时打印一次警告，规格仍保持待激活。 */
	static final int MAX_NONRESIDENT_WAITS = 1800;

	/** 三种洞穴的半径。 */
	public static final int CAVERN_RADIUS = 34;
	public static final int HILLSIDE_RADIUS = 22;
	public static final int QI_GATHERING_RADIUS = 17;

	/** 待激活时每隔这么多 tick 尝试一次激活。 */
	static final int ATTEMPT_INTERVAL_TICKS = 20;
	/** 区块已驻留但激活仍失败时，这么多次尝试后放弃激活。 */
	static final int MAX_RESIDENT_FAILURES = 60;

	/**
	 * 待激活的穹顶规格。
	 *
	 * @param nameToken      名称话术 {@code $sect:v2:i18n:<key>}
	 * @param fallbackRadius 回退半径
	 * @param flagRadii      旗帜位置 → 半径
	 */
	public record Spec(String nameToken, int fallbackRadius, Map<BlockPos, Integer> flagRadii) {
	}

	private RogueCaveDome() {
	}

	public static long estimateSphereVolume(int radius) {
		// The leading double makes the whole product double, so large radii cannot overflow int.
		// For example, radius 17 gives about 20579.5, which rounds to 20580.
		return Math.round((4.0D / 3.0D) * Math.PI * radius * radius * radius);
	}

	/** 话术形式的头颅名。 */
	public static final String NAME_TOKEN_PREFIX = "$sect:v2:i18n:";
	public static final String NAME_KEY_XUANYUAN = "xuanyuan";
	public static final String NAME_KEY_HILLSIDE = "hillside";
	public static final String NAME_KEY_QI_ARRAY = "qi_array";

	public static String nameToken(String langKey) {
		return NAME_TOKEN_PREFIX + langKey;
	}

	/** 头颅名的语言键前缀。 */
	public static final String PLATE_NAME_LANG_PREFIX = "block.teldavo_cultivation.rogue_cave.plate_name.";

	/** 按洞穴模板选择头颅名话术。 */
	public static String plateNameTokenFor(ResourceLocation templateId) {
		// A null id becomes an empty path, which matches neither suffix and yields the qi_array
		// token.
		String path = templateId == null ? "" : templateId.m_135815_();
		if (path.endsWith("xuanyuan_cavern_v2")) {
			return nameToken(NAME_KEY_XUANYUAN);
		}
		if (path.endsWith("rogue_cultivator_cave_6")) {
			return nameToken(NAME_KEY_HILLSIDE);
		}
		return nameToken(NAME_KEY_QI_ARRAY);
	}

	/** 写入洞府标记与待激活规格（spec 为 null 时清除规格），并在核心尚无自定义名时命名。 */
	public static void writeMarkers(FormationCorePlateBlockEntity plate, String nameToken, @Nullable Spec spec) {
		CompoundTag data = plate.getPersistentData();
		data.m_128379_(TAG_PLATE, true);
		// Dropping both counters here means a rewritten spec starts with a fresh wait and failure
		// budget.
		data.m_128473_(TAG_ATTEMPTS);
		data.m_128473_(TAG_WAITS);
		if (spec == null) {
			data.m_128473_(TAG_DOME);
		} else {
			CompoundTag dome = new CompoundTag();
			dome.m_128359_(TAG_NAME, spec.nameToken());
			dome.m_128405_(TAG_RADIUS, spec.fallbackRadius());
			ListTag flags = new ListTag();
			for (Map.Entry<BlockPos, Integer> entry : spec.flagRadii().entrySet()) {
				CompoundTag flag = new CompoundTag();
				// Each flag position is written as a long, and readSpec rebuilds it from that
				// long.
				flag.m_128356_(TAG_FLAG_POS, entry.getKey().m_121878_());
				flag.m_128405_(TAG_FLAG_RADIUS, entry.getValue());
				flags.add(flag);
			}
			dome.m_128365_(TAG_FLAGS, flags);
			data.m_128365_(TAG_DOME, dome);
		}
		// Only a non-empty token is applied, and only when the plate's current custom name is
		// empty, so an existing name is kept.
		if (nameToken != null && !nameToken.isEmpty() && plate.getCustomName().isEmpty()) {
			plate.setCustomName(nameToken);
		}
	}

	/** 读取待激活规格；不存在时返回 null。 */
	@Nullable
	public static Spec readSpec(FormationCorePlateBlockEntity plate) {
		CompoundTag data = plate.getPersistentData();
		if (!data.m_128425_(TAG_DOME, Tag.TAG_COMPOUND)) {
			return null;
		}
		CompoundTag dome = data.m_128469_(TAG_DOME);
		// If two entries share a position, the later entry's radius wins. The map returned in the
		// Spec is unmodifiable.
		Map<BlockPos, Integer> flagRadii = new LinkedHashMap<>();
		ListTag flags = dome.m_128437_(TAG_FLAGS, Tag.TAG_COMPOUND);
		for (int i = 0; i < flags.size(); i++) {
			CompoundTag flag = flags.m_128728_(i);
			flagRadii.put(BlockPos.m_122022_(flag.m_128454_(TAG_FLAG_POS)), flag.m_128451_(TAG_FLAG_RADIUS));
		}
		return new Spec(dome.m_128461_(TAG_NAME), dome.m_128451_(TAG_RADIUS), Map.copyOf(flagRadii));
	}

	/** 将核心标记为惰性。 */
	public static void markInertPlate(FormationCorePlateBlockEntity plate) {
		plate.getPersistentData().m_128379_(TAG_INERT_PLATE, true);
	}

	public static boolean isInertPlate(FormationCorePlateBlockEntity plate) {
		return plate.getPersistentData().m_128471_(TAG_INERT_PLATE);
	}

	public static boolean isRogueCavePlate(FormationCorePlateBlockEntity plate) {
		return plate.getPersistentData().m_128471_(TAG_PLATE);
	}

	public static boolean hasPendingActivation(FormationCorePlateBlockEntity plate) {
		return plate.getPersistentData().m_128425_(TAG_DOME, Tag.TAG_COMPOUND);
	}

	/**
	 * 失活核心方块实体的 tick 入口。惰性核心与散修洞府核心返回 true（已在此处理），其他核心返回
	 * false；有待激活规格时每 {@link #ATTEMPT_INTERVAL_TICKS} tick 尝试一次激活。
	 */
	public static boolean handleInactivePlateTick(ServerLevel level, FormationCorePlateBlockEntity plate) {
		if (isInertPlate(plate)) {
			return true;
		}
		if (!isRogueCavePlate(plate)) {
			return false;
		}
		if (!hasPendingActivation(plate)) {
			return true;
		}
		// Adding the plate position's long spreads plates over different phases, and floorMod
		// keeps the remainder in 0–19 even when the sum is negative. For example, a sum of 107
		// leaves 7 and skips; the attempt comes when the sum reaches 120.
		if (Math.floorMod(level.m_46467_() + plate.m_58899_().m_121878_(), ATTEMPT_INTERVAL_TICKS) != 0) {
			return true;
		}
		// Returns true even when the attempt fails, because the plate is still a rogue cave plate
		// handled here.
		tryActivate(level, plate);
		return true;
	}

	/**
	 * 所有旗帜区块均驻留时配置阵法（名称/旗帜/半径），成功则清除待激活状态；区块未驻留时累计
	 * 等待次数，已驻留但失败时累计失败次数，达到上限后清除规格。
	 */
	public static boolean tryActivate(ServerLevel level, FormationCorePlateBlockEntity plate) {
		Spec spec = readSpec(plate);
		if (spec == null) {
			return false;
		}
		CompoundTag data = plate.getPersistentData();
		// A single non-resident flag chunk stops the whole attempt; configureGeneratedSectArray
		// runs only once every flag passes.
		for (BlockPos flagPos : spec.flagRadii().keySet()) {
			if (!ChunkResidency.isResident(level, flagPos)) {
				// 旗帜区块未驻留：记录等待次数，保持待激活。
				int waits = data.m_128451_(TAG_WAITS) + 1;
				data.m_128405_(TAG_WAITS, waits);
				plate.m_6596_();
				// The check is for equality, so the warning prints once, at the 1800th wait. Later
				// waits keep counting silently and the spec stays pending.
				if (waits == MAX_NONRESIDENT_WAITS) {
					TeldavoCultivationMod.LOGGER.warn(
							"Rogue cave formation at {} has waited {} attempts for flag chunk {} to become resident; still pending",
							plate.m_58899_(), waits, flagPos);
				}
				return false;
			}
		}
		boolean activated = plate.configureGeneratedSectArray(spec.nameToken(), spec.flagRadii(), spec.fallbackRadius());
		if (activated) {
			data.m_128473_(TAG_DOME);
			data.m_128473_(TAG_ATTEMPTS);
			data.m_128473_(TAG_WAITS);
			plate.m_6596_();
			return true;
		}
		// The failure count persists across attempts. Through the tick entry, 60 failures span at
		// least 60 × 20 = 1200 ticks.
		int failures = data.m_128451_(TAG_ATTEMPTS) + 1;
		data.m_128405_(TAG_ATTEMPTS, failures);
		plate.m_6596_();
		// Once TAG_DOME is gone, hasPendingActivation is false and the tick entry returns true
		// without trying again. TAG_PLATE and the failure count remain.
		if (failures >= MAX_RESIDENT_FAILURES) {
			// 多次失败后放弃激活：清除规格并记录警告。
			data.m_128473_(TAG_DOME);
			plate.m_6596_();
			TeldavoCultivationMod.LOGGER.warn(
					"Rogue cave formation at {} could not activate after {} resident attempts (flags missing or unsupported); leaving the plate inert",
					plate.m_58899_(), failures);
		}
		return false;
	}
}
