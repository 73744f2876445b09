/*
 * Keeps a per-level saved list of contamination sources, one per gate, each recording the packed
 * positions it has converted into Mojie blocks, and runs their spread and spawning from the level
 * tick. A source is registered the first time a MowuEntity arrives through a gate outside the
 * MOJIE dimension. Every 20 ticks, spread visits up to four sources round-robin and rewrites up to
 * two nearby blocks for each source whose gate is still open to the Mojie and has a player within
 * 128 blocks. Every 200 ticks, spawning tries recorded cells and random columns near players. A
 * purge flag on a source stops its cells from producing spawns.
 */
package com.teldavo.cultivation.realmgate;

import com.teldavo.cultivation.cultivation.beast.MowuArts;
import com.teldavo.cultivation.cultivation.beast.MowuOrders;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.sect.SectTerritoryProtection;
import com.teldavo.cultivation.entity.MowuEntity;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.registry.ModDimensions;
import com.teldavo.cultivation.util.ChunkResidency;
import com.teldavo.cultivation.util.SpellTerrainDestructionHelper;
import com.teldavo.cultivation.worldgen.mojie.MojieContent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Evil-realm contamination spreading from gates linked to the Mojie. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class MojieIncursion extends SavedData {
    private static final String ID = "teldavo_mojie_incursion192";
    /**
     * cells keeps insertion order for random index picks and for saving, and membership gives fast
     * duplicate checks; add updates both together, so each packed position appears at most once in
     * cells.
     */
    private static final class Source {
        final UUID gate; final BlockPos root; boolean purged; final ArrayList<Long> cells = new ArrayList<>();
        final HashSet<Long> membership = new HashSet<>();
        Source(UUID gate, BlockPos root) { this.gate = gate; this.root = root.m_7949_(); }
        void add(BlockPos pos) { if (membership.add(pos.m_121878_())) cells.add(pos.m_121878_()); }
    }
    /**
     * sources and byGate hold the same Source objects and must be updated together; the list order
     * sets the round-robin order used by both cursors.
     */
    private final ArrayList<Source> sources = new ArrayList<>();
    private final Map<UUID, Source> byGate = new HashMap<>();
    /**
     * Both cursors only ever increase and can wrap past Integer.MAX_VALUE to negative values;
     * Math.floorMod still maps them into range, so with three sources a cursor of -1 selects index
     * 2.
     */
    private int spreadCursor, spawnCursor;
    /**
     * Loads the saved instance stored under ID for this level, or creates an empty one.
     */
    public static MojieIncursion get(ServerLevel level) { return level.m_8895_().m_164861_(MojieIncursion::load, MojieIncursion::new, ID); }
    public static MojieIncursion load(CompoundTag tag) {
        MojieIncursion data = new MojieIncursion();
        // Type 10 is the NBT compound tag, so entries of any other type are not read.
        for (Tag raw : tag.m_128437_("Sources", 10)) {
            CompoundTag node = (CompoundTag) raw; if (!node.m_128403_("Gate")) continue;
            Source s = new Source(node.m_128342_("Gate"), BlockPos.m_122022_(node.m_128454_("Root"))); s.purged = node.m_128471_("PurgeSuppressed");
            for (long value : node.m_128467_("Cells")) s.add(BlockPos.m_122022_(value));
            // When two nodes share a gate UUID, the first one loaded wins and the later one is
            // dropped.
            if (data.byGate.putIfAbsent(s.gate, s) == null) data.sources.add(s);
        }
        return data;
    }
    @Override public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Source s : sources) {
            CompoundTag node = new CompoundTag(); node.m_128362_("Gate", s.gate); node.m_128356_("Root", s.root.m_121878_());
            // PurgeSuppressed is written only when true; load reads a missing key as false, so
            // both states round-trip.
            node.m_128428_("Cells", s.cells); if (s.purged) node.m_128379_("PurgeSuppressed", true); list.add(node);
        }
        tag.m_128365_("Sources", list); return tag;
    }
    /**
     * Counts recorded positions without checking the world, so blocks changed since they were
     * recorded are still counted.
     */
    public int convertedCount() { int count = 0; for (Source s : sources) count += s.cells.size(); return count; }
    /**
     * Unknown ids are ignored, and the data is marked dirty only when the flag actually changes.
     */
    public void suppressPurgeSource(UUID id, boolean value) { Source s = byGate.get(id); if (s != null && s.purged != value) { s.purged = value; m_77762_(); } }
    /**
     * True only if at least one source contains the floor and every source containing it is
     * purged; a single unpurged source containing it, or no source at all, gives false.
     */
    private boolean suppressedFloor(BlockPos floor) {
        boolean matched = false;
        for (Source s : sources) {
            if (!s.membership.contains(floor.m_121878_())) continue;
            if (!s.purged) return false; matched = true;
        }
        return matched;
    }
    public static boolean openToMojie(RealmGateCore gate) {
        return gate.active && linksMojie(gate);
    }
    /**
     * A gate with no level, or one that stands inside MOJIE itself, never counts as linked.
     */
    public static boolean linksMojie(RealmGateCore gate) {
        return gate.m_58904_() != null && !gate.m_58904_().m_46472_().equals(ModDimensions.MOJIE)
                && (gate.origin() == 4 || (gate.target() != null && gate.target().world().equals(ModDimensions.MOJIE)));
    }
    /**
     * Non-Mowu entities, client levels and arrivals inside MOJIE are ignored. The first arrival
     * through a gate registers it as a source. The mob's persistent data then gets an exit
     * deadline 200 ticks ahead, an exit point 10 blocks out, and a fusion delay pushed to at least
     * 400 ticks ahead; Math.max keeps any later delay already stored.
     */
    public static void arrived(RealmGateCore gate, LivingEntity entity) {
        if (!(entity instanceof MowuEntity mowu) || !(gate.m_58904_() instanceof ServerLevel level)
                || level.m_46472_().equals(ModDimensions.MOJIE)) return;
        MojieIncursion data = get(level);
        if (!data.byGate.containsKey(gate.identity)) { Source s = new Source(gate.identity, gate.m_58899_()); data.sources.add(s); data.byGate.put(s.gate, s); data.m_77762_(); }
        CompoundTag tag = mowu.getPersistentData();
        tag.m_128356_("MojieGateExitUntil192", level.m_46467_() + 200L);
        // Horizontal direction from the gate centre to the mob; a mob offset by (3, y, 4)
        // normalizes to (0.6, 0, 0.8) and gets an exit point 6 and 8 blocks further out.
        Vec3 away = mowu.m_20182_().m_82546_(Vec3.m_82512_(gate.m_58899_())).m_82542_(1.0, 0.0, 1.0);
        // Within one block of the centre the direction is too short to trust, so the gate's facing
        // is used instead.
        if (away.m_82556_() < 1.0) away = Vec3.m_82528_(gate.facing().m_122436_());
        away = away.m_82541_();
        tag.m_128347_("MojieGateExitX192", mowu.m_20185_() + away.f_82479_ * 10.0);
        tag.m_128347_("MojieGateExitZ192", mowu.m_20189_() + away.f_82481_ * 10.0);
        tag.m_128356_("MowuFusionAfter171", Math.max(tag.m_128454_("MowuFusionAfter171"), level.m_46467_() + 400L));
        tag.m_128379_("MojieGateArrival192", true);
    }
    /**
     * Checked every 10 ticks of the mob's age, and only while it is idle: no target, no orders,
     * not busy, and before its exit deadline. Levels at the stored exit column are tried in the
     * order 0, +1, -1, +2, -2, +3, -3 from the mob's Y. The first air block whose block below has
     * a sturdy top face becomes the navigation target; if none qualifies, the search repeats at
     * the next 10-tick check.
     */
    public static void leaveGate(MowuEntity mowu) {
        if (!(mowu.m_9236_() instanceof ServerLevel level) || mowu.f_19797_ % 10 != 0 || mowu.m_5448_() != null
                || MowuOrders.ordered(mowu) || MowuArts.busy(mowu)) return;
        CompoundTag tag = mowu.getPersistentData(); if (tag.m_128454_("MojieGateExitUntil192") <= level.m_46467_()) return;
        BlockPos column = BlockPos.m_274561_(tag.m_128459_("MojieGateExitX192"), mowu.m_20186_(), tag.m_128459_("MojieGateExitZ192"));
        if (!ChunkResidency.isHaloResident(level, column, 3)) return;
        for (int dy : new int[] {0,1,-1,2,-2,3,-3}) {
            BlockPos candidate = column.m_7918_(0, dy, 0);
            if (level.m_8055_(candidate.m_7495_()).m_60783_(level, candidate.m_7495_(), Direction.UP) && level.m_8055_(candidate).m_60795_()) {
                mowu.reserveMovement(12); mowu.m_21573_().m_26519_(candidate.m_123341_()+0.5, candidate.m_123342_(), candidate.m_123343_()+0.5, 1.0); return;
            }
        }
    }
    /**
     * A position may be converted only if its surroundings are resident, it lies inside the world
     * border, it holds no block entity, and no sect territory, spawn protection or protection dome
     * covers it.
     */
    private static boolean terrainAllowed(ServerLevel level, BlockPos pos) {
        return ChunkResidency.isHaloResident(level, pos, 2) && level.m_6857_().m_61937_(pos) && level.m_7702_(pos) == null && !SectTerritoryProtection.protectedAt(level, pos)
                && !SpellTerrainDestructionHelper.isSpawnProtected(level, pos) && !SectProtectionDomeHandler.isProtectedByAnySectProtectionDome(level, pos);
    }
    /**
     * Maps a natural block to its Mojie counterpart, or returns null when it has none. Logs keep
     * their axis and leaves keep both copied properties. Logs, leaves and saplings that are
     * already Mojie are excluded so they are not rewritten.
     */
    public static BlockState replacement(BlockState state) {
        if (state.m_60713_(Blocks.f_50440_) || state.m_60713_(Blocks.f_50195_) || state.m_60713_(Blocks.f_50599_) || state.m_60713_(Blocks.f_152544_)) return MojieContent.MOSS.get().m_49966_();
        if (state.m_204336_(BlockTags.f_144274_)) return MojieContent.LOAM.get().m_49966_();
        if (state.m_204336_(BlockTags.f_13061_) || state.m_60713_(Blocks.f_49994_) || state.m_60713_(Blocks.f_49992_) || state.m_60713_(Blocks.f_49993_)) return MojieContent.SHALE.get().m_49966_();
        if (state.m_204336_(BlockTags.f_13106_) && !state.m_60713_(MojieContent.LOG.get())) {
            BlockState out = MojieContent.LOG.get().m_49966_(); return state.m_61138_(RotatedPillarBlock.f_55923_) ? out.m_61124_(RotatedPillarBlock.f_55923_, state.m_61143_(RotatedPillarBlock.f_55923_)) : out;
        }
        if (state.m_204336_(BlockTags.f_13035_) && !state.m_60713_(MojieContent.LEAVES.get())) { BlockState out = MojieContent.LEAVES.get().m_49966_(); if (state.m_61138_(LeavesBlock.f_54418_)) out = out.m_61124_(LeavesBlock.f_54418_, state.m_61143_(LeavesBlock.f_54418_)); if (state.m_61138_(LeavesBlock.f_54419_)) out = out.m_61124_(LeavesBlock.f_54419_, state.m_61143_(LeavesBlock.f_54419_)); return out; }
        if (state.m_204336_(BlockTags.f_13104_) && !state.m_60713_(MojieContent.SAPLING.get())) return MojieContent.SAPLING.get().m_49966_();
        if (state.m_60713_(Blocks.f_50034_) || state.m_60713_(Blocks.f_50035_) || state.m_204336_(BlockTags.f_13037_)) return MojieContent.FERN.get().m_49966_();
        return null;
    }
    public static boolean taintedGround(BlockState state) {
        return state.m_60713_(MojieContent.MOSS.get()) || state.m_60713_(MojieContent.LOAM.get()) || state.m_60713_(MojieContent.SHALE.get())
                || state.m_60713_(MojieContent.LOG.get()) || state.m_60713_(MojieContent.CAP.get());
    }
    /**
     * Wider than taintedGround because it also counts plant variants; spread uses it to decide
     * whether a recorded cell can still grow.
     */
    private static boolean tainted(BlockState state) {
        return taintedGround(state) || state.m_60713_(MojieContent.LEAVES.get()) || state.m_60713_(MojieContent.FERN.get()) || state.m_60713_(MojieContent.SAPLING.get());
    }
    /**
     * The source's gate counts only if its chunk is resident and the block entity at root is a
     * RealmGateCore with the same identity; recheck runs before the openness test so that state is
     * current.
     */
    private boolean active(ServerLevel level, Source source) {
        if (!ChunkResidency.isResident(level, source.root) || !(level.m_7702_(source.root) instanceof RealmGateCore gate)
                || !source.gate.equals(gate.identity)) return false;
        gate.recheck();
        return openToMojie(gate);
    }
    /**
     * Does nothing while the game rule checked here is off. For each visited source, up to 24
     * attempts are made, stopping after two successful writes.
     */
    public void spread(ServerLevel level) {
        if (sources.isEmpty() || !level.m_46469_().m_46207_(GameRules.f_46132_)) return;
        for (int si = 0; si < Math.min(4, sources.size()); si++) {
            Source source = sources.get(Math.floorMod(spreadCursor++, sources.size()));
            if (!active(level, source) || level.m_45924_(source.root.m_123341_(), source.root.m_123342_(), source.root.m_123343_(), 128.0, false) == null) continue;
            for (int attempt = 0, written = 0; attempt < 24 && written < 2; attempt++) {
                BlockPos pos;
                // Mostly grow outward from an existing tainted cell; otherwise seed near the gate.
                if (!source.cells.isEmpty() && level.f_46441_.m_188503_(8) != 0) {
                    BlockPos base = BlockPos.m_122022_(source.cells.get(level.f_46441_.m_188503_(source.cells.size())));
                    // A recorded cell that has since been replaced cannot seed growth; the attempt
                    // is still used up.
                    if (!ChunkResidency.isHaloResident(level, base, 2) || !tainted(level.m_8055_(base))) continue;
                    pos = base.m_121945_(Direction.values()[level.f_46441_.m_188503_(6)]);
                    // Half of the growth attempts shift by -1, 0 or +1 vertically so taint can
                    // climb or descend slopes.
                    if (level.f_46441_.m_188499_()) pos = pos.m_7918_(0, level.f_46441_.m_188503_(3) - 1, 0);
                } else pos = source.root.m_7918_(level.f_46441_.m_188503_(17) - 8, level.f_46441_.m_188503_(7) - 4, level.f_46441_.m_188503_(17) - 8);
                if (!terrainAllowed(level, pos)) continue;
                BlockState out = replacement(level.m_8055_(pos));
                // A cell is recorded only when the new state can survive at pos and the block
                // write succeeds; particles confirm each conversion.
                if (out != null && out.m_60710_(level, pos) && level.m_7731_(pos, out, 3)) { source.add(pos); written++; m_77762_(); level.m_8767_(ParticleTypes.f_123762_, pos.m_123341_()+0.5,pos.m_123342_()+0.7,pos.m_123343_()+0.5,2,0.25,0.25,0.25,0.01); }
            }
        }
    }
    /**
     * Spawns only outside MOJIE, off Peaceful, with the spawning game rule on, on resident tainted
     * ground inside the border that has a sturdy top face and lies outside sect territory.
     */
    public static boolean spawnOnTainted(ServerLevel level, BlockPos floor) {
        if (level.m_46472_().equals(ModDimensions.MOJIE) || level.m_46791_() == Difficulty.PEACEFUL
                || !level.m_46469_().m_46207_(GameRules.f_46134_) || !ChunkResidency.isHaloResident(level, floor, 3) || !level.m_6857_().m_61937_(floor) || !taintedGround(level.m_8055_(floor))
                || !level.m_8055_(floor).m_60783_(level, floor, Direction.UP) || SectTerritoryProtection.protectedAt(level, floor)) return false;
        if (get(level).suppressedFloor(floor)) return false;
        Player near = level.m_45924_(floor.m_123341_(), floor.m_123342_(), floor.m_123343_(), 128.0, false);
        // A player must be within 128 blocks but not within 16 (256 squared). There must be fewer
        // than 24 live MowuEntity within 96 blocks, and the shared RealmGateTravel budget must
        // allow a spawn.
        if (near == null || near.m_5833_() || near.m_20238_(Vec3.m_82512_(floor)) < 256.0
                || level.m_6443_(MowuEntity.class, new AABB(floor).m_82400_(96.0), LivingEntity::m_6084_).size() >= 24
                || !RealmGateTravel.spawnBudget(level.m_7654_()))
            return false;
        MowuEntity mowu = MowuArts.create(level, Vec3.m_82539_(floor.m_7494_()), new MowuArts.DeathRealm(Realm.MORTAL, SubStage.EARLY, 0), null);
        // Fails if creation returned null or any placement check on the mob's box fails; the mob
        // is not added in that case.
        if (mowu == null || !level.m_45786_(mowu) || level.m_46855_(mowu.m_20191_()) || !level.m_6857_().m_61935_(mowu.m_20191_())) return false;
        mowu.getPersistentData().m_128379_("MojieTaintedSpawn192", true);
        return level.m_7967_(mowu);
    }
    /**
     * Purged sources and sources without cells are skipped. Each visited source gets up to 16
     * random cell picks and stops at the first success, so it yields at most one spawn per call.
     */
    private void spawn(ServerLevel level) {
        if (sources.isEmpty()) return;
        for (int i = 0; i < Math.min(4, sources.size()); i++) {
            Source source = sources.get(Math.floorMod(spawnCursor++, sources.size()));
            if (source.purged || source.cells.isEmpty()) continue;
            for (int a = 0; a < 16; a++) if (spawnOnTainted(level, BlockPos.m_122022_(source.cells.get(level.f_46441_.m_188503_(source.cells.size()))))) break;
        }
    }
    @SubscribeEvent public static void tick(TickEvent.LevelTickEvent event) {
        // Runs once per tick in the END phase, on server levels outside MOJIE only.
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level) || level.m_46472_().equals(ModDimensions.MOJIE)) return;
        if (level.m_46467_() % 20L == 0L) get(level).spread(level);
        if (level.m_46467_() % 200L == 0L) {
            MojieIncursion data = get(level); data.spawn(level);
            int players = 0;
            for (ServerPlayer player : level.m_6907_()) {
                // players is incremented only for non-spectators because of short-circuiting, so
                // only the first four non-spectator players get column attempts.
                if (player.m_5833_() || players++ >= 4) continue;
                for (int tries = 0; tries < 12; tries++) {
                    // Picks a column within ±48 blocks of the player; the heightmap ignores leaves
                    // and returns the first free position, so the block below it is the candidate
                    // floor.
                    BlockPos column = player.m_20183_().m_7918_(level.f_46441_.m_188503_(97)-48, 0, level.f_46441_.m_188503_(97)-48);
                    if (ChunkResidency.isHaloResident(level, column, 3) && spawnOnTainted(level, level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column).m_7495_())) break;
                }
            }
        }
    }
}
