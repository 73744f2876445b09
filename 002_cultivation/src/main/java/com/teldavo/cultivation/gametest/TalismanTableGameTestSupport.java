/*
 * Supports game tests of the talisman table. It sets up fake players with cleared inventories,
 * places a table with the player beside it, opens drawing menus bound to the table's block entity,
 * and fills the table's paper, cinnabar and brush storage. Matchers and counters total matching
 * items in player inventories, in dropped item entities and in pending player returns. Assertion
 * helpers check client sync, material sharing between menus, a single sealed completion,
 * facing-only updates and breaking the table. installBreakMaterials must run before the two break
 * assertions, because they compare against the BreakMaterials record it returns.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.block.TalismanTableBlock;
import com.teldavo.cultivation.block.TalismanTableBlockEntity;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.inventory.PlayerItemReturn;
import com.teldavo.cultivation.inventory.TalismanDrawingMenu;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModItems;

import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.util.FakePlayerFactory;

/**
 * Holds only static helpers, and the private constructor stops instances from being made.
 */
final class TalismanTableGameTestSupport {
    private TalismanTableGameTestSupport() {
    }

    /**
     * UUID.fromString throws IllegalArgumentException on a malformed uuid string. The lines after
     * the factory call run on whatever player it returns, so each test starts from the same reset
     * state for that profile.
     */
    static ServerPlayer fakePlayer(ServerLevel level, String uuid, String name) {
        GameProfile profile = new GameProfile(java.util.UUID.fromString(uuid), name);
        ServerPlayer player = FakePlayerFactory.get(level, profile);
        player.f_36096_ = player.f_36095_;
        player.f_36095_.m_142503_(ItemStack.f_41583_);
        player.m_150109_().m_6211_();
        return player;
    }

    /**
     * Returns the absolute position so callers can look up the block entity and build menus
     * directly. The player is then moved one block east of the table's centre by
     * setHorizontalDistance.
     */
    static BlockPos placeNearbyTable(GameTestHelper helper, ServerPlayer player, BlockPos relativePos) {
        BlockPos absolutePos = helper.m_177449_(relativePos);
        helper.m_177100_().m_7731_(absolutePos, ModBlocks.TALISMAN_TABLE.get().m_49966_(), 3);
        setHorizontalDistance(player, absolutePos, 1.0D);
        return absolutePos;
    }

    static void setHorizontalDistance(ServerPlayer player, BlockPos tablePos, double x) {
        // Only the X coordinate gets the offset. Y and Z stay at the block centre. For example, a
        // table at (10, 64, -3) with x = 1.0 puts the player at (11.5, 64.5, -2.5), and larger x
        // values move the player farther along the same axis.
        player.m_6034_(tablePos.m_123341_() + 0.5D + x, tablePos.m_123342_() + 0.5D, tablePos.m_123343_() + 0.5D);
    }

    /**
     * The container id is 1433000 plus the seed truncated to int, so seed 7 gives id 1433007. The
     * seed is also passed to the menu itself. tableEntityAt throws if the position holds no
     * talisman table block entity.
     */
    static TalismanDrawingMenu menuAt(ServerPlayer player, BlockPos tablePos, long seed) {
        return new TalismanDrawingMenu(1433000 + (int) seed, player.m_150109_(),
                tableEntityAt((ServerLevel) player.m_9236_(), tablePos), seed);
    }

    /**
     * orElseThrow fails the test at once if the player has no cultivation capability. Realm and
     * sub-stage are fixed before the Qi value is written, so every caller gets the same realm
     * context whatever state the player had before.
     */
    static void setQi(ServerPlayer player, long currentQi) {
        CultivationData data = CultivationCapability.get(player).orElseThrow();
        data.setRealm(Realm.TRUE_IMMORTAL);
        data.setSubStage(SubStage.EARLY);
        data.setCurrentQi(currentQi);
    }

    /**
     * Throws IllegalStateException when the position holds no block entity or one of another type,
     * for example after the table has been broken. The message includes the position.
     */
    static TalismanTableBlockEntity tableEntityAt(ServerLevel level, BlockPos tablePos) {
        BlockEntity blockEntity = level.m_7702_(tablePos);
        if (blockEntity instanceof TalismanTableBlockEntity tableEntity) {
            return tableEntity;
        }
        throw new IllegalStateException("Missing talisman table block entity at " + tablePos);
    }

