/*
 * Runs team sparring series in the sect arena, one bout at a time between the current fighter of
 * each side. start checks both sides and records a match in the spar ledger and the arena ledger.
 * tick then moves it through the preparing, arriving, countdown and fight phases, and hands
 * results to SparRuntime.finish. round is called after each bout to update scores and fighter
 * indices in the tournament tag, bench the losers and bring in the next pair. A per-server,
 * per-match boss bar shows the score to members of either sect, and ended or clear hide it.
 */
package com.teldavo.cultivation.cultivation.arena;

import com.teldavo.cultivation.cultivation.companion.CompanionActors;
import com.teldavo.cultivation.cultivation.sect.SectNameGenerator;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.BreakthroughAnimationHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.registry.ModDimensions;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * 战技榜团体演武几何/流程与判胜。
 * 左A右B，team 中前 CountA 个为A方、其余为B方，下标即出场顺序；最多32人观战。
 */
public final class TeamSparRuntime {
    /**
     * Largest number of fighters allowed on one side, checked in start.
     */
    public static final int TEAM_LIMIT = 3;
    /**
     * Fight phase length in ticks; at the usual 20 ticks per second this is 120 seconds.
     */
    public static final int ROUND_TICKS = 2_400;
    /**
     * Delay after the teleport before health is restored and the countdown begins.
     */
    public static final int ARRIVAL_TICKS = 60;
    /**
     * Yield threshold as a fraction of max health: with max health 40, a fighter at 12 or below
     * loses the bout.
     */
    private static final double YIELD = 0.30D;
    /**
     * Bars are grouped per server. Entries in a WeakHashMap drop once the server object is no
     * longer strongly reachable.
     */
    private static final Map<MinecraftServer, Map<UUID, ServerBossEvent>> BARS = new WeakHashMap<>();

    private TeamSparRuntime() {}

    public static boolean preparing(MinecraftServer server, String sect) {
        return SectSavedData.get(server).duel.preparingTeamVenue(sect);
    }

    /**
     * Returns false and leaves the ledgers untouched when a side is empty, a side is over the
     * limit, a fighter is listed twice or a fighter is busy. The team list holds side A in order,
     * then side B.
     */
    public static boolean start(MinecraftServer server, ArenaLedger.Entry arena, CompoundTag duel,
                                List<LivingEntity> sideA, List<LivingEntity> sideB) {
        if (sideA.isEmpty() || sideB.isEmpty() || sideA.size() > TEAM_LIMIT || sideB.size() > TEAM_LIMIT) return false;
        SparLedger ledger = SparLedger.get(server);
        HashSet<UUID> fighters = new HashSet<>();
        for (List<LivingEntity> side : List.of(sideA, sideB)) for (LivingEntity fighter : side) {
            // add returns false for a repeated id, which catches the same entity on both sides or
            // twice on one side.
            if (!fighters.add(fighter.m_20148_()) || ledger.busy(fighter.m_20148_())) return false;
        }
        SparLedger.Match match = new SparLedger.Match();
        match.id = duel.m_128342_("Id");
        match.sect = arena.sect;
        match.tournament.m_128362_("Duel", match.id);
        // Copies the sect ids and display names from the duel tag so the bar and validMembers can
        // read them later.
        for (String key : List.of("A", "B", "SectNameA", "SectNameB")) match.tournament.m_128359_(key, duel.m_128461_(key));
        match.tournament.m_128405_("CountA", sideA.size());
        match.tournament.m_128405_("CountB", sideB.size());
        for (LivingEntity fighter : sideA) match.team.add(new SparLedger.Actor(fighter));
        for (LivingEntity fighter : sideB) match.team.add(new SparLedger.Actor(fighter));
        match.first = match.team.get(0);
        // The first B fighter follows all A fighters; with two A fighters, second is team index 2.
        match.second = match.team.get(sideA.size());
        // Preparing window of 200 ticks; arrive ends the match without a result once it passes.
        match.until = SparRuntime.now(server) + 200L;
        ledger.add(match);
        ledger.flush(server);
        // If the arena refuses the match, the match is removed and flushed again so the spar
        // ledger holds no match the arena does not know about.
        if (!ArenaRuntime.ledger(server).beginMatch(arena, match.id, match.first.id, match.second.id)) {
            ledger.remove(match);
            ledger.flush(server);
            return false;
        }
        return true;
    }

