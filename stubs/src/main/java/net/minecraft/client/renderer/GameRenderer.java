// Stand-in for Minecraft's GameRenderer: the main camera and the core shader getters (no shaders load here, so they return null).
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

public class GameRenderer {
    private final Camera mainCamera = new Camera();

    /** getMainCamera */
    public Camera m_109153_() {
        return mainCamera;
    }

    /** position-colour core shader */
    public static ShaderInstance m_172811_() {
        return null;
    }

    /** position-texture core shader */
    public static ShaderInstance m_172820_() {
        return null;
    }

    /** position-texture-colour core shader (readable name) */
    public static ShaderInstance getPositionTexColorShader() {
        return null;
    }

    /** checkEntityPostEffect: the post effect for viewing through an entity (none here) */
    public void m_109106_(net.minecraft.world.entity.Entity entity) {
    }

    /** rendertype-solid core shader */
    public static ShaderInstance m_172679_() {
        return null;
    }

    /** getPositionColorShader (readable name) */
    public static ShaderInstance getPositionColorShader() {
        return m_172811_();
    }
}
