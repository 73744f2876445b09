/*
 * Carries out the terrain side of maid spells on the server: clearing a crater and setting
 * decoration blocks around it, scattering tracked flame blocks, and growing a snow field with
 * spikes and drifting glacier shapes. Each block change is counted against a budget of 256 writes
 * per level per tick kept in BUDGETS, and every change except flame removal in maintainFlame first
 * passes canWrite. Flames placed by firePatch are recorded in FLAMES with their caster, expiry and
 * damage, so touchFlame can burn entities and maintainFlame can later clear them. SnowField and
 * Glacier keep per-spell queues and spend whatever budget is left each tick.
 */
package com.teldavo.cultivation.maidspell;

import com.teldavo.cultivation.event.DharmaBodyControlImmunityHandler;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.util.SpellTerrainDestructionHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ForgeEventFactory;

public final class MaidSpellTerrain {
	/**
	 * One write counter per level, held weakly so an unloaded level's entry can be dropped; code
	 * that increments writes through BUDGETS.get must have called remaining for that level first,
	 * or the entry may not exist yet.
	 */
	private static final Map<ServerLevel, Budget> BUDGETS = new WeakHashMap<>();
	/**
	 * Flame ledger per level, keyed by block position; capped at 4096 entries by firePatch.
	 */
	private static final Map<ServerLevel, Map<BlockPos, Flame>> FLAMES = new WeakHashMap<>();
	/**
	 * Flag value passed to every block change made here.
	 */
	private static final int FLAGS = 18;
	/**
	 * Caster is stored by UUID and resolved again on each use, so a flame stops acting once its
	 * caster can't be found or is no longer alive.
	 */
	private record Flame(java.util.UUID caster, long expires, float damage) {}
	private MaidSpellTerrain() {}
	private static final class Budget { long tick; int writes; }
	public static int writesThisTick(ServerLevel level) { return 256 - remaining(level); }
	/**
	 * Lazily creates the budget and zeroes its count whenever the m_46467_ value differs from the
	 * stored tick, so the 256 writes refill once per tick; the result is negative if writes ran
	 * past the cap.
	 */
	static int remaining(ServerLevel level) {
		Budget budget = BUDGETS.computeIfAbsent(level, ignored -> new Budget());
		if (budget.tick != level.m_46467_()) { budget.tick = level.m_46467_(); budget.writes = 0; }
		return 256 - budget.writes;
	}
	public static boolean canWrite(ServerLevel level, LivingEntity caster, BlockPos pos) {
		return canWrite(level, caster, pos, true);
	}
	/**
	 * Cheap position checks run before the permission, mob-griefing and maid-setting checks; block
	 * entities are never replaced. In the final return, && binds tighter than ||, so a state
	 * passing m_60795_ or m_247087_ is allowed even with naturalOnly, while any other block needs
	 * canBreakTerrainBlock and, when naturalOnly is set, naturalTerrain.
	 */
	private static boolean canWrite(ServerLevel level, LivingEntity caster, BlockPos pos, boolean naturalOnly) {
		if (level == null || caster == null || pos == null) return false;
		if (level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4) == null) return false;
		if (pos.m_123342_() < level.m_141937_() || pos.m_123342_() >= level.m_151558_()) return false;
		if (!level.m_6857_().m_61937_(pos)) return false;
		if (!SpellTerrainDestructionHelper.canModifyBlocks(level, caster)) return false;
		if (!ForgeEventFactory.getMobGriefingEvent(level, caster)) return false;
		com.teldavo.cultivation.compat.maid.MaidCultivationState state = com.teldavo.cultivation.compat.maid.MaidCultivationAccess.find(caster);
		if (state == null || !state.data().isSpellTerrainDestructionEnabled()) return false;
		BlockState before = level.m_8055_(pos);
		if (before.m_155947_() || level.m_7702_(pos) != null) return false;
		if (PersonalSpiritShieldHandler.isPhysicalPersonalShieldBarrier(before)
			|| SectProtectionDomeHandler.isProtectedByAnySectProtectionDome(level, pos)) return false;
		return before.m_60795_() || before.m_247087_()
			|| SpellTerrainDestructionHelper.canBreakTerrainBlock(level, pos)
				&& (!naturalOnly || naturalTerrain(before));
	}
	private static boolean naturalTerrain(BlockState state) {
		return state.m_204336_(BlockTags.f_13061_) || state.m_204336_(BlockTags.f_144274_) || state.m_204336_(BlockTags.f_13029_)
			|| state.m_60713_(Blocks.f_49994_) || state.m_60713_(Blocks.f_50127_) || state.m_60713_(Blocks.f_50125_) || state.m_60713_(Blocks.f_50126_)
			|| state.m_60713_(Blocks.f_50354_) || state.m_60713_(Blocks.f_50568_) || state.m_60713_(Blocks.f_49990_) || state.m_60713_(Blocks.f_50129_);
	}
	/**
	 * Counts cleared blocks in trunks, capping them at 28 and stopping early once the tick budget
	 * runs out.
	 */
	static void shatter(ServerLevel level, LivingEntity caster, BlockPos center, int radius) {
		int trunks = 0;
		// 命中崩裂：清空半径内的方块（只保留原有流体），随后在外圈放置装饰方块。
		for (int y = 1; y >= -2; y--) {
			for (int x = -radius; x <= radius; x++) {
				for (int z = -radius; z <= radius; z++) {
					// The break leaves only the z loop; the outer loops keep going, but each new
					// inner pass breaks again at once, so nothing more is written.
					if (trunks >= 28 || remaining(level) <= 0) break;
					// Above the centre the shape is a disc; below it, y² is doubled, which narrows
					// the bowl. With radius 3, the layer at y = -2 adds 8, so only columns with x²
					// + z² ≤ 1 are cleared: five blocks.
					if (x * x + z * z + (y < 0 ? y * y * 2 : 0) > radius * radius) continue;
					BlockPos pos = center.m_7918_(x, y, z);
					if (!canWrite(level, caster, pos, false) || level.m_8055_(pos).m_60795_()) continue;
					BlockState old = level.m_8055_(pos);
					// Sets each block to the block form of its own fluid state, which is how
					// existing fluid survives the clearing.
					if (!SpellTerrainDestructionHelper.setBlock(level, pos, old.m_60819_().m_76188_(), FLAGS, caster)) continue;
					BUDGETS.get(level).writes++;
					// Particles are spawned only for the first block cleared.
					if (trunks++ == 0) level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50568_.m_49966_()), pos.m_123341_() + .5, pos.m_123342_() + .5, pos.m_123343_() + .5, 4, .6, .5, .6, .15);
				}
			}
		}
		// Decorations are placed only if at least one block was cleared.
		if (trunks <= 0) return;
		// 外圈装饰：三个方向各放一处，write 会拒绝压住不可伤害的生物。
		for (int arm = 0; arm < 3 && remaining(level) > 0; arm++) {
			// Three arms, 120 degrees apart, rotated together by a random offset in radians. They
			// land one block outside the radius; with radius 3 and angle 0, wx is centre x + 4.
			double angle = arm * Math.PI * 2.0 / 3.0 + caster.m_217043_().m_188500_();
			int wx = center.m_123341_() + (int) Math.round(Math.cos(angle) * (radius + 1));
			int wz = center.m_123343_() + (int) Math.round(Math.sin(angle) * (radius + 1));
			BlockPos ground = groundNear(level, wx, wz, center.m_123342_() + 2, 8);
			if (ground == null || !level.m_8055_(ground.m_7494_()).m_60795_()) continue;
			write(level, caster, ground.m_7494_(), (arm == 0 ? Blocks.f_50568_ : Blocks.f_50354_).m_49966_());
			// Arm 0 also tries a block two above the ground, leaving the block it just wrote in
			// between.
			if (arm == 0 && level.m_8055_(ground.m_6630_(2)).m_60795_()) write(level, caster, ground.m_6630_(2), Blocks.f_50568_.m_49966_());
		}
	}
	/**
	 * Uses the natural-only check. Placing a state with m_60795_, or the spell flame block, skips
	 * the entity test; any other state is refused if any living entity within 0.15 of the block
	 * can't be harmed by the caster.
	 */
	static boolean write(ServerLevel level, LivingEntity caster, BlockPos pos, BlockState next) {
		if (remaining(level) <= 0 || !canWrite(level, caster, pos)) return false;
		// 放置实体方块前，确认不会压住不可伤害的生物。
		if (!next.m_60795_() && !next.m_60713_(ModBlocks.MAID_SPELL_FLAME.get())) {
			for (LivingEntity living : level.m_45976_(LivingEntity.class, new AABB(pos).m_82400_(.15)))
				if (!MaidSpellService.canHarm(caster, living)) return false;
		}
		if (!SpellTerrainDestructionHelper.setBlock(level, pos, next, FLAGS, caster)) return false;
		BUDGETS.get(level).writes++;
		return true;
	}
	/**
	 * Reads from an already loaded chunk only, returning null if it isn't loaded. The scan runs
	 * from fromY, clamped to two below the top limit, down to depth blocks lower (inclusive, so
	 * depth 8 checks 9 heights), never below one above the bottom limit. It returns the first
	 * position whose m_60812_ shape isn't empty, or that holds Blocks.f_49990_.
	 */
	static BlockPos groundNear(ServerLevel level, int x, int z, int fromY, int depth) {
		LevelChunk chunk = level.m_7726_().m_7131_(x >> 4, z >> 4);
		if (chunk == null) return null;
		int top = Math.min(level.m_151558_() - 2, fromY);
		for (int current = top; current >= Math.max(level.m_141937_() + 1, top - depth); current--) {
			BlockPos pos = new BlockPos(x, current, z);
			BlockState state = chunk.m_8055_(pos);
			if (state.m_60812_(level, pos).m_83281_() && !state.m_60713_(Blocks.f_49990_)) continue;
			return pos;
		}
		return null;
	}
	static void firePatch(ServerLevel level, LivingEntity caster, BlockPos center, int radius, int attempts) {
		for (int i = 0; i < attempts && remaining(level) > 0; i++) {
			// Offsets are uniform in [-radius, radius] and then kept only inside the disc, so
			// fewer flames than attempts may be tried.
			int dx = caster.m_217043_().m_188503_(radius * 2 + 1) - radius;
			int dz = caster.m_217043_().m_188503_(radius * 2 + 1) - radius;
			if (dx * dx + dz * dz > radius * radius) continue;
			BlockPos ground = groundNear(level, center.m_123341_() + dx, center.m_123343_() + dz, center.m_123342_() + 4, 18);
			if (ground == null) continue;
			BlockPos fire = ground.m_7494_();
			if (!level.m_8055_(fire).m_60795_()) continue;
			if (!Blocks.f_50083_.m_49966_().m_60710_(level, fire)) continue;
			// 附近有不可伤害的生物时不点火。
			boolean friendlyNearby = !level.m_45976_(LivingEntity.class, new AABB(fire).m_82400_(1.5)).stream()
				.allMatch(target -> MaidSpellService.canHarm(caster, target));
			// The ledger map is created before the skip checks, so a level gets one even when
			// nothing is lit.
			Map<BlockPos, Flame> ledger = FLAMES.computeIfAbsent(level, ignored -> new HashMap<>());
			if (friendlyNearby || ledger.size() >= 4096) continue;
			if (!write(level, caster, fire, ModBlocks.MAID_SPELL_FLAME.get().m_49966_())) continue;
			// Records the flame for 120 ticks past the current time value, with spell damage from
			// a base of 4.0.
			ledger.put(fire.m_7949_(), new Flame(caster.m_20148_(), level.m_46467_() + 120L, MaidSpellService.damage(caster, MaidSpellArt.RED_FIRE_DOMAIN, 4.0)));
		}
	}
	/**
	 * Does nothing once the flame has expired, even if its block is still there.
	 */
	static void touchFlame(ServerLevel level, BlockPos pos, LivingEntity target) {
		Flame flame = FLAMES.getOrDefault(level, Map.of()).get(pos);
		if (flame == null || flame.expires <= level.m_46467_()) return;
		Entity entity = level.m_8791_(flame.caster);
		if (entity instanceof LivingEntity caster && caster.m_6084_() && MaidSpellService.canHarm(caster, target)) MaidSpellService.burn(caster, target, 40, flame.damage);
	}
	static void forgetFlame(ServerLevel level, BlockPos pos) {
		Map<BlockPos, Flame> ledger = FLAMES.get(level);
		if (ledger != null) ledger.remove(pos);
	}
	/**
	 * Returns false to keep the flame while its record is unexpired and the caster is alive, and
	 * also when the budget is spent, leaving the ledger entry for a later try. A position with no
	 * record falls through, so an untracked flame block is cleared. True means the block is gone
	 * and the record dropped.
	 */
	static boolean maintainFlame(ServerLevel level, BlockPos pos) {
		Map<BlockPos, Flame> ledger = FLAMES.get(level);
		Flame flame = ledger == null ? null : ledger.get(pos);
		Entity caster = flame == null ? null : level.m_8791_(flame.caster);
		if (flame != null && flame.expires > level.m_46467_() && caster instanceof LivingEntity living && living.m_6084_()) return false;
		if (remaining(level) <= 0) return false;
		if (level.m_8055_(pos).m_60713_(ModBlocks.MAID_SPELL_FLAME.get())) {
			if (!level.m_7731_(pos, Blocks.f_50016_.m_49966_(), FLAGS)) return false;
			BUDGETS.get(level).writes++;
		}
		if (ledger != null) ledger.remove(pos);
		return true;
	}
	static final class SnowField {
		private final Vec3 center; private final Random random;
		private final List<Glacier> glaciers = new ArrayList<>();
		private final java.util.ArrayDeque<BlockPos> spikes = new java.util.ArrayDeque<>();
		private final java.util.Set<BlockPos> recentSpikes = new java.util.LinkedHashSet<>();
		private int cursor;
		SnowField(Vec3 center, long seed) { this.center = center; this.random = new Random(seed); }
		void tick(ServerLevel level, LivingEntity caster, MaidArtControllerEntity controller, int age) {
			// Each tick spends at most 48 writes, or fewer if the level budget is lower.
			int budget = Math.min(48, remaining(level)); if (budget <= 0) return;
			// Plans a spike every sixth age while the queue holds under 160 positions; one plan
			// can add until the queue reaches 384.
			if (age % 6 == 0 && spikes.size() < 160) planSpike(level, caster, age);
			int used = 0;
			for (int i = 0; i < 5 && used < budget; i++) {
				// cursor persists across ticks, so samples keep turning by the fixed angle step;
				// the square root spreads them evenly over the disc's area.
				double angle = cursor++ * 2.399963229728653, radius = MaidSpellArt.snowRadius(age);
				double d = Math.sqrt(random.nextDouble()) * radius;
				int x = (int) Math.floor(center.f_82479_ + Math.cos(angle) * d), z = (int) Math.floor(center.f_82481_ + Math.sin(angle) * d);
				// Samples 0 and 3 use Blocks.f_50568_; samples 1, 2 and 4 use Blocks.f_50126_.
				BlockPos ground = groundNear(level, x, z, (int) center.f_82480_ + 20, 48); if (ground != null && write(level, caster, ground, (i % 3 == 0 ? Blocks.f_50568_ : Blocks.f_50126_).m_49966_())) used++;
			}
			// Spikes get at most 32 writes and 96 dequeues per tick; a position whose write fails
			// is dropped, not requeued.
			for (int probe = 0, limit = Math.min(budget, 32); !spikes.isEmpty() && used < limit && probe++ < 96; ) {
				// recentSpikes keeps only the newest 384 placed spikes, evicting in insertion
				// order; collide tests only these.
				BlockPos pos = spikes.removeFirst(); if (write(level, caster, pos, Blocks.f_50568_.m_49966_())) { used++; recentSpikes.add(pos); while (recentSpikes.size() > 384) recentSpikes.remove(recentSpikes.iterator().next()); }
			}
			// Glaciers receive whatever budget the cover and spikes left.
			for (Glacier glacier : glaciers) { if (used >= budget) break; used += glacier.tick(level, caster, age, budget - used, random, center); }
			if (age % 5 == 0) collide(level, caster, controller);
		}
		private void planSpike(ServerLevel level, LivingEntity caster, int age) {
			// Targets are harmable living entities whose m_165924_ distance from the centre is
			// within the current snow radius.
			List<LivingEntity> enemies = level.m_6443_(LivingEntity.class, new AABB(center, center).m_82377_(170.0, 80.0, 170.0), entity -> entity.m_20182_().m_82546_(center).m_165924_() <= MaidSpellArt.snowRadius(age) && MaidSpellService.canHarm(caster, entity));
			double angle = random.nextDouble() * Math.PI * 2, radius = Math.sqrt(random.nextDouble()) * MaidSpellArt.snowRadius(age);
			Vec3 aim = center.m_82520_(Math.cos(angle) * radius, 12.0 + random.nextDouble() * 38.0, Math.sin(angle) * radius);
			// Half the time, when there are targets, the aim moves to a random target's box
			// centre, shifted by four times its m_20184_ vector.
			if (!enemies.isEmpty() && random.nextBoolean()) { LivingEntity enemy = enemies.get(random.nextInt(enemies.size())); aim = enemy.m_20191_().m_82399_().m_82549_(enemy.m_20184_().m_82490_(4.0)); }
			int x = (int) Math.floor(aim.f_82479_ + random.nextInt(9) - 4.0), z = (int) Math.floor(aim.f_82481_ + random.nextInt(9) - 4.0);
			BlockPos ground = groundNear(level, x, z, (int) center.f_82480_ + 24, 72); if (ground == null) return;
			// Height is 2 to 6 blocks; the tip also drifts up to half a block sideways.
			Vec3 base = Vec3.m_82539_(ground.m_7494_()); double height = 2.0 + random.nextInt(5); Vec3 tip = base.m_82520_(random.nextDouble() - .5, height, random.nextDouble() - .5);
			int length = (int) Math.ceil(base.m_82554_(tip));
			for (int step = 0; step <= length && spikes.size() < 384; step++) {
				// The half-width shrinks from ceil(1 + height/5) at the base to 0 at the tip. For
				// height 5, the base is a diamond of half-width 2 (13 cells) and the tip a single
				// cell.
				double t = step / (double) Math.max(1, length); Vec3 p = base.m_165921_(tip, t); int start = step == length ? 0 : (int) Math.ceil((1.0 + height / 5.0) * (1 - t));
				for (int dx = -start; dx <= start; dx++) for (int dz = -start; dz <= start; dz++) if (Math.abs(dx) + Math.abs(dz) <= start && spikes.size() < 384) spikes.add(BlockPos.m_274446_(p).m_7918_(dx, 0, dz));
			}
		}
		private void collide(ServerLevel level, LivingEntity caster, MaidArtControllerEntity controller) {
			// tested counts only touched targets, so at most 64 are hit per call.
			int tested = 0;
			for (LivingEntity target : level.m_45976_(LivingEntity.class, new AABB(center, center).m_82377_(170.0, 80.0, 170.0))) {
				if (tested >= 64) break; if (!MaidSpellService.canHarm(caster, target)) continue;
				// A target touches if its box, grown by 0.3, meets a recent spike position in a
				// loaded chunk that still holds Blocks.f_50568_; otherwise glacier blocks are
				// tested the same way.
				AABB box = target.m_20191_().m_82400_(.3); boolean touched = recentSpikes.stream().anyMatch(pos -> box.m_82381_(new AABB(pos)) && level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4) != null && level.m_8055_(pos).m_60713_(Blocks.f_50568_));
				if (!touched) touched = glaciers.stream().anyMatch(glacier -> glacier.owned.keySet().stream().anyMatch(pos -> box.m_82381_(new AABB(pos)) && level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4) != null && level.m_8055_(pos).m_60713_(Blocks.f_50568_)));
				if (touched) {
					// Freezing follows only a successful hit and no freeze immunity, and raises
					// m_146917_ to at least 100 without lowering it.
					if (MaidSpellService.hit(controller, caster, target, MaidSpellArt.SNOW_IMMORTAL_GLACIER, MaidSpellService.damage(caster, MaidSpellArt.SNOW_IMMORTAL_GLACIER, 36.0)) && !DharmaBodyControlImmunityHandler.isImmune(target, DharmaBodyControlImmunityHandler.ControlKind.VANILLA_FREEZE, caster)) target.m_146917_(Math.max(target.m_146888_(), 100));
					tested++;
				}
			}
		}
	}
	private static final class Glacier {
		/**
		 * owned maps each placed position to the state it replaced, so removal can restore it.
		 */
		BlockPos anchor; int orientation; final Map<BlockPos, BlockState> owned = new LinkedHashMap<>(); final java.util.ArrayDeque<BlockPos> remove = new java.util.ArrayDeque<>(), place = new java.util.ArrayDeque<>();
		Glacier(BlockPos anchor, int orientation) { this.anchor = anchor; this.orientation = orientation; plan(shape(anchor, orientation)); }
		/**
		 * Diffs the new shape against owned: positions left out are queued for removal, new ones
		 * for placement.
		 */
		private void plan(Set<BlockPos> next) { for (BlockPos old : owned.keySet()) if (!next.contains(old)) remove.add(old); for (BlockPos pos : next) if (!owned.containsKey(pos)) place.add(pos); }
		int tick(ServerLevel level, LivingEntity caster, int age, int budget, Random random, Vec3 center) {
			int used = 0, probe = 0;
			// When idle, every twelfth age the anchor steps by -1..1 on x and z, accepted only
			// while its squared distance to the centre is under 1444 (38 blocks).
			if (remove.isEmpty() && place.isEmpty() && age % 12 == 0) { int dx = random.nextInt(3) - 1; int dz = random.nextInt(3) - 1; BlockPos next = anchor.m_7918_(dx, 0, dz); if (Vec3.m_82512_(next).m_82557_(center) < 1444.0) { anchor = next; plan(shape(anchor, orientation)); } }
			// The owned entry is dropped even when the old state isn't restored, i.e. when the
			// block is no longer Blocks.f_50568_ or its chunk isn't loaded.
			while (!remove.isEmpty() && used < budget && probe++ < 128) { BlockPos pos = remove.removeFirst(); BlockState old = owned.remove(pos); if (level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4) != null && old != null && level.m_8055_(pos).m_60713_(Blocks.f_50568_) && write(level, caster, pos, old)) used++; }
			// Placement waits until removals are done; both loops share a limit of 128 dequeues.
			// Positions refused here are dropped, not retried.
			while (remove.isEmpty() && !place.isEmpty() && used < budget && probe++ < 128) { BlockPos pos = place.removeFirst(); if (!canWrite(level, caster, pos)) continue; BlockState old = level.m_8055_(pos); if (write(level, caster, pos, Blocks.f_50568_.m_49966_())) { owned.put(pos, old); used++; } }
			return used;
		}
	}
	/**
	 * Orientations 0 and 2 run along x, 1 and 3 along z, and 2 or higher mirror both axes. Column
	 * height is 18 - 2·along - 4·|across|, at least 1: along 0, across 0 gives 18; along 4, across
	 * 1 gives 6; along 8, across 2 gives 1.
	 */
	public static Set<BlockPos> shape(BlockPos anchor, int orientation) {
		Set<BlockPos> result = new LinkedHashSet<>();
		for (int along = 0; along < 9; along++) for (int across = -2; across <= 2; across++) {
			int height = Math.max(1, 9 * 2 - along * 2 - Math.abs(across) * 4);
			for (int dy = 0; dy < height; dy++) {
				int x = orientation % 2 == 0 ? along : across, z = orientation % 2 == 0 ? across : along;
				if (orientation >= 2) { x = -x; z = -z; }
				result.add(anchor.m_7918_(x, dy, z));
			}
		}
		return result;
	}
}
