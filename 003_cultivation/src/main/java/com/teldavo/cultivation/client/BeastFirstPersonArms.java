package com.teldavo.cultivation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.teldavo.cultivation.client.model.BeastFormModels;
import com.teldavo.cultivation.client.model.qingqiu.QingqiuFormModel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraftforge.client.event.RenderArmEvent;

/** First-person arm drawn from a beast form model's limb cube. */
public final class BeastFirstPersonArms {
    // Selected cube per model root, keyed by identity.
    private static final Map<ModelPart, ModelPart.Cube> LIMBS = new IdentityHashMap<>();

    private BeastFirstPersonArms() {
    }

    public static void reload() {
        LIMBS.clear();
    }

    // Replaces the vanilla arm with a single limb cube; the beast's body is not drawn.
    public static void render(RenderArmEvent event, BeastFormModels.BeastFormModel beast) {
        AbstractClientPlayer player = event.getPlayer();
        if (player.m_5833_() || player.m_20145_()) {
            return;
        }
        if (beast.model() instanceof QingqiuFormModel qingqiu) {
            // This runs before the hierarchy is walked, so the qingqiu model reflects the player's
            // current tail count.
            qingqiu.select(QingqiuTailClient.get(player).tails());
        }
        // Hierarchy names are the geometry source: the largest limb-named non-empty cube stands in
        // for the arm.
        ModelPart.Cube cube = LIMBS.computeIfAbsent(beast.model().m_142109_(), root -> {
            // Empty cubes are skipped. Collect limb-named cubes first, then fall back to any
            // non-empty cube for models that do not use readable limb names.
            List<ModelPart.Cube> limbs = new ArrayList<>();
            List<ModelPart.Cube> fallback = new ArrayList<>();
            root.m_171309_(new PoseStack(), (pose, path, index, box) -> {
                // A cube with max at or below min on any axis has no volume and is skipped. This
                // also keeps the scale divisors below non-zero.
                if (box.f_104338_ <= box.f_104335_ || box.f_104339_ <= box.f_104336_
                        || box.f_104340_ <= box.f_104337_) {
                    return;
                }
                fallback.add(box);
                String name = path.toLowerCase(Locale.ROOT);
                // "arm" also matches "armor", so armor and claw parts are excluded explicitly.
                if ((name.contains("leg") || name.contains("arm") || name.contains("shin"))
                        && !name.contains("armor") && !name.contains("claw")) {
                    limbs.add(box);
                }
            });
            // The cube with the largest volume wins. For example, 2x6x2 = 24 beats 3x3x2 = 18.
            return (limbs.isEmpty() ? fallback : limbs).stream().max(Comparator.comparingDouble(box ->
                (box.f_104338_ - box.f_104335_) * (box.f_104339_ - box.f_104336_)
                    * (box.f_104340_ - box.f_104337_))).orElse(null);
        });
        if (cube == null) {
            return;
        }
        // The event is cancelled only after a PlayerRenderer is confirmed, so otherwise the
        // vanilla arm still draws.
        if (!(Minecraft.m_91087_().m_91290_().m_114382_(player) instanceof PlayerRenderer renderer)) {
            return;
        }
        event.setCanceled(true);
        PoseStack pose = event.getPoseStack();
        pose.m_85836_();
        boolean right = event.getArm() == HumanoidArm.RIGHT;
        // Anchor at the right/left hand position, then scale the selected cube into a
        // 4x12x4 arm volume.
        pose.m_252880_(right ? -0.3125F : 0.3125F, 0.125F, 0.0F);
        pose.m_252880_(right ? -0.1875F : -0.0625F, -0.125F, -0.125F);
        // Each cube extent is scaled to 4, 12 and 4 units. For example, a cube 8 wide gets an x
        // scale of 0.5.
        pose.m_85841_(4.0F / (cube.f_104338_ - cube.f_104335_),
            12.0F / (cube.f_104339_ - cube.f_104336_),
            4.0F / (cube.f_104340_ - cube.f_104337_));
        // This is applied after scaling and converts pixels to blocks, so the cube's minimum
        // corner lands on the anchor.
        pose.m_252880_(-cube.f_104335_ / 16.0F, -cube.f_104336_ / 16.0F, -cube.f_104337_ / 16.0F);
        cube.m_171332_(pose.m_85850_(), event.getMultiBufferSource().m_6299_(RenderType.m_110458_(beast.texture())),
            event.getPackedLight(), OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
        pose.m_85849_();
    }
}
