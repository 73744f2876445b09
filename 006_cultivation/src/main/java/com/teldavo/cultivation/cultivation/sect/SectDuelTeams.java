/*
 * Manages the team-mode side of sect duels, where each side fields one to three members kept as
 * Uuid rows both on the sect's account (Team360) and on the live duel record (TeamA360/TeamB360).
 * A sect's team is either picked by hand through toggle or, for sects not player-managed, filled
 * by strongest with the most powerful eligible non-elder cultivators. invitation, accepted and
 * ready move a duel from invited to accepted to both sides ready, each side staking a prize; tick,
 * which runs every 20 ticks, auto-readies AI sides and starts a team spar once the arena slot is
 * free. completed pays the stakes to the winner, or back to their owners on a draw, and refund
 * returns them when a fight ends unsettled.
 */
package com.teldavo.cultivation.cultivation.sect;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.arena.ArenaLedger;
import com.teldavo.cultivation.cultivation.arena.ArenaRuntime;
import com.teldavo.cultivation.cultivation.arena.ArenaTravel;
import com.teldavo.cultivation.cultivation.arena.SparLedger;
import com.teldavo.cultivation.cultivation.arena.TeamSparRuntime;
import com.teldavo.cultivation.cultivation.beast.WeaselPetition;
import com.teldavo.cultivation.cultivation.companion.CompanionActors;
import com.teldavo.cultivation.cultivation.companion.CompanionSync;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.trial.InnerWorldTrialManager;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.BreakthroughAnimationHandler;
import com.teldavo.cultivation.event.OfflineAuthHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * Holds no state of its own beyond the owning duel manager and its saved data, so every team list
 * lives in NBT on the account or duel record.
 */
final class SectDuelTeams {
    private final SectDuel owner;
    private final SectSavedData data;

    SectDuelTeams(SectDuel owner) {
        this.owner = owner;
        this.data = owner.data;
    }

    /**
     * Reads the Uuid rows under key in stored order, skipping rows without a Uuid and dropping
     * repeats, so a duplicated member counts once; the returned list is a fresh mutable copy that
     * callers edit before writing it back with put.
     */
    private static List<UUID> ids(CompoundTag root, String key) {
        ArrayList<UUID> out = new ArrayList<>();
        for (Tag tag : root.m_128437_(key, 10)) {
            CompoundTag row = (CompoundTag) tag;
            if (row.m_128403_("Uuid") && !out.contains(row.m_128342_("Uuid"))) {
                out.add(row.m_128342_("Uuid"));
            }
        }
        return out;
    }

    /**
     * Replaces the whole list under key with one row per UUID; callers must pass the full team,
     * not a delta.
     */
    private static void put(CompoundTag root, String key, List<UUID> values) {
        ListTag list = new ListTag();
        for (UUID id : values) {
            CompoundTag row = new CompoundTag();
            row.m_128362_("Uuid", id);
            list.add(row);
        }
        root.m_128365_(key, list);
    }

    /**
     * Any sect not stored as side A is treated as side B, so this is only meaningful for a sect
     * that belongs to the duel.
     */
    private static String side(CompoundTag duel, String sect) {
        return sect.equals(duel.m_128461_("A")) ? "A" : "B";
    }

    /**
     * The live duel's copy for the sect's side wins; with no live duel the sect account's saved
     * Team360 list is used.
     */
    private List<UUID> selected(String sect) {
        CompoundTag live = owner.liveDuel(sect);
        return live == null ? ids(owner.account(sect), "Team360") : ids(live, "Team" + side(live, sect) + "360");
    }

