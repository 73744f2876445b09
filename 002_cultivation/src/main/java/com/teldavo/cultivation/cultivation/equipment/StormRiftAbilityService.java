/*
 * Plans and runs a chained lightning strike from a Thunderstruck Peach Sword. prepare picks a
 * primary target, then greedily links more targets: each is the nearest eligible entity within six
 * blocks of the previous contact that a single lightning hit can reach. activate turns that plan
 * into per-target damage snapshots once. resolveHit then fires the first strike at once, and
 * scheduleNext queues each later strike three server ticks after the one before. Every strike
 * rechecks the owner and its target, so the chain can end early; finishHit sends visuals and
 * sounds and asks mayContinue whether the next planned hit runs.
 */
package com.teldavo.cultivation.cultivation.equipment;

import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.entity.summon.SummonOwnerRules;
import com.teldavo.cultivation.event.DeferredServerTickQueue;
import com.teldavo.cultivation.event.LightningArcHandler;
import com.teldavo.cultivation.event.PeachSwordStormImbueHandler;
import com.teldavo.cultivation.event.SectCombatHandler;
import com.teldavo.cultivation.event.SoulStateHandler;
import com.teldavo.cultivation.item.weapon.ThunderstruckPeachSwordItem;
import com.teldavo.cultivation.network.StormRiftVisualPacket;
import com.teldavo.cultivation.util.SpellBalanceTable;
import com.teldavo.cultivation.util.SpellScalingHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

final class StormRiftAbilityService {
    /**
     * Aim-assist reach for the primary target; canUseAtTarget checks the same reach as a squared
     * distance of 256.
     */
    private static final double PRIMARY_RANGE = 16.0D;
    private static final double CHAIN_RANGE = 6.0D;
    /**
     * Cap on planned hits including the primary, so one chain strikes at most four entities.
     */
    private static final int MAX_TARGETS = 4;
    /**
     * Delay between strikes; with four hits they land 0, 3, 6 and 9 ticks after activation.
     */
    private static final int STRIKE_INTERVAL_TICKS = 3;
    /**
     * Slack added when a queued strike fires, so a target that drifted slightly past CHAIN_RANGE
     * during the delay is still struck: (6 + 0.75)² = 45.5625.
     */
    private static final double CHAIN_RANGE_TOLERANCE = 0.75D;
    /**
     * With this the squared planning range becomes 36.0000001.
     */
    private static final double CONTACT_EPSILON = 1.0E-7D;

    private StormRiftAbilityService() {
    }

    /**
     * Returns null when no primary target resolves. Otherwise it walks from contact to contact,
     * skipping UUIDs already in selected, so no entity is chosen twice and the chain never bounces
     * back. The walk stops at MAX_TARGETS or at the first step with no reachable candidate, so a
     * plan holds one to four hits.
     */
    @Nullable
    static HuntPlan prepare(ServerLevel level, LivingEntity owner, @Nullable LivingEntity preferredTarget) {
        Hit primary = resolvePrimary(level, owner, preferredTarget);
        if (primary == null) {
            return null;
        }

        List<Hit> hits = new ArrayList<>(MAX_TARGETS);
        Set<java.util.UUID> selected = new LinkedHashSet<>();
        hits.add(primary);
        selected.add(primary.target().m_20148_());
        Hit current = primary;
        while (hits.size() < MAX_TARGETS) {
            // The search is centred on the last contact rather than on the owner, so each link
            // extends the chain outward from where the previous arc landed.
            Hit next = resolveNextHit(level, owner, current.contact(), selected);
            if (next == null) {
                break;
            }
            hits.add(next);
            selected.add(next.target().m_20148_());
            current = next;
        }
        return new HuntPlan(hits);
    }

    /**
     * Returns false off the server, for ineligible or invalid lightning targets, or when the
     * target's centre is more than 16 blocks from the owner's origin point (squared distance above
     * 256). Otherwise it asks LightningArcHandler whether a single hit from that point to the
     * centre resolves. resolvePrimary uses this as the whole check for WanderingCultivatorEntity
     * owners.
     */
    static boolean canUseAtTarget(LivingEntity owner, @Nullable LivingEntity target) {
        if (!(owner.m_9236_() instanceof ServerLevel level)
                || !isEligible(owner, target)
                || owner.m_146892_().m_82557_(centerOf(target)) > 256.0D
                || !LightningArcHandler.isValidLightningTarget(owner, target)) {
            return false;
        }
        Vec3 contact = centerOf(target);
        return LightningArcHandler.canResolveSingleLightningHit(level, owner, owner.m_146892_(), target, contact);
    }