    /**
     * Bench slot: side A sits at x offset 98.5 and side B at 126.5, spaced 8 blocks apart in z by
     * position within the side. With CountA 3, index 4 is B's second slot at z offset 100.5 + 8 =
     * 108.5.
     */
    private static Vec3 bench(ArenaLedger.Entry arena, SparLedger.Match match, int point) {
        int count = match.tournament.m_128451_("CountA");
        boolean aSide = point < count;
        return Vec3.m_82528_(arena.origin()).m_82520_(aSide ? 98.5D : 126.5D, 7.0D,
                100.5D + (aSide ? point : point - count) * 8.0D);
    }

    /**
     * Compares references, because first and second point at entries of the team list; active
     * fighters get start points and everyone else a bench.
     */
    private static Vec3 point(ArenaLedger.Entry arena, SparLedger.Match match, int team) {
        SparLedger.Actor actor = match.team.get(team);
        return actor == match.first ? SparRuntime.startPoint(arena, true)
                : actor == match.second ? SparRuntime.startPoint(arena, false) : bench(arena, match, team);
    }

    /**
     * Called each tick while the match lives. Observer bookkeeping and once-a-second upkeep run
     * before the validity check, then only the branch for the current phase runs.
     */
    public static void tick(MinecraftServer server, SparLedger.Match match, ArenaLedger.Entry arena, ServerLevel level, long now) {
        level.m_8886_();
        for (SparLedger.Actor watcher : match.observers) {
            LivingEntity viewer = SparRuntime.living(server, watcher.id);
            // An observer who has left the arena level is marked done once and the change is
            // persisted.
            if (!watcher.done && viewer != null && viewer.m_9236_() != level) {
                watcher.done = true;
                SparLedger.get(server).flush(server);
            }
        }
        // Once per second it refreshes the bar and calls warm at each fighter's position in this
        // level.
        if (now % 20L == 0L) {
            updateBar(server, match);
            for (SparLedger.Actor fighter : match.team) {
                LivingEntity living = SparRuntime.living(server, fighter.id);
                if (living != null && living.m_9236_() == level) SparRuntime.warm(level, living.m_20182_(), match.id);
            }
        }
        // Any invalid member ends the whole match with no loser and no result.
        if (!validMembers(server, match)) { SparRuntime.finish(server, match, null, false); return; }
        if (match.phase.equals("preparing")) { arrive(server, match, arena, level, now); return; }
        if (match.phase.equals("arriving")) {
            // After the arrival delay each fighter's health is set back to its stored value,
            // capped at current max health; a fighter missing or outside the level aborts instead.
            if (now < match.until) return;
            for (SparLedger.Actor fighter : match.team) {
                LivingEntity living = SparRuntime.living(server, fighter.id);
                if (living == null || living.m_9236_() != level) { SparRuntime.finish(server, match, null, false); return; }
                living.m_21153_(Math.min(living.m_21233_(), fighter.health));
            }
            countdown(server, match, now); return;
        }
        // During countdown fighters stay frozen each tick. At the deadline the fight starts with
        // its own ROUND_TICKS deadline and start time, and freeze runs again so the active pair is
        // no longer held.
        if (match.phase.equals("countdown")) { freeze(server, match); if (now >= match.until) {
            match.phase = "fight"; match.until = now + ROUND_TICKS; match.started = now; SparLedger.get(server).flush(server); freeze(server, match); updateBar(server, match); } return; }
        // Any phase other than the handled ones ends the match without a result.
        if (!match.phase.equals("fight")) { SparRuntime.finish(server, match, null, false); return; }
        LivingEntity a = SparRuntime.living(server, match.first.id);
        LivingEntity b = SparRuntime.living(server, match.second.id);
        UUID loser = null;
        if (a == null || b == null) { SparRuntime.finish(server, match, null, false); return; }
        // A is checked before B, so if both leave, step outside or fall to the yield threshold on
        // the same tick, A loses.
        if (a.m_9236_() != level || outside(arena, a) || a.m_21223_() <= a.m_21233_() * YIELD) loser = a.m_20148_();
        else if (b.m_9236_() != level || outside(arena, b) || b.m_21223_() <= b.m_21233_() * YIELD) loser = b.m_20148_();
        else if (now >= match.until) {
            // 时间到按剩余血量比例判负，几乎相等则平局
            double hp = a.m_21223_() / a.m_21233_() - b.m_21223_() / b.m_21233_();
            // Example: A at 0.75 of max and B at 0.5 gives 0.25, so B loses. A gap of 0.001 or
            // less leaves loser null, a draw.
            if (Math.abs(hp) > 1.0E-3D) loser = hp < 0.0D ? a.m_20148_() : b.m_20148_();
            SparRuntime.finish(server, match, loser, true); return;
        }
        if (loser != null) { SparRuntime.finish(server, match, loser, true); return; }
        // Each active fighter is pointed at the other every fight tick.
        SparRuntime.target(a, b); SparRuntime.target(b, a);
        if (now % 20L == 0L) freeze(server, match);
    }

