/*
 * Draws realm gates on the client. The registration hooks bind the gate block entity to this
 * renderer and the gate menu to RealmGateScreen, register the gate shaders, and wrap the frame and
 * core block models in RealmGateRuneModel. Each frame the renderer first has RealmGateGlow draw
 * the runes on the surrounding frame. It then fills the gate's region with quads built once per
 * region and kept in MESHES. With ShaderPackState active it emits two scrolling textured layers;
 * otherwise it emits one surface whose time and size travel in the vertex data. A HUD bar shows
 * progress while the player uses a RealmLinkStoneItem.
 */
package com.teldavo.cultivation.client.realmgate;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.client.ShaderPackState;
import com.teldavo.cultivation.realmgate.RealmGateContent;
import com.teldavo.cultivation.realmgate.RealmGateCore;
import com.teldavo.cultivation.realmgate.RealmGateRegion;
import com.teldavo.cultivation.realmgate.RealmLinkStoneItem;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class RealmGateClient implements BlockEntityRenderer<RealmGateCore> {
    public RealmGateClient(BlockEntityRendererProvider.Context context) {
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(RealmGateContent.ENTITY.get(), RealmGateClient::new);
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // Runs on the main thread through enqueueWork and binds the gate menu type to a factory
        // that builds a RealmGateScreen for each opened menu.
        event.enqueueWork(() -> MenuScreens.m_96206_(
                RealmGateContent.MENU.get(),
                (menu, inventory, title) -> new RealmGateScreen(menu, inventory, title)
        ));
    }

    @SubscribeEvent
    public static void shaders(RegisterShadersEvent event) throws IOException {
        RealmGateSurface.register(event);
    }

    @SubscribeEvent
    public static void models(ModelEvent.ModifyBakingResult event) {
        // RealmGateRuneModel's cached quads hold atlas sprites looked up when they were built, so
        // they are dropped on every rebake, and the glow meshes are dropped with them.
        RealmGateRuneModel.clearCache();
        RealmGateGlow.clearCache();
        // Only models whose namespace is teldavo_cultivation and whose path is exactly
        // realm_gate_frame or realm_gate_core are wrapped; every other entry is put back
        // unchanged.
        event.getModels().replaceAll((id, model) -> id.m_135827_().equals("teldavo_cultivation")
                && (id.m_135815_().equals("realm_gate_frame") || id.m_135815_().equals("realm_gate_core"))
                ? new RealmGateRuneModel(model)
                : model);
    }

    /**
     * Subscribes on the default game bus rather than the MOD bus of the outer class, because the
     * GUI render event is posted there.
     */
    @Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
    public static final class Progress {
        @SubscribeEvent
        public static void hud(RenderGuiEvent.Post event) {
            Minecraft mc = Minecraft.m_91087_();
            LocalPlayer player = mc.f_91074_;
            // Draws nothing when there is no local player or when either client-state check holds.
            // It also draws nothing unless the player is using an item that is a
            // RealmLinkStoneItem.
            if (player == null || mc.f_91080_ != null || mc.f_91066_.f_92062_
                    || !player.m_6117_()
                    || !(player.m_21211_().m_41720_() instanceof RealmLinkStoneItem)) return;
            GuiGraphics g = event.getGuiGraphics();
            // The bar is 140 wide, centred horizontally and placed 35 below the screen's vertical
            // centre.
            int x = mc.m_91268_().m_85445_() / 2 - 70;
            int y = mc.m_91268_().m_85446_() / 2 + 35;
            // Progress is 100 minus the remaining use count, capped at 100; 40 remaining gives 60,
            // which fills 140 * 60 / 100 = 84 of the 140 pixels.
            int used = Math.min(100, 100 - player.m_21212_());
            // A dark border one pixel larger on every side comes first, then the grey track, then
            // the teal fill over it.
            g.m_280509_(x - 1, y - 1, x + 141, y + 7, 0xCC192934);
            g.m_280509_(x, y, x + 140, y + 6, 0xAA50606A);
            g.m_280509_(x, y, x + 140 * used / 100, y + 6, 0xFF63DFCF);
            // The label from RealmGateCore.text carries the same percentage and is placed at the
            // bar's midpoint, 10 below its top.
            g.m_280653_(mc.f_91062_, RealmGateCore.text("binding", used), x + 70, y + 10, 0xE3F8EF);
        }
    }

    @Override
    public boolean m_5932_(RealmGateCore core) {
        return true;
    }

    @Override
    public void m_6922_(RealmGateCore c, float tick, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        // Nothing is drawn, not even the frame glow, unless the core is active, has a region and
        // sits in a level.
        if (!c.active || c.region == null || c.m_58904_() == null) return;
        boolean pack = ShaderPackState.active();
        RealmGateGlow.render(c, pose, buffers, pack);
        RealmGateRegion r = c.region;
        // The mesh is rebuilt when the cached one belongs to a different region object. The test
        // is by reference, so a replaced but equal region still causes a rebuild.
        Mesh mesh = MESHES.get(c);
        if (mesh == null || mesh.region() != r) {
            mesh = mesh(r);
            MESHES.put(c, mesh);
        }
        // Game time wraps every 6000 ticks and the partial tick is added for smooth motion, so
        // clock runs from 0 to just under 6001.
        float clock = c.m_58904_().m_46467_() % 6000L + tick;
        if (pack) {
            // The two layers scroll at different rates and in different directions. At clock 3000
            // the mist is shifted by (0.5, -0.5) and the dust by (-1.0, 0.5), and alphas 240 and
            // 230 keep both slightly translucent.
            packLayer(pose, buffers.m_6299_(RealmGateSurface.PACK_MIST), mesh,
                    clock / 6000.0F, -clock / 6000.0F, 240);
            packLayer(pose, buffers.m_6299_(RealmGateSurface.PACK_DUST), mesh,
                    -clock / 3000.0F, clock / 6000.0F, 230);
        } else {
            VertexConsumer vc = buffers.m_6299_(RealmGateSurface.TYPE);
            for (float[] q : mesh.quads()) {
                // Time is clock × 4 truncated, so clock 1500.5 gives 6002; alpha is the quad's
                // fifth entry.
                quad(pose, vc, r, q[0], q[1], q[2], q[3], (int) (clock * 4.0F), (int) q[4],
                        mesh.centerU(), mesh.centerV(), mesh.radius());
            }
        }
    }

    /**
     * Emits each mesh quad as four corners, placing each at u steps along the region's u
     * direction, v steps along its v direction and half a block along its normal.
     */
    private static void packLayer(PoseStack pose, VertexConsumer out, Mesh mesh, float du, float dv, int alpha) {
        RealmGateRegion region = mesh.region();
        for (float[] q : mesh.quads()) {
            for (int corner = 0; corner < 4; corner++) {
                // Corners go (u0,v0), (u1,v0), (u1,v1), (u0,v1).
                float u = corner == 1 || corner == 2 ? q[2] : q[0];
                float v = corner >= 2 ? q[3] : q[1];
                Direction uAxis = region.u(), vAxis = region.v(), normal = region.normal();
                // Texture coordinates are the offset from the region centre in units of 12 cells
                // plus the scroll, so a point 6 cells right of centre at zero scroll gets u = 0.5.
                // Light is fixed at full brightness.
                out.m_252986_(pose.m_85850_().m_252922_(),
                                uAxis.m_122429_() * u + vAxis.m_122429_() * v + normal.m_122429_() * 0.5F,
                                uAxis.m_122430_() * u + vAxis.m_122430_() * v + normal.m_122430_() * 0.5F,
                                uAxis.m_122431_() * u + vAxis.m_122431_() * v + normal.m_122431_() * 0.5F)
                        .m_6122_(255, 255, 255, alpha)
                        .m_7421_((u - mesh.centerU()) / 12.0F + du, (v - mesh.centerV()) / 12.0F + dv)
                        .m_86008_(OverlayTexture.f_118083_)
                        .m_85969_(0xF000F0)
                        .m_252939_(pose.m_85850_().m_252943_(), normal.m_122429_(), normal.m_122430_(), normal.m_122431_())
                        .m_5752_();
            }
        }
    }

    /**
     * Each quad is {u0, v0, u1, v1, alpha} in region cell coordinates; the centre and radius are
     * computed once here so each vertex can reuse them.
     */
    private record Mesh(RealmGateRegion region, List<float[]> quads, float centerU, float centerV, float radius) {
    }

    /**
     * Weak keys let a core's mesh go once the core is no longer referenced elsewhere.
     */
    private static final Map<RealmGateCore, Mesh> MESHES = new WeakHashMap<>();

    private static Mesh mesh(RealmGateRegion r) {
        java.util.ArrayList<float[]> quads = new java.util.ArrayList<>();
        java.util.HashSet<RealmGateRegion.Cell> occupied = new java.util.HashSet<>(r.cells());
        for (RealmGateRegion.Cell c : r.cells()) {
            // Merges each horizontal run of occupied cells into one quad. A cell starts a run only
            // if its left neighbour is empty, and the run extends right while cells stay occupied;
            // cells (0,0), (1,0), (2,0), (0,1) yield quads 0..3 × 0..1 and 0..1 × 1..2.
            if (occupied.contains(new RealmGateRegion.Cell(c.u() - 1, c.v()))) continue;
            int end = c.u() + 1;
            while (occupied.contains(new RealmGateRegion.Cell(end, c.v()))) end++;
            quads.add(new float[]{c.u(), c.v(), end, c.v() + 1, 255});
        }
        // This is the centre of the span of cells: minU 0 and maxU 2 cover 0..3, giving centreU
        // 1.5.
        float centerU = (r.minU() + r.maxU() + 1) * 0.5F;
        float centerV = (r.minV() + r.maxV() + 1) * 0.5F;
        // Takes half the smaller extent, never below 0.5; a 3 × 5 region gives 1.5.
        float radius = Math.max(0.5F, Math.min(r.maxU() - r.minU() + 1, r.maxV() - r.minV() + 1) * 0.5F);
        return new Mesh(r, quads, centerU, centerV, radius);
    }

    @Override
    public int m_142163_() {
        return 128;
    }

    /**
     * Unlike packLayer, places corners by axis index, so u and v are absolute coordinates along
     * their axes and the normal axis stays at 0.5, mid-block.
     */
    private static void quad(PoseStack p, VertexConsumer vc, RealmGateRegion r,
                             float x, float y, float xx, float yy, int time, int alpha,
                             float centerU, float centerV, float radius) {
        for (float[] v : new float[][]{{x, y}, {xx, y}, {xx, yy}, {x, yy}}) {
            float[] at = {0.5F, 0.5F, 0.5F};
            at[r.u().m_122434_().ordinal()] = v[0];
            at[r.v().m_122434_().ordinal()] = v[1];
            // The int pair after the overlay carries the animation time and radius × 128, so
            // radius 1.5 sends 192. The normal is always straight up.
            vc.m_252986_(p.m_85850_().m_252922_(), at[0], at[1], at[2])
                    .m_6122_(255, 255, 255, alpha)
                    .m_7421_(v[0] - centerU, v[1] - centerV)
                    .m_86008_(0)
                    .m_7120_(time, (int) (radius * 128.0F))
                    .m_5601_(0.0F, 1.0F, 0.0F)
                    .m_5752_();
        }
    }
}
