/*
 * Keeps a persistent address book of paired gates in overworld saved data, holding one Address per
 * pair ID and side, where the side is 0 or 1. claim fills a side only when it is empty or already
 * holds an equal address, peer reads the opposite side, and release frees a side only for the gate
 * that holds it. Entries round-trip through NBT as a Pairs list, and a failed file write leaves
 * the data dirty.
 */
package com.teldavo.cultivation.realmgate;

import com.mojang.logging.LogUtils;
import com.teldavo.cultivation.util.AtomicSavedDataFile;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * 按配对 ID 与侧别保存双侧闸门的维度、坐标和闸门身份。
 */
public final class RealmGateIndex extends SavedData {
    /**
     * Equality covers world, position and gate ID, and claim relies on it.
     */
    public record Address(ResourceKey<Level> world, BlockPos pos, UUID gate) {
        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128359_("World", world.m_135782_().toString());
            tag.m_128356_("Pos", pos.m_121878_());
            tag.m_128362_("Gate", gate);
            return tag;
        }

        public static Address read(CompoundTag tag) {
            ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_("World"));
            // Returns null when the world string does not parse or the Gate UUID is absent; load
            // skips such entries.
            return id != null && tag.m_128403_("Gate") ? new Address(
                    ResourceKey.m_135785_(Registries.f_256858_, id),
                    BlockPos.m_122022_(tag.m_128454_("Pos")),
                    tag.m_128342_("Gate")) : null;
        }
    }

    private final Map<String, Address> pairs = new HashMap<>();

    public static RealmGateIndex get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
                RealmGateIndex::load, RealmGateIndex::new, "teldavo_realm_gates186");
    }

    private static String key(UUID pair, int side) {
        // For example, pair U and side 1 give "U:1".
        return pair + ":" + side;
    }

    public Address peer(UUID pair, int side) {
        // 1 - side picks the opposite side: 0 reads side 1 and 1 reads side 0; the result is null
        // until the peer has claimed.
        return pairs.get(key(pair, 1 - side));
    }

    public boolean claim(UUID pair, int side, Address address) {
        if (side < 0 || side > 1) {
            return false;
        }
        String current = key(pair, side);
        Address occupied = pairs.get(current);
        // A different address already holds this side and is not overwritten.
        if (occupied != null && !occupied.equals(address)) {
            return false;
        }
        // Re-claiming with an equal address succeeds without marking dirty.
        if (occupied == null) {
            pairs.put(current, address);
            m_77762_();
        }
        return true;
    }

    public void release(UUID pair, int side, UUID gate) {
        String current = key(pair, side);
        Address address = pairs.get(current);
        // Only the holder's gate ID can release, so a stale gate cannot free a side that another
        // gate has taken.
        if (address != null && address.gate.equals(gate)) {
            pairs.remove(current);
            m_77762_();
        }
    }

    private static RealmGateIndex load(CompoundTag root) {
        RealmGateIndex index = new RealmGateIndex();
        for (Tag item : root.m_128437_("Pairs", 10)) {
            CompoundTag tag = (CompoundTag) item;
            Address address = Address.read(tag);
            if (address != null) {
                index.pairs.put(tag.m_128461_("Key"), address);
            }
        }
        return index;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag root) {
        ListTag list = new ListTag();
        pairs.forEach((key, value) -> {
            CompoundTag tag = value.save();
            tag.m_128359_("Key", key);
            list.add(tag);
        });
        root.m_128365_("Pairs", list);
        return root;
    }

    @Override
    public void m_77757_(File file) {
        // Nothing is written while clean.
        if (!m_77764_()) {
            return;
        }
        try {
            AtomicSavedDataFile.write(this, file);
            // Dirty is cleared only after a successful write; on failure it stays set, so a later
            // save tries again.
            m_77760_(false);
        } catch (IOException exception) {
            LogUtils.getLogger().error("Unable to save realm gate address book", exception);
        }
    }
}
