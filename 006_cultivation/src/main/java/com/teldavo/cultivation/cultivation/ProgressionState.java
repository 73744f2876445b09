/*
 * Holds one cultivator's progression record: a metamorphosis start time with -1 meaning none, the
 * current and highest Qi layer, the chosen foundation and golden-core routes, pill and failure
 * counters for a roll, named credit balances and an ascension tag. Setters clamp as they go. save
 * writes every field to a compound tag that load reads back, rebuilding the layer from a legacy
 * sub-stage when there is no QiLayer entry.
 */
package com.teldavo.cultivation.cultivation;

import com.teldavo.cultivation.cultivation.realm.SubStage;

import net.minecraft.nbt.CompoundTag;

public final class ProgressionState {
    /**
     * Upper bound for the current and highest Qi layer; setters clamp layers into 1..MAX_LAYER.
     */
    public static final long MAX_LAYER = Long.MAX_VALUE / 100;

    private long metamorphosisAt = -1;
    public long metamorphosisAt() { return metamorphosisAt; }
    public void startMetamorphosis(long now) { metamorphosisAt = now; }
    public void clearMetamorphosis() { metamorphosisAt = -1; }
    private long qiLayer = 1, highestQiLayer = 1;
    private String selectedFoundation = "human", selectedGoldenCore = "human";
    public long highestQiLayer() { return highestQiLayer; }

    /** Editor correction; never below the current layer. */
    public void setHighestQiLayerForEditor(long value) {
        // May lower the recorded highest layer, but never below the current layer.
        highestQiLayer = Math.max(qiLayer, Math.min(MAX_LAYER, value));
    }
    /**
     * Only ever raises the recorded highest layer; setQiLayer does not touch it.
     */
    public void recordQiLayer(long value) {
        highestQiLayer = Math.max(highestQiLayer, Math.min(MAX_LAYER, value));
    }
    public String selectedFoundation() { return selectedFoundation; }
    public String selectedGoldenCore() { return selectedGoldenCore; }

    /**
     * Selects the foundation and golden-core routes. Unknown identifiers are rejected and leave the
     * current selection unchanged.
     */
    public boolean selectRoutes(String foundation, String golden) {
        if (foundation == null || golden == null) return false;
        // endless_qi is accepted as a foundation without the registry lookup. Both ids are checked
        // before either is assigned, so a rejected pair changes nothing.
        if (!"endless_qi".equals(foundation) &&
            FoundationDao.byId(foundation) == FoundationDao.NONE) return false;
        if (GoldenCoreDao.byId(golden) == GoldenCoreDao.NONE) return false;
        selectedFoundation = foundation;
        selectedGoldenCore = golden;
        return true;
    }

    private CompoundTag ascension = new CompoundTag();
    /**
     * Returns the live tag, so changes made through it are kept and written by save.
     */
    public CompoundTag ascension() { return ascension; }

    public void clearAscension() { ascension = new CompoundTag(); }
    private int pills, failures;
    private CompoundTag credits = new CompoundTag();

    public long qiLayer() { return qiLayer; }
    public void setQiLayer(long value) { qiLayer = Math.max(1, Math.min(MAX_LAYER, value)); }
    public int pills() { return pills; }
    public int failures() { return failures; }
    /**
     * Both counters saturate at 1,000,000.
     */
    public void addPill() { pills = Math.min(1_000_000, pills + 1); }
    public void failedRoll() { failures = Math.min(1_000_000, failures + 1); }
    public void resetRoll() {
        // Only the essence_chance credit is cleared; all other credits survive a reset.
        pills = 0; failures = 0; credits.m_128473_("essence_chance");
    }

    /**
     * A negative stored balance reads as 0.
     */
    public long credit(String id) { return Math.max(0, credits.m_128454_(id)); }
    public void setCredit(String id, long value) { credits.m_128356_(id, Math.max(0, value)); }
    public void addCredit(String id, long amount) {
        // Negative amounts add nothing, and the sum saturates: a balance of Long.MAX_VALUE − 5
        // plus 10 ends at Long.MAX_VALUE.
        credits.m_128356_(id, credit(id) + Math.min(Math.max(0, amount), Long.MAX_VALUE - credit(id)));
    }
    public boolean spendCredit(String id, long amount) {
        // A negative or unaffordable amount is refused and leaves the balance unchanged.
        if (amount < 0 || credit(id) < amount) return false;
        credits.m_128356_(id, credit(id) - amount); return true;
    }

    public SubStage qiStage() {
        // Layers 1–3 are EARLY, 4–6 MIDDLE, 7–9 LATE, and 10 and above PEAK.
        return qiLayer <= 3 ? SubStage.EARLY : qiLayer <= 6 ? SubStage.MIDDLE : qiLayer <= 9 ? SubStage.LATE : SubStage.PEAK;
    }
    public static long legacyLayer(SubStage stage) {
        // Each legacy layer maps back to its own stage under qiStage; for example, PEAK gives 13,
        // which qiStage reads as PEAK.
        return switch (stage) { case EARLY -> 1; case MIDDLE -> 4; case LATE -> 7; case PEAK -> 13; };
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128356_("MetamorphosisAt", metamorphosisAt);
        tag.m_128356_("QiLayer", qiLayer); tag.m_128405_("Pills", pills);
        tag.m_128405_("Failures", failures); tag.m_128356_("HighestQiLayer", highestQiLayer);
        tag.m_128359_("SelectedFoundation", selectedFoundation);
        tag.m_128359_("SelectedGoldenCore", selectedGoldenCore);
        tag.m_128365_("Ascension", ascension.m_6426_());
        tag.m_128365_("Credits", credits.m_6426_());
        return tag;
    }

    public void load(CompoundTag tag, SubStage legacyStage) {
        metamorphosisAt = tag.m_128441_("MetamorphosisAt") ? tag.m_128454_("MetamorphosisAt") : -1;
        // Without a QiLayer entry, the layer is rebuilt from the legacy sub-stage.
        setQiLayer(tag.m_128441_("QiLayer") ? tag.m_128454_("QiLayer") : legacyLayer(legacyStage));
        pills = Math.max(0, Math.min(1_000_000, tag.m_128451_("Pills")));
        failures = Math.max(0, Math.min(1_000_000, tag.m_128451_("Failures")));
        // The highest layer is raised to at least the loaded current layer, so this step must come
        // after setQiLayer.
        highestQiLayer = Math.max(qiLayer, Math.min(MAX_LAYER, tag.m_128454_("HighestQiLayer")));
        // Both routes are reset to human first, so a rejected stored pair leaves both at human.
        selectedFoundation = "human"; selectedGoldenCore = "human";
        selectRoutes(tag.m_128461_("SelectedFoundation"), tag.m_128461_("SelectedGoldenCore"));
        ascension = tag.m_128469_("Ascension").m_6426_();
        credits = tag.m_128469_("Credits").m_6426_();
    }
}
