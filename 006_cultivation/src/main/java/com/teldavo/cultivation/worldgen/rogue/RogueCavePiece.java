/*
 * Places one rogue-cultivator cave template as a single structure piece. For each chunk the piece
 * intersects, it then adds the per-chunk work: terrain blending before and after the template,
 * ruin decay, cavern formation blocks, container loot, fruit, and the dome markers on the
 * formation plate. Every world write is clipped to the chunk box, so a cave spanning several
 * chunks is finished piece by piece from the same seed-derived plans. The layout plan and the
 * decay plan are rebuilt lazily from the saved inputs and cached, rather than stored. Cushion and
 * plate positions are saved and, once a piece is loaded, read back rather than recomputed.
 */
package com.teldavo.cultivation.worldgen.rogue;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.block.formation.FormationFlagBlock;
import com.teldavo.cultivation.config.ModCommonConfig;
import com.teldavo.cultivation.cultivation.qi.formation.FormationType;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModStructurePieces;
import com.teldavo.cultivation.worldgen.RogueCaveDome;
import com.teldavo.cultivation.worldgen.RogueCaveFruitPlacer;
import com.teldavo.cultivation.worldgen.RogueCaveLoot;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.TemplateStructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.jetbrains.annotations.Nullable;

/**
 * One rogue-cultivator cave: a single template placement, with terrain blending, ruin decay, loot, fruit and
 * formation markers applied chunk by chunk.
 */
public class RogueCavePiece extends TemplateStructurePiece {
    /**
     * NBT keys shared by the save method and the tag constructor; a key must match in both places
     * or loaded pieces read the wrong data.
     */
    private static final String TAG_ROT = "Rot";
    private static final String TAG_PIVOT = "Pivot";
    private static final String TAG_RUINED = "Ruined";
    private static final String TAG_KIND = "Kind";
    private static final String TAG_SEED = "PieceSeed";
    private static final String TAG_GROUND = "GroundOffset";
    private static final String TAG_CUSHION = "Cushion";
    private static final String TAG_PLATE = "Plate";

    /**
     * How this cave was generated: {@link #SURFACE} caves blend into the terrain, {@link #CAVERN} caves use the
     * fixed {@link XuanyuanLayout} for their formation blocks.
     */
    public enum CaveKind {
        SURFACE,
        /**
         * Hillside caves neither blend terrain nor use the fixed cavern layout; their formation
         * blocks come from the plan, as with surface caves.
         */
        HILLSIDE,
        CAVERN
    }

    /** Template names already warned about as empty, so each is logged only once. */
    private static final Set<String> EMPTY_TEMPLATE_WARNED = ConcurrentHashMap.newKeySet();

    /**
     * All of these final fields are written by the save method, so a reloaded piece derives the
     * same plans and placement as the fresh one did.
     */
    private final ResourceLocation templateId;
    private final Rotation rotation;
    private final BlockPos pivot;
    private final boolean ruined;
    private final long pieceSeed;
    private final CaveKind kind;
    private final int groundOffset;
    /**
     * True only for SURFACE caves, and for loaded pieces only when the Terrain221 tag is also set;
     * it decides both box widening and terrain blending.
     */
    private final boolean terrain;

    /**
     * Terrain targets from the apron calculation, computed on the first placed chunk and reused
     * for later chunks; not saved, so a reloaded piece recomputes them.
     */
    private @Nullable Map<BlockPos, Integer> terrainColumns;
    /** Lazily derived plan, rebuilt from the piece inputs; not saved. */
    private @Nullable RogueCavePlan plan;
    /** Cushion position read back from a saved piece. */
    private @Nullable BlockPos savedCushion;
    /** Formation plate position read back from a saved piece. */
    private @Nullable BlockPos savedPlate;
    /**
     * Set only by the tag constructor; once set, cushionPos and platePos return the saved values,
     * even when they are absent, instead of deriving them.
     */
    private boolean savedPositionsLoaded;
    /** Lazily derived decay plan; not saved. */
    private @Nullable RogueCaveDecay.DecayPlan decayPlan;

