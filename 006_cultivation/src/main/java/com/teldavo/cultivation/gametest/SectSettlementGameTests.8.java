package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.worldgen.SectSettlementFeature;
import com.teldavo.cultivation.worldgen.SectSiteSelector;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SectSettlementGameTests {

    /**
     * Worldgen prefilter regression. The sect feature must:
     *
     * <ul>
     *   <li>prefilter per-chunk without ever skipping a chunk that places part
     *       of the sect;</li>
     *   <li>be strictly deterministic per seed/cell;</li>
     *   <li>start its anchor candidates with the legacy anchor, keep them
     *       distinct and keep each influence window inside its own cell.</li>
     * </ul>
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void worldgenPrefilterIsEquivalentAndDeterministic(GameTestHelper helper) {
        // Fixed seed, so every run scans the same cells and a failure can be replayed exactly.
        long seed = 90074346990541L;
        int placingCellsChecked = 0;
        int cornerCutCells = 0;
        // Scans a 13 by 13 block of cells (169 in all). Each cell is 32 chunks wide, so cell cx
        // starts at chunk cx * 32.
        for (int cx = -6; cx <= 6; cx++) {
            for (int cz = -6; cz <= 6; cz++) {
                // Computes the digest twice from the same inputs. Any hidden state or unseeded
                // randomness shows up as a mismatch.
                long[] geometry = SectSettlementFeature.cellGeometryDigestForTest(
                        seed, cx * 32, cz * 32);
                long[] replay = SectSettlementFeature.cellGeometryDigestForTest(
                        seed, cx * 32, cz * 32);
                helper.m_246336_(java.util.Arrays.equals(geometry, replay),
                        "Cell geometry must be deterministic for the same seed/cell");

                long[] audit = SectSettlementFeature.auditCellPrefilterForTest(
                        seed, cx * 32, cz * 32, 15);
                // Only slots 1 to 7 of the audit array are read here, and their meaning is fixed
                // by position. Reordering the audit output breaks these reads silently.
                long scanned = audit[1];
                long skipped = audit[2];
                long placing = audit[3];
                boolean targetSkipped = audit[4] != 0L;
                boolean cornerNeSkipped = audit[5] != 0L;
                boolean cornerSwSkipped = audit[6] != 0L;
                long maxPlacingCheby = audit[7];

                // Skipped and placing chunks must always sum to the full scan.
                helper.m_246336_(skipped + placing == scanned,
                        "Every scanned chunk must be exactly either placing or prefiltered");

                // Cells that place nothing are only checked by the sum rule above, since there is
                // no target chunk to protect.
                if (placing > 0L) {
                    placingCellsChecked++;
                    // The prefilter may only ever skip non-placing chunks.
                    helper.m_246336_(!targetSkipped,
                            "A sect-placing cell must never prefilter away its own target chunk");
                    // Placing chunks reach at most Chebyshev distance 12. Chunks at distance 13
                    // and beyond are what the corner check below expects to be cut.
                    helper.m_246336_(maxPlacingCheby
                                    <= 12L,
                            "Placing chunks must stay within the sect influence radius, got Chebyshev "
                                    + maxPlacingCheby);
                    // The far +-13 corners of a placing cell must be prefiltered.
                    if (cornerNeSkipped && cornerSwSkipped) {
                        // Only cells where both far corners were skipped count. The final check
                        // needs every placing cell to reach this point.
                        cornerCutCells++;
                    }
                }
            }
        }
        // Without this guard, a seed that places no sect in the scanned area would pass every
        // per-cell check vacuously.
        helper.m_246336_(placingCellsChecked > 0,
                "The scan must include at least one sect-placing cell to exercise the prefilter");
        helper.m_246336_(cornerCutCells == placingCellsChecked,
                "Every placing cell must have its far +-13-chunk square corners skipped by the "
                        + "prefilter (" + cornerCutCells + " of " + placingCellsChecked + ")");

        // Candidate anchors: the legacy anchor comes first, all are distinct,
        // and each influence window stays inside its own cell.
        for (int cx = -6; cx <= 6; cx++) {
            for (int cz = -6; cz <= 6; cz++) {
                long[] legacy = SectSettlementFeature.auditLegacyAnchor(seed,
                        cx * 32, cz * 32, 1.0F);
                // The lower bound cx * 32 + 13 and span 6 match the window rule checked below.
                // Valid anchors run from cell start + 13 to cell start + 18. For example, cell cx
                // = 1 covers chunks 32..63, so anchors must lie in 45..50.
                int[] candidates = SectSiteSelector.candidateChunks(legacy[3],
                        cx * 32 + 13, cz * 32 + 13,
                        6, (int) legacy[1], (int) legacy[2], 36);
                helper.m_246336_(candidates[0] == (int) legacy[1]
                                && candidates[1] == (int) legacy[2],
                        "Candidate 0 must always be the legacy anchor");
                java.util.Set<Long> distinct = new java.util.HashSet<>();
                // Candidates come back as a flat array of x, z pairs, so the candidate count is
                // length / 2.
                for (int i = 0; i < candidates.length / 2; i++) {
                    int chunkX = candidates[i * 2];
                    int chunkZ = candidates[i * 2 + 1];
                    // The mask stops a negative chunkZ from sign-extending into the high 32 bits.
                    // Without it, different x, z pairs could produce the same key.
                    helper.m_246336_(distinct.add(((long) chunkX << 32) ^ (chunkZ & 0xFFFFFFFFL)),
                            "Candidate anchors must be distinct so no probe budget is wasted");
                    // A ±13 window must fit within the 32 chunks of its own cell, so neighbouring
                    // cells' sects can never overlap.
                    helper.m_246336_(chunkX - 13
                                    >= cx * 32
                                    && chunkX + 13
                                    <= cx * 32 + 31
                                    && chunkZ - 13
                                    >= cz * 32
                                    && chunkZ + 13
                                    <= cz * 32 + 31,
                            "Every candidate's +-13-chunk influence window must stay inside its "
                                    + "own cell");
                }
            }
        }
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectNpcDropsMergeIntoFullStacksWithoutLoss(GameTestHelper helper) {
        // Builds 104 input stacks: 100 single raw iron, two diamond stacks of 40, and two swords.
        java.util.List<net.minecraft.world.item.ItemStack> input = new java.util.ArrayList<>();
        for (int i = 0; i < 100; i++) {
            input.add(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_151050_, 1));
        }
        input.add(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42415_, 40));
        input.add(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42415_, 40));
        input.add(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42388_));
        input.add(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42388_));
        int inputSize = input.size();

        java.util.List<net.minecraft.world.item.ItemStack> merged =
                com.teldavo.cultivation.event.SectDropMergeHandler.mergeStacks(input);
        // Losing items would not make this fail. The per-item totals below catch that.
        helper.m_246336_(merged.size() < inputSize,
                "Merging must reduce the number of stacks (" + merged.size() + " < " + inputSize + ")");

        int iron = 0;
        int diamond = 0;
        int swords = 0;
        for (net.minecraft.world.item.ItemStack stack : merged) {
            // Each stack is checked against its own max size, so merged stacks must be split at 64
            // rather than summed into one.
            helper.m_246336_(stack.m_41613_() <= stack.m_41741_(),
                    "No merged stack may exceed its max stack size");
            if (stack.m_150930_(net.minecraft.world.item.Items.f_151050_)) {
                iron += stack.m_41613_();
            } else if (stack.m_150930_(net.minecraft.world.item.Items.f_42415_)) {
                diamond += stack.m_41613_();
            } else if (stack.m_150930_(net.minecraft.world.item.Items.f_42388_)) {
                swords += stack.m_41613_();
                // Swords cannot stack, so every sword must stay a stack of exactly 1.
                helper.m_246336_(stack.m_41613_() == 1,
                        "Non-stackable swords must never be merged into a bigger stack");
            } else {
                // Any stack that is not iron, diamond or sword fails here, so merging cannot
                // convert or invent items.
                helper.m_246336_(false, "Merging must not introduce foreign item types");
            }
        }
        helper.m_246336_(iron == 100, "All 100 raw iron must be preserved, got " + iron);
        helper.m_246336_(diamond == 80, "All 80 diamonds must be preserved, got " + diamond);
        helper.m_246336_(swords == 2, "Both non-stackable swords must be preserved, got " + swords);
        // 100 iron -> 64+36 (2 stacks); 80 diamonds -> 64+16 (2 stacks);
        // 2 swords -> 2 single stacks.
        helper.m_246336_(merged.size() == 6,
                "Consolidated drops must be 6 stacks (2 iron + 2 diamond + 2 sword), got "
                        + merged.size());
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void difuBridgeOriginsStayBoundedNearSpawn(GameTestHelper helper) {
        int low = com.teldavo.cultivation.worldgen.NaiheBridgeBuilder.minOriginCoordinateForTest();
        int high = com.teldavo.cultivation.worldgen.NaiheBridgeBuilder.maxOriginCoordinateForTest();
        // 176 * 8 = 1408 is the upper bound the maximum origin may not exceed.
        helper.m_246336_(high <= 176 * 8,
                "The bounded difu grid must cap origins within ~1408 blocks of spawn, got " + high);
        // 256 synthetic souls times 40 visits checks 10240 origins against the same bounds on both
        // axes.
        for (int s = 0; s < 256; s++) {
            // The constant multipliers only spread the UUID bits so each soul differs. Both halves
            // depend on s, so no two souls repeat.
            java.util.UUID soul = new java.util.UUID(
                    0x9E3779B97F4A7C15L * (s + 1),
                    0xC2B2AE3D27D4EB4FL * (s + 1) + 7L);
            for (int visit = 0; visit < 40; visit++) {
                int[] origin = com.teldavo.cultivation.worldgen.NaiheBridgeBuilder
                        .originSeedForTest(soul, visit);
                helper.m_246336_(origin[0] >= low && origin[0] <= high
                                && origin[1] >= low && origin[1] <= high,
                        "Every difu bridge origin must stay within the bounded near-spawn box, got ["
                                + origin[0] + ", " + origin[1] + "]");
            }
        }
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void clearsFullGroundsVegetationWhilePreservingTemplateLogs(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        int groundY = center.m_123342_() - 1;
        // The box spans 21 by 21 columns around the center and covers the full build height of the
        // level, not a fixed band above the ground.
        BoundingBox bounds = new BoundingBox(
                center.m_123341_() - 10,
                level.m_141937_(),
                center.m_123343_() - 10,
                center.m_123341_() + 10,
                level.m_151558_() - 1,
                center.m_123343_() + 10);
        // Placed 30 blocks above the ground, beyond a +24 ceiling. The fixture setup must still
        // clear it, so leftovers from earlier runs cannot leak into this test.
        BlockPos reusableWorldSentinel = new BlockPos(center.m_123341_() - 4, groundY + 30, center.m_123343_() + 2);
        level.m_7731_(reusableWorldSentinel, Blocks.f_50069_.m_49966_(), 2);

        prepareFlatGround(level, bounds, groundY);
        helper.m_246336_(level.m_8055_(reusableWorldSentinel).m_60795_(),
                "Fixture setup must clear per-column residue above the old +24 cleanup ceiling");

        int treeX = center.m_123341_();
        int treeZ = center.m_123343_();
        for (int y = groundY + 1; y <= groundY + 13; y++) {
            set(level, treeX, y, treeZ, Blocks.f_49999_);
        }
        // The canopy overlaps the top of the trunk (groundY + 11 to + 13). The Manhattan limit of
        // 3 drops the four corners of each 5 by 5 layer.
        for (int y = groundY + 11; y <= groundY + 16; y++) {
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    if (Math.abs(dx) + Math.abs(dz) <= 3) {
                        set(level, treeX + dx, y, treeZ + dz, Blocks.f_50050_);
                    }
                }
            }
        }
        set(level, treeX + 2, groundY + 7, treeZ, Blocks.f_50191_);           // vine
        set(level, treeX + 1, groundY + 1, treeZ + 1, Blocks.f_50034_);        // grass
        for (int y = groundY + 1; y <= groundY + 6; y++) {
            set(level, treeX - 4, y, treeZ + 2, Blocks.f_50571_);              // bamboo
        }
        set(level, treeX + 4, groundY + 1, treeZ + 4, Blocks.f_50072_);        // mushroom
        set(level, treeX + 6, groundY + 10, treeZ, Blocks.f_50050_);           // detached floating leaves

        // Only this column's x, z is in the protected footprint. The leaves next to it are in an
        // unprotected column and must still be cleared.
        int protectedX = center.m_123341_() + 5;
        int protectedZ = center.m_123343_() + 5;
        java.util.Set<Long> protectedFootprint = new java.util.HashSet<>();
        protectedFootprint.add(packXZ(protectedX, protectedZ));
        for (int y = groundY + 1; y <= groundY + 4; y++) {
            set(level, protectedX, y, protectedZ, Blocks.f_50000_);
        }
        set(level, protectedX + 1, groundY + 3, protectedZ, Blocks.f_50051_);

        // The same footprint set passed here is the one the protected-log check relies on.
        // Protection is looked up per column by packed x, z.
        boolean changed = invokeClearSectGrounds(level, center, 4, bounds, protectedFootprint);
        helper.m_246336_(changed, "Sect grounds cleanup should report changed blocks");

        // Checks mid-trunk and upper canopy, which shows the cleanup reaches above the ground
        // layer and does not only strip surface plants.
        assertAir(helper, level, treeX, groundY + 6, treeZ, "natural trunk");
        assertAir(helper, level, treeX + 1, groundY + 14, treeZ, "natural canopy");
        assertAir(helper, level, treeX + 2, groundY + 7, treeZ, "vine");
        assertAir(helper, level, treeX + 1, groundY + 1, treeZ + 1, "grass under canopy");
        assertAir(helper, level, treeX - 4, groundY + 5, treeZ + 2, "bamboo");
        assertAir(helper, level, treeX + 4, groundY + 1, treeZ + 4, "mushroom");
        // These leaves touch no trunk, so clearing must not depend on connection to a tree.
        assertAir(helper, level, treeX + 6, groundY + 10, treeZ, "floating leaves");
        helper.m_246336_(level.m_8055_(new BlockPos(protectedX, groundY + 2, protectedZ)).m_60713_(Blocks.f_50000_),
                "Protected template log should remain");
        assertAir(helper, level, protectedX + 1, groundY + 3, protectedZ,
                "leaves beside protected template log");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void generatedArrayCoreActivatesWithSectRadius(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos corePos = helper.m_177449_(new BlockPos(8, 3, 8));
        // Four distinct positions, each three blocks from the core, fill the slots that the array
        // tests reuse.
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
        int plannedRadius = 73;
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 85801L, corePos,
                true, plannedRadius);
        // Every replacement slot is claimed for the sect before the core is registered and
        // configured.
        data.claimArrayReplacement(sect.id, spiritCorePos);
        data.claimArrayReplacement(sect.id, protectionFlagPos);
        data.claimArrayReplacement(sect.id, mazeFlagPos);
        data.claimArrayReplacement(sect.id, secondSpiritCorePos);
        data.registerCore(sect.id, corePos, plannedRadius);

        boolean configured = core.configureGeneratedSectArray(sect.name,
                generatedFlagRadii(protectionFlagPos, mazeFlagPos, plannedRadius), plannedRadius);
        helper.m_246336_(configured, "Generated sect array core should configure successfully");
        helper.m_246336_(core.isActive(), "Generated sect array core should activate immediately");
        helper.m_246336_(core.hasActiveFormation(com.teldavo.cultivation.cultivation.qi.formation.FormationType.SECT_PROTECTION),
                "Generated array should enable sect protection");
        helper.m_246336_(core.hasActiveFormation(com.teldavo.cultivation.cultivation.qi.formation.FormationType.MAZE),
                "Generated array should enable maze formation");
        // The fourth slot is an immortal spirit vein core, not a rejuvenation flag, so no
        // rejuvenation formation may appear.
        helper.m_246336_(!core.hasActiveFormation(com.teldavo.cultivation.cultivation.qi.formation.FormationType.REJUVENATION),
                "Generated array should not enable rejuvenation after that slot becomes a spirit core");
        helper.m_246336_(core.getFlagEffectRadius(protectionFlagPos) == plannedRadius,
                "Sect protection flag radius should match generated sect radius");
        helper.m_246336_(core.getFlagEffectRadius(mazeFlagPos) == plannedRadius - 2,
                "Maze flag radius should be two blocks smaller than sect protection radius");
        helper.m_246336_(level.m_8055_(secondSpiritCorePos).m_60713_(
                        com.teldavo.cultivation.registry.ModBlocks.IMMORTAL_SPIRIT_VEIN_CORE.get()),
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
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 86201L, corePos,
                true, plannedRadius);
        data.claimArrayReplacement(sect.id, spiritCorePos);
        data.claimArrayReplacement(sect.id, protectionFlagPos);
        data.claimArrayReplacement(sect.id, mazeFlagPos);
        data.claimArrayReplacement(sect.id, secondSpiritCorePos);
        data.registerCore(sect.id, corePos, plannedRadius);

        // Nothing configures the core directly here. It must stay inactive until its own tick
        // reads the registered sect data.
        helper.m_246336_(!core.isActive(), "Generated array core should start inactive before lazy tick");
        // The claims and registerCore above must come before this tick. Otherwise lazy activation
        // has no sect record to configure from.
        core.serverTick();
        // Only the protection and maze slots count as flags. The two spirit core slots are not
        // counted.
        helper.m_246336_(core.scanFlagsCount() == 2,
                "Lazy configured generated core should see the two generated flags");
        helper.m_246336_(core.isActive(), "Generated array core should lazy-activate from sect saved data");
        helper.m_246336_(core.hasActiveFormation(com.teldavo.cultivation.cultivation.qi.formation.FormationType.SECT_PROTECTION),
                "Lazy activation should enable sect protection");
        helper.m_246336_(core.getFlagEffectRadius(protectionFlagPos) == plannedRadius,
                "Lazy sect protection radius should match generated sect radius");
        // With a radius of 81, the maze radius is expected to be 79.
        helper.m_246336_(core.getFlagEffectRadius(mazeFlagPos) == plannedRadius - 2,
                "Lazy maze radius should be two blocks smaller than sect protection radius");
        helper.m_246336_(!core.hasActiveFormation(com.teldavo.cultivation.cultivation.qi.formation.FormationType.REJUVENATION),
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
        // The core is first configured with 31 (maze 29), then expected to move to 92 (maze 90)
        // from the saved data alone.
        int staleRadius = 31;
        int correctedRadius = 92;
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 86202L, corePos,
                true, staleRadius);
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

        // Registering again with the corrected radius is expected to replace the stored radius.
        // The next call reads it from saved data.
        data.registerCore(sect.id, corePos, correctedRadius);
        // The core is already active at this point, so this checks that active cores are
        // reconfigured too, not only inactive ones.
        boolean recalibrated = data.configureGeneratedArrayCoreIfReady(level, core);
        helper.m_246336_(recalibrated, "Active generated core should recalibrate from sect saved data");
        helper.m_246336_(core.getFlagEffectRadius(protectionFlagPos) == correctedRadius,
                "Recalibrated protection flag radius should match the saved sect radius");
        helper.m_246336_(core.getFlagEffectRadius(mazeFlagPos) == correctedRadius - 2,
                "Recalibrated maze flag radius should stay two blocks smaller than sect protection");
        helper.m_246336_(!core.hasActiveFormation(com.teldavo.cultivation.cultivation.qi.formation.FormationType.REJUVENATION),
                "Recalibration should not recreate a rejuvenation formation without its flag");
        // The protection flag is not at the core. The sphere must still be centered on the core
        // position, not the flag.
        List<FormationCorePlateBlockEntity.FormationSphere> protectionSpheres = core.getSectProtectionSpheres();
        helper.m_246336_(protectionSpheres.size() == 1,
                "Recalibrated sect protection should still have one sphere for its generated flag");
        helper.m_246336_(protectionSpheres.get(0).center().equals(corePos),
                "Recalibrated sect protection sphere should be centered on the linked core plate (v0.1.996)");
        helper.m_246336_(protectionSpheres.get(0).radius() == correctedRadius,
                "Recalibrated sect protection sphere should use the corrected sect radius");
        helper.m_177412_();
    }

}
