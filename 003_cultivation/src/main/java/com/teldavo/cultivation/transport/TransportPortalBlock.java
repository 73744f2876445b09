/*
 * Manages the portal blocks that stand above a formation core plate, and handles players touching
 * or using them. maintain reads which formations the plate has active. It then either clears stale
 * portal blocks or places one lift block or a two-block teleport pair, and schedules a recheck 20
 * ticks later. The scheduled tick calls plate, which looks down to the core plate and removes the
 * block once the matching formation is no longer active. Touching a teleport block hands the
 * player to TransportRuntime.contact. Using it opens the menu, records a compass link step, or
 * binds a talisman.
 */
package com.teldavo.cultivation.transport;

import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.cultivation.qi.formation.FormationType;
import com.teldavo.cultivation.item.FormationCompassItem;
import com.teldavo.cultivation.item.talisman.InscribedTalismanItem;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.util.ChunkResidency;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * 传送阵 / 升降阵的交互方块。法阵核心板位于本方块下方：
 * 传送阵占两格（下半格与上半格），升降阵只占一格。
 */
public final class TransportPortalBlock extends BaseEntityBlock {
    /**
     * True only on the top half of a teleport pair. It decides whether plate looks one or two
     * cells down, and which cell the clearing loop in maintain accepts.
     */
    public static final BooleanProperty UPPER = BooleanProperty.m_61465_("upper");
    /**
     * Marks a lift block. It selects the low pad shape, makes plate check the lift formation
     * instead of teleport, and makes contact and use do nothing.
     */
    public static final BooleanProperty LIFT = BooleanProperty.m_61465_("lift");

    public TransportPortalBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(f_49792_.m_61090_()
                .m_61124_(UPPER, false)
                .m_61124_(LIFT, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(new Property[]{UPPER, LIFT});
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos,
                              CollisionContext context) {
        // 无碰撞箱
        return Shapes.m_83040_();
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos,
                              CollisionContext context) {
        // The lift shape is a pad 2 pixels high. The teleport shape is a full-height panel 6
        // pixels deep, and its bounds also limit the contact test in the entity-inside handler.
        return state.m_61143_(LIFT)
                ? Block.m_49796_(1, 0, 1, 15, 2, 15)
                : Block.m_49796_(1, 0, 5, 15, 16, 11);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // Only the lower cell gets a block entity; its enlarged render box reaches over the upper
        // half.
        return state.m_61143_(UPPER) ? null : new TransportPortalBlockEntity(pos, state);
    }

    /**
     * 按核心板上激活的法阵维护其上方的方块：无法阵、传送与升降并存或存在储物法阵时清除残留方块；
     * 否则在空位上放置一格（升降）或两格（传送），并安排定时复查。
     */
    public static void maintain(FormationCorePlateBlockEntity plate) {
        if (!(plate.m_58904_() instanceof ServerLevel level)) {
            return;
        }
        boolean lift = plate.hasActiveFormation(FormationType.LIFT);
        boolean transport = plate.hasActiveFormation(FormationType.TELEPORT);
        BlockPos stand = plate.m_58899_().m_7494_();
        if (level.m_151570_(stand.m_7494_())) {
            return;
        }
        // Clears when both or neither of lift and teleport are active, or when a storage formation
        // is active. A cell is removed only if it holds a portal block whose UPPER flag matches
        // its slot, so a mismatched portal or any other block is left alone.
        if (lift && transport || !lift && !transport || plate.hasActiveFormation(FormationType.STORAGE)) {
            for (int i = 0; i < 2; i++) {
                BlockPos pos = stand.m_6630_(i);
                BlockState state = level.m_8055_(pos);
                if (state.m_60713_(ModBlocks.TRANSPORT_PORTAL.get()) && state.m_61143_(UPPER) == (i == 1)) {
                    level.m_7471_(pos, false);
                }
            }
            return;
        }
        // Teleport needs the stand cell plus the one above it; lift needs only the stand cell.
        int required = transport ? 2 : 1;
        if (lift && transport || plate.hasActiveFormation(FormationType.STORAGE)) {
            return;
        }
        // 所需格子被其他方块占据时不放置
        for (int i = 0; i < required; i++) {
            BlockState state = level.m_8055_(stand.m_6630_(i));
            // A portal block already in the cell counts as free, so a repeat call can restate an
            // existing pair.
            if (!state.m_60795_() && !state.m_60713_(ModBlocks.TRANSPORT_PORTAL.get())) {
                return;
            }
        }
        for (int i = 0; i < required; i++) {
            BlockPos pos = stand.m_6630_(i);
            BlockState wanted = ModBlocks.TRANSPORT_PORTAL.get().m_49966_()
                    .m_61124_(UPPER, i == 1)
                    .m_61124_(LIFT, lift);
            if (!level.m_8055_(pos).equals(wanted)) {
                level.m_7731_(pos, wanted, 3);
            }
            // This tick drives the self-check. When a plate switches from teleport to lift, only
            // the stand cell is rewritten. The old upper block still has LIFT false, so at its
            // next tick plate finds no active teleport formation and the block removes itself.
            level.m_186460_(pos, ModBlocks.TRANSPORT_PORTAL.get(), 20);
        }
        TransportRuntime.note(plate);
    }

    public static FormationCorePlateBlockEntity plate(Level level, BlockPos pos, BlockState state) {
        // Worked example: with the plate at y 64, the stand cell is y 65 and the upper half is y
        // 66. The lower half steps down 1 and the upper half steps down 2, and both reach y 64.
        BlockPos base = pos.m_6625_(state.m_61143_(UPPER) ? 2 : 1);
        // On the server, a base position that ChunkResidency does not report as resident yields
        // null before the block entity is looked up. Client levels skip this check.
        if (level instanceof ServerLevel server && !ChunkResidency.isResident(server, base)) {
            return null;
        }
        if (!(level.m_7702_(base) instanceof FormationCorePlateBlockEntity plate)) {
            return null;
        }
        FormationType type = state.m_61143_(LIFT) ? FormationType.LIFT : FormationType.TELEPORT;
        return plate.hasActiveFormation(type) ? plate : null;
    }

    @Override
    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // 法阵失效则移除本方块，否则 20 刻后再次检查
        if (plate(level, pos, state) == null) {
            level.m_7471_(pos, false);
        } else {
            level.m_186460_(pos, this, 20);
        }
    }

