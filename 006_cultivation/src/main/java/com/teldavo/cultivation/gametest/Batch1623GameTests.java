/*
 * Game tests for the cultivation mod: each static test builds players, NPCs or items in one shared
 * empty template, drives a single mechanism directly, and checks the outcome with
 * condition-plus-message assertions. The mechanisms are shield interception, kill rewards by realm
 * value, the committed-death ledger, and equipment and storage-bag handling. Tests that spawn
 * players or NPCs create them through the MirrorWaterClone fixture helpers and remove them in
 * finally blocks or in a shared cleanup runnable. Every passing path ends in pass(), which logs a
 * marker line before the test succeeds. Bag tests build filled bags with bagWith() and read
 * contents back from NBT with countIn(). The three nested records replace the menu's search
 * transport and slot synchronizer, so send order can be checked as plain strings.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.KillRealmValue;
import com.teldavo.cultivation.cultivation.equipment.AccessoryEffect;
import com.teldavo.cultivation.cultivation.equipment.EquipmentLoadoutView;
import com.teldavo.cultivation.cultivation.equipment.EquipmentSourceView;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.entity.QingxiaoYulinEntity;
import com.teldavo.cultivation.entity.npc.CorpseEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.BloodCultivationArtHandler;
import com.teldavo.cultivation.event.BloodthirstBladeHandler;
import com.teldavo.cultivation.event.CommittedDeathLedger;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.inventory.EquipmentSlotActionService;
import com.teldavo.cultivation.inventory.StorageBagMenu;
import com.teldavo.cultivation.inventory.TreasureItemPredicate;
import com.teldavo.cultivation.item.StorageBagItem;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerSynchronizer;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Fixtures for the personal spirit shield, kill rewards by realm value,
 * the committed-death ledger, and the natal and storage-bag equipment slots.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class Batch1623GameTests {
    /**
     * Batch name shared by most tests here; the ledger test alone uses its own batch string.
     */
    private static final String BATCH = "batch1623";
    /**
     * Structure template every test runs in; none of the tests place blocks from it, and the dump
     * test places its own chest.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";
    /**
     * Tolerance for float health comparisons, so 120.0 computed through absorption arithmetic
     * still matches.
     */
    private static final float HEALTH_EPSILON = 0.01F;

    /**
     * Holds only static test methods, so it is never instantiated.
     */
    private Batch1623GameTests() {
    }

    /**
     * With no shield up, a direct spell hit the shield cannot cover must not
     * end at the shield: the intercept does not pay, only the caller's own
     * hurt() pays for what it absorbs.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177047_ = 2L, m_177042_ = 60)
    public static void directSpellShieldNeverSwallowsAnUncoveredHit(GameTestHelper helper) {
        // Runs the shared support preparation before any fixture player is spawned into the level.
        ServerLevel level = MirrorWaterCloneGameTestSupport.prepare(helper);
        ServerPlayer owner = MirrorWaterCloneGameTestFixtures.fakePlayer(helper, level,
                "00000000-0000-0000-0000-000000162301", "Shield1623Owner", new BlockPos(4, 3, 7), 0.0F);
        ServerPlayer attacker = MirrorWaterCloneGameTestFixtures.externalCaster(helper, level,
                "00000000-0000-0000-0000-000000162302", "Shield1623Attacker", new BlockPos(6, 3, 7));
        try {
            // The owner starts with 100 Qi and knows the personal spirit shield spell; every later
            // Qi check is measured from this 100.
            CultivationData data = MirrorWaterCloneGameTestFixtures.preparePlayerFoundation(helper, owner, 100L,
                    Spell.PERSONAL_SPIRIT_SHIELD);
            // Raises max health to 200 so a 100-point hit cannot kill the owner and the leftover
            // health (120) stays a clear measure of how much passed through.
            AttributeInstance maxHealth = owner.m_21051_(Attributes.f_22276_);
            if (maxHealth != null) {
                maxHealth.m_22100_(200.0D);
            }
            // Health is set after the attribute change, since a value of 200 only fits once the
            // maximum allows it.
            owner.m_21153_(200.0F);
            // Clears the hurt-cooldown counter so the later hurt() call is not ignored as a repeat
            // hit.
            owner.f_19802_ = 0;
            // Starts from zero shield, so any shield value seen later must come from a purchase
            // made in this test.
            PersonalSpiritShieldHandler.clearShieldForTest(owner);
            Vec3 center = owner.m_20191_().m_82399_();

            // With no shield up and a 100-point hit, the intercept must return false and touch
            // neither Qi nor shield; a true here would mean the whole hit stopped at the shield.
            boolean swallowed = PersonalSpiritShieldHandler.interceptDirectSpellHit(owner, center, 100.0F, attacker,
                    attacker);
            // All three conditions must hold together: not swallowed, Qi still 100, shield still
            // 0.
            helper.m_246336_(!swallowed && data.getCurrentQi() == 100L
                            && PersonalSpiritShieldHandler.shieldValueForTest(owner) == 0.0D,
                    "BUG 1: no shield + 100 direct damage must NOT end at the shield (1622 bought 20 and discarded 80): swallowed="
                            + swallowed + ", qi=" + data.getCurrentQi() + ", shield="
                            + PersonalSpiritShieldHandler.shieldValueForTest(owner));

            // The caller's own hurt() is the path that buys shield: 10 Qi buys 20 points, 20 of
            // the 100 are absorbed and 80 reach the body, so health goes from 200 to 120 and Qi
            // from 100 to 90.
            boolean hurt = owner.m_6469_(SpellDamageSourceHelper.directSpell(attacker), 100.0F);
            helper.m_246336_(hurt && Math.abs(owner.m_21223_() - 120.0F) < HEALTH_EPSILON
                            && data.getCurrentQi() == 90L
                            && PersonalSpiritShieldHandler.shieldValueForTest(owner) == 0.0D,
                    "The caller's hurt() pays once (10 Qi -> 20), absorbs 20 and forwards 80: health="
                            + owner.m_21223_() + ", qi=" + data.getCurrentQi() + ", shield="
                            + PersonalSpiritShieldHandler.shieldValueForTest(owner));

            // A hit one purchase covers still ends at the shield and leaves 5
            // of the purchase behind.
            boolean covered = PersonalSpiritShieldHandler.interceptDirectSpellHit(owner, center, 15.0F, attacker,
                    attacker);
            // Second purchase: Qi 90 -> 80 buys 20 points, the 15-point hit uses 15 and leaves 5,
            // and health stays at 120 because nothing passes through.
            double shield = PersonalSpiritShieldHandler.shieldValueForTest(owner);
            helper.m_246336_(covered && Math.abs(owner.m_21223_() - 120.0F) < HEALTH_EPSILON
                            && data.getCurrentQi() == 80L && Math.abs(shield - 5.0D) < 1.0e-6D,
                    "A hit one purchase covers still ends at the shield and leaves a visible 5: covered=" + covered
                            + ", health=" + owner.m_21223_() + ", qi=" + data.getCurrentQi() + ", shield=" + shield);
            // Reached only if every assertion above held.
            pass(helper, "directspellshieldneverswallowsanuncoveredhit");
        } finally {
            // Runs whether the test passed or threw, so neither fake player is left in the shared
            // level.
            MirrorWaterCloneGameTestSupport.cleanupPlayer(level, attacker);
            MirrorWaterCloneGameTestSupport.cleanupPlayer(level, owner);
        }
    }

    /**
     * The same overflow on an NPC target: once one purchase is exhausted, the
     * rest of a direct spell hit must reach a wandering cultivator's body.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177047_ = 2L, m_177042_ = 60)
    public static void directSpellOverflowReachesAnNpcBody(GameTestHelper helper) {
        ServerLevel level = MirrorWaterCloneGameTestSupport.prepare(helper);
        ServerPlayer attacker = MirrorWaterCloneGameTestFixtures.externalCaster(helper, level,
                "00000000-0000-0000-0000-000000162310", "Shield1623NpcAttacker", new BlockPos(3, 3, 7));
        // The NPC is created with 10 Qi, exactly one purchase, so after the hit its Qi must be 0
        // and it cannot buy a second layer.
        WanderingCultivatorEntity npc = MirrorWaterCloneGameTestFixtures.createNpc(helper, level,
                new BlockPos(6, 3, 7), "BUG 1 shielded NPC", 10L, Spell.PERSONAL_SPIRIT_SHIELD);
        try {
            // Starts from zero shield so the single purchase is the only absorption.
            PersonalSpiritShieldHandler.clearShieldForTest(npc);
            // Full health plus a cleared hurt cooldown make any drop from the forwarded hit
            // visible and accepted.
            npc.m_21153_(npc.m_21233_());
            npc.f_19802_ = 0;
            float healthBefore = npc.m_21223_();
            Vec3 center = npc.m_20191_().m_82399_();

            // One purchase (10 Qi -> 20 shield) covers 20 of 30; the other 10
            // must reach the body. The intercept leaves the forwarding to the
            // caller, so forward it here as a caller would after a non-swallow.
            boolean ended = PersonalSpiritShieldHandler.interceptDirectSpellHit(npc, center, 30.0F, attacker, attacker);
            // Only forwards when the intercept did not end the hit; if it had returned true,
            // nothing would reach the body and the health check below would fail.
            if (!ended) {
                npc.m_6469_(SpellDamageSourceHelper.directSpell(attacker), 30.0F);
            }
            float healthAfter = npc.m_21223_();
            // Worked case: the 30-point hit buys 20 shield for 10 Qi, absorbs 20 and lets 10
            // through, so health must drop, Qi must be 0 and the shield fully spent.
            helper.m_246336_(!ended && healthAfter < healthBefore && npc.getCurrentQi() == 0L
                            && PersonalSpiritShieldHandler.shieldValueForTest(npc) == 0.0D,
                    "BUG 1 (NPC target): a 30 hit against a 20-point purchase must reach the body (1622 swallowed it whole): ended="
                            + ended + ", health " + healthBefore + " -> " + healthAfter + ", qi="
                            + npc.getCurrentQi() + ", shield="
                            + PersonalSpiritShieldHandler.shieldValueForTest(npc));
            pass(helper, "directspelloverflowreachesannpcbody");
        } finally {
            // Clears shield state kept for this NPC, then discards the NPC if it is still present,
            // before removing the attacker.
            PersonalSpiritShieldHandler.clearShieldForTest(npc);
            if (!npc.m_213877_()) {
                npc.m_146870_();
            }
            MirrorWaterCloneGameTestSupport.cleanupPlayer(level, attacker);
        }
    }

    /**
     * A real kill of a golden-core cultivator NPC is canceled into soul state;
     * the equipped Bloodthirst Demon Art must still pay the killer exactly
     * 3 + 10% of the victim's realm value and gain one Killing Intent stack,
     * and a duplicate death must pay nothing.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177047_ = 2L, m_177042_ = 100)
    public static void bloodthirstDemonArtPaysARealCultivatorKillByRealm(GameTestHelper helper) {
        ServerLevel level = MirrorWaterCloneGameTestSupport.prepare(helper);
        ServerPlayer killer = MirrorWaterCloneGameTestFixtures.externalCaster(helper, level,
                "00000000-0000-0000-0000-000000162303", "Blood1623Killer", new BlockPos(3, 3, 7));
        // Golden-core victim with a deterministic UUID; the cleanup below finds its corpse by that
        // UUID.
        WanderingCultivatorEntity victim = cultivatorNpc(helper, level, new BlockPos(6, 3, 7),
                "blood-1623-victim", Realm.GOLDEN_CORE);
        // May be null; the first assertion inside the try checks this before data is used.
        CultivationData data = CultivationCapability.get(killer).orElse(null);
        // Captured before any death so the corpse filter still has the owner id once the victim
        // changes state.
        java.util.UUID victimId = victim.m_20148_();
        // Shared cleanup: runs on every failure path and on the final success path, because the
        // test spans scheduled callbacks where a plain finally cannot cover the later ticks.
        Runnable cleanup = () -> {
            if (!victim.m_213877_()) {
                victim.m_146870_();
            }
            // Searches a 16-block inflated box around the victim for corpses owned by the victim's
            // UUID and discards each one, so nothing spawned by the death pipeline is left behind.
            for (CorpseEntity corpse : level.m_6443_(CorpseEntity.class,
                    victim.m_20191_().m_82400_(16.0D),
                    candidate -> victimId.equals(candidate.getOwnerUuid()))) {
                corpse.m_146870_();
            }
            MirrorWaterCloneGameTestSupport.cleanupPlayer(level, killer);
        };
        long realmValue;
        // Setup failures run cleanup and rethrow; once scheduling starts, cleanup moves into the
        // callbacks.
        try {
            helper.m_246336_(data != null, "the fake killer must expose cultivation capability");
            if (data == null) {
                return;
            }
            data.setRealm(Realm.GOLDEN_CORE);
            data.setCultivationProgress(0L);
            data.learnTechnique(Technique.BLOODTHIRST_DEMON_ART.id());
            data.setEquippedTechniqueId(Technique.BLOODTHIRST_DEMON_ART.id());
            // Realm value is captured from the live victim before the kill, so the expected reward
            // does not depend on state after the death.
            realmValue = KillRealmValue.snapshot(victim).value();
            // Fixture check: the snapshot must equal the formula for golden core at the victim's
            // sub-stage with layer 1 and no tribulations, and be at least 2800.
            helper.m_246336_(realmValue == KillRealmValue.forRealm(Realm.GOLDEN_CORE, victim.getSubStage(), 1L, 0)
                            && realmValue >= 2800L,
                    "fixture: a golden-core NPC is worth its golden-core bar; value=" + realmValue);
            // Real death attempt: the NPC death pipeline cancels it into soul
            // state.
            victim.f_19802_ = 0;
            // A 1.0E6 hit attributed to the killer is a real lethal attempt; the NPC death
            // pipeline cancels it into soul state, and the reward must still be paid.
            victim.m_6469_(level.m_269111_().m_269075_(killer), 1.0E6F);
        } catch (RuntimeException | Error failure) {
            cleanup.run();
            throw failure;
        }

        // Reward is 3 + floor(realmValue x 1000 / 10000), capped at the killer's max cultivation;
        // for a value of 2800 that is 3 + 280 = 283.
        long expected = Math.min(data.getMaxCultivation(),
                3L + realmValue * 1000L / 10000L);
        // Scheduled callback gives the death pipeline time to settle before reward and soul state
        // are checked.
        helper.m_177306_(3L, () -> {
            try {
                // Both conditions are required: the victim is a soul and still alive, which shows
                // the death was canceled and not completed.
                helper.m_246336_(victim.isNpcSoulState() && victim.m_6084_(),
                        "precondition: the real NPC death pipeline canceled the death into soul state");
                // Progress was set to 0 before the kill, so the current progress equals the reward
                // gained.
                long gained = data.getCultivationProgress();
                helper.m_246336_(gained == expected,
                        "BUG 2: killing a cultivator NPC must pay \u6bba\u622e\u8b49\u9053 3 + 10% of its realm bar "
                                + "(1622 paid 0 because the death is canceled): gained=" + gained + ", expected="
                                + expected + ", realmValue=" + realmValue);
                // Exactly one stack: a second stack would mean the single kill was counted twice.
                helper.m_246336_(BloodCultivationArtHandler.killIntentStacks(killer) == 1,
                        "the equipped art gains one Killing Intent stack from the NPC kill; stacks="
                                + BloodCultivationArtHandler.killIntentStacks(killer));

                // A later duplicate hit must pay nothing more: a soul refuses
                // further hits.
                victim.f_19802_ = 0;
                // A soul must refuse the hit, so hurt() returns false and no second kill can
                // happen.
                helper.m_246336_(!victim.m_6469_(level.m_269111_().m_269075_(killer), 1.0E6F),
                        "a soul refuses further hits, so it can never be killed for a second reward");
                // Neither an unmarked canceled death nor a repeated death event
                // may pay again.
                LivingDeathEvent guarded = new LivingDeathEvent(victim, level.m_269111_().m_269075_(killer));
                // A canceled death event that was never marked committed must pay nothing when
                // handed to the handler.
                guarded.setCanceled(true);
                BloodthirstBladeHandler.onLivingDeath(guarded);
                // A second, uncanceled death event for a victim that is still alive must also pay
                // nothing.
                BloodthirstBladeHandler.onLivingDeath(new LivingDeathEvent(victim,
                        level.m_269111_().m_269075_(killer)));
            } catch (RuntimeException | Error failure) {
                cleanup.run();
                throw failure;
            }
            // Baseline for the second check: any change after this point means a duplicate
            // payment.
            long afterFirst = data.getCultivationProgress();
            // Checks a few ticks later so that any delayed payout from the handler calls above
            // would already show.
            helper.m_177306_(3L, () -> {
                try {
                    // Progress must be unchanged and the stack count still 1.
                    helper.m_246336_(data.getCultivationProgress() == afterFirst
                                    && BloodCultivationArtHandler.killIntentStacks(killer) == 1,
                            "an unmarked canceled death or a still-alive victim pays nothing: before="
                                    + afterFirst + ", after=" + data.getCultivationProgress() + ", stacks="
                                    + BloodCultivationArtHandler.killIntentStacks(killer));
                    // Cleanup runs before pass() so the fixtures are gone when the test is
                    // reported done.
                    cleanup.run();
                    pass(helper, "bloodthirstdemonartpaysarealcultivatorkillbyrealm");
                } catch (RuntimeException | Error failure) {
                    cleanup.run();
                    throw failure;
                }
            });
        });
    }

    /**
     * Pure-function test: no entities are spawned, so there is no setup delay and nothing to clean
     * up.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177042_ = 40)
    public static void killRealmValueScalesWithTheVictimsRealm(GameTestHelper helper) {
        // Qi refining is worth layer x100, capped at layer 13.
        helper.m_246336_(KillRealmValue.forRealm(Realm.MORTAL, SubStage.EARLY, 1L, 0) == 0L,
                "mortals carry no realm value");
        // Worked numbers: layer 1 gives 100, layer 13 gives 1300, and layer 2000 is clamped to 13
        // and gives 1300 again.
        helper.m_246336_(KillRealmValue.forRealm(Realm.QI_REFINING, SubStage.EARLY, 1L, 0) == 100L
                        && KillRealmValue.forRealm(Realm.QI_REFINING, SubStage.EARLY, 13L, 0) == 1300L
                        && KillRealmValue.forRealm(Realm.QI_REFINING, SubStage.EARLY, 2000L, 0) == 1300L,
                "qi refining = layer x100, capped at layer 13");

        // Every higher realm is worth more.
        Realm[] ladder = {Realm.QI_REFINING, Realm.FOUNDATION_BUILDING, Realm.GOLDEN_CORE, Realm.NASCENT_SOUL,
                Realm.SOUL_FORMATION, Realm.VOID_REFINING, Realm.BODY_INTEGRATION, Realm.MAHAYANA,
                Realm.TRIBULATION_TRANSCENDENCE, Realm.TRUE_IMMORTAL};
        // Starts at -1 so the first realm only needs a non-negative value; each later realm must
        // be strictly greater than the one before.
        long previous = -1L;
        for (Realm realm : ladder) {
            long value = KillRealmValue.forRealm(realm, SubStage.EARLY, 13L, 0);
            helper.m_246336_(value > previous, "higher realms must be worth more: " + realm + "=" + value
                    + " after " + previous);
            previous = value;
        }

        // Loose immortals add 1000 per tribulation, capped at 81.
        long loose1 = KillRealmValue.forRealm(Realm.LOOSE_IMMORTAL, SubStage.EARLY, 1L, 1);
        // Layer 1 throughout, so only the tribulation count varies: 81 - 1 = 80 tribulations x
        // 1000 = 80,000, and 200 is clamped to 81.
        long loose81 = KillRealmValue.forRealm(Realm.LOOSE_IMMORTAL, SubStage.EARLY, 1L, 81);
        long loose200 = KillRealmValue.forRealm(Realm.LOOSE_IMMORTAL, SubStage.EARLY, 1L, 200);
        helper.m_246336_(loose81 - loose1 == 80_000L && loose200 == loose81,
                "loose immortals add 1000 per tribulation, capped at 81: 1=" + loose1 + ", 81=" + loose81
                        + ", 200=" + loose200);

        // Only the third argument matters for realmBonus here: the checked numbers fit value x
        // rate / 10000, floored.
        BloodCultivationArtHandler.CultivationReward demon =
                new BloodCultivationArtHandler.CultivationReward(3, 60, 1000);
        BloodCultivationArtHandler.CultivationReward asura =
                new BloodCultivationArtHandler.CultivationReward(1, 20, 333);
        // Worked numbers: 2800 x 1000 / 10000 = 280; 2800 x 333 / 10000 = 93.24, floored to 93; 0
        // gives 0; 5 x 1000 / 10000 = 0.5, which floors to 0 but is raised to the minimum of 1
        // because the value is non-zero.
        helper.m_246336_(demon.realmBonus(2800L) == 280L && asura.realmBonus(2800L) == 93L
                        && demon.realmBonus(0L) == 0L && demon.realmBonus(5L) == 1L,
                "\u9b54\u529f 10% / \u4fee\u7f85 3.33% of the realm value, floor, at least 1 when eligible: demon="
                        + demon.realmBonus(2800L) + ", asura=" + asura.realmBonus(2800L));
        pass(helper, "killrealmvaluescaleswiththevictimsrealm");
    }

    /**
     * Players, Tianji envoys and spirit beasts carry no realm value, even at
     * the same realm as an eligible cultivator NPC.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177042_ = 40)
    public static void killRealmValueExcludesPlayersAndTianjiEnvoys(GameTestHelper helper) {
        // Uses the helper's level and mock player directly; nothing here needs the fake-player
        // fixtures.
        ServerLevel level = helper.m_177100_();
        Player mock = helper.m_177368_();
        // Sets golden core only if the capability is present; the assertion below fails the test
        // if it is absent.
        CultivationCapability.get(mock).ifPresent(data -> data.setRealm(Realm.GOLDEN_CORE));
        helper.m_246336_(CultivationCapability.get(mock)
                        .map(data -> data.getRealm() == Realm.GOLDEN_CORE).orElse(false),
                "precondition: the mock player carries a golden-core realm");
        WanderingCultivatorEntity plain = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        WanderingCultivatorEntity envoy = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        helper.m_246336_(plain != null && envoy != null, "cultivators must be creatable");
        if (plain == null || envoy == null) {
            return;
        }
        plain.setRealmForGameTest(Realm.GOLDEN_CORE);
        envoy.setRealmForGameTest(Realm.GOLDEN_CORE);
        // The Role entry set on the envoy's Tianji state is the only difference between envoy and
        // plain; both are golden core.
        CompoundTag envoyState = new CompoundTag();
        envoyState.m_128405_("Role", 2);
        envoy.setTianjiState(envoyState);
        // Neither cultivator is added to the level; the snapshot is read from the unspawned
        // entities.
        long plainValue = KillRealmValue.snapshot(plain).value();
        // Players and envoys of the same realm must be worth nothing.
        helper.m_246336_(plainValue >= 2800L && !KillRealmValue.snapshot(mock).eligible()
                        && !KillRealmValue.snapshot(envoy).eligible(),
                "a golden-core NPC is worth its bar (" + plainValue + "); a player and a Tianji envoy of the same realm are worth nothing");

        // Spirit beasts are exempt too: a golden-core spirit beast is worth 0.
        QingxiaoYulinEntity beast = ModEntities.QINGXIAO_YULIN.get().m_20615_(level);
        helper.m_246336_(beast != null, "a spirit beast must be creatable");
        if (beast == null) {
            return;
        }
        try {
            // The beast is configured (the same call that cultivatorNpc applies to its NPC),
            // positioned and marked as a fixture before it enters the level.
            beast.m_21557_(true);
            BlockPos pos = helper.m_177449_(new BlockPos(6, 3, 6));
            beast.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, 0.0F, 0.0F);
            GameTestEntityIsolationHooks.markFixture(helper, beast,
                    "teldavo_gametest:mirror_water_clone_fixture");
            // Forces golden core so the beast matches the NPC's realm and only its kind can
            // explain a zero value.
            beast.setInnateRealmOverrideForGameTest(Realm.GOLDEN_CORE);
            beast.m_146762_(0);
            // Returns whether the level accepted the entity; a spawn that failed would make the
            // realm checks below meaningless.
            helper.m_246336_(level.m_7967_(beast), "the spirit beast must enter the level");
            helper.m_246336_(beast.getRealm() == Realm.GOLDEN_CORE,
                    "precondition: the spirit beast is golden core, got " + beast.getRealm());
            // Eligibility, not just the number, must be false; the value is printed only to help
            // diagnose a failure.
            helper.m_246336_(!KillRealmValue.snapshot(beast).eligible(),
                    "a golden-core spirit beast is worth nothing (only cultivator NPCs carry a realm value); got "
                            + KillRealmValue.snapshot(beast).value());
        } finally {
            // Discards the beast whether or not the assertions passed.
            if (!beast.m_213877_()) {
                beast.m_146870_();
            }
        }
        pass(helper, "killrealmvalueexcludesplayersandtianjienvoys");
    }

    /**
     * A committed-death mark must survive the END of the tick it was made in
     * and be forgotten at the next tick's END, and the death-time max-health
     * snapshot must not follow later attribute changes. Driven directly
     * against the ledger.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = "batch1623ledger",
            m_177042_ = 40)
    public static void committedDeathMarksOutliveTheirOwnTickEnd(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // Never added to the level; the ledger is keyed by the event and entity objects alone.
        WanderingCultivatorEntity probe = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        helper.m_246336_(probe != null, "a cultivator must be creatable");
        if (probe == null) {
            return;
        }
        net.minecraftforge.event.entity.living.LivingDeathEvent event = new net.minecraftforge.event.entity.living.LivingDeathEvent(
                probe, level.m_269111_().m_269264_());

        // A later max-health change cannot rewrite the captured snapshot: the
        // soul transition drops HP bonuses through this very attribute.
        double maxAtDeath = probe.m_21233_();
        // Snapshot taken before the attribute change; recording it afterwards would capture the
        // raised value and hide the problem this test checks for.
        CommittedDeathLedger.recordDeathTimeSnapshot(event, probe);
        // Raises max health by 50 after the snapshot; the ledger must still report the earlier
        // value.
        AttributeInstance maxHealth = probe.m_21051_(Attributes.f_22276_);
        if (maxHealth != null) {
            maxHealth.m_22100_(maxAtDeath + 50.0D);
        }
        helper.m_246336_(Math.abs(CommittedDeathLedger.deathTimeMaxHealth(event, probe) - maxAtDeath) < 1.0e-6D,
                "the death-time snapshot wins over a later change (soul transition drops HP bonuses)");

        // Marks and then settles at the current server tick: the mark must survive settling of its
        // own tick.
        CommittedDeathLedger.markCommitted(event);
        long tick = level.m_7654_().m_129921_();
        CommittedDeathLedger.settleForGameTest(tick);
        helper.m_246336_(CommittedDeathLedger.isMarkedCommitted(event)
                        && CommittedDeathLedger.isCommitted(event, probe),
                "a mark must survive the END of the tick it was made in");

        // Settling one tick later must drop the entry entirely, not merely unmark it.
        CommittedDeathLedger.settleForGameTest(tick + 1);
        helper.m_246336_(!CommittedDeathLedger.hasEntryForGameTest(event),
                "and be forgotten at the next tick's END");
        pass(helper, "committeddeathmarksoutlivetheirowntickend");
    }

    /**
     * The natal slot takes any treasure, weapon or accessory; the bag slot
     * takes only storage bags. Both survive the save round trip, the bag's
     * contents with them.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177042_ = 40)
    public static void natalAndBagSlotsAdmitTheirKindsAndRoundTrip(GameTestHelper helper) {
        ItemStack sword = new ItemStack(ModItems.PEACH_SWORD.get());
        ItemStack ring = new ItemStack(ModItems.SPIRIT_GATHERING_RING.get());
        ItemStack token = new ItemStack(ModItems.SECT_TOKEN.get());
        ItemStack bag = bagWith(ModItems.STORAGE_BAG_LOW.get(), new ItemStack(Items.f_42415_, 7),
                new ItemStack(ModItems.SECT_TOKEN.get()));
        // Slots 12 and 13 come after the earlier equipment slots; 11 is still an accessory slot,
        // as the next check requires.
        int natal = 12;
        int bagSlot = 13;

        // Fourteen slots in total, so 13 is the last index.
        helper.m_246336_(CultivationData.equipmentSlotCount() == 14 && CultivationData.isNatalTreasureSlotIndex(natal)
                        && CultivationData.isStorageBagSlotIndex(bagSlot)
                        && !CultivationData.isAccessorySlotIndex(natal)
                        && !CultivationData.isAccessorySlotIndex(bagSlot)
                        && CultivationData.isAccessorySlotIndex(11),
                "the two slots are appended at 12 and 13 and are never accessory slots");
        // The bag is refused in the natal slot even though it is an item; so is the plain vanilla
        // stack checked last.
        helper.m_246336_(TreasureItemPredicate.mayPlaceInEquipmentSlot(natal, sword)
                        && TreasureItemPredicate.mayPlaceInEquipmentSlot(natal, ring)
                        && TreasureItemPredicate.mayPlaceInEquipmentSlot(natal, token)
                        && !TreasureItemPredicate.mayPlaceInEquipmentSlot(natal, bag)
                        && !TreasureItemPredicate.mayPlaceInEquipmentSlot(natal, new ItemStack(Items.f_42329_)),
                "the natal slot takes any treasure, weapon or accessory, nothing else");
        // Slots 4 and 0 stand for the other slots here: a bag must be refused outside slot 13.
        helper.m_246336_(TreasureItemPredicate.mayPlaceInEquipmentSlot(bagSlot, bag)
                        && !TreasureItemPredicate.mayPlaceInEquipmentSlot(bagSlot, sword)
                        && !TreasureItemPredicate.mayPlaceInEquipmentSlot(4, bag)
                        && !TreasureItemPredicate.mayPlaceInEquipmentSlot(0, bag),
                "the bag slot takes only storage bags, and no other slot takes a bag");

        // Fresh data objects on both sides, so the round trip goes only through the saved NBT.
        CultivationData source = new CultivationData();
        source.setEquipmentSlotCopy(natal, sword);
        source.setEquipmentSlotCopy(bagSlot, bag);
        // Full server serialization, which keeps bag contents; the client form below strips them.
        CompoundTag saved = source.serializeNBT();
        CultivationData loaded = new CultivationData();
        loaded.deserializeNBT(saved);
        // The stack comparison takes NBT into account, so the bag only matches if its stored
        // contents came back intact.
        helper.m_246336_(ItemStack.m_41728_(loaded.getNatalTreasure(), sword)
                        && ItemStack.m_41728_(loaded.getEquippedStorageBag(), bag),
                "both slots survive the disk round trip with the bag contents intact");

        // The client sync strips the equipped bag down to its sect tokens and
        // leaves the server copy untouched.
        CompoundTag client = source.serializeNBTForClient();
        CompoundTag clientBagTag = null;
        // Type 10 is the NBT compound tag type, so this reads the slot rows as compounds.
        net.minecraft.nbt.ListTag rows = client.m_128437_("equipmentSlots", 10);
        for (int i = 0; i < rows.size(); i++) {
            CompoundTag row = rows.m_128728_(i);
            // Masks the stored Slot byte to 0-255 so an index is compared as unsigned.
            if ((row.m_128445_("Slot") & 0xFF) == bagSlot) {
                clientBagTag = row.m_128469_("tag");
            }
        }
        // -1 marks that the bag row was not found, which keeps the two failure cases apart in the
        // message.
        int clientEntries = clientBagTag == null ? -1
                : clientBagTag.m_128437_("BagItems", 10).size();
        // The client copy keeps only the sect token, so there is 1 entry. TeldavoClientEntries
        // still records the original 2, so the client knows the view is partial. The server copy
        // must still hold both stacks.
        helper.m_246336_(clientBagTag != null && clientEntries == 1
                        && clientBagTag.m_128471_("TeldavoClientView")
                        && clientBagTag.m_128451_("TeldavoClientEntries") == 2
                        && ItemStack.m_41728_(source.getEquippedStorageBag(), bag),
                "the client sync strips the equipped bag to its sect tokens (barrier passage) without touching the server copy; entries="
                        + clientEntries);
        // Loading the stripped client form must still put a bag of the right item type into the
        // bag slot.
        CultivationData clientData = new CultivationData();
        clientData.deserializeNBT(client);
        helper.m_246336_(clientData.getEquippedStorageBag().m_41720_() == ModItems.STORAGE_BAG_LOW.get(),
                "the stripped client view still loads into the bag slot");
        pass(helper, "natalandbagslotsadmittheirkindsandroundtrip");
    }

    /**
     * An accessory in the natal slot joins the loadout as ACCESSORY #4, a
     * natal weapon as TREASURE #4, and the storage-bag slot is never an
     * equipment source.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177047_ = 2L, m_177042_ = 40)
    public static void natalSlotCountsByItemKindAndBagSlotIsNoSource(GameTestHelper helper) {
        ServerLevel level = MirrorWaterCloneGameTestSupport.prepare(helper);
        ServerPlayer player = MirrorWaterCloneGameTestFixtures.externalCaster(helper, level,
                "00000000-0000-0000-0000-000000162304", "Natal1623", new BlockPos(4, 3, 7));
        try {
            // Throws at once if the capability is missing, since every step below depends on it.
            CultivationData data = CultivationCapability.get(player).orElseThrow();
            // Puts a ring in natal slot 12; the lookups below must treat it as an accessory.
            data.setEquipmentSlotCopy(12,
                    new ItemStack(ModItems.SPIRIT_GATHERING_RING.get()));
            helper.m_246336_(!EquipmentSourceView.findAccessory(player, AccessoryEffect.SPIRIT_GATHERING).m_41619_(),
                    "an accessory in the natal slot is a formal accessory source");
            // The loadout reports the natal accessory with slot index 8.
            helper.m_246336_(EquipmentLoadoutView.allFormalSources(player).stream()
                            .anyMatch(source -> source.kind() == EquipmentLoadoutView.SourceKind.ACCESSORY
                                    && source.slotIndex() == 8),
                    "the natal accessory joins the loadout as ACCESSORY #4");

            // Replacing the ring with a sword must switch the natal source from accessory to
            // treasure and remove the ring from accessory lookups.
            data.setEquipmentSlotCopy(12,
                    new ItemStack(ModItems.PEACH_SWORD.get()));
            data.setEquipmentSlotCopy(13,
                    new ItemStack(ModItems.STORAGE_BAG_LOW.get()));
            List<EquipmentLoadoutView.FormalSource> sources = EquipmentLoadoutView.allFormalSources(player);
            // Three conditions: a treasure source at index 4, no source whose item is a storage
            // bag, and no spirit-gathering accessory left.
            helper.m_246336_(sources.stream().anyMatch(source -> source.kind() == EquipmentLoadoutView.SourceKind.TREASURE
                                    && source.slotIndex() == 4)
                            && sources.stream().noneMatch(source -> source.stack().m_41720_()
                                    instanceof com.teldavo.cultivation.item.StorageBagItem)
                            && EquipmentSourceView.findAccessory(player, AccessoryEffect.SPIRIT_GATHERING).m_41619_(),
                    "a natal weapon is TREASURE #4; the bag slot is never an equipment source");
            pass(helper, "natalslotcountsbyitemkindandbagslotisnosource");
        } finally {
            MirrorWaterCloneGameTestSupport.cleanupPlayer(level, player);
        }
    }

    /**
     * A full bag must equip without its contents travelling in the action
     * packet: the expected source is compared content-stripped, both on equip
     * and on unequip with the client's hollow copy.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177047_ = 2L, m_177042_ = 40)
    public static void fullBagEquipsWithoutShippingItsContents(GameTestHelper helper) {
        ServerLevel level = MirrorWaterCloneGameTestSupport.prepare(helper);
        ServerPlayer player = MirrorWaterCloneGameTestFixtures.externalCaster(helper, level,
                "00000000-0000-0000-0000-000000162305", "BagEquip1623", new BlockPos(4, 3, 7));
        try {
            CultivationData data = CultivationCapability.get(player).orElseThrow();
            // Forty books, each carrying about 900 characters of filler, come to roughly 36 KB of
            // contents, more than the 32 KB client-to-server cap named in the message.
            ItemStack[] contents = new ItemStack[40];
            for (int i = 0; i < contents.length; i++) {
                ItemStack book = new ItemStack(Items.f_42614_);
                // The index suffix makes each filler unique, so no two books can merge in the bag.
                book.m_41784_().m_128359_("filler", "x".repeat(900) + i);
                contents[i] = book;
            }
            ItemStack bag = bagWith(ModItems.STORAGE_BAG_SUPREME.get(), contents);
            // The inventory holds a copy of the bag; the expected source is then copied from what
            // the inventory actually holds.
            player.m_150109_().m_6836_(0, bag.m_41777_());
            ItemStack expected = player.m_150109_().m_8020_(0).m_41777_();

            // Encodes the packet into an unpooled buffer only to measure its size; it is never
            // sent.
            net.minecraft.network.FriendlyByteBuf buffer = new net.minecraft.network.FriendlyByteBuf(
                    io.netty.buffer.Unpooled.buffer());
            com.teldavo.cultivation.network.EquipmentSlotActionPacket.encode(
                    new com.teldavo.cultivation.network.EquipmentSlotActionPacket(
                            com.teldavo.cultivation.network.EquipmentSlotActionPacket.Action.EQUIP_FROM_INVENTORY,
                            0, 13, expected), buffer);
            // Under 1024 bytes is only possible if the 40 books were left out of the encoded
            // expected stack.
            int encodedBytes = buffer.readableBytes();
            // Releases the buffer before asserting, so a failed check does not leave it
            // unreleased.
            buffer.release();
            helper.m_246336_(encodedBytes < 1024,
                    "the drag packet must not carry the bag contents (client->server cap 32 KB); bytes="
                            + encodedBytes);

            // The expected source is passed with its contents stripped, as a client would send it;
            // the service must still match it against the full bag in inventory slot 0.
            EquipmentSlotActionService.Result equip = EquipmentSlotActionService.apply(player,
                    EquipmentSlotActionService.Action.EQUIP_FROM_INVENTORY, 0,
                    13,
                    StorageBagItem.withoutContents(expected));
            ItemStack equipped = data.getEquippedStorageBag();
            // -1 means the equipped bag has no tag at all, which is kept apart from a tag with
            // zero entries.
            int equippedEntries = equipped.m_41783_() == null ? -1
                    : equipped.m_41783_().m_128437_("BagItems", 10).size();
            // Applied, inventory slot 0 empty, and all 40 books inside the equipped bag.
            helper.m_246336_(equip == EquipmentSlotActionService.Result.APPLIED
                            && player.m_150109_().m_8020_(0).m_41619_() && equippedEntries == 40,
                    "a stripped expected-source still matches and the full bag moves intact: result=" + equip
                            + ", entries=" + equippedEntries);

            // Unequip quotes the client's own, hollow copy of the bag as the
            // expected source.
            CompoundTag clientView = data.serializeNBTForClient();
            CultivationData client = new CultivationData();
            client.deserializeNBT(clientView);
            // Unequips slot 13 with -1 as the other index, quoting the stripped client copy of the
            // bag as the expected source.
            EquipmentSlotActionService.Result unequip = EquipmentSlotActionService.apply(player,
                    EquipmentSlotActionService.Action.UNEQUIP_TO_INVENTORY,
                    13, -1,
                    client.getEquippedStorageBag());
            // Slot 0 was emptied by the equip, so the returning bag is expected there.
            ItemStack back = player.m_150109_().m_8020_(0);
            int backEntries = back.m_41783_() == null ? -1
                    : back.m_41783_().m_128437_("BagItems", 10).size();
            // The bag slot is empty again and the bag in inventory still holds all 40 books.
            helper.m_246336_(unequip == EquipmentSlotActionService.Result.APPLIED
                            && data.getEquippedStorageBag().m_41619_() && backEntries == 40,
                    "unequipping with the client's hollow copy as the expected source works and keeps the contents: result=" + unequip
                            + ", entries=" + backEntries);
            pass(helper, "fullbagequipswithoutshippingitscontents");
        } finally {
            MirrorWaterCloneGameTestSupport.cleanupPlayer(level, player);
        }
    }

    /**
     * A bag opened FROM the slot binds to the slot's live instance: it closes
     * once the instance is replaced (the respawn clone copy, a swap through
     * the cultivation screen) instead of orphaning its view, and it locks no
     * inventory slot - the slot is not an inventory slot.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177047_ = 2L, m_177042_ = 40)
    public static void equippedBagMenuFollowsTheLiveSlotInstance(GameTestHelper helper) {
        ServerLevel level = MirrorWaterCloneGameTestSupport.prepare(helper);
        ServerPlayer player = MirrorWaterCloneGameTestFixtures.externalCaster(helper, level,
                "00000000-0000-0000-0000-000000162306", "BagMenu1623", new BlockPos(4, 3, 7));
        try {
            CultivationData data = CultivationCapability.get(player).orElseThrow();
            // The equipped bag holds three items of one kind; the menu's first slot is checked
            // against that item.
            data.setEquipmentSlotCopy(13,
                    bagWith(ModItems.STORAGE_BAG_LOW.get(), new ItemStack(Items.f_42616_, 3)));
            ItemStack live = data.getEquippedStorageBag();
            // Bound to the equipment source at slot 13 and to this exact stack instance; validity
            // checks later compare against the slot's current instance.
            StorageBagMenu menu = new StorageBagMenu(1, player.m_150109_(), live,
                    StorageBagMenu.BagSource.EQUIPMENT, 13,
                    com.teldavo.cultivation.cultivation.ItemTier.LOW, -1);

            // No inventory slot is locked: inventory slot 9 stays pickable.
            Slot inventoryNine = null;
            // Looks for the menu slot backed by player inventory index 9.
            for (Slot slot : menu.f_38839_) {
                if (slot.f_40218_ == player.m_150109_() && slot.m_150661_() == 9) {
                    inventoryNine = slot;
                }
            }
            // Valid, first bag cell shows the stored item, and inventory slot 9 can still be
            // picked up.
            helper.m_246336_(menu.m_6875_(player) && menu.f_38839_.get(0).m_7993_().m_150930_(Items.f_42616_)
                            && inventoryNine != null && inventoryNine.m_8010_(player),
                    "an equipped-bag menu is valid, shows the bag, and locks no inventory slot");

            // The swap in the cultivation screen replaces the slot instance;
            // the open menu's view is an orphan and must close.
            data.setEquipmentSlotCopy(13, live.m_41777_());
            // The copy has the same item and contents but is a new instance, and that alone must
            // make the menu invalid.
            helper.m_246336_(!menu.m_6875_(player),
                    "replacing the slot instance (respawn clone copy, a swap in the cultivation screen) closes the menu");
            pass(helper, "equippedbagmenufollowstheliveslotinstance");
        } finally {
            MirrorWaterCloneGameTestSupport.cleanupPlayer(level, player);
        }
    }

    /**
     * Pickup routing: the storage-bag slot is the main bag and collects first;
     * its auto-pickup toggle off hands the overflow to the carried bag.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177047_ = 2L, m_177042_ = 40)
    public static void autoPickupFillsTheEquippedBagFirst(GameTestHelper helper) {
        ServerLevel level = MirrorWaterCloneGameTestSupport.prepare(helper);
        ServerPlayer player = MirrorWaterCloneGameTestFixtures.externalCaster(helper, level,
                "00000000-0000-0000-0000-000000162309", "BagPickup1623", new BlockPos(4, 3, 7));
        try {
            CultivationData data = CultivationCapability.get(player).orElseThrow();
            // Both bags start empty, so each count below comes only from these pickups.
            data.setEquipmentSlotCopy(13,
                    new ItemStack(ModItems.STORAGE_BAG_LOW.get()));
            // The carried bag goes into inventory slot 0.
            player.m_150109_().m_6836_(0, new ItemStack(ModItems.STORAGE_BAG_LOW.get()));
            // References to the live stacks, so countIn reads the state the handler wrote.
            ItemStack equipped = data.getEquippedStorageBag();
            ItemStack carried = player.m_150109_().m_8020_(0);

            // Five items; cancelling the event means the handler took them into a bag and not into
            // the inventory.
            EntityItemPickupEvent first = pickup(level, player, new ItemStack(Items.f_42616_, 5));
            helper.m_246336_(first.isCanceled() && countIn(equipped, Items.f_42616_) == 5
                            && countIn(carried, Items.f_42616_) == 0,
                    "the storage-bag slot is the main bag: it collects first; equipped="
                            + countIn(equipped, Items.f_42616_) + ", carried=" + countIn(carried, Items.f_42616_));

            // Turns off auto-pickup on the equipped bag only; the carried bag keeps its setting.
            StorageBagItem.setAutoPickupEnabled(equipped, false);
            EntityItemPickupEvent second = pickup(level, player, new ItemStack(Items.f_42616_, 4));
            // The equipped bag stays at 5 and the carried bag receives the 4 new items.
            helper.m_246336_(second.isCanceled() && countIn(equipped, Items.f_42616_) == 5
                            && countIn(carried, Items.f_42616_) == 4,
                    "with its auto-pickup off, pickups fall through to the carried bag; equipped="
                            + countIn(equipped, Items.f_42616_) + ", carried=" + countIn(carried, Items.f_42616_));
            pass(helper, "autopickupfillstheequippedbagfirst");
        } finally {
            MirrorWaterCloneGameTestSupport.cleanupPlayer(level, player);
        }
    }

    /**
     * The filter result is acknowledged before any slot resend, so the client
     * can never paint a stale window for the fresh mapping.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177047_ = 2L, m_177042_ = 40)
    public static void bagSearchMappingIsAcknowledgedBeforeTheWindowResend(GameTestHelper helper) {
        ServerLevel level = MirrorWaterCloneGameTestSupport.prepare(helper);
        ServerPlayer player = MirrorWaterCloneGameTestFixtures.externalCaster(helper, level,
                "00000000-0000-0000-0000-000000162307", "BagSearch1623", new BlockPos(4, 3, 7));
        try {
            // The supreme tier is used because the bag needs cells at indices 0, 50 and 100.
            ItemStack bag = new ItemStack(ModItems.STORAGE_BAG_SUPREME.get());
            SimpleContainer contents = StorageBagItem.loadContainer(bag,
                    com.teldavo.cultivation.cultivation.ItemTier.SUPREME);
            // Three filled cells: index 0 with 5 of one item, 50 with 2 and 100 with 3 of another;
            // the filter below targets 50 and 100.
            contents.m_6836_(0, new ItemStack(Items.f_42329_, 5));
            contents.m_6836_(50, new ItemStack(Items.f_42415_, 2));
            contents.m_6836_(100, new ItemStack(Items.f_42415_, 3));
            StorageBagItem.saveContainer(bag, contents);
            player.m_150109_().m_6836_(0, bag);
            // Menu on the bag in inventory slot 0; index 0 is passed as the bag's inventory slot.
            StorageBagMenu menu = new StorageBagMenu(2, player.m_150109_(), bag, 0,
                    com.teldavo.cultivation.cultivation.ItemTier.SUPREME);
            List<String> events = new ArrayList<>();
            // Records every slot resend in order; it goes into the same list as the transport
            // events so the order between them is visible.
            menu.m_150416_(new Recorder(events));
            // Row offset packets are recorded in the same list.
            menu.setRowOffsetPacketSinkForGameTest(offset -> events.add("offset:" + offset));
            menu.setSearchTransportForGameTest(new RecordingTransport(events));
            // Drops events from setup so indexes start at the filter request.
            events.clear();
            long now = level.m_46467_();

            // Request id 7 with raw indices: the duplicate 50 and the out-of-range 999 and -3 must
            // be dropped, leaving [50, 100].
            menu.handleSearch(StorageBagMenu.SearchOp.FILTER, 7, false, new int[] {50, 100, 50, 999, -3}, now);
            // indexOf returns -1 when the ack is missing, which fails the check below.
            int ack = events.indexOf("ack:7:true:[50, 100]");
            // -1 if no slot resend happened; then firstSlot > ack cannot hold and the check fails.
            int firstSlot = -1;
            for (int i = 0; i < events.size(); i++) {
                if (events.get(i).startsWith("slot:")) {
                    firstSlot = i;
                    break;
                }
            }
            // The ack must exist and come strictly before the first slot resend.
            helper.m_246336_(ack >= 0 && firstSlot > ack,
                    "the sanitized mapping [50, 100] must be acknowledged before any slot resend: events=" + events);
            // Cell 0 shows index 50 (count 2) and cell 1 shows index 100 (count 3); cell 2 is an
            // empty filter hole that refuses insertion, and a filtered view cannot scroll.
            helper.m_246336_(menu.f_38839_.get(0).m_7993_().m_41613_() == 2
                            && menu.f_38839_.get(1).m_7993_().m_41613_() == 3
                            && menu.f_38839_.get(2).m_7993_().m_41619_()
                            && menu.isFilterHole(2) && !menu.f_38839_.get(2).m_5857_(new ItemStack(Items.f_41905_))
                            && !menu.isScrollable(),
                    "visible cells follow the filter; cells past it are inert holes");

            // Clearing is acknowledged first and restores the plain window.
            events.clear();
            // Request id 8 clears; the timestamp is one tick later than the filter request.
            menu.handleSearch(StorageBagMenu.SearchOp.CLEAR, 8, false, new int[0], now + 1L);
            // The ack must be the very first event, after which cell 0 again shows bag index 0 and
            // scrolling is back.
            helper.m_246336_(events.indexOf("ack:8:false:[]") == 0
                            && menu.f_38839_.get(0).m_7993_().m_150930_(Items.f_42329_) && menu.isScrollable(),
                    "clearing is acknowledged first and restores the plain window: events=" + events);
            pass(helper, "bagsearchmappingisacknowledgedbeforethewindowresend");
        } finally {
            MirrorWaterCloneGameTestSupport.cleanupPlayer(level, player);
        }
    }

    /**
     * The mirror is one whole-bag send, not slot paint: the subscribe sends the
     * bag once, a repeated subscribe sends nothing, and an insertion sends
     * exactly its changed cell - never the rest of the bag again.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177047_ = 2L, m_177042_ = 40)
    public static void bagSearchMirrorSendsTheWholeBagThenOnlyChanges(GameTestHelper helper) {
        ServerLevel level = MirrorWaterCloneGameTestSupport.prepare(helper);
        ServerPlayer player = MirrorWaterCloneGameTestFixtures.externalCaster(helper, level,
                "00000000-0000-0000-0000-000000162308", "BagMirror1623", new BlockPos(4, 3, 7));
        try {
            // Three single stacks; the full mirror below must report exactly 3 entries.
            ItemStack bag = bagWith(ModItems.STORAGE_BAG_HIGH.get(),
                    new ItemStack(Items.f_42329_), new ItemStack(Items.f_41905_), new ItemStack(Items.f_41904_));
            player.m_150109_().m_6836_(0, bag);
            StorageBagMenu menu = new StorageBagMenu(3, player.m_150109_(), bag, 0,
                    com.teldavo.cultivation.cultivation.ItemTier.HIGH);
            // A synchronizer is attached but recorded into a throwaway list, so only transport
            // events are counted.
            menu.m_150416_(new Recorder(new ArrayList<>()));
            List<String> events = new ArrayList<>();
            menu.setSearchTransportForGameTest(new RecordingTransport(events));

            // Two identical subscribes: the second must send nothing.
            menu.handleSearch(StorageBagMenu.SearchOp.SUBSCRIBE, 0, false, new int[0], level.m_46467_());
            menu.handleSearch(StorageBagMenu.SearchOp.SUBSCRIBE, 0, false, new int[0], level.m_46467_());
            // Format is mirror:reset:complete:count, as RecordingTransport writes it.
            helper.m_246336_(events.size() == 1 && events.get(0).startsWith("mirror:true:true:3"),
                    "one full mirror (reset, complete, 3 entries) no matter how often it is requested: " + events);

            events.clear();
            // One new stack inserted through the pickup path.
            menu.insertFromPickup(new ItemStack(Items.f_42616_));
            // Two broadcasts in a row; the second must find nothing new to send.
            menu.m_38946_();
            menu.m_38946_();
            // A single delta: not a reset, complete, one entry.
            helper.m_246336_(events.size() == 1 && events.get(0).startsWith("mirror:false:true:1"),
                    "a content change sends exactly one delta with the changed cell: " + events);
            pass(helper, "bagsearchmirrorsendsthewholebagthenonlychanges");
        } finally {
            MirrorWaterCloneGameTestSupport.cleanupPlayer(level, player);
        }
    }

    /**
     * The mirror's oversized handling: an oversized stack travels as its
     * search-only copy (name kept, payload dropped); a written book too big
     * to mirror keeps its title; and past the bag-stack fence (256 KiB) a
     * single giant stack enters a bag neither by pickup, by the GUI nor by
     * shift-click.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177047_ = 2L, m_177042_ = 40)
    public static void bagMirrorShrinksOversizedStacksAndTheFenceRefusesGiants(GameTestHelper helper) {
        ServerLevel level = MirrorWaterCloneGameTestSupport.prepare(helper);
        ServerPlayer player = MirrorWaterCloneGameTestFixtures.externalCaster(helper, level,
                "00000000-0000-0000-0000-000000162313", "BagMirrorHuge1623", new BlockPos(4, 3, 7));
        try {
            // ~40 KB payload: too big to mirror whole, well under the 256 KiB
            // fence.
            ItemStack notes = new ItemStack(Items.f_42614_);
            // A 40,000-character filler: too large to mirror whole, but below the 256 KiB fence,
            // so it may stay in the bag.
            notes.m_41784_().m_128359_("filler", "x".repeat(40_000));
            notes.m_41714_(net.minecraft.network.chat.Component.m_237113_("Huge Notes"));
            // A written book whose single 40,000-character page makes it oversized; the mirror
            // must keep its title.
            ItemStack scripture = new ItemStack(Items.f_42615_);
            CompoundTag scriptureTag = scripture.m_41784_();
            scriptureTag.m_128359_("title", "Dao Scripture");
            scriptureTag.m_128359_("author", "Batch1623");
            net.minecraft.nbt.ListTag pages = new net.minecraft.nbt.ListTag();
            pages.add(net.minecraft.nbt.StringTag.m_129297_("z".repeat(40_000)));
            scriptureTag.m_128365_("pages", pages);
            ItemStack bag = bagWith(ModItems.STORAGE_BAG_HIGH.get(),
                    notes, new ItemStack(Items.f_41905_), scripture);
            player.m_150109_().m_6836_(0, bag);
            StorageBagMenu menu = new StorageBagMenu(5, player.m_150109_(), bag, 0,
                    com.teldavo.cultivation.cultivation.ItemTier.HIGH);
            menu.m_150416_(new Recorder(new ArrayList<>()));
            List<StorageBagMenu.MirrorEntry> captured = new ArrayList<>();
            menu.setSearchTransportForGameTest(new CapturingTransport(captured));
            // One subscribe; the capturing transport keeps each mirrored stack for inspection.
            menu.handleSearch(StorageBagMenu.SearchOp.SUBSCRIBE, 0, false, new int[0], level.m_46467_());

            // Finds the mirrored notes by item type; an empty stack stands in if it is missing,
            // which fails the name check.
            ItemStack mirrored = captured.stream().map(StorageBagMenu.MirrorEntry::stack)
                    .filter(stack -> stack.m_150930_(Items.f_42614_))
                    .findFirst().orElse(ItemStack.f_41583_);
            ItemStack mirroredScripture = captured.stream().map(StorageBagMenu.MirrorEntry::stack)
                    .filter(stack -> stack.m_150930_(Items.f_42615_))
                    .findFirst().orElse(ItemStack.f_41583_);
            // Three entries, custom name kept, and the filler tag absent, or no tag at all.
            helper.m_246336_(captured.size() == 3
                            && mirrored.m_41788_()
                            && "Huge Notes".equals(mirrored.m_41786_().getString())
                            && (mirrored.m_41783_() == null || !mirrored.m_41783_().m_128441_("filler")),
                    "an oversized stack is mirrored as its search-only copy (name kept, payload dropped); entries="
                            + captured.size());
            // The display name of the mirrored book must still read as its title even though its
            // pages were dropped.
            helper.m_246336_("Dao Scripture".equals(mirroredScripture.m_41786_().getString())
                            && (mirroredScripture.m_41783_() == null
                            || !mirroredScripture.m_41783_().m_128441_("pages")),
                    "a written book too big to mirror keeps its title for search; name="
                            + mirroredScripture.m_41786_().getString());

            // Past the fence: a single giant stack enters the bag neither by
            // pickup nor by the GUI.
            ItemStack giant = new ItemStack(Items.f_42614_);
            // 300,000 characters exceed the 256 KiB fence of 262,144 bytes, so one stack of this
            // is refused everywhere.
            giant.m_41784_().m_128359_("filler", "y".repeat(300_000));
            // Returns what could not be inserted; a count of 1 means the single giant stayed out.
            ItemStack rest = StorageBagItem.insertIntoBag(player, bag, com.teldavo.cultivation.cultivation.ItemTier.HIGH,
                    giant.m_41777_());
            // Menu cell 5 must also refuse the same giant.
            helper.m_246336_(rest.m_41613_() == 1 && !menu.f_38839_.get(5).m_5857_(giant),
                    "a single stack beyond the 256 KiB fence enters a bag neither by pickup nor by the GUI");

            // Shift-clicking the giant from inventory slot 9 obeys the same
            // fence.
            player.m_150109_().m_6836_(9, giant.m_41777_());
            // Finds the menu slot backed by inventory index 9, where the giant was placed.
            int giantSlot = -1;
            for (int i = 0; i < menu.f_38839_.size(); i++) {
                Slot slot = menu.f_38839_.get(i);
                if (slot.f_40218_ == player.m_150109_() && slot.m_150661_() == 9) {
                    giantSlot = i;
                }
            }
            helper.m_246336_(giantSlot >= 0, "precondition: inventory slot 9 is part of the bag menu");
            // The quick-move result is empty when nothing moved.
            net.minecraft.world.item.ItemStack moved = menu.m_7648_(player, giantSlot);
            // The giant stays in inventory slot 9 and the bag still holds exactly one book, the
            // notes inserted earlier.
            helper.m_246336_(moved.m_41619_() && player.m_150109_().m_8020_(9).m_150930_(Items.f_42614_)
                            && countIn(bag, Items.f_42614_) == 1,
                    "shift-click obeys the fence too: the giant stays in the inventory; bag books="
                            + countIn(bag, Items.f_42614_));
            pass(helper, "bagmirrorshrinksoversizedstacksandthefencerefusesgiants");
        } finally {
            MirrorWaterCloneGameTestSupport.cleanupPlayer(level, player);
        }
    }

    /**
     * Dumping a bag into a container is refused while the bag's own menu is
     * open, and goes through once that menu is closed.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177047_ = 2L, m_177042_ = 40)
    public static void shiftDumpRefusesABagWhoseOwnMenuIsOpen(GameTestHelper helper) {
        ServerLevel level = MirrorWaterCloneGameTestSupport.prepare(helper);
        ServerPlayer player = MirrorWaterCloneGameTestFixtures.externalCaster(helper, level,
                "00000000-0000-0000-0000-000000162314", "BagDump1623", new BlockPos(4, 3, 7));
        try {
            BlockPos chestPos = helper.m_177449_(new BlockPos(2, 3, 2));
            // Places a block under the chest position first, then the chest itself.
            level.m_7731_(chestPos.m_7495_(), net.minecraft.world.level.block.Blocks.f_50069_.m_49966_(), 2);
            level.m_7731_(chestPos, net.minecraft.world.level.block.Blocks.f_50087_.m_49966_(), 2);
            // Fails and returns early if no container is found at the chest position.
            if (!(level.m_7702_(chestPos) instanceof net.minecraft.world.Container chest)) {
                helper.m_177284_("the test chest must expose a vanilla container");
                return;
            }
            // Five items; the dump must move all 5 or none.
            ItemStack bag = bagWith(ModItems.STORAGE_BAG_LOW.get(), new ItemStack(Items.f_42415_, 5));
            player.m_150109_().f_35977_ = 0;
            player.m_150109_().m_6836_(0, bag);
            StorageBagMenu menu = new StorageBagMenu(6, player.m_150109_(), bag, 0,
                    com.teldavo.cultivation.cultivation.ItemTier.LOW);
            // Makes the bag menu the player's open menu; the dump checks this to refuse.
            player.f_36096_ = menu;

            // Dumps upward into the chest while the bag's own menu is open.
            StorageBagItem.DumpResult refused = StorageBagItem.dumpIntoStorage(player, bag,
                    com.teldavo.cultivation.cultivation.ItemTier.LOW, chestPos, net.minecraft.core.Direction.UP);
            // Status BAG_MENU_OPEN, nothing moved, and the chest, the bag NBT and the open menu's
            // cell 0 all unchanged at 5 or 0.
            helper.m_246336_(refused.status() == StorageBagItem.DumpStatus.BAG_MENU_OPEN && refused.moved() == 0
                            && chest.m_18947_(Items.f_42415_) == 0
                            && countIn(bag, Items.f_42415_) == 5
                            && menu.f_38839_.get(0).m_7993_().m_41613_() == 5,
                    "with the bag's own menu open nothing leaves it; status=" + refused.status()
                            + ", moved=" + refused.moved() + ", chest=" + chest.m_18947_(Items.f_42415_));

            // Points the open-menu field back at the player's other menu field, which the test
            // treats as closing the bag menu.
            player.f_36096_ = player.f_36095_;
            StorageBagItem.DumpResult dumped = StorageBagItem.dumpIntoStorage(player, bag,
                    com.teldavo.cultivation.cultivation.ItemTier.LOW, chestPos, net.minecraft.core.Direction.UP);
            // The same call now moves all 5 into the chest and empties the bag.
            helper.m_246336_(dumped.moved() == 5 && chest.m_18947_(Items.f_42415_) == 5
                            && countIn(bag, Items.f_42415_) == 0,
                    "with the menu closed the same dump goes through (the guard is not a blanket refusal); moved="
                            + dumped.moved());
            pass(helper, "shiftdumprefusesabagwhoseownmenuisopen");
        } finally {
            // Restores the menu field even on failure before removing the player.
            player.f_36096_ = player.f_36095_;
            MirrorWaterCloneGameTestSupport.cleanupPlayer(level, player);
        }
    }

    /** Captures every mirrored entry. */
    private record CapturingTransport(List<StorageBagMenu.MirrorEntry> entries)
            implements StorageBagMenu.SearchTransport {

        @Override
        public void sendMirror(StorageBagMenu menu, int revision, boolean reset, boolean complete,
                List<StorageBagMenu.MirrorEntry> sent) {
            // Keeps each mirrored stack; filter acks are ignored, so tests using this transport
            // see only mirror contents.
            entries.addAll(sent);
        }

        /**
         * No-op: acknowledgement order does not matter in the test that uses this record.
         */
        @Override
        public void sendFilterAck(StorageBagMenu menu, int requestId, boolean active, int rowOffset,
                int[] indices) {
        }
    }

    /** Records mirror sends and filter acknowledgements as text, without building wire packets. */
    private record RecordingTransport(List<String> events)
            implements StorageBagMenu.SearchTransport {

        @Override
        public void sendMirror(StorageBagMenu menu, int revision, boolean reset, boolean complete,
                List<StorageBagMenu.MirrorEntry> entries) {
            // String form mirror:reset:complete:count, which the mirror test matches by prefix.
            events.add("mirror:" + reset + ":" + complete + ":" + entries.size());
        }

        @Override
        public void sendFilterAck(StorageBagMenu menu, int requestId, boolean active, int rowOffset,
                int[] indices) {
            // String form ack:id:active:indices; the filter test matches it exactly, for example
            // ack:7:true:[50, 100].
            events.add("ack:" + requestId + ":" + active + ":" + Arrays.toString(indices));
        }
    }

    /** Records slot and data syncs in the order they happen. */
    private record Recorder(List<String> events) implements ContainerSynchronizer {

        @Override
        public void m_142589_(AbstractContainerMenu menu, NonNullList<ItemStack> items,
                ItemStack carried, int[] data) {
            // A full resend logs every slot index, so its first entry counts as the first slot
            // resend in the ordering check.
            for (int i = 0; i < items.size(); i++) {
                events.add("slot:" + i);
            }
        }

        @Override
        public void m_142074_(AbstractContainerMenu menu, int slot, ItemStack stack) {
            // A single-slot update logs its index with the same prefix as a full resend.
            events.add("slot:" + slot);
        }

        /**
         * Changes to the carried stack are not recorded.
         */
        @Override
        public void m_142529_(AbstractContainerMenu menu, ItemStack stack) {
        }

        @Override
        public void m_142145_(AbstractContainerMenu menu, int id, int value) {
            // Data updates are logged under their own prefix, so they never match the slot:
            // prefix.
            events.add("data:" + id + ":" + value);
        }
    }

    /**
     * Builds, places and spawns a cultivator NPC at a given realm and returns it; fails the test
     * and throws if the entity type cannot be created, since callers need a victim.
     */
    private static WanderingCultivatorEntity cultivatorNpc(GameTestHelper helper, ServerLevel level,
            BlockPos local, String salt, Realm realm) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        helper.m_246336_(npc != null, "a wandering cultivator must be creatable");
        if (npc == null) {
            throw new IllegalStateException("missing wandering cultivator");
        }
        // A name-based UUID from a fixed prefix plus the salt, so the same salt always gives the
        // same id; the corpse cleanup matches on it.
        npc.m_20084_(java.util.UUID.nameUUIDFromBytes(
                ("batch1623:" + salt).getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        BlockPos pos = helper.m_177449_(local);
        npc.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, 0.0F, 0.0F);
        // Clears the NPC's techniques and sets its combat Qi before spawning, so its own abilities
        // do not interfere with the kill.
        npc.m_21557_(true);
        npc.m_21530_();
        npc.setRealmForGameTest(realm);
        npc.saturateTechniquesForGameTest(java.util.List.of());
        npc.setCombatQiForGameTest(0L, 5_000L);
        // Marks the NPC with the shared fixture tag used by the other spawned fixtures.
        GameTestEntityIsolationHooks.markFixture(helper, npc,
                "teldavo_gametest:mirror_water_clone_fixture");
        // Asserts the spawn succeeded but returns the NPC even if it failed.
        helper.m_246336_(level.m_7967_(npc), "the victim NPC must enter the level");
        return npc;
    }

    /** Fires one pickup through the real handler. */
    private static EntityItemPickupEvent pickup(ServerLevel level, ServerPlayer player, ItemStack stack) {
        // A real item entity at the player's position carries the stack into the handler.
        net.minecraft.world.entity.item.ItemEntity item = new net.minecraft.world.entity.item.ItemEntity(level,
                player.m_20185_(), player.m_20186_(), player.m_20189_(), stack);
        EntityItemPickupEvent event = new EntityItemPickupEvent(player, item);
        // Calls the pickup handler directly, without going through the event bus.
        com.teldavo.cultivation.event.StorageBagPickupHandler.onItemPickup(event);
        // Discards the item entity if the handler did not remove it.
        if (!item.m_213877_()) {
            item.m_146870_();
        }
        return event;
    }

    /**
     * Returns the total of one item in a bag by loading its container at the bag's own tier; -1
     * for a stack that is not a storage bag, so a wrong stack never passes as 0.
     */
    private static int countIn(ItemStack bag, net.minecraft.world.item.Item item) {
        if (bag.m_41720_() instanceof com.teldavo.cultivation.item.StorageBagItem bagItem) {
            return com.teldavo.cultivation.item.StorageBagItem.loadContainer(bag, bagItem.tier()).m_18947_(item);
        }
        return -1;
    }

    /**
     * Creates a bag of the given item and fills it through its container; the cast fails for an
     * item that is not a storage bag.
     */
    private static ItemStack bagWith(net.minecraft.world.item.Item bagItem, ItemStack... contents) {
        ItemStack bag = new ItemStack(bagItem);
        com.teldavo.cultivation.cultivation.ItemTier tier =
                ((com.teldavo.cultivation.item.StorageBagItem) bagItem).tier();
        SimpleContainer container = com.teldavo.cultivation.item.StorageBagItem.loadContainer(bag, tier);
        for (ItemStack stack : contents) {
            // Adds a copy of each stack, leaving the caller's stacks untouched for later
            // comparisons.
            container.m_19173_(stack.m_41777_());
        }
        // Saving writes the contents back into the bag's NBT; without it the returned bag would be
        // empty.
        com.teldavo.cultivation.item.StorageBagItem.saveContainer(bag, container);
        return bag;
    }

    /**
     * Logs the VERIFIED_TEST_PASS marker with the test name, then marks the test as succeeded.
     */
    private static void pass(GameTestHelper helper, String name) {
        TeldavoCultivationMod.LOGGER.info("VERIFIED_TEST_PASS " + name);
        helper.m_177412_();
    }
}
