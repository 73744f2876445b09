/*
 * Helpers that drive and check Nine Heavens Thunder Prison game tests. They prepare a level free
 * of earlier fixtures, cast through the production packet path, tick a domain by hand, measure one
 * strike's damage, compare strike state and tear entities down. Tests call prepare first, build
 * entities with NineHeavensThunderPrisonGameTestFixtures and pass what they created to cleanup at
 * the end. castPlayer tags its domain with the same fixture tag, so a later purge finds it too.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.NineHeavensThunderPrisonEntity;
import com.teldavo.cultivation.entity.NineHeavensThunderStrikeEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.DharmaBodyManifestationHandler;
import com.teldavo.cultivation.event.NineHeavensThunderPrisonHandler;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.event.SpiritLockHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.network.CastSpellPacket;

import java.util.Objects;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.util.FakePlayer;

final class NineHeavensThunderPrisonGameTestSupport {
    /**
     * Tolerance used by assertExactImpact. An expected 12.0 passes for any measured loss from
     * 11.95 to 12.05.
     */
    private static final float DAMAGE_EPSILON = 0.05F;

    private NineHeavensThunderPrisonGameTestSupport() {
    }

    static ServerLevel prepare(GameTestHelper helper) {
        // Purges entities tagged by earlier runs before returning the level, so leftover domains
        // or strikes cannot act inside a new test.
        GameTestEntityIsolationHooks.purgeFixture(helper);
        return helper.m_177100_();
    }

    static NineHeavensThunderPrisonEntity castPlayer(
            GameTestHelper helper,
            ServerPlayer caster) {
        // Uses the same entry point as a real cast. A false result fails the test before the
        // domain lookup runs.
        helper.m_246336_(
                CastSpellPacket.tryExecuteActiveSpell(caster, Spell.NINE_HEAVENS_THUNDER_PRISON),
                "Production player cast transaction must commit");
        NineHeavensThunderPrisonEntity domain =
                NineHeavensThunderPrisonHandler.activeDomain(caster);
        helper.m_246336_(domain != null, "Committed cast must expose its active domain");
        // The production path does not tag the domain, so it is tagged here to come under the same
        // purge and cleanup as built fixtures.
        GameTestEntityIsolationHooks.markFixture(
                helper,
                domain,
                NineHeavensThunderPrisonGameTestFixtures.FIXTURE_TAG);
        return domain;
    }

    /**
     * Calls the handler's domain tick directly, ticks times, apart from the level's own ticking.
     * Zero or negative ticks do nothing, and a domain whose level is not a ServerLevel is skipped
     * without error.
     */
    static void process(NineHeavensThunderPrisonEntity domain, int ticks) {
        if (!(domain.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        for (int tick = 0; tick < ticks; tick++) {
            NineHeavensThunderPrisonHandler.processDomainTick(level, domain);
        }
    }

    static void assertExactImpact(
            GameTestHelper helper,
            NineHeavensThunderStrikeEntity strike,
            LivingEntity target,
            float expectedDamage) {
        float before = target.m_21223_();
        // Active age is set to 9 so that exactly one tick brings it to 10; the health difference
        // across that tick is the measured damage.
        strike.setActiveAgeForGameTest(9);
        strike.m_8119_();
        float actual = before - target.m_21223_();
        // All four facts must hold together: resolved, age 10, exactly one hit, and damage within
        // DAMAGE_EPSILON.
        helper.m_246336_(
                strike.resolved()
                        && strike.activeAge() == 10
                        && strike.hitCount() == 1
                        && Math.abs(actual - expectedDamage) <= DAMAGE_EPSILON,
                "A stationary target must take exactly " + expectedDamage
                        + " after ten warning ticks, actual=" + actual);
    }

    /**
     * Tears entities down in argument order and skips null entries. Strikes are only removed.
     * Entities that are neither domains nor strikes have their time-stasis, dharma body, spirit
     * lock and shield state cleared, and NPCs are removed from sect records.
     */
    static void cleanup(ServerLevel level, Entity... entities) {
        for (Entity entity : entities) {
            if (entity == null) {
                continue;
            }
            if (entity instanceof NineHeavensThunderPrisonEntity domain) {
                // Strikes registered to the domain are removed before the domain is finished and
                // discarded.
                for (NineHeavensThunderStrikeEntity strike
                        : NineHeavensThunderPrisonHandler.strikesForDomainForGameTest(
                                level,
                                domain.m_20148_())) {
                    strike.m_146870_();
                }
                // Only a domain still in its active phase goes through finish with TEST_CLEANUP; a
                // domain past that phase is just discarded.
                if (domain.isActivePhase()) {
                    NineHeavensThunderPrisonHandler.finish(
                            domain,
                            NineHeavensThunderPrisonEntity.ReleaseReason.TEST_CLEANUP);
                }
                domain.discardImmediately();
                continue;
            }
            if (entity instanceof NineHeavensThunderStrikeEntity strike) {
                strike.m_146870_();
                continue;
            }

            TimeStasisHandler.clearEntityRuntime(entity);
            if (entity instanceof LivingEntity living) {
                DharmaBodyManifestationHandler.clearForGameTest(living);
                SpiritLockHandler.clearEntityLock(living);
                PersonalSpiritShieldHandler.clearShieldForTest(living);
            }
            if (entity instanceof WanderingCultivatorEntity npc) {
                SectSavedData.get(level).removeNpcMember(npc);
            }
            // Fake players are quarantined through the isolation hooks rather than discarded;
            // other entities are discarded unless the removal check already reports them gone.
            if (entity instanceof FakePlayer fakePlayer) {
                GameTestEntityIsolationHooks.quarantineFakePlayer(level, fakePlayer);
            } else if (!entity.m_213877_()) {
                entity.m_146870_();
            }
        }
    }

    /**
     * Returns false for a null actual. UUIDs use Objects.equals, so two null owners still match.
     * Locked positions match when their squared distance is under 1.0E-12, which means closer than
     * 1.0E-6 blocks. Damage and the other scalar values must be exactly equal.
     */
    static boolean sameStrikeFacts(
            NineHeavensThunderStrikeEntity expected,
            NineHeavensThunderStrikeEntity actual) {
        return actual != null
                && Objects.equals(expected.ownerUuid(), actual.ownerUuid())
                && Objects.equals(expected.domainUuid(), actual.domainUuid())
                && Objects.equals(expected.targetUuid(), actual.targetUuid())
                && expected.lockedPosition().m_82557_(actual.lockedPosition()) < 1.0E-12D
                && expected.attemptedDamage() == actual.attemptedDamage()
                && expected.visualSeed() == actual.visualSeed()
                && expected.threatTier() == actual.threatTier()
                && expected.sequence() == actual.sequence()
                && expected.activeAge() == actual.activeAge()
                && expected.resolved() == actual.resolved()
                && expected.hitCount() == actual.hitCount();
    }
}