    @Override
    public void m_7892_(BlockState state, Level level, BlockPos pos, Entity entity) {
        if (state.m_61143_(LIFT) || !(entity instanceof ServerPlayer player)) {
            return;
        }
        FormationCorePlateBlockEntity plate = plate(level, pos, state);
        // Besides needing an active plate, the player's bounding box must intersect the outline
        // shape's bounds moved to this position. Only the thin panel triggers contact, not the
        // whole cell.
        if (plate == null || !entity.m_20191_()
                .m_82381_(m_5940_(state, level, pos, CollisionContext.m_82749_())
                        .m_83215_().m_82338_(pos))) {
            return;
        }
        TransportRuntime.contact(player, plate);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        if (state.m_61143_(LIFT)) {
            return InteractionResult.PASS;
        }
        if (level.f_46443_) {
            return InteractionResult.SUCCESS;
        }
        if (!(player instanceof ServerPlayer serverPlayer)
                || hand != InteractionHand.MAIN_HAND
                || !TransportRuntime.usable(serverPlayer)) {
            return InteractionResult.CONSUME;
        }
        FormationCorePlateBlockEntity plate = plate(level, pos, state);
        if (plate == null) {
            return InteractionResult.CONSUME;
        }
        TransportRuntime.note(plate);
        // Every use that gets this far marks the plate's transport ID as discovered by the player,
        // whichever branch follows.
        TransportSavedData data = TransportSavedData.get(serverPlayer.f_8924_);
        data.discover(player.m_20148_(), plate.transportId());
        ItemStack stack = player.m_21120_(hand);
        // Compass linking takes two sneaking uses. The first stores this plate's ID and saved
        // destination in the stack tag. A later use on a different plate links the stored ID to
        // that plate and clears both keys. If the stored ID is no longer in the saved data, or is
        // this same plate, linking restarts from this plate.
        if (player.m_6144_() && stack.m_41720_() instanceof FormationCompassItem) {
            CompoundTag tag = stack.m_41784_();
            if (tag.m_128403_("TransportFirst")
                    && data.find(tag.m_128342_("TransportFirst")) != null
                    && !tag.m_128342_("TransportFirst").equals(plate.transportId())) {
                data.link(tag.m_128342_("TransportFirst"), plate.transportId());
                tag.m_128473_("TransportFirst");
                tag.m_128473_("TransportFirstInfo");
                TransportRuntime.message(serverPlayer, "linked", TransportRuntime.describe(plate).displayName());
            } else {
                tag.m_128362_("TransportFirst", plate.transportId());
                tag.m_128365_("TransportFirstInfo", TransportRuntime.describe(plate).save());
                TransportRuntime.message(serverPlayer, "first", TransportRuntime.describe(plate).displayName());
            }
            TransportRuntime.sound(serverPlayer);
            serverPlayer.m_284548_().m_8767_(
                    ParticleTypes.f_123810_,
                    pos.m_123341_() + 0.5,
                    pos.m_123342_() + 0.3,
                    pos.m_123343_() + 0.5,
                    24, 0.45, 0.7, 0.30, 0.03
            );
            player.m_150109_().m_6596_();
            serverPlayer.f_36096_.m_38946_();
        } else if (player.m_6144_() && stack.m_41720_() instanceof InscribedTalismanItem) {
            TransportTalismanBinding.bind(serverPlayer, stack, TransportRuntime.describe(plate));
        } else {
            // Any other use opens the transport menu, including a non-sneaking use while holding a
            // compass or talisman.
            TransportRuntime.open(serverPlayer, false);
        }
        return InteractionResult.CONSUME;
    }
}
