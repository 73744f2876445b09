/*
 * Checks the hold note that keeps a blood shadow dash going. dash() places the player on a stone
 * strip, raises the realm so 100 qi is available, and presses forward with the dash equipped. It
 * then sends the hold note either once or every tick until the first dash should have ended.
 * Whether a dash is still active at that point shows whether it continued. After a release the
 * dash must stop, and the qi spent is measured against 100. A released dash costs exactly one
 * qiCost, while a held one costs more.
 */
package com.teldavo.cultivation.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.spell.EscapeTechniqueInput;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.event.BloodShadowDashHandler;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The client's "still holding" note for the blood shadow dash: while it keeps coming, a finished dash runs on as a paid continuation. */
class BloodShadowDashHoldPacketTest {
    /**
     * Start of the stone strip at y 63; the player stands one block above it at y 64.
     */
    private static final BlockPos START = new BlockPos(35_000, 63, 100);

    /**
     * Covers x from -2 to 40 and z from -3 to 3 around START, 43 by 7 blocks; called with stone
     * before the test and with air afterwards.
     */
    private static void floor(Launcher host, net.minecraft.world.level.block.Block block) {
        for (int dx = -2; dx <= 40; dx++) for (int dz = -3; dz <= 3; dz++) host.level.m_7731_(START.m_7918_(dx, 0, dz), block.m_49966_(), 3);
    }

    /** Presses the dash, then sends the hold note each tick (true) or once (false) until the first dash has run out. */
    private static long dash(Launcher host, CultivationData data, boolean holding) {
        // Health, realm and qi are reset on every call, so the two dashes start from the same
        // state and their costs can be compared.
        host.player.m_6034_(START.m_123341_() + 0.5D, 64.0D, START.m_123343_() + 0.5D);
        host.player.m_21153_(20.0F);
        data.setRealm(com.teldavo.cultivation.cultivation.realm.Realm.TRIBULATION_TRANSCENDENCE);
        data.setCurrentQi(100L);
        ModNetwork.CHANNEL.sendToServer(new EscapeTechniqueInputPacket(EscapeTechniqueInput.Action.PRESS, (byte) EscapeTechniqueInput.FORWARD));
        ModNetwork.CHANNEL.sendToServer(new BloodShadowDashHoldPacket(holding));
        // Two ticks past DASH_DURATION_TICKS gives an unheld dash time to finish, so a dash that
        // is still active can only be a continuation.
        for (int tick = 0; tick < BloodShadowDashHandler.DASH_DURATION_TICKS + 2; tick++) {
            host.tick(1);
            if (holding) ModNetwork.CHANNEL.sendToServer(new BloodShadowDashHoldPacket(true));
        }
        boolean continued = BloodShadowDashHandler.activeDash(host.player) != null;
        // Releasing and then waiting the duration plus 5 ticks lets any continuation end too,
        // before the assertion that no dash remains.
        ModNetwork.CHANNEL.sendToServer(new BloodShadowDashHoldPacket(false));
        host.tick(BloodShadowDashHandler.DASH_DURATION_TICKS + 5);
        assertFalse(BloodShadowDashHandler.activeDash(host.player) != null, "a released dash ends");
        assertEquals(holding, continued);
        // Qi spent is the drop from the 100 set above.
        return 100L - data.getCurrentQi();
    }

    @Test
    void aHeldDashRunsOnAsAPaidContinuationAndAReleasedOneStops() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow(IllegalStateException::new);
        CompoundTag saved = data.serializeNBT();
        Vec3 at = host.player.m_20182_();
        float pitch = host.player.m_146909_(), yaw = host.player.m_146908_(), health = host.player.m_21223_();
        floor(host, Blocks.f_50069_);
        try {
            host.player.m_146926_(0.0F);
            host.player.m_146922_(-90.0F);
            data.learnSpell(Spell.BLOOD_SHADOW_DASH);
            data.setEquippedEscapeTechniqueId(Spell.BLOOD_SHADOW_DASH.id());
            long cost = Spell.BLOOD_SHADOW_DASH.qiCost();
            // Released, the spend must be exactly one dash's cost.
            assertEquals(cost, dash(host, data, false), "released: only the first dash is paid");
            // Held, the spend must exceed one cost, because the continuation is charged as well.
            assertTrue(dash(host, data, true) > cost, "held: the continuation is paid too");
        } finally {
            // Sends a release and waits 20 ticks, so a dash left running by a failed assertion
            // ends before the floor is removed.
            ModNetwork.CHANNEL.sendToServer(new BloodShadowDashHoldPacket(false));
            host.tick(20);
            floor(host, Blocks.f_50016_);
            host.player.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
            host.player.m_146926_(pitch);
            host.player.m_146922_(yaw);
            host.player.m_21153_(health);
            data.deserializeNBT(saved);
        }
    }
}
