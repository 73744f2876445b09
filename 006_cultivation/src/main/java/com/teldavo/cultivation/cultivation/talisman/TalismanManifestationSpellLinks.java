/*
 * Builds a fixed one-to-one mapping between manifestation glyphs from TalismanGlyphCatalog and the
 * spells they draw from, then answers lookups and gating checks against it. createSourceSpells
 * declares and validates the manifestation-to-spell table. The static block then walks the catalog
 * and makes a Link for each manifestation glyph whose type has a source spell, failing class
 * initialisation on duplicates or when a declared type finds no glyph. Lookups by glyph id or
 * manifestation type feed realm checks through RealmLearningRules and ImmortalForce, and ownership
 * checks through CultivationData.hasSpell. Glyphs and types without a link pass every one of these
 * gates; only linked glyphs are restricted.
 */
package com.teldavo.cultivation.cultivation.talisman;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ImmortalForce;
import com.teldavo.cultivation.cultivation.RealmLearningRules;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellType;

import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/** One-to-one links between manifestation glyphs and their source spells and spell icons. */
public final class TalismanManifestationSpellLinks {
    /**
     * This field must stay declared above the static block. Static initialisers run in source
     * order, and the block reads SOURCE_SPELLS, which would still be null if the declaration moved
     * below it.
     */
    private static final Map<TalismanManifestationType, Spell> SOURCE_SPELLS = createSourceSpells();
    /**
     * Keyed by glyph id in catalog order, since a LinkedHashMap is used; that order also fixes the
     * order of ALL and of all().
     */
    private static final Map<ResourceLocation, Link> BY_GLYPH;
    private static final Map<TalismanManifestationType, Link> BY_MANIFESTATION;
    private static final List<Link> ALL;

    static {
        Map<ResourceLocation, Link> byGlyph = new LinkedHashMap<>();
        Map<TalismanManifestationType, Link> byManifestation = new EnumMap<>(TalismanManifestationType.class);
        for (TalismanGlyphDefinition definition : TalismanGlyphCatalog.all()) {
            // Only glyphs whose behavior is a Manifestation can be linked; other glyph kinds never
            // enter these maps.
            if (definition.behavior() instanceof TalismanGlyphBehavior.Manifestation behavior) {
                Spell sourceSpell = SOURCE_SPELLS.get(behavior.type());
                // Manifestation types missing from the source table get no link, so every gate
                // below treats their glyphs as unrestricted.
                if (sourceSpell == null) {
                    continue;
                }
                Link link = new Link(definition.id(), behavior.type(), sourceSpell);
                // put returns the previous value, so a non-null result means a second glyph with
                // the same id or a second glyph for the same type. Either one breaks the
                // one-to-one rule, and the exception makes the class fail to initialise.
                if (byGlyph.put(definition.id(), link) != null
                        || byManifestation.put(behavior.type(), link) != null) {
                    throw new IllegalStateException("Duplicate same-source manifestation mapping: "
                            + definition.id());
                }
            }
        }
        // Each mapped type came from SOURCE_SPELLS, so equal sizes mean every declared type found
        // a glyph. With 28 declared types, a catalog lacking the LOTUS_STEPS glyph gives
        // mapped=27, and this check throws.
        if (byManifestation.size() != SOURCE_SPELLS.size()) {
            throw new IllegalStateException("Every same-source manifestation must resolve to one executable glyph: mapped="
                    + byManifestation.size() + ", declared=" + SOURCE_SPELLS.size());
        }
        // These are unmodifiable views over local maps that nothing else references, so the tables
        // cannot change after initialisation.
        BY_GLYPH = Collections.unmodifiableMap(byGlyph);
        BY_MANIFESTATION = Collections.unmodifiableMap(byManifestation);
        ALL = List.copyOf(byGlyph.values());
    }

    private TalismanManifestationSpellLinks() {
    }

    /**
     * Returns the same immutable list on every call, in catalog order.
     */
    public static List<Link> all() {
        return ALL;
    }

    /**
     * A null id yields an empty Optional without a lookup, and an unlinked id also yields empty.
     */
    public static Optional<Link> find(ResourceLocation glyphId) {
        return Optional.ofNullable(glyphId == null ? null : BY_GLYPH.get(glyphId));
    }

