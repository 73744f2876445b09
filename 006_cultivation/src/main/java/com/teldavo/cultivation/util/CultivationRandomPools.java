/*
 * Builds the candidate pools and random rolls used to fill loot chests and equip NPCs. It covers
 * tier-filtered technique and spell books, weapons, armor, treasures, accessories, storage bags
 * and pills, plus tables that map each realm to item and pill tiers. Most pool methods rescan the
 * Forge item registry or the ModItems ordered book lists on every call and build a new list.
 * Artifact pools also require ArtifactUpgradeRegistry to agree with the item's own declared tier.
 * Roll methods either pick uniformly through randomFrom or walk cumulative weights: chest tiers
 * use fixed weights summing to 100, and refining materials use weight lists whose five entries
 * line up by index with refiningMaterialItems. The class keeps no mutable state, and its profile
 * constants are records validated when the class loads.
 */
package com.teldavo.cultivation.util;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.alchemy.PillTier;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.beast.TaotieArts;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.refining.ArtifactUpgradeRegistry;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.item.CorpseBagItem;
import com.teldavo.cultivation.item.DaoistBellItem;
import com.teldavo.cultivation.item.JiangshiCoffinItem;
import com.teldavo.cultivation.item.PalmAbodeItem;
import com.teldavo.cultivation.item.PillItem;
import com.teldavo.cultivation.item.RealmTokenItem;
import com.teldavo.cultivation.item.SecretCompassItem;
import com.teldavo.cultivation.item.armor.SetArmorItem;
import com.teldavo.cultivation.item.equipment.AccessoryEquipment;
import com.teldavo.cultivation.item.equipment.ActiveTreasureEquipment;
import com.teldavo.cultivation.item.equipment.DongXuLingJianItem;
import com.teldavo.cultivation.item.equipment.TongxinKnotItem;
import com.teldavo.cultivation.item.equipment.TreasureEquipment;
import com.teldavo.cultivation.item.weapon.TieredWeapon;
import com.teldavo.cultivation.registry.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.SwordItem;
import net.minecraftforge.registries.ForgeRegistries;

public final class CultivationRandomPools {
    /**
     * Chest refining-material rolls pass an 8% gate, then draw a count of 1 to 3, then pick a
     * material by these five weights, which sum to 100 and are indexed in refiningMaterialItems
     * order.
     */
    private static final int CHEST_REFINING_MATERIAL_CHANCE_PERCENT = 8;
    private static final int CHEST_REFINING_MATERIAL_MIN_COUNT = 1;
    private static final int CHEST_REFINING_MATERIAL_MAX_COUNT = 3;
    private static final List<Integer> CHEST_REFINING_MATERIAL_WEIGHTS = List.of(35, 25, 20, 12, 8);
    /**
     * Per-realm NPC profiles hold a chance percent, a min and max count, and five material
     * weights; the record constructor checks each one during class initialization, so a malformed
     * table fails at load. Mortal and Qi Refining give the last two materials zero weight, so
     * those two never roll there.
     */
    private static final NpcRefiningMaterialProfile MORTAL_REFINING_MATERIAL_PROFILE =
            new NpcRefiningMaterialProfile(3, 1, 1, List.of(50, 25, 25, 0, 0));
    private static final NpcRefiningMaterialProfile QI_REFINING_MATERIAL_PROFILE =
            new NpcRefiningMaterialProfile(5, 1, 2, List.of(50, 25, 25, 0, 0));
    private static final NpcRefiningMaterialProfile FOUNDATION_REFINING_MATERIAL_PROFILE =
            new NpcRefiningMaterialProfile(8, 1, 2, List.of(40, 20, 20, 20, 0));
    private static final NpcRefiningMaterialProfile GOLDEN_CORE_REFINING_MATERIAL_PROFILE =
            new NpcRefiningMaterialProfile(11, 1, 3, List.of(35, 18, 18, 17, 12));
    private static final NpcRefiningMaterialProfile NASCENT_REFINING_MATERIAL_PROFILE =
            new NpcRefiningMaterialProfile(14, 2, 4, List.of(28, 17, 17, 20, 18));
    private static final NpcRefiningMaterialProfile VOID_REFINING_MATERIAL_PROFILE =
            new NpcRefiningMaterialProfile(17, 3, 5, List.of(22, 14, 14, 25, 25));
    private static final NpcRefiningMaterialProfile MAHAYANA_REFINING_MATERIAL_PROFILE =
            new NpcRefiningMaterialProfile(19, 4, 6, List.of(18, 12, 12, 29, 29));
    /**
     * For example, the immortal profile has a 20% chance, 5 to 8 items, and 32 weight on each of
     * the last two materials.
     */
    private static final NpcRefiningMaterialProfile IMMORTAL_REFINING_MATERIAL_PROFILE =
            new NpcRefiningMaterialProfile(20, 5, 8, List.of(16, 10, 10, 32, 32));

