/*
 * Lays out and populates the islands of a floating sect from the island tags stored on its sect
 * record. registerBuildings turns each island's kind into a rectangular building footprint in
 * world coordinates and records it in the sect data. initialize runs against a live level: it
 * configures the formation core and sets up the mine tools and warehouse storage once each. It
 * then registers warehouse containers and, for each island whose dock is loaded, spawns members
 * through admit and template entities through decorate. Progress is kept as boolean flags in the
 * record's floatingIsland tag, set only after a step succeeds, with the data marked dirty each
 * time, so a later call resumes what unloaded chunks stopped.
 */
package com.teldavo.cultivation.worldgen.floating;

import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.util.ChunkResidency;
import com.teldavo.cultivation.worldgen.SectSettlementFeature;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.HangingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.Vec3;

public final class SkySectPopulation {
    private SkySectPopulation() {
    }

    /**
     * Records one footprint per island: span is the extent along the island's local x and depth
     * along its local z, both centred in the kind's width and length, with z shifted by one.
     */
    public static void registerBuildings(SectSavedData data, SectSavedData.SectRecord record) {
        for (CompoundTag island : SkySectPlan.islands(record.floatingIsland)) {
            SkyIslandKind kind = SkyIslandKind.kind(island);
            // DANGONG islands get no building here, and initialize gives them no members or
            // decoration either.
            if (kind == SkyIslandKind.DANGONG) {
                continue;
            }
            int span = switch (kind) {
                case MASTER, PROTECTION, MINE -> 27;
                case GARDEN -> 25;
                case WAREHOUSE -> 19;
                case GATE -> 9;
                case SMALL_HOUSE -> 11;
                default -> 13;
            };
            int depth = kind == SkyIslandKind.GARDEN ? 29
                    : kind == SkyIslandKind.MINE ? 27
                    : kind == SkyIslandKind.MASTER ? 24
                    : kind == SkyIslandKind.GATE ? 33
                    : kind == SkyIslandKind.PROTECTION ? 27
                    : kind == SkyIslandKind.WAREHOUSE ? 15
                    : kind == SkyIslandKind.SMALL_HOUSE || kind == SkyIslandKind.MEDIUM_HOUSE ? 11 : 13;
            // Integer division centres the box, and any odd leftover block falls on the high side:
            // a width of 30 with span 27 gives minX 1, which covers 1..27 and leaves 2 blocks
            // beyond.
            int minX = (kind.width - span) / 2;
            int minZ = (kind.length - depth) / 2 + 1;
            // Both opposite corners are transformed because the island's rotation can swap or flip
            // axes, so min and absolute difference plus one rebuild an axis-aligned box at any
            // rotation; y comes from the first corner since both share the ground level.
            BlockPos a = SkyIslandKind.world(island, new BlockPos(minX, kind.ground, minZ));
            BlockPos c = SkyIslandKind.world(island, new BlockPos(minX + span - 1, kind.ground, minZ + depth - 1));
            data.registerBuilding(record.id, kind.building, new BlockPos(Math.min(a.m_123341_(), c.m_123341_()),
                    a.m_123342_(), Math.min(a.m_123343_(), c.m_123343_())), Math.abs(a.m_123341_() - c.m_123341_()) + 1,
                    Math.abs(a.m_123343_() - c.m_123343_()) + 1);
        }
    }

