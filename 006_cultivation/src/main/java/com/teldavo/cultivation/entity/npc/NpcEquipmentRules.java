/*
 * Decides which equipment NPCs spawn with and drop on death, and how two candidate items rank
 * against each other. Each realm maps to a chance profile. A seeded random then draws a weapon,
 * four armor pieces and eight accessory slots from that profile. Other static helpers classify
 * stacks by family and tier. compare() uses that classification to rank stacks of the same family,
 * and the death-drop helpers turn tier and refinement into per-unit drop chances. Nothing here
 * changes world state: callers receive tiers, chances or single-item stacks and decide what to do
 * with them.
 */
package com.teldavo.cultivation.entity.npc;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.item.armor.LegacySetArmorItem;
import com.teldavo.cultivation.item.armor.MoyuanArmorItem;
import com.teldavo.cultivation.item.armor.SetArmorItem;
import com.teldavo.cultivation.item.equipment.AccessoryEquipment;
import com.teldavo.cultivation.item.equipment.TreasureEquipment;
import com.teldavo.cultivation.item.weapon.SoulHookItem;
import com.teldavo.cultivation.item.weapon.TieredWeapon;
import com.teldavo.cultivation.tianku.TiankuArmorItem;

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

/** Pure, side-free NPC equipment admission, drop and comparison contracts. */
public final class NpcEquipmentRules {

    /**
     * Fixed constant XORed into every spawn seed so that the seeds follow from the NPC's UUID and
     * realm alone; changing it reshuffles every NPC's spawn loadout.
     */
    private static final long SPAWN_SEED_SALT = 0x4E35_4145_5155_4950L;
    /**
     * Order of the armor slots: index i of NaturalRoll.armorTiers belongs to the i-th slot here,
     * and the rolling loop uses the same order.
     */
    private static final List<EquipmentSlot> ARMOR_ORDER = List.of(
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET);

    /** Equipment families. */
    public enum Kind {
        /**
         * NONE covers empty stacks and any item outside the four families; compare() treats NONE
         * as not comparable.
         */
        WEAPON, ARMOR, ACCESSORY, OTHER_EQUIPMENT, NONE
    }

    /**
     * Per-realm natural equipment chances and highest quality tier;
     * every item in a multi-item roll rolls independently.
     */
    public record NaturalProfile(double weaponChance, double armorPieceChance,
                                 double accessorySlotChance, ItemTier maximumTier,
                                 double maximumTierChance) {
        /**
         * Every chance is clamped into [0, 1], so a profile can never carry a negative or
         * above-one chance. A null maximumTier is rejected, because rollQualityTier reads it with
         * no null check.
         */
        public NaturalProfile {
            weaponChance = boundedChance(weaponChance);
            armorPieceChance = boundedChance(armorPieceChance);
            accessorySlotChance = boundedChance(accessorySlotChance);
            if (maximumTier == null) {
                throw new IllegalArgumentException("maximumTier");
            }
            maximumTierChance = boundedChance(maximumTierChance);
        }
    }

    /** Natural equipment tiers rolled for one spawn; a null tier means no item. */
    public record NaturalRoll(@Nullable ItemTier weaponTier,
                              List<ItemTier> armorTiers,
                              List<ItemTier> accessoryTiers) {
        /**
         * Slot counts are enforced (four armor tiers, eight accessory tiers), so the index
         * accessors can map positions straight onto slots.
         */
        public NaturalRoll {
            armorTiers = immutableNullableList(armorTiers, ARMOR_ORDER.size());
            accessoryTiers = immutableNullableList(accessoryTiers, 8);
        }

        /**
         * An index outside the list returns null, the same as an empty slot, so callers do not
         * need a bounds check.
         */
        public @Nullable ItemTier armorTier(int index) {
            return index >= 0 && index < armorTiers.size()
                    ? armorTiers.get(index) : null;
        }

        public @Nullable ItemTier accessoryTier(int index) {
            return index >= 0 && index < accessoryTiers.size()
                    ? accessoryTiers.get(index) : null;
        }

        public @Nullable ItemTier weaponTier() {
            return weaponTier;
        }
    }

    private NpcEquipmentRules() { }