    /** Fresh piece from {@link RogueCaveStructure}. */
    public RogueCavePiece(
            StructureTemplateManager templates,
            ResourceLocation templateId,
            BlockPos origin,
            Rotation rotation,
            BlockPos pivot,
            boolean ruined,
            long pieceSeed,
            CaveKind kind,
            int groundOffset) {
        // The placement settings are built by makeSettings from rotation and pivot, exactly as the
        // tag constructor rebuilds them, so fresh and loaded pieces place identically.
        super(ModStructurePieces.ROGUE_CAVE_PIECE.get(), 0, templates, templateId, templateId.toString(),
                makeSettings(rotation, pivot), origin);
        this.templateId = templateId;
        this.rotation = rotation;
        this.pivot = pivot.m_7949_();
        this.ruined = ruined;
        this.pieceSeed = pieceSeed;
        this.kind = kind;
        this.groundOffset = groundOffset;
        this.terrain = kind == CaveKind.SURFACE;
        // Runs last because it reads the terrain flag set above and the template, settings and
        // position set by super.
        this.restoreTerrainBounds();
    }

    /** Reconstruction of a saved piece from NBT. */
    public RogueCavePiece(StructureTemplateManager templates, CompoundTag tag) {
        // The settings factory reads rotation and pivot straight from the tag because the fields
        // are not yet assigned while super runs.
        super(ModStructurePieces.ROGUE_CAVE_PIECE.get(), tag, templates,
                id -> makeSettings(Rotation.valueOf(tag.m_128461_(TAG_ROT)),
                        NbtUtils.m_129239_(tag.m_128469_(TAG_PIVOT))));
        ResourceLocation templateId = ResourceLocation.m_135820_(tag.m_128461_("Template"));
        if (templateId == null) {
            // Corrupt tag: fall back to the first template so the piece still constructs.
            templateId = RogueCaveStructureBase.templateId(RogueCaveStructure.TEMPLATES.get(0));
            TeldavoCultivationMod.LOGGER.warn(
                    "Rogue cave piece has an unparseable Template tag {}; falling back to {}",
                    tag.m_128461_("Template"), templateId);
        }
        this.templateId = templateId;
        this.rotation = Rotation.valueOf(tag.m_128461_(TAG_ROT));
        this.pivot = NbtUtils.m_129239_(tag.m_128469_(TAG_PIVOT));
        this.ruined = tag.m_128471_(TAG_RUINED);
        this.pieceSeed = tag.m_128454_(TAG_SEED);
        this.kind = CaveKind.valueOf(tag.m_128461_(TAG_KIND));
        this.groundOffset = tag.m_128451_(TAG_GROUND);
        // Saves without the flag do not blend terrain.
        this.terrain = tag.m_128471_("Terrain221") && this.kind == CaveKind.SURFACE;
        this.restoreTerrainBounds();
        // A missing tag leaves the position null, which the accessors report as an empty Optional.
        this.savedCushion = tag.m_128441_(TAG_CUSHION) ? NbtUtils.m_129239_(tag.m_128469_(TAG_CUSHION)) : null;
        this.savedPlate = tag.m_128441_(TAG_PLATE) ? NbtUtils.m_129239_(tag.m_128469_(TAG_PLATE)) : null;
        this.savedPositionsLoaded = true;
    }

    /** Placement settings shared by fresh and loaded pieces. */
    public static StructurePlaceSettings makeSettings(Rotation rotation, BlockPos pivot) {
        // Mirror is fixed to NONE, so only rotation about the pivot changes the layout; the
        // structure uses these same settings to measure the footprint, keeping the sampled area
        // and the placed piece aligned.
        return new StructurePlaceSettings()
                .m_74379_(rotation)
                .m_74377_(Mirror.NONE)
                .m_74385_(pivot)
                .m_74392_(true)
                .m_74402_(true);
    }

