package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.qi.formation.FormationType;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.item.SectTokenItem;
import com.teldavo.cultivation.registry.ModBlocks;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SectSettlementGameTests {

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void generatedInactiveConfiguredArrayDoesNotAutoReactivate(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos corePos = helper.m_177449_(new BlockPos(8, 3, 8));
        BlockPos spiritCorePos = corePos.m_122030_(3);
        BlockPos protectionFlagPos = corePos.m_122013_(3);
        BlockPos mazeFlagPos = corePos.m_122020_(3);
        BlockPos secondSpiritCorePos = corePos.m_122025_(3);
        placeArrayTestBlocks(level, corePos, spiritCorePos, protectionFlagPos, mazeFlagPos, secondSpiritCorePos);

        BlockEntity coreBlock = level.m_7702_(corePos);
        helper.m_246336_(coreBlock instanceof FormationCorePlateBlockEntity, "Expected immortal formation core plate block entity");
        FormationCorePlateBlockEntity core = (FormationCorePlateBlockEntity) coreBlock;
        SectSavedData data = SectSavedData.get(level);
        int plannedRadius = 75;
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 86_203L, corePos, true, plannedRadius);
        // All four replacement claims and the core registration come before the first configure,
        // because that call reads the sect saved data.
        data.claimArrayReplacement(sect.id, spiritCorePos);
        data.claimArrayReplacement(sect.id, protectionFlagPos);
        data.claimArrayReplacement(sect.id, mazeFlagPos);
        data.claimArrayReplacement(sect.id, secondSpiritCorePos);
        data.registerCore(sect.id, corePos, plannedRadius);

        // The first configure must succeed so that the later refusal is caused by the explicit
        // deactivation and not by missing sect setup.
        boolean configured = data.configureGeneratedArrayCoreIfReady(level, core);
        helper.m_246336_(configured, "Generated core should activate from sect saved data before deactivation test");
        core.deactivate();
        helper.m_246336_(!core.isActive(), "Generated core should be inactive after explicit deactivation");

        // Same call as before. The only difference is the core's inactive state, so a true result
        // here would mean a silent reactivation.
        boolean reactivated = data.configureGeneratedArrayCoreIfReady(level, core);
        helper.m_246336_(!reactivated, "Configured inactive generated core should not silently auto-reactivate");
        helper.m_246336_(!core.isActive(), "Configured inactive generated core should remain inactive");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void generatedArrayFlagSpheresSurviveCoreReload(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos corePos = helper.m_177449_(new BlockPos(8, 3, 8));
        BlockPos spiritCorePos = corePos.m_122030_(3);
        BlockPos protectionFlagPos = corePos.m_122013_(3);
        BlockPos mazeFlagPos = corePos.m_122020_(3);
        BlockPos secondSpiritCorePos = corePos.m_122025_(3);
        placeArrayTestBlocks(level, corePos, spiritCorePos, protectionFlagPos, mazeFlagPos, secondSpiritCorePos);

        BlockEntity coreBlock = level.m_7702_(corePos);
        helper.m_246336_(coreBlock instanceof FormationCorePlateBlockEntity, "Expected immortal formation core plate block entity");
        FormationCorePlateBlockEntity core = (FormationCorePlateBlockEntity) coreBlock;
        int plannedRadius = 57;
        boolean configured = core.configureGeneratedSectArray(
                "Reload Test Sect",
                generatedFlagRadii(protectionFlagPos, mazeFlagPos, plannedRadius),
                plannedRadius
        );
        helper.m_246336_(configured, "Generated sect array core should configure before reload test");

        // The saved tag is loaded into a fresh block entity. Only what survives NBT can make the
        // sphere and flag radii assertions pass.
        CompoundTag saved = core.m_187480_();
        FormationCorePlateBlockEntity reloaded = new FormationCorePlateBlockEntity(
                corePos,
                ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_()
        );
        reloaded.m_142466_(saved);

        List<FormationCorePlateBlockEntity.FormationSphere> protectionSpheres = reloaded.getSectProtectionSpheres();
        helper.m_246336_(protectionSpheres.size() == 1, "Reloaded sect protection should keep one sphere for its flag");
        FormationCorePlateBlockEntity.FormationSphere sphere = protectionSpheres.get(0);
        helper.m_246336_(
                sphere.center().equals(corePos),
                "Reloaded sect protection sphere should be centered on the linked core plate (v0.1.996)"
        );
        helper.m_246336_(sphere.radius() == plannedRadius, "Reloaded sect protection sphere radius should match generated sect radius");
        // With planned radius 57 the maze flag must come back as 55.
        helper.m_246336_(
                reloaded.getFlagEffectRadius(mazeFlagPos) == plannedRadius - 2,
                "Reloaded maze flag radius should stay two blocks smaller than sect protection radius"
        );
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void activeSectProtectionReregistersAfterTransientRemoval(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos corePos = helper.m_177449_(new BlockPos(8, 3, 8));
        BlockPos spiritCorePos = corePos.m_122030_(3);
        BlockPos protectionFlagPos = corePos.m_122013_(3);
        BlockPos mazeFlagPos = corePos.m_122020_(3);
        BlockPos secondSpiritCorePos = corePos.m_122025_(3);
        placeArrayTestBlocks(level, corePos, spiritCorePos, protectionFlagPos, mazeFlagPos, secondSpiritCorePos);

        BlockEntity coreBlock = level.m_7702_(corePos);
        helper.m_246336_(coreBlock instanceof FormationCorePlateBlockEntity, "Expected immortal formation core plate block entity");
        FormationCorePlateBlockEntity core = (FormationCorePlateBlockEntity) coreBlock;
        int plannedRadius = 49;
        boolean configured = core.configureGeneratedSectArray(
                "Transient Registry Test Sect",
                generatedFlagRadii(protectionFlagPos, mazeFlagPos, plannedRadius),
                plannedRadius
        );
        helper.m_246336_(configured, "Generated sect array core should configure before registry reload test");
        helper.m_246336_(SectProtectionDomeHandler.isDomeRegistered(core), "Activated sect protection dome should be registered before transient removal");

        // Removal alone must drop the runtime dome. The next two calls restore the entity without
        // calling any activation method.
        core.m_7651_();
        helper.m_246336_(!SectProtectionDomeHandler.isDomeRegistered(core), "Transient removal should unregister the runtime dome");

        core.m_6339_();
        // Re-registration is expected from the tick, not from clearing the removed state, so the
        // tick has to run before the assertion.
        core.serverTick();
        helper.m_246336_(core.isActive(), "Core should stay active after transient removal");
        helper.m_246336_(SectProtectionDomeHandler.isDomeRegistered(core), "Active sect protection dome should re-register without manual reactivation");
        helper.m_177412_();
    }

    private static void clearHistoricalFormationBarriersInChunk(LevelChunk chunk) {
        LevelChunkSection[] sections = chunk.m_7103_();
        boolean changed = false;
        for (int sectionIndex = 0; sectionIndex < sections.length; sectionIndex++) {
            LevelChunkSection section = sections[sectionIndex];
            // Sections whose palette holds no barrier are skipped, so the 4096-cell scan runs only
            // where a barrier can exist.
            if (!section.m_63002_(state -> state.m_60713_(ModBlocks.SECT_PROTECTION_BARRIER.get()))) {
                continue;
            }
            for (int localY = 0; localY < 16; localY++) {
                for (int localZ = 0; localZ < 16; localZ++) {
                    for (int localX = 0; localX < 16; localX++) {
                        if (section.m_62982_(localX, localY, localZ).m_60713_(ModBlocks.SECT_PROTECTION_BARRIER.get())) {
                            section.m_62991_(localX, localY, localZ, Blocks.f_50016_.m_49966_(), false);
                            changed = true;
                        }
                    }
                }
            }
        }
        // The chunk is flagged only when a cell was actually cleared, so chunks without barriers
        // stay untouched.
        if (changed) {
            chunk.m_8092_(true);
        }
    }

    /**
     * Sect protection must not replace terrain with invisible barrier blocks.
     * Water and crops must keep visual state while the generated dome shell still blocks hostile movement.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectProtectionShellPreservesWaterAndFarmlandCrops(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos corePos = helper.m_177449_(new BlockPos(8, 3, 8));
        BlockPos protectionFlagPos = corePos.m_122013_(2);
        int radius = 4;

        placeSupported(level, corePos, ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_());
        placeSupported(level, protectionFlagPos, ModBlocks.IMMORTAL_SECT_PROTECTION_FLAG.get().m_49966_());

        // Water, crop and stone each sit exactly radius blocks from the core, so all three cells
        // lie on the shell.
        BlockPos waterPos = corePos.m_122030_(radius);
        BlockPos cropPos = corePos.m_122025_(radius);
        BlockPos solidShellPos = corePos.m_122020_(radius);

        // Age 5 rather than the default, so the later age check can tell preserved state from a
        // reset crop.
        BlockState wheatAgeFive =
                ((CropBlock) Blocks.f_50092_).m_52289_(5);

        level.m_7731_(waterPos, Blocks.f_49990_.m_49966_(), 2);
        level.m_7731_(cropPos.m_7495_(), Blocks.f_50093_.m_49966_(), 2);
        level.m_7731_(cropPos, wheatAgeFive, 2);
        level.m_7731_(solidShellPos, Blocks.f_50069_.m_49966_(), 2);

        BlockEntity coreBlock = level.m_7702_(corePos);
        helper.m_246336_(coreBlock instanceof FormationCorePlateBlockEntity, "Expected immortal formation core plate block entity");
        FormationCorePlateBlockEntity core = (FormationCorePlateBlockEntity) coreBlock;

        boolean configured = core.configureGeneratedSectArray(
            "Visual Shell Test",
            Map.of(protectionFlagPos, radius),
            radius
        );
        helper.m_246336_(configured, "Sect protection core should activate for visual shell test");

        helper.m_246336_(core.isProtectedShellBlock(waterPos.m_121878_()), "Water shell cell should remain registered as a protected shell block");
        helper.m_246336_(core.isProtectedShellBlock(cropPos.m_121878_()), "Crop shell cell should remain registered as a protected shell block");
        // Solid terrain counts as shell through geometry alone. Only water and crops are indexed
        // as pass-through cells below.
        helper.m_246336_(core.isProtectedShellBlock(solidShellPos.m_121878_()), "Solid terrain should be protected by shell geometry without a copied terrain index");
        helper.m_246336_(core.hasPassThroughProtectedShellBlocks(), "Sect protection core should index preserved visual shell cells for collision repair");
        helper.m_246336_(core.isPassThroughProtectedShellBlock(waterPos.m_121878_()), "Water shell cell should use event-layer collision instead of replacement");
        helper.m_246336_(core.isPassThroughProtectedShellBlock(cropPos.m_121878_()), "Crop shell cell should use event-layer collision instead of replacement");

        helper.m_246336_(level.m_8055_(waterPos).m_60713_(Blocks.f_49990_), "Sect protection shell should not replace water with invisible barrier blocks");
        helper.m_246336_(level.m_8055_(cropPos).m_60713_(Blocks.f_50092_), "Sect protection shell should not replace farmland crops");
        helper.m_246336_(
            ((Integer) level.m_8055_(cropPos).m_61143_(CropBlock.f_52244_)).intValue() == 5,
            "Sect protection shell should preserve crop age"
        );
        helper.m_246336_(!level.m_8055_(waterPos).m_60713_(ModBlocks.SECT_PROTECTION_BARRIER.get()), "Water shell cell should not become the physical barrier block");
        helper.m_246336_(!level.m_8055_(cropPos).m_60713_(ModBlocks.SECT_PROTECTION_BARRIER.get()), "Crop shell cell should not become the physical barrier block");

        CompoundTag compactShellMetadata = core.m_187480_();
        // Type 10 selects compound entries. An absent key yields an empty list, so this check also
        // passes when nothing was copied at all.
        ListTag savedShellStates = compactShellMetadata.m_128437_("savedShellStates", 10);
        helper.m_246336_(
            !containsShellState(savedShellStates, waterPos)
                && !containsShellState(savedShellStates, cropPos)
                && !containsShellState(savedShellStates, solidShellPos),
            "Unchanged water, crops, and solid terrain must not be copied into core NBT"
        );

        Zombie zombie = EntityType.f_20501_.m_20615_(level);
        helper.m_246336_(zombie != null, "Expected zombie entity to be creatable");
        // The zombie stands inside the crop cell itself, so it touches a pass-through shell cell
        // without any movement.
        zombie.m_7678_(
                cropPos.m_123341_() + 0.5D,
                cropPos.m_123342_(),
                cropPos.m_123343_() + 0.5D,
                0.0F,
                0.0F
        );
        level.m_7967_(zombie);

        helper.m_246336_(core.touchesPassThroughProtectedShellBlock(zombie), "Hostiles touching preserved crop shell cells should still touch the dome wall");
        helper.m_246336_(
            SectProtectionDomeHandler.enforcePassThroughShellCollisionForGameTest(zombie),
            "Living-tick local collision should repel a hostile without a dome-volume scan"
        );
        zombie.m_146870_();

        // The fourth side of the shell is cut to air after configuration, with no notification to
        // the core. Blocking here shows that collision is derived from current shell geometry and
        // not from a stored index.
        BlockPos rawGapPos = corePos.m_122013_(radius);
        level.m_7731_(rawGapPos, Blocks.f_50016_.m_49966_(), 2);
        Zombie rawGapZombie = (Zombie) EntityType.f_20501_.m_20615_(level);
        helper.m_246336_(rawGapZombie != null, "Expected raw-gap zombie entity to be creatable");
        rawGapZombie.m_7678_(
                rawGapPos.m_123341_() + 0.5D,
                rawGapPos.m_123342_(),
                rawGapPos.m_123343_() + 0.5D,
                0.0F,
                0.0F
        );
        level.m_7967_(rawGapZombie);
        helper.m_246336_(
                SectProtectionDomeHandler.enforcePassThroughShellCollisionForGameTest(rawGapZombie),
                "A raw setBlock air gap must still be blocked from current local shell geometry"
        );
        rawGapZombie.m_146870_();

        // With radius 4 the path runs from 7 blocks out to 2 blocks out, crossing the shell at 4.
        Vec3 highSpeedStart = Vec3.m_82539_(corePos.m_122013_(radius + 3));
        Vec3 highSpeedEnd = Vec3.m_82539_(corePos.m_122013_(radius - 2));
        Zombie highSpeedZombie = EntityType.f_20501_.m_20615_(level);
        helper.m_246336_(highSpeedZombie != null, "Expected high-speed crossing zombie entity to be creatable");
        // The zombie is placed at the inner endpoint, while the three fields set below hold the
        // outer start. Only a swept check between them can see the crossing.
        highSpeedZombie.m_7678_(
            highSpeedEnd.f_82479_,
            highSpeedEnd.f_82480_,
            highSpeedEnd.f_82481_,
            0.0F,
            0.0F
        );
        level.m_7967_(highSpeedZombie);
        highSpeedZombie.f_19790_ = highSpeedStart.f_82479_;
        highSpeedZombie.f_19791_ = highSpeedStart.f_82480_;
        highSpeedZombie.f_19792_ = highSpeedStart.f_82481_;
        // This guards the fixture itself. If the endpoint touched the shell, the next assertion
        // could pass through the non-swept check.
        helper.m_246336_(
            !core.touchesPassThroughProtectedShellBlock(highSpeedZombie),
            "High-speed fixture endpoint must already be clear of the shell"
        );
        helper.m_246336_(
            SectProtectionDomeHandler.enforcePassThroughShellCollisionForGameTest(highSpeedZombie),
            "Swept living collision must catch an outside-to-inside raw-air shell crossing"
        );
        // A squared distance under 1e-6 means the zombie was put back at the outer start.
        helper.m_246336_(
            highSpeedZombie.m_20182_().m_82557_(highSpeedStart) < 1.0e-6D,
            "Rejected high-speed crossing must return the mover to its pre-crossing side"
        );
        highSpeedZombie.m_146870_();

        ServerPlayer tokenBearer = FakePlayerFactory.get(
            level,
            new GameProfile(UUID.randomUUID(), "swept_shell_token_bearer")
        );
        // The token is linked to this core's position and sect name. That link, and nothing else
        // about the player, distinguishes this crossing from the zombie's.
        helper.m_246336_(
            tokenBearer.m_150109_().m_36054_(SectTokenItem.createLinked(level, corePos, "Visual Shell Test", tokenBearer.m_36316_().getName(), false, 1)),
            "Token-bearer fixture should accept a linked sect token"
        );
        tokenBearer.m_7678_(
            highSpeedEnd.f_82479_,
            highSpeedEnd.f_82480_,
            highSpeedEnd.f_82481_,
            0.0F,
            0.0F
        );
        // Same outside-to-inside path as the zombie, so the token is the only difference between
        // the two cases.
        tokenBearer.f_19790_ = highSpeedStart.f_82479_;
        tokenBearer.f_19791_ = highSpeedStart.f_82480_;
        tokenBearer.f_19792_ = highSpeedStart.f_82481_;
        helper.m_246336_(
            SectTokenItem.playerHasTokenForCore(tokenBearer, level, corePos),
            "Linked token fixture must hold passage authority for this core"
        );
        helper.m_246336_(
            !SectProtectionDomeHandler.enforcePassThroughShellCollisionForGameTest(tokenBearer),
            "A correct linked token must still allow the same swept shell crossing"
        );
        // An authorized mover must stay at the inner endpoint, not be pushed back to the start.
        helper.m_246336_(
            tokenBearer.m_20182_().m_82557_(highSpeedEnd) < 1.0e-6D,
            "Authorized swept crossing must not move the token bearer"
        );
        helper.m_177412_();
    }

    /**
     * Picks a block position in a remote lane chunk far from the arena and fails the test if that
     * chunk is already loaded.
     */
    private static BlockPos remoteUnloadedSourceCore(
            GameTestHelper helper,
            ServerLevel level,
            ChunkPos arenaAnchor,
            int laneIndex,
            int y,
            String requirement
    ) {
        // Lane chunks sit far from the arena: X is scaled by 128 and offset by the lane, Z is 4096
        // chunks back. For anchor (2, -1) and lane 3 that gives chunk (259, -4097).
        int chunkX = arenaAnchor.f_45578_ * 128 + laneIndex;
        int chunkZ = arenaAnchor.f_45579_ - 4096;
        // Fails rather than silently reusing a loaded chunk, because anything a caller proves
        // about unloaded sources would be meaningless if the chunk were already resident.
        helper.m_246336_(
                !level.m_7232_(chunkX, chunkZ),
                requirement + "; lane chunk " + new ChunkPos(chunkX, chunkZ) + " was already loaded"
        );
        // Adding 8 after the shift puts the position in the middle of the chunk. Chunk (259,
        // -4097) gives block X 4152 and Z -65544.
        return new BlockPos((chunkX << 4) + 8, y, (chunkZ << 4) + 8);
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectProtectionTribulationAbsorptionIsTierCapped(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos corePos = helper.m_177449_(new BlockPos(8, 3, 8));
        BlockPos protectionFlagPos = corePos.m_122013_(2);
        int radius = 8;

        // The absorption share grows by 10 points per tier, from 10% at LOW to 50% at IMMORTAL.
        helper.m_246336_(SectProtectionDomeHandler.tribulationBlockPercentForTier(ItemTier.LOW) == 10, "Low sect protection flag should absorb 10% of tribulation damage");
        helper.m_246336_(SectProtectionDomeHandler.tribulationBlockPercentForTier(ItemTier.MID) == 20, "Mid sect protection flag should absorb 20% of tribulation damage");
        helper.m_246336_(SectProtectionDomeHandler.tribulationBlockPercentForTier(ItemTier.HIGH) == 30, "High sect protection flag should absorb 30% of tribulation damage");
        helper.m_246336_(SectProtectionDomeHandler.tribulationBlockPercentForTier(ItemTier.SUPREME) == 40, "Supreme sect protection flag should absorb 40% of tribulation damage");
        helper.m_246336_(SectProtectionDomeHandler.tribulationBlockPercentForTier(ItemTier.IMMORTAL) == 50, "Immortal sect protection flag should absorb 50% of tribulation damage");

        placeSupported(level, corePos, ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_());
        placeSupported(level, protectionFlagPos, ModBlocks.IMMORTAL_SECT_PROTECTION_FLAG.get().m_49966_());

        BlockEntity coreBlock = level.m_7702_(corePos);
        helper.m_246336_(coreBlock instanceof FormationCorePlateBlockEntity, "Expected immortal formation core plate block entity");
        FormationCorePlateBlockEntity core = (FormationCorePlateBlockEntity) coreBlock;
        boolean configured = core.configureGeneratedSectArray(
                "Tribulation Share Test",
                Map.of(protectionFlagPos, radius),
                radius
        );
        helper.m_246336_(configured, "Sect protection core should activate for tribulation sharing");
        helper.m_246336_(core.hasActiveFormation(FormationType.SECT_PROTECTION), "Active core should expose sect protection formation");

        // A fixed UUID keeps the fake player's identity the same across runs.
        ServerPlayer player = FakePlayerFactory.get(
                level,
                new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000001080"), "TribulationShare")
        );
        // The player stands one block above the core centre, well inside radius 8.
        player.m_7678_(corePos.m_123341_() + 0.5D, corePos.m_123342_() + 1.0D, corePos.m_123343_() + 0.5D, 0.0F, 0.0F);
        // The holder name comes from the player, so the token matches the bearer checked by the
        // absorption path.
        ItemStack token = SectTokenItem.createLinked(
                level,
            corePos,
            "Tribulation Share Test",
                player.m_7755_().getString(),
                false,
                1
        );
        helper.m_246336_(player.m_150109_().m_36054_(token), "Fake player should carry a sect token linked to the test core");

        // Qi is read before the hit so that only the spending caused by this absorption is
        // measured.
        long qiBefore = core.getCurrentQi();
        // The flag is IMMORTAL, so at most 50% is blocked: 100 damage leaves 50 on the player.
        float remaining = SectProtectionDomeHandler.absorbTribulationDamage(player, 100.0F);
        helper.m_246336_(Math.abs(remaining - 50.0F) < 0.001F, "Immortal sect protection should leave half of tribulation damage on the player");
        // In this case Qi is spent 1:1 for blocked damage, so 50 blocked points cost exactly 50 Qi
        // and the unblocked half costs nothing.
        helper.m_246336_(qiBefore - core.getCurrentQi() == 50L, "Immortal tribulation absorption should spend Qi only for the capped blocked damage");
        helper.m_177412_();
    }

}
