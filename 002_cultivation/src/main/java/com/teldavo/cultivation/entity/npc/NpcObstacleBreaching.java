/*
 * Plans a fireball breach for an NPC whose route toward its current combat target has stalled
 * while a short row of solid blocks sits on the line between them. findPlan checks NPC state,
 * world rules, spell knowledge and qi. traceCollisionBarrier then walks the cells along that line
 * through a TraceAccumulator, and BarrierTrace.buildPassageLease turns the blocks hit into a lease
 * of eye-row blocks plus the solid blocks under them. refreshPlan re-runs findPlan for a stored
 * plan's target. impactTraceMatchesLease later re-traces the line to confirm that the eye-row
 * blocks not yet processed are still exactly what blocks it.
 */
package com.teldavo.cultivation.entity.npc;

import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.trial.InnerWorldDeploymentRules;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.util.SpellTerrainDestructionHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/** 普通 NPC 被碰撞体挡住时，用火球术破开阻挡方块的规划。 */
public final class NpcObstacleBreaching {
    /**
     * Used only squared: each check compares m_20280_ against 16 * 16 = 256.
     */
    public static final double MAX_TARGET_DISTANCE = 16.0D;
    /**
     * The barrier must be one or two eye-row blocks. The lease adds at most one cell under each,
     * so it holds at most 2 + 2 = 4 entries.
     */
    public static final int MIN_BARRIER_BLOCKS = 1;
    public static final int MAX_BARRIER_BLOCKS = 2;
    public static final int MAX_BREACH_LEASE_BLOCKS = 4;

    private NpcObstacleBreaching() {
    }

