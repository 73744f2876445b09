/*
 * Adds rare breakthrough materials to the deaths of cultivators and players at high realms.
 * onDrops handles ordinary deaths by appending items to the event's drop list, while
 * onCommittedCultivatorDeath covers wandering cultivators whose death event was cancelled but
 * marked committed by CommittedDeathLedger, spawning items directly. Both require the same game
 * rule, skip dimensions whose path contains "inner_world", and share one persistent-data flag, so
 * a victim gets progression rolls from only one of them.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.entity.npc.CultivatorLike;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.loot.BreakthroughMaterialLoot;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.tianji.TianjiNpc;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = TeldavoCultivationMod.MODID)
public final class ProgressionMaterialDrops {
    private ProgressionMaterialDrops() {}

    @SubscribeEvent
    public static void onDrops(LivingDropsEvent event) {
        LivingEntity victim = event.getEntity();
        // Summons marked as manufactured never drop progression materials.
        if (victim instanceof CultivatorLike summon && summon.isManufacturedSummon()) return;
        if (!(victim.m_9236_() instanceof ServerLevel level)
                || !level.m_46469_().m_46207_(GameRules.f_46135_)) return;
        if (level.m_46472_().m_135782_().m_135815_().contains("inner_world")) return;

        if (victim instanceof WanderingCultivatorEntity npc && (npc.isNpcSoulState()
                || npc.isHeartDemonTrial() || npc.isDifuReaper())) return;

        // Marks the victim so progression drops are rolled only once.
        String receipt = "teldavo_cultivation:progression_drops";
        if (victim.getPersistentData().m_128471_(receipt)) return;
        victim.getPersistentData().m_128379_(receipt, true);

        Realm realm = Realm.MORTAL;
        boolean progression = false;
        // Players without cultivation data or in soul state drop nothing. Villagers pass with
        // realm MORTAL and progression false, so they reach the rolls but can never win one.
        if (victim instanceof Player player) {
            CultivationData data = CultivationCapability.get(player).orElse(null);
            if (data == null || data.isSoulState()) return;
            realm = data.getRealm();
            progression = true;
        } else if (victim instanceof CultivatorLike npc) {
            realm = npc.getRealm();
            progression = true;
        } else if (!(victim instanceof Villager)) {
            return;
        }
        // Progression dice are independent: if the Dharma Bone roll misses,
        // the Mahayana check still gets its own roll.
        if (progression && realm.ordinal() >= Realm.BODY_INTEGRATION.ordinal()
                && victim.m_217043_().m_188501_() < (victim instanceof Player
                ? BreakthroughMaterialLoot.DHARMA_BONE.playerDeathChance()
                : BreakthroughMaterialLoot.DHARMA_BONE.naturalDeathChance())) {
            add(event, level, new ItemStack(ModItems.DHARMA_BONE.get()));
        }
        if (progression && realm.ordinal() >= Realm.MAHAYANA.ordinal()
                && victim.m_217043_().m_188501_() < (victim instanceof Player
                ? BreakthroughMaterialLoot.DAO_TRACE.playerDeathChance()
                : BreakthroughMaterialLoot.DAO_TRACE.naturalDeathChance())) {
            add(event, level, new ItemStack(ModItems.DAO_TRACE.get()));
        }
    }

    /**
     * The item is placed at the victim's x and z at half its height and put on the event's drop
     * list rather than spawned here.
     */
    private static void add(LivingDropsEvent event, ServerLevel level, ItemStack stack) {
        LivingEntity victim = event.getEntity();
        ItemEntity drop = new ItemEntity(level, victim.m_20185_(), victim.m_20227_(0.5D),
                victim.m_20189_(), stack);
        drop.m_32060_();
        event.getDrops().add(drop);
    }

    /**
     * receiveCanceled is required because this path acts only on cancelled deaths, which a normal
     * subscriber would never see.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onCommittedCultivatorDeath(LivingDeathEvent event) {
        if (!event.isCanceled() || !CommittedDeathLedger.isMarkedCommitted(event)) return;
        if (!(event.getEntity() instanceof WanderingCultivatorEntity victim)
                || !(victim.m_9236_() instanceof ServerLevel level)
                || !level.m_46469_().m_46207_(GameRules.f_46135_)
                || level.m_46472_().m_135782_().m_135815_().contains("inner_world")) return;
        // Trial, reaper, summon and envoy cultivators are excluded.
        if (victim.isHeartDemonTrial() || victim.isDifuReaper()
                || victim.isManufacturedSummon() || TianjiNpc.isEnvoy(victim)) return;

        // Same key as in onDrops, so whichever handler reaches the victim first rolls, and the
        // other returns.
        String receipt = "teldavo_cultivation:progression_drops";
        if (victim.getPersistentData().m_128471_(receipt)) return;
        victim.getPersistentData().m_128379_(receipt, true);

        // Only reached for cancelled deaths that the ledger has marked as committed.
        Realm realm = victim.getRealm();
        // The victim is always a wandering cultivator here, so only natural-death chances are
        // used.
        if (realm.ordinal() >= Realm.BODY_INTEGRATION.ordinal()
                && victim.m_217043_().m_188501_()
                < BreakthroughMaterialLoot.DHARMA_BONE.naturalDeathChance()) {
            spawn(level, victim, new ItemStack(ModItems.DHARMA_BONE.get()));
        }
        if (realm.ordinal() >= Realm.MAHAYANA.ordinal()
                && victim.m_217043_().m_188501_()
                < BreakthroughMaterialLoot.DAO_TRACE.naturalDeathChance()) {
            spawn(level, victim, new ItemStack(ModItems.DAO_TRACE.get()));
        }
    }

    /**
     * Spawns directly into the level; if the level refuses the item it is lost, and the warning
     * logs the item, the victim's UUID and its position.
     */
    private static void spawn(ServerLevel level, WanderingCultivatorEntity victim, ItemStack stack) {
        ItemEntity drop = new ItemEntity(level, victim.m_20185_(), victim.m_20227_(0.5D),
                victim.m_20189_(), stack);
        drop.m_32060_();
        if (!level.m_7967_(drop)) {
            TeldavoCultivationMod.LOGGER.warn(
                    "Progression drop {} for cultivator {} was refused at {}",
                    stack.m_41720_(), victim.m_20148_(), victim.m_20183_());
        }
    }
}
