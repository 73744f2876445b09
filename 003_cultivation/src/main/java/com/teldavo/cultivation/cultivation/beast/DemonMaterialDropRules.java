/*
 * Decides which demon-beast materials a slain cultivated beast yields, and whether a mob counts as
 * a hunt target for a requested material. Both public roll methods go through one private roll. It
 * adds the realm's intact core, then rolls bone, carapace shard and optionally a high spirit
 * stone, with chances raised by realm tier and capped looting. Last, it tops up bones for the
 * Xuanting Suanni boss. Persistent-data keys on the entity hold the legacy elite markers and a
 * drops-committed flag, which is read by areDropsCommitted and set by commitDrops.
 */
package com.teldavo.cultivation.cultivation.beast;

import com.teldavo.cultivation.cultivation.equipment.EquipmentTierScaling;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.entity.XuantingSuanniEntity;
import com.teldavo.cultivation.registry.ModDimensions;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;

import java.util.ArrayList;
import java.util.List;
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
import net.minecraftforge.registries.RegistryObject;

public final class DemonMaterialDropRules {
    /**
     * The drop list is copied into an immutable list. spiritSeizingCausedDrop is true when at
     * least one item dropped only because the spirit-seizing multiplier widened its chance.
     */
    public record DropRollResult(List<ItemStack> drops, boolean spiritSeizingCausedDrop) {
        public DropRollResult {
            drops = List.copyOf(drops);
        }
    }

    /**
     * Entity types in this tag can yield carapace (xuan armor) shards; both hunt targeting and the
     * drop roll check it.
     */
    public static final TagKey<EntityType<?>> CARAPACE_SOURCES = TagKey.m_203882_(
            Registries.f_256939_, new ResourceLocation("teldavo_cultivation", "xuan_armor_sources"));
    private static final String LEGACY_ELITE_KEY = "teldavo_cultivation:elite_monster";
    private static final String LEGACY_ELITE_ROLL_RESOLVED_KEY =
            "teldavo_cultivation:elite_roll_resolved";
    static final String DROPS_COMMITTED_KEY =
            "teldavo_cultivation:demon_material_drops_committed";
    /**
     * Boss bone count is BOSS_BONE_MIN + nextInt(BOSS_BONE_ROLL_SPAN) + min(1, looting), so it
     * ranges from 3 to 6.
     */
    public static final int BOSS_BONE_MIN = 3;
    public static final int BOSS_BONE_ROLL_SPAN = 3;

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
     * Scans the DEMON_CORES map and compares each registered item by identity; a null or unmatched
     * item gives an empty Optional.
     */
    public static Optional<Realm> demonCoreRealm(Item item) {
        if (item == null) return Optional.empty();
        for (var entry : ModItems.DEMON_CORES.entrySet()) {
            if (entry.getValue().get() == item) return Optional.of(entry.getKey());
        }
        return Optional.empty();
    }

    /**
     * Returns the shared empty stack for a null realm or a realm with no registered core, so
     * callers test isEmpty rather than null.
     */
    public static ItemStack demonCoreForRealm(Realm realm) {
        if (realm == null) return ItemStack.f_41583_;
        RegistryObject<Item> registered = ModItems.DEMON_CORES.get(realm);
        return registered == null ? ItemStack.f_41583_ : new ItemStack(registered.get());
    }

    /** Removes the legacy elite markers and returns whether the entity was marked elite. */
    public static boolean clearLegacyEliteMarkers(LivingEntity entity) {
        if (entity == null) return false;
        // The flag is read before removal; both keys are removed whatever it held.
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
        if (entity != null) entity.getPersistentData().m_128379_(DROPS_COMMITTED_KEY, true);
    }

    /**
     * Entities without the beast capability count as MORTAL, which makes them non-cultivated and
     * never a material source.
     */
    public static Realm beastRealm(LivingEntity entity) {
        return BeastCapability.get(entity)
                .map(BeastCultivationData::getRealm).orElse(Realm.MORTAL);
    }

    public static boolean isCultivatedDemonBeast(LivingEntity entity) {
        return entity != null && beastRealm(entity) != Realm.MORTAL;
    }

    public static boolean isEligibleGameplayDimension(LivingEntity entity) {
        if (entity == null || entity.m_9236_() == null) return false;
        return !entity.m_9236_().m_46472_().equals(ModDimensions.DIFU)
                && !entity.m_9236_().m_46472_().equals(ModDimensions.INNER_WORLD);
    }

    public static boolean isPotentialMaterialSource(LivingEntity entity) {
        return isEligibleGameplayDimension(entity) && isCultivatedDemonBeast(entity);
    }

    /**
     * A requested core needs the beast's realm to equal the core's realm, a bone accepts any
     * source, and a shard needs the type to be in CARAPACE_SOURCES.
     */
    public static boolean isHuntTarget(LivingEntity entity, Item requested) {
        if (!isDemonMaterial(requested) || !isPotentialMaterialSource(entity)) return false;
        Optional<Realm> requestedCoreRealm = demonCoreRealm(requested);
        if (requestedCoreRealm.isPresent()) return beastRealm(entity) == requestedCoreRealm.get();
        if (requested != ModItems.XUAN_ARMOR_SHARD.get()) return true;
        return entity.m_6095_().m_204039_(CARAPACE_SOURCES);
    }

    /**
     * Plain drops: no spirit-seizing boost and no high spirit stone roll.
     */
    public static List<ItemStack> rollDrops(LivingEntity victim, int lootingLevel,
                                            RandomSource random) {
        return roll(victim, lootingLevel, random, false, false).drops();
    }