    /**
     * Maps every realm to a fixed profile; the switch has no default branch, so each realm is
     * listed explicitly. Example: MORTAL gives a 12% weapon chance, a 3% chance per armor piece,
     * no accessories, and always LOW quality.
     */
    public static NaturalProfile naturalProfile(Realm realm) {
        if (realm == null) {
            throw new IllegalArgumentException("realm");
        }
        return switch (realm) {
            case MORTAL -> new NaturalProfile(0.12D, 0.03D, 0.0D, ItemTier.LOW, 1.0D);
            case QI_REFINING -> new NaturalProfile(0.30D, 0.10D, 0.05D, ItemTier.LOW, 1.0D);
            case FOUNDATION_BUILDING -> new NaturalProfile(0.40D, 0.18D, 0.08D, ItemTier.LOW, 1.0D);
            case GOLDEN_CORE -> new NaturalProfile(0.50D, 0.27D, 0.12D, ItemTier.MID, 0.55D);
            case NASCENT_SOUL -> new NaturalProfile(0.58D, 0.35D, 0.16D, ItemTier.MID, 0.72D);
            case SOUL_FORMATION -> new NaturalProfile(0.66D, 0.43D, 0.20D, ItemTier.HIGH, 0.55D);
            case VOID_REFINING -> new NaturalProfile(0.72D, 0.50D, 0.24D, ItemTier.HIGH, 0.72D);
            case BODY_INTEGRATION -> new NaturalProfile(0.78D, 0.57D, 0.28D, ItemTier.SUPREME, 0.50D);
            case MAHAYANA -> new NaturalProfile(0.83D, 0.64D, 0.32D, ItemTier.SUPREME, 0.65D);
            case TRIBULATION_TRANSCENDENCE ->
                    new NaturalProfile(0.87D, 0.70D, 0.36D, ItemTier.SUPREME, 0.80D);
            case LOOSE_IMMORTAL ->
                    new NaturalProfile(0.92D, 0.78D, 0.44D, ItemTier.IMMORTAL, 0.75D);
            case TRUE_IMMORTAL, EARTH_IMMORTAL, CELESTIAL_IMMORTAL, PERFECTED_IMMORTAL,
                    MYSTIC_IMMORTAL, GOLDEN_IMMORTAL, TAIYI_GOLDEN_IMMORTAL,
                    DALUO_GOLDEN_IMMORTAL, QUASI_SAINT, HUNYUAN_GOLDEN_IMMORTAL,
                    SAINT, HUNYUAN_DALUO_GOLDEN_IMMORTAL, DAO_ANCESTOR,
                    HUNYUAN_WUJI_DALUO_GOLDEN_IMMORTAL, GREAT_DAO_SAINT ->
                    new NaturalProfile(0.90D, 0.75D, 0.40D, ItemTier.IMMORTAL, 0.60D);
        };
    }

    /** Rolls a complete natural loadout from realm profiles and one RandomSource. */
    public static NaturalRoll rollNaturalEquipment(Realm realm, RandomSource random) {
        // The random is checked here, while a null realm is rejected later inside naturalProfile.
        if (random == null) {
            throw new IllegalArgumentException("random");
        }
        NaturalProfile profile = naturalProfile(realm);
        // Draws happen in a fixed order: weapon, then the four armor slots, then the eight
        // accessory slots. Each success uses one extra draw for its tier, so reordering these
        // steps would change every loadout produced from the same seed.
        ItemTier weapon = random.m_188500_() < profile.weaponChance()
                ? rollQualityTier(profile, random) : null;
        List<ItemTier> armor = new ArrayList<>(ARMOR_ORDER.size());
        for (int i = 0; i < ARMOR_ORDER.size(); i++) {
            armor.add(random.m_188500_() < profile.armorPieceChance()
                    ? rollQualityTier(profile, random) : null);
        }
        List<ItemTier> accessories = new ArrayList<>(4);
        // Eight independent accessory draws; the count must stay at 8 to match the size
        // NaturalRoll requires.
        for (int i = 0; i < 8; i++) {
            accessories.add(random.m_188500_() < profile.accessorySlotChance()
                    ? rollQualityTier(profile, random) : null);
        }
        return new NaturalRoll(weapon, armor, accessories);
    }

    /** Rolls one quality tier from the realm's natural profile. */
    public static ItemTier rollNaturalQualityTier(Realm realm, RandomSource random) {
        // A shortcut to one tier draw, using the same profile and downgrade rule as a full loadout
        // roll.
        if (realm == null || random == null) {
            throw new IllegalArgumentException("quality roll");
        }
        return rollQualityTier(naturalProfile(realm), random);
    }

