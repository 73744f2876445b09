package com.teldavo.cultivation.cultivation.technique;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.race.Race;
import java.util.Optional;
import javax.annotation.Nullable;
import net.minecraft.network.chat.Component;

/**
 * What a cultivator must be to learn or equip a technique, apart from the spirit root (see
 * SpiritRootBonusHelper): beast dao and lineage arts need demon blood, a lineage art needs its own
 * lineage, and ghost-only arts can be run only as a soul.
 */
public final class TechniquePrerequisites {
    private TechniquePrerequisites() {
    }

    /** Beast dao and lineage arts can only be cultivated by someone with demon blood. */
    public static boolean requiresDemonBlood(Technique technique) {
        return technique != null && (technique.isBeastDao() || technique.isLineageArt());
    }

    /** Demon race, half-demon physique, or drunk beast essence that reaches the art's tier (SpellPrerequisites' gate). */
    private static boolean hasDemonBlood(CultivationData data, Technique technique) {
        return com.teldavo.cultivation.cultivation.spell.SpellPrerequisites.isDemonBloodedFor(data, technique.tier());
    }

    /** The message explaining why this data may not learn the technique; empty when it may. */
    public static Optional<Component> learnBlocker(@Nullable CultivationData data, @Nullable Technique technique) {
        if (technique == null) {
            return Optional.of(Component.m_237115_("message.teldavo_cultivation.technique.unknown"));
        }
        if (data == null) {
            return Optional.of(Component.m_237115_("message.teldavo_cultivation.technique.no_data"));
        }
        if (requiresDemonBlood(technique) && !hasDemonBlood(data, technique)) {
            return Optional.of(Component.m_237110_("message.teldavo_cultivation.technique.requires_demon_blood",
                    technique.displayName()));
        }
        if (technique.isLineageArt() && technique.lineageTag() != null
                && technique.lineageTag() != data.getBloodline()) {
            return Optional.of(Component.m_237110_("message.teldavo_cultivation.technique.requires_lineage",
                    technique.displayName()));
        }
        // A demon in its true (beast) form learns no human dao, as with its spells (SpellPrerequisites);
        // one already equipped keeps counting (contributesBonus).
        if (technique.isHumanDao() && data.getRace() == Race.DEMON && !data.isHumanForm()
                && !com.teldavo.cultivation.cultivation.BloodEssenceRules.humanArtsUnlocked(data, technique.tier())) {
            return Optional.of(Component.m_237110_("message.teldavo_cultivation.learning.human_arts_locked",
                    technique.displayName()));
        }
        return Optional.empty();
    }

    /** True when the data may equip (run) the technique in its present state. */
    public static boolean canEquip(@Nullable CultivationData data, @Nullable Technique technique) {
        if (data == null || technique == null || learnBlocker(data, technique).isPresent()) return false;
        return !technique.isGhostOnly() || data.isSoulState();
    }

    /**
     * A bloodline legacy answers only to its own lineage; with no data there is no bloodline to
     * match, so it is blocked (fail-closed). Techniques that are no legacy are never blocked here.
     */
    public static boolean lineageBlocked(@Nullable CultivationData data, @Nullable Technique technique) {
        if (technique == null || !technique.isLineageArt() || technique.lineageTag() == null) return false;
        return data == null || technique.lineageTag() != data.getBloodline();
    }

    /**
     * Whether an equipped technique's bonus counts now: demon-blood arts need demon blood (race or
     * physique; losing it zeroes the bonus but keeps the slot), a legacy needs its own lineage. An
     * equipped human technique keeps counting in beast form: there is deliberately no reverse gate.
     */
    public static boolean contributesBonus(@Nullable CultivationData data, @Nullable Technique technique) {
        if (data == null || technique == null) return false;
        if (requiresDemonBlood(technique) && !hasDemonBlood(data, technique)) return false;
        return !lineageBlocked(data, technique);
    }
}
