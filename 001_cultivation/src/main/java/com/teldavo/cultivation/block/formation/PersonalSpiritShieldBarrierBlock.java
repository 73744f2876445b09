/*
 * Defines an invisible barrier block whose per-entity collision is decided by
 * PersonalSpiritShieldHandler when level.f_46443_ is false and by a local rule in clientMayPass
 * when it is true. shouldIgnoreForEntity is shared by m_5939_ and m_5940_, so both shapes open for
 * exactly the same entities. Touch and projectile hooks return early when f_46443_ is set and
 * otherwise forward a damage amount to the handler. A projectile is discarded only when the
 * handler reports the hit as taken.
 */
package com.teldavo.cultivation.block.formation;

import com.teldavo.cultivation.client.ItemShieldPassthroughClientState;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Fireball;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.NotNull;

public class PersonalSpiritShieldBarrierBlock extends Block {

    public PersonalSpiritShieldBarrierBlock(BlockBehaviour.Properties pProperties) {
        super(pProperties);
    }

    @Override
    public @NotNull RenderShape m_7514_(@NotNull BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    public @NotNull VoxelShape m_5909_(@NotNull BlockState state, @NotNull BlockGetter level,
            @NotNull BlockPos pos, @NotNull CollisionContext ctx) {
        // The same shape for every context, unlike the two entity-aware shapes below.
        return Shapes.m_83040_();
    }

    @Override
    public @NotNull VoxelShape m_5939_(@NotNull BlockState state, @NotNull BlockGetter level,
            @NotNull BlockPos pos, @NotNull CollisionContext ctx) {
        // Non-entity contexts, a null entity or a getter that is not a Level all fall through to
        // m_83144_, because shouldIgnoreForEntity returns false for them.
        if (shouldIgnoreForEntity(level, pos, ctx)) {
            return Shapes.m_83040_();
        }
        return Shapes.m_83144_();
    }

    @Override
    public @NotNull VoxelShape m_5940_(@NotNull BlockState state, @NotNull BlockGetter level,
            @NotNull BlockPos pos, @NotNull CollisionContext ctx) {
        if (shouldIgnoreForEntity(level, pos, ctx)) {
            return Shapes.m_83040_();
        }
        return Shapes.m_83144_();
    }

    /**
     * Returns true only for an entity context with a non-null entity inside a real Level. The
     * decision then splits on lvl.f_46443_ between clientMayPass and
     * PersonalSpiritShieldHandler.entityMayPassPersonalShield.
     */
    private static boolean shouldIgnoreForEntity(BlockGetter level, BlockPos pos, CollisionContext ctx) {
        if (!(ctx instanceof EntityCollisionContext ectx)) {
            return false;
        }
        Entity entity = ectx.m_193113_();
        if (entity == null || !(level instanceof Level lvl)) {
            return false;
        }
        if (lvl.f_46443_) {
            return clientMayPass(lvl, pos, entity);
        }
        return PersonalSpiritShieldHandler.entityMayPassPersonalShield(lvl, pos, entity);
    }

    private static boolean clientMayPass(Level lvl, BlockPos pos, Entity entity) {
        // Rereads the block state at pos instead of using the caller's state, so a position that
        // no longer holds a physical personal barrier is never passable on this side.
        if (!PersonalSpiritShieldHandler.isPhysicalPersonalShieldBarrier(lvl.m_8055_(pos))) {
            return false;
        }
        // Every living entity passes here with no further check.
        if (entity instanceof LivingEntity) {
            return true;
        }
        // Item entities pass only when ItemShieldPassthroughClientState allows their m_19879_
        // value at lvl.m_46467_(); any other entity type is blocked.
        return entity instanceof ItemEntity
                && ItemShieldPassthroughClientState.mayPass(entity.m_19879_(), lvl.m_46467_());
    }

    @Override
    public @NotNull VoxelShape m_7952_(@NotNull BlockState state, @NotNull BlockGetter level,
            @NotNull BlockPos pos) {
        return Shapes.m_83040_();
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

    public @NotNull PushReaction getPistonPushReaction(@NotNull BlockState state) {
        // PushReaction.BLOCK keeps pistons from moving the barrier.
        return PushReaction.BLOCK;
    }

    @Override
    public @NotNull ItemStack getCloneItemStack(@NotNull BlockState state, @NotNull HitResult target,
            @NotNull BlockGetter level, @NotNull BlockPos pos, @NotNull Player player) {
        return ItemStack.f_41583_;
    }

    @Override
    public void m_6256_(@NotNull BlockState state, @NotNull Level level, @NotNull BlockPos pos,
            @NotNull Player player) {
        // Only the side with f_46443_ false reports touches, each with a fixed amount of 1 at
        // Vec3.m_82512_(pos).
        if (level.f_46443_) {
            return;
        }
        PersonalSpiritShieldHandler.onPersonalBarrierTouched(level, pos, Vec3.m_82512_(pos), 1f, player);
    }

    @Override
    public void m_5581_(@NotNull Level level, @NotNull BlockState state, @NotNull BlockHitResult hit,
            @NotNull Projectile projectile) {
        if (level.f_46443_) {
            return;
        }
        BlockPos barrierPos = hit.m_82425_();

        // A projectile the handler lets through gets no damage and is not discarded.
        if (PersonalSpiritShieldHandler.projectileMayPassPersonalShield(level, barrierPos, projectile)) {
            return;
        }

        // Damage defaults to 1; arrows use their m_36789_ value and fireballs a flat 12. For
        // example, an arrow whose m_36789_ is 2.0 reports 2, and any fireball reports 12.
        float damage = 1f;
        if (projectile instanceof AbstractArrow arrow) {
            damage = (float) arrow.m_36789_();
        } else if (projectile instanceof Fireball) {
            damage = 12f;
        }

        // On false the projectile is left as it is.
        if (PersonalSpiritShieldHandler.onPersonalBarrierProjectileHit(level, barrierPos, hit.m_82450_(),
                projectile, damage)) {
            projectile.m_146870_();
        }
    }
}
