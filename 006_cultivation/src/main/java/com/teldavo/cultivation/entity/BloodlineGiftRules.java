/*
 * Decides spirit beast bloodline gift effects and keeps matching attribute modifiers on a host
 * entity in step with them. Each gift uses a UUID built from a fixed string, so the same modifier
 * is found, replaced or removed on every call. syncModifier is the one place that adds, re-adds or
 * removes a modifier, and each per-gift sync method passes it an attribute, an operation and a
 * value. Terrain and land checks read no block in a position that ChunkResidency does not report
 * as resident. The clear methods call the sync methods with condition false, which strips any
 * matching modifier; the class holds only constants and static methods.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.util.ChunkResidency;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.ForgeMod;

import org.jetbrains.annotations.Nullable;

/**
 * 灵兽血脉天赋的判定与属性修饰符同步助手。
 */
public final class BloodlineGiftRules {

	/**
	 * Private and empty, so the class is never instantiated and is used only through its static
	 * members.
	 */
	private BloodlineGiftRules() {
	}

	// ---------------- 地形加速 ----------------

	public static final UUID FROST_SPEED_UUID = UUID.nameUUIDFromBytes("teldavo.shuangya.frost_speed".getBytes(StandardCharsets.UTF_8));
	public static final double FROST_SPEED_BONUS = 0.15;
	public static final String FROST_SPEED_MODIFIER_NAME = "teldavo_shuangya_frost_speed";

	public static final UUID MOSS_SPEED_UUID = UUID.nameUUIDFromBytes("teldavo.taibei.moss_speed".getBytes(StandardCharsets.UTF_8));
	public static final double MOSS_SPEED_BONUS = 0.12;
	public static final String MOSS_SPEED_MODIFIER_NAME = "teldavo_taibei_moss_speed";

	/** 点燃时长（tick）。 */
	public static final int EMBER_IGNITE_TICKS = 60;

	// ---------------- 缩头闪避 ----------------

	/** 缩头闪避触发概率。 */
	public static final double HUNKER_GUARD_CHANCE = 0.25;
	/** 缩头免伤窗口（tick）。 */
	public static final int HUNKER_GUARD_TICKS = 20;
	/** 缩头内置冷却（tick，约 8 秒）。 */
	public static final int HUNKER_GUARD_COOLDOWN_TICKS = 160;
	/** 缩头免伤乘数（窗口内承伤 ×0.5）。 */
	public static final float HUNKER_GUARD_DAMAGE_MULTIPLIER = 0.5f;

	/**
	 * 是否触发缩头闪避。chance ≤0 永不触发、≥1 恒触发；
	 * 介于之间由 roll < chance 决定；无可用 RNG 视为不触发。
	 */
	public static boolean rollHunkerGuard(@Nullable RandomSource roll, double chance) {
		// A null RNG or a non-positive chance returns false before anything is drawn, so a null
		// roll is never dereferenced.
		if (roll == null || chance <= 0.0) {
			return false;
		}
		// A chance of 1 or more returns true without consuming a draw. With chance 0.25, a draw of
		// 0.1 triggers and a draw of 0.3 does not.
		if (chance >= 1.0) {
			return true;
		}
		return roll.m_188500_() < chance;
	}

	/** 缩头免伤乘数（窗口内承伤 ×0.5）。 */
	public static float shellDamageMultiplier() {
		return HUNKER_GUARD_DAMAGE_MULTIPLIER;
	}

	// ---------------- 地形判定（委托灵兽自身判定） ----------------

	public static boolean isFrostTerrain(BlockState state) {
		// Delegates to the beast's own check, so the terrain definition stays in one place.
		return ShuangyaXuelangEntity.isFrostTerrain(state);
	}

	public static boolean isMossTerrain(BlockState state) {
		return TaibeiLingheEntity.isMossTerrain(state);
	}

