/*
 * A goal that lets wandering cultivators and maids fight with Hantian body arts while their last
 * stand is active. Joining a server level installs the goal once, and leaving the level clears the
 * mob's combat state. Each tick, the goal settles on a target and faces it, then advances the
 * shared HantianCombat state stored under the mob's UUID. While an action runs, the goal chains
 * follow-ups such as finishers, air jumps and plunges. When idle, it rotates through a fixed list
 * of openers or paths toward the target. Static helpers read either the cultivator's own stats or
 * the maid's cultivation data, and HantianRules relies on them for eligibility, unlocks, realm,
 * constitution, damage and practice.
 */
package com.teldavo.cultivation.hantian;

import com.teldavo.cultivation.compat.maid.MaidCultivationAccess;
import com.teldavo.cultivation.compat.maid.MaidCultivationState;
import com.teldavo.cultivation.compat.maid.MaidOrdinarySpellCaster;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ZhenyuanBonusHelper;
import com.teldavo.cultivation.cultivation.companion.DiscipleTraining;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.technique.HantianTechnique;
import com.teldavo.cultivation.entity.BeastPlayerAttackRules;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.maidspell.MaidSpellService;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;

import java.util.EnumSet;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Server-side goal that drives Hantian body arts for wandering cultivators and maids. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class HantianNpcCombat extends Goal {
    /** Openers tried in rotation while no action is running. */
    private static final HantianAction[] EXCHANGES = {HantianAction.PUNCH, HantianAction.GUARD, HantianAction.KICK, HantianAction.STOMP, HantianAction.GRAB, HantianAction.DODGE, HantianAction.DASH, HantianAction.JUMP, HantianAction.GRAB, HantianAction.STOMP, HantianAction.SKY, HantianAction.GRAB};

    private final Mob actor;
    /**
     * Index in EXCHANGES where the next opener search starts. Its parity also picks the dodge
     * variant in begin.
     */
    private int nextExchange;
    /** Cycles the finisher used on a held target. */
    private int nextFinisher;
    /** Alternates between air dash and glide after an air jump. */
    private int leap;
    /**
     * Target from the previous tick. A change of target cancels whatever action is running.
     */
    private LivingEntity opponent;

    private HantianNpcCombat(Mob actor) {
        this.actor = actor;
        // Claims movement, looking and jumping, so other goals that need these flags cannot run at
        // the same time.
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
    }

    @SubscribeEvent
    public static void joined(EntityJoinLevelEvent event) {
        // Only server-side mobs get the goal.
        if (event.getLevel().m_5776_() || !(event.getEntity() instanceof Mob actor)) return;
        if (actor instanceof WanderingCultivatorEntity || MaidCultivationAccess.find(actor) != null) install(actor);
    }

    public static void install(Mob actor) {
        // Skips mobs that already carry this goal, so rejoining a level does not stack copies.
        // Priority -90 places the goal ahead of goals with ordinary positive priorities.
        if (actor.f_21345_.m_148105_().stream().anyMatch(goal -> goal.m_26015_() instanceof HantianNpcCombat)) return;
        actor.f_21345_.m_25352_(-90, new HantianNpcCombat(actor));
    }

    @SubscribeEvent
    public static void leave(EntityLeaveLevelEvent event) {
        if (event.getLevel().m_5776_() || !(event.getEntity() instanceof Mob actor) || !HantianCombat.STATES.containsKey(actor.m_20148_())) return;
        HantianCombat.forget(actor);
    }

    /** A mob in last stand may only deal damage through body arts. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void attack(LivingAttackEvent event) {
        // Runs at highest priority and only on the server. Any damage whose source is a mob in
        // last stand is cancelled unless it is marked as a body art.
        if (event.getSource().m_7639_() instanceof Mob actor && !actor.m_9236_().f_46443_
            && HantianLastStand.active(actor) && !SpellDamageSourceHelper.isBodyArt(event.getSource())) event.setCanceled(true);
    }

    private static CultivationData maidData(LivingEntity actor) {
        MaidCultivationState state = MaidCultivationAccess.find(actor);
        // Null for mobs without maid cultivation state, which every maid-only helper below treats
        // as no data.
        return state == null ? null : state.data();
    }

    static boolean eligible(LivingEntity actor) {
        // The mob must be alive, not removed, not riding anything and in last stand. Because
        // canUse and canContinueToUse both rest on this, the goal only ever runs during last
        // stand.
        if (!(actor instanceof Mob) || !actor.m_6084_() || actor.m_213877_() || actor.m_20159_() || !HantianLastStand.active(actor)) return false;
        if (actor instanceof WanderingCultivatorEntity npc) return npc.humanForm() && !npc.isNpcSoulState();
        var data = maidData(actor);
        // A non-cultivator qualifies only as a maid with data that is not in beast form.
        return data != null && !BeastPlayerAttackRules.inBeastForm(data.getRace(), data.isHumanForm(), data.getBloodline());
    }

    static boolean enabled(LivingEntity actor, HantianAction action) {
        if (action.spell == null || !eligible(actor)) return false;
        if (actor instanceof WanderingCultivatorEntity npc) {
            // 功法真实阶数门禁——阶未到同样无法施展，修为达标本身不构成招式解锁。
            return npc.hantianRank() >= HantianTechnique.unlockRank(action.spell)
                && DiscipleTraining.enabled(npc, action.spell.id());
        }
        // Maids are gated only by the technique unlock check on their data.
        return HantianTechnique.unlocked(maidData(actor), action.spell);
    }

    /** Realm of a cultivator or maid; mortal when a maid has no cultivation data. */
    static Realm realm(LivingEntity actor) {
        if (actor instanceof WanderingCultivatorEntity npc) return npc.getRealm();
        CultivationData data = maidData(actor);
        return data == null ? Realm.MORTAL : data.getRealm();
    }

    static int constitution(LivingEntity actor) {
        // Cultivators use attribute slot 0, which damage below also passes as constitution.
        return actor instanceof WanderingCultivatorEntity npc ? npc.getEffectiveZhenyuanAttrs()[0]
            : ZhenyuanBonusHelper.totalConstitution(maidData(actor));
    }

    static float damage(LivingEntity actor, HantianAction action) {
        if (actor instanceof WanderingCultivatorEntity npc) {
            int[] stats = npc.getEffectiveZhenyuanAttrs();
            // Slot 1 serves as bone and slot 0 as constitution. For example, a punch with slot 1
            // at 10 gives 4 + 6.5 = 10.5 before the rank multiplier. The extra 1.25 always applies
            // while the goal runs, since eligibility requires last stand.
            return (float) (HantianRules.baseDamage(action, stats[1], stats[0]) * HantianTechnique.rankDamageMultiplier(npc.hantianRank())
                * (HantianLastStand.active(npc) ? 1.25 : 1.0));
        }
        return HantianRules.damage(maidData(actor), action);
    }

    static void practice(LivingEntity actor, HantianAction action) {
        if (actor instanceof WanderingCultivatorEntity npc) npc.practiceHantian();
        else {
            CultivationData data = maidData(actor);
            // A maid without data gains no practice and is not synced.
            if (data == null) return;
            HantianTechnique.practiced(data, action.spell);
            MaidCultivationAccess.sync(actor);
        }
    }

    @Override
    public boolean m_8036_() { return eligible(actor); }

    @Override
    public boolean m_8045_() { return m_8036_(); }

    @Override
    public boolean m_183429_() { return true; }

    @Override
    public void m_8056_() {
        // Stops pathing and takes combat away from the mob's other systems: cultivators hand over
        // their own combat, and maids cancel spell casting. The rotation counters then restart at
        // zero.
        actor.m_21573_().m_26573_();
        if (actor instanceof WanderingCultivatorEntity npc) npc.relinquishCombatForHantian();
        else {
            MaidOrdinarySpellCaster.cancel(actor);
            MaidSpellService.cancel(actor);
        }
        nextExchange = 0;
        nextFinisher = 0;
        leap = 0;
    }

    @Override
    public void m_8041_() {
        // Drops the mob's shared combat state and target so a later start begins clean.
        HantianCombat.forget(actor);
        actor.m_21573_().m_26573_();
        opponent = null;
    }

    @Override
    public void m_8037_() {
        LivingEntity target = actor.m_5448_();
        // Without a current target, the goal falls back to a target held in brain memory, then to
        // the last mob that hurt the actor.
        if (target == null && actor.m_6274_().m_21876_(MemoryModuleType.f_26372_, MemoryStatus.VALUE_PRESENT)) {
            target = actor.m_6274_().m_21952_(MemoryModuleType.f_26372_).orElse(null);
        }
        if (target == null) target = actor.m_21188_();
        // A living, attackable, non-friendly candidate becomes the mob's target.
        if (target != null && target != actor.m_5448_() && target.m_6084_() && actor.m_6779_(target)
            && !MaidCultivationAccess.friendly(actor, target)) {
            actor.m_6710_(target);
            // Maids also keep the target in their brain memory when that memory is registered.
            if (maidData(actor) != null && actor.m_6274_().m_21876_(MemoryModuleType.f_26372_, MemoryStatus.REGISTERED)) {
                actor.m_6274_().m_21879_(MemoryModuleType.f_26372_, target);
            }
        }
        // canHit requires the target to be the mob's current target. If setting it was refused
        // above, or no target exists, the running action is cancelled and the mob stops.
        if (target == null || !HantianRules.canHit(actor, target)) {
            HantianCombat.cancel(actor);
            actor.m_21573_().m_26573_();
            opponent = null;
            return;
        }
        if (opponent != null && target != opponent) HantianCombat.cancel(actor);
        opponent = target;

        HantianAction action = HantianCombat.currentAction(actor);
        // The goal turns to the target's box centre only when idle, tracking, or grabbing. Head
        // and body are set to the same yaw so the pose faces the aim, and a guard's direction
        // follows the flat look vector.
        if (action == HantianAction.NONE || action.tracksOpponent() || action == HantianAction.GRAB) {
            actor.m_7618_(EntityAnchorArgument.Anchor.EYES, target.m_20191_().m_82399_());
            actor.m_5616_(actor.m_146908_());
            actor.f_20883_ = actor.m_146908_();
            if (action == HantianAction.GUARD) HantianCombat.STATES.get(actor.m_20148_()).direction = actor.m_20154_().m_82542_(1, 0, 1).m_82541_();
        }
        HantianCombat.advance(actor);
        HantianCombat.State state = HantianCombat.STATES.get(actor.m_20148_());
        // Read again because advance may have ended the action.
        action = HantianCombat.currentAction(actor);
        if (action != HantianAction.NONE) {
            actor.m_21573_().m_26573_();
            // Age in ticks since the action began, from level game time.
            int age = (int) (actor.m_9236_().m_46467_() - state.started);
            if (action == HantianAction.GUARD && age >= 12) HantianCombat.cancel(actor);
            // With the target held, a grab from tick 23 or a hold triggers a finisher. The
            // finishers cycle through throw, carry dash and sky, so nextFinisher 4 picks carry
            // dash. Throw is the fallback, and the counter moves on only when something started.
            if (HantianGrip.isHeld(actor, state) && (action == HantianAction.GRAB && age >= 23
                || action == HantianAction.HOLD)) {
                HantianAction finish = switch (nextFinisher % 3) {
                    case 1 -> HantianAction.CARRY_DASH;
                    case 2 -> HantianAction.SKY;
                    default -> HantianAction.THROW;
                };
                if (begin(finish) || begin(HantianAction.THROW)) nextFinisher++;
            } else if (action == HantianAction.SKY && state.target != null && age >= 22) {
                begin(HantianAction.THROW);
            } else if (!actor.m_20096_() && action == HantianAction.JUMP && age >= 4) {
                begin(HantianAction.AIR_JUMP);
            } else if (!actor.m_20096_() && action == HantianAction.AIR_JUMP && age >= 7) {
                if (leap % 2 == 0) begin(HantianAction.AIR_DASH);
                else if (actor.m_20184_().f_82480_ <= 0) begin(HantianAction.GLIDE);
            } else if (!actor.m_20096_() && ((action == HantianAction.AIR_DASH || action == HantianAction.GLIDE) && age >= 8
                || action == HantianAction.SKY && state.target == null && age >= 22)) begin(HantianAction.PLUNGE);
            // While an action runs, no opener is tried and no path is set.
            return;
        }

        boolean sight = actor.m_142582_(target);
        double distance = actor.m_20270_(target);
        if (sight && distance <= 10) {
            // Tries each opener once, starting at nextExchange. For example, from index 0 at
            // distance 4, punch, guard and kick are skipped, and stomp at index 3 starts, leaving
            // nextExchange at 4. Grab appears three times and stomp twice in the list, so they
            // come up more often.
            for (int i = 0; i < EXCHANGES.length; i++) {
                HantianAction selected = EXCHANGES[(nextExchange + i) % EXCHANGES.length];
                if (distance > 2.5 && (selected == HantianAction.PUNCH || selected == HantianAction.KICK || selected == HantianAction.GUARD)) continue;
                if (!begin(selected)) continue;
                nextExchange = (nextExchange + i + 1) % EXCHANGES.length;
                if (selected == HantianAction.JUMP) leap++;
                actor.m_21573_().m_26573_();
                return;
            }
        }
        // Paths to the target at speed 1.3 when the current path is done or every eighth tick,
        // which keeps a moving target followed.
        if (actor.m_21573_().m_26571_() || actor.f_19797_ % 8 == 0) actor.m_21573_().m_5624_(target, 1.3);
    }

    /**
     * Moves the actor toward a point in front of the target's box, offset by the grab reach and side;
     * the approach is fast up to tick 14 and slow afterwards, keeping the current vertical motion.
     */
    static Vec3 grabStep(LivingEntity actor, HantianCombat.State state, LivingEntity target, int age) {
        Vec3 actorMovement = actor.m_20182_();
        AABB victimBox = target.m_20191_();
        Vec3 attack = state.direction;
        // Use the grabbed silhouette, not the target center, otherwise the actor first runs into the victim.
        Vec3 side = new Vec3(attack.f_82481_, 0, -attack.f_82479_);
        // Distance from box centre to box side along the attack direction, as in the other grab
        // step.
        double attackHalfSpan = 1.0 / Math.max(Math.abs(attack.f_82479_) / (victimBox.m_82362_() * 0.5), Math.abs(attack.f_82481_) / (victimBox.m_82385_() * 0.5));
        // Stops grabReach beyond the target's near side, minus a 0.06 margin.
        double targetRadius = attackHalfSpan + state.grabReach - 0.06;
        Vec3 chest = victimBox.m_82399_()
            .m_82546_(attack.m_82490_(targetRadius))
            .m_82546_(side.m_82490_(state.grabSide));
        Vec3 horizontal = chest.m_82546_(actorMovement).m_82542_(1, 0, 1);
        // 4 blocks per tick through tick 14, then 0.32.
        double speed = age <= 14 ? 4.0 : 0.32;
        // Scales the flat gap by the smaller of a cap and the speed over the gap length. A 3-block
        // gap at tick 13 moves 1.5 blocks because of the 0.5 cap. A 1-block gap at tick 20 moves
        // 0.32, and a gap shorter than the speed is closed in one step.
        return horizontal.m_82490_(Math.min(age == 13 ? 0.5 : 1.0, speed / Math.max(1.0e-3, horizontal.m_82553_()))).m_82520_(0, actor.m_20184_().f_82480_, 0);
    }

    private boolean begin(HantianAction action) {
        // Dodge gets variant 1 or 3 depending on the parity of nextExchange at call time. Every
        // other action passes 0.
        return HantianCombat.begin(actor, action, action == HantianAction.DODGE ? nextExchange % 2 == 0 ? 1 : 3 : 0);
    }
}
