/*
 * Tracks a sect's reputation score and per-member scores, all capped at MAX_SCORE, with gains
 * counted per game day of 24000 ticks. The award methods check their own receipts, sequences or
 * counters and then pass through sectAward, which rolls the day over and applies the sect-wide
 * DAILY_LIMIT. founded uses addBaseReputation, which skips that cap, and warLoss and duelLoss
 * subtract directly. State lives in the sources and members tags plus the war and duel fields,
 * which save and load write and read under fixed keys.
 */
package com.teldavo.cultivation.cultivation.sect;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

final class SectReputation {
    /**
     * MAX_SCORE bounds the sect score and every member score; DAILY_LIMIT is the most sectAward
     * adds per day across all its callers combined.
     */
    static final int MAX_SCORE = 1_000_000_000, DAILY_LIMIT = 100;

    private int score;
    private CompoundTag sources = new CompoundTag();

    int addBaseReputation(int requested) {
        // Clamps to the room left below MAX_SCORE and never goes negative, so a negative request
        // adds 0; no daily limit applies here.
        int added = Math.max(0, Math.min(requested, MAX_SCORE - score));
        score += added;
        return added;
    }

    int founded() {
        // A one-time 100 points, guarded by a flag in sources so repeat calls return 0.
        if (sources.m_128471_("Founded369")) return 0;
        sources.m_128379_("Founded369", true);
        return addBaseReputation(100);
    }

    private int sectAward(int requested, long now) {
        // Day index: tick 50000 gives day 2; negative times count as day 0.
        long day = Math.floorDiv(Math.max(0, now), 24_000L);
        // A time before the stored day awards nothing rather than rewinding the counters.
        if (sources.m_128441_("Day") && day < sources.m_128454_("Day")) return 0;
        // The first award ever, or a new day, resets all three daily counters together, which
        // tower and lesson rely on.
        if (!sources.m_128441_("Day") || day > sources.m_128454_("Day")) {
            sources.m_128356_("Day", day);
            sources.m_128405_("Today", 0);
            sources.m_128405_("TowerToday", 0);
            sources.m_128405_("LessonToday", 0);
        }
        // Example: Today at 95 and a request of 10 give 5; a request of 0 or less, or a used-up
        // day, gives 0.
        int added = Math.max(0, Math.min(requested, Math.min(DAILY_LIMIT - sources.m_128451_("Today"), MAX_SCORE - score)));
        score += added;
        sources.m_128405_("Today", sources.m_128451_("Today") + added);
        return added;
    }

    private CompoundTag receipts(String key) {
        // 10 = compound tag type
        if (!sources.m_128425_(key, 10)) sources.m_128365_(key, new CompoundTag());
        return sources.m_128469_(key);
    }

    /**
     * joined checks this same receipt, so a remembered member never earns the join bonus.
     */
    void rememberMember(UUID id) { receipts("Joined").m_128379_(id.toString(), true); }

    int joined(UUID id, long now) {
        if (receipts("Joined").m_128441_(id.toString())) return 0;
        rememberMember(id);
        return sectAward(2, now);
    }

    void rememberBuilding(String site, UUID identity) {
        receipts("Buildings").m_128379_(site, true);
        receipts("Buildings").m_128379_(identity.toString(), true);
    }

    int built(String site, UUID identity, long now) {
        // New only if neither the site nor the identity has a receipt; both are recorded either
        // way, so a known identity at a new site earns nothing.
        boolean seen = receipts("Buildings").m_128441_(site) || receipts("Buildings").m_128441_(identity.toString());
        rememberBuilding(site, identity);
        return seen ? 0 : sectAward(10, now);
    }

    private boolean next(String kind, UUID actor, long sequence) {
        CompoundTag rows = receipts(kind);
        String key = actor.toString();
        // Accepts only a positive sequence above the last one stored for the actor; an unseen
        // actor reads as 0. Replays and out-of-order calls return false.
        if (sequence > 0 && rows.m_128454_(key) < sequence) {
            rows.m_128356_(key, sequence);
            return true;
        }
        return false;
    }

