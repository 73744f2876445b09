/*
 * Checks artifact recovery for a broken refining furnace. enqueueAndAttempt must drop the exact
 * stack straight away, centred on the position above ORIGIN, with no tick in between. A following
 * tick must not drop it a second time. Loading a saved tag whose only pending row lacks an id and
 * a stack must leave nothing pending once it is written back out.
 */
package com.teldavo.cultivation.block.refining;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** An artifact cast out of a broken refining furnace lands on top of the furnace's block, exactly once. */
class RefiningArtifactRecoverySavedDataTest {
    private static final BlockPos ORIGIN = new BlockPos(4300, 70, 290);

    /**
     * Counts live item entities whose block position is within 1.5 of the position above ORIGIN.
     * Removed entities are skipped, so cleanup done here is not counted again.
     */
    private static List<ItemEntity> dropsAtOrigin(Launcher host) {
        List<ItemEntity> found = new ArrayList<>();
        for (Entity entity : host.level.entities()) {
            if (entity instanceof ItemEntity item && !item.m_213877_() && item.m_20183_().m_123314_(ORIGIN.m_7494_(), 1.5D)) {
                found.add(item);
            }
        }
        return found;
    }

    @Test
    void theArtifactDropsCentredAboveItsOriginAndASavedQueueSkipsBrokenRows() {
        Launcher host = TestHost.get();
        // Keeps ORIGIN's area loaded, so the immediate attempt has somewhere to place the drop.
        TestHost.keepLoaded(host.level, ORIGIN, ORIGIN);
        try {
            ItemStack artifact = new ItemStack(ModItems.SPIRIT_NURTURING_GOURD.get());
            // A custom tag on the stack makes the later equality check prove the same stack came
            // back, not just the same item.
            artifact.m_41784_().m_128359_("marker", "recovered");
            RefiningArtifactRecoverySavedData.enqueueAndAttempt(host.level, ORIGIN, artifact);
            List<ItemEntity> drops = dropsAtOrigin(host);
            assertEquals(1, drops.size());
            assertTrue(ItemStack.m_150942_(artifact, drops.get(0).m_32055_()), "the exact artifact comes back");
            // For ORIGIN x = 4300 the drop must sit at x = 4300.5, and for y = 70 at y = 71.0,
            // each within 1.0E-6.
            assertEquals(ORIGIN.m_123341_() + 0.5D, drops.get(0).m_20185_(), 1.0E-6D);
            assertEquals(ORIGIN.m_123342_() + 1.0D, drops.get(0).m_20186_(), 1.0E-6D);
            // One tick gives the saved queue its chance to retry. The count staying at 1 shows a
            // landed artifact has left the queue.
            host.tick(1);
            assertEquals(1, dropsAtOrigin(host).size(), "a landed artifact is not dropped again");

            CompoundTag saved = new CompoundTag();
            net.minecraft.nbt.ListTag rows = new net.minecraft.nbt.ListTag();
            // This row holds only a Dimension entry and no id or stack, so load must discard it
            // rather than keep it in Pending.
            CompoundTag broken = new CompoundTag();
            broken.m_128359_("Dimension", "minecraft:overworld");
            rows.add(broken);
            saved.m_128365_("Pending", rows);
            assertEquals(0, RefiningArtifactRecoverySavedData.load(saved)
                    .m_7176_(new CompoundTag()).m_128437_("Pending", 10).size(), "a row without id or stack is dropped on load");
        } finally {
            // Removes the drops found near ORIGIN, so later runs of dropsAtOrigin start from zero.
            dropsAtOrigin(host).forEach(Entity::m_146870_);
        }
    }
}
