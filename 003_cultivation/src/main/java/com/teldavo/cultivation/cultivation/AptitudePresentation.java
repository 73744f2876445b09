/*
 * Turns an innate origin, a spirit root or a physique into one chat text that joins its translated
 * name with its grade or rarity label through a single shared graded-name key, then tints it by
 * grade or rarity. The colour helpers are public, so other code can reuse the same tint without
 * building the text.
 */
package com.teldavo.cultivation.cultivation;

import com.teldavo.cultivation.cultivation.race.InnateOrigin;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Pure mappings from aptitudes to their graded display names and colours. */
public final class AptitudePresentation {
    private AptitudePresentation() {
    }

    /**
     * Both parts are passed as arguments to the graded-name translation, so that translation
     * decides their order and separator.
     */
    private static MutableComponent graded(Component name, Component rarity) {
        return Component.m_237110_("aptitude.teldavo_cultivation.graded_name", name, rarity);
    }

    public static Component origin(InnateOrigin origin) {
        MutableComponent text = graded(Component.m_237115_("origin.teldavo_cultivation." + origin.id()),
                origin.gradeName());
        // Grade 0 gets no colour and keeps the colour of the surrounding text, so originColor's
        // default is reached here only for grades below 0 or above 5.
        return origin.grade() == 0 ? text : text.m_130938_(style -> style.m_178520_(originColor(origin.grade())));
    }

    public static Component root(SpiritRoot root) {
        return graded(Component.m_237115_(root.translationKey()), Component.m_237115_(root.rarity().translationKey()))
                .m_130938_(style -> style.m_178520_(rootColor(root.rarity())));
    }

    public static Component physique(Physique physique) {
        return graded(Component.m_237115_(physique.translationKey()), Component.m_237115_(physique.rarity().translationKey()))
                .m_130938_(style -> style.m_178520_(physiqueColor(physique.rarity())));
    }

    public static int originColor(int grade) {
        return switch (grade) {
            case 1 -> 0x367c4f;
            case 2 -> 0x326cb0;
            case 3 -> 0x8551b0;
            case 4 -> 0xa67616;
            case 5 -> 0xc33b3b;
            default -> 0x554c3c;
        };
    }

    /**
     * The switch has no default, so adding a Rarity constant without a case here stops
     * compilation.
     */
    public static int rootColor(SpiritRoot.Rarity rarity) {
        return switch (rarity) {
            case NORMAL -> 0x77716a;
            case R -> 0x326cb0;
            case SR -> 0xa67616;
            case SSR -> 0x8551b0;
            case SPECIAL -> 0xc33b3b;
        };
    }

    public static int physiqueColor(Physique.Rarity rarity) {
        return switch (rarity) {
            case LOW -> 0x77716a;
            case MID -> 0x367c4f;
            case HIGH -> 0xa67616;
            case SUPREME -> 0xaf652d;
            // IMMORTAL and SPECIAL share the value used for origin grade 5 and the SPECIAL root.
            case IMMORTAL, SPECIAL -> 0xc33b3b;
        };
    }
}
