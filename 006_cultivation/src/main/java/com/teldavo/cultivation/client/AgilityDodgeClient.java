/*
 * Receives dodge packets into a per-entity trail table, then draws fading copies of each dodging
 * entity along its dodge segment on every frame. A trail's mesh is captured once, by rendering the
 * entity into a DodgeMesh while the capturing flag is set. During that render, pose pins the dodge
 * age and name tags are denied. The client tick drops old trails, and both accept and tick empty
 * the table when the level changes.
 */
package com.teldavo.cultivation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.teldavo.cultivation.client.animation.dodge.DodgeAfterimages;
import com.teldavo.cultivation.client.animation.dodge.DodgeMesh;
import com.teldavo.cultivation.client.animation.dodge.DodgePlayerPose;
import com.teldavo.cultivation.client.hantian.HantianClient;
import com.teldavo.cultivation.network.AgilityDodgePacket;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Dodge afterimages: captures the entity's rendered model once and replays it along the dodge path. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class AgilityDodgeClient {
    /**
     * Keyed by entity UUID and capped at 16 entries. A new dodge by the same entity replaces its
     * trail, and insertion order sets the draw order.
     */
    private static final Map<UUID, Trail> TRAILS = new LinkedHashMap<>();
    /**
     * Level that the table belongs to; a different level empties the table.
     */
    private static ClientLevel world;
    /**
     * True only while render is drawing an entity into a mesh; pose, name and render all read it.
     */
    private static boolean capturing;
    /**
     * Vertices captured in the current render pass; reset at the start of each pass and capped at
     * 131072.
     */
    private static int capturedVertices;

    private static final class Trail {
        final AgilityDodgePacket packet;
        /**
         * Game time when the packet arrived; every trail age is measured from it.
         */
        final long tick;
        DodgeMesh mesh;
        /**
         * Set before the first capture attempt, so a failed or empty capture is not retried on
         * later frames.
         */
        boolean attempted;

        Trail(AgilityDodgePacket packet, long tick) {
            this.packet = packet;
            this.tick = tick;
        }
    }

    private AgilityDodgeClient() {
    }

    public static void accept(AgilityDodgePacket packet) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        if (world != mc.f_91073_) {
            TRAILS.clear();
            world = mc.f_91073_;
        }
        Entity entity = mc.f_91073_.m_6815_(packet.entityId());
        // Drops the packet unless the id resolves to a living entity with the same UUID, both ends
        // are finite, and the squared distance between the ends is at most 10.
        if (!(entity instanceof LivingEntity) || !entity.m_20148_().equals(packet.uuid())
                || !finite(packet.start()) || !finite(packet.end())
                || packet.start().m_82557_(packet.end()) > 10.0) return;
        // With 16 trails held, new entities are ignored, but an entity already in the table may
        // still refresh its trail.
        if (TRAILS.size() >= 16 && !TRAILS.containsKey(packet.uuid())) return;
        TRAILS.put(packet.uuid(), new Trail(packet, mc.f_91073_.m_46467_()));
    }

    private static boolean finite(Vec3 v) {
        return Double.isFinite(v.f_82479_)
                && Double.isFinite(v.f_82480_)
                && Double.isFinite(v.f_82481_);
    }

    public static void reset(HumanoidModel<?> model) {
        DodgePlayerPose.reset(model);
    }

    public static void pose(HumanoidModel<?> model, LivingEntity entity) {
        Minecraft mc = Minecraft.m_91087_();
        Trail trail = TRAILS.get(entity.m_20148_());
        if (trail == null || mc.f_91073_ == null) return;
        // During capture the age is pinned at 5 ticks, so the stored mesh always shows the same
        // dodge frame. Otherwise the age is game time since arrival plus the frame's partial tick.
        float age = capturing
                ? 5.0F
                : mc.f_91073_.m_46467_() - trail.tick + mc.m_91296_();
        if (age < 0.0F || age > 16.4F) return;
        if (entity instanceof AbstractClientPlayer player
                && HantianClient.state(player) != null) return;

        Vec3 step = trail.packet.end().m_82546_(trail.packet.start());
        Vec3 look = entity.m_20154_();
        // Difference of horizontal headings. A step 90 degrees from the look gives pi/2, rounds to
        // quadrant 1 and plays left. A step at -pi/2 rounds to -1, which floorMod maps to 3, so it
        // plays right.
        double angle = Math.atan2(step.f_82479_, step.f_82481_)
                - Math.atan2(look.f_82479_, look.f_82481_);
        int quadrant = Math.floorMod((int) Math.round(angle / (Math.PI / 2.0)), 4);
        String clip = switch (quadrant) {
            case 1 -> "left";
            case 2 -> "back";
            case 3 -> "right";
            default -> "forward";
        };
        // The last argument is true only for players using the slim model.
        DodgePlayerPose.apply(model, clip, age,
                entity instanceof AbstractClientPlayer p
                        && p.m_108564_().equals("slim"));
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Runs once per tick, in the END phase.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // Also clears when no level is loaded, so leaving a world drops every trail.
        if (mc.f_91073_ == null || mc.f_91073_ != world) {
            TRAILS.clear();
            world = mc.f_91073_;
            return;
        }
        long now = mc.f_91073_.m_46467_();
        // Drops trails older than 18 ticks, and also trails stamped later than the current game
        // time.
        TRAILS.entrySet().removeIf(e -> now - e.getValue().tick > 18 || now < e.getValue().tick);
    }

    @SubscribeEvent
    public static void name(RenderNameTagEvent event) {
        // Denies name tags while an entity is being rendered into a mesh.
        if (capturing) event.setResult(Event.Result.DENY);
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Draws after translucent blocks, and does nothing while a capture is in progress.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS || capturing) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || TRAILS.isEmpty()) return;
        double now = mc.f_91073_.m_46467_() + event.getPartialTick();
        // Per-frame limits: 131072 drawn vertices across all ghosts, and 4 capture attempts.
        int drawBudget = 131072;
        int captureBudget = 4;
        capturedVertices = 0;
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        PoseStack pose = event.getPoseStack();
        Vec3 camera = event.getCamera().m_90583_();
        for (Trail trail : TRAILS.values()) {
            double age = now - trail.tick;
            // Only trails up to 7 ticks old are drawn, though they stay in the table until the
            // tick prune.
            if (age < 0.0 || age > 7.0) {
                continue;
            }
            // Short-circuit order means the capture budget is decremented only when a capture is
            // actually due.
            if (trail.mesh == null && !trail.attempted && captureBudget-- > 0) {
                trail.attempted = true;
                Entity actor = mc.f_91073_.m_6815_(trail.packet.entityId());
                // Capture needs the same living entity to still be loaded and visible.
                if (actor instanceof LivingEntity live
                        && actor.m_20148_().equals(trail.packet.uuid())
                        && !live.m_20145_()) {
                    DodgeMesh mesh = new DodgeMesh();
                    capturing = true;
                    try {
                        // Renders the entity through its normal renderer into the mesh, using a
                        // fresh origin pose stack. The finally block resets the flag even if
                        // rendering throws.
                        mc.m_91290_().m_114382_(live).m_7392_(live, live.m_146908_(),
                                event.getPartialTick(), new PoseStack(), mesh, 0xF000F0);
                    } finally {
                        capturing = false;
                    }
                    // Keeps the mesh only if it is non-empty and fits this frame's capture cap.
                    // Otherwise the trail stays meshless and, already marked as attempted, is
                    // skipped from then on.
                    if (mesh.size() > 0
                            && capturedVertices + mesh.size() <= 131072) {
                        trail.mesh = mesh;
                        capturedVertices += mesh.size();
                    }
                }
            }
            if (trail.mesh == null) continue;
            // Ghost i appears 0.35*i ticks after arrival, sits at fraction i/7 of the way from
            // start to end, and fades over 5 ticks. Its alpha is 0.25 at elapsed 0 and
            // 0.25*0.5^1.5, about 0.088, at elapsed 2.5.
            for (int i = 0; i < DodgeAfterimages.CAPTURE_TIMES.length; i++) {
                float delay = i * 0.35F;
                float elapsed = (float) (age - delay);
                if (elapsed < 0.0F || elapsed > 5.0F) continue;
                float alpha = 0.25F
                        * (float) Math.pow(1.0F - elapsed / 5.0F, 1.5);
                // Stops this trail's ghosts once the remaining vertex budget cannot hold another
                // copy of its mesh.
                if (drawBudget < trail.mesh.size()) break;
                drawBudget -= trail.mesh.size();
                Vec3 point = trail.packet.start().m_165921_(trail.packet.end(),
                        i / 7.0);
                // Each ghost's position is made relative to the camera before translating, inside
                // its own push/pop.
                pose.m_85836_();
                pose.m_85837_(point.f_82479_ - camera.f_82479_,
                        point.f_82480_ - camera.f_82480_,
                        point.f_82481_ - camera.f_82481_);
                trail.mesh.emit(pose, buffers, alpha);
                pose.m_85849_();
            }
        }
        // Flushes the batched buffers once, after all trails have been emitted.
        buffers.m_109911_();
    }
}
