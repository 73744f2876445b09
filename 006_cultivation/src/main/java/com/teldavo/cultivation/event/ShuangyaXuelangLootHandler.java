/*
 * Adds a possible Frost Howl spell book to the drops of a ShuangyaXuelangEntity that dies on the
 * server. At lowest priority it checks a game rule and a persistent flag, marks the wolf, rolls
 * with a seed built from the wolf and the game time, passes the result through
 * WorldNaturalLoot.deathDrops and adds each stack as an item entity.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.ShuangyaXuelangEntity;
import com.teldavo.cultivation.loot.WorldNaturalLoot;
import com.teldavo.cultivation.registry.ModItems;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class ShuangyaXuelangLootHandler {
    /**
     * A 12% chance for each adult death; a draw below this value wins.
     */
    public static final float BOOK_CHANCE = 0.12F;
    private static final String COMMITTED="teldavo_cultivation:shuangya_books_committed";

    private ShuangyaXuelangLootHandler() {
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDrops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof ShuangyaXuelangEntity wolf)
                || !(wolf.m_9236_() instanceof ServerLevel level)) return;
        if (!level.m_46469_().m_46207_(GameRules.f_46135_)
                || wolf.getPersistentData().m_128471_(COMMITTED)) return;
        // Mark the wolf so its books are only rolled once.
        wolf.getPersistentData().m_128379_(COMMITTED,true);
        // The seed mixes the UUID's low bits, the game time and a fixed constant, so the roll
        // depends on which wolf died and at which tick.
        RandomSource random = RandomSource.m_216335_(wolf.m_20148_().getLeastSignificantBits()
                ^ level.m_46467_() ^ 0x51A7E1512L);
        for (ItemStack stack : WorldNaturalLoot.deathDrops(wolf,rollBooks(wolf.m_6162_(),random))) {
            ItemEntity item = new ItemEntity(level,wolf.m_20185_(),wolf.m_20227_(0.5),wolf.m_20189_(),stack);
            // Gives the dropped item the default pickup delay.
            item.m_32060_();
            event.getDrops().add(item);
        }
    }

    /**
     * Babies never drop a book, and because of the short-circuit no random value is drawn for
     * them; a draw of 0.05 gives one book, and a draw of 0.5 gives none.
     */
    public static List<ItemStack> rollBooks(boolean baby, RandomSource random) {
        return baby || random.m_188501_() >= BOOK_CHANCE
                ? List.of()
                : List.of(new ItemStack(ModItems.spellBookItem(Spell.FROST_HOWL)));
    }
}