    /**
     * Static-only holder; it cannot be instantiated.
     */
    private CultivationRandomPools() {}

    /**
     * Uses HUMAN with no bloodline, so whether beast Dao techniques appear depends on
     * HUMAN.hasBeastBloodline().
     */
    public static List<Technique> techniquesForTier(ItemTier tier) {
        return techniquesForTier(tier, Race.HUMAN, null);
    }

    /** Races without a beast bloodline never get beast Dao techniques. */
    public static List<Technique> techniquesForTier(ItemTier tier, Race race) {
        return techniquesForTier(tier, race, null);
    }

    /** Lineage arts are only included for the matching bloodline. */
    public static List<Technique> techniquesForTier(
            ItemTier tier, Race race, BeastLineage bloodline) {
        // A null race counts as not demon-blooded.
        final boolean demonBlooded = race != null && race.hasBeastBloodline();
        final List<Technique> result = new ArrayList<>();
        for (final Technique technique : ModItems.orderedTechniqueBookTechniques()) {
            if (technique == Technique.FRAGMENT
                    || (technique.isBeastDao() && !demonBlooded)) continue;
            // A lineage art passes only if its lineageTag() equals the bloodline exactly, so with
            // a null bloodline only lineage arts whose tag is also null get through.
            if (technique.isLineageArt() && technique.lineageTag() != bloodline) continue;
            // Grade rank is compared with the tier ordinal, so grade ranks must follow ItemTier
            // order; a null tier throws here once any technique reaches this check.
            if (technique.grade().rank() != tier.ordinal()) continue;
            result.add(technique);
        }
        return result;
    }

    /**
     * Scans every Spell constant rather than only spells that have books, matching spell.tier()
     * exactly.
     */
    public static List<Spell> npcLearnableSpellsForTier(ItemTier tier) {
        List<Spell> result = new ArrayList<>();
        for (Spell spell : Spell.values()) {
            if (spell.tier() == tier && isRandomNpcSpellCandidate(spell)) {
                result.add(spell);
            }
        }
        return result;
    }

    /** Technique books of the given grade; beast Dao techniques are excluded. */
    public static List<Item> techniqueBookItemsForTier(ItemTier tier) {
        List<Item> result = new ArrayList<>();
        for (Technique technique : ModItems.orderedTechniqueBookTechniques()) {
            // A null tier throws on ordinal(); ranks are compared with tier ordinals as in
            // techniquesForTier.
            if (technique.grade().rank() != tier.ordinal() || technique.isBeastDao()) continue;
            // Techniques without a registered book item are skipped rather than added as null.
            Item item = ModItems.techniqueBookItem(technique);
            if (item != null) result.add(item);
        }
        return result;
    }

    /** Beast Dao manuals of exactly the given tier. */
    public static List<Item> beastManualItemsForTier(ItemTier tier) {
        List<Item> result = new ArrayList<>();
        if (tier == null) return result;
        for (Technique technique : ModItems.orderedTechniqueBookTechniques()) {
            // Compares technique.tier() directly, not the grade rank that
            // techniqueBookItemsForTier uses.
            if (technique.isBeastDao() && technique.tier() == tier) {
                Item item = ModItems.techniqueBookItem(technique);
                if (item != null) result.add(item);
            }
        }
        return result;
    }

    /** NPCs prefer their own arts but deterministically fall back to universal manuals. */
    public static List<Item> npcBeastManualItemsForTier(
            ItemTier tier, BeastLineage bloodline) {
        final List<Item> lineage = new ArrayList<>();
        final List<Item> generic = new ArrayList<>();
        // Returns the empty generic list before scanning when the tier is null.
        if (tier == null) return generic;
        for (final Technique technique : ModItems.orderedTechniqueBookTechniques()) {
            if (!technique.isBeastDao() || technique.tier() != tier) continue;
            final Item item = ModItems.techniqueBookItem(technique);
            if (item == null) continue;
            // Non-lineage manuals go to the generic pool. Lineage arts of another bloodline, or
            // every lineage art when the bloodline is null, are dropped from both pools.
            if (!technique.isLineageArt()) {
                generic.add(item);
            } else if (bloodline != null && technique.lineageTag() == bloodline) {
                lineage.add(item);
            }
        }
        // Any matching lineage manual replaces the generic pool entirely; one matching lineage
        // book gives a one-element list even if many generic books exist.
        return lineage.isEmpty() ? generic : lineage;
    }

