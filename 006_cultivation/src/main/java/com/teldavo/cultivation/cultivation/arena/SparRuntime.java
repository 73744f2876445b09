/*
 * Runs the server-side life of arena sparring matches kept in SparLedger. It starts a one-on-one
 * match, moves it each tick through the preparing, arriving, countdown, fight, loot and returning
 * phases, and sends every participant back to its recorded home. Damage and death hooks read the
 * match state to freeze fighters, shield them, or end a non-lethal spar instead of letting it
 * kill. Bodies that cannot be moved directly are serialized into ledger transfers and respawned at
 * home once the home chunk is resident, with chunk tickets keeping destinations loaded meanwhile.
 * Most state changes are flushed at once, so a restart resumes through the recovery branch of
 * tick.
 */
package com.teldavo.cultivation.cultivation.arena;

import com.mojang.logging.LogUtils;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.companion.CompanionActors;
import com.teldavo.cultivation.cultivation.companion.CompanionIntimacy;
import com.teldavo.cultivation.cultivation.companion.CompanionLedger;
import com.teldavo.cultivation.cultivation.companion.CompanionSync;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.npc.CorpseEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.CombatAttackerResolver;
import com.teldavo.cultivation.event.OfflineAuthHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.event.TribulationHandler;
import com.teldavo.cultivation.registry.ModDimensions;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundRotateHeadPacket;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDamageEvent;

public final class SparRuntime {
    /**
     * Phase lengths are in game ticks. At 20 ticks per second, COUNTDOWN is 5 s, PREPARE 10 s,
     * LOOT and GRACE 2 min each, and FIGHT 10 min.
     */
    public static final int COUNTDOWN = 100;
    public static final int FIGHT = 12000;
    public static final int LOOT = 2400;
    public static final int PREPARE = 200;
    public static final int GRACE = 2400;
    // Chunk ticket that keeps travel destinations loaded while bodies move in and out of the arena.
    private static final TicketType<UUID> TRAVEL = TicketType.m_9465_("teldavo_spar274", Comparator.comparing(UUID::toString), 100);

    private SparRuntime() {
    }

    /**
     * Every until, warmUntil and started value is measured on this one server-level clock, so
     * deadlines set in any dimension compare against the same counter.
     */
    public static long now(MinecraftServer server) {
        return server.m_129783_().m_46467_();
    }

    /**
     * Returns null unless the entity is in a server level and the server reports the call is on
     * its own thread; otherwise the match is looked up by the entity's UUID.
     */
    public static SparLedger.Match match(Entity entity) {
        if (!(entity != null && entity.m_9236_() instanceof ServerLevel level && level.m_7654_().m_18695_())) return null;
        return SparLedger.get(level.m_7654_()).match(entity.m_20148_());
    }

    /**
     * An entity counts only while its actor entry is not done; after hand-over, parking or a
     * completed return it no longer participates.
     */
    public static boolean participating(Entity entity) {
        SparLedger.Match match = match(entity);
        return match != null && !match.actor(entity.m_20148_()).done;
    }

    /**
     * Only the first entity's match is fetched. match.active(second) is what proves both belong to
     * the same match, and the UUID check rejects an entity paired with itself.
     */
    public static boolean pair(Entity first, Entity second) {
        SparLedger.Match match = match(first);
        return match != null && !match.actor(first.m_20148_()).done && second != null && !first.m_20148_().equals(second.m_20148_())
                && match.active(first.m_20148_()) && match.active(second.m_20148_()) && !match.actor(second.m_20148_()).done;
    }

    public static boolean fightingPair(Entity first, Entity second) {
        SparLedger.Match match = match(first);
        return match != null && match.phase.equals("fight") && pair(first, second);
    }

    /**
     * Done actors are never frozen. Everyone is frozen during arriving and countdown. In team
     * matches, anyone who is neither active nor observing is also frozen outside returning.
     */
    public static boolean frozen(Entity entity) {
        SparLedger.Match match = match(entity);
        return match != null && !match.actor(entity.m_20148_()).done
                && (match.phase.equals("countdown") || match.phase.equals("arriving") || match.teamMatch() && !match.phase.equals("returning") && !match.observing(entity.m_20148_()) && !match.active(entity.m_20148_()));
    }

    /**
     * A team member who is not active gets a fixed 40. During arriving the full COUNTDOWN is
     * reported; otherwise it is the ticks left until match.until, floored at zero, e.g. until 1100
     * at time 1040 gives 60.
     */
    public static int remaining(Entity entity) {
        SparLedger.Match match = match(entity);
        if (match == null || !frozen(entity)) return 0;
        if (match.teamMatch() && !match.active(entity.m_20148_())) return 40;
        return match.phase.equals("arriving") ? COUNTDOWN : (int) Math.max(0, match.until - now(entity.m_20194_()));
    }

    /**
     * True only for non-lethal matches whose actor entry is still open, which is the precondition
     * for preventDeath.
     */
    public static boolean protectedSpar(LivingEntity entity) {
        SparLedger.Match match = match(entity);
        return match != null && !match.lethal && !match.actor(entity.m_20148_()).done;
    }

    /**
     * Returns early when the ledger holds no matches, and tribulation damage always passes. The
     * check runs from both sides, so a hit is blocked whether the target's match or the attacker's
     * match holds the pair.
     */
    public static boolean blockAttack(LivingEntity target, DamageSource source) {
        if (!(target.m_9236_() instanceof ServerLevel level) || !(level.m_7654_().m_18695_() && !SparLedger.get(level.m_7654_()).matches.isEmpty())) return false;
        if (TribulationHandler.isTribulationDamage(source)) return false;
        LivingEntity attacker = CombatAttackerResolver.resolve(level, source);
        return held(match(target), target, attacker) || held(match(attacker), attacker, target);
    }

    /**
     * In team matches, anything outside the fight phase, or involving an inactive member or an
     * unknown attacker, is blocked. In duels, arriving and countdown block everything. Any other
     * non-fight phase blocks only hits between two actors of this match, and during a duel's fight
     * nothing is blocked here.
     */
    private static boolean held(SparLedger.Match match, LivingEntity self, LivingEntity other) {
        if (match == null || self == null || match.actor(self.m_20148_()).done) return false;
        if (match.teamMatch() && (!match.phase.equals("fight") || !match.active(self.m_20148_()) || other == null || !match.active(other.m_20148_()))) return true;
        if (match.phase.equals("arriving") || match.phase.equals("countdown")) return true;
        return !match.phase.equals("fight") && other != null && !other.m_20148_().equals(self.m_20148_()) && match.actor(other.m_20148_()) != null;
    }

