/*
 * Hands ClientSetup freshly built registration events, as the client posts them at start, and
 * checks that the renderers map has entries for two of the mod's entity types and that at least
 * one key mapping was registered.
 */
package com.teldavo.cultivation.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModEntities;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import org.junit.jupiter.api.Test;

/** The client setup, handed the registration events the client posts at start. */
class ClientSetupTest {
    @Test
    void clientSetupRegistersRenderersForTheModsEntitiesAndItsKeys() {
        // The return value is unused; the call is kept for the host it brings up before the entity
        // suppliers are read.
        TestHost.get();
        EntityRenderersEvent.RegisterRenderers renderers = new EntityRenderersEvent.RegisterRenderers();
        ClientSetup.onRegisterRenderers(renderers);
        assertTrue(renderers.entityRenderers().containsKey(ModEntities.WANDERING_CULTIVATOR.get()));
        assertTrue(renderers.entityRenderers().containsKey(ModEntities.TAOTIE.get()));
        RegisterKeyMappingsEvent keys = new RegisterKeyMappingsEvent();
        ClientSetup.onRegisterKeys(keys);
        assertFalse(keys.mappings().isEmpty());
    }
}
