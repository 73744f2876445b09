// Stand-in for Minecraft's ComponentContents: what a chat component holds itself (empty, literal text, a translation).
package net.minecraft.network.chat;

public interface ComponentContents {
    /** EMPTY: the contents of an empty component. */
    ComponentContents f_237124_ = new ComponentContents() {
        @Override
        public String text() {
            return "";
        }

        @Override
        public String toString() {
            return "empty";
        }
    };

    /** The plain text these contents read as (the stand-in's flattening of visit). */
    String text();
}
