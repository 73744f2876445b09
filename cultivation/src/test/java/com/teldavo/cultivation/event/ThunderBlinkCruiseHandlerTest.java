/*
 * Drives Thunder Blink's cruise through the escape-input packets the client would send. A PRESS
 * blinks and charges one qiCost, and a HOLD starts the cruise and charges the next segment at
 * once. After a RELEASE, the segment already paid runs to its end and nothing more is charged. The
 * second test locks the player with SpiritLockHandler before the HOLD and expects no cruise and no
 * charge. Both tests lay a floor strip, save capability data, position and angles, and restore all
 * of them in finally.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.spell.EscapeTechniqueInput;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.network.EscapeTechniqueInputPacket;
import com.teldavo.cultivation.network.ModNetwork;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Holding the escape key after a thunder blink cruises on in paid 16-block segments; a release ends it at the segment's end. */
class ThunderBlinkCruiseHandlerTest {
    /**
     * Corner of the floor at y 63. The player starts centred on this block's x and z at y 64, one
     * block above it.
     */
    private static final BlockPos START = new BlockPos(34_800, 63, 100);
    /**
     * The int constant is narrowed to the byte the packet carries; every packet in these tests
     * uses it.
     */
    private static final byte FORWARD = (byte) EscapeTechniqueInput.FORWARD;

    /**
     * Writes the block with flag 3 over x offsets -2..48 and z offsets -2..2, a 51 by 5 strip. The
     * x reach leaves room for the blink plus a cruise segment toward +x. In finally it is called
     * again with f_50016_ to overwrite the same strip.
     */
    private static void floor(Launcher host, net.minecraft.world.level.block.Block block) {
        for (int dx = -2; dx <= 48; dx++) for (int dz = -2; dz <= 2; dz++) host.level.m_7731_(START.m_7918_(dx, 0, dz), block.m_49966_(), 3);
    }

