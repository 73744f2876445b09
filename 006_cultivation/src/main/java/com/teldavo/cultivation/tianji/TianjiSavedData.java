/*
 * Keeps the world-wide ranking state: person records keyed by UUID, faction and armament tags,
 * recorded upset duels, per-recipient delivery tags and a reward cycle counter. get loads or
 * creates the single instance, stamps the current game time into observedTime so currentAge can
 * extrapolate ages, and on first use seeds rewardCycle from the time. Every mutator ends in
 * changed, which bumps revision so readers can spot updates. personal builds ordered board lists
 * from people and then applies stored upsets, while rankedArmaments caches its sort until an
 * armament changes. captureSaveSnapshot and m_7176_ write the same keys, and load reads them back.
 */
package com.teldavo.cultivation.tianji;

import com.teldavo.cultivation.util.AsyncSavedData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;

public final class TianjiSavedData extends AsyncSavedData {
    private final Map<UUID, TianjiRecord> people = new LinkedHashMap<>();
    private final Map<String, CompoundTag> factions = new LinkedHashMap<>();
    private final Map<UUID, CompoundTag> armaments = new LinkedHashMap<>();
    /**
     * Cached result of rankedArmaments; null means it must be rebuilt, and armament resets it
     * whenever a row changes.
     */
    private List<CompoundTag> armamentRanking;
    private long revision;
    /**
     * Upset results as tags holding Winner and Loser; order matters because personal replays them
     * from oldest to newest, and the list is capped at 4096 entries.
     */
    private final List<CompoundTag> challenges = new ArrayList<>();
    private final Map<UUID, CompoundTag> deliveries = new LinkedHashMap<>();
    private long rewardCycle;
    /**
     * Game time captured at the last get call; currentAge measures living records against it.
     */
    private long observedTime;
    private boolean rewardsInitialized;

    public static TianjiSavedData get(MinecraftServer server) {
        TianjiSavedData data = server.m_129783_().m_8895_().m_164861_(TianjiSavedData::load, TianjiSavedData::new,
                "teldavo_cultivation_tianji");
        data.observedTime = server.m_129783_().m_46467_();
        if (!data.rewardsInitialized) {
            data.rewardsInitialized = true;
            // Seeds the cycle once per world from 240000-tick periods, e.g. a first get at time
            // 600000 sets cycle 2; the persisted RewardsInitialized flag stops later loads from
            // reseeding.
            data.rewardCycle(data.observedTime / 240000L);
        }
        return data;
    }

    /**
     * Living records (fallen < 0) gain one year per 24000 ticks since r.observed, e.g. age 50
     * observed at 0 with observedTime 48000 gives 52; fallen records keep their stored age and
     * negative spans clamp to zero.
     */
    public double currentAge(TianjiRecord r) { return r.age + (r.fallen < 0 ? Math.max(0, observedTime - r.observed) / 24000.0 : 0); }
    public long revision() { return revision; }
    public TianjiRecord person(UUID id) { return people.get(id); }
    public java.util.List<TianjiRecord> people() { return java.util.List.copyOf(people.values()); }
    /**
     * Creates a record on demand without calling changed, so callers must call it after filling
     * the record in.
     */
    public TianjiRecord ensure(UUID id) { return people.computeIfAbsent(id, TianjiRecord::new); }

    public void changed() {
        ++revision;
        m_77762_();
    }

    public void reincarnated(UUID id) {
        // Unknown ids return early, leaving challenges, deliveries and revision untouched.
        if (people.remove(id) == null) return;
        challenges.removeIf(t -> t.m_128342_("Winner").equals(id) || t.m_128342_("Loser").equals(id));
        deliveries.remove(id);
        changed();
    }

    /**
     * Returns the live map, so callers that edit it must call changed themselves.
     */
    public Map<UUID, CompoundTag> deliveries() { return deliveries; }

    public long rewardCycle() {
        return rewardCycle;
    }

    public void rewardCycle(long cycle) {
        rewardCycle = cycle;
        changed();
    }

    public void defeat(UUID winner, UUID loser, long now) {
        // Self-defeats and defeats involving unknown ids are ignored completely, including the
        // fallen mark.
        if (winner.equals(loser) || !people.containsKey(winner) || !people.containsKey(loser)) return;
        List<TianjiRecord> order = personal(TianjiBoard.SUMMIT);
        // An upset against a higher-ranked opponent is remembered as a challenge result.
        if (order.indexOf(people.get(winner)) > order.indexOf(people.get(loser))) {
            // Drops an earlier identical pair so the fresh result moves to the end of the list and
            // the same pair is never stored twice.
            challenges.removeIf(t -> t.m_128342_("Winner").equals(winner) && t.m_128342_("Loser").equals(loser));
            CompoundTag duel = new CompoundTag();
            duel.m_128362_("Winner", winner);
            duel.m_128362_("Loser", loser);
            challenges.add(duel);
            // Past 4096 entries the oldest result is discarded first.
            if (challenges.size() > 4096) challenges.remove(0);
        }
        TianjiRecord victim = people.get(loser);
        // Only non-player records take a fallen time, which freezes their age and starts the
        // expiry clock in expireFallen.
        if (!victim.player) victim.fallen = now;
        changed();
    }

