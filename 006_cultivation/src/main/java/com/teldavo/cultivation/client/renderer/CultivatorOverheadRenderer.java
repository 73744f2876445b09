/*
 * Draws a status panel above cultivator NPCs on the client. The screen render pre and post
 * handlers set and clear a shared static flag, so no panel is drawn while a screen renders. render
 * then checks visibility and the per-entity panel budget, transforms the pose to the entity's
 * overhead anchor, and builds a View with name, realm, identity, morality, qi, health and shield
 * status. That View goes to OverheadStatusPanel, and the pose is restored afterwards. Morality
 * text and colour come from the same path bucket, and a Mowu bloodline overrides both.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.teldavo.cultivation.client.LongBodyOverheadAnchor;
import com.teldavo.cultivation.client.PersonalSpiritShieldStatusClient;
import com.teldavo.cultivation.client.SoulVisibilityClient;
import com.teldavo.cultivation.compat.maid.MaidCultivatorView;
import com.teldavo.cultivation.cultivation.ImmortalForce;
import com.teldavo.cultivation.cultivation.MoralityHelper;
import com.teldavo.cultivation.cultivation.PublicCultivationProfile;
import com.teldavo.cultivation.cultivation.beast.MowuRules;
import com.teldavo.cultivation.entity.BeastCombatant;
import com.teldavo.cultivation.entity.npc.CultivatorLike;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class CultivatorOverheadRenderer {

    /**
     * True while a screen is being rendered; overhead panels are not drawn during that time.
     */
    private static boolean drawingScreen;

    @SubscribeEvent
    public static void screenPre(ScreenEvent.Render.Pre event) {
        // Cleared only in screenPost, so if a Post event never follows a Pre, the flag stays true
        // and every panel stays hidden.
        drawingScreen = true;
    }

    @SubscribeEvent
    public static void screenPost(ScreenEvent.Render.Post event) {
        drawingScreen = false;
    }

    private CultivatorOverheadRenderer() {
    }

    /**
     * Every condition must hold. A WanderingCultivatorEntity in soul state also needs the local
     * client to be able to see souls, and the last check compares against 64 * 64 = 4096.
     */
    static boolean visible(LivingEntity entity) {
        Minecraft minecraft = Minecraft.m_91087_();
        return !drawingScreen
                && minecraft.f_91074_ != null
                && minecraft.f_91073_ != null
                && !minecraft.f_91066_.f_92062_
                && !entity.m_20145_()
                && minecraft.f_91074_.m_20202_() != entity
                && minecraft.f_91073_.m_6815_(entity.m_19879_()) == entity
                && (!(entity instanceof WanderingCultivatorEntity npc)
                || (!npc.isNpcSoulState() || SoulVisibilityClient.localCanSeeSouls()))
                && minecraft.f_91074_.m_20280_(entity) <= 64.0D * 64.0D;
    }

    static Component realmStage(CultivatorLike npc) {
        return PublicCultivationProfile.realmStage(npc.realmDisplayName(), npc.stageDisplayName());
    }

    static Component morality(int value) {
        // The switch has no default, so it must list every path constant to compile.
        String path = switch (MoralityHelper.pathFor(value)) {
            case RIGHTEOUS -> "righteous";
            case NEUTRAL -> "neutral";
            case EVIL -> "evil";
        };
        // For example, a neutral value produces the key
        // hud.teldavo_cultivation.npc_overhead.morality.neutral.
        return Component.m_237115_("hud.teldavo_cultivation.npc_overhead.morality." + path);
    }

    static int moralityColor(int value) {
        return switch (MoralityHelper.pathFor(value)) {
            // ARGB values with full alpha 0xFF. Only the low six hex digits pick the hue.
            case RIGHTEOUS -> 0xFF7EBBFF;
            case EVIL -> 0xFFFF6262;
            case NEUTRAL -> 0xFFE8E8E8;
        };
    }

    public static void render(CultivatorLike npc, PoseStack pose, MultiBufferSource buffers) {
        LivingEntity entity = npc.asEntity();
        if (!visible(entity)) {
            return;
        }
        // The budget is consulted only for entities that already passed visible().
        if (!OverheadPanelBudget.allows(entity)) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        Component sect = npc.getSectIdentityComponent();
        // An empty sect text falls back to the beast identity key for a BeastCombatant, and
        // otherwise to the component from entity.m_6095_().m_20676_().
        if (sect.getString().isEmpty()) {
            sect = npc instanceof BeastCombatant
                    ? Component.m_237115_("hud.teldavo_cultivation.npc_overhead.identity.beast")
                    : entity.m_6095_().m_20676_();
        }
        pose.m_85836_();
        // The anchor is computed against the pose as it stands after the push and before any
        // translation.
        Vec3 anchor = LongBodyOverheadAnchor.relativePosition(entity, pose);
        pose.m_85837_(anchor.f_82479_, anchor.f_82480_, anchor.f_82481_);
        pose.m_252781_(minecraft.m_91290_().m_253208_());
        // The first two factors are negative and the third positive, all with magnitude 0.018, so
        // the panel's axes are flipped and shrunk uniformly.
        pose.m_85841_(-0.018F, -0.018F, 0.018F);
        OverheadStatusPanel.View view = new OverheadStatusPanel.View(
                Component.m_237110_("hud.teldavo_cultivation.npc_overhead.title",
                        npc.getCultivatorName(), realmStage(npc)),
                sect,
                MowuRules.family(npc.bloodline()) ? MoralityHelper.mowuLabel() : morality(npc.getMorality()),
                MowuRules.family(npc.bloodline()) ? 0xFF8D5BAD : moralityColor(npc.getMorality()),
                npc.currentQi(), npc.maxQi(), entity.m_21223_(), npc.effectiveMaxHealth(),
                PersonalSpiritShieldStatusClient.overheadStatus(entity.m_19879_()), 1.0F,
                ImmortalForce.holds(npc.getRealm()));
        // Only a MaidCultivatorView passes cultivation progress as current and max. Every other
        // NPC passes null.
        OverheadStatusPanel.render(view, pose, buffers, minecraft.f_91062_,
                npc instanceof MaidCultivatorView
                        ? new OverheadStatusPanel.CultivationProgress(npc.currentCultivation(), npc.maxCultivation())
                        : null);
        // Closes the pose bracket opened before the anchor translation, so the translate, rotate
        // and scale stay local to this panel.
        pose.m_85849_();
    }
}
