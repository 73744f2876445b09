/*
 * Decides which beast bloodline, if any, should be shown on a living entity on the client, and
 * keeps the local player's own identity in ClientRaceFormCache. visibleLineage branches on the
 * entity kind. A FatePreviewPlayer reports its lineage directly. A WanderingCultivatorEntity and
 * the local player are checked through BloodlineFeatureRules.visibleFor using their live data, and
 * any other player is checked against its cached entry. The tick handler rewrites the local
 * player's cache entry only when something changed, and the logout handler empties the whole
 * cache.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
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

@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class BloodlineFeatureClient {

    private BloodlineFeatureClient() {}

    @Nullable
    public static BeastLineage visibleLineage(@Nullable LivingEntity living) {
        if (living instanceof FatePreviewPlayer preview) {
            // A preview in beast form shows no feature; otherwise its lineage is returned without
            // consulting visibleFor.
            return preview.beast ? null : preview.lineage;
        }
        if (living instanceof WanderingCultivatorEntity npc) {
            return BloodlineFeatureRules.visibleFor(npc.race(), npc.humanForm(), npc.bloodline())
                    ? npc.bloodline()
                    : null;
        }
        if (living instanceof Player player) {
            // Only the client's own player is read from its capability; any other Player uses the
            // cache path below.
            if (player == Minecraft.m_91087_().f_91074_) {
                CultivationData data = CultivationCapability.get(player).orElse(null);
                // No capability attached yet means there is nothing to show.
                if (data == null) return null;
                return BloodlineFeatureRules.visibleFor(data.getRace(), data.isHumanForm(), data.getBloodline())
                        ? data.getBloodline() : null;
            }
            // Other players: use the identity cached from earlier sightings.
            ClientRaceFormCache.Entry entry = ClientRaceFormCache.get(player.m_20148_());
            // A player whose identity was never cached shows nothing.
            if (entry == null) return null;
            // The cache stores only the bloodline id, so the lineage object is resolved here
            // before the visibility check.
            BeastLineage lineage = BeastLineage.byId(entry.bloodlineId());
            return BloodlineFeatureRules.visibleFor(entry.race(), entry.humanForm(), lineage) ? lineage : null;
        }
        return null;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Handles each client tick once, in the END phase only.
        if (event.phase != TickEvent.Phase.END) return;
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) return;
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) return;
        ClientRaceFormCache.Entry current = ClientRaceFormCache.get(player.m_20148_());
        // Skips the write when race, bloodline id and human form all match the cached entry, so
        // put is not called every tick; put keeps the previous gender and animation fields.
        if (current != null && current.race() == data.getRace()
                && current.bloodlineId().equals(data.getBloodlineId())
                && current.humanForm() == data.isHumanForm()) return;
        ClientRaceFormCache.put(player.m_20148_(), data.getRace(), data.getBloodlineId(), data.isHumanForm());
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        ClientRaceFormCache.clear();
    }
}
