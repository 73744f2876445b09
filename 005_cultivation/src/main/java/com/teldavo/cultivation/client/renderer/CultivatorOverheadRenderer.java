/*
 * Draws a floating status panel above cultivator-like entities on the client. render first checks
 * visible, then picks an identity line, moves the pose above the entity's head so it faces the
 * camera, and hands title, morality, qi, health, shield status and optional cultivation progress
 * to OverheadStatusPanel. The two screen render handlers flip a shared flag, so no panel is drawn
 * while a GUI screen is being rendered.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.teldavo.cultivation.client.PersonalSpiritShieldStatusClient;
import com.teldavo.cultivation.client.SoulVisibilityClient;
import com.teldavo.cultivation.compat.maid.MaidCultivatorView;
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
     * True between a screen's pre- and post-render events; visible reads it so panels are
     * suppressed for that whole span.
     */
    private static boolean drawingScreen;
    @SubscribeEvent public static void screenPre(ScreenEvent.Render.Pre event) { drawingScreen = true; }
    @SubscribeEvent public static void screenPost(ScreenEvent.Render.Post event) { drawingScreen = false; }
    private CultivatorOverheadRenderer() {}

    /**
     * Visible only when all of these hold: no screen is drawing, a player and a level exist, the
     * HUD is not hidden, and the entity is not invisible. The level must still map the entity's id
     * to this very instance. A wandering cultivator in soul state shows only to a viewer who can
     * see souls. The squared distance must be at most 64 * 64 = 4096, which is 64 blocks.
     */
    static boolean visible(LivingEntity living) {
        Minecraft minecraft = Minecraft.m_91087_();
        return !drawingScreen && minecraft.f_91074_ != null && minecraft.f_91073_ != null && !minecraft.f_91066_.f_92062_
                && !living.m_20145_() && minecraft.f_91073_.m_6815_(living.m_19879_()) == living
                && (!(living instanceof WanderingCultivatorEntity spawned)
                || (!spawned.isNpcSoulState() || SoulVisibilityClient.localCanSeeSouls())) && minecraft.f_91074_.m_20280_(living) <= 64 * 64;
    }

    static Component realmStage(CultivatorLike cultivator) {
        return PublicCultivationProfile.realmStage(cultivator.realmDisplayName(), cultivator.stageDisplayName());
    }
    /**
     * Maps the value's morality path to the translation key suffix; the switch covers RIGHTEOUS,
     * NEUTRAL and EVIL.
     */
    static Component morality(int value) {
        return Component.m_237115_("hud.teldavo_cultivation.npc_overhead.morality." + switch (MoralityHelper.pathFor(value)) {
            case RIGHTEOUS -> "righteous"; case NEUTRAL -> "neutral"; case EVIL -> "evil";});
    }
    /**
     * Opaque ARGB colours per path: light blue for righteous, near-white grey for neutral, red for
     * evil.
     */
    static int moralityColor(int value) {
        return switch (MoralityHelper.pathFor(value)) {
            case RIGHTEOUS -> 0xFF7EBBFF; case NEUTRAL -> 0xFFE8E8E8; case EVIL -> 0xFFFF6262;
        };
    }

    static void render(CultivatorLike cultivator, PoseStack pose, MultiBufferSource buffers) {
        LivingEntity living = cultivator.asEntity();
        if (!visible(living)) return;
        Minecraft minecraft = Minecraft.m_91087_();
        // An empty sect identity falls back to a beast label for a BeastCombatant and otherwise to
        // the entity type's name.
        Component identity = cultivator.getSectIdentityComponent();
        if (identity.getString().isEmpty()) identity = cultivator instanceof BeastCombatant
                ? Component.m_237115_("hud.teldavo_cultivation.npc_overhead.identity.beast")
                : living.m_6095_().m_20676_();
        pose.m_85836_();
        // Order matters here. The pose is raised 0.72 above the hitbox top, then turned to the
        // camera's orientation so the panel faces the viewer, and only then scaled. The negative X
        // and Y factors flip it into text orientation at 0.018 units per pixel.
        pose.m_85837_(0, living.m_20206_() + 0.72D, 0);
        pose.m_252781_(minecraft.m_91290_().m_253208_());
        pose.m_85841_(-0.018F, -0.018F, 0.018F);
        // Health is shown against effectiveMaxHealth. The cultivation progress bar is passed only
        // for MaidCultivatorView; every other cultivator gets null.
        OverheadStatusPanel.render(new OverheadStatusPanel.View(Component.m_237110_("hud.teldavo_cultivation.npc_overhead.title", cultivator.getCultivatorName(), realmStage(cultivator)),
                identity, morality(cultivator.getMorality()), moralityColor(cultivator.getMorality()),
                cultivator.currentQi(), cultivator.maxQi(), living.m_21223_(), cultivator.effectiveMaxHealth(),
                PersonalSpiritShieldStatusClient.overheadStatus(living.m_19879_()), 1F), pose, buffers, minecraft.f_91062_,
                cultivator instanceof MaidCultivatorView
                        ? new OverheadStatusPanel.CultivationProgress(cultivator.currentCultivation(), cultivator.maxCultivation())
                        : null);
        // Pops the level pushed above, so this transform does not leak into later entity
        // rendering.
        pose.m_85849_();
    }
}