    @Override
    protected void m_183620_(StructurePieceSerializationContext context, CompoundTag tag) {
        // The cushion and plate are written through the accessors, so a fresh piece stores its
        // derived positions and a loaded piece writes back what it read.
        super.m_183620_(context, tag);
        tag.m_128359_(TAG_ROT, this.rotation.name());
        tag.m_128365_(TAG_PIVOT, NbtUtils.m_129224_(this.pivot));
        tag.m_128379_(TAG_RUINED, this.ruined);
        tag.m_128359_(TAG_KIND, this.kind.name());
        tag.m_128356_(TAG_SEED, this.pieceSeed);
        tag.m_128405_(TAG_GROUND, this.groundOffset);
        tag.m_128379_("Terrain221", this.terrain);
        cushionPos().ifPresent(pos -> tag.m_128365_(TAG_CUSHION, NbtUtils.m_129224_(pos)));
        platePos().ifPresent(pos -> tag.m_128365_(TAG_PLATE, NbtUtils.m_129224_(pos)));
    }

    /** Template data markers are ignored. */
    @Override
    protected void m_213704_(String markerId, BlockPos position, ServerLevelAccessor level, RandomSource random, BoundingBox chunkBox) {
    }

    /**
     * Runs once per chunk the piece intersects, and the order matters. Terrain changes are applied
     * with false before the template and with true after it. Decay, formation blocks, loot, fruit
     * and markers then work on the placed blocks.
     */
    @Override
    public void m_213694_(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
                          RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, BlockPos pos) {
        long startedAt = System.nanoTime();
        try {
            // An empty template places nothing, but the finally block still measures and may log
            // the time.
            if (!this.templateUsable()) {
                return;
            }
            RogueCavePlan plan = this.plan();
            // Stays empty when blending is off, so the second apply call below then changes
            // nothing.
            List<RogueCaveTerrain.Change> terrainChanges = List.of();
            if (this.terrain) {
                if (this.terrainColumns == null) {
                    // Computed once from the template blocks and the ground level.
                    this.terrainColumns = RogueCaveTerrain.apron(
                            plan.templateBlocks(),
                            this.f_73658_.m_123342_() + this.groundOffset - 1);
                }
                // Only changes inside this chunk box are prepared, and the same list feeds both
                // apply passes.
                terrainChanges = RogueCaveTerrain.prepare(level, chunkBox, this.terrainColumns);
                RogueCaveTerrain.apply(level, terrainChanges, false);
            }
            // Terrain is applied in two passes: before the template is placed and after it.
            super.m_213694_(level, structureManager, generator, random, chunkBox, chunkPos, pos);
            // Reapplied after the template placement so the piece's box again covers the terrain
            // blend area.
            this.restoreTerrainBounds();
            RogueCaveTerrain.apply(level, terrainChanges, true);
            // Decay runs before loot and markers, so containers and the plate are looked up on the
            // decayed blocks.
            if (this.ruined) {
                this.applyDecay(level, plan, chunkBox);
            }
            if (this.kind == CaveKind.CAVERN) {
                this.placeCavernFormationBlocks(level, chunkBox);
            }
            // A container position whose block entity is no longer a loot container after decay is
            // skipped by the type check inside.
            this.fillContainers(level, plan, chunkBox);
            this.placeFruit(level, plan, chunkBox);
            this.writeFormationMarkers(level, plan, chunkBox);
        } finally {
            // Logs placements slower than the configured threshold, also when placement throws.
            long elapsedMs = (System.nanoTime() - startedAt) / 1_000_000L;
            int thresholdMs = ModCommonConfig.rogueCaveWorldgenSlowLogMs();
            if (thresholdMs > 0 && elapsedMs >= thresholdMs) {
                TeldavoCultivationMod.LOGGER.warn(
                        "Slow rogue cave worldgen: {} ms for {} at chunk [{}, {}] ruined={}",
                        elapsedMs, this.templateId, chunkPos.f_45578_, chunkPos.f_45579_, this.ruined);
            }
        }
    }

    /** @return whether this piece blends the surrounding terrain */
    public boolean blendsTerrain() {
        return this.terrain;
    }

    /**
     * Only terrain-blending pieces change their box; other pieces keep the bounds set by super.
     */
    private void restoreTerrainBounds() {
        if (this.terrain) {
            // Widen the bounding box to cover the terrain blend area.
            this.f_73383_ = RogueCaveTerrain.bounds(this.f_73656_.m_74633_(this.f_73657_, this.f_73658_));
        }
    }

