/*
 * Works out which beast lineage's features should be drawn on a living entity on the client, and
 * keeps the local player's entry in ClientRaceFormCache matching its capability data.
 * visibleLineage picks its data source by entity kind: a preview player carries its own lineage, a
 * wandering cultivator exposes race, form and bloodline itself, the local player is read from its
 * capability, and any other player falls back to the cache. onClientTick rewrites the local entry
 * only when race, bloodline id or form changes, and logging out empties the cache.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.beast.MowuRules;
import com.teldavo.cultivation.cultivation.race.BloodlineFeatureRules;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Client-side lookup of the bloodline whose features are visible on an entity,
 * and keeps the local player's race/form entry in the client cache up to date.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class BloodlineFeatureClient {
	private BloodlineFeatureClient() {}

	@Nullable
	public static BeastLineage visibleLineage(@Nullable LivingEntity living) {
		if (living instanceof FatePreviewPlayer preview) {
			// A preview flagged as beast shows no features, whatever lineage it holds.
			return preview.beast ? null : preview.lineage;
		}
		if (living instanceof WanderingCultivatorEntity npc) {
			if (MowuRules.family(npc.bloodline())) return null; // Mowu family lineages never show features.
			return BloodlineFeatureRules.visibleFor(npc.race(), npc.humanForm(), npc.bloodline()) ? npc.bloodline() : null;
		}
		if (living instanceof Player p) {
			// The local player reads its capability directly, so its result does not wait for the
			// tick below to refresh the cache.
			if (p == Minecraft.m_91087_().f_91074_) {
				CultivationData data = CultivationCapability.get(p).orElse(null);
				if (data == null) return null;
				return BloodlineFeatureRules.visibleFor(data.getRace(), data.isHumanForm(), data.getBloodline())
						? data.getBloodline() : null;
			}
			// Other players have only cached data; with no entry they show no features.
			ClientRaceFormCache.Entry cache = ClientRaceFormCache.get(p.m_20148_());
			if (cache == null) return null;
			BeastLineage ln = BeastLineage.byId(cache.bloodlineId());
			return BloodlineFeatureRules.visibleFor(cache.race(), cache.humanForm(), ln) ? ln : null;
		}
		return null;
	}

	@SubscribeEvent
	public static void onClientTick(TickEvent.ClientTickEvent e) {
		// Acting only in the END phase makes the sync run once per client tick.
		if (e.phase != TickEvent.Phase.END) return;
		LocalPlayer p = Minecraft.m_91087_().f_91074_;
		if (p == null) return;
		CultivationData d = CultivationCapability.get(p).orElse(null);
		if (d == null) return;
		ClientRaceFormCache.Entry old = ClientRaceFormCache.get(p.m_20148_());
		// When nothing has changed the put is skipped, so the map is not rewritten every tick.
		if (old != null && old.race() == d.getRace()
				&& old.bloodlineId().equals(d.getBloodlineId())
				&& old.humanForm() == d.isHumanForm()) return;
		// This short put keeps the old entry's sex, animation, growth, half-form and skin fields.
		ClientRaceFormCache.put(p.m_20148_(), d.getRace(), d.getBloodlineId(), d.isHumanForm());
	}

	@SubscribeEvent
	public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut e) {
		// Without this, entries keyed by UUID would carry over into the next session.
		ClientRaceFormCache.clear();
	}
}
