/*
 * Checks how NPC charged spells run through the combat channel. A STAR_FALL cast enters the
 * channel, pays an opening cost and blocks a second cast while it charges. A GREAT_FIREBALL from
 * castMega completes after its full charge ticks and then damages the target. A prepaid
 * NATAL_SWORD_DHARMA completion makes an active celestial sword strike. Each test spawns an NPC
 * and a zombie at their own x range, sets the NPC's target directly, and in the finally block
 * clears what the cast left behind before discarding both.
 */
package com.teldavo.cultivation.entity.npc;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.event.NatalSwordBondService;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

/** A cultivator's charged spell is not loosed at once: the cast opens its combat channel, which pays as it charges. */
class NpcChargedCastTest {
    @Test
    void aWindupSpellCastEntersTheChannelPaysItsOpeningCostAndASecondCastIsRefusedWhileItCharges() {
        Launcher host = TestHost.get();
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        Zombie target = EntityType.f_20501_.m_20615_(host.level);
        try {
            npc.setRealmForGameTest(Realm.MAHAYANA);
            npc.setMorality(0);
            npc.forceLearnSpellForGameTest(Spell.STAR_FALL);
            // A million qi of a million keeps the cast from failing for lack of qi. The drop below
            // a million afterwards shows the opening payment.
            npc.setCombatQiForGameTest(1_000_000L, 1_000_000L);
            npc.m_6034_(60_400.5, 64, 380.5);
            target.m_6034_(60_405.5, 64, 380.5);
            npc.m_20242_(true);
            target.m_20242_(true);
            host.level.m_7967_(npc);
            host.level.m_7967_(target);
            // The target is set on the NPC before casting, as every test here does.
            npc.m_6710_(target);

            assertTrue(NpcSpellCaster.cast(npc, Spell.STAR_FALL, target));
            // A successful cast does not fire at once; the channel now holds STAR_FALL.
            assertSame(Spell.STAR_FALL, npc.combatChannelForGameTest().spell(), "the cast charges in the channel");
            assertTrue(npc.getCurrentQi() < 1_000_000L, "the opening cost is paid");
            // The first charge is still running, so this identical cast must be refused.
            assertFalse(NpcSpellCaster.cast(npc, Spell.STAR_FALL, target), "one charge at a time");
        } finally {
            // Cancelling with TARGET_LOST stops the charge before the entities go, so the channel
            // does not complete on a later tick.
            npc.combatChannelForGameTest().cancel(npc, NpcCombatChannelController.Interruption.TARGET_LOST);
            npc.m_146870_();
            target.m_146870_();
        }
    }

    @Test
    void aFullyChargedGreatFireballGoesOffAtTheTargetWhenItsChannelCompletes() {
        Launcher host = TestHost.get();
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        Zombie target = EntityType.f_20501_.m_20615_(host.level);
        try {
            npc.setRealmForGameTest(Realm.NASCENT_SOUL);
            npc.setMorality(0);
            npc.forceLearnSpellForGameTest(Spell.GREAT_FIREBALL);
            npc.setCombatQiForGameTest(1_000_000L, 1_000_000L);
            npc.m_21557_(true);
            target.m_21557_(true);
            npc.m_6034_(61_441.5, 64, 380.5);
            // The target stands 8 blocks from the NPC along x, in a range of its own.
            target.m_6034_(61_449.5, 64, 380.5);
            host.level.m_7967_(npc);
            host.level.m_7967_(target);
            npc.m_6710_(target);

            assertTrue(NpcSpellCaster.castMega(npc, Spell.GREAT_FIREBALL, target));
            // One tick past the spell's full charge length is enough for the channel to complete
            // and release the fireball.
            host.tick(NpcCombatChannelController.fullChargeTicks(Spell.GREAT_FIREBALL) + 1);
            assertFalse(npc.isNpcCombatChanneling(), "the charge completes");
            // 40 more ticks give the released fireball time to cover the 8 blocks and hit. Any
            // drop below maximum health counts as a hit.
            host.tick(40);
            assertTrue(target.m_21223_() < target.m_21233_(), "the great fireball hits the target: " + target.m_21223_());
        } finally {
            npc.m_146870_();
            target.m_146870_();
        }
    }

    @Test
    void aCompletedNatalSwordDharmaChannelReleasesTheCelestialSword() {
        Launcher host = TestHost.get();
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        Zombie target = EntityType.f_20501_.m_20615_(host.level);
        try {
            // The strike's launch ray must stay in resident chunks.
            TestHost.keepLoaded(host.level, new BlockPos(269_872, 64, -128), new BlockPos(270_128, 64, 128));
            npc.m_6034_(270_000.5, 64, 0.5);
            target.m_6034_(270_008.5, 64, 0.5);
            npc.m_20242_(true);
            target.m_20242_(true);
            host.level.m_7967_(npc);
            host.level.m_7967_(target);
            npc.setRealmForGameTest(Realm.LOOSE_IMMORTAL);
            npc.setMorality(0);
            // The technique must be learned through the sect reward path, which reports success,
            // at Loose Immortal realm.
            assertTrue(npc.learnSectRewardTechnique(Technique.NATAL_SWORD_ART));
            // Equipment slot 12 gets an item from Items before the strike is made. The slot index
            // is taken as given.
            npc.trySetCultivationEquipmentSlot(12, new ItemStack(Items.f_42383_));
            npc.m_6710_(target);

            // The completion is called directly, with no cast or channel before it and no qi set
            // for this NPC, so only its prepaid completion path is exercised.
            assertTrue(NpcSpellCaster.completeMegaCastPrepaid(npc, Spell.NATAL_SWORD_DHARMA, target));
            assertNotNull(NatalSwordBondService.activeStrike(npc), "the celestial sword is made");
        } finally {
            // The strike exists only if the completion made one, so it is discarded only when
            // present.
            if (NatalSwordBondService.activeStrike(npc) != null) NatalSwordBondService.activeStrike(npc).m_146870_();
            npc.m_146870_();
            target.m_146870_();
        }
    }
}
