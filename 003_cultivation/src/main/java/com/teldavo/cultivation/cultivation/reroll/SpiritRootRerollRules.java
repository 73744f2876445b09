/*
 * Holds pure spirit-root reroll logic built on SpiritRoot's basic-element bitmask.
 * washableElements decodes a root into elements in BASIC_ORDER, and wash clears one element's bit.
 * mend reveals a hidden root, grows one missing element, or reports backlash or rejection as a
 * MendResult. consumes and backlash summarise that outcome for callers.
 */
package com.teldavo.cultivation.cultivation.reroll;

import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.SpiritRoot;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.RandomSource;

import org.jetbrains.annotations.Nullable;

public final class SpiritRootRerollRules {
    private SpiritRootRerollRules() {}

    public static final List<QiElement> BASIC_ORDER = List.of(
            QiElement.METAL, QiElement.WOOD, QiElement.WATER,
            QiElement.FIRE, QiElement.EARTH
    );

    /**
     * A hidden root is revealed as one of these, each with equal odds.
     */
    public static final List<SpiritRoot> HIDDEN_MEND_TARGETS = List.of(
            SpiritRoot.HEAVENLY_METAL, SpiritRoot.HEAVENLY_WOOD,
            SpiritRoot.HEAVENLY_WATER, SpiritRoot.HEAVENLY_FIRE,
            SpiritRoot.HEAVENLY_EARTH, SpiritRoot.MUTANT_LIGHTNING,
            SpiritRoot.MUTANT_ICE
    );

    /**
     * Mutant roots wash only their own element; other roots list the basic elements whose bits are
     * set. A null root, or one with no basic bits, has nothing to wash.
     */
    public static List<QiElement> washableElements(@Nullable SpiritRoot root) {
        if (root == null) {
            return List.of();
        }
        if (root == SpiritRoot.MUTANT_ICE) {
            return List.of(QiElement.ICE);
        }
        if (root == SpiritRoot.MUTANT_LIGHTNING) {
            return List.of(QiElement.LIGHTNING);
        }

        int mask = root.basicElementMask();
        if (mask == 0) {
            return List.of();
        }
        List<QiElement> elements = new ArrayList<>(5);
        for (QiElement element : BASIC_ORDER) {
            if ((mask & SpiritRoot.basicElementBit(element)) != 0) {
                elements.add(element);
            }
        }
        return List.copyOf(elements);
    }

    @Nullable
    public static SpiritRoot wash(@Nullable SpiritRoot root, @Nullable QiElement element) {
        // A null root gives an empty washable list, so it is rejected here before basicElementMask
        // is reached below.
        if (element == null || !washableElements(root).contains(element)) {
            return null;
        }
        if (element == QiElement.ICE || element == QiElement.LIGHTNING) {
            return SpiritRoot.HEAVENLY_HIDDEN;
        }

        // Clears only that element's bit: a metal-and-fire root washed of fire becomes the
        // metal-only root, while washing the last element left yields HEAVENLY_HIDDEN.
        int remaining = root.basicElementMask() & ~SpiritRoot.basicElementBit(element);
        return remaining == 0 ? SpiritRoot.HEAVENLY_HIDDEN : SpiritRoot.fromBasicElementMask(remaining);
    }

    public enum MendOutcome {
        REVEALED,
        GROWN,
        BACKLASH_SOLITARY,
        BACKLASH_FULL,
        REJECT
    }

    public record MendResult(MendOutcome outcome, SpiritRoot root, @Nullable QiElement element) {
        /**
         * Every outcome except REJECT counts as consumed, backlashes included.
         */
        public boolean consumes() {
            return outcome != MendOutcome.REJECT;
        }

        public boolean backlash() {
            return outcome == MendOutcome.BACKLASH_SOLITARY || outcome == MendOutcome.BACKLASH_FULL;
        }
    }

    public static MendResult mend(@Nullable SpiritRoot root, RandomSource random) {
        SpiritRoot current = root == null ? SpiritRoot.NONE : root;
        // This is checked before the mask tests, so a hidden root is always revealed rather than
        // judged by its mask.
        if (current == SpiritRoot.HEAVENLY_HIDDEN) {
            SpiritRoot revealed = HIDDEN_MEND_TARGETS.get(random.m_188503_(HIDDEN_MEND_TARGETS.size()));
            return new MendResult(MendOutcome.REVEALED, revealed, primaryElement(revealed));
        }
        if (current == SpiritRoot.MUTANT_ICE || current == SpiritRoot.MUTANT_LIGHTNING) {
            // Mutant roots cannot grow a basic element and come back unchanged with a backlash.
            return new MendResult(MendOutcome.BACKLASH_SOLITARY, current, null);
        }

        int mask = current.basicElementMask();
        if (mask == 0) {
            return new MendResult(MendOutcome.REJECT, current, null);
        }
        // A mask equal to 0b011111 counts as complete, so nothing can grow and the root returns
        // unchanged.
        if (mask == 0b011111) {
            return new MendResult(MendOutcome.BACKLASH_FULL, current, null);
        }

        List<QiElement> missing = new ArrayList<>(4);
        for (QiElement element : BASIC_ORDER) {
            if ((mask & SpiritRoot.basicElementBit(element)) == 0) {
                missing.add(element);
            }
        }
        // A wood-only root, for example, gains one of metal, water, fire or earth, chosen
        // uniformly, and is rebuilt from the widened mask.
        QiElement grown = missing.get(random.m_188503_(missing.size()));
        SpiritRoot next = SpiritRoot.fromBasicElementMask(mask | SpiritRoot.basicElementBit(grown));
        return new MendResult(MendOutcome.GROWN, next, grown);
    }

    @Nullable
    public static QiElement primaryElement(SpiritRoot root) {
        if (root == SpiritRoot.MUTANT_ICE) {
            return QiElement.ICE;
        }
        if (root == SpiritRoot.MUTANT_LIGHTNING) {
            return QiElement.LIGHTNING;
        }
        List<QiElement> elements = washableElements(root);
        return elements.size() == 1 ? elements.get(0) : null;
    }
}
