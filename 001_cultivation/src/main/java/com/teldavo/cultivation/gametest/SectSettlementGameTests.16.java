package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.item.SectTokenItem;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.util.SpellTerrainDestructionHelper;
import com.teldavo.cultivation.worldgen.SectSettlementFeature;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.WorldGenLevel;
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
     * Resolved once when the class initializes. If the method is renamed or its parameter list
     * changes, the IllegalStateException thrown during static initialization stops the whole
     * holder from loading, so every test in it fails, not just the cleanup tests.
     */
    private static final Method CLEAR_SECT_GROUNDS = findClearSectGroundsMethod();

    private static void setPlayerCultivation(ServerPlayer player, Realm realm, SubStage subStage) {
        CultivationCapability.get(player).ifPresent(cultivation -> {
            cultivation.setRealm(realm);
            cultivation.setSubStage(subStage);
        });
    }

    private static void prepareQiPeakNpc(SectSavedData data, String sectId, UUID memberId, double ageDays) {
        data.setMemberCultivationForGameTest(sectId, memberId, Realm.QI_REFINING, SubStage.PEAK);
        data.setMemberLifeForGameTest(sectId, memberId, ageDays, 0.99);
    }

    private static void addHeavenFoundationMaterialsToPersonal(SectSavedData data, String sectId, UUID memberId) {
        data.addMemberPersonalStackForGameTest(sectId, memberId, new ItemStack(ModItems.ZHUJI_DAN.get(), 9));
        data.addMemberPersonalStackForGameTest(sectId, memberId, new ItemStack(ModItems.DAO_FOUNDATION_FRUIT.get()));
        data.addMemberPersonalStackForGameTest(sectId, memberId, new ItemStack(ModItems.FOUNDATION_SECRET.get()));
    }

    private static void addHeavenFoundationMaterialsToWarehouse(SectSavedData data, String sectId) {
        data.addWarehouseStackForGameTest(sectId, new ItemStack(ModItems.ZHUJI_DAN.get(), 9));
        data.addWarehouseStackForGameTest(sectId, new ItemStack(ModItems.DAO_FOUNDATION_FRUIT.get()));
        data.addWarehouseStackForGameTest(sectId, new ItemStack(ModItems.FOUNDATION_SECRET.get()));
    }

    private static String nightMeditationDebug(WanderingCultivatorEntity npc,
                                               ServerLevel level,
                                               BlockPos foot,
                                               BlockPos head,
                                               BlockPos meditationAnchor) {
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

    private static void assertArrayCriticalBlockMarks(GameTestHelper helper, ServerLevel level, SectSavedData data,
                                                      SectSavedData.SectRecord sect, BlockPos pos, String label,
                                                      int offsetIndex) {
        // The guard is shifted by -2 - offsetIndex on x, and the saboteur by +0.5 + offsetIndex on
        // x and +5.5 on z. Calls with different offsetIndex values therefore keep their entities
        // apart, e.g. index 1 puts the guard at x-3 and the saboteur at x+1.5.
        WanderingCultivatorEntity guard = createSectNpc(helper, level, data, sect, SectRole.GUARD_DISCIPLE,
                pos.m_7918_(-2 - offsetIndex, 0, 0));
        Zombie saboteur = EntityType.f_20501_.m_20615_(level);
        helper.m_246336_(saboteur != null, "Expected " + label + " saboteur entity to be creatable");
        saboteur.m_7678_(pos.m_123341_() + 0.5 + offsetIndex, pos.m_123342_(), pos.m_123343_() + 5.5, 0.0f, 0.0f);
        level.m_7967_(saboteur);
        // The owner lookup is given the block state currently at pos, so it has to run before
        // setBlock replaces that block. The guard is spawned earlier for the same reason, so it
        // already exists when the alert fires.
        SectSavedData.SectRecord owner = data.findSectByArrayBlock(pos, level.m_8055_(pos));
        helper.m_246336_(owner != null && owner.id.equals(sect.id),
                "Generated " + label + " should be recognized by sect data before destruction");
        boolean changed = SpellTerrainDestructionHelper.setBlock(level, pos, Blocks.f_50016_.m_49966_(), 2, saboteur);
        helper.m_246336_(changed, "Spell terrain helper should destroy generated " + label);
        helper.m_246336_(data.isEnemyOfSect(sect.id, saboteur),
                "Destroying generated " + label + " should mark the saboteur as a sect enemy");
        // This compares by reference, so the guard must hold this exact saboteur instance.
        helper.m_246336_(guard.m_5448_() == saboteur, "Destroying generated " + label + " should alert guard disciples");
    }

    private static ServerPlayer createDebugPlayer(ServerLevel level, BlockPos pos, String name) {
        // The profile UUID is derived only from the name, so the same name always yields the same
        // id. Two debug players with one name share an identity.
        ServerPlayer player = FakePlayerFactory.get(level,
                new GameProfile(UUID.nameUUIDFromBytes(("teldavo-s4-debug:" + name)
                        .getBytes(StandardCharsets.UTF_8)), name));
        player.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.0f, 0.0f);
        return player;
    }

    private static void completeTerminalSectDeath(GameTestHelper helper, WanderingCultivatorEntity npc, String label) {
        helper.m_246336_(npc != null && npc.isTerminalSectPerformanceActive(),
                label + " must start the direct terminal performance");
        // The loop is capped at 65 ticks, five more than the 60-tick limit named in the failure
        // message. It exits early once the removal check turns true, and the assertion below
        // reuses that same check.
        for (int tick = 0; tick < 65 && !npc.m_213877_(); tick++) {
            npc.m_8107_();
        }
        // When the entity's level is not a ServerLevel, data is null and the message reports
        // member and journey as false.
        SectSavedData data = npc.m_9236_() instanceof ServerLevel level ? SectSavedData.get(level) : null;
        helper.m_246336_(npc.m_213877_(), label + " must commit after its bounded 60-tick performance ["
                + "active=" + npc.isTerminalSectPerformanceActive()
                + ", member=" + (data != null && data.hasMemberForGameTest(npc.getSectId(), npc.m_20148_()))
                + ", journey=" + (data != null && data.memberOnExpeditionForGameTest(npc.getSectId(), npc.m_20148_()))
                + ", pos=" + npc.m_20182_()
                + ", delta=" + npc.m_20184_()
                + ", " + npc.sectPerformanceDebugForGameTest() + "]");
    }

    private static void prepareNpcPerformanceCell(ServerLevel level, BlockPos pos) {
        int surfaceY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos.m_123341_(), pos.m_123343_());
        // Clearing starts at pos's own y and runs inclusive to max(y + 12, surface + 2). For
        // example, y 64 with surface 70 clears 64..76, and with surface 80 it clears 64..82.
        int maxClearY = Math.max(pos.m_123342_() + 12, surfaceY + 2);
        for (int y = pos.m_123342_(); y <= maxClearY; ++y) {
            level.m_7731_(new BlockPos(pos.m_123341_(), y, pos.m_123343_()), Blocks.f_50016_.m_49966_(), 3);
        }
        // This runs after the loop, which never touches the y below pos, so the footing is not
        // overwritten.
        level.m_7731_(pos.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
    }

    private static WanderingCultivatorEntity createSectNpc(GameTestHelper helper, ServerLevel level, SectSavedData data,
                                                           SectSavedData.SectRecord sect, SectRole role, BlockPos pos) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        helper.m_246336_(npc != null, "Expected sect NPC entity to be creatable");
        npc.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.0f, 0.0f);
        npc.assignSectMembership(sect.id, sect.name, role, pos, null, null, null, false);
        if (role == SectRole.GUARD_DISCIPLE) {
            prepareArrayAlertGuardForGameTest(npc);
        }
        // Setup order is membership first, then guard realm, then this call, then spawn, and sect
        // data registration last, after the entity is in the level.
        npc.m_21530_();
        level.m_7967_(npc);
        data.registerNpcMember(npc, sect.id, role, pos, null, null, null);
        return npc;
    }

    private static WanderingCultivatorEntity createRecordedSectNpc(GameTestHelper helper, ServerLevel level,
                                                                   SectSavedData data,
                                                                   SectSavedData.SectRecord sect,
                                                                   SectRole role, BlockPos pos) {
        // Unlike createSectNpc, this NPC is only registered in sect data. It is never added to the
        // level and never gets the guard realm.
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        helper.m_246336_(npc != null, "Expected recorded sect NPC entity to be creatable");
        npc.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.0f, 0.0f);
        npc.assignSectMembership(sect.id, sect.name, role, pos, null, null, null, false);
        data.registerNpcMember(npc, sect.id, role, pos, null, null, null);
        return npc;
    }

    /**
     * Only guards built by createSectNpc reach this.
     */
    private static void prepareArrayAlertGuardForGameTest(WanderingCultivatorEntity guard) {
        guard.setRealmForGameTest(Realm.SOUL_FORMATION);
    }

    private static WanderingCultivatorEntity loadNpcWithGenderAndSkin(GameTestHelper helper, int gender, int skinVariant) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(helper.m_177100_());
        helper.m_246336_(npc != null, "Expected NPC entity to be creatable for gender/skin regression");
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("gender", gender);
        tag.m_128405_("skinVariant", skinVariant);
        // Only gender and skinVariant are present in the tag, so every other field loads from an
        // otherwise empty tag.
        npc.m_20258_(tag);
        return npc;
    }

    /**
     * Counts are summed across all slots, so split stacks add up. The result is 0 when the item is
     * absent.
     */
    private static int countItem(WanderingCultivatorEntity npc, Item item) {
        int count = 0;
        for (int i = 0; i < npc.m_35311_().m_6643_(); ++i) {
            ItemStack stack = npc.m_35311_().m_8020_(i);
            if (stack.m_150930_(item)) {
                count += stack.m_41613_();
            }
        }
        return count;
    }

    private static int countItem(ServerPlayer player, Item item) {
        int count = 0;
        for (int i = 0; i < player.m_150109_().m_6643_(); ++i) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (stack.m_150930_(item)) {
                count += stack.m_41613_();
            }
        }
        return count;
    }

    /**
     * Returns the first slot holding a matching stack with at least the requested count. It
     * returns -1 when no single slot does, such as when the added items were spread over several
     * partial stacks.
     */
    private static int addToPlayerAndFindSlot(ServerPlayer player, ItemStack stack) {
        player.m_150109_().m_36054_(stack.m_41777_());
        player.m_150109_().m_6596_();
        for (int i = 0; i < player.m_150109_().m_6643_(); ++i) {
            ItemStack slot = player.m_150109_().m_8020_(i);
            if (!slot.m_41619_() && ItemStack.m_150942_(slot, stack) && slot.m_41613_() >= stack.m_41613_()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * All three conditions must hold on one stack: linked to this core, not temporarily linked,
     * and usable by this player.
     */
    private static boolean inventoryHasPersonalTokenForCore(ServerPlayer player, ServerLevel level, BlockPos corePos) {
        for (int i = 0; i < player.m_150109_().m_6643_(); ++i) {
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
        for (int i = 0; i < player.m_150109_().m_6643_(); ++i) {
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

    /**
     * The maze flag radius is two less than the protection radius, e.g. 10 gives 8. The insertion
     * order keeps the protection flag first. If both positions are equal, the second put wins and
     * only the maze radius remains.
     */
    private static Map<BlockPos, Integer> generatedFlagRadii(BlockPos protectionFlagPos, BlockPos mazeFlagPos, int protectionRadius) {
        Map<BlockPos, Integer> radii = new LinkedHashMap<>();
        radii.put(protectionFlagPos, protectionRadius);
        radii.put(mazeFlagPos, protectionRadius - 2);
        return radii;
    }

    /**
     * Compares each entry's "p" value, the key pendingShellJobImage writes for the packed
     * position.
     */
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
     * Starts from the core's own saved tag and then forces metadata version 4, a single pending
     * removal and the given job id. When restoreState is null or fails the m_60795_ check, the
     * states list is removed, leaving a pending removal with nothing to restore.
     */
    private static CompoundTag pendingShellJobImage(FormationCorePlateBlockEntity core, UUID jobId,
                                                    BlockPos target, BlockState restoreState) {
        CompoundTag image = core.m_187480_();
        image.m_128405_("shellMetadataVersion", 4);
        image.m_128388_("pendingShellRemovals", new long[]{target.m_121878_()});
        image.m_128362_("pendingShellRemovalJob", jobId);
        if (restoreState == null || restoreState.m_60795_()) {
            image.m_128473_("pendingShellRemovalStates");
            return image;
        }
        ListTag states = new ListTag();
        CompoundTag state = new CompoundTag();
        state.m_128356_("p", target.m_121878_());
        state.m_128365_("s", NbtUtils.m_129202_(restoreState));
        states.add(state);
        image.m_128365_("pendingShellRemovalStates", states);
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
     * The first chunk containing the position decides the result. A missing mode byte reads as 0,
     * and -1 means the position is in no chunk.
     */
    private static int maintenanceModeFor(CompoundTag savedData, long packed) {
        // 10 is the compound tag type id
        ListTag chunks = savedData.m_128437_("Chunks", 10);
        for (int chunkIndex = 0; chunkIndex < chunks.size(); ++chunkIndex) {
            CompoundTag chunk = chunks.m_128728_(chunkIndex);
            long[] positions = chunk.m_128467_("Positions");
            byte[] modes = chunk.m_128463_("Modes");
            for (int positionIndex = 0; positionIndex < positions.length; ++positionIndex) {
                if (positions[positionIndex] == packed) {
                    return positionIndex < modes.length ? modes[positionIndex] : 0;
                }
            }
        }
        return -1;
    }

    /**
     * Only the first chunk listing the position is examined. A result of 0 covers both a position
     * with no source row and a position found in no chunk.
     */
    private static int maintenanceSourceCountFor(CompoundTag savedData, long packed) {
        ListTag chunks = savedData.m_128437_("Chunks", 10);
        for (int chunkIndex = 0; chunkIndex < chunks.size(); ++chunkIndex) {
            CompoundTag chunk = chunks.m_128728_(chunkIndex);
            long[] positions = chunk.m_128467_("Positions");
            int positionIndex = -1;
            for (int i = 0; i < positions.length; ++i) {
                if (positions[i] == packed) {
                    positionIndex = i;
                    break;
                }
            }
            if (positionIndex < 0) {
                continue;
            }
            ListTag sourceRows = chunk.m_128437_("SourceRows", 10);
            for (int sourceRowIndex = 0; sourceRowIndex < sourceRows.size(); ++sourceRowIndex) {
                CompoundTag sourceRow = sourceRows.m_128728_(sourceRowIndex);
                if (sourceRow.m_128451_("Index") == positionIndex) {
                    return sourceRow.m_128467_("CorePositions").length;
                }
            }
            return 0;
        }
        return 0;
    }

    private static void placeSupported(ServerLevel level, BlockPos pos, BlockState state) {
        // The support goes in first so the block placed above it already has something beneath it.
        level.m_7731_(pos.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
        level.m_7731_(pos, state, 2);
    }

    // The feature's clearSectGrounds is not public, so tests reach it through reflection.
    private static Method findClearSectGroundsMethod() {
        try {
            Method method = SectSettlementFeature.class.getDeclaredMethod("clearSectGrounds", WorldGenLevel.class,
                    BlockPos.class, int.class, BoundingBox.class, Set.class);
            method.setAccessible(true);
            return method;
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException("Cannot find SectSettlementFeature.clearSectGrounds", e);
        }
    }

    /**
     * The method is invoked with a null receiver, so it must stay static.
     * InvocationTargetException is unwrapped so that runtime exceptions and errors from the
     * cleanup, including failed assertions, surface unchanged; only checked causes are wrapped.
     */
    private static boolean invokeClearSectGrounds(ServerLevel level, BlockPos center, int radius,
                                                  BoundingBox bounds, Set<Long> protectedFootprint) {
        try {
            return (boolean) CLEAR_SECT_GROUNDS.invoke(null, level, center, radius, bounds, protectedFootprint);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot access SectSettlementFeature.clearSectGrounds", e);
        } catch (InvocationTargetException e) {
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
        for (int x = bounds.m_162395_(); x <= bounds.m_162399_(); ++x) {
            for (int z = bounds.m_162398_(); z <= bounds.m_162401_(); ++z) {
                // The clear height per column is min(one below level.m_151558_(), max(groundY +
                // 24, existing top)). With groundY 64, an existing top of 100 clears 65..100,
                // while a top of 70 still clears 65..88.
                int existingTopY = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, x, z) - 1;
                int boundedClearTop = Math.min(level.m_151558_() - 1,
                        Math.max(groundY + 24, existingTopY));
                // Two layers are written at groundY - 1 and groundY before the air above is
                // cleared.
                level.m_7731_(pos.m_122178_(x, groundY - 1, z), Blocks.f_50493_.m_49966_(), 2);
                level.m_7731_(pos.m_122178_(x, groundY, z), Blocks.f_50440_.m_49966_(), 2);
                for (int y = groundY + 1; y <= boundedClearTop; ++y) {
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

    // Packs x into the high 32 bits and z into the low 32 bits.
    private static long packXZ(int x, int z) {
        // Masking z stops a negative z from sign-extending into x's bits, so the XOR acts as an
        // OR. For example, x 1 and z -1 give 0x00000001FFFFFFFF.
        return ((long) x << 32) ^ ((long) z & 0xffffffffL);
    }

}
