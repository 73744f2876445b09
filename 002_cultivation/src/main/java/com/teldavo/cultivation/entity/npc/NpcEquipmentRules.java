/*
 * Decides what gear an NPC spawns with, which of two same-kind stacks is the better gear, and
 * which units drop on death. naturalSpawnRandom seeds a random source from the NPC id and realm.
 * rollNaturalEquipment reads the realm's NaturalProfile and draws slot presence and tier in a
 * fixed order to build a NaturalRoll. compare, equipmentDropChance and collectEquipmentDrops
 * classify stacks through kind and equipmentTier, and compare uses
 * NpcFavorabilityEconomy.baseUnitValue as its last tie-breaker. The class holds no mutable state.
 */
package com.teldavo.cultivation.entity.npc;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.item.armor.LegacySetArmorItem;
import com.teldavo.cultivation.item.armor.SetArmorItem;
import com.teldavo.cultivation.item.equipment.AccessoryEquipment;
import com.teldavo.cultivation.item.equipment.TreasureEquipment;
import com.teldavo.cultivation.item.weapon.SoulHookItem;
import com.teldavo.cultivation.item.weapon.TieredWeapon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

import org.jetbrains.annotations.Nullable;

/**
 * Stateless rules for NPC equipment: natural spawn rolls, equipment comparison and death drops. Tiers are read
 * directly from the items.
 */
public final class NpcEquipmentRules {
    /**
     * XORed into every spawn seed by naturalSpawnRandom, so changing it changes the equipment that
     * every NPC id rolls.
     */
    private static final long SPAWN_SEED_SALT = 0x4E35414551554950L;
    /**
     * NaturalRoll.armorTiers index i belongs to the slot at index i here, and rollNaturalEquipment
     * draws the armor slots in this order.
     */
    private static final List<EquipmentSlot> ARMOR_ORDER =
            List.of(EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET);

    private NpcEquipmentRules() {}

    /**
     * Coarse category used by compare and the death-drop checks. kind tests weapons, then armor,
     * then accessories, then treasure, so an item that matches several gets the first.
     */
    public enum Kind {
        WEAPON,
        ARMOR,
        ACCESSORY,
        OTHER_EQUIPMENT,
        NONE
    }

    /**
     * Realm-specific spawn chances per slot, the highest tier that can roll and the chance of reaching it instead of
     * the tier below.
     */
    public record NaturalProfile(double weaponChance, double armorPieceChance, double accessorySlotChance,
                                 ItemTier maximumTier, double maximumTierChance) {
        /**
         * Chances are clamped to 0..1 and a NaN or infinite chance becomes 0, so a bad table entry
         * disables a slot instead of throwing; only a null maximumTier is rejected.
         */
        public NaturalProfile {
            weaponChance = boundedChance(weaponChance);
            armorPieceChance = boundedChance(armorPieceChance);
            accessorySlotChance = boundedChance(accessorySlotChance);
            if (maximumTier == null) throw new IllegalArgumentException("maximumTier");
            maximumTierChance = boundedChance(maximumTierChance);
        }
    }

    /** Null values intentionally mean that the corresponding slot starts empty. */
    public record NaturalRoll(@Nullable ItemTier weaponTier, List<ItemTier> armorTiers, List<ItemTier> accessoryTiers) {
        /**
         * Both lists must have exactly four entries, otherwise IllegalArgumentException. They are
         * copied through an ArrayList rather than List.copyOf because empty slots are null
         * entries, which List.copyOf rejects.
         */
        public NaturalRoll {
            armorTiers = immutableNullableList(armorTiers, ARMOR_ORDER.size());
            accessoryTiers = immutableNullableList(accessoryTiers, 4);
        }

        /**
         * An out-of-range index reads as null, the same as an empty slot, so callers can loop
         * without their own bounds checks.
         */
        public @Nullable ItemTier armorTier(int index) {
            return index < 0 || index >= armorTiers.size() ? null : armorTiers.get(index);
        }

        public @Nullable ItemTier accessoryTier(int index) {
            return index < 0 || index >= accessoryTiers.size() ? null : accessoryTiers.get(index);
        }

