package com.teldavo.cultivation.client;

import com.mojang.blaze3d.systems.RenderSystem;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;

/**
 * 客户端粒子光照缓存。
 *
 * 在 {@link #begin()} 与 {@link #end()} 之间，按 {@code BlockPos.m_121878_()} 缓存
 * {@code LevelRenderer} 算出的光照值，让同格的查询只算一次。只缓存这段期间第一个
 * 查询的 {@link BlockAndTintGetter}，其他 getter 直接走原路径。
 *
 * 仅渲染线程；范围外或非渲染线程的调用退化为原路径。
 */
public final class ParticleLightCache {
    /**
     * This is the map's default return value, which marks a position as not yet cached.
     */
    private static final int MISSING = Integer.MIN_VALUE;
    /** 复位时条目超过此数就先收缩 map，避免峰值长期占内存。 */
    private static final int TRIM_ABOVE = 65_536;

    private static final Long2IntOpenHashMap CACHE = new Long2IntOpenHashMap();

    static {
        CACHE.defaultReturnValue(MISSING);
    }

    private static boolean active;
    /**
     * 本轮缓存所属的 getter：begin 后第一个查询的 getter，其他 getter 不走缓存。
     */
    private static BlockAndTintGetter level;

    private ParticleLightCache() {
    }

    public static void begin() {
        if (!RenderSystem.isOnRenderThread()) {
            return;
        }
        // Clears anything left over from a round that was not ended.
        reset();
        active = true;
    }

    public static void end() {
        if (!RenderSystem.isOnRenderThread()) {
            return;
        }
        active = false;
        reset();
    }

    private static void reset() {
        level = null;
        // Clear, then trim only after a large round, so a peak does not keep its capacity.
        boolean large = CACHE.size() > TRIM_ABOVE;
        CACHE.clear();
        if (large) {
            CACHE.trim();
        }
    }

    /**
     * 取光照值。缓存未激活、不在渲染线程或 getter 不是本轮记录的那个时直接计算；
     * 否则命中缓存或计算后存入。
     */
    public static int lightColor(BlockAndTintGetter getter, BlockPos pos) {
        if (!active || !RenderSystem.isOnRenderThread()) {
            return LevelRenderer.m_109541_(getter, pos);
        }
        // The first getter after begin claims the cache. Any other getter bypasses it, so lights
        // from two getters never share a key.
        if (level != getter) {
            if (level != null) {
                return LevelRenderer.m_109541_(getter, pos);
            }
            level = getter;
        }
        long key = pos.m_121878_();
        int value = CACHE.get(key);
        if (value == MISSING) {
            value = LevelRenderer.m_109541_(getter, pos);
            CACHE.put(key, value);
        }
        return value;
    }

}
