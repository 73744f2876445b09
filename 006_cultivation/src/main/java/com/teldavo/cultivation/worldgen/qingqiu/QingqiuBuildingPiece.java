/*
 * Generates one building from a saved structure template inside a box widened by TERRACE_BANK, and
 * saves and reloads its rotation, pivot, settlement tag and terrace flag as piece NBT. During
 * generation it first clears plants above the base. It then founds the building, either with
 * filled columns and graded banks or with plain support columns. It then places the template and
 * adjusts the result: shrine podium voids, entrance stairs and floor, container loot, the gate
 * core and an extra shrine core. The entrance floor must be recorded before the template is
 * placed, and the widened box is put back afterwards.
 */
package com.teldavo.cultivation.worldgen.qingqiu;

import com.teldavo.cultivation.realmgate.RealmGateCore;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModStructurePieces;
import com.teldavo.cultivation.worldgen.QingqiuContainerLoot;
import com.teldavo.cultivation.worldgen.lingjie.LingjieContent;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.TemplateStructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * Places one authored Qingqiu building template, clears vegetation above it and founds it on the terrain.
 */
public final class QingqiuBuildingPiece extends TemplateStructurePiece {
    /**
     * Rotation applied to the template about pivot; worldPosition uses it too, so later lookups
     * hit the same cells the template wrote.
     */
    private final Rotation rotation;
    /**
     * Template-local point the rotation turns around, saved with the rotation so a reloaded piece
     * maps coordinates the same way.
     */
    private final BlockPos pivot;
    /**
     * Settlement data handed to the gate core; it stays empty until setSettlement is called, and
     * it is saved and reloaded under QingqiuSettlement.
     */
    private CompoundTag settlement = new CompoundTag();

    /** When set, the building is founded on filled columns with graded banks instead of plain supports. */
    private boolean terrace;
    /**
     * Width of the graded ring around the building: the box widening in both constructors and the
     * ring in terraceFoundation.
     */
    public static final int TERRACE_BANK = 6;

    /**
     * Returns the same piece so calls can be chained; it must be called before generation, because
     * m_213694_ reads the flag to choose the foundation.
     */
    public QingqiuBuildingPiece withTerrace() {
        terrace = true;
        return this;
    }

    public boolean terrace() {
        return terrace;
    }

    /**
     * Writes five fixed keys, with the site stored as a packed long, so a later call replaces the
     * earlier values instead of adding to them.
     */
    public void setSettlement(BlockPos site, long region, int clan, boolean ancestral) {
        settlement.m_128405_("Version", 1);
        settlement.m_128356_("Site", site.m_121878_());
        settlement.m_128356_("Region", region);
        settlement.m_128405_("Clan", clan);
        settlement.m_128379_("Ancestral", ancestral);
    }

    public CompoundTag settlement() {
        return settlement.m_6426_();
    }

    /**
     * Builds a new piece at the same origin, rotation and pivot but with the gate pavilion
     * template; the terrace flag and settlement tag are not carried over.
     */
    public QingqiuBuildingPiece gateVariant(StructureTemplateManager manager) {
        return new QingqiuBuildingPiece(manager, new ResourceLocation("teldavo_cultivation",
                "qingqiu/gate_pavilion"), f_73658_, rotation, pivot);
    }

    /**
     * Last path segment of the template id, e.g. qingqiu/gate_pavilion gives gate_pavilion; the
     * building-specific branches and entranceMiddle all key on this string.
     */
    public String buildingName() {
        return f_163658_.substring(f_163658_.lastIndexOf('/') + 1);
    }

    /**
     * Maps a template-local cell to a world cell: rotate about pivot without mirroring, then
     * offset by the template position; with no rotation, local (0,0,0) is the template position
     * itself.
     */
    public BlockPos worldPosition(BlockPos local) {
        return StructureTemplate.m_74593_(local, Mirror.NONE, rotation, pivot).m_121955_(f_73658_);
    }

