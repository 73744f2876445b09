/*
 * Adds the two Xuanting spell books to the boss's death drops, only when mob loot is enabled and
 * only once per boss. The once-only rule rests on a flag in the boss's persistent data. The roll
 * is seeded from the boss UUID and the level time, then the stacks pass through WorldNaturalLoot
 * before they become item entities at the boss's mid-height.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.XuantingSuanniEntity;
import com.teldavo.cultivation.loot.WorldNaturalLoot;
import com.teldavo.cultivation.registry.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 玄婷算逆专属掉落：
 * 「真·玄羽雷音召令」与「真·玄羽骨玉甲」——每本单抽六成，
 * 且{@code doMobLoot}开着时确保至少掉其一（冇抽中就顺着随机偏移往后找一个填上）。
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class XuantingBossLootHandler {
    /** 单本掉落概率。 */
    public static final float BOOK_CHANCE = 0.6F;
    /**
     * 同一只 boss 只结算一次掉落的标记键，存于 boss 自身持久数据。
     */
    static final String BOOKS_COMMITTED_KEY = "teldavo_cultivation:xuanting_book_drops_committed";

    /**
     * Order matters: the fallback walks this list cyclically from a random start index.
     */
    private static final List<Spell> BOOKS = List.of(
            Spell.XUANYU_THUNDER_CALL,
            Spell.XUANYU_JADE_ARMOR);

    private XuantingBossLootHandler() {
    }

    /**
     * Lowest priority adds the books after other listeners have handled the drop list.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDrops(LivingDropsEvent event) {
        LivingEntity victim = event.getEntity();
        if (!(victim instanceof XuantingSuanniEntity boss) || !(victim.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        if (!level.m_46469_().m_46207_(GameRules.f_46135_)) {
            return;
        }
        // 已结算过的 boss 不再掉书。
        if (boss.getPersistentData().m_128471_(BOOKS_COMMITTED_KEY)) {
            return;
        }
        // The flag is set before rolling, so a second drops event for the same boss adds no books.
        boss.getPersistentData().m_128379_(BOOKS_COMMITTED_KEY, true);
        // Mixing the UUID's low bits with the level time makes the roll repeat for the same boss
        // at the same tick.
        RandomSource random = RandomSource.m_216335_(
                boss.m_20148_().getLeastSignificantBits() ^ level.m_46467_());
        List<ItemStack> books = rollBooks(random);
        for (ItemStack stack : WorldNaturalLoot.deathDrops(boss, books)) {
            ItemEntity item = new ItemEntity(level, boss.m_20185_(), boss.m_20227_(0.5D), boss.m_20189_(), stack);
            item.m_32060_();
            event.getDrops().add(item);
        }
        level.m_5594_(null, boss.m_20183_(), SoundEvents.f_11887_,
                SoundSource.HOSTILE, 0.9F, 0.8F);
    }

    /** 两本各 60%，都未中时兜底一本。 */
    public static List<ItemStack> rollBooks(RandomSource random) {
        List<ItemStack> result = new ArrayList<>();
        for (Spell spell : BOOKS) {
            // Books roll independently: both drop 36% of the time, exactly one 48%, and neither
            // 16%, the case that triggers the fallback.
            if (random.m_188501_() < BOOK_CHANCE) {
                ItemStack book = bookFor(spell);
                if (!book.m_41619_()) {
                    result.add(book);
                }
            }
        }
        if (result.isEmpty()) {
            // 都未中：从随机起点往后找第一本可用的书
            int start = random.m_188503_(BOOKS.size());
            for (int i = 0; i < BOOKS.size() && result.isEmpty(); i++) {
                ItemStack book = bookFor(BOOKS.get((start + i) % BOOKS.size()));
                if (!book.m_41619_()) {
                    result.add(book);
                }
            }
        }
        return result;
    }

    /**
     * Returns the empty stack when the spell has no book item, which the rolling loops skip.
     */
    private static ItemStack bookFor(Spell spell) {
        Item item = ModItems.spellBookItem(spell);
        if (item == null) {
            // Missing registry entry: log it and drop nothing.
            TeldavoCultivationMod.LOGGER.error("Demon-blood spell book missing from the registry: {}", spell);
            return ItemStack.f_41583_;
        }
        return new ItemStack(item);
    }

    /**
     * 按世界取掉落的入口，共用 {@link #rollBooks(RandomSource)} 的掷骰，
     * 结果交给 {@link WorldNaturalLoot} 处理。
     */
    public static List<ItemStack> rollBooks(RandomSource random, ResourceKey<Level> world) {
        return WorldNaturalLoot.newDrops(world, rollBooks(random));
    }
}
