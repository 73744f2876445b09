/*
 * Keeps the ordered queue of trap UUIDs that a root trap chains through, plus a cursor into that
 * queue. install reserves each eligible trap and queues it. completeCurrent advances the cursor
 * after each hop and moves the chain origin, while abandon releases reservations from the cursor
 * onward and then empties the queue. After install and completeCurrent, the root's chain-target
 * synced data is refreshed from the entry at the cursor, and writeSave and readSave persist the
 * queue and cursor in a CompoundTag.
 */
package com.teldavo.cultivation.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

final class RuneThunderTrapChainState
{
    private final List<UUID> targets = new ArrayList<>();
    private int targetIndex;
    
    
    void clear()
    {
        targets.clear();
        targetIndex = 0;
    }
    
    
    void install(RuneThunderTrapEntity root, @Nullable final List<RuneThunderTrapEntity> orderedTargets)
    {
        // Clearing first means a repeated install replaces the previous queue instead of appending
        // to it.
        clear();
        root.m_20088_().m_135381_(RuneThunderTrapSyncedData.DATA_CHAIN_INTERVAL_AGE, 0);
        root.setChainOrigin(root.m_20182_());
        
        if (orderedTargets != null)
        {
            for (RuneThunderTrapEntity target : orderedTargets)
            {
                // Skips nulls, the root itself and traps whose reserveForChain returns false; each
                // accepted trap is told its 1-based queue position, so the second accepted trap
                // gets 2.
                if (target != null && target != root && target.reserveForChain(root.m_20148_()))
                {
                    targets.add(target.m_20148_());
                    target.notifyChainQueued(root.m_20148_(), targets.size());
                }
            }
        }
        
        refreshVisual(root);
    }
    
    
    @Nullable
    UUID nextTargetUuid()
    {
        // Returns null once the cursor reaches the end, which refreshVisual treats as nothing to
        // show.
        return targetIndex >= 0 && targetIndex < targets.size() ? targets.get(targetIndex) : null;
    }
    
    
    void completeCurrent(RuneThunderTrapEntity root, @Nullable final Vec3 explodedPosition)
    {
        if (explodedPosition != null)
        {
            root.setChainOrigin(explodedPosition);
        }
        // Capped at the queue size, so calls after the last target leave the cursor at size and
        // nextTargetUuid returns null.
        targetIndex = Math.min(targets.size(), targetIndex + 1);
        root.m_20088_().m_135381_(RuneThunderTrapSyncedData.DATA_CHAIN_INTERVAL_AGE, 0);
        refreshVisual(root);
    }
    
    
    void abandon(RuneThunderTrapEntity root)
    {
        if (root.m_9236_() instanceof ServerLevel server)
        {
            // Only entries from the cursor onward are released, since earlier entries have already
            // been completed.
            for (int index = targetIndex; index < targets.size(); index++)
            {
                Entity entity = server.m_8791_(targets.get(index));
                
                if (entity instanceof RuneThunderTrapEntity trap)
                {
                    trap.clearChainReservation(root.m_20148_());
                }
            }
        }
        
        clear();
        root.clearChainVisual();
    }
    
    
    private void refreshVisual(RuneThunderTrapEntity root)
    {
        UUID nextId = nextTargetUuid();
        
        if (nextId == null || !(root.m_9236_() instanceof ServerLevel server))
        {
            root.clearChainVisual();
            return;
        }
        
        Entity entity = server.m_8791_(nextId);
        
        // If the lookup yields no trap, or the trap fails the m_213877_ check, only the flag is
        // cleared and the queue stays unchanged.
        if (entity instanceof RuneThunderTrapEntity trap && !trap.m_213877_())
        {
            root.setChainTarget(trap.m_20182_());
            root.m_20088_().m_135381_(RuneThunderTrapSyncedData.DATA_HAS_CHAIN_TARGET, true);
        }
        else
        {
            root.m_20088_().m_135381_(RuneThunderTrapSyncedData.DATA_HAS_CHAIN_TARGET, false);
        }
    }
    
    
    void readSave(CompoundTag tag)
    {
        targets.clear();
        // Type 10 selects compound entries, and entries that fail the "id" check are dropped.
        ListTag queue = tag.m_128437_("chain_targets", 10);
        
        for (int i = 0; i < queue.size(); i++)
        {
            CompoundTag entry = queue.m_128728_(i);
            
            if (entry.m_128403_("id"))
            {
                targets.add(entry.m_128342_("id"));
            }
        }
        
        // Clamped to the range 0 to size, so an index of 7 with 3 loaded targets becomes 3.
        targetIndex = Math.max(0, Math.min(tag.m_128451_("chain_target_index"), targets.size()));
    }
    
    
    void writeSave(CompoundTag tag)
    {
        ListTag queue = new ListTag();
        
        for (UUID id : targets)
        {
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("id", id);
            queue.add(entry);
        }
        
        tag.m_128365_("chain_targets", queue);
        tag.m_128405_("chain_target_index", targetIndex);
    }
}
