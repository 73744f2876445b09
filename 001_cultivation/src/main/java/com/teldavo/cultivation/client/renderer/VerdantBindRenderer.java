/*
 * Builds a VerdantBindModel.Frame from a VerdantBindEntity's current state and passes it, with the
 * pose stack, buffers and packedLight, to VerdantBindModel.render before calling the inherited
 * method. The animation ages use the real partial tick, or zero when TimeStasisClientEffects
 * reports the entity as visually frozen. Hit timing is worked out from the world clock by hitAge.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.teldavo.cultivation.client.TimeStasisClientEffects;
import com.teldavo.cultivation.client.model.VerdantBindModel;
import com.teldavo.cultivation.entity.VerdantBindEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.NotNull;

public final class VerdantBindRenderer extends EntityRenderer<VerdantBindEntity> {
    public VerdantBindRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.0F;
    }

    @Override
    public void m_7392_(@NotNull VerdantBindEntity bind, float yaw, float partialTick, @NotNull PoseStack poseStack,
                       @NotNull MultiBufferSource buffer, int packedLight) {
        // A frozen entity uses partial tick 0 for every animation age, so its pose holds at the
        // tick boundary instead of interpolating. The inherited call at the end still receives the
        // real partialTick.
        float animationPartialTick = TimeStasisClientEffects.isEntityVisuallyFrozen(bind) ? 0.0F : partialTick;
        float renderAge = Math.max(0.0F, bind.stateAge(animationPartialTick));
        // The phase comes from the text of releaseReason, so a null reason reaches fromReasonName
        // as the string "null".
        VerdantBindModel.Phase phase = VerdantBindModel.Phase.fromReasonName(String.valueOf(bind.releaseReason()));
        // Only the ACTIVE phase lets activeAge follow the live render age. Other phases use
        // whatever bind.activeAge() returns.
        float activeAge = phase == VerdantBindModel.Phase.ACTIVE ? renderAge : bind.activeAge();
        // Health is scaled against 60, so 45 health gives 0.75, with 0 and 1 passed as the bounds.
        float healthFraction = Mth.m_14036_(bind.health() / 60.0F, 0.0F, 1.0F);
        float hitAge = hitAge(bind, animationPartialTick);
        String hitIdentity = String.valueOf(bind.lastHitKind());
        // Any hit kind whose text contains FIRE or BURN counts as a fire hit. A null kind becomes
        // "null" and does not.
        boolean fireHit = hitIdentity.contains("FIRE") || hitIdentity.contains("BURN");
        // Height and radius are floored at 0.35 and 0.2, so the frame never carries a smaller size
        // even if the entity reports zero or less.
        VerdantBindModel.Frame frame = new VerdantBindModel.Frame(
                phase,
                activeAge,
                renderAge,
                healthFraction,
                Math.max(0.35F, bind.bindHeight()),
                Math.max(0.2F, bind.bindRadius()),
                nonZeroSeed(bind.visualSeed()),
                hitAge,
                bind.hitSequence(),
                fireHit
        );
        VerdantBindModel.render(poseStack, buffer, frame, packedLight);
        super.m_7392_(bind, yaw, partialTick, poseStack, buffer, packedLight);
    }

    /**
     * Returns the ticks since the last hit plus the partial tick, or positive infinity when there
     * has been no hit (sequence 0 or below), the hit time is negative or more than one tick ahead
     * of the world clock, or more than 64 ticks have passed. For example, a hit at 100 with game
     * time 110 and partial 0.5 gives 10.5. A hit one tick ahead gives -1 plus the partial, floored
     * at 0.
     */
    private static float hitAge(VerdantBindEntity bind, float partialTick) {
        if (bind.hitSequence() <= 0) {
            return Float.POSITIVE_INFINITY;
        }
        long hitGameTime = bind.lastHitGameTime();
        long gameTime = bind.m_9236_().m_46467_();
        if (hitGameTime < 0L || hitGameTime > gameTime + 1L) {
            return Float.POSITIVE_INFINITY;
        }
        long elapsedTicks = gameTime - hitGameTime;
        if (elapsedTicks > 64L) {
            return Float.POSITIVE_INFINITY;
        }
        return Math.max(0.0F, (float) elapsedTicks + partialTick);
    }

    private static int nonZeroSeed(int seed) {
        // Zero is replaced by a fixed constant so the frame never receives a zero seed. Every
        // other value passes through unchanged.
        return seed == 0 ? 0x5642494E : seed;
    }

    @Override
    public @NotNull ResourceLocation m_5478_(@NotNull VerdantBindEntity bind) {
        return VerdantBindModel.VINE_TEXTURE;
    }
}
