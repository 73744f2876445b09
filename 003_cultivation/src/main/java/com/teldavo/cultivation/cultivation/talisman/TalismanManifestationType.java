/*
 * Maps each talisman manifestation kind to a fixed, read-only set of
 * TalismanManifestationCapability flags. Callers test one flag through supports or read the whole
 * set through capabilities(). Each constant builds its set once, during enum initialization,
 * through the private capabilities factory, which wraps an EnumSet in an unmodifiable view. The
 * sets are therefore shared by every caller and cannot change at run time. To add a capability to
 * a kind, edit only that constant's argument list here; the enum keeps no other state.
 */
package com.teldavo.cultivation.cultivation.talisman;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * 符箓成品的显化类型，每种类型带有其支持的能力集合。
 */
public enum TalismanManifestationType {
    /**
     * The order the flags are listed in does not matter, because EnumSet iterates in the
     * capability enum's declaration order. capabilities() for FIREBALL therefore yields the same
     * order whichever way these 14 flags are written. Every constant in this enum includes
     * REPEATABLE.
     */
    FIREBALL(capabilities(
            TalismanManifestationCapability.DAMAGE, TalismanManifestationCapability.DESTRUCTION,
            TalismanManifestationCapability.TERRAIN_PRESERVABLE, TalismanManifestationCapability.SPLIT,
            TalismanManifestationCapability.PROJECTILE, TalismanManifestationCapability.PIERCE,
            TalismanManifestationCapability.SPEED_SCALABLE, TalismanManifestationCapability.PHYSICAL_EFFECT,
            TalismanManifestationCapability.TARGETED, TalismanManifestationCapability.AREA,
            TalismanManifestationCapability.REPEATABLE, TalismanManifestationCapability.HIT_EFFECT,
            TalismanManifestationCapability.BARRIER_DAMAGE, TalismanManifestationCapability.RELOCATABLE)),
    /**
     * Same as FIREBALL minus PROJECTILE, PIERCE and SPEED_SCALABLE, so checks on those three
     * return false for EXPLOSION while AREA and DESTRUCTION still hold.
     */
    EXPLOSION(capabilities(
            TalismanManifestationCapability.DAMAGE, TalismanManifestationCapability.DESTRUCTION,
            TalismanManifestationCapability.TERRAIN_PRESERVABLE, TalismanManifestationCapability.SPLIT,
            TalismanManifestationCapability.PHYSICAL_EFFECT, TalismanManifestationCapability.TARGETED,
            TalismanManifestationCapability.AREA, TalismanManifestationCapability.REPEATABLE,
            TalismanManifestationCapability.HIT_EFFECT, TalismanManifestationCapability.BARRIER_DAMAGE,
            TalismanManifestationCapability.RELOCATABLE)),
    /**
     * LIGHTNING_ARC, LIGHTNING_STRIKE and ICE_SWORD share one identical 14-flag set and are the
     * only kinds carrying TERMINAL_BLAST; compared with FIREBALL they drop AREA and add
     * TERMINAL_BLAST.
     */
    LIGHTNING_ARC(capabilities(
            TalismanManifestationCapability.DAMAGE, TalismanManifestationCapability.DESTRUCTION,
            TalismanManifestationCapability.TERRAIN_PRESERVABLE, TalismanManifestationCapability.SPLIT,
            TalismanManifestationCapability.PROJECTILE, TalismanManifestationCapability.PIERCE,
            TalismanManifestationCapability.SPEED_SCALABLE, TalismanManifestationCapability.PHYSICAL_EFFECT,
            TalismanManifestationCapability.TARGETED, TalismanManifestationCapability.REPEATABLE,
            TalismanManifestationCapability.HIT_EFFECT, TalismanManifestationCapability.BARRIER_DAMAGE,
            TalismanManifestationCapability.RELOCATABLE, TalismanManifestationCapability.TERMINAL_BLAST)),
    /**
     * Identical to LIGHTNING_ARC; a change to one of these three lists has to be repeated in the
     * others for them to keep matching.
     */
    LIGHTNING_STRIKE(capabilities(
            TalismanManifestationCapability.DAMAGE, TalismanManifestationCapability.DESTRUCTION,
            TalismanManifestationCapability.TERRAIN_PRESERVABLE, TalismanManifestationCapability.SPLIT,
            TalismanManifestationCapability.PROJECTILE, TalismanManifestationCapability.PIERCE,
            TalismanManifestationCapability.SPEED_SCALABLE, TalismanManifestationCapability.PHYSICAL_EFFECT,
            TalismanManifestationCapability.TARGETED, TalismanManifestationCapability.REPEATABLE,
            TalismanManifestationCapability.HIT_EFFECT, TalismanManifestationCapability.BARRIER_DAMAGE,
            TalismanManifestationCapability.RELOCATABLE, TalismanManifestationCapability.TERMINAL_BLAST)),
    /**
     * Third member of the TERMINAL_BLAST group, again the same flags as LIGHTNING_ARC.
     */
    ICE_SWORD(capabilities(
            TalismanManifestationCapability.DAMAGE, TalismanManifestationCapability.DESTRUCTION,
            TalismanManifestationCapability.TERRAIN_PRESERVABLE, TalismanManifestationCapability.SPLIT,
            TalismanManifestationCapability.PROJECTILE, TalismanManifestationCapability.PIERCE,
            TalismanManifestationCapability.SPEED_SCALABLE, TalismanManifestationCapability.PHYSICAL_EFFECT,
            TalismanManifestationCapability.TARGETED, TalismanManifestationCapability.REPEATABLE,
            TalismanManifestationCapability.HIT_EFFECT, TalismanManifestationCapability.BARRIER_DAMAGE,
            TalismanManifestationCapability.RELOCATABLE, TalismanManifestationCapability.TERMINAL_BLAST)),
    /**
     * REGENERATION and SWIFTNESS hold the same six flags, pairing STATUS_EFFECT and DURATION with
     * BENEFICIAL and carrying no DAMAGE.
     */
    REGENERATION(capabilities(
            TalismanManifestationCapability.STATUS_EFFECT, TalismanManifestationCapability.DURATION,
            TalismanManifestationCapability.TARGETED, TalismanManifestationCapability.REPEATABLE,
            TalismanManifestationCapability.BENEFICIAL, TalismanManifestationCapability.RELOCATABLE)),
    SWIFTNESS(capabilities(
            TalismanManifestationCapability.STATUS_EFFECT, TalismanManifestationCapability.DURATION,
            TalismanManifestationCapability.TARGETED, TalismanManifestationCapability.REPEATABLE,
            TalismanManifestationCapability.BENEFICIAL, TalismanManifestationCapability.RELOCATABLE)),
    /**
     * POISON keeps the status-effect shape of REGENERATION but replaces BENEFICIAL with DAMAGE and
     * HIT_EFFECT, so supports(BENEFICIAL) is false here.
     */
    POISON(capabilities(
            TalismanManifestationCapability.DAMAGE, TalismanManifestationCapability.STATUS_EFFECT,
            TalismanManifestationCapability.DURATION, TalismanManifestationCapability.TARGETED,
            TalismanManifestationCapability.REPEATABLE, TalismanManifestationCapability.HIT_EFFECT,
            TalismanManifestationCapability.RELOCATABLE)),
    /**
     * The projectile set shared by THUNDER_ORB, SWORDMARK, SURGING_TIDE and BLOOD_SPIKE, plus
     * SCALABLE; it has no DESTRUCTION or TERRAIN_PRESERVABLE.
     */
    STONE_ORB(capabilities(
            TalismanManifestationCapability.DAMAGE, TalismanManifestationCapability.SPLIT,
            TalismanManifestationCapability.PROJECTILE, TalismanManifestationCapability.PIERCE,
            TalismanManifestationCapability.SPEED_SCALABLE, TalismanManifestationCapability.PHYSICAL_EFFECT,
            TalismanManifestationCapability.SCALABLE, TalismanManifestationCapability.TARGETED,
            TalismanManifestationCapability.REPEATABLE, TalismanManifestationCapability.HIT_EFFECT,
            TalismanManifestationCapability.BARRIER_DAMAGE, TalismanManifestationCapability.RELOCATABLE)),
    /**
     * The same projectile set plus TERRAIN_PRESERVABLE but without DESTRUCTION, so
     * supports(TERRAIN_PRESERVABLE) is true while supports(DESTRUCTION) is false.
     */
    HEAVEN_DRILL(capabilities(
            TalismanManifestationCapability.DAMAGE, TalismanManifestationCapability.TERRAIN_PRESERVABLE,
            TalismanManifestationCapability.SPLIT, TalismanManifestationCapability.PROJECTILE,
            TalismanManifestationCapability.PIERCE, TalismanManifestationCapability.SPEED_SCALABLE,
            TalismanManifestationCapability.PHYSICAL_EFFECT, TalismanManifestationCapability.TARGETED,
            TalismanManifestationCapability.REPEATABLE, TalismanManifestationCapability.HIT_EFFECT,
            TalismanManifestationCapability.BARRIER_DAMAGE, TalismanManifestationCapability.RELOCATABLE)),
    /**
     * Carries PROJECTILE and SPEED_SCALABLE without SPLIT or PIERCE, combines AREA with DURATION,
     * and has no HIT_EFFECT or BARRIER_DAMAGE.
     */
    CRIMSON_LOTUS_DOMAIN(capabilities(
            TalismanManifestationCapability.DAMAGE, TalismanManifestationCapability.PROJECTILE,
            TalismanManifestationCapability.SPEED_SCALABLE, TalismanManifestationCapability.TARGETED,
            TalismanManifestationCapability.AREA, TalismanManifestationCapability.DURATION,
            TalismanManifestationCapability.REPEATABLE, TalismanManifestationCapability.TERRAIN_PRESERVABLE,
            TalismanManifestationCapability.RELOCATABLE)),
    /**
     * THUNDER_ORB, SWORDMARK, SURGING_TIDE and BLOOD_SPIKE list exactly the same eleven flags.
     */
    THUNDER_ORB(capabilities(
            TalismanManifestationCapability.DAMAGE, TalismanManifestationCapability.SPLIT,
            TalismanManifestationCapability.PROJECTILE, TalismanManifestationCapability.PIERCE,
            TalismanManifestationCapability.SPEED_SCALABLE, TalismanManifestationCapability.PHYSICAL_EFFECT,
            TalismanManifestationCapability.TARGETED, TalismanManifestationCapability.REPEATABLE,
            TalismanManifestationCapability.HIT_EFFECT, TalismanManifestationCapability.BARRIER_DAMAGE,
            TalismanManifestationCapability.RELOCATABLE)),
    /**
     * Differs from FIREBALL by dropping AREA and adding RANGE and SCALABLE, which gives 15 flags,
     * the largest set in this enum.
     */
    STARFALL(capabilities(
            TalismanManifestationCapability.DAMAGE, TalismanManifestationCapability.DESTRUCTION,
            TalismanManifestationCapability.TERRAIN_PRESERVABLE, TalismanManifestationCapability.SPLIT,
            TalismanManifestationCapability.PROJECTILE, TalismanManifestationCapability.PIERCE,
            TalismanManifestationCapability.SPEED_SCALABLE, TalismanManifestationCapability.PHYSICAL_EFFECT,
            TalismanManifestationCapability.TARGETED, TalismanManifestationCapability.RANGE,
            TalismanManifestationCapability.SCALABLE, TalismanManifestationCapability.REPEATABLE,
            TalismanManifestationCapability.HIT_EFFECT, TalismanManifestationCapability.BARRIER_DAMAGE,
            TalismanManifestationCapability.RELOCATABLE)),
    /**
     * Same eleven flags as THUNDER_ORB.
     */
    SWORDMARK(capabilities(
            TalismanManifestationCapability.DAMAGE, TalismanManifestationCapability.SPLIT,
            TalismanManifestationCapability.PROJECTILE, TalismanManifestationCapability.PIERCE,
            TalismanManifestationCapability.SPEED_SCALABLE, TalismanManifestationCapability.PHYSICAL_EFFECT,
            TalismanManifestationCapability.TARGETED, TalismanManifestationCapability.REPEATABLE,
            TalismanManifestationCapability.HIT_EFFECT, TalismanManifestationCapability.BARRIER_DAMAGE,
            TalismanManifestationCapability.RELOCATABLE)),
    SURGING_TIDE(capabilities(
            TalismanManifestationCapability.DAMAGE, TalismanManifestationCapability.SPLIT,
            TalismanManifestationCapability.PROJECTILE, TalismanManifestationCapability.PIERCE,
            TalismanManifestationCapability.SPEED_SCALABLE, TalismanManifestationCapability.PHYSICAL_EFFECT,
            TalismanManifestationCapability.TARGETED, TalismanManifestationCapability.REPEATABLE,
            TalismanManifestationCapability.HIT_EFFECT, TalismanManifestationCapability.BARRIER_DAMAGE,
            TalismanManifestationCapability.RELOCATABLE)),
    /**
     * VERDANT_SEED and WATER_PRISON differ only in HIT_EFFECT, which WATER_PRISON has and
     * VERDANT_SEED lacks.
     */
    VERDANT_SEED(capabilities(
            TalismanManifestationCapability.DAMAGE, TalismanManifestationCapability.DURATION,
            TalismanManifestationCapability.TARGETED, TalismanManifestationCapability.REPEATABLE,
            TalismanManifestationCapability.RELOCATABLE)),
    WATER_PRISON(capabilities(
            TalismanManifestationCapability.DAMAGE, TalismanManifestationCapability.DURATION,
            TalismanManifestationCapability.TARGETED, TalismanManifestationCapability.REPEATABLE,
            TalismanManifestationCapability.HIT_EFFECT, TalismanManifestationCapability.RELOCATABLE)),
    /**
     * FROST_WALL and POLARITY_FIELD are untargeted AREA plus DURATION kinds; of the two, only
     * FROST_WALL carries RELOCATABLE.
     */
    FROST_WALL(capabilities(
            TalismanManifestationCapability.AREA, TalismanManifestationCapability.DURATION,
            TalismanManifestationCapability.REPEATABLE, TalismanManifestationCapability.RELOCATABLE)),
    POLARITY_FIELD(capabilities(
            TalismanManifestationCapability.AREA, TalismanManifestationCapability.DURATION,
            TalismanManifestationCapability.REPEATABLE)),
    /**
     * SPELLRETURN_MIRROR and MIRRORWATER_CLONE have only DURATION and REPEATABLE.
     */
    SPELLRETURN_MIRROR(capabilities(
            TalismanManifestationCapability.DURATION, TalismanManifestationCapability.REPEATABLE)),
    /**
     * FLAME_STEP has DAMAGE and HIT_EFFECT without TARGETED; FIVE_PEAKS_SEAL is the same set plus
     * RELOCATABLE.
     */
    FLAME_STEP(capabilities(
            TalismanManifestationCapability.DAMAGE, TalismanManifestationCapability.REPEATABLE,
            TalismanManifestationCapability.HIT_EFFECT)),
    BLOOD_SPIKE(capabilities(
            TalismanManifestationCapability.DAMAGE, TalismanManifestationCapability.SPLIT,
            TalismanManifestationCapability.PROJECTILE, TalismanManifestationCapability.PIERCE,
            TalismanManifestationCapability.SPEED_SCALABLE, TalismanManifestationCapability.PHYSICAL_EFFECT,
            TalismanManifestationCapability.TARGETED, TalismanManifestationCapability.REPEATABLE,
            TalismanManifestationCapability.HIT_EFFECT, TalismanManifestationCapability.BARRIER_DAMAGE,
            TalismanManifestationCapability.RELOCATABLE)),
    /**
     * Extends FLAME_STEP's set with AREA and RANGE; THUNDERSTEP and STARFALL are the only kinds
     * with RANGE.
     */
    THUNDERSTEP(capabilities(
            TalismanManifestationCapability.DAMAGE, TalismanManifestationCapability.AREA,
            TalismanManifestationCapability.RANGE, TalismanManifestationCapability.REPEATABLE,
            TalismanManifestationCapability.HIT_EFFECT)),
    MIRRORWATER_CLONE(capabilities(
            TalismanManifestationCapability.DURATION, TalismanManifestationCapability.REPEATABLE)),
    /**
     * The only kind carrying both DAMAGE and BENEFICIAL, so a check on either flag returns true.
     */
    FROSTMIRROR_AEGIS(capabilities(
            TalismanManifestationCapability.DAMAGE, TalismanManifestationCapability.DURATION,
            TalismanManifestationCapability.REPEATABLE, TalismanManifestationCapability.BENEFICIAL)),
    /**
     * SCALABLE appears only here, on STONE_ORB and on STARFALL.
     */
    WOODEN_DAO_SOLDIER(capabilities(
            TalismanManifestationCapability.DAMAGE, TalismanManifestationCapability.DURATION,
            TalismanManifestationCapability.SCALABLE, TalismanManifestationCapability.REPEATABLE,
            TalismanManifestationCapability.HIT_EFFECT, TalismanManifestationCapability.RELOCATABLE)),
    /**
     * Same as FROST_WALL plus BENEFICIAL.
     */
    REJUVENATION_ALTAR(capabilities(
            TalismanManifestationCapability.AREA, TalismanManifestationCapability.DURATION,
            TalismanManifestationCapability.REPEATABLE, TalismanManifestationCapability.BENEFICIAL,
            TalismanManifestationCapability.RELOCATABLE)),
    FIVE_PEAKS_SEAL(capabilities(
            TalismanManifestationCapability.DAMAGE, TalismanManifestationCapability.REPEATABLE,
            TalismanManifestationCapability.HIT_EFFECT, TalismanManifestationCapability.RELOCATABLE)),
    /**
     * SELECT_TELEPORT and BOUND_TELEPORT pass only REPEATABLE. The rest array is then empty, and
     * EnumSet.of still builds a one-element set.
     */
    SELECT_TELEPORT(capabilities(TalismanManifestationCapability.REPEATABLE)),
    BOUND_TELEPORT(capabilities(TalismanManifestationCapability.REPEATABLE)),
    /**
     * SWORD_RING and WIND_BLADES share the two-flag set of DAMAGE and REPEATABLE.
     */
    SWORD_RING(capabilities(TalismanManifestationCapability.DAMAGE, TalismanManifestationCapability.REPEATABLE)),
    /**
     * TARGETED with DURATION, but no DAMAGE, STATUS_EFFECT or BENEFICIAL.
     */
    INK_SEAL(capabilities(
            TalismanManifestationCapability.TARGETED, TalismanManifestationCapability.DURATION,
            TalismanManifestationCapability.REPEATABLE)),
    /**
     * FIRE_LOTUS_SHIELD, WARD_DOMAIN, FIRE_LOTUS_PROTECTION and LOTUS_STEPS each hold DURATION,
     * REPEATABLE and BENEFICIAL and nothing else.
     */
    FIRE_LOTUS_SHIELD(capabilities(
            TalismanManifestationCapability.DURATION, TalismanManifestationCapability.REPEATABLE,
            TalismanManifestationCapability.BENEFICIAL)),
    WARD_DOMAIN(capabilities(
            TalismanManifestationCapability.DURATION, TalismanManifestationCapability.REPEATABLE,
            TalismanManifestationCapability.BENEFICIAL)),
    WIND_BLADES(capabilities(TalismanManifestationCapability.DAMAGE, TalismanManifestationCapability.REPEATABLE)),
    FIRE_LOTUS_PROTECTION(capabilities(
            TalismanManifestationCapability.DURATION, TalismanManifestationCapability.REPEATABLE,
            TalismanManifestationCapability.BENEFICIAL)),
    LOTUS_STEPS(capabilities(
            TalismanManifestationCapability.DURATION, TalismanManifestationCapability.REPEATABLE,
            TalismanManifestationCapability.BENEFICIAL));

