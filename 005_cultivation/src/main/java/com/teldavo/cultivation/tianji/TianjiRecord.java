/*
 * Holds one ledger entry keyed by UUID: display Components, race, faction, age, realm power and
 * stage, five strength values, crafting ranks, and five pill and artifact counts. POWER and
 * craft(...) sort records strongest first, and both end on the UUID so records with distinct ids
 * never compare equal. save writes every field to NBT. load reads them back while clamping:
 * non-finite or negative doubles become 0, negative stage and counts become 0, ranks are held to
 * their enum range, and unreadable Component JSON becomes an empty component.
 */
package com.teldavo.cultivation.tianji;

import com.teldavo.cultivation.cultivation.alchemy.AlchemyRank;
import com.teldavo.cultivation.cultivation.refining.RefiningRank;

import java.util.Comparator;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

/** Persistent Tianji ledger entry for one observed cultivator. */
public final class TianjiRecord {
    public final UUID id; public Component name = Component.m_237119_();
    public Component identity = Component.m_237113_("—");
    public String race = "human", faction = "";
    public Component realm = Component.m_237119_();
    public boolean player; public double age, realmPower;
    public long observed, fallen = -1, stage; // fallen is -1 while alive
    /**
     * Same order as stats fills it: qi, m_21233_, spell power, the f_22284_ attribute and gear
     * score.
     */
    public double[] strength = new double[5];
    public int alchemyRank, refiningRank;
    /**
     * Per-index counts, where craft treats a higher index as the better tier.
     */
    public long[] pills = new long[5], artifacts = new long[5];

    public TianjiRecord(UUID id) { this.id = id; }

    /** Realm power, then stage, then each strength value, then id as the final tie-breaker. */
    public static final Comparator<TianjiRecord> POWER = (a, b) -> {
        // Arguments are swapped so higher values sort first.
        int c = Double.compare(b.realmPower, a.realmPower);
        if (c == 0) c = Long.compare(b.stage, a.stage);
        for (int i = 0; i < a.strength.length && c == 0; i++) c = Double.compare(b.strength[i], a.strength[i]);
        return c != 0 ? c : a.id.compareTo(b.id);
    };

    public static Comparator<TianjiRecord> craft(boolean alchemy) {
        return (a, b) -> {
            // Sorts by rank descending, then by highest non-zero tier, then by the count at that
            // tier, then by the total. Pills {0,3,0,1,0} against {0,0,0,1,5} lose, because their
            // highest tier is 3 against 4.
            int c = Integer.compare(alchemy ? b.alchemyRank : b.refiningRank, alchemy ? a.alchemyRank : a.refiningRank);
            long[] av = alchemy ? a.pills : a.artifacts, bv = alchemy ? b.pills : b.artifacts;
            int ah = highest(av), bh = highest(bv);
            if (c == 0) c = Integer.compare(bh, ah);
            // Reaching this point means both highest tiers are equal; the check skips the index
            // when both are −1, that is, when all counts are zero.
            if (c == 0 && ah >= 0) c = Long.compare(bv[bh], av[ah]);
            if (c == 0) c = Long.compare(total(bv), total(av));
            return c != 0 ? c : a.id.compareTo(b.id);
        };
    }
    private static int highest(long[] q) { for (int i = q.length - 1; i >= 0; i--) if (q[i] > 0) return i; return -1; }
    /**
     * Adds with saturation at Long.MAX_VALUE: with t at MAX−1 and v at 5, min gives MAX−5 and
     * adding 5 gives exactly MAX.
     */
    private static long total(long[] q) { long t = 0; for (long v : q) t = Math.min(Long.MAX_VALUE - v, t) + v; return t; }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag(); t.m_128362_("Id", id);
        t.m_128359_("Name", Component.Serializer.m_130703_(name));
        t.m_128359_("Race", race); t.m_128359_("Identity", Component.Serializer.m_130703_(identity));
        t.m_128359_("Faction", faction); t.m_128359_("Realm", Component.Serializer.m_130703_(realm));
        t.m_128379_("Player", player); t.m_128347_("Age", age); t.m_128356_("Observed", observed);
        t.m_128356_("Fallen", fallen); t.m_128347_("RealmPower", realmPower); t.m_128356_("Stage", stage);
        for (int i = 0; i < strength.length; i++) t.m_128347_("Strength" + i, strength[i]);
        t.m_128405_("AlchemyRank", alchemyRank); t.m_128405_("RefiningRank", refiningRank);
        t.m_128388_("Pills", pills); t.m_128388_("Artifacts", artifacts); return t;
    }

    public static TianjiRecord load(CompoundTag t) {
        TianjiRecord r = new TianjiRecord(t.m_128342_("Id"));
        r.name = text(t.m_128461_("Name")); r.realm = text(t.m_128461_("Realm"));
        if (t.m_128441_("Identity")) r.identity = text(t.m_128461_("Identity"));
        r.race = t.m_128461_("Race"); r.faction = t.m_128461_("Faction");
        r.player = t.m_128471_("Player"); r.age = finite(t.m_128459_("Age")); r.observed = t.m_128454_("Observed");
        // A record saved without Fallen loads as alive.
        r.fallen = t.m_128441_("Fallen") ? t.m_128454_("Fallen") : -1; r.realmPower = finite(t.m_128459_("RealmPower"));
        r.stage = Math.max(0, t.m_128454_("Stage"));
        for (int i = 0; i < r.strength.length; i++) r.strength[i] = finite(t.m_128459_("Strength" + i));
        r.alchemyRank = Math.max(0, Math.min(AlchemyRank.values().length - 1, t.m_128451_("AlchemyRank")));
        r.refiningRank = Math.max(0, Math.min(RefiningRank.values().length - 1, t.m_128451_("RefiningRank")));
        r.pills = counts(t.m_128467_("Pills")); r.artifacts = counts(t.m_128467_("Artifacts")); return r;
    }
    private static long[] counts(long[] source) {
        long[] result = new long[5];
        // Pads or truncates to five entries and turns negative counts into 0.
        for (int i = 0; i < Math.min(5, source.length); i++) result[i] = Math.max(0, source[i]);
        return result;
    }
    private static double finite(double v) { return Double.isFinite(v) ? Math.max(0, v) : 0; }
    /**
     * Returns an empty component for null or unparseable JSON, so a corrupt name never stops the
     * load.
     */
    private static Component text(String json) {
        try { Component c = Component.Serializer.m_130701_(json); return c == null ? Component.m_237119_() : c; }
        catch (RuntimeException ignored) { return Component.m_237119_(); }
    }
}
