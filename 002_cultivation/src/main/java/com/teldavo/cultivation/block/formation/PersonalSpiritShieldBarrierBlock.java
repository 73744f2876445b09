/*
 * Provides the invisible personal spirit shield barrier, whose collision is decided entity by
 * entity and whose lifecycle is reported to PersonalSpiritShieldHandler. Placing a fresh barrier
 * on a server schedules a tick after a delay spread by position; each tick asks the handler to
 * remove the barrier if it is orphaned, and otherwise schedules the next tick, so the check
 * repeats for as long as the block stays. Removal tells the handler before super runs. The two
 * context-aware shape overrides both go through shouldIgnoreForEntity, which uses cached client
 * state on the client and the handler's armed and passage checks on the server. Player touches and
 * projectile hits are forwarded to the handler on the server only.
 */
package com.teldavo.cultivation.block.formation;

import com.teldavo.cultivation.client.DharmaShellClientCollision;
import com.teldavo.cultivation.client.ItemShieldPassthroughClientState;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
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

import org.jetbrains.annotations.NotNull;

/**
 * 个人灵气护盾的「透空机关」：主贴图完全不渲染。
 */
public class PersonalSpiritShieldBarrierBlock extends Block {
    /**
     * Base delay of 20 * 300 = 6000 ticks; orphanMaintenanceDelay adds a spread in [0, 6000), so
     * every scheduled delay falls between 6000 and 11999 ticks.
     */
    private static final int ORPHAN_MAINTENANCE_BASE_DELAY = 20 * 300;

    /**
     * Block state flag added to the state definition in m_7926_ and set to false in the default
     * state; within this class it is only registered and defaulted.
     */
    public static final BooleanProperty DHARMA_VERIFICATION_VISIBLE = BooleanProperty.m_61465_("dharma_verification_visible");

    public PersonalSpiritShieldBarrierBlock(final BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(m_49966_().m_61124_(DHARMA_VERIFICATION_VISIBLE, false));
    }

    @Override
    protected void m_7926_(final StateDefinition.@NotNull Builder<Block, BlockState> builder) {
        builder.m_61104_(DHARMA_VERIFICATION_VISIBLE);
    }

    @Override
    public void m_6807_(
        final BlockState state,
        final Level level,
        final BlockPos pos,
        final BlockState oldState,
        final boolean movedByPiston
    ) {
        super.m_6807_(state, level, pos, oldState, movedByPiston);
        // Schedules only when the previous state was a different block, so a state change of this
        // same barrier (such as the flag flipping) does not start a second tick chain; client
        // levels never schedule.
        if (level instanceof ServerLevel serverLevel && !oldState.m_60713_(this)) {
            serverLevel.m_186460_(pos, this, initialOrphanMaintenanceDelay(state, pos));
        }
    }

    @Override
    public void m_6810_(
        final BlockState state,
        final Level level,
        final BlockPos pos,
        final BlockState newState,
        final boolean movedByPiston
    ) {
        // 先通知处理器清理该屏障的记录，再交给 super 移除方块。
        if (level instanceof ServerLevel serverLevel && !newState.m_60713_(this)) {
            // Skipped when the new state is still this block, so a state-only change keeps the
            // handler's record of the barrier.
            PersonalSpiritShieldHandler.onPhysicalBarrierRemoved(serverLevel, pos);
        }
        super.m_6810_(state, level, pos, newState, movedByPiston);
    }

    @Override
    public void m_213897_(
        final @NotNull BlockState state,
        final @NotNull ServerLevel level,
        final @NotNull BlockPos pos,
        final @NotNull RandomSource random
    ) {
        // A true result means the handler removed the orphaned barrier, so no next tick is
        // scheduled and the chain ends here.
        if (PersonalSpiritShieldHandler.removeOrphanPersonalBarrier(level, pos)) {
            return;
        }
        // Re-reads the block at pos instead of trusting the passed state; if the barrier is gone
        // by now, nothing is rescheduled.
        final BlockState current = level.m_8055_(pos);
        if (current.m_60713_(this)) {
            level.m_186460_(pos, this, nextOrphanMaintenanceDelay(current, pos));
        }
    }

    /**
     * The first delay and every later delay both come from orphanMaintenanceDelay(pos), so a given
     * position always waits the same number of ticks.
     */
    private static int initialOrphanMaintenanceDelay(final BlockState state, final BlockPos pos) {
        return orphanMaintenanceDelay(pos);
    }

    private static int nextOrphanMaintenanceDelay(final BlockState state, final BlockPos pos) {
        return orphanMaintenanceDelay(pos);
    }

    /**
     * Game-test entry point that validates its arguments and then returns the same delay the block
     * uses when placed; the method below does the same for the repeat delay.
     */
    public static int initialOrphanMaintenanceDelayForGameTest(final BlockState state, final BlockPos pos) {
        requirePersonalBarrierState(state, pos);
        return initialOrphanMaintenanceDelay(state, pos);
    }

    public static int nextOrphanMaintenanceDelayForGameTest(final BlockState state, final BlockPos pos) {
        requirePersonalBarrierState(state, pos);
        return nextOrphanMaintenanceDelay(state, pos);
    }

    /**
     * Throws IllegalArgumentException when state or pos is null, or when the state's block is not
     * a PersonalSpiritShieldBarrierBlock (subclasses are accepted).
     */
    private static void requirePersonalBarrierState(final BlockState state, final BlockPos pos) {
        if (state == null || pos == null || !(state.m_60734_() instanceof PersonalSpiritShieldBarrierBlock)) {
            throw new IllegalArgumentException("Expected a Personal Spirit Shield barrier state");
        }
    }

