package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.SoulReaperOrderHandler;
import com.teldavo.cultivation.item.SectTokenItem;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.util.SpellTerrainDestructionHelper;
import com.teldavo.cultivation.worldgen.SectSettlementFeature;
import com.teldavo.cultivation.worldgen.SectSiteSelector;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;
import java.util.function.IntBinaryOperator;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SectSettlementGameTests {

    /**
     * Resolved once when the class loads. If the method's name or parameter list changes, the
     * IllegalStateException fails class initialisation, so every test in this holder fails, not
     * only the cleanup tests.
     */
    private static final Method CLEAR_SECT_GROUNDS = findClearSectGroundsMethod();

    /**
     * Registers again after the realm change so the sect record picks up the new realm. Calling
     * these in the other order would record the old realm.
     */
    private static void setNpcRealmAndRefresh(
            SectSavedData data,
            SectSavedData.SectRecord sect,
            WanderingCultivatorEntity npc,
            com.teldavo.cultivation.cultivation.sect.SectRole role,
            BlockPos pos,
            Realm realm) {
        npc.setRealmForGameTest(realm);
        data.registerNpcMember(npc, sect.id, role, pos, null, null, null);
    }

    private static void setPlayerCultivation(net.minecraft.server.level.ServerPlayer player, Realm realm,
            SubStage subStage) {
        CultivationCapability.get(player).ifPresent(cultivation -> {
            cultivation.setRealm(realm);
            cultivation.setSubStage(subStage);
        });
    }

    private static void prepareQiPeakNpc(SectSavedData data, String sectId, java.util.UUID memberId, double ageDays) {
        data.setMemberCultivationForGameTest(
                sectId,
                memberId,
                Realm.QI_REFINING,
                SubStage.PEAK);
        data.setMemberLifeForGameTest(sectId, memberId, ageDays, 0.99);
    }

    /**
     * Nine of the first item plus one each of the others. The warehouse variant below adds the
     * same set.
     */
    private static void addHeavenFoundationMaterialsToPersonal(SectSavedData data, String sectId, java.util.UUID memberId) {
        data.addMemberPersonalStackForGameTest(sectId, memberId, new ItemStack(ModItems.ZHUJI_DAN.get(), 9));
        data.addMemberPersonalStackForGameTest(sectId, memberId, new ItemStack(ModItems.DAO_FOUNDATION_FRUIT.get()));
        data.addMemberPersonalStackForGameTest(sectId, memberId, new ItemStack(ModItems.FOUNDATION_SECRET.get()));
    }

    private static void addHeavenFoundationMaterialsToWarehouse(SectSavedData data, String sectId) {
        data.addWarehouseStackForGameTest(sectId, new ItemStack(ModItems.ZHUJI_DAN.get(), 9));
        data.addWarehouseStackForGameTest(sectId, new ItemStack(ModItems.DAO_FOUNDATION_FRUIT.get()));
        data.addWarehouseStackForGameTest(sectId, new ItemStack(ModItems.FOUNDATION_SECRET.get()));
    }

    private static String nightMeditationDebug(WanderingCultivatorEntity npc, ServerLevel level,
            BlockPos foot, BlockPos head, BlockPos meditationAnchor) {
        // Modulo 24000 reduces the total time to the time of day within one day cycle.
        return "time=" + (level.m_46468_() % 24000L)
                + ", sectId=" + npc.getSectId()
                + ", role=" + npc.getSectRole()
                + ", target=" + npc.m_5448_()
                + ", tradingFreeze=" + npc.isTradingFreeze()
                + ", activity=" + npc.getSectDailyActivity()
                + ", pos=" + npc.m_20182_()
                + ", delta=" + npc.m_20184_()
                + ", navigationDone=" + npc.m_21573_().m_26571_()
                + ", sleepingPos=" + npc.m_21257_().orElse(null)
                + ", meditationAnchor=" + meditationAnchor
                + ", footState=" + level.m_8055_(foot)
                + ", headState=" + level.m_8055_(head);
    }

    /**
     * offsetIndex moves both the guard and the saboteur, so repeated calls near the same spot do
     * not stack entities.
     */
    private static void assertArrayCriticalBlockMarks(GameTestHelper helper, ServerLevel level,
            SectSavedData data, SectSavedData.SectRecord sect, BlockPos pos, String label, int offsetIndex) {
        WanderingCultivatorEntity guard = createSectNpc(helper, level, data, sect,
                SectRole.GUARD_DISCIPLE, pos.m_7918_(-2 - offsetIndex, 0, 0));
        Zombie saboteur = EntityType.f_20501_.m_20615_(level);
        helper.m_246336_(saboteur != null, "Expected " + label + " saboteur entity to be creatable");
        saboteur.m_7678_(pos.m_123341_() + 0.5 + offsetIndex, pos.m_123342_(), pos.m_123343_() + 5.5, 0.0F, 0.0F);
        level.m_7967_(saboteur);

        // Checked before the block is destroyed, because the lookup takes the current block state.
        SectSavedData.SectRecord owner = data.findSectByArrayBlock(pos, level.m_8055_(pos));
        helper.m_246336_(owner != null && owner.id.equals(sect.id),
                "Generated " + label + " should be recognized by sect data before destruction");

        // The saboteur is passed as the cause. Both the enemy mark and the guard's target below
        // depend on it.
        boolean changed = SpellTerrainDestructionHelper.setBlock(level, pos, Blocks.f_50016_.m_49966_(), 2, saboteur);
        helper.m_246336_(changed, "Spell terrain helper should destroy generated " + label);
        helper.m_246336_(data.isEnemyOfSect(sect.id, saboteur),
                "Destroying generated " + label + " should mark the saboteur as a sect enemy");
        helper.m_246336_(guard.m_5448_() == saboteur,
                "Destroying generated " + label + " should alert guard disciples");
    }

    private static net.minecraft.server.level.ServerPlayer createDebugPlayer(ServerLevel level, BlockPos pos, String name) {
        // The UUID comes only from the name, so the same name gives the same profile on every run.
        net.minecraft.server.level.ServerPlayer player = FakePlayerFactory.get(
                level,
                new GameProfile(UUID.nameUUIDFromBytes(("teldavo-s4-debug:" + name).getBytes(StandardCharsets.UTF_8)), name));
        player.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.0F, 0.0F);
        return player;
    }

    private static void completeTerminalSectDeath(
            GameTestHelper helper, WanderingCultivatorEntity npc, String label) {
        // The loop below dereferences npc, so this assertion has to stop the test on null.
        helper.m_246336_(
                npc != null && npc.isTerminalSectPerformanceActive(),
                label + " must start the direct terminal performance");
        // Ticks the NPC directly and stops early once it is removed. 65 leaves a margin over the
        // 60-tick performance named in the message.
        for (int tick = 0; tick < 65 && !npc.m_213877_(); tick++) {
            npc.m_8107_();
        }
        // data is null when the entity is not in a server level. The diagnostics then report false
        // for member and journey.
        SectSavedData data = npc.m_9236_() instanceof ServerLevel level
                ? SectSavedData.get(level)
                : null;
        // The flush has to succeed before the pending receipt is reconciled. Reversing the order
        // would reconcile against authority that was not yet persisted.
        if (data != null && npc.isAwaitingDeathReceiptReconcile()) {
            helper.m_246336_(
                    data.flushForGameTest(npc.m_20194_()),
                    label + " must durably flush the deferred sect authority");
            SoulReaperOrderHandler.reconcilePendingDeathReceipt(
                    (ServerLevel) npc.m_9236_(), npc);
        }
        helper.m_246336_(npc.m_213877_(),
                label + " must commit after its bounded 60-tick performance ["
                        + "active=" + npc.isTerminalSectPerformanceActive()
                        + ", member=" + (data != null
                                && data.hasMemberForGameTest(npc.getSectId(), npc.m_20148_()))
                        + ", journey=" + (data != null
                                && data.memberOnExpeditionForGameTest(npc.getSectId(), npc.m_20148_()))
                        + ", pos=" + npc.m_20182_()
                        + ", delta=" + npc.m_20184_()
                        + ", " + npc.sectPerformanceDebugForGameTest() + "]");
    }

    private static void prepareNpcPerformanceCell(ServerLevel level, BlockPos pos) {
        // Clears from the NPC's foot height up to 12 above it or 2 above the surface, whichever is
        // higher. This leaves an open column even where terrain rises above pos.
        int surfaceY = level.m_6924_(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos.m_123341_(), pos.m_123343_());
        int maxClearY = Math.max(pos.m_123342_() + 12, surfaceY + 2);
        for (int y = pos.m_123342_(); y <= maxClearY; y++) {
            level.m_7731_(
                    new BlockPos(pos.m_123341_(), y, pos.m_123343_()),
                    Blocks.f_50016_.m_49966_(), 3);
        }
        // Placed after clearing so the column loop never overwrites it. Clearing starts at pos, so
        // the block below is untouched.
        level.m_7731_(pos.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
    }

    /**
     * Guards are raised before spawning and registration, so both see the raised realm. The NPC is
     * spawned into the level and marked persistent.
     */
    private static WanderingCultivatorEntity createSectNpc(
            GameTestHelper helper,
            ServerLevel level,
            SectSavedData data,
            SectSavedData.SectRecord sect,
            SectRole role,
            BlockPos pos) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        helper.m_246336_(npc != null, "Expected sect NPC entity to be creatable");
        npc.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.0F, 0.0F);
        npc.assignSectMembership(sect.id, sect.name, role, pos, null, null, null, false);
        if (role == SectRole.GUARD_DISCIPLE) {
            prepareArrayAlertGuardForGameTest(npc);
        }
        npc.m_21530_();
        level.m_7967_(npc);
        data.registerNpcMember(npc, sect.id, role, pos, null, null, null);
        return npc;
    }

    /**
     * Unlike createSectNpc, this never adds the NPC to the level or raises guards. Only the
     * entity's membership and the sect record exist.
     */
    private static WanderingCultivatorEntity createRecordedSectNpc(
            GameTestHelper helper,
            ServerLevel level,
            SectSavedData data,
            SectSavedData.SectRecord sect,
            SectRole role,
            BlockPos pos) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        helper.m_246336_(npc != null, "Expected recorded sect NPC entity to be creatable");
        npc.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.0F, 0.0F);
        npc.assignSectMembership(sect.id, sect.name, role, pos, null, null, null, false);
        data.registerNpcMember(npc, sect.id, role, pos, null, null, null);
        return npc;
    }

    private static void prepareArrayAlertGuardForGameTest(WanderingCultivatorEntity guard) {
        guard.setRealmForGameTest(Realm.SOUL_FORMATION);
    }

    /**
     * The tag carries only gender and skinVariant. Every other field is whatever loading an
     * otherwise empty tag leaves.
     */
    private static WanderingCultivatorEntity loadNpcWithGenderAndSkin(GameTestHelper helper, int gender, int skinVariant) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(helper.m_177100_());
        helper.m_246336_(npc != null, "Expected NPC entity to be creatable for gender/skin regression");
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("gender", gender);
        tag.m_128405_("skinVariant", skinVariant);
        npc.m_20258_(tag);
        return npc;
    }

    private static int countItem(WanderingCultivatorEntity npc, net.minecraft.world.item.Item item) {
        int count = 0;
        for (int i = 0; i < npc.m_35311_().m_6643_(); i++) {
            ItemStack stack = npc.m_35311_().m_8020_(i);
            if (stack.m_150930_(item)) count += stack.m_41613_();
        }
        return count;
    }

    private static int countItem(net.minecraft.server.level.ServerPlayer player, net.minecraft.world.item.Item item) {
        int count = 0;
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (stack.m_150930_(item)) count += stack.m_41613_();
        }
        return count;
    }

    /**
     * The returned slot is the first one matching item and tags with at least the stack's count.
     * That can be a pre-existing slot rather than the one just filled. Returns -1 if none
     * qualifies.
     */
    private static int addToPlayerAndFindSlot(net.minecraft.server.level.ServerPlayer player, ItemStack stack) {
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

    /**
     * Only a permanent token linked to this core and usable by this player counts. Temporary links
     * are ignored.
     */
    private static boolean inventoryHasPersonalTokenForCore(
            net.minecraft.server.level.ServerPlayer player, ServerLevel level, BlockPos corePos) {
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

    private static boolean inventoryHasPendingOriginToken(
            net.minecraft.server.level.ServerPlayer player, String placeholderSectId) {
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            if (SectTokenItem.isPendingOriginToken(
                    player.m_150109_().m_8020_(i), placeholderSectId)) {
                return true;
            }
        }
        return false;
    }

    private static void placeArrayTestBlocks(ServerLevel level, BlockPos corePos, BlockPos spiritCorePos,
            BlockPos protectionFlagPos, BlockPos mazeFlagPos, BlockPos secondSpiritCorePos) {
        placeSupported(level, corePos, ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_());
        placeSupported(level, spiritCorePos, ModBlocks.IMMORTAL_SPIRIT_VEIN_CORE.get().m_49966_());
        placeSupported(level, protectionFlagPos, ModBlocks.IMMORTAL_SECT_PROTECTION_FLAG.get().m_49966_());
        placeSupported(level, mazeFlagPos, ModBlocks.IMMORTAL_MAZE_FLAG.get().m_49966_());
        placeSupported(level, secondSpiritCorePos, ModBlocks.IMMORTAL_SPIRIT_VEIN_CORE.get().m_49966_());
    }

    /**
     * The maze flag radius is always two less than the protection radius, e.g. 12 gives 10.
     * Insertion order puts the protection flag first.
     */
    private static java.util.Map<BlockPos, Integer> generatedFlagRadii(
            BlockPos protectionFlagPos, BlockPos mazeFlagPos, int protectionRadius) {
        java.util.Map<BlockPos, Integer> radii = new java.util.LinkedHashMap<>();
        radii.put(protectionFlagPos, protectionRadius);
        radii.put(mazeFlagPos, protectionRadius - 2);
        return radii;
    }

    private static boolean containsShellState(ListTag states, BlockPos pos) {
        long packed = pos.m_121878_();
        for (int i = 0; i < states.size(); i++) {
            if (states.m_128728_(i).m_128454_("p") == packed) return true;
        }
        return false;
    }

    /**
     * Starts from the core's own tag and overlays a single pending removal at metadata version 4.
     */
    private static CompoundTag pendingShellJobImage(
            FormationCorePlateBlockEntity core, UUID jobId, BlockPos target, BlockState restoreState) {
        CompoundTag image = core.m_187480_();
        image.m_128405_("shellMetadataVersion", 4);
        image.m_128388_("pendingShellRemovals", new long[] { target.m_121878_() });
        image.m_128362_("pendingShellRemovalJob", jobId);
        // Air or null means there is nothing to restore. The states key is then removed so no
        // entry from the core's own tag survives.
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
        for (long position : positions) if (position == packed) return true;
        return false;
    }

    /**
     * Returns -1 when no chunk lists the position. Returns 0 when the position is listed but Modes
     * is shorter than Positions. The first match wins.
     */
    private static int maintenanceModeFor(CompoundTag savedData, long packed) {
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
     * The first chunk that lists the position decides the result, even when it has no matching
     * source row (0). A missing position also yields 0, so 0 cannot tell "absent" from "no
     * sources".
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
            if (positionIndex < 0) continue;
            ListTag sourceRows = chunk.m_128437_("SourceRows", 10);
            for (int sourceRowIndex = 0; sourceRowIndex < sourceRows.size(); sourceRowIndex++) {
                CompoundTag sourceRow = sourceRows.m_128728_(sourceRowIndex);
                // Index refers to the position's slot within this chunk's Positions array, not a
                // global index.
                if (sourceRow.m_128451_("Index") == positionIndex) {
                    return sourceRow.m_128467_("CorePositions").length;
                }
            }
            return 0;
        }
        return 0;
    }

    /**
     * The support is placed first so the block above it has something under it when it is set.
     */
    private static void placeSupported(ServerLevel level, BlockPos pos, BlockState state) {
        level.m_7731_(pos.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
        level.m_7731_(pos, state, 2);
    }

    /**
     * The parameter types must match the declaration exactly, including primitive int and raw Set.
     * A boxed Integer or a concrete set type would not be found.
     */
    private static Method findClearSectGroundsMethod() {
        try {
            Method method = SectSettlementFeature.class.getDeclaredMethod(
                    "clearSectGrounds",
                    WorldGenLevel.class,
                    BlockPos.class,
                    int.class,
                    BoundingBox.class,
                    Set.class);
            method.setAccessible(true);
            return method;
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException("Cannot find SectSettlementFeature.clearSectGrounds", e);
        }
    }

    private static boolean invokeClearSectGrounds(
            ServerLevel level,
            BlockPos center,
            int radius,
            BoundingBox bounds,
            Set<Long> protectedFootprint) {
        // The receiver is null, so the target must stay static.
        try {
            return (boolean) CLEAR_SECT_GROUNDS.invoke(
                    null, level, center, radius, bounds, protectedFootprint);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot access SectSettlementFeature.clearSectGrounds", e);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException runtimeException) throw runtimeException;
            if (cause instanceof Error error) throw error;
            throw new IllegalStateException("Sect grounds cleanup test failed", cause);
        }
    }

    private static void prepareFlatGround(ServerLevel level, BoundingBox bounds, int groundY) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = bounds.m_162395_(); x <= bounds.m_162399_(); x++) {
            for (int z = bounds.m_162398_(); z <= bounds.m_162401_(); z++) {
                // The heightmap gives the y above the top block, hence the -1.
                int existingTopY = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, x, z) - 1;
                // Clears to whichever is higher, the existing top or 24 above ground, capped below
                // the build limit. With groundY=64 and top=100, air goes to 65..100. With top=70,
                // it goes to 65..88.
                int boundedClearTop = Math.min(level.m_151558_() - 1, Math.max(groundY + 24, existingTopY));
                level.m_7731_(pos.m_122178_(x, groundY - 1, z), Blocks.f_50493_.m_49966_(), 2);
                level.m_7731_(pos.m_122178_(x, groundY, z), Blocks.f_50440_.m_49966_(), 2);
                for (int y = groundY + 1; y <= boundedClearTop; y++) {
                    level.m_7731_(pos.m_122178_(x, y, z), Blocks.f_50016_.m_49966_(), 2);
                }
            }
        }
    }

    private static void set(ServerLevel level, int x, int y, int z, Block block) {
        level.m_7731_(new BlockPos(x, y, z), block.m_49966_(), 2);
    }

    private static void assertAir(GameTestHelper helper, ServerLevel level, int x, int y, int z, String label) {
        helper.m_246336_(level.m_8055_(new BlockPos(x, y, z)).m_60795_(), "Expected " + label + " to be cleared");
    }

    private static long packXZ(int x, int z) {
        // x fills the high 32 bits and z the low 32 bits. The mask stops a negative z from
        // sign-extending over x. For example, x=1, z=-1 gives 0x1_FFFFFFFF.
        return (((long) x) << 32) ^ (z & 0xffffffffL);
    }

    /**
     * Uses a fixed build range of -64 to 320 and a single biome everywhere. Only WORLD_SURFACE_WG
     * reads surface. Every other heightmap type reads floor.
     */
    private record SyntheticTerrain(
            IntBinaryOperator surface,
            IntBinaryOperator floor,
            Holder<Biome> biome)
            implements SectSiteSelector.TerrainSampler {
        @Override
        public int minBuildHeight() {
            return -64;
        }

        @Override
        public int maxBuildHeight() {
            return 320;
        }

        @Override
        public int rawBaseHeight(int x, int z, Heightmap.Types heightmap) {
            return heightmap == Heightmap.Types.WORLD_SURFACE_WG
                    ? surface.applyAsInt(x, z)
                    : floor.applyAsInt(x, z);
        }

        @Override
        public Holder<Biome> noiseBiome(int x, int z) {
            return biome;
        }
    }
}
