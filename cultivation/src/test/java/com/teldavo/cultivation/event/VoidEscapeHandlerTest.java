/*
 * Drives Void Escape through escape-key packets sent over ModNetwork's channel. The player is
 * readied as a True Immortal with the spell equipped and plenty of qi. asEscaper wraps each test,
 * and windUpFully presses, holds for 100 ticks and releases. One test checks that a tribulation
 * refuses the escape and that a mounted player is dismounted and phased, then fully restored on
 * exit. The other checks that each tick reapplies the phase and that stopped time holds an exit
 * request until time flows again.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.EscapeTechniqueInput;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.network.EscapeTechniqueInputPacket;
import com.teldavo.cultivation.network.ModNetwork;
import host.Launcher;
import java.util.function.Consumer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Void Escape through the escape key: who may slip into the void, and what the body carries in and out. */
class VoidEscapeHandlerTest {

    /**
     * Captures the player's cultivation data, position and gravity flag, sets up a ready escaper
     * at a fixed spot and runs the body. The finally clears time stasis before asking for an exit,
     * because stopped time would hold the exit, and only then restores position, gravity and data.
     */
    private static void asEscaper(Consumer<CultivationData> body) {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        Vec3 at = host.player.m_20182_();
        boolean noGravity = host.player.m_20068_();
        try {
            host.player.m_6034_(72000.5D, 100.0D, 10.5D);
            data.setRealm(Realm.TRUE_IMMORTAL);
            data.learnSpell(Spell.VOID_ESCAPE);
            data.setSpellEnabled(Spell.VOID_ESCAPE, true);
            data.setEquippedEscapeTechniqueId(Spell.VOID_ESCAPE.id());
            // 100,000 qi is set so the escape's cost does not limit the tests.
            data.setCurrentQi(100_000L);
            body.accept(data);
        } finally {
            TimeStasisHandler.clearEntityRuntime(host.player);
            VoidEscapeHandler.tryManualExitIfActive(host.player);
            host.player.m_8127_();
            host.player.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
            host.player.m_20242_(noGravity);
            data.deserializeNBT(saved);
        }
    }

    /**
     * Press, 100 server ticks, then release: the tests treat this hold as a complete wind-up. If
     * the required hold grows past 100 ticks, both tests fail.
     */
    private static void windUpFully() {
        ModNetwork.CHANNEL.sendToServer(new EscapeTechniqueInputPacket(EscapeTechniqueInput.Action.PRESS, (byte) 0));
        TestHost.get().tick(100);
        ModNetwork.CHANNEL.sendToServer(new EscapeTechniqueInputPacket(EscapeTechniqueInput.Action.RELEASE, (byte) 0));
    }

    @Test
    void aTribulationRefusesTheEscapeAndARiderLeavesItsMountWithoutGravityUntilItReturns() {
        asEscaper(data -> {
            Launcher host = TestHost.get();
            // A tribulation is active during the first wind-up; the same call is made with no
            // tribulation after it is cleared.
            data.startTribulation(1);
            windUpFully();
            assertFalse(data.isVoidEscapeActive() || host.player.f_19794_, "the tribulation holds the body where it is");
            // Cleared before the mount test, so the second wind-up is refused only if the riding
            // state itself blocks it.
            data.clearTribulation();

            Cow mount = EntityType.f_20557_.m_20615_(host.level);
            mount.m_6034_(72000.5D, 100.0D, 10.5D);
            host.level.m_7967_(mount);
            try {
                // Gravity is switched on before mounting, so the exit check after the escape has a
                // known state to compare against.
                host.player.m_20242_(false);
                assertTrue(host.player.m_7998_(mount, true));
                windUpFully();
                assertTrue(data.isVoidEscapeActive(), "a full wind-up slips into the void");
                // The body must be off the mount once the escape is active; riding and phasing at
                // the same time would fail this assertion.
                assertFalse(host.player.m_20159_(), "the body leaves its mount before it phases");
                assertTrue(host.player.f_19794_ && host.player.m_20068_(), "in the void: no collision, no gravity");
                assertTrue(VoidEscapeHandler.tryManualExitIfActive(host.player));
                assertFalse(host.player.f_19794_ || host.player.m_20068_(), "back out: collision and gravity as before");
            } finally {
                // The mount is discarded in its own finally, while the asEscaper restore still
                // runs outside it.
                mount.m_146870_();
            }
        });
    }

    @Test
    void stoppedTimeHoldsTheEscapeAndTheNextTickKeepsTheBodyPhased() {
        asEscaper(data -> {
            Launcher host = TestHost.get();
            windUpFully();
            assertTrue(data.isVoidEscapeActive());
            // The phase flag is cleared by hand so the next tick shows whether the handler puts it
            // back.
            host.player.f_19794_ = false;
            host.tick(1);
            assertTrue(host.player.f_19794_, "each tick puts the phase back before the body moves");
            // Stops the player for 20 ticks, so the exit request that follows arrives while time
            // is stopped.
            assertTrue(TimeStasisHandler.stopEntityForGameTest(host.player, 20));
            // A true result means the request was accepted; the next assertion shows it is
            // deferred, not carried out.
            assertTrue(VoidEscapeHandler.tryManualExitIfActive(host.player), "the exit request is taken");
            assertTrue(data.isVoidEscapeActive() && host.player.f_19794_, "but stopped time holds the escape");
            // Clearing the stasis lets the second exit request go through at once, with no tick in
            // between.
            TimeStasisHandler.clearEntityRuntime(host.player);
            assertTrue(VoidEscapeHandler.tryManualExitIfActive(host.player));
            assertFalse(data.isVoidEscapeActive(), "once time flows the exit goes through");
        });
    }
}
