/*
 * Registers generated structures in per-level saved data as their chunks load. Each structure
 * start on a loaded chunk is checked: rogue cave types become a CaveRecord in RogueCaveSavedData,
 * and the Xuanting suanni lair type becomes a lair entry in XuantingArenaSavedData. Both keys come
 * from RogueCaveKeys.caveKey with the level's dimension and the start. The register methods are
 * public and return whether a new entry was added.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.registry.ModStructures;
import com.teldavo.cultivation.worldgen.RogueCaveSavedData;
import com.teldavo.cultivation.worldgen.XuantingArenaSavedData;
import com.teldavo.cultivation.worldgen.beast.XuantingLairPiece;
import com.teldavo.cultivation.worldgen.rogue.RogueCaveKeys;
import com.teldavo.cultivation.worldgen.rogue.RogueCavePiece;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class RogueCaveDiscoveryHandler {
    private RogueCaveDiscoveryHandler() {
    }

    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        // Only server levels and full LevelChunk instances carry the structure starts this needs.
        if (!(event.getLevel() instanceof ServerLevel level) || !(event.getChunk() instanceof LevelChunk chunk)) {
            return;
        }
        if (!level.m_7654_().m_18695_()) {
            return;
        }
        // A chunk holds starts only for structures that begin in it, so most loads stop at the
        // empty check.
        Map<Structure, StructureStart> starts = chunk.m_6633_();
        if (starts.isEmpty()) {
            return;
        }
        for (Map.Entry<Structure, StructureStart> entry : starts.entrySet()) {
            // A structure is tested as a rogue cave first, so a type matching both tests would be
            // registered only as a cave.
            if (isRogueCaveStructure(entry.getKey())) {
                register(level, entry.getValue());
            } else if (isXuantingLair(entry.getKey())) {
                registerLair(level, entry.getValue());
            }
        }
    }

    public static boolean isXuantingLair(Structure structure) {
        return structure != null
                && structure.m_213658_() == ModStructures.XUANTING_SUANNI_LAIR.get();
    }

    /**
     * Registers the lair from the first XuantingLairPiece in the start and returns the saved
     * data's answer; it returns false for a null or failing start, or one with no lair piece.
     */
    public static boolean registerLair(ServerLevel level, StructureStart start) {
        if (start == null || !start.m_73603_()) {
            return false;
        }
        for (StructurePiece piece : start.m_73602_()) {
            if (piece instanceof XuantingLairPiece lair) {
                long key = RogueCaveKeys.caveKey(level.m_46472_(), start.m_163625_());
                return XuantingArenaSavedData.get(level).registerLair(
                        key,
                        level.m_46472_().m_135782_().toString(),
                        lair.arenaAnchor(),
                        lair.bossSpawn(),
                        26,
                        lair.facingYaw());
            }
        }
        return false;
    }

    /**
     * Three structure types count as rogue caves: ROGUE_CAVE, HILLSIDE_ROGUE_CAVE and
     * XUANYUAN_CAVERN.
     */
    public static boolean isRogueCaveStructure(Structure structure) {
        if (structure == null) {
            return false;
        }
        StructureType<?> type = structure.m_213658_();
        return type == ModStructures.ROGUE_CAVE.get()
                || type == ModStructures.HILLSIDE_ROGUE_CAVE.get()
                || type == ModStructures.XUANYUAN_CAVERN.get();
    }

    /**
     * Builds a fresh CaveRecord from the first RogueCavePiece and adds it only if the key is free;
     * it returns true only when a record was added.
     */
    public static boolean register(ServerLevel level, StructureStart start) {
        if (start == null || !start.m_73603_()) {
            return false;
        }
        for (StructurePiece piece : start.m_73602_()) {
            if (piece instanceof RogueCavePiece cave) {
                long caveKey = RogueCaveKeys.caveKey(level.m_46472_(), start.m_163625_());
                RogueCaveSavedData data = RogueCaveSavedData.get(level);
                // Chunks load again and again, so an existing key returns early before any record
                // is built.
                if (data.peek(caveKey) != null) {
                    return false;
                }
                RogueCaveSavedData.CaveRecord record = RogueCaveSavedData.CaveRecord.fresh(
                        caveKey,
                        level.m_46472_().m_135782_().toString(),
                        cave.m_73547_(),
                        cave.templateId(),
                        cave.ruined(),
                        cave.cushionPos().orElse(null),
                        cave.platePos().orElse(null),
                        cave.formationBlockPositions());
                return data.registerIfAbsent(record);
            }
        }
        return false;
    }
}
