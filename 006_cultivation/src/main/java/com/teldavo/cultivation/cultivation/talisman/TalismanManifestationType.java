/*
 * Gives each talisman manifestation kind a fixed set of capability flags and lets other code ask
 * which flags a kind has. Each constant passes its set to the constructor once, when the enum is
 * initialised. The static helper builds that set from an EnumSet and wraps it so it cannot be
 * changed. The three kinds with no flags use empty Set.of() sets instead, and interactionPaper()
 * names those same three by identity. Callers query a kind through supports() for one flag, or
 * read the whole set through capabilities().
 */
package com.teldavo.cultivation.cultivation.talisman;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Each constant's argument list is its full capability set; the order inside a list does not
 * matter, because EnumSet orders members by the capability enum's declaration order and drops
 * duplicates.
 */
public enum TalismanManifestationType {
    /**
     * Fourteen flags, counting both AREA and the projectile group (PROJECTILE, PIERCE,
     * SPEED_SCALABLE), so FIREBALL.supports(PIERCE) is true.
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
        TalismanManifestationCapability.RELOCATABLE
    )),
    /**
     * Same set as FIREBALL minus PROJECTILE, PIERCE and SPEED_SCALABLE, so
     * EXPLOSION.supports(PIERCE) is false while AREA and DESTRUCTION stay true.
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
        TalismanManifestationCapability.RELOCATABLE
    )),
    /**
     * Differs from FIREBALL only by trading AREA for TERMINAL_BLAST; LIGHTNING_STRIKE and
     * ICE_SWORD below list exactly the same fourteen flags.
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
        TalismanManifestationCapability.RELOCATABLE,
        TalismanManifestationCapability.TERMINAL_BLAST
    )),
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
        TalismanManifestationCapability.RELOCATABLE,
        TalismanManifestationCapability.TERMINAL_BLAST
    )),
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
        TalismanManifestationCapability.RELOCATABLE,
        TalismanManifestationCapability.TERMINAL_BLAST
    )),
    /**
     * Has BENEFICIAL and STATUS_EFFECT with no DAMAGE; SWIFTNESS below has the identical six-flag
     * set.
     */
    REGENERATION(capabilities(
        TalismanManifestationCapability.STATUS_EFFECT,
        TalismanManifestationCapability.DURATION,
        TalismanManifestationCapability.TARGETED,
        TalismanManifestationCapability.REPEATABLE,
        TalismanManifestationCapability.BENEFICIAL,
        TalismanManifestationCapability.RELOCATABLE
    )),
    SWIFTNESS(capabilities(
        TalismanManifestationCapability.STATUS_EFFECT,
        TalismanManifestationCapability.DURATION,
        TalismanManifestationCapability.TARGETED,
        TalismanManifestationCapability.REPEATABLE,
        TalismanManifestationCapability.BENEFICIAL,
        TalismanManifestationCapability.RELOCATABLE
    )),
    /**
     * Pairs DAMAGE with STATUS_EFFECT and DURATION but lacks BENEFICIAL, which separates it from
     * REGENERATION and SWIFTNESS.
     */
    POISON(capabilities(
        TalismanManifestationCapability.DAMAGE,
        TalismanManifestationCapability.STATUS_EFFECT,
        TalismanManifestationCapability.DURATION,
        TalismanManifestationCapability.TARGETED,
        TalismanManifestationCapability.REPEATABLE,
        TalismanManifestationCapability.HIT_EFFECT,
        TalismanManifestationCapability.RELOCATABLE
    )),
    /**
     * Adds SCALABLE to the shared projectile set and leaves out DESTRUCTION and
     * TERRAIN_PRESERVABLE.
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
        TalismanManifestationCapability.RELOCATABLE
    )),
    /**
     * Carries TERRAIN_PRESERVABLE without DESTRUCTION, unlike FIREBALL and STARFALL, which carry
     * both.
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
        TalismanManifestationCapability.RELOCATABLE
    )),
    /**
     * Has PROJECTILE and SPEED_SCALABLE but neither SPLIT nor PIERCE, and combines AREA with
     * DURATION.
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
        TalismanManifestationCapability.RELOCATABLE
    )),
    /**
     * These eleven flags also make up the sets of SWORDMARK, SURGING_TIDE and BLOOD_SPIKE, so
     * supports() answers the same for all four kinds.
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
        TalismanManifestationCapability.RELOCATABLE
    )),
    /**
     * The largest set, with fifteen flags: it is the only one with both RANGE and SCALABLE
     * alongside DESTRUCTION, and it has no AREA.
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
        TalismanManifestationCapability.RELOCATABLE
    )),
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
        TalismanManifestationCapability.RELOCATABLE
    )),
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
        TalismanManifestationCapability.RELOCATABLE
    )),
    /**
     * DAMAGE and DURATION without STATUS_EFFECT or HIT_EFFECT; WATER_PRISON below is the same set
     * plus HIT_EFFECT.
     */
    VERDANT_SEED(capabilities(
        TalismanManifestationCapability.DAMAGE,
        TalismanManifestationCapability.DURATION,
        TalismanManifestationCapability.TARGETED,
        TalismanManifestationCapability.REPEATABLE,
        TalismanManifestationCapability.RELOCATABLE
    )),
    WATER_PRISON(capabilities(
        TalismanManifestationCapability.DAMAGE,
        TalismanManifestationCapability.DURATION,
        TalismanManifestationCapability.TARGETED,
        TalismanManifestationCapability.REPEATABLE,
        TalismanManifestationCapability.HIT_EFFECT,
        TalismanManifestationCapability.RELOCATABLE
    )),
    /**
     * Neither DAMAGE nor TARGETED; only AREA, DURATION, REPEATABLE and RELOCATABLE.
     */
    FROST_WALL(capabilities(
        TalismanManifestationCapability.AREA,
        TalismanManifestationCapability.DURATION,
        TalismanManifestationCapability.REPEATABLE,
        TalismanManifestationCapability.RELOCATABLE
    )),
    /**
     * FROST_WALL's set without RELOCATABLE, so supports(RELOCATABLE) is false here.
     */
    POLARITY_FIELD(capabilities(
        TalismanManifestationCapability.AREA,
        TalismanManifestationCapability.DURATION,
        TalismanManifestationCapability.REPEATABLE
    )),
    /**
     * Two flags only; MIRRORWATER_CLONE below has exactly the same pair.
     */
    SPELLRETURN_MIRROR(capabilities(
        TalismanManifestationCapability.DURATION,
        TalismanManifestationCapability.REPEATABLE
    )),
    /**
     * DAMAGE and HIT_EFFECT without TARGETED.
     */
    FLAME_STEP(capabilities(
        TalismanManifestationCapability.DAMAGE,
        TalismanManifestationCapability.REPEATABLE,
        TalismanManifestationCapability.HIT_EFFECT
    )),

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
        TalismanManifestationCapability.RELOCATABLE
    )),
    /**
     * The only kind with RANGE but no PROJECTILE, combined with AREA.
     */
    THUNDERSTEP(capabilities(
        TalismanManifestationCapability.DAMAGE,
        TalismanManifestationCapability.AREA,
        TalismanManifestationCapability.RANGE,
        TalismanManifestationCapability.REPEATABLE,
        TalismanManifestationCapability.HIT_EFFECT
    )),
    MIRRORWATER_CLONE(capabilities(
        TalismanManifestationCapability.DURATION,
        TalismanManifestationCapability.REPEATABLE
    )),
    /**
     * Holds DAMAGE and BENEFICIAL together in one set.
     */
    FROSTMIRROR_AEGIS(capabilities(
        TalismanManifestationCapability.DAMAGE,
        TalismanManifestationCapability.DURATION,
        TalismanManifestationCapability.REPEATABLE,
        TalismanManifestationCapability.BENEFICIAL
    )),
    /**
     * SCALABLE without any projectile flag, alongside DURATION and HIT_EFFECT.
     */
    WOODEN_DAO_SOLDIER(capabilities(
        TalismanManifestationCapability.DAMAGE,
        TalismanManifestationCapability.DURATION,
        TalismanManifestationCapability.SCALABLE,
        TalismanManifestationCapability.REPEATABLE,
        TalismanManifestationCapability.HIT_EFFECT,
        TalismanManifestationCapability.RELOCATABLE
    )),
    REJUVENATION_ALTAR(capabilities(
        TalismanManifestationCapability.AREA,
        TalismanManifestationCapability.DURATION,
        TalismanManifestationCapability.REPEATABLE,
        TalismanManifestationCapability.BENEFICIAL,
        TalismanManifestationCapability.RELOCATABLE
    )),
    FIVE_PEAKS_SEAL(capabilities(
        TalismanManifestationCapability.DAMAGE,
        TalismanManifestationCapability.REPEATABLE,
        TalismanManifestationCapability.HIT_EFFECT,
        TalismanManifestationCapability.RELOCATABLE
    )),
    /**
     * A call with one argument leaves the varargs array empty, and EnumSet.of still builds a
     * one-element set from the first argument.
     */
    SELECT_TELEPORT(capabilities(TalismanManifestationCapability.REPEATABLE)),
    BOUND_TELEPORT(capabilities(TalismanManifestationCapability.REPEATABLE)),
    SWORD_RING(capabilities(
        TalismanManifestationCapability.DAMAGE,
        TalismanManifestationCapability.REPEATABLE
    )),
    INK_SEAL(capabilities(
        TalismanManifestationCapability.TARGETED,
        TalismanManifestationCapability.DURATION,
        TalismanManifestationCapability.REPEATABLE
    )),
    FIRE_LOTUS_SHIELD(capabilities(
        TalismanManifestationCapability.DURATION,
        TalismanManifestationCapability.REPEATABLE,
        TalismanManifestationCapability.BENEFICIAL
    )),
    WARD_DOMAIN(capabilities(
        TalismanManifestationCapability.DURATION,
        TalismanManifestationCapability.REPEATABLE,
        TalismanManifestationCapability.BENEFICIAL
    )),
    WIND_BLADES(capabilities(
        TalismanManifestationCapability.DAMAGE,
        TalismanManifestationCapability.REPEATABLE
    )),
    FIRE_LOTUS_PROTECTION(capabilities(
        TalismanManifestationCapability.DURATION,
        TalismanManifestationCapability.REPEATABLE,
        TalismanManifestationCapability.BENEFICIAL
    )),
    LOTUS_STEPS(capabilities(
        TalismanManifestationCapability.DURATION,
        TalismanManifestationCapability.REPEATABLE,
        TalismanManifestationCapability.BENEFICIAL
    )),
    /**
     * Set.of() is used because the helper needs at least one capability; an empty set makes
     * supports() false for every flag, and these three kinds are the ones interactionPaper()
     * names.
     */
    CONTROL_CORPSE(Set.of()),
    SEAL_CORPSE(Set.of()),
    BEAST_STORAGE(Set.of());

    /**
     * Unmodifiable in every case, since each value is either a wrapped EnumSet or a Set.of() set,
     * so add or remove calls through it throw UnsupportedOperationException.
     */
    private final Set<TalismanManifestationCapability> capabilities;

    /**
     * Compares constants by identity, not by capability contents: a new kind with an empty set
     * still returns false until it is added to this list, and a kind listed here would return true
     * even if it were given flags.
     */
    public boolean interactionPaper() {
        return this == CONTROL_CORPSE
            || this == SEAL_CORPSE
            || this == BEAST_STORAGE;
    }

    /**
     * Keeps the given set as it is; immutability depends on every constant passing a set from the
     * helper or from Set.of().
     */
    TalismanManifestationType(Set<TalismanManifestationCapability> capabilities) {
        this.capabilities = capabilities;
    }

    /**
     * The null check matters for the three empty Set.of() sets, whose contains(null) throws
     * NullPointerException; with the guard, CONTROL_CORPSE.supports(null) returns false, as an
     * EnumSet-backed kind such as FIREBALL does.
     */
    public boolean supports(TalismanManifestationCapability capability) {
        return capability != null && this.capabilities.contains(capability);
    }

    /**
     * Returns the stored set itself, so callers cannot modify it; for EnumSet-backed kinds,
     * iteration follows the declaration order of the capability enum.
     */
    public Set<TalismanManifestationCapability> capabilities() {
        return capabilities;
    }

    /**
     * Splitting the parameters into first and rest forces at least one capability at compile time,
     * which is why empty kinds use Set.of() instead.
     */
    private static Set<TalismanManifestationCapability> capabilities(
        TalismanManifestationCapability first,
        TalismanManifestationCapability... rest
    ) {
        // EnumSet.of drops repeated arguments and throws NullPointerException if any argument is
        // null, so a null in a constant's list fails during enum initialisation.
        EnumSet<TalismanManifestationCapability> result = EnumSet.of(first, rest);
        // The EnumSet is held only by this wrapper, so nothing can change the set after
        // construction.
        return Collections.unmodifiableSet(result);
    }
}
