package com.teldavo.cultivation.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The client's copy of the active protection domes the server reports: each dome is keyed by its
 * core position, knows its owner and is the union of one or more spheres. The client uses it to
 * decide barrier collision, shell proximity and the dome outlines on the sect map; the server
 * keeps the authoritative index (ActiveDomeIndex) and sends it in SyncDomePacket.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class ClientDomeRegistry {
    /** One sphere of a dome: distances are measured from the middle of the centre block. */
    public record Sphere(BlockPos center, int radius) {
    }

    /** A dome as a circle on the map (world x and z of the centre, radius in blocks). */
    public record MapCircle(double x, double z, double radius) {
    }

    private record Dome(BlockPos core, @Nullable UUID owner, List<Sphere> spheres) {
    }

    private static final Map<BlockPos, Dome> DOMES = new ConcurrentHashMap<>();

    private ClientDomeRegistry() {
    }

    /** Records (or replaces) the dome of a core as the server reports it. */
    public static void put(BlockPos core, @Nullable UUID owner, List<Sphere> spheres) {
        if (core == null) {
            return;
        }
        BlockPos key = core.m_7949_();
        DOMES.put(key, new Dome(key, owner, spheres == null ? List.of() : List.copyOf(spheres)));
    }

    /** Forgets the dome of a core. */
    public static void remove(BlockPos core) {
        if (core != null) {
            DOMES.remove(core.m_7949_());
        }
    }

    /** Forgets every dome (leaving a world). */
    public static void clear() {
        DOMES.clear();
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    /** The core of a dome one of whose spheres contains the point, or null when none does. */
    @Nullable
    public static BlockPos domeContaining(double x, double y, double z) {
        for (Dome dome : DOMES.values()) {
            for (Sphere s : dome.spheres()) {
                double dx = x - s.center().m_123341_() - 0.5;
                double dy = y - s.center().m_123342_() - 0.5;
                double dz = z - s.center().m_123343_() - 0.5;
                if (dx * dx + dy * dy + dz * dz <= (double) s.radius() * s.radius()) {
                    return dome.core();
                }
            }
        }
        return null;
    }

    /**
     * Whether the block lies in the outer shell of any sphere, widened by the tolerance: the shell
     * is the last block inside the radius, e.g. radius 10 and tolerance 0 accept squared distances
     * in (81, 100].
     */
    public static boolean isNearShell(BlockPos pos, double tolerance) {
        for (Dome dome : DOMES.values()) {
            for (Sphere s : dome.spheres()) {
                double dx = (double) pos.m_123341_() - s.center().m_123341_();
                double dy = (double) pos.m_123342_() - s.center().m_123342_();
                double dz = (double) pos.m_123343_() - s.center().m_123343_();
                double d = dx * dx + dy * dy + dz * dz;
                double inner = Math.max(0.0, s.radius() - 1 - tolerance);
                double outer = s.radius() + tolerance;
                if (d <= outer * outer && d > inner * inner) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Whether the player owns the dome of this core (false for an unknown dome or an ownerless one). */
    public static boolean isOwner(BlockPos core, UUID player) {
        if (core == null || player == null) {
            return false;
        }
        Dome dome = DOMES.get(core.m_7949_());
        return dome != null && player.equals(dome.owner());
    }

    /** The spheres of every dome whose circle reaches into the map area [minX, maxX] x [minZ, maxZ]. */
    public static List<MapCircle> mapCircles(int minX, int minZ, int maxX, int maxZ) {
        List<MapCircle> circles = new ArrayList<>();
        for (Dome dome : DOMES.values()) {
            for (Sphere s : dome.spheres()) {
                double cx = s.center().m_123341_() + 0.5;
                double cz = s.center().m_123343_() + 0.5;
                double r = s.radius();
                if (cx + r >= minX && cx - r <= maxX && cz + r >= minZ && cz - r <= maxZ) {
                    circles.add(new MapCircle(cx, cz, r));
                }
            }
        }
        return circles;
    }
}
