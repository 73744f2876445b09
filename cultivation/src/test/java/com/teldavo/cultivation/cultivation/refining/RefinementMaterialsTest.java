/*
 * Checks the refinement material catalog against the item registry and checks that looking a
 * material up by an item stack returns the very entry the catalog keeps under that item's id.
 */
package com.teldavo.cultivation.cultivation.refining;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

/** Every material of the refinement catalog is a registered item, found by its item. */
class RefinementMaterialsTest {
    @Test
    void everyCatalogMaterialIsARegisteredItem() {
        // The result is unused; the call only readies the shared host before the registry is read.
        TestHost.get();
        for (ResourceLocation id : RefinementMaterials.catalog().keySet()) {
            assertTrue(ForgeRegistries.ITEMS.containsKey(id), id.toString());
        }
        // assertSame needs the same object, so an equal but separately built entry fails here.
        assertSame(RefinementMaterials.catalog().get(new ResourceLocation("minecraft:iron_ingot")),
                RefinementMaterials.get(new ItemStack(Items.f_42416_)));
    }
}
