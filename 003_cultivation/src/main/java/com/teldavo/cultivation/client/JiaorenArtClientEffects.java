/*
 * Plays client-side visuals for the two Jiaoren casts, the torrent and the moontide veil. accept
 * turns each incoming packet into an Active entry with its start game time, opening and duration.
 * onRenderLevelStage drops expired entries and draws the rest through the matching effect
 * renderer. Both methods share the ACTIVE list and the level it belongs to, and a level change
 * empties that list.
 */
package com.teldavo.cultivation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.teldavo.cultivation.client.model.CanglanTorrentEffectModel;
import com.teldavo.cultivation.client.model.MoontideVeilEffectModel;
import com.teldavo.cultivation.client.renderer.CanglanTorrentEffectRenderer;
import com.teldavo.cultivation.client.renderer.MoontideVeilEffectRenderer;
import com.teldavo.cultivation.entity.JiaorenDivineArts;
import com.teldavo.cultivation.entity.beastvfx.BeastCastGeometry;
import com.teldavo.cultivation.entity.beastvfx.BeastSpellVfx.Program;
import com.teldavo.cultivation.network.BeastSpellVfxPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class JiaorenArtClientEffects {
    /**
     * Casters in beast form use the full profile; all other casters use 0.69.
     */
    public static final float BEAST_PROFILE_SCALE = 1.0F;
    public static final float PLAYER_PROFILE_SCALE = 0.69F;
    public static final int MAX_ACTIVE = 16;
    public static final double MAX_RENDER_DISTANCE = 96.0;

    private JiaorenArtClientEffects() {
    }

    /**
     * Opening and duration are in seconds; startGameTime is the level's game time when the packet
     * arrived.
     */
    private record Active(int casterId, Program program, Vec3 origin, Vec3 direction,
                          float profileScale, long startGameTime, float opening, float duration) {
    }

    private static final List<Active> ACTIVE = new ArrayList<>();
    private static ClientLevel world;

    public static boolean handles(Program program) {
        return program == Program.CANGLAN_TORRENT_CAST || program == Program.MOONTIDE_VEIL_CAST;
    }

    public static void accept(BeastSpellVfxPacket packet) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // Entries from another level are discarded, even when the new level is null.
        if (world != level) {
            ACTIVE.clear();
            world = level;
        }
        if (level == null || packet == null) {
            return;
        }
        Program program = packet.resolveProgram();
        if (program == null || !handles(program)) {
            return;
        }
        Entity caster = level.m_6815_(packet.casterId());
        float profileScale = caster instanceof LivingEntity living
                && BeastCastGeometry.inBeastForm(living)
                ? BEAST_PROFILE_SCALE : PLAYER_PROFILE_SCALE;
        // At capacity the oldest entry is dropped to make room for the new one.
        if (ACTIVE.size() >= MAX_ACTIVE) {
            ACTIVE.remove(0);
        }
        // A caster that is missing or not living is treated as male.
        boolean male = !(caster instanceof LivingEntity livingCaster)
                || JiaorenDivineArts.casterIsMale(livingCaster);
        // Ticks are converted to seconds, so a release tick of 30 would give an opening of 1.5.
        float opening = JiaorenDivineArts.torrentReleaseTick(male) / 20.0F;
        // The veil lasts 8 seconds past its opening, while the torrent uses the full cast
        // duration.
        float duration = program == Program.MOONTIDE_VEIL_CAST
                ? opening + 8.0F
                : JiaorenDivineArts.castDurationTicks(male) / 20.0F;
        ACTIVE.add(new Active(packet.casterId(), program, packet.origin(), packet.direction(),
                profileScale, level.m_46467_(), opening, duration));
    }

    /**
     * Returns each model's clip length, and 0 for any other program.
     */
    public static float clipSeconds(Program program) {
        if (program == Program.CANGLAN_TORRENT_CAST) {
            return CanglanTorrentEffectModel.CLIP_SECONDS;
        }
        if (program == Program.MOONTIDE_VEIL_CAST) {
            return MoontideVeilEffectModel.CLIP_SECONDS;
        }
        return 0.0F;
    }

    public static void clear() {
        ACTIVE.clear();
        world = null;
    }

    public static int activeCount() {
        return ACTIVE.size();
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null) {
            return;
        }
        // On a level change the list is emptied and that frame draws nothing.
        if (world != level) {
            ACTIVE.clear();
            world = level;
            return;
        }
        if (ACTIVE.isEmpty()) {
            return;
        }
        long now = level.m_46467_();
        Camera camera = event.getCamera();
        Vec3 cameraPos = camera.m_90583_();
        MultiBufferSource.BufferSource buffer = minecraft.m_91269_().m_110104_();
        PoseStack poseStack = event.getPoseStack();

        // Entries are dropped one tick after their duration rounded up to whole ticks; for
        // example, 9.5 seconds gives 190 ticks, so removal comes once more than 191 ticks have
        // passed.
        ACTIVE.removeIf(active -> now - active.startGameTime()
                > (long) Math.ceil(active.duration() * 20.0F) + 1L);

        for (Active active : List.copyOf(ACTIVE)) {
            Entity caster = level.m_6815_(active.casterId());
            boolean frozen = caster != null
                    && TimeStasisClientEffects.isEntityVisuallyFrozen(caster);
            // A frozen caster holds its effect at the whole-tick time.
            float partialTick = frozen ? 0.0F : event.getPartialTick();
            float seconds = (now - active.startGameTime() + partialTick) / 20.0F;
            float clipSeconds = active.duration();
            // Entries whose time falls outside 0 to duration are skipped but kept in the list.
            if (seconds < 0.0F || seconds > clipSeconds) {
                continue;
            }
            if (cameraPos.m_82557_(active.origin()) > MAX_RENDER_DISTANCE * MAX_RENDER_DISTANCE) {
                continue;
            }

            BlockPos lightPos = BlockPos.m_274446_(active.origin());
            int light = LevelRenderer.m_109541_(level, lightPos);
            poseStack.m_85836_();
            poseStack.m_85837_(
                    active.origin().f_82479_ - cameraPos.f_82479_,
                    active.origin().f_82480_ - cameraPos.f_82480_,
                    active.origin().f_82481_ - cameraPos.f_82481_);
            // The yaw in degrees comes from the direction's x and z parts and is turned a further
            // 180 degrees.
            float yaw = (float) (Mth.m_14136_(active.direction().f_82479_, active.direction().f_82481_)
                    * (180.0F / (float) Math.PI));
            poseStack.m_252781_(Axis.f_252436_.m_252977_(yaw + 180.0F));
            if (active.program() == Program.CANGLAN_TORRENT_CAST) {
                // The vertical part is passed to m_14008_ with -1 and 1 before Math.asin, which
                // returns NaN for inputs outside that range; only the torrent is pitched.
                float pitch = (float) Math.toDegrees(Math.asin(
                        Mth.m_14008_(-active.direction().f_82480_, -1.0, 1.0)));
                poseStack.m_252781_(Axis.f_252529_.m_252977_(-pitch));
            }
            poseStack.m_252781_(Axis.f_252529_.m_252977_(180.0F));
            if (active.program() == Program.CANGLAN_TORRENT_CAST) {
                CanglanTorrentEffectRenderer.render(poseStack, buffer, seconds,
                        active.profileScale(), light, active.opening(), active.duration());
            } else {
                MoontideVeilEffectRenderer.render(poseStack, buffer, seconds,
                        active.profileScale(), light, active.opening(), active.duration());
            }
            poseStack.m_85849_();
        }
        // Called once, after every effect has been queued.
        buffer.m_109911_();
    }
}