    /**
     * True when the fighter is outside the arena box relative to its origin: x or z below 8 or
     * above 217, or y below -8 or above 160.
     */
    private static boolean outside(ArenaLedger.Entry arena, LivingEntity living) {
        Vec3 offset = living.m_20182_().m_82546_(Vec3.m_82528_(arena.origin()));
        return offset.f_82479_ < 8.0D || offset.f_82481_ < 8.0D || offset.f_82479_ > 217.0D || offset.f_82481_ > 217.0D
                || offset.f_82480_ < -8.0D || offset.f_82480_ > 160.0D;
    }

    /**
     * A member fails when missing or not alive, when an NPC is in soul state, when it is in
     * tribulation, or when its side's sect returns an empty command-member tag. Sides are told
     * apart by index against CountA.
     */
    private static boolean validMembers(MinecraftServer server, SparLedger.Match match) {
        SectSavedData sects = SectSavedData.get(server);
        int count = match.tournament.m_128451_("CountA");
        for (int i = 0; i < match.team.size(); i++) {
            SparLedger.Actor actor = match.team.get(i);
            LivingEntity living = SparRuntime.living(server, actor.id);
            if (living == null || !living.m_6084_() || living instanceof WanderingCultivatorEntity npc && npc.isNpcSoulState()) return false;
            String sect = match.tournament.m_128461_(i < count ? "A" : "B");
            if (sects.commandMember(sect, actor.id).m_128456_()) return false;
            var data = CompanionActors.data(living);
            if (data != null && data.isInTribulation()) return false;
        }
        return true;
    }

    /**
     * Each tick in preparing, calls warm on every destination and returns early until all spots
     * are resident, loaded and safe for their fighter. Only then does it teleport everyone at
     * once.
     */
    private static void arrive(MinecraftServer server, SparLedger.Match match, ArenaLedger.Entry arena,
                               ServerLevel level, long now) {
        if (now >= match.until) { SparRuntime.finish(server, match, null, false); return; }
        for (int i = 0; i < match.team.size(); i++) {
            Vec3 spot = point(arena, match, i);
            SparRuntime.warm(level, spot, match.id);
            var actor = SparRuntime.living(server, match.team.get(i).id);
            if (!SparRuntime.resident(level, spot) || !level.m_143340_(BlockPos.m_274446_(spot))
                    || actor == null || !ArenaTravel.safe(level, actor, spot)) return;
        }
        // The new phase and deadline are persisted before any fighter moves.
        match.phase = "arriving"; match.until = now + ARRIVAL_TICKS;
        SparLedger.get(server).flush(server);
        for (int i = 0; i < match.team.size(); i++) {
            var actor = SparRuntime.living(server, match.team.get(i).id);
            // Side A faces yaw -90 and side B yaw 90, so the two sides face each other across x.
            float yaw = i < match.tournament.m_128451_("CountA") ? -90.0F : 90.0F;
            // One failed move ends the match without a result, even if earlier fighters were
            // already moved.
            if (!SparRuntime.move(actor, level, point(arena, match, i), yaw)) {
                SparRuntime.finish(server, match, null, false); return;
            }
            SparRuntime.faceAdmission(SparRuntime.living(server, match.team.get(i).id), yaw);
        }
        freeze(server, match); updateBar(server, match);
    }

    /**
     * Starts a 100-tick countdown from the given time, persists it and refreshes freeze and the
     * bar.
     */
    private static void countdown(MinecraftServer server, SparLedger.Match match, long now) {
        match.phase = "countdown"; match.until = now + 100L;
        SparLedger.get(server).flush(server); freeze(server, match); updateBar(server, match);
    }

    /**
     * Outside the fight phase every member's combat is cleared, and during the fight only the
     * benched members' combat is cleared; all members get their arena stop refreshed.
     */
    private static void freeze(MinecraftServer server, SparLedger.Match match) {
        for (SparLedger.Actor member : match.team) {
            LivingEntity actor = SparRuntime.living(server, member.id);
            if (actor == null) continue;
            if (!match.phase.equals("fight") || !match.active(member.id)) SparRuntime.clearCombat(actor);
            TimeStasisHandler.refreshArenaStop(actor);
        }
    }

