/*
 * Tests TimeStasisHandler's stop lifecycle on bare Mob instances. It covers timed expiry, the
 * flags read by m_21525_ and m_20068_, and motion and tick suppression. It also covers release
 * versus dispel with the cooldown, and the persistent receipt that thaws a body after an unclean
 * stop or when it joins a level. The last tests cover thawing at server stop through a UUID
 * lookup, the radius domain and the crosshair tap. Mobs made by mob() are added to the level and
 * recorded in MOBS so discardMobs can remove them after each test.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModEffects;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import org.junit.jupiter.api.Test;

class TimeStasisHandlerTest {
    /**
     * Shared by every test in the class and emptied after each one by discardMobs.
     */
    private static final java.util.List<Mob> MOBS = new java.util.ArrayList<>();

    /**
     * Builds an anonymous Mob on a new EntityType, adds it to the level and records it for
     * discarding.
     */
    private static Mob mob(Launcher host) {
        Mob mob = new Mob(new EntityType<Mob>(), host.level) {
        };
        host.level.m_7967_(mob);
        MOBS.add(mob);
        return mob;
    }

    @org.junit.jupiter.api.AfterEach
    void discardMobs() {
        MOBS.forEach(Mob::m_146870_);
        MOBS.clear();
    }

    @Test
    void aStoppedEntityStaysStoppedUntilItsStopRunsOut() {
        Launcher host = TestHost.get();
        Mob mob = mob(host);
        // A 5-tick stop still holds after 4 ticks and ends on the fifth, so the duration counts
        // host ticks exactly.
        assertTrue(TimeStasisHandler.stopEntity(mob, 5));
        host.tick(4);
        assertTrue(TimeStasisHandler.isEntityStopped(mob));
        host.tick(1);
        assertFalse(TimeStasisHandler.isEntityStopped(mob));
        // Both flags read false after expiry because the mob had neither before the stop.
        assertFalse(mob.m_21525_());
        assertFalse(mob.m_20068_());
    }

    @Test
    void stoppingFreezesTheBodyAndClearingHandsBackItsOwnFlags() {
        Launcher host = TestHost.get();
        Mob mob = mob(host);
        // Setting the m_21557_ flag before the stop means clearing must hand back this prior true,
        // not a plain false.
        mob.m_21557_(true);
        assertTrue(TimeStasisHandler.stopEntity(mob, 100));
        assertTrue(mob.m_21525_() && mob.m_20068_() && TimeStasisHandler.hasReceiptForGameTest(mob));
        TimeStasisHandler.clearEntityRuntime(mob);
        assertTrue(mob.m_21525_(), "a mob that was NoAI before the stop stays NoAI");
        assertFalse(mob.m_20068_());
        assertFalse(TimeStasisHandler.hasReceiptForGameTest(mob));
    }

    @Test
    void aStoppedEntityIsHeldStillAndSkipsItsOwnTick() {
        Launcher host = TestHost.get();
        Mob mob = mob(host);
        mob.m_6034_(1.0D, 64.0D, 1.0D);
        TimeStasisHandler.stopEntity(mob, 100);
        mob.m_20334_(0.5D, 0.0D, 0.0D);
        // For a stopped body the call returns true and zeroes motion, so the 0.5 set just before
        // is gone.
        assertTrue(TimeStasisHandler.pauseEntityTickInStoppedTime(mob));
        assertEquals(Vec3.f_82478_, mob.m_20184_());
        // After being moved to x 9 and ticked, the mob reads x 1 again, the position held since
        // the stop.
        mob.m_6034_(9.0D, 64.0D, 1.0D);
        host.tick(1);
        assertEquals(1.0D, mob.m_20185_());
        TimeStasisHandler.clearEntityRuntime(mob);
        assertFalse(TimeStasisHandler.pauseEntityTickInStoppedTime(mob));
    }

    @Test
    void releasingOwnStasisThawsAndStartsTheCooldownWhichADispelKeeps() {
        Launcher host = TestHost.get();
        Mob mob = mob(host);
        TimeStasisHandler.stopEntity(mob, 600);
        assertTrue(mob.m_21023_(ModEffects.TIME_STASIS.get()));
        // The release ends the stop, swaps TIME_STASIS for TIME_STASIS_FLOW and starts a cooldown.
        assertTrue(TimeStasisHandler.releaseStoppedEntity(mob));
        assertFalse(TimeStasisHandler.isEntityStopped(mob));
        assertFalse(mob.m_21023_(ModEffects.TIME_STASIS.get()));
        assertTrue(mob.m_21023_(ModEffects.TIME_STASIS_FLOW.get()), "a freed body gets the time-flow effect");
        int cooldown = TimeStasisHandler.cooldownRemainingTicks(mob);
        assertTrue(cooldown > 0);
        // The dispel below returns true, so this stop succeeded even though the target's cooldown
        // is running.
        TimeStasisHandler.stopEntity(mob, 600);
        assertTrue(TimeStasisHandler.dispelStoppedEntity(mob));
        assertFalse(TimeStasisHandler.isEntityStopped(mob));
        // With no tick in between, the cooldown reads the same as right after the release, so a
        // dispel neither restarts nor clears it.
        assertEquals(cooldown, TimeStasisHandler.cooldownRemainingTicks(mob));
        TimeStasisHandler.clearEntityRuntime(mob);
    }

    @Test
    void afterAnUncleanStopTheReceiptThawsTheBodyOnlyOnce() {
        Launcher host = TestHost.get();
        Mob mob = mob(host);
        TimeStasisHandler.stopEntity(mob, 100);
        assertFalse(TimeStasisHandler.restoreOrphanedReceipt(mob), "the runtime snapshot wins while it exists");
        // The simulated crash drops the runtime snapshot but leaves the frozen flags and the
        // receipt. The restore then thaws the body once and deletes the receipt, so a repeat call
        // returns false.
        TimeStasisHandler.simulateCrashForGameTest(mob);
        assertTrue(mob.m_21525_() && TimeStasisHandler.hasReceiptForGameTest(mob));
        assertTrue(TimeStasisHandler.restoreOrphanedReceipt(mob));
        assertFalse(mob.m_21525_() || mob.m_20068_() || TimeStasisHandler.hasReceiptForGameTest(mob));
        assertFalse(TimeStasisHandler.restoreOrphanedReceipt(mob));
    }

    @Test
    void aBodyLoadedFrozenIsThawedFromItsReceiptAsItJoins() {
        Launcher host = TestHost.get();
        // This body is never added with m_7967_ and is not in MOBS; only the join event is posted
        // for it.
        Mob loaded = new Mob(new EntityType<Mob>(), host.level) {
        };
        // The receipt records both prior flags as false. The flags are then set true as if the
        // body had been saved frozen, and the join event must apply the receipt and remove it.
        CompoundTag receipt = new CompoundTag();
        receipt.m_128379_("NoAi", false);
        receipt.m_128379_("NoGravity", false);
        loaded.getPersistentData().m_128365_(TimeStasisHandler.RECEIPT_KEY, receipt);
        loaded.m_21557_(true);
        loaded.m_20242_(true);
        MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(loaded, host.level));
        assertFalse(loaded.m_21525_() || loaded.m_20068_() || TimeStasisHandler.hasReceiptForGameTest(loaded));
    }

    @Test
    void serverStoppingThawsOnlyTheBodiesItCanFind() {
        Launcher host = TestHost.get();
        Mob mob = mob(host);
        TimeStasisHandler.stopEntity(mob, 100);
        // A lookup that finds nothing thaws 0 bodies and leaves the stop and receipt in place. A
        // lookup that returns the mob for its m_20148_ value thaws exactly 1.
        assertEquals(0, TimeStasisHandler.thawAllForServerStopping(id -> null));
        assertTrue(mob.m_21525_() && TimeStasisHandler.hasReceiptForGameTest(mob));
        assertEquals(1, TimeStasisHandler.thawAllForServerStopping(id -> id.equals(mob.m_20148_()) ? mob : null));
        assertFalse(mob.m_21525_() || TimeStasisHandler.hasReceiptForGameTest(mob));
    }

    @Test
    void theDomainStopsEveryOtherBodyInItsRadiusAndStartsTheCastersCooldown() {
        Launcher host = TestHost.get();
        Mob caster = mob(host);
        Mob near = mob(host);
        Mob far = mob(host);
        // near is 4 blocks from the caster and far is 20, both along x, so the domain radius lies
        // between those distances.
        caster.m_6034_(100.0D, 64.0D, 100.0D);
        near.m_6034_(104.0D, 64.0D, 100.0D);
        far.m_6034_(120.0D, 64.0D, 100.0D);
        assertTrue(TimeStasisHandler.castDomain(caster));
        assertTrue(TimeStasisHandler.isEntityStopped(near));
        // The caster is exempt from its own domain.
        assertFalse(TimeStasisHandler.isEntityStopped(caster) || TimeStasisHandler.isEntityStopped(far));
        assertTrue(TimeStasisHandler.cooldownRemainingTicks(caster) > 0);
        TimeStasisHandler.clearEntityRuntime(near);
        TimeStasisHandler.clearEntityRuntime(caster);
    }

    @Test
    void aTapStopsTheBodyUnderTheCrosshairAndTheNextTapReleasesIt() {
        Launcher host = TestHost.get();
        // Yaw 0 and pitch 0 aim level toward +z, where the target stands 5 blocks away.
        host.player.m_6034_(200.0D, 64.0D, 200.0D);
        host.player.m_146922_(0.0F);
        host.player.m_146926_(0.0F);
        Mob target = mob(host);
        target.m_6034_(200.0D, 64.0D, 205.0D);
        assertTrue(TimeStasisHandler.castSingleOrRelease(host.player));
        assertTrue(TimeStasisHandler.isEntityStopped(target));
        // A second tap finds the player's stopped target and releases it instead of casting again,
        // which starts the player's cooldown.
        assertTrue(TimeStasisHandler.castSingleOrRelease(host.player));
        assertFalse(TimeStasisHandler.isEntityStopped(target));
        assertTrue(TimeStasisHandler.cooldownRemainingTicks(host.player) > 0);
        // Only the player's runtime is cleared here; the target is discarded afterwards by
        // discardMobs.
        TimeStasisHandler.clearEntityRuntime(host.player);
    }
}