	/**
	 * 是否置于地形：脚下方块为地形，或着地时其下一格为地形。
	 * 不在空中时才检查下一格；所检查的位置须处于已加载区块。
	 */
	public static boolean standsOnTerrain(@Nullable ServerLevel level, @Nullable LivingEntity host,
			Predicate<BlockState> isTerrain) {
		// Returns false early for a missing level or host, or when the host's m_6084_ check is
		// false.
		if (level == null || host == null || !host.m_6084_()) {
			return false;
		}
		BlockPos pos = host.m_20183_();
		// Residency is checked before the block state at pos is read.
		if (!ChunkResidency.isResident(level, pos)) {
			return false;
		}
		if (isTerrain.test(level.m_8055_(pos))) {
			return true;
		}
		if (!host.m_20096_()) {
			// 空中（未贴地）：即使下方是地形，也不算「在地形上」
			return false;
		}
		// The block below gets its own residency test because residency is tested per position.
		BlockPos below = pos.m_7495_();
		return ChunkResidency.isResident(level, below) && isTerrain.test(level.m_8055_(below));
	}

	/**
	 * 地形移速修饰符同步：符合地形 → 确保带该修饰符；不符合 → 拿掉。
	 *
	 * @return 是否改动了修饰符
	 */
	public static boolean syncTerrainSpeed(@Nullable LivingEntity host, UUID id, String name, double bonus,
			boolean onTerrain) {
		// MULTIPLY_TOTAL scales the final attribute value by (1 + bonus), so a bonus of 0.15 gives
		// ×1.15 movement speed.
		return syncModifier(host, Attributes.f_22279_, id, name, bonus, AttributeModifier.Operation.MULTIPLY_TOTAL, onTerrain);
	}

	/**
	 * 通用修饰符同步：condition 为真且数值为正 → 确保带修饰符（数值变化则重挂）；否则拿掉。
	 *
	 * @return 是否改动了修饰符
	 */
	public static boolean syncModifier(@Nullable LivingEntity host, @Nullable Attribute attr, UUID id,
			String name, double value, AttributeModifier.Operation op, boolean condition) {
		if (host == null || attr == null) {
			return false;
		}
		// If the entity has no instance of this attribute, nothing changes and the method returns
		// false.
		AttributeInstance inst = host.m_21051_(attr);
		if (inst == null) {
			return false;
		}
		AttributeModifier existing = inst.m_22111_(id);
		// A zero or negative value counts as removal even when condition is true. For example,
		// share 0 gives a bonus of 0, and the modifier is taken off.
		if (condition && !(value <= 0.0)) {
			if (existing != null) {
				// Values within 1e-9 of each other count as equal, so an unchanged value leaves
				// the instance untouched and reports no change.
				if (Math.abs(existing.m_22218_() - value) < 1.0e-9) {
					return false; // 已带且数值一致，免空刷
				}
				// The old modifier is removed before the new one is added, because an attribute
				// instance holds only one modifier per UUID.
				inst.m_22120_(id);
			}
			inst.m_22118_(new AttributeModifier(id, name, value, op));
			return true;
		}
		// When the condition fails, the method reports a change only if a modifier was actually
		// removed. Calling it on a clean entity returns false.
		if (existing != null) {
			inst.m_22120_(id);
			return true;
		}
		return false;
	}

	// ---------------- 山龟 ----------------

	/** 山龟背甲：ADDITION 击退抗性。 */
	public static final UUID MOUNTAIN_BACK_UUID = UUID.nameUUIDFromBytes("teldavo.xuanyuan.mountain_back".getBytes(StandardCharsets.UTF_8));
	public static final double MOUNTAIN_BACK_KNOCKBACK_RESISTANCE = 0.5;
	public static final String MOUNTAIN_BACK_MODIFIER_NAME = "teldavo_xuanyuan_mountain_back";

	/** 山龟深渊潮汐：Forge 游泳速度加成。 */
	public static final UUID ABYSS_TIDE_SWIM_UUID = UUID.nameUUIDFromBytes("teldavo.xuanyuan.abyss_tide_swim".getBytes(StandardCharsets.UTF_8));
	public static final String ABYSS_TIDE_SWIM_MODIFIER_NAME = "teldavo_xuanyuan_abyss_tide_swim";

	/** 山龟背甲 → 击退抗性。 */
	public static boolean syncMountainBack(@Nullable LivingEntity host, double resistance, boolean condition) {
		// ADDITION adds the resistance directly to the attribute value. For example, 0.5 on a base
		// of 0 gives 0.5.
		return syncModifier(host, Attributes.f_22278_, MOUNTAIN_BACK_UUID, MOUNTAIN_BACK_MODIFIER_NAME,
				resistance, AttributeModifier.Operation.ADDITION, condition);
	}

