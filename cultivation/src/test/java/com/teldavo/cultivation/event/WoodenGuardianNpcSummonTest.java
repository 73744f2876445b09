/*
 * Checks that a wandering cultivator taught Wooden Guardian summons the guardian when it first
 * takes a target, and pays the spell's cost from its Qi once. Giving it the same target again
 * neither summons anew nor charges again, and a cultivator that never learned the spell summons
 * nothing. The three bodies stand on a temporary square that the finally block resets, along with
 * any guardian still active.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.WoodenGuardianEntity;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** A cultivator who knows Wooden Guardian summons it, paid once, as it enters combat; one who does not, summons nothing. */
class WoodenGuardianNpcSummonTest {
    /**
     * Each test here works at its own x coordinate: 152 500 for this one, 21 500 for the Xuanting
     * boss, 21 400 for the turtles, 36 500 for the sword ring, 16 850 and 17 850 for the Mowu
     * hordes.
     */
    private static final BlockPos CENTER = new BlockPos(152_500, 63, 100);

    @Test
    void enteringCombatSummonsTheGuardianOnceAndPaysItsCost() {
        Launcher host = TestHost.get();
        WanderingCultivatorEntity caster = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        WanderingCultivatorEntity plain = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        Zombie threat = EntityType.f_20501_.m_20615_(host.level);
        // Sets every block in a 25 by 25 square (dx and dz from -12 to 12) at y 63, just under the
        // bodies placed at y 64; the finally block sets the same square to another state.
        for (int dx = -12; dx <= 12; dx++) for (int dz = -12; dz <= 12; dz++) host.level.m_7731_(CENTER.m_7918_(dx, 0, dz), Blocks.f_50069_.m_49966_(), 3);
        try {
            caster.m_6034_(CENTER.m_123341_() + 0.5D, 64.0D, CENTER.m_123343_() + 0.5D);
            plain.m_6034_(CENTER.m_123341_() + 0.5D, 64.0D, CENTER.m_123343_() - 4.5D);
            threat.m_6034_(CENTER.m_123341_() + 6.5D, 64.0D, CENTER.m_123343_() + 0.5D);
            threat.m_21557_(true);
            for (var body : new net.minecraft.world.entity.Entity[] {caster, plain, threat}) host.level.m_7967_(body);
            caster.learnSpell(Spell.WOODEN_GUARDIAN);
            // Qi is set to 200 of 200, so after one summon the current Qi must read 200 minus the
            // cost read next; a second payment would show as 200 minus twice the cost.
            caster.setCombatQiForGameTest(200L, 200L);
            long cost = NpcSpellCaster.spellCost(caster, Spell.WOODEN_GUARDIAN);
            // Taking the zombie as a target is the combat-entry edge, and the guardian is looked
            // up right after, with no host tick in between.
            caster.m_6710_(threat);
            WoodenGuardianEntity guardian = WoodenGuardianHandler.activeGuardian(caster);
            assertNotNull(guardian, "the combat-entry edge summons it");
            assertEquals(caster.m_20148_(), guardian.ownerUuid());
            assertEquals(200L - cost, caster.getCurrentQi());
            // The same target set a second time must keep the same guardian and take no more Qi.
            caster.m_6710_(threat);
            assertEquals(guardian, WoodenGuardianHandler.activeGuardian(caster), "the same target is no new combat entry");
            assertEquals(200L - cost, caster.getCurrentQi());
            // plain never learned the spell, so its new target must leave it without a guardian.
            plain.m_6710_(threat);
            assertNull(WoodenGuardianHandler.activeGuardian(plain));
        } finally {
            // Any guardian the caster still has is discarded first, then the three bodies, then
            // the square, followed by one host tick.
            WoodenGuardianEntity left = WoodenGuardianHandler.activeGuardian(caster);
            if (left != null) left.m_146870_();
            caster.m_146870_();
            plain.m_146870_();
            threat.m_146870_();
            for (int dx = -12; dx <= 12; dx++) for (int dz = -12; dz <= 12; dz++) host.level.m_7731_(CENTER.m_7918_(dx, 0, dz), Blocks.f_50016_.m_49966_(), 3);
            host.tick(1);
        }
    }
}
