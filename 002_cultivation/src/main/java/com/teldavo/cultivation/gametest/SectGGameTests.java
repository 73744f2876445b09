/*
 * Functional game tests that build a freshly generated sect in the server level, spawn member
 * NPCs, unaffiliated NPCs, zombies and a fake-player attacker, and wait until every spawned entity
 * is visible in the level entity index. Only then do they drive sect saved data, NPC AI steps,
 * combat channels and the Void Escape and Time Stasis handlers, and check the resulting state.
 * Each test calls fixture(...) to get a new sect and attacker, adds entities through the Fixture
 * helpers, runs its body inside whenIndexed, and calls Fixture.cleanup in a finally block. The
 * level's shared SectSavedData is the one piece of state every test reads and changes. Tests that
 * simulate older saves serialize that data, edit the tag, and load a separate copy with
 * SectSavedData.load. One helper also checks the packaged language JSON files on the classpath.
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
import com.teldavo.cultivation.entity.npc.NpcCombatChannelController;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.event.VoidEscapeHandler;
import com.teldavo.cultivation.inventory.WanderingCultivatorMenu;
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
 * Server-owned functional batches for SECT-G.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SectGGameTests {
    /**
     * Template name passed in every test annotation below, so all tests in this class run in the
     * same structure.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";
    /**
     * Tag passed to GameTestEntityIsolationHooks.markFixture for every spawned NPC and zombie,
     * including the legacy-loaded NPC, so purgeFixture can find them again.
     */
    private static final String FIXTURE_TAG = "teldavo_gametest:sect_g_fixture";
    /**
     * Budget for awaitIndexed. It rechecks once per scheduled tick and records a failing check
     * after this many retries, and the failure message at requireEntityIndexed quotes the same 20.
     */
    private static final int INDEX_WAIT_TICKS = 20;

    /**
     * Only the static test methods are used, so instances are never created.
     */
    private SectGGameTests() {
    }

    /**
     * Simulates an old save for a sect whose departments were already ticked. It removes every
     * sect's "events" list and every department's "founded" marker, reloads, and ticks departments
     * twice on the copy. The second tick checks that the repair is idempotent: only Enforcement
     * ends up active, with exactly one DEPARTMENT_FOUNDED event.
     */
    @GameTest(m_177043_ = "sectGFormalHallBatch", templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 120)
    public static void oldSaveRepairsPermanentHallExactlyOnce(GameTestHelper helper) {
        // Each test passes its own seed and salt. The salt also feeds the attacker's UUID in
        // fakePlayer, so no two tests in this class share an attacker identity.
        Fixture fixture = fixture(helper, 1188001L, "formal");
        fixture.whenIndexed(() -> {
            try {
                // The language-resource checks run inside this test only, before any sect state is
                // touched.
                assertFormalHallLocalizationResources(helper);
                // Ticks the live data once so its departments exist before it is serialized below.
                // The serialized tag is what SectSavedData.load reads back at the next step.
                fixture.data.tickDepartmentsForGameTest(fixture.level);
                CompoundTag saved = fixture.data.m_7176_(new CompoundTag());
                // Type id 10 is the NBT compound element type, so "sects" and "departments" are
                // read as lists of compound tags.
                ListTag sects = saved.m_128437_("sects", 10);
                for (int index = 0; index < sects.size(); ++index) {
                    CompoundTag sect = sects.m_128728_(index);
                    // Dropping "events" removes any founding event written by the tick above, so
                    // an event counted later must come from the reload repair.
                    sect.m_128473_("events");
                    ListTag departments = sect.m_128437_("departments", 10);
                    for (int departmentIndex = 0; departmentIndex < departments.size(); ++departmentIndex) {
                        // Removing "founded" from every department is what makes the copy look
                        // like data saved before departments recorded their founding.
                        departments.m_128728_(departmentIndex).m_128473_("founded");
                    }
                }
                // reloaded is a separate SectSavedData. The live fixture.data still holds the
                // original state, and cleanup works on that live copy.
                SectSavedData reloaded = SectSavedData.load(saved);
                reloaded.tickDepartmentsForGameTest(fixture.level);
                // A second tick is required. If the repair were not idempotent, it would append a
                // second founding event or activate another hall here.
                reloaded.tickDepartmentsForGameTest(fixture.level);
                // Enforcement must be active while Alchemy and Refining stay inactive, so the
                // repair may only create the permanent hall.
                helper.m_246336_(reloaded.departmentActiveForGameTest(fixture.sect.id,
                                SectDepartmentType.ENFORCEMENT)
                                && !reloaded.departmentActiveForGameTest(fixture.sect.id, SectDepartmentType.ALCHEMY)
                                && !reloaded.departmentActiveForGameTest(fixture.sect.id, SectDepartmentType.REFINING),
                        "An old save must idempotently gain only the permanent Enforcement Hall");
                // Counting events for ENFORCEMENT with DEPARTMENT_FOUNDED after two ticks must
                // give exactly 1. That proves the repair did not run on both ticks.
                helper.m_246336_(reloaded.departmentEventCountForGameTest(fixture.sect.id,
                                SectDepartmentType.ENFORCEMENT, SectSavedData.SectEventType.DEPARTMENT_FOUNDED) == 1,
                        "Old-save repair must append exactly one Enforcement Hall founding event");
                helper.m_177412_();
            } finally {
                // Cleanup runs in finally, so the sect's NPCs, hostility and fake player are torn
                // down even when a check above throws.
                fixture.cleanup();
            }
        });
    }

    /**
     * Loads the traditional Chinese, simplified Chinese and English files and checks their
     * contents. It checks key-set equality and size, exact strings for selected keys, non-blank
     * values for others, the absence of one retired key, and one overhead identity key per
     * SectRole value. Several checks call get(key).getAsString() without a has() guard. Gson's
     * JsonObject.get returns null for an absent key, so a missing key there fails with a
     * NullPointerException instead of the check message.
     */
    private static void assertFormalHallLocalizationResources(GameTestHelper helper) {
        JsonObject traditional = packagedLanguage(helper, "zh_tw");
        JsonObject simplified = packagedLanguage(helper, "zh_cn");
        JsonObject english = packagedLanguage(helper, "en_us");
        // The herbal-hall key is declared here but used only by the final check at the end of this
        // method.
        String key = "sect.teldavo_cultivation.hall.herbal";
        // A size of 6027 plus equal key sets means all three files carry exactly the same 6027
        // keys. Adding a key to one file only, or to all three without updating the number, fails
        // this check.
        helper.m_246336_(traditional.size() == 6027
                        && traditional.keySet().equals(simplified.keySet())
                        && traditional.keySet().equals(english.keySet()),
                "The three packaged language files must retain the same 6027-key set");
        String spiritShieldNameKey = "spell.teldavo_cultivation.personal_spirit_shield";
        // The two noneMatch scans are guarded by isJsonPrimitive, so nested objects or arrays are
        // skipped instead of being turned into strings. A value anywhere in either Chinese file
        // that contains the checked substring fails the check.
        helper.m_246336_("\u9748\u76fe".equals(traditional.get(spiritShieldNameKey).getAsString())
                        && "\u7075\u76fe".equals(simplified.get(spiritShieldNameKey).getAsString())
                        && traditional.entrySet().stream().noneMatch(entry ->
                        entry.getValue().isJsonPrimitive()
                                && entry.getValue().getAsString().contains("\u8b77\u8eab\u9748\u76fe"))
                        && simplified.entrySet().stream().noneMatch(entry ->
                        entry.getValue().isJsonPrimitive()
                                && entry.getValue().getAsString().contains("\u62a4\u8eab\u7075\u76fe")),
                "The exact visible name must be \u9748\u76fe / \u7075\u76fe and neither Chinese locale may retain the old name");
        // The cost line must match exactly in all three languages. The English text fixes the
        // numbers: a 50% maximum-Qi activation, a 5% reserve below 50%, and an upkeep of 10 Qi per
        // second.
        String dharmaCostKey = "spell.teldavo_cultivation.dharma_body_manifestation.cost";
        helper.m_246336_(("\u555f\u52d5\uff1a\u6700\u5927\u9748\u6c23 50%\uff08\u4e0d\u8db3 50% \u6642\u4fdd\u7559 5%\uff09\uff5c"
                        + "\u7dad\u6301\uff1a\u6bcf\u79d2 10 \u9ede\u9748\u6c23").equals(traditional.get(dharmaCostKey).getAsString())
                        && ("\u542f\u52a8\uff1a\u6700\u5927\u7075\u6c14 50%\uff08\u4e0d\u8db3 50% \u65f6\u4fdd\u7559 5%\uff09\uff5c"
                        + "\u7ef4\u6301\uff1a\u6bcf\u79d2 10 \u70b9\u7075\u6c14").equals(simplified.get(dharmaCostKey).getAsString())
                        && ("Activation: 50% maximum Qi (below 50%, keep a 5% reserve) | "
                        + "Upkeep: 10 Qi/s").equals(english.get(dharmaCostKey).getAsString()),
                "Dharma's activation and flat upkeep cost must be exact in all three languages");
        // The subtitle key needs both has() and a non-blank value in each language. The has()
        // guard keeps the later getAsString calls from running on a missing key, because &&
        // short-circuits.
        String dharmaSubtitleKey = "subtitles.teldavo_cultivation.dharma_body_manifestation_cast";
        helper.m_246336_(traditional.has(dharmaSubtitleKey) && simplified.has(dharmaSubtitleKey)
                        && english.has(dharmaSubtitleKey)
                        && !traditional.get(dharmaSubtitleKey).getAsString().isBlank()
                        && !simplified.get(dharmaSubtitleKey).getAsString().isBlank()
                        && !english.get(dharmaSubtitleKey).getAsString().isBlank(),
                "The Dharma Body manifestation cue must expose a non-blank subtitle in all languages");
        // Each language's message must contain its own term for Qi. English checks for "Qi"; the
        // two Chinese files each check a locale-specific literal.
        String dharmaNoQiKey = "message.teldavo_cultivation.dharma_body_manifestation.deactivated_no_qi";
        helper.m_246336_(traditional.has(dharmaNoQiKey) && simplified.has(dharmaNoQiKey) && english.has(dharmaNoQiKey)
                        && traditional.get(dharmaNoQiKey).getAsString().contains("\u9748\u6c23")
                        && simplified.get(dharmaNoQiKey).getAsString().contains("\u7075\u6c14")
                        && english.get(dharmaNoQiKey).getAsString().contains("Qi"),
                "Automatic low-Qi Dharma dismissal must have explicit feedback in all languages");
        // All three stored-material strings carry two %s placeholders in the same order. The
        // English form is "Stored: %s / %s".
        String storedMaterialKey = "gui.teldavo_cultivation.talisman.material.stored";
        helper.m_246336_(traditional.has(storedMaterialKey) && simplified.has(storedMaterialKey)
                        && english.has(storedMaterialKey)
                        && "\u5132\u91cf\uff1a%s / %s".equals(traditional.get(storedMaterialKey).getAsString())
                        && "\u50a8\u91cf\uff1a%s / %s".equals(simplified.get(storedMaterialKey).getAsString())
                        && "Stored: %s / %s".equals(english.get(storedMaterialKey).getAsString()),
                "The exact bulk-material count tooltip must be localized in all three languages");
        // The four arrays are parallel and read with one index, so the same position in each array
        // describes one filter category. The loop stops at compactFilterKeys.length, so each label
        // array must be at least that long.
        String[] compactFilterKeys = {"start", "trigger", "manifestation", "evolution"};
        String[] traditionalFilterLabels = {"\u8d77\u5f0f", "\u5f15\u4fe1", "\u986f\u5316", "\u6f14\u5316"};
        String[] simplifiedFilterLabels = {"\u8d77\u5f0f", "\u5f15\u4fe1", "\u663e\u5316", "\u6f14\u5316"};
        String[] englishFilterLabels = {"Start", "Trigger", "Forms", "Evolve"};
        for (int index = 0; index < compactFilterKeys.length; ++index) {
            // The full key is the fixed prefix plus the compact id. For index 2 that gives
            // "gui.teldavo_cultivation.talisman.filter.category.manifestation", which must map to
            // "Forms" in English.
            String filterKey = "gui.teldavo_cultivation.talisman.filter.category."
                    + compactFilterKeys[index];
            helper.m_246336_(traditional.has(filterKey) && simplified.has(filterKey) && english.has(filterKey)
                            && traditionalFilterLabels[index].equals(traditional.get(filterKey).getAsString())
                            && simplifiedFilterLabels[index].equals(simplified.get(filterKey).getAsString())
                            && englishFilterLabels[index].equals(english.get(filterKey).getAsString()),
                    "Talisman category filter labels must stay compact in all three languages: "
                            + filterKey);
        }
        // The catalog Qi cost keeps its single leading %s in each locale. English must be exactly
        // "%s Qi".
        String catalogQiKey = "gui.teldavo_cultivation.talisman.catalog.qi_cost";
        helper.m_246336_("%s \u9748\u6c23".equals(traditional.get(catalogQiKey).getAsString())
                        && "%s \u7075\u6c14".equals(simplified.get(catalogQiKey).getAsString())
                        && "%s Qi".equals(english.get(catalogQiKey).getAsString()),
                "Talisman catalog Qi metadata must keep its compact placeholder in all locales");
        // There are 23 glyph ids. Each becomes "gui.teldavo_cultivation.talisman.glyph.<id>.card"
        // and must be present and non-blank in all three files.
        String[] glyphCardKeys = {
                "on_hurt", "low_health", "nearby_living", "contact", "fireball", "explosion",
                "damage_x2", "destruction_x2", "split", "divine_sense",
                "anti_air", "lightning_arc", "lightning_strike", "ice_sword",
                "regeneration", "swiftness", "poison", "delay", "homing", "pierce_plus_one",
                "potency_plus_one", "duration_x2", "pull"
        };
        for (String glyphCardKey : glyphCardKeys) {
            // For example, "split" yields "gui.teldavo_cultivation.talisman.glyph.split.card".
            String cardKey = "gui.teldavo_cultivation.talisman.glyph." + glyphCardKey + ".card";
            helper.m_246336_(traditional.has(cardKey) && simplified.has(cardKey) && english.has(cardKey)
                            && !traditional.get(cardKey).getAsString().isBlank()
                            && !simplified.get(cardKey).getAsString().isBlank()
                            && !english.get(cardKey).getAsString().isBlank(),
                    "Every talisman glyph card must have a non-empty localized compact name: " + cardKey);
        }
        // Only presence and a non-blank value are checked here, not exact wording.
        String evolutionLimitKey = "gui.teldavo_cultivation.talisman.error.evolution_limit";
        helper.m_246336_(traditional.has(evolutionLimitKey) && simplified.has(evolutionLimitKey)
                        && english.has(evolutionLimitKey)
                        && !traditional.get(evolutionLimitKey).getAsString().isBlank()
                        && !simplified.get(evolutionLimitKey).getAsString().isBlank()
                        && !english.get(evolutionLimitKey).getAsString().isBlank(),
                "The shared evolution safety-limit error must be localized in all three languages");
        // All three keys are checked for presence below, but only the first two are later checked
        // for a %s placeholder. The lightning scaling line has no placeholder requirement.
        String[] structuredAbilityKeys = {
                "tooltip.teldavo_cultivation.weapon.skill_effect",
                "tooltip.teldavo_cultivation.weapon.cast_cost_no_cooldown",
                "tooltip.teldavo_cultivation.weapon.full_lightning_spell_scaling"
        };
        for (String structuredAbilityKey : structuredAbilityKeys) {
            helper.m_246336_(traditional.has(structuredAbilityKey)
                            && simplified.has(structuredAbilityKey)
                            && english.has(structuredAbilityKey),
                    "Every packaged language must carry structured weapon tooltip key "
                            + structuredAbilityKey);
        }
        // contains("%s") proves at least one placeholder, not exactly one as the message states.
        helper.m_246336_(traditional.get(structuredAbilityKeys[0]).getAsString().contains("%s")
                        && simplified.get(structuredAbilityKeys[0]).getAsString().contains("%s")
                        && english.get(structuredAbilityKeys[0]).getAsString().contains("%s")
                        && traditional.get(structuredAbilityKeys[1]).getAsString().contains("%s")
                        && simplified.get(structuredAbilityKeys[1]).getAsString().contains("%s")
                        && english.get(structuredAbilityKeys[1]).getAsString().contains("%s"),
                "Structured effect and cast-cost rows must retain their one %s placeholder");
        // This check is inverted: the key must be absent from every file.
        String retiredBeastAdvance = "message.teldavo_cultivation.beast.advance";
        helper.m_246336_(!traditional.has(retiredBeastAdvance)
                        && !simplified.has(retiredBeastAdvance)
                        && !english.has(retiredBeastAdvance),
                "The retired beast advancement chat broadcast must stay absent in all languages");
        // One key per SectRole value, so adding a role to the enum requires the matching
        // "hud.teldavo_cultivation.npc_overhead.identity.<id>" key in all three files.
        for (SectRole role : SectRole.values()) {
            String overhead = "hud.teldavo_cultivation.npc_overhead.identity." + role.id();
            helper.m_246336_(traditional.has(overhead)
                            && simplified.has(overhead) && english.has(overhead),
                    "All three languages must carry an overhead identity string for role " + role.id());
        }
        // Only presence is required for the composition key, not any particular placeholder
        // layout.
        String hallIdentity = "sect.teldavo_cultivation.hall_identity";
        helper.m_246336_(traditional.has(hallIdentity) && simplified.has(hallIdentity) && english.has(hallIdentity),
                "The hall+role composition key must exist in all three languages");
        // Both Chinese files must hold the same literal for the herbal key, and English must be
        // "Herbal Hall".
        helper.m_246336_("\u767e\u8349\u5802".equals(traditional.get(key).getAsString())
                        && "\u767e\u8349\u5802".equals(simplified.get(key).getAsString())
                        && "Herbal Hall".equals(english.get(key).getAsString()),
                "The stable herbal id must display as \u767e\u8349\u5802 / \u767e\u8349\u5802 / Herbal Hall");
    }

    /**
     * Reads "/assets/teldavo_cultivation/lang/<language>.json" from the classpath and returns its
     * root object. The leading slash resolves the path from the classpath root instead of this
     * class's package. A missing resource is turned into an IOException so it takes the same path
     * as parse errors. Every failure reports through helper.m_177284_ and then throws
     * IllegalStateException, so callers never receive null.
     */
    private static JsonObject packagedLanguage(GameTestHelper helper, String language) {
        String path = "/assets/teldavo_cultivation/lang/" + language + ".json";
        // try-with-resources closes the stream whether parsing succeeds or throws.
        try (InputStream stream = SectGGameTests.class.getResourceAsStream(path)) {
            if (stream == null) {
                throw new IOException("missing classpath resource " + path);
            }
            // The reader is given UTF-8 explicitly because the files hold non-ASCII text, and the
            // platform default charset may differ.
            try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                // getAsJsonObject throws if the root is not a JSON object. The broad catch below
                // handles that the same way as a missing file.
                return JsonParser.parseReader(reader).getAsJsonObject();
            }
        } catch (Exception exception) {
            // The failure message names the path and the exception text, so the report shows which
            // locale file broke.
            helper.m_177284_("Could not read packaged language resource " + path
                    + ": " + exception.getMessage());
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Checks that two attack reports against a sect member, first at full state and then just
     * above the critical threshold, create no defense incident, no DEFENSE_STARTED event and no
     * emergency dispatch.
     */
    @GameTest(m_177043_ = "sectGDefenseOrdinaryHitBatch", templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 120)
    public static void ordinaryAndNonCriticalHitsCreateNoEmergency(GameTestHelper helper) {
        Fixture fixture = fixture(helper, 1188002L, "ordinary");
        // Only the guard is checked afterwards. The master and the enforcement chief give the sect
        // a stable leadership and Enforcement assignment, so no missing department role can
        // explain the result.
        WanderingCultivatorEntity guard = fixture.npc(SectRole.GUARD_DISCIPLE, 7, 8, "guard");
        WanderingCultivatorEntity victim = fixture.npc(SectRole.OUTER_DISCIPLE, 8, 8, "victim");
        fixture.npc(SectRole.MASTER, 2, 2, "stable-master");
        WanderingCultivatorEntity enforcementChief =
                fixture.npc(SectRole.ELDER, 3, 2, "stable-enforcement-chief");
        // Assigning the elder to ENFORCEMENT before indexing means the department is already
        // staffed when reconcile ticks departments.
        fixture.data.assignDepartmentForGameTest(fixture.sect.id, enforcementChief.m_20148_(),
                SectDepartmentType.ENFORCEMENT);
        fixture.whenIndexed(() -> {
            try {
                // Departments are ticked first, so the attack calls below see a reconciled sect.
                fixture.reconcile();
                // The first report runs with the victim untouched.
                fixture.data.handleSectMemberAttacked(fixture.level, victim, fixture.attacker);
                // The victim gets 0.26 of victim.m_21233_() through m_21153_. The message calls
                // this just above critical, while the local-selection test uses 0.25 for its
                // critical case.
                victim.m_21153_(victim.m_21233_() * 0.26F);
                fixture.data.handleSectMemberAttacked(fixture.level, victim, fixture.attacker);
                // Zero incidents, zero DEFENSE_STARTED events, an empty guard target and no
                // emergency support flag are all required together.
                helper.m_246336_(fixture.data.defenseIncidentCountForGameTest(fixture.sect.id) == 0
                                && fixture.data.eventCountForGameTest(fixture.sect.id,
                                SectSavedData.SectEventType.DEFENSE_STARTED) == 0
                                && guard.m_5448_() == null
                                && !guard.isSectEmergencySupportForGameTest(fixture.attacker.m_20148_()),
                        "Ordinary and just-above-critical hits must not create or dispatch an emergency");
                helper.m_177412_();
            } finally {
                fixture.cleanup();
            }
        });
    }

    /**
     * A single real player hit on one formal member must make every loaded roster member target
     * the attacker at once. That includes members that are busy, performing, journeying or far
     * away, while an unaffiliated NPC stays out. The same test then shows that a shield-only spell
     * hit raises the same rally. Finally, an NPC-owned hit must break a trading freeze and survive
     * the next AI step.
     */
    @GameTest(m_177043_ = "sectGCollectiveDefenseBatch", templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 140)
    public static void verifiedHitRalliesEveryLoadedFormalMember(GameTestHelper helper) {
        Fixture fixture = fixture(helper, 1188015L, "collective-defense");
        // The ten roster NPCs are placed within a few blocks of the victim at relative (8, 8). The
        // unaffiliated NPC at (6, 7) is just as close, so only roster membership, not distance,
        // separates it from the rally.
        WanderingCultivatorEntity victim =
                fixture.npc(SectRole.OUTER_DISCIPLE, 8, 8, "collective-victim");
        WanderingCultivatorEntity guard =
                fixture.npc(SectRole.GUARD_DISCIPLE, 7, 8, "collective-guard");
        WanderingCultivatorEntity inner =
                fixture.npc(SectRole.INNER_DISCIPLE, 8, 7, "collective-inner");
        WanderingCultivatorEntity elder =
                fixture.npc(SectRole.ELDER, 9, 8, "collective-elder");
        WanderingCultivatorEntity servant =
                fixture.npc(SectRole.SERVANT, 8, 9, "collective-servant");
        WanderingCultivatorEntity busy =
                fixture.npc(SectRole.GUARD_DISCIPLE, 10, 8, "collective-busy");
        WanderingCultivatorEntity performer =
                fixture.npc(SectRole.INNER_DISCIPLE, 9, 7, "collective-performer");
        WanderingCultivatorEntity journey =
                fixture.npc(SectRole.OUTER_DISCIPLE, 7, 9, "collective-journey");
        WanderingCultivatorEntity trading =
                fixture.npc(SectRole.SERVANT, 10, 7, "collective-trading");
        WanderingCultivatorEntity far =
                fixture.npc(SectRole.OUTER_DISCIPLE, 6, 8, "collective-far");
        WanderingCultivatorEntity unaffiliated =
                fixture.unaffiliatedNpc(6, 7, "collective-unaffiliated");
        // The zombie is busy's unrelated prior target. It later also serves as the NPC attacker
        // against the trading member.
        Zombie busyTarget = fixture.zombie(11, 8, "collective-busy-target");
        fixture.whenIndexed(() -> {
            try {
                // busy is given busyTarget before the hit. The check that follows confirms that
                // this control state holds.
                busy.m_6710_(busyTarget);
                helper.m_246336_(busy.m_5448_() == busyTarget,
                        "The busy-member control must begin with an unrelated live target");
                // Mahayana realm, a learned STAR_FALL and 1,000,000 Qi let busy really begin a
                // channel against the old target. The rally can then be shown to interrupt it.
                busy.setRealmForGameTest(Realm.MAHAYANA);
                busy.forceLearnSpellForGameTest(Spell.STAR_FALL);
                busy.setCombatQiForGameTest(1_000_000L, 1_000_000L);
                helper.m_246336_(busy.combatChannelForGameTest()
                                .begin(busy, Spell.STAR_FALL, busyTarget),
                        "The busy-member control must own a real old-target combat channel");
                // performer starts a MEDITATE performance at its own position. The later check
                // expects the performance to pause, not end, when the rally arrives.
                performer.startSectPerformance(
                        SectSavedData.SectPerformanceRequest.of(
                                SectSavedData.SectPerformanceKind.MEDITATE,
                                fixture.sect.id, performer.m_20148_()),
                        performer.m_20183_());
                // The journey flag is set directly with purpose "phase6-defense", so this member
                // counts as journeying without a saved-data journey.
                journey.setSectJourneyState(true, "phase6-defense");
                // far is offset 17 blocks on the y coordinate. The local-selection test uses the
                // same offset to mark a member as out of range.
                far.m_6034_(far.m_20185_(), far.m_20186_() + 17.0, far.m_20189_());
                // Golden Core realm, SWORD_FLIGHT, a main-hand item and 20,000 Qi give far what it
                // needs to answer by flight instead of by teleport.
                far.setRealmForGameTest(Realm.GOLDEN_CORE);
                far.forceLearnSpellForGameTest(Spell.SWORD_FLIGHT);
                far.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
                far.setCombatQiForGameTest(20_000L, 20_000L);
                // The position is captured before the hit, so the flight check can show far has
                // not moved at all in the same tick.
                Vec3 farBefore = far.m_20182_();

                float healthBefore = victim.m_21223_();
                // The hit is a 1.0 damage source attributed to the attacker player. accepted
                // records whether the victim took it.
                boolean accepted = victim.m_6469_(
                        fixture.level.m_269111_().m_269075_(fixture.attacker), 1.0F);
                // The responder list deliberately leaves out the victim and the unaffiliated NPC.
                // The victim is checked separately, and the unaffiliated NPC must not join.
                List<WanderingCultivatorEntity> responders = List.of(
                        guard, inner, elder, servant, busy, performer, journey, trading, far);
                // The direct victim must both lose health and name the attacker through m_5448_
                // and m_21188_. This is the personal retaliation path.
                helper.m_246336_(accepted && victim.m_21223_() < healthBefore
                                && victim.m_5448_() == fixture.attacker
                                && victim.m_21188_() == fixture.attacker,
                        "A real ordinary player hit must make the direct victim retaliate");
                // Each responder must name the attacker through m_5448_ while m_21188_ stays null,
                // and must record the attacker's UUID as its collective-defense target. That
                // distinguishes the borrowed rally target from personal retaliation.
                helper.m_246336_(responders.stream().allMatch(npc ->
                                npc.m_5448_() == fixture.attacker
                                        && npc.m_21188_() == null
                                        && fixture.attacker.m_20148_()
                                        .equals(npc.sectCollectiveDefenseTargetIdForGameTest())),
                        "Every loaded formal roster NPC must immediately borrow the attacker target");
                helper.m_246336_(busy.m_5448_() == fixture.attacker,
                        "A whole-sect alert must override an ordinary pre-existing combat target");
                // The channel must have stopped with TARGET_LOST. This shows that replacing busy's
                // target also ended the Star Fall channel against the old one.
                helper.m_246336_(!busy.combatChannelForGameTest().isActive()
                                && busy.combatChannelForGameTest().lastInterruption()
                                == NpcCombatChannelController.Interruption.TARGET_LOST,
                        "The old-target channel must not keep casting after collective retargeting");
                // One m_8107_ call on performer follows, so the pause is checked after a real AI
                // step, not just right after the hit.
                performer.m_8107_();
                helper.m_246336_(performer.isSectPerformanceActive()
                                && performer.m_5448_() == fixture.attacker,
                        "A non-terminal performance must pause instead of erasing verified defense");
                // far must have sword flight active while its position matches farBefore within a
                // squared tolerance of 1.0E-8. That rules out any instant relocation on the rally
                // tick.
                helper.m_246336_(far.isNpcSwordFlightActive()
                                && far.m_20182_().m_82557_(farBefore) < 1.0E-8,
                        "The out-of-range loaded member must start existing pursuit flight, never teleport");
                helper.m_246336_(unaffiliated.m_5448_() == null
                                && unaffiliated.sectCollectiveDefenseTargetIdForGameTest() == null,
                        "A nearby NPC absent from the authoritative roster must not join the rally");
                // The rally must leave no incident, no enemy mark on the attacker and a zero
                // revenge count. An ordinary rally holds no persistent state.
                helper.m_246336_(fixture.data.defenseIncidentCountForGameTest(fixture.sect.id) == 0
                                && !fixture.data.isEnemyOfSect(fixture.sect.id, fixture.attacker)
                                && fixture.data.revengeCountForGameTest(fixture.sect.id,
                                fixture.attacker.m_20148_()) == 0,
                        "An ordinary rally must remain transient and must not forge emergency, enemy, or revenge state");

                // wholeRoster adds the victim to the responders, so clearing hostility resets
                // every member before the shield scenario reuses the same attacker.
                List<WanderingCultivatorEntity> wholeRoster = new ArrayList<>(responders);
                wholeRoster.add(victim);
                wholeRoster.forEach(npc -> npc.clearHostilityTowardPlayer(fixture.attacker.m_20148_()));
                // The victim now knows PERSONAL_SPIRIT_SHIELD and has 5,000 Qi, so the shield can
                // absorb the direct spell hit.
                victim.forceLearnSpellForGameTest(Spell.PERSONAL_SPIRIT_SHIELD);
                victim.setCombatQiForGameTest(5_000L, 5_000L);
                float shieldedHealthBefore = victim.m_21223_();
                // interceptDirectSpellHit takes the victim, a point from its bounding box, 2.0
                // damage and the attacker. It must return true, meaning the shield took the hit.
                helper.m_246336_(PersonalSpiritShieldHandler.interceptDirectSpellHit(
                                victim, victim.m_20191_().m_82399_(), 2.0F, fixture.attacker),
                        "The direct-spell shield transaction must accept the external attacker");
                // The victim's health must be unchanged, so the rally below can only have come
                // from the shield path, not from damage.
                helper.m_246336_(victim.m_21223_() == shieldedHealthBefore
                                && victim.m_5448_() == fixture.attacker
                                && responders.stream().allMatch(npc ->
                                npc.m_5448_() == fixture.attacker
                                        && fixture.attacker.m_20148_()
                                        .equals(npc.sectCollectiveDefenseTargetIdForGameTest()))
                                && far.isNpcSwordFlightActive(),
                        "A shield-only hit must independently raise the same whole-roster rally");

                // Hostility is cleared again, so the trading checks start from an untargeted
                // roster.
                wholeRoster.forEach(npc -> npc.clearHostilityTowardPlayer(fixture.attacker.m_20148_()));
                // A WanderingCultivatorMenu bound to the trading NPC is installed on the attacker
                // before m_7189_ is called with the attacker. The next check confirms that the NPC
                // is in a real trading freeze.
                fixture.attacker.f_36096_ = new WanderingCultivatorMenu(
                        1468, fixture.attacker.m_150109_(), trading);
                trading.m_7189_(fixture.attacker);
                helper.m_246336_(trading.isTradingFreeze(),
                        "The NPC-attacker regression must begin in a real open-menu trading freeze");
                trading.f_19802_ = 0;
                // The damage source is built from busyTarget, so this hit is owned by an NPC (the
                // zombie) rather than a player.
                helper.m_246336_(trading.m_6469_(
                                fixture.level.m_269111_().m_269333_(busyTarget), 1.0F),
                        "The trading victim must accept a real NPC-owned hit");
                // The trading NPC must target the zombie and leave the freeze. That matches the
                // priority a player attacker gets.
                helper.m_246336_(trading.m_5448_() == busyTarget
                                && !trading.isTradingFreeze(),
                        "A verified NPC attacker must outrank trading freeze just like a player attacker");
                // A further m_8107_ step with the menu still installed must not drop the zombie
                // target.
                trading.m_8107_();
                helper.m_246336_(trading.m_5448_() == busyTarget,
                        "The next AI tick must not erase an NPC attacker while the menu remains open");
                helper.m_177412_();
            } finally {
                // The finally block runs on every path. It calls m_6915_ on the attacker, clears
                // the victim's personal shield and then runs the shared fixture cleanup.
                fixture.attacker.m_6915_();
                PersonalSpiritShieldHandler.clearShieldForTest(victim);
                fixture.cleanup();
            }
        });
    }

    /**
     * With the attacker joined to the sect, a hit under default same-sect immunity must be
     * cancelled with no combat state. After the attacker opts out of immunity, a second hit must
     * create only the victim-attacker combat pair, with no ally rally, enemy mark or revenge.
     */
    @GameTest(m_177043_ = "sectGSameSectCollectiveDefenseBatch", templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 140)
    public static void sameSectFriendlyFireUsesPairWithoutWholeSectRally(GameTestHelper helper) {
        Fixture fixture = fixture(helper, 1188016L, "same-sect-collective-defense");
        WanderingCultivatorEntity victim =
                fixture.npc(SectRole.OUTER_DISCIPLE, 8, 8, "same-sect-victim");
        WanderingCultivatorEntity ally =
                fixture.npc(SectRole.GUARD_DISCIPLE, 7, 8, "same-sect-ally");

        fixture.whenIndexed(() -> {
            try {
                // The player joins as an inner disciple. The sameSect check right after confirms
                // that membership comes from the saved data.
                fixture.data.joinPlayer(
                        fixture.attacker, fixture.sect.id, SectRole.INNER_DISCIPLE);
                helper.m_246336_(fixture.data.sameSect(fixture.attacker, victim),
                        "The friendly-fire control must use authoritative same-sect membership");

                float healthBefore = victim.m_21223_();
                // This first hit runs with the immunity default untouched.
                boolean protectedHit = victim.m_6469_(
                        fixture.level.m_269111_().m_269075_(fixture.attacker), 1.0F);
                // Cancelled damage means the call returned false, health is unchanged, neither NPC
                // has a target and no same-sect combat pair exists.
                helper.m_246336_(!protectedHit
                                && victim.m_21223_() == healthBefore
                                && victim.m_5448_() == null
                                && ally.m_5448_() == null
                                && !fixture.data.hasSameSectCombatPair(
                                fixture.attacker, victim),
                        "Default same-sect immunity must cancel damage and create no combat state");

                // setSameSectImmunity(attacker, false) must return true for the opt-out scenario
                // to be valid.
                helper.m_246336_(fixture.data.setSameSectImmunity(fixture.attacker, false),
                        "The attacker must be able to opt into the existing friendly-fire punishment");
                // f_19802_ is reset to 0 before the second hit.
                victim.f_19802_ = 0;
                boolean optedInHit = victim.m_6469_(
                        fixture.level.m_269111_().m_269075_(fixture.attacker), 1.0F);
                // The opted-in hit must be accepted and must create the combat pair. Only the
                // victim names the attacker, through both m_5448_ and m_21188_.
                helper.m_246336_(optedInHit
                                && fixture.data.hasSameSectCombatPair(
                                fixture.attacker, victim)
                                && victim.m_5448_() == fixture.attacker
                                && victim.m_21188_() == fixture.attacker,
                        "Opted-in friendly fire must preserve the existing victim-only retaliation pair");
                // The ally three checks: no target, no collective-defense id, and no enemy or
                // revenge state on the sect.
                helper.m_246336_(ally.m_5448_() == null
                                && ally.m_21188_() == null
                                && ally.sectCollectiveDefenseTargetIdForGameTest() == null
                                && !fixture.data.isEnemyOfSect(fixture.sect.id, fixture.attacker)
                                && fixture.data.revengeCountForGameTest(fixture.sect.id,
                                fixture.attacker.m_20148_()) == 0,
                        "Same-sect punishment must never escalate into whole-sect, enemy, or revenge state");
                helper.m_177412_();
            } finally {
                // Fixture.cleanup only handles NPC membership and player hostility, so the
                // player's own membership is removed here, and only if the join actually took
                // effect.
                if (fixture.data.isRegisteredMember(fixture.attacker)) {
                    fixture.data.leavePlayer(fixture.attacker, fixture.sect.id);
                }
                fixture.cleanup();
            }
        });
    }

    /**
     * A critical emergency must select exactly two nearby, available guards. It must skip the
     * inner disciple, a guard raised 17 blocks, a journeying guard and a guard already targeting a
     * zombie, and the busy guard must keep its old target.
     */
    @GameTest(m_177043_ = "sectGDefenseLocalSelectionBatch", templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 120)
    public static void criticalEmergencySelectsTwoLocalAvailableGuards(GameTestHelper helper) {
        Fixture fixture = fixture(helper, 1188003L, "local-selection");
        WanderingCultivatorEntity guardA = fixture.npc(SectRole.GUARD_DISCIPLE, 7, 8, "guard-a");
        WanderingCultivatorEntity guardB = fixture.npc(SectRole.GUARD_DISCIPLE, 9, 8, "guard-b");
        WanderingCultivatorEntity inner = fixture.npc(SectRole.INNER_DISCIPLE, 8, 7, "inner");
        WanderingCultivatorEntity far = fixture.npc(SectRole.GUARD_DISCIPLE, 8, 9, "far");
        WanderingCultivatorEntity journey = fixture.npc(SectRole.GUARD_DISCIPLE, 6, 8, "journey");
        WanderingCultivatorEntity busy = fixture.npc(SectRole.GUARD_DISCIPLE, 10, 8, "busy");
        WanderingCultivatorEntity victim = fixture.npc(SectRole.OUTER_DISCIPLE, 8, 8, "victim");
        Zombie otherTarget = fixture.zombie(11, 8, "busy-target");
        fixture.whenIndexed(() -> {
            try {
                // The 17-block y offset takes far out of range. journey gets the direct journey
                // flag, and busy gets the zombie through m_6710_.
                far.m_6034_(far.m_20185_(), far.m_20186_() + 17.0, far.m_20189_());
                journey.setSectJourneyState(true, "mine");
                busy.m_6710_(otherTarget);
                // 0.25 of max health is the critical case. The ordinary-hit test uses 0.26 and
                // expects no emergency.
                victim.m_21153_(victim.m_21233_() * 0.25F);
                // The final false is the non-death call. The death-expansion test passes true to
                // extend an existing incident.
                fixture.data.handleSectMemberEmergency(
                        fixture.level, victim, fixture.attacker, false);
                // emergencySupportCount scans every Fixture NPC, so the count of 2 also proves
                // that no other NPC was flagged.
                helper.m_246336_(emergencySupportCount(fixture, fixture.attacker.m_20148_()) == 2
                                && guardA.isSectEmergencySupportForGameTest(fixture.attacker.m_20148_())
                                && guardB.isSectEmergencySupportForGameTest(fixture.attacker.m_20148_())
                                && !inner.isSectEmergencySupportForGameTest(
                                fixture.attacker.m_20148_())
                                && !far.isSectEmergencySupportForGameTest(
                                fixture.attacker.m_20148_())
                                && !journey.isSectEmergencySupportForGameTest(
                                fixture.attacker.m_20148_())
                                && !busy.isSectEmergencySupportForGameTest(
                                fixture.attacker.m_20148_())
                                && busy.m_5448_() == otherTarget,
                        "Critical support must cap at two guards and exclude distant, journeying, or busy NPCs");
                helper.m_177412_();
            } finally {
                fixture.cleanup();
            }
        });
    }

    /**
     * The first emergency picks the two guards. Two later calls with the death flag must grow the
     * same incident to exactly three supporters by adding the inner disciple, not the outer one.
     * The sect must keep one incident and one DEFENSE_STARTED event.
     */
    @GameTest(m_177043_ = "sectGDefenseDeathExpansionBatch", templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 140)
    public static void deathExpandsSameEmergencyToThreeIdempotently(GameTestHelper helper) {
        Fixture fixture = fixture(helper, 1188004L, "death-expansion");
        // Guards at x 6 and 7, inner at 9 and outer at 10 surround the victim at 8. The expected
        // third supporter is the inner disciple, not the equally distant outer disciple.
        WanderingCultivatorEntity guardA = fixture.npc(SectRole.GUARD_DISCIPLE, 6, 8, "guard-a");
        WanderingCultivatorEntity guardB = fixture.npc(SectRole.GUARD_DISCIPLE, 7, 8, "guard-b");
        WanderingCultivatorEntity inner = fixture.npc(SectRole.INNER_DISCIPLE, 9, 8, "inner");
        WanderingCultivatorEntity outer = fixture.npc(SectRole.OUTER_DISCIPLE, 10, 8, "outer");
        WanderingCultivatorEntity victim = fixture.npc(SectRole.OUTER_DISCIPLE, 8, 8, "victim");
        fixture.whenIndexed(() -> {
            try {
                fixture.data.handleSectMemberEmergency(
                        fixture.level, victim, fixture.attacker, false);
                helper.m_246336_(emergencySupportCount(fixture, fixture.attacker.m_20148_()) == 2
                                && guardA.isSectEmergencySupportForGameTest(fixture.attacker.m_20148_())
                                && guardB.isSectEmergencySupportForGameTest(fixture.attacker.m_20148_()),
                        "A critical emergency must initially select exactly the two preferred guards");
                // The true call is repeated twice on purpose. A second death report for the same
                // incident must not add a fourth supporter or another event.
                fixture.data.handleSectMemberEmergency(
                        fixture.level, victim, fixture.attacker, true);
                fixture.data.handleSectMemberEmergency(
                        fixture.level, victim, fixture.attacker, true);
                // Three supporters, one incident and one DEFENSE_STARTED event all show that the
                // death path extended the existing incident instead of opening a new one.
                helper.m_246336_(emergencySupportCount(fixture, fixture.attacker.m_20148_()) == 3
                                && inner.isSectEmergencySupportForGameTest(
                                fixture.attacker.m_20148_())
                                && !outer.isSectEmergencySupportForGameTest(
                                fixture.attacker.m_20148_())
                                && fixture.data.defenseIncidentCountForGameTest(fixture.sect.id) == 1
                                && fixture.data.eventCountForGameTest(fixture.sect.id,
                                SectSavedData.SectEventType.DEFENSE_STARTED) == 1,
                        "Death may only extend the same incident to three; repeated death calls must be idempotent");
                helper.m_177412_();
            } finally {
                fixture.cleanup();
            }
        });
    }

    /**
     * Two guards start as emergency supporters. One then takes a personal hit from a zombie, and
     * the attacker moves far from the incident's origin. Ticking incidents must retire the
     * incident and clear only support-owned targets, keeping the personal retaliation and the
     * newer collective target on the zombie.
     */
    @GameTest(m_177043_ = "sectGDefenseDistanceResolveBatch", templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 140)
    public static void leavingOriginClearsOnlySupportOwnedTargets(GameTestHelper helper) {
        Fixture fixture = fixture(helper, 1188005L, "distance-resolve");
        WanderingCultivatorEntity guardA = fixture.npc(SectRole.GUARD_DISCIPLE, 6, 8, "guard-a");
        WanderingCultivatorEntity guardB = fixture.npc(SectRole.GUARD_DISCIPLE, 7, 8, "guard-b");
        WanderingCultivatorEntity victim = fixture.npc(SectRole.OUTER_DISCIPLE, 8, 8, "victim");
        Zombie independentTarget = fixture.zombie(10, 8, "independent-target");
        fixture.whenIndexed(() -> {
            try {
                fixture.data.handleSectMemberEmergency(
                        fixture.level, victim, fixture.attacker, false);
                helper.m_246336_(guardA.isSectEmergencySupportForGameTest(fixture.attacker.m_20148_())
                                && guardB.isSectEmergencySupportForGameTest(fixture.attacker.m_20148_()),
                        "Distance-resolution fixture must begin with two support-owned targets");
                // The damage source is built from independentTarget, so guardA's hit comes from
                // the zombie, not from the attacker.
                helper.m_246336_(guardA.m_6469_(
                                guardA.m_269291_().m_269333_(independentTarget), 1.0F),
                        "The support responder must accept a real personal hit");
                // After the hit, one incident tick must not re-dispatch guardA as support. Its
                // personal target on the zombie wins.
                fixture.data.tickDefenseIncidentsForGameTest(fixture.level);
                helper.m_246336_(!guardA.isSectEmergencySupportForGameTest(
                                fixture.attacker.m_20148_())
                                && guardA.m_5448_() == independentTarget,
                        "A third-party hit must become personal retaliation and resist support redispatch");

                // origin is the victim's block. The attacker is moved relative to it.
                BlockPos origin = victim.m_20183_();
                // The attacker lands at origin x + 49.5 and z + 0.5, which is 49 blocks east of
                // the victim's block centre. The check expects that to be beyond the incident's
                // range.
                fixture.attacker.m_7678_(origin.m_123341_() + 48.0 + 1.5,
                        origin.m_123342_(), origin.m_123343_() + 0.5, 0.0F, 0.0F);
                fixture.data.tickDefenseIncidentsForGameTest(fixture.level);
                // Both guards must end up on the zombie. guardB must also hold the zombie's UUID
                // as its collective-defense target, so the hit on guardA is expected to have
                // rallied guardB. Retiring the old incident must not clear that newer target.
                helper.m_246336_(fixture.data.defenseIncidentCountForGameTest(fixture.sect.id) == 0
                                && !guardA.isSectEmergencySupportForGameTest(
                                fixture.attacker.m_20148_())
                                && !guardB.isSectEmergencySupportForGameTest(
                                fixture.attacker.m_20148_())
                                && guardA.m_5448_() == independentTarget
                                && guardB.m_5448_() == independentTarget
                                && independentTarget.m_20148_().equals(
                                guardB.sectCollectiveDefenseTargetIdForGameTest()),
                        "Leaving the old incident must preserve personal and newer whole-sect targets");
                helper.m_177412_();
            } finally {
                fixture.cleanup();
            }
        });
    }

    /**
     * Saves an active incident, moves its lastAggressionGameTime back by 10,000, and reloads. One
     * incident tick on the copy must retire the incident and clear the guard's support target on
     * the live entity.
     */
    @GameTest(m_177043_ = "sectGDefenseTtlResolveBatch", templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 120)
    public static void expiredEmergencyClearsItsSupportTarget(GameTestHelper helper) {
        Fixture fixture = fixture(helper, 1188006L, "ttl-resolve");
        WanderingCultivatorEntity guard = fixture.npc(SectRole.GUARD_DISCIPLE, 7, 8, "guard");
        WanderingCultivatorEntity victim = fixture.npc(SectRole.OUTER_DISCIPLE, 8, 8, "victim");
        fixture.whenIndexed(() -> {
            try {
                fixture.data.handleSectMemberEmergency(
                        fixture.level, victim, fixture.attacker, false);
                // The serialized tag is edited below, and only the reloaded copy sees the edit.
                CompoundTag saved = fixture.data.m_7176_(new CompoundTag());
                CompoundTag sectTag = requireSectTag(saved, fixture.sect.id);
                // The incident list is read as compounds (type 10). The size-1 check makes sure
                // the edit at index 0 hits the single incident.
                ListTag incidents = sectTag.m_128437_(
                        "defenseIncidents", 10);
                helper.m_246336_(incidents.size() == 1
                                && guard.isSectEmergencySupportForGameTest(
                                fixture.attacker.m_20148_()),
                        "TTL fixture must persist one active support-owned incident");
                // The edit sets the time to the level's m_46467_() minus 10_000. The message says
                // that is older than the incident's TTL.
                incidents.m_128728_(0).m_128356_("lastAggressionGameTime",
                        fixture.level.m_46467_() - 10_000L);
                SectSavedData reloaded = SectSavedData.load(saved);
                // Ticking the reloaded copy reaches the live guard entity through the level, which
                // is why guard's state can be checked afterwards.
                reloaded.tickDefenseIncidentsForGameTest(fixture.level);
                helper.m_246336_(reloaded.defenseIncidentCountForGameTest(fixture.sect.id) == 0
                                && !guard.isSectEmergencySupportForGameTest(
                                fixture.attacker.m_20148_())
                                && guard.m_5448_() == null,
                        "An incident older than its TTL must retire and clear its owned target");
                helper.m_177412_();
            } finally {
                fixture.cleanup();
            }
        });
    }

    /**
     * An incident saved with the current format is rewritten to "schema" 1 before reload. The
     * loader must then drop it instead of restoring it.
     */
    @GameTest(m_177043_ = "sectGDefenseLegacySchemaBatch", templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 120)
    public static void legacySchemaOneIncidentDoesNotReload(GameTestHelper helper) {
        Fixture fixture = fixture(helper, 1188007L, "legacy-schema");
        WanderingCultivatorEntity guard = fixture.npc(SectRole.GUARD_DISCIPLE, 7, 8, "guard");
        WanderingCultivatorEntity victim = fixture.npc(SectRole.OUTER_DISCIPLE, 8, 8, "victim");
        fixture.whenIndexed(() -> {
            try {
                fixture.data.handleSectMemberEmergency(
                        fixture.level, victim, fixture.attacker, false);
                CompoundTag saved = fixture.data.m_7176_(new CompoundTag());
                CompoundTag sectTag = requireSectTag(saved, fixture.sect.id);
                ListTag incidents = sectTag.m_128437_(
                        "defenseIncidents", 10);
                // The long message only matters on failure. It prints incident count, support and
                // attacker ids, positions, roles, sect ids, registration, UUID lookup and an AABB
                // scan (32, 16, 32 around the victim), so a missing starting incident can be
                // traced.
                helper.m_246336_(incidents.size() == 1
                                && guard.isSectEmergencySupportForGameTest(
                                fixture.attacker.m_20148_()),
                        "Legacy-load fixture must begin with one schema-2 incident; "
                                + "incidents=" + incidents.size()
                                + ", supportId=" + guard.sectEmergencySupportTargetIdForGameTest()
                                + ", attackerId=" + fixture.attacker.m_20148_()
                                + ", attackerAlive=" + fixture.attacker.m_6084_()
                                + ", attackerPos=" + fixture.attacker.m_20183_()
                                + ", guardPos=" + guard.m_20183_()
                                + ", guardTarget=" + guard.m_5448_()
                                + ", guardRole=" + guard.getSectRole()
                                + ", guardSect=" + guard.getSectId()
                                + ", victimSect=" + victim.getSectId()
                                + ", registeredGuard=" + fixture.data.isRegisteredNpcMember(
                                fixture.sect.id, guard.m_20148_())
                                + ", registeredVictim=" + fixture.data.isRegisteredNpcMember(
                                fixture.sect.id, victim.m_20148_())
                                + ", guardByUuid=" + (fixture.level.m_8791_(
                                guard.m_20148_()) == guard)
                                + ", guardInScan=" + fixture.level.m_6443_(
                                WanderingCultivatorEntity.class,
                                new AABB(victim.m_20183_()).m_82377_(32.0, 16.0, 32.0),
                                npc -> npc == guard).size()
                                + ", incidentTag="
                                + (incidents.isEmpty() ? "none" : incidents.m_128728_(0).toString()));
                // Only the "schema" integer changes; every other incident field stays as saved.
                // The discard therefore depends on that field alone.
                incidents.m_128728_(0).m_128405_("schema", 1);
                SectSavedData reloaded = SectSavedData.load(saved);
                helper.m_246336_(reloaded.defenseIncidentCountForGameTest(fixture.sect.id) == 0,
                        "A schema-1 whole-roster incident must be discarded instead of restored");
                helper.m_177412_();
            } finally {
                fixture.cleanup();
            }
        });
    }

    /**
     * Starts Void Escape on the fake player's capability and checks that the sync packet's data
     * carries the active flag and the stability value.
     */
    @GameTest(m_177043_ = "sectGVoidSyncBatch", templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 100)
    public static void voidEscapeCapabilityPacketCarriesActiveState(GameTestHelper helper) {
        Fixture fixture = fixture(helper, 1188008L, "sync");
        fixture.whenIndexed(() -> {
            try {
                // orElse(null) plus the check turns a missing capability into a reported failure.
                // The calls after it run only if that check does not throw.
                CultivationData cultivation = CultivationCapability.get(fixture.attacker).orElse(null);
                helper.m_246336_(cultivation != null,
                        "The fake player must expose cultivation capability");
                // The argument 10 is what the payload must report as "voidEscapeStability".
                cultivation.startVoidEscape(10);
                CompoundTag payload = new SyncCultivationDataPacket(cultivation).getData();
                helper.m_246336_(payload.m_128471_("voidEscapeActive")
                                && payload.m_128451_("voidEscapeStability") == 10,
                        "The server capability packet must mirror active and stability to the client");
                helper.m_177412_();
            } finally {
                fixture.cleanup();
            }
        });
    }

    /**
     * Encloses a fly-capable NPC in a sealed block cage and drives its AI through several phases.
     * The phases cover routine travel, low-Qi flight landing, Sword Flight landing, a real sect
     * journey, Time Stasis freezes of the journey actor, its recruit and a completed escort, and a
     * stale journey marker. Throughout, the NPC must never lose collision or gravity, take fall
     * damage or leave the cage.
     */
    @GameTest(m_177043_ = "sectGNpcVoidTravelBatch", templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 160)
    public static void farRoutineTravelKeepsCollisionAndCannotCrossSolidWall(GameTestHelper helper) {
        Fixture fixture = fixture(helper, 1188009L, "npc-void");
        WanderingCultivatorEntity npc = fixture.npc(SectRole.OUTER_DISCIPLE, 2, 8, "traveler");
        // The travel target is 26 blocks east of the NPC, well outside the cage, so any route to
        // it has to cross a wall.
        BlockPos target = npc.m_20183_().m_7918_(26, 0, 0);
        BlockPos start = npc.m_20183_();
        // The cage spans x from start-2 to start+3 and z from start-2 to start+2, which leaves
        // interior columns of 4 by 3 blocks. It spans y from start-1 up to start+12, which leaves
        // 12 open layers.
        int minX = start.m_123341_() - 2;
        int maxX = start.m_123341_() + 3;
        int minZ = start.m_123343_() - 2;
        int maxZ = start.m_123343_() + 2;
        int floorY = start.m_123342_() - 1;
        int roofY = start.m_123342_() + 12;
        // Cells on any boundary face get Blocks.f_50069_, and every other cell gets
        // Blocks.f_50016_. The floor, roof and four walls are therefore solid and the inside is
        // open. These blocks are not restored in finally.
        for (int x = minX; x <= maxX; ++x) {
            for (int y = floorY; y <= roofY; ++y) {
                for (int z = minZ; z <= maxZ; ++z) {
                    boolean shell = x == minX || x == maxX || z == minZ || z == maxZ
                            || y == floorY || y == roofY;
                    fixture.level.m_46597_(new BlockPos(x, y, z),
                            shell ? Blocks.f_50069_.m_49966_() : Blocks.f_50016_.m_49966_());
                }
            }
        }
        fixture.whenIndexed(() -> {
            try {
                npc.setRealmForGameTest(Realm.VOID_REFINING);
                npc.forceLearnSpellForGameTest(Spell.QI_FLIGHT);
                npc.forceLearnSpellForGameTest(Spell.SWORD_FLIGHT);
                npc.setCombatQiForGameTest(5_000L, 5_000L);
                // The NPC is placed 8 blocks above its start block centre, inside the cage.
                npc.m_7678_(start.m_123341_() + 0.5, start.m_123342_() + 8.0,
                        start.m_123343_() + 0.5, 0.0F, 0.0F);
                // The NPC starts mid-air with zero velocity and with the flags the messages label
                // noGravity and noPhysics set to true. The loop must show that these are cleared.
                npc.m_6853_(false);
                npc.m_20334_(0.0, 0.0, 0.0);
                npc.m_20242_(true);
                npc.f_19794_ = true;
                npc.m_21557_(false);
                // Health is captured before the descent, so any fall damage during the 80 ticks
                // fails the health check.
                float healthBeforeLanding = npc.m_21223_();
                // A DAY_PATROL activity plus a move order toward the far target is the
                // routine-movement request under test.
                npc.setSectDailyActivityForGameTest(SectDailyScheduleRules.Activity.DAY_PATROL);
                npc.moveTowardForGameTest(target);
                // Each iteration sets f_19797_ to the loop index before m_8107_. Every message
                // prints this value as the tick.
                for (int i = 0; i < 80; ++i) {
                    npc.f_19797_ = i;
                    npc.m_8107_();
                    helper.m_246336_(!npc.isSectVoidTravelActive()
                                    && !npc.f_19794_ && !npc.m_20068_(),
                            "Fly-capable routine movement must retain collision and gravity every tick; tick="
                                    + i + ", noPhysics=" + npc.f_19794_
                                    + ", noGravity=" + npc.m_20068_());
                    // The bounding box must be free of collisions on every tick, so the NPC never
                    // overlaps the cage blocks.
                    helper.m_246336_(fixture.level.m_45756_(npc, npc.m_20191_()),
                            "Routine movement must remain in collision-clear cage space; tick="
                                    + i + ", pos=" + npc.m_20183_());
                    // f_19789_ must stay exactly 0.0 and health must not drop. The descent has to
                    // end without a fall-damage event.
                    helper.m_246336_(npc.f_19789_ == 0.0F
                                    && npc.m_21223_() >= healthBeforeLanding,
                            "An airborne flight-to-duty transition must remain damage-free until collision-safe touchdown; tick="
                                    + i + ", fallDistance=" + npc.f_19789_
                                    + ", health=" + npc.m_21223_());
                    // The strict inequalities require the block position to stay in the interior
                    // columns, never inside a wall column.
                    BlockPos current = npc.m_20183_();
                    helper.m_246336_(current.m_123341_() > minX && current.m_123341_() < maxX
                                    && current.m_123343_() > minZ && current.m_123343_() < maxZ,
                            "Collision-safe routine navigation must remain inside the closed cage; tick="
                                    + i + ", pos=" + current);
                }
                helper.m_246336_(npc.m_20096_(),
                        "The routine recovery descent must finish on the cage floor");
                // From tick 80 the activity is NONE, but moveTowardForGameTest is reissued every
                // tick, so each step sees a fresh ground-route request.
                npc.setSectDailyActivityForGameTest(SectDailyScheduleRules.Activity.NONE);
                for (int i = 80; i < 100; ++i) {
                    npc.f_19797_ = i;
                    npc.moveTowardForGameTest(target);
                    npc.m_8107_();
                    helper.m_246336_(!npc.f_19794_ && !npc.m_20068_(),
                            "A same-tick ground-route request must still outrank learned flight; tick="
                                    + i);
                }
                // The zombie is given m_20331_(true) and m_20242_(true), and later messages call
                // it a flying target.
                Zombie threat = fixture.zombie(4, 8, "landing-threat");
                threat.m_20331_(true);
                threat.m_20242_(true);
                // Navigation is stopped through m_26573_ before the zombie is set as target, so
                // the landing that follows is not driven by a leftover patrol path.
                npc.m_21573_().m_26573_();
                npc.m_6710_(threat);
                // Current Qi is set to 0 of 5,000 before the NPC is lifted again, which forces the
                // low-Qi landing.
                npc.setCombatQiForGameTest(0L, 5_000L);
                npc.m_7678_(start.m_123341_() + 0.5, start.m_123342_() + 8.0,
                        start.m_123343_() + 0.5, 0.0F, 0.0F);
                npc.m_6853_(false);
                npc.m_20334_(0.0, 0.0, 0.0);
                npc.m_20242_(true);
                npc.f_19794_ = false;
                float healthBeforeQiLanding = npc.m_21223_();
                // Across ticks 100 to 179, safe landing must be active exactly when m_20096_ is
                // false. It must switch off at the first grounded tick and never earlier.
                for (int i = 100; i < 180; ++i) {
                    npc.f_19797_ = i;
                    npc.m_8107_();
                    helper.m_246336_(npc.m_5448_() == threat
                                    && npc.isNpcSafeLandingActiveForGameTest()
                                    == !npc.m_20096_(),
                            "Low-Qi flight landing must retain its combat target and safe-landing "
                                    + "authority until physical touchdown; tick=" + i);
                    helper.m_246336_(!npc.f_19794_ && !npc.m_20068_()
                                    && npc.f_19789_ == 0.0F
                                    && npc.m_21223_() >= healthBeforeQiLanding,
                            "A combat target must not cancel collision-safe low-Qi flight descent; tick="
                                    + i + ", fallDistance=" + npc.f_19789_
                                    + ", health=" + npc.m_21223_());
                }
                helper.m_246336_(npc.m_20096_()
                                && !npc.isNpcSafeLandingActiveForGameTest(),
                        "Low-Qi flight descent must terminate only at physical ground");

                // Removing QI_FLIGHT leaves SWORD_FLIGHT as the only flight spell. The main-hand
                // item, 1,000 Qi and the expired relaunch cooldown let the next AI step launch it
                // against the zombie.
                npc.forgetSpellForGameTest(Spell.QI_FLIGHT);
                npc.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
                npc.setCombatQiForGameTest(1_000L, 5_000L);
                npc.expireNpcCombatFlightRelaunchCooldownForGameTest();
                npc.f_19797_ = 181;
                npc.m_8107_();
                helper.m_246336_(npc.isNpcSwordFlightActive(),
                        "A sword-holding cultivator must enter real Sword Flight against a flying target");
                npc.m_7678_(start.m_123341_() + 0.5, start.m_123342_() + 8.0,
                        start.m_123343_() + 0.5, 0.0F, 0.0F);
                npc.m_6853_(false);
                npc.m_20334_(0.0, 0.0, 0.0);
                // Qi is set to 0 before a direct Sword Flight tick at tick count 200, so upkeep
                // cannot be paid. The check expects flight to end and safe landing to take over.
                npc.setCombatQiForGameTest(0L, 5_000L);
                npc.f_19797_ = 200;
                npc.tickSwordCombatFlightForGameTest();
                helper.m_246336_(!npc.isNpcSwordFlightActive()
                                && npc.isNpcSafeLandingActiveForGameTest(),
                        "Insufficient Sword Flight upkeep must enter persistent safe landing");
                float healthBeforeSwordLanding = npc.m_21223_();
                // Ticks 201 to 280 repeat the no-damage descent checks while the zombie stays
                // targeted.
                for (int i = 201; i < 281; ++i) {
                    npc.f_19797_ = i;
                    npc.m_8107_();
                    helper.m_246336_(npc.m_5448_() == threat
                                    && !npc.f_19794_ && !npc.m_20068_()
                                    && npc.f_19789_ == 0.0F
                                    && npc.m_21223_() >= healthBeforeSwordLanding,
                            "A combat target must not cancel collision-safe Sword Flight descent; tick="
                                    + i + ", fallDistance=" + npc.f_19789_
                                    + ", health=" + npc.m_21223_());
                }
                helper.m_246336_(npc.m_20096_()
                                && !npc.isNpcSafeLandingActiveForGameTest(),
                        "Sword Flight descent must terminate only at physical ground");

                // beginJourneyForGameTest opens a RECRUIT journey for this NPC with
                // ItemStack.f_41583_ as the item. It must return true for the journey checks to
                // mean anything.
                helper.m_246336_(fixture.data.beginJourneyForGameTest(
                                fixture.level, fixture.sect.id, npc.m_20148_(),
                                SectSavedData.JourneyKind.RECRUIT, ItemStack.f_41583_),
                        "The wall fixture must enter a real production sect journey");
                npc.m_7678_(start.m_123341_() + 0.5, start.m_123342_() + 8.0,
                        start.m_123343_() + 0.5, 0.0F, 0.0F);
                npc.m_6853_(false);
                npc.m_20334_(0.0, 0.0, 0.0);
                npc.m_20242_(true);
                // The NPC is lifted and given noPhysics true again, so the journey has to restore
                // grounded physics itself.
                npc.f_19794_ = true;
                float healthBeforeJourneyLanding = npc.m_21223_();
                for (int i = 281; i < 361; ++i) {
                    npc.f_19797_ = i;
                    npc.m_8107_();
                    BlockPos current = npc.m_20183_();
                    // Even with the zombie still targeted, the journey must hold grounded physics
                    // and no void travel on every tick from 281 to 360.
                    helper.m_246336_(npc.m_5448_() == threat
                                    && !npc.isSectVoidTravelActive()
                                    && !npc.f_19794_ && !npc.m_20068_(),
                            "A production journey must own grounded physics even with a combat target; tick="
                                    + i);
                    helper.m_246336_(fixture.level.m_45756_(npc, npc.m_20191_())
                                    && npc.f_19789_ == 0.0F
                                    && npc.m_21223_() >= healthBeforeJourneyLanding,
                            "Journey flight handoff must remain collision-safe and damage-free; tick="
                                    + i + ", pos=" + current);
                    helper.m_246336_(current.m_123341_() > minX && current.m_123341_() < maxX
                                    && current.m_123343_() > minZ && current.m_123343_() < maxZ,
                            "Production journey navigation must not cross the closed wall; tick="
                                    + i + ", pos=" + current);
                }
                helper.m_246336_(npc.m_20096_()
                                && !npc.isNpcSafeLandingActiveForGameTest(),
                        "Production journey safe landing must finish on the cage floor");

                npc.m_21573_().m_26573_();
                // The deadline is forced to have already passed. Without the freeze, the next
                // journey tick could advance or end the journey.
                helper.m_246336_(fixture.data.forceJourneyDeadlineForGameTest(
                                fixture.level, fixture.sect.id, npc.m_20148_()),
                        "The frozen-journey fixture must arm an already-expired production deadline");
                // Phase and deadline are captured before the freeze, to compare after the ticks
                // below.
                String frozenActorPhase = fixture.data.journeyPhaseForGameTest(
                        fixture.sect.id, npc.m_20148_());
                long frozenActorDeadline = fixture.data.journeyDeadlineForGameTest(
                        fixture.sect.id, npc.m_20148_());
                // The actor is stopped for 200 ticks, and the snapshot right after records its
                // frozen position and body flags.
                helper.m_246336_(TimeStasisHandler.stopEntityForGameTest(npc, 200),
                        "The journey actor must enter the production Time Stasis authority");
                Vec3 frozenActorPos = npc.m_20182_();
                boolean frozenActorNoGravity = npc.m_20068_();
                boolean frozenActorNoPhysics = npc.f_19794_;
                boolean frozenActorNoAi = npc.m_21525_();
                // Ground enforcement must return false while the actor is frozen, so it does not
                // rewrite the frozen body.
                helper.m_246336_(!npc.enforceSectJourneyGroundMovement(),
                        "Journey ground enforcement must yield to a frozen body snapshot");
                npc.m_8107_();
                // Both tickNpcJourney and the cross-dimension dispatch must return true. The
                // frozen actor keeps its journey instead of having it reclaimed as expired.
                helper.m_246336_(fixture.data.tickNpcJourney(npc)
                                && SectSavedData.tickNpcJourneyAcrossDimensions(npc),
                        "Both journey dispatch paths must retain ownership while the actor is frozen");
                fixture.data.tickJourneyDataLayerPassForGameTest(fixture.level);
                // After an AI step, two dispatch calls and a data-layer pass, every captured value
                // must be unchanged: stasis, position within 1.0E-9 squared, phase, deadline and
                // the three body flags.
                helper.m_246336_(TimeStasisHandler.isEntityStopped(npc)
                                && npc.m_20182_().m_82557_(frozenActorPos) < 1.0E-9
                                && fixture.data.journeyPhaseForGameTest(
                                        fixture.sect.id, npc.m_20148_()).equals(frozenActorPhase)
                                && fixture.data.journeyDeadlineForGameTest(
                                        fixture.sect.id, npc.m_20148_()) == frozenActorDeadline
                                && npc.m_20068_() == frozenActorNoGravity
                                && npc.f_19794_ == frozenActorNoPhysics
                                && npc.m_21525_() == frozenActorNoAi,
                        "Time Stasis must freeze journey phase, position, and body physics atomically");
                // The actor's stasis is cleared before the recruit scenario, so only the recruit
                // is frozen next.
                TimeStasisHandler.clearEntityRuntime(npc);

                // The recruit sits at relative (3, 8), inside the cage next to the actor.
                WanderingCultivatorEntity recruit = fixture.unaffiliatedNpc(3, 8, "frozen-recruit");
                helper.m_246336_(fixture.data.setJourneyExecutionTargetForGameTest(
                                fixture.sect.id, npc.m_20148_(), recruit.m_20183_(), recruit.m_20148_()),
                        "The production recruitment journey must accept a real loaded candidate");
                npc.m_21573_().m_26573_();
                recruit.m_21573_().m_26573_();
                // Only the recruit is frozen. The actor keeps normal AI and must choose to wait.
                helper.m_246336_(TimeStasisHandler.stopEntityForGameTest(recruit, 200),
                        "The recruited escort must enter the production Time Stasis authority");
                Vec3 actorWaitingPos = npc.m_20182_();
                Vec3 frozenRecruitPos = recruit.m_20182_();
                String frozenRecruitPhase = fixture.data.journeyPhaseForGameTest(
                        fixture.sect.id, npc.m_20148_());
                int frozenRecruitWorkTicks = fixture.data.journeyWorkTicksForGameTest(
                        fixture.sect.id, npc.m_20148_());
                boolean frozenRecruitNoGravity = recruit.m_20068_();
                boolean frozenRecruitNoPhysics = recruit.f_19794_;
                boolean frozenRecruitNoAi = recruit.m_21525_();
                // tickNpcJourney must still return true with a frozen recruit, so the journey is
                // paused rather than abandoned.
                helper.m_246336_(fixture.data.tickNpcJourney(npc),
                        "A frozen recruit must pause, not abandon, the owning journey");
                npc.m_8107_();
                fixture.data.tickJourneyDataLayerPassForGameTest(fixture.level);
                // The check requires both navigations to be finished (m_26571_), both positions
                // unchanged, the phase and the journey work-tick counter unchanged, and the
                // recruit's body flags untouched.
                helper.m_246336_(TimeStasisHandler.isEntityStopped(recruit)
                                && npc.m_20182_().m_82557_(actorWaitingPos) < 1.0E-9
                                && recruit.m_20182_().m_82557_(frozenRecruitPos) < 1.0E-9
                                && fixture.data.journeyPhaseForGameTest(
                                        fixture.sect.id, npc.m_20148_()).equals(frozenRecruitPhase)
                                && fixture.data.journeyWorkTicksForGameTest(
                                        fixture.sect.id, npc.m_20148_()) == frozenRecruitWorkTicks
                                && npc.m_21573_().m_26571_() && recruit.m_21573_().m_26571_()
                                && recruit.m_20068_() == frozenRecruitNoGravity
                                && recruit.f_19794_ == frozenRecruitNoPhysics
                                && recruit.m_21525_() == frozenRecruitNoAi,
                        "A frozen recruit must receive no dialogue progress, navigation, or hidden "
                                + "catch-up, and its actor must wait in the same journey phase");
                TimeStasisHandler.clearEntityRuntime(recruit);

                // The escort pair stands at relative x 12 and 13, outside the cage, so its
                // dialogue can finish without the earlier cage constraints.
                WanderingCultivatorEntity escortActor = fixture.npc(
                        SectRole.ELDER, 12, 8, "escort-actor");
                WanderingCultivatorEntity fullRecruit =
                        fixture.unaffiliatedNpc(13, 8, "escort-recruit");
                helper.m_246336_(fixture.data.beginJourneyForGameTest(
                                        fixture.level, fixture.sect.id, escortActor.m_20148_(),
                                        SectSavedData.JourneyKind.RECRUIT, ItemStack.f_41583_)
                                && fixture.data.setJourneyExecutionTargetForGameTest(
                                fixture.sect.id, escortActor.m_20148_(),
                                fullRecruit.m_20183_(), fullRecruit.m_20148_()),
                        "The escort fixture must enter a real recruitment dialogue");
                // Forty calls to tickNpcJourney with tick counts 400 to 439 are expected to finish
                // the dialogue. The phase check after the loop requires "returning".
                for (int workTick = 0; workTick < 40; ++workTick) {
                    escortActor.f_19797_ = 400 + workTick;
                    helper.m_246336_(fixture.data.tickNpcJourney(escortActor),
                            "The real recruitment dialogue must retain journey ownership; tick="
                                    + workTick);
                }
                helper.m_246336_("returning".equals(fixture.data.journeyPhaseForGameTest(
                                fixture.sect.id, escortActor.m_20148_())),
                        "Forty real dialogue ticks must complete the objective and enter RETURNING");
                // The durable recruit position and dimension are captured once the journey is
                // returning. The final check requires both to be unchanged.
                BlockPos persistedRecruitPos = fixture.data.journeyRecruitLastPosForGameTest(
                        fixture.sect.id, escortActor.m_20148_());
                String persistedRecruitDimension = fixture.data.journeyRecruitDimensionForGameTest(
                        fixture.sect.id, escortActor.m_20148_());
                // The recruit is moved 13 blocks along both x and z from the actor. That is about
                // 18.4 blocks horizontally, past the 18-block distance the message gives for
                // hidden catch-up.
                fullRecruit.m_7678_(escortActor.m_20185_() + 13.0, escortActor.m_20186_(),
                        escortActor.m_20189_() + 13.0,
                        fullRecruit.m_146908_(), fullRecruit.m_146909_());
                fullRecruit.m_6853_(true);
                fullRecruit.m_20256_(Vec3.f_82478_);
                fullRecruit.m_21573_().m_26573_();
                escortActor.m_21573_().m_26573_();
                // The hidden catch-up is armed and the recruit is frozen in the same check. Both
                // calls must return true.
                helper.m_246336_(fixture.data.allowJourneyHiddenEscortCatchupForGameTest(
                                        fixture.sect.id, escortActor.m_20148_())
                                && TimeStasisHandler.stopEntityForGameTest(fullRecruit, 200),
                        "The completed escort must enter the hidden-catch-up Time Stasis fixture");
                Vec3 frozenHiddenRecruitPos = fullRecruit.m_20182_();
                Vec3 waitingEscortActorPos = escortActor.m_20182_();
                boolean hiddenRecruitNoGravity = fullRecruit.m_20068_();
                boolean hiddenRecruitNoPhysics = fullRecruit.f_19794_;
                boolean hiddenRecruitNoAi = fullRecruit.m_21525_();
                // The escort tick must resolve the frozen recruit as the escort entity and still
                // leave every captured value unchanged.
                WanderingCultivatorEntity resolvedEscort =
                        fixture.data.tickJourneyRecruitEscortForGameTest(
                                fixture.level, fixture.sect.id, escortActor.m_20148_(), escortActor);
                helper.m_246336_(resolvedEscort == fullRecruit
                                && TimeStasisHandler.isEntityStopped(fullRecruit)
                                && fullRecruit.m_20182_().m_82557_(frozenHiddenRecruitPos) < 1.0E-9
                                && escortActor.m_20182_().m_82557_(waitingEscortActorPos) < 1.0E-9
                                && fullRecruit.m_21573_().m_26571_()
                                && escortActor.m_21573_().m_26571_()
                                && persistedRecruitPos != null
                                && persistedRecruitPos.equals(
                                        fixture.data.journeyRecruitLastPosForGameTest(
                                                fixture.sect.id, escortActor.m_20148_()))
                                && !persistedRecruitDimension.isBlank()
                                && persistedRecruitDimension.equals(
                                        fixture.data.journeyRecruitDimensionForGameTest(
                                                fixture.sect.id, escortActor.m_20148_()))
                                && fullRecruit.m_20068_() == hiddenRecruitNoGravity
                                && fullRecruit.f_19794_ == hiddenRecruitNoPhysics
                                && fullRecruit.m_21525_() == hiddenRecruitNoAi,
                        "A frozen completed escort must reject navigation and the >18-block hidden "
                                + "catch-up without rewriting its durable recovery point");
                TimeStasisHandler.clearEntityRuntime(fullRecruit);

                // A new member NPC at (3, 9) gets a raw journey marker with purpose "mine" but no
                // journey in saved data. The check right after confirms that state.
                WanderingCultivatorEntity staleMember = fixture.npc(
                        SectRole.OUTER_DISCIPLE, 3, 9, "stale-member-journey");
                // Body Integration realm, QI_FLIGHT, 50 of 90 Qi, gravity flag set and noPhysics
                // false put the NPC in active Qi Flight before the marker is examined.
                staleMember.setRealmForGameTest(Realm.BODY_INTEGRATION);
                staleMember.forceLearnSpellForGameTest(Spell.QI_FLIGHT);
                staleMember.setCombatQiForGameTest(50L, 90L);
                staleMember.m_20242_(true);
                staleMember.f_19794_ = false;
                staleMember.m_21557_(true);
                staleMember.m_6710_(threat);
                staleMember.f_19797_ = 1;
                staleMember.setRawSectJourneyMarkerForGameTest(true, "mine");
                helper.m_246336_(!SectSavedData.hasDurableJourneyOwnerAcrossDimensions(
                                staleMember),
                        "The stale-marker fixture must remain a real member with no durable journey");
                // After one AI step the marker must be cleared, the purpose blank, the gravity
                // flag still set and Qi still exactly 50. Clearing the stale marker must neither
                // ground the NPC nor charge Qi on that step.
                staleMember.m_8107_();
                helper.m_246336_(!staleMember.isOnSectJourney()
                                && staleMember.getSectJourneyPurpose().isBlank()
                                && staleMember.m_20068_() && !staleMember.f_19794_
                                && staleMember.getCurrentQi() == 50L,
                        "A stale member marker must clear before ground takeover so legal "
                                + "mid-hysteresis Qi Flight remains active");
                helper.m_177412_();
            } finally {
                fixture.cleanup();
            }
        });
    }

    /**
     * Three Void Refining or mortal NPCs each try to start Void Escape, and each must be rejected.
     * The reasons are a mortal realm, a forgotten spell, and an active MERIDIAN_FROZEN effect.
     */
    @GameTest(m_177043_ = "sectGNpcVoidEligibilityBatch", templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 100)
    public static void npcVoidEscapeRequiresRealmAndLearnedSpell(GameTestHelper helper) {
        Fixture fixture = fixture(helper, 1188012L, "npc-void-eligibility");
        WanderingCultivatorEntity mortal = fixture.npc(
                SectRole.OUTER_DISCIPLE, 6, 8, "mortal");
        WanderingCultivatorEntity unlearned = fixture.npc(
                SectRole.OUTER_DISCIPLE, 8, 8, "unlearned");
        WanderingCultivatorEntity frozen = fixture.npc(
                SectRole.OUTER_DISCIPLE, 10, 8, "frozen");
        fixture.whenIndexed(() -> {
            try {
                // The spell is learned here on purpose, so the realm is the only barrier for this
                // NPC.
                mortal.setRealmForGameTest(Realm.MORTAL);
                mortal.forceLearnSpellForGameTest(Spell.VOID_ESCAPE);
                mortal.setCombatQiForGameTest(5_000L, 5_000L);
                helper.m_246336_(!mortal.canStartNpcVoidEscape()
                                && !mortal.beginNpcCombatChannel(
                                Spell.VOID_ESCAPE, fixture.attacker),
                        "A mortal must reject Void Escape even if legacy data left the spell learned");

                unlearned.setRealmForGameTest(Realm.VOID_REFINING);
                // This NPC meets the realm requirement but has VOID_ESCAPE forgotten. The missing
                // spell is its only barrier.
                unlearned.forgetSpellForGameTest(Spell.VOID_ESCAPE);
                unlearned.setCombatQiForGameTest(5_000L, 5_000L);
                helper.m_246336_(!unlearned.canStartNpcVoidEscape()
                                && !unlearned.beginNpcCombatChannel(
                                Spell.VOID_ESCAPE, fixture.attacker),
                        "A Void Refining NPC that does not know Void Escape must reject its channel");

                // frozen never has VOID_ESCAPE forgotten, matching the Void Refining NPC that
                // succeeds in the lifecycle test. The 200-tick MERIDIAN_FROZEN effect is therefore
                // the only difference from that passing setup.
                frozen.setRealmForGameTest(Realm.VOID_REFINING);
                frozen.setCombatQiForGameTest(5_000L, 5_000L);
                frozen.m_7292_(new MobEffectInstance(ModEffects.MERIDIAN_FROZEN.get(), 200));
                helper.m_246336_(!frozen.canStartNpcVoidEscape()
                                && !frozen.beginNpcCombatChannel(
                                Spell.VOID_ESCAPE, fixture.attacker),
                        "Meridian Frozen must block the NPC channel exactly as it blocks the player");
                helper.m_177412_();
            } finally {
                fixture.cleanup();
            }
        });
    }

    /**
     * Walks an NPC through the Void Escape channel and phase. It covers charge costs and
     * cancellation, the exact 100th-tick activation, passing through a solid wall and per-tick
     * upkeep. It also covers stability loss from hits, the fire overlay while hidden, the exit on
     * zero stability, and a tribulation hit that forces the NPC back into its true body.
     */
    @GameTest(m_177043_ = "sectGNpcVoidLifecycleBatch", templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 140)
    public static void npcVoidEscapeUsesExactChargeUpkeepAndRestoresState(GameTestHelper helper) {
        Fixture fixture = fixture(helper, 1188013L, "npc-void-lifecycle");
        WanderingCultivatorEntity npc = fixture.npc(
                SectRole.OUTER_DISCIPLE, 8, 8, "qualified");
        Zombie npcMount = fixture.zombie(8, 8, "void-phase-mount");
        Zombie npcThreat = fixture.zombie(12, 8, "void-phase-threat");
        // Wall positions and their previous states are recorded in parallel lists, so the same
        // index restores the same block, both on the success path and in finally.
        List<BlockPos> phaseWall = new ArrayList<>();
        List<BlockState> phaseWallPreviousStates = new ArrayList<>();
        fixture.whenIndexed(() -> {
            try {
                npc.setRealmForGameTest(Realm.VOID_REFINING);
                // With 0 Qi the channel may still begin, but its first tick must fail and leave Qi
                // at 0. Starting is not gated on Qi; the first charge tick is.
                npc.setCombatQiForGameTest(0L, 5_000L);
                helper.m_246336_(npc.canStartNpcVoidEscape()
                                && npc.beginNpcCombatChannel(Spell.VOID_ESCAPE, npcThreat),
                        "Zero Qi must still admit the same Void Escape channel as the player");
                helper.m_246336_(!npc.combatChannelForGameTest().tick(npc)
                                && !npc.isNpcCombatChanneling() && npc.getCurrentQi() == 0L,
                        "The first unaffordable raw-10-Qi charge tick must cancel without refund");

                // With exactly 10 Qi the first tick must succeed and leave 0, and the next tick
                // must cancel. The first charge tick needs those 10 Qi.
                npc.setCombatQiForGameTest(10L, 5_000L);
                helper.m_246336_(npc.canStartNpcVoidEscape()
                                && npc.beginNpcCombatChannel(Spell.VOID_ESCAPE, npcThreat),
                        "Ten Qi must be enough to begin the same first charge tick as the player");
                helper.m_246336_(npc.combatChannelForGameTest().tick(npc)
                                && npc.getCurrentQi() == 0L && npc.isNpcCombatChanneling(),
                        "The first Void Escape charge tick must consume exactly ten Qi");
                helper.m_246336_(!npc.combatChannelForGameTest().tick(npc)
                                && !npc.isNpcCombatChanneling() && npc.getCurrentQi() == 0L,
                        "The next unaffordable charge tick must cancel without refund");

                npc.setCombatQiForGameTest(5_000L, 5_000L);
                helper.m_246336_(npc.canStartNpcVoidEscape()
                                && npc.beginNpcCombatChannel(Spell.VOID_ESCAPE, npcThreat),
                        "A qualified NPC must begin the production Void Escape channel");
                // The NPC takes a 1.0 hit from a damage source it builds itself. The channel must
                // stay active after it.
                helper.m_246336_(npc.m_6469_(npc.m_269291_().m_269264_(), 1.0F)
                                && npc.isNpcCombatChanneling(),
                        "Taking ordinary damage must not cancel the player's or NPC's Void Escape charge");
                // Qi is captured after the hit, so the charge-tick arithmetic below starts from
                // this value.
                long channelQiAfterDamage = npc.getCurrentQi();
                // 99 ticks must lower getCurrentQi by exactly 99 while stability stays 0 and the
                // NPC stays visible and collidable. Activation must not happen early.
                for (int tick = 0; tick < 99; ++tick) {
                    npc.combatChannelForGameTest().tick(npc);
                }
                helper.m_246336_(npc.isNpcCombatChanneling() && npc.getNpcVoidEscapeStability() == 0
                                && !npc.m_20145_() && !npc.f_19794_
                                && npc.getCurrentQi() == channelQiAfterDamage - 99L,
                        "Void Escape must remain physical and visible through exactly 99 charge ticks");

                // m_7998_(npcMount, true) must succeed just before the 100th tick, so the check
                // can show activation removes the mount.
                helper.m_246336_(npc.m_7998_(npcMount, true) && npc.m_20159_(),
                        "The NPC fixture must be mounted immediately before phase admission");
                npc.combatChannelForGameTest().tick(npc);
                // The 100th tick must end the channel and set stability to 10. It must also turn
                // on the invisible flag and noPhysics, dismount the NPC, and bring the total to
                // 100 below the captured Qi.
                helper.m_246336_(!npc.isNpcCombatChanneling() && npc.getNpcVoidEscapeStability() == 10
                                && npc.m_20145_() && npc.f_19794_ && !npc.m_20159_()
                                && npc.getCurrentQi() == channelQiAfterDamage - 100L,
                        "Only the 100th raw-10-Qi tick may activate stability-10 invisible noPhysics travel");
                // Start position and Qi are saved, so the wall traversal can be undone before the
                // upkeep checks.
                Vec3 phaseStart = npc.m_20182_();
                long qiBeforeWallTraversal = npc.getCurrentQi();
                BlockPos wallBase = npc.m_20183_().m_122024_();
                // A 3-high, 3-wide block wall (dy 0..2, dz -1..1) is built at wallBase. Each
                // previous state is recorded before it is overwritten.
                for (int dy = 0; dy <= 2; ++dy) {
                    for (int dz = -1; dz <= 1; ++dz) {
                        BlockPos wallPos = wallBase.m_7918_(0, dy, dz);
                        phaseWall.add(wallPos);
                        phaseWallPreviousStates.add(fixture.level.m_8055_(wallPos));
                        fixture.level.m_46597_(wallPos, Blocks.f_50069_.m_49966_());
                    }
                }
                double previousPhaseX = npc.m_20185_();
                // Each of the 9 travel ticks first forces noPhysics false and m_21557_(false),
                // then calls m_7023_ with a zero vector. m_21557_(true) is restored in finally
                // even if the move throws. The check requires noPhysics to be set again and x to
                // have dropped by more than 0.3.
                for (int tick = 0; tick < 9; ++tick) {
                    npc.f_19797_ = 20 + tick;
                    npc.f_19794_ = false;
                    npc.m_21557_(false);
                    try {
                        npc.m_7023_(Vec3.f_82478_);
                    } finally {
                        npc.m_21557_(true);
                    }
                    helper.m_246336_(npc.m_20185_() < previousPhaseX - 0.3 && npc.f_19794_,
                            "Every active Void Escape travel tick must reclaim phase before moving (tick="
                                    + tick + ", previousX=" + previousPhaseX + ", x=" + npc.m_20185_()
                                    + ", delta=" + npc.m_20184_() + ")");
                    // previousPhaseX advances every tick, so each tick must make its own westward
                    // progress.
                    previousPhaseX = npc.m_20185_();
                    npc.m_8107_();
                }
                // Ending more than 0.2 blocks west of the wall's x coordinate means the body has
                // fully cleared the wall, not just entered it.
                helper.m_246336_(npc.m_20185_() < wallBase.m_123341_() - 0.2
                                && npc.f_19794_ && npc.m_20145_(),
                        "Active Void Escape must carry the NPC's true body completely through a solid wall (x="
                                + npc.m_20185_() + ", wall=" + wallBase.m_123341_()
                                + ", delta=" + npc.m_20184_() + ", noPhysics=" + npc.f_19794_
                                + ", invisible=" + npc.m_20145_() + ")");
                // The wall is restored and both lists are cleared here, so the finally block does
                // not restore the same blocks a second time.
                for (int index = 0; index < phaseWall.size(); ++index) {
                    fixture.level.m_46597_(phaseWall.get(index), phaseWallPreviousStates.get(index));
                }
                phaseWall.clear();
                phaseWallPreviousStates.clear();
                // Qi and position are reset to their pre-wall values, so later upkeep arithmetic
                // does not include the traversal cost.
                npc.setCombatQiForGameTest(qiBeforeWallTraversal, npc.getMaxQi());
                npc.m_7678_(phaseStart.f_82479_, phaseStart.f_82480_, phaseStart.f_82481_,
                        npc.m_146908_(), npc.m_146909_());

                npc.m_20254_(20);
                // The checks pair m_6060_ true with m_6051_ false for the phased NPC.
                helper.m_246336_(npc.m_6060_() && !npc.m_6051_(),
                        "Dispatcher fire overlay must not reveal an active invisible Void Escape NPC");
                // m_20095_ is called and the tick count is reset to 1 before a 40-tick
                // MERIDIAN_FROZEN effect is applied. The effect blocks starting a channel, but it
                // must not end an active phase.
                npc.m_20095_();
                npc.f_19797_ = 1;
                npc.m_7292_(new MobEffectInstance(ModEffects.MERIDIAN_FROZEN.get(), 40));
                npc.m_8107_();
                // After one AI step, stability stays 10 and Qi is exactly one below the 100-tick
                // total.
                helper.m_246336_(npc.getNpcVoidEscapeStability() == 10
                                && npc.m_20145_() && npc.f_19794_
                                && npc.getCurrentQi() == channelQiAfterDamage - 100L - 1L,
                        "Active Void Escape must ignore later charge restraints and pay exactly five raw Qi");
                npc.m_21195_(ModEffects.MERIDIAN_FROZEN.get());

                // Each of the 160 upkeep ticks puts the NPC back at the anchor with zero velocity.
                // Qi therefore falls only by upkeep: exactly 160 over 160 steps.
                BlockPos activeAnchor = npc.m_20183_();
                long qiBeforeExtendedUpkeep = npc.getCurrentQi();
                for (int tick = 0; tick < 160; ++tick) {
                    npc.m_7678_(activeAnchor.m_123341_() + 0.5, activeAnchor.m_123342_(),
                            activeAnchor.m_123343_() + 0.5, npc.m_146908_(), npc.m_146909_());
                    npc.m_20334_(0.0, 0.0, 0.0);
                    npc.m_8107_();
                }
                helper.m_246336_(npc.getNpcVoidEscapeStability() == 10
                                && npc.m_20145_() && npc.f_19794_
                                && npc.getCurrentQi() == qiBeforeExtendedUpkeep - 160L,
                        "Void Escape must remain active beyond 160 ticks and pay exactly five Qi per tick");

                npc.m_20254_(20);
                helper.m_246336_(!npc.m_6051_(),
                        "A burning phased NPC must keep the dispatcher fire overlay hidden");
                // The three environmental damage sources must leave stability at 10, so only
                // sources treated as attacks drain it.
                npc.m_6469_(npc.m_269291_().m_269318_(), 1.0F);
                npc.m_6469_(npc.m_269291_().m_269233_(), 1.0F);
                npc.m_6469_(npc.m_269291_().m_268989_(), 1.0F);
                helper.m_246336_(npc.getNpcVoidEscapeStability() == 10,
                        "Environmental contact damage must not drain phase stability; stability="
                                + npc.getNpcVoidEscapeStability());
                // The ownerless m_269425_ source must remove exactly one charge, from 10 to 9.
                npc.m_6469_(npc.m_269291_().m_269425_(), 1.0F);
                helper.m_246336_(npc.getNpcVoidEscapeStability() == 9,
                        "An ownerless spell source must still cost exactly one stability charge; stability="
                                + npc.getNpcVoidEscapeStability());
                // The loop runs for hit values 1 to 9, so nine attacker hits drain the remaining 9
                // charges to exactly 0.
                for (int hit = 1; hit < 10; ++hit) {
                    npc.m_6469_(npc.m_269291_().m_269075_(fixture.attacker), 1.0F);
                }
                // At zero stability, before the next server step, the NPC must still render as
                // phased and keep the fire overlay hidden.
                helper.m_246336_(npc.getNpcVoidEscapeStability() == 0
                                && npc.isNpcVoidEscapeActiveForRendering() && !npc.m_6051_(),
                        "A stability-zero phase awaiting its server exit tick must still hide body/fire");
                // The exit step must charge one more unit, clear the invisible flag and noPhysics,
                // and reveal the overlay because the NPC is still burning.
                long qiBeforeStabilityExit = npc.getCurrentQi();
                npc.f_19797_ = 1;
                npc.m_8107_();
                helper.m_246336_(npc.getNpcVoidEscapeStability() == 0
                                && !npc.m_20145_() && !npc.f_19794_
                                && npc.getCurrentQi() == qiBeforeStabilityExit - 1L
                                && !npc.isNpcVoidEscapeActiveForRendering() && npc.m_6051_(),
                        "Stability exit must pay the final five-Qi tick, restore collision, and reveal the "
                                + "still-burning true body's dispatcher fire overlay");

                // completeNpcVoidEscapeCharge brings the NPC back into an active phase without
                // repeating the 100-tick charge.
                helper.m_246336_(npc.completeNpcVoidEscapeCharge(fixture.attacker),
                        "The tribulation parity fixture must re-enter a valid active phase");
                npc.setCombatQiForGameTest(0L, 5_000L);
                // The null check throws after the failing check, so the code below never
                // dereferences a null bolt.
                LightningBolt tribulationBolt = EntityType.f_20465_.m_20615_(fixture.level);
                helper.m_246336_(tribulationBolt != null,
                        "The Void Escape parity fixture must create a tribulation bolt");
                if (tribulationBolt == null) {
                    throw new IllegalStateException("Missing lightning entity type");
                }
                // The bolt's persistent data gets "teldavo_cultivation.tribulation_lightning" set
                // to true. This is the only thing that distinguishes it from an ordinary lightning
                // bolt.
                tribulationBolt.getPersistentData().m_128379_(
                        "teldavo_cultivation.tribulation_lightning", true);
                // The damage source resolves DamageTypes.f_268450_ from the level's damage-type
                // registry and carries the bolt as its entity.
                DamageSource tribulation = new DamageSource(
                        fixture.level.m_9598_().m_175515_(Registries.f_268580_).m_246971_(
                                DamageTypes.f_268450_), tribulationBolt);
                float healthBeforeTribulation = npc.m_21223_();
                // The hit must be accepted, reduce health, and leave stability 0 with a visible,
                // collidable body. The phase has to be dropped so the damage can reach the true
                // body.
                boolean tribulationAccepted = npc.m_6469_(tribulation, 4.0F);
                helper.m_246336_(tribulationAccepted,
                        "Tribulation true-body hit must be accepted; health=" + npc.m_21223_()
                                + ", before=" + healthBeforeTribulation
                                + ", invulnerableTime=" + npc.f_19802_);
                helper.m_246336_(npc.m_21223_() < healthBeforeTribulation,
                        "Accepted tribulation must reduce true-body health; health="
                                + npc.m_21223_() + ", before=" + healthBeforeTribulation);
                helper.m_246336_(npc.getNpcVoidEscapeStability() == 0,
                        "Tribulation must clear NPC Void Escape stability before damage; stability="
                                + npc.getNpcVoidEscapeStability());
                helper.m_246336_(!npc.m_20145_() && !npc.f_19794_,
                        "Tribulation must restore a visible collidable true body; invisible="
                                + npc.m_20145_() + ", noPhysics=" + npc.f_19794_);
                helper.m_177412_();
            } finally {
                // Blocks are restored only if the success path did not already restore them,
                // because that path clears both lists.
                for (int index = 0; index < phaseWall.size(); ++index) {
                    fixture.level.m_46597_(phaseWall.get(index), phaseWallPreviousStates.get(index));
                }
                fixture.cleanup();
            }
        });
    }

    /**
     * Builds legacy NPC save data carrying a void-travel target 512 blocks away, then loads it
     * into a new NPC inside a fully sealed stone volume. Repair must wait until the NPC is added
     * to the level and then hold a stationary phase sentinel. Once a safe cell is opened nearby,
     * it must exit there, never at the remote target.
     */
    @GameTest(m_177043_ = "sectGNpcVoidLegacyLoadBatch", templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 100)
    public static void legacyNpcVoidTravelLoadClearsWithoutRemoteLanding(GameTestHelper helper) {
        Fixture fixture = fixture(helper, 1188014L, "npc-void-legacy");
        WanderingCultivatorEntity source = fixture.npc(
                SectRole.OUTER_DISCIPLE, 10, 8, "source");
        List<BlockPos> sealedPositions = new ArrayList<>();
        List<BlockState> sealedPreviousStates = new ArrayList<>();
        fixture.whenIndexed(() -> {
            try {
                // Both flight spells are forgotten and the gravity and noPhysics flags cleared, so
                // the saved NPC counts as non-flying. The later check requires an exit onto solid
                // support.
                source.forgetSpellForGameTest(Spell.QI_FLIGHT);
                source.forgetSpellForGameTest(Spell.SWORD_FLIGHT);
                source.m_20242_(false);
                source.f_19794_ = false;
                // legacy is filled from the source through m_7380_. The two legacy travel keys are
                // then added by hand.
                CompoundTag legacy = new CompoundTag();
                source.m_7380_(legacy);
                BlockPos remoteTarget = source.m_20183_().m_7918_(512, 0, 0);
                // The remote target is stored through m_121878_ together with 100 travel ticks.
                legacy.m_128356_("SectVoidTravelTarget", remoteTarget.m_121878_());
                legacy.m_128405_("SectVoidTravelTicks", 100);
                BlockPos embedded = source.m_20183_();
                // Fills a 9 x 13 x 9 volume around the embedded position (dx and dz from -4 to 4,
                // dy from -4 to 8) with Blocks.f_50069_. Positions below level.m_141937_() are
                // skipped. Each position is stored through m_7949_ together with its previous
                // state, for restoring.
                for (int dx = -4; dx <= 4; ++dx) {
                    for (int dz = -4; dz <= 4; ++dz) {
                        for (int dy = -4; dy <= 8; ++dy) {
                            BlockPos solid = embedded.m_7918_(dx, dy, dz);
                            if (solid.m_123342_() >= fixture.level.m_141937_()) {
                                sealedPositions.add(solid.m_7949_());
                                sealedPreviousStates.add(fixture.level.m_8055_(solid));
                                fixture.level.m_7731_(
                                        solid, Blocks.f_50069_.m_49966_(), 2);
                            }
                        }
                    }
                }
                // A 33 x 33 layer at m_151558_() - 1 is filled with Blocks.f_50375_ wherever
                // m_46805_ holds. Each position is recorded for restoring like the volume above.
                int capY = fixture.level.m_151558_() - 1;
                for (int dx = -16; dx <= 16; ++dx) {
                    for (int dz = -16; dz <= 16; ++dz) {
                        BlockPos cap = new BlockPos(embedded.m_123341_() + dx, capY,
                                embedded.m_123343_() + dz);
                        if (fixture.level.m_46805_(cap)) {
                            sealedPositions.add(cap.m_7949_());
                            sealedPreviousStates.add(fixture.level.m_8055_(cap));
                            fixture.level.m_7731_(cap,
                                    Blocks.f_50375_.m_49966_(), 2);
                        }
                    }
                }

                // The source NPC is removed from the roster and discarded, so only the newly
                // loaded NPC carries the legacy data.
                fixture.data.removeNpcMember(source);
                source.m_146870_();

                WanderingCultivatorEntity loaded = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(fixture.level);
                helper.m_246336_(loaded != null,
                        "Legacy load fixture must create an unadmitted NPC");
                if (loaded == null) {
                    throw new IllegalStateException("Missing wandering cultivator type");
                }
                // The loaded NPC's UUID comes from the sect id plus ":loaded". No salt passed to
                // npc() produces that UUID here, so it cannot collide with a roster NPC.
                loaded.m_20084_(UUID.nameUUIDFromBytes(("sect-g:npc:"
                        + fixture.sect.id + ":loaded").getBytes(StandardCharsets.UTF_8)));
                // The NPC is placed at the centre of the embedded block, which is inside the
                // sealed volume.
                loaded.m_7678_(embedded.m_123341_() + 0.5, embedded.m_123342_(),
                        embedded.m_123343_() + 0.5, 0.0F, 0.0F);
                loaded.m_21557_(true);
                loaded.m_21530_();
                loaded.m_7378_(legacy);
                // Right after m_7378_ reads the tag, noPhysics must still be false and stability
                // 0. Reading the data alone must not apply the repair.
                helper.m_246336_(!loaded.f_19794_
                                && loaded.getNpcVoidEscapeStability() == 0,
                        "Pure NBT read must defer world collision repair until server admission");
                // Marking the entity before adding it lets purgeFixture find it even if the add
                // fails.
                GameTestEntityIsolationHooks.markFixture(helper, loaded, FIXTURE_TAG);
                helper.m_246336_(fixture.level.m_7967_(loaded),
                        "Legacy loaded NPC must enter the level and trigger deferred repair");
                // The NPC is added to npcs by hand because it did not come from Fixture.npc, so
                // cleanup still removes it.
                fixture.npcs.add(loaded);
                fixture.data.registerNpcMember(loaded,
                        fixture.sect.id, SectRole.OUTER_DISCIPLE,
                        embedded, null, null, null);
                helper.m_246336_(!loaded.isSectVoidTravelActive()
                                && loaded.sectVoidTravelTicksForGameTest() == 0,
                        "Legacy travel flags must clear; active="
                                + loaded.isSectVoidTravelActive()
                                + ", ticks=" + loaded.sectVoidTravelTicksForGameTest());
                // With no open cell in the scan, the repair must hold stability at 1, keep the NPC
                // invisible and phased, and keep its squared velocity below 1.0E-8.
                helper.m_246336_(loaded.getNpcVoidEscapeStability() == 1
                                && loaded.m_20145_() && loaded.f_19794_
                                && loaded.m_20184_().m_82556_() < 1.0E-8,
                        "Without a loaded safe cell, legacy repair must keep the stationary phase sentinel; stability="
                                + loaded.getNpcVoidEscapeStability() + ", invisible="
                                + loaded.m_20145_() + ", noPhysics=" + loaded.f_19794_
                                + ", velocity=" + loaded.m_20184_());

                // safeFeet is 3 blocks east. Clearing it and the block above gives a two-high gap,
                // and the block below stays solid from the sealed volume (dy -1 lies within
                // -4..8). It is the only open cell the scan can find.
                BlockPos safeFeet = embedded.m_7918_(3, 0, 0);
                fixture.level.m_46597_(safeFeet, Blocks.f_50016_.m_49966_());
                fixture.level.m_46597_(safeFeet.m_7494_(), Blocks.f_50016_.m_49966_());
                loaded.m_8107_();
                BlockPos exit = loaded.m_20183_();
                helper.m_246336_(exit.equals(safeFeet),
                        "The retry sentinel must use the unique opened local exit; expected="
                                + safeFeet + ", actual=" + exit);
                helper.m_246336_(loaded.getNpcVoidEscapeStability() == 0
                                && !loaded.m_20145_() && !loaded.f_19794_,
                        "Opening a safe cell must clear the phase sentinel and restore the true body; stability="
                                + loaded.getNpcVoidEscapeStability() + ", invisible="
                                + loaded.m_20145_() + ", noPhysics=" + loaded.f_19794_);
                helper.m_246336_(fixture.level.m_45756_(loaded, loaded.m_20191_()),
                        "Legacy repair exit must have collision clearance; exit=" + exit);
                helper.m_246336_(fixture.level.m_8055_(exit.m_7495_())
                                .m_60783_(fixture.level, exit.m_7495_(), Direction.UP),
                        "A non-flying legacy NPC must exit onto sturdy support; exit=" + exit);
                // The Chebyshev radius is the larger of the x and z offsets. For safeFeet that is
                // 3, within the limit of 4.
                int horizontalRadius = Math.max(
                        Math.abs(exit.m_123341_() - embedded.m_123341_()),
                        Math.abs(exit.m_123343_() - embedded.m_123343_()));
                helper.m_246336_(horizontalRadius <= 4,
                        "Legacy retry must remain inside the bounded local scan; embedded="
                                + embedded + ", exit=" + exit + ", radius=" + horizontalRadius);
                // The value compared with 10_000 is measured against the centre of the remote
                // target, 512 blocks east. An exit 3 blocks from the embedded position clears that
                // bound easily.
                helper.m_246336_(loaded.m_20275_(
                                remoteTarget.m_123341_() + 0.5,
                                remoteTarget.m_123342_(),
                                remoteTarget.m_123343_() + 0.5) > 10_000.0,
                        "Legacy repair must never land at the remote target; exit="
                                + exit + ", remoteTarget=" + remoteTarget);
                helper.m_177412_();
            } finally {
                // Blocks are restored in reverse order, so a position recorded twice ends with its
                // earliest previous state.
                for (int index = sealedPositions.size() - 1; index >= 0; --index) {
                    fixture.level.m_7731_(sealedPositions.get(index),
                            sealedPreviousStates.get(index), 2);
                }
                fixture.cleanup();
            }
        });
    }

    /**
     * Drives the fake player through several Void Escape scenarios. It checks mounting and
     * dismounting, passing through a wall, a Time Stasis freeze that must pause upkeep, manual
     * exit and breakthrough, the world-floor guard, and entering and exiting in spectator mode.
     */
    @GameTest(m_177043_ = "sectGVoidBottomBatch", templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 100)
    public static void worldBottomForcesSafePlayerExit(GameTestHelper helper) {
        Fixture fixture = fixture(helper, 1188010L, "bottom");
        List<BlockPos> phaseWall = new ArrayList<>();
        List<BlockState> phaseWallPreviousStates = new ArrayList<>();
        fixture.whenIndexed(() -> {
            try {
                CultivationData cultivation = CultivationCapability
                        .get(fixture.attacker).orElse(null);
                helper.m_246336_(cultivation != null,
                        "The fake player must expose cultivation capability");
                // noPhysics is captured before any phase is entered. The world-floor check later
                // requires exactly this value to be restored.
                boolean previousNoPhysics = fixture.attacker.f_19794_;

                // The zombie is moved onto the player's position before m_7998_ is called on the
                // player with it, so entering can be checked for dismounting.
                Zombie playerMount = fixture.zombie(12, 8, "player-void-phase-mount");
                playerMount.m_7678_(fixture.attacker.m_20185_(), fixture.attacker.m_20186_(),
                        fixture.attacker.m_20189_(), 0.0F, 0.0F);
                helper.m_246336_(fixture.attacker.m_7998_(playerMount, true)
                                && fixture.attacker.m_20159_(),
                        "The player fixture must be mounted before Void Escape admission");
                VoidEscapeHandler.enter(fixture.attacker, cultivation);
                helper.m_246336_(cultivation.isVoidEscapeActive()
                                && !fixture.attacker.m_20159_(),
                        "Void Escape must detach the body from its vehicle before phasing");
                double phaseStartX = fixture.attacker.m_20185_();
                // A 2 x 2 block wall starts next to the player. The later check expects the player
                // to have moved toward larger x through it.
                BlockPos wallBase = fixture.attacker.m_20183_().m_122029_();
                for (int dx = 0; dx <= 1; ++dx) {
                    for (int dy = 0; dy <= 1; ++dy) {
                        BlockPos wallPos = wallBase.m_7918_(dx, dy, 0);
                        phaseWall.add(wallPos);
                        phaseWallPreviousStates.add(fixture.level.m_8055_(wallPos));
                        fixture.level.m_46597_(wallPos, Blocks.f_50069_.m_49966_());
                    }
                }
                // noPhysics is forced false before the START tick, so the check proves the tick
                // handler sets phase again.
                fixture.attacker.f_19794_ = false;
                VoidEscapeHandler.onPlayerTick(new TickEvent.PlayerTickEvent(
                        TickEvent.Phase.START, fixture.attacker));
                // The player is moved by 3 blocks in x with MoverType.SELF. Ending more than 2.5
                // blocks further with every wall block still intact shows the body passed through
                // without breaking the blocks.
                fixture.attacker.m_6478_(MoverType.SELF, new Vec3(3.0, 0.0, 0.0));
                helper.m_246336_(fixture.attacker.m_20185_() > phaseStartX + 2.5
                                && fixture.attacker.f_19794_
                                && phaseWall.stream().allMatch(
                                pos -> fixture.level.m_8055_(pos).m_60713_(Blocks.f_50069_)),
                        "Player Void Escape must move the physical body through intact solid blocks");
                // The wall is restored and the lists are cleared, so the finally block does
                // nothing unless this step was skipped.
                for (int index = 0; index < phaseWall.size(); ++index) {
                    fixture.level.m_46597_(phaseWall.get(index), phaseWallPreviousStates.get(index));
                }
                phaseWall.clear();
                phaseWallPreviousStates.clear();

                long frozenQi = cultivation.getCurrentQi();
                Vec3 frozenPosition = fixture.attacker.m_20182_();
                // The player is stopped for 20 ticks. The END tick that follows must leave Qi,
                // position and phase untouched.
                helper.m_246336_(TimeStasisHandler.stopEntityForGameTest(fixture.attacker, 20),
                        "The active Void Escape fixture must enter Time Stasis");
                VoidEscapeHandler.onPlayerTick(new TickEvent.PlayerTickEvent(
                        TickEvent.Phase.END, fixture.attacker));
                helper.m_246336_(cultivation.isVoidEscapeActive()
                                && cultivation.getCurrentQi() == frozenQi
                                && fixture.attacker.m_20182_()
                                .m_82557_(frozenPosition) < 1.0E-8
                                && fixture.attacker.f_19794_,
                        "Time Stasis must pause Void Escape upkeep and exits without dropping phase");
                // tryManualExitIfActive must return true, meaning the request was consumed, while
                // Void Escape stays active and nothing else changes.
                helper.m_246336_(VoidEscapeHandler.tryManualExitIfActive(fixture.attacker)
                                && cultivation.isVoidEscapeActive()
                                && cultivation.getCurrentQi() == frozenQi
                                && fixture.attacker.m_20182_()
                                .m_82557_(frozenPosition) < 1.0E-8
                                && fixture.attacker.f_19794_,
                        "A frozen cast-key packet must be consumed without manually exiting Void Escape");

                // Mortal EARLY with progress set to its maximum makes canBreakthrough true. A
                // rejected breakthrough can then only be due to the stasis.
                cultivation.setRealm(Realm.MORTAL);
                cultivation.setSubStage(SubStage.EARLY);
                cultivation.setCultivationProgress(cultivation.getMaxCultivation());
                helper.m_246336_(cultivation.canBreakthrough(),
                        "The frozen breakthrough fixture must otherwise be server-authorized");
                RequestBreakthroughPacket.handleServerForGameTest(
                        fixture.attacker, new RequestBreakthroughPacket());
                // Realm, sub-stage and eligibility must all be unchanged. Void Escape must stay
                // active with position and phase frozen.
                helper.m_246336_(cultivation.getRealm() == Realm.MORTAL
                                && cultivation.getSubStage() == SubStage.EARLY
                                && cultivation.canBreakthrough()
                                && cultivation.isVoidEscapeActive()
                                && fixture.attacker.m_20182_()
                                .m_82557_(frozenPosition) < 1.0E-8
                                && fixture.attacker.f_19794_,
                        "Time Stasis must reject breakthrough before it can anchor an active Void Escape");
                // Stasis is cleared before the world-floor scenario, so the guard is not blocked
                // by the freeze.
                TimeStasisHandler.clearEntityRuntime(fixture.attacker);

                // The player is placed 4 blocks below level.m_141937_(), and the next check
                // confirms it really is below the floor.
                fixture.attacker.m_6034_(fixture.attacker.m_20185_(),
                        fixture.level.m_141937_() - 4.0, fixture.attacker.m_20189_());
                helper.m_246336_(fixture.attacker.m_20186_() < fixture.level.m_141937_() + 1.0,
                        "The fixture must really cross below the server world floor");
                // The guard must report that it acted, end Void Escape, put the player at least 1
                // block above the floor, and restore the noPhysics value captured at the start.
                helper.m_246336_(VoidEscapeHandler.enforceWorldBottomForGameTest(
                                fixture.attacker, cultivation),
                        "The server world-floor guard must trigger while Void Escape is active");
                helper.m_246336_(!cultivation.isVoidEscapeActive(),
                        "The world-floor guard must clear the authoritative Void Escape state");
                helper.m_246336_(fixture.attacker.m_20186_() >= fixture.level.m_141937_() + 1.0,
                        "The world-floor guard must relocate the player above the build floor");
                helper.m_246336_(fixture.attacker.f_19794_ == previousNoPhysics,
                        "The world-floor guard must restore the collision mode captured on entry");

                // Spectator mode with the gravity flag false is the state before casting. Exiting
                // must restore that gravity value while m_5833_ and noPhysics both stay true.
                fixture.attacker.m_143403_(GameType.SPECTATOR);
                fixture.attacker.m_20242_(false);
                VoidEscapeHandler.enter(fixture.attacker, cultivation);
                helper.m_246336_(cultivation.isVoidEscapeActive()
                                && fixture.attacker.m_20068_(),
                        "Spectator Void Escape must still apply its true-body phase snapshot");
                VoidEscapeHandler.exit(fixture.attacker, cultivation,
                        VoidEscapeHandler.ExitReason.MANUAL);
                helper.m_246336_(fixture.attacker.m_5833_()
                                && fixture.attacker.f_19794_
                                && !fixture.attacker.m_20068_(),
                        "Spectator exit must retain spectator collision but restore pre-cast gravity");
                helper.m_177412_();
            } finally {
                // The wall is restored if a failure happened between building it and the
                // success-path restore.
                for (int index = 0; index < phaseWall.size(); ++index) {
                    fixture.level.m_46597_(phaseWall.get(index), phaseWallPreviousStates.get(index));
                }
                fixture.cleanup();
            }
        });
    }

    /**
     * With a tribulation started, entering Void Escape must be refused before any movement state
     * changes, so noPhysics stays false.
     */
    @GameTest(m_177043_ = "sectGVoidTrialBatch", templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 100)
    public static void tribulationStillBlocksVoidEscape(GameTestHelper helper) {
        Fixture fixture = fixture(helper, 1188011L, "trial");
        fixture.whenIndexed(() -> {
            try {
                CultivationData cultivation = CultivationCapability.get(fixture.attacker).orElse(null);
                helper.m_246336_(cultivation != null,
                        "The fake player must expose cultivation capability");
                cultivation.startTribulation(1);
                VoidEscapeHandler.enter(fixture.attacker, cultivation);
                helper.m_246336_(!cultivation.isVoidEscapeActive() && !fixture.attacker.f_19794_,
                        "Tribulation must continue to reject Void Escape before movement state is applied");
                helper.m_177412_();
            } finally {
                fixture.cleanup();
            }
        });
    }

    /**
     * Counts only NPCs created through Fixture, including unaffiliated ones, that are flagged as
     * emergency support for the given attacker. An NPC created any other way would not be counted.
     */
    private static int emergencySupportCount(Fixture fixture, UUID attackerId) {
        int count = 0;
        for (WanderingCultivatorEntity npc : fixture.npcs) {
            if (npc.isSectEmergencySupportForGameTest(attackerId)) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Finds the sect compound whose "id" string equals sectId by a linear scan of the saved
     * "sects" list. Throwing on a miss means callers never edit a null tag.
     */
    private static CompoundTag requireSectTag(CompoundTag saved, String sectId) {
        ListTag sects = saved.m_128437_("sects", 10);
        for (int i = 0; i < sects.size(); ++i) {
            CompoundTag sect = sects.m_128728_(i);
            if (sectId.equals(sect.m_128461_("id"))) {
                return sect;
            }
        }
        throw new IllegalStateException("Missing saved sect " + sectId);
    }

    /**
     * Purges earlier fixture entities and then creates a fresh generated sect centred on relative
     * (8, 3, 8) with the given seed and the values true and 48. It then creates the fake attacker
     * 4 blocks east of the centre. The purge runs first so leftovers from a previous test cannot
     * appear in this one's scans.
     */
    private static Fixture fixture(GameTestHelper helper, long seed, String salt) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData data = SectSavedData.get(level);
        // A reused world may still hold a destroyed tombstone for this generated
        // sect id; the fresh fixture replaces it.
        SectSavedData.SectRecord sect = data.createFreshGeneratedSectForGameTest(
                level, seed, center, true, 48);
        // The check right after creation confirms that the replacement worked before any member is
        // added.
        helper.m_246336_(!data.isSectDestroyed(sect.id),
                "A reusable-world SECT-G fixture must replace its old destroyed tombstone");
        ServerPlayer attacker = fakePlayer(level, "SectGAttacker", salt,
                center.m_7918_(4, 0, 0));
        return new Fixture(helper, level, data, sect, attacker);
    }

    /**
     * The UUID is derived from "sect-g:" plus the salt, so the same salt always gives the same
     * identity, and each test here uses a different salt. The player is placed at the block centre
     * with zero rotation.
     */
    private static ServerPlayer fakePlayer(ServerLevel level, String name, String salt, BlockPos pos) {
        UUID id = UUID.nameUUIDFromBytes(("sect-g:" + salt).getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = FakePlayerFactory.get(level, new GameProfile(id, name));
        player.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.0F, 0.0F);
        return player;
    }

    /**
     * Holds one test's level, sect data, sect record and attacker, plus every entity it spawned.
     * Creation, the wait for indexing and teardown all go through these lists. npcs holds member
     * and unaffiliated NPCs, zombies holds zombies, and pendingIndex holds every spawned entity
     * that whenIndexed must see in the level index.
     */
    private static final class Fixture {
        private final GameTestHelper helper;
        private final ServerLevel level;
        private final SectSavedData data;
        private final SectSavedData.SectRecord sect;
        private final ServerPlayer attacker;
        private final List<WanderingCultivatorEntity> npcs = new ArrayList<>();
        private final List<Zombie> zombies = new ArrayList<>();
        /**
         * pendingIndex is never emptied. Entities spawned after whenIndexed starts are added but
         * not waited for, as in the tests that spawn inside the body.
         */
        private final List<Entity> pendingIndex = new ArrayList<>();

        private Fixture(GameTestHelper helper, ServerLevel level, SectSavedData data,
                        SectSavedData.SectRecord sect, ServerPlayer attacker) {
            this.helper = helper;
            this.level = level;
            this.data = data;
            this.sect = sect;
            this.attacker = attacker;
        }

        /**
         * Creates a member NPC at relative (x, 3, z) with a UUID fixed by the sect id and salt.
         * Sect membership is assigned on the entity before it enters the level, and the NPC is
         * registered in saved data afterwards. The check at the end requires registration and the
         * role lookup to succeed before any defense test relies on them.
         */
        private WanderingCultivatorEntity npc(SectRole role, int x, int z, String salt) {
            WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
            helper.m_246336_(npc != null, "Expected SECT-G NPC fixture to be creatable");
            if (npc == null) {
                throw new IllegalStateException("Missing wandering cultivator entity type");
            }
            // The same sect id and salt always yield the same UUID. Two NPCs in one fixture must
            // therefore use different salts, or the second would share the first's identity.
            npc.m_20084_(UUID.nameUUIDFromBytes(("sect-g:npc:" + sect.id + ":" + salt)
                    .getBytes(StandardCharsets.UTF_8)));
            BlockPos pos = helper.m_177449_(new BlockPos(x, 3, z));
            npc.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.0F, 0.0F);
            npc.m_21557_(true);
            npc.m_21530_();
            npc.assignSectMembershipForGameTest(sect.id, sect.name, role, sect.center);
            GameTestEntityIsolationHooks.markFixture(helper, npc, FIXTURE_TAG);
            // The chunk is requested before the entity is added, so the add goes into a chunk that
            // can list it.
            requireIndexableChunk(pos);
            helper.m_246336_(level.m_7967_(npc),
                    "SECT-G NPC fixture must enter the level");
            // The NPC is queued for the index wait before it is registered. whenIndexed then waits
            // for it even though registration does not depend on indexing.
            pendingIndex.add(npc);
            data.registerNpcMember(npc, sect.id, role, pos, null, null, null);
            helper.m_246336_(data.isRegisteredNpcMember(sect.id, npc.m_20148_())
                            && data.roleOf(npc) == role,
                    "SECT-G fixture membership must be query-ready before defense assertions");
            npcs.add(npc);
            return npc;
        }

        /**
         * Converts the block x and z with SectionPos.m_123171_ and passes the results to
         * level.m_6325_.
         */
        private void requireIndexableChunk(BlockPos pos) {
            level.m_6325_(SectionPos.m_123171_(pos.m_123341_()),
                    SectionPos.m_123171_(pos.m_123343_()));
        }

        /**
         * Compares instances, not just UUIDs. A different entity indexed under the same UUID does
         * not count as this one being indexed.
         */
        private boolean indexed(Entity entity) {
            return level.m_8791_(entity.m_20148_()) == entity;
        }

        private void whenIndexed(Runnable body) {
            awaitIndexed(INDEX_WAIT_TICKS, body);
        }

        /**
         * Scans pendingIndex for the first entity not yet indexed. If none is missing, the body
         * runs now. If the budget is spent, the first missing entity is reported through
         * requireEntityIndexed before the body runs. Otherwise the method reschedules itself one
         * tick later with one less tick. For example, with a budget of 20 and an entity that
         * appears on the third retry, the body runs on that call. The body runs at most once per
         * whenIndexed call.
         */
        private void awaitIndexed(int remainingTicks, Runnable body) {
            Entity missing = null;
            for (Entity entity : pendingIndex) {
                if (!indexed(entity)) {
                    missing = entity;
                    break;
                }
            }
            if (missing == null) {
                body.run();
                return;
            }
            if (remainingTicks <= 0) {
                requireEntityIndexed(missing, "SECT-G fixture " + missing.m_20148_());
                body.run();
                return;
            }
            helper.m_177306_(1L, () -> awaitIndexed(remainingTicks - 1, body));
        }

        /**
         * The message explains why indexing matters: an unlisted entity is missed by both UUID
         * lookup and class-based area scans, so defense queries would silently skip it.
         */
        private void requireEntityIndexed(Entity entity, String label) {
            helper.m_246336_(indexed(entity), label
                    + " must be visible in the level entity index before any defense query;"
                    + " an unlisted EntitySection silently hides it from both getEntity(UUID)"
                    + " and every getEntitiesOfClass sweep, and it stayed unlisted for 20 ticks");
        }

        /**
         * Same spawn sequence as npc(), but without assigning or registering sect membership. The
         * "sect-g:unaffiliated:" prefix keeps its UUID apart from a member NPC with the same salt.
         * It is still added to npcs, so cleanup discards it.
         */
        private WanderingCultivatorEntity unaffiliatedNpc(int x, int z, String salt) {
            WanderingCultivatorEntity npc =
                    ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
            helper.m_246336_(npc != null,
                    "Expected unaffiliated SECT-G NPC fixture to be creatable");
            if (npc == null) {
                throw new IllegalStateException("Missing wandering cultivator entity type");
            }
            npc.m_20084_(UUID.nameUUIDFromBytes(("sect-g:unaffiliated:"
                    + sect.id + ":" + salt).getBytes(StandardCharsets.UTF_8)));
            BlockPos pos = helper.m_177449_(new BlockPos(x, 3, z));
            npc.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.0F, 0.0F);
            npc.m_21557_(true);
            npc.m_21530_();
            GameTestEntityIsolationHooks.markFixture(helper, npc, FIXTURE_TAG);
            requireIndexableChunk(pos);
            helper.m_246336_(level.m_7967_(npc),
                    "Unaffiliated SECT-G NPC fixture must enter the level");
            pendingIndex.add(npc);
            npcs.add(npc);
            return npc;
        }

        /**
         * Same spawn and index-wait sequence for a zombie, with a "sect-g:zombie:" UUID prefix. It
         * is kept in its own list because cleanup only discards zombies and has no membership to
         * remove.
         */
        private Zombie zombie(int x, int z, String salt) {
            Zombie zombie = EntityType.f_20501_.m_20615_(level);
            helper.m_246336_(zombie != null, "Expected SECT-G zombie fixture to be creatable");
            if (zombie == null) {
                throw new IllegalStateException("Missing zombie entity type");
            }
            zombie.m_20084_(UUID.nameUUIDFromBytes(("sect-g:zombie:" + sect.id + ":" + salt)
                    .getBytes(StandardCharsets.UTF_8)));
            BlockPos pos = helper.m_177449_(new BlockPos(x, 3, z));
            zombie.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.0F, 0.0F);
            zombie.m_21557_(true);
            zombie.m_21530_();
            GameTestEntityIsolationHooks.markFixture(helper, zombie, FIXTURE_TAG);
            requireIndexableChunk(pos);
            helper.m_246336_(level.m_7967_(zombie),
                    "SECT-G zombie fixture must enter the level");
            pendingIndex.add(zombie);
            zombies.add(zombie);
            return zombie;
        }

        /**
         * Ticks departments on the live data. The ordinary-hit test uses it to reconcile the
         * Enforcement assignment.
         */
        private void reconcile() {
            data.tickDepartmentsForGameTest(level);
        }

        /**
         * Undoes everything the fixture created. For each NPC it clears Time Stasis runtime,
         * removes roster membership if present, and discards the entity unless m_213877_ already
         * holds. It then discards the zombies and clears the attacker's hostility. Finally it lets
         * markDestroyedIfNoNpcMembers mark the now-empty sect, quarantines the fake player and
         * purges tagged entities.
         */
        private void cleanup() {
            for (WanderingCultivatorEntity npc : npcs) {
                // Stasis runtime is cleared for every NPC, frozen or not, so a failed test cannot
                // leave a stopped entity registered with the handler.
                TimeStasisHandler.clearEntityRuntime(npc);
                if (npc.hasSectMembership()) {
                    data.removeNpcMember(npc);
                }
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
            // This runs after all member NPCs are removed, which is the state this call checks. It
            // leaves the destroyed tombstone that the next fixture(...) call replaces.
            data.markDestroyedIfNoNpcMembers(sect.id);
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, attacker);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }
}