	/** 山龟深渊潮汐 → 游泳速度加成。 */
	public static boolean syncAbyssTideSwim(@Nullable LivingEntity host, double bonus, boolean condition) {
		// The Forge swim-speed attribute is looked up from its registry object on each call.
		Attribute swim = ForgeMod.SWIM_SPEED.get();
		return syncModifier(host, swim, ABYSS_TIDE_SWIM_UUID, ABYSS_TIDE_SWIM_MODIFIER_NAME,
				bonus, AttributeModifier.Operation.MULTIPLY_TOTAL, condition);
	}

	// ---------------- 白蛇 ----------------

	private static final UUID BAISHE_TIDE_UUID = UUID.nameUUIDFromBytes("teldavo.baishe.tide".getBytes(StandardCharsets.UTF_8));

	/** 白蛇：游泳速度加成，按 share 缩放。 */
	public static boolean syncBaisheTideSwim(LivingEntity entity, double share, boolean condition) {
		// For example, share 0.5 gives a bonus of 0.4, which is ×1.4 swim speed. Share 0 gives 0,
		// which removes the modifier.
		double bonus = 0.8 * share; // MULTIPLY_TOTAL +80%
		return syncModifier(entity, ForgeMod.SWIM_SPEED.get(), BAISHE_TIDE_UUID, "teldavo_baishe_tide",
				bonus, AttributeModifier.Operation.MULTIPLY_TOTAL, condition);
	}

	// ---------------- 蛟人 ----------------

	public static final UUID CANGLAN_TIDE_SWIM_UUID = UUID.nameUUIDFromBytes("teldavo.jiaoren.canglan_tide_swim".getBytes(StandardCharsets.UTF_8));
	public static final String CANGLAN_TIDE_SWIM_MODIFIER_NAME = "teldavo_jiaoren_canglan_tide_swim";
	public static final double CANGLAN_SCALE_WATER_REDUCTION = 0.2;

	/** 蛟人：游泳速度加成。 */
	public static boolean syncCanglanTideSwim(@Nullable LivingEntity host, double bonus, boolean condition) {
		return syncModifier(host, ForgeMod.SWIM_SPEED.get(), CANGLAN_TIDE_SWIM_UUID, CANGLAN_TIDE_SWIM_MODIFIER_NAME,
				bonus, AttributeModifier.Operation.MULTIPLY_TOTAL, condition);
	}

	public static final double CANGLAN_TIDE_PRISON_REDUCTION = 0.5;

	// ---------------- 青霄 ----------------

	/** 青霄：陆地移速加成。 */
	public static final UUID QINGXIAO_SWIFT_UUID = UUID.nameUUIDFromBytes("teldavo.qingxiao.swift_land_speed".getBytes(StandardCharsets.UTF_8));
	public static final double QINGXIAO_SWIFT_LAND_SPEED_BONUS = 0.25;
	public static final String QINGXIAO_SWIFT_MODIFIER_NAME = "teldavo_qingxiao_swift_land_speed";

	/** 青霄 → 陆地移速修饰符同步。 */
	public static boolean syncQingxiaoSwift(@Nullable LivingEntity host, double bonus, boolean condition) {
		// Reuses the terrain-speed path, so this gift gets the same movement speed attribute and
		// MULTIPLY_TOTAL operation; condition is passed on as onTerrain.
		return syncTerrainSpeed(host, QINGXIAO_SWIFT_UUID, QINGXIAO_SWIFT_MODIFIER_NAME, bonus, condition);
	}

	// ================= 踏云 =================

	/** 踏云：跳高倍率（share=1 时）。 */
	public static final double TAYUN_STRIDE_JUMP_HEIGHT_MULTIPLIER = 1.5;
	/** 踏云：摔落伤害减免（share=1 时）。 */
	public static final double TAYUN_STRIDE_FALL_DAMAGE_REDUCTION = 1.0;

	/**
	 * 踏云：跳高倍率。
	 *
	 * @return 1.0 + 0.5 × share（share=0 → 1.0）
	 */
	public static double tayunJumpHeightMultiplier(double share) {
		// Share 1 gives 1.5, which matches TAYUN_STRIDE_JUMP_HEIGHT_MULTIPLIER.
		return 1.0 + 0.5 * share;
	}

