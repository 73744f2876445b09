/*
 * Decides whether an attacked entity sidesteps a LivingAttackEvent and, if so, moves it aside.
 * evades caches one verdict per event object, so repeated queries get the same answer and the
 * move, packet and sound happen once. decide runs guards on the victim, then on the resolved
 * attacker, rolls against an agility-based chance, then tries a sideways destination and starts a
 * recovery window in RECOVERY. Both maps are synchronized and weakly keyed.
 */
package com.teldavo.cultivation.cultivation;

import com.teldavo.cultivation.compat.maid.MaidCultivationAccess;
import com.teldavo.cultivation.compat.maid.MaidCultivationState;
import com.teldavo.cultivation.cultivation.beast.JiangshiGrapple;
import com.teldavo.cultivation.cultivation.equipment.TreasureAbilityService;
import com.teldavo.cultivation.entity.npc.CultivatorLike;
import com.teldavo.cultivation.event.CombatAttackerResolver;
import com.teldavo.cultivation.event.IceShellRestraintHandler;
import com.teldavo.cultivation.event.LethalSaveDamageRules;
import com.teldavo.cultivation.event.PermafrostDomainHandler;
import com.teldavo.cultivation.event.SectCombatHandler;
import com.teldavo.cultivation.event.SoulStateHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.event.TreasureMovementHelper;
import com.teldavo.cultivation.event.WaterPrisonHandler;
import com.teldavo.cultivation.hantian.HantianCombat;
import com.teldavo.cultivation.network.AgilityDodgePacket;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingAttackEvent;

/** Shared agility evasion rolls; each attack event's verdict and displacement settle once. */
public final class AgilityEvasion {
    /**
     * Weak keys let an entry go once its event is no longer otherwise reachable.
     */
    private static final Map<LivingAttackEvent, Boolean> VERDICTS = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * decide refuses a dodge while level.m_46467_() is below the stored value. The Long.MIN_VALUE
     * default means an entity with no entry is never blocked.
     */
    private static final Map<LivingEntity, Long> RECOVERY = Collections.synchronizedMap(new WeakHashMap<>());

    private AgilityEvasion() {}

    /**
     * Grows toward but never reaches 0.6. Agility 20 gives 0.6 * 20/100 = 0.12, agility 80 gives
     * 0.6 * 0.5 = 0.3, and zero or negative gives 0.0.
     */
    public static double chance(int agility) {
        return agility <= 0 ? 0.0 : 0.6 * (agility / (80.0 + agility));
    }

    /**
     * Sources are tried in order: player capability, then maid state, then a CultivatorLike's
     * effective attribute at index 2. That attribute is floored at 0, and arrays shorter than
     * three entries, like any other entity, give 0.
     */
    public static int agility(LivingEntity entity) {
        if (entity instanceof Player player) {
            return ZhenyuanBonusHelper.totalAgility(CultivationCapability.get(player).orElse(null));
        }
        MaidCultivationState maid = MaidCultivationAccess.find(entity);
        if (maid != null) {
            return ZhenyuanBonusHelper.totalAgility(maid.data());
        }
        if (entity instanceof CultivatorLike cultivator) {
            int[] attributes = cultivator.getEffectiveZhenyuanAttrs();
            return attributes.length > 2 ? Math.max(0, attributes[2]) : 0;
        }
        return 0;
    }

    public static boolean evades(LivingAttackEvent event) {
        if (event == null) {
            return false;
        }
        // A cached verdict is returned before the cancellation check, so cancelling the event
        // later does not change an earlier answer.
        Boolean old = VERDICTS.get(event);
        if (old != null) {
            return old;
        }
        // decide runs only for an event not yet cancelled. A cancelled event caches false without
        // moving anything.
        boolean result = !event.isCanceled() && decide(event);
        VERDICTS.put(event, result);
        return result;
    }

