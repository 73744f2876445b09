/*
 * Keeps a 9x9 square of chunks around a chosen focus loaded for each player and streams each chunk
 * to that player as one snapshot packet. request checks the player against either a home abode or
 * a structure core, requires the focus chunk to be claimed, and queues the square nearest-first.
 * tick, called repeatedly, rechecks each view, keeps its tickets alive and sends at most one
 * queued chunk per view within a shared time budget. close and clear release tickets, and all
 * methods share the static VIEWS map keyed by player UUID.
 */
package com.teldavo.cultivation.cultivation.sect;

import com.teldavo.cultivation.block.SectStructureCoreBlockEntity;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.SectConstructionSnapshotPacket;

import io.netty.buffer.Unpooled;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundLightUpdatePacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.network.PacketDistributor;

/** Streams chunk snapshots around a survey focus to the player, holding chunk tickets while they are viewed. */
public final class SectConstructionSurvey {
    /**
     * Tickets are keyed by player UUID, so two players holding the same chunk get separate
     * tickets; 100 is the ticket lifetime in ticks, which is why tick re-adds held tickets every
     * 40 ticks.
     */
    private static final TicketType<UUID> TICKET = TicketType.m_9465_(
            "sect_construction_view", UUID::compareTo, 100);
    /**
     * Insertion order decides the order in which tick visits views, so older views spend the time
     * budget first; request caps the map at 16 entries.
     */
    private static final Map<UUID, View> VIEWS = new LinkedHashMap<>();
    /**
     * Radius in chunks on both axes, giving (2*4+1)^2 = 81 desired chunks around the focus.
     */
    private static final int RADIUS = 4;

    /**
     * held are the chunks carrying this view's ticket, sent are the chunks already streamed, and
     * waiting is the send queue; expires is the game time after which tick closes the view, and
     * center is the last focus chunk.
     */
    private static final class View {
        final ServerPlayer player;
        final ServerLevel level;
        final BlockPos core;
        final UUID identity;
        final Set<ChunkPos> held = new HashSet<>();
        final Set<ChunkPos> sent = new HashSet<>();
        final ArrayDeque<ChunkPos> waiting = new ArrayDeque<>();
        long expires;
        ChunkPos center;

        View(ServerPlayer player, BlockPos core, UUID identity) {
            this.player = player;
            // The level is fixed at creation; tick closes the view once the player is in any other
            // level.
            this.level = player.m_284548_();
            this.core = core;
            this.identity = identity;
        }
    }

    /**
     * Home abode validity is checked first, and only otherwise a structure core whose identity
     * must match and whose territory must allow building; any failed check returns without
     * changing an existing view.
     */
    public static void request(ServerPlayer player, BlockPos core, UUID identity, BlockPos focus) {
        boolean homeView = PalmAbodeService.valid(player, core, identity);
        SectStructureCoreBlockEntity coreEntity = homeView ? null : SectConstructionService.valid(player, core);
        if (!homeView && (coreEntity == null || !coreEntity.identity().equals(identity))) return;
        SectSavedData data = SectSavedData.get(player.m_284548_());
        if (!homeView && !data.territoryAllowsBuild(player.m_9236_().m_46472_().m_135782_().toString(),
                core, player)) return;
        // Claims are packed chunk longs from whichever source matches the view kind; only the
        // focus chunk must be claimed, not the rest of the square.
        Set<Long> claims = new HashSet<>();
        for (long packed : homeView ? PalmAbodeService.territory(player)
                : data.constructionTerritory(player)) claims.add(packed);
        ChunkPos center = new ChunkPos(focus);
        if (!claims.contains(center.m_45588_())) return;
        View view = VIEWS.get(player.m_20148_());
        // Any change of player object, level, core or identity closes the old view and releases
        // its tickets before the new one is stored; if 16 other views remain, the request is
        // dropped.
        if (view == null || view.player != player || view.level != player.m_284548_()
                || !view.core.equals(core) || !view.identity.equals(identity)) {
            close(player);
            if (VIEWS.size() >= 16) return;
            view = new View(player, core, identity);
            VIEWS.put(player.m_20148_(), view);
        }
        // Each request pushes expiry 200 ticks past the current game time, so the client has to
        // re-request at least that often or tick closes the view.
        view.expires = view.level.m_46467_() + 200L;
        // Same focus as before: expiry is extended but the queue and tickets stay as they are.
        if (center.equals(view.center)) return;
        view.center = center;
        Set<ChunkPos> desired = new HashSet<>();
        for (int x = -RADIUS; x <= RADIUS; x++) for (int z = -RADIUS; z <= RADIUS; z++) {
            ChunkPos pos = new ChunkPos(center.f_45578_ + x, center.f_45579_ + z);
            desired.add(pos);
        }
        // Iterates a copy because held is changed inside the loop; chunks leaving the square lose
        // their ticket and their sent mark, so moving back sends them again.
        for (ChunkPos old : new HashSet<>(view.held)) if (!desired.contains(old)) {
            view.level.m_7726_().m_8438_(TICKET, old, 0, player.m_20148_());
            view.held.remove(old); view.sent.remove(old);
        }
        // Queue the chunks not yet sent, nearest to the focus first.
        view.waiting.clear();
        // Distance is Manhattan: for focus (10,10), chunk (11,10) scores 1 and (12,13) scores 5,
        // so (11,10) is queued first; ties keep the set's iteration order.
        ChunkPos target = center;
        desired.stream().filter(pos -> !viewSent(player, pos))
                .sorted(Comparator.comparingInt(pos ->
                        Math.abs(pos.f_45578_ - target.f_45578_) + Math.abs(pos.f_45579_ - target.f_45579_)))
                .forEach(view.waiting::add);
    }

