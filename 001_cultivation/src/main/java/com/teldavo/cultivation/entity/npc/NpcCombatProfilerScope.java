/*
 * Limits combat profiling to a fixed set of NPCs for one game test. openForGameTest records their
 * UUIDs and installs the scope as the single active one. includes tests an NPC against the active
 * scope, and close clears it, so opening in try-with-resources leaves later tests unscoped.
 */
package com.teldavo.cultivation.entity.npc;

import java.util.Collection;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import net.minecraft.world.entity.Entity;

/**
 * 測試 profiler 的集合級作用域：只包含開啟時指定的 NPC。
 */
public final class NpcCombatProfilerScope implements AutoCloseable {
    /**
     * Holds at most one scope; compare-and-set makes opening and closing atomic.
     */
    private static final AtomicReference<NpcCombatProfilerScope> ACTIVE =
            new AtomicReference<>();

    private final Set<UUID> participantUuids;

    private NpcCombatProfilerScope(Set<UUID> participantUuids) {
        this.participantUuids = participantUuids;
    }

    /** 開啟作用域；同一時間只能有一個作用域處於啟用狀態。 */
    public static NpcCombatProfilerScope openForGameTest(
            Collection<WanderingCultivatorEntity> participants) {
        if (participants == null || participants.isEmpty()) {
            throw new IllegalArgumentException(
                    "A combat profiler scope needs at least one NPC UUID");
        }
        // Nulls are dropped and duplicates collapse, so any size mismatch catches either; three
        // entries with one null give two UUIDs and fail.
        Set<UUID> uuids = participants.stream()
                .filter(Objects::nonNull)
                .map(Entity::m_20148_)
                .collect(Collectors.toUnmodifiableSet());
        if (uuids.size() != participants.size()) {
            throw new IllegalArgumentException(
                    "Combat profiler participants must be non-null and unique");
        }
        NpcCombatProfilerScope scope = new NpcCombatProfilerScope(uuids);
        if (!ACTIVE.compareAndSet(null, scope)) {
            throw new IllegalStateException("A combat profiler scope is already active");
        }
        return scope;
    }

    static boolean includes(WanderingCultivatorEntity npc) {
        NpcCombatProfilerScope scope = ACTIVE.get();
        // With no active scope, every NPC is excluded.
        return scope != null && npc != null && scope.participantUuids.contains(npc.m_20148_());
    }

    public int participantCount() { return participantUuids.size(); }

    @Override
    public void close() { ACTIVE.compareAndSet(this, null); }
}
