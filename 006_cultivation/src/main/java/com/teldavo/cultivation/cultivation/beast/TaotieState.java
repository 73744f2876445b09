/*
 * Holds one entity's taotie command mode, evolution toward kingship and a progress chance that is
 * kept for a single named stage, and saves these to and loads them from a compound tag.
 */
package com.teldavo.cultivation.cultivation.beast;

import net.minecraft.nbt.CompoundTag;

public final class TaotieState {
    /**
     * Mode -1 means no mode chosen; evolution runs from 0 to 10000.
     */
    private int mode = -1, evolution;

    public int mode() { return mode; }

    /**
     * Any value outside 0..5 is stored as -1.
     */
    public void mode(int value) { mode = value >= 0 && value <= 5 ? value : -1; }

    public int evolution() { return evolution; }

    public boolean king() { return evolution >= 10_000; }

    public void addEvolution(int value) {
        // Negative values add nothing and the sum stops at 10000: at 9950, adding 100 adds 50.
        evolution += Math.min(Math.max(0, value), 10_000 - evolution);
    }

    private String chanceStage = ""; private long chanceTenths;

    public void resetChance() { chanceStage = ""; chanceTenths = 0; }

    public double chance(String stage) {
        // Asking about a different stage clears the stored chance, so it reads 0.
        if (!stage.equals(chanceStage)) resetChance();
        return chanceTenths / 10.0;
    }

    public void addChance(String stage, int tenths) {
        if (!stage.equals(chanceStage)) { chanceStage = stage; chanceTenths = 0; }
        // The increase is capped so the total never passes Long.MAX_VALUE.
        chanceTenths += Math.min(Math.max(0, tenths), Long.MAX_VALUE - chanceTenths);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("Evolution", evolution); tag.m_128405_("Mode", mode);
        tag.m_128359_("ChanceStage", chanceStage); tag.m_128356_("ChanceTenths", chanceTenths);
        return tag;
    }

    public void load(CompoundTag tag) {
        // A missing Mode loads as -1, and evolution is clamped to 0..10000.
        mode(tag.m_128441_("Mode") ? tag.m_128451_("Mode") : -1);
        evolution = Math.max(0, Math.min(10_000, tag.m_128451_("Evolution")));
        chanceStage = tag.m_128461_("ChanceStage"); chanceTenths = Math.max(0, tag.m_128454_("ChanceTenths"));
    }
}
