/*
 * Adds the Qingqiu fox's exclusive spell books to its death drops, at most once per fox.
 * onLivingDrops keeps only server-side foxes, marks the fox's persistent data and seeds a random
 * source. It passes the result of rollBooks through WorldNaturalLoot.deathDrops and adds each
 * returned stack to the event's drop list. rollBooks gives each book in BOOKS that knowsAtRealm
 * allows one independent BOOK_CHANCE roll, and the four-argument overload filters a roll through
 * WorldNaturalLoot.newDrops for a given world.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.QingqiuFoxEntity;
import com.teldavo.cultivation.loot.WorldNaturalLoot;
import com.teldavo.cultivation.registry.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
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
 * Drops the Qingqiu fox's exclusive spell books on death, once per fox.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class QingqiuFoxBookDropHandler {

    private QingqiuFoxBookDropHandler() {
    }

    /**
     * Each eligible book gets its own random float, so a fox whose realm allows all three books
     * has three separate 10% chances rather than one shared roll.
     */
    public static final float BOOK_CHANCE = 0.10f;
    public static final long SEED_NONCE = 0x1619F0C5B00CL;

    /**
     * Persistent-data key showing this fox's drops were already decided, so a repeated drops event
     * for the same entity adds nothing.
     */
    private static final String COMMITTED = "teldavo_cultivation:qingqiu_fox_books_committed";
    private static final Spell[] BOOKS = {
            Spell.QINGQIU_FOXFIRE,
            Spell.QINGQIU_TAIL_GUARD,
            Spell.QINGQIU_FIRE_RAIN,
    };

    /**
     * Lowest priority, so listeners registered at higher priorities handle the event before this
     * one.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDrops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof QingqiuFoxEntity fox)) {
            return;
        }
        if (!(fox.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        // Returns early when the game rule read here is off or the fox is already marked, and the
        // mark is checked before it is set below.
        if (!level.m_46469_().m_46207_(GameRules.f_46135_)
                || fox.getPersistentData().m_128471_(COMMITTED)) {
            return;
        }
        // The mark is set before rolling, so a roll that yields nothing still uses up this fox's
        // one attempt.
        fox.getPersistentData().m_128379_(COMMITTED, true);

        // The seed XORs the low bits of the fox's UUID, a level value and SEED_NONCE, so the same
        // fox and level value reproduce the same rolls.
        RandomSource rng = RandomSource.m_216335_(fox.m_20148_().getLeastSignificantBits()
                ^ level.m_46467_() ^ SEED_NONCE);

        List<ItemStack> stacks = rollBooks(fox.m_6162_(), fox.getRealm(), rng);
        List<ItemStack> naturalStacks = WorldNaturalLoot.deathDrops(fox, stacks);
        for (ItemStack stack : naturalStacks) {
            // Each stack becomes an item entity at the fox's coordinates and goes into the event's
            // list instead of being spawned directly.
            ItemEntity ent = new ItemEntity(level, fox.m_20185_(), fox.m_20227_(0.5d), fox.m_20189_(), stack);
            ent.m_32060_();
            event.getDrops().add(ent);
        }
    }

    public static List<ItemStack> rollBooks(boolean baby, Realm realm, RandomSource rng) {
        List<ItemStack> out = new ArrayList<>();
        // A baby, a missing realm or a missing random source yields an empty list without
        // consuming any draws.
        if (baby || realm == null || rng == null) {
            return out;
        }
        // Draws happen only for allowed books, in BOOKS order. For example, with two allowed
        // books, a first draw of 0.04 yields that book and a second draw of 0.37 yields nothing.
        for (Spell spell : BOOKS) {
            if (!knowsAtRealm(realm, spell)) {
                continue;
            }
            if (rng.m_188501_() < BOOK_CHANCE) {
                Item book = ModItems.spellBookItem(spell);
                // A spell with no registered book item still uses up its draw but adds nothing.
                if (book != null) {
                    out.add(new ItemStack(book));
                }
            }
        }
        return out;
    }

    public static boolean knowsAtRealm(Realm realm, Spell spell) {
        return com.teldavo.cultivation.cultivation.beast.BeastKnowledgeRules
                .beastExclusiveSpellsFor(
                        com.teldavo.cultivation.cultivation.beast.BeastLineage.QINGQIU_FOX, realm)
                .contains(spell);
    }

    public static List<Item> bookItems() {
        List<Item> out = new ArrayList<>();
        // Ignores realm and lists every registered book. Spells without a book item are left out.
        for (Spell spell : BOOKS) {
            Item book = ModItems.spellBookItem(spell);
            if (book != null) {
                out.add(book);
            }
        }
        return out;
    }

    public static List<ItemStack> rollBooks(boolean baby, Realm realm, RandomSource rng,
                                            ResourceKey<Level> worldKey) {
        return WorldNaturalLoot.newDrops(worldKey, rollBooks(baby, realm, rng));
    }
}
