/*
 * Runs the Tide of Renewal spell from cast to release, and keeps the shared tracking state
 * consistent through Forge events. The three cast entry points validate a caster (a player, an NPC
 * cultivator or a maid) and pick a route of up to eight recipients. deploy then spawns a
 * configured TideOfRenewalEntity and records the caster's newest cast token. The tide entity calls
 * back into resolveArrival once per route slot to heal and cleanse, into onControllerTick every
 * tick, and into finish when it ends. Three static maps hold the state: tides per dimension
 * (capped at 32), one active tide per owner, and each owner's latest cast token, which is mirrored
 * in the owner's persistent data. register supersedes any tide whose token is no longer its
 * owner's latest, and the join, leave, tick, logout, death, unload and stop handlers keep the maps
 * in step with the world.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.compat.maid.MaidCultivationAccess;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.TideOfRenewalEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.entity.summon.OwnedSummon;
import com.teldavo.cultivation.entity.summon.SummonOwnerRules;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModParticles;
import com.teldavo.cultivation.util.SpellScalingHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/** Tracks Tide of Renewal casts, active effects and per-owner cast tokens. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class TideOfRenewalHandler {
    /**
     * Recipient search radius. The search box is inflated by RANGE + RANGE_EPSILON, and each
     * candidate's m_82557_ value is then compared with RANGE * RANGE + RANGE_EPSILON, which is
     * 256.0000001.
     */
    public static final double RANGE = 16.0D;
    /**
     * Unscaled heal amount. deploy passes it through SpellScalingHelper.scaledDamageFloat with the
     * caster and Spell.TIDE_OF_RENEWAL, and the tide is configured with the result.
     */
    public static final float BASE_HEAL = 25.0F;
    /**
     * An NPC route member counts as low when its health is strictly below this fraction of
     * WanderingCultivatorEntity.effectiveMaxHealth. With a max of 40, a health of 19.5 counts and
     * 20 does not.
     */
    public static final float NPC_LOW_HEALTH_FRACTION = 0.5F;
    /**
     * Number of low route members an NPC cast needs. The caster itself is slot 0 of the route and
     * can be one of them.
     */
    public static final int NPC_REQUIRED_LOW_ALLIES = 2;
    /**
     * Checked only in preflight and castMaid, after pruning. register adds joining tides without
     * looking at this cap.
     */
    private static final int MAX_ACTIVE_PER_DIMENSION = 32;
    private static final double RANGE_EPSILON = 1.0E-7D;
    /**
     * Persistent-data key that mirrors LATEST_CAST_TOKENS. It lets claimOrVerifyLatestCast recover
     * an owner's expected token when the runtime map has no entry, for example after
     * onServerStopped clears the map.
     */
    private static final String LATEST_CAST_TOKEN_TAG = "teldavoCultivationTideOfRenewalLatestCastToken";
    /**
     * One pitch per route slot, rising with the index. arrivalPitch clamps the index, so slot 3
     * plays at 1.18 and any slot past 7 plays at 1.66.
     */
    private static final float[] ARRIVAL_PITCHES = {0.82F, 0.94F, 1.06F, 1.18F, 1.30F, 1.42F, 1.54F, 1.66F};
    /**
     * Tides tracked per dimension key, in concurrent key sets. Entries go stale and are removed by
     * prune, which runs at every level tick start and before each capacity check.
     */
    private static final Map<ResourceKey<Level>, Set<TideOfRenewalEntity>> ACTIVE_EFFECTS =
            new ConcurrentHashMap<>();
    /**
     * At most one tide per owner UUID. Every removal uses remove(key, value), so cleaning up an
     * older tide never evicts a newer tide stored under the same owner.
     */
    private static final Map<UUID, TideOfRenewalEntity> ACTIVE_BY_OWNER = new ConcurrentHashMap<>();
    /**
     * Owner UUID mapped to the token of that owner's newest cast. A tide carrying any other token
     * is superseded the next time register runs for it.
     */
    private static final Map<UUID, Long> LATEST_CAST_TOKENS = new ConcurrentHashMap<>();

    private TideOfRenewalHandler() {
    }

    /**
     * SUCCESS doubles as the "no failure" result of preflight and preflightPlayer.
     */
    public enum FailureReason {
        SUCCESS,
        INVALID_CASTER,
        CASTER_LOCKED,
        SOUL_SEPARATED,
        ACTIVE,
        CAPACITY_REACHED,
        INSUFFICIENT_LOW_ALLIES,
        NO_RECIPIENTS,
        SPAWN_REJECTED
    }

    /**
     * The compact constructor normalises its inputs: a null reason becomes SPAWN_REJECTED, a null
     * recipient list becomes empty, and any other list is copied with List.copyOf, which also
     * rejects null elements.
     */
    public record CastResult(boolean success, FailureReason reason,
                             @Nullable TideOfRenewalEntity tide, List<LivingEntity> recipients) {
        public CastResult {
            reason = reason == null ? FailureReason.SPAWN_REJECTED : reason;
            recipients = recipients == null ? List.of() : List.copyOf(recipients);
        }

        private static CastResult failure(FailureReason reason) {
            return new CastResult(false, reason, null, List.of());
        }

        @Override
        public @Nullable TideOfRenewalEntity tide() {
            return tide;
        }
    }

    /**
     * A null outcome becomes SKIPPED_INVALID and a negative heal is clamped to 0, so callers never
     * see a negative actualHeal.
     */
    public record ArrivalResult(TideOfRenewalEntity.ArrivalOutcome outcome, float actualHeal,
                                @Nullable MobEffect removedEffect) {
        public ArrivalResult {
            outcome = outcome == null ? TideOfRenewalEntity.ArrivalOutcome.SKIPPED_INVALID : outcome;
            actualHeal = Math.max(0.0F, actualHeal);
        }

        public static ArrivalResult skipped() {
            return new ArrivalResult(TideOfRenewalEntity.ArrivalOutcome.SKIPPED_INVALID, 0.0F, null);
        }

        @Override
        public @Nullable MobEffect removedEffect() {
            return removedEffect;
        }
    }

    /**
     * Each failure, whether from preflight or from deploy, is reported to the player through
     * notifyFailure before it is returned. Only a successful cast sends the activated message.
     */
    public static CastResult castPlayer(@Nullable ServerPlayer caster) {
        FailureReason failure = preflightPlayer(caster);
        if (failure != FailureReason.SUCCESS) {
            notifyFailure(caster, failure);
            return CastResult.failure(failure);
        }
        // A SUCCESS from preflight means the caster is non-null. deploy runs preflight once more
        // before it spawns anything.
        CastResult result = deploy(caster.m_284548_(), caster);
        if (!result.success()) {
            notifyFailure(caster, result.reason());
        } else {
            caster.m_5661_(Component.m_237115_(
                    "message.teldavo_cultivation.tide_of_renewal.activated"), true);
        }
        return result;
    }

    /**
     * The low-health check runs only after preflight succeeds, because it builds a full recipient
     * route. NPC failures are returned without any message.
     */
    public static CastResult castNpc(@Nullable WanderingCultivatorEntity caster) {
        FailureReason failure = preflight(caster);
        if (failure == FailureReason.SUCCESS && !hasNpcLowHealthGroup(caster)) {
            failure = FailureReason.INSUFFICIENT_LOW_ALLIES;
        }
        if (failure != FailureReason.SUCCESS || caster == null) {
            return CastResult.failure(failure);
        }
        // preflight has already confirmed that the caster's level is a ServerLevel, which this
        // cast relies on.
        return deploy((ServerLevel) caster.m_9236_(), caster);
    }

    /**
     * A maid's Tide of Renewal: the same state, soul, activity and capacity checks as the other
     * casters (a maid is neither a player nor an NPC cultivator, so the caster-kind check is left
     * out), then the tide.
     */
    public static CastResult castMaid(@Nullable LivingEntity caster) {
        if (caster == null || !caster.m_6084_() || caster.m_213877_()
                || !(caster.m_9236_() instanceof ServerLevel level)) {
            return CastResult.failure(FailureReason.INVALID_CASTER);
        }
        if (!SoulStateHandler.canOrdinaryAffect(caster, caster)) {
            return CastResult.failure(FailureReason.SOUL_SEPARATED);
        }
        if (SpiritLockHandler.isEntityLocked(caster)
                || TimeStasisHandler.isEntityStopped(caster)
                || WaterPrisonHandler.isImprisoned(caster)
                || SoulHookHandler.isActionLocked(caster)
                || IceShellRestraintHandler.isRestrained(caster)) {
            return CastResult.failure(FailureReason.CASTER_LOCKED);
        }
        if (activeEffect(caster) != null) {
            return CastResult.failure(FailureReason.ACTIVE);
        }
        // The dimension's set is pruned before it is counted, so removed, inactive or moved tides
        // do not count toward the cap.
        Set<TideOfRenewalEntity> active = ACTIVE_EFFECTS.computeIfAbsent(
                level.m_46472_(), ignored -> ConcurrentHashMap.newKeySet());
        prune(active, level);
        if (active.size() >= MAX_ACTIVE_PER_DIMENSION) {
            return CastResult.failure(FailureReason.CAPACITY_REACHED);
        }
        return deploy(level, caster);
    }

    /**
     * Gives players the same checks as a cast without sending any message or spawning anything.
     */
    public static FailureReason preflightPlayer(@Nullable ServerPlayer caster) {
        return preflight(caster);
    }

    /**
     * Repeats castNpc's two gates without deploying. Note that preflight still creates and prunes
     * the dimension's set as a side effect.
     */
    public static boolean canNpcCast(@Nullable WanderingCultivatorEntity caster) {
        return preflight(caster) == FailureReason.SUCCESS && hasNpcLowHealthGroup(caster);
    }

    /**
     * Checks run in a fixed order and the first failing one decides the reason. A caster that is
     * both locked and already has an active tide gets CASTER_LOCKED, not ACTIVE.
     */
    private static FailureReason preflight(@Nullable LivingEntity caster) {
        if (caster == null || !caster.m_6084_() || caster.m_213877_()
                || !(caster.m_9236_() instanceof ServerLevel)) {
            return FailureReason.INVALID_CASTER;
        }
        if (!(caster instanceof ServerPlayer) && !(caster instanceof WanderingCultivatorEntity)) {
            return FailureReason.INVALID_CASTER;
        }
        if (!SoulStateHandler.canOrdinaryAffect(caster, caster)) {
            return FailureReason.SOUL_SEPARATED;
        }
        if (SpiritLockHandler.isEntityLocked(caster)
                || TimeStasisHandler.isEntityStopped(caster)
                || WaterPrisonHandler.isImprisoned(caster)
                || SoulHookHandler.isActionLocked(caster)
                || IceShellRestraintHandler.isRestrained(caster)) {
            return FailureReason.CASTER_LOCKED;
        }
        if (activeEffect(caster) != null) {
            return FailureReason.ACTIVE;
        }
        // computeIfAbsent creates an empty set the first time a dimension is seen.
        Set<TideOfRenewalEntity> active = ACTIVE_EFFECTS.computeIfAbsent(
                caster.m_9236_().m_46472_(), ignored -> ConcurrentHashMap.newKeySet());
        prune(active, caster.m_9236_());
        if (active.size() >= MAX_ACTIVE_PER_DIMENSION) {
            return FailureReason.CAPACITY_REACHED;
        }
        return FailureReason.SUCCESS;
    }

    private static CastResult deploy(ServerLevel level, LivingEntity caster) {
        // Preflight runs again for players and NPC cultivators so deploy does not depend on their
        // callers' earlier check; castMaid has already made the same checks for a maid.
        FailureReason failure = caster instanceof ServerPlayer
                || caster instanceof WanderingCultivatorEntity
                ? preflight(caster) : FailureReason.SUCCESS;
        if (failure != FailureReason.SUCCESS) {
            return CastResult.failure(failure);
        }

        // selectRecipients puts the caster at slot 0 whenever its own gate passes, so an empty
        // list here means the caster itself failed that gate. One example is a maid for which
        // MaidCultivationAccess.find returns null.
        List<LivingEntity> recipients = selectRecipients(caster);
        if (recipients.isEmpty()) {
            return CastResult.failure(FailureReason.NO_RECIPIENTS);
        }

        // A null entity from m_20615_ is reported as SPAWN_REJECTED before any token is written.
        TideOfRenewalEntity tide = ModEntities.TIDE_OF_RENEWAL.get().m_20615_(level);
        if (tide == null) {
            return CastResult.failure(FailureReason.SPAWN_REJECTED);
        }
        float heal = SpellScalingHelper.scaledDamageFloat(caster, Spell.TIDE_OF_RENEWAL, BASE_HEAL);
        // A zero seed or zero token is replaced by a fixed non-zero constant, so configure never
        // receives 0.
        int visualSeed = nonZeroSeed(caster.m_217043_().m_188502_());
        long castToken = nonZeroToken(caster.m_217043_().m_188505_());
        tide.configure(caster, recipients, visualSeed, heal, castToken);
        UUID ownerId = caster.m_20148_();
        // The token is recorded in the map and the persistent tag before the spawn call. This way,
        // any register run for this tide, whether from onEntityJoin or from the explicit call
        // below, finds it as the latest token and does not supersede it.
        Long previousRuntimeToken = LATEST_CAST_TOKENS.put(ownerId, castToken);
        CompoundTag persistent = caster.getPersistentData();
        // The previous runtime and persistent tokens are kept so that a failed spawn can be rolled
        // back to exactly the earlier state.
        boolean hadPersistentToken = persistent.m_128425_(LATEST_CAST_TOKEN_TAG, Tag.TAG_LONG);
        long previousPersistentToken = persistent.m_128454_(LATEST_CAST_TOKEN_TAG);
        persistent.m_128356_(LATEST_CAST_TOKEN_TAG, castToken);
        boolean admitted;
        // If m_7967_ throws, the token writes are undone and the tide is discarded before the
        // exception is rethrown, so no half-registered cast survives.
        try {
            admitted = level.m_7967_(tide);
        } catch (RuntimeException spawnFailure) {
            restoreLatestCastToken(caster, previousRuntimeToken, hadPersistentToken,
                    previousPersistentToken);
            tide.discardImmediately();
            throw spawnFailure;
        }
        // A spawn that is not admitted gets the same rollback, then returns SPAWN_REJECTED.
        if (!admitted) {
            restoreLatestCastToken(caster, previousRuntimeToken, hadPersistentToken,
                    previousPersistentToken);
            tide.discardImmediately();
            return CastResult.failure(FailureReason.SPAWN_REJECTED);
        }
        // register is called even if onEntityJoin already ran it. The set add and the owner put
        // are idempotent for the same tide.
        register(level, tide);

        playOpening(level, caster);
        return new CastResult(true, FailureReason.SUCCESS, tide, List.copyOf(recipients));
    }

    /**
     * Builds the heal route: the caster first, then other valid recipients nearest-first, capped
     * at eight entries in total. The caster must pass the same liveness and soul checks as any
     * recipient, and must be a recipient type or a maid found by MaidCultivationAccess.
     */
    public static List<LivingEntity> selectRecipients(@Nullable LivingEntity caster) {
        if (caster == null || !(caster.m_9236_() instanceof ServerLevel level)
                || !caster.m_6084_() || caster.m_213877_()
                || !(isRecipientType(caster) || MaidCultivationAccess.find(caster) != null)
                || !SoulStateHandler.canOrdinaryAffect(caster, caster)) {
            return List.of();
        }
        // The inflated box gives a coarse query, and the predicate then applies the exact range
        // test. candidate != caster is checked first, so isValidRecipient's caster shortcut never
        // applies here.
        List<LivingEntity> candidates = level.m_6443_(LivingEntity.class,
                caster.m_20191_().m_82400_(RANGE + RANGE_EPSILON),
                candidate -> candidate != caster
                        && isValidRecipient(level, caster, candidate)
                        && candidate.m_20182_().m_82557_(caster.m_20182_())
                        <= RANGE * RANGE + RANGE_EPSILON);
        // Ties in distance are broken by m_19879_, so equal-distance allies always come out in the
        // same order.
        candidates.sort(Comparator
                .comparingDouble((LivingEntity entity) ->
                        entity.m_20182_().m_82557_(caster.m_20182_()))
                .thenComparingInt(Entity::m_19879_));

        // The caster leads the route, followed by up to seven nearest allies.
        List<LivingEntity> route = new ArrayList<>(8);
        route.add(caster);
        // Deduplicates by UUID, which also stops the caster from appearing a second time.
        Set<UUID> seen = ConcurrentHashMap.newKeySet();
        seen.add(caster.m_20148_());
        for (LivingEntity candidate : candidates) {
            // At most seven allies follow the caster. With twelve valid candidates, only the seven
            // nearest are kept.
            if (route.size() >= 8) {
                break;
            }
            if (seen.add(candidate.m_20148_())) {
                route.add(candidate);
            }
        }
        return List.copyOf(route);
    }

    /**
     * Walks the route, caster included, and returns as soon as the second low member is found.
     * Because of short-circuit evaluation, low is incremented only for members whose health is
     * below the threshold.
     */
    private static boolean hasNpcLowHealthGroup(@Nullable WanderingCultivatorEntity caster) {
        if (caster == null) {
            return false;
        }
        int low = 0;
        for (LivingEntity recipient : selectRecipients(caster)) {
            if (recipient.m_21223_() < WanderingCultivatorEntity.effectiveMaxHealth(recipient)
                    * NPC_LOW_HEALTH_FRACTION && ++low >= NPC_REQUIRED_LOW_ALLIES) {
                return true;
            }
        }
        return false;
    }

    /**
     * The target must be in the caster's level, pass the liveness, m_5833_, soul and faction
     * checks, and be a recipient type. The one exception is the caster itself, which may be of any
     * type, as a maid is.
     */
    private static boolean isValidRecipient(ServerLevel level, LivingEntity caster,
                                            @Nullable LivingEntity target) {
        return target != null && target.m_9236_() == level && target.m_6084_()
                && !target.m_213877_() && !target.m_5833_()
                && (target == caster || isRecipientType(target))
                && SoulStateHandler.canOrdinaryAffect(caster, target)
                && SummonOwnerRules.sameFaction(level, caster, target);
    }

    private static boolean isRecipientType(LivingEntity target) {
        return target instanceof ServerPlayer
                || target instanceof WanderingCultivatorEntity
                || target instanceof OwnedSummon;
    }

    /**
     * Called once per route slot. It skips out-of-range indexes and tides that are not in their
     * active phase, then re-validates the target at arrival time. The reported heal is the real
     * health gain: healing 25 on a target at 10 of 20 health reports 10. Each arrival removes at
     * most one harmful effect.
     */
    public static ArrivalResult resolveArrival(ServerLevel level, TideOfRenewalEntity tide,
                                               LivingEntity owner, int index) {
        if (level == null || tide == null || owner == null
                || index < 0 || index >= tide.targetCount() || !tide.isActivePhase()) {
            return ArrivalResult.skipped();
        }
        UUID targetId = tide.targetUuid(index);
        // When the slot's UUID is the owner's, the owner object is used directly rather than
        // looked up through tide.target.
        LivingEntity target = targetId != null && targetId.equals(owner.m_20148_())
                ? owner : tide.target(level, index);
        if (!isValidRecipient(level, owner, target)) {
            return ArrivalResult.skipped();
        }

        float before = target.m_21223_();
        target.m_5634_(tide.healAmount());
        float actualHeal = Math.max(0.0F, target.m_21223_() - before);

        MobEffect selected = selectHarmfulEffect(target);
        // An effect counts as removed only if m_21195_ returns true. Otherwise the arrival reports
        // no cleanse and skips the cleanse particles.
        MobEffect removed = selected != null && target.m_21195_(selected) ? selected : null;
        playArrival(level, owner, target, index, removed != null);
        return new ArrivalResult(TideOfRenewalEntity.ArrivalOutcome.ARRIVED, actualHeal, removed);
    }

    /**
     * Wither is cleansed first, then poison; any other harmful effect follows, ordered by registry key
     * so the choice is reproducible.
     */
    @Nullable
    public static MobEffect selectHarmfulEffect(@Nullable LivingEntity target) {
        // distinct collapses several instances of the same effect. String.valueOf turns a missing
        // registry key into "null", so the sort still completes. With three harmful effects where
        // only one ranks 0, that one is chosen.
        if (target == null) {
            return null;
        }
        return target.m_21220_().stream()
                .map(MobEffectInstance::m_19544_)
                .filter(effect -> effect.m_19483_() == MobEffectCategory.HARMFUL)
                .distinct()
                .sorted(Comparator
                        .comparingInt(TideOfRenewalHandler::harmfulPriority)
                        .thenComparing(effect -> String.valueOf(
                                BuiltInRegistries.f_256974_.m_7981_(effect))))
                .findFirst()
                .orElse(null);
    }

    /**
     * The two effects matched here rank 0 and 1. Every other effect ranks 2 and falls back to
     * ordering by registry key.
     */
    private static int harmfulPriority(MobEffect effect) {
        if (effect == MobEffects.f_19615_) {
            return 0;
        }
        if (effect == MobEffects.f_19614_) {
            return 1;
        }
        return 2;
    }

    /**
     * Clamps the index into 0..7, so a negative index plays at 0.82.
     */
    public static float arrivalPitch(int index) {
        return ARRIVAL_PITCHES[Mth.m_14045_(index, 0, ARRIVAL_PITCHES.length - 1)];
    }

    /**
     * Keeps tracking in step with the tide's phase on every tick. Because register re-verifies the
     * cast token each time, a tide whose owner's token was invalidated is superseded on its next
     * tick.
     */
    public static void onControllerTick(ServerLevel level,
                                        TideOfRenewalEntity tide) {
        if (level == null || tide == null || tide.m_213877_()) {
            return;
        }
        if (tide.isActivePhase()) {
            register(level, tide);
        } else {
            unregister(level, tide);
        }
    }

    /**
     * All further work is skipped whenever beginRelease returns false. When release does proceed
     * on a server level, the tide is untracked, and the completion sound and particles play only
     * for COMPLETED.
     */
    public static void finish(@Nullable TideOfRenewalEntity tide,
                              @Nullable TideOfRenewalEntity.ReleaseReason reason) {
        if (tide == null) {
            return;
        }
        if (!tide.beginRelease(reason)) {
            return;
        }
        if (tide.m_9236_() instanceof ServerLevel level) {
            unregister(level, tide);
            if (reason == TideOfRenewalEntity.ReleaseReason.COMPLETED) {
                playCompletion(level, tide);
            }
        }
    }

    /**
     * Resolves the owner's tracked tide. It lazily evicts a stale entry (removed, no longer
     * active, or in another level than the caster) and returns null for it.
     */
    @Nullable
    public static TideOfRenewalEntity activeEffect(@Nullable LivingEntity caster) {
        if (caster == null) {
            return null;
        }
        TideOfRenewalEntity tide = ACTIVE_BY_OWNER.get(caster.m_20148_());
        if (tide == null || tide.m_213877_() || !tide.isActivePhase()
                || tide.m_9236_() != caster.m_9236_()) {
            if (tide != null) {
                ACTIVE_BY_OWNER.remove(caster.m_20148_(), tide);
            }
            return null;
        }
        return tide;
    }

    /**
     * Plays two layered sounds at the caster, plus mist and foam bursts around
     * TideOfRenewalEntity.centerOf(caster).
     */
    private static void playOpening(ServerLevel level, LivingEntity caster) {
        SoundSource source = soundSource(caster);
        level.m_6263_(null, caster.m_20185_(), caster.m_20186_(), caster.m_20189_(),
                SoundEvents.f_12278_, source, 0.82F, 0.88F);
        level.m_6263_(null, caster.m_20185_(), caster.m_20186_(), caster.m_20189_(),
                SoundEvents.f_11767_, source, 0.52F, 1.34F);
        Vec3 center = TideOfRenewalEntity.centerOf(caster);
        level.m_8767_(ModParticles.WAVE_MIST.get(), center.f_82479_, center.f_82480_, center.f_82481_,
                12, 1.25D, 1.35D, 1.25D, 0.025D);
        level.m_8767_(ModParticles.WAVE_FOAM_FLECK.get(), center.f_82479_, center.f_82480_, center.f_82481_,
                9, 1.10D, 1.10D, 1.10D, 0.045D);
    }

    /**
     * The sound pitch follows the route slot, so successive arrivals rise in pitch. An extra
     * particle burst marks a successful cleanse.
     */
    private static void playArrival(ServerLevel level, LivingEntity owner, LivingEntity target,
                                    int index, boolean cleansed) {
        SoundSource source = soundSource(owner);
        level.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                SoundEvents.f_144243_, source, 0.66F, arrivalPitch(index));
        Vec3 center = TideOfRenewalEntity.centerOf(target);
        level.m_8767_(ModParticles.WAVE_FOAM_FLECK.get(), center.f_82479_, center.f_82480_, center.f_82481_,
                6, 0.55D, 1.05D, 0.55D, 0.035D);
        level.m_8767_(ParticleTypes.f_123748_, center.f_82479_, center.f_82480_, center.f_82481_,
                7, 0.48D, 0.92D, 0.48D, 0.02D);
        if (cleansed) {
            level.m_8767_(ParticleTypes.f_123810_, center.f_82479_, center.f_82480_, center.f_82481_,
                    8, 0.38D, 0.82D, 0.38D, 0.025D);
        }
    }

    /**
     * Plays at the tide's anchor rather than at any entity, always with the NEUTRAL source. The
     * last burst is raised by 0.6.
     */
    private static void playCompletion(ServerLevel level, TideOfRenewalEntity tide) {
        Vec3 center = tide.anchor();
        level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_,
                SoundEvents.f_11822_, SoundSource.NEUTRAL, 0.42F, 1.58F);
        level.m_8767_(ModParticles.WAVE_MIST.get(), center.f_82479_, center.f_82480_, center.f_82481_,
                14, 1.35D, 1.15D, 1.35D, 0.018D);
        level.m_8767_(ParticleTypes.f_123810_, center.f_82479_, center.f_82480_ + 0.6D, center.f_82481_,
                7, 0.72D, 0.62D, 0.72D, 0.015D);
    }

    /**
     * Player casters sound under PLAYERS and every other caster under NEUTRAL.
     */
    private static SoundSource soundSource(LivingEntity owner) {
        return owner instanceof ServerPlayer ? SoundSource.PLAYERS : SoundSource.NEUTRAL;
    }

    private static int nonZeroSeed(int seed) {
        return seed == 0 ? 0x5449_4445 : seed;
    }

    /**
     * invalidateLatestCast also passes its values through here, so no stored token is ever 0.
     */
    private static long nonZeroToken(long token) {
        return token == 0L ? 0x5449_4445_544F_4B45L : token;
    }

    /**
     * Undoes deploy's token writes exactly. A map entry or tag that did not exist before is
     * removed rather than set.
     */
    private static void restoreLatestCastToken(LivingEntity owner,
                                               @Nullable Long previousRuntimeToken,
                                               boolean hadPersistentToken,
                                               long previousPersistentToken) {
        UUID ownerId = owner.m_20148_();
        if (previousRuntimeToken == null) {
            LATEST_CAST_TOKENS.remove(ownerId);
        } else {
            LATEST_CAST_TOKENS.put(ownerId, previousRuntimeToken);
        }
        if (hadPersistentToken) {
            owner.getPersistentData().m_128356_(LATEST_CAST_TOKEN_TAG, previousPersistentToken);
        } else {
            owner.getPersistentData().m_128473_(LATEST_CAST_TOKEN_TAG);
        }
    }

    /**
     * The expected token comes from the runtime map first, then from the persistent tag, which is
     * cached back into the map. If neither exists, this tide's token becomes the latest and the
     * tide is accepted. Otherwise the tide is accepted only on a match: with 42 expected, a tide
     * carrying 42 passes and one carrying 17 fails. The Long is unboxed, so the comparison is by
     * value.
     */
    private static boolean claimOrVerifyLatestCast(LivingEntity owner,
                                                   TideOfRenewalEntity tide) {
        UUID ownerId = owner.m_20148_();
        long controllerToken = tide.castToken();
        Long expected = LATEST_CAST_TOKENS.get(ownerId);
        CompoundTag persistent = owner.getPersistentData();
        if (expected == null && persistent.m_128425_(LATEST_CAST_TOKEN_TAG, Tag.TAG_LONG)) {
            expected = persistent.m_128454_(LATEST_CAST_TOKEN_TAG);
            LATEST_CAST_TOKENS.put(ownerId, expected);
        }
        if (expected == null) {
            persistent.m_128356_(LATEST_CAST_TOKEN_TAG, controllerToken);
            LATEST_CAST_TOKENS.put(ownerId, controllerToken);
            return true;
        }
        return expected == controllerToken;
    }

    /**
     * Does nothing for an entity that never held a token. Otherwise it stores a fresh random token
     * that differs from the previous one, so every tide carrying the old token fails verification
     * at its next register. If the random value equals the previous 5, 6 is used instead.
     */
    private static void invalidateLatestCast(LivingEntity owner) {
        UUID ownerId = owner.m_20148_();
        CompoundTag persistent = owner.getPersistentData();
        if (!LATEST_CAST_TOKENS.containsKey(ownerId)
                && !persistent.m_128425_(LATEST_CAST_TOKEN_TAG, Tag.TAG_LONG)) {
            return;
        }
        long previous = LATEST_CAST_TOKENS.getOrDefault(ownerId,
                persistent.m_128454_(LATEST_CAST_TOKEN_TAG));
        long invalidated = nonZeroToken(owner.m_217043_().m_188505_());
        if (invalidated == previous) {
            invalidated = nonZeroToken(invalidated + 1L);
        }
        LATEST_CAST_TOKENS.put(ownerId, invalidated);
        persistent.m_128356_(LATEST_CAST_TOKEN_TAG, invalidated);
    }

    /**
     * If the owner is found and the token check fails, the tide begins a SUPERSEDED release and is
     * not tracked. If the owner cannot be resolved, the tide is tracked per dimension but not per
     * owner.
     */
    private static void register(ServerLevel level, TideOfRenewalEntity tide) {
        LivingEntity owner = tide.owner(level);
        if (owner != null && !claimOrVerifyLatestCast(owner, tide)) {
            tide.beginRelease(TideOfRenewalEntity.ReleaseReason.SUPERSEDED);
            return;
        }
        ACTIVE_EFFECTS.computeIfAbsent(level.m_46472_(), ignored -> ConcurrentHashMap.newKeySet())
                .add(tide);
        UUID ownerId = tide.ownerUuid();
        if (owner != null && ownerId != null && tide.isActivePhase()) {
            ACTIVE_BY_OWNER.put(ownerId, tide);
        }
    }

    /**
     * Removes the tide from its dimension set and, only if it is still the stored value, from the
     * owner map.
     */
    private static void unregister(ServerLevel level, TideOfRenewalEntity tide) {
        Set<TideOfRenewalEntity> effects = ACTIVE_EFFECTS.get(level.m_46472_());
        if (effects != null) {
            effects.remove(tide);
        }
        UUID ownerId = tide.ownerUuid();
        if (ownerId != null) {
            ACTIVE_BY_OWNER.remove(ownerId, tide);
        }
    }

    /**
     * Drops null, removed or inactive tides, and any tide whose level is not the one being pruned.
     */
    private static void prune(Set<TideOfRenewalEntity> effects, Level level) {
        effects.removeIf(tide -> tide == null || tide.m_213877_()
                || !tide.isActivePhase() || tide.m_9236_() != level);
    }

    /**
     * Each set is iterated over a copy, because finish calls unregister, which removes from that
     * same set.
     */
    private static void finishOwner(UUID ownerId,
                                    TideOfRenewalEntity.ReleaseReason reason) {
        for (Set<TideOfRenewalEntity> effects : ACTIVE_EFFECTS.values()) {
            for (TideOfRenewalEntity tide : new ArrayList<>(effects)) {
                if (ownerId.equals(tide.ownerUuid())) {
                    finish(tide, reason);
                }
            }
        }
    }

    /**
     * Only CASTER_LOCKED has its own message key. Every other failure shares the unavailable key.
     */
    private static void notifyFailure(@Nullable ServerPlayer player, FailureReason reason) {
        if (player == null || reason == FailureReason.SUCCESS) {
            return;
        }
        String key = reason == FailureReason.CASTER_LOCKED
                ? "message.teldavo_cultivation.tide_of_renewal.locked"
                : "message.teldavo_cultivation.tide_of_renewal.unavailable";
        player.m_5661_(Component.m_237115_(key), true);
    }

    /**
     * Tracks every tide that joins a server level, including ones that deploy did not spawn. Those
     * still face the token check in register.
     */
    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (event.getLevel() instanceof ServerLevel level
                && event.getEntity() instanceof TideOfRenewalEntity tide) {
            register(level, tide);
        }
    }

    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        if (event.getLevel() instanceof ServerLevel level
                && event.getEntity() instanceof TideOfRenewalEntity tide) {
            unregister(level, tide);
        }
    }

    /**
     * Prunes once per server level tick, in the START phase only.
     */
    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.START || event.level.f_46443_
                || !(event.level instanceof ServerLevel level)) {
            return;
        }
        Set<TideOfRenewalEntity> effects = ACTIVE_EFFECTS.computeIfAbsent(
                level.m_46472_(), ignored -> ConcurrentHashMap.newKeySet());
        prune(effects, level);
    }

    /**
     * The token is invalidated first, so any of this player's tides that is not in a tracked set
     * is still superseded when it next registers.
     */
    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        invalidateLatestCast(player);
        finishOwner(player.m_20148_(), TideOfRenewalEntity.ReleaseReason.OWNER_LOST);
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(
            PlayerEvent.PlayerChangedDimensionEvent event) {
        // A dimension change ends the player's tides just as a logout does.
        invalidateLatestCast(event.getEntity());
        finishOwner(event.getEntity().m_20148_(),
                TideOfRenewalEntity.ReleaseReason.OWNER_LOST);
    }

    /**
     * Carries the latest cast token over to the cloned player, preferring the runtime value and
     * falling back to the original player's persistent data.
     */
    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        CompoundTag originalData = event.getOriginal().getPersistentData();
        // The runtime map is read by the new player's UUID and takes priority over the original
        // player's tag.
        Long runtimeToken = LATEST_CAST_TOKENS.get(player.m_20148_());
        if (runtimeToken != null) {
            player.getPersistentData().m_128356_(LATEST_CAST_TOKEN_TAG, runtimeToken);
        } else if (originalData.m_128425_(LATEST_CAST_TOKEN_TAG, Tag.TAG_LONG)) {
            long token = originalData.m_128454_(LATEST_CAST_TOKEN_TAG);
            player.getPersistentData().m_128356_(LATEST_CAST_TOKEN_TAG, token);
            LATEST_CAST_TOKENS.put(player.m_20148_(), token);
        }
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        LivingEntity living = event.getEntity();
        // Runs for every dying living entity. invalidateLatestCast does nothing for entities that
        // never held a token.
        invalidateLatestCast(living);
        finishOwner(living.m_20148_(), TideOfRenewalEntity.ReleaseReason.OWNER_LOST);
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            // Only the tracking maps are cleared. LATEST_CAST_TOKENS and the persistent tags are
            // kept.
            ACTIVE_EFFECTS.remove(level.m_46472_());
            ACTIVE_BY_OWNER.entrySet().removeIf(entry -> entry.getValue().m_9236_() == level);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The persistent tags remain, so claimOrVerifyLatestCast can restore the expected tokens
        // after a restart.
        ACTIVE_EFFECTS.clear();
        ACTIVE_BY_OWNER.clear();
        LATEST_CAST_TOKENS.clear();
    }

    /** Clears all Tide state tied to one test level. */
    public static void clearForGameTest(@Nullable ServerLevel level) {
        if (level == null) {
            return;
        }
        // The set is removed first, so finish's unregister finds no set. The entity sweep below
        // then catches any tide in the level that was never tracked.
        Set<TideOfRenewalEntity> effects = ACTIVE_EFFECTS.remove(level.m_46472_());
        if (effects != null) {
            for (TideOfRenewalEntity tide : new ArrayList<>(effects)) {
                finish(tide, TideOfRenewalEntity.ReleaseReason.TEST_CLEANUP);
                tide.discardImmediately();
            }
        }
        // A tide can be finished here a second time; whether that does anything depends on
        // beginRelease's result. Every living entity in the level also has its token invalidated.
        for (Entity entity : level.m_8583_()) {
            if (entity instanceof TideOfRenewalEntity tide) {
                finish(tide, TideOfRenewalEntity.ReleaseReason.TEST_CLEANUP);
                tide.discardImmediately();
            }
            if (entity instanceof LivingEntity living) {
                invalidateLatestCast(living);
            }
        }
        ACTIVE_BY_OWNER.entrySet().removeIf(entry -> entry.getValue().m_9236_() == level);
    }

    /** Releases one owner's in-flight effects and invalidates its latest cast token. */
    public static void clearOwnerForGameTest(@Nullable LivingEntity owner) {
        if (owner == null) {
            return;
        }
        finishOwner(owner.m_20148_(), TideOfRenewalEntity.ReleaseReason.TEST_CLEANUP);
        invalidateLatestCast(owner);
    }

    /** Makes an in-flight fixture stale without issuing a player-visible message or world cleanup. */
    public static void supersedeOwnerForGameTest(@Nullable LivingEntity owner) {
        // Only the token changes. The tide is superseded the next time register runs for it,
        // without calling finish.
        if (owner != null) {
            invalidateLatestCast(owner);
        }
    }
}
