/*
 * A short-lived projectile that travels in a straight line for its owner and, on striking a block
 * or entity, deploys a blood sea at the impact point through Blood03DomainHandler. It is removed
 * when it outlives its lifetime, when its owner is gone or dead, or when its path touches a sect
 * protection barrier. Only the server runs the flight logic; owner, lifetime and visual seed are
 * saved to the tag and sent in the spawn data.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.event.Blood03DomainHandler;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.IEntityAdditionalSpawnData;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class HeavenRefiningBloodArtifactEntity extends Entity implements IEntityAdditionalSpawnData {
    /**
     * Synced entity data, so a seed set on the server is also seen by the client.
     */
    private static final EntityDataAccessor<Integer> DATA_VISUAL_SEED = SynchedEntityData.m_135353_(HeavenRefiningBloodArtifactEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Compared with a pre-incremented counter, so the entity survives 300 ticks and is removed on
     * the 301st.
     */
    private static final int MAX_LIFETIME = 300;

    private UUID ownerUuid;
    private int lifetime;

    public HeavenRefiningBloodArtifactEntity(EntityType<? extends HeavenRefiningBloodArtifactEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
    }

    /**
     * The owner must be non-null because its UUID is read at once; a seed of zero is replaced by
     * the same default used at registration.
     */
    public void configure(LivingEntity owner, int visualSeed) {
        this.ownerUuid = owner.m_20148_();
        this.f_19804_.m_135381_(DATA_VISUAL_SEED, visualSeed == 0 ? 1112294455 : visualSeed);
    }

    public int visualSeed() {
        return this.f_19804_.m_135370_(DATA_VISUAL_SEED);
    }

    @Nullable
    public LivingEntity owner(ServerLevel level) {
        // The owner is looked up by UUID on every call, so it yields null if the UUID is unset,
        // the entity is not in this level, or it is no longer alive.
        Entity entity = this.ownerUuid == null ? null : level.m_8791_(this.ownerUuid);
        return entity instanceof LivingEntity living && living.m_6084_() ? living : null;
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(DATA_VISUAL_SEED, 1112294455);
    }

    @Override
    public void m_8119_() {
        // This check comes before the base tick, so a paused projectile neither ages nor moves.
        if (TimeStasisHandler.pauseEntityTickInStoppedTime(this)) return;
        super.m_8119_();
        if (this.m_9236_().f_46443_ || !(this.m_9236_() instanceof ServerLevel server)) return;
        if (++this.lifetime > MAX_LIFETIME) {
            this.m_146870_();
            return;
        }
        LivingEntity owner = owner(server);
        if (owner == null) {
            this.m_146870_();
            return;
        }
        // The barrier test covers the whole segment this tick will travel, before any hit test, so
        // a barrier wins over a hit behind it.
        Vec3 oldPos = this.m_20182_();
        Vec3 movement = this.m_20184_();
        Vec3 newPos = oldPos.m_82549_(movement);
        SectProtectionDomeHandler.BarrierHit barrier = SectProtectionDomeHandler.touchProjectileBarrier(
                server, this, oldPos, newPos, owner, 0.0f, 0.75);
        if (barrier != null) {
            this.m_146870_();
            return;
        }
        // The filter skips this entity, dead or non-pickable entities, and the owner, so the shot
        // cannot detonate on whoever fired it.
        HitResult hit = ProjectileUtil.m_278158_(this, this::canHitEntity);
        if (hit.m_6662_() != HitResult.Type.MISS) {
            Blood03DomainHandler.deploySeaAtImpact(server, owner, hit.m_82450_());
            this.m_146870_();
            return;
        }
        // The position only advances when nothing was hit; velocity is never changed here, so the
        // flight stays straight and at constant speed.
        this.m_6034_(newPos.f_82479_, newPos.f_82480_, newPos.f_82481_);
    }

    private boolean canHitEntity(Entity entity) {
        return entity != this && entity.m_6084_() && entity.m_6087_()
                && (this.ownerUuid == null || !this.ownerUuid.equals(entity.m_20148_()));
    }

    @Override
    protected void m_7378_(@NotNull CompoundTag tag) {
        this.lifetime = tag.m_128451_("lifetime");
        // Without an owner key the previous owner value is kept.
        if (tag.m_128403_("owner")) this.ownerUuid = tag.m_128342_("owner");
        this.f_19804_.m_135381_(DATA_VISUAL_SEED, tag.m_128451_("visual_seed"));
    }

    @Override
    protected void m_7380_(@NotNull CompoundTag tag) {
        tag.m_128405_("lifetime", this.lifetime);
        if (this.ownerUuid != null) tag.m_128362_("owner", this.ownerUuid);
        tag.m_128405_("visual_seed", visualSeed());
    }

    @Override
    public void writeSpawnData(FriendlyByteBuf buffer) {
        // The flag tells the reader whether a UUID follows, and readSpawnData must read the fields
        // in this same order.
        buffer.writeBoolean(this.ownerUuid != null);
        if (this.ownerUuid != null) buffer.m_130077_(this.ownerUuid);
        buffer.m_130130_(this.lifetime);
        buffer.writeInt(visualSeed());
    }

    @Override
    public void readSpawnData(FriendlyByteBuf buffer) {
        this.ownerUuid = buffer.readBoolean() ? buffer.m_130259_() : null;
        this.lifetime = buffer.m_130242_();
        this.f_19804_.m_135381_(DATA_VISUAL_SEED, buffer.readInt());
    }

    @NotNull
    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        // The Forge spawning packet is what carries the extra data from writeSpawnData to the
        // client.
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
