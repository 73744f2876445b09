/*
 * Sends residents of a diplomatic sect's home over to greet a player who stands inside one of that
 * home's residences. Every 20 ticks, scan first re-checks running visits and then, for a rotating
 * batch of online players, looks for a sect home and residence that contain the player and
 * recruits the residents who are free. The visits map, keyed by resident UUID, is shared state:
 * owns and walk read it for each NPC, and release removes an entry and restores the NPC. The
 * presence map remembers which home each player was last found in, so residents are recruited only
 * on the scan where that home is first found.
 */
package com.teldavo.cultivation.cultivation.sect;

import com.teldavo.cultivation.block.CushionBlock;
import com.teldavo.cultivation.cultivation.companion.CompanionOrders;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/** Brief social visits: residents of a sect home walk to their place and face a player standing inside their residence. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class SectHomeVisits {
    /**
     * Grace period after the visitor leaves the residence: 200 ticks, about ten seconds at 20
     * ticks per second, before valid fails.
     */
    public static final long LEAVE_TICKS = 200;
    /**
     * Hard limit on a visit's length, counted from Visit.started, whether or not the player stays.
     */
    public static final long MAX_VISIT_TICKS = 6_000;
    public static final int BUBBLE = 329;
    /**
     * MAX_ACTIVE caps the size of the visits map; the two PER_SCAN values cap how many players and
     * sect ids one scan may test.
     */
    public static final int MAX_ACTIVE = 128, PLAYERS_PER_SCAN = 16, SECTS_PER_SCAN = 64;
    private record Home(String sect, SectFacilities.Site site){}
    public record Resident(UUID uuid, BlockPos place, boolean away){}
    /**
     * Per-player state: the home the player was last found inside (null when none) and a cursor
     * that rotates through the sect id list.
     */
    private static final class Presence {
        Home home; int cursor;
    }
    private static final class Visit {
        final UUID player; final Home home; final BlockPos place; final long started;
        /**
         * left is -1 while the player is inside, otherwise the tick the player was first seen
         * outside; bubbleAt is the next tick at which walk refreshes the bubble.
         */
        long left=-1, bubbleAt;
        Visit(UUID p, Home h, BlockPos b, long now){ player=p; home=h; place=b; started=now; }
    }

    private final SectSavedData data;
    private final Map<UUID,Presence> presence = new HashMap<>();
    private final Map<UUID,Visit> visits = new HashMap<>();
    private int playerCursor;

    SectHomeVisits(SectSavedData data){ this.data=data; }

    @SubscribeEvent public static void serverTick(TickEvent.ServerTickEvent event) {
        // Runs once per tick, at the END phase only, and does real work only when the game time is
        // a multiple of 20.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null && server.m_129783_().m_46467_() % 20 == 0)
            SectSavedData.get(server.m_129783_()).facilities.homeVisits.scan(server);
    }

    public void scan(MinecraftServer server) {
        List<ServerPlayer> players = server.m_6846_().m_11314_();
        // Removes presence entries for players no longer online, so the map does not grow with
        // every player who has joined.
        presence.keySet().removeIf(id -> server.m_6846_().m_11259_(id)==null);
        // Iterates over a copy because release removes entries from visits during the loop.
        for (UUID id : List.copyOf(visits.keySet())) {
            Visit visit=visits.get(id); WanderingCultivatorEntity body=null;
            // If the resident is loaded in no level, its entry is simply dropped, since there is
            // no entity to release.
            for (ServerLevel level : server.m_129785_()) if (level.m_8791_(id) instanceof WanderingCultivatorEntity npc) { body=npc; break; }
            if (body==null) visits.remove(id); else if (!valid(body,visit)) release(body);
        }
        if (players.isEmpty()) return;
        List<String> ids = data.diplomaticSectIds(); if (ids.isEmpty()) return;
        // With 3 players the loop runs 3 passes. With 40 players it runs 16, and playerCursor
        // carries on from there at the next scan; floorMod keeps the index non-negative if the
        // cursor overflows.
        for (int pass=0; pass<Math.min(PLAYERS_PER_SCAN, players.size()); pass++) {
            ServerPlayer player=players.get(Math.floorMod(playerCursor++, players.size()));
            Presence seen=presence.computeIfAbsent(player.m_20148_(), ignored -> new Presence());
            // A player still inside the recorded home is skipped, so no further residents are
            // recruited while the player stays.
            if (seen.home != null && inside(player, seen.home)) continue;
            seen.home=null; if (!player.m_6084_() || player.m_5833_()) continue;
            for (int tested=0; tested<Math.min(SECTS_PER_SCAN, ids.size()); tested++) {
                String id=ids.get(Math.floorMod(seen.cursor++, ids.size()));
                if (!data.isSectHomeDimension(id,player.m_284548_()) || data.isEnemyOfSect(id,player) || !data.laborInside(player.m_284548_(),id,player.m_20183_())) continue;
                int tested2=0;
                for (SectFacilities.Site site : data.facilities.sites(player.m_284548_(),id)) {
                    // Tests at most 256 sites per sect.
                    if (++tested2 > 256) break;
                    if (!data.insideResidence(id,site,player.m_20183_())) continue;
                    List<Resident> residents=data.homeResidents(id,site);
                    if (residents.isEmpty()) continue;
                    // The home is recorded even if no resident is recruited, which stops this
                    // player being rescanned until they leave it.
                    Home home=new Home(id,site); seen.home=home;
                    for (Resident resident : residents) {
                        // Skips residents who are away, already visiting, not loaded as a
                        // cultivator in the player's level, busy or hostile, and stops adding once
                        // MAX_ACTIVE visits exist.
                        if (resident.away() || visits.size() >= MAX_ACTIVE || visits.containsKey(resident.uuid()) || !(player.m_284548_().m_8791_(resident.uuid()) instanceof WanderingCultivatorEntity npc) || !available(npc) || npc.isPersonallyHostileTo(player)) continue;
                        visits.put(resident.uuid(), new Visit(player.m_20148_(), home, resident.place(), player.m_9236_().m_46467_()));
                        npc.m_21573_().m_26573_(); npc.m_8127_(); npc.forceSectOverheadBubble(BUBBLE);
                    }
                    break;
                }
                if (seen.home != null) break;
            }
        }
    }
    /**
     * Null-safe, so valid can pass an offline visitor; that counts as outside and starts the leave
     * timer.
     */
    private boolean inside(ServerPlayer player, Home home){ return player!=null&&player.m_6084_()&&!player.m_5833_()&&data.isSectHomeDimension(home.sect,player.m_284548_())&&data.insideResidence(home.sect,home.site,player.m_20183_()); }
    /**
     * Returns false as soon as any competing state, duty or order claims the NPC, so a visit never
     * overrides other work.
     */
    private boolean available(WanderingCultivatorEntity npc){return npc.m_6084_()&&!npc.m_213877_()&&!npc.m_21525_()&&!npc.isNpcSoulState()&&!npc.isAwaitingDeathReceiptReconcile()&&!npc.isNpcBreakingThrough()&&!npc.m_5803_()&&npc.m_5448_()==null&&!npc.isOnSectJourney()&&!npc.isSectPerformanceActive()&&!npc.isSiegeHomeRoutineSuppressed()&&!npc.isCombatActionSuppressedByControl()&&!npc.isTradingFreeze()&&!data.isMemberOnExpedition(npc.getSectId(),npc.m_20148_())&&!data.expeditionBusy(npc.m_20148_())&&!data.diplomacy.ordered(npc.m_20148_())&&!data.trade.busy(npc.m_20148_())&&!data.welcome.busy(npc.m_20148_())&&!data.homeVisitEmergency(npc)&&!data.socialVisitActive(npc)&&!CompanionOrders.owns(npc)&&!data.hasExclusiveDuty(npc.m_20148_(),npc);}
    private boolean valid(WanderingCultivatorEntity npc, Visit visit){
        // now<started catches a game clock that has gone backwards; the visit also ends if the NPC
        // has changed sect or is no longer a registered member.
        long now=npc.m_9236_().m_46467_(); if (!available(npc)||!data.isSectHomeDimension(visit.home.sect,(ServerLevel)npc.m_9236_())||!npc.getSectId().equals(visit.home.sect)||!data.isRegisteredNpcMember(visit.home.sect,npc.m_20148_())||now<visit.started||now-visit.started>=MAX_VISIT_TICKS) return false;
        ServerPlayer player=npc.m_20194_().m_6846_().m_11259_(visit.player); if (player!=null&&(data.isEnemyOfSect(visit.home.sect,player)||npc.isPersonallyHostileTo(player))) return false;
        // Example: the player steps out at tick 1000, so left is 1000. At tick 1180 the difference
        // is 180, under 200, and the visit holds. At tick 1200 it is 200 and the visit ends.
        // Coming back in before then resets left to -1.
        if (inside(player,visit.home)) visit.left=-1; else if (visit.left<0) visit.left=now;
        return visit.left<0||now-visit.left<LEAVE_TICKS;
    }
    /**
     * Has side effects: a visit that fails validation is released here, so callers may find the
     * NPC freed.
     */
    public boolean owns(WanderingCultivatorEntity npc){Visit v=visits.get(npc.m_20148_());if(v==null)return false;if(valid(npc,v))return true;release(npc);return false;}
    /**
     * Does nothing unless a visit existed; the bubble is replaced only if it still shows the visit
     * bubble.
     */
    public void release(WanderingCultivatorEntity npc){if(visits.remove(npc.m_20148_())!=null){npc.m_21573_().m_26573_();if(npc.getSectOverheadBubbleLineId()==BUBBLE)npc.forceSectOverheadBubble(23);}}
    public UUID visitor(UUID resident){Visit v=visits.get(resident);return v==null?null:v.player;}
    /**
     * Each call refreshes the bubble every 180 ticks and turns toward the visitor if one is in
     * this level. The rest runs only once per 20 ticks, staggered by the UUID hash so NPCs spread
     * across ticks. It waits while the area around the place is not loaded, releases the visit if
     * the place is no longer a cushion or bed, and waits if standAt finds no spot.
     */
    public void walk(WanderingCultivatorEntity npc){if(!owns(npc)||!npc.enforceSectJourneyGroundMovement())return;Visit visit=visits.get(npc.m_20148_());ServerLevel level=(ServerLevel)npc.m_9236_();long now=level.m_46467_();if(now>=visit.bubbleAt){npc.forceSectOverheadBubble(BUBBLE);visit.bubbleAt=now+180;}ServerPlayer viewer=npc.m_20194_().m_6846_().m_11259_(visit.player);if(viewer!=null&&viewer.m_9236_()==level)npc.m_21563_().m_24960_(viewer,30.0F,30.0F);if(Math.floorMod(now+npc.m_20148_().hashCode(),20)!=0)return;if(SectLabor.finishForReassignment(npc))return;if(!SectLabor.loadedHalo(level,visit.place,2))return;BlockState state=level.m_8055_(visit.place);if(!(state.m_60734_() instanceof CushionBlock)&&!(state.m_60734_() instanceof BedBlock)){release(npc);return;}BlockPos stand=SectLabor.standAt(level,visit.place);if(stand==null)return;if(SectLabor.approach(npc,stand)){ServerPlayer living=npc.m_20194_().m_6846_().m_11259_(visit.player);if(living!=null&&living.m_9236_()==level)npc.m_21563_().m_24960_(living,30.0F,30.0F);}}
}
