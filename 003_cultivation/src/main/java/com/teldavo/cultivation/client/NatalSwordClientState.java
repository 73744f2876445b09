/*
 * Holds client-side sword snapshots fed by two packet types. acceptStage stores one Stage per
 * entity id. acceptSortie adds or replaces Sortie entries per owner, and adds or removes Stars
 * entries keyed by target and owner. The packet handlers, the tick handler and most accessors
 * first call refreshWorldBoundary, which empties all four maps whenever the client level object
 * changes. The END client tick expires entries by age against the level's m_46467_() value:
 * sorties outside -40..34, stars after 240 ticks or once their target is gone, stages of vanished
 * entities after 40 ticks, and docks unseen for 600 ticks.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.entity.NatalSwordEntity;
import com.teldavo.cultivation.network.NatalSwordSortiePacket;
import com.teldavo.cultivation.network.NatalSwordStagePacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * 本命剑的客户端状态集。**不持有实体**——只持有不可变快照与本地缓存：
 *
 * <ul>
 *   <li>主剑阶段（{@link Stage}）：来自 {@link NatalSwordStagePacket}，附**收包的客户端游戏时刻**，
 *       实体消失且久未刷新时据此清除。</li>
 *   <li>抛剑（{@link Sortie}）/合击（{@link Stars}）：来自 {@link NatalSwordSortiePacket}，超时后在本地清除。</li>
 *   <li>本端归航体（{@link Dock}）：按玩家保存的渲染缓存。</li>
 * </ul>
 *
 * 换世界或登出时全部清空。
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class NatalSwordClientState {

    /**
     * Mode and phase are clamped from the packet ordinals. receivedTick is the local m_46467_()
     * value at receipt, and the tick handler uses it to expire stages.
     */
    public record Stage(
            NatalSwordEntity.Mode mode,
            NatalSwordEntity.Phase phase,
            int stageStart,
            Vec3 anchor,
            int targetId,
            int seed,
            int blades,
            float scale,
            List<Vec3> points,
            long receivedTick) {
    }

    /** 抛剑快照：发令时刻、起点、目标点、方向与剑的外观。 */
    public record Sortie(
            int ownerId,
            int blade,
            int launchTick,
            Vec3 launch,
            Vec3 target,
            int side,
            ItemStack sword) {
        /**
         * Ticks since launchTick, negative while launchTick is still ahead; narrowed to int.
         */
        public int tickAt(long gameTime) {
            return (int) (gameTime - launchTick);
        }
    }

    /** 合击快照：施法者、计数与最后刷新时刻。 */
    public record Stars(int ownerId, int count, long lastTick) {
    }

    /** 每名玩家的本地归航体渲染缓存。 */
    public static final class Dock {
        /**
         * Each per-slot array holds five entries.
         */
        public final Vec3[] rendered = new Vec3[5];
        public final long[] settleStart = new long[5];
        public final boolean[] wasAway = new boolean[5];
        /**
         * Starts at -2^62, so now minus it is huge but still fits in a long for any ordinary now.
         */
        public long lastCombatTick = -4611686018427387904L;
        /**
         * The tick handler drops a dock whose lastSeenTick is more than 600 behind now; the next
         * dock() call then creates a fresh one.
         */
        public long lastSeenTick;
    }

    private static final Map<Integer, Stage> STAGES = new HashMap<>();
    private static final Map<Integer, List<Sortie>> SORTIES = new HashMap<>();
    /**
     * Keyed by starKey(target, owner), so one owner can hold separate entries on several targets.
     */
    private static final Map<Long, Stars> STARS = new HashMap<>();
    private static final Map<UUID, Dock> DOCKS = new HashMap<>();
    /**
     * The level object last seen, compared by reference in refreshWorldBoundary.
     */
    private static Object levelIdentity;

    private NatalSwordClientState() {
    }

    public static void acceptStage(NatalSwordStagePacket m) {
        refreshWorldBoundary();
        NatalSwordEntity.Mode[] modes = NatalSwordEntity.Mode.values();
        NatalSwordEntity.Phase[] phases = NatalSwordEntity.Phase.values();
        // Out-of-range ordinals are clamped rather than throwing: -3 maps to the first constant
        // and 99 to the last.
        NatalSwordEntity.Mode mode = modes[Math.max(0, Math.min(modes.length - 1, m.mode()))];
        NatalSwordEntity.Phase phase = phases[Math.max(0, Math.min(phases.length - 1, m.phase()))];
        // Falls back to 0 when there is no level.
        long now = Minecraft.m_91087_().f_91073_ == null
                ? 0L : Minecraft.m_91087_().f_91073_.m_46467_();
        // points is copied with List.copyOf, so later changes to the packet's list do not reach
        // the snapshot.
        STAGES.put(m.entityId(), new Stage(mode, phase, m.stageStart(), m.anchor(), m.targetId(),
                m.seed(), m.blades(), m.scale(), List.copyOf(m.points()), now));
    }

    public static void acceptSortie(NatalSwordSortiePacket m) {
        refreshWorldBoundary();
        long now = Minecraft.m_91087_().f_91073_ == null
                ? 0L : Minecraft.m_91087_().f_91073_.m_46467_();
        // Kind 0 records a launch, 1 updates a star entry, 2 removes one, and any other value is
        // ignored.
        switch (m.kind()) {
            case 0 -> {
                List<Sortie> list = SORTIES.computeIfAbsent(m.ownerId(), k -> new ArrayList<>());
                // Keeps one sortie per blade per owner; a repeat launch on a blade replaces the
                // older one.
                list.removeIf(s -> s.blade() == m.blade());
                list.add(new Sortie(m.ownerId(), m.blade(), m.launchTick(), m.launch(), m.target(),
                        m.side(), m.sword()));
                // 记下该玩家最近一次出剑的时刻。
                Dock dock = DOCKS.get(playerUuid(m.ownerId()));
                // Only updates an existing dock and never creates one here.
                if (dock != null) dock.lastCombatTick = now;
            }
            case 1 -> STARS.put(starKey(m.starTargetId(), m.ownerId()),
                    new Stars(m.ownerId(), m.star(), now));
            case 2 -> STARS.remove(starKey(m.starTargetId(), m.ownerId()));
            default -> {
            }
        }
    }

    @org.jetbrains.annotations.Nullable
    private static java.util.UUID playerUuid(int entityId) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return null;
        net.minecraft.world.entity.Entity e = mc.f_91073_.m_6815_(entityId);
        // Null when there is no level or the id is not found.
        return e == null ? null : e.m_20148_();
    }

    public static long starKey(int targetId, int ownerId) {
        // Target goes in the high 32 bits and owner in the low 32. The mask stops a negative owner
        // from sign-extending over the target: target 1, owner -1 gives 0x1_FFFFFFFF.
        return ((long) targetId << 32) | (ownerId & 0xFFFFFFFFL);
    }

    public static int starTarget(long key) {
        // The arithmetic shift recovers the signed target from a starKey value.
        return (int) (key >> 32);
    }

    @org.jetbrains.annotations.Nullable
    public static Stage stage(int entityId) {
        refreshWorldBoundary();
        return STAGES.get(entityId);
    }

    public static List<Sortie> sorties(int ownerId) {
        refreshWorldBoundary();
        List<Sortie> list = SORTIES.get(ownerId);
        // Returns the stored list itself, or an empty immutable list when the owner has none.
        return list == null ? List.of() : list;
    }

    /** 该主剑槽位此刻是否有在途的抛剑。 */
    public static boolean bladeAway(int ownerId, int blade, long now) {
        for (Sortie s : sorties(ownerId)) {
            int t = s.tickAt(now);
            // A blade counts as in flight for t from 0 through 32 inclusive; with launchTick 100
            // that is now 100..132.
            if (s.blade() == blade && t >= 0 && t <= 32) return true;
        }
        return false;
    }

    /** 取该槽位此刻在途的抛剑（无则 null）。 */
    @org.jetbrains.annotations.Nullable
    public static Sortie sortieOf(int ownerId, int blade, long now) {
        // Uses the same 0..32 window as bladeAway and returns the first match in list order.
        for (Sortie s : sorties(ownerId)) {
            int t = s.tickAt(now);
            if (s.blade() == blade && t >= 0 && t <= 32) return s;
        }
        return null;
    }

    public static Map<Long, Stars> stars() {
        refreshWorldBoundary();
        // Returns the stored map itself, so callers see later puts and expiries.
        return STARS;
    }

    public static Dock dock(UUID playerId) {
        refreshWorldBoundary();
        // Creates an empty dock on the first request for a player.
        return DOCKS.computeIfAbsent(playerId, k -> new Dock());
    }

    /** 是否存在任何抛剑或合击记录。 */
    public static boolean anySortieOrStar() {
        // Does not call refreshWorldBoundary, so after a level change it can report old entries
        // until another call triggers the wipe.
        return !SORTIES.isEmpty() || !STARS.isEmpty();
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // Without a level, nothing expires.
        if (mc.f_91073_ == null) return;
        refreshWorldBoundary();
        long now = mc.f_91073_.m_46467_();
        // 抛剑/合击的客户端过期清理。
        java.util.Iterator<Map.Entry<Integer, List<Sortie>>> it = SORTIES.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, List<Sortie>> e = it.next();
            // Keeps sorties from 40 ticks before launch to 34 after, two ticks past the in-flight
            // window; launchTick 100 is removed at now 135.
            e.getValue().removeIf(s -> s.tickAt(now) > 34
                    || s.tickAt(now) < -40);
            if (e.getValue().isEmpty()) it.remove();
        }
        // A star entry goes after 240 ticks without an update, or once its target id no longer
        // resolves.
        STARS.entrySet().removeIf(e -> now - e.getValue().lastTick() > 240L
                || mc.f_91073_.m_6815_(starTarget(e.getKey())) == null);
        // 主剑阶段兜底：实体已消失且超过 40t 未刷新则移除。
        STAGES.entrySet().removeIf(e -> {
            // A stage is kept while its entity resolves and m_213877_() is false; otherwise it
            // stays until 40 ticks after its last receipt.
            net.minecraft.world.entity.Entity entity = mc.f_91073_.m_6815_(e.getKey());
            return (entity == null || entity.m_213877_())
                    && now - e.getValue().receivedTick() > 40L;
        });
        DOCKS.entrySet().removeIf(e -> now - e.getValue().lastSeenTick > 600L);
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    /** 清空全部状态，并记下当前世界。 */
    public static void clear() {
        STAGES.clear();
        SORTIES.clear();
        STARS.clear();
        DOCKS.clear();
        // Recording the current level means the next refreshWorldBoundary will not wipe again.
        levelIdentity = Minecraft.m_91087_().f_91073_;
    }

    private static void refreshWorldBoundary() {
        Object current = Minecraft.m_91087_().f_91073_;
        // A reference change in either direction, null to a level or one level to another, empties
        // every map.
        if (current != levelIdentity) {
            STAGES.clear();
            SORTIES.clear();
            STARS.clear();
            DOCKS.clear();
            levelIdentity = current;
        }
    }
}