    /**
     * Footprint of the template alone, without the TERRACE_BANK widening; the banking ring is
     * measured from it.
     */
    public BoundingBox authoredBounds() {
        Vec3i size = f_73656_.m_163801_();
        BlockPos a = worldPosition(BlockPos.f_121853_);
        // The two opposite corners are rotated and then sorted per axis, because a rotation can
        // swap which corner is smaller; a template 3 wide and 5 deep spans 5 by 3 after a quarter
        // turn.
        BlockPos b = worldPosition(new BlockPos(size.m_123341_() - 1, size.m_123342_() - 1, size.m_123343_() - 1));
        return new BoundingBox(Math.min(a.m_123341_(), b.m_123341_()), Math.min(a.m_123342_(), b.m_123342_()),
                Math.min(a.m_123343_(), b.m_123343_()), Math.max(a.m_123341_(), b.m_123341_()),
                Math.max(a.m_123342_(), b.m_123342_()), Math.max(a.m_123343_(), b.m_123343_()));
    }

    /**
     * World positions of every template cell holding block, found by running the template filter
     * at the template position with this piece's placement settings.
     */
    public List<BlockPos> blocks(Block block) {
        return f_73656_.m_74603_(f_73658_, f_73657_.m_74374_().m_74381_(null), block).stream()
                .map(info -> info.f_74675_().m_7949_()).toList();
    }

    /**
     * Searches only the template cells of the trading stall block for one at the given world
     * position, and returns a fixed block's default state when none matches.
     */
    public BlockState stateAt(BlockPos world) {
        return f_73656_.m_74603_(f_73658_, f_73657_.m_74374_().m_74381_(null), ModBlocks.TRADING_STALL.get())
                .stream().filter(info -> info.f_74675_().equals(world))
                .map(info -> info.f_74676_()).findFirst().orElse(Blocks.f_50016_.m_49966_());
    }

    public QingqiuBuildingPiece(StructureTemplateManager manager, ResourceLocation id, BlockPos origin,
            Rotation rotation, BlockPos pivot) {
        // Generation depth 0; the template id doubles as the template name given to the parent.
        super(ModStructurePieces.QINGQIU_BUILDING.get(), 0, manager, id, id.toString(),
                settings(rotation, pivot), origin);
        this.rotation = rotation;
        this.pivot = pivot;
        // Widen the box so clearing and banking around the footprint fall inside it.
        this.f_73383_ = this.f_73383_.m_191961_(TERRACE_BANK);
    }

    public QingqiuBuildingPiece(StructureTemplateManager manager, CompoundTag tag) {
        // The settings factory reads rotation and pivot straight from the tag, because instance
        // fields cannot be used before the parent constructor returns.
        super(ModStructurePieces.QINGQIU_BUILDING.get(), tag, manager,
                id -> settings(Rotation.valueOf(tag.m_128461_("Rot")), NbtUtils.m_129239_(tag.m_128469_("Pivot"))));
        rotation = Rotation.valueOf(tag.m_128461_("Rot"));
        pivot = NbtUtils.m_129239_(tag.m_128469_("Pivot"));
        settlement = tag.m_128469_("QingqiuSettlement").m_6426_();
        // A missing key reads as false, which matches the save side, where the flag is written
        // only when set.
        terrace = tag.m_128471_("Terrace374");
        this.f_73383_ = this.f_73383_.m_191961_(TERRACE_BANK);
    }

    /**
     * Shared by both constructors, so a reloaded piece places its template with the same rotation
     * and pivot it was created with.
     */
    private static StructurePlaceSettings settings(Rotation rotation, BlockPos pivot) {
        return new StructurePlaceSettings().m_74379_(rotation).m_74385_(pivot)
                .m_74392_(true).m_74402_(true);
    }

    /**
     * Writes the keys the loading constructor reads back; the key names must stay the same in both
     * places.
     */
    @Override
    protected void m_183620_(StructurePieceSerializationContext context, CompoundTag tag) {
        super.m_183620_(context, tag);
        tag.m_128359_("Rot", rotation.name());
        tag.m_128365_("Pivot", NbtUtils.m_129224_(pivot));
        tag.m_128365_("QingqiuSettlement", settlement.m_6426_());
        if (terrace) {
            tag.m_128379_("Terrace374", true);
        }
    }

    @Override
    protected void m_213704_(String marker, BlockPos pos, ServerLevelAccessor level, RandomSource random, BoundingBox box) {
        // Data markers are ignored.
    }

