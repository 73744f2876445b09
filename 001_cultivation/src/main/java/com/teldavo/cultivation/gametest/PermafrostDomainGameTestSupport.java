package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.PermafrostDomainEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.Blood03DomainHandler;
import com.teldavo.cultivation.event.IceShellRestraintHandler;
import com.teldavo.cultivation.event.PermafrostDomainHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.util.FakePlayer;

import org.jetbrains.annotations.Nullable;

/** Casting, settlement, and cleanup helpers for Ice Domain GameTests. */
final class PermafrostDomainGameTestSupport {
    private PermafrostDomainGameTestSupport() {
    }

    static ServerLevel prepare(final GameTestHelper helper) {
        PermafrostDomainHandler.clearForGameTest(helper.m_177100_());
        Blood03DomainHandler.clearForGameTest(helper.m_177100_());
        GameTestEntityIsolationHooks.purgeFixture(helper);
        return helper.m_177100_();
    }

    /**
     * The resulting domain is marked as a fixture, so a later purge also finds it.
     */
    static PermafrostDomainEntity cast(final GameTestHelper helper, final ServerPlayer caster) {
        final PermafrostDomainHandler.CastResult result =
                PermafrostDomainHandler.castPlayer(caster);
        helper.m_246336_(result.success() && result.domain() != null,
                "Permafrost production handler cast must commit");
        GameTestEntityIsolationHooks.markFixture(helper, result.domain(),
                PermafrostDomainGameTestFixtures.FIXTURE_TAG);
        return result.domain();
    }

    /**
     * Runs only the target-settlement pass, not domain ticks; zero ticks does nothing.
     */
    static void process(final ServerLevel level, final int ticks) {
        for (int i = 0; i < ticks; i++) {
            PermafrostDomainHandler.processTargetStates(level);
        }
    }

    /**
     * The caster may be null. Null entries in entities fall through every instanceof check and
     * skip the discard.
     */
    static void cleanup(final ServerLevel level, @Nullable final ServerPlayer caster,
                        final Entity... entities) {
        // The other domain handler's level state is cleared on every call, even when no caster is
        // given.
        Blood03DomainHandler.clearForGameTest(level);
        if (caster != null) {
            PermafrostDomainHandler.clearOwnerForGameTest(caster);
            TimeStasisHandler.clearEntityRuntime(caster);
        }
        for (final Entity entity : entities) {
            // Frozen targets are thawed before this same domain entity is discarded further down
            // the loop.
            if (entity instanceof PermafrostDomainEntity domain) {
                PermafrostDomainHandler.thawAllFrozen(level, domain);
            }
            if (entity instanceof LivingEntity living) {
                PermafrostDomainHandler.clearTargetForGameTest(living);
                IceShellRestraintHandler.clearPermafrostForTarget(living);
                TimeStasisHandler.clearEntityRuntime(living);
            }
            if (entity instanceof WanderingCultivatorEntity npc) {
                SectSavedData.get(level).removeNpcMember(npc);
            }
            // FakePlayers go through isolation removal. Other entities are discarded only if not
            // already removed.
            if (entity instanceof final FakePlayer fakePlayer) {
                GameTestEntityIsolationHooks.removeRegisteredOrQuarantineFakePlayer(level, fakePlayer);
            } else if (entity != null && !entity.m_213877_()) {
                entity.m_146870_();
            }
        }
        // The caster is quarantined last, after every listed entity has been handled.
        if (caster != null) {
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, caster);
        }
    }
}
