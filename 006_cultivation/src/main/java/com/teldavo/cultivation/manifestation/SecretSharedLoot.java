/*
 * Fills a container once: rolls a grade-specific loot table with a fixed seed, drops items
 * SecretTreasure.ordinaryAllowed rejects, puts an optional one-item prize first, and spreads the
 * items over distinct random slots. Persistent-data flags block refills and record whether a prize
 * was given.
 */
package com.teldavo.cultivation.manifestation;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.ArrayList;
import java.util.Locale;

import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

/** Fills a secret container once with seeded loot, filtered to ordinary items, plus an optional prize. */
public final class SecretSharedLoot {
    private SecretSharedLoot() {}
    /**
     * Set only after filling; once true, fill returns at once.
     */
    public static final String INITIALIZED = "SecretShared251";
    public static final String PRIZE = "SecretPrize251";

    public static void fill(WorldGenLevel level, RandomizableContainerBlockEntity container, SecretGrade grade,
                            long seed, ItemStack prize) {
        if (container.getPersistentData().m_128471_(INITIALIZED)) return;
        container.m_59626_(null, 0); container.getPersistentData().m_128379_("teldavo_cultivation.shared_storage_0266", true);
        // Lower-casing under Locale.ROOT keeps the table id independent of the system locale.
        LootTable table = level.m_6018_().m_7654_().m_278653_().m_278676_(
                ManifestationContent.id("chests/secret_" + grade.name().toLowerCase(Locale.ROOT)));
        LootParams params = new LootParams.Builder(level.m_6018_())
                .m_287286_(LootContextParams.f_81460_, Vec3.m_82512_(container.m_58899_()))
                .m_287235_(LootContextParamSets.f_81411_);
        ObjectArrayList<ItemStack> generated = table.m_287214_(params, seed);
        generated.removeIf(item -> !SecretTreasure.ordinaryAllowed(item, grade));
        // Inserted at index 0 so the prize is placed before any loot and gets a slot first.
        if (!prize.m_41619_()) generated.add(0, prize.m_255036_(1));
        RandomSource random = RandomSource.m_216335_(seed);
        ArrayList<Integer> slots = new ArrayList<>(); for (int i = 0; i < container.m_6643_(); i++) slots.add(i);
        // Each item takes a random free slot that is then removed, so no two share a slot; the
        // seed makes placement repeatable, and items past the slot count are dropped.
        for (ItemStack item : generated) { if (slots.isEmpty()) break; container.m_6836_(slots.remove(random.m_188503_(slots.size())), item.m_41777_()); }
        container.getPersistentData().m_128379_(INITIALIZED, true); container.getPersistentData().m_128379_(PRIZE, !prize.m_41619_()); container.m_6596_();
    }
}