    /**
     * Each call handles the part of the piece inside one chunk's clip, and every world write is
     * limited to clip. The method is synchronized on this piece.
     */
    @Override
    public synchronized void m_213694_(WorldGenLevel level, StructureManager structures,
            ChunkGenerator generator, RandomSource random, BoundingBox clip, ChunkPos chunk, BlockPos anchor) {
        // Columns cover only the overlap of the chunk clip and the widened box; heights run from
        // one above the base to five above the box top, capped below the build limit.
        for (int x = Math.max(clip.m_162395_(), f_73383_.m_162395_()); x <= Math.min(clip.m_162399_(), f_73383_.m_162399_()); x++) {
            for (int z = Math.max(clip.m_162398_(), f_73383_.m_162398_()); z <= Math.min(clip.m_162401_(), f_73383_.m_162401_()); z++) {
                for (int y = f_73658_.m_123342_() + 1; y <= Math.min(level.m_151558_() - 1, f_73383_.m_162400_() + 5); y++) {
                    BlockPos at = new BlockPos(x, y, z);
                    BlockState state = level.m_8055_(at);
                    // Clear vegetation (and, on terraces, natural tree parts) above the base level.
                    if (state.m_60713_(Blocks.f_271115_) || state.m_60713_(Blocks.f_271170_)
                            || state.m_60713_(Blocks.f_271348_) || state.m_60713_(Blocks.f_50717_)
                            || state.m_60713_(Blocks.f_50034_) || state.m_60713_(Blocks.f_50359_)
                            || state.m_204336_(BlockTags.f_13041_)
                            || terrace && naturalTree(state)) {
                        // Drop any block entity before replacing the block.
                        if (state.m_155947_()) {
                            level.m_46865_(at).m_8114_(at);
                        }
                        // Flag 2 sends the change to clients without neighbour updates; every
                        // write in this class uses the same flag.
                        level.m_7731_(at, Blocks.f_50016_.m_49966_(), 2);
                    }
                }
            }
        }
        if (terrace) {
            terraceFoundation(level, clip);
        } else {
            // Without a terrace, only template cells of these six block types on the bottom layer
            // get support columns, and bridges get none.
            for (Block supportBlock : List.of(Blocks.f_50222_, Blocks.f_50387_, Blocks.f_50714_,
                    Blocks.f_50283_, Blocks.f_50470_, Blocks.f_50609_)) {
                for (StructureTemplate.StructureBlockInfo info : f_73656_.m_74603_(f_73658_,
                        f_73657_.m_74374_().m_74381_(clip), supportBlock)) {
                    BlockPos base = info.f_74675_();
                    if (base.m_123342_() != f_73658_.m_123342_() || !clip.m_71051_(base)) {
                        continue;
                    }
                    if (buildingName().equals("bridge")) {
                        continue;
                    }
                    // Extend a support column down to the first solid block.
                    for (int y = base.m_123342_() - 1; y >= Math.max(level.m_141937_(), base.m_123342_() - 32); y--) {
                        // The scan goes down at most 32 cells and never below the world minimum;
                        // e.g. a base at 70 over a solid block at 66 fills 69, 68 and 67.
                        BlockPos below = new BlockPos(base.m_123341_(), y, base.m_123343_());
                        BlockState state = level.m_8055_(below);
                        if (state.m_60804_(level, below)) {
                            break;
                        }
                        level.m_7731_(below, Blocks.f_50222_.m_49966_(), 2);
                    }
                }
            }
        }
        // Template placement resets the bounding box; the widened one is restored afterwards.
        BoundingBox reserved = f_73383_;
        // The finally block restores the widened box even if placement or loot filling throws.
        try {
            // Entrance floor cells that hold the floor block before placement get it back afterwards.
            List<BlockPos> levelEntrance = levelEntranceFloor(level, clip);
            // From here on the template blocks are in the world, so the lookups below read the
            // placed result.
            super.m_213694_(level, structures, generator, random, clip, chunk, anchor);
            if (terrace && buildingName().equals("shrine")) {
                // Fill authored air pockets under the shrine podium.
                for (BlockPos local : podiumVoids(f_73656_)) {
                    BlockPos at = worldPosition(local);
                    // Only cells that are still empty after placement get filled, so blocks the
                    // template or the terrain put there stay.
                    if (clip.m_71051_(at) && level.m_8055_(at).m_60795_()) {
                        level.m_7731_(at, Blocks.f_50222_.m_49966_(), 2);
                    }
                }
            }
            invertEntranceRails(level, clip);
            for (BlockPos floor : levelEntrance) {
                // A recorded cell is reset only if placement left this one block there; a cell
                // holding anything else keeps it.
                if (level.m_8055_(floor).m_60713_(Blocks.f_50641_)) {
                    level.m_7731_(floor, Blocks.f_50387_.m_49966_(), 2);
                }
            }
            // A small, seed-deterministic subset of the containers carries stock loot.
            ArrayList<BlockPos> stockPositions = new ArrayList<>();
            for (Block type : List.of(Blocks.f_50087_, Blocks.f_50325_, Blocks.f_50618_)) {
                stockPositions.addAll(blocks(type));
            }
            // The sort key is a hash of each position XORed with the world seed, so the chosen
            // subset is fixed for a given seed and layout but differs between seeds.
            stockPositions.sort(Comparator.comparingLong(stock -> Mth.m_14057_(stock) ^ level.m_7328_()));
            // Picks min(max(1, n/4), min(3, n)) containers: 0 of 0, 1 of 5, 2 of 8, and at most 3,
            // e.g. 3 of 20.
            HashSet<BlockPos> selectedStock = new HashSet<>(stockPositions.subList(0,
                    Math.min(Math.max(1, stockPositions.size() / 4), Math.min(3, stockPositions.size()))));
            for (Block block : List.of(Blocks.f_50087_, Blocks.f_50325_, Blocks.f_50618_)) {
                for (BlockPos pos : blocks(block)) {
                    // Containers outside the clip are skipped here and handled when their own
                    // chunk generates; each one is seeded with the world seed XOR its packed
                    // position, so a given position rolls the same way under the same seed.
                    if (clip.m_71051_(pos) && level.m_7702_(pos) instanceof RandomizableContainerBlockEntity container) {
                        QingqiuContainerLoot.fillGenerated(level, container,
                                level.m_7328_() ^ pos.m_121878_(),
                                buildingName().equals("warehouse_house"),
                                selectedStock.contains(pos));
                    }
                }
            }

            if (buildingName().equals("gate_pavilion")) {
                // Local (6,0,8) is the cell checked for the gate core; it gets the dimension key
                // and the settlement tag, so setSettlement must run before generation for the core
                // to receive site data.
                BlockPos core = worldPosition(new BlockPos(6, 0, 8));
                if (clip.m_71051_(core) && level.m_7702_(core) instanceof RealmGateCore gate) {
                    QingqiuGates.initialize(gate, level.m_6018_().m_46472_(), settlement);
                }
            }

            if (buildingName().equals("shrine")) {
                // Stack a second vein core on the authored one if the cell above it is empty.
                for (int y : new int[]{15}) {
                    // The cell checked is local (15,15,18); the block below it in world space is
                    // the rotated (15,14,18), since rotation does not change up and down.
                    BlockPos extra = worldPosition(new BlockPos(15, y, 18));
                    if (clip.m_71051_(extra) && level.m_8055_(extra).m_60795_()
                            && level.m_8055_(extra.m_7495_()).m_60713_(com.teldavo.cultivation.registry.ModBlocks.IMMORTAL_SPIRIT_VEIN_CORE.get())) {
                        level.m_7731_(extra, com.teldavo.cultivation.registry.ModBlocks.IMMORTAL_SPIRIT_VEIN_CORE.get().m_49966_(), 2);
                    }
                }
            }
        } finally {
            f_73383_ = reserved;
        }
    }