    /**
     * @return whether the template has a non-empty size; warns once per template name when not
     */
    private boolean templateUsable() {
        // Any axis of zero or less counts as empty; the set's add returns true only the first time
        // a name is seen, so the many chunks of one piece log once.
        Vec3i size = this.f_73656_.m_163801_();
        if (size.m_123341_() <= 0 || size.m_123342_() <= 0 || size.m_123343_() <= 0) {
            if (EMPTY_TEMPLATE_WARNED.add(this.f_163658_)) {
                TeldavoCultivationMod.LOGGER.warn(
                        "Rogue cave piece {} has an empty template; nothing placed", this.f_163658_);
            }
            return false;
        }
        return true;
    }

    /**
     * The lazily derived layout plan, rebuilt from the piece inputs after load.
     */
    public RogueCavePlan plan() {
        // Built on the first call and cached; later calls and later chunks reuse the same plan
        // object.
        RogueCavePlan current = this.plan;
        if (current == null) {
            current = RogueCavePlan.of(this.templateId, this.rotation, this.pieceSeed, this.ruined, this.f_73658_, this.f_73656_, this.f_73657_);
            this.plan = current;
        }
        return current;
    }

    private RogueCaveDecay.DecayPlan decayPlan(RogueCavePlan plan) {
        RogueCaveDecay.DecayPlan current = this.decayPlan;
        if (current == null) {
            // Derived from the plan's template blocks plus rotation, seed and the template's ruin
            // profile, so every chunk of a ruined cave sees the same removal, conversion and
            // decoration sets.
            current = RogueCaveDecay.plan(plan.templateBlocks(), this.rotation, this.pieceSeed, RogueCaveDecay.RuinProfile.forTemplate(this.templateId));
            this.decayPlan = current;
        }
        return current;
    }

    public ResourceLocation templateId() {
        return this.templateId;
    }

    public boolean ruined() {
        return this.ruined;
    }

    public CaveKind kind() {
        return this.kind;
    }

    public long pieceSeed() {
        return this.pieceSeed;
    }

    public Rotation rotation() {
        return this.rotation;
    }

    /** The cushion position in world space, if any. */
    public Optional<BlockPos> cushionPos() {
        // A loaded piece returns its saved cushion, even when empty, and never recomputes it.
        if (this.savedPositionsLoaded) {
            return Optional.ofNullable(this.savedCushion);
        }
        if (!this.templateUsable()) {
            return Optional.empty();
        }
        // Caverns map the fixed layout's cushion through the piece settings and position; other
        // kinds take the cushion from the plan.
        if (this.kind == CaveKind.CAVERN) {
            return Optional.of(RogueCaveTemplateBlocks.toWorld(XuanyuanLayout.CUSHION, this.f_73657_, this.f_73658_));
        }
        return this.plan().canonicalCushion();
    }

    /**
     * World positions of this cave's formation plates, flags and spirit vein cores.
     */
    public List<BlockPos> formationBlockPositions() {
        // For caverns the order is plate, flags in layout order, then core; for other kinds it is
        // the plan's plates, flags, then cores.
        if (!this.templateUsable()) {
            return List.of();
        }
        List<BlockPos> out = new ArrayList<>();
        if (this.kind == CaveKind.CAVERN) {
            out.add(RogueCaveTemplateBlocks.toWorld(XuanyuanLayout.PLATE, this.f_73657_, this.f_73658_));
            for (BlockPos flag : XuanyuanLayout.FLAGS) {
                out.add(RogueCaveTemplateBlocks.toWorld(flag, this.f_73657_, this.f_73658_));
            }
            out.add(RogueCaveTemplateBlocks.toWorld(XuanyuanLayout.SPIRIT_VEIN_CORE, this.f_73657_, this.f_73658_));
            return out;
        }
        RogueCavePlan plan = this.plan();
        out.addAll(plan.plates());
        out.addAll(plan.flags());
        out.addAll(plan.spiritVeinCores());
        return out;
    }

