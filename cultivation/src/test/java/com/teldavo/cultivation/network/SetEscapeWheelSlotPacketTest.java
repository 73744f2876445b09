/*
 * Tests the eight-slot escape wheel layout that the server keeps for the player. Every slot is
 * first emptied by packet, then slot requests go through ModNetwork.CHANNEL and
 * getEscapeWheelLayout is compared with arrays built by wheel. The player learns one ordinary
 * spell and one escape technique, which shows which ids a slot accepts and that placing an id
 * again moves it. The player's data is restored from NBT at the end.
 */
package com.teldavo.cultivation.network;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

/** The escape wheel layout, set by the player through the channel's slot request. */
class SetEscapeWheelSlotPacketTest {

    /**
     * Builds an eight-entry layout with the given ids first and "" in every other slot. More than
     * eight ids would make arraycopy throw.
     */
    private static String[] wheel(String... firstSlots) {
        String[] out = new String[8];
        java.util.Arrays.fill(out, "");
        System.arraycopy(firstSlots, 0, out, 0, firstSlots.length);
        return out;
    }

    @Test
    void theWheelHoldsOnlyLearnedEscapeTechniquesAndMovesThem() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow(IllegalStateException::new);
        CompoundTag saved = data.serializeNBT();
        try {
            data.learnSpell(Spell.BLOOD_SPIKE);
            data.learnSpell(Spell.BLOOD_SHADOW_DASH);
            // Emptying all eight slots first stops the starting layout from affecting the
            // comparisons.
            for (int i = 0; i < 8; i++) {
                ModNetwork.CHANNEL.sendToServer(new SetEscapeWheelSlotPacket(i, ""));
            }
            // A learned ordinary spell is refused: the wheel is for escape techniques.
            ModNetwork.CHANNEL.sendToServer(new SetEscapeWheelSlotPacket(0, Spell.BLOOD_SPIKE.id()));
            // The refused request leaves all eight slots empty.
            assertArrayEquals(wheel(), data.getEscapeWheelLayout());
            ModNetwork.CHANNEL.sendToServer(new SetEscapeWheelSlotPacket(2, Spell.BLOOD_SHADOW_DASH.id()));
            // A learned escape technique is accepted in slot 2.
            assertArrayEquals(wheel("", "", Spell.BLOOD_SHADOW_DASH.id()), data.getEscapeWheelLayout());
            // Placing it on another slot moves it: the old slot empties.
            ModNetwork.CHANNEL.sendToServer(new SetEscapeWheelSlotPacket(0, Spell.BLOOD_SHADOW_DASH.id()));
            assertArrayEquals(wheel(Spell.BLOOD_SHADOW_DASH.id()), data.getEscapeWheelLayout());
        } finally {
            data.deserializeNBT(saved);
        }
    }
}