    /**
     * Weak keys let a cached array go once its template is no longer referenced; WeakHashMap is
     * not thread-safe, so every access locks on the map.
     */
    private static final Map<StructureTemplate, boolean[]> FOOTINGS = new WeakHashMap<>();

    /** Per (x, z) column, whether the lowest template layers are not all authored air. */
    private static boolean[] footing(StructureTemplate template, boolean bridge) {
        synchronized (FOOTINGS) {
            return FOOTINGS.computeIfAbsent(template, t -> {
                Vec3i size = t.m_163801_();
                // Bridges check only layer 0; other templates check up to four layers, or fewer if
                // the template is shorter.
                int layers = bridge ? 1 : Math.min(4, size.m_123342_());
                int[] air = new int[size.m_123341_() * size.m_123343_()];
                for (StructureTemplate.StructureBlockInfo info : t.m_74603_(BlockPos.f_121853_,
                        new StructurePlaceSettings(), Blocks.f_50016_)) {
                    BlockPos p = info.f_74675_();
                    if (p.m_123342_() < layers) {
                        // Counts authored air per column with index x * sizeZ + z; cells above the
                        // checked layers are ignored.
                        air[p.m_123341_() * size.m_123343_() + p.m_123343_()]++;
                    }
                }
                boolean[] result = new boolean[air.length];
                for (int i = 0; i < air.length; i++) {
                    // A column has footing when fewer than layers of its cells are air: with 4
                    // layers, 4 air cells means no footing, while 3 air and 1 block means footing.
                    result[i] = air[i] < layers;
                }
                return result;
            });
        }
    }

