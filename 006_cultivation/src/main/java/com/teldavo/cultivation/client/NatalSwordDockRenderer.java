/*
 * Draws natal swords in a single render stage. For each player that has a client sword state, it
 * draws either a floating ritual or the docked blades around them. It then draws sorties from
 * non-player owners, star markers over targets, and any queued glows. All glow geometry goes into
 * one NatalSwordGlow vertex consumer, using camera-relative positions and one matrix read per
 * frame; sword items go through the same buffer source. The per-player Dock object carries
 * smoothed positions, away flags and settle ticks from frame to frame. The glow batch is ended and
 * flushed only when something may have been written.
 */
package com.teldavo.cultivation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.client.renderer.NatalSwordEntityRenderer;
import com.teldavo.cultivation.client.renderer.NatalSwordGlow;
import com.teldavo.cultivation.client.renderer.NatalSwordGlowQueue;
import com.teldavo.cultivation.cultivation.beast.QingqiuBodySize;
import com.teldavo.cultivation.cultivation.sword.NatalSwordArtRules;
import com.teldavo.cultivation.cultivation.sword.NatalSwordChoreography;
import com.teldavo.cultivation.cultivation.sword.NatalSwordDockPose;
import com.teldavo.cultivation.cultivation.sword.NatalSwordOwnerPose;
import com.teldavo.cultivation.entity.NatalSwordEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * 本命剑渲染（{@code AFTER_TRANSLUCENT_BLOCKS} 阶段）。
 *
 * <p>画玩家身边环绕的本命剑、浮空仪式、非玩家主人的出击剑和目标头顶的星标光点，
 * 光效统一写入 {@link NatalSwordGlow} 的缓冲后合批提交。</p>
 *
 * <p>喂给 {@link NatalSwordGlow} 的顶点是<b>相对相机</b>的坐标，矩阵取姿态栈顶
 * {@code pose.last().pose()}。</p>
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class NatalSwordDockRenderer {
    /** 本命剑主剑的物品缩放 */
    private static final float ITEM_SCALE = 1.1F;

    /**
     * Only static event code lives here, so no instances are made.
     */
    private NatalSwordDockRenderer() {
    }

    /**
     * Returns at once for every stage except AFTER_TRANSLUCENT_BLOCKS. Otherwise it gathers the
     * camera position, partial tick and level tick count (now), then walks players, non-player
     * sorties, stars and the glow queue in that order.
     */
    @SubscribeEvent
    public static void onRenderStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) {
            return;
        }
        Camera camera = event.getCamera();
        Vec3 cam = camera.m_90583_();
        float pt = event.getPartialTick();
        long now = level.m_46467_();
        PoseStack pose = event.getPoseStack();
        // GLOW 顶点用相对相机坐标，矩阵取姿态栈顶
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        VertexConsumer glow = NatalSwordGlow.live(buffers);
        // The matrix is read once, before drawItem or drawRitual shift the pose for item drawing,
        // so every glow vertex this frame uses the same unshifted matrix.
        Matrix4f m = pose.m_85850_().m_252922_();

        // Set when a sword, sortie or queued glow was drawn; it decides whether the glow batch is
        // ended and flushed at the end.
        boolean any = false;
        for (Player player : level.m_6907_()) {
            ClientNatalSwordStates.State state = ClientNatalSwordStates.get(player.m_20148_());
            if (state == null) {
                continue;
            }
            ItemStack sword = state.sword();
            if (sword.m_41619_()) {
                continue;
            }
            any = true;
            NatalSwordClientState.Dock dock = NatalSwordClientState.dock(player.m_20148_());
            // Stamped on every frame the player has a sword, whichever of the two branches below
            // then draws it.
            dock.lastSeenTick = now;
            // The ritual branch takes the whole frame for this player, so docked blades and their
            // per-blade sorties are not drawn while it runs.
            if (state.ritual()) {
                drawRitual(mc, pose, buffers, glow, m, player, sword, cam, pt, now, state.tier());
            } else {
                drawDocked(mc, pose, buffers, glow, m, player, state, dock, sword, cam, pt, now);
            }
        }

        // 非玩家主人的出击剑：没有自带剑时用主人手持物品，再退到铁剑
        for (Map.Entry<Integer, List<NatalSwordClientState.Sortie>> e
                : new java.util.ArrayList<>(sortieEntries())) {
            // Each owner is looked up again by id. Entries whose id no longer resolves, or
            // resolves to a non-living entity or a player, are skipped; player sorties are drawn
            // per blade inside drawDocked.
            Entity owner = level.m_6815_(e.getKey());
            if (!(owner instanceof LivingEntity living) || owner instanceof Player) {
                continue;
            }
            ItemStack held = living.m_21205_();
            for (NatalSwordClientState.Sortie s : e.getValue()) {
                int t = s.tickAt(now);
                // Only sorties whose tickAt value lies in 0..32 inclusive are drawn; for example,
                // a value of 33 or -1 skips that sortie while keeping it listed.
                if (t < 0 || t > 32) {
                    continue;
                }
                // The blade source falls back in order: the sortie's own stack, then the owner's
                // held stack, then a fixed item.
                ItemStack sword = !s.sword().m_41619_() ? s.sword()
                        : !held.m_41619_() ? held : new ItemStack(Items.f_42383_);
                // Non-player owners always use tier 2 colours and a blade count of 1; drawSortie
                // raises the count to blade+1 when the index needs it.
                drawSortie(mc, pose, buffers, glow, m, living, s, sword, cam, pt, now, 2, 1);
                any = true;
            }
        }

        // 目标头顶的星标光点
        drawStars(mc, glow, m, cam, pt, now);
        // 排队的辉光一并画出
        if (NatalSwordGlowQueue.drain(glow, m)) {
            any = true;
        }
        // Stars alone also force the flush, even when drawStars skipped every target because none
        // was found or alive.
        if (any || !NatalSwordClientState.stars().isEmpty()) {
            // 结束辉光批次并提交缓冲
            buffers.m_109912_(NatalSwordGlow.GLOW);
            buffers.m_109911_();
        }
    }

    /**
     * Builds a fresh list of (entity id, sortie list) for every living non-player entity in the
     * level with at least one sortie; returns an empty list when there is no level.
     */
    private static java.util.List<Map.Entry<Integer, List<NatalSwordClientState.Sortie>>>
            sortieEntries() {
        Minecraft mc = Minecraft.m_91087_();
        java.util.List<Map.Entry<Integer, List<NatalSwordClientState.Sortie>>> out = new java.util.ArrayList<>();
        if (mc.f_91073_ == null) {
            return out;
        }
        for (Entity e : mc.f_91073_.m_104735_()) {
            if (e instanceof LivingEntity && !(e instanceof Player)) {
                java.util.List<NatalSwordClientState.Sortie> list = NatalSwordClientState.sorties(e.m_19879_());
                if (!list.isEmpty()) {
                    out.add(Map.entry(e.m_19879_(), list));
                }
            }
        }
        return out;
    }

    private static void drawDocked(Minecraft mc, PoseStack pose, MultiBufferSource buffers,
                                   VertexConsumer glow, Matrix4f m, Player player,
                                   ClientNatalSwordStates.State state, NatalSwordClientState.Dock dock,
                                   ItemStack sword, Vec3 cam, float pt, long now) {
        // Per blade index, this picks a target point, smooths the stored position toward it, and
        // then draws either that blade's sortie or the docked blade. Dock state is updated even
        // when drawing is suppressed, so blades do not jump when they reappear.
        int tier = state.tier();
        // When present, the owned sword entity decides the blade count in COMMAND mode and which
        // blades count as away.
        NatalSwordEntity activeSword = activeSwordOf(mc, player);
        // 指挥模式下剑数随剑实体，否则按阶层
        int blades = activeSword != null
                && activeSword.mode() == NatalSwordEntity.Mode.COMMAND
                ? activeSword.bladeCount()
                : NatalSwordArtRules.bladeCount(tier);
        // 主剑离身：阶段 2 或有剑实体在场
        boolean mainAway = state.phase() == 2 || activeSword != null;
        // 其余剑离身：分剑、剑笼，或指挥模式下剑翼在飞
        boolean shadowsAway = activeSword != null && switch (activeSword.mode()) {
            case SPLIT, CAGE -> true;
            case COMMAND -> activeSword.phase().commandWingsFlying();
            default -> false;
        };
        // 本人第一人称时不画身边的剑，免得挡住镜头
        boolean selfFirstPerson = player == mc.m_91288_()
                && mc.f_91066_.m_92176_().m_90612_();
        // 这些状态下身边的剑不画
        boolean hidden = player.m_20145_() || VoidEscapeClientEffects.isBodyHidden(player)
                || player.m_21224_() || player.m_5803_()
                || player.m_6067_() || player.m_21255_() || player.m_21209_();

        Vec3 ownerPos = player.m_20318_(pt);
        float yaw = Mth.m_14189_(pt, player.f_20884_, player.f_20883_);
        // Combat means the last combat tick is under 60 ticks old, or the f_20911_ flag is set.
        boolean combat = now - dock.lastCombatTick < 60 || player.f_20911_;
        if (player.f_20911_ || player.m_20142_()) {
            // While either condition holds, the stamp is pulled up to at least now-40, so combat
            // stays true until 20 ticks after the last such frame. For example, a stamp set at
            // tick 100 gives 60 at tick 100 and keeps combat true through tick 119.
            dock.lastCombatTick = Math.max(dock.lastCombatTick, now - 40);
        }
        float[] mainRgb = NatalSwordGlow.mainColor(tier);
        float[] haloRgb = NatalSwordGlow.haloColor(tier);
        double time = player.f_19797_ + pt;
        // 前倾：冲刺时取最大，否则随水平速度
        Vec3 velocity = player.m_20184_();
        // When not sprinting, the lean grows 40 degrees per unit of horizontal speed, capped at
        // the sprint value; for example, a speed of 0.1 gives 4 degrees if the cap is larger.
        double lean = player.m_20142_() ? NatalSwordDockPose.SPRINT_LEAN_DEG : Math.min(NatalSwordDockPose.SPRINT_LEAN_DEG, velocity.m_165924_() * 40.0);
        for (int i = 0; i < blades; i++) {
            NatalSwordClientState.Sortie sortie = NatalSwordClientState.sortieOf(player.m_19879_(), i, now);
            Vec3 desired = NatalSwordChoreography.dockPoint(ownerPos, yaw, i, blades, combat,
                    extraBack(player));
            NatalSwordDockPose.Breath breath = NatalSwordDockPose.breath(time, i);
            Vec3 right = NatalSwordChoreography.right(yaw);
            // The breathing offset shifts the point sideways along the owner's right vector and
            // vertically; it drops a further 0.3 when player.m_6047_() is true.
            desired = desired.m_82549_(right.m_82490_(breath.dx()))
                    .m_82520_(0.0, breath.dy() - (player.m_6047_() ? 0.3 : 0.0), 0.0);
            Vec3 rendered = dock.rendered[i];
            // The blade snaps straight to the target when it has no stored position or when that
            // measure against the target exceeds 64, for example after a teleport.
            if (rendered == null || rendered.m_82557_(desired) > 64.0) {
                rendered = desired;
            }
            // 按帧时间做指数平滑，剑位向目标点收拢
            double frameK = 1.0 - Math.pow(0.65, Math.max(0.05, mc.m_91297_()));
            rendered = NatalSwordDockPose.spring(rendered, desired, frameK);
            dock.rendered[i] = rendered;

            // Because && binds tighter, blade 0 depends on mainAway, the other blades on
            // shadowsAway, and any blade with an active sortie is away.
            boolean away = mainAway && i == 0 || shadowsAway && i > 0 || sortie != null;
            if (away) {
                if (!dock.wasAway[i]) {
                    dock.wasAway[i] = true;
                }
                // Sorties are drawn before the hidden and first-person check, so they stay visible
                // while the docked blades are suppressed.
                if (sortie != null) {
                    // 这柄剑正在出击，改画出击曲线
                    drawSortie(mc, pose, buffers, glow, m, player, sortie, sword, cam, pt, now, tier,
                            blades);
                }
                continue;
            }
            // On the first frame back, settleStart is recorded so the blade regrows from there.
            if (dock.wasAway[i]) {
                dock.wasAway[i] = false;
                dock.settleStart[i] = now;
            }
            // 归位后 6 tick 内逐渐长回原大小
            double settle = Math.min(1.0, (now - dock.settleStart[i] + pt) / 6.0F);
            if (hidden || selfFirstPerson) {
                continue;
            }

            double roll = breath.rollDeg() * (0.4 + 0.6 * settle);
            // The main blade is slightly larger (1.1) than the others (1.045), and all blades
            // start at 60% size right after settling begins.
            float scale = (i == 0 ? ITEM_SCALE : 1.045F)
                    * (float) (0.6 + 0.4 * settle);
            // Tilts straight up toward the facing direction by the lean angle, plus
            // COMBAT_PITCH_DEG in combat, then applies the breathing roll about the forward axis.
            Vec3 dir = new Vec3(0.0, 1.0, 0.0)
                    .m_82490_(Math.cos(Math.toRadians(lean + (combat ? NatalSwordDockPose.COMBAT_PITCH_DEG : 0.0))))
                    .m_82549_(NatalSwordChoreography.forward(yaw)
                            .m_82490_(Math.sin(Math.toRadians(lean + (combat ? NatalSwordDockPose.COMBAT_PITCH_DEG : 0.0)))));
            dir = rotateAround(dir, NatalSwordChoreography.forward(yaw), Math.toRadians(roll));
            // The aura comes first and is sized 0.62 per unit scale; the main blade's glow is 0.9
            // strength and the others 0.7.
            NatalSwordGlow.bladeAura(glow, m, rendered.m_82546_(cam), dir,
                    NatalSwordGlow.faceTowardCamera(rendered.m_82546_(cam), dir),
                    0.62 * scale, mainRgb, haloRgb,
                    i == 0 ? 0.9F : 0.7F, false);
            // The seed differs per blade (id + 31·i). Only the main blade at tier 0 takes light
            // from the level; all other blades are drawn full bright.
            drawItem(mc, pose, buffers, rendered, dir, NatalSwordGlow.faceTowardCamera(rendered.m_82546_(cam), dir),
                    scale, sword, cam, player.m_19879_() + 31 * i, tier >= 1 || i > 0);
        }
    }

    /**
     * Returns the first matching sword entity in the level's iteration order, or null when there
     * is no level or no match.
     */
    @Nullable
    private static NatalSwordEntity activeSwordOf(
            Minecraft mc, Player player) {
        if (mc.f_91073_ == null) {
            return null;
        }
        for (Entity e : mc.f_91073_.m_104735_()) {
            if (e instanceof NatalSwordEntity ns
                    && !ns.m_213877_() && ns.ownerEntityId() == player.m_19879_()) {
                return ns;
            }
        }
        return null;
    }

    /** 绕任意轴旋转（Rodrigues 公式） */
    private static Vec3 rotateAround(Vec3 v, Vec3 axis, double angle) {
        Vec3 k = axis.m_82541_();
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        // Sum of the three Rodrigues terms: v·cosθ, (k×v)·sinθ, and k(k·v)(1−cosθ). A zero angle
        // returns v unchanged.
        return v.m_82490_(cos).m_82549_(k.m_82537_(v).m_82490_(sin))
                .m_82549_(k.m_82490_(k.m_82526_(v) * (1.0 - cos)));
    }

    // ──────────────── 出击 ────────────────

    /**
     * 出击中的剑：沿出击曲线画拖光、辉光和剑身。
     */
    private static void drawSortie(Minecraft mc, PoseStack pose, MultiBufferSource buffers,
                                   VertexConsumer glow, Matrix4f m, LivingEntity owner,
                                   NatalSwordClientState.Sortie s, ItemStack sword, Vec3 cam,
                                   float pt, long now, int tier, int blades) {
        // The fractional time ft adds the partial tick, so the blade moves smoothly between ticks.
        int tick = s.tickAt(now);
        double ft = tick + pt;
        // 主人当前的阵位点
        Vec3 ownerPos = owner.m_20318_(pt);
        float yaw = Mth.m_14189_(pt, owner.f_20884_, owner.f_20883_);
        // The dock point is recomputed from the owner's current position, so the curve's end
        // tracks a moving owner. The count is at least blade+1, so the blade index always falls
        // inside it.
        Vec3 dockNow = NatalSwordChoreography.dockPoint(ownerPos, yaw, s.blade(),
                Math.max(blades, s.blade() + 1), true, extraBack(owner));
        Vec3 p = NatalSwordChoreography.sortiePoint(s.launch(), s.target(), dockNow, s.side(),
                ft);
        Vec3 p2 = NatalSwordChoreography.sortiePoint(s.launch(), s.target(), dockNow, s.side(),
                ft + 0.35);
        // The heading comes from a point 0.35 ticks ahead on the same curve. A near-zero step,
        // such as at a curve turn, falls back to straight up.
        Vec3 dir = p2.m_82546_(p);
        dir = dir.m_82556_() < 1.0E-6 ? new Vec3(0.0, 1.0, 0.0) : dir.m_82541_();

        float[] mainRgb = NatalSwordGlow.mainColor(tier);
        float[] haloRgb = NatalSwordGlow.haloColor(tier);

        // 拖光：沿曲线往回取 7 个采样点，逐点递淡
        java.util.List<Vec3> trail = new java.util.ArrayList<>();
        java.util.List<Float> ages = new java.util.ArrayList<>();
        // For example, at ft = 2.0 the samples are 2.0, 1.1 and 0.2, and the next (-0.7) stops the
        // loop. That gives 3 points with ages 1, 6/7 and 5/7; at most 7 points are taken.
        for (int k = 0; k <= 6; k++) {
            double tt = ft - k * 0.9;
            if (tt < 0) {
                break;
            }
            trail.add(NatalSwordChoreography.sortiePoint(s.launch(), s.target(), dockNow, s.side(), tt)
                    .m_82546_(cam));
            ages.add(1.0F - k / 7.0F);
        }
        boolean fp = owner == mc.m_91288_() && mc.f_91066_.m_92176_().m_90612_();
        // 第一人称下拖光收窄
        NatalSwordGlow.trail(glow, m, trail, ages, mainRgb, haloRgb,
                0.8F, fp ? 1.1 : 1.5, fp ? 2.2 : 5.0);

        float scale = 1.045F;
        // 第一人称下离相机 1.6 格内不画剑身
        Vec3 rel = p.m_82546_(cam);
        // This compares squared lengths, so the body is skipped inside a radius of 1.6.
        if (fp && rel.m_82556_() < 1.6 * 1.6) {
            return;
        }
        Vec3 face = NatalSwordGlow.faceTowardCamera(rel, dir);
        NatalSwordGlow.bladeAura(glow, m, rel, dir, face,
                0.62 * scale, mainRgb, haloRgb,
                0.9F, tick < 4);
        // The seed is offset by 97·(blade+1), so sortie blades do not share seeds with docked
        // blades.
        drawItem(mc, pose, buffers, p, dir, face, scale, sword, cam, owner.m_19879_() + 97 * (s.blade() + 1),
                true);
    }

    /** 剑位向主人身后额外退开的距离：非玩家为 0；有种族缓存时按种族与尾巴宽度算，否则按主人姿态 */
    public static double extraBack(LivingEntity owner) {
        if (!(owner instanceof Player)) {
            return 0.0;
        }
        ClientRaceFormCache.Entry identity = ClientRaceFormCache.get(owner.m_20148_());
        if (identity != null) {
            return NatalSwordDockPose.extraBack(
                    identity.race(), identity.bloodlineId(), identity.humanForm(),
                    QingqiuBodySize.width(QingqiuTailClient.get(owner).tails()));
        }
        return NatalSwordOwnerPose.extraBack(owner);
    }

    /** 在世界坐标处按朝向与缩放画剑物品 */
    private static void drawItem(Minecraft mc, PoseStack pose, MultiBufferSource buffers,
                                 Vec3 worldPos, Vec3 dir, Vec3 face, float scale, ItemStack sword,
                                 Vec3 cam, int seed, boolean fullBright) {
        // The pose is offset by worldPos minus cam, matching the camera-relative space used for
        // the glow vertices.
        pose.m_85836_();
        pose.m_85837_(worldPos.f_82479_ - cam.f_82479_, worldPos.f_82480_ - cam.f_82480_,
                worldPos.f_82481_ - cam.f_82481_);
        NatalSwordEntityRenderer.orientItem(pose, dir, face);
        pose.m_85841_(scale, scale, scale);
        // A fixed light value is used when fullBright is set; otherwise light is sampled from the
        // level at the block containing worldPos.
        int light = fullBright
                ? 15728880
                : LevelRenderer.m_109541_(mc.f_91073_,
                        BlockPos.m_274561_(worldPos.f_82479_, worldPos.f_82480_, worldPos.f_82481_));
        mc.m_91291_().m_269128_(sword, ItemDisplayContext.FIXED, light, OverlayTexture.f_118083_,
                pose, buffers, mc.f_91073_, seed);
        pose.m_85849_();
    }

    // ──────────────── 浮空仪式 ────────────────

    private static void drawRitual(Minecraft mc, PoseStack pose, MultiBufferSource buffers,
                                   VertexConsumer glow, Matrix4f m, Player player,
                                   ItemStack sword, Vec3 cam, float pt, long now, int tier) {
        // 第一人称下自己不画仪式
        if (player == mc.m_91288_() && mc.f_91066_.m_92176_().m_90612_()) {
            return;
        }
        // The ritual sword hangs 1 block ahead of the owner and about 1.2 up. It bobs ±0.05 with a
        // period of about 63 ticks, sways ±6° about the forward axis over about 90 ticks, and
        // spins its face once per about 105 ticks.
        Vec3 ownerPos = player.m_20318_(pt);
        float yaw = Mth.m_14189_(pt, player.f_20884_, player.f_20883_);
        Vec3 forward = NatalSwordChoreography.forward(yaw);
        double time = player.f_19797_ + pt;

        Vec3 center = ownerPos.m_82549_(forward.m_82490_(1.0)).m_82520_(0.0, 1.2 + 0.05 * Math.sin(time * 0.1), 0.0);
        Vec3 dir = rotateAround(new Vec3(0.0, 1.0, 0.0), forward,
                Math.toRadians(6.0 * Math.sin(time * 0.07)));

        float[] mainRgb = NatalSwordGlow.mainColor(tier);
        float[] haloRgb = NatalSwordGlow.haloColor(tier);
        float[] gold = {1.0F, 0.85F, 0.45F};

        // 主人前方悬浮、缓慢摆动并自转的剑
        Vec3 rel = center.m_82546_(cam);
        Vec3 spinFace = new Vec3(Math.cos(time * 0.06), 0.0, Math.sin(time * 0.06));
        NatalSwordGlow.bladeAura(glow, m, rel, dir, spinFace, 0.62 * ITEM_SCALE,
                mainRgb, haloRgb, 0.9F, true);
        pose.m_85836_();
        pose.m_85837_(center.f_82479_ - cam.f_82479_, center.f_82480_ - cam.f_82480_, center.f_82481_ - cam.f_82481_);
        NatalSwordEntityRenderer.orientItem(pose, dir, spinFace);
        pose.m_85841_(ITEM_SCALE, ITEM_SCALE, ITEM_SCALE);
        mc.m_91291_().m_269128_(sword, ItemDisplayContext.FIXED,
                LightTexture.m_109885_(15, 15), OverlayTexture.f_118083_, pose, buffers, mc.f_91073_,
                player.m_19879_());
        pose.m_85849_();

        Vec3 up = new Vec3(0.0, 1.0, 0.0);
        // 4 道错相的金环向剑心收缩，越收越亮
        for (int k = 0; k < 4; k++) {
            // The four rings are offset by 25 ticks on a 100-tick cycle. As phase goes from 0 to
            // 1, the radius shrinks from 2.5 to 0.4 and the strength rises from 0 to 0.5; for
            // example, at time 10 ring 0 has phase 0.1 and radius 2.29.
            double phase = ((time + k * 25.0) % 100.0) / 100.0;
            float r = (float) (2.5 - 2.1 * phase);
            NatalSwordGlow.ring(glow, m, rel, up, r * 0.9F, r, gold, 0.5F * (float) phase, 32,
                    time * 0.03);
        }
        // 地面上两道反向旋转的环
        Vec3 ground = ownerPos.m_82549_(forward.m_82490_(1.0)).m_82520_(0.0, 0.05, 0.0).m_82546_(cam);
        NatalSwordGlow.ring(glow, m, ground, up, 1.5F, 1.6F, gold, 0.5F, 32, time * 0.02);
        NatalSwordGlow.ring(glow, m, ground, up, 0.7F, 0.78F, new float[]{1.0F, 0.98F, 0.9F}, 0.6F, 24,
                -time * 0.05);
    }

    // ──────────────── 星标光点 ────────────────

    private static void drawStars(Minecraft mc, VertexConsumer glow, Matrix4f m, Vec3 cam,
                                  float pt, long now) {
        if (NatalSwordClientState.stars().isEmpty() || mc.f_91073_ == null) {
            return;
        }
        float yaw = mc.f_91063_.m_109153_().m_90590_();
        float[] gold = {1.0F, 0.9F, 0.5F};
        float[] white = {1.0F, 1.0F, 0.95F};
        for (Map.Entry<Long, NatalSwordClientState.Stars> e : NatalSwordClientState.stars().entrySet()) {
            // Each key is turned into an entity id through starTarget. Targets not found or not
            // alive are skipped, but their entries stay in the map.
            Entity target = mc.f_91073_.m_6815_(NatalSwordClientState.starTarget(e.getKey()));
            if (target == null || !target.m_6084_()) {
                continue;
            }
            // 以目标头顶为中心排布光点
            Vec3 head = target.m_20318_(pt).m_82520_(0.0, target.m_20206_(), 0.0);
            int count = e.getValue().count();
            Vec3 prev = null;
            // At most 7 stars are drawn per target, each twinkling between 70% and 100% size.
            // Consecutive stars are joined by thin gold lines.
            for (int i = 0; i < count && i < 7; i++) {
                Vec3 star = NatalSwordChoreography.starPoint(head, yaw, i, 0.5).m_82546_(cam);
                float tw = 0.7F + 0.3F * (float) Math.sin((now + pt) * 0.3 + i);
                NatalSwordGlow.disc(glow, m, star, 0.14F * tw, white, 0.9F, 8);
                NatalSwordGlow.disc(glow, m, star, 0.30F * tw, gold, 0.35F, 8);
                if (prev != null) {
                    NatalSwordGlow.line(glow, m, prev, star, 0.02F, new float[]{gold[0], gold[1], gold[2], 0.35F},
                            new float[]{gold[0], gold[1], gold[2], 0.35F});
                }
                prev = star;
            }
        }
    }
}
