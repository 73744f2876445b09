/*
 * Tests TalismanPlanCodec in both directions. write and read work on an item tag, while encode and
 * decode work on the plan tag itself. One test round-trips a plan with a bound destination. The
 * other takes a single encoded tag, copies it and breaks one rule per copy, so each copy must fail
 * with its own error.
 */
package com.teldavo.cultivation.cultivation.talisman;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.transport.TransportDestination;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.Test;

/** A talisman's plan as its item stores it: written once, read back only when nothing was altered. */
class TalismanPlanCodecTest {
    private static final ResourceLocation A = new ResourceLocation("teldavo_cultivation", "talisman/glyph/nearby_living");
    private static final ResourceLocation B = new ResourceLocation("teldavo_cultivation", "talisman/glyph/explosion");

    /**
     * Asserts that no plan came back and returns the first issue's error. If the issues list were
     * empty, get(0) would throw IndexOutOfBoundsException instead.
     */
    private static TalismanPlanCodec.DecodeError only(TalismanPlanCodec.DecodeResult result) {
        assertTrue(result.plan().isEmpty());
        return result.issues().get(0).error();
    }

    @Test
    void aPlanWithItsBoundDestinationReadsBackWhole() {
        // The destination name holds a newline and a section sign. Reading back gives "Homea", so
        // both characters are gone while the letter after the section sign stays.
        TransportDestination home = new TransportDestination(UUID.randomUUID(),
                new ResourceLocation("minecraft", "overworld"), new BlockPos(6000, 70, 5), "Home\n§a");
        TalismanPlan plan = new TalismanPlan(1, TalismanUseMode.ACTIVE, List.of(A, B), home);
        CompoundTag item = new CompoundTag();
        TalismanPlanCodec.write(item, plan);
        TalismanPlanCodec.DecodeResult back = TalismanPlanCodec.read(item);
        assertTrue(back.issues().isEmpty());
        assertEquals(plan, back.plan().orElseThrow());
        assertEquals("Homea", back.plan().orElseThrow().transportDestination().name());
    }

    @Test
    void anyAlteredOrMalformedPlanIsRefused() {
        CompoundTag tag = TalismanPlanCodec.encode(TalismanPlan.current(TalismanUseMode.ATTACH, List.of(A, B)));
        // Each case edits its own copy, so no edit carries into a later case.
        CompoundTag swapped = tag.m_6426_();
        // The glyphs are swapped to B, A while the stored hash stays the one for A, B, which must
        // be refused as HASH_MISMATCH.
        ListTag glyphs = new ListTag();
        glyphs.add(StringTag.m_129297_(B.toString()));
        glyphs.add(StringTag.m_129297_(A.toString()));
        swapped.m_128365_("Glyphs", glyphs);
        assertEquals(TalismanPlanCodec.DecodeError.HASH_MISMATCH, only(TalismanPlanCodec.decode(swapped)));
        CompoundTag future = tag.m_6426_();
        // SchemaVersion 2 is refused as UNSUPPORTED_SCHEMA.
        future.m_128405_("SchemaVersion", 2);
        assertEquals(TalismanPlanCodec.DecodeError.UNSUPPORTED_SCHEMA, only(TalismanPlanCodec.decode(future)));
        CompoundTag mode = tag.m_6426_();
        mode.m_128359_("UseMode", "nonsense");
        assertEquals(TalismanPlanCodec.DecodeError.UNKNOWN_MODE, only(TalismanPlanCodec.decode(mode)));
        CompoundTag five = tag.m_6426_();
        // Five glyphs give TOO_MANY_GLYPHS, not HASH_MISMATCH, so the count is checked before the
        // hash. encode also throws for five, so both directions allow at most four.
        ListTag many = new ListTag();
        for (int i = 0; i < 5; i++) many.add(StringTag.m_129297_(A.toString()));
        five.m_128365_("Glyphs", many);
        assertEquals(TalismanPlanCodec.DecodeError.TOO_MANY_GLYPHS, only(TalismanPlanCodec.decode(five)));
        // An empty item tag gives MISSING_PLAN. The two-argument read with an empty string also
        // reports at least one issue.
        assertEquals(TalismanPlanCodec.DecodeError.MISSING_PLAN, only(TalismanPlanCodec.read(new CompoundTag())));
        assertFalse(TalismanPlanCodec.read(new CompoundTag(), "").issues().isEmpty());
        assertThrows(IllegalArgumentException.class, () -> TalismanPlanCodec.encode(
                TalismanPlan.current(TalismanUseMode.ATTACH, List.of(A, A, A, A, A))));
    }
}
