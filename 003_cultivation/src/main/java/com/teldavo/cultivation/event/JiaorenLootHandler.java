/*
 * Adds loot to jiaoren deaths on the server while the checked game rule is on. A persistent flag
 * makes sure one entity rolls its drops only once. The random source is seeded from the entity's
 * UUID, the level's game time and a fixed nonce, and is then passed to rollDrops. The drops are
 * spell books the lineage knows at the jiaoren's realm, a pearl from a minimum realm, and a
 * trident from another minimum realm that only males can drop.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.beast.BeastKnowledgeRules;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.JiaorenEntity;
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
public final class JiaorenLootHandler {
    public static final float BOOK_CHANCE = 0.10F;
    public static final float PEARL_CHANCE = 0.08F;
    public static final float TRIDENT_CHANCE = 0.03F;
    public static final Realm PEARL_MIN_REALM = Realm.NASCENT_SOUL;
    public static final Realm TRIDENT_MIN_REALM = Realm.SOUL_FORMATION;
    /**
     * Mixed into the drop seed by XOR. It separates this handler's sequence from others built from
     * the same UUID and time.
     */
    public static final long SEED_NONCE = 0x31A09E7C5D2L;

    private static final Spell[] BOOKS = {
            Spell.CANGLAN_TORRENT,
            Spell.MOONTIDE_VEIL,
            Spell.JIAOZHU_TEARS
    };
    private static final String COMMITTED = "teldavo_cultivation:jiaoren_drops_committed";

    private JiaorenLootHandler() {
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDrops(LivingDropsEvent event) {
        // Lowest priority lets other listeners edit the drop list first. A second drop event for
        // the same entity returns here once the committed flag is set.
        if (!(event.getEntity() instanceof JiaorenEntity jiaoren)
                || !(jiaoren.m_9236_() instanceof ServerLevel level)
                || !level.m_46469_().m_46207_(GameRules.f_46135_)
                || jiaoren.getPersistentData().m_128471_(COMMITTED)) {
            return;
        }
        jiaoren.getPersistentData().m_128379_(COMMITTED, true);
        RandomSource random = RandomSource.m_216335_(
                jiaoren.m_20148_().getLeastSignificantBits() ^ level.m_46467_() ^ SEED_NONCE);
        List<ItemStack> drops = rollDrops(
                jiaoren.m_6162_(), jiaoren.getRealm(), jiaoren.isGenderMale(), random);
        for (ItemStack stack : drops) {
            ItemEntity drop = new ItemEntity(level, jiaoren.m_20185_(), jiaoren.m_20227_(0.5D), jiaoren.m_20189_(), stack);
            // Gives each stack the default pickup delay before it is added to the event's drop
            // list.
            drop.m_32060_();
            event.getDrops().add(drop);
        }
    }

    /**
     * Returns no drops for babies or when the realm is null. Otherwise it rolls each step in a
     * fixed order, and the order matters because every roll consumes one value from the shared
     * random.
     */
    public static List<ItemStack> rollDrops(boolean baby, Realm realm, boolean male, RandomSource random) {
        List<ItemStack> drops = new ArrayList<>();
        if (baby || realm == null) {
            return drops;
        }
        for (Spell spell : BOOKS) {
            // A book the lineage does not know at this realm short-circuits before the roll, so no
            // random value is consumed for it. Each known book gets its own independent 10%
            // chance.
            if (knowsAtRealm(realm, spell) && random.m_188501_() < BOOK_CHANCE) {
                drops.add(new ItemStack(ModItems.spellBookItem(spell)));
            }
        }
        // The realm gate compares enum ordinals, so it depends on the declaration order of Realm.
        // Below the gate, the pearl roll is skipped entirely.
        if (realm.ordinal() >= PEARL_MIN_REALM.ordinal()
                && random.m_188501_() < PEARL_CHANCE) {
            drops.add(new ItemStack(ModItems.JIAO_PEARL.get()));
        }
        if (realm.ordinal() >= TRIDENT_MIN_REALM.ordinal()) {
            // 无论性别都掷骰，保持随机序列一致。
            boolean rolled = random.m_188501_() < TRIDENT_CHANCE;
            if (rolled && male) {
                drops.add(new ItemStack(ModItems.CANGLAN_TRIDENT.get()));
            }
        }
        return drops;
    }

    /**
     * True when the jiaoren lineage's exclusive spell list for this realm contains the spell.
     */
    public static boolean knowsAtRealm(Realm realm, Spell spell) {
        return BeastKnowledgeRules.beastExclusiveSpellsFor(BeastLineage.JIAO_REN, realm).contains(spell);
    }
}