    /** Clears runtime-only diagnostic state. */
    public static void clearRuntimeState() {
        // After this, an empty template is warned about again the next time it is seen.
        EMPTY_TEMPLATE_WARNED.clear();
    }

    /** The formation plate position in world space, if any. */
    public Optional<BlockPos> platePos() {
        if (this.savedPositionsLoaded) {
            return Optional.ofNullable(this.savedPlate);
        }
        if (!this.templateUsable()) {
            return Optional.empty();
        }
        if (this.kind == CaveKind.CAVERN) {
            return Optional.of(RogueCaveTemplateBlocks.toWorld(XuanyuanLayout.PLATE, this.f_73657_, this.f_73658_));
        }
        // The first plate in the plan is taken as the formation plate; a plan without plates
        // yields empty.
        List<BlockPos> plates = this.plan().plates();
        return plates.isEmpty() ? Optional.empty() : Optional.of(plates.get(0));
    }

    /**
     * Removals become air first, then conversions and decorations overwrite states. Every write is
     * limited to this chunk box, so all three sets are walked in every chunk.
     */
    private void applyDecay(WorldGenLevel level, RogueCavePlan plan, BoundingBox chunkBox) {
        RogueCaveDecay.DecayPlan decay = this.decayPlan(plan);
        for (BlockPos removed : decay.removed()) {
            if (chunkBox.m_71051_(removed)) {
                level.m_7731_(removed, Blocks.f_50016_.m_49966_(), 2);
            }
        }
        for (Map.Entry<BlockPos, BlockState> converted : decay.converted().entrySet()) {
            if (chunkBox.m_71051_(converted.getKey())) {
                level.m_7731_(converted.getKey(), converted.getValue(), 2);
            }
        }
        // Decorations go last, after removals and conversions.
        for (Map.Entry<BlockPos, BlockState> decoration : decay.decorations().entrySet()) {
            if (chunkBox.m_71051_(decoration.getKey())) {
                level.m_7731_(decoration.getKey(), decoration.getValue(), 2);
            }
        }
    }

    /**
     * Places the cavern's formation plate, flags (air when ruined) and spirit vein core, clipped to this chunk.
     */
    private void placeCavernFormationBlocks(WorldGenLevel level, BoundingBox chunkBox) {
        // The plate and core are always placed; only the flags depend on the ruined flag.
        this.placeIfInside(level, chunkBox, XuanyuanLayout.PLATE,
                ModBlocks.HIGH_FORMATION_CORE_PLATE.get().m_49966_());
        for (BlockPos flag : XuanyuanLayout.FLAGS) {
            this.placeIfInside(level, chunkBox, flag, this.ruined
                    ? Blocks.f_50016_.m_49966_()
                    : ModBlocks.HIGH_SECT_PROTECTION_FLAG.get().m_49966_());
        }
        this.placeIfInside(level, chunkBox, XuanyuanLayout.SPIRIT_VEIN_CORE,
                ModBlocks.HIGH_SPIRIT_VEIN_CORE.get().m_49966_());
    }

    private void placeIfInside(WorldGenLevel level, BoundingBox chunkBox, BlockPos local, BlockState state) {
        BlockPos world = RogueCaveTemplateBlocks.toWorld(local, this.f_73657_, this.f_73658_);
        if (chunkBox.m_71051_(world)) {
            level.m_7731_(world, state, 2);
        }
    }

    private void fillContainers(WorldGenLevel level, RogueCavePlan plan, BoundingBox chunkBox) {
        for (BlockPos container : plan.containers()) {
            if (!chunkBox.m_71051_(container)) {
                continue; // outside this chunk: filled when that chunk is processed
            }
            BlockEntity blockEntity = level.m_7702_(container);
            if (blockEntity instanceof RandomizableContainerBlockEntity lootContainer) {
                // The loot key mixes the piece seed with the container position, so each container
                // gets fixed loot whatever order its chunks are generated in.
                RogueCaveLoot.fillRogue(level, lootContainer,
                        RogueCaveKeys.derive(this.pieceSeed ^ container.m_121878_(),
                                5507743414701745529L),
                        this.ruined);
            }
        }
    }

