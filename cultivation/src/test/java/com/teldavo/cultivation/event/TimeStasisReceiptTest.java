/*
 * Round-trips a pig through a saved tag while TimeStasisHandler holds it stopped. The test then
 * checks two things: the stopped state survives loading, and it is gone once the loaded copy is
 * handed to the level. The simulated crash between saving and discarding leaves the receipt that
 * the last assertion expects to be used up.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Pig;
import org.junit.jupiter.api.Test;

/** A pig saved while stopped in time comes back from its save still frozen, and an unclean stop's receipt thaws it as it joins. */
class TimeStasisReceiptTest {
    @Test
    void aMobSavedFrozenLoadsFrozenAndItsReceiptThawsItOnJoining() {
        Launcher host = TestHost.get();
        Pig pig = EntityType.f_20510_.m_20615_(host.level);
        // Declared outside the try so the finally can discard the loaded copy too; it stays null
        // if loading throws, and the null check skips it.
        Entity reloaded = null;
        try {
            pig.m_6034_(132_020.5, 64, 20.5);
            host.level.m_7967_(pig);
            assertTrue(TimeStasisHandler.stopEntity(pig, 100));
            CompoundTag saved = new CompoundTag();
            assertTrue(pig.m_20223_(saved));
            // Runs after the save, so the tag already holds the frozen state, and before the
            // original is discarded, so the receipt outlives the pig it was made for.
            TimeStasisHandler.simulateCrashForGameTest(pig);
            pig.m_146870_();

            reloaded = EntityType.m_20645_(saved, host.level, entity -> entity);
            assertTrue(reloaded instanceof Pig loaded && loaded.m_21525_() && loaded.m_20068_(), "it loads still frozen");
            // Only this call runs between the two assertions, so it is the step expected to
            // consume the receipt and clear both frozen flags checked before.
            host.level.m_7967_(reloaded);
            assertFalse(((Pig) reloaded).m_21525_() || reloaded.m_20068_() || TimeStasisHandler.hasReceiptForGameTest(reloaded));
        } finally {
            // Clears the handler's runtime entry for the original pig in case an assertion failed
            // before the receipt was consumed.
            TimeStasisHandler.clearEntityRuntime(pig);
            pig.m_146870_();
            if (reloaded != null) reloaded.m_146870_();
        }
    }
}