        public @Nullable ItemTier weaponTier() {
            return weaponTier;
        }
    }

    /**
     * Chances rise with the realm. A slot that rolls gets maximumTier with probability
     * maximumTierChance and otherwise the tier one below; for example GOLDEN_CORE gives MID 55%
     * and LOW 45%. LOW-capped realms always give LOW. A null realm throws before the switch.
     */
    public static NaturalProfile naturalProfile(Realm realm) {
        if (realm == null) throw new IllegalArgumentException("realm");
        return switch (realm) {
            case MORTAL -> new NaturalProfile(0.12, 0.03, 0.00, ItemTier.LOW, 1.00);
            case QI_REFINING -> new NaturalProfile(0.30, 0.10, 0.05, ItemTier.LOW, 1.00);
            case FOUNDATION_BUILDING -> new NaturalProfile(0.40, 0.18, 0.08, ItemTier.LOW, 1.00);
            case GOLDEN_CORE -> new NaturalProfile(0.50, 0.27, 0.12, ItemTier.MID, 0.55);
            case NASCENT_SOUL -> new NaturalProfile(0.58, 0.35, 0.16, ItemTier.MID, 0.72);
            case SOUL_FORMATION -> new NaturalProfile(0.66, 0.43, 0.20, ItemTier.HIGH, 0.55);
            case VOID_REFINING -> new NaturalProfile(0.72, 0.50, 0.24, ItemTier.HIGH, 0.72);
            case BODY_INTEGRATION -> new NaturalProfile(0.78, 0.57, 0.28, ItemTier.SUPREME, 0.50);
            case MAHAYANA -> new NaturalProfile(0.83, 0.64, 0.32, ItemTier.SUPREME, 0.65);
            case TRIBULATION_TRANSCENDENCE -> new NaturalProfile(0.87, 0.70, 0.36, ItemTier.SUPREME, 0.80);
            case TRUE_IMMORTAL -> new NaturalProfile(0.90, 0.75, 0.40, ItemTier.IMMORTAL, 0.60);
            case LOOSE_IMMORTAL -> new NaturalProfile(0.92, 0.78, 0.44, ItemTier.IMMORTAL, 0.75);
        };
    }

    /**
     * Draw order is fixed: one presence draw for the weapon, then one per armor slot in
     * ARMOR_ORDER, then one per accessory slot, each followed by a tier draw only when the slot is
     * present and the maximum tier is above LOW. With a seeded source from naturalSpawnRandom, the
     * result stays reproducible only while this order and this draw count stay unchanged.
     */
    public static NaturalRoll rollNaturalEquipment(Realm realm, RandomSource random) {
        if (random == null) throw new IllegalArgumentException("random");
        NaturalProfile profile = naturalProfile(realm);
        ItemTier weapon = random.m_188500_() < profile.weaponChance() ? rollQualityTier(profile, random) : null;
        List<ItemTier> armor = new ArrayList<>(ARMOR_ORDER.size());
        for (int slot = 0; slot < ARMOR_ORDER.size(); slot++) {
            armor.add(random.m_188500_() < profile.armorPieceChance() ? rollQualityTier(profile, random) : null);
        }
        List<ItemTier> accessories = new ArrayList<>(4);
        for (int slot = 0; slot < 4; slot++) {
            accessories.add(random.m_188500_() < profile.accessorySlotChance() ? rollQualityTier(profile, random) : null);
        }
        return new NaturalRoll(weapon, armor, accessories);
    }

    /**
     * Draws a tier alone, with no presence check, using the same odds as a slot that has already
     * rolled present.
     */
    public static ItemTier rollNaturalQualityTier(Realm realm, RandomSource random) {
        if (realm == null || random == null) {
            throw new IllegalArgumentException("quality roll");
        }
        return rollQualityTier(naturalProfile(realm), random);
    }

