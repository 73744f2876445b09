/*
 * Scans a wearer's formal equipment sources from EquipmentLoadoutView.allFormalSources for
 * SetEquipment items and reports set piece counts, tiers, tier multipliers and elemental
 * resonance. Every scan filters candidates through isValidSource, so an item counts only when its
 * source kind fits its piece's slot role. Results are keyed by EquipmentSetPiece, so two copies of
 * one piece collapse into one entry. All methods are static and share no state, and a null wearer
 * or target gives a neutral result instead of throwing.
 */
package com.teldavo.cultivation.cultivation.equipment;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.refining.ArtifactTierScaling;
import com.teldavo.cultivation.cultivation.refining.ArtifactUpgradeRegistry;
import com.teldavo.cultivation.item.equipment.SetEquipment;
import com.teldavo.cultivation.item.weapon.TieredWeapon;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/** Counts formally equipped set pieces and derives set tier scaling. */
public final class EquipmentSetService {
    /** A complete set bonus scales against the lowest formal piece tier. */
    public record SetLoadout(int pieceCount, ItemTier lowestTier) {
        /**
         * Shared result for null input; zero pieces with a null tier is the one empty shape the
         * constructor accepts.
         */
        private static final SetLoadout EMPTY = new SetLoadout(0, null);
        public SetLoadout {
            // A tier must exist exactly when at least one piece counted: (0, null) and (3, LOW)
            // pass, while (0, LOW), (2, null) and any negative count throw.
            if (pieceCount < 0 || (pieceCount == 0) != (lowestTier == null)) {
                throw new IllegalArgumentException("invalid equipment set loadout");
            }
        }
    }

    private EquipmentSetService() {
    }

    public static int pieceCount(LivingEntity wearer, EquipmentSet target) {
        return setLoadout(wearer, target).pieceCount();
    }

    /**
     * Counts distinct pieces, not stacks: two copies of the same piece in valid sources count
     * once, at the lower tier of the two.
     */
    public static SetLoadout setLoadout(LivingEntity wearer, EquipmentSet target) {
        if (wearer == null || target == null) {
            return SetLoadout.EMPTY;
        }
        EnumMap<EquipmentSetPiece, ItemTier> pieces = new EnumMap<>(EquipmentSetPiece.class);
        for (EquipmentLoadoutView.FormalSource source : EquipmentLoadoutView.allFormalSources(wearer)) {
            ItemStack stack = source.stack();
            if (stack.m_41720_() instanceof SetEquipment equipment && equipment.equipmentSet() == target
                    && isValidSource(equipment.setPiece(), source.kind())) {
                // Items with no registered tier count as LOW, which keeps lowestTier non-null
                // whenever a piece is counted, as SetLoadout requires.
                ItemTier tier = ArtifactUpgradeRegistry.tierOf(stack.m_41720_());
                if (tier == null) {
                    tier = ItemTier.LOW;
                }
                // Keeps the lower ordinal when the same piece appears twice, e.g. copies at
                // ordinals 1 and 3 store the tier at ordinal 1.
                pieces.merge(equipment.setPiece(), tier,
                        (left, right) -> left.ordinal() <= right.ordinal() ? left : right);
            }
        }
        // Minimum ordinal over all pieces: pieces at ordinals 2, 0 and 3 give the tier at ordinal
        // 0; stays null only when no piece matched, giving (0, null).
        ItemTier low = null;
        for (ItemTier tier : pieces.values()) {
            if (low == null || tier.ordinal() < low.ordinal()) {
                low = tier;
            }
        }
        return new SetLoadout(pieces.size(), low);
    }

    /**
     * A requiredPieces of zero or less always yields false, even when pieces are worn.
     */
    public static boolean hasSet(LivingEntity wearer, EquipmentSet target, int requiredPieces) {
        return requiredPieces > 0 && pieceCount(wearer, target) >= requiredPieces;
    }

