/*
 * Records each valid village structure start the server sees as a DemonSiegeTarget and saves them
 * with the overworld's data. Starts are observed when chunks load and when find looks up a
 * position. find also requests short-lived tickets for up to two unloaded start chunks per call,
 * and observe releases such a ticket once it sees that start. covering then picks the nearest
 * matching village, so a lookup that misses can succeed on a later call once the ticket has loaded
 * the start chunk.
 */
package com.teldavo.cultivation.cultivation.siege;

import com.teldavo.cultivation.util.ChunkResidency;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.StructureTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class DemonSiegeVillages extends SavedData {
    private static final String DATA_ID = "teldavo_cultivation_demon_siege_villages";
    private static final int VILLAGE_MARGIN = 12;
    private static final int VILLAGE_VERTICAL_MARGIN = 48;
    private static final int MAX_START_REQUESTS = 2;
    private final Map<String, DemonSiegeTarget> villages = new LinkedHashMap<>();

    public static DemonSiegeVillages get(ServerLevel level) {
        // Stored once in the overworld's data storage, even for villages in other dimensions; each
        // key carries its dimension.
        return level.m_7654_().m_129783_().m_8895_().m_164861_(DemonSiegeVillages::load, DemonSiegeVillages::new, DATA_ID);
    }

    public boolean observe(ServerLevel level, @Nullable StructureStart start) {
        // Runs only on the server thread, and only for valid starts of structures that isVillage
        // accepts.
        if (!level.m_7654_().m_18695_() || start == null || !start.m_73603_() || !isVillage(level, start.m_226861_()))
            return false;
        String dimension = level.m_46472_().m_135782_().toString();
        // Keyed by the start chunk, so observing the same start again replaces the entry rather
        // than duplicating it.
        String key = "village:" + dimension + ":" + start.m_163625_().m_45588_();
        BoundingBox box = start.m_73601_();
        BlockPos center = box.m_162394_();
        // Widens the inclusive structure box by 12 blocks sideways and 48 vertically, with +1 on
        // each max to cover the last block. Example: x 100..139 becomes 88..152, a width of 64.
        AABB bounds = new AABB(box.m_162395_() - VILLAGE_MARGIN, box.m_162396_() - VILLAGE_VERTICAL_MARGIN,
                box.m_162398_() - VILLAGE_MARGIN, box.m_162399_() + VILLAGE_MARGIN + 1,
                box.m_162400_() + VILLAGE_VERTICAL_MARGIN + 1, box.m_162401_() + VILLAGE_MARGIN + 1);
        // Radius is half the larger horizontal size, rounded up: widths of 64 and 54 give 32.
        int radius = (int) Math.ceil(Math.max(bounds.m_82362_(), bounds.m_82385_()) / 2.0);
        DemonSiegeTarget target = new DemonSiegeTarget(key,
                Component.Serializer.m_130703_(Component.m_237115_("siege.teldavo_cultivation.village")),
                dimension, center, radius, bounds);
        // Record equality compares every field, so the data is marked dirty only when the target
        // is new or its shape changed.
        boolean changed = !target.equals(villages.put(key, target));
        if (changed) m_77762_();
        // Drops any wake ticket that find requested for this start chunk, whether or not anything
        // changed.
        DemonSiegeTickets.release(level.m_7654_(), wakeKey(level, start.m_163625_()));
        return changed;
    }

    private static boolean isVillage(ServerLevel level, Structure structure) {
        return level.m_9598_().m_175515_(Registries.f_256944_).m_263177_(structure)
                .m_203656_(StructureTags.f_215889_);
    }


    /** Returns the village covering a position, observing village starts referenced by the visitor's chunk
     *  and requesting tickets for a few start chunks that are not loaded yet. */
    @Nullable public static DemonSiegeTarget find(ServerLevel level, BlockPos visitor) {
        DemonSiegeVillages data = get(level);
        // Known villages are checked first, so the chunk scan runs only on a miss.
        DemonSiegeTarget known = data.covering(level, visitor);
        if (known != null) return known;
        LevelChunk chunk = ChunkResidency.residentChunk(level, visitor);
        if (chunk == null) return null;
        // Starts located in the visitor's own chunk are observed directly.
        for (StructureStart start : chunk.m_6633_().values()) data.observe(level, start);
        int requests = 0;
        // References point to start chunks elsewhere. Loaded ones are read now without loading
        // anything, and only the first two unloaded ones in each call get a ticket.
        for (Map.Entry<Structure, LongSet> entry : chunk.m_62769_().entrySet()) {
            if (!isVillage(level, entry.getKey())) continue;
            for (long packed : entry.getValue()) {
                ChunkPos pos = new ChunkPos(packed);
                LevelChunk startChunk = level.m_7726_().m_7131_(pos.f_45578_, pos.f_45579_);
                if (startChunk != null) data.observe(level, startChunk.m_213652_(entry.getKey()));
                else if (requests++ < MAX_START_REQUESTS)
                    DemonSiegeTickets.request(level, pos, wakeKey(level, pos));
            }
        }
        return data.covering(level, visitor);
    }

    /**
     * Among villages in this dimension that contain the position, the one whose center is nearest
     * by squared distance wins, and key order breaks ties.
     */
    @Nullable private DemonSiegeTarget covering(ServerLevel level, BlockPos visitor) {
        String dimension = level.m_46472_().m_135782_().toString();
        Vec3 at = Vec3.m_82539_(visitor);
        return villages.values().stream().filter(target -> target.dimension().equals(dimension) && target.contains(at))
                .min(Comparator.comparingDouble((DemonSiegeTarget target) -> target.center().m_123331_(visitor))
                        .thenComparing(DemonSiegeTarget::key)).orElse(null);
    }

    private static String wakeKey(ServerLevel level, ChunkPos chunk) {
        return "siege_village:" + level.m_46472_().m_135782_() + ":" + chunk.m_45588_();
    }

    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !(event.getChunk() instanceof LevelChunk chunk)
                || !level.m_7654_().m_18695_()) return;
        DemonSiegeVillages data = get(level);
        // Each valid village start in the loaded chunk is observed, which also releases the wake
        // ticket for that start chunk.
        for (StructureStart start : chunk.m_6633_().values()) data.observe(level, start);
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag rows = new ListTag();
        villages.values().forEach(target -> rows.add(target.save()));
        tag.m_128365_("Villages", rows);
        return tag;
    }

    public static DemonSiegeVillages load(CompoundTag tag) {
        DemonSiegeVillages data = new DemonSiegeVillages();
        for (Tag value : tag.m_128437_("Villages", 10)) {
            DemonSiegeTarget target = DemonSiegeTarget.load((CompoundTag) value);
            // Only keys with the village prefix are kept, and records that load rejects are
            // dropped without notice.
            if (target != null && target.key().startsWith("village:")) data.villages.put(target.key(), target);
        }
        return data;
    }
}
