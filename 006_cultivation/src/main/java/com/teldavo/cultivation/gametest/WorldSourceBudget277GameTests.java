/*
 * Game tests checking that world-source gains are capped as raw input per one-minute window and
 * converted for a player's data at 100 raw per whole cultivation point. The fractional carry is
 * kept in worldCultivation().remainder(). The first test feeds killing and immortal-blood grants
 * through BloodCultivationArtHandler across several windows and a save/load round trip. The second
 * calls addCultivationProgressAccounted directly and checks the accepted quantity it returns in
 * five cases: near full, at full, under Meng Po refusal, with huge input, and on data not tied to
 * a player.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.Physique;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.event.BloodCultivationArtHandler;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** World-source budgets are raw input quotas, never a post-multiplier bypass. */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class WorldSourceBudget277GameTests {
    private static final String BATCH = "worldSourceBudget277";

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177042_ = 100)
    public static void worldPercentPreservesRawBudgetsAndSavedFractions(GameTestHelper h) {
        ServerLevel level = FrostMirrorArmorGameTestSupport.prepare(h);
        ServerPlayer player = FrostMirrorArmorGameTestFixtures.fakePlayer(h, level,
                "00000000-0000-0000-0000-000000277001", "Budget277A", new BlockPos(3, 3, 3), 0.0F);
        try {
            CultivationData d = FrostMirrorArmorGameTestFixtures.preparePlayer(h, player,
                    1000L, com.teldavo.cultivation.cultivation.realm.Realm.SOUL_FORMATION);
            d.worldCultivation().load(new CompoundTag());
            d.learnTechnique(Technique.ASURA_BLOOD_CODEX.id());
            // 120 grants far exceed one window: only 20 raw is accepted, giving 20 hundredths of
            // carry and no whole point.
            for (int i = 0; i < 120; ++i) {
                BloodCultivationArtHandler.grantKillingCultivation(player);
            }
            h.m_246336_(d.getCultivationProgress() == 0L && d.worldCultivation().remainder() == 20
                    && d.getBloodCultivationGainedInWindow() == 20,
                    "Only 20 raw input, not 2000, may enter this minute");

            // A save and reload round trip must keep the 20 hundredths of carry that the loop
            // below builds on.
            d.deserializeNBT(d.serializeNBT());
            for (int minute = 0; minute < 4; ++minute) {
                // Stamping the window 1200 ticks before the level's current reading, with nothing
                // gained, starts a fresh one-minute budget on each pass.
                d.setBloodCultivationBudget(level.m_46467_() - 1200L, 0);
                for (int i = 0; i < 120; ++i) {
                    BloodCultivationArtHandler.grantKillingCultivation(player);
                }
            }
            // The 20 carried plus four windows of 20 reach 100 hundredths, which become one whole
            // point and leave a remainder of 0; the window counter shows only the last minute's
            // 20.
            h.m_246336_(d.getCultivationProgress() == 1L && d.worldCultivation().remainder() == 0
                    && d.getBloodCultivationGainedInWindow() == 20,
                    "Five legal raw budgets produce one whole cultivation across saved carry");

            d.learnTechnique(Technique.BLOODTHIRST_DEMON_ART.id());
            // With BLOODTHIRST_DEMON_ART learned, a fresh window accepts 60 raw, and all of it
            // lands as 60 hundredths of carry at the same 100-per-point rate.
            d.setBloodCultivationBudget(level.m_46467_() - 1200L, 0);
            for (int i = 0; i < 120; ++i) {
                BloodCultivationArtHandler.grantKillingCultivation(player);
            }
            h.m_246336_(d.getCultivationProgress() == 1L && d.worldCultivation().remainder() == 60
                    && d.getBloodCultivationGainedInWindow() == 60,
                    "Demon uses 3/60 without bypassing percent scaling");

            d.setPhysique(Physique.IMMORTAL_BLOOD_BODY);
            for (int i = 0; i < 120; ++i) {
                // Immortal-blood grants use their own window counter: 20 is accepted there, carry
                // rises from 60 to 80, and the blood window stays at 60.
                BloodCultivationArtHandler.grantImmortalBloodCultivation(player, 50.0F);
            }
            h.m_246336_(d.getCultivationProgress() == 1L && d.worldCultivation().remainder() == 80
                    && d.getImmortalBloodCultivationGainedInWindow() == 20
                    && d.getBloodCultivationGainedInWindow() == 60,
                    "Physique keeps its separate 20 raw budget");
            h.m_177412_();
        } finally {
            // Removes the fake player whether or not a check failed.
            FrostMirrorArmorGameTestSupport.cleanupPlayer(level, player);
        }
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177042_ = 100)
    public static void accountedWorldGainHonoursCapacityRefusalAndOverflow(GameTestHelper h) {
        ServerLevel level = FrostMirrorArmorGameTestSupport.prepare(h);
        ServerPlayer player = FrostMirrorArmorGameTestFixtures.fakePlayer(h, level,
                "00000000-0000-0000-0000-000000277002", "Budget277B", new BlockPos(8, 3, 3), 0.0F);
        try {
            CultivationData d = FrostMirrorArmorGameTestFixtures.preparePlayer(h, player,
                    1000L, com.teldavo.cultivation.cultivation.realm.Realm.SOUL_FORMATION);
            CompoundTag saved = d.serializeNBT();
            // Progress is set one point below the maximum through the saved tag, which is then
            // loaded back.
            saved.m_128356_("cultivationProgress", d.getMaxCultivation() - 1L);
            d.deserializeNBT(saved);
            CompoundTag carry = new CompoundTag();
            // A carry of 90 hundredths means only 10 more raw fills the final point.
            carry.m_128405_("Remainder", 90);
            d.worldCultivation().load(carry);
            // The return value is the raw amount actually accepted, 10 of the 100 requested.
            h.m_246336_(d.addCultivationProgressAccounted(100L) == 10L
                    && d.getCultivationProgress() == d.getMaxCultivation()
                    && d.worldCultivation().remainder() == 0,
                    "Only ten raw points can fill the last point at ninety hundredths");

            // At maximum progress nothing is accepted, even for Long.MAX_VALUE.
            h.m_246336_(d.addCultivationProgressAccounted(Long.MAX_VALUE) == 0L,
                    "Full progress must not spend any source quota");
            d.setCultivationProgress(0L);
            d.setMengPoSoupReady(true);
            // With Meng Po soup ready the request is refused outright: 0 accepted and the carry
            // still 0.
            h.m_246336_(d.addCultivationProgressAccounted(100L) == 0L
                    && d.worldCultivation().remainder() == 0,
                    "Meng Po refusal changes neither input budget nor carry");
            d.setMengPoSoupReady(false);

            long max = d.getMaxCultivation();
            // Going from 0 to max needs max × 100 raw at 100 per point, so Long.MAX_VALUE is
            // accepted only up to that figure, with progress ending at max.
            h.m_246336_(d.addCultivationProgressAccounted(Long.MAX_VALUE) == max * 100L
                    && d.getCultivationProgress() == max,
                    "Huge requested input saturates safely and reports only accepted quantity");

            // A CultivationData built directly, not taken from a player, accepts 123 raw as 123
            // whole points, with no per-hundred conversion.
            CultivationData unbound = new CultivationData();
            unbound.setRealm(com.teldavo.cultivation.cultivation.realm.Realm.SOUL_FORMATION);
            unbound.setCultivationProgress(0L);
            h.m_246336_(unbound.addCultivationProgressAccounted(123L) == 123L
                    && unbound.getCultivationProgress() == 123L,
                    "Unbound data keeps its original setter semantics");
            h.m_177412_();
        } finally {
            FrostMirrorArmorGameTestSupport.cleanupPlayer(level, player);
        }
    }
}