    /** Deterministic random source for one NPC's spawn equipment, derived from its id and realm. */
    public static RandomSource naturalSpawnRandom(UUID npcId, Realm realm) {
        if (npcId == null || realm == null) throw new IllegalArgumentException("spawn identity");
        // The low half is rotated by 17 before the XOR so that an id whose two halves are equal
        // does not cancel to zero. The realm ordinal sits in the top 16 bits, so the same NPC gets
        // a different seed in each realm. The same id and realm always give the same seed.
        long seed = npcId.getMostSignificantBits()
                ^ Long.rotateLeft(npcId.getLeastSignificantBits(), 17)
                ^ SPAWN_SEED_SALT
                ^ ((long) realm.ordinal() << 48);
        // mix64 spreads the XORed bits before seeding, so ids that differ in only a few bits still
        // produce unrelated seeds.
        return RandomSource.m_216335_(mix64(seed));
    }

    public static List<EquipmentSlot> armorOrder() {
        return ARMOR_ORDER;
    }

    /**
     * Only these three spawn reasons get rolled gear; every other reason returns false.
     */
    public static boolean isNaturalEquipmentSpawnReason(MobSpawnType reason) {
        return reason == MobSpawnType.NATURAL
                || reason == MobSpawnType.CHUNK_GENERATION
                || reason == MobSpawnType.STRUCTURE;
    }

    public static Kind kind(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return Kind.NONE;
        if (stack.m_41720_() instanceof TieredWeapon || stack.m_41720_() instanceof SwordItem) return Kind.WEAPON;
        if (stack.m_41720_() instanceof ArmorItem) return Kind.ARMOR;
        if (stack.m_41720_() instanceof AccessoryEquipment) return Kind.ACCESSORY;
        if (stack.m_41720_() instanceof TreasureEquipment) return Kind.OTHER_EQUIPMENT;
        return Kind.NONE;
    }

    /** A single weapon, armor piece or accessory can be auto-equipped. */
    public static boolean isAutoEquipCandidate(ItemStack stack) {
        // The count must be exactly one. Unlike kind, this leaves treasure out, so a
        // TreasureEquipment stack is never auto-equipped even though kind reports OTHER_EQUIPMENT.
        if (stack == null || stack.m_41619_() || stack.m_41613_() != 1) return false;
        return stack.m_41720_() instanceof TieredWeapon
                || stack.m_41720_() instanceof SwordItem
                || stack.m_41720_() instanceof ArmorItem
                || stack.m_41720_() instanceof AccessoryEquipment;
    }

    /** Soul hooks and enchanted items never roll as death drops. */
    public static boolean isDeathLootExcluded(ItemStack stack) {
        return stack != null && !stack.m_41619_()
                && (stack.m_41720_() instanceof SoulHookItem || EnchantmentHelper.m_44924_(stack));
    }

    /** Returns true for equipment of any kind, including treasure gear, that can roll as a death drop. */
    public static boolean isDeathRolledEquipment(ItemStack stack) {
        // Treasure items count here because kind maps them to OTHER_EQUIPMENT rather than NONE.
        return kind(stack) != Kind.NONE && !isDeathLootExcluded(stack);
    }

    public static @Nullable EquipmentSlot armorSlot(ItemStack stack) {
        // Non-armor, empty and null stacks give null; armor gives the slot its ArmorItem reports
        // through m_40402_.
        return stack != null && !stack.m_41619_() && stack.m_41720_() instanceof ArmorItem armor
                ? armor.m_40402_() : null;
    }

    public static @Nullable ItemTier equipmentTier(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return null;
        // Only tiered weapons, SetArmorItem, accessories and treasures carry a tier. A plain
        // SwordItem or other ArmorItem returns null, which compare ranks below LOW.
        if (stack.m_41720_() instanceof TieredWeapon weapon) return weapon.tier();
        if (stack.m_41720_() instanceof SetArmorItem armor) return armor.equipmentTier();
        if (stack.m_41720_() instanceof AccessoryEquipment accessory) return accessory.equipmentTier();
        if (stack.m_41720_() instanceof TreasureEquipment treasure) return treasure.equipmentTier();
        return null;
    }

