/*
 * Pairs each talisman manifestation type with the active spell it draws from and with the one
 * catalog glyph that produces it, so glyph plans can be checked against the spells a cultivator
 * has learned. createSourceSpells builds the type-to-spell table first. The static block then
 * walks TalismanGlyphCatalog, keeps Manifestation glyphs whose type has a spell, and fills two
 * lookup maps and an ordered list. A duplicate or unmatched type throws during class
 * initialization, so a broken table fails on first use of the class rather than at lookup time.
 * The query methods treat unlinked glyphs and types as unrestricted.
 */
package com.teldavo.cultivation.cultivation.talisman;

import com.teldavo.cultivation.cultivation.CultivationData;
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

public final class TalismanManifestationSpellLinks {
    private static final Map<ResourceLocation, Link> BY_GLYPH;
    /**
     * This initializer must stay above the static block. Static initializers run in text order,
     * and the block reads SOURCE_SPELLS, which would still be null if this line moved below it.
     */
    private static final Map<TalismanManifestationType, Spell> SOURCE_SPELLS = createSourceSpells();
    private static final Map<TalismanManifestationType, Link> BY_MANIFESTATION;
    private static final List<Link> ALL;

    static {
        Map<ResourceLocation, Link> byGlyph = new LinkedHashMap<>();
        Map<TalismanManifestationType, Link> byManifestation =
                new EnumMap<>(TalismanManifestationType.class);
        // Catalog iteration order becomes the order of ALL, because the LinkedHashMap keeps
        // insertion order.
        for (TalismanGlyphDefinition definition : TalismanGlyphCatalog.all()) {
            if (!(definition.behavior()
                    instanceof TalismanGlyphBehavior.Manifestation behavior)) {
                continue;
            }
            // Manifestation glyphs whose type has no entry in SOURCE_SPELLS are skipped and stay
            // unlinked, so canUse and firstMissing let them through without a spell check.
            Spell sourceSpell = SOURCE_SPELLS.get(behavior.type());
            if (sourceSpell == null) {
                continue;
            }
            Link link = new Link(definition.id(), behavior.type(), sourceSpell);
            // A repeated glyph id throws, and so does a second glyph for the same manifestation
            // type. Because of the short-circuit, when the glyph id repeats, the type map is not
            // written before the throw.
            if (byGlyph.put(definition.id(), link) != null
                    || byManifestation.put(behavior.type(), link) != null) {
                throw new IllegalStateException(
                        "Duplicate same-source manifestation mapping: "
                                + definition.id());
            }
        }
        // Guards the other direction: each declared type must have been found in the catalog. With
        // 21 declared types and glyphs for only 20 of them, the message reads mapped=20,
        // declared=21.
        if (byManifestation.size() != SOURCE_SPELLS.size()) {
            throw new IllegalStateException(
                    "Every same-source manifestation must resolve to one executable glyph: mapped="
                            + byManifestation.size() + ", declared=" + SOURCE_SPELLS.size());
        }
        BY_GLYPH = Collections.unmodifiableMap(byGlyph);
        BY_MANIFESTATION = Collections.unmodifiableMap(byManifestation);
        ALL = List.copyOf(byGlyph.values());
    }

    /**
     * One resolved glyph-to-spell pairing in which all three parts are required. The icon
     * accessors read through to the source spell instead of storing their own values.
     */
    public record Link(
            ResourceLocation glyphId,
            TalismanManifestationType manifestationType,
            Spell sourceSpell) {
        public Link {
            Objects.requireNonNull(glyphId, "glyphId");
            Objects.requireNonNull(manifestationType, "manifestationType");
            Objects.requireNonNull(sourceSpell, "sourceSpell");
        }

        public ResourceLocation iconTexture() {
            return sourceSpell.iconTexture();
        }

        public int iconSize() {
            return sourceSpell.iconTextureSize();
        }
    }

    private TalismanManifestationSpellLinks() {
    }

    /**
     * Immutable, in catalog order, with one entry per declared manifestation type.
     */
    public static List<Link> all() {
        return ALL;
    }

    /**
     * A null id gives an empty result without touching the map.
     */
    public static Optional<Link> find(ResourceLocation glyphId) {
        return Optional.ofNullable(
                glyphId == null ? null : BY_GLYPH.get(glyphId));
    }

    public static Optional<Link> find(TalismanManifestationType manifestationType) {
        return Optional.ofNullable(
                manifestationType == null ? null : BY_MANIFESTATION.get(manifestationType));
    }

    /**
     * Returns true for a null type or for one without a linked spell, so only linked
     * manifestations are limited. For a linked one, the answer is whether RealmLearningRules
     * allows its source spell at the given realm.
     */
    public static boolean isManifestationAllowedAtRealm(
            TalismanManifestationType manifestationType,
            Realm realm) {
        Link link = manifestationType == null ? null : BY_MANIFESTATION.get(manifestationType);
        return link == null || RealmLearningRules.canLearnSpellAtRealm(realm, link.sourceSpell());
    }

