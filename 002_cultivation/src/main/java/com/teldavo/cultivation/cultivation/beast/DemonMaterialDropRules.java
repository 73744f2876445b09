/*
 * Decides which items count as demon materials, whether a living entity is a hunt target for a
 * requested material, and what a slain beast drops. An entity qualifies as a source only outside
 * the DIFU and INNER_WORLD dimensions and when its beast capability gives a realm other than
 * MORTAL. A roll adds the matching demon core outright. It then tries bone, armor shard and, for
 * death rewards, high spirit stone, drawing from one random in a fixed order. Persistent-data
 * flags record that drops were committed and hold old elite markers that can be cleared.
 */
package com.teldavo.cultivation.cultivation.beast;

import com.teldavo.cultivation.cultivation.equipment.EquipmentTierScaling;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.registry.ModDimensions;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.registries.RegistryObject;

/**
 * Helpers for demon material drops and hunt target checks.
 */
public final class DemonMaterialDropRules {
    /**
     * spiritSeizingCausedDrop is true when at least one item dropped only because spirit seizing
     * raised its chance. drops is copied into an unmodifiable list.
     */
    public record DropRollResult(List<ItemStack> drops, boolean spiritSeizingCausedDrop) {
        public DropRollResult {
            drops = List.copyOf(drops);
        }
    }

    /**
     * Entity-type tag xuan_armor_sources; only members can yield armor shards or be hunted for
     * them.
     */
    public static final TagKey<net.minecraft.world.entity.EntityType<?>> CARAPACE_SOURCES =
            TagKey.m_203882_(Registries.f_256939_, new net.minecraft.resources.ResourceLocation(
                    "teldavo_cultivation", "xuan_armor_sources"));

    private static final String LEGACY_ELITE_KEY = "teldavo_cultivation:elite_monster";
    private static final String LEGACY_ELITE_ROLL_RESOLVED_KEY = "teldavo_cultivation:elite_roll_resolved";
    /**
     * Set by commitDrops and read by areDropsCommitted; it is package-visible so other classes in
     * this package can use the same key.
     */
    static final String DROPS_COMMITTED_KEY = "teldavo_cultivation:demon_material_drops_committed";

    private DemonMaterialDropRules() {
    }

    public static boolean isDemonMaterial(Item item) {
        return item == ModItems.DEMON_BONE.get()
                || item == ModItems.XUAN_ARMOR_SHARD.get()
                || demonCoreRealm(item).isPresent();
    }

    public static boolean isDemonCore(Item item) {
        return demonCoreRealm(item).isPresent();
    }

    /**
     * Scans DEMON_CORES, comparing each registered item by identity; the first match wins. Items
     * that are not cores, and null, give empty.
     */
    public static Optional<Realm> demonCoreRealm(Item item) {
        if (item == null) return Optional.empty();
        for (Map.Entry<Realm, RegistryObject<Item>> entry : ModItems.DEMON_CORES.entrySet()) {
            if (entry.getValue().get() == item) {
                return Optional.of(entry.getKey());
            }
        }
        return Optional.empty();
    }

    /**
     * Builds a new one-item stack on each call; realms with no registered core get
     * ItemStack.f_41583_.
     */
    public static ItemStack demonCoreForRealm(Realm realm) {
        if (realm == null) return ItemStack.f_41583_;
        RegistryObject<Item> registered = ModItems.DEMON_CORES.get(realm);
        return registered == null ? ItemStack.f_41583_ : new ItemStack(registered.get());
    }

    /**
     * Reads the elite flag before removing it, so the return value shows whether the entity was
     * marked before the cleanup.
     */
    public static boolean clearLegacyEliteMarkers(LivingEntity entity) {
        if (entity == null) return false;
        boolean wasLegacyElite = entity.getPersistentData().m_128471_(LEGACY_ELITE_KEY);
        entity.getPersistentData().m_128473_(LEGACY_ELITE_KEY);
        entity.getPersistentData().m_128473_(LEGACY_ELITE_ROLL_RESOLVED_KEY);
        return wasLegacyElite;
    }

    public static boolean areDropsCommitted(LivingEntity entity) {
        return entity != null
                && entity.getPersistentData().m_128471_(DROPS_COMMITTED_KEY);
    }

    public static void commitDrops(LivingEntity entity) {
        if (entity != null) {
            entity.getPersistentData().m_128379_(DROPS_COMMITTED_KEY, true);
        }
    }

    /**
     * Entities without the beast capability count as MORTAL, which makes them neither hunt targets
     * nor drop sources.
     */
    public static Realm beastRealm(LivingEntity entity) {
        return BeastCapability.get(entity).map(BeastCultivationData::getRealm).orElse(Realm.MORTAL);
    }

    public static boolean isCultivatedDemonBeast(LivingEntity entity) {
        return entity != null && beastRealm(entity) != Realm.MORTAL;
    }

    public static boolean isEligibleGameplayDimension(LivingEntity entity) {
        return entity != null
                && entity.m_9236_() != null
                && !entity.m_9236_().m_46472_().equals(ModDimensions.DIFU)
                && !entity.m_9236_().m_46472_().equals(ModDimensions.INNER_WORLD);
    }

    public static boolean isPotentialMaterialSource(LivingEntity entity) {
        return isEligibleGameplayDimension(entity) && isCultivatedDemonBeast(entity);
    }

