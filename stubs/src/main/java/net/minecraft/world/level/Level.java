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
        this.isClientSide = clientSide;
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

    /** dayTime: the level's own time of day */
    public long m_8044_() {
        return m_46468_();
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

    /** getMinBuildHeight: the dimension type's lowest row (-64 for a level no data pack types) */
    public int m_141937_() {
        net.minecraft.world.level.dimension.DimensionType type = declaredType();
        return type == null ? -64 : type.minY();
    }

    /** getMaxBuildHeight: one above the top block row. */
    public int m_151558_() {
        net.minecraft.world.level.dimension.DimensionType type = declaredType();
        return type == null ? 320 : type.minY() + type.height();
    }

    private net.minecraft.world.level.dimension.DimensionType declaredType;
    private boolean typeRead;

    /** The type the level's dimension declares in the data packs (its "type"), or null for the game's own levels. */
    private net.minecraft.world.level.dimension.DimensionType declaredType() {
        if (!typeRead) {
            declaredType = dimension == null ? null : host.HostData.dimensionType(dimension.m_135782_());
            typeRead = true;
        }
        return declaredType;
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
        entity.onAddedToWorld();
        return true;
    }

    /** Host use: the entities in this level. */
    public java.util.List<Entity> entities() {
        return entities;
    }

    /** What an area query looks through: the level's entities and its players (a level that keeps them apart lists them in m_6907_). */
    private java.util.List<Entity> queried() {
        java.util.List<Entity> all = new java.util.ArrayList<>(entities);
        for (net.minecraft.world.entity.player.Player player : m_6907_()) {
            if (!all.contains(player)) all.add(player);
        }
        return all;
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

    /** playSound: Forge's PlayLevelSoundEvent.AtPosition is posted; sounds are heard by clients only, so nothing else happens. */
    public void m_6263_(net.minecraft.world.entity.player.Player except, double x, double y, double z,
            net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch) {
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.PlayLevelSoundEvent.AtPosition(
                this, new net.minecraft.world.phys.Vec3(x, y, z),
                sound == null ? null : net.minecraft.core.Holder.m_205709_(sound), volume));
    }

    /** getEntitiesOfClass: the entities of the class whose boxes overlap the area and pass the filter */
    public <T extends Entity> java.util.List<T> m_6443_(Class<T> type, net.minecraft.world.phys.AABB area,
            java.util.function.Predicate<? super T> filter) {
        java.util.List<T> found = new java.util.ArrayList<>();
        for (Entity entity : queried()) {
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
        for (Entity entity : queried()) {
            if (entity != except && !entity.m_213877_() && entity.m_20191_().m_82381_(area) && filter.test(entity)) {
                found.add(entity);
            }
        }
        return found;
    }

    /** Host use: where this level sent block updates since the host's client last read them (null while no client follows it). */
    public java.util.Set<BlockPos> sentBlockUpdates;

    /** sendBlockUpdated: tells clients a block changed; the host's client, when one follows this level, reads it */
    public void m_7260_(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState oldState,
            net.minecraft.world.level.block.state.BlockState newState, int flags) {
        if (sentBlockUpdates != null) {
            sentBlockUpdates.add(pos.m_7949_());
        }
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
        // A small area looks up its own positions; a large one walks the stored blocks.
        java.util.Collection<Long> keys = blocks.keySet();
        long volume = (long) Math.max(0, maxX - minX + 1) * Math.max(0, maxY - minY + 1) * Math.max(0, maxZ - minZ + 1);
        if (volume < blocks.size()) {
            keys = new java.util.ArrayList<>();
            for (int x = minX; x <= maxX; x++) for (int y = minY; y <= maxY; y++) for (int z = minZ; z <= maxZ; z++) {
                long key = BlockPos.m_121882_(x, y, z);
                if (blocks.containsKey(key)) keys.add(key);
            }
        }
        for (long key : keys) {
            BlockPos pos = BlockPos.m_122022_(key);
            int x = pos.m_123341_(), y = pos.m_123342_(), z = pos.m_123343_();
            if (x < minX || x > maxX || y < minY || y > maxY || z < minZ || z > maxZ) continue;
            net.minecraft.world.phys.AABB cube = new net.minecraft.world.phys.AABB(x, y, z, x + 1, y + 1, z + 1);
            BlockState state = blocks.get(key);
            // A block whose collision shape is empty (a portal, a statue) lets entities through.
            net.minecraft.world.phys.shapes.VoxelShape shape = cube.m_82381_(area)
                    ? state.m_60734_().m_5939_(state, this, pos, entity == null ? net.minecraft.world.phys.shapes.CollisionContext.m_82749_()
                            : net.minecraft.world.phys.shapes.CollisionContext.m_82750_(entity))
                    : net.minecraft.world.phys.shapes.Shapes.m_83040_();
            // The block's own collision shape at its position, where it meets the area.
            net.minecraft.world.phys.shapes.VoxelShape placed = shape.m_83281_() ? shape : shape.m_83216_(x, y, z);
            if (placed.m_83299_().stream().anyMatch(box -> box.m_82381_(area))) shapes.add(placed);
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

    /**
     * dimensionType: the type the level's dimension declares; for the game's own levels, the Nether has a ceiling and a
     * logical height of 128, and the others are open up to the build height.
     */
    public net.minecraft.world.level.dimension.DimensionType m_6042_() {
        if (declaredType() != null) {
            return declaredType;
        }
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

    /** Host use: the level whose blocks this one shows (the client's copy of the server's level, in one process), or null. */
    public Level blockView;

    // Block storage: the states set in this level by position (unset positions are air), with the filled
    // heights of each column.
    private final java.util.Map<Long, BlockState> blocks = new java.util.HashMap<>();
    private final java.util.Map<Long, java.util.TreeSet<Integer>> columns = new java.util.HashMap<>();

    /** getBlockState (on a server level the read loads the block's chunk) */
    public BlockState m_8055_(BlockPos pos) {
        if (blockView != null) {
            return blockView.m_8055_(pos);
        }
        loadChunkAt(pos);
        BlockState state = blocks.get(pos.m_121878_());
        return state == null ? Blocks.f_50016_.m_49966_() : state;
    }

    // How many blocks of each state are set in each 16-cube section (keyed by its packed section coordinates), as a
    // section's palette lists the states it holds.
    private final java.util.Map<Long, java.util.Map<BlockState, Integer>> sectionStates = new java.util.HashMap<>();

    private void countInSection(int x, int y, int z, BlockState state, int delta) {
        if (state == null) {
            return;
        }
        long section = BlockPos.m_121882_(x >> 4, y >> 4, z >> 4);
        java.util.Map<BlockState, Integer> counts = sectionStates.computeIfAbsent(section, k -> new java.util.HashMap<>());
        if (counts.merge(state, delta, Integer::sum) <= 0) {
            counts.remove(state);
            if (counts.isEmpty()) sectionStates.remove(section);
        }
    }

    /**
     * Host: whether a state of the 16-cube from the origin passes the test, asked of the states the section holds (air
     * where fewer than all its blocks are set), as a section's palette answers maybeHas.
     */
    public boolean sectionMaybeHas(int originX, int originY, int originZ, java.util.function.Predicate<BlockState> test) {
        if (blockView != null) {
            return blockView.sectionMaybeHas(originX, originY, originZ, test);
        }
        loadChunkAt(new BlockPos(originX, originY, originZ));
        java.util.Map<BlockState, Integer> counts = sectionStates.getOrDefault(BlockPos.m_121882_(originX >> 4, originY >> 4, originZ >> 4), java.util.Map.of());
        int set = 0;
        for (java.util.Map.Entry<BlockState, Integer> entry : counts.entrySet()) {
            if (test.test(entry.getKey())) return true;
            set += entry.getValue();
        }
        return set < 4096 && test.test(Blocks.f_50016_.m_49966_());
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
            countInSection(pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), blocks.remove(key), -1);
            java.util.TreeSet<Integer> heights = columns.get(column);
            if (heights != null) {
                heights.remove(pos.m_123342_());
            }
        } else {
            countInSection(pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), blocks.put(key, state), -1);
            countInSection(pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), state, 1);
            columns.computeIfAbsent(column, c -> new java.util.TreeSet<>()).add(pos.m_123342_());
        }
        // The old block hears it was replaced; a block with a block entity gets a fresh one, then hears it was placed.
        old.m_60734_().m_6810_(old, this, pos, state, false);
        if (m_7702_(pos) == null && state.m_60734_() instanceof net.minecraft.world.level.block.EntityBlock entityBlock) {
            BlockEntity created = entityBlock.m_142194_(pos.m_7949_(), state);
            if (created != null) {
                m_151523_(created);
            }
        } else if (m_7702_(pos) != null && state.m_60734_() instanceof net.minecraft.world.level.block.EntityBlock) {
            // A block entity that stays hears its block's new state.
            m_7702_(pos).m_155250_(state);
        }
        if (old.m_60734_() != state.m_60734_()) {
            state.m_60734_().m_6807_(state, this, pos, old, false);
        }
        // Unless flag 16 says not to, each neighbour's shape hears of the change; one that turns to air
        // is destroyed (with drops unless flag 32), the depth held to 512.
        if ((flags & 16) == 0 && shapeUpdateDepth < 512) {
            shapeUpdateDepth++;
            try {
                for (net.minecraft.core.Direction direction : net.minecraft.core.Direction.values()) {
                    BlockPos neighbour = pos.m_121945_(direction);
                    BlockState neighbourState = m_8055_(neighbour);
                    BlockState updated = neighbourState.m_60728_(direction.m_122424_(), state, this, neighbour, pos);
                    if (updated != neighbourState && updated.m_60795_()) {
                        m_7740_(neighbour, (flags & 32) == 0, null, 512 - shapeUpdateDepth);
                    } else if (updated != neighbourState) {
                        m_7731_(neighbour, updated, flags & ~33);
                    }
                }
            } finally {
                shapeUpdateDepth--;
            }
        }
        return true;
    }

    private int shapeUpdateDepth;

    /**
     * Host use: a chunk's generator lays one layer of the state over the chunk's 16 x 16 columns at the height, where
     * nothing is set yet (as a chunk is made, so no block hears of it).
     */
    public void placeGround(ChunkPos chunk, int y, BlockState state) {
        for (int x = chunk.m_45604_(); x <= chunk.m_45608_(); x++) {
            for (int z = chunk.m_45605_(); z <= chunk.m_45609_(); z++) {
                if (blocks.putIfAbsent(BlockPos.m_121882_(x, y, z), state) == null) {
                    countInSection(x, y, z, state, 1);
                    columns.computeIfAbsent(ChunkPos.m_45589_(x, z), c -> new java.util.TreeSet<>()).add(y);
                }
            }
        }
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

    /** Host: a server level loads the block's chunk on a block read or write; other levels keep no residency. */
    protected void loadChunkAt(BlockPos pos) {
    }

    /** getBlockEntity (on a server level the access loads the block's chunk) */
    public BlockEntity m_7702_(BlockPos pos) {
        if (blockView != null) {
            return blockView.m_7702_(pos);
        }
        loadChunkAt(pos);
        return blockEntities.get(pos.m_121878_());
    }

    /** Host use: every block entity this level holds. */
    public java.util.List<BlockEntity> allBlockEntities() {
        return new java.util.ArrayList<>(blockEntities.values());
    }

    /** setBlockEntity: puts the block entity at its position in this level. */
    public void m_151523_(BlockEntity blockEntity) {
        loadChunkAt(blockEntity.m_58899_());
        blockEntity.m_142339_(this);
        blockEntities.put(blockEntity.m_58899_().m_121878_(), blockEntity);
        // As Forge does, a block entity added to the loaded level hears onLoad.
        blockEntity.onLoad();
    }

    /**
     * clip: walks the ray block by block and stops at the first block whose shape the context gives as not
     * empty (by default any non-air block, as a full cube; fluids are not stored, so they never stop it). A miss
     * ends at the ray's end point.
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
        if (!context.m_45694_(m_8055_(start), this, start).m_83281_()) {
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
            if (!context.m_45694_(m_8055_(pos), this, pos).m_83281_()) {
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
     * was a block to remove. With {@code dropBlock} a server level first pops the block's drops
     * (its getDrops, with its block entity and the breaker) at the position.
     */
    public boolean m_46953_(BlockPos pos, boolean dropBlock, @javax.annotation.Nullable Entity breaker) {
        BlockState state = m_8055_(pos);
        if (state.m_60795_()) {
            return false;
        }
        if (dropBlock) {
            popDrops(pos, state, breaker);
        }
        return m_7731_(pos, net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(), 3);
    }

    /** destroyBlock(pos, drop, breaker, recursionLeft): as LevelAccessor's, popping the block's drops first when asked. */
    @Override
    public boolean m_7740_(BlockPos pos, boolean drop, @javax.annotation.Nullable Entity breaker, int recursionLeft) {
        BlockState state = m_8055_(pos);
        if (drop && !state.m_60795_()) {
            popDrops(pos, state, breaker);
        }
        return LevelAccessor.super.m_7740_(pos, drop, breaker, recursionLeft);
    }

    /** Host: on a server level, pops the state's drops (its getDrops, with the block entity and the breaker) at the position. */
    private void popDrops(BlockPos pos, BlockState state, @javax.annotation.Nullable Entity breaker) {
        if (this instanceof net.minecraft.server.level.ServerLevel server) {
            for (net.minecraft.world.item.ItemStack stack : net.minecraft.world.level.block.Block.m_49874_(state, server, pos,
                    m_7702_(pos), breaker, net.minecraft.world.item.ItemStack.f_41583_)) {
                net.minecraft.world.level.block.Block.m_49840_(this, pos, stack);
            }
        }
    }

    /** How an explosion treats blocks: not at all, as a block explosion, or as a mob explosion (mob griefing rule). */
    public enum ExplosionInteraction {
        NONE,
        BLOCK,
        MOB,
        TNT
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

    /** playSound at a block (readable name of m_5594_) */
    public void playSound(net.minecraft.world.entity.player.Player except, BlockPos pos,
            net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch) {
        m_5594_(except, pos, sound, source, volume, pitch);
    }

    /** playSound at a block: the sound plays from the block's centre */
    public void m_5594_(net.minecraft.world.entity.player.Player except, BlockPos pos,
            net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch) {
        m_6263_(except, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, sound, source, volume, pitch);
    }

    /** isClientSide (readable name of f_46443_). */
    public final boolean isClientSide;

    /** OVERWORLD (readable name of f_46428_). */
    public static final ResourceKey<Level> OVERWORLD = f_46428_;
    /** NETHER (readable name of f_46429_). */
    public static final ResourceKey<Level> NETHER = f_46429_;
    /** END (readable name of f_46430_). */
    public static final ResourceKey<Level> END = f_46430_;

    /** RESOURCE_KEY_CODEC: a dimension key written as its id */
    public static final com.mojang.serialization.Codec<ResourceKey<Level>> f_46427_ = new com.mojang.serialization.Codec<>() {
        @Override
        public <T> com.mojang.serialization.DataResult<ResourceKey<Level>> parse(com.mojang.serialization.DynamicOps<T> ops, T input) {
            return ops.getString(input).map(id -> com.mojang.serialization.DataResult.success(ResourceKey.m_135785_(
                    net.minecraft.core.registries.Registries.f_256858_, new net.minecraft.resources.ResourceLocation(id))))
                    .orElseGet(() -> com.mojang.serialization.DataResult.error("Not a dimension id: " + input));
        }
    };

    /** random (readable name of f_46441_). */
    public final net.minecraft.util.RandomSource random = f_46441_;

    /** getHeight: rows between the min and max build height */
    @Override
    public int m_141928_() {
        return m_151558_() - m_141937_();
    }

    /** getGameTime (readable name). */
    public long getGameTime() {
        return m_46467_();
    }

    /** dimension (readable name). */
    public ResourceKey<Level> dimension() {
        return m_46472_();
    }

    /** getServer (readable name). */
    public net.minecraft.server.MinecraftServer getServer() {
        return m_7654_();
    }

    /** getRandom */
    public net.minecraft.util.RandomSource m_213780_() {
        return f_46441_;
    }

    /** getRandom (readable name). */
    public net.minecraft.util.RandomSource getRandom() {
        return m_213780_();
    }

    /** getWorldBorder (readable name). */
    public WorldBorder getWorldBorder() {
        return m_6857_();
    }

    /** getGameRules (readable name). */
    public GameRules getGameRules() {
        return m_46469_();
    }

    /** addFreshEntity (readable name). */
    public boolean addFreshEntity(Entity entity) {
        return m_7967_(entity);
    }

    /** clip (readable name). */
    public BlockHitResult clip(ClipContext context) {
        return m_45547_(context);
    }

    /** getChunk(x, z, status, required): this level's chunk view */
    @Override
    public net.minecraft.world.level.chunk.ChunkAccess m_6522_(int chunkX, int chunkZ,
            net.minecraft.world.level.chunk.ChunkStatus status, boolean required) {
        return m_6325_(chunkX, chunkZ);
    }

    /** getChunk(x, z): this level's chunk view */
    @Override
    public net.minecraft.world.level.chunk.LevelChunk m_6325_(int chunkX, int chunkZ) {
        return new net.minecraft.world.level.chunk.LevelChunk(this, new ChunkPos(chunkX, chunkZ));
    }



    /** getHeightmapPos: the column's position at the height the heightmap gives */
    public BlockPos m_5452_(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.m_123341_(), m_6924_(type, pos.m_123341_(), pos.m_123343_()), pos.m_123343_());
    }

    /** getHeight(type, x, z) (readable name). */
    public int getHeight(Heightmap.Types type, int x, int z) {
        return m_6924_(type, x, z);
    }

    /** broadcastEntityEvent: tells clients an entity's event number; the stand-in has no clients */
    public void m_7605_(Entity entity, byte event) {
    }

    /** players: the players in this level */
    public java.util.List<? extends net.minecraft.world.entity.player.Player> m_6907_() {
        java.util.List<net.minecraft.world.entity.player.Player> players = new java.util.ArrayList<>();
        for (Entity entity : entities) {
            if (entity instanceof net.minecraft.world.entity.player.Player player) players.add(player);
        }
        return players;
    }

    /** getPlayerByUUID */
    public net.minecraft.world.entity.player.Player m_46003_(java.util.UUID id) {
        for (net.minecraft.world.entity.player.Player player : m_6907_()) {
            if (player.m_20148_().equals(id)) return player;
        }
        return null;
    }

    /** getNearestPlayer(x, y, z, distance, test): the nearest player within the distance (any when negative) that passes */
    public net.minecraft.world.entity.player.Player m_5788_(double x, double y, double z, double distance,
            java.util.function.Predicate<Entity> test) {
        net.minecraft.world.entity.player.Player best = null;
        double bestSq = -1.0D;
        for (net.minecraft.world.entity.player.Player player : m_6907_()) {
            if (test != null && !test.test(player)) continue;
            double sq = player.m_20275_(x, y, z);
            if ((distance < 0.0D || sq < distance * distance) && (bestSq < 0.0D || sq < bestSq)) {
                best = player;
                bestSq = sq;
            }
        }
        return best;
    }

    /** getNearestPlayer(x, y, z, distance, creativeCounts): when creative players do not count, only those not in creative */
    public net.minecraft.world.entity.player.Player m_45924_(double x, double y, double z, double distance, boolean creativeCounts) {
        return m_5788_(x, y, z, distance, creativeCounts ? e -> !e.m_5833_() : e -> !e.m_5833_()
                && !(e instanceof net.minecraft.world.entity.player.Player p && p.m_7500_()));
    }

    /** hasNearbyAlivePlayer: a living, non-spectator player within the distance */
    public boolean m_45914_(double x, double y, double z, double distance) {
        return m_5788_(x, y, z, distance, e -> e.m_6084_() && !e.m_5833_()) != null;
    }

    /** getEntities(except, area) */
    public java.util.List<Entity> m_45933_(Entity except, net.minecraft.world.phys.AABB area) {
        return m_6249_(except, area, e -> true);
    }

    /** getEntityCollisions: shapes of entities that block movement like blocks (the stand-in has none) */
    public java.util.List<net.minecraft.world.phys.shapes.VoxelShape> m_183134_(Entity entity, net.minecraft.world.phys.AABB area) {
        return java.util.List.of();
    }

    /** noCollision(entity): no block collides with the entity's box */
    public boolean m_45786_(Entity entity) {
        return m_45756_(entity, entity.m_20191_());
    }

    /** noCollision(entity, area) (readable name). */
    public boolean noCollision(Entity entity, net.minecraft.world.phys.AABB area) {
        return m_45756_(entity, area);
    }

    /** isUnobstructed: no other entity's box overlaps the entity's box */
    public boolean m_45784_(Entity entity) {
        return m_6249_(entity, entity.m_20191_(), e -> !e.m_5833_()).isEmpty();
    }

    /** mayInteract: the player may change the block (inside the world border) */
    public boolean m_7966_(net.minecraft.world.entity.player.Player player, BlockPos pos) {
        return m_6857_().m_61937_(pos);
    }

    /** isInWorldBounds: inside the build height and the world's horizontal limit of 30,000,000 */
    public boolean m_46739_(BlockPos pos) {
        return !m_151570_(pos) && Math.abs(pos.m_123341_()) < 30000000 && Math.abs(pos.m_123343_()) < 30000000;
    }

    /** removeBlockEntity */
    public void m_46747_(BlockPos pos) {
        BlockEntity removed = blockEntities.remove(pos.m_121878_());
        if (removed != null) removed.m_7651_();
    }

    /** blockUpdated / updateNeighborsAt: neighbours are told of the change (the stand-in's blocks do not react) */
    public void m_46672_(BlockPos pos, net.minecraft.world.level.block.Block block) {
    }

    private boolean raining;
    private boolean thundering;

    /** Whether it is raining. */
    public boolean isRaining() {
        return raining;
    }

    /** isRaining */
    public boolean m_46471_() {
        return raining;
    }

    /** isThundering */
    public boolean m_46470_() {
        return thundering;
    }

    /** Host use: sets the weather. */
    public void setWeather(boolean raining, boolean thundering) {
        this.raining = raining;
        this.thundering = thundering;
    }

    /** isRainingAt: rain falls at the position (raining, and open to the sky) */
    public boolean m_46758_(BlockPos pos) {
        return raining && m_45527_(pos);
    }

    /** isNight: the time of day is between 13000 and 23000 (of 24000 per day) */
    public boolean m_46462_() {
        long time = Math.floorMod(m_46468_(), 24000L);
        return time >= 13000L && time < 23000L;
    }

    /** isDay: not night */
    public boolean m_46461_() {
        return !m_46462_();
    }

    /** isNight (readable name). */
    public boolean isNight() {
        return m_46462_();
    }

    /** isDay (readable name). */
    public boolean isDay() {
        return m_46461_();
    }

    /** getDifficulty: the stand-in world is on normal */
    public net.minecraft.world.Difficulty m_46791_() {
        return net.minecraft.world.Difficulty.NORMAL;
    }

    /** getCurrentDifficultyAt (readable name). */
    public net.minecraft.world.DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        return m_6436_(pos);
    }

    /** getCurrentDifficultyAt: the same everywhere (normal, 2) */
    public net.minecraft.world.DifficultyInstance m_6436_(BlockPos pos) {
        return new net.minecraft.world.DifficultyInstance(2.0F);
    }

    /** explode(source, x, y, z, radius, interaction): the explosion */
    public Explosion m_254849_(Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        return m_255391_(source, x, y, z, radius, false, interaction);
    }

    /** explode(source, x, y, z, radius, fire, interaction) */
    public Explosion m_255391_(Entity source, double x, double y, double z, float radius, boolean fire,
            ExplosionInteraction interaction) {
        return m_254877_(source, null, null, x, y, z, radius, fire, interaction);
    }

    /** explode(source, damageSource, calculator, x, y, z, radius, fire, interaction) */
    public Explosion m_254877_(Entity source, net.minecraft.world.damagesource.DamageSource damageSource,
            ExplosionDamageCalculator calculator, double x, double y, double z, float radius, boolean fire,
            ExplosionInteraction interaction) {
        // Blocks break for a block or TNT blast, and for a mob's only while the mobGriefing rule stands; on the server only.
        Explosion explosion = new Explosion(this, source, damageSource, calculator, x, y, z, radius, fire,
                interaction == ExplosionInteraction.BLOCK || interaction == ExplosionInteraction.TNT || interaction == ExplosionInteraction.MOB
                        && m_46469_().m_46207_(GameRules.f_46132_)
                        ? Explosion.BlockInteraction.DESTROY : Explosion.BlockInteraction.KEEP);
        if (f_46443_ || net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                new net.minecraftforge.event.level.ExplosionEvent.Start(this, explosion))) {
            return explosion;
        }
        explosion.m_46061_();
        explosion.breakBlocks();
        return explosion;
    }

    /** Host use: the block entities inside the chunk, by position. */
    public java.util.Map<BlockPos, BlockEntity> blockEntitiesIn(ChunkPos chunk) {
        java.util.Map<BlockPos, BlockEntity> found = new java.util.LinkedHashMap<>();
        for (BlockEntity blockEntity : blockEntities.values()) {
            BlockPos pos = blockEntity.m_58899_();
            if (pos.m_123341_() >> 4 == chunk.f_45578_ && pos.m_123343_() >> 4 == chunk.f_45579_) found.put(pos, blockEntity);
        }
        return found;
    }

    /** isClientSide (readable name). */
    public boolean isClientSide() {
        return f_46443_;
    }

    /** getDayTime (readable name). */
    public long getDayTime() {
        return m_46468_();
    }

    /** sendBlockUpdated (readable name). */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        m_7260_(pos, oldState, newState, flags);
    }

    /** getBlockCollisions (readable name). */
    public Iterable<net.minecraft.world.phys.shapes.VoxelShape> getBlockCollisions(Entity entity, net.minecraft.world.phys.AABB area) {
        return m_186434_(entity, area);
    }

    /** getEntities (readable name). */
    public java.util.List<Entity> getEntities(Entity except, net.minecraft.world.phys.AABB area,
            java.util.function.Predicate<? super Entity> filter) {
        return m_6249_(except, area, filter);
    }

    /** getEntitiesOfClass (readable name). */
    public <T extends Entity> java.util.List<T> getEntitiesOfClass(Class<T> type, net.minecraft.world.phys.AABB area,
            java.util.function.Predicate<? super T> filter) {
        return m_6443_(type, area, filter);
    }

    /** getEntitiesOfClass (readable name). */
    public <T extends Entity> java.util.List<T> getEntitiesOfClass(Class<T> type, net.minecraft.world.phys.AABB area) {
        return m_45976_(type, area);
    }

    /** canSeeSky (readable name). */
    public boolean canSeeSky(BlockPos pos) {
        return m_45527_(pos);
    }

    /** getNearestPlayer (readable name). */
    public net.minecraft.world.entity.player.Player getNearestPlayer(double x, double y, double z, double distance, boolean creativeCounts) {
        return m_45924_(x, y, z, distance, creativeCounts);
    }

    /** getNearestPlayer(entity, distance): the nearest non-spectator player within the distance of the entity */
    public net.minecraft.world.entity.player.Player m_45930_(Entity entity, double distance) {
        return m_5788_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), distance, e -> !e.m_5833_());
    }

    /** setBlockAndUpdate: sets the block with neighbour and client updates */
    public boolean m_46597_(BlockPos pos, BlockState state) {
        return m_7731_(pos, state, 3);
    }

    /** updateNeighbourForOutputSignal: comparators next to the block are told (the stand-in has no redstone) */
    public void m_46717_(BlockPos pos, net.minecraft.world.level.block.Block block) {
    }

    /** gameEvent(entity, event, pos): tells listeners of the event (the stand-in world has none). */
    public void m_142346_(Entity entity, net.minecraft.world.level.gameevent.GameEvent event, BlockPos pos) {
    }

    /** gameEvent(event, pos, context): tells listeners of the event (the stand-in world has none). */
    public void m_220407_(net.minecraft.world.level.gameevent.GameEvent event, BlockPos pos, net.minecraft.world.level.gameevent.GameEvent.Context context) {
    }

    /** setBlockAndUpdate (readable name). */
    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return m_46597_(pos, state);
    }

    /** setBlock(pos, state, flags, recursionLeft): as setBlock */
    @Override
    public boolean m_6933_(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        return m_7731_(pos, state, flags);
    }

    /** getEntities(typeTest, area, test): the entities of the type whose boxes overlap the area and pass */
    @Override
    public <T extends Entity> java.util.List<T> m_142425_(net.minecraft.world.level.entity.EntityTypeTest<Entity, T> type,
            net.minecraft.world.phys.AABB area, java.util.function.Predicate<? super T> test) {
        java.util.List<T> found = new java.util.ArrayList<>();
        for (Entity entity : queried()) {
            T typed = type.m_141992_(entity);
            if (typed != null && !entity.m_213877_() && entity.m_20191_().m_82381_(area) && test.test(typed)) found.add(typed);
        }
        return found;
    }

    private long subTickCount;

    /** getEntities(entityType, area, test): the entities of exactly that type in the area that pass the test */
    @SuppressWarnings("unchecked")
    public <T extends Entity> java.util.List<T> m_142425_(net.minecraft.world.entity.EntityType<T> type,
            net.minecraft.world.phys.AABB area, java.util.function.Predicate<? super T> test) {
        java.util.List<T> found = new java.util.ArrayList<>();
        for (Entity entity : queried()) {
            if (entity.m_6095_() == type && !entity.m_213877_() && entity.m_20191_().m_82381_(area) && test.test((T) entity)) {
                found.add((T) entity);
            }
        }
        return found;
    }

    /** nextSubTickCount */
    @Override
    public long m_183596_() {
        return subTickCount++;
    }

    private final net.minecraft.world.level.chunk.ChunkSource chunkViews = new net.minecraft.world.level.chunk.ChunkSource() {
        @Override
        public net.minecraft.world.level.chunk.LevelChunk m_7131_(int chunkX, int chunkZ) {
            return m_6325_(chunkX, chunkZ);
        }
    };

    /** getChunkSource: this level's chunks (views of the level) */
    @Override
    public net.minecraft.world.level.chunk.ChunkSource m_7726_() {
        return chunkViews;
    }

    /** playSound at a point (readable name of m_6263_) */
    public void playSound(net.minecraft.world.entity.player.Player except, double x, double y, double z,
            net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch) {
        m_6263_(except, x, y, z, sound, source, volume, pitch);
    }

    /** noCollision(area) (readable name) */
    public boolean noCollision(net.minecraft.world.phys.AABB area) {
        return m_45772_(area);
    }

    /** getTimeOfDay: the sun's place in its daily turn, 0 at noon and 0.5 at midnight */
    public float m_46942_(float partialTick) {
        double day = (Math.floorMod(m_46468_(), 24000L) + partialTick) / 24000.0 - 0.25;
        return (float) (day - Math.floor(day));
    }

    /** getMoonPhase: 0..7, one step a day */
    public int m_46941_() {
        return (int) Math.floorMod(Math.floorDiv(m_46468_(), 24000L), 8L);
    }

    /**
     * Host use (tickBlockEntities): as the game's level tick does, each block entity in a loaded chunk whose block
     * still stands there runs the ticker its block hands out (EntityBlock.getTicker) once.
     */
    @SuppressWarnings("unchecked")
    public void tickBlockEntities() {
        for (BlockEntity blockEntity : new java.util.ArrayList<>(blockEntities.values())) {
            BlockPos pos = blockEntity.m_58899_();
            if (!m_46805_(pos)) {
                continue;
            }
            BlockState state = m_8055_(pos);
            if (blockEntity.m_58901_() || m_7702_(pos) != blockEntity
                    || !(state.m_60734_() instanceof net.minecraft.world.level.block.EntityBlock entityBlock)) {
                continue;
            }
            net.minecraft.world.level.block.entity.BlockEntityTicker<BlockEntity> ticker =
                    entityBlock.m_142354_(
                            this, state, (net.minecraft.world.level.block.entity.BlockEntityType<BlockEntity>) blockEntity.m_58903_());
            if (ticker != null) {
                ticker.m_155252_(this, pos, state, blockEntity);
            }
        }
    }
}
