package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationBonusCategory;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import host.Launcher;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import org.junit.jupiter.api.Test;

/** The player's melee hits, as the hurt event carries them to the attack bonus. */
class AttackBonusHandlerTest {
    /** A melee hit by the player, of the player-attack type that the level's damage-type registry holds. */
    private static float hit(Launcher host, Zombie target, float amount) {
        DamageSource melee = new DamageSource(host.level.m_9598_().m_175515_(Registries.f_268580_)
                .m_246971_(DamageTypes.f_268464_), host.player);
        LivingHurtEvent event = new LivingHurtEvent(target, melee, amount);
        MinecraftForge.EVENT_BUS.post(event);
        return event.getAmount();
    }

    @Test
    void aSureCritAddsHalfOnceAndASwitchedOffMeleeBonusLeavesTheHitAsItIs() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow(IllegalStateException::new);
        CompoundTag saved = data.serializeNBT();
        Zombie target = EntityType.f_20501_.m_20615_(host.level);
        target.m_6034_(2050.5D, 64.0D, 50.5D);
        host.level.m_7967_(target);
        try {
            data.setCritRate(0);
            float plain = hit(host, target, 6.0F);
            data.setCritRate(100);
            assertEquals(plain * 1.5F, hit(host, target, 6.0F), 1.0E-4F);
            data.setCritRate(250);
            assertEquals(plain * 1.5F, hit(host, target, 6.0F), 1.0E-4F, "the crit rate is capped, never more than one crit");
            data.setBonusCategoryEnabled(CultivationBonusCategory.MELEE_DAMAGE, false);
            assertEquals(6.0F, hit(host, target, 6.0F), 1.0E-4F);
        } finally {
            target.m_146870_();
            data.deserializeNBT(saved);
        }
    }
}
