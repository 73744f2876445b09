package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.config.ModCommonConfig;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.item.SectTokenItem;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.worldgen.SectSettlementFeature;
import com.teldavo.cultivation.worldgen.SectSiteSelector;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.function.IntBinaryOperator;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SectSettlementGameTests {
    /**
     * Resolved once when the class loads. If clearSectGrounds is renamed or its parameter list
     * changes, class setup fails and none of these tests can run.
     */
    private static final Method CLEAR_SECT_GROUNDS = findClearSectGroundsMethod();

    private static WanderingCultivatorEntity createRecordedSectNpc(GameTestHelper helper, ServerLevel level,
                                                                   SectSavedData data, SectSavedData.SectRecord sect,
                                                                   SectRole role, BlockPos pos) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        helper.m_246336_(npc != null, "Expected recorded sect NPC entity to be creatable");
        // The +0.5 centres the NPC on the block rather than its corner.
        npc.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.0F, 0.0F);
        // Membership is written both on the entity and in the saved data, with the same sect id,
        // role and position, so the two records agree.
        npc.assignSectMembership(sect.id, sect.name, role, pos, null, null, null, false);
        data.registerNpcMember(npc, sect.id, role, pos, null, null, null);
        return npc;
    }
    private static void prepareArrayAlertGuardForGameTest(WanderingCultivatorEntity guard) {
        guard.setRealmForGameTest(Realm.SOUL_FORMATION);
    }

    private static WanderingCultivatorEntity loadNpcWithGenderAndSkin(GameTestHelper helper, int gender, int skinVariant) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(helper.m_177100_());
        helper.m_246336_(npc != null, "Expected NPC entity to be creatable for gender/skin regression");
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("gender", gender);
        tag.m_128405_("skinVariant", skinVariant);
        // The tag carries only gender and skinVariant, so every other field is left as the load
        // gives it.
        npc.m_20258_(tag);
        return npc;
    }

    private static int countItem(WanderingCultivatorEntity npc, Item item) {
        int count = 0;
        for (int i = 0; i < npc.m_35311_().m_6643_(); i++) {
            ItemStack stack = npc.m_35311_().m_8020_(i);
            if (stack.m_150930_(item)) {
                count += stack.m_41613_();
            }
        }
        return count;
    }
    private static int countItem(ServerPlayer player, Item item) {
        int count = 0;
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (stack.m_150930_(item)) {
                count += stack.m_41613_();
            }
        }
        return count;
    }

    /**
     * The stack is copied before it is added, so the caller's stack keeps its count for the
     * comparison below. Returns the first slot with a matching stack holding at least that many
     * items. This can be a stack that was already in the inventory. Returns -1 if none matches.
     */
    private static int addToPlayerAndFindSlot(ServerPlayer player, ItemStack stack) {
        player.m_150109_().m_36054_(stack.m_41777_());
        player.m_150109_().m_6596_();
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack slot = player.m_150109_().m_8020_(i);
            if (!slot.m_41619_() && ItemStack.m_150942_(slot, stack) && slot.m_41613_() >= stack.m_41613_()) {
                return i;
            }
        }
        return -1;
    }

    private static boolean inventoryHasPersonalTokenForCore(ServerPlayer player, ServerLevel level, BlockPos corePos) {
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (SectTokenItem.isLinkedToCore(stack, level, corePos)
                    && !SectTokenItem.isTemporaryLinked(stack)
                    && SectTokenItem.isUsableBy(stack, player)) {
                return true;
            }
        }
        return false;
    }

    private static boolean inventoryHasPendingOriginToken(ServerPlayer player, String placeholderSectId) {
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            if (SectTokenItem.isPendingOriginToken(player.m_150109_().m_8020_(i), placeholderSectId)) {
                return true;
            }
        }
        return false;
    }

    private static void placeArrayTestBlocks(ServerLevel level, BlockPos corePos, BlockPos spiritCorePos,
                                             BlockPos protectionFlagPos, BlockPos mazeFlagPos,
                                             BlockPos secondSpiritCorePos) {
        placeSupported(level, corePos, ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_());
        placeSupported(level, spiritCorePos, ModBlocks.IMMORTAL_SPIRIT_VEIN_CORE.get().m_49966_());
        placeSupported(level, protectionFlagPos, ModBlocks.IMMORTAL_SECT_PROTECTION_FLAG.get().m_49966_());
        placeSupported(level, mazeFlagPos, ModBlocks.IMMORTAL_MAZE_FLAG.get().m_49966_());
        placeSupported(level, secondSpiritCorePos, ModBlocks.IMMORTAL_SPIRIT_VEIN_CORE.get().m_49966_());
    }

    private static Map<BlockPos, Integer> generatedFlagRadii(BlockPos protectionFlagPos, BlockPos mazeFlagPos,
                                                             int protectionRadius) {
        // Insertion order is kept, so the protection flag comes first. If both positions are
        // equal, the maze radius overwrites the protection radius.
        Map<BlockPos, Integer> radii = new java.util.LinkedHashMap<>();
        radii.put(protectionFlagPos, protectionRadius);
        // The maze flag gets a radius two smaller. For example, 12 gives 10.
        radii.put(mazeFlagPos, protectionRadius - 2);
        return radii;
    }

    private static boolean containsShellState(ListTag states, BlockPos pos) {
        long packed = pos.m_121878_();
        for (int i = 0; i < states.size(); i++) {
            if (states.m_128728_(i).m_128454_("p") == packed) {
                return true;
            }
        }
        return false;
    }

    /**
     * The image starts from the core's current saved tag. Only the pending-shell keys are
     * overwritten, so everything else the core saves is kept. It holds exactly one pending
     * removal, at target.
     */
    private static CompoundTag pendingShellJobImage(FormationCorePlateBlockEntity core, java.util.UUID jobId,
                                                    BlockPos target, BlockState restoreState) {
        CompoundTag image = core.m_187480_();
        image.m_128405_("shellMetadataVersion", 4);
        image.m_128388_("pendingShellRemovals", new long[] {target.m_121878_()});
        image.m_128362_("pendingShellRemovalJob", jobId);
        // A restore state is recorded only when it is non-null and not air. Otherwise the key is
        // removed, so no stale state list from the core's own tag survives into the image.
        if (restoreState != null && !restoreState.m_60795_()) {
            ListTag states = new ListTag();
            CompoundTag state = new CompoundTag();
            state.m_128356_("p", target.m_121878_());
            state.m_128365_("s", NbtUtils.m_129202_(restoreState));
            states.add(state);
            image.m_128365_("pendingShellRemovalStates", states);
        } else {
            image.m_128473_("pendingShellRemovalStates");
        }
        return image;
    }

    private static boolean containsPacked(long[] positions, long packed) {
        for (long position : positions) {
            if (position == packed) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns -1 when the position is in no chunk entry. Returns 0 when it is listed but its Modes
     * array is too short to cover its index. Callers can therefore tell "absent" apart from
     * "present with no mode".
     */
    private static int maintenanceModeFor(CompoundTag savedData, long packed) {
        // The 10 is the NBT compound tag type, so only compound entries of Chunks are read.
        ListTag chunks = savedData.m_128437_("Chunks", 10);
        for (int chunkIndex = 0; chunkIndex < chunks.size(); chunkIndex++) {
            CompoundTag chunk = chunks.m_128728_(chunkIndex);
            long[] positions = chunk.m_128467_("Positions");
            byte[] modes = chunk.m_128463_("Modes");
            for (int positionIndex = 0; positionIndex < positions.length; positionIndex++) {
                if (positions[positionIndex] == packed) {
                    return positionIndex < modes.length ? modes[positionIndex] : 0;
                }
            }
        }
        return -1;
    }

    /**
     * A SourceRows entry is tied to a position by its Index within the same chunk's Positions
     * array. Returns 0 both when the position is absent and when it has no source row. This count
     * cannot tell those two cases apart.
     */
    private static int maintenanceSourceCountFor(CompoundTag savedData, long packed) {
        ListTag chunks = savedData.m_128437_("Chunks", 10);
        for (int chunkIndex = 0; chunkIndex < chunks.size(); chunkIndex++) {
            CompoundTag chunk = chunks.m_128728_(chunkIndex);
            long[] positions = chunk.m_128467_("Positions");
            int positionIndex = -1;
            for (int index = 0; index < positions.length; index++) {
                if (positions[index] == packed) {
                    positionIndex = index;
                    break;
                }
            }
            if (positionIndex >= 0) {
                ListTag sourceRows = chunk.m_128437_("SourceRows", 10);
                for (int sourceRowIndex = 0; sourceRowIndex < sourceRows.size(); sourceRowIndex++) {
                    CompoundTag sourceRow = sourceRows.m_128728_(sourceRowIndex);
                    if (sourceRow.m_128451_("Index") == positionIndex) {
                        return sourceRow.m_128467_("CorePositions").length;
                    }
                }
                return 0;
            }
        }
        return 0;
    }

    /**
     * A supporting block is set directly beneath before the block itself. Both use flag 2, which
     * updates clients without neighbour updates.
     */
    private static void placeSupported(ServerLevel level, BlockPos pos, BlockState state) {
        level.m_7731_(pos.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
        level.m_7731_(pos, state, 2);
    }

    /**
     * The lookup matches the exact parameter types (WorldGenLevel, BlockPos, int, BoundingBox,
     * Set), so changing any of them breaks this lookup even when the name stays.
     */
    private static Method findClearSectGroundsMethod() {
        try {
            Method method = SectSettlementFeature.class.getDeclaredMethod(
                    "clearSectGrounds", WorldGenLevel.class, BlockPos.class, int.class, BoundingBox.class, java.util.Set.class);
            method.setAccessible(true);
            return method;
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException("Cannot find SectSettlementFeature.clearSectGrounds", e);
        }
    }

    private static boolean invokeClearSectGrounds(ServerLevel level, BlockPos center, int radius,
                                                  BoundingBox bounds, java.util.Set<Long> protectedFootprint) {
        try {
            // The target is static, so the receiver is null. A ServerLevel is passed where the
            // parameter is declared as a WorldGenLevel.
            return (boolean) CLEAR_SECT_GROUNDS.invoke(null, level, center, radius, bounds, protectedFootprint);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot access SectSettlementFeature.clearSectGrounds", e);
        } catch (InvocationTargetException e) {
            // Unwrap the reflective wrapper so a failure inside clearSectGrounds reports its own
            // exception. Only checked causes get wrapped again.
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException runtimeException) {
                throw runtimeException;
            }
            if (cause instanceof Error error) {
                throw error;
            }
            throw new IllegalStateException("Sect grounds cleanup test failed", cause);
        }
    }

    private static void prepareFlatGround(ServerLevel level, BoundingBox bounds, int groundY) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = bounds.m_162395_(); x <= bounds.m_162399_(); x++) {
            for (int z = bounds.m_162398_(); z <= bounds.m_162401_(); z++) {
                // The heightmap value sits one above the top block, so subtract one to get the top
                // block itself.
                int existingTopY = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, x, z) - 1;
                // Clear at least 24 blocks above the ground, and higher if existing terrain
                // reaches further. Cap it below m_151558_(). With groundY=64 and a terrain top at
                // 70, air is set from 65 to 88. With a top at 100, air is set from 65 to 100.
                int boundedClearTop = Math.min(level.m_151558_() - 1, Math.max(groundY + 24, existingTopY));
                // Each column becomes dirt below, grass at groundY, and air above. Nothing below
                // groundY-1 is touched.
                level.m_7731_(pos.m_122178_(x, groundY - 1, z), Blocks.f_50493_.m_49966_(), 2);
                level.m_7731_(pos.m_122178_(x, groundY, z), Blocks.f_50440_.m_49966_(), 2);
                for (int y = groundY + 1; y <= boundedClearTop; y++) {
                    level.m_7731_(pos.m_122178_(x, y, z), Blocks.f_50016_.m_49966_(), 2);
                }
            }
        }
    }

    private static void set(ServerLevel level, int x, int y, int z, net.minecraft.world.level.block.Block block) {
        level.m_7731_(new BlockPos(x, y, z), block.m_49966_(), 2);
    }

    private static void assertAir(GameTestHelper helper, ServerLevel level, int x, int y, int z, String label) {
        helper.m_246336_(level.m_8055_(new BlockPos(x, y, z)).m_60795_(), "Expected " + label + " to be cleared");
    }

    /**
     * x goes in the high 32 bits and z in the low 32. z is masked so a negative z does not
     * sign-extend over x. For example, x=1, z=-1 gives 0x00000001_FFFFFFFF. The XOR acts like OR
     * because the low half of the shifted x is always zero.
     */
    private static long packXZ(int x, int z) {
        return (((long) x) << 32) ^ (z & 0xFFFFFFFFL);
    }

    private record SyntheticTerrain(IntBinaryOperator surface, IntBinaryOperator floor,
                                    Holder<Biome> biome) implements SectSiteSelector.TerrainSampler {
        @Override public int minBuildHeight() {
            return -64;
        }

        @Override public int maxBuildHeight() {
            return 320;
        }

        /**
         * WORLD_SURFACE_WG reads the surface function and every other heightmap reads the floor
         * function. A surface above the floor is how these tests model water, as in 63 over 40 for
         * the sea.
         */
        @Override public int rawBaseHeight(int x, int z, Heightmap.Types heightmap) {
            return heightmap == Heightmap.Types.WORLD_SURFACE_WG
                    ? surface.applyAsInt(x, z)
                    : floor.applyAsInt(x, z);
        }

        /**
         * One biome covers every column of the synthetic terrain.
         */
        @Override public Holder<Biome> noiseBiome(int x, int z) {
            return biome;
        }
    }

    private static net.minecraft.core.Holder<Biome> biomeHolder(GameTestHelper helper,
                                                                net.minecraft.resources.ResourceKey<Biome> key) {
        return helper.m_177100_().m_9598_().m_175515_(Registries.f_256952_).m_246971_(key);
    }

    /**
     * The values are positional and must stay in the order the Thresholds record declares. Only
     * the blacklist varies between callers.
     */
    private static SectSiteSelector.Thresholds siteThresholds(java.util.List<String> blacklist) {
        return new SectSiteSelector.Thresholds(0.2, 24, 10, 12, 10, 2, 1, 10, 6, 0.6,
                SectSiteSelector.parseBlacklist(blacklist));
    }

    private static SyntheticTerrain flatTerrain(net.minecraft.core.Holder<Biome> biome, int y) {
        return new SyntheticTerrain((x, z) -> y, (x, z) -> y, biome);
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177042_ = 100
    )
    public static void sectSiteResolutionIsDeterministic(GameTestHelper helper) {
        net.minecraft.core.Holder<Biome> plains = biomeHolder(helper, Biomes.f_48202_);
        // 0~3 格的缓坡。
        SyntheticTerrain terrain = new SyntheticTerrain(
                (x, z) -> 70 + (Math.floorMod(x * 7 + z * 3, 13) - 6) / 2,
                (x, z) -> 70 + (Math.floorMod(x * 7 + z * 3, 13) - 6) / 2,
                plains);
        SectSiteSelector.Thresholds thresholds = siteThresholds(java.util.List.of());
        long seed = 90074380259701L;
        int accepted = 0;
        // 24 cells, 32 blocks apart along the diagonal, each resolved twice with identical inputs.
        // Every element of the result must match, not just the accept flag.
        for (int cell = 0; cell < 24; cell++) {
            long[] first = SectSettlementFeature.auditResolveCellSite(terrain, thresholds, seed, cell * 32, cell * 32, 1.0F, false);
            long[] second = SectSettlementFeature.auditResolveCellSite(terrain, thresholds, seed, cell * 32, cell * 32, 1.0F, false);
            helper.m_246336_(java.util.Arrays.equals(first, second),
                    "Site resolution must be deterministic for cell " + cell);
            // Index 0 is nonzero when a site is accepted and index 6 is the number of samples
            // used. The budget is only checked for accepted cells.
            if (first[0] != 0) {
                accepted++;
                long budget = SectSettlementFeature.siteSampleBudget(thresholds);
                helper.m_246336_(first[6] > 0 && first[6] <= budget,
                        "Sampling must stay inside the per-cell budget of " + budget + ", got " + first[6]);
            }
        }
        // 如果全军覆没的话，这条测试实际上没有覆盖到任何东西。
        helper.m_246336_(accepted > 0, "Gentle synthetic terrain must accept at least one site");
        helper.m_177412_();
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177042_ = 100
    )
    public static void sectSiteGateRejectsOpenWaterAndJaggedTerrain(GameTestHelper helper) {
        net.minecraft.core.Holder<Biome> plains = biomeHolder(helper, Biomes.f_48202_);
        long seed = 1441190084323300L;

        // 水面：地面比水面低得多，整格都是水。
        SyntheticTerrain sea = new SyntheticTerrain((x, z) -> 63, (x, z) -> 40, plains);
        long[] onSea = SectSettlementFeature.auditResolveCellSite(sea, siteThresholds(java.util.List.of()), seed, 0, 0, 1.0F, false);
        helper.m_246336_(onSea[0] == 0, "An open-sea cell must not generate a sect");
        helper.m_246336_(onSea[5] == SectSiteSelector.Reject.WATER.ordinal(),
                "An open-sea cell must be refused for water, got " + SectSiteSelector.Reject.values()[(int) onSea[5]]);

        // 配置项：1.0 才彻底关掉水面判定；0.99 时开阔海面仍要被某条水规则拒绝。
        double savedFraction = ModCommonConfig.sectMaxWaterFraction();
        long[] seaRestored;
        long[] seaStillRefused;
        try {
            ModCommonConfig.SECT_MAX_WATER_FRACTION.set(1.0D);
            SectSiteSelector.Thresholds seaAllowed = SectSettlementFeature.siteThresholdsForTest();
            helper.m_246336_(seaAllowed.waterGateDisabled(),
                    "sectMaxWaterFraction=1.0 must switch the water gate off entirely");
            seaRestored = SectSettlementFeature.auditResolveCellSite(
                    sea, seaAllowed, seed, 0, 0, 1.0F, false);

            ModCommonConfig.SECT_MAX_WATER_FRACTION.set(0.99D);
            SectSiteSelector.Thresholds nearlyAll = SectSettlementFeature.siteThresholdsForTest();
            helper.m_246336_(!nearlyAll.waterGateDisabled(),
                    "Only the very top of the range may bypass the per-building water rules");
            seaStillRefused = SectSettlementFeature.auditResolveCellSite(
                    sea, nearlyAll, seed, 0, 0, 1.0F, false);
        } finally {
            ModCommonConfig.SECT_MAX_WATER_FRACTION.set(savedFraction);
        }
        // Results captured under the changed config are checked only after it has been restored.
        helper.m_246336_(seaRestored[0] != 0,
                "sectMaxWaterFraction=1.0 must restore sea sects, got reject "
                        + SectSiteSelector.Reject.values()[(int) seaRestored[5]]);
        // At 0.99 either water rule may be the one that refuses. Only a non-water reason fails the
        // test.
        helper.m_246336_(seaStillRefused[0] == 0
                        && (seaStillRefused[5] == SectSiteSelector.Reject.WATER.ordinal()
                        || seaStillRefused[5] == SectSiteSelector.Reject.ANCHOR_WATER.ordinal()),
                "At 0.99 the open sea must still be refused by a water rule, got "
                        + SectSiteSelector.Reject.values()[(int) seaStillRefused[5]]);

        // 尖刺地貌：起伏过大，应因地形落差被拒。
        SyntheticTerrain spikes = new SyntheticTerrain(
                (x, z) -> 70 + Math.floorMod(x * 31 + z * 17, 97),
                (x, z) -> 70 + Math.floorMod(x * 31 + z * 17, 97),
                plains);
        long[] onSpikes = SectSettlementFeature.auditResolveCellSite(spikes, siteThresholds(java.util.List.of()), seed, 0, 0, 1.0F, false);
        helper.m_246336_(onSpikes[0] == 0, "A jagged spike field must not generate a sect");
        helper.m_246336_(onSpikes[5] == SectSiteSelector.Reject.SPREAD.ordinal(),
                "A jagged spike field must be refused for terrain spread, got "
                        + SectSiteSelector.Reject.values()[(int) onSpikes[5]]);
        helper.m_177412_();
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177042_ = 100
    )
    public static void sectSiteBiomeBlacklistIsConfigurableAndFailSafe(GameTestHelper helper) {
        long seed = 1441190084546788L;

        // 地形完全平整，只有群系是海洋。
        SyntheticTerrain oceanBiomeButFlatGround = flatTerrain(biomeHolder(helper, Biomes.f_48174_), 70);

        // 空黑名单不挡任何地方。
        long[] noBlacklist = SectSettlementFeature.auditResolveCellSite(
                oceanBiomeButFlatGround, siteThresholds(java.util.List.of()), seed, 0, 0, 1.0F, false);
        helper.m_246336_(noBlacklist[0] != 0,
                "An empty blacklist must not veto anything, got reject "
                        + SectSiteSelector.Reject.values()[(int) noBlacklist[5]]);

        // 普通群系 id 能挡。
        long[] byId = SectSettlementFeature.auditResolveCellSite(
                oceanBiomeButFlatGround, siteThresholds(java.util.List.of("minecraft:ocean")), seed, 0, 0, 1.0F, false);
        helper.m_246336_(byId[0] == 0 && byId[5] == SectSiteSelector.Reject.BIOME_BLACKLIST.ordinal(),
                "A plain biome id entry must veto that biome");

        // 群系标签也认。
        long[] byTag = SectSettlementFeature.auditResolveCellSite(
                oceanBiomeButFlatGround, siteThresholds(java.util.List.of("#minecraft:is_ocean")), seed, 0, 0, 1.0F, false);
        helper.m_246336_(byTag[0] == 0 && byTag[5] == SectSiteSelector.Reject.BIOME_BLACKLIST.ordinal(),
                "A biome tag entry must veto every biome in the tag");

        // 容错：空串和无效 id 只丢掉那一条，剩下的照样生效。
        java.util.List<SectSiteSelector.BiomeMatcher> malformed = SectSiteSelector.parseBlacklist(
                java.util.List.of("NOT A RESOURCE LOCATION", "", "#minecraft:is_ocean"));
        // Of the three entries only the ocean tag survives, so the size must be exactly 1.
        helper.m_246336_(malformed.size() == 1,
                "Malformed blacklist entries must be dropped, kept " + malformed.size());
        long[] withTypo = SectSettlementFeature.auditResolveCellSite(
                oceanBiomeButFlatGround, new SectSiteSelector.Thresholds(
                        0.20D, 24, 10, 12, 10, 2, 1, 10, 6, 0.60D, malformed),
                seed, 0, 0, 1.0F, false);
        helper.m_246336_(withTypo[0] == 0,
                "A typo must not disable the surviving blacklist entries");
        helper.m_177412_();
    }

}
