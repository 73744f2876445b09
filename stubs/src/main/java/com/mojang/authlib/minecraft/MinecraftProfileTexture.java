// Stand-in for Mojang's authlib MinecraftProfileTexture: one texture of a profile (skin), known by its url and hash.
package com.mojang.authlib.minecraft;

public class MinecraftProfileTexture {
    private final String url;

    public MinecraftProfileTexture(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    /** The texture's hash: the last path segment of its url. */
    public String getHash() {
        int slash = url.lastIndexOf('/');
        int dot = url.lastIndexOf('.');
        return url.substring(slash + 1, dot > slash ? dot : url.length());
    }

    public enum Type {
        SKIN
    }

    private java.util.Map<String, String> metadata = java.util.Map.of();

    /** a texture with metadata (for a skin: "model" -> "slim") */
    public MinecraftProfileTexture(String url, java.util.Map<String, String> metadata) {
        this(url);
        this.metadata = metadata == null ? java.util.Map.of() : metadata;
    }
}