    /**
     * Returns true only when the next bout is set up. It returns false when not fighting, when a
     * side has run out of fighters, when the arena or level is missing, or when a move fails. A
     * null loser counts as a loss for both sides.
     */
    public static boolean round(MinecraftServer server, SparLedger.Match match, UUID loser) {
        if (!match.phase.equals("fight")) return false;
        CompoundTag tag = match.tournament;
        boolean loseA = loser == null || loser.equals(match.first.id);
        boolean loseB = loser == null || loser.equals(match.second.id);
        // Example: A loses the first bout, so IndexA goes 0 to 1 and ScoreB goes 0 to 1. A's next
        // fighter is team index 1.
        if (loseA) { tag.m_128405_("IndexA", tag.m_128451_("IndexA") + 1); tag.m_128405_("ScoreB", tag.m_128451_("ScoreB") + 1); }
        if (loseB) { tag.m_128405_("IndexB", tag.m_128451_("IndexB") + 1); tag.m_128405_("ScoreA", tag.m_128451_("ScoreA") + 1); }
        boolean endA = tag.m_128451_("IndexA") >= tag.m_128451_("CountA");
        boolean endB = tag.m_128451_("IndexB") >= tag.m_128451_("CountB");
        // Both sides exhausted at once, as after a final draw, stores an empty winner. Otherwise
        // the side that still has fighters wins.
        if (endA || endB) {
            tag.m_128359_("Winner", endA && endB ? "" : endA ? "B" : "A");
            tag.m_128379_("Completed", true); return false;
        }
        ArenaLedger.Entry arena = ArenaRuntime.ledger(server).find(match.sect);
        ServerLevel level = server.m_129880_(ModDimensions.SECT_ARENA);
        if (arena == null || level == null) return false;
        match.phase = "countdown";
        for (int i = 0; i < match.team.size(); i++) {
            SparLedger.Actor fighter = match.team.get(i);
            // Only the fighters who lost this bout are sent to their bench slot.
            if (loseA && fighter == match.first || loseB && fighter == match.second) {
                LivingEntity actor = SparRuntime.living(server, fighter.id);
                if (actor == null || !SparRuntime.move(actor, level, bench(arena, match, i),
                        i < tag.m_128451_("CountA") ? -90.0F : 90.0F)) return false;
                TimeStasisHandler.reanchorArenaStop(actor);
            }
        }
        // Side B's index is offset by CountA: with CountA 2 and IndexB 1, B's fighter is team
        // index 3.
        match.first = match.team.get(tag.m_128451_("IndexA"));
        match.second = match.team.get(tag.m_128451_("CountA") + tag.m_128451_("IndexB"));
        // The arena entry is given the new pair and marked changed so it persists.
        arena.first = match.first.id; arena.second = match.second.id;
        ArenaRuntime.ledger(server).changed();
        for (boolean sideA : List.of(true, false)) {
            SparLedger.Actor fighter = sideA ? match.first : match.second;
            LivingEntity actor = SparRuntime.living(server, fighter.id);
            // A failed move leaves the phase at countdown and returns false.
            if (actor == null || !SparRuntime.move(actor, level,
                    SparRuntime.startPoint(arena, sideA), sideA ? -90.0F : 90.0F)) return false;
            TimeStasisHandler.reanchorArenaStop(actor);
        }
        countdown(server, match, SparRuntime.now(server));
        return true;
    }

    /**
     * Unless the match was already returning, the Completed and Winner flags are removed, so an
     * interrupted series reports no outcome.
     */
    public static void interrupted(MinecraftServer server, SparLedger.Match match) {
        if (!match.phase.equals("returning")) { match.tournament.m_128473_("Completed"); match.tournament.m_128473_("Winner"); }
        ended(server, match);
    }

    /**
     * Passes the tournament tag to the sect duel data, then removes this match's bar and clears
     * its viewers.
     */
    public static void ended(MinecraftServer server, SparLedger.Match match) {
        SectSavedData.get(server).duel.completeTeamMatch(server, match.id, match.tournament);
        Map<UUID, ServerBossEvent> bars = BARS.get(server);
        ServerBossEvent bar = bars == null ? null : bars.remove(match.id);
        if (bar != null) bar.m_7706_();
    }

