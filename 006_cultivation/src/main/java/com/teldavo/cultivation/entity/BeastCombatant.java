/*
 * Sets the combat contract every cultivating beast entity fulfils, on top of the cultivator
 * contract. Implementers supply Qi storage, known spells, defence and attack bonus. The defaults
 * here fix the race to DEMON, take the bloodline from the lineage, read human form from persistent
 * data, and leave jade armour, howl, guard and seed casting switched off. restoreNativeVitals
 * rescales loaded Qi and health so their saved fractions survive a change in maxima.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.cultivation.CombatQi;
import com.teldavo.cultivation.cultivation.InfernoWorld;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.beast.BeastZhenyuanEffects;
import com.teldavo.cultivation.cultivation.beast.BeastZhenyuanRules;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.race.RaceBonusHelper;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.tower.SealedBeastFactory;
import com.teldavo.cultivation.cultivation.tower.TowerEnemyRules;
import com.teldavo.cultivation.entity.npc.CultivatorLike;
import com.teldavo.cultivation.event.QingqiuBloodlineHandler;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

import org.jetbrains.annotations.Nullable;

/** Combat contract shared by cultivating beasts. */
public interface BeastCombatant extends CultivatorLike {
    /**
     * Throws ClassCastException if the entity behind asEntity is not a Mob.
     */
    default Mob asMob() {
        return (Mob) asEntity();
    }

    /**
     * Beasts marked as tower enemies cannot trade and count as manufactured summons; unmarked
     * beasts are the reverse.
     */
    @Override default boolean supportsTrade() { return !TowerEnemyRules.marked(asEntity()); }
    @Override default boolean isManufacturedSummon() { return TowerEnemyRules.marked(asEntity()); }

    @Override
    Realm getRealm();

    /**
     * By default no natural-spawn substitution is pending, and clearing it does nothing.
     */
    default boolean pendingNaturalSpawnSubstitution() { return false; }
    default void clearPendingNaturalSpawnSubstitution() {}

    @Override
    int getLooseImmortalTribulations();

    int getCurrentQi();

    int getMaxQi();

    /** Native Qi capacity from the beast Zhenyuan formula. */
    default int nativeQiCapacity(int[] beastAttrs) {
        // The formula result passes through scaleNativeQi, which returns it unchanged unless an
        // implementer overrides it.
        return scaleNativeQi(BeastZhenyuanRules.maxQiFor(
                getRealm(), getSubStage(), combatQiLayer(),
                getLooseImmortalTribulations(), beastAttrs));
    }

    default int scaleNativeQi(int base) {
        return base;
    }

    /**
     * Rescales loaded Qi and health to the current maxima, keeping the saved
     * percentages.
     */
    default void restoreNativeVitals(CompoundTag data) {
        LivingEntity beast = asEntity();
        // Runs only on the server; on the client the loaded values are left as they are.
        if (beast.m_9236_().f_46443_) return;

        int[] attributes = getEffectiveZhenyuanAttrs();
        int oldQi;
        // Tag type 3 is an NBT int; type 5 below is an NBT float.
        if (data.m_128425_("BeastEffectiveMaxQi303", 3)) {
            oldQi = data.m_128451_("BeastEffectiveMaxQi303");
        } else {
            // No cached maximum: rebuild it from the legacy formula.
            long formulaQi = RaceBonusHelper.scaleQiSea(BeastZhenyuanRules.FORM,
                    CombatQi.legacyBase(getRealm(), getSubStage(), 0));
            // The long sum is clamped to Integer.MAX_VALUE before scaling and before the
            // InfernoWorld capacity adjustment.
            oldQi = scaleNativeQi((int) Math.min(Integer.MAX_VALUE, formulaQi
                    + BeastZhenyuanRules.maxQiBonus(attributes)));
            oldQi = InfernoWorld.capacity(beast, oldQi);
        }
        int oldCurrentQi = getCurrentQi();
        // Keeps the saved fraction, capped at 1: an old maximum of 1000 with 400 current and a new
        // maximum of 1500 gives 600, so 200 is restored. An old maximum of 0 or less gives 0, so
        // all current Qi is drained.
        final int ratioQi = oldQi <= 0
                ? 0
                : (int) Math.round(getMaxQi() * Math.min(1.0,
                (double) oldCurrentQi / oldQi));
        if (ratioQi < oldCurrentQi) {
            drainQi(oldCurrentQi - ratioQi);
        } else if (ratioQi > oldCurrentQi) {
            restoreQi(ratioQi - oldCurrentQi);
        }

        QingqiuBloodlineHandler.apply(beast);
        // Without a cached value, the old maximum is read after the Qingqiu handler has run.
        float oldMaxHealth = data.m_128425_("BeastEffectiveMaxHealth303", 5)
                ? data.m_128457_("BeastEffectiveMaxHealth303")
                : beast.m_21233_();
        // Saved health 30 over an old maximum of 60 gives 0.5; the ratio is clamped to 0..1.
        float healthRatio = oldMaxHealth <= 0.0F
                ? 0.0F
                : Mth.m_14036_(data.m_128457_("Health") / oldMaxHealth, 0.0F, 1.0F);
        // Zhenyuan effects are applied first, so the restored health uses the new maximum: 0.5 of
        // 80 is 40. Health is set only when the tag has a Health entry.
        BeastZhenyuanEffects.apply(beast, attributes);
        if (data.m_128441_("Health")) beast.m_21153_(healthRatio * beast.m_21233_());
    }