    /**
     * During the fight, the dying entity becomes the loser with fought set; in earlier phases the
     * match is abandoned with no loser. Health at or below 1 is lifted to 1.01, so the protected
     * body survives with the match already ended.
     */
    public static boolean preventDeath(LivingEntity entity) {
        if (!protectedSpar(entity) || inTribulation(entity)) return false;
        SparLedger.Match match = match(entity);
        if (match.phase.equals("fight")) finish(entity.m_20194_(), match, entity.m_20148_(), true);
        else if (!match.phase.equals("returning")) finish(entity.m_20194_(), match, null, false);
        if (entity.m_21223_() <= 1.0F) entity.m_21153_(1.01F);
        return true;
    }

    /**
     * The first test is a cheap filter at the larger of 1 and 30% of max health. The exact
     * threshold is 30% in team matches and 1 in duels. Example at max 20, health 10: 9.5 damage
     * leaves 0.5, which ends a duel; 8 damage leaves 2, which ends only a team match (2 ≤ 6).
     */
    public static boolean endsSpar(LivingEntity victim, float incomingDamage) {
        if (victim == null || incomingDamage <= 0.0F) return false;
        if (victim.m_21223_() - incomingDamage > Math.max(1.0F, victim.m_21233_() * 0.30F)) return false;
        SparLedger.Match match = match(victim);
        return match != null && !match.lethal && !match.actor(victim.m_20148_()).done
                && victim.m_21223_() - incomingDamage <= (match.teamMatch() ? victim.m_21233_() * 0.30F : 1.0F)
                && !inTribulation(victim);
    }

    /**
     * Either the cultivation data reports a tribulation or the NPC is breaking through; spar
     * protection never overrides either case.
     */
    private static boolean inTribulation(LivingEntity entity) {
        CultivationData data = CompanionActors.data(entity);
        return data != null && data.isInTribulation()
                || entity instanceof WanderingCultivatorEntity npc && npc.isNpcBreakingThrough();
    }

    /**
     * Tribulation waits while the entity is an open actor, or while it is a player still queued in
     * returningPlayers for a return trip.
     */
    public static boolean defersTribulation(Entity entity) {
        if (!(entity != null && entity.m_9236_() instanceof ServerLevel level && level.m_7654_().m_18695_())) return false;
        SparLedger ledger = SparLedger.get(level.m_7654_());
        SparLedger.Match match = ledger.match(entity.m_20148_());
        return match != null && !match.actor(entity.m_20148_()).done
                || ledger.returningPlayers.containsKey(entity.m_20148_());
    }

    /**
     * The damage is zeroed and the event cancelled before preventDeath records the result, so the
     * killing blow never lands.
     */
    public static boolean interceptLethalSpar(LivingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        if (!endsSpar(victim, event.getAmount())) return false;
        event.setAmount(0.0F);
        event.setCanceled(true);
        preventDeath(victim);
        return true;
    }

    /**
     * The two start points differ only on x (104.6 against 120.6, 16 blocks apart), with +7 on y
     * and +112.5 on z from the arena origin. tickMatch turns the fighters to face each other with
     * yaws −90 and 90.
     */
    public static Vec3 startPoint(ArenaLedger.Entry entry, boolean first) {
        return Vec3.m_82528_(entry.origin()).m_82520_(first ? 104.6D : 120.6D, 7.0D, 112.5D);
    }

    /**
     * Any non-empty result from SparRules.issue refuses the match. The match is added and flushed
     * before the arena is claimed, and if beginMatch refuses, it is removed and flushed again so
     * no unclaimed match lingers. until gives the preparing phase PREPARE ticks to get both bodies
     * in.
     */
    public static boolean start(ServerPlayer host, WanderingCultivatorEntity npc, boolean lethal) {
        if (!SparRules.issue(host, npc, lethal).isEmpty()) return false;
        MinecraftServer server = host.f_8924_;
        SparLedger ledger = SparLedger.get(server);
        ArenaLedger.Entry row = SparRules.arena(host, npc);
        if (row == null) return false;
        SparLedger.Match match = new SparLedger.Match();
        match.sect = row.sect;
        match.lethal = lethal;
        match.first = new SparLedger.Actor(host);
        match.second = new SparLedger.Actor(npc);
        match.until = now(server) + PREPARE;
        ledger.add(match);
        ledger.flush(server);
        if (!ArenaRuntime.ledger(server).beginMatch(row, match.id, host.m_20148_(), npc.m_20148_())) {
            ledger.remove(match);
            ledger.flush(server);
            return false;
        }
        return true;
    }

    /**
     * Searches the levels in server order and returns the first entity of any kind with the UUID;
     * living() is used where a LivingEntity is needed.
     */
    private static Entity loaded(MinecraftServer server, UUID id) {
        for (ServerLevel level : server.m_129785_()) {
            Entity entity = level.m_8791_(id);
            if (entity != null) return entity;
        }
        return null;
    }

    /**
     * Lookup shared by this package; the result is null whenever the body is not currently loaded.
     */
    static LivingEntity living(MinecraftServer server, UUID id) {
        return CompanionSync.loaded(server, id);
    }

    /**
     * A soul-state NPC or player is refused entry during preparing and is never parked; soul NPCs
     * leave through evacuateSoul instead.
     */
    private static boolean soul(LivingEntity entity) {
        return entity instanceof WanderingCultivatorEntity npc && npc.isNpcSoulState()
                || entity instanceof ServerPlayer && CompanionActors.data(entity) != null && CompanionActors.data(entity).isSoulState();
    }

    /**
     * True only when ChunkResidency reports a radius-4 halo resident around the point and the
     * level also confirms the point's own chunk by its packed key; every move and respawn waits
     * for this.
     */
    static boolean resident(ServerLevel level, Vec3 point) {
        BlockPos pos = BlockPos.m_274446_(point);
        return level != null && ChunkResidency.isHaloResident(level, pos, 4)
                && level.m_143319_(new ChunkPos(pos).m_45588_());
    }

