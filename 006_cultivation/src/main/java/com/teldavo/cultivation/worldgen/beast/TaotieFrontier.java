/*
 * Keeps per-site state for taotie frontiers in one saved compound tag and drives the sites from
 * server events. Chunk loads register canyon anchors and biome-source patches as sites. A level
 * tick every 20 ticks calls advance, which skips sites with no nearby non-spectator player and,
 * for the rest, sets up guards, runs manned siege machines, seeds nests, opens and advances
 * assaults through TaotieAssault, and spawns queued beasts. Beast deaths are reported back to
 * TaotieAssault, and static helper state is cleared when the server stops. All site data lives
 * under root, so each change calls m_77762_ to have it written.
 */
package com.teldavo.cultivation.worldgen.beast;

import com.teldavo.cultivation.cultivation.NaturalSedimentation;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.entity.TaotieEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.item.armor.XuanrongArmorItem;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.siege.SiegeBlock;
import com.teldavo.cultivation.siege.SiegeBlockEntity;
import com.teldavo.cultivation.siege.SiegeContent;
import com.teldavo.cultivation.siege.SiegeDuty;
import com.teldavo.cultivation.siege.SiegeKind;
import com.teldavo.cultivation.siege.SiegeStructure;
import com.teldavo.cultivation.util.ChunkResidency;
import com.teldavo.cultivation.worldgen.qingqiu.QingqiuBiomeSource;

