/*
 * Drives AttackBonusHandler through Forge's hurt event in two ways. The first test posts the host
 * player's melee hits on a zombie and compares the amounts the listeners leave. Crit rate 0 sets
 * the baseline, 100 and 250 both give exactly one and a half times it, and switching off the melee
 * bonus category brings back the raw 6. The second test calls onNpcLivingHurt directly for a
 * wandering cultivator striking a zombie, once with a vanilla item and once with the peach sword,
 * and requires the peach hit to come out higher. The player's cultivation data is serialised first
 * and restored afterwards.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationBonusCategory;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import org.junit.jupiter.api.Test;

/** The player's melee hits, as the hurt event carries them to the attack bonus. */
class AttackBonusHandlerTest {
    /** A melee hit by the player, of the player-attack type that the level's damage-type registry holds. */
    private static float hit(Launcher host, Zombie target, float amount) {
        // The event is posted on the whole bus, so every listener for it can change the amount,
        // and the returned value is the amount after all of them.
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
            // plain can already include other bonuses the player carries, so the crit cases
            // compare against it rather than against the raw 6.
            float plain = hit(host, target, 6.0F);
            data.setCritRate(100);
            // For example, if plain were 6 this expects 9.
            assertEquals(plain * 1.5F, hit(host, target, 6.0F), 1.0E-4F);
            data.setCritRate(250);
            assertEquals(plain * 1.5F, hit(host, target, 6.0F), 1.0E-4F, "the crit rate is capped, never more than one crit");
            data.setBonusCategoryEnabled(CultivationBonusCategory.MELEE_DAMAGE, false);
            // The crit rate is still 250 here, yet the hit must come back at exactly 6, so this
            // category's switch drops both the crit and whatever else plain had added.
            assertEquals(6.0F, hit(host, target, 6.0F), 1.0E-4F);
        } finally {
            target.m_146870_();
            data.deserializeNBT(saved);
        }
    }

    @Test
    void aCultivatorsPeachwoodBladeGivesItsMeleeHitOnTheUndeadTheExorcismBonus() {
        Launcher host = TestHost.get();
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        Zombie undead = EntityType.f_20501_.m_20615_(host.level);
        // One block apart on x, far out at 192000.5 so the pair stays clear of the other tests'
        // spots.
        npc.m_6034_(192_000.5D, 64.0D, 50.5D);
        undead.m_6034_(192_001.5D, 64.0D, 50.5D);
        host.level.m_7967_(npc);
        host.level.m_7967_(undead);
        try {
            float[] amounts = new float[2];
            // Index 0 is a vanilla item and index 1 the peach sword. The same npc, target and 10
            // damage are used for both, so the blade is the only thing that changes.
            ItemStack[] blades = {new ItemStack(Items.f_42383_), new ItemStack(ModItems.PEACH_SWORD.get())};
            for (int i = 0; i < 2; i++) {
                npc.m_8061_(EquipmentSlot.MAINHAND, blades[i]);
                LivingHurtEvent event = new LivingHurtEvent(undead, host.level.m_269111_().m_269333_(npc), 10.0F);
                // Called directly rather than posted, so only this handler's change is measured.
                AttackBonusHandler.onNpcLivingHurt(event);
                amounts[i] = event.getAmount();
            }
            assertTrue(amounts[1] > amounts[0], "peach " + amounts[1] + " over plain " + amounts[0]);
        } finally {
            npc.m_146870_();
            undead.m_146870_();
        }
    }
}
