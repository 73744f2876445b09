/*
 * Builds and caches one translucent quad render type per texture for the jiangshi effects, using
 * the entity vertex format with sorting enabled.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

public final class JiangshiFxMaterial extends RenderType {
	private JiangshiFxMaterial(String name, com.mojang.blaze3d.vertex.VertexFormat format,
			com.mojang.blaze3d.vertex.VertexFormat.Mode mode, int buffer, boolean crumbling, boolean sort,
			Runnable on, Runnable off) {
		super(name, format, mode, buffer, crumbling, sort, on, off);
	}

	/**
	 * Keyed by texture; entries are removed only by clear.
	 */
	private static final Map<ResourceLocation, RenderType> TYPES = new HashMap<>();

	/**
	 * Every texture gets the same name, a 65536-byte buffer, quad mode and sorting on; only the
	 * texture shard differs.
	 */
	public static RenderType of(ResourceLocation texture) {
		return TYPES.computeIfAbsent(texture, id -> m_173215_("jiangshi_translucent",
				DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 65536, false, true,
				RenderType.CompositeState.m_110628_().m_173292_(RenderStateShard.f_173066_)
						.m_173290_(new RenderStateShard.TextureStateShard(id, false, false))
						.m_110685_(RenderStateShard.f_110139_).m_110663_(RenderStateShard.f_110113_)
						.m_110687_(RenderStateShard.f_110115_).m_110661_(RenderStateShard.f_110110_)
						.m_110671_(RenderStateShard.f_110152_).m_110677_(RenderStateShard.f_110154_)
						.m_110675_(RenderStateShard.f_110123_).m_110691_(false)));
	}

	/**
	 * Dropping the cache makes the next of call rebuild each type.
	 */
	public static void clear() {
		TYPES.clear();
	}
}
