/*
 * Walk-node evaluation for wandering cultivators whose sect record exists and whose floatingIsland
 * m_128456_ check is false. During setup it wraps the region in a PermittedView, and that view
 * then serves path-type and floor-height queries. ResidentGroundPathNavigation installs the
 * forbidden column filter around one search: a column cost of 2 or more blocks the cell, and a
 * cost of 1 turns WALKABLE into DANGER_OTHER. For cultivators, a trapdoor counts as passable only
 * when it is a bottom-half trapdoor with the checked boolean property false. The no-argument
 * override clears both the view and the filter.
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
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.jetbrains.annotations.Nullable;

final class FloatingSectNodeEvaluator extends WalkNodeEvaluator {
    /**
     * Set only by the setup override for qualifying cultivators and cleared by the no-argument
     * override; while null, the stock evaluation is used.
     */
    private @Nullable BlockGetter permittedView;
    /**
     * Package-visible so the navigation can set it for one search and null it in a finally block;
     * values follow ColumnFilter's FREE, AVOID and BLOCKED scale.
     */
    @Nullable ResidentGroundPathNavigation.ColumnFilter forbidden;

    @Override
    public void m_6028_(PathNavigationRegion cachedWorld, Mob entity) {
        super.m_6028_(cachedWorld, entity);
        // A missing sect record maps to false, so the view stays null and the mob paths as if
        // barriers were ordinary blocks.
        if (entity instanceof WanderingCultivatorEntity && entity.m_9236_() instanceof ServerLevel world
                && ((WanderingCultivatorEntity)entity).hasSectMembership()
                && SectSavedData.get(world).byId(((WanderingCultivatorEntity)entity).getSectId())
                .map(record -> !record.floatingIsland.m_128456_()).orElse(false)) {
            this.permittedView = new PermittedView(cachedWorld, entity);
        }
    }

    @Override
    public void m_6802_() { this.permittedView = null; this.forbidden = null; super.m_6802_(); }

    @Override
    public BlockPathTypes m_8086_(BlockGetter world, int x, int y, int z) {
        // The filter is asked only by (x, z), so every y in a column gets the same verdict; with
        // no filter the cost is 0.
        int cost = this.forbidden == null ? 0 : this.forbidden.cost(x, z);
        if (cost >= 2) return BlockPathTypes.BLOCKED;
        // Reading through the view makes a barrier that is passable for this mob classify as air
        // instead of solid.
        BlockPathTypes type = this.permittedView == null
                ? super.m_8086_(world, x, y, z)
                : m_77604_(this.permittedView, new BlockPos.MutableBlockPos(x, y, z));
        // The trapdoor rule reads the raw world, not the view, and applies only to cultivators.
        if (type == BlockPathTypes.TRAPDOOR && this.f_77313_ instanceof WanderingCultivatorEntity) {
            var state = world.m_8055_(new BlockPos(x, y, z));
            boolean floorHatch = state.m_60734_() instanceof TrapDoorBlock
                    && !state.m_61143_(TrapDoorBlock.f_57514_)
                    && state.m_61143_(TrapDoorBlock.f_57515_) == Half.BOTTOM;
            if (!floorHatch) return BlockPathTypes.BLOCKED;
        }
        // AVOID downgrades only WALKABLE cells; every other type is returned unchanged.
        if (cost == 1 && type == BlockPathTypes.WALKABLE) return BlockPathTypes.DANGER_OTHER;
        return type;
    }

    @Override
    protected double m_142213_(BlockPos node) {
        // The view-based floor lookup is used when both m_77361_ and m_141974_ are false, or when
        // the node's fluid is not in tag f_13131_; otherwise the stock lookup runs.
        return this.permittedView != null
                && ((!this.m_77361_() && !this.m_141974_())
                || !this.f_77312_.m_6425_(node).m_205070_(FluidTags.f_13131_))
                ? m_77611_(this.permittedView, node) : super.m_142213_(node);
    }

    // Presents protection barriers the owner may pass through as air.
    private record PermittedView(BlockGetter delegate, Mob owner)
            implements BlockGetter {
        @Override
        public BlockState m_8055_(BlockPos pos) {
            BlockState state = this.delegate.m_8055_(pos);
            // The shape is computed with the owner's own level and collision context, so the same
            // barrier can read as air for one mob and solid for another.
            return state.m_60734_() instanceof SectProtectionBarrierBlock
                    && state.m_60742_(this.owner.m_9236_(), pos,
                    CollisionContext.m_82750_(this.owner)).m_83281_()
                    ? Blocks.f_50016_.m_49966_() : state;
        }

        /**
         * Fluids, block entities and height bounds pass straight to the delegate; only block
         * states are rewritten.
         */
        @Override
        public FluidState m_6425_(BlockPos pos) { return this.delegate.m_6425_(pos); }

        @Nullable
        @Override
        public BlockEntity m_7702_(BlockPos pos) { return this.delegate.m_7702_(pos); }

        @Override
        public int m_141928_() { return this.delegate.m_141928_(); }

        @Override
        public int m_141937_() { return this.delegate.m_141937_(); }
    }

}
