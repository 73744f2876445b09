package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.realm.DaoAncestorSavedData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Server-owned Dao Ancestor admission that is independent of player presence. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class DaoAncestorAdmissionHandler {
    /**
     * Only static members; this class is never instantiated.
     */
    private DaoAncestorAdmissionHandler() {
    }

    /** Claim the single Dao Ancestor seat when a player asks to enter that realm. */
    public static boolean admitPlayer(ServerPlayer player, Realm requested) {
        // Every other realm needs no seat, so it is admitted without touching the saved data.
        if (requested != Realm.DAO_ANCESTOR) return true;
        // A refused claim sends the occupied message and blocks entry; the seat record decides,
        // not who is online.
        boolean allowed = DaoAncestorSavedData.get(player.m_284548_()).tryClaim(player.m_20148_());
        if (!allowed) player.m_5661_(Component.m_237115_("message.teldavo_cultivation.dao_ancestor.occupied"), false);
        return allowed;
    }

    /** Release the seat of a non-ancestor, or demote a Dao Ancestor whose seat is held by someone else. */
    public static void reconcilePlayer(ServerPlayer player) {
        CultivationCapability.get(player).ifPresent(data -> {
            DaoAncestorSavedData state = DaoAncestorSavedData.get(player.m_284548_());
            if (data.getRealm() != Realm.DAO_ANCESTOR) {
                state.release(player.m_20148_()); // not a Dao Ancestor: give up the seat
                return;
            }
            // Runs every second for a current ancestor, so a repeat claim by the seat's own holder
            // must keep succeeding, or every Dao Ancestor would be demoted.
            if (state.tryClaim(player.m_20148_())) return;
            // A Dao Ancestor whose claim fails is a duplicate and drops one realm to Saint.
            data.setRealm(Realm.SAINT);
            data.setCurrentQi(data.getCurrentQi());
            // Sent after the realm change so the client does not keep showing Dao Ancestor.
            CapabilityEvents.syncToClient(player);
            player.m_5661_(Component.m_237115_("message.teldavo_cultivation.dao_ancestor.duplicate_repaired"), false);
        });
    }

    /**
     * HIGHEST so the seat is settled before other login listeners read the player's realm.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) reconcilePlayer(player);
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Once per 20 ticks of the player's own count, end phase only, server players only.
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player
                && player.f_19797_ % 20L == 0L) reconcilePlayer(player);
    }

    /** A Dao Ancestor NPC claims the seat on joining; it is refused if another holder exists. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onNpcJoin(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof WanderingCultivatorEntity npc)) return;
        // Heart-demon trial copies never hold the seat.
        if (npc.getRealm() != Realm.DAO_ANCESTOR || npc.isHeartDemonTrial()) return;
        DaoAncestorSavedData state = DaoAncestorSavedData.get(level);
        // Read before claiming, so only a claim made by this join is rolled back later.
        boolean existing = state.isHolder(npc.m_20148_());
        if (!state.tryClaim(npc.m_20148_())) {
            // Cancelling the join keeps a second Dao Ancestor NPC out of the world.
            event.setCanceled(true);
            return;
        }
        // A fresh claim is released again if the NPC never actually ended up in any level.
        if (!existing) DeferredServerTickQueue.schedule(() -> {
            boolean admitted = false;
            // Every dimension is searched by UUID, so an NPC present in any level keeps its claim.
            for (ServerLevel dimension : level.m_7654_().m_129785_()) {
                if (dimension.m_8791_(npc.m_20148_()) != null) {
                    admitted = true;
                    break;
                }
            }
            if (!admitted) state.release(npc.m_20148_());
        });
    }

    @SubscribeEvent
    public static void onNpcLeave(EntityLeaveLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof WanderingCultivatorEntity npc)) return;
        // Only KILLED and DISCARDED free the seat; an NPC unloaded with its chunk or changing
        // dimension keeps holding it.
        Entity.RemovalReason reason = npc.m_146911_();
        if (reason == Entity.RemovalReason.KILLED || reason == Entity.RemovalReason.DISCARDED)
            DaoAncestorSavedData.get(level).release(npc.m_20148_());
    }
}
