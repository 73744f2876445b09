// Stand-in for Minecraft's DefaultVertexFormat: the built-in vertex layouts, as named constants.
package com.mojang.blaze3d.vertex;

public final class DefaultVertexFormat {
    private DefaultVertexFormat() {
    }

    /** entity layout: position, colour, uv, overlay, light, normal (used with entity render types) */
    public static final VertexFormat f_85812_ = new VertexFormat("f_85812_");
    /** position + colour (used with the position-colour shader) */
    public static final VertexFormat f_85815_ = new VertexFormat("f_85815_");
    public static final VertexFormat f_85814_ = new VertexFormat("f_85814_");
    public static final VertexFormat f_85817_ = new VertexFormat("f_85817_");
    public static final VertexFormat f_85819_ = new VertexFormat("f_85819_");

    /** POSITION_TEX_COLOR (readable name): position, uv, colour */
    public static final VertexFormat POSITION_TEX_COLOR = new VertexFormat("POSITION_TEX_COLOR");
    /** POSITION_COLOR (readable name; the same format as f_85815_) */
    public static final VertexFormat POSITION_COLOR = f_85815_;
}