import java.util.Arrays;
import java.util.Comparator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class TaotieFrontier extends SavedData {

    /**
     * Delay between registration and the first assault, in the same clock that advance reads as
     * now; at 20 ticks per second 1,440,000 ticks is 72,000 seconds, or 20 hours.
     */
    public static final long PERIOD = 1_440_000L;
    public static final int WAVE_TOTAL = 550;
    /**
     * Cap on how many spawned beasts a site may have in its Active map before advance stops
     * spawning more.
     */
    public static final int ACTIVE_LIMIT = 50;
    /**
     * Key under which this data is stored; get passes it with load and the constructor, so a level
     * holds one shared instance.
     */
    public static final String ID = "teldavo_taotie_frontier";
    /**
     * Whole persistent state; sites live under "Sites", keyed by the anchor's packed long written
     * as a decimal string.
     */
    private CompoundTag root = new CompoundTag();

    public static TaotieFrontier get(ServerLevel level) {
        return level.m_8895_().m_164861_(TaotieFrontier::load, TaotieFrontier::new, ID);
    }

    /**
     * Replaces the empty root of a fresh instance with the result of m_6426_ on the stored tag.
     */
    public static TaotieFrontier load(CompoundTag tag) {
        TaotieFrontier data = new TaotieFrontier();
        data.root = tag.m_6426_();
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128391_(root);
        tag.m_128405_("Schema", 2);
        return tag;
    }

    /**
     * Creates the "Sites" compound if it is missing or is not a compound (NBT type 10), so callers
     * never get a null container.
     */
    public CompoundTag sites() {
        if (!root.m_128425_("Sites", 10)) root.m_128365_("Sites", new CompoundTag());
        return root.m_128469_("Sites");
    }

    /**
     * Registering an anchor twice returns the stored site unchanged, so repeated chunk loads do
     * not reset its timer or guards. A new site's first assault opens PERIOD ticks after this
     * call.
     */
    public CompoundTag register(ServerLevel level, BlockPos pos) {
        String key = Long.toString(pos.m_121878_());
        if (!sites().m_128441_(key)) {
            CompoundTag site = new CompoundTag();
            site.m_128356_("Anchor", pos.m_121878_());
            site.m_128356_("Next", level.m_46467_() + PERIOD);
            site.m_128365_("Guards", new CompoundTag());
            site.m_128365_("Active", new CompoundTag());
            sites().m_128365_(key, site);
            m_77762_();
        }
        return sites().m_128469_(key);
    }

    /**
     * The region fields are written only on the first call for an anchor; later calls with another
     * patch at the same anchor keep the first seed, RX, RZ and Turn.
     */
    public CompoundTag registerRegion(ServerLevel level, TaotieRegion.Patch patch) {
        CompoundTag site = register(level, patch.anchor());
        if (!site.m_128471_("Region153")) {
            site.m_128379_("Region153", true);
            site.m_128356_("RegionSeed", patch.seed());
            site.m_128405_("RX", patch.rx());
            site.m_128405_("RZ", patch.rz());
            site.m_128405_("Turn", patch.turn());
            m_77762_();
        }
        return site;
    }

    /**
     * Returns null for plain canyon sites. The patch's x and z come from the stored anchor, not
     * from stored fields.
     */
    public static TaotieRegion.Patch region(CompoundTag site) {
        if (!site.m_128471_("Region153")) return null;
        BlockPos anchor = BlockPos.m_122022_(site.m_128454_("Anchor"));
        return new TaotieRegion.Patch(site.m_128454_("RegionSeed"), anchor.m_123341_(), anchor.m_123343_(), site.m_128451_("RX"), site.m_128451_("RZ"), site.m_128451_("Turn"));
    }

    /**
     * Records the chunk as part of the region's enclosure, keeping the stored array sorted.
     */
    public static void markEnclosure(ServerLevel level, TaotieRegion.Patch patch, ChunkPos chunk) {
        level.m_7654_().execute(() -> {
            TaotieFrontier data = get(level);
            CompoundTag site = data.registerRegion(level, patch);
            long packed = chunk.m_45588_();
            long[] old = site.m_128467_("TaotieEnclosure358");
            int found = java.util.Arrays.binarySearch(old, packed);
            if (found >= 0) return;
            found = -found - 1;
            long[] updated = new long[old.length + 1];
            System.arraycopy(old, 0, updated, 0, found);
            updated[found] = packed;
            System.arraycopy(old, found, updated, found + 1, old.length - found);
            site.m_128388_("TaotieEnclosure358", updated);
            data.m_77762_();
        });
    }

    /**
     * Shifting by 4 turns block coordinates into chunk coordinates, rounding toward negative
     * infinity: x = 35 gives chunk 2, and x = -1 gives chunk -1. Correct only while markEnclosure
     * keeps the array sorted.
     */
    public static boolean hasEnclosure(CompoundTag site, BlockPos pos) {
        return Arrays.binarySearch(site.m_128467_("TaotieEnclosure358"), ChunkPos.m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4)) >= 0;
    }

    @SubscribeEvent
    public static void discover(ChunkEvent.Load event) {
        // Handles only server-side level chunks whose dimension equals Level.f_46428_; every other
        // load is ignored.
        if (!(event.getLevel() instanceof ServerLevel level) || !(event.getChunk() instanceof LevelChunk chunk) || level.m_46472_() != Level.f_46428_) return;
        for (var start : chunk.m_6633_().values()) {
            // Starts that fail m_73603_ are skipped; every TaotieCanyonPiece in the others
            // registers its anchor.
            if (!start.m_73603_()) continue;
            for (var piece : start.m_73602_()) if (piece instanceof TaotieCanyonPiece canyon) {
                // Registration is handed to execute instead of changing saved data inside the load
                // event.
                level.m_7654_().execute(() -> get(level).register(level, canyon.anchor));
            }
        }
        if (level.m_7726_().m_8481_().m_62218_() instanceof QingqiuBiomeSource source) {
            var patch = source.taotieAt(chunk.m_7697_().m_151390_(), chunk.m_7697_().m_151393_());
            // Samples the biome at chunk coordinate times 4 plus 2 (chunk 3 gives 14) and height
            // 24. A patch is registered only if that sample is in TaotieRegion.BIOME.
            if (patch != null && chunk.m_203495_(chunk.m_7697_().f_45578_ * 4 + 2, 24, chunk.m_7697_().f_45579_ * 4 + 2).m_203565_(TaotieRegion.BIOME)) {
                level.m_7654_().execute(() -> get(level).registerRegion(level, patch));
            }
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.LevelTickEvent event) {
        // Runs once per 20 ticks, at the end phase and only in one dimension, which spreads the
        // site work thinly.
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)
                || level.m_46472_() != Level.f_46428_ || level.m_46467_() % 20L != 0L) return;
        get(level).advance(level);
    }

    public void advance(ServerLevel level) {
        // Spawn budget shared by all sites in one pass. Each seeded nest and each beast added uses
        // one, so a pass adds at most two beasts in total.
        int constructed = 2;
        for (String key : sites().m_128431_()) {
            CompoundTag site = sites().m_128469_(key);
            BlockPos anchor = BlockPos.m_122022_(site.m_128454_("Anchor"));
            TaotieRegion.Patch region = region(site);
            // 65,536 is 256 squared and 810,000 is 900 squared; region sites use the larger
            // threshold. Far sites only refresh HUD and leases with false and do no other work.
            boolean near = level.m_6907_().stream().anyMatch(p -> !p.m_5833_()
                    && p.m_20238_(Vec3.m_82512_(anchor)) < (region == null ? 65536D : 810_000D));
            if (!near) {
                TaotieAssault.hud(level, key, site, false);
                TaotieAssault.leases(level, key, site, false);
                continue;
            }
            initializeGuards(level, site, anchor);
            operate(level, site, anchor);
            if (constructed > 0 && seedNest(level, site, anchor, key)) constructed--;
            long now = level.m_46467_();
            // A site opens only when its timer has expired, no assault is running and no beasts
            // from a previous round are still queued in Remaining.
            boolean open = now >= site.m_128454_("Next") && !TaotieAssault.running(site) && site.m_128451_("Remaining") == 0;
            // Leases are requested while an assault runs, while one could open, or during the
            // RetreatUntil168 window. Only the returned readiness lets start be called, and never
            // on peaceful difficulty.
            boolean ready = TaotieAssault.leases(level, key, site, TaotieAssault.running(site) || open || now < site.m_128454_("RetreatUntil168"));
            if (open && ready && level.m_46791_() != Difficulty.PEACEFUL && TaotieAssault.start(level, key, site)) m_77762_();
            if (TaotieAssault.running(site)) {
                TaotieAssault.advance(level, key, site);
                m_77762_();
            }
            TaotieAssault.hud(level, key, site, true);
            if (constructed > 0 && site.m_128451_("Remaining") > 0 && site.m_128469_("Active").m_128440_() < ACTIVE_LIMIT && now >= site.m_128454_("SpawnAt")) {
                // Sequence counts beasts already spawned. During an assault it is Wave168 times 10
                // minus Remaining, so wave 3 with 12 left gives 18. Otherwise the base is 72; with
                // 70 left that gives 2.
                int sequence = (TaotieAssault.running(site) ? site.m_128451_("Wave168") * 10 : 72) - site.m_128451_("Remaining");
                int attempt = site.m_128451_("Attempt");
                // Attempt is raised and saved before the residency checks, so a failed try still
                // moves the next spawn point.
                site.m_128405_("Attempt", attempt + 1);
                m_77762_();
                // During an assault the line spans -210 to 210 in steps of 14. With sequence 18
                // and attempt 5, floorMod(23, 31) is 23, minus 15 is 8, times 14 is 112. Between
                // assaults it spans -12 to 12 in steps of 4.
                int frontage = TaotieAssault.running(site) ? (Math.floorMod(sequence + attempt, 31) - 15) * 14 : ((sequence + attempt) % 7 - 3) * 4;
                BlockPos at = region == null ? anchor.m_7918_(((sequence + attempt) % 7 - 3) * 4, 0, -12 + sequence % 5 * 5)
                        : region.at(frontage, 80, region.wallZ(frontage) - 250 + sequence % 5 * 5);
                // Skips the spawn if the spawn point lacks six chunks of resident halo or if the
                // wall reference point fails m_46805_. The budget and Remaining are untouched, so
                // a later pass retries.
                if (!ChunkResidency.isHaloResident(level, at, 6) || !level.m_46805_(region == null ? anchor.m_7918_(0, 0, 64) : region.at(0, 80, region.wallZ(0)))) continue;
                // Stand on the highest surface among the surrounding 3x3 columns.
                at = safeFloor(level, at);
                TaotieEntity beast = ModEntities.TAOTIE.get().m_20615_(level);
                if (beast == null) continue;
                beast.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0, 0);
                // Every eighth sequence number, 0, 8, 16 and so on, spawns at QI_REFINING; all
                // others spawn MORTAL.
                beast.initializeRealm(sequence % 8 == 0 ? Realm.QI_REFINING : Realm.MORTAL);
                beast.m_21530_();
                NaturalSedimentation.mark(beast, MobSpawnType.STRUCTURE);
                // These tags link the beast to its site and cycle; the death handler reads
                // TaotieSite to find the site again.
                beast.getPersistentData().m_128359_("TaotieSite", key);
                beast.getPersistentData().m_128405_("TaotieCycle", site.m_128451_("Cycle"));
                beast.getPersistentData().m_128356_("TaotieMarch", (region == null ? anchor.m_7918_((sequence % 7 - 3) * 7, 2, 120) : region.at(frontage, 82, region.wallZ(frontage) + 100)).m_121878_());
                if (region != null) {
                    // The difference of two region points one step apart along z gives the march
                    // direction after the region's turn.
                    BlockPos forward = region.at(0, 0, 1).m_121996_(region.at(0, 0, 0));
                    beast.getPersistentData().m_128405_("TaotieMarchDX", forward.m_123341_());
                    beast.getPersistentData().m_128405_("TaotieMarchDZ", forward.m_123343_());
                }
                // Only a successful add records the UUID in Active with its spawn time, lowers
                // Remaining, and sets a 40-tick gap before the next spawn at this site.
                if (level.m_45786_(beast) && level.m_7967_(beast)) {
                    site.m_128469_("Active").m_128356_(beast.m_20148_().toString(), now);
                    site.m_128405_("Remaining", site.m_128451_("Remaining") - 1);
                    site.m_128356_("SpawnAt", now + 40L);
                    m_77762_();
                    constructed--;
                }
            }
        }
    }

    /**
     * Starts at m_141937_ and keeps the highest MOTION_BLOCKING_NO_LEAVES height over the 3x3
     * columns around pos. A beast on sloped ground then stands above every neighbouring surface.
     */
    private static BlockPos safeFloor(ServerLevel level, BlockPos pos) {
        int y = level.m_141937_();
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) {
            y = Math.max(y, level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos.m_123341_() + x, pos.m_123343_() + z));
        }
        return new BlockPos(pos.m_123341_(), y, pos.m_123343_());
    }

    /**
     * Places at most four nest beasts, at x offsets -18, -6, 6 and 18. NestSeeded rises only when
     * the add succeeds, so a failed index is retried on a later pass. Returns true only when a
     * beast was added, which lets advance charge the budget.
     */
    private boolean seedNest(ServerLevel level, CompoundTag site, BlockPos anchor, String key) {
        int nestIndex = site.m_128451_("NestSeeded");
        if (nestIndex >= 4) return false;
        TaotieRegion.Patch region = region(site);
        BlockPos at = region == null ? anchor.m_7918_(-18 + nestIndex * 12, 0, -18) : region.at(-18 + nestIndex * 12, 80, 84);
        if (!ChunkResidency.isHaloResident(level, at, 6)) return false;
        at = safeFloor(level, at);
        TaotieEntity beast = ModEntities.TAOTIE.get().m_20615_(level);
        if (beast == null) return false;
        beast.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0.0F, 0.0F);
        beast.initializeRealm(Realm.MORTAL);
        beast.m_21530_();
        // Ties the nest beast to a home point with radius 28.
        beast.m_21446_(region == null ? anchor : region.at(0, 80, 84), 28);
        beast.getPersistentData().m_128359_("TaotieNest", key);
        if (!level.m_45786_(beast) || !level.m_7967_(beast)) return false;
        site.m_128405_("NestSeeded", nestIndex + 1); m_77762_(); return true;
    }

    private void initializeGuards(ServerLevel level, CompoundTag site, BlockPos anchor) {
        // Region sites hand guard setup to TaotieDefenses; only canyon sites go through the seven
        // slots below.
        if (region(site) != null) {
            TaotieDefenses.initialize(level, site, this);
            return;
        }
        CompoundTag guards = site.m_128469_("Guards");
        TaotieRegion.Patch region = region(site);
        for (int i = 0; i < 7; i++) {
            String key = Integer.toString(i);
            if (guards.m_128441_(key)) continue;
            // Slots 0 to 6 give x offsets -60 to 60 in steps of 20; slot 3, the trebuchet, sits at
            // z 64 and the others at z 60.
            int slotX = (i - 3) * 20;
            BlockPos at = region == null ? anchor.m_7918_(slotX, 27, i == 3 ? 64 : 60)
                    : region.at(slotX, region.deck(slotX) + 1, region.wallZ(slotX) + (i == 3 ? 0 : -7));
            if (!ChunkResidency.isHaloResident(level, at, 16)) continue;
            if (region != null) {
                BlockPos edge = region.at(i == 3 ? 14 : slotX, region.deck(slotX), region.wallZ(i == 3 ? 14 : slotX) + 14);
                if (!ChunkResidency.isResident(level, edge)) continue;
                if (level.m_8055_(edge).m_60713_(Blocks.f_50470_) || level.m_8055_(edge).m_60713_(Blocks.f_50225_)
                        || level.m_8055_(edge).m_60713_(Blocks.f_50222_) || level.m_8055_(edge).m_60713_(Blocks.f_50223_)) {
                    at = region.at(slotX, region.deck(slotX) + 1, region.wallZ(slotX) + (i == 3 ? -10 : -11));
                }
                if (level.m_8055_(region.at(slotX, region.deck(slotX), region.wallZ(slotX))).m_60713_(Blocks.f_50225_)) {
                    int firingX = i == 3 ? slotX : TaotieDeckPattern.firingX(region, slotX);
                    at = region.at(firingX, region.deck(firingX) + 1, region.wallZ(firingX) + (i == 3 ? -8 : -15));
                }
                if (!ChunkResidency.isHaloResident(level, at, 16)) continue;
            }
            // A machine is placed only on one of the listed support blocks, with an empty space or
            // the listed cover block above.
            if (level.m_8055_(at.m_7495_()).m_60713_(Blocks.f_50470_) || level.m_8055_(at.m_7495_()).m_60713_(Blocks.f_50222_)
                    || level.m_8055_(at.m_7495_()).m_60713_(Blocks.f_50225_) || level.m_8055_(at.m_7495_()).m_60713_(Blocks.f_50223_)
                    || level.m_8055_(at.m_7495_()).m_60713_(Blocks.f_50224_)) {
                BlockState cover = level.m_8055_(at);
                if (cover.m_60795_() || cover.m_60713_(Blocks.f_50125_) && cover.m_247087_()) {
                    // Slot 3 gets a trebuchet, even slots 0, 2, 4 and 6 get ballistas, and slots 1
                    // and 5 get cannons.
                    SiegeKind kind = i == 3 ? SiegeKind.TREBUCHET : i % 2 == 0 ? SiegeKind.BALLISTA : SiegeKind.CANNON;
                    BlockState machine = SiegeContent.BLOCKS.get(kind.blockId(0)).get().m_49966_()
                            .m_61124_(SiegeBlock.FACING, Direction.m_122407_(Math.floorMod(2 + (region == null ? 0 : region.turn()), 4)));
                    if (!SiegeStructure.canPlace(level, at, machine, null)) continue;
                    level.m_7731_(at, machine, 3); SiegeStructure.place(level, at, machine);
                    if (level.m_7702_(at) instanceof SiegeBlockEntity placed) {
                        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
                        if (npc == null) continue;
                        Vec3 station = placed.station();
                        npc.m_7678_(station.f_82479_, station.f_82480_, station.f_82481_, 180 + (region == null ? 0 : region.turn() * 90), 0.0F);
                        CompoundTag spawn = new CompoundTag();
                        // The cannon slots 1 and 5 get qi_refining guards; all others get mortal
                        // guards, and setMorality and the snapshot below repeat that choice.
                        spawn.m_128359_("forcedRealmId", i == 1 || i == 5 ? "qi_refining" : "mortal");
                        spawn.m_128359_("forcedRaceId", "human");
                        npc.m_6518_(level, level.m_6436_(at), MobSpawnType.STRUCTURE, null, spawn);
                        npc.setMorality(100);
                        npc.applySectCultivationSnapshot(i == 1 || i == 5 ? Realm.QI_REFINING : Realm.MORTAL, SubStage.EARLY, 0);
                        npc.m_35311_().m_6211_();
                        npc.m_21530_();
                        npc.m_21446_(at, 12);
                        npc.m_8061_(EquipmentSlot.HEAD, new ItemStack(XuanrongArmorItem.HELMET.get()));
                        npc.m_8061_(EquipmentSlot.CHEST, new ItemStack(XuanrongArmorItem.CHEST.get()));
                        npc.m_8061_(EquipmentSlot.LEGS, new ItemStack(XuanrongArmorItem.LEGS.get()));
                        npc.m_8061_(EquipmentSlot.FEET, new ItemStack(XuanrongArmorItem.BOOTS.get()));
                        npc.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
                        npc.getPersistentData().m_128359_("TaotieGuardSite", Long.toString(anchor.m_121878_()));
                        npc.getPersistentData().m_128356_("TaotieGuardStation", at.m_121878_());
                        npc.m_21153_(npc.m_21233_());
                        npc.m_6593_(Component.m_237115_("entity.teldavo_cultivation.xuanrong_guard"));
                        // Binds the machine to this guard's UUID and facing. operate later checks
                        // that owner before re-marking the machine or seating the guard.
                        placed.markFrontier(); placed.owner = npc.m_20148_(); placed.yaw = 180 + (region == null ? 0 : region.turn() * 90); placed.changed();
                        if (level.m_7967_(npc)) {
                            // The slot is recorded only when the guard is added; otherwise it
                            // stays open and is tried again on a later pass.
                            CompoundTag slot = new CompoundTag(); slot.m_128362_("Id", npc.m_20148_()); slot.m_128356_("Machine", at.m_121878_());
                            guards.m_128365_(key, slot); m_77762_();
                        }
                        // Returns after the first placed machine, so each call sets up at most one
                        // slot.
                        return;
                    }
                }
            }
        }
    }

    private void operate(ServerLevel level, CompoundTag site, BlockPos anchor) {
        CompoundTag guards = site.m_128469_("Guards");
        for (String key : guards.m_128431_()) {
            CompoundTag guard = guards.m_128469_(key);
            if (!guard.m_128441_("Machine")) continue;
            BlockPos recorded = BlockPos.m_122022_(guard.m_128454_("Machine"));
            // Re-marks each recorded machine as frontier on every pass while its chunk is resident
            // and its owner still matches the guard's UUID.
            if (guard.m_128403_("Id") && ChunkResidency.isResident(level, recorded)
                    && level.m_7702_(recorded) instanceof SiegeBlockEntity existing
                    && guard.m_128342_("Id").equals(existing.owner)) existing.markFrontier();
            if (guard.m_128403_("Id") && level.m_8791_(guard.m_128342_("Id")) instanceof WanderingCultivatorEntity npc) {
                // Dead guards, guards in soul state and guards whose combat is suppressed are left
                // alone this pass.
                if (!npc.m_6084_() || npc.isNpcSoulState() || npc.isCombatActionSuppressedByControl()) continue;
                BlockPos at = BlockPos.m_122022_(guard.m_128454_("Machine"));
                if (!ChunkResidency.isResident(level, at) || !(level.m_7702_(at) instanceof SiegeBlockEntity machine)
                        || !npc.m_20148_().equals(machine.owner)) continue;
                // Chooses the nearest beast that the machine accepts. The guard is sent to the
                // station and mounts once within 2 blocks (4.0 squared).
                TaotieEntity target = TaotieDefenses.targets(level).stream().filter(machine::acceptsNpcTarget)
                        .min(Comparator.comparingDouble(npc::m_20280_)).orElse(null);
                if (target != null) {
                    npc.m_6710_(target);
                    if (!npc.m_20159_()) {
                        SiegeDuty.assign(npc, machine);
                        if (npc.m_20238_(machine.station()) < 4.0D) machine.mount(npc);
                    }
                } else if (!npc.m_20159_() && npc.m_5448_() == null && npc.m_20238_(machine.station()) > 4.0D) {
                    SiegeDuty.assign(npc, machine);
                }
            }
        }
    }

    /**
     * Runs last and ignores cancelled deaths, so only deaths that stand are reported.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void death(LivingDeathEvent event) {
        if (event.isCanceled() || !(event.getEntity() instanceof TaotieEntity beast) || !(beast.m_9236_() instanceof ServerLevel level)) return;
        String key = beast.getPersistentData().m_128461_("TaotieSite");
        TaotieFrontier data = get(level);
        CompoundTag site = data.sites().m_128469_(key);
        // Only beasts whose TaotieSite key finds a non-empty stored site are reported to
        // TaotieAssault.
        if (!site.m_128456_()) {
            TaotieAssault.died(level, beast, site);
            data.m_77762_();
        }
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) { TaotieAssault.clear(); TaotieDefenses.clear(); }
}