    /**
     * The read-only view built by the capabilities factory; every caller of capabilities()
     * receives this same instance.
     */
    private final Set<TalismanManifestationCapability> capabilities;

    /**
     * Stores the set as given; each constant passes the factory's unmodifiable result, so no
     * further copy is made here.
     */
    TalismanManifestationType(Set<TalismanManifestationCapability> capabilities) {
        this.capabilities = capabilities;
    }

    /**
     * Returns false for null without querying the set; otherwise it is a membership test on the
     * EnumSet. For example, EXPLOSION.supports(PROJECTILE) is false while
     * FIREBALL.supports(PROJECTILE) is true.
     */
    public boolean supports(TalismanManifestationCapability capability) {
        return capability != null && capabilities.contains(capability);
    }

    /**
     * Returns the shared unmodifiable set, so add or remove calls on it throw
     * UnsupportedOperationException; a caller that needs to change it must copy it first.
     */
    public Set<TalismanManifestationCapability> capabilities() {
        return capabilities;
    }

    /**
     * The required first argument plus varargs means every constant declares at least one
     * capability, since EnumSet.of needs at least one element. A null element makes EnumSet.of
     * throw NullPointerException while the enum initializes. The EnumSet is wrapped before any
     * reference to it escapes, so the returned view cannot be changed through another path.
     */
    private static Set<TalismanManifestationCapability> capabilities(
            TalismanManifestationCapability first,
            TalismanManifestationCapability... rest) {
        EnumSet<TalismanManifestationCapability> result = EnumSet.of(first, rest);
        return Collections.unmodifiableSet(result);
    }
}
