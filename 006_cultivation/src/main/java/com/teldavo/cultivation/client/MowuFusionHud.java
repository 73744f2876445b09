/*
 * Shows MOWU_FUSION feedback on the client. A progress bar is driven by MowuFusionProgressPacket.
 * While the spell is selected, it also shows a lock mark on the aimed living entity and a line
 * describing MowuFusion's outcome. The bar's state lives in ready and world; update sets it and a
 * level unload clears it. Whenever the bar is running, render shows it instead of the message.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.beast.MowuArts;
import com.teldavo.cultivation.cultivation.beast.MowuFusion;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.custom.UnifiedSpellLoadout;
import com.teldavo.cultivation.network.MowuFusionProgressPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class MowuFusionHud {
    /**
     * ready is the game time the fusion finishes, with zero meaning none. world is the level that
     * time belongs to.
     */
    private static long ready; private static ClientLevel world;
    private static boolean selected(Minecraft mc) { return mc.f_91074_ != null && mc.f_91073_ != null && mc.f_91080_ == null && !mc.f_91066_.f_92062_ && CultivationCapability.get(mc.f_91074_).map(d -> UnifiedSpellLoadout.selected(d).ordinary() == Spell.MOWU_FUSION).orElse(false); }
    /**
     * Packets for another dimension are ignored. A ready of 0 clears the level, which stops the
     * bar.
     */
    public static void update(MowuFusionProgressPacket p) { ClientLevel level = Minecraft.m_91087_().f_91073_; if (level != null && level.m_46472_().m_135782_().equals(p.dimension())) { world = p.ready() == 0 ? null : level; ready = p.ready(); } }
    /**
     * Clears the bar when its level unloads, so a stale time cannot carry over.
     */
    @SubscribeEvent public static void unload(LevelEvent.Unload event) { if (event.getLevel() == world) { world = null; ready = 0; } }
    /**
     * Casts a ray 12 blocks from the eye along the look vector into the target's box, shifted to
     * its interpolated position. If the ray misses, the box centre is marked. The three colours
     * give a purple lock.
     */
    @SubscribeEvent public static void marker(RenderLevelStageEvent event) { if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return; Minecraft mc = Minecraft.m_91087_(); if (!selected(mc) || !(MowuArts.aim(mc.f_91074_, true) instanceof LivingEntity e)) return; Vec3 eye = mc.f_91074_.m_20299_(event.getPartialTick()), end = eye.m_82549_(mc.f_91074_.m_20252_(event.getPartialTick()).m_82490_(12)); AABB box = e.m_20191_().m_82383_(e.m_20318_(event.getPartialTick()).m_82546_(e.m_20182_())); Vec3 hit = box.m_82371_(eye, end).orElseGet(box::m_82399_); ClientSealLockTargetHandler.renderLock(event, new ClientSealLockTargetHandler.Lock(hit, true), 0x321640, 0xcaa4ed, 0x8949b3); }
    /**
     * The bar sits 22 px above the larger of 59 and the taller HUD side, so a 240-px screen with
     * side height 49 gives y 159. It fills over the last 40 ticks: 10 ticks left gives 0.75, and
     * 40 or more gives 0. It shows whether or not the spell is selected, with a half width of at
     * most 70.
     */
    @SubscribeEvent public static void render(RenderGuiEvent.Post event) { Minecraft mc = Minecraft.m_91087_(); if (mc.f_91073_ == null || mc.f_91074_ == null || mc.f_91080_ != null || mc.f_91066_.f_92062_) return; GuiGraphics g = event.getGuiGraphics(); int cx = g.m_280182_()/2, base = mc.f_91065_ instanceof ForgeGui forge ? Math.max(forge.leftHeight, forge.rightHeight) : 49, by = g.m_280206_() - Math.max(59, base) - 22; if (world == mc.f_91073_ && ready > 0 && mc.f_91073_.m_46467_() <= ready) { float f = Mth.m_14036_(1f - (ready - mc.f_91073_.m_46467_() - event.getPartialTick()) / 40f, 0, 1); int half = Math.min(70, cx - 4); g.m_280509_(cx-half, by, cx+half, by+7, 0xff261330); g.m_280509_(cx-half+1, by+1, cx+half-1, by+6, 0xff4c3158); g.m_280509_(cx-half+2, by+2, cx-half+2+(int)((2*half-4)*f), by+5, 0xffb379cd); g.m_280653_(mc.f_91062_, Component.m_237115_("spell.teldavo_cultivation.mowu_fusion"), cx, by-11, 0xffe7c6ef); return; }
        // The outcome line needs the spell selected and a living entity aimed at.
        if (!selected(mc) || !(MowuArts.aim(mc.f_91074_, true) instanceof LivingEntity e)) return;
        // The line shows the target's name for EVOLVE, MowuFusion.stipend for ABSORB, or a fixed
        // notice for BLOCKED.
        MutableComponent message = switch (MowuFusion.outcome(mc.f_91074_, e)) { case EVOLVE -> Component.m_237110_("mowu.teldavo_cultivation.fusion_evolve", e.m_7755_()); case ABSORB -> Component.m_237110_("mowu.teldavo_cultivation.fusion_absorb", MowuFusion.stipend(e)); case BLOCKED -> Component.m_237115_("mowu.teldavo_cultivation.fusion_blocked"); };
        // Shrinks the line to fit the screen width minus 24: a 400-px message on a 320-px screen
        // draws at scale 0.74.
        float s = Math.min(1f, (g.m_280182_()-24f) / Math.max(1, mc.f_91062_.m_92852_(message))); g.m_280168_().m_85836_(); g.m_280168_().m_252880_(cx, by, 0); g.m_280168_().m_85841_(s, s, 1); g.m_280653_(mc.f_91062_, message, 0, 0, 0xffe7c6ef); g.m_280168_().m_85849_(); }
}