    public void expireFallen(long now) {
        // Removes non-player records fallen at least 240000 ticks ago, e.g. fallen at 1000 and
        // gone once now reaches 241000; revision only moves if something was removed.
        if (people.values().removeIf(r -> !r.player && r.fallen >= 0 && now - r.fallen >= 240_000L)) changed();
    }

    public void crafted(UUID id, boolean alchemy, int tier, long count) {
        if (id == null || tier < 0 || tier >= 5 || count <= 0L) return;
        long[] values = alchemy ? ensure(id).pills : ensure(id).artifacts;
        // Saturating add: with a value of Long.MAX_VALUE - 1 and count 5, min gives MAX - 5 and
        // adding 5 lands exactly on Long.MAX_VALUE instead of wrapping.
        values[tier] = Math.min(Long.MAX_VALUE - count, values[tier]) + count;
        changed();
    }

    public List<TianjiRecord> personal(TianjiBoard board) {
        List<TianjiRecord> result = new ArrayList<>();
        for (TianjiRecord r : people.values()) {
            // Records with a blank name appear on no board.
            if (r.name.getString().isBlank()) continue;
            boolean accepted = switch (board) {
                case PRODIGY -> currentAge(r) <= 100;
                case HUMAN -> r.race.equals("human");
                case HALF_DEMON -> r.race.equals("half_demon");
                case DEMON -> r.race.equals("demon");
                // All other boards accept every named record, except faction boards and ARMAMENT,
                // which get an empty list here.
                default -> !board.faction() && board != TianjiBoard.ARMAMENT;
            };
            if (accepted) result.add(r);
        }
        result.sort(board == TianjiBoard.ALCHEMY ? TianjiRecord.craft(true)
                : board == TianjiBoard.REFINING ? TianjiRecord.craft(false) : TianjiRecord.POWER);
        // On strength boards each stored upset, oldest first, moves the winner directly ahead of
        // the loser when the winner sits lower and both share a cultivation rank; e.g. [A, B, C]
        // with C having beaten A becomes [C, A, B], and a later duel can undo an earlier move.
        if (board.strength()) for (CompoundTag duel : challenges) {
            TianjiRecord winner = people.get(duel.m_128342_("Winner")), loser = people.get(duel.m_128342_("Loser"));
            int winIndex = result.indexOf(winner), loseIndex = result.indexOf(loser);
            // loseIndex >= 0 together with winIndex > loseIndex means both records are on this
            // board, so neither is null when compared.
            if (winIndex > loseIndex && loseIndex >= 0 && TianjiCultivationRank.compare(winner, loser) == 0) {
                result.remove(winIndex);
                result.add(loseIndex, winner);
            }
        }
        return result;
    }

    public void faction(String id, CompoundTag snapshot) {
        // An equal snapshot returns early so revision does not advance.
        if (snapshot.equals(factions.get(id))) return;
        factions.put(id, snapshot.m_6426_());
        changed();
    }

    public List<CompoundTag> factions() {
        return factions.values().stream().map(CompoundTag::m_6426_).toList();
    }

    public void armament(UUID id, CompoundTag snapshot) {
        // Comparison uses the normalized form, so inputs that normalize to the same tag count as
        // unchanged.
        CompoundTag normalized = TianjiArmamentGrade.normalize(snapshot);
        if (normalized.equals(armaments.get(id))) return;
        armaments.put(id, normalized);
        armamentRanking = null;
        changed();
    }

    public List<CompoundTag> armaments() {
        return armaments.values().stream().map(CompoundTag::m_6426_).toList();
    }

    private record ArmamentRank(CompoundTag row, int tier, double bonus, int refinement, UUID id) {}

    /**
     * Sorted by grade rank, then Bonus, then Refinement, all descending, with Id ascending as the
     * final tiebreak so equal rows keep a fixed order; callers share the one cached unmodifiable
     * list.
     */
    List<CompoundTag> rankedArmaments() {
        if (armamentRanking == null) armamentRanking = armaments.values().stream()
                .map(row -> new ArmamentRank(row, TianjiArmamentGrade.rank(row), row.m_128459_("Bonus"),
                        row.m_128451_("Refinement"), row.m_128342_("Id")))
                .sorted(Comparator.comparingInt(ArmamentRank::tier).reversed()
                        .thenComparing(Comparator.comparingDouble(ArmamentRank::bonus).reversed())
                        .thenComparing(Comparator.comparingInt(ArmamentRank::refinement).reversed())
                        .thenComparing(ArmamentRank::id))
                .map(ArmamentRank::row).toList();
        return armamentRanking;
    }