    public static void initialize(ServerLevel level, SectSavedData.SectRecord record) {
        SectSavedData data = SectSavedData.get(level);
        CompoundTag saved = record.floatingIsland;
        // The core is configured only when the centre chunk is loaded and its block entity is a
        // formation core plate; otherwise this part waits for a later call.
        if (ChunkResidency.isResident(level, record.center)
                && level.m_7702_(record.center) instanceof FormationCorePlateBlockEntity core) {
            FloatingSectRuntime.configureCore(level, record, core);
        }
        // When the plan reports itself as original, the older population routine also runs, again
        // only with the centre loaded.
        if (SkySectPlan.original(saved) && ChunkResidency.isResident(level, record.center)) {
            FloatingSectPopulation.initialize(level, record);
        }
        // At most three new members are admitted per call, across all islands.
        int count = 0;
        // index advances for every island, including skipped ones, so siteIndex matches the
        // island's list position and the per-island keys stay stable from call to call.
        int index = 0;
        for (CompoundTag island : SkySectPlan.islands(saved)) {
            int siteIndex = index++;
            SkyIslandKind kind = SkyIslandKind.kind(island);
            // An island whose dock chunk is not loaded is skipped whole for this call, leaving its
            // flags unset for a later one.
            if (kind == SkyIslandKind.DANGONG || !ChunkResidency.isResident(level, SkyIslandKind.dock(island))) {
                continue;
            }
            // The template and settings rebuild the generation placement (rotation from the stored
            // name, pivot from the kind), so template positions map onto the blocks actually
            // placed.
            StructureTemplate template = level.m_215082_().m_230359_(kind.template());
            StructurePlaceSettings settings = new StructurePlaceSettings()
                    .m_74379_(Rotation.valueOf(island.m_128461_("Rotation")))
                    .m_74385_(kind.pivot());
            // One-time mine setup: the flag is set only when both positions are loaded and
            // initializeMiningTools returns true, so a failure is retried on the next call.
            if (kind == SkyIslandKind.MINE && !saved.m_128471_("MineToolsInitialized")) {
                BlockPos marker = SkyIslandKind.world(island, new BlockPos(18, 30, 19));
                BlockPos furnace = SkyIslandKind.world(island, new BlockPos(21, 30, 22));
                if (ChunkResidency.isResident(level, marker) && ChunkResidency.isResident(level, furnace)
                        && SectSettlementFeature.initializeMiningTools(level, marker, furnace, settings.m_74404_())) {
                    saved.m_128379_("MineToolsInitialized", true);
                    data.m_77762_();
                }
            }
            // One-time storage setup: the plate at the warehouse centre is linked to the position
            // beside it, and the flag is set only if that configuration returns true.
            if (kind == SkyIslandKind.WAREHOUSE && !saved.m_128471_("StorageInitialized")) {
                BlockPos center = SkyIslandKind.world(island, new BlockPos(20, 28, 20));
                BlockPos nearby = SkyIslandKind.world(island, new BlockPos(20, 28, 21));
                if (ChunkResidency.isResident(level, center) && ChunkResidency.isResident(level, nearby)
                        && level.m_7702_(center) instanceof FormationCorePlateBlockEntity plate
                        && plate.configureGeneratedSectArray(record.name, List.of(nearby), 11)) {
                    saved.m_128379_("StorageInitialized", true);
                    data.m_77762_();
                }
            }
            // Not gated by any flag, so this runs on every call: each template position of the two
            // listed container blocks is registered if loaded and still holding that block.
            if (kind == SkyIslandKind.WAREHOUSE) {
                for (Block container : List.of(Blocks.f_50087_, Blocks.f_50618_)) {
                    for (StructureTemplate.StructureBlockInfo block : template.m_74603_(BlockPos.m_122022_(island.m_128454_("Origin")), settings, container)) {
                        if (ChunkResidency.isResident(level, block.f_74675_()) && level.m_8055_(block.f_74675_()).m_60713_(container)) {
                            data.registerTreasuryContainer(record.id, block.f_74675_());
                        }
                    }
                }
            }
            // 3 - count is the budget left; admit returns how many it spawned, so later islands
            // get less and may get none.
            count += admit(level, record, island, siteIndex, template, settings, 3 - count);
            // Decoration has no budget and runs for every processed island.
            decorate(level, record, island, siteIndex, template);
        }
    }

