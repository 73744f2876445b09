/*
 * Builds and maintains a 3-wide standing banner made of up to twelve blocks of this type. Each
 * block stores its PART index (row = part / 3 counted from the bottom, column = part % 3 across)
 * along with a shared facing and TOP_ANCHOR flag. origin and piece convert between any piece and
 * the bottom-centre origin, and placement, removal and mirroring all walk the pieces through them.
 * The clicked cell becomes the top-centre piece, and setPlacedBy fills in the rest and copies the
 * item's BannerText into each block entity. Breaking a piece removes its siblings, and drops and
 * pick-block carry the text back onto the item.
 */
package com.teldavo.cultivation.block;

import com.teldavo.cultivation.network.BannerEditPacket;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Standing banner, 3 wide and 4 tall (3 tall without the top anchor). */
public final class QingqiuBannerBlock extends HorizontalDirectionalBlock implements EntityBlock {
    /**
     * Piece index 0 to 11; 0 to 2 form the bottom row, 9 to 11 exist only with TOP_ANCHOR, and
     * column 1 is the centre.
     */
    public static final IntegerProperty PART = IntegerProperty.m_61631_("part", 0, 11);
    public static final BooleanProperty TOP_ANCHOR = BooleanProperty.m_61465_("top_anchor");
    /**
     * Re-entrancy guard for onRemove, held on the block object rather than per position; it is
     * true only while siblings are being removed.
     */
    private boolean removing;

    /**
     * Twelve pieces (four rows) with the top anchor, nine (three rows) without; every loop over
     * PART stops at this count.
     */
    public static int pieces(BlockState state) { return state.m_61143_(TOP_ANCHOR) ? 12 : 9; }

    public QingqiuBannerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(f_49792_.m_61090_()
                .m_61124_(f_54117_, Direction.NORTH)
                .m_61124_(PART, 1)
                .m_61124_(TOP_ANCHOR, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_54117_, PART, TOP_ANCHOR);
    }

    /** Origin is the bottom-center piece. */
    public static BlockPos origin(BlockPos pos, BlockState state) {
        int part = state.m_61143_(PART);
        // Moves down part / 3 rows and 1 - part % 3 toward the facing's clockwise side; for
        // example, part 10 (row 3, column 1) gives three blocks down and zero sideways.
        return pos.m_6625_(part / 3)
                .m_5484_(state.m_61143_(f_54117_).m_122427_(), 1 - part % 3);
    }

    /**
     * Inverse of origin: piece(origin(pos, state), facing, part) gives back pos. For example, part
     * 5 is one row up and one step clockwise from the origin.
     */
    public static BlockPos piece(BlockPos origin, Direction facing, int part) {
        return origin.m_6630_(part / 3)
                .m_5484_(facing.m_122427_(), part % 3 - 1);
    }

    @Override public BlockState m_5573_(BlockPlaceContext context) {
        // The clicked position is taken as PART 10, the top-centre piece, so the banner hangs
        // three rows down and one column to each side; facing is the opposite of the player's
        // horizontal direction.
        BlockState state = m_49966_()
                .m_61124_(f_54117_, context.m_8125_().m_122424_())
                .m_61124_(PART, 10)
                .m_61124_(TOP_ANCHOR, true);
        BlockPos base = origin(context.m_8083_(), state);
        // Each of the twelve target cells must be inside build height, loaded, inside the world
        // border, replaceable and free of fluid, or null cancels the placement. The player checks
        // are grouped under &&, so they run only when a player is present.
        for (int i = 0; i < pieces(state); i++) {
            BlockPos p = piece(base, state.m_61143_(f_54117_), i);
            if (context.m_43725_().m_151570_(p)
                    || !context.m_43725_().m_46805_(p)
                    || !context.m_43725_().m_6857_().m_61937_(p)
                    || !context.m_43725_().m_8055_(p).m_60629_(BlockPlaceContext.m_43644_(context, p, context.m_43719_()))
                    || !context.m_43725_().m_6425_(p).m_76178_()
                    || context.m_43723_() != null
                    && (!context.m_43725_().m_7966_(context.m_43723_(), p)
                    || !context.m_43723_().m_36204_(p, context.m_43719_(), context.m_43722_()))) return null;
        }
        return state;
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, LivingEntity who, ItemStack stack) {
        // Only the server builds the remaining pieces.
        if (level.f_46443_) return;
        // Without a tag the text is empty; tag text passes through sanitize before any block
        // entity sees it.
        String text = stack.m_41782_() ? QingqiuBannerBlockEntity.sanitize(stack.m_41783_().m_128461_("BannerText")) : "";
        BlockPos base = origin(pos, state);
        for (int i = 0; i < pieces(state); i++) {
            BlockPos p = piece(base, state.m_61143_(f_54117_), i);
            // The clicked cell already holds the placed state, so only the other cells are set,
            // each with its own PART and flags 3. Text goes to every piece, including the clicked
            // one.
            if (!p.equals(pos)) level.m_7731_(p, state.m_61124_(PART, i), 3);
            if (level.m_7702_(p) instanceof QingqiuBannerBlockEntity be) be.setText(text);
        }
    }

