/*
 * Calls EquipmentSetEffectService.tryOriginDeathWard directly on a wandering cultivator that wears
 * three and then four Origin Returning pieces. Three pieces must not ward. Four pieces must ward,
 * leaving health at 30 percent or more of the maximum and a proc cooldown that ends after the
 * current time. A second try inside that cooldown must fail.
 */
package com.teldavo.cultivation.cultivation.equipment;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** The Origin Returning set's death ward: four pieces catch one fatal blow, then it cools down. */
class EquipmentSetEffectServiceTest {
    @Test
    void aFullOriginSetWardsOneDeathThenCoolsDown() {
        Launcher host = TestHost.get();
        WanderingCultivatorEntity wearer = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        try {
            // The four pieces carry different item names, but all of them are counted toward the
            // Origin Returning set.
            wearer.m_8061_(EquipmentSlot.HEAD, new ItemStack(ModItems.GUIYUAN_CAP.get()));
            wearer.m_8061_(EquipmentSlot.CHEST, new ItemStack(ModItems.ORIGIN_RETURNING_ROBE.get()));
            wearer.m_8061_(EquipmentSlot.LEGS, new ItemStack(ModItems.GUIYUAN_LEGGINGS.get()));
            // The same damage source is reused for all three tries.
            DamageSource blow = host.level.m_269111_().m_269333_(host.player);
            // m_21153_(0.0F) is called again before the third try, so that try starts from the
            // same state as the first two.
            wearer.m_21153_(0.0F);
            assertFalse(EquipmentSetEffectService.tryOriginDeathWard(wearer, blow), "three pieces do not ward");
            wearer.m_8061_(EquipmentSlot.FEET, new ItemStack(ModItems.VITAL_QI_BOOTS.get()));
            assertTrue(EquipmentSetEffectService.tryOriginDeathWard(wearer, blow));
            // The ward must leave at least 30 percent of the maximum, for example 6 or more out of
            // 20.
            assertTrue(wearer.m_21223_() >= wearer.m_21233_() * 0.30F);
            // procCooldownReadyAt must return a value later than the level's current m_46467_
            // value, which means the cooldown is still running.
            assertTrue(EquipmentSetEffectService.procCooldownReadyAt(wearer, EquipmentSet.ORIGIN_RETURNING) > host.level.m_46467_());
            wearer.m_21153_(0.0F);
            assertFalse(EquipmentSetEffectService.tryOriginDeathWard(wearer, blow), "inside the cooldown");
        } finally {
            wearer.m_146870_();
        }
    }
}
