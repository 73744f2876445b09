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
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * With prefixing off, the template name "sect_cleanup_empty" is used without the class name in
 * front of it.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SectSettlementGameTests {

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectProtectionShellPreservesWaterAndFarmlandCrops(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos corePos = helper.m_177449_(new BlockPos(8, 3, 8));
        BlockPos protectionFlagPos = corePos.m_122013_(2);
        int sectRadius = 4;

        placeSupported(level, corePos, ((Block) ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get()).m_49966_());
        placeSupported(level, protectionFlagPos, ((Block) ModBlocks.IMMORTAL_SECT_PROTECTION_FLAG.get()).m_49966_());

        // Three shell cells, each sectRadius from the core in a different direction, hold water, a
        // growing crop and solid terrain.
        BlockPos waterShellPos = corePos.m_122030_(sectRadius);
        BlockPos cropShellPos = corePos.m_122025_(sectRadius);
        BlockPos solidShellPos = corePos.m_122020_(sectRadius);
        // Age 5 is not the default age, so the age check further down proves the state was kept
        // rather than rebuilt.
        BlockState aliveWheatState = ((CropBlock) Blocks.f_50092_).m_52289_(5);
        level.m_7731_(waterShellPos, Blocks.f_49990_.m_49966_(), 2);
        level.m_7731_(cropShellPos.m_7495_(), Blocks.f_50093_.m_49966_(), 2);
        level.m_7731_(cropShellPos, aliveWheatState, 2);
        level.m_7731_(solidShellPos, Blocks.f_50069_.m_49966_(), 2);

        BlockEntity blockEntity = level.m_7702_(corePos);
        helper.m_246336_(blockEntity instanceof FormationCorePlateBlockEntity, "Expected immortal formation core plate block entity");
        FormationCorePlateBlockEntity core = (FormationCorePlateBlockEntity) blockEntity;
        // The flag position maps to its own radius, which here equals the sect radius.
        boolean configured = core.configureGeneratedSectArray("Visual Shell Test", Map.of(protectionFlagPos, Integer.valueOf(sectRadius)), sectRadius);
        helper.m_246336_(configured, "Sect protection core should activate for visual shell test");
        helper.m_246336_(core.isProtectedShellBlock(waterShellPos.m_121878_()), "Water shell cell should remain registered as a protected shell block");
        helper.m_246336_(core.isProtectedShellBlock(cropShellPos.m_121878_()), "Crop shell cell should remain registered as a protected shell block");
        helper.m_246336_(core.isProtectedShellBlock(solidShellPos.m_121878_()), "Solid terrain should be protected by shell geometry without a copied terrain index");
        helper.m_246336_(core.hasPassThroughProtectedShellBlocks(), "Sect protection core should index preserved visual shell cells for collision repair");
        helper.m_246336_(core.isPassThroughProtectedShellBlock(waterShellPos.m_121878_()), "Water shell cell should use event-layer collision instead of replacement");
        helper.m_246336_(core.isPassThroughProtectedShellBlock(cropShellPos.m_121878_()), "Crop shell cell should use event-layer collision instead of replacement");
        helper.m_246336_(level.m_8055_(waterShellPos).m_60713_(Blocks.f_49990_), "Sect protection shell should not replace water with invisible barrier blocks");
        helper.m_246336_(level.m_8055_(cropShellPos).m_60713_(Blocks.f_50092_), "Sect protection shell should not replace farmland crops");
        helper.m_246336_(((Integer) level.m_8055_(cropShellPos).m_61143_((Property) CropBlock.f_52244_)).intValue() == 5, "Sect protection shell should preserve crop age");
        helper.m_246336_(!level.m_8055_(waterShellPos).m_60713_((Block) ModBlocks.SECT_PROTECTION_BARRIER.get()), "Water shell cell should not become the physical barrier block");
        helper.m_246336_(!level.m_8055_(cropShellPos).m_60713_((Block) ModBlocks.SECT_PROTECTION_BARRIER.get()), "Crop shell cell should not become the physical barrier block");
        // Cells left unchanged must stay out of the saved NBT. Only their geometric membership
        // protects them.
        CompoundTag compactShellMetadata = core.m_187480_();
        ListTag savedShellStates = compactShellMetadata.m_128437_("savedShellStates", 10);
        helper.m_246336_(!SectSettlementGameTests.containsShellState(savedShellStates, waterShellPos)
                        && !SectSettlementGameTests.containsShellState(savedShellStates, cropShellPos)
                        && !SectSettlementGameTests.containsShellState(savedShellStates, solidShellPos),
                "Unchanged water, crops, and solid terrain must not be copied into core NBT");

        Zombie zombie = (Zombie) EntityType.f_20501_.m_20615_(level);
        helper.m_246336_(zombie != null, "Expected zombie entity to be creatable");
        zombie.m_7678_(cropShellPos.m_123341_() + 0.5D, cropShellPos.m_123342_(), cropShellPos.m_123343_() + 0.5D, 0.0F, 0.0F);
        level.m_7967_(zombie);
        helper.m_246336_(core.touchesPassThroughProtectedShellBlock(zombie),
                "Hostiles touching preserved crop shell cells should still touch the dome wall");
        helper.m_246336_(SectProtectionDomeHandler.enforcePassThroughShellCollisionForGameTest(zombie),
                "Living-tick local collision should repel a hostile without a dome-volume scan");
        // Removing each probe keeps it from affecting the later collision checks.
        zombie.m_146870_();

        // This cell sits on the shell radius and is cleared directly, outside the core's control.
        // Blocking must therefore come from the geometry itself, not from an index of placed
        // blocks.
        BlockPos rawAirGapPos = corePos.m_122013_(sectRadius);
        level.m_7731_(rawAirGapPos, Blocks.f_50016_.m_49966_(), 2);
        Zombie rawGapZombie = (Zombie) EntityType.f_20501_.m_20615_(level);
        helper.m_246336_(rawGapZombie != null, "Expected raw-gap zombie entity to be creatable");
        rawGapZombie.m_7678_(rawAirGapPos.m_123341_() + 0.5D, rawAirGapPos.m_123342_(), rawAirGapPos.m_123343_() + 0.5D, 0.0F, 0.0F);
        level.m_7967_(rawGapZombie);
        helper.m_246336_(SectProtectionDomeHandler.enforcePassThroughShellCollisionForGameTest(rawGapZombie),
                "A raw setBlock air gap must still be blocked from current local shell geometry");
        rawGapZombie.m_146870_();

        // The mover is placed inside the shell while its previous-tick position lies outside it.
        Vec3 outsidePosition = Vec3.m_82539_(corePos.m_122013_(sectRadius + 3));
        Vec3 insidePosition = Vec3.m_82539_(corePos.m_122013_(sectRadius - 2));
        Zombie sweptCrossingZombie = (Zombie) EntityType.f_20501_.m_20615_(level);
        helper.m_246336_(sweptCrossingZombie != null, "Expected high-speed crossing zombie entity to be creatable");
        sweptCrossingZombie.m_7678_(insidePosition.f_82479_, insidePosition.f_82480_, insidePosition.f_82481_, 0.0F, 0.0F);
        level.m_7967_(sweptCrossingZombie);
        // The previous-tick position is set after placement, so the zombie appears to have moved
        // from 7 blocks out to 2 blocks out. That path crosses the radius-4 shell.
        sweptCrossingZombie.f_19790_ = outsidePosition.f_82479_;
        sweptCrossingZombie.f_19791_ = outsidePosition.f_82480_;
        sweptCrossingZombie.f_19792_ = outsidePosition.f_82481_;
        // The end point must not touch the shell. Otherwise the check below could pass on contact
        // alone instead of on the swept path.
        helper.m_246336_(!core.touchesPassThroughProtectedShellBlock(sweptCrossingZombie),
                "High-speed fixture endpoint must already be clear of the shell");
        helper.m_246336_(SectProtectionDomeHandler.enforcePassThroughShellCollisionForGameTest(sweptCrossingZombie),
                "Swept living collision must catch an outside-to-inside raw-air shell crossing");
        // A squared distance below 1e-6 means the rejected mover was put back at outsidePosition.
        helper.m_246336_(sweptCrossingZombie.m_20182_().m_82557_(outsidePosition) < 0.000001D,
                "Rejected high-speed crossing must return the mover to its pre-crossing side");
        sweptCrossingZombie.m_146870_();

        ServerPlayer authorizedBearer = FakePlayerFactory.get(level, new GameProfile(UUID.randomUUID(), "swept_shell_token_bearer"));
        // The token is linked to this corePos and to the sect name given at configuration. Both
        // must match for the passage check below.
        helper.m_246336_(authorizedBearer.m_150109_().m_36054_(SectTokenItem.createLinked(level, corePos, "Visual Shell Test",
                        authorizedBearer.m_36316_().getName(), false, 1)),
                "Token-bearer fixture should accept a linked sect token");
        // The bearer gets the same outside-to-inside path as the zombie, so the token is the only
        // difference between the two cases.
        authorizedBearer.m_7678_(insidePosition.f_82479_, insidePosition.f_82480_, insidePosition.f_82481_, 0.0F, 0.0F);
        authorizedBearer.f_19790_ = outsidePosition.f_82479_;
        authorizedBearer.f_19791_ = outsidePosition.f_82480_;
        authorizedBearer.f_19792_ = outsidePosition.f_82481_;
        helper.m_246336_(SectTokenItem.playerHasTokenForCore(authorizedBearer, level, corePos),
                "Linked token fixture must hold passage authority for this core");
        helper.m_246336_(!SectProtectionDomeHandler.enforcePassThroughShellCollisionForGameTest(authorizedBearer),
                "A correct linked token must still allow the same swept shell crossing");
        // A permitted crossing must leave the bearer where it was placed, at insidePosition.
        helper.m_246336_(authorizedBearer.m_20182_().m_82557_(insidePosition) < 0.000001D,
                "Authorized swept crossing must not move the token bearer");

        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 200)
    public static void legacySectShellTerrainIndexIsPrunedOnLoad(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos corePos = helper.m_177449_(new BlockPos(8, 3, 8));
        BlockPos protectionFlagPos = corePos.m_122013_(2);
        int sectRadius = 4;

        placeSupported(level, corePos, ((Block) ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get()).m_49966_());
        placeSupported(level, protectionFlagPos, ((Block) ModBlocks.IMMORTAL_SECT_PROTECTION_FLAG.get()).m_49966_());
        BlockPos solidShellPos = corePos.m_122020_(sectRadius);
        level.m_7731_(solidShellPos, Blocks.f_50069_.m_49966_(), 2);

        BlockEntity blockEntity = level.m_7702_(corePos);
        helper.m_246336_(blockEntity instanceof FormationCorePlateBlockEntity, "Expected immortal formation core plate block entity");
        FormationCorePlateBlockEntity core = (FormationCorePlateBlockEntity) blockEntity;
        helper.m_246336_(core.configureGeneratedSectArray("Legacy Shell Metadata Test", Map.of(protectionFlagPos, Integer.valueOf(sectRadius)), sectRadius),
                "Legacy shell metadata fixture should activate");
        CompoundTag legacy = core.m_187480_();
        // Removing the version and pass-through keys makes the saved tag look like pre-v4
        // metadata, so loading takes the legacy pruning path.
        legacy.m_128473_("shellMetadataVersion");
        legacy.m_128473_("hasPassThroughShellBlocks");
        legacy.m_128473_("passThroughShellState");
        // 80869 legacy barrier positions are written far below and beside the arena so none can
        // coincide with a shell cell. The length assertion after reload checks this exact count.
        long[] legacyPlacedBarriers = new long[80869];
        for (int index = 0; index < legacyPlacedBarriers.length; index++) {
            legacyPlacedBarriers[index] = corePos.m_7918_(2048 + index, -48, 2048).m_121878_();
        }
        legacy.m_128388_("placedBarriers", legacyPlacedBarriers);
        ListTag oversizedTerrainIndex = new ListTag();
        // 66210 stone entries form an oversized terrain-only index. After reload none may survive,
        // and they must not switch the pass-through state away from UNKNOWN.
        for (int index = 0; index < 66210; index++) {
            CompoundTag entry = new CompoundTag();
            entry.m_128356_("p", corePos.m_7918_(1024 + index, -32, 1024).m_121878_());
            entry.m_128365_("s", NbtUtils.m_129202_(Blocks.f_50069_.m_49966_()));
            oversizedTerrainIndex.add(entry);
        }
        legacy.m_128365_("savedShellStates", oversizedTerrainIndex);

        // A fresh block entity loads the edited tag, so the result comes only from load, not from
        // state left on the live core.
        FormationCorePlateBlockEntity reloaded = new FormationCorePlateBlockEntity(corePos, ((Block) ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get()).m_49966_());
        reloaded.m_142466_(legacy);
        CompoundTag rewritten = reloaded.m_187480_();
        helper.m_246336_(rewritten.m_128451_("shellMetadataVersion") == 4,
                "Pruned legacy shell metadata should immediately rewrite to durable-outbox schema v4");
        helper.m_246336_(rewritten.m_128437_("savedShellStates", 10).isEmpty(), "Legacy terrain-only shell entries must not survive reload");
        helper.m_246336_(rewritten.m_128467_("placedBarriers").length == 80869,
                "Pruning terrain metadata must preserve the compact physical barrier ownership set");
        helper.m_246336_(reloaded.isProtectedShellBlock(solidShellPos.m_121878_()), "Pruning the terrain index must preserve mathematical shell protection");
        helper.m_246336_("UNKNOWN".equals(reloaded.getPassThroughShellStateForGameTest()),
                "Legacy pure-stone metadata must remain UNKNOWN, not permanently enable volume scans");
        // With r = 4: d = 0 and d = 3 fall outside the shell (9 < 9 is false), d = 4 is inside (9
        // < 16 <= 16), and d = 5 is outside (25 > 16).
        helper.m_246336_(!reloaded.isProtectedShellBlock(corePos.m_121878_())
                        && !reloaded.isProtectedShellBlock(corePos.m_122020_(sectRadius - 1).m_121878_())
                        && reloaded.isProtectedShellBlock(corePos.m_122020_(sectRadius).m_121878_())
                        && !reloaded.isProtectedShellBlock(corePos.m_122020_(sectRadius + 1).m_121878_()),
                "Shell geometry must use the exact (r-1)^2 < d^2 <= r^2 boundary");

        helper.m_177412_();
    }

    // Picks a chunk far away from the arena, one lane per test, and asserts it is not loaded yet.
    private static BlockPos remoteUnloadedSourceCore(GameTestHelper helper, ServerLevel level, ChunkPos arenaAnchor,
                                                     int laneIndex, int y, String preflightDetail) {
        // Each lane gets its own chunk column. For example, anchor (1, 2) with lane 3 gives chunk
        // (131, -4094), whose centre block is (2104, y, -65496).
        int barrierChunkX = arenaAnchor.f_45578_ * 128 + laneIndex;
        int barrierChunkZ = arenaAnchor.f_45579_ - 4096;
        // If the chunk is already loaded, the test stops here, so later results never depend on a
        // chunk some other test has loaded.
        helper.m_246336_(!level.m_7232_(barrierChunkX, barrierChunkZ),
                preflightDetail + "; lane chunk " + new ChunkPos(barrierChunkX, barrierChunkZ) + " was already loaded");
        return new BlockPos((barrierChunkX << 4) + 8, y, (barrierChunkZ << 4) + 8);
    }

}