    /**
     * Walks the glyph ids in order and returns the source spell of the first linked glyph the
     * cultivator lacks. Ids with no link, null among them, are passed over. For ids [unlinked, the
     * STONE_ORB glyph already known, the ICE_SWORD glyph not known], the result is ICE_LANCE. With
     * null cultivation, the first linked glyph's spell is returned; a null iterable gives empty.
     */
    public static Optional<Spell> firstMissing(
            CultivationData cultivation,
            Iterable<ResourceLocation> glyphIds) {
        if (glyphIds == null) {
            return Optional.empty();
        }
        for (ResourceLocation glyphId : glyphIds) {
            Link link = BY_GLYPH.get(glyphId);
            if (link != null && (cultivation == null
                    || !cultivation.hasSpell(link.sourceSpell()))) {
                return Optional.of(link.sourceSpell());
            }
        }
        return Optional.empty();
    }

    /**
     * Agrees with firstMissing for a single id. Unlinked or null ids are usable, while a linked
     * glyph needs non-null cultivation that already has the source spell.
     */
    public static boolean canUse(CultivationData cultivation, ResourceLocation glyphId) {
        Link link = glyphId == null ? null : BY_GLYPH.get(glyphId);
        return link == null || (cultivation != null && cultivation.hasSpell(link.sourceSpell()));
    }

    /**
     * Builds the fixed type-to-spell table. Insertion order does not matter, because EnumMap
     * iterates in enum declaration order.
     */
    private static Map<TalismanManifestationType, Spell> createSourceSpells() {
        Map<TalismanManifestationType, Spell> result =
                new EnumMap<>(TalismanManifestationType.class);
        result.put(TalismanManifestationType.LIGHTNING_ARC,
                Spell.LIGHTNING_ARC);
        result.put(TalismanManifestationType.ICE_SWORD,
                Spell.ICE_LANCE);
        result.put(TalismanManifestationType.STONE_ORB,
                Spell.STONE_BULLET);
        result.put(TalismanManifestationType.HEAVEN_DRILL,
                Spell.HEAVEN_PIERCING_CONE);
        result.put(TalismanManifestationType.CRIMSON_LOTUS_DOMAIN,
                Spell.BUDDHA_FIRE_LOTUS);
        result.put(TalismanManifestationType.THUNDER_ORB,
                Spell.PALM_THUNDER);
        result.put(TalismanManifestationType.STARFALL,
                Spell.STAR_FALL);
        result.put(TalismanManifestationType.SURGING_TIDE,
                Spell.SURGING_WAVE);
        result.put(TalismanManifestationType.VERDANT_SEED,
                Spell.VERDANT_BIND);
        result.put(TalismanManifestationType.WATER_PRISON,
                Spell.WATER_PRISON);
        result.put(TalismanManifestationType.FROST_WALL,
                Spell.GLACIAL_WALL);
        result.put(TalismanManifestationType.POLARITY_FIELD,
                Spell.MAGNETIC_REVERSAL);
        result.put(TalismanManifestationType.SPELLRETURN_MIRROR,
                Spell.SPELL_REFLECTION);
        result.put(TalismanManifestationType.FLAME_STEP,
                Spell.FLAME_DASH);
        result.put(TalismanManifestationType.BLOOD_SPIKE,
                Spell.BLOOD_SPIKE);
        result.put(TalismanManifestationType.THUNDERSTEP,
                Spell.THUNDER_BLINK);
        result.put(TalismanManifestationType.MIRRORWATER_CLONE,
                Spell.MIRROR_WATER_CLONE);
        result.put(TalismanManifestationType.FROSTMIRROR_AEGIS,
                Spell.FROST_MIRROR_ARMOR);
        result.put(TalismanManifestationType.WOODEN_DAO_SOLDIER,
                Spell.WOODEN_GUARDIAN);
        result.put(TalismanManifestationType.REJUVENATION_ALTAR,
                Spell.SPIRIT_ALTAR);
        result.put(TalismanManifestationType.FIVE_PEAKS_SEAL,
                Spell.FIVE_PEAKS_SEAL);
        // Each source spell must be ACTIVE with an icon size of 32. A failure here surfaces as an
        // initialization error on first use of the class, and later uses of the class fail as
        // well.
        for (Map.Entry<TalismanManifestationType, Spell> entry : result.entrySet()) {
            Spell sourceSpell = entry.getValue();
            if (sourceSpell.type() != SpellType.ACTIVE
                    || sourceSpell.iconTextureSize() != 32) {
                throw new IllegalStateException(
                        "Same-source manifestation must use one active 32x32 spell icon: "
                                + entry.getKey()
                                + " -> "
                                + sourceSpell);
            }
        }
        return Collections.unmodifiableMap(result);
    }
}
