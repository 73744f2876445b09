/*
 * Game tests that spawn wandering-cultivator NPCs facing zombies, teach each NPC a sword spell,
 * and check which sword placements let NpcSpellCaster.castWithOutcome succeed. For each of the
 * three spells, a sword is put at index i of the container from m_35311_, which the messages call
 * trade stock, and the cast must fail with qi unchanged. The same kind of sword then goes into a
 * cultivation treasure slot, and the cast must succeed with both stacks still matching. A last NPC
 * holds the sword only in its main hand. Every spawned entity is collected in a list so the
 * finally block can remove it whether the checks pass or throw.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Checks the sword sources of every NPC sword spell: a sword held only as
 * trade stock does not authorize a cast, a sword in a formal treasure slot
 * does, and a main-hand sword remains a valid source. Neither the trade stock
 * nor the formal equipment may be consumed by the cast.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class NpcSwordSpellSourceGameTests {

    private static final String TEMPLATE = "sect_cleanup_empty";
    private static final String BATCH = "npcSwordSpellSourceBatch";
    /**
     * The array index drives the layout: spell i uses row z = 3 + 3i and stock index i, so the
     * order of entries decides which slots are tested.
     */
    private static final Spell[] SWORD_SPELLS = {
            Spell.FLYING_SWORD,
            Spell.SWORD_CONVERGENCE,
            Spell.SKY_SPLITTING_SWORD_AURA
    };

    private NpcSwordSpellSourceGameTests() {
    }

    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 120)
    public static void formalTreasureSlotsAdmitEverySwordSpellWhileTradeStockStaysInert(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        List<WanderingCultivatorEntity> npcs = new ArrayList<>();
        List<Zombie> targets = new ArrayList<>();
        try {
            for (int i = 0; i < SWORD_SPELLS.length; i++) {
                Spell spell = SWORD_SPELLS[i];
                WanderingCultivatorEntity npc = admittedNpc(
                        helper, level, new BlockPos(3, 3, 3 + i * 3));
                Zombie target = admittedTarget(
                        helper, level, new BlockPos(7, 3, 3 + i * 3));
                npcs.add(npc);
                targets.add(target);
                prepareCaster(helper, npc, target, spell);

                ItemStack tradeSword = new ItemStack(ModItems.THUNDERSTRUCK_PEACH_SWORD.get());
                // The stored stack comes from m_41777_ on tradeSword, and tradeSword itself is
                // kept as the expected value for the comparison after the casts.
                npc.m_35311_().m_6836_(i, tradeSword.m_41777_());
                npc.m_35311_().m_6596_();

                // Qi is recorded so that a rejection must also spend nothing; since qi starts at
                // Long.MAX_VALUE, the cost cannot be what blocks the cast.
                long qiBeforeRejectedCast = npc.getCurrentQi();
                NpcSpellCaster.CastOutcome tradeOnly =
                        NpcSpellCaster.castWithOutcome(npc, spell, target);
                helper.m_246336_(!tradeOnly.success()
                                && npc.getCurrentQi() == qiBeforeRejectedCast,
                        spell.id() + " must reject a sword that exists only as trade stock");

                // The last spell uses treasure slot 3 instead of its index
                int formalSlot = i == SWORD_SPELLS.length - 1 ? 3 : i;
                // With three spells, formalSlot runs 0, 1, 3, so slot 3 is exercised and slot 2 is
                // not.
                ItemStack formalSword = new ItemStack(ModItems.THUNDERSTRUCK_PEACH_SWORD.get());
                helper.m_246336_(npc.trySetCultivationEquipmentSlot(formalSlot, formalSword),
                        "The formal sword fixture must equip in treasure slot " + formalSlot);
                NpcSpellCaster.CastOutcome formalCast =
                        NpcSpellCaster.castWithOutcome(npc, spell, target);
                helper.m_246336_(formalCast.success(),
                        spell.id() + " must admit a sword from the formal four-slot loadout");
                // Both stacks must still match what was placed, so neither the stock sword nor the
                // equipped sword was taken by the two casts.
                helper.m_246336_(ItemStack.m_150942_(npc.m_35311_().m_8020_(i), tradeSword)
                                && ItemStack.m_150942_(
                                npc.getCultivationTreasureSlot(formalSlot), formalSword),
                        "Spell admission must consume neither trade stock nor formal equipment");
            }

            // Row z = 12 lies past the last loop row at z = 9, so this pair does not overlap the
            // earlier fixtures.
            WanderingCultivatorEntity mainHandNpc = admittedNpc(helper, level, new BlockPos(3, 3, 12));
            Zombie mainHandTarget = admittedTarget(helper, level, new BlockPos(7, 3, 12));
            npcs.add(mainHandNpc);
            targets.add(mainHandTarget);
            prepareCaster(helper, mainHandNpc, mainHandTarget, Spell.FLYING_SWORD);
            // This NPC gets no stock sword and no treasure-slot sword, so the main hand is its
            // only sword source.
            mainHandNpc.m_21008_(InteractionHand.MAIN_HAND,
                    new ItemStack(ModItems.THUNDERSTRUCK_PEACH_SWORD.get()));
            helper.m_246336_(NpcSpellCaster.castWithOutcome(
                            mainHandNpc, Spell.FLYING_SWORD, mainHandTarget).success(),
                    "The existing main-hand sword source must remain authorized");
            helper.m_177412_();
        } finally {
            // The lists grow only as fixtures are spawned, so this removes exactly the entities
            // created so far, even when a check throws partway through.
            for (WanderingCultivatorEntity npc : npcs) {
                npc.m_146870_();
            }
            for (Zombie target : targets) {
                target.m_146870_();
            }
        }
    }

    private static void prepareCaster(GameTestHelper helper, WanderingCultivatorEntity npc,
                                      Zombie target, Spell spell) {
        // The highest realm and maximal qi keep realm and qi from limiting the cast, which leaves
        // sword placement as the only input that varies.
        npc.setRealmForGameTest(Realm.TRUE_IMMORTAL);
        npc.forceLearnSpellForGameTest(spell);
        npc.setCombatQiForGameTest(Long.MAX_VALUE, Long.MAX_VALUE);
        // The target is set before the legality check so that canUseCombatTarget is tested against
        // the same zombie the cast will aim at.
        npc.m_6710_(target);
        helper.m_246336_(npc.canUseCombatTarget(target),
                "The sword-spell target fixture must be legal and visible");
    }

    private static WanderingCultivatorEntity admittedNpc(GameTestHelper helper,
                                                         ServerLevel level,
                                                         BlockPos relativePos) {
        WanderingCultivatorEntity npc =
                ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        helper.m_246336_(npc != null, "The wandering-cultivator fixture must be constructible");
        npc.makeEphemeralForGameTest();
        npc.m_21557_(true);
        // The position is converted from test-relative coordinates before moving the NPC; the 0.5
        // offsets below centre it on the block.
        BlockPos pos = helper.m_177449_(relativePos);
        npc.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(),
                pos.m_123343_() + 0.5, 0.0F, 0.0F);
        helper.m_246336_(level.m_7967_(npc),
                "The wandering-cultivator fixture must enter the level");
        return npc;
    }

    private static Zombie admittedTarget(GameTestHelper helper,
                                         ServerLevel level,
                                         BlockPos relativePos) {
        // Built the same way as admittedNpc, but without makeEphemeralForGameTest, which only the
        // cultivator fixture calls.
        Zombie target = EntityType.f_20501_.m_20615_(level);
        helper.m_246336_(target != null, "The zombie fixture must be constructible");
        target.m_21557_(true);
        BlockPos pos = helper.m_177449_(relativePos);
        target.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(),
                pos.m_123343_() + 0.5, 0.0F, 0.0F);
        helper.m_246336_(level.m_7967_(target),
                "The zombie fixture must enter the level");
        return target;
    }
}