    /**
     * Adds or removes one member and returns a status key. Edits are refused with "busy" once a
     * live duel has left the accepted state or this side is already ready. Removal always
     * succeeds; adding fails with "team_full" at three members or "champion" when the member is
     * not available. The result is written to the account and, if a duel is live, to its side list
     * too, keeping both copies equal.
     */
    String toggle(MinecraftServer server, String sect, UUID member) {
        CompoundTag live = owner.liveDuel(sect);
        // side stays empty without a live duel, and is only used on the branches where live is not
        // null.
        String side = live == null ? "" : side(live, sect);
        if (live != null && (!live.m_128461_("State").equals("accepted") || live.m_128471_("Ready" + side + "360"))) {
            return "busy";
        }
        List<UUID> ids = selected(sect);
        // Trying removal first lets a selected member be unselected even when the team is full or
        // that member has since become unavailable.
        if (ids.remove(member)) {
            // remove
        } else if (ids.size() >= 3) {
            return "team_full";
        } else if (!available(server, sect, CompanionSync.loaded(server, member))) {
            return "champion";
        } else {
            ids.add(member);
        }
        put(owner.account(sect), "Team360", ids);
        if (live != null) {
            put(live, "Team" + side + "360", ids);
        }
        owner.changed();
        return "saved";
    }

    /**
     * Decides whether a body may fight for the sect right now. It must be loaded, a command member
     * of the sect, above the mortal realm, not busy in a spar or stopped by time stasis, and pass
     * the health check at 0.3, e.g. a reading of 6 against 20 fails. Only
     * WanderingCultivatorEntity NPCs and ServerPlayers can pass; any other living entity is
     * rejected. It must also stand in the sect's home level at a spot ArenaTravel accepts.
     */
    private boolean available(MinecraftServer server, String sect, LivingEntity body) {
        if (body == null || !body.m_6084_() || body.m_213877_()
            || data.commandMember(sect, body.m_20148_()).m_128456_()
            || CompanionActors.realm(body) == Realm.MORTAL
            || body.m_20159_() || body.m_20160_() || body.m_5803_()
            || SparLedger.get(server).busy(body.m_20148_())
            || TimeStasisHandler.isEntityStopped(body)
            || body.m_21223_() <= body.m_21233_() * 0.3F) {
            return false;
        }
        // Actor data may be null, in which case the soul, tribulation, pending-choice and
        // breakthrough checks are simply skipped.
        CultivationData actorData = CompanionActors.data(body);
        if (actorData != null && (actorData.isSoulState()
            || actorData.isInTribulation() || actorData.isLooseImmortalChoicePending()
            || BreakthroughAnimationHandler.pending(actorData))) {
            return false;
        }
        if (body instanceof WanderingCultivatorEntity npc) {
            if (npc.isNpcSoulState() || npc.m_21525_() || npc.m_5448_() != null
                || npc.isTradingFreeze() || npc.isOnSectJourney()
                || npc.isSectPerformanceActive()
                || npc.isNpcBreakingThrough()
                || npc.isAwaitingDeathReceiptReconcile()
                || npc.isCombatActionSuppressedByControl()
                || data.hasExclusiveDuty(npc.m_20148_(), npc)
                || data.workSkills.needsRest(npc.m_20148_())
                || data.expeditionBusy(npc.m_20148_())
                || data.welcome.busy(npc.m_20148_())
                || data.diplomacy.ordered(npc.m_20148_())
                || SectLabor.hasCargo(npc) || SectMiningLabor.busy(npc)) return false;
        } else if (body instanceof ServerPlayer player) {
            // In the last clause && binds tighter than ||, so it is one condition: a non-null
            // reference together with a gap under 200 between the two counters.
            if (player.m_5833_() || player.m_7500_()
                || OfflineAuthHandler.isWaitingForAuthentication(player)
                || InnerWorldTrialManager.isTrialSessionActive(player)
                || WeaselPetition.busy(player)
                || player.m_21188_() != null
                    && player.f_19797_ - player.m_21213_() < 200) return false;
        } else {
            return false;
        }
        // A body in a non-server level, or a sect whose home resolves to null, fails here because
        // the comparison is by identity.
        return body.m_9236_() instanceof ServerLevel level && level == owner.home(server, sect)
            && ArenaTravel.safe(level, body, body.m_20182_());
    }

