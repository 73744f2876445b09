/*
 * Adds extra loot when a XuanyuanLongguiEntity dies: a one-time void crystal roll kept in the
 * entity's persistent data, and seeded rolls for spell books and an abyss pearl. The crystal roll
 * happens on the first holdsVoidCrystal call once a server-side entity with m_6162_() false
 * reaches SOUL_FORMATION. The tick handler makes that call every 20 ticks, so the outcome is
 * settled before death. On drops, the COMMITTED flag limits the extra loot to one grant per
 * entity, and rollDrops draws from a random source seeded by the UUID's low bits, the game time
 * and SEED_NONCE.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.XuanyuanLongguiEntity;
import com.teldavo.cultivation.registry.ModItems;

import java.util.ArrayList;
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
public final class XuanyuanLongguiLootHandler {
    /**
     * Each book the turtle's realm allows gets its own independent 10% roll; the pearl gets a
     * separate 8% roll once the realm is at least PEARL_MIN_REALM.
     */
    public static final float BOOK_CHANCE = 0.10f;
    public static final float PEARL_CHANCE = 0.08f;
    public static final Realm PEARL_MIN_REALM = Realm.NASCENT_SOUL;
    public static final long SEED_NONCE = 0x5c7a11e60d3L;
    /**
     * Persistent flag set on the first drop event so that later drop events for the same entity
     * add nothing.
     */
    private static final String COMMITTED = "teldavo_cultivation:longgui_books_committed";
    /**
     * The order here fixes the order of random draws, so with the same seed each book always meets
     * the same roll.
     */
    private static final Spell[] BOOKS = {Spell.TIDAL_BURST, Spell.MOUNTAIN_SEAL, Spell.JADE_LANCES};
    private XuanyuanLongguiLootHandler() {}

    private static final String VOID_ROLLED = "teldavo_cultivation:void_crystal_rolled";
    private static final String VOID_HELD = "teldavo_cultivation:void_crystal_held";

    /**
     * The 5% roll is taken at most once, because VOID_ROLLED stays set afterwards; on the client,
     * or before the entity qualifies, this only reads VOID_HELD.
     */
    public static boolean holdsVoidCrystal(XuanyuanLongguiEntity turtle) {
        var tag = turtle.getPersistentData();
        if (!turtle.m_9236_().f_46443_ && !turtle.m_6162_()
            && turtle.getRealm().ordinal() >= com.teldavo.cultivation.cultivation.realm.Realm.SOUL_FORMATION.ordinal()
            && !tag.m_128471_(VOID_ROLLED)) {
            tag.m_128379_(VOID_ROLLED, true);
            tag.m_128379_(VOID_HELD, turtle.m_217043_().m_188501_() < 0.05f);
        }
        return tag.m_128471_(VOID_HELD);
    }

    @SubscribeEvent
    public static void tick(net.minecraftforge.event.entity.living.LivingEvent.LivingTickEvent event) {
        // Checks every 20 values of f_19797_ so the crystal is decided while the entity lives,
        // using its own random rather than the drop seed.
        if (event.getEntity() instanceof XuanyuanLongguiEntity turtle
            && !turtle.m_9236_().f_46443_ && turtle.f_19797_ % 20 == 0) {
            holdsVoidCrystal(turtle);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDrops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof XuanyuanLongguiEntity turtle)
            || !(turtle.m_9236_() instanceof ServerLevel level)
            || !level.m_46469_().m_46207_(GameRules.f_46135_)
            || turtle.getPersistentData().m_128471_(COMMITTED)) return;
        // The flag is set before any drops are added, so a repeated event for the same entity
        // stops at the check above.
        turtle.getPersistentData().m_128379_(COMMITTED, true);

        if (holdsVoidCrystal(turtle)) {
            event.getDrops().add(new ItemEntity(level, turtle.m_20185_(), turtle.m_20227_(0.5), turtle.m_20189_(),
                new ItemStack(com.teldavo.cultivation.registry.ModItems.VOID_CRYSTAL.get())));
            // Clearing VOID_HELD means the crystal cannot be granted a second time.
            turtle.getPersistentData().m_128379_(VOID_HELD, false);
        }

        // The seed is deterministic: the same UUID bits and game time always give the same book
        // and pearl rolls.
        RandomSource random = RandomSource.m_216335_(turtle.m_20148_().getLeastSignificantBits()
            ^ level.m_46467_() ^ SEED_NONCE);
        for (ItemStack stack : rollDrops(turtle.m_6162_(), turtle.getRealm(), random)) {
            ItemEntity drop = new ItemEntity(level, turtle.m_20185_(), turtle.m_20227_(0.5),
                turtle.m_20189_(), stack);
            drop.m_32060_();
            event.getDrops().add(drop);
        }
    }

    /**
     * Returns an empty list when baby is true or realm is null. Otherwise it takes one draw for
     * each known book, then one pearl draw at eligible realms; for example, at NASCENT_SOUL with
     * all three books known, that is four draws.
     */
    public static List<ItemStack> rollDrops(boolean baby, Realm realm, RandomSource random) {
        List<ItemStack> drops = new ArrayList<>();
        if (baby || realm == null) return drops;
        for (Spell spell : BOOKS) {
            // The && short-circuits, so a book the realm does not grant uses no random draw and
            // shifts the later rolls.
            if (knowsAtRealm(realm, spell) && random.m_188501_() < BOOK_CHANCE) {
                drops.add(new ItemStack(ModItems.spellBookItem(spell)));
            }
        }
        if (realm.ordinal() >= PEARL_MIN_REALM.ordinal()
            && random.m_188501_() < PEARL_CHANCE) {
            drops.add(new ItemStack(com.teldavo.cultivation.registry.ModItems.ABYSS_PEARL.get()));
        }
        return drops;
    }

    /**
     * A book counts as known when BeastKnowledgeRules lists it among the XUAN_YUAN exclusive
     * spells for the given realm.
     */
    public static boolean knowsAtRealm(Realm realm, Spell spell) {
        return com.teldavo.cultivation.cultivation.beast.BeastKnowledgeRules
            .beastExclusiveSpellsFor(BeastLineage.XUAN_YUAN, realm).contains(spell);
    }
}