    boolean tryConsumeQi(int amount);

    /** Removes Qi and returns the amount actually drained. */
    int drainQi(int amount);

    /** Adds current Qi. */
    int restoreQi(int amount);

    boolean knowsSpell(Spell lineageSpell);

    @Override
    int getBodyDefense();

    int beastAttackBonus();

    boolean isCastingPostureBlocked();

    default void playSpellAnimation(Spell spell) {
    }

    void notifyShieldedHit(@Nullable Entity attacker);

    @Override
    BeastLineage beastLineage();

    /**
     * Every beast reports the DEMON race unless an implementer overrides this.
     */
    @Override default Race race() { return Race.DEMON; }
    @Override default BeastLineage bloodline() { return beastLineage(); }
    @Override default boolean humanForm() {
        // The flag lives in persistent data; when it is missing the boolean read returns false, so
        // the beast is in beast form.
        return asEntity().getPersistentData().m_128471_("teldavo_cultivation:beast_human_form");
    }
    @Override default int[] getEffectiveZhenyuanAttrs() {
        return BeastZhenyuanRules.effective(asEntity(), getZhenyuanAttrs(),
                beastLineage(), getRealm());
    }

    /**
     * Movement lock, threat checks, jade armour, howl, guard and seed casting all default to off,
     * and the guard cooldown defaults to 1; each beast overrides the abilities it has.
     */
    default boolean isMovementLocked() {
        return false;
    }

    default boolean isValidThreat(@Nullable LivingEntity potentialTarget) {
        return false;
    }

    default boolean isJadeArmorActive() {
        return false;
    }

    default boolean tryTriggerJadeArmor(DamageSource source) {
        return false;
    }

    default float jadeArmorRiderCap() {
        return 0.0F;
    }

    default boolean canStartHowl() {
        return false;
    }

    default void beginHowl() {
    }

    default boolean isHowling() {
        return false;
    }

    default boolean isGuardWindowActive() {
        return false;
    }

    default int guardCooldown() {
        return 1;
    }

    default boolean tryBeginGuard() {
        return false;
    }

    default boolean tryBeginSeedCast(@Nullable LivingEntity target) {
        return false;
    }

    default void onSeedLanded() {
    }

    /**
     * False for a null lineage, a null entity or a non-beast entity.
     */
    static boolean hasLineage(@Nullable Entity entity, @Nullable BeastLineage lineage) {
        return lineage != null && entity instanceof BeastCombatant beast
                && beast.beastLineage() == lineage;
    }

    default boolean isRealmLocked() {
        // Tower enemies and sealed beasts keep a fixed realm.
        return TowerEnemyRules.marked(asEntity()) || SealedBeastFactory.marked(asEntity());
    }

    /**
     * Both checks are plain instanceof tests; of returns the same test as a cast, or null.
     */
    static boolean isBeast(@Nullable Entity entity) {
        return entity instanceof BeastCombatant;
    }

    @Nullable
    static BeastCombatant of(@Nullable Entity entity) {
        return entity instanceof BeastCombatant beast ? beast : null;
    }

    static boolean isBeastLiving(@Nullable LivingEntity entity) {
        return entity instanceof BeastCombatant;
    }
}