    /**
     * Auto-selects up to three NPC cultivators from the diplomatic roster, skipping elders and
     * above and anyone unloaded or unavailable; players are never picked. The sort is by
     * SectDuel.power, highest first, with the UUID string as tie-breaker so the pick is
     * repeatable: powers 80, 50, 80, 30 yield the two 80s in UUID order, then 50.
     */
    private List<UUID> strongest(MinecraftServer server, String sect) {
        ArrayList<WanderingCultivatorEntity> candidates = new ArrayList<>();
        for (CompoundTag member : data.diplomaticRoster(sect)) {
            UUID id = member.m_128342_("Uuid");
            if (data.memberRole(sect, id).sameOrHigherThan(SectRole.ELDER)) continue;
            if (CompanionSync.loaded(server, id) instanceof WanderingCultivatorEntity npc
                && available(server, sect, npc)) candidates.add(npc);
        }
        candidates.sort(Comparator.comparingDouble(SectDuel::power).reversed()
            .thenComparing(npc -> npc.m_20148_().toString()));
        // Wrapped in an ArrayList because the stream's list cannot be modified and invitation may
        // add to the result.
        return new ArrayList<>(
            candidates.stream().limit(3L).map(Entity::m_20148_).toList());
    }

    /**
     * Creates an invited duel record, or null when the challenger cannot field anyone.
     * Player-managed challengers use their saved selection, others get strongest. The invitation
     * expires 12000 ticks after now, and an AI defender is scheduled to decide 200 ticks after
     * now. ChampionA and NameA come from the first listed member.
     */
    CompoundTag invitation(MinecraftServer server, String challengerId, String defenderId,
                           UUID championB, long now) {
        List<UUID> teamA = data.duelPlayerManaged(challengerId)
            ? selected(challengerId) : strongest(server, challengerId);
        // championB is checked against the challenging sect, so it only fills in if it is also an
        // available command member of that sect.
        if (teamA.isEmpty() && championB != null
            && available(server, challengerId, CompanionSync.loaded(server, championB))) {
            teamA.add(championB);
        }
        if (teamA.isEmpty()) return null;
        CompoundTag duel = new CompoundTag();
        duel.m_128362_("Id", UUID.randomUUID());
        duel.m_128359_("A", challengerId);
        duel.m_128359_("B", defenderId);
        duel.m_128379_("TeamMode360", true);
        put(duel, "TeamA360", teamA);
        // Both sect ids must resolve; an unknown id throws here instead of producing a record.
        duel.m_128359_("SectNameA", data.byId(challengerId).orElseThrow().name);
        duel.m_128359_("SectNameB", data.byId(defenderId).orElseThrow().name);
        duel.m_128362_("ChampionA", teamA.get(0));
        duel.m_128359_("NameA", data.commandMember(challengerId, teamA.get(0)).m_128461_("Name"));
        duel.m_128359_("State", "invited");
        duel.m_128356_("Created", now);
        duel.m_128356_("Expires", now + 12000L);
        if (!data.duelPlayerManaged(defenderId)) {
            duel.m_128356_("AiDecideAt", now + 200L);
        }
        return duel;
    }

