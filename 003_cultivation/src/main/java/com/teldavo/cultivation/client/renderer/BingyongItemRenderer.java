/*
 * Draws the item form of the summon as a shrunken model: each call picks the winged or ground rig
 * from the stack's item, places it in the item slot, and draws its pre-built mesh. Both rigs and
 * meshes are baked once from the game's entity model set when a renderer is built. One shared
 * renderer is created on first use and kept until invalidate clears it.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.teldavo.cultivation.client.model.bingyong.BingyongLayers;
import com.teldavo.cultivation.client.model.qingqiu.QingqiuRig;
import com.teldavo.cultivation.item.BingyongItem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public final class BingyongItemRenderer extends BlockEntityWithoutLevelRenderer {
  private static BingyongItemRenderer instance;
  private final QingqiuRig ground =
      BingyongLayers.bake(Minecraft.m_91087_().m_167973_(), "xianjin_bingyong");
  private final QingqiuRig winged =
      BingyongLayers.bake(Minecraft.m_91087_().m_167973_(), "xianjin_bingyong_winged");
  private final BingyongItemMesh groundMesh = new BingyongItemMesh(ground);
  private final BingyongItemMesh wingedMesh = new BingyongItemMesh(winged);

  public static BingyongItemRenderer instance() {
    // Created lazily on first use, so the entity model set is already loaded when the rigs are
    // baked.
    if (instance == null) instance = new BingyongItemRenderer();
    return instance;
  }

  public static void invalidate() {
    // The next instance() call builds a fresh renderer, which bakes both rigs again from the
    // current model set.
    instance = null;
  }

  public BingyongItemRenderer() {
    super(Minecraft.m_91087_().m_167982_(),
        Minecraft.m_91087_().m_167973_());
  }

  @Override
  public void m_108829_(
      ItemStack stack,
      ItemDisplayContext context,
      PoseStack pose,
      MultiBufferSource buffers,
      int light,
      int overlay) {
    // Stacks of any other item draw nothing.
    if (!(stack.m_41720_() instanceof BingyongItem item)) return;
    QingqiuRig rig = item.winged() ? winged : ground;
    pose.m_85836_();
    pose.m_85837_(0.5D, 0.15D, 0.5D);
    pose.m_252781_(Axis.f_252436_.m_252977_(155F));
    // Negative X and Y mirror the model into item space while shrinking it to 22 percent.
    pose.m_85841_(-0.22F, -0.22F, 0.22F);
    // This runs in scaled space, so -1.5 model units times the -0.22 Y scale moves the model up
    // 0.33 of a block.
    pose.m_85837_(0D, -1.5D, 0D);
    (item.winged() ? wingedMesh : groundMesh)
        .render(pose, buffers.m_6299_(RenderType.m_110458_(rig.texture())), light, overlay);
    // Pops the pose pushed at the start, so the caller's matrix is left unchanged.
    pose.m_85849_();
  }
}
