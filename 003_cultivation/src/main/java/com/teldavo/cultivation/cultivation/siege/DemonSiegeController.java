/*
 * Runs demon sieges on the server. At the end of every STEP_TICKS tick it copies each loaded
 * unit's position into DemonSiegeData, advances every active campaign through DemonSiegeBattle,
 * sometimes lets one player start a new battle, and updates the HUD. DemonSiegeData holds all
 * shared state: campaigns keyed by leader id, grudges keyed by player id, and leader and unit
 * records. Battles start in begin and finish through commanderDied, breachFailed or conquered.
 * Each finish releases the battle's "camp:" and "front:" tickets and forgets its census entry.
 * Entity join, leave and death events keep the unit records in step with the loaded entities.
 */
package com.teldavo.cultivation.cultivation.siege;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.CommittedDeathLedger;
import com.teldavo.cultivation.event.DemonHatredHandler;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class DemonSiegeController {
    /**
     * STEP_TICKS is the period of the main step. MAX_ACTIVE_BATTLES caps how many campaigns can be
     * active at once across the whole server, and it is checked before any new battle starts.
     */
    public static final int STEP_TICKS = 10, MAX_ACTIVE_BATTLES = 3;
    /**
     * Round-robin counter over the online player list. It only ever increases and is reduced with
     * floorMod when used, so a change in player count just shifts who comes next. It is static, so
     * the stop handler resets it rather than letting it carry into the next server in the same
     * JVM.
     */
    private static int playerCursor;
    private DemonSiegeController() { }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // The step runs only in the END phase and only on counter values divisible by STEP_TICKS,
        // such as 0, 10 and 20. The 20-tick check below therefore fires on every second step.
        if (event.phase != TickEvent.Phase.END || event.getServer().m_129921_() % STEP_TICKS != 0) return;
        MinecraftServer server = event.getServer();
        DemonSiegeData data = DemonSiegeData.get(server);
        observeUnits(server, data);
        // Loops over a snapshot of the campaigns, so a battle tick that changes the campaign map
        // does not disturb the loop.
        for (DemonSiegeData.Campaign campaign : List.copyOf(data.campaigns.values())) if (campaign.active()) DemonSiegeBattle.tick(server, data, campaign);
        // Every 20 ticks one online player, chosen round robin, is checked for a new siege.
        if (server.m_129921_() % 20 == 0) triggerForNextPlayer(server, data);
        DemonSiegeHud.tick(server, data);
    }

    /**
     * Considers one player per call. An ordinary siege needs an earned grudge and a human player
     * who is not in soul state. A MAX siege needs no MAX campaign active and some MAX campaign
     * waiting with its retry time passed. An active MAX battle alone still leads to a target
     * lookup so the player can be told about it.
     */
    private static void triggerForNextPlayer(MinecraftServer server, DemonSiegeData data) {
        List<ServerPlayer> players = server.m_6846_().m_11314_();
        if (players.isEmpty()) return;
        // Example: with 3 players and the cursor at 7, the player at index 1 is chosen and the
        // cursor becomes 8. floorMod keeps the index non-negative even if the counter wraps
        // negative.
        ServerPlayer player = players.get(Math.floorMod(playerCursor++, players.size()));
        // A player who fails these checks loses this round, because the cursor has already moved
        // on.
        if (!player.m_6084_() || player.m_5833_()) return;
        DemonSiegeData.Campaign activeMax = data.campaigns.values().stream().filter(c -> c.max && c.active()).findFirst().orElse(null);
        boolean maxActive = activeMax != null;
        DemonSiegeData.Grudge grudge = data.grudges.get(player.m_20148_());
        long now = server.m_129783_().m_46467_();
        boolean hasOrdinary = grudge != null && grudge.earned(now)
            && CultivationCapability.get(player).map(d -> d.getRace()==Race.HUMAN&&!d.isSoulState()).orElse(false);
        boolean hasMax = !maxActive && data.campaigns.values().stream().anyMatch(c -> c.max && c.phase==DemonSiegeData.Phase.WAITING && c.nextAttempt<=now);
        if (!hasOrdinary && !hasMax && !maxActive) return;
        DemonSiegeTarget target = DemonSiegeTarget.find(player);
        if (target == null) return;
        if (activeMax != null) DemonSiegeHud.noticeExistingBattle(player, activeMax, target);
        // A target already under siege, or the global battle cap, blocks a new battle.
        if (occupied(data, target.key()) || data.campaigns.values().stream().filter(DemonSiegeData.Campaign::active).count() >= MAX_ACTIVE_BATTLES) return;
        // MAX campaigns take priority over the player's own grudge. The first waiting one that has
        // not already captured this target and whose leader is alive begins, and the return stops
        // an ordinary battle from also starting.
        if (hasMax) for (DemonSiegeData.Campaign campaign : data.campaigns.values()) if (campaign.max && campaign.phase==DemonSiegeData.Phase.WAITING && campaign.nextAttempt<=now && !campaign.capturedTargets.contains(target.key()) && viable(data, campaign.leaderId)) {
            begin(data, campaign, target, player); return;
        }
        if (!hasOrdinary || !viable(data, grudge.leaderId)) return;
        DemonSiegeData.Campaign previous = data.campaigns.get(grudge.leaderId);
        // Campaigns are keyed by leader id, so one leader has at most one campaign. A previous
        // campaign that is still active or waiting blocks a new one, while an ended one is
        // overwritten by the put below.
        if (previous != null && previous.phase != DemonSiegeData.Phase.ENDED) return;
        DemonSiegeData.Campaign campaign = new DemonSiegeData.Campaign(grudge.leaderId, false);
        data.campaigns.put(campaign.leaderId, campaign);
        begin(data, campaign, target, player);
    }

    private static boolean viable(DemonSiegeData data, UUID leader) { DemonSiegeData.Leader row=data.leaders.get(leader); return row != null && !row.dead; }
    private static boolean occupied(DemonSiegeData data, String key) {
        return data.campaigns.values().stream().anyMatch(c -> c.active() && key.equals(c.target.m_128461_("Key")));
    }

    private static void begin(DemonSiegeData data, DemonSiegeData.Campaign campaign, DemonSiegeTarget target, ServerPlayer player) {
        // Each battle gets a new battleId. Unit records from the leader's earlier battles then no
        // longer match, so observeUnits releases them when they are loaded.
        campaign.battleId = UUID.randomUUID();
        campaign.target = target.save();
        campaign.phase = DemonSiegeData.Phase.ASSEMBLING;
        DemonSiegeData.Unit previous = data.units.get(campaign.leaderId);
        // An existing commander record carries over to the new battle: it is rebuilt with the new
        // battleId and keeps its id, role and last position. If the commander is loaded, its
        // alliance stamp is updated now instead of at the next observation.
        if (previous != null && previous.role == DemonSiegeData.Role.COMMANDER) {
            DemonSiegeData.Unit rebound = new DemonSiegeData.Unit(previous.id, previous.leaderId, campaign.battleId, previous.role, previous.dimension, previous.position);
            data.units.put(previous.id, rebound);
            Entity commander = find(player.f_8924_, previous.id);
            if (commander instanceof WanderingCultivatorEntity npc) DemonSiegeAlliance.stamp(npc, rebound);
        }
        // All per-battle counters restart at zero. The guard quota is 4 for a MAX campaign, and
        // for an ordinary one it is 2 plus a random offset.
        campaign.breachTicks = 0; campaign.age = 0; campaign.wave = 0; campaign.waveAge = 0; campaign.waveQuota = 0; campaign.spawnedInWave = 0; campaign.guardsSpawned=0; campaign.guardQuota=campaign.max?4:2+player.m_217043_().m_188503_(3);
        // The camp lies on the player's side of the target; too close to the centre, a direction derived from the leader id is used.
        Vec3 away = player.m_20182_().m_82546_(Vec3.m_82512_(target.center())).m_82542_(1,0,1);
        // The fallback angle comes from the low 16 bits of the leader id, scaled onto a full
        // circle. For example, 0x4000 (16384) gives π/2 and the direction (0, 0, 1), so the same
        // leader always falls back to the same side.
        if (away.m_82556_() < 16) { double a=(campaign.leaderId.getLeastSignificantBits()&0xffffL)*Math.PI*2/65536D; away=new Vec3(Math.cos(a),0,Math.sin(a)); }
        // The camp sits radius + 36 blocks from the centre along the unit direction. For example,
        // a target radius of 20 puts the camp 56 blocks out.
        Vec3 camp = Vec3.m_82512_(target.center()).m_82549_(away.m_82541_().m_82490_(target.radius()+36));
        campaign.camp = BlockPos.m_274446_(camp);
        // Records the instigating player's UUID in the saved target tag.
        campaign.target.m_128362_("Instigator", player.m_20148_());
        data.m_77762_();
    }

    /**
     * Marks the leader dead, so viable rejects it from then on. It also drops every grudge aimed
     * at that leader, ends its campaign and drops the commander's unit record. The end is
     * announced only if the campaign was not already ended, so a repeated call stays silent. Every
     * online player's hatred state is refreshed afterwards.
     */
    public static void commanderDied(MinecraftServer server, UUID id) {
        DemonSiegeData data = DemonSiegeData.get(server);
        DemonSiegeData.Leader leader = data.leaders.get(id);
        if (leader != null) leader.dead = true;
        data.grudges.entrySet().removeIf(e -> e.getValue().leaderId.equals(id));
        DemonSiegeData.Campaign campaign = data.campaigns.get(id);
        if (campaign != null) {
            boolean alreadyEnded=campaign.phase==DemonSiegeData.Phase.ENDED;
            campaign.phase=DemonSiegeData.Phase.ENDED;
            // Sets every unit of this leader to retreat, whatever battle it was bound to.
            for (DemonSiegeData.Unit unit : data.units.values()) if (unit.leaderId.equals(id)) unit.retreat=true;
            data.units.remove(id);
            Entity commander=find(server,id);
            if (commander!=null) DemonSiegeAlliance.clear(commander);
            DemonSiegeCensus.forget(campaign);
            DemonSiegeTickets.release(server,"camp:"+campaign.battleId);
            DemonSiegeTickets.release(server,"front:"+campaign.battleId);
            if (!alreadyEnded) DemonSiegeHud.announceEnd(server, campaign, false);
        }
        data.m_77762_();
        for (ServerPlayer player : server.m_6846_().m_11314_()) DemonHatredHandler.refresh(player);
    }

    /**
     * Sets the units of this battle to retreat, cancels the breach of any that are loaded, and
     * clears grudges against the leader, so a player needs a fresh grudge for another siege. The
     * leader stays alive and can lead later campaigns.
     */
    public static void breachFailed(MinecraftServer server, DemonSiegeData.Campaign campaign) {
        // Only an active ordinary battle can fail its breach.
        if (campaign.max || !campaign.active()) return;
        DemonSiegeData data = DemonSiegeData.get(server);
        campaign.phase = DemonSiegeData.Phase.ENDED;
        for (DemonSiegeData.Unit unit : data.units.values()) {
            if (!unit.battleId.equals(campaign.battleId)) continue;
            unit.retreat = true;
            if (find(server, unit.id) instanceof WanderingCultivatorEntity npc) DemonSiegeBreach.cancel(npc);
        }
        data.grudges.entrySet().removeIf(e -> e.getValue().leaderId.equals(campaign.leaderId));
        DemonSiegeCensus.forget(campaign);
        DemonSiegeTickets.release(server,"camp:"+campaign.battleId);
        DemonSiegeTickets.release(server,"front:"+campaign.battleId);
        DemonSiegeHud.announceBreachFailure(server, campaign);
        data.m_77762_();
    }

    public static void conquered(MinecraftServer server, DemonSiegeData.Campaign campaign) {
        DemonSiegeData data=DemonSiegeData.get(server);
        // Recording the target key here keeps a MAX campaign from choosing the same target again
        // in triggerForNextPlayer.
        campaign.capturedTargets.add(DemonSiegeTarget.load(campaign.target).key());
        DemonSiegeHud.announceEnd(server, campaign, true);
        DemonSiegeCensus.forget(campaign);
        DemonSiegeTickets.release(server,"camp:"+campaign.battleId);
        DemonSiegeTickets.release(server,"front:"+campaign.battleId);
        // A MAX campaign waits for its next target; an ordinary one ends.
        campaign.phase = campaign.max ? DemonSiegeData.Phase.WAITING : DemonSiegeData.Phase.ENDED;
        // The retry time is 100 ticks from now. It gates a waiting MAX campaign's next start, and
        // an ended campaign ignores it.
        campaign.nextAttempt = server.m_129783_().m_46467_() + 100;
        for (DemonSiegeData.Unit unit : List.copyOf(data.units.values())) {
            // The commander of a MAX campaign stays bound; all other units of the battle are released.
            if (!unit.battleId.equals(campaign.battleId) || campaign.max && unit.role==DemonSiegeData.Role.COMMANDER) continue;
            Entity entity=find(server,unit.id);
            // Loaded units are settled where they stand. Unloaded units keep their record with
            // retreat cleared, and observeUnits releases them once they load, because their
            // campaign is then ended or waiting.
            if (entity instanceof WanderingCultivatorEntity npc) releaseUnit(npc,true);
            else unit.retreat=false;
        }
        data.m_77762_();
    }

    /**
     * Release an individual participant back to ordinary wandering, settled
     * at its current position.
     */
    public static void releaseUnit(WanderingCultivatorEntity npc, boolean stay) {
        // Only acts in a server level and only on entities that still have a unit record. Removing
        // the record first means a second call does nothing. The persistent tags store a settled
        // flag and the packed current block position as the unit's wander home.
        if (!(npc.m_9236_() instanceof ServerLevel level)) return;
        DemonSiegeData data = DemonSiegeData.get(level.m_7654_());
        DemonSiegeData.Unit unit = data.units.remove(npc.m_20148_());
        if (unit==null) return;
        DemonSiegeArmy.release(npc);
        DemonSiegeAlliance.clear(npc);
        npc.getPersistentData().m_128379_("DemonSiegeSettledWanderer",true); npc.getPersistentData().m_128356_("DemonSiegeWanderHome",npc.m_20183_().m_121878_());
        data.m_77762_();
    }

    /**
     * Searches every loaded level and skips entities that have been removed. It returns the first
     * match, or null if the id is not loaded anywhere.
     */
    public static Entity find(MinecraftServer server, UUID id) {
        for (ServerLevel level : server.m_129785_()) { Entity entity=level.m_8791_(id); if (entity != null && !entity.m_213877_()) return entity; }
        return null;
    }

    /**
     * Turns a dimension id string, as stored in unit records, into its level. It returns null when
     * the string does not parse or names no loaded level.
     */
    public static ServerLevel level(MinecraftServer server, String id) {
        ResourceLocation parsed=ResourceLocation.m_135820_(id);
        return parsed == null ? null : server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, parsed));
    }

    private static void observeUnits(MinecraftServer server, DemonSiegeData data) {
        // Only units whose entities are currently loaded are observed.
        for (DemonSiegeData.Unit unit : List.copyOf(data.units.values())) {
            Entity entity=find(server,unit.id);
            if (!(entity instanceof WanderingCultivatorEntity npc)) continue;
            observe(npc,unit,data);
            // A non-retreating unit whose campaign is gone, ended, waiting (except its commander) or on another battle is released.
            DemonSiegeData.Campaign campaign=data.campaigns.get(unit.leaderId);
            // The unit is observed first, so its stored position is current before it is released.
            if (!unit.retreat && (campaign==null || campaign.phase==DemonSiegeData.Phase.ENDED || (campaign.phase==DemonSiegeData.Phase.WAITING && unit.role!=DemonSiegeData.Role.COMMANDER) || !campaign.battleId.equals(unit.battleId))) releaseUnit(npc,true);
        }
    }
    /**
     * Position and dimension are rewritten, and the data marked dirty, only when they changed, so
     * a unit standing still causes no save. The alliance stamp is reapplied on every call.
     */
    private static void observe(WanderingCultivatorEntity npc, DemonSiegeData.Unit unit, DemonSiegeData data) {
        String dim=npc.m_9236_().m_46472_().m_135782_().toString();
        if (!unit.position.equals(npc.m_20183_()) || !unit.dimension.equals(dim)) { unit.position=npc.m_20183_(); unit.dimension=dim; data.m_77762_(); }
        DemonSiegeAlliance.stamp(npc, unit);
    }

    @SubscribeEvent
    public static void join(EntityJoinLevelEvent event) {
        if (!(event.getEntity() instanceof WanderingCultivatorEntity npc) || !(event.getLevel() instanceof ServerLevel level)) return;
        DemonSiegeData data=DemonSiegeData.get(level.m_7654_());
        DemonSiegeData.Unit unit=data.units.get(npc.m_20148_());
        // Restamps a unit as soon as its entity loads, without waiting for the next step.
        if (unit!=null) observe(npc,unit,data);
    }

    @SubscribeEvent
    public static void leave(EntityLeaveLevelEvent event) {
        if (!(event.getEntity() instanceof WanderingCultivatorEntity npc) || !(event.getLevel() instanceof ServerLevel level)) return;
        DemonSiegeData data=DemonSiegeData.get(level.m_7654_());
        DemonSiegeData.Unit unit=data.units.get(npc.m_20148_());
        // Saves the last position when a unit unloads. A dimension change is skipped, because
        // joining the new level records the new position.
        if (unit!=null && npc.m_146911_()!=Entity.RemovalReason.CHANGED_DIMENSION) observe(npc,unit,data);
    }

    /**
     * Lowest priority with canceled events included, so this sees the final outcome. Commander
     * records are kept here, because commanderDied removes them. Other units are dropped only when
     * CommittedDeathLedger runs the deferred action once the death is committed.
     */
    @SubscribeEvent(priority=EventPriority.LOWEST, receiveCanceled=true)
    public static void died(LivingDeathEvent event) {
        if (!(event.getEntity().m_9236_() instanceof ServerLevel level)) return;
        UUID id=event.getEntity().m_20148_();
        DemonSiegeData data=DemonSiegeData.get(level.m_7654_());
        DemonSiegeData.Unit unit=data.units.get(id);
        if (unit==null) return;
        // Non-commander units are removed once the death is committed.
        if (unit.role==DemonSiegeData.Role.COMMANDER) return;
        CommittedDeathLedger.deferReward(event, event.getEntity(), () -> { data.units.remove(id); data.m_77762_(); });
    }

    @SubscribeEvent public static void stopped(ServerStoppedEvent event) { playerCursor=0; }
}
