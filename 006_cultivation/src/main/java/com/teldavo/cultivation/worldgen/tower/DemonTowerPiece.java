/*
 * Places the demon tower template and ties its nine sealed statues to a per-structure beast
 * roster. Pieces built from an origin are always sealed and draw their roster from SealedBeastPool
 * for the seed. The tag constructor restores seed, roster, sealed state and foundation from the
 * keys that m_183620_ writes. Sealed pieces do their own placement in m_213694_, stamp each statue
 * block entity within the call's box with the seed and its roster entry, and fill foundation
 * columns when asked. Unsealed pieces defer to the superclass and expose a gate rather than a
 * realm gate.
 */
package com.teldavo.cultivation.worldgen.tower;

import com.teldavo.cultivation.block.tower.SealedStatueBlockEntity;
import com.teldavo.cultivation.cultivation.tower.SealedBeastPool;
import com.teldavo.cultivation.cultivation.tower.SealedBeastProfile;
import com.teldavo.cultivation.registry.ModStructurePieces;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.TemplateStructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/** The demon tower template piece, with its sealed-beast roster, locator and optional foundation. */
public final class DemonTowerPiece extends TemplateStructurePiece {
    private boolean sealed;
    private long structureSeed;
    /**
     * Holds either no profiles or exactly nine, one per floor in order; the tag constructor keeps
     * a restored list only when it has nine.
     */
    private List<SealedBeastProfile> roster = List.of();
    private boolean hasFoundation;

    /** The foundation column drops at most this many blocks below the footprint origin Y. */
    public static final int FOUNDATION_DEPTH = 32;

    public DemonTowerPiece(StructureTemplateManager manager, BlockPos origin) {
        // Uses the origin's m_121878_ value as the seed, so the same origin always yields the same
        // roster.
        this(manager, origin, origin.m_121878_());
    }

    public DemonTowerPiece(StructureTemplateManager manager, BlockPos origin, long seed) {
        // New pieces always use NEW_TEMPLATE and count as sealed.
        super(ModStructurePieces.DEMON_TOWER.get(), 0, manager, DemonTowerStructure.NEW_TEMPLATE, DemonTowerStructure.NEW_TEMPLATE.toString(), new StructurePlaceSettings().m_74392_(true).m_163782_(false).m_74402_(true), origin);
        sealed = true;
        structureSeed = seed;
        roster = SealedBeastPool.generationRoster(seed);
    }

    /** {@code foundation} fills terrain columns below the footprint when the piece is placed. */
    public DemonTowerPiece(StructureTemplateManager manager, BlockPos origin, long seed, boolean foundation) {
        this(manager, origin, seed);
        this.hasFoundation = foundation;
    }

    public boolean hasFoundation() {
        return hasFoundation;
    }

    public DemonTowerPiece(StructureTemplateManager manager, CompoundTag tag) {
        // Settings for NEW_TEMPLATE match those of the origin constructor; any other template id
        // gets those two flags the other way round.
        super(ModStructurePieces.DEMON_TOWER.get(), tag, manager, id -> new StructurePlaceSettings().m_74392_(true)
                .m_74402_(DemonTowerStructure.NEW_TEMPLATE.toString().equals(id.toString()))
                .m_163782_(!DemonTowerStructure.NEW_TEMPLATE.toString().equals(id.toString())));
        structureSeed = tag.m_128454_("Seed274");
        ListTag list = tag.m_128437_("Roster274", Tag.TAG_COMPOUND);
        ArrayList<SealedBeastProfile> profiles = new ArrayList<>();
        // Entries whose profile fails to load are dropped; if fewer than nine remain, the roster
        // stays empty and the statues get no profiles.
        for (int i = 0; i < list.size(); i++) {
            SealedBeastProfile profile = SealedBeastProfile.load(list.m_128728_(i));
            if (profile != null) {
                profiles.add(profile);
            }
        }
        if (profiles.size() == 9) {
            roster = List.copyOf(profiles);
        }
        // A piece counts as sealed either through its saved flag or because its saved template id
        // is NEW_TEMPLATE.
        sealed = tag.m_128471_("Sealed274") || tag.m_128461_("Template").equals(DemonTowerStructure.NEW_TEMPLATE.toString());
        // The foundation flag is honoured only for sealed pieces.
        hasFoundation = sealed && tag.m_128471_("Foundation377");
    }

    public BlockPos locator() {
        // Sealed towers report the point (25, 7, 25) from f_73658_; unsealed ones report their
        // gate.
        return sealed ? f_73658_.m_7918_(25, 7, 25) : gate();
    }

    public BlockPos gate() {
        // Returns null for sealed pieces, so callers must check sealed() first; unsealed pieces
        // use (16, 5, 16) from f_73658_.
        return sealed ? null : f_73658_.m_7918_(16, 5, 16);
    }

    /** Realm-gate block position in a placed new tower (template-local). */
    public static final BlockPos REALM_GATE_274 = new BlockPos(25, 6, 34);

    public boolean sealed() {
        return sealed;
    }

    public BlockPos realmGate() {
        // Transforms the template-local gate with f_73657_ before combining it with f_73658_, so
        // the result follows the piece's placement; returns null when unsealed.
        return sealed ? StructureTemplate.m_74563_(f_73657_, REALM_GATE_274).m_121955_(f_73658_) : null;
    }

