/*
 * Adapts a maid in human form to the beast combatant interface, reading realm, race, lineage and
 * qi from its cultivation state data. Qi reads are longs, clamped to int where the interface asks
 * for int. Every change that actually moves qi writes the state and syncs the maid through
 * MaidCultivationAccess.
 */
package com.teldavo.cultivation.compat.maid;

import com.teldavo.cultivation.cultivation.beast.BeastDivineAccess;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.BeastCombatant;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

import org.jetbrains.annotations.Nullable;

/** Beast combatant adapter for a cultivating maid in human form. */
record MaidBeastCaster(Mob body, MaidCultivationState state) implements BeastCombatant {
    @Override
    public LivingEntity asEntity() {
        return body;
    }

    @Override public Realm getRealm() {
        return state.data().getRealm();
    }

    @Override public SubStage getSubStage() {
        return state.data().getSubStage();
    }

    @Override public int getLooseImmortalTribulations() {
        return state.data().getLooseImmortalTribulations();
    }

    @Override public boolean isGenderMale() {
        // Gender code 1 is treated as male; any other value is not.
        return state.data().getGender() == 1;
    }

    @Override public Race race() {
        return state.data().getRace();
    }

    @Override public boolean humanForm() {
        return true;
    }

    @Override public @Nullable BeastLineage beastLineage() {
        return state.data().getBloodline();
    }

    @Override public long currentQi() {
        return state.data().getCurrentQi();
    }

    @Override public long maxQi() {
        return state.data().getMaxQi();
    }

    @Override public int getCurrentQi() {
        // Clamped so a qi pool beyond the int range reports Integer.MAX_VALUE rather than
        // wrapping.
        return (int) Math.min(Integer.MAX_VALUE, currentQi());
    }

    @Override public int getMaxQi() {
        return (int) Math.min(Integer.MAX_VALUE, maxQi());
    }

    @Override public boolean tryConsumeQi(int amount) {
        // Negative requests and requests above the current qi fail without spending anything;
        // otherwise the full amount is drained.
        if (amount < 0 || currentQi() < amount) return false;
        drainQi(amount);
        return true;
    }

    @Override public int drainQi(int amount) {
        // Drains at most the current qi. Example: with 50 qi, a request for 80 drains 50 and
        // returns 50; a request of 0 or less changes nothing and skips the sync.
        int n = Math.min(Math.max(0, amount), getCurrentQi());
        if (n > 0) {
            state.data().setCurrentQi(currentQi() - n);
            MaidCultivationAccess.sync(body);
        }
        return n;
    }

    @Override public int restoreQi(int amount) {
        // Refills only the missing qi. Example: with max 100 and current 90, a request for 25
        // restores 10 and returns 10.
        int n = (int) Math.min(Math.max(0L, maxQi() - currentQi()), Math.max(0, amount));
        if (n > 0) {
            state.data().setCurrentQi(currentQi() + n);
            MaidCultivationAccess.sync(body);
        }
        return n;
    }

    @Override public boolean knowsSpell(Spell spell) {
        return BeastDivineAccess.learned(body, spell);
    }

    @Override public int getBodyDefense() {
        return (int) Math.min(Integer.MAX_VALUE, MaidCultivationStats.bodyDefense(body, state));
    }

    @Override public float effectiveMaxHealth() {
        return body.m_21233_();
    }

    @Override public int beastAttackBonus() {
        return state.data().getAggregatedTechniqueBonus().attack;
    }

    @Override public int[] getEffectiveZhenyuanAttrs() {
        // Bodies that are not a MaidCultivatorView report five zero attributes.
        return body instanceof MaidCultivatorView v ? v.getEffectiveZhenyuanAttrs() : new int[5];
    }

    @Override public boolean isCastingPostureBlocked() {
        return state.data().isSoulState();
    }

    @Override public void notifyShieldedHit(@Nullable Entity attacker) {
        // Only non-friendly living attackers are recorded as the maid's last attacker; friendly
        // ones and non-living sources are ignored.
        if (attacker instanceof LivingEntity living && !MaidCultivationAccess.friendly(body, living)) {
            body.m_6703_(living);
        }
    }

    @Override public boolean isValidThreat(@Nullable LivingEntity target) {
        // A threat must be alive, not the maid itself, not friendly to it, and attackable by it.
        return target != null && target != body && target.m_6084_()
                && !MaidCultivationAccess.friendly(body, target) && body.m_6779_(target);
    }
}
