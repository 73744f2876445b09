/*
 * Builds and caches quad render types for the Qingyuan field textures, and chooses per file and
 * group between an additive light material and a membrane material. QingyuanFields.draw asks
 * additive for the blend choice and then of for the render type.
 */
package com.teldavo.cultivation.qingyuan;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.teldavo.cultivation.client.OptionalShaders;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;

public final class QingyuanFxMaterial extends RenderType {
    public static ShaderInstance shader; public static ShaderInstance lightShader;
    private QingyuanFxMaterial() { super("unused", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256, false, true, () -> { }, () -> { }); }
    private static final Map<String, RenderType> CACHE = new HashMap<>();
    /**
     * The cache key is the texture name joined with the flag, so "ward_jade.png" with true gives
     * "ward_jade.pngtrue". The shader is looked up through fallback when a supplier is called, not
     * when the type is built.
     */
    public static RenderType of(String texture, boolean additive) { return CACHE.computeIfAbsent(texture + additive, k -> OptionalShaders.create("qingyuan_" + (additive ? "light" : "membrane"), DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 262144, false, true, RenderType.CompositeState.m_110628_().m_173292_(new RenderStateShard.ShaderStateShard(() -> fallback(additive))).m_173290_(new RenderStateShard.TextureStateShard(QingyuanClient.asset(texture), false, false)).m_110685_(additive ? f_110136_ : f_110139_).m_110663_(f_110113_).m_110687_(f_110115_).m_110661_(f_110110_).m_110677_(f_110154_).m_110675_(f_110123_).m_110691_(false), () -> fallback(additive))); }
    /** Uses the mod's shader when it is loaded, otherwise a vanilla shader. */
    private static ShaderInstance fallback(boolean additive) { ShaderInstance custom = additive ? lightShader : shader; return custom != null ? custom : GameRenderer.m_172679_(); }
    /**
     * core_cast is additive for every group and escape_cast for none; wheel_full, twin_cast and
     * ward_cast are additive for every group but 0, and any other file for all groups.
     */
    public static boolean additive(String file, int group) { return switch(file) { case "core_cast" -> true; case "escape_cast" -> false; case "wheel_full", "twin_cast", "ward_cast" -> group != 0; default -> true; }; }
}
