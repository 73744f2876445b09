/*
 * Adds loot to jinyu xuanhuang deaths on the server while the checked game rule is on. A
 * persistent flag keeps one entity from rolling twice. A random source seeded from the UUID, the
 * game time and a fixed nonce decides the drops: a spell book per lineage-known spell, plus a
 * phoenix flame crystal from a minimum realm.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.beast.BeastKnowledgeRules;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.JinyuXuanhuangEntity;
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
public final class JinyuXuanhuangLootHandler {
    public static final float BOOK_CHANCE = 0.10F;
    public static final float CRYSTAL_CHANCE = 0.08F;
    public static final Realm CRYSTAL_MIN_REALM = Realm.NASCENT_SOUL;
    private static final String CRYSTAL_MIN_REALM_NAME = "NASCENT_SOUL";
    /**
     * XORed into the drop seed, so this handler's rolls differ from other handlers seeded with the
     * same entity and time.
     */
    public static final long SEED_NONCE = 0x3117E9F0AD5L;

    private static final Spell[] BOOKS = {
            Spell.EMBER_BURST,
            Spell.FIRE_RAIN,
            Spell.NIRVANA_PLUME
    };
    private static final String COMMITTED = "teldavo_cultivation:jinyu_books_committed";

    private JinyuXuanhuangLootHandler() {
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDrops(LivingDropsEvent event) {
        // Lowest priority means this listener runs after other drop listeners. The committed flag
        // turns any repeated drop event for the same entity into a no-op.
        if (!(event.getEntity() instanceof JinyuXuanhuangEntity phoenix)
                || !(phoenix.m_9236_() instanceof ServerLevel level)
                || !level.m_46469_().m_46207_(GameRules.f_46135_)
                || phoenix.getPersistentData().m_128471_(COMMITTED)) {
            return;
        }
        // The flag is set before rolling, so it still marks the entity when the roll yields no
        // items.
        phoenix.getPersistentData().m_128379_(COMMITTED, true);
        RandomSource random = RandomSource.m_216335_(
                phoenix.m_20148_().getLeastSignificantBits() ^ level.m_46467_() ^ SEED_NONCE);
        List<ItemStack> drops = rollDrops(phoenix.m_6162_(), phoenix.getRealm(), random);
        for (ItemStack stack : drops) {
            // The drop spawns at the entity's horizontal position, halfway up its height, with the
            // default pickup delay.
            ItemEntity drop = new ItemEntity(level,
                    phoenix.m_20185_(), phoenix.m_20227_(0.5D), phoenix.m_20189_(), stack);
            drop.m_32060_();
            event.getDrops().add(drop);
        }
    }

    /**
     * Babies and a null realm get an empty list. Rolls happen in a fixed order, books first and
     * then the crystal, so the same seed gives the same outcome.
     */
    public static List<ItemStack> rollDrops(boolean baby, Realm realm, RandomSource random) {
        List<ItemStack> drops = new ArrayList<>();
        if (baby || realm == null) {
            return drops;
        }
        for (Spell spell : BOOKS) {
            // A roll is consumed only for books this lineage knows at the realm. Each such book
            // has its own 10% chance, so from zero up to all three can drop.
            if (knowsAtRealm(realm, spell) && random.m_188501_() < BOOK_CHANCE) {
                drops.add(new ItemStack(ModItems.spellBookItem(spell)));
            }
        }
        // The check uses enum ordinal order. A realm at or past CRYSTAL_MIN_REALM gets an 8%
        // crystal roll, and a realm below it consumes no roll.
        if (realm.ordinal() >= CRYSTAL_MIN_REALM.ordinal()
                && random.m_188501_() < CRYSTAL_CHANCE) {
            drops.add(new ItemStack(ModItems.PHOENIX_FLAME_CRYSTAL.get()));
        }
        return drops;
    }

    /**
     * Asks the jinyu lineage's exclusive spell list for the given realm.
     */
    public static boolean knowsAtRealm(Realm realm, Spell spell) {
        return BeastKnowledgeRules
                .beastExclusiveSpellsFor(BeastLineage.JIN_YU, realm)
                .contains(spell);
    }
}