    /**
     * Walks the role slots for this island, keyed SkyMember<island>_<slot>, and stops once created
     * reaches remaining; it returns the number spawned, and slots skipped for any reason are
     * retried on later calls.
     */
    private static int admit(ServerLevel level, SectSavedData.SectRecord record, CompoundTag island, int islandIndex,
                             StructureTemplate template, StructurePlaceSettings settings, int remaining) {
        SectSavedData data = SectSavedData.get(level);
        CompoundTag saved = record.floatingIsland;
        SkyIslandKind kind = SkyIslandKind.kind(island);
        int created = 0;
        // The cushion positions in the placed template are the seats members are assigned to.
        List<StructureTemplate.StructureBlockInfo> pads = template.m_74603_(BlockPos.m_122022_(island.m_128454_("Origin")), settings, ModBlocks.CUSHION.get());
        SectRole[] roles = roles(kind);
        for (int i = 0; i < roles.length && created < remaining; i++) {
            String key = "SkyMember" + islandIndex + "_" + i;
            if (saved.m_128471_(key)) {
                continue;
            }
            // Without cushions the slots form a two-wide grid from the dock (slot 3 gives offset
            // 1,0,1); with cushions they cycle through them, so slot 4 with 3 pads uses the second
            // pad.
            BlockPos pad = pads.isEmpty() ? SkyIslandKind.dock(island).m_7918_(i % 2, 0, i / 2) : pads.get(i % pads.size()).f_74675_();
            if (!ChunkResidency.isResident(level, pad)) {
                continue;
            }
            // The identity comes from the record and slot key, and it decides whether the slot is
            // already occupied.
            UUID identity = FloatingSectPopulation.identity(record, key);
            // If the roster knows this identity in any state but UNKNOWN, or an entity with this
            // UUID exists in any level, the slot is marked done without spawning, so a dead or
            // away member is not duplicated.
            if (SectSavedData.resolveNpcRosterLifeState(level.m_7654_(), record.id, identity)
                    != SectSavedData.NpcRosterLifeState.UNKNOWN
                    || SectSavedData.isEntityUuidKnownAcrossLevels(level.m_7654_(), identity)) {
                saved.m_128379_(key, true);
                data.m_77762_();
                continue;
            }
            // With no free seat near the pad the slot stays open for a later call.
            BlockPos spawn = FloatingSectPopulation.freeSeat(level, pad);
            if (spawn == null) {
                continue;
            }
            // XOR of the sect seed with the identity's low bits gives each member its own seed.
            WanderingCultivatorEntity member = SectSettlementFeature.spawnFloatingSectMember(
                    level, saved.m_128454_("Seed") ^ identity.getLeastSignificantBits(),
                    record, roles[i], spawn, pad, identity);
            if (member == null) {
                continue;
            }
            // The home island index, gate duty and packed dock position are stored on the member
            // for its later behaviour.
            member.getPersistentData().m_128405_("SkyHome", islandIndex);
            member.getPersistentData().m_128379_("SkyGateDuty", kind == SkyIslandKind.GATE);
            member.getPersistentData().m_128356_("SkyHomeDock", SkyIslandKind.dock(island).m_121878_());
            saved.m_128379_(key, true);
            data.m_77762_();
            created++;
        }
        return created;
    }

