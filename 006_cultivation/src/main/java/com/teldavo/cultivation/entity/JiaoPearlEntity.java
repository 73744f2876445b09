/*
 * A short-lived homing water projectile for the Jiaozhu Tears spell. All game logic runs on the
 * server; the client only extrapolates position and starts an animation. launch builds, aims and
 * spawns a pearl. Each server tick then steers it toward the target picked by nearestSeekTarget,
 * moves it one velocity step, and resolves a sect barrier first, then the nearer of a block or
 * living-entity hit. A hit sets hitConsumed, freezes the pearl at the contact point and removes it
 * IMPACT_TICKS later. countLive counts only pearls still in flight.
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
 * Short-flight water pearl of the Jiaozhu Tears spell: it homes on the nearest valid target within
 * the seek radius, drowns a living target on a direct hit and settles on blocks or sect barriers.
 */
public class JiaoPearlEntity extends Projectile implements ElementalSpellCarrier {

    @Override public com.teldavo.cultivation.cultivation.spell.Spell originatingSpell() {return com.teldavo.cultivation.cultivation.spell.Spell.JIAOZHU_TEARS;}
    @Override public com.teldavo.cultivation.cultivation.spell.SpellElement spellElement() {return com.teldavo.cultivation.cultivation.spell.SpellElement.WATER;}

    public static final int FLIGHT_TICKS = 12;
    public static final double SEEK_RADIUS = 16.0D;
    /**
     * A launched pearl keeps this speed whether or not it steers, so over the 12 ticks it can move
     * it covers at most 12 × 4/3 = 16 blocks, the same as SEEK_RADIUS.
     */
    public static final double SPEED_BLOCKS_PER_TICK = 4.0D / 3.0D;
    public static final int LIFETIME_TICKS = 12;
    public static final double COLLIDER_RADIUS = 0.3D;
    public static final int PEARLS_PER_CAST = 7;
    public static final int PEARL_INTERVAL_TICKS = 3;
    public static final int PER_CASTER_CAP = 21;
    public static final int IMPACT_TICKS = 6;
    /**
     * Half-width, in blocks, of the box around the caster that countLive searches; pearls outside
     * it are not counted.
     */
    public static final double MAX_TRACKING_RANGE = 48.0D;

    /**
     * Damage is synced entity data with a default of 0 set in m_8097_, and both setDamage and
     * getDamage clamp it.
     */
    private static final EntityDataAccessor<Float> DATA_DAMAGE = SynchedEntityData.m_135353_(JiaoPearlEntity.class, EntityDataSerializers.f_135029_);

    private final AnimationState flightAnimation = new AnimationState();
    /**
     * Server-side counter, raised once per unpaused server tick; it drives both the flight limit
     * and the wait after a hit.
     */
    private int lifetime;
    /**
     * Once true the pearl stops moving, m_5603_ rejects every entity, countLive skips it, and it
     * is removed IMPACT_TICKS after hitTick.
     */
    private boolean hitConsumed;
    private int hitTick;
    /**
     * Counts ticks on which steer actually replaced the velocity.
     */
    private int steeredTicks;
    /**
     * Null until recordLaunch or the first server tick; travelledSqr reports 0 while it is null.
     */
    @Nullable private Vec3 launchPos;

