package com.teldavo.cultivation.worldgen;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * The Naihe bridge in the Difu, where arriving souls land. Each soul's bridge stands at an origin
 * worked out from its UUID, spread over a bounded grid within ORIGIN_RANGE blocks of the world centre;
 * a soul arrives standing on the bridge's origin. Preparing an arrival holds tickets on the
 * bridge's chunks until they are resident (it never loads one itself), finds the surface at the
 * origin and lays the bridge deck there.
 */
public final class NaiheBridgeBuilder {
    /**
     * Origins lie on a bounded grid near spawn: ORIGIN_GRID_SPACING blocks apart, at most
     * ORIGIN_GRID_HALF steps from 0 on each horizontal axis, so within ORIGIN_RANGE blocks.
     */
    static final int ORIGIN_GRID_SPACING = 8;
    static final int ORIGIN_GRID_HALF = 176;
    static final int ORIGIN_RANGE = ORIGIN_GRID_SPACING * ORIGIN_GRID_HALF;

    /** Game tests: the lowest origin coordinate on either axis. */
    public static int minOriginCoordinateForTest() {
        return -ORIGIN_RANGE;
    }

    /** Game tests: the highest origin coordinate on either axis. */
    public static int maxOriginCoordinateForTest() {
        return ORIGIN_RANGE;
    }

    /** Game tests: the origin {x, z} of the soul's bridge for its visit slot. */
    public static int[] originSeedForTest(UUID soul, int visit) {
        BlockPos column = originColumn(soul, visit);
        return new int[] {column.m_123341_(), column.m_123343_()};
    }

    private NaiheBridgeBuilder() {}

    /** How far (in blocks, each way) an emergency landing may write around its landing column. */
    static final int EMERGENCY_LANDING_WRITE_RADIUS = 2;

    public static int emergencyLandingWriteRadiusForGameTest() {
        return EMERGENCY_LANDING_WRITE_RADIUS;
    }

    /**
     * The chunks that must be resident before an emergency landing at column (x, z) may write: the
     * write square plus one block all round, which the shape updates of the written blocks reach.
     */
    public static java.util.List<net.minecraft.world.level.ChunkPos> emergencyLandingGateChunks(int x, int z) {
        int reach = EMERGENCY_LANDING_WRITE_RADIUS + 1;
        java.util.List<net.minecraft.world.level.ChunkPos> gate = new java.util.ArrayList<>();
        for (int cx = (x - reach) >> 4; cx <= (x + reach) >> 4; cx++) {
            for (int cz = (z - reach) >> 4; cz <= (z + reach) >> 4; cz++) {
                gate.add(new net.minecraft.world.level.ChunkPos(cx, cz));
            }
        }
        return gate;
    }

    /** Where a soul arriving at the bridge with this origin stands: on top of the origin block. */
    public static BlockPos defaultArrival(BlockPos bridgeOrigin) {
        return bridgeOrigin.m_7494_();
    }

    /** Starts preparing the player's arrival in the Difu. */
    public static ArrivalPreparation beginArrivalPreparation(ServerLevel difu, ServerPlayer player) {
        return beginArrivalPreparation(difu, player.m_20148_(), true);
    }

    /**
     * Starts preparing the arrival of the soul with this id (a player's or the shared NPC bridge's).
     * The bridge column is fixed now; its height is read once its chunks are resident.
     */
    public static ArrivalPreparation beginArrivalPreparation(ServerLevel difu, UUID soul, boolean playerSoul) {
        return new ArrivalPreparation(difu, originColumn(difu, soul), playerSoul);
    }

    /** Half the bridge deck's length (along x) and half its width (along z), in blocks. */
    static final int HALF_LENGTH = 4;
    static final int HALF_WIDTH = 1;
    /** While chunks are awaited, their tickets are renewed every this many ticks. */
    static final int TICKET_RENEW_INTERVAL = 20;

    /** The bridge slot each soul's last stable visit used, per Difu level (slot 0 is the soul's own bridge). */
    private static final java.util.Map<ServerLevel, java.util.Map<UUID, Integer>> STABLE_VISITS = new java.util.WeakHashMap<>();

