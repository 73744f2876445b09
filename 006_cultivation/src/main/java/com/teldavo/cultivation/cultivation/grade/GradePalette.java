/*
 * Gives each grade a four-step color ramp from a center RGB to an edge RGB, built once per
 * constant when the enum loads. Callers pick a constant through forGrade, then read the center,
 * the edge or an in-between layer.
 */
package com.teldavo.cultivation.cultivation.grade;

/** Center-to-edge color layers for each grade. */
public enum GradePalette {
    MORTAL(0x999994, 0x686963),
    LOW(0xDADFD9, 0x9DA6A2),
    MID(0x60CB72, 0x3B9952),
    HIGH(0x4AC9C7, 0x269BAF),
    SUPREME(0x559CFA, 0x386AC9),
    IMMORTAL(0x9A78F0, 0x7151BC),
    ACQUIRED_LOW_TREASURE(0xA578E6, 0x8351C9),
    ACQUIRED_MID_TREASURE(0xC780E2, 0x9E47BE),
    ACQUIRED_HIGH_TREASURE(0xD975C3, 0xB84199),
    ACQUIRED_SUPREME_TREASURE(0xEE8CAF, 0xC84C85),
    ACQUIRED_SUPREME_ARTIFACT(0xFFC5AA, 0xE79486),
    INNATE_LOW_TREASURE(0xFFE8A6, 0xCDAE57),
    INNATE_MID_TREASURE(0xFFD052, 0xE3A02F),
    INNATE_HIGH_TREASURE(0xFFB240, 0xE68024),
    INNATE_SUPREME_TREASURE(0xFF8A36, 0xDE5F22),
    INNATE_SUPREME_ARTIFACT(0xFF3A1F, 0xFF3A1F),
    CHAOS_TREASURE(0xFF3A1F, 0xF79D38),
    CHAOS_SUPREME_ARTIFACT(0xFF3A1F, 0xFF3A1F),
    HEAVENLY_DAO(0xFFD052, 0xE3A02F),
    ITEM_HEAVENLY_DAO(0xFF6F29, 0xEF5220),
    CHAOS_GREAT_DAO(0xFF3A1F, 0xFF3A1F),
    LESSER_DIVINE_ABILITY(0xFFD052, 0xE3A02F),
    GREATER_DIVINE_ABILITY(0xFF8A36, 0xDE5F22),
    SUPREME_DIVINE_ABILITY(0xFF3A1F, 0xFF3A1F);

    /** [0]=center … [3]=edge; layers 1-2 are the two thirds between. */
    private final int[] layers;

    GradePalette(int center, int edge) {
        // Layers 1 and 2 sit one and two thirds of the way toward the edge, so a constant whose
        // two colors are equal has four identical layers.
        this.layers = new int[] { center, mix(center, edge, 1), mix(center, edge, 2), edge };
    }

    private static int mix(int center, int edge, int step) {
        int rgb = 0;
        for (int shift : new int[] { 16, 8, 0 }) {
            int a = (center >> shift) & 0xFF;
            int b = (edge >> shift) & 0xFF;
            // Each channel is a weighted average rounded to nearest. For MORTAL at step 1 the red
            // channel is (0x99*2 + 0x68 + 1) / 3 = (306 + 104 + 1) / 3 = 137. Only the low 24 bits
            // of each input reach the result.
            rgb |= (((a * (3 - step) + b * step) + 1) / 3) << shift;
        }
        return rgb;
    }

    public int centerRgb() {
        return layers[0];
    }

    public int edgeRgb() {
        return layers[3];
    }

    /**
     * The layer must be 0 to 3; any other index throws ArrayIndexOutOfBoundsException.
     */
    public int rgbAt(int layer) {
        return layers[layer];
    }

    public static GradePalette forGrade(ItemGradeResolver.Entry entry) {
        CultivationGrade grade = entry.grade();
        if (grade == CultivationGrade.HEAVENLY_DAO
                && entry.domain() == CultivationGrade.Domain.ITEM) {
            return ITEM_HEAVENLY_DAO;
        }
        return forGrade(grade);
    }

    public static GradePalette forGrade(CultivationGrade grade) {
        // Throws IllegalArgumentException when paletteGrade names no constant of this enum.
        return valueOf(grade.paletteGrade().name());
    }
}
