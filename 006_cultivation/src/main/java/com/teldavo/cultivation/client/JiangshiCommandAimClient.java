/*
 * Each frame after translucent blocks, while the player holds a Daoist bell in mode 1 or 2 with no
 * screen open and the HUD shown, it finds the current command aim and marks it. Mode 1 hands the
 * point to the seal-lock marker, and mode 2 draws two nested shield outlines turned toward the
 * camera.
 */
package com.teldavo.cultivation.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.teldavo.cultivation.cultivation.beast.MowuOrders;
import com.teldavo.cultivation.item.DaoistBellItem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/** Renders the Daoist bell's aim marks: a lock mark in mode 1 and a camera-facing shield outline in mode 2. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class JiangshiCommandAimClient {
/**
 * Eleven (x, y) points in blocks around the aim point, traced in order; the top edge is at y 0.54
 * and the tip at y −0.60.
 */
private static final float[][] SHIELD = {
{-.36f,.54f},{.36f,.54f},{.46f,.44f},{.46f,.08f},{.40f,-.18f},{.25f,-.42f},
{0,-.60f},{-.25f,-.42f},{-.40f,-.18f},{-.46f,.08f},{-.46f,.44f}};

@SubscribeEvent public static void render(RenderLevelStageEvent event) {
	if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
	Minecraft mc = Minecraft.m_91087_();
	if (mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91080_ != null || mc.f_91066_.f_92062_) return;
	if (!DaoistBellItem.holding(mc.f_91074_)) return;
	// Takes the main-hand stack if it is the bell, otherwise the offhand one.
	ItemStack bell = mc.f_91074_.m_21205_().m_41720_() instanceof DaoistBellItem ? mc.f_91074_.m_21205_() : mc.f_91074_.m_21206_();
	// A bell without a tag counts as mode 0 and draws nothing.
	int mode = bell.m_41782_() ? bell.m_41783_().m_128451_("BellMode173") : 0;
	if (mode != 1 && mode != 2) return;
	MowuOrders.Aim aim = MowuOrders.aim(mc.f_91074_); if (aim == null) return;
	// With a target, the mark sits at 0.6 of its height above its interpolated position, e.g. 1.08
	// for a 1.8-tall entity; otherwise it sits 0.5 above the aimed point.
	Vec3 point = aim.target() == null ? aim.point().m_82520_(0,.5,0)
			: aim.target().m_20318_(event.getPartialTick()).m_82520_(0, aim.target().m_20206_() * .6, 0);
	if (mode == 1) { ClientSealLockTargetHandler.renderLock(event,
			new ClientSealLockTargetHandler.Lock(point, aim.target() != null)); return; }
	PoseStack pose = event.getPoseStack(); pose.m_85836_();
	Vec3 camera = event.getCamera().m_90583_();
	// Offsets by point minus camera because the pose stack is camera-relative.
	pose.m_85837_(point.f_82479_ - camera.f_82479_, point.f_82480_ - camera.f_82480_, point.f_82481_ - camera.f_82481_);
	// Applying the camera rotation makes the flat shield face the viewer.
	pose.m_252781_(event.getCamera().m_253121_());
	Matrix4f matrix = pose.m_85850_().m_252922_();
	RenderSystem.enableBlend(); RenderSystem.defaultBlendFunc(); RenderSystem.disableCull();
	// Depth test and depth writes are off so the mark shows through terrain and does not hide
	// later geometry.
	RenderSystem.disableDepthTest(); RenderSystem.depthMask(false); RenderSystem.setShader(GameRenderer::m_172811_);
	Tesselator tess = Tesselator.m_85913_(); BufferBuilder buffer = tess.m_85915_();
	buffer.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
	// The outer ring runs from 1.0 to 0.88 at alpha 185; the inner one from 0.72 to 0.68 at alpha
	// 135.
	shieldOutline(buffer, matrix, 1f, .88f, 185);
	shieldOutline(buffer, matrix, .72f, .68f, 135);
	tess.m_85914_(); RenderSystem.depthMask(true); RenderSystem.enableDepthTest();
	RenderSystem.enableCull(); RenderSystem.disableBlend(); pose.m_85849_();
}
private static void shieldOutline(BufferBuilder b, Matrix4f m, float outer, float inner, int alpha) {
	int color=0x49B6F5;
	// Each edge to the next point, wrapping to the first, becomes two triangles between outer- and
	// inner-scaled copies; at the tip the outer ring is 0.60 × (1 − 0.88) = 0.072 blocks thick.
	for (int i = 0; i < SHIELD.length; i++) { float[] a = SHIELD[i], c = SHIELD[(i + 1) % SHIELD.length];
		vertex(b, m, a[0] * outer, a[1] * outer, color, alpha);
		vertex(b, m, c[0] * outer, c[1] * outer, color, alpha);
		vertex(b, m, c[0] * inner, c[1] * inner, color, alpha);
		vertex(b, m, a[0] * outer, a[1] * outer, color, alpha);
		vertex(b, m, c[0] * inner, c[1] * inner, color, alpha);
		vertex(b, m, a[0] * inner, a[1] * inner, color, alpha); }
}
private static void vertex(BufferBuilder b, Matrix4f m, float x, float y, int rgb, int alpha) {
	// Splits the packed RGB into channels, e.g. 0x49B6F5 gives 0x49, 0xB6 and 0xF5.
	b.m_252986_(m, x, y, 0).m_6122_(rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, alpha).m_5752_();
}
}