    /**
     * Unlike setLoadout, keeps the highest multiplier per piece and then averages over distinct
     * pieces; null input or no matching piece gives the neutral 1.0.
     */
    public static double tierEffectMultiplier(LivingEntity wearer, EquipmentSet target) {
        if (wearer == null || target == null) {
            return 1.0;
        }
        EnumMap<EquipmentSetPiece, Double> pieces = new EnumMap<>(EquipmentSetPiece.class);
        for (EquipmentLoadoutView.FormalSource source : EquipmentLoadoutView.allFormalSources(wearer)) {
            ItemStack stack = source.stack();
            if (stack.m_41720_() instanceof SetEquipment equipment && equipment.equipmentSet() == target
                    && isValidSource(equipment.setPiece(), source.kind())) {
                // Items with no historical anchor tier use absolute tier scaling; anchored items
                // use the registry's per-item effect multiplier.
                double value = ArtifactUpgradeRegistry.historicalAnchorTier(stack.m_41720_()) == null
                        ? absoluteTierMultiplier(stack)
                        : ArtifactUpgradeRegistry.effectMultiplier(stack.m_41720_());
                // Non-finite, zero or negative values fall back to 1.0, so one bad item cannot
                // turn the average into NaN or pull it to zero.
                if (!Double.isFinite(value) || value <= 0.0) {
                    value = 1.0;
                }
                pieces.merge(equipment.setPiece(), value,
                        (left, right) -> Math.max(left, right));
            }
        }
        // Pieces at 1.0, 2.0 and 3.0 average to 2.0; the orElse is only reached if the map is
        // empty, which the check above already covers.
        return pieces.isEmpty() ? 1.0
                : pieces.values().stream().mapToDouble(Double::doubleValue).average().orElse(1.0);
    }

    /**
     * Untiered items scale as 1.0; otherwise ArtifactTierScaling supplies the value for the item's
     * tier.
     */
    private static double absoluteTierMultiplier(ItemStack stack) {
        ItemTier tier = ArtifactUpgradeRegistry.tierOf(stack.m_41720_());
        return tier == null ? 1.0 : ArtifactTierScaling.effectMultiplier(tier);
    }

    /**
     * Collects piece kinds from valid sources whatever set they belong to; hasElementalResonance
     * counts elements from this set, so each piece kind adds at most one.
     */
    public static EnumSet<EquipmentSetPiece> equippedPieces(LivingEntity wearer) {
        EnumSet<EquipmentSetPiece> result = EnumSet.noneOf(EquipmentSetPiece.class);
        if (wearer == null) {
            return result;
        }
        for (EquipmentLoadoutView.FormalSource source : EquipmentLoadoutView.allFormalSources(wearer)) {
            ItemStack stack = source.stack();
            if (stack.m_41720_() instanceof SetEquipment equipment) {
                EquipmentSetPiece piece = equipment.setPiece();
                if (piece != null && isValidSource(piece, source.kind())) {
                    result.add(piece);
                }
            }
        }
        return result;
    }

    /**
     * Returns the first match in allFormalSources order, or ItemStack.f_41583_ when either
     * argument is null or nothing matches.
     */
    public static ItemStack firstSetSource(LivingEntity wearer, EquipmentSet target) {
        if (target == null) {
            return ItemStack.f_41583_;
        }
        if (wearer == null) {
            return ItemStack.f_41583_;
        }
        for (EquipmentLoadoutView.FormalSource source : EquipmentLoadoutView.allFormalSources(wearer)) {
            ItemStack stack = source.stack();
            if (stack.m_41720_() instanceof SetEquipment equipment && equipment.equipmentSet() == target
                    && isValidSource(equipment.setPiece(), source.kind())) {
                return stack;
            }
        }
        return ItemStack.f_41583_;
    }

    /**
     * Matches on the piece alone, so a piece from any set qualifies.
     */
    public static ItemStack firstPieceSource(LivingEntity wearer, EquipmentSetPiece target) {
        if (target == null) {
            return ItemStack.f_41583_;
        }
        if (wearer == null) {
            return ItemStack.f_41583_;
        }
        for (EquipmentLoadoutView.FormalSource source : EquipmentLoadoutView.allFormalSources(wearer)) {
            ItemStack stack = source.stack();
            if (stack.m_41720_() instanceof SetEquipment equipment
                    && equipment.setPiece() == target
                    && isValidSource(target, source.kind())) {
                return stack;
            }
        }
        return ItemStack.f_41583_;
    }