    /**
     * Tier used for formal NPC trades. Only legacy set armor, set armor, accessories and treasures have one; every
     * other stack returns null.
     */
    public static @Nullable ItemTier formalTradeTier(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return null;
        // LegacySetArmorItem is tested first, so its own equipmentTier is used before the
        // SetArmorItem branch can match.
        if (stack.m_41720_() instanceof LegacySetArmorItem armor) return armor.equipmentTier();
        if (stack.m_41720_() instanceof SetArmorItem || stack.m_41720_() instanceof AccessoryEquipment
                || stack.m_41720_() instanceof TreasureEquipment) {
            return equipmentTier(stack);
        }
        return null;
    }

    /** Compare only same-kind equipment by tier first, then concrete item parameters. */
    public static int compare(ItemStack candidate, ItemStack current) {
        Kind candidateKind = kind(candidate);
        Kind currentKind = kind(current);
        // Different kinds, or two non-equipment stacks, compare as 0, so a 0 here does not mean
        // equal quality. A positive result means the candidate is better.
        if (candidateKind == Kind.NONE || candidateKind != currentKind) return 0;
        ItemTier candidateTier = equipmentTier(candidate);
        ItemTier currentTier = equipmentTier(current);
        // Tier decides first, so MID beats LOW whatever the stats. Each later key runs only on an
        // exact tie, ending with the favorability unit value.
        int tier = Integer.compare(tierRank(candidateTier), tierRank(currentTier));
        if (tier != 0) return tier;
        int primary = Long.compare(primaryStat(candidate), primaryStat(current));
        if (primary != 0) return primary;
        int secondary = Long.compare(secondaryStat(candidate), secondaryStat(current));
        if (secondary != 0) return secondary;
        int enchantment = Integer.compare(enchantmentScore(candidate), enchantmentScore(current));
        if (enchantment != 0) return enchantment;
        int durability = Integer.compare(durabilityScore(candidate), durabilityScore(current));
        if (durability != 0) return durability;
        return Integer.compare(NpcFavorabilityEconomy.baseUnitValue(candidate),
                NpcFavorabilityEconomy.baseUnitValue(current));
    }

    /** Chance applies once per item, not once for the whole stack. */
    public static double equipmentDropChance(ItemStack stack) {
        // Stacks that are not rolled get 0. Untiered equipment, such as a plain sword, falls back
        // to the LOW rate of 8%.
        if (!isDeathRolledEquipment(stack)) return 0.0;
        ItemTier tier = equipmentTier(stack);
        if (tier == null) tier = ItemTier.LOW;
        return switch (tier) {
            case LOW -> 0.08;
            case MID -> 0.065;
            case HIGH -> 0.05;
            case SUPREME -> 0.04;
            case IMMORTAL -> 0.03;
        };
    }

    /**
     * Splits one inventory slot into single-count drops, rolling each unit separately.
     *
     * @return number of independent rolls made
     */
    public static int collectEquipmentDrops(ItemStack source, RandomSource random, Consumer<ItemStack> destination) {
        if (!isDeathRolledEquipment(source) || random == null || destination == null) return 0;
        // Each unit rolls separately: a stack of 5 LOW items makes 5 draws at 0.08, about 0.4
        // drops expected. The return value counts draws made, not drops.
        int rolls = Math.max(0, source.m_41613_());
        for (int unit = 0; unit < rolls; unit++) {
            if (random.m_188500_() < equipmentDropChance(source)) {
                // On each success the destination receives the m_41777_ result with m_41764_(1)
                // applied.
                ItemStack selected = source.m_41777_();
                selected.m_41764_(1);
                destination.accept(selected);
            }
        }
        return rolls;
    }

    private static ItemTier rollQualityTier(NaturalProfile profile, RandomSource random) {
        ItemTier maximum = profile.maximumTier();
        // A LOW maximum returns without drawing, so LOW-capped realms use fewer draws. Otherwise
        // the fallback is the tier declared just before the maximum in ItemTier.
        if (maximum == ItemTier.LOW || random.m_188500_() < profile.maximumTierChance()) return maximum;
        return ItemTier.values()[maximum.ordinal() - 1];
    }

