/*
 * Adds chance drops of dharma bones and dao traces when cultivators die, but only while a game
 * rule is on and outside dimensions whose path contains inner_world. onDrops handles ordinary
 * deaths by adding the items to the event's drop list. onCommittedCultivatorDeath handles
 * wandering cultivators whose death event was canceled after CommittedDeathLedger marked it
 * committed, and spawns the items into the level directly. Both set the same persistent-data flag,
 * so an entity rolls at most once across the two paths. A higher realm unlocks each item, and each
 * item rolls independently against its configured death chance.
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

/** Death drops of breakthrough progression materials from cultivators. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class ProgressionMaterialDrops {
    private ProgressionMaterialDrops() {}

    @SubscribeEvent
    public static void onDrops(LivingDropsEvent event) {
        LivingEntity entity = event.getEntity();
        // Manufactured summons never drop progression materials.
        if (entity instanceof CultivatorLike summon && summon.isManufacturedSummon()) return;
        // Drops need a server level with the game rule checked here enabled.
        if (!(entity.m_9236_() instanceof ServerLevel level)
                || !level.m_46469_().m_46207_(GameRules.f_46135_)) {
            return;
        }
        if (level.m_46472_().m_135782_().m_135815_().contains("inner_world")) return;
        // Wandering cultivators in soul state, in a heart demon trial or acting as a Difu reaper
        // are excluded.
        if (entity instanceof WanderingCultivatorEntity wanderingNpc
                && (wanderingNpc.isNpcSoulState() || wanderingNpc.isHeartDemonTrial()
                    || wanderingNpc.isDifuReaper())) {
            return;
        }

        // Marks the entity so the progression drops are rolled only once.
        String handled = "teldavo_cultivation:progression_drops";
        // The flag is set before the realm checks, so an entity that returns below is still
        // marked, and a later death through either handler skips it.
        if (entity.getPersistentData().m_128471_(handled)) return;
        entity.getPersistentData().m_128379_(handled, true);

        // These defaults apply when the entity has no realm; only players and CultivatorLike
        // entities set eligibleRealm.
        Realm realm = Realm.MORTAL;
        boolean eligibleRealm = false;
        if (entity instanceof Player player) {
            CultivationData data = CultivationCapability.get(player).orElse(null);
            // A player without data or in soul state drops nothing.
            if (data == null || data.isSoulState()) return;
            realm = data.getRealm();
            eligibleRealm = true;
        } else if (entity instanceof CultivatorLike cultivator) {
            realm = cultivator.getRealm();
            eligibleRealm = true;
        } else if (!(entity instanceof Villager)) {
            return;
        }

        // The thresholds compare enum ordinals, so any realm declared at or after BODY_INTEGRATION
        // qualifies; a MAHAYANA entity rolls for both items, each with its own random draw, and
        // may drop both.
        if (eligibleRealm && realm.ordinal() >= Realm.BODY_INTEGRATION.ordinal()
                && entity.m_217043_().m_188501_() < BreakthroughMaterialLoot.DHARMA_BONE.deathChance()) {
            add(event, level, new ItemStack(ModItems.DHARMA_BONE.get()));
        }
        if (eligibleRealm && realm.ordinal() >= Realm.MAHAYANA.ordinal()
                && entity.m_217043_().m_188501_() < BreakthroughMaterialLoot.DAO_TRACE.deathChance()) {
            add(event, level, new ItemStack(ModItems.DAO_TRACE.get()));
        }
    }

    private static void add(LivingDropsEvent event, ServerLevel level, ItemStack stack) {
        LivingEntity entity = event.getEntity();
        // The item appears at the entity's horizontal position, halfway up its height.
        ItemEntity drop = new ItemEntity(level, entity.m_20185_(), entity.m_20227_(0.5D), entity.m_20189_(), stack);
        drop.m_32060_();
        // Adding the item to the event's list lets it spawn along with the entity's other drops.
        event.getDrops().add(drop);
    }

    /**
     * LOWEST priority with receiveCanceled lets this handler see the death after the other
     * handlers have run, and it acts only when the death ended up canceled, so the items are
     * spawned here instead of through onDrops.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onCommittedCultivatorDeath(LivingDeathEvent event) {
        // These are the same exclusions as onDrops plus Tianji envoys, and the handler also
        // requires that CommittedDeathLedger marked this event as committed.
        if (!event.isCanceled() || !CommittedDeathLedger.isMarkedCommitted(event)
                || !(event.getEntity() instanceof WanderingCultivatorEntity victim)
                || !(victim.m_9236_() instanceof ServerLevel level)
                || !level.m_46469_().m_46207_(GameRules.f_46135_)
                || level.m_46472_().m_135782_().m_135815_().contains("inner_world")
                || victim.isHeartDemonTrial() || victim.isDifuReaper()
                || victim.isManufacturedSummon()
                || TianjiNpc.isEnvoy(victim)) {
            return;
        }

        // This is the same key as in onDrops, so whichever path runs first claims the entity.
        String handled = "teldavo_cultivation:progression_drops";
        if (victim.getPersistentData().m_128471_(handled)) return;
        victim.getPersistentData().m_128379_(handled, true);
        Realm realm = victim.getRealm();
        if (realm.ordinal() >= Realm.BODY_INTEGRATION.ordinal()
                && victim.m_217043_().m_188501_() < BreakthroughMaterialLoot.DHARMA_BONE.deathChance()) {
            spawn(level, victim, new ItemStack(ModItems.DHARMA_BONE.get()));
        }
        if (realm.ordinal() >= Realm.MAHAYANA.ordinal()
                && victim.m_217043_().m_188501_() < BreakthroughMaterialLoot.DAO_TRACE.deathChance()) {
            spawn(level, victim, new ItemStack(ModItems.DAO_TRACE.get()));
        }
    }

    /**
     * Spawns the item straight into the level; if the level refuses it, the item is lost and only
     * a warning with the item, the victim's UUID and its block position is logged.
     */
    private static void spawn(ServerLevel level, WanderingCultivatorEntity victim, ItemStack stack) {
        ItemEntity drop = new ItemEntity(level, victim.m_20185_(),
                victim.m_20227_(0.5D), victim.m_20189_(), stack);
        drop.m_32060_();
        if (!level.m_7967_(drop)) {
            TeldavoCultivationMod.LOGGER.warn(
                    "Progression drop {} for cultivator {} was refused at {}",
                    stack.m_41720_(), victim.m_20148_(), victim.m_20183_());
        }
    }
}
