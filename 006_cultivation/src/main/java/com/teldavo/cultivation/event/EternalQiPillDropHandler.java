/*
 * Adds chance-based drops of two qi gathering pills to a dying entity's drop list. It runs at
 * LOWEST priority, after other drop listeners. Owned summons, manufactured cultivator summons,
 * kills on the client, kills with a game rule off, non-material sources and kills with no outside
 * attacker produce nothing. A persistent flag is set before rolling. After that, each pill rolls
 * on its own against its configured death chance.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.config.BreakthroughLootConfig;
import com.teldavo.cultivation.cultivation.beast.DemonMaterialDropRules;
import com.teldavo.cultivation.entity.npc.CultivatorLike;
import com.teldavo.cultivation.entity.summon.OwnedSummon;
import com.teldavo.cultivation.entity.summon.SummonOwnerRules;
import com.teldavo.cultivation.registry.ModItems;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Rolls the qi gathering pill drops once per killed material source; the roll is seeded by the victim's UUID.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class EternalQiPillDropHandler {
    /**
     * Persistent-data key on the victim. Once set, any later drop event for the same entity
     * returns early, so the pills can never be rolled twice.
     */
    private static final String COMMITTED =
            "teldavo_cultivation:eternal_qi_pill_drop_committed";

    private EternalQiPillDropHandler() {}

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDrops(LivingDropsEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity instanceof OwnedSummon) {
            return;
        }
        if (!(entity.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        if (!level.m_46469_().m_46207_(GameRules.f_46135_)
                || !DemonMaterialDropRules.isPotentialMaterialSource(entity)
                || entity.getPersistentData().m_128471_(COMMITTED)) {
            return;
        }
        if (entity instanceof CultivatorLike summon && summon.isManufacturedSummon()) {
            return;
        }
        // The damage actor is mapped to its ruling owner, so a summon's kill counts for its owner.
        // A null result or a self-kill gives no pills.
        LivingEntity attacker = SummonOwnerRules.rulingActor(
                SoulStateHandler.resolveDamageActor(event.getSource()), level);
        if (attacker == null || attacker == entity) {
            return;
        }
        // The flag is written before rolling, so it stays set even when neither roll succeeds.
        entity.getPersistentData().m_128379_(COMMITTED, true);
        roll(event, level, ModItems.ETERNAL_QI_GATHERING_PILL.get(), 6787383809764946059L);
        roll(event, level, ModItems.MYRIAD_QI_GATHERING_PILL.get(), 2315309379786043531L);
    }

    /**
     * The chance comes from the pill's configured death chance combined with the death-drop
     * multiplier. The seed XORs the two UUID halves with a per-pill salt. The same victim
     * therefore always gives the same result for a given pill, while the two pills roll
     * independently.
     */
    private static void roll(LivingDropsEvent event, ServerLevel level, Item pill, long salt) {
        LivingEntity entity = event.getEntity();
        BreakthroughLootConfig.Rule rule = BreakthroughLootConfig.rule(pill);
        double chance = BreakthroughLootConfig.chance(rule.deathChance(), BreakthroughLootConfig.DEATH_DROP_MULTIPLIER);
        RandomSource random = RandomSource.m_216335_(entity.m_20148_().getLeastSignificantBits()
                ^ entity.m_20148_().getMostSignificantBits() ^ salt);
        // The draw lies in [0, 1), so a chance of 0 never drops and a chance of 1 or more always
        // drops. For example, with a chance of 0.3, a draw of 0.29 drops the pill and a draw of
        // 0.3 does not.
        if (random.m_188500_() >= chance) {
            return;
        }
        // A single pill spawns at the victim's position and is added to the event's drop list
        // rather than placed in the world directly.
        ItemEntity item = new ItemEntity(level, entity.m_20185_(), entity.m_20227_(0.5D), entity.m_20189_(),
                new ItemStack(pill));
        item.m_32060_();
        event.getDrops().add(item);
    }
}
