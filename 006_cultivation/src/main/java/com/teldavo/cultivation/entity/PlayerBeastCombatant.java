package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.cultivation.BodyDefenseHelper;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.beast.BeastDivineAccess;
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

/**
 * A player currently wearing a beast form, adapted to {@link BeastCombatant}. All of the player's
 * combat state (realm, qi, attributes, race, lineage) lives in the player-side
 * {@link CultivationCapability}, so this adapter reads it from there.
 *
 * <p>Resource flow ({@link #tryConsumeQi} / {@link #drainQi} / {@link #restoreQi}) mutates the
 * player's capability data and re-syncs the client; {@link #effectiveMaxHealth()} is the player's
 * own max health.
 */
public final class PlayerBeastCombatant implements BeastCombatant {

    private final ServerPlayer player;
    private final CultivationData data;
    private final BeastLineage lineage;

    private PlayerBeastCombatant(ServerPlayer player, CultivationData data, BeastLineage lineage) {
        this.player = player;
        this.data = data;
        this.lineage = lineage;
    }

    /** {@code @Nullable}: {@code null} unless the player is in a beast form. */
    @Nullable
    public static PlayerBeastCombatant of(@Nullable ServerPlayer player) {
        if (player == null) return null;
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) return null;
        BeastLineage lineage = data.getBloodline();
        // The lineage is fixed when the adapter is built, while every other value is read live
        // from data, so build a fresh adapter after a bloodline change.
        if (!BeastPlayerAttackRules.inBeastForm(data.getRace(), data.isHumanForm(), lineage)) {
            return null;
        }
        return new PlayerBeastCombatant(player, data, lineage);
    }

    /** The underlying player. */
    public ServerPlayer player() {
        return player;
    }

    /**
     * Build an adapter for a specific spell, gated by {@link BeastDivineAccess#eligible} rather than
     * by the beast-form check of {@link #of}. {@code null} unless eligible.
     */
    @Nullable
    public static PlayerBeastCombatant forSpell(@Nullable ServerPlayer player, Spell spell) {
        if (!BeastDivineAccess.eligible(player, spell)) return null;
        CultivationData data = CultivationCapability.get(player).orElse(null);
        // The lineage is the bloodline as stored, so this adapter can exist for a player who is
        // not in beast form.
        return data == null ? null : new PlayerBeastCombatant(player, data, data.getBloodline());
    }

    /** The player's live combat data. */
    public CultivationData data() {
        return data;
    }

    @Override
    public LivingEntity asEntity() {
        return player;
    }

    @Override
    public Mob asMob() {
        // Callers that may hold a player adapter must use asEntity() instead.
        throw new UnsupportedOperationException("a beast-formed player has no Mob body; this call site is beast-entity only");
    }

    @Override
    public Realm getRealm() {
        return data.getRealm();
    }

    @Override
    public SubStage getSubStage() {
        return data.getSubStage();
    }

    @Override
    public long combatQiLayer() {
        return data.getQiLayer();
    }

    @Override
    public boolean isGenderMale() {
        // Only the value 1 counts as male; every other value reads as not male.
        return data.getGender() == 1;
    }

    @Override
    public long currentQi() {
        return data.getCurrentQi();
    }

    @Override
    public long maxQi() {
        return data.getMaxQi();
    }

    @Override
    public float effectiveMaxHealth() {
        return player.m_21233_();
    }

    @Override
    public int[] getZhenyuanAttrs() {
        // Attribute order is constitution, physique, agility, spell power, qi sea. Each call
        // returns a new array.
        return new int[]{
                data.getAttrConstitution(), data.getAttrPhysique(), data.getAttrAgility(),
                data.getAttrSpellPower(), data.getAttrQiSea()
        };
    }

    @Override
    public int[] getEffectiveZhenyuanAttrs() {
        return new int[]{
                data.getEffectiveAttrConstitution(), data.getEffectiveAttrPhysique(),
                data.getEffectiveAttrAgility(), data.getEffectiveAttrSpellPower(),
                data.getEffectiveAttrQiSea()
        };
    }

    /** The player's race. */
    @Override
    public Race race() {
        return data.getRace();
    }

    /**
     * A demon player is in human form only when it chose it; a non-demon player always counts as
     * human form.
     */
    @Override
    public boolean humanForm() {
        // This differs from data.isHumanForm(), which is ignored for non-demon races.
        return data.getRace() != Race.DEMON || data.isHumanForm();
    }

    @Override
    public BeastLineage beastLineage() {
        return lineage;
    }

    @Override
    public int getLooseImmortalTribulations() {
        return data.getLooseImmortalTribulations();
    }

    @Override
    public int getCurrentQi() {
        // Clamps the long pool into int range: negatives become 0 and a pool of 3,000,000,000
        // reads as 2147483647.
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0L, data.getCurrentQi()));
    }

    @Override
    public int getMaxQi() {
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0L, data.getMaxQi()));
    }

    /**
     * All-or-nothing spend: fails without change when the pool is short. Re-syncs the client.
     */
    @Override
    public boolean tryConsumeQi(int amount) {
        // Non-positive amounts succeed without spending anything or syncing.
        if (amount <= 0) return true;
        if (data.getCurrentQi() < amount) return false;
        data.setCurrentQi(data.getCurrentQi() - amount);
        CapabilityEvents.syncToClient(player);
        return true;
    }

    /** Saturating drain: takes up to {@code amount} and returns what was actually taken. */
    @Override
    public int drainQi(int amount) {
        if (amount <= 0) return 0;
        // Capped by the current pool; with 30 qi and amount 50, 30 is taken and the pool ends at
        // 0. The result never exceeds amount, so the int cast below cannot overflow.
        long drained = Math.min(data.getCurrentQi(), amount);
        // A zero or negative pool yields nothing and skips the client sync.
        if (drained <= 0L) return 0;
        data.setCurrentQi(data.getCurrentQi() - drained);
        CapabilityEvents.syncToClient(player);
        return (int) drained;
    }

    @Override
    public int restoreQi(int amount) {
        if (amount <= 0) return 0;
        // Capped by the headroom below max; with max 100, current 80 and amount 50, only 20 is
        // added. A pool already above max gets headroom 0 and stays unchanged.
        long restored = Math.min(amount, Math.max(0L, data.getMaxQi() - data.getCurrentQi()));
        if (restored <= 0) return 0;
        data.setCurrentQi(data.getCurrentQi() + restored);
        CapabilityEvents.syncToClient(player);
        return (int) restored;
    }

    /** Whether the player has learned the spell. */
    @Override
    public boolean knowsSpell(Spell spell) {
        return spell != null && data.hasSpell(spell);
    }

    // -------- combat-relevant state/effects delegated to the same engines beast spells resolve on --------

    @Override
    public int getBodyDefense() {
        return BodyDefenseHelper.playerEffectiveBodyDefense(player);
    }

    @Override
    public int beastAttackBonus() {
        // Players get no flat beast attack bonus here.
        return 0;
    }

    /** The player's busy check from the beast-player combat handler. */
    @Override
    public boolean isCastingPostureBlocked() {
        return BeastPlayerCombatHandler.isActionBusy(player);
    }

    /**
     * Account the shielded hit to the caster as its last attacker; applies no damage.
     */
    @Override
    public void notifyShieldedHit(@Nullable Entity attacker) {
        // Non-living attackers are ignored.
        if (attacker instanceof LivingEntity living) {
            player.m_6703_(living);
        }
    }

    /** Reuse the shared beast-spell target gate. */
    @Override
    public boolean isValidThreat(@Nullable LivingEntity threat) {
        return BeastPlayerAttackRules.hostileToCaster(player, threat);
    }
}