    public static DropRollResult rollDeathRewards(LivingEntity victim, int lootingLevel,
                                                  RandomSource random, boolean spiritSeizing) {
        return roll(victim, lootingLevel, random, spiritSeizing, true);
    }

    private static DropRollResult roll(LivingEntity victim, int lootingLevel,
                                       RandomSource random, boolean spiritSeizing,
                                       boolean includeHighSpiritStone) {
        List<ItemStack> drops = new ArrayList<>();
        if (victim == null || random == null || !isPotentialMaterialSource(victim)) {
            return new DropRollResult(drops, false);
        }
        Realm realm = beastRealm(victim);
        ItemStack intactCore = demonCoreForRealm(realm);
        if (!intactCore.m_41619_()) drops.add(intactCore);
        // Worked example: realm ordinal 4 gives tier 4, ordinal 9 is clamped to 7.
        int realmTier = isCultivatedDemonBeast(victim)
                ? Math.max(1, Math.min(7, realm.ordinal()))
                : 0;
        int looting = Mth.m_14045_(lootingLevel, 0, 3);
        // tierBoost grows by 0.05 per tier above 1 and caps at 0.30 at tier 7; lootingBoost
        // reaches 0.24 at looting 3. With tier 4 and looting 2, the bone chance is
        // 0.85+0.15+0.16=1.16, which addIfRolled clamps to 1.0.
        float tierBoost = Math.min(0.30F, Math.max(0, realmTier - 1) * 0.05F);
        float lootingBoost = looting * 0.08F;

        // Java evaluates the bonusCount argument before addIfRolled runs, so the count's random
        // draws come before the chance sample.
        boolean bonusCausedDrop = addIfRolled(drops, ModItems.DEMON_BONE.get(), random,
                0.85F + tierBoost + lootingBoost,
                bonusCount(random, looting, realmTier, 3),
                spiritSeizing);
        // These rolls only advance the random stream; their results are unused.
        bonusCount(random, looting, Math.max(0, realmTier - 2), 2);
        // Removing either call would shift every later draw, changing shard, stone and boss-bone
        // results for the same random state.
        random.m_188501_();

        // XUAN_GUI never yields shards even when tagged. Its zero chance still draws a sample and
        // a bonus count, which keeps later rolls aligned.
        boolean naturalArmor = victim.m_6095_().m_204039_(CARAPACE_SOURCES)
                && victim.m_6095_() != ModEntities.XUAN_GUI.get();
        float armorChance = naturalArmor ? 0.48F + tierBoost + lootingBoost : 0.0F;
        bonusCausedDrop |= addIfRolled(drops, ModItems.XUAN_ARMOR_SHARD.get(), random,
                armorChance, bonusCount(random, looting, Math.max(0, realmTier - 2), 2),
                spiritSeizing);

        if (includeHighSpiritStone) {
            // At tier 7 with looting 3 this is 6*0.0125 + 3*0.0025 = 0.0825; at tier 1 with no
            // looting it is 0.
            float highStoneChance = Math.max(0, realmTier - 1) * 0.0125F
                    + looting * 0.0025F;
            bonusCausedDrop |= addIfRolled(drops, ModItems.HIGH_SPIRIT_STONE.get(), random,
                    highStoneChance, 1, spiritSeizing);
        }
        // The boss bone total only raises an existing bone stack, never lowers it. If the bone
        // roll failed, a fresh stack of that size is added.
        if (victim instanceof XuantingSuanniEntity) {
            int bossBones = BOSS_BONE_MIN
                    + random.m_188503_(BOSS_BONE_ROLL_SPAN) + Math.min(1, looting);
            boolean present = false;
            for (ItemStack stack : drops) {
                if (stack.m_150930_(ModItems.DEMON_BONE.get())) {
                    stack.m_41764_(Math.max(stack.m_41613_(), bossBones));
                    present = true;
                }
            }
            if (!present) drops.add(new ItemStack(ModItems.DEMON_BONE.get(), bossBones));
        }
        return new DropRollResult(drops, bonusCausedDrop);
    }

    /**
     * Starts at 1. Looting adds one with chance 0.18 per level (0.54 at looting 3). Tier 3 or
     * higher adds one with chance min(0.50, 0.08*tier), so 0.24 at tier 3 and 0.50 from tier 7.
     * Short-circuiting means it draws zero, one or two samples.
     */
    private static int bonusCount(RandomSource random, int looting, int realmTier, int cap) {
        int count = 1;
        if (looting > 0 && random.m_188501_() < 0.18F * looting) count++;
        if (realmTier >= 3 && random.m_188501_() < Math.min(0.50F, realmTier * 0.08F)) count++;
        return Math.min(cap, count);
    }

    /**
     * One sample is always drawn, even for a null item. It returns true only when spirit seizing
     * is on and the sample falls in [baseChance, admittedChance). For example, with base 0.4 and a
     * multiplier of 1.5, a sample of 0.5 adds the item and reports the boost as the cause.
     */
    private static boolean addIfRolled(List<ItemStack> drops, Item item, RandomSource random,
                                       float chance, int count, boolean spiritSeizing) {
        float baseChance = Mth.m_14036_(chance, 0.0F, 1.0F);
        float sample = random.m_188501_();
        float admittedChance = spiritSeizing
                ? Math.min(1.0F, (float) (baseChance
                        * EquipmentTierScaling.spiritSeizingChanceMultiplier()))
                : baseChance;
        if (item == null || sample >= admittedChance) return false;
        drops.add(new ItemStack(item, Math.max(1, count)));
        return spiritSeizing && sample >= baseChance;
    }
}