    int tower(UUID actor, int floor, long sequence, long now) {
        if (floor < 1 || floor > 10 || !next("TowerSequences", actor, sequence)) return 0;
        // Floors is a bitmask, so floor 3 uses bit 8; a floor's first clear awards 3 once ever,
        // not once per day.
        int bit = 1 << floor, added = 0;
        if ((sources.m_128451_("Floors") & bit) == 0) {
            sources.m_128405_("Floors", sources.m_128451_("Floors") | bit);
            added = sectAward(3, now);
        }
        if (floor == 10) {
            // A zero award only rolls the day over, so TowerToday is reset before it is read
            // below.
            sectAward(0, now);
            // One point per floor-10 clear until TowerToday reaches 10; past that the request is
            // negative, which sectAward turns into 0.
            int wave = sectAward(Math.min(1, 10 - sources.m_128451_("TowerToday")), now);
            sources.m_128405_("TowerToday", sources.m_128451_("TowerToday") + wave);
            added += wave;
        }
        return added;
    }

    int lesson(UUID pupil, long attempt, long now) {
        if (!next("LessonSequences", pupil, attempt)) return 0;
        // Same rollover as in tower before LessonToday is read; lessons give 1 point each, up to
        // 20 per day.
        sectAward(0, now);
        int added = sectAward(Math.min(1, 20 - sources.m_128451_("LessonToday")), now);
        sources.m_128405_("LessonToday", sources.m_128451_("LessonToday") + added);
        return added;
    }

    /**
     * -1 means no win recorded yet, so the first win starts a new day.
     */
    private long warDay = -1, duelDay = -1;
    private int warToday, duelToday;
    private CompoundTag members = new CompoundTag();

    int score() { return score; }
    /**
     * Reads without creating an account, so an unknown member scores 0.
     */
    int score(UUID member) { return clamp(members.m_128469_(member.toString()).m_128451_("Score")); }

    int task(UUID member, int contribution, long gameTime) {
        if (contribution <= 0) return 0;
        // Rounds the contribution up to tens and caps at 25: 42 gives 5, 300 gives 25.
        return award(member, (int) Math.min(25, (contribution + 9L) / 10L), gameTime);
    }

    int worked(UUID member, long gameTime) {
        CompoundTag account = account(member);
        // Returns -1, not 0, when this day or a later one is already stored; otherwise records the
        // day, then awards 1.
        long day = Math.floorDiv(Math.max(0, gameTime), 24_000L);
        // 4 = long tag type
        if (account.m_128425_("WorkDay", 4) && account.m_128454_("WorkDay") >= day) return -1;
        account.m_128356_("WorkDay", day);
        return award(member, 1, gameTime);
    }

    private int award(UUID member, int requested, long gameTime) {
        CompoundTag account = account(member);
        long day = Math.floorDiv(Math.max(0, gameTime), 24_000L);
        if (account.m_128425_("Day", 4) && day < account.m_128454_("Day")) return 0;
        if (!account.m_128425_("Day", 4) || day > account.m_128454_("Day")) {
            account.m_128356_("Day", day);
            account.m_128405_("Today", 0);
        }
        int today = Math.max(0, Math.min(100, account.m_128451_("Today")));
        int personal = score(member);
        // Example: today at 98 and a request of 5 give 2. The member is credited this even if
        // sectAward adds less, and the sect's amount is returned.
        int added = Math.min(Math.min(requested, 100 - today), MAX_SCORE - personal);
        if (added <= 0) return 0;
        account.m_128405_("Score", personal + added);
        account.m_128405_("Today", today + added);
        return sectAward(added, gameTime);
    }

