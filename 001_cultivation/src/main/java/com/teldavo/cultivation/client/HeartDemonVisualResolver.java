/*
 * Builds the render frame for a heart-demon body: resolveSourceSkin picks the owner's skin,
 * filteredTexture swaps it for a desaturated, darkened copy cached per source, and defeatAlpha
 * supplies the fade. A filtered copy is made by reading the bound source texture back from GL,
 * filtering every pixel with filterPixel and registering the result as a DynamicTexture under a
 * generated name. FILTERED_TEXTURES and RETRY_AFTER are shared static state that is read and
 * changed only on the render thread; clearCaches releases the generated textures and runs on
 * logout. Band and phase HUD text come from translation keys.
 */
package com.teldavo.cultivation.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.opengl.GL11;

/**
 * Client-only resolver for the skin, fade and HUD text of heart-demon copies.
 *
 * The copy uses the owner's skin, desaturated and darkened into a cached dynamic texture.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class HeartDemonVisualResolver {
    /** Remove most saturation toward stable Rec. 709 luminance. */
    public static final float DESATURATION = 0.68F;

    /** Keep the cloned silhouette dimmer and more ash-like than the original. */
    public static final float BRIGHTNESS = 0.66F;

    /**
     * filterApplied is true only when filteredTexture returned a generated location; it is false
     * off the render thread, during a retry cooldown or after a failed upload, when the raw skin
     * is used.
     */
    public record Frame(
            @Nullable AbstractClientPlayer owner,
            ResourceLocation texture,
            boolean slim,
            boolean filterApplied,
            WanderingCultivatorEntity.HeartDemonPhase phase,
            int phaseAge,
            float alpha
    ) {
    }

    /** ITU-R BT.709 luma coefficients used for the filter. */
    private static final float LUMA_RED = 0.2126F;
    /**
     * The three weights sum to 1.0, so a grey pixel's luma equals its own channel value and only
     * the brightness factor changes it.
     */
    private static final float LUMA_GREEN = 0.7152F;
    private static final float LUMA_BLUE = 0.0722F;

    /** Retry a source that could not be uploaded, without retrying every render frame. */
    private static final long RETRY_DELAY_MILLIS = 5_000L;

    /** A defensive upper bound for source textures and dynamic image dimensions. */
    private static final int MAX_TEXTURE_EDGE = 4096;

    /** GL 1.1 texture parameters retained to query the actual uploaded size on the render thread. */
    private static final int GL_TEXTURE_2D = 0x0DE1;
    private static final int GL_TEXTURE_WIDTH = 0x1000;
    private static final int GL_TEXTURE_HEIGHT = 0x1001;

    /**
     * Maps each source skin location to its generated filtered location; entries live until
     * clearCaches, so each source is filtered at most once per cache lifetime.
     */
    private static final Map<ResourceLocation, ResourceLocation> FILTERED_TEXTURES = new HashMap<>();
    /**
     * Holds the wall-clock millisecond time before which a failed source is not tried again.
     */
    private static final Map<ResourceLocation, Long> RETRY_AFTER = new HashMap<>();
    /**
     * Incremented before use and never reset, even by clearCaches, so every generated location in
     * a session has a distinct name.
     */
    private static long nextTextureId;

    private HeartDemonVisualResolver() {
    }

    /** Resolve a body frame. Texture work happens only on the render thread. */
    public static Frame resolve(WanderingCultivatorEntity entity, float partialTick) {
        SourceSkin source = resolveSourceSkin(entity);
        // The comparison below relies on filteredTexture returning the source itself whenever no
        // filtered copy is available.
        ResourceLocation filtered = filteredTexture(source.texture());
        return new Frame(source.owner(), filtered, source.slim(),
                !filtered.equals(source.texture()),
                entity.heartDemonPhase(), entity.heartDemonPhaseAge(),
                defeatAlpha(entity, partialTick));
    }

    public static Component bandComponent(WanderingCultivatorEntity entity) {
        // The key ends with the band id, so each band needs its own translation entry.
        return Component.m_237115_("hud.teldavo_cultivation.heart_demon.band." + entity.heartDemonBand().id());
    }

    public static Component phaseComponent(WanderingCultivatorEntity entity) {
        return switch (entity.heartDemonPhase()) {
            case COUNTDOWN -> Component.m_237110_(
                    "hud.teldavo_cultivation.heart_demon.phase.countdown",
                    Math.max(1, entity.heartDemonCountdownSeconds()));
            case COMBAT -> Component.m_237115_("hud.teldavo_cultivation.heart_demon.phase.combat");
            case DEFEAT -> Component.m_237115_("hud.teldavo_cultivation.heart_demon.phase.defeat");
            // NONE yields an empty component, so no phase text is shown.
            case NONE -> Component.m_237119_();
        };
    }

    /**
     * Smoothly fades the body after defeat: hold for 12 ticks, then dissolve across the
     * next 76 ticks using a smoothstep curve.
     */
    public static float defeatAlpha(WanderingCultivatorEntity entity, float partialTick) {
        if (entity.heartDemonPhase() != WanderingCultivatorEntity.HeartDemonPhase.DEFEAT) {
            return 1.0F;
        }
        // Math.max keeps the divisor at least 1; with the fixed 76 it is always 76.
        float fadeSpan = Math.max(1.0F, 76.0F);
        // Ages under 12 clamp to 0, giving the hold; for example age 50 with partialTick 0 gives
        // (50 - 12) / 76 = 0.5, and any age of 88 or more clamps to 1.
        float progress = Mth.m_14036_(
                (entity.heartDemonPhaseAge() + partialTick - 12.0F)
                        / fadeSpan,
                0.0F, 1.0F);
        // Smoothstep 3p² - 2p³ has zero slope at both ends; at p = 0.5 it is 0.5, so alpha is 0.5,
        // and at p = 1 alpha reaches 0.
        float smooth = progress * progress * (3.0F - 2.0F * progress);
        return 1.0F - smooth;
    }

    public static boolean hideEquipment(WanderingCultivatorEntity entity) {
        // Uses the same 12-tick threshold as defeatAlpha, so equipment disappears exactly when the
        // fade begins.
        return entity.heartDemonPhase() == WanderingCultivatorEntity.HeartDemonPhase.DEFEAT
                && entity.heartDemonPhaseAge() >= 12;
    }

    /**
     * Return a cached filtered texture. Any failed upload temporarily uses the original skin and
     * is retried after a cooldown instead of crashing or hammering the video driver.
     */
    public static ResourceLocation filteredTexture(ResourceLocation source) {
        // Off the render thread the unsynchronised HashMaps and GL calls are not touched at all,
        // and the raw skin is returned.
        if (!RenderSystem.isOnRenderThread()) {
            return source;
        }
        ResourceLocation cached = FILTERED_TEXTURES.get(source);
        if (cached != null) {
            return cached;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        long now = Util.m_137550_();
        // Sources that never failed read Long.MIN_VALUE and pass; one that failed at now = 1000 is
        // skipped until now reaches 6000.
        if (RETRY_AFTER.getOrDefault(source, Long.MIN_VALUE) > now) {
            return source;
        }
        try {
            ResourceLocation generated = createFilteredTexture(minecraft, source);
            FILTERED_TEXTURES.put(source, generated);
            RETRY_AFTER.remove(source);
            return generated;
        } catch (RuntimeException ex) {
            // Only RuntimeException is caught; the source keeps rendering unfiltered until the
            // cooldown ends.
            RETRY_AFTER.put(source, now + RETRY_DELAY_MILLIS);
            TeldavoCultivationMod.LOGGER.warn(
                    "Could not create the heart-demon filtered texture for {}; retrying later", source, ex);
            return source;
        }
    }

    /** Release generated textures and forget failed sources; also called on logout. */
    public static void clearCaches() {
        if (!RenderSystem.isOnRenderThread()) {
            // Off the render thread the whole call is queued to run on it later, so GL releases
            // and map changes happen there.
            RenderSystem.recordRenderCall(HeartDemonVisualResolver::clearCaches);
            return;
        }
        TextureManager textures = Minecraft.m_91087_().m_91097_();
        // Every generated texture is released before both maps are cleared, so no registered
        // texture is left without a cache entry.
        for (ResourceLocation generated : new HashSet<>(FILTERED_TEXTURES.values())) {
            textures.m_118513_(generated);
        }
        FILTERED_TEXTURES.clear();
        RETRY_AFTER.clear();
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        clearCaches();
    }

    /** Picks the owner's skin, falling back to the default skin for the owner's UUID. */
    private static SourceSkin resolveSourceSkin(WanderingCultivatorEntity entity) {
        Minecraft minecraft = Minecraft.m_91087_();
        UUID ownerId = entity.heartDemonOwnerUuid();
        // A missing owner UUID falls back to Util.f_137441_, so the default skin and model below
        // are still chosen deterministically.
        UUID fallbackId = ownerId == null ? Util.f_137441_ : ownerId;
        AbstractClientPlayer owner = entity.clientHeartDemonOwner() instanceof AbstractClientPlayer player
                ? player : null;
        // PlayerInfo is looked up only when there is an owner UUID and a connection, otherwise it
        // stays null.
        PlayerInfo info = ownerId != null && minecraft.m_91403_() != null
                ? minecraft.m_91403_().m_104949_(ownerId) : null;

        ResourceLocation defaultSkin = DefaultPlayerSkin.m_118627_(fallbackId);
        // The player-list skin wins only when it differs from the default for that UUID, meaning a
        // real skin is available.
        if (info != null && !defaultSkin.equals(info.m_105337_())) {
            return new SourceSkin(owner, info.m_105337_(), "slim".equals(info.m_105336_()));
        }
        // The owner entity's own skin is used only when there is no PlayerInfo at all.
        if (owner != null && info == null) {
            return new SourceSkin(owner, owner.m_108560_(),
                    "slim".equals(owner.m_108564_()));
        }
        // Otherwise both skin and slim flag come from the default for fallbackId, so model and
        // texture always match.
        return new SourceSkin(owner, defaultSkin,
                "slim".equals(DefaultPlayerSkin.m_118629_(fallbackId)));
    }

    private static ResourceLocation createFilteredTexture(Minecraft minecraft, ResourceLocation source) {
        TextureManager textures = minecraft.m_91097_();
        textures.m_174784_(source);
        AbstractTexture sourceTexture = textures.m_118506_(source);
        // The source is bound so the following GL size queries read level 0 of that texture's
        // actual uploaded size.
        sourceTexture.m_117966_();
        int width = GL11.glGetTexLevelParameteri(GL_TEXTURE_2D, 0, GL_TEXTURE_WIDTH);
        int height = GL11.glGetTexLevelParameteri(GL_TEXTURE_2D, 0, GL_TEXTURE_HEIGHT);
        // Zero, negative or over-4096 edges throw, which filteredTexture turns into the retry
        // cooldown.
        if (width <= 0 || height <= 0 || width > MAX_TEXTURE_EDGE || height > MAX_TEXTURE_EDGE) {
            throw new IllegalStateException("Unexpected source texture dimensions " + width + "x"
                    + height + " for " + source);
        }

        // original is closed by try-with-resources in every case and is filled from the currently
        // bound texture.
        try (NativeImage original = new NativeImage(NativeImage.Format.RGBA, width, height, false)) {
            original.m_85045_(0, false);
            // output is not auto-closed because on success it becomes owned by the DynamicTexture.
            NativeImage output = new NativeImage(NativeImage.Format.RGBA, width, height, false);
            DynamicTexture dynamic = null;
            try {
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        output.m_84988_(x, y, filterPixel(original.m_84985_(x, y)));
                    }
                }
                dynamic = new DynamicTexture(output);
                ResourceLocation generated = ResourceLocation.fromNamespaceAndPath(
                        "teldavo_cultivation",
                        "dynamic/heart_demon/filter_"
                                + Long.toUnsignedString(++nextTextureId, 16));
                textures.m_118495_(generated, dynamic);
                return generated;
            } catch (RuntimeException ex) {
                // Exactly one owner is closed: the DynamicTexture if it exists, since it holds
                // output, otherwise output itself.
                if (dynamic != null) {
                    dynamic.close();
                } else {
                    output.close();
                }
                throw ex;
            }
        }
    }

    /** Desaturate and darken one packed RGBA pixel while preserving its alpha byte. */
    static int filterPixel(int pixel) {
        // Pixels are packed with red in the low byte and blue in bits 16 to 23, with alpha on top.
        int alpha = (pixel >>> 24) & 0xFF;
        int red = pixel & 0xFF;
        int green = (pixel >>> 8) & 0xFF;
        int blue = (pixel >>> 16) & 0xFF;
        float luma = red * LUMA_RED + green * LUMA_GREEN + blue * LUMA_BLUE;
        int outRed = filteredChannel(red, luma);
        int outGreen = filteredChannel(green, luma);
        int outBlue = filteredChannel(blue, luma);
        // The repack uses the same layout, and alpha is carried over untouched.
        return alpha << 24 | outBlue << 16 | outGreen << 8 | outRed;
    }

    private static int filteredChannel(int channel, float luma) {
        // Pure red (255, 0, 0) has luma about 54.2; red mixes to about 118.5 and scales to 78,
        // while green and blue each mix to about 36.9 and scale to 24.
        float mixed = channel * (1.0F - DESATURATION) + luma * DESATURATION;
        // The result is clamped to a byte; white maps to 168.
        return Mth.m_14045_(Math.round(mixed * BRIGHTNESS), 0, 255);
    }

    /** A concrete source skin and whether it uses the slim model. */
    private record SourceSkin(
            @Nullable AbstractClientPlayer owner,
            ResourceLocation texture,
            boolean slim
    ) {
    }
}