    /**
     * Places fruit below leaves that have air under them, clipped to this chunk.
     */
    private void placeFruit(WorldGenLevel level, RogueCavePlan plan, BoundingBox chunkBox) {
        List<BlockPos> candidates = plan.leavesWithAirBelow();
        if (candidates.isEmpty()) {
            return;
        }
        List<BlockPos> clipped = new ArrayList<>();
        for (BlockPos leaf : candidates) {
            // The fruit goes in the block under the leaf, so clipping tests that block; a leaf
            // whose fruit spot lies in another chunk is left for that chunk.
            BlockPos fruit = leaf.m_7495_();
            if (chunkBox.m_71051_(fruit)) {
                clipped.add(leaf);
            }
        }
        if (clipped.isEmpty()) {
            return;
        }
        // Ruined and intact caves read separate fruit chances from the common config.
        double chance = this.ruined
                ? ModCommonConfig.rogueCaveFruitChanceRuined()
                : ModCommonConfig.rogueCaveFruitChanceIntact();
        RogueCaveFruitPlacer.place(level, clipped, chunkBox, this.pieceSeed, chance);
    }

    /**
     * Writes the dome markers onto the formation plate; ruined caves get no formation spec.
     */
    private void writeFormationMarkers(WorldGenLevel level, RogueCavePlan plan, BoundingBox chunkBox) {
        // The plate may lie in another chunk; only the chunk containing it writes the markers.
        Optional<BlockPos> platePos = this.platePos();
        if (platePos.isEmpty() || !chunkBox.m_71051_(platePos.get())) {
            return;
        }
        BlockEntity blockEntity = level.m_7702_(platePos.get());
        if (!(blockEntity instanceof FormationCorePlateBlockEntity plateEntity)) {
            return;
        }
        String nameToken = RogueCaveDome.nameToken(this.plateNameKey());
        // Ruined caves still get the name token but a null spec.
        RogueCaveDome.Spec spec = this.ruined ? null : this.formationSpec(plan);
        RogueCaveDome.writeMarkers(plateEntity, nameToken, spec);
    }

    /** Name key segment for each cave kind. */
    private String plateNameKey() {
        return switch (this.kind) {
            case SURFACE -> "qi_array";
            case HILLSIDE -> "hillside";
            case CAVERN -> "xuanyuan";
        };
    }

    /**
     * Flag radii for the dome: cavern flags use 34, sect protection flags 22 and other flags 17. Returns null when
     * there are no flags.
     */
    private @Nullable RogueCaveDome.Spec formationSpec(RogueCavePlan plan) {
        Map<BlockPos, Integer> flagRadii = new LinkedHashMap<>();
        int fallback;
        // Example: a non-cavern plan with one sect protection flag and one other formation flag
        // maps them to 22 and 17 and takes 22 as the fallback; with only the other flag, the
        // fallback is 17.
        if (this.kind == CaveKind.CAVERN) {
            for (BlockPos flag : XuanyuanLayout.FLAGS) {
                flagRadii.put(RogueCaveTemplateBlocks.toWorld(flag, this.f_73657_, this.f_73658_), 34);
            }
            fallback = 34;
        } else {
            boolean protection = false;
            for (BlockPos flag : plan.flags()) {
                BlockState state = plan.templateStateAt(flag);
                // Flags whose template state is missing or is not a formation flag block get no
                // radius.
                if (state == null || !(state.m_60734_() instanceof FormationFlagBlock flagBlock)) {
                    continue; // not a formation flag
                }
                boolean isProtection = flagBlock.formationType() == FormationType.SECT_PROTECTION;
                protection |= isProtection;
                flagRadii.put(flag, isProtection ? 22 : 17);
            }
            fallback = protection ? 22 : 17;
        }
        // Returning null here, as in the ruined case, leaves the plate without a dome spec.
        if (flagRadii.isEmpty()) {
            return null;
        }
        // Map.copyOf gives an unmodifiable map and does not keep the LinkedHashMap's insertion
        // order.
        return new RogueCaveDome.Spec(RogueCaveDome.nameToken(this.plateNameKey()), fallback, Map.copyOf(flagRadii));
    }
}