    /**
     * Respawns the template's stored entities at their world positions, one key per entity plus
     * one key for the whole island; the whole-island key is set only when every entity position
     * was loaded and each entity was either spawned or already existed.
     */
    private static void decorate(ServerLevel level, SectSavedData.SectRecord record, CompoundTag island,
                                 int islandIndex, StructureTemplate template) {
        SectSavedData data = SectSavedData.get(level);
        CompoundTag saved = record.floatingIsland;
        SkyIslandKind kind = SkyIslandKind.kind(island);
        String allKey = "SkyDecor" + islandIndex;
        if (saved.m_128471_(allKey)) {
            return;
        }
        boolean complete = true;
        // The template is written to NBT to read its entity list: list type 10 holds compounds,
        // "pos" type 6 holds doubles and "blockPos" type 3 holds ints.
        ListTag entities = template.m_74618_(new CompoundTag()).m_128437_("entities", 10);
        for (int i = 0; i < entities.size(); i++) {
            CompoundTag stored = entities.m_128728_(i);
            ListTag positionTag = stored.m_128437_("pos", 6);
            // The local position is rotated about the kind's pivot with no mirror and then offset
            // by the island origin, matching the block placement.
            Vec3 position = StructureTemplate.m_74578_(new Vec3(positionTag.m_128772_(0), positionTag.m_128772_(1),
                    positionTag.m_128772_(2)), Mirror.NONE, Rotation.valueOf(island.m_128461_("Rotation")), kind.pivot())
                    .m_82549_(Vec3.m_82528_(BlockPos.m_122022_(island.m_128454_("Origin"))));
            // An unloaded position keeps the island incomplete, so the whole-island key stays
            // unset and this entity is revisited.
            if (!ChunkResidency.isResident(level, BlockPos.m_274446_(position))) {
                complete = false;
                continue;
            }
            String key = allKey + "_" + i;
            if (saved.m_128471_(key)) {
                continue;
            }
            UUID identity = FloatingSectPopulation.identity(record, key);
            if (SectSavedData.isEntityUuidKnownAcrossLevels(level.m_7654_(), identity)) {
                saved.m_128379_(key, true);
                data.m_77762_();
                continue;
            }
            // The stored tag is copied so the template's own data is not changed by the edits
            // below.
            CompoundTag entityTag = stored.m_128469_("nbt").m_6426_();
            entityTag.m_128362_("UUID", identity);
            ListTag pos = new ListTag();
            pos.add(DoubleTag.m_128500_(position.f_82479_));
            pos.add(DoubleTag.m_128500_(position.f_82480_));
            pos.add(DoubleTag.m_128500_(position.f_82481_));
            entityTag.m_128365_("Pos", pos);
            // The attachment block is transformed like blocks are and written as TileX/Y/Z, the
            // fields hanging entities read for what they hang on.
            BlockPos local = new BlockPos(stored.m_128437_("blockPos", 3).m_128763_(0),
                    stored.m_128437_("blockPos", 3).m_128763_(1), stored.m_128437_("blockPos", 3).m_128763_(2));
            BlockPos attach = SkyIslandKind.world(island, local);
            entityTag.m_128405_("TileX", attach.m_123341_());
            entityTag.m_128405_("TileY", attach.m_123342_());
            entityTag.m_128405_("TileZ", attach.m_123343_());
            Rotation rotation = Rotation.valueOf(island.m_128461_("Rotation"));
            // A stored facing is turned by the island rotation, so an item facing north in the
            // template faces east under a clockwise 90 rotation.
            if (entityTag.m_128441_("Facing")) {
                entityTag.m_128344_("Facing", (byte) rotation.m_55954_(Direction.m_122376_(entityTag.m_128445_("Facing"))).m_122411_());
            }
            // Non-hanging entities get their position and yaw turned by the rotation; hanging
            // entities keep the placement from their tile fields and facing.
            Entity entity = EntityType.m_20645_(entityTag, level, found -> {
                if (!(found instanceof HangingEntity)) {
                    found.m_7678_(position.f_82479_, position.f_82480_, position.f_82481_, found.m_7890_(rotation), found.m_146909_());
                }
                return found;
            });
            // A failed load or add leaves this entity's key unset and the island incomplete, so it
            // is tried again.
            if (entity == null || !level.m_7967_(entity)) {
                complete = false;
                continue;
            }
            saved.m_128379_(key, true);
            data.m_77762_();
        }
        if (complete) {
            saved.m_128379_(allKey, true);
            data.m_77762_();
        }
    }

    /**
     * The array length is the most members an island of that kind ever gets; kinds not listed,
     * such as MINE, GARDEN or PROTECTION, get a single inner disciple.
     */
    private static SectRole[] roles(SkyIslandKind kind) {
        return switch (kind) {
            case MASTER -> new SectRole[]{SectRole.MASTER, SectRole.ELDER, SectRole.ELDER,
                    SectRole.ANCESTOR, SectRole.GUARD_DISCIPLE, SectRole.GUARD_DISCIPLE};
            case MEDIUM_HOUSE -> new SectRole[]{SectRole.INNER_DISCIPLE, SectRole.OUTER_DISCIPLE, SectRole.OUTER_DISCIPLE};
            case SMALL_HOUSE -> new SectRole[]{SectRole.SERVANT, SectRole.SERVANT};
            case WAREHOUSE -> new SectRole[]{SectRole.ELDER, SectRole.GUARD_DISCIPLE, SectRole.GUARD_DISCIPLE};
            case GATE -> new SectRole[]{SectRole.GUARD_DISCIPLE, SectRole.GUARD_DISCIPLE};
            case REFINING, ALCHEMY -> new SectRole[]{SectRole.ELDER, SectRole.INNER_DISCIPLE, SectRole.INNER_DISCIPLE};
            default -> new SectRole[]{SectRole.INNER_DISCIPLE};
        };
    }
}