    /** The tier-matched spell book pool for demon-blooded bearers; Taotie arts are excluded. */
    public static List<Item> demonBloodSpellBookItemsForTier(ItemTier tier) {
        final List<Item> result = new ArrayList<>();
        if (tier == null) return result;
        for (final Spell spell : ModItems.orderedSpellBookSpells()) {
            // Filters on spell.tier(), not grade rank; Taotie arts are left out even when they
            // pass the demon-blood check.
            if (spell.tier() != tier
                    || !isNaturalDemonBloodBookSpell(spell)
                    || TaotieArts.isArt(spell)) {
                continue;
            }
            final Item item = ModItems.spellBookItem(spell);
            if (item != null) result.add(item);
        }
        return result;
    }

    /** Demon blood spells other than the transformation and realm-granted spells can drop as books. */
    public static boolean isNaturalDemonBloodBookSpell(Spell spell) {
        // A null spell gives false instead of throwing.
        return spell != null
                && spell.isDemonBloodSpell()
                && spell != Spell.DEMON_TRANSFORMATION
                && !isRealmAutomaticSpell(spell);
    }

    public static List<Item> spellBookItemsForTier(ItemTier tier) {
        List<Item> result = new ArrayList<>();
        for (Spell spell : ModItems.orderedSpellBookSpells()) {
            // Grade rank is checked against the tier ordinal, so a null tier throws. All demon
            // blood spells are left out here because demonBloodSpellBookItemsForTier serves them.
            if (spell.grade().rank() != tier.ordinal()
                    || spell.isMengPoArt()
                    || spell.isMaidExclusive()
                    || isRealmAutomaticSpell(spell)
                    || spell.isDemonBloodSpell()) continue;
            Item item = ModItems.spellBookItem(spell);
            if (item != null) result.add(item);
        }
        return result;
    }

    public static List<Item> weaponsForTier(ItemTier tier) {
        List<Item> result = new ArrayList<>();
        if (tier == null) return result;
        // List order follows the registry's value iteration, so it depends on registration order.
        for (Item item : ForgeRegistries.ITEMS.getValues()) {
            // The item's own tier and its ArtifactUpgradeRegistry tier must both equal the
            // requested tier.
            if (item instanceof TieredWeapon weapon && hasExactArtifactTier(item, weapon.tier(), tier)) {
                result.add(item);
            }
        }
        return result;
    }

    public static List<Item> swordWeaponsForTier(ItemTier tier) {
        List<Item> result = new ArrayList<>();
        // Filters the already tier-checked list, so the registry agreement rule carries over.
        for (Item item : weaponsForTier(tier)) {
            if (item instanceof TieredWeapon weapon && weapon.isSwordWeapon()) {
                result.add(item);
            }
        }
        return result;
    }

    public static List<Item> nonSwordWeaponsForTier(ItemTier tier) {
        List<Item> result = new ArrayList<>();
        for (Item item : weaponsForTier(tier)) {
            // An item is left out if it reports isSwordWeapon or extends SwordItem; a SwordItem
            // subclass whose isSwordWeapon is false lands in neither this pool nor the sword pool.
            if (item instanceof TieredWeapon weapon
                    && !weapon.isSwordWeapon()
                    && !(item instanceof SwordItem)) {
                result.add(item);
            }
        }
        return result;
    }

    public static List<Item> treasureItemsForTier(ItemTier tier) {
        List<Item> result = new ArrayList<>();
        if (tier == null) return result;
        for (Item item : ForgeRegistries.ITEMS.getValues()) {
            // These kinds are skipped even if they also implement TreasureEquipment, which keeps
            // them out of the treasure pool.
            if (item instanceof TieredWeapon || item instanceof SetArmorItem
                    || item instanceof AccessoryEquipment
                    || item instanceof DongXuLingJianItem) {
                continue;
            }
            if (item instanceof TreasureEquipment treasure
                    && hasExactArtifactTier(item, treasure.equipmentTier(), tier)) {
                result.add(item);
            }
        }
        return result;
    }

    public static List<Item> armorItemsForTier(ItemTier tier) {
        List<Item> result = new ArrayList<>();
        if (tier == null) return result;
        for (Item item : ForgeRegistries.ITEMS.getValues()) {
            if (item instanceof SetArmorItem armor
                    && hasExactArtifactTier(item, armor.equipmentTier(), tier)) {
                result.add(item);
            }
        }
        return result;
    }

