/*
 * Runs game tests against the real server-side code for sect saves, sect defense emergencies, NPC
 * flight and journey movement, Time Stasis freezing, and player and NPC Void Escape, all inside a
 * live test level. Each test starts from fixture(), which purges leftover tagged entities,
 * generates a sect from a fixed seed and places a fake player with a fixed UUID as the attacker.
 * The test then spawns NPCs and zombies through the Fixture so they are tagged, indexed and
 * tracked, and checks state through the helper with detailed failure messages. Every test calls
 * cleanup() in a finally block, so memberships, entities and the sect are cleared even after a
 * failed check. Several tests save SectSavedData to a tag, edit fields to look like older saves,
 * and load it again.
 */
package com.teldavo.cultivation.gametest;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.sect.SectDailyScheduleRules;
import com.teldavo.cultivation.cultivation.sect.SectDepartmentType;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.event.VoidEscapeHandler;
import com.teldavo.cultivation.network.RequestBreakthroughPacket;
import com.teldavo.cultivation.network.SyncCultivationDataPacket;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.registry.ModEntities;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Registers the static test methods under the mod namespace. With template prefixing turned off,
 * the template name TEMPLATE is used exactly as written rather than combined with the class name.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SectGGameTests {
    /**
     * The single structure template that every test in this class uses. Any terrain a test needs,
     * such as the stone cage, phase walls and the embedding block, is placed at runtime and later
     * restored or left to the shared cleanup.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";
    /**
     * Tag passed to GameTestEntityIsolationHooks.markFixture for each NPC and zombie that is
     * spawned. Entities must be marked before they are added to the level, so that purgeFixture on
     * the same helper can find them again.
     */
    private static final String FIXTURE_TAG = "teldavo_gametest:sect_g_fixture";

    /**
     * Private so the class is only a holder of static test methods and cannot be instantiated.
     */
    private SectGGameTests() {
    }

    /**
     * Simulates an old save that has neither department founding records nor sect events. It
     * checks that loading and reconciling grants only the permanent Enforcement Hall, and that two
     * reconcile passes still produce exactly one founding event.
     */
    @GameTest(m_177043_ = "sectGFormalHallBatch", templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 120)
    public static void oldSaveRepairsPermanentHallExactlyOnce(GameTestHelper helper) {
        // The seed and salt differ in each test, so each test gets its own generated sect and its
        // own fake-player UUID.
        Fixture fixture = fixture(helper, 1_188_001L, "formal");
        try {
            // The language resource checks run first, so a broken lang file fails the test before
            // any save data is touched.
            assertFormalHallLocalizationResources(helper);
            // One department pass makes the live data found its departments and record their
            // events. The tag saved on the next line then has both "events" and "founded" present,
            // ready to be stripped.
            fixture.data.tickDepartmentsForGameTest(fixture.level);
            // Writes the current state into a new, empty tag. The loop below edits this tag and
            // never touches the live data object.
            CompoundTag saved = fixture.data.m_7176_(new CompoundTag());
            // 10 is the NBT compound tag type, so only compound entries of the "sects" list are
            // read. A missing key yields an empty list, and the loop then does nothing.
            ListTag sects = saved.m_128437_("sects", 10);
            for (int i = 0; i < sects.size(); i++) {
                CompoundTag sect = sects.m_128728_(i);
                // Removing each sect's "events" and each department's "founded" flag gives the tag
                // the shape of a save written before founding was tracked.
                sect.m_128473_("events");
                ListTag departments = sect.m_128437_("departments", 10);
                for (int j = 0; j < departments.size(); j++) {
                    departments.m_128728_(j).m_128473_("founded");
                }
            }
            // Loads the edited tag into a separate instance, so the repair logic runs on the
            // old-shaped data and not on the fixture's live object.
            SectSavedData reloaded = SectSavedData.load(saved);
            // The second pass is the idempotence check: if repair ran again on already-repaired
            // data, the event count checked below would be two.
            reloaded.tickDepartmentsForGameTest(fixture.level);
            reloaded.tickDepartmentsForGameTest(fixture.level);
            // Enforcement must become active, while Alchemy and Refining must stay inactive after
            // repair.
            helper.m_246336_(
                    reloaded.departmentActiveForGameTest(fixture.sect.id, SectDepartmentType.ENFORCEMENT)
                            && !reloaded.departmentActiveForGameTest(fixture.sect.id, SectDepartmentType.ALCHEMY)
                            && !reloaded.departmentActiveForGameTest(fixture.sect.id, SectDepartmentType.REFINING),
                    "An old save must idempotently gain only the permanent Enforcement Hall");
            // Counts founding events for the Enforcement department only; a value other than one
            // fails the test.
            helper.m_246336_(
                    reloaded.departmentEventCountForGameTest(
                            fixture.sect.id,
                            SectDepartmentType.ENFORCEMENT,
                            SectSavedData.SectEventType.DEPARTMENT_FOUNDED
                    ) == 1,
                    "Old-save repair must append exactly one Enforcement Hall founding event");
            helper.m_177412_();
        } finally {
            // Runs whether the checks pass or throw, so the next test in a reused level does not
            // inherit this sect's NPCs or the fake player.
            fixture.cleanup();
        }
    }

    /**
     * Parses the packaged zh_tw, zh_cn and en_us language files from the classpath. It then checks
     * that they share one key set, that each SectRole has an overhead identity key, that the
     * hall_identity key exists, and that the herbal hall key shows the expected text. Adding a key
     * to one file without the other two breaks both the key-set equality and the fixed count.
     */
    private static void assertFormalHallLocalizationResources(GameTestHelper helper) {
        JsonObject traditional = packagedLanguage(helper, "zh_tw");
        JsonObject simplified = packagedLanguage(helper, "zh_cn");
        JsonObject english = packagedLanguage(helper, "en_us");
        String key = "sect.teldavo_cultivation.hall.herbal";
        // The 4_056 count is checked on the traditional file only. Because the other two key sets
        // must equal it, they are held to the same size.
        helper.m_246336_(
                traditional.size() == 4_056
                        && traditional.keySet().equals(simplified.keySet())
                        && traditional.keySet().equals(english.keySet()),
                "The three packaged language files must retain the same 4056-key set");
        // Loops over SectRole.values(), so adding a new role requires a matching overhead identity
        // key in all three files.
        for (SectRole role : SectRole.values()) {
            String overhead = "hud.teldavo_cultivation.npc_overhead.identity." + role.id();
            helper.m_246336_(
                    traditional.has(overhead) && simplified.has(overhead) && english.has(overhead),
                    "All three languages must carry an overhead identity string for role " + role.id());
        }
        String hallIdentity = "sect.teldavo_cultivation.hall_identity";
        helper.m_246336_(
                traditional.has(hallIdentity) && simplified.has(hallIdentity) && english.has(hallIdentity),
                "The hall+role composition key must exist in all three languages");
        // Compares the exact display text. The traditional and simplified files are expected to
        // hold the same characters for this key, while English holds the translated name.
        helper.m_246336_(
                "百草堂".equals(traditional.get(key).getAsString())
                        && "百草堂".equals(simplified.get(key).getAsString())
                        && "Herbal Hall".equals(english.get(key).getAsString()),
                "The stable herbal id must display as 百草堂 / 百草堂 / Herbal Hall");
    }

    /**
     * Reads one language file as a JSON object from the absolute classpath path under assets. Any
     * failure, whether a missing resource, an I/O error, malformed JSON or a non-object root, is
     * reported through the helper and then rethrown. No failure leads to a null return.
     */
    private static JsonObject packagedLanguage(GameTestHelper helper, String language) {
        String path = "/assets/teldavo_cultivation/lang/" + language + ".json";
        // getResourceAsStream returns null instead of throwing when the path is missing, so the
        // null check below turns that case into an IOException that the shared catch handles.
        try (InputStream stream = SectGGameTests.class.getResourceAsStream(path)) {
            if (stream == null) {
                throw new IOException("missing classpath resource " + path);
            }
            // The reader decodes as UTF-8 so that non-ASCII values such as the Chinese hall names
            // compare correctly. Both try-with-resources blocks close the reader and the stream.
            try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                // getAsJsonObject throws if the root is an array or primitive. That exception
                // lands in the catch like any I/O failure.
                return JsonParser.parseReader(reader).getAsJsonObject();
            }
        } catch (Exception exception) {
            helper.m_177284_("Could not read packaged language resource " + path + ": " + exception.getMessage());
            // Rethrows after reporting, so the method cannot fall through without a return value,
            // even if the helper call does not itself throw.
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Checks that a hit on a healthy member and a hit that leaves it at 26% of maximum health both
     * fail to start a defense incident, log a DEFENSE_STARTED event, or recruit the nearby guard.
     * The next test shows that 25% does trigger an emergency.
     */
    @GameTest(m_177043_ = "sectGDefenseOrdinaryHitBatch", templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 120)
    public static void ordinaryAndNonCriticalHitsCreateNoEmergency(GameTestHelper helper) {
        Fixture fixture = fixture(helper, 1_188_002L, "ordinary");
        // The guard is one block from the victim, so the lack of dispatch comes from the hit rules
        // and not from distance.
        WanderingCultivatorEntity guard = fixture.npc(SectRole.GUARD_DISCIPLE, 7, 8, "guard");
        WanderingCultivatorEntity victim = fixture.npc(SectRole.OUTER_DISCIPLE, 8, 8, "victim");
        // A master and an elder are placed in a far corner, and the elder is assigned to
        // ENFORCEMENT before reconcile runs. The department pass therefore sees a staffed
        // Enforcement Hall when the hits arrive.
        fixture.npc(SectRole.MASTER, 2, 2, "stable-master");
        WanderingCultivatorEntity enforcementChief = fixture.npc(SectRole.ELDER, 3, 2, "stable-enforcement-chief");
        fixture.data.assignDepartmentForGameTest(fixture.sect.id, enforcementChief.m_20148_(), SectDepartmentType.ENFORCEMENT);
        try {
            fixture.reconcile();

            // The first call comes while the victim still has the health it spawned with, which is
            // the ordinary-hit case.
            fixture.data.handleSectMemberAttacked(fixture.level, victim, fixture.attacker);
            // Sets health to 0.26 times the value from m_21233_. The assertion message calls this
            // just above critical; compare 0.25 in the local-selection test.
            victim.m_21153_(victim.m_21233_() * 0.26f);
            fixture.data.handleSectMemberAttacked(fixture.level, victim, fixture.attacker);

            // All four conditions must hold. The guard must have no target from m_5448_ and must
            // not be marked as emergency support for the attacker's UUID.
            helper.m_246336_(
                    fixture.data.defenseIncidentCountForGameTest(fixture.sect.id) == 0
                            && fixture.data.eventCountForGameTest(fixture.sect.id, SectSavedData.SectEventType.DEFENSE_STARTED) == 0
                            && guard.m_5448_() == null
                            && !guard.isSectEmergencySupportForGameTest(fixture.attacker.m_20148_()),
                    "Ordinary and just-above-critical hits must not create or dispatch an emergency");
            helper.m_177412_();
        } finally {
            fixture.cleanup();
        }
    }

    /**
     * Builds a critical emergency with six potential responders within two blocks of the victim.
     * Only the two plain guards may be chosen; the inner disciple is excluded by the cap of two,
     * and the raised, journeying and busy guards are excluded by availability.
     */
    @GameTest(m_177043_ = "sectGDefenseLocalSelectionBatch", templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 120)
    public static void criticalEmergencySelectsTwoLocalAvailableGuards(GameTestHelper helper) {
        Fixture fixture = fixture(helper, 1_188_003L, "local-selection");
        // Seven NPCs fill the cells around (8, 8): guard-a at x 7 and guard-b at x 9, inner at z
        // 7, far at z 9 before it is raised, journey at x 6 and busy at x 10.
        WanderingCultivatorEntity guardA = fixture.npc(SectRole.GUARD_DISCIPLE, 7, 8, "guard-a");
        WanderingCultivatorEntity guardB = fixture.npc(SectRole.GUARD_DISCIPLE, 9, 8, "guard-b");
        WanderingCultivatorEntity inner = fixture.npc(SectRole.INNER_DISCIPLE, 8, 7, "inner");
        WanderingCultivatorEntity far = fixture.npc(SectRole.GUARD_DISCIPLE, 8, 9, "far");
        WanderingCultivatorEntity journey = fixture.npc(SectRole.GUARD_DISCIPLE, 6, 8, "journey");
        WanderingCultivatorEntity busy = fixture.npc(SectRole.GUARD_DISCIPLE, 10, 8, "busy");
        WanderingCultivatorEntity victim = fixture.npc(SectRole.OUTER_DISCIPLE, 8, 8, "victim");
        Zombie otherTarget = fixture.zombie(11, 8, "busy-target");
        try {
            // Lifts "far" 17 blocks straight up. That puts it one block past the 16-block vertical
            // margin of the box used in the legacy-schema diagnostic, while it stays horizontally
            // close.
            far.m_6034_(far.m_20185_(), far.m_20186_() + 17.0, far.m_20189_());
            // Sets a journey with the purpose "mine" on this guard, which must remove it from the
            // candidate pool although it stands next to the victim.
            journey.setSectJourneyState(true, "mine");
            // Gives the busy guard its own zombie target. The final check requires that it keeps
            // this target instead of being reassigned.
            busy.m_6710_(otherTarget);
            // 0.25 of the value from m_21233_ is the health ratio this test treats as critical.
            // The ordinary-hit test uses 0.26 for the non-critical case.
            victim.m_21153_(victim.m_21233_() * 0.25f);

            // Called directly with false, which is the non-death case. The death-expansion test
            // passes true for the expansion step.
            fixture.data.handleSectMemberEmergency(fixture.level, victim, fixture.attacker, false);

            // emergencySupportCount scans only the fixture's own NPC list, so a count of exactly 2
            // together with the two named positives leaves no room for any other fixture NPC to
            // have been picked.
            helper.m_246336_(
                    emergencySupportCount(fixture, fixture.attacker.m_20148_()) == 2
                            && guardA.isSectEmergencySupportForGameTest(fixture.attacker.m_20148_())
                            && guardB.isSectEmergencySupportForGameTest(fixture.attacker.m_20148_())
                            && !inner.isSectEmergencySupportForGameTest(fixture.attacker.m_20148_())
                            && !far.isSectEmergencySupportForGameTest(fixture.attacker.m_20148_())
                            && !journey.isSectEmergencySupportForGameTest(fixture.attacker.m_20148_())
                            && !busy.isSectEmergencySupportForGameTest(fixture.attacker.m_20148_())
                            && busy.m_5448_() == otherTarget,
                    "Critical support must cap at two guards and exclude distant, journeying, or busy NPCs");
            helper.m_177412_();
        } finally {
            fixture.cleanup();
        }
    }

    /**
     * Checks that a death report on an existing emergency grows the same incident from two
     * responders to three by adding the inner disciple and not the outer one. It also checks that
     * a repeated death report neither adds a responder nor opens a second incident.
     */
    @GameTest(m_177043_ = "sectGDefenseDeathExpansionBatch", templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 140)
    public static void deathExpandsSameEmergencyToThreeIdempotently(GameTestHelper helper) {
        // The victim is not lowered to critical health here. handleSectMemberEmergency is called
        // directly, so the health-ratio gate tested through handleSectMemberAttacked is bypassed.
        Fixture fixture = fixture(helper, 1_188_004L, "death-expansion");
        WanderingCultivatorEntity guardA = fixture.npc(SectRole.GUARD_DISCIPLE, 6, 8, "guard-a");
        WanderingCultivatorEntity guardB = fixture.npc(SectRole.GUARD_DISCIPLE, 7, 8, "guard-b");
        WanderingCultivatorEntity inner = fixture.npc(SectRole.INNER_DISCIPLE, 9, 8, "inner");
        WanderingCultivatorEntity outer = fixture.npc(SectRole.OUTER_DISCIPLE, 10, 8, "outer");
        WanderingCultivatorEntity victim = fixture.npc(SectRole.OUTER_DISCIPLE, 8, 8, "victim");
        try {
            // The non-death call first, so the step to three can be seen as an expansion of an
            // already selected pair.
            fixture.data.handleSectMemberEmergency(fixture.level, victim, fixture.attacker, false);
            helper.m_246336_(
                    emergencySupportCount(fixture, fixture.attacker.m_20148_()) == 2
                            && guardA.isSectEmergencySupportForGameTest(fixture.attacker.m_20148_())
                            && guardB.isSectEmergencySupportForGameTest(fixture.attacker.m_20148_()),
                    "A critical emergency must initially select exactly the two preferred guards");

            // Two identical death calls. After the first, the second must change nothing, so the
            // counts of one incident and one DEFENSE_STARTED event also prove that no duplicate
            // was recorded.
            fixture.data.handleSectMemberEmergency(fixture.level, victim, fixture.attacker, true);
            fixture.data.handleSectMemberEmergency(fixture.level, victim, fixture.attacker, true);
            // The outer disciple stands farther out and has a lower role. The expansion must stop
            // at the inner disciple, so the outer one stays unselected.
            helper.m_246336_(
                    emergencySupportCount(fixture, fixture.attacker.m_20148_()) == 3
                            && inner.isSectEmergencySupportForGameTest(fixture.attacker.m_20148_())
                            && !outer.isSectEmergencySupportForGameTest(fixture.attacker.m_20148_())
                            && fixture.data.defenseIncidentCountForGameTest(fixture.sect.id) == 1
                            && fixture.data.eventCountForGameTest(fixture.sect.id, SectSavedData.SectEventType.DEFENSE_STARTED) == 1,
                    "Death may only extend the same incident to three; repeated death calls must be idempotent");
            helper.m_177412_();
        } finally {
            fixture.cleanup();
        }
    }

    /**
     * Checks two resolution rules. A third party hitting a support guard turns that guard's target
     * into personal retaliation that a later defense tick does not override. When the attacker
     * later leaves the 48-block origin, the incident ends and clears only targets still owned by
     * support.
     */
    @GameTest(m_177043_ = "sectGDefenseDistanceResolveBatch", templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 140)
    public static void leavingOriginClearsOnlySupportOwnedTargets(GameTestHelper helper) {
        Fixture fixture = fixture(helper, 1_188_005L, "distance-resolve");
        WanderingCultivatorEntity guardA = fixture.npc(SectRole.GUARD_DISCIPLE, 6, 8, "guard-a");
        WanderingCultivatorEntity guardB = fixture.npc(SectRole.GUARD_DISCIPLE, 7, 8, "guard-b");
        WanderingCultivatorEntity victim = fixture.npc(SectRole.OUTER_DISCIPLE, 8, 8, "victim");
        Zombie independentTarget = fixture.zombie(10, 8, "independent-target");
        try {
            fixture.data.handleSectMemberEmergency(fixture.level, victim, fixture.attacker, false);
            helper.m_246336_(
                    guardA.isSectEmergencySupportForGameTest(fixture.attacker.m_20148_())
                            && guardB.isSectEmergencySupportForGameTest(fixture.attacker.m_20148_()),
                    "Distance-resolution fixture must begin with two support-owned targets");
            // Hits guard A with a mob-attack source attributed to the independent zombie. The call
            // must return true, because a rejected hit would leave nothing for the next tick to
            // react to.
            helper.m_246336_(
                    guardA.m_6469_(guardA.m_269291_().m_269333_(independentTarget), 1.0f),
                    "The support responder must accept a real personal hit");
            // A defense tick after the personal hit must not send guard A back to the attacker.
            // Its support flag drops and its target stays on the zombie.
            fixture.data.tickDefenseIncidentsForGameTest(fixture.level);
            helper.m_246336_(
                    !guardA.isSectEmergencySupportForGameTest(fixture.attacker.m_20148_())
                            && guardA.m_5448_() == independentTarget,
                    "A third-party hit must become personal retaliation and resist support redispatch");

            // The victim's block position is taken as the incident origin for the distance step.
            BlockPos origin = victim.m_20183_();
            // Moves the attacker 49.5 blocks east of the origin block corner, on the origin's y,
            // with z offset by 0.5. The horizontal distance of about 49.5 is past the 48-block
            // limit the message names.
            fixture.attacker.m_7678_(origin.m_123341_() + 48.0 + 1.5, origin.m_123342_(), origin.m_123343_() + 0.5, 0f, 0f);
            fixture.data.tickDefenseIncidentsForGameTest(fixture.level);
            // Guard B was still on support, so its target must be cleared to null. Guard A's
            // personal zombie target must survive the same resolution.
            helper.m_246336_(
                    fixture.data.defenseIncidentCountForGameTest(fixture.sect.id) == 0
                            && !guardA.isSectEmergencySupportForGameTest(fixture.attacker.m_20148_())
                            && !guardB.isSectEmergencySupportForGameTest(fixture.attacker.m_20148_())
                            && guardA.m_5448_() == independentTarget
                            && guardB.m_5448_() == null,
                    "Leaving the 48-block origin must clear only support-owned, not personal, targets");
            helper.m_177412_();
        } finally {
            fixture.cleanup();
        }
    }

    /**
     * Checks that an incident whose last aggression is far in the past retires on the next defense
     * tick after a reload, and clears the live guard's support-owned target as it does.
     */
    @GameTest(m_177043_ = "sectGDefenseTtlResolveBatch", templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 120)
    public static void expiredEmergencyClearsItsSupportTarget(GameTestHelper helper) {
        Fixture fixture = fixture(helper, 1_188_006L, "ttl-resolve");
        WanderingCultivatorEntity guard = fixture.npc(SectRole.GUARD_DISCIPLE, 7, 8, "guard");
        WanderingCultivatorEntity victim = fixture.npc(SectRole.OUTER_DISCIPLE, 8, 8, "victim");
        try {
            fixture.data.handleSectMemberEmergency(fixture.level, victim, fixture.attacker, false);
            // Saves the live data so the incident's stored timestamp can be rewound in the tag
            // without touching in-memory state.
            CompoundTag saved = fixture.data.m_7176_(new CompoundTag());
            // requireSectTag throws if this sect is not in the saved list, so the test stops here
            // rather than editing nothing.
            CompoundTag sectTag = requireSectTag(saved, fixture.sect.id);
            ListTag incidents = sectTag.m_128437_("defenseIncidents", 10);
            helper.m_246336_(
                    incidents.size() == 1 && guard.isSectEmergencySupportForGameTest(fixture.attacker.m_20148_()),
                    "TTL fixture must persist one active support-owned incident");
            // Rewinds lastAggressionGameTime by 10,000 ticks from the current game time. The edit
            // is made to the compound inside the list, so the rewritten value goes into the load
            // below.
            incidents.m_128728_(0).m_128356_("lastAggressionGameTime", fixture.level.m_46467_() - 10_000L);

            // The reloaded instance is separate, but the guard entity is live in the level.
            // Clearing its target on tick is seen directly on the guard object.
            SectSavedData reloaded = SectSavedData.load(saved);
            reloaded.tickDefenseIncidentsForGameTest(fixture.level);
            helper.m_246336_(
                    reloaded.defenseIncidentCountForGameTest(fixture.sect.id) == 0
                            && !guard.isSectEmergencySupportForGameTest(fixture.attacker.m_20148_())
                            && guard.m_5448_() == null,
                    "An incident older than its TTL must retire and clear its owned target");
            helper.m_177412_();
        } finally {
            fixture.cleanup();
        }
    }

    /**
     * Checks that a saved defense incident marked with schema 1, labelled a whole-roster incident
     * in the message, is dropped when loaded instead of being restored into the new format.
     */
    @GameTest(m_177043_ = "sectGDefenseLegacySchemaBatch", templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 120)
    public static void legacySchemaOneIncidentDoesNotReload(GameTestHelper helper) {
        Fixture fixture = fixture(helper, 1_188_007L, "legacy-schema");
        WanderingCultivatorEntity guard = fixture.npc(SectRole.GUARD_DISCIPLE, 7, 8, "guard");
        WanderingCultivatorEntity victim = fixture.npc(SectRole.OUTER_DISCIPLE, 8, 8, "victim");
        try {
            fixture.data.handleSectMemberEmergency(fixture.level, victim, fixture.attacker, false);
            CompoundTag saved = fixture.data.m_7176_(new CompoundTag());
            CompoundTag sectTag = requireSectTag(saved, fixture.sect.id);
            ListTag incidents = sectTag.m_128437_("defenseIncidents", 10);
            // The long message is built from its parts each time this line runs, even when the
            // check passes. It records membership, entity-index and scan visibility to explain a
            // failed precondition.
            helper.m_246336_(
                    incidents.size() == 1 && guard.isSectEmergencySupportForGameTest(fixture.attacker.m_20148_()),
                    "Legacy-load fixture must begin with one schema-2 incident; incidents=" + incidents.size()
                            + ", supportId=" + guard.sectEmergencySupportTargetIdForGameTest()
                            + ", attackerId=" + fixture.attacker.m_20148_()
                            + ", attackerAlive=" + fixture.attacker.m_6084_()
                            + ", attackerPos=" + fixture.attacker.m_20183_()
                            + ", guardPos=" + guard.m_20183_()
                            + ", guardTarget=" + guard.m_5448_()
                            + ", guardRole=" + guard.getSectRole()
                            + ", guardSect=" + guard.getSectId()
                            + ", victimSect=" + victim.getSectId()
                            + ", registeredGuard=" + fixture.data.isRegisteredNpcMember(fixture.sect.id, guard.m_20148_())
                            + ", registeredVictim=" + fixture.data.isRegisteredNpcMember(fixture.sect.id, victim.m_20148_())
                            + ", guardByUuid=" + (fixture.level.m_8791_(guard.m_20148_()) == guard)
                            + ", guardInScan=" + fixture.level.m_6443_(
                                    WanderingCultivatorEntity.class,
                                    new AABB(victim.m_20183_()).m_82377_(32.0, 16.0, 32.0),
                                    npc -> npc == guard
                            ).size()
                            + ", incidentTag=" + (incidents.isEmpty() ? "none" : incidents.m_128728_(0).toString()));
            // Rewrites the single incident's "schema" to 1 in the saved tag. The precondition
            // above said it started as schema 2.
            incidents.m_128728_(0).m_128405_("schema", 1);

            SectSavedData reloaded = SectSavedData.load(saved);
            helper.m_246336_(
                    reloaded.defenseIncidentCountForGameTest(fixture.sect.id) == 0,
                    "A schema-1 whole-roster incident must be discarded instead of restored");
            helper.m_177412_();
        } finally {
            fixture.cleanup();
        }
    }

    /**
     * Checks that the capability sync packet carries Void Escape's active flag and stability value
     * to the client side.
     */
    @GameTest(m_177043_ = "sectGVoidSyncBatch", templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 100)
    public static void voidEscapeCapabilityPacketCarriesActiveState(GameTestHelper helper) {
        Fixture fixture = fixture(helper, 1_188_008L, "sync");
        try {
            CultivationData cultivation = CultivationCapability.get(fixture.attacker).orElse(null);
            helper.m_246336_(cultivation != null, "The fake player must expose cultivation capability");

            // Set the active state directly so only the packet round-trip is tested.
            cultivation.startVoidEscape(10);
            // getData exposes the tag the packet would send. Reading it directly checks
            // serialization without any network path.
            CompoundTag payload = new SyncCultivationDataPacket(cultivation).getData();
            helper.m_246336_(
                    payload.m_128471_("voidEscapeActive") && payload.m_128451_("voidEscapeStability") == 10,
                    "The server capability packet must mirror active and stability to the client");
            helper.m_177412_();
        } finally {
            fixture.cleanup();
        }
    }

    /**
     * Uses a closed stone cage to check that a flight-capable NPC's routine, combat and journey
     * movement keeps collision and gravity and lands without damage. It then checks that Time
     * Stasis freezes a journey actor, a recruit and a completed escort without moving, progressing
     * or catching up. The steps run in one order and share one NPC, a threat and the cage, so each
     * later step begins from the state the step before left.
     */
    @GameTest(m_177043_ = "sectGNpcVoidTravelBatch", templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 160)
    public static void farRoutineTravelKeepsCollisionAndCannotCrossSolidWall(GameTestHelper helper) {
        Fixture fixture = fixture(helper, 1_188_009L, "npc-void");
        WanderingCultivatorEntity npc = fixture.npc(SectRole.OUTER_DISCIPLE, 2, 8, "traveler");
        // The target is 26 blocks east of start, far outside the cage, whose east wall is 3 blocks
        // away. Reaching it would require crossing a solid wall.
        BlockPos target = npc.m_20183_().m_7918_(26, 0, 0);
        BlockPos start = npc.m_20183_();

        // A closed stone cage (floor, roof and walls) around the NPC, with the far target outside it.
        int minX = start.m_123341_() - 2;
        int maxX = start.m_123341_() + 3;
        int minZ = start.m_123343_() - 2;
        int maxZ = start.m_123343_() + 2;
        int floorY = start.m_123342_() - 1;
        int roofY = start.m_123342_() + 12;
        for (int x = minX; x <= maxX; x++) {
            for (int y = floorY; y <= roofY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    // A cell is shell if it lies on any of the six boundary planes. Shell cells
                    // get f_50069_ and interior cells get f_50016_, so the inside is cleared even
                    // if the template had something there.
                    boolean shell = x == minX || x == maxX || z == minZ || z == maxZ
                            || y == floorY || y == roofY;
                    fixture.level.m_46597_(new BlockPos(x, y, z), (shell ? Blocks.f_50069_ : Blocks.f_50016_).m_49966_());
                }
            }
        }

        try {
            // Void Refining with both flight spells and a full 5,000-point Qi pool makes flight
            // fully available, so any loss of collision would come from routine movement choosing
            // it.
            npc.setRealmForGameTest(Realm.VOID_REFINING);
            npc.forceLearnSpellForGameTest(Spell.QI_FLIGHT);
            npc.forceLearnSpellForGameTest(Spell.SWORD_FLIGHT);
            npc.setCombatQiForGameTest(5_000L, 5_000L);
            // Places the NPC 8 blocks above its start, inside the 12-block interior. The flags set
            // next leave it in a no-physics, no-gravity body state, which the first update must
            // undo to pass the per-tick checks.
            npc.m_7678_(start.m_123341_() + 0.5, start.m_123342_() + 8.0, start.m_123343_() + 0.5, 0f, 0f);
            npc.m_6853_(false);
            npc.m_20334_(0.0, 0.0, 0.0);
            npc.m_20242_(true);
            npc.f_19794_ = true;
            npc.m_21557_(false);
            // Health is captured before landing so every later tick can require health to be no
            // lower, meaning no fall damage.
            float healthBeforeLanding = npc.m_21223_();

            npc.setSectDailyActivityForGameTest(SectDailyScheduleRules.Activity.DAY_PATROL);
            npc.moveTowardForGameTest(target);
            // Each of the 80 iterations sets f_19797_ to its own index before one m_8107_ call.
            // The four checks run after every update, so a single tick of phasing, falling or
            // leaving the cage fails at once.
            for (int i = 0; i < 80; i++) {
                npc.f_19797_ = i;
                npc.m_8107_();
                helper.m_246336_(
                        !npc.isSectVoidTravelActive() && !npc.f_19794_ && !npc.m_20068_(),
                        "Fly-capable routine movement must retain collision and gravity every tick; tick="
                                + i + ", noPhysics=" + npc.f_19794_ + ", noGravity=" + npc.m_20068_());
                helper.m_246336_(
                        fixture.level.m_45756_(npc, npc.m_20191_()),
                        "Routine movement must remain in collision-clear cage space; tick=" + i
                                + ", pos=" + npc.m_20183_());
                helper.m_246336_(
                        npc.f_19789_ == 0.0f && npc.m_21223_() >= healthBeforeLanding,
                        "An airborne flight-to-duty transition must remain damage-free until collision-safe touchdown; tick="
                                + i + ", fallDistance=" + npc.f_19789_ + ", health=" + npc.m_21223_());
                // The strict bounds exclude the shell coordinates themselves, so the block
                // position must stay in the open interior.
                BlockPos current = npc.m_20183_();
                helper.m_246336_(
                        current.m_123341_() > minX && current.m_123341_() < maxX
                                && current.m_123343_() > minZ && current.m_123343_() < maxZ,
                        "Collision-safe routine navigation must remain inside the closed cage; tick=" + i
                                + ", pos=" + current);
            }
            // After the 80 updates the descent must have reached the cage floor.
            helper.m_246336_(npc.m_20096_(), "The routine recovery descent must finish on the cage floor");

            // Clears the patrol activity and requests the ground route on every tick, so the move
            // request and any flight decision happen in the same update.
            npc.setSectDailyActivityForGameTest(SectDailyScheduleRules.Activity.NONE);
            for (int i = 80; i < 100; i++) {
                npc.f_19797_ = i;
                npc.moveTowardForGameTest(target);
                npc.m_8107_();
                helper.m_246336_(
                        !npc.f_19794_ && !npc.m_20068_(),
                        "A same-tick ground-route request must still outrank learned flight; tick=" + i);
            }
            // The zombie is placed 2 blocks east of the NPC's start, inside the cage. It is
            // flagged with m_20331_ and m_20242_, and the Sword Flight check later calls it a
            // flying target.
            Zombie threat = fixture.zombie(4, 8, "landing-threat");
            threat.m_20331_(true);
            threat.m_20242_(true);
            // Stops the NPC's navigation and sets the threat as the target returned by m_5448_.
            // The landing loops then check that the target is kept.
            npc.m_21573_().m_26573_();
            npc.m_6710_(threat);
            // Without Qi the airborne NPC must land safely while keeping its combat target.
            npc.setCombatQiForGameTest(0L, 5_000L);
            // Lifts the NPC 8 blocks again, with gravity disabled and f_19794_ false, so the
            // zero-Qi update has to start a safe landing from mid-air.
            npc.m_7678_(start.m_123341_() + 0.5, start.m_123342_() + 8.0, start.m_123343_() + 0.5, 0f, 0f);
            npc.m_6853_(false);
            npc.m_20334_(0.0, 0.0, 0.0);
            npc.m_20242_(true);
            npc.f_19794_ = false;
            float healthBeforeQiLanding = npc.m_21223_();
            // Ticks 100 to 179. Safe landing must be active exactly while not on ground, so it may
            // neither end early in mid-air nor linger after touchdown.
            for (int i = 100; i < 180; i++) {
                npc.f_19797_ = i;
                npc.m_8107_();
                helper.m_246336_(
                        npc.m_5448_() == threat
                                && npc.isNpcSafeLandingActiveForGameTest() == !npc.m_20096_(),
                        "Low-Qi flight landing must retain its combat target and safe-landing authority until physical touchdown; tick=" + i);
                helper.m_246336_(
                        !npc.f_19794_ && !npc.m_20068_() && npc.f_19789_ == 0.0f
                                && npc.m_21223_() >= healthBeforeQiLanding,
                        "A combat target must not cancel collision-safe low-Qi flight descent; tick=" + i
                                + ", fallDistance=" + npc.f_19789_ + ", health=" + npc.m_21223_());
            }
            helper.m_246336_(
                    npc.m_20096_() && !npc.isNpcSafeLandingActiveForGameTest(),
                    "Low-Qi flight descent must terminate only at physical ground");

            // Removing Qi Flight while adding a sword in the main hand leaves Sword Flight as the
            // only flight path. 1,000 Qi is enough for the single update at tick 181 to enter it.
            npc.forgetSpellForGameTest(Spell.QI_FLIGHT);
            npc.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
            npc.setCombatQiForGameTest(1_000L, 5_000L);
            npc.f_19797_ = 181;
            npc.m_8107_();
            helper.m_246336_(
                    npc.isNpcSwordFlightActive(),
                    "A sword-holding cultivator must enter real Sword Flight against a flying target");
            // Lifts the body again and drops Qi to 0, so the update at tick 200 cannot pay Sword
            // Flight upkeep and must move into safe landing.
            npc.m_7678_(start.m_123341_() + 0.5, start.m_123342_() + 8.0, start.m_123343_() + 0.5, 0f, 0f);
            npc.m_6853_(false);
            npc.m_20334_(0.0, 0.0, 0.0);
            npc.setCombatQiForGameTest(0L, 5_000L);
            npc.f_19797_ = 200;
            npc.m_8107_();
            helper.m_246336_(
                    !npc.isNpcSwordFlightActive() && npc.isNpcSafeLandingActiveForGameTest(),
                    "Insufficient Sword Flight upkeep must enter persistent safe landing");
            float healthBeforeSwordLanding = npc.m_21223_();
            // Ticks 201 to 280. The combat target, collision, gravity, zero fall distance and
            // health must all hold during the whole descent.
            for (int i = 201; i < 281; i++) {
                npc.f_19797_ = i;
                npc.m_8107_();
                helper.m_246336_(
                        npc.m_5448_() == threat && !npc.f_19794_ && !npc.m_20068_() && npc.f_19789_ == 0.0f
                                && npc.m_21223_() >= healthBeforeSwordLanding,
                        "A combat target must not cancel collision-safe Sword Flight descent; tick=" + i
                                + ", fallDistance=" + npc.f_19789_ + ", health=" + npc.m_21223_());
            }
            helper.m_246336_(
                    npc.m_20096_() && !npc.isNpcSafeLandingActiveForGameTest(),
                    "Sword Flight descent must terminate only at physical ground");

            // Starts a RECRUIT journey with an empty item stack through the same entry point that
            // regular game code uses, so the next loop tests journey-owned physics.
            helper.m_246336_(
                    fixture.data.beginJourneyForGameTest(fixture.level, fixture.sect.id, npc.m_20148_(),
                            SectSavedData.JourneyKind.RECRUIT, ItemStack.f_41583_),
                    "The wall fixture must enter a real production sect journey");
            // Re-applies the airborne, no-gravity and no-physics state that routine movement had
            // to undo. Here the journey must undo it while the threat is still targeted.
            npc.m_7678_(start.m_123341_() + 0.5, start.m_123342_() + 8.0, start.m_123343_() + 0.5, 0f, 0f);
            npc.m_6853_(false);
            npc.m_20334_(0.0, 0.0, 0.0);
            npc.m_20242_(true);
            npc.f_19794_ = true;
            float healthBeforeJourneyLanding = npc.m_21223_();
            // Ticks 281 to 360 apply the cage-interior and collision checks again, now with the
            // journey rather than the daily schedule owning movement.
            for (int i = 281; i < 361; i++) {
                npc.f_19797_ = i;
                npc.m_8107_();
                BlockPos current = npc.m_20183_();
                helper.m_246336_(
                        npc.m_5448_() == threat && !npc.isSectVoidTravelActive() && !npc.f_19794_ && !npc.m_20068_(),
                        "A production journey must own grounded physics even with a combat target; tick=" + i);
                helper.m_246336_(
                        fixture.level.m_45756_(npc, npc.m_20191_()) && npc.f_19789_ == 0.0f
                                && npc.m_21223_() >= healthBeforeJourneyLanding,
                        "Journey flight handoff must remain collision-safe and damage-free; tick=" + i
                                + ", pos=" + current);
                helper.m_246336_(
                        current.m_123341_() > minX && current.m_123341_() < maxX
                                && current.m_123343_() > minZ && current.m_123343_() < maxZ,
                        "Production journey navigation must not cross the closed wall; tick=" + i
                                + ", pos=" + current);
            }
            helper.m_246336_(
                    npc.m_20096_() && !npc.isNpcSafeLandingActiveForGameTest(),
                    "Production journey safe landing must finish on the cage floor");

            // Time Stasis on the journey actor must freeze its journey phase, deadline and body state.
            npc.m_21573_().m_26573_();
            // The journey deadline is forced into the past, so that any non-frozen tick would act
            // on the expiry and change the phase recorded next.
            helper.m_246336_(
                    fixture.data.forceJourneyDeadlineForGameTest(fixture.level, fixture.sect.id, npc.m_20148_()),
                    "The frozen-journey fixture must arm an already-expired production deadline");
            String frozenActorPhase = fixture.data.journeyPhaseForGameTest(fixture.sect.id, npc.m_20148_());
            long frozenActorDeadline = fixture.data.journeyDeadlineForGameTest(fixture.sect.id, npc.m_20148_());
            helper.m_246336_(
                    TimeStasisHandler.stopEntityForGameTest(npc, 200),
                    "The journey actor must enter the production Time Stasis authority");
            // Snapshots position and three body flags right after the stasis starts. The check
            // below compares each of them after an update, both journey dispatchers and a
            // data-layer pass.
            Vec3 frozenActorPos = npc.m_20182_();
            boolean frozenActorNoGravity = npc.m_20068_();
            boolean frozenActorNoPhysics = npc.f_19794_;
            boolean frozenActorNoAi = npc.m_21525_();
            // Ground enforcement must report false while frozen, so it does not overwrite the
            // frozen body flags.
            helper.m_246336_(
                    !npc.enforceSectJourneyGroundMovement(),
                    "Journey ground enforcement must yield to a frozen body snapshot");
            npc.m_8107_();
            // Both calls must return true while frozen, meaning the journey is paused and still
            // owned and not dropped.
            helper.m_246336_(
                    fixture.data.tickNpcJourney(npc) && SectSavedData.tickNpcJourneyAcrossDimensions(npc),
                    "Both journey dispatch paths must retain ownership while the actor is frozen");
            fixture.data.tickJourneyDataLayerPassForGameTest(fixture.level);
            // Position is compared by m_82557_ with a 1.0e-9 tolerance, so even a tiny drift
            // fails. Phase and deadline must match the values taken before freezing.
            helper.m_246336_(
                    TimeStasisHandler.isEntityStopped(npc)
                            && npc.m_20182_().m_82557_(frozenActorPos) < 1.0e-9
                            && fixture.data.journeyPhaseForGameTest(fixture.sect.id, npc.m_20148_()).equals(frozenActorPhase)
                            && fixture.data.journeyDeadlineForGameTest(fixture.sect.id, npc.m_20148_()) == frozenActorDeadline
                            && npc.m_20068_() == frozenActorNoGravity
                            && npc.f_19794_ == frozenActorNoPhysics
                            && npc.m_21525_() == frozenActorNoAi,
                    "Time Stasis must freeze journey phase, position, and body physics atomically");
            // Clears stasis on the actor so the recruit step below starts with only the recruit
            // frozen.
            TimeStasisHandler.clearEntityRuntime(npc);

            // An unaffiliated NPC one block east of start, inside the cage, serves as the
            // recruitment candidate. It has no sect membership, so cleanup only discards it.
            WanderingCultivatorEntity recruit = fixture.unaffiliatedNpc(3, 8, "frozen-recruit");
            helper.m_246336_(
                    fixture.data.setJourneyExecutionTargetForGameTest(
                            fixture.sect.id, npc.m_20148_(), recruit.m_20183_(), recruit.m_20148_()),
                    "The production recruitment journey must accept a real loaded candidate");
            // Both navigations are stopped before the freeze. The m_26571_ checks below then show
            // that nothing restarted either navigator while the recruit was frozen.
            npc.m_21573_().m_26573_();
            recruit.m_21573_().m_26573_();
            helper.m_246336_(
                    TimeStasisHandler.stopEntityForGameTest(recruit, 200),
                    "The recruited escort must enter the production Time Stasis authority");
            Vec3 actorWaitingPos = npc.m_20182_();
            Vec3 frozenRecruitPos = recruit.m_20182_();
            String frozenRecruitPhase = fixture.data.journeyPhaseForGameTest(fixture.sect.id, npc.m_20148_());
            // Snapshots the journey's work ticks. With the recruit frozen, dialogue progress must
            // not advance even though the actor is still ticked.
            int frozenRecruitWorkTicks = fixture.data.journeyWorkTicksForGameTest(fixture.sect.id, npc.m_20148_());
            boolean frozenRecruitNoGravity = recruit.m_20068_();
            boolean frozenRecruitNoPhysics = recruit.f_19794_;
            boolean frozenRecruitNoAi = recruit.m_21525_();
            // Only the actor's journey is ticked; it must return true, meaning the journey waits
            // for the frozen recruit rather than giving up.
            helper.m_246336_(
                    fixture.data.tickNpcJourney(npc),
                    "A frozen recruit must pause, not abandon, the owning journey");
            npc.m_8107_();
            fixture.data.tickJourneyDataLayerPassForGameTest(fixture.level);
            helper.m_246336_(
                    TimeStasisHandler.isEntityStopped(recruit)
                            && npc.m_20182_().m_82557_(actorWaitingPos) < 1.0e-9
                            && recruit.m_20182_().m_82557_(frozenRecruitPos) < 1.0e-9
                            && fixture.data.journeyPhaseForGameTest(fixture.sect.id, npc.m_20148_()).equals(frozenRecruitPhase)
                            && fixture.data.journeyWorkTicksForGameTest(fixture.sect.id, npc.m_20148_()) == frozenRecruitWorkTicks
                            && npc.m_21573_().m_26571_()
                            && recruit.m_21573_().m_26571_()
                            && recruit.m_20068_() == frozenRecruitNoGravity
                            && recruit.f_19794_ == frozenRecruitNoPhysics
                            && recruit.m_21525_() == frozenRecruitNoAi,
                    "A frozen recruit must receive no dialogue progress, navigation, or hidden catch-up, and its actor must wait in the same journey phase");
            // Unfreezes the recruit before the escort step, so only the escort recruit below is
            // frozen when catch-up is tested.
            TimeStasisHandler.clearEntityRuntime(recruit);

            // A second actor and a second recruit at x 12 and 13, east of the cage wall, run a
            // full recruitment apart from the caged NPC.
            WanderingCultivatorEntity escortActor = fixture.npc(SectRole.ELDER, 12, 8, "escort-actor");
            WanderingCultivatorEntity fullRecruit = fixture.unaffiliatedNpc(13, 8, "escort-recruit");
            helper.m_246336_(
                    fixture.data.beginJourneyForGameTest(
                            fixture.level, fixture.sect.id, escortActor.m_20148_(),
                            SectSavedData.JourneyKind.RECRUIT, ItemStack.f_41583_)
                            && fixture.data.setJourneyExecutionTargetForGameTest(
                                    fixture.sect.id, escortActor.m_20148_(),
                                    fullRecruit.m_20183_(), fullRecruit.m_20148_()),
                    "The escort fixture must enter a real recruitment dialogue");
            // Forty dialogue ticks must complete the recruitment objective.
            for (int workTick = 0; workTick < 40; workTick++) {
                escortActor.f_19797_ = 400 + workTick;
                helper.m_246336_(
                        fixture.data.tickNpcJourney(escortActor),
                        "The real recruitment dialogue must retain journey ownership; tick=" + workTick);
            }
            helper.m_246336_(
                    "returning".equals(fixture.data.journeyPhaseForGameTest(fixture.sect.id, escortActor.m_20148_())),
                    "Forty real dialogue ticks must complete the objective and enter RETURNING");
            // Snapshots the recruit's durable recovery position and dimension after the objective
            // is complete. The frozen catch-up below must leave both unchanged.
            BlockPos persistedRecruitPos =
                    fixture.data.journeyRecruitLastPosForGameTest(fixture.sect.id, escortActor.m_20148_());
            String persistedRecruitDimension =
                    fixture.data.journeyRecruitDimensionForGameTest(fixture.sect.id, escortActor.m_20148_());
            // Moves the recruit 13 blocks in both x and z from the actor. The horizontal distance
            // is sqrt(13² + 13²), about 18.4 blocks, which puts it past the 18-block hidden
            // catch-up distance the message names.
            fullRecruit.m_7678_(
                    escortActor.m_20185_() + 13.0,
                    escortActor.m_20186_(),
                    escortActor.m_20189_() + 13.0,
                    fullRecruit.m_146908_(),
                    fullRecruit.m_146909_());
            fullRecruit.m_6853_(true);
            fullRecruit.m_20256_(Vec3.f_82478_);
            fullRecruit.m_21573_().m_26573_();
            escortActor.m_21573_().m_26573_();
            // The catch-up permission is armed first and the recruit is then frozen, so the escort
            // tick below meets a recruit that would otherwise qualify for hidden catch-up.
            helper.m_246336_(
                    fixture.data.allowJourneyHiddenEscortCatchupForGameTest(fixture.sect.id, escortActor.m_20148_())
                            && TimeStasisHandler.stopEntityForGameTest(fullRecruit, 200),
                    "The completed escort must enter the hidden-catch-up Time Stasis fixture");
            Vec3 frozenHiddenRecruitPos = fullRecruit.m_20182_();
            Vec3 waitingEscortActorPos = escortActor.m_20182_();
            boolean hiddenRecruitNoGravity = fullRecruit.m_20068_();
            boolean hiddenRecruitNoPhysics = fullRecruit.f_19794_;
            boolean hiddenRecruitNoAi = fullRecruit.m_21525_();
            // The escort tick must still find the frozen recruit, but may neither move it, restart
            // either navigator, nor rewrite the stored recovery position or dimension.
            WanderingCultivatorEntity resolvedEscort = fixture.data.tickJourneyRecruitEscortForGameTest(
                    fixture.level, fixture.sect.id, escortActor.m_20148_(), escortActor);
            helper.m_246336_(
                    resolvedEscort == fullRecruit
                            && TimeStasisHandler.isEntityStopped(fullRecruit)
                            && fullRecruit.m_20182_().m_82557_(frozenHiddenRecruitPos) < 1.0e-9
                            && escortActor.m_20182_().m_82557_(waitingEscortActorPos) < 1.0e-9
                            && fullRecruit.m_21573_().m_26571_()
                            && escortActor.m_21573_().m_26571_()
                            && persistedRecruitPos != null
                            && persistedRecruitPos.equals(
                                    fixture.data.journeyRecruitLastPosForGameTest(fixture.sect.id, escortActor.m_20148_()))
                            && !persistedRecruitDimension.isBlank()
                            && persistedRecruitDimension.equals(
                                    fixture.data.journeyRecruitDimensionForGameTest(fixture.sect.id, escortActor.m_20148_()))
                            && fullRecruit.m_20068_() == hiddenRecruitNoGravity
                            && fullRecruit.f_19794_ == hiddenRecruitNoPhysics
                            && fullRecruit.m_21525_() == hiddenRecruitNoAi,
                    "A frozen completed escort must reject navigation and the >18-block hidden catch-up without rewriting its durable recovery point");
            TimeStasisHandler.clearEntityRuntime(fullRecruit);

            // A formal member with a stale journey marker is not on a real journey. It must clear
            // that marker before the ground takeover, so its legal Qi Flight stays active.
            WanderingCultivatorEntity staleMember = fixture.npc(SectRole.OUTER_DISCIPLE, 3, 9, "stale-member-journey");
            // Body Integration with 50 of 90 Qi, no gravity and a threat target puts the member in
            // active Qi Flight, between its thresholds according to the message.
            staleMember.setRealmForGameTest(Realm.BODY_INTEGRATION);
            staleMember.forceLearnSpellForGameTest(Spell.QI_FLIGHT);
            staleMember.setCombatQiForGameTest(50L, 90L);
            staleMember.m_20242_(true);
            staleMember.f_19794_ = false;
            staleMember.m_21557_(true);
            staleMember.m_6710_(threat);
            staleMember.f_19797_ = 1;
            // Sets only the raw marker, with the purpose "mine", without creating a journey
            // record. The check below confirms that no durable owner exists in any dimension.
            staleMember.setRawSectJourneyMarkerForGameTest(true, "mine");
            helper.m_246336_(
                    !SectSavedData.hasDurableJourneyOwnerAcrossDimensions(staleMember),
                    "The stale-marker fixture must remain a real member with no durable journey");
            staleMember.m_8107_();
            // After one update the marker and purpose must be cleared, gravity must still be off,
            // f_19794_ must be false and Qi must still read exactly 50.
            helper.m_246336_(
                    !staleMember.isOnSectJourney()
                            && staleMember.getSectJourneyPurpose().isBlank()
                            && staleMember.m_20068_()
                            && !staleMember.f_19794_
                            && staleMember.getCurrentQi() == 50L,
                    "A stale member marker must clear before ground takeover so legal mid-hysteresis Qi Flight remains active");
            helper.m_177412_();
        } finally {
            fixture.cleanup();
        }
    }

    /**
     * Checks three ways an NPC cannot start Void Escape: a mortal that knows the spell, a Void
     * Refining NPC that does not know it, and an NPC under Meridian Frozen. Each must fail both
     * canStartNpcVoidEscape and beginNpcCombatChannel.
     */
    @GameTest(m_177043_ = "sectGNpcVoidEligibilityBatch", templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 100)
    public static void npcVoidEscapeRequiresRealmAndLearnedSpell(GameTestHelper helper) {
        Fixture fixture = fixture(helper, 1_188_012L, "npc-void-eligibility");
        WanderingCultivatorEntity mortal = fixture.npc(SectRole.OUTER_DISCIPLE, 6, 8, "mortal");
        WanderingCultivatorEntity unlearned = fixture.npc(SectRole.OUTER_DISCIPLE, 8, 8, "unlearned");
        WanderingCultivatorEntity frozen = fixture.npc(SectRole.OUTER_DISCIPLE, 10, 8, "frozen");
        try {
            // The mortal gets full Qi and the spell, so only the realm can be the reason for
            // refusal.
            mortal.setRealmForGameTest(Realm.MORTAL);
            mortal.forceLearnSpellForGameTest(Spell.VOID_ESCAPE);
            mortal.setCombatQiForGameTest(5_000L, 5_000L);
            helper.m_246336_(
                    !mortal.canStartNpcVoidEscape()
                            && !mortal.beginNpcCombatChannel(Spell.VOID_ESCAPE, fixture.attacker),
                    "A mortal must reject Void Escape even if legacy data left the spell learned");

            // The realm and Qi qualify, and the spell is removed, so only the missing spell can
            // cause the refusal.
            unlearned.setRealmForGameTest(Realm.VOID_REFINING);
            unlearned.forgetSpellForGameTest(Spell.VOID_ESCAPE);
            unlearned.setCombatQiForGameTest(5_000L, 5_000L);
            helper.m_246336_(
                    !unlearned.canStartNpcVoidEscape()
                            && !unlearned.beginNpcCombatChannel(Spell.VOID_ESCAPE, fixture.attacker),
                    "A Void Refining NPC that does not know Void Escape must reject its channel");

            frozen.setRealmForGameTest(Realm.VOID_REFINING);
            frozen.setCombatQiForGameTest(5_000L, 5_000L);
            // Meridian Frozen is applied for 200 ticks on an otherwise Void Refining NPC with full
            // Qi.
            frozen.m_7292_(new MobEffectInstance(ModEffects.MERIDIAN_FROZEN.get(), 200));
            helper.m_246336_(
                    !frozen.canStartNpcVoidEscape()
                            && !frozen.beginNpcCombatChannel(Spell.VOID_ESCAPE, fixture.attacker),
                    "Meridian Frozen must block the NPC channel exactly as it blocks the player");
            helper.m_177412_();
        } finally {
            fixture.cleanup();
        }
    }

    /**
     * Checks the NPC Void Escape lifecycle with exact Qi amounts. Each charge tick costs 10, and
     * the 100th tick starts phase travel at stability 10, which costs 5 per tick. Damage types
     * drain stability one per hit, and at zero the exit on the next update restores the body. A
     * tribulation strike on an active phase ends it and still damages the body.
     */
    @GameTest(m_177043_ = "sectGNpcVoidLifecycleBatch", templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 140)
    public static void npcVoidEscapeUsesExactChargeUpkeepAndRestoresState(GameTestHelper helper) {
        Fixture fixture = fixture(helper, 1_188_013L, "npc-void-lifecycle");
        WanderingCultivatorEntity npc = fixture.npc(SectRole.OUTER_DISCIPLE, 8, 8, "qualified");
        Zombie npcMount = fixture.zombie(8, 8, "void-phase-mount");
        Zombie npcThreat = fixture.zombie(12, 8, "void-phase-threat");
        List<BlockPos> phaseWall = new ArrayList<>();
        List<BlockState> phaseWallPreviousStates = new ArrayList<>();
        try {
            npc.setRealmForGameTest(Realm.VOID_REFINING);
            // Starting with 0 Qi is allowed. The first charge tick cannot pay its 10 and must
            // cancel, leaving Qi at 0, with no refund.
            npc.setCombatQiForGameTest(0L, 5_000L);
            helper.m_246336_(
                    npc.canStartNpcVoidEscape() && npc.beginNpcCombatChannel(Spell.VOID_ESCAPE, npcThreat),
                    "Zero Qi must still admit the same Void Escape channel as the player");
            helper.m_246336_(
                    !npc.combatChannelForGameTest().tick(npc) && !npc.isNpcCombatChanneling() && npc.getCurrentQi() == 0L,
                    "The first unaffordable raw-10-Qi charge tick must cancel without refund");

            // With exactly 10 Qi the first tick pays and reaches 0, and the second tick finds
            // nothing to pay and cancels.
            npc.setCombatQiForGameTest(10L, 5_000L);
            helper.m_246336_(
                    npc.canStartNpcVoidEscape() && npc.beginNpcCombatChannel(Spell.VOID_ESCAPE, npcThreat),
                    "Ten Qi must be enough to begin the same first charge tick as the player");
            helper.m_246336_(
                    npc.combatChannelForGameTest().tick(npc) && npc.getCurrentQi() == 0L && npc.isNpcCombatChanneling(),
                    "The first Void Escape charge tick must consume exactly ten Qi");
            helper.m_246336_(
                    !npc.combatChannelForGameTest().tick(npc) && !npc.isNpcCombatChanneling() && npc.getCurrentQi() == 0L,
                    "The next unaffordable charge tick must cancel without refund");

            npc.setCombatQiForGameTest(5_000L, 5_000L);
            helper.m_246336_(
                    npc.canStartNpcVoidEscape() && npc.beginNpcCombatChannel(Spell.VOID_ESCAPE, npcThreat),
                    "A qualified NPC must begin the production Void Escape channel");
            // An ordinary hit during charge must be accepted and must leave the channel running.
            // Qi is read after the hit so the totals below start from that point.
            helper.m_246336_(
                    npc.m_6469_(npc.m_269291_().m_269264_(), 1.0f) && npc.isNpcCombatChanneling(),
                    "Taking ordinary damage must not cancel the player's or NPC's Void Escape charge");
            long channelQiAfterDamage = npc.getCurrentQi();

            // After 99 ticks at 10 each, Qi must be exactly 990 below the snapshot, and the NPC
            // must still be visible, collidable and at stability 0.
            for (int tick = 0; tick < 99; tick++) {
                npc.combatChannelForGameTest().tick(npc);
            }
            helper.m_246336_(
                    npc.isNpcCombatChanneling()
                            && npc.getNpcVoidEscapeStability() == 0
                            && !npc.m_20145_()
                            && !npc.f_19794_
                            && npc.getCurrentQi() == channelQiAfterDamage - (99L * 10L),
                    "Void Escape must remain physical and visible through exactly 99 charge ticks");

            // The NPC is put on a zombie right before the final tick, so the activation tick must
            // also dismount it.
            helper.m_246336_(
                    npc.m_7998_(npcMount, true) && npc.m_20159_(),
                    "The NPC fixture must be mounted immediately before phase admission");
            // The 100th tick makes the total charge 100 × 10 = 1,000. Activation must end the
            // channel, set stability 10, hide the body, enable no-physics and dismount.
            npc.combatChannelForGameTest().tick(npc);
            helper.m_246336_(
                    !npc.isNpcCombatChanneling()
                            && npc.getNpcVoidEscapeStability() == 10
                            && npc.m_20145_()
                            && npc.f_19794_
                            && !npc.m_20159_()
                            && npc.getCurrentQi() == channelQiAfterDamage - 1_000L,
                    "Only the 100th raw-10-Qi tick may activate stability-10 invisible noPhysics travel");
            Vec3 phaseStart = npc.m_20182_();
            long qiBeforeWallTraversal = npc.getCurrentQi();

            // A 3x3 stone wall west of the phased NPC; active travel must carry its body through it.
            BlockPos wallBase = npc.m_20183_().m_122024_();
            for (int dy = 0; dy <= 2; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    BlockPos wallPos = wallBase.m_7918_(0, dy, dz);
                    phaseWall.add(wallPos);
                    phaseWallPreviousStates.add(fixture.level.m_8055_(wallPos));
                    fixture.level.m_46597_(wallPos, Blocks.f_50069_.m_49966_());
                }
            }
            double previousPhaseX = npc.m_20185_();
            // Each of the nine iterations clears f_19794_ and calls m_7023_ with m_21557_ set to
            // false, restored in a finally. The NPC must then be more than 0.3 blocks farther west
            // with f_19794_ set again, so each travel tick has to turn no-physics back on itself.
            for (int tick = 0; tick < 9; tick++) {
                npc.f_19797_ = 20 + tick;
                npc.f_19794_ = false;
                npc.m_21557_(false);
                try {
                    npc.m_7023_(Vec3.f_82478_);
                } finally {
                    npc.m_21557_(true);
                }
                helper.m_246336_(
                        npc.m_20185_() < previousPhaseX - 0.3 && npc.f_19794_,
                        "Every active Void Escape travel tick must reclaim phase before moving (tick="
                                + tick + ", previousX=" + previousPhaseX + ", x=" + npc.m_20185_()
                                + ", delta=" + npc.m_20184_() + ")");
                previousPhaseX = npc.m_20185_();
                npc.m_8107_();
            }
            // After nine steps of more than 0.3 blocks, over 2.7 blocks in total, x must be more
            // than 0.2 past the wall's block x, which means fully through the one-block-thick
            // wall.
            helper.m_246336_(
                    npc.m_20185_() < wallBase.m_123341_() - 0.2 && npc.f_19794_ && npc.m_20145_(),
                    "Active Void Escape must carry the NPC's true body completely through a solid wall (x="
                            + npc.m_20185_() + ", wall=" + wallBase.m_123341_()
                            + ", delta=" + npc.m_20184_() + ", noPhysics=" + npc.f_19794_
                            + ", invisible=" + npc.m_20145_() + ")");
            // The wall is restored and both lists are cleared early, so the finally block does not
            // restore the same blocks a second time.
            for (int i = 0; i < phaseWall.size(); i++) {
                fixture.level.m_46597_(phaseWall.get(i), phaseWallPreviousStates.get(i));
            }
            phaseWall.clear();
            phaseWallPreviousStates.clear();
            // Return to the phase start with the Qi held before the wall traversal.
            npc.setCombatQiForGameTest(qiBeforeWallTraversal, npc.getMaxQi());
            npc.m_7678_(phaseStart.f_82479_, phaseStart.f_82480_, phaseStart.f_82481_, npc.m_146908_(), npc.m_146909_());
            // Sets fire with m_20254_(20). m_6060_ must report burning while m_6051_, the fire
            // overlay in the message, stays false for the hidden body.
            npc.m_20254_(20);
            helper.m_246336_(
                    npc.m_6060_() && !npc.m_6051_(),
                    "Dispatcher fire overlay must not reveal an active invisible Void Escape NPC");
            npc.m_20095_();
            npc.f_19797_ = 1;
            // Meridian Frozen is added after activation. One update must keep the phase and charge
            // exactly 5, giving the snapshot minus 1,005.
            npc.m_7292_(new MobEffectInstance(ModEffects.MERIDIAN_FROZEN.get(), 40));
            npc.m_8107_();
            helper.m_246336_(
                    npc.getNpcVoidEscapeStability() == 10
                            && npc.m_20145_()
                            && npc.f_19794_
                            && npc.getCurrentQi() == channelQiAfterDamage - 1_000L - 5L,
                    "Active Void Escape must ignore later charge restraints and pay exactly five raw Qi");

            npc.m_21195_(ModEffects.MERIDIAN_FROZEN.get());
            BlockPos activeAnchor = npc.m_20183_();
            long qiBeforeExtendedUpkeep = npc.getCurrentQi();
            // Each of the 160 iterations pins the NPC at the anchor with zero velocity before
            // updating, so travel cannot drift into terrain. Qi must fall by exactly 160 × 5 =
            // 800.
            for (int tick = 0; tick < 160; tick++) {
                npc.m_7678_(
                        activeAnchor.m_123341_() + 0.5,
                        activeAnchor.m_123342_(),
                        activeAnchor.m_123343_() + 0.5,
                        npc.m_146908_(),
                        npc.m_146909_());
                npc.m_20334_(0.0, 0.0, 0.0);
                npc.m_8107_();
            }
            helper.m_246336_(
                    npc.getNpcVoidEscapeStability() == 10
                            && npc.m_20145_() && npc.f_19794_
                            && npc.getCurrentQi() == qiBeforeExtendedUpkeep - (160L * 5L),
                    "Void Escape must remain active beyond 160 ticks and pay exactly five Qi per tick");

            npc.m_20254_(20);
            helper.m_246336_(
                    !npc.m_6051_(),
                    "A burning phased NPC must keep the dispatcher fire overlay hidden");

            // Three environmental damage sources are applied; none of them may reduce stability
            // from 10.
            npc.m_6469_(npc.m_269291_().m_269318_(), 1.0f);
            npc.m_6469_(npc.m_269291_().m_269233_(), 1.0f);
            npc.m_6469_(npc.m_269291_().m_268989_(), 1.0f);
            helper.m_246336_(
                    npc.getNpcVoidEscapeStability() == 10,
                    "Environmental contact damage must not drain phase stability; stability="
                            + npc.getNpcVoidEscapeStability());
            // A spell-type source with no owner must cost one charge, going from 10 to 9.
            npc.m_6469_(npc.m_269291_().m_269425_(), 1.0f);
            helper.m_246336_(
                    npc.getNpcVoidEscapeStability() == 9,
                    "An ownerless spell source must still cost exactly one stability charge; stability="
                            + npc.getNpcVoidEscapeStability());
            // The loop runs for hits 1 to 9, so nine player-attributed hits take stability from 9
            // to 0. The phase stays hidden until the server update that exits it.
            for (int hit = 1; hit < 10; hit++) {
                npc.m_6469_(npc.m_269291_().m_269075_(fixture.attacker), 1.0f);
            }
            helper.m_246336_(
                    npc.getNpcVoidEscapeStability() == 0
                            && npc.isNpcVoidEscapeActiveForRendering()
                            && !npc.m_6051_(),
                    "A stability-zero phase awaiting its server exit tick must still hide body/fire");

            // The exit update still charges one upkeep of 5 and then restores visibility and
            // collision. The fire that is still burning then becomes visible through m_6051_.
            long qiBeforeStabilityExit = npc.getCurrentQi();
            npc.f_19797_ = 1;
            npc.m_8107_();
            helper.m_246336_(
                    npc.getNpcVoidEscapeStability() == 0
                            && !npc.m_20145_()
                            && !npc.f_19794_
                            && npc.getCurrentQi() == qiBeforeStabilityExit - 5L
                            && !npc.isNpcVoidEscapeActiveForRendering()
                            && npc.m_6051_(),
                    "Stability exit must pay the final five-Qi tick, restore collision, and reveal the still-burning true body's dispatcher fire overlay");

            // A tribulation strike on an active phase must clear its stability and still damage the true body.
            helper.m_246336_(
                    npc.completeNpcVoidEscapeCharge(fixture.attacker),
                    "The tribulation parity fixture must re-enter a valid active phase");
            npc.setCombatQiForGameTest(0L, 5_000L);
            LightningBolt tribulationBolt = EntityType.f_20465_.m_20615_(fixture.level);
            helper.m_246336_(tribulationBolt != null, "The Void Escape parity fixture must create a tribulation bolt");
            if (tribulationBolt == null) {
                throw new IllegalStateException("Missing lightning entity type");
            }
            // The bolt is marked in its persistent data with the tribulation key, which turns an
            // ordinary lightning source into a tribulation strike.
            tribulationBolt.getPersistentData().m_128379_("teldavo_cultivation.tribulation_lightning", true);
            // The damage source uses the lightning damage type from the level's registry, with the
            // marked bolt as its source entity.
            DamageSource tribulation = new DamageSource(
                    fixture.level.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268450_),
                    tribulationBolt
            );
            float healthBeforeTribulation = npc.m_21223_();
            boolean tribulationAccepted = npc.m_6469_(tribulation, 4.0f);
            helper.m_246336_(
                    tribulationAccepted,
                    "Tribulation true-body hit must be accepted; health="
                            + npc.m_21223_() + ", before=" + healthBeforeTribulation
                            + ", invulnerableTime=" + npc.f_19802_);
            helper.m_246336_(
                    npc.m_21223_() < healthBeforeTribulation,
                    "Accepted tribulation must reduce true-body health; health="
                            + npc.m_21223_() + ", before=" + healthBeforeTribulation);
            // After the 4.0 hit, stability must be 0 and the body visible and collidable again,
            // besides losing health.
            helper.m_246336_(
                    npc.getNpcVoidEscapeStability() == 0,
                    "Tribulation must clear NPC Void Escape stability before damage; stability="
                            + npc.getNpcVoidEscapeStability());
            helper.m_246336_(
                    !npc.m_20145_() && !npc.f_19794_,
                    "Tribulation must restore a visible collidable true body; invisible="
                            + npc.m_20145_() + ", noPhysics=" + npc.f_19794_);
            helper.m_177412_();
        } finally {
            // Restore any wall blocks still placed before the shared cleanup removes entities.
            for (int i = 0; i < phaseWall.size(); i++) {
                fixture.level.m_46597_(phaseWall.get(i), phaseWallPreviousStates.get(i));
            }
            fixture.cleanup();
        }
    }

    /**
     * Checks that an NPC loaded from a tag with old void-travel fields drops that travel state
     * instead of landing at the stored far target. Embedded in stone, it must hold a stationary
     * phase sentinel at stability 1 until a local safe cell opens, then exit into that cell.
     */
    @GameTest(m_177043_ = "sectGNpcVoidLegacyLoadBatch", templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 100)
    public static void legacyNpcVoidTravelLoadClearsWithoutRemoteLanding(GameTestHelper helper) {
        Fixture fixture = fixture(helper, 1_188_014L, "npc-void-legacy");
        WanderingCultivatorEntity source = fixture.npc(SectRole.OUTER_DISCIPLE, 10, 8, "source");
        try {
            // Both flight spells are removed and gravity and physics are normal, so the repair
            // must look for a grounded exit with sturdy support.
            source.forgetSpellForGameTest(Spell.QI_FLIGHT);
            source.forgetSpellForGameTest(Spell.SWORD_FLIGHT);
            source.m_20242_(false);
            source.f_19794_ = false;
            CompoundTag legacy = new CompoundTag();
            // Writes the source NPC's current data into the tag, which then gets the two old
            // void-travel fields.
            source.m_7380_(legacy);
            // The remote target lies 512 blocks east and is stored as a single long value built by
            // m_121878_.
            BlockPos remoteTarget = source.m_20183_().m_7918_(512, 0, 0);
            legacy.m_128356_("SectVoidTravelTarget", remoteTarget.m_121878_());
            legacy.m_128405_("SectVoidTravelTicks", 100);

            // Embed the load position in solid stone so no safe exit exists yet.
            BlockPos embedded = source.m_20183_();
            // Fills a 9 × 9 column from 4 blocks below to 8 above the load point with f_50069_,
            // skipping cells below m_141937_. This leaves no open cell within the radius of 4
            // checked later.
            for (int dx = -4; dx <= 4; dx++) {
                for (int dz = -4; dz <= 4; dz++) {
                    for (int dy = -4; dy <= 8; dy++) {
                        BlockPos solid = embedded.m_7918_(dx, dy, dz);
                        if (solid.m_123342_() >= fixture.level.m_141937_()) {
                            fixture.level.m_46597_(solid, Blocks.f_50069_.m_49966_());
                        }
                    }
                }
            }

            // The source is removed from the sect and discarded, so only the freshly built entity
            // carries the old data.
            fixture.data.removeNpcMember(source);
            source.m_146870_();
            WanderingCultivatorEntity loaded = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(fixture.level);
            helper.m_246336_(loaded != null, "Legacy load fixture must create an unadmitted NPC");
            if (loaded == null) {
                throw new IllegalStateException("Missing wandering cultivator type");
            }
            // A fixed UUID tied to the sect id and the "loaded" salt keeps this entity apart from
            // the discarded source.
            loaded.m_20084_(UUID.nameUUIDFromBytes(
                    ("sect-g:npc:" + fixture.sect.id + ":loaded").getBytes(StandardCharsets.UTF_8)));
            loaded.m_7678_(embedded.m_123341_() + 0.5, embedded.m_123342_(), embedded.m_123343_() + 0.5, 0f, 0f);
            loaded.m_21557_(true);
            loaded.m_21530_();
            // Reading the tag alone must not enable phase. The stability-0 check below shows that
            // collision repair waits until the entity is added to the level.
            loaded.m_7378_(legacy);
            helper.m_246336_(
                    !loaded.f_19794_ && loaded.getNpcVoidEscapeStability() == 0,
                    "Pure NBT read must defer world collision repair until server admission");
            // Marked before being added, as the Fixture helpers do, and added to npcs afterwards
            // so cleanup discards and unregisters it.
            GameTestEntityIsolationHooks.markFixture(helper, loaded, FIXTURE_TAG);
            helper.m_246336_(
                    fixture.level.m_7967_(loaded),
                    "Legacy loaded NPC must enter the level and trigger deferred repair");
            fixture.npcs.add(loaded);
            fixture.data.registerNpcMember(loaded, fixture.sect.id, SectRole.OUTER_DISCIPLE, embedded, null, null, null);
            helper.m_246336_(
                    !loaded.isSectVoidTravelActive() && loaded.sectVoidTravelTicksForGameTest() == 0,
                    "Legacy travel flags must clear; active="
                            + loaded.isSectVoidTravelActive() + ", ticks=" + loaded.sectVoidTravelTicksForGameTest());
            // The sentinel holds stability 1 with the body hidden, no-physics on and a squared
            // velocity below 1.0e-8, so it stays put until a safe cell appears.
            helper.m_246336_(
                    loaded.getNpcVoidEscapeStability() == 1
                            && loaded.m_20145_() && loaded.f_19794_
                            && loaded.m_20184_().m_82556_() < 1.0e-8,
                    "Without a loaded safe cell, legacy repair must keep the stationary phase sentinel; stability="
                            + loaded.getNpcVoidEscapeStability() + ", invisible=" + loaded.m_20145_()
                            + ", noPhysics=" + loaded.f_19794_ + ", velocity=" + loaded.m_20184_());

            // Opens the feet and head cells three blocks east. The stone below them is left, so
            // this pair is the only open cell with sturdy support.
            BlockPos safeFeet = embedded.m_7918_(3, 0, 0);
            fixture.level.m_46597_(safeFeet, Blocks.f_50016_.m_49966_());
            fixture.level.m_46597_(safeFeet.m_7494_(), Blocks.f_50016_.m_49966_());
            loaded.m_8107_();
            BlockPos exit = loaded.m_20183_();
            helper.m_246336_(
                    exit.equals(safeFeet),
                    "The retry sentinel must use the unique opened local exit; expected="
                            + safeFeet + ", actual=" + exit);
            helper.m_246336_(
                    loaded.getNpcVoidEscapeStability() == 0
                            && !loaded.m_20145_()
                            && !loaded.f_19794_,
                    "Opening a safe cell must clear the phase sentinel and restore the true body; stability="
                            + loaded.getNpcVoidEscapeStability() + ", invisible=" + loaded.m_20145_()
                            + ", noPhysics=" + loaded.f_19794_);
            helper.m_246336_(
                    fixture.level.m_45756_(loaded, loaded.m_20191_()),
                    "Legacy repair exit must have collision clearance; exit=" + exit);
            helper.m_246336_(
                    fixture.level.m_8055_(exit.m_7495_()).m_60783_(fixture.level, exit.m_7495_(), Direction.UP),
                    "A non-flying legacy NPC must exit onto sturdy support; exit=" + exit);
            // The exit is measured by its larger horizontal offset from the embed point. The
            // opened cell gives max(3, 0) = 3, within the radius of 4 that the stone fill covers.
            int horizontalRadius = Math.max(
                    Math.abs(exit.m_123341_() - embedded.m_123341_()),
                    Math.abs(exit.m_123343_() - embedded.m_123343_()));
            helper.m_246336_(
                    horizontalRadius <= 4,
                    "Legacy retry must remain inside the bounded local scan; embedded="
                            + embedded + ", exit=" + exit + ", radius=" + horizontalRadius);
            // The exit three blocks from the embed point is about 509 blocks from the remote
            // target on x, so the value returned by m_20275_ is far above 10,000.
            helper.m_246336_(
                    loaded.m_20275_(remoteTarget.m_123341_() + 0.5, remoteTarget.m_123342_(), remoteTarget.m_123343_() + 0.5) > 10_000.0,
                    "Legacy repair must never land at the remote target; exit=" + exit
                            + ", remoteTarget=" + remoteTarget);
            helper.m_177412_();
        } finally {
            fixture.cleanup();
        }
    }

    /**
     * Checks player Void Escape in order. Entry dismounts the player, phase passes through an
     * intact wall, and Time Stasis holds upkeep, manual exit and breakthrough. The world-floor
     * guard then relocates the player and restores its collision mode, and a spectator exit
     * restores only gravity.
     */
    @GameTest(m_177043_ = "sectGVoidBottomBatch", templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 100)
    public static void worldBottomForcesSafePlayerExit(GameTestHelper helper) {
        Fixture fixture = fixture(helper, 1_188_010L, "bottom");
        List<BlockPos> phaseWall = new ArrayList<>();
        List<BlockState> phaseWallPreviousStates = new ArrayList<>();
        try {
            CultivationData cultivation = CultivationCapability.get(fixture.attacker).orElse(null);
            helper.m_246336_(cultivation != null, "The fake player must expose cultivation capability");

            // Mount the fake player so that Void Escape entry has to detach it from the vehicle.
            boolean previousNoPhysics = fixture.attacker.f_19794_;
            Zombie playerMount = fixture.zombie(12, 8, "player-void-phase-mount");
            playerMount.m_7678_(
                    fixture.attacker.m_20185_(), fixture.attacker.m_20186_(), fixture.attacker.m_20189_(), 0f, 0f);
            helper.m_246336_(
                    fixture.attacker.m_7998_(playerMount, true) && fixture.attacker.m_20159_(),
                    "The player fixture must be mounted before Void Escape admission");
            VoidEscapeHandler.enter(fixture.attacker, cultivation);
            helper.m_246336_(cultivation.isVoidEscapeActive()
                            && !fixture.attacker.m_20159_(),
                    "Void Escape must detach the body from its vehicle before phasing");

            // Phased player movement must pass through a solid wall that stays intact.
            double phaseStartX = fixture.attacker.m_20185_();
            // A 2 × 2 wall starts one block east of the player. The 3.0-block move below must
            // carry the body across it while every block stays f_50069_.
            BlockPos wallBase = fixture.attacker.m_20183_().m_122029_();
            for (int dx = 0; dx <= 1; dx++) {
                for (int dy = 0; dy <= 1; dy++) {
                    BlockPos wallPos = wallBase.m_7918_(dx, dy, 0);
                    phaseWall.add(wallPos);
                    phaseWallPreviousStates.add(fixture.level.m_8055_(wallPos));
                    fixture.level.m_46597_(wallPos, Blocks.f_50069_.m_49966_());
                }
            }
            // Clears the flag before the START tick, so the tick handler itself must set
            // no-physics again before the move.
            fixture.attacker.f_19794_ = false;
            VoidEscapeHandler.onPlayerTick(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, fixture.attacker));
            fixture.attacker.m_6478_(MoverType.SELF, new Vec3(3.0, 0.0, 0.0));
            helper.m_246336_(
                    fixture.attacker.m_20185_() > phaseStartX + 2.5
                            && fixture.attacker.f_19794_
                            && phaseWall.stream().allMatch(pos -> fixture.level.m_8055_(pos).m_60713_(Blocks.f_50069_)),
                    "Player Void Escape must move the physical body through intact solid blocks");
            for (int i = 0; i < phaseWall.size(); i++) {
                fixture.level.m_46597_(phaseWall.get(i), phaseWallPreviousStates.get(i));
            }
            phaseWall.clear();
            phaseWallPreviousStates.clear();

            // Time Stasis must pause Void Escape on the player tick hook.
            long frozenQi = cultivation.getCurrentQi();
            Vec3 frozenPosition = fixture.attacker.m_20182_();
            helper.m_246336_(
                    TimeStasisHandler.stopEntityForGameTest(fixture.attacker, 20),
                    "The active Void Escape fixture must enter Time Stasis");
            // The END tick runs while the player is frozen. Qi, position and the no-physics flag
            // must match the snapshots taken before the stasis started.
            VoidEscapeHandler.onPlayerTick(new TickEvent.PlayerTickEvent(
                    TickEvent.Phase.END, fixture.attacker));
            helper.m_246336_(
                    cultivation.isVoidEscapeActive()
                            && cultivation.getCurrentQi() == frozenQi
                            && fixture.attacker.m_20182_().m_82557_(frozenPosition) < 1.0e-8
                            && fixture.attacker.f_19794_,
                    "Time Stasis must pause Void Escape upkeep and exits without dropping phase");
            // The manual exit call must return true, meaning the packet is consumed, yet leave the
            // phase, Qi and position unchanged.
            helper.m_246336_(
                    VoidEscapeHandler.tryManualExitIfActive(fixture.attacker)
                            && cultivation.isVoidEscapeActive()
                            && cultivation.getCurrentQi() == frozenQi
                            && fixture.attacker.m_20182_().m_82557_(frozenPosition) < 1.0e-8
                            && fixture.attacker.f_19794_,
                    "A frozen cast-key packet must be consumed without manually exiting Void Escape");

            // A breakthrough request while frozen must be rejected without side effects.
            cultivation.setRealm(Realm.MORTAL);
            cultivation.setSubStage(SubStage.EARLY);
            cultivation.setCultivationProgress(cultivation.getMaxCultivation());
            helper.m_246336_(
                    cultivation.canBreakthrough(),
                    "The frozen breakthrough fixture must otherwise be server-authorized");
            RequestBreakthroughPacket.handleServerForGameTest(
                    fixture.attacker, new RequestBreakthroughPacket());
            helper.m_246336_(
                    cultivation.getRealm() == Realm.MORTAL
                            && cultivation.getSubStage() == SubStage.EARLY
                            && cultivation.canBreakthrough()
                            && cultivation.isVoidEscapeActive()
                            && fixture.attacker.m_20182_().m_82557_(frozenPosition) < 1.0e-8
                            && fixture.attacker.f_19794_,
                    "Time Stasis must reject breakthrough before it can anchor an active Void Escape");
            // Stasis is cleared so that the world-floor guard below can act on the player.
            TimeStasisHandler.clearEntityRuntime(fixture.attacker);

            // Puts the player 4 blocks below m_141937_, and the precondition confirms it really is
            // below that floor plus one.
            fixture.attacker.m_6034_(
                    fixture.attacker.m_20185_(),
                    fixture.level.m_141937_() - 4.0,
                    fixture.attacker.m_20189_()
            );
            helper.m_246336_(fixture.attacker.m_20186_() < fixture.level.m_141937_() + 1.0,
                    "The fixture must really cross below the server world floor");
            // The guard must report that it fired, end Void Escape, lift the player to at least
            // the floor plus one block and restore the f_19794_ value captured before the first
            // entry.
            helper.m_246336_(
                    VoidEscapeHandler.enforceWorldBottomForGameTest(fixture.attacker, cultivation),
                    "The server world-floor guard must trigger while Void Escape is active");
            helper.m_246336_(!cultivation.isVoidEscapeActive(),
                    "The world-floor guard must clear the authoritative Void Escape state");
            helper.m_246336_(fixture.attacker.m_20186_() >= fixture.level.m_141937_() + 1.0,
                    "The world-floor guard must relocate the player above the build floor");
            helper.m_246336_(fixture.attacker.f_19794_ == previousNoPhysics,
                    "The world-floor guard must restore the collision mode captured on entry");

            // A spectator's exit must restore gravity but keep the spectator collision mode.
            fixture.attacker.m_143403_(GameType.SPECTATOR);
            fixture.attacker.m_20242_(false);
            VoidEscapeHandler.enter(fixture.attacker, cultivation);
            helper.m_246336_(cultivation.isVoidEscapeActive() && fixture.attacker.m_20068_(),
                    "Spectator Void Escape must still apply its true-body phase snapshot");
            VoidEscapeHandler.exit(fixture.attacker, cultivation, VoidEscapeHandler.ExitReason.MANUAL);
            // After exit the player stays a spectator with no-physics on, as spectator mode keeps
            // it, while gravity returns to its state before the cast.
            helper.m_246336_(
                    fixture.attacker.m_5833_() && fixture.attacker.f_19794_
                            && !fixture.attacker.m_20068_(),
                    "Spectator exit must retain spectator collision but restore pre-cast gravity");
            helper.m_177412_();
        } finally {
            // Restore any wall blocks still placed before the shared cleanup removes entities.
            for (int i = 0; i < phaseWall.size(); i++) {
                fixture.level.m_46597_(phaseWall.get(i), phaseWallPreviousStates.get(i));
            }
            fixture.cleanup();
        }
    }

    /**
     * Checks that a running tribulation blocks Void Escape entry before any movement flag is
     * changed, so f_19794_ stays false.
     */
    @GameTest(m_177043_ = "sectGVoidTrialBatch", templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 100)
    public static void tribulationStillBlocksVoidEscape(GameTestHelper helper) {
        Fixture fixture = fixture(helper, 1_188_011L, "trial");
        try {
            CultivationData cultivation = CultivationCapability.get(fixture.attacker).orElse(null);
            helper.m_246336_(cultivation != null, "The fake player must expose cultivation capability");
            cultivation.startTribulation(1);

            VoidEscapeHandler.enter(fixture.attacker, cultivation);
            helper.m_246336_(
                    !cultivation.isVoidEscapeActive() && !fixture.attacker.f_19794_,
                    "Tribulation must continue to reject Void Escape before movement state is applied");
            helper.m_177412_();
        } finally {
            fixture.cleanup();
        }
    }

    /**
     * Counts support only among NPCs spawned through this Fixture, unaffiliated ones included.
     * Entities outside the list are not counted.
     */
    private static int emergencySupportCount(Fixture fixture, UUID attackerId) {
        int count = 0;
        for (WanderingCultivatorEntity npc : fixture.npcs) {
            if (npc.isSectEmergencySupportForGameTest(attackerId)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Finds a sect in the saved tag by comparing its "id" string, and throws IllegalStateException
     * when none matches, so callers never edit an empty tag.
     */
    private static CompoundTag requireSectTag(CompoundTag saved, String sectId) {
        ListTag sects = saved.m_128437_("sects", 10);
        for (int i = 0; i < sects.size(); i++) {
            CompoundTag sect = sects.m_128728_(i);
            if (sectId.equals(sect.m_128461_("id"))) {
                return sect;
            }
        }
        throw new IllegalStateException("Missing saved sect " + sectId);
    }

    /**
     * Order matters here. Purging first clears tagged entities from an earlier run, and the sect
     * is built around the converted template position (8, 3, 8) and checked not to be destroyed.
     * The fake player is then placed 4 blocks east of center.
     */
    private static Fixture fixture(GameTestHelper helper, long seed, String salt) {
        // Purge fixture entities left over from earlier runs in a reused level.
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData data = SectSavedData.get(level);
        SectSavedData.SectRecord sect = data.createFreshGeneratedSectForGameTest(level, seed, center, true, 48);
        // cleanup tombstones the sect, so in a reused level this check proves that creation
        // replaced the old destroyed record.
        helper.m_246336_(
                !data.isSectDestroyed(sect.id),
                "A reusable-world SECT-G fixture must replace its old destroyed tombstone");
        ServerPlayer attacker = fakePlayer(level, "SectGAttacker", salt, center.m_7918_(4, 0, 0));
        return new Fixture(helper, level, data, sect, attacker);
    }

    /**
     * UUID.nameUUIDFromBytes on "sect-g:" plus the salt gives the same UUID on every run, and a
     * different one for each distinct salt. The player is placed at the block's horizontal center.
     */
    private static ServerPlayer fakePlayer(ServerLevel level, String name, String salt, BlockPos pos) {
        UUID id = UUID.nameUUIDFromBytes(("sect-g:" + salt).getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = FakePlayerFactory.get(level, new GameProfile(id, name));
        player.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0f, 0f);
        return player;
    }

    /**
     * Holds one test's level, sect data, generated sect and attacker, plus the lists of spawned
     * NPCs and zombies that cleanup walks. Entities created without these helpers are not tracked.
     */
    private static final class Fixture {
        private final GameTestHelper helper;
        private final ServerLevel level;
        private final SectSavedData data;
        private final SectSavedData.SectRecord sect;
        private final ServerPlayer attacker;
        private final List<WanderingCultivatorEntity> npcs = new ArrayList<>();
        private final List<Zombie> zombies = new ArrayList<>();

        private Fixture(
                GameTestHelper helper,
                ServerLevel level,
                SectSavedData data,
                SectSavedData.SectRecord sect,
                ServerPlayer attacker
        ) {
            this.helper = helper;
            this.level = level;
            this.data = data;
            this.sect = sect;
            this.attacker = attacker;
        }

        /**
         * Spawns a sect member in a fixed order. It is marked before being added, its chunk is
         * loaded so the entity is indexed, and the index is checked before membership is
         * registered and verified. It is then listed for cleanup.
         */
        private WanderingCultivatorEntity npc(SectRole role, int x, int z, String salt) {
            WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
            helper.m_246336_(npc != null, "Expected SECT-G NPC fixture to be creatable");
            if (npc == null) {
                throw new IllegalStateException("Missing wandering cultivator entity type");
            }
            // The UUID comes from the sect id and salt, so repeated runs with the same sect
            // reproduce the same NPC identity.
            npc.m_20084_(UUID.nameUUIDFromBytes(
                    ("sect-g:npc:" + sect.id + ":" + salt).getBytes(StandardCharsets.UTF_8)));
            BlockPos pos = helper.m_177449_(new BlockPos(x, 3, z));
            npc.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0f, 0f);
            npc.m_21557_(true);
            npc.m_21530_();
            // This sets membership on the entity only. The SectSavedData roster learns of it
            // through registerNpcMember after the entity is in the level.
            npc.assignSectMembershipForGameTest(sect.id, sect.name, role, sect.center);
            GameTestEntityIsolationHooks.markFixture(helper, npc, FIXTURE_TAG);
            requireIndexableChunk(pos);
            helper.m_246336_(level.m_7967_(npc), "SECT-G NPC fixture must enter the level");
            requireEntityIndexed(npc, "SECT-G NPC fixture");
            // Register the membership explicitly so defense queries can see this NPC.
            data.registerNpcMember(npc, sect.id, role, pos, null, null, null);
            // Both the roster entry and the role reported by roleOf must match before the method
            // returns. A failure here points to registration and not to defense logic.
            helper.m_246336_(
                    data.isRegisteredNpcMember(sect.id, npc.m_20148_())
                            && data.roleOf(npc) == role,
                    "SECT-G fixture membership must be query-ready before defense assertions");
            npcs.add(npc);
            return npc;
        }

        private void requireIndexableChunk(BlockPos pos) {
            // Load the chunk holding the position so a spawned entity gets indexed.
            level.m_6325_(SectionPos.m_123171_(pos.m_123341_()), SectionPos.m_123171_(pos.m_123343_()));
        }

        /**
         * Fails unless looking up the entity's UUID returns the very same object, since m_8791_ is
         * the UUID lookup the defense and journey code relies on.
         */
        private void requireEntityIndexed(Entity entity, String label) {
            helper.m_246336_(
                    level.m_8791_(entity.m_20148_()) == entity,
                    label + " must be visible in the level entity index before any defense query; "
                            + "an unlisted EntitySection silently hides it from both getEntity(UUID) "
                            + "and every getEntitiesOfClass sweep");
        }

        /**
         * Spawns a cultivator NPC that belongs to no sect.
         */
        private WanderingCultivatorEntity unaffiliatedNpc(int x, int z, String salt) {
            WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
            helper.m_246336_(npc != null, "Expected unaffiliated SECT-G NPC fixture to be creatable");
            if (npc == null) {
                throw new IllegalStateException("Missing wandering cultivator entity type");
            }
            npc.m_20084_(UUID.nameUUIDFromBytes(
                    ("sect-g:unaffiliated:" + sect.id + ":" + salt).getBytes(StandardCharsets.UTF_8)));
            BlockPos pos = helper.m_177449_(new BlockPos(x, 3, z));
            npc.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0f, 0f);
            npc.m_21557_(true);
            npc.m_21530_();
            GameTestEntityIsolationHooks.markFixture(helper, npc, FIXTURE_TAG);
            requireIndexableChunk(pos);
            helper.m_246336_(level.m_7967_(npc), "Unaffiliated SECT-G NPC fixture must enter the level");
            requireEntityIndexed(npc, "Unaffiliated SECT-G NPC fixture");
            npcs.add(npc);
            return npc;
        }

        /**
         * Spawns a zombie with the same UUID, marking and indexing steps as npc(), without any
         * sect registration. It goes into its own list, which cleanup only discards.
         */
        private Zombie zombie(int x, int z, String salt) {
            Zombie zombie = EntityType.f_20501_.m_20615_(level);
            helper.m_246336_(zombie != null, "Expected SECT-G zombie fixture to be creatable");
            if (zombie == null) {
                throw new IllegalStateException("Missing zombie entity type");
            }
            zombie.m_20084_(UUID.nameUUIDFromBytes(
                    ("sect-g:zombie:" + sect.id + ":" + salt).getBytes(StandardCharsets.UTF_8)));
            BlockPos pos = helper.m_177449_(new BlockPos(x, 3, z));
            zombie.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0f, 0f);
            zombie.m_21557_(true);
            zombie.m_21530_();
            GameTestEntityIsolationHooks.markFixture(helper, zombie, FIXTURE_TAG);
            requireIndexableChunk(pos);
            helper.m_246336_(level.m_7967_(zombie), "SECT-G zombie fixture must enter the level");
            requireEntityIndexed(zombie, "SECT-G zombie fixture");
            zombies.add(zombie);
            return zombie;
        }

        /**
         * One department pass on the fixture's data, used to apply assignments made after
         * spawning.
         */
        private void reconcile() {
            data.tickDepartmentsForGameTest(level);
        }

        /**
         * Order matters: each NPC leaves stasis and its membership before being discarded, so
         * markDestroyedIfNoNpcMembers then finds an empty roster and tombstones the sect. Attacker
         * hostility is cleared and the fake player quarantined before the final purge of tagged
         * entities.
         */
        private void cleanup() {
            for (WanderingCultivatorEntity npc : npcs) {
                // Runs for every listed NPC, frozen or not, so no stasis state stays keyed to a
                // discarded entity.
                TimeStasisHandler.clearEntityRuntime(npc);
                // Unaffiliated NPCs and the source removed in the legacy-load test are skipped
                // here, because they have no membership to remove.
                if (npc.hasSectMembership()) {
                    data.removeNpcMember(npc);
                }
                // Skips entities that were already removed, such as those discarded by a test, so
                // each entity is discarded only once.
                if (!npc.m_213877_()) {
                    npc.m_146870_();
                }
            }
            for (Zombie zombie : zombies) {
                if (!zombie.m_213877_()) {
                    zombie.m_146870_();
                }
            }
            data.clearPlayerHostility(attacker.m_20148_());
            data.markDestroyedIfNoNpcMembers(sect.id);
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, attacker);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }
}
