/*
 * Measures Lightning Arc's scaled damage at TRUE_IMMORTAL three ways: with the SPELL_DAMAGE bonus
 * at its defaults, at intensity 50, and switched off. The first two go through
 * SpellScalingHelper.scaledDamageFloat. The last casts the spell on a zombie and reads its health
 * loss.
 */
package com.teldavo.cultivation.cultivation.spell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationBonusCategory;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.network.CastSpellPacket;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.util.SpellScalingHelper;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The spell damage slider: switched off, a high cultivator's Lightning Arc strikes for its bare base; half way, half the bonus. */
class SpellDamageSliderTest {
    @Test
    void withTheSliderOffTheArcHitsForItsBaseAndHalfWayForHalfTheBonus() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        // The player's position and rotation are saved so the finally block can put them back.
        Vec3 at = host.player.m_20182_();
        float yaw = host.player.m_146908_();
        float pitch = host.player.m_146909_();
        Zombie target = EntityType.f_20501_.m_20615_(host.level);
        try {
            data.setRealm(Realm.TRUE_IMMORTAL);
            // full is the scaled damage for a base of 15 under the default slider settings, and it
            // must exceed 15.
            float full = SpellScalingHelper.scaledDamageFloat(host.player, Spell.LIGHTNING_ARC, 15.0F);
            assertTrue(full > 15.0F, "the realm raises spell damage");
            data.setBonusCategoryIntensity(CultivationBonusCategory.SPELL_DAMAGE, 50);
            // At intensity 50 only half of the realm's bonus is added: if full were 25, the result
            // would be 15 + (25 - 15) / 2 = 20, within 0.01.
            assertEquals(15.0F + (full - 15.0F) / 2.0F, SpellScalingHelper.scaledDamageFloat(host.player, Spell.LIGHTNING_ARC, 15.0F), 0.01F);

            // With the category disabled, the cast below must deal exactly the base 15.
            data.setBonusCategoryEnabled(CultivationBonusCategory.SPELL_DAMAGE, false);
            // The zombie gets 200 max and current health so one hit cannot kill it, and the loss
            // is read as 200 minus what remains.
            target.m_21051_(Attributes.f_22276_).m_22100_(200.0D);
            target.m_21153_(200.0F);
            target.m_21557_(true);
            // The player stands seven blocks west of the zombie at the same height, facing +x
            // toward it with yaw -90.
            host.player.m_7678_(104_300.5, 90, 43.5, -90.0F, 0.0F);
            target.m_7678_(104_307.5, 90, 43.5, 0.0F, 0.0F);
            host.level.m_7967_(target);
            data.learnSpell(Spell.LIGHTNING_ARC);
            data.setSpellEnabled(Spell.LIGHTNING_ARC, true);
            data.setEquippedSpellAt(0, Spell.LIGHTNING_ARC.id());
            data.setSelectedSpellSlot(0);
            // The Qi pool is set far above any cost, so the cast cannot be refused for lack of Qi.
            data.setCurrentQi(100_000L);
            // The cast is sent as a client packet, and the zombie's loss must be 15 within 0.025.
            ModNetwork.CHANNEL.sendToServer(new CastSpellPacket());
            assertEquals(15.0F, 200.0F - target.m_21223_(), 0.025F);
        } finally {
            // The zombie, the player's pose and the data are put back even if an assertion fails.
            target.m_146870_();
            host.player.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, yaw, pitch);
            data.deserializeNBT(saved);
        }
    }
}
