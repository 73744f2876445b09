/*
 * Sends clients the Jiangshi keys from an entity's persistent data. send pushes a snapshot to the
 * entity and the players tracking it, and track gives a player a snapshot when it starts tracking
 * an entity.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.network.JiangshiStatePacket;
import com.teldavo.cultivation.network.ModNetwork;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class JiangshiSync {
    /**
     * Copies only the listed keys that are present, so a key missing on the server is absent from
     * the packet too; the packet also carries m_19879_ and the UUID.
     */
    public static JiangshiStatePacket packet(Entity entity) {
        CompoundTag from = entity.getPersistentData(), n = new CompoundTag();
        var keys = List.of("JiangshiPaper173", "JiangshiSealed173", "JiangshiDraining173",
                "JiangshiDrainTargets344", "JiangshiSiphonEnd344",
                "JiangshiGripStart343", "JiangshiGripTarget343", "JiangshiHeld173", "JiangshiCoffinRitual173",
                "JiangshiDodgeRight173", "JiangshiDodgeStart173", "JiangshiDodgeX173", "JiangshiDodgeY173",
                "JiangshiDodgeZ173", "JiangshiStoreHidden173");
        for (String k : keys) if (from.m_128441_(k)) n.m_128365_(k, from.m_128423_(k).m_6426_());
        return new JiangshiStatePacket(entity.m_19879_(), entity.m_20148_(), n);
    }

    public static void send(Entity entity) {
        // Levels with f_46443_ set send nothing; otherwise the packet goes to players tracking the
        // entity and to the entity itself.
        if (!entity.m_9236_().f_46443_) ModNetwork.TAOTIE_CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity), packet(entity));
    }

    @SubscribeEvent
    public static void track(PlayerEvent.StartTracking event) {
        // Only a ServerPlayer receives a snapshot, sent just to that player, when it starts
        // tracking an entity.
        if (event.getEntity() instanceof ServerPlayer player) ModNetwork.TAOTIE_CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet(event.getTarget()));
    }
}
