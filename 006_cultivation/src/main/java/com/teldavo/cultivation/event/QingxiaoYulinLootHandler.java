/*
 * Adds the Qingxiao Yulin's death drops (exclusive spell books and a chance at a heart jade) at
 * most once per entity. onLivingDrops keeps only server-side entities and checks a game rule and a
 * persistent-data mark, then sets the mark. It seeds a random source, passes the result of
 * rollDrops through WorldNaturalLoot.deathDrops, and adds each returned stack to the event's drop
 * list as an item entity. rollDrops and knowsAtRealm decide what is rolled. The world-aware
 * overload reuses the same roll.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.beast.BeastKnowledgeRules;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.QingxiaoYulinEntity;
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
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Death drops of the Qingxiao Yulin: its exclusive spell books plus an 8% chance of a
 * {@code YULIN_HEART_JADE} (gated to ≥Nascent Soul).
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class QingxiaoYulinLootHandler {

    private QingxiaoYulinLootHandler() {
    }

    public static final float BOOK_CHANCE = 0.10f;
    /**
     * Heart-jade probability: a single float draw below 0.08 yields one jade.
     */
    public static final float HEART_JADE_CHANCE = 0.08f;
    /**
     * Compared by enum ordinal in rollDrops, so every realm declared at or after this one
     * qualifies.
     */
    public static final Realm HEART_JADE_MIN_REALM = Realm.NASCENT_SOUL;
    public static final long SEED_NONCE = 0x15A30C7E9B4L;

    /**
     * Persistent-data key marking that this entity's drops were already decided, so a later drops
     * event for it adds nothing.
     */
    private static final String COMMITTED = "teldavo_cultivation:qingxiao_yulin_drops_committed";
    private static final Spell[] BOOKS = {
            Spell.QINGXIAO_HOWL,
            Spell.YULIN_HALO,
            Spell.TAYUN_QUAKE,
    };

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDrops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof QingxiaoYulinEntity yulin)) {
            return;
        }
        if (!(yulin.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        // Returns early when the game rule read here is off or the entity is already marked. The
        // check comes before the mark is written below.
        if (!level.m_46469_().m_46207_(GameRules.f_46135_)
                || yulin.getPersistentData().m_128471_(COMMITTED)) {
            return;
        }
        // Marked before rolling, so even an empty result counts as the entity's one attempt.
        yulin.getPersistentData().m_128379_(COMMITTED, true);

        // The seed XORs the low bits of the UUID, a level value and SEED_NONCE, so identical
        // inputs give identical rolls. The nonce differs from the fox handler's.
        RandomSource rng = RandomSource.m_216335_(yulin.m_20148_().getLeastSignificantBits()
                ^ level.m_46467_() ^ SEED_NONCE);

        List<ItemStack> stacks = rollDrops(yulin.m_6162_(), yulin.getRealm(), rng);
        List<ItemStack> naturalStacks = WorldNaturalLoot.deathDrops(yulin, stacks);
        for (ItemStack stack : naturalStacks) {
            // Each stack becomes an item entity at the entity's coordinates and is appended to the
            // event's drop list.
            ItemEntity ent = new ItemEntity(level, yulin.m_20185_(), yulin.m_20227_(0.5d), yulin.m_20189_(), stack);
            ent.m_32060_();
            event.getDrops().add(ent);
        }
    }

    // A baby yields nothing (not even a heart jade); otherwise the book rolls come first,
    // then a realm-gated heart-jade roll.
    public static List<ItemStack> rollDrops(boolean baby, Realm realm, RandomSource rng) {
        List<ItemStack> out = new ArrayList<>();
        if (baby || realm == null) {
            return out;
        }
        // One draw is taken per book the realm allows, in BOOKS order. Books the realm does not
        // allow take no draw.
        for (Spell spell : BOOKS) {
            if (!knowsAtRealm(realm, spell)) {
                continue;
            }
            if (rng.m_188501_() < BOOK_CHANCE) {
                out.add(new ItemStack(ModItems.spellBookItem(spell)));
            }
        }
        // The jade draw follows all book draws, so which float it receives depends on how many
        // books were rolled first. For example, a qualifying realm with a jade draw of 0.05 gets
        // the jade, and a draw of 0.09 does not. A realm below the minimum takes no jade draw at
        // all.
        if (realm.ordinal() >= HEART_JADE_MIN_REALM.ordinal() && rng.m_188501_() < HEART_JADE_CHANCE) {
            out.add(new ItemStack((ItemLike) ModItems.YULIN_HEART_JADE.get()));
        }
        return out;
    }

    public static boolean knowsAtRealm(Realm realm, Spell spell) {
        // Eligibility comes entirely from the Yulin lineage's exclusive-spell list for the given
        // realm.
        return BeastKnowledgeRules.beastExclusiveSpellsFor(BeastLineage.QINGXIAO_YULIN, realm)
                .contains(spell);
    }

    // World-aware variant: the rolled drops are filtered through WorldNaturalLoot.newDrops.
    public static List<ItemStack> rollDrops(boolean baby, Realm realm, RandomSource rng,
                                            ResourceKey<Level> worldKey) {
        return WorldNaturalLoot.newDrops(worldKey, rollDrops(baby, realm, rng));
    }
}