    /**
     * A requested core matches only beasts of exactly its realm. Bone matches any eligible beast,
     * and armor shards also need the carapace tag.
     */
    public static boolean isHuntTarget(LivingEntity entity, Item requested) {
        if (!isDemonMaterial(requested) || !isPotentialMaterialSource(entity)) return false;
        Optional<Realm> requestedCoreRealm = demonCoreRealm(requested);
        if (requestedCoreRealm.isPresent()) {
            return beastRealm(entity) == requestedCoreRealm.get();
        }
        if (requested != ModItems.XUAN_ARMOR_SHARD.get()) return true;
        return entity.m_6095_().m_204039_(CARAPACE_SOURCES);
    }

    public static List<ItemStack> rollDrops(LivingEntity victim, int lootingLevel, RandomSource random) {
        return roll(victim, lootingLevel, random, false, false).drops();
    }

    public static DropRollResult rollDeathRewards(
            LivingEntity victim,
            int lootingLevel,
            RandomSource random,
            boolean spiritSeizing
    ) {
        return roll(victim, lootingLevel, random, spiritSeizing, true);
    }

    /**
     * The order of random draws is fixed: bone count, bone sample, a discarded count, one
     * discarded draw, shard count, shard sample, then the stone sample. Any change to how many
     * draws are made, or in what order, shifts every later result for the same random state.
     */
    private static DropRollResult roll(
            LivingEntity victim,
            int lootingLevel,
            RandomSource random,
            boolean spiritSeizing,
            boolean includeHighSpiritStone
    ) {
        List<ItemStack> drops = new ArrayList<>();
        if (victim == null || random == null || !isPotentialMaterialSource(victim)) return new DropRollResult(drops, false);
        Realm realm = beastRealm(victim);
        ItemStack intactCore = demonCoreForRealm(realm);
        if (!intactCore.m_41619_()) {
            drops.add(intactCore);
        }
        // After the source check at the start, realmTier is the realm ordinal clamped to 1..7.
        // Example: ordinal 5 gives tierBoost min(0.30, 4 * 0.05) = 0.20, and the 0.30 cap is
        // reached at tier 7.
        int realmTier = isCultivatedDemonBeast(victim) ? Math.max(1, Math.min(7, realm.ordinal())) : 0;
        int looting = Mth.m_14045_(lootingLevel, 0, 3);
        float tierBoost = Math.min(0.30F, Math.max(0, realmTier - 1) * 0.05F);
        float lootingBoost = looting * 0.08F;
        boolean bonusCausedDrop = false;
        // Java evaluates bonusCount as an argument before addIfRolled draws its own sample, so the
        // count's draws come first. With tier 5 and looting 2 the bone chance is 0.85 + 0.20 +
        // 0.16 = 1.21.
        bonusCausedDrop |= addIfRolled(
                drops,
                ModItems.DEMON_BONE.get(),
                random,
                0.85F + tierBoost + lootingBoost,
                bonusCount(random, looting, realmTier, 3),
                spiritSeizing
        );
        // Rolls consumed without producing a drop.
        bonusCount(random, looting, Math.max(0, realmTier - 2), 2);
        random.m_188501_();
        // XUAN_GUI is left out even when it carries the tag. Non-natural sources get a chance of
        // 0, yet still draw a count and a sample.
        boolean naturalArmor = victim.m_6095_().m_204039_(CARAPACE_SOURCES)
                && victim.m_6095_() != ModEntities.XUAN_GUI.get();
        float armorChance = naturalArmor ? 0.48F + tierBoost + lootingBoost : 0.0F;
        bonusCausedDrop |= addIfRolled(
                drops,
                ModItems.XUAN_ARMOR_SHARD.get(),
                random,
                armorChance,
                bonusCount(random, looting, Math.max(0, realmTier - 2), 2),
                spiritSeizing
        );
        if (includeHighSpiritStone) {
            // Example: tier 5 with looting 2 gives 4 * 0.0125 + 2 * 0.0025 = 0.055. rollDrops
            // skips this block entirely.
            float highStoneChance = Math.max(0, realmTier - 1) * 0.0125F + looting * 0.0025F;
            bonusCausedDrop |= addIfRolled(
                    drops,
                    ModItems.HIGH_SPIRIT_STONE.get(),
                    random,
                    highStoneChance,
                    1,
                    spiritSeizing
            );
        }
        return new DropRollResult(drops, bonusCausedDrop);
    }

    /**
     * Draws zero, one or two values, depending on whether looting is above 0 and realmTier is at
     * least 3. Example: looting 2 gives a 0.36 chance and tier 5 a 0.40 chance of adding one each,
     * and cap limits the total.
     */
    private static int bonusCount(RandomSource random, int looting, int realmTier, int cap) {
        int count = 1;
        if (looting > 0 && random.m_188501_() < 0.18F * looting) count++;
        if (realmTier >= 3 && random.m_188501_() < Math.min(0.50F, realmTier * 0.08F)) count++;
        return Math.min(cap, count);
    }

    private static boolean addIfRolled(
            List<ItemStack> drops,
            Item item,
            RandomSource random,
            float chance,
            int count,
            boolean spiritSeizing
    ) {
        // One sample is compared against both chances, so the return value can tell a drop that
        // passed only thanks to spirit seizing. Example: base 0.48 raised to 0.6 with a sample of
        // 0.55 drops the item and returns true.
        float baseChance = Mth.m_14036_(chance, 0.0F, 1.0F);
        float sample = random.m_188501_();
        float admittedChance = spiritSeizing
                ? Math.min(1.0F, (float) (baseChance * EquipmentTierScaling.spiritSeizingChanceMultiplier()))
                : baseChance;
        if (item != null && !(sample >= admittedChance)) {
            // The stack count is at least 1. A null item still uses up its sample, which keeps the
            // draw sequence unchanged.
            drops.add(new ItemStack(item, Math.max(1, count)));
            return spiritSeizing && sample >= baseChance;
        }
        return false;
    }
}
