/*
 * Registers a rogue cave record and creates two hermits configured with the same cave key. One of
 * them is marked by UUID as the spawned owner, and LivingDeathEvent is posted for each in turn.
 * The stranger's death leaves the record OWNER_ALIVE. The owner's death sets OWNER_DEAD and stamps
 * ownerDiedGameTime with the level's current game time. The record is removed in finally.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.worldgen.RogueCaveSavedData;
import host.Launcher;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import org.junit.jupiter.api.Test;

/** Only the death of a cave's own hermit leaves the cave ownerless. */
class RogueCaveHermitDeathHandlerTest {
    /**
     * Both hermits get the same key and home block, so configureRogueHermit cannot tell them
     * apart; only the UUID passed to markSpawned makes one the owner.
     */
    private static WanderingCultivatorEntity hermit(Launcher host, long key) {
        WanderingCultivatorEntity npc = new WanderingCultivatorEntity(
                new EntityType<WanderingCultivatorEntity>(WanderingCultivatorEntity::new), host.level);
        npc.m_6034_(6100.5, 70.0, 100.5);
        npc.configureRogueHermit(key, new BlockPos(6100, 70, 100));
        return npc;
    }

    @Test
    void theOwnersDeathMarksTheCaveAndAnotherHermitsDoesNot() {
        Launcher host = TestHost.get();
        RogueCaveSavedData caves = RogueCaveSavedData.get(host.level);
        // This key differs from the ownership test's key by one, so the two records never share an
        // entry in the level's saved data.
        long key = 6_000_123_458L;
        try {
            caves.registerIfAbsent(RogueCaveSavedData.CaveRecord.fresh(key, "minecraft:overworld",
                    new BoundingBox(6090, 60, 90, 6121, 90, 121), new ResourceLocation("teldavo_cultivation", "rogue_cultivator_cave_2"),
                    false, null, null, List.of()));
            WanderingCultivatorEntity owner = hermit(host, key);
            WanderingCultivatorEntity stranger = hermit(host, key);
            caves.markSpawned(key, owner.m_20148_(), "Hermit");
            // The stranger dies first; the cave still reporting a living owner afterwards shows a
            // matching cave key alone is not enough.
            MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(stranger, host.level.m_269111_().m_269264_()));
            assertEquals(RogueCaveSavedData.OwnerState.OWNER_ALIVE, caves.peek(key).ownerState);
            MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(owner, host.level.m_269111_().m_269264_()));
            assertEquals(RogueCaveSavedData.OwnerState.OWNER_DEAD, caves.peek(key).ownerState);
            // No tick runs between posting the event and reading the game time, so the stamped
            // death time must equal the current value.
            assertEquals(host.level.m_46467_(), caves.peek(key).ownerDiedGameTime);
        } finally {
            caves.removeForGameTest(key);
        }
    }
}
