/*
 * Runs the server side of a projectile-bending field that sits around its caster. Fields and
 * projectiles are indexed per dimension as they join and leave levels. At the start of each level
 * tick, the handler first lets spell-knowing NPCs roll to raise a field against an incoming
 * projectile. It then sweeps each projectile's next move against every active field's sphere and
 * bends the projectile at the first contact. Metallic projectiles are sent back toward their
 * owner, re-owned by the caster and given more damage; others are turned aside around the caster.
 * Direct hits on an owner are resolved in the impact event, and owner death, logout, level unload
 * and server stop prune the shared static indexes.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.IceSwordProjectileEntity;
import com.teldavo.cultivation.entity.MagneticReversalFieldEntity;
import com.teldavo.cultivation.entity.SkySplittingSwordAuraEntity;
import com.teldavo.cultivation.entity.StoneBulletEntity;
import com.teldavo.cultivation.entity.SurgingWaveProjectileEntity;
import com.teldavo.cultivation.entity.SwordProjectileEntity;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.AbstractHurtingProjectile;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Server-side handler for Magnetic Reversal. Entity joins index fields and
 * projectiles; the level tick lets NPCs react and resolves field contacts,
 * while ProjectileImpactEvent handles direct hits on a field's owner.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class MagneticReversalHandler {

    public static final int DURATION_TICKS = 30;
    /**
     * Radius in blocks of the sphere centred on the caster's mid-height, used by every contact and
     * NPC-reaction test; the NPC search box pads it by a further 0.5.
     */
    public static final double RADIUS = 3.0D;
    /**
     * Damage factor for reflected metallic projectiles, e.g. an arrow with base damage 2.0 goes to
     * 3.0; tridents get it at hurt time through a tag instead.
     */
    public static final double REFLECT_DAMAGE_MULTIPLIER = 1.5D;
    /**
     * Default chance that an eligible NPC raises a field; a random roll below 0.35 succeeds, and
     * each NPC gets one roll per projectile.
     */
    public static final double NPC_REACTION_CHANCE = 0.35D;

    /**
     * Claim key passed to ProjectileCountermeasureRules, so this countermeasure's claim can be
     * taken and released by id.
     */
    private static final String COUNTERMEASURE_ID = "magnetic_reversal";
    /**
     * Compound in a projectile's persistent data, keyed by NPC UUID string, recording which NPCs
     * have already rolled against that projectile.
     */
    private static final String NPC_ATTEMPTS_TAG =
            "teldavoCultivationMagneticReversalNpcAttempts";
    /**
     * Flag set on a reflected trident; onReflectedTridentHurt reads it to scale the damage the
     * trident deals.
     */
    private static final String TRIDENT_DAMAGE_BOOST_TAG =
            "teldavoCultivationMagneticReversalTridentDamageBoost";
    /**
     * Remaining ticks of trail particles for a reflected projectile; set to 10 on reflection and
     * counted down by tickReflectionTails.
     */
    private static final String REFLECTION_TAIL_TICKS_TAG =
            "teldavoCultivationMagneticReversalTailTicks";

    /**
     * Two contact fractions closer than this count as a tie, and the field with the lower entity
     * id wins so the result does not depend on set order.
     */
    private static final double CONTACT_EPSILON = 1.0e-7D;
    /**
     * Fields per dimension; concurrent key sets let the tick copy, prune and iterate them while
     * join and leave events add and remove entries.
     */
    private static final Map<ResourceKey<Level>, Set<MagneticReversalFieldEntity>> ACTIVE_FIELDS =
            new ConcurrentHashMap<>();
    private static final Map<ResourceKey<Level>, Set<Entity>> ACTIVE_PROJECTILES =
            new ConcurrentHashMap<>();
    /**
     * Owner UUID to that owner's field; one entry per owner, so a later registration replaces an
     * earlier one.
     */
    private static final Map<UUID, MagneticReversalFieldEntity> ACTIVE_BY_OWNER =
            new ConcurrentHashMap<>();
    /**
     * Negative means the normal NPC_REACTION_CHANCE applies; otherwise it is a clamped override in
     * 0..1.
     */
    private static volatile double npcReactionChanceForGameTest = -1.0D;

    public enum FailureReason { SUCCESS, ACTIVE, CASTER_LOCKED, SPAWN_REJECTED }

    public record CastResult(boolean success, FailureReason reason,
                             @Nullable MagneticReversalFieldEntity field) {
        /**
         * Failures never carry a field.
         */
        private static CastResult failure(FailureReason reason) {
            return new CastResult(false, reason, null);
        }

        public @Nullable MagneticReversalFieldEntity field() {
            return this.field;
        }
    }

    private MagneticReversalHandler() {}

    /**
     * Only the ACTIVE failure sends the caster an action-bar message; locked or rejected casts
     * fail silently.
     */
    public static CastResult castPlayer(ServerPlayer caster) {
        CastResult result = cast(caster);
        if (!result.success()) {
            if (result.reason() == FailureReason.ACTIVE) {
                caster.m_5661_(Component.m_237115_(
                        "message.teldavo_cultivation.magnetic_reversal.active"), true);
            }
            return result;
        }
        caster.m_5661_(Component.m_237115_(
                "message.teldavo_cultivation.magnetic_reversal.activated"), true);
        return result;
    }

    public static CastResult castNpc(WanderingCultivatorEntity caster) { return cast(caster); }

    /** A talisman's (or a maid's) Magnetic Reversal: the spell's own field, cast by any living body. */
    public static CastResult castTalisman(LivingEntity caster) { return cast(caster); }

    /** A talisman's field; the field keeps its own duration and size (the modifiers do not reach it). */
    public static CastResult castTalisman(LivingEntity caster, int durationMultiplier, int areaApplications) {
        return cast(caster);
    }

    /**
     * Checks run in a fixed order: a live server-side caster, then lock states, then an existing
     * field, and only then is a field created, configured, added and indexed. A client-side level
     * is reported as CASTER_LOCKED, the same as a dead caster.
     */
    private static CastResult cast(LivingEntity caster) {
        if (caster == null || !caster.m_6084_() || caster.m_213877_()
                || caster.m_9236_().f_46443_
                || !(caster.m_9236_() instanceof ServerLevel level)) {
            return CastResult.failure(FailureReason.CASTER_LOCKED);
        }
        if (SpiritLockHandler.isEntityLocked(caster)
                || TimeStasisHandler.isEntityStopped(caster)
                || WaterPrisonHandler.isImprisoned(caster)) {
            return CastResult.failure(FailureReason.CASTER_LOCKED);
        }
        // activeField also drops a stale owner entry, so a removed or expired field never blocks a
        // new cast.
        MagneticReversalFieldEntity existing = activeField(caster);
        if (existing != null) return CastResult.failure(FailureReason.ACTIVE);

        EntityType<MagneticReversalFieldEntity> type =
                ModEntities.MAGNETIC_REVERSAL_FIELD.get();
        MagneticReversalFieldEntity field = type.m_20615_(level);
        if (field == null) return CastResult.failure(FailureReason.SPAWN_REJECTED);
        // The seed is drawn from the caster's own random source and handed to the field's
        // configure.
        int seed = caster.m_217043_().m_188502_();
        field.configure(caster, seed);
        // If the level refuses the entity, it is discarded so that a configured field is not left
        // outside the indexes.
        if (!level.m_7967_(field)) {
            field.m_146870_();
            return CastResult.failure(FailureReason.SPAWN_REJECTED);
        }
        // Indexed at once rather than waiting on the join event; the key set makes a second
        // registration from onEntityJoin harmless. This also makes a field cast during a tick
        // visible to the same tick's contact pass.
        registerField(level, field);
        // The sound plays at the caster's feet, in the player category for players and the hostile
        // category for any other caster.
        level.m_6263_(null, caster.m_20185_(), caster.m_20186_(), caster.m_20189_(),
                SoundEvents.f_11736_,
                caster instanceof ServerPlayer ? SoundSource.PLAYERS : SoundSource.HOSTILE,
                0.55F, 1.75F);
        return new CastResult(true, FailureReason.SUCCESS, field);
    }

    public static boolean isActive(LivingEntity caster) { return activeField(caster) != null; }

    /**
     * Lookup with lazy cleanup: an entry is returned only if its field is still present, active
     * and in the caster's level. Otherwise it is removed with remove(key, value), so a newer field
     * stored for the same owner is not dropped.
     */
    public static @Nullable MagneticReversalFieldEntity activeField(LivingEntity caster) {
        if (caster == null) return null;
        MagneticReversalFieldEntity field = ACTIVE_BY_OWNER.get(caster.m_20148_());
        if (field != null && !field.m_213877_() && field.isFieldActive()
                && field.m_9236_() == caster.m_9236_()) return field;
        if (field != null) ACTIVE_BY_OWNER.remove(caster.m_20148_(), field);
        return null;
    }

    /**
     * Decides reflect versus deflect in processProjectile; AbstractArrow also covers tridents.
     */
    public static boolean isMetallicProjectile(Entity projectile) {
        return projectile instanceof AbstractArrow
                || projectile instanceof SwordProjectileEntity
                || projectile instanceof IceSwordProjectileEntity
                || projectile instanceof StoneBulletEntity;
    }

    public static boolean isProjectileProcessed(Entity projectile) {
        return ProjectileCountermeasureRules.isProcessed(projectile);
    }

    /** GameTest-only deterministic roll override; negative restores 35%. */
    public static void setNpcReactionChanceForGameTest(double chance) {
        // Clamps overrides into 0..1, e.g. 1.7 becomes 1.0, while any negative value resets to
        // -1.0.
        npcReactionChanceForGameTest = chance < 0.0D
                ? -1.0D : Mth.m_14008_(chance, 0.0D, 1.0D);
    }

    /** GameTest hook that tries an NPC reaction without the random roll. */
    public static NpcSpellCaster.CastOutcome tryNpcReactionForGameTest(
            WanderingCultivatorEntity npc, Entity projectile) {
        // forceRoll only skips the random roll; the knowledge, direction, sweep and
        // one-attempt-per-NPC checks still apply.
        return tryNpcReaction(npc, projectile, true);
    }

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        // Client levels are ignored, so the indexes hold server entities only.
        if (event.getLevel().f_46443_ || !(event.getLevel() instanceof ServerLevel level)) return;
        Entity entity = event.getEntity();
        // Fields that join by any route, such as loading from disk, are indexed here as well as
        // through cast.
        if (entity instanceof MagneticReversalFieldEntity field) registerField(level, field);
        if (isEntityProjectile(entity)) {
            ACTIVE_PROJECTILES.computeIfAbsent(level.m_46472_(),
                    ignored -> ConcurrentHashMap.newKeySet()).add(entity);
        }
    }

    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        // Leaves are handled for any ServerLevel, so an entity is dropped from both indexes
        // whenever it leaves.
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        Entity entity = event.getEntity();
        if (entity instanceof MagneticReversalFieldEntity field) unregisterField(level, field);
        Set<Entity> projectiles = ACTIVE_PROJECTILES.get(level.m_46472_());
        if (projectiles != null) projectiles.remove(entity);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        // Runs once per tick, in the START phase and on server levels only; later phases and
        // clients are skipped.
        if (event.phase != TickEvent.Phase.START || event.level.f_46443_
                || !(event.level instanceof ServerLevel level)) return;
        Set<Entity> indexed = ACTIVE_PROJECTILES.computeIfAbsent(level.m_46472_(),
                ignored -> ConcurrentHashMap.newKeySet());
        // Prunes projectiles that are removed, dead, moved to another level or no longer count as
        // projectiles before any work is done.
        indexed.removeIf(projectile -> projectile.m_213877_()
                || !projectile.m_6084_() || projectile.m_9236_() != level
                || !isEntityProjectile(projectile));
        // Copied and sorted by entity id so the processing order is deterministic and does not
        // depend on hash-set order.
        List<Entity> projectiles = new ArrayList<>(indexed);
        projectiles.sort(Comparator.comparingInt(Entity::m_19879_));
        // Trails tick before this tick's contacts, so a projectile reflected below first shows its
        // trail on the next tick.
        tickReflectionTails(level, projectiles);

        for (Entity projectile : projectiles) {
            if (isProjectileProcessed(projectile) || isMassImmune(projectile)
                    || TimeStasisHandler.isEntityStopped(projectile)) continue;
            Vec3 movement = projectile.m_20184_();
            // Search box is the projectile's box stretched over its motion and inflated by RADIUS
            // plus 0.5, wide enough to find NPCs whose field sphere the sweep could reach.
            AABB scan = projectile.m_20191_().m_82369_(movement).m_82400_(RADIUS + 0.5D);
            List<WanderingCultivatorEntity> npcs = level.m_6443_(
                    WanderingCultivatorEntity.class, scan,
                    npc -> npc.m_6084_() && NpcSpellCaster.knows(npc, Spell.MAGNETIC_REVERSAL));
            npcs.sort(Comparator.comparingInt(Entity::m_19879_));
            for (WanderingCultivatorEntity npc : npcs) {
                // Only NPCs whose sphere this tick's sweep actually enters may react.
                if (!sweepEntersField(projectile, npc)) continue;
                NpcSpellCaster.CastOutcome outcome = tryNpcReaction(npc, projectile, false);
                if (outcome.success()) {
                    // The first successful NPC ends the search, so one projectile triggers at most
                    // one new field per tick.
                    break;
                }
            }
        }

        // Built after the NPC pass, so fields just raised above, which cast registers at once, can
        // bend the same projectile this tick.
        Set<MagneticReversalFieldEntity> tracked = ACTIVE_FIELDS.computeIfAbsent(level.m_46472_(),
                ignored -> ConcurrentHashMap.newKeySet());
        // Drops removed, expired or moved fields from the index before contacts are tested.
        tracked.removeIf(field -> field.m_213877_() || !field.isFieldActive()
                || field.m_9236_() != level);
        List<MagneticReversalFieldEntity> fields = new ArrayList<>(tracked);
        fields.sort(Comparator.comparingInt(Entity::m_19879_));
        for (Entity projectile : projectiles) {
            if (isProjectileProcessed(projectile) || isMassImmune(projectile)
                    || TimeStasisHandler.isEntityStopped(projectile)) continue;
            // Each projectile is handled by the field it would touch earliest along its path this
            // tick, at most one field per projectile per tick.
            FieldContact best = firstFieldContact(level, projectile, fields);
            if (best != null) {
                processProjectile(level, best.field(), projectile, best.hit());
            }
        }
        // Any still-active field whose owner is missing, dead or removed is expired as OWNER_LOST.
        for (MagneticReversalFieldEntity field : fields) {
            if (!field.isFieldActive()) continue;
            LivingEntity owner = field.owner(level);
            if (owner == null || !owner.m_6084_() || owner.m_213877_()) {
                field.expire(MagneticReversalFieldEntity.ExpirationReason.OWNER_LOST);
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onProjectileImpact(ProjectileImpactEvent event) {
        if (!(event.getProjectile().m_9236_() instanceof ServerLevel level)
                || !(event.getRayTraceResult() instanceof EntityHitResult hit)
                || !(hit.m_82443_() instanceof LivingEntity target)) return;
        Entity projectile = event.getProjectile();
        // Stopped projectiles are left alone on impact as well as in the tick.
        if (TimeStasisHandler.isEntityStopped(projectile)) return;
        MagneticReversalFieldEntity field = activeField(target);
        // An NPC hit without a field gets one more chance to react at impact; on success, the
        // first spawned field is used for this hit.
        if (field == null && target instanceof WanderingCultivatorEntity npc
                && NpcSpellCaster.knows(npc, Spell.MAGNETIC_REVERSAL)) {
            NpcSpellCaster.CastOutcome outcome = tryNpcReaction(npc, projectile, false);
            if (outcome.success()) {
                List<MagneticReversalFieldEntity> spawned =
                        outcome.spawnedEntitiesOfType(MagneticReversalFieldEntity.class);
                if (!spawned.isEmpty()) {
                    field = spawned.get(0);
                }
            }
        }
        // The hit location serves as the contact point, so the projectile is turned from where it
        // struck.
        if (field != null && processProjectile(level, field, projectile, hit.m_82450_())) {
            event.setCanceled(true);
        }
    }

    /**
     * Finds the earliest sphere contact along the segment from the projectile's position to
     * position plus velocity. Example: fractions 0.40 for field id 12 and 0.40000000005 for id 7
     * lie within CONTACT_EPSILON, so id 7 wins; 0.3 for any id would beat both.
     */
    private static @Nullable FieldContact firstFieldContact(ServerLevel level, Entity projectile,
                                                            List<MagneticReversalFieldEntity> fields) {
        Vec3 start = projectile.m_20182_();
        Vec3 end = start.m_82549_(projectile.m_20184_());
        FieldContact best = null;
        for (MagneticReversalFieldEntity field : fields) {
            LivingEntity caster = field.owner(level);
            // Fields whose owner is unresolved or cannot counter this projectile are skipped.
            if (caster == null || !canAffectProjectile(level, caster, projectile)) continue;
            Vec3 center = fieldCenter(caster);
            double fraction = firstSphereContactFraction(start, end, center, RADIUS);
            if (!Double.isFinite(fraction)) continue;
            // The contact point is the segment point at that fraction, e.g. 0.5 gives the midpoint
            // of this tick's travel.
            Vec3 hit = start.m_165921_(end, fraction);
            if (best == null || fraction < best.fraction() - CONTACT_EPSILON
                    || (Math.abs(fraction - best.fraction()) <= CONTACT_EPSILON
                       && field.m_19879_() < best.field().m_19879_())) {
                best = new FieldContact(field, hit, fraction);
            }
        }
        return best;
    }

    /**
     * Order matters here: eligibility, a living original owner and nonzero speed are checked
     * before the claim is taken, and velocity is changed only after the claim succeeds. A failed
     * reflection releases the claim, so another countermeasure may still act.
     */
    private static boolean processProjectile(ServerLevel level,
                                             @Nullable MagneticReversalFieldEntity field,
                                             @Nullable Entity projectile, Vec3 contact) {
        if (field == null || projectile == null || projectile.m_213877_()
                || !projectile.m_6084_() || isProjectileProcessed(projectile)
                || isMassImmune(projectile)) return false;
        LivingEntity caster = field.owner(level);
        if (caster == null || !canAffectProjectile(level, caster, projectile)) return false;
        Entity rawOwner = projectileOwner(projectile, level);
        // Projectiles without a resolvable living owner are never bent, since reflection needs a
        // target to aim at.
        if (!(rawOwner instanceof LivingEntity originalOwner)) return false;

        Vec3 oldVelocity = projectile.m_20184_();
        double speed = oldVelocity.m_82553_();
        // A nearly motionless projectile has no direction to turn, so it is left alone.
        if (speed < 1.0e-6D) return false;
        if (!ProjectileCountermeasureRules.tryClaim(projectile, COUNTERMEASURE_ID)) return false;

        boolean reflected = isMetallicProjectile(projectile);
        Vec3 newDirection;
        if (reflected) {
            // Metallic projectiles are aimed from the contact point toward the original owner,
            // falling back to simply reversing their motion. The old speed is kept, e.g. speed 2.0
            // stays 2.0 along the new direction.
            newDirection = safeDirection(originalOwner.m_146892_().m_82546_(contact),
                    oldVelocity.m_82490_(-1.0D));
            if (!applyMetalReflection(projectile, caster, newDirection.m_82490_(speed))) {
                ProjectileCountermeasureRules.releaseClaim(projectile, COUNTERMEASURE_ID);
                return false;
            }
            field.recordReflection();
            // Starts the 10-tick reflection trail drawn by tickReflectionTails.
            projectile.getPersistentData().m_128405_(REFLECTION_TAIL_TICKS_TAG, 10);
        } else {
            // The away hint points from the field centre to the contact, so deflection bends the
            // path away from the caster.
            newDirection = deflectedDirection(oldVelocity, contact.m_82546_(fieldCenter(caster)));
            applyDeflection(projectile, newDirection.m_82490_(speed));
            field.recordDeflection();
        }

        // Release point is nudged 0.08 along the new direction so the projectile starts just
        // outside the contact.
        Vec3 release = contact.m_82549_(newDirection.m_82490_(0.08D));
        if (!reflected) {
            AABB avoidCaster = caster.m_20191_().m_82400_(0.18D);
            // Deflected projectiles are pushed out of the caster's box inflated by 0.18, in up to
            // 16 steps of 0.25, so at most 4.0 blocks further. Reflected ones head back toward
            // their owner and are not moved.
            for (int step = 0; step < 16 && avoidCaster.m_82390_(release); step++) {
                release = release.m_82549_(newDirection.m_82490_(0.25D));
            }
        }
        projectile.m_6034_(release.f_82479_, release.f_82480_, release.f_82481_);
        projectile.f_19812_ = true;
        projectile.f_19864_ = true;
        spawnContactFeedback(level, contact, oldVelocity.m_82541_(), newDirection, reflected);
        return true;
    }

    /**
     * Turns a metallic projectile around: ownership passes to the caster, damage is raised by
     * REFLECT_DAMAGE_MULTIPLIER, and velocity is set. Tridents have two fields zeroed and are
     * tagged instead of having their base damage scaled. Any other type returns false, which makes
     * the caller release its claim.
     */
    private static boolean applyMetalReflection(Entity projectile, LivingEntity caster, Vec3 velocity) {
        if (projectile instanceof AbstractArrow arrow) {
            arrow.m_5602_(caster);
            if (arrow instanceof ThrownTrident trident) {
                trident.f_37556_ = false;
                trident.f_37557_ = 0;
                arrow.getPersistentData().m_128379_(
                        TRIDENT_DAMAGE_BOOST_TAG, true);
            } else {
                arrow.m_36781_(arrow.m_36789_()
                        * REFLECT_DAMAGE_MULTIPLIER);
            }
            arrow.m_20256_(velocity);
            return true;
        }
        if (projectile instanceof SwordProjectileEntity sword) {
            sword.applyMagneticReflection(caster, velocity, (float) REFLECT_DAMAGE_MULTIPLIER); return true;
        }
        if (projectile instanceof IceSwordProjectileEntity ice) {
            ice.applyMagneticReflection(caster, velocity, (float) REFLECT_DAMAGE_MULTIPLIER); return true;
        }
        if (projectile instanceof StoneBulletEntity stone) {
            stone.m_5602_(caster); stone.setDamage((float) (stone.getDamage() * REFLECT_DAMAGE_MULTIPLIER));
            stone.m_20256_(velocity); return true;
        }
        return false;
    }

    /**
     * The two special projectile types take the new velocity through their own deflection methods;
     * every other type has its motion set directly.
     */
    private static void applyDeflection(Entity projectile, Vec3 velocity) {
        if (projectile instanceof SurgingWaveProjectileEntity wave) wave.applyMagneticDeflection(velocity);
        else if (projectile instanceof SkySplittingSwordAuraEntity sky) sky.applyMagneticDeflection(velocity);
        else projectile.m_20256_(velocity);
        // Re-aim the acceleration vector so it keeps the new direction.
        if (projectile instanceof AbstractHurtingProjectile hurting) {
            // Direction comes from the requested velocity, falling back to the motion the
            // projectile now has.
            Vec3 direction = safeDirection(velocity, projectile.m_20184_());
            // The acceleration keeps its magnitude and only turns, e.g. (0.1, 0, 0) redirected to
            // +Z becomes (0, 0, 0.1); a near-zero acceleration is left as it is.
            double power = Math.sqrt(hurting.f_36813_ * hurting.f_36813_
                    + hurting.f_36814_ * hurting.f_36814_
                    + hurting.f_36815_ * hurting.f_36815_);
            if (power > 1.0e-8D) {
                hurting.f_36813_ = direction.f_82479_ * power;
                hurting.f_36814_ = direction.f_82480_ * power;
                hurting.f_36815_ = direction.f_82481_ * power;
            }
        }
    }

    /**
     * Gates the NPC cast on knowledge, the counter rules, approach and sweep, then spends this
     * NPC's single attempt on the projectile before rolling.
     */
    private static NpcSpellCaster.CastOutcome tryNpcReaction(
            WanderingCultivatorEntity npc, Entity projectile, boolean forceRoll) {
        NpcSpellCaster.CastOutcome failure = new NpcSpellCaster.CastOutcome(false, List.of());
        if (npc == null || projectile == null
                || !(npc.m_9236_() instanceof ServerLevel level)
                || !NpcSpellCaster.knows(npc, Spell.MAGNETIC_REVERSAL)
                || !canAffectProjectile(level, npc, projectile)
                || !isMovingToward(projectile, npc)
                || !sweepEntersField(projectile, npc)) return failure;
        CompoundTag persistent = projectile.getPersistentData();
        CompoundTag attempts = persistent.m_128469_(NPC_ATTEMPTS_TAG);
        String npcKey = npc.m_20148_().toString();
        // The attempt is recorded before the roll, so a failed roll also uses up this NPC's only
        // try against this projectile.
        if (attempts.m_128471_(npcKey)) return failure;
        attempts.m_128379_(npcKey, true);
        // Stored back into persistent data so that the attempt map is kept even when it was newly
        // created.
        persistent.m_128365_(NPC_ATTEMPTS_TAG, attempts);
        double chance = npcReactionChanceForGameTest >= 0.0D
                ? npcReactionChanceForGameTest : NPC_REACTION_CHANCE;
        // Fails when the roll reaches the chance, e.g. chance 0.35: a roll of 0.20 casts and 0.50
        // does not.
        if (!forceRoll && npc.m_217043_().m_188500_() >= chance) return failure;
        // The projectile's living owner, if any, is passed to the cast; otherwise null.
        return NpcSpellCaster.castWithOutcome(npc, Spell.MAGNETIC_REVERSAL,
                projectileOwner(projectile, level) instanceof LivingEntity living ? living : null);
    }

    private static boolean canAffectProjectile(ServerLevel level, LivingEntity caster, Entity projectile) {
        return ProjectileCountermeasureRules.canCounter(level, caster, projectile);
    }

    private static boolean isEntityProjectile(Entity entity) {
        return ProjectileCountermeasureRules.isEntityProjectile(entity);
    }

    private static boolean isMassImmune(Entity entity) {
        return ProjectileCountermeasureRules.isMassImmune(entity);
    }

    private static @Nullable Entity projectileOwner(Entity projectile, ServerLevel level) {
        return ProjectileCountermeasureRules.resolveLivingOwner(projectile, level);
    }

    private static boolean sweepEntersField(Entity projectile, LivingEntity caster) {
        if (projectile == null || caster == null) return false;
        Vec3 start = projectile.m_20182_();
        Vec3 end = start.m_82549_(projectile.m_20184_());
        return Double.isFinite(firstSphereContactFraction(start, end, fieldCenter(caster), RADIUS));
    }

    /**
     * True only when motion has a positive dot product with the vector to the field centre; zero
     * motion or a projectile at the centre is rejected.
     */
    private static boolean isMovingToward(Entity projectile, LivingEntity caster) {
        if (projectile == null || caster == null) return false;
        Vec3 movement = projectile.m_20184_();
        Vec3 towardCenter = fieldCenter(caster).m_82546_(projectile.m_20182_());
        return movement.m_82556_() >= 1.0e-10D && towardCenter.m_82556_() >= 1.0e-10D
                && movement.m_82526_(towardCenter) > 1.0e-8D;
    }

    /**
     * Solves |offset + t * travel|^2 = r^2 for t in 0..1 and returns the first root in range, 0 if
     * the start is already inside, or NaN on a miss. Example: start (0,0,-5), end (0,0,-1), centre
     * at the origin, r = 3 gives a = 16, b = -40, c = 16, discriminant 576, root 24, first = 0.5,
     * i.e. contact at z = -3.
     */
    private static double firstSphereContactFraction(Vec3 start, Vec3 end, Vec3 center, double radius) {
        Vec3 offset = start.m_82546_(center);
        double radiusSqr = radius * radius;
        if (offset.m_82556_() <= radiusSqr) return 0.0D;
        Vec3 travel = end.m_82546_(start);
        double a = travel.m_82556_();
        // A zero-length move outside the sphere cannot reach it.
        if (a < 1.0e-12D) return Double.NaN;
        double b = 2.0D * offset.m_82526_(travel);
        double c = offset.m_82556_() - radiusSqr;
        double discriminant = b * b - 4.0D * a * c;
        if (discriminant < 0.0D) return Double.NaN;
        double root = Math.sqrt(discriminant);
        double first = (-b - root) / (2.0D * a);
        // The nearer crossing is preferred; the farther one is used only if the nearer lies
        // outside this tick's segment.
        if (first >= 0.0D && first <= 1.0D) return first;
        double second = (-b + root) / (2.0D * a);
        return second >= 0.0D && second <= 1.0D ? second : Double.NaN;
    }

    /**
     * Rotates the forward direction within the plane of forward and the away hint. It turns 60
     * degrees toward the away side, or 120 degrees when the away hint points mostly backward (dot
     * below -0.25). Example: forward +Z with away +X gives (sin 60, 0, cos 60), about (0.87, 0,
     * 0.5).
     */
    private static Vec3 deflectedDirection(Vec3 velocity, Vec3 awayHint) {
        Vec3 forward = safeDirection(velocity, new Vec3(0.0D, 0.0D, 1.0D));
        Vec3 away = safeDirection(awayHint, forward.m_82490_(-1.0D));
        Vec3 side = away.m_82546_(forward.m_82490_(away.m_82526_(forward)));
        // A head-on hint leaves no sideways part, so a fixed axis crossed with forward supplies
        // one; the X axis is used when forward is nearly vertical.
        if (side.m_82556_() < 1.0e-8D) {
            Vec3 axis = Math.abs(forward.f_82480_) < 0.9D
                    ? new Vec3(0.0D, 1.0D, 0.0D) : new Vec3(1.0D, 0.0D, 0.0D);
            side = axis.m_82537_(forward);
        }
        side = side.m_82541_();
        double angle = forward.m_82526_(away) < -0.25D
                ? Math.toRadians(120.0D) : Math.toRadians(60.0D);
        return forward.m_82490_(Math.cos(angle)).m_82549_(side.m_82490_(Math.sin(angle))).m_82541_();
    }

    /**
     * Returns a unit vector, using the fallback when the value is null, non-finite or near zero.
     * If the fallback is also unusable, it returns +Z.
     */
    private static Vec3 safeDirection(@Nullable Vec3 value, Vec3 fallback) {
        Vec3 chosen = value != null && Double.isFinite(value.f_82479_)
                && Double.isFinite(value.f_82480_) && Double.isFinite(value.f_82481_)
                && value.m_82556_() >= 1.0e-8D ? value : fallback;
        if (chosen == null || chosen.m_82556_() < 1.0e-8D) return new Vec3(0.0D, 0.0D, 1.0D);
        return chosen.m_82541_();
    }

    /**
     * Centre is the caster's position raised by half its height, e.g. 0.9 for a 1.8-tall body.
     */
    private static Vec3 fieldCenter(LivingEntity caster) {
        return caster.m_20182_().m_82520_(0.0D, caster.m_20206_() * 0.5D, 0.0D);
    }

    private static void spawnContactFeedback(ServerLevel level, Vec3 contact, Vec3 incoming,
                                             Vec3 outgoing, boolean reflected) {
        if (reflected) {
            level.m_8767_(ParticleTypes.f_175830_, contact.f_82479_, contact.f_82480_,
                    contact.f_82481_, 12, 0.18D, 0.18D, 0.18D, 0.06D);
            level.m_6263_(null, contact.f_82479_, contact.f_82480_, contact.f_82481_,
                    SoundEvents.f_11668_, SoundSource.PLAYERS, 0.45F, 1.85F);
            return;
        }
        Vec3 in = safeDirection(incoming, new Vec3(0.0D, 0.0D, 1.0D));
        Vec3 out = safeDirection(outgoing, in);
        // Six points for t = 0, 0.2, through 1.0 trace an arc from the incoming to the outgoing
        // direction, 0.18 to 0.46 out from the contact. Each point is lifted by sin(pi * t) *
        // 0.12, highest at mid-arc, and the two particle types alternate.
        for (int i = 0; i <= 5; i++) {
            double t = i / 5.0D;
            Vec3 arcDirection = safeDirection(in.m_82490_(1.0D - t).m_82549_(out.m_82490_(t)), out);
            Vec3 point = contact.m_82549_(arcDirection.m_82490_(0.18D + 0.28D * t))
                    .m_82520_(0.0D, Math.sin(Math.PI * t) * 0.12D, 0.0D);
            level.m_8767_(i % 2 == 0 ? ParticleTypes.f_123810_ : ParticleTypes.f_175830_,
                    point.f_82479_, point.f_82480_, point.f_82481_, 1, 0.01D, 0.01D, 0.01D, 0.0D);
        }
        level.m_6263_(null, contact.f_82479_, contact.f_82480_, contact.f_82481_,
                SoundEvents.f_144052_, SoundSource.PLAYERS, 0.24F, 1.95F);
    }

    /**
     * Draws trail particles slightly behind each projectile that still has tail ticks, then counts
     * the tick down.
     */
    private static void tickReflectionTails(ServerLevel level, List<Entity> projectiles) {
        for (Entity projectile : projectiles) {
            int remaining = projectile.getPersistentData().m_128451_(REFLECTION_TAIL_TICKS_TAG);
            if (remaining <= 0 || TimeStasisHandler.isEntityStopped(projectile)) continue;
            Vec3 tail = projectile.m_20182_().m_82546_(safeDirection(
                    projectile.m_20184_(), new Vec3(0.0D, 0.0D, 1.0D)).m_82490_(0.22D));
            level.m_8767_(ParticleTypes.f_123810_, tail.f_82479_, tail.f_82480_, tail.f_82481_,
                    2, 0.04D, 0.04D, 0.04D, 0.005D);
            // Even counts add a second particle, so the extra one appears on every other tick.
            if ((remaining & 1) == 0) {
                level.m_8767_(ParticleTypes.f_175830_, tail.f_82479_, tail.f_82480_,
                        tail.f_82481_, 1, 0.03D, 0.03D, 0.03D, 0.01D);
            }
            remaining--;
            // The tag is removed at zero rather than stored as 0, which ends the trail.
            if (remaining > 0) {
                projectile.getPersistentData().m_128405_(REFLECTION_TAIL_TICKS_TAG, remaining);
            } else {
                projectile.getPersistentData().m_128473_(REFLECTION_TAIL_TICKS_TAG);
            }
        }
    }

    /**
     * Every field enters the per-level set, but only an active field with an owner UUID is mapped
     * by owner, replacing any earlier mapping.
     */
    private static void registerField(ServerLevel level, MagneticReversalFieldEntity field) {
        ACTIVE_FIELDS.computeIfAbsent(level.m_46472_(), ignored -> ConcurrentHashMap.newKeySet()).add(field);
        UUID ownerId = field.ownerUuid();
        if (ownerId != null && field.isFieldActive()) ACTIVE_BY_OWNER.put(ownerId, field);
    }

    private static void unregisterField(ServerLevel level, MagneticReversalFieldEntity field) {
        Set<MagneticReversalFieldEntity> fields = ACTIVE_FIELDS.get(level.m_46472_());
        if (fields != null) fields.remove(field);
        UUID ownerId = field.ownerUuid();
        // Removed only if the mapping still points at this field, so a newer field for the same
        // owner survives.
        if (ownerId != null) ACTIVE_BY_OWNER.remove(ownerId, field);
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // The owner mapping is removed before expiry, so a reconnecting player can cast again
            // at once.
            MagneticReversalFieldEntity field = ACTIVE_BY_OWNER.remove(player.m_20148_());
            if (field != null) {
                field.expire(MagneticReversalFieldEntity.ExpirationReason.OWNER_LOST);
            }
        }
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();
        // Applies to any living entity; only an entity that owns a field has anything to expire.
        MagneticReversalFieldEntity field = ACTIVE_BY_OWNER.remove(entity.m_20148_());
        if (field != null) field.expire(MagneticReversalFieldEntity.ExpirationReason.OWNER_LOST);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onReflectedTridentHurt(LivingHurtEvent event) {
        // Only damage whose direct source is a tagged trident with a positive amount is scaled,
        // e.g. 8.0 becomes 12.0.
        if (!(event.getSource().m_7640_() instanceof ThrownTrident trident)
                || !trident.getPersistentData().m_128471_(TRIDENT_DAMAGE_BOOST_TAG)
                || event.getAmount() <= 0.0F) return;
        event.setAmount((float) (event.getAmount() * REFLECT_DAMAGE_MULTIPLIER));
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // Owner entries are removed only where they still point at this level's fields.
        Set<MagneticReversalFieldEntity> fields = ACTIVE_FIELDS.remove(level.m_46472_());
        if (fields != null) for (MagneticReversalFieldEntity field : fields) {
            UUID ownerId = field.ownerUuid();
            if (ownerId != null) ACTIVE_BY_OWNER.remove(ownerId, field);
        }
        ACTIVE_PROJECTILES.remove(level.m_46472_());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Clears every index and resets the NPC chance override, so nothing carries over to the
        // next server start.
        ACTIVE_FIELDS.clear();
        ACTIVE_PROJECTILES.clear();
        ACTIVE_BY_OWNER.clear();
        npcReactionChanceForGameTest = -1.0D;
    }

    /** GameTest isolation hook: removes logical indexes and all test fields. */
    public static void clearForGameTest(ServerLevel level) {
        // Expires indexed fields, clears claims and this handler's tags on every entity in the
        // level, expires any field entity found there, and drops this level's index and owner
        // entries. It also resets the chance override.
        if (level == null) return;
        Set<MagneticReversalFieldEntity> fields = ACTIVE_FIELDS.remove(level.m_46472_());
        if (fields != null) {
            for (MagneticReversalFieldEntity field : new ArrayList<>(fields)) {
                field.expire();
            }
        }
        for (Entity entity : level.m_8583_()) {
            ProjectileCountermeasureRules.clearClaimForGameTest(entity);
            entity.getPersistentData().m_128473_(NPC_ATTEMPTS_TAG);
            entity.getPersistentData().m_128473_(TRIDENT_DAMAGE_BOOST_TAG);
            entity.getPersistentData().m_128473_(REFLECTION_TAIL_TICKS_TAG);
            if (entity instanceof MagneticReversalFieldEntity field) {
                field.expire();
            }
        }
        ACTIVE_PROJECTILES.remove(level.m_46472_());
        ACTIVE_BY_OWNER.entrySet().removeIf(
                entry -> entry.getValue().m_9236_() == level);
        npcReactionChanceForGameTest = -1.0D;
    }

    /**
     * Candidate result for a single projectile: the field touched, the world point of contact, and
     * the fraction of this tick's travel at which it occurs.
     */
    private record FieldContact(MagneticReversalFieldEntity field, Vec3 hit, double fraction) {}
}
