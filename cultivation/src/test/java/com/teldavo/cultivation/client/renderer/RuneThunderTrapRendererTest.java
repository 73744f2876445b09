/*
 * Checks ClientSetup's entity renderers the way the client builds them. A model set is seeded with
 * the game's player layers, the layer handler adds the mod's definitions to it, and the renderer
 * handler fills a fresh event. Each expected entity type's provider is then asked to build its
 * renderer from a context over that same model set. A missing provider fails with the renderer's
 * class name, and a built renderer of the wrong class fails the instance check.
 */
package com.teldavo.cultivation.client.renderer;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.client.ClientSetup;
import com.teldavo.cultivation.registry.ModEntities;
import java.util.Map;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.client.event.EntityRenderersEvent;
import org.junit.jupiter.api.Test;

/**
 * The renderers of the blood, frost, thunder, water and wood arts, as the client setup registers them and the
 * client builds them once the layer definitions are loaded.
 */
class RuneThunderTrapRendererTest {
    @Test
    void theArtsEntitiesGetTheirOwnRenderersAndEachBuildsFromTheLoadedLayers() {
        TestHost.get();
        EntityModelSet models = new EntityModelSet();
        // The game's own player layers, which the clone and shadow renderers bake.
        for (boolean slim : new boolean[] {false, true}) {
            // Both the wide and the slim player layer use a 64 by 64 texture.
            models.put(new ModelLayerLocation(new ResourceLocation("minecraft", slim ? "player_slim" : "player"), "main"),
                    LayerDefinition.m_171565_(PlayerModel.m_170825_(CubeDeformation.f_171458_, slim), 64, 64));
        }
        // Layer definitions go in before any renderer is built, since the context below reads the
        // same model set.
        ClientSetup.onRegisterLayerDefinitions(new EntityRenderersEvent.RegisterLayerDefinitions(models));
        EntityRenderersEvent.RegisterRenderers event = new EntityRenderersEvent.RegisterRenderers();
        // The event starts empty, so each provider found below came from this handler.
        ClientSetup.onRegisterRenderers(event);
        EntityRendererProvider.Context context = new EntityRendererProvider.Context(models);
        // Map.ofEntries throws on a repeated key, so each entity type appears once; the sea of
        // overwhelming blood is expected to use the heaven refining blood formation renderer.
        Map<EntityType<?>, Class<?>> expected = Map.ofEntries(
                Map.entry(ModEntities.RUNE_THUNDER_TRAP.get(), RuneThunderTrapRenderer.class),
                Map.entry(ModEntities.GLACIAL_WALL_SEGMENT.get(), GlacialWallSegmentRenderer.class),
                Map.entry(ModEntities.MAGNETIC_REVERSAL_FIELD.get(), MagneticReversalFieldRenderer.class),
                Map.entry(ModEntities.SPELL_REFLECTION_FIELD.get(), SpellReflectionFieldRenderer.class),
                Map.entry(ModEntities.FROST_MIRROR_SHARD.get(), FrostMirrorShardRenderer.class),
                Map.entry(ModEntities.MIRROR_WATER_CLONE.get(), MirrorWaterCloneRenderer.class),
                Map.entry(ModEntities.ICE_SWORD_PROJECTILE.get(), IceSwordProjectileRenderer.class),
                Map.entry(ModEntities.SURGING_WAVE_PROJECTILE.get(), SurgingWaveProjectileRenderer.class),
                Map.entry(ModEntities.VERDANT_BIND.get(), VerdantBindRenderer.class),
                Map.entry(ModEntities.PARASITE_SPIRIT_SEED.get(), ParasiteSpiritSeedRenderer.class),
                Map.entry(ModEntities.PERMAFROST_DOMAIN.get(), PermafrostDomainRenderer.class),
                Map.entry(ModEntities.FIVE_PEAKS_SEAL.get(), FivePeaksSealRenderer.class),
                Map.entry(ModEntities.SEA_OF_OVERWHELMING_BLOOD.get(), HeavenRefiningBloodFormationRenderer.class),
                Map.entry(ModEntities.HEAVEN_REFINING_BLOOD_ARTIFACT.get(), HeavenRefiningBloodArtifactRenderer.class),
                Map.entry(ModEntities.GOLDEN_CORE_TRIAL_BOSS.get(), GoldenCoreTrialBossRenderer.class),
                Map.entry(ModEntities.VOID_TRIAL_SHADOW.get(), VoidTrialShadowRenderer.class));
        // Map.ofEntries gives no set iteration order, so when several entries fail, which one is
        // reported first can vary.
        expected.forEach((type, rendererClass) -> {
            EntityRendererProvider<?> provider = event.entityRenderers().get(type);
            assertNotNull(provider, rendererClass.getSimpleName());
            // Building the renderer runs its constructor against the loaded layers.
            EntityRenderer<?> renderer = provider.m_174009_(context);
            // A subclass of the expected renderer also passes.
            assertInstanceOf(rendererClass, renderer);
        });
    }
}
