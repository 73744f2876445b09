/*
 * Gathers an owner's set equipment from EquipmentLoadoutView.allFormalSources and keeps only
 * stacks whose piece role fits the source kind, as judged by isValidSource. From these it derives
 * per-set results: the count of distinct pieces, the lowest tier, an averaged refinement power,
 * and an averaged effect multiplier. Duplicate stacks of one piece fold into EnumMaps keyed by
 * piece, so each piece counts once. Element lookups and hasElementalResonance build on
 * equippedPieces, active held weapons and formal accessories, and are limited to the five basic
 * elements. Nothing is cached: each call rescans the sources.
 */
package com.teldavo.cultivation.cultivation.equipment;

import com.teldavo.cultivation.cultivation.ImmortalForce;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.refining.ArtifactTierScaling;
import com.teldavo.cultivation.cultivation.refining.ArtifactUpgradeRegistry;
import com.teldavo.cultivation.cultivation.refining.RefinementBonus;
import com.teldavo.cultivation.cultivation.refining.RefinementData;
import com.teldavo.cultivation.item.armor.MoyuanArmorItem;
import com.teldavo.cultivation.item.equipment.SetEquipment;
import com.teldavo.cultivation.item.weapon.TieredWeapon;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * Shared lookups for equipment-set pieces, set loadouts and elemental resonance.
 */
public final class EquipmentSetService {
    /**
     * Holds only static helpers, so construction is blocked.
     */
    private EquipmentSetService() {}

    /**
     * Builds the full loadout and keeps only its count of distinct pieces. A null owner or set
     * gives 0 through SetLoadout.EMPTY.
     */
    public static int pieceCount(LivingEntity owner, EquipmentSet set) {
        return setLoadout(owner, set).pieceCount();
    }

    /**
     * True when any armor slot of the owner holds a piece of the requested set.
     */
    static boolean wearsArmorFrom(LivingEntity owner, EquipmentSet set) {
        // Unlike the other lookups, this scans m_6168_ directly and skips isValidSource, so any
        // SetEquipment found there counts whatever its slot role.
        for (ItemStack stack : owner.m_6168_()) {
            if (stack.m_41720_() instanceof SetEquipment equipment && equipment.equipmentSet() == set) return true;
        }
        return false;
    }

    /**
     * Walks the formal sources once and folds matching stacks per piece into two EnumMaps.
     * Example: a cap and a robe with tier ordinals 2 and 1 and power values 10 and 30 give
     * pieceCount 2, the ordinal-1 tier, and refinementPower 1 + 20/100 = 1.2.
     */
    public static SetLoadout setLoadout(LivingEntity owner, EquipmentSet set) {
        if (owner == null || set == null) return SetLoadout.EMPTY;
        EnumMap<EquipmentSetPiece, ItemTier> pieces = new EnumMap<>(EquipmentSetPiece.class);
        EnumMap<EquipmentSetPiece, Double> refinementPower = new EnumMap<>(EquipmentSetPiece.class);
        for (EquipmentLoadoutView.FormalSource source : EquipmentLoadoutView.allFormalSources(owner)) {
            ItemStack stack = source.stack();
            // A stack is skipped unless its item is SetEquipment of this set and isValidSource
            // accepts its piece for the source kind. The immortal-set check follows, and both run
            // before any merge, so a rejected stack adds neither tier nor power.
            if (!(stack.m_41720_() instanceof SetEquipment item) || item.equipmentSet() != set
                || !isValidSource(item.setPiece(), source.kind())) continue;
            // Immortal sets only count when the owner may use the stack.
            if ((set == EquipmentSet.MOYUAN || set == EquipmentSet.QINGCEN || set == EquipmentSet.YAOBAI)
                && !ImmortalForce.canUse(owner, stack)) continue;
            // Duplicate pieces do not stack power; the strongest valid instance counts.
            refinementPower.merge(item.setPiece(), RefinementData.value(stack, RefinementBonus.EFFECT_POWER), Math::max);
            // Moyuan armor carries its own tier instead of the upgrade registry's.
            ItemTier stackTier = stack.m_41720_() instanceof MoyuanArmorItem moyuan
                ? moyuan.equipmentTier() : ArtifactUpgradeRegistry.tierOf(stack.m_41720_());
            // A missing tier falls back to LOW, so the piece still counts and lowestTier stays
            // non-null whenever pieceCount is positive, as SetLoadout requires.
            if (stackTier == null) stackTier = ItemTier.LOW;
            // For duplicate stacks of one piece, the tier with the lower ordinal is kept, while
            // refinement power above keeps the higher value.
            pieces.merge(item.setPiece(), stackTier, (first, second)
                -> first.ordinal() <= second.ordinal() ? first : second);
        }
        // Count every equipped piece, but base the set's tier on its weakest known piece.
        ItemTier min = null;
        // Takes the lowest ordinal across pieces. It stays null only when no piece was found,
        // which the record pairs with a count of 0.
        for (ItemTier tier : pieces.values()) if (min == null || tier.ordinal() < min.ordinal()) min = tier;
        // Averages over distinct pieces, not stacks. With no pieces it yields 0.0, so the empty
        // case gives a power of exactly 1.0.
        double averageRefinement = refinementPower.values().stream().mapToDouble(Double::doubleValue).average().orElse(0.0D);
        return new SetLoadout(pieces.size(), min, 1.0D + averageRefinement / 100.0D);
    }

