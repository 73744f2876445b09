/*
 * Plays the howl, halo and quake cast effects that the server announces. `accept` records up to 16
 * casts, each with its caster id, origin, direction, start tick and a size scale (1.0 when
 * `BeastCastGeometry.inBeastForm` holds for the caster, otherwise 0.69). `onRenderLevelStage` runs
 * at AFTER_TRANSLUCENT_BLOCKS, prunes casts older than their clip, orients each by its direction,
 * and calls the renderer matching its program. The static `ACTIVE` list and `world` are reset
 * whenever the client level object changes. `clear` and `activeCount` expose that state to other
 * callers.
 */
package com.teldavo.cultivation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.teldavo.cultivation.client.model.QingxiaoYulinHowlEffectModel;
import com.teldavo.cultivation.client.model.QingxiaoYulinQuakeEffectModel;
import com.teldavo.cultivation.client.renderer.QingxiaoYulinArtEffectRenderer;
import com.teldavo.cultivation.entity.beastvfx.BeastCastGeometry;
import com.teldavo.cultivation.entity.beastvfx.BeastSpellVfx;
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
public final class QingxiaoYulinArtClientEffects {
    public static final float BEAST_PROFILE_SCALE = 1.0F;
    public static final float PLAYER_PROFILE_SCALE = 0.69F;
    /**
     * When full, the oldest cast is evicted.
     */
    public static final int MAX_ACTIVE = 16;
    /**
     * Squared before comparison, giving a limit of 9216.
     */
    public static final double MAX_RENDER_DISTANCE = 96.0D;

    private record Active(
            int casterId,
            BeastSpellVfx.Program program,
            Vec3 origin,
            Vec3 direction,
            float profileScale,
            long startGameTime) {
    }

    private static final List<Active> ACTIVE = new ArrayList<>();
    /**
     * Level that the `ACTIVE` entries belong to, compared by identity.
     */
    private static ClientLevel world;

    private QingxiaoYulinArtClientEffects() {
    }

    /**
     * Only these three programs are accepted; `accept` drops any other.
     */
    public static boolean handles(BeastSpellVfx.Program program) {
        return program == BeastSpellVfx.Program.QINGXIAO_HOWL_CAST
                || program == BeastSpellVfx.Program.YULIN_HALO_CAST
                || program == BeastSpellVfx.Program.TAYUN_QUAKE_CAST;
    }

    public static void accept(BeastSpellVfxPacket packet) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (world != level) {
            ACTIVE.clear();
            world = level;
        }
        if (level == null || packet == null) {
            return;
        }
        BeastSpellVfx.Program program = packet.resolveProgram();
        if (program == null || !handles(program)) {
            return;
        }