    public static Optional<Link> find(TalismanManifestationType manifestationType) {
        return Optional.ofNullable(manifestationType == null ? null : BY_MANIFESTATION.get(manifestationType));
    }

    /**
     * A null or unlinked type is allowed at any realm. A linked type is allowed exactly when
     * RealmLearningRules lets its source spell be learned at that realm.
     */
    public static boolean isManifestationAllowedAtRealm(TalismanManifestationType manifestationType, Realm realm) {
        Link link = manifestationType == null ? null : BY_MANIFESTATION.get(manifestationType);
        return link == null || RealmLearningRules.canLearnSpellAtRealm(realm, link.sourceSpell());
    }

    /**
     * Stricter than isManifestationAllowedAtRealm: a linked type must also pass
     * ImmortalForce.canUse for its source spell, while null or unlinked types stay usable.
     */
    public static boolean isManifestationUsableAtRealm(TalismanManifestationType manifestationType, Realm realm) {
        Link link = manifestationType == null ? null : BY_MANIFESTATION.get(manifestationType);
        return isManifestationAllowedAtRealm(manifestationType, realm)
                && (link == null || ImmortalForce.canUse(realm, link.sourceSpell()));
    }

    /**
     * Passes on the cultivator's realm. A null cultivation becomes a null realm, so the result
     * then rests on how ImmortalForce.canUse treats a null realm.
     */
    public static Optional<Spell> firstNeedingImmortalForce(
            CultivationData cultivation, Iterable<ResourceLocation> glyphIds) {
        return firstNeedingImmortalForce(
                cultivation == null ? null : cultivation.getRealm(), glyphIds);
    }

    public static Optional<Spell> firstNeedingImmortalForce(
            Realm realm, Iterable<ResourceLocation> glyphIds) {
        if (glyphIds == null) {
            return Optional.empty();
        }
        // Returns the source spell of the first linked glyph, in iteration order, that fails
        // ImmortalForce.canUse. Unlinked and null ids are skipped because BY_GLYPH.get returns
        // null for them. For ids [unlinked, A, B] where A fails, A's spell is returned and B is
        // never checked.
        for (ResourceLocation glyphId : glyphIds) {
            Link link = BY_GLYPH.get(glyphId);
            if (link != null && !ImmortalForce.canUse(realm, link.sourceSpell())) {
                return Optional.of(link.sourceSpell());
            }
        }
        return Optional.empty();
    }

    /**
     * Reports the first linked glyph whose source spell the cultivator lacks. With a null
     * cultivation the first linked glyph counts as missing, and unlinked glyphs are never
     * reported.
     */
    public static Optional<Spell> firstMissing(
            CultivationData cultivation, Iterable<ResourceLocation> glyphIds) {
        if (glyphIds == null) {
            return Optional.empty();
        }
        for (ResourceLocation glyphId : glyphIds) {
            Link link = BY_GLYPH.get(glyphId);
            if (link != null && (cultivation == null || !cultivation.hasSpell(link.sourceSpell()))) {
                return Optional.of(link.sourceSpell());
            }
        }
        return Optional.empty();
    }

    public static boolean canUse(CultivationData cultivation, ResourceLocation glyphId) {
        Link link = glyphId == null ? null : BY_GLYPH.get(glyphId);
        // This reads as link == null || (cultivation != null && hasSpell). Null or unlinked ids
        // are always usable, but a linked glyph needs a non-null cultivation that knows its source
        // spell.
        return link == null || cultivation != null && cultivation.hasSpell(link.sourceSpell());
    }

