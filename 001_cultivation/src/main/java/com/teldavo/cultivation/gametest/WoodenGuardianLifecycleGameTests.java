/*
 * Four game tests check the Wooden Guardian summon lifecycle: time stasis and thaw leading to an
 * exact expiry, an NBT unload and reload round trip, rejection of a reloaded guardian after its
 * owner dies and a same-UUID replacement appears, and retirement of an unloaded predecessor by a
 * newer generation. Each test prepares the level and spawns its owner, guardian and helpers
 * through the shared support and fixture classes, then builds one cleanup Runnable. A per-tick
 * predicate goes to WoodenGuardianGameTestSupport.runUntil together with a finished flag. Each
 * test wraps that run in a catch block that runs cleanup only while finished is still false and
 * then rethrows. All cross-tick state lives in single-element arrays.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.WoodenGuardianEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.entity.summon.SummonOwnerLifecycleData;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.event.WoodenGuardianHandler;
import com.teldavo.cultivation.registry.ModEntities;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Reload, owner death with same-UUID replacement, stasis, and generation retirement proofs. */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class WoodenGuardianLifecycleGameTests {
    /**
     * The class holds only static test methods and is never instantiated.
     */
    private WoodenGuardianLifecycleGameTests() {
    }

    /**
     * Stops a guardian's time at age 19 and checks that age, position, guard mode and attack
     * sequence stay fixed while it is stopped. It then checks that the thawed guardian counts on
     * without gaps to a single expiry at age 1800 and that the owner gets a cooldown.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "woodenGuardianLifecycleBatch", m_177047_ = 2L, m_177042_ = 1920)
    public static void timeStasisFreezesAiAndAgeThenThawExpiresExactlyAtEighteenHundred(GameTestHelper helper) {
        ServerLevel level = WoodenGuardianGameTestSupport.prepare(helper);
        Zombie owner = WoodenGuardianGameTestFixtures.spawnHusk(helper, level, new BlockPos(8, 3, 8),
                "Wood Guardian stasis owner", 40.0D);
        owner.m_21530_();
        owner.m_20331_(true);
        WoodenGuardianEntity guardian = WoodenGuardianGameTestFixtures.directGuardian(
                helper, level, owner, new BlockPos(3, 3, 8), 1L, 0x11480001);
        guardian.m_20331_(true);
        // The probe starts from the guardian's current age and observes it every tick. The final
        // check needs its nonContiguous flag to be false and its lastAge to be 1800, so every age
        // step through expiry must be seen.
        WoodenGuardianGameTestSupport.AgeProbe probe =
                new WoodenGuardianGameTestSupport.AgeProbe(guardian.activeAge());
        // Locals captured by the lambda must be effectively final, so single-element arrays carry
        // the mutable state from one tick to the next.
        boolean[] stopRequested = {false};
        boolean[] stopSucceeded = {false};
        int[] stoppedObservations = {0};
        Vec3[] stoppedPosition = {null};
        String[] stoppedMode = {null};
        int[] stoppedAttackSequence = {-1};
        boolean[] thawedNoAi = {false};
        boolean[] finished = {false};
        // Stasis runtime is cleared before the shared cleanup removes the guardian and owner. The
        // same Runnable goes to runUntil and to the catch block below.
        Runnable cleanup = () -> {
            TimeStasisHandler.clearEntityRuntime(guardian);
            WoodenGuardianGameTestSupport.cleanup(helper, level, guardian, owner);
        };
        try {
            // The predicate returns false to keep waiting and true only after the final assertions
            // pass. The 1915 budget has to cover 1800 ticks of active age plus the ticks spent
            // stopped.
            WoodenGuardianGameTestSupport.runUntil(helper, finished, cleanup, 1915, () -> {
                probe.observe(guardian);
                // This branch runs once, on the first tick the guardian reaches age 19. It
                // captures position, mode and attack sequence before requesting the stop with
                // argument 12. Returning false here means the stopped-state checks start on a
                // later tick.
                if (!stopRequested[0] && guardian.activeAge() == 19) {
                    stopRequested[0] = true;
                    stoppedPosition[0] = guardian.m_20182_();
                    stoppedMode[0] = WoodenGuardianGameTestSupport.modeName(guardian);
                    stoppedAttackSequence[0] = guardian.attackSequence();
                    stopSucceeded[0] = TimeStasisHandler.stopEntityForGameTest(guardian, 12);
                    return false;
                }
                // Each tick spent stopped must show age 19, a position within 1.0E-8 of the
                // captured one, the same mode and the same attack sequence. stoppedObservations
                // counts these ticks, and the final check needs at least 2, so the stasis must
                // last beyond a single tick.
                if (TimeStasisHandler.isEntityStopped(guardian)) {
                    stoppedObservations[0]++;
                    helper.m_246336_(stopSucceeded[0]
                                    && guardian.activeAge() == 19
                                    && guardian.m_20182_().m_82557_(stoppedPosition[0]) < 1.0E-8D
                                    && WoodenGuardianGameTestSupport.modeName(guardian).equals(stoppedMode[0])
                                    && guardian.attackSequence() == stoppedAttackSequence[0],
                            "Stopped time must freeze active age, navigation, guard mode, and attacks");
                    return false;
                }
                // This assertion runs on every active tick after a successful stop once age passes
                // 19, not only the first one. Each of those ticks must show stasis cleared and the
                // temporary NoAI state gone.
                if (stopSucceeded[0]
                        && WoodenGuardianGameTestSupport.isActive(guardian)
                        && guardian.activeAge() > 19) {
                    helper.m_246336_(!TimeStasisHandler.isEntityStopped(guardian) && !guardian.m_21525_(),
                            "The first thawed controller tick must clear stasis and temporary NoAI");
                    thawedNoAi[0] = true;
                }
                // Waiting continues until the guardian leaves the active state. Only then is the
                // expiry checked.
                if (WoodenGuardianGameTestSupport.isActive(guardian)) {
                    return false;
                }
                // The owner's cooldown is read after settlement.
                int cooldown = WoodenGuardianHandler.cooldownRemainingTicks(owner);
                // Expiry must land exactly at age 1800 with release age at most 1 and reason
                // EXPIRED. The cooldown range accepts either 400 or 399. The message lists every
                // flag so a failure shows which condition broke.
                helper.m_246336_(stopRequested[0]
                                && stopSucceeded[0]
                                && stoppedObservations[0] >= 2
                                && thawedNoAi[0]
                                && !probe.nonContiguous
                                && probe.lastAge == 1800
                                && guardian.activeAge() == 1800
                                && guardian.releaseAge() <= 1
                                && guardian.releaseReason().name().equals("EXPIRED")
                                && cooldown >= 399
                                && cooldown <= 400,
                        "Thaw must resume contiguously and settle one exact age-1800 expiry with cooldown; stopRequested="
                                + stopRequested[0] + ", stopSucceeded=" + stopSucceeded[0]
                                + ", stoppedObservations=" + stoppedObservations[0]
                                + ", thawedStasisAndNoAiCleared=" + thawedNoAi[0]
                                + ", nonContiguous=" + probe.nonContiguous
                                + ", probeAge=" + probe.lastAge
                                + ", guardianAge=" + guardian.activeAge()
                                + ", releaseAge=" + guardian.releaseAge()
                                + ", releaseReason=" + guardian.releaseReason()
                                + ", cooldown=" + cooldown);
                return true;
            });
        } catch (RuntimeException | Error failure) {
            // Cleanup is skipped when finished is already set, and the failure is always rethrown
            // so the test still fails.
            if (!finished[0]) cleanup.run();
            throw failure;
        }
    }

    /**
     * Saves a guardian with live combat state to NBT and removes it as unloaded. It rebuilds the
     * guardian from the snapshot and checks that every field survives. It then checks that the
     * first tick after reload advances the guardian's clock and cooldown by exactly one.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "woodenGuardianLifecycleBatch", m_177047_ = 2L, m_177042_ = 145)
    public static void unloadedNbtRoundTripPreservesOwnerHealthAgeAndRemainingLifetime(GameTestHelper helper) {
        ServerLevel level = WoodenGuardianGameTestSupport.prepare(helper);
        WanderingCultivatorEntity owner = WoodenGuardianGameTestFixtures.createNpc(
                helper, level, new BlockPos(8, 3, 8), "Wood Guardian NBT owner",
                80L, Spell.WOODEN_GUARDIAN);
        // The seed 0x1148BEEF is compared against visualSeed on the restored entity.
        WoodenGuardianEntity original = WoodenGuardianGameTestFixtures.directGuardian(
                helper, level, owner, new BlockPos(10, 3, 8), 7L, 0x1148BEEF);
        Zombie threat = WoodenGuardianGameTestFixtures.spawnHusk(
                helper, level, new BlockPos(11, 3, 8), "Wood Guardian serialized threat", 100.0D);
        original.m_21153_(47.0F);
        WoodenGuardianEntity[] restoredRef = {null};
        boolean[] roundTripDone = {false};
        int[] savedAge = {-1};
        int[] savedRemaining = {-1};
        int[] savedAttackSequence = {-1};
        int[] savedHitSequence = {-1};
        int[] savedAttackCooldown = {-1};
        long[] savedGeneration = {-1L};
        float[] savedDamage = {-1.0F};
        boolean[] finished = {false};
        Runnable cleanup = () -> WoodenGuardianGameTestSupport.cleanup(
                helper, level, restoredRef[0], original, threat, owner);
        try {
            WoodenGuardianGameTestSupport.runUntil(helper, finished, cleanup, 140, () -> {
                if (!roundTripDone[0]) {
                    // Waiting until age 20 lets the guardian tick before combat state is created
                    // and saved.
                    if (original.activeAge() < 20) return false;
                    // The 1.0 hit from the threat must produce a non-zero hit sequence and a
                    // remembered threat. The whip must then produce a non-zero attack sequence and
                    // cooldown, so the round trip is tested on values that differ from defaults.
                    helper.m_246336_(original.m_6469_(
                                    level.m_269111_().m_269333_(threat), 1.0F),
                            "The pre-save hostile hit must create a non-zero hit sequence and threat");
                    helper.m_246336_(original.tryWhip(level, threat),
                            "The pre-save whip must create a non-zero attack sequence and cooldown");
                    // Health is set back to 47 after the hit so the restored health has a fixed
                    // expected value, checked within 0.01.
                    original.m_21153_(47.0F);
                    // The snapshot and the recorded expectations are taken in the same tick, so
                    // they describe the same state.
                    CompoundTag snapshot = original.m_20240_(new CompoundTag());
                    savedAge[0] = original.activeAge();
                    // Remaining lifetime is 1800 minus age. For example, saving at age 20 gives
                    // 1780.
                    savedRemaining[0] = 1800 - savedAge[0];
                    savedAttackSequence[0] = original.attackSequence();
                    savedHitSequence[0] = original.hitSequence();
                    savedAttackCooldown[0] = original.attackCooldown();
                    savedGeneration[0] = original.generation();
                    savedDamage[0] = original.attemptedDamage();
                    helper.m_246336_(savedGeneration[0] > 0L
                                    && savedDamage[0] > 0.0F
                                    && savedAttackSequence[0] > 0
                                    && savedHitSequence[0] > 0
                                    && savedAttackCooldown[0] > 0
                                    && original.rememberedThreat(level) == threat,
                            "The NBT source must carry non-zero generation/damage/sequences/cooldown and a live threat");
                    // The original is removed with the chunk-unload reason. A fresh entity of the
                    // registered type then loads the snapshot and is added to the level, following
                    // the path a chunk reload takes.
                    original.m_142687_(Entity.RemovalReason.UNLOADED_TO_CHUNK);
                    WoodenGuardianEntity restored = ModEntities.WOODEN_GUARDIAN.get().m_20615_(level);
                    helper.m_246336_(restored != null, "The saved Wooden Guardian must be recreatable");
                    restored.m_20258_(snapshot);
                    WoodenGuardianGameTestSupport.mark(helper, restored);
                    helper.m_246336_(level.m_7967_(restored), "The unloaded Wooden Guardian must re-enter the level");
                    restoredRef[0] = restored;
                    roundTripDone[0] = true;
                    // These checks run right after the add, before the restored guardian has
                    // ticked, so age, cooldown and sequences must equal the saved values exactly.
                    helper.m_246336_(owner.m_20148_().equals(restored.ownerUuid())
                                    && restored.activeAge() == savedAge[0]
                                    && 1800 - restored.activeAge() == savedRemaining[0]
                                    && Math.abs(restored.m_21223_() - 47.0F) < 0.01F
                                    && restored.visualSeed() == 0x1148BEEF
                                    && restored.generation() == savedGeneration[0]
                                    && Math.abs(restored.attemptedDamage() - savedDamage[0]) < 0.05F
                                    && restored.attackSequence() == savedAttackSequence[0]
                                    && restored.hitSequence() == savedHitSequence[0]
                                    && restored.attackCooldown() == savedAttackCooldown[0]
                                    && restored.rememberedThreat(level) == threat
                                    && restored.m_21532_(),
                            "NBT must preserve owner/lifetime/health plus non-zero combat generation, damage, sequences, cooldown, and threat");
                    return false;
                }
                // The second phase waits for the handler's owner index to point at the restored
                // entity and for its age to move past the saved age.
                WoodenGuardianEntity restored = restoredRef[0];
                if (WoodenGuardianHandler.activeGuardian(owner) != restored) return false;
                if (restored.activeAge() <= savedAge[0]) return false;
                // Exactly one tick must have passed. Saved at age 20 with cooldown c, the guardian
                // must show age 21, remaining 1779 and cooldown c-1, with generation, damage,
                // sequences and threat unchanged and the reason still ACTIVE.
                helper.m_246336_(restored.activeAge() == savedAge[0] + 1
                                && 1800 - restored.activeAge()
                                == savedRemaining[0] - 1
                                && restored.generation() == savedGeneration[0]
                                && Math.abs(restored.attemptedDamage() - savedDamage[0]) < 0.05F
                                && restored.attackSequence() == savedAttackSequence[0]
                                && restored.hitSequence() == savedHitSequence[0]
                                && restored.attackCooldown() == savedAttackCooldown[0] - 1
                                && restored.rememberedThreat(level) == threat
                                && restored.releaseReason()
                                == WoodenGuardianEntity.ReleaseReason.ACTIVE,
                        "Reload must rebuild the owner index and resume the same self-owned clock once");
                return true;
            });
        } catch (RuntimeException | Error failure) {
            if (!finished[0]) cleanup.run();
            throw failure;
        }
    }

    /**
     * Unloads a guardian, kills its owner while the guardian is away, and spawns a replacement
     * owner with the same UUID. It then reloads the old snapshot and expects the guardian to be
     * released as OWNER_DIED rather than attach to the new owner.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "woodenGuardianLifecycleBatch", m_177047_ = 2L, m_177042_ = 150)
    public static void unloadedGuardianCannotReviveAfterOwnerDeathAndSameUuidReplacement(GameTestHelper helper) {
        ServerLevel level = WoodenGuardianGameTestSupport.prepare(helper);
        Zombie owner = WoodenGuardianGameTestFixtures.spawnHusk(
                helper, level, new BlockPos(8, 3, 8), "Wood Guardian unloaded-death owner", 20.0D);
        Zombie killer = WoodenGuardianGameTestFixtures.spawnHusk(
                helper, level, new BlockPos(9, 3, 8), "Wood Guardian unloaded-death killer", 100.0D);
        WoodenGuardianEntity original = WoodenGuardianGameTestFixtures.directGuardian(
                helper, level, owner, new BlockPos(10, 3, 8), 11L, 0x1148DEAD);
        UUID ownerId = owner.m_20148_();
        // The guardian's death epoch is captured at spawn. The reloaded guardian must still carry
        // this value, which is one behind the owner's advanced epoch.
        long capturedEpoch = original.ownerDeathEpoch();
        CompoundTag[] snapshot = {null};
        Zombie[] replacementRef = {null};
        WoodenGuardianEntity[] restoredRef = {null};
        int[] phase = {0};
        boolean[] finished = {false};
        Runnable cleanup = () -> WoodenGuardianGameTestSupport.cleanup(
                helper, level, restoredRef[0], original, replacementRef[0], killer, owner);
        try {
            WoodenGuardianGameTestSupport.runUntil(helper, finished, cleanup, 145, () -> {
                if (phase[0] == 0) {
                    // Phase 0 waits until the guardian reaches age 8, then snapshots it and
                    // unloads it in a single tick.
                    if (original.activeAge() < 8) return false;
                    snapshot[0] = original.m_20240_(new CompoundTag());
                    original.m_142687_(Entity.RemovalReason.UNLOADED_TO_CHUNK);
                    helper.m_246336_(WoodenGuardianHandler.activeGuardian(owner) == null,
                            "Chunk unload must remove only the runtime owner index");
                    // Dropping the owner to 1 health makes the 10.0 hit from the killer lethal.
                    // The persistent epoch, keyed by server and owner UUID, must then equal the
                    // captured value plus one.
                    owner.m_21153_(1.0F);
                    helper.m_246336_(owner.m_6469_(
                                    level.m_269111_().m_269333_(killer), 10.0F) && !owner.m_6084_(),
                            "The unloaded summon owner must die through the real LivingDeath chain");
                    helper.m_246336_(SummonOwnerLifecycleData.currentDeathEpoch(
                                    level.m_7654_(), ownerId) == capturedEpoch + 1L,
                            "Owner death must advance the persistent summon death epoch");
                    owner.m_146870_();
                    // The replacement is spawned on a later tick, after the dead owner has been
                    // handled.
                    phase[0] = 1;
                    return false;
                }
                if (phase[0] == 1) {
                    // The replacement reuses the dead owner's UUID and spawn position. An index
                    // keyed only by UUID therefore cannot tell the two owners apart, and the epoch
                    // has to decide.
                    Zombie replacement = WoodenGuardianGameTestFixtures.spawnHuskWithUuid(
                            helper, level, new BlockPos(8, 3, 8),
                            "same-UUID replacement owner", 20.0D, ownerId);
                    replacementRef[0] = replacement;
                    WoodenGuardianEntity restored = ModEntities.WOODEN_GUARDIAN.get().m_20615_(level);
                    helper.m_246336_(restored != null,
                            "The unloaded pre-death guardian snapshot must be recreatable");
                    restored.m_20258_(snapshot[0]);
                    WoodenGuardianGameTestSupport.mark(helper, restored);
                    helper.m_246336_(level.m_7967_(restored),
                            "The stale unloaded guardian must reach the production load hook");
                    restoredRef[0] = restored;
                    phase[0] = 2;
                    return false;
                }
                // Phase 2 runs one tick after the load. The load hook must have released the
                // guardian with reason OWNER_DIED while its epoch stays at the captured value. The
                // replacement must be alive, hold no guardian and have zero cooldown, so the stale
                // guardian neither attaches to it nor charges it a cooldown.
                WoodenGuardianEntity restored = restoredRef[0];
                Zombie replacement = replacementRef[0];
                helper.m_246336_(restored != null
                                && replacement != null
                                && replacement.m_6084_()
                                && ownerId.equals(replacement.m_20148_())
                                && restored.ownerDeathEpoch() == capturedEpoch
                                && !WoodenGuardianGameTestSupport.isActive(restored)
                                && restored.releaseReason()
                                == WoodenGuardianEntity.ReleaseReason.OWNER_DIED
                                && WoodenGuardianHandler.activeGuardian(replacement) == null
                                && WoodenGuardianHandler.cooldownRemainingTicks(replacement) == 0,
                        "A persistent death tombstone must reject the old owner life before a same-UUID replacement can revive its unloaded guardian");
                return true;
            });
        } catch (RuntimeException | Error failure) {
            if (!finished[0]) cleanup.run();
            throw failure;
        }
    }

    /**
     * Snapshots and unloads guardian A, casts successor B through the NPC cast path, and finishes
     * B as destroyed. It then reloads A and expects the persisted generation high-water mark to
     * retire A as REPLACED.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "woodenGuardianLifecycleBatch", m_177047_ = 2L, m_177042_ = 80)
    public static void retiredGenerationRejectsUnloadedPredecessorAfterSuccessorSettles(GameTestHelper helper) {
        ServerLevel level = WoodenGuardianGameTestSupport.prepare(helper);
        WanderingCultivatorEntity owner = WoodenGuardianGameTestFixtures.createNpc(
                helper, level, new BlockPos(8, 3, 8), "Wood Guardian generation owner",
                80L, Spell.WOODEN_GUARDIAN);
        Zombie threat = WoodenGuardianGameTestFixtures.spawnHusk(
                helper, level, new BlockPos(16, 3, 8), "Wood Guardian generation threat", 100.0D);
        WoodenGuardianEntity original = WoodenGuardianGameTestFixtures.directGuardian(
                helper, level, owner, new BlockPos(10, 3, 8), 31L, 0x1148A001);
        WoodenGuardianEntity[] successorRef = {null};
        WoodenGuardianEntity[] staleRef = {null};
        boolean[] finished = {false};
        Runnable cleanup = () -> WoodenGuardianGameTestSupport.cleanup(
                helper, level, staleRef[0], successorRef[0], original, threat, owner);
        try {
            // The snapshot and A's generation are taken before the unload. All setup up to
            // runUntil runs synchronously in this call.
            CompoundTag staleSnapshot = original.m_20240_(new CompoundTag());
            long originalGeneration = original.generation();
            original.m_142687_(Entity.RemovalReason.UNLOADED_TO_CHUNK);
            helper.m_246336_(WoodenGuardianHandler.activeGuardian(owner) == null,
                    "Unloading predecessor A must clear only its runtime index");
            // Because A is only unloaded, the cast must report replaced and give B a generation
            // strictly greater than A's.
            WoodenGuardianHandler.CastResult successorCast =
                    WoodenGuardianHandler.castNpc(owner, threat);
            WoodenGuardianEntity successor = successorCast.guardian();
            helper.m_246336_(successorCast.success()
                            && successorCast.replaced()
                            && successor != null
                            && successor.generation() > originalGeneration,
                    "Production cast B must claim a strictly newer persistent generation over unloaded A");
            successorRef[0] = successor;
            WoodenGuardianGameTestSupport.mark(helper, successor);
            // Finishing B as DESTROYED must settle it and empty the owner's active slot. The
            // generation record must remain, which the final check depends on.
            WoodenGuardianHandler.Settlement settlement =
                    WoodenGuardianHandler.finish(
                            successor, WoodenGuardianEntity.ReleaseReason.DESTROYED);
            helper.m_246336_(settlement.settled()
                            && settlement.reason()
                            == WoodenGuardianEntity.ReleaseReason.DESTROYED
                            && WoodenGuardianHandler.activeGuardian(owner) == null,
                    "Terminal settlement of B must clear only the active claim, not its generation tombstone");
            // A is rebuilt only after B has settled, so no active guardian can be what rejects it.
            // Only the stored generation can.
            WoodenGuardianEntity stale =
                    ModEntities.WOODEN_GUARDIAN.get().m_20615_(level);
            helper.m_246336_(stale != null,
                    "The unloaded predecessor snapshot must be recreatable after B settles");
            stale.m_20258_(staleSnapshot);
            WoodenGuardianGameTestSupport.mark(helper, stale);
            helper.m_246336_(level.m_7967_(stale),
                    "Stale predecessor A must reach the production load arbitration hook");
            staleRef[0] = stale;
            // The predicate returns true on its first evaluation, so the retirement of A must
            // already hold on the first tick after it is added. No active guardian may remain for
            // the owner's UUID anywhere in the level.
            WoodenGuardianGameTestSupport.runUntil(helper, finished, cleanup, 40, () -> {
                helper.m_246336_(!WoodenGuardianGameTestSupport.isActive(stale)
                                && stale.releaseReason()
                                == WoodenGuardianEntity.ReleaseReason.REPLACED
                                && stale.generation() == originalGeneration
                                && successor.generation() > stale.generation()
                                && WoodenGuardianHandler.activeGuardian(owner) == null
                                && WoodenGuardianGameTestSupport.activeOwnerGuardianCount(
                                        level, owner.m_20148_()) == 0L,
                        "Persisted generation high-water must retire unloaded A even after B released its active slot");
                return true;
            });
        } catch (RuntimeException | Error failure) {
            if (!finished[0]) cleanup.run();
            throw failure;
        }
    }
}
