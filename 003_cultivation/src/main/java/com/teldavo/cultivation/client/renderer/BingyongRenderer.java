/*
 * Draws the summoned entity by baking ground, winged and ward rigs, choosing an animation clip and
 * clip time from the entity's timers each frame, and posing the body rig with it. Once flight is
 * established, wing and leg bones keep the flying pose while other clips play on the rest of the
 * body. When the guard timer is in range, a ward shell is posed on its own rig and drawn by the
 * ward mesh. Culling, name visibility and the name tag are replaced by a wider box and the shared
 * overhead renderer.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.teldavo.cultivation.client.model.bingyong.BingyongLayers;
import com.teldavo.cultivation.client.model.qingqiu.QingqiuRig;
import com.teldavo.cultivation.entity.summon.BingyongEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public final class BingyongRenderer extends EntityRenderer<BingyongEntity> {
  private final QingqiuRig ground;
  private final QingqiuRig winged;
  private final QingqiuRig ward;
  private final BingyongWardMesh mesh;
  /**
   * Bones whose flight pose is kept over other clips: wing mount and roots, outer wings and both
   * legs.
   */
  private static final List<String> AIR_BONES = new ArrayList<>(List.of(
      "wing_mount", "wing_root_r", "wing_outer_r", "wing_root_l", "wing_outer_l",
      "thigh_r", "shin_r", "foot_r", "thigh_l", "shin_l", "foot_l"));

  static {
    // Adds eight primary feathers per wing, named wing_primary_r0 to wing_primary_r7 and the same
    // for the left.
    for (int i = 0; i < 8; i++) {
      AIR_BONES.add("wing_primary_r" + i);
      AIR_BONES.add("wing_primary_l" + i);
    }
  }

  public BingyongRenderer(EntityRendererProvider.Context context) {
    super(context);
    ground = BingyongLayers.bake(context.m_174027_(), "xianjin_bingyong");
    winged = BingyongLayers.bake(context.m_174027_(), "xianjin_bingyong_winged");
    ward = BingyongLayers.bake(context.m_174027_(), "xianjin_ward");
    mesh = new BingyongWardMesh(ward.texture());
    f_114477_ = 0.70F;
  }

  @Override
  public void m_7392_(
      BingyongEntity entity,
      float yaw,
      float partial,
      PoseStack pose,
      MultiBufferSource buffers,
      int light) {
    // Starts from the base clip; each check below overrides it, and death is applied last so it
    // wins.
    QingqiuRig rig = entity.winged() ? winged : ground;
    float age = entity.f_19797_ + partial;
    int guard = entity.guardAge();
    String clip = entity.winged() ? "fly"
        : entity.f_267362_.m_267731_() > 0.02D ? "walk" : "idle";
    float time = age;
    // A negative action age means the summon clip; time is 48 plus that age, so an age of -48
    // plays from 0.
    if (entity.actionAge() < 0) {
      clip = "summon";
      time = 48 + entity.actionAge() + partial;
    } else if (entity.winged() && entity.flightAge() < 73) {
      clip = "takeoff";
      time = entity.flightAge() + partial;
    } else if (entity.actionAge() > 0) {
      clip = "spear_charge_thrust";
      time = entity.actionAge() + partial;
    } else if (guard > 0) {
      // Guard raise runs for 23 ticks on the guard timer, then the hold loops on the entity's age.
      clip = guard < 23 ? "guard_raise" : "guard_hold";
      time = guard < 23 ? guard + partial : age;
    } else if (guard < 0) {
      clip = "guard_lower";
      // The guard timer counts up from negative while lowering; at -36 time is 0, and from -25 on
      // it is capped at 11.
      time = Math.min(11F, 36 + guard + partial);
    }
    if (entity.f_20919_ > 0) {
      clip = "death";
      time = entity.f_20919_ + partial;
    }
    Map<String, PartPose> air = new HashMap<>();
    // After takeoff, a non-fly clip is layered: the rig is first posed as flying and the air
    // bones' poses are saved.
    boolean layered = entity.winged() && entity.flightAge() >= 73
        && entity.f_20919_ == 0 && !clip.equals("fly");
    if (layered) {
      rig.pose("fly", age, 0);
      for (String b : AIR_BONES) air.put(b, rig.part(b).m_171308_());
    }
    rig.pose(clip, time, 0);
    // Restoring the saved poses after the main clip lets them win over that clip for those bones.
    air.forEach((b, p) -> rig.part(b).m_171322_(p));
    // While guarding, fixed yaw angles spread the wings outward, overriding whatever the clip set.
    if (entity.winged() && guard != 0) {
      rig.part("wing_root_r").f_104204_ = (float) Math.toRadians(-55D);
      rig.part("wing_root_l").f_104204_ = (float) Math.toRadians(55D);
      rig.part("wing_outer_r").f_104204_ = (float) Math.toRadians(-20D);
      rig.part("wing_outer_l").f_104204_ = (float) Math.toRadians(20D);
    }
    pose.m_85836_();
    // Rotation uses the body yaw interpolated by the partial tick.
    pose.m_252781_(Axis.f_252436_.m_252977_(180F - Mth.m_14189_(partial, entity.f_20884_, entity.f_20883_)));
    pose.m_85841_(-1F, -1F, 1F);
    // After the Y flip this lifts the model 1.5 blocks.
    pose.m_85837_(0D, -1.5D, 0D);
    rig.m_7695_(pose, buffers.m_6299_(RenderType.m_110458_(rig.texture())), light,
        OverlayTexture.f_118083_, 1F, 1F, 1F, 1F);

    // The ward shows from guard tick 18, and while lowering until the timer passes -22; a dying
    // entity shows none.
    if (entity.f_20919_ == 0 && (guard >= 18 || guard <= -22)) {
      // Break time is 36 plus the guard timer, so -22 gives 14; form time runs 0 to 10 between
      // ticks 18 and 28.
      if (guard < 0) ward.pose("ward_break", 36 + guard + partial, 0);
      else if (guard < 28) ward.pose("ward_form", guard - 18 + partial, 0);
      else if (entity.hitAge() > 0) ward.pose("ward_hit", 7 - entity.hitAge() + partial, 0);
      else ward.pose("ward_hold", age, 0);
      mesh.render(ward, pose, buffers);
    }
    pose.m_85849_();
    // The parent draws the name tag through the overrides below.
    super.m_7392_(entity, yaw, partial, pose, buffers, light);
  }

  @Override
  public ResourceLocation m_5478_(BingyongEntity entity) {
    return (entity.winged() ? winged : ground).texture();
  }

  @Override
  public boolean m_5523_(BingyongEntity entity, Frustum frustum, double x, double y, double z) {
    // Draws only within 128 blocks (16384 squared), and tests a box grown by 5 so wings outside
    // the hitbox are not culled.
    return entity.m_20275_(x, y, z) < 16_384D && frustum.m_113029_(entity.m_20191_().m_82400_(5D));
  }

  @Override
  protected boolean m_6512_(BingyongEntity entity) {
    return CultivatorOverheadRenderer.visible(entity);
  }

  @Override
  protected void m_7649_(BingyongEntity entity, Component name, PoseStack pose,
      MultiBufferSource buffers, int light) {
    CultivatorOverheadRenderer.render(entity, pose, buffers);
  }
}