    /** The roster's beast profiles in tag form. */
    public ListTag rosterTag() {
        ListTag out = new ListTag();
        for (SealedBeastProfile p : roster) {
            out.add(p.save());
        }
        return out;
    }

    @Override
    protected void m_183620_(StructurePieceSerializationContext context, CompoundTag tag) {
        // Seed274, Roster274, Sealed274 and Foundation377 are the keys the tag constructor reads
        // back.
        super.m_183620_(context, tag);
        if (sealed) {
            tag.m_128356_("TowerLocator274", locator().m_121878_());
            tag.m_128356_("Seed274", structureSeed);
            ListTag list = new ListTag();
            for (SealedBeastProfile profile : roster) {
                list.add(profile.save());
            }
            tag.m_128365_("Roster274", list);
        }
        tag.m_128379_("Sealed274", sealed);
        if (!sealed) {
            tag.m_128356_("TowerGate385", gate().m_121878_());
        }
        // The foundation flag is written only when it is set.
        if (hasFoundation) {
            tag.m_128379_("Foundation377", true);
        }
    }

    @Override
    public void m_213694_(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator, RandomSource random, BoundingBox box, ChunkPos chunk, BlockPos refPos) {
        // Unsealed pieces use the superclass placement unchanged.
        if (!sealed) {
            super.m_213694_(level, structureManager, generator, random, box, chunk, refPos);
            return;
        }
        // Sealed placement gives f_73657_ this call's box, recomputes f_73383_ from the template
        // and places it; the statues are stamped afterwards.
        f_73657_.m_74381_(box);
        f_73383_ = f_73656_.m_74633_(f_73657_, f_73658_);
        f_73656_.m_230328_(level, f_73658_, refPos, f_73657_, random, 18);
        // Template-local Z of the statue on each of the nine floors.
        int[] statueZ = {17, 18, 19, 19, 20, 20, 21, 21, 22};
        for (int i = 0; i < 9; i++) {
            // Floor i's statue sits at X 25, Y 8 + 10 * i and Z statueZ[i] from f_73658_: floor 0
            // at (25, 8, 17), floor 8 at (25, 88, 22).
            BlockPos at = f_73658_.m_7918_(25, 8 + 10 * i, statueZ[i]);
            // Only statues inside this call's box are edited, and any other block entity at that
            // spot is skipped.
            if (box.m_71051_(at) && level.m_7702_(at) instanceof SealedStatueBlockEntity beast) {
                CompoundTag data = beast.m_187482_();
                data.m_128356_("StructureSeed274", structureSeed);
                // Embed this statue's own profile.
                if (roster.size() == 9) {
                    data.m_128365_("Profile274", roster.get(i).save());
                    data.m_128359_("Species", roster.get(i).type().toString());
                }
                // The edited tag is loaded back into the block entity, and then m_6596_ is called
                // on it.
                beast.m_142466_(data);
                beast.m_6596_();
            }
        }
        if (hasFoundation) {
            placeFoundation(level, box);
        }
    }

    /** Fills each column under a non-air footprint block downwards, at most {@link #FOUNDATION_DEPTH} blocks, until ground is reached. */
    private void placeFoundation(WorldGenLevel level, BoundingBox box) {
        int topY = f_73658_.m_123342_();
        // Columns stop 32 blocks below f_73658_ or at the level's m_141937_ value, whichever is
        // higher: with Y 70 the lowest fill is Y 38 unless the level value is higher.
        int bottomY = Math.max(level.m_141937_(), topY - FOUNDATION_DEPTH);
        // The fill area is the 51 by 51 columns from f_73658_ to 50 blocks beyond it, clipped to
        // this call's box.
        int minX = Math.max(box.m_162395_(), f_73658_.m_123341_());
        int maxX = Math.min(box.m_162399_(), f_73658_.m_123341_() + 50);
        int minZ = Math.max(box.m_162398_(), f_73658_.m_123343_());
        int maxZ = Math.min(box.m_162401_(), f_73658_.m_123343_() + 50);
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        BlockState fallback = Blocks.f_152589_.m_49966_();
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                // The block at the footprint's Y sets the fill for its column; columns where it is
                // air are skipped.
                mutable.m_122178_(x, topY, z);
                BlockState top = level.m_8055_(mutable);
                if (top.m_60795_()) {
                    continue;
                }
                // Reuse the base block when the check passes; otherwise use the fallback block.
                BlockState fill = top.m_60838_(level, mutable) ? top : fallback;
                // Walks down from the block below the footprint, replacing blocks while notGround
                // holds and stopping at the first ground block.
                for (int y = topY - 1; y >= bottomY; y--) {
                    mutable.m_142448_(y);
                    BlockState block = level.m_8055_(mutable);
                    if (!notGround(block)) {
                        break;
                    }
                    level.m_7731_(mutable, fill, 18);
                }
            }
        }
    }

    /** Blocks a foundation column may replace: air, replaceable blocks, fluids and two block tags. */
    public static boolean notGround(BlockState block) {
        // Serves as the loop condition in placeFoundation: true means keep filling.
        return block.m_60795_() || block.m_247087_() || !block.m_60819_().m_76178_()
                || block.m_204336_(BlockTags.f_13035_) || block.m_204336_(BlockTags.f_13106_);
    }

    /** Data markers are ignored. */
    @Override
    protected void m_213704_(String marker, BlockPos pos, ServerLevelAccessor level, RandomSource random, BoundingBox box) {
    }
}