    @Override public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new QingqiuBannerBlockEntity(pos, state);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return QingqiuBannerGeometry.shape(state.m_61143_(f_54117_), state.m_61143_(PART), state.m_61143_(TOP_ANCHOR));
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState replacement, boolean moving) {
        // Same-block state changes, the client, and the nested calls caused by removing siblings
        // go straight to super; without the removing check, each sibling removal would start
        // another sweep.
        if (state.m_60713_(replacement.m_60734_()) || level.f_46443_ || removing) {
            super.m_6810_(state, level, pos, replacement, moving);
            return;
        }
        removing = true;
        try {
            BlockPos base = origin(pos, state);
            for (int i = 0; i < pieces(state); i++) {
                BlockPos p = piece(base, state.m_61143_(f_54117_), i);
                // Only cells still holding exactly the expected piece state are removed, so a
                // block that replaced a piece is left alone.
                if (!p.equals(pos) && level.m_8055_(p).equals(state.m_61124_(PART, i)))
                    level.m_7471_(p, false);
            }
        } finally { removing = false; }
        super.m_6810_(state, level, pos, replacement, moving);
    }

    @Override
    public List<ItemStack> m_49635_(BlockState state, LootParams.Builder params) {
        ItemStack stack = new ItemStack(this);
        // Blank banners drop an item with no tag; the text is stored only when the block entity's
        // text is non-empty.
        if (params.m_287159_(LootContextParams.f_81462_)
                instanceof QingqiuBannerBlockEntity be && !be.text().isEmpty())
            stack.m_41784_().m_128359_("BannerText", be.text());
        return List.of(stack);
    }

    @Override
    public ItemStack m_7397_(BlockGetter level, BlockPos pos, BlockState state) {
        ItemStack stack = new ItemStack(this);
        if (level.m_7702_(pos) instanceof QingqiuBannerBlockEntity be && !be.text().isEmpty())
            stack.m_41784_().m_128359_("BannerText", be.text());
        return stack;
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                 InteractionHand hand, BlockHitResult hit) {
        // Only a server player who may build and may interact at this position gets the edit
        // screen; the sided result is success on the client and consume on the server whether or
        // not it opened.
        if (player instanceof ServerPlayer serverPlayer && player.m_36326_()
                && level.m_7966_(player, pos))
            BannerEditPacket.open(serverPlayer, pos);
        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        return state.m_61124_(f_54117_, rotation.m_55954_(state.m_61143_(f_54117_)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        if (mirror == Mirror.NONE) return state;
        int part = state.m_61143_(PART);
        // Mirroring flips the facing and swaps the outer columns within a row using part / 3 * 3 +
        // 2 - part % 3, so 3 becomes 5, 9 becomes 11, and centre pieces such as 4 stay put.
        return m_6843_(state, mirror.m_54846_(state.m_61143_(f_54117_)))
                .m_61124_(PART, part / 3 * 3 + 2 - part % 3);
    }
}
