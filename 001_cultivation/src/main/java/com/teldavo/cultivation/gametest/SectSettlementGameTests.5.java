package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.cultivation.qi.formation.FormationType;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.registry.ModBlocks;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for sect settlement: clearing vegetation from sect grounds, and activating,
 * recalibrating, reloading and re-registering a generated formation core. Each test places its own
 * blocks inside the shared "sect_cleanup_empty" structure.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SectSettlementGameTests {

    /**
     * Plants a tree, a vine, grass, bamboo, a mushroom and a detached leaf block on flat ground,
     * plus one log column in a protected footprint. Cleanup must remove all vegetation but keep
     * only that log.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void clearsFullGroundsVegetationWhilePreservingTemplateLogs(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        int groundY = center.m_123342_() - 1;
        // The bounds cover 21 by 21 columns, from center minus 10 to center plus 10 on X and Z,
        // and the level's full build height. For a center X of 100 that is X 90 to 110.
        BoundingBox bounds = new BoundingBox(
                center.m_123341_() - 10,
                level.m_141937_(),
                center.m_123343_() - 10,
                center.m_123341_() + 10,
                level.m_151558_() - 1,
                center.m_123343_() + 10);
        // This sentinel sits 30 blocks above ground and is placed before the ground is prepared.
        // The assertion below therefore proves preparation clears the column far above the tallest
        // fixture block at groundY + 16.
        BlockPos reusableWorldSentinel = new BlockPos(center.m_123341_() - 4, groundY + 30, center.m_123343_() + 2);
        level.m_7731_(reusableWorldSentinel, Blocks.f_50069_.m_49966_(), 2);

        prepareFlatGround(level, bounds, groundY);
        helper.m_246336_(level.m_8055_(reusableWorldSentinel).m_60795_(),
                "Fixture setup must clear per-column residue above the old +24 cleanup ceiling");

        int treeX = center.m_123341_();
        int treeZ = center.m_123343_();
        // The trunk fills groundY + 1 to groundY + 13, so the canopy starting at + 11 overlaps its
        // top three blocks.
        for (int y = groundY + 1; y <= groundY + 13; y++) {
            set(level, treeX, y, treeZ, Blocks.f_49999_);
        }
        // The canopy is a 5 by 5 square per layer with |dx| + |dz| <= 3. Only the four corners,
        // where 2 + 2 = 4, are left out, so each layer has 21 blocks.
        for (int y = groundY + 11; y <= groundY + 16; y++) {
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    if (Math.abs(dx) + Math.abs(dz) <= 3) {
                        set(level, treeX + dx, y, treeZ + dz, Blocks.f_50050_);
                    }
                }
            }
        }

        set(level, treeX + 2, groundY + 7, treeZ, Blocks.f_50191_);
        set(level, treeX + 1, groundY + 1, treeZ + 1, Blocks.f_50034_);
        // The bamboo column is six blocks tall. The assertion checks groundY + 5, so clearing only
        // its base would not pass.
        for (int y = groundY + 1; y <= groundY + 6; y++) {
            set(level, treeX - 4, y, treeZ + 2, Blocks.f_50571_);
        }
        set(level, treeX + 4, groundY + 1, treeZ + 4, Blocks.f_50072_);
        set(level, treeX + 6, groundY + 10, treeZ, Blocks.f_50050_);

        // The protected column sits at +5, +5 from the center, away from the tree. The footprint
        // set holds only its packed X/Z key, with no Y. A column counts as protected whatever the
        // height.
        int protectedX = center.m_123341_() + 5;
        int protectedZ = center.m_123343_() + 5;
        Set<Long> protectedFootprint = new HashSet<>();
        protectedFootprint.add(packXZ(protectedX, protectedZ));
        // The log column spans groundY + 1 to + 4. The leaves placed one block to its +X side fall
        // outside the footprint and must still be cleared.
        for (int y = groundY + 1; y <= groundY + 4; y++) {
            set(level, protectedX, y, protectedZ, Blocks.f_50000_);
        }
        set(level, protectedX + 1, groundY + 3, protectedZ, Blocks.f_50051_);

        // The protected footprint is passed in rather than read from the world. Only this set
        // tells the log column apart from the natural trunk.
        boolean changed = invokeClearSectGrounds(level, center, 4, bounds, protectedFootprint);
        helper.m_246336_(changed, "Sect grounds cleanup should report changed blocks");

        // Each vegetation feature is probed at one position, mostly part way up, so a cleanup that
        // stops at ground level fails here.
        assertAir(helper, level, treeX, groundY + 6, treeZ, "natural trunk");
        assertAir(helper, level, treeX + 1, groundY + 14, treeZ, "natural canopy");
        assertAir(helper, level, treeX + 2, groundY + 7, treeZ, "vine");
        assertAir(helper, level, treeX + 1, groundY + 1, treeZ + 1, "grass under canopy");
        assertAir(helper, level, treeX - 4, groundY + 5, treeZ + 2, "bamboo");
        assertAir(helper, level, treeX + 4, groundY + 1, treeZ + 4, "mushroom");
        assertAir(helper, level, treeX + 6, groundY + 10, treeZ, "floating leaves");

        // Only the middle of the protected log column is checked.
        helper.m_246336_(level.m_8055_(new BlockPos(protectedX, groundY + 2, protectedZ)).m_60713_(Blocks.f_50000_),
                "Protected template log should remain");
        assertAir(helper, level, protectedX + 1, groundY + 3, protectedZ, "leaves beside protected template log");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void generatedArrayCoreActivatesWithSectRadius(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos corePos = helper.m_177449_(new BlockPos(8, 3, 8));
        // The four array slots are each three blocks from the core. Later tests reuse the same
        // layout, so slot positions match across tests.
        BlockPos spiritCorePos = corePos.m_122030_(3);
        BlockPos protectionFlagPos = corePos.m_122013_(3);
        BlockPos mazeFlagPos = corePos.m_122020_(3);
        BlockPos secondSpiritCorePos = corePos.m_122025_(3);
        placeArrayTestBlocks(level, corePos, spiritCorePos, protectionFlagPos, mazeFlagPos, secondSpiritCorePos);

        BlockEntity blockEntity = level.m_7702_(corePos);
        helper.m_246336_(blockEntity instanceof FormationCorePlateBlockEntity,
                "Expected immortal formation core plate block entity");
        FormationCorePlateBlockEntity core = (FormationCorePlateBlockEntity) blockEntity;
        SectSavedData data = SectSavedData.get(level);
        // With radius 73, the maze flag is expected at 71. The maze radius is always the
        // protection radius minus 2.
        int plannedRadius = 73;
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(
                level, 85801L, corePos, true, plannedRadius);
        // Every slot is claimed for the sect, and the core is registered with the radius, before
        // the core is configured. Lazy activation and recalibration read this same saved data.
        data.claimArrayReplacement(sect.id, spiritCorePos);
        data.claimArrayReplacement(sect.id, protectionFlagPos);
        data.claimArrayReplacement(sect.id, mazeFlagPos);
        data.claimArrayReplacement(sect.id, secondSpiritCorePos);
        data.registerCore(sect.id, corePos, plannedRadius);

        boolean configured = core.configureGeneratedSectArray(sect.name,
                generatedFlagRadii(protectionFlagPos, mazeFlagPos, plannedRadius), plannedRadius);
        helper.m_246336_(configured, "Generated sect array core should configure successfully");
        helper.m_246336_(core.isActive(), "Generated sect array core should activate immediately");
        helper.m_246336_(core.hasActiveFormation(FormationType.SECT_PROTECTION),
                "Generated array should enable sect protection");
        helper.m_246336_(core.hasActiveFormation(FormationType.MAZE),
                "Generated array should enable maze formation");
        // The rejuvenation slot is replaced by a spirit vein core, asserted below. No rejuvenation
        // flag exists, so that formation must stay off.
        helper.m_246336_(!core.hasActiveFormation(FormationType.REJUVENATION),
                "Generated array should not enable rejuvenation after that slot becomes a spirit core");
        helper.m_246336_(core.getFlagEffectRadius(protectionFlagPos) == plannedRadius,
                "Sect protection flag radius should match generated sect radius");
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
        helper.m_246336_(blockEntity instanceof FormationCorePlateBlockEntity,
                "Expected immortal formation core plate block entity");
        FormationCorePlateBlockEntity core = (FormationCorePlateBlockEntity) blockEntity;
        SectSavedData data = SectSavedData.get(level);
        int plannedRadius = 81;
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(
                level, 86201L, corePos, true, plannedRadius);
        data.claimArrayReplacement(sect.id, spiritCorePos);
        data.claimArrayReplacement(sect.id, protectionFlagPos);
        data.claimArrayReplacement(sect.id, mazeFlagPos);
        data.claimArrayReplacement(sect.id, secondSpiritCorePos);
        data.registerCore(sect.id, corePos, plannedRadius);

        // Nothing configures the core directly here. A single server tick must be enough to
        // activate it from saved sect data alone.
        helper.m_246336_(!core.isActive(), "Generated array core should start inactive before lazy tick");
        core.serverTick();
        // Exactly two flags are expected, protection and maze. The spirit core slots are not
        // counted as flags.
        helper.m_246336_(core.scanFlagsCount() == 2, "Lazy configured generated core should see the two generated flags");
        helper.m_246336_(core.isActive(), "Generated array core should lazy-activate from sect saved data");
        helper.m_246336_(core.hasActiveFormation(FormationType.SECT_PROTECTION),
                "Lazy activation should enable sect protection");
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
        helper.m_246336_(blockEntity instanceof FormationCorePlateBlockEntity,
                "Expected immortal formation core plate block entity");
        FormationCorePlateBlockEntity core = (FormationCorePlateBlockEntity) blockEntity;
        SectSavedData data = SectSavedData.get(level);
        // The stale radius 31 gives a maze radius of 29. The corrected radius 92 gives 90.
        int staleRadius = 31;
        int correctedRadius = 92;
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(
                level, 86202L, corePos, true, staleRadius);
        data.claimArrayReplacement(sect.id, spiritCorePos);
        data.claimArrayReplacement(sect.id, protectionFlagPos);
        data.claimArrayReplacement(sect.id, mazeFlagPos);
        data.claimArrayReplacement(sect.id, secondSpiritCorePos);
        data.registerCore(sect.id, corePos, staleRadius);

        boolean configured = core.configureGeneratedSectArray(sect.name,
                generatedFlagRadii(protectionFlagPos, mazeFlagPos, staleRadius), staleRadius);
        helper.m_246336_(configured, "Generated sect array core should start active with stale radius");
        helper.m_246336_(core.getFlagEffectRadius(protectionFlagPos) == staleRadius,
                "Test setup should leave the protection flag at the stale radius");
        helper.m_246336_(core.getFlagEffectRadius(mazeFlagPos) == staleRadius - 2,
                "Test setup should leave the maze flag two blocks smaller than the stale protection radius");

        // Re-registering the same core with a new radius updates saved data only. The core keeps
        // radius 31 until the configure call below.
        data.registerCore(sect.id, corePos, correctedRadius);
        // The core is already active. This call must still return true and apply the saved radius,
        // not skip the active core.
        boolean recalibrated = data.configureGeneratedArrayCoreIfReady(level, core);
        helper.m_246336_(recalibrated, "Active generated core should recalibrate from sect saved data");
        helper.m_246336_(core.getFlagEffectRadius(protectionFlagPos) == correctedRadius,
                "Recalibrated protection flag radius should match the saved sect radius");
        helper.m_246336_(core.getFlagEffectRadius(mazeFlagPos) == correctedRadius - 2,
                "Recalibrated maze flag radius should stay two blocks smaller than sect protection");
        helper.m_246336_(!core.hasActiveFormation(FormationType.REJUVENATION),
                "Recalibration should not recreate a rejuvenation formation without its flag");

        // Protection still yields exactly one sphere. It is centered on the core plate, not on the
        // flag, and uses the corrected radius.
        List<FormationCorePlateBlockEntity.FormationSphere> protectionSpheres = core.getSectProtectionSpheres();
        helper.m_246336_(protectionSpheres.size() == 1,
                "Recalibrated sect protection should still have one sphere for its generated flag");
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
        helper.m_246336_(blockEntity instanceof FormationCorePlateBlockEntity,
                "Expected immortal formation core plate block entity");
        FormationCorePlateBlockEntity core = (FormationCorePlateBlockEntity) blockEntity;
        SectSavedData data = SectSavedData.get(level);
        int plannedRadius = 75;
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(
                level, 86203L, corePos, true, plannedRadius);
        data.claimArrayReplacement(sect.id, spiritCorePos);
        data.claimArrayReplacement(sect.id, protectionFlagPos);
        data.claimArrayReplacement(sect.id, mazeFlagPos);
        data.claimArrayReplacement(sect.id, secondSpiritCorePos);
        data.registerCore(sect.id, corePos, plannedRadius);

        // Activation goes through saved data, the same path the inactive check uses below.
        boolean configured = data.configureGeneratedArrayCoreIfReady(level, core);
        helper.m_246336_(configured, "Generated core should activate from sect saved data before deactivation test");
        // An explicit deactivation must persist. A second call with unchanged saved data must
        // return false and leave the core inactive.
        core.deactivate();
        helper.m_246336_(!core.isActive(), "Generated core should be inactive after explicit deactivation");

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
        helper.m_246336_(blockEntity instanceof FormationCorePlateBlockEntity,
                "Expected immortal formation core plate block entity");
        FormationCorePlateBlockEntity core = (FormationCorePlateBlockEntity) blockEntity;
        int plannedRadius = 57;
        boolean configured = core.configureGeneratedSectArray("Reload Test Sect",
                generatedFlagRadii(protectionFlagPos, mazeFlagPos, plannedRadius), plannedRadius);
        helper.m_246336_(configured, "Generated sect array core should configure before reload test");

        // The core is saved to a tag and loaded into a new entity that is never placed in the
        // level. Its protection sphere and maze radius must come from the tag alone.
        CompoundTag saved = core.m_187480_();
        FormationCorePlateBlockEntity reloaded = new FormationCorePlateBlockEntity(corePos,
                ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_());
        reloaded.m_142466_(saved);

        List<FormationCorePlateBlockEntity.FormationSphere> protectionSpheres = reloaded.getSectProtectionSpheres();
        helper.m_246336_(protectionSpheres.size() == 1,
                "Reloaded sect protection should keep one sphere for its flag");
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
        helper.m_246336_(blockEntity instanceof FormationCorePlateBlockEntity,
                "Expected immortal formation core plate block entity");
        FormationCorePlateBlockEntity core = (FormationCorePlateBlockEntity) blockEntity;
        int plannedRadius = 49;
        boolean configured = core.configureGeneratedSectArray("Transient Registry Test Sect",
                generatedFlagRadii(protectionFlagPos, mazeFlagPos, plannedRadius), plannedRadius);
        helper.m_246336_(configured, "Generated sect array core should configure before registry reload test");
        helper.m_246336_(SectProtectionDomeHandler.isDomeRegistered(core),
                "Activated sect protection dome should be registered before transient removal");

        // The first call must unregister the runtime dome. Registration is checked again only
        // after the server tick. The core's active state must survive without any manual
        // reactivation.
        core.m_7651_();
        helper.m_246336_(!SectProtectionDomeHandler.isDomeRegistered(core),
                "Transient removal should unregister the runtime dome");

        core.m_6339_();
        core.serverTick();
        helper.m_246336_(core.isActive(), "Core should stay active after transient removal");
        helper.m_246336_(SectProtectionDomeHandler.isDomeRegistered(core),
                "Active sect protection dome should re-register without manual reactivation");
        helper.m_177412_();
    }

}
