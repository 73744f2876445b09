/*
 * Keeps clients' view of each non-player living entity's Baishe form in step with the server. A
 * weak map holds the last sent snapshot per entity, and every 20 ticks the server compares the
 * current flags with it, sending only when they differ. A player who starts tracking such an
 * entity gets a one-off sync, and changed() forces an immediate send. The stored entry goes when
 * the entity leaves a server level, and the whole map is emptied when the server stops.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.beast.BaisheForms;
import com.teldavo.cultivation.entity.BeastCombatant;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.network.BeastFormStatePacket;
import com.teldavo.cultivation.network.ModNetwork;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class BaisheFormSync {
    /**
     * Record equality compares all three flags, so a change in any one of them counts as a new
     * state to send.
     */
    private record Identity(boolean applies, boolean human, boolean half) {}
    /**
     * Weak keys let an entity be collected without an explicit removal here.
     */
    private static final Map<LivingEntity, Identity> LAST = new WeakHashMap<>();
    private BaisheFormSync() {}

    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking event) {
        // Players are left out here; the sync goes to the new viewer only.
        if (event.getEntity() instanceof ServerPlayer viewer && event.getTarget() instanceof LivingEntity target
            && !(target instanceof Player) && BaisheForms.applies(target)) sync(target, viewer);
    }

    @SubscribeEvent
    public static void tick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        // A tickCount of 40 passes this check and 41 does not.
        if (entity.level().isClientSide || entity instanceof Player || entity.tickCount % 20 != 0) return;
        // An entity that stops applying still has an entry, so it is checked once more and its
        // applies=false state is sent.
        if (!BaisheForms.applies(entity) && !LAST.containsKey(entity)) return;
        Identity now = new Identity(BaisheForms.applies(entity), BaisheForms.human(entity), BaisheForms.half(entity));
        // A first check finds no entry (null), which never equals a snapshot, so it always sends.
        if (!now.equals(LAST.get(entity))) { sync(entity, null); LAST.put(entity, now); }
    }

    /**
     * Players are routed to the player form handler. For anything else the state goes to all
     * trackers at once, and the stored snapshot stops the next tick check from sending it again.
     */
    public static void changed(LivingEntity entity) {
        if (entity.level().isClientSide) return;
        if (entity instanceof ServerPlayer player) BeastFormSyncHandler.sync(player);
        else { sync(entity, null); LAST.put(entity, new Identity(BaisheForms.applies(entity), BaisheForms.human(entity), BaisheForms.half(entity))); }
    }

    /**
     * A null viewer means broadcast to every player tracking the entity. Bodies are refreshed
     * before any packet, and an entity of neither handled type gets only that refresh.
     */
    private static void sync(LivingEntity entity, ServerPlayer viewer) {
        BaisheBodies.refresh(entity);
        if (entity instanceof BeastCombatant beast) BeastMetamorphosisHandler.sync(beast, viewer);
        else if (entity instanceof WanderingCultivatorEntity npc) {
            // The animation track is clamped at zero, so a negative track such as -1 goes out as
            // 0.
            BeastFormStatePacket packet = new BeastFormStatePacket(entity.getUUID(), entity.getId(), npc.race(),
                npc.bloodline() == null ? "" : npc.bloodline().id(), npc.humanForm(), npc.isGenderMale(),
                Math.max(0, BeastFormSyncHandler.currentAnimationTrack(entity.getUUID())),
                BeastFormSyncHandler.animationSequenceForGameTest(entity.getUUID()),
                BeastFormSyncHandler.currentAnimationStart(entity.getUUID()), 0, BaisheForms.half(entity));
            if (viewer == null) ModNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(() -> entity), packet);
            else ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> viewer), packet);
        }
    }

    /**
     * Only server-side removals touch the map, which is filled by server code only.
     */
    @SubscribeEvent public static void leave(EntityLeaveLevelEvent event) { if (!event.getLevel().isClientSide) LAST.remove(event.getEntity()); }
    @SubscribeEvent public static void stop(ServerStoppedEvent event) { LAST.clear(); }
}
