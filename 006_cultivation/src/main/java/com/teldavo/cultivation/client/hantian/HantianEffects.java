/*
 * Turns hantian state packets on the client into delayed sounds, particle clouds, rendered impact
 * meshes and camera shake. started handles action start, giving sounds and dust rings only. accept
 * filters packets by distance and kind, queues visual effects in EFFECTS and schedules impact
 * sounds in SOUNDS. tick has to be called from elsewhere: it expires effects and plays sounds that
 * are due. render and camera are event handlers that read EFFECTS every frame. Both queues are
 * static and shared by these methods, and clear empties them along with the caches of every mesh
 * class used here.
 */
package com.teldavo.cultivation.client.hantian;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.teldavo.cultivation.client.animation.chongquan.ChongquanImpactMesh;
import com.teldavo.cultivation.client.animation.gedang.GedangRingMesh;
import com.teldavo.cultivation.client.animation.groundslam.GroundslamCameraImpulse;
import com.teldavo.cultivation.client.animation.groundslam.GroundslamImpactMesh;
import com.teldavo.cultivation.client.animation.kick.KickImpactRing;
import com.teldavo.cultivation.client.animation.shockwave.ShockwaveImpactMesh;
import com.teldavo.cultivation.hantian.HantianAction;
import com.teldavo.cultivation.network.HantianStatePacket;

