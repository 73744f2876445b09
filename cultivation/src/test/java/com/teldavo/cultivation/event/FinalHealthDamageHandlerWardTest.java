/*
 * Puts the four Origin set pieces on the player with the BASIC_BODY technique equipped, sets
 * health to 0 and posts a LivingDeathEvent. The ward must cancel the death, leave the player alive
 * and never set soul state. The armour slots are emptied and the cultivation data is restored in
 * finally.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import org.junit.jupiter.api.Test;

/** The Origin set's ward saves a cultivator from death before the soul authority, last of all, may take him. */
class FinalHealthDamageHandlerWardTest {
    @Test
    void theOriginWardSavesACultivatorBeforeHeBecomesASoul() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow(IllegalStateException::new);
        CompoundTag saved = data.serializeNBT();
        try {
            data.setEquippedTechniqueId(Technique.BASIC_BODY.id());
            host.player.m_8061_(EquipmentSlot.HEAD, new ItemStack(ModItems.GUIYUAN_CAP.get()));
            host.player.m_8061_(EquipmentSlot.CHEST, new ItemStack(ModItems.ORIGIN_RETURNING_ROBE.get()));
            host.player.m_8061_(EquipmentSlot.LEGS, new ItemStack(ModItems.GUIYUAN_LEGGINGS.get()));
            host.player.m_8061_(EquipmentSlot.FEET, new ItemStack(ModItems.VITAL_QI_BOOTS.get()));
            host.player.m_21153_(0.0F);
            // The death event is posted directly with a source from the level's damage sources, so
            // no real killing blow is needed.
            LivingDeathEvent death = new LivingDeathEvent(host.player, host.level.m_269111_().m_269425_());
            MinecraftForge.EVENT_BUS.post(death);
            // Both parts are required: a cancelled event with a dead player fails, and so does a
            // living player whose death was not cancelled.
            assertTrue(death.isCanceled() && host.player.m_6084_(), "the ward revives him");
            assertFalse(data.isSoulState(), "a warded cultivator is never turned into a soul");
        } finally {
            // Each armour slot goes back to the empty stack so the Origin set cannot ward later
            // tests.
            for (EquipmentSlot slot : new EquipmentSlot[] {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
                host.player.m_8061_(slot, ItemStack.f_41583_);
            }
            data.deserializeNBT(saved);
        }
    }
}