    /**
     * Moves the duel to accepted with a 24000-tick preparation window and rebuilds both sides:
     * player-managed sects from their account's Team360, others from strongest. An empty result
     * falls back to the duel's existing side list, then to a single fallback champion, championB
     * for B and the stored ChampionA for A, if that one is available. Each side is written back
     * and its sect revision bumped.
     */
    void accepted(MinecraftServer server, CompoundTag duel, UUID championB, long now) {
        duel.m_128379_("TeamMode360", true);
        duel.m_128359_("State", "accepted");
        duel.m_128356_("PrepareUntil360", now + 24000L);
        for (String side : List.of("A", "B")) {
            String sect = duel.m_128461_(side);
            List<UUID> team = data.duelPlayerManaged(sect)
                ? ids(owner.account(sect), "Team360") : strongest(server, sect);
            // ids returns a fresh list, so adding the fallback below changes nothing stored until
            // put runs.
            if (team.isEmpty()) team = ids(duel, "Team" + side + "360");
            UUID fallback = side.equals("B")
                ? championB : duel.m_128403_("ChampionA") ? duel.m_128342_("ChampionA") : null;
            if (team.isEmpty() && fallback != null
                && available(server, sect, CompanionSync.loaded(server, fallback))) {
                team.add(fallback);
            }
            put(duel, "Team" + side + "360", team);
            bump(sect);
        }
        owner.changed();
    }

    /**
     * Locks in a side and returns a status key: the duel must be accepted and the side not yet
     * ready, its one to three members all available, and the sect must have a home level and a
     * prize to stake. The stake is taken only after every other check passes, and is kept in the
     * duel so completed or refund can return it. The first team member becomes the side's champion
     * and name.
     */
    String ready(MinecraftServer server, String sect, long now) {
        CompoundTag duel = owner.liveDuel(sect);
        if (duel == null || !duel.m_128461_("State").equals("accepted")) return "no_bout";
        String side = side(duel, sect);
        if (duel.m_128471_("Ready" + side + "360")) return "busy";
        List<UUID> ids = ids(duel, "Team" + side + "360");
        if (ids.isEmpty() || ids.size() > 3) return "champion";
        for (UUID id : ids) {
            if (!available(server, sect, CompanionSync.loaded(server, id))) return "champion";
        }
        ServerLevel home = owner.home(server, sect);
        if (home == null) return "denied";
        // The seed mixes the duel id's hash and the sect's hash by XOR, so the same duel and sect
        // always give the same seed.
        ItemStack prize = data.duelTakePrize(home, sect,
            new Random(duel.m_128342_("Id").hashCode() ^ sect.hashCode()));
        if (prize.m_41619_()) return "no_prize";
        duel.m_128365_("Prize" + side + "360", prize.m_41739_(new CompoundTag()));
        duel.m_128379_("Ready" + side + "360", true);
        duel.m_128362_("Champion" + side, ids.get(0));
        duel.m_128359_("Name" + side, data.commandMember(sect, ids.get(0)).m_128461_("Name"));
        owner.changed();
        return "saved";
    }

    /**
     * Drives one duel and acts only when now is a multiple of 20, e.g. 1000 runs and 1001 returns.
     * After a fight it waits until SparLedger no longer holds the match, then closes the duel as
     * done or void. While accepted it ends the duel on timeout or a disallowed pair, auto-readies
     * AI sides, and starts the spar once both sides are ready.
     */
    void tick(MinecraftServer server, CompoundTag duel, long now) {
        if (now % 20L != 0L) return;
        String state = duel.m_128461_("State");
        if (state.equals("fighting") || state.equals("returning") || state.equals("recovering")) {
            if (SparLedger.get(server).matches.containsKey(duel.m_128342_("Id"))) return;
            // Skipped when completed has already settled the stakes, so prizes are paid out only
            // once.
            if (!duel.m_128471_("Settled360")) refund(duel);
            owner.finish(server, duel, duel.m_128441_("Verdict") ? "done" : "void");
            return;
        }
        if (!state.equals("accepted")) return;
        if (now >= duel.m_128454_("PrepareUntil360")
            || !owner.pairAllowed(duel.m_128461_("A"), duel.m_128461_("B"))) {
            owner.finish(server, duel, "expired");
            return;
        }
        for (String side : List.of("A", "B")) {
            String sect = duel.m_128461_(side);
            if (!data.duelPlayerManaged(sect) && !duel.m_128471_("Ready" + side + "360")) {
                // An AI side's team is recomputed on every pass until it is ready, so members who
                // became unavailable are replaced before ready checks them.
                put(duel, "Team" + side + "360", strongest(server, sect));
                String result = ready(server, sect, now);
                if (!result.equals("saved")) {
                    // Any ready failure other than no_prize, including busy, ends the duel as
                    // no_champion.
                    owner.finish(server, duel, result.equals("no_prize") ? "no_prize" : "no_champion");
                    return;
                }
                bump(sect);
            }
        }
        if (!duel.m_128471_("ReadyA360") || !duel.m_128471_("ReadyB360")) return;
        List<LivingEntity> a = bodies(server, duel, "A");
        List<LivingEntity> b = bodies(server, duel, "B");
        if (a == null || b == null) {
            owner.finish(server, duel, "absent");
            return;
        }
        ArenaLedger.Entry slot = ArenaRuntime.ledger(server).allocate(duel.m_128461_("A"));
        // Returning without finishing means the start is retried on later passes until
        // PrepareUntil360 expires the duel.
        if (!slot.ready() || slot.dirty != 0L || slot.match != null) return;
        if (TeamSparRuntime.start(server, slot, duel, a, b)) {
            duel.m_128359_("State", "fighting");
            duel.m_128356_("Started", now);
            bump(duel.m_128461_("A"));
            bump(duel.m_128461_("B"));
            owner.changed();
        }
    }