    /**
     * Any failed guard returns empty and nothing in the world is changed. A false routeStalled
     * ends the call before any other check. The NPC must also be targeting this exact entity
     * through m_5448_, and m_142582_ must be false for the pair.
     */
    public static Optional<Plan> findPlan(WanderingCultivatorEntity npc, @Nullable LivingEntity target,
                                          boolean routeStalled) {
        if (!routeStalled || npc == null || target == null || !(npc.m_9236_() instanceof ServerLevel level)
                || npc.m_5448_() != target || target.m_9236_() != level || !target.m_6084_()
                || target.m_213877_() || npc.isNpcSoulState() || npc.isTradingFreeze()
                || npc.isNpcCombatChanneling() || npc.isEmergencyCombatStateActive()
                || npc.hasPendingNineHeavensCombatOpener() || npc.m_6117_()
                || npc.isCombatActionSuppressedByControl()
                || npc.m_20280_(target) > MAX_TARGET_DISTANCE * MAX_TARGET_DISTANCE
                || !npc.canPursueCombatTarget(target) || npc.m_142582_(target)
                || !worldAllowsNpcFireballBreach(level, npc)
                || !NpcSpellCaster.isObstacleBreachSpell(Spell.FIREBALL)
                || !NpcSpellCaster.knows(npc, Spell.FIREBALL)
                || !Spell.canCastAtRealm(Spell.FIREBALL, npc.getRealm())
                || !InnerWorldDeploymentRules.canDeploy(level, Spell.FIREBALL)
                || npc.getCurrentQi() < NpcSpellCaster.spellCostForCast(npc, Spell.FIREBALL)) {
            return Optional.empty();
        }
        Vec3 start = npc.m_146892_();
        Vec3 end = target.m_146892_();
        // If the trace found no hit, its blocks list is empty and the lease fails the minimum of
        // one block. So the plan's aim point is always a real first-hit location and never the
        // fallback.
        BarrierTrace trace = traceCollisionBarrier(level, npc, start, end);
        Optional<List<BlockPos>> passageLease = trace.buildPassageLease(level, npc);
        if (passageLease.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(new Plan(
                Spell.FIREBALL, target.m_20148_(), trace.firstHitLocation, passageLease.get()));
    }

    /**
     * The stale plan's lease and aim point are thrown away. Only its target UUID is reused, looked
     * up in the NPC's ServerLevel, and routeStalled is passed as true so the stall is not checked
     * again. A missing or non-living entity gives empty.
     */
    public static Optional<Plan> refreshPlan(WanderingCultivatorEntity npc,
                                             @Nullable Plan stale) {
        if (npc == null || stale == null || stale.spell() != Spell.FIREBALL
                || !(npc.m_9236_() instanceof ServerLevel level)) {
            return Optional.empty();
        }
        Entity resolved = level.m_8791_(stale.targetId());
        if (!(resolved instanceof LivingEntity target)) return Optional.empty();
        return findPlan(npc, target, true);
    }

    /**
     * Both the terrain-modification helper and the GameRules.f_46132_ rule must allow it. If
     * either one forbids it, no plan is found and no lease is accepted.
     */
    public static boolean worldAllowsNpcFireballBreach(ServerLevel level,
                                                       WanderingCultivatorEntity npc) {
        return level != null && npc != null
                && SpellTerrainDestructionHelper.canModifyBlocks(level, npc)
                && level.m_46469_().m_46207_(
                        GameRules.f_46132_);
    }

    /**
     * processedCount is how many lease entries are already handled and must lie in 0..size. The
     * lease must come from buildPassageLease, with an eye-row prefix first, and at most 4 entries.
     */
    public static boolean impactTraceMatchesLease(WanderingCultivatorEntity npc,
                                                  @Nullable UUID targetId,
                                                  @Nullable List<BlockPos> originalLease,
                                                  int processedCount) {
        if (npc == null || targetId == null || originalLease == null
                || originalLease.isEmpty()
                || originalLease.size() > MAX_BREACH_LEASE_BLOCKS
                || processedCount < 0 || processedCount > originalLease.size()
                || !(npc.m_9236_() instanceof ServerLevel level)
                || !npc.m_6084_() || npc.m_213877_()
                || !worldAllowsNpcFireballBreach(level, npc)) {
            return false;
        }
        Entity resolved = level.m_8791_(targetId);
        if (!(resolved instanceof LivingEntity target) || target.m_9236_() != level
                || !target.m_6084_() || target.m_213877_()
                || npc.m_5448_() != target
                || npc.m_20280_(target) > MAX_TARGET_DISTANCE * MAX_TARGET_DISTANCE
                || !npc.canPursueCombatTarget(target)) {
            return false;
        }
        // 先原样验证初始眼部破坏前缀，其后的脚部方块不参与比对。
        int eyeRowY = originalLease.get(0).m_123342_();
        // This loop collects the leading run of entries that share the first Y. Each entry must be
        // at m_123333_ distance 1 from the one before it, and a third block on that row rejects
        // the lease. A null entry also rejects it.
        List<BlockPos> eyeRow = new ArrayList<>(MAX_BARRIER_BLOCKS);
        for (BlockPos pos : originalLease) {
            if (pos == null) return false;
            if (pos.m_123342_() != eyeRowY) break;
            if (eyeRow.size() >= MAX_BARRIER_BLOCKS
                    || (!eyeRow.isEmpty()
                    && eyeRow.get(eyeRow.size() - 1).m_123333_(pos) != 1)) {
                return false;
            }
            eyeRow.add(pos);
        }
        if (eyeRow.size() < MIN_BARRIER_BLOCKS) return false;
        // Example: lease [A, B, A-below, B-below] with processedCount 1 gives eyeRow [A, B], so
        // the new trace must report exactly [B]. A count of 3 is clamped to 2, so the trace must
        // then report no blocks at all.
        int processedEyeCells = Math.min(processedCount, eyeRow.size());
        BarrierTrace current = traceCollisionBarrier(
                level, npc, npc.m_146892_(), target.m_146892_());
        // List.equals compares order as well, so the same blocks reached in a different order do
        // not match.
        return !current.invalid
                && current.blocks.equals(
                        eyeRow.subList(processedEyeCells, eyeRow.size()));
    }

    /**
     * The visitor returns TRUE to stop the walk early and null to keep going. The function passed
     * last returns FALSE.
     */
    private static BarrierTrace traceCollisionBarrier(ServerLevel level,
                                                      WanderingCultivatorEntity npc,
                                                      Vec3 start, Vec3 end) {
        TraceAccumulator trace = new TraceAccumulator();
        BlockGetter.m_151361_(start, end, npc,
                (ignored, mutableCell) -> {
                    BlockPos cell = mutableCell.m_7949_();
                    // A cell below m_141937_, at or above m_151558_, or rejected by
                    // m_6857_().m_61937_ makes the whole trace invalid. A null chunk from m_7131_
                    // does the same.
                    if (cell.m_123342_() < level.m_141937_()
                            || cell.m_123342_() >= level.m_151558_()
                            || !level.m_6857_().m_61937_(cell)) {
                        trace.invalid = true;
                        return Boolean.TRUE;
                    }
                    LevelChunk chunk = level.m_7726_().m_7131_(
                            cell.m_123341_() >> 4, cell.m_123343_() >> 4);
                    if (chunk == null) {
                        trace.invalid = true;
                        return Boolean.TRUE;
                    }
                    BlockState state = chunk.m_8055_(cell);
                    // The collision shape is taken in the NPC's collision context. An empty shape
                    // counts as clear. A shape that the segment passes beside also counts as
                    // clear, because m_83220_ then yields no hit.
                    VoxelShape shape = state.m_60742_(level, cell,
                            CollisionContext.m_82750_(npc));
                    BlockHitResult hit = shape.m_83281_() ? null
                            : shape.m_83220_(start, end, cell);
                    trace.visit(cell, hit);
                    // The walk stops as soon as the accumulator marks itself invalid, for example
                    // on a third distinct block.
                    return trace.invalid ? Boolean.TRUE : null;
                }, ignored -> Boolean.FALSE);
        return trace.finish();
    }

    private record BarrierTrace(boolean invalid, Vec3 firstHitLocation,
                                List<BlockPos> blocks) {
        /**
         * Rules for a lease: one or two blocks, all on the row one above the NPC's m_20183_ Y,
         * each next to the one before, each with collision, none a personal shield barrier, and
         * all breakable. Example: an NPC at Y 64 needs barrier blocks at Y 65.
         */
        private Optional<List<BlockPos>> buildPassageLease(ServerLevel level,
                                                           WanderingCultivatorEntity npc) {
            if (invalid || blocks.size() < MIN_BARRIER_BLOCKS
                    || blocks.size() > MAX_BARRIER_BLOCKS) {
                return Optional.empty();
            }
            int eyeRowY = blocks.get(0).m_123342_();
            // 只接受位于 NPC 眼部高度这一行的阻挡方块。
            if (eyeRowY != npc.m_20183_().m_123342_() + 1) return Optional.empty();
            BlockPos previous = null;
            for (BlockPos pos : blocks) {
                // The same-Y and distance-1 check rejects a gap between blocks, or two blocks that
                // touch only diagonally.
                if (pos.m_123342_() != eyeRowY
                        || previous != null && (previous.m_123342_() != pos.m_123342_()
                        || previous.m_123333_(pos) != 1)) {
                    return Optional.empty();
                }
                BlockState state = level.m_8055_(pos);
                if (state.m_60742_(level, pos, CollisionContext.m_82750_(npc)).m_83281_()
                        || PersonalSpiritShieldHandler.isPhysicalPersonalShieldBarrier(state)
                        || !SpellTerrainDestructionHelper.canBreakTerrainBlock(level, pos)) {
                    return Optional.empty();
                }
                previous = pos;
            }
            List<BlockPos> lease = new ArrayList<>(MAX_BREACH_LEASE_BLOCKS);
            lease.addAll(blocks);
            // 只把阻挡方块正下方具有碰撞体积的方块加入租约。
            for (int i = blocks.size() - 1; i >= 0; i--) {
                BlockPos feetCell = blocks.get(i).m_7495_();
                if (feetCell.m_123342_() < level.m_141937_()
                        || feetCell.m_123342_() >= level.m_151558_()
                        || !level.m_6857_().m_61937_(feetCell)) {
                    return Optional.empty();
                }
                LevelChunk chunk =
                        level.m_7726_().m_7131_(
                                feetCell.m_123341_() >> 4, feetCell.m_123343_() >> 4);
                if (chunk == null) return Optional.empty();
                BlockState feetState = level.m_8055_(feetCell);
                if (feetState.m_60742_(level, feetCell, CollisionContext.m_82750_(npc))
                        .m_83281_()) continue;
                if (PersonalSpiritShieldHandler.isPhysicalPersonalShieldBarrier(feetState)
                        || !SpellTerrainDestructionHelper.canBreakTerrainBlock(level, feetCell)) {
                    return Optional.empty();
                }
                lease.add(feetCell.m_7949_());
            }
            // The lease is returned as an unmodifiable copy, so callers cannot change a plan's
            // list.
            return Optional.of(List.copyOf(lease));
        }
    }

    /** 不可变的破障计划；租约先列眼部阻挡方块，再列其下方的脚部方块。 */
    public static final class Plan {
        private final Spell spell;
        private final UUID targetId;
        private final Vec3 aimPoint;
        private final List<BlockPos> barrierBlocks;

        private Plan(Spell spell, UUID targetId, Vec3 aimPoint, List<BlockPos> barrierBlocks) {
            this.spell = spell;
            this.targetId = targetId;
            this.aimPoint = aimPoint;
            // List.copyOf keeps the plan's list apart from the caller's and rejects null entries.
            this.barrierBlocks = List.copyOf(barrierBlocks);
        }

        public Spell spell() { return spell; }
        public UUID targetId() { return targetId; }
        public Vec3 aimPoint() { return aimPoint; }
        public List<BlockPos> barrierBlocks() { return barrierBlocks; }
    }

    /**
     * Only one run of collision cells is accepted. Clear cells before the first hit are ignored.
     * Once a clear cell follows a hit, any later hit makes the trace invalid, so a barrier split
     * into separate runs is never leased.
     */
    private static final class TraceAccumulator {
        private final List<BlockPos> blocks = new ArrayList<>(MAX_BARRIER_BLOCKS);
        private boolean sawCollision;
        private boolean sawClearAfterCollision;
        private boolean invalid;
        @Nullable private BlockPos lastCollisionCell;
        @Nullable private Vec3 firstHitLocation;

        private void visit(BlockPos cell, @Nullable BlockHitResult hit) {
            // After the trace is invalid, every later call does nothing.
            if (invalid) return;
            if (hit == null) {
                // 碰撞之后出现空格；此后再遇到碰撞即视为无效。
                if (sawCollision) sawClearAfterCollision = true;
                return;
            }
            if (sawClearAfterCollision) {
                invalid = true;
                return;
            }
            sawCollision = true;
            // The point where the first hit lands is kept, and becomes the plan's aim point.
            if (firstHitLocation == null) firstHitLocation = hit.m_82450_();
            // A hit in the same cell as the last one is not stored again, so one block counts only
            // once.
            if (cell.equals(lastCollisionCell)) return;
            lastCollisionCell = cell;
            blocks.add(cell.m_7949_());
            // A third distinct block breaks the two-block limit and ends the walk.
            if (blocks.size() > MAX_BARRIER_BLOCKS) invalid = true;
        }

        private BarrierTrace finish() {
            // Vec3.f_82478_ is only a fallback for a trace with no hit. Such a trace has no blocks
            // and never yields a plan.
            return new BarrierTrace(invalid,
                    firstHitLocation == null ? Vec3.f_82478_ : firstHitLocation,
                    List.copyOf(blocks));
        }
    }
}
