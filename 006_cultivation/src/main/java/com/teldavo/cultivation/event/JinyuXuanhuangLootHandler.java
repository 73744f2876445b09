/*
 * Rolls and spawns JinyuXuanhuang death loot on the server. It filters the drops event, sets a
 * once-only persistent flag, seeds a RandomSource from the entity, the level and SEED_NONCE, and
 * adds each stack from WorldNaturalLoot.deathDrops to the event's drops. rollDrops draws for the
 * known books in BOOKS order, then for the crystal.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.beast.BeastKnowledgeRules;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.JinyuXuanhuangEntity;
import com.teldavo.cultivation.loot.WorldNaturalLoot;
import com.teldavo.cultivation.registry.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * JinyuXuanhuang death drops: 10% per spell book the beast knows at its realm
 * and an 8% phoenix flame crystal once the beast has reached CRYSTAL_MIN_REALM.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class JinyuXuanhuangLootHandler {

    public static final float BOOK_CHANCE = 0.10f;
    public static final float CRYSTAL_CHANCE = 0.08f;
    /**
     * Compared by enum ordinal, so any realm declared at or after NASCENT_SOUL can roll the
     * crystal.
     */
    public static final Realm CRYSTAL_MIN_REALM = Realm.NASCENT_SOUL;
    private static final String CRYSTAL_MIN_REALM_NAME = "NASCENT_SOUL";

    /**
     * Differs from the JiaoRen handler's nonce, so the two handlers never share a seed for equal
     * entity and level values.
     */
    public static final long SEED_NONCE = 0x3117E9F0AD5L;

    /**
     * Persistent-data key whose true value marks that this entity's drops were already rolled.
     */
    private static final String COMMITTED = "teldavo_cultivation:jinyu_books_committed";
    private static final Spell[] BOOKS = {
            Spell.EMBER_BURST, Spell.FIRE_RAIN, Spell.NIRVANA_PLUME};

    private JinyuXuanhuangLootHandler() {}

    /**
     * LOWEST priority runs this after handlers registered at higher priorities on the same event.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDrops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof JinyuXuanhuangEntity phoenix)) return;
        if (!(phoenix.m_9236_() instanceof ServerLevel level)) return;
        if (!level.m_46469_().m_46207_(GameRules.f_46135_)) return;
        // Drops are rolled only once per entity
        if (phoenix.getPersistentData().m_128471_(COMMITTED)) return;
        // The flag is set before rolling, so a second drops event for the same entity returns at
        // the check above.
        phoenix.getPersistentData().m_128379_(COMMITTED, true);

        // The seed is the XOR of the low bits of m_20148_(), the level's m_46467_() and
        // SEED_NONCE, so the rolls repeat for the same entity and level value.
        RandomSource rng = RandomSource.m_216335_(
                phoenix.m_20148_().getLeastSignificantBits() ^ level.m_46467_() ^ SEED_NONCE);
        List<ItemStack> natural = rollDrops(phoenix.m_6162_(), phoenix.getRealm(), rng);
        // Each returned stack is spawned at the entity's x, m_20227_(0.5D) and z, and added to the
        // event.
        for (ItemStack stack : WorldNaturalLoot.deathDrops(phoenix, natural)) {
            ItemEntity drop = new ItemEntity(level, phoenix.m_20185_(), phoenix.m_20227_(0.5D),
                    phoenix.m_20189_(), stack);
            drop.m_32060_();
            event.getDrops().add(drop);
        }
    }

    public static List<ItemStack> rollDrops(boolean baby, Realm realm, RandomSource rng) {
        List<ItemStack> drops = new ArrayList<>();
        // Babies and beasts without a realm get an empty list and use no draws.
        if (baby || realm == null) return drops;
        for (Spell spell : BOOKS) {
            // An unknown spell skips its draw through the short-circuit, shifting later rolls; a
            // known one drops on a draw below 0.10, e.g. 0.05.
            if (knowsAtRealm(realm, spell) && rng.m_188501_() < BOOK_CHANCE) {
                drops.add(new ItemStack(ModItems.spellBookItem(spell)));
            }
        }
        // Below the minimum realm no draw is taken at all.
        if (realm.ordinal() >= CRYSTAL_MIN_REALM.ordinal()
                && rng.m_188501_() < CRYSTAL_CHANCE) {
            drops.add(new ItemStack(ModItems.PHOENIX_FLAME_CRYSTAL.get()));
        }
        return drops;
    }

    public static List<ItemStack> rollDrops(boolean baby, Realm realm, RandomSource rng,
            ResourceKey<Level> world) {
        List<ItemStack> drops = rollDrops(baby, realm, rng);
        // rollDrops always returns a fresh ArrayList, so removeIf can strip the stacks that
        // WorldNaturalLoot.allowed rejects for this world.
        drops.removeIf(stack -> !WorldNaturalLoot.allowed(world, stack));
        return drops;
    }

    /** Exclusive-list grant check at this realm. */
    public static boolean knowsAtRealm(Realm realm, Spell spell) {
        // A spell missing from the JIN_YU exclusive list at this realm never gets a book roll.
        return BeastKnowledgeRules.beastExclusiveSpellsFor(
                BeastLineage.JIN_YU, realm).contains(spell);
    }
}