    private static long primaryStat(ItemStack stack) {
        // Packs three armor values into one long with weights 1,000,000, 10,000 and 1,000 so the
        // first dominates: values 3, 2.0 and 0.1 give 3,000,000 + 20,000 + 100 = 3,020,100.
        if (stack.m_41720_() instanceof ArmorItem armor) {
            return (long) armor.m_40404_() * 1_000_000L
                    + Math.round(armor.m_40405_() * 10_000.0F)
                    + Math.round(armor.m_40401_().m_6649_() * 1_000.0F);
        }
        // Weapons compare by the scaled sum of their MAINHAND f_22281_ modifiers; every other kind
        // falls back to baseUnitValue.
        if (stack.m_41720_() instanceof TieredWeapon || stack.m_41720_() instanceof SwordItem) {
            return scaledAttribute(stack, EquipmentSlot.MAINHAND, Attributes.f_22281_);
        }
        return NpcFavorabilityEconomy.baseUnitValue(stack);
    }

    private static long secondaryStat(ItemStack stack) {
        // Only TieredWeapon has a secondary stat: spell bonus 10 and cost reduction 5 give
        // 10,000,000 + 50,000 plus the scaled f_22283_ sum. Every other item scores 0.
        return stack.m_41720_() instanceof TieredWeapon weapon
                ? (long) weapon.spellBonusPct() * 1_000_000L
                + (long) weapon.spellQiCostReductionPct() * 10_000L
                + scaledAttribute(stack, EquipmentSlot.MAINHAND, Attributes.f_22283_)
                : 0L;
    }

    private static long scaledAttribute(ItemStack stack, EquipmentSlot slot, Attribute attribute) {
        // Adds the m_22218_ amount of every modifier for the attribute in that slot, then scales
        // by 10,000 to keep four decimals: amounts 4.0 and 1.5 give 55,000.
        double total = 0.0;
        for (AttributeModifier modifier : stack.m_41638_(slot).get(attribute)) {
            total += modifier.m_22218_();
        }
        return Math.round(total * 10_000.0);
    }

    private static int enchantmentScore(ItemStack stack) {
        int result = 0;
        for (Map.Entry<Enchantment, Integer> entry : EnchantmentHelper.m_44831_(stack).entrySet()) {
            // Entries whose enchantment answers true to m_6589_ are skipped. The other levels are
            // summed, and a negative level counts as 0.
            if (entry.getKey().m_6589_()) continue;
            result = Math.min(Integer.MAX_VALUE, result + Math.max(0, entry.getValue()));
        }
        return result;
    }

    private static int durabilityScore(ItemStack stack) {
        // Stacks that fail m_41763_ score Integer.MAX_VALUE, so they win this tie-break against
        // any damageable stack.
        if (!stack.m_41763_()) return Integer.MAX_VALUE;
        int maximum = Math.max(1, stack.m_41776_());
        // Gives the remaining fraction in millionths: a maximum of 250 and m_41773_ of 50 give 200
        // * 1,000,000 / 250 = 800,000. The maximum is floored at 1 so the division never divides
        // by zero.
        int remaining = Math.max(0, maximum - stack.m_41773_());
        return (int) Math.min(1_000_000L, remaining * 1_000_000L / maximum);
    }

    private static int tierRank(@Nullable ItemTier tier) {
        // Null ranks -1, below every real tier.
        return tier == null ? -1 : tier.ordinal();
    }

    private static double boundedChance(double chance) {
        if (!Double.isFinite(chance)) return 0.0;
        return Math.max(0.0, Math.min(1.0, chance));
    }

    private static List<ItemTier> immutableNullableList(List<ItemTier> source, int size) {
        if (source == null || source.size() != size) throw new IllegalArgumentException("slot count");
        return Collections.unmodifiableList(new ArrayList<>(source));
    }

    private static long mix64(long value) {
        long mixed = value;
        // Two xorshift-multiply rounds and a final xorshift scramble all 64 bits, so nearby inputs
        // land far apart.
        mixed = (mixed ^ (mixed >>> 30)) * 0xBF58476D1CE4E5B9L;
        mixed = (mixed ^ (mixed >>> 27)) * 0x94D049BB133111EBL;
        return mixed ^ (mixed >>> 31);
    }
}
