/*
 * Gives pixel positions for tech menu screens. forKind picks the panel size and inventory row for
 * a machine kind, and the instance methods place machine slots, filter slots and the player
 * inventory inside that panel. The static core methods give filter positions and slot index lists
 * that depend only on an alchemy flag.
 */
package com.teldavo.cultivation.technology;

/** Slot and panel positions for each kind of tech menu. */
public record TechMenuLayout(int width, int height, int inventoryY) {
    public static TechMenuLayout forKind(TechKind kind) {
        return switch (kind) {
            case CABINET -> new TechMenuLayout(176, 238, 156);
            case FURNACE -> new TechMenuLayout(218, 192, 110);
            case FABRICATOR -> new TechMenuLayout(240, 210, 128);
            // Every kind without its own case, mechanisms and conduits included, gets the 300 by
            // 236 panel.
            default -> new TechMenuLayout(300, 236, 152);
        };
    }

    public static int[] coreInputSlots(boolean alchemy) {
        return alchemy ? new int[] {0, 1, 2, 3, 4, 5, 12} : new int[] {0, 1, 2, 3, 4, 5, 7, 8, 9};
    }

    /** The first six filters form a three-column grid; later ones sit in a single row. */
    public static int coreFilterX(boolean alchemy, int index) {
        // For example, a non-alchemy index 8 lands in column 1, so x is -66; alchemy puts every
        // filter after the sixth in column 0.
        int base = -84, column = index < 6 ? index % 3 : alchemy ? 0 : index - 7;
        return base + column * 18;
    }

    public static int coreFilterY(int index) { return index < 6 ? 52 + index / 3 * 18 : 104; }

    /**
     * Centres the 162-pixel row of nine 18-pixel slots; a width of 176 gives 8.
     */
    public int inventoryX() { return (width - 162) / 2 + 1; }
    public int realX(TechKind kind, int index, int filters) {
        if (kind == TechKind.CABINET) return 71 + index % 2 * 18;
        if (kind == TechKind.FURNACE) return index == 0 ? 99 : 177;
        // With nine filters, fabricator slot 4 sits at (120, 62), and slot 9, the first one past
        // the grid, sits at (212, 62).
        if (kind == TechKind.FABRICATOR) return index < filters ? 102 + index % 3 * 18 : 212;
        return index < filters ? 142 + index % 3 * 18 : 228;
    }
    public int realY(TechKind kind, int index, int filters) {
        if (kind == TechKind.CABINET) return 39 + index / 2 * 18;
        if (kind == TechKind.FURNACE) return 53;
        if (kind == TechKind.FABRICATOR) return index < filters ? 44 + index / 3 * 18 : 62;
        return index < filters ? 55 + index / 3 * 18 : 73;
    }
    public int filterX(TechKind kind, int index) { return (kind == TechKind.FURNACE ? 36 : kind == TechKind.FABRICATOR ? 21 : 37) + index % 3 * 18; }
    public int filterY(TechKind kind, int index) { return (kind == TechKind.FURNACE ? 53 : kind == TechKind.FABRICATOR ? 44 : 55) + index / 3 * 18; }
    /**
     * The status line sits 20 pixels above the player inventory.
     */
    public int statusY() { return inventoryY - 20; }
}
