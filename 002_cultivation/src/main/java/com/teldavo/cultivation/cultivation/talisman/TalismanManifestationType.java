/*
 * Lists the talisman manifestation types and fixes, for each type, the set of capabilities it
 * declares, built once when the enum initializes. Each constant passes its capabilities to the
 * static capabilities helper, which turns them into an unmodifiable EnumSet. supports and
 * capabilities() then read that shared set. The order of arguments inside a constant has no
 * effect, since an EnumSet iterates in the capability enum's own declaration order and collapses
 * repeats. Twenty-one of these types have a source spell in TalismanManifestationSpellLinks; the
 * other seven are not linked there.
 */
package com.teldavo.cultivation.cultivation.talisman;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public enum TalismanManifestationType {
    /**
     * FIREBALL declares 14 capabilities, more than any constant except STARFALL. It has no source
     * spell in TalismanManifestationSpellLinks, so its glyphs pass the spell-learning and realm
     * checks there unconditionally.
     */
    FIREBALL(capabilities(
            TalismanManifestationCapability.DAMAGE,
            TalismanManifestationCapability.DESTRUCTION,
            TalismanManifestationCapability.TERRAIN_PRESERVABLE,
            TalismanManifestationCapability.SPLIT,
            TalismanManifestationCapability.PROJECTILE,
            TalismanManifestationCapability.PIERCE,
            TalismanManifestationCapability.SPEED_SCALABLE,
            TalismanManifestationCapability.PHYSICAL_EFFECT,
            TalismanManifestationCapability.TARGETED,
            TalismanManifestationCapability.AREA,
            TalismanManifestationCapability.REPEATABLE,
            TalismanManifestationCapability.HIT_EFFECT,
            TalismanManifestationCapability.BARRIER_DAMAGE,
            TalismanManifestationCapability.RELOCATABLE)),
    /**
     * EXPLOSION keeps FIREBALL's set minus PROJECTILE, PIERCE and SPEED_SCALABLE, leaving 11. It
     * keeps AREA along with both DESTRUCTION and TERRAIN_PRESERVABLE.
     */
    EXPLOSION(capabilities(
            TalismanManifestationCapability.DAMAGE,
            TalismanManifestationCapability.DESTRUCTION,
            TalismanManifestationCapability.TERRAIN_PRESERVABLE,
            TalismanManifestationCapability.SPLIT,
            TalismanManifestationCapability.PHYSICAL_EFFECT,
            TalismanManifestationCapability.TARGETED,
            TalismanManifestationCapability.AREA,
            TalismanManifestationCapability.REPEATABLE,
            TalismanManifestationCapability.HIT_EFFECT,
            TalismanManifestationCapability.BARRIER_DAMAGE,
            TalismanManifestationCapability.RELOCATABLE)),
    /**
     * LIGHTNING_ARC is FIREBALL's set without AREA, 13 in all, and it links to the LIGHTNING_ARC
     * spell. LIGHTNING_STRIKE and ICE_SWORD below declare exactly the same 13.
     */
    LIGHTNING_ARC(capabilities(
            TalismanManifestationCapability.DAMAGE,
            TalismanManifestationCapability.DESTRUCTION,
            TalismanManifestationCapability.TERRAIN_PRESERVABLE,
            TalismanManifestationCapability.SPLIT,
            TalismanManifestationCapability.PROJECTILE,
            TalismanManifestationCapability.PIERCE,
            TalismanManifestationCapability.SPEED_SCALABLE,
            TalismanManifestationCapability.PHYSICAL_EFFECT,
            TalismanManifestationCapability.TARGETED,
            TalismanManifestationCapability.REPEATABLE,
            TalismanManifestationCapability.HIT_EFFECT,
            TalismanManifestationCapability.BARRIER_DAMAGE,
            TalismanManifestationCapability.RELOCATABLE)),
    /**
     * Same 13 capabilities as LIGHTNING_ARC but with no source spell, so only LIGHTNING_ARC of the
     * two is gated by spell knowledge.
     */
    LIGHTNING_STRIKE(capabilities(
            TalismanManifestationCapability.DAMAGE,
            TalismanManifestationCapability.DESTRUCTION,
            TalismanManifestationCapability.TERRAIN_PRESERVABLE,
            TalismanManifestationCapability.SPLIT,
            TalismanManifestationCapability.PROJECTILE,
            TalismanManifestationCapability.PIERCE,
            TalismanManifestationCapability.SPEED_SCALABLE,
            TalismanManifestationCapability.PHYSICAL_EFFECT,
            TalismanManifestationCapability.TARGETED,
            TalismanManifestationCapability.REPEATABLE,
            TalismanManifestationCapability.HIT_EFFECT,
            TalismanManifestationCapability.BARRIER_DAMAGE,
            TalismanManifestationCapability.RELOCATABLE)),
    /**
     * Same set as LIGHTNING_ARC. It links to the ICE_LANCE spell, whose name differs from this
     * constant's.
     */
    ICE_SWORD(capabilities(
            TalismanManifestationCapability.DAMAGE,
            TalismanManifestationCapability.DESTRUCTION,
            TalismanManifestationCapability.TERRAIN_PRESERVABLE,
            TalismanManifestationCapability.SPLIT,
            TalismanManifestationCapability.PROJECTILE,
            TalismanManifestationCapability.PIERCE,
            TalismanManifestationCapability.SPEED_SCALABLE,
            TalismanManifestationCapability.PHYSICAL_EFFECT,
            TalismanManifestationCapability.TARGETED,
            TalismanManifestationCapability.REPEATABLE,
            TalismanManifestationCapability.HIT_EFFECT,
            TalismanManifestationCapability.BARRIER_DAMAGE,
            TalismanManifestationCapability.RELOCATABLE)),
    /**
     * REGENERATION and SWIFTNESS share one six-member set with STATUS_EFFECT, DURATION and
     * BENEFICIAL and no DAMAGE. Neither has a source spell.
     */
    REGENERATION(capabilities(
            TalismanManifestationCapability.STATUS_EFFECT,
            TalismanManifestationCapability.DURATION,
            TalismanManifestationCapability.TARGETED,
            TalismanManifestationCapability.REPEATABLE,
            TalismanManifestationCapability.BENEFICIAL,
            TalismanManifestationCapability.RELOCATABLE)),
    SWIFTNESS(capabilities(
            TalismanManifestationCapability.STATUS_EFFECT,
            TalismanManifestationCapability.DURATION,
            TalismanManifestationCapability.TARGETED,
            TalismanManifestationCapability.REPEATABLE,
            TalismanManifestationCapability.BENEFICIAL,
            TalismanManifestationCapability.RELOCATABLE)),
    /**
     * POISON is the only STATUS_EFFECT type that also declares DAMAGE and HIT_EFFECT, and it lacks
     * BENEFICIAL. It has 7 capabilities and no source spell.
     */
    POISON(capabilities(
            TalismanManifestationCapability.DAMAGE,
            TalismanManifestationCapability.STATUS_EFFECT,
            TalismanManifestationCapability.DURATION,
            TalismanManifestationCapability.TARGETED,
            TalismanManifestationCapability.REPEATABLE,
            TalismanManifestationCapability.HIT_EFFECT,
            TalismanManifestationCapability.RELOCATABLE)),
    /**
     * STONE_ORB drops DESTRUCTION and TERRAIN_PRESERVABLE from the lightning set and adds
     * SCALABLE, 12 in all. It links to STONE_BULLET.
     */
    STONE_ORB(capabilities(
            TalismanManifestationCapability.DAMAGE,
            TalismanManifestationCapability.SPLIT,
            TalismanManifestationCapability.PROJECTILE,
            TalismanManifestationCapability.PIERCE,
            TalismanManifestationCapability.SPEED_SCALABLE,
            TalismanManifestationCapability.PHYSICAL_EFFECT,
            TalismanManifestationCapability.SCALABLE,
            TalismanManifestationCapability.TARGETED,
            TalismanManifestationCapability.REPEATABLE,
            TalismanManifestationCapability.HIT_EFFECT,
            TalismanManifestationCapability.BARRIER_DAMAGE,
            TalismanManifestationCapability.RELOCATABLE)),
    /**
     * HEAVEN_DRILL and CRIMSON_LOTUS_DOMAIN are the only two types that declare
     * TERRAIN_PRESERVABLE without DESTRUCTION. This one has 12 capabilities and links to
     * HEAVEN_PIERCING_CONE.
     */
    HEAVEN_DRILL(capabilities(
            TalismanManifestationCapability.DAMAGE,
            TalismanManifestationCapability.TERRAIN_PRESERVABLE,
            TalismanManifestationCapability.SPLIT,
            TalismanManifestationCapability.PROJECTILE,
            TalismanManifestationCapability.PIERCE,
            TalismanManifestationCapability.SPEED_SCALABLE,
            TalismanManifestationCapability.PHYSICAL_EFFECT,
            TalismanManifestationCapability.TARGETED,
            TalismanManifestationCapability.REPEATABLE,
            TalismanManifestationCapability.HIT_EFFECT,
            TalismanManifestationCapability.BARRIER_DAMAGE,
            TalismanManifestationCapability.RELOCATABLE)),
    /**
     * The arguments here are ordered differently from the other constants, which leaves the
     * resulting EnumSet unchanged. Its 9 members combine PROJECTILE with AREA and DURATION but
     * include no SPLIT, PIERCE or HIT_EFFECT. It links to BUDDHA_FIRE_LOTUS.
     */
    CRIMSON_LOTUS_DOMAIN(capabilities(
            TalismanManifestationCapability.DAMAGE,
            TalismanManifestationCapability.PROJECTILE,
            TalismanManifestationCapability.SPEED_SCALABLE,
            TalismanManifestationCapability.TARGETED,
            TalismanManifestationCapability.AREA,
            TalismanManifestationCapability.DURATION,
            TalismanManifestationCapability.REPEATABLE,
            TalismanManifestationCapability.TERRAIN_PRESERVABLE,
            TalismanManifestationCapability.RELOCATABLE)),
    /**
     * THUNDER_ORB, SWORDMARK, SURGING_TIDE and BLOOD_SPIKE share this 11-member projectile set
     * without DESTRUCTION, TERRAIN_PRESERVABLE or AREA. SWORDMARK is the only one of the four with
     * no source spell.
     */
    THUNDER_ORB(capabilities(
            TalismanManifestationCapability.DAMAGE,
            TalismanManifestationCapability.SPLIT,
            TalismanManifestationCapability.PROJECTILE,
            TalismanManifestationCapability.PIERCE,
            TalismanManifestationCapability.SPEED_SCALABLE,
            TalismanManifestationCapability.PHYSICAL_EFFECT,
            TalismanManifestationCapability.TARGETED,
            TalismanManifestationCapability.REPEATABLE,
            TalismanManifestationCapability.HIT_EFFECT,
            TalismanManifestationCapability.BARRIER_DAMAGE,
            TalismanManifestationCapability.RELOCATABLE)),
    /**
     * STARFALL has the largest set, 15 members: FIREBALL's set with RANGE and SCALABLE in place of
     * AREA. It links to STAR_FALL.
     */
    STARFALL(capabilities(
            TalismanManifestationCapability.DAMAGE,
            TalismanManifestationCapability.DESTRUCTION,
            TalismanManifestationCapability.TERRAIN_PRESERVABLE,
            TalismanManifestationCapability.SPLIT,
            TalismanManifestationCapability.PROJECTILE,
            TalismanManifestationCapability.PIERCE,
            TalismanManifestationCapability.SPEED_SCALABLE,
            TalismanManifestationCapability.PHYSICAL_EFFECT,
            TalismanManifestationCapability.TARGETED,
            TalismanManifestationCapability.RANGE,
            TalismanManifestationCapability.SCALABLE,
            TalismanManifestationCapability.REPEATABLE,
            TalismanManifestationCapability.HIT_EFFECT,
            TalismanManifestationCapability.BARRIER_DAMAGE,
            TalismanManifestationCapability.RELOCATABLE)),
    SWORDMARK(capabilities(
            TalismanManifestationCapability.DAMAGE,
            TalismanManifestationCapability.SPLIT,
            TalismanManifestationCapability.PROJECTILE,
            TalismanManifestationCapability.PIERCE,
            TalismanManifestationCapability.SPEED_SCALABLE,
            TalismanManifestationCapability.PHYSICAL_EFFECT,
            TalismanManifestationCapability.TARGETED,
            TalismanManifestationCapability.REPEATABLE,
            TalismanManifestationCapability.HIT_EFFECT,
            TalismanManifestationCapability.BARRIER_DAMAGE,
            TalismanManifestationCapability.RELOCATABLE)),
    /**
     * Links to the SURGING_WAVE spell.
     */
    SURGING_TIDE(capabilities(
            TalismanManifestationCapability.DAMAGE,
            TalismanManifestationCapability.SPLIT,
            TalismanManifestationCapability.PROJECTILE,
            TalismanManifestationCapability.PIERCE,
            TalismanManifestationCapability.SPEED_SCALABLE,
            TalismanManifestationCapability.PHYSICAL_EFFECT,
            TalismanManifestationCapability.TARGETED,
            TalismanManifestationCapability.REPEATABLE,
            TalismanManifestationCapability.HIT_EFFECT,
            TalismanManifestationCapability.BARRIER_DAMAGE,
            TalismanManifestationCapability.RELOCATABLE)),
    /**
     * VERDANT_SEED and WATER_PRISON differ only in HIT_EFFECT, which WATER_PRISON adds. Both pair
     * DAMAGE with DURATION and TARGETED.
     */
    VERDANT_SEED(capabilities(
            TalismanManifestationCapability.DAMAGE,
            TalismanManifestationCapability.DURATION,
            TalismanManifestationCapability.TARGETED,
            TalismanManifestationCapability.REPEATABLE,
            TalismanManifestationCapability.RELOCATABLE)),
    WATER_PRISON(capabilities(
            TalismanManifestationCapability.DAMAGE,
            TalismanManifestationCapability.DURATION,
            TalismanManifestationCapability.TARGETED,
            TalismanManifestationCapability.REPEATABLE,
            TalismanManifestationCapability.HIT_EFFECT,
            TalismanManifestationCapability.RELOCATABLE)),
    /**
     * FROST_WALL declares no DAMAGE. POLARITY_FIELD below is this same set minus RELOCATABLE.
     */
    FROST_WALL(capabilities(
            TalismanManifestationCapability.AREA,
            TalismanManifestationCapability.DURATION,
            TalismanManifestationCapability.REPEATABLE,
            TalismanManifestationCapability.RELOCATABLE)),
    POLARITY_FIELD(capabilities(
            TalismanManifestationCapability.AREA,
            TalismanManifestationCapability.DURATION,
            TalismanManifestationCapability.REPEATABLE)),
    /**
     * SPELLRETURN_MIRROR and MIRRORWATER_CLONE hold the smallest sets, just DURATION and
     * REPEATABLE.
     */
    SPELLRETURN_MIRROR(capabilities(
            TalismanManifestationCapability.DURATION,
            TalismanManifestationCapability.REPEATABLE)),
    /**
     * FLAME_STEP has only DAMAGE, REPEATABLE and HIT_EFFECT, with neither TARGETED nor
     * RELOCATABLE.
     */
    FLAME_STEP(capabilities(
            TalismanManifestationCapability.DAMAGE,
            TalismanManifestationCapability.REPEATABLE,
            TalismanManifestationCapability.HIT_EFFECT)),
    /**
     * BLOOD_SPIKE shares THUNDER_ORB's set and links to the spell of the same name.
     */
    BLOOD_SPIKE(capabilities(
            TalismanManifestationCapability.DAMAGE,
            TalismanManifestationCapability.SPLIT,
            TalismanManifestationCapability.PROJECTILE,
            TalismanManifestationCapability.PIERCE,
            TalismanManifestationCapability.SPEED_SCALABLE,
            TalismanManifestationCapability.PHYSICAL_EFFECT,
            TalismanManifestationCapability.TARGETED,
            TalismanManifestationCapability.REPEATABLE,
            TalismanManifestationCapability.HIT_EFFECT,
            TalismanManifestationCapability.BARRIER_DAMAGE,
            TalismanManifestationCapability.RELOCATABLE)),
    /**
     * THUNDERSTEP combines AREA with RANGE but, unlike most damaging types, declares neither
     * TARGETED nor RELOCATABLE.
     */
    THUNDERSTEP(capabilities(
            TalismanManifestationCapability.DAMAGE,
            TalismanManifestationCapability.AREA,
            TalismanManifestationCapability.RANGE,
            TalismanManifestationCapability.REPEATABLE,
            TalismanManifestationCapability.HIT_EFFECT)),
    MIRRORWATER_CLONE(capabilities(
            TalismanManifestationCapability.DURATION,
            TalismanManifestationCapability.REPEATABLE)),
    /**
     * FROSTMIRROR_AEGIS is the only type that declares both DAMAGE and BENEFICIAL. It links to
     * FROST_MIRROR_ARMOR.
     */
    FROSTMIRROR_AEGIS(capabilities(
            TalismanManifestationCapability.DAMAGE,
            TalismanManifestationCapability.DURATION,
            TalismanManifestationCapability.REPEATABLE,
            TalismanManifestationCapability.BENEFICIAL)),
    /**
     * WOODEN_DAO_SOLDIER is one of three SCALABLE types, with STONE_ORB and STARFALL, and the only
     * one of them without PROJECTILE.
     */
    WOODEN_DAO_SOLDIER(capabilities(
            TalismanManifestationCapability.DAMAGE,
            TalismanManifestationCapability.DURATION,
            TalismanManifestationCapability.SCALABLE,
            TalismanManifestationCapability.REPEATABLE,
            TalismanManifestationCapability.HIT_EFFECT,
            TalismanManifestationCapability.RELOCATABLE)),
    /**
     * REJUVENATION_ALTAR is the only BENEFICIAL type with AREA. Unlike REGENERATION and SWIFTNESS,
     * it has neither TARGETED nor STATUS_EFFECT. It links to SPIRIT_ALTAR.
     */
    REJUVENATION_ALTAR(capabilities(
            TalismanManifestationCapability.AREA,
            TalismanManifestationCapability.DURATION,
            TalismanManifestationCapability.REPEATABLE,
            TalismanManifestationCapability.BENEFICIAL,
            TalismanManifestationCapability.RELOCATABLE)),
    /**
     * FIVE_PEAKS_SEAL keeps FLAME_STEP's three capabilities and adds RELOCATABLE.
     */
    FIVE_PEAKS_SEAL(capabilities(
            TalismanManifestationCapability.DAMAGE,
            TalismanManifestationCapability.REPEATABLE,
            TalismanManifestationCapability.HIT_EFFECT,
            TalismanManifestationCapability.RELOCATABLE));

    /**
     * Built by the capabilities helper as an unmodifiable set, and handed unchanged to every
     * caller of capabilities().
     */
    private final Set<TalismanManifestationCapability> capabilities;

    TalismanManifestationType(Set<TalismanManifestationCapability> capabilities) {
        this.capabilities = capabilities;
    }

    /**
     * A null capability gives false; otherwise the result is membership in the declared set. Every
     * constant lists REPEATABLE, so supports(REPEATABLE) is true for all 28.
     */
    public boolean supports(TalismanManifestationCapability capability) {
        return capability != null && this.capabilities.contains(capability);
    }

    /**
     * Returns the same unmodifiable view on each call, so callers can read it but not change it;
     * writes throw UnsupportedOperationException.
     */
    public Set<TalismanManifestationCapability> capabilities() {
        return this.capabilities;
    }

    /**
     * The first-plus-varargs signature forces at least one capability per constant, which
     * EnumSet.of needs. Repeated arguments collapse, and a null argument would throw
     * NullPointerException while the enum initializes.
     */
    private static Set<TalismanManifestationCapability> capabilities(
            TalismanManifestationCapability first,
            TalismanManifestationCapability... rest) {
        EnumSet<TalismanManifestationCapability> result = EnumSet.of(first, rest);
        return Collections.unmodifiableSet(result);
    }
}