    /**
     * A non-positive required returns false before any scan. Otherwise the result is true once at
     * least that many distinct pieces count.
     */
    public static boolean hasSet(LivingEntity owner, EquipmentSet set, int required) {
        return required > 0 && pieceCount(owner, set) >= required;
    }

    /** Average effect multiplier over the set's pieces, taking the strongest instance of each piece. */
    public static double tierEffectMultiplier(LivingEntity owner, EquipmentSet set) {
        // Unlike setLoadout, this method applies no ImmortalForce.canUse check, so every stack of
        // the set from a valid source contributes.
        if (owner == null || set == null) return 1.0D;
        EnumMap<EquipmentSetPiece, Double> scales = new EnumMap<>(EquipmentSetPiece.class);
        for (EquipmentLoadoutView.FormalSource source : EquipmentLoadoutView.allFormalSources(owner)) {
            ItemStack stack = source.stack();
            if (!(stack.m_41720_() instanceof SetEquipment item) || item.equipmentSet() != set
                || !isValidSource(item.setPiece(), source.kind())) continue;
            // Items with a historical anchor tier take the registry's effectMultiplier, and all
            // others scale by their absolute tier. The result is then multiplied by
            // RefinementData.power.
            double scale = ArtifactUpgradeRegistry.historicalAnchorTier(stack.m_41720_()) == null
                ? absoluteTierMultiplier(stack) : ArtifactUpgradeRegistry.effectMultiplier(stack.m_41720_());
            scale *= RefinementData.power(stack);
            // A NaN, infinite, zero or negative product is replaced by the neutral 1.0 before it
            // reaches the per-piece maximum.
            if (!Double.isFinite(scale) || scale <= 0.0D) scale = 1.0D;
            scales.merge(item.setPiece(), scale, Math::max);
        }
        // Averages the best scale of each piece: a cap at 1.2 and a robe at 1.6 give 1.4. With no
        // pieces the result is 1.0.
        return scales.isEmpty() ? 1.0D : scales.values().stream().mapToDouble(Double::doubleValue).average().orElse(1.0D);
    }

    /**
     * A tierless item gets the neutral 1.0. Otherwise ArtifactTierScaling maps the tier to a
     * multiplier.
     */
    private static double absoluteTierMultiplier(ItemStack stack) {
        ItemTier tier = ArtifactUpgradeRegistry.tierOf(stack.m_41720_());
        return tier == null ? 1.0D : ArtifactTierScaling.effectMultiplier(tier);
    }

