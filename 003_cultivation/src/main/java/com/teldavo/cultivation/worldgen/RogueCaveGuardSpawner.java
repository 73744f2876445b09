/*
 * Spawns at most one guard per eligible cave record near its formation core plate and stores the
 * guard's UUID in the saved cave data. tick walks the records for this dimension that have a
 * player nearby and calls trySpawn. trySpawn re-checks eligibility, the record's identity, chunk
 * residency and the plate's block entity, then either adopts an existing guard with the derived
 * UUID or searches rings around the plate for a spot. The new guard gets a home, the living owner
 * as commander when the cave is not ruined, and rolls seeded from the cave key.
 */
package com.teldavo.cultivation.worldgen;

import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.entity.npc.NaturalCultivatorRolls;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.entity.summon.BingyongEntity;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.util.ChunkResidency;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * 为散修洞府生成守卫兵俑：洞穴模板的洞府，以及已废弃的 rogue_cultivator_cave_6 洞府。
 * 未废弃的洞府由在场的散修指挥守卫；守卫 UUID 由维度与洞府键稳定派生。
 */
public final class RogueCaveGuardSpawner {
	private RogueCaveGuardSpawner() {
	}

	/**
	 * Requires a plate position and either a cavern template or the ruined cave_6 template, so an
	 * unruined cave_6 record is not eligible.
	 */
	public static boolean eligible(RogueCaveSavedData.CaveRecord cave) {
		return cave.platePos != null
				&& (RogueCaveHermitProfile.isCavernTemplate(cave.templateId)
				|| (cave.ruined && cave.templateId.toString().equals(
						"teldavo_cultivation:rogue_cave/rogue_cultivator_cave_6")));
	}

	/** 对本维度内附近有玩家、尚无守卫的洞府尝试生成守卫。 */
	public static void tick(ServerLevel level) {
		RogueCaveSavedData data = RogueCaveSavedData.get(level);
		for (RogueCaveSavedData.CaveRecord cave : data.records()) {
			if (eligible(cave) && cave.ruinGuardId == null
					&& cave.dimension.equals(level.m_46472_().m_135782_().toString())
					&& RogueCaveHermitSpawnTicker.hasPlayerNear(level, cave.platePos)) {
				trySpawn(level, data, cave);
			}
		}
	}

	public static boolean trySpawn(ServerLevel level, RogueCaveSavedData data, RogueCaveSavedData.CaveRecord cave) {
		// Repeats tick's filters, so direct callers face the same conditions. The peek comparison
		// is by identity, so a record object no longer stored under its key is refused.
		if (!eligible(cave) || cave.ruinGuardId != null
				|| data.peek(cave.caveKey) != cave
				|| !cave.dimension.equals(level.m_46472_().m_135782_().toString())
				|| !ChunkResidency.isResident(level, cave.platePos)
				|| !(level.m_7702_(cave.platePos) instanceof FormationCorePlateBlockEntity)) {
			return false;
		}

		/* 未废弃的洞府需要其散修在场且存活，作为守卫的指挥者。 */
		LivingEntity commander = null;
		if (!cave.ruined) {
			if (cave.ownerId == null) {
				return false;
			}
			if (!(level.m_8791_(cave.ownerId) instanceof WanderingCultivatorEntity npc && npc.m_6084_())) {
				return false;
			}
			commander = npc;
		}

		/* 按维度与洞府键派生稳定的守卫 UUID。 */
		UUID id = UUID.nameUUIDFromBytes(
				("teldavo_cultivation:ruin_guard/" + cave.dimension + "/" + cave.caveKey).getBytes(StandardCharsets.UTF_8));
		Entity existing = level.m_8791_(id);
		if (existing != null) {
			// 已有同 UUID 的实体：若是洞府守卫则补记到洞府记录。
			if (existing instanceof BingyongEntity guard && guard.isCaveGuard()) {
				cave.ruinGuardId = id;
				data.m_77762_();
			}
			return false;
		}

		BingyongEntity guard = ModEntities.XIANJIN_BINGYONG.get().m_20615_(level);
		if (guard == null) {
			return false;
		}
		/* 在核心周围由近及远逐环搜索落脚点：脚下与上方两格在洞府内、四角区块驻留、
		 * 脚下方块顶面坚固，且守卫碰撞箱在世界边界内、无液体、无碰撞。 */
		for (int radius = 1; radius <= 4; radius++) {
			for (int dy : new int[] { 0, -1, 1, -2, 2 }) {
				for (int dx = -radius; dx <= radius; dx++) {
					for (int dz = -radius; dz <= radius; dz++) {
						if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) {
							continue;
						}
						BlockPos feet = cave.platePos.m_7918_(dx, dy, dz);
						if (!cave.contains(feet) || !cave.contains(feet.m_6630_(2))) {
							continue;
						}
						if (!ChunkResidency.isResident(level, feet.m_7918_(-1, 0, -1))
								|| !ChunkResidency.isResident(level, feet.m_7918_(1, 0, 1))
								|| !ChunkResidency.isResident(level, feet.m_7918_(-1, 0, 1))
								|| !ChunkResidency.isResident(level, feet.m_7918_(1, 0, -1))) {
							continue;
						}
						if (!level.m_8055_(feet.m_7495_()).m_60783_(level, feet.m_7495_(), Direction.UP)) {
							continue;
						}
						Vec3 home = Vec3.m_82539_(feet);
						guard.m_7678_(home.f_82479_, home.f_82480_, home.f_82481_, 0.0F, 0.0F);
						if (!level.m_6857_().m_61935_(guard.m_20191_())
								|| level.m_46855_(guard.m_20191_())
								|| !level.m_45756_(guard, guard.m_20191_())) {
							continue;
						}
						guard.m_20084_(id);
						// Rolls are seeded from the cave key XOR a fixed value, so the seed is
						// tied to the cave rather than to the spawn moment.
						guard.configureCaveGuard(home, commander,
								NaturalCultivatorRolls.roll(RandomSource.m_216335_(cave.caveKey ^ 0x1592B1AEL)));
						// If the level refuses the entity, it is discarded and the record keeps no
						// guard id, so a later tick can try again.
						if (!level.m_7967_(guard)) {
							guard.m_146870_();
							return false;
						}
						cave.ruinGuardId = id;
						data.m_77762_();
						return true;
					}
				}
			}
		}
		// No ring yielded a usable spot, so the unused guard is discarded and the cave stays
		// eligible for later ticks.
		guard.m_146870_();
		return false;
	}
}
