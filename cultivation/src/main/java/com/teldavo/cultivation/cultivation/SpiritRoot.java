package com.teldavo.cultivation.cultivation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Spirit roots. The 31 roots of the five basic elements are named after their elements in the
 * order METAL, WOOD, WATER, FIRE, EARTH, which is also their bit order in a basic element mask
 * (METAL = bit 0 = 1 ... EARTH = bit 4 = 16). MUTANT_ICE, MUTANT_LIGHTNING and HEAVENLY_HIDDEN
 * lie outside the five-bit space. TRIPLE, QUADRUPLE, HEAVENLY_SWORD, FIVE_ELEMENT_CHAOS and
 * BROKEN_VEIN_BODY only exist in old saves and are never drawn.
 */
public enum SpiritRoot {
    NONE(Category.NONE, Rarity.NORMAL, 0, 1.0, null),
    HEAVENLY_METAL(Category.HEAVENLY, Rarity.SSR, 1, 1.35, QiElement.FIRE),
    HEAVENLY_WOOD(Category.HEAVENLY, Rarity.SSR, 2, 1.35, QiElement.METAL),
    DUAL_METAL_WOOD(Category.DUAL, Rarity.SR, 3, 1.25, null),
    HEAVENLY_WATER(Category.HEAVENLY, Rarity.SSR, 4, 1.35, QiElement.EARTH),
    DUAL_METAL_WATER(Category.DUAL, Rarity.SR, 5, 1.25, null),
    DUAL_WOOD_WATER(Category.DUAL, Rarity.SR, 6, 1.25, null),
    TRIPLE_METAL_WOOD_WATER(Category.TRIPLE, Rarity.R, 7, 1.15, null),
    HEAVENLY_FIRE(Category.HEAVENLY, Rarity.SSR, 8, 1.35, QiElement.WATER),
    DUAL_METAL_FIRE(Category.DUAL, Rarity.SR, 9, 1.25, null),
    DUAL_WOOD_FIRE(Category.DUAL, Rarity.SR, 10, 1.25, null),
    TRIPLE_METAL_WOOD_FIRE(Category.TRIPLE, Rarity.R, 11, 1.15, null),
    DUAL_WATER_FIRE(Category.DUAL, Rarity.SR, 12, 1.25, null),
    TRIPLE_METAL_WATER_FIRE(Category.TRIPLE, Rarity.R, 13, 1.15, null),
    TRIPLE_WOOD_WATER_FIRE(Category.TRIPLE, Rarity.R, 14, 1.15, null),
    QUADRUPLE_METAL_WOOD_WATER_FIRE(Category.QUADRUPLE, Rarity.NORMAL, 15, 1.10, null),
    HEAVENLY_EARTH(Category.HEAVENLY, Rarity.SSR, 16, 1.35, QiElement.WOOD),
    DUAL_METAL_EARTH(Category.DUAL, Rarity.SR, 17, 1.25, null),
    DUAL_WOOD_EARTH(Category.DUAL, Rarity.SR, 18, 1.25, null),
    TRIPLE_METAL_WOOD_EARTH(Category.TRIPLE, Rarity.R, 19, 1.15, null),
    DUAL_WATER_EARTH(Category.DUAL, Rarity.SR, 20, 1.25, null),
    TRIPLE_METAL_WATER_EARTH(Category.TRIPLE, Rarity.R, 21, 1.15, null),
    TRIPLE_WOOD_WATER_EARTH(Category.TRIPLE, Rarity.R, 22, 1.15, null),
    QUADRUPLE_METAL_WOOD_WATER_EARTH(Category.QUADRUPLE, Rarity.NORMAL, 23, 1.10, null),
    DUAL_FIRE_EARTH(Category.DUAL, Rarity.SR, 24, 1.25, null),
    TRIPLE_METAL_FIRE_EARTH(Category.TRIPLE, Rarity.R, 25, 1.15, null),
    TRIPLE_WOOD_FIRE_EARTH(Category.TRIPLE, Rarity.R, 26, 1.15, null),
    QUADRUPLE_METAL_WOOD_FIRE_EARTH(Category.QUADRUPLE, Rarity.NORMAL, 27, 1.10, null),
    TRIPLE_WATER_FIRE_EARTH(Category.TRIPLE, Rarity.R, 28, 1.15, null),
    QUADRUPLE_METAL_WATER_FIRE_EARTH(Category.QUADRUPLE, Rarity.NORMAL, 29, 1.10, null),
    QUADRUPLE_WOOD_WATER_FIRE_EARTH(Category.QUADRUPLE, Rarity.NORMAL, 30, 1.10, null),
    FIVE_ROOT(Category.FIVE, Rarity.NORMAL, 31, 1.05, null),
    MUTANT_ICE(Category.MUTANT, Rarity.SSR, 0, 1.40, QiElement.FIRE),
    MUTANT_LIGHTNING(Category.MUTANT, Rarity.SSR, 0, 1.40, QiElement.EARTH),
    HEAVENLY_HIDDEN(Category.HIDDEN, Rarity.SPECIAL, 0, 1.00, null),
    TRIPLE(Category.TRIPLE, Rarity.R, 0, 1.15, null),
    QUADRUPLE(Category.QUADRUPLE, Rarity.NORMAL, 0, 1.10, null),
    HEAVENLY_SWORD(Category.HEAVENLY, Rarity.SSR, 0, 1.35, QiElement.FIRE),
    FIVE_ELEMENT_CHAOS(Category.FIVE, Rarity.SPECIAL, 0, 1.05, null),
    BROKEN_VEIN_BODY(Category.NONE, Rarity.NORMAL, 0, 1.00, null);

