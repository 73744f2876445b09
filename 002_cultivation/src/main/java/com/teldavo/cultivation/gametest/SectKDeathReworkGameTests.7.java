/*
 * Game tests for the cultivation mod's Difu reaper role, its save migration, its biome spawn data
 * and the breakthrough screen layout. Each test builds its own entities or reads its own resource,
 * drives production code directly, and ends with a success call or a failure message. The two
 * reaper behaviour tests compare a reaper against an ordinary wandering cultivator under the same
 * realm and Qi, so every check looks for a difference that only the reaper role explains. The
 * profiler counters are static and are reset inside each profiler scope before they are read.
 */
package com.teldavo.cultivation.gametest;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.BreakthroughLayoutRules;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.npc.NpcCombatProfilerScope;
import com.teldavo.cultivation.entity.npc.NpcCombatThreatDetector;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.registry.ModEntities;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Groups the tests under the mod namespace without a class-name prefix on their templates; every
 * test uses the empty cleanup template and runs in one of two batches.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SectKDeathReworkGameTests {

    /**
     * A server-side fake player whose overrides give fixed answers and turn a plain
     * three-coordinate call into one that also passes the current rotation values.
     */
    private static final class TestFakePlayer extends FakePlayer {
        private TestFakePlayer(ServerLevel level, GameProfile profile) {
            super(level, profile);
        }

        /**
         * Returns false for every damage source, whatever it is.
         */
        @Override public boolean m_6673_(DamageSource source) { return false; }
        /**
         * Returns true for any other player.
         */
        @Override public boolean m_7099_(Player other) { return true; }
        /**
         * Keeps the player's current rotation values, read through m_146908_ and m_146909_,
         * instead of letting the three-coordinate call supply its own.
         */
        @Override public void m_6021_(double x, double y, double z) {
            m_7678_(x, y, z, m_146908_(), m_146909_());
        }
    }

    /**
     * Compares a reaper with an ordinary NPC on five paths: zero-Qi Ghost Flight, automatic target
     * scans, idle flight, threat scans and the shield block shell; the shared finally block
     * removes every entity it creates.
     */
    @GameTest(templateNamespace = "teldavo_cultivation",
              m_177046_ = "sect_cleanup_empty",
              m_177043_ = "difuReaperPerformanceV1262Batch",
              m_177047_ = 2,
              m_177042_ = 50)
    public static void idle_difu_reaper_skips_hot_scans_and_physical_shield_shell(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity reaper = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        WanderingCultivatorEntity ordinary = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        Zombie attacker = EntityType.f_20501_.m_20615_(level);
        // Entity creation can return null, and the test stops here before any entity is used or
        // added to the level.
        if (reaper == null || ordinary == null || attacker == null) {
            helper.m_177284_("The reaper performance controls must all be creatable");
            return;
        }
        // The reaper and the ordinary NPC stand nine blocks apart on both x and z, and the
        // attacker stands one block east of the reaper.
        BlockPos reaperPosition = helper.m_177449_(new BlockPos(4, 4, 4));
        BlockPos ordinaryPosition = helper.m_177449_(new BlockPos(13, 4, 13));
        reaper.m_7678_(reaperPosition.m_123341_() + 0.5, reaperPosition.m_123342_(), reaperPosition.m_123343_() + 0.5, 0.0F, 0.0F);
        ordinary.m_7678_(ordinaryPosition.m_123341_() + 0.5, ordinaryPosition.m_123342_(), ordinaryPosition.m_123343_() + 0.5, 0.0F, 0.0F);
        attacker.m_7678_(reaperPosition.m_123341_() + 1.5, reaperPosition.m_123342_(), reaperPosition.m_123343_() + 0.5, 0.0F, 0.0F);
        reaper.makeEphemeralForGameTest();
        ordinary.makeEphemeralForGameTest();
        attacker.m_21557_(true);
        reaper.setDifuReaper(true);
        // Only the ordinary NPC gets Nascent Soul and Qi Flight, which gives it a real idle-flight
        // path to contrast with the reaper's grounded idle.
        ordinary.setRealmForGameTest(Realm.NASCENT_SOUL);
        ordinary.forceLearnSpellForGameTest(Spell.QI_FLIGHT);
        reaper.forceLearnSpellForGameTest(Spell.PERSONAL_SPIRIT_SHIELD);
        ordinary.forceLearnSpellForGameTest(Spell.PERSONAL_SPIRIT_SHIELD);
        // Both start at 1500 of 1500 Qi, so any later Qi difference comes from the tick under
        // test.
        reaper.setCombatQiForGameTest(1500L, 1500L);
        ordinary.setCombatQiForGameTest(1500L, 1500L);
        level.m_7967_(reaper);
        level.m_7967_(ordinary);
        try {
            // Empties the reaper's Qi but keeps its maximum, so flight after this tick can only
            // come from the Qi-free Ghost Flight path.
            reaper.setCombatQiForGameTest(0L, 1500L);
            reaper.m_20242_(false);
            reaper.tickCombatFlightForGameTest();
            helper.m_246336_(reaper.canFly()
                    && reaper.getSpellIds().contains(Spell.GHOST_FLIGHT.id())
                    && !reaper.getSpellIds().contains(Spell.QI_FLIGHT.id())
                    && reaper.m_20068_()
                    && reaper.getCurrentQi() == 0L
                    && !reaper.isNpcSwordFlightActive(),
                    "A Difu reaper must fly through Ghost Flight at zero Qi and never mount a sword");

            // Refills Qi before the idle checks, so a grounded reaper with unchanged Qi shows the
            // idle path itself skips flight and drain rather than running out of Qi.
            reaper.m_20242_(false);
            reaper.setCombatQiForGameTest(1500L, 1500L);
            helper.m_246336_(!reaper.automaticTargetScanEnabledForGameTest()
                            && ordinary.automaticTargetScanEnabledForGameTest(),
                    "Only Difu reapers may bypass the six automatic nearest-target searches");
            // Kept so the idle check can prove that twelve ticks drained no Qi at all.
            long reaperQiBeforeIdle = reaper.getCurrentQi();
            WanderingCultivatorEntity.DifuPerformanceProfilerSnapshot reaperIdleProfile;
            // The scope covers only the reaper, and the static counters are reset inside it, so
            // the snapshot counts just these twelve aiStep ticks, with the tick counter set to 1
            // through 12.
            try (NpcCombatProfilerScope ignored = NpcCombatProfilerScope.openForGameTest(List.of(reaper))) {
                WanderingCultivatorEntity.resetDifuPerformanceProfilerForGameTest();
                for (int tick = 1; tick <= 12; tick++) {
                    reaper.f_19797_ = tick;
                    reaper.m_8107_();
                }
                reaperIdleProfile = WanderingCultivatorEntity.difuPerformanceProfilerSnapshotForGameTest();
            }
            // A positive gate count proves the target goals were consulted; a zero delegation
            // count proves none reached the world query.
            helper.m_246336_(reaperIdleProfile.automaticTargetGateChecks() > 0L
                            && reaperIdleProfile.automaticTargetSuperDelegations() == 0L,
                    "The production target selector must stop every reaper goal before its world query");
            // A motion value below 1.0E-8 counts as standing still.
            helper.m_246336_(reaperIdleProfile.idleFlightHeightmapQueries() == 0L
                            && !reaper.m_20068_()
                            && reaper.m_20184_().m_165925_() < 1.0E-8
                            && reaper.getCurrentQi() == reaperQiBeforeIdle,
                    "The production idle-flight path must ground a reaper without heightmap work or Qi drain");
            // The ordinary control runs the same twelve ticks with the opposite expectations:
            // delegations, heightmap queries, flight, movement and a Qi drop must all appear.
            long ordinaryQiBeforeIdle = ordinary.getCurrentQi();
            WanderingCultivatorEntity.DifuPerformanceProfilerSnapshot ordinaryIdleProfile;
            try (NpcCombatProfilerScope ignored = NpcCombatProfilerScope.openForGameTest(List.of(ordinary))) {
                WanderingCultivatorEntity.resetDifuPerformanceProfilerForGameTest();
                for (int tick = 1; tick <= 12; tick++) {
                    ordinary.f_19797_ = tick;
                    ordinary.m_8107_();
                }
                ordinaryIdleProfile = WanderingCultivatorEntity.difuPerformanceProfilerSnapshotForGameTest();
            }
            helper.m_246336_(ordinaryIdleProfile.automaticTargetGateChecks() > 0L
                            && ordinaryIdleProfile.automaticTargetSuperDelegations() > 0L,
                    "The ordinary NPC control must still delegate registered target goals to the shared realm scanner");
            helper.m_246336_(ordinaryIdleProfile.idleFlightHeightmapQueries() > 0L
                            && ordinary.m_20068_()
                            && ordinary.m_20184_().m_165925_() > 1.0E-8
                            && ordinary.getCurrentQi() < ordinaryQiBeforeIdle,
                    "The ordinary NPC control must retain production idle flight, heightmap work, and Qi drain");
            // The attacker joins the level only now, after both idle runs, and the insertion
            // result is itself a check.
            helper.m_246336_(level.m_7967_(attacker),
                    "The combat-flight, shield and threat-scan attacker must enter the level");
            reaper.setCombatQiForGameTest(0L, 1500L);
            reaper.m_20242_(false);
            // Recording the attacker as a damage threat at zero Qi must make the next aiStep
            // target it and take off through Ghost Flight rather than sword flight.
            reaper.rememberDamageThreat(attacker);
            reaper.f_19797_ = 13;
            reaper.m_8107_();
            helper.m_246336_(reaper.m_5448_() == attacker
                            && reaper.m_20068_()
                            && reaper.getCurrentQi() == 0L
                            && !reaper.isNpcSwordFlightActive(),
                    "Production aiStep must activate zero-Qi Ghost Flight for a fighting reaper");
            // Clears the target and the flight state, so the threat-scan phase sees an idle reaper
            // again.
            reaper.m_6710_(null);
            reaper.m_20242_(false);

            reaper.setCombatQiForGameTest(1500L, 1500L);
            NpcCombatThreatDetector.ProfilerSnapshot scan;
            // Both NPCs share one scope and one tick value of 20, so a detection count of exactly
            // 1 means the ordinary NPC scanned and the reaper did not.
            try (NpcCombatProfilerScope ignored = NpcCombatProfilerScope.openForGameTest(List.of(reaper, ordinary))) {
                NpcCombatThreatDetector.resetProfilerForGameTest();
                reaper.f_19797_ = 20;
                ordinary.f_19797_ = 20;
                reaper.threatDetectorForGameTest().tick(reaper);
                ordinary.threatDetectorForGameTest().tick(ordinary);
                scan = NpcCombatThreatDetector.profilerSnapshot();
            }
            helper.m_246336_(scan.detectionTicks() == 1L,
                    "The idle reaper must skip its AABB threat scan while the ordinary control still scans");

            // Each NPC takes 1.0 damage from the attacker, which gives the shield handler a hit to
            // react to before its values and blocks are read.
            reaper.m_6469_(level.m_269111_().m_269333_(attacker), 1.0F);
            ordinary.m_6469_(level.m_269111_().m_269333_(attacker), 1.0F);
            helper.m_246336_(PersonalSpiritShieldHandler.shieldValueForTest(reaper) > 0.0
                            && PersonalSpiritShieldHandler.shieldValueForTest(ordinary) > 0.0,
                    "Both controls must retain the numeric Personal Spirit Shield defense");
            helper.m_246336_(PersonalSpiritShieldHandler.activeBarrierBlocksForTest(reaper).isEmpty()
                            && !PersonalSpiritShieldHandler.activeBarrierBlocksForTest(ordinary).isEmpty(),
                    "Only the reaper must suppress the expensive moving hidden-block shell");
            helper.m_177412_();
        } finally {
            // Runs whether the test passes, fails a check or throws, clearing shield state and
            // discarding entities not already removed; the attacker is discarded even if it never
            // entered the level.
            PersonalSpiritShieldHandler.clearShieldForTest(reaper);
            PersonalSpiritShieldHandler.clearShieldForTest(ordinary);
            if (!reaper.m_213877_()) {
                reaper.m_146870_();
            }
            if (!ordinary.m_213877_()) {
                ordinary.m_146870_();
            }
            if (!attacker.m_213877_()) {
                attacker.m_146870_();
            }
        }
    }

    /**
     * Checks that live morality changes and a rebuilt older save both leave a reaper at neutral
     * morality with its role spells, while an ordinary NPC survives the same save/load round trip
     * unchanged.
     */
    @GameTest(templateNamespace = "teldavo_cultivation",
              m_177046_ = "sect_cleanup_empty",
              m_177043_ = "difuReaperPerformanceV1262Batch",
              m_177047_ = 2,
              m_177042_ = 40)
    public static void difu_reaper_morality_is_neutral_without_changing_ordinary_npcs(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity reaper = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        WanderingCultivatorEntity restored = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        WanderingCultivatorEntity ordinary = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        WanderingCultivatorEntity ordinaryRestored = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        if (reaper == null || restored == null || ordinary == null || ordinaryRestored == null) {
            helper.m_177284_("The morality migration controls must all be creatable");
            return;
        }
        reaper.setDifuReaper(true);
        reaper.setRealmForGameTest(Realm.BODY_INTEGRATION);
        // Setting 999 and then adding -999 drives morality through both live mutation paths; the
        // reaper must read 0 afterwards.
        reaper.setMorality(999);
        reaper.addMorality(-999);

        // Saving the live reaper gives a current-format tag, which the following steps rewrite
        // into an older shape.
        CompoundTag oldReaperTag = new CompoundTag();
        reaper.m_20240_(oldReaperTag);
        Set<String> missingLegacyRoleSpells = Set.of(
                Spell.GHOST_FLIGHT.id(),
                Spell.FIREBALL.id(),
                Spell.ICE_LANCE.id(),
                Spell.WIND_BLADE.id());
        // Type 8 selects the string elements of the saved spell list.
        ListTag savedReaperSpells = oldReaperTag.m_128437_("spells", 8);
        ListTag legacyReaperSpells = new ListTag();
        // Drops the four role spells and both ordinary flight spells, so the two flight spells
        // appended below appear exactly once.
        for (int i = 0; i < savedReaperSpells.size(); i++) {
            String id = savedReaperSpells.m_128778_(i);
            if (!missingLegacyRoleSpells.contains(id)
                    && !Spell.QI_FLIGHT.id().equals(id)
                    && !Spell.SWORD_FLIGHT.id().equals(id)) {
                legacyReaperSpells.add(StringTag.m_129297_(id));
            }
        }
        // Rebuild the spell list as an older save: without these role spells, but with both ordinary flight spells.
        legacyReaperSpells.add(StringTag.m_129297_(Spell.QI_FLIGHT.id()));
        legacyReaperSpells.add(StringTag.m_129297_(Spell.SWORD_FLIGHT.id()));
        oldReaperTag.m_128365_("spells", legacyReaperSpells);
        // Saved morality of 999 and an active sword-flight flag must both be overridden on load,
        // because the restored entity is still flagged as a reaper.
        oldReaperTag.m_128405_("morality", 999);
        oldReaperTag.m_128379_("npcSwordFlightActive", true);
        restored.m_20258_(oldReaperTag);
        // Zero Qi out of 1000 makes the canFly check prove flight without Qi.
        restored.setCombatQiForGameTest(0L, 1000L);

        // The ordinary control shares the realm but has morality 137 and the sword-flight flag, so
        // any reaper-only migration that leaked would change these values.
        ordinary.setRealmForGameTest(Realm.BODY_INTEGRATION);
        ordinary.setMorality(137);
        CompoundTag ordinaryTag = new CompoundTag();
        ordinary.m_20240_(ordinaryTag);
        ordinaryTag.m_128379_("npcSwordFlightActive", true);
        ordinaryRestored.m_20258_(ordinaryTag);

        helper.m_246336_(reaper.getMorality() == 0
                        && restored.isDifuReaper()
                        && restored.getMorality() == 0,
                "Live mutations and old NBT must both clamp every Difu reaper to neutral morality");
        // After loading, the reaper must hold all six role spells, exactly 18 spells in total, and
        // neither ordinary flight spell.
        helper.m_246336_(restored.getRealm() == Realm.BODY_INTEGRATION
                        && restored.getSpellIds().containsAll(List.of(
                        Spell.SOUL_HOOK.id(),
                        Spell.YIN_YANG_EYE.id(),
                        Spell.GHOST_FLIGHT.id(),
                        Spell.FIREBALL.id(),
                        Spell.ICE_LANCE.id(),
                        Spell.WIND_BLADE.id()))
                        && restored.getSpellIds().size() == 18
                        && !restored.getSpellIds().contains(Spell.QI_FLIGHT.id())
                        && !restored.getSpellIds().contains(Spell.SWORD_FLIGHT.id())
                        && restored.canFly()
                        && !restored.isNpcSwordFlightActive(),
                "A capped Body Integration legacy reaper must prioritize all six role spells, fly at zero Qi, and purge both ordinary flight modes");
        helper.m_246336_(!ordinaryRestored.isDifuReaper()
                        && ordinaryRestored.getRealm() == Realm.BODY_INTEGRATION
                        && ordinaryRestored.getMorality() == 137
                        && ordinaryRestored.getSpellIds().contains(Spell.QI_FLIGHT.id())
                        && ordinaryRestored.getSpellIds().contains(Spell.SWORD_FLIGHT.id())
                        && ordinaryRestored.canFly()
                        && ordinaryRestored.isNpcSwordFlightActive(),
                "The same high-realm save/load path must preserve ordinary NPC morality and both legacy flight states outside the exact role");
        helper.m_177412_();
    }

    /**
     * Reads the packaged biome JSON from the classpath and requires that it declares no natural
     * creature spawns.
     */
    @GameTest(templateNamespace = "teldavo_cultivation",
              m_177046_ = "sect_cleanup_empty",
              m_177043_ = "difuReaperPerformanceV1262Batch",
              m_177047_ = 2,
              m_177042_ = 40)
    public static void difu_bone_biome_has_no_natural_persistent_reaper_spawner(GameTestHelper helper) {
        try (InputStream in = TeldavoCultivationMod.class.getResourceAsStream(
                "/data/teldavo_cultivation/worldgen/biome/difu_bone.json")) {
            helper.m_246336_(in != null, "The Difu bone biome resource must be packaged");
            // The preceding check already records a missing resource; returning avoids parsing a
            // null stream.
            if (in == null) {
                return;
            }
            JsonObject root = JsonParser.parseReader(new InputStreamReader(
                    in, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject spawners = root.getAsJsonObject("spawners");
            // The biome must not add natural creature spawns on top of the village population.
            helper.m_246336_(spawners != null && (!spawners.has("creature")
                            || spawners.getAsJsonArray("creature").isEmpty()),
                    "Difu villages must own the finite reaper population; the biome must not respawn more");
            helper.m_177412_();
        } catch (IOException | RuntimeException failure) {
            helper.m_177284_("The packaged Difu biome resource must parse: " + failure.getMessage());
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation",
              m_177046_ = "sect_cleanup_empty",
              m_177043_ = "sectKDeathReworkBatch",
              m_177047_ = 2,
              m_177042_ = 40)
    public static void k4_three_locale_breakthrough_content_never_overlaps_action_button(GameTestHelper helper) {
        // Rendered content heights per locale; the long en_us fixture must scroll rather than grow.
        String[] locales = {"zh_tw", "zh_cn", "en_us"};
        // These rendered heights pair by index with the locales above: 96 for zh_tw, 128 for zh_cn
        // and 356 for en_us.
        int[] renderedContentHeights = {96, 128, 356};
        // Tries three panel top offsets, 0, 17 and 71, so the rules hold wherever the panel sits.
        for (int panelTop : new int[] {0, 17, 71}) {
            BreakthroughLayoutRules.Regions regions = BreakthroughLayoutRules.regions(panelTop);
            helper.m_246336_(regions.hasStrictSeparation() && !regions.overlapsButton(
                    regions.contentTop(), regions.contentBottom()),
                    "The clipped content viewport and action button must have a strict zero-overlap gap");
            for (int i = 0; i < locales.length; i++) {
                int renderedHeight = renderedContentHeights[i];
                int maxScroll = BreakthroughLayoutRules.maxScrollPixels(panelTop, renderedHeight);
                // The visible bottom after full scrolling: for en_us at 356 pixels, fitting inside
                // the viewport requires maxScroll to be at least 356 minus the viewport height,
                // that is contentBottom minus contentTop.
                int bottomAtMaxScroll = regions.contentTop() + renderedHeight - maxScroll;
                helper.m_246336_(bottomAtMaxScroll <= regions.contentBottom()
                                && !regions.overlapsButton(regions.contentTop(), regions.contentBottom()),
                        locales[i] + " content must scroll inside its viewport without covering the button");
            }
        }
        // At panel top 0 the tallest fixture must need some scroll, so the loop above is not
        // passing only because every locale fits without scrolling.
        helper.m_246336_(BreakthroughLayoutRules.maxScrollPixels(0, renderedContentHeights[2]) > 0,
                "The long en_us pressure fixture must exercise the adaptive scroll path");
        helper.m_177412_();
    }

    /**
     * Builds a test fake player from a UUID string, which must be well formed or UUID.fromString
     * throws, then clears its inventory, sets the carried stack to ItemStack.f_41583_ and centres
     * it on the given relative block.
     */
    private static TestFakePlayer player(GameTestHelper helper, ServerLevel level, String uuid,
                                         String name, int x, int y, int z) {
        TestFakePlayer player = new TestFakePlayer(
                level, new GameProfile(UUID.fromString(uuid), name));
        player.m_150109_().m_6211_();
        player.f_36096_.m_142503_(ItemStack.f_41583_);
        BlockPos pos = helper.m_177449_(new BlockPos(x, y, z));
        player.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.0F, 0.0F);
        return player;
    }

    /**
     * Replaces the player's network handler field with a recorder bound to the same server and
     * player, and returns the recorder so a caller can inspect what was sent.
     */
    private static RecordingTitleNetHandler recordTitlePackets(TestFakePlayer player) {
        RecordingTitleNetHandler recorder = new RecordingTitleNetHandler(player.m_20194_(), player);
        player.f_8906_ = recorder;
        return recorder;
    }
}
