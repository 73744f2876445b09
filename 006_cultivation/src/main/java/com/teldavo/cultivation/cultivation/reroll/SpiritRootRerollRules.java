package com.teldavo.cultivation.cultivation.reroll;

import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.SpiritRoot;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.RandomSource;

import org.jetbrains.annotations.Nullable;

/** Pure spirit-root wash and mend math. */
public final class SpiritRootRerollRules {
    private SpiritRootRerollRules() {
    }

    /** Fixed pick order, independent of enum declaration order. */
    public static final List<QiElement> BASIC_ORDER =
            List.of(QiElement.METAL, QiElement.WOOD, QiElement.WATER, QiElement.FIRE, QiElement.EARTH);

    /** Roots a hidden heavenly root may be revealed as. */
    public static final List<SpiritRoot> HIDDEN_MEND_TARGETS = List.of(
            SpiritRoot.HEAVENLY_METAL,
            SpiritRoot.HEAVENLY_WOOD,
            SpiritRoot.HEAVENLY_WATER,
            SpiritRoot.HEAVENLY_FIRE,
            SpiritRoot.HEAVENLY_EARTH,
            SpiritRoot.MUTANT_LIGHTNING,
            SpiritRoot.MUTANT_ICE);

    /**
     * The elements a wash may strip from {@code root}: the mutant ice/lightning roots offer their
     * own element, other roots offer their basic elements in {@link #BASIC_ORDER}; a root without
     * basic elements offers nothing.
     */
    public static List<QiElement> washableElements(@Nullable SpiritRoot root) {
        // A null root gets an empty list, which also makes wash return null.
        if (root == null) return List.of();
        // Mutant roots are checked before the mask and offer only their own element.
        if (root == SpiritRoot.MUTANT_ICE) return List.of(QiElement.ICE);
        if (root == SpiritRoot.MUTANT_LIGHTNING) return List.of(QiElement.LIGHTNING);
        int mask = root.basicElementMask();
        if (mask == 0) return List.of();
        List<QiElement> elements = new ArrayList<>(5);
        // Iterating BASIC_ORDER fixes the list order regardless of the mask's bit layout.
        for (QiElement element : BASIC_ORDER) {
            if ((mask & SpiritRoot.basicElementBit(element)) != 0) {
                elements.add(element);
            }
        }
        return List.copyOf(elements);
    }

    /**
     * Strips one element. A mutant root, or a root with no basic element left, becomes the hidden
     * heavenly root; otherwise the root of the remaining basic mask. Returns {@code null} when the
     * element cannot be washed from the root.
     */
    @Nullable
    public static SpiritRoot wash(@Nullable SpiritRoot current, @Nullable QiElement element) {
        // This also covers a null current, because washableElements(null) is empty. Below this
        // point, current is non-null.
        if (element == null || !washableElements(current).contains(element)) {
            return null;
        }
        // ICE and LIGHTNING are offered only by the two mutant roots, so only those reach this
        // branch.
        if (element == QiElement.ICE || element == QiElement.LIGHTNING) {
            return SpiritRoot.HEAVENLY_HIDDEN;
        }
        // Only the washed element's bit is cleared; the other basic elements stay.
        int mask = current.basicElementMask() & ~SpiritRoot.basicElementBit(element);
        return mask == 0 ? SpiritRoot.HEAVENLY_HIDDEN : SpiritRoot.fromBasicElementMask(mask);
    }

    /**
     * Result of a mend attempt: a hidden root is revealed, a partial root grows an element, mutant
     * and full roots backlash, and roots without basic elements are rejected.
     */
    public enum MendOutcome { REVEALED, GROWN, BACKLASH_SOLITARY, BACKLASH_FULL, REJECT }

    public static MendOutcome nextMendOutcome(@Nullable SpiritRoot current) {
        // The mutant roots are tested before the mask, so their basic mask never decides the
        // outcome.
        if (current == SpiritRoot.HEAVENLY_HIDDEN) return MendOutcome.REVEALED;
        if (current == SpiritRoot.MUTANT_ICE || current == SpiritRoot.MUTANT_LIGHTNING) {
            return MendOutcome.BACKLASH_SOLITARY;
        }
        // A null root has mask 0 and is rejected.
        int mask = current == null ? 0 : current.basicElementMask();
        if (mask == 0) return MendOutcome.REJECT;
        // Any mask that reaches GROWN must leave at least one BASIC_ORDER element missing, or the
        // pick in mend has an empty list.
        return mask == 31 ? MendOutcome.BACKLASH_FULL : MendOutcome.GROWN;
    }

    /**
     * A mend attempt's outcome, the resulting root and the element it revealed or grew, if any.
     */
    public record MendResult(MendOutcome outcome, SpiritRoot root, @Nullable QiElement element) {

        /** Whether an attempt spends the pill. A {@link MendOutcome#REJECT} keeps it. */
        public boolean consumes() {
            // Both backlash outcomes still spend the pill.
            return outcome != MendOutcome.REJECT;
        }

        /** Whether the attempt backlashes on the user. */
        public boolean backlash() {
            return outcome == MendOutcome.BACKLASH_SOLITARY || outcome == MendOutcome.BACKLASH_FULL;
        }
    }

    public static MendResult mend(@Nullable SpiritRoot current, RandomSource random) {
        // A null root is treated as NONE.
        SpiritRoot root = current == null ? SpiritRoot.NONE : current;
        MendOutcome outcome = nextMendOutcome(root);
        if (outcome == MendOutcome.REVEALED) {
            // The seven targets are picked uniformly.
            SpiritRoot revealed = HIDDEN_MEND_TARGETS.get(random.m_188503_(HIDDEN_MEND_TARGETS.size()));
            return new MendResult(MendOutcome.REVEALED, revealed, primaryElement(revealed));
        }
        if (outcome != MendOutcome.GROWN) {
            // Backlash and reject outcomes keep the root unchanged and report no element.
            return new MendResult(outcome, root, null);
        }
        // Grow one missing basic element, chosen uniformly.
        int mask = root.basicElementMask();
        List<QiElement> missing = new ArrayList<>(4);
        for (QiElement element : BASIC_ORDER) {
            if ((mask & SpiritRoot.basicElementBit(element)) == 0) missing.add(element);
        }
        // This list is non-empty whenever nextMendOutcome returns GROWN, under the rule above.
        QiElement grown = missing.get(random.m_188503_(missing.size()));
        SpiritRoot next = SpiritRoot.fromBasicElementMask(mask | SpiritRoot.basicElementBit(grown));
        return new MendResult(MendOutcome.GROWN, next, grown);
    }

    /** The single element that defines {@code root}, or {@code null} for a root with several. */
    @Nullable
    public static QiElement primaryElement(SpiritRoot root) {
        if (root == SpiritRoot.MUTANT_ICE) return QiElement.ICE;
        if (root == SpiritRoot.MUTANT_LIGHTNING) return QiElement.LIGHTNING;
        List<QiElement> elements = washableElements(root);
        // Returns null both for multi-element roots and for roots with no basic element.
        return elements.size() == 1 ? elements.get(0) : null;
    }
}