    /**
     * Does nothing for a null plan or when the source stack's item is not a
     * ThunderstruckPeachSwordItem. All damage is fixed here, before any strike fires. The
     * tier-scaled rift damage is scaled for the owner as a LIGHTNING_ARC spell and floored at 1.0,
     * and each planned target then gets its own left-click damage snapshot from that value.
     */
    static void activate(ServerLevel level, LivingEntity owner, ItemStack source, HuntPlan plan) {
        if (plan == null || !(source.m_41720_() instanceof ThunderstruckPeachSwordItem sword)) {
            return;
        }

        float hostDamage = Math.max(1.0F,
                SpellScalingHelper.scaledDamageFloat(owner, Spell.LIGHTNING_ARC,
                        TreasureTierScaling.thunderRiftDamage(TreasureTierScaling.tierOf(source))));
        PeachSwordStormImbueHandler.OwnLeftClickImbueSnapshot riderSnapshot =
                PeachSwordStormImbueHandler.snapshotOwnLeftClickImbue(owner, source);
        // stormCap and riderSnapshot are captured once here and passed unchanged to every strike
        // in the chain.
        float stormCap = riderSnapshot == null ? 0.0F
                : SpellBalanceTable.realmCappedRiderLimit(owner, riderSnapshot.sword().spellLightningBonus());
        List<PlannedHit> plannedHits = plan.hits().stream()
                .map(hit -> new PlannedHit(hit.target(), hit.contact(),
                        PeachSwordStormImbueHandler.snapshotOwnLeftClickDamage(
                                owner, hit.target(), sword, hostDamage)))
                .toList();
        // Starts at index 0 with no previous contact, because the first strike measures from the
        // owner.
        resolveHit(level, owner, sword, stormCap, riderSnapshot, plannedHits, 0, null);
    }

    /**
     * WanderingCultivatorEntity owners skip aim assist and strike only their preferredTarget,
     * aimed at its centre. Every other owner ignores preferredTarget and takes the aim-assist pick
     * within PRIMARY_RANGE, filtered by the same eligibility and lightning-target checks. Either
     * path returns null unless a single hit from the owner's origin point to the contact resolves.
     */
    @Nullable
    private static Hit resolvePrimary(ServerLevel level, LivingEntity owner, @Nullable LivingEntity preferredTarget) {
        if (owner instanceof WanderingCultivatorEntity) {
            return canUseAtTarget(owner, preferredTarget)
                    ? new Hit(preferredTarget, centerOf(preferredTarget))
                    : null;
        }

        LightningArcHandler.AimAssistTarget acquired = LightningArcHandler.acquireAimAssistTarget(
                level, owner, PRIMARY_RANGE,
                target -> isEligible(owner, target) && LightningArcHandler.isValidLightningTarget(owner, target));
        if (acquired == null || !LightningArcHandler.canResolveSingleLightningHit(
                level, owner, owner.m_146892_(), acquired.target(), acquired.contact())) {
            return null;
        }
        return new Hit(acquired.target(), acquired.contact());
    }

    /**
     * Collects eligible, unselected entities whose centres lie within the squared chain range of
     * origin. It sorts them nearest first, breaking ties by the integer from m_19879_ so equal
     * distances always order the same way. It returns the first one a single hit from origin can
     * reach, so a blocked nearer candidate is passed over for a farther reachable one; it returns
     * null when none qualifies.
     */
    @Nullable
    private static Hit resolveNextHit(ServerLevel level, LivingEntity owner, Vec3 origin, Set<java.util.UUID> selected) {
        // Chain range squared, with a tiny epsilon so boundary contacts still count
        double rangeSqr = CHAIN_RANGE * CHAIN_RANGE + CONTACT_EPSILON;
        // The box is only a coarse prefilter; its corners lie about 10.4 blocks out, so the
        // squared-distance test in the predicate does the real six-block cut.
        AABB search = new AABB(origin, origin).m_82400_(CHAIN_RANGE);
        List<LivingEntity> candidates = level.m_6443_(LivingEntity.class, search,
                target -> !selected.contains(target.m_20148_())
                        && isEligible(owner, target)
                        && origin.m_82557_(centerOf(target)) <= rangeSqr).stream()
                .sorted(Comparator.comparingDouble((LivingEntity target) -> origin.m_82557_(centerOf(target)))
                        .thenComparingInt(Entity::m_19879_))
                .toList();
        for (LivingEntity candidate : candidates) {
            Vec3 contact = centerOf(candidate);
            if (LightningArcHandler.canResolveSingleLightningHit(level, owner, origin, candidate, contact)) {
                return new Hit(candidate, contact);
            }
        }
        return null;
    }

