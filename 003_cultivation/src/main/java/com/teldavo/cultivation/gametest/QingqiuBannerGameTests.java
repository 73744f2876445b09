/*
 * Game tests for the multi-cell Qingqiu banner block. The first test places the banner in every
 * horizontal facing, hanging or standing. For each it checks that all pieces point back to one
 * origin cell, keep their text through a save and load, and stay thin along the facing axis. It
 * then removes each piece in turn and requires the whole banner to go with a single inscribed
 * drop, followed by checks on a real break and on text sanitizing. The second test checks the
 * placement check against a blocking cell, water, a hanging click and a side click.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.block.QingqiuBannerBlock;
import com.teldavo.cultivation.block.QingqiuBannerBlockEntity;
import com.teldavo.cultivation.registry.ModBlocks;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class QingqiuBannerGameTests {
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "qingqiuBannerBatch")
    public static void bannerOrientationPersistenceAndRemoval(GameTestHelper h) {
        QingqiuBannerBlock block = ModBlocks.QINGQIU_BANNER.get();
        ServerLevel level = h.m_177100_();
        BlockPos base = h.m_177449_(new BlockPos(3, 2, 3));

        // Hanging banners have 12 pieces and standing ones 9, so the sweep covers 4×9 + 4×12 = 84
        // removal cases, the count in the final log line.
        for (boolean top : new boolean[]{false, true}) {
            for (Direction facing : Direction.Plane.HORIZONTAL) {
                for (int broken = 0; broken < (top ? 12 : 9); broken++) {
                    BlockState state = block.m_49966_()
                            .m_61124_(QingqiuBannerBlock.f_54117_, facing)
                            .m_61124_(QingqiuBannerBlock.TOP_ANCHOR, top);
                    // The item's tag carries "BannerText", and every piece's block entity is later
                    // expected to read back "Test" from it.
                    ItemStack item = new ItemStack(block);
                    item.m_41784_().m_128359_("BannerText", "Test");
                    // Only the base cell is set directly. The m_6402_ call, given a null placer
                    // and the item, is expected to create the other pieces.
                    level.m_7731_(base, state, 3);
                    block.m_6402_(level, base, state, null, item);

                    // Piece i must be the banner block with PART equal to i, and its origin must
                    // resolve back to base.
                    for (int i = 0; i < QingqiuBannerBlock.pieces(state); i++) {
                        BlockPos p = QingqiuBannerBlock.piece(base, facing, i);
                        BlockState s = level.m_8055_(p);
                        h.m_246336_(s.m_60713_(block)
                                        && s.m_61143_(QingqiuBannerBlock.PART) == i
                                        && QingqiuBannerBlock.origin(p, s).equals(base),
                                "All pieces share the same origin in every orientation");
                        // Saves the live block entity and loads the tag into a new one, so the
                        // text check covers what gets written as well as what gets read.
                        QingqiuBannerBlockEntity be = (QingqiuBannerBlockEntity) level.m_7702_(p);
                        CompoundTag saved = be.m_187482_();
                        QingqiuBannerBlockEntity loaded = new QingqiuBannerBlockEntity(p, s);
                        loaded.m_142466_(saved);
                        h.m_246336_(loaded.text().equals("Test"), "Text must persist for every piece");
                        // Measures the shape's bounding box along the facing axis: one box
                        // dimension for Z facings, the other for X. The limit 0.28126 is 4.5/16 =
                        // 0.28125 plus a small tolerance.
                        AABB shape = s.m_60808_(level, p).m_83215_();
                        h.m_246336_((facing.m_122434_() == Direction.Axis.Z
                                        ? shape.m_82385_() : shape.m_82362_()) <= 0.28126,
                                "Frame and raised bindings stay within 4.5/16 block");
                    }

                    // The state and block entity are captured before removal, so drops are
                    // computed from the old data after the cell is gone; exactly one inscribed
                    // stack must result.
                    BlockPos p = QingqiuBannerBlock.piece(base, facing, broken);
                    BlockState old = level.m_8055_(p);
                    BlockEntity be = level.m_7702_(p);
                    level.m_7471_(p, false);
                    List<ItemStack> drops = Block.m_49869_(old, level, p, be);
                    h.m_246336_(drops.size() == 1
                                    && drops.get(0).m_41783_().m_128461_("BannerText").equals("Test"),
                            "Post-removal loot preserves one inscription");
                    // Every position the banner used must no longer hold the banner after one
                    // piece is removed.
                    for (int i = 0; i < QingqiuBannerBlock.pieces(state); i++) {
                        h.m_246336_(!level.m_8055_(QingqiuBannerBlock.piece(base, facing, i)).m_60713_(block),
                                "No orphan pieces");
                    }
                }
            }
        }

        // A default-state banner inscribed "Drop" is placed, then the cell two above and one east
        // of base is destroyed with drops on.
        BlockState state = block.m_49966_();
        ItemStack item = new ItemStack(block);
        item.m_41784_().m_128359_("BannerText", "Drop");
        level.m_7731_(base, state, 3);
        block.m_6402_(level, base, state, null, item);
        level.m_46961_(base.m_6630_(2).m_122029_(), true);
        // Sums stack sizes of matching item entities within 4 blocks of base. The failure message
        // lists offsets and the drop gamerule to help find a wrong count.
        List<ItemEntity> spawned = level.m_6443_(ItemEntity.class, new AABB(base).m_82400_(4.0),
                e -> e.m_32055_().m_150930_(block.m_5456_()));
        int droppedCount = spawned.stream().mapToInt(e -> e.m_32055_().m_41613_()).sum();
        h.m_246336_(droppedCount == 1, "Destroying a top corner drops exactly one item (got " + droppedCount + " in "
                + spawned.size() + " entities at " + spawned.stream().map(e -> e.m_20183_().m_121996_(base).m_123344_()).toList()
                + ", doTileDrops=" + level.m_46469_().m_46207_(GameRules.f_46136_) + ")");
        h.m_246336_(spawned.get(0).m_32055_().m_41783_().m_128461_("BannerText")
                .equals("Drop"), "Real drop retains inscription");
        // Removes the spawned drops so they don't stay in the test area.
        spawned.forEach(Entity::m_146870_);
        // Text longer than eight characters is cut to the first eight, and newline and §
        // characters are removed.
        h.m_246336_(QingqiuBannerBlockEntity.sanitize("123456789").equals("12345678"),
                "Eight-character limit");
        h.m_246336_(QingqiuBannerBlockEntity.sanitize("A\nB\u00A7C").equals("ABC"),
                "Control/format characters rejected");

        TeldavoCultivationMod.LOGGER.info("QingqiuBanner PASS orientationPersistenceAndRemoval (84 cases)");
        h.m_177412_();
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "qingqiuBannerBatch")
    public static void bannerPlacementPreflight(GameTestHelper h) {
        QingqiuBannerBlock block = ModBlocks.QINGQIU_BANNER.get();
        ServerLevel level = h.m_177100_();
        Player player = h.m_177368_();
        player.m_146922_(0.0F);
        BlockPos base = h.m_177449_(new BlockPos(3, 2, 3));
        ItemStack item = new ItemStack(block);
        // Clicks the UP face of the cell three above base; with nothing in the way, a state must
        // come back.
        var context = new BlockPlaceContext(level, player, net.minecraft.world.InteractionHand.MAIN_HAND, item,
                new BlockHitResult(Vec3.m_82512_(base.m_6630_(3)), Direction.UP, base.m_6630_(3), false));
        h.m_246336_(block.m_5573_(context) != null, "Empty volume accepts placement");

        // A Blocks.f_50069_ block two above and one east of base must make the whole placement
        // fail; it is removed again before the next case.
        BlockPos occupied = base.m_6630_(2).m_122029_();
        level.m_7731_(occupied, Blocks.f_50069_.m_49966_(), 3);
        h.m_246336_(block.m_5573_(context) == null, "Obstructed side/top rejects entire placement");
        level.m_7471_(occupied, false);

        // Water in the same cell must also make placement fail; the cell is then set to
        // Blocks.f_50016_.
        level.m_7731_(occupied, Blocks.f_49990_.m_49966_(), 3);
        h.m_246336_(block.m_5573_(context) == null, "Water is not silently erased");
        level.m_7731_(occupied, Blocks.f_50016_.m_49966_(), 3);

        // Clicking the DOWN face of a block four above base must yield PART 10, and its origin
        // must still resolve to base.
        level.m_7731_(base.m_6630_(4), Blocks.f_50069_.m_49966_(), 3);
        var hanging = new BlockPlaceContext(level, player, net.minecraft.world.InteractionHand.MAIN_HAND, item,
                new BlockHitResult(Vec3.m_82512_(base.m_6630_(4)), Direction.DOWN, base.m_6630_(4), false));
        BlockState state = block.m_5573_(hanging);
        h.m_246336_(state != null && state.m_61143_(QingqiuBannerBlock.PART) == 10,
                "Underside placement starts at top center: clicked=" + hanging.m_8083_() + " state=" + state);
        h.m_246336_(QingqiuBannerBlock.origin(hanging.m_8083_(), state).equals(base), "Top anchor extends three cells downward");
        AABB shape = state.m_60808_(level, hanging.m_8083_()).m_83215_();
        // The upper bound of the hanging piece's box must be at most half a block, with a small
        // tolerance.
        h.m_246336_(shape.f_82292_ <= 0.50001, "Top hanger only occupies lower half of anchor cell");

        // A block north of the cell three above base, clicked on its SOUTH face, must also yield
        // PART 10.
        BlockPos side = base.m_6630_(3).m_122012_();
        level.m_7731_(side, Blocks.f_50069_.m_49966_(), 3);
        var sideContext = new BlockPlaceContext(level, player, net.minecraft.world.InteractionHand.MAIN_HAND, item,
                new BlockHitResult(Vec3.m_82512_(side), Direction.SOUTH, side, false));
        h.m_246336_(block.m_5573_(sideContext).m_61143_(QingqiuBannerBlock.PART) == 10,
                "Side placement also anchors at top");

        TeldavoCultivationMod.LOGGER.info("QingqiuBanner PASS placementPreflight");
        h.m_177412_();
    }
}
