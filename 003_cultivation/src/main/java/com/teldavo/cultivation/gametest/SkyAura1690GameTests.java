/*
 * Game tests for the sky-splitting sword aura, covering one normal and one mega aura per case
 * where the code loops. They check that its fade alpha follows a flight age carried in the
 * entity's synced data and its saved tag, not the local counter field `f_19797_`. They also check
 * that expiry lands on the exact tick and that the external sweep and barrier dissipation drive
 * the same clock. `owner` builds a caster at a fixed spot and `aura` spawns an aura from it. Each
 * test removes its auras and cleans up the owner in `finally` before `pass` logs and ends the run.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.entity.SkySplittingSwordAuraEntity;
import com.teldavo.cultivation.registry.ModEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SkyAura1690GameTests {
    /**
     * Builds a per-test owner whose UUID tail is `169_000 + id`, padded to twelve digits. For
     * example, id 2 gives `00000000-0000-0000-0000-000000169002` and the name `Sky16902`, so the
     * three tests never share a player.
     */
    private static ServerPlayer owner(GameTestHelper h, int id) {
        ServerLevel level = MirrorWaterCloneGameTestSupport.prepare(h);
        return MirrorWaterCloneGameTestFixtures.externalCaster(
                h, level, String.format("00000000-0000-0000-0000-%012d", 169_000 + id), "Sky1690" + id,
                new BlockPos(8, 4, 8));
    }

    /**
     * Places the aura at an offset of (0, 40, 0) from the owner, aimed along +Z, and passes the
     * mega flag straight through. Callers rely on mega choosing the 25-tick lifetime and normal
     * the 60-tick one.
     */
    private static SkySplittingSwordAuraEntity aura(GameTestHelper h, ServerPlayer owner, boolean mega) {
        SkySplittingSwordAuraEntity aura = new SkySplittingSwordAuraEntity(
                h.m_177100_(), owner, owner.m_20182_().m_82520_(0, 40, 0),
                new Vec3(0, 0, 1), mega);
        aura.m_20256_(Vec3.f_82478_);
        return aura;
    }

    /**
     * The `SKY1690_TEST_PASS` log line carries the case name, so a run log shows which case
     * finished.
     */
    private static void pass(GameTestHelper h, String name) {
        TeldavoCultivationMod.LOGGER.info("SKY1690_TEST_PASS {}", name);
        h.m_177412_();
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "sky1690")
    public static void sky1690FlightClockAndMetadata(GameTestHelper h) {
        ServerPlayer owner = owner(h, 1);
        try {
            for (boolean mega : new boolean[] {false, true}) {
                SkySplittingSwordAuraEntity source = aura(h, owner, mega);
                // Six source ticks give a known, young flight age that the replica must copy.
                for (int i = 0; i < 6; i++) source.m_8119_();

                SkySplittingSwordAuraEntity replica = ModEntities.SKY_SPLITTING_SWORD_AURA.get().m_20615_(h.m_177100_());
                // Copies every packed data value from the source, so the replica holds only synced
                // state. Setting its own counter to 600 then shows that alpha ignores that
                // counter.
                replica.m_20088_().m_135356_(source.m_20088_().m_252804_());
                replica.f_19797_ = 600;
                h.m_246336_(replica.getRenderAlpha(0f) == 1f,
                        "A six-tick flight remains visible after 600 observer ticks");
                h.m_246336_(source.getRenderAlpha(0f) == replica.getRenderAlpha(0f),
                        "Metadata carries authoritative flight age");
                source.m_146870_();
                replica.m_146870_();
            }
        } finally {
            MirrorWaterCloneGameTestSupport.cleanupPlayer(h.m_177100_(), owner);
        }
        pass(h, "clock_metadata");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "sky1690")
    public static void sky1690LifetimeAndNbt(GameTestHelper h) {
        ServerPlayer owner = owner(h, 2);
        try {
            for (boolean mega : new boolean[] {false, true}) {
                SkySplittingSwordAuraEntity source = aura(h, owner, mega);
                // The loop stops four ticks short of the limit: 21 ticks for mega, 56 for normal.
                // That leaves four of the final eight fade ticks, so alpha should read 4/8 = 0.5.
                int limit = mega ? 25 : 60;
                // The observer tick count is pinned each tick; only the carried flight age advances.
                for (int i = 0; i < limit - 4; i++) {
                    source.f_19797_ = 800;
                    source.m_8119_();
                }
                h.m_246336_(Math.abs(source.getRenderAlpha(0f) - .5f) < .001,
                        "Real final eight ticks retain the original fade");

                // Saves and reloads into a fresh entity, then zeroes its counter. Matching alpha
                // proves that the age travels in the saved tag.
                CompoundTag nbt = new CompoundTag();
                source.m_20240_(nbt);
                SkySplittingSwordAuraEntity restored = ModEntities.SKY_SPLITTING_SWORD_AURA.get().m_20615_(h.m_177100_());
                restored.m_20258_(nbt);
                restored.f_19797_ = 0;
                h.m_246336_(restored.getRenderAlpha(0f) == source.getRenderAlpha(0f),
                        "Existing lifetime NBT restores visible age without resetting flight");
                // The four remaining ticks bring the age to the limit. Alpha then reads exactly 0
                // while the entity still exists, and only the next tick removes it.
                for (int i = 0; i < 4; i++) restored.m_8119_();
                h.m_246336_(!restored.m_213877_() && restored.getRenderAlpha(0f) == 0f,
                        "Original lifetime endpoint remains unchanged");
                restored.m_8119_();
                h.m_246336_(restored.m_213877_(), "Normal 60/mega25 expiry remains exact");
                source.m_146870_();
            }
        } finally {
            MirrorWaterCloneGameTestSupport.cleanupPlayer(h.m_177100_(), owner);
        }
        pass(h, "lifetime_nbt");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "sky1690")
    public static void sky1690ExternalSweepAndBarrierFade(GameTestHelper h) {
        ServerPlayer owner = owner(h, 3);
        try {
            SkySplittingSwordAuraEntity source = aura(h, owner, true);
            // Each of the 21 sweep calls must report success. 21 of the mega aura's 25 ticks leave
            // four, which gives the same 0.5 alpha as ticking normally.
            for (int i = 0; i < 21; i++) {
                h.m_246336_(source.sweepUntilExternalBarrier(h.m_177100_(), source.m_20182_()),
                        "External arbiter advances live carrier");
            }
            h.m_246336_(Math.abs(source.getRenderAlpha(0f) - .5f) < .001,
                    "External sweep also synchronizes flight age");

            source.beginBarrierDissipation();
            // A large counter value after `beginBarrierDissipation` must not affect the fresh
            // fade, which restarts alpha at 1.
            source.f_19797_ = 999;
            h.m_246336_(source.getRenderAlpha(0f) == 1f, "Barrier impact owns a new complete fade");
            // After i ticks alpha must equal (10 - i)/10; for example, i = 3 gives 0.7. The tenth
            // tick then removes the aura.
            for (int i = 1; i < 10; i++) {
                source.m_8119_();
                h.m_246336_(!source.m_213877_() && Math.abs(source.getRenderAlpha(0f) - (10 - i) / 10f) < .001,
                        "Barrier fade counts actual ticks only");
            }
            source.m_8119_();
            h.m_246336_(source.m_213877_(), "Mega barrier ends after original ten ticks");
        } finally {
            MirrorWaterCloneGameTestSupport.cleanupPlayer(h.m_177100_(), owner);
        }
        pass(h, "external_barrier");
    }

}
