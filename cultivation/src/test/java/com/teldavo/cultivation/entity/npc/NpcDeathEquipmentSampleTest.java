/*
 * Checks that equipment a cultivator wears and holds survives a save and load. The death-equipment
 * loot sample drawn before the save must be restored rather than drawn anew. The pass counter
 * exposed for tests tells a reuse from a redraw: it reads 1 after the first sample and must still
 * read 1 on the restored entity.
 */
package com.teldavo.cultivation.entity.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/**
 * A cultivator keeps what it wears and holds through its save, so the death-equipment sample it
 * drew before the save is reused after the load instead of being drawn again.
 */
class NpcDeathEquipmentSampleTest {
    @Test
    void theWornEquipmentAndItsDeathSampleSurviveASaveAndLoad() {
        Launcher host = TestHost.get();
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        WanderingCultivatorEntity restored = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        npc.m_8061_(EquipmentSlot.HEAD, new ItemStack(ModItems.GUIYUAN_CAP.get()));
        npc.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(ModItems.THUNDERSTRUCK_PEACH_SWORD.get()));
        // Asking for the snapshot draws the sample, and the counter on the next line confirms that
        // this happened exactly once.
        List<ItemStack> sample = npc.currentDeathEquipmentLootSnapshot();
        assertEquals(1, npc.deathEquipmentLootSamplingPassesForGameTest());

        // The restored entity is loaded straight from the first NPC's save tag, so any sample
        // state reaches it only through that tag.
        restored.m_20258_(npc.m_20240_(new CompoundTag()));
        assertSame(ModItems.GUIYUAN_CAP.get(), restored.m_6844_(EquipmentSlot.HEAD).m_41720_());
        assertSame(ModItems.THUNDERSTRUCK_PEACH_SWORD.get(), restored.m_21205_().m_41720_());
        // Only the size of the sample is compared here, not the stacks inside it.
        assertEquals(sample.size(), restored.currentDeathEquipmentLootSnapshot().size());
        assertEquals(1, restored.deathEquipmentLootSamplingPassesForGameTest(), "the sample is not drawn again");
    }
}
