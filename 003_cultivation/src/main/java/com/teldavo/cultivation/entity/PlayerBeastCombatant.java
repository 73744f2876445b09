/*
 * Adapts a server player who is in beast form to the BeastCombatant interface, so beast combat
 * code can handle them like a beast entity. Instances come only from of(), which returns null
 * unless the player has cultivation data and BeastPlayerAttackRules.inBeastForm accepts their
 * race, form flag and bloodline. Most reads delegate to the player's CultivationData. Qi changes
 * write that data and then sync it to the client. The lineage is captured at creation and is not
 * read again.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.cultivation.BodyDefenseHelper;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.event.BeastPlayerCombatHandler;
import com.teldavo.cultivation.event.CapabilityEvents;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

import org.jetbrains.annotations.Nullable;

public final class PlayerBeastCombatant implements BeastCombatant {
    private final ServerPlayer player;
    private final CultivationData data;
    private final BeastLineage lineage;

    private PlayerBeastCombatant(ServerPlayer player, CultivationData data, BeastLineage lineage) {
        this.player = player;
        this.data = data;
        this.lineage = lineage;
    }

    @Nullable
    public static PlayerBeastCombatant of(@Nullable ServerPlayer player) {
        if (player == null) {
            return null;
        }
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) {
            return null;
        }
        BeastLineage lineage = data.getBloodline();
        if (!BeastPlayerAttackRules.inBeastForm(data.getRace(), data.isHumanForm(), lineage)) {
            return null;
        }
        return new PlayerBeastCombatant(player, data, lineage);
    }

    public ServerPlayer player() {
        return this.player;
    }

    public CultivationData data() {
        return this.data;
    }

    @Override
    public LivingEntity asEntity() {
        return this.player;
    }

    /**
     * A player has no Mob, so any caller that needs one must not be given this combatant.
     */
    @Override
    public Mob asMob() {
        throw new UnsupportedOperationException(
            "a beast-formed player has no Mob body; this call site is beast-entity only");
    }

    @Override
    public Realm getRealm() {
        return this.data.getRealm();
    }

    @Override
    public SubStage getSubStage() {
        return this.data.getSubStage();
    }

    @Override
    public boolean isGenderMale() {
        // Only gender code 1 counts as male, and every other value reads as not male.
        return this.data.getGender() == 1;
    }

    @Override
    public long currentQi() {
        return this.data.getCurrentQi();
    }

    @Override
    public long maxQi() {
        return this.data.getMaxQi();
    }

    @Override
    public float effectiveMaxHealth() {
        return this.player.m_21233_();
    }

    @Override
    public int[] getZhenyuanAttrs() {
        return new int[] {
            this.data.getAttrConstitution(),
            this.data.getAttrPhysique(),
            this.data.getAttrAgility(),
            this.data.getAttrSpellPower(),
            this.data.getAttrQiSea()
        };
    }

    @Override
    public int[] getEffectiveZhenyuanAttrs() {
        return new int[] {
            this.data.getEffectiveAttrConstitution(),
            this.data.getEffectiveAttrPhysique(),
            this.data.getEffectiveAttrAgility(),
            this.data.getEffectiveAttrSpellPower(),
            this.data.getEffectiveAttrQiSea()
        };
    }

    /**
     * Race and form are fixed rather than read from data, because of() admits only players who
     * pass the beast-form check.
     */
    @Override
    public Race race() {
        return Race.DEMON;
    }

    @Override
    public boolean humanForm() {
        return false;
    }

    @Override
    public BeastLineage beastLineage() {
        return this.lineage;
    }

    @Override
    public int getLooseImmortalTribulations() {
        return this.data.getLooseImmortalTribulations();
    }

    /**
     * Narrows the long qi to an int, clamping negatives to 0 and large values to
     * Integer.MAX_VALUE. For example, 3,000,000,000 becomes 2,147,483,647.
     */
    @Override
    public int getCurrentQi() {
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0L, this.data.getCurrentQi()));
    }

    @Override
    public int getMaxQi() {
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0L, this.data.getMaxQi()));
    }

    /**
     * A non-positive amount succeeds without changing data or syncing. Otherwise the consume is
     * all-or-nothing: with 20 qi, a request for 30 fails and leaves qi untouched.
     */
    @Override
    public boolean tryConsumeQi(int amount) {
        if (amount <= 0) {
            return true;
        }
        if (this.data.getCurrentQi() < amount) {
            return false;
        }
        this.data.setCurrentQi(this.data.getCurrentQi() - amount);
        CapabilityEvents.syncToClient(this.player);
        return true;
    }

    /**
     * Takes as much as is available and returns the amount actually removed. For example, with 30
     * qi a drain of 50 removes 30 and leaves 0.
     */
    @Override
    public int drainQi(int amount) {
        if (amount <= 0) {
            return 0;
        }
        long drained = Math.min(this.data.getCurrentQi(), amount);
        // This covers a current qi of zero or below, which leaves nothing to drain and skips the
        // sync.
        if (drained <= 0) {
            return 0;
        }
        this.data.setCurrentQi(this.data.getCurrentQi() - drained);
        CapabilityEvents.syncToClient(this.player);
        return (int) drained;
    }

    /**
     * The restore is capped by the headroom below max. For example, at 90 of 100 a restore of 25
     * adds only 10 and returns 10.
     */
    @Override
    public int restoreQi(int amount) {
        if (amount <= 0) {
            return 0;
        }
        // The headroom is floored at 0, so a current value above max restores nothing instead of
        // lowering qi.
        long restored = Math.min(amount, Math.max(0L, this.data.getMaxQi() - this.data.getCurrentQi()));
        if (restored <= 0) {
            return 0;
        }
        this.data.setCurrentQi(this.data.getCurrentQi() + restored);
        CapabilityEvents.syncToClient(this.player);
        return (int) restored;
    }

    @Override
    public boolean knowsSpell(Spell spell) {
        return spell != null && this.data.hasSpell(spell);
    }

    @Override
    public int getBodyDefense() {
        return BodyDefenseHelper.playerEffectiveBodyDefense(this.player);
    }

    @Override
    public int beastAttackBonus() {
        return 0;
    }

    /**
     * Casting is blocked while the combat handler reports that the player's action is still busy.
     */
    @Override
    public boolean isCastingPostureBlocked() {
        return BeastPlayerCombatHandler.isActionBusy(this.player);
    }

    @Override
    public void notifyShieldedHit(@Nullable Entity attacker) {
        // Only living attackers are forwarded to the player. A null or non-living attacker is
        // ignored.
        if (attacker instanceof LivingEntity living) {
            this.player.m_6703_(living);
        }
    }

    @Override
    public boolean isValidThreat(@Nullable LivingEntity threat) {
        return BeastPlayerAttackRules.hostileToCaster(this.player, threat);
    }
}
