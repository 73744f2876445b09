/*
 * Implements a Fire Rain projectile whose damage and visual stage live in synced entity data, so
 * the client only extrapolates its position and restarts the animation of whatever stage the
 * server sets. launch builds, aims and adds a feather. Each server update then advances it by its
 * velocity and discards it once it outlives LIFETIME_TICKS or leaves resident chunks or the
 * world's height band. Each update also sweeps the segment from the old to the new position for a
 * dome barrier first, then for the nearer of a block or entity hit. The first hit sets
 * hitConsumed, freezes the feather at the contact point and hands timing to tickAfterImpact, which
 * counts from hitTick. countLive counts a caster's unspent feathers, and NBT stores the same
 * counters so a saved feather resumes where it was.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellElement;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.event.ProjectileReflectionSupport;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.util.ChunkResidency;
import com.teldavo.cultivation.util.ElementalSpellCarrier;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;

import java.util.EnumMap;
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
import net.minecraft.util.Mth;
import net.minecraft.world.entity.AnimationState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Fire feather projectile of the Fire Rain spell.
 *
 * <p>Damage and a visual stage are synced to the client. The server moves the
 * feather each tick and sweeps for barrier, block and entity hits; a hit is
 * settled once, and block hits leave a residual flame before fading.
 */
public class FireFeatherEntity extends Projectile implements ElementalSpellCarrier {
    /**
     * Length of each update's step, because launch scales the normalised direction to it; over 120
     * moving updates a feather covers about 0.7 * 120 = 84 blocks.
     */
    public static final double SPEED_BLOCKS_PER_TICK = 0.7D;
    /**
     * Padding applied to the entity sweep box and passed to the dome barrier test.
     */
    public static final double COLLIDER_RADIUS = 0.172D;
    public static final int MAX_CONCURRENT = 64;
    public static final int LIFETIME_TICKS = 120;
    /**
     * Updates the impact stage is held after a hit before tickAfterImpact either discards the
     * feather or starts its residual flame.
     */
    public static final int IMPACT_TICKS = 13;
    /**
     * A block or barrier hit shows RESIDUAL_FLAME for these 48 updates and then FADE for
     * RESIDUAL_FADE_TICKS, so it is gone 13 + 48 + 8 = 69 updates after the hit.
     */
    public static final int RESIDUAL_BURN_TICKS = 48;
    public static final int RESIDUAL_FADE_TICKS = 8;

    @Override
    public Spell originatingSpell() {
        return Spell.FIRE_RAIN;
    }

    @Override
    public SpellElement spellElement() {
        return SpellElement.FIRE;
    }

    public static final Stage RESIDUAL_ALIAS = Stage.RESIDUAL_FLAME;
    /**
     * Distance added around the caster's bounding box when countLive searches for feathers.
     */
    public static final double MAX_TRACKING_RANGE = 64.0D;

    /**
     * Defaults to 4 in m_8097_; setDamage and getDamage both keep it non-negative.
     */
    private static final EntityDataAccessor<Float> DATA_DAMAGE =
            SynchedEntityData.m_135353_(FireFeatherEntity.class, EntityDataSerializers.f_135029_);
    /**
     * Holds a Stage networkId byte, which the client maps back through fromNetworkId.
     */
    private static final EntityDataAccessor<Byte> DATA_STAGE =
            SynchedEntityData.m_135353_(FireFeatherEntity.class, EntityDataSerializers.f_135027_);

