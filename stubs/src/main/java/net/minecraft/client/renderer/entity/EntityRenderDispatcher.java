// Stand-in for Minecraft's EntityRenderDispatcher: finds the renderer registered for an entity's type.
package net.minecraft.client.renderer.entity;

import org.joml.Quaternionf;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class EntityRenderDispatcher {
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();

    /** The renderer used for types nothing was registered for: draws nothing. */
    private final EntityRenderer<Entity> fallback = new EntityRenderer<>(null) {
        @Override
        public ResourceLocation m_5478_(Entity entity) {
            return new ResourceLocation("minecraft", "missingno");
        }
    };

    /** Sets the renderer drawn for a type (the renderer-registration event fills this). */
    public <T extends Entity> void register(EntityType<? extends T> type, EntityRenderer<T> renderer) {
        renderers.put(type, renderer);
    }

    /** getRenderer */
    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> m_114382_(T entity) {
        EntityRenderer<?> renderer = renderers.get(entity.m_6095_());
        return renderer != null ? (EntityRenderer<? super T>) renderer : (EntityRenderer<? super T>) (EntityRenderer<?>) fallback;
    }

    private Quaternionf cameraOrientation = new Quaternionf();

    /** cameraOrientation: the rotation that turns sprites to face the camera */
    public Quaternionf m_253208_() {
        return cameraOrientation;
    }

    /** getPackedLightCoords(entity, partialTick): packed light at the entity (full light here) */
    public <E extends Entity> int m_114394_(E entity, float partialTick) {
        return net.minecraft.client.renderer.LightTexture.m_109885_(15, 15);
    }

    /** render(entity, x, y, z, yaw, partialTick, pose, buffers, light): the entity's renderer draws it there */
    public <E extends net.minecraft.world.entity.Entity> void m_114384_(E entity, double x, double y, double z, float yaw,
            float partialTick, com.mojang.blaze3d.vertex.PoseStack pose, net.minecraft.client.renderer.MultiBufferSource buffers,
            int light) {
        pose.m_85836_();
        pose.m_85837_(x, y, z);
        m_114382_(entity).m_7392_(entity, yaw, partialTick, pose, buffers, light);
        pose.m_85849_();
    }

    /** camera: the camera entities are drawn for */
    public net.minecraft.client.Camera f_114358_ = new net.minecraft.client.Camera();

    private final net.minecraft.client.renderer.ItemInHandRenderer itemInHandRenderer = new net.minecraft.client.renderer.ItemInHandRenderer();

    /** getItemInHandRenderer */
    public net.minecraft.client.renderer.ItemInHandRenderer m_234586_() {
        return itemInHandRenderer;
    }

    /** distanceToSqr(entity): squared distance from the camera to the entity */
    public double m_114471_(Entity entity) {
        return entity.m_20238_(f_114358_.m_90583_());
    }
}