    /**
     * The title shows both sect names and scores, each side's remaining fighters (Count minus
     * Index) and the translated phase. Progress stays full.
     */
    private static void updateBar(MinecraftServer server, SparLedger.Match match) {
        CompoundTag tag = match.tournament;
        MutableComponent title = Component.m_237110_("sect_duel.team.score",
                SectNameGenerator.display(tag.m_128461_("SectNameA")), tag.m_128451_("ScoreA"), tag.m_128451_("ScoreB"),
                SectNameGenerator.display(tag.m_128461_("SectNameB")),
                tag.m_128451_("CountA") - tag.m_128451_("IndexA"),
                tag.m_128451_("CountB") - tag.m_128451_("IndexB"),
                Component.m_237115_("sect_duel.team.phase." + match.phase));
        ServerBossEvent bar = BARS.computeIfAbsent(server, ignored -> new HashMap<>()).computeIfAbsent(match.id,
                ignored -> new ServerBossEvent(title, BossEvent.BossBarColor.BLUE, BossEvent.BossBarOverlay.PROGRESS));
        bar.m_6456_(title); bar.m_142711_(1.0F);
        SectSavedData sects = SectSavedData.get(server);
        // Iterates over a copy because viewers are removed from the same bar inside the loop.
        // Anyone no longer a member of either sect loses the bar.
        for (ServerPlayer viewer : List.copyOf(bar.m_8324_()))
            if (!sects.workforceMember(viewer, tag.m_128461_("A")) && !sects.workforceMember(viewer, tag.m_128461_("B")))
                bar.m_6539_(viewer);
        // Every online member of either sect is added, so new members see the bar within a second.
        for (ServerPlayer viewer : server.m_6846_().m_11314_())
            if (sects.workforceMember(viewer, tag.m_128461_("A")) || sects.workforceMember(viewer, tag.m_128461_("B")))
                bar.m_6543_(viewer);
    }

    /**
     * Returns a status key: busy, denied, no_bout, preparing or watching. Only watching means the
     * player was moved in as an observer.
     */
    public static String watch(ServerPlayer player, UUID duel) {
        MinecraftServer server = player.f_8924_;
        SparLedger ledger = SparLedger.get(server);
        SparLedger.Match match = ledger.matches.get(duel);
        if (match == null || !match.teamMatch() || match.observers.size() >= 32
                || match.phase.equals("returning") || ledger.busy(player.m_20148_())) return "busy";
        SectSavedData sects = SectSavedData.get(server);
        if (!sects.workforceMember(player, match.tournament.m_128461_("A"))
                && !sects.workforceMember(player, match.tournament.m_128461_("B"))) return "denied";
        // Players in any of these states, or not alive, are denied.
        if (player.m_20159_() || player.m_20160_() || player.m_5803_() || player.m_5833_() || !player.m_6084_()) return "denied";
        var data = CompanionActors.data(player);
        if (data != null && (data.isSoulState() || data.isInTribulation()
                || BreakthroughAnimationHandler.pending(data))) return "busy";
        // The player's current position must pass the same travel check before they leave.
        if (!ArenaTravel.safe(player.m_284548_(), player, player.m_20182_())) return "busy";
        ArenaLedger.Entry arena = ArenaRuntime.ledger(server).find(match.sect);
        ServerLevel level = server.m_129880_(ModDimensions.SECT_ARENA);
        if (arena == null || level == null) return "no_bout";
        // Fixed observer spot relative to the arena origin, warmed with the duel id before the
        // safety check.
        Vec3 spot = Vec3.m_82528_(arena.origin()).m_82520_(112.5D, 7.0D, 136.5D);
        SparRuntime.warm(level, spot, duel);
        if (!ArenaTravel.safe(level, player, spot)) return "preparing";
        // The observer is recorded and persisted before the teleport is attempted.
        match.observers.add(new SparLedger.Actor(player));
        ledger.add(match); ledger.flush(server);
        if (!SparRuntime.move(player, level, spot, 180.0F)) return "preparing";
        // After a successful move, SparRuntime.release is called for the spot that warm was called
        // for above.
        SparRuntime.release(level, spot, duel);
        return "watching";
    }

    /**
     * Drops this server's bar map and clears every bar in it.
     */
    public static void clear(MinecraftServer server) {
        Map<UUID, ServerBossEvent> bars = BARS.remove(server);
        if (bars != null) bars.values().forEach(ServerBossEvent::m_7706_);
    }
}
