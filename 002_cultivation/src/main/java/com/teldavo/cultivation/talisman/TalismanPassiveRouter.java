/*
 * Turns server-side combat, status and world events into passive activations of inscribed
 * talismans and custom spell passives for players. Event handlers and public offer methods drop
 * events raised while a talisman is running or caused by talisman-marked entities. They then call
 * routeInventoryPassive, which captures matching spell candidates and inventory talisman
 * candidates and stores one PendingPassive per player. At the end phase of each server tick,
 * onServerTick polls Qi and burning edges, expires stale entries and runs due ones: spells first,
 * then the first still-valid talisman, which consumes one item and starts a shared cooldown kept
 * in the player's persistent data. Static maps hold per-player state and are cleared on logout and
 * server stop.
 */
package com.teldavo.cultivation.talisman;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.talisman.CompiledTalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanTriggerType;
import com.teldavo.cultivation.cultivation.talisman.TalismanUseMode;
import com.teldavo.cultivation.entity.summon.SummonOwnerRules;
import com.teldavo.cultivation.entity.talisman.TalismanAttachmentEntity;
import com.teldavo.cultivation.entity.talisman.TalismanProjectileEntity;
import com.teldavo.cultivation.event.SectCombatHandler;
import com.teldavo.cultivation.event.SoulStateHandler;
import com.teldavo.cultivation.inventory.PlayerItemReturn;
import com.teldavo.cultivation.item.talisman.InscribedTalismanItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.living.ShieldBlockEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/** Routes server events to passive talismans and custom spell passives, queueing at most one activation per player. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class TalismanPassiveRouter {
    /**
     * Ticks after a successful talisman activation before any other passive talisman of the same
     * player can be chosen; spell candidates are not gated by it in this class.
     */
    public static final int GLOBAL_COOLDOWN_TICKS = 40;
    /**
     * Fraction of maximum health at or below which the health left after a hit counts as low, e.g.
     * 6 with a maximum of 20.
     */
    public static final float LOW_HEALTH_THRESHOLD = 0.30F;
    /**
     * Fractions of maximum Qi used by evaluateLowQiTransition: falling to the lower one fires
     * LOW_QI, and the trigger rearms only after Qi climbs back to the higher one.
     */
    public static final double LOW_QI_THRESHOLD = 0.2;
    public static final double LOW_QI_REARM_THRESHOLD = 0.35;
    /**
     * Minimum fall distance reported by LivingFallEvent that counts as a hard landing.
     */
    public static final float HARD_LANDING_MIN_DISTANCE = 6.0F;
    /**
     * Cap on players with a queued activation at once; further events are dropped rather than
     * queued.
     */
    public static final int MAX_PENDING_PASSIVES = 1024;
    public static final int CUSTOM_SPELL_QI_FEEDBACK_COOLDOWN_TICKS = 600;
    /**
     * A queued activation is due one tick after capture and is discarded once twenty ticks have
     * passed without it running.
     */
    private static final int PENDING_TIMEOUT_TICKS = 20;
    /**
     * Default and maximum length of a suppression window; requested lengths are clamped into
     * 1..1200 ticks.
     */
    private static final int TALISMAN_DESCENDANT_SUPPRESSION_TICKS = 20;
    private static final int MAX_TALISMAN_DESCENDANT_SUPPRESSION_TICKS = 1200;
    /**
     * Key inside the player's PlayerPersisted compound that holds the game time from which the
     * next talisman may fire.
     */
    private static final String TAG_PASSIVE_READY_AT = "TeldavoTalismanPassiveReadyAt";
    /**
     * Boolean persistent-data flag that makes any entity count as a talisman descendant.
     */
    private static final String TAG_TALISMAN_DESCENDANT = "TeldavoTalismanDescendant";
    /**
     * Reddish dust spawned around the player after a talisman fires.
     */
    private static final DustParticleOptions ACTIVATION_DUST =
            new DustParticleOptions(new Vector3f(0.88F, 0.055F, 0.030F), 1.05F);
    /**
     * At most one queued activation per player UUID; while an entry exists the player ignores new
     * events until it runs, expires or is removed at logout.
     */
    private static final Map<UUID, PendingPassive> PENDING = new HashMap<>();
    /**
     * Last known low-Qi armed state per player, seeded at login or on the first poll.
     */
    private static final Map<UUID, Boolean> OBSERVED_LOW_QI_ARMED = new HashMap<>();
    /**
     * Whether the player was burning at the previous poll, so IGNITED fires only on the edge from
     * not burning to burning.
     */
    private static final Map<UUID, Boolean> OBSERVED_IGNITION = new HashMap<>();
    /** Game time until which observable edges of an entity hit by talisman effects are ignored. */
    private static final Map<UUID, Long> DESCENDANT_SUPPRESSION_UNTIL = new HashMap<>();

    /**
     * Holds only static state and handlers; no instances are made.
     */
    private TalismanPassiveRouter() {
    }

    /** Low-Qi hysteresis decision: whether the trigger stays armed and whether it fired. */
    public record LowQiTransition(boolean armed, boolean triggered) {}

    /**
     * Armed means Qi is strictly above the low line, so a player already at or below it does not
     * fire LOW_QI at once; with a maximum of zero or less it is never armed.
     */
    public static boolean initialLowQiArmed(long currentQi, long maxQi) {
        return maxQi > 0L && currentQi > Math.max(0L, (long) Math.floor(maxQi * LOW_QI_THRESHOLD));
    }

    /**
     * The low line is floor(max*0.2) and the rearm line is ceil(max*0.35), but at least one above
     * the low line. With max 100, low is 20 and rearm 35: armed at 20 gives (false, true);
     * disarmed at 30 stays (false, false); disarmed at 35 gives (true, false) without firing. Only
     * an armed state can fire, so one dip fires once.
     */
    public static LowQiTransition evaluateLowQiTransition(boolean armed, long currentQi, long maxQi) {
        if (maxQi <= 0L) return new LowQiTransition(false, false);
        long low = Math.max(0L, (long) Math.floor(maxQi * LOW_QI_THRESHOLD));
        long rearm = Math.max(low + 1L, (long) Math.ceil(maxQi * LOW_QI_REARM_THRESHOLD));
        if (!armed && currentQi >= rearm) return new LowQiTransition(true, false);
        if (armed && currentQi <= low) return new LowQiTransition(false, true);
        return new LowQiTransition(armed, false);
    }

    /**
     * Runs at lowest priority so it sees the final amount and cancellation. Talisman-caused damage
     * only opens a suppression window on the victim. Otherwise a hurt player is offered ON_HURT,
     * with LOW_HEALTH listed first when the hit leaves them low, and a player attacker may be
     * offered a strike against the victim.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDamage(LivingDamageEvent event) {
        if (event.isCanceled() || event.getAmount() <= 0.0F
                || !(event.getEntity().m_9236_() instanceof ServerLevel level)) return;
        LivingEntity victim = event.getEntity();
        DamageSource source = event.getSource();
        // Also true whenever any talisman is executing, so damage dealt during an execution never
        // feeds new passives.
        if (isTalismanDescendant(source)) {
            suppressDescendantEdges(victim, level);
            return;
        }
        TalismanExecutionGuard.Context context = TalismanExecutionGuard.Context.root();
        if (victim instanceof ServerPlayer player) {
            // Health that will remain after this hit; e.g. 10 health taking 5 with a maximum of 20
            // leaves 5, which is at or below 6, so LOW_HEALTH is included.
            float after = victim.m_21223_() - event.getAmount();
            boolean low = after <= victim.m_21233_() * LOW_HEALTH_THRESHOLD;
            // The causing living entity is remembered only by UUID and is looked up again when the
            // activation runs.
            UUID triggerTargetUuid = source.m_7639_() instanceof LivingEntity living ? living.m_20148_() : null;
            // Triggers are in priority order: each talisman records the first one it accepts.
            routeInventoryPassive(player, context, triggerTargetUuid, low
                    ? new TalismanTriggerType[]{TalismanTriggerType.LOW_HEALTH,
                            TalismanTriggerType.ON_HURT}
                    : new TalismanTriggerType[]{TalismanTriggerType.ON_HURT});
        }
        // Independent of the victim branch above, so one hit can queue for the victim and offer a
        // strike to the attacker in the same event.
        if (source.m_7639_() instanceof ServerPlayer attacker && validHostileRelation(attacker, victim)) {
            TalismanTriggerType strike = classifyStrike(source, attacker);
            if (strike != null) offerServerEvent(attacker, strike, victim);
        }
    }

    /**
     * Offers SUCCESSFUL_GUARD to a blocking player only when some damage was blocked, the damage
     * is not talisman-derived and the cause is a hostile living entity; a cause that is not living
     * yields null, which fails the hostility check.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onShieldBlock(ShieldBlockEvent event) {
        if (event.isCanceled() || event.getBlockedDamage() <= 0.0F
                || !(event.getEntity().m_9236_() instanceof ServerLevel)) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        DamageSource source = event.getDamageSource();
        boolean descendant = isTalismanDescendant(source);
        LivingEntity attacker = source.m_7639_() instanceof LivingEntity living ? living : null;
        boolean hostile = validHostileRelation(player, attacker);
        if (descendant) return;
        if (hostile) {
            offerServerEvent(player, TalismanTriggerType.SUCCESSFUL_GUARD, attacker);
        }
    }

    /**
     * Offers VANQUISH to the player who caused a hostile entity's death, passing a position taken
     * from the dying entity as the activation origin.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDeath(LivingDeathEvent event) {
        if (event.isCanceled() || !(event.getEntity().m_9236_() instanceof ServerLevel)
                || isTalismanDescendant(event.getSource())) {
            return;
        }
        if (event.getSource().m_7639_() instanceof ServerPlayer victor
                && validHostileRelation(victor, event.getEntity())) {
            routeInventoryPassive(victor, TalismanExecutionGuard.Context.root(), null,
                    event.getEntity().m_20191_().m_82399_(),
                    TalismanTriggerType.VANQUISH);
        }
    }

    /**
     * Offers AFFLICTED only for a harmful effect newly added to a player, with no earlier instance
     * of it, not from a talisman-marked source and not applied while a talisman is executing.
     */
    @SubscribeEvent
    public static void onMobEffectAdded(MobEffectEvent.Added event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !(player.m_9236_() instanceof ServerLevel)
                || event.getOldEffectInstance() != null
                || event.getEffectInstance().m_19544_().m_19483_()
                        != MobEffectCategory.HARMFUL
                || isTalismanDescendantEntity(event.getEffectSource())
                || TalismanExecutionGuard.currentContext() != null) return;
        LivingEntity source = event.getEffectSource() instanceof LivingEntity living
                ? living : null;
        offerServerEvent(player, TalismanTriggerType.AFFLICTED, source);
    }

    /**
     * Offers HARD_LANDING for a player falling at least 6 with a positive damage multiplier,
     * unless the player is inside a suppression window such as one opened by talisman damage.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingFall(LivingFallEvent event) {
        if (event.isCanceled() || event.getDistance() < HARD_LANDING_MIN_DISTANCE
                || event.getDamageMultiplier() <= 0.0F
                || !(event.getEntity() instanceof ServerPlayer player)
                || !(player.m_9236_() instanceof ServerLevel)) return;
        if (isTalismanObservableEdgeSuppressed(player)) return;
        if (TalismanExecutionGuard.currentContext() != null) return;
        offerServerEvent(player, TalismanTriggerType.HARD_LANDING, null);
    }

    /**
     * Lets other code report a spell cast by the player as a passive event with no target.
     */
    public static void offerSpellcast(ServerPlayer player) {
        offerServerEvent(player, TalismanTriggerType.SPELLCAST, null);
    }

    /** Offers SHIELD_BROKEN, plus SUCCESSFUL_GUARD when a hostile attacker is known. */
    public static void offerShieldBroken(ServerPlayer player, @Nullable LivingEntity attacker) {
        // A known attacker that is not hostile drops the event entirely, while an unknown attacker
        // still allows SHIELD_BROKEN on its own.
        if (player == null || !player.m_6084_() || !(player.m_9236_() instanceof ServerLevel)
                || TalismanExecutionGuard.currentContext() != null
                || attacker != null && !validHostileRelation(player, attacker)) return;
        routeInventoryPassive(player, TalismanExecutionGuard.Context.root(),
                attacker == null ? null : attacker.m_20148_(),
                attacker == null
                ? new TalismanTriggerType[]{TalismanTriggerType.SHIELD_BROKEN}
                : new TalismanTriggerType[]{TalismanTriggerType.SHIELD_BROKEN,
                        TalismanTriggerType.SUCCESSFUL_GUARD});
    }

    /**
     * Lets other combat code report a strike it has already classified; the hostility check
     * repeats in offerServerEvent.
     */
    public static void offerCombatStrike(ServerPlayer attacker, LivingEntity target, boolean ranged) {
        if (!validHostileRelation(attacker, target)) return;
        offerServerEvent(attacker, ranged ? TalismanTriggerType.RANGED_STRIKE
                : TalismanTriggerType.MELEE_STRIKE, target);
    }

    /** Entry point for any PASSIVE_EVENT trigger; ignored while a talisman is executing. */
    public static void offerServerEvent(ServerPlayer player, TalismanTriggerType trigger,
            @Nullable LivingEntity target) {
        // Only triggers whose runtime primitive is PASSIVE_EVENT pass, and the guard check stops a
        // running talisman from setting off further passives.
        if (player == null || trigger == null || !player.m_6084_()
                || !(player.m_9236_() instanceof ServerLevel)
                || trigger.runtimePrimitive() != TalismanTriggerType.RuntimePrimitive.PASSIVE_EVENT
                || TalismanExecutionGuard.currentContext() != null) {
            return;
        }
        // Strike, guard and vanquish triggers need a valid hostile target; the others accept a
        // null target.
        if (requiresHostileTarget(trigger) && !validHostileRelation(player, target)) return;
        routeInventoryPassive(player, TalismanExecutionGuard.Context.root(),
                target == null ? null : target.m_20148_(), trigger);
    }

    /**
     * A melee strike needs the damage type checked first and the player as the direct entity; a
     * ranged strike needs the damage-type tag checked second and a projectile owned by the player.
     * Any other damage returns null and no strike is offered.
     */
    private static TalismanTriggerType classifyStrike(DamageSource source, ServerPlayer attacker) {
        if (source.m_276093_(DamageTypes.f_268464_) && source.m_7640_() == attacker) {
            return TalismanTriggerType.MELEE_STRIKE;
        }
        if (source.m_269533_(DamageTypeTags.f_268524_)
                && source.m_7640_() instanceof Projectile projectile
                && projectile.m_19749_() == attacker) {
            return TalismanTriggerType.RANGED_STRIKE;
        }
        return null;
    }

    /**
     * True while any talisman executes, or when the direct or the causing entity of the source is
     * talisman-derived; a null source depends only on the guard.
     */
    public static boolean isTalismanDescendant(@Nullable DamageSource source) {
        return TalismanExecutionGuard.currentContext() != null
                || source != null && (isTalismanDescendantEntity(source.m_7640_())
                || isTalismanDescendantEntity(source.m_7639_()));
    }

    /**
     * Talisman projectile and attachment entities always count; any other entity counts once
     * markTalismanDescendant has set its flag.
     */
    public static boolean isTalismanDescendantEntity(@Nullable Entity entity) {
        return entity != null && (entity instanceof TalismanProjectileEntity
                || entity instanceof TalismanAttachmentEntity
                || entity.getPersistentData().m_128471_(TAG_TALISMAN_DESCENDANT));
    }

    /**
     * Marks an entity so damage, effects and deaths it causes are ignored by this router.
     */
    public static void markTalismanDescendant(@Nullable Entity entity) {
        if (entity != null) entity.getPersistentData().m_128379_(TAG_TALISMAN_DESCENDANT, true);
    }

    private static boolean requiresHostileTarget(TalismanTriggerType trigger) {
        return trigger == TalismanTriggerType.MELEE_STRIKE
                || trigger == TalismanTriggerType.RANGED_STRIKE
                || trigger == TalismanTriggerType.SUCCESSFUL_GUARD
                || trigger == TalismanTriggerType.VANQUISH;
    }

    /**
     * Hostile means two distinct entities in the same level, not friendly by summon ownership,
     * that the soul-state and sect rules allow to be affected offensively; a null on either side
     * is never hostile.
     */
    private static boolean validHostileRelation(LivingEntity owner, @Nullable LivingEntity target) {
        return owner != null && target != null && owner != target && owner.m_9236_() == target.m_9236_()
                && !SummonOwnerRules.isFriendlyTo(owner, target)
                && SoulStateHandler.canOrdinaryAffect(owner, target)
                && SectCombatHandler.canTargetOffensiveEffect(owner, target);
    }

    private static void suppressDescendantEdges(LivingEntity entity, ServerLevel level) {
        suppressDescendantEdges(entity, level, TALISMAN_DESCENDANT_SUPPRESSION_TICKS);
    }

    private static void suppressDescendantEdges(LivingEntity entity, ServerLevel level, int suppressionTicks) {
        if (entity == null) return;
        // Clamps the request, so 0 becomes 1 and 5000 becomes 1200.
        int boundedTicks = Math.max(1, Math.min(suppressionTicks, MAX_TALISMAN_DESCENDANT_SUPPRESSION_TICKS));
        // With an unknown game time the window ends far in the past and never suppresses anything.
        long until = sharedGameTime(level) + boundedTicks;
        // Never shorten an existing, longer suppression window.
        DESCENDANT_SUPPRESSION_UNTIL.merge(entity.m_20148_(), until, Math::max);
    }

    /**
     * Opens the default 20-tick window on a living entity; does nothing outside a server level.
     */
    public static void suppressTalismanObservableEdges(@Nullable LivingEntity entity) {
        if (entity != null && entity.m_9236_() instanceof ServerLevel level) {
            suppressDescendantEdges(entity, level);
        }
    }

    public static void suppressTalismanObservableEdges(@Nullable LivingEntity entity, int suppressionTicks) {
        if (entity != null && entity.m_9236_() instanceof ServerLevel level) {
            suppressDescendantEdges(entity, level, suppressionTicks);
        }
    }

    /**
     * Suppressed while the stored end time is at or after the current game time, so a window
     * includes its final tick; an entity with no entry is never suppressed.
     */
    public static boolean isTalismanObservableEdgeSuppressed(@Nullable LivingEntity entity) {
        if (entity != null && entity.m_9236_() instanceof ServerLevel level) {
            return DESCENDANT_SUPPRESSION_UNTIL.getOrDefault(entity.m_20148_(), Long.MIN_VALUE)
                    >= sharedGameTime(level);
        }
        return false;
    }

    private static void routeInventoryPassive(ServerPlayer player, TalismanExecutionGuard.Context context,
            @Nullable UUID triggerTargetUuid, TalismanTriggerType... triggers) {
        routeInventoryPassive(player, context, triggerTargetUuid, null, triggers);
    }

    /**
     * Refuses when game time is unknown or the player already has a queued activation. Spell
     * candidates are always captured, while talisman candidates are searched only outside the
     * cooldown. The stored dimension lets execution be dropped if the player changes level before
     * the next tick.
     */
    private static void routeInventoryPassive(ServerPlayer player, TalismanExecutionGuard.Context context,
            @Nullable UUID triggerTargetUuid, @Nullable Vec3 activationOrigin,
            TalismanTriggerType... triggers) {
        UUID playerUuid = player.m_20148_();
        long now = sharedGameTime(player);
        if (now == Long.MIN_VALUE || PENDING.containsKey(playerUuid)) return;
        List<CustomSpellPassiveRuntime.Candidate> spellCandidates =
                CultivationCapability.get(player)
                        .map(data -> CustomSpellPassiveRuntime.capture(data, triggers))
                        .orElse(List.of());
        List<Candidate> talismanCandidates = now < passiveReadyAt(player)
                ? List.of() : findCandidates(player, triggers);
        // Either kind of candidate alone is enough to queue; the global cap is checked only once
        // there is something to queue.
        if ((talismanCandidates.isEmpty() && spellCandidates.isEmpty())
                || PENDING.size() >= MAX_PENDING_PASSIVES) return;
        MinecraftServer server = player.m_20194_();
        if (server == null) return;
        PassiveEventEnvelope envelope = new PassiveEventEnvelope(triggerTargetUuid,
                activationOrigin, context, now);
        // Executed on the next server tick, dropped if still pending after the timeout.
        PENDING.put(playerUuid, new PendingPassive(server, talismanCandidates, spellCandidates, envelope,
                player.m_9236_().m_46472_(), now + 1L, now + PENDING_TIMEOUT_TICKS));
    }

    /**
     * Does its work once per tick in the end phase, using the same game-time clock that
     * sharedGameTime reads.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.getServer() == null
                || event.getServer().m_129783_() == null) return;
        MinecraftServer server = event.getServer();
        long now = server.m_129783_().m_46467_();
        // Edges are polled before expiry and execution, and anything they queue is due at now + 1,
        // so it runs on the next tick at the earliest.
        pollObservableEdges(server, now);
        // Windows ending before now are dropped; one ending exactly now still counts for this
        // tick.
        DESCENDANT_SUPPRESSION_UNTIL.entrySet().removeIf(entry -> entry.getValue() < now);
        if (PENDING.isEmpty()) return;
        // Entries belonging to another server instance are neither expired nor run here.
        PENDING.entrySet().removeIf(entry ->
                entry.getValue().server() == server && entry.getValue().expiresGameTime() <= now);
        if (PENDING.isEmpty()) return;
        // At most 96 due players run per tick, in UUID order; the rest wait and may hit their
        // 20-tick expiry first.
        List<UUID> due = PENDING.entrySet().stream()
                .filter(entry -> entry.getValue().server() == server
                        && entry.getValue().dueGameTime() <= now)
                .map(Map.Entry::getKey)
                .sorted()
                .limit(96)
                .toList();
        for (UUID playerUuid : due) {
            // The entry is removed before running, so the player can queue again afterwards.
            PendingPassive pending = PENDING.remove(playerUuid);
            if (pending != null) executePending(playerUuid, pending);
        }
    }

    /**
     * For every online player, compares this tick's state with the remembered one: LOW_QI fires
     * when the hysteresis reports a trigger, and IGNITED fires when the player starts burning
     * outside a suppression window.
     */
    private static void pollObservableEdges(MinecraftServer server, long now) {
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            CultivationData data = CultivationCapability.get(player).orElse(null);
            if (data != null) {
                long current = data.getCurrentQi();
                UUID playerUuid = player.m_20148_();
                // A player seen for the first time is seeded from the current Qi, so being low at
                // first sight fires nothing.
                boolean armed = OBSERVED_LOW_QI_ARMED.computeIfAbsent(playerUuid,
                        ignored -> initialLowQiArmed(current, data.getMaxQi()));
                LowQiTransition transition = evaluateLowQiTransition(armed, current, data.getMaxQi());
                OBSERVED_LOW_QI_ARMED.put(playerUuid, transition.armed());
                if (transition.triggered()) {
                    offerServerEvent(player, TalismanTriggerType.LOW_QI, null);
                }
            }
            // Burning means the value read here is above zero.
            boolean burning = player.m_20094_() > 0;
            Boolean wasBurning = OBSERVED_IGNITION.put(player.m_20148_(), burning);
            // A missing previous state is null, not FALSE, so the first observation of a player
            // never fires IGNITED.
            if (burning && Boolean.FALSE.equals(wasBurning)
                    && DESCENDANT_SUPPRESSION_UNTIL.getOrDefault(player.m_20148_(), Long.MIN_VALUE) < now) {
                offerServerEvent(player, TalismanTriggerType.IGNITED, null);
            }
        }
    }

    /**
     * Resolves the player again and drops the entry if they are offline, dead or in another
     * dimension. The target is looked up by UUID in the player's current level and becomes null if
     * gone or not living. Spells run first, and the IDs of spells that succeeded are passed to the
     * talisman step.
     */
    private static void executePending(UUID playerUuid, PendingPassive pending) {
        ServerPlayer livePlayer = pending.server().m_6846_().m_11259_(playerUuid);
        if (livePlayer == null || !livePlayer.m_6084_()
                || !livePlayer.m_9236_().m_46472_().equals(pending.dimension())) return;
        PassiveEventEnvelope envelope = pending.envelope();
        LivingEntity triggerTarget = envelope.targetUuid() == null ? null
                : (livePlayer.m_284548_().m_8791_(envelope.targetUuid()) instanceof LivingEntity living
                        ? living : null);
        CustomSpellPassiveRuntime.Summary spellSummary = CustomSpellPassiveRuntime.execute(
                livePlayer, pending.spellCandidates(), envelope.context(), triggerTarget,
                envelope.activationOrigin());
        executePendingTalisman(livePlayer, pending.talismanCandidates(), envelope, triggerTarget,
                spellSummary.successfulSpellIds());
    }

    private static void executePendingTalisman(ServerPlayer livePlayer, List<Candidate> candidates,
            PassiveEventEnvelope envelope, @Nullable LivingEntity triggerTarget,
            Set<String> successfulSpellIds) {
        // Also stops when a cooldown has started since capture, e.g. from another activation in
        // between.
        if (candidates == null || candidates.isEmpty()
                || sharedGameTime(livePlayer) < passiveReadyAt(livePlayer)) return;
        for (Candidate captured : candidates) {
            ItemStack liveStack = livePlayer.m_150109_().m_8020_(captured.slot());
            // A changed count or different item means the inventory moved since capture, so no
            // later candidate is tried either.
            if (!sameExactStack(liveStack, captured)) return;
            Optional<TalismanExecutor.PreparedPlan> prepared = TalismanExecutor.prepare(liveStack);
            if (prepared.isEmpty()
                    || prepared.get().compiled().useMode() != TalismanUseMode.PASSIVE
                    || !prepared.get().compiled().acceptsTrigger(captured.trigger())) return;
            // Skip talismans whose plan already fired as a custom spell for this event.
            if (successfulSpellIds.contains(prepared.get().compiled().canonicalHash())) continue;
            // At most one talisman fires per event; the first candidate that reaches here ends the
            // loop.
            executeTalismanCandidate(livePlayer, captured, liveStack, envelope, triggerTarget);
            return;
        }
    }

    /**
     * Runs a single-item copy so the plan sees one talisman whatever the stack size. The item is
     * taken before execution and put back on failure; on success the cooldown starts and dust and
     * a sound play at the player.
     */
    private static void executeTalismanCandidate(ServerPlayer player, Candidate captured,
            ItemStack liveStack, PassiveEventEnvelope envelope, @Nullable LivingEntity triggerTarget) {
        ItemStack executionCopy = liveStack.m_41777_();
        executionCopy.m_41764_(1);
        // Whether to consume depends on the ability flag read here; when it is set the stack is
        // left untouched and nothing needs restoring.
        boolean consumed = !player.m_150110_().f_35937_;
        if (consumed) {
            liveStack.m_41774_(1);
            // Marks the inventory changed and syncs the open menu so the client sees the reduced
            // count.
            player.m_150109_().m_6596_();
            player.f_36096_.m_38946_();
        }
        if (!TalismanExecutor.executePassive(player, executionCopy, captured.trigger(),
                envelope.context(), triggerTarget, envelope.activationOrigin())) {
            if (consumed) restoreConsumed(player, captured.slot(), executionCopy);
            return;
        }
        commitCooldown(player);
        player.m_150109_().m_6596_();
        player.f_36096_.m_38946_();
        ServerLevel level = player.m_284548_();
        level.m_8767_(ACTIVATION_DUST, player.m_20185_(), player.m_20186_() + 1.0,
                player.m_20189_(), 12, 0.32, 0.52, 0.32, 0.015);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11887_,
                SoundSource.PLAYERS, 0.72F, 1.35F);
    }

    /**
     * Puts one talisman back: into the same slot if it is empty, onto the stack there if it
     * matches and has room, otherwise through PlayerItemReturn. For example, a slot now holding a
     * full matching stack of 16 with a limit of 16 sends the item to PlayerItemReturn.
     */
    private static void restoreConsumed(ServerPlayer player, int slot, ItemStack executionCopy) {
        if (executionCopy.m_41619_()) return;
        ItemStack restored = executionCopy.m_41777_();
        restored.m_41764_(1);
        ItemStack current = player.m_150109_().m_8020_(slot);
        if (current.m_41619_()) player.m_150109_().m_6836_(slot, restored);
        else if (ItemStack.m_150942_(current, restored)
                && current.m_41613_() < current.m_41741_()) current.m_41769_(1);
        else PlayerItemReturn.deliverOrQueue(player, restored);
        player.m_150109_().m_6596_();
        player.f_36096_.m_38946_();
    }

    /**
     * Only slots 0 to 35 and slot 40 are scanned, and the list order decides which talisman is
     * tried first.
     */
    private static List<Candidate> findCandidates(ServerPlayer player,
            TalismanTriggerType... triggers) {
        Inventory inventory = player.m_150109_();
        List<Candidate> candidates = new ArrayList<>();
        // Main inventory slots, then the offhand slot.
        for (int slot = 0; slot < 36; slot++) {
            candidateAt(inventory, slot, triggers).ifPresent(candidates::add);
        }
        candidateAt(inventory, 40, triggers).ifPresent(candidates::add);
        // Stored as an unmodifiable list so the queued entry cannot change after capture.
        return List.copyOf(candidates);
    }

    /**
     * Only inscribed talismans whose plan prepares and is in PASSIVE mode qualify. The first
     * trigger in the given order that the plan accepts is recorded, with the slot, count and a
     * snapshot of the stack for the later comparison.
     */
    private static Optional<Candidate> candidateAt(Inventory inventory, int slot,
            TalismanTriggerType... triggers) {
        ItemStack stack = inventory.m_8020_(slot);
        if (!(stack.m_41720_() instanceof InscribedTalismanItem)) return Optional.empty();
        Optional<TalismanExecutor.PreparedPlan> prepared = TalismanExecutor.prepare(stack);
        if (prepared.isEmpty()) return Optional.empty();
        CompiledTalismanPlan compiled = prepared.get().compiled();
        if (compiled.useMode() != TalismanUseMode.PASSIVE) return Optional.empty();
        for (TalismanTriggerType trigger : triggers) {
            if (trigger != null && compiled.acceptsTrigger(trigger)) {
                return Optional.of(new Candidate(slot, stack.m_41613_(), stack.m_41777_(), trigger));
            }
        }
        return Optional.empty();
    }

    /**
     * The slot must hold a non-empty stack with the same count that matches the snapshot; taking
     * one item or changing its tags breaks the match.
     */
    private static boolean sameExactStack(ItemStack live, Candidate captured) {
        return live != null && !live.m_41619_()
                && live.m_41613_() == captured.count()
                && ItemStack.m_150942_(live, captured.snapshot());
    }

    /**
     * Reads the ready time from the PlayerPersisted compound of the player's persistent data.
     */
    private static long passiveReadyAt(ServerPlayer player) {
        CompoundTag persisted = player.getPersistentData().m_128469_("PlayerPersisted");
        return persisted.m_128454_(TAG_PASSIVE_READY_AT);
    }

    /**
     * Sets the ready time to now plus 40 ticks, e.g. a fire at time 1000 blocks talisman passives
     * until 1040, then writes the compound back under PlayerPersisted.
     */
    private static void commitCooldown(ServerPlayer player) {
        long now = sharedGameTime(player);
        if (now == Long.MIN_VALUE) return;
        CompoundTag persisted = player.getPersistentData().m_128469_("PlayerPersisted");
        persisted.m_128356_(TAG_PASSIVE_READY_AT, now + GLOBAL_COOLDOWN_TICKS);
        player.getPersistentData().m_128365_("PlayerPersisted", persisted);
    }

    /**
     * Returns Long.MIN_VALUE when no server is attached, which callers treat as an unknown time.
     */
    private static long sharedGameTime(ServerPlayer player) {
        return player != null && player.m_20194_() != null
                ? player.m_20194_().m_129783_().m_46467_()
                : Long.MIN_VALUE;
    }

    private static long sharedGameTime(ServerLevel level) {
        return level != null && level.m_7654_() != null && level.m_7654_().m_129783_() != null
                ? level.m_7654_().m_129783_().m_46467_()
                : Long.MIN_VALUE;
    }

    /**
     * Seeds the low-Qi and burning baselines at login, so states present on joining do not fire
     * edges.
     */
    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        CultivationCapability.get(player).ifPresent(data -> {
            long current = data.getCurrentQi();
            OBSERVED_LOW_QI_ARMED.put(player.m_20148_(),
                    initialLowQiArmed(current, data.getMaxQi()));
        });
        OBSERVED_IGNITION.put(player.m_20148_(), player.m_20094_() > 0);
    }

    /**
     * Drops all per-player state, including any queued activation, so a returning player starts
     * fresh.
     */
    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID playerUuid = event.getEntity().m_20148_();
        PENDING.remove(playerUuid);
        OBSERVED_LOW_QI_ARMED.remove(playerUuid);
        OBSERVED_IGNITION.remove(playerUuid);
        DESCENDANT_SUPPRESSION_UNTIL.remove(playerUuid);
        CustomSpellPassiveRuntime.clearPlayer(playerUuid);
    }

    /**
     * Clears everything tied to the stopped server; pending entries of other server instances are
     * kept.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        PENDING.entrySet().removeIf(entry -> entry.getValue().server() == event.getServer());
        OBSERVED_LOW_QI_ARMED.clear();
        OBSERVED_IGNITION.clear();
        DESCENDANT_SUPPRESSION_UNTIL.clear();
        CustomSpellPassiveRuntime.clearAll();
    }

    /**
     * slot, count and snapshot are compared against the live inventory when the activation runs.
     */
    private record Candidate(int slot, int count, ItemStack snapshot, TalismanTriggerType trigger) {
    }

    /**
     * observedAt keeps the capture time; context is the root guard context created when the event
     * was routed.
     */
    private record PassiveEventEnvelope(@Nullable UUID targetUuid,
                                        @Nullable Vec3 activationOrigin,
                                        TalismanExecutionGuard.Context context,
                                        long observedAt) {
    }

    /**
     * dueGameTime is one tick after capture and expiresGameTime twenty ticks after it.
     */
    private record PendingPassive(MinecraftServer server, List<Candidate> talismanCandidates,
                                  List<CustomSpellPassiveRuntime.Candidate> spellCandidates,
                                  PassiveEventEnvelope envelope,
                                  ResourceKey<Level> dimension,
                                  long dueGameTime, long expiresGameTime) {
        /**
         * Null candidate lists become empty lists and others are copied into unmodifiable lists.
         */
        PendingPassive {
            talismanCandidates = talismanCandidates == null
                    ? List.of() : List.copyOf(talismanCandidates);
            spellCandidates = spellCandidates == null
                    ? List.of() : List.copyOf(spellCandidates);
        }
    }
}
