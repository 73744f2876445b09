package com.teldavo.cultivation.gametest;
import com.teldavo.cultivation.block.formation.FormationBarrierSnowCleanup;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.block.formation.FormationShellMaintenanceSavedData;
import com.teldavo.cultivation.cultivation.qi.formation.FormationType;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.registry.ModBlocks;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for generated sect arrays: direct and lazy configuration of the core plate,
 * recalibration from sect saved data, staying off after deactivation, reload from the saved tag,
 * dome re-registration, and snow on dome barriers. The array tests share one layout: the core
 * plate with four slots three blocks away on each side.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SectSettlementGameTests {

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void generatedArrayCoreActivatesWithSectRadius(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos corePos = helper.m_177449_(new BlockPos(8, 3, 8));
        BlockPos spiritCorePos = corePos.m_122030_(3);
        BlockPos protectionFlagPos = corePos.m_122013_(3);
        BlockPos mazeFlagPos = corePos.m_122020_(3);
        BlockPos secondSpiritCorePos = corePos.m_122025_(3);
        placeArrayTestBlocks(level, corePos, spiritCorePos, protectionFlagPos, mazeFlagPos, secondSpiritCorePos);

        BlockEntity blockEntity = level.m_7702_(corePos);
        helper.m_246336_(blockEntity instanceof FormationCorePlateBlockEntity, "Expected immortal formation core plate block entity");
        FormationCorePlateBlockEntity core = (FormationCorePlateBlockEntity) blockEntity;

        SectSavedData data = SectSavedData.get(level);
        int plannedRadius = 73;
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 85801L, corePos, true, plannedRadius);
        // All four array slots are claimed for the sect before the core is registered, so the
        // saved record covers the whole layout the core will use.
        data.claimArrayReplacement(sect.id, spiritCorePos);
        data.claimArrayReplacement(sect.id, protectionFlagPos);
        data.claimArrayReplacement(sect.id, mazeFlagPos);
        data.claimArrayReplacement(sect.id, secondSpiritCorePos);
        data.registerCore(sect.id, corePos, plannedRadius);

        // Configures the core directly rather than through saved data; it must return true and the
        // array must be active at once, with no tick needed.
        boolean configured = core.configureGeneratedSectArray(
                sect.name,
                generatedFlagRadii(protectionFlagPos, mazeFlagPos, plannedRadius),
                plannedRadius);

        helper.m_246336_(configured, "Generated sect array core should configure successfully");
        helper.m_246336_(core.isActive(), "Generated sect array core should activate immediately");
        helper.m_246336_(core.hasActiveFormation(FormationType.SECT_PROTECTION), "Generated array should enable sect protection");
        helper.m_246336_(core.hasActiveFormation(FormationType.MAZE), "Generated array should enable maze formation");
        // The slot that could hold a rejuvenation flag holds a second spirit vein core, so
        // rejuvenation must stay off; the check below confirms that block.
        helper.m_246336_(!core.hasActiveFormation(FormationType.REJUVENATION), "Generated array should not enable rejuvenation after that slot becomes a spirit core");
        helper.m_246336_(core.getFlagEffectRadius(protectionFlagPos) == plannedRadius,
                "Sect protection flag radius should match generated sect radius");
        // The maze radius is always two below the protection radius, e.g. 73 gives 71.
        helper.m_246336_(core.getFlagEffectRadius(mazeFlagPos) == plannedRadius - 2,
                "Maze flag radius should be two blocks smaller than sect protection radius");
        helper.m_246336_(level.m_8055_(secondSpiritCorePos).m_60713_(ModBlocks.IMMORTAL_SPIRIT_VEIN_CORE.get()),
                "Generated rejuvenation slot should be an immortal spirit vein core");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void generatedArrayCoreLazyActivatesFromSectData(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos corePos = helper.m_177449_(new BlockPos(8, 3, 8));
        BlockPos spiritCorePos = corePos.m_122030_(3);
        BlockPos protectionFlagPos = corePos.m_122013_(3);
        BlockPos mazeFlagPos = corePos.m_122020_(3);
        BlockPos secondSpiritCorePos = corePos.m_122025_(3);
        placeArrayTestBlocks(level, corePos, spiritCorePos, protectionFlagPos, mazeFlagPos, secondSpiritCorePos);

        BlockEntity blockEntity = level.m_7702_(corePos);
        helper.m_246336_(blockEntity instanceof FormationCorePlateBlockEntity, "Expected immortal formation core plate block entity");
        FormationCorePlateBlockEntity core = (FormationCorePlateBlockEntity) blockEntity;

        SectSavedData data = SectSavedData.get(level);
        int plannedRadius = 81;
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 86201L, corePos, true, plannedRadius);
        data.claimArrayReplacement(sect.id, spiritCorePos);
        data.claimArrayReplacement(sect.id, protectionFlagPos);
        data.claimArrayReplacement(sect.id, mazeFlagPos);
        data.claimArrayReplacement(sect.id, secondSpiritCorePos);
        data.registerCore(sect.id, corePos, plannedRadius);

        // No configure call is made here, so the core must still be off; only the serverTick below
        // may turn it on from the sect record.
        helper.m_246336_(!core.isActive(), "Generated array core should start inactive before lazy tick");
        core.serverTick();

        // Only the protection and maze slots hold flags; the two spirit vein cores are not
        // counted, hence exactly 2.
        helper.m_246336_(core.scanFlagsCount() == 2, "Lazy configured generated core should see the two generated flags");
        helper.m_246336_(core.isActive(), "Generated array core should lazy-activate from sect saved data");
        helper.m_246336_(core.hasActiveFormation(FormationType.SECT_PROTECTION), "Lazy activation should enable sect protection");
        helper.m_246336_(core.getFlagEffectRadius(protectionFlagPos) == plannedRadius,
                "Lazy sect protection radius should match generated sect radius");
        helper.m_246336_(core.getFlagEffectRadius(mazeFlagPos) == plannedRadius - 2,
                "Lazy maze radius should be two blocks smaller than sect protection radius");
        helper.m_246336_(!core.hasActiveFormation(FormationType.REJUVENATION),
                "Lazy activation should not enable rejuvenation without a generated rejuvenation flag");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void generatedActiveArrayRecalibratesFromSectData(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos corePos = helper.m_177449_(new BlockPos(8, 3, 8));
        BlockPos spiritCorePos = corePos.m_122030_(3);
        BlockPos protectionFlagPos = corePos.m_122013_(3);
        BlockPos mazeFlagPos = corePos.m_122020_(3);
        BlockPos secondSpiritCorePos = corePos.m_122025_(3);
        placeArrayTestBlocks(level, corePos, spiritCorePos, protectionFlagPos, mazeFlagPos, secondSpiritCorePos);

        BlockEntity blockEntity = level.m_7702_(corePos);
        helper.m_246336_(blockEntity instanceof FormationCorePlateBlockEntity, "Expected immortal formation core plate block entity");
        FormationCorePlateBlockEntity core = (FormationCorePlateBlockEntity) blockEntity;

        SectSavedData data = SectSavedData.get(level);
        // The sect is first registered with a stale radius of 31, then corrected to 92. After
        // recalibration the protection radius must read 92 and the maze radius 90.
        int staleRadius = 31;
        int correctedRadius = 92;
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 86202L, corePos, true, staleRadius);
        data.claimArrayReplacement(sect.id, spiritCorePos);
        data.claimArrayReplacement(sect.id, protectionFlagPos);
        data.claimArrayReplacement(sect.id, mazeFlagPos);
        data.claimArrayReplacement(sect.id, secondSpiritCorePos);
        data.registerCore(sect.id, corePos, staleRadius);

        boolean configured = core.configureGeneratedSectArray(
                sect.name,
                generatedFlagRadii(protectionFlagPos, mazeFlagPos, staleRadius),
                staleRadius);
        helper.m_246336_(configured, "Generated sect array core should start active with stale radius");
        helper.m_246336_(core.getFlagEffectRadius(protectionFlagPos) == staleRadius,
                "Test setup should leave the protection flag at the stale radius");
        helper.m_246336_(core.getFlagEffectRadius(mazeFlagPos) == staleRadius - 2,
                "Test setup should leave the maze flag two blocks smaller than the stale protection radius");

        // Registering the same core again with a new radius updates the saved record. The next
        // call must apply it to a core that is already active, not only to an inactive one.
        data.registerCore(sect.id, corePos, correctedRadius);
        boolean recalibrated = data.configureGeneratedArrayCoreIfReady(level, core);

        helper.m_246336_(recalibrated, "Active generated core should recalibrate from sect saved data");
        helper.m_246336_(core.getFlagEffectRadius(protectionFlagPos) == correctedRadius,
                "Recalibrated protection flag radius should match the saved sect radius");
        helper.m_246336_(core.getFlagEffectRadius(mazeFlagPos) == correctedRadius - 2,
                "Recalibrated maze flag radius should stay two blocks smaller than sect protection");
        helper.m_246336_(!core.hasActiveFormation(FormationType.REJUVENATION),
                "Recalibration should not recreate a rejuvenation formation without its flag");
        List<FormationCorePlateBlockEntity.FormationSphere> protectionSpheres = core.getSectProtectionSpheres();
        helper.m_246336_(protectionSpheres.size() == 1, "Recalibrated sect protection should still have one sphere for its generated flag");
        // The sphere is centered on the core plate, not on the flag, even though the flag sits
        // three blocks away.
        helper.m_246336_(protectionSpheres.get(0).center().equals(corePos),
                "Recalibrated sect protection sphere should be centered on the linked core plate (v0.1.996)");
        helper.m_246336_(protectionSpheres.get(0).radius() == correctedRadius,
                "Recalibrated sect protection sphere should use the corrected sect radius");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void generatedInactiveConfiguredArrayDoesNotAutoReactivate(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos corePos = helper.m_177449_(new BlockPos(8, 3, 8));
        BlockPos spiritCorePos = corePos.m_122030_(3);
        BlockPos protectionFlagPos = corePos.m_122013_(3);
        BlockPos mazeFlagPos = corePos.m_122020_(3);
        BlockPos secondSpiritCorePos = corePos.m_122025_(3);
        placeArrayTestBlocks(level, corePos, spiritCorePos, protectionFlagPos, mazeFlagPos, secondSpiritCorePos);

        BlockEntity blockEntity = level.m_7702_(corePos);
        helper.m_246336_(blockEntity instanceof FormationCorePlateBlockEntity, "Expected immortal formation core plate block entity");
        FormationCorePlateBlockEntity core = (FormationCorePlateBlockEntity) blockEntity;

        SectSavedData data = SectSavedData.get(level);
        int plannedRadius = 75;
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 86203L, corePos, true, plannedRadius);
        data.claimArrayReplacement(sect.id, spiritCorePos);
        data.claimArrayReplacement(sect.id, protectionFlagPos);
        data.claimArrayReplacement(sect.id, mazeFlagPos);
        data.claimArrayReplacement(sect.id, secondSpiritCorePos);
        data.registerCore(sect.id, corePos, plannedRadius);

        // Activation goes through the saved-data path, so the same path decides below whether to
        // turn the core back on.
        boolean configured = data.configureGeneratedArrayCoreIfReady(level, core);
        helper.m_246336_(configured, "Generated core should activate from sect saved data before deactivation test");
        core.deactivate();
        helper.m_246336_(!core.isActive(), "Generated core should be inactive after explicit deactivation");

        // After an explicit deactivate, a second call must return false and leave the core off. A
        // switched-off array is not silently restarted from saved data.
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

        BlockEntity blockEntity = level.m_7702_(corePos);
        helper.m_246336_(blockEntity instanceof FormationCorePlateBlockEntity, "Expected immortal formation core plate block entity");
        FormationCorePlateBlockEntity core = (FormationCorePlateBlockEntity) blockEntity;

        // No sect saved data is set up here; this test covers only what the core's own tag
        // carries.
        int plannedRadius = 57;
        boolean configured = core.configureGeneratedSectArray(
                "Reload Test Sect",
                generatedFlagRadii(protectionFlagPos, mazeFlagPos, plannedRadius),
                plannedRadius);
        helper.m_246336_(configured, "Generated sect array core should configure before reload test");

        // The tag from the live core is loaded into a new entity at the same position, so spheres
        // and flag radii must come from the tag alone. With radius 57 the maze flag must read 55.
        CompoundTag saved = core.m_187480_();
        FormationCorePlateBlockEntity reloaded = new FormationCorePlateBlockEntity(
                corePos,
                ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_());
        reloaded.m_142466_(saved);

        List<FormationCorePlateBlockEntity.FormationSphere> protectionSpheres = reloaded.getSectProtectionSpheres();
        helper.m_246336_(protectionSpheres.size() == 1, "Reloaded sect protection should keep one sphere for its flag");
        FormationCorePlateBlockEntity.FormationSphere sphere = protectionSpheres.get(0);
        helper.m_246336_(sphere.center().equals(corePos),
                "Reloaded sect protection sphere should be centered on the linked core plate (v0.1.996)");
        helper.m_246336_(sphere.radius() == plannedRadius,
                "Reloaded sect protection sphere radius should match generated sect radius");
        helper.m_246336_(reloaded.getFlagEffectRadius(mazeFlagPos) == plannedRadius - 2,
                "Reloaded maze flag radius should stay two blocks smaller than sect protection radius");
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

        BlockEntity blockEntity = level.m_7702_(corePos);
        helper.m_246336_(blockEntity instanceof FormationCorePlateBlockEntity, "Expected immortal formation core plate block entity");
        FormationCorePlateBlockEntity core = (FormationCorePlateBlockEntity) blockEntity;
        int plannedRadius = 49;
        boolean configured = core.configureGeneratedSectArray(
                "Transient Registry Test Sect",
                generatedFlagRadii(protectionFlagPos, mazeFlagPos, plannedRadius),
                plannedRadius);
        helper.m_246336_(configured, "Generated sect array core should configure before registry reload test");
        // The dome must already be registered once configuration succeeds, before any tick.
        helper.m_246336_(com.teldavo.cultivation.event.SectProtectionDomeHandler.isDomeRegistered(core),
                "Activated sect protection dome should be registered before transient removal");

        // Mark the block entity removed, then restore it, as a transient removal would.
        core.m_7651_();
        helper.m_246336_(!com.teldavo.cultivation.event.SectProtectionDomeHandler.isDomeRegistered(core),
                "Transient removal should unregister the runtime dome");

        // After the entity is restored, one server tick must bring the dome back while the core
        // stays active, with no new configure call.
        core.m_6339_();
        core.serverTick();
        helper.m_246336_(core.isActive(), "Core should stay active after transient removal");
        helper.m_246336_(com.teldavo.cultivation.event.SectProtectionDomeHandler.isDomeRegistered(core),
                "Active sect protection dome should re-register without manual reactivation");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "sectBarrierSnowContractBatch", m_177042_ = 120)
    public static void sectProtectionBarrierRejectsSnowWithoutChangingFullDomeCollision(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // Dome registry and snow cleanup state for the level are cleared first, so domes or queued
        // cleanup from earlier tests in the same batch cannot affect these checks.
        SectProtectionDomeHandler.clearActiveDomesForGameTest(level);
        FormationBarrierSnowCleanup.clearForGameTest(level);
        BlockPos corePos = helper.m_177449_(new BlockPos(8, 3, 8));
        BlockPos protectionFlagPos = corePos.m_122013_(2);
        // A radius of 3 keeps the shell small. The top shell cell is exactly three blocks above
        // the core plate.
        int radius = 3;

        placeSupported(level, corePos, ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_());
        placeSupported(level, protectionFlagPos, ModBlocks.IMMORTAL_SECT_PROTECTION_FLAG.get().m_49966_());
        BlockPos physicalShellPos = corePos.m_6630_(radius);
        // The control stone is radius + 2 = 5 blocks sideways from the shell top. That is about
        // 5.83 blocks from the core, outside the dome.
        BlockPos stoneControlPos = physicalShellPos.m_122030_(radius + 2);
        // The shell cell and the cell above it start as air, so any barrier found there afterwards
        // was placed by the dome. Flag 2 sends the change to clients without neighbor updates.
        level.m_7731_(physicalShellPos, Blocks.f_50016_.m_49966_(), 2);
        level.m_7731_(physicalShellPos.m_7494_(), Blocks.f_50016_.m_49966_(), 2);
        level.m_7731_(stoneControlPos, Blocks.f_50069_.m_49966_(), 2);
        level.m_7731_(stoneControlPos.m_7494_(), Blocks.f_50016_.m_49966_(), 2);
        BlockEntity blockEntity = level.m_7702_(corePos);
        helper.m_246336_(blockEntity instanceof FormationCorePlateBlockEntity,
                "Snow contract fixture requires an immortal formation core");
        FormationCorePlateBlockEntity core = (FormationCorePlateBlockEntity) blockEntity;
        helper.m_246336_(core.configureGeneratedSectArray(
                        "Snow Contract Dome", Map.of(protectionFlagPos, radius), radius),
                "Snow contract fixture dome must activate through the production path");

        // This is read after configuration, so it is the block the dome put at the shell cell.
        BlockState barrier = level.m_8055_(physicalShellPos);
        BlockState oneLayerSnow = Blocks.f_50125_.m_49966_();
        // One layer and eight layers are the two ends of snow depth; both must be rejected on the
        // barrier.
        BlockState eightLayerSnow = oneLayerSnow.m_61124_(SnowLayerBlock.f_56581_, 8);
        helper.m_246336_(barrier.m_60713_(ModBlocks.SECT_PROTECTION_BARRIER.get())
                        && core.isOwnedBarrier(physicalShellPos.m_121878_())
                        && core.isProtectedShellBlock(physicalShellPos.m_121878_())
                        && com.teldavo.cultivation.event.SectProtectionDomeHandler.isDomeRegistered(core),
                "The top mathematical shell cell must remain a registered, owned physical barrier");
        // The barrier must carry the tag that snow survival checks; the rejection below depends on
        // it.
        helper.m_246336_(barrier.m_204336_(BlockTags.f_215833_),
                "The vanilla snow-survival tag must reject the formation barrier explicitly");
        helper.m_246336_(!oneLayerSnow.m_60710_(level, physicalShellPos.m_7494_())
                        && !eightLayerSnow.m_60710_(level, physicalShellPos.m_7494_()),
                "Neither fresh nor fully accumulated snow may survive on a formation barrier");
        // The same snow states must survive on plain stone. This ties the rejection to the barrier
        // and not to a global change in snow.
        helper.m_246336_(oneLayerSnow.m_60710_(level, stoneControlPos.m_7494_())
                        && eightLayerSnow.m_60710_(level, stoneControlPos.m_7494_()),
                "The compatibility tag must not globally disable ordinary snow on solid terrain");
        // The barrier stays solid; rejecting snow must not weaken what the dome blocks.
        helper.m_246336_(barrier.m_280555_(),
                "The snow fix must not weaken the dome by making its physical barrier non-solid");
        // The collision shape is compared with a full cube; any difference between the two fails
        // the test.
        helper.m_246336_(!Shapes.m_83157_(
                        barrier.m_60742_(level, physicalShellPos, CollisionContext.m_82749_()),
                        Shapes.m_83144_(), BooleanOp.f_82687_),
                "The snow fix must retain the barrier's exact full-cube collision shape");
        // Empty occlusion shape, zero light block and skylight passing keep the invisible dome
        // from darkening what lies under it.
        helper.m_246336_(barrier.m_60768_(level, physicalShellPos).m_83281_()
                        && barrier.m_60739_(level, physicalShellPos) == 0
                        && barrier.m_60631_(level, physicalShellPos),
                "The invisible dome must keep its zero-occlusion skylight contract");

        // Teardown deactivates the dome, hands off shell maintenance and drains it, then clears
        // snow cleanup. This keeps barrier blocks and queued work from carrying into later tests
        // in the batch.
        core.deactivate();
        core.handoffShellMaintenanceForGameTest();
        FormationShellMaintenanceSavedData.get(level).drainLoadedForGameTest(level);
        FormationBarrierSnowCleanup.clearForGameTest(level);
        helper.m_177412_();
    }
}
