/*
 * Game tests that drive the sect daily-life rules on a live server level: schedule phase
 * boundaries and journey priority, the ambient interaction gate and per-NPC cooldowns,
 * animation-only sparring, and the department UI snapshot with its event log. Each test builds a
 * DailyLifeFixture from its own seed, spawns sect members through it, moves the level clock and
 * calls SectSavedData game-test hooks, then checks each outcome with helper.m_246336_ and a
 * failure message. The pure rule methods (phaseAt, canStart, nextSectCooldown) are checked
 * directly before the server paths that depend on them. Every test calls fixture.cleanup() in a
 * finally block, so the NPCs and blocks it added are removed even when a check throws.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.block.alchemy.AlchemyFurnaceStructure;
import com.teldavo.cultivation.cultivation.qi.consumer.WanderingCultivatorConsumer;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.sect.SectAmbientInteractionRules;
import com.teldavo.cultivation.cultivation.sect.SectDailyScheduleRules;
import com.teldavo.cultivation.cultivation.sect.SectDepartmentType;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.technique.Technique;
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
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Registers the tests under the mod namespace, and PrefixGameTestTemplate(false) makes TEMPLATE be
 * used as written rather than prefixed with the class name.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SectDailyLifeGameTests {
  /**
   * Shared by all four tests. The fixture lays its own 31-by-31 floor and clears six layers of air
   * above it, so no test relies on blocks from the template.
   */
  private static final String TEMPLATE = "sect_cleanup_empty";
  /**
   * Passed to GameTestEntityIsolationHooks.markFixture for each spawned member.
   */
  private static final String FIXTURE_TAG = "teldavo_gametest:sect_daily_life_fixture";
  /**
   * FEET_Y is one above FLOOR_Y, so center sits at relative height 4 and the fixture floor is
   * placed one block below it.
   */
  private static final int FLOOR_Y = 3;
  private static final int FEET_Y = FLOOR_Y + 1;

  private SectDailyLifeGameTests() {}

  /**
   * Checks the phase boundaries as pure arithmetic first, then the same boundaries on a live
   * disciple, then that an active journey beats both the schedule target and the UI activity.
   */
  @GameTest(
      m_177043_ = "sectDailyScheduleBatch",
      m_177046_ = TEMPLATE,
      templateNamespace = "teldavo_cultivation",
      m_177047_ = 2L,
      m_177042_ = 120)
  public static void scheduleBoundariesDriveServerActivityAndJourneyAlwaysWins(
      GameTestHelper helper) {
    // Each test passes a distinct seed. It feeds getOrCreateGeneratedSect and the member UUIDs, so
    // the four fixtures never share a sect or an NPC identity.
    DailyLifeFixture fixture = DailyLifeFixture.create(helper, 1_172_001L);
    try {
      // Worked boundaries for a 24,000-tick day: 0 to 999 is assembly, 1,000 to 11,999 is duties,
      // 12,000 to 23,999 is meditation. With floorMod, -1 maps to 23,999 (night) and 24,000 maps
      // to 0 (assembly), which a plain remainder would get wrong for -1.
      helper.m_246336_(
          SectDailyScheduleRules.phaseAt(-1L) == SectDailyScheduleRules.Phase.NIGHT_MEDITATION
              && SectDailyScheduleRules.phaseAt(0L)
                  == SectDailyScheduleRules.Phase.MORNING_ASSEMBLY
              && SectDailyScheduleRules.phaseAt(999L)
                  == SectDailyScheduleRules.Phase.MORNING_ASSEMBLY
              && SectDailyScheduleRules.phaseAt(1_000L)
                  == SectDailyScheduleRules.Phase.DAY_DUTIES
              && SectDailyScheduleRules.phaseAt(11_999L) == SectDailyScheduleRules.Phase.DAY_DUTIES
              && SectDailyScheduleRules.phaseAt(12_000L)
                  == SectDailyScheduleRules.Phase.NIGHT_MEDITATION
              && SectDailyScheduleRules.phaseAt(23_999L)
                  == SectDailyScheduleRules.Phase.NIGHT_MEDITATION
              && SectDailyScheduleRules.phaseAt(24_000L)
                  == SectDailyScheduleRules.Phase.MORNING_ASSEMBLY,
          "SECT-D phase boundaries must use floorMod across the complete 24,000-tick day");

      // noAi is false here. The disciple is stepped by hand with m_8107_ after each clock change,
      // so each activity check reads the state that single call produced.
      WanderingCultivatorEntity disciple =
          fixture.member(
              "routine_disciple",
              SectRole.OUTER_DISCIPLE,
              Realm.QI_REFINING,
              fixture.center,
              false);
      // Tick 0 is the first MORNING_ASSEMBLY tick according to the boundary checks above.
      fixture.level.m_8615_(0L);
      disciple.m_8107_();
      helper.m_246336_(
          disciple.getSectDailyActivity()
              == SectDailyScheduleRules.Activity.MORNING_ASSEMBLY,
          "Sunrise must assign the main-hall morning assembly activity");
      // Resolving a formation slot depends on the sect_main_hall building that create registers;
      // without it this target would have nothing to anchor to.
      helper.m_246336_(
          fixture.data.dailyScheduleTarget(
                  fixture.level, fixture.sect.id, disciple.m_20148_(), 0L, false)
              != null,
          "Morning assembly must resolve one loaded, supported formation slot");

      // 1,000 is the first DAY_DUTIES tick. The disciple belongs to no department, so the expected
      // activity is headquarters cultivation, not department work.
      fixture.level.m_8615_(1_000L);
      disciple.m_8107_();
      helper.m_246336_(
          disciple.getSectDailyActivity()
              == SectDailyScheduleRules.Activity.DAY_CULTIVATION,
          "An unassigned daytime disciple must cultivate under headquarters");

      // 12,000 is the first night tick. The check also requires m_5803_ to be false, as the
      // message ties night to meditation only.
      fixture.level.m_8615_(12_000L);
      disciple.m_8107_();
      helper.m_246336_(
          disciple.getSectDailyActivity()
                  == SectDailyScheduleRules.Activity.NIGHT_MEDITATION
              && !disciple.m_5803_(),
          "Night must meditate and must never re-enter the superseded bed routine");

      // The journey is started while the clock still reads night. The clock is then moved back to
      // 0, the phase that returned a non-null target above, to show the journey overrides it.
      helper.m_246336_(
          fixture.data.beginJourneyForGameTest(
              fixture.level,
              fixture.sect.id,
              disciple.m_20148_(),
              SectSavedData.JourneyKind.GATHER,
              new ItemStack(Items.f_151050_)),
          "Journey-priority fixture must start a real durable journey");
      fixture.level.m_8615_(0L);
      helper.m_246336_(
          fixture.data.dailyScheduleTarget(
                  fixture.level, fixture.sect.id, disciple.m_20148_(), 0L, false)
              == null,
          "A journey member must expose no schedule target in any phase");
      // Only one member exists in this fixture, so row 0 of the members list (NBT list type 10,
      // compound) is this disciple.
      CompoundTag snapshot =
          fixture.data.departmentUiSnapshotForGameTest(fixture.level, fixture.sect.id);
      helper.m_246336_(
          "journey".equals(
              snapshot.m_128437_("members", 10)
                  .m_128728_(0)
                  .m_128461_("activityId")),
          "The server UI snapshot must keep journey above the sunrise routine");

      // Reached only after every check above has passed; cleanup still runs afterwards through
      // finally.
      helper.m_177412_();
    } finally {
      fixture.cleanup();
    }
  }

  /**
   * Checks the pure start gate and cooldown range, then starts one real greeting between two live
   * disciples and confirms the scene budget and per-NPC cooldowns block a repeat.
   */
  @GameTest(
      m_177043_ = "sectAmbientBudgetBatch",
      m_177046_ = TEMPLATE,
      templateNamespace = "teldavo_cultivation",
      m_177047_ = 2L,
      m_177042_ = 80)
  public static void ambientBudgetStartsOneSceneAndRespectsParticipantCooldown(
      GameTestHelper helper) {
    DailyLifeFixture fixture = DailyLifeFixture.create(helper, 1_172_002L);
    try {
      // The first call is the passing baseline. Each negative case changes exactly one argument:
      // MORNING_ASSEMBLY phase, the second argument raised to 2, the third lowered to 1, or the
      // fourth at 99 just below the fifth at 100.
      helper.m_246336_(
          SectAmbientInteractionRules.canStart(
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
      // Sweeps 512 seeds. Every generated cooldown must fall in the inclusive range 1,800 to 4,200
      // ticks.
      for (long seed = 0L; seed < 512L; seed++) {
        int cooldown = SectAmbientInteractionRules.nextSectCooldown(seed);
        helper.m_246336_(
            cooldown >= 1_800 && cooldown <= 4_200,
            "A generated sect cooldown escaped the low-frequency inclusive budget");
      }

      // The two greeters are placed at different offsets two blocks from center, both at
      // QI_REFINING, with different disciple roles. Their AI stays on.
      WanderingCultivatorEntity first =
          fixture.member(
              "greeting_first",
              SectRole.OUTER_DISCIPLE,
              Realm.QI_REFINING,
              fixture.center.m_122025_(2),
              false);
      WanderingCultivatorEntity second =
          fixture.member(
              "greeting_second",
              SectRole.INNER_DISCIPLE,
              Realm.QI_REFINING,
              fixture.center.m_122030_(2),
              false);
      // Tick 2,000 lies inside DAY_DUTIES (1,000 to 11,999), the only phase the gate accepted
      // above.
      fixture.level.m_8615_(2_000L);
      helper.m_246336_(
          fixture.data.startAmbientInteractionForGameTest(
              fixture.level,
              fixture.sect.id,
              SectAmbientInteractionRules.Kind.GREETING),
          "Two eligible loaded disciples must start one real greeting scene");
      // One scene must count as one scene and two participants.
      helper.m_246336_(
          fixture.data.ambientSceneCountForGameTest(fixture.level, fixture.sect.id) == 1
              && fixture.data.ambientParticipantCountForGameTest(fixture.level, fixture.sect.id)
                  == 2,
          "One sect scene must consume exactly one scene budget and two participants");
      helper.m_246336_(
          first.getSectDailyActivity() == SectDailyScheduleRules.Activity.GREETING
              && second.getSectDailyActivity() == SectDailyScheduleRules.Activity.GREETING,
          "The server must sync greeting activity to both participants");
      // A different kind (CONVERSATION) is still rejected, so the limit is per sect and not per
      // interaction kind.
      helper.m_246336_(
          !fixture.data.startAmbientInteractionForGameTest(
              fixture.level,
              fixture.sect.id,
              SectAmbientInteractionRules.Kind.CONVERSATION),
          "A sect with an active scene must not start a second ambient interaction");

      // Cancelling ends the scene, so only the per-NPC cooldowns are left to block the retry. Each
      // cooldown-until value must still be later than the level's m_46467_ value.
      first.cancelSectAmbientInteraction();
      second.cancelSectAmbientInteraction();
      helper.m_246336_(
          !fixture.data.startAmbientInteractionForGameTest(
                  fixture.level,
                  fixture.sect.id,
                  SectAmbientInteractionRules.Kind.GREETING)
              && first.getSectAmbientCooldownUntilGameTime() > fixture.level.m_46467_()
              && second.getSectAmbientCooldownUntilGameTime() > fixture.level.m_46467_(),
          "The same pair must remain unavailable until both per-NPC cooldowns expire");

      helper.m_177412_();
    } finally {
      fixture.cleanup();
    }
  }

  /**
   * Runs a real sparring scene for 100 beats and checks that it changes no health, Qi, cultivation
   * or inventory, sets no combat target, logs once, and toggles Qi-orb absorption off and back on.
   */
  @GameTest(
      m_177043_ = "sectSparringSafetyBatch",
      m_177046_ = TEMPLATE,
      templateNamespace = "teldavo_cultivation",
      m_177047_ = 2L,
      m_177042_ = 80)
  public static void sparringIsAnimationOnlyNonLethalAndLogsExactlyOnce(
      GameTestHelper helper) {
    DailyLifeFixture fixture = DailyLifeFixture.create(helper, 1_172_003L);
    try {
      // Both actors are FOUNDATION_BUILDING with AI on, placed on opposite offsets from center
      // like the greeting pair.
      WanderingCultivatorEntity first =
          fixture.member(
              "spar_first",
              SectRole.OUTER_DISCIPLE,
              Realm.FOUNDATION_BUILDING,
              fixture.center.m_122025_(2),
              false);
      WanderingCultivatorEntity second =
          fixture.member(
              "spar_second",
              SectRole.INNER_DISCIPLE,
              Realm.FOUNDATION_BUILDING,
              fixture.center.m_122030_(2),
              false);
      // The low values passed to m_21153_ set up the "even at low health" condition checked later.
      // m_21223_ is read before and after the scene.
      first.m_21153_(1.25F);
      second.m_21153_(2.5F);
      // Both actors get the same single technique and partial combat Qi (37 and 41 of 80), so any
      // combat resolution would have Qi to spend and would show up as a change.
      first.setTechniqueLoadoutForGameTest(java.util.List.of(Technique.SHARP_METAL_INTRO));
      second.setTechniqueLoadoutForGameTest(java.util.List.of(Technique.SHARP_METAL_INTRO));
      first.setCombatQiForGameTest(37L, 80L);
      second.setCombatQiForGameTest(41L, 80L);
      // A cultivation pill the scene must neither consume nor use to advance cultivation.
      first.m_35311_().m_19173_(new ItemStack(ModItems.PILL_CULTIVATION_LOW.get()));
      // Baselines are taken after all setup, so the later comparisons measure only what the scene
      // did.
      float firstHealth = first.m_21223_();
      float secondHealth = second.m_21223_();
      long firstQi = first.getCurrentQi();
      long secondQi = second.getCurrentQi();
      long firstCultivation = first.getCultivationProgress();

      // 2,000 is inside DAY_DUTIES, as in the greeting test.
      fixture.level.m_8615_(2_000L);
      // The three wrap checks bracket the scene: non-null before it, null while it runs, non-null
      // again after cancelling.
      helper.m_246336_(
          WanderingCultivatorConsumer.wrap(first) != null
              && WanderingCultivatorConsumer.wrap(second) != null,
          "Settled sparring fixtures must expose the ordinary N6 Qi consumer before the scene");
      helper.m_246336_(
          fixture.data.startAmbientInteractionForGameTest(
              fixture.level,
              fixture.sect.id,
              SectAmbientInteractionRules.Kind.SPARRING),
          "Two nearby disciples must start the real plaza sparring performance");
      helper.m_246336_(
          WanderingCultivatorConsumer.wrap(first) == null
              && WanderingCultivatorConsumer.wrap(second) == null,
          "An active sparring presentation must reject real Qi-orb absorption");
      // Beats are driven by calling the interaction tick directly on both actors, so the scene
      // advances a fixed 100 steps whatever the test's tick timing.
      for (int beat = 0; beat < 100; beat++) {
        first.tickSectAmbientInteractionForGameTest();
        second.tickSectAmbientInteractionForGameTest();
      }
      // After the scene has run, neither actor's health, Qi, target or cultivation may change.
      first.m_8107_();
      second.m_8107_();
      // Bubble ids are read after the m_8107_ step above. Each actor may show either of the two
      // accepted line ids.
      int firstLine = first.getSectOverheadBubbleLineId();
      int secondLine = second.getSectOverheadBubbleLineId();

      // The message prints each before-and-after value, so a failure shows which actor and which
      // quantity moved.
      helper.m_246336_(
          first.m_21223_() == firstHealth
              && second.m_21223_() == secondHealth
              && first.getCurrentQi() == firstQi
              && second.getCurrentQi() == secondQi,
          "Animation-only sparring must change neither health nor Qi, even at low health ["
              + "firstHealth="
              + firstHealth
              + "->"
              + first.m_21223_()
              + ", secondHealth="
              + secondHealth
              + "->"
              + second.m_21223_()
              + ", firstQi="
              + firstQi
              + "->"
              + first.getCurrentQi()
              + ", secondQi="
              + secondQi
              + "->"
              + second.getCurrentQi()
              + "]");
      // The pill count must still be exactly 1, the single stack added during setup.
      helper.m_246336_(
          first.getCultivationProgress() == firstCultivation
              && first.m_35311_().m_18947_(ModItems.PILL_CULTIVATION_LOW.get()) == 1,
          "Sparring presentation must not run N6 cultivation autonomy or consume its inventory");
      // m_6084_ must stay true for both actors, m_5448_ must stay null, and SectSavedData must
      // hold no same-sect combat pair for them.
      helper.m_246336_(
          first.m_6084_()
              && second.m_6084_()
              && first.m_5448_() == null
              && second.m_5448_() == null
              && !fixture.data.hasSameSectCombatPair(first, second),
          "Sparring must create no lethal combat target or persistent same-sect hostility pair");
      helper.m_246336_(
          (firstLine == 35 || firstLine == 36) && (secondLine == 35 || secondLine == 36),
          "Both sparring actors must force a truthful contextual ACTION bubble");
      // After 100 beats there must be exactly one SPARRING event, so the scene logs on start or
      // end and not once per beat.
      helper.m_246336_(
          fixture.data.eventCountForGameTest(
                      fixture.sect.id, SectSavedData.SectEventType.SPARRING)
                  == 1
              && "interaction".equals(
                  fixture.data.eventCategoryForGameTest(
                      SectSavedData.SectEventType.SPARRING)),
          "One scene must append exactly one interaction-category SPARRING event");

      // Cancelling must restore absorption at once, with no further ticks in between.
      first.cancelSectAmbientInteraction();
      second.cancelSectAmbientInteraction();
      helper.m_246336_(
          WanderingCultivatorConsumer.wrap(first) != null
              && WanderingCultivatorConsumer.wrap(second) != null,
          "Cancelling sparring must immediately restore ordinary Qi-orb absorption");

      helper.m_177412_();
    } finally {
      fixture.cleanup();
    }
  }

  /**
   * Builds an eight-member sect with AI off (1 master, 3 elders, 4 outer disciples), staffs an
   * alchemy hall, credits one output, then checks the grouped UI snapshot and the event
   * categories.
   */
  @GameTest(
      m_177043_ = "sectDepartmentUiDataBatch",
      m_177046_ = TEMPLATE,
      templateNamespace = "teldavo_cultivation",
      m_177047_ = 2L,
      m_177042_ = 180)
  public static void departmentSnapshotGroupsEveryoneAndCarriesStatusOutputAndLogs(
      GameTestHelper helper) {
    DailyLifeFixture fixture = DailyLifeFixture.create(helper, 1_172_004L);
    try {
      // Master at z -4, elders along x -1 to 1 at z -2, outer disciples along x -2 to 1 at z +2,
      // so no two members share a spot.
      fixture.member(
          "ui_master", SectRole.MASTER, Realm.SOUL_FORMATION, fixture.center.m_7918_(0, 0, -4), true);
      for (int index = 0; index < 3; index++) {
        fixture.member(
            "ui_elder_" + index,
            SectRole.ELDER,
            Realm.GOLDEN_CORE,
            fixture.center.m_7918_(index - 1, 0, -2),
            true);
      }
      for (int index = 0; index < 4; index++) {
        fixture.member(
            "ui_outer_" + index,
            SectRole.OUTER_DISCIPLE,
            Realm.QI_REFINING,
            fixture.center.m_7918_(index - 2, 0, 2),
            true);
      }

      // The core sits FLOOR_Y - 1 = 2 blocks above center and 7 blocks along z, outside the member
      // rows.
      BlockPos core = fixture.center.m_7918_(0, FLOOR_Y - 1, 7);
      fixture.buildAlchemy(core);
      // One department tick staffs the newly built hall; the staffing check reads its result.
      fixture.data.tickDepartmentsForGameTest(fixture.level);
      // Alchemy must take exactly one elder and one outer disciple from the eight members.
      helper.m_246336_(
          fixture.data.departmentRoleCountForGameTest(
                  fixture.sect.id, SectDepartmentType.ALCHEMY, SectRole.ELDER)
                  == 1
              && fixture.data.departmentRoleCountForGameTest(
                      fixture.sect.id, SectDepartmentType.ALCHEMY, SectRole.OUTER_DISCIPLE)
                  == 1,
          "SECT-C staffing must provide one elder and one disciple to the UI fixture");
      // The elder found here is credited with work below and must later be the row's chiefUuid.
      java.util.UUID worker =
          fixture.data.firstDepartmentMemberForGameTest(
              fixture.sect.id, SectDepartmentType.ALCHEMY, SectRole.ELDER);
      helper.m_246336_(worker != null, "The alchemy department must expose its elder chief");
      // A herb is placed in the warehouse and credits equal to exactly one output are added, so
      // producedToday is expected to be 1.
      fixture.data.addWarehouseStackForGameTest(
          fixture.sect.id, new ItemStack(ModItems.HERB.get()));
      fixture.data.addDepartmentWorkCreditsForGameTest(
          fixture.level,
          fixture.sect.id,
          SectDepartmentType.ALCHEMY,
          worker,
          SectDepartmentType.ALCHEMY.workPointsPerOutput());
      // Tick 1,000 is DAY_DUTIES, which sets the headquarters statusId expected below.
      fixture.level.m_8615_(1_000L);

      CompoundTag snapshot =
          fixture.data.departmentUiSnapshotForGameTest(fixture.level, fixture.sect.id);
      // 10 is the NBT compound tag type, so each entry reads as a CompoundTag row.
      ListTag members = snapshot.m_128437_("members", 10);
      ListTag departments = snapshot.m_128437_("departments", 10);
      helper.m_246336_(
          members.size() == 8 && departments.size() == 4,
          "The formal organization payload must contain headquarters, enforcement, alchemy, and herbal halls");
      // Per-hall counts must total 3 + 1 + 2 + 2 = 8, and the UUID set must also reach 8, which
      // rules out a member listed twice.
      Set<java.util.UUID> uniqueMembers = new HashSet<>();
      int headquartersMembers = 0;
      int enforcementMembers = 0;
      int alchemyMembers = 0;
      int herbalMembers = 0;
      for (int index = 0; index < members.size(); index++) {
        CompoundTag row = members.m_128728_(index);
        // A member with no uuid or a blank activityId fails here, before it is counted.
        helper.m_246336_(
            row.m_128403_("uuid") && !row.m_128461_("activityId").isBlank(),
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
      helper.m_246336_(
          uniqueMembers.size() == 8
              && headquartersMembers == 3
              && enforcementMembers == 1
              && alchemyMembers == 2
              && herbalMembers == 2,
          "Every member must appear exactly once across formal halls and headquarters");
      // departmentRow returns null for a missing id, so each check below tests for null before
      // reading fields.
      CompoundTag headquarters = departmentRow(departments, "headquarters");
      CompoundTag enforcement = departmentRow(departments, "enforcement");
      CompoundTag alchemy = departmentRow(departments, "alchemy");
      CompoundTag herbal = departmentRow(departments, "herbal");
      helper.m_246336_(
          headquarters != null
              && headquarters.m_128451_("memberCount") == 3
              && "day_cultivation".equals(headquarters.m_128461_("statusId")),
          "Headquarters row must carry only the three unassigned members and daytime status");
      helper.m_246336_(
          enforcement != null
              && enforcement.m_128451_("memberCount") == 1
              && enforcement.m_128403_("chiefUuid")
              && herbal != null
              && herbal.m_128451_("memberCount") == 2
              && herbal.m_128403_("chiefUuid"),
          "The always-founded enforcement hall and derived herbal hall must both be server-authored rows");
      // The alchemy row must name the credited elder as chief, show department_work status, one
      // item produced against the type's daily cap, and a non-empty output stack read back with
      // ItemStack.m_41712_.
      helper.m_246336_(
          alchemy != null
              && alchemy.m_128451_("memberCount") == 2
              && alchemy.m_128403_("chiefUuid")
              && worker.equals(alchemy.m_128342_("chiefUuid"))
              && "department_work".equals(alchemy.m_128461_("statusId"))
              && alchemy.m_128451_("producedToday") == 1
              && alchemy.m_128451_("dailyCap")
                  == SectDepartmentType.ALCHEMY.dailyOutputCap()
              && !ItemStack.m_41712_(alchemy.m_128469_("outputStack")).m_41619_(),
          "Department row must lead with its elder and carry status plus today's real output");

      // Three events are added directly at the current game time. department_production is not
      // added here, so it must come from the work credit above.
      fixture.data.addEventForGameTest(
          fixture.sect.id,
          SectSavedData.SectEventType.JOURNEY_DEPARTED,
          fixture.level.m_46467_());
      fixture.data.addEventForGameTest(
          fixture.sect.id,
          SectSavedData.SectEventType.RECRUITMENT,
          fixture.level.m_46467_());
      fixture.data.addEventForGameTest(
          fixture.sect.id,
          SectSavedData.SectEventType.SPARRING,
          fixture.level.m_46467_());
      // Types are collected into a set, so order and repeats in the event list do not matter.
      ListTag events = fixture.data.eventsSnapshotForGameTest(fixture.sect.id);
      java.util.Set<String> eventTypes = new HashSet<>();
      for (int index = 0; index < events.size(); index++) {
        eventTypes.add(events.m_128728_(index).m_128461_("type"));
      }
      helper.m_246336_(
          eventTypes.contains("journey_departed")
              && eventTypes.contains("recruitment")
              && eventTypes.contains("department_production")
              && eventTypes.contains("sparring")
              && "expedition_recruitment".equals(
                  fixture.data.eventCategoryForGameTest(
                      SectSavedData.SectEventType.JOURNEY_DEPARTED))
              && "expedition_recruitment".equals(
                  fixture.data.eventCategoryForGameTest(SectSavedData.SectEventType.RECRUITMENT))
              && "department".equals(
                  fixture.data.eventCategoryForGameTest(
                      SectSavedData.SectEventType.DEPARTMENT_PRODUCTION))
              && "interaction".equals(
                  fixture.data.eventCategoryForGameTest(SectSavedData.SectEventType.SPARRING)),
          "Journey, recruitment, department output, and sparring must all reach S5 categories");

      helper.m_177412_();
    } finally {
      fixture.cleanup();
    }
  }

  /**
   * Linear scan that returns the first row whose departmentId matches, or null if none does.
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
   * Puts the entity at the horizontal center of the block (+0.5 on x and z) at the block's base
   * height, passing its own m_146908_ and m_146909_ values through unchanged.
   */
  private static void move(Entity entity, BlockPos pos) {
    entity.m_7678_(
        pos.m_123341_() + 0.5D,
        pos.m_123342_(),
        pos.m_123343_() + 0.5D,
        entity.m_146908_(),
        entity.m_146909_());
  }

  /**
   * Holds one test's world state: the level, the sect record, the spawned members and every block
   * position it wrote, so cleanup can undo exactly those changes.
   */
  private static final class DailyLifeFixture {
    private final GameTestHelper helper;
    private final ServerLevel level;
    private final SectSavedData data;
    private final SectSavedData.SectRecord sect;
    private final BlockPos center;
    private final long seed;
    /**
     * Read from m_46468_ at creation and written back in cleanup, because each test moves the
     * clock.
     */
    private final long originalDayTime;
    private final List<WanderingCultivatorEntity> members = new ArrayList<>();
    /**
     * Insertion-ordered and free of duplicates, so a position written twice (floor, then alchemy
     * part) is reverted once.
     */
    private final Set<BlockPos> placedBlocks = new LinkedHashSet<>();
    /**
     * Makes cleanup idempotent; a second call returns at once.
     */
    private boolean cleaned;

    private DailyLifeFixture(
        GameTestHelper helper,
        ServerLevel level,
        SectSavedData data,
        SectSavedData.SectRecord sect,
        BlockPos center,
        long seed,
        long originalDayTime) {
      this.helper = helper;
      this.level = level;
      this.data = data;
      this.sect = sect;
      this.center = center;
      this.seed = seed;
      this.originalDayTime = originalDayTime;
    }

    /**
     * A provisional fixture with a null sect exists only to run setBlock, which records positions,
     * while the area is prepared. The sect is generated afterwards and the recorded positions are
     * copied into the real fixture.
     */
    private static DailyLifeFixture create(GameTestHelper helper, long seed) {
      // Purges fixture entities first, so leftovers from an earlier run cannot join this sect.
      GameTestEntityIsolationHooks.purgeFixture(helper);
      ServerLevel level = helper.m_177100_();
      // Relative position (16, 4, 16) in the test structure, converted to world coordinates by
      // m_177449_.
      BlockPos center = helper.m_177449_(new BlockPos(16, FEET_Y, 16));
      DailyLifeFixture provisional =
          new DailyLifeFixture(
              helper, level, SectSavedData.get(level), null, center, seed, level.m_46468_());
      // Covers a 31-by-31 square (dx and dz from -15 to 15): one floor block at y -1 and six air
      // layers from 0 to 5.
      for (int dx = -15; dx <= 15; dx++) {
        for (int dz = -15; dz <= 15; dz++) {
          provisional.setBlock(
              center.m_7918_(dx, -1, dz), Blocks.f_50069_);
          for (int y = 0; y <= 5; y++) {
            provisional.setBlock(center.m_7918_(dx, y, dz), Blocks.f_50016_);
          }
        }
      }
      // The sect is generated only after the area is cleared, from this test's seed and center,
      // with the arguments false and 16.
      SectSavedData.SectRecord sect =
          provisional.data.getOrCreateGeneratedSect(
              level, seed, center, false, 16);
      DailyLifeFixture fixture =
          new DailyLifeFixture(
              helper, level, provisional.data, sect, center, seed, provisional.originalDayTime);
      // Without this copy, cleanup would not revert the floor and air written during preparation.
      fixture.placedBlocks.addAll(provisional.placedBlocks);
      // The main hall corner is six blocks back on both axes, so a 13-by-13 area starting there is
      // centered on center. The morning assembly slot check depends on it.
      fixture.data.registerBuilding(
          sect.id, "sect_main_hall", center.m_7918_(-6, -1, -6), 13, 13);
      return fixture;
    }

    /**
     * Spawns one sect member with a fixed identity, role, realm and position, and registers it
     * with both the level and SectSavedData.
     */
    private WanderingCultivatorEntity member(
        String label, SectRole role, Realm realm, BlockPos pos, boolean noAi) {
      WanderingCultivatorEntity npc =
          ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
      // The check records the failure; the throw is still needed because npc is used right after
      // it.
      helper.m_246336_(npc != null, "Expected daily-life NPC " + label + " to be creatable");
      if (npc == null) {
        throw new IllegalStateException("Missing wandering cultivator entity type");
      }
      // nameUUIDFromBytes gives a UUID fixed by seed, center and label. Rerunning a test
      // reproduces its UUIDs, and distinct labels keep members within a test apart.
      npc.m_20084_(
          UUID.nameUUIDFromBytes(
              ("sect-d:" + seed + ":" + center.m_121878_() + ":" + label)
                  .getBytes(StandardCharsets.UTF_8)));
      SectDailyLifeGameTests.move(npc, pos);
      npc.m_21557_(noAi);
      npc.m_21530_();
      npc.setRealmForGameTest(realm);
      npc.assignSectMembershipForGameTest(sect.id, sect.name, role, center);
      GameTestEntityIsolationHooks.markFixture(helper, npc, FIXTURE_TAG);
      // m_7967_ must accept the entity; the test fails here if the level rejects it.
      helper.m_246336_(level.m_7967_(npc), "Daily-life NPC " + label + " must enter the level");
      // Registration with SectSavedData comes after the entity enters the level; the three
      // trailing arguments are null.
      data.registerNpcMember(npc, sect.id, role, center, null, null, null);
      // Tracked so cleanup can unregister and discard it.
      members.add(npc);
      return npc;
    }

    /**
     * Places the core first, then each required block at its offset from the core. Every placement
     * goes through setBlock, so cleanup removes the furnace too.
     */
    private void buildAlchemy(BlockPos core) {
      setBlock(core, ModBlocks.ALCHEMY_CORE.get());
      for (AlchemyFurnaceStructure.RequiredBlock required :
          AlchemyFurnaceStructure.requiredBlocks()) {
        setBlock(core.m_121955_(required.offset()), required.block());
      }
    }

    /**
     * Writes with flag 3 and records the position from m_7949_ for cleanup.
     */
    private void setBlock(BlockPos pos, net.minecraft.world.level.block.Block block) {
      level.m_7731_(pos, block.m_49966_(), 3);
      placedBlocks.add(pos.m_7949_());
    }

    /**
     * Unregisters and discards members, lets SectSavedData mark the sect destroyed once it has no
     * NPC members, resets every recorded block to air, runs a department tick so hall state
     * reflects the removals, restores the clock and purges fixture entities.
     */
    private void cleanup() {
      if (cleaned) {
        return;
      }
      cleaned = true;
      // Iterates a copy of members, so the loop does not depend on the list staying unchanged;
      // m_146870_ is skipped for entities already removed.
      for (WanderingCultivatorEntity npc : List.copyOf(members)) {
        data.removeNpcMember(npc);
        if (!npc.m_213877_()) {
          npc.m_146870_();
        }
      }
      data.markDestroyedIfNoNpcMembers(sect.id);
      for (BlockPos pos : placedBlocks) {
        level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
      }
      data.tickDepartmentsForGameTest(level);
      level.m_8615_(originalDayTime);
      GameTestEntityIsolationHooks.purgeFixture(helper);
    }
  }
}
