/*
 * Keeps a client-side cache of chunks sent by the server for one construction survey, keyed by
 * packed chunk position and tied to one client level, core position and identity. begin starts or
 * continues a survey, and while one of the two construction screens stays open the client tick
 * sends a "survey" request for the focus position every 15 game ticks. receive checks each reply
 * against the current scene, rebuilds a LevelChunk from its section bytes, height data and listed
 * blocks, applies the sent lighting and evicts the farthest chunk once more than 144 are held.
 * close tells the server the survey ended, clears all state and releases every cached chunk
 * through release.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.client.screen.ConstructionPlacementScreen;
import com.teldavo.cultivation.client.screen.SectConstructionScreen;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.SectConstructionActionPacket;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket;
import net.minecraft.network.protocol.game.ClientboundLightUpdatePacket;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(value = Dist.CLIENT, modid = "teldavo_cultivation")
public final class ConstructionScene {
    /**
     * Held apart from the level's own chunk storage; chunk() serves entries from here only while
     * the requested level is the scene's level.
     */
    private static final Map<Long, LevelChunk> CHUNKS = new ConcurrentHashMap<>();
    private static volatile ClientLevel level;
    private static BlockPos core;
    private static BlockPos focus;
    private static UUID identity;
    private static long revision;
    private static long nextRequest;

    /**
     * Only a change of level, core position or identity drops the cache; a new tag for the same
     * scene keeps its chunks and just updates revision and site.
     */
    public static void begin(CompoundTag tag) {
        var minecraft = Minecraft.m_91087_();
        var nextCore = BlockPos.m_122022_(tag.m_128454_("Pos"));
        if (level != minecraft.f_91073_ || !nextCore.equals(core)
                || !tag.m_128342_("Identity").equals(identity))
            close();
        level = minecraft.f_91073_;
        core = nextCore;
        identity = tag.m_128342_("Identity");
        revision = tag.m_128454_("Revision");
        focus = BlockPos.m_122022_(tag.m_128454_("Site"));
        // Zero makes the next END tick send a survey request at once, whatever the game time.
        nextRequest = 0L;
    }

    public static void focus(BlockPos pos) {
        focus = pos;
    }

    /**
     * Returns null for any other level, so a stale level reference never reads this cache.
     */
    public static LevelChunk chunk(ClientLevel requested, int x, int z) {
        return requested == level ? CHUNKS.get(ChunkPos.m_45589_(x, z)) : null;
    }

    public static int cachedChunks() {
        return CHUNKS.size();
    }

    public static void receive(CompoundTag tag) {
        var minecraft = Minecraft.m_91087_();
        // Replies are dropped unless the level, identity, core position and dimension name all
        // match the current scene; a tag without "Identity" is rejected before the equality check
        // runs.
        if (level == null || minecraft.f_91073_ != level || core == null
                || !tag.m_128403_("Identity")
                || !identity.equals(tag.m_128342_("Identity"))
                || tag.m_128454_("Pos") != core.m_121878_()
                || !level.m_46472_().m_135782_().toString()
                        .equals(tag.m_128461_("Dimension"))) return;
        var position = new ChunkPos(tag.m_128451_("X"), tag.m_128451_("Z"));
        var chunk = new LevelChunk(level, position);
        // The wrapped buffer is released in the finally even if reading the sections throws.
        var data = new FriendlyByteBuf(Unpooled.wrappedBuffer(
                tag.m_128463_("Sections")));
        try {
            chunk.m_187971_(data, tag.m_128469_("Heights"), code -> {});
        } finally {
            data.release();
        }
        // Positions in "VisualBlocks" that fall in another chunk are skipped, so one list can be
        // shared by several chunk tags.
        for (long packed : tag.m_128467_("VisualBlocks")) {
            var block = BlockPos.m_122022_(packed);
            if (new ChunkPos(block).equals(position))
                chunk.m_5685_(block, LevelChunk.EntityCreationType.IMMEDIATE);
        }
        // A second reply for the same chunk replaces the first, and the old chunk goes through
        // release.
        var previous = CHUNKS.put(position.m_45588_(), chunk);
        if (previous != null) release(previous);
        level.m_171649_(position);

        var light = new FriendlyByteBuf(Unpooled.wrappedBuffer(
                tag.m_128463_("Lighting")));
        try {
            minecraft.m_91403_().m_183514_(
                    new ClientboundLightUpdatePacket(light));
        } finally {
            light.release();
        }
        // Runs once for every y value between the level's two bounds, for this chunk's x and z.
        for (int y = level.m_151560_(); y < level.m_151561_(); y++)
            minecraft.f_91060_.m_109770_(position.f_45578_, y, position.f_45579_);
        // Over the cache limit, drop the chunk farthest from the focus.
        if (CHUNKS.size() > 12 * 12 && focus != null)
            CHUNKS.keySet().stream().max(Comparator.comparingLong(key -> {
                // With focus at block (40, y, -20), the focus chunk is (2, -2); a cached chunk at
                // (10, -2) scores 64 and one at (3, 0) scores 5, so (10, -2) is the one dropped.
                // Only one chunk is evicted per reply, and none while focus is null.
                long dx = ChunkPos.m_45592_(key) - (focus.m_123341_() >> 4);
                long dz = ChunkPos.m_45602_(key) - (focus.m_123343_() >> 4);
                return dx * dx + dz * dz;
            })).ifPresent(key -> {
                var removed = CHUNKS.remove(key);
                if (removed != null) release(removed);
            });
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Does nothing until begin has set a level, so ticks with no scene are free.
        if (event.phase != TickEvent.Phase.END || level == null) return;
        var minecraft = Minecraft.m_91087_();
        // Any failed check, including a screen other than the two construction screens, ends the
        // whole survey through close().
        if (minecraft.f_91073_ != level || minecraft.f_91074_ == null
                || !minecraft.f_91074_.m_6084_()
                || !(minecraft.f_91080_
                        instanceof ConstructionPlacementScreen
                        || minecraft.f_91080_
                                instanceof SectConstructionScreen)) {
            close();
            return;
        }
        long now = level.m_46467_();
        if (focus != null && now >= nextRequest) {
            // Game time 1000 sends a request and sets the next one to 1015.
            nextRequest = now + 15L;
            ModNetwork.CHANNEL.sendToServer(new SectConstructionActionPacket(
                    core, identity, revision, "survey",
                    Long.toString(focus.m_121878_()), UUID.randomUUID()));
        }
    }

    /**
     * If the level's chunk source returns a chunk for this position, release stops after its first
     * call and leaves the level's chunk, forget packet and lighting alone; only otherwise does it
     * tear these down.
     */
    private static void release(LevelChunk chunk) {
        chunk.m_187957_();
        var owner = (ClientLevel) chunk.m_62953_();
        var position = chunk.m_7697_();
        if (owner.m_7726_().m_7587_(
                position.f_45578_, position.f_45579_,
                ChunkStatus.f_62326_, false)
                != null) return;
        owner.m_104665_(chunk);
        var minecraft = Minecraft.m_91087_();
        // The forget packet is handled only when the chunk's level is still the client's current
        // level and a connection exists.
        if (minecraft.f_91073_ == owner && minecraft.m_91403_() != null)
            minecraft.m_91403_().m_5729_(new ClientboundForgetLevelChunkPacket(
                    position.f_45578_, position.f_45579_));
        var lighting = owner.m_7726_().m_7827_();
        lighting.m_9335_(position, false);
        // Each y between the level's two bounds is passed to the light engine for this column,
        // then every light layer of each y between the light engine's bounds is given null data.
        for (int y = owner.m_151560_(); y < owner.m_151561_(); y++)
            lighting.m_6191_(SectionPos.m_123196_(position, y), true);
        for (int y = lighting.m_164447_(); y < lighting.m_164448_(); y++)
            for (var layer : LightLayer.values())
                lighting.m_284126_(layer, SectionPos.m_123196_(position, y), null);
    }

    public static void close() {
        var minecraft = Minecraft.m_91087_();
        // No packet is sent when there is no scene, no connection, or the client has already moved
        // to another level.
        if (core != null && minecraft.m_91403_() != null
                && minecraft.f_91073_ == level)
            ModNetwork.CHANNEL.sendToServer(new SectConstructionActionPacket(
                    core, identity, revision, "survey_close", "", UUID.randomUUID()));
        // Copying the values and clearing the map before releasing means chunk() already finds
        // nothing while release runs.
        var released = new ArrayList<>(CHUNKS.values());
        CHUNKS.clear();
        level = null;
        core = null;
        focus = null;
        identity = null;
        released.forEach(ConstructionScene::release);
        // Calls the level renderer once at the end, and only while a client level exists.
        if (minecraft.f_91073_ != null)
            minecraft.f_91060_.m_109818_();
    }
}
