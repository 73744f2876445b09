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
}
