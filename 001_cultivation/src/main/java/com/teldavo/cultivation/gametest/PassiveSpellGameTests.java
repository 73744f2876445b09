/*
 * Game tests for the passive spells: the Qi Shield reduction table and tooltip size, the sword
 * aura left-click rule, Item Attraction's ignore and passthrough marks, Personal Spirit Shield
 * cost, absorption and upkeep, and the ability resync rules for passive flight. Each test builds
 * its own fake players, NPCs, barrier cells and spell state through the private helpers and the
 * shared fixtures, calls the handler entry points directly instead of waiting for real events, and
 * then checks the resulting Qi, shield value, motion or recorded sends. The handlers keep static
 * state: barrier claims, active domes, the resync probe and the client passthrough table. Tests
 * that touch that state undo it in finally blocks or failure handlers so later tests in the batch
 * start clean. The two time-based shield tests register a repeated callback and move through
 * phases keyed to world ticks.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.client.ItemShieldPassthroughClientState;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.PassiveSpellHandler;
import com.teldavo.cultivation.event.PassiveSpellHandler.AbilitiesResync;
import com.teldavo.cultivation.event.PassiveSpellHandler.AbilitiesResyncProbe;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.event.SoulStateHandler;
import com.teldavo.cultivation.event.SwordAuraTriggerRules;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModEntities;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.TickEvent.PlayerTickEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingEvent.LivingTickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent.PlayerChangedDimensionEvent;
import net.minecraftforge.event.entity.player.PlayerEvent.PlayerRespawnEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent.LeftClickBlock.Action;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Only static test methods and fixture helpers live here; the private constructor below keeps the
 * class from being instantiated.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class PassiveSpellGameTests {
    /**
     * Half-size of the box around the test origin that clearNearbyItems empties before the
     * attraction test spawns its item, so no leftover item inside Item Attraction's reach can be
     * pulled or charged.
     */
    private static final double ITEM_ATTRACTION_TEST_CLEANUP_RADIUS = 24.0D;

    private PassiveSpellGameTests() {
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "passiveSpellBatch", m_177042_ = 40)
    public static void qiShieldLooseImmortalReductionClimbsWithTribulations(GameTestHelper helper) {
        // The index is the tribulation count: counts 0 and 1 read 95, then each extra tribulation
        // adds one point until count 6 reaches 100, and later counts stay there.
        int[] expectedByTribulation = {95, 95, 96, 97, 98, 99, 100, 100, 100, 100};
        for (int tribulationCount = 0; tribulationCount < expectedByTribulation.length; tribulationCount++) {
            int actual = Realm.LOOSE_IMMORTAL.qiShieldReductionPercent(tribulationCount);
            helper.m_246336_(
                    actual == expectedByTribulation[tribulationCount],
                    "Loose Immortal at " + tribulationCount + " tribulations must absorb "
                            + expectedByTribulation[tribulationCount] + "%, got " + actual
            );
        }

        // This repeats index 0 on its own so that a failure names the "no recorded count" rule
        // directly.
        helper.m_246336_(
                Realm.LOOSE_IMMORTAL.qiShieldReductionPercent(0) == 95,
                "An unrecorded tribulation count must read as the first tribulation"
        );
        // Integer.MAX_VALUE checks that the count is clamped; any formula that kept adding a point
        // per tribulation would go past 100 here or overflow.
        helper.m_246336_(
                Realm.LOOSE_IMMORTAL.qiShieldReductionPercent(Integer.MAX_VALUE) == 100,
                "The tribulation count must be clamped, not extrapolated past 100%"
        );
        // Count 6 is the first index of the table holding 100, so this pins where full reduction
        // begins.
        helper.m_246336_(
                Realm.LOOSE_IMMORTAL.qiShieldReductionPercent(6) == 100,
                "The advertised full-reduction tribulation count must really reach 100%"
        );

        // Every realm other than Loose Immortal must give the same value from both overloads, at
        // small counts, at the full-reduction count and at the clamped extreme.
        for (Realm realm : Realm.values()) {
            if (realm == Realm.LOOSE_IMMORTAL) {
                continue;
            }
            final int flatPercent = realm.qiShieldReductionPercent();
            for (int tribulationCount : new int[] {0, 1, 6, 9, Integer.MAX_VALUE}) {
                helper.m_246336_(
                        realm.qiShieldReductionPercent(tribulationCount) == flatPercent,
                        realm.name() + " must ignore the tribulation count, got "
                                + realm.qiShieldReductionPercent(tribulationCount) + " at level "
                                + tribulationCount + " instead of " + flatPercent
                );
            }
        }
        // Four fixed points of the realm ladder pin the flat values next to the per-tribulation
        // one checked above.
        helper.m_246336_(
                Realm.TRUE_IMMORTAL.qiShieldReductionPercent() == 100
                        && Realm.TRIBULATION_TRANSCENDENCE.qiShieldReductionPercent() == 95
                        && Realm.QI_REFINING.qiShieldReductionPercent() == 30
                        && Realm.MORTAL.qiShieldReductionPercent() == 0,
                "The pre-existing realm ladder must be untouched by the Loose Immortal rescale"
        );
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "passiveSpellBatch", m_177042_ = 40)
    public static void qiShieldTooltipStaysCompactWithoutLosingAnyRealm(GameTestHelper helper) {
        List<Component> tooltip = new ArrayList<>();
        // The Qi Shield extra-effect lines are collected into a list, so the test can bound them
        // by counting.
        Spell.QI_SHIELD.appendExtraEffectTooltip(tooltip);

        // Only realms with a positive reduction would have had a line of their own, so only those
        // are counted.
        int realmsWithReduction = 0;
        for (Realm realm : Realm.values()) {
            if (realm.qiShieldReductionPercent() > 0) {
                realmsWithReduction++;
            }
        }
        // The retired layout spent three fixed lines plus one line per realm.
        final int cellsIfOneLinePerRealm = 3 + realmsWithReduction;

        // Integer division rounds the bound down. For example, with eight reducing realms the old
        // layout is 3 + 8 = 11 lines, and the tooltip may use at most 11 / 2 = 5.
        helper.m_246336_(
                tooltip.size() <= cellsIfOneLinePerRealm / 2,
                "The Qi Shield stats section must be at most half the retired one-line-per-realm layout ("
                        + cellsIfOneLinePerRealm + " lines), got " + tooltip.size()
        );
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "passiveSpellBatch", m_177042_ = 40)
    public static void swordAuraFiresOncePerPressAndNeverPerMiningTick(GameTestHelper helper) {
        // Only START counts as a new press; the three checks after it cover the other actions one
        // by one.
        helper.m_246336_(
                SwordAuraTriggerRules.firesSwordAura(Action.START),
                "A new attack press must still release sword aura; the spell's trigger is unchanged"
        );
        helper.m_246336_(
                !SwordAuraTriggerRules.firesSwordAura(Action.CLIENT_HOLD),
                "Holding the attack key to mine must not release a sword aura every tick"
        );
        helper.m_246336_(
                !SwordAuraTriggerRules.firesSwordAura(Action.STOP),
                "Releasing the attack key is not a new press"
        );
        helper.m_246336_(
                !SwordAuraTriggerRules.firesSwordAura(Action.ABORT),
                "Aborting a dig is not a new press"
        );

        // Counting over all actions, and not just the four named above, makes a firing value added
        // to the enum fail this test.
        int firingActions = 0;
        for (Action action : Action.values()) {
            if (SwordAuraTriggerRules.firesSwordAura(action)) {
                firingActions++;
            }
        }
        helper.m_246336_(
                firingActions == 1,
                "Exactly one left-click action may release sword aura, got " + firingActions
        );
        // Forge exposes exactly four actions. If it ever grows, the new
        // one must be deliberately ruled on rather than inherited by accident.
        helper.m_246336_(
                Action.values().length == 4,
                "Forge exposes four left-click actions; a new one must be ruled on explicitly, got "
                        + Action.values().length
        );
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "passiveSpellBatch", m_177042_ = 40)
    public static void itemAttractionSkipsOwnDiscardedItems(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos origin = helper.m_177449_(new BlockPos(4, 3, 4));
        // Two fake players with different profiles stand on the same spot, so any difference in
        // how they treat the item comes from who tossed it and not from distance.
        ServerPlayer owner = FakePlayerFactory.get(
                level,
                new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000001100"), "AttractOwner")
        );
        ServerPlayer other = FakePlayerFactory.get(
                level,
                new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000001101"), "AttractOther")
        );
        owner.m_7678_(origin.m_123341_() + 0.5D, origin.m_123342_(), origin.m_123343_() + 0.5D, 0.0F, 0.0F);
        other.m_7678_(origin.m_123341_() + 0.5D, origin.m_123342_(), origin.m_123343_() + 0.5D, 0.0F, 0.0F);

        // Both players get Item Attraction enabled with 100 Qi, which is the baseline the Qi
        // checks below compare against.
        CultivationData ownerData = enableItemAttraction(helper, owner);
        CultivationData otherData = enableItemAttraction(helper, other);

        // Leftover items are removed first; otherwise a stray item in reach could be pulled and
        // change the Qi that the owner's no-cost check compares.
        clearNearbyItems(level, origin);
        // The item is spawned four blocks along x from the players and one block up, so it lies
        // within Item Attraction's pull in both ticks.
        ItemEntity item = new ItemEntity(
                level,
                origin.m_123341_() + 4.5D,
                origin.m_123342_() + 1.0D,
                origin.m_123343_() + 0.5D,
                new ItemStack(Items.f_42415_)
        );
        item.m_32061_();
        level.m_7967_(item);
        // The toss event is fired by hand with the owner as thrower; this call records the
        // per-thrower ignore marker the next checks depend on.
        PassiveSpellHandler.onItemToss(new ItemTossEvent(item, owner));
        // Motion is reset before the owner's tick so the near-zero motion check below measures
        // only what that tick did.
        item.m_20256_(Vec3.f_82478_);

        helper.m_246336_(
                !PassiveSpellHandler.canAttractItemForTest(owner, ownerData, item),
                "Item Attraction should ignore an item actively discarded by the same player"
        );
        // Qi is taken before the tick so the check can require that ignoring the item charges
        // nothing at all.
        long ownerQiBefore = ownerData.getCurrentQi();
        owner.f_19797_ = 2;
        PassiveSpellHandler.tickItemAttractionForTest(owner, ownerData);
        helper.m_246336_(
                item.m_20184_().m_82556_() < 1.0E-9D,
                "Discarded item should not be pulled back toward the player who dropped it"
        );
        helper.m_246336_(
                ownerData.getCurrentQi() == ownerQiBefore,
                "Ignored discarded item should not count toward Item Attraction qi cost"
        );

        // The marker is tied to the thrower, so the second player must still be allowed to attract
        // the same item.
        helper.m_246336_(
                PassiveSpellHandler.canAttractItemForTest(other, otherData, item),
                "Another player should not inherit the discarder's Item Attraction ignore marker"
        );
        // Motion is reset again so that any movement seen after the second player's tick comes
        // from that tick alone.
        item.m_20256_(Vec3.f_82478_);
        other.f_19797_ = 2;
        PassiveSpellHandler.tickItemAttractionForTest(other, otherData);
        helper.m_246336_(
                item.m_20184_().m_82556_() > 1.0E-6D,
                "Other player's Item Attraction should still pull the same dropped item"
        );
        // 100 is the Qi enableItemAttraction gave this player, so any successful pull must leave
        // less.
        helper.m_246336_(
                otherData.getCurrentQi() < 100L,
                "Other player's successful pull should still pay the normal qi cost"
        );
        helper.m_177412_();
    }

    /**
     * Upkeep charges only while the shield is below maxQi, skipped full
     * intervals carry no debt after a hit, and lowering maxQi clamps an
     * active shield that then pays no upkeep.
     *
     * Later phases are keyed to the world tick at which the previous one
     * proved out.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "personalSpiritShieldBatch", m_177042_ = 125, m_177047_ = 2L)
    public static void personalShieldUpkeepChargesOnlyBelowMaximumAndCarriesNoDebt(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // A Foundation Building player with 1500 Qi and only the Personal Spirit Shield enabled.
        // The test's numbers expect maxQi to be 1500, which the later "fill only to maxQi" check
        // confirms.
        ServerPlayer player = shieldPlayer(
                helper,
                level,
                new BlockPos(4, 3, 4),
                "shield upkeep target",
                "00000000-0000-0000-0000-000000011439",
                Realm.FOUNDATION_BUILDING,
                1500L
        );
        CultivationData data = CultivationCapability.get(player).orElseThrow();
        // The attacker is a second fake player, so the damage source is a player attack.
        ServerPlayer attacker = MirrorWaterCloneGameTestFixtures.externalCaster(
                helper,
                level,
                "00000000-0000-0000-0000-000000011442",
                "ShieldUpkeepAttacker",
                new BlockPos(5, 3, 4)
        );
        // A one-element array lets the repeated callback and both catch blocks share the flag that
        // marks the fixture as torn down.
        boolean[] cleaned = {false};
        Runnable cleanup = () -> cleanupShieldFixture(level, player, attacker);
        // There is no finally here on purpose: on success the player must outlive this method
        // because the callback keeps using it, so this outer handler cleans up only if setup
        // itself throws.
        try {
            float healthBeforeHit = player.m_21223_();
            // A 1-point hit with 1500 Qi pays the 100 trigger cost (1500 to 1400), grants 1000
            // points capped at maxQi (1000 is below 1500, so it stays 1000) and absorbs the hit,
            // leaving 999.
            boolean damaged = player.m_6469_(
                    level.m_269111_().m_269075_(attacker),
                    1.0F
            );
            helper.m_246336_(
                    !damaged && Math.abs(player.m_21223_() - healthBeforeHit) < 0.001F,
                    "The setup hit must be fully absorbed"
            );
            helper.m_246336_(
                    data.getCurrentQi() == 1400L
                            && Math.abs(PersonalSpiritShieldHandler.shieldValueForTest(player) - 999.0D) < 0.001D,
                    "The first hit must spend 100 Qi and cap its 1000-point grant at maxQi before damage"
            );

            // Every later phase measures elapsed ticks from this world time, or from the tick a
            // previous phase recorded.
            long anchor = level.m_46467_();
            // Arrays hold the tick markers and phase number because the callback lambda can only
            // capture effectively final variables.
            long[] lastHitTick = {-1L};
            long[] maximumLoweredTick = {-1L};
            int[] phase = {0};
            // The callback runs repeatedly until the test finishes; once cleanup has run it
            // returns at once, so it never touches quarantined players.
            helper.m_177423_(() -> {
                if (cleaned[0]) {
                    return;
                }
                try {
                    // The shield handler is driven by hand once per callback, so upkeep advances
                    // with the world clock the phases measure.
                    PersonalSpiritShieldHandler.onLivingTick(new LivingTickEvent(player));
                    long now = level.m_46467_();
                    long elapsed = now - anchor;

                    // First upkeep below maximum, then full-shield intervals
                    // that must not spend, then a hit with no trigger Qi.
                    if (phase[0] == 0 && elapsed >= 22L) {
                        helper.m_246336_(
                                data.getCurrentQi() == 1300L
                                        && Math.abs(
                                        PersonalSpiritShieldHandler.shieldValueForTest(player) - 1500.0D
                                ) < 0.001D,
                                "The first under-full upkeep must spend once and fill only to maxQi"
                        );
                        phase[0] = 1;
                    }
                    // Phase 1, at 64 ticks, expects Qi unchanged at 1300 even though several
                    // intervals have passed with a full shield.
                    if (phase[0] == 1 && elapsed >= 64L) {
                        helper.m_246336_(
                                data.getCurrentQi() == 1300L
                                        && Math.abs(
                                        PersonalSpiritShieldHandler.shieldValueForTest(player) - 1500.0D
                                ) < 0.001D,
                                "Full shield must cross multiple upkeep intervals without spending Qi"
                        );
                        // With Qi at 0 the hit cannot pay a trigger cost, so the existing shield
                        // absorbs it: 1500 minus 10 is 1490 and health stays unchanged.
                        data.setCurrentQi(0L);
                        float healthAtFullShield = player.m_21223_();
                        boolean fullShieldDamaged = player.m_6469_(
                                level.m_269111_().m_269075_(attacker),
                                10.0F
                        );
                        helper.m_246336_(
                                !fullShieldDamaged
                                        && Math.abs(player.m_21223_() - healthAtFullShield) < 0.001F
                                        && data.getCurrentQi() == 0L
                                        && Math.abs(
                                        PersonalSpiritShieldHandler.shieldValueForTest(player) - 1490.0D
                                ) < 0.001D,
                                "A hit with no trigger Qi must consume ten points from the full shield"
                        );
                        // Qi is restored so the next upkeep can pay, and the hit tick becomes the
                        // anchor for phases 2 and 3.
                        data.setCurrentQi(1500L);
                        lastHitTick[0] = now;
                        phase[0] = 2;
                    }

                    // After the hit no upkeep debt is due at once, and the
                    // next real interval charges exactly once.
                    if (phase[0] == 2 && now - lastHitTick[0] >= 10L) {
                        helper.m_246336_(
                                data.getCurrentQi() == 1500L
                                        && Math.abs(
                                        PersonalSpiritShieldHandler.shieldValueForTest(player) - 1490.0D
                                ) < 0.001D,
                                "Skipped full intervals must not become immediate upkeep debt after damage"
                        );
                        phase[0] = 3;
                    }
                    // By 22 ticks after the hit one real interval has passed: Qi 1500 to 1400 and
                    // shield 1490 back up to 1500.
                    if (phase[0] == 3 && now - lastHitTick[0] >= 22L) {
                        helper.m_246336_(
                                data.getCurrentQi() == 1400L
                                        && Math.abs(
                                        PersonalSpiritShieldHandler.shieldValueForTest(player) - 1500.0D
                                ) < 0.001D,
                                "The next real upkeep interval must spend exactly once and refill to maxQi"
                        );
                        // Lower the realm so maxQi drops below the active shield.
                        data.setRealm(Realm.MORTAL);
                        // Qi is set to 100 so it fits the Mortal maximum the next phase expects,
                        // leaving the 1500-point shield as the only value above it.
                        data.setCurrentQi(100L);
                        maximumLoweredTick[0] = now;
                        phase[0] = 4;
                    }
                    // Two ticks later the test expects maxQi 100 and the shield cut from 1500 to
                    // 100 by the handler's own tick.
                    if (phase[0] == 4 && now - maximumLoweredTick[0] >= 2L) {
                        helper.m_246336_(
                                data.getMaxQi() == 100L
                                        && data.getCurrentQi() == 100L
                                        && Math.abs(
                                        PersonalSpiritShieldHandler.shieldValueForTest(player) - 100.0D
                                ) < 0.001D,
                                "Lowering maxQi must clamp an active shield on the next entity tick"
                        );
                        phase[0] = 5;
                    }
                    // Twenty-four ticks after lowering, Qi must still be 100: a shield clamped to
                    // the new maximum counts as full and pays no upkeep.
                    if (phase[0] == 5 && now - maximumLoweredTick[0] >= 24L) {
                        helper.m_246336_(
                                data.getCurrentQi() == 100L
                                        && Math.abs(
                                        PersonalSpiritShieldHandler.shieldValueForTest(player) - 100.0D
                                ) < 0.001D,
                                "A dynamically clamped full shield must not pay upkeep"
                        );
                        // The flag is set before cleanup runs, so any callback after this one
                        // returns at once.
                        cleaned[0] = true;
                        cleanup.run();
                        helper.m_177412_();
                    }
                } catch (RuntimeException | Error exception) {
                    // On a failed check inside the callback the fixture is torn down first, then
                    // the failure is rethrown so the framework still reports it.
                    cleaned[0] = true;
                    cleanup.run();
                    throw exception;
                }
            });
        } catch (RuntimeException | Error exception) {
            cleaned[0] = true;
            cleanup.run();
            throw exception;
        }
    }

    /**
     * A hit larger than a 100-point shield pays the trigger cost once,
     * absorbs exactly the maximum and passes the remainder to the NPC.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "personalSpiritShieldBatch", m_177042_ = 40, m_177047_ = 2L)
    public static void personalShieldPartialHitUsesMaximumAndPaysOnlyOnce(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // The NPC carries 100 current and 100 maximum Qi, so its shield can hold at most 100
        // points.
        WanderingCultivatorEntity npc = shieldNpc(
                helper,
                level,
                new BlockPos(4, 3, 4),
                "partial shield target",
                100L,
                100L
        );
        Zombie attacker = shieldAttacker(helper, level, new BlockPos(5, 3, 4), "partial shield attacker");
        // Every check here runs before the method returns, so a plain finally can always tear the
        // fixture down.
        try {
            // Maximum health 200 with armour and toughness zeroed keeps armour out of the
            // 150-point arithmetic below.
            setUnarmoredHealth(helper, npc, 200.0D);
            // 150 damage: the trigger spends all 100 Qi, the 100-point shield absorbs 100, and 50
            // passes on; the NPC's body defence takes 2 off that, so 48 lands and health goes from
            // 200 to 152.
            boolean damaged = npc.m_6469_(
                    level.m_269111_().m_269333_(attacker),
                    150.0F
            );
            helper.m_246336_(
                    damaged
                            && Math.abs(npc.m_21223_() - 152.0F) < 0.01F
                            && npc.getCurrentQi() == 0L
                            && PersonalSpiritShieldHandler.shieldValueForTest(npc) == 0.0D,
                    "A 100-max shield must pay once, absorb exactly 100, pass 50 damage, "
                            + "then allow the existing NPC body defense to reduce that remainder by 2; "
                            + "health=" + npc.m_21223_() + ", qi=" + npc.getCurrentQi()
                            + ", shield=" + PersonalSpiritShieldHandler.shieldValueForTest(npc)
            );
            helper.m_177412_();
        } finally {
            cleanupShieldFixture(npc, attacker);
        }
    }

    /**
     * A lethal hit spends the trigger and lethal-save costs, caps the
     * 30000-point grant at the current maxQi, and the full shield then pays
     * no upkeep.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "personalSpiritShieldBatch", m_177042_ = 50, m_177047_ = 2L)
    public static void personalShieldLethalSaveCapsAtMaximumQi(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // A Soul Formation player with 5000 Qi; the test expects maxQi 5400 for this realm.
        ServerPlayer player = shieldPlayer(
                helper,
                level,
                new BlockPos(4, 3, 4),
                "lethal shield target",
                "00000000-0000-0000-0000-000000011440",
                Realm.SOUL_FORMATION,
                5000L
        );
        CultivationData data = CultivationCapability.get(player).orElseThrow();
        ServerPlayer attacker = MirrorWaterCloneGameTestFixtures.externalCaster(
                helper,
                level,
                "00000000-0000-0000-0000-000000011443",
                "LethalShieldAttacker",
                new BlockPos(5, 3, 4)
        );
        boolean[] cleaned = {false};
        Runnable cleanup = () -> cleanupShieldFixture(level, player, attacker);
        try {
            // With 200 health, the 6000-point hit below would kill the player unless the lethal
            // save fires.
            setUnarmoredHealth(helper, player, 200.0D);
            float healthBeforeHit = player.m_21223_();
            // The save spends 100 trigger plus 3000 lethal-save Qi (5000 to 1900) and caps the
            // 30000 grant at maxQi 5400. Health stays unchanged, so the hit is fully absorbed, and
            // barrier blocks must exist.
            player.m_6469_(
                    level.m_269111_().m_269075_(attacker),
                    6000.0F
            );
            helper.m_246336_(
                    Math.abs(player.m_21223_() - healthBeforeHit) < 0.01F
                            && data.getCurrentQi() == 1900L
                            && data.getMaxQi() == 5400L
                            && Math.abs(
                            PersonalSpiritShieldHandler.shieldValueForTest(player) - 5400.0D
                    ) < 0.001D
                            && !PersonalSpiritShieldHandler.activeBarrierBlocksForTest(player).isEmpty(),
                    "Lethal save must spend 100+3000 Qi and cap its 30000 grant at maxQi"
            );

            // The upkeep wait is measured from the tick of the save.
            long saveTick = level.m_46467_();
            helper.m_177423_(() -> {
                if (cleaned[0]) {
                    return;
                }
                try {
                    PersonalSpiritShieldHandler.onLivingTick(new LivingTickEvent(player));
                    // For the first 22 ticks the callback only drives the handler, giving upkeep
                    // room to fire if it were going to.
                    if (level.m_46467_() - saveTick < 22L) {
                        return;
                    }
                    // Qi still at 1900 after the wait shows that a shield already at maxQi paid no
                    // upkeep.
                    helper.m_246336_(
                            data.getCurrentQi() == 1900L
                                    && Math.abs(
                                    PersonalSpiritShieldHandler.shieldValueForTest(player) - 5400.0D
                            ) < 0.001D,
                            "A full lethal-save shield must not spend upkeep Qi"
                    );
                    cleaned[0] = true;
                    cleanup.run();
                    helper.m_177412_();
                } catch (RuntimeException | Error exception) {
                    cleaned[0] = true;
                    cleanup.run();
                    throw exception;
                }
            });
        } catch (RuntimeException | Error exception) {
            cleaned[0] = true;
            cleanup.run();
            throw exception;
        }
    }

    /**
     * Dimension change and respawn must resend abilities even while every
     * server value is already correct, since the dirty-gated sync alone would
     * skip them.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "passiveSpellBatch", m_177042_ = 40)
    public static void flightLifecycleBoundariesResendAbilitiesWhenServerStateIsAlreadyCorrect(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos origin = helper.m_177449_(new BlockPos(4, 3, 4));
        // A fresh fake player with its own profile keeps its recorded sends apart from those of
        // other tests.
        ServerPlayer player = FakePlayerFactory.get(
                level,
                new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000011460"), "FlightBoundary")
        );
        player.m_7678_(origin.m_123341_() + 0.5D, origin.m_123342_(), origin.m_123343_() + 0.5D, 0.0F, 0.0F);
        // enablePassiveFlight turns all three ability flags off and gives 50 Qi, so the first
        // reconcile below is a real change.
        CultivationData data = enablePassiveFlight(helper, player);
        UUID playerId = player.m_20148_();
        // The probe records every abilities send while it is open; try-with-resources closes it
        // before the finally reset runs.
        try (AbilitiesResyncProbe probe = PassiveSpellHandler.openAbilitiesResyncProbeForGameTest()) {
            PassiveSpellHandler.reconcilePassiveFlightNow(player, data, false);
            helper.m_246336_(
                    player.m_150110_().f_35936_,
                    "Enabling Qi Flight must grant server-side mayfly"
            );
            // This is a REAL flag change (mayfly was off), so the dirty-gated
            // path is expected to send here, and the gate must stay closed for
            // the call after it.
            helper.m_246336_(
                    probe.resyncsFor(playerId).size() == 1
                            && probe.resyncsFor(playerId).get(0).dirtyBeforeSend(),
                    "The first reconcile really changes the server flags, so it must send once"
            );
            // Same state again: the dirty gate must hold, so the count stays at 1.
            PassiveSpellHandler.reconcilePassiveFlightNow(player, data, false);
            helper.m_246336_(
                    probe.resyncsFor(playerId).size() == 1,
                    "A non-boundary reconcile must stay gated when nothing changed"
            );

            // The dimension-change handler must send even though no server value changed, which
            // the dirty-gated path alone would skip.
            SoulStateHandler.onPlayerChangedDimension(
                    new PlayerChangedDimensionEvent(player, Level.f_46428_, Level.f_46429_)
            );
            List<AbilitiesResync> afterDimensionChange = probe.resyncsFor(playerId);
            helper.m_246336_(
                    afterDimensionChange.size() == 2,
                    "The dimension-change boundary must resend abilities, got "
                            + afterDimensionChange.size() + " sends"
            );
            // Index 1 is the second send, the one the dimension change added.
            AbilitiesResync dimensionResend = afterDimensionChange.get(1);
            helper.m_246336_(
                    dimensionResend.forced()
                            && !dimensionResend.dirtyBeforeSend()
                            && dimensionResend.mayfly(),
                    "The dimension-change resend must be forced, undirty and still carry mayfly=true"
            );

            // The respawn handler must add a third send, with the same forced, undirty shape.
            SoulStateHandler.onPlayerRespawn(new PlayerRespawnEvent(player, false));
            List<AbilitiesResync> afterRespawn = probe.resyncsFor(playerId);
            helper.m_246336_(
                    afterRespawn.size() == 3,
                    "The respawn boundary must resend abilities, got " + afterRespawn.size()
            );
            AbilitiesResync respawnResend = afterRespawn.get(2);
            helper.m_246336_(
                    respawnResend.forced()
                            && !respawnResend.dirtyBeforeSend()
                            && respawnResend.mayfly(),
                    "The respawn resend must be forced, undirty and still carry mayfly=true"
            );
        } finally {
            // The flight state is reset even if a check throws, so later tests start from a
            // non-flying survival player.
            resetPassiveFlightFixture(player);
        }
        helper.m_177412_();
    }

    /**
     * A forced reconcile must resend abilities from every early-exit branch,
     * while a non-forced one stays silent there and no branch rewrites flags
     * it does not own.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "passiveSpellBatch", m_177042_ = 40)
    public static void forcedFlightSyncAlsoCoversEveryEarlyExitBranch(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos origin = helper.m_177449_(new BlockPos(4, 3, 4));
        ServerPlayer player = FakePlayerFactory.get(
                level,
                new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000011461"), "FlightEarlyExit")
        );
        player.m_7678_(origin.m_123341_() + 0.5D, origin.m_123342_(), origin.m_123343_() + 0.5D, 0.0F, 0.0F);
        CultivationData data = enablePassiveFlight(helper, player);
        UUID playerId = player.m_20148_();
        try (AbilitiesResyncProbe probe = PassiveSpellHandler.openAbilitiesResyncProbeForGameTest()) {
            // This first reconcile is the real change; its single send is the baseline that later
            // counts add to.
            PassiveSpellHandler.reconcilePassiveFlightNow(player, data, false);
            final int baselineSends = probe.resyncsFor(playerId).size();
            helper.m_246336_(
                    player.m_150110_().f_35936_ && baselineSends == 1,
                    "The fixture must start from a granted, already-synced flight state"
            );

            // Branch 1 - creative, with mayfly already granted and synced.
            data.setSpellEnabled(Spell.QI_FLIGHT, false);
            // Creative mode with the spell disabled is the first early-exit branch; mayfly stays
            // granted from the baseline.
            player.m_143403_(GameType.CREATIVE);
            helper.m_246336_(
                    player.m_7500_() && player.m_150110_().f_35936_,
                    "The creative fixture must really be in creative with mayfly granted"
            );
            // Non-forced inside the branch: the send count must stay at the baseline.
            PassiveSpellHandler.reconcilePassiveFlightNow(player, data, false);
            helper.m_246336_(
                    probe.resyncsFor(playerId).size() == baselineSends,
                    "A non-forced reconcile must stay silent inside an early-exit branch"
            );
            // The fourth argument forces a send; the helper checks that exactly one more send was
            // recorded and that it was forced and undirty.
            PassiveSpellHandler.reconcilePassiveFlightNow(player, data, false, true);
            assertForcedUndirtyResend(helper, probe, playerId, baselineSends + 1, "creative");
            helper.m_246336_(
                    player.m_150110_().f_35936_,
                    "The creative branch must not rewrite flags it does not own"
            );

            // Branch 2 - void escape.
            player.m_143403_(GameType.SURVIVAL);
            // The flag is set explicitly after the switch back to survival, so this branch starts
            // from a granted flag whatever the mode change left behind.
            player.m_150110_().f_35936_ = true;
            // An active void escape is the second early-exit branch.
            data.startVoidEscape(10);
            PassiveSpellHandler.reconcilePassiveFlightNow(player, data, false);
            helper.m_246336_(
                    probe.resyncsFor(playerId).size() == baselineSends + 1,
                    "A non-forced reconcile must stay silent inside the void escape branch"
            );
            PassiveSpellHandler.reconcilePassiveFlightNow(player, data, false, true);
            assertForcedUndirtyResend(helper, probe, playerId, baselineSends + 2, "void escape");
            helper.m_246336_(
                    player.m_150110_().f_35936_ && !player.m_150110_().f_35935_,
                    "The void escape branch must not rewrite the flags it does not own"
            );

            // Branch 3 - sword flight.
            data.clearVoidEscape();
            // Void escape is cleared first so that only the sword flight branch applies here.
            data.startSwordFlight(new ItemStack(Items.f_42383_), 0);
            PassiveSpellHandler.reconcilePassiveFlightNow(player, data, false);
            helper.m_246336_(
                    probe.resyncsFor(playerId).size() == baselineSends + 2,
                    "A non-forced reconcile must stay silent inside the sword flight branch"
            );
            PassiveSpellHandler.reconcilePassiveFlightNow(player, data, false, true);
            assertForcedUndirtyResend(helper, probe, playerId, baselineSends + 3, "sword flight");
            helper.m_246336_(
                    player.m_150110_().f_35936_ && !player.m_150110_().f_35935_,
                    "The sword flight branch must not rewrite the flags it does not own"
            );
            // Sword flight is cleared so the last case reaches the reincarnation landing path and
            // not this branch again.
            data.clearSwordFlight();

            // Branch 4 - reincarnation landing with active flight requested.
            data.setSpellEnabled(Spell.QI_FLIGHT, true);
            player.m_150110_().f_35935_ = true;
            // The third argument set to true requests active flight; with force on, the send must
            // happen and both flags must stay true.
            PassiveSpellHandler.reconcilePassiveFlightNow(player, data, true, true);
            assertForcedUndirtyResend(helper, probe, playerId, baselineSends + 4, "reincarnation landing");
            helper.m_246336_(
                    player.m_150110_().f_35936_ && player.m_150110_().f_35935_,
                    "A reincarnation landing that requested active flight must keep it active"
            );
        } finally {
            resetPassiveFlightFixture(player);
        }
        helper.m_177412_();
    }

    /**
     * Once the flight flags are synced, the per-tick flight path must send
     * nothing more and leave the flags untouched.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "passiveSpellBatch", m_177042_ = 40)
    public static void qiFlightTickPathStaysGatedWhileFlightIsAlreadySynced(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos origin = helper.m_177449_(new BlockPos(4, 3, 4));
        ServerPlayer player = FakePlayerFactory.get(
                level,
                new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000011464"), "FlightTickGate")
        );
        // Start in the air, off the ground.
        player.m_7678_(origin.m_123341_() + 0.5D, origin.m_123342_() + 3.0D, origin.m_123343_() + 0.5D, 0.0F, 0.0F);
        // Marked off the ground so the tick path sees a player who is really in the air.
        player.m_6853_(false);
        CultivationData data = enablePassiveFlight(helper, player);
        // Plenty of Qi keeps the flight from ending for lack of Qi during the ten ticks, so any
        // send would come from the gate and not from a real state change.
        data.setCurrentQi(10_000L);
        UUID playerId = player.m_20148_();
        try (AbilitiesResyncProbe probe = PassiveSpellHandler.openAbilitiesResyncProbeForGameTest()) {
            // Reconciling with the third argument true grants flight and turns it on, which the
            // next check confirms.
            PassiveSpellHandler.reconcilePassiveFlightNow(player, data, true);
            helper.m_246336_(
                    player.m_150110_().f_35936_ && player.m_150110_().f_35935_,
                    "The fixture must be an actually flying, already-synced player"
            );
            // The count after setup is the reference; the ten ticks must add nothing to it.
            final int sendsWhileSynced = probe.resyncsFor(playerId).size();
            helper.m_246336_(
                    sendsWhileSynced >= 1,
                    "The setup reconcile really changed the flags, so it must have sent once"
            );

            // Ten end-phase player ticks go through the full passive handler path, as a running
            // server would call it.
            for (int tick = 0; tick < 10; tick++) {
                PassiveSpellHandler.onPlayerTick(
                        new PlayerTickEvent(TickEvent.Phase.END, player)
                );
            }

            helper.m_246336_(
                    probe.resyncsFor(playerId).size() == sendsWhileSynced,
                    "The per-tick flight path must send nothing while the server flags are already correct; got "
                            + (probe.resyncsFor(playerId).size() - sendsWhileSynced) + " extra sends across 10 ticks"
            );
            helper.m_246336_(
                    player.m_150110_().f_35936_ && player.m_150110_().f_35935_,
                    "A gated tick path must also leave the flight flags untouched"
            );
        } finally {
            resetPassiveFlightFixture(player);
        }
        helper.m_177412_();
    }

    /**
     * Asserts that the probe recorded exactly the expected number of sends
     * and that the last one was a forced, undirty replay.
     */
    private static void assertForcedUndirtyResend(
            GameTestHelper helper,
            AbilitiesResyncProbe probe,
            UUID playerId,
            int expectedSends,
            String boundary
    ) {
        // The probe list holds every send for this player since it opened, so the caller passes
        // the running total it expects.
        List<AbilitiesResync> sends = probe.resyncsFor(playerId);
        helper.m_246336_(
                sends.size() == expectedSends,
                "The " + boundary + " branch must resend abilities under force; expected "
                        + expectedSends + " sends, got " + sends.size()
        );
        // The last expected send is the one the forced reconcile just made.
        AbilitiesResync last = sends.get(expectedSends - 1);
        helper.m_246336_(
                last.forced() && !last.dirtyBeforeSend(),
                "The " + boundary + " resend must be a forced, undirty replay of the server values"
        );
    }

    private static CultivationData enablePassiveFlight(GameTestHelper helper, ServerPlayer player) {
        // A missing capability fails the check and then throws, so callers never receive null.
        CultivationData data = CultivationCapability.get(player).orElse(null);
        helper.m_246336_(data != null, "Fake player should have cultivation capability");
        if (data == null) {
            throw new IllegalStateException("Fake player missing cultivation capability");
        }
        // Soul state, void escape and sword flight are cleared so that reconcile takes the Qi
        // Flight path and not one of the early exits tested elsewhere.
        data.setSoulState(false);
        data.clearVoidEscape();
        data.clearSwordFlight();
        data.learnSpell(Spell.QI_FLIGHT);
        data.setSpellEnabled(Spell.QI_FLIGHT, true);
        data.setCurrentQi(50L);
        // All three ability flags start off, so the first reconcile is a real change that the
        // dirty gate lets through.
        player.m_150110_().f_35937_ = false;
        player.m_150110_().f_35936_ = false;
        player.m_150110_().f_35935_ = false;
        return data;
    }

    private static void resetPassiveFlightFixture(ServerPlayer player) {
        // ifPresent lets the reset run in a finally block even when the capability was never
        // found.
        CultivationCapability.get(player).ifPresent(data -> {
            data.clearVoidEscape();
            data.clearSwordFlight();
            data.setSpellEnabled(Spell.QI_FLIGHT, false);
        });
        // Survival is restored because the forced-sync test switches the player to creative.
        player.m_143403_(GameType.SURVIVAL);
        player.m_150110_().f_35937_ = false;
        player.m_150110_().f_35936_ = false;
        player.m_150110_().f_35935_ = false;
    }

    /**
     * Items pulled by Item Attraction or launched as seized loot are marked
     * for their caster: the caster's own shell lets them pass, other shells
     * and sect barriers stay solid, and the mark expires.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "personalSpiritShieldBatch", m_177042_ = 100, m_177047_ = 2L)
    public static void attractedAndSeizedItemsPassOnlyTheirOwnPersonalShield(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // The shared fixture flattens the ground, so items and barrier cells sit on a known floor.
        MirrorWaterCloneGameTestFixtures.prepareFlatGround(helper, level);
        ServerPlayer owner = MirrorWaterCloneGameTestFixtures.fakePlayer(
                helper,
                level,
                "00000000-0000-0000-0000-000000011462",
                "ShieldPullOwner",
                new BlockPos(4, 3, 4),
                0.0F
        );
        ServerPlayer stranger = MirrorWaterCloneGameTestFixtures.fakePlayer(
                helper,
                level,
                "00000000-0000-0000-0000-000000011463",
                "ShieldPullStranger",
                new BlockPos(4, 3, 6),
                0.0F
        );
        // Only the owner learns Item Attraction; the stranger just owns a shield cell that the
        // pulled item must not pass.
        CultivationData ownerData = MirrorWaterCloneGameTestFixtures.preparePlayer(
                helper,
                owner,
                100L,
                Spell.ITEM_ATTRACTION
        );
        MirrorWaterCloneGameTestFixtures.preparePlayer(helper, stranger, 100L);

        BlockPos origin = helper.m_177449_(new BlockPos(4, 3, 4));
        // Each player's barrier cell is one block along x from where that player stands.
        BlockPos ownerBarrier = helper.m_177449_(new BlockPos(5, 3, 4));
        BlockPos strangerBarrier = helper.m_177449_(new BlockPos(5, 3, 6));
        // Core and flag of the sect dome used for the sect barrier cases.
        BlockPos sectCore = helper.m_177449_(new BlockPos(16, 3, 10));
        BlockPos sectFlag = helper.m_177449_(new BlockPos(18, 3, 10));
        List<ItemEntity> spawnedItems = new ArrayList<>();
        FormationCorePlateBlockEntity sectDome = null;
        try {
            // Both personal shield cells start solid.
            level.m_7731_(
                    ownerBarrier,
                    ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get().m_49966_(),
                    2
            );
            level.m_7731_(
                    strangerBarrier,
                    ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get().m_49966_(),
                    2
            );
            // The claims decide whose shell each cell belongs to, which
            // entityMayPassPersonalShield checks against the item's mark.
            PersonalSpiritShieldHandler.claimBarrierBlockForGameTest(owner, ownerBarrier);
            PersonalSpiritShieldHandler.claimBarrierBlockForGameTest(stranger, strangerBarrier);
            // Use barrier cells owned by a registered dome rather than
            // hand-placed blocks.
            sectDome = MirrorWaterCloneGameTestFixtures.prepareProtectionDome(helper, level, sectCore, sectFlag, 4);
            // Two dome-owned cells are needed: one to test directly and one to carry a stale
            // personal claim.
            List<BlockPos> sectOwned = ownedDomeBarriers(level, sectDome, 2);
            helper.m_246336_(
                    sectOwned.size() == 2,
                    "The fixture needs two real dome-owned sect barriers, got " + sectOwned.size()
            );
            BlockPos sectBarrier = sectOwned.get(0);
            // The second cell is claimed by a personal shield first and then
            // turned back into a sect barrier.
            BlockPos staleClaimSectBarrier = sectOwned.get(1);
            // Without a registered owning dome the sect barrier would not take the dome's
            // authorization branches at all.
            helper.m_246336_(
                    SectProtectionDomeHandler.domeOwningBarrier(level, sectBarrier) != null,
                    "The sect barrier case must really be owned by a registered dome, otherwise "
                            + "the token/projectile authorization branches are never evaluated"
            );

            // The item is spawned 6.5 blocks along x from the owner, beyond the owner's barrier
            // cell, so a pull moves it in negative x.
            ItemEntity pulledItem = new ItemEntity(
                    level,
                    origin.m_123341_() + 6.5D,
                    origin.m_123342_() + 1.0D,
                    origin.m_123343_() + 0.5D,
                    new ItemStack(Items.f_42415_)
            );
            // The spawn result is checked and the item is recorded for the finally block, which
            // discards every spawned item.
            pulledItem.m_32061_();
            helper.m_246336_(level.m_7967_(pulledItem), "The pulled item must enter the level");
            spawnedItems.add(pulledItem);

            // Before any pull there is no mark, so the owner's own cell must stay solid.
            helper.m_246336_(
                    !PersonalSpiritShieldHandler.entityMayPassPersonalShield(level, ownerBarrier, pulledItem),
                    "An item nobody is pulling must still be stopped by the shield shell"
            );
            // One attraction tick both pushes the item and places the caster's passthrough mark on
            // it.
            owner.f_19797_ = 2;
            PassiveSpellHandler.tickItemAttractionForTest(owner, ownerData);
            // A dx below -0.3 shows a real pull toward the owner, not a small drift.
            helper.m_246336_(
                    pulledItem.m_20184_().f_82479_ < -0.3D,
                    "Item Attraction must pull the item toward the caster (-x here), got dx="
                            + pulledItem.m_20184_().f_82479_
            );
            helper.m_246336_(
                    PersonalSpiritShieldHandler.entityMayPassPersonalShield(level, ownerBarrier, pulledItem),
                    "An item under the caster's own Item Attraction must pass the caster's own shell"
            );
            // The mark names only the caster, so the stranger's claimed cell must still block it.
            helper.m_246336_(
                    !PersonalSpiritShieldHandler.entityMayPassPersonalShield(level, strangerBarrier, pulledItem),
                    "A pulled item must never pass another player's personal spirit shield"
            );
            // Sect barriers must never open for a personal-shield mark and
            // must keep their solid collision.
            helper.m_246336_(
                    !PersonalSpiritShieldHandler.entityMayPassPersonalShield(level, sectBarrier, pulledItem),
                    "A sect protection barrier must never be opened by a personal-shield mark"
            );
            // The collision shape for the marked item must not be empty, which means the sect
            // barrier physically stays solid.
            helper.m_246336_(
                    !level.m_8055_(sectBarrier).m_60742_(level, sectBarrier, CollisionContext.m_82750_(pulledItem)).m_83281_(),
                    "Sect protection barriers must keep their solid collision against pulled items"
            );
            // A stale personal claim left on a sect barrier must not open it
            // either.
            level.m_7731_(
                    staleClaimSectBarrier,
                    ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get().m_49966_(),
                    2
            );
            // Claiming the cell as a personal barrier and then overwriting it with a sect barrier
            // block leaves a stale personal claim on a sect cell.
            PersonalSpiritShieldHandler.claimBarrierBlockForGameTest(owner, staleClaimSectBarrier);
            level.m_7731_(
                    staleClaimSectBarrier,
                    ModBlocks.SECT_PROTECTION_BARRIER.get().m_49966_(),
                    2
            );
            helper.m_246336_(
                    !PersonalSpiritShieldHandler.entityMayPassPersonalShield(level, staleClaimSectBarrier, pulledItem),
                    "A stale personal claim must not open a sect protection barrier"
            );
            helper.m_246336_(
                    !level.m_8055_(staleClaimSectBarrier)
                            .m_60742_(level, staleClaimSectBarrier, CollisionContext.m_82750_(pulledItem))
                            .m_83281_(),
                    "A sect barrier under a stale personal claim must stay solid for marked items"
            );

            // The mark was set during this tick, so checking at the current world tick must still
            // pass.
            long markTick = level.m_46467_();
            helper.m_246336_(
                    PassiveSpellHandler.shieldPassthroughAllows(pulledItem, owner.m_20148_(), markTick),
                    "The passthrough mark must authorize the pulling player"
            );
            // Only the UUID of the pulling player is authorized, even though the stranger is also
            // near.
            helper.m_246336_(
                    !PassiveSpellHandler.shieldPassthroughAllows(pulledItem, stranger.m_20148_(), markTick),
                    "The passthrough mark must never authorize a player who is not pulling"
            );
            // Forty-one ticks after marking the mark must have expired; a live mark would let the
            // item pass the owner's shell forever.
            helper.m_246336_(
                    !PassiveSpellHandler.shieldPassthroughAllows(
                            pulledItem,
                            owner.m_20148_(),
                            markTick + 41L
                    ),
                    "The passthrough mark must expire instead of granting permanent shield immunity"
            );

            // Seized loot must be marked for its caster too.
            ItemEntity seizedLoot = PassiveSpellHandler.launchSeizedLootForTest(
                    owner,
                    new Vec3(
                            origin.m_123341_() + 6.5D,
                            origin.m_123342_() + 1.0D,
                            origin.m_123343_() + 2.5D
                    ),
                    new ItemStack(Items.f_42417_)
            );
            // Seized loot is created by the handler, so it is added here for the finally block to
            // discard.
            spawnedItems.add(seizedLoot);
            // Checked at the same tick as the pulled item, since the loot was launched after that
            // tick.
            helper.m_246336_(
                    PassiveSpellHandler.shieldPassthroughAllows(seizedLoot, owner.m_20148_(), markTick),
                    "Seized loot must be marked for the caster that seized it"
            );
            helper.m_246336_(
                    PersonalSpiritShieldHandler.entityMayPassPersonalShield(level, ownerBarrier, seizedLoot)
                            && !PersonalSpiritShieldHandler.entityMayPassPersonalShield(level, strangerBarrier, seizedLoot),
                    "Seized loot must reach its own caster through their shell and no one else's"
            );
            helper.m_177412_();
        } finally {
            // Teardown order: items are discarded first, then shields and domes are cleared, then
            // the barrier cells are reset and the players quarantined, so no claim outlives the
            // cells it names.
            for (ItemEntity item : spawnedItems) {
                item.m_146870_();
            }
            PersonalSpiritShieldHandler.clearShieldForTest(owner);
            PersonalSpiritShieldHandler.clearShieldForTest(stranger);
            // sectDome stays null if setup failed before the dome was built, so it is only
            // deactivated when it exists.
            if (sectDome != null) {
                sectDome.deactivate();
            }
            // Active domes for the level are cleared whether or not setup finished, so a partly
            // registered dome cannot leak into later tests.
            SectProtectionDomeHandler.clearActiveDomesForGameTest(level);
            level.m_7731_(ownerBarrier, Blocks.f_50016_.m_49966_(), 2);
            level.m_7731_(strangerBarrier, Blocks.f_50016_.m_49966_(), 2);
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, owner);
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, stranger);
        }
    }

    /**
     * Collects up to {@code wanted} positions around the dome's spheres that
     * the dome owns and that currently hold a sect protection barrier.
     */
    private static List<BlockPos> ownedDomeBarriers(ServerLevel level, FormationCorePlateBlockEntity dome, int wanted) {
        List<BlockPos> barriers = new ArrayList<>();
        for (FormationCorePlateBlockEntity.FormationSphere sphere : dome.getSectProtectionSpheres()) {
            BlockPos center = sphere.center();
            // The search covers a cube from radius + 2 below to radius + 2 above the center on
            // each axis, so the barrier shell is inside it.
            int extent = sphere.radius() + 2;
            // Each loop condition also checks the count, so the scan stops as soon as enough cells
            // are found, even mid-axis.
            for (int dx = -extent; dx <= extent && barriers.size() < wanted; dx++) {
                for (int dy = -extent; dy <= extent && barriers.size() < wanted; dy++) {
                    for (int dz = -extent; dz <= extent && barriers.size() < wanted; dz++) {
                        BlockPos candidate = center.m_7918_(dx, dy, dz).m_7949_();
                        // A cell counts only if the dome lists it as owned and it still holds a
                        // sect barrier block, so cells owned but since replaced are skipped.
                        if (dome.isOwnedBarrier(candidate.m_121878_())
                                && level.m_8055_(candidate).m_60713_(ModBlocks.SECT_PROTECTION_BARRIER.get())) {
                            barriers.add(candidate);
                        }
                    }
                }
            }
            // Enough cells were found in this sphere, so the remaining spheres are not scanned.
            if (barriers.size() >= wanted) {
                break;
            }
        }
        // The list may hold fewer than wanted if the spheres have too few matching cells; callers
        // check the size.
        return barriers;
    }

    /**
     * A cell claimed by two players' shields stays solid even for an item
     * marked for one of them.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "personalSpiritShieldBatch", m_177042_ = 60, m_177047_ = 2L)
    public static void coClaimedShieldCellsStaySolidForEveryone(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer owner = MirrorWaterCloneGameTestFixtures.fakePlayer(
                helper,
                level,
                "00000000-0000-0000-0000-000000011465",
                "CoClaimOwner",
                new BlockPos(4, 3, 4),
                0.0F
        );
        ServerPlayer neighbour = MirrorWaterCloneGameTestFixtures.fakePlayer(
                helper,
                level,
                "00000000-0000-0000-0000-000000011466",
                "CoClaimNeighbour",
                new BlockPos(4, 3, 6),
                0.0F
        );
        CultivationData ownerData = MirrorWaterCloneGameTestFixtures.preparePlayer(
                helper,
                owner,
                100L,
                Spell.ITEM_ATTRACTION
        );
        MirrorWaterCloneGameTestFixtures.preparePlayer(helper, neighbour, 100L);

        BlockPos origin = helper.m_177449_(new BlockPos(4, 3, 4));
        // (5,3,4) is claimed by the owner alone; (5,3,5) is claimed by both.
        BlockPos soleCell = helper.m_177449_(new BlockPos(5, 3, 4));
        BlockPos sharedCell = helper.m_177449_(new BlockPos(5, 3, 5));
        List<ItemEntity> spawnedItems = new ArrayList<>();
        try {
            // Both cells start as personal shield barriers; only the claims below tell them apart.
            level.m_7731_(soleCell, ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get().m_49966_(), 2);
            level.m_7731_(sharedCell, ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get().m_49966_(), 2);
            PersonalSpiritShieldHandler.claimBarrierBlockForGameTest(owner, soleCell);
            PersonalSpiritShieldHandler.claimBarrierBlockForGameTest(owner, sharedCell);
            // The neighbour's second claim on the shared cell is what must keep it solid, even for
            // the owner's marked item.
            PersonalSpiritShieldHandler.claimBarrierBlockForGameTest(neighbour, sharedCell);

            ItemEntity pulledItem = new ItemEntity(
                    level,
                    origin.m_123341_() + 6.5D,
                    origin.m_123342_() + 1.0D,
                    origin.m_123343_() + 0.5D,
                    new ItemStack(Items.f_42415_)
            );
            pulledItem.m_32061_();
            helper.m_246336_(level.m_7967_(pulledItem), "The pulled item must enter the level");
            spawnedItems.add(pulledItem);

            // One attraction tick marks the item for the owner, exactly as in the previous test.
            owner.f_19797_ = 2;
            PassiveSpellHandler.tickItemAttractionForTest(owner, ownerData);
            // The mark is checked first, so a failure on the shared cell cannot be blamed on a
            // missing mark.
            helper.m_246336_(
                    PassiveSpellHandler.shieldPassthroughAllows(pulledItem, owner.m_20148_(), level.m_46467_()),
                    "The fixture must really have marked the item for the pulling player"
            );
            helper.m_246336_(
                    PersonalSpiritShieldHandler.entityMayPassPersonalShield(level, soleCell, pulledItem),
                    "A cell claimed only by the pulling player's own shield must still open"
            );
            helper.m_246336_(
                    !PersonalSpiritShieldHandler.entityMayPassPersonalShield(level, sharedCell, pulledItem),
                    "A cell co-claimed by another player's shield must stay solid for everyone"
            );
            // Beyond the pass check, the cell's collision shape for the item must not be empty
            // either.
            helper.m_246336_(
                    !level.m_8055_(sharedCell).m_60742_(level, sharedCell, CollisionContext.m_82750_(pulledItem)).m_83281_(),
                    "The co-claimed cell must also report a solid collision shape"
            );
            helper.m_177412_();
        } finally {
            for (ItemEntity item : spawnedItems) {
                item.m_146870_();
            }
            PersonalSpiritShieldHandler.clearShieldForTest(owner);
            PersonalSpiritShieldHandler.clearShieldForTest(neighbour);
            // Both cells are reset and both shields cleared, so the claims do not remain for later
            // tests.
            level.m_7731_(soleCell, Blocks.f_50016_.m_49966_(), 2);
            level.m_7731_(sharedCell, Blocks.f_50016_.m_49966_(), 2);
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, owner);
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, neighbour);
        }
    }

    /**
     * The client passthrough table is pure, so its lifetime can be checked
     * without a client thread; a mark must expire on the same tick as the
     * server mark.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "passiveSpellBatch", m_177042_ = 40)
    public static void clientItemShieldPassthroughTableExpiresExactlyLikeTheServerMark(GameTestHelper helper) {
        try {
            // The table is static, so it is cleared before and after the test to isolate it from
            // other tests.
            ItemShieldPassthroughClientState.clear();
            helper.m_246336_(
                    ItemShieldPassthroughClientState.trackedCountForTest() == 0,
                    "The client passthrough table must start empty"
            );
            // The expiry tick itself is inclusive: with expiry 100, tick 100 passes and tick 101
            // fails.
            helper.m_246336_(
                    ItemShieldPassthroughClientState.isUnexpired(100L, 100L),
                    "The expiry tick itself must still count as valid, exactly like the server mark"
            );
            helper.m_246336_(
                    !ItemShieldPassthroughClientState.isUnexpired(100L, 101L),
                    "One tick past the expiry must stop authorizing"
            );

            // Entity id 7 is marked with expiry tick 100.
            ItemShieldPassthroughClientState.accept(7, 100L);
            helper.m_246336_(
                    ItemShieldPassthroughClientState.mayPass(7, 100L),
                    "A freshly accepted mark must authorize up to and including its expiry tick"
            );
            helper.m_246336_(
                    !ItemShieldPassthroughClientState.mayPass(8, 100L),
                    "An unmarked entity id must never be authorized"
            );

            // A late mark with an earlier expiry must not shorten the grant.
            ItemShieldPassthroughClientState.accept(7, 140L);
            // Expiry 140 was accepted first; the later 120 must not lower it, so tick 140 still
            // passes.
            ItemShieldPassthroughClientState.accept(7, 120L);
            helper.m_246336_(
                    ItemShieldPassthroughClientState.mayPass(7, 140L),
                    "A refreshed mark must keep the latest expiry, not the last packet's"
            );
            // At tick 141 the mark has expired, and the query itself must remove the row, leaving
            // zero tracked.
            helper.m_246336_(
                    !ItemShieldPassthroughClientState.mayPass(7, 141L),
                    "An expired mark must stop authorizing"
            );
            helper.m_246336_(
                    ItemShieldPassthroughClientState.trackedCountForTest() == 0,
                    "Querying an expired mark must drop it instead of leaking the entry"
            );

            ItemShieldPassthroughClientState.accept(11, 200L);
            ItemShieldPassthroughClientState.accept(12, 300L);
            // Pruning at tick 250 drops id 11 (expiry 200) and keeps id 12 (expiry 300), so it
            // returns 1 and one row is left.
            helper.m_246336_(
                    ItemShieldPassthroughClientState.pruneExpired(250L) == 1
                            && ItemShieldPassthroughClientState.trackedCountForTest() == 1,
                    "The sweep must drop only expired rows"
            );
            // forget removes id 12 at once, even though its expiry has not passed.
            ItemShieldPassthroughClientState.forget(12);
            helper.m_246336_(
                    ItemShieldPassthroughClientState.trackedCountForTest() == 0,
                    "Entity removal must forget the row immediately"
            );
        } finally {
            ItemShieldPassthroughClientState.clear();
        }
        helper.m_177412_();
    }

    private static CultivationData enableItemAttraction(GameTestHelper helper, ServerPlayer player) {
        // Same null handling as enablePassiveFlight: a missing capability fails the check and then
        // throws.
        CultivationData data = CultivationCapability.get(player).orElse(null);
        helper.m_246336_(data != null, "Fake player should have cultivation capability");
        if (data == null) {
            throw new IllegalStateException("Fake player missing cultivation capability");
        }
        data.learnSpell(Spell.ITEM_ATTRACTION);
        data.setSpellEnabled(Spell.ITEM_ATTRACTION, true);
        // 100 Qi is the baseline the attraction tests compare against to see whether a pull was
        // charged.
        data.setCurrentQi(100L);
        return data;
    }

    private static WanderingCultivatorEntity shieldNpc(
            GameTestHelper helper,
            ServerLevel level,
            BlockPos position,
            String label,
            long currentQi,
            long maxQi
    ) {
        // Entity creation can return null, so the check and the throw below stop the test before a
        // null NPC is used.
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        helper.m_246336_(npc != null, "Expected " + label + " to be creatable");
        if (npc == null) {
            throw new IllegalStateException("Could not create " + label);
        }
        BlockPos worldPosition = helper.m_177449_(position);
        npc.m_7678_(
                worldPosition.m_123341_() + 0.5D,
                worldPosition.m_123342_(),
                worldPosition.m_123343_() + 0.5D,
                0.0F,
                0.0F
        );
        npc.m_21557_(true);
        // The NPC is made ephemeral, taught the Personal Spirit Shield outright and given fixed
        // combat Qi, so its shield math is set entirely by the arguments.
        npc.makeEphemeralForGameTest();
        npc.forceLearnSpellForGameTest(Spell.PERSONAL_SPIRIT_SHIELD);
        npc.setCombatQiForGameTest(currentQi, maxQi);
        // The fixture tag marks the NPC for the isolation hooks, as with the zombie attacker.
        GameTestEntityIsolationHooks.markFixture(
                helper,
                npc,
                "teldavo_gametest:personal_spirit_shield_fixture"
        );
        // Whether the NPC entered the level is checked, because later damage needs it to be in the
        // world.
        helper.m_246336_(level.m_7967_(npc), label + " must enter the level");
        return npc;
    }

    private static ServerPlayer shieldPlayer(
            GameTestHelper helper,
            ServerLevel level,
            BlockPos position,
            String label,
            String id,
            Realm realm,
            long currentQi
    ) {
        ServerPlayer player = MirrorWaterCloneGameTestFixtures.fakePlayer(helper, level, id, label, position, 0.0F);
        // The shared fixture teaches the Personal Spirit Shield with 0 Qi; realm and Qi are set
        // afterwards.
        CultivationData data = MirrorWaterCloneGameTestFixtures.preparePlayer(
                helper,
                player,
                0L,
                Spell.PERSONAL_SPIRIT_SHIELD
        );
        data.setRealm(realm);
        // Qi Shield is turned off so its realm-based reduction does not change the damage figures
        // the personal shield tests expect.
        data.setSpellEnabled(Spell.QI_SHIELD, false);
        data.setCurrentQi(currentQi);
        return player;
    }

    private static Zombie shieldAttacker(GameTestHelper helper, ServerLevel level, BlockPos position, String label) {
        // Creation can return null, handled the same way as in shieldNpc.
        Zombie attacker = EntityType.f_20458_.m_20615_(level);
        helper.m_246336_(attacker != null, "Expected " + label + " to be creatable");
        if (attacker == null) {
            throw new IllegalStateException("Could not create " + label);
        }
        BlockPos worldPosition = helper.m_177449_(position);
        attacker.m_7678_(
                worldPosition.m_123341_() + 0.5D,
                worldPosition.m_123342_(),
                worldPosition.m_123343_() + 0.5D,
                180.0F,
                0.0F
        );
        attacker.m_21557_(true);
        GameTestEntityIsolationHooks.markFixture(
                helper,
                attacker,
                "teldavo_gametest:personal_spirit_shield_fixture"
        );
        helper.m_246336_(level.m_7967_(attacker), label + " must enter the level");
        return attacker;
    }

    private static void setUnarmoredHealth(
            GameTestHelper helper,
            LivingEntity target,
            double maximumHealth
    ) {
        AttributeInstance maximum = target.m_21051_(Attributes.f_22276_);
        AttributeInstance armor = target.m_21051_(Attributes.f_22284_);
        AttributeInstance toughness = target.m_21051_(Attributes.f_22285_);
        // The test fails if any of the three attributes is missing, and the early return below
        // then keeps the method from dereferencing null.
        helper.m_246336_(
                maximum != null && armor != null && toughness != null,
                "Shield damage fixture requires health and armor attributes"
        );
        if (maximum == null || armor == null || toughness == null) {
            return;
        }
        // Maximum health is set first, so setting current health to the same value is not cut down
        // to the old maximum.
        maximum.m_22100_(maximumHealth);
        armor.m_22100_(0.0D);
        toughness.m_22100_(0.0D);
        target.m_21153_((float) maximumHealth);
        target.f_19802_ = 0;
    }

    private static void cleanupShieldFixture(WanderingCultivatorEntity npc, Zombie attacker) {
        // The shield and the lethal-save cooldown are cleared before the entities are discarded,
        // so no handler state for them is left.
        PersonalSpiritShieldHandler.clearShieldForTest(npc);
        PersonalSpiritShieldHandler.clearLethalSaveCooldownForTest(npc);
        npc.m_146870_();
        attacker.m_146870_();
    }

    private static void cleanupShieldFixture(ServerLevel level, ServerPlayer player, ServerPlayer attacker) {
        // Players are quarantined rather than discarded; the shield and the cooldown are cleared
        // first, as for the NPC.
        PersonalSpiritShieldHandler.clearShieldForTest(player);
        PersonalSpiritShieldHandler.clearLethalSaveCooldownForTest(player);
        GameTestEntityIsolationHooks.quarantineFakePlayer(level, player);
        GameTestEntityIsolationHooks.quarantineFakePlayer(level, attacker);
    }

    private static void clearNearbyItems(ServerLevel level, BlockPos origin) {
        // The box is the origin block grown by the cleanup radius on every side, and every item
        // entity inside it is discarded.
        AABB cleanupBox = new AABB(origin).m_82400_(ITEM_ATTRACTION_TEST_CLEANUP_RADIUS);
        for (ItemEntity item : level.m_45976_(ItemEntity.class, cleanupBox)) {
            item.m_146870_();
        }
    }
}
