// Stand-in for Minecraft's LevelAccessor: the level view spawn rules and features use (reads plus scheduled ticks).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.material.Fluid;

public interface LevelAccessor extends LevelReader {
    /** scheduleTick(pos, fluid, delay): the stand-in has no flowing fluids, so fluid ticks do nothing */
    default void m_186469_(BlockPos pos, Fluid fluid, int delay) {
    }

    /** setBlock: true when the block changed (views that cannot write say so) */
    default boolean m_7731_(BlockPos pos, net.minecraft.world.level.block.state.BlockState state, int flags) {
        return m_6933_(pos, state, flags, 512);
    }

    /** setBlock(pos, state, flags, recursionLeft): true when the block changed (views that cannot write say so) */
    default boolean m_6933_(BlockPos pos, net.minecraft.world.level.block.state.BlockState state, int flags, int recursionLeft) {
        throw new UnsupportedOperationException("this level view cannot place blocks");
    }

    /** isClientSide: views that are no client level answer false */
    default boolean m_5776_() {
        return false;
    }

    /** getMinBuildHeight */
    default int m_141937_() {
        return -64;
    }

    /** getMaxBuildHeight: one above the highest row */
    default int m_151558_() {
        return m_141937_() + m_141928_();
    }

    /** isOutsideBuildHeight */
    default boolean m_151570_(BlockPos pos) {
        return pos.m_123342_() < m_141937_() || pos.m_123342_() >= m_151558_();
    }

    /** scheduleTick(pos, block, delay): views without ticks of their own drop it */
    default void m_186460_(BlockPos pos, net.minecraft.world.level.block.Block block, int delay) {
    }

    /** getChunkSource: views without chunks of their own have none */
    default net.minecraft.world.level.chunk.ChunkSource m_7726_() {
        throw new UnsupportedOperationException("no chunk source behind this view");
    }

    /** levelEvent: client effects (sounds, particles) by number; the stand-in has no clients */
    default void m_5898_(net.minecraft.world.entity.player.Player player, int type, BlockPos pos, int data) {
    }

    /** levelEvent without a player to leave out */
    default void m_46796_(int type, BlockPos pos, int data) {
        m_5898_(null, type, pos, data);
    }

    /** removeBlock: leaves the fluid the block held, or air */
    default boolean m_7471_(BlockPos pos, boolean moving) {
        return m_7731_(pos, m_6425_(pos).m_76188_(), 3 | (moving ? 64 : 0));
    }

    /** destroyBlock(pos, drop, breaker, recursionLeft): removes the block, leaving its fluid or air */
    default boolean m_7740_(BlockPos pos, boolean drop, net.minecraft.world.entity.Entity breaker, int recursionLeft) {
        if (m_8055_(pos).m_60795_()) return false;
        return m_7731_(pos, m_6425_(pos).m_76188_(), 3);
    }

    /** destroyBlock(pos, drop) */
    default boolean m_46961_(BlockPos pos, boolean drop) {
        return m_7740_(pos, drop, null, 512);
    }

    /** setBlock (readable name). */
    default boolean setBlock(BlockPos pos, net.minecraft.world.level.block.state.BlockState state, int flags) {
        return m_7731_(pos, state, flags);
    }

    /** getServer: views without a server have none */
    default net.minecraft.server.MinecraftServer m_7654_() {
        return null;
    }

    /** getRandom: views without a random source of their own have none */
    default net.minecraft.util.RandomSource m_213780_() {
        throw new UnsupportedOperationException("no random source behind this view");
    }

    /** playSound: heard by clients only, so views play nothing */
    default void m_5594_(net.minecraft.world.entity.player.Player except, BlockPos pos, net.minecraft.sounds.SoundEvent sound,
            net.minecraft.sounds.SoundSource source, float volume, float pitch) {
    }

    /** addParticle: drawn by clients only, so views show nothing */
    default void m_7106_(net.minecraft.core.particles.ParticleOptions particle, double x, double y, double z,
            double dx, double dy, double dz) {
    }

    /** gameEvent: the stand-in has no game-event listeners */
    default void m_214171_(net.minecraft.world.level.gameevent.GameEvent event, net.minecraft.world.phys.Vec3 pos,
            net.minecraft.world.level.gameevent.GameEvent.Context context) {
    }

    /** getEntities(except, area, test): views without entities have none */
    default java.util.List<net.minecraft.world.entity.Entity> m_6249_(net.minecraft.world.entity.Entity except,
            net.minecraft.world.phys.AABB area, java.util.function.Predicate<? super net.minecraft.world.entity.Entity> test) {
        return java.util.List.of();
    }

    /** getEntities(typeTest, area, test): views without entities have none */
    default <T extends net.minecraft.world.entity.Entity> java.util.List<T> m_142425_(
            net.minecraft.world.level.entity.EntityTypeTest<net.minecraft.world.entity.Entity, T> type,
            net.minecraft.world.phys.AABB area, java.util.function.Predicate<? super T> test) {
        return java.util.List.of();
    }

    /** players: views without entities have none */
    default java.util.List<? extends net.minecraft.world.entity.player.Player> m_6907_() {
        return java.util.List.of();
    }

    /** getSkyDarken: the stand-in world is in full daylight */
    default int m_7445_() {
        return 0;
    }

    /** getBiomeManager */
    default net.minecraft.world.level.biome.BiomeManager m_7062_() {
        return new net.minecraft.world.level.biome.BiomeManager(this);
    }

    /** getUncachedNoiseBiome: the biome at quarter-block (biome) coordinates */
    default net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> m_203675_(int quartX, int quartY, int quartZ) {
        return m_204166_(new BlockPos(quartX << 2, quartY << 2, quartZ << 2));
    }

    /** enabledFeatures: no experimental features */
    default net.minecraft.world.flag.FeatureFlagSet m_246046_() {
        return net.minecraft.world.flag.FeatureFlagSet.NONE;
    }

    /** getShade: how bright a face toward the direction is drawn (client drawing; full brightness here) */
    default float m_7717_(net.minecraft.core.Direction direction, boolean shade) {
        return 1.0F;
    }

    /** getLightEngine: the stand-in keeps no light data */
    default net.minecraft.world.level.lighting.LevelLightEngine m_5518_() {
        return new net.minecraft.world.level.lighting.LevelLightEngine();
    }

    /** nextSubTickCount: orders ticks scheduled in the same game tick (views do not schedule) */
    default long m_183596_() {
        return 0L;
    }

    /** getBlockTicks: the block tick schedule (views keep none) */
    default net.minecraft.world.ticks.LevelTickAccess<net.minecraft.world.level.block.Block> m_183326_() {
        return new net.minecraft.world.ticks.LevelTickAccess<>() {
        };
    }

    /** getFluidTicks: the fluid tick schedule (views keep none) */
    default net.minecraft.world.ticks.LevelTickAccess<net.minecraft.world.level.material.Fluid> m_183324_() {
        return new net.minecraft.world.ticks.LevelTickAccess<>() {
        };
    }

    /** getLevelData: the level's saved settings (views keep none of their own) */
    default net.minecraft.world.level.storage.LevelData m_6106_() {
        return new net.minecraft.world.level.storage.LevelData() {
        };
    }

    /** dayTime: the time of day in ticks, from the level data */
    default long m_8044_() {
        return m_6106_().m_6792_();
    }
}