    /**
     * Adds a TRAVEL ticket at distance 2 on the point's chunk, keyed by owner. The ticket type has
     * a lifespan of 100, so callers repeat this on a 20-tick cadence while waiting. release must
     * use the same point and owner to remove it.
     */
    static void warm(ServerLevel level, Vec3 point, UUID owner) {
        if (level != null) level.m_7726_().m_8387_(TRAVEL, new ChunkPos(BlockPos.m_274446_(point)), 2, owner);
    }

    static void release(ServerLevel level, Vec3 point, UUID owner) {
        if (level != null) level.m_7726_().m_8438_(TRAVEL, new ChunkPos(BlockPos.m_274446_(point)), 2, owner);
    }

    /**
     * Runs once per server tick: recovery after a load, every match, then once a second the
     * transfer queue and the players still owed a return.
     */
    public static void tick(MinecraftServer server) {
        SparLedger ledger = SparLedger.get(server);
        long time = now(server);
        // After a reload, no match resumes. Team matches are told they were interrupted, every
        // match goes straight to returning with a fresh PREPARE window, and health restoration
        // follows the non-lethal flag.
        if (ledger.recovering) {
            ledger.recovering = false;
            for (SparLedger.Match match : ledger.matches.values()) {
                if (match.teamMatch()) TeamSparRuntime.interrupted(server, match);
            }
            // Arena entries that point at a match the ledger no longer holds are ended, so the
            // arena is not held for ever.
            for (ArenaLedger.Entry entry : ArenaRuntime.ledger(server).entries()) {
                if (entry.match != null && !ledger.matches.containsKey(entry.match)) ArenaRuntime.ledger(server).endMatch(entry, entry.match);
            }
            for (SparLedger.Match match : ledger.matches.values()) {
                match.phase = "returning";
                match.until = time + PREPARE;
                for (SparLedger.Actor actor : match.actors()) actor.restoreHealth = !match.lethal;
                ArenaLedger.Entry entry = ArenaRuntime.ledger(server).find(match.sect);
                // An arena is rebound to a surviving match only when it is free, so the later
                // release and endMatch in returning find their entry.
                if (entry != null && entry.match == null) {
                    entry.match = match.id;
                    entry.first = match.first.id;
                    entry.second = match.second.id;
                    ArenaRuntime.ledger(server).changed();
                }
            }
            ledger.flush(server);
        }
        // A copy is iterated because tickMatch can remove the match it is processing.
        for (SparLedger.Match match : List.copyOf(ledger.matches.values())) tickMatch(server, ledger, match, time);
        // The rest runs only on whole seconds, e.g. time 1040 continues and 1041 stops here.
        if (time % 20 != 0) return;
        // Work through a bounded number of pending transfers per second; unfinished ones go back in the queue.
        int budget = Math.min(16, ledger.pendingTransfers.size());
        while (budget-- > 0) {
            UUID id = ledger.pendingTransfers.removeFirst();
            SparLedger.Transfer transfer = ledger.transfers.get(id);
            if (transfer == null) continue;
            // The first visit opens a GRACE-long window in which the home chunk is kept warm.
            if (transfer.warmUntil == 0L) transfer.warmUntil = time + GRACE;
            // While a body is held, the home stays warm for the window and a respawn is tried each
            // visit; releaseBody clears body on success.
            if (transfer.body != null) {
                if (time < transfer.warmUntil) warm(server.m_129880_(transfer.home.dimension()), transfer.home.pos(), transfer.id);
                releaseBody(server, transfer);
            } else if (transfer.phase.equals("settling")) {
                Entity entity = loaded(server, transfer.id);
                ServerLevel level = server.m_129880_(transfer.home.dimension());
                if (time < transfer.warmUntil) {
                    warm(level, entity != null && entity.m_9236_() == level ? entity.m_20182_() : transfer.home.pos(), transfer.id);
                }
                settle(server, transfer, time);
            }
            // Only transfers still holding a body or settling are requeued; delivered and watch
            // transfers leave the queue.
            if (transfer.body != null || transfer.phase.equals("settling")) ledger.pendingTransfers.addLast(id);
        }
        // Copied because successful returns are removed inside the loop. An offline player's
        // warmUntil is reset, so returnActor opens a fresh window when the player reconnects.
        for (SparLedger.Actor actor : List.copyOf(ledger.returningPlayers.values())) {
            ServerPlayer player = server.m_6846_().m_11259_(actor.id);
            if (player == null) {
                actor.warmUntil = 0L;
                continue;
            }
            if (returnActor(server, actor, actor.restoreHealth)) {
                ledger.returningPlayers.remove(actor.id);
                ledger.flush(server);
            }
        }
    }

