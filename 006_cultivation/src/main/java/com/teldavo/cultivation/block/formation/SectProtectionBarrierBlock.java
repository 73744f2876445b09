/*
 * Invisible dome shell block that decides per entity whether it collides and sends attacks and
 * projectile hits to the personal shield and sect dome handlers. Placement and removal report +1
 * and -1 to DomeShellScheduler.barrierChanged. The collision shape checks the personal spirit
 * shield first, then the dome from findOwningDomePos for formation passage or outward projectiles,
 * and otherwise blocks. Hits are handled only when f_46443_ is unset, and fireballs are recorded
 * as external explosions instead of damage.
 */
package com.teldavo.cultivation.block.formation;

import com.teldavo.cultivation.client.ClientDomeRegistry;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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
import org.jetbrains.annotations.Nullable;

/**
 * Invisible but real barrier used by sect protection domes.
 *
 * Placed on the protected dome surface so players cannot walk through the shell.
 */
public class SectProtectionBarrierBlock extends Block {
    public SectProtectionBarrierBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /**
     * Adds 1 only when oldState fails m_60713_(this); m_6810_ subtracts 1 under the same test on
     * newState, so the two counts stay paired.
     */
    @Override
    public void m_6807_(BlockState state, net.minecraft.world.level.Level level, BlockPos pos, BlockState oldState, boolean moving) {
        if (!oldState.m_60713_(this)) {
            DomeShellScheduler.barrierChanged(level, pos, 1);
        }
    }

    @Override
    public void m_6810_(BlockState state, net.minecraft.world.level.Level level, BlockPos pos, BlockState newState, boolean moving) {
        if (!newState.m_60713_(this)) {
            DomeShellScheduler.barrierChanged(level, pos, -1);
        }
        super.m_6810_(state, level, pos, newState, moving);
    }

    @NotNull @Override public RenderShape m_7514_(@NotNull BlockState state) { return RenderShape.INVISIBLE; }

    /**
     * Always returns Shapes.m_83040_(), the shape the pass-through branches of m_5939_ return,
     * while m_5940_ always returns m_83144_.
     */
    @NotNull @Override public VoxelShape m_5909_(@NotNull BlockState state, @NotNull BlockGetter level,
                                                 @NotNull BlockPos pos, @NotNull CollisionContext ctx) {
        return Shapes.m_83040_();
    }

    @NotNull @Override public VoxelShape m_5939_(@NotNull BlockState state, @NotNull BlockGetter level,
                                                 @NotNull BlockPos pos, @NotNull CollisionContext ctx) {
        // Only entity contexts can pass; any other context, or one whose entity is null, falls
        // through to Shapes.m_83144_().
        if (ctx instanceof EntityCollisionContext entityContext) {
            Entity entity = entityContext.m_193113_();
            if (entity != null) {
                // The entity's own Level is used because the lookups below need a Level and the
                // BlockGetter parameter is not typed as one.
                Level realLevel = entity.m_9236_();
                // 个人灵盾放行的实体没有碰撞。
                if (PersonalSpiritShieldHandler.entityMayPassPersonalShield(realLevel, pos, entity)) {
                    return Shapes.m_83040_();
                }
                // Formation passage and the outward projectile rule apply only when a dome is
                // found; otherwise only the personal shield check above lets an entity through.
                BlockPos domePos = findOwningDomePos(realLevel, pos);
                if (domePos != null) {
                    // 有阵法通行许可的实体可穿过所属穹顶。
                    if (FormationPassage.mayPass(entity, realLevel, domePos)) return Shapes.m_83040_();
                    // 向外飞出的投射物可穿过屏障。
                    if (entity instanceof Projectile
                        && com.teldavo.cultivation.event.SectProtectionDomeHandler.projectileMayPassBarrierOutward(realLevel, pos, entity)) {
                        return Shapes.m_83040_();
                    }
                }
            }
        }
        return Shapes.m_83144_();
    }

    /**
     * 查找该屏障所属穹顶的核心位置：客户端查本地穹顶登记，服务端查活动穹顶索引。
     */
    @Nullable private static BlockPos findOwningDomePos(Level level, BlockPos barrierPos) {
        // With f_46443_ set, the dome comes from ClientDomeRegistry by the block's centre, each of
        // the three coordinates plus 0.5, so a barrier at 10, 64, -3 is looked up at 10.5, 64.5,
        // -2.5.
        if (level.f_46443_) {
            return com.teldavo.cultivation.client.ClientDomeRegistry.domeContaining(
                barrierPos.m_123341_() + 0.5, barrierPos.m_123342_() + 0.5, barrierPos.m_123343_() + 0.5);
        }
        // A ServerLevel asks its ActiveDomeIndex for the dome whose surface includes this position
        // and returns that dome's core, or null if none; any other Level yields null.
        if (level instanceof net.minecraft.server.level.ServerLevel serverLevel) {
            ActiveDomeIndex.Dome dome = ActiveDomeIndex.get(serverLevel).onSurface(barrierPos, 1);
            return dome == null ? null : dome.core();
        }
        return null;
    }