    /**
     * Collects pieces of every set from valid sources. The EnumSet drops duplicates, and an item
     * whose setPiece is null is skipped.
     */
    public static EnumSet<EquipmentSetPiece> equippedPieces(LivingEntity owner) {
        EnumSet<EquipmentSetPiece> result = EnumSet.noneOf(EquipmentSetPiece.class);
        if (owner == null) return result;
        for (EquipmentLoadoutView.FormalSource source : EquipmentLoadoutView.allFormalSources(owner)) {
            ItemStack stack = source.stack();
            if (stack.m_41720_() instanceof SetEquipment item) {
                EquipmentSetPiece piece = item.setPiece();
                if (piece != null && isValidSource(piece, source.kind())) result.add(piece);
            }
        }
        return result;
    }

    /** Return the first valid loaded source for a set. */
    public static ItemStack firstSetSource(LivingEntity owner, EquipmentSet set) {
        if (set == null) return ItemStack.f_41583_;
        if (owner == null) return ItemStack.f_41583_;
        // Returns the first match in allFormalSources order, so which of several matching stacks
        // comes back depends on that ordering. No match yields ItemStack.f_41583_.
        for (EquipmentLoadoutView.FormalSource source : EquipmentLoadoutView.allFormalSources(owner)) {
            ItemStack stack = source.stack();
            if (stack.m_41720_() instanceof SetEquipment item && item.equipmentSet() == set
                && isValidSource(item.setPiece(), source.kind())) return stack;
        }
        return ItemStack.f_41583_;
    }

    /** Exact-piece source lookup; another item with the same element does not match. */
    public static ItemStack firstPieceSource(LivingEntity owner, EquipmentSetPiece piece) {
        if (piece == null) return ItemStack.f_41583_;
        if (owner == null) return ItemStack.f_41583_;
        // Matches by identity of the piece constant and applies the same slot-role check as the
        // set lookups.
        for (EquipmentLoadoutView.FormalSource source : EquipmentLoadoutView.allFormalSources(owner)) {
            ItemStack stack = source.stack();
            if (stack.m_41720_() instanceof SetEquipment item && item.setPiece() == piece
                && isValidSource(piece, source.kind())) return stack;
        }
        return ItemStack.f_41583_;
    }

    public static ItemStack firstElementSource(LivingEntity owner, QiElement element) {
        // PURE, LIGHTNING or null elements return at once. Matching uses
        // SetEquipment.resonanceElement(), not EquipmentSetPiece.element().
        if (owner == null || !isBasicElement(element)) return ItemStack.f_41583_;
        for (EquipmentLoadoutView.FormalSource source : EquipmentLoadoutView.allFormalSources(owner)) {
            ItemStack stack = source.stack();
            if (stack.m_41720_() instanceof SetEquipment item && item.resonanceElement() == element
                && isValidSource(item.setPiece(), source.kind())) return stack;
        }
        return ItemStack.f_41583_;
    }

    /**
     * True for a basic element when two or more equipped pieces share it, or when an active held
     * weapon of that element is paired with a formal accessory resonating with it.  Pure equipment
     * has no basic element and never contributes.
     */
    public static boolean hasElementalResonance(LivingEntity owner, QiElement element) {
        if (owner == null || !isBasicElement(element)) return false;
        // Counts distinct equipped pieces per element across all sets and roles, so two copies of
        // one piece count once. GUIYUAN_CAP with ORIGIN_RETURNING_ROBE gives WOOD a count of 2 and
        // returns true.
        Map<QiElement, Integer> armourCount = new EnumMap<>(QiElement.class);
        for (EquipmentSetPiece piece : equippedPieces(owner)) armourCount.merge(piece.element(), 1, Integer::sum);
        if (armourCount.getOrDefault(element, 0) >= 2) return true;
        // Failing the count, a weapon from activeHeldWeapons whose TieredWeapon element matches is
        // required before accessories are looked at.
        boolean activeWeapon = false; for (ItemStack stack : EquipmentLoadoutView.activeHeldWeapons(owner)) if (heldWeaponElement(owner, stack) == element) { activeWeapon = true; break; }
        if (!activeWeapon) return false;
        // Accessories here are matched only by resonanceElement, with no isValidSource check. A
        // matching weapon without such an accessory gives no resonance.
        for (ItemStack stack : EquipmentLoadoutView.formalAccessories(owner))
            if (stack.m_41720_() instanceof SetEquipment item && item.resonanceElement() == element) return true;
        return false;
    }

