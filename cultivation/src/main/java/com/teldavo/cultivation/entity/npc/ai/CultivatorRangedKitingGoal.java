package com.teldavo.cultivation.entity.npc.ai;

import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

import java.util.EnumSet;

/**
 * The wandering cultivator's ranged kiting: while its target stands beyond melee reach and it
 * can pay for one of its known ranged attack spells, the NPC holds the movement, faces the
 * target and keeps a casting distance, backing off when the target closes in. The kite is only
 * worth its MOVE flag while the NPC acts: after forty real (game-time) ticks without a cast,
 * channel or qi spent it yields, so lower-priority melee can take over.
 */
public class CultivatorRangedKitingGoal extends Goal {
    /** At or inside this distance the fight belongs to melee. */
    public static final double MELEE_RANGE = 4.0D;
    /** Closer than this the NPC backs away while it kites. */
    public static final double PREFERRED_MIN_DISTANCE = 7.0D;
    /** Beyond this distance kiting ends (the target is out of casting reach). */
    public static final double MAX_KITING_DISTANCE = 24.0D;
    /** Real ticks without a ranged action after which the goal yields. */
    public static final int IDLE_YIELD_TICKS = 40;
    private static final double RETREAT_STEP = 4.0D;

    private final WanderingCultivatorEntity npc;
    private int idleTicks;
    private long lastTickGameTime = Long.MIN_VALUE;
    private long lastQi;

    public CultivatorRangedKitingGoal(WanderingCultivatorEntity npc) {
        this.npc = npc;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        LivingEntity target = npc.m_5448_();
        return !yielded() && mayKite(target) && hasFundedRangedSpell(target);
    }

    @Override
    public boolean m_8045_() {
        return idleTicks < IDLE_YIELD_TICKS && mayKite(npc.m_5448_());
    }

    @Override
    public void m_8056_() {
        idleTicks = 0;
        lastTickGameTime = gameTime();
        lastQi = npc.getCurrentQi();
    }

    @Override
    public void m_8041_() {
        // A yield is kept (see yielded); any other stop starts the count afresh.
        if (idleTicks < IDLE_YIELD_TICKS) idleTicks = 0;
        lastTickGameTime = Long.MIN_VALUE;
        npc.m_21573_().m_26573_();
    }

    @Override
    public void m_8037_() {
        LivingEntity target = npc.m_5448_();
        if (target == null) return;
        npc.m_21563_().m_24960_(target, 30.0F, 30.0F);
        long now = gameTime();
        // Re-entrant calls in one game tick count once; a real tick is a new game time.
        if (now == lastTickGameTime) return;
        long elapsed = lastTickGameTime == Long.MIN_VALUE ? 1L : Math.max(1L, now - lastTickGameTime);
        lastTickGameTime = now;
        long qi = npc.getCurrentQi();
        boolean acted = npc.isNpcCombatChanneling() || qi < lastQi;
        lastQi = qi;
        idleTicks = acted ? 0 : (int) Math.min(Integer.MAX_VALUE, idleTicks + elapsed);
        if (npc.m_20270_(target) < PREFERRED_MIN_DISTANCE) {
            Vec3 away = npc.m_20182_().m_82546_(target.m_20182_());
            Vec3 flat = new Vec3(away.f_82479_, 0.0D, away.f_82481_);
            if (flat.m_82556_() > 1.0E-6D) {
                Vec3 step = npc.m_20182_().m_82549_(flat.m_82541_().m_82490_(RETREAT_STEP));
                npc.m_21573_().m_26519_(step.f_82479_, step.f_82480_, step.f_82481_, 1.0D);
            }
        } else if (!npc.m_21573_().m_26571_()) {
            npc.m_21573_().m_26573_();
        }
    }

    /** After a yield the kite stays down until the NPC acts again (channels or spends qi), so melee keeps the body meanwhile. */
    private boolean yielded() {
        if (idleTicks < IDLE_YIELD_TICKS) return false;
        long qi = npc.getCurrentQi();
        boolean acted = npc.isNpcCombatChanneling() || qi < lastQi;
        lastQi = qi;
        if (!acted) return true;
        idleTicks = 0;
        return false;
    }

    private boolean mayKite(LivingEntity target) {
        if (target == null || !npc.m_6084_() || npc.isNpcSoulState() || npc.isNpcCombatChanneling()
                || npc.isCombatActionSuppressedByControl() || !npc.canAttackCombatTarget(target)) {
            return false;
        }
        double distance = npc.m_20270_(target);
        return distance > MELEE_RANGE && distance <= MAX_KITING_DISTANCE;
    }

    /** A known ranged attack spell the NPC can pay for now. */
    private boolean hasFundedRangedSpell(LivingEntity target) {
        for (String id : npc.getSpellIds()) {
            Spell spell = Spell.byId(id);
            if (spell == null || !NpcSpellCaster.isCombatSpell(spell) || NpcSpellCaster.isPassiveCombatSpell(spell)
                    || NpcSpellCaster.NON_COMBAT.contains(spell)) {
                continue;
            }
            long cost = NpcSpellCaster.spellCostForCast(npc, spell);
            if (cost > 0L && NpcSpellCaster.canCastAtTarget(npc, spell, target)) return true;
        }
        return false;
    }

    private long gameTime() {
        return npc.m_9236_() == null ? 0L : npc.m_9236_().m_46467_();
    }
}