	/**
	 * 踏云：起跳时应追加的 Y 速度。
	 *
	 * <p>跳高 h∝V²，故速度倍率为 sqrt(跳高倍率)；追加量 = 原生初速 × (sqrt(倍率) - 1)。
	 * share=0 → 追加 0。
	 */
	public static double tayunJumpVelocityBonus(double share) {
		// With share 1: sqrt(1.5) ≈ 1.2247, and 0.42 × 0.2247 ≈ 0.094 of extra upward velocity.
		// With share 0 the multiplier is 1 and the bonus is 0.
		double multiplier = tayunJumpHeightMultiplier(share);
		return VANILLA_JUMP_VELOCITY * (Math.sqrt(multiplier) - 1.0);
	}

	/** 原版起跳初速。 */
	public static final double VANILLA_JUMP_VELOCITY = 0.42;

	/**
	 * 踏云：摔落伤害乘数 = 1 - 减免 × share。
	 *
	 * @return 摔落伤害乘数（share=0 → 1.0 / share=1 → 0.0）
	 */
	public static double tayunFallDamageMultiplier(double share) {
		// Linear in share: share 0.5 gives 0.5. No clamp is applied, so a share above 1 yields a
		// value below 0.
		return 1.0 - TAYUN_STRIDE_FALL_DAMAGE_REDUCTION * share;
	}

	/**
	 * 是否在陆地：服务端须处于已加载区块；不在水中、不在岩浆中，且所在位置无流体。
	 */
	public static boolean onLand(@Nullable LivingEntity host) {
		if (host == null) {
			return false;
		}
		// The residency check only runs when the entity's level is a ServerLevel. On any other
		// level this step is skipped.
		if (host.m_9236_() instanceof ServerLevel sl) {
			if (!ChunkResidency.isResident(sl, host.m_20183_())) {
				return false;
			}
		}
		// Both the water and lava checks must be false, and then the fluid state at the block
		// position must be empty.
		if (host.m_20072_() || host.m_20077_()) {
			return false;
		}
		// 所在位置流体为空才算陆地
		return host.m_9236_().m_6425_(host.m_20183_()).m_76178_();
	}

	/** 移除除保留天赋外的所有天赋修饰符。 */
	public static void clearOtherGiftModifiers(@Nullable LivingEntity host, @Nullable String keptBloodline) {
		if (host == null) {
			return;
		}
		// A null key becomes an empty string, which matches none of the keys, so every gift
		// modifier is cleared.
		String keep = keptBloodline == null ? "" : keptBloodline;
		if (!keep.equals("frost_fang")) {
			syncTerrainSpeed(host, FROST_SPEED_UUID, FROST_SPEED_MODIFIER_NAME, 0.0, false);
		}
		if (!keep.equals("moss_jade")) {
			syncTerrainSpeed(host, MOSS_SPEED_UUID, MOSS_SPEED_MODIFIER_NAME, 0.0, false);
		}
		if (!keep.equals("mountain_back")) {
			// The mountain_back key guards two modifiers, knockback resistance and abyss tide swim
			// speed, so keeping it keeps both.
			syncMountainBack(host, 0.0, false);
			syncAbyssTideSwim(host, 0.0, false);
		}
		if (!keep.equals("canglan_scale")) {
			syncCanglanTideSwim(host, 0.0, false);
		}
		if (!keep.equals("baishe_tide")) {
			syncBaisheTideSwim(host, 0.0, false);
		}
		if (!keep.equals("qingxiao_swift")) {
			syncQingxiaoSwift(host, 0.0, false);
		}
	}

	/** 移除所有灵兽血脉天赋修饰符。 */
	public static void clearGiftModifiers(@Nullable LivingEntity host) {
		// Removes the same set as clearOtherGiftModifiers with no key kept. The order does not
		// matter because each call touches only its own UUID, and the return values are ignored.
		syncBaisheTideSwim(host, 0.0, false);
		syncTerrainSpeed(host, FROST_SPEED_UUID, FROST_SPEED_MODIFIER_NAME, 0.0, false);
		syncTerrainSpeed(host, MOSS_SPEED_UUID, MOSS_SPEED_MODIFIER_NAME, 0.0, false);
		syncMountainBack(host, 0.0, false);
		syncAbyssTideSwim(host, 0.0, false);
		syncCanglanTideSwim(host, 0.0, false);
		syncQingxiaoSwift(host, 0.0, false);
	}
}