    /** Draw categories; weights are integers out of 100, in declaration order 0+3+7+15+20+25+28+2. */
    public enum Category {
        NONE(0),
        HEAVENLY(3),
        MUTANT(7),
        DUAL(15),
        TRIPLE(20),
        QUADRUPLE(25),
        FIVE(28),
        HIDDEN(2);

        private final int drawWeight;

        Category(int drawWeight) {
            this.drawWeight = drawWeight;
        }

        public int drawWeight() {
            return drawWeight;
        }

        public static int totalDrawWeight() {
            int total = 0;
            for (Category category : values()) total += category.drawWeight;
            return total;
        }
    }

    /** Rarity grades in rising order. */
    public enum Rarity {
        NORMAL,
        R,
        SR,
        SSR,
        SPECIAL;

        public String translationKey() {
            return "spirit_root_rarity.teldavo_cultivation." + name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Elemental spell bonus of a root: spells of the root's elements deal primaryElementMult;
     * counterElement is the element that overcomes the root (null when there is none).
     */
    public record Bonus(double primaryElementMult, QiElement counterElement) {
    }

    private static final List<QiElement> BASIC_ELEMENTS = List.of(
            QiElement.METAL, QiElement.WOOD, QiElement.WATER, QiElement.FIRE, QiElement.EARTH);

    private final String id = name().toLowerCase(Locale.ROOT);
    private final Category category;
    private final Rarity rarity;
    private final int basicElementMask;
    private final double cultivationEfficiencyMultiplier;
    private final Bonus bonus;

    SpiritRoot(Category category, Rarity rarity, int basicElementMask,
               double cultivationEfficiencyMultiplier, QiElement counterElement) {
        this.category = category;
        this.rarity = rarity;
        this.basicElementMask = basicElementMask;
        this.cultivationEfficiencyMultiplier = cultivationEfficiencyMultiplier;
        this.bonus = new Bonus(switch (rarity) {
            case NORMAL -> 1.05;
            case R -> 1.1;
            case SR -> 1.15;
            case SSR -> 1.2;
            case SPECIAL -> 1.0;
        }, counterElement);
    }

    public String id() {
        return id;
    }

    public String translationKey() {
        return "spirit_root.teldavo_cultivation." + id;
    }

    public String tooltipKey() {
        return translationKey() + ".tooltip";
    }

    /** Save-only roots that are never drawn for a new identity. */
    private boolean isLegacy() {
        return this == TRIPLE || this == QUADRUPLE || this == HEAVENLY_SWORD
                || this == FIVE_ELEMENT_CHAOS || this == BROKEN_VEIN_BODY;
    }

    public Category category() {
        return category;
    }

    public Rarity rarity() {
        return rarity;
    }

    public Bonus bonus() {
        return bonus;
    }

    /** Cultivation gain per absorbed qi point: 1.40 mutant, 1.35 heavenly ... 1.00 hidden. */
    public double cultivationEfficiencyMultiplier() {
        return cultivationEfficiencyMultiplier;
    }

    /** Bits of the five basic elements this root holds (0 for roots outside that space). */
    public int basicElementMask() {
        return basicElementMask;
    }

    public int basicElementCount() {
        return Integer.bitCount(basicElementMask);
    }

    public boolean hasBasicElement(QiElement element) {
        return (basicElementMask & basicElementBit(element)) != 0;
    }

    /** The mask bit of a basic element (METAL 1, WOOD 2, WATER 4, FIRE 8, EARTH 16), else 0. */
    public static int basicElementBit(QiElement element) {
        int index = BASIC_ELEMENTS.indexOf(element);
        return index < 0 ? 0 : 1 << index;
    }

    /** The drawable root with exactly this mask; 0, negatives and masks above 31 give NONE. */
    public static SpiritRoot fromBasicElementMask(int mask) {
        if (mask <= 0 || mask > 31) return NONE;
        for (SpiritRoot root : values()) {
            if (root.basicElementMask == mask && !root.isLegacy()) return root;
        }
        return NONE;
    }

    private static final List<SpiritRoot> SELECTABLE;

    static {
        List<SpiritRoot> selectable = new ArrayList<>();
        for (SpiritRoot root : values()) {
            if (root.category != Category.NONE && !root.isLegacy()) selectable.add(root);
        }
        SELECTABLE = Collections.unmodifiableList(selectable);
    }

    /** The 34 roots a new identity can draw: 31 basic combinations plus ice, lightning and hidden. */
    public static List<SpiritRoot> selectableValues() {
        return SELECTABLE;
    }

    /** Whether a new identity can draw this root (one of {@link #selectableValues()}). */
    public boolean isSelectableRoot() {
        return SELECTABLE.contains(this);
    }

    /** Unknown or null ids fall back to NONE. */
    public static SpiritRoot byId(String id) {
        for (SpiritRoot root : values()) {
            if (root.id.equals(id)) return root;
        }
        return NONE;
    }
}
