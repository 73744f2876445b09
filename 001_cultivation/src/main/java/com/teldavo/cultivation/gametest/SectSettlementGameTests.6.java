package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.item.SectTokenItem;
import com.teldavo.cultivation.registry.ModBlocks;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SectSettlementGameTests {

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectProtectionShellPreservesWaterAndFarmlandCrops(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos corePos = helper.m_177449_(new BlockPos(8, 3, 8));
        BlockPos protectionFlagPos = corePos.m_122013_(2);
        int radius = 4;

        placeSupported(level, corePos, ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_());
        placeSupported(level, protectionFlagPos, ModBlocks.IMMORTAL_SECT_PROTECTION_FLAG.get().m_49966_());

        // Each of these cells is exactly radius cells from the core along one axis, so each lies
        // on the shell.
        BlockPos waterPos = corePos.m_122030_(radius);
        BlockPos cropPos = corePos.m_122025_(radius);
        BlockPos solidShellPos = corePos.m_122020_(radius);
        // Age 5 is a value the test can tell apart, so line 78 can show the shell left the crop
        // state alone.
        BlockState wheatAgeFive = ((CropBlock) Blocks.f_50092_).m_52289_(5);
        level.m_7731_(waterPos, Blocks.f_49990_.m_49966_(), 2);
        level.m_7731_(cropPos.m_7495_(), Blocks.f_50093_.m_49966_(), 2);
        level.m_7731_(cropPos, wheatAgeFive, 2);
        level.m_7731_(solidShellPos, Blocks.f_50069_.m_49966_(), 2);

        BlockEntity blockEntity = level.m_7702_(corePos);
        helper.m_246336_(blockEntity instanceof FormationCorePlateBlockEntity,
                "Expected immortal formation core plate block entity");
        FormationCorePlateBlockEntity core = (FormationCorePlateBlockEntity) blockEntity;

        // The flag offset of 2 lies inside the radius, and the same radius is given both for the
        // flag and for the array.
        boolean configured = core.configureGeneratedSectArray("Visual Shell Test",
                Map.of(protectionFlagPos, radius), radius);
        helper.m_246336_(configured, "Sect protection core should activate for visual shell test");
        helper.m_246336_(core.isProtectedShellBlock(waterPos.m_121878_()),
                "Water shell cell should remain registered as a protected shell block");
        helper.m_246336_(core.isProtectedShellBlock(cropPos.m_121878_()),
                "Crop shell cell should remain registered as a protected shell block");
        helper.m_246336_(core.isProtectedShellBlock(solidShellPos.m_121878_()),
                "Solid terrain should be protected by shell geometry without a copied terrain index");
        helper.m_246336_(core.hasPassThroughProtectedShellBlocks(),
                "Sect protection core should index preserved visual shell cells for collision repair");
        helper.m_246336_(core.isPassThroughProtectedShellBlock(waterPos.m_121878_()),
                "Water shell cell should use event-layer collision instead of replacement");
        helper.m_246336_(core.isPassThroughProtectedShellBlock(cropPos.m_121878_()),
                "Crop shell cell should use event-layer collision instead of replacement");
        helper.m_246336_(level.m_8055_(waterPos).m_60713_(Blocks.f_49990_),
                "Sect protection shell should not replace water with invisible barrier blocks");
        helper.m_246336_(level.m_8055_(cropPos).m_60713_(Blocks.f_50092_),
                "Sect protection shell should not replace farmland crops");
        helper.m_246336_(level.m_8055_(cropPos).m_61143_(CropBlock.f_52244_) == 5,
                "Sect protection shell should preserve crop age");
        helper.m_246336_(!level.m_8055_(waterPos).m_60713_(ModBlocks.SECT_PROTECTION_BARRIER.get()),
                "Water shell cell should not become the physical barrier block");
        helper.m_246336_(!level.m_8055_(cropPos).m_60713_(ModBlocks.SECT_PROTECTION_BARRIER.get()),
                "Crop shell cell should not become the physical barrier block");

        // The saved tag must list no unchanged cells, which keeps core NBT small however many
        // shell cells there are.
        CompoundTag compactShellMetadata = core.m_187480_();
        ListTag savedShellStates = compactShellMetadata.m_128437_("savedShellStates", 10);
        helper.m_246336_(!containsShellState(savedShellStates, waterPos)
                && !containsShellState(savedShellStates, cropPos)
                && !containsShellState(savedShellStates, solidShellPos),
                "Unchanged water, crops, and solid terrain must not be copied into core NBT");

        Zombie zombie = EntityType.f_20501_.m_20615_(level);
        helper.m_246336_(zombie != null, "Expected zombie entity to be creatable");
        // The zombie stands at the centre of the crop cell, so it overlaps a pass-through shell
        // cell.
        zombie.m_7678_(cropPos.m_123341_() + 0.5, cropPos.m_123342_(), cropPos.m_123343_() + 0.5, 0.0F, 0.0F);
        level.m_7967_(zombie);
        helper.m_246336_(core.touchesPassThroughProtectedShellBlock(zombie),
                "Hostiles touching preserved crop shell cells should still touch the dome wall");
        helper.m_246336_(SectProtectionDomeHandler.enforcePassThroughShellCollisionForGameTest(zombie),
                "Living-tick local collision should repel a hostile without a dome-volume scan");
        zombie.m_146870_();

        // This cell, radius cells out, is made air by a direct block write that bypasses the core,
        // so the collision check has to rely on shell geometry rather than on stored cell state.
        BlockPos rawGapPos = corePos.m_122013_(radius);
        level.m_7731_(rawGapPos, Blocks.f_50016_.m_49966_(), 2);
        Zombie rawGapZombie = EntityType.f_20501_.m_20615_(level);
        helper.m_246336_(rawGapZombie != null, "Expected raw-gap zombie entity to be creatable");
        rawGapZombie.m_7678_(rawGapPos.m_123341_() + 0.5, rawGapPos.m_123342_(), rawGapPos.m_123343_() + 0.5, 0.0F,
                0.0F);
        level.m_7967_(rawGapZombie);
        helper.m_246336_(SectProtectionDomeHandler.enforcePassThroughShellCollisionForGameTest(rawGapZombie),
                "A raw setBlock air gap must still be blocked from current local shell geometry");
        rawGapZombie.m_146870_();

        Vec3 highSpeedStart = Vec3.m_82539_(corePos.m_122013_(radius + 3));
        Vec3 highSpeedEnd = Vec3.m_82539_(corePos.m_122013_(radius - 2));
        Zombie highSpeedZombie = EntityType.f_20501_.m_20615_(level);
        helper.m_246336_(highSpeedZombie != null, "Expected high-speed crossing zombie entity to be creatable");
        highSpeedZombie.m_7678_(highSpeedEnd.f_82479_, highSpeedEnd.f_82480_, highSpeedEnd.f_82481_, 0.0F, 0.0F);
        level.m_7967_(highSpeedZombie);
        // The endpoint lies inside the shell while the previous-tick position lies outside it,
        // so the movement of this tick crosses the shell.
        highSpeedZombie.f_19790_ = highSpeedStart.f_82479_;
        highSpeedZombie.f_19791_ = highSpeedStart.f_82480_;
        highSpeedZombie.f_19792_ = highSpeedStart.f_82481_;
        // The end point is 2 cells from the core and the previous-tick point 7 cells out, so a
        // check on the end point alone sees nothing, and only a swept test can catch the crossing.
        helper.m_246336_(!core.touchesPassThroughProtectedShellBlock(highSpeedZombie),
                "High-speed fixture endpoint must already be clear of the shell");
        helper.m_246336_(SectProtectionDomeHandler.enforcePassThroughShellCollisionForGameTest(highSpeedZombie),
                "Swept living collision must catch an outside-to-inside raw-air shell crossing");
        // A squared distance under 1.0E-6 means the zombie was put back at its previous-tick
        // point, not merely stopped.
        helper.m_246336_(highSpeedZombie.m_20182_().m_82557_(highSpeedStart) < 1.0E-6,
                "Rejected high-speed crossing must return the mover to its pre-crossing side");
        highSpeedZombie.m_146870_();

        // A player holding a token linked to this core may make the same swept crossing.
        ServerPlayer tokenBearer = FakePlayerFactory.get(level,
                new GameProfile(UUID.randomUUID(), "swept_shell_token_bearer"));
        helper.m_246336_(tokenBearer.m_150109_().m_36054_(SectTokenItem.createLinked(
                level, corePos, "Visual Shell Test", tokenBearer.m_36316_().getName(), false, 1)),
                "Token-bearer fixture should accept a linked sect token");
        // The player gets the same end point and previous-tick point as the zombie, so the token
        // is the only difference between the two cases.
        tokenBearer.m_7678_(highSpeedEnd.f_82479_, highSpeedEnd.f_82480_, highSpeedEnd.f_82481_, 0.0F, 0.0F);
        tokenBearer.f_19790_ = highSpeedStart.f_82479_;
        tokenBearer.f_19791_ = highSpeedStart.f_82480_;
        tokenBearer.f_19792_ = highSpeedStart.f_82481_;
        helper.m_246336_(SectTokenItem.playerHasTokenForCore(tokenBearer, level, corePos),
                "Linked token fixture must hold passage authority for this core");
        helper.m_246336_(!SectProtectionDomeHandler.enforcePassThroughShellCollisionForGameTest(tokenBearer),
                "A correct linked token must still allow the same swept shell crossing");
        // The player must stay at the end point, because an allowed crossing moves no one.
        helper.m_246336_(tokenBearer.m_20182_().m_82557_(highSpeedEnd) < 1.0E-6,
                "Authorized swept crossing must not move the token bearer");
        helper.m_177412_();
    }

    // Strips the metadata version and pass-through flags from a saved core, adds oversized barrier
    // and terrain lists, and checks how a fresh core loads and rewrites that data.
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 200)
    public static void legacySectShellTerrainIndexIsPrunedOnLoad(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos corePos = helper.m_177449_(new BlockPos(8, 3, 8));
        BlockPos protectionFlagPos = corePos.m_122013_(2);
        int radius = 4;
        placeSupported(level, corePos, ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_());
        placeSupported(level, protectionFlagPos, ModBlocks.IMMORTAL_SECT_PROTECTION_FLAG.get().m_49966_());
        BlockPos solidShellPos = corePos.m_122020_(radius);
        level.m_7731_(solidShellPos, Blocks.f_50069_.m_49966_(), 2);

        BlockEntity blockEntity = level.m_7702_(corePos);
        helper.m_246336_(blockEntity instanceof FormationCorePlateBlockEntity,
                "Expected immortal formation core plate block entity");
        FormationCorePlateBlockEntity core = (FormationCorePlateBlockEntity) blockEntity;
        helper.m_246336_(core.configureGeneratedSectArray("Legacy Shell Metadata Test",
                Map.of(protectionFlagPos, radius), radius),
                "Legacy shell metadata fixture should activate");

        CompoundTag legacy = core.m_187480_();
        // Removing the version and pass-through keys makes the tag look like data saved before
        // versioning, so loading takes the legacy path.
        legacy.m_128473_("shellMetadataVersion");
        legacy.m_128473_("hasPassThroughShellBlocks");
        legacy.m_128473_("passThroughShellState");
        // Far-off barrier positions, each distinct through the i offset; line 198 requires all
        // 80869 to survive the reload even though the terrain list is dropped.
        long[] legacyPlacedBarriers = new long[80869];
        for (int i = 0; i < legacyPlacedBarriers.length; i++) {
            legacyPlacedBarriers[i] = corePos.m_7918_(2048 + i, -48, 2048).m_121878_();
        }
        legacy.m_128388_("placedBarriers", legacyPlacedBarriers);
        ListTag oversizedTerrainIndex = new ListTag();
        // Every entry is plain stone far outside the shell, so none may be kept after reload, and
        // pure stone alone must not flip the pass-through state away from UNKNOWN.
        for (int i = 0; i < 66210; i++) {
            CompoundTag entry = new CompoundTag();
            entry.m_128356_("p", corePos.m_7918_(1024 + i, -32, 1024).m_121878_());
            entry.m_128365_("s", NbtUtils.m_129202_(Blocks.f_50069_.m_49966_()));
            oversizedTerrainIndex.add(entry);
        }
        legacy.m_128365_("savedShellStates", oversizedTerrainIndex);

        // This core is never placed in the level; it exists only to load the edited tag and save
        // it again.
        FormationCorePlateBlockEntity reloaded = new FormationCorePlateBlockEntity(corePos,
                ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_());
        reloaded.m_142466_(legacy);
        CompoundTag rewritten = reloaded.m_187480_();
        helper.m_246336_(rewritten.m_128451_("shellMetadataVersion") == 4,
                "Pruned legacy shell metadata should immediately rewrite to durable-outbox schema v4");
        helper.m_246336_(rewritten.m_128437_("savedShellStates", 10).isEmpty(),
                "Legacy terrain-only shell entries must not survive reload");
        helper.m_246336_(rewritten.m_128467_("placedBarriers").length == 80869,
                "Pruning terrain metadata must preserve the compact physical barrier ownership set");
        helper.m_246336_(reloaded.isProtectedShellBlock(solidShellPos.m_121878_()),
                "Pruning the terrain index must preserve mathematical shell protection");
        helper.m_246336_("UNKNOWN".equals(reloaded.getPassThroughShellStateForGameTest()),
                "Legacy pure-stone metadata must remain UNKNOWN, not permanently enable volume scans");
        // With radius 4 only squared distances above 9 and up to 16 are shell cells, so the core
        // (0), a cell 3 out (9) and a cell 5 out (25) fail while a cell 4 out (16) passes.
        helper.m_246336_(!reloaded.isProtectedShellBlock(corePos.m_121878_())
                && !reloaded.isProtectedShellBlock(corePos.m_122020_(radius - 1).m_121878_())
                && reloaded.isProtectedShellBlock(corePos.m_122020_(radius).m_121878_())
                && !reloaded.isProtectedShellBlock(corePos.m_122020_(radius + 1).m_121878_()),
                "Shell geometry must use the exact (r-1)^2 < d^2 <= r^2 boundary");
        helper.m_177412_();
    }

    // Picks a block position in a far-away chunk (one lane per index) that must not be loaded yet.
    private static BlockPos remoteUnloadedSourceCore(GameTestHelper helper, ServerLevel level, ChunkPos arenaAnchor,
            int laneIndex, int y, String requirement) {
        // Each lane takes its own chunk column, 4096 chunks away from the arena on one axis, so
        // lanes never share a chunk. For an anchor of (1, 2) and lane 3 the chunk is (131, -4094).
        int chunkX = arenaAnchor.f_45578_ * 128 + laneIndex;
        int chunkZ = arenaAnchor.f_45579_ - 4096;
        // The test fails if the lane chunk is already loaded, because the lane has to start in a
        // chunk that is not loaded.
        helper.m_246336_(!level.m_7232_(chunkX, chunkZ),
                requirement + "; lane chunk " + new ChunkPos(chunkX, chunkZ) + " was already loaded");
        // This is the centre block of the chunk: for chunk (131, -4094) that is x 2104, z -65496.
        return new BlockPos((chunkX << 4) + 8, y, (chunkZ << 4) + 8);
    }
}