    /**
     * Resolves a side's team to loaded bodies, or null when any member fails available, when an
     * AI-managed sect lists an elder or higher, or when the count is zero or above three; tick
     * treats null as an absent side.
     */
    private List<LivingEntity> bodies(MinecraftServer server, CompoundTag duel, String side) {
        ArrayList<LivingEntity> out = new ArrayList<>();
        String sect = duel.m_128461_(side);
        for (UUID id : ids(duel, "Team" + side + "360")) {
            LivingEntity body = CompanionSync.loaded(server, id);
            if (!available(server, sect, body)) return null;
            if (!data.duelPlayerManaged(sect)
                && data.memberRole(sect, id).sameOrHigherThan(SectRole.ELDER)) return null;
            out.add(body);
        }
        return out.isEmpty() || out.size() > 3 ? null : out;
    }

    /**
     * True only for side A of a team-mode duel that is still accepted with both sides ready, i.e.
     * while the spar waits to start.
     */
    boolean preparing(String sect) {
        CompoundTag duel = owner.liveDuel(sect);
        return duel != null && duel.m_128471_("TeamMode360")
            && duel.m_128461_("A").equals(sect) && duel.m_128461_("State").equals("accepted")
            && duel.m_128471_("ReadyA360") && duel.m_128471_("ReadyB360");
    }

    /**
     * A member counts as busy only while listed on either side of a team-mode duel that is
     * fighting, returning or recovering.
     */
    boolean busy(UUID member) {
        for (CompoundTag duel : owner.all()) {
            if (!duel.m_128471_("TeamMode360") || !List.of("fighting", "returning", "recovering")
                .contains(duel.m_128461_("State"))) continue;
            for (String side : List.of("A", "B")) {
                if (ids(duel, "Team" + side + "360").contains(member)) return true;
            }
        }
        return false;
    }