    /**
     * Runs one strike and, through finishHit, may queue the next. Later strikes run from the tick
     * queue, so everything is rechecked here. An out-of-range index, an owner failing the m_6084_
     * or m_213877_ checks or now in another level, or a target no longer eligible or valid ends
     * the whole chain silently, with no visual or sound.
     */
    private static void resolveHit(ServerLevel level, LivingEntity owner,
                                   ThunderstruckPeachSwordItem sword, float stormCap,
                                   @Nullable PeachSwordStormImbueHandler.OwnLeftClickImbueSnapshot riderSnapshot,
                                   List<PlannedHit> hits, int index, @Nullable Vec3 previousContact) {
        if (index < 0 || index >= hits.size()
                || !owner.m_6084_() || owner.m_213877_() || owner.m_9236_() != level) {
            return;
        }
        PlannedHit planned = hits.get(index);
        LivingEntity target = planned.target();
        if (!isEligible(owner, target) || !LightningArcHandler.isValidLightningTarget(owner, target)) {
            return;
        }

        // Later strikes start from the previous strike's endpoint as handed over by scheduleNext.
        Vec3 origin = index == 0 ? owner.m_146892_() : previousContact;
        if (!isFinite(origin)) {
            return;
        }
        // PlannedHit guarantees a finite contact, so the first strike keeps its planned contact.
        // Later strikes re-aim at the target's current centre, since ticks have passed since
        // planning.
        Vec3 contact = index == 0 && isFinite(planned.contact()) ? planned.contact() : centerOf(target);
        // Only later strikes get this live recheck. Example: a centre now 6.6 blocks away (43.56
        // squared) is still struck, while one at 7 blocks (49) ends the chain.
        if (index > 0 && !isWithinLiveChainRange(origin, contact)) {
            return;
        }
        PeachSwordStormImbueHandler.OwnLeftClickDamageSnapshot damageSnapshot = planned.damageSnapshot();
        final LightningArcHandler.ResolvedLightningHit result;
        // The rider suppression stays open only while this hit resolves, and try-with-resources
        // closes it even if resolution throws.
        try (PeachSwordStormImbueHandler.Suppression ignored =
                     PeachSwordStormImbueHandler.ownLeftClickRider(
                             owner, target, riderSnapshot, damageSnapshot, stormCap)) {
            // Damage is the total from the activation-time snapshot, so changes to the owner after
            // activation do not alter later strikes; the owner fills both entity arguments.
            result = LightningArcHandler.resolveSingleLightningHit(
                    level,
                    owner,
                    owner,
                    origin,
                    target,
                    damageSnapshot.totalDamage(),
                    null,
                    contact);
        }
        finishHit(level, owner, sword, stormCap, riderSnapshot, hits, index, origin, result);
    }

    /**
     * Only a result that struck something yields an endpoint, and only then are the visual and
     * contact sounds sent. The visual is flagged as a barrier contact when a shield intercepted or
     * the stop reason is a personal shield or sect dome. A miss plays the empty-cast sound on the
     * first strike only, so a failed later link ends quietly.
     */
    private static void finishHit(ServerLevel level, LivingEntity owner,
                                  ThunderstruckPeachSwordItem sword, float stormCap,
                                  @Nullable PeachSwordStormImbueHandler.OwnLeftClickImbueSnapshot riderSnapshot,
                                  List<PlannedHit> hits, int index, Vec3 origin,
                                  LightningArcHandler.ResolvedLightningHit result) {
        Vec3 endpoint = result.struckSomething() ? result.contact() : null;
        if (endpoint != null) {
            boolean barrierContact = result.shieldIntercepted()
                    || result.stopReason() == LightningArcHandler.StopReason.PERSONAL_SHIELD
                    || result.stopReason() == LightningArcHandler.StopReason.SECT_DOME;
            sendVisual(level, owner, sword, origin, endpoint, index, barrierContact);
            LightningArcHandler.playArcContactSounds(level, owner, endpoint);
        } else if (index == 0) {
            LightningArcHandler.playArcEmptyCastSound(level, owner);
        }

        if (!mayContinue(result, endpoint, index, hits.size())) {
            return;
        }
        scheduleNext(level, owner, sword, stormCap, riderSnapshot, hits, index + 1, endpoint);
    }

    /**
     * The chain continues only after a completed hit on a valid target, with no shield
     * interception and a contact point, and only while another planned hit remains: with four
     * hits, index 2 goes on to 3, but index 3 stops since 4 < 4 fails.
     */
    private static boolean mayContinue(LightningArcHandler.ResolvedLightningHit result,
                                       @Nullable Vec3 endpoint, int index, int hitCount) {
        return result.validTarget()
                && !result.shieldIntercepted()
                && result.stopReason() == LightningArcHandler.StopReason.COMPLETED
                && endpoint != null
                && index + 1 < hitCount;
    }

