// Stand-in for Minecraft's LanguageManager: which language the client shows (the stand-in client uses en_us).
package net.minecraft.client.resources.language;

public class LanguageManager {
    private String selected = "en_us";

    /** getSelected: the code of the chosen language */
    public String m_264236_() {
        return selected;
    }

    /** setSelected */
    public void m_264110_(String code) {
        this.selected = code;
    }
}
