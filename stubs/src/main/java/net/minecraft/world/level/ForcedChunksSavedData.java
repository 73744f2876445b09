// Stand-in for Minecraft's ForcedChunksSavedData (with Forge's additions): a level's forced chunks, including the
// mod-owned ones by entity and block owner, as saved in "chunks".
package net.minecraft.world.level;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.common.world.ForgeChunkManager;

public class ForcedChunksSavedData extends SavedData {
    /** The vanilla forced chunks (/forceload). */
    private final LongSet chunks = new LongOpenHashSet();
    private final ForgeChunkManager.TicketTracker<BlockPos> blockForcedChunks = new ForgeChunkManager.TicketTracker<>();
    private final ForgeChunkManager.TicketTracker<UUID> entityForcedChunks = new ForgeChunkManager.TicketTracker<>();

    /** load: reads "Forced" (vanilla forced chunks) and "ForgeForced" (mod-owned tickets). */
    public static ForcedChunksSavedData m_151483_(CompoundTag tag) {
        ForcedChunksSavedData data = new ForcedChunksSavedData();
        for (long chunk : tag.m_128467_("Forced")) {
            data.chunks.add(chunk);
        }
        ListTag mods = tag.m_128437_("ForgeForced", Tag.TAG_COMPOUND);
        for (int i = 0; i < mods.size(); i++) {
            CompoundTag mod = mods.m_128728_(i);
            // Entries are read for every mod id in this stub, whether or not that mod is present.
            // Forge's own reader keeps only the entries of loaded mods and drops the others with a
            // warning.
            String modId = mod.m_128461_("Mod");
            ListTag forced = mod.m_128437_("ModForced", Tag.TAG_COMPOUND);
            for (int j = 0; j < forced.size(); j++) {
                CompoundTag entry = forced.m_128728_(j);
                long chunk = entry.m_128454_("Chunk");
                readOwners(entry.m_128437_("Blocks", Tag.TAG_COMPOUND), modId, chunk, false, data.blockForcedChunks,
                        t -> NbtUtils.m_129239_((CompoundTag) t));
                readOwners(entry.m_128437_("TickingBlocks", Tag.TAG_COMPOUND), modId, chunk, true, data.blockForcedChunks,
                        t -> NbtUtils.m_129239_((CompoundTag) t));
                readOwners(entry.m_128437_("Entities", Tag.TAG_INT_ARRAY), modId, chunk, false, data.entityForcedChunks,
                        NbtUtils::m_129233_);
                readOwners(entry.m_128437_("TickingEntities", Tag.TAG_INT_ARRAY), modId, chunk, true, data.entityForcedChunks,
                        NbtUtils::m_129233_);
            }
        }
        return data;
    }

    private static <T extends Comparable<? super T>> void readOwners(ListTag list, String modId, long chunk, boolean ticking,
            ForgeChunkManager.TicketTracker<T> tracker, Function<Tag, T> reader) {
        for (Tag owner : list) {
            tracker.add(new ForgeChunkManager.TicketOwner<>(modId, reader.apply(owner)), chunk, ticking);
        }
    }

    public ForgeChunkManager.TicketTracker<BlockPos> getBlockForcedChunks() {
        return blockForcedChunks;
    }

    public ForgeChunkManager.TicketTracker<UUID> getEntityForcedChunks() {
        return entityForcedChunks;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128388_("Forced", chunks.toLongArray());
        Map<String, Map<Long, CompoundTag>> byMod = new LinkedHashMap<>();
        write(byMod, blockForcedChunks.getChunks(), "Blocks", p -> NbtUtils.m_129224_(p));
        write(byMod, blockForcedChunks.getTickingChunks(), "TickingBlocks", p -> NbtUtils.m_129224_(p));
        write(byMod, entityForcedChunks.getChunks(), "Entities", NbtUtils::m_129226_);
        write(byMod, entityForcedChunks.getTickingChunks(), "TickingEntities", NbtUtils::m_129226_);
        ListTag mods = new ListTag();
        byMod.forEach((modId, entries) -> {
            CompoundTag mod = new CompoundTag();
            mod.m_128359_("Mod", modId);
            ListTag forced = new ListTag();
            forced.addAll(entries.values());
            mod.m_128365_("ModForced", forced);
            mods.add(mod);
        });
        tag.m_128365_("ForgeForced", mods);
        return tag;
    }

    private static <T extends Comparable<? super T>> void write(Map<String, Map<Long, CompoundTag>> byMod,
            Map<ForgeChunkManager.TicketOwner<T>, LongSet> owners, String key, Function<T, Tag> writer) {
        owners.forEach((owner, set) -> set.forEach((long chunk) -> {
            CompoundTag entry = byMod.computeIfAbsent(owner.modId(), m -> new LinkedHashMap<>()).computeIfAbsent(chunk, c -> {
                CompoundTag fresh = new CompoundTag();
                fresh.m_128356_("Chunk", c);
                return fresh;
            });
            if (!entry.m_128441_(key)) {
                entry.m_128365_(key, new ListTag());
            }
            ((ListTag) entry.m_128423_(key)).add(writer.apply(owner.owner()));
        }));
    }
}
