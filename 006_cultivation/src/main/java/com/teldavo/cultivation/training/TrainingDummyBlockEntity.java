/*
 * Keeps one training dummy entity bound to this block. Every 20 steps of level.m_46467_(), the
 * tick finds, adopts or spawns a dummy anchored at pos and stores its UUID in target, which is
 * saved under "Target". The entity checks owns() on each of its ticks and calls m_146870_ on
 * itself when it is not the stored one, so this field decides which dummy survives.
 */
package com.teldavo.cultivation.training;

import com.teldavo.cultivation.registry.ModBlockEntities;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModEntities;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public final class TrainingDummyBlockEntity extends BlockEntity {
    private UUID target;

    public TrainingDummyBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.TRAINING_DUMMY.get(), pos, state);
    }

    @Override protected void m_183515_(CompoundTag tag) { super.m_183515_(tag); if (target != null) tag.m_128362_("Target", target); }
    @Override public void m_142466_(CompoundTag tag) { super.m_142466_(tag); target = tag.m_128403_("Target") ? tag.m_128342_("Target") : null; }

    /**
     * A null target owns nothing, so an unbound dummy always fails this check.
     */
    public boolean owns(UUID id) { return target != null && target.equals(id); }

    public static void tick(Level level, BlockPos pos, BlockState state, TrainingDummyBlockEntity be) {
        // Does nothing unless the game time is a multiple of 20, the level is a ServerLevel and
        // the block at pos.m_7494_() is the training dummy block.
        if (level.m_46467_() % 20 != 0 || !(level instanceof ServerLevel server) || !level.m_8055_(pos.m_7494_()).m_60713_(ModBlocks.TRAINING_DUMMY.get())) return;
        if (be.target != null && server.m_8791_(be.target) instanceof TrainingDummyEntity dummy && !dummy.m_213877_()) return;
        // Adopt an existing dummy anchored here before spawning a new one
        for (TrainingDummyEntity dummy : server.m_6443_(TrainingDummyEntity.class, new AABB(pos).m_82400_(1.0), d -> pos.equals(d.anchor()))) {
            be.target = dummy.m_20148_(); be.m_6596_(); return;
        }
        TrainingDummyEntity dummy = ModEntities.TRAINING_DUMMY.get().m_20615_(server);
        if (dummy == null) return;
        dummy.bind(pos, state.m_61143_(TrainingDummyBlock.FACING)); be.target = dummy.m_20148_(); be.m_6596_();
        // target is stored before the add so that the entity's ownership checks see it at once. If
        // the add fails, target is cleared and the next 20-step tick adopts or spawns again.
        if (!server.m_7967_(dummy)) { be.target = null; be.m_6596_(); }
    }

    /**
     * Only acts in a server level where the stored dummy can be found; target itself stays set.
     */
    public void removeTarget() {
        if (f_58857_ instanceof ServerLevel server && target != null && server.m_8791_(target) instanceof TrainingDummyEntity dummy) dummy.m_146870_();
    }
}
