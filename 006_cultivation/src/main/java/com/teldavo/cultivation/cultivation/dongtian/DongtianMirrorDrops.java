/*
 * Adds a rare item drop when certain beasts die at the hands of a player-side actor, running at
 * lowest priority after other drop handlers. It ignores deaths when the loot game rule is off,
 * summons and cultivator NPCs, entities that are not material sources or not of a rare realm, and
 * entities already flagged. A flag in the entity's persistent data is written before the roll.
 * This means each entity rolls at most once, and the UUID-derived seed makes the outcome the same
 * for that entity.
 */
package com.teldavo.cultivation.cultivation.dongtian;

import com.teldavo.cultivation.config.BreakthroughLootConfig;
import com.teldavo.cultivation.cultivation.beast.DemonMaterialDropRules;
import com.teldavo.cultivation.entity.npc.CultivatorLike;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.entity.summon.OwnedSummon;
import com.teldavo.cultivation.entity.summon.SummonOwnerRules;
import com.teldavo.cultivation.event.SoulStateHandler;
import com.teldavo.cultivation.registry.ModItems;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Rare death drop of the Dong Xu Ling Jian from rare-realm beasts, rolled at most once per entity. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class DongtianMirrorDrops {
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void drops(LivingDropsEvent event) {
        LivingEntity entity = event.getEntity();
        if (!(entity.m_9236_() instanceof ServerLevel level) || !level.m_46469_().m_46207_(GameRules.f_46135_) || entity instanceof OwnedSummon || entity instanceof WanderingCultivatorEntity || entity instanceof CultivatorLike npc && npc.isManufacturedSummon() || !DemonMaterialDropRules.isPotentialMaterialSource(entity) || !DongtianRules.rareRealm(DemonMaterialDropRules.beastRealm(entity)) || entity.getPersistentData().m_128471_(COMMITTED)) return;
        LivingEntity actor = SummonOwnerRules.rulingActor(SoulStateHandler.resolveDamageActor(event.getSource()), level);
        // Returning here leaves the flag unset, so a later death event with a real actor can still
        // roll.
        if (actor == null || actor == entity) return;
        // The flag is written before the roll, so a failed roll also uses up the entity's single
        // chance.
        entity.getPersistentData().m_128379_(COMMITTED, true);
        // Seeded by the entity UUID so the roll is deterministic per entity
        var random = RandomSource.m_216335_(entity.m_20148_().getMostSignificantBits() ^ entity.m_20148_().getLeastSignificantBits() ^ 0x918376ac_df15276L);
        var rule = BreakthroughLootConfig.rule(ModItems.DONG_XU_LING_JIAN.get());
        // The drop happens only when the seeded draw falls below the configured death chance
        // scaled by the death-drop multiplier.
        if (random.m_188500_() >= BreakthroughLootConfig.chance(rule.deathChance(), BreakthroughLootConfig.DEATH_DROP_MULTIPLIER)) return;
        ItemEntity item = new ItemEntity(level, entity.m_20185_(), entity.m_20227_(0.5D), entity.m_20189_(), new ItemStack(ModItems.DONG_XU_LING_JIAN.get()));
        item.m_32060_(); event.getDrops().add(item);
    }

    /**
     * Persistent-data key for the once-per-entity flag.
     */
    private static final String COMMITTED = "teldavo_cultivation:dongtian_mirror_drop_committed";
}
