/*
 * Keeps one persisted record per generated Qingqiu settlement in each server level, stored as a
 * compound tag keyed by the site id. When a chunk loads, each valid structure start is passed to
 * register(), which turns version-1 building pieces into a site tag holding the core position,
 * radius, flag positions, formation plates and a member list with roles, homes and fixed ids.
 * Every 40 game ticks, tick() takes up to four queued sites, places extra vein cores, spawns
 * members whose homes are loaded and configures plates. A site stays queued until complete()
 * accepts it, and load() rebuilds that queue from the saved flags.
 */
package com.teldavo.cultivation.worldgen.qingqiu;

import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.entity.npc.QingqiuRole;
import com.teldavo.cultivation.entity.npc.QingqiuSettlementNpc;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.util.ChunkResidency;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class QingqiuSettlementData extends SavedData {
    /**
     * Site tags keyed by their "Site" long; the linked map keeps registration order, so save()
     * writes sites in the same order each time.
     */
    private final Map<Long, CompoundTag> sites = new LinkedHashMap<>();
    /**
     * Ids of sites that still need work. It is not saved; load() rebuilds it. tick() takes ids
     * from the front and puts unfinished ones at the back, so sites are served in turn.
     */
    private final ArrayDeque<Long> pending = new ArrayDeque<>();

    /**
     * Copies are returned, so callers cannot change the stored sites through them.
     */
    public List<CompoundTag> tianjiSites() {
        return sites.values().stream()
                .filter(tag -> tag.getBoolean("Ancestral"))
                .map(CompoundTag::copy)
                .toList();
    }

    /**
     * Looks the key up among site ids and returns a copy of the site tag, or an empty tag when the
     * id is unknown.
     */
    public CompoundTag defenseSite(long core) {
        CompoundTag tag = sites.get(core);
        return tag == null ? new CompoundTag() : tag.copy();
    }

    /**
     * Finds the member through the site id in the entity's persistent data and its UUID. It then
     * stores the entity's block position as DefensePosition. The data is marked dirty only when
     * the value changes, so repeated calls for an entity that has not moved cause no save.
     */
    public void observeDefender(WanderingCultivatorEntity entity) {
        CompoundTag persistent = entity.getPersistentData().getCompound("QingqiuSettlement");
        if (!persistent.contains("Site", Tag.TAG_LONG)) return;
        CompoundTag site = sites.get(persistent.getLong("Site"));
        if (site == null) return;
        // Member tags are edited in place inside the stored site, which is why the change reaches
        // save().
        for (Tag raw : site.getList("Members", Tag.TAG_COMPOUND)) {
            CompoundTag member = (CompoundTag) raw;
            if (member.hasUUID("Id") && member.getUUID("Id").equals(entity.getUUID())) {
                long position = entity.blockPosition().asLong();
                if (!member.contains("DefensePosition") || member.getLong("DefensePosition") != position) {
                    member.putLong("DefensePosition", position);
                    setDirty();
                }
                return;
            }
        }
    }

    /**
     * Fetches the level's instance under a fixed storage name, using load() for saved data and the
     * constructor when none exists.
     */
    public static QingqiuSettlementData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(QingqiuSettlementData::load, QingqiuSettlementData::new,
                "teldavo_cultivation_qingqiu_settlements");
    }

    /**
     * Saves written before ExtraCore1692 existed get it derived here, and the data is marked dirty
     * so the field is written back. Because pending is not saved, every site that complete()
     * rejects is queued again.
     */
    public static QingqiuSettlementData load(CompoundTag tag) {
        QingqiuSettlementData data = new QingqiuSettlementData();
        for (Tag raw : tag.getList("Sites", Tag.TAG_COMPOUND)) {
            CompoundTag site = ((CompoundTag) raw).copy();
            if (prepareThirdCore(site)) data.setDirty();
            data.sites.put(site.getLong("Site"), site);
            if (!complete(site)) data.pending.add(site.getLong("Site"));
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag) {
        ListTag list = new ListTag();
        // Copies keep the written list from sharing tags with the live sites.
        sites.values().forEach(site -> list.add(site.copy()));
        tag.put("Sites", list);
        return tag;
    }

    /**
     * A name-based UUID, so the same site and role always give the same id. For example, site 123
     * with role "merchant:0" hashes "teldavo_cultivation:qingqiu:123:merchant:0". This lets
     * tick() recognise an entity that already exists.
     */
    public static UUID memberId(long site, String role) {
        return UUID.nameUUIDFromBytes(("teldavo_cultivation:qingqiu:" + site + ":" + role)
                .getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Only pieces whose settlement tag has Version 1 count, so starts from other structures give
     * an empty list and are ignored.
     */
    public void register(StructureStart start) {
        List<QingqiuBuildingPiece> buildings = start.getPieces().stream()
                .filter(QingqiuBuildingPiece.class::isInstance)
                .map(QingqiuBuildingPiece.class::cast)
                .filter(piece -> piece.settlement().getInt("Version") == 1)
                .toList();
        if (buildings.isEmpty()) return;
        // The first piece's settlement tag serves as the template; it is mutated below and becomes
        // the stored site.
        CompoundTag settlement = buildings.get(0).settlement();
        long siteId = settlement.getLong("Site");
        // The "shrine" piece is the stronghold. The core, plates, flags and cushions are all
        // positions relative to it, converted through worldPosition.
        QingqiuBuildingPiece stronghold = buildings.stream()
                .filter(piece -> piece.buildingName().equals("shrine")).findFirst().orElse(null);
        // register() runs each time a chunk holding the start loads. A known site only gains
        // missing extra-core fields, and it is queued again only if one was added.
        if (sites.containsKey(siteId)) {
            CompoundTag stored = sites.get(siteId);
            boolean updated = false;
            if (stronghold != null && !stored.contains("ExtraCore1610")) {
                stored.putLong("ExtraCore1610", stronghold.worldPosition(new BlockPos(15, 15, 18)).asLong());
                updated = true;
            }
            if (prepareThirdCore(stored)) updated = true;
            if (updated) {
                if (!pending.contains(siteId)) pending.add(siteId);
                setDirty();
            }
            return;
        }
        if (stronghold != null) {
            settlement.putLong("ExtraCore1610", stronghold.worldPosition(new BlockPos(15, 15, 18)).asLong());
        }
        prepareThirdCore(settlement);
        // Without a shrine, the site id itself is decoded as the center position.
        BlockPos center = stronghold == null ? BlockPos.of(siteId)
                : stronghold.worldPosition(new BlockPos(15, 13, 15));
        settlement.putLong("Core", center.asLong());
        // The radius is at least 16, or the distance from the center to the farthest bounding-box
        // corner of any non-gate piece, rounded up, plus 4. For example, a corner at squared
        // distance 200 gives ceil(14.14) + 4 = 19.
        int radius = 16;
        for (QingqiuBuildingPiece piece : buildings) {
            if (piece.buildingName().equals("mountain_gate")) continue;
            BoundingBox box = piece.getBoundingBox();
            for (int x : new int[]{box.minX(), box.maxX()}) for (int z : new int[]{box.minZ(), box.maxZ()})
                for (int y : new int[]{box.minY(), box.maxY()}) {
                    radius = Math.max(radius, (int) Math.ceil(Math.sqrt(center.distSqr(new BlockPos(x, y, z)))) + 4);
                }
        }
        settlement.putInt("Radius", radius);
        ListTag members = new ListTag();
        ListTag plates = new ListTag();
        if (stronghold != null) {
            // There are four plates in the shrine column. The one at height 13 matches Core, and
            // tick() gives that plate the extra flags.
            for (int y : new int[]{4, 13, 24, 43}) {
                plates.add(LongTag.valueOf(stronghold.worldPosition(new BlockPos(15, y, 15)).asLong()));
            }
            settlement.putLong("LiftFlag", stronghold.worldPosition(new BlockPos(17, 13, 13)).asLong());
            settlement.putLong("ProtectionFlag", stronghold.worldPosition(new BlockPos(13, 13, 17)).asLong());
            settlement.putLong("MazeFlag", stronghold.worldPosition(new BlockPos(17, 13, 17)).asLong());
            settlement.putLong("RejuvenationFlag", stronghold.worldPosition(new BlockPos(13, 13, 13)).asLong());
            // Mother is set before any addMember call, so every member copied afterwards carries
            // it.
            UUID mother = memberId(siteId, "mistress");
            settlement.putUUID("Mother", mother);
            // Cushions are sorted by height, then by packed position. This keeps merchant serials,
            // and therefore merchant ids, the same each time the site is built.
            List<BlockPos> cushions = stronghold.blocks(ModBlocks.CUSHION.get()).stream()
                    .sorted(Comparator.comparingInt(BlockPos::getY)
                            .thenComparingLong(BlockPos::asLong))
                    .toList();
            BlockPos chamberCenter = stronghold.worldPosition(new BlockPos(15, 43, 8));
            // The cushion nearest the top chamber center becomes the mistress's home, or the
            // chamber center itself when the shrine has no cushion. The daughter's home is two
            // blocks along +x from it.
            BlockPos mistressCushion = cushions.stream()
                    .min(Comparator.comparingDouble(chamberCenter::distSqr)).orElse(chamberCenter);
            addMember(members, settlement, QingqiuRole.MISTRESS, mistressCushion, mother);
            addMember(members, settlement, QingqiuRole.DAUGHTER, mistressCushion.offset(2, 0, 0),
                    memberId(siteId, "daughter"));
            List<List<BlockPos>> stalls = stallGroups(stronghold);
            Set<BlockPos> occupied = new HashSet<>();
            int merchant = 0;
            // Every other cushion gets a merchant with ids "merchant:0", "merchant:1" and so on.
            for (BlockPos cushion : cushions) {
                if (cushion.equals(mistressCushion)) continue;
                CompoundTag member = addMember(members, settlement, QingqiuRole.MERCHANT, cushion,
                        memberId(siteId, "merchant:" + merchant++));
                ListTag assigned = new ListTag();
                // A stall group can be assigned when it is unclaimed (keyed by its first stall)
                // and that stall is within 2 blocks of the cushion in height. Candidates are
                // ordered by their nearest stall to the cushion.
                List<List<BlockPos>> available = stalls.stream()
                        .filter(group -> !occupied.contains(group.get(0)))
                        .filter(group -> Math.abs(group.get(0).getY() - cushion.getY()) <= 2)
                        .sorted(Comparator.comparingDouble(group -> group.stream()
                                .mapToDouble(cushion::distSqr).min().orElse(Double.MAX_VALUE)))
                        .toList();
                // Counts this cushion and the cushions after it on the same height, so groups are
                // kept back for merchants still to come.
                int laterMerchants = (int) cushions.stream()
                        .filter(later -> !later.equals(mistressCushion) && later.getY() == cushion.getY()
                                && later.asLong() >= cushion.asLong()).count();
                // A merchant takes a second group only when enough will remain. With 3 groups
                // available and 1 merchant left, min(2, max(1, 3)) = 2. With 2 available and 2
                // left, the result is 1. With none available, Stalls stays empty.
                int maxGroups = Math.min(2, Math.max(1, available.size() - laterMerchants + 1));
                for (List<BlockPos> group : available.stream().limit(maxGroups).toList()) {
                    occupied.add(group.get(0));
                    for (BlockPos stall : group) assigned.add(LongTag.valueOf(stall.asLong()));
                }
                member.put("Stalls", assigned);
            }
        }
        // One serial is shared by all three roles, giving ids such as "ELDER:0" and then
        // "RESIDENT:1".
        int serial = 0;
        for (QingqiuBuildingPiece piece : buildings) {
            QingqiuRole role = switch (piece.buildingName()) {
                case "medium_house" -> QingqiuRole.ELDER;
                case "small_house" -> QingqiuRole.RESIDENT;
                case "mountain_gate" -> QingqiuRole.GUARD;
                default -> QingqiuRole.NONE;
            };
            if (role == QingqiuRole.NONE) continue;
            List<BlockPos> beds = piece.blocks(ModBlocks.CUSHION.get());
            // A member's home is the piece's first cushion, or a fixed piece-relative spot when
            // the piece has none.
            BlockPos home = beds.isEmpty() ? piece.worldPosition(new BlockPos(8, 1, 0)) : beds.get(0);
            addMember(members, settlement, role, home,
                    memberId(siteId, role.name() + ":" + serial++));
        }
        // Members and Plates are attached only after every addMember call, and addMember strips
        // them anyway.
        settlement.put("Members", members);
        settlement.put("Plates", plates);
        settlement.put("InitializedPlates", new ListTag());
        sites.put(siteId, settlement);
        // A new site is always queued, so tick() spawns its members and sets up its plates.
        pending.add(siteId);
        setDirty();
    }

    /**
     * Each member is a snapshot of the settlement fields present at the call, without the Members
     * and Plates lists, plus Role, Home and Id. Fields added to the settlement later are absent.
     * The tag is returned so the caller can add Stalls.
     */
    private static CompoundTag addMember(ListTag members, CompoundTag settlement, QingqiuRole role,
                                         BlockPos home, UUID id) {
        CompoundTag member = settlement.copy();
        member.remove("Members");
        member.remove("Plates");
        member.putString("Role", role.name());
        member.putLong("Home", home.asLong());
        member.putUUID("Id", id);
        members.add(member);
        return member;
    }

    /**
     * Splits trading stalls into rows. The remaining stall with the lowest packed position starts
     * a group, and the group extends along both directions perpendicular to its facing while
     * neighbouring stalls face the same way. The starting stall stays first, which register() uses
     * as the group key.
     */
    private static List<List<BlockPos>> stallGroups(QingqiuBuildingPiece piece) {
        List<List<BlockPos>> result = new ArrayList<>();
        Set<BlockPos> remaining = new HashSet<>(piece.blocks(ModBlocks.TRADING_STALL.get()));
        while (!remaining.isEmpty()) {
            BlockPos start = remaining.stream().min(Comparator.comparingLong(BlockPos::asLong)).orElseThrow();
            Direction facing = piece.stateAt(start).getValue(HorizontalDirectionalBlock.FACING);
            List<BlockPos> group = new ArrayList<>();
            group.add(start);
            remaining.remove(start);
            for (Direction side : List.of(facing.getClockWise(), facing.getCounterClockWise())) {
                BlockPos next = start.relative(side);
                while (remaining.contains(next) && piece.stateAt(next)
                        .getValue(HorizontalDirectionalBlock.FACING) == facing) {
                    remaining.remove(next);
                    group.add(next);
                    next = next.relative(side);
                }
            }
            result.add(List.copyOf(group));
        }
        return result;
    }

    /**
     * Puts ExtraCore1692 one block above ExtraCore1610 when the first exists and the second does
     * not. It returns true only when it adds the field, so repeated calls change nothing.
     */
    private static boolean prepareThirdCore(CompoundTag tag) {
        if (!tag.contains("ExtraCore1610", Tag.TAG_LONG) || tag.contains("ExtraCore1692", Tag.TAG_LONG)) return false;
        tag.putLong("ExtraCore1692", BlockPos.of(tag.getLong("ExtraCore1610")).above().asLong());
        return true;
    }

    private void tick(ServerLevel level) {
        // The count is fixed before the loop, so a site put back at the end is not handled twice
        // in one pass.
        int processed = Math.min(4, pending.size());
        for (int i = 0; i < processed; i++) {
            long core = pending.removeFirst();
            CompoundTag site = sites.get(core);
            // A core is added only on air directly above an existing vein core. The done flag is
            // set once the chunk is resident, whether or not a block was placed, so the check is
            // not retried.
            if (site.contains("ExtraCore1610") && !site.getBoolean("ExtraCoreDone1610")) {
                BlockPos extra = BlockPos.of(site.getLong("ExtraCore1610"));
                if (ChunkResidency.isResident(level, extra)) {
                    if (level.getBlockState(extra).isAir() && level.getBlockState(extra.below())
                            .is(ModBlocks.IMMORTAL_SPIRIT_VEIN_CORE.get())) {
                        level.setBlock(extra, ModBlocks.IMMORTAL_SPIRIT_VEIN_CORE.get().defaultBlockState(), 3);
                    }
                    site.putBoolean("ExtraCoreDone1610", true);
                    setDirty();
                }
            }
            // This needs two stacked cores below, so it relies on the ExtraCore1610 step above
            // having run first.
            if (site.contains("ExtraCore1692") && !site.getBoolean("ExtraCoreDone1692")) {
                BlockPos extra = BlockPos.of(site.getLong("ExtraCore1692"));
                if (ChunkResidency.isResident(level, extra)) {
                    if (level.getBlockState(extra).isAir() && level.getBlockState(extra.below())
                            .is(ModBlocks.IMMORTAL_SPIRIT_VEIN_CORE.get())
                            && level.getBlockState(extra.below(2))
                            .is(ModBlocks.IMMORTAL_SPIRIT_VEIN_CORE.get())) {
                        level.setBlock(extra, ModBlocks.IMMORTAL_SPIRIT_VEIN_CORE.get().defaultBlockState(), 3);
                    }
                    site.putBoolean("ExtraCoreDone1692", true);
                    setDirty();
                }
            }
            // An entity that already exists with the member's id counts as spawned, so it is not
            // created twice. A failed spawn leaves the flag unset and is tried again on a later
            // pass.
            for (Tag raw : site.getList("Members", Tag.TAG_COMPOUND)) {
                CompoundTag member = (CompoundTag) raw;
                if (member.getBoolean("Spawned")) continue;
                BlockPos home = BlockPos.of(member.getLong("Home"));
                if (ChunkResidency.isResident(level, home) && level.isLoaded(home)) {
                    UUID id = member.getUUID("Id");
                    if (level.getEntity(id) != null || QingqiuSettlementNpc.spawn(level, member)) {
                        member.putBoolean("Spawned", true);
                        setDirty();
                    }
                }
            }
            // The list is put back into the site after it is changed, so the update is kept even
            // when getList returned a new list because the tag was missing.
            ListTag done = site.getList("InitializedPlates", Tag.TAG_LONG);
            for (Tag raw : site.getList("Plates", Tag.TAG_LONG)) {
                if (done.contains(raw)) continue;
                BlockPos position = BlockPos.of(((LongTag) raw).getAsLong());
                BlockPos marker = BlockPos.of(site.getLong("LiftFlag"));
                // Both the plate and the lift flag must be resident. Every plate gets the lift
                // flag at strength 1, and only the plate at Core also gets protection and maze at
                // Radius and rejuvenation at 10.
                if (ChunkResidency.isResident(level, position) && ChunkResidency.isResident(level, marker)
                        && level.getBlockEntity(position) instanceof FormationCorePlateBlockEntity plate) {
                    Map<BlockPos, Integer> flags = new LinkedHashMap<>();
                    flags.put(marker, 1);
                    if (position.asLong() == site.getLong("Core")) {
                        flags.put(BlockPos.of(site.getLong("ProtectionFlag")), site.getInt("Radius"));
                        flags.put(BlockPos.of(site.getLong("MazeFlag")), site.getInt("Radius"));
                        flags.put(BlockPos.of(site.getLong("RejuvenationFlag")), 10);
                    }
                    String name = QingqiuSettlementNpc.siteName(site);
                    // The plate is marked initialized only when configuration reports success;
                    // otherwise it is tried again on a later pass.
                    if (plate.configureGeneratedSectArray(name, flags, site.getInt("Radius"))) {
                        done.add(raw.copy());
                        site.put("InitializedPlates", done);
                        setDirty();
                    }
                }
            }
            if (!complete(site)) pending.addLast(core);
        }
    }

    /**
     * A site is done when both extra cores are handled, as many plates are initialized as are
     * listed, and every member has spawned.
     */
    private static boolean complete(CompoundTag site) {
        if (site.contains("ExtraCore1610") && !site.getBoolean("ExtraCoreDone1610")) return false;
        if (site.contains("ExtraCore1692") && !site.getBoolean("ExtraCoreDone1692")) return false;
        if (site.getList("InitializedPlates", Tag.TAG_LONG).size()
                != site.getList("Plates", Tag.TAG_LONG).size()) return false;
        for (Tag member : site.getList("Members", Tag.TAG_COMPOUND)) {
            if (!((CompoundTag) member).getBoolean("Spawned")) return false;
        }
        return true;
    }

    @SubscribeEvent
    public static void loaded(ChunkEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getChunk() instanceof LevelChunk chunk)) return;
        // Registration is handed to the server thread to run after the load event instead of
        // inside it. Every valid start is offered, and register() ignores those that are not
        // Qingqiu.
        level.getServer().execute(() -> chunk.getAllStarts().values().stream()
                .filter(StructureStart::isValid).forEach(start -> get(level).register(start)));
    }

    @SubscribeEvent
    public static void tick(TickEvent.LevelTickEvent event) {
        // Runs at the end of a level tick, on every 40th game tick of each server level.
        if (event.phase == TickEvent.Phase.END && event.level instanceof ServerLevel level
                && level.getGameTime() % 40L == 0L) get(level).tick(level);
    }
}