    /** Records that the soul's last stable visit used the bridge slot; later preparations keep that slot. */
    public static void recordStableVisitForGameTest(ServerLevel difu, UUID soul, int slot) {
        synchronized (STABLE_VISITS) {
            STABLE_VISITS.computeIfAbsent(difu, l -> new java.util.HashMap<>()).put(soul, Math.max(0, slot));
        }
    }

    private static int stableSlot(ServerLevel difu, UUID soul) {
        synchronized (STABLE_VISITS) {
            java.util.Map<UUID, Integer> visits = STABLE_VISITS.get(difu);
            return visits == null ? 0 : visits.getOrDefault(soul, 0);
        }
    }

    /** The soul's bridge column (y 0) for its stable slot. */
    private static BlockPos originColumn(ServerLevel difu, UUID soul) {
        return originColumn(soul, stableSlot(difu, soul));
    }

    /** The bridge column (y 0) of the soul's slot: a grid point from its UUID and slot, within ORIGIN_RANGE of the centre. */
    private static BlockPos originColumn(UUID soul, int slot) {
        long mix = soul.getMostSignificantBits() * 0x9E3779B97F4A7C15L ^ soul.getLeastSignificantBits();
        mix += 0x632BE59BD9B4E019L * slot;
        int x = ((int) Math.floorMod(mix, 2L * ORIGIN_GRID_HALF + 1) - ORIGIN_GRID_HALF) * ORIGIN_GRID_SPACING;
        int z = ((int) Math.floorMod(Long.rotateLeft(mix, 32), 2L * ORIGIN_GRID_HALF + 1) - ORIGIN_GRID_HALF) * ORIGIN_GRID_SPACING;
        return new BlockPos(x, 0, z);
    }

    /** The bridge origin at a resident column: y at the surface there (sea level for an empty column). */
    private static BlockPos surfaceOrigin(ServerLevel difu, BlockPos column) {
        int surface = difu.m_6924_(Heightmap.Types.MOTION_BLOCKING, column.m_123341_(), column.m_123343_());
        int y = surface <= difu.m_141937_() ? difu.m_5736_() : surface - 1;
        return new BlockPos(column.m_123341_(), y, column.m_123343_());
    }

    /**
     * One soul's arrival being prepared, a step per tick and never waiting on a chunk:
     * START_ORIGIN is the start (no chunk asked for yet), LOAD_CHUNKS holds tickets on the bridge's chunks until all are resident, PLACE_HEAD and
     * PLACE_TAIL lay the two halves of the deck, FINALIZE fixes the arrival point, then DONE.
     */
    public static final class ArrivalPreparation {
        private enum Stage { START_ORIGIN, LOAD_CHUNKS, PLACE_HEAD, PLACE_TAIL, FINALIZE, DONE }

        private final ServerLevel level;
        private final BlockPos column;
        private final boolean playerSoul;
        private final java.util.List<net.minecraft.world.level.ChunkPos> chunks = new java.util.ArrayList<>();
        private final java.util.List<net.minecraft.world.level.ChunkPos> ticketed = new java.util.ArrayList<>();
        private Stage stage = Stage.START_ORIGIN;
        private BlockPos origin;
        private BlockPos arrival;
        private int ticketRenewals;
        private int ticksSinceRenewal;

        ArrivalPreparation(ServerLevel level, BlockPos column, boolean playerSoul) {
            this.level = level;
            this.column = column;
            this.playerSoul = playerSoul;
            for (int cx = (column.m_123341_() - HALF_LENGTH) >> 4; cx <= (column.m_123341_() + HALF_LENGTH) >> 4; cx++) {
                for (int cz = (column.m_123343_() - HALF_WIDTH) >> 4; cz <= (column.m_123343_() + HALF_WIDTH) >> 4; cz++) {
                    chunks.add(new net.minecraft.world.level.ChunkPos(cx, cz));
                }
            }
        }

        /** Whether this prepares a player's arrival (else the shared NPC bridge's). */
        public boolean isPlayerSoul() {
            return playerSoul;
        }

