/*
 * Provides the invisible barrier of a sect protection dome. For an entity, collision is checked in
 * order: the personal shield exemption first; then, if a dome owns the barrier, a matching sect
 * token or an outward-passing projectile; anything else collides. findOwningDomePos finds the dome
 * core from the client's cached registry, or on the server from SectProtectionDomeHandler. Player
 * touches and projectile hits on the server try the personal shield handler first and fall through
 * to the dome handler. Fireballs record an explosion against the owning dome instead of a touch.
 */
package com.teldavo.cultivation.block.formation;

import com.teldavo.cultivation.client.ClientDomeRegistry;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.item.SectTokenItem;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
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
import org.jetbrains.annotations.Nullable;

/**
 * 宗门护山大阵的透空屏障：本身不渲染。
 * <p>
 * 碰撞按个人灵气护盾、所属阵盘的宗门令牌以及投射物外向穿出规则决定是否放行。
 */
public class SectProtectionBarrierBlock extends Block {
    public SectProtectionBarrierBlock(final BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public @NotNull RenderShape m_7514_(final @NotNull BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    public @NotNull VoxelShape m_5909_(
        final @NotNull BlockState state,
        final @NotNull BlockGetter level,
        final @NotNull BlockPos pos,
        final @NotNull CollisionContext ctx
    ) {
        // Returns m_83040_ for every context.
        return Shapes.m_83040_();
    }

    @Override
    public @NotNull VoxelShape m_5939_(
        final @NotNull BlockState state,
        final @NotNull BlockGetter level,
        final @NotNull BlockPos pos,
        final @NotNull CollisionContext ctx
    ) {
        if (ctx instanceof EntityCollisionContext entityContext) {
            final Entity entity = entityContext.m_193113_();
            if (entity != null && level instanceof Level realLevel) {
                // The personal-shield exemption runs before any dome lookup, so an entity it
                // admits passes even where no dome owns this barrier.
                if (PersonalSpiritShieldHandler.entityMayPassPersonalShield(realLevel, pos, entity)) {
                    return Shapes.m_83040_();
                }
                final BlockPos corePos = findOwningDomePos(realLevel, pos);
                // With no owning dome, token and outward-projectile rules are not consulted and
                // the barrier collides.
                if (corePos != null) {
                    // 持有该核心宗门令牌的实体可通过。
                    if (SectTokenItem.entityHasTokenForCore(entity, realLevel, corePos)) {
                        return Shapes.m_83040_();
                    }
                    // 投射物：由护山处理器判断是否允许外向穿出。
                    if (entity instanceof Projectile
                        && SectProtectionDomeHandler.projectileMayPassBarrierOutward(realLevel, pos, entity)) {
                        return Shapes.m_83040_();
                    }
                }
            }
        }
        // Non-entity contexts, non-Level getters and entities that no rule admits all get
        // m_83144_.
        return Shapes.m_83144_();
    }

    /** 客户端查询缓存的护罩范围，服务端查询该屏障所属的阵盘。 */
    @Nullable
    private static BlockPos findOwningDomePos(final Level level, final BlockPos barrierPos) {
        if (level.f_46443_) {
            // Queries the block centre; for example, a barrier at (10, 64, -3) looks up (10.5,
            // 64.5, -2.5).
            return ClientDomeRegistry.domeContaining(
                barrierPos.m_123341_() + 0.5,
                barrierPos.m_123342_() + 0.5,
                barrierPos.m_123343_() + 0.5
            );
        }
        final FormationCorePlateBlockEntity dome = SectProtectionDomeHandler.domeOwningBarrier(level, barrierPos);
        // Null when no plate owns the barrier; otherwise the plate's position from m_58899_.
        return dome != null ? dome.m_58899_() : null;
    }

    @Override
    public @NotNull VoxelShape m_5940_(
        final @NotNull BlockState state,
        final @NotNull BlockGetter level,
        final @NotNull BlockPos pos,
        final @NotNull CollisionContext ctx
    ) {
        // Unlike the collision override, this shape ignores the context and is m_83144_ for every
        // entity, tokens included.
        return Shapes.m_83144_();
    }

    @Override
    public @NotNull VoxelShape m_7952_(
        final @NotNull BlockState state,
        final @NotNull BlockGetter level,
        final @NotNull BlockPos pos
    ) {
        return Shapes.m_83040_();
    }

    @Override
    public float m_7749_(
        final @NotNull BlockState state,
        final @NotNull BlockGetter level,
        final @NotNull BlockPos pos
    ) {
        return 1.0F;
    }

    @Override
    public boolean m_7420_(
        final @NotNull BlockState state,
        final @NotNull BlockGetter level,
        final @NotNull BlockPos pos
    ) {
        return true;
    }

    @Override
    public int m_7753_(
        final @NotNull BlockState state,
        final @NotNull BlockGetter level,
        final @NotNull BlockPos pos
    ) {
        return 0;
    }

    @Override
    public @NotNull PushReaction getPistonPushReaction(final @NotNull BlockState state) {
        return PushReaction.BLOCK;
    }

    @Override
    public @NotNull ItemStack getCloneItemStack(
        final @NotNull BlockState state,
        final @NotNull HitResult target,
        final @NotNull BlockGetter level,
        final @NotNull BlockPos pos,
        final @NotNull Player player
    ) {
        return ItemStack.f_41583_;
    }

    @Override
    public void m_6256_(
        final @NotNull BlockState state,
        final @NotNull Level level,
        final @NotNull BlockPos pos,
        final @NotNull Player player
    ) {
        if (level.f_46443_) {
            return;
        }
        // Both handlers receive this single point and the value 1.0.
        final Vec3 hit = Vec3.m_82512_(pos);
        // The personal shield handles the touch first; only otherwise is it forwarded to the dome.
        if (PersonalSpiritShieldHandler.onPersonalBarrierTouched(level, pos, hit, 1.0F, player)) {
            return;
        }
        SectProtectionDomeHandler.onBarrierTouched(level, pos, hit, 1.0F, player);
    }

    @Override
    public void m_5581_(
        final @NotNull Level level,
        final @NotNull BlockState state,
        final @NotNull BlockHitResult hit,
        final @NotNull Projectile projectile
    ) {
        if (level.f_46443_) {
            return;
        }
        final BlockPos pos = hit.m_82425_();
        // 先按个人灵气护盾规则处理。
        if (PersonalSpiritShieldHandler.projectileMayPassPersonalShield(level, pos, projectile)) {
            return;
        }
        // A hit the personal shield absorbs removes the projectile and stops before any dome rule.
        if (PersonalSpiritShieldHandler.onPersonalBarrierProjectileHit(level, pos, hit.m_82450_(), projectile)) {
            projectile.m_146870_();
            return;
        }
        // 宗门护山：允许外向穿出的投射物直接放行
        if (SectProtectionDomeHandler.projectileMayPassBarrierOutward(level, pos, projectile)) {
            return;
        }
        final Vec3 hitPos = hit.m_82450_();
        // Arrows pass their m_36789_ value and every other projectile passes 1.0; fireballs never
        // reach the touch call.
        float damage = 1.0F;
        if (projectile instanceof AbstractArrow arrow) {
            damage = (float) arrow.m_36789_();
        }
        // Fireballs are neither removed nor reported as touches. On a ServerLevel the explosion is
        // recorded against the dome whose protected shell contains pos, falling back to the dome
        // owning the barrier; if neither exists, nothing is recorded.
        if (projectile instanceof Fireball) {
            if (level instanceof ServerLevel serverLevel) {
                FormationCorePlateBlockEntity plate = SectProtectionDomeHandler.domeOwningProtectedShell(level, pos);
                if (plate == null) {
                    plate = SectProtectionDomeHandler.domeOwningBarrier(level, pos);
                }
                if (plate != null) {
                    SectProtectionDomeHandler.recordExternalBarrierExplosion(serverLevel, plate, hitPos);
                }
            }
            return;
        }
        // The shooter is forwarded only when m_19749_ returns a Player, and is null otherwise.
        SectProtectionDomeHandler.onBarrierTouched(
            level,
            pos,
            hitPos,
            damage,
            projectile.m_19749_() instanceof Player player ? player : null
        );
        // Every non-fireball projectile that gets this far is removed after the dome handler has
        // seen the touch.
        projectile.m_146870_();
    }
}
