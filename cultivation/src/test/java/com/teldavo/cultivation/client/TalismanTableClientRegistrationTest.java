/*
 * Drives the client registration handlers by hand with freshly built Forge events and inspects
 * what each handler put into its event: the talisman table's block entity type must gain a
 * renderer, the Dharma body must register exactly two layer definitions that both bake from the
 * model set, and exactly one reload listener must be added. Each handler is a static method called
 * directly, so no mod bus is involved.
 */
package com.teldavo.cultivation.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.client.model.DharmaBodyModel;
import com.teldavo.cultivation.registry.ModBlockEntities;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import org.junit.jupiter.api.Test;

/** The part's client registrations: the talisman table's renderer and the Dharma body's model layers. */
class TalismanTableClientRegistrationTest {
    @Test
    void theTableGetsItsBlockEntityRendererAndTheDharmaBodyItsTwoLayersAndReloadListener() {
        // Called for its side effect before any registry holder is read; the returned host is not
        // used here.
        TestHost.get();
        EntityRenderersEvent.RegisterRenderers renderers = new EntityRenderersEvent.RegisterRenderers();
        TalismanTableClientRegistration.onRegisterRenderers(renderers);
        assertTrue(renderers.blockEntityRenderers().containsKey(ModBlockEntities.TALISMAN_TABLE.get()));

        EntityModelSet models = new EntityModelSet();
        DharmaBodyClientRegistration.onRegisterLayerDefinitions(new EntityRenderersEvent.RegisterLayerDefinitions(models));
        assertEquals(2, models.layers().size());
        assertNotNull(models.m_171103_(DharmaBodyModel.CLASSIC_LAYER_LOCATION), "the classic layer bakes");
        assertNotNull(models.m_171103_(DharmaBodyModel.SLIM_LAYER_LOCATION), "the slim layer bakes");

        RegisterClientReloadListenersEvent reload = new RegisterClientReloadListenersEvent();
        DharmaBodyClientRegistration.onRegisterReloadListener(reload);
        assertEquals(1, reload.listeners().size());
    }
}
