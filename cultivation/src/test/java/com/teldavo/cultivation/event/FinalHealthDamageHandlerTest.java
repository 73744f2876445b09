/*
 * Checks two paths through final damage handling. With no forced difficulty, a 4-point hit on the
 * player is scaled by the chosen CultivationDifficulty's incomingMultiplier(false). A
 * LivingDamageEvent with an infinite amount is cancelled and zeroed, NaN absorption is reset to 0,
 * and a NaN hit leaves health unchanged. The config, cultivation data and health are restored in
 * finally.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.config.ModCommonConfig;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.CultivationDifficulty;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import org.junit.jupiter.api.Test;

class FinalHealthDamageHandlerTest {
    /**
     * Adds an anonymous Mob at a fixed spot to serve as attacker or victim; each caller discards
     * it in finally.
     */
    private static Mob mob(Launcher host) {
        Mob mob = new Mob(new EntityType<Mob>(), host.level) {
        };
        mob.m_6034_(14040.0D, 64.0D, 40.0D);
        host.level.m_7967_(mob);
        return mob;
    }

    @Test
    void aPlayersFinalDamageIsScaledByTheirCultivationDifficulty() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        String forced = ModCommonConfig.CULTIVATION_DIFFICULTY_FORCE.get();
        float health = host.player.m_21223_();
        Mob attacker = mob(host);
        try {
            // An empty force value lets the difficulty stored on the data apply instead of a
            // config override.
            ModCommonConfig.CULTIVATION_DIFFICULTY_FORCE.set("");
            // Choosing an identity first lets the following tick end newcomer protection before
            // any damage is dealt.
            data.setIdentityId("farmer");
            host.tick(1); // the newcomer protection ends on the tick after the origin is chosen
            data.setCultivationDifficulty(CultivationDifficulty.EASY);
            host.player.m_21153_(host.player.m_21233_());
            float full = host.player.m_21223_();
            assertTrue(host.player.m_6469_(new DamageSource(null, attacker), 4.0F));
            // For example, with a multiplier of 0.5 the expected health would be full minus 2.
            assertEquals(full - 4.0F * CultivationDifficulty.EASY.incomingMultiplier(false), host.player.m_21223_(), 1.0E-4F);
            data.setCultivationDifficulty(CultivationDifficulty.HARD);
            // Health goes back to the same value so the HARD hit is measured from the same start
            // as the EASY one.
            host.player.m_21153_(full);
            host.player.m_6469_(new DamageSource(null, attacker), 4.0F);
            assertEquals(full - 4.0F * CultivationDifficulty.HARD.incomingMultiplier(false), host.player.m_21223_(), 1.0E-4F);
        } finally {
            ModCommonConfig.CULTIVATION_DIFFICULTY_FORCE.set(forced);
            data.deserializeNBT(saved);
            host.player.m_21153_(health);
            attacker.m_146870_();
        }
    }

    @Test
    void nonFiniteFinalDamageIsZeroedAndCanceledAndBrokenAbsorptionMended() {
        Launcher host = TestHost.get();
        Mob victim = mob(host);
        try {
            victim.m_7911_(Float.NaN);
            LivingDamageEvent damage = new LivingDamageEvent(victim, new DamageSource(null, null, null), Float.POSITIVE_INFINITY);
            // Forge's post returns true for a cancelled event, so the handler must cancel the
            // infinite damage as well as zero it.
            assertTrue(MinecraftForge.EVENT_BUS.post(damage));
            assertEquals(0.0F, damage.getAmount());
            assertEquals(0.0F, victim.m_6103_());
            float before = victim.m_21223_();
            // A NaN amount dealt directly must be refused as a hit and leave health as it was.
            assertFalse(victim.m_6469_(new DamageSource(null, null, null), Float.NaN));
            assertEquals(before, victim.m_21223_());
        } finally {
            victim.m_146870_();
        }
    }
}