import java.util.ArrayDeque;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class HantianEffects {
    /**
     * born is the tick count from m_46467_ when the packet arrived; ages in render, camera and
     * tick are measured from it.
     */
    private record Effect(HantianStatePacket packet, long born) {
    }

    /**
     * Played once the tick count reaches atTick.
     */
    private record Sound(String id, Vec3 at, long atTick, float volume) {
    }

    /**
     * Held to at most 96 entries by accept, oldest first, so iteration order is arrival order.
     */
    private static final ArrayDeque<Effect> EFFECTS = new ArrayDeque<>();
    /**
     * Held to at most 128 entries by schedule; extra sounds are dropped.
     */
    private static final ArrayDeque<Sound> SOUNDS = new ArrayDeque<>();
    private static final ResourceLocation WHITE =
            new ResourceLocation("teldavo_cultivation", "textures/particle/gedang/white.png");

    private HantianEffects() {
    }

    public static void started(HantianStatePacket packet) {
        // The action ordinal comes straight from the packet, so an out-of-range value throws
        // ArrayIndexOutOfBoundsException.
        HantianAction action = HantianAction.values()[packet.action()];
        switch (action) {
            case PUNCH -> {
                // Delays are in ticks: a punch gives the whoosh 6 ticks later and the step 8 ticks
                // later.
                schedule("chongquan.whoosh", packet.point(), 6, 0.55F);
                schedule("chongquan.step", packet.point(), 8, 0.35F);
            }
            case GUARD -> schedule("gedang.cloth", packet.point(), 0, 0.40F);
            case KICK -> schedule("kick.swing", packet.point(), 5, 0.50F);
            case DODGE -> schedule("dodge.step", packet.point(), 2, 0.40F);
            case JUMP -> {
                schedule("qinggong.takeoff", packet.point(), 0, 0.45F);
                // Ground and air jumps also get a dust ring; only the particle count differs.
                cloud(packet.point(), 22);
            }
            case AIR_JUMP -> {
                schedule("qinggong.air_step", packet.point(), 0, 0.45F);
                cloud(packet.point(), 14);
            }
            case AIR_DASH -> {
                schedule("qinggong.dash", packet.point(), 0, 0.45F);
                cloud(packet.point(), 26);
            }
            case STOMP -> schedule("shockwave.whoosh", packet.point(), 0, 0.40F);
            case PLUNGE -> schedule("groundslam.whoosh", packet.point(), 0, 0.45F);
            case SKY -> schedule("grabcombo.launch", packet.point(), 8, 0.50F);
            case THROW -> schedule("chongquan.whoosh", packet.point(), 11, 0.45F);
            // Other actions have no start feedback.
            default -> {
            }
        }
    }

    public static void accept(HantianStatePacket packet) {
        Minecraft mc = Minecraft.m_91087_();
        // Ignores packets more than 128 blocks from the player; the squared comparison is against
        // 16384.
        if (mc.f_91073_ == null || mc.f_91074_ == null
                || mc.f_91074_.m_20238_(packet.point()) > 128.0D * 128.0D) {
            return;
        }
        // Kinds 4 and 5 only play a sound and are never stored, so render and camera do not see
        // them.
        if (packet.kind() == 4) {
            schedule("gedang.cloth", packet.point(), 0, 0.40F);
            return;
        }
        if (packet.kind() == 5) {
            schedule("grabcombo.launch", packet.point(), 0, 0.50F);
            return;
        }
        // Evicts before adding so the deque never goes past 96.
        while (EFFECTS.size() >= 96) {
            EFFECTS.removeFirst();
        }
        EFFECTS.add(new Effect(packet, mc.f_91073_.m_46467_()));
        // Kind 3 is stored for its rendered flying block but gets no impact sound.
        if (packet.kind() == 3) {
            return;
        }
        HantianAction action = HantianAction.values()[packet.action()];
        // Kind 6 wins first, then kind 2, then the action. An action not listed gives null and
        // plays no sound.
        String sound = packet.kind() == 6 ? "flashdash.step"
                : packet.kind() == 2 ? "gedang.hit"
                : switch (action) {
                    case PUNCH -> "chongquan.impact";
                    case KICK -> "kick.impact";
                    case STOMP -> "shockwave.impact";
                    case SKY, THROW, CARRY_DASH -> "grabcombo.impact";
                    case LAND -> "groundslam.impact";
                    case GRAB, DASH -> "flashdash.step";
                    default -> null;
                };
        if (sound != null) {
            schedule(sound, packet.point(), 0, 0.55F);
        }
    }

    private static void schedule(String id, Vec3 at, int delay, float volume) {
        Minecraft mc = Minecraft.m_91087_();
        // Silently drops the sound when f_91073_ is null or the queue is full.
        if (mc.f_91073_ != null && SOUNDS.size() < 128) {
            SOUNDS.add(new Sound(id, at, mc.f_91073_.m_46467_() + delay, volume));
        }
    }

    private static void cloud(Vec3 at, int count) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }
        for (int i = 0; i < count; i++) {
            // Particles start 0.30 out and 0.10 up from the point, moving outward at 0.06 and up
            // at 0.02.
            double angle = i * Math.PI * 2.0D / count;
            mc.f_91073_.m_7106_(
                    ParticleTypes.f_123796_,
                    at.f_82479_ + Math.cos(angle) * 0.30D,
                    at.f_82480_ + 0.10D,
                    at.f_82481_ + Math.sin(angle) * 0.30D,
                    Math.cos(angle) * 0.06D,
                    0.02D,
                    Math.sin(angle) * 0.06D
            );
        }
    }

    public static void tick() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }
        long now = mc.f_91073_.m_46467_();
        // 100 ticks is 5 seconds at the 20 ticks per second that render assumes.
        EFFECTS.removeIf(effect -> now - effect.born > 100L);
        int budget = 8;
        // Iterates a copy so sounds can be removed from SOUNDS inside the loop.
        for (Sound sound : List.copyOf(SOUNDS)) {
            if (sound.atTick <= now) {
                SOUNDS.remove(sound);
                // At most 8 sounds play per tick. Sounds due past the budget are still removed, so
                // with 10 due, 8 play and 2 are dropped, not deferred.
                if (--budget >= 0) {
                    mc.f_91073_.m_7785_(
                            sound.at.f_82479_,
                            sound.at.f_82480_,
                            sound.at.f_82481_,
                            SoundEvent.m_262824_(new ResourceLocation("teldavo_cultivation", sound.id)),
                            SoundSource.PLAYERS,
                            sound.volume,
                            1.0F,
                            false
                    );
                }
            }
        }
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Draws once per frame, at this stage only.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        Vec3 camera = event.getCamera().m_90583_();
        int count = 0;
        // Camera right and up axes, used to build camera-facing quads.
        Vector3f cameraRight = new Vector3f(1.0F, 0.0F, 0.0F).rotate(event.getCamera().m_253121_());
        Vector3f cameraUp = new Vector3f(0.0F, 1.0F, 0.0F).rotate(event.getCamera().m_253121_());
        for (Effect effect : EFFECTS) {
            // Only the 24 oldest effects are drawn; newer ones show once older ones expire.
            if (++count > 24) {
                break;
            }
            HantianStatePacket packet = effect.packet;
            // The partial tick smooths motion between ticks; age is in seconds.
            float ticks = mc.f_91073_.m_46467_() - effect.born + event.getPartialTick();
            float age = ticks / 20.0F;
            HantianAction action = HantianAction.values()[packet.action()];
            // Distance culling again, this time against the camera instead of the player.
            if (packet.point().m_82557_(camera) > 128.0D * 128.0D) {
                continue;
            }
            pose.m_85836_();
            pose.m_85837_(
                    packet.point().f_82479_ - camera.f_82479_,
                    packet.point().f_82480_ - camera.f_82480_,
                    packet.point().f_82481_ - camera.f_82481_
            );
            // Kind 3 flies along direction each tick and drops by 0.012 t², for 30 ticks. Its size
            // shrinks to 0 over the last 6 ticks, so at tick 27 it is 0.35 * 0.5 = 0.175.
            if (packet.kind() == 3) {
                if (ticks <= 30.0F) {
                    Vec3 offset = packet.direction()
                            .m_82490_(ticks)
                            .m_82520_(0.0D, -0.012D * ticks * ticks, 0.0D);
                    pose.m_85837_(offset.f_82479_, offset.f_82480_, offset.f_82481_);
                    float size = 0.35F * Math.min(1.0F, (30.0F - ticks) / 6.0F);
                    pose.m_85841_(size, size, size);
                    pose.m_252781_(Axis.f_252529_.m_252961_(ticks * 0.10F));
                    pose.m_252781_(Axis.f_252403_.m_252961_(ticks * 0.07F));
                    // Centres the block on the spin pivot.
                    pose.m_85837_(-0.5D, -0.5D, -0.5D);
                    mc.m_91289_().m_110912_(
                            Block.m_49803_(packet.target()),
                            pose,
                            buffers,
                            0x00C000C0,
                            OverlayTexture.f_118083_
                    );
                }
            } else if (packet.kind() == 2) {
                GedangRingMesh.emit(
                        pose,
                        buffers.m_6299_(RenderType.m_110473_(WHITE)),
                        packet.direction().m_252839_(),
                        age
                );
            } else {
                // Turns the mesh to face along direction. The camera axes are turned back by -yaw
                // so quads still face the camera inside the rotated frame.
                float yaw = (float) Math.atan2(packet.direction().f_82479_, packet.direction().f_82481_);
                pose.m_252781_(Axis.f_252436_.m_252961_(yaw));
                Vector3f right = new Vector3f(cameraRight).rotateY(-yaw);
                Vector3f up = new Vector3f(cameraUp).rotateY(-yaw);
                // Scales with distance / 8, clamped to 0.2 to 2: distance 4 gives 0.5, and 20
                // gives 2.
                float scale = (float) Math.max(0.2D, Math.min(2.0D, packet.distance() / 8.0D));
                // Kind 6 takes priority over the action.
                if (packet.kind() == 6) {
                    HantianDepartureEffect.emit(
                            pose,
                            buffers,
                            packet.point(),
                            packet.direction(),
                            age,
                            right,
                            up
                    );
                } else if (action == HantianAction.STOMP) {
                    pose.m_85841_(scale, scale, scale);
                    // Applied after the scale, so the 1.42 lift is scaled too.
                    pose.m_85837_(0.0D, 1.42D, 0.0D);
                    ShockwaveImpactMesh.emit(
                            pose,
                            buffers.m_6299_(ShockwaveImpactMesh.renderType()),
                            age,
                            0x00C000C0,
                            right,
                            up,
                            false,
                            false
                    );
                    ShockwaveImpactMesh.emitRing(
                            pose,
                            buffers.m_6299_(ShockwaveImpactMesh.ringRenderType()),
                            age
                    );
                } else if (action == HantianAction.LAND) {
                    pose.m_85841_(scale, scale, scale);
                    pose.m_85837_(0.0D, 1.42D, 0.0D);
                    GroundslamImpactMesh.emit(
                            pose,
                            buffers.m_6299_(GroundslamImpactMesh.renderType()),
                            age,
                            0x00C000C0,
                            right,
                            up,
                            false,
                            false
                    );
                    GroundslamImpactMesh.emitRing(
                            pose,
                            buffers.m_6299_(GroundslamImpactMesh.ringRenderType()),
                            age
                    );
                } else if (action == HantianAction.CARRY_DASH
                        || action == HantianAction.THROW
                        || action == HantianAction.SKY) {
                    pose.m_85841_(scale, scale, scale);
                    HantianGrabImpactMesh.emit(
                            pose,
                            buffers.m_6299_(HantianGrabImpactMesh.renderType()),
                            age,
                            0x00C000C0,
                            right,
                            up,
                            false,
                            false
                    );
                    HantianGrabImpactMesh.emitRing(
                            pose,
                            buffers.m_6299_(HantianGrabImpactMesh.ringRenderType()),
                            age
                    );
                } else if (action == HantianAction.DASH || action == HantianAction.GRAB) {
                    // Dash and grab impacts are drawn only for their first 0.40 s.
                    if (age < 0.40F) {
                        ChongquanImpactMesh.emit(
                                pose,
                                buffers.m_6299_(ChongquanImpactMesh.renderType()),
                                age,
                                0x00C000C0,
                                right,
                                up,
                                false
                        );
                    }
                } else if (action == HantianAction.KICK) {
                    KickImpactRing.emit(
                            pose,
                            buffers.m_6299_(RenderType.m_110502_()),
                            age
                    );
                } else {
                    ChongquanImpactMesh.emit(
                            pose,
                            buffers.m_6299_(ChongquanImpactMesh.renderType()),
                            age,
                            0x00C000C0,
                            right,
                            up,
                            false
                    );
                }
            }
            pose.m_85849_();
        }
        buffers.m_109911_();
    }

    @SubscribeEvent
    public static void camera(ViewportEvent.ComputeCameraAngles event) {
        Minecraft mc = Minecraft.m_91087_();
        // Adds no shake while f_91080_ is set or f_91073_ is null.
        if (mc.f_91073_ == null || mc.f_91080_ != null) {
            return;
        }
        float pitch = 0.0F;
        float yaw = 0.0F;
        float roll = 0.0F;
        // Unlike render, this loop reads every stored effect, with no 24-effect cap.
        for (Effect effect : EFFECTS) {
            HantianStatePacket packet = effect.packet;
            HantianAction action = HantianAction.values()[packet.action()];
            // Only kind 1 impacts shake the camera, and punch and kick impacts never do.
            if (packet.kind() != 1 || action == HantianAction.PUNCH || action == HantianAction.KICK) {
                continue;
            }
            double distance = event.getCamera().m_90583_().m_82554_(packet.point());
            if (distance > 16.0D) {
                continue;
            }
            float age = ((float) (mc.f_91073_.m_46467_() - effect.born)
                    + (float) event.getPartialTick()) / 20.0F;
            GroundslamCameraImpulse.Sample impulse = GroundslamCameraImpulse.sample(age);
            // Falls off linearly to 0 at 16 blocks: at 4 blocks the impulse is scaled by 0.75.
            float fade = (float) Math.max(0.0D, 1.0D - distance / 16.0D);
            pitch += impulse.pitchDegrees() * fade;
            yaw += impulse.yawDegrees() * fade;
            roll += impulse.rollDegrees() * fade;
        }
        // Each axis is clamped to ±2 degrees after summing, so overlapping impacts cannot stack
        // past that.
        event.setPitch(event.getPitch() + Math.max(-2.0F, Math.min(2.0F, pitch)));
        event.setYaw(event.getYaw() + Math.max(-2.0F, Math.min(2.0F, yaw)));
        event.setRoll(event.getRoll() + Math.max(-2.0F, Math.min(2.0F, roll)));
    }

    /**
     * Resets all queued effects and sounds plus the cached state of every helper this class draws
     * with.
     */
    public static void clear() {
        EFFECTS.clear();
        SOUNDS.clear();
        ChongquanImpactMesh.clear();
        ShockwaveImpactMesh.clear();
        GroundslamImpactMesh.clear();
        HantianGrabImpactMesh.clear();
        HantianDepartureEffect.clear();
        HantianArmorMeshes.clear();
        HantianFirstPerson.clear();
    }
}
