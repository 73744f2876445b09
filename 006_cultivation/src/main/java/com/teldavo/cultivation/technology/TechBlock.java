/*
 * Defines a directional machine block whose state carries a facing and a lit flag, and which hands
 * its behaviour to a TechBlockEntity created at its position. Placing the block records the placer
 * as owner on the entity. Right-clicks are forwarded to the entity on the server, and a
 * server-only ticker calls the entity's serverTick. Replacing the block with a different block
 * tells TechNetworks to invalidate the network at this position. The kind and tier given to the
 * constructor are read back by the entity, and they also pick the collision shape and the tooltip.
 */
package com.teldavo.cultivation.technology;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class TechBlock extends Block implements EntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;

    public static final BooleanProperty LIT = BlockStateProperties.f_61443_;

    /**
     * Selects the block entity's behaviour, the collision shape and the tooltip; the entity copies
     * it when it is constructed.
     */
    public final TechKind kind;

    /**
     * Copied into the entity, where it indexes reservoir capacity, refines the gauge step and
     * shortens fabricator operation time.
     */
    public final int tier;

    public TechBlock(BlockBehaviour.Properties properties, TechKind kind, int tier) {
        super(properties);
        this.kind = kind;
        this.tier = tier;
        // The default state faces north and is unlit; both properties must be registered in the
        // builder method below, or setting them here fails.
        m_49959_(f_49792_.m_61090_()
                .m_61124_(FACING, Direction.NORTH)
                .m_61124_(LIT, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING, LIT);
    }

    /**
     * Uses the opposite of the player's horizontal looking direction, so a player looking north
     * places a block facing south.
     */
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // The cube faces the placing player.
        return m_49966_().m_61124_(FACING, context.m_8125_().m_122424_());
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        // Turns the mirror into the rotation it implies for the current facing, then applies that
        // rotation through the rotate method above.
        return m_6843_(state, mirror.m_54846_(state.m_61143_(FACING)));
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new TechBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(
            Level level, BlockState state, BlockEntityType<T> type) {
        // No ticker is returned on the client or for any other entity type, so serverTick only
        // runs server-side; the cast in the lambda relies on that type check.
        return level.f_46443_ || type != TechContent.ENTITY.get()
                ? null
                : (lvl, pos, blockState, entity) -> ((TechBlockEntity) entity).serverTick();
    }

    @Override
    public InteractionResult m_6227_(
            BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // On the client the click is reported as handled without further work; the server decides
        // the real outcome, and a missing or foreign entity passes the click on.
        if (level.f_46443_) {
            return InteractionResult.SUCCESS;
        }
        return level.m_7702_(pos) instanceof TechBlockEntity machine
                ? machine.use(player, hand)
                : InteractionResult.PASS;
    }

    @Override
    public void m_6402_(
            Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        if (level.m_7702_(pos) instanceof TechBlockEntity technology) {
            // A null placer leaves the owner null; changed() marks the entity so the owner is
            // saved.
            technology.owner = placer == null ? null : placer.m_20148_();
            technology.changed();
        }
    }

    @Override
    public void m_6810_(
            BlockState state, Level level, BlockPos pos, BlockState replacement, boolean moving) {
        // Only a change to a different block counts as removal; a state change of this same block,
        // such as facing or lit, keeps the network intact.
        if (state.m_60734_() != replacement.m_60734_() && level instanceof ServerLevel server) {
            TechNetworks.invalidate(server, pos);
        }
        super.m_6810_(state, level, pos, replacement, moving);
    }

    @Override
    @SuppressWarnings("deprecation")
    public VoxelShape m_5940_(
            BlockState state, BlockGetter getter, BlockPos pos, CollisionContext context) {
        // The hover kind gets a 2-pixel base plate, a 12-pixel inset core and a 2-pixel top plate
        // on the 16-pixel grid; every other kind is a full cube.
        return kind == TechKind.HOVER
                ? Shapes.m_83124_(
                m_49796_(0, 0, 0, 16, 2, 16),
                m_49796_(2, 2, 2, 14, 14, 14),
                m_49796_(0, 14, 0, 16, 16, 16))
                : Shapes.m_83144_();
    }

    @Override
    public void m_5871_(
            ItemStack stack, BlockGetter getter, List<Component> tooltip, TooltipFlag flag) {
        // Adds exactly one line, the kind's description, regardless of the stack's contents or the
        // tooltip flag.
        tooltip.add(kind.description());
    }
}
