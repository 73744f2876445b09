package com.teldavo.cultivation.gametest;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ForcedChunksSavedData;
import net.minecraftforge.common.world.ForgeChunkManager;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * The persistent-ticket boot validation is pinned against a hand-built {@code chunks.dat} image:
 * one {@code ForgeForced} entry for this mod whose {@code ModForced} chunk carries a ticking entity
 * owner, a non-ticking entity owner and a ticking block owner.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class PersistentChunkTicketBootGameTests {
    private static final String BATCH = "persistentChunkTicketBootBatch";
    private static final String TEMPLATE = "sect_cleanup_empty";

    private PersistentChunkTicketBootGameTests() {
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 60)
    public static void bootValidationDropsEveryPersistedOwnerOfThisMod(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // The chunk that contains the test cell's origin.
        ChunkPos cell = new ChunkPos(helper.m_177449_(BlockPos.f_121853_));
        // A chunk far away from the test cell.
        ChunkPos chunk = new ChunkPos(cell.f_45578_ + 1024, cell.f_45579_ - 1024);
        // Fixed owners: one ticking entity, one non-ticking entity and one block.
        UUID tickingOwner = UUID.fromString("00000000-0000-0000-0000-000000001496");
        UUID lazyOwner = UUID.fromString("00000000-0000-0000-0000-000000001497");
        BlockPos blockOwner = new BlockPos(chunk.m_45604_() + 1, 64, chunk.m_45605_() + 1);

        // Decodes the hand-built tag into the same saved-data form that reinstatement reads from
        // disk.
        ForcedChunksSavedData image = ForcedChunksSavedData.m_151483_(
                chunksDatImage(chunk, tickingOwner, lazyOwner, blockOwner)
        );
        helper.m_246336_(
                image.getEntityForcedChunks().getTickingChunks().size() == 1
                        && image.getEntityForcedChunks().getChunks().size() == 1
                        && image.getBlockForcedChunks().getTickingChunks().size() == 1,
                "The fixture must decode into one ticking entity owner, one non-ticking entity owner "
                        + "and one block owner, or it is not the on-disk format"
        );

        // Reinstating the image runs this mod's boot validation, which must drop every persisted
        // owner of this mod.
        ForgeChunkManager.reinstatePersistentChunks(level, image);
        // Only the checks are guarded. After a pass nothing is released, because validation has
        // already dropped the tickets.
        try {
            helper.m_246336_(
                    image.getEntityForcedChunks().isEmpty(),
                    "Boot validation must drop every entity-owned persistent ticket of this mod"
            );
            helper.m_246336_(
                    image.getBlockForcedChunks().isEmpty(),
                    "Boot validation must drop block-owned persistent tickets too (this mod never "
                            + "issues them, so their presence is an anomaly, not a lease)"
            );
        } catch (RuntimeException | Error failure) {
            // If validation left tickets behind, release them before the failure escapes.
            releaseLeakedFixtureTickets(level, chunk, tickingOwner, lazyOwner, blockOwner);
            // The original failure is rethrown after the release, so the test still fails with its
            // own message.
            throw failure;
        }
        helper.m_177412_();
    }

    /**
     * Releases the fixture's tickets: each owner's ticket is forced once and then removed again.
     */
    private static void releaseLeakedFixtureTickets(
            ServerLevel level,
            ChunkPos chunk,
            UUID tickingOwner,
            UUID lazyOwner,
            BlockPos blockOwner
    ) {
        // Must equal the "Mod" value in the fixture, or these calls would target a different mod's
        // tickets.
        String modId = "teldavo_cultivation";
        // Each owner is forced and then removed, and both calls use the ticking flag matching its
        // fixture list: TickingEntities true, Entities false, TickingBlocks true.
        ForgeChunkManager.forceChunk(level, modId, tickingOwner, chunk.f_45578_, chunk.f_45579_, true, true);
        ForgeChunkManager.forceChunk(level, modId, tickingOwner, chunk.f_45578_, chunk.f_45579_, false, true);
        ForgeChunkManager.forceChunk(level, modId, lazyOwner, chunk.f_45578_, chunk.f_45579_, true, false);
        ForgeChunkManager.forceChunk(level, modId, lazyOwner, chunk.f_45578_, chunk.f_45579_, false, false);
        ForgeChunkManager.forceChunk(level, modId, blockOwner, chunk.f_45578_, chunk.f_45579_, true, true);
        ForgeChunkManager.forceChunk(level, modId, blockOwner, chunk.f_45578_, chunk.f_45579_, false, true);
    }

    private static CompoundTag chunksDatImage(
            ChunkPos chunk,
            UUID tickingOwner,
            UUID lazyOwner,
            BlockPos blockOwner
    ) {
        // One ModForced chunk entry with three owner lists: the UUID-keyed TickingEntities and
        // Entities, and the BlockPos-keyed TickingBlocks.
        CompoundTag chunkEntry = new CompoundTag();
        // The chunk is stored under "Chunk" as a single long.
        chunkEntry.m_128356_("Chunk", chunk.m_45588_());
        ListTag tickingEntities = new ListTag();
        tickingEntities.add(NbtUtils.m_129226_(tickingOwner));
        chunkEntry.m_128365_("TickingEntities", tickingEntities);
        ListTag entities = new ListTag();
        entities.add(NbtUtils.m_129226_(lazyOwner));
        chunkEntry.m_128365_("Entities", entities);
        ListTag tickingBlocks = new ListTag();
        tickingBlocks.add(NbtUtils.m_129224_(blockOwner));
        chunkEntry.m_128365_("TickingBlocks", tickingBlocks);

        ListTag modForced = new ListTag();
        modForced.add(chunkEntry);

        CompoundTag modEntry = new CompoundTag();
        // The boot validation drops only this mod's owners, so this id must match the mod id used
        // in the holder annotation and at release.
        modEntry.m_128359_("Mod", "teldavo_cultivation");
        modEntry.m_128365_("ModForced", modForced);
        ListTag forged = new ListTag();
        forged.add(modEntry);

        CompoundTag root = new CompoundTag();
        root.m_128365_("ForgeForced", forged);
        return root;
    }
}
