package com.teldavo.cultivation.worldgen;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * The Naihe bridge in the Difu, where arriving souls land. Each soul's bridge stands at an origin
 * worked out from its UUID, spread over a square of ORIGIN_RANGE blocks around the world centre;
 * a soul arrives standing on the bridge's origin. Preparing an arrival finds the surface at that
 * origin (the bridge's own blocks come from templates the stand-in world does not hold, so
 * nothing is built and no chunk tickets are taken).
 */
public final class NaiheBridgeBuilder {
    /** Origins lie within this many blocks of 0 on each horizontal axis. */
    static final int ORIGIN_RANGE = 4096;

    private NaiheBridgeBuilder() {}

    /** Where a soul arriving at the bridge with this origin stands: on top of the origin block. */
    public static BlockPos defaultArrival(BlockPos bridgeOrigin) {
        return bridgeOrigin.m_7494_();
    }

    /** Starts preparing the player's arrival in the Difu. */
    public static ArrivalPreparation beginArrivalPreparation(ServerLevel difu, ServerPlayer player) {
        return new ArrivalPreparation(difu, origin(difu, player.m_20148_()));
    }

    /** The soul's bridge origin: x and z from its UUID, y at the surface there (sea level for an empty column). */
    private static BlockPos origin(ServerLevel difu, UUID soul) {
        long mix = soul.getMostSignificantBits() * 0x9E3779B97F4A7C15L ^ soul.getLeastSignificantBits();
        int x = (int) Math.floorMod(mix, 2L * ORIGIN_RANGE + 1) - ORIGIN_RANGE;
        int z = (int) Math.floorMod(Long.rotateLeft(mix, 32), 2L * ORIGIN_RANGE + 1) - ORIGIN_RANGE;
        int surface = difu.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z);
        int y = surface <= difu.m_141937_() ? difu.m_5736_() : surface - 1;
        return new BlockPos(x, y, z);
    }

    /** One soul's arrival being prepared; it finishes on its first tick. */
    public static final class ArrivalPreparation {
        private final ServerLevel level;
        private final BlockPos origin;
        private BlockPos arrival;

        ArrivalPreparation(ServerLevel level, BlockPos origin) {
            this.level = level;
            this.origin = origin;
        }

        /** Advances the preparation; true once the arrival point is known. */
        public boolean tick() {
            if (arrival == null) arrival = defaultArrival(origin);
            return true;
        }

        /** Finishes at once; true when the arrival point is known. */
        public boolean finishNow() {
            return tick();
        }

        public boolean isDone() {
            return arrival != null;
        }

        /** The arrival point (null until the preparation is done). */
        public BlockPos arrival() {
            return arrival;
        }

        /** An arrival point for when preparing cannot wait: the bridge's arrival point. */
        public BlockPos prepareEmergencyArrival() {
            tick();
            return arrival;
        }

        /** Lets go of the chunk tickets the preparation holds (it takes none). */
        public void releaseTickets() {
        }

        public String stageNameForGameTest() {
            return isDone() ? "DONE" : "PENDING";
        }

        public int unresolvedPlacementChunkCountForGameTest() {
            return 0;
        }

    }
}