    /**
     * Settles a finished match once: a missing duel comes back as an empty tag and is ignored, as
     * is one already settled. A completed match's Winner is the side letter, and an interrupted
     * one gives a draw with Reason "interrupted". Reputation is recorded only when there is a
     * winner, with the loser taken as the other side.
     */
    void completed(MinecraftServer server, UUID duelId, CompoundTag match) {
        CompoundTag duel = owner.duel(duelId);
        if (duel.m_128456_() || duel.m_128471_("Settled360")) return;
        String winner = match.m_128471_("Completed") ? match.m_128461_("Winner") : "";
        for (String side : List.of("A", "B")) {
            // With winner "B" both stakes go to the sect stored under B; with no winner each
            // side's stake goes back to its own sect.
            data.duelDepositPrize(duel.m_128461_(winner.isEmpty() ? side : winner),
                ItemStack.m_41712_(duel.m_128469_("Prize" + side + "360")));
        }
        duel.m_128379_("Settled360", true);
        duel.m_128359_("State", "returning");
        duel.m_128359_("Verdict", winner.isEmpty() ? "draw" : winner);
        duel.m_128359_("Reason", match.m_128471_("Completed") ? "team" : "interrupted");
        duel.m_128356_("Ended", server.m_129783_().m_46467_());
        duel.m_128405_("ScoreA", match.m_128451_("ScoreA"));
        duel.m_128405_("ScoreB", match.m_128451_("ScoreB"));
        if (!winner.isEmpty()) {
            data.recordDuelReputation(duel.m_128461_(winner), duel.m_128461_(winner.equals("A") ? "B" : "A"),
                duel, server.m_129783_().m_46467_());
        }
        owner.recordTeamDay(duel, server.m_129783_().m_46467_());
        bump(duel.m_128461_("A"));
        bump(duel.m_128461_("B"));
        owner.changed();
        owner.notify(server, duel, "verdict");
    }

    /**
     * Returns each side's stake to its own sect; the Settled360 flag keeps this and completed from
     * paying the same stakes twice.
     */
    void refund(CompoundTag duel) {
        if (duel.m_128471_("Settled360")) return;
        for (String side : List.of("A", "B")) {
            data.duelDepositPrize(duel.m_128461_(side), ItemStack.m_41712_(duel.m_128469_("Prize" + side + "360")));
        }
        duel.m_128379_("Settled360", true);
        owner.changed();
    }

    /**
     * Raises the sect account's Revision by one from owner.revision's current value; it is called
     * on each duel transition that changes a side.
     */
    private void bump(String sect) {
        owner.account(sect).m_128356_("Revision", owner.revision(sect) + 1L);
    }

    /**
     * Fills one roster row for display: whether the member is selected, its state (unloaded when
     * not loaded, else ready or busy by available), and for loaded bodies a serialized realm text
     * and a player flag. NPCs show realm and stage joined by a space; other bodies use their
     * cultivation data the same way, or the bare realm name when they have none.
     */
    void describe(MinecraftServer server, String sect, CompoundTag row, UUID id) {
        LivingEntity body = CompanionSync.loaded(server, id);
        row.m_128379_("Selected", selected(sect).contains(id));
        row.m_128359_("State", body == null ? "unloaded"
            : available(server, sect, body) ? "ready" : "busy");
        if (body != null) {
            CultivationData actorData = CompanionActors.data(body);
            Component realm = body instanceof WanderingCultivatorEntity npc
                ? npc.realmDisplayName().m_6881_().m_130946_(" ").m_7220_(npc.stageDisplayName())
                : actorData == null
                    ? CompanionActors.realm(body).displayName()
                    : actorData.realmDisplayName().m_6881_().m_130946_(" ")
                        .m_7220_(actorData.stageDisplayName());
            row.m_128359_("Realm", Component.Serializer.m_130703_(realm));
            row.m_128379_("Player", body instanceof ServerPlayer);
        }
    }

    /**
     * Lists copies of the selected members' command rows, leaving out any whose row is empty;
     * TeamLocked uses the same condition that makes toggle return busy.
     */
    void describeTeam(MinecraftServer server, String sect, CompoundTag response) {
        CompoundTag live = owner.liveDuel(sect);
        ListTag team = new ListTag();
        for (UUID id : selected(sect)) {
            CompoundTag row = data.commandMember(sect, id).m_6426_();
            if (!row.m_128456_()) team.add(row);
        }
        response.m_128365_("Team", team);
        response.m_128379_("TeamLocked", live != null && (!live.m_128461_("State").equals("accepted")
            || live.m_128471_("Ready" + side(live, sect) + "360")));
    }
}