    /**
     * Advances one non-recovering match. Team matches are delegated after the shared checks, and
     * duels follow the phase switch.
     */
    private static void tickMatch(MinecraftServer server, SparLedger ledger, SparLedger.Match match, long time) {
        ArenaLedger.Entry entry = ArenaRuntime.ledger(server).find(match.sect);
        ServerLevel arena = server.m_129880_(ModDimensions.SECT_ARENA);
        // Once a second, the last known point of each loaded actor is stored and the ledger is
        // marked dirty, so a restart can find bodies near where they were.
        if (time % 20 == 0) {
            for (SparLedger.Actor actor : match.actors()) {
                LivingEntity entity = living(server, actor.id);
                if (entity != null) actor.last = SparLedger.Point.of(entity);
            }
            ledger.m_77762_();
        }
        if (match.phase.equals("returning")) {
            returning(server, ledger, match, entry, arena, time);
            return;
        }
        // Without its arena entry or arena level, a match cannot proceed and is abandoned without
        // a fight.
        if (entry == null || arena == null) {
            finish(server, match, null, false);
            return;
        }
        if (match.teamMatch()) {
            TeamSparRuntime.tick(server, match, entry, arena, time);
            return;
        }
        LivingEntity first = living(server, match.first.id);
        LivingEntity second = living(server, match.second.id);
        switch (match.phase) {
            case "preparing" -> {
                // Any missing, dead or soul-state fighter, a dead arena source, or the PREPARE
                // deadline abandons the match before anyone moves.
                if (first == null || second == null || !first.m_6084_() || !second.m_6084_() || soul(first) || soul(second)
                        || !ArenaGates.liveSource(server, entry) || time >= match.until) {
                    finish(server, match, null, false);
                    return;
                }
                Vec3 firstPoint = startPoint(entry, true);
                Vec3 secondPoint = startPoint(entry, false);
                // Both start points are warmed every tick, and the phase waits without aborting
                // until they are resident and the level accepts both positions.
                warm(arena, firstPoint, match.id);
                warm(arena, secondPoint, match.id);
                if (!resident(arena, firstPoint) || !resident(arena, secondPoint)
                        || !arena.m_143340_(BlockPos.m_274446_(firstPoint))
                        || !arena.m_143340_(BlockPos.m_274446_(secondPoint))) return;
                // If the first fighter moves but the second does not, finish still sends both
                // through returning, which brings the first one home.
                if (!ArenaTravel.safe(arena, first, firstPoint) || !ArenaTravel.safe(arena, second, secondPoint)) {
                    finish(server, match, null, false);
                } else if (!move(first, arena, firstPoint, -90.0F) || !move(second, arena, secondPoint, 90.0F)) {
                    finish(server, match, null, false);
                } else {
                    // Each actor is looked up again because a cross-dimension NPC move yields a
                    // new entity object; faceAdmission pushes the facing to clients.
                    faceAdmission(living(server, match.first.id), -90.0F);
                    faceAdmission(living(server, match.second.id), 90.0F);
                    match.phase = "arriving";
                    match.until = time + PREPARE;
                    ledger.flush(server);
                    for (SparLedger.Actor actor : match.actors()) {
                        LivingEntity entity = living(server, actor.id);
                        if (entity != null) TimeStasisHandler.refreshArenaStop(entity);
                    }
                }
            }
            // Arriving waits for both bodies to be in the arena level, aborting once its PREPARE
            // window passes. The start-point tickets are dropped once both have arrived.
            case "arriving" -> {
                if (time >= match.until) finish(server, match, null, false);
                else if (first == null || second == null || first.m_9236_() != arena || second.m_9236_() != arena) return;
                else {
                    release(arena, startPoint(entry, true), match.id);
                    release(arena, startPoint(entry, false), match.id);
                    match.phase = "countdown";
                    match.until = time + COUNTDOWN;
                    ledger.flush(server);
                    TimeStasisHandler.refreshArenaStop(first);
                    TimeStasisHandler.refreshArenaStop(second);
                    // 5 is COUNTDOWN in whole seconds (100 / 20).
                    message(server, match, "countdown", 5);
                }
            }
            case "countdown" -> {
                // Leaving the arena during the countdown abandons the match. At zero, the current
                // health of each fighter is stored; that snapshot is what a non-lethal return
                // restores.
                if (first == null || second == null || first.m_9236_() != arena || second.m_9236_() != arena) finish(server, match, null, false);
                else if (time >= match.until) {
                    match.first.health = first.m_21223_();
                    match.second.health = second.m_21223_();
                    match.phase = "fight";
                    match.started = time;
                    match.until = time + FIGHT;
                    // Only a non-lethal duel with a player host records the spar day, in the NPC's
                    // relation toward that player.
                    if (!match.lethal && first instanceof ServerPlayer player) {
                        CompanionLedger social = CompanionLedger.get(server);
                        CompoundTag relation = social.relation(second.m_20148_(), first.m_20148_());
                        relation.m_128356_("SparDay274", SparRules.day(player));
                        social.putRelation(second.m_20148_(), first.m_20148_(), relation);
                    }
                    ledger.flush(server);
                    TimeStasisHandler.refreshArenaStop(first);
                    TimeStasisHandler.refreshArenaStop(second);
                    // The second actor (an NPC when started by start) is set on the host at once
                    // and again each fight tick.
                    target(second, first);
                    message(server, match, "fight", 0);
                } else {
                    // Stasis is refreshed every tick so the frozen state lasts the whole
                    // countdown.
                    TimeStasisHandler.refreshArenaStop(first);
                    TimeStasisHandler.refreshArenaStop(second);
                    // The message goes out only on whole-second boundaries, where rounding up
                    // gives the exact count, e.g. 60 ticks left gives (60 + 19) / 20 = 3.
                    if ((match.until - time) % 20 == 0) message(server, match, "countdown", (match.until - time + 19) / 20);
                }
            }
            case "fight" -> {
                // A timeout is a draw: fought is set but there is no loser, so the reward can
                // still apply while no win or loss is shown.
                if (time >= match.until) {
                    message(server, match, "draw", 0);
                    finish(server, match, null, true);
                } else if (first == null || second == null || first.m_9236_() != arena || second.m_9236_() != arena) finish(server, match, null, false);
                else if (!match.lethal && (first.m_21223_() <= 1.0F || second.m_21223_() <= 1.0F)) {
                    finish(server, match, first.m_21223_() <= 1.0F ? first.m_20148_() : second.m_20148_(), true);
                } else {
                    if (second.m_6084_() && first.m_6084_()) target(second, first);
                }
            }
            // Loot is entered only through committedDeath. At its end, finish uses the stored
            // loser with fought cleared, so no win/loss message or reward is given a second time.
            case "loot" -> {
                evacuateSoul(server, match);
                if (time >= match.until) finish(server, match, match.loser, false);
                else if ((match.until - time) % 20 == 0) message(server, match, "loot", (match.until - time + 19) / 20);
            }
            // An unrecognised phase abandons the match rather than leaving it stuck.
            default -> finish(server, match, null, false);
        }
    }