    /**
     * Only the five basic elements are searched; any other element, null included, gives
     * ItemStack.f_41583_.
     */
    public static ItemStack firstElementSource(LivingEntity wearer, QiElement element) {
        if (wearer == null || !isBasicElement(element)) {
            return ItemStack.f_41583_;
        }
        for (EquipmentLoadoutView.FormalSource source : EquipmentLoadoutView.allFormalSources(wearer)) {
            ItemStack stack = source.stack();
            if (stack.m_41720_() instanceof SetEquipment equipment
                    && equipment.resonanceElement() == element
                    && isValidSource(equipment.setPiece(), source.kind())) {
                return stack;
            }
        }
        return ItemStack.f_41583_;
    }

    /**
     * Resonance holds in either of two ways: two or more equipped piece kinds share the element,
     * or a held TieredWeapon carries the element and some formal accessory's SetEquipment
     * resonanceElement matches it.
     */
    public static boolean hasElementalResonance(LivingEntity wearer, QiElement element) {
        if (wearer == null || !isBasicElement(element)) {
            return false;
        }
        Map<QiElement, Integer> piecesByElement = new EnumMap<>(QiElement.class);
        for (EquipmentSetPiece piece : equippedPieces(wearer)) {
            piecesByElement.merge(piece.element(), 1, Integer::sum);
        }
        // A head and a chest piece whose pieces both have the element give a count of 2 and return
        // true without checking weapons.
        if (piecesByElement.getOrDefault(element, 0) >= 2) {
            return true;
        }

        // The accessory check runs only after a held weapon of the element is found; otherwise the
        // method returns false here.
        boolean heldMatch = false;
        for (ItemStack held : com.teldavo.cultivation.cultivation.equipment.EquipmentLoadoutView.activeHeldWeapons(wearer)) {
            if (heldWeaponElement(wearer, held) == element) {
                heldMatch = true;
                break;
            }
        }
        if (!heldMatch) {
            return false;
        }
        // Accessories here come from formalAccessories and are matched on resonanceElement,
        // without the isValidSource check used elsewhere.
        for (ItemStack accessory : com.teldavo.cultivation.cultivation.equipment.EquipmentLoadoutView.formalAccessories(wearer)) {
            if (accessory.m_41720_() instanceof SetEquipment equipment
                    && equipment.resonanceElement() == element) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null for anything that is not a TieredWeapon; null never equals the element here,
     * since the caller has already rejected non-basic elements.
     */
    private static QiElement heldWeaponElement(LivingEntity wearer, ItemStack stack) {
        if (wearer == null
                || stack == null
                || stack.m_41619_()
                || !(stack.m_41720_() instanceof TieredWeapon weapon)) {
            return null;
        }
        return weapon.element();
    }

    /** Set art currently grants no Zhenyuan bonus. */
    public static int zhenyuanBonus(LivingEntity wearer) {
        return 0;
    }

    /**
     * Armour and accessory roles need their exact source kind; WEAPON pieces also accept
     * sword-flight sources, which TREASURE pieces do not, and both accept treasure and either
     * hand.
     */
    private static boolean isValidSource(EquipmentSetPiece piece,
            EquipmentLoadoutView.SourceKind kind) {
        if (piece == null || kind == null) {
            return false;
        }
        return switch (piece.slotRole()) {
            case HEAD -> kind == EquipmentLoadoutView.SourceKind.HEAD;
            case CHEST -> kind == EquipmentLoadoutView.SourceKind.CHEST;
            case LEGS -> kind == EquipmentLoadoutView.SourceKind.LEGS;
            case FEET -> kind == EquipmentLoadoutView.SourceKind.FEET;
            case ACCESSORY -> kind == EquipmentLoadoutView.SourceKind.ACCESSORY;
            case WEAPON -> kind == EquipmentLoadoutView.SourceKind.TREASURE
                    || kind == EquipmentLoadoutView.SourceKind.MAIN_HAND
                    || kind == EquipmentLoadoutView.SourceKind.OFF_HAND
                    || kind == EquipmentLoadoutView.SourceKind.SWORD_FLIGHT;
            case TREASURE -> kind == EquipmentLoadoutView.SourceKind.TREASURE
                    || kind == EquipmentLoadoutView.SourceKind.MAIN_HAND
                    || kind == EquipmentLoadoutView.SourceKind.OFF_HAND;
        };
    }

    /**
     * Gates the element lookups so that only these five values can ever match.
     */
    private static boolean isBasicElement(QiElement element) {
        return element == QiElement.METAL
                || element == QiElement.WOOD
                || element == QiElement.WATER
                || element == QiElement.FIRE
                || element == QiElement.EARTH;
    }
}
