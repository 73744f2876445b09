/*
 * Seed projectile that carries a ticket number and a ticket owner UUID from its thrower to
 * KunlunSacredTreeHandler when it strikes a block. Callers build it and then call configure to set
 * the owner, ticket, start point and velocity; transferTicket can later reassign the ticket. Each
 * server tick ages it and removes it after MAX_LIFETIME_TICKS, or when a dome barrier lies on the
 * segment it just travelled. m_5603_ rejects every entity, so the tree handler is reached only
 * through the block-hit path.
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
    public static final double BARRIER_REACH_RADIUS = 0.28;

    /**
     * Held at 1 or more wherever it is set; before configure or loading it is 0, yet seedTicket()
     * still reports 1.
     */
    private long seedTicket;
    @Nullable
    private UUID ticketOwnerUuid;
    /**
     * Separate from the base tick count; only non-stasis server ticks add to it, and it survives
     * saving.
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
     * Throws on a null owner. The ticket is clamped, so -5 becomes 1. The seed starts 0.35 blocks
     * ahead of the owner's m_146892_ point and moves at SPEED along the unit heading.
     */
    public void configure(LivingEntity owner, long ticket, Vec3 direction) {
        if (owner == null) throw new IllegalArgumentException("Kunlun seed requires a living owner");
        this.m_5602_(owner);
        this.seedTicket = Math.max(1L, ticket);
        this.ticketOwnerUuid = owner.m_20148_();
        Vec3 launch = owner.m_146892_().m_82549_(safeDirection(direction).m_82490_(0.35D));
        this.m_6034_(launch.f_82479_, launch.f_82480_, launch.f_82481_);
        Vec3 velocity = safeDirection(direction).m_82490_(SPEED);
        this.m_20256_(velocity);
        this.f_19812_ = true;
    }

    public long seedTicket() {
        return Math.max(1L, this.seedTicket);
    }

    @Nullable
    public UUID ticketOwnerUuid() {
        return this.ticketOwnerUuid;
    }

    /**
     * A null UUID is accepted. The ticket is clamped to at least 1. The entity set by m_5602_ is
     * left unchanged, so the barrier check in the tick still uses the original thrower.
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
        if (TimeStasisHandler.pauseEntityTickInStoppedTime(this)) return;
        // Taken before the base tick moves the seed, so the barrier segment covers the distance
        // just travelled.
        Vec3 oldPos = this.m_20182_();
        super.m_8119_();
        if (this.m_9236_().f_46443_) {
            this.spawnTrail();
            return;
        }
        // The base tick may already have removed the seed through a block hit; ageing stops there.
        if (this.m_213877_()) return;
        this.activeAge++;
        // Removed on the 101st active server tick.
        if (this.activeAge > MAX_LIFETIME_TICKS) {
            this.m_146870_();
            return;
        }
        if (this.m_9236_() instanceof ServerLevel server) {
            LivingEntity owner = this.m_19749_() instanceof LivingEntity living ? living : null;
            // Zero damage and the smaller reach are passed; a touched barrier just removes the
            // seed.
            SectProtectionDomeHandler.BarrierHit barrier =
                    SectProtectionDomeHandler.touchProjectileBarrier(server, this, oldPos, this.m_20182_(),
                            owner, 0.0F, BARRIER_REACH_RADIUS);
            if (barrier != null) {
                this.m_146870_();
            }
        }
    }

    @Override
    protected void m_8060_(@NotNull BlockHitResult result) {
        super.m_8060_(result);
        if (this.m_9236_().f_46443_ || this.m_213877_()) return;
        if (this.m_9236_() instanceof ServerLevel server) {
            KunlunSacredTreeHandler.onSeedImpact(server, this, result);
        }
        this.m_146870_();
    }

    @Override
    public void m_7378_(@NotNull CompoundTag tag) {
        super.m_7378_(tag);
        // Missing keys read as zero, so an old save gives ticket 1 and age 0; the clamps also
        // repair negative stored values.
        this.seedTicket = Math.max(1L, tag.m_128454_("SeedTicket"));
        if (tag.m_128403_("TicketOwner")) this.ticketOwnerUuid = tag.m_128342_("TicketOwner");
        this.activeAge = Math.max(0, tag.m_128451_("ActiveAge"));
    }

    @Override
    public void m_7380_(@NotNull CompoundTag tag) {
        super.m_7380_(tag);
        // Writes through seedTicket() so a saved ticket is never below 1.
        tag.m_128356_("SeedTicket", this.seedTicket());
        if (this.ticketOwnerUuid != null) tag.m_128362_("TicketOwner", this.ticketOwnerUuid);
        tag.m_128405_("ActiveAge", Math.max(0, this.activeAge));
    }

    @Override
    public @NotNull Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    /**
     * Two particles with no speed, 0.2 blocks behind the seed along its motion.
     */
    private void spawnTrail() {
        Vec3 motion = this.m_20184_();
        if (motion.m_82556_() < 1.0E-6) return;
        Vec3 tail = this.m_20182_().m_82546_(motion.m_82541_().m_82490_(0.2D));
        this.m_9236_().m_7106_(ParticleTypes.f_123748_, tail.f_82479_, tail.f_82480_, tail.f_82481_, 0.0D, 0.0D, 0.0D);
        this.m_9236_().m_7106_(ParticleTypes.f_123749_, tail.f_82479_, tail.f_82480_, tail.f_82481_, 0.0D, 0.0D, 0.0D);
    }

    /**
     * Falls back to +Z for null, infinite or NaN components, or a squared length below 1e-8.
     */
    private static Vec3 safeDirection(@Nullable Vec3 direction) {
        if (direction == null
                || !Double.isFinite(direction.f_82479_)
                || !Double.isFinite(direction.f_82480_)
                || !Double.isFinite(direction.f_82481_)
                || direction.m_82556_() < 1.0E-8) {
            return new Vec3(0.0D, 0.0D, 1.0D);
        }
        return direction.m_82541_();
    }
}
