/*
 * Keeps a shield entity in front of its owner's chest while FireLotusShieldHandler drives it, and
 * counts absorbed hits in synced data that the fraction methods turn into bloom, dissipate and
 * recoil values. Owner UUID, age, age of the last hit and hit sequence are synced fields, so
 * server writes reach the client. On each server update the age advances under a cap. The shield
 * then either snaps to its live owner and calls onControllerTick, or unregisters and discards
 * itself. pulseHit spends one of LOTUS_COUNT lotuses, and m_142687_ also unregisters the shield on
 * the server.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.event.FireLotusShieldHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.util.SpellOriginCarrier;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Entity backing the active Fire Lotus Shield.
 *
 * <p>Synced state: owner, age, age of the last hit and the hit count. The
 * shield follows its owner and is removed once every lotus is spent, the
 * lease runs out, the owner is gone, or it was restored from disk.
 */
public class FireLotusShieldEntity extends Entity implements SpellOriginCarrier {
    /**
     * Age at which bloom01 reaches 1 and isBlooming turns false.
     */
    public static final int BLOOM_TICKS = 16;
    public static final int HOLD_TICKS = 90;
    public static final int DISSIPATE_TICKS = 12;
    /** Length of the recoil after an absorbed hit. */
    public static final int HIT_SHAKE_TICKS = 8;
    public static final int PETAL_COUNT = 8;

    public static final double BLOCK_RADIUS = 1.85D;
    /**
     * Distance along the look direction at which snapToOwner places the shield.
     */
    public static final double LOOK_OFFSET = 0.90D;
    public static final double CHEST_Y = 1.25D;
    public static final float OPEN_BASE_DEG = 90.0F;
    public static final float OPEN_BLOOM_DEG = 0.0F;
    public static final float PETAL_SCALE_BASE = 0.20F;
    public static final float PETAL_SCALE_BLOOM = 0.46F;
    public static final float PETAL_WIDTH = 0.20F;
    public static final float PETAL_HEIGHT = 0.36F;
    public static final float PETAL_OUTWARD_BASE = 0.07F;
    public static final float PETAL_OUTWARD_BLOOM = 0.17F;
    public static final float FIRST_PERSON_SCALE = 0.54F;
    public static final float FIRST_PERSON_PUSH = 0.28F;
    public static final float FIRST_PERSON_DROP = 0.00F;
    /**
     * Hits absorbed before remainingLotuses reaches 0 and the next server update removes the
     * shield.
     */
    public static final int LOTUS_COUNT = 6;