    @NotNull @Override public VoxelShape m_5940_(@NotNull BlockState state, @NotNull BlockGetter level,
                                                 @NotNull BlockPos pos, @NotNull CollisionContext ctx) {
        return Shapes.m_83144_();
    }

    @NotNull @Override public VoxelShape m_7952_(@NotNull BlockState state, @NotNull BlockGetter level,
                                                 @NotNull BlockPos pos) {
        return Shapes.m_83040_();
    }

    public VoxelShape m_7947_(BlockState state, BlockGetter level, BlockPos pos) {
        return Shapes.m_83040_();
    }

    public boolean canSustainPlant(BlockState state, BlockGetter world, BlockPos pos, Direction facing, IPlantable plantable) {
        return false;
    }

    public boolean m_5946_(BlockState state, Fluid fluid) { return false; }
    public float m_7749_(@NotNull BlockState state, @NotNull BlockGetter level, @NotNull BlockPos pos) { return 1.0F; }
    public boolean m_7420_(@NotNull BlockState state, @NotNull BlockGetter level, @NotNull BlockPos pos) { return true; }
    public int m_7753_(@NotNull BlockState state, @NotNull BlockGetter level, @NotNull BlockPos pos) { return 0; }
    @NotNull @Override public PushReaction getPistonPushReaction(@NotNull BlockState state) { return PushReaction.BLOCK; }
    @NotNull @Override public ItemStack getCloneItemStack(@NotNull BlockState state, @NotNull HitResult target,
                                                          @NotNull BlockGetter level, @NotNull BlockPos pos, @NotNull Player player) {
        return ItemStack.f_41583_;
    }

    /**
     * 玩家攻击屏障：先交给个人灵盾处理，否则按穹顶屏障受击结算。
     */
    @Override
    public void m_6256_(@NotNull BlockState state, @NotNull Level level, @NotNull BlockPos pos, @NotNull Player player) {
        // Does nothing when f_46443_ is set; otherwise the block centre is the hit point and the
        // damage is a flat 1.
        if (level.f_46443_) return;
        Vec3 at = Vec3.m_82512_(pos);
        // A true result means the personal shield handler consumed the hit, so the sect dome
        // handler is skipped.
        if (PersonalSpiritShieldHandler.onPersonalBarrierTouched(level, pos, at, 1F, player)) return;
        SectProtectionDomeHandler.onBarrierTouched(level, pos, at, 1F, player);
    }

    /**
     * 投射物撞上屏障：放行的投射物直接通过；火球记录为外部爆炸；其余按伤害结算后移除投射物。
     */
    @Override
    public void m_5581_(@NotNull Level level, @NotNull BlockState state, @NotNull BlockHitResult hit, @NotNull Projectile projectile) {
        if (level.f_46443_) return;
        BlockPos barrierPos = hit.m_82425_();
        // Order matters: a projectile let through a personal shield is left alone, one the
        // personal shield handles is removed with m_146870_, and only then is the outward dome
        // rule checked.
        if (PersonalSpiritShieldHandler.projectileMayPassPersonalShield(level, barrierPos, projectile)) return;
        if (PersonalSpiritShieldHandler.onPersonalBarrierProjectileHit(level, barrierPos, hit.m_82450_(), projectile)) {
            projectile.m_146870_();
            return;
        }
        if (SectProtectionDomeHandler.projectileMayPassBarrierOutward(level, barrierPos, projectile)) return;
        Vec3 impact = hit.m_82450_();
        // Damage defaults to 1; arrows use m_36789_ narrowed to float, so 2.0 becomes 2.0f.
        float damage = 1f;
        if (projectile instanceof AbstractArrow arrow) damage = (float) arrow.m_36789_();
        // Fireballs skip onBarrierTouched and are not removed; the dome is looked up as owner of
        // the protected shell, then of the barrier, and the explosion is recorded at the impact
        // point only on a ServerLevel with a dome found.
        if (projectile instanceof Fireball) {
            if (level instanceof net.minecraft.server.level.ServerLevel serverLevel) {
                FormationCorePlateBlockEntity dome = SectProtectionDomeHandler.domeOwningProtectedShell(level, barrierPos);
                if (dome == null) dome = SectProtectionDomeHandler.domeOwningBarrier(level, barrierPos);
                if (dome != null) SectProtectionDomeHandler.recordExternalBarrierExplosion(serverLevel, dome, impact);
            }
            return;
        }
        // The owner from m_19749_ is passed only when it is a Player, else null; the projectile is
        // then removed.
        SectProtectionDomeHandler.onBarrierTouched(level, barrierPos, impact, damage,
            projectile.m_19749_() instanceof Player player ? player : null);
        projectile.m_146870_();
    }
}
