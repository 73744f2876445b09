/*
 * Answers whether any registered entity is still present in a level, keeping one weakly referenced
 * list per level in each of three shared instances.
 */
package com.teldavo.cultivation.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/**
 * 存活实体计数：按 Level 分桶保存实体的弱引用，查询时清理已回收或已移除的实体。
 * 所有访问都在 {@code live} 上同步。
 */
public final class LiveEntityCount {
    public static final LiveEntityCount QINGYUAN_CAST = new LiveEntityCount();
    public static final LiveEntityCount MOYUAN_CAST = new LiveEntityCount();
    public static final LiveEntityCount TIANKU_CAST = new LiveEntityCount();

    /**
     * The WeakHashMap lets a level's bucket go once the level is no longer referenced. Emptied
     * buckets stay in the map.
     */
    private final Map<Level, List<WeakReference<Entity>>> live = new WeakHashMap<>();

    private LiveEntityCount() {
    }

    public void added(Entity entity) {
        synchronized (live) {
            // Each entity is bucketed under its m_9236_() value as read when it is added.
            live.computeIfAbsent(entity.m_9236_(), k -> new ArrayList<>()).add(new WeakReference<>(entity));
        }
    }

    public boolean any(Level level) {
        synchronized (live) {
            List<WeakReference<Entity>> list = live.get(level);
            if (list == null || list.isEmpty()) {
                return false;
            }
            // Entries are pruned only when queried. An entry counts as gone once its entity has
            // been collected or m_213877_() is true.
            list.removeIf(ref -> {
                Entity e = ref.get();
                return e == null || e.m_213877_();
            });
            return !list.isEmpty();
        }
    }
}
