/*
 * Draws a floating status panel above cultivator NPCs in the world. The two screen render handlers
 * raise and lower a shared flag around each GUI screen draw, and visible() reads that flag along
 * with the client's level, player, HUD setting, the entity's invisibility, soul state and
 * distance. render() runs visible() first, builds the panel's title, identity, morality, qi,
 * health and shield values, and wraps the OverheadStatusPanel call in a push and pop of the pose
 * stack.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.teldavo.cultivation.client.PersonalSpiritShieldStatusClient;
import com.teldavo.cultivation.client.SoulVisibilityClient;
import com.teldavo.cultivation.cultivation.MoralityHelper;
import com.teldavo.cultivation.cultivation.PublicCultivationProfile;
import com.teldavo.cultivation.entity.BeastCombatant;
import com.teldavo.cultivation.entity.npc.CultivatorLike;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class CultivatorOverheadRenderer {

    /**
     * True only between a screen's Pre and Post render events, so panels are not drawn while a GUI
     * screen is being rendered.
     */
    private static boolean drawingScreen;

    @SubscribeEvent
    public static void screenPre(ScreenEvent.Render.Pre event) {
        drawingScreen = true;
    }

    @SubscribeEvent
    public static void screenPost(ScreenEvent.Render.Post event) {
        drawingScreen = false;
    }

    private CultivatorOverheadRenderer() {
    }

    /**
     * All conditions must hold: no screen drawing, a loaded player and level, the HUD not hidden,
     * the entity not invisible, and the entity still being the one the level holds under its id. A
     * wandering cultivator in soul state also needs the local client to see souls. Distance is
     * compared squared, so 64 * 64 = 4096 means within 64 blocks.
     */
    static boolean visible(LivingEntity entity) {
        Minecraft mc = Minecraft.m_91087_();
        return !drawingScreen
                && mc.f_91074_ != null
                && mc.f_91073_ != null
                && !mc.f_91066_.f_92062_
                && !entity.m_20145_()
                && mc.f_91073_.m_6815_(entity.m_19879_()) == entity
                && (!(entity instanceof WanderingCultivatorEntity npc)
                || (!npc.isNpcSoulState() || SoulVisibilityClient.localCanSeeSouls()))
                && mc.f_91074_.m_20280_(entity) <= 64.0D * 64.0D;
    }

    static Component realmStage(CultivatorLike npc) {
        return PublicCultivationProfile.realmStage(npc.realmDisplayName(), npc.stageDisplayName());
    }

    /**
     * The morality value's path picks the last segment of the translation key, for example a
     * righteous value gives the key ending in ".righteous".
     */
    static Component morality(int value) {
        return Component.m_237115_("hud.teldavo_cultivation.npc_overhead.morality."
                + switch (MoralityHelper.pathFor(value)) {
            case RIGHTEOUS -> "righteous";
            case EVIL -> "evil";
            case NEUTRAL -> "neutral";
        });
    }

    /**
     * Colors are ARGB with full alpha; righteous is light blue, evil red and neutral near white.
     */
    static int moralityColor(int value) {
        return switch (MoralityHelper.pathFor(value)) {
            case RIGHTEOUS -> 0xFF7EBBFF;
            case EVIL -> 0xFFFF6262;
            case NEUTRAL -> 0xFFE8E8E8;
        };
    }

    static void render(
            CultivatorLike npc,
            PoseStack pose,
            MultiBufferSource buffers
    ) {
        LivingEntity entity = npc.asEntity();
        if (!visible(entity)) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        Component identity = npc.getSectIdentityComponent();
        // An NPC with no sect identity falls back to a fixed beast label if it is a
        // BeastCombatant, otherwise to its entity type's name.
        if (identity.getString().isEmpty()) {
            identity = npc instanceof BeastCombatant
                    ? Component.m_237115_("hud.teldavo_cultivation.npc_overhead.identity.beast")
                    : entity.m_6095_().m_20676_();
        }
        // The panel sits 0.72 above the entity's height and is turned to face the camera. The
        // negative X and Y scale flips the text so it reads upright; every pose change here is
        // undone by the single pop after the panel draws.
        pose.m_85836_();
        pose.m_85837_(0.0D, entity.m_20206_() + 0.72D, 0.0D);
        pose.m_252781_(mc.m_91290_().m_253208_());
        pose.m_85841_(-0.018F, -0.018F, 0.018F);
        OverheadStatusPanel.render(new OverheadStatusPanel.View(
                Component.m_237110_(
                        "hud.teldavo_cultivation.npc_overhead.title",
                        npc.getCultivatorName(), realmStage(npc)
                ),
                identity, morality(npc.getMorality()), moralityColor(npc.getMorality()),
                npc.currentQi(), npc.maxQi(), entity.m_21223_(), npc.effectiveMaxHealth(),
                        PersonalSpiritShieldStatusClient.overheadStatus(entity.m_19879_()),
                1.0F
        ), pose, buffers, mc.f_91062_);
        pose.m_85849_();
    }
}
