/*
 * Keeps a record for each generated settlement site in a level. Each record is one tag keyed by
 * its packed center, saved under "Sites" and rebuilt by load. When a chunk loads, its structure
 * starts go to register, which either builds a new record (core, plates, flags, members with fixed
 * ids, houses, warehouse, realm gate) or fills in missing fields on a known one, and then queues
 * the site. The tick handler works through queued sites, doing the work that needs loaded chunks:
 * spawning members, configuring plates, placing or removing cores, clearing roads and upgrading
 * warehouses. It requeues any site that complete() still rejects. Lookup methods map positions,
 * block states or member ids to filtered copies of site tags for other systems.
 */
package com.teldavo.cultivation.worldgen.qingqiu;

import com.teldavo.cultivation.block.formation.FormationCorePlateBlock;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.block.formation.FormationFlagBlock;
import com.teldavo.cultivation.block.spirit.SpiritVeinCoreBlock;
import com.teldavo.cultivation.entity.npc.QingqiuRole;
import com.teldavo.cultivation.entity.npc.QingqiuSettlementNpc;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.realmgate.RealmGateContent;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.util.ChunkResidency;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Subscribes the static loaded and tick handlers to the Forge bus; both reach the instance state
 * through get.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class QingqiuSettlementData extends SavedData {
    /**
     * Site records keyed by the packed center also stored in each tag's "Site" entry; insertion
     * order is kept, so saving and both round-robin cursors walk the sites in a stable order.
     */
    private final Map<Long, CompoundTag> sites = new LinkedHashMap<>();
    /**
     * Cache from a packed query position to the key of the warehouse site found there; a null
     * value records a position already known to match no site.
     */
    private final Map<Long, Long> warehouseSiteKeys = new HashMap<>();
    /**
     * Once the cache holds this many entries it is emptied before the next one is added.
     */
    private static final int WAREHOUSE_LOOKUP_LIMIT = 1024;
    /**
     * Keys of sites that still have chunk-dependent setup to do; filled by load, register and
     * upgradeWarehouse and drained a few at a time by tick.
     */
    private final ArrayDeque<Long> pending = new ArrayDeque<>();
    /**
     * Start index for warehouseSites; it grows with every site handed out and is reduced with
     * floorMod, so it stays usable even after wrapping to negative values.
     */
    private int warehouseCursor;
    /**
     * Round-robin index into the sites for upgradeWarehouse, advanced once per call.
     */
    private int upgradeCursor;

    @Override public void m_77760_(boolean removeFromChunk) {
        // A true argument empties the warehouse lookup cache before the superclass handles the
        // call.
        if (removeFromChunk) warehouseSiteKeys.clear();
        super.m_77760_(removeFromChunk);
    }
    /**
     * Returns the stored tag itself, not a filtered one, so package callers see internal fields
     * such as Recoveries and their changes land in saved data.
     */
    CompoundTag site(long key) { return sites.get(key); }
    /**
     * Hands out up to eight sites per call in rotation, keeping per-call work bounded. Example:
     * with 3 sites and the cursor at 5, it returns the sites at 2, 0 and 1 and leaves the cursor
     * at 8; with 20 sites, each call covers the next 8.
     */
    Collection<CompoundTag> warehouseSites() {
        var values = new ArrayList<>(sites.values());
        var out = new ArrayList<CompoundTag>();
        // Returning early on an empty map also keeps floorMod from being called with a zero
        // divisor.
        if (values.isEmpty()) return out;
            for (int i = 0; i < Math.min(8, values.size()); i++) out.add(values.get(Math.floorMod(warehouseCursor++, values.size())));
        return out;
    }

    /**
     * Builds a fresh tag holding every entry except Recoveries, WarehouseUpgradePlan and
     * RoadClearance0231, which stay internal; each kept value goes through m_6426_. Every lookup
     * result and every new member tag starts from this.
     */
    private static CompoundTag publicSite(CompoundTag tag) {
        CompoundTag copy = new CompoundTag();
        for (String key : tag.m_128431_()) {
            if (!key.equals("Recoveries") && !key.equals("WarehouseUpgradePlan") && !key.equals("RoadClearance0231")) copy.m_128365_(key, tag.m_128423_(key).m_6426_());
        }
        return copy;
    }

    /** Finds the warehouse site whose plate, core or warehouse bounds contain this position. */
    public CompoundTag warehouseSiteAt(BlockPos pos) {
        // The cache is consulted first; containsKey tells a cached miss (null value) apart from a
        // position never queried.
        long packed = pos.m_121878_();
        var cached = warehouseSiteKeys.get(packed);
        // On a cache miss, only sites with a long (NBT type 4) WarehousePlate entry are scanned. A
        // site matches on the exact plate or Core position, or inside the inclusive
        // WarehouseBounds box, stored as min x, y, z, then max x, y, z.
        if (cached == null && !warehouseSiteKeys.containsKey(packed)) {
            for (var entry : sites.entrySet()) {
                var site = entry.getValue();
                if (!site.m_128425_("WarehousePlate", 4)) continue;
                int[] b = site.m_128465_("WarehouseBounds");
                // Example: bounds {10, 60, 20, 26, 70, 33} accept (12, 65, 30) but reject (27, 65,
                // 30), since 27 is past the max x of 26.
                if (packed == site.m_128454_("WarehousePlate") || packed == site.m_128454_("Core") ||
                        b.length == 6 && pos.m_123341_()>=b[0] && pos.m_123341_()<=b[3] && pos.m_123342_()>=b[1] &&
                        pos.m_123342_()<=b[4] && pos.m_123343_()>=b[2] && pos.m_123343_()<=b[5]) {
                    // The first matching site in map order wins and is remembered for later
                    // queries at the same position.
                    rememberWarehouseSite(packed, entry.getKey());
                    return publicSite(site);
                }
            }
            // A miss is cached as null, so repeated queries at a non-warehouse position skip the
            // scan while the cache keeps that entry.
            rememberWarehouseSite(packed, null);
            return new CompoundTag();
        }
        // A cached key whose site is gone from the map yields an empty tag rather than stale data.
        var site = cached == null ? null : sites.get(cached);
        return site == null ? new CompoundTag() : publicSite(site);
    }

    private void rememberWarehouseSite(long packed, Long site) {
        // The whole cache is cleared rather than one entry evicted; the 1025th distinct position
        // starts a new cache holding only itself.
        if (warehouseSiteKeys.size() >= WAREHOUSE_LOOKUP_LIMIT) warehouseSiteKeys.clear();
        warehouseSiteKeys.put(packed, site);
    }

    /** Returns the settlement owning an NPC member identity, without live-entity authority. */
    public CompoundTag siteForMember(UUID memberId) {
        // A null id gives an empty tag; otherwise the first site in map order with a member whose
        // Id matches is returned, filtered by publicSite.
        if (memberId == null) return new CompoundTag();
        for (var site : sites.values()) for (Tag t : site.m_128437_("Members", 10)) {
            var member = (CompoundTag)t;
            if (member.m_128403_("Id") && member.m_128342_("Id").equals(memberId)) return publicSite(site);
        }
        return new CompoundTag();
    }

    /** Authoritative physical lookup for formation blocks bound to a settlement-owned array. */
    public CompoundTag arraySiteAt(BlockPos pos, BlockState state) {
        // Which keys count depends on the block: plates match Core, WarehousePlate or the Plates
        // list; flags match one of five flag keys; spirit vein cores match fixed points of the
        // warehouse and shrine stacks. Any other block matches no site.
        if (pos == null || state == null) return new CompoundTag();
        CompoundTag match = null;
        long packed = pos.m_121878_();
        for (var site : sites.values()) {
            boolean mine = false;
            if (state.m_60734_() instanceof FormationCorePlateBlock) mine =
                    at(site,"Core",packed) || at(site,"WarehousePlate",packed) ||
                    site.m_128437_("Plates",4).contains(LongTag.m_128882_(packed));
            else if (state.m_60734_() instanceof FormationFlagBlock) {
                        // Any of the five flag keys holding this position makes the flag belong to
                        // the site.
                        for (String key : List.of("LiftFlag", "ProtectionFlag", "MazeFlag", "RejuvenationFlag", "WarehouseFlag")) mine |= at(site, key, packed);
                } else if (state.m_60734_() instanceof SpiritVeinCoreBlock) {
                // The warehouse core is the block reached by m_7495_ from the WarehousePlate
                // position, the same block upgradeWarehouseCore replaces.
                mine = site.m_128425_("WarehousePlate", 4) &&
                        pos.equals(BlockPos.m_122022_(site.m_128454_("WarehousePlate")).m_7495_());
                /* Spirit vein cores belonging to the ancestral shrine's upper core stack. */
                if (site.m_128425_("ExtraCore1610", 4)) {
                    var upper = BlockPos.m_122022_(site.m_128454_("ExtraCore1610"));
                    var core = BlockPos.m_122022_(site.m_128454_("Core"));
                    // By operator precedence, the ExtraCore1692 test applies only while the site
                    // has no ArrayRadius0230; on sites with that key, tick may clear the block at
                    // that position.
                    mine |= pos.equals(upper) || pos.equals(upper.m_7495_()) ||
                            pos.equals(core.m_6630_(9)) || pos.equals(core.m_6630_(28)) ||
                            !site.m_128441_("ArrayRadius0230") && at(site,"ExtraCore1692",packed);
                }
            }
            // A position claimed by two sites is treated as ambiguous, and an empty tag is
            // returned instead of choosing between them.
            if (mine) {
                if (match != null) return new CompoundTag();
                match = site;
            }
        }
        return match == null ? new CompoundTag() : publicSite(match);
    }

    /**
     * True only when the key holds a long equal to the packed position; a missing or non-long key
     * never matches.
     */
    private static boolean at(CompoundTag site, String key, long packed) {
        return site.m_128425_(key, 4) && site.m_128454_(key) == packed;
    }

    /**
     * Matches only the exact Core position, not the other plates or any bounds.
     */
    public CompoundTag protectionSiteAt(BlockPos core) {
        for (var site : sites.values()) {
            if (at(site, "Core", core.m_121878_())) return publicSite(site);
        }
        return new CompoundTag();
    }

    /** Returns the site and owner of the member house containing this position. */
    public CompoundTag houseAt(BlockPos pos) {
        // Checks each member's HouseBounds0241 box (min x, y, z, then max x, y, z), first match in
        // site and member order. It returns only Site and HouseOwner, which is all houseTheft
        // needs, not the site record.
        for (var site : sites.values()) for (Tag t : site.m_128437_("Members", 10)) {
            var member = (CompoundTag)t;
            int[] b = member.m_128465_("HouseBounds0241");
            if (b.length == 6 && member.m_128403_("Id") &&
                    pos.m_123341_()>=b[0] && pos.m_123341_()<=b[3] && pos.m_123342_()>=b[1] &&
                    pos.m_123342_()<=b[4] && pos.m_123343_()>=b[2] && pos.m_123343_()<=b[5]) {
                var property = new CompoundTag();
                property.m_128356_("Site", site.m_128454_("Site"));
                property.m_128362_("HouseOwner", member.m_128342_("Id"));
                return property;
            }
        }
        return new CompoundTag();
    }

    /**
     * Gives RESIDENT members the bounds of a small_house and ELDER members those of a
     * medium_house: the first such building whose authored bounds pass m_71051_ for the member's
     * Home. Members that already have bounds, or have other roles, are skipped, so repeat calls
     * only fill gaps; the return value says whether anything was added.
     */
    private static boolean registerHouses(CompoundTag site, List<QingqiuBuildingPiece> buildings) {
        boolean changed = false;
        for (Tag t : site.m_128437_("Members", 10)) {
            var member = (CompoundTag)t;
            if (member.m_128441_("HouseBounds0241")) continue;
            var house = switch (member.m_128461_("Role")) {
                case "RESIDENT" -> "small_house"; case "ELDER" -> "medium_house"; default -> "";
            };
            if (house.isEmpty()) continue;
            var home = BlockPos.m_122022_(member.m_128454_("Home"));
            for (var building : buildings) if (building.buildingName().equals(house)) {
                var b = building.authoredBounds();
                if (!b.m_71051_(home)) continue;
                member.m_128385_("HouseBounds0241", new int[]{b.m_162395_(),b.m_162396_(),b.m_162398_(),b.m_162399_(),b.m_162400_(),b.m_162401_()});
                changed = true; break;
            }
        }
        return changed;
    }

    /** Records stolen value as a debit of the player against the house owner. */
    public void houseTheft(ServerLevel level, CompoundTag property, ServerPlayer player, int value) {
        // Non-positive values are ignored, as are properties without a HouseOwner, such as the
        // empty tag houseAt returns for no house.
        if (value <= 0 || !property.m_128403_("HouseOwner")) return;
        var site = sites.get(property.m_128454_("Site"));
        if (site == null) return;
        var owner = property.m_128342_("HouseOwner");
        for (Tag t : site.m_128437_("Members", 10)) {
            var member = (CompoundTag)t;
            if (!member.m_128403_("Id") || !owner.equals(member.m_128342_("Id"))) continue;
            var debits = member.m_128469_("HouseDebits0241");
            var player_id = player.m_20148_().toString();
            // Debits accumulate per player UUID string. The sum is formed in long to avoid int
            // overflow, a negative stored value counts as 0, and the total is capped at 2,000,000.
            // Example: 1,999,990 already owed plus 50 is stored as 2,000,000.
            debits.m_128405_(player_id, (int)Math.min(2_000_000L,
                    (long)Math.max(0,debits.m_128451_(player_id))+value));
            member.m_128365_("HouseDebits0241", debits);
            m_77762_();
            // If the owner is loaded in this level as a WanderingCultivatorEntity, the debit is
            // applied at once against this thief; otherwise it stays stored until applyHouseDebits
            // runs for that NPC.
            if (level.m_8791_(owner) instanceof WanderingCultivatorEntity npc)
                applyHouseDebits(npc, player);
            return;
        }
    }

    /** Applies and removes the house debits this resident holds against online players. */
    public void applyHouseDebits(WanderingCultivatorEntity npc, ServerPlayer executor) {
        // Requires the NPC to pass m_6084_, not be in soul state and be in a ServerLevel. The site
        // comes from the NPC's own persisted QingqiuSettlement data.
        if (!npc.m_6084_() || npc.isNpcSoulState() || !(npc.m_9236_() instanceof ServerLevel level)) return;
        var npc_data = npc.getPersistentData();
        var persisted = npc_data.m_128469_("QingqiuSettlement");
        var site = sites.get(persisted.m_128454_("Site"));
        if (site == null) return;
        for (Tag t : site.m_128437_("Members", 10)) {
            var member = (CompoundTag)t;
            if (!member.m_128403_("Id") || !npc.m_20148_().equals(member.m_128342_("Id"))) continue;
            var debits = member.m_128469_("HouseDebits0241");
            /* Iterate over a snapshot, since entries are removed while iterating. */
            for (String key : Set.copyOf(debits.m_128431_())) {
                // Keys that are not valid UUIDs are dropped.
                UUID player_id; try { player_id = UUID.fromString(key); }
                catch (IllegalArgumentException bad) { debits.m_128473_(key); m_77762_(); continue; }
                // The executor is used directly when it is the debtor; other debtors are looked up
                // among online players, and the debits of absent players stay stored for a later
                // call.
                var target = executor != null && executor.m_20148_().equals(player_id) ?
                        executor : level.m_7654_().m_6846_().m_11259_(player_id);
                if (target == null) continue;
                // The amount is clamped to 0..2,000,000 and the entry removed before use, so each
                // debit counts once; a zero entry is just deleted. Example: a stored 150 lowers
                // favorability by 150, and the message shows -150.
                int value = Math.min(2_000_000, Math.max(0, debits.m_128451_(key)));
                debits.m_128473_(key);
                m_77762_();
                if (value == 0) continue;
                int favorability = npc.addFavorabilityToward(target, -value);
                target.m_5661_(Component.m_237110_(
                        "message.teldavo_cultivation.npc_favorability.theft",
                        npc.getCultivatorName(), -value, favorability), true);
                // A result below -10 also marks the player as a combat threat; for example,
                // favorability 5 minus 20 gives -15.
                if (favorability < -10) npc.rememberCombatThreat(target);
            }
            return;
        }
    }

    /** Public copies of all ancestral sites. */
    public List<CompoundTag> tianjiSites() {
        // Sites without an Ancestral key are left out, as its boolean reads false.
        return sites.values().stream().filter(site -> site.m_128471_("Ancestral")).map(QingqiuSettlementData::publicSite).toList();
    }

    /**
     * Exact lookup by center key; no bounds are checked.
     */
    public CompoundTag defenseSite(long center) {
        var site = sites.get(center);
        return site == null ? new CompoundTag() : publicSite(site);
    }

    /** Records the defender's current position and repairs its gate home. */
    public void observeDefender(WanderingCultivatorEntity npc) {
        var persisted = npc.getPersistentData().m_128469_("QingqiuSettlement");
        // NPCs without a long Site entry in their persisted data are ignored.
        if (!persisted.m_128425_("Site", 4)) return;
        var site = sites.get(persisted.m_128454_("Site"));
        if (site == null) return;
        for (Tag t : site.m_128437_("Members", 10)) {
            var member = (CompoundTag)t;
            if (!member.m_128403_("Id") || !member.m_128342_("Id").equals(npc.m_20148_())) continue;
            // Gate home correction runs on every observation until correctGateHome sets its done
            // flag.
            correctGateHome(npc, persisted, member);
            long packed = npc.m_20183_().m_121878_();
            // The position is written, and m_77762_ called, only when it differs from the stored
            // value, so a stationary defender causes no repeated writes.
            if (!member.m_128441_("DefensePosition") || member.m_128454_("DefensePosition") != packed) {
                member.m_128356_("DefensePosition", packed);
                m_77762_();
            }
            return;
        }
    }

    public static QingqiuSettlementData get(ServerLevel level) {
        // The record is fetched or created under this fixed name, using load for saved data and
        // the no-argument constructor otherwise.
        return level.m_8895_().m_164861_(QingqiuSettlementData::load,QingqiuSettlementData::new,
                "teldavo_cultivation_qingqiu_settlements");
    }
    public static QingqiuSettlementData load(CompoundTag tag) {
        var data = new QingqiuSettlementData();
        for (Tag t : tag.m_128437_("Sites", 10)) {
            // Each saved site is copied into the map under its Site key; sites that complete()
            // rejects are queued so their unfinished setup resumes.
            var site = ((CompoundTag)t).m_6426_(); long key = site.m_128454_("Site");
            data.sites.put(key, site); if (!complete(site)) data.pending.add(key);
        }
        return data;
    }
    @Override public CompoundTag m_7176_(CompoundTag tag) {
        // Writes every site in map order into a "Sites" list, the same layout load reads.
        var list = new ListTag(); sites.values().forEach(s -> list.add(s.m_6426_())); tag.m_128365_("Sites", list);
        return tag;
    }
    /**
     * The same center and role string always produce the same name-based UUID, so reprocessing a
     * site regenerates identical member ids; for example, "merchant:0" at one center always maps
     * to one id.
     */
    public static UUID memberId(long center, String role) { return UUID.nameUUIDFromBytes(("teldavo_cultivation:qingqiu:" + center + ":" + role).getBytes(StandardCharsets.UTF_8)); }
    public void register(StructureStart start) {
        // Only QingqiuBuildingPiece pieces whose settlement Version is 1 are used; the first
        // piece's settlement tag becomes the site record, keyed by its Site value.
        var pieces = start.m_73602_().stream().filter(QingqiuBuildingPiece.class::isInstance).map(QingqiuBuildingPiece.class::cast)
                .filter(best -> best.settlement().m_128451_("Version") == 1).toList();
        if (pieces.isEmpty()) return; QingqiuBuildingPiece palacePiece = pieces.stream().filter(best -> best.buildingName().equals("shrine")).findFirst().orElse(null);
        QingqiuBuildingPiece warehouse = pieces.stream().filter(p -> p.buildingName().equals("warehouse_house")).findFirst().orElse(null);
        var settlement = pieces.get(0).settlement(); long center = settlement.m_128454_("Site");
        // A known center takes the repair path: each missing field is filled once, and the site is
        // requeued only if something changed.
        if (sites.containsKey(center)) {
            var existing = sites.get(center); boolean changed = registerHouses(existing, pieces);
            // The warehouse is added only when the site has none, and this also adds its elder and
            // guards.
            if (warehouse != null && !existing.m_128441_("WarehousePlate")) { registerWarehouse(existing, warehouse); changed = true; }
            /* Already registered sites keep their data, but get one-time repairs
               for fields that older versions did not store. */
            if (!existing.m_128441_("LegacyBounds")) {
                var b = start.m_73601_();
                existing.m_128385_("LegacyBounds", new int[]{b.m_162395_(), b.m_162396_(), b.m_162398_(), b.m_162399_(), b.m_162400_(), b.m_162401_()});
                changed = true;
            }
        // Uses the same shrine offset (15, 15, 18) that new sites use.
        if (palacePiece != null && !existing.m_128441_("ExtraCore1610")) {
                existing.m_128356_("ExtraCore1610", palacePiece.worldPosition(new BlockPos(15, 15, 18)).m_121878_()); changed = true;
            }
            // Radii are set only when ArrayRadius0230 is absent. If ArrayAdjusted0230 is not set,
            // tick's updateGeneratedArray later resizes the array already built in the world.
            if (centeredAncestral(pieces, palacePiece, existing) && !existing.m_128441_("ArrayRadius0230")) {
                /* Only a shrine at the site origin with four mountain gates
                   gets the ancestral array radii. */
                setArrayRadii(existing, pieces, palacePiece); changed = true;
            }
            // Each GUARD that is not a warehouse guard moves to the nearest mountain_gate point
            // (8, 1, 2) when that point is under 16 blocks away horizontally (squared distance
            // below 256). Example: a guard 10 east and 12 south of the point gives 100 + 144 = 244
            // and is moved.
            if (!existing.m_128471_("GateHomes0230")) {
                for (Tag t : existing.m_128437_("Members", 10)) { var m = (CompoundTag)t;
                    if (m.m_128461_("Role").equals("GUARD") && !m.m_128471_("WarehouseGuard")) {
                        var old = BlockPos.m_122022_(m.m_128454_("Home"));
                        var gate = pieces.stream().filter(p -> p.buildingName().equals("mountain_gate"))
                                .min(java.util.Comparator.comparingDouble(p -> horizontalDistance(old, p.worldPosition(new BlockPos(8,1,2)))))
                                .orElse(null);
                        if (gate != null && horizontalDistance(old, gate.worldPosition(new BlockPos(8,1,2))) < 256.0D) {
                            m.m_128356_("Home", gate.worldPosition(new BlockPos(8,1,2)).m_121878_());
                            m.m_128379_("GateHome0230", true);
                        }
                    }
                }
                // The site flag is set even when no guard moved, so this repair never runs twice.
                existing.m_128379_("GateHomes0230", true); changed = true;
            }
            if (changed) {
                // Requeues the site without adding a duplicate to pending.
                if (!pending.contains(center)) pending.add(center);
                m_77762_();
            }
            return;
        }

        if (palacePiece != null) settlement.m_128356_("ExtraCore1610", palacePiece.worldPosition(new BlockPos(15, 15, 18)).m_121878_());
        // Core is the shrine point (15, 13, 15), or the center itself when there is no shrine.
        var corePos = palacePiece == null ? BlockPos.m_122022_(center) : palacePiece.worldPosition(new BlockPos(15, 13, 15));
        settlement.m_128356_("Core", corePos.m_121878_());
        // Radius starts at 16 and grows to reach every corner of each non-gate piece's box, plus
        // 4. Example: a corner at squared distance 500 from Core gives ceil(22.36) + 4 = 27.
        int radius = 16;
        for (var building : pieces) {
            if (building.buildingName().equals("mountain_gate")) continue;
            var box = building.m_73547_();
            for (int x : new int[]{box.m_162395_(), box.m_162399_()}) for (int z : new int[]{box.m_162398_(), box.m_162401_()}) for (int y : new int[]{box.m_162396_(), box.m_162400_()}) {
                radius = Math.max(radius, (int)Math.ceil(Math.sqrt(corePos.m_123331_(new BlockPos(x, y, z)))) + 4);
            }
        }
        settlement.m_128405_("Radius", radius);
        // For a centered ancestral layout, setArrayRadii overwrites this Radius.
        if (centeredAncestral(pieces, palacePiece, settlement))
            setArrayRadii(settlement, pieces, palacePiece);
        // New sites get both repair flags up front, so the repair path and updateGeneratedArray
        // skip them.
        settlement.m_128379_("ArrayAdjusted0230", true);
        settlement.m_128379_("GateHomes0230", true);
        // The road plan is kept internal (publicSite strips it), and complete() waits until the
        // list is empty.
        settlement.m_128365_("RoadClearance0231", QingqiuRoadClearance.plan(start));
        var members = new ListTag(); var plates = new ListTag();
        if (palacePiece != null) {
            // Four plates in the shrine column (15, y, 15) at heights 4, 13, 24 and 43; the y 13
            // plate is Core, so tick gives it the extra flags.
            for (int y : new int[]{4, 13, 24, 43}) plates.add(LongTag.m_128882_(palacePiece.worldPosition(new BlockPos(15, y, 15)).m_121878_()));
            settlement.m_128356_("LiftFlag", palacePiece.worldPosition(new BlockPos(17, 13, 13)).m_121878_());
            settlement.m_128356_("ProtectionFlag", palacePiece.worldPosition(new BlockPos(13, 13, 17)).m_121878_());
            settlement.m_128356_("MazeFlag", palacePiece.worldPosition(new BlockPos(17, 13, 17)).m_121878_());
            settlement.m_128356_("RejuvenationFlag", palacePiece.worldPosition(new BlockPos(13, 13, 13)).m_121878_());
            // The mistress takes the cushion nearest shrine point (15, 43, 8), or that point
            // itself if the shrine has no cushions.
            UUID mother = memberId(center, "mistress"); settlement.m_128362_("Mother", mother);
            // Cushions are sorted by height, then by packed position, so merchant numbering, and
            // with it the ids, is the same every time.
            var seats = palacePiece.blocks(ModBlocks.CUSHION.get()).stream()
                    .sorted(java.util.Comparator.comparingInt(BlockPos::m_123342_).thenComparingLong(BlockPos::m_121878_)).toList();
            var shrine = palacePiece.worldPosition(new BlockPos(15, 43, 8));
            var motherPos = seats.stream().min(java.util.Comparator.comparingDouble(shrine::m_123331_)).orElse(shrine);
            addMember(members, settlement, QingqiuRole.MISTRESS, motherPos, mother);
            addMember(members, settlement, QingqiuRole.DAUGHTER, motherPos.m_7918_(2, 0, 0), memberId(center, "daughter"));
            var stalls = stallGroups(palacePiece); var usedStalls = new HashSet<BlockPos>();
            int merchant = 0;
            for (BlockPos seat : seats) {
                if (seat.equals(motherPos)) continue;
                var m = addMember(members, settlement, QingqiuRole.MERCHANT, seat, memberId(center, "merchant:" + merchant++));
                var selected = new ListTag();
                // Candidates are unused stall groups whose first block is within 2 of the seat's
                // height, nearest first by their closest block.
                var candidates = stalls.stream().filter(g -> !usedStalls.contains(g.get(0)))
                        .filter(g -> Math.abs(g.get(0).m_123342_() - seat.m_123342_()) <= 2)
                        .sorted(java.util.Comparator.comparingDouble(g -> g.stream().mapToDouble(seat::m_123331_).min().orElse(Double.MAX_VALUE))).toList();
                // remaining counts seats at this height from this one onward in packed order, this
                // seat included, so a seat takes two groups only when enough remain for the seats
                // after it. Example: 5 candidates and 3 remaining gives min(2, 3) = 2; 3 and 3
                // gives 1; 0 candidates gives a count of 1 that selects nothing.
                int remaining = (int)seats.stream().filter(candidate -> !candidate.equals(motherPos)
                        && candidate.m_123342_() == seat.m_123342_() && candidate.m_121878_() >= seat.m_121878_()).count();
                int count = Math.min(2, Math.max(1, candidates.size() - remaining + 1));
                for (var group : candidates.stream().limit(count).toList()) {
                    usedStalls.add(group.get(0)); for (BlockPos s : group) selected.add(LongTag.m_128882_(s.m_121878_()));
                }
                m.m_128365_("Stalls", selected);
            }
        }
        // One counter runs across all roles, so ids follow piece order; for example, small_house,
        // small_house, mountain_gate become RESIDENT:0, RESIDENT:1, GUARD:2.
        int index = 0;
        for (var building : pieces) {
            QingqiuRole role = switch (building.buildingName()) {
                case "small_house" -> QingqiuRole.RESIDENT; case "medium_house" -> QingqiuRole.ELDER;
                case "mountain_gate" -> QingqiuRole.GUARD; default -> QingqiuRole.NONE;
            };
            if (role == QingqiuRole.NONE) continue; var beds = building.blocks(ModBlocks.CUSHION.get());
            // Guards live at gate point (8, 1, 2); residents and elders at their building's first
            // cushion, or at (8, 1, 0) if it has none.
            var home = role == QingqiuRole.GUARD ? building.worldPosition(new BlockPos(8,1,2))
                    : (beds.isEmpty() ? building.worldPosition(new BlockPos(8, 1, 0)) : beds.get(0));
            var guard = addMember(members, settlement, role, home, memberId(center, role.name() + ":" + index++));
            if (role == QingqiuRole.GUARD) guard.m_128379_("GateHome0230", true);
        }
        // Members are stored first because registerHouses, registerWarehouse and registerGate all
        // read the Members list from the settlement; an empty InitializedPlates list makes tick
        // configure every plate.
        settlement.m_128365_("Members", members); settlement.m_128365_("Plates", plates); settlement.m_128365_("InitializedPlates", new ListTag());
        registerHouses(settlement, pieces);
        if (warehouse != null) registerWarehouse(settlement, warehouse);
        pieces.stream().filter(p -> p.buildingName().equals("gate_pavilion")).findFirst().ifPresent(gate -> registerGate(settlement, gate));
        // New sites also get LegacyBounds, which keeps the repair path from adding it and lets
        // upgradeWarehouse consider them if they have no warehouse.
        var b = start.m_73601_(); settlement.m_128385_("LegacyBounds", new int[]{b.m_162395_(), b.m_162396_(), b.m_162398_(), b.m_162399_(), b.m_162400_(), b.m_162401_()});
        sites.put(center, settlement); pending.add(center); m_77762_();
    }

    private void registerGate(CompoundTag settlement, QingqiuBuildingPiece gate) {
        // Records the realm gate point (6, 0, 8) and every frame block of the gate_pavilion piece,
        // then adds two portal guards at (3, 1, 6) and (9, 1, 6).
        settlement.m_128356_("Gate363", gate.worldPosition(new BlockPos(6,0,8)).m_121878_());
        ListTag frames = new ListTag();
        gate.blocks(RealmGateContent.FRAME.get()).forEach(p -> frames.add(LongTag.m_128882_(p.m_121878_())));
        settlement.m_128365_("GateFrames363", frames); var members = settlement.m_128437_("Members", 10);
        for (int i = 0; i < 2; i++) {
            var guard = addMember(members, settlement, QingqiuRole.GUARD,
                    gate.worldPosition(new BlockPos(i == 0 ? 3 : 9, 1, 6)), memberId(settlement.m_128454_("Site"), "realm_gate:guard:" + i));
            guard.m_128379_("PortalGuard363", true);
            var d = gate.worldPosition(new BlockPos(6,1,6)); var p = gate.worldPosition(new BlockPos(6,1,5));
            // Both guards get the same yaw, derived from the horizontal offset between gate points
            // (6, 1, 6) and (6, 1, 5) after worldPosition maps them.
            guard.m_128350_("PortalYaw363", net.minecraft.core.Direction.m_122378_(p.m_123341_()-d.m_123341_(),0,p.m_123343_()-d.m_123343_()).m_122435_());
        }
    }
    public CompoundTag gateSiteAt(BlockPos pos) {
        long packed = pos.m_121878_();
        // Matches the gate point or any listed frame block; the first site in map order wins.
        for (var s : sites.values()) if (at(s,"Gate363",packed) || s.m_128437_("GateFrames363",4).contains(LongTag.m_128882_(packed))) return publicSite(s);
        return new CompoundTag();
    }
    private void registerWarehouse(CompoundTag settlement, QingqiuBuildingPiece warehouse) {
        // This guard keeps repeated calls from adding a second elder and guard pair.
        if (settlement.m_128441_("WarehousePlate")) return;
        settlement.m_128356_("WarehousePlate", warehouse.worldPosition(new BlockPos(8,1,8)).m_121878_());
        settlement.m_128356_("WarehouseFlag", warehouse.worldPosition(new BlockPos(8,1,9)).m_121878_());
        settlement.m_128356_("WarehouseDoor", warehouse.worldPosition(new BlockPos(8,1,0)).m_121878_());
        var a = warehouse.worldPosition(BlockPos.f_121853_); var b = warehouse.worldPosition(new BlockPos(16,10,13));
        // Only x and z go through min and max; y is stored from the (0, 0, 0) corner first and the
        // (16, 10, 13) corner second.
        settlement.m_128385_("WarehouseBounds", new int[]{Math.min(a.m_123341_(),b.m_123341_()),a.m_123342_(),Math.min(a.m_123343_(),b.m_123343_()),Math.max(a.m_123341_(),b.m_123341_()),b.m_123342_(),Math.max(a.m_123343_(),b.m_123343_())});
        // Every block of this type within the piece is listed in WarehouseContainers.
        var barrels = new ListTag(); warehouse.blocks(Blocks.f_50618_).forEach(p -> barrels.add(LongTag.m_128882_(p.m_121878_())));
        settlement.m_128365_("WarehouseContainers", barrels); var members = settlement.m_128437_("Members", 10);
        long center = settlement.m_128454_("Site");
        // Members added here come after the warehouse keys are set, so their copies of the
        // settlement include WarehousePlate and the other warehouse fields.
        addMember(members, settlement, QingqiuRole.WAREHOUSE_ELDER, warehouse.worldPosition(new BlockPos(8,1,7)), memberId(center, "warehouse:elder"));
        for (int i = 0; i < 2; i++) {
            var guard = addMember(members, settlement, QingqiuRole.GUARD, warehouse.worldPosition(new BlockPos(i == 0 ? 5 : 11,1,0)), memberId(center, "warehouse:guard:" + i)); guard.m_128379_("WarehouseGuard", true);
        }
        settlement.m_128365_("Members", members); m_77762_();
    }
    private static CompoundTag addMember(ListTag members, CompoundTag settlement, QingqiuRole role, BlockPos home, UUID id) {
        // Each member starts as a publicSite copy of the settlement as it is at this moment, minus
        // Members and Plates, so it carries fields such as Site and Core; keys added to the
        // settlement later never reach earlier members. The member is appended and returned so
        // callers can add flags.
        var member = publicSite(settlement); member.m_128473_("Members"); member.m_128473_("Plates");
        member.m_128359_("Role", role.name()); member.m_128356_("Home", home.m_121878_()); member.m_128362_("Id", id); members.add(member); return member;
    }
    private static List<List<BlockPos>> stallGroups(QingqiuBuildingPiece palace) {
        // Splits the piece's trading stalls into runs. From the lowest packed position still
        // unused, a run extends in the directions m_122427_ and m_122428_ of its facing while the
        // neighbours are unused stalls with the same facing. A group's first block is its start,
        // which register uses as the group's identity.
        var groups = new ArrayList<List<BlockPos>>(); var unused = new HashSet<>(palace.blocks(ModBlocks.TRADING_STALL.get()));
        while (!unused.isEmpty()) {
            var start = unused.stream().min(java.util.Comparator.comparingLong(BlockPos::m_121878_)).orElseThrow();
            var state = palace.stateAt(start); var facing = state.m_61143_(HorizontalDirectionalBlock.f_54117_);
            var group = new ArrayList<BlockPos>(); group.add(start); unused.remove(start);
            for (var axis : List.of(facing.m_122427_(), facing.m_122428_())) {
                for (var next = start.m_121945_(axis); unused.contains(next) && palace.stateAt(next).m_61143_(HorizontalDirectionalBlock.f_54117_) == facing; next = next.m_121945_(axis)) {
                    unused.remove(next); group.add(next);
                }
            }
            groups.add(List.copyOf(group));
        }
        return groups;
    }

    /** Squared horizontal distance between two positions. */
    private static double horizontalDistance(BlockPos a, BlockPos b) {
        // The result is squared; callers compare it with 256.0 for a 16-block range or with 0.0
        // for the same column.
        double dx=(double)a.m_123341_()-b.m_123341_(), dz=(double)a.m_123343_()-b.m_123343_();
        return dx*dx+dz*dz;
    }
    private static boolean centeredAncestral(List<QingqiuBuildingPiece> pieces, QingqiuBuildingPiece palace, CompoundTag settlement) {
        // Needs the shrine point (15, 0, 15) in the same x and z column as the site center, at any
        // height, and exactly four mountain_gate pieces.
        return palace != null && horizontalDistance(BlockPos.m_122022_(settlement.m_128454_("Site")),
                palace.worldPosition(new BlockPos(15,0,15))) == 0.0D &&
                pieces.stream().filter(p -> p.buildingName().equals("mountain_gate")).count() == 4L;
    }
    /** Sets the protection and maze radii from the ancestral array footprint. */
    private static void setArrayRadii(CompoundTag tag, List<QingqiuBuildingPiece> pieces, QingqiuBuildingPiece palace) {
        int radius = arrayRadius(pieces, palace);
        // Example: radius 40 gives MazeRadius 38 and radius 2 gives 1; ArrayRadius0230 records
        // that array radii were set.
        tag.m_128405_("Radius", radius); tag.m_128405_("MazeRadius", Math.max(1, radius - 2));
        tag.m_128405_("ArrayRadius0230", radius);
    }
    /** Returns the radius covering all non-gate buildings and the clearance limit set by the mountain gates. */
    static int[] arrayRadii(List<QingqiuBuildingPiece> pieces, QingqiuBuildingPiece palace) {
        // The building radius reaches each corner of every non-gate authored box from the core
        // point (15, 13, 15), rounded up, plus 2, and is at least 16. The gate limit is the
        // smallest, over all mountain_gate pieces, of the distance from the core block's center to
        // the box, floored, minus 3.
        var center = palace.worldPosition(new BlockPos(15,13,15));
        int radius = 16, gateRadius = Integer.MAX_VALUE;
        for (var piece : pieces) {
            var authored = piece.authoredBounds();
            if (piece.buildingName().equals("mountain_gate")) {
                // Each axis term is the gap outside the box on that axis, or 0 when the center
                // lies within its range. Example: a gate box starting at x 40 with center x 15
                // gives dx 24.5; with dy and dz at 0, the limit is floor(24.5) - 3 = 21.
                double dx = Math.max(0.0D, Math.max(authored.m_162395_()-center.m_123341_()-0.5D,
                        center.m_123341_()+0.5D-authored.m_162399_()-1.0D));
                double dy = Math.max(0.0D, Math.max(authored.m_162396_()-center.m_123342_()-0.5D,
                        center.m_123342_()+0.5D-authored.m_162400_()-1.0D));
                double dz = Math.max(0.0D, Math.max(authored.m_162398_()-center.m_123343_()-0.5D,
                        center.m_123343_()+0.5D-authored.m_162401_()-1.0D));
                gateRadius = Math.min(gateRadius, (int)Math.floor(
                        Math.sqrt(dx*dx+dy*dy+dz*dz)) - 3);
                continue;
            }
            for (int x : new int[]{authored.m_162395_(), authored.m_162399_()})
                for (int y : new int[]{authored.m_162396_(), authored.m_162400_()})
                    for (int z : new int[]{authored.m_162398_(), authored.m_162401_()})
                        radius = Math.max(radius, (int)Math.ceil(Math.sqrt(center.m_123331_(new BlockPos(x,y,z)))) + 2);
        }
        // With no gate pieces, the gate limit stays Integer.MAX_VALUE.
        return new int[]{radius, gateRadius};
    }
    private static int arrayRadius(List<QingqiuBuildingPiece> pieces, QingqiuBuildingPiece palace) {
        var radii = arrayRadii(pieces, palace);
        // The building radius is capped by the gate limit and kept at least 1; for example, 45 and
        // 21 give 21, and a negative limit gives 1.
        return Math.max(1, Math.min(radii[0], radii[1]));
    }
    private static void correctGateHome(WanderingCultivatorEntity npc, CompoundTag persisted, CompoundTag member) {
        // Handles only gate-homed members whose NPC has not finished the correction, copying the
        // member's Home into the NPC data on each such call.
        if (!member.m_128471_("GateHome0230") || persisted.m_128471_("GateHome0230")) return;
        var home=BlockPos.m_122022_(member.m_128454_("Home")); persisted.m_128356_("Home", home.m_121878_());
        // With a target from m_5448_, or a suppressed siege routine, it returns without the done
        // flag, so the check runs again on a later observation.
        if (npc.m_5448_() != null || npc.isSiegeHomeRoutineSuppressed()) return;
        // Guards 16 or more blocks away horizontally, or no more than 4 blocks above home, are
        // marked done without moving.
        if (horizontalDistance(npc.m_20183_(), home) >= 256.0D || npc.m_20186_() <= home.m_123342_()+4) {
            persisted.m_128379_("GateHome0230", true); return;
        }
        /* A guard standing high above its gate is teleported onto its home tile
           once the tile is loaded, has solid ground and room for the guard. */
        var stand=Vec3.m_82539_(home).m_82520_(0,0.25D,0);
        // The collision box is shifted to the standing point, so the space check tests the
        // destination rather than the current spot.
        var box=npc.m_20191_().m_82383_(stand.m_82546_(npc.m_20182_()));
        // If any of the three checks fails, nothing is marked, so the move is tried again on a
        // later call.
        if (npc.m_9236_().m_46805_(home) &&
                !npc.m_9236_().m_8055_(home.m_7495_()).m_60812_(npc.m_9236_(),home.m_7495_()).m_83281_() &&
                npc.m_9236_().m_45756_(npc,box)) {
            npc.m_21573_().m_26573_(); npc.m_8127_();
            npc.m_6021_(stand.f_82479_, stand.f_82480_, stand.f_82481_);
            npc.m_20256_(Vec3.f_82478_); persisted.m_128379_("GateHome0230", true);
        }
    }
    private void updateGeneratedArray(ServerLevel level, CompoundTag site) {
        // New sites set ArrayAdjusted0230 at register, so this targets sites whose radii were
        // added later by the repair path.
        if (!site.m_128441_("ArrayRadius0230") || site.m_128471_("ArrayAdjusted0230")) return;
        var coreBottom = BlockPos.m_122022_(site.m_128454_("Core"));
        if (!ChunkResidency.isResident(level, coreBottom)) return;
        if (level.m_7702_(coreBottom) instanceof FormationCorePlateBlockEntity core) {
            // Waits until tick has configured the core plate, then resizes the protection and maze
            // flags; a false result leaves the site unadjusted for another try.
            if (!site.m_128437_("InitializedPlates",4).contains(LongTag.m_128882_(coreBottom.m_121878_()))) return;
            if (!core.resizeGeneratedArray(Map.of(BlockPos.m_122022_(site.m_128454_("ProtectionFlag")), site.m_128451_("Radius"), BlockPos.m_122022_(site.m_128454_("MazeFlag")), site.m_128451_("MazeRadius")))) return;
        }
        // Also reached when the block entity is not a core plate, which ends the adjustment
        // without resizing anything.
        site.m_128379_("ArrayAdjusted0230", true); m_77762_();
    }

    private void tick(ServerLevel level) {
        // Warehouse work and one upgrade attempt run on every call, before the queued sites.
        QingqiuWarehouse.tick(level, this);
        upgradeWarehouse(level);
        // At most four sites are taken from the front of the queue, and each goes to the back
        // unless complete() passes. Example: with 10 pending, 4 are processed and any unfinished
        // ones wait behind the other 6.
        int budget=Math.min(4,pending.size()); for(int n=0;n<budget;n++){long center=pending.removeFirst();var site=sites.get(center);
            initializeWarehouse(level, site);
            if(QingqiuRoadClearance.advance(level, site)) m_77762_();
            /* Places the upper immortal core above the lower one once its chunk is loaded. */
            if (site.m_128441_("ExtraCore1610") && !site.m_128471_("ExtraCoreDone1610")) {
                var upper = BlockPos.m_122022_(site.m_128454_("ExtraCore1610"));
                if (ChunkResidency.isResident(level, upper)) {
                    if (level.m_8055_(upper).m_60795_() && level.m_8055_(upper.m_7495_()).m_60713_(ModBlocks.IMMORTAL_SPIRIT_VEIN_CORE.get()))
                        level.m_7731_(upper, ModBlocks.IMMORTAL_SPIRIT_VEIN_CORE.get().m_49966_(), 18);
                    // ExtraCoreDone1610 is set as soon as the chunk is resident, placed or not, so
                    // the placement is tried only once.
                    site.m_128379_("ExtraCoreDone1610", true); m_77762_();
                }
            }
            if (site.m_128441_("ArrayRadius0230") && site.m_128441_("ExtraCore1610") && !site.m_128471_("CorePair0230")) {
                /* Removes a third immortal core stacked above the upper core pair. */
                var upper = BlockPos.m_122022_(site.m_128454_("ExtraCore1610")).m_7494_();
                if (ChunkResidency.isResident(level, upper)) {
                    if (site.m_128441_("ExtraCore1692") && site.m_128454_("ExtraCore1692") == upper.m_121878_()
                            && level.m_8055_(upper).m_60713_(ModBlocks.IMMORTAL_SPIRIT_VEIN_CORE.get())
                            && level.m_8055_(upper.m_7495_()).m_60713_(ModBlocks.IMMORTAL_SPIRIT_VEIN_CORE.get())
                            && level.m_8055_(upper.m_6625_(2)).m_60713_(ModBlocks.IMMORTAL_SPIRIT_VEIN_CORE.get()))
                        level.m_7731_(upper, Blocks.f_50016_.m_49966_(), 18);
                    // CorePair0230 is likewise set after one resident check, whether or not a
                    // block was cleared.
                    site.m_128379_("CorePair0230", true); m_77762_();
                }
            }
            // A member counts as spawned when an entity with its Id already exists or the spawn
            // succeeds, so this loop never spawns a second entity for the same id.
            for(Tag t:site.m_128437_("Members",10)){var m=(CompoundTag)t; if(m.m_128471_("Spawned"))continue;
                // Spawning waits for the home chunk to be resident and to pass m_143340_.
                var home=BlockPos.m_122022_(m.m_128454_("Home")); if(!ChunkResidency.isResident(level, home) || !level.m_143340_(home)) continue;
                UUID id=m.m_128342_("Id");
                if(level.m_8791_(id)!=null || QingqiuSettlementNpc.spawn(level,m)){m.m_128379_("Spawned",true);m_77762_();}
            }
            var done=site.m_128437_("InitializedPlates",4);
            // Plates already in InitializedPlates are skipped; each remaining plate needs both its
            // own chunk and the lift flag's chunk resident.
            for(Tag tag:site.m_128437_("Plates",4)){if(done.contains(tag))continue;var pos=BlockPos.m_122022_(((LongTag)tag).m_7046_());
                BlockPos lift = BlockPos.m_122022_(site.m_128454_("LiftFlag"));
                if (!ChunkResidency.isResident(level, pos) || !ChunkResidency.isResident(level, lift)) continue;
                if(level.m_7702_(pos) instanceof FormationCorePlateBlockEntity plate){
                    var flags=new LinkedHashMap<BlockPos,Integer>();
                    /* Every plate gets the lift flag; the core plate also gets the protection, maze and rejuvenation flags. */
                    flags.put(lift,1);
                    if(pos.m_121878_()==site.m_128454_("Core")){
                    flags.put(BlockPos.m_122022_(site.m_128454_("ProtectionFlag")),site.m_128451_("Radius"));
                    // MazeRadius falls back to Radius on sites without it; rejuvenation always
                    // uses 10.
                    flags.put(BlockPos.m_122022_(site.m_128454_("MazeFlag")),site.m_128441_("MazeRadius")?site.m_128451_("MazeRadius"):site.m_128451_("Radius"));
                    flags.put(BlockPos.m_122022_(site.m_128454_("RejuvenationFlag")),10); }
                    String id = QingqiuSettlementNpc.siteName(site);
                    // Only a successful configuration records the plate, so failed plates are
                    // retried on a later pass.
                    if (plate.configureGeneratedSectArray(id, flags, site.m_128451_("Radius"))) {
                        done.add(tag.m_6426_()); site.m_128365_("InitializedPlates", done); m_77762_();
                    }
                }
            }
            updateGeneratedArray(level, site);
            if(!complete(site))pending.addLast(center);}
    }
    private void upgradeWarehouse(ServerLevel level) {
        // Picks one site per call in rotation; only a site with LegacyBounds and no WarehousePlate
        // gets an attempt, and at most one every 1200 units of m_46467_.
        if(sites.isEmpty())return;
        /* One site without a warehouse is considered per call. */
        var values=new ArrayList<>(sites.values()); var site=values.get(Math.floorMod(upgradeCursor++,values.size()));
        if(!site.m_128441_("WarehousePlate")&&site.m_128441_("LegacyBounds")){
            if(level.m_46467_()<site.m_128454_("WarehouseUpgradeAttemptAt"))return;
            // The next attempt time is stored before any work, so a failed search or placement
            // also waits the full 1200.
            site.m_128356_("WarehouseUpgradeAttemptAt",level.m_46467_()+1200L); m_77762_();
            if(!site.m_128441_("WarehouseUpgradePlan")){
                /* An empty plan means no candidate was found. */
                var plan=QingqiuWarehouseUpgrade.findCandidate(level,site); m_77762_();
                if(plan.m_128456_())return; site.m_128365_("WarehouseUpgradePlan",plan);
            }
            // Pending warehouse work is flushed first, and a false result postpones the upgrade;
            // after registration it is flushed again.
            if(!QingqiuWarehouse.flush(level,this))return;
            var upgrade=QingqiuWarehouseUpgrade.place(level,site,site.m_128469_("WarehouseUpgradePlan"));
            if(upgrade==null)return; /* The stored plan is kept for the next attempt. */
            // Registering adds WarehousePlate and the warehouse members, and requeueing lets tick
            // configure the plate and spawn them.
            registerWarehouse(site,upgrade); if(!pending.contains(site.m_128454_("Site")))pending.add(site.m_128454_("Site"));
            m_77762_(); QingqiuWarehouse.flush(level,this);
        }
    }
    /**
     * A site is complete when its roads are cleared and any warehouse has its mid core and
     * configuration. Where they apply, the upper core step, the core pair check and the array
     * adjustment must also be done. Plates are compared by count only, and every member must be
     * spawned.
     */
    private static boolean complete(CompoundTag s){return s.m_128437_("RoadClearance0231",10).isEmpty()
            &&(!s.m_128441_("WarehousePlate")||(s.m_128471_("WarehouseMidCore333")&&s.m_128471_("WarehouseInitialized")))
            &&(!s.m_128441_("ExtraCore1610")||s.m_128471_("ExtraCoreDone1610"))
            &&(!s.m_128441_("ArrayRadius0230")||!s.m_128441_("ExtraCore1610")||s.m_128471_("CorePair0230"))
            &&(!s.m_128441_("ArrayRadius0230")||s.m_128471_("ArrayAdjusted0230"))
            &&s.m_128437_("InitializedPlates",4).size()==s.m_128437_("Plates",4).size()
            &&s.m_128437_("Members",10).stream().allMatch(t->((CompoundTag)t).m_128471_("Spawned"));}

    /**
     * Replaces the warehouse's low spirit vein core with a mid one, keeping its block entity data.
     *
     * Returns false while the core's chunk is not resident or the replacement fails.
     */
    public boolean upgradeWarehouseCore(ServerLevel level, CompoundTag site) {
        // Sites without a warehouse, or already upgraded, report success so initializeWarehouse
        // can go on.
        if (!site.m_128441_("WarehousePlate") || site.m_128471_("WarehouseMidCore333")) return true;
        var pos = BlockPos.m_122022_(site.m_128454_("WarehousePlate")).m_7495_();
        if (!ChunkResidency.isResident(level, pos)) return false;
        // Only a low core is replaced; any other block there just gets WarehouseMidCore333 set,
        // which ends the step.
        if (level.m_8055_(pos).m_60713_(ModBlocks.LOW_SPIRIT_VEIN_CORE.get())) {
            // The old block entity's saved tag is read before the block changes and loaded into
            // the new block entity. Clearing WarehouseInitialized makes initializeWarehouse
            // configure the plate again.
            var old = level.m_7702_(pos); var oldTag = old == null ? null : old.m_187482_();
            if (!level.m_7731_(pos, ModBlocks.MID_SPIRIT_VEIN_CORE.get().m_49966_(), 18)) return false;
            var replacement = level.m_7702_(pos);
            if (oldTag != null && replacement != null) { replacement.m_142466_(oldTag); ChunkResidency.setChangedResident(replacement); }
            site.m_128379_("WarehouseInitialized", false);
        }
        site.m_128379_("WarehouseMidCore333", true);
        m_77762_();
        return true;
    }

    private void initializeWarehouse(ServerLevel level, CompoundTag site) {
        if (!site.m_128441_("WarehousePlate")) return;
        var plate = BlockPos.m_122022_(site.m_128454_("WarehousePlate"));
        // Configuration waits for the core step, so the plate is configured only after the mid
        // core is in place.
        if (!upgradeWarehouseCore(level, site)) return;
        if (site.m_128471_("WarehouseInitialized")) return;
        var flag = BlockPos.m_122022_(site.m_128454_("WarehouseFlag"));
        if (!ChunkResidency.isResident(level, plate) || !ChunkResidency.isResident(level, flag)) return;
        // The warehouse plate gets only its own flag, with radius 14 as both flag and array
        // radius; success is recorded once.
        if (level.m_7702_(plate) instanceof FormationCorePlateBlockEntity core
                && core.configureGeneratedSectArray(QingqiuSettlementNpc.siteName(site),
                        Map.of(flag, 14), 14)) { site.m_128379_("WarehouseInitialized", true); m_77762_(); }
    }

    /**
     * Registration is handed to the server executor instead of running inside the load event; each
     * structure start of the chunk that passes m_73603_ is registered.
     */
    @SubscribeEvent public static void loaded(ChunkEvent.Load event){if(!(event.getLevel() instanceof ServerLevel level)||!(event.getChunk() instanceof LevelChunk c))return;level.m_7654_().execute(()->{for(var s:c.m_6633_().values())if(s.m_73603_())get(level).register(s);});}
    /**
     * Runs only in the END phase on server levels, when m_46467_ is a multiple of 40.
     */
    @SubscribeEvent public static void tick(TickEvent.LevelTickEvent event){if(event.phase==TickEvent.Phase.END&&event.level instanceof ServerLevel level&&level.m_46467_()%40==0)get(level).tick(level);}
}
