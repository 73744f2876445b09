/*
 * Exercises the soul hook on the shared test player. Only a soul can be hooked, and a hook locks
 * the target's actions for HOOK_TICKS ticks. It puts an abilities value back only if nothing
 * changed it meanwhile, and it marks the reeled-in player each tick. It lets go once its caster is
 * removed, and a cast aims it at the soul under the crosshair. The soul flag is set before each
 * test and cleared after it, together with the hook runtime, so every test starts from an unhooked
 * soul.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.mojang.authlib.GameProfile;
import host.Launcher;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SoulHookHandlerTest {
    private Mob caster;

    /**
     * Adds the anonymous Mob to the level before the m_6034_ call places it 5.0 off the player's
     * m_20185_ value, and keeps it in the field so a later line can hook with it again.
     */
    private Mob caster(Launcher host) {
        caster = new Mob(new EntityType<Mob>(), host.level) {
        };
        host.level.m_7967_(caster);
        caster.m_6034_(host.player.m_20185_() + 5.0D, host.player.m_20186_(), host.player.m_20189_());
        return caster;
    }

    @BeforeEach
    void soul() {
        CultivationCapability.get(TestHost.get().player).orElseThrow().setSoulState(true);
    }

    @AfterEach
    void tearDown() {
        SoulHookHandler.clearEntityRuntime(TestHost.get().player);
        CultivationCapability.get(TestHost.get().player).orElseThrow().setSoulState(false);
    }

    @Test
    void onlyASoulCanBeHooked() {
        Launcher host = TestHost.get();
        CultivationCapability.get(host.player).orElseThrow().setSoulState(false);
        assertFalse(SoulHookHandler.start(caster(host), host.player, false));
        assertFalse(SoulHookHandler.isActionLocked(host.player));
    }

    @Test
    void aHookedTargetIsActionLockedUntilTheHookRunsOut() {
        Launcher host = TestHost.get();
        assertTrue(SoulHookHandler.start(caster(host), host.player, false));
        // Trace: after HOOK_TICKS - 1 ticks the lock still holds, and the single further tick
        // below ends it, so the hook lasts exactly HOOK_TICKS ticks.
        host.tick(SoulHookHandler.HOOK_TICKS - 1);
        assertTrue(SoulHookHandler.isActionLocked(host.player));
        host.tick(1);
        assertFalse(SoulHookHandler.isActionLocked(host.player));
    }

    @Test
    void theHookHandsBackTheFlyingSpeedOnlyIfNoOneChangedItSince() {
        Launcher host = TestHost.get();
        host.player.m_150110_().m_35943_(0.04F);
        // First round: the value set to 0.04F reads 0.02F while hooked and comes back as 0.04F on
        // clear, because nothing touched it in between.
        SoulHookHandler.start(caster(host), host.player, false);
        assertEquals(0.02F, host.player.m_150110_().m_35942_());
        SoulHookHandler.clearEntityRuntime(host.player);
        assertEquals(0.04F, host.player.m_150110_().m_35942_());

        SoulHookHandler.start(caster, host.player, false);
        // Second round: the value is changed to 0.09F while the hook holds it, so clearing must
        // leave 0.09F rather than write back the remembered 0.04F.
        host.player.m_150110_().m_35943_(0.09F);
        SoulHookHandler.clearEntityRuntime(host.player);
        assertEquals(0.09F, host.player.m_150110_().m_35942_());
    }

    @Test
    void theReelingInIsMarkedForTheHookedPlayersClient() {
        Launcher host = TestHost.get();
        SoulHookHandler.start(caster(host), host.player, false);
        // Cleared first so the assertion sees only what the next tick's pull sets.
        host.player.f_19864_ = false;
        host.tick(1);
        assertTrue(host.player.f_19864_, "the pull is marked, so the client-moved player is drawn in");
    }

    @Test
    void theTargetIsFreedWhenItsCasterIsGone() {
        Launcher host = TestHost.get();
        SoulHookHandler.start(caster(host), host.player, false);
        // No tick follows the removal, so hasActiveTarget itself has to notice that the caster is
        // gone.
        caster.m_146870_();
        assertFalse(SoulHookHandler.hasActiveTarget(host.player));
    }

    @Test
    void theCastHooksTheSoulUnderTheCrosshairAndNothingElse() {
        Launcher host = TestHost.get();
        host.player.m_6034_(300.0D, 64.0D, 300.0D);
        host.player.m_146922_(0.0F);
        host.player.m_146926_(0.0F);
        Mob living = caster(host);
        living.m_6034_(300.0D, 64.0D, 304.0D);
        // A living mob at the spot ahead gives no target. It is then removed, so the soul placed
        // at the same coordinates is the only candidate.
        assertFalse(SoulHookHandler.hasTarget(host.player));
        living.m_146870_();
        ServerPlayer soul = new ServerPlayer(host.server, host.level,
                new GameProfile(UUID.nameUUIDFromBytes("HookedSoul".getBytes()), "HookedSoul"));
        host.level.m_7967_(soul);
        soul.m_6034_(300.0D, 64.0D, 304.0D);
        CultivationCapability.get(soul).orElseThrow().setSoulState(true);
        try {
            assertTrue(SoulHookHandler.hasTarget(host.player));
            assertTrue(SoulHookHandler.cast(host.player));
            assertTrue(SoulHookHandler.isActionLocked(soul));
        } finally {
            SoulHookHandler.clearEntityRuntime(soul);
            soul.m_146870_();
        }
    }
}
