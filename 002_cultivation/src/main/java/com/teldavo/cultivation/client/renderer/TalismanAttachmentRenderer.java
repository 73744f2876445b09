/*
 * Draws a talisman fixed to a block face or a living entity as flat layers built from the entity's
 * encoded plan. Each frame the render method orients the pose for the anchor, scales and centres
 * it, then hands the layers to InscribedTalismanItemRenderer.renderAttachmentLayers. visualFor
 * decodes a plan once per visual-plan key and keeps the result in an access-ordered cache. Every
 * entity this renderer draws shares that cache, so later frames skip
 * TalismanExecutor.prepareEncoded.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.teldavo.cultivation.client.talisman.TalismanVisualAssets;
import com.teldavo.cultivation.entity.talisman.TalismanAttachmentEntity;
import com.teldavo.cultivation.talisman.TalismanExecutor;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;
import org.joml.Quaternionf;

/** Thin layer of inked vector geometry affixed to an anchored block face or living entity. */
public final class TalismanAttachmentRenderer extends EntityRenderer<TalismanAttachmentEntity> {
    /**
     * Distance the layer is pushed along the anchor face's normal.
     */
    private static final float SURFACE_OFFSET = 0.519F;
    private static final float STATIC_SCALE = 0.48F;
    /**
     * Cap on cached plans; the entry used least recently is dropped once the cache exceeds it.
     */
    private static final int MAX_SHARED_VISUAL_PLANS = 16_384;

    /**
     * Only the face rotations are listed; SOUTH takes none in orientForAnchor, so the layer's own
     * facing is taken as south.
     */
    private static final Quaternionf ROTATE_NORTH = Axis.f_252436_.m_252977_(180.0F);
    private static final Quaternionf ROTATE_EAST = Axis.f_252436_.m_252977_(90.0F);
    private static final Quaternionf ROTATE_WEST = Axis.f_252436_.m_252977_(-90.0F);
    private static final Quaternionf ROTATE_UP = Axis.f_252529_.m_252977_(-90.0F);
    private static final Quaternionf ROTATE_DOWN = Axis.f_252529_.m_252977_(90.0F);

    /**
     * The true access-order flag makes get move an entry to the newest end, and removeEldestEntry
     * then evicts from the oldest end, so this acts as a least-recently-used cache.
     */
    private final Map<String, List<TalismanVisualAssets.Layer>> visualCache = new LinkedHashMap<>(64, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, List<TalismanVisualAssets.Layer>> eldest) {
            return size() > MAX_SHARED_VISUAL_PLANS;
        }
    };

    public TalismanAttachmentRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.0F; // No shadow.
    }

    @Override
    public void m_7392_(@NotNull TalismanAttachmentEntity entity, float yaw, float partialTick,
                        @NotNull PoseStack pose, @NotNull MultiBufferSource buffers, int light) {
        pose.m_85836_();
        orientForAnchor(entity, pose);
        pose.m_85841_(STATIC_SCALE, STATIC_SCALE, STATIC_SCALE);
        // The translate comes after the scale, so it is in scaled units: a 0..1 layout is moved to
        // -0.5..0.5 and drawn as -0.24..0.24.
        pose.m_252880_(-0.5F, -0.5F, -0.5F);
        // A fixed light value goes in place of the light argument, so the layers ignore the light
        // the caller passes.
        InscribedTalismanItemRenderer.renderAttachmentLayers(visualFor(entity), pose, buffers, 15728880);
        pose.m_85849_();
    }

    private List<TalismanVisualAssets.Layer> visualFor(TalismanAttachmentEntity entity) {
        String key = entity.visualPlanKey();
        List<TalismanVisualAssets.Layer> cached = visualCache.get(key);
        if (cached != null) {
            return cached;
        }
        // A plan that fails to decode becomes an empty list. It is cached like any other result,
        // so the decode is not retried every frame.
        List<TalismanVisualAssets.Layer> resolved = TalismanExecutor.prepareEncoded(entity.encodedPlan())
                .map(TalismanExecutor.PreparedPlan::plan)
                .map(TalismanVisualAssets::layersForPreparedPlan)
                .orElse(List.of());
        // Entries are keyed by visualPlanKey, not by the encoded plan, so all entities with the
        // same key share the first plan decoded for it.
        visualCache.put(key, resolved);
        return resolved;
    }

    private void orientForAnchor(TalismanAttachmentEntity entity, PoseStack pose) {
        // A living anchor takes only the render dispatcher's camera orientation, with no face
        // offset.
        if (entity.anchorKind() == TalismanAttachmentEntity.AnchorKind.LIVING) {
            pose.m_252781_(this.f_114476_.m_253208_());
            return;
        }
        Direction face = entity.anchorFace();
        pose.m_252880_(face.m_122429_() * SURFACE_OFFSET, face.m_122430_() * SURFACE_OFFSET, face.m_122431_() * SURFACE_OFFSET);
        switch (face) {
            case NORTH -> pose.m_252781_(ROTATE_NORTH);
            case EAST -> pose.m_252781_(ROTATE_EAST);
            case WEST -> pose.m_252781_(ROTATE_WEST);
            case UP -> pose.m_252781_(ROTATE_UP);
            case DOWN -> pose.m_252781_(ROTATE_DOWN);
            default -> {
            }
        }
    }

    @Override
    public @NotNull ResourceLocation m_5478_(@NotNull TalismanAttachmentEntity entity) {
        return TextureAtlas.f_118259_;
    }
}
