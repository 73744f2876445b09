package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.event.FlightAbilityLeaseHandler;
import com.teldavo.cultivation.event.PassiveSpellHandler;
import com.teldavo.cultivation.event.SpiritLockHandler;
import com.teldavo.cultivation.event.SwordFlightHandler;
import com.teldavo.cultivation.event.TechniqueEffectHandler;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * A realm demotion must never leave the player in one of two bad states: holding
 * health above the maximum the lower-tier body supports, or still exercising a
 * realm-gated power after the realm that granted it is gone.
 *
 * The health clamp is checked through {@code TechniqueEffectHandler}'s player tick.
 * The spell gate is checked through {@link Spell#canCastAtRealm}.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class RealmDemotionGameTests {
    /**
     * All tests share one batch and template, and every test takes its own spawn column through
     * the x argument of fixture.
     */
    private static final String BATCH = "realmDemotionBatch";
    private static final String TEMPLATE = "sect_cleanup_empty";
    /**
     * Tolerance for float comparisons between current health and the max-health attribute.
     */
    private static final float EPS = 0.05F;

    private RealmDemotionGameTests() {}

    /**
     * Body Integration, boosted constitution, full health, then a dispersal pill
     * back to mortal. Health stays stale right after the drop and must land on the
     * new max after one Effect Handler tick.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 80)
    public static void dispersalPillDemotionClampsCurrentHealthToTheNewRealmMax(GameTestHelper helper) {
        ServerLevel level = FrostMirrorArmorGameTestSupport.prepare(helper);
        ServerPlayer player = fixture(helper, level, "1416a1", "DemoteDispersal", 2);
        try {
            CultivationData data = FrostMirrorArmorGameTestFixtures.preparePlayer(helper, player, 500L, Realm.BODY_INTEGRATION);
            data.setSubStage(SubStage.EARLY);
            data.setAttrConstitution(53);
            // The raised constitution only reaches max health once this tick rebuilds the
            // attribute modifiers, so peakMax read before the tick would not show the boost.
            tickAttributes(player);

            float peakMax = player.m_21233_();
            // Start from a player at full health.
            player.m_21153_(peakMax);
            // Without a max above 60 the stale-health check after demotion would hold vacuously
            // and the clamp would go untested.
            helper.m_246336_(peakMax > 60.0F, "The Body Integration fixture must actually raise max health before demotion");

            helper.m_246336_(data.dispersalReturnToMortal(), "A Body Integration cultivator must be demotable to mortal");
            // The attribute modifiers are only rebuilt on the next tick: health is briefly stale.
            helper.m_246336_(player.m_21223_() > 60.0F,
                    "Attributes are not rebuilt by the demotion itself; health stays stale until the tick");

            // This second tick rebuilds the modifiers for the mortal realm and must bring health
            // down in the same pass.
            tickAttributes(player);
            // Reads the attribute value itself, so the comparison uses the max the tick just
            // rebuilt.
            float mortalMax = (float) player.m_21133_(Attributes.f_22276_);
            helper.m_246336_(player.m_21223_() <= mortalMax + EPS,
                    "One tick after a realm downgrade, current health must not exceed max health");
            // A full-health player must end exactly on the new max, so health is cut down to it
            // rather than scaled in proportion to the old max.
            helper.m_246336_(Math.abs(player.m_21223_() - mortalMax) <= EPS,
                    "Truncation semantics: a previously full cultivator lands exactly on the new max");
            // Guards against a fixture where both realms share one max, which would let the clamp
            // checks pass without clamping anything.
            helper.m_246336_(mortalMax < peakMax, "The mortal max must actually be lower than the Body Integration max");
            // Reached only when every assertion above held.
            helper.m_177412_();
        } finally {
            // Runs even when an assertion throws, so a failed test does not leave its fake player
            // in the shared template.
            FrostMirrorArmorGameTestSupport.cleanupPlayer(level, player);
        }
    }

    /** The failed-tribulation demotion must be clamped the same way. */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 80)
    public static void tribulationFailureDemotionClampsCurrentHealth(GameTestHelper helper) {
        ServerLevel level = FrostMirrorArmorGameTestSupport.prepare(helper);
        ServerPlayer player = fixture(helper, level, "1416a2", "DemoteTribulation", 3);
        try {
            CultivationData data = FrostMirrorArmorGameTestFixtures.preparePlayer(helper, player, 500L, Realm.BODY_INTEGRATION);
            data.setSubStage(SubStage.EARLY);
            data.setAttrConstitution(53);
            tickAttributes(player);
            // Fills health only after the tick, so it starts at the boosted max rather than the
            // unboosted one.
            player.m_21153_(player.m_21233_());

            Realm before = data.getRealm();
            data.demoteOnFailure();
            // The failure path has to drop at least one realm for this fixture; otherwise the
            // health check below would prove nothing.
            helper.m_246336_(data.getRealm().ordinal() < before.ordinal(), "Tribulation failure must actually lower the realm for this fixture");

            tickAttributes(player);
            helper.m_246336_(player.m_21223_() <= player.m_21133_(Attributes.f_22276_) + EPS,
                    "Tribulation failure must leave health <= max health by the end of the next tick");
            helper.m_177412_();
        } finally {
            FrostMirrorArmorGameTestSupport.cleanupPlayer(level, player);
        }
    }

    /**
     * A raw realm write must also be clamped on the next tick, like the
     * dedicated demotion paths.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 80)
    public static void rawRealmWriteAlsoClampsHealthOnTheNextTick(GameTestHelper helper) {
        ServerLevel level = FrostMirrorArmorGameTestSupport.prepare(helper);
        ServerPlayer player = fixture(helper, level, "1416a3", "DemoteRawWrite", 4);
        try {
            CultivationData data = FrostMirrorArmorGameTestFixtures.preparePlayer(helper, player, 500L, Realm.BODY_INTEGRATION);
            data.setSubStage(SubStage.EARLY);
            tickAttributes(player);
            player.m_21153_(player.m_21233_());

            // Writes the realm directly, bypassing dispersalReturnToMortal and demoteOnFailure;
            // the clamp must still come from the tick alone.
            data.setRealm(Realm.MORTAL);
            // The sub-stage is set again after the raw realm write, matching the EARLY sub-stage
            // the other tests use.
            data.setSubStage(SubStage.EARLY);
            tickAttributes(player);

            helper.m_246336_(player.m_21223_() <= player.m_21133_(Attributes.f_22276_) + EPS,
                    "A raw realm write must converge through the same tick clamp");
            helper.m_177412_();
        } finally {
            FrostMirrorArmorGameTestSupport.cleanupPlayer(level, player);
        }
    }

    // ── Spell access across demotion ───
    // Realm spells behave as ordinary spells for knowledge: they survive every realm
    // change, while use is gated by the realm held at cast time.

    /**
     * Learned realm spells and their enable toggles survive a demotion below their
     * unlock realm, but they can no longer be used there.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 80)
    public static void demotionRetainsSpellKnowledgeButRevokesRealmSpellUse(GameTestHelper helper) {
        ServerLevel level = FrostMirrorArmorGameTestSupport.prepare(helper);
        ServerPlayer player = fixture(helper, level, "1416b1", "DemoteSpellGate", 5);
        try {
            CultivationData data = FrostMirrorArmorGameTestFixtures.preparePlayer(helper, player, 500L, Realm.NASCENT_SOUL,
                    Spell.QI_FLIGHT, Spell.SWORD_FLIGHT, Spell.FIREBALL, Spell.PERSONAL_SPIRIT_SHIELD);
            data.setSubStage(SubStage.EARLY);

            // Precondition: both are genuine realm spells, and they are castable at
            // their unlock realm. Without this, the demotion below proves nothing.
            helper.m_246336_(Spell.isRealmSpell(Spell.QI_FLIGHT) && Spell.isRealmSpell(Spell.SWORD_FLIGHT),
                    "Qi Flight and Sword Flight must remain realm spells for the gate to cover them");
            // Casting must be allowed at the unlock realm; otherwise the refusal after demotion
            // would not show that the demotion caused it.
            helper.m_246336_(Spell.canCastAtRealm(Spell.QI_FLIGHT, Realm.NASCENT_SOUL)
                            && Spell.canCastAtRealm(Spell.SWORD_FLIGHT, Realm.NASCENT_SOUL),
                    "At their unlock realm both flight spells must be castable");

            helper.m_246336_(data.dispersalReturnToMortal(), "The fixture must be demotable to mortal");

            // Knowledge is kept across the demotion; only use is gated.
            helper.m_246336_(data.hasSpell(Spell.QI_FLIGHT) && data.hasSpell(Spell.SWORD_FLIGHT) && data.hasSpell(Spell.FIREBALL),
                    "The ratified contract retains every learned spell across a demotion");
            helper.m_246336_(data.isSpellEnabled(Spell.QI_FLIGHT),
                    "The player's own enable toggle must survive: knowledge and intent are not revoked");
            helper.m_246336_(!Spell.canCastAtRealm(Spell.QI_FLIGHT, Realm.MORTAL)
                            && !Spell.canCastAtRealm(Spell.SWORD_FLIGHT, Realm.MORTAL),
                    "A mortal must not be able to cast realm spells learned at a higher realm");
            // The toggle is still on at this point, so this fails only if the realm check is left
            // out.
            helper.m_246336_(!data.isSpellUsable(Spell.QI_FLIGHT),
                    "isSpellUsable must fold the realm gate into the enable toggle");

            // Passive flight must be withdrawn too, even with Qi available.
            data.setCurrentQi(500L);
            // Qi was refilled just above, so a false result here can only come from the realm
            // gate, not from an empty pool.
            helper.m_246336_(!PassiveSpellHandler.hasEnabledPassiveFlight(data),
                    "Passive flight authorization must be withdrawn even with Qi in the pool");

            // Non-realm spells are not touched by the realm gate.
            helper.m_246336_(Spell.canCastAtRealm(Spell.FIREBALL, Realm.MORTAL),
                    "Book-learned, non-realm spells must never be caught by the realm gate");
            // Personal Spirit Shield is excluded from the realm-spell set, so it
            // remains castable after demotion.
            helper.m_246336_(!Spell.isRealmSpell(Spell.PERSONAL_SPIRIT_SHIELD)
                            && Spell.canCastAtRealm(Spell.PERSONAL_SPIRIT_SHIELD, Realm.MORTAL),
                    "Personal Spirit Shield is deliberately excluded from the realm-spell set so already learned knowledge remains castable after demotion");
            helper.m_177412_();
        } finally {
            FrostMirrorArmorGameTestSupport.cleanupPlayer(level, player);
        }
    }

    /**
     * Sword Flight already in progress must end on the first player tick after
     * the demotion.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 80)
    public static void demotionEndsSwordFlightAlreadyInProgress(GameTestHelper helper) {
        ServerLevel level = FrostMirrorArmorGameTestSupport.prepare(helper);
        ServerPlayer player = fixture(helper, level, "1416b2", "DemoteMidFlight", 6);
        try {
            CultivationData data = FrostMirrorArmorGameTestFixtures.preparePlayer(helper, player, 5000L, Realm.BODY_INTEGRATION,
                    Spell.SWORD_FLIGHT);
            data.setSubStage(SubStage.EARLY);
            player.m_150109_().f_35977_ = 0;
            player.m_150109_().m_6836_(0, new ItemStack(Items.f_42383_));
            // start's return value is asserted together with the active flag, so a setup failure
            // is reported here and not as a demotion failure.
            helper.m_246336_(SwordFlightHandler.start(player) && data.isSwordFlightActive(), "The fixture must actually be sword-flying before the demotion");
            helper.m_246336_(player.m_150110_().f_35935_, "Sword flight must own the vanilla flying flag before the demotion");

            helper.m_246336_(data.dispersalReturnToMortal(), "The mid-flight cultivator must be demotable to mortal");
            // Run the real player-tick handler once after the demotion.
            PassiveSpellHandler.onPlayerTick(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));

            // The check comes after exactly one passive tick, so ending flight may not wait for
            // later ticks.
            helper.m_246336_(!data.isSwordFlightActive(), "A realm drop below Foundation Building must end sword flight, not leave it running");
            helper.m_246336_(!player.m_150110_().f_35935_, "The flight lease must be returned so the demoted player stops flying");
            helper.m_177412_();
        } finally {
            FrostMirrorArmorGameTestSupport.cleanupPlayer(level, player);
        }
    }

    /**
     * A demoted Qi-flight lease has already granted mayfly, so returning it must
     * not leave a stale hidden flying flag that vanilla floating detection kicks.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 80)
    public static void demotionGroundsAPlayerAlreadyQiFlyingMidAir(GameTestHelper helper) {
        ServerLevel level = FrostMirrorArmorGameTestSupport.prepare(helper);
        ServerPlayer player = fixture(helper, level, "1416b3", "DemoteMidQiFlight", 7);
        try {
            CultivationData data = FrostMirrorArmorGameTestFixtures.preparePlayer(helper, player, 5000L, Realm.NASCENT_SOUL,
                    Spell.QI_FLIGHT);
            data.setSubStage(SubStage.EARLY);
            // Only Qi Flight is left enabled among these passives before the lease is set up.
            data.setSpellEnabled(Spell.QI_FLIGHT, true);
            data.setSpellEnabled(Spell.BIGU, false);

            // Establish the normal passive lease through the canonical handler, then
            // simulate a player who has already launched into the air.
            player.m_7678_(player.m_20185_(), player.m_20186_() + 20.0D, player.m_20189_(), 0.0F, 0.0F);
            player.m_6853_(false);
            tickPassives(player);
            helper.m_246336_(player.m_150110_().f_35936_, "Qi Flight at Nascent Soul must grant server-side mayfly");
            // Sets the flying flag by hand after mayfly was granted, to mimic a player who has
            // taken off; the next tick must keep it.
            player.m_150110_().f_35935_ = true;
            tickPassives(player);
            helper.m_246336_(player.m_150110_().f_35936_ && player.m_150110_().f_35935_,
                    "A tick over self-launched flight must leave the player airborne");
            // Position and fall distance are recorded before the demotion so the checks below can
            // tell whether grounding moved the player or reset the fall.
            double x = player.m_20185_();
            double y = player.m_20186_();
            double z = player.m_20189_();
            player.f_19789_ = 7.5F;

            helper.m_246336_(data.dispersalReturnToMortal(), "The mid-flight cultivator must be demotable to mortal");
            tickPassives(player);

            helper.m_246336_(!player.m_150110_().f_35936_,
                    "A mortal must lose the Nascent Soul mayfly grant");
            helper.m_246336_(!player.m_150110_().f_35935_,
                    "The demoted player must actually be grounded, not left flying without mayfly "
                            + "(that desync is what vanilla's floating check kicks players for)");
            // Both flags must be cleared and the lease record must be gone too, or a later tick
            // could act on stale lease data.
            helper.m_246336_(FlightAbilityLeaseHandler.snapshotForGameTest(player) == null,
                    "Releasing the passive lease must not leave stale lease metadata");
            // Exact comparison: any position change at all during grounding fails the test.
            helper.m_246336_(player.m_20185_() == x && player.m_20186_() == y && player.m_20189_() == z,
                    "Grounding must not teleport the player");
            // Gravity must stay on so the grounded player actually falls.
            helper.m_246336_(!player.m_20068_(),
                    "Grounding must leave vanilla gravity on so the player really falls");
            helper.m_246336_(player.f_19789_ == 7.5F,
                    "Grounding must not reset fallDistance — the fall damage is intended");
            helper.m_177412_();
        } finally {
            FrostMirrorArmorGameTestSupport.cleanupPlayer(level, player);
        }
    }

    /**
     * Flight must be revoked even while a restraint makes {@code onPlayerTick}
     * take its early return.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 80)
    public static void demotionRevokesFlightEvenBehindAnEarlyReturnGuard(GameTestHelper helper) {
        ServerLevel level = FrostMirrorArmorGameTestSupport.prepare(helper);
        ServerPlayer player = fixture(helper, level, "1416b4", "DemoteRestrained", 8);
        try {
            CultivationData data = FrostMirrorArmorGameTestFixtures.preparePlayer(helper, player, 5000L, Realm.NASCENT_SOUL,
                    Spell.QI_FLIGHT);
            data.setSubStage(SubStage.EARLY);
            data.setSpellEnabled(Spell.QI_FLIGHT, true);
            data.setSpellEnabled(Spell.BIGU, false);
            player.m_6853_(false);

            tickPassives(player);
            player.m_150110_().f_35935_ = true;
            tickPassives(player);
            helper.m_246336_(player.m_150110_().f_35936_ && player.m_150110_().f_35935_,
                    "The fixture must be Qi-flying before the demotion");

            // Bind the player so the next tick takes the early return.
            helper.m_246336_(SpiritLockHandler.lockEntity(player), "The Spirit Lock fixture must bind the player");
            helper.m_246336_(SpiritLockHandler.isEntityLocked(player),
                    "The restraint must be active so onPlayerTick takes its early-return branch");

            helper.m_246336_(data.dispersalReturnToMortal(), "The restrained cultivator must be demotable to mortal");
            tickPassives(player);

            helper.m_246336_(!player.m_150110_().f_35936_ && !player.m_150110_().f_35935_,
                    "A restrained, demoted player must still have the flight lease returned");
            helper.m_177412_();
        } finally {
            // The lock is cleared before the player is cleaned up, even when an assertion above
            // has thrown.
            SpiritLockHandler.clearEntityLockEverywhere(player);
            FrostMirrorArmorGameTestSupport.cleanupPlayer(level, player);
        }
    }

    // ── helpers ───────────────────────────────────────────────────────────

    private static ServerPlayer fixture(GameTestHelper helper, ServerLevel level, String suffix, String name, int x) {
        // Builds a fixed UUID by left-padding the suffix with zeros to 12 digits, so "1416a1"
        // gives "00000000-0000-0000-0000-0000001416a1". A suffix longer than 12 makes the repeat
        // count negative and throws. Each test passes its own suffix, name and x so the fake
        // players in this batch stay distinct.
        String uuid = "00000000-0000-0000-0000-" + "0".repeat(12 - suffix.length()) + suffix;
        return FrostMirrorArmorGameTestFixtures.fakePlayer(helper, level, uuid, name, new BlockPos(x, 3, 4), 0.0F);
    }

    private static void tickAttributes(ServerPlayer player) {
        // Calls the handler directly with a synthetic END-phase event, so only
        // TechniqueEffectHandler runs, not every listener on the event bus.
        TechniqueEffectHandler.onPlayerTick(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
    }

    private static void tickPassives(ServerPlayer player) {
        // Same direct call for PassiveSpellHandler; flight grants and revocations in these tests
        // happen only when this is called.
        PassiveSpellHandler.onPlayerTick(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
    }
}
