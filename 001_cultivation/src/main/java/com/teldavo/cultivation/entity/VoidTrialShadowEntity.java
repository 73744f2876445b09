/*
 * Floating, non-colliding mob that exists only while a VoidTrialControllerEntity runs a void trial
 * for one player. configure copies the owner and controller identities and the manifest flag into
 * synced data. Each server tick checks the trial through InnerWorldTrialManager and
 * controller.ownsShadow, may snare the owner once when a formless shadow touches them, and drifts
 * to a point 0.9 above the controller, which it enters via onShadowEnteredBody. The owner's divine
 * sense reveals manifest shadows, and damage from the owner reports onManifestDispersed or
 * onFormlessStruck. Once the resolved flag is set, every path removes the shadow; until then
 * health is held at 1 or more.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.cultivation.trial.InnerWorldTrialManager;
import com.teldavo.cultivation.event.NascentSoulOutOfBodyHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class VoidTrialShadowEntity extends PathfinderMob {
    /**
     * Distance moved per tick along the line toward the controller.
     */
    private static final double DRIFT_SPEED = 0.052D;
    /**
     * Arrival radius; it is compared squared, 0.78² = 0.6084.
     */
    private static final double BODY_REACH = 0.78D;
    /**
     * Snare duration passed to NascentSoulOutOfBodyHandler.applyTrialSnare.
     */
    private static final int SOUL_SNARE_TICKS = 60;

    private static final String NBT_OWNER = "TrialOwner";
    private static final String NBT_CONTROLLER = "TrialController";
    private static final String NBT_MANIFEST = "Manifest";
    private static final String NBT_REVEALED = "Revealed";
    private static final String NBT_VISUAL_SEED = "VisualSeed";
    private static final String NBT_SOUL_SNARED = "SoulSnared";
    private static final String NBT_RESOLVED = "Resolved";

    /**
     * Identity and display state are kept in synced data so both sides can read them, for example
     * through clientOwner and visualSeed.
     */
    private static final EntityDataAccessor<Optional<UUID>> DATA_OWNER_UUID =
            SynchedEntityData.m_135353_(VoidTrialShadowEntity.class, EntityDataSerializers.f_135041_);
    /**
     * Cached owner entity id; -1 means none. serverOwner refreshes it when a UUID scan finds the
     * player.
     */
    private static final EntityDataAccessor<Integer> DATA_OWNER_ENTITY_ID =
            SynchedEntityData.m_135353_(VoidTrialShadowEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Optional<UUID>> DATA_CONTROLLER_UUID =
            SynchedEntityData.m_135353_(VoidTrialShadowEntity.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<Boolean> DATA_MANIFEST =
            SynchedEntityData.m_135353_(VoidTrialShadowEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> DATA_REVEALED =
            SynchedEntityData.m_135353_(VoidTrialShadowEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Integer> DATA_VISUAL_SEED =
            SynchedEntityData.m_135353_(VoidTrialShadowEntity.class, EntityDataSerializers.f_135028_);

    /**
     * Server-side only and saved to NBT, but not synced; it limits the snare to once per shadow.
     */
    private boolean soulSnared;
    /**
     * Once true, the next tick removes the shadow, health is forced to 0, and damage and divine
     * sense are ignored.
     */
    private boolean resolved;

    /**
     * These flags are re-applied on every tick and after loading.
     */
    public VoidTrialShadowEntity(EntityType<? extends VoidTrialShadowEntity> type, Level level) {
        super(type, level);
        this.m_21557_(true);
        this.m_20242_(true);
        this.m_21530_();
        this.f_19794_ = true;
        this.f_21364_ = 0;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.m_21552_()
                .m_22268_(Attributes.f_22276_, 1.0D)
                .m_22268_(Attributes.f_22279_, 0.0D)
                .m_22268_(Attributes.f_22278_, 1.0D)
                .m_22268_(Attributes.f_22277_, 8.0D);
    }

    protected void m_8099_() {
        // The server-side non-AI movement below is the only authority.
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Defaults are no owner, no controller, cached id -1, hidden formless state and seed 1.
        this.f_19804_.m_135372_(DATA_OWNER_UUID, Optional.empty());
        this.f_19804_.m_135372_(DATA_OWNER_ENTITY_ID, -1);
        this.f_19804_.m_135372_(DATA_CONTROLLER_UUID, Optional.empty());
        this.f_19804_.m_135372_(DATA_MANIFEST, false);
        this.f_19804_.m_135372_(DATA_REVEALED, false);
        this.f_19804_.m_135372_(DATA_VISUAL_SEED, 1);
    }

    /**
     * Rejects a missing controller or one without an owner before anything is written.
     */
    public void configure(VoidTrialControllerEntity controller, boolean manifest, int ordinal) {
        if (controller == null || controller.ownerUuid() == null) {
            throw new IllegalArgumentException("Void shadow requires a configured controller");
        }
        this.f_19804_.m_135381_(DATA_OWNER_UUID, Optional.of(controller.ownerUuid()));
        this.f_19804_.m_135381_(DATA_OWNER_ENTITY_ID, controller.ownerEntityId());
        this.f_19804_.m_135381_(DATA_CONTROLLER_UUID, Optional.of(controller.m_20148_()));
        this.f_19804_.m_135381_(DATA_MANIFEST, manifest);
        this.f_19804_.m_135381_(DATA_REVEALED, false);
        // Seed mixes the owner UUID hash, the ordinal and a fixed constant with wrapping int
        // arithmetic, so shadows of one owner with different ordinals get different seeds.
        this.f_19804_.m_135381_(DATA_VISUAL_SEED, controller.ownerUuid().hashCode() * 31 + ordinal * 131 + 0x564F4944);
        this.soulSnared = false;
        this.resolved = false;
        // Goes through the overridden setter, which keeps health at 1 or more.
        this.m_21153_(1.0F);
    }

    @Override
    public void m_8119_() {
        if (TimeStasisHandler.pauseEntityTickInStoppedTime(this)) {
            return;
        }
        super.m_8119_();
        // Re-asserted after the parent update on every tick, on both sides.
        this.m_21557_(true);
        this.m_20242_(true);
        this.f_19794_ = true;
        this.f_19789_ = 0.0F;
        if (this.m_9236_().f_46443_) {
            return;
        }
        // A shadow resolved by damage or arrival is removed here if it is still present.
        if (resolved) {
            this.m_146870_();
            return;
        }
        VoidTrialControllerEntity controller = controller();
        ServerPlayer owner = serverOwner();
        // Removed when the controller or owner cannot be found, the trial is no longer active for
        // that pair, or the controller disowns it.
        if (controller == null || owner == null
                || !InnerWorldTrialManager.isActiveVoidTrialController(owner, controller)
                || !controller.ownsShadow(this)) {
            this.m_146870_();
            return;
        }
        // Only formless shadows snare, and only once; the shadow's box grown by 0.22 must
        // intersect the owner's box.
        if (!isManifest() && !soulSnared && this.m_20191_().m_82400_(0.22D)
                .m_82381_(owner.m_20191_())) {
            soulSnared = true;
            NascentSoulOutOfBodyHandler.applyTrialSnare(owner, SOUL_SNARE_TICKS);
            owner.m_5661_(Component.m_237115_(
                    "message.teldavo_cultivation.inner_world.void_trial_snared"), true);
            this.m_9236_().m_5594_(null, owner.m_20183_(), SoundEvents.f_12391_,
                    SoundSource.PLAYERS, 0.65F, 0.62F);
        }

        // Aim point is 0.9 above the controller's position.
        Vec3 target = controller.m_20182_().m_82520_(0.0D, 0.9D, 0.0D);
        Vec3 delta = target.m_82546_(this.m_20182_());
        // Squared comparison, e.g. delta (0.5, 0, 0.5) gives 0.5 ≤ 0.6084, so the shadow arrives.
        if (delta.m_82556_() <= BODY_REACH * BODY_REACH) {
            resolved = true;
            controller.onShadowEnteredBody(this);
            this.m_146870_();
            return;
        }
        // Movement is set as velocity and also added directly to the position; yaw faces the
        // motion via atan2(-x, z).
        Vec3 motion = delta.m_82541_().m_82490_(DRIFT_SPEED);
        this.m_20256_(motion);
        this.m_6034_(this.m_20185_() + motion.f_82479_, this.m_20186_() + motion.f_82480_, this.m_20189_() + motion.f_82481_);
        this.m_146922_((float) Math.toDegrees(Math.atan2(-motion.f_82479_, motion.f_82481_)));
    }

    /**
     * Called when the owner's divine sense reaches this shadow. A manifest shadow
     * is revealed to its owner; a formless one is not.
     */
    public boolean onDivineSenseReached(ServerPlayer viewer) {
        // Returns true only for the owner's own manifest shadow in an active trial; the
        // identification message is sent only on the first reveal.
        if (viewer == null || resolved || !owns(viewer)) return false;
        VoidTrialControllerEntity controller = controller();
        if (controller == null || !InnerWorldTrialManager.isActiveVoidTrialController(viewer, controller)) return false;
        if (!isManifest()) return false;
        if (!isRevealed()) {
            this.f_19804_.m_135381_(DATA_REVEALED, true);
            viewer.m_5661_(Component.m_237110_(
                    "message.teldavo_cultivation.inner_world.void_trial_identified",
                    new Object[]{controller.remainingManifest()}), true);
        }
        return true;
    }

    @Override
    public boolean m_6469_(@NotNull DamageSource source, float damage) {
        // Only a positive hit traced through source.m_7639_ to the owner counts, and any such
        // amount resolves the shadow; everything else returns false.
        if (this.m_9236_().f_46443_ || resolved || damage <= 0.0F) return false;
        ServerPlayer owner = serverOwner();
        VoidTrialControllerEntity controller = controller();
        Entity attacker = source.m_7639_();
        if (owner == null || controller == null || attacker == null || !owns(attacker)
                || !InnerWorldTrialManager.isActiveVoidTrialController(owner, controller)) {
            return false;
        }
        // Set before notifying the controller, so its callbacks see resolved() as true.
        resolved = true;
        if (isManifest()) {
            controller.onManifestDispersed(this);
            if (this.m_9236_() instanceof ServerLevel serverLevel) {
                serverLevel.m_8767_(ParticleTypes.f_123759_, this.m_20185_(), this.m_20186_() + 0.9D,
                        this.m_20189_(), 12, 0.32D, 0.65D, 0.32D, 0.02D);
            }
        } else {
            controller.onFormlessStruck(this);
        }
        this.m_146870_();
        return true;
    }

    @Override
    public void m_21153_(float health) {
        // Resolved shadows drop to 0 health; otherwise values are floored at 1, e.g. 0.3 becomes
        // 1, so ordinary damage cannot kill it.
        if (resolved) {
            super.m_21153_(0.0F);
            return;
        }
        super.m_21153_(Math.max(1.0F, health));
    }

    public boolean m_6094_() {
        return false;
    }

    protected void m_7324_(@NotNull Entity entity) {
        // Shadows are not pushed by other entities.
    }

    protected void m_6138_() {
        // Shadows never push other entities.
    }

    public boolean m_6052_() {
        return false;
    }

    protected void m_7472_(@NotNull DamageSource source, int lootingMultiplier, boolean recentlyHit) {
        // Shadows drop no loot.
    }

    @Nullable
    public VoidTrialControllerEntity controller() {
        UUID id = controllerUuid();
        return id == null || !(this.m_9236_() instanceof ServerLevel serverLevel)
                ? null : serverLevel.m_8791_(id) instanceof VoidTrialControllerEntity entity ? entity : null;
    }

    @Nullable
    public ServerPlayer serverOwner() {
        if (!(this.m_9236_() instanceof ServerLevel serverLevel)) {
            return null;
        }
        Entity cached = serverLevel.m_6815_(this.f_19804_.m_135370_(DATA_OWNER_ENTITY_ID));
        if (cached instanceof ServerPlayer player && owns(player)) {
            return player;
        }
        UUID owner = ownerUuid();
        if (owner == null) return null;
        for (ServerPlayer player : serverLevel.m_6907_()) {
            if (owner.equals(player.m_20148_())) {
                this.f_19804_.m_135381_(DATA_OWNER_ENTITY_ID, player.m_19879_());
                return player;
            }
        }
        return null;
    }

    public boolean owns(Entity entity) {
        // Compares UUIDs only; always false when no owner is set.
        return entity != null && ownerUuid() != null && ownerUuid().equals(entity.m_20148_());
    }

    @Nullable public UUID ownerUuid() { return this.f_19804_.m_135370_(DATA_OWNER_UUID).orElse(null); }
    @Nullable public UUID controllerUuid() { return this.f_19804_.m_135370_(DATA_CONTROLLER_UUID).orElse(null); }
    public boolean isManifest() { return this.f_19804_.m_135370_(DATA_MANIFEST); }
    public boolean isRevealed() { return this.f_19804_.m_135370_(DATA_REVEALED); }
    public int visualSeed() { return this.f_19804_.m_135370_(DATA_VISUAL_SEED); }
    public int ownerEntityId() { return this.f_19804_.m_135370_(DATA_OWNER_ENTITY_ID); }
    public boolean soulSnared() { return soulSnared; }
    public boolean resolved() { return resolved; }

    /**
     * Resolves the owner on either side, preferring the synced entity id and
     * falling back to a player lookup by UUID.
     */
    @Nullable
    public net.minecraft.world.entity.Entity clientOwner() {
        // Unlike serverOwner, this never updates the cached id.
        net.minecraft.world.entity.Entity cached = this.m_9236_().m_6815_(ownerEntityId());
        if (cached != null && owns(cached)) {
            return cached;
        }
        UUID owner = ownerUuid();
        return owner == null ? null : this.m_9236_().m_46003_(owner);
    }

    @Override
    public void m_7380_(@NotNull CompoundTag compound) {
        super.m_7380_(compound);
        if (ownerUuid() != null) compound.m_128362_(NBT_OWNER, ownerUuid());
        if (controllerUuid() != null) compound.m_128362_(NBT_CONTROLLER, controllerUuid());
        compound.m_128379_(NBT_MANIFEST, isManifest());
        compound.m_128379_(NBT_REVEALED, isRevealed());
        compound.m_128405_(NBT_VISUAL_SEED, visualSeed());
        compound.m_128379_(NBT_SOUL_SNARED, soulSnared);
        compound.m_128379_(NBT_RESOLVED, resolved);
    }

    @Override
    public void m_7378_(@NotNull CompoundTag compound) {
        super.m_7378_(compound);
        // Missing UUID keys load as empty; health is reset to 1 only for unresolved shadows.
        this.f_19804_.m_135381_(DATA_OWNER_UUID, compound.m_128403_(NBT_OWNER)
                ? Optional.of(compound.m_128342_(NBT_OWNER)) : Optional.empty());
        this.f_19804_.m_135381_(DATA_CONTROLLER_UUID, compound.m_128403_(NBT_CONTROLLER)
                ? Optional.of(compound.m_128342_(NBT_CONTROLLER)) : Optional.empty());
        this.f_19804_.m_135381_(DATA_MANIFEST, compound.m_128471_(NBT_MANIFEST));
        this.f_19804_.m_135381_(DATA_REVEALED, compound.m_128471_(NBT_REVEALED));
        this.f_19804_.m_135381_(DATA_VISUAL_SEED, compound.m_128451_(NBT_VISUAL_SEED));
        soulSnared = compound.m_128471_(NBT_SOUL_SNARED);
        resolved = compound.m_128471_(NBT_RESOLVED);
        this.m_21557_(true);
        this.m_20242_(true);
        this.f_19794_ = true;
        if (!resolved) this.m_21153_(1.0F);
    }
}
