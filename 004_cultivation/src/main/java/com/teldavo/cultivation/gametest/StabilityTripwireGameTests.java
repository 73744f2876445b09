package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.block.formation.FormationRuneBlockEntity;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.util.OfflineAuthStore;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.AfterBatch;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

// Stability tripwires for formation networks and staged shell placement, plus
// fail-closed checks for the offline auth store.
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class StabilityTripwireGameTests {

    /**
     * afterBatch is tied to this name, so every test that touches the cold chunk or the force-scan
     * flag must stay in this batch.
     */
    private static final String BATCH = "stabilityTripwireBatch";
    /** Main-thread budget for one bounded staged-placement advance. */
    private static final long NON_BLOCKING_CALL_BUDGET_NANOS = 50_000_000L;
    // Chunk coordinates of the far, normally unloaded chunk used by the wake test.
    private static final int SHELL_COLD_X = -62_800;
    private static final int SHELL_COLD_Z = -62_400;

    private StabilityTripwireGameTests() {
    }

    /**
     * Runs even when a test fails, so a force-loaded chunk or a stuck force-scan flag never leaks
     * into later batches.
     */
    @AfterBatch(m_177036_ = BATCH)
    public static void afterBatch(ServerLevel level) {
        // The wake test force-loads this far chunk; release it so later batches
        // start with it unloaded.
        level.m_8602_(SHELL_COLD_X, SHELL_COLD_Z, false);
        // A backup reset, in case a test stops between setting the flag and its own finally block.
        FormationRuneBlockEntity.setForceScanIncompleteForGameTest(false);
    }

    /** A core→rune→rune→flag chain. While the scan is forced incomplete and a
     *  rune is unregistered (standing in for an unloaded link) the core's flag
     *  table must not shrink. Once scans are complete again, the broken link
     *  must remove the entry, a rebuilt chain must republish it, and destroying
     *  both runes must revoke it even though no rune remains registered. */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177047_ = 2, m_177042_ = 200)
    public static void runeTablesNeverShrinkWhileScanIncomplete(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // Stone floor under the chain.
        for (int x = 1; x <= 4; x++) {
            helper.m_177252_(new BlockPos(x, 2, 1), Blocks.f_50069_.m_49966_());
        }
        BlockPos coreAbs = helper.m_177449_(new BlockPos(1, 3, 1));
        BlockPos rune1 = helper.m_177449_(new BlockPos(2, 3, 1));
        BlockPos rune2 = helper.m_177449_(new BlockPos(3, 3, 1));
        BlockPos flagAbs = helper.m_177449_(new BlockPos(4, 3, 1));
        level.m_7731_(coreAbs, ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_(), 3);
        level.m_7731_(rune1, ModBlocks.FORMATION_RUNE.get().m_49966_(), 3);
        level.m_7731_(rune2, ModBlocks.FORMATION_RUNE.get().m_49966_(), 3);
        level.m_7731_(flagAbs, ModBlocks.IMMORTAL_SECT_PROTECTION_FLAG.get().m_49966_(), 3);

        // Baseline: one authoritative pass publishes the complete chain.
        FormationRuneBlockEntity.tickNetworks(level);
        // The baseline must hold first, otherwise the later "must not shrink" and "must remove"
        // checks would prove nothing.
        helper.m_246336_(FormationRuneBlockEntity.connectedFormationFlags(level, coreAbs).contains(flagAbs),
                "A resident core-rune-rune-flag chain must publish the flag connection");

        // Force scans incomplete and unregister rune2 to stand in for an
        // unloaded link: the flag table must never shrink, for any number of passes.
        try {
            FormationRuneBlockEntity.setForceScanIncompleteForGameTest(true);
            FormationRuneBlockEntity.unregisterForGameTest(level, rune2);
            // Several passes, so a table that only shrinks after repeated incomplete scans is
            // still caught.
            for (int pass = 0; pass < 3; pass++) {
                FormationRuneBlockEntity.tickNetworks(level);
                helper.m_246336_(FormationRuneBlockEntity.connectedFormationFlags(level, coreAbs).contains(flagAbs),
                        "An unloaded-link incomplete scan must never shrink a core's flag table (pass " + pass + ")");
            }
        } finally {
            // Reset even on a failed assertion; left set, every later pass would keep stale
            // entries and the removal checks below would fail.
            FormationRuneBlockEntity.setForceScanIncompleteForGameTest(false);
        }

        // With scans authoritative again the broken link must remove the flag entry.
        FormationRuneBlockEntity.tickNetworks(level);
        helper.m_246336_(!FormationRuneBlockEntity.connectedFormationFlags(level, coreAbs).contains(flagAbs),
                "A complete authoritative scan must remove the genuinely broken link");

        // Rebuild rune2 (air, then rune) so it registers again; the chain must republish.
        level.m_7731_(rune2, Blocks.f_50016_.m_49966_(), 3);
        level.m_7731_(rune2, ModBlocks.FORMATION_RUNE.get().m_49966_(), 3);
        FormationRuneBlockEntity.tickNetworks(level);
        helper.m_246336_(FormationRuneBlockEntity.connectedFormationFlags(level, coreAbs).contains(flagAbs),
                "The rebuilt chain must republish the flag connection");

        // Destroy both relays: the entry must be revoked even though no rune
        // remains registered along the chain.
        level.m_7731_(rune1, Blocks.f_50016_.m_49966_(), 3);
        level.m_7731_(rune2, Blocks.f_50016_.m_49966_(), 3);
        FormationRuneBlockEntity.tickNetworks(level);
        helper.m_246336_(!FormationRuneBlockEntity.connectedFormationFlags(level, coreAbs).contains(flagAbs),
                "Genuinely destroyed runes must revoke the entries their paths carried even when no rune remains registered");
        helper.m_177412_();
    }

    /** Staged shell placement must complete on resident chunks with bounded
     *  advances, park on cold chunks without loading them, and finish the
     *  deferred columns once the chunk is loaded. */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177047_ = 2, m_177042_ = 400)
    public static void stagedShellPlacementParksOnColdChunksAndCompletesWhenResident(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos platePos = helper.m_177449_(new BlockPos(1, 2, 1));
        level.m_7731_(platePos, ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_(), 3);
        if (!(level.m_7702_(platePos) instanceof FormationCorePlateBlockEntity plate)) {
            helper.m_177284_("The formation core plate block entity must exist");
            return;
        }

        Block barrier = ModBlocks.SECT_PROTECTION_BARRIER.get();
        BlockPos residentCenter = helper.m_177449_(new BlockPos(4, 12, 4));
        plate.startShellPlacementForGameTest(List.of(new FormationCorePlateBlockEntity.FormationSphere(residentCenter, 2)));
        int guard = 0;
        // The guard caps the loop at 200 advances, so a job that never finishes fails the check
        // below instead of hanging the test.
        while (plate.hasPendingShellPlacement() && guard < 200) {
            long start = System.nanoTime();
            plate.advanceShellPlacementJobsForGameTest();
            long elapsed = System.nanoTime() - start;
            helper.m_246336_(elapsed < NON_BLOCKING_CALL_BUDGET_NANOS,
                    "Each staged advance must stay bounded; ms=" + (elapsed / 1_000_000L));
            guard++;
        }
        helper.m_246336_(!plate.hasPendingShellPlacement(), "The resident staged job must complete");
        helper.m_246336_(level.m_8055_(residentCenter.m_6630_(2)).m_60713_(barrier),
                "The staged job must have materialised the shell on resident chunks");
        helper.m_246336_(level.m_8055_(residentCenter.m_7918_(1, 1, 1)).m_60713_(barrier),
                "Shell-band columns must include their upper half (dy>0)");
        // If the chunk were already loaded, the "parks without loading" check below would pass for
        // the wrong reason.
        helper.m_246336_(level.m_7726_().m_7131_(SHELL_COLD_X, SHELL_COLD_Z) == null,
                "The reserved shell chunk must start truly unloaded");

        // Wake-up: a job on cold columns parks without loading anything; once the
        // chunk is force-loaded, the load notification resumes it and the shell
        // must be placed before the job reports completion.
        BlockPos coldCenter = new BlockPos(-1_004_792, 300, -998_392);
        plate.startShellPlacementForGameTest(List.of(new FormationCorePlateBlockEntity.FormationSphere(coldCenter, 2)));
        // Five rounds show that parking repeats cheaply and never loads the chunk as a side
        // effect.
        for (int round = 0; round < 5; round++) {
            long start = System.nanoTime();
            plate.advanceShellPlacementJobsForGameTest();
            long elapsed = System.nanoTime() - start;
            helper.m_246336_(elapsed < NON_BLOCKING_CALL_BUDGET_NANOS,
                    "Cold-column advances must stay bounded; ms=" + (elapsed / 1_000_000L));
        }
        helper.m_246336_(plate.hasPendingShellPlacement() && level.m_7726_().m_7131_(SHELL_COLD_X, SHELL_COLD_Z) == null,
                "Cold columns must park without loading the chunk in any form");
        // A force-load may not make the chunk resident within this tick, hence the polling below.
        level.m_8602_(SHELL_COLD_X, SHELL_COLD_Z, true);
        // The lambda is run again on later ticks while it returns without succeeding. phase
        // carries state between runs, and must be an object because captured locals are final.
        AtomicInteger phase = new AtomicInteger(0);
        helper.m_177423_(() -> {
            if (phase.get() == 0) {
                if (level.m_7726_().m_7131_(SHELL_COLD_X, SHELL_COLD_Z) == null) {
                    return;
                }
                // The load notification is sent exactly once. After that the job must finish
                // through plain advances.
                plate.notifyShellPlacementChunkLoaded(new ChunkPos(SHELL_COLD_X, SHELL_COLD_Z));
                phase.set(1);
                return;
            }
            plate.advanceShellPlacementJobsForGameTest();
            if (plate.hasPendingShellPlacement()) {
                return;
            }
            // Read the block while the chunk is still forced, before releasing it.
            boolean placed = level.m_8055_(coldCenter.m_6630_(2)).m_60713_(barrier);
            // Release before asserting, so a failing check does not leave the far chunk forced.
            level.m_8602_(SHELL_COLD_X, SHELL_COLD_Z, false);
            helper.m_246336_(placed, "After wake-up the deferred column must be completed, not swallowed");
            helper.m_177412_();
        });
    }

    /** A corrupt user file must lock the offline auth store instead of answering
     *  NOT_REGISTERED and letting a registration overwrite the file. */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177047_ = 1, m_177042_ = 100)
    public static void offlineAuthStoreFailsClosedOnCorruptFile(GameTestHelper helper) {
        try {
            // Every fixture dir is a disposable temp dir; the finally block
            // re-points the store at a neutral temp dir rather than the real store.
            Path neutral = Files.createTempDirectory("teldavo_auth_neutral");
            try {
                runOfflineAuthTripwire(helper);
            } finally {
                // Runs even when an assertion throws, so later code never keeps using a poisoned
                // or fixture directory.
                OfflineAuthStore.setStoreDirForGameTest(neutral);
            }
        } catch (IOException e) {
            // Only directory creation can throw here. The tripwire catches its own IO failures.
            helper.m_177284_("Tripwire fixture IO failed: " + e);
        }
    }

    private static void runOfflineAuthTripwire(GameTestHelper helper) {
        try {
        // --- Phase 1: a corrupt (unreadable) store must lock, not roll back. ---
        Path poisoned = Files.createTempDirectory("teldavo_auth_locked");
        // Deliberately unterminated JSON, so parsing must fail.
        byte[] garbage = "{ this is not valid json".getBytes(StandardCharsets.UTF_8);
        Files.write(poisoned.resolve("offline_auth_users.json"), garbage);
        OfflineAuthStore.setStoreDirForGameTest(poisoned);

        helper.m_246336_(OfflineAuthStore.isLocked(), "A corrupt store file must lock the store");
        helper.m_246336_(OfflineAuthStore.verify("Anyone", "pw") == OfflineAuthStore.LoginResult.STORE_LOCKED,
                "A locked store must answer STORE_LOCKED, never NOT_REGISTERED (the poison-chain entrance)");
        helper.m_246336_(OfflineAuthStore.register("Anyone", "pw12345678") == OfflineAuthStore.RegisterResult.STORE_LOCKED,
                "A locked store must refuse registration (no overwrite of the only copy)");
        // Read after the register attempt, so byte equality shows that registration wrote nothing.
        byte[] onDisk = Files.readAllBytes(poisoned.resolve("offline_auth_users.json"));
        helper.m_246336_(Arrays.equals(garbage, onDisk),
                "The original (possibly recoverable) file must remain byte-identical");
        // The backup sits next to the original under the same name plus ".corrupt".
        helper.m_246336_(Files.exists(poisoned.resolve("offline_auth_users.json.corrupt")),
                "Locking must leave a one-time .corrupt backup");

        // --- Phase 2: a fresh empty directory must unlock and run normally. ---
        Path fresh = Files.createTempDirectory("teldavo_auth_fresh");
        // Switching to a clean directory must clear the lock left by the corrupt one.
        OfflineAuthStore.setStoreDirForGameTest(fresh);
        helper.m_246336_(!OfflineAuthStore.isLocked(), "A fresh empty directory must not be locked");
        helper.m_246336_(OfflineAuthStore.register("TestUser", "pw12345678") == OfflineAuthStore.RegisterResult.SUCCESS,
                "Registration on a healthy store must succeed");
        helper.m_246336_(OfflineAuthStore.verify("TestUser", "pw12345678") == OfflineAuthStore.LoginResult.SUCCESS,
                "The registered password must verify");
        helper.m_246336_(OfflineAuthStore.verify("TestUser", "wrong-password") == OfflineAuthStore.LoginResult.BAD_PASSWORD,
                "A wrong password must be BAD_PASSWORD, not an error");
        // A duplicate name must be refused, not overwrite the stored password.
        helper.m_246336_(OfflineAuthStore.register("TestUser", "pw12345678") == OfflineAuthStore.RegisterResult.ALREADY_REGISTERED,
                "Re-registration must be refused");
            helper.m_177412_();
        } catch (IOException e) {
            helper.m_177284_("Tripwire fixture IO failed: " + e);
        }
    }
}
