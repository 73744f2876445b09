/*
 * Adds origin pills to a creature's death drops. After filtering out summons, manufactured
 * cultivators, non-material sources and kills with no other killer, it rolls once per pill item
 * against that item's configured death chance and adds an item entity for each success. A
 * persistent-data flag is set before rolling, so a later drop event for the same entity adds
 * nothing even if the first one dropped no pills. The rolls are seeded from the UUID, so they are
 * fixed for each entity.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.config.BreakthroughLootConfig;
import com.teldavo.cultivation.cultivation.beast.DemonMaterialDropRules;
import com.teldavo.cultivation.entity.npc.CultivatorLike;
import com.teldavo.cultivation.entity.summon.OwnedSummon;
import com.teldavo.cultivation.entity.summon.SummonOwnerRules;
import com.teldavo.cultivation.registry.ModItems;

import java.util.List;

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
 * 生物死亡时按破境掉落配置中的死亡掉率，为每种上古遗丹各掷一次骰。召唤物与人造召唤的修士不掉落，
 * 需开启生物掉落规则并有击杀者；每个生物只结算一次。
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class OriginPillDropHandler {
    /**
     * Persistent-data key marking a victim whose pill rolls are settled.
     */
    private static final String COMMITTED = "teldavo_cultivation:origin_pill_drop_committed";

    private OriginPillDropHandler() {}

    /**
     * LOWEST priority runs after higher-priority handlers have acted on the same event.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void drops(LivingDropsEvent event) {
        LivingEntity victim = event.getEntity();
        if (!(victim.level() instanceof ServerLevel level)) return;
        if (!level.getGameRules().getBoolean(GameRules.RULE_DOMOBLOOT)) return;
        if (victim instanceof OwnedSummon) return;
        if (victim instanceof CultivatorLike npc && npc.isManufacturedSummon()) return;
        if (!DemonMaterialDropRules.isPotentialMaterialSource(victim)) return;
        if (victim.getPersistentData().getBoolean(COMMITTED)) return;

        LivingEntity killer = SummonOwnerRules.rulingActor(SoulStateHandler.resolveDamageActor(event.getSource()), level);
        // A missing killer or a self-kill returns before the flag is set, so a later event could
        // still roll.
        if (killer == null || killer == victim) return;
        victim.getPersistentData().putBoolean(COMMITTED, true);

        // 以 UUID 为种子，同一生物的掷骰结果固定。
        RandomSource random = RandomSource.create(victim.getUUID().getMostSignificantBits()
                ^ victim.getUUID().getLeastSignificantBits() ^ 0xBC19_0337_761A_BB2L);
        for (Item item : List.of(
                ModItems.ORIGIN_ASCENSION_PILL.get(),
                ModItems.ORIGIN_RENEWAL_PILL.get())) {
            var rule = BreakthroughLootConfig.rule(item);
            // A roll below the chance drops the pill; e.g. chance 0.05 and roll 0.03 drops, roll
            // 0.05 does not.
            if (random.nextDouble() >= BreakthroughLootConfig.chance(
                    rule.deathChance(), BreakthroughLootConfig.DEATH_DROP_MULTIPLIER)) continue;
            // Spawned at half the victim's height, with the default pickup delay.
            ItemEntity drop = new ItemEntity(level, victim.getX(), victim.getY(0.5), victim.getZ(), new ItemStack(item));
            drop.setDefaultPickUpDelay();
            event.getDrops().add(drop);
        }
    }
}