    /**
     * Empty until the owner constructor or NBT sets it; ownerUuid returns null while empty.
     */
    private static final EntityDataAccessor<Optional<UUID>> DATA_OWNER = SynchedEntityData.m_135353_(
            FireLotusShieldEntity.class, EntityDataSerializers.f_135041_);
    // Age is capped at BLOOM_TICKS + 1 once the bloom has finished, or at the end of a running recoil.
    private static final EntityDataAccessor<Integer> DATA_AGE = SynchedEntityData.m_135353_(
            FireLotusShieldEntity.class, EntityDataSerializers.f_135028_);
    /**
     * -1 means no hit yet, for which hitShake01 returns 0.
     */
    private static final EntityDataAccessor<Integer> DATA_LAST_HIT_AGE = SynchedEntityData.m_135353_(
            FireLotusShieldEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Counts pulseHit calls; remainingLotuses subtracts it from LOTUS_COUNT.
     */
    private static final EntityDataAccessor<Integer> DATA_HIT_SEQUENCE = SynchedEntityData.m_135353_(
            FireLotusShieldEntity.class, EntityDataSerializers.f_135028_);

    public FireLotusShieldEntity(EntityType<? extends FireLotusShieldEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.m_20242_(true);
        this.m_20331_(true);
    }

    /**
     * Stores only the owner's UUID, resolved again each update, and places the shield at once.
     */
    public FireLotusShieldEntity(Level level, LivingEntity owner) {
        this(ModEntities.FIRE_LOTUS_SHIELD.get(), level);
        this.f_19804_.m_135381_(DATA_OWNER, Optional.of(owner.m_20148_()));
        snapToOwner(owner);
    }

    /**
     * Sets age to BLOOM_TICKS, so bloom01 reads 1 and isBlooming is false, and clears the last
     * hit; the hit count is kept, so spent lotuses stay spent.
     */
    public void refresh() {
        this.f_19804_.m_135381_(DATA_AGE, BLOOM_TICKS);
        this.f_19804_.m_135381_(DATA_LAST_HIT_AGE, -1);
    }

    public int ageTicks() { return this.f_19804_.m_135370_(DATA_AGE); }
    public int lastHitAge() { return this.f_19804_.m_135370_(DATA_LAST_HIT_AGE); }
    public int hitSequence() { return this.f_19804_.m_135370_(DATA_HIT_SEQUENCE); }
    public boolean isBlooming() { return ageTicks() < BLOOM_TICKS; }
    /** Whether the shield still absorbs hits: not removed and lotuses remain. */
    public boolean isBlocking() {
        ageTicks();
        return !m_213877_() && remainingLotuses() > 0;
    }
    public boolean isDissipating() {
        int age = ageTicks();
        return age >= BLOOM_TICKS + HOLD_TICKS
                && age < BLOOM_TICKS + HOLD_TICKS + DISSIPATE_TICKS;
    }

    /**
     * Example: age 8 gives 0.5; age 16 or more gives 1.
     */
    public float bloom01() { return Math.min(1.0F, ageTicks() / (float) BLOOM_TICKS); }

    /**
     * Stays 0 until age BLOOM_TICKS + HOLD_TICKS = 106, then ramps over 12 ticks, e.g. age 112
     * gives 0.5.
     */
    public float dissipate01() {
        int holdEnd = BLOOM_TICKS + HOLD_TICKS;
        return ageTicks() < holdEnd ? 0.0F
                : Math.min(1.0F, (ageTicks() - holdEnd) / (float) DISSIPATE_TICKS);
    }

    /** Returns one linear 8-frame recoil envelope after an absorbed blow. */
    public float hitShake01(float partialTick) {
        // Example: last hit at age 20, now age 23 with partialTick 0.5, gives since 3.5 and 1 -
        // 3.5 / 8 = 0.5625.
        int last = lastHitAge();
        if (last < 0) return 0.0F;
        float since = ageTicks() + partialTick - last;
        if (since < 0.0F || since >= HIT_SHAKE_TICKS) return 0.0F;
        return 1.0F - since / HIT_SHAKE_TICKS;
    }

    /**
     * Recording the current age raises the age cap in the server update to lastHitAge +
     * HIT_SHAKE_TICKS, so the recoil can run; the sequence bump spends one lotus.
     */
    public void pulseHit() {
        this.f_19804_.m_135381_(DATA_LAST_HIT_AGE, ageTicks());
        this.f_19804_.m_135381_(DATA_HIT_SEQUENCE, hitSequence() + 1);
    }

    @Nullable
    public UUID ownerUuid() { return this.f_19804_.m_135370_(DATA_OWNER).orElse(null); }

    @Nullable
    public LivingEntity resolveOwner() {
        UUID id = ownerUuid();
        // Only a server level resolves the owner; a missing UUID, an unfound or non-living entity,
        // or one failing m_6084_ gives null.
        if (id == null || !(m_9236_() instanceof ServerLevel server)) return null;
        Entity entity = server.m_8791_(id);
        return entity instanceof LivingEntity living && living.m_6084_() ? living : null;
    }

    public void snapToOwner(LivingEntity owner) {
        // A near-zero look vector is replaced by +Z before normalising.
        Vec3 look = owner.m_20154_();
        if (look.m_82556_() < 1.0E-6D) look = new Vec3(0.0D, 0.0D, 1.0D);
        look = look.m_82541_();
        // Sit in front of the owner's chest, shifted a little to the side.
        Vec3 left = new Vec3(look.f_82481_, 0.0D, -look.f_82479_).m_82541_().m_82490_(0.32D);
        m_6034_(owner.m_20185_() + look.f_82479_ * LOOK_OFFSET + left.f_82479_,
                owner.m_20186_() + CHEST_Y + look.f_82480_ * 0.2D,
                owner.m_20189_() + look.f_82481_ * LOOK_OFFSET + left.f_82481_);
        m_146922_(owner.m_146908_());
        m_146926_(owner.m_146909_());
        // Velocity is zeroed because position is set directly on each update.
        this.m_20256_(Vec3.f_82478_);
    }

    @Override
    public void m_8119_() {
        if (TimeStasisHandler.pauseEntityTickInStoppedTime(this)) return;
        super.m_8119_();
        if (this.m_9236_().f_46443_) return;

        // With no hit the cap is BLOOM_TICKS + 1 = 17; after a hit at age 17 it rises to 25,
        // letting the age climb while the recoil plays.
        int age = ageTicks() + 1;
        this.f_19804_.m_135381_(DATA_AGE, Math.min(age, Math.max(BLOOM_TICKS + 1, lastHitAge() + HIT_SHAKE_TICKS)));
        // Stay alive only while lotuses remain, the lease has not run out and
        // the entity was not restored from disk.
        if (!this.restored && remainingLotuses() > 0
                && (this.leaseTicks <= 0 || this.f_19797_ < this.leaseTicks)) {
            LivingEntity owner = resolveOwner();
            // A vanished or dead owner ends the shield at once.
            if (owner == null) {
                FireLotusShieldHandler.unregister(this);
                m_146870_();
                return;
            }
            // Repositions before the handler call, so the handler sees the shield where it now
            // sits.
            snapToOwner(owner);
            FireLotusShieldHandler.onControllerTick(this, owner);
            return;
        }
        // Reached when the lotuses are spent, the lease has expired or the entity was restored.
        FireLotusShieldHandler.unregister(this);
        m_146870_();
    }

    @Override
    public void m_142687_(@NotNull Entity.RemovalReason reason) {
        // Every removal unregisters the shield from the handler.
        if (!this.m_9236_().f_46443_) FireLotusShieldHandler.unregister(this);
        super.m_142687_(reason);
    }

    /**
     * Set when loaded from NBT, which makes the next server update remove the shield.
     */
    private boolean restored;
    /**
     * Not written to NBT; only configureLease sets it, so it is 0 unless configured.
     */
    private int leaseTicks;

    @Override public Spell originatingSpell() { return Spell.FIRE_LOTUS_SHIELD; }

    /** Lease in ticks, clamped to 0..2400; 0 means no expiry. */
    public void configureLease(int ticks) {
        this.leaseTicks = Math.max(0, Math.min(2400, ticks));
    }

    /**
     * Never negative: 6 after 0 hits, 0 after 6 or more.
     */
    public int remainingLotuses() { return Math.max(0, LOTUS_COUNT - hitSequence()); }

    @Override protected void m_8097_() {
        this.f_19804_.m_135372_(DATA_OWNER, Optional.empty());
        this.f_19804_.m_135372_(DATA_AGE, 0);
        this.f_19804_.m_135372_(DATA_LAST_HIT_AGE, -1);
        this.f_19804_.m_135372_(DATA_HIT_SEQUENCE, 0);
    }

    /**
     * Marks the shield restored before loading the synced values, so it is removed on its next
     * server update whatever was saved.
     */
    @Override protected void m_7378_(@NotNull CompoundTag tag) {
        this.restored = true;
        if (tag.m_128403_("owner")) this.f_19804_.m_135381_(DATA_OWNER, Optional.of(tag.m_128342_("owner")));
        this.f_19804_.m_135381_(DATA_AGE, tag.m_128451_("age"));
        this.f_19804_.m_135381_(DATA_LAST_HIT_AGE, tag.m_128451_("lastHitAge"));
        this.f_19804_.m_135381_(DATA_HIT_SEQUENCE, tag.m_128451_("hitSequence"));
    }

    /**
     * Only the synced values are written; lease and the restored flag are not.
     */
    @Override protected void m_7380_(@NotNull CompoundTag tag) {
        UUID owner = ownerUuid();
        if (owner != null) tag.m_128362_("owner", owner);
        tag.m_128405_("age", ageTicks());
        tag.m_128405_("lastHitAge", lastHitAge());
        tag.m_128405_("hitSequence", hitSequence());
    }

    @Override public @NotNull Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    @Override public boolean m_5825_() { return true; }
    @Override public boolean m_6087_() { return false; }
    @Override public boolean m_6094_() { return false; }
}