    private static int orphanMaintenanceDelay(final BlockPos pos) {
        // Spreads barriers over different ticks by hashing the long from pos.m_121878_(); floorMod
        // keeps the remainder non-negative even for negative hashes. Example: a hash of -1 gives
        // spread 5999 and a delay of 11999, while a hash of 6000 gives spread 0 and a delay of
        // 6000.
        final int spread = Math.floorMod(Long.hashCode(pos.m_121878_()), ORPHAN_MAINTENANCE_BASE_DELAY);
        return ORPHAN_MAINTENANCE_BASE_DELAY + spread;
    }

    @Override
    public @NotNull RenderShape m_7514_(final @NotNull BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    public boolean m_6104_(
        final @NotNull BlockState state,
        final @NotNull BlockState adjacentState,
        final @NotNull Direction direction
    ) {
        return super.m_6104_(state, adjacentState, direction);
    }

    @Override
    public @NotNull VoxelShape m_5909_(
        final @NotNull BlockState state,
        final @NotNull BlockGetter level,
        final @NotNull BlockPos pos,
        final @NotNull CollisionContext ctx
    ) {
        // Returns m_83040_ for every context, unlike the two context-aware overrides below.
        return Shapes.m_83040_();
    }

    @Override
    public @NotNull VoxelShape m_5939_(
        final @NotNull BlockState state,
        final @NotNull BlockGetter level,
        final @NotNull BlockPos pos,
        final @NotNull CollisionContext ctx
    ) {
        // Entities that shouldIgnoreForEntity exempts get m_83040_; every other query, including
        // one without an entity, gets m_83144_.
        if (shouldIgnoreForEntity(level, pos, ctx)) {
            return Shapes.m_83040_();
        }
        return Shapes.m_83144_();
    }

    @Override
    public @NotNull VoxelShape m_5940_(
        final @NotNull BlockState state,
        final @NotNull BlockGetter level,
        final @NotNull BlockPos pos,
        final @NotNull CollisionContext ctx
    ) {
        // Uses the same rule as the override above, so both shape queries agree on which entity
        // passes.
        if (shouldIgnoreForEntity(level, pos, ctx)) {
            return Shapes.m_83040_();
        }
        return Shapes.m_83144_();
    }

    /**
     * 个人灵气护盾透空豁免：
     * <ul>
     *   <li>客户端 → 按本地缓存状态判断</li>
     *   <li>服务端未武装 → 全透</li>
     *   <li>其他情况 → 由 {@link PersonalSpiritShieldHandler#entityMayPassPersonalShield} 决定</li>
     * </ul>
     */
    private static boolean shouldIgnoreForEntity(
        final BlockGetter level,
        final BlockPos pos,
        final CollisionContext ctx
    ) {
        // Contexts that are not entity contexts, or that carry no entity, never pass.
        if (!(ctx instanceof EntityCollisionContext ecc)) {
            return false;
        }
        final Entity entity = ecc.m_193113_();
        // Handler lookups need a real Level, so a plain BlockGetter makes the barrier solid.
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

    private static boolean clientMayPass(final Level level, final BlockPos pos, final Entity entity) {
        // The client checks that the block at pos is still a physical personal barrier; if it is
        // not, the client treats the block as solid.
        if (!PersonalSpiritShieldHandler.isPhysicalPersonalShieldBarrier(level.m_8055_(pos))) {
            return false;
        }
        // On the client every projectile passes, living entities defer to
        // DharmaShellClientCollision, and item entities pass only while the cached state allows
        // their id at the current game time (m_46467_). Any other entity is blocked.
        if (entity instanceof Projectile) {
            return true;
        }
        if (entity instanceof LivingEntity living) {
            return DharmaShellClientCollision.livingMayPass(level, pos, living);
        }
        return entity instanceof ItemEntity
            && ItemShieldPassthroughClientState.mayPass(entity.m_19879_(), level.m_46467_());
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
    public @NotNull VoxelShape m_7947_(
        final @NotNull BlockState state,
        final @NotNull BlockGetter level,
        final @NotNull BlockPos pos
    ) {
        return Shapes.m_83040_();
    }

    @Override
    public boolean m_5946_(final @NotNull BlockState state, final @NotNull Fluid fluid) {
        return false;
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
        // Client calls return at once; the server passes the player, a point built from pos, and
        // the same 1.0 value the projectile path uses as its default damage.
        if (level.f_46443_) {
            return;
        }
        PersonalSpiritShieldHandler.onPersonalBarrierTouched(
            level,
            pos,
            Vec3.m_82512_(pos),
            1.0F,
            player
        );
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
        // Projectiles the handler lets through are left alone and get no damage or removal.
        if (PersonalSpiritShieldHandler.projectileMayPassPersonalShield(level, pos, projectile)) {
            return;
        }
        // Damage sent to the handler: arrows use their own m_36789_ value, any Fireball a fixed
        // 12.0, and every other projectile 1.0. An arrow whose m_36789_ is 2.0 therefore sends
        // 2.0.
        float damage = 1.0F;
        if (projectile instanceof AbstractArrow arrow) {
            damage = (float) arrow.m_36789_();
        } else if (projectile instanceof Fireball) {
            damage = 12.0F;
        }
        if (PersonalSpiritShieldHandler.onPersonalBarrierProjectileHit(
            level,
            pos,
            hit.m_82450_(),
            projectile,
            damage
        )) {
            // The projectile is removed only when the handler returns true for the hit.
            projectile.m_146870_();
        }
    }
}
