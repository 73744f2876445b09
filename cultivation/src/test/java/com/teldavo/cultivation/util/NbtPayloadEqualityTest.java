package com.teldavo.cultivation.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

/** Payload equality compares doubles bit for bit; NBT has stored a negative zero as the one zero. */
class NbtPayloadEqualityTest {
    @Test
    void aStoredNegativeZeroMatchesZero() {
        CompoundTag negative = new CompoundTag();
        negative.m_128347_("value", -0.0D);
        CompoundTag positive = new CompoundTag();
        positive.m_128347_("value", 0.0D);
        assertTrue(NbtPayloadEquality.matches(negative, positive));
    }
}
