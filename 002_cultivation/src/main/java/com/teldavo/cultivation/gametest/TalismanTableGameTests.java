/*
 * Game tests that drive the talisman table on the server. They cover placement and state
 * transforms, menu validity tied to the exact block entity and to distance, slot filters,
 * all-or-nothing completion, two sessions on one table against a separate table, NBT loading and
 * saving (including an older layout and a bad page row), a facing change followed by a player
 * break, and the absence of any automation inventory access. Each test builds its own table and
 * fake players at its own relative position inside the shared template. It checks results through
 * assertions and TalismanTableGameTestSupport helpers, then ends with the success call.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.block.TalismanTableBlock;
import com.teldavo.cultivation.block.TalismanTableBlockEntity;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.talisman.TalismanDraft;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCatalog;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlanCodec;
import com.teldavo.cultivation.cultivation.talisman.TalismanUseMode;
import com.teldavo.cultivation.inventory.PlayerItemReturn;
import com.teldavo.cultivation.inventory.TalismanDrawingMenu;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModItems;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Server-side contract tests for the talisman table. They exercise block
 * placement, exact block-entity ownership, shared and isolated menus,
 * material boundaries, atomic commit, persistence, geometry, and
 * facing-update rotation.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class TalismanTableGameTests {
    /**
     * Every test in this holder names this one template, so they share a single empty structure
     * and are kept apart only by the relative block positions each test chooses.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";
    /**
     * Every test runs under this same tick limit. All the work here happens inside the first tick,
     * so the limit only catches a test that never reaches its success call.
     */
    private static final int TIMEOUT_TICKS = 40;

    /**
     * The class holds only static test methods, so it is never instantiated.
     */
    private TalismanTableGameTests() {
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = TIMEOUT_TICKS)
    public static void placementRotationMirrorAndShapeCoverTheTableContract(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = TalismanTableGameTestSupport.fakePlayer(level, "00000000-0000-0000-0000-000000001433",
                "TalismanFacing");
        // The support block gives the BlockItem a real face to click. The table is expected one
        // block above it, on the UP face named in the hit result below.
        BlockPos supportPos = helper.m_177449_(new BlockPos(5, 2, 5));
        BlockPos tablePos = supportPos.m_7494_();
        level.m_7731_(supportPos, Blocks.f_50069_.m_49966_(), 3);

        // Each pass repeats the placement for one of the four horizontal player facings.
        for (Direction playerFacing : Direction.Plane.HORIZONTAL) {
            // The table position is reset before each attempt. Otherwise the block left by the
            // previous pass would occupy the target and the next placement could not land there.
            level.m_7731_(tablePos, Blocks.f_50016_.m_49966_(), 3);
            // The player is put back at the same spot each pass, half a block into the support
            // column and two and a half blocks along z, so only the yaw changes between passes.
            player.m_6034_(supportPos.m_123341_() + 0.5D, supportPos.m_123342_() + 1.0D,
                    supportPos.m_123343_() + 2.5D);
            // Yaw comes from the loop direction and pitch is zeroed, so the placement context sees
            // a purely horizontal look.
            player.m_146922_(playerFacing.m_122435_());
            player.m_146926_(0.0F);
            player.m_21008_(InteractionHand.MAIN_HAND,
                    new ItemStack(ModItems.TALISMAN_TABLE.get()));

            // Placement goes through the table item's own use-on path with a hit on the top face
            // of the support, rather than setting the block state directly.
            InteractionResult result = ModItems.TALISMAN_TABLE.get().m_6225_(new UseOnContext(player,
                    InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.m_82512_(supportPos), Direction.UP, supportPos, false)));
            BlockState placed = level.m_8055_(tablePos);
            helper.m_246336_(result.m_19077_() && placed.m_60713_(ModBlocks.TALISMAN_TABLE.get()),
                    "The talisman table must place through its real BlockItem path");
            // The facing the table receives is checked against a value derived from the player's
            // facing, once for each of the four passes.
            TalismanTableGameTestSupport.assertFacing(helper, placed, playerFacing.m_122424_());
        }

        // The default state must face NORTH. It is the base for every rotation and mirror check
        // that follows.
        BlockState north = ModBlocks.TALISMAN_TABLE.get().m_49966_();
        TalismanTableGameTestSupport.assertFacing(helper, north, Direction.NORTH);
        TalismanTableGameTestSupport.assertFacing(helper, north.m_60717_(Rotation.CLOCKWISE_90), Direction.EAST);
        TalismanTableGameTestSupport.assertFacing(helper, north.m_60717_(Rotation.CLOCKWISE_180), Direction.SOUTH);
        TalismanTableGameTestSupport.assertFacing(helper, north.m_60717_(Rotation.COUNTERCLOCKWISE_90), Direction.WEST);
        // Mirroring across LEFT_RIGHT maps a north-facing table to SOUTH.
        TalismanTableGameTestSupport.assertFacing(helper, north.m_60715_(Mirror.LEFT_RIGHT), Direction.SOUTH);
        // Transforms compose in order. CLOCKWISE_90 first turns NORTH into EAST, and FRONT_BACK
        // then mirrors EAST into WEST.
        TalismanTableGameTestSupport.assertFacing(helper,
                north.m_60717_(Rotation.CLOCKWISE_90).m_60715_(Mirror.FRONT_BACK), Direction.WEST);

        // The shape is queried at the table position with an empty collision context. Only the
        // block state decides its geometry, since no table has to be placed there.
        VoxelShape shape = north.m_60651_(level, tablePos, CollisionContext.m_82749_());
        // In block-model pixels this box spans x and z from 4 to 12 and y from 0 to 12. The test
        // treats it as the gap under the top, between the legs.
        VoxelShape openCenter = Block.m_49796_(4.0D, 0.0D, 4.0D, 12.0D, 12.0D, 12.0D);
        // Not a full cube, and nothing inside the space between the legs.
        helper.m_246336_(!shape.m_83281_()
                        && Shapes.m_83157_(shape, Shapes.m_83144_(), BooleanOp.f_82687_)
                        && !Shapes.m_83157_(shape, openCenter, BooleanOp.f_82689_)
                        && north.m_60811_() == PushReaction.BLOCK,
                "The talisman table must keep a tabletop and legs rather than a full-cube shape");
        // The test passes only after all four placements and every state and shape check above
        // have succeeded.
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = TIMEOUT_TICKS)
    public static void menuValidityRequiresExactLiveNearbyTableBlockEntity(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // Each fake player gets its own fixed identifier and name, so players from different tests
        // in the template stay distinct.
        ServerPlayer player = TalismanTableGameTestSupport.fakePlayer(level, "00000000-0000-0000-0000-000000001434",
                "TalismanValid");
        BlockPos tablePos = helper.m_177449_(new BlockPos(7, 3, 7));
        level.m_7731_(tablePos, ModBlocks.TALISMAN_TABLE.get().m_49966_(), 3);
        // Horizontal distance 8.0 sits exactly on the boundary that the assertion below still
        // treats as valid.
        TalismanTableGameTestSupport.setHorizontalDistance(player, tablePos, 8.0D);
        TalismanTableBlockEntity original = TalismanTableGameTestSupport.tableEntityAt(level, tablePos);
        // The long argument is a per-session value. Each menu in this class is given a different
        // one, and the same value is later passed back to tryComplete.
        TalismanDrawingMenu menu = TalismanTableGameTestSupport.menuAt(player, tablePos, 101L);
        helper.m_246336_(level.m_8055_(tablePos).m_60713_(ModBlocks.TALISMAN_TABLE.get())
                        && menu.tablePos().equals(tablePos) && menu.m_6875_(player),
                "The exact talisman table must keep its owner menu valid at eight blocks");

        // The menu must go invalid as soon as the block is gone, with no tick in between.
        level.m_46961_(tablePos, false);
        helper.m_246336_(!menu.m_6875_(player),
                "Breaking the table must immediately invalidate its menu");
        level.m_7731_(tablePos, ModBlocks.TALISMAN_TABLE.get().m_49966_(), 3);
        // The block entity is fetched again after re-placing. The identity check below then
        // compares it against the instance captured before the break.
        TalismanTableBlockEntity replacement = TalismanTableGameTestSupport.tableEntityAt(level, tablePos);
        // Position equality alone must not restore validity. The old menu still reports the same
        // position, yet stays invalid because the new block entity is a different instance.
        helper.m_246336_(replacement != original && !replacement.m_58901_() && menu.tablePos().equals(tablePos)
                        && !menu.m_6875_(player),
                "Re-placing the same block at the same coordinates must not revive a menu bound "
                        + "to the removed block-entity identity");
        // A fresh menu opened on the replacement block entity must be valid, which shows that the
        // earlier failure came from the old binding and not from the position.
        TalismanDrawingMenu replacementMenu = TalismanTableGameTestSupport.menuAt(player, tablePos, 102L);
        helper.m_246336_(replacementMenu.m_6875_(player),
                "A new session bound to the replacement block entity must be valid");
        // Putting a different block at the table position must end the replacement session as
        // well.
        level.m_7731_(tablePos, Blocks.f_50091_.m_49966_(), 3);
        helper.m_246336_(!replacementMenu.m_6875_(player),
                "Replacing the table with another block must invalidate the replacement menu");

        level.m_7731_(tablePos, ModBlocks.TALISMAN_TABLE.get().m_49966_(), 3);
        // The table is rebuilt here so the last check fails only because of distance.
        TalismanDrawingMenu distantMenu = TalismanTableGameTestSupport.menuAt(player, tablePos, 103L);
        // At 8.25 the player is a quarter block past the radius accepted at 8.0.
        TalismanTableGameTestSupport.setHorizontalDistance(player, tablePos, 8.25D);
        helper.m_246336_(!distantMenu.m_6875_(player),
                "Moving beyond the eight-block menu radius must invalidate the session");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = TIMEOUT_TICKS)
    public static void materialSlotsAcceptOnlyTheirExactMaterialFamilies(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = TalismanTableGameTestSupport.fakePlayer(level, "00000000-0000-0000-0000-000000001435",
                "TalismanSlots");
        BlockPos tablePos = TalismanTableGameTestSupport.placeNearbyTable(helper, player, new BlockPos(6, 3, 6));
        TalismanDrawingMenu menu = TalismanTableGameTestSupport.menuAt(player, tablePos, 201L);
        // Slots 0, 1 and 2 of the menu are expected to be paper, cinnabar and brush.
        Slot paper = menu.m_38853_(0);
        Slot cinnabar = menu.m_38853_(1);
        Slot brush = menu.m_38853_(2);

        // Paper and cinnabar slots must refuse both insertion and pickup even for their own
        // matching items. Materials move only through the menu's dedicated actions.
        helper.m_246336_(!paper.m_5857_(new ItemStack(ModItems.TALISMAN_PAPER.get()))
                        && !paper.m_8010_(player)
                        && !cinnabar.m_5857_(new ItemStack(ModItems.CINNABAR.get()))
                        && !cinnabar.m_8010_(player),
                "Paper and cinnabar must be read-only proxies; bounded menu actions own access");
        // Both a plain writing brush and the low-tier talisman brush must be accepted in the brush
        // slot. A non-brush vanilla item and cinnabar must be refused.
        helper.m_246336_(brush.m_5857_(new ItemStack(ModItems.WRITING_BRUSH.get()))
                        && brush.m_5857_(new ItemStack(ModItems.TALISMAN_BRUSH_LOW.get()))
                        && !brush.m_5857_(new ItemStack(Items.f_42390_))
                        && !brush.m_5857_(new ItemStack(ModItems.CINNABAR.get())),
                "The brush slot must accept damageable talisman brushes and reject wrong items");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = TIMEOUT_TICKS)
    public static void completionIsAtomicWhenInventoryIsFull(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = TalismanTableGameTestSupport.fakePlayer(level, "00000000-0000-0000-0000-000000001436",
                "TalismanAtomic");
        BlockPos tablePos = TalismanTableGameTestSupport.placeNearbyTable(helper, player, new BlockPos(8, 3, 8));
        // The player's main inventory is filled first, so the first completion attempt has nowhere
        // to put its output.
        TalismanTableGameTestSupport.fillMainInventory(player);
        long nonce = 301L;
        TalismanDrawingMenu menu = TalismanTableGameTestSupport.menuAt(player, tablePos, nonce);
        // The menu is placed in the player's open-menu field before tryComplete runs against this
        // player.
        player.f_36096_ = menu;
        TalismanTableGameTestSupport.setQi(player, 100L);
        // The table gets two paper, two cinnabar and a low-tier brush, which leaves enough for one
        // successful completion after the rejected one.
        TalismanTableGameTestSupport.setMaterials(menu, 2, 2, ModItems.TALISMAN_BRUSH_LOW.get());
        TalismanPlan expectedPlan = TalismanPlan.current(TalismanUseMode.ACTIVE,
                List.of(TalismanGlyphCatalog.EXPLOSION));
        // The table's stored draft is set to the same mode and glyphs that tryComplete is called
        // with below.
        menu.tableEntity().setDraft(TalismanDraft.of(expectedPlan.useMode(), expectedPlan.glyphs()));

        // tryComplete returns false when it refuses to commit. The name rejected therefore holds
        // that false result, and the assertion expects it to be false.
        boolean rejected = menu.tryComplete(player, expectedPlan.useMode(),
                expectedPlan.glyphs(), 0, nonce);
        // After the refused attempt, Qi stays at 100, paper and cinnabar stay at 2, brush damage
        // and menu revision stay at 0, and no inscribed talisman is in the inventory.
        helper.m_246336_(!rejected && menu.paperCount() == 2 && menu.cinnabarCount() == 2
                        && menu.brushStack().m_41773_() == 0 && menu.revision() == 0
                        && CultivationCapability.get(player).orElseThrow().getCurrentQi() == 100L
                        && TalismanTableGameTestSupport.countInventoryItem(player,
                        ModItems.INSCRIBED_TALISMAN.get()) == 0,
                "A full inventory must reject completion without consuming "
                        + "Qi or any material");

        // Inventory slot 0 is emptied, leaving exactly one place for the output.
        player.m_150109_().m_6836_(0, ItemStack.f_41583_);
        // The same session value and the same 0 argument are reused. The refused attempt changed
        // neither the revision nor anything else that would block a retry.
        boolean completed = menu.tryComplete(player, expectedPlan.useMode(),
                expectedPlan.glyphs(), 0, nonce);
        // Slot 0 is read because it is the only free slot, so a successful completion must have
        // put its output there.
        ItemStack output = player.m_150109_().m_8020_(0);
        TalismanPlanCodec.DecodeResult decoded = TalismanPlanCodec.read(output.m_41783_());
        // The successful completion spends Qi from 100 down to 76, a cost of 24. It also uses one
        // paper (2 to 1), one cinnabar (2 to 1) and one point of brush durability (damage 0 to 1),
        // and raises the revision from 0 to 1.
        helper.m_246336_(completed && menu.paperCount() == 1 && menu.cinnabarCount() == 1
                        && menu.brushStack().m_41773_() == 1 && menu.revision() == 1
                        && CultivationCapability.get(player).orElseThrow().getCurrentQi() == 76L,
                "One free slot must commit exactly 24 Qi, one paper, one cinnabar, "
                        + "and one durability");
        // The output's tag must decode successfully through TalismanPlanCodec into a plan equal to
        // the one built from the draft's mode and glyphs.
        helper.m_246336_(output.m_150930_(ModItems.INSCRIBED_TALISMAN.get()) && output.m_41613_() == 1
                        && decoded.isSuccess()
                        && decoded.plan().orElseThrow().equals(expectedPlan),
                "Successful completion must insert one talisman with the exact valid plan NBT");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = TIMEOUT_TICKS)
    public static void simultaneousMenusShareOneTableButDifferentTablesStayIsolated(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer first = TalismanTableGameTestSupport.fakePlayer(level, "00000000-0000-0000-0000-000000001437",
                "TalismanShareA");
        ServerPlayer second = TalismanTableGameTestSupport.fakePlayer(level, "00000000-0000-0000-0000-000000001438",
                "TalismanShareB");
        ServerPlayer other = TalismanTableGameTestSupport.fakePlayer(level, "00000000-0000-0000-0000-000000001439",
                "TalismanOther");
        BlockPos tablePos = helper.m_177449_(new BlockPos(9, 3, 9));
        // The second table sits three blocks along x from the first. It is a separate block entity
        // that both first-table sessions must leave untouched.
        BlockPos otherTablePos = helper.m_177449_(new BlockPos(12, 3, 9));
        level.m_7731_(tablePos, ModBlocks.TALISMAN_TABLE.get().m_49966_(), 3);
        level.m_7731_(otherTablePos, ModBlocks.TALISMAN_TABLE.get().m_49966_(), 3);
        // The two first-table players stand one block away on opposite sides of that table, both
        // well inside the eight-block radius.
        TalismanTableGameTestSupport.setHorizontalDistance(first, tablePos, 1.0D);
        TalismanTableGameTestSupport.setHorizontalDistance(second, tablePos, -1.0D);
        TalismanTableGameTestSupport.setHorizontalDistance(other, otherTablePos, 1.0D);
        TalismanDrawingMenu firstMenu = TalismanTableGameTestSupport.menuAt(first, tablePos, 401L);
        TalismanDrawingMenu secondMenu = TalismanTableGameTestSupport.menuAt(second, tablePos, 402L);
        TalismanDrawingMenu otherMenu = TalismanTableGameTestSupport.menuAt(other, otherTablePos, 403L);
        first.f_36096_ = firstMenu;
        second.f_36096_ = secondMenu;
        other.f_36096_ = otherMenu;
        TalismanTableGameTestSupport.setQi(first, 100L);
        TalismanTableGameTestSupport.setQi(second, 100L);
        // Only one paper and one cinnabar are loaded into the shared table, so its two sessions
        // compete for a single set of materials.
        TalismanTableGameTestSupport.setMaterials(firstMenu, 1, 1, ModItems.TALISMAN_BRUSH_LOW.get());
        // The other table gets different counts and a different brush tier, so any leak between
        // tables would show up as a changed value.
        TalismanTableGameTestSupport.setMaterials(otherMenu, 6, 7, ModItems.TALISMAN_BRUSH_IMMORTAL.get());
        // The draft is set through the first menu's block entity. The second menu is bound to the
        // same table, so it sees that draft too.
        firstMenu.tableEntity().setDraft(TalismanDraft.of(TalismanUseMode.ACTIVE,
                List.of(TalismanGlyphCatalog.EXPLOSION)));

        helper.m_246336_(firstMenu.m_6875_(first) && secondMenu.m_6875_(second),
                "Both same-table sessions must remain valid before either player commits");
        // Materials are compared before anything is committed. Both same-table menus must report
        // the shared table's contents, while the other menu reports only its own table.
        TalismanTableGameTestSupport.assertSharedAndIsolatedMaterials(helper, firstMenu, secondMenu, otherMenu);
        // The first player commits first, and then the second player tries the same plan on the
        // same table with its own session value.
        boolean firstCompleted = firstMenu.tryComplete(first, TalismanUseMode.ACTIVE,
                List.of(TalismanGlyphCatalog.EXPLOSION), 0, 401L);
        boolean secondCompleted = secondMenu.tryComplete(second, TalismanUseMode.ACTIVE,
                List.of(TalismanGlyphCatalog.EXPLOSION), 0, 402L);
        // The helper receives both outcomes along with all three players and menus, and checks how
        // the single material set was used and that the other table did not change.
        TalismanTableGameTestSupport.assertSingleSharedCompletion(helper, firstCompleted, secondCompleted,
                first, second, other, firstMenu, secondMenu, otherMenu);
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = TIMEOUT_TICKS)
    public static void qiGateAndShiftSealCommitOnlyTheAffordableMatchingStack(GameTestHelper helper) {
        // The check itself lives in TalismanBatchSealGameTests. This method only runs it under
        // this holder's template and timeout.
        TalismanBatchSealGameTests.verifyQiGateAndShiftSeal(helper);
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = TIMEOUT_TICKS)
    public static void tableInventoryNbtRoundTripPreservesExactStacksAndRejectsMalformedRows(
            GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos tablePos = helper.m_177449_(new BlockPos(6, 3, 10));
        level.m_7731_(tablePos, ModBlocks.TALISMAN_TABLE.get().m_49966_(), 3);
        // The block entity from the placed table receives the handcrafted tags below directly,
        // without going through a menu.
        TalismanTableBlockEntity original = TalismanTableGameTestSupport.tableEntityAt(level, tablePos);
        // Each material stack carries custom tag data and enchantments, so the round trip has to
        // keep more than item and count. For the brush, the value 23 reappears below as its
        // asserted damage.
        ItemStack paper = TalismanTableGameTestSupport.markedAndEnchanted(
                new ItemStack(ModItems.TALISMAN_PAPER.get(), 11), "paper", 3);
        ItemStack cinnabar = TalismanTableGameTestSupport.markedAndEnchanted(
                new ItemStack(ModItems.CINNABAR.get(), 17), "cinnabar", 4);
        ItemStack brush = TalismanTableGameTestSupport.markedAndEnchanted(
                new ItemStack(ModItems.TALISMAN_BRUSH_HIGH.get()), "brush", 23);

        // Legacy layout: one "Items" list holding the three material slots.
        CompoundTag legacy = new CompoundTag();
        ListTag legacyRows = new ListTag();
        legacyRows.add(TalismanTableGameTestSupport.savedStack(0, paper));
        legacyRows.add(TalismanTableGameTestSupport.savedStack(1, cinnabar));
        legacyRows.add(TalismanTableGameTestSupport.savedStack(2, brush));
        legacy.m_128365_("Items", legacyRows);
        // Loading the single Items list must spread its three indexed rows into paper, cinnabar
        // and brush storage with every stack intact.
        original.m_142466_(legacy);
        helper.m_246336_(TalismanTableGameTestSupport.exactStack(original.peekPaper(), paper)
                        && TalismanTableGameTestSupport.exactStack(original.peekCinnabar(), cinnabar)
                        && TalismanTableGameTestSupport.exactStack(original.getBrushStack(), brush),
                "Legacy three-slot NBT must migrate every custom stack tag without loss");

        // The tag saved from the migrated entity is the one that goes into the fresh instance
        // below.
        CompoundTag saved = original.m_187480_();
        // The reload target is built straight from position and state and not taken from the
        // level, so only the saved tag can give it its contents.
        TalismanTableBlockEntity reloaded = new TalismanTableBlockEntity(tablePos,
                level.m_8055_(tablePos));
        reloaded.m_142466_(saved);
        helper.m_246336_(TalismanTableGameTestSupport.exactStack(reloaded.peekPaper(), paper)
                        && TalismanTableGameTestSupport.exactStack(reloaded.peekCinnabar(), cinnabar)
                        && TalismanTableGameTestSupport.exactStack(reloaded.getBrushStack(), brush)
                        && reloaded.getBrushStack().m_41773_() == 23,
                "NBT round-trip must preserve item, count, damage, enchantments, and custom tags "
                        + "for every persistent material slot");
        // Client-side sync of the materials is checked against the same three reference stacks.
        TalismanTableGameTestSupport.assertClientMaterialSyncPaths(helper, original, paper, cinnabar, brush);

        // A paper page row that actually holds cinnabar.
        CompoundTag malformed = saved.m_6426_();
        ListTag maliciousRows = new ListTag();
        CompoundTag maliciousPage = new CompoundTag();
        maliciousPage.m_128405_("Page", 0);
        maliciousPage.m_128365_("Stack", new ItemStack(ModItems.CINNABAR.get(), 4).m_41739_(new CompoundTag()));
        maliciousRows.add(maliciousPage);
        malformed.m_128365_("PaperPages", maliciousRows);
        // Loading the bad row must leave paper empty and keep cinnabar and brush as they were.
        reloaded.m_142466_(malformed);
        // After the bad load, saving again must produce an empty PaperPages list, so the bad row
        // is not written back out.
        helper.m_246336_(reloaded.paperCount() == 0
                        && TalismanTableGameTestSupport.exactStack(reloaded.peekCinnabar(), cinnabar)
                        && TalismanTableGameTestSupport.exactStack(reloaded.getBrushStack(), brush)
                        && reloaded.m_187480_().m_128437_("PaperPages", 10).isEmpty(),
                "A malformed page family must fail closed without erasing other material families");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = TIMEOUT_TICKS)
    public static void facingUpdateKeepsBlockEntityAndRealBreakDropsSharedContentsOnce(
            GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer first = TalismanTableGameTestSupport.fakePlayer(level, "00000000-0000-0000-0000-000000001440",
                "TalismanBreakA");
        ServerPlayer second = TalismanTableGameTestSupport.fakePlayer(level, "00000000-0000-0000-0000-000000001441",
                "TalismanBreakB");
        BlockPos tablePos = helper.m_177449_(new BlockPos(10, 3, 6));
        level.m_7731_(tablePos, ModBlocks.TALISMAN_TABLE.get().m_49966_(), 3);
        // Two players stand on opposite sides of the table, one block away, each with its own
        // session on the same block entity.
        TalismanTableGameTestSupport.setHorizontalDistance(first, tablePos, 1.0D);
        TalismanTableGameTestSupport.setHorizontalDistance(second, tablePos, -1.0D);
        TalismanTableBlockEntity original = TalismanTableGameTestSupport.tableEntityAt(level, tablePos);
        TalismanDrawingMenu firstMenu = TalismanTableGameTestSupport.menuAt(first, tablePos, 501L);
        TalismanDrawingMenu secondMenu = TalismanTableGameTestSupport.menuAt(second, tablePos, 502L);
        first.f_36096_ = firstMenu;
        second.f_36096_ = secondMenu;
        // Start from a clean slate for any pending item returns of these fake players.
        PlayerItemReturn.clearPendingForGameTest(first);
        PlayerItemReturn.clearPendingForGameTest(second);
        // The helper installs materials in the table and returns them together with an area, which
        // is used at the end to find the dropped items.
        TalismanTableGameTestSupport.BreakMaterials materials = TalismanTableGameTestSupport.installBreakMaterials(
                level, tablePos, original);

        // Only the facing property changes, to EAST. The block entity and its contents must
        // survive this update, and the helper checks that.
        BlockState rotated = level.m_8055_(tablePos).m_61124_(TalismanTableBlock.f_54117_, Direction.EAST);
        level.m_7731_(tablePos, rotated, 3);
        TalismanTableGameTestSupport.assertFacingUpdatePreserved(helper, level, tablePos, original, materials);

        // The break is done on behalf of the first player with the drop flag set, unlike the plain
        // removal in the validity test.
        helper.m_246336_(level.m_46953_(tablePos, true, first),
                "A real survival-style break must remove the table");
        // Both sessions are closed after the break, so the closing logic runs while the table's
        // contents have already been released.
        firstMenu.m_6877_(first);
        secondMenu.m_6877_(second);
        // Each player's open-menu field is set back to the player's own other menu field once the
        // session has closed.
        first.f_36096_ = first.f_36095_;
        second.f_36096_ = second.f_36095_;
        // The helper compares the table, both players, both menus and the recorded materials to
        // check that only one path handed out the shared contents.
        TalismanTableGameTestSupport.assertSingleBreakAuthority(helper, level, tablePos, original, first, second,
                firstMenu, secondMenu, materials);
        // Discard the dropped items and clear pending returns so nothing outlives the test.
        level.m_45976_(ItemEntity.class, materials.observation()).forEach(Entity::m_146870_);
        PlayerItemReturn.clearPendingForGameTest(first);
        PlayerItemReturn.clearPendingForGameTest(second);
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = TIMEOUT_TICKS)
    public static void tableBlockEntityExposesNoAutomationInventorySurface(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos tablePos = helper.m_177449_(new BlockPos(11, 3, 11));
        level.m_7731_(tablePos, ModBlocks.TALISMAN_TABLE.get().m_49966_(), 3);
        TalismanTableBlockEntity table = TalismanTableGameTestSupport.tableEntityAt(level, tablePos);
        // The upcast to Object lets the instanceof checks below compile against interfaces that
        // the block entity type may not implement.
        Object tableObject = table;
        boolean sidedCapability = false;
        // Each of the six directions is queried, and any present handler turns the accumulated
        // flag true.
        for (Direction direction : Direction.values()) {
            sidedCapability |= table.getCapability(ForgeCapabilities.ITEM_HANDLER, direction).isPresent();
        }
        // The table must offer no automation access at all: it is neither a vanilla Container nor
        // a WorldlyContainer, and has no item handler on the null side or on any face.
        helper.m_246336_(!(tableObject instanceof Container)
                        && !(tableObject instanceof WorldlyContainer)
                        && !table.getCapability(ForgeCapabilities.ITEM_HANDLER).isPresent()
                        && !sidedCapability,
                "The table block entity must expose neither vanilla Container/"
                        + "WorldlyContainer nor unsided/sided Forge ITEM_HANDLER automation access");
        helper.m_177412_();
    }

}