    @Override
    protected Snapshot captureSaveSnapshot() {
        // Everything is gathered when this method runs: scalar keys are written into owned at
        // once, people through snapshotForSave, and factions, armaments and challenges into fresh
        // lists, so the supplier only assembles tags from those captured lists.
        CompoundTag owned = new CompoundTag();
        List<TianjiRecord> persons = new ArrayList<>(people.size());
        people.values().forEach(person -> persons.add(person.snapshotForSave()));
        ListTag inboxes = new ListTag();
        deliveries.forEach((id, value) -> {
            CompoundTag copy = value.m_6426_();
            copy.m_128362_("Recipient", id);
            inboxes.add(copy);
        });
        owned.m_128365_("Deliveries", inboxes);
        owned.m_128356_("Revision", revision);
        owned.m_128356_("RewardCycle", rewardCycle);
        owned.m_128379_("RewardsInitialized", rewardsInitialized);
        List<Map.Entry<String, CompoundTag>> groups = new ArrayList<>(factions.size());
        factions.forEach((id, row) -> groups.add(Map.entry(id, row)));
        List<Map.Entry<UUID, CompoundTag>> weapons = new ArrayList<>(armaments.size());
        armaments.forEach((id, row) -> weapons.add(Map.entry(id, row)));
        List<CompoundTag> duels = List.copyOf(challenges);
        return new Snapshot(() -> {
            ListTag peopleRows = new ListTag();
            persons.forEach(person -> peopleRows.add(person.save()));
            owned.m_128365_("People", peopleRows);
            ListTag groupRows = new ListTag();
            groups.forEach(entry -> {
                CompoundTag copy = entry.getValue().m_6426_();
                copy.m_128359_("Id", entry.getKey());
                groupRows.add(copy);
            });
            owned.m_128365_("Factions", groupRows);
            ListTag weaponRows = new ListTag();
            weapons.forEach(entry -> {
                CompoundTag copy = entry.getValue().m_6426_();
                copy.m_128362_("Id", entry.getKey());
                weaponRows.add(copy);
            });
            owned.m_128365_("Armaments", weaponRows);
            ListTag duelRows = new ListTag();
            duels.forEach(row -> duelRows.add(row.m_6426_()));
            owned.m_128365_("Challenges", duelRows);
            return owned;
        }, () -> {});
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag rows = new ListTag();
        people.values().forEach(r -> rows.add(r.save()));
        tag.m_128365_("People", rows);
        ListTag groups = new ListTag();
        factions.forEach((id, row) -> {
            CompoundTag copy = row.m_6426_();
            copy.m_128359_("Id", id);
            groups.add(copy);
        });
        tag.m_128365_("Factions", groups);
        tag.m_128356_("Revision", revision);
        ListTag weapons = new ListTag();
        armaments.forEach((id, row) -> {
            CompoundTag copy = row.m_6426_();
            copy.m_128362_("Id", id);
            weapons.add(copy);
        });
        tag.m_128365_("Armaments", weapons);
        ListTag duels = new ListTag();
        challenges.forEach(t -> duels.add(t.m_6426_()));
        tag.m_128365_("Challenges", duels);
        ListTag inboxes = new ListTag();
        deliveries.forEach((id, value) -> {
            CompoundTag copy = value.m_6426_();
            copy.m_128362_("Recipient", id);
            inboxes.add(copy);
        });
        tag.m_128365_("Deliveries", inboxes);
        tag.m_128356_("RewardCycle", rewardCycle);
        tag.m_128379_("RewardsInitialized", rewardsInitialized);
        return tag;
    }

    /**
     * Rows lacking their key field (Id for people and armaments, Winner and Loser for challenges,
     * Recipient for deliveries) are skipped; faction rows are kept whatever their Id holds.
     */
    public static TianjiSavedData load(CompoundTag tag) {
        TianjiSavedData data = new TianjiSavedData();
        for (Tag value : tag.m_128437_("People", 10)) {
            CompoundTag row = (CompoundTag) value;
            if (!row.m_128403_("Id")) continue;
            TianjiRecord r = TianjiRecord.load(row);
            data.people.put(r.id, r);
        }
        for (Tag value : tag.m_128437_("Factions", 10)) {
            CompoundTag row = (CompoundTag) value;
            data.factions.put(row.m_128461_("Id"), row.m_6426_());
        }
        for (Tag value : tag.m_128437_("Armaments", 10)) {
            CompoundTag row = (CompoundTag) value;
            // Armaments are normalized again on load, which keeps them comparable with rows stored
            // later through armament.
            if (row.m_128403_("Id")) data.armaments.put(row.m_128342_("Id"), TianjiArmamentGrade.normalize(row));
        }
        for (Tag value : tag.m_128437_("Challenges", 10)) {
            CompoundTag row = (CompoundTag) value;
            if (row.m_128403_("Winner") && row.m_128403_("Loser"))
                data.challenges.add(row.m_6426_());
        }
        for (Tag value : tag.m_128437_("Deliveries", 10)) {
            CompoundTag row = (CompoundTag) value;
            if (row.m_128403_("Recipient"))
                data.deliveries.put(row.m_128342_("Recipient"), row.m_6426_());
        }
        // Restoring the flag keeps get from reseeding rewardCycle after a reload.
        data.rewardsInitialized = tag.m_128471_("RewardsInitialized");
        data.rewardCycle = tag.m_128454_("RewardCycle");
        data.revision = tag.m_128454_("Revision");
        return data;
    }
}
