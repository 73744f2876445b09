/*
 * Runs a beast combatant's fighting and idling while it is in human form, not in half form, and
 * alive. On each server tick it stops moving if time-stopped or restrained. With no valid target
 * it strolls to a random nearby spot now and then. With a target it faces it and moves by
 * distance, and once the shared cooldown is clear it tries, in order, a beast-exclusive automatic
 * art on every second attempt, then a fireball, then a melee hit. The cooldown and turn counters
 * are its only state. visibleSpells adds the fireball id to a spell list for human-form beasts.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.cultivation.beast.BaisheForms;
import com.teldavo.cultivation.cultivation.beast.BeastKnowledgeRules;
import com.teldavo.cultivation.cultivation.beast.BeastLearnedArts;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.event.TimeStasisHandler;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.phys.Vec3;

// 原生异兽人形战斗律：人形时追敌、施法、近身攻击，无敌时闲游。
public final class NativeBeastHumanoidGoal extends Goal {
	private final BeastCombatant beast;
	/**
	 * Ticks left before the next cast or strike: 40 after a spell, 20 after a melee hit, counted
	 * down once per acting tick and cleared when the goal stops.
	 */
	private int cooldown;
	/**
	 * Counts only attempts that passed every gate and is never reset, so the exclusive arts are
	 * tried on even counts only.
	 */
	private int turn;

	public NativeBeastHumanoidGoal(BeastCombatant beast) {
		this.beast = beast;
		this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
	}

	@Override
	public boolean m_8036_() {
		return beast.humanForm() && !BaisheForms.half(beast.asEntity()) && beast.asEntity().m_6084_();
	}

	@Override
	public boolean m_8045_() {
		return m_8036_();
	}

	@Override
	public boolean m_183429_() {
		return true;
	}

	@Override
	public void m_8056_() {
		beast.asMob().m_21573_().m_26573_();
		beast.asEntity().m_20242_(false);
	}

	@Override
	public void m_8041_() {
		cooldown = 0;
		beast.asMob().m_21573_().m_26573_();
		QingqiuDivineArts.cancel(beast.asEntity());
	}

	@Override
	public void m_8037_() {
		Mob self = beast.asMob();
		if (!(self.m_9236_() instanceof ServerLevel) || !self.m_6084_()) {
			return;
		}
		if (TimeStasisHandler.isEntityStopped(self)
				|| BeastSpellCaster.isRestrained(beast)) {
			self.m_21573_().m_26573_();
			return;
		}
		if (cooldown > 0) {
			cooldown--;
		}
		LivingEntity target = self.m_5448_();
		if (target == null || !BeastArtRules.hits(self, target)) {
			self.m_6710_(null);
			// A stroll is chosen only on ticks whose count is a multiple of 80, with 6 and 2 as
			// the position ranges and 0.7 as the speed.
			if (self.f_19797_ % 80 == 0 && self instanceof PathfinderMob walker) {
				Vec3 stroll = DefaultRandomPos
						.m_148403_(walker, 6, 2);
				if (stroll != null) {
					self.m_21573_().m_26519_(stroll.f_82479_, stroll.f_82480_, stroll.f_82481_, 0.7);
				}
			}
			return;
		}
		self.m_21563_().m_24960_(target, 30.0F, 30.0F);
		double distance = self.m_20270_(target);
		boolean sight = self.m_142582_(target);
		// Beyond 12 blocks or out of sight it paths in at speed 1.1; under 4 it moves backward;
		// from 4 to 12 it holds still.
		if (!sight || distance > 12.0) {
			self.m_21573_().m_5624_(target, 1.1);
		} else if (distance < 4.0) {
			self.m_21566_().m_24988_(-0.6F, 0.0F);
		} else {
			self.m_21573_().m_26573_();
		}
		// Casting allows up to 20 blocks, so a target between 12 and 20 is chased and attacked in
		// the same tick.
		if (cooldown > 0 || !sight || distance > 20.0
				|| QingqiuDivineArts.busy(self)) {
			return;
		}
		// Turn 1 skips the exclusive list and goes straight to the fireball, while turn 2 tries
		// the exclusive arts first.
		turn++;
		if (turn % 2 == 0) {
			for (Spell spell : BeastKnowledgeRules.beastExclusiveSpellsFor(
					beast.bloodline(), beast.getRealm())) {
				if (BeastLearnedArts.automaticCombat(spell)
						&& BeastSpellCaster.tryCast(beast, spell)) {
					cooldown = 40;
					return;
				}
			}
		}
		if (NpcSpellCaster.castNativeHumanoidFireball(beast, target)) {
			cooldown = 40;
			return;
		}
		// Melee runs only if no spell was cast this tick, and it needs 2.4 blocks or less even
		// though the beast backs off below 4.
		if (distance <= 2.4) {
			self.m_6674_(InteractionHand.MAIN_HAND);
			self.m_7327_(target);
			cooldown = 20;
		}
	}

	/**
	 * Returns the given list when the beast is not in human form or the list already holds the
	 * fireball id. Otherwise it returns an unmodifiable copy with the fireball appended, leaving
	 * the caller's list unchanged.
	 */
	public static List<String> visibleSpells(BeastCombatant beast, List<String> ids) {
		if (!beast.humanForm() || ids.contains(Spell.FIREBALL.id())) {
			return ids;
		}
		ArrayList<String> result = new ArrayList<>(ids);
		result.add(Spell.FIREBALL.id());
		return List.copyOf(result);
	}
}
