/*
 * One block class serves as both gate core and frame, chosen by the core flag. Only core instances
 * create a RealmGateCore block entity, tick on the server and open its screen. States carry
 * facing, active and generated properties. Placing a core records the placer as owner. Removal
 * notifies RealmGateEcho, and for a core also unregisters the gate and drops its inventory.
 */
package com.teldavo.cultivation.realmgate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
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
import net.minecraftforge.network.NetworkHooks;

/** Realm gate block; core and frame are separate instances of this block. */
public final class RealmGateBlock extends BaseEntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;
    public static final BooleanProperty ACTIVE = BooleanProperty.m_61465_("active");
    public static final BooleanProperty GENERATED = BooleanProperty.m_61465_("generated");
    private final boolean core;

    public RealmGateBlock(boolean core, BlockBehaviour.Properties properties) {
        super(properties);
        this.core = core;
        // Default state faces north with both flags false.
        m_49959_(f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH)
                .m_61124_(ACTIVE, false).m_61124_(GENERATED, false));
    }

    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING, ACTIVE, GENERATED);
    }
    @Override public BlockState m_5573_(BlockPlaceContext context) {
        // Faces opposite the placer's horizontal direction, so the gate front points back toward
        // the player.
        return m_49966_().m_61124_(FACING, context.m_8125_().m_122424_());
    }
    @Override public RenderShape m_7514_(BlockState state) { return RenderShape.MODEL; }
    /**
     * Frame instances have no block entity, which is why the ticker, placement and use code only
     * act on RealmGateCore lookups.
     */
    @Override public BlockEntity m_142194_(BlockPos pos, BlockState state) { return core ? new RealmGateCore(pos, state) : null; }
    @Override public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // Client levels and frame blocks get no ticker.
        return !level.f_46443_ && core ? m_152132_(type, RealmGateContent.ENTITY.get(),
                (tickLevel, tickPos, tickState, gate) -> RealmGateCore.tick(tickLevel, tickPos, tickState, gate)) : null;
    }
    @Override public void m_6402_(Level level, BlockPos pos, BlockState state, LivingEntity placer,
                                      ItemStack stack) {
        // A null placer leaves the owner unchanged; changed() is called so the new owner is saved.
        if (level.m_7702_(pos) instanceof RealmGateCore gate && placer != null) { gate.owner = placer.m_20148_(); gate.changed(); }
    }
    @Override public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                           InteractionHand hand, BlockHitResult hit) {
        if (!core) return InteractionResult.PASS;
        if (player instanceof ServerPlayer server && level.m_7702_(pos) instanceof RealmGateCore gate) {
            NetworkHooks.openScreen(server, gate, pos);
        }
        // The screen opens only on the server; the returned result depends on which side handles
        // the click.
        return InteractionResult.m_19078_(level.f_46443_);
    }
    @Override public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState replacement, boolean moving) {
        // Replacing the block with itself, as when ACTIVE or FACING changes, is not a removal and
        // skips cleanup.
        if (!state.m_60713_(replacement.m_60734_()) && level instanceof ServerLevel server) RealmGateEcho.removed(server, pos);
        if (!state.m_60713_(replacement.m_60734_()) && level.m_7702_(pos) instanceof RealmGateCore gate && !level.f_46443_) {
            gate.unregister();
            // Inventory drops are skipped while RealmGateEcho reports silent removal.
            if (!RealmGateEcho.silent()) Containers.m_19002_(level, pos, gate.inventory);
        }
        // The parent call runs last, so the gate's block entity is still present during unregister
        // and the drop.
        super.m_6810_(state, level, pos, replacement, moving);
    }
    @Override public BlockState m_6843_(BlockState state, Rotation rotation) {
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }
    @Override public BlockState m_6943_(BlockState state, Mirror mirror) {
        // The mirror is turned into a rotation for the current facing and applied through the
        // rotate method above.
        return m_6843_(state, mirror.m_54846_(state.m_61143_(FACING)));
    }
}
