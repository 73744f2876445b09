/*
 * Caches allow or deny results of sect token checks per player, core position and dimension for a
 * few ticks, with separate server and client maps chosen by the level. store stamps each result
 * with the current game tick and a per-key lifetime, and lookup returns it only while its age
 * stays within that lifetime, deleting stale entries on the way.
 */
package com.teldavo.cultivation.util;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * 宗门令牌访问检查结果的短期缓存，键为 (玩家, core 坐标, 维度)。
 *
 * <p>服务端与客户端各持一张独立的有界 {@link LinkedHashMap}（插入序淘汰，上限 {@link #MAX_ENTRIES}）。
 * 每个条目带 TTL = {@link #TTL_TICKS} + 按键确定的抖动 tick，命中时校验是否过期。
 *
 * <p>清理：玩家登出、世界卸载、停服以及客户端断开连接时清除对应条目。
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class SectTokenAccessCache {

    /** 条目的基础存活 tick 数。 */
    public static final int TTL_TICKS = 15;
    /** 每键确定性 tick 抖动：实际存活窗口为 {@link #TTL_TICKS} 到 {@link #TTL_TICKS} + JITTER - 1。 */
    private static final int TTL_JITTER_TICKS = 4;
    private static final int MAX_ENTRIES = 512;

    private static final Map<Key, Entry> SERVER_CACHE = newCache();
    private static final Map<Key, Entry> CLIENT_CACHE = newCache();

    private SectTokenAccessCache() {
    }

    /** 插入序的有界 map，超过上限时淘汰最早插入的条目。 */
    private static Map<Key, Entry> newCache() {
        // With insertion order, storing again under an existing key does not move it, so even a
        // frequently refreshed key is evicted as the eldest once a 513th distinct key arrives.
        return new LinkedHashMap<Key, Entry>(64, 0.75F, false) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Key, Entry> eldest) {
                return size() > MAX_ENTRIES;
            }
        };
    }

    private record Key(UUID player, long corePos, ResourceLocation dimension) {
    }

    private record Entry(boolean granted, long writtenAtTick, int ttlTicks) {
    }

    /**
     * A level whose flag is set uses the client map; every other level uses the server map.
     */
    private static Map<Key, Entry> cacheFor(Level level) {
        return level.f_46443_ ? CLIENT_CACHE : SERVER_CACHE;
    }

    private static Key keyOf(Player player, Level level, BlockPos corePos) {
        return new Key(
                player.m_20148_(),
                corePos.m_121878_(),
                level.m_46472_().m_135782_());
    }

    /**
     * 每键稳定的存活 tick：{@link #TTL_TICKS} + hashCode 确定性映射到
     * [0, {@link #TTL_JITTER_TICKS})，存储与命中得到相同的值。
     */
    private static int ttlFor(Key key) {
        // floorMod keeps the offset in 0..3 even for negative hash codes, for example hash -7
        // gives 1 and a lifetime of 16 ticks, so lifetimes range from 15 to 18.
        return TTL_TICKS + Math.floorMod(key.hashCode(), TTL_JITTER_TICKS);
    }

    /** 返回缓存的令牌检查结果；未缓存或已过期时为 {@code null}。 */
    @Nullable
    public static Boolean lookup(Player player, Level level, BlockPos corePos) {
        if (player == null || level == null || corePos == null) {
            return null;
        }
        Map<Key, Entry> cache = cacheFor(level);
        // Skips building a key when this side has nothing cached.
        if (cache.isEmpty()) {
            return null;
        }
        Key key = keyOf(player, level, corePos);
        Entry entry = cache.get(key);
        if (entry == null) {
            return null;
        }
        // 超出存活窗口或游戏时间倒退时移除条目
        long age = level.m_46467_() - entry.writtenAtTick();
        // The bound is inclusive: an entry written at tick 100 with lifetime 16 still hits at tick
        // 116 and is dropped at 117; a negative age, from game time going backwards, also drops
        // it.
        if (age < 0 || age > entry.ttlTicks()) {
            cache.remove(key);
            return null;
        }
        return entry.granted();
    }

    /** 记录一次令牌检查结果（允许或拒绝均记录）。 */
    public static void store(Player player, Level level, BlockPos corePos, boolean granted) {
        if (player == null || level == null || corePos == null) {
            return;
        }
        Key key = keyOf(player, level, corePos);
        // Overwrites any earlier result for the key and restarts its lifetime from the current
        // tick; denials are cached in the same way as grants.
        cacheFor(level).put(key, new Entry(granted, level.m_46467_(), ttlFor(key)));
    }

    /** 清除该玩家在其所在一侧的全部条目。 */
    public static void invalidatePlayer(Player player) {
        if (player == null) return;
        // The side comes from the player's current level; a player without a level is treated as
        // server side.
        invalidatePlayer(player.m_20148_(), player.m_9236_() != null && player.m_9236_().f_46443_);
    }

    /** 清除指定侧中属于该玩家的全部条目。 */
    public static void invalidatePlayer(UUID playerId, boolean clientSide) {
        if (playerId == null) return;
        Map<Key, Entry> cache = clientSide ? CLIENT_CACHE : SERVER_CACHE;
        if (cache.isEmpty()) {
            return;
        }
        // Removal goes through the iterator so entries can be deleted during the scan, which
        // visits up to 512 entries.
        Iterator<Map.Entry<Key, Entry>> it = cache.entrySet().iterator();
        while (it.hasNext()) {
            if (playerId.equals(it.next().getKey().player())) {
                it.remove();
            }
        }
    }

    /** 清空指定侧的整个缓存。 */
    public static void invalidateAll(boolean clientSide) {
        (clientSide ? CLIENT_CACHE : SERVER_CACHE).clear();
    }

    /** 世界卸载时清空该世界所在一侧的缓存。 */
    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        // Clears the whole side, not only entries of the unloaded dimension, so unloading any
        // level drops cached results for every dimension on that side.
        invalidateAll(event.getLevel().m_5776_());
    }

    /** 停服时清空服务端缓存。 */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        invalidateAll(false);
    }

    /** 玩家登出时清除其服务端条目。 */
    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Only the server map is touched; client entries are cleared by the client disconnect
        // hook.
        invalidatePlayer(event.getEntity().m_20148_(), false);
    }

    /** 客户端断开连接时清空客户端缓存。 */
    @Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
    public static final class ClientHooks {

        private ClientHooks() {
        }

        /**
         * Subscribed only on the client distribution, and it empties the entire client map, not
         * just one player's entries.
         */
        @SubscribeEvent
        public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
            invalidateAll(true);
        }
    }

    /** 测试用：清空两侧缓存。 */
    public static void clearForGameTest() {
        SERVER_CACHE.clear();
        CLIENT_CACHE.clear();
    }

    /** 测试用：返回服务端缓存的条目数。 */
    public static int serverEntryCountForGameTest() {
        return SERVER_CACHE.size();
    }
}