    public static List<Item> accessoryItemsForTier(ItemTier tier) {
        List<Item> result = new ArrayList<>();
        if (tier == null) return result;
        for (Item item : ForgeRegistries.ITEMS.getValues()) {
            // Weapons that also implement AccessoryEquipment are skipped.
            if (item instanceof TieredWeapon) continue;
            if (item instanceof AccessoryEquipment accessory
                    && hasExactArtifactTier(item, accessory.equipmentTier(), tier)) {
                result.add(item);
            }
        }
        return result;
    }

    /** The single storage bag of the given tier, or an empty list. */
    public static List<Item> storageBagItemsForTier(ItemTier tier) {
        // Delegates to storageBagItemForTier so the tier switch lives in one place.
        Item item = storageBagItemForTier(tier);
        return item == null ? List.of() : List.of(item);
    }

    /** Accessories at or below the given tier. */
    public static List<Item> accessoryItemsUpToTier(ItemTier maximumTier) {
        List<Item> result = new ArrayList<>();
        if (maximumTier == null) return result;
        for (Item item : ForgeRegistries.ITEMS.getValues()) {
            // Only the declared tier is checked, with no ArtifactUpgradeRegistry agreement; a
            // maximum of HIGH keeps LOW, MID and HIGH accessories.
            if (item instanceof AccessoryEquipment accessory
                    && accessory.equipmentTier().ordinal() <= maximumTier.ordinal()) {
                result.add(item);
            }
        }
        return result;
    }

    public static List<Item> activeTreasureItemsUpToTier(ItemTier maximumTier) {
        List<Item> result = new ArrayList<>();
        if (maximumTier == null) return result;
        for (Item item : ForgeRegistries.ITEMS.getValues()) {
            // Uses the same inclusive ordinal cap and declared-tier-only check as
            // accessoryItemsUpToTier.
            if (item instanceof ActiveTreasureEquipment treasure
                    && treasure.equipmentTier().ordinal() <= maximumTier.ordinal()) {
                result.add(item);
            }
        }
        return result;
    }

    public static Item storageBagItemForTier(ItemTier tier) {
        if (tier == null) return null;
        // The switch is exhaustive over the five ItemTier constants, so any new constant needs a
        // case here.
        return switch (tier) {
            case LOW -> ModItems.STORAGE_BAG_LOW.get();
            case MID -> ModItems.STORAGE_BAG_MID.get();
            case HIGH -> ModItems.STORAGE_BAG_HIGH.get();
            case SUPREME -> ModItems.STORAGE_BAG_SUPREME.get();
            case IMMORTAL -> ModItems.STORAGE_BAG_IMMORTAL.get();
        };
    }

    public static Optional<Item> randomSwordForRealm(Realm realm, RandomSource random) {
        // A null realm throws from the switch in weaponTierForRealm, whereas
        // randomNonSwordWeaponForRealm returns empty.
        List<Item> candidates = swordWeaponsForTier(weaponTierForRealm(realm));
        // Only a LOW tier with no swords falls back to the two vanilla items; higher tiers with no
        // swords give an empty result.
        if (candidates.isEmpty() && weaponTierForRealm(realm) == ItemTier.LOW) {
            candidates = List.of(Items.f_42420_, Items.f_42425_);
        }
        return randomFrom(candidates, random);
    }

    public static Optional<Item> randomNonSwordWeaponForRealm(Realm realm, RandomSource random) {
        if (realm == null || random == null) return Optional.empty();
        return randomFrom(nonSwordWeaponsForTier(weaponTierForRealm(realm)), random);
    }

    public static List<Item> pillsForTier(PillTier tier) {
        List<Item> result = new ArrayList<>();
        for (Item item : ForgeRegistries.ITEMS.getValues()) {
            // Uses exact equality, so a null tier matches pills whose tier() is null.
            if (item instanceof PillItem pill && pill.tier() == tier) {
                result.add(item);
            }
        }
        return result;
    }

    public static Optional<Item> randomPillForTier(PillTier tier, RandomSource random) {
        // The random source is used only when the pool is non-empty.
        return randomFrom(pillsForTier(tier), random);
    }

