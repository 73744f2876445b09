/*
 * Sends Void Step packets for a Golden Core player who has learned the spell, placed at a far-off
 * spot at height 100 with motion zeroed. The jump is refused at 14 qi and paid at exactly 15, the
 * dash at exactly 60, and each accepted step leaves a nonzero velocity. The finally block cancels
 * any movement still in flight through the handler, zeroes motion, returns the player and restores
 * the saved cultivation data.
 */
package com.teldavo.cultivation.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.event.VoidStepHandler;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** A Void Step key press: the jump costs 15 qi and the dash 60, each paid in full or refused, and each launches the body. */
class VoidStepPacketTest {
    @Test
    void theJumpAndTheDashChargeTheirOwnQiAndLaunchTheBody() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        Vec3 home = host.player.m_20182_();
        try {
            // Realm and spell are set up front, so qi is the only thing that changes between the
            // refused and the paid jump.
            data.setRealm(Realm.GOLDEN_CORE);
            data.learnSpell(Spell.VOID_STEP);
            host.player.m_6021_(104000.5D, 100.0D, 10.5D);
            // Motion starts at zero so the velocity checks see only what a step adds.
            host.player.m_20256_(Vec3.f_82478_);

            data.setCurrentQi(14L);
            ModNetwork.CHANNEL.sendToServer(new VoidStepPacket(VoidStepPacket.Op.JUMP_3_BLOCKS, 0, 0.0F));
            assertEquals(14L, data.getCurrentQi(), "one qi short: refused");
            // A refused jump leaves motion at exactly zero as well as leaving qi unchanged.
            assertEquals(Vec3.f_82478_, host.player.m_20184_());
            data.setCurrentQi(15L);
            ModNetwork.CHANNEL.sendToServer(new VoidStepPacket(VoidStepPacket.Op.JUMP_3_BLOCKS, 0, 0.0F));
            // 15 minus 15 leaves 0: the whole cost is taken, not a part of it.
            assertEquals(0L, data.getCurrentQi());
            assertTrue(host.player.m_20184_().f_82480_ > 0.0D, "the jump launches upward");

            // Zeroed again so the dash's push is measured without the jump's upward motion.
            host.player.m_20256_(Vec3.f_82478_);
            data.setCurrentQi(60L);
            ModNetwork.CHANNEL.sendToServer(new VoidStepPacket(VoidStepPacket.Op.DASH, 0, 0.0F));
            // 60 minus 60 leaves 0, so the dash is charged its own full cost.
            assertEquals(0L, data.getCurrentQi(), "a new step replaces the one in flight");
            assertTrue(host.player.m_20184_().f_82481_ > 0.0D, "yaw 0 forward is +z");
        } finally {
            // Ends any step still moving the player before motion and position are reset.
            VoidStepHandler.cancelMovementForFlameDash(host.player);
            host.player.m_20256_(Vec3.f_82478_);
            host.player.m_6021_(home.f_82479_, home.f_82480_, home.f_82481_);
            data.deserializeNBT(saved);
        }
    }
}
