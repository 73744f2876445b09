package com.teldavo.cultivation.client;

import com.teldavo.cultivation.entity.beastvfx.BeastCastGeometry;
import com.teldavo.cultivation.entity.beastvfx.BeastSpellVfx;
import com.teldavo.cultivation.network.BeastSpellVfxPacket;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Client-only scratch memory for body-specific cast sockets.
 *
 * <p>Two sources coexist:
 * <ul>
 *   <li>{@link #record} — a socket recorded while rendering; served only while fresh.</li>
 *   <li>{@link #accept} — the socket declared by a spell VFX packet. Kept until the entity is
 *       gone or the world changes.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class BeastCastSocketRegistry {
    /** A recorded socket remembered together with the client game time it was recorded at. */
    private record Stamped(Vec3 socket, long recordedAt) {
    }

    /**
     * Recorded sockets are keyed by entity ID. They are cleared together with DECLARED whenever
     * the client world changes.
     */
    private static final Map<Integer, Stamped> SOCKETS = new HashMap<>();
    /**
     * A recorded socket is served only for this many game ticks after it was recorded; older
     * records fall back to the declared {@link #accept} socket.
     */
    private static final int SOCKET_FRESH_TICKS = 2;
    /** Packet-declared casting sockets keyed by caster ID and valid only in the current world. */
    private static final Map<Integer, Vec3> DECLARED = new HashMap<>();
    private static final int MAX_TRACKED = 64;
    /**
     * This is the world both maps belong to. It is compared by identity, and null means no world.
     */
    private static ClientLevel world;

    private BeastCastSocketRegistry() {
    }

    public static void record(int entityId, Vec3 socket) {
        // Non-finite sockets are dropped, so a recorded socket that gets served is always finite.
        if (socket == null || !isFinite(socket)) {
            return;
        }
        // Trimming before put keeps the size at most MAX_TRACKED. Eviction follows HashMap
        // iteration order, not age, and even re-putting an existing key may evict another entry.
        trim(SOCKETS);
        SOCKETS.put(entityId, new Stamped(socket, clientGameTime()));
    }

    /**
     * Records the caster's cast origin shifted by the entity's movement interpolated to
     * {@code partialTick}.
     */
    public static void recordFormSocket(@Nullable LivingEntity caster, float partialTick) {
        if (caster == null) {
            return;
        }
        Vec3 pivot = BeastCastGeometry.castOrigin(caster, null);
        // This is the interpolated position minus the current position. At partialTick 0 it is
        // previous minus current, and at 1 it is zero, so the origin follows the rendered body.
        double dx = Mth.m_14139_(partialTick, caster.f_19790_, caster.m_20185_()) - caster.m_20185_();
        double dy = Mth.m_14139_(partialTick, caster.f_19791_, caster.m_20186_()) - caster.m_20186_();
        double dz = Mth.m_14139_(partialTick, caster.f_19792_, caster.m_20189_()) - caster.m_20189_();
        record(caster.m_19879_(), pivot.m_82520_(dx, dy, dz));
    }

    /** Consumes the declared casting socket without storing the packet itself. */
    public static void accept(BeastSpellVfxPacket packet) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // The world check is repeated here because a packet can arrive before the next tick
        // handler runs.
        if (world != level) {
            clear();
            world = level;
        }
        // The world is still updated when level is null, so a later world counts as a change.
        if (level == null || packet == null) {
            return;
        }
        // Only packets whose program resolves have their declared socket cached.
        BeastSpellVfx.Program program = packet.resolveProgram();
        if (program == null) {
            return;
        }
        trim(DECLARED);
        DECLARED.put(packet.casterId(), packet.origin());
    }

    /**
     * Returns the body socket for the requested entity. When no socket exists, the caller-supplied
     * fallback is returned.
     */
    public static Vec3 socket(int entityId, @Nullable Vec3 fallback) {
        // A recorded socket is only believable within a few ticks of being recorded.
        Stamped animated = SOCKETS.get(entityId);
        // Long.MIN_VALUE is the no-world marker from clientGameTime.
        if (animated != null && animated.recordedAt() != Long.MIN_VALUE) {
            long now = clientGameTime();
            // A record stamped later than now is rejected. One recorded at tick 100 is served
            // through tick 102, and from tick 103 on the declared socket is used.
            if (now != Long.MIN_VALUE && now >= animated.recordedAt()
                    && now - animated.recordedAt() <= SOCKET_FRESH_TICKS) {
                return animated.socket();
            }
            // Stale recorded socket: fall to the declared socket.
        }
        Vec3 declared = DECLARED.get(entityId);
        // When neither map has the entity, the fallback is returned, and it may be null.
        return declared != null ? declared : fallback;
    }

    public static void forget(int entityId) {
        SOCKETS.remove(entityId);
        DECLARED.remove(entityId);
    }

    public static void clear() {
        SOCKETS.clear();
        DECLARED.clear();
    }

    /**
     * Bounds memory to the live client world. A world change discards every socket.
     */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // On a world change the maps are cleared and eviction waits until the next tick.
        if (world != level) {
            clear();
            world = level;
            return;
        }
        if (level == null) {
            return;
        }
        // Sockets of missing or removed entities are evicted at tick end.
        DECLARED.keySet().removeIf(id -> gone(level, id));
        SOCKETS.keySet().removeIf(id -> gone(level, id));
    }

    private static long clientGameTime() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        return level == null ? Long.MIN_VALUE : level.m_46467_();
    }

    private static boolean isFinite(Vec3 value) {
        return Double.isFinite(value.f_82479_) && Double.isFinite(value.f_82480_) && Double.isFinite(value.f_82481_);
    }

    /**
     * An entity counts as gone if the level no longer finds it by ID or its state reports removed.
     */
    private static boolean gone(ClientLevel level, int entityId) {
        Entity entity = level.m_6815_(entityId);
        return entity == null || entity.m_213877_();
    }

    private static void trim(Map<Integer, ?> map) {
        // The loop stops below the limit, leaving 63 entries so the following put stays within 64.
        while (map.size() >= MAX_TRACKED) {
            map.remove(map.keySet().iterator().next());
        }
    }
}
