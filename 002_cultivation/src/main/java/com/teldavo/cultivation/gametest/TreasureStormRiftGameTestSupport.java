/*
 * Sets up, checks and tears down a game-test fixture that confirms a storm-rift sword ability
 * leaves terrain, a container's contents and a loose item entity unchanged under a chosen pair of
 * player and global terrain flags. prepareStormTerrainFixture clears earlier fixture entities,
 * spawns an owner and four tagged cows, records both flags, equips the sword and captures a
 * StormTerrainSnapshot. Each case then calls configureStormTerrainCase, activateStormTerrainCase
 * and assertStormTerrainUnchanged, and StormTerrainFixture.cleanup restores the flags and discards
 * the spawned entities. The global flag lives in shared config, so cleanup must follow every case.
 * stormVisualDecodeRejected separately builds a visual packet payload by hand and reports whether
 * decoding rejects it.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.config.ModCommonConfig;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.equipment.TreasureAbility;
import com.teldavo.cultivation.cultivation.equipment.TreasureAbilityService;
import com.teldavo.cultivation.network.StormRiftVisualPacket;
import com.teldavo.cultivation.registry.ModItems;

import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class TreasureStormRiftGameTestSupport {
    /**
     * Holds only static helpers and nested records, so it is never instantiated.
     */
    private TreasureStormRiftGameTestSupport() {
    }

    static StormTerrainFixture prepareStormTerrainFixture(GameTestHelper helper) {
        // The purge runs first so that item entities left from earlier runs are gone before the
        // snapshot collects item IDs.
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        TreasureDualAbilityGameTests.prepareSupportedAirCorridor(helper, level, 3, 19, 4, 8);
        ServerPlayer owner = TreasureDualAbilityGameTests.player(helper, level, "storm-hunt-no-terrain");
        GameTestEntityIsolationHooks.markFixture(helper, owner, "teldavo_gametest:storm_hunt_terrain_player");
        Cow[] targets = new Cow[]{
                TreasureDualAbilityGameTests.highHealthCow(helper, level, new BlockPos(8, 3, 6),
                        "teldavo_gametest:storm_hunt_terrain_1"),
                TreasureDualAbilityGameTests.highHealthCow(helper, level, new BlockPos(11, 3, 6),
                        "teldavo_gametest:storm_hunt_terrain_2"),
                TreasureDualAbilityGameTests.highHealthCow(helper, level, new BlockPos(14, 3, 6),
                        "teldavo_gametest:storm_hunt_terrain_3"),
                TreasureDualAbilityGameTests.highHealthCow(helper, level, new BlockPos(17, 3, 6),
                        "teldavo_gametest:storm_hunt_terrain_4")
        };
        CultivationData data = TreasureDualAbilityGameTests.prepareLightningScalingPlayer(helper, owner);
        // Both flags are saved before any case changes them, so cleanup can put them back.
        boolean playerBefore = data.isSpellTerrainDestructionEnabled();
        boolean globalBefore = ModCommonConfig.spellTerrainDestructionForceDisabled();
        ItemStack sword = new ItemStack(ModItems.THUNDERSTRUCK_PEACH_SWORD.get());
        // The field is set to 0 and the sword goes into slot 0, the same index.
        owner.m_150109_().f_35977_ = 0;
        owner.m_150109_().m_6836_(0, sword);
        // Aims the owner at the nearest cow, at x=8 of the row that ends at x=17.
        TreasureDualAbilityGameTests.face(owner, targets[0]);
        return new StormTerrainFixture(level, owner, targets, data, playerBefore, globalBefore,
                TreasureAbility.THUNDERSTRUCK_PEACH_SWORD_STORM_RIFT, sword,
                prepareStormTerrainSnapshot(helper, level));
    }

    /**
     * Writes every payload field with the caller's geometry, hop index and colours and fixed
     * values for the rest, then returns true only if decode throws IllegalArgumentException. It
     * returns false if decoding succeeds, and any other exception escapes to the caller.
     */
    static boolean stormVisualDecodeRejected(
            boolean startAtCasterHand,
            Vec3 start,
            Vec3 end,
            int hopIndex,
            int coreRgb,
            int glowRgb
    ) {
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            buffer.m_130130_(73);
            buffer.writeBoolean(startAtCasterHand);
            buffer.writeDouble(start.f_82479_);
            buffer.writeDouble(start.f_82480_);
            buffer.writeDouble(start.f_82481_);
            buffer.writeDouble(end.f_82479_);
            buffer.writeDouble(end.f_82480_);
            buffer.writeDouble(end.f_82481_);
            buffer.writeByte(hopIndex);
            buffer.writeInt(324478056);
            buffer.writeLong(912L);
            buffer.writeInt(coreRgb);
            buffer.writeInt(glowRgb);
            // The trailing boolean is always false here, so only the caller's arguments vary
            // between probes.
            buffer.writeBoolean(false);
            try {
                StormRiftVisualPacket.decode(buffer);
                return false;
            } catch (IllegalArgumentException expected) {
                return true;
            }
        } finally {
            // Runs on every exit path, including exceptions other than IllegalArgumentException,
            // so the buffer is always released.
            buffer.release();
        }
    }

    static StormTerrainSnapshot prepareStormTerrainSnapshot(GameTestHelper helper, ServerLevel level) {
        Map<BlockPos, BlockState> blockStates = new HashMap<>();
        // x 6..18 by z 5..7 gives 13 × 3 = 39 ground positions at relative y=2. Each is converted
        // to an absolute position, and the state read back after the write is stored as the
        // baseline.
        for (int x = 6; x <= 18; x++) {
            for (int z = 5; z <= 7; z++) {
                BlockPos ground = helper.m_177449_(new BlockPos(x, 2, z));
                level.m_7731_(ground, Blocks.f_50069_.m_49966_(), 3);
                blockStates.put(ground, level.m_8055_(ground));
            }
        }
        // The chest sits at relative (11, 3, 7), one row beside the cows at z=6, inside the strip
        // that gets filled.
        BlockPos chestPos = helper.m_177449_(new BlockPos(11, 3, 7));
        level.m_7731_(chestPos, Blocks.f_50087_.m_49966_(), 3);
        BlockEntity blockEntity = level.m_7702_(chestPos);
        // The check comes before the cast, so a missing or wrong block entity fails the test with
        // a message and not a ClassCastException.
        helper.m_246336_(blockEntity instanceof Container,
                "The no-terrain probe must expose a real inventory block entity");
        Container chest = (Container) blockEntity;
        chest.m_6836_(0, TreasureDualAbilityGameTests.marked(
                new ItemStack(Items.f_42415_, 3), "storm-hunt-terrain-chest"));
        blockEntity.m_6596_();
        blockStates.put(chestPos, level.m_8055_(chestPos));
        // The NBT is captured only after slot 0 is filled, so the baseline includes the marked
        // stack.
        CompoundTag blockEntityNbt = blockEntity.m_187480_().m_6426_();

        BlockPos itemPos = helper.m_177449_(new BlockPos(14, 3, 7));
        ItemStack sentinelStack = TreasureDualAbilityGameTests.marked(
                new ItemStack(Items.f_42686_, 2), "storm-hunt-terrain-item");
        // Placed at the block's x/z centre and 0.25 above its base, at relative (14, 3, 7).
        ItemEntity sentinel = new ItemEntity(level,
                itemPos.m_123341_() + 0.5,
                itemPos.m_123342_() + 0.25,
                itemPos.m_123343_() + 0.5,
                sentinelStack.m_41777_());
        // These calls all come before the entity is added to the level; the position and stable
        // NBT recorded later reflect this state.
        sentinel.m_20242_(true);
        sentinel.m_20256_(Vec3.f_82478_);
        sentinel.m_32062_();
        sentinel.m_149678_();
        GameTestEntityIsolationHooks.markFixture(helper, sentinel, "teldavo_gametest:storm_hunt_terrain_item");
        helper.m_246336_(level.m_7967_(sentinel),
                "The no-terrain item sentinel must enter the server level");
        // The max corner gets +1.0 on each axis so the box covers those blocks fully. Relative x
        // therefore spans 5 to 20, which encloses the ground x 6..18 and the cows at x 8..17.
        BlockPos boundsMin = helper.m_177449_(new BlockPos(5, 1, 4));
        BlockPos boundsMax = helper.m_177449_(new BlockPos(19, 6, 8));
        AABB itemBounds = new AABB(
                boundsMin.m_123341_(), boundsMin.m_123342_(), boundsMin.m_123343_(),
                boundsMax.m_123341_() + 1.0, boundsMax.m_123342_() + 1.0, boundsMax.m_123343_() + 1.0);
        Set<UUID> itemIds = new HashSet<>();
        // Only items for which m_213877_ returns false are kept. The assertion applies the same
        // filter, so the two ID sets are comparable.
        for (ItemEntity item : level.m_6443_(ItemEntity.class, itemBounds, item -> !item.m_213877_())) {
            itemIds.add(item.m_20148_());
        }
        // Fails the test if the sentinel did not turn up inside the box.
        helper.m_246336_(itemIds.contains(sentinel.m_20148_()),
                "The item-entity snapshot must include its named sentinel");
        return new StormTerrainSnapshot(blockStates, chestPos, blockEntityNbt, sentinel,
                sentinelStack, sentinel.m_20182_(), stableItemEntityNbt(sentinel), itemBounds, itemIds);
    }

    /**
     * Writes the shared config flag; the fixture's cleanup is what restores it.
     */
    static void configureStormTerrainCase(CultivationData data, boolean playerEnabled, boolean globalForceOff) {
        data.setSpellTerrainDestructionEnabled(playerEnabled);
        ModCommonConfig.setSpellTerrainDestructionForceDisabled(globalForceOff);
    }

    /**
     * Throws if the owner has no cultivation data. The cost is read before activation because
     * activation changes qi.
     */
    static void activateStormTerrainCase(GameTestHelper helper, ServerPlayer owner,
                                         TreasureAbility ability, ItemStack sword, String label) {
        CultivationData data = CultivationCapability.get(owner).orElseThrow();
        long qiBefore = data.getCurrentQi();
        long cost = TreasureAbilityService.effectiveQiCost(owner, ability);
        TreasureAbilityService.ActivationResult result =
                TreasureAbilityService.activate(owner, ability, sword);
        // Requires success and exactly one payment. For example, qi 1000 with cost 120 must end at
        // 880; a double charge or no charge fails.
        helper.m_246336_(result.success() && data.getCurrentQi() == qiBefore - cost,
                "\u96f7\u9706\u8ffd\u7375 must still resolve and pay once under " + label + "; message="
                        + result.messageKey());
    }

    static void assertStormTerrainUnchanged(GameTestHelper helper, ServerLevel level,
                                            StormTerrainSnapshot snapshot, String label) {
        // Checks all 40 recorded positions (39 ground blocks plus the chest) against the live
        // state.
        for (Map.Entry<BlockPos, BlockState> entry : snapshot.blockStates().entrySet()) {
            helper.m_246336_(level.m_8055_(entry.getKey()).equals(entry.getValue()),
                    "\u96f7\u9706\u8ffd\u7375 changed BlockState under " + label + " at " + entry.getKey());
        }
        BlockEntity currentBlockEntity = level.m_7702_(snapshot.blockEntityPos());
        // A missing block entity fails without reading NBT, because the null check short-circuits.
        helper.m_246336_(currentBlockEntity != null
                        && snapshot.blockEntityNbt().equals(currentBlockEntity.m_187480_()),
                "\u96f7\u9706\u8ffd\u7375 changed or removed block-entity NBT under " + label);
        List<ItemEntity> liveItems = level.m_6443_(ItemEntity.class,
                snapshot.itemBounds(), item -> !item.m_213877_());
        Set<UUID> liveIds = new HashSet<>();
        for (ItemEntity item : liveItems) {
            liveIds.add(item.m_20148_());
        }
        // Finds the sentinel by UUID among the live items, or null if it is gone.
        ItemEntity sentinel = liveItems.stream()
                .filter(item -> item.m_20148_().equals(snapshot.sentinel().m_20148_()))
                .findFirst()
                .orElse(null);
        // Passes only if the ID set is identical (nothing spawned or removed) and the sentinel's
        // stack still matches. Its m_82557_ value against the recorded position must also stay
        // below 1.0e-8, and its stable NBT must equal the baseline.
        helper.m_246336_(liveIds.equals(snapshot.itemIds())
                        && sentinel != null
                        && TreasureDualAbilityGameTests.sameStack(sentinel.m_32055_(), snapshot.sentinelStack())
                        && sentinel.m_20182_().m_82557_(snapshot.sentinelPosition()) < 1.0e-8
                        && snapshot.sentinelNbt().equals(stableItemEntityNbt(sentinel)),
                "\u96f7\u9706\u8ffd\u7375 changed, spawned, removed or moved ItemEntity state under " + label
                        + "; before=" + snapshot.itemIds() + ", after=" + liveIds);
    }

    /**
     * The "Age" and "PickupDelay" keys are removed from the written tag, so the comparison ignores
     * them.
     */
    static CompoundTag stableItemEntityNbt(ItemEntity item) {
        CompoundTag tag = new CompoundTag();
        item.m_20223_(tag);
        tag.m_128473_("Age");
        tag.m_128473_("PickupDelay");
        return tag;
    }

    /**
     * Carries the world, entities, saved flags and baseline that a case needs; cleanup must run
     * once the case ends.
     */
    record StormTerrainFixture(
            ServerLevel level,
            ServerPlayer owner,
            Cow[] targets,
            CultivationData data,
            boolean playerTerrainBefore,
            boolean globalTerrainForcedOffBefore,
            TreasureAbility ability,
            ItemStack sword,
            StormTerrainSnapshot terrain
    ) {
        /**
         * The flags are restored before the entities are handled, then the sentinel and every cow
         * are passed to m_146870_ and the player is cleaned up.
         */
        void cleanup() {
            ModCommonConfig.setSpellTerrainDestructionForceDisabled(globalTerrainForcedOffBefore);
            data.setSpellTerrainDestructionEnabled(playerTerrainBefore);
            terrain.sentinel().m_146870_();
            for (Cow target : targets) {
                target.m_146870_();
            }
            TreasureDualAbilityGameTests.cleanupPlayer(level, owner);
        }
    }

    record StormTerrainSnapshot(
            Map<BlockPos, BlockState> blockStates,
            BlockPos blockEntityPos,
            CompoundTag blockEntityNbt,
            ItemEntity sentinel,
            ItemStack sentinelStack,
            Vec3 sentinelPosition,
            CompoundTag sentinelNbt,
            AABB itemBounds,
            Set<UUID> itemIds
    ) {
        /**
         * Map.copyOf and Set.copyOf produce unmodifiable copies and throw on null keys or
         * elements. The tags and stack are replaced with the results of m_6426_ and m_41777_. The
         * sentinel entity itself is kept as given, so cleanup and UUID lookups use the live
         * entity.
         */
        StormTerrainSnapshot {
            blockStates = Map.copyOf(blockStates);
            blockEntityNbt = blockEntityNbt.m_6426_();
            sentinelStack = sentinelStack.m_41777_();
            sentinelNbt = sentinelNbt.m_6426_();
            itemIds = Set.copyOf(itemIds);
        }
    }
}
