/*
 * Draws a MoyuanEntity by choosing an animation clip and time, then drawing either the meditation
 * pose or a sampled skeletal frame through MoyuanMesh. A per-entity MoyuanMotion adds secondary
 * motion to the pose. The clip starts as idle on the entity's own tick clock. It is replaced by
 * the MoyuanPlayerPose cast animation when one exists, and is overridden by death or hurt. The
 * texture returned by m_5478_ carries the eye state, so blinking is a texture swap. After the body
 * pose is popped, CultivatorOverheadRenderer draws in the unrotated frame.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.teldavo.cultivation.client.CompanionMeditationClient;
import com.teldavo.cultivation.client.DunGuangClientState;
import com.teldavo.cultivation.client.model.MoyuanMeditationPose;
import com.teldavo.cultivation.client.model.MoyuanMesh;
import com.teldavo.cultivation.client.model.MoyuanMotion;
import com.teldavo.cultivation.client.model.MoyuanNpcOutfit;
import com.teldavo.cultivation.client.model.MoyuanPlayerPose;
import com.teldavo.cultivation.cultivation.moyuan.MoyuanPose;
import com.teldavo.cultivation.entity.SeatEntity;
import com.teldavo.cultivation.entity.npc.MoyuanEntity;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public final class MoyuanRenderer extends EntityRenderer<MoyuanEntity> {
    /**
     * Weak keys let each entity keep its own motion state across frames without this map holding
     * the entity alive.
     */
    private final Map<MoyuanEntity, MoyuanMotion> motion = new WeakHashMap<>();

    private static final ResourceLocation BODY = tex("body"), HALF = tex("eyes_half"), CLOSED = tex("eyes_closed");

    private static ResourceLocation tex(String name) {
        return ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "moyuan/" + name + ".png");
    }

    public MoyuanRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.5F;
    }

    @Override
    public void m_7392_(MoyuanEntity entity, float yaw, float partial, PoseStack pose, MultiBufferSource buffers, int light) {
        // When either check holds, nothing is drawn, including the overhead renderer.
        if (entity.m_20145_() || DunGuangClientState.isActive(entity.m_19879_())) return;
        String clip = "idle";
        float ticks = entity.f_19797_ + partial;
        var cast = MoyuanPlayerPose.animation(entity);
        if (cast != null) {
            // The cast may pick its clip from the m_20096_ result, and its own tick count replaces
            // the entity's age as the clip time.
            clip = cast.animation(!entity.m_20096_());
            ticks = cast.animationTicks() + partial;
        }
        // Death outranks every clip, while hurt only replaces idle, so a cast clip keeps playing
        // while damaged. Hurt time counts up as the counter falls: with f_20916_ at 7 the clip is
        // at tick 3 plus partial.
        if (entity.f_20919_ > 0) { clip = "death"; ticks = entity.f_20919_ + partial; }
        else if (entity.f_20916_ > 0 && clip.equals("idle")) { clip = "hurt"; ticks = 10 - entity.f_20916_ + partial; }
        pose.m_85836_();
        pose.m_252781_(Axis.f_252436_.m_252977_(180.0F - Mth.m_14189_(partial, entity.f_20884_, entity.f_20883_)));
        MoyuanMotion secondary = motion.computeIfAbsent(entity, key -> new MoyuanMotion());
        // Updated once per frame, before the sampler below calls back into it.
        secondary.update(entity, partial);
        // This is computed before idle becomes calm_flight, so it is true only for an idle clip
        // while m_20096_ is true.
        boolean walking = clip.equals("idle") && entity.m_20096_();
        if (clip.equals("idle")) if (!entity.m_20096_()) clip = "calm_flight";
        int overlay = OverlayTexture.m_118093_(0, OverlayTexture.m_118096_(entity.f_20916_ > 0 || entity.f_20919_ > 0));
        // Soul state picks the other render type, draws at alpha 0.35 instead of 1.0, and never
        // takes the meditation branch.
        var buffer = buffers.m_6299_(entity.isNpcSoulState()
                ? net.minecraft.client.renderer.RenderType.m_110473_(m_5478_(entity))
                : net.minecraft.client.renderer.RenderType.m_110458_(m_5478_(entity)));
        if (meditating(entity) && entity.m_6084_() && !entity.isNpcSoulState()) {
            // This branch ignores the chosen clip and ticks, timing itself from the entity age. It
            // passes true to MoyuanNpcOutfit.visible where the sampled branch passes false.
            MoyuanMeditationPose.draw(entity.f_19797_ + partial, secondary,
                    MoyuanNpcOutfit.visible(entity, true), pose, buffer, light, overlay);
        } else {
            var frame = MoyuanPose.sample(MoyuanPose.body(), clip, ticks,
                    (name, pivot, rotation) -> secondary.apply(name, pivot, rotation, walking));
            MoyuanMesh.draw(MoyuanNpcOutfit.visible(entity, false), frame, pose, buffer, light, overlay,
                    entity.isNpcSoulState() ? 0.35F : 1.0F);
        }
        pose.m_85849_();
        CultivatorOverheadRenderer.render(entity, pose, buffers);
    }

    private static boolean meditating(MoyuanEntity entity) {
        // The meditation pose applies as soon as the blend turns positive, not only once seated.
        return entity.m_20202_() instanceof SeatEntity || CompanionMeditationClient.blend(entity) > 0.0F;
    }

    @Override
    public ResourceLocation m_5478_(MoyuanEntity entity) {
        // Eyes stay closed once the death counter passes 7 and for the whole of meditation.
        if (entity.f_20919_ > 7 || meditating(entity)) return CLOSED;
        // The UUID hash offsets each entity's blink phase, and floorMod keeps the result in 0..90
        // even for negative hashes. In each 91-tick cycle, 0–1 give half-closed eyes, 2–3 closed,
        // and the rest open. For example, age 100 with hash 0 gives 9, which is open.
        int blink = Math.floorMod(entity.f_19797_ + entity.m_20148_().hashCode(), 91);
        return blink < 2 ? HALF : blink < 4 ? CLOSED : BODY;
    }
}
