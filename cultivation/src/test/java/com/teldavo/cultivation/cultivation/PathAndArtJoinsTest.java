/*
 * Groups four unrelated checks. Leaving a morality path applies its penalty to a player or an NPC.
 * A lightning strike grows with the target's negative morality. An equipped Hantian Martial Canon
 * raises constitution only. Three Moyuan spells report fixed grades. The tests that touch the
 * shared host snapshot the player's data or remove the spawned cow afterwards.
 */
package com.teldavo.cultivation.cultivation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.faction.FactionMembership;
import com.teldavo.cultivation.cultivation.grade.CultivationGrade;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.MoralityEventHandler;
import com.teldavo.cultivation.event.TribulationHandler;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Cow;
import org.junit.jupiter.api.Test;

/** Leaving a path settles its penalties, low morality draws heavier bolts, the Hantian canon raises the body, Moyuan arts take their grades. */
class PathAndArtJoinsTest {
    @Test
    void leavingTheRighteousPathSpendsKillingKarmaAndLeavingTheEvilOneBringsHeartbane() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow(IllegalStateException::new);
        // Snapshot of the shared player's data, restored in the finally block.
        CompoundTag saved = data.serializeNBT();
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        try {
            // Start on the righteous side with a remembered harmful kill, so there is killing
            // karma to spend.
            data.setMorality(60);
            FactionMembership.rememberHarmfulKill(host.player);
            // Dropping from 60 to 40 leaves the righteous path. The call returns true, and the
            // karma becomes Weakness.
            assertTrue(MoralityEventHandler.addPlayerMorality(host.player, -20));
            assertTrue(host.player.m_21023_(MobEffects.f_19613_), "the karma is spent as weakness");
            // Set the NPC's morality deep negative, then back to zero, so it leaves the evil path
            // and gains Heartbane.
            npc.setMorality(-200);
            npc.setMorality(0);
            assertTrue(npc.m_21023_(ModEffects.SENLUO_HEARTBANE.get()));
        } finally {
            // The Weakness from the first step would otherwise carry into later tests on the same
            // player.
            host.player.m_21195_(MobEffects.f_19613_);
            data.deserializeNBT(saved);
        }
    }

    @Test
    void anEvilTargetsBoltStrikesATenthOfAPercentHarderForEachPointBelowZero() {
        Launcher host = TestHost.get();
        Cow cow = EntityType.f_20557_.m_20615_(host.level);
        // A spot far from the other tests' spawns, with max health and health both set to 100 so
        // the damage is easy to read.
        cow.m_6034_(116020.5D, 64.0D, 20.5D);
        cow.m_21051_(Attributes.f_22276_).m_22100_(100.0D);
        cow.m_21153_(100.0F);
        host.level.m_7967_(cow);
        try {
            // With morality -365 and a base of 10, the damage is 10 × (1 + 365 × 0.001) = 13.65,
            // leaving 86.35 health.
            assertTrue(TribulationHandler.strikeLiving(host.level, cow, -365, 10.0F));
            assertEquals(100.0F - 13.65F, cow.m_21223_(), 1.0E-3F);
        } finally {
            cow.m_146870_();
        }
    }

    @Test
    void theEquippedHantianCanonRaisesThePhysicalAttributesOnly() {
        // Plain data with no host, so only the canon's bonus changes the totals.
        CultivationData data = new CultivationData();
        int constitution = ZhenyuanBonusHelper.totalConstitution(data);
        int spellPower = ZhenyuanBonusHelper.totalSpellPower(data);
        data.learnTechnique(Technique.HANTIAN_MARTIAL_CANON.id());
        data.equipTechnique(Technique.HANTIAN_MARTIAL_CANON.id());
        // Learning alone is not enough; the technique must be equipped to count, and at rank 0 it
        // adds 3 constitution.
        assertEquals(constitution + 3, ZhenyuanBonusHelper.totalConstitution(data), "rank 0 gives 3");
        assertEquals(spellPower, ZhenyuanBonusHelper.totalSpellPower(data));
    }

    @Test
    void aMoyuanArtIsGradedByTheRankThatUnlocksIt() {
        // Each Moyuan spell's grade follows the rank that unlocks it. The basic slash maps to the
        // legacy LOW tier grade.
        assertEquals(CultivationGrade.GREATER_DIVINE_ABILITY, Spell.MOYUAN_DESCENT.grade());
        assertEquals(CultivationGrade.LESSER_DIVINE_ABILITY, Spell.MOYUAN_HEAVEN.grade());
        assertEquals(CultivationGrade.legacy(ItemTier.LOW), Spell.MOYUAN_SLASH.grade());
    }
}
