// Stand-in for Forge's EntityRenderersEvent: the client mod-bus events that register model layers and renderer layers.
package net.minecraftforge.client.event;

import java.util.function.Supplier;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraftforge.eventbus.api.Event;

public abstract class EntityRenderersEvent extends Event {
    /** Fired once: each registered layer's definition goes into the model set. */
    public static class RegisterLayerDefinitions extends EntityRenderersEvent {
        private final EntityModelSet models;

        public RegisterLayerDefinitions(EntityModelSet models) {
            this.models = models;
        }

        public void registerLayerDefinition(ModelLayerLocation layer, Supplier<LayerDefinition> definition) {
            models.put(layer, definition.get());
        }
    }

    /** Fired after the model set is (re)loaded, for adding render layers. */
    public static class AddLayers extends EntityRenderersEvent {
        private final EntityModelSet models;

        public AddLayers(EntityModelSet models) {
            this.models = models;
        }

        public EntityModelSet getEntityModels() {
            return models;
        }

        private final java.util.Map<String, net.minecraft.client.renderer.entity.EntityRenderer<?>> skins = new java.util.HashMap<>();
        private final java.util.Map<net.minecraft.world.entity.EntityType<?>, net.minecraft.client.renderer.entity.EntityRenderer<?>> renderers = new java.util.HashMap<>();

        /** the player skin model names ("default", "slim") that have a renderer */
        public java.util.Set<String> getSkins() {
            return skins.keySet();
        }

        /** the player renderer for a skin model name, or null */
        @SuppressWarnings("unchecked")
        public <R extends net.minecraft.client.renderer.entity.EntityRenderer<?>> R getSkin(String skin) {
            return (R) skins.get(skin);
        }

        /** the renderer of an entity type, or null */
        @SuppressWarnings("unchecked")
        public <R extends net.minecraft.client.renderer.entity.EntityRenderer<?>> R getRenderer(net.minecraft.world.entity.EntityType<?> type) {
            return (R) renderers.get(type);
        }

        /** Host use: puts the renderer built for an entity type. */
        public void addRenderer(net.minecraft.world.entity.EntityType<?> type, net.minecraft.client.renderer.entity.EntityRenderer<?> renderer) {
            renderers.put(type, renderer);
        }

        /** Host use: puts the player renderer of a skin model name. */
        public void addSkin(String skin, net.minecraft.client.renderer.entity.EntityRenderer<?> renderer) {
            skins.put(skin, renderer);
        }
    }

    /** Fired once: entity and block entity renderers are registered by type. */
    public static class RegisterRenderers extends EntityRenderersEvent {
        private final java.util.Map<net.minecraft.world.entity.EntityType<?>, net.minecraft.client.renderer.entity.EntityRendererProvider<?>> entityRenderers = new java.util.LinkedHashMap<>();
        private final java.util.Map<net.minecraft.world.level.block.entity.BlockEntityType<?>, net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider<?>> blockEntityRenderers = new java.util.LinkedHashMap<>();

        public <T extends net.minecraft.world.entity.Entity> void registerEntityRenderer(
                net.minecraft.world.entity.EntityType<? extends T> type, net.minecraft.client.renderer.entity.EntityRendererProvider<T> provider) {
            entityRenderers.put(type, provider);
        }

        public <T extends net.minecraft.world.level.block.entity.BlockEntity> void registerBlockEntityRenderer(
                net.minecraft.world.level.block.entity.BlockEntityType<? extends T> type,
                net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider<T> provider) {
            blockEntityRenderers.put(type, provider);
        }

        /** Host use: the entity renderer providers by type. */
        public java.util.Map<net.minecraft.world.entity.EntityType<?>, net.minecraft.client.renderer.entity.EntityRendererProvider<?>> entityRenderers() {
            return entityRenderers;
        }

        /** Host use: the block entity renderer providers by type. */
        public java.util.Map<net.minecraft.world.level.block.entity.BlockEntityType<?>, net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider<?>> blockEntityRenderers() {
            return blockEntityRenderers;
        }
    }
}
