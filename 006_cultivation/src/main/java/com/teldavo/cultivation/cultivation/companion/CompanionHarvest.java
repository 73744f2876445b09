/*
 * Lets a wandering-cultivator companion find, reach and harvest mature crops around an anchor,
 * replanting on spirit fields and storing drops in its own inventory. Per-actor progress sits in a
 * weakly keyed map, and a per-level budget limits block probes across all companions in one game
 * tick. With no target, tick scans precomputed offsets nearest-first; with a target, it
 * revalidates it, paths closer, checks line of sight and breaks the block.
 */
package com.teldavo.cultivation.cultivation.companion;

import com.teldavo.cultivation.block.HerbBlock;
import com.teldavo.cultivation.block.HerbCropBlock;
import com.teldavo.cultivation.block.SpiritFieldBlock;
import com.teldavo.cultivation.block.SpiritPlantCropBlock;
import com.teldavo.cultivation.cultivation.sect.SectTerritoryProtection;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.BlockEvent;

/** Mature-crop harvesting for companion cultivators. */
final class CompanionHarvest {
	/**
	 * cursor indexes OFFSETS and keeps advancing across calls so a scan resumes where it stopped;
	 * until is the game time after which the target is abandoned.
	 */
	private static class Work {
		int cursor;
		BlockPos target;
		long until;
	}

	private static final List<BlockPos> OFFSETS = new ArrayList<>();
	private static final Map<Mob, Work> WORK = new WeakHashMap<>();
	/**
	 * Slot 0 holds the game time the budget belongs to, slot 1 the probes left in that tick.
	 */
	private static final Map<ServerLevel, long[]> BUDGET = new WeakHashMap<>();

	static {
		// A disk of radius 16 (x²+z² ≤ 256) over layers -3 to 3, sorted by squared distance to the
		// origin so the nearest blocks are tried first.
		for (int x = -16; x <= 16; x++) {
			for (int z = -16; z <= 16; z++) {
				if (x * x + z * z <= 256) {
					for (int y = -3; y <= 3; y++)
						OFFSETS.add(new BlockPos(x, y, z));
				}
			}
		}
		OFFSETS.sort(Comparator.comparingDouble(p -> p.m_123331_(BlockPos.f_121853_)));
	}

	/**
	 * The next tick then starts a fresh scan from the nearest offsets.
	 */
	static void clear(Mob actor) {
		WORK.remove(actor);
	}

	/**
	 * Crop blocks count only at their final age; any HerbBlock counts in any state.
	 */
	static boolean mature(BlockState state) {
		return state.m_60734_() instanceof SpiritPlantCropBlock plant && plant.m_52307_(state)
				|| state.m_60734_() instanceof HerbCropBlock herb && herb.m_52307_(state)
				|| state.m_60734_() instanceof HerbBlock;
	}

	/**
	 * Acts only for a wandering cultivator on a server level, every tenth entity tick; a failed
	 * check just clears the target so a later call rescans.
	 */
	static void tick(Mob actor, ServerPlayer owner, BlockPos anchor) {
		if (!(actor instanceof WanderingCultivatorEntity npc)
				|| !(actor.m_9236_() instanceof ServerLevel level) || actor.f_19797_ % 10 != 0)
			return;

		Work work = WORK.computeIfAbsent(actor, actorInstance -> new Work());
		long time = level.m_46467_();
		long[] budget = BUDGET.computeIfAbsent(level, serverLevel -> new long[2]);
		// The first caller in a new tick resets the shared allowance to 1024; eight companions
		// each missing 128 times use it all, and later callers that tick probe nothing.
		if (budget[0] != time) {
			budget[0] = time;
			budget[1] = 1024;
		}

		if (work.target == null) {
			// A hit ends the scan without spending budget, and the method returns either way, so
			// movement begins on a later call.
			for (int attempts = 0; attempts < 128 && budget[1] > 0; attempts++) {
				BlockPos candidate = anchor.m_121955_(OFFSETS.get(work.cursor++ % OFFSETS.size()));
				if (ChunkResidency.isResident(level, candidate) && mature(level.m_8055_(candidate))
						&& SectTerritoryProtection.allowsBuild(level, candidate, owner)) {
					work.target = candidate;
					work.until = time + 200;
					break;
				}
				budget[1]--;
			}
			return;
		}

		BlockPos pos = work.target;
		// The target expires 200 ticks after selection.
		if (time > work.until || !ChunkResidency.isHaloResident(level, pos, 2)
				|| !mature(level.m_8055_(pos)) || !SectTerritoryProtection.allowsBuild(level, pos, owner)) {
			work.target = null;
			return;
		}
		// 6.25 is 2.5 squared: beyond 2.5 blocks from the block centre the actor paths instead of
		// harvesting.
		if (actor.m_20238_(Vec3.m_82512_(pos)) > 6.25) {
			if (ChunkResidency.isHaloResident(level, actor.m_20183_(), 32)) {
				Path path = actor.m_21573_().m_148218_(pos, 0, 24);
				if (path != null)
					actor.m_21573_().m_26536_(path, 1);
			}
			return;
		}
		// A ray that stops on some other block means the crop is obstructed, so the target is
		// dropped.
		BlockHitResult hit = level.m_45547_(new ClipContext(actor.m_146892_(), Vec3.m_82512_(pos),
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, actor));
		if (hit.m_6662_() != HitResult.Type.MISS
				&& !hit.m_82425_().equals(pos)) {
			work.target = null;
			return;
		}
		actor.m_21573_().m_26573_();

		BlockState before = level.m_8055_(pos);
		List<ItemStack> drops = new ArrayList<>(Block.m_49874_(before, level, pos, null, actor, ItemStack.f_41583_));
		BlockState replacement = Blocks.f_50016_.m_49966_();
		// Only a crop on a spirit field is replanted, and only when its drops hold a matching
		// seed, which is used up; otherwise the block becomes air.
		if (level.m_8055_(pos.m_7495_()).m_60734_() instanceof SpiritFieldBlock
				&& before.m_60734_() instanceof CropBlock crop) {
			ItemStack expectedSeed = before.m_60734_() instanceof SpiritPlantCropBlock plant
					? plant.seedStack()
					: new ItemStack(ModItems.HERB_SEEDS.get());
			for (ItemStack stack : drops) {
				if (ItemStack.m_150942_(stack, expectedSeed) && !stack.m_41619_()) {
					stack.m_41774_(1);
					replacement = crop.m_52289_(0);
					break;
				}
			}
		}
		// The break is posted as the owner's, so handlers can cancel it; a cancel or an altered
		// block drops the target with nothing collected.
		if (MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, before, owner))
				|| level.m_8055_(pos) != before) {
			work.target = null;
			return;
		}
		// A failed placement keeps the target so the harvest is retried later.
		if (!level.m_7731_(pos, replacement, 3))
			return;
		// Whatever does not fit in the cultivator's inventory is dropped at the cultivator.
		for (ItemStack stack : drops) {
			if (!stack.m_41619_()) {
				ItemStack left = npc.m_35311_().m_19173_(stack);
				if (!left.m_41619_())
					npc.m_19983_(left);
			}
		}
		npc.m_35311_().m_6596_();
		level.m_46796_(2001, pos, Block.m_49956_(before));
		actor.m_6674_(InteractionHand.MAIN_HAND);
		work.target = null;
	}
}