        /** Advances the preparation by one stage at most; true once the arrival point is known. */
        public boolean tick() {
            switch (stage) {
                case START_ORIGIN -> stage = Stage.LOAD_CHUNKS;
                case LOAD_CHUNKS -> {
                    if (unresolvedPlacementChunkCountForGameTest() > 0) {
                        if (ticketed.isEmpty() || ++ticksSinceRenewal >= TICKET_RENEW_INTERVAL) renewAllTickets();
                        return false;
                    }
                    if (ticketed.isEmpty()) renewAllTickets();
                    origin = surfaceOrigin(level, column);
                    stage = Stage.PLACE_HEAD;
                }
                case PLACE_HEAD -> {
                    placeDeck(-HALF_LENGTH, 0);
                    stage = Stage.PLACE_TAIL;
                }
                case PLACE_TAIL -> {
                    placeDeck(1, HALF_LENGTH);
                    stage = Stage.FINALIZE;
                }
                case FINALIZE -> {
                    arrival = defaultArrival(origin);
                    // The bridge's Meng Po stands on the deck two blocks on from the arrival (chosen), facing it.
                    com.teldavo.cultivation.event.MengPoBridgeHandler.ensureBridge(level, origin, HALF_LENGTH, 1, 0);
                    releaseTickets();
                    stage = Stage.DONE;
                }
                case DONE -> {
                }
            }
            return isDone();
        }

        /** Runs every stage that needs no chunk waited for; true when the arrival point is known. */
        public boolean finishNow() {
            while (!isDone()) {
                Stage before = stage;
                tick();
                if (stage == before) return false;
            }
            return true;
        }

        public boolean isDone() {
            return stage == Stage.DONE;
        }

        /** The arrival point (null until the preparation is done). */
        public BlockPos arrival() {
            return arrival;
        }

        /**
         * An arrival point for when preparing cannot wait: the bridge's arrival once done, else the
         * spot above the bridge column when its chunk is resident (found without loading), else null.
         */
        public BlockPos prepareEmergencyArrival() {
            if (isDone()) return arrival;
            if (level.m_7726_().m_7131_(column.m_123341_() >> 4, column.m_123343_() >> 4) == null) return null;
            return defaultArrival(origin != null ? origin : surfaceOrigin(level, column));
        }

        /** Lets go of the chunk tickets the preparation holds. */
        public void releaseTickets() {
            for (net.minecraft.world.level.ChunkPos chunk : ticketed) {
                level.m_7726_().m_8438_(net.minecraft.server.level.TicketType.f_9447_, chunk, 1, chunk.m_45615_());
            }
            ticketed.clear();
        }

        public String stageNameForGameTest() {
            return stage.name();
        }

        /** How many of the bridge's chunks are not resident yet. */
        public int unresolvedPlacementChunkCountForGameTest() {
            int unresolved = 0;
            for (net.minecraft.world.level.ChunkPos chunk : chunks) {
                if (level.m_7726_().m_7131_(chunk.f_45578_, chunk.f_45579_) == null) unresolved++;
            }
            return unresolved;
        }

        /** How many times the chunk tickets were (re)issued. */
        public int ticketRenewalsForGameTest() {
            return ticketRenewals;
        }

        /** Whether the bridge deck stands at its origin: the origin and both deck ends are bridge blocks. */
        public boolean bridgeMarkersPresentForGameTest() {
            if (origin == null) return false;
            net.minecraft.world.level.block.Block deck = net.minecraft.world.level.block.Blocks.f_50197_;
            return level.m_8055_(origin).m_60713_(deck)
                    && level.m_8055_(origin.m_7918_(-HALF_LENGTH, 0, 0)).m_60713_(deck)
                    && level.m_8055_(origin.m_7918_(HALF_LENGTH, 0, 0)).m_60713_(deck);
        }

        private void renewAllTickets() {
            releaseTickets();
            for (net.minecraft.world.level.ChunkPos chunk : chunks) {
                level.m_7726_().m_8387_(net.minecraft.server.level.TicketType.f_9447_, chunk, 1, chunk.m_45615_());
                ticketed.add(chunk);
            }
            ticketRenewals++;
            ticksSinceRenewal = 0;
        }

        /** Lays the deck (nether bricks, HALF_WIDTH to each side) from dx = from to dx = to of the origin. */
        private void placeDeck(int from, int to) {
            net.minecraft.world.level.block.state.BlockState deck = net.minecraft.world.level.block.Blocks.f_50197_.m_49966_();
            for (int dx = from; dx <= to; dx++) {
                for (int dz = -HALF_WIDTH; dz <= HALF_WIDTH; dz++) {
                    level.m_7731_(origin.m_7918_(dx, 0, dz), deck, 2);
                }
            }
        }
    }
}
