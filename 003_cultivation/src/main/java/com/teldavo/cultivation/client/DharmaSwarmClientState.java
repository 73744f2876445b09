/*
 * Keeps a client-side table of per-sword stop lists from DharmaSwarmPacket messages, keyed by
 * entity UUID and tied to an entity id and seed. accept validates each packet and merges it into
 * the table. stopFor gives stored stops to callers only while the NatalSwordClientState stage seed
 * still matches. The end-of-tick handler drops stale entries. All three first call boundary, which
 * empties the table whenever f_91073_ is a different object from the last one seen.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.entity.NatalSwordEntity;
import com.teldavo.cultivation.network.DharmaSwarmPacket;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class DharmaSwarmClientState {
	/**
	 * received holds the m_46467_ value at the latest accepted packet, and stops maps stop index
	 * to stop.
	 */
	private record Cast(int entityId, int seed, long received, Map<Integer, DharmaSwarmPacket.Stop> stops) {}

	/**
	 * Insertion-ordered, so accept evicts the earliest-inserted UUIDs once 64 are held; re-putting
	 * an existing UUID keeps its place.
	 */
	private static final Map<UUID, Cast> CASTS = new LinkedHashMap<>();
	private static Object world;

	private DharmaSwarmClientState() {}

	public static void accept(DharmaSwarmPacket packet) {
		Minecraft mc = Minecraft.m_91087_();
		boundary(mc);
		// A packet with more than 112 stops (14 × 8) is dropped whole.
		if (mc.f_91073_ == null || packet.stops().size() > 14 * 8) return;
		Entity entity = mc.f_91073_.m_6815_(packet.entityId());
		// An entity that is not loaded is tolerated, but a loaded one must carry the packet's
		// UUID.
		if (entity != null && !entity.m_20148_().equals(packet.entityUuid())) return;
		Cast old = CASTS.get(packet.entityUuid());
		// A stored cast with another entity id or seed blocks packets for this UUID until tick
		// expires it.
		if (old != null && (old.entityId != packet.entityId() || old.seed != packet.seed())) return;
		Map<Integer, DharmaSwarmPacket.Stop> stops = new LinkedHashMap<>();
		// Stops merge into a copy, so a packet rejected below leaves the stored cast unchanged.
		if (old != null) stops.putAll(old.stops);
		for (DharmaSwarmPacket.Stop stop : packet.stops()) {
			// One stop with a bad index or kind, a non-finite coordinate, |x| or |z| over
			// 30,000,000, or |y| over 4096 discards the entire packet.
			if (stop.index() < 0 || stop.index() >= 14 * 8 || stop.kind() < 0 || stop.kind() > 3
					|| !Double.isFinite(stop.point().f_82479_) || !Double.isFinite(stop.point().f_82480_) || !Double.isFinite(stop.point().f_82481_)
					|| Math.abs(stop.point().f_82479_) > 30_000_000D || Math.abs(stop.point().f_82481_) > 30_000_000D
					|| Math.abs(stop.point().f_82480_) > 4096D) return;
			// The first stop seen for an index wins, both within a packet and across packets.
			stops.putIfAbsent(stop.index(), stop);
		}
		while (CASTS.size() >= 64 && !CASTS.containsKey(packet.entityUuid())) CASTS.remove(CASTS.keySet().iterator().next());
		CASTS.put(packet.entityUuid(), new Cast(packet.entityId(), packet.seed(), mc.f_91073_.m_46467_(), stops));
	}

	public static DharmaSwarmPacket.Stop stopFor(NatalSwordEntity entity, int index) {
		Minecraft mc = Minecraft.m_91087_();
		boundary(mc);
		Cast cast = CASTS.get(entity.m_20148_());
		NatalSwordClientState.Stage stage = NatalSwordClientState.stage(entity.m_19879_());
		return cast != null && cast.entityId == entity.m_19879_() && stage != null && cast.seed == stage.seed()
				? cast.stops.get(index) : null;
	}

	@SubscribeEvent
	public static void tick(TickEvent.ClientTickEvent event) {
		if (event.phase != TickEvent.Phase.END) return;
		Minecraft mc = Minecraft.m_91087_();
		boundary(mc);
		if (mc.f_91073_ == null) return;
		long now = mc.f_91073_.m_46467_();
		// A cast goes when time ran backwards or more than 600 has passed since its last packet.
		// It also goes when the entity at its id has another UUID, is m_213877_, is no
		// NatalSwordEntity or fails ownsVisual. An absent entity only waits out the timeout.
		CASTS.entrySet().removeIf(entry -> {
			Cast cast = entry.getValue();
			Entity e = mc.f_91073_.m_6815_(cast.entityId);
			return now < cast.received || now - cast.received > 600L
					|| (e != null && (!e.m_20148_().equals(entry.getKey()) || e.m_213877_()
							|| !(e instanceof NatalSwordEntity sword) || !DharmaSkyEffects.ownsVisual(sword)));
		});
	}

	private static void boundary(Minecraft mc) {
		if (world != mc.f_91073_) {
			CASTS.clear();
			world = mc.f_91073_;
		}
	}
}
