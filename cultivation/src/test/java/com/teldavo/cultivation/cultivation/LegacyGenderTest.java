package com.teldavo.cultivation.cultivation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

/** The old secret gender (0, also a save without a choice) reads as male; the origins still set theirs. */
class LegacyGenderTest {
    @Test
    void aSaveWithTheSecretGenderLoadsMaleAndAnOriginStillSetsItsOwn() {
        CompoundTag tag = new CultivationData().serializeNBT();
        tag.m_128405_("gender", 0);
        CultivationData loaded = new CultivationData();
        loaded.deserializeNBT(tag);
        assertEquals(1, loaded.getGender());
        Identity.EXILED_PRINCESS.applyDefaultGender(loaded);
        assertEquals(2, loaded.getGender());
        CultivationData reloaded = new CultivationData();
        reloaded.deserializeNBT(loaded.serializeNBT());
        assertEquals(2, reloaded.getGender());
    }
}
