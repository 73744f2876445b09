/*
 * Describes the two sky bridge templates and maps bridge-local positions to world positions
 * through a link tag's stored rotation and origin. Each bridge's walkway height is given in
 * half-blocks, so slab steps can be expressed.
 */
package com.teldavo.cultivation.worldgen.floating;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public enum SkyBridgeKind {
  /**
   * Arguments are span, height and startHeight, in that order; the constructor assigns them by
   * name, not by position.
   */
  QINGQIU_BRIDGE(24, 7, 2),
  QINGQIU_ROAD(16, 3, 1);

  public final int span;
  public final int height;
  public final int rise = 0;
  public final int startHeight;

  SkyBridgeKind(int span, int height, int startHeight) {
    this.span = span;
    this.startHeight = startHeight;
    this.height = height;
  }

  public ResourceLocation template() {
    // Resolves to sky_bridge/ followed by the lowercase constant name in the teldavo_cultivation
    // namespace.
    return new ResourceLocation("teldavo_cultivation", "sky_bridge/" + name().toLowerCase(Locale.ROOT));
  }

  /**
   * Returns the deck height in half-blocks at step z. The road stays flat at 2. The bridge arches
   * from the nearer end: with span 24, z 0 gives 4, z 2 gives 6, and z 6 or more up to 18 gives
   * the cap of 10.
   */
  public int halfHeight(int z) {
    if (this == QINGQIU_ROAD) {
      return 2;
    }
    int distance = Math.min(z, span - z);
    return 4 + Math.min(3, distance / 2) * 2;
  }

  public static SkyBridgeKind kind(CompoundTag tag) {
    // Enum.valueOf throws IllegalArgumentException if the stored name matches no constant.
    return SkyBridgeKind.valueOf(tag.m_128461_("BridgeKind"));
  }

  public static BlockPos world(CompoundTag link, BlockPos local) {
    // The local position is rotated about the zero pivot first and then offset by the packed
    // BridgeOrigin, so the origin itself is never rotated.
    return StructureTemplate.m_74593_(local, Mirror.NONE, Rotation.valueOf(link.m_128461_("BridgeRotation")), BlockPos.f_121853_)
        .m_121955_(BlockPos.m_122022_(link.m_128454_("BridgeOrigin")));
  }

  /**
   * Returns span + 1 points along the centre column x = 3. Each y is the world y doubled plus
   * halfHeight, so the values are in half-blocks, not block coordinates.
   */
  public static List<BlockPos> path(CompoundTag link) {
    SkyBridgeKind kind = kind(link);
    List<BlockPos> result = new ArrayList<>();
    for (int z = 0; z <= kind.span; z++) {
      BlockPos p = world(link, new BlockPos(3, 0, z));
      result.add(new BlockPos(p.m_123341_(), p.m_123342_() * 2 + kind.halfHeight(z), p.m_123343_()));
    }
    return result;
  }
}
