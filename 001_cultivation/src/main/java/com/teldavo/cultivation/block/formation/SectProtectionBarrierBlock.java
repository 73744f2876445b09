/*
 * Defines the sect dome's invisible barrier block, which consults a personal spirit shield first
 * and the owning dome second for collision, touches and projectile hits. In m_5939_ the barrier
 * opens for entities the personal shield lets through, for entities holding a token for the owning
 * dome's core, and for projectiles the dome handler allows to pass outward. m_5940_ returns
 * m_83144_ for every context. findOwningDomePos resolves the core through ClientDomeRegistry when
 * f_46443_ is set and through SectProtectionDomeHandler otherwise. A projectile hit either records
 * a fireball explosion on the dome or forwards damage to the dome and then discards the
 * projectile.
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

public class SectProtectionBarrierBlock extends Block {

    public SectProtectionBarrierBlock(BlockBehaviour.Properties pProperties) {
        super(pProperties);
    }

    @Override
    public @NotNull RenderShape m_7514_(@NotNull BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    public @NotNull VoxelShape m_5909_(@NotNull BlockState state, @NotNull BlockGetter level,
            @NotNull BlockPos pos, @NotNull CollisionContext ctx) {
        return Shapes.m_83040_();
    }

    @Override
    public @NotNull VoxelShape m_5939_(@NotNull BlockState state, @NotNull BlockGetter level,
            @NotNull BlockPos pos, @NotNull CollisionContext ctx) {
        // A non-entity context, a null entity or a getter that is not a Level skips every check
        // and ends at m_83144_ below.
        if (ctx instanceof EntityCollisionContext ectx) {
            Entity entity = ectx.m_193113_();
            if (entity != null && level instanceof Level lvl) {
                // The personal-shield check runs before the dome lookup, so that shield's rule is
                // applied first.
                if (PersonalSpiritShieldHandler.entityMayPassPersonalShield(lvl, pos, entity)) {
                    return Shapes.m_83040_();
                }
                BlockPos corePos = findOwningDomePos(lvl, pos);
                // With no owning dome found, only the personal-shield rule above can open the
                // barrier.
                if (corePos != null) {
                    if (SectTokenItem.entityHasTokenForCore(entity, lvl, corePos)) {
                        return Shapes.m_83040_();
                    }
                    // A projectile without a token may still pass when the dome handler allows it
                    // outward at this position.
                    if (entity instanceof Projectile
                            && SectProtectionDomeHandler.projectileMayPassBarrierOutward(lvl, pos, entity)) {
                        return Shapes.m_83040_();
                    }
                }
            }
        }
        return Shapes.m_83144_();
    }

    /**
     * With f_46443_ set, samples the centre of the barrier cell against ClientDomeRegistry; for
     * example, a barrier at 10, 64, -3 is looked up at 10.5, 64.5, -2.5. Otherwise it asks the
     * handler and returns the dome entity's m_58899_ position, or null when no dome owns the
     * barrier.
     */
    @Nullable
    private static BlockPos findOwningDomePos(Level lvl, BlockPos barrierPos) {
        if (lvl.f_46443_) {
            return ClientDomeRegistry.domeContaining(
                    barrierPos.m_123341_() + 0.5,
                    barrierPos.m_123342_() + 0.5,
                    barrierPos.m_123343_() + 0.5);
        }
        FormationCorePlateBlockEntity dome = SectProtectionDomeHandler.domeOwningBarrier(lvl, barrierPos);
        return dome != null ? dome.m_58899_() : null;
    }

    @Override
    public @NotNull VoxelShape m_5940_(@NotNull BlockState state, @NotNull BlockGetter level,
            @NotNull BlockPos pos, @NotNull CollisionContext ctx) {
        // Unlike m_5939_, this shape ignores shields, tokens and projectiles.
        return Shapes.m_83144_();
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
        if (level.f_46443_) {
            return;
        }
        Vec3 hit = Vec3.m_82512_(pos);
        // The dome handler runs only when the personal-shield handler returns false, so a touch
        // that the personal shield handles never reaches the dome.
        if (!PersonalSpiritShieldHandler.onPersonalBarrierTouched(level, pos, hit, 1f, player)) {
            SectProtectionDomeHandler.onBarrierTouched(level, pos, hit, 1f, player);
        }
    }

    @Override
    public void m_5581_(@NotNull Level level, @NotNull BlockState state, @NotNull BlockHitResult hit,
            @NotNull Projectile projectile) {
        if (level.f_46443_) {
            return;
        }
        BlockPos barrierPos = hit.m_82425_();

        // Order matters: a personal shield that lets the projectile through or takes the hit ends
        // the call before any dome logic runs.
        if (PersonalSpiritShieldHandler.projectileMayPassPersonalShield(level, barrierPos, projectile)) {
            return;
        }

        // This overload takes no damage argument.
        if (PersonalSpiritShieldHandler.onPersonalBarrierProjectileHit(level, barrierPos, hit.m_82450_(), projectile)) {
            projectile.m_146870_();
            return;
        }

        // A projectile allowed outward passes untouched and is not discarded.
        if (SectProtectionDomeHandler.projectileMayPassBarrierOutward(level, barrierPos, projectile)) {
            return;
        }

        Vec3 hitPos = hit.m_82450_();
        // Arrows report their m_36789_ value and every other projectile 1; for example, an arrow
        // whose m_36789_ is 2.0 reports 2.
        float damage = 1f;
        if (projectile instanceof AbstractArrow arrow) {
            damage = (float) arrow.m_36789_();
        }
        // Fireballs never damage the barrier directly and are not discarded here. Their explosion
        // is recorded on the dome, looked up first as the owner of the protected shell and then as
        // the owner of the barrier. Nothing is recorded when the level is not a ServerLevel or no
        // dome is found.
        if (projectile instanceof Fireball) {
            if (level instanceof ServerLevel serverLevel) {
                FormationCorePlateBlockEntity dome = SectProtectionDomeHandler.domeOwningProtectedShell(level, barrierPos);
                if (dome == null) {
                    dome = SectProtectionDomeHandler.domeOwningBarrier(level, barrierPos);
                }
                if (dome != null) {
                    SectProtectionDomeHandler.recordExternalBarrierExplosion(serverLevel, dome, hitPos);
                }
            }
            return;
        }

        // The owner is passed only when it is a Player, otherwise null. The projectile is
        // discarded after the dome handles the hit.
        SectProtectionDomeHandler.onBarrierTouched(
                level,
                barrierPos,
                hitPos,
                damage,
                projectile.m_19749_() instanceof Player p ? p : null);
        projectile.m_146870_();
    }
}