    public static PillTier[] pillTiersForRealm(Realm realm) {
        // Arrays may repeat a tier; Nascent Soul gives MID, MID, HIGH, and Mortal gives an empty
        // array. A null realm throws from the switch.
        return switch (realm) {
            case MORTAL -> new PillTier[0];
            case QI_REFINING -> new PillTier[]{PillTier.LOW};
            case FOUNDATION_BUILDING, GOLDEN_CORE -> new PillTier[]{PillTier.LOW, PillTier.MID};
            case NASCENT_SOUL, SOUL_FORMATION -> new PillTier[]{PillTier.MID, PillTier.MID, PillTier.HIGH};
            case VOID_REFINING, BODY_INTEGRATION -> new PillTier[]{PillTier.HIGH, PillTier.HIGH, PillTier.SUPREME};
            case MAHAYANA, TRIBULATION_TRANSCENDENCE -> new PillTier[]{PillTier.SUPREME, PillTier.SUPREME, PillTier.SUPREME};
            case TRUE_IMMORTAL, EARTH_IMMORTAL, CELESTIAL_IMMORTAL, PERFECTED_IMMORTAL, MYSTIC_IMMORTAL,
                    GOLDEN_IMMORTAL, TAIYI_GOLDEN_IMMORTAL, DALUO_GOLDEN_IMMORTAL, QUASI_SAINT,
                    HUNYUAN_GOLDEN_IMMORTAL, SAINT, HUNYUAN_DALUO_GOLDEN_IMMORTAL, DAO_ANCESTOR,
                    HUNYUAN_WUJI_DALUO_GOLDEN_IMMORTAL, GREAT_DAO_SAINT, LOOSE_IMMORTAL -> new PillTier[]{PillTier.SUPREME, PillTier.SUPREME, PillTier.IMMORTAL};
        };
    }

    public static ItemTier techniqueTierForRealm(Realm realm) {
        // Realms map in groups of two or three to the five ItemTiers, and every immortal-rank
        // realm reaches IMMORTAL.
        return switch (realm) {
            case MORTAL, QI_REFINING, FOUNDATION_BUILDING -> ItemTier.LOW;
            case GOLDEN_CORE, NASCENT_SOUL -> ItemTier.MID;
            case SOUL_FORMATION, VOID_REFINING -> ItemTier.HIGH;
            case BODY_INTEGRATION, MAHAYANA, TRIBULATION_TRANSCENDENCE -> ItemTier.SUPREME;
            case TRUE_IMMORTAL, EARTH_IMMORTAL, CELESTIAL_IMMORTAL, PERFECTED_IMMORTAL, MYSTIC_IMMORTAL,
                    GOLDEN_IMMORTAL, TAIYI_GOLDEN_IMMORTAL, DALUO_GOLDEN_IMMORTAL, QUASI_SAINT,
                    HUNYUAN_GOLDEN_IMMORTAL, SAINT, HUNYUAN_DALUO_GOLDEN_IMMORTAL, DAO_ANCESTOR,
                    HUNYUAN_WUJI_DALUO_GOLDEN_IMMORTAL, GREAT_DAO_SAINT, LOOSE_IMMORTAL -> ItemTier.IMMORTAL;
        };
    }

    public static ItemTier spellTierForRealm(Realm realm) {
        // Uses the same bands as techniqueTierForRealm, except that spells stop at SUPREME even
        // for immortal realms.
        return switch (realm) {
            case MORTAL, QI_REFINING, FOUNDATION_BUILDING -> ItemTier.LOW;
            case GOLDEN_CORE, NASCENT_SOUL -> ItemTier.MID;
            case SOUL_FORMATION, VOID_REFINING -> ItemTier.HIGH;
            case BODY_INTEGRATION, MAHAYANA, TRIBULATION_TRANSCENDENCE, TRUE_IMMORTAL, EARTH_IMMORTAL,
                    CELESTIAL_IMMORTAL, PERFECTED_IMMORTAL, MYSTIC_IMMORTAL, GOLDEN_IMMORTAL,
                    TAIYI_GOLDEN_IMMORTAL, DALUO_GOLDEN_IMMORTAL, QUASI_SAINT, HUNYUAN_GOLDEN_IMMORTAL,
                    SAINT, HUNYUAN_DALUO_GOLDEN_IMMORTAL, DAO_ANCESTOR, HUNYUAN_WUJI_DALUO_GOLDEN_IMMORTAL,
                    GREAT_DAO_SAINT, LOOSE_IMMORTAL -> ItemTier.SUPREME;
        };
    }

