package com.teldavo.cultivation.entity.npc;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.MoralityHelper;
import com.teldavo.cultivation.cultivation.NpcFavorabilityHelper;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.SwordAuraEntity;
import com.teldavo.cultivation.entity.TeldavoFireballEntity;
import com.teldavo.cultivation.event.NpcPassiveSpellHandler;
import com.teldavo.cultivation.event.SectCombatHandler;
import com.teldavo.cultivation.registry.ModEntities;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class CultivatorTradeGameTests {
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void moralityThresholdsAndTribulationScaling(GameTestHelper helper) {
        // Path thresholds are strict: 50 and -50 stay neutral, and only 51 and above or -51 and
        // below pick a side.
        helper.m_246336_(MoralityHelper.pathFor(51) == MoralityHelper.Path.RIGHTEOUS, "Morality above 50 should be righteous");
        helper.m_246336_(MoralityHelper.pathFor(50) == MoralityHelper.Path.NEUTRAL, "Morality 50 should still be neutral");
        helper.m_246336_(MoralityHelper.pathFor(-50) == MoralityHelper.Path.NEUTRAL, "Morality -50 should still be neutral");
        helper.m_246336_(MoralityHelper.pathFor(-51) == MoralityHelper.Path.EVIL, "Morality below -50 should be evil");
        // Negative morality adds 0.001 per point, so -365 gives 1 + 365 × 0.001 = 1.365; the
        // tolerance absorbs float rounding.
        helper.m_246336_(Math.abs(MoralityHelper.tribulationDamageMultiplier(-365) - 1.365F) < 0.0001F, "Negative morality should add 0.1% tribulation damage per point");
        // Positive morality leaves the multiplier at exactly 1.0, so an exact float comparison is
        // used here.
        helper.m_246336_(MoralityHelper.tribulationDamageMultiplier(26) == 1.0F, "Positive morality should not reduce or increase tribulation damage");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void npcMoralityOppositionAndSectRepair(GameTestHelper helper) {
        var righteous = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(helper.m_177100_());
        var evil = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(helper.m_177100_());
        var neutral = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(helper.m_177100_());
        helper.m_246336_(righteous != null && evil != null && neutral != null, "Expected to create morality regression NPCs");
        righteous.setMorality(120);
        evil.setMorality(-120);
        neutral.setMorality(0);

        helper.m_246336_(MoralityHelper.areOpposedCultivators(righteous, evil), "Righteous and evil cultivators should be opposed");
        helper.m_246336_(!MoralityHelper.areOpposedCultivators(righteous, neutral), "Righteous cultivators should not auto-oppose neutral cultivators");
        helper.m_246336_(!MoralityHelper.areOpposedCultivators(evil, neutral), "Evil cultivators should not auto-oppose neutral cultivators");
        // This sect assignment resets morality to the righteous path. The opposition checks above
        // must run before it, because afterwards the "evil" NPC is no longer evil.
        evil.assignSectMembership("test_sect", "Test Sect", SectRole.OUTER_DISCIPLE, null, null, null, null, false);
        helper.m_246336_(MoralityHelper.pathFor(evil.getMorality()) == MoralityHelper.Path.RIGHTEOUS, "Sect NPC assignment without a saved sect record should use the default righteous alignment");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void npcFavorabilityDefaultsAndPersonalHostility(GameTestHelper helper) {
        startR1VerificationGameTest("npcfavorabilitydefaultsandpersonalhostility");
        var observer = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(helper.m_177100_());
        var samePath = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(helper.m_177100_());
        var opposed = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(helper.m_177100_());
        helper.m_246336_(observer != null && samePath != null && opposed != null, "Expected to create favorability regression NPCs");
        observer.setMorality(120);
        samePath.setMorality(90);
        opposed.setMorality(-120);

        int samePathDefault = observer.getFavorabilityToward(samePath);
        int opposedDefault = observer.getFavorabilityToward(opposed);
        // Default favorability depends on morality path. Same path falls in 10..20 and opposed
        // path in -20..-10, inclusive on both ends.
        helper.m_246336_(samePathDefault >= 10 && samePathDefault <= 20,
                "Righteous cultivators should start friendly toward righteous cultivators");
        helper.m_246336_(opposedDefault >= -20 && opposedDefault <= -10,
                "Righteous cultivators should start unfriendly toward evil cultivators");
        // Hostility starts strictly below -10. Setting -10 and then -11 pins both sides of that
        // boundary.
        observer.setFavorabilityToward(opposed, -10);
        helper.m_246336_(!observer.isPersonallyHostileTo(opposed),
                "Favorability exactly at -10 should not be personal hostility");
        observer.setFavorabilityToward(opposed, -11);
        helper.m_246336_(observer.isPersonallyHostileTo(opposed),
                "Favorability below -10 should become personal hostility");
        helper.m_246336_(NpcFavorabilityHelper.hasPersonalHostilityBetween(observer, opposed),
                "Personal hostility helper should detect either side of the pair");
        assertSameSectOutranksMoralityAndPersonalHostility(helper);
        succeedR1VerificationGameTest(helper, "npcfavorabilitydefaultsandpersonalhostility");
    }
    /**
     * Checks that same-sect membership outranks both morality opposition and personal hostility,
     * using a cross-sect control. All fixtures are created inside the try so the finally block can
     * undo whatever was set up before a failure.
     */
    private static void assertSameSectOutranksMoralityAndPersonalHostility(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData sects = SectSavedData.get(level);
        BlockPos firstCenter = helper.m_177449_(new BlockPos(2, 3, 2));
        BlockPos secondCenter = helper.m_177449_(new BlockPos(12, 3, 12));
        SectSavedData.SectRecord first = null;
        SectSavedData.SectRecord second = null;
        WanderingCultivatorEntity actor = null;
        WanderingCultivatorEntity sameSectNpc = null;
        WanderingCultivatorEntity otherSectNpc = null;
        FakePlayer sameSectPlayer = null;
        CultivationData playerCultivation = null;
        List<Entity> spawnedEntities = new ArrayList<>();
        try {
            first = sects.createFreshGeneratedSectForGameTest(level, 1_286_001L, firstCenter, false, 1);
            second = sects.createFreshGeneratedSectForGameTest(level, 1_286_002L, secondCenter, false, 1);
            actor = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
            sameSectNpc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
            otherSectNpc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
            sameSectPlayer = new FakePlayer(level, new GameProfile(
                    UUID.fromString("00000000-0000-0000-0000-000000128700"), "SameSectMorality"));
            playerCultivation = CultivationCapability.get(sameSectPlayer).orElse(null);
            helper.m_246336_(actor != null && sameSectNpc != null && otherSectNpc != null
                    && playerCultivation != null, "Expected complete same-sect morality fixtures");
            // The explicit throw stops the dereferences below from running on missing fixtures and
            // sends control straight to the finally cleanup.
            if (actor == null || sameSectNpc == null || otherSectNpc == null || playerCultivation == null) {
                throw new IllegalStateException("Incomplete same-sect morality fixtures");
            }

            BlockPos actorPos = firstCenter;
            BlockPos sameNpcPos = firstCenter.m_7918_(0, 0, 2);
            BlockPos samePlayerPos = firstCenter.m_7918_(2, 0, 2);
            BlockPos controlPos = firstCenter.m_7918_(4, 0, 0);
            level.m_7731_(actorPos.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
            level.m_7731_(sameNpcPos.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
            level.m_7731_(samePlayerPos.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
            level.m_7731_(controlPos.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
            // The corridor between the actor and the cross-sect control is cleared so the sight
            // check before the Fireball cast is not decided by terrain.
            clearSightCorridor(level, actorPos.m_7918_(0, 0, -1), controlPos.m_7918_(0, 0, 1));

            // With automatic targeting off, only the test's own calls set targets, so target state
            // can be attributed to the step under test.
            actor.disableAutomaticCombatTargetingForGameTest();
            actor.m_7678_(actorPos.m_123341_() + 0.5D, actorPos.m_123342_(), actorPos.m_123343_() + 0.5D, 0.0F, 0.0F);
            sameSectNpc.m_7678_(sameNpcPos.m_123341_() + 0.5D, sameNpcPos.m_123342_(),
                    sameNpcPos.m_123343_() + 0.5D, 0.0F, 0.0F);
            sameSectPlayer.m_7678_(samePlayerPos.m_123341_() + 0.5D, samePlayerPos.m_123342_(),
                    samePlayerPos.m_123343_() + 0.5D, 0.0F, 0.0F);
            otherSectNpc.m_7678_(controlPos.m_123341_() + 0.5D, controlPos.m_123342_(),
                    controlPos.m_123343_() + 0.5D, 0.0F, 0.0F);
            actor.makeEphemeralForGameTest();
            sameSectNpc.makeEphemeralForGameTest();
            otherSectNpc.makeEphemeralForGameTest();
            helper.m_246336_(level.m_7967_(actor), "The same-sect control actor must enter the server level");
            helper.m_246336_(level.m_7967_(sameSectNpc), "The same-sect NPC fixture must enter the server level");
            helper.m_246336_(level.m_7967_(otherSectNpc), "The cross-sect NPC fixture must enter the server level");

            actor.assignSectMembershipForGameTest(first.id, first.name,
                    SectRole.ELDER, firstCenter);
            sameSectNpc.assignSectMembershipForGameTest(first.id, first.name,
                    SectRole.OUTER_DISCIPLE, firstCenter);
            otherSectNpc.assignSectMembershipForGameTest(second.id, second.name,
                    SectRole.OUTER_DISCIPLE, secondCenter);
            sects.registerNpcMember(actor, first.id, SectRole.ELDER,
                    firstCenter, null, null, null);
            sects.registerNpcMember(sameSectNpc, first.id, SectRole.OUTER_DISCIPLE,
                    firstCenter, null, null, null);
            sects.registerNpcMember(otherSectNpc, second.id, SectRole.OUTER_DISCIPLE,
                    secondCenter, null, null, null);
            sects.joinPlayer(sameSectPlayer, first.id, SectRole.INNER_DISCIPLE);
            actor.setRealmForGameTest(Realm.SOUL_FORMATION);
            actor.setMorality(120);
            sameSectNpc.setMorality(-120);
            // The control starts on the same path (90) for the different-sect, same-path check. It
            // is switched to -120 afterwards to become a legal opposed target.
            otherSectNpc.setMorality(90);
            playerCultivation.setMorality(-120);
            // All three relations are set to -11, just below the hostility boundary, so personal
            // hostility is present for allies and control alike.
            actor.setFavorabilityToward(sameSectNpc, -11);
            actor.setFavorabilityToward(sameSectPlayer, -11);
            actor.setFavorabilityToward(otherSectNpc, -11);
            actor.forceLearnSpellForGameTest(Spell.FIREBALL);
            // A large Qi pool rules out "not enough Qi" as the reason the same-sect cast is
            // rejected.
            actor.setCombatQiForGameTest(20_000L, 20_000L);

            helper.m_246336_(!MoralityHelper.areOpposedCultivators(actor, otherSectNpc)
                            && !actor.shouldAutoOpposeByMoralityForGameTest(otherSectNpc),
                    "Different-sect cultivators on the same morality path must not auto-oppose");
            otherSectNpc.setMorality(-120);
            helper.m_246336_(sects.sameSect(actor, sameSectNpc) && sects.sameSect(actor, sameSectPlayer),
                    "The NPC and player allies must have authoritative roster membership");
            helper.m_246336_(MoralityHelper.areOpposedCultivators(actor, sameSectNpc)
                            && MoralityHelper.areOpposedCultivators(actor, sameSectPlayer)
                            && actor.isPersonallyHostileTo(sameSectNpc)
                            && actor.isPersonallyHostileTo(sameSectPlayer),
                    "The fixture must reproduce both morality and personal-hostility inputs");
            // Sensing must succeed here; otherwise a rejection below could come from not
            // perceiving the ally rather than from the sect rule.
            helper.m_246336_(actor.canSenseCombatTarget(sameSectNpc)
                            && actor.canSenseCombatTarget(sameSectPlayer),
                    "Divine sense must remove line of sight as a false-positive explanation");
            helper.m_246336_(!actor.shouldAutoOpposeByMoralityForGameTest(sameSectNpc)
                            && !actor.shouldAutoOpposeByMoralityForGameTest(sameSectPlayer)
                            && !actor.canUseCombatTarget(sameSectNpc)
                            && !actor.canUseCombatTarget(sameSectPlayer),
                    "Authoritative same-sect friendship must outrank morality and favorability");
            helper.m_246336_(!SectCombatHandler.canTargetOffensiveEffect(actor, sameSectNpc)
                            && !SectCombatHandler.canTargetOffensiveEffect(actor, sameSectPlayer),
                    "Same-sect allies must also be rejected by the offensive-effect gate");
            actor.m_6710_(sameSectNpc);
            actor.rememberCombatThreat(sameSectPlayer);
            helper.m_246336_(actor.m_5448_() == null && actor.m_21188_() == null,
                    "Direct target and threat callbacks must not create same-sect combat state");

            // Qi is sampled before the blocked cast to prove the rejection spent nothing.
            long qiBefore = actor.getCurrentQi();
            NpcSpellCaster.CastOutcome blockedCast = NpcSpellCaster.castWithOutcome(
                    actor, Spell.FIREBALL, sameSectNpc);
            helper.m_246336_(!blockedCast.success()
                            && blockedCast.spawnedEntities().isEmpty()
                            && actor.getCurrentQi() == qiBefore,
                    "A direct spell call must reject a same-sect target without spawning or spending Qi");

            long allowedQiBefore = actor.getCurrentQi();
            // The expected cost is read before casting, from the same cost function the cast uses,
            // so the Qi delta can be compared exactly.
            long expectedFireballCost = NpcSpellCaster.spellCostForCast(actor, Spell.FIREBALL);
            helper.m_246336_(!actor.isCombatActionSuppressedByControl(),
                    "The cross-sect Fireball control actor must not be restrained");
            helper.m_246336_(SectCombatHandler.canTargetOffensiveEffect(actor, otherSectNpc),
                    "The cross-sect Fireball control must pass the offensive policy gate");
            helper.m_246336_(actor.canUseCombatTarget(otherSectNpc),
                    "The cross-sect Fireball control must be a usable combat target");
            helper.m_246336_(actor.isWithinCombatPursuitRange(otherSectNpc),
                    "The cross-sect Fireball control must be within the actor's realm range");
            helper.m_246336_(actor.m_142582_(otherSectNpc),
                    "The cross-sect Fireball control must have a cleared sight corridor");
            helper.m_246336_(actor.canAttackCombatTarget(otherSectNpc),
                    "The admitted cross-sect Fireball control must be attackable");
            NpcSpellCaster.CastOutcome allowedCast = NpcSpellCaster.castWithOutcome(
                    actor, Spell.FIREBALL, otherSectNpc);
            // Spawned entities are recorded before any check on them, so the finally block removes
            // them even if a check fails.
            spawnedEntities.addAll(allowedCast.spawnedEntities());
            Entity allowedEntity = allowedCast.spawnedEntities().size() == 1
                    ? allowedCast.spawnedEntities().get(0)
                    : null;
            helper.m_246336_(allowedCast.success() && allowedCast.spawnedEntities().size() == 1,
                    "The cross-sect Fireball control must return exactly one authoritative handle");
            helper.m_246336_(allowedEntity instanceof TeldavoFireballEntity
                            && allowedEntity.isAddedToWorld() && !allowedEntity.m_213877_(),
                    "The cross-sect Fireball control handle must be one live admitted projectile");
            helper.m_246336_(actor.getCurrentQi() == allowedQiBefore - expectedFireballCost,
                    "The cross-sect Fireball control must spend the exact production Qi cost");
            // The Fireball is removed and Qi refilled so the projectile and the spent Qi do not
            // carry into the target-validity and membership-change steps.
            for (Entity spawned : spawnedEntities) {
                spawned.m_146870_();
            }
            spawnedEntities.clear();
            actor.setCombatQiForGameTest(20_000L, 20_000L);

            helper.m_246336_(!sects.sameSect(actor, otherSectNpc)
                            && actor.shouldAutoOpposeByMoralityForGameTest(otherSectNpc)
                            && actor.canUseCombatTarget(otherSectNpc)
                            && SectCombatHandler.canTargetOffensiveEffect(actor, otherSectNpc),
                    "Different-sect righteous and evil cultivators must keep normal hostility");

            // A legal target and an illegal remembered ally are set together. The validity tick
            // must drop only the ally and keep the cross-sect target.
            actor.m_6710_(otherSectNpc);
            actor.m_6703_(sameSectPlayer);
            actor.m_21561_(true);
            actor.tickCombatTargetValidityForGameTest();
            helper.m_246336_(actor.m_5448_() == otherSectNpc
                            && actor.m_21188_() == null
                            && !actor.isHostileToPlayer()
                            && actor.m_5912_(),
                    "An illegal remembered ally must clear independently without stopping a legal target");
            // The control becomes the remembered threat again before it is moved into the actor's
            // sect, so the tick below has both a target and a threat to clear.
            actor.m_6703_(otherSectNpc);
            actor.forceLearnSpellForGameTest(Spell.SWORD_AURA);
            actor.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
            NpcPassiveSpellHandler.armSwordAuraCadenceForGameTest(actor);
            long qiBeforeMembershipChange = actor.getCurrentQi();
            // Existing Sword Auras are recorded by UUID so that only auras spawned by the tick
            // below count as unexpected.
            Set<UUID> priorSwordAuras = new HashSet<>();
            for (SwordAuraEntity aura : level.m_45976_(SwordAuraEntity.class,
                    actor.m_20191_().m_82400_(4.0D))) {
                priorSwordAuras.add(aura.m_20148_());
            }
            // The roster entry is removed first, then the entity side and the roster are both
            // moved to the first sect, so membership agrees on both sides before the tick.
            sects.removeNpcMember(otherSectNpc);
            otherSectNpc.assignSectMembershipForGameTest(first.id, first.name,
                    SectRole.OUTER_DISCIPLE, firstCenter);
            sects.registerNpcMember(otherSectNpc, first.id,
                    SectRole.OUTER_DISCIPLE, firstCenter, null, null, null);
            List<SwordAuraEntity> unexpectedSwordAuras = new ArrayList<>();
            // Auras are collected in a finally block so any spawned during a failing tick are
            // still recorded and cleaned up.
            try {
                actor.m_8107_();
            } finally {
                for (SwordAuraEntity aura : level.m_45976_(SwordAuraEntity.class,
                        actor.m_20191_().m_82400_(4.0D))) {
                    if (!priorSwordAuras.contains(aura.m_20148_())) {
                        unexpectedSwordAuras.add(aura);
                        spawnedEntities.add(aura);
                    }
                }
            }
            // After the tick the former target must be gone with no Qi spent, no new aura, no path
            // and no aggression, so the tick clears allies before acting.
            helper.m_246336_(sects.sameSect(actor, otherSectNpc)
                            && actor.m_5448_() == null
                            && actor.m_21188_() == null
                            && actor.getCurrentQi() == qiBeforeMembershipChange
                            && unexpectedSwordAuras.isEmpty()
                            && actor.m_21573_().m_26571_()
                            && !actor.m_5912_()
                            && !actor.isEmergencyCombatStateActive(),
                    "The real AI tick must clear a newly allied target before movement, retreat, or Sword Aura");

            // The && chain runs left to right and stops at the first false. The immunity change
            // therefore happens before the gate and pair checks read it, and the target check
            // comes last. Reordering the conjuncts changes what is tested.
            helper.m_246336_(sects.setSameSectImmunity(sameSectPlayer, false)
                            && SectCombatHandler.canApplyOffensiveEffect(sameSectPlayer, actor)
                            && sects.hasSameSectCombatPair(actor, sameSectPlayer)
                            && actor.canUseCombatTarget(sameSectPlayer)
                            && actor.m_5448_() == sameSectPlayer,
                    "A player's deliberate friendly-fire opt-in and first attack must still authorize retaliation");
        } finally {
            // Cleanup undoes every step that got as far as running, so each fixture is
            // null-checked on its own.
            for (Entity spawned : spawnedEntities) {
                spawned.m_146870_();
            }
            // Membership entries are removed before the sect records they belong to are deleted.
            if (sameSectPlayer != null && first != null) {
                sects.leavePlayer(sameSectPlayer, first.id);
            }
            if (actor != null) {
                sects.removeNpcMember(actor);
            }
            if (sameSectNpc != null) {
                sects.removeNpcMember(sameSectNpc);
            }
            if (otherSectNpc != null) {
                sects.removeNpcMember(otherSectNpc);
            }
            if (first != null) {
                sects.removeGeneratedSectRecordForGameTest(first.id);
            }
            if (second != null) {
                sects.removeGeneratedSectRecordForGameTest(second.id);
            }
            if (actor != null) {
                actor.m_146870_();
            }
            if (sameSectNpc != null) {
                sameSectNpc.m_146870_();
            }
            if (otherSectNpc != null) {
                otherSectNpc.m_146870_();
            }
            // Player state is reset before the fake player is removed: the inventory (m_150109_
            // then m_6211_), the sect display and morality (back to 0).
            if (sameSectPlayer != null) {
                sameSectPlayer.m_150109_().m_6211_();
            }
            if (playerCultivation != null) {
                playerCultivation.clearSectDisplay();
                playerCultivation.setMorality(0);
            }
            if (sameSectPlayer != null) {
                sameSectPlayer.m_146870_();
            }
        }
    }
}