    /**
     * Caches podiumVoids results per template, with the same weak keys and locking as FOOTINGS.
     */
    private static final Map<StructureTemplate, List<BlockPos>> PODIUM_VOIDS = new WeakHashMap<>();

    /** Authored air cells in the lowest layers that have a non-air cell somewhere above them. */
    private static List<BlockPos> podiumVoids(StructureTemplate template) {
        synchronized (PODIUM_VOIDS) {
            return PODIUM_VOIDS.computeIfAbsent(template, t -> {
                Vec3i size = t.m_163801_();
                int layers = Math.min(4, size.m_123342_());
                // Flat index (x * layers + y) * sizeZ + z covers only the lowest layers.
                boolean[] air = new boolean[size.m_123341_() * layers * size.m_123343_()];
                for (StructureTemplate.StructureBlockInfo info : t.m_74603_(BlockPos.f_121853_,
                        new StructurePlaceSettings(), Blocks.f_50016_)) {
                    BlockPos p = info.f_74675_();
                    if (p.m_123342_() < layers) {
                        air[(p.m_123341_() * layers + p.m_123342_()) * size.m_123343_() + p.m_123343_()] = true;
                    }
                }
                ArrayList<BlockPos> result = new ArrayList<>();
                for (int x = 0; x < size.m_123341_(); x++) {
                    for (int z = 0; z < size.m_123343_(); z++) {
                        // y stops one short of the top checked layer, because a void needs a
                        // checked layer above it; with 4 layers, air at y 0 and 1 under a block at
                        // y 2 yields both cells, while air at y 3 yields none.
                        for (int y = 0; y < layers - 1; y++) {
                            if (air[(x * layers + y) * size.m_123343_() + z]) {
                                for (int above = y + 1; above < layers; above++) {
                                    if (!air[(x * layers + above) * size.m_123343_() + z]) {
                                        result.add(new BlockPos(x, y, z));
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                // The returned list is unmodifiable, so every caller shares the cached list
                // without changing it.
                return List.copyOf(result);
            });
        }
    }

    /** Fills under the footprint down to solid ground and grades the surrounding terrain toward the base. */
    private void terraceFoundation(WorldGenLevel level, BoundingBox clip) {
        Vec3i size = f_73656_.m_163801_();
        int base = f_73658_.m_123342_();
        boolean bridge = buildingName().equals("bridge");
        boolean[] floor = footing(f_73656_, bridge);
        // Fill each footed column down to the first solid block that is not part of a tree.
        for (int x = 0; x < size.m_123341_(); x++) {
            for (int z = 0; z < size.m_123343_(); z++) {
                // Columns whose lowest checked layers are all authored air get no fill.
                if (!floor[x * size.m_123343_() + z]) {
                    continue;
                }
                // Local layer 0 of the column is converted to world x and z for the clip test and
                // the fill.
                BlockPos top = worldPosition(new BlockPos(x, 0, z));
                if (!clip.m_71051_(top)) {
                    continue;
                }
                for (int y = base - 1; y >= Math.max(level.m_141937_(), base - 32); y--) {
                    BlockPos below = new BlockPos(top.m_123341_(), y, top.m_123343_());
                    BlockState found = level.m_8055_(below);
                    // Unlike the plain supports, a solid tree part does not stop the fill, so a
                    // terrace over a trunk fills through it; any block entity is removed before
                    // its cell is overwritten.
                    if (found.m_60804_(level, below) && !naturalTree(found)) {
                        break;
                    }
                    if (found.m_155947_()) {
                        level.m_46865_(below).m_8114_(below);
                    }
                    level.m_7731_(below, Blocks.f_50222_.m_49966_(), 2);
                }
            }
        }
        // Bridges get only column fill, no banking.
        if (bridge) {
            return;
        }
        // Bank the ground in a ring around the authored bounds.
        BoundingBox box = authoredBounds();
        // The ring reaches TERRACE_BANK cells past the authored bounds, matching the widening of
        // the piece box, and is still limited to the chunk clip.
        for (int x = Math.max(clip.m_162395_(), box.m_162395_() - TERRACE_BANK); x <= Math.min(clip.m_162399_(), box.m_162399_() + TERRACE_BANK); x++) {
            for (int z = Math.max(clip.m_162398_(), box.m_162398_() - TERRACE_BANK); z <= Math.min(clip.m_162401_(), box.m_162401_() + TERRACE_BANK); z++) {
                // d is the Chebyshev distance outside the authored bounds: 0 inside, 1 for the
                // adjacent ring, up to TERRACE_BANK at the edge; e.g. x two past the max edge with
                // z inside gives d = 2.
                int d = Math.max(Math.max(box.m_162395_() - x, x - box.m_162399_()),
                        Math.max(box.m_162398_() - z, z - box.m_162401_()));
                if (d >= 1) {
                    bank(level, x, z, base, d);
                }
            }
        }
    }

    /**
     * Raises the ground in one column toward base. It leaves the column alone over fluid or
     * unnatural ground, when the ground is already at or above base, or when the scan passes 48
     * below base or reaches the world minimum.
     */
    private static void bank(WorldGenLevel level, int x, int z, int base, int distance) {
        // The scan starts at the surface heightmap, capped one below the build limit.
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos(x,
                Math.min(level.m_151558_() - 1, level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z)), z);
        BlockState ground = null;
        while (p.m_123342_() > level.m_141937_() && p.m_123342_() >= base - 48) {
            BlockState state = level.m_8055_(p);
            if (!state.m_60819_().m_76178_()) {
                return; // fluids are never banked
            }
            // Air, replaceable plants and tree parts are passed through, so banking builds on the
            // ground beneath them.
            if (state.m_60795_() || state.m_247087_() || naturalTree(state)) {
                p.m_122173_(Direction.DOWN);
                continue;
            }
            ground = state;
            break;
        }
        if (ground == null || !naturalGround(ground)) {
            return;
        }
        int g = p.m_123342_();
        // Banking only raises terrain; it never cuts it down.
        if (g >= base) {
            return;
        }
        // Rise a fraction of the drop that shrinks with distance from the footprint.
        int target = g + (int) Math.round((base - g) * (7 - distance) / 6.0);
        // E.g. with base 70 and ground 64, d 1 gives 64 + round(6 * 6 / 6.0) = 70, level with the
        // base, and d 6 gives 65; a drop of 1 at d 5 rounds to 0, so small drops far out add
        // nothing.
        if (target <= g) {
            return;
        }
        // Soil-tagged ground fills with dirt and keeps its own block as the cap, so its surface
        // block stays on top; falling ground fills and caps with a fixed block instead of itself;
        // any other ground repeats itself.
        boolean soil = ground.m_204336_(BlockTags.f_144274_);
        BlockState fill = soil ? Blocks.f_50493_.m_49966_()
                : ground.m_60734_() instanceof FallingBlock ? Blocks.f_50069_.m_49966_() : ground;
        BlockState cap = soil ? ground : fill;
        if (soil && !ground.m_60713_(Blocks.f_50493_)) {
            // The surface block moves up to the cap; the old surface cell becomes dirt.
            level.m_7731_(p.m_7949_(), Blocks.f_50493_.m_49966_(), 2);
        }
        // Fills from one above the old ground up to target inclusive, writing the cap only at
        // target.
        for (int y = g + 1; y <= target; y++) {
            level.m_7731_(new BlockPos(x, y, z), y == target ? cap : fill, 2);
        }
    }

    /** Whether the state is part of a naturally grown tree: non-persistent leaves or unstripped logs. */
    static boolean naturalTree(BlockState state) {
        // This one block type counts as a tree part outright.
        if (state.m_60713_(Blocks.f_50717_)) {
            return true;
        }
        if (state.m_204336_(BlockTags.f_13035_)) {
            // Only leaves that are not marked persistent count as grown.
            return state.m_61138_(LeavesBlock.f_54419_)
                    && !state.m_61143_(LeavesBlock.f_54419_);
        }
        // Logs count unless their registry path contains stripped, so stripped logs are not
        // treated as grown.
        return state.m_204336_(BlockTags.f_13106_)
                && !BuiltInRegistries.f_256975_.m_7981_(state.m_60734_())
                        .m_135815_().contains("stripped");
    }

    /** Ground that banking may build on. */
    private static boolean naturalGround(BlockState state) {
        // Natural ground is a fixed list of block tags and blocks plus the Lingjie stone; any
        // other block stops banking for that column.
        return state.m_204336_(BlockTags.f_144274_) || state.m_204336_(BlockTags.f_13061_)
                || state.m_204336_(BlockTags.f_13029_) || state.m_204336_(BlockTags.f_198156_)
                || state.m_60713_(Blocks.f_49994_) || state.m_60713_(Blocks.f_50129_)
                || state.m_60713_(Blocks.f_50127_) || state.m_60713_(Blocks.f_50062_)
                || state.m_60713_(Blocks.f_50394_) || state.m_60713_(Blocks.f_152497_)
                || state.m_60713_(LingjieContent.STONE.get());
    }

    /** Flips the stairs two blocks either side of the entrance to their upper half. */
    private void invertEntranceRails(WorldGenLevel level, BoundingBox clip) {
        int entranceMiddle = entranceMiddle();
        // Buildings whose name entranceMiddle does not list get no rail change.
        if (entranceMiddle < 0) {
            return;
        }
        for (int side : new int[] {-2, 2}) {
            // The entrance is on local row z = 0, and the rails sit on layer 1 two cells either
            // side of its middle; only stairs of one type are flipped, and their other properties
            // are kept.
            BlockPos rail = worldPosition(new BlockPos(entranceMiddle + side, 1, 0));
            if (clip.m_71051_(rail)) {
                BlockState state = level.m_8055_(rail);
                if (state.m_60713_(Blocks.f_50637_)) {
                    level.m_7731_(rail, state.m_61124_(StairBlock.f_56842_, Half.TOP), 2);
                }
            }
        }
    }

    /**
     * Records which of the three centre entrance cells on layer 0, row z = 0 hold the floor block
     * before placement; it must run before the template is placed, because placement writes over
     * those cells.
     */
    private List<BlockPos> levelEntranceFloor(WorldGenLevel level, BoundingBox clip) {
        ArrayList<BlockPos> result = new ArrayList<>(3);
        int middle = entranceMiddle();
        if (middle < 0) {
            return result;
        }
        for (int side = -1; side <= 1; side++) {
            BlockPos floor = worldPosition(new BlockPos(middle + side, 0, 0));
            if (clip.m_71051_(floor) && level.m_8055_(floor).m_60713_(Blocks.f_50387_)) {
                result.add(floor);
            }
        }
        return result;
    }

    /**
     * Local x of the entrance centre for each known building name; -1 turns off both entrance
     * helpers.
     */
    private int entranceMiddle() {
        return switch (buildingName()) {
            case "small_house" -> 5;
            case "medium_house", "warehouse_house" -> 8;
            case "pavilion", "gate_pavilion" -> 6;
            default -> -1;
        };
    }
}
