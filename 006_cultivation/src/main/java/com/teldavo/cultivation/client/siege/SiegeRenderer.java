/*
 * Client-side drawing for siege machines, their projectiles and their items, hooked into the mod
 * event bus. The block-entity path works out an animation frame, turns the pose, and hands the
 * work to drawCached. drawCached picks two cached model poses one tick apart, blends them and
 * returns where the payload bone sits. The render method rotates that point into world space and
 * passes it to SiegeEffects. The item renderer and the Shot renderer use the same SiegeRenderCache
 * models with fixed poses, and materials are built once per kind and kept in a shared EnumMap.
 */
package com.teldavo.cultivation.client.siege;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.teldavo.cultivation.siege.SiegeAnimation;
import com.teldavo.cultivation.siege.SiegeBlock;
import com.teldavo.cultivation.siege.SiegeBlockEntity;
import com.teldavo.cultivation.siege.SiegeBlockItem;
import com.teldavo.cultivation.siege.SiegeContent;
import com.teldavo.cultivation.siege.SiegeKind;
import com.teldavo.cultivation.siege.SiegeSeatEntity;
import com.teldavo.cultivation.siege.SiegeShotEntity;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class SiegeRenderer implements BlockEntityRenderer<SiegeBlockEntity> {
    public SiegeRenderer(BlockEntityRendererProvider.Context unused) {}

    /**
     * Every texture lives at namespace path siege/<id>/<texture>, so asset("siege_ballista",
     * "siege_ballista.png") gives teldavo_cultivation:siege/siege_ballista/siege_ballista.png.
     */
    public static ResourceLocation asset(String id, String texture) {
        return new ResourceLocation("teldavo_cultivation", "siege/" + id + "/" + texture);
    }

    @SubscribeEvent
    public static void register(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(SiegeContent.MACHINE.get(), SiegeRenderer::new);
        event.registerEntityRenderer(SiegeContent.SHOT.get(), Shot::new);
        // Seats get an anonymous renderer whose only override returns the ballista texture,
        // whatever machine the seat belongs to.
        event.registerEntityRenderer(SiegeContent.SEAT.get(), context -> new EntityRenderer<SiegeSeatEntity>(context) {
            @Override public ResourceLocation m_5478_(SiegeSeatEntity seat) {
                return asset("siege_ballista", "siege_ballista.png");
            }
        });
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // The screen binding goes through enqueueWork instead of running directly inside the setup
        // handler.
        event.enqueueWork(() -> MenuScreens.m_96206_(SiegeContent.MENU.get(), SiegeScreen::new));
    }

    @Override public boolean m_5932_(SiegeBlockEntity siege) { return true; }
    @Override public int m_142163_() { return 160; }

    @Override
    public void m_6922_(SiegeBlockEntity siege, float partial, PoseStack pose, MultiBufferSource buffers,
                        int light, int overlay) {
        SiegeAnimation.Frame frame = SiegeAnimation.frame(siege, partial);
        // Ticks since fireStarted, plus the partial tick. With no level the clock is pinned at
        // 999, and drawCached compares it with kind.releaseDelay().
        float clock = siege.m_58904_() == null ? 999F : siege.m_58904_().m_46467_() - siege.fireStarted + partial;
        pose.m_85836_();
        pose.m_85837_(0.5D, 0.0D, 0.5D);
        float live = siege.renderYaw(partial);
        // A trebuchet turns its whole model by the live yaw. Other kinds turn by block facing and
        // pass the aim yaw, taken relative to facing, into the model's bones.
        float block = siege.kind() == SiegeKind.TREBUCHET ? live :
                siege.m_58900_().m_61143_(SiegeBlock.FACING).m_122435_();
        pose.m_252781_(Axis.f_252436_.m_252977_(180F - block));
        double distance = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_().m_82557_(
                Vec3.m_82512_(siege.m_58899_()));
        // Non-trebuchet yaws are the start and end of this tick relative to facing. With facing
        // 90, renderYaw(0)=100 and renderYaw(1)=110, the model gets 10 and 20.
        Vec3 payload = drawCached(siege.kind(), siege.qi > 0L, frame,
                siege.kind() == SiegeKind.TREBUCHET ? 0F : siege.renderYaw(0F) - block,
                siege.kind() == SiegeKind.TREBUCHET ? 0F : siege.renderYaw(1F) - block,
                siege.pitch, clock, partial, distance, pose, buffers, light, overlay);
        pose.m_85849_();
        if (siege.m_58904_() != null) {
            // The payload point is in the rotated model space, so it is turned by the same 180 -
            // block angle before being offset from the block position. It stays null when the
            // model has no payload bone.
            Vec3 release = payload == null ? null : Vec3.m_82539_(siege.m_58899_()).m_82549_(
                    payload.m_82524_((float) Math.toRadians(180F - block)));
            SiegeEffects.machine(siege, frame, release);
        }
    }

    /**
     * Lazily filled per kind and never cleared. Each array holds inactive, active, and then the
     * emissive type or null.
     */
    private static final Map<SiegeKind, RenderType[]> MATERIALS = new EnumMap<>(SiegeKind.class);
    private static RenderType[] materials(SiegeKind kind) {
        return MATERIALS.computeIfAbsent(kind, item -> {
            // Non-spirit kinds load "<id>.png" for both slots. A spirit kind "x" loads
            // x_uncharged.png, x_charged.png and x_charged_emissive.png.
            String base = item.id + (item.spirit ? "_uncharged" : "") + ".png";
            ResourceLocation inactive = asset(item.id, base);
            ResourceLocation active = asset(item.id, item.id + (item.spirit ? "_charged" : "") + ".png");
            return new RenderType[]{
                    RenderType.m_110458_(inactive),
                    RenderType.m_110458_(active),
                    item.spirit ? RenderType.m_110488_(asset(item.id, item.id + "_charged_emissive.png")) : null};
        });
    }

    private static Vec3 drawCached(SiegeKind kind, boolean charged, SiegeAnimation.Frame frame,
                                   float yaw1, float yaw2, float pitch, float clock, float partial,
                                   double distance, PoseStack pose, MultiBufferSource buffers,
                                   int light, int overlay) {
        SiegeRenderCache.Model model = SiegeRenderCache.model(kind.id);
        // The threshold is written squared. Beyond it the clip is reduced to a fixed state, and
        // ticks and alpha are zeroed so both poses sit on frame 0 with the same yaw.
        boolean distant = distance > 48.0D * 48.0D;
        String clip = distant ? (kind.spirit ? (charged ? "charged" : "idle")
                : frame.clip().equals("ready") ? "ready" : "empty") : frame.clip();
        // Near the camera the frame time is split: ticks() = 12.4 samples poses 12 and 13 and
        // blends them with alpha 0.4.
        float ticks = distant ? 0F : (float) Math.floor(frame.ticks());
        float alpha = distant ? 0F : frame.ticks() - ticks;
        SiegeRenderCache.Pose first = model.pose(clip, ticks, yaw1, pitch);
        SiegeRenderCache.Pose second = model.pose(clip, ticks + 1F, distant ? yaw1 : yaw2, pitch);
        // For stationary clips the two poses differ only by yaw1 and yaw2. Blending by the partial
        // tick then sweeps the aim smoothly across the tick.
        if (model.stationary(clip)) alpha = partial;
        // fire becomes true only during the "fire" clip, once the clock has reached the kind's
        // release delay.
        boolean fire = frame.clip().equals("fire") && clock >= kind.releaseDelay();
        RenderType[] materials = materials(kind);
        model.draw(first, second, alpha, fire, pose,
                buffers.m_6299_(materials[charged ? 1 : 0]), light, overlay);
        // Charged spirit kinds within 96 blocks (squared) draw the same geometry a second time
        // with the emissive material and constant light 15728880. Only this branch reads
        // materials[2], so its null entry for non-spirit kinds is never used.
        if (kind.spirit && charged && distance <= 96.0D * 96.0D) {
            model.draw(first, second, alpha, fire, pose,
                    buffers.m_6299_(materials[2]), 15728880, overlay);
        }
        // The payload position is the translation column (m30, m31, m32) of the payload bone,
        // blended between the two poses with the same alpha as the draw.
        if (model.payloadBone < 0) return null;
        Matrix4f a = first.bones[model.payloadBone];
        Matrix4f b = second.bones[model.payloadBone];
        return new Vec3(SiegeRenderCache.mix(a.m30(), b.m30(), alpha),
                SiegeRenderCache.mix(a.m31(), b.m31(), alpha),
                SiegeRenderCache.mix(a.m32(), b.m32(), alpha));
    }

    /**
     * A static draw with one yaw, partial 0 and distance 0, so it never takes the distant branch.
     * The payload position is discarded.
     */
    private static void draw(SiegeKind kind, boolean charged, SiegeAnimation.Frame frame,
                             float yaw, float pitch, float clock, PoseStack pose,
                             MultiBufferSource buffers, int light, int overlay) {
        drawCached(kind, charged, frame, yaw, yaw, pitch, clock, 0F, 0D, pose, buffers, light, overlay);
    }

    public static BlockEntityWithoutLevelRenderer itemRenderer() {
        return ItemHolder.VALUE;
    }

    /**
     * VALUE is built when itemRenderer() first touches this holder, not when SiegeRenderer loads,
     * because it reads the Minecraft instance.
     */
    private static class ItemHolder {
        static final BlockEntityWithoutLevelRenderer VALUE = new BlockEntityWithoutLevelRenderer(
                Minecraft.m_91087_().m_167982_(), Minecraft.m_91087_().m_167973_()) {
            @Override public void m_108829_(ItemStack stack, ItemDisplayContext context,
                                            PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
                // Stacks that are not a SiegeBlockItem placing a SiegeBlock are left undrawn.
                if (!(stack.m_41720_() instanceof SiegeBlockItem item)
                        || !(item.m_40614_() instanceof SiegeBlock block)) return;
                pose.m_85836_();
                pose.m_85837_(0.5D, 0.05D, 0.5D);
                // The trebuchet model is scaled far smaller (0.07 against 0.38) to fit the item
                // slot. Every kind is turned 145 degrees for a three-quarter view.
                float scale = block.kind == SiegeKind.TREBUCHET ? 0.07F : 0.38F;
                pose.m_85841_(scale, scale, scale);
                pose.m_252781_(Axis.f_252436_.m_252977_(145F));
                // Spirit kinds appear charged in the "charged" clip, other kinds in "ready". Since
                // neither clip is "fire", the -100 clock never sets the release flag.
                SiegeRenderer.draw(block.kind, block.kind.spirit,
                        new SiegeAnimation.Frame(block.kind.spirit ? "charged" : "ready", 0F),
                        0F, -8F, -100F, pose, buffers, light, overlay);
                pose.m_85849_();
            }
        };
    }

    /**
     * Draws an octahedron as eight quads, each a triangle with its last vertex repeated, sampling
     * the single texel at UV 0.5,0.5. Colour comes from the RGB bytes of hex: 0x74E8FF gives about
     * 0.455, 0.91, 1.0.
     */
    private static void orb(PoseStack pose, MultiBufferSource buffers, float size, int hex, float alpha) {
        VertexConsumer consumer = buffers.m_6299_(RenderType.m_110488_(
                asset("fire_trebuchet", "particles/irregular_cloud_0.png")));
        Matrix4f matrix = pose.m_85850_().m_252922_();
        Matrix3f normals = pose.m_85850_().m_252943_();
        // Index 0 is the top, 1 to 4 run around the equator, and 5 is the bottom.
        float[][] vertices = {{0,size,0},{size,0,0},{0,0,size},{-size,0,0},{0,0,-size},{0,-size,0}};
        for (int i = 0; i < 4; i++) {
            for (int polarity : new int[]{0, 5}) {
                // Each equator edge a-b makes one triangle with the top and one with the bottom.
                // Their vertex order is reversed so both faces point outward.
                int a=1+i, b=1+((i+1)%4), order[] = polarity == 0 ? new int[]{polarity,b,a,a} : new int[]{polarity,a,b,b};
                for (int index : order) {
                    float[] vertex = vertices[index];
                    consumer.m_252986_(matrix, vertex[0], vertex[1], vertex[2])
                            .m_85950_(((hex >> 16) & 255) / 255F, ((hex >> 8) & 255) / 255F,
                                    (hex & 255) / 255F, alpha)
                            .m_7421_(0.5F, 0.5F).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880)
                            .m_252939_(normals, 0F, 1F, 0F).m_5752_();
                }
            }
        }
    }

    public static final class Shot extends EntityRenderer<SiegeShotEntity> {
        public Shot(EntityRendererProvider.Context context) { super(context); }

        @Override public ResourceLocation m_5478_(SiegeShotEntity shot) {
            return asset(shot.kind().id, shot.kind().id + ".png");
        }

        @Override public void m_7392_(SiegeShotEntity shot, float yaw, float partial,
                                      PoseStack pose, MultiBufferSource buffers, int light) {
            pose.m_85836_();
            Vec3 motion = shot.m_20184_();
            // Heading comes from horizontal velocity, so motion (0,0,1) gives 0 and (1,0,0) gives
            // -90. nod is the negated atan2 of vertical speed against motion.m_165924_().
            float facing = (float) (Math.atan2(-motion.f_82479_, motion.f_82481_) * 180D / Math.PI);
            float nod = (float) (-Math.atan2(motion.f_82480_, motion.m_165924_()) * 180D / Math.PI);
            // Yaw is applied before pitch, so the pitch tilts the shot about its own side axis
            // once it is already facing along its path.
            pose.m_252781_(Axis.f_252436_.m_252977_(180F - facing));
            pose.m_252781_(Axis.f_252529_.m_252977_(-nod));
            if (shot.kind() != SiegeKind.SPIRIT_CANNON) {
                // Non-cannon shots draw frame 0 of the "idle" clip of "<id>_shot" with no
                // blending. Spirit and trebuchet shots ignore world light.
                SiegeRenderCache.Model model = SiegeRenderCache.model(shot.kind().id + "_shot");
                SiegeRenderCache.Pose fixed = model.pose("idle", 0F, 0F, 0F);
                model.draw(fixed, fixed, 0F, false, pose,
                        buffers.m_6299_(RenderType.m_110458_(m_5478_(shot))),
                        shot.kind().spirit || shot.kind() == SiegeKind.TREBUCHET ? 15728880 : light,
                        OverlayTexture.f_118083_);
            }
            if (shot.kind() == SiegeKind.SPIRIT_CANNON) {
                // The cannon orb tumbles by an angle that grows 0.17 and 0.11 per tick on two
                // axes. A large translucent orb is drawn first, then a small opaque core.
                pose.m_252781_(Axis.f_252436_.m_252961_((shot.f_19797_ + partial) * 0.17F));
                pose.m_252781_(Axis.f_252529_.m_252961_((shot.f_19797_ + partial) * 0.11F));
                orb(pose, buffers, 0.19F, 0x74E8FF, 0.65F);
                orb(pose, buffers, 0.085F, 0xD9FFFF, 1.0F);
            }
            pose.m_85849_();
        }
    }
}
