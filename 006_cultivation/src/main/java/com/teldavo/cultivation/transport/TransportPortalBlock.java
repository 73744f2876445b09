/*
 * Places and runs a one- or two-block portal standing on a formation core plate. maintain() fills
 * the position above the plate, plus the one above that for a teleport formation. Each portal
 * block rechecks its plate through plate() every 20 ticks and removes itself once that check
 * fails. Players touching a teleport portal go to TransportRuntime.contact. Using a teleport
 * portal records discovery and then either links portals with a compass, binds a talisman, or
 * calls TransportRuntime.open.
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
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class TransportPortalBlock extends BaseEntityBlock {
    public static final BooleanProperty UPPER = BooleanProperty.m_61465_("upper");
    public static final BooleanProperty LIFT = BooleanProperty.m_61465_("lift");

    public TransportPortalBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(f_49792_.m_61090_().m_61124_(UPPER, false).m_61124_(LIFT, false));
    }

    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(UPPER, LIFT); }
    @Override public RenderShape m_7514_(BlockState state) { return RenderShape.ENTITYBLOCK_ANIMATED; }
    @Override public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return Shapes.m_83040_(); }

    @Override public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // LIFT selects a low pad 14 by 2 by 14 pixels; otherwise the shape is a full-height panel
        // spanning z 5 to 11.
        return state.m_61143_(LIFT) ? Block.m_49796_(1, 0, 1, 15, 2, 15) : Block.m_49796_(1, 0, 5, 15, 16, 11);
    }

    @Override public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // Only the lower half gets a block entity, so a two-block portal has one.
        return state.m_61143_(UPPER) ? null : new TransportPortalBlockEntity(pos, state);
    }

    public static FormationCorePlateBlockEntity plate(Level level, BlockPos pos, BlockState state) {
        // The plate sits one below the lower half and two below the upper half, so both halves
        // resolve to the same plate position.
        BlockPos base = pos.m_6625_(state.m_61143_(UPPER) ? 2 : 1);
        // A plate in a chunk that ChunkResidency does not report as resident counts as absent, so
        // the scheduled tick removes the portal.
        if (level instanceof ServerLevel server && !ChunkResidency.isResident(server, base)) return null;
        if (!(level.m_7702_(base) instanceof FormationCorePlateBlockEntity plate)) return null;
        // A lift portal needs an active LIFT formation and any other portal needs TELEPORT, so a
        // portal whose plate switched type gets null here.
        FormationType type = state.m_61143_(LIFT) ? FormationType.LIFT : FormationType.TELEPORT;
        return plate.hasActiveFormation(type) ? plate : null;
    }

    public static void maintain(FormationCorePlateBlockEntity plate) {
        if (!(plate.m_58904_() instanceof ServerLevel level)) return;
        boolean lift = plate.hasActiveFormation(FormationType.LIFT);
        boolean teleport = plate.hasActiveFormation(FormationType.TELEPORT);
        BlockPos lower = plate.m_58899_().m_7494_();
        if (level.m_151570_(lower.m_7494_())) return;
        // Exactly one of lift or teleport must be active, and storage must not be
        if (lift == teleport || plate.hasActiveFormation(FormationType.STORAGE)) {
            // A block is removed only when its UPPER value matches its slot: a lower half in the
            // lower slot, an upper half in the slot above.
            for (int i = 0; i < 2; i++) {
                BlockPos pos = lower.m_6630_(i); BlockState state = level.m_8055_(pos);
                if (state.m_60713_(ModBlocks.TRANSPORT_PORTAL.get()) && state.m_61143_(UPPER) == (i == 1)) level.m_7471_(pos, false);
            }
            return;
        }
        if (lift && teleport || plate.hasActiveFormation(FormationType.STORAGE)) return;
        // Teleport portals are two blocks tall and lift portals one. An upper half left over after
        // a switch to lift fails plate() on its own tick and removes itself.
        int height = teleport ? 2 : 1;
        for (int i = 0; i < height; i++) {
            BlockState current = level.m_8055_(lower.m_6630_(i));
            // Placement is all or nothing: any block that is neither m_60795_ nor a portal aborts
            // the placement before anything changes.
            if (!current.m_60795_() && !current.m_60713_(ModBlocks.TRANSPORT_PORTAL.get())) return;
        }
        for (int i = 0; i < height; i++) {
            BlockPos pos = lower.m_6630_(i);
            BlockState wanted = ModBlocks.TRANSPORT_PORTAL.get().m_49966_()
                    .m_61124_(UPPER, i == 1).m_61124_(LIFT, lift);
            // The state is rewritten only when it differs, but the 20-tick check is always
            // rescheduled so the portal keeps polling its plate.
            if (!level.m_8055_(pos).equals(wanted)) level.m_7731_(pos, wanted, 3);
            level.m_186460_(pos, ModBlocks.TRANSPORT_PORTAL.get(), 20);
        }
        TransportRuntime.note(plate);
    }

    @Override public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (plate(level, pos, state) != null) level.m_186460_(pos, this, 20);
        else level.m_7471_(pos, false);
    }

    @Override public void m_7892_(BlockState state, Level level, BlockPos pos, Entity entity) {
        if (state.m_61143_(LIFT) || !(entity instanceof ServerPlayer player)) return;
        FormationCorePlateBlockEntity plate = plate(level, pos, state);
        // Contact counts only where the player's box meets the outline shape moved to pos, so a
        // teleport panel reacts within z 5/16 to 11/16, not across the whole cell.
        if (plate != null && entity.m_20191_().m_82381_(m_5940_(state, level, pos, CollisionContext.m_82749_()).m_83215_().m_82338_(pos))) TransportRuntime.contact(player, plate);
    }

    @Override public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (state.m_61143_(LIFT)) return InteractionResult.PASS;
        if (level.f_46443_) return InteractionResult.SUCCESS;
        // On the server, off-hand uses and players rejected by TransportRuntime.usable are
        // consumed without effect.
        if (!(player instanceof ServerPlayer serverPlayer) || hand != InteractionHand.MAIN_HAND || !TransportRuntime.usable(serverPlayer)) return InteractionResult.CONSUME;
        FormationCorePlateBlockEntity plate = plate(level, pos, state);
        if (plate == null) return InteractionResult.CONSUME;
        TransportRuntime.note(plate);
        TransportSavedData data = TransportSavedData.get(serverPlayer.f_8924_);
        data.discover(player.m_20148_(), plate.transportId());
        ItemStack stack = player.m_21120_(hand);
        if (player.m_6144_() && stack.m_41720_() instanceof FormationCompassItem) {
            CompoundTag tag = stack.m_41784_();
            // Linking takes two uses: the first stores this plate under TransportFirst. A later
            // use on a different plate whose stored first still exists in the data links the two
            // and clears both keys. Using the same plate again, or after the first has left the
            // data, stores this plate as first again.
            if (tag.m_128403_("TransportFirst") && data.find(tag.m_128342_("TransportFirst")) != null && !tag.m_128342_("TransportFirst").equals(plate.transportId())) {
                data.link(tag.m_128342_("TransportFirst"), plate.transportId()); tag.m_128473_("TransportFirst"); tag.m_128473_("TransportFirstInfo");
                TransportRuntime.message(serverPlayer, "linked", TransportRuntime.describe(plate).displayName());
            } else {
                tag.m_128362_("TransportFirst", plate.transportId());
                tag.m_128365_("TransportFirstInfo", TransportRuntime.describe(plate).save());
                TransportRuntime.message(serverPlayer, "first", TransportRuntime.describe(plate).displayName());
            }
            TransportRuntime.sound(serverPlayer);
            serverPlayer.m_284548_().m_8767_(ParticleTypes.f_123810_, pos.m_123341_() + 0.5, pos.m_123342_() + 0.3, pos.m_123343_() + 0.5,
                    24, 0.45, 0.7, 0.3, 0.03);
            // Flags the edited compass stack through the inventory and the player's open menu.
            player.m_150109_().m_6596_(); serverPlayer.f_36096_.m_38946_();
        } else {
            if (player.m_6144_() && stack.m_41720_() instanceof InscribedTalismanItem) TransportTalismanBinding.bind(serverPlayer, stack, TransportRuntime.describe(plate));
            else TransportRuntime.open(serverPlayer, false);
        }
        return InteractionResult.CONSUME;
    }
}
