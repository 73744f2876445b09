/*
 * A thrown seed that carries a ticket and its owner's UUID from launch to a block impact. After
 * construction, configure must be called with a living owner. It places the seed 0.35 blocks along
 * the sanitised direction from the owner's m_146892_ point and sets its velocity to SPEED along
 * that direction. Each server tick counts activeAge, ends the seed past MAX_LIFETIME_TICKS, and
 * tests the path swept this tick against protection domes. A block hit passes the seed to
 * KunlunSacredTreeHandler.onSeedImpact, while client ticks only draw the trail.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.event.KunlunSacredTreeHandler;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.registry.ModEntities;

import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class KunlunSacredTreeSeedEntity extends ThrowableItemProjectile {

    public static final double SPEED = 1.85;
    public static final int MAX_LIFETIME_TICKS = 100;

    /** Radius used when testing the seed's swept path against protection barriers. */
    public static final double BARRIER_REACH_RADIUS = 0.28;

    /**
     * Both seedTicket() and the tag writer lift this to at least 1, so a zero or negative value is
     * never exposed; for example, a ticket of -5 is reported as 1.
     */
    private long seedTicket;
    private @Nullable UUID ticketOwnerUuid;
    /**
     * Only server ticks that the time stasis check does not pause advance this, so time spent
     * frozen does not use up lifetime. It is saved as ActiveAge, so a reloaded seed keeps its
     * remaining time.
     */
    private int activeAge;

    public KunlunSacredTreeSeedEntity(EntityType<? extends KunlunSacredTreeSeedEntity> type, Level level) {
        super(type, level);
        this.m_20242_(true);
    }

    public KunlunSacredTreeSeedEntity(Level level, LivingEntity owner) {
        super(ModEntities.KUNLUN_SACRED_TREE_SEED.get(), owner, level);
        this.m_20242_(true);
    }

    /**
     * A null owner throws before any state changes. A null, non-finite or near-zero direction
     * launches along +Z; for example, a direction of (0,0,2) gives a velocity of (0,0,1.85).
     */
    public void configure(LivingEntity owner, long ticket, Vec3 direction) {
        if (owner == null) {
            throw new IllegalArgumentException("Kunlun seed requires a living owner");
        }
        this.m_5602_(owner);
        this.seedTicket = Math.max(1L, ticket);
        this.ticketOwnerUuid = owner.m_20148_();
        Vec3 launch = owner.m_146892_().m_82549_(safeDirection(direction).m_82490_(0.35));
        this.m_6034_(launch.f_82479_, launch.f_82480_, launch.f_82481_);
        Vec3 velocity = safeDirection(direction).m_82490_(SPEED);
        this.m_20256_(velocity);
        this.f_19812_ = true;
    }

    public long seedTicket() {
        return Math.max(1L, this.seedTicket);
    }

    public @Nullable UUID ticketOwnerUuid() {
        return this.ticketOwnerUuid;
    }

    /**
     * Replaces the owner and the ticket together, with the same floor of 1 that configure uses.
     */
    public void transferTicket(UUID ownerUuid, long ticket) {
        this.ticketOwnerUuid = ownerUuid;
        this.seedTicket = Math.max(1L, ticket);
    }

    @Override
    protected @NotNull Item m_7881_() {
        return Items.f_220175_;
    }

    @Override
    protected boolean m_5603_(@NotNull Entity entity) {
        return false;
    }

    @Override
    public void m_8119_() {
        // Frozen entirely while time is stopped.
        if (TimeStasisHandler.pauseEntityTickInStoppedTime(this)) {
            return;
        }
        // Captured before super.m_8119_ moves the seed, so the barrier test below covers the whole
        // segment travelled this tick.
        Vec3 oldPos = this.m_20182_();
        super.m_8119_();
        if (this.m_9236_().f_46443_) {
            spawnTrail();
            return;
        }
        // Stops here if the seed was already ended during super.m_8119_.
        if (this.m_213877_()) {
            return;
        }
        this.activeAge++;
        // With a limit of 100, the seed ends on its 101st counted tick.
        if (this.activeAge > MAX_LIFETIME_TICKS) {
            this.m_146870_();
            return;
        }
        // Test this tick's swept path against protection domes; a hit removes the seed.
        if (this.m_9236_() instanceof ServerLevel server) {
            LivingEntity owner = this.m_19749_() instanceof LivingEntity living ? living : null;
            SectProtectionDomeHandler.BarrierHit barrier = SectProtectionDomeHandler.touchProjectileBarrier(
                    server, this, oldPos, this.m_20182_(), owner, 0.0F, BARRIER_REACH_RADIUS);
            if (barrier != null) {
                this.m_146870_();
            }
        }
    }

    @Override
    protected void m_8060_(@NotNull BlockHitResult result) {
        super.m_8060_(result);
        // Skips impact handling on the client or when the seed has already ended.
        if (this.m_9236_().f_46443_ || this.m_213877_()) {
            return;
        }
        if (this.m_9236_() instanceof ServerLevel server) {
            KunlunSacredTreeHandler.onSeedImpact(server, this, result);
        }
        this.m_146870_();
    }

    @Override
    public void m_7378_(@NotNull CompoundTag tag) {
        super.m_7378_(tag);
        // The ticket floor of 1 and the age floor of 0 match the writer. TicketOwner is read only
        // when present; otherwise the current value is kept.
        this.seedTicket = Math.max(1L, tag.m_128454_("SeedTicket"));
        if (tag.m_128403_("TicketOwner")) {
            this.ticketOwnerUuid = tag.m_128342_("TicketOwner");
        }
        this.activeAge = Math.max(0, tag.m_128451_("ActiveAge"));
    }

    @Override
    public void m_7380_(@NotNull CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128356_("SeedTicket", this.seedTicket());
        if (this.ticketOwnerUuid != null) {
            tag.m_128362_("TicketOwner", this.ticketOwnerUuid);
        }
        tag.m_128405_("ActiveAge", Math.max(0, this.activeAge));
    }

    @Override
    public @NotNull Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    /**
     * Emits two particles 0.2 blocks behind the seed along its motion. Nothing is drawn when the
     * squared speed is below 1e-6, since there is then no direction to trail behind.
     */
    private void spawnTrail() {
        Vec3 motion = this.m_20184_();
        if (motion.m_82556_() < 1.0E-6) {
            return;
        }
        Vec3 tail = this.m_20182_().m_82546_(motion.m_82541_().m_82490_(0.2));
        this.m_9236_().m_7106_(ParticleTypes.f_123748_, tail.f_82479_, tail.f_82480_, tail.f_82481_, 0.0, 0.0, 0.0);
        this.m_9236_().m_7106_(ParticleTypes.f_123749_, tail.f_82479_, tail.f_82480_, tail.f_82481_, 0.0, 0.0, 0.0);
    }

    /**
     * Returns +Z for null, non-finite or near-zero input (squared length under 1e-8); otherwise
     * returns m_82541_ of the input.
     */
    private static Vec3 safeDirection(@Nullable Vec3 direction) {
        if (direction == null || !Double.isFinite(direction.f_82479_) || !Double.isFinite(direction.f_82480_)
                || !Double.isFinite(direction.f_82481_) || direction.m_82556_() < 1.0E-8) {
            return new Vec3(0.0, 0.0, 1.0);
        }
        return direction.m_82541_();
    }
}
