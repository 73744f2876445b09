/*
 * Stops hostile mobs, villagers and non-demon wandering cultivators from appearing in the three
 * Qingqiu biomes when the world generates them. The position-check handler denies such spawns, and
 * it lets every wandering cultivator through. The join handler cancels such entities on the
 * server, wandering cultivators included. Spawns from commands, eggs, dispensers and buckets pass,
 * as do entities loaded from disk.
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
		return biome.m_203565_(QingqiuRegion.GROVE)
				|| biome.m_203565_(QingqiuRegion.HIGHLANDS)
				|| biome.m_203565_(QingqiuRegion.WATERS);
	}

	/** Mobs that may not be generated in Qingqiu biomes. */
	public static boolean forbidden(Mob mob) {
		if (mob instanceof WanderingCultivatorEntity wanderer) {
			// Only demon wanderers are allowed.
			return wanderer.race() != Race.DEMON;
		}
		// Any Enemy, any mob whose type is in the monster category, and anything extending
		// AbstractVillager is forbidden.
		return mob instanceof Enemy || mob.m_6095_().m_20674_() == MobCategory.MONSTER
				|| mob instanceof AbstractVillager;
	}

	/** Whether the spawn came from the world rather than a command, egg, dispenser or bucket. */
	public static boolean generated(MobSpawnType spawnType) {
		// A null spawn type counts as not generated, so those mobs are never blocked.
		return spawnType != null && spawnType != MobSpawnType.COMMAND && spawnType != MobSpawnType.SPAWN_EGG
				&& spawnType != MobSpawnType.DISPENSER && spawnType != MobSpawnType.BUCKET;
	}

	/**
	 * Lowest priority runs this after other handlers, so its DENY is the last result set.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void checkPosition(MobSpawnEvent.PositionCheck event) {
		// Wandering cultivators are never denied at the position check.
		if (event.getEntity() instanceof WanderingCultivatorEntity) return;
		if (!generated(event.getSpawnType()) || !forbidden(event.getEntity())) return;
		// The biome is read at the mob's block position.
		if (isQingqiu(event.getLevel().m_204166_(event.getEntity().m_20183_()))) {
			event.setResult(Event.Result.DENY);
		}
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void checkJoin(EntityJoinLevelEvent event) {
		// Client levels, entities loaded from disk and non-mobs are ignored. Non-demon wandering
		// cultivators, passed by the position check, are cancelled here.
		if (event.getLevel().f_46443_ || event.loadedFromDisk() || !(event.getEntity() instanceof Mob mob)) return;
		if (!generated(mob.getSpawnType()) || !forbidden(mob)) return;
		if (isQingqiu(event.getLevel().m_204166_(mob.m_20183_()))) event.setCanceled(true);
	}
}