    /**
     * Filled with one state per Stage in the constructor, so looking up any stage returns a state.
     */
    private final EnumMap<Stage, AnimationState> animations = new EnumMap<>(Stage.class);
    /**
     * Starts null, so the first client update always starts an animation.
     */
    private Stage clientStage;
    /**
     * Server-side count of updates, incremented before the flight and impact checks; it drives
     * both the flight limit and the post-hit timing.
     */
    private int lifetime;
    /**
     * Set by either settle method; after that the sweep is skipped and m_5603_ rejects every
     * candidate.
     */
    private boolean hitConsumed;
    private int hitTick;
    /**
     * True only after a block or barrier hit; it decides whether tickAfterImpact shows a residual
     * flame or discards the feather right after the impact stage.
     */
    private boolean residual;
    /** Launch position, used to measure the distance travelled. */
    @Nullable private Vec3 launchPos;
    /**
     * Registry constructor; it sets the two flags and gives each Stage a fresh AnimationState.
     */
    public FireFeatherEntity(EntityType<? extends FireFeatherEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.m_20242_(true);
        for (Stage stage : Stage.values()) {
            this.animations.put(stage, new AnimationState());
        }
    }

    /**
     * Positions the feather at the owner's coordinates; launch then moves it to the real spawn
     * point.
     */
    public FireFeatherEntity(Level level, LivingEntity owner) {
        this(ModEntities.FIRE_FEATHER.get(), level);
        this.m_5602_(owner);
        this.m_6034_(owner.m_20185_(), owner.m_20188_(), owner.m_20189_());
    }

    @Override protected void m_8097_() {
        this.f_19804_.m_135372_(DATA_DAMAGE, 4.0F);
        this.f_19804_.m_135372_(DATA_STAGE, Stage.SPAWN.networkId());
    }

    /**
     * NaN, infinities and negatives are stored as 0, e.g. -2.5 stores 0 while 7.0 stores 7.0.
     */
    public void setDamage(float damage) {
        this.f_19804_.m_135381_(DATA_DAMAGE, Float.isFinite(damage) ? Math.max(0.0F, damage) : 0.0F);
    }

    /**
     * Clamps again on read, so a negative value written to the data some other way still reads as
     * 0.
     */
    public float getDamage() {
        return Math.max(0.0F, this.f_19804_.m_135370_(DATA_DAMAGE));
    }

    public void recordLaunch() { this.launchPos = m_20182_(); }

    /**
     * Returns 0 before launchPos is known; the server update fills launchPos on its first pass if
     * recordLaunch was never called.
     */
    public double travelledSqr() {
        return this.launchPos == null ? 0.0D : m_20182_().m_82557_(this.launchPos);
    }

    public Stage visualStage() {
        return Stage.fromNetworkId(this.f_19804_.m_135370_(DATA_STAGE));
    }

    /**
     * Ignored on the client and for null, so only the server changes the synced stage.
     */
    public void setVisualStage(Stage stage) {
        if (!this.m_9236_().f_46443_ && stage != null) {
            this.f_19804_.m_135381_(DATA_STAGE, stage.networkId());
        }
    }

    /** Client animation state of the current visual stage. */
    public AnimationState stageAnimationState() { return this.animations.get(visualStage()); }

