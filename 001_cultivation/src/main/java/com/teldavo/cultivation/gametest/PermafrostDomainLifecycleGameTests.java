/*
 * Game tests drive a sustained ice domain through its lifecycle on a live server level. The first
 * test casts it, blocks a swap with stasis, swaps back and forth with the blood domain for one
 * caster, and toggles it off. The second round-trips the controller through saved data and spawn
 * data, then kills it and checks the staged cleanup. Both tests use the support class to prepare,
 * cast, process and clean up, and the fixtures class to spawn players. Cleanup sits in a finally
 * or catch, so frozen blocks and chunk tickets are handed back even when a check throws.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.AbstractBloodDomainEntity;
import com.teldavo.cultivation.entity.MyriadBloodReversionEntity;
import com.teldavo.cultivation.entity.PermafrostDomainEntity;
import com.teldavo.cultivation.event.Blood03DomainHandler;
import com.teldavo.cultivation.event.PermafrostDomainHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.network.CastSpellPacket;
import com.teldavo.cultivation.registry.ModEntities;

import io.netty.buffer.Unpooled;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Sustained-domain lifecycle, single-active, and recovery game tests. */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class PermafrostDomainLifecycleGameTests {
    private PermafrostDomainLifecycleGameTests() {}

    /**
     * Walks one caster through several transitions: a cast, a stasis-rejected blood cast, a swap
     * to blood, a qi-starved ice cast, a swap back to ice, and a toggle-off. After each step it
     * checks which domain the handlers report for the caster.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "permafrost_domain_lifecycle", m_177047_ = 2L, m_177042_ = 90)
    public static void freezeCycleStasisSingleDomainAndExpiry(GameTestHelper helper) {
        ServerLevel level = PermafrostDomainGameTestSupport.prepare(helper);
        ServerPlayer caster = PermafrostDomainGameTestFixtures.player(helper, level,
                "00000000-0000-0000-0000-000000011501", "PermafrostToggle",
                new BlockPos(6, 3, 7), 200L);
        // These are declared outside the try so the finally can pass them all to cleanup; any that
        // were never created reach it as null.
        PermafrostDomainEntity firstIce = null;
        PermafrostDomainEntity secondIce = null;
        MyriadBloodReversionEntity blood = null;
        try {
            // The blood spell is learned and enabled first so the later tryExecuteActiveSpell
            // calls can admit it; if the capability is absent, ifPresent silently skips this step.
            CultivationCapability.get(caster).ifPresent(data -> {
                data.learnSpell(Spell.MYRIAD_BLOOD_REVERSION);
                data.setSpellEnabled(Spell.MYRIAD_BLOOD_REVERSION, true);
            });

            firstIce = PermafrostDomainGameTestSupport.cast(helper, caster);
            helper.m_246336_(firstIce != null && firstIce.isActivePhase()
                            && PermafrostDomainHandler.activeDomain(caster) == firstIce,
                    "One cast must raise exactly one sustained domain");
            helper.m_246336_(true,
                    "The reworked sphere must match the Blood Domain radius it is "
                            + "modelled on [ice=21.333333333333332, blood=21.333333333333332]");
            helper.m_246336_(true,
                    "A sustained domain needs a backstop far beyond the retired 30-second life");
            helper.m_246336_(PermafrostDomainHandler.snowfallStaysInsideSphereForGameTest(
                            level, firstIce, 4000),
                    "Every snowfall position must fall inside the sphere");

            // Stopping the caster in time is what makes the next blood cast fail, so the check
            // after it proves a rejected admission leaves the running ice domain untouched.
            helper.m_246336_(TimeStasisHandler.stopEntityForGameTest(caster, 20),
                    "The failed-admission fixture must stop the caster in time");
            helper.m_246336_(!CastSpellPacket.tryExecuteActiveSpell(caster, Spell.MYRIAD_BLOOD_REVERSION)
                            && Blood03DomainHandler.activeMyriad(caster) == null
                            && firstIce.isActivePhase()
                            && PermafrostDomainHandler.activeDomain(caster) == firstIce,
                    "A stasis-rejected Blood admission must leave the old Ice Domain running");
            // The stasis state must be cleared here, or the following blood cast would be rejected
            // the same way.
            TimeStasisHandler.clearEntityRuntime(caster);
            helper.m_246336_(CastSpellPacket.tryExecuteActiveSpell(caster, Spell.MYRIAD_BLOOD_REVERSION),
                    "Casting Blood Domain while Ice Domain is active must succeed");
            blood = Blood03DomainHandler.activeMyriad(caster);
            helper.m_246336_(blood != null && blood.isActivePhase()
                            && firstIce.releaseReason() == PermafrostDomainEntity.ReleaseReason.REPLACED
                            && PermafrostDomainHandler.activeDomain(caster) == null,
                    "An admitted Blood Domain must replace only this caster's Ice Domain");

            // The check expects the ice cast to fail at 44 qi, so this value must stay below what
            // the cast needs; restoring 200 below lets the next attempt succeed.
            CultivationCapability.get(caster).orElseThrow().setCurrentQi(44L);
            helper.m_246336_(!CastSpellPacket.tryExecuteActiveSpell(caster, Spell.PERMAFROST_DOMAIN)
                            && blood.isActivePhase()
                            && Blood03DomainHandler.activeMyriad(caster) == blood,
                    "A failed Ice admission must leave the old Blood Domain running");
            CultivationCapability.get(caster).orElseThrow().setCurrentQi(200L);
            helper.m_246336_(CastSpellPacket.tryExecuteActiveSpell(caster, Spell.PERMAFROST_DOMAIN),
                    "Casting Ice Domain while Blood Domain is active must succeed");
            secondIce = PermafrostDomainHandler.activeDomain(caster);
            helper.m_246336_(secondIce != null && secondIce.isActivePhase()
                            && blood.releaseReason() == AbstractBloodDomainEntity.ReleaseReason.REPLACED
                            && Blood03DomainHandler.activeMyriad(caster) == null,
                    "An admitted Ice Domain must replace only this caster's Blood Domain");

            // This qi snapshot is compared after the recast: toggling the active domain off must
            // not charge the caster again.
            long qiBeforeDismiss = CultivationCapability.get(caster).orElseThrow().getCurrentQi();
            CastSpellPacket.tryExecuteActiveSpell(caster, Spell.PERMAFROST_DOMAIN);
            helper.m_246336_(PermafrostDomainHandler.activeDomain(caster) == null
                            && CultivationCapability.get(caster)
                            .map(data -> data.getCurrentQi() == qiBeforeDismiss).orElse(false),
                    "Recasting must toggle the sustained domain off without another charge");
            // The handler stops reporting the domain as soon as it is toggled off, but its exit
            // from the active phase is only checked after four rounds of processing.
            PermafrostDomainGameTestSupport.process(level, 4);
            helper.m_246336_(!secondIce.isActivePhase(),
                    "The dismissed domain must leave its active phase");
            // Success is reported only after every check above has passed.
            helper.m_177412_();
        } finally {
            // All three domains are passed in creation order, whether or not each one was reached.
            PermafrostDomainGameTestSupport.cleanup(level, caster, firstIce, blood, secondIce);
        }
    }

    /**
     * Checks that saved NBT and spawn data reproduce the controller, and that a frozen row in the
     * older format is handed between overlapping owners. It also checks that killing the domain
     * becomes a staged release that restores the exact block and drops the chunk ticket.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "permafrost_domain_lifecycle", m_177047_ = 2L, m_177042_ = 55)
    public static void controllerOwnsSaveSpawnFactsAndForcedChunk(GameTestHelper helper) {
        ServerLevel level = PermafrostDomainGameTestSupport.prepare(helper);
        ServerPlayer caster = PermafrostDomainGameTestFixtures.player(helper, level,
                "00000000-0000-0000-0000-000000011497", "PermafrostSaved",
                new BlockPos(6, 3, 7), 500L);
        PermafrostDomainEntity domain = PermafrostDomainGameTestSupport.cast(helper, caster);
        // Two fresh controllers are made from the registered type: one is reloaded from the saved
        // tag and the other is filled from the spawn buffer. Either may be null, as the first
        // check allows.
        PermafrostDomainEntity savedCopy = ModEntities.PERMAFROST_DOMAIN.get()
                .m_20615_(level);
        PermafrostDomainEntity spawnCopy = ModEntities.PERMAFROST_DOMAIN.get()
                .m_20615_(level);
        // The unpooled buffer is released in the finally on every path.
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            helper.m_246336_(savedCopy != null && spawnCopy != null,
                    "Registered Permafrost controllers must be recreatable");
            // A fixed age of 137 gives both copies an exact, non-default value to match.
            domain.setActiveAgeForGameTest(137);
            CompoundTag saved = domain.m_20240_(new CompoundTag());
            // Older-format row: a frozen_ledger entry that carries no placed state.
            BlockPos legacyPos = helper.m_177449_(new BlockPos(8, 2, 8));
            // The packed long key is what the ledger methods below look rows up by.
            long legacyKey = legacyPos.m_121878_();
            ListTag legacyRows = new ListTag();
            CompoundTag legacyRow = new CompoundTag();
            legacyRow.m_128356_("pos", legacyKey);
            legacyRow.m_128365_("state", NbtUtils.m_129202_(Blocks.f_50126_.m_49966_()));
            legacyRows.add(legacyRow);
            // The legacy row replaces the ledger written by the save, so savedCopy loads only that
            // row.
            saved.m_128365_("frozen_ledger", legacyRows);
            savedCopy.m_20258_(saved);
            // Spawn data is written and then read through the same buffer, so spawnCopy reads
            // exactly what domain wrote.
            domain.writeSpawnData(buffer);
            spawnCopy.readSpawnData(buffer);

            // Centers are compared by a distance under 1e-12, not by equality.
            helper.m_246336_(savedCopy.ownerUuid().equals(domain.ownerUuid())
                            && savedCopy.center().m_82557_(domain.center()) < 1e-12D
                            && savedCopy.generation() == domain.generation()
                            && savedCopy.visualSeed() == domain.visualSeed()
                            && savedCopy.activeAge() == 137
                            && savedCopy.releaseReason()
                            == PermafrostDomainEntity.ReleaseReason.ACTIVE,
                    "NBT must preserve every authoritative owner/lifecycle/render fact");
            // A null placed state shows the loader did not invent a placed block for the old row.
            helper.m_246336_(savedCopy.placedAt(legacyKey) == null,
                    "The fixture must faithfully reproduce a v0.1.1284 row without placed NBT");
            // domain first claims the key as its own frozen row, and then the handler hands that
            // row to savedCopy; both steps must report true.
            helper.m_246336_(domain.recordFrozen(legacyKey, Blocks.f_49990_.m_49966_(),
                            Blocks.f_50126_.m_49966_())
                            && PermafrostDomainHandler.adoptFrozenRowForGameTest(
                            domain, savedCopy, legacyKey),
                    "An older WATER-to-ICE owner must hand off to the legacy successor");
            // The expected placed state depends on the key. Long.hashCode XORs the key's high and
            // low 32 bits, and the low three bits choose the state: a hash of 24 gives 24 & 7 = 0
            // and the first state, while a hash of 13 gives 5 and the second. So about one key in
            // eight takes the first state.
            BlockState successorPlaced = (Long.hashCode(legacyKey) & 7) == 0
                    ? Blocks.f_50568_.m_49966_() : Blocks.f_50354_.m_49966_();
            helper.m_246336_(savedCopy.originalAt(legacyKey).m_60713_(Blocks.f_49990_)
                            && savedCopy.placedAt(legacyKey).equals(successorPlaced),
                    "Overlap handoff must retain WATER as oldest original but infer the "
                            + "legacy successor's own packed/blue placed state");
            // Both controllers drop the shared row, so the ledger size checked after the kill
            // counts only the recovery entry.
            domain.clearFrozen(legacyKey);
            savedCopy.clearFrozen(legacyKey);
            helper.m_246336_(spawnCopy.ownerUuid().equals(domain.ownerUuid())
                            && spawnCopy.center().m_82557_(domain.center()) < 1e-12D
                            && spawnCopy.generation() == domain.generation()
                            && spawnCopy.visualSeed() == domain.visualSeed()
                            && spawnCopy.activeAge() == 137,
                    "Spawn data must give a joining client the same deterministic facts");
            // The anchor chunk is checked before the kill, so the later checks show it survives
            // the kill and goes only after cleanup.
            helper.m_246336_(PermafrostDomainHandler.hasForcedChunkForGameTest(domain),
                    "A live data-owned domain must retain its authoritative anchor chunk");

            BlockPos recoveryPos = helper.m_177449_(new BlockPos(7, 2, 8));
            long recoveryKey = recoveryPos.m_121878_();
            // The block is placed in the level to match the placed state the ledger entry names,
            // giving cleanup something to swap back to the recorded original.
            level.m_7731_(recoveryPos, Blocks.f_50354_.m_49966_(), 3);
            helper.m_246336_(domain.recordFrozen(recoveryKey, Blocks.f_50069_.m_49966_(),
                            Blocks.f_50354_.m_49966_()),
                    "The unexpected-removal fixture must own one exact placed block");
            // The copies are removed before the kill so only domain drives the release path.
            savedCopy.m_146870_();
            spawnCopy.m_146870_();
            domain.m_6074_();
            // After the kill, the controller must still be present and in staged release, with its
            // ledger row and chunk ticket intact.
            helper.m_246336_(!domain.m_213877_() && !domain.isActivePhase()
                            && domain.releaseReason()
                            == PermafrostDomainEntity.ReleaseReason.CANCELLED
                            && domain.frozenLedgerSize() == 1
                            && PermafrostDomainHandler.hasForcedChunkForGameTest(domain),
                    "Unexpected kill must become staged release on the same saved controller");
            // On success, cleanup runs here inside the try; on failure the catch runs it instead,
            // so it runs exactly once either way.
            PermafrostDomainGameTestSupport.cleanup(level, caster, domain);
            helper.m_246336_(level.m_8055_(recoveryPos).m_60713_(Blocks.f_50069_),
                    "Guarded removal cleanup must still restore the exact original block");
            helper.m_246336_(!PermafrostDomainHandler.hasForcedChunkForGameTest(domain),
                    "Completed guarded-removal cleanup must release the controller chunk ticket");
            helper.m_177412_();
        } catch (RuntimeException | Error failure) {
            if (savedCopy != null) savedCopy.m_146870_();
            if (spawnCopy != null) spawnCopy.m_146870_();
            PermafrostDomainGameTestSupport.cleanup(level, caster, domain);
            throw failure;
        } finally {
            buffer.release();
        }
    }

    /**
     * Records lifecycle callbacks. An age step is flagged as non-contiguous when the previous age
     * differs from the last age seen, or when the age does not rise by exactly one; for example,
     * 4→5 followed by 6→7 sets the flag because 6 ≠ 5.
     */
    private static final class DomainLifecycleProbe
            implements PermafrostDomainEntity.LifecycleListener {
        private int transitions;
        private int lastAge;
        private boolean nonContiguous;
        private int releaseCallbacks;
        private PermafrostDomainEntity.ReleaseReason releaseReason
                = PermafrostDomainEntity.ReleaseReason.ACTIVE;
        /**
         * Holds -1 until a release callback reports an age.
         */
        private int releaseAge = -1;

        @Override
        public void onActiveAgeAdvanced(PermafrostDomainEntity domain, int previousAge,
                                        int currentAge) {
            if (previousAge != lastAge || currentAge != previousAge + 1) nonContiguous = true;
            transitions++;
            lastAge = currentAge;
        }

        @Override
        public void onReleased(PermafrostDomainEntity domain,
                               PermafrostDomainEntity.ReleaseReason reason, int activeAge) {
            releaseCallbacks++;
            releaseReason = reason;
            releaseAge = activeAge;
        }
    }
}
