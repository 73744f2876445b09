/*
 * Spawns and runs a spell projectile: each cast makes six flames that circle the caster, then home
 * on the nearest hittable living entity and, on contact, attach to it and burn it every 20 ticks
 * for up to 600 ticks. Flames of one owner that reach an already burning victim fold into that
 * flame, adding a stack and their damage, and burnDamage scales with stacks through
 * effectiveFlames. The per-tick method runs both phases, and stacks() > 0 marks the attached one.
 * Each flame ends through finish, which records an EndReason, and lifetimeTicks caps any flame at
 * 800 ticks.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.cultivation.AttributeGrowth;
import com.teldavo.cultivation.cultivation.beast.BeastDivineAccess;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.event.SoulStateHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.util.ChunkResidency;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;
import com.teldavo.cultivation.util.SpellOriginCarrier;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.network.NetworkHooks;

public final class MaoyaoGhostfireEntity extends Projectile implements SpellOriginCarrier {
    /**
     * Synced values read by attachedId, stacks and visualSize; TARGET stays -1 until a victim is
     * attached and is reset to -1 on load, and STACKS is 0 while a flame still seeks.
     */
    private static final EntityDataAccessor<Integer> TARGET = SynchedEntityData.m_135353_(MaoyaoGhostfireEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> STACKS = SynchedEntityData.m_135353_(MaoyaoGhostfireEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> SIZE = SynchedEntityData.m_135353_(MaoyaoGhostfireEntity.class, EntityDataSerializers.f_135029_);

    /**
     * Burn time set on a fresh attach; a merge adds a stack and damage but leaves the receiving
     * flame's remaining time unchanged.
     */
    public static final int APPLICATION_TICKS = 600;
    /**
     * Hard cap on lifetimeTicks across both phases; a flame at or past it also cannot attach or
     * receive a merge.
     */
    public static final int MAX_LIFETIME_TICKS = 800;
    /**
     * Ticks an attached flame may wait after loading for its saved UUID to resolve; remaining
     * keeps counting down during the wait, so expiry can come first.
     */
    private static final int TARGET_LOAD_GRACE_TICKS = 100;

    /**
     * Seeking-phase tick count; it drives the orbit, the 60-tick no-target limit and the 180-tick
     * timeout.
     */
    private int age;
    /**
     * Slot 0..5 within a cast, fixing orbit angle, orbit length and visual size.
     */
    private int index;
    private int remaining;
    private int pulse;
    private int missingTargetTicks;
    private boolean invalidSchema;
    /**
     * Set for schema-1 saves or a saved LegacyDamage114 flag; damage is then recomputed by
     * migrateDamage once an owner is at hand.
     */
    private boolean legacyDamage;
    /**
     * Total damage of all merged stacks; burnDamage turns it into the per-pulse amount.
     */
    private float damage;
    private int lifetimeTicks;
    /**
     * Cached victim, cleared on load so the tick must resolve targetUuid again.
     */
    private LivingEntity attachedTarget;
    private UUID targetUuid;
    /**
     * Current homing target, picked again whenever it is null or canHit rejects it.
     */
    private LivingEntity seek;
    private EndReason endReason = EndReason.NONE;

    public enum EndReason {
        NONE, EXPIRED, HARD_LIMIT, INVALID_SCHEMA, INVALID_TARGET, TARGET_MISSING,
        OWNER_MISSING, SEEK_TIMEOUT, NO_TARGET, UNLOADED_PATH, BARRIER, BLOCK, MERGED
    }

    public MaoyaoGhostfireEntity(EntityType<? extends MaoyaoGhostfireEntity> type, Level level) {
        super(type, level);
        m_20242_(true);
    }

    /**
     * Defaults: no target id, zero stacks (seeking phase), size 1.
     */
    @Override
    protected void m_8097_() {
        f_19804_.m_135372_(TARGET, -1);
        f_19804_.m_135372_(STACKS, 0);
        f_19804_.m_135372_(SIZE, 1f);
    }

    @Override
    public Spell originatingSpell() {
        return Spell.MAOYAO_GHOSTFIRE;
    }

    public int attachedId() {
        return f_19804_.m_135370_(TARGET);
    }

    public int stacks() {
        return f_19804_.m_135370_(STACKS);
    }

    public int remainingTicks() {
        return remaining;
    }

    public EndReason endReason() {
        return endReason;
    }

    /**
     * Records the reason only while m_213877_ is false, so a later call never overwrites the first
     * reason.
     */
    private void finish(EndReason reason) {
        if (m_213877_()) {
            return;
        }
        endReason = reason;
        m_146870_();
    }

    /**
     * damage is divided into a per-stack average, then multiplied by the effective flame count;
     * e.g. damage 20 over 2 stacks gives 10 × 2 = 20, so growth is linear up to three stacks and
     * follows AttributeGrowth beyond that. With no stacks the raw damage is returned.
     */
    public float burnDamage() {
        int n = stacks();
        if (n <= 0) {
            return damage;
        }
        return (float) (damage / n * effectiveFlames(n));
    }

    /**
     * Negative counts give 0 and counts up to 3 count fully; from 4 on, the part above 3 adds only
     * AttributeGrowth.contribution(n - 3, 3.0).
     */
    public static double effectiveFlames(int n) {
        if (n <= 3) {
            return Math.max(0, n);
        }
        return 3.0 + AttributeGrowth.contribution(n - 3, 3.0);
    }

    /**
     * Runs once per flame: recomputes the owner's current spell damage times the stack count,
     * computed in double and clamped so a huge product stays a finite float.
     */
    private void migrateDamage(LivingEntity owner) {
        if (legacyDamage) {
            damage = (float) Math.min(Float.MAX_VALUE, (double) BeastArtRules.damage(owner, Spell.MAOYAO_GHOSTFIRE) * Math.max(1, stacks()));
            legacyDamage = false;
        }
    }

    public float visualSize() {
        return f_19804_.m_135370_(SIZE);
    }

    /**
     * Returns false before spawning anything on a client level, when the m_6084_ check fails, or
     * when BeastDivineAccess rejects the caster.
     */
    public static boolean cast(LivingEntity caster) {
        if (!(caster.m_9236_() instanceof ServerLevel level) || !caster.m_6084_()
                || !BeastDivineAccess.eligible(caster, Spell.MAOYAO_GHOSTFIRE)) {
            return false;
        }
        // Count only this caster's unattached flames, not every flame in the area.
        if (level.m_6443_(MaoyaoGhostfireEntity.class, caster.m_20191_().m_82400_(24),
                e -> e.m_19749_() == caster && e.stacks() == 0).size() > 42) {
            return false;
        }
        // Kept so that a failed spawn removes the whole volley instead of leaving a partial ring.
        var spawned = new ArrayList<MaoyaoGhostfireEntity>();
        // Computed once; every flame carries the full spell damage, not a sixth of it.
        float spellDamage = BeastArtRules.damage(caster, Spell.MAOYAO_GHOSTFIRE);
        for (int i = 0; i < 6; i++) {
            var entity = new MaoyaoGhostfireEntity(ModEntities.MAOYAO_GHOSTFIRE.get(), level);
            entity.m_5602_(caster);
            entity.index = i;
            entity.damage = spellDamage;
            entity.f_19804_.m_135381_(SIZE, new float[]{0.65f, 1f, 0.8f, 1.2f, 0.7f, 0.9f}[i]);
            // Starts at 0.65 of the caster's height, the same height the orbit uses.
            entity.m_6034_(caster.m_20185_(), caster.m_20186_() + caster.m_20206_() * 0.65, caster.m_20189_());
            if (!level.m_7967_(entity)) {
                spawned.forEach(Entity::m_146870_);
                return false;
            }
            spawned.add(entity);
        }
        // The animation plays only after all six flames have spawned.
        if (caster instanceof MaoyaoEntity cat) {
            cat.playSpellAnimation(Spell.MAOYAO_GHOSTFIRE);
        }
        return true;
    }

    /**
     * Refuses flames that are already attached, exhausted, from an unknown schema, or whose victim
     * fails the m_6084_ check or lives on another level.
     */
    public boolean attach(LivingEntity victim) {
        if (!(m_9236_() instanceof ServerLevel) || m_213877_() || invalidSchema
                || lifetimeTicks >= MAX_LIFETIME_TICKS
                || stacks() > 0 || !victim.m_6084_() || victim.m_9236_() != m_9236_()) return false;
        if (!(m_19749_() instanceof LivingEntity owner) || !canHit(owner, victim)) return false;
        // Looks within 3 blocks of the victim for a live flame of the same owner already burning
        // this victim by UUID; if several qualify, any one of them is used.
        var existing = m_9236_().m_6443_(MaoyaoGhostfireEntity.class, victim.m_20191_().m_82400_(3),
                e -> e != this && !e.m_213877_() && e.stacks() > 0 && e.remaining > 0
                        && e.lifetimeTicks < MAX_LIFETIME_TICKS
                        && victim.m_20148_().equals(e.targetUuid)
                        && e.m_19749_() == owner).stream().findFirst();
        if (existing.isPresent()) {
            var target = existing.get();
            // Both sides migrate first so the sum adds values on the same scale.
            migrateDamage(owner);
            target.migrateDamage(owner);
            // Stacks cap at 2880; at the cap this flame still ends as MERGED and returns true, so
            // extra flames are absorbed without adding damage.
            if (target.stacks() < 48 * 60) {
                target.f_19804_.m_135381_(STACKS, target.stacks() + 1);
                target.damage = (float) Math.min(Float.MAX_VALUE, (double) target.damage + damage);
            }
            finish(EndReason.MERGED);
            return true;
        }
        // A fresh attachment stores both the reference and the UUID so later ticks and reloads can
        // find the victim again; pulse 0 puts the first damage 20 ticks out.
        migrateDamage(owner);
        attachedTarget = victim;
        targetUuid = victim.m_20148_();
        f_19804_.m_135381_(TARGET, victim.m_19879_());
        f_19804_.m_135381_(STACKS, 1);
        remaining = APPLICATION_TICKS;
        pulse = 0;
        m_20256_(Vec3.f_82478_);
        m_6034_(victim.m_20185_(), victim.m_20186_() + victim.m_20206_() * 0.5, victim.m_20189_());
        return true;
    }

    /**
     * Shared by seeking, hit testing and damage: rejects the owner itself, soul-realm entities,
     * targets passing the owner's m_7307_ check, players flagged by m_7500_ or m_5833_, and
     * anything BeastArtRules.hits refuses.
     */
    private static boolean canHit(LivingEntity owner, LivingEntity target) {
        return target != owner && target.m_6084_() && !SoulStateHandler.isSoulRealmEntity(target)
                && !owner.m_7307_(target)
                && (!(target instanceof Player player) || (!player.m_7500_() && !player.m_5833_()))
                && BeastArtRules.hits(owner, target);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // All logic runs on the server only.
        if (m_9236_().f_46443_ || m_213877_()) return;
        var level = (ServerLevel) m_9236_();
        // Flames loaded from an unknown save schema are discarded.
        if (invalidSchema) {
            finish(EndReason.INVALID_SCHEMA);
            return;
        }
        // Every ghostfire must have a finite existence independent of target resolution.
        lifetimeTicks++;
        if (lifetimeTicks >= MAX_LIFETIME_TICKS) {
            finish(EndReason.HARD_LIMIT);
            return;
        }
        if (stacks() > 0) {
            if (remaining <= 0) {
                finish(EndReason.EXPIRED);
                return;
            }
            // A null UUID with stacks can come from a save that held Stacks but no Attached.
            if (targetUuid == null || (attachedTarget != null
                    && (!attachedTarget.m_6084_() || attachedTarget.m_213877_()
                    || attachedTarget.m_9236_() != level))) {
                finish(EndReason.INVALID_TARGET);
                return;
            }
            var resolved = level.m_8791_(targetUuid);
            if (resolved == null) {
                // A miss with a cached reference means a known victim vanished; a miss without one
                // follows a load, so the flame waits out the grace period. E.g. loaded with
                // remaining 50, it expires after 50 ticks, before the 100-tick grace ends.
                if (attachedTarget != null) {
                    finish(EndReason.INVALID_TARGET);
                    return;
                }
                remaining--;
                missingTargetTicks++;
                if (missingTargetTicks >= TARGET_LOAD_GRACE_TICKS) {
                    finish(EndReason.TARGET_MISSING);
                } else if (remaining <= 0) {
                    finish(EndReason.EXPIRED);
                }
                return;
            }
            // A missing owner does not end an attached flame; it keeps its timer but skips damage
            // and the owner checks.
            var owner = m_19749_() instanceof LivingEntity living && living.m_6084_() && !living.m_213877_()
                    ? living : null;
            if (!(resolved instanceof LivingEntity living) || !living.m_6084_() || living.m_213877_()
                    || living.m_9236_() != level || SoulStateHandler.isSoulRealmEntity(living)
                    || (living instanceof Player player && (player.m_7500_() || player.m_5833_()))
                    || (owner != null && (owner == living || owner.m_7307_(living)))) {
                finish(EndReason.INVALID_TARGET);
                return;
            }
            // Refreshed every tick, since the synced numeric id may differ after a reload.
            attachedTarget = living;
            missingTargetTicks = 0;
            f_19804_.m_135381_(TARGET, living.m_19879_());
            m_6034_(living.m_20185_(), living.m_20186_() + living.m_20206_() * 0.5, living.m_20189_());
            // Under stasis the timer still runs but pulse and damage pause.
            if (TimeStasisHandler.isEntityStopped(this)) {
                if (--remaining <= 0) {
                    finish(EndReason.EXPIRED);
                }
                return;
            }
            // With 600 ticks and no stasis this fires at ticks 20, 40, … 600: thirty pulses.
            if (++pulse >= 20) {
                pulse = 0;
                if (owner != null && canHit(owner, living)) {
                    DamageSource src = SpellDamageSourceHelper.markOrigin(
                            SpellDamageSourceHelper.markFire(SpellDamageSourceHelper.indirectSpell(this, owner)),
                            Spell.MAOYAO_GHOSTFIRE);
                    // Migrate before burnDamage so legacy values are rescaled first.
                    migrateDamage(owner);
                    living.m_6469_(src, burnDamage());
                }
            }
            // Checked again because the damage just dealt may have ended the target.
            if (!living.m_6084_() || living.m_213877_() || SoulStateHandler.isSoulRealmEntity(living)) {
                finish(EndReason.INVALID_TARGET);
                return;
            }
            if (--remaining <= 0) {
                finish(EndReason.EXPIRED);
            }
            return;
        }
        // Seeking needs a living owner to orbit and to judge targets.
        if (!(m_19749_() instanceof LivingEntity owner) || !owner.m_6084_() || owner.m_213877_()) {
            finish(EndReason.OWNER_MISSING);
            return;
        }
        // age rises before the stasis check, so stasis counts toward the 180-tick timeout.
        if (++age > 180) {
            finish(EndReason.SEEK_TIMEOUT);
            return;
        }
        if (TimeStasisHandler.isEntityStopped(this)) return;
        // Slot 0 leaves the orbit after 20 ticks and slot 5 after 35, staggering launch. Angles
        // start 60° apart, turn 0.065 rad per tick at radius 1.4, and bob ±0.3.
        if (age < 20 + index * 3) {
            double angle = index * Math.PI / 3 + age * 0.065;
            var orbit = owner.m_20182_().m_82520_(Math.cos(angle) * 1.4,
                    owner.m_20206_() * 0.65 + Math.sin(age * 0.15 + index) * 0.3,
                    Math.sin(angle) * 1.4);
            // The flame ends rather than move into columns that are not resident.
            if (!ChunkResidency.areaColumnsResident(level, orbit, 1.0)) {
                finish(EndReason.UNLOADED_PATH);
                return;
            }
            m_146884_(orbit);
            return;
        }
        if (seek == null || !canHit(owner, seek)) {
            // Nearest candidate within 12 blocks by this::m_20280_ among those passing canHit and
            // the owner's m_142582_ check.
            seek = level.m_6443_(LivingEntity.class, m_20191_().m_82400_(12),
                    target -> canHit(owner, target) && owner.m_142582_(target)).stream()
                    .min(Comparator.comparingDouble(this::m_20280_)).orElse(null);
        }
        if (seek == null) {
            // With no target the flame hovers until age 60, then ends.
            if (age > 60) {
                finish(EndReason.NO_TARGET);
            }
            return;
        }
        // Aims at the target's mid-height; speed is capped at 0.35 and is shorter when closer, so
        // a target 0.2 away is reached without overshoot.
        var delta = seek.m_20182_().m_82520_(0, seek.m_20206_() * 0.5, 0).m_82546_(m_20182_());
        m_20256_(delta.m_82541_().m_82490_(Math.min(0.35, delta.m_82553_())));
        // World geometry and faction domes alike physically bound free projectiles. The Maoyao must not
        // be carried through a closed barrier and then discover the collision only after its destination.
        var nextPosition = m_20182_().m_82549_(m_20184_());
        if (!ChunkResidency.areaColumnsResident(level, nextPosition, 1.0)) {
            finish(EndReason.UNLOADED_PATH);
            return;
        }
        var result = ProjectileUtil.m_278158_(this, entity -> entity instanceof LivingEntity living && canHit(owner, living));
        var barrier = SectProtectionDomeHandler.touchProjectileBarrier(level, this, m_20182_(), nextPosition,
                owner, damage, 0.15, result);
        if (barrier != null) {
            finish(EndReason.BARRIER);
            return;
        }
        // A canceled Forge impact event leaves the flame in place this tick, neither attaching nor
        // moving.
        if (result.m_6662_() != HitResult.Type.MISS && ForgeEventFactory.onProjectileImpact(this, result)) {
            return;
        }
        if (result instanceof EntityHitResult entityHit && entityHit.m_82443_() instanceof LivingEntity living) {
            // If attach refuses, the flame does not move this tick and keeps seeking on the next.
            attach(living);
        } else if (result.m_6662_() == HitResult.Type.BLOCK) {
            finish(EndReason.BLOCK);
        } else {
            m_146884_(nextPosition);
        }
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Schema 3 is current; load accepts 1 to 3 and marks anything else invalid.
        tag.m_128405_("CatFireSchema", 3);
        tag.m_128379_("LegacyDamage114", legacyDamage);
        tag.m_128405_("Age", age);
        tag.m_128405_("Index", index);
        tag.m_128405_("Remaining", remaining);
        tag.m_128405_("Pulse", pulse);
        tag.m_128350_("Damage", damage);
        tag.m_128405_("Lifetime", lifetimeTicks);
        tag.m_128405_("MissingTargetTicks", missingTargetTicks);
        tag.m_128405_("Stacks", stacks());
        tag.m_128350_("Size", visualSize());
        // Only the UUID is stored; the numeric id is rebuilt after load.
        if (targetUuid != null) {
            tag.m_128362_("Attached", targetUuid);
        }
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Each value is clamped to its valid range, so a damaged tag cannot give negative or
        // oversized counters.
        age = Math.max(0, Math.min(MAX_LIFETIME_TICKS, tag.m_128451_("Age")));
        index = Math.max(0, Math.min(5, tag.m_128451_("Index")));
        remaining = Math.max(0, Math.min(APPLICATION_TICKS, tag.m_128451_("Remaining")));
        pulse = Math.max(0, Math.min(19, tag.m_128451_("Pulse")));
        // Non-finite damage becomes 0 and negative damage is raised to 0.
        damage = Float.isFinite(tag.m_128457_("Damage")) ? Math.max(0, tag.m_128457_("Damage")) : 0;
        f_19804_.m_135381_(STACKS, Math.max(0, Math.min(48 * 60, tag.m_128451_("Stacks"))));
        float size = tag.m_128457_("Size");
        f_19804_.m_135381_(SIZE, Float.isFinite(size) ? Math.max(0.3f, Math.min(2f, size)) : 1f);
        targetUuid = tag.m_128403_("Attached") ? tag.m_128342_("Attached") : null;
        int schema = tag.m_128451_("CatFireSchema");
        legacyDamage = schema == 1 || tag.m_128471_("LegacyDamage114");
        invalidSchema = schema != 1 && schema != 2 && schema != 3;
        // Saves without Lifetime rebuild it from age plus burn time spent; e.g. age 40, stacks 2,
        // remaining 500 gives 40 + 100 = 140.
        lifetimeTicks = Math.max(0, Math.min(
                MAX_LIFETIME_TICKS,
                tag.m_128441_("Lifetime")
                        ? tag.m_128451_("Lifetime")
                        : age + (stacks() > 0 ? APPLICATION_TICKS - remaining : 0)));
        missingTargetTicks = Math.max(0, Math.min(TARGET_LOAD_GRACE_TICKS, tag.m_128451_("MissingTargetTicks")));
        // Runtime references reset; the tick resolves targetUuid again and restores TARGET.
        attachedTarget = null;
        seek = null;
        endReason = EndReason.NONE;
        f_19804_.m_135381_(TARGET, -1);
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