    private static QiElement heldWeaponElement(LivingEntity owner, ItemStack stack) {
        // Gives null for any stack that is not a TieredWeapon, and null never equals the basic
        // element being tested.
        if (owner == null || stack == null || stack.m_41619_() || !(stack.m_41720_() instanceof TieredWeapon weapon)) return null;
        return weapon.element();
    }

    /** Equipment sets currently grant no Zhenyuan bonus. */
    public static int zhenyuanBonus(LivingEntity ignoredOwner) { return 0; }

    /**
     * Maps each SlotRole to the SourceKind values that may supply it. Armor roles need their exact
     * slot and ACCESSORY needs an accessory source. TREASURE accepts a treasure source or either
     * hand, and WEAPON adds SWORD_FLIGHT to those. A null piece or source is rejected.
     */
    private static boolean isValidSource(EquipmentSetPiece piece, EquipmentLoadoutView.SourceKind source) {
        if (piece == null || source == null) return false;
        return switch (piece.slotRole()) {
            case ACCESSORY -> source == EquipmentLoadoutView.SourceKind.ACCESSORY;
            case TREASURE -> source == EquipmentLoadoutView.SourceKind.TREASURE
                || source == EquipmentLoadoutView.SourceKind.MAIN_HAND
                || source == EquipmentLoadoutView.SourceKind.OFF_HAND;
            case WEAPON -> source == EquipmentLoadoutView.SourceKind.TREASURE
                || source == EquipmentLoadoutView.SourceKind.MAIN_HAND
                || source == EquipmentLoadoutView.SourceKind.OFF_HAND
                || source == EquipmentLoadoutView.SourceKind.SWORD_FLIGHT;
            case HEAD -> source == EquipmentLoadoutView.SourceKind.HEAD;
            case CHEST -> source == EquipmentLoadoutView.SourceKind.CHEST;
            case LEGS -> source == EquipmentLoadoutView.SourceKind.LEGS;
            case FEET -> source == EquipmentLoadoutView.SourceKind.FEET;
        };
    }

    /**
     * PURE, LIGHTNING and any other element are excluded, so their pieces never resonate and the
     * element lookups reject them.
     */
    private static boolean isBasicElement(QiElement element) {
        return element == QiElement.METAL || element == QiElement.WOOD
            || element == QiElement.WATER || element == QiElement.FIRE
            || element == QiElement.EARTH;
    }

    /**
     * An immutable summary. The compact constructor requires a non-negative count, a null
     * lowestTier exactly when the count is 0, and a finite refinementPower of at least 1.0;
     * otherwise it throws IllegalArgumentException.
     */
    public record SetLoadout(int pieceCount, ItemTier lowestTier, double refinementPower) {
        public SetLoadout {
            if (pieceCount < 0 || (pieceCount == 0) != (lowestTier == null)
                || !Double.isFinite(refinementPower) || refinementPower < 1.0D)
                throw new IllegalArgumentException("invalid equipment set loadout");
        }
        /** Loadout without a refinement bonus. */
        public SetLoadout(int pieceCount, ItemTier lowestTier) { this(pieceCount, lowestTier, 1.0D); }
        /**
         * The shared result for a null owner or set. It is private but reachable from
         * EquipmentSetService because that is the enclosing class.
         */
        private static final SetLoadout EMPTY = new SetLoadout(0, null);
    }
}
