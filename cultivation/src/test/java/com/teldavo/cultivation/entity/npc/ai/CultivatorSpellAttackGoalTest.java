/*
 * Three fights against zombies check what a WanderingCultivatorEntity pays from its qi and what it
 * sends out. The first compiles a one-glyph fireball TalismanPlan into a CustomSpellDefinition and
 * prices it with NpcSpellCaster.customSpellCost. One qi short, nothing may be spent; with nine
 * over the price, exactly nine must remain, and a TalismanProjectileEntity owned by the cultivator
 * must appear. The second checks a single Ice Lance deduction and a hit, and the third checks that
 * a held AZURE_DRAGON_BLADE costs exactly AZURE_DRAGON_REND's qiCost.
 */
package com.teldavo.cultivation.entity.npc.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.equipment.TreasureAbility;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.custom.CustomSpellDefinition;
import com.teldavo.cultivation.cultivation.talisman.CompiledTalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanCompiler;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCatalog;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanUseMode;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.entity.talisman.TalismanProjectileEntity;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import java.util.List;
import java.util.UUID;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/**
 * A cultivator in a fight casts its own custom spell at the player's price, and only when it can pay for it; its
 * Ice Lance flies and strikes; the treasure it holds fires the ability its tactics choose.
 */
class CultivatorSpellAttackGoalTest {
    @Test
    void aFightingCultivatorCastsItsAffordableCustomSpellAndPaysExactlyItsPrice() {
        Launcher host = TestHost.get();
        TalismanPlan plan = TalismanPlan.current(TalismanUseMode.ACTIVE, List.of(TalismanGlyphCatalog.FIREBALL));
        // orElseThrow fails the test here, before any entity exists, if the plan does not compile.
        CompiledTalismanPlan compiled = TalismanCompiler.compile(plan).compiledPlan().orElseThrow();
        // The definition takes the compiled plan's canonicalHash, an empty second argument, the
        // source plan, a fixed UUID and 0L.
        CustomSpellDefinition fireball = new CustomSpellDefinition(compiled.canonicalHash(), "", plan, new UUID(34_400L, 1L), 0L);
        // The price comes from the definition itself, so the qi levels set below track any change
        // in pricing.
        long cost = NpcSpellCaster.customSpellCost(fireball);
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        Zombie target = EntityType.f_20501_.m_20615_(host.level);
        npc.setRealmForGameTest(Realm.GOLDEN_CORE);
        // The fireball definition becomes the cultivator's whole custom spell list.
        npc.replaceCustomSpellsForGameTest(List.of(fireball));
        // The cultivator and target stand 6 blocks apart on x, with yaws -90F and 90F.
        npc.m_7678_(34_400.5, 65, 10.5, -90F, 0F);
        target.m_7678_(34_406.5, 65, 10.5, 90F, 0F);
        target.m_21557_(true);
        target.m_20331_(true);
        try {
            host.level.m_7967_(npc);
            host.level.m_7967_(target);
            npc.m_6710_(target);
            // Current and maximum are both cost - 1, so the pool can never reach the price and
            // five ticks must leave it untouched.
            npc.setCombatQiForGameTest(cost - 1, cost - 1);
            host.tick(5);
            assertEquals(cost - 1, npc.getCurrentQi(), "one qi short: nothing is cast");

            // With cost + 9, one cast at exactly the price leaves 9; a charge of any other amount
            // breaks the equality below.
            npc.setCombatQiForGameTest(cost + 9, cost + 9);
            host.tick(2);
            assertEquals(9L, npc.getCurrentQi());
            // Projectiles are searched in the cultivator's box grown by 24 and kept only if
            // m_19749_ is the cultivator.
            assertFalse(host.level.m_45976_(TalismanProjectileEntity.class, npc.m_20191_().m_82400_(24)).stream()
                    .filter(p -> p.m_19749_() == npc).toList().isEmpty(), "the spell flies from the cultivator");
        } finally {
            // The same box sweep in finally removes whatever the cast left flying.
            host.level.m_45976_(TalismanProjectileEntity.class, npc.m_20191_().m_82400_(24)).forEach(p -> p.m_146870_());
            npc.m_146870_();
            target.m_146870_();
        }
    }

    @Test
    void aFightingCultivatorsIceLanceStrikesItsTarget() {
        Launcher host = TestHost.get();
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        Zombie target = EntityType.f_20501_.m_20615_(host.level);
        npc.setRealmForGameTest(Realm.GOLDEN_CORE);
        npc.forceLearnSpellForGameTest(Spell.ICE_LANCE);
        npc.m_7678_(34_420.5, 65, 10.5, -90F, 0F);
        target.m_7678_(34_428.5, 65, 10.5, 90F, 0F);
        target.m_21557_(true);
        try {
            host.level.m_7967_(npc);
            host.level.m_7967_(target);
            // Qi is set after both entities join the level here, unlike in the first test.
            npc.setCombatQiForGameTest(100L, 100L);
            npc.m_6710_(target);
            host.tick(10);
            // With a spell cost of c, the pool must read 100 - c; a second lance would leave 100 -
            // 2c and fail.
            assertEquals(100L - NpcSpellCaster.spellCost(npc, Spell.ICE_LANCE), npc.getCurrentQi(), "one lance, paid once");
            assertTrue(target.m_21223_() < target.m_21233_(), "the lance struck its target");
        } finally {
            npc.m_146870_();
            target.m_146870_();
        }
    }

    @Test
    void aFightingCultivatorUsesTheTreasureAbilityItsTacticsChooseUpClose() {
        Launcher host = TestHost.get();
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        Zombie target = EntityType.f_20501_.m_20615_(host.level);
        ItemStack blade = new ItemStack(ModItems.AZURE_DRAGON_BLADE.get());
        npc.setRealmForGameTest(Realm.TRUE_IMMORTAL);
        // The blade goes in MAINHAND, which is where the held treasure's ability is taken from.
        npc.m_8061_(EquipmentSlot.MAINHAND, blade);
        npc.m_7678_(34_440.5, 65, 10.5, -90F, 0F);
        // The target stands 2.5 blocks away on x, the close range at which the assertion expects
        // the rend.
        target.m_7678_(34_443, 65, 10.5, 90F, 0F);
        target.m_21557_(true);
        try {
            host.level.m_7967_(npc);
            host.level.m_7967_(target);
            npc.setCombatQiForGameTest(1000L, 1000L);
            npc.m_6710_(target);
            host.tick(10);
            // Only the rend's cost may leave the 1000; the gale dash is the other ability, and the
            // tactics must pass it over at this range.
            assertEquals(1000L - TreasureAbility.AZURE_DRAGON_REND.qiCost(), npc.getCurrentQi(),
                    "the held blade's rend (not its gale dash), the tactics' choice at close range, paid once");
            assertTrue(target.m_21223_() < target.m_21233_(), "and it struck");
        } finally {
            npc.m_146870_();
            target.m_146870_();
        }
    }
}
