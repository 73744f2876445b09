/*
 * Decides the extra loot of the turtle entity and adds it when it dies. The void crystal is rolled
 * at most once per turtle and kept in its persistent data. That roll is made early by the tick
 * handler or, failing that, at death. At death a committed flag is set first, so the loot is added
 * once; then the held crystal is added, and books and pearl come from rollDrops. rollDrops uses a
 * random seeded from the turtle's UUID, the game time and a fixed nonce.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.beast.BeastKnowledgeRules;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.XuanyuanLongguiEntity;
import com.teldavo.cultivation.loot.BreakthroughMaterialLoot;
import com.teldavo.cultivation.registry.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class XuanyuanLongguiLootHandler {
    /**
     * Chance per known book, compared with a float draw in [0,1); a draw of 0.07 drops the book, a
     * draw of 0.12 does not.
     */
    public static final float BOOK_CHANCE = 0.10F;
    public static final float PEARL_CHANCE = 0.08F;
    public static final Realm PEARL_MIN_REALM = Realm.NASCENT_SOUL;
    /**
     * XORed into the drop seed along with the UUID low bits and the game time.
     */
    public static final long SEED_NONCE = 0x5C7A11E60D3L;

    /**
     * Marks that death loot has been added, so a second drops event for the same entity adds
     * nothing.
     */
    private static final String COMMITTED = "teldavo_cultivation:longgui_books_committed";
    /**
     * Books are rolled in this order from one shared random, so reordering them changes which
     * books a given seed drops.
     */
    private static final Spell[] BOOKS = {Spell.TIDAL_BURST, Spell.MOUNTAIN_SEAL, Spell.JADE_LANCES};
    private static final String VOID_ROLLED = "teldavo_cultivation:void_crystal_rolled";
    private static final String VOID_HELD = "teldavo_cultivation:void_crystal_held";

    private XuanyuanLongguiLootHandler() {}

    /**
     * Rolls once, server-side, for adults at Soul Formation or above whether the turtle
     * holds a void crystal; the result is kept in its persistent data.
     */
    public static boolean holdsVoidCrystal(XuanyuanLongguiEntity turtle) {
        CompoundTag data = turtle.getPersistentData();
        // Only a server-side adult at Soul Formation or above that has not yet rolled gets a roll.
        // After VOID_ROLLED is set the result never changes, even if the realm rises. A turtle
        // that has not rolled reads false.
        if (!turtle.m_9236_().f_46443_ && !turtle.m_6162_()
                && turtle.getRealm().ordinal() >= Realm.SOUL_FORMATION.ordinal()
                && !data.m_128471_(VOID_ROLLED)) {
            data.m_128379_(VOID_ROLLED, true);
            data.m_128379_(VOID_HELD, turtle.m_217043_().m_188501_()
                    < BreakthroughMaterialLoot.VOID_CRYSTAL.naturalDeathChance());
        }
        return data.m_128471_(VOID_HELD);
    }

    @SubscribeEvent
    public static void tick(LivingEvent.LivingTickEvent event) {
        if (event.getEntity() instanceof XuanyuanLongguiEntity turtle
                && !turtle.m_9236_().f_46443_ && turtle.f_19797_ % 20 == 0) {
            holdsVoidCrystal(turtle);
        }
    }

    /**
     * Lowest priority runs after listeners of higher priority have handled the drop list.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDrops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof XuanyuanLongguiEntity turtle)) return;
        if (!(turtle.m_9236_() instanceof ServerLevel level)) return;
        // Nothing is added while this game rule is off, and the committed flag stays unset in that
        // case.
        if (!level.m_46469_().m_46207_(GameRules.f_46135_)) return;
        CompoundTag data = turtle.getPersistentData();
        if (data.m_128471_(COMMITTED)) return;
        // Set before anything is added, so a repeat event returns at the check above.
        data.m_128379_(COMMITTED, true);
        if (holdsVoidCrystal(turtle)) {
            event.getDrops().add(new ItemEntity(level, turtle.m_20185_(), turtle.m_20227_(0.5), turtle.m_20189_(),
                    new ItemStack(ModItems.VOID_CRYSTAL.get())));
            // Clearing the held flag makes later holdsVoidCrystal calls return false, since
            // VOID_ROLLED blocks a new roll.
            data.m_128379_(VOID_HELD, false);
        }

        // The seed is fixed for a given turtle and tick, so identical inputs reproduce the same
        // rolls.
        RandomSource random = RandomSource.m_216335_(
                turtle.m_20148_().getLeastSignificantBits() ^ level.m_46467_() ^ SEED_NONCE);
        for (ItemStack stack : rollDrops(turtle.m_6162_(), turtle.getRealm(), random)) {
            ItemEntity item = new ItemEntity(level, turtle.m_20185_(), turtle.m_20227_(0.5), turtle.m_20189_(), stack);
            item.m_32060_();
            event.getDrops().add(item);
        }
    }

    /**
     * One roll per book the turtle knows at its realm, in order, then one roll for the pearl.
     */
    public static List<ItemStack> rollDrops(boolean baby, Realm realm, RandomSource random) {
        List<ItemStack> drops = new ArrayList<>();
        // Babies and a missing realm return an empty list without drawing from the random.
        if (baby || realm == null) return drops;
        for (Spell spell : BOOKS) {
            // The known-spell check comes first and short-circuits. A spell unknown at this realm
            // consumes no draw. If the realm knows only TIDAL_BURST, one book draw happens before
            // the pearl draw.
            if (knowsAtRealm(realm, spell) && random.m_188501_() < BOOK_CHANCE) {
                drops.add(new ItemStack(ModItems.spellBookItem(spell)));
            }
        }
        // The pearl needs NASCENT_SOUL or higher by enum order, and below that no draw is
        // consumed.
        if (realm.ordinal() >= PEARL_MIN_REALM.ordinal() && random.m_188501_() < PEARL_CHANCE) {
            drops.add(new ItemStack(ModItems.ABYSS_PEARL.get()));
        }
        return drops;
    }

    /**
     * Book knowledge is the XUAN_YUAN lineage's exclusive spell set at the given realm.
     */
    public static boolean knowsAtRealm(Realm realm, Spell spell) {
        return BeastKnowledgeRules.beastExclusiveSpellsFor(BeastLineage.XUAN_YUAN, realm).contains(spell);
    }
}