    /**
     * Declares the 28 manifestation-to-spell pairs and checks each one before any link is built; a
     * failed check throws and stops class initialisation.
     */
    private static Map<TalismanManifestationType, Spell> createSourceSpells() {
        Map<TalismanManifestationType, Spell> result = new EnumMap<>(TalismanManifestationType.class);
        result.put(TalismanManifestationType.LIGHTNING_ARC, Spell.LIGHTNING_ARC);
        result.put(TalismanManifestationType.ICE_SWORD, Spell.ICE_LANCE);
        result.put(TalismanManifestationType.STONE_ORB, Spell.STONE_BULLET);
        result.put(TalismanManifestationType.HEAVEN_DRILL, Spell.HEAVEN_PIERCING_CONE);
        result.put(TalismanManifestationType.CRIMSON_LOTUS_DOMAIN, Spell.BUDDHA_FIRE_LOTUS);
        result.put(TalismanManifestationType.THUNDER_ORB, Spell.PALM_THUNDER);
        result.put(TalismanManifestationType.STARFALL, Spell.STAR_FALL);
        result.put(TalismanManifestationType.SURGING_TIDE, Spell.SURGING_WAVE);
        result.put(TalismanManifestationType.VERDANT_SEED, Spell.VERDANT_BIND);
        result.put(TalismanManifestationType.WATER_PRISON, Spell.WATER_PRISON);
        result.put(TalismanManifestationType.FROST_WALL, Spell.GLACIAL_WALL);
        result.put(TalismanManifestationType.POLARITY_FIELD, Spell.MAGNETIC_REVERSAL);
        result.put(TalismanManifestationType.SPELLRETURN_MIRROR, Spell.SPELL_REFLECTION);
        result.put(TalismanManifestationType.FLAME_STEP, Spell.FLAME_DASH);
        result.put(TalismanManifestationType.BLOOD_SPIKE, Spell.BLOOD_SPIKE);
        result.put(TalismanManifestationType.THUNDERSTEP, Spell.THUNDER_BLINK);
        result.put(TalismanManifestationType.MIRRORWATER_CLONE, Spell.MIRROR_WATER_CLONE);
        result.put(TalismanManifestationType.FROSTMIRROR_AEGIS, Spell.FROST_MIRROR_ARMOR);
        result.put(TalismanManifestationType.WOODEN_DAO_SOLDIER, Spell.WOODEN_GUARDIAN);
        result.put(TalismanManifestationType.REJUVENATION_ALTAR, Spell.SPIRIT_ALTAR);
        result.put(TalismanManifestationType.FIVE_PEAKS_SEAL, Spell.FIVE_PEAKS_SEAL);
        result.put(TalismanManifestationType.SWORD_RING, Spell.SWORD_RING);
        result.put(TalismanManifestationType.INK_SEAL, Spell.INK_SEAL);
        result.put(TalismanManifestationType.FIRE_LOTUS_SHIELD, Spell.FIRE_LOTUS_SHIELD);
        result.put(TalismanManifestationType.WARD_DOMAIN, Spell.WARD_DOMAIN);
        result.put(TalismanManifestationType.WIND_BLADES, Spell.WIND_BLADE);
        result.put(TalismanManifestationType.FIRE_LOTUS_PROTECTION, Spell.FIRE_LOTUS_PROTECTION);
        result.put(TalismanManifestationType.LOTUS_STEPS, Spell.LOTUS_STEPS);
        // Each source spell must be ACTIVE, except the three spells exempted here. Every spell,
        // exempt ones included, must also have an icon size of 32, because the size test sits
        // outside the parenthesised type test.
        for (Map.Entry<TalismanManifestationType, Spell> entry : result.entrySet()) {
            Spell sourceSpell = entry.getValue();
            if ((sourceSpell.type() != SpellType.ACTIVE && sourceSpell != Spell.WARD_DOMAIN
                    && sourceSpell != Spell.FIRE_LOTUS_PROTECTION && sourceSpell != Spell.LOTUS_STEPS)
                    || sourceSpell.iconTextureSize() != 32) {
                throw new IllegalStateException("Same-source manifestation must use one active 32x32 spell icon: "
                        + entry.getKey() + " -> " + sourceSpell);
            }
        }
        return Collections.unmodifiableMap(result);
    }

    /**
     * Pairs one glyph id with its manifestation type and source spell. All three are required, and
     * a null fails with a NullPointerException naming the missing component.
     */
    public record Link(ResourceLocation glyphId, TalismanManifestationType manifestationType,
                       Spell sourceSpell) {
        public Link {
            Objects.requireNonNull(glyphId, "glyphId");
            Objects.requireNonNull(manifestationType, "manifestationType");
            Objects.requireNonNull(sourceSpell, "sourceSpell");
        }

        /**
         * Icon data comes from the source spell, so the glyph shows the same icon as the spell.
         */
        public ResourceLocation iconTexture() {
            return sourceSpell.iconTexture();
        }

        /**
         * For links built by this class, the validation in createSourceSpells required this size
         * to be 32.
         */
        public int iconSize() {
            return sourceSpell.iconTextureSize();
        }
    }
}
