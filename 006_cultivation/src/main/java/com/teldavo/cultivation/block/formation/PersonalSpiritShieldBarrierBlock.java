/*
 * Invisible barrier block whose solidity depends on the entity hitting it. Its two context-aware
 * shapes are a full cube unless shouldIgnoreForEntity lets the entity through; that decision comes
 * from PersonalSpiritShieldHandler on the server and from client-side collision state on the
 * client. Placing or removing the block reports a +1 or -1 count to DomeShellScheduler, and
 * removal on the server also tells the handler. Player touches and projectile hits are forwarded
 * to the handler on the server only. The block state has one boolean property, which defaults to
 * false.
 */
package com.teldavo.cultivation.block.formation;

import com.teldavo.cultivation.client.DharmaShellClientCollision;
import com.teldavo.cultivation.client.ItemShieldPassthroughClientState;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.IPlantable;

import org.jetbrains.annotations.NotNull;

/**
 * Physical half of the personal spirit shield.
 */
public class PersonalSpiritShieldBarrierBlock extends Block {
    public static final BooleanProperty DHARMA_VERIFICATION_VISIBLE =
            BooleanProperty.m_61465_("dharma_verification_visible");

    public PersonalSpiritShieldBarrierBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.m_49959_(this.f_49792_.m_61090_()
                .m_61124_(DHARMA_VERIFICATION_VISIBLE, false));
    }

    @Override
    protected void m_7926_(@NotNull StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(DHARMA_VERIFICATION_VISIBLE);
    }

    @Override
    public void m_6807_(BlockState state, Level level, BlockPos pos,
            BlockState old, boolean moving) {
        // Counts only when a different block is replaced, so changing this block's own property
        // does not report a second placement.
        if (!old.m_60713_(this)) DomeShellScheduler.barrierChanged(level, pos, 1);
    }

    @Override
    public void m_6810_(@NotNull BlockState state, @NotNull Level level, @NotNull BlockPos pos,
                        @NotNull BlockState newState, boolean movedByPiston) {
        // Mirrors the placement rule: changing only this block's own state does not decrement the
        // count.
        if (!newState.m_60713_(this)) {
            DomeShellScheduler.barrierChanged(level, pos, -1);
        }
        if (level instanceof ServerLevel serverLevel && !newState.m_60713_(this)) {
            PersonalSpiritShieldHandler.onPhysicalBarrierRemoved(serverLevel, pos);
        }
        super.m_6810_(state, level, pos, newState, movedByPiston);
    }

    @Override
    @NotNull
    public RenderShape m_7514_(@NotNull BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    public boolean m_6104_(@NotNull BlockState state, @NotNull BlockState adjacentState, @NotNull Direction direction) {
        return super.m_6104_(state, adjacentState, direction);
    }

    @Override
    @NotNull
    public VoxelShape m_5909_(@NotNull BlockState state, @NotNull BlockGetter level,
                              @NotNull BlockPos pos, @NotNull CollisionContext ctx) {
        return Shapes.m_83040_();
    }

    @Override
    @NotNull
    public VoxelShape m_5939_(@NotNull BlockState state, @NotNull BlockGetter level,
                              @NotNull BlockPos pos, @NotNull CollisionContext ctx) {
        // This shape and the next use the same rule, so an entity allowed through is treated
        // consistently by both.
        if (shouldIgnoreForEntity(level, pos, ctx)) {
            return Shapes.m_83040_();
        }
        return Shapes.m_83144_();
    }

    @Override
    @NotNull
    public VoxelShape m_5940_(@NotNull BlockState state, @NotNull BlockGetter level,
                              @NotNull BlockPos pos, @NotNull CollisionContext ctx) {
        if (shouldIgnoreForEntity(level, pos, ctx)) {
            return Shapes.m_83040_();
        }
        return Shapes.m_83144_();
    }

    /**
     * Contexts without an entity, and getters that are not a Level, always get the solid shape. On
     * the server an unarmed barrier lets everything through; otherwise the handler decides for
     * each entity.
     */
    private static boolean shouldIgnoreForEntity(BlockGetter level, BlockPos pos, CollisionContext ctx) {
        if (!(ctx instanceof EntityCollisionContext entityContext)) {
            return false;
        }
        Entity entity = entityContext.m_193113_();
        if (entity == null || !(level instanceof Level realLevel)) {
            return false;
        }
        if (realLevel.f_46443_) {
            return clientMayPass(realLevel, pos, entity);
        }
        if (!PersonalSpiritShieldHandler.isPersonalBarrierArmed(realLevel, pos)) {
            return true;
        }
        return PersonalSpiritShieldHandler.entityMayPassPersonalShield(realLevel, pos, entity);
    }

    /**
     * Client-side guess at passage: the block at the position must still be recognised as a
     * personal shield barrier. Projectiles always pass here, and the server decides the hit
     * through the projectile hook below.
     */
    private static boolean clientMayPass(Level level, BlockPos pos, Entity entity) {
        if (!PersonalSpiritShieldHandler.isPhysicalPersonalShieldBarrier(level.m_8055_(pos))) {
            return false;
        }
        if (entity instanceof Projectile) {
            return true;
        }
        if (entity instanceof LivingEntity living) {
            return DharmaShellClientCollision.livingMayPass(level, pos, living);
        }
        // Item entities pass only while the passthrough state, keyed by entity id and current game
        // time, allows it; any other entity type is blocked.
        return entity instanceof ItemEntity
                && ItemShieldPassthroughClientState.mayPass(entity.m_19879_(), level.m_46467_());
    }

    @Override
    @NotNull
    public VoxelShape m_7952_(@NotNull BlockState state, @NotNull BlockGetter level, @NotNull BlockPos pos) {
        return Shapes.m_83040_();
    }

    @Override
    @NotNull
    public VoxelShape m_7947_(@NotNull BlockState state, @NotNull BlockGetter level, @NotNull BlockPos pos) {
        return Shapes.m_83040_();
    }

    @Override
    public boolean m_5946_(@NotNull BlockState state, @NotNull Fluid fluid) {
        return false;
    }

    @Override
    public boolean canSustainPlant(BlockState state, BlockGetter level, BlockPos pos,
            Direction facing, IPlantable plant) {
        // Plants cannot be sustained on the barrier.
        return false;
    }

    @Override
    public float m_7749_(@NotNull BlockState state, @NotNull BlockGetter level, @NotNull BlockPos pos) {
        return 1.0f;
    }

    @Override
    public boolean m_7420_(@NotNull BlockState state, @NotNull BlockGetter level, @NotNull BlockPos pos) {
        return true;
    }

    @Override
    public int m_7753_(@NotNull BlockState state, @NotNull BlockGetter level, @NotNull BlockPos pos) {
        return 0;
    }

    @Override
    @NotNull
    public PushReaction getPistonPushReaction(@NotNull BlockState state) {
        // Pistons cannot push the barrier.
        return PushReaction.BLOCK;
    }

    @Override
    @NotNull
    public ItemStack getCloneItemStack(@NotNull BlockState state, @NotNull HitResult target,
            @NotNull BlockGetter level, @NotNull BlockPos pos, @NotNull Player player) {
        // Pick-block on the barrier yields nothing.
        return ItemStack.f_41583_;
    }

    @Override
    public void m_6256_(@NotNull BlockState state, @NotNull Level level,
            @NotNull BlockPos pos, @NotNull Player player) {
        // Server only; the touch is reported at the block center with a fixed value of 1.0.
        if (level.f_46443_) return;
        PersonalSpiritShieldHandler.onPersonalBarrierTouched(
                level, pos, Vec3.m_82512_(pos), 1.0f, player);
    }

    @Override
    public void m_5581_(@NotNull Level level, @NotNull BlockState state,
                        @NotNull BlockHitResult hit, @NotNull Projectile projectile) {
        if (level.f_46443_) return;
        BlockPos pos = hit.m_82425_();
        // Projectiles the handler lets through get no hit handling at all. For the rest,
        // projectile.m_146870_ is called only when the handler reports that the hit was absorbed.
        if (PersonalSpiritShieldHandler.projectileMayPassPersonalShield(
                level, pos, projectile)) {
            return;
        }
        if (PersonalSpiritShieldHandler.onPersonalBarrierProjectileHit(
                level, pos, hit.m_82450_(), projectile)) {
            projectile.m_146870_();
        }
    }
}
