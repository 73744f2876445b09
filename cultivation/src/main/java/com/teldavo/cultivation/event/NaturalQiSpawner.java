package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.registry.ModDimensions;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

/**
 * Heaven-and-earth Qi that gathers by itself. Most worlds breathe it out at a base rate of
 * {@link #BASE_ORBS_PER_SECOND} (six a minute, "normal"), more on heights and far more in the
 * spirit realm; the underworld and the pocket worlds of cultivators produce none.
 */
@net.minecraftforge.fml.common.Mod.EventBusSubscriber(modid = com.teldavo.cultivation.TeldavoCultivationMod.MODID)
public final class NaturalQiSpawner {
    private NaturalQiSpawner() {}

    public static final double BASE_ORBS_PER_SECOND = 0.1D;

    /** What a Qi-sensing tool reads at a spot: orbs per second and the element that dominates (or null). */
    public record Reading(double orbsPerSecond, @Nullable QiElement dominantElement) {}

    public static boolean producesNaturalQi(ResourceKey<Level> dimension) {
        return dimension != null && !dimension.equals(ModDimensions.DIFU) && !dimension.equals(ModDimensions.INNER_WORLD)
                && !dimension.equals(ModDimensions.SMALL_DONGTIAN) && !dimension.equals(ModDimensions.BATTLE_HISTORY);
    }

    public static Reading localReading(ServerLevel level, BlockPos pos) {
        if (!producesNaturalQi(level.m_46472_())) return new Reading(0.0D, null);
        boolean spiritRealm = level.m_46472_().equals(ModDimensions.LINGJIE);
        double rate = BASE_ORBS_PER_SECOND * (spiritRealm ? 3.0D : 1.0D);
        // Heights are richer: +50 % above y 100.
        if (pos.m_123342_() > 100) rate *= 1.5D;
        return new Reading(rate, spiritRealm ? QiElement.PURE : null);
    }

    /** Blocks around a player within which natural Qi gathers. */
    public static final int SAMPLE_RADIUS = 16;
    /** Qi one naturally gathered orb carries. */
    public static final int ORB_QI = 10;

