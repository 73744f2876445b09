/*
 * Runs a thunder orb projectile on the server: each tick it steps along its velocity and sweeps
 * that path for blocks, living targets and sect barrier domes, then keeps flying, pierces a
 * target, breaks on a barrier or explodes through PalmThunderHandler. An optional
 * TalismanCarriedEvolutions object rides along as shared state. It is ticked before movement, can
 * split the orb into children built by createSplitChild, decides piercing and scales barrier
 * damage. The owner is held only as a UUID and looked up in the server level when needed, so a
 * missing or unloaded owner reads as null. Only damage and radius reach the client in the spawn
 * data.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.entity.summon.SummonOwnerRules;
import com.teldavo.cultivation.event.PalmThunderHandler;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.event.SoulStateHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.talisman.TalismanCarriedEvolutions;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerLevel;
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
import net.minecraftforge.entity.IEntityAdditionalSpawnData;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PalmThunderOrbEntity extends Entity implements IEntityAdditionalSpawnData {
    /**
     * Ticks of flight before the orb detonates where it is; the counter must exceed 80, so the
     * 81st server tick triggers it.
     */
    private static final int MAX_LIFETIME = 80;
    /**
     * Reach passed to the dome barrier check, separate from the 0.55 padding used for the entity
     * sweep.
     */
    public static final double BARRIER_REACH_RADIUS = 0.65;

    private UUID ownerUuid;
    /**
     * These defaults hold only until the owner constructor, spawn data or saved data overwrite
     * them; the owner constructor sets damage but keeps the 4.25 radius.
     */
    private float damage = 30.0f;
    private float radius = 4.25f;
    /**
     * Counts server ticks only; client copies never advance it.
     */
    private int lifetime;
    /**
     * Null means a plain orb: no splitting, no piercing, and barrier damage is unscaled.
     */
    @Nullable
    private TalismanCarriedEvolutions carriedEvolutions;

    /**
     * Scales damage only for barrier contact; explosions and pierce hits use the unscaled field.
     * Example: 30 damage with a multiplier of 2 gives 60 against the dome.
     */
    private float evolvedBarrierDamage(float damage) {
        return carriedEvolutions == null ? damage
                : damage * carriedEvolutions.barrierDamageMultiplier();
    }

    /**
     * Replaces any earlier state; passing null turns the orb back into a plain one.
     */
    public void attachCarriedEvolutions(@Nullable TalismanCarriedEvolutions carried) {
        this.carriedEvolutions = carried;
    }

    public PalmThunderOrbEntity(EntityType<? extends PalmThunderOrbEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
    }

    public PalmThunderOrbEntity(Level level, LivingEntity owner, float damage) {
        this(ModEntities.PALM_THUNDER_ORB.get(), level);
        this.ownerUuid = owner.m_20148_();
        // Floor of 1, so a zero or negative input still yields a 1-damage orb.
        this.damage = Math.max(1.0f, damage);
    }

    @Nullable
    public LivingEntity getOwnerEntity(ServerLevel level) {
        // Null for orbs whose owner was never set or was not in the saved data.
        if (ownerUuid == null) {
            return null;
        }
        Entity entity = level.m_8791_(ownerUuid);
        // Returns null when the UUID resolves to no entity in this level or to a non-living one.
        return entity instanceof LivingEntity living ? living : null;
    }

    public float damage() {
        return damage;
    }

    public float explosionRadius() {
        return radius;
    }

    /**
     * Hands the orb to the reflecting entity, so later owner exclusions and damage credit follow
     * the new owner. Null arguments or a near-zero velocity leave the orb untouched.
     */
    public void applySpellReflection(LivingEntity newOwner, Vec3 velocity,
                                     float reflectedDamageMultiplier) {
        if (newOwner == null || velocity == null || velocity.m_82556_() < 1.0e-8) {
            return;
        }
        this.ownerUuid = newOwner.m_20148_();
        // Unlike the constructor this allows 0: damage 30 with a multiplier of 0.5 becomes 15, and
        // a negative multiplier gives 0.
        this.damage = Math.max(0.0f, this.damage * Math.max(0.0f, reflectedDamageMultiplier));
        m_20256_(velocity);
        this.f_19812_ = true;
    }

    @Override
    protected void m_8097_() {}

    @Override
    public void m_8119_() {
        // Time stasis freezes the whole tick, including the lifetime count, before the parent
        // update runs.
        if (TimeStasisHandler.pauseEntityTickInStoppedTime(this)) {
            return;
        }
        super.m_8119_();
        if (this.m_9236_().f_46443_) {
            return;
        }
        if (!(this.m_9236_() instanceof ServerLevel server)) {
            return;
        }

        lifetime++;
        Vec3 oldPos = m_20182_();
        // Evolutions act before movement so a split replaces the orb this tick; the parent is
        // discarded only when performSplit reports success, otherwise it flies on.
        if (carriedEvolutions != null) {
            LivingEntity carriedOwner = getOwnerEntity(server);
            carriedEvolutions.tickCarried(server, this, carriedOwner);
            if (carriedEvolutions.shouldSplitNow()
                    && carriedEvolutions.performSplit(server, this, carriedOwner,
                    this::createSplitChild)) {
                m_146870_();
                return;
            }
        }
        Vec3 movement = m_20184_();
        // A stalled orb (squared speed under 1.0e-6, so under 0.001 blocks per tick) or an expired
        // one detonates at its current position instead of moving.
        if (movement.m_82556_() < 1.0e-6 || lifetime > MAX_LIFETIME) {
            explode(server, oldPos);
            return;
        }

        LivingEntity owner = getOwnerEntity(server);
        Vec3 newPos = oldPos.m_82549_(movement);
        // Both sweeps cover the full old-to-new segment; the entity box is the hitbox stretched
        // along the move and padded by 0.55 on every side.
        HitResult blockHit = this.m_9236_().m_45547_(new ClipContext(
                oldPos, newPos, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        AABB scan = this.m_20191_().m_82369_(movement).m_82400_(0.55);
        EntityHitResult entityHit = ProjectileUtil.m_37304_(
                this.m_9236_(), this, oldPos, newPos, scan, this::canHitEntity);
        HitResult terminalHit = firstTerminalHit(oldPos, newPos, blockHit, entityHit);
        // The barrier check gets the segment, the evolved damage and the earliest hit; a non-null
        // result means a dome was touched, and the orb breaks there with only the barrier effect,
        // skipping the explosion.
        SectProtectionDomeHandler.BarrierHit barrierHit =
                SectProtectionDomeHandler.touchProjectileBarrier(
                        server, this, oldPos, newPos, owner, evolvedBarrierDamage(damage),
                        BARRIER_REACH_RADIUS, terminalHit);
        if (barrierHit != null) {
            impactOnBarrier(server, barrierHit.hitPos());
            return;
        }
        // No hit: jump straight to the end of the step by setting the position directly.
        if (terminalHit.m_6662_() == HitResult.Type.MISS) {
            this.m_6034_(newPos.f_82479_, newPos.f_82480_, newPos.f_82481_);
            return;
        }

        // Piercing: damage the target and carry on just past the hit point instead of exploding
        if (terminalHit instanceof EntityHitResult pierceHit
                && pierceHit.m_82443_() instanceof LivingEntity living
                && carriedEvolutions != null
                && !carriedEvolutions.hasPierced(living.m_20148_())
                && carriedEvolutions.tryPierceThrough(living)) {
            // Each target is pierced at most once, and hasPierced also makes canHitEntity skip it
            // afterwards; damage is adjusted by the evolutions and credited to the owner as
            // indirect spell damage.
            float outgoing = carriedEvolutions.modifyOutgoingDamage(living, damage);
            // Health is read before the hit so afterDamage can compare it with the result, along
            // with whether the hurt call was accepted.
            float healthBefore = living.m_21223_();
            boolean accepted = living.m_6469_(
                    SpellDamageSourceHelper.indirectSpell(this, owner), outgoing);
            carriedEvolutions.afterDamage(server, owner, living, healthBefore, accepted,
                    pierceHit.m_82450_());
            // Resumes 0.04 blocks past the impact along the travel direction, e.g. impact at
            // (5,64,0) moving along +x gives (5.04,64,0); velocity is unchanged so flight
            // continues next tick.
            Vec3 continuation = pierceHit.m_82450_()
                    .m_82549_(newPos.m_82546_(oldPos).m_82541_()
                            .m_82490_(0.04));
            this.m_6034_(continuation.f_82479_, continuation.f_82480_, continuation.f_82481_);
            return;
        }
        // Any other block or entity hit detonates at the impact point.
        explode(server, terminalHit.m_82450_());
    }

    /**
     * Chooses which hit ends the move; with no entity hit the block result, even a miss, is
     * returned.
     */
    private static HitResult firstTerminalHit(Vec3 start, Vec3 end, HitResult blockHit,
                                              @Nullable EntityHitResult entityHit) {
        if (entityHit == null) {
            return blockHit;
        }
        if (blockHit.m_6662_() == HitResult.Type.MISS) {
            return entityHit;
        }
        double entityFraction = segmentFraction(start, end, entityHit.m_82450_());
        double blockFraction = segmentFraction(start, end, blockHit.m_82450_());
        // The entity must be earlier by more than 1.0e-7 of the segment; on a tie the block wins,
        // so reaching a target and a wall together explodes at the wall.
        return entityFraction < blockFraction - 1.0e-7 ? entityHit : blockHit;
    }

    /**
     * Projects the point onto the segment as a 0-to-1 fraction. Example: start (0,0,0), end
     * (10,0,0), point (4,0,0) gives 40 / 100 = 0.4; points before the start clamp to 0, past the
     * end to 1, and a zero-length segment gives 0.
     */
    private static double segmentFraction(Vec3 start, Vec3 end, Vec3 point) {
        Vec3 movement = end.m_82546_(start);
        double lengthSqr = movement.m_82556_();
        if (lengthSqr <= 1.0e-12) {
            return 0.0;
        }
        return Math.max(0.0, Math.min(1.0,
                point.m_82546_(start).m_82526_(movement) / lengthSqr));
    }

    /**
     * Sweep filter: only alive, targetable living entities qualify, never the owner, an already
     * pierced target, the owner's own creatures or mounts, or anything the owner's soul state
     * cannot ordinarily affect. Returns false outside a server level.
     */
    private boolean canHitEntity(Entity entity) {
        if (!(this.m_9236_() instanceof ServerLevel server)
                || !(entity instanceof LivingEntity living)
                || !living.m_6084_()
                || !living.m_6087_()) {
            return false;
        }
        if (ownerUuid != null && ownerUuid.equals(living.m_20148_())) {
            return false;
        }
        if (carriedEvolutions != null && carriedEvolutions.hasPierced(living.m_20148_())) {
            return false;
        }
        LivingEntity owner = getOwnerEntity(server);
        if (SummonOwnerRules.isOwnCreatureOrMount(owner, living)) {
            return false;
        }
        return SoulStateHandler.canOrdinaryAffect(owner, living);
    }

    /**
     * Builder handed to performSplit; returns null, creating no child, when the owner cannot be
     * found. Children copy the parent's current damage and radius and start at origin with the
     * given evolution state.
     */
    @Nullable
    private Entity createSplitChild(ServerLevel level, Vec3 origin, Vec3 direction,
                                    double speedScale, TalismanCarriedEvolutions childState) {
        LivingEntity owner = getOwnerEntity(level);
        if (owner == null) {
            return null;
        }
        PalmThunderOrbEntity child = new PalmThunderOrbEntity(level, owner, damage);
        child.radius = radius;
        child.attachCarriedEvolutions(childState);
        child.m_6034_(origin.f_82479_, origin.f_82480_, origin.f_82481_);
        // Speed is the parent's speed raised to at least 0.2, times speedScale: a parent at 0.1
        // with scale 1.5 gives 0.2 × 1.5 = 0.3 times the direction vector.
        child.m_20256_(direction.m_82490_(
                Math.max(0.2,
                        m_20184_().m_82553_()) * speedScale));
        return child;
    }

    /**
     * The orb is discarded after handing damage, radius and evolutions to the explosion.
     */
    private void explode(ServerLevel server, Vec3 center) {
        PalmThunderHandler.explode(server, this, getOwnerEntity(server), center, damage, radius,
                carriedEvolutions);
        m_146870_();
    }

    /**
     * Barrier impacts only show the effect at the contact point; no damage is dealt here.
     */
    private void impactOnBarrier(ServerLevel server, Vec3 center) {
        PalmThunderHandler.presentBarrierImpact(server, center, radius);
        m_146870_();
    }

    @Override
    protected void m_7378_(@NotNull CompoundTag tag) {
        lifetime = tag.m_128451_("lifetime");
        damage = tag.m_128457_("damage");
        radius = tag.m_128457_("radius");
        // Owner is restored only when the UUID key exists; evolutions are rebuilt from a compound
        // that is written only when evolutions were present.
        if (tag.m_128403_("owner")) {
            ownerUuid = tag.m_128342_("owner");
        }
        this.carriedEvolutions = TalismanCarriedEvolutions.load(
                tag.m_128469_("CarriedEvolutions"));
    }

    @Override
    protected void m_7380_(@NotNull CompoundTag tag) {
        tag.m_128405_("lifetime", lifetime);
        tag.m_128350_("damage", damage);
        tag.m_128350_("radius", radius);
        if (ownerUuid != null) {
            tag.m_128362_("owner", ownerUuid);
        }
        if (carriedEvolutions != null) {
            tag.m_128365_("CarriedEvolutions", carriedEvolutions.save());
        }
    }

    @Override
    public void writeSpawnData(FriendlyByteBuf buffer) {
        // Field order must match readSpawnData; owner, lifetime and evolutions never reach the
        // client.
        buffer.writeFloat(damage);
        buffer.writeFloat(radius);
    }

    @Override
    public void readSpawnData(FriendlyByteBuf additionalData) {
        damage = additionalData.readFloat();
        radius = additionalData.readFloat();
    }

    @Override
    public @NotNull Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
