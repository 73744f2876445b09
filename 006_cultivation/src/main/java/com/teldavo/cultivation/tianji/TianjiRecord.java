/*
 * Holds one ranked subject's data, orders records for the power and crafting boards, and converts
 * them to and from NBT. Ranking uses `TianjiCultivationRank` when `rankRealm` is set and otherwise
 * falls back to `realmPower` with a tiny stage bonus. `snapshotForSave` builds a detached copy for
 * `save()` to write. Its text components are rebuilt where possible and kept as JSON otherwise.
 * `load` clamps every number and string-derived index into range, and calls
 * `TianjiCultivationRank.migrate` on records whose stored rank realm is missing or unknown.
 */
package com.teldavo.cultivation.tianji;

import com.teldavo.cultivation.cultivation.alchemy.AlchemyRank;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.refining.RefiningRank;

import java.util.Comparator;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.LiteralContents;
import net.minecraft.network.chat.contents.TranslatableContents;

/** A ranked subject. */
public final class TianjiRecord {
    /**
     * Final tiebreaker in both comparators, so two distinct records never compare equal.
     */
    public final UUID id;
    public Component name = Component.m_237119_();
    public Component identity = Component.m_237113_("—");
    public String race = "human";
    /** Faction id, or empty. */
    public String faction = "";
    public Component realm = Component.m_237119_();
    public boolean player;
    public double age;
    public long observed;
    /** Game tick of the fall, or -1. */
    public long fallen = -1L;
    /**
     * Fallback score used only while `rankRealm` is null; `load` forces it finite and
     * non-negative.
     */
    public double realmPower;
    /**
     * Never negative after `load`; the fallback score counts at most 3 stages.
     */
    public long stage;
    /**
     * Null selects the fallback score; `save` writes the rank keys only when this is set.
     */
    public Realm rankRealm;
    public int rankTribulations;

    /**
     * Without a rank realm, stage adds at most 3e-6. For example, realmPower 2.0 and stage 5 give
     * 2.0 + 3 × 1e-6 = 2.000003, so stage only separates powers closer than that.
     */
    public double rankingScore() {
        return rankRealm == null ? realmPower + Math.min(3L, stage) * 1e-06
                : TianjiCultivationRank.score(rankRealm, rankTribulations, stage);
    }

    /**
     * Five values compared index 0 first in `POWER`, saved as Strength0 to Strength4.
     */
    public double[] strength = new double[5];
    public int alchemyRank, refiningRank;
    /**
     * Per-tier counts, always five long after `load`; a higher index counts as a higher tier in
     * `craft`.
     */
    public long[] pills = new long[5];
    public long[] artifacts = new long[5];
    /**
     * Set only on snapshots, when a component could not be rebuilt; `save` writes this JSON
     * instead of serializing the component.
     */
    private String frozenNameJson;
    private String frozenIdentityJson;
    private String frozenRealmJson;

    public TianjiRecord(UUID id) {
        this.id = id;
    }

    /**
     * Descending by `TianjiCultivationRank.compare`, then by each strength value in turn, then
     * ascending by id.
     */
    public static final Comparator<TianjiRecord> POWER = (a, b) -> {
        int c = TianjiCultivationRank.compare(b, a);
        for (int i = 0; i < a.strength.length && c == 0; i++) {
            c = Double.compare(b.strength[i], a.strength[i]);
        }
        return c != 0 ? c : a.id.compareTo(b.id);
    };

    /**
     * Orders by craft rank, then highest tier held, then the count at that tier, then the
     * saturated total, with higher values first and id last. Example at equal rank: a pills
     * [0,5,0,0,0] and b [9,0,0,0,0] give ah 1 and bh 0, so a comes first despite holding fewer
     * pills.
     */
    public static Comparator<TianjiRecord> craft(boolean alchemy) {
        return (a, b) -> {
            int c = Integer.compare(alchemy ? b.alchemyRank : b.refiningRank,
                    alchemy ? a.alchemyRank : a.refiningRank);
            long[] av = alchemy ? a.pills : a.artifacts, bv = alchemy ? b.pills : b.artifacts;
            int ah = highest(av), bh = highest(bv);
            if (c == 0) {
                c = Integer.compare(bh, ah);
            }
            // Here c == 0 means ah == bh, and the check avoids indexing -1 when both hold nothing.
            if (c == 0 && ah >= 0) {
                c = Long.compare(bv[bh], av[ah]);
            }
            if (c == 0) {
                c = Long.compare(total(bv), total(av));
            }
            return c != 0 ? c : a.id.compareTo(b.id);
        };
    }