    /**
     * One second of natural Qi around a player: a random spot within {@link #SAMPLE_RADIUS}
     * blocks is picked and, with the spot's orbs-per-second rate as the chance, an orb of its
     * dominant element (a random basic element where none dominates) gathers on the surface there.
     * A spot in a chunk that is not resident is skipped: sampling never loads or waits for a chunk.
     */
    public static void tickPlayer(ServerLevel level, net.minecraft.server.level.ServerPlayer player) {
        if (level == null || player == null || !producesNaturalQi(level.m_46472_())) return;
        net.minecraft.util.RandomSource random = level.m_213780_();
        int x = player.m_146903_() + random.m_188503_(2 * SAMPLE_RADIUS + 1) - SAMPLE_RADIUS;
        int z = player.m_146907_() + random.m_188503_(2 * SAMPLE_RADIUS + 1) - SAMPLE_RADIUS;
        if (!com.teldavo.cultivation.util.ChunkResidency.isResident(level, x >> 4, z >> 4)) return;
        BlockPos surface = level.m_5452_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                new BlockPos(x, 0, z));
        Reading reading = localReading(level, surface);
        if (random.m_188500_() >= reading.orbsPerSecond()) return;
        QiElement element = reading.dominantElement() != null ? reading.dominantElement()
                : QiElement.values()[1 + random.m_188503_(5)];
        level.m_7967_(new com.teldavo.cultivation.entity.QiOrbEntity(level, surface.m_123341_() + 0.5D,
                surface.m_123342_() + 0.5D, surface.m_123343_() + 0.5D, element, ORB_QI));
    }

    // ---- block scenes ----------------------------------------------------------------------------

    /** The box around a player whose blocks breathe Qi toward it: 7 blocks each way across, 4 up and down. */
    public static final int SCENE_HALF_WIDTH = 7;
    public static final int SCENE_HALF_HEIGHT = 4;
    /** Blocks in the box: 15 x 9 x 15. */
    public static final int SCENE_VOLUME = (2 * SCENE_HALF_WIDTH + 1) * (2 * SCENE_HALF_HEIGHT + 1) * (2 * SCENE_HALF_WIDTH + 1);
    /** Blocks of the box sampled per player each tick (800 a second). */
    public static final int SAMPLES_PER_TICK = 40;
    /** One minute of samples. */
    public static final long SAMPLES_PER_MINUTE = SAMPLES_PER_TICK * 20L * 60L;

    /**
     * The orbs per second a scene's blocks breathe out when none is drawn dry: the sum of each
     * block's emit rate (blocks without a Qi spec add nothing).
     */
    public static double expectedBaseEmissionsPerSecond(java.util.List<net.minecraft.world.level.block.state.BlockState> scene) {
        double total = 0.0D;
        if (scene == null) return total;
        for (net.minecraft.world.level.block.state.BlockState state : scene) {
            com.teldavo.cultivation.cultivation.qi.BlockQiSpec spec = com.teldavo.cultivation.cultivation.qi.BlockQiSpecs.of(state);
            if (spec != null) total += spec.baseEmitRate();
        }
        return total;
    }

    /** Qi drawn from blocks by their emissions, per level and packed position: {drawn, game time of the draw}. */
    private static final java.util.Map<ServerLevel, java.util.Map<Long, double[]>> SCENE_DRAWN = new java.util.WeakHashMap<>();

    /**
     * Draws an orb's worth of Qi (at most ORB_QI) from the block: its store is its spec's max Qi,
     * less what earlier emissions drew, regained at the spec's rate per second. 0 when it is dry.
     */
    private static int drawFromBlock(ServerLevel level, BlockPos pos, com.teldavo.cultivation.cultivation.qi.BlockQiSpec spec) {
        java.util.Map<Long, double[]> drawn;
        synchronized (SCENE_DRAWN) {
            drawn = SCENE_DRAWN.computeIfAbsent(level, l -> new java.util.HashMap<>());
        }
        long now = level.m_46467_();
        double[] entry = drawn.get(pos.m_121878_());
        double used = 0.0D;
        if (entry != null) used = Math.max(0.0D, entry[0] - spec.regenPerSec() * (now - (long) entry[1]) / 20.0D);
        int take = (int) Math.min(ORB_QI, Math.floor(spec.maxQi() - used));
        if (take <= 0) return 0;
        drawn.put(pos.m_121878_(), new double[] {used + take, now});
        return take;
    }

    /**
     * One tick of a player's scene: SAMPLES_PER_TICK blocks of the box around the player are
     * picked at random, and each with a Qi spec breathes out an orb with the chance that makes its
     * expected rate its emit rate per second, drawing the orb's Qi from the block. Blocks in
     * chunks that are not resident are skipped (sampling never loads a chunk). A player covered by
     * an open deterministic scope samples with the scope's own random and only up to one minute.
     */
    public static void sampleScene(ServerLevel level, net.minecraft.server.level.ServerPlayer player) {
        if (level == null || player == null || !producesNaturalQi(level.m_46472_())) return;
        DeterministicGameTestScope scope = NaturalQiSpawner.scope;
        java.util.UUID id = player.m_20148_();
        boolean scoped = scope != null && scope.covers(id);
        net.minecraft.util.RandomSource random = scoped ? scope.random(id) : level.m_213780_();
        double chancePerRate = SCENE_VOLUME / (SAMPLES_PER_TICK * 20.0D);
        BlockPos at = player.m_20183_();
        for (int i = 0; i < SAMPLES_PER_TICK; i++) {
            if (scoped && !scope.takeSample(id)) return;
            int x = at.m_123341_() + random.m_188503_(2 * SCENE_HALF_WIDTH + 1) - SCENE_HALF_WIDTH;
            int y = at.m_123342_() + random.m_188503_(2 * SCENE_HALF_HEIGHT + 1) - SCENE_HALF_HEIGHT;
            int z = at.m_123343_() + random.m_188503_(2 * SCENE_HALF_WIDTH + 1) - SCENE_HALF_WIDTH;
            double roll = random.m_188500_();
            if (!com.teldavo.cultivation.util.ChunkResidency.isResident(level, x >> 4, z >> 4)) continue;
            BlockPos pos = new BlockPos(x, y, z);
            com.teldavo.cultivation.cultivation.qi.BlockQiSpec spec =
                    com.teldavo.cultivation.cultivation.qi.BlockQiSpecs.of(level.m_8055_(pos));
            if (spec == null || roll >= spec.baseEmitRate() * chancePerRate) continue;
            int qi = drawFromBlock(level, pos, spec);
            if (qi <= 0) continue;
            level.m_7967_(new com.teldavo.cultivation.entity.QiOrbEntity(level, x + 0.5D, y + 0.5D, z + 0.5D,
                    spec.element(), qi));
        }
    }

    /** Every server level's players breathe their scenes once a tick. */
    @net.minecraftforge.eventbus.api.SubscribeEvent
    public static void onLevelTick(net.minecraftforge.event.TickEvent.LevelTickEvent event) {
        if (event.phase != net.minecraftforge.event.TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) return;
        for (net.minecraft.server.level.ServerPlayer player : java.util.List.copyOf(level.m_6907_())) {
            sampleScene(level, player);
        }
    }

    /** The open deterministic scope, if any. */
    private static volatile DeterministicGameTestScope scope;

    /**
     * A game-test window in which the listed players sample their scenes with their own seeded
     * random, each for exactly one minute of samples, counted per player.
     */
    public static final class DeterministicGameTestScope implements AutoCloseable {
        private final java.util.Map<java.util.UUID, long[]> samples = new java.util.concurrent.ConcurrentHashMap<>();
        private final java.util.Map<java.util.UUID, net.minecraft.util.RandomSource> randoms = new java.util.concurrent.ConcurrentHashMap<>();

        private DeterministicGameTestScope(java.util.List<java.util.UUID> players) {
            for (java.util.UUID id : players) {
                samples.put(id, new long[1]);
                randoms.put(id, net.minecraft.util.RandomSource.m_216335_(
                        id.getMostSignificantBits() ^ Long.rotateLeft(id.getLeastSignificantBits(), 17) ^ 0x5CE7_E5EEDL));
            }
        }

        boolean covers(java.util.UUID id) {
            return samples.containsKey(id);
        }

        net.minecraft.util.RandomSource random(java.util.UUID id) {
            return randoms.get(id);
        }

        /** Counts one sample for the player; false once its minute is used up. */
        boolean takeSample(java.util.UUID id) {
            long[] count = samples.get(id);
            if (count == null || count[0] >= SAMPLES_PER_MINUTE) return false;
            count[0]++;
            return true;
        }

        /** How many scene samples the player has run in this scope. */
        public long samplesFor(java.util.UUID id) {
            long[] count = samples.get(id);
            return count == null ? 0L : count[0];
        }

        @Override
        public void close() {
            if (scope == this) scope = null;
        }
    }

    /** Game tests: opens a deterministic scope for the players (replacing any open one). */
    public static DeterministicGameTestScope openDeterministicScopeForGameTest(java.util.List<java.util.UUID> players) {
        DeterministicGameTestScope opened = new DeterministicGameTestScope(players == null ? java.util.List.of() : players);
        scope = opened;
        return opened;
    }
}