    public JiaoPearlEntity(EntityType<? extends JiaoPearlEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    /**
     * Starts at the owner's coordinates; launch moves it to its own spawn point afterwards.
     */
    public JiaoPearlEntity(Level level, LivingEntity owner) {
        this(ModEntities.JIAO_PEARL.get(), level);
        this.m_5602_(owner);
        this.m_6034_(owner.m_20185_(), owner.m_20188_(), owner.m_20189_());
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(DATA_DAMAGE, 0.0F);
    }

    public void setDamage(float damage) {
        // Non-finite input stores 0 and negatives clamp to 0, so NaN and -3 both become 0 while
        // 5.5 stays 5.5.
        this.f_19804_.m_135381_(DATA_DAMAGE, Float.isFinite(damage) ? Math.max(0.0F, damage) : 0.0F);
    }

    public float getDamage() {
        // Clamping again on read means a negative value written straight into the synced data
        // still reads as 0.
        return Math.max(0.0F, this.f_19804_.m_135370_(DATA_DAMAGE));
    }

    public AnimationState flightAnimationState() {
        return this.flightAnimation;
    }

    public int lifetimeTicks() {
        return lifetime;
    }

    public int steeredTicksForGameTest() {
        return steeredTicks;
    }

    /**
     * Records the launch position that travelledSqr() measures from.
     */
    public void recordLaunch() {
        this.launchPos = this.m_20182_();
    }

    public double travelledSqr() {
        // Squared distance, so a pearl 4 blocks from its launch point reports 16.
        return launchPos == null ? 0.0D : this.m_20182_().m_82557_(launchPos);
    }

    @Override
    public void m_8119_() {
        // Suspend the whole flight clock while time is stopped.
        if (TimeStasisHandler.pauseEntityTickInStoppedTime(this)) {
            return;
        }
        super.m_8119_();
        Vec3 before = this.m_20182_();
        // This branch only moves the pearl by its synced velocity and starts the flight animation
        // once, at the current entity age. It returns before any lifetime, collision or damage
        // work, which needs the ServerLevel checked below.
        if (this.m_9236_().f_46443_) {
            this.m_146884_(before.m_82549_(this.m_20184_()));
            if (!this.flightAnimation.m_216984_()) {
                this.flightAnimation.m_216977_(this.f_19797_);
            }
            return;
        }
        if (this.m_213877_()) return;
        // Pearls made without launch, or loaded without a saved launch position, take their first
        // server-tick position as the launch point.
        if (launchPos == null) {
            launchPos = before;
        }
        lifetime++;

        // After a hit the pearl neither moves nor collides. A hit at lifetime 5 is removed when
        // lifetime reaches 11, and because this check runs before the flight limit, a hit at 12
        // lingers until 18.
        if (hitConsumed) {
            if (lifetime - hitTick >= IMPACT_TICKS) {
                this.m_146870_();
            }
            return;
        }

        // Lifetime was raised above, so an unhit pearl is removed on the tick it becomes 13, after
        // at most 12 moves.
        if (lifetime > LIFETIME_TICKS || !(this.m_9236_() instanceof ServerLevel serverLevel)) {
            this.m_146870_();
            return;
        }

        // A missing or non-living owner gives null, which disables steering and skips the target
        // filter in settleEntityHit.
        LivingEntity owner = this.m_19749_() instanceof LivingEntity living ? living : null;
        steer(serverLevel, owner, before);
        // The step is computed after steer, so a new heading applies on the same tick.
        Vec3 after = before.m_82549_(this.m_20184_());
        // The pearl is discarded instead of moved when the next position lies in a chunk that
        // isn't resident, or more than 8 blocks beyond the level's lower or upper height bound.
        if (!ChunkResidency.isResident(serverLevel, BlockPos.m_274446_(after))
                || after.f_82480_ < serverLevel.m_141937_() - 8
                || after.f_82480_ > serverLevel.m_151558_() + 8) {
            this.m_146870_();
            return;
        }
        this.m_146884_(after);

        // Barriers are tested first, so a barrier on the segment wins even when a block or entity
        // is nearer; the pearl settles at the barrier contact as a block hit.
        SectProtectionDomeHandler.BarrierHit barrier = SectProtectionDomeHandler.touchProjectileBarrier(
                serverLevel, this, before, after, owner, getDamage(), COLLIDER_RADIUS);
        if (barrier != null) {
            settleBlockHit(serverLevel, barrier.hitPos());
            return;
        }

        BlockHitResult blockHit = ChunkResidency.residentClip(serverLevel, before, after,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this);
        // Block and entity hits are compared by squared distance from the start of the step, and a
        // miss counts as infinitely far.
        double blockDistance = blockHit.m_6662_() == HitResult.Type.MISS
                ? Double.MAX_VALUE : blockHit.m_82450_().m_82557_(before);
        // The position is already at after, so stretching the box back by the velocity covers the
        // whole step from before; it is then inflated by COLLIDER_RADIUS.
        AABB sweep = this.m_20191_().m_82369_(this.m_20184_().m_82490_(-1.0D)).m_82400_(COLLIDER_RADIUS);
        EntityHitResult entityHit = ProjectileUtil.m_37304_(serverLevel, this, before, after,
                sweep, this::m_5603_);
        double entityDistance = entityHit == null
                ? Double.MAX_VALUE : entityHit.m_82450_().m_82557_(before);
        // An entity wins only when it is strictly nearer than the block and is living. A
        // non-living entity hit falls through to the block check, and with no hit at all the pearl
        // flies on.
        if (entityHit != null && entityDistance < blockDistance
                && entityHit.m_82443_() instanceof LivingEntity target) {
            settleEntityHit(serverLevel, owner, target, entityHit.m_82450_());
            return;
        }
        if (blockHit.m_6662_() != HitResult.Type.MISS) {
            settleBlockHit(serverLevel, blockHit.m_82450_());
        }
    }

    /**
     * Steering is owner-scoped. Without a living owner the pearl keeps flying straight.
     */
    private void steer(ServerLevel server, @Nullable LivingEntity owner, Vec3 from) {
        if (owner == null) {
            return;
        }
        LivingEntity target = nearestSeekTarget(server, owner, from, this);
        if (target == null) {
            return;
        }
        // The target is chosen again every tick and aimed at through its bounding-box centre. A
        // centre closer than 1.0E-4 blocks (the square root of 1.0E-8) is ignored so a zero vector
        // is never normalised.
        Vec3 desired = target.m_20191_().m_82399_().m_82546_(from);
        if (desired.m_82556_() < 1.0E-8D) {
            return;
        }
        // Speed stays at SPEED_BLOCKS_PER_TICK. Yaw and pitch are rebuilt from the new velocity in
        // degrees, the same way launch sets them.
        this.m_20256_(desired.m_82541_().m_82490_(SPEED_BLOCKS_PER_TICK));
        this.m_146922_((float) (Mth.m_14136_(this.m_20184_().f_82479_, this.m_20184_().f_82481_) * (180.0D / Math.PI)));
        this.m_146926_((float) (Mth.m_14136_(this.m_20184_().f_82480_, this.m_20184_().m_165924_())
                * (180.0D / Math.PI)));
        steeredTicks++;
    }

    @Nullable
    public static LivingEntity nearestSeekTarget(ServerLevel server, LivingEntity owner, Vec3 from,
            @Nullable Entity ignore) {
        if (server == null || owner == null) {
            return null;
        }
        // The search box is a cube of half-side 16, but bestSqr starts at 256, so cube corners
        // outside the sphere drop out; an offset of (12, 12, 0) gives 288 and is skipped.
        AABB box = new AABB(from, from).m_82400_(SEEK_RADIUS);
        LivingEntity best = null;
        double bestSqr = SEEK_RADIUS * SEEK_RADIUS;
        for (LivingEntity candidate : server.m_6443_(LivingEntity.class, box,
                living -> living.m_6084_() && !living.m_5833_() && living != owner)) {
            Vec3 centre = candidate.m_20191_().m_82399_();
            double distanceSqr = centre.m_82557_(from);
            // Distance and the owner's JiaorenDivineArts.hits rule are checked before the block
            // clip, which runs only for candidates still in range.
            if (distanceSqr > bestSqr || !JiaorenDivineArts.hits(owner, candidate)) {
                continue;
            }
            // A candidate replaces best only when visible. Only strictly farther candidates are
            // skipped, so a later one at equal distance replaces an earlier one, and a centre
            // exactly 16 blocks away qualifies.
            if (hasClearLine(server, from, centre, ignore == null ? owner : ignore)) {
                best = candidate;
                bestSqr = distanceSqr;
            }
        }
        return best;
    }

    private static boolean hasClearLine(ServerLevel server, Vec3 from, Vec3 to, Entity context) {
        BlockHitResult blocked = ChunkResidency.residentClip(server, from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, context);
        // Visible means the clip reports a miss and its location lies within 0.001 blocks (the
        // square root of 1.0E-6) of the target point.
        return blocked.m_6662_() == HitResult.Type.MISS
                && blocked.m_82450_().m_82557_(to) < 1.0E-6D;
    }

    private void settleEntityHit(ServerLevel server, @Nullable LivingEntity owner,
            LivingEntity victim, Vec3 contact) {
        // The hit is spent before the checks below, so a pearl that touches an excluded or
        // dome-protected target still freezes and lingers without dealing damage.
        hitConsumed = true;
        hitTick = lifetime;
        this.m_20256_(Vec3.f_82478_);
        this.m_146884_(contact);

        // With a null owner invalidTarget stays false, so an ownerless pearl can damage any living
        // entity that passes m_5603_.
        boolean invalidTarget = owner != null && !JiaorenDivineArts.hits(owner, victim);
        if (invalidTarget || SectProtectionDomeHandler.isEntityProtectedByOwnDome(victim, owner)) {
            return;
        }
        float rawDamage = getDamage();
        // The shield check receives the damage scaled through ProjectileReflectionSupport, while
        // the hurt call below uses the raw value. A true result ends the hit with no damage.
        if (PersonalSpiritShieldHandler.interceptDirectSpellHit(victim, contact,
                ProjectileReflectionSupport.scaleGenericDamage(this, rawDamage),
                owner, null, SpellDamageSourceHelper.indirectSpell(this, owner))) {
            return;
        }
        // f_19802_ is zeroed just before the hurt call. Drowning and the particle burst follow
        // only when that call returns true.
        victim.f_19802_ = 0;
        if (victim.m_6469_(SpellDamageSourceHelper.indirectSpell(this, owner), rawDamage)) {
            JiaorenDivineArts.drown(owner, victim);
            server.m_8767_(ParticleTypes.f_123772_, contact.f_82479_, contact.f_82480_, contact.f_82481_,
                    10, 0.18D, 0.18D, 0.18D, 0.04D);
        }
    }

    private void settleBlockHit(ServerLevel server, Vec3 contact) {
        // Same spending and freezing as an entity hit, with a smaller particle burst and no
        // damage.
        hitConsumed = true;
        hitTick = lifetime;
        this.m_20256_(Vec3.f_82478_);
        this.m_146884_(contact);
        server.m_8767_(ParticleTypes.f_123804_, contact.f_82479_, contact.f_82480_, contact.f_82481_,
                6, 0.10D, 0.10D, 0.10D, 0.02D);
    }

    public static int countLive(ServerLevel server, LivingEntity caster) {
        if (server == null || caster == null) {
            return 0;
        }
        UUID id = caster.m_20148_();
        // Only pearls still in flight count: removed ones, ones lingering after a hit, and ones
        // with no owner are excluded, as are pearls outside the 48-block box.
        return server.m_6443_(JiaoPearlEntity.class, caster.m_20191_().m_82400_(MAX_TRACKING_RANGE),
                pearl -> !pearl.m_213877_() && !pearl.hitConsumed && pearl.m_19749_() != null
                && id.equals(pearl.m_19749_().m_20148_())).size();
    }

    @Nullable
    public static JiaoPearlEntity launch(ServerLevel server, LivingEntity owner, Vec3 spawn,
            Vec3 direction, float damage) {
        // Near-zero directions are rejected so normalising cannot produce a useless velocity.
        if (server == null || owner == null || direction.m_82556_() < 1.0E-8D) {
            return null;
        }
        JiaoPearlEntity pearl = new JiaoPearlEntity(server, owner);
        // Replaces the owner-based position from the constructor. recordLaunch runs after this, so
        // travelledSqr measures from the spawn point.
        pearl.m_6034_(spawn.f_82479_, spawn.f_82480_, spawn.f_82481_);
        pearl.setDamage(damage);
        Vec3 velocity = direction.m_82541_().m_82490_(SPEED_BLOCKS_PER_TICK);
        pearl.m_20256_(velocity);
        pearl.m_146922_((float) (Mth.m_14136_(velocity.f_82479_, velocity.f_82481_) * (180.0D / Math.PI)));
        pearl.m_146926_((float) (Mth.m_14136_(velocity.f_82480_, velocity.m_165924_()) * (180.0D / Math.PI)));
        pearl.recordLaunch();
        // Null is also returned when the level refuses to add the pearl, so callers only get a
        // pearl that is in the world.
        return server.m_7967_(pearl) ? pearl : null;
    }

    @Override
    protected boolean m_5603_(@NotNull Entity candidate) {
        // This filter is used by the sweep in the tick logic, and once a hit is spent no entity
        // qualifies.
        if (hitConsumed) {
            return false;
        }
        if (!(candidate instanceof LivingEntity living) || !living.m_6084_()
                || living.m_5833_()) {
            return false;
        }
        Entity owner = this.m_19749_();
        // The owner is matched by UUID, and other pearls are excluded, so pearls never collide
        // with each other.
        if (owner != null && owner.m_20148_().equals(candidate.m_20148_())) {
            return false;
        }
        if (candidate instanceof JiaoPearlEntity) {
            return false;
        }
        // The owner's targeting rule applies only to a living owner; otherwise the base class
        // decides.
        if (owner instanceof LivingEntity caster && !JiaorenDivineArts.hits(caster, living)) {
            return false;
        }
        return super.m_5603_(candidate);
    }

    public boolean hitConsumedForGameTest() {
        return hitConsumed;
    }

    public static Spell spell() {
        return Spell.JIAOZHU_TEARS;
    }

    @Override
    protected void m_7380_(@NotNull CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("Lifetime", lifetime);
        tag.m_128350_("Damage", getDamage());
        tag.m_128379_("HitConsumed", hitConsumed);
        tag.m_128405_("HitTick", hitTick);
        // Launch coordinates are written only when known. On load their absence leaves launchPos
        // as it is, and the tick logic then fills it from the first position.
        if (launchPos != null) {
            tag.m_128347_("LaunchX", launchPos.f_82479_);
            tag.m_128347_("LaunchY", launchPos.f_82480_);
            tag.m_128347_("LaunchZ", launchPos.f_82481_);
        }
    }

    @Override
    protected void m_7378_(@NotNull CompoundTag tag) {
        super.m_7378_(tag);
        // Counters clamp to 0 and damage goes through setDamage, so bad saved values can't give a
        // negative age, hit tick or damage.
        lifetime = Math.max(0, tag.m_128451_("Lifetime"));
        setDamage(tag.m_128457_("Damage"));
        hitConsumed = tag.m_128471_("HitConsumed");
        hitTick = Math.max(0, tag.m_128451_("HitTick"));
        if (tag.m_128441_("LaunchX")) {
            launchPos = new Vec3(tag.m_128459_("LaunchX"), tag.m_128459_("LaunchY"), tag.m_128459_("LaunchZ"));
        }
    }

    @Override
    public @NotNull Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    @Override
    public boolean m_6783_(double distanceSqr) {
        // Accepts squared distances below 9216, that is within 96 blocks, which is twice
        // MAX_TRACKING_RANGE.
        return distanceSqr < 96.0D * 96.0D;
    }
}