        // If the caster id no longer resolves, or it is not a `LivingEntity`, the player scale is
        // used.
        Entity caster = level.m_6815_(packet.casterId());
        float scale = caster instanceof LivingEntity living && BeastCastGeometry.inBeastForm(living)
                ? BEAST_PROFILE_SCALE
                : PLAYER_PROFILE_SCALE;
        if (ACTIVE.size() >= MAX_ACTIVE) {
            ACTIVE.remove(0);
        }
        ACTIVE.add(new Active(
                packet.casterId(),
                program,
                packet.origin(),
                packet.direction(),
                scale,
                level.m_46467_()));
    }

    /**
     * Clip length in seconds: howl and quake come from their models, halo is fixed at 7.35 s, and
     * any other program gets 0.
     */
    public static float clipSeconds(BeastSpellVfx.Program program) {
        if (program == BeastSpellVfx.Program.QINGXIAO_HOWL_CAST) {
            return QingxiaoYulinHowlEffectModel.CLIP_SECONDS;
        }
        if (program == BeastSpellVfx.Program.YULIN_HALO_CAST) {
            return 7.35F;
        }
        return program == BeastSpellVfx.Program.TAYUN_QUAKE_CAST
                ? QingxiaoYulinQuakeEffectModel.CLIP_SECONDS
                : 0.0F;
    }

    /**
     * Halo follows its caster's interpolated position, falling back to the stored origin once the
     * caster is gone; the other programs stay where they were cast.
     */
    private static Vec3 originOf(Active active, ClientLevel level, float partial) {
        if (active.program() != BeastSpellVfx.Program.YULIN_HALO_CAST) {
            return active.origin();
        }
        Entity caster = level.m_6815_(active.casterId());
        return caster == null ? active.origin() : caster.m_20318_(partial);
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
        // On a level change, the list is emptied and nothing is drawn this frame.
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
        Vec3 cameraPosition = camera.m_90583_();
        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
        PoseStack pose = event.getPoseStack();
        double distanceLimit = MAX_RENDER_DISTANCE * MAX_RENDER_DISTANCE;
        // Keeps a cast for ceil(clip × 20) + 1 ticks; a 7.35 s halo gives 147 + 1 = 148 ticks.
        ACTIVE.removeIf(entry -> now - entry.startGameTime()
                > (long) Math.ceil(clipSeconds(entry.program()) * 20.0F) + 1L);
        // Loops over an immutable copy of `ACTIVE`.
        for (Active active : List.copyOf(ACTIVE)) {
            Entity caster = level.m_6815_(active.casterId());
            // For a caster that `TimeStasisClientEffects` reports as frozen, a partial tick of 0
            // stops the animation between ticks.
            boolean frozen = caster != null && TimeStasisClientEffects.isEntityVisuallyFrozen(caster);
            float partial = frozen ? 0.0F : event.getPartialTick();
            float seconds = (now - active.startGameTime() + partial) / 20.0F;
            float clip = clipSeconds(active.program());
            // The check is needed because pruning keeps one extra tick, so `seconds` can slightly
            // exceed the clip. Casts that start ahead of `now` are also skipped.
            if (seconds < 0.0F || seconds > clip) {
                continue;
            }
            Vec3 origin = originOf(active, level, partial);
            if (cameraPosition.m_82557_(origin) > distanceLimit) {
                continue;
            }
            // Lighting is sampled at the block containing the effect origin.
            BlockPos lightPos = BlockPos.m_274446_(origin);
            int light = LevelRenderer.m_109541_(level, lightPos);
            pose.m_85836_();
            pose.m_85837_(
                    origin.f_82479_ - cameraPosition.f_82479_,
                    origin.f_82480_ - cameraPosition.f_82480_,
                    origin.f_82481_ - cameraPosition.f_82481_);
            // The angle is converted from radians to degrees (57.2957… = 180/π).
            float yaw = (float) (Mth.m_14136_(active.direction().f_82479_, active.direction().f_82481_)
                    * 57.2957763671875);
            pose.m_252781_(Axis.f_252436_.m_252977_(yaw + 180.0F));
            if (active.program() == BeastSpellVfx.Program.QINGXIAO_HOWL_CAST) {
                // Only the howl tilts with the cast's vertical component. The negated y, limited
                // to -1..1 for asin, becomes the pitch, so y = 0.5 gives -30° and a 30° turn.
                float pitch = (float) Math.toDegrees(Math.asin(Mth.m_14008_(-active.direction().f_82480_, -1.0D, 1.0D)));
                pose.m_252781_(Axis.f_252529_.m_252977_(-pitch));
            }
            // A final half turn is applied to every program.
            pose.m_252781_(Axis.f_252529_.m_252977_(180.0F));

            // Anything that is neither howl nor halo falls to quake, which is correct only because
            // `handles` filtered the programs in `accept`.
            if (active.program() == BeastSpellVfx.Program.QINGXIAO_HOWL_CAST) {
                QingxiaoYulinArtEffectRenderer.renderHowl(
                            pose, buffers, seconds, active.profileScale(), light);
            } else if (active.program() == BeastSpellVfx.Program.YULIN_HALO_CAST) {
                QingxiaoYulinArtEffectRenderer.renderHalo(
                            pose, buffers, seconds, active.profileScale(), light);
            } else {
                QingxiaoYulinArtEffectRenderer.renderQuake(
                            pose, buffers, seconds, active.profileScale(), light);
            }
            pose.m_85849_();
        }
        // Flushes every queued effect once, after the loop.
        buffers.m_109911_();
    }
}