    /**
     * Returns -1 when no entry is positive.
     */
    private static int highest(long[] v) {
        for (int i = v.length - 1; i >= 0; i--) {
            if (v[i] > 0) {
                return i;
            }
        }
        return -1;
    }

    private static long total(long[] v) {
        long s = 0;
        for (long x : v) {
            // Saturates instead of wrapping. With s = MAX-1 and x = 5: min(MAX-5, MAX-1) + 5 =
            // MAX.
            s = Math.min(Long.MAX_VALUE - x, s) + x;
        }
        return s;
    }

    /** Copies only save-serializable fields, so one bad component cannot poison the file. */
    TianjiRecord snapshotForSave() {
        // Each text field is frozen separately. On failure the copy keeps its default component
        // and the matching frozen field holds JSON of the live one.
        TianjiRecord r = new TianjiRecord(id);
        try {
            r.name = freezeText(name);
        } catch (SerializeText ignored) {
            r.frozenNameJson = Component.Serializer.m_130703_(name);
        }
        try {
            r.identity = freezeText(identity);
        } catch (SerializeText ignored) {
            r.frozenIdentityJson = Component.Serializer.m_130703_(identity);
        }
        try {
            r.realm = freezeText(realm);
        } catch (SerializeText ignored) {
            r.frozenRealmJson = Component.Serializer.m_130703_(realm);
        }
        r.race = race;
        r.faction = faction;
        r.player = player;
        r.age = age;
        r.observed = observed;
        r.fallen = fallen;
        r.realmPower = realmPower;
        r.stage = stage;
        r.rankRealm = rankRealm;
        r.rankTribulations = rankTribulations;
        // Arrays are cloned so later edits to the live record do not reach the snapshot.
        r.strength = strength.clone();
        r.alchemyRank = alchemyRank;
        r.refiningRank = refiningRank;
        r.pills = pills.clone();
        r.artifacts = artifacts.clone();
        return r;
    }

    /** Stackless signal that a component must be stored as JSON instead of copied. */
    private static final class SerializeText extends RuntimeException {
        SerializeText() {
            // Suppression and stack trace capture are disabled, which keeps this cheap for use as
            // control flow.
            super(null, null, false, false);
        }
    }

    /**
     * Rebuilds a fresh component tree from empty, literal and translatable contents, recursing
     * into component arguments and siblings. Any other contents type or argument type, or a style
     * carrying the checked value, throws `SerializeText`.
     */
    private static Component freezeText(Component source) {
        if (source.m_7383_().m_131186_() != null) {
            throw new SerializeText();
        }
        MutableComponent out;
        ComponentContents contents = source.m_214077_();
        if (contents == ComponentContents.f_237124_) {
            out = Component.m_237119_();
        } else if (contents instanceof LiteralContents literal) {
            out = Component.m_237113_(literal.f_237368_());
        } else if (contents instanceof TranslatableContents translatable) {
            // The clone lets component arguments be replaced without changing the source's array.
            Object[] args = translatable.m_237523_().clone();
            for (int i = 0; i < args.length; i++) {
                if (args[i] instanceof Component c) {
                    args[i] = freezeText(c);
                } else if (args[i] == null || args[i] instanceof String
                        || args[i] instanceof Boolean || args[i] instanceof Byte
                        || args[i] instanceof Short || args[i] instanceof Integer
                        || args[i] instanceof Long || args[i] instanceof Float
                        || args[i] instanceof Double) {
                    continue;
                } else {
                    throw new SerializeText();
                }
            }
            out = MutableComponent.m_237204_(new TranslatableContents(
                    translatable.m_237508_(), translatable.m_264577_(), args));
        } else {
            throw new SerializeText();
        }
        // The style is copied after the contents are rebuilt, so formatting carries over
        // unchanged.
        out.m_6270_(source.m_7383_());
        for (Component sibling : source.m_7360_()) {
            out.m_7220_(freezeText(sibling));
        }
        return out;
    }