    public static ItemTier weaponTierForRealm(Realm realm) {
        // Uses the same bands as techniqueTierForRealm; sword and non-sword weapon pools both take
        // their tier from here.
        return switch (realm) {
            case MORTAL, QI_REFINING, FOUNDATION_BUILDING -> ItemTier.LOW;
            case GOLDEN_CORE, NASCENT_SOUL -> ItemTier.MID;
            case SOUL_FORMATION, VOID_REFINING -> ItemTier.HIGH;
            case BODY_INTEGRATION, MAHAYANA, TRIBULATION_TRANSCENDENCE -> ItemTier.SUPREME;
            case TRUE_IMMORTAL, EARTH_IMMORTAL, CELESTIAL_IMMORTAL, PERFECTED_IMMORTAL, MYSTIC_IMMORTAL,
                    GOLDEN_IMMORTAL, TAIYI_GOLDEN_IMMORTAL, DALUO_GOLDEN_IMMORTAL, QUASI_SAINT,
                    HUNYUAN_GOLDEN_IMMORTAL, SAINT, HUNYUAN_DALUO_GOLDEN_IMMORTAL, DAO_ANCESTOR,
                    HUNYUAN_WUJI_DALUO_GOLDEN_IMMORTAL, GREAT_DAO_SAINT, LOOSE_IMMORTAL -> ItemTier.IMMORTAL;
        };
    }

    /** Fixed chest loot weights per tier, independent of realm; they total 100. */
    public static int chestLootTierWeight(ItemTier tier) {
        // Must stay exhaustive and sum to 100, or randomChestLootTier can reach its exception.
        return switch (tier) {
            case LOW -> 50;
            case MID -> 30;
            case HIGH -> 14;
            case SUPREME -> 5;
            case IMMORTAL -> 1;
        };
    }

    public static int chestLootTierWeight(PillTier tier) {
        // Maps by constant name, so every PillTier name must also exist in ItemTier, or valueOf
        // throws IllegalArgumentException.
        return chestLootTierWeight(ItemTier.valueOf(tier.name()));
    }

    public static ItemTier randomChestLootTier(RandomSource random) {
        if (random == null) throw new IllegalArgumentException("random");
        // Walks the tiers in declaration order. A roll of 85 gives 85-50=35, then 35-30=5, then
        // 5-14=-9, so the result is HIGH; rolls 0 to 49 give LOW.
        int roll = random.m_188503_(100);
        for (ItemTier tier : ItemTier.values()) {
            roll -= chestLootTierWeight(tier);
            if (roll < 0) return tier;
        }
        // Reached only when the weights sum to less than the roll bound.
        throw new IllegalStateException("chest loot tier weights must total 100");
    }

    public static PillTier randomChestPillTier(RandomSource random) {
        // Uses the same name-based conversion as the PillTier weight overload, so it throws the
        // same way.
        return PillTier.valueOf(randomChestLootTier(random).name());
    }

    public static List<Item> refiningMaterialItems() {
        // This order is the index order that every material weight list relies on.
        return List.of(
                ModItems.REFINED_IRON.get(),
                ModItems.RED_COPPER.get(),
                ModItems.REFINED_GOLD.get(),
                ModItems.XUAN_IRON.get(),
                ModItems.COLD_IRON.get()
        );
    }

    public static boolean isRefiningMaterial(Item item) {
        // Compares registry keys with each material's registered id rather than comparing item
        // instances.
        return item != null && item != Items.f_41852_ && (ModItems.REFINED_IRON.getId().equals(ForgeRegistries.ITEMS.getKey(item))
                || ModItems.RED_COPPER.getId().equals(ForgeRegistries.ITEMS.getKey(item))
                || ModItems.REFINED_GOLD.getId().equals(ForgeRegistries.ITEMS.getKey(item))
                || ModItems.XUAN_IRON.getId().equals(ForgeRegistries.ITEMS.getKey(item))
                || ModItems.COLD_IRON.getId().equals(ForgeRegistries.ITEMS.getKey(item)));
    }

    public static boolean isRefiningMaterial(ItemStack stack) {
        // A null stack gives false.
        return stack != null && !stack.m_41619_() && isRefiningMaterial(stack.m_41720_());
    }

    public static int chestRefiningMaterialChancePercent() {
        return CHEST_REFINING_MATERIAL_CHANCE_PERCENT;
    }

    public static int chestRefiningMaterialMinCount() {
        return CHEST_REFINING_MATERIAL_MIN_COUNT;
    }

    public static int chestRefiningMaterialMaxCount() {
        return CHEST_REFINING_MATERIAL_MAX_COUNT;
    }

