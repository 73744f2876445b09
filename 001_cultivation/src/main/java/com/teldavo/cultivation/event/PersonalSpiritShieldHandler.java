/*
 * Keeps one absorption pool per entity and dimension in SHIELDS, paid for with qi, for server
 * players who have the spell enabled and for WanderingCultivatorEntity NPCs that know it. The
 * Forge attack, hurt and projectile-impact handlers pay a trigger cost, top the pool up and
 * subtract the blocked damage. The living-tick handler charges upkeep, rebuilds the barrier block
 * shell through updatePersonalBarrierBlocks and sends status packets. Barrier blocks can be held
 * by several shields at once, and the public queries let other code decide what may pass a block
 * and charge the right shield for hits on it. Death, leaving a level, logout, dimension change and
 * a periodic server-tick sweep remove entries. A separate lethal-save path grants a large pool
 * once per cooldown when the damage amount reaches the target's m_21223_ value.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.BuddhaFireLotusEntity;
import com.teldavo.cultivation.entity.GreatFireballEntity;
import com.teldavo.cultivation.entity.HeavenPiercingConeEntity;
import com.teldavo.cultivation.entity.IceSwordProjectileEntity;
import com.teldavo.cultivation.entity.MeteorEntity;
import com.teldavo.cultivation.entity.PalmThunderOrbEntity;
import com.teldavo.cultivation.entity.SkySplittingSwordAuraEntity;
import com.teldavo.cultivation.entity.StoneBulletEntity;
import com.teldavo.cultivation.entity.SwordAuraEntity;
import com.teldavo.cultivation.entity.SwordProjectileEntity;
import com.teldavo.cultivation.entity.TeldavoFireballEntity;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.PersonalSpiritShieldStatusPacket;
import com.teldavo.cultivation.registry.ModBlocks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Fireball;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

import org.joml.Vector3f;

/**
 * Personal spirit shield: a qi-funded damage absorption pool, shown as a shell of
 * physical barrier blocks around its owner.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class PersonalSpiritShieldHandler {
    /**
     * Qi paid on every trigger or barrier hit when the owner can afford it; at SHIELD_PER_QI it
     * buys SHIELD_PER_PAYMENT = 10.0 * 100 = 1000 shield points, capped at the maximum.
     */
    private static final long TRIGGER_QI_COST = 100L;
    /**
     * Qi charged by tryLethalSave; it grants 3000 * 10 = 30000 shield before the cap is applied.
     */
    private static final long LETHAL_SAVE_QI_COST = 3000L;
    /**
     * Ticks after a lethal save before another one can happen, tracked per UUID in
     * LETHAL_SAVE_READY.
     */
    private static final int LETHAL_SAVE_COOLDOWN_TICKS = 1200;
    /**
     * Qi charged for each upkeep step of UPKEEP_INTERVAL_TICKS while the pool is below its
     * maximum; each step adds 100 * 10 = 1000 shield.
     */
    private static final long UPKEEP_QI_PER_SECOND = TRIGGER_QI_COST;
    /**
     * Shield points per qi. maximumShieldValue caps the pool at the owner's maximum qi count
     * itself, so the cap is in qi units while payments buy ten points per qi.
     */
    private static final double SHIELD_PER_QI = 10.0;
    private static final double SHIELD_PER_PAYMENT =
            SHIELD_PER_QI * TRIGGER_QI_COST;
    private static final int UPKEEP_INTERVAL_TICKS = 20;
    /**
     * Reach of the melee shockwave from the owner's position; candidates that fall inside the
     * search box but farther than this are skipped.
     */
    private static final double MELEE_SHOCKWAVE_RADIUS = 4.5;
    private static final double MELEE_SHOCKWAVE_BASE_STRENGTH = 0.75;
    /**
     * The server-tick sweep and the cooldown pruning run when the server counter is a multiple of
     * this.
     */
    private static final int CLEANUP_INTERVAL_TICKS = 40;
    private static final int BARRIER_BLOCK_FLAGS = 2;
    /**
     * Added to the m_20205_-based part of the shell radius in computePersonalBarrierBlocks.
     */
    private static final double BARRIER_EXTRA_RADIUS = 2.0;
    /**
     * A block belongs to the shell when its center lies within this distance of the shell radius,
     * which gives a band about 1.44 wide.
     */
    private static final double BARRIER_SHELL_HALF_THICKNESS = 0.72;
    /**
     * Lower bound on the shell radius, used for narrow owners.
     */
    private static final double BARRIER_MIN_SURFACE_RADIUS = 3.95;
    /**
     * Upper bound on ripples per melee hit; non-melee hits emit one.
     */
    private static final int BARRIER_MAX_RIPPLES = 8;
    /**
     * Heartbeat period for resending an unchanged status. A change of at least
     * STATUS_SYNC_MIN_DELTA, or a forced call, sends at once.
     */
    private static final int STATUS_SYNC_INTERVAL_TICKS = 5;
    private static final int DIFU_REAPER_STATUS_SYNC_INTERVAL_TICKS = 10;
    private static final double STATUS_SYNC_MIN_DELTA = 0.5;
    private static final DustParticleOptions WHITE_DUST = new DustParticleOptions(
            new Vector3f(0.96F, 0.98F, 1.0F), 1.35F);
    /**
     * Live shields keyed by dimension and entity UUID. An entry is created only by a trigger, a
     * lethal save, a direct-hit intercept or a GameTest claim, and it is shared by every event
     * handler and static query.
     */
    private static final Map<ShieldKey, ShieldState> SHIELDS =
            new ConcurrentHashMap<>();
    /**
     * Maps a UUID to the tick from which the next lethal save is allowed. It is not keyed by
     * dimension, so the cooldown follows the entity across dimensions.
     */
    private static final Map<UUID, Long> LETHAL_SAVE_READY =
            new ConcurrentHashMap<>();
    /**
     * Minimum applied to target.f_19802_ after a lethal save.
     */
    private static final int LETHAL_SAVE_INVULNERABLE_TICKS = 20;

    /**
     * Result of findPersonalBarrier: whose shield was crossed, and the point on the segment where
     * it was first met.
     */
    public record PersonalBarrierHit(UUID shieldOwnerId, Vec3 hitPos) {}

    /**
     * COMMITTED means obsolete blocks were released, DEFERRED means they were kept because the new
     * shell was not placed yet, and REMOVED is published by removeShield.
     */
    public enum BarrierUpdateOutcome { STABLE, COMMITTED, DEFERRED, REMOVED }

    /**
     * Outcome of cleanupUnindexedOwner, also returned by simulateOwnerIndexMissForGameTest.
     */
    public enum OwnerLookupCleanupResult { RETAINED_RECENT, REMOVED_STALE, NO_SHIELD }

    /**
     * Receives every BarrierUpdateResult published for one shield, until removeShield clears the
     * listener list after sending the REMOVED result.
     */
    @FunctionalInterface
    public interface BarrierUpdateListener {
        void onBarrierUpdated(BarrierUpdateResult result);
    }

    /**
     * Snapshot of one barrier update: the previous, desired and active block sets, plus the blocks
     * this pass claimed and released, tagged with a per-shield revision that rises by one for each
     * published result.
     */
    public record BarrierUpdateResult(
            UUID shieldOwnerId,
            long revision,
            BarrierUpdateOutcome outcome,
            Vec3 targetCenter,
            Set<BlockPos> previousBlocks,
            Set<BlockPos> desiredBlocks,
            Set<BlockPos> activeBlocks,
            Set<BlockPos> claimedBlocks,
            Set<BlockPos> releasedBlocks) {
        /**
         * Copies each set so that later changes to the shield's live placedBarrierBlocks can't
         * alter a published result; a null set becomes an empty one.
         */
        public BarrierUpdateResult {
            previousBlocks = immutableBlockSet(previousBlocks);
            desiredBlocks = immutableBlockSet(desiredBlocks);
            activeBlocks = immutableBlockSet(activeBlocks);
            claimedBlocks = immutableBlockSet(claimedBlocks);
            releasedBlocks = immutableBlockSet(releasedBlocks);
        }
    }

    private PersonalSpiritShieldHandler() {}

    /**
     * Whether the target still has shield left or can afford to trigger one.
     */
    public static boolean canInterceptDirectHit(LivingEntity target) {
        // Rejects null targets, targets whose level has f_46443_ set, and targets failing m_6084_,
        // all before any map lookup.
        if (target == null || target.m_9236_().f_46443_ || !target.m_6084_()) return false;
        if (!hasPersonalShieldEnabled(target)) return false;
        ShieldState state = SHIELDS.get(key(target));
        double maximum = maximumShieldValue(target);
        // Stored shield counts only up to the current maximum. With none left, an intercept still
        // works when the maximum is positive and a trigger payment is affordable. Example: shield
        // 0, maximum 5000 and qi 150 give true.
        double available = state == null ? 0.0 : Math.min(state.shieldValue, maximum);
        return available > 0.0 || maximum > 0.0 && canSpendQi(target, TRIGGER_QI_COST);
    }

    /**
     * Absorbs a direct spell hit at the given point with the target's shield.
     */
    public static boolean interceptDirectSpellHit(LivingEntity target, Vec3 hitPos,
            float damageEquivalent) {
        // damageEquivalent must be positive and hitPos non-null. canInterceptDirectHit also runs
        // the enable check, so a state is only created for a target that could absorb.
        if (target == null || !(target.m_9236_() instanceof ServerLevel level)
                || hitPos == null || damageEquivalent <= 0.0F || !canInterceptDirectHit(target)) {
            return false;
        }
        ShieldKey shieldKey = key(target);
        // An empty state is created when none exists, so consumePersonalBarrierHit can pay the
        // trigger cost into it. That call returns true on every path it reaches, so true here does
        // not mean the whole damage was absorbed.
        ShieldState state = SHIELDS.computeIfAbsent(shieldKey, ignored -> new ShieldState());
        return consumePersonalBarrierHit(level, new ShieldLookup(shieldKey, state),
                hitPos, damageEquivalent, false);
    }

    /**
     * Runs at HIGHEST priority and cancels the attack only when the shield, after a possible
     * trigger payment, covers the whole scaled amount. Otherwise the pool is left alone and
     * onLivingHurt absorbs what it can later.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingAttack(LivingAttackEvent event) {
        if (event.isCanceled()) return;
        LivingEntity target = event.getEntity();
        if (!(target.m_9236_() instanceof ServerLevel level)) return;
        DamageSource source = event.getSource();
        if (!isBlockableAttack(target, source)) return;
        // The amount is scaled by ProjectileReflectionSupport.scaleGenericDamage for the direct
        // entity before the coverage test.
        float incoming = ProjectileReflectionSupport.scaleGenericDamage(source.m_7640_(), event.getAmount());
        if (incoming <= 0.0F) return;

        Vec3 normal = incomingNormal(target, source);
        boolean melee = isMeleeAttack(source);
        // Checked before triggerAndAbsorb so that no qi is spent on an attack that can't be fully
        // blocked.
        if (!canCoverAfterTrigger(target, incoming)) return;
        float absorbed = triggerAndAbsorb(target, incoming, normal, melee, false);
        // The 0.0001 slack keeps float rounding from letting an exactly covered hit through.
        if (absorbed + 0.0001f < incoming) return;

        // On a full block the projectile is discarded, a WanderingCultivatorEntity target
        // remembers its attacker, and the block sound plays.
        event.setCanceled(true);
        discardBlockedProjectile(source);
        notifyNpcAttacker(target, source);
        playBlockSound(level, target, melee);
    }

    /**
     * Partial-absorption path. triggerAndAbsorb runs with allowPartial true, so a shield smaller
     * than the hit absorbs what it has and the event amount is lowered to the rest. Example:
     * incoming 1500, shield 200 and qi for one payment give 1200 absorbed and 300 passed on.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingHurt(LivingHurtEvent event) {
        if (event.isCanceled()) return;
        LivingEntity target = event.getEntity();
        if (!(target.m_9236_() instanceof ServerLevel level)) return;
        DamageSource source = event.getSource();
        if (!isBlockableAttack(target, source)) return;
        // The amount comes from ProjectileReflectionSupport.preparePersonalShieldDamage, which
        // receives the whole event.
        float incoming = ProjectileReflectionSupport.preparePersonalShieldDamage(event);
        if (incoming <= 0.0F) return;

        Vec3 normal = incomingNormal(target, source);
        boolean melee = isMeleeAttack(source);
        float absorbed = triggerAndAbsorb(target, incoming, normal, melee, true);
        if (absorbed <= 0.0F) return;

        float remaining = Math.max(0.0F, incoming - absorbed);
        // A remainder of 0.0001 or less counts as fully blocked, so the event is canceled rather
        // than set to a tiny amount.
        if (remaining <= 0.0001f) {
            event.setCanceled(true);
            discardBlockedProjectile(source);
            notifyNpcAttacker(target, source);
        } else {
            event.setAmount(remaining);
        }
        playBlockSound(level, target, melee);
    }

    /**
     * Blocks a projectile before it hits a living target, using estimateProjectileDamage as the
     * amount. Non-server levels, non-entity hits, targets failing m_6084_ and the projectile's own
     * m_19749_ entity are ignored.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onProjectileImpact(ProjectileImpactEvent event) {
        if (event.isCanceled()) return;
        Projectile projectile = event.getProjectile();
        if (!(projectile.m_9236_() instanceof ServerLevel level)
                || !(event.getRayTraceResult() instanceof EntityHitResult entityHit)
                || !(entityHit.m_82443_() instanceof LivingEntity target)
                || !target.m_6084_() || target == projectile.m_19749_()) {
            return;
        }
        if (!hasPersonalShieldEnabled(target)) return;

        float damageEstimate = estimateProjectileDamage(projectile);
        if (damageEstimate <= 0.0F) return;
        // Only a fully covered estimate is blocked here. Otherwise the impact goes ahead, and the
        // damage it causes passes through the attack and hurt handlers.
        if (!canCoverAfterTrigger(target, damageEstimate)) return;

        // The normal points from the target's centerOf to the projectile's point at half its
        // m_20206_ on the y axis, and falls back to m_20154_ when it is too short.
        Vec3 normal = projectile.m_20182_()
                .m_82520_(0.0D, projectile.m_20206_() * 0.5D, 0.0D)
                .m_82546_(centerOf(target));
        float absorbed = triggerAndAbsorb(target, damageEstimate,
                safeNormal(normal, target.m_20154_()), false, false);
        if (absorbed + 0.0001f < damageEstimate) return;

        Entity projectileOwner = projectile.m_19749_();
        event.setCanceled(true);
        // The owner is read before m_146870_ is called. Only Difu Reaper targets remember it here,
        // whereas the attack and hurt paths notify any WanderingCultivatorEntity.
        notifyDifuReaperProjectileAttacker(target, projectileOwner);
        projectile.m_146870_();
        playBlockSound(level, target, false);
    }

    /**
     * Per-tick upkeep for entities that already have a state; entities without one cost nothing.
     * The shield ends when the owner fails m_6084_, loses the spell, has no maximum or holds no
     * shield.
     */
    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        if (!(entity.m_9236_() instanceof ServerLevel level)) return;
        ShieldKey key = key(entity);
        ShieldState state = SHIELDS.get(key);
        if (state == null) return;

        if (!entity.m_6084_() || !hasPersonalShieldEnabled(entity)) {
            removeShield(level, key, state);
            return;
        }

        double maximum = maximumShieldValue(entity);
        // clamped is true when the maximum fell below the stored value, and it forces the status
        // sync below.
        boolean clamped = clampShieldValue(entity, state);
        if (maximum <= 0.0 || state.shieldValue <= 0.0) {
            removeShield(level, key, state);
            return;
        }

        long now = level.m_46467_();
        // Marks the owner as seen, so the sweep's 40-tick grace period for unindexed owners counts
        // from here.
        state.lastOwnerObservedTick = now;
        // A lastUpkeepTick of zero or less means it was never set.
        if (state.lastUpkeepTick <= 0L) state.lastUpkeepTick = now;
        // Catches up missed intervals in steps of UPKEEP_INTERVAL_TICKS. Example: lastUpkeepTick
        // 1000 and now 1050 run two steps, each charging 100 qi and adding 1000 shield while below
        // maximum, and leave lastUpkeepTick at 1040. A full pool still advances the tick without
        // charging; a failed payment removes the shield.
        while (now - state.lastUpkeepTick >= UPKEEP_INTERVAL_TICKS) {
            state.lastUpkeepTick += UPKEEP_INTERVAL_TICKS;
            if (state.shieldValue >= maximum) continue;
            if (!spendQi(entity, UPKEEP_QI_PER_SECOND)) {
                removeShield(level, key, state);
                return;
            }
            addShieldValue(entity, state, UPKEEP_QI_PER_SECOND * SHIELD_PER_QI);
        }
        // Rebuilds the barrier shell around the current position every tick, then sends a status
        // packet subject to the heartbeat.
        updatePersonalBarrierBlocks(level, key, entity, state);
        syncShieldStatus(level, entity, state, clamped);
    }

    /**
     * Runs at HIGH priority on the damage event. Only amounts that reach the target's m_21223_
     * value are tried for a lethal save, which cancels the event when it succeeds.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLivingDamage(LivingDamageEvent event) {
        if (event.isCanceled()) return;
        LivingEntity target = event.getEntity();
        DamageSource source = event.getSource();
        if (!isBlockableAttack(target, source)) return;
        if (event.getAmount() < target.m_21223_()) return;
        if (!tryLethalSave(target, source)) return;
        event.setCanceled(true);
    }

    /**
     * Grants an emergency pool only when the owner holds no positive shield, the cooldown allows
     * it and LETHAL_SAVE_QI_COST can be paid.
     */
    private static boolean tryLethalSave(LivingEntity target, DamageSource source) {
        if (!(target.m_9236_() instanceof ServerLevel level)) return false;
        if (!hasPersonalShieldEnabled(target)) return false;
        ShieldKey key = key(target);
        ShieldState existing = SHIELDS.get(key);
        if (existing != null && existing.shieldValue > 0.0) return false;
        long now = level.m_46467_();
        Long readyAt = LETHAL_SAVE_READY.get(target.m_20148_());
        // A save is refused only while now is before readyAt and readyAt lies at most one cooldown
        // ahead. Example: a save at tick 5000 sets readyAt to 6200, so it is refused at 6100 and
        // allowed at 6200. A readyAt more than 1200 ahead, which needs now to be smaller than at
        // the save, counts as ready.
        if (readyAt != null && now < readyAt
                && readyAt - now <= LETHAL_SAVE_COOLDOWN_TICKS) return false;
        if (!spendQi(target, LETHAL_SAVE_QI_COST)) return false;

        // The cooldown starts only after the qi has actually been paid.
        LETHAL_SAVE_READY.put(target.m_20148_(),
                now + LETHAL_SAVE_COOLDOWN_TICKS);
        target.f_19802_ = Math.max(target.f_19802_,
                LETHAL_SAVE_INVULNERABLE_TICKS);
        ShieldState state = SHIELDS.computeIfAbsent(key, ignored -> new ShieldState());
        // Adds 30000 shield capped at maximumShieldValue, so an owner with less maximum qi gets
        // less.
        addShieldValue(target, state, LETHAL_SAVE_QI_COST * SHIELD_PER_QI);
        state.normal = safeNormal(incomingNormal(target, source), target.m_20154_());
        // Resets the upkeep, touch and observed ticks to now, so upkeep doesn't charge for past
        // intervals and the sweep keeps the new state.
        state.lastUpkeepTick = now;
        state.lastTouchedTick = now;
        state.lastOwnerObservedTick = now;
        updatePersonalBarrierBlocks(level, key, target, state);
        // A forced sync, so clients see the new pool at once.
        syncShieldStatus(level, target, state, true);
        announceLethalSave(level, target);
        return true;
    }

    /**
     * Particles and two sounds at the owner. A ServerPlayer also gets the translated lethal_save
     * message with the qi cost, with true as the second argument to m_5661_.
     */
    private static void announceLethalSave(ServerLevel level, LivingEntity target) {
        Vec3 center = centerOf(target);
        level.m_8767_(WHITE_DUST, center.f_82479_, center.f_82480_, center.f_82481_,
                80, 0.7, 0.9, 0.7, 0.04);
        level.m_8767_(ParticleTypes.f_123810_, center.f_82479_, center.f_82480_,
                center.f_82481_, 24, 0.35, 0.6, 0.35, 0.08);
        level.m_5594_(null, target.m_20183_(), SoundEvents.f_12513_,
                SoundSource.PLAYERS, 0.85F, 1.35F);
        level.m_5594_(null, target.m_20183_(), SoundEvents.f_11736_,
                SoundSource.PLAYERS, 0.55F, 1.6F);
        if (target instanceof ServerPlayer player) {
            player.m_5661_(Component.m_237110_(
                            "message.teldavo_cultivation.personal_spirit_shield.lethal_save",
                            LETHAL_SAVE_QI_COST),
                    true);
        }
    }

    /**
     * Death, leaving a level and logout each drop the entry for the entity's current dimension
     * through removeShield.
     */
    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        if (!(event.getEntity().m_9236_() instanceof ServerLevel level)) return;
        ShieldKey key = key(event.getEntity());
        ShieldState state = SHIELDS.get(key);
        if (state != null) removeShield(level, key, state);
    }

    /**
     * Only a LivingEntity can have a key, so other entities leaving are ignored.
     */
    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof LivingEntity living)) return;
        ShieldKey key = key(living);
        ShieldState state = SHIELDS.get(key);
        if (state != null) removeShield(level, key, state);
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity().m_9236_() instanceof ServerLevel level)) return;
        ShieldKey key = key(event.getEntity());
        ShieldState state = SHIELDS.get(key);
        if (state != null) removeShield(level, key, state);
    }

    /**
     * The key and the ServerLevel both come from event.getFrom(), so the entry and its barrier
     * blocks in the dimension being left are removed there.
     */
    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity().m_20194_() == null) return;
        ServerLevel oldLevel = event.getEntity().m_20194_().m_129880_(event.getFrom());
        if (oldLevel == null) return;
        ShieldKey key = new ShieldKey(event.getFrom(), event.getEntity().m_20148_());
        ShieldState state = SHIELDS.get(key);
        if (state != null) removeShield(oldLevel, key, state);
    }

    /**
     * Every CLEANUP_INTERVAL_TICKS at END phase, prunes lethal-save cooldowns against the tick of
     * m_129783_'s level, then walks SHIELDS with its iterator. ConcurrentHashMap allows this while
     * removeShield removes entries.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (event.getServer().m_129921_() % CLEANUP_INTERVAL_TICKS != 0) return;
        pruneExpiredLethalSaveCooldowns(event.getServer().m_129783_().m_46467_());
        Iterator<Map.Entry<ShieldKey, ShieldState>> it = SHIELDS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<ShieldKey, ShieldState> entry = it.next();
            ServerLevel level = event.getServer().m_129880_(entry.getKey().dimension());
            // When a dimension has no ServerLevel, its entry is dropped directly, without touching
            // blocks or notifying listeners.
            if (level == null) {
                it.remove();
                continue;
            }
            ShieldState state = entry.getValue();
            Entity owner = level.m_8791_(entry.getKey().entityId());
            // When the owner is not found by UUID, a GameTest lease keeps the entry; otherwise
            // cleanupUnindexedOwner keeps it only if the owner was seen within 40 ticks.
            if (owner == null) {
                if (!state.gameTestOwnerLease) {
                    cleanupUnindexedOwner(level, entry.getKey(), state, level.m_46467_());
                }
                continue;
            }
            // A found owner with m_213877_ true is removed; any other has its observed tick
            // refreshed.
            if (owner.m_213877_()) {
                removeShield(level, entry.getKey(), state);
            } else {
                state.lastOwnerObservedTick = level.m_46467_();
            }
        }
    }

    /**
     * Shared absorb step for the event handlers. It clamps the stored value, pays TRIGGER_QI_COST
     * whenever affordable (adding 1000 up to the maximum), aims the shield at the incoming normal,
     * rebuilds the shell and subtracts what it absorbs. Returns the amount absorbed, or 0 when
     * nothing could be.
     */
    private static float triggerAndAbsorb(LivingEntity target, float incoming, Vec3 normal,
                                          boolean melee, boolean allowPartial) {
        if (incoming <= 0.0F || !hasPersonalShieldEnabled(target)) return 0.0F;
        // In full-cover mode coverage is checked again before any qi is spent.
        if (!allowPartial && !canCoverAfterTrigger(target, incoming)) return 0.0F;

        ShieldKey key = key(target);
        ShieldState state = SHIELDS.computeIfAbsent(key, ignored -> new ShieldState());
        clampShieldValue(target, state);
        // Payment happens even when the stored shield already covers the hit. Example: with shield
        // 4500 and maximum 5000, 100 qi buys 1000 but the cap keeps only 500.
        boolean paid = spendQi(target, TRIGGER_QI_COST);
        if (paid) addShieldValue(target, state, SHIELD_PER_PAYMENT);
        else if (state.shieldValue <= 0.0) {
            if (target.m_9236_() instanceof ServerLevel level) removeShield(level, key, state);
            else SHIELDS.remove(key);
            return 0.0F;
        }
        state.normal = safeNormal(normal, target.m_20154_());
        if (target.m_9236_() instanceof ServerLevel ownerLevel) {
            long now = ownerLevel.m_46467_();
            if (state.lastUpkeepTick <= 0L) state.lastUpkeepTick = now;
            state.lastTouchedTick = now;
            state.lastOwnerObservedTick = now;
            updatePersonalBarrierBlocks(ownerLevel, key, target, state);
        }

        // Absorption is capped by the pool. Example: incoming 1500 against a pool of 1200 absorbs
        // 1200 and leaves the pool at 0, which removes the shield below.
        float absorbed = (float) Math.min(incoming, state.shieldValue);
        if (absorbed <= 0.0F) {
            if (target.m_9236_() instanceof ServerLevel level) removeShield(level, key, state);
            else SHIELDS.remove(key);
            return 0.0F;
        }
        state.shieldValue = Math.max(0.0, state.shieldValue - absorbed);
        if (target.m_9236_() instanceof ServerLevel level) {
            syncShieldStatus(level, target, state, true);
            // Ripples come from the first placed barrier blocks: up to BARRIER_MAX_RIPPLES for
            // melee and one otherwise.
            spawnPersonalBarrierRipples(level, state, melee);
        }
        spawnImpactParticles(target, state.normal, absorbed, melee);
        if (melee) applyMeleeShockwave(target);
        if (state.shieldValue <= 0.0) {
            if (target.m_9236_() instanceof ServerLevel level) removeShield(level, key, state);
            else SHIELDS.remove(key);
        }
        return absorbed;
    }

    /**
     * Moves the shell toward the blocks computePersonalBarrierBlocks wants. A desired block
     * already held is kept when it is still the barrier or m_46749_ is false; the rest are claimed
     * anew. Obsolete blocks are released only when the update is not deferred. Returns the
     * published result, or the last one when nothing changed.
     */
    private static BarrierUpdateResult updatePersonalBarrierBlocks(ServerLevel level,
            ShieldKey key, LivingEntity target, ShieldState state) {
        // Difu Reaper NPCs keep a pool but no physical blocks, and any blocks they hold are
        // released.
        if (!usesPhysicalBarrierBlocks(target)) {
            return suppressPhysicalBarrierBlocks(level, key, target, state);
        }
        Set<BlockPos> desired = computePersonalBarrierBlocks(target);
        Set<BlockPos> previous = new LinkedHashSet<>(state.placedBarrierBlocks);
        Set<BlockPos> claimed = new LinkedHashSet<>();
        for (BlockPos pos : desired) {
            if (state.placedBarrierBlocks.contains(pos)
                    && (!level.m_46749_(pos)
                    || level.m_8055_(pos).m_60713_(ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get()))) {
                continue;
            }
            // A held position whose block is no longer the barrier leaves the set before the
            // reclaim attempt, so a failed claim leaves it unheld.
            state.placedBarrierBlocks.remove(pos);
            if (claimPersonalBarrierBlock(level, key, state, pos)) {
                claimed.add(pos.m_7949_());
            }
        }
        Set<BlockPos> committedDesired = new LinkedHashSet<>(state.placedBarrierBlocks);
        committedDesired.retainAll(desired);
        Set<BlockPos> obsolete = new LinkedHashSet<>(previous);
        obsolete.removeAll(desired);
        // With no previous blocks, the update is deferred when no desired block is held yet. With
        // previous blocks, it is deferred when some are obsolete but this pass claimed none.
        // Example: the owner moves and none of the new positions can be placed, so the old shell
        // stays instead of vanishing with nothing to replace it.
        boolean deferred = previous.isEmpty()
                ? committedDesired.isEmpty()
                : !obsolete.isEmpty() && claimed.isEmpty();
        Set<BlockPos> released = new LinkedHashSet<>();
        if (!deferred) {
            for (BlockPos oldPos : previous) {
                if (!desired.contains(oldPos)) {
                    releasePersonalBarrierBlock(level, key, state, oldPos);
                    released.add(oldPos.m_7949_());
                }
            }
        }
        Set<BlockPos> active = new LinkedHashSet<>(state.placedBarrierBlocks);
        // mutated also catches desired blocks dropped at the removal above and not reclaimed,
        // because active then differs from previous.
        boolean mutated = !active.equals(previous) || !claimed.isEmpty() || !released.isEmpty();
        // With no change and no deferral there is no new revision and no listener call.
        if (!deferred && !mutated) return state.lastBarrierUpdate;

        Vec3 targetCenter = centerOf(target);
        BarrierUpdateResult last = state.lastBarrierUpdate;
        // Repeating the same deferral at the same center (within 1.0E-8 by m_82557_) with the same
        // desired and active sets returns the earlier result, so a stuck shell doesn't raise the
        // revision every tick.
        if (deferred && last != null && last.outcome() == BarrierUpdateOutcome.DEFERRED
                && last.targetCenter().m_82557_(targetCenter) <= 1.0E-8
                && last.desiredBlocks().equals(desired)
                && last.activeBlocks().equals(active)) {
            return last;
        }
        BarrierUpdateOutcome outcome = deferred
                ? BarrierUpdateOutcome.DEFERRED : BarrierUpdateOutcome.COMMITTED;
        // barrierRevision is raised only when a result is published.
        BarrierUpdateResult result = new BarrierUpdateResult(key.entityId(),
                ++state.barrierRevision, outcome, targetCenter, previous, desired,
                active, claimed, released);
        publishBarrierUpdate(state, result);
        return result;
    }

    /**
     * Releases every held block and publishes a COMMITTED result with empty desired and active
     * sets; returns the last result when nothing is held.
     */
    private static BarrierUpdateResult suppressPhysicalBarrierBlocks(ServerLevel level,
            ShieldKey key, LivingEntity target, ShieldState state) {
        if (state.placedBarrierBlocks.isEmpty()) return state.lastBarrierUpdate;
        Set<BlockPos> previous = new LinkedHashSet<>(state.placedBarrierBlocks);
        for (BlockPos pos : previous) {
            releasePersonalBarrierBlock(level, key, state, pos);
        }
        BarrierUpdateResult result = new BarrierUpdateResult(key.entityId(),
                ++state.barrierRevision, BarrierUpdateOutcome.COMMITTED,
                centerOf(target), previous, Set.of(), Set.of(), Set.of(), previous);
        publishBarrierUpdate(state, result);
        return result;
    }

    /**
     * Only Difu Reaper NPCs go without physical barrier blocks.
     */
    private static boolean usesPhysicalBarrierBlocks(LivingEntity target) {
        return !(target instanceof WanderingCultivatorEntity npc && npc.isDifuReaper());
    }

    /**
     * Collects the positions whose block centers lie in a band of half-width
     * BARRIER_SHELL_HALF_THICKNESS around a sphere at centerOf(target), skipping blocks that
     * intersect the protectedBody box. Example: m_20205_ 0.6 gives radius max(3.95, 0.69 + 1.35 +
     * 2.0) = 4.04 and range ceil(4.04 + 0.72 + 0.5) = 6, so centers at distance 3.32 to 4.76 are
     * kept.
     */
    private static Set<BlockPos> computePersonalBarrierBlocks(LivingEntity target) {
        Vec3 center = centerOf(target);
        double radius = Math.max(BARRIER_MIN_SURFACE_RADIUS,
                target.m_20205_() * 1.15 + 1.35 + BARRIER_EXTRA_RADIUS);
        // range bounds the cube scan around origin; the added 0.5 allows for block centers lying
        // up to half a block from the exact center.
        int range = (int) Math.ceil(radius + BARRIER_SHELL_HALF_THICKNESS + 0.5);
        BlockPos origin = BlockPos.m_274446_(center);
        AABB protectedBody = target.m_20191_().m_82400_(0.25);
        // A LinkedHashSet keeps scan order, so later set operations and published results list
        // blocks in a stable order.
        Set<BlockPos> positions = new LinkedHashSet<>();
        for (int dx = -range; dx <= range; dx++) {
            for (int dy = -range; dy <= range; dy++) {
                for (int dz = -range; dz <= range; dz++) {
                    BlockPos pos = origin.m_7918_(dx, dy, dz).m_7949_();
                    Vec3 blockCenter = Vec3.m_82512_(pos);
                    double dist = blockCenter.m_82554_(center);
                    if (Math.abs(dist - radius) > BARRIER_SHELL_HALF_THICKNESS) continue;
                    AABB blockBox = new AABB(pos.m_123341_(), pos.m_123342_(), pos.m_123343_(),
                            pos.m_123341_() + 1.0D, pos.m_123342_() + 1.0D, pos.m_123343_() + 1.0D);
                    if (protectedBody.m_82381_(blockBox)) continue;
                    positions.add(pos);
                }
            }
        }
        return positions;
    }

    /**
     * Claims pos for this shield and returns false when m_46749_ is false. An existing barrier
     * block is added to this shield's set, because isPersonalShieldBlock returns true for any
     * physical barrier, so two shields can hold one block. Otherwise only a state passing m_60795_
     * is replaced with the barrier's m_49966_ state; any other block, or a failed m_7731_ call,
     * leaves the position unclaimed.
     */
    private static boolean claimPersonalBarrierBlock(ServerLevel level, ShieldKey key,
                                                     ShieldState state, BlockPos pos) {
        if (!level.m_46749_(pos)) return false;
        BlockState current = level.m_8055_(pos);
        Block barrierBlock = ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get();
        if (current.m_60713_(barrierBlock)) {
            if (isPersonalShieldBlock(level, pos)) {
                state.placedBarrierBlocks.add(pos.m_7949_());
                return true;
            }
            return false;
        }
        if (!current.m_60795_()) return false;
        BlockPos immutable = pos.m_7949_();
        if (level.m_7731_(immutable, barrierBlock.m_49966_(), BARRIER_BLOCK_FLAGS)) {
            state.placedBarrierBlocks.add(immutable);
            return true;
        }
        return false;
    }

    /**
     * The position leaves this shield's set first, so the shield stops holding it even when the
     * block can't be reset. The block is set to Blocks.f_50016_ only when m_46749_ holds, no other
     * shield in the dimension holds the position, and it is still the barrier block.
     */
    private static void releasePersonalBarrierBlock(ServerLevel level, ShieldKey ownerKey,
                                                   ShieldState state, BlockPos pos) {
        state.placedBarrierBlocks.remove(pos);
        if (!level.m_46749_(pos)) return;
        if (isPersonalBarrierClaimedByOther(level.m_46472_(), ownerKey, pos)) return;
        BlockState current = level.m_8055_(pos);
        if (!current.m_60713_(ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get())) return;
        level.m_7731_(pos, Blocks.f_50016_.m_49966_(), BARRIER_BLOCK_FLAGS);
    }

    /**
     * A linear scan of SHIELDS for another owner in the same dimension holding pos; its cost grows
     * with the number of shields and their block counts.
     */
    private static boolean isPersonalBarrierClaimedByOther(ResourceKey<Level> dimension,
                                                           ShieldKey ownerKey, BlockPos pos) {
        for (Map.Entry<ShieldKey, ShieldState> entry : SHIELDS.entrySet()) {
            ShieldKey key = entry.getKey();
            if (key.equals(ownerKey) || !key.dimension().equals(dimension)) continue;
            if (entry.getValue().placedBarrierBlocks.contains(pos)) return true;
        }
        return false;
    }

    /**
     * The order of steps matters. The zero status is sent while the owner can still be looked up.
     * remove(key, state) drops the entry only if it still maps to this state, so a newer state
     * under the same key stays. Blocks are released from a copy because release changes
     * placedBarrierBlocks. Listeners get the REMOVED result before their list is cleared.
     */
    private static void removeShield(ServerLevel level, ShieldKey key, ShieldState state) {
        syncShieldRemoved(level, key);
        SHIELDS.remove(key, state);
        Set<BlockPos> placed = new LinkedHashSet<>(state.placedBarrierBlocks);
        for (BlockPos pos : placed) releasePersonalBarrierBlock(level, key, state, pos);
        state.placedBarrierBlocks.clear();
        BarrierUpdateResult result = new BarrierUpdateResult(key.entityId(),
                ++state.barrierRevision, BarrierUpdateOutcome.REMOVED, Vec3.f_82478_,
                placed, Set.of(), Set.of(), Set.of(), placed);
        publishBarrierUpdate(state, result);
        state.barrierUpdateListeners.clear();
    }

    /**
     * Walks placed blocks in claim order and passes true to SectProtectionDomeHandler only for the
     * first ripple.
     */
    private static void spawnPersonalBarrierRipples(ServerLevel level, ShieldState state, boolean includeExtra) {
        int emitted = 0;
        for (BlockPos pos : state.placedBarrierBlocks) {
            if (emitted >= (includeExtra ? BARRIER_MAX_RIPPLES : 1)) break;
            SectProtectionDomeHandler.spawnPersonalSpiritShieldRipple(level, Vec3.m_82512_(pos),
                    emitted == 0);
            emitted++;
        }
    }

    /**
     * True for any physical barrier state, and also for a position that some shield in this
     * dimension holds even when a different block is there now.
     */
    public static boolean isPersonalShieldBlock(Level level, BlockPos pos) {
        if (level == null || pos == null) return false;
        if (isPhysicalPersonalShieldBarrier(level.m_8055_(pos))) return true;
        return isPersonalShieldBlockClaimed(level.m_46472_(), pos);
    }

    /** Whether the block state is the physical personal shield barrier. */
    public static boolean isPhysicalPersonalShieldBarrier(BlockState state) {
        return state != null && state.m_60713_(ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get());
    }

    /** Whether the supplied owner's shield claims this physical barrier block. */
    public static boolean isPersonalBarrierOwnedBy(Level level, BlockPos pos, Entity shieldOwner) {
        // Needs the owner's entry for this level's dimension, the position in its set and the
        // barrier block still present. A block shared with another shield still returns true.
        if (level == null || pos == null || shieldOwner == null) return false;
        ShieldState state = SHIELDS.get(new ShieldKey(level.m_46472_(), shieldOwner.m_20148_()));
        return state != null
                && state.placedBarrierBlocks.contains(pos)
                && level.m_8055_(pos).m_60713_(ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get());
    }

    /**
     * Same scan as isPersonalBarrierClaimedByOther, but any owner counts.
     */
    private static boolean isPersonalShieldBlockClaimed(ResourceKey<Level> dimension, BlockPos pos) {
        for (Map.Entry<ShieldKey, ShieldState> entry : SHIELDS.entrySet()) {
            if (!entry.getKey().dimension().equals(dimension)) continue;
            if (!entry.getValue().placedBarrierBlocks.contains(pos)) continue;
            return true;
        }
        return false;
    }

    /**
     * True only for a physical barrier currently claimed by at least one shield.
     */
    public static boolean isPersonalBarrierClaimed(Level level, BlockPos pos) {
        return level != null && pos != null
                && isPhysicalPersonalShieldBarrier(level.m_8055_(pos))
                && isPersonalShieldBlockClaimed(level.m_46472_(), pos);
    }

    /** Living entities pass any physical barrier; other entities only one held by their owner. */
    public static boolean entityMayPassPersonalShield(Level level, BlockPos pos, Entity entity) {
        // The block must be the physical barrier; for living entities no claim is consulted.
        if (!isPassablePersonalShieldBlock(level, pos)) return false;
        if (entity instanceof LivingEntity) {
            return true;
        }
        return entityOwnerMatchesShield(level, pos, entity);
    }

    /** Projectiles pass only a barrier held by their owner's shield. */
    public static boolean projectileMayPassPersonalShield(Level level, BlockPos pos, Projectile projectile) {
        // A null projectile never passes.
        return projectile != null && entityOwnerMatchesShield(level, pos, projectile);
    }

    private static boolean isPassablePersonalShieldBlock(Level level, BlockPos pos) {
        return level != null && pos != null && isPhysicalPersonalShieldBarrier(level.m_8055_(pos));
    }

    /**
     * Finds the first shield, in SHIELDS iteration order, that holds pos and whose owner id the
     * predicate allows; the entity passes only if no other shield also holds pos. A block shared
     * by two shields therefore stops the non-living entities of either owner.
     */
    private static boolean entityOwnerMatchesShield(Level level, BlockPos pos, Entity entity) {
        if (level == null || entity == null || !isPassablePersonalShieldBlock(level, pos)) return false;
        Predicate<UUID> allows = shieldOwnerAuthorization(level, entity);
        if (allows == null) return false;
        ResourceKey<Level> dimension = level.m_46472_();
        for (Map.Entry<ShieldKey, ShieldState> entry : SHIELDS.entrySet()) {
            ShieldKey key = entry.getKey();
            if (!key.dimension().equals(dimension)) continue;
            if (!entry.getValue().placedBarrierBlocks.contains(pos)) continue;
            if (!allows.test(key.entityId())) continue;
            return !isPersonalBarrierClaimedByOther(dimension, key, pos);
        }
        return false;
    }

    /**
     * An ItemEntity on a server level defers to PassiveSpellHandler.shieldPassthroughAllows with
     * the current tick. Other entities pass only their owner's shield, and one with no resolvable
     * owner gets null and never passes.
     */
    private static Predicate<UUID> shieldOwnerAuthorization(Level level, Entity entity) {
        if (level instanceof ServerLevel serverLevel && entity instanceof ItemEntity item) {
            long now = serverLevel.m_46467_();
            return shieldOwnerId -> PassiveSpellHandler.shieldPassthroughAllows(
                    item, shieldOwnerId, now);
        }
        UUID ownerId = ownerUuidOf(level, entity);
        return ownerId == null ? null : ownerId::equals;
    }

    /**
     * Resolves owners in order: a Projectile's m_19749_ entity first, then, only on a ServerLevel,
     * the mod's spell entities through getOwnerEntity or getOwnerUuid. A projectile whose m_19749_
     * is null falls through to those checks, and anything unmatched yields null.
     */
    private static UUID ownerUuidOf(Level level, Entity entity) {
        if (entity instanceof Projectile projectile && projectile.m_19749_() != null)
            return projectile.m_19749_().m_20148_();
        if (!(level instanceof ServerLevel serverLevel)) return null;
        if (entity instanceof SkySplittingSwordAuraEntity sky) {
            LivingEntity owner = sky.getOwnerEntity(serverLevel);
            return owner == null ? null : owner.m_20148_();
        }
        if (entity instanceof SwordAuraEntity aura) {
            LivingEntity owner = aura.getOwnerEntity(serverLevel);
            return owner == null ? null : owner.m_20148_();
        }
        if (entity instanceof SwordProjectileEntity sword) return sword.getOwnerUuid();
        if (entity instanceof MeteorEntity meteor) {
            LivingEntity owner = meteor.getOwnerEntity(serverLevel);
            return owner == null ? null : owner.m_20148_();
        }
        if (entity instanceof IceSwordProjectileEntity ice) {
            LivingEntity owner = ice.getOwnerEntity(serverLevel);
            return owner == null ? null : owner.m_20148_();
        }
        if (entity instanceof HeavenPiercingConeEntity cone) return cone.getOwnerUuid();
        if (entity instanceof BuddhaFireLotusEntity lotus) {
            LivingEntity owner = lotus.getOwnerEntity(serverLevel);
            return owner == null ? null : owner.m_20148_();
        }
        if (entity instanceof PalmThunderOrbEntity orb) {
            LivingEntity owner = orb.getOwnerEntity(serverLevel);
            return owner == null ? null : owner.m_20148_();
        }
        return null;
    }

    /**
     * Charges the first shield holding pos at least 1 point for contact by source. Returns false
     * on non-server levels and when no shield holds pos; contact by the shield's own owner returns
     * true without charging.
     */
    public static boolean onPersonalBarrierTouched(Level level, BlockPos pos, Vec3 hitPos,
                                                   float damageEquivalent, Entity source) {
        if (!(level instanceof ServerLevel serverLevel)) return false;
        ShieldLookup lookup = findPersonalShieldAt(serverLevel, pos);
        if (lookup == null) return false;
        if (source != null && source.m_20148_().equals(lookup.key().entityId())) return true;
        return consumePersonalBarrierHit(serverLevel, lookup, hitPos,
                Math.max(1.0F, damageEquivalent), false);
    }

    /** Consumes shield for a projectile striking a barrier block not held by its owner. */
    public static boolean onPersonalBarrierProjectileHit(Level level, BlockPos pos, Vec3 hitPos,
                                                         Projectile projectile) {
        return onPersonalBarrierProjectileHit(level, pos, hitPos, projectile, estimateProjectileDamage(projectile));
    }

    /**
     * Returns false, with no charge, when the projectile may pass its owner's unshared block;
     * otherwise charges at least 1 point and returns true.
     */
    public static boolean onPersonalBarrierProjectileHit(Level level, BlockPos pos, Vec3 hitPos,
                                                         Projectile projectile, float damageEquivalent) {
        if (!(level instanceof ServerLevel serverLevel)) return false;
        ShieldLookup lookup = findPersonalShieldAt(serverLevel, pos);
        if (lookup == null) return false;
        if (projectileMayPassPersonalShield(level, pos, projectile)) return false;
        return consumePersonalBarrierHit(serverLevel, lookup, hitPos,
                Math.max(1.0F, damageEquivalent), true);
    }

    /** Nearest barrier block of another entity's shield crossed by the segment. */
    public static PersonalBarrierHit findPersonalBarrier(ServerLevel level, Entity projectile,
                                                         Vec3 oldPos, Vec3 newPos,
                                                         LivingEntity owner, double reachRadius) {
        // Scans every placed barrier block of every shield in this dimension except the mover's
        // owner's. Each block's box is grown by reachRadius (negatives count as 0) and clipped
        // against the oldPos to newPos segment; the hit nearest oldPos is kept. When no owner id
        // is known, no shield is skipped, and held positions without the barrier block are
        // ignored.
        if (level == null || projectile == null || oldPos == null || newPos == null) return null;
        UUID ownerId = owner != null ? owner.m_20148_() : ownerUuidOf(level, projectile);
        double inflation = Math.max(0.0, reachRadius);
        ResourceKey<Level> dimension = level.m_46472_();
        ShieldLookup bestLookup = null;
        Vec3 bestHit = null;
        double bestDistance = Double.MAX_VALUE;
        for (Map.Entry<ShieldKey, ShieldState> entry : SHIELDS.entrySet()) {
            ShieldKey key = entry.getKey();
            if (!key.dimension().equals(dimension)) continue;
            if (ownerId != null && key.entityId().equals(ownerId)) continue;
            ShieldState state = entry.getValue();
            for (BlockPos pos : state.placedBarrierBlocks) {
                if (!level.m_8055_(pos).m_60713_(ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get())) continue;
                Vec3 hit = segmentHitPoint(oldPos, newPos, pos, inflation);
                if (hit == null) continue;
                // m_82557_ values are only compared with each other, so the nearest hit wins
                // whatever their scale.
                double distance = hit.m_82557_(oldPos);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    bestLookup = new ShieldLookup(key, state);
                    bestHit = hit;
                }
            }
        }
        return bestLookup == null || bestHit == null
                ? null
                : new PersonalBarrierHit(bestLookup.key().entityId(), bestHit);
    }

    public static boolean consumePersonalBarrierHit(ServerLevel level, PersonalBarrierHit hit,
                                                    float damageEquivalent) {
        // Looks up the shield by the hit's owner id in this level; returns false when that shield
        // has gone since findPersonalBarrier ran.
        if (level == null || hit == null) return false;
        ShieldKey key = new ShieldKey(level.m_46472_(), hit.shieldOwnerId());
        ShieldState state = SHIELDS.get(key);
        if (state == null) return false;
        return consumePersonalBarrierHit(level, new ShieldLookup(key, state),
                hit.hitPos(), Math.max(1.0F, damageEquivalent), true);
    }

    /**
     * Finds the nearest barrier hit on the segment and consumes shield for it;
     * returns the hit point, or null when nothing was hit.
     */
    public static Vec3 touchPersonalBarrier(ServerLevel level, Entity projectile, Vec3 oldPos, Vec3 newPos,
                                            LivingEntity owner, float damageEquivalent, double reachRadius) {
        // The hit point is returned even if charging found no shield, since the charge result is
        // ignored.
        PersonalBarrierHit hit = findPersonalBarrier(level, projectile, oldPos, newPos, owner, reachRadius);
        if (hit == null) return null;
        consumePersonalBarrierHit(level, hit, damageEquivalent);
        return hit.hitPos();
    }

    /**
     * Returns a copy, so callers can't change the live set.
     */
    public static Set<BlockPos> activeBarrierBlocksForTest(LivingEntity entity) {
        if (entity == null || entity.m_9236_().f_46443_) return Set.of();
        ShieldState state = SHIELDS.get(key(entity));
        return state == null ? Set.of() : new LinkedHashSet<>(state.placedBarrierBlocks);
    }

    /** GameTests only: claim a manually placed barrier; the lease keeps it past owner lookup misses. */
    public static void claimBarrierBlockForGameTest(LivingEntity owner, BlockPos pos) {
        if (owner == null || pos == null || !(owner.m_9236_() instanceof ServerLevel level)
                || !isPhysicalPersonalShieldBarrier(level.m_8055_(pos))) {
            throw new IllegalArgumentException(
                    "GameTest barrier claim requires a live owner and physical barrier");
        }
        ShieldState state = SHIELDS.computeIfAbsent(key(owner), ignored -> new ShieldState());
        state.placedBarrierBlocks.add(pos.m_7949_());
        state.gameTestOwnerLease = true;
    }

    /**
     * Returns the stored result object itself; its sets are already unmodifiable copies.
     */
    public static BarrierUpdateResult lastBarrierUpdateForTest(LivingEntity entity) {
        if (entity == null || entity.m_9236_().f_46443_) return null;
        ShieldState state = SHIELDS.get(key(entity));
        return state == null ? null : state.lastBarrierUpdate;
    }

    /**
     * Adding needs an existing shield, and a listener already present is not added twice.
     */
    public static boolean addBarrierUpdateListenerForGameTest(LivingEntity entity,
                                                              BarrierUpdateListener listener) {
        if (entity == null || listener == null || entity.m_9236_().f_46443_) return false;
        ShieldState state = SHIELDS.get(key(entity));
        if (state == null) return false;
        if (!state.barrierUpdateListeners.contains(listener)) {
            state.barrierUpdateListeners.add(listener);
        }
        return true;
    }

    public static void removeBarrierUpdateListenerForGameTest(LivingEntity entity,
                                                              BarrierUpdateListener listener) {
        if (entity == null || listener == null || entity.m_9236_().f_46443_) return;
        ShieldState state = SHIELDS.get(key(entity));
        if (state != null) state.barrierUpdateListeners.remove(listener);
    }

    /**
     * Returns the raw stored value, without the clamp that shieldValueForPresentation applies.
     */
    public static double shieldValueForTest(LivingEntity entity) {
        if (entity == null || entity.m_9236_().f_46443_) return 0.0;
        ShieldState state = SHIELDS.get(key(entity));
        return state == null ? 0.0 : state.shieldValue;
    }

    /** Shield value clamped to the entity's current maximum. */
    static double shieldValueForPresentation(LivingEntity entity) {
        if (entity == null || entity.m_9236_().f_46443_) return 0.0;
        ShieldState state = SHIELDS.get(key(entity));
        return state == null ? 0.0 : Math.min(maximumShieldValue(entity),
                Math.max(0.0, state.shieldValue));
    }

    static double shieldMaximumForPresentation(LivingEntity entity) {
        return maximumShieldValue(entity);
    }

    /**
     * Goes through removeShield, so blocks are released and listeners get a REMOVED result.
     */
    public static void clearShieldForTest(LivingEntity entity) {
        if (entity == null || !(entity.m_9236_() instanceof ServerLevel level)) return;
        ShieldKey key = key(entity);
        ShieldState state = SHIELDS.get(key);
        if (state != null) removeShield(level, key, state);
    }

    /**
     * Lets the next lethal save happen at once for this UUID in any dimension.
     */
    public static void clearLethalSaveCooldownForTest(LivingEntity entity) {
        if (entity != null) LETHAL_SAVE_READY.remove(entity.m_20148_());
    }

    /** Removes every shield in the given level. */
    public static void clearForGameTest(ServerLevel level) {
        // Copies the entries first, because removeShield removes them from SHIELDS.
        if (level == null) return;
        List<Map.Entry<ShieldKey, ShieldState>> entries = new ArrayList<>(SHIELDS.entrySet());
        for (Map.Entry<ShieldKey, ShieldState> entry : entries) {
            if (entry.getKey().dimension().equals(level.m_46472_())) {
                removeShield(level, entry.getKey(), entry.getValue());
            }
        }
    }

    /** Runs the unindexed-owner cleanup as if the owner lookup had missed. */
    public static OwnerLookupCleanupResult simulateOwnerIndexMissForGameTest(LivingEntity entity) {
        // Calls cleanupUnindexedOwner directly, without any lookup, so a test can check the
        // 40-tick grace rule.
        if (entity == null || !(entity.m_9236_() instanceof ServerLevel level)) {
            return OwnerLookupCleanupResult.NO_SHIELD;
        }
        ShieldKey key = key(entity);
        ShieldState state = SHIELDS.get(key);
        if (state == null) return OwnerLookupCleanupResult.NO_SHIELD;
        return cleanupUnindexedOwner(level, key, state, level.m_46467_());
    }

    /**
     * Returns the first shield in map order that holds pos; when shields share a block, the
     * charged shield follows SHIELDS iteration order.
     */
    private static ShieldLookup findPersonalShieldAt(ServerLevel level, BlockPos pos) {
        ResourceKey<Level> dimension = level.m_46472_();
        for (Map.Entry<ShieldKey, ShieldState> entry : SHIELDS.entrySet()) {
            if (!entry.getKey().dimension().equals(dimension)) continue;
            if (!entry.getValue().placedBarrierBlocks.contains(pos)) continue;
            return new ShieldLookup(entry.getKey(), entry.getValue());
        }
        return null;
    }

    /**
     * Clips the segment against the block box grown by inflation on every side. interval holds the
     * allowed t range within [0, 1], and each axis narrows it. Example: from (0, 0.5, 0.5) to (4,
     * 0.5, 0.5) with block (2, 0, 0) and inflation 0, x gives t in [0.5, 0.75]; y and z have zero
     * delta and start inside, so the hit is t 0.5, point (2, 0.5, 0.5).
     */
    private static Vec3 segmentHitPoint(Vec3 from, Vec3 to, BlockPos pos, double inflation) {
        double minX = pos.m_123341_() - inflation;
        double minY = pos.m_123342_() - inflation;
        double minZ = pos.m_123343_() - inflation;
        double maxX = pos.m_123341_() + 1.0D + inflation;
        double maxY = pos.m_123342_() + 1.0D + inflation;
        double maxZ = pos.m_123343_() + 1.0D + inflation;
        Vec3 delta = to.m_82546_(from);
        double[] interval = {0.0D, 1.0D};
        if (!clipAxis(from.f_82479_, delta.f_82479_, minX, maxX, interval)) return null;
        if (!clipAxis(from.f_82480_, delta.f_82480_, minY, maxY, interval)) return null;
        if (!clipAxis(from.f_82481_, delta.f_82481_, minZ, maxZ, interval)) return null;
        // A start inside the box leaves interval[0] at 0, so the start itself is returned.
        double t = Math.max(0.0D, Math.min(1.0D, interval[0]));
        return from.m_82549_(delta.m_82490_(t));
    }

    private static boolean clipAxis(double start, double delta, double min, double max,
                                    double[] interval) {
        // A near-zero delta means the segment runs parallel to this slab. It hits only if the
        // start already lies between min and max, and interval is left unchanged.
        if (Math.abs(delta) < 1.0E-7D) return start >= min && start <= max;
        double t1 = (min - start) / delta;
        double t2 = (max - start) / delta;
        // Swaps for a negative delta, so t1 is the entry and t2 the exit.
        if (t1 > t2) {
            double temp = t1;
            t1 = t2;
            t2 = temp;
        }
        interval[0] = Math.max(interval[0], t1);
        interval[1] = Math.min(interval[1], t2);
        return interval[0] <= interval[1];
    }

    /**
     * Charges a shield for a hit on its barrier. An owner that isn't found as a LivingEntity,
     * fails m_6084_ or has lost the spell has its shield removed, and the hit still counts as
     * blocked. Otherwise it pays TRIGGER_QI_COST when affordable, aims the normal at hitPos,
     * rebuilds the shell and absorbs max(1, damageEquivalent) capped by the pool. Returns true on
     * every path.
     */
    private static boolean consumePersonalBarrierHit(ServerLevel level, ShieldLookup lookup,
                                                     Vec3 hitPos, float damageEquivalent,
                                                     boolean projectileHit) {
        Entity entity = level.m_8791_(lookup.key().entityId());
        if (!(entity instanceof LivingEntity target) || !target.m_6084_() || !hasPersonalShieldEnabled(target)) {
            removeShield(level, lookup.key(), lookup.state());
            return true;
        }
        clampShieldValue(target, lookup.state());
        if (spendQi(target, TRIGGER_QI_COST)) addShieldValue(target, lookup.state(), SHIELD_PER_PAYMENT);
        if (lookup.state().shieldValue <= 0.0) {
            removeShield(level, lookup.key(), lookup.state());
            return true;
        }
        lookup.state().normal = safeNormal(hitPos.m_82546_(centerOf(target)), target.m_20154_());
        lookup.state().lastTouchedTick = level.m_46467_();
        lookup.state().lastOwnerObservedTick = level.m_46467_();
        updatePersonalBarrierBlocks(level, lookup.key(), target, lookup.state());
        // Example: damageEquivalent 0.3 against a pool of 500 absorbs 1; damageEquivalent 800
        // against 500 absorbs 500, and the shield is then removed below.
        float absorbed = (float) Math.min(Math.max(1.0F, damageEquivalent), lookup.state().shieldValue);
        lookup.state().shieldValue = Math.max(0.0, lookup.state().shieldValue - absorbed);
        syncShieldStatus(level, target, lookup.state(), true);
        SectProtectionDomeHandler.spawnPersonalSpiritShieldRipple(level, hitPos, true);
        spawnImpactParticles(target, lookup.state().normal, absorbed, false);
        playBlockSound(level, target, false);
        if (lookup.state().shieldValue <= 0.0) {
            removeShield(level, lookup.key(), lookup.state());
        }
        return true;
    }

    /**
     * Predicts, without changing anything, whether one trigger would leave enough shield. Example:
     * stored 200, maximum 5000 and qi for one payment make 1200 available, so a hit of 1000 is
     * covered and 1300 is not; without the qi only 200 counts.
     */
    private static boolean canCoverAfterTrigger(LivingEntity target, float incoming) {
        if (incoming <= 0.0F || !hasPersonalShieldEnabled(target)) return false;
        double maximum = maximumShieldValue(target);
        if (maximum <= 0.0) return false;
        ShieldState state = SHIELDS.get(key(target));
        double available = state == null ? 0.0 : Math.min(state.shieldValue, maximum);
        if (canSpendQi(target, TRIGGER_QI_COST)) available = Math.min(maximum, available + SHIELD_PER_PAYMENT);
        return available + 0.0001 >= incoming;
    }

    /**
     * Players need the spell enabled in their CultivationData; NPCs must know it and not be in
     * soul state. Both are refused while SpiritLockHandler locks them, and every other entity type
     * has no shield.
     */
    private static boolean hasPersonalShieldEnabled(LivingEntity entity) {
        if (entity instanceof ServerPlayer player) {
            CultivationData data = CultivationCapability.get(player).orElse(null);
            return data != null && data.isSpellEnabled(Spell.PERSONAL_SPIRIT_SHIELD)
                    && !SpiritLockHandler.isEntityLocked(player);
        }
        if (entity instanceof WanderingCultivatorEntity npc) {
            return !npc.isNpcSoulState()
                    && NpcSpellCaster.knows(npc, Spell.PERSONAL_SPIRIT_SHIELD)
                    && !SpiritLockHandler.isEntityLocked(npc);
        }
        return false;
    }

    /**
     * Read-only counterpart of spendQi. A zero or negative cost is always affordable, and entities
     * other than ServerPlayer and WanderingCultivatorEntity can't pay.
     */
    private static boolean canSpendQi(LivingEntity entity, long cost) {
        if (cost <= 0L) return true;
        if (entity instanceof ServerPlayer player) {
            return CultivationCapability.get(player)
                    .map(data -> data.getCurrentQi() >= cost).orElse(false);
        }
        if (entity instanceof WanderingCultivatorEntity npc) return npc.getCurrentQi() >= cost;
        return false;
    }

    /**
     * After each payment a player is synced to the client through CapabilityEvents.syncToClient;
     * NPCs pay through deductQi.
     */
    private static boolean spendQi(LivingEntity entity, long cost) {
        if (cost <= 0L) return true;
        if (entity instanceof ServerPlayer player) {
            CultivationData data = CultivationCapability.get(player).orElse(null);
            if (data == null || data.getCurrentQi() < cost) return false;
            data.setCurrentQi(data.getCurrentQi() - cost);
            CapabilityEvents.syncToClient(player);
            return true;
        }
        if (entity instanceof WanderingCultivatorEntity npc) {
            if (npc.getCurrentQi() < cost) return false;
            npc.deductQi(cost);
            return true;
        }
        return false;
    }

    /**
     * The maximum shield is the owner's maximum qi as a double, not multiplied by SHIELD_PER_QI.
     * The conversion can round above the long value, and nextDown then keeps the cap at or below
     * it. Example: 2^53 + 3 rounds to 2^53 + 4, so the cap becomes 2^53 + 2. Long.MAX_VALUE needs
     * its own test because casting its rounded double back yields Long.MAX_VALUE again.
     */
    private static double maximumShieldValue(LivingEntity entity) {
        long maximumQi;
        if (entity instanceof ServerPlayer player) {
            CultivationData data = CultivationCapability.get(player).orElse(null);
            maximumQi = data == null ? 0L : data.getMaxQi();
        } else if (entity instanceof WanderingCultivatorEntity npc) {
            maximumQi = npc.getMaxQi();
        } else return 0.0;
        if (maximumQi <= 0L) return 0.0;
        double maximum = maximumQi;
        if (maximumQi == Long.MAX_VALUE || (long) maximum > maximumQi) {
            maximum = Math.nextDown(maximum);
        }
        return Math.max(0.0, maximum);
    }

    /**
     * Clamps into [0, maximum] and reports whether the value changed; callers use that to force a
     * status sync.
     */
    private static boolean clampShieldValue(LivingEntity entity, ShieldState state) {
        double before = state.shieldValue;
        state.shieldValue = Math.min(maximumShieldValue(entity),
                Math.max(0.0, before));
        return Double.compare(before, state.shieldValue) != 0;
    }

    /**
     * A negative amount can't push the pool below 0, and a positive one stops at the maximum, so
     * any excess is lost.
     */
    private static void addShieldValue(LivingEntity entity, ShieldState state, double amount) {
        double maximum = maximumShieldValue(entity);
        state.shieldValue = Math.min(maximum, Math.max(0.0, state.shieldValue + amount));
    }

    /**
     * Rejects, in order: null arguments, a target level with f_46443_ set, targets where m_21224_
     * is true, sources tagged DamageTypeTags.f_268738_, tribulation damage, the types
     * isEnvironmentalDamage lists, sources the target's m_6673_ accepts, and self-inflicted
     * damage. After that, melee needs a LivingEntity attacker, a Projectile direct entity always
     * qualifies, and any other source needs a direct entity.
     */
    private static boolean isBlockableAttack(LivingEntity target, DamageSource source) {
        if (source == null || target == null || target.m_9236_().f_46443_ || target.m_21224_()) return false;
        if (source.m_269533_(DamageTypeTags.f_268738_)) return false;
        if (TribulationHandler.isTribulationDamage(source)) return false;
        if (isEnvironmentalDamage(source)) return false;
        if (target.m_6673_(source)) return false;
        Entity direct = source.m_7640_();
        Entity attacker = source.m_7639_();
        if (direct == target || attacker == target) return false;
        if (isMeleeAttack(source)) return attacker instanceof LivingEntity;
        if (direct instanceof Projectile) return true;
        return direct != null && direct != target;
    }

    /**
     * Melee means either of two specific DamageTypes keys.
     */
    private static boolean isMeleeAttack(DamageSource source) {
        return source != null && (source.m_276093_(DamageTypes.f_268464_)
                || source.m_276093_(DamageTypes.f_268566_));
    }

    /**
     * Any of these fourteen damage types passes straight through the shield.
     */
    private static boolean isEnvironmentalDamage(DamageSource source) {
        return source.m_276093_(DamageTypes.f_268671_)
                || source.m_276093_(DamageTypes.f_268722_)
                || source.m_276093_(DamageTypes.f_268612_)
                || source.m_276093_(DamageTypes.f_268441_)
                || source.m_276093_(DamageTypes.f_268724_)
                || source.m_276093_(DamageTypes.f_286979_)
                || source.m_276093_(DamageTypes.f_268468_)
                || source.m_276093_(DamageTypes.f_268631_)
                || source.m_276093_(DamageTypes.f_268546_)
                || source.m_276093_(DamageTypes.f_268434_)
                || source.m_276093_(DamageTypes.f_268444_)
                || source.m_276093_(DamageTypes.f_268585_)
                || source.m_276093_(DamageTypes.f_268469_)
                || source.m_276093_(DamageTypes.f_268669_);
    }

    /**
     * Direction from the target's centerOf toward the attack, taken from the direct entity's
     * mid-height, else the attacker's, else the source's m_7270_ position. With none of these it
     * is the reverse of m_20154_; the result goes through safeNormal.
     */
    private static Vec3 incomingNormal(LivingEntity target, DamageSource source) {
        Vec3 targetCenter = centerOf(target);
        Vec3 sourcePos = null;
        Entity direct = source.m_7640_();
        Entity attacker = source.m_7639_();
        if (direct != null) sourcePos = direct.m_20182_().m_82520_(0.0D, direct.m_20206_() * 0.5D, 0.0D);
        else if (attacker != null) sourcePos = attacker.m_20182_().m_82520_(0.0D, attacker.m_20206_() * 0.5D, 0.0D);
        else if (source.m_7270_() != null) sourcePos = source.m_7270_();
        Vec3 normal = sourcePos == null ? target.m_20154_().m_82490_(-1.0D)
                : sourcePos.m_82546_(targetCenter);
        return safeNormal(normal, target.m_20154_());
    }

    /**
     * Uses the fallback when a vector's m_82556_ is 1.0E-5 or below, and (0, 0, 1) when the
     * fallback is also null or that short, so the chosen vector can always be normalized.
     */
    private static Vec3 safeNormal(Vec3 normal, Vec3 fallback) {
        Vec3 chosen = normal != null && normal.m_82556_() > 1.0E-5 ? normal : fallback;
        if (chosen == null || chosen.m_82556_() <= 1.0E-5) chosen = new Vec3(0.0D, 0.0D, 1.0D);
        return chosen.m_82541_();
    }

    /**
     * The point 0.56 of m_20206_ above m_20182_, used as the sphere center for the shell, the
     * normals and the particles.
     */
    private static Vec3 centerOf(LivingEntity entity) {
        return entity.m_20182_().m_82520_(0.0D, entity.m_20206_() * 0.56D, 0.0D);
    }

    /**
     * Sends the clamped value and the live maximum to the entity and its trackers. The initial
     * synced values of -1.0 differ from any value by more than STATUS_SYNC_MIN_DELTA, so the first
     * call sends and never subtracts from Long.MIN_VALUE. Example: a change of 0.3 after 3 ticks
     * is skipped unless forced, and is resent once 5 ticks have passed.
     */
    private static void syncShieldStatus(ServerLevel level, LivingEntity entity, ShieldState state, boolean force) {
        if (level == null || entity == null || state == null) return;
        long now = level.m_46467_();
        double value = Math.max(0.0, state.shieldValue);
        // Read the live maximum so a reused state never publishes an old cap.
        double maximum = maximumShieldValue(entity);
        value = Math.min(value, maximum);
        boolean unchanged = Math.abs(value - state.lastSyncedShieldValue) < STATUS_SYNC_MIN_DELTA
                && Math.abs(maximum - state.lastSyncedShieldMaximum) < STATUS_SYNC_MIN_DELTA;
        // Difu Reapers resend unchanged values half as often as other entities.
        boolean difuReaper = entity instanceof WanderingCultivatorEntity npc && npc.isDifuReaper();
        int heartbeatTicks = difuReaper
                ? DIFU_REAPER_STATUS_SYNC_INTERVAL_TICKS : STATUS_SYNC_INTERVAL_TICKS;
        if (!force && unchanged && now - state.lastStatusSyncTick < heartbeatTicks) return;
        boolean firstStatusSync = state.lastStatusSyncTick == Long.MIN_VALUE;
        state.lastStatusSyncTick = now;
        state.lastSyncedShieldValue = value;
        state.lastSyncedShieldMaximum = maximum;
        // The first sync for a state also pushes PlayerOverheadVitalsSyncHandler data to a
        // player's trackers.
        if (firstStatusSync && entity instanceof ServerPlayer player) {
            PlayerOverheadVitalsSyncHandler.syncToTracking(player, true);
        }
        ModNetwork.CHANNEL.send(
                PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity),
                new PersonalSpiritShieldStatusPacket(entity.m_19879_(), value, maximum));
    }

    /**
     * Sends a value and maximum of 0; nothing is sent when the owner can't be found by UUID in
     * this level.
     */
    private static void syncShieldRemoved(ServerLevel level, ShieldKey key) {
        Entity entity = level.m_8791_(key.entityId());
        if (entity instanceof LivingEntity living) {
            ModNetwork.CHANNEL.send(
                    PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> living),
                    new PersonalSpiritShieldStatusPacket(living.m_19879_(), 0.0, 0.0));
        }
    }

    /**
     * Checks run in order and the first match wins, so a ThrownTrident, which is also an
     * AbstractArrow, gets 8. Unlisted projectiles get 6, and the estimate is then scaled by
     * ProjectileReflectionSupport.scaleGenericDamage.
     */
    private static float estimateProjectileDamage(Projectile projectile) {
        float baseDamage;
        if (projectile instanceof ThrownTrident) baseDamage = 8.0F;
        else if (projectile instanceof AbstractArrow arrow) baseDamage = Math.max(1.0F, (float) arrow.m_36789_());
        else if (projectile instanceof TeldavoFireballEntity fireball) baseDamage = Math.max(1.0F, fireball.getExtraDamage());
        else if (projectile instanceof GreatFireballEntity greatFireball) baseDamage = Math.max(1.0F, greatFireball.computedExtraDamage());
        else if (projectile instanceof Fireball) baseDamage = 12.0F;
        else if (projectile instanceof StoneBulletEntity stone) baseDamage = stone.getDamage();
        else baseDamage = 6.0F;
        return ProjectileReflectionSupport.scaleGenericDamage(projectile, baseDamage);
    }

    /**
     * The dust count grows with intensity and is capped at 48. Example: absorbing 40 gives 12 +
     * ceil(14) = 26, and anything above about 102.9 reaches the cap.
     */
    private static void spawnImpactParticles(LivingEntity target, Vec3 normal, float intensity,
                                             boolean melee) {
        if (!(target.m_9236_() instanceof ServerLevel level)) return;
        Vec3 center = centerOf(target);
        // Particles appear on the side facing the hit, offset from centerOf along the normal by
        // 0.65 of m_20205_ plus 0.55.
        Vec3 shieldCenter = center.m_82549_(normal.m_82490_(target.m_20205_() * 0.65D + 0.55D));
        int dustCount = Math.min(48, 12 + (int) Math.ceil(intensity * 0.35F));
        level.m_8767_(WHITE_DUST, shieldCenter.f_82479_, shieldCenter.f_82480_, shieldCenter.f_82481_,
                dustCount, 0.28D, 0.38D, 0.28D, 0.02D);
        level.m_8767_(ParticleTypes.f_123810_, shieldCenter.f_82479_, shieldCenter.f_82480_,
                shieldCenter.f_82481_, melee ? 12 : 7, 0.24D, 0.28D, 0.24D, 0.025D);
    }

    /**
     * Pushes other living entities within MELEE_SHOCKWAVE_RADIUS away from the owner on the x and
     * z components, with a y push on top. Example: at distance 2.25, falloff is 1 - 2.25 / 4.5 =
     * 0.5, strength 0.75 + 0.675 = 1.425, and the y push 0.28 + 0.19 = 0.47.
     */
    private static void applyMeleeShockwave(LivingEntity target) {
        if (!(target.m_9236_() instanceof ServerLevel level)) return;
        Vec3 center = centerOf(target);
        AABB area = target.m_20191_().m_82400_(MELEE_SHOCKWAVE_RADIUS);
        for (LivingEntity entity : level.m_6443_(LivingEntity.class, area,
                candidate -> candidate != target && candidate.m_6084_() && !candidate.m_5833_())) {
            // Distance is floored at 0.35, so a candidate standing at the owner's position still
            // gets near-full falloff.
            double distance = Math.max(0.35D, entity.m_20182_().m_82554_(target.m_20182_()));
            if (distance > MELEE_SHOCKWAVE_RADIUS) continue;
            Vec3 away = entity.m_20182_().m_82546_(target.m_20182_());
            // A zero offset falls back to the owner's m_20154_ direction.
            if (away.m_82556_() < 1.0E-5) away = target.m_20154_();
            away = away.m_82541_();
            double falloff = 1.0D - Math.min(1.0D, distance / MELEE_SHOCKWAVE_RADIUS);
            double strength = MELEE_SHOCKWAVE_BASE_STRENGTH + falloff * 1.35D;
            entity.m_5997_(away.f_82479_ * strength, 0.28D + falloff * 0.38D, away.f_82481_ * strength);
            entity.f_19864_ = true;
            entity.f_19812_ = true;
        }
        level.m_8767_(WHITE_DUST, center.f_82479_, center.f_82480_, center.f_82481_,
                72, 0.75D, 0.55D, 0.75D, 0.09D);
        level.m_8767_(ParticleTypes.f_123759_, center.f_82479_, center.f_82480_, center.f_82481_,
                20, 0.55D, 0.35D, 0.55D, 0.06D);
    }

    /**
     * Melee and other blocks use different sounds, volumes and pitches; the sound category is
     * PLAYERS for a Player owner and HOSTILE otherwise.
     */
    private static void playBlockSound(ServerLevel level, LivingEntity target, boolean melee) {
        level.m_6263_(null, target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.5D,
                target.m_20189_(), melee ? SoundEvents.f_144243_ : SoundEvents.f_11985_,
                target instanceof Player ? SoundSource.PLAYERS : SoundSource.HOSTILE,
                melee ? 0.72F : 0.48F, melee ? 1.3F : 1.85F);
    }

    /**
     * Only a WanderingCultivatorEntity target reacts, and only when the m_7639_ entity is a
     * LivingEntity other than the NPC.
     */
    private static void notifyNpcAttacker(LivingEntity target, DamageSource source) {
        if (source == null) {
            return;
        }
        notifyNpcAttacker(target, source.m_7639_());
    }

    private static void notifyNpcAttacker(LivingEntity target, Entity attacker) {
        if (target instanceof WanderingCultivatorEntity npc) {
            if (attacker instanceof LivingEntity living && living != npc) {
                npc.rememberDamageThreat(living);
            }
        }
    }

    private static void notifyDifuReaperProjectileAttacker(LivingEntity target, Entity attacker) {
        if (target instanceof WanderingCultivatorEntity npc && npc.isDifuReaper()) {
            if (attacker instanceof LivingEntity living && living != npc) {
                npc.rememberDamageThreat(living);
            }
        }
    }

    /**
     * Only a Projectile direct entity is affected.
     */
    private static void discardBlockedProjectile(DamageSource source) {
        if (source != null && source.m_7640_() instanceof Projectile projectile) {
            projectile.m_146870_();
        }
    }

    /**
     * Example: a stored ready tick of 6200 is dropped at tick 6200 or later.
     */
    private static void pruneExpiredLethalSaveCooldowns(long now) {
        // Entries whose ready tick has passed, or lies further ahead than one cooldown, are
        // dropped. This matches tryLethalSave treating both as ready.
        LETHAL_SAVE_READY.entrySet().removeIf(entry -> entry.getValue() <= now
                || entry.getValue() - now > LETHAL_SAVE_COOLDOWN_TICKS);
    }

    /**
     * The key uses the entity's current dimension, so a lookup after a dimension change misses the
     * old entry; onPlayerChangedDimension removes that one.
     */
    private static ShieldKey key(LivingEntity entity) {
        return new ShieldKey(entity.m_9236_().m_46472_(), entity.m_20148_());
    }

    /**
     * Keeps a shield whose owner was observed recently; otherwise removes it.
     */
    private static OwnerLookupCleanupResult cleanupUnindexedOwner(ServerLevel level,
            ShieldKey key, ShieldState state, long now) {
        // The initial lastOwnerObservedTick of -1 fails the lastObserved >= 0 test, so a shield
        // whose owner was never observed is removed. Example: observed at 1000, it is kept at 1040
        // and removed at 1041.
        long lastObserved = state.lastOwnerObservedTick;
        if (lastObserved >= 0L && now - lastObserved <= 40L) {
            return OwnerLookupCleanupResult.RETAINED_RECENT;
        }
        removeShield(level, key, state);
        return OwnerLookupCleanupResult.REMOVED_STALE;
    }

    /**
     * Null and empty inputs both become the shared immutable Set.of().
     */
    private static Set<BlockPos> immutableBlockSet(Set<BlockPos> positions) {
        if (positions == null || positions.isEmpty()) return Set.of();
        return Collections.unmodifiableSet(new LinkedHashSet<>(positions));
    }

    /**
     * Stores the result before notifying and loops over a copy, so a listener may add or remove
     * listeners during its callback without disturbing the loop.
     */
    private static void publishBarrierUpdate(ShieldState state, BarrierUpdateResult result) {
        state.lastBarrierUpdate = result;
        for (BarrierUpdateListener listener : List.copyOf(state.barrierUpdateListeners)) {
            listener.onBarrierUpdated(result);
        }
    }

    /**
     * The same UUID in two dimensions gives two independent entries.
     */
    private record ShieldKey(ResourceKey<Level> dimension, UUID entityId) {}

    /**
     * Pairs a key with the state it mapped to when found, so removeShield removes that exact
     * state.
     */
    private record ShieldLookup(ShieldKey key, ShieldState state) {}

    /**
     * Mutable per-shield data, read and written by the event handlers and the static queries.
     */
    private static final class ShieldState {
        /**
         * The current pool, held within [0, maximumShieldValue] by clampShieldValue and
         * addShieldValue.
         */
        private double shieldValue;
        /**
         * Unit direction toward the latest hit, set through safeNormal.
         */
        private Vec3 normal = new Vec3(0.0D, 0.0D, 1.0D);
        /**
         * Zero means unset; onLivingTick and triggerAndAbsorb then set it to now.
         */
        private long lastUpkeepTick;
        /**
         * Tick of the latest hit or lethal save.
         */
        private long lastTouchedTick;
        /**
         * Stays -1 until the owner is first seen; read by cleanupUnindexedOwner.
         */
        private long lastOwnerObservedTick = -1L;
        /**
         * Long.MIN_VALUE marks that no status has been sent yet, which triggers the
         * overhead-vitals sync for players.
         */
        private long lastStatusSyncTick = Long.MIN_VALUE;
        private double lastSyncedShieldValue = -1.0;
        private double lastSyncedShieldMaximum = -1.0;
        private long barrierRevision;
        private BarrierUpdateResult lastBarrierUpdate;
        /**
         * Set by claimBarrierBlockForGameTest; the sweep then skips the lost-owner cleanup for
         * this entry.
         */
        private boolean gameTestOwnerLease;
        /**
         * Block positions this shield holds, in claim order; they may overlap other shields' sets.
         */
        private final Set<BlockPos> placedBarrierBlocks = new LinkedHashSet<>();
        private final List<BarrierUpdateListener> barrierUpdateListeners = new ArrayList<>();
    }
}
