// Stand-in for Minecraft's DimensionSpecialEffects (with Forge's sky hooks): a dimension's sky, fog and weather look; the hooks draw nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public abstract class DimensionSpecialEffects {
    /** Which sky the game draws by default. */
    public enum SkyType {
        NONE,
        NORMAL
    }

    private final float cloudLevel;
    private final boolean hasGround;
    private final SkyType skyType;
    private final boolean forceBrightLightmap;
    private final boolean constantAmbientLight;

    public DimensionSpecialEffects(float cloudLevel, boolean hasGround, SkyType skyType,
                                   boolean forceBrightLightmap, boolean constantAmbientLight) {
        this.cloudLevel = cloudLevel;
        this.hasGround = hasGround;
        this.skyType = skyType;
        this.forceBrightLightmap = forceBrightLightmap;
        this.constantAmbientLight = constantAmbientLight;
    }

    /** getBrightnessDependentFogColor */
    public abstract Vec3 m_5927_(Vec3 color, float brightness);

    /** isFoggyAt */
    public abstract boolean m_5781_(int x, int z);

    /** Forge: draws the sky itself; true skips the default sky. */
    public boolean renderSky(ClientLevel level, int ticks, float partialTick, PoseStack poseStack, Camera camera,
                             Matrix4f projectionMatrix, boolean isFoggy, Runnable setupFog) {
        return false;
    }

    /** Forge: draws the clouds itself; true skips the default clouds. */
    public boolean renderClouds(ClientLevel level, int ticks, float partialTick, PoseStack poseStack,
                                double camX, double camY, double camZ, Matrix4f projectionMatrix) {
        return false;
    }

    /** Forge: draws rain and snow itself; true skips the default weather. */
    public boolean renderSnowAndRain(ClientLevel level, int ticks, float partialTick, LightTexture lightTexture,
                                     double camX, double camY, double camZ) {
        return false;
    }

    /** Forge: ticks rain splashes itself; true skips the default. */
    public boolean tickRain(ClientLevel level, int ticks, Camera camera) {
        return false;
    }

    /** Forge: a last change to a lightmap colour; the default leaves it as it is. */
    public void adjustLightmapColors(ClientLevel level, float partialTicks, float skyDarken, float blockLightRedFlicker,
                                     float skyLight, int pixelX, int pixelY, Vector3f colors) {
    }
}