    public static List<Integer> chestRefiningMaterialWeights() {
        // Returns the immutable constant list itself.
        return CHEST_REFINING_MATERIAL_WEIGHTS;
    }

    public static ItemStack rollChestRefiningMaterial(RandomSource random) {
        // A null random gives the constant stack. Only rolls 0 to 7 pass the gate, and three draws
        // then follow in a fixed order: gate, count, material.
        if (random == null || random.m_188503_(100) >= CHEST_REFINING_MATERIAL_CHANCE_PERCENT) {
            return ItemStack.f_41583_;
        }
        int count = randomBetween(random, CHEST_REFINING_MATERIAL_MIN_COUNT, CHEST_REFINING_MATERIAL_MAX_COUNT);
        return rollRefiningMaterial(random, CHEST_REFINING_MATERIAL_WEIGHTS, count);
    }

    public static NpcRefiningMaterialProfile npcRefiningMaterialProfile(Realm realm) {
        // A null realm throws from this switch; rollNpcRefiningMaterial guards against null before
        // calling it.
        return switch (realm) {
            case MORTAL -> MORTAL_REFINING_MATERIAL_PROFILE;
            case QI_REFINING -> QI_REFINING_MATERIAL_PROFILE;
            case FOUNDATION_BUILDING -> FOUNDATION_REFINING_MATERIAL_PROFILE;
            case GOLDEN_CORE -> GOLDEN_CORE_REFINING_MATERIAL_PROFILE;
            // Some adjacent realms share a profile, such as Nascent Soul and Soul Formation.
            case NASCENT_SOUL, SOUL_FORMATION -> NASCENT_REFINING_MATERIAL_PROFILE;
            case VOID_REFINING, BODY_INTEGRATION -> VOID_REFINING_MATERIAL_PROFILE;
            case MAHAYANA, TRIBULATION_TRANSCENDENCE -> MAHAYANA_REFINING_MATERIAL_PROFILE;
            case TRUE_IMMORTAL, EARTH_IMMORTAL, CELESTIAL_IMMORTAL, PERFECTED_IMMORTAL, MYSTIC_IMMORTAL,
                    GOLDEN_IMMORTAL, TAIYI_GOLDEN_IMMORTAL, DALUO_GOLDEN_IMMORTAL, QUASI_SAINT,
                    HUNYUAN_GOLDEN_IMMORTAL, SAINT, HUNYUAN_DALUO_GOLDEN_IMMORTAL, DAO_ANCESTOR,
                    HUNYUAN_WUJI_DALUO_GOLDEN_IMMORTAL, GREAT_DAO_SAINT, LOOSE_IMMORTAL -> IMMORTAL_REFINING_MATERIAL_PROFILE;
        };
    }

    public static int npcRefiningMaterialChancePercent(Realm realm) {
        // Each accessor looks up the profile again through the switch.
        return npcRefiningMaterialProfile(realm).chancePercent();
    }

    public static int npcRefiningMaterialMinCount(Realm realm) {
        return npcRefiningMaterialProfile(realm).minCount();
    }

    public static int npcRefiningMaterialMaxCount(Realm realm) {
        return npcRefiningMaterialProfile(realm).maxCount();
    }

    public static List<Integer> npcRefiningMaterialWeights(Realm realm) {
        return npcRefiningMaterialProfile(realm).materialWeights();
    }

    public static ItemStack rollNpcRefiningMaterial(Realm realm, RandomSource random) {
        if (realm == null || random == null) {
            return ItemStack.f_41583_;
        }
        NpcRefiningMaterialProfile profile = npcRefiningMaterialProfile(realm);
        // For Golden Core, only rolls 0 to 10 pass its 11% chance.
        if (random.m_188503_(100) >= profile.chancePercent()) {
            return ItemStack.f_41583_;
        }
        // For Golden Core, min 1 and max 3 give 1 plus a roll bounded by 3, so the count is 1, 2
        // or 3.
        int count = randomBetween(random, profile.minCount(), profile.maxCount());
        return rollRefiningMaterial(random, profile.materialWeights(), count);
    }

    public static boolean isRandomNpcSpellCandidate(Spell spell) {
        // IMMORTAL_INCANTATION and realm-automatic spells are left out before asking
        // NpcSpellCaster.
        return spell != null
                && spell != Spell.IMMORTAL_INCANTATION
                && !isRealmAutomaticSpell(spell)
                && NpcSpellCaster.isRandomlyKnowableByNpc(spell);
    }

