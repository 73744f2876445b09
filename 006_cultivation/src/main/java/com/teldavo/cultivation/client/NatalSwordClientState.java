/*
 * Keeps the client-side copy of natal sword state that arrives in NatalSwordStagePacket and
 * NatalSwordSortiePacket: one stage per entity, flying sorties per owner, star counts per target
 * and owner, and dock render state per player UUID. Every accessor except anySortieOrStar first
 * calls refreshWorldBoundary, which empties all four maps when the object in f_91073_ is no longer
 * the one last seen, so no state outlives a level change. The END-phase client tick prunes each
 * map by age, using the time from m_46467_. Logging out clears everything.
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

@Mod.EventBusSubscriber(modid = "teldavo_cultivation",
value = Dist.CLIENT)
public final class NatalSwordClientState {
    public record Stage(NatalSwordEntity.Mode mode,
    NatalSwordEntity.Phase phase,
    int stageStart,
    Vec3 anchor,
    int targetId,
    int seed,
    int blades,
    float scale,
    List<Vec3> points,
    long receivedTick) {}

    /** One flying sword sortie as tracked on the client. */
    public record Sortie(int ownerId,
    int blade,
    int launchTick,
    Vec3 launch,
    Vec3 target,
    int side,
    ItemStack sword) {
        /**
         * Ticks since launch, which is negative when launchTick is still ahead of gameTime; for
         * example, launchTick 100 at time 95 gives -5.
         */
        public int tickAt(long gameTime) {
            return (int) (gameTime - launchTick);
        }
    }

    /** Star count an owner has placed on a target, with the tick it was last updated. */
    public record Stars(int ownerId, int count, long lastTick) {}

    /** Per-player dock render state. */
    public static final class Dock {
        public final Vec3[] rendered = new Vec3[5];
        public final long[] settleStart = new long[5];
        public final boolean[] wasAway = new boolean[5];
        /**
         * Half of Long.MIN_VALUE rather than MIN_VALUE itself, so subtracting it from a real tick
         * gives a huge positive gap instead of wrapping around.
         */
        public long lastCombatTick = Long.MIN_VALUE / 2;
        public long lastSeenTick;
    }

    /**
     * Keyed by entity id; a new packet for the same entity replaces the old stage.
     */
    private static final Map<Integer, Stage> STAGES = new HashMap<>();
    private static final Map<Integer, List<Sortie>> SORTIES = new HashMap<>();
    /**
     * Keyed by starKey, so each owner has at most one star entry per target.
     */
    private static final Map<Long, Stars> STARS = new HashMap<>();

    /**
     * Target in the high 32 bits, owner in the low 32; the mask stops a negative owner id from
     * sign-extending over the target bits. Target 5 and owner -1 give 0x00000005FFFFFFFF.
     */
    public static long starKey(int targetId, int ownerId) {
        return ((long) targetId << 32) | (ownerId & 0xFFFFFFFFL);
    }

    public static int starTarget(long key) {
        // The arithmetic shift gets back the signed target id stored by starKey.
        return (int) (key >> 32);
    }

    private static final Map<UUID, Dock> DOCKS = new HashMap<>();
    private static Object levelIdentity;

    private NatalSwordClientState() {
    }

    public static void acceptStage(NatalSwordStagePacket packet) {
        refreshWorldBoundary();
        NatalSwordEntity.Mode[] modes = NatalSwordEntity.Mode.values();
        NatalSwordEntity.Phase[] phases = NatalSwordEntity.Phase.values();
        // Out-of-range ordinals are clamped rather than rejected: with three modes, 9 becomes
        // index 2 and -1 becomes 0.
        NatalSwordEntity.Mode mode =
        modes[Math.max(0, Math.min(modes.length - 1, packet.mode()))];
        NatalSwordEntity.Phase phase =
        phases[Math.max(0, Math.min(phases.length - 1, packet.phase()))];
        // With no level present the receipt tick is 0, which makes the stage look old to the
        // 40-tick grace check in onClientTick.
        long now = Minecraft.m_91087_().f_91073_ == null
        ? 0L : Minecraft.m_91087_().f_91073_.m_46467_();
        STAGES.put(packet.entityId(),
        new Stage(mode, phase, packet.stageStart(), packet.anchor(),
        packet.targetId(), packet.seed(), packet.blades(),
        packet.scale(), List.copyOf(packet.points()), now));
    }

    public static void acceptSortie(NatalSwordSortiePacket packet) {
        refreshWorldBoundary();
        long now = Minecraft.m_91087_().f_91073_ == null
        ? 0L : Minecraft.m_91087_().f_91073_.m_46467_();
        switch(packet.kind()) {
        case 0 -> {
            List<Sortie> list = SORTIES.computeIfAbsent(
            packet.ownerId(), k -> new ArrayList<>());
            // Keeps one sortie per blade per owner, so relaunching a blade replaces its earlier
            // flight.
            list.removeIf(s -> s.blade() == packet.blade());
            list.add(new Sortie(packet.ownerId(), packet.blade(),
            packet.launchTick(), packet.launch(), packet.target(),
            packet.side(), packet.sword()));
            // A sortie counts as combat for the owner's dock.
            Dock dock = DOCKS.get(playerUuid(packet.ownerId()));
            // Only a dock that already exists and whose owner entity resolves to a UUID is marked;
            // no dock is created here.
            if(dock != null) dock.lastCombatTick = now;
        }
        case 1 ->
        STARS.put(starKey(packet.starTargetId(), packet.ownerId()),
        new Stars(packet.ownerId(), packet.star(), now));
        case 2 ->
        STARS.remove(starKey(packet.starTargetId(), packet.ownerId()));
        // Drops every sortie of the owner, leaving that owner's stars in place.
        case 3
        -> SORTIES.remove(packet.ownerId());
        default -> {}
        }
    }

    @org.jetbrains.annotations.Nullable
    private static UUID playerUuid(int entityId) {
        net.minecraft.client.Minecraft mc =
        net.minecraft.client.Minecraft.m_91087_();
        if(mc.f_91073_ == null) return null;
        net.minecraft.world.entity.Entity e =
        mc.f_91073_.m_6815_(entityId);
        return e == null ? null : e.m_20148_();
    }

    @org.jetbrains.annotations.Nullable
    public static Stage stage(int entityId) {
        refreshWorldBoundary();
        return STAGES.get(entityId);
    }

    public static List<Sortie> sorties(int ownerId) {
        refreshWorldBoundary();
        List<Sortie> list = SORTIES.get(ownerId);
        // The stored list itself is returned, not a copy, so callers see later changes; when there
        // is none, an immutable empty list is returned.
        return list == null ? List.of() : list;
    }

    /** True while the blade has a sortie within its first 32 ticks after launch. */
    public static boolean bladeAway(int ownerId, int blade, long now) {
        for (Sortie s : sorties(ownerId)) {
            int t = s.tickAt(now);
            if (s.blade() == blade && t >= 0 && t <= 32) return true;
        }
        return false;
    }

    @org.jetbrains.annotations.Nullable
    public static Sortie sortieOf(int ownerId, int blade, long now) {
        for (Sortie s : sorties(ownerId)) {
            int t = s.tickAt(now);
            if (s.blade() == blade && t >= 0 && t <= 32) return s;
        }
        return null;
    }

    public static Map<Long, Stars> stars() {
        refreshWorldBoundary();
        // The live map is returned, and pruning in onClientTick removes entries from it in place.
        return STARS;
    }

    public static Dock dock(UUID playerId) {
        refreshWorldBoundary();
        return DOCKS.computeIfAbsent(playerId, k -> new Dock());
    }

    public static boolean anySortieOrStar() {
        // Skips the world-boundary check, so it can still report entries from a previous level
        // until another accessor runs.
        return !SORTIES.isEmpty() || !STARS.isEmpty();
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs once per tick, ignoring the START phase.
        if(event.phase != TickEvent.Phase.END) return;
        net.minecraft.client.Minecraft mc =
        net.minecraft.client.Minecraft.m_91087_();
        if(mc.f_91073_ == null) return;
        refreshWorldBoundary();
        long now = mc.f_91073_.m_46467_();
        // Drop sorties past their flight window or launched too far ahead.
        Iterator<Map.Entry<Integer, List<Sortie>>> it =
        SORTIES.entrySet().iterator();
        while(it.hasNext()) {
            Map.Entry<Integer, List<Sortie>> e = it.next();
            // Sorties are kept two ticks past the 32-tick window used by bladeAway, and up to 40
            // ticks before their launch tick.
            e.getValue().removeIf(s ->
            s.tickAt(now) > 32 + 2 || s.tickAt(now) < -40);
            if(e.getValue().isEmpty()) it.remove();
        }
        // A star expires after 240 ticks without an update, or as soon as its target entity can no
        // longer be found.
        STARS.entrySet().removeIf(entry -> now - entry.getValue().lastTick() > 240
        || mc.f_91073_.m_6815_(starTarget(entry.getKey())) == null);
        STAGES.entrySet().removeIf(entry -> {
            Entity entity = mc.f_91073_.m_6815_(entry.getKey());
            // A stage survives while its entity exists and m_213877_ is false; otherwise it gets
            // 40 ticks from receipt before removal.
            return (entity == null || entity.m_213877_())
            && now - entry.getValue().receivedTick() > 40;
        });
        // A new dock starts with lastSeenTick 0, so unless that field is updated it is dropped on
        // the first tick after time 600.
        DOCKS.entrySet().removeIf(e -> now - e.getValue().lastSeenTick > 600);
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    public static void clear() {
        STAGES.clear();
        SORTIES.clear();
        STARS.clear();
        DOCKS.clear();
        // Records the current level so the next refreshWorldBoundary call does not clear the maps
        // a second time.
        levelIdentity = Minecraft.m_91087_().f_91073_;
    }

    private static void refreshWorldBoundary() {
        Object current = Minecraft.m_91087_().f_91073_;
        // This is an identity comparison: a new level object triggers a reset even if it is
        // equivalent to the old one, and so does a change to or from null.
        if (current != levelIdentity) {
            STAGES.clear();
            SORTIES.clear();
            STARS.clear();
            DOCKS.clear();
            levelIdentity = current;
        }
    }
}
