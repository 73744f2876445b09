/*
 * Rolls and spawns JiaoRen death loot on the server. onLivingDrops filters the event, sets a
 * persistent flag so each entity is rolled once, and seeds a RandomSource from the entity, the
 * level and SEED_NONCE. It then passes rollDrops' list through WorldNaturalLoot.deathDrops before
 * adding each stack to the event's drops. rollDrops draws from the generator in a fixed order
 * (books, pearl, trident), so a given seed and realm give the same rolls.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.beast.BeastKnowledgeRules;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.JiaorenEntity;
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
 * JiaoRen death drops: 10% per spell book, the realm-gated trident (3%, males
 * only) and a Jiao pearl (8%). A book only drops once the beast knows the
 * spell at its current realm.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class JiaorenLootHandler {

    public static final float BOOK_CHANCE = 0.10f;
    public static final float PEARL_CHANCE = 0.08f;
    public static final float TRIDENT_CHANCE = 0.03f;
    /**
     * Realm gates compare enum ordinals, so any realm declared at or after these constants
     * qualifies; reordering Realm changes which beasts can drop these items.
     */
    public static final Realm PEARL_MIN_REALM = Realm.NASCENT_SOUL;
    public static final Realm TRIDENT_MIN_REALM = Realm.SOUL_FORMATION;

    /**
     * Mixed into the seed so this handler's rolls differ from another handler seeded from the same
     * entity and level values.
     */
    public static final long SEED_NONCE = 0x31A09E7C5D2L;

    /**
     * Persistent-data key whose true value marks that this entity's drops were already rolled.
     */
    private static final String COMMITTED = "teldavo_cultivation:jiaoren_drops_committed";
    private static final Spell[] BOOKS = {
            Spell.CANGLAN_TORRENT, Spell.MOONTIDE_VEIL, Spell.JIAOZHU_TEARS};

    private JiaorenLootHandler() {}

    /**
     * LOWEST priority runs this after handlers registered at higher priorities on the same event.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDrops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof JiaorenEntity jiaoren)) return;
        if (!(jiaoren.m_9236_() instanceof ServerLevel level)) return;
        if (!level.m_46469_().m_46207_(GameRules.f_46135_)) return;
        // Drops are rolled only once per entity
        if (jiaoren.getPersistentData().m_128471_(COMMITTED)) return;
        // The flag is set before any rolling, so a repeated drops event for this entity returns at
        // the check above instead of adding a second set.
        jiaoren.getPersistentData().m_128379_(COMMITTED, true);

        // The seed is the XOR of the low bits of m_20148_(), the level's m_46467_() and
        // SEED_NONCE, so the rolls repeat for the same entity and level value.
        RandomSource rng = RandomSource.m_216335_(
                jiaoren.m_20148_().getLeastSignificantBits() ^ level.m_46467_() ^ SEED_NONCE);
        List<ItemStack> natural = rollDrops(
                jiaoren.m_6162_(), jiaoren.getRealm(), jiaoren.isGenderMale(), rng);
        // Each stack that deathDrops returns is spawned at the entity's x, m_20227_(0.5D) and z,
        // and appended to the event's drop list.
        for (ItemStack stack : WorldNaturalLoot.deathDrops(jiaoren, natural)) {
            ItemEntity drop = new ItemEntity(level, jiaoren.m_20185_(), jiaoren.m_20227_(0.5D),
                    jiaoren.m_20189_(), stack);
            drop.m_32060_();
            event.getDrops().add(drop);
        }
    }

    public static List<ItemStack> rollDrops(boolean baby, Realm realm, boolean male,
            RandomSource rng) {
        List<ItemStack> drops = new ArrayList<>();
        // Babies and beasts without a realm get an empty list and use no random draws.
        if (baby || realm == null) return drops;
        for (Spell spell : BOOKS) {
            // Short-circuit: a spell unknown at this realm skips its draw, which shifts every
            // later roll. Each known book rolls on its own, e.g. a draw of 0.07 drops it and 0.12
            // does not.
            if (knowsAtRealm(realm, spell) && rng.m_188501_() < BOOK_CHANCE) {
                drops.add(new ItemStack(ModItems.spellBookItem(spell)));
            }
        }
        if (realm.ordinal() >= PEARL_MIN_REALM.ordinal() && rng.m_188501_() < PEARL_CHANCE) {
            drops.add(new ItemStack(ModItems.JIAO_PEARL.get()));
        }
        // The trident draw is taken before the gender check, so females use the same draw and
        // their later sequence matches that of males.
        if (realm.ordinal() >= TRIDENT_MIN_REALM.ordinal() && rng.m_188501_() < TRIDENT_CHANCE) {
            if (male) {
                drops.add(new ItemStack(ModItems.CANGLAN_TRIDENT.get()));
            }
        }
        return drops;
    }

    /** Exclusive-list grant check at this realm. */
    public static boolean knowsAtRealm(Realm realm, Spell spell) {
        return BeastKnowledgeRules.beastExclusiveSpellsFor(
                BeastLineage.JIAO_REN, realm).contains(spell);
    }

    /**
     * Same rolls, with the list then passed through WorldNaturalLoot.newDrops for the given world.
     */
    public static List<ItemStack> rollDrops(boolean baby, Realm realm, boolean male,
            RandomSource rng, ResourceKey<Level> world) {
        return WorldNaturalLoot.newDrops(world, rollDrops(baby, realm, male, rng));
    }
}
