/*
 * Server-driven ice projectile that flies in a straight line, damages and slows the first valid
 * living target it meets, and puts a fresh ice shell around that target. Each server tick it ages
 * and checks the protection dome barrier along the segment it is about to travel. It then runs a
 * projectile hit test filtered by canHitEntity. A barrier contact or any hit discards it with
 * impact effects; otherwise it moves by its velocity and turns to face it. The owner is kept only
 * as a UUID and resolved in the server level on each use, so reflection only swaps that UUID, the
 * damage and the velocity.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.block.formation.SectProtectionBarrierBlock;
import com.teldavo.cultivation.event.SectCombatHandler;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.event.SoulStateHandler;
import com.teldavo.cultivation.event.SpiritUnbindingHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.util.IceSpellVisualEffects;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.IEntityAdditionalSpawnData;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IceSwordProjectileEntity extends Entity implements IEntityAdditionalSpawnData {
    /**
     * Multiplies the unit direction in launch; reflected shots keep whatever velocity they are
     * given instead.
     */
    public static final double SPEED = 2.45;
    /**
     * Counted in server ticks by lifetime; the shot is discarded on the 91st tick before moving,
     * so an unreflected shot covers at most 90 × 2.45 ≈ 220 blocks.
     */
    private static final int MAX_LIFETIME = 90;
    /**
     * Slowness duration in ticks; amplifier 1 gives the effect's second level.
     */
    private static final int SLOW_TICKS = 120;
    private static final int SLOW_AMPLIFIER = 1;
    /**
     * Reach handed to the dome handler when testing this tick's path against a barrier.
     */
    public static final double BARRIER_REACH_RADIUS = 0.7;

    /**
     * Null until set by the owner constructor, saved data or a reflection; while null,
     * canHitEntity excludes no one as the owner.
     */
    private UUID ownerUuid;
    private float damage = 8.0F;
    private int lifetime;

    public IceSwordProjectileEntity(EntityType<? extends IceSwordProjectileEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
    }

    public IceSwordProjectileEntity(Level level, LivingEntity owner) {
        this((EntityType<? extends IceSwordProjectileEntity>) ModEntities.ICE_SWORD_PROJECTILE.get(), level);
        this.ownerUuid = owner.m_20148_();
    }

    /**
     * Gives a unit heading; a vector whose squared length is below 1e-6 falls back to +Z, so a
     * stalled velocity still yields a usable direction.
     */
    public static Vec3 safeDirection(Vec3 direction) {
        if (direction.m_82556_() < 1.0E-6) {
            return new Vec3(0.0, 0.0, 1.0);
        }
        return direction.m_82541_();
    }

    /**
     * Start point is 0.85 blocks ahead of the caster's m_146892_ point along the heading, then
     * dropped 0.12 blocks so the shot spawns slightly below that point.
     */
    public static Vec3 launchPosition(LivingEntity caster, Vec3 direction) {
        Vec3 dir = safeDirection(direction);
        return caster.m_146892_().m_82549_(dir.m_82490_(0.85)).m_82520_(0.0, -0.12, 0.0);
    }

    /**
     * Negative damage is clamped to zero.
     */
    public void setDamage(float damage) {
        this.damage = Math.max(0.0F, damage);
    }

    public float damage() {
        return this.damage;
    }

    /**
     * Ignored when there is no new owner or the new velocity is null or nearly zero. Damage is
     * scaled by a non-negative multiplier: 8 × 1.5 gives 12, and any negative multiplier gives 0.
     * The velocity is used as given, not rescaled to SPEED. lifetime is not reset, so a reflected
     * shot keeps ageing toward MAX_LIFETIME.
     */
    public void applyMagneticReflection(LivingEntity newOwner, Vec3 newVelocity, float damageMultiplier) {
        if (newOwner == null || newVelocity == null || newVelocity.m_82556_() < 1.0E-8) {
            return;
        }
        this.ownerUuid = newOwner.m_20148_();
        this.damage = Math.max(0.0F, this.damage * Math.max(0.0F, damageMultiplier));
        this.m_20256_(newVelocity);
        this.updateRotationFromMotion(newVelocity.m_82541_());
        this.f_19812_ = true;
    }

    /**
     * Spell reflection shares the magnetic reflection rules exactly.
     */
    public void applySpellReflection(LivingEntity newOwner, Vec3 newVelocity, float damageMultiplier) {
        this.applyMagneticReflection(newOwner, newVelocity, damageMultiplier);
    }

    public void launch(Vec3 direction) {
        Vec3 dir = safeDirection(direction);
        this.m_20256_(dir.m_82490_(SPEED));
        this.updateRotationFromMotion(dir);
    }

    /**
     * Resolved on each call; null when no UUID is stored, no entity with it is loaded in this
     * level, or that entity is not living.
     */
    @Nullable
    public LivingEntity getOwnerEntity(ServerLevel level) {
        if (this.ownerUuid == null) {
            return null;
        }
        Entity entity = level.m_8791_(this.ownerUuid);
        return entity instanceof LivingEntity living ? living : null;
    }

    @Override
    protected void m_8097_() {
    }

    @Override
    public void m_8119_() {
        // Checked first so that stopped time neither ages nor moves the shot.
        if (TimeStasisHandler.pauseEntityTickInStoppedTime(this)) {
            return;
        }

        // Captured before the base tick so the barrier test covers this tick's whole segment from
        // the pre-tick position.
        Vec3 oldPos = this.m_20182_();
        super.m_8119_();
        // The client only draws the trail, so damage, barrier and expiry logic run on the server
        // alone.
        if (this.m_9236_().f_46443_) {
            this.spawnTrailParticles();
            return;
        }
        if (!(this.m_9236_() instanceof ServerLevel server)) {
            return;
        }
        this.lifetime++;
        Vec3 movement = this.m_20184_();
        // A stalled shot or one past MAX_LIFETIME is removed without impact effects.
        if (movement.m_82556_() < 1.0E-6 || this.lifetime > MAX_LIFETIME) {
            this.m_146870_();
            return;
        }

        // The position is advanced by hand at the end of the tick, and only when nothing was hit.
        Vec3 newPos = oldPos.m_82549_(movement);
        LivingEntity owner = this.getOwnerEntity(server);
        // Tested before the entity hit test, so a barrier on this tick's segment wins even if a
        // target stands in front of it.
        SectProtectionDomeHandler.BarrierHit barrierHit = SectProtectionDomeHandler.touchProjectileBarrier(server, this, oldPos, newPos, owner, this.damage, BARRIER_REACH_RADIUS);
        if (barrierHit != null) {
            this.impactOnBarrier(server, barrierHit.hitPos());
            return;
        }

        // A block hit also counts as a non-miss and goes to onImpact, which tells barrier blocks
        // apart from ordinary ones.
        HitResult hit = ProjectileUtil.m_278158_(this, this::canHitEntity);
        if (hit.m_6662_() != HitResult.Type.MISS) {
            this.onImpact(server, hit);
            return;
        }

        this.m_6034_(newPos.f_82479_, newPos.f_82480_, newPos.f_82481_);
        this.updateRotationFromMotion(movement);
    }

    /**
     * Candidates must be living and pass the m_6084_, m_5833_ and m_6087_ checks. The stored owner
     * UUID is then skipped, and the soul-state, sect-combat and own-dome rules are applied with
     * the resolved owner, which may be null.
     */
    private boolean canHitEntity(Entity entity) {
        if (!(this.m_9236_() instanceof ServerLevel server)) {
            return false;
        }
        if (!(entity instanceof LivingEntity living) || !living.m_6084_() || living.m_5833_() || !living.m_6087_()) {
            return false;
        }
        if (this.ownerUuid != null && this.ownerUuid.equals(living.m_20148_())) {
            return false;
        }
        LivingEntity owner = this.getOwnerEntity(server);
        return SoulStateHandler.canOrdinaryAffect(owner, living)
                && SectCombatHandler.canTargetOffensiveEffect(owner, living)
                && !SectProtectionDomeHandler.isEntityProtectedByOwnDome(living);
    }

    /**
     * A barrier block notifies the dome handler and ends with light effects. A living target that
     * still passes the rules at impact takes damage and slowness, and gets a new shell unless
     * warded. Any other hit, including an ordinary block, ends with heavy effects and no damage.
     */
    private void onImpact(ServerLevel server, HitResult result) {
        Vec3 hitPos = result.m_82450_();
        LivingEntity owner = this.getOwnerEntity(server);

        if (result instanceof BlockHitResult blockHit && isBarrierBlock(server, blockHit.m_82425_())) {
            SectProtectionDomeHandler.onBarrierTouched(server, blockHit.m_82425_(), hitPos, this.damage);
            this.impactOnBarrier(server, hitPos);
            return;
        }

        if (result instanceof EntityHitResult entityHit
                && entityHit.m_82443_() instanceof LivingEntity target
                && target.m_6084_()
                && SoulStateHandler.canOrdinaryAffect(owner, target)
                && SectCombatHandler.canApplyOffensiveEffect(owner, target)
                && !SectProtectionDomeHandler.isEntityProtectedByOwnDome(target)) {
            target.m_6469_(SpellDamageSourceHelper.indirectSpell(this, owner), this.damage);
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, SLOW_TICKS, SLOW_AMPLIFIER, false, true, true));
            if (!SpiritUnbindingHandler.isWarded(target)) {
                this.refreshIceShell(server, target);
            }
        }
        this.spawnImpactFx(server, hitPos, true);
        this.m_146870_();
    }

    /**
     * Counts a barrier block itself, or any position the dome handler reports as part of a dome's
     * protected shell.
     */
    private static boolean isBarrierBlock(ServerLevel server, BlockPos blockPos) {
        return server.m_8055_(blockPos).m_60734_() instanceof SectProtectionBarrierBlock
                || SectProtectionDomeHandler.domeOwningProtectedShell(server, blockPos) != null;
    }

    /**
     * Removes this target's existing ice-lance shells within its box grown by 1.5, 1.0 and 1.5
     * before spawning one, so repeated hits replace the shell instead of stacking shells.
     */
    private void refreshIceShell(ServerLevel server, LivingEntity target) {
        AABB search = target.m_20191_().m_82377_(1.5, 1.0, 1.5);
        for (IceShellEntity shell : server.m_6443_(IceShellEntity.class, search,
                candidate -> candidate.isIceLanceShell() && target.m_20148_().equals(candidate.targetUuid()))) {
            shell.m_146870_();
        }
        server.m_7967_(new IceShellEntity(server, target));
    }

    private void impactOnBarrier(ServerLevel server, Vec3 hitPos) {
        this.spawnImpactFx(server, hitPos, false);
        this.m_146870_();
    }

    /**
     * The trail sits 0.58 blocks behind the centre and drifts backwards. A second particle is
     * added when f_19797_ is even, jittered within ±0.06 blocks on each axis.
     */
    private void spawnTrailParticles() {
        Vec3 velocity = this.m_20184_();
        if (velocity.m_82556_() < 1.0E-6) {
            return;
        }
        Vec3 dir = velocity.m_82541_();
        Vec3 tail = this.m_20182_().m_82546_(dir.m_82490_(0.58));
        this.m_9236_().m_7106_(ParticleTypes.f_175821_, tail.f_82479_, tail.f_82480_, tail.f_82481_,
                -dir.f_82479_ * 0.035, -dir.f_82480_ * 0.035 + 0.01, -dir.f_82481_ * 0.035);
        if ((this.f_19797_ & 1) == 0) {
            this.m_9236_().m_7106_(ParticleTypes.f_123810_, tail.f_82479_ + (this.f_19796_.m_188500_() - 0.5) * 0.12,
                    tail.f_82480_ + (this.f_19796_.m_188500_() - 0.5) * 0.12,
                    tail.f_82481_ + (this.f_19796_.m_188500_() - 0.5) * 0.12,
                    -dir.f_82479_ * 0.025, -dir.f_82480_ * 0.025, -dir.f_82481_ * 0.025);
        }
    }

    /**
     * Three layered sounds with no player passed, so no nearby listener is left out.
     */
    public static void playLaunchSound(ServerLevel server, Vec3 pos, SoundSource source) {
        server.m_6263_(null, pos.f_82479_, pos.f_82480_, pos.f_82481_, SoundEvents.f_276532_, source, 0.85F, 1.3F);
        server.m_6263_(null, pos.f_82479_, pos.f_82480_, pos.f_82481_, SoundEvents.f_11986_, source, 0.7F, 0.7F);
        server.m_6263_(null, pos.f_82479_, pos.f_82480_, pos.f_82481_, SoundEvents.f_144243_, source, 0.55F, 1.85F);
    }

    private void spawnImpactFx(ServerLevel server, Vec3 pos, boolean heavy) {
        LivingEntity owner = this.getOwnerEntity(server);
        // A missing owner or a player owner plays under PLAYERS; any other owner plays under
        // HOSTILE.
        SoundSource source = owner == null || owner instanceof Player ? SoundSource.PLAYERS : SoundSource.HOSTILE;
        IceSpellVisualEffects.spawnImpact(server, pos, source, heavy);
    }

    /**
     * 57.2957763671875 converts the angle results to degrees. Yaw comes from the x and z parts;
     * pitch comes from the negated y part against the horizontal length.
     */
    private void updateRotationFromMotion(Vec3 movement) {
        Vec3 dir = safeDirection(movement);
        float yaw = (float) (Mth.m_14136_(dir.f_82479_, dir.f_82481_) * 57.2957763671875);
        double horizontal = Math.sqrt(dir.f_82479_ * dir.f_82479_ + dir.f_82481_ * dir.f_82481_);
        float pitch = (float) (Mth.m_14136_(-dir.f_82480_, horizontal) * 57.2957763671875);
        this.m_146922_(yaw);
        this.m_146926_(pitch);
    }

    @Override
    protected void m_7378_(@NotNull CompoundTag tag) {
        this.lifetime = tag.m_128451_("lifetime");
        // A missing damage key keeps the default of 8 instead of reading zero.
        this.damage = tag.m_128441_("damage") ? tag.m_128457_("damage") : this.damage;
        if (tag.m_128403_("owner")) {
            this.ownerUuid = tag.m_128342_("owner");
        }
    }

    @Override
    protected void m_7380_(@NotNull CompoundTag tag) {
        tag.m_128405_("lifetime", this.lifetime);
        tag.m_128350_("damage", this.damage);
        if (this.ownerUuid != null) {
            tag.m_128362_("owner", this.ownerUuid);
        }
    }

    /**
     * Only damage goes in the spawn data, so the client copy holds the server's value.
     */
    @Override
    public void writeSpawnData(FriendlyByteBuf buffer) {
        buffer.writeFloat(this.damage);
    }

    @Override
    public void readSpawnData(FriendlyByteBuf additionalData) {
        this.damage = additionalData.readFloat();
    }

    @Override
    public boolean m_6087_() {
        return true;
    }

    @Override
    public @NotNull Packet<ClientGamePacketListener> m_5654_() {
        // The Forge spawning packet makes writeSpawnData and readSpawnData run for this entity.
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