    int warWin(long now) {
        long day = Math.floorDiv(Math.max(0, now), 24_000L);
        // Each win gives up to 10, stopping at 20 per day.
        if (day < warDay) return 0;
        if (day > warDay) { warDay = day; warToday = 0; }
        int added = sectAward(Math.min(10, 20 - warToday), now);
        warToday += added;
        return added;
    }

    /**
     * No daily limit; the score stops at 0 and the result is the negative change.
     */
    int warLoss() { int lost = Math.min(5, score); score -= lost; return -lost; }

    int duelWin(long now) {
        long day = Math.floorDiv(Math.max(0, now), 24_000L);
        if (day < duelDay) return 0;
        if (day > duelDay) { duelDay = day; duelToday = 0; }
        // Mirrors warWin with 5 per win and 15 per day.
        int added = sectAward(Math.min(5, 15 - duelToday), now);
        duelToday += added;
        return added;
    }

    int duelLoss() { int lost = Math.min(3, score); score -= lost; return -lost; }

    private CompoundTag account(UUID member) {
        String key = member.toString();
        if (!members.m_128425_(key, 10)) members.m_128365_(key, new CompoundTag());
        return members.m_128469_(key);
    }

    CompoundTag save() {
        CompoundTag n = new CompoundTag();
        n.m_128405_("Schema", 1);
        n.m_128405_("Score", score);
        n.m_128365_("Sources327", sources.m_6426_());
        n.m_128365_("Members", members.m_6426_());
        n.m_128356_("WarDay384", warDay);
        n.m_128405_("WarToday384", warToday);
        n.m_128356_("DuelDay389", duelDay);
        n.m_128405_("DuelToday389", duelToday);
        return n;
    }

    static SectReputation load(CompoundTag n) {
        SectReputation result = new SectReputation();
        // Clamps scores and daily counters back into range, so a damaged save cannot exceed the
        // limits.
        result.score = clamp(n.m_128451_("Score"));
        result.members = n.m_128469_("Members").m_6426_();
        result.warDay = n.m_128441_("WarDay384") ? n.m_128454_("WarDay384") : -1;
        result.warToday = Math.max(0, Math.min(20, n.m_128451_("WarToday384")));
        result.duelDay = n.m_128441_("DuelDay389") ? n.m_128454_("DuelDay389") : -1;
        result.duelToday = Math.max(0, Math.min(15, n.m_128451_("DuelToday389")));
        result.sources = n.m_128469_("Sources327").m_6426_();
        // Older saves without a sources tag: rebuild join receipts and today's total from member accounts.
        if (!n.m_128425_("Sources327", 10)) {
            // The latest day recorded by war, duel or any member account becomes the day being
            // rebuilt.
            long day = Math.max(result.warDay, result.duelDay);
            for (String key : result.members.m_128431_()) {
                CompoundTag a = result.members.m_128469_(key);
                if (a.m_128441_("Day")) day = Math.max(day, a.m_128454_("Day"));
                // Every existing member gets a join receipt, so a reload never pays a join bonus
                // again.
                result.receipts("Joined").m_128379_(key, true);
            }
            // Example: warDay 5 with warToday 10, duelDay 4, and one member at Day 5 with Today 30
            // give 40, capped at 100.
            long today = (day == result.warDay ? result.warToday : 0) + (day == result.duelDay ? result.duelToday : 0);
            for (String key : result.members.m_128431_()) {
                CompoundTag a = result.members.m_128469_(key);
                if (a.m_128441_("Day") && a.m_128454_("Day") == day)
                    today += Math.max(0, Math.min(100, a.m_128451_("Today")));
            }
            // With no recorded day anywhere, day stays -1 and sources stays empty.
            if (day >= 0) {
                result.sources.m_128356_("Day", day);
                result.sources.m_128405_("Today", (int) Math.min(100, today));
            }
        }
        return result;
    }

    private static int clamp(int value) { return Math.max(0, Math.min(MAX_SCORE, value)); }
}