    public static boolean isRealmAutomaticSpell(Spell spell) {
        // JIANGSHI_UNSHACKLE is treated as realm-automatic along with every spell that
        // Spell.isRealmSpell accepts.
        return spell == Spell.JIANGSHI_UNSHACKLE || Spell.isRealmSpell(spell);
    }

    public static boolean isForbiddenNaturalLootStack(ItemStack stack) {
        // A null stack gives false; otherwise the check uses the stack's item.
        return stack != null && !stack.m_41619_() && isForbiddenNaturalLootItem(stack.m_41720_());
    }

    public static boolean isForbiddenNaturalLootItem(Item item) {
        // These instanceof checks come before the null check, which still works because instanceof
        // is false for null.
        if (item instanceof SecretCompassItem) return true;
        if (item instanceof PalmAbodeItem) return true;
        // Null and Items.f_41852_ are never forbidden.
        if (item == null || item == Items.f_41852_) return false;
        if (item instanceof DaoistBellItem
                || item instanceof CorpseBagItem
                || item instanceof JiangshiCoffinItem) return true;
        if (item instanceof TongxinKnotItem) return true;
        if (item instanceof SpawnEggItem) return true;
        if (item instanceof RealmTokenItem) return true;
        // The last checks compare identity with three specific registered items.
        return item == ModItems.ORIGIN_RECONFIGURATION_TOKEN.get()
                || item == ModItems.REINCARNATION_FATE_PLATE.get()
                || item == ModItems.HONGMENG_PURPLE_QI.get();
    }

    private static <T> Optional<T> randomFrom(List<T> candidates, RandomSource random) {
        // An empty list returns without drawing, so the random source is not advanced.
        if (candidates.isEmpty()) return Optional.empty();
        return Optional.of(candidates.get(random.m_188503_(candidates.size())));
    }

    private static ItemStack rollRefiningMaterial(RandomSource random, List<Integer> weights, int count) {
        int totalWeight = 0;
        // Negative weights count as zero, both in this total and in the subtraction below.
        for (int weight : weights) totalWeight += Math.max(0, weight);
        // An all-zero list yields the constant stack without drawing.
        if (totalWeight <= 0) return ItemStack.f_41583_;
        int roll = random.m_188503_(totalWeight);
        List<Item> materials = refiningMaterialItems();
        for (int i = 0; i < weights.size(); i++) {
            roll -= Math.max(0, weights.get(i));
            // With weights 50,25,25,0,0 and a roll of 60: 60-50=10, then 10-25<0, so index 1 gives
            // a RED_COPPER stack of the given count. Zero-weight entries never match, and a weight
            // list longer than five would throw at materials.get once the walk reaches index five.
            if (roll < 0) return new ItemStack(materials.get(i), count);
        }
        // Reached only if the roll is not below the summed weights.
        return ItemStack.f_41583_;
    }

    private static int randomBetween(RandomSource random, int min, int max) {
        // Both ends are inclusive: min 2 and max 4 give 2 plus a roll bounded by 3, so 2, 3 or 4.
        return min + random.m_188503_(max - min + 1);
    }

    private static boolean hasExactArtifactTier(Item item, ItemTier declaredTier, ItemTier expectedTier) {
        // A null registry tier excludes the item, so items unknown to ArtifactUpgradeRegistry
        // never enter these pools.
        ItemTier authoritativeTier = ArtifactUpgradeRegistry.tierOf(item);
        return authoritativeTier != null
                && authoritativeTier == expectedTier
                && declaredTier == authoritativeTier;
    }

    /**
     * Immutable, validated drop settings; instances come only from the realm constants above.
     */
    public record NpcRefiningMaterialProfile(int chancePercent, int minCount, int maxCount, List<Integer> materialWeights) {
        public NpcRefiningMaterialProfile {
            if (chancePercent < 0 || chancePercent > 100) {
                throw new IllegalArgumentException("refining material chance");
            }
            if (minCount <= 0 || maxCount < minCount) {
                throw new IllegalArgumentException("refining material count range");
            }
            // Copies first so the checks run on a list the caller cannot change afterward;
            // List.copyOf also throws on null elements.
            materialWeights = List.copyOf(materialWeights);
            int totalWeight = materialWeights.stream().mapToInt(Integer::intValue).sum();
            // Exactly five weights are required so each one lines up with an entry in
            // refiningMaterialItems.
            if (materialWeights.size() != 5
                    || materialWeights.stream().anyMatch(weight -> weight < 0)
                    || totalWeight != 100) {
                throw new IllegalArgumentException("refining material weights");
            }
        }
    }
}
