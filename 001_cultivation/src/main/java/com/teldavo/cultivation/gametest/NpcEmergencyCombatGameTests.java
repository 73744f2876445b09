/*
 * Game tests for a wandering cultivator's emergency choices: retreating when qi is nearly gone,
 * preparing core self-destruct only when critically hurt, and charging that self-destruct over
 * ticks instead of at once. Each test builds an NPC and a zombie target in the sect_cleanup_empty
 * template and drives the NPC through its game-test setters. It then checks the decision methods
 * with helper assertions and marks itself successful. Entities built here are spawned directly and
 * not tagged as fixtures.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class NpcEmergencyCombatGameTests {
    private NpcEmergencyCombatGameTests() {
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177042_ = 40)
    public static void emergencyRetreatWaitsForRecoverySupply(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity npc = createNpc(helper, level, new BlockPos(2, 2, 2));
        Zombie target = createTarget(helper, level, new BlockPos(8, 2, 2));
        npc.m_6710_(target);
        // Qi of 1 out of 1000 is the nearly empty state, and createNpc has already emptied the
        // container, so the first check sees no supplies.
        npc.setCombatQiForGameTest(1L, 1_000L);

        helper.m_246336_(
                npc.shouldEmergencyRetreatFrom(target),
                "NPC with nearly empty qi and no recovery items should retreat");

        // A single low qi recovery pill in slot 0 must be enough to cancel the retreat.
        npc.m_35311_().m_6836_(0, new ItemStack(ModItems.PILL_QI_RECOVERY_LOW.get()));

        helper.m_246336_(
                !npc.shouldEmergencyRetreatFrom(target),
                "NPC should use qi recovery supplies before fleeing");

        // The container is cleared first, so the next check sees only the rejuvenation pill and
        // not the earlier qi pill.
        npc.m_35311_().m_6211_();
        npc.m_35311_().m_6836_(0, new ItemStack(ModItems.PILL_REJUVENATION_IMMORTAL.get()));

        helper.m_246336_(
                !npc.shouldEmergencyRetreatFrom(target),
                "NPC should treat life-creation pills as emergency supplies");

        helper.m_177412_();
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177042_ = 40)
    public static void emergencySelfDestructRequiresCriticalTrappedNpc(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity npc = createNpc(helper, level, new BlockPos(2, 2, 2));
        Zombie target = createTarget(helper, level, new BlockPos(7, 2, 2));
        npc.setRealmForGameTest(Realm.GOLDEN_CORE);
        npc.forceLearnSpellForGameTest(Spell.CORE_SELF_DESTRUCT);
        npc.setCombatQiForGameTest(1L, 1_000L);
        npc.m_6710_(target);

        // At half of max health the self-destruct check must refuse, even with 100 as the second
        // argument.
        npc.m_21153_(npc.m_21233_() * 0.50F);
        helper.m_246336_(
                !npc.shouldEmergencySelfDestructAgainst(target, 100),
                "NPC should flee before self-destructing while not critically injured");

        // Sets 12% of max health, floored at 1 so the NPC stays alive. For example, a max of 20
        // gives 2.4 and a max of 5 gives 1.0.
        npc.m_21153_(Math.max(1.0F, npc.m_21233_() * 0.12F));
        helper.m_246336_(
                npc.shouldEmergencySelfDestructAgainst(target, 1),
                "Critical trapped Golden Core NPC should prepare core self-destruct");

        helper.m_177412_();
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177042_ = 40)
    public static void emergencySelfDestructChargeIsNotInstant(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity npc = createNpc(helper, level, new BlockPos(2, 2, 2));
        Zombie target = createTarget(helper, level, new BlockPos(7, 2, 2));
        npc.setRealmForGameTest(Realm.GOLDEN_CORE);
        npc.forceLearnSpellForGameTest(Spell.CORE_SELF_DESTRUCT);
        npc.setCombatQiForGameTest(1L, 1_000L);
        npc.m_6710_(target);
        npc.m_21153_(Math.max(1.0F, npc.m_21233_() * 0.12F));

        // Starts the charge, then runs exactly one charge tick and one tick of the shared combat
        // channel, so every assertion below sees the state after one tick.
        npc.beginEmergencySelfDestruct(target);
        npc.tickEmergencySelfDestructCharge(target);
        npc.combatChannelForGameTest().tick(npc);

        helper.m_246336_(
                npc.m_6084_(),
                "NPC should not die on the first self-destruct charge tick");
        helper.m_246336_(
                npc.isEmergencySelfDestructCharging(),
                "NPC should still be charging core self-destruct after one tick");
        // Charged qi must stay below the 1000 maximum after one tick, so the charge cannot
        // complete at once.
        helper.m_246336_(
                npc.getEmergencySelfDestructChargedQi() < 1_000L,
                "NPC self-destruct charge should use the same delayed progress gate as players");
        // Ten permille is 1% of the channel, the progress expected after that single tick.
        helper.m_246336_(
                npc.getNpcCombatChannelSpell() == Spell.CORE_SELF_DESTRUCT
                        && npc.getNpcCombatChannelProgressPermille() == 10,
                "NPC self-destruct must publish its first shared channel progress tick");

        helper.m_177412_();
    }

    /**
     * Places the NPC at the block centre, spawns it and then clears its container, so each test
     * starts with no recovery items. A null entity fails the assertion before any positioning.
     */
    private static WanderingCultivatorEntity createNpc(
            GameTestHelper helper,
            ServerLevel level,
            BlockPos localPos) {
        WanderingCultivatorEntity npc =
                ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        helper.m_246336_(npc != null, "Expected wandering cultivator entity to be creatable");

        BlockPos pos = helper.m_177449_(localPos);
        npc.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, 0.0F, 0.0F);
        level.m_7967_(npc);
        npc.m_35311_().m_6211_();
        return npc;
    }

    /**
     * Builds a plain zombie at the block centre with no attribute or equipment changes, used only
     * as the NPC's target.
     */
    private static Zombie createTarget(
            GameTestHelper helper,
            ServerLevel level,
            BlockPos localPos) {
        Zombie zombie = EntityType.f_20501_.m_20615_(level);
        helper.m_246336_(zombie != null, "Expected zombie entity to be creatable");

        BlockPos pos = helper.m_177449_(localPos);
        zombie.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, 0.0F, 0.0F);
        level.m_7967_(zombie);
        return zombie;
    }
}
