/*
 * Adds extra loot when a QingxiaoYulinEntity dies on the server. The drop handler marks the
 * entity, seeds a random source from it, asks rollDrops for stacks and appends them to the event's
 * drop list. rollDrops and knowsAtRealm are public and take their inputs directly, so a roll can
 * be repeated with a fixed seed.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.beast.BeastKnowledgeRules;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.QingxiaoYulinEntity;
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

/** 情萧玉麟死亡战利品：仅在游戏规则允许掉落时结算，且每只只结算一次。 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class QingxiaoYulinLootHandler {
    /**
     * Chance for each eligible spell book, drawn separately per book.
     */
    public static final float BOOK_CHANCE = .10F;
    public static final float HEART_JADE_CHANCE = .08F;
    public static final Realm HEART_JADE_MIN_REALM = Realm.NASCENT_SOUL;
    /**
     * Mixed into the drop seed along with the UUID's low bits and the level time.
     */
    public static final long SEED_NONCE = 0x15A30C7E9B4L;
    /**
     * Set before rolling so a second drops event for the same entity adds nothing.
     */
    private static final String COMMITTED = "teldavo_cultivation:qingxiao_yulin_drops_committed";
    private static final Spell[] BOOKS = {Spell.QINGXIAO_HOWL, Spell.YULIN_HALO, Spell.TAYUN_QUAKE};

    private QingxiaoYulinLootHandler() {
    }

    /**
     * LOWEST runs after handlers of higher priority on the same event.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDrops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof QingxiaoYulinEntity entity)
                || !(entity.m_9236_() instanceof ServerLevel level)
                || !level.m_46469_().m_46207_(GameRules.f_46135_)
                || entity.getPersistentData().m_128471_(COMMITTED)) return;

        entity.getPersistentData().m_128379_(COMMITTED, true);
        // The same entity dying at the same level time always gets the same seed and so the same
        // drops.
        RandomSource random = RandomSource.m_216335_(entity.m_20148_().getLeastSignificantBits() ^ level.m_46467_()
                ^ SEED_NONCE);
        for (ItemStack stack : rollDrops(entity.m_6162_(), entity.getRealm(), random)) {
            ItemEntity drop = new ItemEntity(level, entity.m_20185_(), entity.m_20227_(.5D), entity.m_20189_(), stack);
            drop.m_32060_();
            event.getDrops().add(drop);
        }
    }

    /** 按境界资格判定掉落；幼体或无境界时不掉落。 */
    public static List<ItemStack> rollDrops(boolean baby, Realm realm, RandomSource random) {
        List<ItemStack> drops = new ArrayList<>();
        if (baby || realm == null) return drops;
        // A book draws from random only if the realm knows its spell, since && skips the draw
        // otherwise; changing BOOKS or its order shifts every later draw.
        for (Spell spell : BOOKS) {
            if (knowsAtRealm(realm, spell) && random.m_188501_() < BOOK_CHANCE) {
                drops.add(new ItemStack(ModItems.spellBookItem(spell)));
            }
        }
        // Realms compare by declaration order, so any realm declared at or after NASCENT_SOUL
        // qualifies.
        if (realm.ordinal() >= HEART_JADE_MIN_REALM.ordinal() && random.m_188501_() < HEART_JADE_CHANCE) {
            drops.add(new ItemStack(ModItems.YULIN_HEART_JADE.get()));
        }
        return drops;
    }

    /**
     * True when BeastKnowledgeRules lists the spell among the QINGXIAO_YULIN lineage's exclusive
     * spells for that realm.
     */
    public static boolean knowsAtRealm(Realm realm, Spell spell) {
        return BeastKnowledgeRules.beastExclusiveSpellsFor(BeastLineage.QINGXIAO_YULIN, realm).contains(spell);
    }
}
