/*
 * Decides whether a cultivator may learn a spell or technique, based on realm. Spells are capped
 * by tier: maximumSpellTier gives IMMORTAL to realms at or past IMMORTAL_SPELL_REALM and otherwise
 * defers to CultivationRandomPools. canLearnSpell skips the realm check when the data's
 * restriction flag is off. Techniques pass whenever they are non-null.
 */
package com.teldavo.cultivation.cultivation;

import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.util.CultivationRandomPools;

public final class RealmLearningRules {
    public static final Realm IMMORTAL_SPELL_REALM = Realm.MAHAYANA;

    private RealmLearningRules() {
    }

    public static boolean canLearnSpell(CultivationData data, Spell spell) {
        if (data == null || spell == null) return false;
        // When restrictions are disabled, any non-null spell is allowed regardless of realm.
        return !data.isRealmLearningRestrictionsEnabled()
                || canLearnSpellAtRealm(data.getRealm(), spell);
    }

    public static boolean canLearnTechnique(CultivationData data, Technique technique) {
        return data != null && canLearnTechniqueAtRealm(data.getRealm(), technique);
    }

    public static boolean canLearnSpellAtRealm(Realm realm, Spell spell) {
        // Compares enum ordinals, so the declaration order of ItemTier decides which tiers count
        // as lower than the realm's cap.
        return spell != null && spell.tier().ordinal() <= maximumSpellTier(realm).ordinal();
    }

    public static boolean canLearnTechniqueAtRealm(Realm realm, Technique technique) {
        return technique != null;
    }

    public static ItemTier maximumSpellTier(Realm realm) {
        // A null realm is treated as MORTAL, so it gets the lowest cap rather than failing.
        Realm safeRealm = realm == null ? Realm.MORTAL : realm;
        if (canLearnImmortalSpellAtRealm(safeRealm)) return ItemTier.IMMORTAL;
        return CultivationRandomPools.spellTierForRealm(safeRealm);
    }

    public static Realm requiredRealmForSpellTier(ItemTier tier) {
        if (tier == null) return Realm.MORTAL;
        return switch (tier) {
            case LOW -> Realm.MORTAL;
            case MID -> Realm.GOLDEN_CORE;
            case HIGH -> Realm.SOUL_FORMATION;
            case SUPREME -> Realm.BODY_INTEGRATION;
            case IMMORTAL -> IMMORTAL_SPELL_REALM;
        };
    }

    public static boolean canLearnImmortalSpellAtRealm(Realm realm) {
        // Uses ordinal order, so MAHAYANA and every realm declared after it qualify.
        return realm != null && realm.ordinal() >= IMMORTAL_SPELL_REALM.ordinal();
    }
}
