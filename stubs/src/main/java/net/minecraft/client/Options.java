// Stand-in for Minecraft's Options: the client settings the mod reads.
package net.minecraft.client;

public class Options {
    /** hideGui */
    public boolean f_92062_;
    private CameraType cameraType = CameraType.FIRST_PERSON;

    /** getCameraType */
    public CameraType m_92176_() {
        return cameraType;
    }

    /** setCameraType */
    public void m_92157_(CameraType type) {
        this.cameraType = type;
    }

    /** keyShift: sneak */
    public final KeyMapping f_92090_ = new KeyMapping("key.sneak", 340, "key.categories.movement");

    /** languageCode */
    public String f_92075_ = "en_us";

    /** keyUp: walk forward */
    public final KeyMapping f_92085_ = new KeyMapping("key.forward", 87, "key.categories.movement");
    /** keyLeft */
    public final KeyMapping f_92086_ = new KeyMapping("key.left", 65, "key.categories.movement");
    /** keyDown: walk backward */
    public final KeyMapping f_92087_ = new KeyMapping("key.back", 83, "key.categories.movement");
    /** keyRight */
    public final KeyMapping f_92088_ = new KeyMapping("key.right", 68, "key.categories.movement");
    /** keyJump */
    public final KeyMapping f_92089_ = new KeyMapping("key.jump", 32, "key.categories.movement");
    /** keySprint */
    public final KeyMapping f_92091_ = new KeyMapping("key.sprint", 341, "key.categories.movement");
    /** keyUse */
    public final KeyMapping f_92095_ = new KeyMapping("key.use", 1, "key.categories.gameplay");
    /** keyAttack */
    public final KeyMapping f_92096_ = new KeyMapping("key.attack", 0, "key.categories.gameplay");
    /** advancedItemTooltips */
    public boolean f_92125_;

    private final OptionInstance<Double> sensitivity = new OptionInstance<>(0.5D);
    private final OptionInstance<Boolean> invertYMouse = new OptionInstance<>(false);
    private int renderDistance = 12;

    /** sensitivity: mouse sensitivity, 0 to 1 */
    public OptionInstance<Double> m_231964_() {
        return sensitivity;
    }

    /** invertYMouse */
    public OptionInstance<Boolean> m_231820_() {
        return invertYMouse;
    }

    /** getEffectiveRenderDistance: in chunks */
    public int m_193772_() {
        return renderDistance;
    }

    /** hideGui (readable name; a separate field from f_92062_) */
    public boolean hideGui;

    /** getCameraType (readable name) */
    public CameraType getCameraType() {
        return m_92176_();
    }

    private final OptionInstance<Double> fovEffectScale = new OptionInstance<>(1.0D);

    /** fovEffectScale: how strongly speed effects widen the view, 0 to 1 (full by default) */
    public OptionInstance<Double> m_231924_() {
        return fovEffectScale;
    }

    /** getBackgroundOpacity(default): the text background opacity; the stand-in keeps the caller's default */
    public float m_92141_(float defaultOpacity) {
        return defaultOpacity;
    }
}