    private static boolean decide(LivingAttackEvent event) {
        LivingEntity body = event.getEntity();
        DamageSource source = event.getSource();
        // A non-positive, infinite or NaN amount fails here. NaN passes <= 0F but fails isFinite.
        // A recovery window still running also ends the dodge.
        if (!(body.m_9236_() instanceof ServerLevel level)
                || event.getAmount() <= 0F || !Float.isFinite(event.getAmount())
                || !LethalSaveDamageRules.canPrevent(source)
                || LooseSpiritEffects.swallowedByCooldown(body, source, event.getAmount())
                || body.m_6673_(source)
                || !body.m_6084_() || body.m_20159_() || body.m_20160_()
                || JiangshiGrapple.held(body) || !TreasureAbilityService.canBeginActivation(body)
                || TimeStasisHandler.isEntityStopped(body)
                || (body instanceof ServerPlayer player && HantianCombat.active(player))
                || level.m_46467_() < RECOVERY.getOrDefault(body, Long.MIN_VALUE)) {
            return false;
        }
        // No dodge when no attacker resolves or when the attacker is the victim itself.
        LivingEntity attacker = CombatAttackerResolver.resolve(level, source);
        if (attacker == null || attacker == body
                || !SoulStateHandler.canOrdinaryAffect(attacker, body)
                || !SectCombatHandler.canTargetOffensiveEffect(attacker, body)
                || TimeStasisHandler.isEntityStopped(attacker)
                || PermafrostDomainHandler.cancelsOutgoingAttack(attacker, level.m_46467_())
                || IceShellRestraintHandler.isRestrained(attacker)
                || WaterPrisonHandler.isImprisoned(attacker)) {
            return false;
        }
        double chance = chance(agility(body));
        // A chance of exactly 0.0 skips the draw, and the dodge goes on only when the drawn value
        // is below chance.
        if (chance == 0.0 || body.m_217043_().m_188500_() >= chance) {
            return false;
        }
        // The difference runs from the attacker's m_20182_() to the body's. When its m_165925_()
        // is under 1.0E-6, body.m_20154_() is used instead.
        Vec3 direction = body.m_20182_().m_82546_(attacker.m_20182_());
        if (direction.m_165925_() < 1.0E-6) {
            direction = body.m_20154_();
        }
        // Built from direction's two outer components, swapped with one negated, and 0.0 in the
        // middle. m_188499_() then decides whether side.m_82490_(-1.0) replaces it.
        Vec3 side = new Vec3(-direction.f_82481_, 0.0, direction.f_82479_).m_82541_();
        if (body.m_217043_().m_188499_()) {
            side = side.m_82490_(-1.0);
        }
        Vec3 destination = destination(level, body, side);
        // If the first side has no destination, the other side is tried. If both fail, nothing has
        // moved and no recovery starts.
        if (destination == null) {
            destination = destination(level, body, side.m_82490_(-1.0));
        }
        if (destination == null) {
            return false;
        }
        // Velocity and f_19789_ are saved before the move. Afterwards the outer velocity
        // components become 0.0 while f_82480_ and f_19789_ are kept.
        Vec3 start = body.m_20182_();
        Vec3 velocity = body.m_20184_();
        float fall = body.f_19789_;
        TreasureMovementHelper.moveToResolvedDestination(body, destination);
        body.m_20334_(0.0, velocity.f_82480_, 0.0);
        body.f_19789_ = fall;
        // A shift under the 0.5 threshold returns false, so no recovery, packet or sound follows.
        if (body.m_20182_().m_82557_(start) < 0.5) {
            return false;
        }
        // Blocks further dodges by this entity until m_46467_() reaches this value plus 17.
        RECOVERY.put(body, level.m_46467_() + 17L);
        SectCombatHandler.notifyEquipmentInterception(body, source);
        AgilityDodgePacket.send(body, start, body.m_20182_());
        level.m_5594_(null, body.m_20183_(), SoundEvents.f_11893_, SoundSource.PLAYERS, 0.35F, 1.85F);
        return true;
    }

    private static Vec3 destination(ServerLevel level, LivingEntity body, Vec3 side) {
        // Both resolvers get the same 2.5 argument. body.m_20096_() picks which one runs.
        return body.m_20096_()
                ? TreasureMovementHelper.resolveVoidStepDestination(level, body, side, 2.5)
                : TreasureMovementHelper.resolveTreasureDashDestination(level, body, side, 2.5);
    }
}
