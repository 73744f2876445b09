/*
 * Stops hostile mobs, monster-category mobs and villagers from appearing on their own in the three
 * Qingqiu biomes, while spawns from commands, spawn eggs, dispensers and buckets still go through.
 * Mobs are screened twice: the spawn position check denies them at lowest priority, and the join
 * event cancels them at highest priority for entities not loaded from disk.
 */
package com.teldavo.cultivation.worldgen.qingqiu;

import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.level.biome.Biome;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class QingqiuSpawnPolicy {
    private QingqiuSpawnPolicy() {
    }

    public static boolean isQingqiu(Holder<Biome> biome) {
        return biome.is(QingqiuRegion.GROVE)
                || biome.is(QingqiuRegion.HIGHLANDS)
                || biome.is(QingqiuRegion.WATERS);
    }

    /**
     * A wandering cultivator is forbidden only when its race is not DEMON. Any other mob is
     * forbidden if it is an Enemy, belongs to the MONSTER category or is a villager.
     */
    public static boolean forbidden(Mob mob) {
        if (mob instanceof WanderingCultivatorEntity entity) return entity.race() != Race.DEMON;
        return mob instanceof Enemy
                || mob.getType().getCategory() == MobCategory.MONSTER
                || mob instanceof AbstractVillager;
    }

    /**
     * A null spawn type counts as not generated, so mobs joining with no recorded spawn type are
     * let through.
     */
    public static boolean generated(MobSpawnType type) {
        return type != null && type != MobSpawnType.COMMAND
                && type != MobSpawnType.SPAWN_EGG
                && type != MobSpawnType.DISPENSER
                && type != MobSpawnType.BUCKET;
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void checkPosition(MobSpawnEvent.PositionCheck event) {
        // Cultivators skip the position check entirely, so non-demon cultivators are removed only
        // by checkJoin.
        if (event.getEntity() instanceof WanderingCultivatorEntity) return;
        if (generated(event.getSpawnType()) && forbidden(event.getEntity())
                && isQingqiu(event.getLevel().getBiome(event.getEntity().blockPosition()))) {
            event.setResult(Event.Result.DENY);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void checkJoin(EntityJoinLevelEvent event) {
        // Entities loaded from disk are skipped, so mobs already saved in the biome are not
        // removed.
        if (event.getLevel().isClientSide || event.loadedFromDisk()
                || !(event.getEntity() instanceof Mob mob)) return;
        if (generated(mob.getSpawnType()) && forbidden(mob)
                && isQingqiu(event.getLevel().getBiome(mob.blockPosition()))) event.setCanceled(true);
    }
}
