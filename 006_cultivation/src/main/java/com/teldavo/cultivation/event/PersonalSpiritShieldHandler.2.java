/*
 * Shields players and other targets from explosions and projectiles on the server, keeping shared
 * static maps that are keyed by dimension. A detonation finds shield shell cells near the blast
 * and applies one distance-scaled hit per shield. Each level tick has two ends: the start drops
 * expired native charges, records projectile snapshots and living positions, and forecasts
 * fuse-due fireworks. The end sweeps each eligible projectile from its snapshot to its current
 * position and lets the first barrier it crosses stop it. Living entities that join the level wait
 * as pending admissions until the level's entity lookup returns that exact object.
 */
package com.teldavo.cultivation.event;
import com.teldavo.cultivation.util.ChunkResidency;

import it.unimi.dsi.fastutil.longs.LongSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

/**
 * Every handler returns early unless its level is a ServerLevel, so all of the maps below are
 * filled only from server levels.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class PersonalSpiritShieldHandler {

    /**
     * Identifies one charge of a given attack against a given shield; the attack part may be a
     * projectile UUID or the key built for an explosion.
     */
    private record NativeHitKey(ShieldKey shield, Object attack) {}

    /**
     * Records the game time at which a native hit was charged, plus the shell cell and shield
     * lookup that the explosion ripple reuses.
     */
    private static final class NativeCharge {
        long tick;
        float quoted;
        float absorbed;
        BlockPos cell;
        ShieldLookup lookup;
    }

    /**
     * Charges expire once they are more than 4 ticks old, pruned per dimension at tick start;
     * reads treat anything within 4 ticks as still recent.
     */
    private static final Map<NativeHitKey, NativeCharge> NATIVE_CHARGES = new HashMap<>();

    private static final Map<ShieldKey, ShieldState> SHIELDS = new ConcurrentHashMap<>();

    /**
     * Holds start-of-tick projectile positions and velocities, and is cleared per dimension both
     * at tick start and after the end-of-tick scan.
     */
    private static final Map<ProjectileSweepKey, ProjectileSweepSnapshot> VANILLA_PROJECTILE_SWEEPS =
            new ConcurrentHashMap<>();

    /**
     * Holds the first accepted center for each living entity; putIfAbsent keeps it, and the
     * snapshot pass clears it only when no barrier authority is active.
     */
    private static final Map<ShieldKey, LivingMovementSnapshot> DHARMA_ACCEPTED_LIVING_POSITIONS =
            new ConcurrentHashMap<>();
    /**
     * Keyed by the entity object rather than its UUID, so two objects sharing one UUID can each be
     * pending until one is confirmed.
     */
    private static final Map<LivingEntity, PendingLivingAdmission> DHARMA_PENDING_LIVING_ADMISSIONS =
            new ConcurrentHashMap<>();

    /**
     * Reset to zero on each detonation that passes the first check and set to the number of
     * distinct shields hit; it stays zero when the radius is rejected.
     */
    private static volatile int lastExplosionRippleContacts;

    public record PersonalBarrierHit(UUID shieldOwnerId, BlockPos shellBlockPos, Vec3 hitPos,
            double fraction, boolean terrainBacked) {
        /**
         * A hit built with this constructor has no shell cell, so the explosion loop skips it and
         * a personal sweep returns NONE for it.
         */
        public PersonalBarrierHit(UUID shieldOwnerId, Vec3 hitPos, double fraction) {
            this(shieldOwnerId, null, hitPos, fraction, false);
        }
    }

    private record ShieldKey(ResourceKey<Level> dimension, UUID entityId) {}

    private record ShieldLookup(ShieldKey key, ShieldState state) {}

    private record LivingMovementSnapshot(Vec3 center, long gameTime) {}

    private record PendingLivingAdmission(ResourceKey<Level> dimension, UUID entityId,
            Vec3 center, long gameTime) {
    }

    private record ProjectileSweepKey(ResourceKey<Level> dimension, UUID projectileId) {}

    private record ProjectileSweepSnapshot(Vec3 position, Vec3 velocity, long gameTime) {}

    /**
     * Callers count only BARRIER_INTERCEPTED; HARD_CONTACT_FIRST means a terminal contact came
     * before the barrier along the sweep.
     */
    private enum VanillaSweepOutcome {
        NONE,
        BARRIER_INTERCEPTED,
        HARD_CONTACT_FIRST
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onExplosionDetonate(ExplosionEvent.Detonate event) {
        // Explosions that SpellExplosionMarker reports as active spell explosions are left alone
        // here.
        if (!(event.getLevel() instanceof ServerLevel level)
                || SpellExplosionMarker.hasActiveSpellExplosion()) {
            return;
        }
        lastExplosionRippleContacts = 0;
        Explosion explosion = event.getExplosion();
        float power = ObfuscationReflectionHelper.getPrivateValue(
                Explosion.class, explosion, "f_46017_");
        // The reflectively read power is doubled to give the search radius, for example power 4
        // gives radius 8.
        double radius = power * 2.0;
        if (!Double.isFinite(radius) || radius <= 0.0) {
            return;
        }
        Vec3 origin = explosion.getPosition();
        Entity source = explosion.m_253049_();
        // This key matches the attack part of NATIVE_CHARGES entries, which lets cells recently
        // charged by the same attack join the ripple.
        Object attack = nativeAttackKey(explosion.m_46077_());
        Map<ShieldKey, ExplosionRippleContact> contacts = new HashMap<>();
        for (PersonalBarrierHit hit : findPersonalBarriersTouchedByArea(
                level, origin, radius, source)) {
            ShieldKey key = new ShieldKey(level.m_46472_(), hit.shieldOwnerId());
            ShieldState state = SHIELDS.get(key);
            // A hit with no tracked shield state or no shell cell cannot be charged, so it is
            // skipped.
            if (state == null || hit.shellBlockPos() == null) {
                continue;
            }
            BlockHitResult wall = ChunkResidency.residentClip(level, origin,
                    Vec3.m_82512_(hit.shellBlockPos()), ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, source);
            // Skip shells occluded by a block that is neither this cell nor another shield block.
            if (wall.m_6662_() != HitResult.Type.MISS && !wall.m_82425_().equals(hit.shellBlockPos())
                    && !isPersonalShieldBlock(level, wall.m_82425_())) {
                continue;
            }
            rememberExplosionRippleContact(contacts, new ShieldLookup(key, state),
                    hit.shellBlockPos(), origin);
        }
        for (Map.Entry<NativeHitKey, NativeCharge> entry : NATIVE_CHARGES.entrySet()) {
            NativeCharge charge = entry.getValue();
            // A prior charge joins only if it was made by the same attack, in this dimension,
            // within 4 ticks and with its cell center inside the radius.
            if (entry.getKey().attack().equals(attack)
                    && entry.getKey().shield().dimension().equals(level.m_46472_())
                    && level.m_46467_() - charge.tick <= 4L
                    && charge.cell != null
                    && Vec3.m_82512_(charge.cell).m_82554_(origin) <= radius) {
                rememberExplosionRippleContact(contacts, charge.lookup, charge.cell, origin);
            }
        }
        lastExplosionRippleContacts = contacts.size();
        for (ExplosionRippleContact contact : contacts.values()) {
            // Exposure falls linearly from 1 at the origin to 0 at the radius; with radius 8 and a
            // contact 2 away it is 0.75, and the damage is floor((0.5625+0.75)*0.5*7*8+1) =
            // floor(37.75) = 37.
            double exposure = Math.max(0.0, 1.0 - Math.sqrt(contact.distanceSqr()) / radius);
            float damage = (float) Math.floor(
                    (exposure * exposure + exposure) * 0.5 * 7.0 * radius + 1.0);
            // Each shield is charged once, at its nearest contact cell, however many of its cells
            // were touched.
            nativeShieldContact(level, contact.lookup(), contact.pos(),
                    Vec3.m_82512_(contact.pos()), damage, source, attack);
        }
    }

    private record ExplosionRippleContact(ShieldLookup lookup, BlockPos pos,
            double distanceSqr) {}

    /**
     * Reports whether the cell or any of its 26 neighbours, in a 3x3x3 block, is in the affected
     * set of packed positions.
     */
    private static boolean touchesAffectedCell(LongSet affected, BlockPos cell) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (affected.contains(BlockPos.m_121882_(
                            cell.m_123341_() + dx, cell.m_123342_() + dy,
                            cell.m_123343_() + dz))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static int lastExplosionRippleContactCountForGameTest() {
        return lastExplosionRippleContacts;
    }

    /**
     * Keeps one contact per shield key, the cell with the smallest squared distance to the origin;
     * distances within 1e-7 of each other count as equal and the smaller m_121878_ value wins, so
     * the choice does not depend on iteration order.
     */
    private static void rememberExplosionRippleContact(
            Map<ShieldKey, ExplosionRippleContact> contacts, ShieldLookup lookup,
            BlockPos pos, Vec3 origin) {
        if (lookup == null) {
            return;
        }
        double distance = Vec3.m_82512_(pos).m_82557_(origin);
        ExplosionRippleContact current = contacts.get(lookup.key());
        if (current == null || distance < current.distanceSqr() - 1.0e-7
                || Math.abs(distance - current.distanceSqr()) <= 1.0e-7
                        && pos.m_121878_() < current.pos().m_121878_()) {
            // The stored position is pos.m_7949_(), not the argument itself.
            contacts.put(lookup.key(), new ExplosionRippleContact(
                    lookup, pos.m_7949_(), distance));
        }
    }

    /**
     * LOWEST priority at tick start, so other START handlers run before the snapshots and
     * forecasts are taken.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLevelTickStart(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.START
                || !(event.level instanceof ServerLevel level)) {
            return;
        }
        // Only this dimension's expired charges are pruned, so other dimensions keep their entries
        // until their own tick.
        NATIVE_CHARGES.entrySet().removeIf(e ->
                e.getKey().shield().dimension().equals(level.m_46472_())
                        && level.m_46467_() - e.getValue().tick > 4L);
        // Snapshots are taken before the preflight, so a projectile intercepted by the preflight
        // has its snapshot removed there.
        snapshotVanillaProjectileSweeps(level);
        preflightGenericProjectileSweeps(level);
    }

    /**
     * HIGHEST priority at tick end, so the sweep runs before other END handlers see the moved
     * projectiles.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLevelTickEnd(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END
                || !(event.level instanceof ServerLevel level)) {
            return;
        }
        scanVanillaProjectileSweeps(level, level.m_46467_());
    }

    private static void snapshotVanillaProjectileSweeps(ServerLevel level) {
        ResourceKey<Level> dimension = level.m_46472_();
        // Snapshots from the previous tick are discarded first, so a snapshot never covers more
        // than one tick.
        VANILLA_PROJECTILE_SWEEPS.keySet()
                .removeIf(key -> key.dimension().equals(dimension));
        boolean livingBarrierActive = hasActiveDharmaBarrierAuthority(level);
        // Without barrier authority the living maps for this dimension are emptied, so accepted
        // positions start over when authority comes back.
        if (!livingBarrierActive) {
            DHARMA_ACCEPTED_LIVING_POSITIONS.keySet()
                    .removeIf(key -> key.dimension().equals(dimension));
            DHARMA_PENDING_LIVING_ADMISSIONS.entrySet()
                    .removeIf(entry -> entry.getValue().dimension().equals(dimension));
        }
        boolean projectileBarrierActive = hasArmedDharmaBarrier(level);
        if (!projectileBarrierActive && !livingBarrierActive) {
            return;
        }
        long now = level.m_46467_();
        if (livingBarrierActive) {
            // Stale or conflicting pending admissions are dropped before the entity pass tries to
            // confirm the rest.
            prunePendingDharmaLivingAdmissions(level, now);
        }
        // One pass records both living positions and projectile snapshots for this dimension.
        for (Entity entity : level.m_8583_()) {
            if (livingBarrierActive
                    && entity instanceof LivingEntity living
                    && living.m_6084_() && !living.m_5833_()) {
                // Confirming first lets a pending center recorded at join time take priority over
                // the current center written by the putIfAbsent just below.
                confirmPendingDharmaLivingAdmission(level, living);
                DHARMA_ACCEPTED_LIVING_POSITIONS.putIfAbsent(
                        new ShieldKey(dimension, living.m_20148_()),
                        new LivingMovementSnapshot(living.m_20191_().m_82399_(), now));
            }
            // Snapshots are taken only while a barrier is armed, and only of projectiles that pass
            // the eligibility checks.
            if (projectileBarrierActive && entity instanceof Projectile projectile
                    && eligibleGenericProjectile(projectile)) {
                VANILLA_PROJECTILE_SWEEPS.put(
                        new ProjectileSweepKey(dimension, projectile.m_20148_()),
                        new ProjectileSweepSnapshot(projectile.m_20182_(),
                                projectile.m_20184_(), now));
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof LivingEntity living)) {
            return;
        }
        // An uncancelled join stays pending until the entity is confirmed in the level's entity index.
        if (!event.isCanceled() && living.m_6084_() && !living.m_5833_()
                && hasActiveDharmaBarrierAuthority(level)) {
            Entity indexed = level.m_8791_(living.m_20148_());
            // If a different object already holds this UUID in the level, the candidate is not
            // recorded and its pending entry is removed.
            if (indexed == null || indexed == living) {
                Vec3 candidateCenter = living.m_20191_().m_82399_();
                // A center with a non-finite coordinate is never recorded as pending.
                if (finite(candidateCenter)) {
                    DHARMA_PENDING_LIVING_ADMISSIONS.put(living, new PendingLivingAdmission(
                            level.m_46472_(), living.m_20148_(), candidateCenter,
                            level.m_46467_()));
                }
            } else {
                removePendingDharmaLivingAdmission(level.m_46472_(), living);
            }
        } else {
            removePendingDharmaLivingAdmission(level.m_46472_(), living);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onEntityJoinLevelFinal(EntityJoinLevelEvent event) {
        // Runs at the same priority and also receives cancelled events, so a join cancelled after
        // the first handler ran still has its pending entry removed.
        if (event.isCanceled()
                && event.getLevel() instanceof ServerLevel level
                && event.getEntity() instanceof LivingEntity living) {
            removePendingDharmaLivingAdmission(level.m_46472_(), living);
        }
    }

    /**
     * Performs the living half of the snapshot pass on its own: confirming pending admissions and
     * recording current centers, with no projectile work.
     */
    private static void seedMissingDharmaLivingPositions(ServerLevel level) {
        if (level == null || !hasActiveDharmaBarrierAuthority(level)) {
            return;
        }
        ResourceKey<Level> dimension = level.m_46472_();
        long now = level.m_46467_();
        for (Entity entity : level.m_8583_()) {
            if (entity instanceof LivingEntity living && living.m_6084_() && !living.m_5833_()) {
                confirmPendingDharmaLivingAdmission(level, living);
                DHARMA_ACCEPTED_LIVING_POSITIONS.putIfAbsent(
                        new ShieldKey(dimension, living.m_20148_()),
                        new LivingMovementSnapshot(living.m_20191_().m_82399_(), now));
            }
        }
    }

    private static void confirmPendingDharmaLivingAdmission(
            ServerLevel level, LivingEntity living) {
        // Confirmation needs the level lookup for this UUID to return this exact object; until
        // then the entry stays pending, up to the 200-tick limit.
        if (level == null || living == null
                || level.m_8791_(living.m_20148_()) != living) {
            return;
        }
        PendingLivingAdmission pending = DHARMA_PENDING_LIVING_ADMISSIONS.get(living);
        if (pending == null || !pending.dimension().equals(level.m_46472_())
                || !pending.entityId().equals(living.m_20148_())) {
            return;
        }
        // putIfAbsent means an already accepted position is kept and the pending center is then
        // dropped.
        DHARMA_ACCEPTED_LIVING_POSITIONS.putIfAbsent(
                new ShieldKey(level.m_46472_(), living.m_20148_()),
                new LivingMovementSnapshot(pending.center(), pending.gameTime()));
        DHARMA_PENDING_LIVING_ADMISSIONS.remove(living, pending);
        // Pending entries held by other objects with the same UUID in this dimension are discarded
        // once one object is confirmed.
        DHARMA_PENDING_LIVING_ADMISSIONS.entrySet().removeIf(entry ->
                entry.getKey() != living
                && entry.getValue().dimension().equals(level.m_46472_())
                && entry.getValue().entityId().equals(living.m_20148_()));
    }

    private static void prunePendingDharmaLivingAdmissions(
            ServerLevel level, long currentGameTime) {
        ResourceKey<Level> dimension = level.m_46472_();
        DHARMA_PENDING_LIVING_ADMISSIONS.entrySet().removeIf(entry -> {
            LivingEntity candidate = entry.getKey();
            PendingLivingAdmission pending = entry.getValue();
            if (!pending.dimension().equals(dimension)) {
                return false;
            }
            Entity indexed = level.m_8791_(pending.entityId());
            long age = currentGameTime - pending.gameTime();
            // An entry is dropped when m_213877_ is true, the alive check fails, m_5833_ is true,
            // the UUID belongs to another object, or its age is negative or over 200 ticks.
            return candidate.m_213877_() || !candidate.m_6084_() || candidate.m_5833_()
                    || indexed != null && indexed != candidate
                    || age < 0L || age > 200L;
        });
    }

    private static void removePendingDharmaLivingAdmission(
            ResourceKey<Level> dimension, LivingEntity living) {
        // The removal is conditional on the exact value, so an entry replaced by a concurrent put
        // is not removed.
        PendingLivingAdmission pending = DHARMA_PENDING_LIVING_ADMISSIONS.get(living);
        if (pending != null && pending.dimension().equals(dimension)) {
            DHARMA_PENDING_LIVING_ADMISSIONS.remove(living, pending);
        }
    }

    private static int scanVanillaProjectileSweeps(ServerLevel level, long currentGameTime) {
        ResourceKey<Level> dimension = level.m_46472_();
        // With no armed barrier the dimension's snapshots are cleared and the scan reports zero
        // interceptions.
        if (!hasArmedDharmaBarrier(level)) {
            VANILLA_PROJECTILE_SWEEPS.keySet()
                    .removeIf(key -> key.dimension().equals(dimension));
            return 0;
        }
        int intercepted = 0;
        List<Projectile> projectiles = new ArrayList<>();
        // Candidates are collected into a list before any sweep, because a sweep can move or
        // discard a projectile.
        for (Entity indexed : level.m_8583_()) {
            if (indexed instanceof Projectile projectile && eligibleGenericProjectile(projectile)) {
                projectiles.add(projectile);
            }
        }
        for (Projectile projectile : projectiles) {
            ProjectileSweepKey key = new ProjectileSweepKey(dimension, projectile.m_20148_());
            ProjectileSweepSnapshot snapshot = VANILLA_PROJECTILE_SWEEPS.remove(key);
            // Without a start-of-tick snapshot, for example a projectile spawned during this tick,
            // the sweep starts from the projectile's previous-position fields, using its current
            // velocity and the current time.
            if (snapshot == null) {
                Vec3 previous = new Vec3(projectile.f_19790_, projectile.f_19791_, projectile.f_19792_);
                snapshot = new ProjectileSweepSnapshot(previous, projectile.m_20184_(), currentGameTime);
            }
            Vec3 end = projectile.m_20182_();
            // The sweep is adjudicated only when credibleSameTickTravel accepts the travel from
            // the snapshot to the current position.
            if (credibleSameTickTravel(projectile, snapshot, end, currentGameTime)
                    && adjudicateVanillaProjectileSweep(level, projectile,
                            snapshot.position(), end, null) == VanillaSweepOutcome.BARRIER_INTERCEPTED) {
                intercepted++;
            }
        }
        // Snapshots left over, such as those of projectiles no longer eligible, are dropped so
        // they never carry into a later tick.
        VANILLA_PROJECTILE_SWEEPS.keySet().removeIf(key -> key.dimension().equals(dimension));
        return intercepted;
    }

    private static int preflightGenericProjectileSweeps(ServerLevel level) {
        if (!hasArmedDharmaBarrier(level)) {
            return 0;
        }
        List<Projectile> projectiles = new ArrayList<>();
        for (Entity indexed : level.m_8583_()) {
            if (indexed instanceof Projectile projectile && eligibleGenericProjectile(projectile)) {
                projectiles.add(projectile);
            }
        }
        int intercepted = 0;
        for (Projectile projectile : projectiles) {
            Vec3 start = projectile.m_20182_();
            // Only fuse-due fireworks get a movement here; every other projectile returns null and
            // is skipped.
            Vec3 movement = preDamagePreflightMovement(projectile);
            if (movement == null || !finite(start) || !finite(movement)
                    || movement.m_82556_() <= 1.0e-12) {
                continue;
            }
            // The sweep runs from the current position to the forecast position one step ahead.
            Vec3 end = start.m_82549_(movement);
            if (adjudicateVanillaProjectileSweep(level, projectile, start, end, null)
                    == VanillaSweepOutcome.BARRIER_INTERCEPTED) {
                // The interception is already handled, so the snapshot is removed and the
                // end-of-tick scan falls back to the previous-position fields for this projectile.
                VANILLA_PROJECTILE_SWEEPS.remove(
                        new ProjectileSweepKey(level.m_46472_(), projectile.m_20148_()));
                intercepted++;
            }
        }
        return intercepted;
    }

    private static VanillaSweepOutcome adjudicateVanillaProjectileSweep(ServerLevel level,
            Projectile projectile, Vec3 start, Vec3 end, HitResult terminalHit) {
        // Zero-length sweeps, with a squared length up to 1e-12, and non-finite endpoints are
        // never adjudicated.
        if (!eligibleGenericProjectile(projectile) || !finite(start) || !finite(end)
                || start.m_82557_(end) <= 1.0e-12) {
            return VanillaSweepOutcome.NONE;
        }
        LivingEntity owner = ProjectileCountermeasureRules.resolveLivingOwner(projectile, level);
        SectProtectionDomeHandler.BarrierHit barrier =
                SectProtectionDomeHandler.findProjectileBarrier(level, projectile, start, end, owner,
                        ProjectileCountermeasureRules.countermeasureReach(projectile), start);
        if (barrier == null) {
            return VanillaSweepOutcome.NONE;
        }
        if (terminalContactPrecedesProjectileBarrier(level, projectile, start, end, barrier,
                terminalHit)) {
            return VanillaSweepOutcome.HARD_CONTACT_FIRST;
        }
        // Damage is never below 1, so a projectile estimated at 0 still costs the barrier
        // something.
        float damage = Math.max(1.0F, estimateProjectileDamage(projectile));
        if (!barrier.isPersonalShield()) {
            // If the dome refuses the hit, the projectile is left alone and flies on.
            if (!SectProtectionDomeHandler.consumeProjectileBarrierHit(level, barrier, damage)) {
                return VanillaSweepOutcome.NONE;
            }
            // Neutralize a fuse-due firework first, then discard the projectile at the barrier contact.
            neutralizeFuseDueFireworkBeforeBarrierDiscard(projectile);
            projectile.m_146884_(barrier.hitPos());
            projectile.m_146870_();
            return VanillaSweepOutcome.BARRIER_INTERCEPTED;
        }
        // A terminal hit, or a recent native charge by this projectile on this shield, means the
        // contact was already handled; never charge it a second time.
        PersonalBarrierHit personal = barrier.personalShieldHit();
        if (terminalHit != null) {
            return VanillaSweepOutcome.NONE;
        }
        // The key uses the projectile's UUID as the attack, matching how native charges from
        // projectiles are keyed.
        NativeCharge previous = NATIVE_CHARGES.get(new NativeHitKey(new ShieldKey(
                level.m_46472_(), personal.shieldOwnerId()), projectile.m_20148_()));
        if (previous != null && level.m_46467_() - previous.tick <= 4L) {
            return VanillaSweepOutcome.NONE;
        }
        BlockPos cell = personal.shellBlockPos();
        if (cell == null) {
            return VanillaSweepOutcome.NONE;
        }
        // The face comes from the start-minus-end vector, pointing back toward where the
        // projectile came from.
        Vec3 normal = start.m_82546_(end);
        Direction face = Direction.m_122372_(
                (float) normal.f_82479_, (float) normal.f_82480_, (float) normal.f_82481_);
        BlockHitResult nativeHit = new BlockHitResult(personal.hitPos(), face, cell, false);
        // The Forge impact event is fired first; if a listener cancels it, no impact is delivered
        // and the projectile is left as it is.
        if (ForgeEventFactory.onProjectileImpact(projectile, nativeHit)) {
            return VanillaSweepOutcome.NONE;
        }
        // Move the projectile to the exact contact point before delivering the native impact.
        projectile.m_146884_(start.m_165921_(end, Math.max(0.0, Math.min(1.0, personal.fraction()))));
        PersonalShieldNativeImpact.deliver(projectile, nativeHit);
        return VanillaSweepOutcome.BARRIER_INTERCEPTED;
    }

    /**
     * All checks must pass: present, not removed, alive, accepted by
     * usesGenericPhysicalShieldSweep, able to update, and not stopped by TimeStasisHandler.
     */
    private static boolean eligibleGenericProjectile(Projectile projectile) {
        return projectile != null && !projectile.m_213877_() && projectile.m_6084_()
                && usesGenericPhysicalShieldSweep(projectile)
                && projectile.canUpdate()
                && !TimeStasisHandler.isEntityStopped(projectile);
    }

    private static Vec3 preDamagePreflightMovement(Projectile projectile) {
        // Only a firework whose fuse is due this tick gets a forecast movement.
        if (projectile instanceof FireworkRocketEntity firework
                && fireworkFuseDueThisTick(firework)) {
            Entity owner = firework.m_19749_();
            if (!firework.m_37079_() && owner instanceof LivingEntity living
                    && living.m_21255_() && firework.m_20280_(living) <= 4.0D) {
                return null; // No forecast for a rocket close to its gliding owner.
            }
            Vec3 movement = firework.m_20184_();
            // When m_37079_ reports true the current velocity is used unchanged as the forecast.
            if (firework.m_37079_()) {
                return movement;
            }
            // The horizontal parts are scaled by 1.15, or by 1.0 when f_19862_ is set, and 0.04 is
            // added to Y; for example (0.1, 0.2, 0.1) becomes (0.115, 0.24, 0.115).
            double horizontalAcceleration = firework.f_19862_ ? 1.0D : 1.15D;
            return movement.m_82542_(horizontalAcceleration, 1.0D, horizontalAcceleration)
                    .m_82520_(0.0D, 0.04D, 0.0D);
        }
        return null;
    }

    /**
     * Writes the rocket's state into a fresh tag and reports the fuse as due once its Life value
     * has reached its LifeTime value.
     */
    private static boolean fireworkFuseDueThisTick(FireworkRocketEntity firework) {
        CompoundTag state = firework.m_20240_(new CompoundTag());
        return state.m_128451_("Life") >= state.m_128451_("LifeTime");
    }

}