    /** Derives a deterministic spawn random from the UUID, realm and a fixed salt. */
    public static RandomSource naturalSpawnRandom(UUID npcId, Realm realm) {
        if (npcId == null || realm == null) {
            throw new IllegalArgumentException("spawn identity");
        }
        // Combines both halves of the UUID (the lower half rotated so the two do not cancel) with
        // the salt. The realm ordinal is shifted into the top bits, so one NPC gets different
        // streams in different realms. The same inputs always give the same random.
        long mixed = npcId.getMostSignificantBits()
                ^ Long.rotateLeft(npcId.getLeastSignificantBits(), 17)
                ^ SPAWN_SEED_SALT
                ^ ((long) realm.ordinal() << 48);
        return RandomSource.m_216335_(mix64(mixed));
    }

    public static List<EquipmentSlot> armorOrder() {
        return ARMOR_ORDER;
    }

    /** Only natural, chunk-generation and structure spawns receive natural equipment. */
    public static boolean isNaturalEquipmentSpawnReason(MobSpawnType reason) {
        // Any other spawn reason gets no natural equipment.
        return reason == MobSpawnType.NATURAL
                || reason == MobSpawnType.CHUNK_GENERATION
                || reason == MobSpawnType.STRUCTURE;
    }

    /** Classifies the equipment family of {@code stack}. */
    public static Kind kind(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return Kind.NONE;
        }
        // The weapon check runs before the armor check, so an item that is both a TieredWeapon and
        // an ArmorItem counts as a WEAPON.
        if (stack.m_41720_() instanceof TieredWeapon || stack.m_41720_() instanceof SwordItem) {
            return Kind.WEAPON;
        }
        if (stack.m_41720_() instanceof ArmorItem) {
            return Kind.ARMOR;
        }
        if (stack.m_41720_() instanceof AccessoryEquipment) {
            return Kind.ACCESSORY;
        }
        if (stack.m_41720_() instanceof TreasureEquipment) {
            return Kind.OTHER_EQUIPMENT;
        }
        return Kind.NONE;
    }

    /** Only single weapon, armor or accessory stacks are admissible autonomously. */
    public static boolean isAutoEquipCandidate(ItemStack stack) {
        // Only a stack of exactly one item qualifies. TreasureEquipment is left out on purpose,
        // even though kind() classifies it as OTHER_EQUIPMENT.
        if (stack == null || stack.m_41619_() || stack.m_41613_() != 1) {
            return false;
        }
        return stack.m_41720_() instanceof TieredWeapon
                || stack.m_41720_() instanceof SwordItem
                || stack.m_41720_() instanceof ArmorItem
                || stack.m_41720_() instanceof AccessoryEquipment;
    }

    public static boolean isDeathLootExcluded(ItemStack stack) {
        // Stacks matching either test here never drop through the equipment death roll.
        return stack != null && !stack.m_41619_()
                && (stack.m_41720_() instanceof SoulHookItem
                || EnchantmentHelper.m_44924_(stack));
    }

    public static boolean isDeathRolledEquipment(ItemStack stack) {
        // A stack is rolled on death when it belongs to one of the four families and is not
        // excluded.
        return kind(stack) != Kind.NONE && !isDeathLootExcluded(stack);
    }

    /** Fixed equipment slot required by armor, or null for every non-armor stack. */
    public static @Nullable EquipmentSlot armorSlot(ItemStack stack) {
        return stack != null && !stack.m_41619_()
                && stack.m_41720_() instanceof ArmorItem armor
                ? armor.m_40402_() : null;
    }

    /**
     * Each equipment family reports its tier through its own type. Vanilla swords and any other
     * ArmorItem fall through to null, which tierRank puts below every real tier.
     */
    public static @Nullable ItemTier equipmentTier(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return null;
        }
        if (stack.m_41720_() instanceof TieredWeapon weapon) {
            return weapon.tier();
        }
        if (stack.m_41720_() instanceof SetArmorItem armor) {
            return armor.equipmentTier();
        }
        if (stack.m_41720_() instanceof MoyuanArmorItem moyuanArmor) {
            return moyuanArmor.equipmentTier();
        }
        if (stack.m_41720_() instanceof TiankuArmorItem tiankuArmor) {
            return tiankuArmor.equipmentTier();
        }
        if (stack.m_41720_() instanceof AccessoryEquipment accessory) {
            return accessory.equipmentTier();
        }
        if (stack.m_41720_() instanceof TreasureEquipment treasure) {
            return treasure.equipmentTier();
        }
        return null;
    }

    /** Tier of stacks in the formal trade family, or null for anything else. */
    public static @Nullable ItemTier formalTradeTier(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return null;
        }
        // Legacy set armor is checked first so it reports its own tier. Weapons and
        // TiankuArmorItem drop out at the next check and are never in the trade family.
        if (stack.m_41720_() instanceof LegacySetArmorItem armor) {
            return armor.equipmentTier();
        }
        if (!(stack.m_41720_() instanceof SetArmorItem)
                && !(stack.m_41720_() instanceof MoyuanArmorItem)
                && !(stack.m_41720_() instanceof AccessoryEquipment)
                && !(stack.m_41720_() instanceof TreasureEquipment)) {
            return null;
        }
        return equipmentTier(stack);
    }

    /**
     * Lexicographic comparison by tier, stats, enchantments, durability and value;
     * stacks of different or no kind compare as equal.
     */
    public static int compare(ItemStack candidate, ItemStack current) {
        // A positive result means the candidate is better. Each criterion is consulted only when
        // all earlier ones tie, and the item's base value is the last tie-breaker. A result of 0
        // also covers stacks of different families or no family.
        Kind candidateKind = kind(candidate);
        Kind currentKind = kind(current);
        if (candidateKind == Kind.NONE || candidateKind != currentKind) {
            return 0;
        }
        ItemTier candidateTier = equipmentTier(candidate);
        ItemTier currentTier = equipmentTier(current);
        int tier = Integer.compare(tierRank(candidateTier), tierRank(currentTier));
        if (tier != 0) {
            return tier;
        }
        int primary = Long.compare(primaryStat(candidate), primaryStat(current));
        if (primary != 0) {
            return primary;
        }
        int secondary = Long.compare(secondaryStat(candidate), secondaryStat(current));
        if (secondary != 0) {
            return secondary;
        }
        int enchantment = Integer.compare(enchantmentScore(candidate), enchantmentScore(current));
        if (enchantment != 0) {
            return enchantment;
        }
        int durability = Integer.compare(durabilityScore(candidate), durabilityScore(current));
        if (durability != 0) {
            return durability;
        }
        return Integer.compare(NpcFavorabilityEconomy.baseUnitValue(candidate),
                NpcFavorabilityEconomy.baseUnitValue(current));
    }

    /** Per-unit death drop chance by tier, scaled by the refinement drop multiplier. */
    public static double equipmentDropChance(ItemStack stack) {
        // Anything that is not rolled on death has a chance of zero, so collectEquipmentDrops can
        // call this once per unit without other checks.
        if (!isDeathRolledEquipment(stack)) {
            return 0.0D;
        }
        ItemTier tier = equipmentTier(stack);
        double multiplier = NpcRefinementRules.dropMultiplier(stack);
        // A stack with no tier is charged the LOW rate. Example: a MID item with a multiplier of
        // 1.0 drops at 0.065 per unit; with a multiplier of 2.0 it drops at 0.13.
        if (tier == null || tier == ItemTier.LOW) {
            return 0.08D * multiplier;
        }
        return (switch (tier) {
            case LOW -> 0.08D;
            case MID -> 0.065D;
            case HIGH -> 0.05D;
            case SUPREME -> 0.04D;
            case IMMORTAL -> 0.03D;
        }) * multiplier;
    }

    /** Rolls each unit of the stack separately into single-item drops; returns the roll count. */
    public static int collectEquipmentDrops(ItemStack source, RandomSource random,
                                            Consumer<ItemStack> destination) {
        // Invalid input returns 0 and passes nothing to the destination.
        if (!isDeathRolledEquipment(source) || random == null || destination == null) {
            return 0;
        }
        // Each unit is rolled on its own. A stack of 3 at a rate of 0.08 makes three draws and can
        // yield between zero and three one-item stacks. The return value is the number of units
        // rolled, not the number dropped.
        int units = Math.max(0, source.m_41613_());
        for (int unit = 0; unit < units; unit++) {
            if (random.m_188500_() < equipmentDropChance(source)) {
                ItemStack selected = source.m_41777_();
                selected.m_41764_(1);
                destination.accept(selected);
            }
        }
        return units;
    }

    private static ItemTier rollQualityTier(NaturalProfile profile, RandomSource random) {
        ItemTier highest = profile.maximumTier();
        // The result is either the profile's highest tier or exactly one step below it; LOW is
        // never downgraded. Example: GOLDEN_CORE returns MID on a draw below 0.55, otherwise the
        // tier just before MID in ItemTier order.
        if (highest == ItemTier.LOW || random.m_188500_() < profile.maximumTierChance()) {
            return highest;
        }
        return ItemTier.values()[highest.ordinal() - 1];
    }

    private static long primaryStat(ItemStack stack) {
        if (stack.m_41720_() instanceof ArmorItem armor) {
            // The three armor values are packed by decreasing weight. Armor values 5, 2.0 and 0.1
            // give 5,000,000 + 20,000 + 100 = 5,020,100, so the first value dominates unless a
            // lower term grows past the spacing.
            return armor.m_40404_() * 1_000_000L
                    + Math.round(armor.m_40405_() * 10_000.0F)
                    + Math.round(armor.m_40401_().m_6649_() * 1_000.0F);
        }
        if (stack.m_41720_() instanceof TieredWeapon || stack.m_41720_() instanceof SwordItem) {
            return scaledAttribute(stack, EquipmentSlot.MAINHAND,
                    Attributes.f_22281_);
        }
        // Accessories and treasures have no stat here, so base value serves as their primary stat.
        return NpcFavorabilityEconomy.baseUnitValue(stack);
    }

    private static long secondaryStat(ItemStack stack) {
        if (stack.m_41720_() instanceof TieredWeapon weapon) {
            long attackSpeed = scaledAttribute(stack, EquipmentSlot.MAINHAND,
                    Attributes.f_22283_);
            // Spell bonus outranks qi cost reduction, which outranks the scaled attribute. Vanilla
            // swords always score 0 at this stage.
            return weapon.spellBonusPct() * 1_000_000L
                    + weapon.spellQiCostReductionPct() * 10_000L
                    + attackSpeed;
        }
        return 0L;
    }

    private static long scaledAttribute(ItemStack stack, EquipmentSlot slot,
                                        Attribute attribute) {
        double total = 0.0D;
        // Adds the raw amounts of every modifier for the attribute in that slot, then scales by
        // 10,000. A total of 6.5 becomes 65,000, which keeps four decimal places in a long.
        for (AttributeModifier modifier : stack.m_41638_(slot).get(attribute)) {
            total += modifier.m_22218_();
        }
        return Math.round(total * 10_000.0D);
    }

    private static int enchantmentScore(ItemStack stack) {
        int score = 0;
        for (Map.Entry<Enchantment, Integer> entry
                : EnchantmentHelper.m_44831_(stack).entrySet()) {
            // Enchantments for which this check is true add nothing to the score; every other
            // enchantment adds its level, with negative levels counted as zero.
            if (entry.getKey().m_6589_()) {
                continue;
            }
            score = Math.min(Integer.MAX_VALUE,
                    score + Math.max(0, entry.getValue()));
        }
        return score;
    }

    private static int durabilityScore(ItemStack stack) {
        // Items that do not take damage score the maximum, so they beat any damageable item at
        // this stage.
        if (!stack.m_41763_()) {
            return Integer.MAX_VALUE;
        }
        // The floor of 1 keeps the division safe for a zero maximum. Example: a maximum of 250
        // with 50 damage gives 200 × 1,000,000 / 250 = 800,000.
        int maximum = Math.max(1, stack.m_41776_());
        int remaining = Math.max(0, maximum - stack.m_41773_());
        return (int) Math.min(1_000_000L, remaining * 1_000_000L / maximum);
    }

    private static int tierRank(@Nullable ItemTier tier) {
        return tier == null ? -1 : tier.ordinal();
    }

    private static double boundedChance(double value) {
        // NaN and infinite values become 0 rather than clamping to a bound. Finite values are
        // clamped, so 1.3 becomes 1.0 and −0.2 becomes 0.0.
        if (!Double.isFinite(value)) {
            return 0.0D;
        }
        return Math.max(0.0D, Math.min(1.0D, value));
    }

    private static List<ItemTier> immutableNullableList(List<ItemTier> source, int size) {
        if (source == null || source.size() != size) {
            throw new IllegalArgumentException("slot count");
        }
        // The list is copied into an ArrayList before wrapping, because slot entries may be null
        // and the list must stay independent of the caller's list.
        return Collections.unmodifiableList(new ArrayList<>(source));
    }

    /**
     * Three xor-shift-multiply rounds spread the combined seed bits across the whole word before
     * they seed the random.
     */
    private static long mix64(long value) {
        value = (value ^ (value >>> 30)) * -4658895280553007687L;
        value = (value ^ (value >>> 27)) * -7723592293110705685L;
        return value ^ (value >>> 31);
    }
}
