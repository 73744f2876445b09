package com.teldavo.cultivation.event;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The sect's rules on harm.
 *
 * <p>Between its own: members of one sect do not turn offensive effects on each other while the
 * actor keeps its same-sect immunity (the default for every member), unless one side's sect has
 * marked the other as its enemy. Nobody targets itself offensively.
 *
 * <p>Against a wandering cultivator: a verified attack makes the cultivator take the attacker as a
 * threat; a hit that really lands also costs a player standing with the victim, with the victim's
 * sect mates nearby and (doubly) with the victim's disciples. Harmless contacts that equipment
 * intercepts are tolerated a few times before they count as an attack. Creative and spectating
 * players start nothing. Killing a member books a blood feud with the sect.
 */
@Mod.EventBusSubscriber(modid = TeldavoCultivationMod.MODID)
public final class SectCombatHandler {
    /** Intercepted player contacts an NPC lets pass; the next one counts as an attack. */
    static final int TOLERATED_CONTACTS = 3;
    /** How far an attack on a member is seen by its sect mates. */
    static final double WITNESS_RANGE = 32.0D;

    /** Intercepted contacts so far, by NPC and then by attacker. */
    private static final Map<UUID, Map<UUID, Integer>> CONTACTS = new HashMap<>();

    private SectCombatHandler() {
    }

    /**
     * Whether the actor may choose the target for an offensive effect. With no actor or no target
     * there is no sect to protect; on the client there is no sect authority, so nothing is refused
     * there.
     */
    public static boolean canTargetOffensiveEffect(Entity actor, Entity target) {
        if (actor == null || target == null) {
            return true;
        }
        if (actor == target || actor.m_20148_().equals(target.m_20148_())) {
            return false;
        }
        if (!(actor.m_9236_() instanceof ServerLevel level)) {
            return true;
        }
        // Fighters of the demon siege armies are allies of one another.
        if (com.teldavo.cultivation.cultivation.siege.DemonSiegeAlliance.isFriendly(actor, target)) {
            return false;
        }
        SectSavedData sects = SectSavedData.get(level);
        return !sects.sameSect(actor, target)
                || sects.hasEnemyRelation(actor, target)
                || sects.canStartSameSectDamage(actor);
    }

    /**
     * Whether the offensive effect may land on the target now: the targeting rule, checked again
     * at the moment of application, on a target that is still there and alive.
     */
    public static boolean canApplyOffensiveEffect(Entity actor, Entity target) {
        if (target != null && (target.m_213877_() || !target.m_6084_())) {
            return false;
        }
        if (!canTargetOffensiveEffect(actor, target)) {
            return false;
        }
        // A member without same-sect immunity who turns on a sect mate starts a fight between the
        // two alone: the pair is booked, and a mate NPC takes the attacker on at once.
        if (actor != null && target != null && actor.m_9236_() instanceof ServerLevel level) {
            SectSavedData sects = SectSavedData.get(level);
            if (sects.sameSect(actor, target) && !sects.hasEnemyRelation(actor, target)
                    && !sects.hasSameSectCombatPair(actor, target)) {
                sects.recordSameSectCombatPair(actor, target);
                if (target instanceof WanderingCultivatorEntity npc && actor instanceof LivingEntity attacker) {
                    npc.rememberDamageThreat(attacker);
                }
            }
        }
        return true;
    }

    /**
     * A verified attack by the actor on the NPC (a landed one comes from the NPC's hurt). The NPC takes
     * the actor as a threat (a landed hit did so in the hurt); when the hit
     * landed ({@code damaging}) and the actor is a player, the player loses standing: with the
     * victim and each sect mate of the victim within {@link #WITNESS_RANGE} a fifth of a positive
     * standing (10 points otherwise), with each disciple of the victim half (20 points otherwise).
     * False when the attack is not taken up (no actor, itself, dead, client side, creative or
     * spectating players).
     */
    public static boolean handleVerifiedNpcAttack(WanderingCultivatorEntity npc, LivingEntity actor,
            boolean damaging) {
        if (npc == null || actor == null || actor == npc || !actor.m_6084_() || npc.m_213877_()
                || !(npc.m_9236_() instanceof ServerLevel level) || startsNothing(actor)) {
            return false;
        }
        // Meng Po judges a verified hit herself: her tally of harmless player contacts, then pursuit.
        if (npc instanceof com.teldavo.cultivation.entity.npc.MengPoEntity) {
            npc.rememberDamageThreat(actor);
            return true;
        }
        // A damaging hit already took the actor as a threat and set the target through the NPC's hurt (where a
        // pacified NPC takes none); only an unhurt one does it here.
        if (!damaging) npc.rememberCombatThreat(actor);
        if (!damaging && npc.canUseCombatTarget(actor)) {
            npc.m_6710_(actor);
        }
        SectSavedData.get(level).rallySectCollectiveDefense(level, npc, actor);
        if (damaging && actor instanceof Player player) {
            npc.setFavorabilityToward(player, lowered(npc.getFavorabilityToward(player), 20, 10));
            SectSavedData sects = SectSavedData.get(level);
            String sectId = sects.sectIdOf(npc);
            if (sectId != null) {
                for (WanderingCultivatorEntity mate : level.m_6443_(WanderingCultivatorEntity.class,
                        npc.m_20191_().m_82400_(WITNESS_RANGE),
                        other -> other != npc && sectId.equals(sects.sectIdOf(other)))) {
                    boolean disciple = npc.m_20148_().equals(sects.mentorIdOf(mate));
                    mate.setFavorabilityToward(player, disciple
                            ? lowered(mate.getFavorabilityToward(player), 50, 20)
                            : lowered(mate.getFavorabilityToward(player), 20, 10));
                }
            }
        }
        return true;
    }