    /**
     * Reads the facing property twice, once for the comparison and once for the message, so the
     * failure text reports the value actually found.
     */
    static void assertFacing(GameTestHelper helper, BlockState state, Direction expected) {
        helper.m_246336_(state.m_61143_(TalismanTableBlock.f_54117_) == expected,
                "Expected talisman table facing " + expected + " but got "
                        + state.m_61143_(TalismanTableBlock.f_54117_));
    }

    /**
     * Overwrites main slots 0 through 35 with 64-count stacks of one item, so that no main slot is
     * left empty. Slots past 35 are not touched.
     */
    static void fillMainInventory(ServerPlayer player) {
        for (int slot = 0; slot < 36; ++slot) {
            player.m_150109_().m_6836_(slot, new ItemStack(Items.f_42594_, 64));
        }
    }

    /**
     * A menu without a table entity is rejected with IllegalArgumentException. Existing materials
     * are cleared first, so the counts afterwards equal exactly the paper and cinnabar arguments.
     * The brush slot is replaced with a single brush.
     */
    static void setMaterials(TalismanDrawingMenu menu, int paper, int cinnabar, Item brush) {
        TalismanTableBlockEntity tableEntity = menu.tableEntity();
        if (tableEntity == null) {
            throw new IllegalArgumentException("Server table menu required");
        }
        tableEntity.clearMaterialsForTest();
        depositCount(tableEntity, ModItems.TALISMAN_PAPER.get(), paper, true);
        depositCount(tableEntity, ModItems.CINNABAR.get(), cinnabar, false);
        tableEntity.getBrushContainer().m_6836_(0, new ItemStack(brush));
        // Called last, after all storage changes, so the menu acts on the final paper, cinnabar
        // and brush.
        menu.m_38946_();
    }

    /**
     * Deposits in chunks of at most 64. A count of 130 that is fully accepted goes in as 64, 64
     * and 2. Partial acceptance just loops with the rest, and a count of zero or below deposits
     * nothing.
     */
    private static void depositCount(TalismanTableBlockEntity tableEntity, Item item,
            int count, boolean paper) {
        int remaining = count;
        while (remaining > 0) {
            ItemStack stack = new ItemStack(item, Math.min(64, remaining));
            int accepted = paper
                    ? tableEntity.depositPaper(stack)
                    : tableEntity.depositCinnabar(stack);
            // Without this check a refused deposit would leave remaining unchanged and the loop
            // would never end.
            if (accepted <= 0) {
                throw new IllegalStateException("Talisman table test storage is full");
            }
            remaining -= accepted;
        }
    }

    /**
     * Mutates the given stack and returns the same instance. It sets the damage, adds the
     * enchantment at level 2, then writes the marker.
     */
    static ItemStack markedAndEnchanted(ItemStack stack, String marker, int damage) {
        stack.m_41721_(damage);
        stack.m_41663_(Enchantments.f_44986_, 2);
        return marked(stack, marker);
    }

    static ItemStack marked(ItemStack stack, String marker) {
        // Writes the marker under a fixed key in the stack's tag. Stacks that share an item and
        // count can then still be told apart by the tag-aware matchers below.
        stack.m_41784_().m_128359_("talismanTableGameTest", marker);
        return stack;
    }

    static CompoundTag savedStack(int slot, ItemStack stack) {
        CompoundTag tag = new CompoundTag();
        stack.m_41739_(tag);
        // The slot is cast to byte, so values above 127 wrap around: slot 200 is stored as -56.
        tag.m_128344_("Slot", (byte) slot);
        return tag;
    }

    /**
     * Requires equal counts as well as passing ItemStack.m_150942_, so two matching stacks of 9
     * and 8 are not exact.
     */
    static boolean exactStack(ItemStack actual, ItemStack expected) {
        return actual.m_41613_() == expected.m_41613_()
                && ItemStack.m_150942_(actual, expected);
    }

