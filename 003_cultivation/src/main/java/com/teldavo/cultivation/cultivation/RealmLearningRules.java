/*
 * Decides whether a character may learn a spell, custom spell or technique. It compares spell tier
 * ordinals with the highest tier a realm allows. maximumSpellTier grants Immortal from Mahayana
 * upward and otherwise defers to the realm's random-pool tier. requiredRealmForSpellTier gives a
 * fixed realm for each tier.
 */
package com.teldavo.cultivation.cultivation;

import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.talisman.TalismanManifestationSpellLinks;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.util.CultivationRandomPools;

import java.util.Collection;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/**
 * Realm gates for learning spells and techniques.
 */
public final class RealmLearningRules {

    /** First realm allowed to learn Immortal-tier spells. */
    public static final Realm IMMORTAL_SPELL_REALM = Realm.MAHAYANA;

    private RealmLearningRules() {
    }

    public static boolean canLearnSpell(CultivationData data, Spell spell) {
        if (data == null || spell == null) return false;
        // With restrictions disabled, any non-null spell is allowed regardless of realm.
        return !data.isRealmLearningRestrictionsEnabled()
                || canLearnSpellAtRealm(data.getRealm(), spell);
    }

    public static boolean canLearnTechnique(CultivationData data, Technique technique) {
        return data != null && canLearnTechniqueAtRealm(data.getRealm(), technique);
    }

    public static boolean canLearnSpellAtRealm(Realm realm, Spell spell) {
        if (spell == null) return false;
        // This relies on ItemTier ordinals rising from LOW to IMMORTAL. For example, a MID spell
        // passes when the realm's maximum is MID or any later tier.
        return spell.tier().ordinal() <= maximumSpellTier(realm).ordinal();
    }

    public static boolean canLearnTechniqueAtRealm(Realm realm, Technique technique) {
        // Techniques are not gated by realm.
        return technique != null;
    }

    /** A custom spell is learnable only if every glyph's linked source spell is learnable at the realm. */
    public static boolean canLearnCustomSpellAtRealm(Realm realm,
                                                     Collection<ResourceLocation> glyphIds) {
        // A null glyph list counts as learnable, and glyphs with no linked spell are skipped, so
        // only linked glyphs can block.
        if (glyphIds == null) return true;
        for (ResourceLocation glyphId : glyphIds) {
            Optional<TalismanManifestationSpellLinks.Link> link =
                    TalismanManifestationSpellLinks.find(glyphId);
            if (link.isPresent() && !canLearnSpellAtRealm(realm, link.get().sourceSpell())) {
                return false;
            }
        }
        return true;
    }

    /** Returns the highest spell tier a realm may learn. */
    public static ItemTier maximumSpellTier(Realm realm) {
        // A null realm is treated as Mortal.
        Realm safe = realm == null ? Realm.MORTAL : realm;
        if (canLearnImmortalSpellAtRealm(safe)) return ItemTier.IMMORTAL;
        return CultivationRandomPools.spellTierForRealm(safe);
    }

    /** First realm in which the supplied tier may be learned. */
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
        // Because ordinals are compared, every realm declared after MAHAYANA also qualifies.
        return realm != null && realm.ordinal() >= IMMORTAL_SPELL_REALM.ordinal();
    }
}
