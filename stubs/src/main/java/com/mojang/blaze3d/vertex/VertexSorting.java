// Stand-in for Minecraft's VertexSorting: how translucent primitives are ordered before drawing (a name only here).
package com.mojang.blaze3d.vertex;

public interface VertexSorting {
    /** sort by depth along Z (orthographic views) */
    VertexSorting f_276633_ = new VertexSorting() {
        @Override
        public String toString() {
            return "f_276633_";
        }
    };
    /** sort by distance to the origin */
    VertexSorting f_276450_ = new VertexSorting() {
        @Override
        public String toString() {
            return "f_276450_";
        }
    };
}
