// Stand-in for Minecraft's Level: a dimension with its game time and side.
package net.minecraft.world.level;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.entity.Entity;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.border.WorldBorder;

public abstract class Level implements BlockGetter, LevelAccessor {
    /** isClientSide */
    public final boolean f_46443_;
    private final ResourceKey<Level> dimension;
    protected long gameTime;

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.f_46443_ = clientSide;
    }

    private final GameRules gameRules = new GameRules();

    /** getGameRules */
    public GameRules m_46469_() {
        return gameRules;
    }

    /** getDayTime: the time of day in ticks (it runs with the game time). */
    public long m_46468_() {
        return gameTime;
    }

    /** isPositionEntityTicking: whether entities at the position are updated (every position, here). */
    public boolean m_143340_(net.minecraft.core.BlockPos pos) {
        return true;
    }

    /** getAllEntities */
    public Iterable<Entity> m_8583_() {
        return new java.util.ArrayList<>(entities());
    }

    /** OVERWORLD */
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_256858_,
            new net.minecraft.resources.ResourceLocation("minecraft", "overworld"));
    /** NETHER */
    public static final ResourceKey<Level> f_46429_ = ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_256858_,
            new net.minecraft.resources.ResourceLocation("minecraft", "the_nether"));
    /** END */
    public static final ResourceKey<Level> f_46430_ = ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_256858_,
            new net.minecraft.resources.ResourceLocation("minecraft", "the_end"));

    /** isClientSide */
    public boolean m_5776_() {
        return f_46443_;
    }

    /** dimension */
    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    /** getGameTime */
    public long m_46467_() {
        return gameTime;
    }

    private final WorldBorder worldBorder = new WorldBorder();

    /** getMinBuildHeight */
    public int m_141937_() {
        return -64;
    }

    /** getMaxBuildHeight: one above the top block row. */
    public int m_151558_() {
        return 320;
    }

    /** getWorldBorder */
    public WorldBorder m_6857_() {
        return worldBorder;
    }

    private final java.util.List<Entity> entities = new java.util.ArrayList<>();

    /** addFreshEntity: puts a new entity into the level; true when it was added. */
    public boolean m_7967_(Entity entity) {
        if (entity == null || entities.contains(entity)
                || net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.EntityJoinLevelEvent(entity, this))) {
            return false;
        }
        entities.add(entity);
        return true;
    }

    /** Host use: the entities in this level. */
    public java.util.List<Entity> entities() {
        return entities;
    }

    /** isLoaded: whether the block's chunk is loaded (every in-height position is, in this stand-in). */
    public boolean m_46805_(BlockPos pos) {
        return pos.m_123342_() >= m_141937_() && pos.m_123342_() < m_151558_();
    }

    private final RegistryAccess registryAccess = new RegistryAccess();

    /** registryAccess */
    public RegistryAccess m_9598_() {
        return registryAccess;
    }

    /** playSound: sounds are heard by clients only, so the stand-in server plays nothing. */
    public void m_6263_(net.minecraft.world.entity.player.Player except, double x, double y, double z,
            net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch) {
    }

    /** getEntitiesOfClass: the entities of the class whose boxes overlap the area and pass the filter */
    public <T extends Entity> java.util.List<T> m_6443_(Class<T> type, net.minecraft.world.phys.AABB area,
            java.util.function.Predicate<? super T> filter) {
        java.util.List<T> found = new java.util.ArrayList<>();
        for (Entity entity : new java.util.ArrayList<>(entities)) {
            if (type.isInstance(entity) && !entity.m_213877_() && entity.m_20191_().m_82381_(area)) {
                T typed = type.cast(entity);
                if (filter.test(typed)) {
                    found.add(typed);
                }
            }
        }
        return found;
    }

    /** getEntitiesOfClass(type, area) */
    public <T extends Entity> java.util.List<T> m_45976_(Class<T> type, net.minecraft.world.phys.AABB area) {
        return m_6443_(type, area, e -> true);
    }

    /** getEntities: the entities (other than except) whose boxes overlap the area and pass the filter */
    public java.util.List<Entity> m_6249_(Entity except, net.minecraft.world.phys.AABB area,
            java.util.function.Predicate<? super Entity> filter) {
        java.util.List<Entity> found = new java.util.ArrayList<>();
        for (Entity entity : new java.util.ArrayList<>(entities)) {
            if (entity != except && !entity.m_213877_() && entity.m_20191_().m_82381_(area) && filter.test(entity)) {
                found.add(entity);
            }
        }
        return found;
    }

    /** sendBlockUpdated: tells clients a block changed; the stand-in has no clients, so nothing to send */
    public void m_7260_(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState oldState,
            net.minecraft.world.level.block.state.BlockState newState, int flags) {
    }

    /** noCollision(area) */
    public boolean m_45772_(net.minecraft.world.phys.AABB area) {
        return m_45756_(null, area);
    }

    /** getBlockCollisions: the shapes of the blocks inside the area; every non-air block collides as a full cube here */
    public Iterable<net.minecraft.world.phys.shapes.VoxelShape> m_186434_(Entity entity, net.minecraft.world.phys.AABB area) {
        java.util.List<net.minecraft.world.phys.shapes.VoxelShape> shapes = new java.util.ArrayList<>();
        int minX = (int) Math.floor(area.f_82288_), maxX = (int) Math.floor(area.f_82291_);
        int minY = Math.max(m_141937_(), (int) Math.floor(area.f_82289_)), maxY = Math.min(m_151558_() - 1, (int) Math.floor(area.f_82292_));
        int minZ = (int) Math.floor(area.f_82290_), maxZ = (int) Math.floor(area.f_82293_);
        for (long key : blocks.keySet()) {
            BlockPos pos = BlockPos.m_122022_(key);
            int x = pos.m_123341_(), y = pos.m_123342_(), z = pos.m_123343_();
            if (x < minX || x > maxX || y < minY || y > maxY || z < minZ || z > maxZ) continue;
            net.minecraft.world.phys.AABB cube = new net.minecraft.world.phys.AABB(x, y, z, x + 1, y + 1, z + 1);
            if (cube.m_82381_(area)) {
                shapes.add(net.minecraft.world.phys.shapes.Shapes.m_83048_(x, y, z, x + 1, y + 1, z + 1));
            }
        }
        return shapes;
    }

    /** noCollision: no block collides with the area */
    public boolean m_45756_(Entity entity, net.minecraft.world.phys.AABB area) {
        return !m_186434_(entity, area).iterator().hasNext();
    }

    /** addParticle: particles are drawn by clients only, so the stand-in shows nothing */
    public void m_7106_(net.minecraft.core.particles.ParticleOptions particle, double x, double y, double z,
            double dx, double dy, double dz) {
    }

    /** dimensionType: the Nether has a ceiling and a logical height of 128; other levels are open up to the build height */
    public net.minecraft.world.level.dimension.DimensionType m_6042_() {
        boolean nether = f_46429_.equals(m_46472_());
        return new net.minecraft.world.level.dimension.DimensionType(nether, nether ? 128 : m_151558_() - m_141937_());
    }

    /** getEntity(id): the entity in this level with that id, or null */
    public Entity m_6815_(int id) {
        for (Entity entity : entities) {
            if (entity.m_19879_() == id) {
                return entity;
            }
        }
        return null;
    }

    // Block storage: the states set in this level by position (unset positions are air), with the filled
    // heights of each column.
    private final java.util.Map<Long, BlockState> blocks = new java.util.HashMap<>();
    private final java.util.Map<Long, java.util.TreeSet<Integer>> columns = new java.util.HashMap<>();

    /** getBlockState */
    public BlockState m_8055_(BlockPos pos) {
        BlockState state = blocks.get(pos.m_121878_());
        return state == null ? Blocks.f_50016_.m_49966_() : state;
    }

    /** setBlock: stores the state (air clears the position); true when the block changed. */
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        if (pos.m_123342_() < m_141937_() || pos.m_123342_() >= m_151558_()) {
            return false;
        }
        long key = pos.m_121878_();
        long column = ChunkPos.m_45589_(pos.m_123341_(), pos.m_123343_());
        BlockState old = m_8055_(pos);
        if (old == state) {
            return false;
        }
        if (state.m_60795_()) {
            blocks.remove(key);
            java.util.TreeSet<Integer> heights = columns.get(column);
            if (heights != null) {
                heights.remove(pos.m_123342_());
            }
        } else {
            blocks.put(key, state);
            columns.computeIfAbsent(column, c -> new java.util.TreeSet<>()).add(pos.m_123342_());
        }
        return true;
    }

    /** getHeight: one above the highest block of the column (the min build height for an empty column). */
    public int m_6924_(Heightmap.Types type, int x, int z) {
        java.util.TreeSet<Integer> heights = columns.get(ChunkPos.m_45589_(x, z));
        return heights == null || heights.isEmpty() ? m_141937_() : heights.last() + 1;
    }

    private final net.minecraft.world.item.crafting.RecipeManager recipeManager = new net.minecraft.world.item.crafting.RecipeManager();

    /** getRecipeManager */
    public net.minecraft.world.item.crafting.RecipeManager m_7465_() {
        return recipeManager;
    }

    private final java.util.Map<Long, BlockEntity> blockEntities = new java.util.HashMap<>();

    /** getBlockEntity */
    public BlockEntity m_7702_(BlockPos pos) {
        return blockEntities.get(pos.m_121878_());
    }

    /** setBlockEntity: puts the block entity at its position in this level. */
    public void m_151523_(BlockEntity blockEntity) {
        blockEntity.m_142339_(this);
        blockEntities.put(blockEntity.m_58899_().m_121878_(), blockEntity);
    }

    /**
     * clip: walks the ray block by block and stops at the first non-air block (every block counts as a full
     * cube; fluids are not stored, so they never stop it). A miss ends at the ray's end point.
     */
    public BlockHitResult m_45547_(ClipContext context) {
        Vec3 from = context.from();
        Vec3 to = context.to();
        double dx = to.f_82479_ - from.f_82479_;
        double dy = to.f_82480_ - from.f_82480_;
        double dz = to.f_82481_ - from.f_82481_;
        int x = (int) Math.floor(from.f_82479_);
        int y = (int) Math.floor(from.f_82480_);
        int z = (int) Math.floor(from.f_82481_);
        int endX = (int) Math.floor(to.f_82479_);
        int endY = (int) Math.floor(to.f_82480_);
        int endZ = (int) Math.floor(to.f_82481_);
        BlockPos start = new BlockPos(x, y, z);
        if (!m_8055_(start).m_60795_()) {
            return new BlockHitResult(from, Direction.m_122366_(-dx, -dy, -dz), start, true);
        }
        int stepX = Integer.signum(endX - x);
        int stepY = Integer.signum(endY - y);
        int stepZ = Integer.signum(endZ - z);
        double tDeltaX = stepX == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0D / dx);
        double tDeltaY = stepY == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0D / dy);
        double tDeltaZ = stepZ == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0D / dz);
        double tMaxX = stepX == 0 ? Double.POSITIVE_INFINITY : ((stepX > 0 ? x + 1 : x) - from.f_82479_) / dx;
        double tMaxY = stepY == 0 ? Double.POSITIVE_INFINITY : ((stepY > 0 ? y + 1 : y) - from.f_82480_) / dy;
        double tMaxZ = stepZ == 0 ? Double.POSITIVE_INFINITY : ((stepZ > 0 ? z + 1 : z) - from.f_82481_) / dz;
        int guard = Math.abs(endX - x) + Math.abs(endY - y) + Math.abs(endZ - z) + 3;
        while (guard-- > 0 && (x != endX || y != endY || z != endZ)) {
            double t;
            Direction face;
            if (tMaxX <= tMaxY && tMaxX <= tMaxZ) {
                t = tMaxX;
                x += stepX;
                tMaxX += tDeltaX;
                face = stepX > 0 ? Direction.WEST : Direction.EAST;
            } else if (tMaxY <= tMaxZ) {
                t = tMaxY;
                y += stepY;
                tMaxY += tDeltaY;
                face = stepY > 0 ? Direction.DOWN : Direction.UP;
            } else {
                t = tMaxZ;
                z += stepZ;
                tMaxZ += tDeltaZ;
                face = stepZ > 0 ? Direction.NORTH : Direction.SOUTH;
            }
            BlockPos pos = new BlockPos(x, y, z);
            if (!m_8055_(pos).m_60795_()) {
                return new BlockHitResult(from.m_165921_(to, Math.max(0.0D, Math.min(1.0D, t))), face, pos, false);
            }
        }
        return BlockHitResult.m_82426_(to, Direction.m_122366_(dx, dy, dz), BlockPos.m_274446_(to));
    }

    /** getServer: the server running this level; none for a level that is not a server level */
    public net.minecraft.server.MinecraftServer m_7654_() {
        return null;
    }

    /**
     * destroyBlock: removes the block (leaves air) on behalf of {@code breaker}; true when there
     * was a block to remove. The stand-in drops no items.
     */
    public boolean m_46953_(BlockPos pos, boolean dropBlock, @javax.annotation.Nullable Entity breaker) {
        if (m_8055_(pos).m_60795_()) {
            return false;
        }
        return m_7731_(pos, net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(), 3);
    }

    /** How an explosion treats blocks: not at all, as a block explosion, or as a mob explosion (mob griefing rule). */
    public enum ExplosionInteraction {
        NONE,
        BLOCK,
        MOB
    }

    private final net.minecraft.world.damagesource.DamageSources damageSources =
            new net.minecraft.world.damagesource.DamageSources();

    /** damageSources: this level's factory of common damage sources. */
    public net.minecraft.world.damagesource.DamageSources m_269111_() {
        return damageSources;
    }

    /** random: the level's random source */
    public final net.minecraft.util.RandomSource f_46441_ = net.minecraft.util.RandomSource.m_216327_();

    /** getSectionIndexFromSectionY: a section's index counted from the lowest section */
    public int m_151566_(int sectionY) {
        return sectionY - (m_141937_() >> 4);
    }

    /** canSeeSky: no block stands above the position in its column */
    public boolean m_45527_(BlockPos pos) {
        return pos.m_123342_() >= m_6924_(Heightmap.Types.WORLD_SURFACE, pos.m_123341_(), pos.m_123343_());
    }

    /** playSound at a block: the sound plays from the block's centre */
    public void m_5594_(net.minecraft.world.entity.player.Player except, BlockPos pos,
            net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch) {
        m_6263_(except, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, sound, source, volume, pitch);
    }
}
