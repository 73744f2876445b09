/*
 * Walk-path evaluator that, for a sect cultivator whose sect record has a non-empty
 * floating-island entry, masks blocks for the length of one search. Prepare installs a masked
 * view, block-type and floor-level queries read through it, and done drops it. The view replaces
 * only barrier blocks whose collision shape for the mob is empty, and passes everything else
 * through.
 */
package com.teldavo.cultivation.entity.ai;

import com.teldavo.cultivation.block.formation.SectProtectionBarrierBlock;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.PathNavigationRegion;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.jetbrains.annotations.Nullable;

/**
 * Walk evaluator that, for cultivators of a sect with a floating island, treats
 * sect protection barriers without collision for the mob as air.
 */
final class FloatingSectNodeEvaluator extends WalkNodeEvaluator {
    /**
     * Per-search state that is null outside a qualifying search, which leaves every query with
     * vanilla behaviour.
     */
    @Nullable private BlockGetter permittedView;

    /** No live sect membership means the dynamic exception is never installed. */
    @Override public void m_6028_(PathNavigationRegion level, Mob mob) {
        super.m_6028_(level, mob);
        if (mob instanceof WanderingCultivatorEntity npc
                && mob.m_9236_() instanceof ServerLevel server
                && npc.hasSectMembership() && SectSavedData.get(server).byId(npc.getSectId())
                .map(r -> !r.floatingIsland.m_128456_()).orElse(false)) {
            permittedView = new PermittedView(level, mob);
        }
    }
    /**
     * Prepare never clears this field, so this reset stops a view from a member's search from
     * leaking into a later search by a non-member mob.
     */
    @Override public void m_6802_() { permittedView = null; super.m_6802_(); }
    /** Classifies blocks through the masked view when one is installed. */
    @Override public BlockPathTypes m_8086_(BlockGetter level, int x, int y, int z) {
        return permittedView == null ? super.m_8086_(level, x, y, z)
                : m_77604_(permittedView, new BlockPos.MutableBlockPos(x, y, z));
    }

    @Override protected double m_142213_(BlockPos pos) {
        // When both base flags hold and the position has water, the base floor computation runs
        // against the real level, so water handling ignores the mask.
        return permittedView == null || (m_77361_() || m_141974_())
                && f_77312_.m_6425_(pos).m_205070_(FluidTags.f_13131_)
                ? super.m_142213_(pos) : m_77611_(permittedView, pos);
    }

    /** Conditional mask for path/block queries; never an authoritative world write. */
    private record PermittedView(BlockGetter delegate, Mob owner) implements BlockGetter {
        @Override public BlockState m_8055_(BlockPos pos) {
            BlockState state = delegate.m_8055_(pos);
            // The shape is tested against the owner's live level with the mob's collision context,
            // so only a barrier this mob can pass through reads as air.
            return state.m_60734_() instanceof SectProtectionBarrierBlock
                    && state.m_60742_(owner.m_9236_(), pos, CollisionContext.m_82750_(owner)).m_83281_()
                    ? Blocks.f_50016_.m_49966_() : state;
        }
        /**
         * Fluids are not masked, so a masked barrier position keeps its fluid state.
         */
        @Override public FluidState m_6425_(BlockPos pos) { return delegate.m_6425_(pos); }
        @Override @Nullable public BlockEntity m_7702_(BlockPos pos) { return delegate.m_7702_(pos); }
        @Override public int m_141928_() { return delegate.m_141928_(); }
        @Override public int m_141937_() { return delegate.m_141937_(); }
    }
}
