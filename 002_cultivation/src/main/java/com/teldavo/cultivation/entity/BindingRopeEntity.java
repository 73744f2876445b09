/*
 * Runs a rope projectile that a server-side caller launches from a living owner. It flies a fixed
 * step each tick and is removed on hitting a block, running out of time or range, or losing its
 * owner. On striking a valid living target it switches to a bound phase and sticks to the target's
 * midpoint until a countdown ends. Phase, bound target id, visual seed and countdown live in
 * synced entity data that clients can read. Owner and target UUIDs, origin, range, bind length,
 * damage and flight count stay in server fields saved to NBT. Binding may deal damage and apply
 * slowness, and plays a sound and particles.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.entity.summon.SummonOwnerRules;
import com.teldavo.cultivation.event.DharmaBodyControlImmunityHandler;
import com.teldavo.cultivation.event.SectCombatHandler;
import com.teldavo.cultivation.event.SoulStateHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class BindingRopeEntity extends Entity {
    /**
     * Flight ends once the pre-incremented counter exceeds this, so at most 60 ticks move the
     * rope; a saved counter is also clamped into 0..60 on load.
     */
    public static final int MAX_FLIGHT_TICKS = 60;
    public static final int SLOWNESS_AMPLIFIER = 4;
    /**
     * Substituted wherever a visual seed would be zero: at launch, in the synced default, in
     * visualSeed and on load, so visualSeed never returns zero.
     */
    private static final int NON_ZERO_SEED_FALLBACK = 1112690512;

    /**
     * Synced as a byte holding a Phase id and decoded through Phase.fromId.
     */
    private static final EntityDataAccessor<Byte> DATA_PHASE = SynchedEntityData.m_135353_(
            BindingRopeEntity.class,
            EntityDataSerializers.f_135027_);
    /**
     * Network id of the bound target for clients; -1 means none.
     */
    private static final EntityDataAccessor<Integer> DATA_TARGET_ENTITY_ID = SynchedEntityData.m_135353_(
            BindingRopeEntity.class,
            EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_VISUAL_SEED = SynchedEntityData.m_135353_(
            BindingRopeEntity.class,
            EntityDataSerializers.f_135028_);
    /**
     * Countdown of the bound phase, synced so clients can read it through remainingTicks.
     */
    private static final EntityDataAccessor<Integer> DATA_REMAINING_TICKS = SynchedEntityData.m_135353_(
            BindingRopeEntity.class,
            EntityDataSerializers.f_135028_);

    /**
     * Owner and target are kept by UUID and looked up in the server level when needed, so an
     * entity that cannot be found resolves to null.
     */
    @Nullable
    private UUID ownerUuid;
    @Nullable
    private UUID targetUuid;
    public enum Phase {
        FLYING((byte) 0),
        BOUND((byte) 1);

        private final byte id;

        Phase(byte id) {
            this.id = id;
        }

        public byte id() {
            return this.id;
        }

        /**
         * Any byte other than BOUND's id decodes as FLYING, so unknown stored values fall back to
         * flight.
         */
        public static Phase fromId(byte id) {
            return id == BOUND.id ? BOUND : FLYING;
        }
    }

    /**
     * Launch point; tickFlight removes the rope once its squared distance from here exceeds
     * maxRange squared.
     */
    private Vec3 origin = Vec3.f_82478_;
    /**
     * These defaults are replaced by launch, which raises them to at least 4 blocks, 20 ticks and
     * zero damage.
     */
    private double maxRange = 24.0D;
    private int bindTicks = 60;
    private float damage = 2.0F;
    /**
     * Counts server flight ticks and is saved, so a reloaded rope keeps its spent flight time.
     */
    private int flightTicks;

    public BindingRopeEntity(EntityType<? extends BindingRopeEntity> entityType, Level level) {
        super(entityType, level);
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    /**
     * Returns null, without a spawned rope, when any argument is null, the direction has near-zero
     * length, the entity cannot be created or the level does not add it. Example: speed 0.1 is
     * raised to 0.2 blocks per tick along the unit direction, range 2 becomes 4 and bindTicks 5
     * becomes 20.
     */
    @Nullable
    public static BindingRopeEntity launch(
            ServerLevel level,
            LivingEntity owner,
            Vec3 direction,
            double speed,
            double range,
            int bindTicks,
            float damage) {
        if (level == null || owner == null || direction == null || direction.m_82556_() < 1.0E-9D) {
            return null;
        }

        BindingRopeEntity rope = ModEntities.BINDING_ROPE.get().m_20615_(level);
        if (rope == null) {
            return null;
        }

        Vec3 unitDirection = direction.m_82541_();
        // Starts 0.6 blocks ahead of the owner's eye position along the aim and 0.15 blocks below
        // it.
        Vec3 start = owner.m_146892_().m_82549_(unitDirection.m_82490_(0.60D)).m_82492_(0.0D, 0.15D, 0.0D);

        rope.ownerUuid = owner.m_20148_();
        rope.origin = start;
        rope.maxRange = Math.max(4.0D, range);
        rope.bindTicks = Math.max(20, bindTicks);
        rope.damage = Math.max(0.0F, damage);
        int visualSeed = owner.m_217043_().m_188502_();
        rope.f_19804_.m_135381_(DATA_VISUAL_SEED, visualSeed == 0 ? NON_ZERO_SEED_FALLBACK : visualSeed);
        // Primed to the full bind length here and set again when binding starts.
        rope.f_19804_.m_135381_(DATA_REMAINING_TICKS, rope.bindTicks);
        rope.m_6034_(start.f_82479_, start.f_82480_, start.f_82481_);
        rope.m_20256_(unitDirection.m_82490_(Math.max(0.2D, speed)));
        if (!level.m_7967_(rope)) {
            return null;
        }
        return rope;
    }

    @Override
    protected void m_8097_() {
        // Defaults for a fresh rope: flying, no target, the fallback seed and a zero countdown.
        this.f_19804_.m_135372_(DATA_PHASE, Phase.FLYING.id());
        this.f_19804_.m_135372_(DATA_TARGET_ENTITY_ID, -1);
        this.f_19804_.m_135372_(DATA_VISUAL_SEED, NON_ZERO_SEED_FALLBACK);
        this.f_19804_.m_135372_(DATA_REMAINING_TICKS, 0);
    }

    public Phase phase() {
        return Phase.fromId(this.f_19804_.m_135370_(DATA_PHASE));
    }

    public int boundTargetId() {
        return this.f_19804_.m_135370_(DATA_TARGET_ENTITY_ID);
    }

    public int visualSeed() {
        int seed = this.f_19804_.m_135370_(DATA_VISUAL_SEED);
        return seed == 0 ? NON_ZERO_SEED_FALLBACK : seed;
    }

    public int remainingTicks() {
        return Math.max(0, this.f_19804_.m_135370_(DATA_REMAINING_TICKS));
    }

    @Override
    public void m_8119_() {
        // While time is stopped for this rope the whole tick, base tick included, is skipped.
        if (TimeStasisHandler.pauseEntityTickInStoppedTime(this)) {
            return;
        }
        super.m_8119_();
        if (this.m_9236_() instanceof ServerLevel serverLevel) {
            // Movement, hits and binding are decided on the server; clients only draw the trail.
            if (this.phase() == Phase.BOUND) {
                this.tickBound(serverLevel);
            } else {
                this.tickFlight(serverLevel);
            }
            return;
        }
        if (this.phase() == Phase.FLYING) {
            this.spawnClientTrail();
        }
    }

    /**
     * Order matters: the rope is removed first if the owner is missing or dead, the flight limit
     * is passed or it is out of range. Then the step is traced against blocks, and the entity
     * search is capped at the block hit distance so the rope cannot bind a target behind a wall.
     */
    private void tickFlight(ServerLevel level) {
        LivingEntity owner = this.resolveOwner(level);
        if (owner == null || ++this.flightTicks > MAX_FLIGHT_TICKS || this.m_20182_().m_82557_(this.origin) > this.maxRange * this.maxRange) {
            this.m_146870_();
            return;
        }

        Vec3 movement = this.m_20184_();
        // A near-zero velocity would never make progress, so the rope is removed.
        if (movement.m_82556_() < 1.0E-8D) {
            this.m_146870_();
            return;
        }
        Vec3 from = this.m_20182_();
        Vec3 to = from.m_82549_(movement);
        // If the block at the step's end is not loaded the rope is removed rather than moving
        // there.
        if (!level.m_46805_(BlockPos.m_274446_(to))) {
            this.m_146870_();
            return;
        }

        HitResult blockHit = level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        // Squared distance cap for the entity search: the step length squared on a miss, else the
        // squared distance to the block hit. Example: a 1.5 block step with a wall 0.8 ahead gives
        // 0.64, so entities past the wall are ignored.
        double blockLimitSqr = blockHit.m_6662_() == HitResult.Type.MISS
                ? movement.m_82556_()
                : from.m_82557_(blockHit.m_82450_());
        // Searches the swept bounding box grown by one block, accepting only living candidates
        // that pass canBind.
        EntityHitResult entityHit = ProjectileUtil.m_37287_(
                this,
                from,
                to,
                this.m_20191_().m_82369_(movement).m_82400_(1.0D),
                candidate -> candidate instanceof LivingEntity living && this.canBind(owner, living),
                blockLimitSqr);
        if (entityHit != null && entityHit.m_82443_() instanceof LivingEntity target) {
            this.bindTo(level, owner, target);
            return;
        }

        // No entity was bound but a block was hit, so a sound plays at the hit point and the rope
        // is removed.
        if (blockHit.m_6662_() != HitResult.Type.MISS) {
            level.m_5594_(null, BlockPos.m_274446_(blockHit.m_82450_()), SoundEvents.f_12033_, SoundSource.PLAYERS, 0.55F, 1.15F);
            this.m_146870_();
            return;
        }

        // Clear path: move to the step's end and leave one particle there.
        this.m_6034_(to.f_82479_, to.f_82480_, to.f_82481_);
        level.m_8767_(ParticleTypes.f_123797_, to.f_82479_, to.f_82480_, to.f_82481_, 1, 0.02D, 0.02D, 0.02D, 0.0D);
    }

    /**
     * Switches to BOUND: stores the target UUID for server lookups and its network id for clients,
     * restarts the countdown at bindTicks, zeroes velocity and snaps onto the target. Damage is
     * applied only when positive, through a spell damage source tied to the owner.
     */
    private void bindTo(ServerLevel level, LivingEntity owner, LivingEntity target) {
        this.targetUuid = target.m_20148_();
        this.f_19804_.m_135381_(DATA_TARGET_ENTITY_ID, target.m_19879_());
        this.f_19804_.m_135381_(DATA_PHASE, Phase.BOUND.id());
        this.f_19804_.m_135381_(DATA_REMAINING_TICKS, this.bindTicks);
        this.m_20256_(Vec3.f_82478_);
        this.followTarget(target);

        if (this.damage > 0.0F) {
            target.m_6469_(SpellDamageSourceHelper.directSpell(owner), this.damage);
        }
        // Slowness lasts bindTicks and is skipped for targets stopped in time or immune to forced
        // movement; the binding, damage, sound and particles still happen.
        if (!TimeStasisHandler.isEntityStopped(target)
                && !DharmaBodyControlImmunityHandler.isImmune(
                target, DharmaBodyControlImmunityHandler.ControlKind.FORCED_MOVEMENT)) {
            target.m_147207_(new MobEffectInstance(MobEffects.f_19597_, this.bindTicks, SLOWNESS_AMPLIFIER, false, true, true), owner);
        }
        level.m_5594_(null, target.m_20183_(), SoundEvents.f_12087_, SoundSource.PLAYERS, 0.92F, 0.92F);
        level.m_8767_(ParticleTypes.f_123797_, target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.5D,
                target.m_20189_(), 24, 0.45D, 0.55D, 0.45D, 0.06D);
    }

    /**
     * Decrements the synced countdown before any check, so with bindTicks 60 the rope stays bound
     * for 59 ticks and is removed when the value reaches 0. It also ends when the target cannot be
     * found or is no longer alive.
     */
    private void tickBound(ServerLevel level) {
        int remaining = this.remainingTicks() - 1;
        this.f_19804_.m_135381_(DATA_REMAINING_TICKS, Math.max(0, remaining));
        LivingEntity target = this.resolveTarget(level);
        if (remaining <= 0 || target == null || !target.m_6084_()) {
            this.m_146870_();
            return;
        }
        this.followTarget(target);
        // Every tenth remaining tick a small particle burst marks the target.
        if (remaining % 10 == 0) {
            level.m_8767_(ParticleTypes.f_123797_, target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.5D,
                    target.m_20189_(), 2, 0.35D, 0.45D, 0.35D, 0.01D);
        }
    }

    /**
     * Centres the rope at half the target's height and sets its box to a cube of half-size
     * max(0.35, 0.75 times the target width); a width of 0.6 gives 0.45.
     */
    private void followTarget(LivingEntity target) {
        Vec3 position = new Vec3(target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.5D, target.m_20189_());
        this.m_6034_(position.f_82479_, position.f_82480_, position.f_82481_);
        this.m_20011_(new AABB(position, position).m_82400_(Math.max(0.35D, target.m_20205_() * 0.75D)));
    }

    private void spawnClientTrail() {
        Vec3 position = this.m_20182_();
        this.m_9236_().m_7106_(ParticleTypes.f_123797_, position.f_82479_, position.f_82480_, position.f_82481_, 0.0D, 0.0D, 0.0D);
    }

    /**
     * Each condition must hold: not the owner, alive, passing m_6087_, failing m_5833_, in the
     * owner's level, not friendly to the owner, and allowed by both the soul-state and sect-combat
     * handlers.
     */
    private boolean canBind(LivingEntity owner, LivingEntity candidate) {
        return candidate != owner
                && candidate.m_6084_()
                && candidate.m_6087_()
                && !candidate.m_5833_()
                && candidate.m_9236_() == owner.m_9236_()
                && !SummonOwnerRules.isFriendlyTo(owner, candidate)
                && SoulStateHandler.canOrdinaryAffect(owner, candidate)
                && SectCombatHandler.canApplyOffensiveEffect(owner, candidate);
    }

    /**
     * Returns null for a null level, no stored owner, or an entity that is not living;
     * resolveOwner adds the alive check used during flight.
     */
    @Nullable
    public LivingEntity getOwnerEntity(ServerLevel level) {
        if (level == null || this.ownerUuid == null) {
            return null;
        }
        Entity entity = level.m_8791_(this.ownerUuid);
        return entity instanceof LivingEntity livingEntity ? livingEntity : null;
    }

    public boolean isInFlight() {
        return this.phase() == Phase.FLYING;
    }

    @Nullable
    private LivingEntity resolveOwner(ServerLevel level) {
        LivingEntity owner = this.getOwnerEntity(level);
        return owner == null || !owner.m_6084_() ? null : owner;
    }

    @Nullable
    private LivingEntity resolveTarget(ServerLevel level) {
        // Set only by bindTo or on load, so a rope that has never bound has no target.
        if (this.targetUuid == null) {
            return null;
        }
        Entity entity = level.m_8791_(this.targetUuid);
        return entity instanceof LivingEntity livingEntity ? livingEntity : null;
    }

    /**
     * Loaded values are clamped: range 4..64, bind ticks 20..1200, flight ticks 0..60, countdown
     * 0..1200 and damage at least 0. Missing numeric keys read as zero and land on the lower
     * bounds, so a tag without MaxRange gives 4.
     */
    @Override
    protected void m_7378_(@NotNull CompoundTag tag) {
        this.ownerUuid = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        this.targetUuid = tag.m_128403_("Target") ? tag.m_128342_("Target") : null;
        this.origin = new Vec3(tag.m_128459_("OriginX"), tag.m_128459_("OriginY"), tag.m_128459_("OriginZ"));
        this.maxRange = Mth.m_14008_(tag.m_128459_("MaxRange"), 4.0D, 64.0D);
        this.bindTicks = Mth.m_14045_(tag.m_128451_("BindTicks"), 20, 1_200);
        this.damage = Math.max(0.0F, tag.m_128457_("Damage"));
        this.flightTicks = Mth.m_14045_(tag.m_128451_("FlightTicks"), 0, MAX_FLIGHT_TICKS);
        this.f_19804_.m_135381_(DATA_PHASE, Phase.fromId(tag.m_128445_("Phase")).id());
        this.f_19804_.m_135381_(DATA_VISUAL_SEED, tag.m_128451_("VisualSeed") == 0 ? NON_ZERO_SEED_FALLBACK : tag.m_128451_("VisualSeed"));
        this.f_19804_.m_135381_(DATA_REMAINING_TICKS, Mth.m_14045_(tag.m_128451_("RemainingTicks"), 0, 1_200));
        // The target's network id is not saved, so after loading clients see -1 while targetUuid
        // still drives the server-side binding.
        this.f_19804_.m_135381_(DATA_TARGET_ENTITY_ID, -1);
    }

    /**
     * Phase, seed and countdown are written from the synced data through their accessors, so the
     * saved seed is never zero and the countdown never negative.
     */
    @Override
    protected void m_7380_(@NotNull CompoundTag tag) {
        if (this.ownerUuid != null) {
            tag.m_128362_("Owner", this.ownerUuid);
        }
        if (this.targetUuid != null) {
            tag.m_128362_("Target", this.targetUuid);
        }
        tag.m_128347_("OriginX", this.origin.f_82479_);
        tag.m_128347_("OriginY", this.origin.f_82480_);
        tag.m_128347_("OriginZ", this.origin.f_82481_);
        tag.m_128347_("MaxRange", this.maxRange);
        tag.m_128405_("BindTicks", this.bindTicks);
        tag.m_128350_("Damage", this.damage);
        tag.m_128405_("FlightTicks", this.flightTicks);
        tag.m_128344_("Phase", this.phase().id());
        tag.m_128405_("VisualSeed", this.visualSeed());
        tag.m_128405_("RemainingTicks", this.remainingTicks());
    }

    @Override
    public boolean m_6087_() {
        return false;
    }

    @Override
    public boolean m_5829_() {
        return false;
    }

    /**
     * Uses Forge's spawn packet helper for this modded entity type.
     */
    @NotNull
    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
