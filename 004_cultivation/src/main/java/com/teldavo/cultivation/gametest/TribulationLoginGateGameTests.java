/*
 * Drives TribulationHandler's per-tick logic on fake players to check three things: the
 * tribulation clock freezes and counts suspended ticks while any suspension reason applies, it
 * resumes with a charge before a bolt lands, and some states end the tribulation as a failure.
 * Each player test builds a strikable fixture with fixturePlayer and arms a Golden Core peak
 * tribulation with startTribulation. It then advances the handler with tick and counts bolts
 * within 24 blocks using boltsNear. Every player test calls cleanup in a finally block, and one
 * test exercises CultivationData persistence without any player.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.config.ModCommonConfig;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.Identity;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.event.OfflineAuthHandler;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.event.SoulStateHandler;
import com.teldavo.cultivation.event.TribulationHandler;

import java.lang.reflect.Field;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Checks that the tribulation clock pauses while the player cannot be struck (spawn shield,
 * missing /login, dimension change, invulnerability flags), resumes once the player is
 * strikable again, and that a suspension or death ends in a failed tribulation.
 *
 * The fixtures are strikable and are meant to be struck: a bolt has to land and reduce
 * health once the suspension ends.
 *
 * TribulationHandler is driven with synthesised TickEvent.PlayerTickEvent instances
 * rather than entity ticks.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class TribulationLoginGateGameTests {

    /**
     * Structure template named by every test; the fixture player is placed high above it rather
     * than inside it.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";
    /**
     * Tag handed to GameTestEntityIsolationHooks.markFixture when each fixture player is created.
     */
    private static final String FIXTURE_TAG = "teldavo_gametest:tribulation_gate_fixture";
    /**
     * Reflective handle to the ServerPlayer field that setSpawnShield writes, so a test can drop
     * the shield at once instead of waiting it out.
     */
    private static final Field SPAWN_INVULNERABLE_TIME = ObfuscationReflectionHelper.findField(
            ServerPlayer.class, "f_8921_");
    /**
     * Reflective handle to the ServerPlayer flag that setChangingDimension toggles to fake an
     * unacknowledged dimension change.
     */
    private static final Field CHANGING_DIMENSION = ObfuscationReflectionHelper.findField(
            ServerPlayer.class, "f_8927_");
    /**
     * Per-strike damage passed to startTribulation; the tests only check that health drops below
     * maximum, not by how much.
     */
    private static final int STRIKE_DAMAGE = 6;
    /**
     * Y level passed when positioning the fixture column above the template's (2, 2, 2) corner.
     */
    private static final int FIXTURE_ALTITUDE = 280;

    /**
     * Holds only static test methods, so it is never instantiated.
     */
    private TribulationLoginGateGameTests() {
    }

    /**
     * A fresh player keeps its 60-tick spawn shield for 200 handler ticks because tick fires no
     * entity tick, so only the suspension counter moves. After the shield is cleared and the
     * charge drained to zero, the first tick must re-arm instead of striking. The check expects a
     * cooldown of 19 after that tick, and the next 21 ticks drain it and fire one bolt.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = 60)
    public static void spawnShieldPausesClockAndResumeGrantsGraceBeforeStriking(GameTestHelper helper) {
        ServerPlayer player = fixturePlayer(helper, "00000000-0000-0000-0000-000000151501", "TribGateSpawn");
        try {
            // Two waves, so firing exactly one strike shows as 2 falling to 1.
            CultivationData data = startTribulation(helper, player, 2);
            // A fresh ServerPlayer carries the vanilla 60-tick spawn shield.
            helper.m_246336_(TribulationHandler.spawnInvulnerableTicks(player) == 60,
                    "a freshly constructed ServerPlayer carries the vanilla 60-tick spawn shield");
            helper.m_246336_(TribulationHandler.suspensionReason(player)
                    == TribulationHandler.SuspendReason.SPAWN_INVULNERABLE,
                    "the spawn shield must be recognised as a suspension reason");

            // Ticks the handler must not turn into cooldown progress.
            tick(player, 200);
            // Suspended ticks must equal the 200 ticks run, showing every suspended tick was
            // counted instead of lost or applied to the cooldown.
            helper.m_246336_(data.isInTribulation()
                            && data.getTribulationStrikesRemaining() == 2
                            && data.getTribulationCooldown() == 60
                            && !data.hasPendingTribulationBolts()
                            && data.getTribulationSuspendedTicks() == 200
                            && boltsNear(player) == 0
                            && player.m_21223_() == player.m_21233_(),
                    "while spawn-invulnerable the tribulation clock must not move: no cooldown decrement, no bolt, no wave consumed");

            // Drop the fixture spawn shield directly at the field.
            setSpawnShield(player, 0);
            helper.m_246336_(TribulationHandler.suspensionReason(player)
                            == TribulationHandler.SuspendReason.NONE,
                    "clearing the spawn shield must make the player strikable again");

            // Drain the charge while a suspension is recorded: the next strikable tick must
            // re-arm a short charge rather than strike at once.
            data.resetTribulationSuspension();
            data.tickTribulationSuspended();
            // With the cooldown at zero, a handler that ignored the recorded suspension would
            // strike on the next tick, which the following check rules out.
            while (data.getTribulationCooldown() > 0) {
                data.decrementTribulationCooldown();
            }
            // This single tick must clear the suspension counter to 0 and leave no bolt.
            tick(player, 1);
            helper.m_246336_(data.getTribulationSuspendedTicks() == 0 && boltsNear(player) == 0
                            && data.getTribulationCooldown() == 19,
                    "the first strikable tick after a suspension re-arms a short charge instead of striking instantly");

            // The re-armed charge drains and the wave strikes the player.
            tick(player, 21);
            helper.m_246336_(data.getTribulationStrikesRemaining() == 1 && boltsNear(player) == 1
                            && player.m_21223_() < player.m_21233_(),
                    "once strikable the wave must fire, consume one strike and hurt the player; strikes="
                            + data.getTribulationStrikesRemaining() + " bolts=" + boltsNear(player)
                            + " health=" + player.m_21223_() + "/" + player.m_21233_()
                            + " cooldown=" + data.getTribulationCooldown() + strikeDiagnostics(player, data));
            // Marks the test as passed only after every earlier check has held.
            helper.m_177412_();
        } finally {
            // Runs even when a check throws, so a failing test still removes its bolts and fake
            // player.
            cleanup(helper, player);
        }
    }

    /**
     * Turns on offline auth, fires the login event so the player stays unauthenticated, and checks
     * that 150 ticks leave the charge at 60. It then checks that markAuthenticated ends the
     * suspension so that 62 ticks later one bolt has landed.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = 60)
    public static void unauthenticatedOfflinePlayerPausesClockUntilLogin(GameTestHelper helper) {
        ServerPlayer player = fixturePlayer(helper, "00000000-0000-0000-0000-000000151502", "TribGateAuth");
        // The config value is shared server state, so the original is captured here and restored
        // in finally.
        boolean originalOfflineAuth = ModCommonConfig.OFFLINE_AUTH_ENABLED.get();
        ModCommonConfig.OFFLINE_AUTH_ENABLED.set(true);
        try {
            // The spawn shield is dropped first so that unauthenticated is the reason left to
            // report.
            setSpawnShield(player, 0);
            // With offline auth enabled, a fresh login leaves the player waiting for /login.
            OfflineAuthHandler.onPlayerLoggedIn(new PlayerEvent.PlayerLoggedInEvent(player));
            helper.m_246336_(!OfflineAuthHandler.isAuthenticated(player)
                            && TribulationHandler.suspensionReason(player) == TribulationHandler.SuspendReason.UNAUTHENTICATED,
                    "a player who has not run /login must be recognised as unauthenticated");
            CultivationData data = startTribulation(helper, player, 2);
            tick(player, 150);
            // The cooldown must not move while the player is unauthenticated.
            helper.m_246336_(data.getTribulationStrikesRemaining() == 2
                            && data.getTribulationCooldown() == 60
                            && data.getTribulationSuspendedTicks() == 150 && boltsNear(player) == 0,
                    "before /login the tribulation must not advance even though the player is online");

            OfflineAuthHandler.markAuthenticated(player);
            helper.m_246336_(TribulationHandler.suspensionReason(player) == TribulationHandler.SuspendReason.NONE,
                    "/login must end the suspension");
            // 62 ticks cover the 60-tick charge left untouched by the suspension, plus a tick for
            // the strike.
            tick(player, 62);
            // The counter must be back at 0 once the player is strikable again.
            helper.m_246336_(data.getTribulationSuspendedTicks() == 0
                            && data.getTribulationStrikesRemaining() == 1 && boltsNear(player) == 1
                            && player.m_21223_() < player.m_21233_(),
                    "after /login the charge must run out and the first bolt must land; strikes="
                            + data.getTribulationStrikesRemaining() + " bolts=" + boltsNear(player)
                            + " health=" + player.m_21223_() + "/" + player.m_21233_()
                            + strikeDiagnostics(player, data));
            helper.m_177412_();
        } finally {
            // Ends the auth session for this fake player before the config is restored.
            OfflineAuthHandler.onPlayerLoggedOut(new PlayerEvent.PlayerLoggedOutEvent(player));
            ModCommonConfig.OFFLINE_AUTH_ENABLED.set(originalOfflineAuth);
            cleanup(helper, player);
        }
    }

    /**
     * Applies three immunity sources one after another for 30 ticks each. The tribulation must
     * stay frozen at 2 strikes and a 60-tick charge, with 90 suspended ticks, and one bolt must
     * land 62 ticks after the last flag clears.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = 60)
    public static void dimensionChangeAndInvulnerabilityFlagsPauseClock(GameTestHelper helper) {
        ServerPlayer player = fixturePlayer(helper, "00000000-0000-0000-0000-000000151503", "TribGateFlags");
        try {
            setSpawnShield(player, 0);
            CultivationData data = startTribulation(helper, player, 2);

            // Set the dimension-change flag directly by reflection.
            setChangingDimension(player, true);
            helper.m_246336_(TribulationHandler.suspensionReason(player)
                    == TribulationHandler.SuspendReason.CHANGING_DIMENSION,
                    "an un-acked dimension change suspends");
            tick(player, 30);
            // Each flag is cleared before the next is set, so every suspensionReason check
            // isolates a single cause.
            setChangingDimension(player, false);

            // Sets the abilities field that the next check ties to INVULNERABLE_ABILITIES.
            player.m_150110_().f_35934_ = true;
            helper.m_246336_(TribulationHandler.suspensionReason(player)
                    == TribulationHandler.SuspendReason.INVULNERABLE_ABILITIES, "creative/spectator abilities suspend");
            tick(player, 30);
            player.m_150110_().f_35934_ = false;

            player.m_20331_(true);
            helper.m_246336_(TribulationHandler.suspensionReason(player)
                    == TribulationHandler.SuspendReason.INVULNERABLE_FLAG, "the Invulnerable entity flag suspends");
            tick(player, 30);

            // 30 + 30 + 30 = 90 suspended ticks, with no strike spent and no bolt spawned.
            helper.m_246336_(data.getTribulationStrikesRemaining() == 2
                            && data.getTribulationCooldown() == 60
                            && data.getTribulationSuspendedTicks() == 90 && boltsNear(player) == 0,
                    "none of the three immunity flags may let the tribulation clock move");

            player.m_20331_(false);
            helper.m_246336_(TribulationHandler.suspensionReason(player) == TribulationHandler.SuspendReason.NONE,
                    "clearing every flag resumes");
            // Same 62-tick margin as the login test: the full 60-tick charge plus the strike.
            tick(player, 62);
            helper.m_246336_(data.getTribulationStrikesRemaining() == 1 && boltsNear(player) == 1,
                    "the wave resumes once the player is strikable");
            helper.m_177412_();
        } finally {
            cleanup(helper, player);
        }
    }

    /**
     * The spawn shield is never cleared here, and tick runs no entity tick, so every handler tick
     * is suspended. After 5999 ticks the tribulation is still alive and the player has not been
     * demoted. Tick 6000 must fail it, and five more ticks must not restart it.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = 100)
    public static void suspensionHasATerminalStateAndFailsTheTribulation(GameTestHelper helper) {
        ServerPlayer player = fixturePlayer(helper, "00000000-0000-0000-0000-000000151504", "TribGateCeiling");
        try {
            // Realm and sub-stage are captured so the failure can be checked as a one-step
            // demotion.
            CultivationData data = startTribulation(helper, player, 3);
            Realm realm = data.getRealm();
            SubStage stage = data.getSubStage();

            tick(player, 5999);
            helper.m_246336_(data.isInTribulation() && data.getTribulationSuspendedTicks() == 5999
                            && data.getRealm() == realm && data.getSubStage() == stage,
                    "one tick below the ceiling the tribulation is still alive and nothing has been demoted");
            // The 6000th suspended tick, which must end the tribulation.
            tick(player, 1);

            // A terminal failure clears the suspension counter and pending bolts, and no bolt is
            // spawned on the way out.
            helper.m_246336_(!data.isInTribulation() && data.getTribulationSuspendedTicks() == 0
                            && !data.hasPendingTribulationBolts() && boltsNear(player) == 0,
                    "at the ceiling the tribulation must reach a terminal state instead of waiting forever");
            // From PEAK the sub-stage ordinal drops by exactly one while the realm stays
            // GOLDEN_CORE.
            helper.m_246336_(data.getRealm() == realm && data.getSubStage().ordinal() == stage.ordinal() - 1,
                    "the terminal state is a failed tribulation: one sub-stage lost, same realm");

            tick(player, 5);
            helper.m_246336_(!data.isInTribulation() && data.getTribulationSuspendedTicks() == 0,
                    "a failed tribulation stays failed; the counter does not resurrect it");
            helper.m_177412_();
        } finally {
            cleanup(helper, player);
        }
    }

    /**
     * Soul state is a suspension that can never end, so a single tick with it set must fail the
     * tribulation. The expected outcome is the same one-sub-stage demotion, with no counter left
     * and no bolt.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = 60)
    public static void soulStateFailsTheTribulationInsteadOfPausingForever(GameTestHelper helper) {
        ServerPlayer player = fixturePlayer(helper, "00000000-0000-0000-0000-000000151505", "TribGateSoul");
        try {
            setSpawnShield(player, 0);
            CultivationData data = startTribulation(helper, player, 3);
            SubStage stage = data.getSubStage();

            data.setSoulState(true);
            tick(player, 1);

            helper.m_246336_(!data.isInTribulation() && data.getSubStage().ordinal() == stage.ordinal() - 1
                            && data.getTribulationSuspendedTicks() == 0 && boltsNear(player) == 0,
                    "a soul can never be struck: the deathless lifespan route must fail the tribulation at once");
            helper.m_177412_();
        } finally {
            // Soul state is cleared through the capability lookup, which is a no-op if the
            // capability is absent.
            CultivationCapability.get(player).ifPresent(c -> c.setSoulState(false));
            cleanup(helper, player);
        }
    }

    /**
     * Checks that a technique-less player dying mid-tribulation keeps vanilla death and still
     * loses the tribulation, with a one-sub-stage demotion. The death event is built and handed to
     * SoulStateHandler directly instead of killing the player.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = 60)
    public static void vanillaDeathWithoutTechniqueFailsTheTribulation(GameTestHelper helper) {
        ServerPlayer player = fixturePlayer(helper, "00000000-0000-0000-0000-000000151506", "TribGateDeath");
        try {
            setSpawnShield(player, 0);
            CultivationData data = startTribulation(helper, player, 3);
            SubStage stage = data.getSubStage();
            helper.m_246336_(!data.hasEquippedTechnique(),
                    "the fixture must be on the technique-less vanilla death route");

            // Move the player below the world floor and fire the death event directly.
            player.m_6034_(player.m_20185_(), helper.m_177100_().m_141937_() - 8.0, player.m_20189_());
            // The damage source comes from the player's own damage-source registry, so no attacker
            // entity is involved.
            LivingDeathEvent death = new LivingDeathEvent(player,
                    player.m_269291_().m_269341_());
            SoulStateHandler.onLivingDeath(death);
            // An uncancelled event means SoulStateHandler left the vanilla death in place.
            helper.m_246336_(!death.isCanceled(),
                    "a technique-less player keeps vanilla death");

            helper.m_246336_(!data.isInTribulation() && data.getSubStage().ordinal() == stage.ordinal() - 1,
                    "dying mid-tribulation must fail it even on the vanilla-death route, so a respawn never resumes it behind a new spawn shield");
            helper.m_177412_();
        } finally {
            cleanup(helper, player);
        }
    }

    /**
     * Works on bare CultivationData objects with no player or handler. 1234 suspended ticks must
     * survive an NBT round trip and copyFrom. Re-arming to at least 20 must keep the longer
     * 60-tick charge. After clearTribulation, serializing and reloading must give no tribulation
     * and a zero counter.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = 60)
    public static void suspensionCounterSurvivesNbtAndClearsWithTheTribulation(GameTestHelper helper) {
        CultivationData active = new CultivationData();
        active.setRealm(Realm.GOLDEN_CORE);
        active.setSubStage(SubStage.PEAK);
        // Three waves at six damage, the same shape the fixtures use, though the third argument
        // differs from the fixtures' 1.
        active.startTribulation(3, 6, 2);
        for (int index = 0; index < 1234; index++) {
            active.tickTribulationSuspended();
        }

        CultivationData restored = new CultivationData();
        restored.deserializeNBT(active.serializeNBT());
        helper.m_246336_(restored.isInTribulation() && restored.getTribulationSuspendedTicks() == 1234,
                "the suspension counter must survive logout/login NBT so a relogin cannot reset the ceiling");

        CultivationData cloned = new CultivationData();
        cloned.copyFrom(restored);
        helper.m_246336_(cloned.getTribulationSuspendedTicks() == 1234,
                "the clone hook must carry the counter too");

        // Re-arming must never shorten a charge that is already longer.
        restored.ensureTribulationCooldownAtLeast(20);
        // A freshly started tribulation holds 60, so a request for at least 20 must leave 60
        // untouched.
        helper.m_246336_(restored.getTribulationCooldown() == 60,
                "re-arming never shortens a charge that is already longer");

        restored.clearTribulation();
        helper.m_246336_(restored.getTribulationSuspendedTicks() == 0,
                "clearing the tribulation clears the counter");
        // Round-trips the cleared data to prove the counter is not written or read back without a
        // live tribulation.
        CultivationData idle = new CultivationData();
        idle.deserializeNBT(restored.serializeNBT());
        helper.m_246336_(!idle.isInTribulation() && idle.getTribulationSuspendedTicks() == 0,
                "a stale counter without a live tribulation must not be restored");
        helper.m_177412_();
    }

    // A fake player that can be hurt: it is only immune while changing dimension or while
    // flagged invulnerable, and it accepts harm from other players.
    private static final class StrikableFakePlayer extends FakePlayer {
        private StrikableFakePlayer(ServerLevel level, GameProfile profile) {
            super(level, profile);
        }

        /**
         * Ignores the damage source, so immunity depends only on the two checks returned here.
         */
        @Override
        public boolean m_6673_(DamageSource source) {
            return m_8958_() || super.m_20147_();
        }

        /**
         * Every player may harm this fixture, whatever the player.
         */
        @Override
        public boolean m_7099_(Player player) {
            return true;
        }
    }

    /**
     * Each test passes its own fixed UUID and name, so the fixtures are distinct profiles. Health
     * is set to maximum so later checks can detect a strike by comparing health with maximum
     * health.
     */
    private static ServerPlayer fixturePlayer(GameTestHelper helper, String uuid, String name) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = new StrikableFakePlayer(level,
                new GameProfile(UUID.fromString(uuid), name));
        // Reset abilities and flags so the fixture can be hurt.
        player.m_150110_().f_35934_ = false;
        player.m_150110_().f_35937_ = false;
        player.m_20331_(false);
        // Health must start at maximum for the checks that health is below maximum to mean a
        // strike landed.
        player.m_21153_(player.m_21233_());
        // Clear vanilla per-hit invulnerability frames.
        player.f_19802_ = 0;
        player.m_20095_();

        // Place the fixture high above the template.
        BlockPos pos = helper.m_177449_(new BlockPos(2, 2, 2)).m_175288_(FIXTURE_ALTITUDE);
        // The 0.5 offsets centre the player on the block column.
        player.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.0F, 0.0F);
        // Tags the player for the isolation hooks that cleanup later hands it to.
        GameTestEntityIsolationHooks.markFixture(helper, player, FIXTURE_TAG);
        return player;
    }

    /**
     * Returns the player's CultivationData after setting it to Golden Core peak with a fresh
     * tribulation of the given wave count. The method fails the test if the capability is missing.
     */
    private static CultivationData startTribulation(GameTestHelper helper, ServerPlayer player, int waves) {
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) {
            helper.m_177284_("the fixture player must carry cultivation data");
            // Ends the method should the preceding failure call ever return, so data is never
            // dereferenced as null.
            throw new IllegalStateException("unreachable");
        }
        // Golden-core peak fixture with soul state, body defense, defense and qi off, so the
        // outcome depends on the tribulation's own strike damage.
        data.setRealm(Realm.GOLDEN_CORE);
        data.setSubStage(SubStage.PEAK);
        data.setSoulState(false);
        data.setBodyDefenseEnabled(false);
        data.setDefense(0);
        data.setCurrentQi(0L);
        data.setIdentityId(Identity.FARMER.id());
        // Starts the tribulation with the requested waves, STRIKE_DAMAGE per strike, and 1 as the
        // third argument.
        data.startTribulation(waves, STRIKE_DAMAGE, 1);
        // Every test's later arithmetic assumes this starting state: cooldown 60 and suspended
        // ticks 0.
        helper.m_246336_(data.isInTribulation() && data.getTribulationCooldown() == 60
                        && data.getTribulationSuspendedTicks() == 0,
                "a fresh tribulation starts charged and unsuspended");
        return data;
    }

    /**
     * Each iteration is one handler call with an END-phase event. No entity tick runs, so vanilla
     * timers such as the spawn shield never count down on their own.
     */
    private static void tick(ServerPlayer player, int ticks) {
        for (int index = 0; index < ticks; index++) {
            TribulationHandler.onPlayerTick(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
        }
    }

    /**
     * Describes the state behind a strike so a failing assertion shows which factor
     * diverged instead of only "health did not change".
     */
    private static String strikeDiagnostics(ServerPlayer player, CultivationData data) {
        // Gathers the dome, damage, defense, qi and health inputs into one string that is appended
        // to failure messages.
        ServerLevel level = player.m_284548_();
        boolean dome = SectProtectionDomeHandler.domeContaining(
                level, player.m_20185_(), player.m_20186_(), player.m_20189_()) != null;
        return " dome=" + dome + " strikeDmg=" + data.getCurrentTribulationStrikeDamage()
                + " bodyDefense=" + data.isBodyDefenseEnabled() + " qi=" + data.getCurrentQi()
                + " morality=" + data.getMorality()
                + " invulnerableTime=" + player.f_19802_
                + " spawnInv=" + TribulationHandler.spawnInvulnerableTicks(player)
                + " lastDamage=" + (player.m_21225_() == null
                ? "none" : player.m_21225_().m_19385_())
                + " y=" + player.m_20186_() + " alive=" + player.m_6084_();
    }

    /**
     * Counts every bolt-type entity within 24 blocks of the player's box, the same radius that
     * cleanup clears.
     */
    private static int boltsNear(ServerPlayer player) {
        return player.m_284548_().m_142425_(EntityType.f_20465_,
                player.m_20191_().m_82400_(24.0D), bolt -> true).size();
    }

    /**
     * Writes the shield ticks straight into the field, wrapping any access failure in an unchecked
     * exception so tests need no checked handling.
     */
    private static void setSpawnShield(ServerPlayer player, int ticks) {
        try {
            SPAWN_INVULNERABLE_TIME.setInt(player, ticks);
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException("Could not set the fixture spawn shield", exception);
        }
    }

    /**
     * Same wrapping as setSpawnShield, for the dimension-change flag.
     */
    private static void setChangingDimension(ServerPlayer player, boolean changing) {
        try {
            CHANGING_DIMENSION.setBoolean(player, changing);
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException("Could not set the fixture dimension-change flag", exception);
        }
    }

    /**
     * Discards every non-player entity within 24 blocks, which includes any bolts. It then clears
     * soul state and the tribulation, and passes fake players to the isolation hooks to remove or
     * quarantine.
     */
    private static void cleanup(GameTestHelper helper, ServerPlayer player) {
        ServerLevel level = helper.m_177100_();
        AABB area = player.m_20191_().m_82400_(24.0D);
        // The predicate keeps players out of the list, so the fixture itself is not discarded
        // here.
        List<Entity> stray = level.m_6249_(null, area, candidate -> !(candidate instanceof Player));
        for (Entity entity : stray) {
            entity.m_146870_();
        }
        CultivationCapability.get(player).ifPresent(data -> {
            data.setSoulState(false);
            data.clearTribulation();
        });
        if (player instanceof FakePlayer fakePlayer) {
            GameTestEntityIsolationHooks.removeRegisteredOrQuarantineFakePlayer(level, fakePlayer);
        }
    }
}
