/*
 * Keeps at most one grudge per human player against one demon leader NPC in DemonSiegeData, and
 * handles leader and Qingqiu daughter deaths. Damage between a human player and an eligible leader
 * creates a grudge or moves its lastCombat tick; every 20 server ticks checkEscape earns the
 * grudge once the player has gone ESCAPE_QUIET_TICKS without combat and is at least
 * ESCAPE_DISTANCE blocks from the leader's recorded position or in another dimension. An earned
 * grudge lasts GRUDGE_DURATION and is dropped on expiry or when its leader is recorded dead. Death
 * work is deferred through CommittedDeathLedger: leader deaths are marked in the saved data, and a
 * human killing a daughter sends her mother for revenge.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.siege.DemonSiegeController;
import com.teldavo.cultivation.cultivation.siege.DemonSiegeData;
import com.teldavo.cultivation.cultivation.siege.DemonSiegeLocator;
import com.teldavo.cultivation.entity.npc.QingqiuRole;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.worldgen.qingqiu.QingqiuSettlementData;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * A human who fights a demon leader and then escapes far enough after a quiet spell earns a persistent
 * grudge against that exact leader; killing a Qingqiu daughter calls her mother to revenge.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class DemonGrudgeHandler {
    /**
     * Compared as a squared distance in checkEscape, so 96 blocks becomes 9216.
     */
    public static final double ESCAPE_DISTANCE = 96.0D;
    /**
     * 600 ticks, thirty seconds at 20 ticks per second, that must pass after lastCombat before
     * escape counts.
     */
    public static final long ESCAPE_QUIET_TICKS = 600L;
    /**
     * 60 * 60 * 20 = 72000 ticks, one hour of game time at 20 ticks per second, counted from
     * earnedAt.
     */
    public static final long GRUDGE_DURATION = 60L * 60L * 20L;

    private DemonGrudgeHandler() {
    }

    /**
     * Besides the two entity-state checks, only human-form demon NPCs that are neither souls,
     * heart-demon trial copies nor Qingqiu daughters can be grudge targets; null returns false.
     */
    public static boolean eligibleLeader(WanderingCultivatorEntity npc) {
        return npc != null && npc.m_6084_() && !npc.m_213877_() && !npc.isNpcSoulState()
                && !npc.isHeartDemonTrial() && npc.race() == Race.DEMON && npc.humanForm()
                && npc.getQingqiuRole() != QingqiuRole.DAUGHTER;
    }

    /**
     * Players are judged by their capability (false when it is absent), NPCs by their own race;
     * any other entity, including null, is not human.
     */
    private static boolean human(LivingEntity entity) {
        if (entity instanceof ServerPlayer player) {
            return CultivationCapability.get(player).map(d -> d.getRace() == Race.HUMAN && !d.isSoulState())
                    .orElse(false);
        }
        return entity instanceof WanderingCultivatorEntity npc && npc.race() == Race.HUMAN && !npc.isNpcSoulState();
    }

    /**
     * Lowest priority plus the cancel check means only damage that survived every other handler,
     * with a positive amount, counts.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void damaged(LivingDamageEvent event) {
        if (event.isCanceled() || !(event.getEntity().m_9236_() instanceof ServerLevel level)) return;
        if (event.getAmount() <= 0F) return;
        LivingEntity attacker = CombatAttackerResolver.resolve(level, event.getSource());
        // A player hitting an NPC may start a grudge; an NPC hitting a player only refreshes an
        // existing grudge against that same NPC.
        if (event.getEntity() instanceof WanderingCultivatorEntity npc
                && attacker instanceof ServerPlayer player && human(player)) {
            attacked(player, npc);
        } else if (event.getEntity() instanceof ServerPlayer player
                && attacker instanceof WanderingCultivatorEntity npc) {
            refresh(player, npc);
        }
    }

    /**
     * Ignored while the leader is recorded dead or has a campaign not yet ENDED. An earned,
     * unexpired grudge against a different leader blocks a new one. A fresh Grudge replaces the
     * stored one when none exists, it names another leader, or earnedAt is set but earned(now) is
     * false, the case checkEscape drops as expired; otherwise the same-leader grudge is kept.
     */
    public static void attacked(ServerPlayer player, WanderingCultivatorEntity npc) {
        if (!human(player) || !eligibleLeader(npc) || player.m_9236_() != npc.m_9236_()) return;
        DemonSiegeData data = DemonSiegeData.get(player.f_8924_);
        DemonSiegeData.Campaign campaign = data.campaigns.get(npc.m_20148_());
        DemonSiegeData.Leader leader = data.leaders.get(npc.m_20148_());
        if ((leader != null && leader.dead)
                || (campaign != null && campaign.phase != DemonSiegeData.Phase.ENDED)) return;
        long now = player.f_8924_.m_129783_().m_46467_();
        DemonSiegeData.Grudge grudge = data.grudges.get(player.m_20148_());
        if (grudge != null && grudge.earned(now) && !grudge.leaderId.equals(npc.m_20148_())) return;
        DemonSiegeLocator.observe(npc);
        if (grudge == null || !grudge.leaderId.equals(npc.m_20148_())
                || (grudge.earnedAt >= 0L && !grudge.earned(now))) {
            grudge = new DemonSiegeData.Grudge(player.m_20148_(), npc.m_20148_(), now);
            data.grudges.put(player.m_20148_(), grudge);
        }
        grudge.lastCombat = now; // the latest fight with this leader restarts the quiet spell
        data.m_77762_();
    }

    /**
     * Only touches a grudge that already names this NPC; it never creates one.
     */
    private static void refresh(ServerPlayer player, WanderingCultivatorEntity npc) {
        DemonSiegeData data = DemonSiegeData.get(player.f_8924_);
        DemonSiegeData.Grudge grudge = data.grudges.get(player.m_20148_());
        if (grudge == null || !grudge.leaderId.equals(npc.m_20148_())) return;
        grudge.lastCombat = player.f_8924_.m_129783_().m_46467_();
        DemonSiegeLocator.observe(npc);
        data.m_77762_();
    }

    /**
     * Stale grudges are removed first, then already-earned grudges and ineligible players stop,
     * then the quiet and distance tests run. Example: last fight at tick 1000, now 1500 gives 500
     * < 600, so nothing happens; at 1600 with the player 100 blocks away in the leader's
     * dimension, 10000 >= 9216, so the grudge is earned until 1600 + 72000 = 73600.
     */
    public static void checkEscape(ServerPlayer player) {
        DemonSiegeData data = DemonSiegeData.get(player.f_8924_);
        DemonSiegeData.Grudge grudge = data.grudges.get(player.m_20148_());
        if (grudge == null) return;
        long now = player.f_8924_.m_129783_().m_46467_();
        DemonSiegeData.Leader leader = data.leaders.get(grudge.leaderId);
        if (leader == null || leader.dead || (grudge.earnedAt >= 0L && !grudge.earned(now))) {
            data.grudges.remove(player.m_20148_()); // leader gone or grudge expired
            data.m_77762_();
            return;
        }
        if (grudge.earned(now) || !human(player) || !player.m_6084_() || player.m_5833_()
                || now - grudge.lastCombat < ESCAPE_QUIET_TICKS) return;
        WanderingCultivatorEntity npc = DemonSiegeLocator.find(player.f_8924_, grudge.leaderId);
        if (npc != null) DemonSiegeLocator.observe(npc);
        // A player in a dimension other than the stored leader dimension counts as escaped at any
        // distance.
        if (leader.dimension.equals(player.m_9236_().m_46472_().m_135782_().toString())
                && player.m_20182_().m_82557_(Vec3.m_82512_(leader.position))
                < ESCAPE_DISTANCE * ESCAPE_DISTANCE) return;
        grudge.earnedAt = now;
        grudge.expiresAt = now + GRUDGE_DURATION;
        data.m_77762_();
        DemonHatredHandler.refresh(player);
        // The message is sent only if the grudge is still stored after the hatred refresh.
        if (data.grudges.containsKey(player.m_20148_())) {
            player.m_213846_(Component.m_237115_("message.teldavo_cultivation.demon_siege.grudge_earned"));
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Runs at the end of every 20th server tick, once for each online player.
        if (event.phase != TickEvent.Phase.END || event.getServer().m_129921_() % 20 != 0) return;
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) checkEscape(player);
    }

    /**
     * receiveCanceled at lowest priority lets this see deaths other handlers cancelled;
     * CommittedDeathLedger.mayStillCommit decides whether this death can still count.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void died(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof WanderingCultivatorEntity npc)
                || !(npc.m_9236_() instanceof ServerLevel level)
                || !CommittedDeathLedger.mayStillCommit(event)) return;
        MinecraftServer server = level.m_7654_();
        UUID id = npc.m_20148_();
        QingqiuRole role = npc.getQingqiuRole();
        // Role, id, settlement copy and killer are captured into locals now, because the reward
        // body runs later through the ledger.
        CompoundTag settlement = npc.getPersistentData().m_128469_("QingqiuSettlement").m_6426_();
        LivingEntity killer = CombatAttackerResolver.resolve(level, event.getSource());
        // When no attacker resolves from the source, the ledger's kill credit recorded at death
        // time is used.
        if (killer == null) killer = CommittedDeathLedger.deathTimeKillCredit(event);
        boolean humanKill = human(killer);
        // playerId stays null for NPC killers, yet humanKill can still be true for a human NPC, so
        // revenge can be recorded with a null player.
        UUID playerId = killer instanceof ServerPlayer player ? player.m_20148_() : null;
        CommittedDeathLedger.deferReward(event, npc, () -> {
            DemonSiegeData data = DemonSiegeData.get(server);
            if (data.leaders.containsKey(id) || role == QingqiuRole.MISTRESS) {
                DemonSiegeLocator.observe(npc);
                data.leaders.get(id).dead = true;
                data.m_77762_();
                DemonSiegeLocator.release(server, id);
                DemonSiegeController.commanderDied(server, id);
            }
            // A human killing a Qingqiu daughter calls her mother to revenge, unless the mother is dead.
            if (role == QingqiuRole.DAUGHTER && humanKill && settlement.m_128403_("Mother")) {
                UUID motherId = settlement.m_128342_("Mother");
                // resolveMother runs first so a mother whose entity is not found can gain a leader
                // row from her settlement plan before the dead check.
                resolveMother(level, settlement, motherId);
                DemonSiegeData.Leader mother = data.leaders.get(motherId);
                if (mother == null || !mother.dead) {
                    data.revenge(motherId, playerId);
                    DemonSiegeLocator.wake(server, motherId);
                }
            }
        });
    }

    /** Find the Mistress, or record her as a leader from her settlement plan, before revenge targets her. */
    private static void resolveMother(ServerLevel level, CompoundTag settlement, UUID motherId) {
        MinecraftServer server = level.m_7654_();
        DemonSiegeData data = DemonSiegeData.get(server);
        // A loaded mother entity is enough; she is observed and no row is built here.
        WanderingCultivatorEntity mother = DemonSiegeLocator.find(server, motherId);
        if (mother != null) { DemonSiegeLocator.observe(mother); return; }
        // Nothing to build if a row already exists or the settlement tag has no Site to match.
        if (data.leaders.containsKey(motherId) || !settlement.m_128441_("Site")) return;
        // Searches every level's Tianji sites for the same Site value, then that site's member
        // plans for the one whose Id matches, whose Role is MISTRESS and which has a Home; the
        // first match creates the leader row and stops.
        for (ServerLevel homeLevel : server.m_129785_()) {
            for (CompoundTag site : QingqiuSettlementData.get(homeLevel).tianjiSites()) {
                if (site.m_128454_("Site") != settlement.m_128454_("Site")) continue;
                for (Tag value : site.m_128437_("Members", 10)) {
                    CompoundTag plan = (CompoundTag) value;
                    if (!plan.m_128403_("Id") || !motherId.equals(plan.m_128342_("Id"))
                            || !QingqiuRole.MISTRESS.name().equals(plan.m_128461_("Role"))
                            || !plan.m_128441_("Home")) continue;
                    DemonSiegeData.Leader row = new DemonSiegeData.Leader(motherId);
                    row.mother = true;
                    row.dimension = homeLevel.m_46472_().m_135782_().toString();
                    row.position = BlockPos.m_122022_(plan.m_128454_("Home"));
                    row.nameJson = Component.Serializer.m_130703_(QingqiuRole.MISTRESS.title());
                    data.leaders.put(motherId, row);
                    data.m_77762_();
                    return;
                }
            }
        }
    }
}
