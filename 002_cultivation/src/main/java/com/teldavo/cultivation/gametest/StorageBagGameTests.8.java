/*
 * Builds game-test fixtures for the storage bag, the storage network and the crafting array, and
 * measures what the tests act on. The prepare methods place a formation core plate, its flags and,
 * where asked, a storage core at fixed positions derived from PLATE_LOCAL and FLAG_LOCAL.
 * dumpOnCore and openStorageCraftingMenu expect that storage core to be in place already. Counting
 * helpers sum stacks in bags, containers, the menu's crafting grid and dropped item entities. The
 * nested IItemHandler classes stand in for storage that yields tagged stacks, throws on reads, or
 * fails partway through moving items.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.block.formation.StorageCoreBlockEntity;
import com.teldavo.cultivation.block.formation.StorageNetwork;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.qi.formation.FormationType;
import com.teldavo.cultivation.inventory.StorageNetworkMenu;
import com.teldavo.cultivation.item.StorageBagItem;
import com.teldavo.cultivation.network.SyncStorageNetworkSnapshotPacket;
import com.teldavo.cultivation.registry.ModBlocks;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.items.IItemHandler;

@PrefixGameTestTemplate(false)
@GameTestHolder("teldavo_cultivation")
public final class StorageBagGameTests {
    /**
     * FLAG_LOCAL shares the plate's x and y and sits three blocks lower on z (16 versus 13), so
     * flags placed from it stay close to the plate.
     */
    private static final BlockPos PLATE_LOCAL = new BlockPos(16, 3, 16);
    private static final BlockPos FLAG_LOCAL = new BlockPos(16, 3, 13);

    /**
     * The entity spawns at the block centre on x and z, 1.5 above the position m_7494_ returns.
     * Its motion is set to Vec3.f_82478_ and m_6853_ gets false, so it starts still and not marked
     * as grounded.
     */
    private static void dropAirborne(GameTestHelper helper, ServerLevel level, ItemStack stack) {
        BlockPos above = helper.m_177449_(PLATE_LOCAL).m_7494_();
        ItemEntity item = new ItemEntity(level, above.m_123341_() + 0.5, above.m_123342_() + 1.5,
                above.m_123343_() + 0.5, stack);
        item.m_20256_(Vec3.f_82478_);
        item.m_6853_(false);
        level.m_7967_(item);
    }

    /**
     * Only entities whose stack holds exactly this item count, and whole stack sizes are summed.
     * Two drops of 3 and 5 give 8.
     */
    private static int countDropped(GameTestHelper helper, ServerLevel level, net.minecraft.world.item.Item item) {
        int count = 0;
        for (ItemEntity drop : level.m_45976_(ItemEntity.class, droppedItemsBounds(helper))) {
            if (drop.m_32055_().m_41720_() == item) {
                count += drop.m_32055_().m_41613_();
            }
        }
        return count;
    }

    /**
     * This uses the same box as countDropped, so a purge followed by a count looks at exactly the
     * same region.
     */
    private static void purgeDroppedItems(GameTestHelper helper, ServerLevel level) {
        for (ItemEntity drop : level.m_45976_(ItemEntity.class, droppedItemsBounds(helper))) {
            drop.m_146870_();
        }
    }

    /**
     * The box is built from the plate block and passed through m_82400_ with 4.0. Both the purge
     * and count helpers depend on this one definition.
     */
    private static AABB droppedItemsBounds(GameTestHelper helper) {
        return new AABB(helper.m_177449_(PLATE_LOCAL)).m_82400_(4.0);
    }

    /**
     * The player is moved to the centre of the core position before the menu is built. The menu is
     * then assigned to f_36096_, so the player's open menu is this one and not just a detached
     * object.
     */
    private static StorageNetworkMenu openStorageCraftingMenu(GameTestHelper helper, ServerPlayer player,
                                                              boolean craftingEnabled, int containerId) {
        BlockPos corePos = helper.m_177449_(PLATE_LOCAL).m_7494_();
        player.m_6034_(corePos.m_123341_() + 0.5, corePos.m_123342_() + 0.5, corePos.m_123343_() + 0.5);
        StorageNetworkMenu menu = new StorageNetworkMenu(containerId, player.m_150109_(), corePos, craftingEnabled);
        player.f_36096_ = menu;
        return menu;
    }

    /**
     * A missing id yields null from orElse. Null fails the instanceof test just as a non-crafting
     * recipe does, so both cases reach the failure path.
     */
    private static CraftingRecipe craftingRecipe(GameTestHelper helper, ServerLevel level, String recipeId) {
        Recipe<?> recipe = level.m_7465_().m_44043_(new ResourceLocation(recipeId)).orElse(null);
        if (recipe instanceof CraftingRecipe craftingRecipe) {
            return craftingRecipe;
        }
        // The throw after m_177284_ lets the compiler see that this path never returns normally.
        // It also stops the test if the helper call returns.
        helper.m_177284_("Expected a crafting recipe fixture for " + recipeId);
        throw new IllegalStateException("Missing crafting recipe " + recipeId);
    }

    /**
     * The recipe id is always in the teldavo_cultivation namespace under "gametest/", with an
     * empty group and a single f_42415_ as its result. The caller supplies width, height and the
     * ingredient list.
     */
    private static ShapedRecipe shapedTestRecipe(String path, int width, int height, NonNullList<Ingredient> ingredients) {
        return new ShapedRecipe(new ResourceLocation("teldavo_cultivation", "gametest/" + path), "",
                CraftingBookCategory.MISC, width, height, ingredients, new ItemStack(Items.f_42415_));
    }

    /**
     * This assumes the crafting grid is nine consecutive menu slots starting at craftGridStart.
     * Only stacks matching the item add to the count.
     */
    private static int countGridItem(StorageNetworkMenu menu, net.minecraft.world.item.Item item) {
        int count = 0;
        for (int index = menu.craftGridStart(); index < menu.craftGridStart() + 9; index++) {
            ItemStack stack = menu.f_38839_.get(index).m_7993_();
            if (stack.m_150930_(item)) {
                count += stack.m_41613_();
            }
        }
        return count;
    }

    /**
     * The count covers every item in the nine grid slots, of any kind. Empty slots add zero, so an
     * empty grid gives 0.
     */
    private static int countGridItems(StorageNetworkMenu menu) {
        int count = 0;
        for (int index = menu.craftGridStart(); index < menu.craftGridStart() + 9; index++) {
            count += menu.f_38839_.get(index).m_7993_().m_41613_();
        }
        return count;
    }

    private static int countAllItems(net.minecraft.world.Container inventory) {
        int count = 0;
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            count += inventory.m_8020_(slot).m_41613_();
        }
        return count;
    }

    /**
     * Fixed leading fields (1, 1L and two true flags) are written, then the three values under
     * test, and no entry data follows. Only a DecoderException counts as a rejection. Any other
     * exception escapes to the caller, and a decode that succeeds returns false.
     */
    private static boolean snapshotPacketDecodeRejected(int chunkIndex, int chunkCount, int entryCount) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        try {
            buf.m_130130_(1);
            buf.m_130103_(1L);
            buf.writeBoolean(true);
            buf.writeBoolean(true);
            buf.m_130130_(chunkIndex);
            buf.m_130130_(chunkCount);
            buf.m_130130_(entryCount);
            SyncStorageNetworkSnapshotPacket.decode(buf);
            return false;
        } catch (DecoderException expected) {
            return true;
        } finally {
            // Releasing in finally frees the buffer on all three exits: a normal return, a
            // rejection, or an escaping exception.
            buf.release();
        }
    }

    /**
     * The stack's tag holds the identity string plus a zero-filled byte array of payloadBytes
     * length. Different identities give different tags, while payloadBytes sets the size of each
     * entry. Each entry has a count of 1.
     */
    private static StorageNetwork.Entry largeSnapshotEntry(String identity, int payloadBytes) {
        ItemStack stack = new ItemStack(Items.f_42516_);
        stack.m_41784_().m_128359_("snapshot_budget_identity", identity);
        stack.m_41784_().m_128382_("snapshot_budget_payload", new byte[payloadBytes]);
        return new StorageNetwork.Entry(stack, 1);
    }

    /**
     * A read-only handler: inserts hand back the whole stack, extracts give nothing, and no item
     * is valid. Reads produce new stacks that are numbered by slot.
     */
    private static final class TaggedSnapshotHandler implements IItemHandler {
        private final int firstTag;
        private final int slots;

        private TaggedSnapshotHandler(int firstTag, int slots) {
            this.firstTag = firstTag;
            this.slots = slots;
        }

        @Override
        public int getSlots() {
            return slots;
        }

        /**
         * Every call builds a fresh stack whose int tag is firstTag + slot. For example, firstTag
         * 100 and slot 3 give 103, so each slot can be told apart after a snapshot.
         */
        @Override
        public ItemStack getStackInSlot(int slot) {
            ItemStack stack = new ItemStack(Items.f_42516_);
            stack.m_41784_().m_128405_("storage_snapshot_index", firstTag + slot);
            return stack;
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            return stack;
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            return ItemStack.f_41583_;
        }

        @Override
        public int getSlotLimit(int slot) {
            return 64;
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return false;
        }
    }

    /**
     * It reports one slot, so any code that reads it hits the exception on the first
     * getStackInSlot call.
     */
    private static final class ThrowingSnapshotHandler implements IItemHandler {
        @Override
        public int getSlots() {
            return 1;
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            throw new IllegalStateException("deliberate snapshot read fault");
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            return stack;
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            return ItemStack.f_41583_;
        }

        @Override
        public int getSlotLimit(int slot) {
            return 64;
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return false;
        }
    }

    /**
     * It holds two slots, each starting with a single f_42647_. Slot 0 behaves normally. Slot 1
     * can be seen and simulated but never actually extracted.
     */
    private static final class FlakyExtractionHandler implements IItemHandler {
        private final List<ItemStack> stacks = new ArrayList<>(List.of(
                new ItemStack(Items.f_42647_), new ItemStack(Items.f_42647_)));
        /**
         * When set, a real extraction from slot 1 throws, and a real insert that stores items
         * returns null instead of the remainder.
         */
        private final boolean throwsOnSecondSlot;

        private FlakyExtractionHandler(boolean throwsOnSecondSlot) {
            this.throwsOnSecondSlot = throwsOnSecondSlot;
        }

        @Override
        public int getSlots() {
            return stacks.size();
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            // Returning a copy keeps callers from changing the stored stack except through
            // insertItem and extractItem.
            return stacks.get(slot).m_41777_();
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            ItemStack present = stacks.get(slot);
            // A stack that differs from the present one under ItemStack.m_150942_ is handed back
            // whole. An empty slot accepts anything.
            if (!present.m_41619_() && !ItemStack.m_150942_(present, stack)) {
                return stack;
            }
            // Each slot is capped at 64. A slot holding 1 has space for 63, so inserting 70 stores
            // 63 and leaves 7.
            int space = 64 - present.m_41613_();
            int inserted = Math.min(space, stack.m_41613_());
            if (!simulate && inserted > 0) {
                stacks.set(slot, present.m_41619_() ? stack.m_255036_(inserted)
                        : present.m_255036_(present.m_41613_() + inserted));
            }
            ItemStack remaining = stack.m_41777_();
            remaining.m_41774_(inserted);
            // The slot has already been updated by this point, so in throwing mode the items are
            // stored even though null comes back.
            if (!simulate && inserted > 0 && throwsOnSecondSlot) {
                return null;
            }
            return remaining;
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            ItemStack present = stacks.get(slot);
            // An empty slot or a non-positive amount gives the empty constant before any
            // simulation happens.
            if (present.m_41619_() || amount <= 0) {
                return ItemStack.f_41583_;
            }
            int extracted = Math.min(amount, present.m_41613_());
            // A simulated extraction reports min(amount, count) without touching the list. For
            // example, asking for 5 from a slot of 1 reports 1.
            if (simulate) {
                return present.m_255036_(extracted);
            }
            // On slot 1 a real extraction throws in throwing mode. Otherwise it returns empty and
            // leaves the stack in place, so simulated and real results disagree on this slot.
            if (slot == 1) {
                if (throwsOnSecondSlot) {
                    throw new IllegalStateException("intentional short extraction");
                }
                return ItemStack.f_41583_;
            }
            // Only slot 0 reaches here. The slot keeps a copy reduced by the amount taken, and
            // that copy becomes empty when everything is taken.
            ItemStack result = present.m_255036_(extracted);
            ItemStack remaining = present.m_41777_();
            remaining.m_41774_(extracted);
            stacks.set(slot, remaining);
            return result;
        }

        @Override
        public int getSlotLimit(int slot) {
            return 64;
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return stack.m_150930_(Items.f_42647_);
        }

        /**
         * Both slots are summed for the given item, which lets a test compare the handler's
         * contents before and after a transfer.
         */
        private int total(net.minecraft.world.item.Item item) {
            return stacks.stream().filter(stack -> stack.m_150930_(item)).mapToInt(ItemStack::m_41613_).sum();
        }
    }

    /**
     * Leftover drops are cleared first so that later drop counts start from zero. Each flag is
     * given the value 3 in the map passed to configureGeneratedSectArray.
     */
    private static FormationCorePlateBlockEntity prepareCraftingArray(GameTestHelper helper, ServerLevel level,
                                                                      boolean withStorage) {
        purgeDroppedItems(helper, level);
        BlockPos platePos = helper.m_177449_(PLATE_LOCAL);
        BlockPos craftFlagPos = helper.m_177449_(FLAG_LOCAL);
        // The storage flag goes at FLAG_LOCAL.m_122029_(), its own position next to the crafting
        // flag.
        BlockPos storageFlagPos = helper.m_177449_(FLAG_LOCAL.m_122029_());
        placeSupported(level, platePos, ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_());
        placeSupported(level, craftFlagPos, ModBlocks.LOW_CRAFTING_FLAG.get().m_49966_());
        Map<BlockPos, Integer> flags;
        if (withStorage) {
            placeSupported(level, storageFlagPos, ModBlocks.LOW_STORAGE_FLAG.get().m_49966_());
            flags = Map.of(craftFlagPos, 3, storageFlagPos, 3);
        } else {
            flags = Map.of(craftFlagPos, 3);
        }
        BlockEntity entity = level.m_7702_(platePos);
        if (entity instanceof FormationCorePlateBlockEntity plate) {
            helper.m_246336_(plate.configureGeneratedSectArray("crafting array test", flags, 3),
                    "The crafting array fixture must activate");
            helper.m_246336_(plate.hasActiveFormation(FormationType.CRAFTING),
                    "The fixture plate must be running a Crafting formation");
            // The storage core is set only after the array has been configured and checked as
            // active.
            if (withStorage) {
                level.m_7731_(platePos.m_7494_(), ModBlocks.STORAGE_CORE.get().m_49966_(), 3);
            }
            return plate;
        }
        helper.m_177284_("Expected a formation core plate block entity for the crafting array fixture");
        throw new IllegalStateException("Missing crafting array formation core block entity");
    }

    /**
     * Unlike prepareCraftingArray, this does not purge drops. It always places the storage core,
     * even when activation is skipped, so tests can use a core that has no running formation.
     */
    private static FormationCorePlateBlockEntity prepareStorageArray(GameTestHelper helper, ServerLevel level,
                                                                     boolean activate) {
        BlockPos platePos = helper.m_177449_(PLATE_LOCAL);
        BlockPos flagPos = helper.m_177449_(FLAG_LOCAL);
        placeSupported(level, platePos, ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_());
        placeSupported(level, flagPos, ModBlocks.LOW_STORAGE_FLAG.get().m_49966_());
        BlockEntity entity = level.m_7702_(platePos);
        if (entity instanceof FormationCorePlateBlockEntity plate) {
            if (activate) {
                helper.m_246336_(plate.configureGeneratedSectArray("storage bag deposit test",
                        Map.of(flagPos, 3), 3), "The storage array fixture must activate");
                helper.m_246336_(plate.hasActiveFormation(FormationType.STORAGE),
                        "The fixture plate must be running a Storage formation");
            }
            level.m_7731_(platePos.m_7494_(), ModBlocks.STORAGE_CORE.get().m_49966_(), 3);
            helper.m_246336_(level.m_7702_(platePos.m_7494_()) instanceof StorageCoreBlockEntity,
                    "The fixture must leave a real StorageCoreBlockEntity above the plate");
            return plate;
        }
        helper.m_177284_("Expected a formation core plate block entity for the storage array fixture");
        throw new IllegalStateException("Missing storage array formation core block entity");
    }

    /**
     * At most two candidates are tried, radius + 2 blocks east and west of the centre on the same
     * y and z, and the first one that passes is returned. A candidate passes if it lies inside the
     * sphere's x chunk span, outside the sphere, and passes the level's m_7232_ check.
     */
    private static BlockPos outsideSphereInsideScannedChunks(
            GameTestHelper helper, ServerLevel level, FormationCorePlateBlockEntity plate) {
        List<FormationCorePlateBlockEntity.FormationSphere> spheres = plate.getActiveSpheres(FormationType.STORAGE);
        helper.m_246336_(spheres.size() == 1,
                "The fixture must publish exactly one storage sphere, got " + spheres.size());
        FormationCorePlateBlockEntity.FormationSphere sphere = spheres.get(0);
        BlockPos center = sphere.center();
        int radius = sphere.radius();
        // The shift by 4 floors the division by 16. For centre x 20 and radius 5, the span is
        // chunk 0 (15 >> 4) to chunk 1 (25 >> 4). The candidate at x 27 falls in chunk 1 and is
        // kept.
        int minChunkX = (center.m_123341_() - radius) >> 4;
        int maxChunkX = (center.m_123341_() + radius) >> 4;
        for (int dx : new int[]{radius + 2, -(radius + 2)}) {
            BlockPos candidate = center.m_7918_(dx, 0, 0);
            int chunkX = candidate.m_123341_() >> 4;
            if (chunkX >= minChunkX && chunkX <= maxChunkX && !sphere.contains(candidate)
                    && level.m_7232_(chunkX, candidate.m_123343_() >> 4)) {
                return candidate;
            }
        }
        helper.m_177284_("No out-of-sphere control position landed inside the scanned chunk range");
        // This is reached only when neither side's candidate met all three conditions.
        throw new IllegalStateException("Missing out-of-sphere control position");
    }

    private static void placeSupported(ServerLevel level, BlockPos pos,
                                       net.minecraft.world.level.block.state.BlockState state) {
        // The block beneath is set to f_50069_ first, so the target state always has that block
        // under it. Both calls use flag 2.
        level.m_7731_(pos.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
        level.m_7731_(pos, state, 2);
    }

    private static Container placeChest(GameTestHelper helper, ServerLevel level, BlockPos chestPos) {
        level.m_7731_(chestPos.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
        level.m_7731_(chestPos, Blocks.f_50087_.m_49966_(), 2);
        BlockEntity entity = level.m_7702_(chestPos);
        // The check runs before the cast, so a non-container entity fails with the message here
        // instead of at the cast.
        helper.m_246336_(entity instanceof Container, "Test chest should expose a vanilla container");
        return (Container) entity;
    }

    private static StorageBagItem.DumpResult dumpOnCore(GameTestHelper helper, ServerLevel level,
                                                        ItemStack bag, ItemTier tier, int profileTail,
                                                        String profileName) {
        BlockPos corePos = helper.m_177449_(PLATE_LOCAL).m_7494_();
        BlockEntity entity = level.m_7702_(corePos);
        if (entity instanceof StorageCoreBlockEntity core) {
            ServerPlayer player = fakePlayer(level, profileTail, profileName);
            // FakePlayerFactory keeps one fake player per profile, so a reused profile could carry
            // items from an earlier call. Clearing the inventory first keeps each dump
            // independent.
            player.m_150109_().m_6211_();
            player.m_21008_(InteractionHand.MAIN_HAND, bag);
            return StorageBagItem.dumpIntoStorageNetwork(player, bag, tier, core);
        }
        helper.m_177284_("Expected a storage core block entity above the fixture plate");
        throw new IllegalStateException("Missing storage core block entity");
    }

    private static InteractionResult sneakUseOn(GameTestHelper helper, ServerLevel level, StorageBagItem bagItem,
                                                ItemStack bag, BlockPos target, InteractionHand hand,
                                                int profileTail, String profileName) {
        ServerPlayer player = fakePlayer(level, profileTail, profileName);
        player.m_150109_().m_6211_();
        player.m_21008_(hand, bag);
        // The sneaking state is set and then checked before the use, because the bag's useOn path
        // being tested depends on it.
        player.m_20260_(true);
        helper.m_246336_(player.m_6144_(), "The fake player must be sneaking for the bag's useOn branch to run");
        // The hit is aimed at the target's Vec3.m_82512_ point on its UP face, with the inside
        // flag false.
        return bagItem.m_6225_(new UseOnContext(player, hand,
                new BlockHitResult(Vec3.m_82512_(target), Direction.UP, target, false)));
    }

    private static ServerPlayer fakePlayer(ServerLevel level, int profileTail, String profileName) {
        // The profile number is padded to four digits after a fixed 32-character prefix. For 0 to
        // 9999 this makes a well-formed UUID, so 7 ends in 0007, and distinct numbers give
        // distinct fake players.
        return FakePlayerFactory.get(level, new GameProfile(UUID.fromString(
                "00000000-0000-0000-0000-00000000" + String.format(Locale.ROOT, "%04d", profileTail)),
                profileName));
    }

    /**
     * The bag's contents are loaded for the given tier. The first non-empty slot returns false,
     * and a bag with no filled slots returns true.
     */
    private static boolean bagIsEmpty(ItemStack bag, ItemTier tier) {
        SimpleContainer inventory = StorageBagItem.loadContainer(bag, tier);
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            if (!inventory.m_8020_(slot).m_41619_()) {
                return false;
            }
        }
        return true;
    }

    private static int countItemInBag(ItemStack bag, ItemTier tier, net.minecraft.world.item.Item item) {
        return countItem(StorageBagItem.loadContainer(bag, tier), item);
    }

    private static int countItem(net.minecraft.world.Container inventory, net.minecraft.world.item.Item item) {
        int count = 0;
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            if (stack.m_150930_(item)) {
                count += stack.m_41613_();
            }
        }
        return count;
    }

    /**
     * Empty slots are skipped. Other stacks match through ItemStack.m_150942_ against identity,
     * not by item alone as in countItem, so stacks of the same item with different tags are
     * counted apart.
     */
    private static int countExactItem(net.minecraft.world.Container inventory, ItemStack identity) {
        int count = 0;
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            if (!stack.m_41619_() && ItemStack.m_150942_(stack, identity)) {
                count += stack.m_41613_();
            }
        }
        return count;
    }

}