    @Override
    public void m_8119_() {
        // A stopped-time pause skips the whole update, including the lifetime count.
        if (TimeStasisHandler.pauseEntityTickInStoppedTime(this)) return;
        super.m_8119_();
        Vec3 from = m_20182_();
        if (this.m_9236_().f_46443_) {
            // Client extrapolates along the current motion and restarts the
            // animation whenever the synced stage changes.
            m_146884_(from.m_82549_(m_20184_()));
            Stage stage = visualStage();
            if (stage != this.clientStage) {
                this.animations.values().forEach(AnimationState::m_216973_);
                this.animations.get(stage).m_216977_(this.f_19797_);
                this.clientStage = stage;
            }
            return;
        }

        if (m_213877_()) return;
        if (this.launchPos == null) this.launchPos = from;
        this.lifetime++;
        // Once a hit is settled, movement and sweeps stop and only the post-impact timer runs.
        if (this.hitConsumed) { tickAfterImpact(); return; }
        // Ends the flight after LIFETIME_TICKS; the pattern also binds server for the rest of the
        // update.
        if (this.lifetime > LIFETIME_TICKS || !(m_9236_() instanceof ServerLevel server)) {
            m_146870_();
            return;
        }
        // to is the end of this update's segment; the feather is discarded rather than moved into
        // a chunk that is not resident or more than 8 blocks beyond the world's height limits.
        Vec3 to = from.m_82549_(m_20184_());
        if (!ChunkResidency.isResident(server, BlockPos.m_274446_(to))
                || to.f_82480_ < server.m_141937_() - 8.0D || to.f_82480_ > server.m_151558_() + 8.0D) {
            m_146870_();
            return;
        }
        m_146884_(to);
        // Null when the owner is missing or not a LivingEntity, which makes the later team test in
        // settleEntityHit skip.
        LivingEntity owner = m_19749_() instanceof LivingEntity l ? l : null;

        // Sect dome barriers stop the feather before any block or entity hit.
        SectProtectionDomeHandler.BarrierHit barrier = SectProtectionDomeHandler
                .touchProjectileBarrier(server, this, from, to, owner, getDamage(), COLLIDER_RADIUS);
        // A barrier counts as a block hit, so it also leaves a residual flame.
        if (barrier != null) {
            settleBlockHit(server, barrier.hitPos());
            return;
        }

        // The nearer of the block hit and the entity hit along this tick's sweep wins.
        BlockHitResult block = server.m_45547_(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        // Squared distances from the segment start give the order; a miss uses Double.MAX_VALUE so
        // any entity hit is nearer.
        double blockFraction = block.m_6662_() == HitResult.Type.MISS ? Double.MAX_VALUE
                : block.m_82450_().m_82557_(from);
        // The box around the segment, padded by COLLIDER_RADIUS, limits which entities are tested
        // against the segment, and m_5603_ filters them.
        AABB sweep = m_20191_().m_82383_(from.m_82546_(to)).m_82369_(m_20184_()).m_82400_(COLLIDER_RADIUS);
        EntityHitResult entityHit = ProjectileUtil.m_37304_(
                server, this, from, to, sweep, this::m_5603_);
        double entityFraction = entityHit == null ? Double.MAX_VALUE : entityHit.m_82450_().m_82557_(from);
        // An entity hit on something that is not a LivingEntity falls through to the block branch;
        // when neither hits, the feather keeps flying.
        if (entityHit != null && entityFraction < blockFraction
                && entityHit.m_82443_() instanceof LivingEntity victim) {
            settleEntityHit(server, owner, victim, entityHit.m_82450_());
        } else if (block.m_6662_() != HitResult.Type.MISS) {
            settleBlockHit(server, block.m_82450_());
        }
    }

    private void tickAfterImpact() {
        // Example with a block hit at lifetime 20: nothing changes through lifetime 32, 33 to 80
        // show RESIDUAL_FLAME, 81 to 88 show FADE, and the feather is discarded at 89.
        int since = this.lifetime - this.hitTick;
        if (since < IMPACT_TICKS) return; // 13-frame impact animation plays first.
        // Entity hits leave no residual, so the feather is discarded as soon as the impact stage
        // ends.
        if (!this.residual) {
            m_146870_();
            return;
        }
        int burning = since - IMPACT_TICKS;
        if (burning < RESIDUAL_BURN_TICKS) {
            setVisualStage(RESIDUAL_ALIAS);
        } else if (burning < RESIDUAL_BURN_TICKS + RESIDUAL_FADE_TICKS) {
            setVisualStage(Stage.FADE);
        } else {
            m_146870_();
        }
    }

    /**
     * Marks the hit, stops the feather at the contact point and shows IMPACT_ENTITY before any
     * damage check, so the feather is spent even when the checks below deal nothing.
     */
    private void settleEntityHit(ServerLevel server, @Nullable LivingEntity owner,
            LivingEntity victim, Vec3 contact) {
        this.hitConsumed = true;
        this.hitTick = this.lifetime;
        this.m_20256_(Vec3.f_82478_);
        m_146884_(contact);
        setVisualStage(Stage.IMPACT_ENTITY);
        // A non-null owner whose JinyuDivineArts.hits test fails deals nothing; an ownerless
        // feather skips this test.
        if (owner != null && !JinyuDivineArts.hits(owner, victim)) return;
        // Victims protected by their own sect dome take no damage.
        if (SectProtectionDomeHandler.isEntityProtectedByOwnDome(victim, owner)) return;
        float damage = getDamage();
        // The personal shield is offered the scaled damage; if it intercepts the hit, no damage is
        // applied here.
        if (PersonalSpiritShieldHandler.interceptDirectSpellHit(victim, contact,
                ProjectileReflectionSupport.scaleGenericDamage(this, damage), owner, null,
                SpellDamageSourceHelper.indirectSpell(this, owner))) return;
        victim.f_19802_ = 0;
        // Ignition and flame particles follow only when m_6469_ returns true.
        if (!victim.m_6469_(SpellDamageSourceHelper.indirectSpell(this, owner), damage)) return;
        JinyuDivineArts.igniteVictim(victim, owner, 3, Spell.FIRE_RAIN);
        server.m_8767_(ParticleTypes.f_123744_, contact.f_82479_, contact.f_82480_,
                contact.f_82481_, 8, 0.15D, 0.15D, 0.15D, 0.05D);
    }

    /**
     * Shared by block and barrier hits; setting residual makes tickAfterImpact play the flame and
     * fade stages after the impact stage.
     */
    private void settleBlockHit(ServerLevel server, Vec3 contact) {
        this.hitConsumed = true;
        this.hitTick = this.lifetime;
        this.residual = true;
        this.m_20256_(Vec3.f_82478_);
        m_146884_(contact);
        setVisualStage(Stage.IMPACT_BLOCK);
        server.m_8767_(ParticleTypes.f_175834_, contact.f_82479_, contact.f_82480_,
                contact.f_82481_, 6, 0.10D, 0.10D, 0.10D, 0.02D);
    }

    /**
     * Counts feathers inside the caster's box grown by MAX_TRACKING_RANGE that are not removed or
     * spent and whose owner UUID equals the caster's. Null arguments give 0, and feathers outside
     * the box are not counted.
     */
    public static int countLive(ServerLevel server, LivingEntity caster) {
        if (server == null || caster == null) return 0;
        UUID owner = caster.m_20148_();
        return server.m_6443_(FireFeatherEntity.class,
                caster.m_20191_().m_82400_(MAX_TRACKING_RANGE),
                feather -> !feather.m_213877_() && !feather.hitConsumed
                        && feather.m_19749_() != null
                        && owner.equals(feather.m_19749_().m_20148_())).size();
    }

    @Nullable
    public static FireFeatherEntity launch(ServerLevel server, LivingEntity owner,
            Vec3 spawn, Vec3 direction, float damage) {
        if (server == null || owner == null) return null;
        // A direction too short to normalise, such as a zero vector, returns null before any
        // entity is created.
        if (direction.m_82556_() < 1.0E-8D) return null;
        FireFeatherEntity feather = new FireFeatherEntity(server, owner);
        feather.m_6034_(spawn.f_82479_, spawn.f_82480_, spawn.f_82481_);
        feather.setDamage(damage);
        // Example: direction (3, 0, 4) normalises to (0.6, 0, 0.8), giving velocity (0.42, 0,
        // 0.56).
        Vec3 velocity = direction.m_82541_().m_82490_(SPEED_BLOCKS_PER_TICK);
        feather.m_20256_(velocity);
        // Yaw comes from the horizontal velocity components and pitch from the vertical component
        // against the horizontal length.
        feather.m_146922_((float)(Mth.m_14136_(velocity.f_82479_, velocity.f_82481_) * 57.29577951308232D));
        feather.m_146926_((float)(Mth.m_14136_(velocity.f_82480_, velocity.m_165924_()) * 57.29577951308232D));
        // The launch point and FLIGHT stage are set before the feather is added; null is returned
        // when m_7967_ refuses it.
        feather.recordLaunch();
        feather.setVisualStage(Stage.FLIGHT);
        return server.m_7967_(feather) ? feather : null;
    }

    /**
     * Filter for the entity sweep: nothing passes after a hit. Only living entities that pass
     * m_6084_ and fail m_5833_, and are neither the owner nor another feather, pass. A
     * LivingEntity owner's JinyuDivineArts.hits test must also pass before the superclass check.
     */
    @Override
    protected boolean m_5603_(@NotNull Entity candidate) {
        if (this.hitConsumed) return false;
        if (!(candidate instanceof LivingEntity living) || !living.m_6084_()
                || living.m_5833_()) return false;
        Entity owner = m_19749_();
        if (owner != null && owner.m_20148_().equals(candidate.m_20148_())) return false;
        if (candidate instanceof FireFeatherEntity) return false;
        if (owner instanceof LivingEntity caster && !JinyuDivineArts.hits(caster, living)) return false;
        return super.m_5603_(candidate);
    }

    public boolean hitConsumedForGameTest() { return this.hitConsumed; }

    /**
     * Negative counters become 0, damage is re-clamped by setDamage, and an unknown stage byte
     * becomes SPAWN. Without LaunchX, launchPos stays null and the next server update sets it from
     * the current position.
     */
    @Override protected void m_7378_(@NotNull CompoundTag tag) {
        super.m_7378_(tag);
        this.lifetime = Math.max(0, tag.m_128451_("Lifetime"));
        setDamage(tag.m_128457_("Damage"));
        this.hitConsumed = tag.m_128471_("HitConsumed");
        this.hitTick = Math.max(0, tag.m_128451_("HitTick"));
        this.residual = tag.m_128471_("Residual");
        this.f_19804_.m_135381_(DATA_STAGE, Stage.fromNetworkId(tag.m_128445_("Stage")).networkId());
        if (tag.m_128441_("LaunchX")) {
            this.launchPos = new Vec3(tag.m_128459_("LaunchX"), tag.m_128459_("LaunchY"), tag.m_128459_("LaunchZ"));
        }
    }

    /**
     * Writes the keys the reader expects; launch coordinates are written only when launchPos is
     * known.
     */
    @Override protected void m_7380_(@NotNull CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("Lifetime", this.lifetime);
        tag.m_128350_("Damage", getDamage());
        tag.m_128379_("HitConsumed", this.hitConsumed);
        tag.m_128405_("HitTick", this.hitTick);
        tag.m_128379_("Residual", this.residual);
        tag.m_128344_("Stage", visualStage().networkId());
        if (this.launchPos != null) {
            tag.m_128347_("LaunchX", this.launchPos.f_82479_);
            tag.m_128347_("LaunchY", this.launchPos.f_82480_);
            tag.m_128347_("LaunchZ", this.launchPos.f_82481_);
        }
    }

    @Override public @NotNull Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    public int lifetimeForGameTest() { return this.lifetime; }
    public boolean spawnsResidualForGameTest() { return this.residual; }

    /** Seven discrete visual states. */
    public enum Stage {
        SPAWN(0), FLIGHT(1), IMPACT_ENTITY(2), IMPACT_BLOCK(3),
        BURN(4), RESIDUAL_FLAME(5), FADE(6);

        private final byte networkId;
        Stage(int id) { this.networkId = (byte) id; }
        public byte networkId() { return this.networkId; }

        /**
         * Linear search over the values; any unmatched id falls back to SPAWN.
         */
        public static Stage fromNetworkId(int id) {
            for (Stage stage : values()) if (stage.networkId == id) return stage;
            return SPAWN;
        }
    }
}
