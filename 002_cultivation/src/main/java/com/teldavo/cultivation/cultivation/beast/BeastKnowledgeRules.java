/*
 * Works out which spells and techniques a beast gets at a given realm. Spells build up by realm
 * thresholds and are merged with the realm's automatic spells. Techniques are drawn one per item
 * tier from the beast-dao pool, starting at the realm's tier cap and going down. Each tier uses
 * its own seeded random, so the picks depend only on the seed and the realm.
 */
package com.teldavo.cultivation.cultivation.beast;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.util.CultivationRandomPools;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Beast knowledge tables: spells and techniques granted per realm.
 */
public final class BeastKnowledgeRules {
    private BeastKnowledgeRules() {
    }

    /**
     * Each check compares ordinals, so any realm at or past GOLDEN_CORE gets all three spells in
     * this order. A null realm returns an empty mutable list.
     */
    public static List<Spell> beastExclusiveSpellsFor(Realm realm) {
        List<Spell> spells = new ArrayList<>();
        if (realm == null) return spells;
        if (realm.ordinal() >= Realm.QI_REFINING.ordinal()) {
            spells.add(Spell.MYSTIC_SHELL_GUARD);
        }
        if (realm.ordinal() >= Realm.FOUNDATION_BUILDING.ordinal()) {
            spells.add(Spell.DEMON_BLOOD_SURGE);
        }
        if (realm.ordinal() >= Realm.GOLDEN_CORE.ordinal()) {
            spells.add(Spell.TIDAL_SHOCKWAVE);
        }
        return spells;
    }

    /**
     * Automatic spells are added first. The LinkedHashSet drops repeated ids but keeps the order
     * they were first seen in, and the returned copy is unmodifiable.
     */
    public static List<String> spellIdsFor(Realm realm) {
        Set<String> ids = new LinkedHashSet<>();
        for (Spell spell : Spell.realmAutomaticSpellsFor(realm)) {
            ids.add(spell.id());
        }
        for (Spell spell : beastExclusiveSpellsFor(realm)) {
            ids.add(spell.id());
        }
        return List.copyOf(ids);
    }

    public static List<Technique> techniquesFor(Realm realm, long uuidSeed) {
        List<Technique> techniques = new ArrayList<>();
        if (realm == null || realm == Realm.MORTAL) return techniques;
        ItemTier capTier = CultivationRandomPools.techniqueTierForRealm(realm);
        ItemTier[] tiers = ItemTier.values();
        // Walks from the cap tier down to tier 0, so higher tiers come first. Each technique comes
        // from a different tier's pool, so there are no repeats, and tiers with empty pools make
        // the list shorter.
        for (int i = capTier.ordinal(); i >= 0; i--) {
            List<Technique> pool = beastTechniquesOfTier(tiers[i]);
            if (pool.isEmpty()) continue;
            // Each tier gets a fresh Random seeded from uuidSeed mixed with a multiple of i + 1.
            // This keeps one tier's pick independent of whether other tiers were skipped.
            java.util.Random random = new java.util.Random(uuidSeed ^ (0x9E3779B97F4A7C15L * (i + 1)));
            techniques.add(pool.get(random.nextInt(pool.size())));
        }
        return techniques;
    }

    public static List<Technique> beastTechniquesOfTier(ItemTier tier) {
        List<Technique> pool = new ArrayList<>();
        for (Technique technique : Technique.values()) {
            if (technique.isBeastDao() && technique.tier() == tier) {
                pool.add(technique);
            }
        }
        return pool;
    }
}
