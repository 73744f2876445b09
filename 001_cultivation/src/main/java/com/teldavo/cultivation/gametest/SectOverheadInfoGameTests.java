/*
 * Game tests for the sect NPC overhead display: how a role and a hall combine into an identity
 * line, and the rules that time, place, fade and choose the speech bubble. Each test calls static
 * rules on SectNpcIdentityRules and SectNpcOverheadBubbleRules with fixed inputs, and no block or
 * entity is placed. The identity test sweeps every SectRole, the cadence test sweeps 4096 start
 * ticks for one fixed NPC, and the selection test sweeps every category and activity. New enum
 * values are therefore exercised automatically, except where exact counts are pinned.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.sect.SectHall;
import com.teldavo.cultivation.cultivation.sect.SectNpcIdentityRules;
import com.teldavo.cultivation.cultivation.sect.SectNpcOverheadBubbleRules;
import com.teldavo.cultivation.cultivation.sect.SectRole;

import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Runtime contracts for the sect identity and hidden-mood overhead HUD. */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SectOverheadInfoGameTests {
    /**
     * Batch and template shared by all four tests.
     */
    private static final String BATCH = "sectOverheadInfoBatch";
    private static final String TEMPLATE = "sect_cleanup_empty";

    private SectOverheadInfoGameTests() {}

    @GameTest(
            m_177043_ = BATCH,
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177047_ = 1L,
            m_177042_ = 20)
    public static void overheadIdentityShowsHallBeforeRoleOnlyWhereAHallApplies(
            GameTestHelper helper) {
        // A translatable role label. The identity rules receive this object, and the results are
        // compared to it by reference.
        Component elder = Component.m_237115_("sect.teldavo_cultivation.role.elder");
        // An elder holding the TREASURY hall must come back wrapped in the hall_identity key with
        // exactly two arguments.
        Component composed = SectNpcIdentityRules.identity(
                elder, SectRole.ELDER, SectHall.TREASURY);
        helper.m_246336_(
                composed.m_214077_() instanceof TranslatableContents tc
                        && "sect.teldavo_cultivation.hall_identity".equals(tc.m_237508_())
                        && tc.m_237523_().length == 2,
                "An elder holding a hall must render through the two-slot hall identity key");
        // With a null hall the very same instance must be returned, checked with == rather than
        // equals.
        helper.m_246336_(
                SectNpcIdentityRules.identity(elder, SectRole.ELDER, null) == elder,
                "A hall-less elder must keep the bare role component untouched");

        // The gate IS the role model: a role either carries a hall or it cannot
        // render one, and a new role cannot slip past the decision.
        for (SectRole role : SectRole.values()) {
            // For each role, carriesHall must be true only for ELDER. Identity with the
            // ENFORCEMENT hall must then return a new component exactly when carriesHall is true,
            // and the input object otherwise.
            boolean carries = SectNpcIdentityRules.carriesHall(role);
            helper.m_246336_(
                    carries == (role == SectRole.ELDER),
                    role.name() + " must " + (role == SectRole.ELDER ? "" : "not ")
                            + "be eligible for a hall prefix");
            // A fresh label per role, keyed from role.id(), so the comparison below tests against
            // this exact object.
            Component roleText = Component.m_237115_(
                    "sect.teldavo_cultivation.role." + role.id());
            Component out = SectNpcIdentityRules.identity(
                    roleText, role, SectHall.ENFORCEMENT);
            // carries == (out != roleText) means ELDER must get a new object and every other role
            // must get its input back unchanged.
            helper.m_246336_(
                    carries == (out != roleText),
                    role.name() + " composed identity disagrees with carriesHall");
        }
        // Pins the role count at 10, so adding an eleventh role fails here until carriesHall and
        // this test are revisited together.
        helper.m_246336_(
                SectRole.values().length == 10,
                "A new sect role must be ruled on explicitly, got " + SectRole.values().length);
        helper.m_177412_();
    }

    @GameTest(
            m_177043_ = BATCH,
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177047_ = 1L,
            m_177042_ = 20)
    public static void bubbleCadenceStaysBetweenTenAndThirtySeconds(GameTestHelper helper) {
        // Cadence budget in server ticks: 200..600 ticks is 10..30 seconds.
        helper.m_246336_(
                SectNpcOverheadBubbleRules.MIN_CADENCE_TICKS == 200,
                "SECT-B minimum cadence must remain exactly 10 seconds");
        // The upper bound is 600 ticks, which is 30 seconds at 20 ticks per second.
        helper.m_246336_(
                SectNpcOverheadBubbleRules.MAX_CADENCE_TICKS == 600,
                "SECT-B maximum cadence must remain exactly 30 seconds");
        // The call is isWindowActive(now, start, duration) with start at Long.MIN_VALUE. Here 100
        // - Long.MIN_VALUE wraps to Long.MIN_VALUE + 100, a negative elapsed time that a plain
        // elapsed < duration comparison would accept, so the call must return false.
        helper.m_246336_(
                !SectNpcOverheadBubbleRules.isWindowActive(100L, Long.MIN_VALUE, 200),
                "Malformed persisted start time must not survive signed tick overflow");
        // A fixed UUID keeps every seed, and so the whole sweep, the same on each run.
        UUID npc = UUID.fromString("5c7f30fe-2229-4aa6-8a74-9bf6cf2c1170");
        // Each of the 4096 start ticks feeds its own seed from cycleSeed, sampling many durations
        // for the same NPC.
        for (long start = 0L; start < 4096L; start += 1L) {
            SectNpcOverheadBubbleRules.Selection selection =
                    SectNpcOverheadBubbleRules.select(
                            SectNpcOverheadBubbleRules.cycleSeed(npc, start),
                            SectNpcOverheadBubbleRules.Activity.MEDITATING,
                            SectNpcOverheadBubbleRules.Mood.FOCUSED,
                            0);
            // Both ends of 200..600 are inclusive.
            helper.m_246336_(
                    selection.durationTicks() >= 200 && selection.durationTicks() <= 600,
                    "Cadence escaped inclusive 200..600 tick budget: " + selection.durationTicks());
            // The window must still be active at start + duration - 1 and over at start +
            // duration, so it is half-open. For start 0 and duration 200, tick 199 still shows the
            // bubble and tick 200 rotates it.
            helper.m_246336_(
                    SectNpcOverheadBubbleRules.isWindowActive(
                            start + selection.durationTicks() - 1L,
                            start,
                            selection.durationTicks()),
                    "Bubble rotated before its budget expired");
            helper.m_246336_(
                    !SectNpcOverheadBubbleRules.isWindowActive(
                            start + selection.durationTicks(),
                            start,
                            selection.durationTicks()),
                    "Bubble did not rotate exactly at its deadline");
        }
        helper.m_177412_();
    }

    @GameTest(
            m_177043_ = BATCH,
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177047_ = 1L,
            m_177042_ = 20)
    public static void bubbleDistanceGateIsEightBlocksInclusive(GameTestHelper helper) {
        // The argument is a squared distance, so the eight-block limit appears as 64.0, which is 8
        // × 8.
        helper.m_246336_(
                SectNpcOverheadBubbleRules.isWithinDisplayDistance(0.0),
                "Zero distance should display the bubble");
        helper.m_246336_(
                SectNpcOverheadBubbleRules.isWithinDisplayDistance(63.999),
                "A viewer just inside eight blocks should display the bubble");
        // 64.0 itself passes and the next larger double, Math.nextUp(64.0), fails, which pins the
        // comparison at <= 64.
        helper.m_246336_(
                SectNpcOverheadBubbleRules.isWithinDisplayDistance(64.0),
                "Exactly eight blocks must be inclusive");
        helper.m_246336_(
                !SectNpcOverheadBubbleRules.isWithinDisplayDistance(Math.nextUp(64.0)),
                "A viewer beyond eight blocks must not display the bubble");
        // Negative values and NaN must be rejected. NaN fails every ordered comparison, so it is
        // rejected only if the rule requires a passing in-range test.
        helper.m_246336_(
                !SectNpcOverheadBubbleRules.isWithinDisplayDistance(-0.01)
                        && !SectNpcOverheadBubbleRules.isWithinDisplayDistance(Double.NaN),
                "Invalid squared distances must fail closed");
        // fadeAlpha(now, start, duration) with start 100 and duration 200: alpha is 0 at tick 100,
        // fully opaque by tick 110 (ten ticks in), and 0 again at tick 300, the window's end. The
        // first argument is a double, so fractional ticks are allowed.
        helper.m_246336_(
                SectNpcOverheadBubbleRules.fadeAlpha(100.0, 100L, 200) == 0.0f,
                "Bubble must begin fully transparent");
        helper.m_246336_(
                SectNpcOverheadBubbleRules.fadeAlpha(110.0, 100L, 200) == 1.0f,
                "Bubble must finish fading in after ten ticks");
        helper.m_246336_(
                SectNpcOverheadBubbleRules.fadeAlpha(300.0, 100L, 200) == 0.0f,
                "Expired bubble must be fully hidden");
        helper.m_177412_();
    }

    @GameTest(
            m_177043_ = BATCH,
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177047_ = 1L,
            m_177042_ = 20)
    public static void bubbleSelectionUsesThreePoolsAndLiveContext(GameTestHelper helper) {
        // Every category, CONTEXT included, must have at least ten localized lines.
        for (SectNpcOverheadBubbleRules.Category category
                : EnumSet.allOf(SectNpcOverheadBubbleRules.Category.class)) {
            helper.m_246336_(
                    SectNpcOverheadBubbleRules.lineCount(category) >= 10,
                    category + " localization pool must contain at least ten lines");
        }

        int actionRolls = 0;
        int moodRolls = 0;
        int quoteRolls = 0;
        int contextRolls = 0;
        // Rolls 0..99 act as percentages. categoryForRoll must give exactly 60 ACTION, 30 MOOD, 10
        // QUOTE and no CONTEXT, so CONTEXT is never reached through the roll.
        for (int roll = 0; roll < 100; roll++) {
            switch (SectNpcOverheadBubbleRules.categoryForRoll(roll)) {
                case ACTION -> actionRolls++;
                case MOOD -> moodRolls++;
                case QUOTE -> quoteRolls++;
                case CONTEXT -> contextRolls++;
            }
        }
        helper.m_246336_(
                actionRolls == 60 && moodRolls == 30
                        && quoteRolls == 10 && contextRolls == 0,
                "Category budget must remain 60% action / 30% mood / 10% quote");

        // The ACTION pool must hold exactly 45 lines, and sampled ids are pinned to activities.
        // Ids 25 and 26 are alchemy, 27 and 28 refining, 29 morning assembly, 35 sparring, 37
        // watching sparring, 39 revenge, 41 journey mining and 43 pick upgrade. Renumbering these
        // lines breaks the check.
        helper.m_246336_(
                SectNpcOverheadBubbleRules.lineCount(
                        SectNpcOverheadBubbleRules.Category.ACTION) == 45
                        && SectNpcOverheadBubbleRules.lineMatchesActivity(
                                25, SectNpcOverheadBubbleRules.Activity.ALCHEMY_WORK)
                        && SectNpcOverheadBubbleRules.lineMatchesActivity(
                                26, SectNpcOverheadBubbleRules.Activity.ALCHEMY_WORK)
                        && SectNpcOverheadBubbleRules.lineMatchesActivity(
                                27, SectNpcOverheadBubbleRules.Activity.REFINING_WORK)
                        && SectNpcOverheadBubbleRules.lineMatchesActivity(
                                28, SectNpcOverheadBubbleRules.Activity.REFINING_WORK)
                        && SectNpcOverheadBubbleRules.lineMatchesActivity(
                                29, SectNpcOverheadBubbleRules.Activity.MORNING_ASSEMBLY)
                        && SectNpcOverheadBubbleRules.lineMatchesActivity(
                                35, SectNpcOverheadBubbleRules.Activity.SPARRING)
                        && SectNpcOverheadBubbleRules.lineMatchesActivity(
                                37, SectNpcOverheadBubbleRules.Activity.WATCHING_SPARRING)
                        && SectNpcOverheadBubbleRules.lineMatchesActivity(
                                39, SectNpcOverheadBubbleRules.Activity.REVENGE)
                        && SectNpcOverheadBubbleRules.lineMatchesActivity(
                                41, SectNpcOverheadBubbleRules.Activity.JOURNEY_MINE)
                        && SectNpcOverheadBubbleRules.lineMatchesActivity(
                                43, SectNpcOverheadBubbleRules.Activity.PICK_UPGRADE),
                "SECT-C/SECT-D lines 25..38, SECT-F revenge lines 39..40, and SECT-H mining lines 41..45 must remain allowlisted");

        // Journey purposes must map onto their matching bubble activities.
        helper.m_246336_(
                SectNpcOverheadBubbleRules.activityForJourneyPurpose("gather")
                        == SectNpcOverheadBubbleRules.Activity.JOURNEY_GATHER
                        && SectNpcOverheadBubbleRules.activityForJourneyPurpose("hunt")
                        == SectNpcOverheadBubbleRules.Activity.JOURNEY_HUNT
                        && SectNpcOverheadBubbleRules.activityForJourneyPurpose("recruit")
                        == SectNpcOverheadBubbleRules.Activity.JOURNEY_RECRUIT
                        && SectNpcOverheadBubbleRules.activityForJourneyPurpose("return")
                        == SectNpcOverheadBubbleRules.Activity.JOURNEY_RETURN,
                "SECT-A journey purposes must resolve to matching SECT-B activities");

        // Every activity must actually pick an action line that matches it,
        // and must not repeat the same line immediately.
        for (SectNpcOverheadBubbleRules.Activity activity
                : EnumSet.allOf(SectNpcOverheadBubbleRules.Activity.class)) {
            // Seed 0 with previous id 0 picks a first ACTION line. The second call passes that
            // line as the previous id and must get a different one back.
            int first = SectNpcOverheadBubbleRules.selectLineId(
                    SectNpcOverheadBubbleRules.Category.ACTION,
                    activity,
                    SectNpcOverheadBubbleRules.Mood.CALM,
                    0L,
                    0);
            int second = SectNpcOverheadBubbleRules.selectLineId(
                    SectNpcOverheadBubbleRules.Category.ACTION,
                    activity,
                    SectNpcOverheadBubbleRules.Mood.CALM,
                    0L,
                    first);
            // Only the first pick is checked for category and activity below; the second is
            // checked only for differing from the first.
            helper.m_246336_(
                    first != second,
                    "Contextual action line repeated immediately for " + activity);
            // categoryForLineId must map the picked id back to ACTION, and its translation key
            // must carry the action prefix under the overhead bubble keys.
            helper.m_246336_(
                    SectNpcOverheadBubbleRules.categoryForLineId(first)
                            == SectNpcOverheadBubbleRules.Category.ACTION
                            && SectNpcOverheadBubbleRules.lineMatchesActivity(first, activity)
                            && SectNpcOverheadBubbleRules.translationKey(first)
                            .startsWith("hud.teldavo_cultivation.npc_overhead.bubble.action."),
                    "Activity selected a non-action line for " + activity);
        }

        // moodFor(activity, x, y): COMBAT at 1.0, 1.0 is FOCUSED, but lowering the first value to
        // 0.49 makes it WEARY. MEDITATING gives FOCUSED and JOURNEY_GATHER gives TRAVELLING, so
        // the mood follows the activity passed in.
        helper.m_246336_(
                SectNpcOverheadBubbleRules.moodFor(
                        SectNpcOverheadBubbleRules.Activity.COMBAT, 1.0, 1.0)
                                == SectNpcOverheadBubbleRules.Mood.FOCUSED
                        && SectNpcOverheadBubbleRules.moodFor(
                                SectNpcOverheadBubbleRules.Activity.COMBAT, 0.49, 1.0)
                                == SectNpcOverheadBubbleRules.Mood.WEARY
                        && SectNpcOverheadBubbleRules.moodFor(
                                SectNpcOverheadBubbleRules.Activity.MEDITATING, 1.0, 1.0)
                                == SectNpcOverheadBubbleRules.Mood.FOCUSED
                        && SectNpcOverheadBubbleRules.moodFor(
                                SectNpcOverheadBubbleRules.Activity.JOURNEY_GATHER, 1.0, 1.0)
                                == SectNpcOverheadBubbleRules.Mood.TRAVELLING,
                "Mood pool ignored the server's live activity context");
        helper.m_177412_();
    }
}