    /**
     * Checks two sync paths, each on its own fresh mirror, so data applied by one path cannot make
     * the other pass. Only the brush is compared. Paper and cinnabar must read zero on the client.
     */
    static void assertClientMaterialSyncPaths(GameTestHelper helper,
            TalismanTableBlockEntity server, ItemStack paper, ItemStack cinnabar,
            ItemStack brush) {
        TalismanTableBlockEntity updateTagClient = freshMirror(server);
        updateTagClient.handleUpdateTag(server.m_5995_());
        assertExactSyncedMaterials(helper, updateTagClient, paper, cinnabar, brush,
                "getUpdateTag/handleUpdateTag");

        // Fails the test when the update packet is any other type, because only a
        // ClientboundBlockEntityDataPacket can be handed to onDataPacket here.
        Packet<ClientGamePacketListener> rawPacket = server.m_58483_();
        if (rawPacket instanceof ClientboundBlockEntityDataPacket packet) {
            TalismanTableBlockEntity packetClient = freshMirror(server);
            // The connection argument is null, so the mirror receives only the packet itself.
            packetClient.onDataPacket(null, packet);
            assertExactSyncedMaterials(helper, packetClient, paper, cinnabar, brush,
                    "getUpdatePacket/onDataPacket");
            return;
        }
        helper.m_177284_("Talisman table update packet must use ClientboundBlockEntityDataPacket");
    }

    /**
     * Builds a new entity at the server's position and state but with none of its stored contents,
     * standing in for a client that has received nothing yet.
     */
    private static TalismanTableBlockEntity freshMirror(TalismanTableBlockEntity server) {
        return new TalismanTableBlockEntity(server.m_58899_(), server.m_58900_());
    }

    private static void assertExactSyncedMaterials(GameTestHelper helper,
            TalismanTableBlockEntity client, ItemStack paper,
            ItemStack cinnabar, ItemStack brush, String syncPath) {
        // The client must show zero paper and zero cinnabar while its brush matches exactly,
        // including count and damage.
        helper.m_246336_(client.paperCount() == 0L
                        && client.cinnabarCount() == 0L
                        && exactStack(client.getBrushStack(), brush)
                        && client.getBrushStack().m_41613_() == brush.m_41613_()
                        && client.getBrushStack().m_41773_() == brush.m_41773_(),
                syncPath
                        + " must sync only the rendered brush, including damage, enchantments, and custom tag; 128 bulk pages remain server-only");
    }

    static Predicate<ItemStack> exact(ItemStack expected) {
        // Keeps a copy taken at creation. Later changes to the expected stack, such as depositing
        // it, do not change what the predicate matches.
        ItemStack copy = expected.m_41777_();
        return actual -> ItemStack.m_150942_(actual, copy);
    }

    /**
     * Adds up the stack counts of matching item entities inside the area. Two matching drops of 5
     * and 4 give 9, and an area with no matches gives 0.
     */
    static int countWorldItems(ServerLevel level, AABB area, Predicate<ItemStack> matcher) {
        return level.m_6443_(ItemEntity.class, area,
                        drop -> matcher.test(drop.m_32055_())).stream()
                .mapToInt(drop -> drop.m_32055_().m_41613_())
                .sum();
    }

    /**
     * True only when, for both viewers, the menu's m_142621_ stack is empty, the inventory holds
     * no matching items, and PlayerItemReturn has no pending matching items. An item left in any
     * one of these places makes it false.
     */
    static boolean noPlayerOrPendingAuthority(ServerPlayer lastViewer,
            ServerPlayer staleViewer, TalismanDrawingMenu lastMenu,
            TalismanDrawingMenu staleMenu, Predicate<ItemStack> matcher) {
        return lastMenu.m_142621_().m_41619_()
                && staleMenu.m_142621_().m_41619_()
                && countInventoryItems(lastViewer, matcher) == 0
                && countInventoryItems(staleViewer, matcher) == 0
                && PlayerItemReturn.pendingItemCountForGameTest(lastViewer, matcher) == 0
                && PlayerItemReturn.pendingItemCountForGameTest(
                staleViewer, matcher) == 0;
    }

