package com.teldavo.cultivation.entity.npc.ai;

import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.custom.CustomSpellDefinition;
import com.teldavo.cultivation.entity.SurgingWaveGrounding;
import com.teldavo.cultivation.entity.SurgingWaveProjectileEntity;
import com.teldavo.cultivation.entity.npc.NpcCombatChannelController;
import com.teldavo.cultivation.entity.npc.NpcCombatTactics;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.SpellReflectionHandler;
import com.teldavo.cultivation.util.SpellBalanceTable;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * The wandering cultivator's ranged combat goal: while it has a target it may attack, it picks one
 * of its known attack spells through the tactical layer and casts it (a windup spell opens the NPC's
 * combat channel instead), or uses an active treasure it carries; after each action it waits a short
 * decision delay before it is admitted again.
 */
public class CultivatorSpellAttackGoal extends Goal {
    /** Ticks between two combat decisions. */
    private static final int DECISION_DELAY_TICKS = 20;
    /** Highest a target may stand above its local ground for a ground-bound wave to reach it. */
    private static final double GROUND_BOUND_TARGET_MAX_RISE = 2.0D;
    /** Ground-bound waves start this far ahead of the caster, as the wave itself launches. */
    private static final double LAUNCH_FORWARD_OFFSET = 1.5D;
    /** Spells that travel along the ground and cannot hit an airborne target. */
    private static final EnumSet<Spell> GROUND_BOUND = EnumSet.of(Spell.SURGING_WAVE);
    /** The Difu reaper's own attack kit, available to it beside what it has learned. */
    private static final List<Spell> REAPER_KIT = List.of(Spell.FIREBALL, Spell.ICE_LANCE, Spell.WIND_BLADE);

    private final WanderingCultivatorEntity npc;
    private int decisionDelay;
    private NpcSpellCaster.CastOutcome lastCastOutcome = NpcSpellCaster.CastOutcome.FAILED;

