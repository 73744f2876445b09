/*
 * Blocks world-driven vanilla monster spawns inside each city's bounds, widened by MARGIN
 * horizontally and extended BELOW downward, with no upper height limit. Two spawn event handlers
 * feed positions into blocks, which applies cheap type and reason checks before scanning the zone
 * list. Zones are rebuilt from CitySavedData on the server thread and published per dimension, so
 * other threads read the last published immutable list. Published zones are cleared when the
 * server stops.
 */
package com.teldavo.cultivation.city;

import com.teldavo.cultivation.worldgen.lingjie.LingjieVanillaMonsterGuard;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 城池边界水平外扩 20 格、向下 16 格的区域内，阻止由世界驱动的原版怪物生成。
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class CityVanillaMonsterGuard {

    /** 城池边界水平外扩距离（用于原版怪物阻断）。 */
    public static final int MARGIN = 20;
    /** 城池下方额外阻断深度。 */
    public static final int BELOW = 16;

    /**
     * The zone has no upper Y bound, and X and Z are half-open; city bounds X 0..32 with minY 60
     * give X from -20 inclusive to 52 exclusive, and Y from 44 upward.
     */
    private record Zone(double minX, double minY, double minZ, double maxX, double maxZ) {
        boolean contains(double x, double y, double z) {
            return x >= minX && x < maxX && z >= minZ && z < maxZ && y >= minY;
        }
    }

    /**
     * The snapshot remembers the data instance and version it was built from, so a rebuild happens
     * when either changes.
     */
    private record Snapshot(CitySavedData owner, int version, List<Zone> zones) {}

    /** 维度 → 已构建的 zones 快照；非主线程只读。 */
    private static final Map<ResourceKey<Level>, Snapshot> PUBLISHED = new ConcurrentHashMap<>();

    private CityVanillaMonsterGuard() {}

    /** 主线程在数据变更后重算；其他线程直接返回当前不可变快照。 */
    private static List<Zone> zones(ServerLevel level) {
        Snapshot snap = PUBLISHED.get(level.m_46472_());
        MinecraftServer server = level.m_7654_();
        // Only the server thread rebuilds. Other threads get the last published list, or an empty
        // list if none exists yet, so nothing is blocked there until the zones have been built.
        if (server != null && server.m_18695_()) {
            CitySavedData data = CitySavedData.get(level);
            // A rebuild happens when there is no snapshot, when the saved-data object has been
            // replaced, or when its version has moved on.
            if (snap == null || snap.owner() != data || snap.version() != data.version()) {
                List<Zone> next = new ArrayList<>();
                for (CitySavedData.Record record : data.records()) {
                    AABB b = record.bounds;
                    next.add(new Zone(b.f_82288_ - MARGIN, b.f_82289_ - BELOW, b.f_82290_ - MARGIN,
                            b.f_82291_ + MARGIN, b.f_82293_ + MARGIN));
                }
                // List.copyOf gives an unmodifiable list, so readers on other threads never see it
                // being built.
                snap = new Snapshot(data, data.version(), List.copyOf(next));
                PUBLISHED.put(level.m_46472_(), snap);
            }
            return snap.zones();
        }
        return snap == null ? List.of() : snap.zones();
    }

    /** 在主线程预热快照。 */
    static void refresh(ServerLevel level) {
        zones(level);
    }

    public static boolean inCityZone(ServerLevel level, double x, double y, double z) {
        for (Zone zone : zones(level)) {
            if (zone.contains(x, y, z)) return true;
        }
        return false;
    }

    /** 世界驱动的原版怪物在城池区域内不得生成。 */
    public static boolean blocks(ServerLevel level, EntityType<?> type,
                                 MobSpawnType reason, boolean reinforcement,
                                 double x, double y, double z) {
        // A null level never blocks, and the zone scan runs only after the type and reason checks
        // pass.
        return level != null
                && LingjieVanillaMonsterGuard.vanillaMonster(type)
                && LingjieVanillaMonsterGuard.worldDriven(reason, reinforcement)
                && inCityZone(level, x, y, z);
    }

    /** 早期否决生成格点（EVENT 类型除外）。 */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void placement(MobSpawnEvent.SpawnPlacementCheck event) {
        // EVENT spawns are exempt only here; at finalize they still reach blocks, whose reason
        // check decides.
        if (event.getSpawnType() == MobSpawnType.EVENT) return;
        BlockPos pos = event.getPos();
        // The spawn cell is tested at its horizontal centre (+0.5 on X and Z) and at its floor
        // height.
        if (blocks(event.getLevel().m_6018_(), event.getEntityType(), event.getSpawnType(), false,
                pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5)) {
            event.setResult(Event.Result.DENY);
        }
    }

    /** 在最终生成阶段取消。 */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void finalizeSpawn(MobSpawnEvent.FinalizeSpawn event) {
        Mob mob = event.getEntity();
        // Any Raider is passed as a reinforcement to the world-driven check.
        if (!blocks(event.getLevel().m_6018_(), mob.m_6095_(), event.getSpawnType(),
                mob instanceof Raider,
                event.getX(), event.getY(), event.getZ())) {
            return;
        }
        // The spawn is flagged cancelled and the event itself is also cancelled, so later handlers
        // see both states.
        event.setSpawnCancelled(true);
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Clearing the map means a later server in the same process starts with no published
        // zones.
        PUBLISHED.clear();
    }
}