    /**
     * Walks every slot the inventory reports, not just the 36 main slots, and sums the counts of
     * stacks the matcher accepts.
     */
    static int countInventoryItems(ServerPlayer player,
            Predicate<ItemStack> matcher) {
        int total = 0;
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (matcher.test(stack)) {
                total += stack.m_41613_();
            }
        }
        return total;
    }

    /**
     * Same walk as countInventoryItems, but it matches on item type alone, so tags, damage and
     * markers are ignored.
     */
    static int countInventoryItem(ServerPlayer player, Item item) {
        int total = 0;
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (stack.m_150930_(item)) {
                total += stack.m_41613_();
            }
        }
        return total;
    }

    static void assertSharedAndIsolatedMaterials(GameTestHelper helper,
            TalismanDrawingMenu firstMenu, TalismanDrawingMenu secondMenu,
            TalismanDrawingMenu otherMenu) {
        // The brush check uses == on purpose. Both menus at one table must return the very same
        // stack object, not just equal ones. The test must first stock that table with 1 paper and
        // 1 cinnabar.
        helper.m_246336_(firstMenu.brushStack() == secondMenu.brushStack()
                        && firstMenu.paperCount() == 1L
                        && secondMenu.paperCount() == 1L
                        && firstMenu.cinnabarCount() == 1L
                        && secondMenu.cinnabarCount() == 1L,
                "Two players at one physical table must observe one authoritative material set");
        // Expects the other table to have been stocked with 6 paper, 7 cinnabar and the immortal
        // brush.
        helper.m_246336_(otherMenu.paperCount() == 6L
                        && otherMenu.cinnabarCount() == 7L
                        && otherMenu.brushStack().m_150930_(
                        ModItems.TALISMAN_BRUSH_IMMORTAL.get()),
                "A different physical table must keep an independent material authority");
    }

    static void assertSingleSharedCompletion(GameTestHelper helper,
            boolean committed, boolean late, ServerPlayer firstViewer,
            ServerPlayer secondViewer, ServerPlayer otherTableViewer,
            TalismanDrawingMenu committingMenu, TalismanDrawingMenu lateMenu,
            TalismanDrawingMenu otherTableMenu) {
        // With one set of paper and cinnabar, exactly one attempt may commit. The brush takes 1
        // damage, only the committing menu's revision reaches 1, and the two viewers together hold
        // exactly one inscribed talisman.
        helper.m_246336_(committed && !late
                        && committingMenu.paperCount() == 0L
                        && lateMenu.paperCount() == 0L
                        && committingMenu.cinnabarCount() == 0L
                        && lateMenu.cinnabarCount() == 0L
                        && committingMenu.brushStack().m_41773_() == 1
                        && committingMenu.revision() == 1
                        && lateMenu.revision() == 0
                        && countInventoryItem(firstViewer,
                        ModItems.INSCRIBED_TALISMAN.get())
                        + countInventoryItem(secondViewer,
                        ModItems.INSCRIBED_TALISMAN.get()) == 1,
                "With one paper/cinnabar set, same-tick session attempts must seal exactly once; revision remains scoped to the committing session");
        // The other table must keep its 6 paper, 7 cinnabar and undamaged brush, and its viewer
        // must have no talisman.
        helper.m_246336_(otherTableMenu.paperCount() == 6L
                        && otherTableMenu.cinnabarCount() == 7L
                        && otherTableMenu.brushStack().m_41773_() == 0
                        && countInventoryItem(otherTableViewer,
                        ModItems.INSCRIBED_TALISMAN.get()) == 0,
                "Committing at one table must not mutate a different table or its viewer");
    }

    /**
     * Stocks 9 marked paper, 13 marked cinnabar and one marked brush. Only copies are deposited,
     * so the returned stacks stay unchanged as references. The deposit return values are not
     * checked.
     */
    static BreakMaterials installBreakMaterials(ServerLevel level,
            BlockPos tablePos, TalismanTableBlockEntity tableEntity) {
        ItemStack paper = marked(new ItemStack(ModItems.TALISMAN_PAPER.get(), 9),
                "break-paper");
        ItemStack cinnabar = marked(new ItemStack(ModItems.CINNABAR.get(), 13),
                "break-cinnabar");
        ItemStack brush = marked(new ItemStack(
                ModItems.TALISMAN_BRUSH_LOW.get()), "break-brush");
        tableEntity.depositPaper(paper.m_41777_());
        tableEntity.depositCinnabar(cinnabar.m_41777_());
        tableEntity.getBrushContainer().m_6836_(0, brush.m_41777_());
        // The same box is stored in the record, so the later no-drop and drop-count checks look at
        // the area cleared here.
        AABB nearby = new AABB(tablePos).m_82400_(4.0D);
        // Clear pre-existing drops so later counts only see what the table produces.
        level.m_45976_(ItemEntity.class, nearby).forEach(Entity::m_146870_);
        return new BreakMaterials(paper, cinnabar, brush, nearby);
    }

    /**
     * Expects the caller to have changed only the facing, to EAST. The check requires the same
     * block entity instance, exact paper, cinnabar and brush, and no item entities in the
     * observation box.
     */
    static void assertFacingUpdatePreserved(GameTestHelper helper,
            ServerLevel level, BlockPos tablePos, TalismanTableBlockEntity original,
            BreakMaterials materials) {
        BlockEntity afterUpdate = level.m_7702_(tablePos);
        helper.m_246336_(afterUpdate == original
                        && original.m_58900_().m_61143_(
                        TalismanTableBlock.f_54117_) == Direction.EAST
                        && exactStack(original.peekPaper(), materials.paper())
                        && exactStack(original.peekCinnabar(), materials.cinnabar())
                        && exactStack(original.getBrushStack(), materials.brush())
                        && level.m_45976_(ItemEntity.class,
                        materials.observation()).isEmpty(),
                "A FACING-only state update must retain the exact block entity, all contents, and produce no drops");
    }

    /**
     * After the break, the table block must be gone, both menus must report m_6875_ false for
     * their viewers, and the old entity must be empty. Drops must total exactly the 9, 13 and 1
     * from installBreakMaterials, so changing those amounts means changing both methods.
     */
    static void assertSingleBreakAuthority(GameTestHelper helper,
            ServerLevel level, BlockPos tablePos,
            TalismanTableBlockEntity original, ServerPlayer firstViewer,
            ServerPlayer secondViewer, TalismanDrawingMenu firstMenu,
            TalismanDrawingMenu secondMenu, BreakMaterials materials) {
        Predicate<ItemStack> paperMatcher = exact(materials.paper());
        Predicate<ItemStack> cinnabarMatcher = exact(materials.cinnabar());
        Predicate<ItemStack> brushMatcher = exact(materials.brush());
        helper.m_246336_(!level.m_8055_(tablePos).m_60713_(
                        ModBlocks.TALISMAN_TABLE.get())
                        && !firstMenu.m_6875_(firstViewer)
                        && !secondMenu.m_6875_(secondViewer)
                        && original.paperCount() == 0L
                        && original.cinnabarCount() == 0L
                        && original.getBrushStack().m_41619_()
                        && countWorldItems(level, materials.observation(), paperMatcher) == 9
                        && countWorldItems(level, materials.observation(),
                        cinnabarMatcher) == 13
                        && countWorldItems(level, materials.observation(), brushMatcher) == 1
                        && noPlayerOrPendingAuthority(firstViewer, secondViewer,
                        firstMenu, secondMenu, paperMatcher)
                        && noPlayerOrPendingAuthority(firstViewer, secondViewer,
                        firstMenu, secondMenu, cinnabarMatcher)
                        && noPlayerOrPendingAuthority(firstViewer, secondViewer,
                        firstMenu, secondMenu, brushMatcher),
                "Breaking a table with two open viewers, then closing both menus, must drop the one shared material set exactly once across every authority");
    }

    /**
     * Holds the undeposited reference stacks and the area in which drops are counted, passed from
     * installBreakMaterials to the break assertions.
     */
    record BreakMaterials(ItemStack paper, ItemStack cinnabar, ItemStack brush,
                          AABB observation) {
    }
}
