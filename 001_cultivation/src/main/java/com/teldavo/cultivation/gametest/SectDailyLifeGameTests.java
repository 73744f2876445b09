/*
 * Four server game tests check a sect's daily schedule, its ambient scenes such as greetings and
 * sparring, and the department snapshot the UI reads, all through a sect saved in the level's
 * SectSavedData. Each test first builds a DailyLifeFixture, which lays a flat stone pad, generates
 * one sect at the pad's center and registers a main hall. It then spawns and registers disciples
 * through member(), drives the day time, and reads state back through the entity's getters and
 * SectSavedData's game-test hooks. Every test calls fixture.cleanup() in a finally block, so NPCs,
 * placed blocks and the day time are put back even when a check fails partway.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.block.alchemy.AlchemyFurnaceStructure;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.sect.SectAmbientInteractionRules;
import com.teldavo.cultivation.cultivation.sect.SectDailyScheduleRules;
import com.teldavo.cultivation.cultivation.sect.SectDepartmentType;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SectDailyLifeGameTests {
    /**
     * Structure template shared by all four tests; the fixture places its own pad in it rather
     * than relying on its contents.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";
    /**
     * Tag passed to GameTestEntityIsolationHooks.markFixture for every spawned NPC, so the
     * fixture's purge calls can find them.
     */
    private static final String FIXTURE_TAG = "teldavo_gametest:sect_daily_life_fixture";
    /**
     * Only the difference FLOOR_Y - FEET_Y is used, as a y offset of -1 from center, which puts
     * the stone floor one block under the feet level.
     */
    private static final int FLOOR_Y = 3;
    /**
     * Also the y of the relative position (16, 4, 16) that create() converts into the absolute
     * center.
     */
    private static final int FEET_Y = 4;

    private SectDailyLifeGameTests() {
    }

    /**
     * Each test has its own batch name, and all four share the same template and the same value 2L
     * for m_177047_.
     */
    @GameTest(m_177043_ = "sectDailyScheduleBatch", templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 120)
    public static void scheduleBoundariesDriveServerActivityAndJourneyAlwaysWins(
            GameTestHelper helper) {
        // Each test passes its own seed, and that seed feeds both sect generation and the member
        // UUIDs, so fixtures from different tests never share identities.
        DailyLifeFixture fixture = DailyLifeFixture.create(helper, 1_172_001L);
        try {
            // Pure checks on phaseAt with no world state: -1 must wrap to 23,999 and so be night,
            // 0 to 999 is morning assembly, 1,000 to 11,999 is day duties, 12,000 to 23,999 is
            // night, and 24,000 wraps back to 0, which is morning.
            helper.m_246336_(SectDailyScheduleRules.phaseAt(-1L)
                            == SectDailyScheduleRules.Phase.NIGHT_MEDITATION
                            && SectDailyScheduleRules.phaseAt(0L)
                            == SectDailyScheduleRules.Phase.MORNING_ASSEMBLY
                            && SectDailyScheduleRules.phaseAt(999L)
                            == SectDailyScheduleRules.Phase.MORNING_ASSEMBLY
                            && SectDailyScheduleRules.phaseAt(1_000L)
                            == SectDailyScheduleRules.Phase.DAY_DUTIES
                            && SectDailyScheduleRules.phaseAt(11_999L)
                            == SectDailyScheduleRules.Phase.DAY_DUTIES
                            && SectDailyScheduleRules.phaseAt(12_000L)
                            == SectDailyScheduleRules.Phase.NIGHT_MEDITATION
                            && SectDailyScheduleRules.phaseAt(23_999L)
                            == SectDailyScheduleRules.Phase.NIGHT_MEDITATION
                            && SectDailyScheduleRules.phaseAt(24_000L)
                            == SectDailyScheduleRules.Phase.MORNING_ASSEMBLY,
                    "SECT-D phase boundaries must use floorMod across the complete 24,000-tick day");

            // Single member of this fixture, so later the snapshot's first member row can only be
            // this disciple.
            WanderingCultivatorEntity disciple = fixture.member(
                    "routine_disciple", SectRole.OUTER_DISCIPLE,
                    Realm.QI_REFINING, fixture.center, false);
            // The pattern is to set the time, run m_8107_ once on the disciple, then read its
            // activity, so each read reflects the newly set phase.
            fixture.level.m_8615_(0L);
            disciple.m_8107_();
            helper.m_246336_(disciple.getSectDailyActivity() == SectDailyScheduleRules.Activity.MORNING_ASSEMBLY,
                    "Sunrise must assign the main-hall morning assembly activity");
            // With no journey active, the morning lookup at game time 0 must produce a non-null
            // target.
            helper.m_246336_(fixture.data.dailyScheduleTarget(
                            fixture.level, fixture.sect.id, disciple.m_20148_(), 0L, false) != null,
                    "Morning assembly must resolve one loaded, supported formation slot");

            fixture.level.m_8615_(1_000L);
            disciple.m_8107_();
            helper.m_246336_(disciple.getSectDailyActivity() == SectDailyScheduleRules.Activity.DAY_CULTIVATION,
                    "An unassigned daytime disciple must cultivate under headquarters");
            fixture.level.m_8615_(12_000L);
            disciple.m_8107_();
            helper.m_246336_(disciple.getSectDailyActivity() == SectDailyScheduleRules.Activity.NIGHT_MEDITATION
                            && !disciple.m_5803_(),
                    "Night must meditate and must never re-enter the superseded bed routine");
            // Starts a GATHER journey carrying one stack of Items.f_151050_. This must succeed,
            // because the null-target check below only proves journey priority if the journey
            // really exists.
            helper.m_246336_(fixture.data.beginJourneyForGameTest(
                            fixture.level, fixture.sect.id, disciple.m_20148_(),
                            SectSavedData.JourneyKind.GATHER,
                            new ItemStack(Items.f_151050_)),
                    "Journey-priority fixture must start a real durable journey");
            // Time goes back to morning so the null target can't be blamed on the phase: at 0 the
            // same lookup returned a target before the journey began.
            fixture.level.m_8615_(0L);
            helper.m_246336_(fixture.data.dailyScheduleTarget(
                            fixture.level, fixture.sect.id, disciple.m_20148_(), 0L, false) == null,
                    "A journey member must expose no schedule target in any phase");
            // The snapshot is built on the server side, and because the fixture has one member,
            // row 0 of "members" is the journeying disciple.
            CompoundTag snapshot = fixture.data.departmentUiSnapshotForGameTest(
                    fixture.level, fixture.sect.id);
            helper.m_246336_("journey".equals(
                            snapshot.m_128437_("members", 10)
                                    .m_128728_(0).m_128461_("activityId")),
                    "The server UI snapshot must keep journey above the sunrise routine");
            // Called last, after every check in the try block.
            helper.m_177412_();
        } finally {
            // Runs whether the checks pass or throw, so the next test starts without this test's
            // NPCs, blocks or changed day time.
            fixture.cleanup();
        }
    }

    @GameTest(m_177043_ = "sectAmbientBudgetBatch", templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 80)
    public static void ambientBudgetStartsOneSceneAndRespectsParticipantCooldown(
            GameTestHelper helper) {
        // Seed 1_172_002 gives this test its own sect and member UUIDs.
        DailyLifeFixture fixture = DailyLifeFixture.create(helper, 1_172_002L);
        try {
            // The first call, with DAY_DUTIES, 0, 2, 100L and 100L, is the passing baseline. Each
            // later call changes exactly one argument and must fail: MORNING_ASSEMBLY for the
            // phase, 2 for the second argument, 1 for the third, and 99L against 100L for the
            // time.
            helper.m_246336_(SectAmbientInteractionRules.canStart(
                            SectDailyScheduleRules.Phase.DAY_DUTIES, 0, 2, 100L, 100L)
                            && !SectAmbientInteractionRules.canStart(
                            SectDailyScheduleRules.Phase.MORNING_ASSEMBLY, 0, 2, 100L, 100L)
                            && !SectAmbientInteractionRules.canStart(
                            SectDailyScheduleRules.Phase.DAY_DUTIES, 2, 2, 100L, 100L)
                            && !SectAmbientInteractionRules.canStart(
                            SectDailyScheduleRules.Phase.DAY_DUTIES, 0, 1, 100L, 100L)
                            && !SectAmbientInteractionRules.canStart(
                            SectDailyScheduleRules.Phase.DAY_DUTIES, 0, 2, 99L, 100L),
                    "The ambient gate must enforce phase, level budget, pair size, and cooldown");
            // Samples 512 consecutive seeds, and every generated cooldown must lie in 1,800 to
            // 4,200 inclusive.
            for (long seed = 0L; seed < 512L; seed++) {
                int cooldown = SectAmbientInteractionRules.nextSectCooldown(seed);
                helper.m_246336_(cooldown >= 1800 && cooldown <= 4200,
                        "A generated sect cooldown escaped the low-frequency inclusive budget");
            }

            // The two disciples have different roles and the same realm, and they run with AI
            // (noAi false).
            WanderingCultivatorEntity first = fixture.member(
                    "greeting_first", SectRole.OUTER_DISCIPLE,
                    Realm.QI_REFINING, fixture.center.m_122025_(2), false);
            WanderingCultivatorEntity second = fixture.member(
                    "greeting_second", SectRole.INNER_DISCIPLE,
                    Realm.QI_REFINING, fixture.center.m_122030_(2), false);
            // 2,000 falls in DAY_DUTIES (1,000 to 11,999), the only phase the baseline gate above
            // accepts.
            fixture.level.m_8615_(2_000L);
            helper.m_246336_(fixture.data.startAmbientInteractionForGameTest(
                            fixture.level, fixture.sect.id,
                            SectAmbientInteractionRules.Kind.GREETING),
                    "Two eligible loaded disciples must start one real greeting scene");
            // After one successful start, the sect must report one scene and two participants.
            helper.m_246336_(fixture.data.ambientSceneCountForGameTest(
                            fixture.level, fixture.sect.id) == 1
                            && fixture.data.ambientParticipantCountForGameTest(
                            fixture.level, fixture.sect.id) == 2,
                    "One sect scene must consume exactly one scene budget and two participants");
            helper.m_246336_(first.getSectDailyActivity()
                                    == SectDailyScheduleRules.Activity.GREETING
                            && second.getSectDailyActivity()
                            == SectDailyScheduleRules.Activity.GREETING,
                    "The server must sync greeting activity to both participants");
            // Tried while the greeting is still active and with a different kind, so the refusal
            // comes from the active scene and not from the kind.
            helper.m_246336_(!fixture.data.startAmbientInteractionForGameTest(
                            fixture.level, fixture.sect.id,
                            SectAmbientInteractionRules.Kind.CONVERSATION),
                    "A sect with an active scene must not start a second ambient interaction");
            // Both participants are cancelled so that no active scene remains, which leaves the
            // per-NPC cooldown as the only reason the next start can be refused.
            first.cancelSectAmbientInteraction();
            second.cancelSectAmbientInteraction();
            // Compares each NPC's cooldown deadline with the level's current game time from
            // m_46467_(); both must still be in the future.
            helper.m_246336_(!fixture.data.startAmbientInteractionForGameTest(
                            fixture.level, fixture.sect.id,
                            SectAmbientInteractionRules.Kind.GREETING)
                            && first.getSectAmbientCooldownUntilGameTime()
                            > fixture.level.m_46467_()
                            && second.getSectAmbientCooldownUntilGameTime()
                            > fixture.level.m_46467_(),
                    "The same pair must remain unavailable until both per-NPC cooldowns expire");
            helper.m_177412_();
        } finally {
            fixture.cleanup();
        }
    }

    @GameTest(m_177043_ = "sectSparringSafetyBatch", templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 80)
    public static void sparringIsAnimationOnlyNonLethalAndLogsExactlyOnce(
            GameTestHelper helper) {
        // The two members use the FOUNDATION_BUILDING realm, unlike the QI_REFINING pair in the
        // greeting test.
        DailyLifeFixture fixture = DailyLifeFixture.create(helper, 1_172_003L);
        try {
            WanderingCultivatorEntity first = fixture.member(
                    "spar_first", SectRole.OUTER_DISCIPLE,
                    Realm.FOUNDATION_BUILDING, fixture.center.m_122025_(2), false);
            WanderingCultivatorEntity second = fixture.member(
                    "spar_second", SectRole.INNER_DISCIPLE,
                    Realm.FOUNDATION_BUILDING, fixture.center.m_122030_(2), false);
            // Low, unequal health values (1.25 and 2.50) make any damage from the performance show
            // up in the exact float comparison below.
            first.m_21153_(1.25F);
            second.m_21153_(2.50F);
            // Qi is set below its maximum (37 and 41 out of 80), so either a gain or a loss would
            // change the value read back.
            first.setCombatQiForGameTest(37L, 80L);
            second.setCombatQiForGameTest(41L, 80L);
            // Baselines are captured before the scene starts and compared with == after 100 beats.
            float firstHealth = first.m_21223_();
            float secondHealth = second.m_21223_();
            long firstQi = first.getCurrentQi();
            long secondQi = second.getCurrentQi();

            fixture.level.m_8615_(2_000L);
            helper.m_246336_(fixture.data.startAmbientInteractionForGameTest(
                            fixture.level, fixture.sect.id,
                            SectAmbientInteractionRules.Kind.SPARRING),
                    "Two nearby disciples must start the real plaza sparring performance");
            // Drives 100 beats of the scene directly on both actors, alternating first then second
            // each beat.
            for (int beat = 0; beat < 100; beat++) {
                first.tickSectAmbientInteractionForGameTest();
                second.tickSectAmbientInteractionForGameTest();
            }
            // One m_8107_ on each actor after the beats, before their bubble line ids are read.
            first.m_8107_();
            second.m_8107_();
            int firstLine = first.getSectOverheadBubbleLineId();
            int secondLine = second.getSectOverheadBubbleLineId();

            // Exact equality on health and Qi, so even a fractional change counts.
            helper.m_246336_(first.m_21223_() == firstHealth
                            && second.m_21223_() == secondHealth
                            && first.getCurrentQi() == firstQi
                            && second.getCurrentQi() == secondQi,
                    "Animation-only sparring must change neither health nor Qi, even at low health");
            // Both must still pass m_6084_(), have a null m_5448_(), and not be recorded by the
            // saved data as a same-sect combat pair.
            helper.m_246336_(first.m_6084_() && second.m_6084_()
                            && first.m_5448_() == null && second.m_5448_() == null
                            && !fixture.data.hasSameSectCombatPair(first, second),
                    "Sparring must create no lethal combat target or persistent same-sect hostility pair");
            // The accepted ids are exactly 35 and 36 for each actor.
            helper.m_246336_((firstLine == 35 || firstLine == 36)
                            && (secondLine == 35 || secondLine == 36),
                    "Both sparring actors must force a truthful contextual ACTION bubble");
            // The SPARRING event count is per sect, and it must be exactly 1 after the whole
            // 100-beat scene, not one per beat or per actor.
            helper.m_246336_(fixture.data.eventCountForGameTest(
                            fixture.sect.id, SectSavedData.SectEventType.SPARRING) == 1
                            && "interaction".equals(fixture.data.eventCategoryForGameTest(
                            SectSavedData.SectEventType.SPARRING)),
                    "One scene must append exactly one interaction-category SPARRING event");
            helper.m_177412_();
        } finally {
            fixture.cleanup();
        }
    }

    @GameTest(m_177043_ = "sectDepartmentUiDataBatch", templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 180)
    public static void departmentSnapshotGroupsEveryoneAndCarriesStatusOutputAndLogs(
            GameTestHelper helper) {
        // Every member in this test is spawned with noAi true, so staffing comes only from
        // tickDepartmentsForGameTest and not from movement.
        DailyLifeFixture fixture = DailyLifeFixture.create(helper, 1_172_004L);
        try {
            // The roster is one master, three elders and four outer disciples, which makes eight
            // members, the figure the snapshot checks below.
            fixture.member("ui_master", SectRole.MASTER,
                    Realm.SOUL_FORMATION, fixture.center.m_7918_(0, 0, -4), true);
            // Elders stand at x offsets -1 to 1, two blocks north of center.
            for (int index = 0; index < 3; index++) {
                fixture.member("ui_elder_" + index, SectRole.ELDER,
                        Realm.GOLDEN_CORE, fixture.center.m_7918_(index - 1, 0, -2), true);
            }
            // Outer disciples stand at x offsets -2 to 1, two blocks south of center.
            for (int index = 0; index < 4; index++) {
                fixture.member("ui_outer_" + index, SectRole.OUTER_DISCIPLE,
                        Realm.QI_REFINING, fixture.center.m_7918_(index - 2, 0, 2), true);
            }
            // The alchemy core sits two blocks above feet level and seven blocks south, clear of
            // the member positions.
            BlockPos core = fixture.center.m_7918_(0, 2, 7);
            fixture.buildAlchemy(core);
            // One department tick after the furnace exists is what assigns staff. The expected
            // result is one elder and one outer disciple in alchemy.
            fixture.data.tickDepartmentsForGameTest(fixture.level);
            helper.m_246336_(fixture.data.departmentRoleCountForGameTest(
                            fixture.sect.id, SectDepartmentType.ALCHEMY, SectRole.ELDER) == 1
                            && fixture.data.departmentRoleCountForGameTest(
                            fixture.sect.id, SectDepartmentType.ALCHEMY,
                            SectRole.OUTER_DISCIPLE) == 1,
                    "SECT-C staffing must provide one elder and one disciple to the UI fixture");
            // The elder found here is both the worker credited with output and the chiefUuid the
            // alchemy row must report.
            UUID worker = fixture.data.firstDepartmentMemberForGameTest(
                    fixture.sect.id, SectDepartmentType.ALCHEMY, SectRole.ELDER);
            helper.m_246336_(worker != null,
                    "The alchemy department must expose its elder chief");
            // One herb stack goes into the warehouse before work is credited.
            fixture.data.addWarehouseStackForGameTest(
                    fixture.sect.id, new ItemStack(ModItems.HERB.get()));
            // Credits exactly workPointsPerOutput() points, one output's worth, so the snapshot is
            // expected to show producedToday == 1.
            fixture.data.addDepartmentWorkCreditsForGameTest(
                    fixture.level, fixture.sect.id, SectDepartmentType.ALCHEMY,
                    worker, SectDepartmentType.ALCHEMY.workPointsPerOutput());
            // 1,000 is the first DAY_DUTIES tick, matching the "day_cultivation" and
            // "department_work" statuses checked below.
            fixture.level.m_8615_(1_000L);

            CompoundTag snapshot = fixture.data.departmentUiSnapshotForGameTest(
                    fixture.level, fixture.sect.id);
            ListTag members = snapshot.m_128437_("members", 10);
            ListTag departments = snapshot.m_128437_("departments", 10);
            // Eight members, one per spawned NPC, and four department rows.
            helper.m_246336_(members.size() == 8 && departments.size() == 4,
                    "The formal organization payload must contain headquarters, enforcement, alchemy, and herbal halls");
            // The UUID set catches any member listed twice, and the four counters catch a wrong
            // hall assignment. Rows with another departmentId fall into none of the counters.
            Set<UUID> uniqueMembers = new HashSet<>();
            int headquartersMembers = 0;
            int enforcementMembers = 0;
            int alchemyMembers = 0;
            int herbalMembers = 0;
            // Each row must have "uuid" and a non-blank "activityId", and the check runs once per
            // row.
            for (int index = 0; index < members.size(); index++) {
                CompoundTag row = members.m_128728_(index);
                helper.m_246336_(row.m_128403_("uuid")
                                && !row.m_128461_("activityId").isBlank(),
                        "Every member row must carry UUID and server-authored activity");
                uniqueMembers.add(row.m_128342_("uuid"));
                if ("headquarters".equals(row.m_128461_("departmentId"))) {
                    headquartersMembers++;
                }
                if ("enforcement".equals(row.m_128461_("departmentId"))) {
                    enforcementMembers++;
                }
                if ("alchemy".equals(row.m_128461_("departmentId"))) {
                    alchemyMembers++;
                }
                if ("herbal".equals(row.m_128461_("departmentId"))) {
                    herbalMembers++;
                }
            }
            // 3 + 1 + 2 + 2 = 8 together with eight unique UUIDs means each member is counted in
            // exactly one of the four halls.
            helper.m_246336_(uniqueMembers.size() == 8
                            && headquartersMembers == 3 && enforcementMembers == 1
                            && alchemyMembers == 2 && herbalMembers == 2,
                    "Every member must appear exactly once across formal halls and headquarters");

            CompoundTag headquarters = departmentRow(departments, "headquarters");
            CompoundTag enforcement = departmentRow(departments, "enforcement");
            CompoundTag alchemy = departmentRow(departments, "alchemy");
            CompoundTag herbal = departmentRow(departments, "herbal");
            // Each department row is null-checked first, because departmentRow returns null when
            // an id is missing.
            helper.m_246336_(headquarters != null
                            && headquarters.m_128451_("memberCount") == 3
                            && "day_cultivation".equals(headquarters.m_128461_("statusId")),
                    "Headquarters row must carry only the three unassigned members and daytime status");
            helper.m_246336_(enforcement != null
                            && enforcement.m_128451_("memberCount") == 1
                            && enforcement.m_128403_("chiefUuid")
                            && herbal != null
                            && herbal.m_128451_("memberCount") == 2
                            && herbal.m_128403_("chiefUuid"),
                    "The always-founded enforcement hall and derived herbal hall must both be server-authored rows");
            // The alchemy row must name the credited elder as chief, show the credited output as
            // producedToday 1, and carry a non-empty outputStack decoded from its tag.
            helper.m_246336_(alchemy != null
                            && alchemy.m_128451_("memberCount") == 2
                            && alchemy.m_128403_("chiefUuid")
                            && worker.equals(alchemy.m_128342_("chiefUuid"))
                            && "department_work".equals(alchemy.m_128461_("statusId"))
                            && alchemy.m_128451_("producedToday") == 1
                            && alchemy.m_128451_("dailyCap")
                            == SectDepartmentType.ALCHEMY.dailyOutputCap()
                            && !ItemStack.m_41712_(
                                    alchemy.m_128469_("outputStack")).m_41619_(),
                    "Department row must lead with its elder and carry status plus today's real output");

            // Three events are appended by hand at the current game time. The
            // department_production event checked below is not among them and has to come from the
            // credited output.
            fixture.data.addEventForGameTest(
                    fixture.sect.id, SectSavedData.SectEventType.JOURNEY_DEPARTED,
                    fixture.level.m_46467_());
            fixture.data.addEventForGameTest(
                    fixture.sect.id, SectSavedData.SectEventType.RECRUITMENT,
                    fixture.level.m_46467_());
            fixture.data.addEventForGameTest(
                    fixture.sect.id, SectSavedData.SectEventType.SPARRING,
                    fixture.level.m_46467_());
            // The "type" of every event is collected into a set, so only presence is checked, not
            // counts or order.
            ListTag events = fixture.data.eventsSnapshotForGameTest(fixture.sect.id);
            Set<String> eventTypes = new HashSet<>();
            for (int index = 0; index < events.size(); index++) {
                eventTypes.add(events.m_128728_(index).m_128461_("type"));
            }
            // Besides the presence checks, the category of each of the four event types is checked
            // independently through eventCategoryForGameTest.
            helper.m_246336_(eventTypes.contains("journey_departed")
                            && eventTypes.contains("recruitment")
                            && eventTypes.contains("department_production")
                            && eventTypes.contains("sparring")
                            && "expedition_recruitment".equals(fixture.data.eventCategoryForGameTest(
                            SectSavedData.SectEventType.JOURNEY_DEPARTED))
                            && "expedition_recruitment".equals(fixture.data.eventCategoryForGameTest(
                            SectSavedData.SectEventType.RECRUITMENT))
                            && "department".equals(fixture.data.eventCategoryForGameTest(
                            SectSavedData.SectEventType.DEPARTMENT_PRODUCTION))
                            && "interaction".equals(fixture.data.eventCategoryForGameTest(
                            SectSavedData.SectEventType.SPARRING)),
                    "Journey, recruitment, department output, and sparring must all reach S5 categories");
            helper.m_177412_();
        } finally {
            fixture.cleanup();
        }
    }

    /**
     * Linear scan that returns the first row whose "departmentId" equals id, or null if there is
     * none. Callers fold the null into their checks.
     */
    private static CompoundTag departmentRow(ListTag rows, String id) {
        for (int index = 0; index < rows.size(); index++) {
            CompoundTag row = rows.m_128728_(index);
            if (id.equals(row.m_128461_("departmentId"))) {
                return row;
            }
        }
        return null;
    }

    /**
     * Adds 0.5 to x and z to place the entity at the middle of the block column, keeps y as is,
     * and passes the entity's own m_146908_ and m_146909_ values back unchanged.
     */
    private static void move(Entity entity, BlockPos pos) {
        entity.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(),
                pos.m_123343_() + 0.5D, entity.m_146908_(), entity.m_146909_());
    }

    /**
     * Per-test state: the level, its sect data, the generated sect, every NPC spawned and every
     * block placed, so cleanup() can undo exactly those.
     */
    private static final class DailyLifeFixture {
        private final GameTestHelper helper;
        private final ServerLevel level;
        private final SectSavedData data;
        private final SectSavedData.SectRecord sect;
        private final BlockPos center;
        private final long seed;
        /**
         * Captured from level.m_46468_() in create() and passed back to m_8615_ in cleanup().
         */
        private final long originalDayTime;
        /**
         * Filled only by member(), and cleanup() walks it to deregister and remove each NPC.
         */
        private final List<WanderingCultivatorEntity> members = new ArrayList<>();
        /**
         * Filled only by setBlock(). A set keeps each position once even if it is written twice,
         * and the linked order replays positions in the order they were first placed.
         */
        private final Set<BlockPos> placedBlocks = new LinkedHashSet<>();
        /**
         * Makes cleanup() run its body at most once per fixture.
         */
        private boolean cleaned;

        private DailyLifeFixture(GameTestHelper helper, ServerLevel level,
                                 SectSavedData data, SectSavedData.SectRecord sect,
                                 BlockPos center, long seed, long originalDayTime) {
            this.helper = helper;
            this.level = level;
            this.data = data;
            this.sect = sect;
            this.center = center;
            this.seed = seed;
            this.originalDayTime = originalDayTime;
        }

        private static DailyLifeFixture create(GameTestHelper helper, long seed) {
            // Purge is called before any building as well as at the end of cleanup, so tagged
            // leftovers from an earlier run can't join this fixture.
            GameTestEntityIsolationHooks.purgeFixture(helper);
            ServerLevel level = helper.m_177100_();
            // (16, 4, 16) relative to the test structure becomes the absolute center that every
            // offset in the tests is measured from.
            BlockPos center = helper.m_177449_(new BlockPos(16, FEET_Y, 16));
            // A provisional fixture with a null sect exists only so that setBlock() can record
            // positions before the sect is generated. Its placedBlocks are copied into the real
            // fixture afterward.
            DailyLifeFixture provisional = new DailyLifeFixture(
                    helper, level, SectSavedData.get(level), null, center,
                    seed, level.m_46468_());
            // 31 by 31 columns, from -15 to 15 on each axis around center.
            for (int dx = -15; dx <= 15; dx++) {
                for (int dz = -15; dz <= 15; dz++) {
                    // The stone layer sits at y offset -1, and the air loop below covers offsets 0
                    // to 5, so the two never write the same position.
                    provisional.setBlock(center.m_7918_(dx, FLOOR_Y - FEET_Y, dz),
                            Blocks.f_50069_);
                    // Clears six blocks of headroom from feet level upward in each column.
                    for (int y = 0; y <= 5; y++) {
                        provisional.setBlock(center.m_7918_(dx, y, dz),
                                Blocks.f_50016_);
                    }
                }
            }
            // The sect is generated only after the pad exists, from the test's seed and centered
            // on center, with the arguments false and 16.
            SectSavedData.SectRecord sect = provisional.data.getOrCreateGeneratedSect(
                    level, seed, center, false, 16);
            // The final fixture keeps the provisional one's data and captured day time but now
            // holds the real sect.
            DailyLifeFixture fixture = new DailyLifeFixture(
                    helper, level, provisional.data, sect, center,
                    seed, provisional.originalDayTime);
            // Without this copy, cleanup() would not reset the pad blocks placed through the
            // provisional fixture.
            fixture.placedBlocks.addAll(provisional.placedBlocks);
            // Registers a "sect_main_hall" building for the sect at offset (-6, -1, -6) from
            // center, with the arguments 13 and 13.
            fixture.data.registerBuilding(
                    sect.id, "sect_main_hall", center.m_7918_(-6, FLOOR_Y - FEET_Y, -6), 13, 13);
            return fixture;
        }

        private WanderingCultivatorEntity member(String label, SectRole role,
                                                 Realm realm, BlockPos pos,
                                                 boolean noAi) {
            // m_20615_ can return null, and in that case the helper check records the label before
            // the exception stops the setup.
            WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
            helper.m_246336_(npc != null, "Expected daily-life NPC " + label + " to be creatable");
            if (npc == null) {
                throw new IllegalStateException("Missing wandering cultivator entity type");
            }
            // A name-based UUID from the seed, the packed center and the label, so the same label
            // in the same test gives the same UUID on every run. For example, "routine_disciple"
            // always maps to one fixed UUID for seed 1_172_001 at a given center.
            npc.m_20084_(UUID.nameUUIDFromBytes((
                    "sect-d:" + seed + ":" + center.m_121878_() + ":" + label)
                    .getBytes(StandardCharsets.UTF_8)));
            SectDailyLifeGameTests.move(npc, pos);
            // Forwards noAi: the UI test passes true for all eight members, and the other tests
            // pass false.
            npc.m_21557_(noAi);
            npc.m_21530_();
            npc.setRealmForGameTest(realm);
            // Membership is set on the entity before it is added to the level. The saved-data
            // registration follows only after the level accepts it.
            npc.assignSectMembershipForGameTest(sect.id, sect.name, role, center);
            // Tagged before spawning, so the purge at the end of cleanup can find the entity once
            // it is in the level.
            GameTestEntityIsolationHooks.markFixture(helper, npc, FIXTURE_TAG);
            helper.m_246336_(level.m_7967_(npc), "Daily-life NPC " + label + " must enter the level");
            // The saved data's own record of the member. cleanup() undoes it with removeNpcMember
            // before removing the entity.
            data.registerNpcMember(npc, sect.id, role, center, null, null, null);
            members.add(npc);
            return npc;
        }

        /**
         * Places the core and then each required block at its offset from the core. Everything
         * goes through setBlock, so cleanup resets the whole furnace.
         */
        private void buildAlchemy(BlockPos core) {
            setBlock(core, ModBlocks.ALCHEMY_CORE.get());
            for (AlchemyFurnaceStructure.RequiredBlock required
                    : AlchemyFurnaceStructure.requiredBlocks()) {
                setBlock(core.m_121955_(required.offset()), required.block());
            }
        }

        /**
         * Every block change in the fixture goes through here so that it is recorded. The flag 3
         * matches the one cleanup uses when resetting.
         */
        private void setBlock(BlockPos pos, Block block) {
            level.m_7731_(pos, block.m_49966_(), 3);
            // Stores m_7949_() of the position, not the argument itself, as the key that cleanup
            // later writes back to.
            placedBlocks.add(pos.m_7949_());
        }

        /**
         * The order matters: NPCs are deregistered and removed first, then the sect is checked for
         * zero members, then blocks are reset, and only after that are departments ticked, so that
         * the tick sees the furnace gone.
         */
        private void cleanup() {
            if (cleaned) {
                return;
            }
            cleaned = true;
            // Iterates a copy of the member list. Deregistration comes first, and m_146870_ is
            // called only when m_213877_() is false.
            for (WanderingCultivatorEntity npc : List.copyOf(members)) {
                data.removeNpcMember(npc);
                if (!npc.m_213877_()) {
                    npc.m_146870_();
                }
            }
            // Runs after every fixture NPC has been deregistered, so the member count it checks
            // can have reached zero.
            data.markDestroyedIfNoNpcMembers(sect.id);
            // Each recorded position, floor and furnace alike, is set to Blocks.f_50016_, the same
            // block the pad's clearing loop used.
            for (BlockPos pos : placedBlocks) {
                level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
            }
            // A department tick after the furnace blocks are gone lets the saved data update
            // against the changed world.
            data.tickDepartmentsForGameTest(level);
            level.m_8615_(originalDayTime);
            // The final purge removes any entity still carrying the fixture tag after the per-NPC
            // removal above.
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }
}