    @Test
    void aHeldBlinkCruisesOnePaidSegmentAfterTheReleaseAndThenStops() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow(IllegalStateException::new);
        CompoundTag saved = data.serializeNBT();
        Vec3 at = host.player.m_20182_();
        float pitch = host.player.m_146909_(), yaw = host.player.m_146908_();
        floor(host, Blocks.f_50069_);
        try {
            host.player.m_6034_(START.m_123341_() + 0.5D, 64.0D, START.m_123343_() + 0.5D);
            // Pitch 0 with yaw -90 aims level along +x, so each segment adds to the x read by
            // m_20185_.
            host.player.m_146926_(0.0F);
            host.player.m_146922_(-90.0F);
            data.learnSpell(Spell.THUNDER_BLINK);
            data.setEquippedEscapeTechniqueId(Spell.THUNDER_BLINK.id());
            data.setRealm(com.teldavo.cultivation.cultivation.realm.Realm.TRIBULATION_TRANSCENDENCE);
            // With 100 qi, two costs must fit, so these asserts need qiCost to be at most 50.
            data.setCurrentQi(100L);
            long cost = Spell.THUNDER_BLINK.qiCost();
            // Qi is checked on the next line with no tick in between, so the packet is handled
            // before sendToServer returns.
            ModNetwork.CHANNEL.sendToServer(new EscapeTechniqueInputPacket(EscapeTechniqueInput.Action.PRESS, FORWARD));
            assertEquals(100L - cost, data.getCurrentQi(), "the blink itself");
            assertFalse(ThunderBlinkCruiseHandler.isCruising(host.player), "a press alone does not cruise");
            host.tick(1);
            ModNetwork.CHANNEL.sendToServer(new EscapeTechniqueInputPacket(EscapeTechniqueInput.Action.HOLD, FORWARD));
            assertTrue(ThunderBlinkCruiseHandler.isCruising(host.player), "holding on cruises");
            assertEquals(100L - 2 * cost, data.getCurrentQi(), "each segment is paid up front");
            // The segment's start x is taken after the HOLD has paid for it; the RELEASE below
            // must not cut that segment short.
            double from = host.player.m_20185_();
            ModNetwork.CHANNEL.sendToServer(new EscapeTechniqueInputPacket(EscapeTechniqueInput.Action.RELEASE, FORWARD));
            // The paid segment gets 15 ticks to finish. The end x must then equal the start plus
            // SEGMENT_DISTANCE within 0.1, which rules out both an early stop and a second
            // segment.
            host.tick(15);
            assertFalse(ThunderBlinkCruiseHandler.isCruising(host.player), "the paid segment ends the cruise");
            assertEquals(from + ThunderBlinkCruiseHandler.SEGMENT_DISTANCE, host.player.m_20185_(), 0.1D);
            assertEquals(100L - 2 * cost, data.getCurrentQi(), "no further segment is paid");
        } finally {
            // This extra RELEASE and 20 ticks end any cruise left running when an assertion fails
            // early. That happens before the floor is removed and the player is moved back.
            ModNetwork.CHANNEL.sendToServer(new EscapeTechniqueInputPacket(EscapeTechniqueInput.Action.RELEASE, FORWARD));
            host.tick(20);
            floor(host, Blocks.f_50016_);
            host.player.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
            host.player.m_146926_(pitch);
            host.player.m_146922_(yaw);
            data.deserializeNBT(saved);
        }
    }

    @Test
    void aHoldWhileSpiritLockedPaysNoSegmentAndDoesNotCruise() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow(IllegalStateException::new);
        CompoundTag saved = data.serializeNBT();
        Vec3 at = host.player.m_20182_();
        float pitch = host.player.m_146909_(), yaw = host.player.m_146908_();
        floor(host, Blocks.f_50069_);
        try {
            host.player.m_6034_(START.m_123341_() + 0.5D, 64.0D, START.m_123343_() + 0.5D);
            host.player.m_146926_(0.0F);
            host.player.m_146922_(-90.0F);
            data.learnSpell(Spell.THUNDER_BLINK);
            data.setEquippedEscapeTechniqueId(Spell.THUNDER_BLINK.id());
            data.setRealm(com.teldavo.cultivation.cultivation.realm.Realm.TRIBULATION_TRANSCENDENCE);
            data.setCurrentQi(100L);
            long cost = Spell.THUNDER_BLINK.qiCost();
            ModNetwork.CHANNEL.sendToServer(new EscapeTechniqueInputPacket(EscapeTechniqueInput.Action.PRESS, FORWARD));
            assertEquals(100L - cost, data.getCurrentQi(), "the blink itself");
            host.tick(1);
            // lockEntity must return true, so the lock is in place before the HOLD arrives.
            assertTrue(SpiritLockHandler.lockEntity(host.player));
            ModNetwork.CHANNEL.sendToServer(new EscapeTechniqueInputPacket(EscapeTechniqueInput.Action.HOLD, FORWARD));
            host.tick(1);
            assertFalse(ThunderBlinkCruiseHandler.isCruising(host.player), "a locked body does not cruise");
            // Qi still reads 100 minus one cost, so the refused HOLD charged nothing.
            assertEquals(100L - cost, data.getCurrentQi(), "no segment is paid while locked");
        } finally {
            // The lock is cleared first, so the RELEASE and the waiting ticks act on an unlocked
            // player.
            SpiritLockHandler.clearEntityLock(host.player);
            ModNetwork.CHANNEL.sendToServer(new EscapeTechniqueInputPacket(EscapeTechniqueInput.Action.RELEASE, FORWARD));
            host.tick(20);
            // The blink's strike outlives these ticks, and a later blink is refused while it stands.
            for (int i = 0; i < 200 && ThunderBlinkHandler.activeEffect(host.player) != null; i++) host.tick(1);
            floor(host, Blocks.f_50016_);
            host.player.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
            host.player.m_146926_(pitch);
            host.player.m_146922_(yaw);
            data.deserializeNBT(saved);
        }
    }
}
