package com.teldavo.cultivation.cultivation.world;

import com.teldavo.cultivation.cultivation.CultivationProgressionRules;
import com.teldavo.cultivation.cultivation.QiLayerCombatEquivalence;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.registry.ModDimensions;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/**
 * Per-dimension realm ceilings and cultivation gain rules.
 */
public final class WorldRealmRules {
    public static final ResourceKey<Level> LINGJIE = ModDimensions.LINGJIE;
    private static final ResourceKey<Level> MOJIE =
            ResourceKey.m_135785_(Registries.f_256858_,
                    ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "mojie"));

    public record Profile(Realm realm, SubStage stage, int looseTribulations) {}
    public record Gain(long whole, int remainder) {}

    private WorldRealmRules() {}

    public static boolean humanWorld(ResourceKey<Level> world) {
        return Level.f_46428_.equals(world) || Level.f_46429_.equals(world) || Level.f_46430_.equals(world);
    }

    public static Realm ceiling(ResourceKey<Level> world, Realm realm) {
        if (world == null || realm == null) return null;
        if (humanWorld(world)) return Realm.SOUL_FORMATION;
        // Loose immortals have no ceiling in LINGJIE or MOJIE.
        if ((LINGJIE.equals(world) || MOJIE.equals(world)) && realm != Realm.LOOSE_IMMORTAL)
            return Realm.TRUE_IMMORTAL;
        return null;
    }

    /** Checks only the world's realm ceiling; advancing is allowed when the world has none. */
    public static boolean mayAdvance(ResourceKey<Level> world, Realm current, SubStage currentStage,
                                     Realm next, SubStage nextStage) {
        var ceiling = ceiling(world, current);
        if (ceiling == null || next == null) return true;
        // Becoming a loose immortal ignores rank and is refused only in the human worlds.
        if (next == Realm.LOOSE_IMMORTAL) return !humanWorld(world);
        // The ceiling realm itself may be entered only at its EARLY sub-stage; realms ranked above
        // it never may.
        return next.majorRank() < ceiling.majorRank()
                || next == ceiling && nextStage == SubStage.EARLY;
    }

    /** Returns an empty string when advancement is allowed, otherwise the world ceiling translation key. */
    public static String breakthroughCeilingKey(ResourceKey<Level> world, Realm realm, SubStage stage) {
        var step = CultivationProgressionRules.nextAfterSuccess(realm, stage);
        // From TRUE_IMMORTAL the target is always EARTH_IMMORTAL, whatever the progression step
        // says.
        Realm target = realm == Realm.TRUE_IMMORTAL ? Realm.EARTH_IMMORTAL : step.realm();
        if (mayAdvance(world, realm, stage, target, step.subStage())) return "";
        // A refusal means the world has a ceiling, so a world that is neither human nor LINGJIE is
        // MOJIE here.
        String suffix = humanWorld(world) ? (realm == Realm.LOOSE_IMMORTAL ? "human_loose" : "human")
                : LINGJIE.equals(world) ? "lingjie" : "mojie";
        return "progression.teldavo_cultivation.world_ceiling_" + suffix;
    }

    /** True when the world has a ceiling and the realm is a loose immortal or has reached that ceiling. */
    public static boolean pressured(ResourceKey<Level> world, Realm realm) {
        var ceiling = ceiling(world, realm);
        return ceiling != null && (realm == Realm.LOOSE_IMMORTAL || realm.majorRank() >= ceiling.majorRank());
    }

    /** Gains are slowed only for pressured realms in the human worlds. */
    public static boolean slowGains(ResourceKey<Level> world, Realm realm) {
        return humanWorld(world) && pressured(world, realm);
    }

    public static Gain gain(ResourceKey<Level> world, Realm realm, long amount, int oldRemainder) {
        // Non-positive amounts pass through unslowed, and the carried remainder is always
        // normalized into 0..99, even when negative.
        if (amount <= 0L) return new Gain(amount, Math.floorMod(oldRemainder, 100));
        if (!slowGains(world, realm)) return new Gain(amount, Math.floorMod(oldRemainder, 100));
        // Slowed gains keep one hundredth, carrying the rest over as a remainder.
        int total = (int) (amount % 100L) + Math.floorMod(oldRemainder, 100);
        return new Gain(amount / 100L + total / 100, total % 100);
    }

    /**
     * Caps a natural qi layer at the anchor layer of the world's ceiling realm; other worlds leave it uncapped.
     */
    public static long naturalQiLayer(ResourceKey<Level> world, long desired) {
        // Of the human worlds, only f_46428_ is capped here, unlike in ceiling().
        Realm ceiling = Level.f_46428_.equals(world) ? Realm.SOUL_FORMATION
                : LINGJIE.equals(world) || MOJIE.equals(world) ? Realm.TRUE_IMMORTAL : null;
        long ceilingLayer = ceiling == null ? -1L : QiLayerCombatEquivalence.anchorLayer(ceiling);
        // A non-positive anchor layer leaves the desired layer uncapped.
        return ceilingLayer > 0L ? Math.min(desired, ceilingLayer) : desired;
    }

    /** Clamps a profile to the natural ceiling of the given world. */
    public static Profile natural(ResourceKey<Level> world, Realm realm, SubStage stage, int tribulations) {
        // Clamping drops the sub-stage to EARLY and resets tribulations to 0.
        if (Level.f_46428_.equals(world)
                && (realm == Realm.LOOSE_IMMORTAL || realm.majorRank() >= Realm.SOUL_FORMATION.majorRank()))
            return new Profile(Realm.SOUL_FORMATION, SubStage.EARLY, 0);
        if ((LINGJIE.equals(world) || MOJIE.equals(world)) && realm != Realm.LOOSE_IMMORTAL
                && realm.majorRank() >= Realm.TRUE_IMMORTAL.majorRank())
            return new Profile(Realm.TRUE_IMMORTAL, SubStage.EARLY, 0);
        return new Profile(realm, stage, tribulations);
    }
}