    /**
     * Brings every actor and corpse of a finished match home, then releases the arena and removes
     * the match.
     */
    private static void returning(MinecraftServer server, SparLedger ledger, SparLedger.Match match, ArenaLedger.Entry entry,
                                  ServerLevel arena, long time) {
        // renew marks whole seconds for ticket refreshes, window opens once the PREPARE deadline
        // passes, and hard comes GRACE ticks later, when waiting for chunks stops.
        boolean renew = time % 20 == 0;
        boolean window = time >= match.until;
        boolean hard = time >= match.until + GRACE;
        // Soul NPCs and corpses still in the arena are captured into transfers on every returning
        // tick.
        evacuateSoul(server, match);
        captureCorpses(server, match);
        // Corpses without a transfer keep their site warm until hard. After window, a corpse that
        // is confirmed missing is watched for, with the fallback owner being its recorded owner,
        // else the loser, else the first actor.
        for (UUID id : match.corpses) {
            if (ledger.transfers.containsKey(id)) continue;
            SparLedger.Point point = match.corpseSites.get(id);
            if (point == null) continue;
            if (renew && !hard) warm(server.m_129880_(point.dimension()), point.pos(), match.id);
            if (window && missing(server, ledger, id, point, hard)) {
                SparLedger.Actor owner = match.actor(match.corpseOwners.getOrDefault(id, match.loser == null ? match.first.id : match.loser));
                if (owner == null) owner = match.first;
                watch(server, ledger, id, owner.home, Float.NaN);
            }
        }
        for (SparLedger.Actor actor : match.actors()) {
            if (actor.done) continue;
            // An offline player is handed to returningPlayers so the trip completes on reconnect,
            // and the match is free to close.
            if (actor.player && server.m_6846_().m_11259_(actor.id) == null) {
                handOver(ledger, actor);
                ledger.flush(server);
                continue;
            }
            if (returnActor(server, actor, !match.lethal)) {
                actor.done = true;
                ledger.flush(server);
                continue;
            }
            // An unreturned NPC keeps its last known chunk warm so it can load and be found.
            if (!actor.player && renew && !hard) warm(server.m_129880_(actor.last.dimension()), actor.last.pos(), match.id);
            LivingEntity entity = living(server, actor.id);
            // An NPC that stays unloaded and is confirmed missing after window is watched for. NaN
            // health is used when the match was lethal or the NPC died, so no health is set later.
            if (entity == null) {
                if (!actor.player && window && missing(server, ledger, actor.id, actor.last, hard)) {
                    watch(server, ledger, actor.id, actor.home, !match.lethal && !actor.dead ? actor.health : Float.NaN);
                    actor.done = true;
                    ledger.flush(server);
                }
                continue;
            }
            // A loaded actor that returnActor could not move waits out its warm window. Players
            // are then handed over, and NPCs other than souls are parked as transfers.
            if (actor.warmUntil == 0L || time < actor.warmUntil) continue;
            if (actor.player) {
                handOver(ledger, actor);
                ledger.flush(server);
            } else if (!soul(entity) && park(server, actor, entity, !match.lethal)) {
                actor.done = true;
                ledger.flush(server);
            }
        }
        // The match ends only when every actor is done and every recorded corpse has a transfer,
        // so no body is left without a route home.
        if (match.actors().stream().allMatch(actor -> actor.done) && match.corpses.stream().allMatch(ledger.transfers::containsKey)) {
            if (entry != null) {
                release(arena, startPoint(entry, true), match.id);
                release(arena, startPoint(entry, false), match.id);
                ArenaRuntime.ledger(server).endMatch(entry, match.id);
            }
            ledger.remove(match);
            ledger.flush(server);
        }
    }

    /**
     * Clearing warmUntil lets returnActor open a new window from the queue, and marking the actor
     * done lets the match close while the player's return continues separately.
     */
    private static void handOver(SparLedger ledger, SparLedger.Actor actor) {
        actor.warmUntil = 0L;
        ledger.returningPlayers.put(actor.id, actor);
        actor.done = true;
    }

    /**
     * Health is restored before capture so the serialized body carries it. The actor's own ticket
     * on home is released because the transfer queue warms home under the same owner. A false
     * capture leaves the actor open for another try.
     */
    private static boolean park(MinecraftServer server, SparLedger.Actor actor, LivingEntity entity, boolean restoreHealth) {
        TimeStasisHandler.refreshArenaStop(entity);
        clearCombat(entity);
        if (restoreHealth) entity.m_21153_(Math.min(entity.m_21233_(), actor.health));
        release(server.m_129880_(actor.home.dimension()), actor.home.pos(), actor.id);
        LogUtils.getLogger().info("[Arena2] parked {} as a durable return to {} {}",
                actor.id, actor.home.dimension().m_135782_(), actor.home.pos());
        if (!capture(server, entity, actor.home)) return false;
        if (restoreHealth) {
            SparLedger.Transfer transfer = SparLedger.get(server).transfers.get(actor.id);
            if (transfer != null) {
                transfer.health = actor.health;
                SparLedger.get(server).flush(server);
            }
        }
        return true;
    }

