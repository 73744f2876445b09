/*
 * Holds one character's mutable progression record and saves or loads it as NBT. Layers are kept
 * in 1..MAX_LAYER, roll counters are capped at 1,000,000, and credits never go negative. Route ids
 * must pass the Foundation and Golden Core lookups before they replace the human defaults. load
 * overwrites every field from the tag.
 */
package com.teldavo.cultivation.cultivation;

import com.teldavo.cultivation.cultivation.realm.SubStage;

import net.minecraft.nbt.CompoundTag;

/**
 * Qi-layer progression, pill-roll counters, route selection, ascension data and credits, saved as NBT.
 */
public final class ProgressionState {

    /**
     * Any layer up to this ceiling can be multiplied by 100 without overflowing a long.
     */
    public static final long MAX_LAYER = Long.MAX_VALUE / 100;

    /**
     * -1 means no metamorphosis is in progress.
     */
    private long metamorphosisAt = -1;

    public long metamorphosisAt() { return metamorphosisAt; }
    public void startMetamorphosis(long now) { metamorphosisAt = now; }
    public void clearMetamorphosis() { metamorphosisAt = -1; }

    private long qiLayer = 1;
    private long highestQiLayer = 1;
    private String selectedFoundation = "human";
    private String selectedGoldenCore = "human";
    private CompoundTag ascension = new CompoundTag();
    private CompoundTag credits = new CompoundTag();
    private int pills;
    private int failures;

    public long highestQiLayer() { return highestQiLayer; }
    /**
     * Only ever raises the record; lower layers are ignored.
     */
    public void recordQiLayer(long layer) { highestQiLayer = Math.max(highestQiLayer, Math.min(MAX_LAYER, layer)); }
    public String selectedFoundation() { return selectedFoundation; }
    public String selectedGoldenCore() { return selectedGoldenCore; }
    public boolean selectRoutes(String foundation, String core) {
        // endless_qi bypasses the foundation lookup. On any rejection both routes keep their
        // previous values.
        if (foundation == null || core == null
                || (!"endless_qi".equals(foundation) && FoundationDao.byId(foundation) == FoundationDao.NONE)
                || GoldenCoreDao.byId(core) == GoldenCoreDao.NONE) return false;
        selectedFoundation = foundation; selectedGoldenCore = core; return true;
    }
    public CompoundTag ascension() { return ascension; }
    public void clearAscension() { ascension = new CompoundTag(); }

    public long qiLayer() { return qiLayer; }
    public void setQiLayer(long layer) { qiLayer = Math.max(1, Math.min(MAX_LAYER, layer)); }

    public int pills() { return pills; }
    public int failures() { return failures; }
    public void addPill() { pills = Math.min(1_000_000, pills + 1); }
    public void failedRoll() { failures = Math.min(1_000_000, failures + 1); }
    /**
     * Along with the counters, only the essence_chance credit is removed.
     */
    public void resetRoll() { pills = 0; failures = 0; credits.m_128473_("essence_chance"); }
    public long credit(String id) { return Math.max(0L, credits.m_128454_(id)); }
    /**
     * The increment is limited to Long.MAX_VALUE minus the current credit, so the balance
     * saturates instead of wrapping. Negative amounts add nothing.
     */
    public void addCredit(String id, long added) { credits.m_128356_(id, credit(id) + Math.min(Math.max(0L, added), Long.MAX_VALUE - credit(id))); }
    public boolean spendCredit(String id, long cost) {
        // Negative or unaffordable costs are refused and leave the balance unchanged.
        if (cost < 0 || credit(id) < cost) return false;
        credits.m_128356_(id, credit(id) - cost); return true;
    }

    /** Maps the qi layer onto the legacy sub-stage. */
    public SubStage qiStage() {
        // Layers 1–3 map to EARLY, 4–6 to MIDDLE, 7–9 to LATE, and 10 upward to PEAK. legacyLayer
        // maps PEAK back to 13 rather than 10.
        return qiLayer <= 3 ? SubStage.EARLY : qiLayer <= 6 ? SubStage.MIDDLE
                : qiLayer <= 9 ? SubStage.LATE : SubStage.PEAK;
    }

    public static long legacyLayer(SubStage stage) { return switch (stage) {
        case EARLY -> 1; case MIDDLE -> 4; case LATE -> 7; case PEAK -> 13;
    }; }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128356_("MetamorphosisAt", metamorphosisAt);
        tag.m_128356_("QiLayer", qiLayer);
        tag.m_128405_("Pills", pills); tag.m_128405_("Failures", failures);
        tag.m_128356_("HighestQiLayer", highestQiLayer);
        tag.m_128359_("SelectedFoundation", selectedFoundation);
        tag.m_128359_("SelectedGoldenCore", selectedGoldenCore);
        tag.m_128365_("Ascension", ascension.m_6426_());
        tag.m_128365_("Credits", credits.m_6426_());
        return tag;
    }

    public void load(CompoundTag tag, SubStage fallback) {
        metamorphosisAt = tag.m_128441_("MetamorphosisAt") ? tag.m_128454_("MetamorphosisAt") : -1;
        // Without a QiLayer key, the fallback stage's legacy layer is used; for example, MIDDLE
        // gives 4.
        setQiLayer(tag.m_128441_("QiLayer") ? tag.m_128454_("QiLayer") : legacyLayer(fallback));
        pills = Math.max(0, Math.min(1_000_000, tag.m_128451_("Pills")));
        failures = Math.max(0, Math.min(1_000_000, tag.m_128451_("Failures")));
        // The highest layer is never below the loaded current layer.
        highestQiLayer = Math.max(qiLayer, Math.min(MAX_LAYER, tag.m_128454_("HighestQiLayer")));
        // Resetting first means a missing or invalid saved id leaves human rather than the
        // previous route.
        selectedFoundation = "human";
        selectedGoldenCore = "human";
        selectRoutes(tag.m_128461_("SelectedFoundation"), tag.m_128461_("SelectedGoldenCore"));
        ascension = tag.m_128469_("Ascension").m_6426_();
        credits = tag.m_128469_("Credits").m_6426_();
    }
}