    /**
     * The RankRealm key is written only with a rank realm, and `load` treats its absence as a
     * record needing migration.
     */
    public CompoundTag save() {
        var t = new CompoundTag();
        t.m_128362_("Id", id);
        t.m_128359_("Name", frozenNameJson != null ? frozenNameJson : Component.Serializer.m_130703_(name));
        t.m_128359_("Race", race);
        t.m_128359_("Identity", frozenIdentityJson != null
                ? frozenIdentityJson : Component.Serializer.m_130703_(identity));
        t.m_128359_("Faction", faction);
        t.m_128359_("Realm", frozenRealmJson != null
                ? frozenRealmJson : Component.Serializer.m_130703_(realm));
        t.m_128379_("Player", player);
        t.m_128347_("Age", age);
        t.m_128356_("Observed", observed);
        t.m_128356_("Fallen", fallen);
        t.m_128347_("RealmPower", realmPower);
        t.m_128356_("Stage", stage);
        if (rankRealm != null) {
            t.m_128359_("RankRealm", rankRealm.id());
            t.m_128405_("RankTribulations", rankTribulations);
        }
        for (int i = 0; i < strength.length; i++) {
            t.m_128347_("Strength" + i, strength[i]);
        }
        t.m_128405_("AlchemyRank", alchemyRank);
        t.m_128405_("RefiningRank", refiningRank);
        t.m_128388_("Pills", pills.clone());
        t.m_128388_("Artifacts", artifacts.clone());
        return t;
    }

    /**
     * Missing keys fall back to defaults: Identity keeps "—" and Fallen becomes -1.
     */
    public static TianjiRecord load(CompoundTag t) {
        var r = new TianjiRecord(t.m_128342_("Id"));
        r.name = text(t.m_128461_("Name"));
        r.realm = text(t.m_128461_("Realm"));
        if (t.m_128441_("Identity")) {
            r.identity = text(t.m_128461_("Identity"));
        }
        r.race = t.m_128461_("Race");
        r.faction = t.m_128461_("Faction");
        r.player = t.m_128471_("Player");
        r.age = finite(t.m_128459_("Age"));
        r.observed = t.m_128454_("Observed");
        r.fallen = t.m_128441_("Fallen") ? t.m_128454_("Fallen") : -1L;
        r.realmPower = finite(t.m_128459_("RealmPower"));
        r.stage = Math.max(0L, t.m_128454_("Stage"));
        if (t.m_128441_("RankRealm")) {
            // An id matching no realm leaves `rankRealm` null, so the record is migrated below.
            for (Realm candidate : Realm.values()) {
                if (candidate.id().equals(t.m_128461_("RankRealm"))) {
                    r.rankRealm = candidate;
                }
            }
            // Clamped to 1..81; for example 0 becomes 1 and 100 becomes 81.
            r.rankTribulations = Math.max(1, Math.min(81, t.m_128451_("RankTribulations")));
        }
        if (r.rankRealm == null) {
            TianjiCultivationRank.migrate(r);
        }
        for (int i = 0; i < r.strength.length; i++) {
            r.strength[i] = finite(t.m_128459_("Strength" + i));
        }
        // Clamped to valid enum ordinals, so a stored -3 becomes 0.
        r.alchemyRank = Math.max(0, Math.min(AlchemyRank.values().length - 1, t.m_128451_("AlchemyRank")));
        r.refiningRank = Math.max(0, Math.min(RefiningRank.values().length - 1, t.m_128451_("RefiningRank")));
        r.pills = counts(t.m_128467_("Pills"));
        r.artifacts = counts(t.m_128467_("Artifacts"));
        return r;
    }

    /**
     * Pads short arrays with zeros, truncates long ones and turns negatives into 0.
     */
    private static long[] counts(long[] v) {
        long[] out = new long[5];
        for (int i = 0; i < Math.min(out.length, v.length); i++) {
            out[i] = Math.max(0, v[i]);
        }
        return out;
    }

    /**
     * NaN, infinities and negatives all become 0.
     */
    private static double finite(double v) {
        return Double.isFinite(v) ? Math.max(0, v) : 0;
    }

    /**
     * A parse error or null result yields an empty component, so one bad entry does not abort the
     * load.
     */
    private static Component text(String json) {
        try {
            Component c = Component.Serializer.m_130701_(json);
            return c == null ? Component.m_237119_() : c;
        } catch (RuntimeException e) {
            return Component.m_237119_();
        }
    }
}