    /**
     * Not missing if the UUID is an online player, is known in any level, or already has a held
     * body. force skips the chunk check. Otherwise absence counts only when the level is gone or
     * all nine chunks in the 3×3 around the last point are loaded.
     */
    private static boolean missing(MinecraftServer server, SparLedger ledger, UUID id, SparLedger.Point last, boolean force) {
        if (server.m_6846_().m_11259_(id) != null || SectSavedData.isEntityUuidKnownAcrossLevels(server, id)) return false;
        SparLedger.Transfer held = ledger.transfers.get(id);
        if (held != null && held.body != null) return false;
        if (force) return true;
        ServerLevel level = server.m_129880_(last.dimension());
        if (level == null) return true;
        ChunkPos center = new ChunkPos(BlockPos.m_274446_(last.pos()));
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                if (!level.m_143319_(ChunkPos.m_45589_(center.f_45578_ + x, center.f_45579_ + z))) return false;
            }
        }
        return true;
    }

    /**
     * A watch transfer has no body: rejectJoin intercepts the entity if a copy later joins the
     * arena, and NaN health means hold sets no health.
     */
    private static void watch(MinecraftServer server, SparLedger ledger, UUID id, SparLedger.Point home, float health) {
        SparLedger.Transfer transfer = new SparLedger.Transfer();
        transfer.id = id;
        transfer.home = home;
        transfer.phase = "watch";
        transfer.health = health;
        transfer.body = null;
        ledger.transfers.put(id, transfer);
        ledger.flush(server);
        LogUtils.getLogger().warn("[Arena2] body {} was not found near its last position; a later arena copy will be returned to {} {}",
                id, home.dimension().m_135782_(), home.pos());
    }

    /**
     * A cross-dimension NPC uses its own journey dimension change, and the move fails unless the
     * returned body is a live NPC attached to its level. It is then placed at the point with no
     * motion or fall distance, and RealmGateCooldown is set 100 ticks ahead. Everything else goes
     * through ArenaTravel.move.
     */
    static boolean move(LivingEntity entity, ServerLevel level, Vec3 point, float yaw) {
        if (entity instanceof WanderingCultivatorEntity npc && entity.m_9236_() != level) {
            if (!ArenaTravel.safe(level, entity, point)) return false;
            Entity kept = npc.changeDimensionForSectJourneyRecovery(level, BlockPos.m_274446_(point));
            if (!(kept instanceof WanderingCultivatorEntity body) || body.m_213877_() || !body.hasLevelCallbackAttached()) return false;
            body.m_7678_(point.f_82479_, point.f_82480_, point.f_82481_, yaw, 0.0F);
            body.m_20256_(Vec3.f_82478_);
            body.f_19789_ = 0.0F;
            body.getPersistentData().m_128356_("RealmGateCooldown", now(level.m_7654_()) + 100L);
            return true;
        }
        return ArenaTravel.move(entity, level, point, yaw);
    }

    /**
     * Only NPCs not in soul state are given the target and set aggressive.
     */
    static void target(LivingEntity entity, LivingEntity target) {
        if (entity instanceof WanderingCultivatorEntity npc && !npc.isNpcSoulState()) {
            npc.m_6710_(target);
            npc.m_21561_(true);
        }
    }

    /**
     * Calling this during returning does nothing, so repeated calls are harmless. A fought team
     * round may continue, in which case nothing else changes.
     */
    public static void finish(MinecraftServer server, SparLedger.Match match, UUID loser, boolean fought) {
        if (match.phase.equals("returning")) return;
        if (match.teamMatch()) {
            if (fought && TeamSparRuntime.round(server, match, loser)) return;
            TeamSparRuntime.ended(server, match);
        }
        // The host, if online, sees win or loss only for a non-lethal fought result with a loser.
        if (fought && loser != null && !match.lethal) {
            ServerPlayer first = server.m_6846_().m_11259_(match.first.id);
            if (first != null) first.m_5661_(SparRules.text(first.m_20148_().equals(loser) ? "loss" : "win"), true);
        }
        // The companion reward is given at most once per match through the rewarded flag; draws
        // qualify because no loser is required.
        if (fought && !match.lethal && !match.rewarded && !match.teamMatch()) {
            ServerPlayer player = server.m_6846_().m_11259_(match.first.id);
            LivingEntity entity = living(server, match.second.id);
            if (player != null && entity instanceof WanderingCultivatorEntity npc) {
                CompanionIntimacy.spar(player, npc);
                npc.addFavorabilityToward(player, 5);
                match.rewarded = true;
            }
        }
        // Health is restored only after non-lethal matches, and the loser, phase and PREPARE
        // deadline are set together before one flush.
        for (SparLedger.Actor actor : match.actors()) actor.restoreHealth = !match.lethal;
        match.loser = loser;
        match.phase = "returning";
        match.until = now(server) + PREPARE;
        SparLedger.get(server).flush(server);
        for (SparLedger.Actor actor : match.actors()) {
            LivingEntity entity = living(server, actor.id);
            if (entity != null) {
                TimeStasisHandler.refreshArenaStop(entity);
                clearCombat(entity);
            }
        }
    }

    /**
     * Clears the entity's hurt-by and last-hurt links and, for mobs, the target, the aggressive
     * flag and the current navigation, so no fight resumes after a phase change.
     */
    static void clearCombat(LivingEntity entity) {
        entity.m_6703_(null);
        entity.m_21335_(null);
        if (entity instanceof Mob mob) {
            mob.m_6710_(null);
            mob.m_21561_(false);
            mob.m_21573_().m_26573_();
        }
    }

    /**
     * Returns true once the actor needs no more work. A dead actor is finished unless a soul is
     * expected; an expected soul is finished once it has a transfer or is loaded outside the
     * arena.
     */
    private static boolean returnActor(MinecraftServer server, SparLedger.Actor actor, boolean restoreHealth) {
        if (actor.dead) {
            if (!actor.soulExpected || SparLedger.get(server).transfers.containsKey(actor.id)) return true;
            LivingEntity fallenSoul = living(server, actor.id);
            return fallenSoul != null && !ArenaRuntime.isArena(fallenSoul.m_9236_());
        }
        LivingEntity entity = living(server, actor.id);
        // An unloaded body or a player still awaiting authentication is retried later.
        if (entity == null || entity instanceof ServerPlayer player && OfflineAuthHandler.isWaitingForAuthentication(player)) return false;
        ServerLevel level = server.m_129880_(actor.home.dimension());
        if (actor.warmUntil == 0L) actor.warmUntil = now(server) + PREPARE;
        // If the home level is gone, a player counts as returned but an NPC stays pending.
        if (level == null) return actor.player;
        if (now(server) < actor.warmUntil) warm(level, actor.home.pos(), actor.id);
        if (!resident(level, actor.home.pos())) return false;
        TimeStasisHandler.refreshArenaStop(entity);
        // The entity is fetched again after the move, since an NPC crossing dimensions becomes a
        // new object. Players also get a connection teleport, so the client takes the home
        // rotation.
        if (!move(entity, level, actor.home.pos(), actor.home.yaw())) return false;
        entity = living(server, actor.id);
        if (entity == null) return false;
        entity.m_146926_(actor.home.pitch());
        clearCombat(entity);
        if (entity instanceof ServerPlayer player) player.f_8906_.m_9774_(player.m_20185_(), player.m_20186_(), player.m_20189_(), actor.home.yaw(), actor.home.pitch());
        // Restored health is capped at max health, and the home ticket is released only after a
        // completed move.
        if (restoreHealth) entity.m_21153_(Math.min(entity.m_21233_(), actor.health));
        release(level, actor.home.pos(), actor.id);
        return true;
    }

    /**
     * Only the first death in a lethal fight counts. A dead player is marked done at once, while
     * an NPC stays open so its soul or corpse can be collected during loot.
     */
    public static void committedDeath(LivingEntity victim, LivingEntity source, Set<UUID> entities) {
        SparLedger.Match match = match(victim);
        if (match == null || !match.lethal || !match.phase.equals("fight") || match.loser != null) return;
        MinecraftServer server = victim.m_20194_();
        match.loser = victim.m_20148_();
        match.actor(match.loser).dead = true;
        if (match.actor(match.loser).player) match.actor(match.loser).done = true;
        match.actor(match.loser).soulExpected = victim instanceof WanderingCultivatorEntity npc && npc.isNpcSoulState();
        match.phase = "loot";
        match.until = now(server) + LOOT;
        // Relation penalties apply only when the killer is the opponent, not a third party.
        if (source != null && match.other(match.loser).id.equals(source.m_20148_())) SparRelations.penalize(server, match, source, entities);
        LivingEntity winner = living(server, match.other(match.loser).id);
        if (winner != null) clearCombat(winner);
        SparLedger.get(server).flush(server);
        evacuateSoul(server, match);
        // LOOT / 20 shows 120 seconds.
        message(server, match, "loot", LOOT / 20);
    }

    /**
     * Any NPC actor found as a soul inside the arena is captured to its home; a successful capture
     * marks it dead and done.
     */
    private static void evacuateSoul(MinecraftServer server, SparLedger.Match match) {
        for (SparLedger.Actor actor : match.actors()) {
            LivingEntity entity = living(server, actor.id);
            if (!(entity instanceof WanderingCultivatorEntity npc) || !npc.isNpcSoulState() || !ArenaRuntime.isArena(npc.m_9236_())) continue;
            actor.soulExpected = true;
            if (capture(server, npc, actor.home)) {
                actor.dead = true;
                actor.done = true;
                SparLedger.get(server).flush(server);
            }
        }
    }

    /**
     * Corpses still in an arena level are captured to their owner's home; a corpse whose owner is
     * not an actor is left in place.
     */
    private static void captureCorpses(MinecraftServer server, SparLedger.Match match) {
        for (UUID id : match.corpses) {
            Entity entity = loaded(server, id);
            if (entity instanceof CorpseEntity corpse && ArenaRuntime.isArena(corpse.m_9236_())) {
                SparLedger.Actor actor = match.actor(corpse.getOwnerUuid());
                if (actor != null) capture(server, corpse, actor.home);
            }
        }
    }

    /**
     * Only corpses that appear in an arena and belong to a lethal match are tracked, with their
     * site and owner recorded for returning.
     */
    public static void corpseJoined(CorpseEntity corpse) {
        if (!(corpse.m_20194_() != null && corpse.getOwnerUuid() != null)) return;
        SparLedger ledger = SparLedger.get(corpse.m_20194_());
        SparLedger.Match match = ledger.match(corpse.getOwnerUuid());
        if (match != null && match.lethal && ArenaRuntime.isArena(corpse.m_9236_())) {
            match.corpses.add(corpse.m_20148_());
            match.corpseSites.put(corpse.m_20148_(), SparLedger.Point.of(corpse));
            match.corpseOwners.put(corpse.m_20148_(), corpse.getOwnerUuid());
            ledger.flush(corpse.m_20194_());
        }
    }

    /**
     * If a held body already exists for this UUID, the entity is a duplicate and is only
     * discarded. The token is written before saving so the stored copy carries it. A failed save
     * returns false with nothing queued and the entity still present.
     */
    public static boolean capture(MinecraftServer server, Entity entity, SparLedger.Point home) {
        SparLedger ledger = SparLedger.get(server);
        SparLedger.Transfer old = ledger.transfers.get(entity.m_20148_());
        if (old != null && old.body != null) {
            entity.m_146870_();
            return true;
        }
        if (entity instanceof CorpseEntity corpse) corpse.settlePortableCapture();
        entity.m_8127_();
        entity.m_20153_();
        SparLedger.Transfer transfer = new SparLedger.Transfer();
        transfer.id = entity.m_20148_();
        transfer.home = home;
        entity.getPersistentData().m_128473_("ArenaReleased274");
        entity.getPersistentData().m_128362_("ArenaTransfer274", transfer.token);
        CompoundTag body = new CompoundTag();
        if (!entity.m_20223_(body)) return false;
        transfer.body = body;
        ledger.transfers.put(transfer.id, transfer);
        // Queued and flushed before the entity is discarded, so the body survives in the ledger
        // even if the server stops right after.
        ledger.pendingTransfers.addLast(transfer.id);
        ledger.flush(server);
        entity.m_146870_();
        return true;
    }

    /**
     * A copy is at its destination only when its release stamp equals this transfer's token.
     */
    private static boolean atDestination(Entity entity, SparLedger.Transfer transfer) {
        return entity.getPersistentData().m_128403_("ArenaReleased274")
                && entity.getPersistentData().m_128342_("ArenaReleased274").equals(transfer.token);
    }

    /**
     * Returns true to refuse a join. A watched entity surfacing outside an arena ends its watch;
     * inside an arena it is held instead. A held transfer refuses every copy, and otherwise only
     * copies with the matching release stamp may join.
     */
    public static boolean rejectJoin(Entity entity) {
        if (!(entity.m_9236_() instanceof ServerLevel level && level.m_7654_().m_18695_())) return false;
        SparLedger ledger = SparLedger.get(level.m_7654_());
        SparLedger.Transfer transfer = ledger.transfers.get(entity.m_20148_());
        if (transfer == null) return false;
        if (transfer.phase.equals("watch")) {
            if (!ArenaRuntime.isArena(level)) {
                ledger.transfers.remove(transfer.id);
                ledger.flush(level.m_7654_());
                return false;
            }
            return hold(level.m_7654_(), ledger, transfer, entity);
        }
        if (transfer.phase.equals("held")) return true;
        return !atDestination(entity, transfer);
    }

    /**
     * The recorded health is applied, the token is stamped and the body serialized. A failed save
     * returns false, so the join goes ahead; success queues the body for release and refuses the
     * join.
     */
    private static boolean hold(MinecraftServer server, SparLedger ledger, SparLedger.Transfer transfer, Entity entity) {
        if (entity instanceof LivingEntity living && !Float.isNaN(transfer.health)) {
            living.m_21153_(Math.min(living.m_21233_(), transfer.health));
        }
        entity.getPersistentData().m_128473_("ArenaReleased274");
        entity.getPersistentData().m_128362_("ArenaTransfer274", transfer.token);
        CompoundTag body = new CompoundTag();
        if (!entity.m_20223_(body)) return false;
        transfer.body = body;
        transfer.phase = "held";
        ledger.pendingTransfers.addLast(transfer.id);
        ledger.flush(server);
        LogUtils.getLogger().info("[Arena2] late arena copy of {} held for return to {} {}",
                transfer.id, transfer.home.dimension().m_135782_(), transfer.home.pos());
        return true;
    }

    /**
     * Returns true once no body is held. It waits for residency, then accepts an existing live
     * copy only if it carries the release stamp, and waits while the UUID is known elsewhere.
     */
    public static boolean releaseBody(MinecraftServer server, SparLedger.Transfer transfer) {
        if (transfer.body == null) return true;
        ServerLevel level = server.m_129880_(transfer.home.dimension());
        if (!resident(level, transfer.home.pos())) return false;
        Entity live = loaded(server, transfer.id);
        if (live != null) {
            if (!atDestination(live, transfer)) return false;
            transfer.body = null;
            transfer.phase = "delivered";
            SparLedger.get(server).flush(server);
            return true;
        }
        if (SectSavedData.isEntityUuidKnownAcrossLevels(server, transfer.id)) return false;
        // The copy drops the spawn-type key and the arena tags, while the release stamp marks it
        // as the legitimate copy for rejectJoin.
        CompoundTag tag = transfer.body.m_6426_();
        tag.m_128473_("forge:spawn_type");
        Entity entity = EntityType.m_20645_(tag, level, spawned -> spawned);
        if (entity == null) return false;
        entity.m_7678_(transfer.home.pos().f_82479_, transfer.home.pos().f_82480_, transfer.home.pos().f_82481_,
                transfer.home.yaw(), transfer.home.pitch());
        entity.m_20256_(Vec3.f_82478_);
        entity.f_19789_ = 0.0F;
        entity.getPersistentData().m_128362_("ArenaReleased274", transfer.token);
        entity.getPersistentData().m_128473_("ArenaSect274");
        entity.getPersistentData().m_128473_("ArenaEpoch274");
        // If the home spot is obstructed, the body stays held and is retried on a later second.
        if (!level.m_45756_(entity, entity.m_20191_())) return false;
        // releasing is flushed before the entity is added, and a failed add puts the transfer back
        // to held.
        transfer.phase = "releasing";
        SparLedger.get(server).flush(server);
        if (!level.m_7967_(entity) || entity.m_213877_()) {
            transfer.phase = "held";
            SparLedger.get(server).flush(server);
            return false;
        }
        transfer.body = null;
        // NaN health means nothing is left to apply. Otherwise settling gets a GRACE window, and
        // the home ticket stays until settle finishes.
        transfer.phase = Float.isNaN(transfer.health) ? "delivered" : "settling";
        transfer.warmUntil = now(server) + GRACE;
        SparLedger.get(server).flush(server);
        if (transfer.phase.equals("delivered")) release(level, transfer.home.pos(), transfer.id);
        return true;
    }

    /**
     * Health is applied only after the stamped entity is more than 20 ticks old. If it is never
     * found before the window ends, the transfer finishes without it; both paths end delivered and
     * release the ticket.
     */
    private static boolean settle(MinecraftServer server, SparLedger.Transfer transfer, long time) {
        Entity live = loaded(server, transfer.id);
        if (live instanceof LivingEntity living && atDestination(live, transfer)) {
            if (living.f_19797_ <= 20) return false;
            living.m_21153_(Math.min(living.m_21233_(), transfer.health));
        } else if (time < transfer.warmUntil) return false;
        transfer.health = Float.NaN;
        transfer.phase = "delivered";
        SparLedger.get(server).flush(server);
        release(server.m_129880_(transfer.home.dimension()), transfer.home.pos(), transfer.id);
        return true;
    }

    /**
     * Any phase except watch means the entity has been moved through this ledger.
     */
    public static boolean relocated(MinecraftServer server, UUID id) {
        if (server == null || id == null || !server.m_18695_()) return false;
        SparLedger.Transfer transfer = SparLedger.get(server).transfers.get(id);
        return transfer != null && !transfer.phase.equals("watch");
    }

    /**
     * True for an open actor, or for a corpse of any match that has not yet been captured into a
     * transfer.
     */
    public static boolean durable(Entity entity) {
        if (!(entity.m_9236_() instanceof ServerLevel level && level.m_7654_().m_18695_())) return false;
        SparLedger ledger = SparLedger.get(level.m_7654_());
        SparLedger.Match match = ledger.match(entity.m_20148_());
        if (match != null && !match.actor(entity.m_20148_()).done) return true;
        for (SparLedger.Match knownCorpse : ledger.matches.values()) {
            if (knownCorpse.corpses.contains(entity.m_20148_()) && !ledger.transfers.containsKey(entity.m_20148_())) return true;
        }
        return false;
    }

    /**
     * Saves the current position of every loaded actor and corpse before one flush, so recovery
     * starts from fresh points.
     */
    public static void checkpoint(MinecraftServer server) {
        SparLedger ledger = SparLedger.get(server);
        for (SparLedger.Match match : ledger.matches.values()) {
            for (SparLedger.Actor actor : match.actors()) {
                LivingEntity entity = living(server, actor.id);
                if (entity != null) actor.last = SparLedger.Point.of(entity);
            }
            for (UUID id : match.corpses) {
                Entity entity = loaded(server, id);
                if (entity != null) match.corpseSites.put(id, SparLedger.Point.of(entity));
            }
        }
        ledger.flush(server);
    }

    /**
     * Sent as an overlay only to online players whose actor has not died.
     */
    private static void message(MinecraftServer server, SparLedger.Match match, String path, long value) {
        for (SparLedger.Actor actor : match.actors()) {
            ServerPlayer player = server.m_6846_().m_11259_(actor.id);
            if (player != null && !actor.dead) player.m_5661_(SparRules.text(path, value), true);
        }
    }

    /**
     * The yaw is packed into a byte as yaw × 256 / 360, e.g. 90 → 64 and −90 → −64; teleport and
     * head packets are broadcast so watching clients see the new facing at once.
     */
    static void faceAdmission(LivingEntity entity, float yaw) {
        if (entity == null) return;
        SparFacing.align(entity, yaw, 0.0F);
        if (!(entity.m_9236_() instanceof ServerLevel level)) return;
        level.m_7726_().m_8394_(entity, new ClientboundTeleportEntityPacket(entity));
        level.m_7726_().m_8394_(entity, new ClientboundRotateHeadPacket(entity, (byte) (yaw * 256.0F / 360.0F)));
    }
}