    public CultivatorSpellAttackGoal(WanderingCultivatorEntity npc) {
        this.npc = npc;
        this.m_7021_(EnumSet.of(Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (decisionDelay > 0) {
            decisionDelay--;
            return false;
        }
        LivingEntity target = npc.m_5448_();
        if (!mayAct(target)) return false;
        return NpcCombatTactics.chooseCombatSpell(npc, target, attackCandidates(target)) != null
                || !customAttackCandidates(target).isEmpty()
                || NpcSpellCaster.hasUsableCarriedTreasure(npc, target);
    }

    @Override
    public boolean m_8045_() {
        return false;
    }

    @Override
    public void m_8056_() {
        LivingEntity target = npc.m_5448_();
        lastCastOutcome = NpcSpellCaster.CastOutcome.FAILED;
        if (!mayAct(target)) return;
        List<Spell> candidates = attackCandidates(target);
        Spell spell = NpcCombatTactics.chooseCombatSpell(npc, target, candidates);
        if (spell != null) {
            // A cast its own spell refuses (and refunds) gives way to the next choice.
            for (; spell != null; candidates.remove(spell), spell = NpcCombatTactics.chooseCombatSpell(npc, target, candidates)) {
                if (NpcCombatChannelController.requiresWindup(spell)) {
                    if (npc.beginNpcCombatChannel(spell, target)) decisionDelay = DECISION_DELAY_TICKS;
                    return;
                }
                lastCastOutcome = NpcSpellCaster.castWithOutcome(npc, spell, target);
                if (lastCastOutcome.success()) {
                    decisionDelay = DECISION_DELAY_TICKS;
                    return;
                }
            }
            return;
        }
        // No known spell was chosen: the first custom spell that goes off is cast through the
        // shared talisman executor at the player's price.
        for (CustomSpellDefinition custom : customAttackCandidates(target)) {
            lastCastOutcome = NpcSpellCaster.castCustomWithOutcome(npc, custom, target);
            if (lastCastOutcome.success()) {
                decisionDelay = DECISION_DELAY_TICKS;
                return;
            }
        }
        // Treasures are used only when no spell was chosen; a vetoed spell (reserve rule) with an
        // empty treasure belt means the NPC holds fire.
        if (NpcSpellCaster.castBestCarriedTreasure(npc, target).success()) decisionDelay = DECISION_DELAY_TICKS;
    }

    private boolean mayAct(LivingEntity target) {
        return target != null && npc.m_6084_()
                && !npc.hasPendingNineHeavensCombatOpener()
                && !npc.isCombatActionSuppressedByControl()
                && !npc.isNpcCombatChanneling()
                && npc.canAttackCombatTarget(target);
    }

    /** The known attack spells the NPC could cast at the target now. */
    private List<Spell> attackCandidates(LivingEntity target) {
        List<Spell> out = new ArrayList<>();
        if (target == null || !npc.canAttackCombatTarget(target)) return out;
        // Every damage cast into a raised reflection field would come back; none is offered.
        if (SpellReflectionHandler.isActive(target)) return out;
        List<Spell> pool = new ArrayList<>();
        for (String id : npc.getSpellIds()) {
            Spell spell = Spell.byId(id);
            if (spell != null && !pool.contains(spell)) pool.add(spell);
        }
        if (npc.isDifuReaper()) {
            for (Spell spell : REAPER_KIT) if (!pool.contains(spell)) pool.add(spell);
        }
        for (Spell spell : pool) {
            if (!NpcSpellCaster.isCombatSpell(spell) || NpcSpellCaster.isPassiveCombatSpell(spell)) continue;
            if (NpcSpellCaster.NON_COMBAT.contains(spell)) continue;
            boolean castable = npc.isDifuReaper() && REAPER_KIT.contains(spell)
                    ? npc.getCurrentQi() >= NpcSpellCaster.spellCostForCast(npc, spell)
                    : NpcSpellCaster.canCastAtTarget(npc, spell, target);
            if (!castable) continue;
            if (GROUND_BOUND.contains(spell) && !groundBoundCanReach(npc, target)) continue;
            out.add(spell);
        }
        return out;
    }

    /**
     * A ground-bound wave needs a launch surface it can reach below the caster (the wave's own
     * grounding search) and a target standing no more than two blocks above its local ground.
     */
    public static boolean groundBoundCanReach(WanderingCultivatorEntity npc, LivingEntity target) {
        Vec3 direction = SurgingWaveProjectileEntity.horizontalLaunchDirection(
                npc, target.m_20182_().m_82546_(npc.m_20182_()));
        Vec3 launch = npc.m_20182_().m_82549_(direction.m_82490_(LAUNCH_FORWARD_OFFSET));
        if (!SurgingWaveGrounding.hasReachableLaunchSurface(npc.m_9236_(), launch, npc.m_20186_(), npc)) {
            return false;
        }
        double reference = Math.min(npc.m_20186_(), target.m_20186_());
        double targetGround = SurgingWaveGrounding.sampleSurfaceY(
                npc.m_9236_(), target.m_20182_(), reference, target);
        return target.m_20186_() - targetGround <= GROUND_BOUND_TARGET_MAX_RISE + 1.0E-9D;
    }

    /** The NPC's custom spells it can pay for now. */
    private List<CustomSpellDefinition> customAttackCandidates(LivingEntity target) {
        List<CustomSpellDefinition> out = new ArrayList<>();
        if (target == null || !npc.canAttackCombatTarget(target)) return out;
        for (CustomSpellDefinition definition : npc.getCustomSpellDefinitions()) {
            long cost = SpellBalanceTable.customSpellCastQiCost(definition.compile().qiCost());
            if (npc.getCurrentQi() >= cost) out.add(definition);
        }
        return out;
    }

    public List<Spell> attackCandidatesForGameTest(LivingEntity target) {
        return attackCandidates(target);
    }

    public List<CustomSpellDefinition> customAttackCandidatesForGameTest(LivingEntity target) {
        return customAttackCandidates(target);
    }

    public int decisionDelayForGameTest() {
        return decisionDelay;
    }

    public NpcSpellCaster.CastOutcome lastCastOutcomeForGameTest() {
        return lastCastOutcome;
    }
}