    /**
     * Looks the view up by UUID again; within request the view has already been stored, so this
     * reads that view's sent set.
     */
    private static boolean viewSent(ServerPlayer player, ChunkPos pos) {
        View view = VIEWS.get(player.m_20148_());
        return view != null && view.sent.contains(pos);
    }

    /**
     * Does nothing when the player has no view.
     */
    public static void close(ServerPlayer player) {
        View view = VIEWS.remove(player.m_20148_());
        if (view != null) release(view);
    }

    /**
     * Only releases tickets; it leaves the sets alone and does not touch VIEWS, so callers remove
     * the view themselves.
     */
    private static void release(View view) {
        for (ChunkPos pos : view.held)
            view.level.m_7726_().m_8438_(TICKET, pos, 0, view.player.m_20148_());
    }

    /**
     * Releases every view's tickets before emptying the map, so no ticket outlives its view.
     */
    static void clear() {
        VIEWS.values().forEach(SectConstructionSurvey::release);
        VIEWS.clear();
    }

    /**
     * The 2,000,000 ns (2 ms) wall-clock budget is shared by all views; once it is spent, later
     * views are still checked and refreshed but send nothing in this call. The loop iterates a
     * copy because close removes entries from VIEWS.
     */
    static void tick() {
        long deadline = System.nanoTime() + 2_000_000L;
        for (View view : new ArrayList<>(VIEWS.values())) {
            ServerPlayer player = view.player;
            long now = view.level.m_46467_();
            boolean homeView = PalmAbodeService.valid(player, view.core, view.identity);
            SectStructureCoreBlockEntity core = homeView ? null : SectConstructionService.valid(player, view.core);
            // Closes the view on failed player-state checks, a change of level, a passed expiry,
            // or, for core views, a core, identity or build permission that no longer holds.
            if (player.m_9232_() || player.m_284548_() != view.level || !player.m_6084_() || now > view.expires
                    || (!homeView && (core == null || !view.identity.equals(core.identity())
                    || !SectSavedData.get(view.level).territoryAllowsBuild(
                            view.level.m_46472_().m_135782_().toString(), view.core, player)))) {
                close(player); continue;
            }
            // Every 40 game ticks each held chunk's ticket is added again so it does not lapse
            // under TICKET's 100-tick lifetime.
            if (now % 40L == 0L) {
                for (ChunkPos pos : view.held)
                    view.level.m_7726_().m_8387_(TICKET, pos, 0, player.m_20148_());
            }
            if (System.nanoTime() >= deadline || view.waiting.isEmpty()) continue;
            ChunkPos next = view.waiting.peek();
            // The ticket is added the first time the head chunk is tried, and a chunk only leaves
            // the queue once it is loaded, so an unloaded chunk blocks the queue and is retried on
            // later calls.
            if (view.held.add(next))
                view.level.m_7726_().m_8387_(TICKET, next, 0, player.m_20148_());
            LevelChunk chunk = view.level.m_7726_().m_7131_(next.f_45578_, next.f_45579_);
            if (chunk == null) continue;
            view.waiting.remove();
            view.sent.add(next);
            send(view, chunk);
        }
    }

    /**
     * Builds one tag holding the serialized sections, selected heightmaps, light data and the
     * VisualBlocks positions, then sends it only to the view's player; the buffer is reused for
     * the light bytes and is released in finally on every path.
     */
    private static void send(View view, LevelChunk chunk) {
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            for (LevelChunkSection section : chunk.m_7103_()) section.m_63011_(buffer);
            // A chunk whose section data exceeds 900,000 bytes is not sent, and it stays marked as
            // sent.
            if (buffer.readableBytes() > 900_000) return;
            byte[] sections = new byte[buffer.readableBytes()]; buffer.readBytes(sections);
            // Pos, Identity and Dimension tie the snapshot to the view's core and level, and X and
            // Z give the chunk coordinates.
            CompoundTag tag = new CompoundTag(); tag.m_128379_("Scene", true);
            tag.m_128356_("Pos", view.core.m_121878_());
            tag.m_128362_("Identity", view.identity);
            tag.m_128359_("Dimension", view.level.m_46472_().m_135782_().toString());
            tag.m_128405_("X", chunk.m_7697_().f_45578_); tag.m_128405_("Z", chunk.m_7697_().f_45579_);
            tag.m_128382_("Sections", sections); CompoundTag heights = new CompoundTag();
            // Only heightmap types for which m_64297_ is true are stored, each under its m_64294_
            // name.
            for (Map.Entry<Heightmap.Types, Heightmap> entry : chunk.m_6890_()) if (entry.getKey().m_64297_())
                heights.m_128388_(entry.getKey().m_64294_(), entry.getValue().m_64239_());
            tag.m_128365_("Heights", heights); buffer.clear();
            // Light is captured by writing a light-update packet for this chunk into the cleared
            // buffer and copying out its bytes.
            new ClientboundLightUpdatePacket(chunk.m_7697_(), view.level.m_7726_().m_7827_(), null, null)
                    .m_5779_(buffer);
            byte[] light = new byte[buffer.readableBytes()]; buffer.readBytes(light);
            tag.m_128382_("Lighting", light);
            // Keeps positions from m_62954_ whose block's registry id is in the minecraft
            // namespace, packed to longs.
            tag.m_128388_("VisualBlocks", chunk.m_62954_().keySet().stream()
                    .filter(pos -> BuiltInRegistries.f_256975_.m_7981_(
                            chunk.m_8055_(pos).m_60734_()).m_135827_().equals("minecraft"))
                    .mapToLong(BlockPos::m_121878_).toArray());
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> view.player),
                    new SectConstructionSnapshotPacket(tag));
        } finally { buffer.release(); }
    }
}
