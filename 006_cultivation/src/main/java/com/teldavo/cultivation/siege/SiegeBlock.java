/*
 * A block for each siege kind and tier. It keeps a horizontal facing and builds or removes its
 * support structure through SiegeStructure. It creates a SiegeBlockEntity and runs a ticker on the
 * server only. Right-clicks go through interact, which either opens the settings menu or seats the
 * player. A forge event lets sneak-clicks on arcing machines reach the block even when the player
 * holds an item. Removing the block releases the machine and its structure. A creative-mode break
 * drops an item that carries the stored data.
 */
package com.teldavo.cultivation.siege;

import com.teldavo.cultivation.cultivation.sect.SectSavedData;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkHooks;

/** 分等级的攻城机关方块；放置时装配支撑结构。 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class SiegeBlock extends BaseEntityBlock {
    /** 潜行右击弓形机关（含其支撑部件）时优先交给方块处理，以打开设置界面。 */
    @SubscribeEvent
    public static void settingsUse(PlayerInteractEvent.RightClickBlock event) {
        // Only sneaking players are redirected; normal clicks follow the default order.
        if (!event.getEntity().m_6144_()) return;
        BlockEntity tested = event.getLevel().m_7702_(event.getPos());
        // A click on a support part is resolved to the machine at its anchor.
        if (tested instanceof SiegeSupportEntity part) tested = event.getLevel().m_7702_(part.anchor);
        // Allowing block use and denying item use makes the click reach interact, which treats a
        // sneaking click on an arcing machine as configuration.
        if (tested instanceof SiegeBlockEntity machine && machine.kind().arcing()) { event.setUseBlock(Event.Result.ALLOW); event.setUseItem(Event.Result.DENY); }
    }

    public static final DirectionProperty FACING = HorizontalDirectionalBlock.f_54117_;
    public final SiegeKind kind; public final int tier;

    public SiegeBlock(SiegeKind kind, int tier, BlockBehaviour.Properties properties) {
        super(properties); this.kind = kind; this.tier = tier;
        // The default facing is north; real placement overrides it in the placement state.
        m_49959_(f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH));
    }

    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(FACING); }
    /**
     * The block model pass draws nothing for this block.
     */
    @Override public RenderShape m_7514_(BlockState state) { return RenderShape.INVISIBLE; }
    @Override public PushReaction getPistonPushReaction(BlockState state) { return PushReaction.BLOCK; }

    @Override public BlockState m_5573_(BlockPlaceContext context) {
        // The facing is set opposite the placer's horizontal direction, so the machine faces the
        // placer. Returning null cancels the placement when SiegeStructure rejects the spot.
        BlockState state = m_49966_().m_61124_(FACING, context.m_8125_().m_122424_());
        return SiegeStructure.canPlace(context.m_43725_(), context.m_8083_(), state, context.m_43723_()) ? state : null;
    }

    @Override public void m_6402_(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        // Runs on the server only. It records the owner UUID and the sect id, using "" when there
        // is no placer or no sect. It takes the yaw from the facing, then builds the structure and
        // marks the entity changed.
        if (!level.f_46443_ && level.m_7702_(pos) instanceof SiegeBlockEntity be) {
            be.owner = placer == null ? null : placer.m_20148_();
            be.sect = placer == null ? "" : Objects.toString(SectSavedData.get((ServerLevel) level).sectIdOf(placer), "");
            be.yaw = state.m_61143_(FACING).m_122435_();
            SiegeStructure.place(level, pos, state); be.changed();
        }
    }

    @Override public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The trebuchet uses the structure shape relative to the origin; every other kind is a
        // full cube.
        return kind == SiegeKind.TREBUCHET ? SiegeStructure.shape(state, BlockPos.f_121853_) : m_49796_(0, 0, 0, 16, 16, 16);
    }

    @Override public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // An entity riding a seat anchored at this block gets an empty collision, so the machine's
        // own shape does not push it off.
        if (context instanceof EntityCollisionContext entityContext && entityContext.m_193113_() != null && entityContext.m_193113_().m_20202_() instanceof SiegeSeatEntity seat && seat.anchor().equals(pos)) return Shapes.m_83040_();
        return m_5940_(state, level, pos, context);
    }

    @Override public BlockEntity m_142194_(BlockPos pos, BlockState state) { return new SiegeBlockEntity(pos, state); }

    @Override public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // No ticker on the client; the helper returns one only when the type is MACHINE.
        return level.f_46443_ ? null : m_152132_(type, SiegeContent.MACHINE.get(),
                (l, p, st, be) -> SiegeBlockEntity.tick(l, p, st, be));
    }

    @Override public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        return interact(level, pos, player);
    }

    /**
     * Static so callers other than this block's use method can route clicks the same way.
     */
    public static InteractionResult interact(Level level, BlockPos pos, Player player) {
        if (player instanceof ServerPlayer serverPlayer && level.m_7702_(pos) instanceof SiegeBlockEntity machine) {
            // Spirit machines always open settings, and arcing machines open them on a
            // sneak-click; all other clicks try to mount the player.
            boolean config = machine.kind().spirit || machine.kind().arcing() && player.m_6144_();
            // Settings need canConfigure and mounting needs permits; a failure shows an action-bar
            // message and consumes the click.
            if (config ? !machine.canConfigure(player) : !machine.permits(player)) {
                serverPlayer.m_5661_(SiegeBlockEntity.text("denied"), true);
                return InteractionResult.CONSUME;
            }
            // The buffer carries the position, the block-state id and the snapshot, and the
            // client-side SiegeMenu must read them back in this order.
            if (config) NetworkHooks.openScreen(serverPlayer, new SimpleMenuProvider(
                    (id, inventory, p) -> new SiegeMenu(id, inventory, machine),
                    machine.m_58900_().m_60734_().m_49954_()), buffer -> { buffer.m_130064_(pos); buffer.m_130130_(Block.m_49956_(machine.m_58900_())); buffer.m_130079_(machine.snapshot()); });
            else if (!machine.mount(player)) serverPlayer.m_5661_(SiegeBlockEntity.text("occupied"), true);
        }
        // Returns success on the client and consume on the server.
        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Override public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState next, boolean moved) {
        // Runs only when the block changes to a different block, not on a facing change. The
        // machine is released while its block entity still exists, before super removes it.
        if (!state.m_60713_(next.m_60734_())) {
            if (level.m_7702_(pos) instanceof SiegeBlockEntity be) be.release();
            SiegeStructure.remove(level, pos, state);
        }
        super.m_6810_(state, level, pos, next, moved);
    }

    @Override public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {
        // Creative-mode breaks otherwise drop nothing. The stored data goes under BlockEntityTag,
        // which the tooltip reads for TerrainDamage.
        if (!level.f_46443_ && player.m_7500_() && level.m_7702_(pos) instanceof SiegeBlockEntity be && be.hasStoredValue()) {
            ItemStack stack = new ItemStack(this); stack.m_41700_("BlockEntityTag", be.saveForDrop()); m_49840_(level, pos, stack);
        }
        super.m_5707_(level, pos, state, player);
    }
}