    /**
     * Equipment on the target intercepted a hit. An NPC lets {@link #TOLERATED_CONTACTS} such
     * contacts from one player pass; the next is a verified (harmless) attack. Any other actor's
     * intercepted hit is one at once.
     */
    public static void notifyEquipmentInterception(LivingEntity target, DamageSource source) {
        if (!(target instanceof WanderingCultivatorEntity npc) || target.m_9236_().f_46443_
                || !(SoulStateHandler.resolveDamageActor(source) instanceof LivingEntity actor)
                || actor == npc || startsNothing(actor)) {
            return;
        }
        // Meng Po keeps her own tally of harmless contacts (MengPoEntity.rememberDamageThreat).
        if (actor instanceof Player && !(npc instanceof com.teldavo.cultivation.entity.npc.MengPoEntity)) {
            Map<UUID, Integer> counts = CONTACTS.computeIfAbsent(npc.m_20148_(), id -> new HashMap<>());
            int contacts = counts.merge(actor.m_20148_(), 1, Integer::sum);
            if (contacts <= TOLERATED_CONTACTS) {
                return;
            }
            counts.remove(actor.m_20148_());
        }
        handleVerifiedNpcAttack(npc, actor, false);
    }

    /**
     * A registered member is killed: the sect books a blood feud against the killer and names who
     * avenges it. A kill by the sect's own NPCs (the sect enforcing its rules on one of its own) is
     * no murder. It runs last and also sees cancelled events, since an NPC's death that moves
     * into its corpse cancels the event and is marked committed instead.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onLivingDeath(LivingDeathEvent event) {
        LivingEntity victim = event.getEntity();
        if (!(victim.m_9236_() instanceof ServerLevel level) || !CommittedDeathLedger.mayStillCommit(event)) {
            return;
        }
        Entity killer = SoulStateHandler.resolveDamageActor(event.getSource());
        if (killer == null || killer == victim) {
            return;
        }
        SectSavedData sects = SectSavedData.get(level);
        if (!sects.isRegisteredMember(victim) || !(killer instanceof Player) && sects.sameSect(victim, killer)) {
            return;
        }
        sects.markMemberMurderAndAssignRevenge(level, victim, killer);
    }

    /** The NPC's tally of tolerated contacts goes with it. */
    @SubscribeEvent
    public static void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
        if (event.getEntity().m_9236_().f_46443_) {
            return;
        }
        CONTACTS.remove(event.getEntity().m_20148_());
    }

    private static boolean startsNothing(LivingEntity actor) {
        return actor instanceof Player player && (player.m_150110_().f_35937_ || player.m_5833_());
    }

    /** A fifth (or half) of a positive standing, at least a point, or a flat loss from a standing of zero or less. */
    private static int lowered(int standing, int percent, int flat) {
        return com.teldavo.cultivation.cultivation.NpcFavorabilityHelper.applyAttackPenalty(standing, percent, flat);
    }

    /**
     * A direct attack on a fellow member, by a player or an NPC, is stopped before it lands while
     * the attacker keeps same-sect immunity; an NPC's attack on a treasury thief of its sect is not.
     */
    @SubscribeEvent
    public static void onLivingAttack(LivingAttackEvent event) {
        LivingEntity victim = event.getEntity();
        if (event.isCanceled() || victim.m_9236_().f_46443_ || event.getSource() == null) {
            return;
        }
        if (SoulStateHandler.resolveDamageActor(event.getSource()) instanceof LivingEntity attacker
                && attacker != victim && !canApplyOffensiveEffect(attacker, victim)
                && (attacker instanceof Player || !(victim.m_9236_() instanceof ServerLevel level)
                        || !SectSavedData.get(level).isTreasuryThiefForGameTest(SectSavedData.get(level).sectIdOf(attacker), victim.m_20148_()))) {
            event.setCanceled(true);
        }
    }
}
