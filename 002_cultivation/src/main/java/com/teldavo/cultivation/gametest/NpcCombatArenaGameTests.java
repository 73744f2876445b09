/*
 * Runs in-world combat checks on cultivator NPCs against each other or against zombies. Fixtures
 * come from arenaNpc and arenaZombie, which place an entity at a template-relative block and tag
 * it with FIXTURE_TAG; arenaNpc also resets the cultivator's realm, spells, sect and Qi (1,000,000
 * of 1,000,000). The three arena tests register a lambda that is called repeatedly and shares
 * single-slot finished and elapsed arrays, ending once a condition holds or a call budget passes.
 * The other tests call NpcCombatTactics, NpcSpellCaster or CultivatorSpellAttackGoal directly and
 * check one outcome, then tear down in a finally block.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.config.ModCommonConfig;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.npc.NpcCombatTactics;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.entity.npc.ai.CultivatorSpellAttackGoal;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.event.UnbreakableShieldOrbitHandler;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * NPC 竞技场战斗测试：被困脱身、强弱对决分出胜负、同级对决持续出手，以及战术层的出招选择。
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class NpcCombatArenaGameTests {

    /**
     * Batch name given as m_177043_ by every test in this class.
     */
    private static final String BATCH = "npcArenaKBatch";
    /**
     * Template name given as m_177046_ by every test in this class.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";
    /**
     * Tag that arenaNpc and arenaZombie pass to markFixture for each entity they create.
     */
    private static final String FIXTURE_TAG = "teldavo_gametest:npc_arena_k";

    /**
     * Every member is static, and the private constructor keeps the class from being instantiated.
     */
    private NpcCombatArenaGameTests() {
    }

    /**
     * A Void Refining cultivator that knows Fireball and Void Escape is sealed in a block cube
     * while targeting a zombie 16 blocks away. The test passes once the NPC can see the zombie
     * again, shows an active void escape, or starts channeling. It fails if none of these has
     * happened after 640 calls.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177047_ = 2L, m_177042_ = 700)
    public static void arenaTrappedNpcEscapesEntombment(GameTestHelper helper) {
        // Purged before any entity is built, and again by cleanup.
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        // Spawned at local (8,4,8), the same position later handed to buildTomb, so the NPC stands
        // in the tomb's air pocket.
        WanderingCultivatorEntity npc = arenaNpc(helper, level, new BlockPos(8, 4, 8), Realm.VOID_REFINING,
                "arena_k_buried", Spell.FIREBALL, Spell.VOID_ESCAPE);
        // At x=24 the zombie is outside the tomb, which only spans x 6 to 10 around the NPC.
        Zombie enemy = arenaZombie(helper, level, new BlockPos(24, 4, 8));

        // The two config flags and the gamerule value are captured first so cleanup can put them
        // back after they are overridden below.
        boolean terrainBefore = ModCommonConfig.spellTerrainDestructionEnabled();
        boolean forceOffBefore = ModCommonConfig.spellTerrainDestructionForceDisabled();
        GameRules.BooleanValue mobGriefing = level.m_46469_().m_46170_(GameRules.f_46132_);
        boolean mobGriefingBefore = mobGriefing.m_46223_();
        // Restores the saved settings, removes both entities and purges the tag. It can run from
        // the lambda's catch, the success branch, or the outer catch; the finished flag keeps the
        // lambda from running it twice.
        Runnable cleanup = () -> {
            ModCommonConfig.setSpellTerrainDestructionEnabled(terrainBefore);
            ModCommonConfig.setSpellTerrainDestructionForceDisabled(forceOffBefore);
            mobGriefing.m_46246_(mobGriefingBefore, level.m_7654_());
            npc.m_146870_();
            enemy.m_146870_();
            GameTestEntityIsolationHooks.purgeFixture(helper);
        };
        try {
            // Terrain destruction is forced on, and the force-disable switch off, for the duration
            // of the test only.
            ModCommonConfig.setSpellTerrainDestructionEnabled(true);
            ModCommonConfig.setSpellTerrainDestructionForceDisabled(false);
            mobGriefing.m_46246_(true, level.m_7654_());

            // The target is set before the tomb exists. The check that follows confirms the target
            // was accepted while the zombie was still in plain view.
            npc.m_6710_(enemy);
            helper.m_246336_(npc.m_5448_() == enemy,
                    "The entombment fixture must hold a legal live target before burial");
            // Must come after targeting, since the next check requires the enclosure to break
            // m_142582_ to the zombie.
            buildTomb(helper, level, new BlockPos(8, 4, 8));
            helper.m_246336_(!npc.m_142582_(enemy), "The tomb must actually block line of sight");

            // Single-element arrays let the lambda update state across calls, because captured
            // locals must be effectively final.
            boolean[] finished = {false};
            int[] elapsed = {0};
            helper.m_177423_(() -> {
                // After success or failure has set finished, any further calls return at once.
                if (finished[0]) {
                    return;
                }
                try {
                    elapsed[0]++;
                    // Drives the escape logic once per call, so elapsed counts escape ticks.
                    npc.tickNpcEntombmentEscapeForGameTest();
                    // Any one of the three signals counts as freed: sight of the target restored,
                    // void escape visible, or combat channeling begun.
                    boolean freed = npc.m_142582_(enemy)
                            || npc.isNpcVoidEscapeActiveForRendering()
                            || npc.isNpcCombatChanneling();
                    if (freed) {
                        finished[0] = true;
                        cleanup.run();
                        helper.m_177412_();
                    } else if (elapsed[0] > 640) {
                        helper.m_177284_("Entombed NPC neither breached (no line of sight after "
                                + elapsed[0] + " ticks; entombedTicks=" + npc.entombedTicksForGameTest()
                                + ") nor began its Void Escape");
                    }
                } catch (RuntimeException | Error failure) {
                    if (!finished[0]) {
                        finished[0] = true;
                        cleanup.run();
                    }
                    throw failure;
                }
            });
        } catch (RuntimeException | Error failure) {
            cleanup.run();
            throw failure;
        }
    }

    /**
     * Pits a Tribulation Transcendence NPC with three spells against a Golden Core NPC with only
     * Fireball, 18 blocks apart and targeting each other. The test passes when the weak NPC goes
     * down while the strong one still passes m_6084_, and fails after 1240 calls without the weak
     * NPC going down.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177047_ = 2L, m_177042_ = 1300)
    public static void arenaLopsidedDuelConcludesDecisively(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity strong = arenaNpc(helper, level, new BlockPos(6, 3, 16),
                Realm.TRIBULATION_TRANSCENDENCE, "arena_k_strong",
                Spell.FIREBALL, Spell.LIGHTNING_BOLT, Spell.ICE_LANCE);
        WanderingCultivatorEntity weak = arenaNpc(helper, level, new BlockPos(24, 3, 16),
                Realm.GOLDEN_CORE, "arena_k_weak", Spell.FIREBALL);
        strong.m_6710_(weak);
        weak.m_6710_(strong);

        boolean[] finished = {false};
        int[] elapsed = {0};
        helper.m_177423_(() -> {
            if (finished[0]) {
                return;
            }
            try {
                elapsed[0]++;
                // Either check on weak flipping counts as down, so the test ends whether the weak
                // NPC dies or is removed.
                boolean weakDown = !weak.m_6084_() || weak.m_213877_();
                if (!weakDown) {
                    // The failure message reports Qi spent as 1,000,000 minus current Qi. This
                    // relies on arenaNpc starting every cultivator at exactly 1,000,000.
                    if (elapsed[0] > 1240) {
                        helper.m_177284_("Lopsided duel failed to conclude: weakHP=" + weak.m_21223_()
                                + " strongHP=" + strong.m_21223_()
                                + " strongQiSpent=" + (1_000_000L - strong.getCurrentQi()));
                    }
                    return;
                }
                // Checked only at the moment the weak NPC goes down, not on every call.
                helper.m_246336_(strong.m_6084_(),
                        "The stronger duelist must survive the lopsided arena");
                // Set before cleanup so that a throw inside arenaCleanup does not clean up a
                // second time in the catch.
                finished[0] = true;
                arenaCleanup(helper, strong, weak);
                helper.m_177412_();
            } catch (RuntimeException | Error failure) {
                if (!finished[0]) {
                    finished[0] = true;
                    arenaCleanup(helper, strong, weak);
                }
                throw failure;
            }
        });
    }

    /**
     * Two identical Soul Formation NPCs with Fireball and Ice Lance, 14 blocks apart, both raised
     * to 1024 max health. The lambda runs for 600 calls, then checks once that each side spent Qi
     * (or was controlled for at least 200 calls) and that some damage landed.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177047_ = 2L, m_177042_ = 700)
    public static void arenaDuelistsKeepActingUntilConclusion(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity red = arenaNpc(helper, level, new BlockPos(8, 3, 16),
                Realm.SOUL_FORMATION, "arena_k_red", Spell.FIREBALL, Spell.ICE_LANCE);
        WanderingCultivatorEntity blue = arenaNpc(helper, level, new BlockPos(22, 3, 16),
                Realm.SOUL_FORMATION, "arena_k_blue", Spell.FIREBALL, Spell.ICE_LANCE);
        // The higher health pool is what lets a peer fight run the full 600 calls instead of
        // ending early.
        toughen(red);
        toughen(blue);
        red.m_6710_(blue);
        blue.m_6710_(red);

        boolean[] finished = {false};
        int[] elapsed = {0};
        // Counts the calls on which each duelist reported its combat actions suppressed by
        // control. These counts are later compared with 200.
        int[] redControlled = {0};
        int[] blueControlled = {0};
        helper.m_177423_(() -> {
            if (finished[0]) {
                return;
            }
            try {
                elapsed[0]++;
                if (red.isCombatActionSuppressedByControl()) {
                    redControlled[0]++;
                }
                if (blue.isCombatActionSuppressedByControl()) {
                    blueControlled[0]++;
                }
                // Every 40 ticks, a living duelist that lost its target is pointed back at its opponent.
                if (elapsed[0] % 40 == 0) {
                    if (red.m_6084_() && red.m_5448_() == null) {
                        red.m_6710_(blue);
                    }
                    if (blue.m_6084_() && blue.m_5448_() == null) {
                        blue.m_6710_(red);
                    }
                }
                // Calls 1 to 599 only count control and re-target. The checks run once, on call
                // 600, which then finishes the test.
                if (elapsed[0] < 600) {
                    return;
                }
                // For example, a current Qi of 985,000 gives 15,000 spent. Any positive value
                // meets the Qi half of the check.
                long redSpent = 1_000_000L - red.getCurrentQi();
                long blueSpent = 1_000_000L - blue.getCurrentQi();
                // Damage counts if either side has a positive m_21213_ or health below its max.
                boolean damageLanded = red.m_21213_() > 0
                        || blue.m_21213_() > 0
                        || red.m_21223_() < red.m_21233_()
                        || blue.m_21223_() < blue.m_21233_();
                // 被控制足够久的一方即使没有消耗 Qi 也算通过
                helper.m_246336_((redSpent > 0 || redControlled[0] >= 200)
                                && (blueSpent > 0 || blueControlled[0] >= 200),
                        "Each duelist must keep spending Qi unless the control war pinned it; red="
                                + redSpent + " (controlled " + redControlled[0] + "t), blue="
                                + blueSpent + " (controlled " + blueControlled[0] + "t)");
                helper.m_246336_(damageLanded,
                        "Thirty seconds of peer combat must land real damage");
                finished[0] = true;
                arenaCleanup(helper, red, blue);
                helper.m_177412_();
            } catch (RuntimeException | Error failure) {
                if (!finished[0]) {
                    finished[0] = true;
                    arenaCleanup(helper, red, blue);
                }
                throw failure;
            }
        });
    }

    /**
     * Builds a spell attack goal for a cultivator aimed at a second cultivator that knows Spell
     * Reflection. The goal's damage candidates against the mirror must be non-empty before the
     * reflection is cast and empty after it.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177047_ = 2L, m_177042_ = 120)
    public static void wastedCastGateRefusesReflectedTargets(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity attacker = arenaNpc(helper, level, new BlockPos(8, 3, 8),
                Realm.SOUL_FORMATION, "arena_k_attacker", Spell.FIREBALL, Spell.ICE_LANCE);
        WanderingCultivatorEntity mirror = arenaNpc(helper, level, new BlockPos(16, 3, 8),
                Realm.SOUL_FORMATION, "arena_k_mirror", Spell.SPELL_REFLECTION);
        try {
            attacker.m_21557_(true);
            mirror.m_21557_(true);
            attacker.m_6710_(mirror);
            // The goal is built by hand and queried directly, so no AI tick decides the outcome.
            CultivatorSpellAttackGoal goal = new CultivatorSpellAttackGoal(attacker);
            helper.m_246336_(!goal.attackCandidatesForGameTest(mirror).isEmpty(),
                    "Before the reflection rises, damage candidates must exist");

            // The mirror casts on itself. Requiring success() means the empty candidate list
            // checked next comes from an active field, not from a cast that failed.
            helper.m_246336_(NpcSpellCaster.castWithOutcome(mirror, Spell.SPELL_REFLECTION, mirror).success(),
                    "The mirror fixture must raise a real reflection field");
            helper.m_246336_(goal.attackCandidatesForGameTest(mirror).isEmpty(),
                    "K1 must refuse every damage cast into an active reflection field");
            helper.m_177412_();
        } finally {
            // Removes both cultivators and purges even when a check throws.
            arenaCleanup(helper, attacker, mirror);
        }
    }

    /**
     * An NPC that knows only Fireball is left with exactly fireballCost + 10 Qi. Both the tactical
     * choice and one start of the attack goal must then decline to cast.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177047_ = 2L, m_177042_ = 120)
    public static void reserveVetoHoldsFireInsteadOfRandomCasting(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity npc = arenaNpc(helper, level, new BlockPos(8, 3, 8),
                Realm.SOUL_FORMATION, "arena_k_reserve", Spell.FIREBALL);
        Zombie enemy = arenaZombie(helper, level, new BlockPos(14, 3, 8));
        try {
            npc.m_21557_(true);
            npc.m_6710_(enemy);
            // Both values are derived from this NPC. The check requires the reserve to exceed cost
            // + 10, so the Qi set below covers one fireball but breaks the reserve.
            long fireballCost = NpcSpellCaster.spellCost(npc, Spell.FIREBALL);
            long reserve = NpcCombatTactics.survivalReserve(npc);
            helper.m_246336_(reserve > fireballCost + 10L,
                    "The escape-less reserve floor must dwarf one fireball for this fixture");

            // For example, with a cost of 50 the NPC holds 60 Qi, and the check above requires a
            // reserve above 60. Max Qi is left unchanged.
            npc.setCombatQiForGameTest(fireballCost + 10L, npc.getMaxQi());
            long qiBefore = npc.getCurrentQi();
            helper.m_246336_(NpcCombatTactics.chooseCombatSpell(npc, enemy, List.of(Spell.FIREBALL)) == null,
                    "The tactical layer must veto a reserve-breaking cast");

            // A fresh goal is started once with m_8056_. Unchanged current Qi shows that no spell
            // was paid for.
            CultivatorSpellAttackGoal goal = new CultivatorSpellAttackGoal(npc);
            goal.m_8056_();
            helper.m_246336_(npc.getCurrentQi() == qiBefore,
                    "K2 must hold fire instead of randomly burning the escape budget");
            helper.m_177412_();
        } finally {
            // Handled inline because the enemy is a Zombie, and arenaCleanup only takes two
            // cultivators.
            npc.m_146870_();
            enemy.m_146870_();
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    /**
     * Freezes a zombie through TimeStasisHandler for 100, confirms NpcCombatTactics reads it as
     * controlled, and then requires a single m_8056_ of a fresh attack goal to leave the NPC
     * channeling.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177047_ = 2L, m_177042_ = 120)
    public static void controlledTargetTriggersDeterministicMegaWindup(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity npc = arenaNpc(helper, level, new BlockPos(8, 3, 8),
                Realm.SOUL_FORMATION, "arena_k_mega",
                Spell.GREAT_FIREBALL, Spell.FIREBALL);
        Zombie enemy = arenaZombie(helper, level, new BlockPos(16, 3, 8));
        try {
            npc.m_21557_(true);
            npc.m_6710_(enemy);
            helper.m_246336_(TimeStasisHandler.stopEntityForGameTest(enemy, 100),
                    "The mega fixture must freeze its target first");
            helper.m_246336_(NpcCombatTactics.targetIsControlled(enemy),
                    "The frozen target must read as controlled");

            new CultivatorSpellAttackGoal(npc).m_8056_();
            helper.m_246336_(npc.isNpcCombatChanneling(),
                    "A controlled opponent must deterministically open the mega windup");
            helper.m_177412_();
        } finally {
            // Clears the zombie's stasis state before removal, on both the passing and failing
            // paths.
            TimeStasisHandler.clearEntityRuntime(enemy);
            npc.m_146870_();
            enemy.m_146870_();
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    /**
     * Raises an orbiting shield ring from the MID tier of the unbreakable_shield family on the
     * target. NpcCombatTactics must then choose Fireball over Lightning Bolt.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177047_ = 2L, m_177042_ = 120)
    public static void unbreakableRingPullsScoringTowardCheapChips(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity npc = arenaNpc(helper, level, new BlockPos(8, 3, 8),
                Realm.SOUL_FORMATION, "arena_k_ring",
                Spell.FIREBALL, Spell.LIGHTNING_BOLT);
        WanderingCultivatorEntity shielded = arenaNpc(helper, level, new BlockPos(16, 3, 8),
                Realm.SOUL_FORMATION, "arena_k_shielded", Spell.FIREBALL);
        try {
            npc.m_21557_(true);
            shielded.m_21557_(true);
            npc.m_6710_(shielded);
            ItemStack shieldStack = new ItemStack(ModItems.ARTIFACT_ITEM_FAMILIES
                    .get("unbreakable_shield").get(ItemTier.MID).get());
            helper.m_246336_(UnbreakableShieldOrbitHandler.activate(level, shielded, shieldStack)
                            && UnbreakableShieldOrbitHandler.remainingShields(shielded) > 0,
                    "The ring fixture must raise a real orbiting shield ring");

            // Lightning Bolt is listed first, so a choice that simply took the first candidate
            // would fail the check below.
            Spell pick = NpcCombatTactics.chooseCombatSpell(npc, shielded,
                    List.of(Spell.LIGHTNING_BOLT, Spell.FIREBALL));
            helper.m_246336_(pick == Spell.FIREBALL, "Against ring charges the cheap chip must "
                    + "outrank the finisher, got " + pick);
            helper.m_177412_();
        } finally {
            // The shield ring is cleared before the entities are removed.
            UnbreakableShieldOrbitHandler.clear(shielded);
            arenaCleanup(helper, npc, shielded);
        }
    }

    /**
     * Compares castCadence with decisionInterval at two Qi levels for one Fireball-only NPC.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177047_ = 2L, m_177042_ = 120)
    public static void qiRichCadenceDoublesVolleySpeed(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity npc = arenaNpc(helper, level, new BlockPos(8, 3, 8),
                Realm.SOUL_FORMATION, "arena_k_cadence", Spell.FIREBALL);
        try {
            int base = NpcCombatTactics.decisionInterval(npc);
            npc.setCombatQiForGameTest(npc.getMaxQi(), npc.getMaxQi());
            // At full Qi the cadence must be half the base, but never below 4. For example, a base
            // of 10 gives 5, while a base of 6 gives max(4, 3) = 4.
            helper.m_246336_(NpcCombatTactics.castCadence(npc) == Math.max(4, base / 2),
                    "Full Qi must halve the volley beat down to the aggressive floor");
            // Current Qi is set to 30% of max, multiplied by 30 in long arithmetic; a max of
            // 1,000,000 gives 300,000.
            npc.setCombatQiForGameTest(npc.getMaxQi() * 30L / 100L, npc.getMaxQi());
            // At 30% Qi the cadence must equal the base interval exactly.
            helper.m_246336_(NpcCombatTactics.castCadence(npc) == base,
                    "Qi below the comfort line must restore the deliberate beat");
            helper.m_177412_();
        } finally {
            npc.m_146870_();
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    /**
     * Creates a cultivator and places it at the centre of the given template-relative block. It is
     * marked ephemeral and tagged before being added to the level. After m_35311_().m_6211_() it
     * resets realm, spells, sect, Qi and health. A failed creation or a refused add fails the test
     * through m_246336_.
     */
    private static WanderingCultivatorEntity arenaNpc(GameTestHelper helper, ServerLevel level,
            BlockPos localPos, Realm realm, String sectId, Spell... spells) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        helper.m_246336_(npc != null, "Expected an arena cultivator");
        BlockPos pos = helper.m_177449_(localPos);
        npc.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.0F, 0.0F);
        npc.makeEphemeralForGameTest();
        GameTestEntityIsolationHooks.markFixture(helper, npc, FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(npc), "Arena cultivator must enter the level");
        npc.m_35311_().m_6211_();
        npc.setRealmForGameTest(realm);
        // 去掉默认的 Personal Spirit Shield，只保留测试指定的法术
        npc.forgetSpellForGameTest(Spell.PERSONAL_SPIRIT_SHIELD);
        // The sect id is passed for both id arguments, with the spawn position as the last
        // argument. Each fixture passes a different string, so no two NPCs in one test share a
        // sect.
        npc.assignSectMembershipForGameTest(sectId, sectId, SectRole.INNER_DISCIPLE, pos);
        // Only these spells are learned on top of whatever remains after the shield is removed.
        for (Spell spell : spells) {
            npc.forceLearnSpellForGameTest(spell);
        }
        // Current and max Qi both start at 1,000,000. The tests' Qi-spent figures subtract from
        // this number.
        npc.setCombatQiForGameTest(1_000_000L, 1_000_000L);
        // Health is filled only after the realm has been set.
        npc.m_21153_(npc.m_21233_());
        return npc;
    }

    /** Raises max health to 1024 and heals to full. */
    private static void toughen(WanderingCultivatorEntity npc) {
        AttributeInstance maxHealth = npc.m_21051_(Attributes.f_22276_);
        // If the NPC lacks this attribute instance, only the heal below runs.
        if (maxHealth != null) {
            maxHealth.m_22100_(1_024.0D);
        }
        npc.m_21153_(npc.m_21233_());
    }

    /**
     * Places a zombie like arenaNpc does, sets m_21557_(true) on it, tags it and adds it to the
     * level, failing the test if creation or the add does not succeed.
     */
    private static Zombie arenaZombie(GameTestHelper helper, ServerLevel level, BlockPos localPos) {
        Zombie zombie = EntityType.f_20501_.m_20615_(level);
        helper.m_246336_(zombie != null, "Expected an arena zombie");
        BlockPos pos = helper.m_177449_(localPos);
        zombie.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.0F, 0.0F);
        zombie.m_21557_(true);
        GameTestEntityIsolationHooks.markFixture(helper, zombie, FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(zombie), "Arena zombie must enter the level");
        return zombie;
    }

    /**
     * Fills a 5x5x5 cube around the NPC's block, from dy -1 to dy 3, with the block-update flag 3.
     * The two pocket cells (dy 0 and dy 1 in the centre column) get f_50016_, and the other 123
     * cells get f_50069_.
     */
    private static void buildTomb(GameTestHelper helper, ServerLevel level, BlockPos localNpc) {
        BlockPos center = helper.m_177449_(localNpc);
        for (int dx = -2; dx <= 2; dx++) {
            for (int dy = -1; dy <= 3; dy++) {
                for (int dz = -2; dz <= 2; dz++) {
                    BlockPos pos = center.m_7918_(dx, dy, dz);
                    boolean pocket = dx == 0 && dz == 0 && (dy == 0 || dy == 1);
                    level.m_7731_(pos, pocket ? Blocks.f_50016_.m_49966_()
                            : Blocks.f_50069_.m_49966_(), 3);
                }
            }
        }
    }

    /**
     * Each argument may be null, and removal is skipped for any entity whose m_213877_ is already
     * true. The purge always runs at the end.
     */
    private static void arenaCleanup(GameTestHelper helper, WanderingCultivatorEntity first,
            WanderingCultivatorEntity second) {
        if (first != null && !first.m_213877_()) {
            first.m_146870_();
        }
        if (second != null && !second.m_213877_()) {
            second.m_146870_();
        }
        GameTestEntityIsolationHooks.purgeFixture(helper);
    }
}
