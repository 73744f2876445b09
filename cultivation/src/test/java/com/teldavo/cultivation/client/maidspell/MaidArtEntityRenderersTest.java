/*
 * Calls the maid arts' two client handlers with freshly built events and checks their effects. The
 * renderer handler must register renderers for the projectile and controller entity types. The
 * client setup handler must register the maid cultivation menu's screen and give the spell flame
 * block a render layer.
 */
package com.teldavo.cultivation.client.maidspell;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModMenuTypes;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import org.junit.jupiter.api.Test;

/** The maid arts' client registrations, handed the events the client posts on the mod bus at start. */
class MaidArtEntityRenderersTest {
    @Test
    void theMaidArtEntitiesGetRenderersAndTheMaidPanelItsScreen() {
        TestHost.get();
        EntityRenderersEvent.RegisterRenderers renderers = new EntityRenderersEvent.RegisterRenderers();
        MaidArtEntityRenderers.register(renderers);
        assertTrue(renderers.entityRenderers().containsKey(ModEntities.MAID_ART_PROJECTILE.get()));
        assertTrue(renderers.entityRenderers().containsKey(ModEntities.MAID_ART_CONTROLLER.get()));
        // Client setup writes into the game-wide MenuScreens and ItemBlockRenderTypes tables,
        // which is where the next two asserts read.
        MaidArtEntityRenderers.clientSetup(new FMLClientSetupEvent());
        assertTrue(MenuScreens.screens().containsKey(ModMenuTypes.MAID_CULTIVATION.get()), "the maid panel opens its screen");
        // A null lookup would mean no layer was set for the block.
        assertNotNull(ItemBlockRenderTypes.renderLayers().get(ModBlocks.MAID_SPELL_FLAME.get()), "the spell flame draws cut out");
    }
}
