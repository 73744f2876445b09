package com.teldavo.cultivation.cultivation;

import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.talisman.TalismanManifestationSpellLinks;
import com.teldavo.cultivation.cultivation.technique.HantianTechnique;
import com.teldavo.cultivation.cultivation.technique.TaixuanTechnique;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.util.CultivationRandomPools;

import java.util.Collection;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/**
 * Spell-learning gates.
 * <ul>
 *   <li>Ordinary spells may not rise above the current realm's power tier.</li>
 *   <li>Taixuan and Hantian arts are gated by their own technique unlocks instead.</li>
 * </ul>
 */
public final class RealmLearningRules {
    /** Earliest realm at which IMMORTAL-tier spells may be learned. */
    public static final Realm IMMORTAL_SPELL_REALM = Realm.MAHAYANA;

    private RealmLearningRules() {}

    /** Checks both ordinary realm gates and technique-specific unlocks. */
    public static boolean canLearnSpell(CultivationData data, Spell spell) {
        if (data == null || spell == null) return false;
        // Moyuan and body arts return here, before the restriction toggle is read, so disabling
        // realm restrictions never opens them.
        if (spell.isMoyuanArt()) return TaixuanTechnique.unlocked(data, spell);
        if (spell.isBodyArt()) return HantianTechnique.unlocked(data, spell);
        // With restrictions disabled, every ordinary spell passes.
        return !data.isRealmLearningRestrictionsEnabled() || canLearnSpellAtRealm(data.getRealm(), spell);
    }

    /** No realm gate currently exists for techniques. */
    public static boolean canLearnTechnique(CultivationData data, Technique technique) {
        return data != null && canLearnTechniqueAtRealm(data.getRealm(), technique);
    }

    public static boolean canLearnSpellAtRealm(Realm realm, Spell spell) {
        // Compares enum ordinals, so ItemTier must be declared in rising order.
        return spell != null && spell.tier().ordinal() <= maximumSpellTier(realm).ordinal();
    }

    public static boolean canLearnTechniqueAtRealm(Realm realm, Technique technique) {
        // The realm is ignored; only a null technique is refused.
        return technique != null;
    }

    /**
     * Returns false when any linked source spell inside a custom spell exceeds the
     * current realm. Glyphs without a linked source spell are not restricted.
     */
    public static boolean canLearnCustomSpellAtRealm(Realm realm, Collection<ResourceLocation> glyphs) {
        // A null glyph collection imposes no restriction.
        if (glyphs == null) return true;
        for (ResourceLocation glyphId : glyphs) {
            Optional<TalismanManifestationSpellLinks.Link> link = TalismanManifestationSpellLinks.find(glyphId);
            if (link.isPresent() && !canLearnSpellAtRealm(realm, link.get().sourceSpell())) return false;
        }
        return true;
    }

    /** Highest spell tier the realm may learn; a missing realm counts as mortal. */
    public static ItemTier maximumSpellTier(Realm realm) {
        Realm safeRealm = realm == null ? Realm.MORTAL : realm;
        // Checked first so the immortal tier overrides whatever the random pool reports for the
        // realm.
        if (canLearnImmortalSpellAtRealm(safeRealm)) return ItemTier.IMMORTAL;
        return CultivationRandomPools.spellTierForRealm(safeRealm);
    }

    /** Earliest realm at which a spell tier is admitted by the ordinary learning gate. */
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
        // Relies on Realm being declared in ascending order.
        return realm != null && realm.ordinal() >= IMMORTAL_SPELL_REALM.ordinal();
    }
}
