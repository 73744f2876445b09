/*
 * An entity that attaches to a living owner and whose synced age drives the phase curves appear01,
 * spread01, fade01 and fieldRadius. On the server, m_8119_ advances the age, resolves the owner
 * and then either calls ZhenYueJinZhangHandler.finish or snaps onto the owner and calls
 * onControllerTick. The owner is stored twice in synced data: as a UUID for ServerLevel lookups
 * and as the numeric id from m_19879_() for the other path of resolveOwner. The entity leaves the
 * handler through unregister when m_142687_ runs on the server side.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.event.ZhenYueJinZhangHandler;
import com.teldavo.cultivation.registry.ModEntities;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ZhenYueJinZhangEntity extends Entity {
    /**
     * The phases run back to back: appear 0–12, spread 12–28, hold 28–92 and fade 92–108, so
     * lifetimeTicks() returns 108.
     */
    public static final int APPEAR_TICKS = 12;
    public static final int SPREAD_TICKS = 16;
    public static final int HOLD_TICKS = 64;
    public static final int FADE_TICKS = 16;
    public static final float RADIUS = 6.0f;

    public static final int BUFF_TICKS = 80;
    public static final int BUFF_PERIOD = 10;
    /**
     * Only m_7378_ sets this, so any instance loaded from saved data goes to
     * ZhenYueJinZhangHandler.finish on its first server tick and does not resume.
     */
    private boolean restored;

    /**
     * The value of f_19797_ at which the entity finishes. 0 means no lease, because m_8119_ tests
     * leaseTicks > 0 first. m_7380_ does not save this field.
     */
    private int leaseTicks;

    public void configureLease(int ticks) {
        // Clamped to 0..2400, so a negative request turns the lease off and 5000 becomes 2400.
        this.leaseTicks = Math.max(0, Math.min(2400, ticks));
    }

    @Override
    public void m_142687_(@NotNull net.minecraft.world.entity.Entity.RemovalReason reason) {
        // Runs only where f_46443_ is false, which matches the side on which m_8119_ does its
        // handler work, and it happens before super.m_142687_.
        if (!this.m_9236_().f_46443_) {
            ZhenYueJinZhangHandler.unregister(this);
        }
        super.m_142687_(reason);
    }

    /**
     * Defaults for all three are set in m_8097_; DATA_AGE is the clock that every phase method
     * reads.
     */
    private static final EntityDataAccessor<Optional<UUID>> DATA_OWNER =
            SynchedEntityData.m_135353_(ZhenYueJinZhangEntity.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<Integer> DATA_OWNER_ID =
            SynchedEntityData.m_135353_(ZhenYueJinZhangEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_AGE =
            SynchedEntityData.m_135353_(ZhenYueJinZhangEntity.class, EntityDataSerializers.f_135028_);

    public ZhenYueJinZhangEntity(EntityType<? extends ZhenYueJinZhangEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.m_20242_(true);
        this.m_20331_(true);
    }

    public ZhenYueJinZhangEntity(Level level, LivingEntity owner) {
        this(ModEntities.ZHEN_YUE_JIN_ZHANG.get(), level);
        // The UUID is set once here; snapToOwner then fills DATA_OWNER_ID and copies the owner's
        // position and m_146908_() value.
        this.f_19804_.m_135381_(DATA_OWNER, Optional.of(owner.m_20148_()));
        snapToOwner(owner);
    }

    public static int lifetimeTicks() {
        return APPEAR_TICKS + SPREAD_TICKS + HOLD_TICKS + FADE_TICKS;
    }

    public void refresh() {
        // Winds the age back to at most APPEAR_TICKS. At age 29 it drops to 12, where appear01
        // stays 1 but spread01 is 0, so fieldRadius returns 0 and the spread plays again. A
        // younger age is kept as it is.
        this.f_19804_.m_135381_(DATA_AGE, Math.min(ageTicks(), APPEAR_TICKS));
    }

    public int ageTicks() {
        return this.f_19804_.m_135370_(DATA_AGE);
    }

    public float appear01(float partialTick) {
        return Mth.m_14036_((ageTicks() + partialTick) / APPEAR_TICKS, 0.0f, 1.0f);
    }

    public float spread01(float partialTick) {
        float age = ageTicks() + partialTick;
        if (age < APPEAR_TICKS) {
            return 0.0f;
        }
        return Mth.m_14036_((age - APPEAR_TICKS) / SPREAD_TICKS, 0.0f, 1.0f);
    }

    public float fade01(float partialTick) {
        float start = APPEAR_TICKS + SPREAD_TICKS + HOLD_TICKS;
        float age = ageTicks() + partialTick;
        if (age < start) {
            return 0.0f;
        }
        return Mth.m_14036_((age - start) / FADE_TICKS, 0.0f, 1.0f);
    }

    public float fieldRadius(float partialTick) {
        float spread = spread01(partialTick);
        float fade = fade01(partialTick);
        if (spread <= 0.0f) {
            return 0.0f;
        }
        // A quadratic ease-out from 12% to 100% of RADIUS. At spread 0.5: 1 − 0.25 = 0.75, then
        // 0.12 + 0.88 × 0.75 = 0.78, and 6 × 0.78 = 4.68.
        float radius = RADIUS * (0.12f + 0.88f * (1.0f - (1.0f - spread) * (1.0f - spread)));
        if (fade > 0.0f) {
            // Fading trims at most 12%, so at fade 1 a full 6.0 radius becomes 5.28.
            radius *= 1.0f - 0.12f * fade;
        }
        return radius;
    }

    public boolean isActive() {
        return ageTicks() < lifetimeTicks();
    }

    @Nullable
    public UUID ownerUuid() {
        return this.f_19804_.m_135370_(DATA_OWNER).orElse(null);
    }

    @Nullable
    public LivingEntity resolveOwner() {
        // On a ServerLevel the owner is found by UUID. Otherwise the synced numeric id is used,
        // and 0 means no owner. Both paths return null unless the entity found is a LivingEntity
        // whose m_6084_() is true.
        if (this.m_9236_() instanceof ServerLevel server) {
            UUID id = ownerUuid();
            if (id == null) {
                return null;
            }
            Entity entity = server.m_8791_(id);
            return entity instanceof LivingEntity living && living.m_6084_() ? living : null;
        }
        int nid = this.f_19804_.m_135370_(DATA_OWNER_ID);
        if (nid == 0) {
            return null;
        }
        Entity entity = this.m_9236_().m_6815_(nid);
        return entity instanceof LivingEntity living && living.m_6084_() ? living : null;
    }

    public void snapToOwner(LivingEntity owner) {
        // m_8119_ calls this every tick, which keeps the synced numeric id current for the
        // non-server path of resolveOwner; the UUID is left unchanged.
        this.f_19804_.m_135381_(DATA_OWNER_ID, owner.m_19879_());
        this.m_6034_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_());
        this.m_146922_(owner.m_146908_());
        this.m_20256_(Vec3.f_82478_);
    }

    @Override
    public void m_8119_() {
        // A paused entity returns before super.m_8119_(), so neither the parent tick nor the age
        // update runs that tick.
        if (TimeStasisHandler.pauseEntityTickInStoppedTime(this)) {
            return;
        }
        super.m_8119_();
        if (this.m_9236_().f_46443_) {
            return;
        }

        // The age is written before the owner check, so a finishing tick still advances it. The
        // cap of 29 is one past APPEAR_TICKS + SPREAD_TICKS = 28, so once reached, spread01 stays
        // at 1 and fieldRadius stays at 6.0.
        int age = ageTicks() + 1;
        this.f_19804_.m_135381_(DATA_AGE, Math.min(age, 29));

        LivingEntity owner = resolveOwner();
        // 读档恢复、失去主人或租约到期时收尾
        if (restored || owner == null || (leaseTicks > 0 && this.f_19797_ >= leaseTicks)) {

            ZhenYueJinZhangHandler.finish(this);
            return;
        }

        snapToOwner(owner);

        // This runs after snapToOwner, so the handler sees the entity already at the owner's
        // position.
        ZhenYueJinZhangHandler.onControllerTick(this, owner);
    }

    @Override
    protected void m_8097_() {
        // An id of 0 is the "no owner" value that resolveOwner checks for.
        this.f_19804_.m_135372_(DATA_OWNER, Optional.empty());
        this.f_19804_.m_135372_(DATA_OWNER_ID, 0);
        this.f_19804_.m_135372_(DATA_AGE, 0);
    }

    @Override
    protected void m_7378_(@NotNull CompoundTag tag) {
        restored = true;
        if (tag.m_128403_("owner")) {
            this.f_19804_.m_135381_(DATA_OWNER, Optional.of(tag.m_128342_("owner")));
        }
        this.f_19804_.m_135381_(DATA_AGE, tag.m_128451_("age"));
        this.f_19804_.m_135381_(DATA_OWNER_ID, tag.m_128451_("ownerId"));
    }

    @Override
    protected void m_7380_(@NotNull CompoundTag tag) {
        UUID id = ownerUuid();
        if (id != null) {
            // The UUID is written only when one exists, which matches the m_128403_ check in
            // m_7378_.
            tag.m_128362_("owner", id);
        }
        tag.m_128405_("age", ageTicks());
        tag.m_128405_("ownerId", this.f_19804_.m_135370_(DATA_OWNER_ID));
    }

    @NotNull
    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    @Override
    public boolean m_5825_() {
        return true;
    }

    @Override
    public boolean m_6087_() {
        return false;
    }

    @Override
    public boolean m_6094_() {
        return false;
    }
}
