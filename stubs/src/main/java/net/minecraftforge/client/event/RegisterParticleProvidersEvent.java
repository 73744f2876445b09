// Stand-in for Forge's RegisterParticleProvidersEvent: client mod-bus event that ties particle types to their providers.
package net.minecraftforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraftforge.eventbus.api.Event;

public class RegisterParticleProvidersEvent extends Event {
    private final Map<ParticleType<?>, ParticleEngine.SpriteParticleRegistration<?>> spriteSets = new LinkedHashMap<>();

    /** Registers a provider built from the type's sprite set once the sprites load. */
    public <T extends ParticleOptions> void registerSpriteSet(ParticleType<T> type,
                                                              ParticleEngine.SpriteParticleRegistration<T> registration) {
        spriteSets.put(type, registration);
    }

    /** Host use: the sprite-set registrations by type. */
    public Map<ParticleType<?>, ParticleEngine.SpriteParticleRegistration<?>> spriteSets() {
        return spriteSets;
    }
}