    /**
     * nextOrigin is this strike's endpoint, so each arc starts where the last one landed; every
     * other argument is carried over unchanged.
     */
    private static void scheduleNext(ServerLevel level, LivingEntity owner,
                                     ThunderstruckPeachSwordItem sword, float stormCap,
                                     @Nullable PeachSwordStormImbueHandler.OwnLeftClickImbueSnapshot riderSnapshot,
                                     List<PlannedHit> hits, int nextIndex, Vec3 nextOrigin) {
        DeferredServerTickQueue.schedule(STRIKE_INTERVAL_TICKS, () ->
                resolveHit(level, owner, sword, stormCap, riderSnapshot, hits, nextIndex, nextOrigin));
    }

    /**
     * index == 0 marks the opening segment from the owner; each segment draws a fresh seed from
     * LightningArcHandler and uses the sword's core and glow colours.
     */
    private static void sendVisual(ServerLevel level, LivingEntity owner,
                                   ThunderstruckPeachSwordItem sword,
                                   Vec3 origin, Vec3 endpoint, int index, boolean barrierContact) {
        StormRiftVisualPacket.send(
                level,
                owner,
                index == 0,
                origin,
                endpoint,
                index,
                LightningArcHandler.nextArcVisualSeed(owner),
                sword.coreRgb(),
                sword.glowRgb(),
                barrierContact);
    }

    /**
     * Rejects null, the owner itself, targets in another level, and those failing the m_6084_,
     * m_213877_, m_5833_ or m_6087_ checks, and requires the owner to be in a ServerLevel. Targets
     * friendly under SummonOwnerRules are excluded, and the rest must pass both the soul-state and
     * sect-combat offensive checks.
     */
    private static boolean isEligible(LivingEntity owner, @Nullable LivingEntity target) {
        if (target == null || target == owner || target.m_9236_() != owner.m_9236_()
                || !target.m_6084_() || target.m_213877_() || target.m_5833_()
                || !target.m_6087_() || !(owner.m_9236_() instanceof ServerLevel)) {
            return false;
        }
        if (SummonOwnerRules.isFriendlyTo(owner, target)) {
            return false;
        }
        return SoulStateHandler.canOrdinaryAffect(owner, target)
                && SectCombatHandler.canTargetOffensiveEffect(owner, target);
    }

    private static boolean isWithinLiveChainRange(Vec3 origin, Vec3 contact) {
        double liveRange = CHAIN_RANGE + CHAIN_RANGE_TOLERANCE;
        return origin.m_82557_(contact) <= liveRange * liveRange;
    }

    /**
     * Raises the entity's position by half of m_20206_, giving the mid-height aim point used for
     * chain contacts and live re-aiming.
     */
    private static Vec3 centerOf(LivingEntity entity) {
        return entity.m_20182_().m_82520_(0.0D, entity.m_20206_() * 0.5D, 0.0D);
    }

    /**
     * Null counts as not finite, so one call covers a missing point as well as NaN or infinite
     * coordinates.
     */
    private static boolean isFinite(@Nullable Vec3 value) {
        return value != null
                && Double.isFinite(value.f_82479_)
                && Double.isFinite(value.f_82480_)
                && Double.isFinite(value.f_82481_);
    }

    /**
     * Rejects a null or empty list, so primaryTarget and primaryContact can always read index 0;
     * List.copyOf gives an unmodifiable copy and also rejects null elements.
     */
    record HuntPlan(List<Hit> hits) {
        HuntPlan(List<Hit> hits) {
            if (hits == null || hits.isEmpty()) {
                throw new IllegalArgumentException("Thunder Hunt requires a primary target");
            }
            this.hits = List.copyOf(hits);
        }

        LivingEntity primaryTarget() {
            return this.hits.get(0).target();
        }

        Vec3 primaryContact() {
            return this.hits.get(0).contact();
        }
    }

    /**
     * Throws for a null target or for a contact that is null, NaN or infinite.
     */
    record Hit(LivingEntity target, Vec3 contact) {
        Hit(LivingEntity target, Vec3 contact) {
            if (target == null || !isFinite(contact)) {
                throw new IllegalArgumentException("Thunder Hunt hit requires a finite contact");
            }
            this.target = target;
            this.contact = contact;
        }
    }

    /**
     * A planned hit pairs a target with the damage snapshot taken at activation. All three parts
     * are required, so resolveHit can read damageSnapshot without a null check.
     */
    private record PlannedHit(LivingEntity target, Vec3 contact,
                              PeachSwordStormImbueHandler.OwnLeftClickDamageSnapshot damageSnapshot) {
        private PlannedHit(LivingEntity target, Vec3 contact,
                           PeachSwordStormImbueHandler.OwnLeftClickDamageSnapshot damageSnapshot) {
            if (target == null || !isFinite(contact) || damageSnapshot == null) {
                throw new IllegalArgumentException("Thunder Hunt planned hit requires immutable damage");
            }
            this.target = target;
            this.contact = contact;
            this.damageSnapshot = damageSnapshot;
        }
    }
}
