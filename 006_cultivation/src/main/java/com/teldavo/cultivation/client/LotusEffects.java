/*
 * Keeps a client-side list of timed lotus visuals received as LotusVisualPacket and draws them
 * after entities each frame. receive validates a packet and then branches on kind. Kind 6 only
 * writes a lease time into the owner's data. Kinds 10 and 11 replace the owner's kind-10 effect.
 * Other kinds evict superseded effects of the same owner and may enqueue a new one. render prunes
 * expired or other-level entries and picks up to eight nearest breakthrough effects to share a
 * particle budget. It draws each entry through AscensionRenderer or LotusMesh, adding body flames
 * for kind 0.
 */
package com.teldavo.cultivation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.client.renderer.AscensionMesh;
import com.teldavo.cultivation.client.renderer.AscensionRenderer;
import com.teldavo.cultivation.client.renderer.LotusMesh;
import com.teldavo.cultivation.cultivation.BreakthroughTimeline;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.event.LotusSpellLease;
import com.teldavo.cultivation.network.LotusVisualPacket;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class LotusEffects {
    private static final ResourceLocation WHITE = ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "textures/entity/spell_solid_white.png");
    /**
     * received is the game time treated as the animation's start; expires is the game time at
     * which the entry is dropped.
     */
    private record Effect(ClientLevel level, LotusVisualPacket packet, long received, long expires) {}
    /**
     * Shared by receive and render and capped at 256 entries.
     */
    private static final ArrayList<Effect> EFFECTS = new ArrayList<>();
    private LotusEffects() {}

    public static void receive(LotusVisualPacket packet) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // Adding the coordinates lets one finiteness check reject NaN or infinity in any of them;
        // kinds outside 0..11, durations over 2400 ticks and negative ages are ignored.
        if (level == null || !Double.isFinite(packet.x() + packet.y() + packet.z()) || packet.kind() < 0 || packet.kind() > 11
                || packet.duration() > 2400 || packet.age() < 0) return;
        // Kind 6 only stores now plus duration under the LOTUS_STEPS lease key, and only when the
        // entity id still resolves to the packet's owner UUID.
        if (packet.kind() == 6) {
            Entity owner = level.m_6815_(packet.entityId());
            if (owner != null && owner.m_20148_().equals(packet.owner()))
                owner.getPersistentData().m_128356_(LotusSpellLease.key(Spell.LOTUS_STEPS), level.m_46467_() + packet.duration());
            return;
        }
        if (packet.kind() == 10 || packet.kind() == 11) {
            // A live kind-10 effect of the same owner keeps its original packet and received time,
            // so a resent kind 10 continues its animation instead of restarting.
            Effect previous = EFFECTS.stream().filter(effect -> effect.level == level && effect.packet.kind() == 10
                    && effect.packet.owner().equals(packet.owner()) && !expired(effect, level.m_46467_()))
                    .findFirst().orElse(null);
            // A live kind-1 step by the same owner within 0.5 blocks (squared distance under 0.25)
            // lends its received time to a new kind-10 effect.
            Effect growingStep = EFFECTS.stream().filter(effect -> effect.level == level && effect.packet.kind() == 1
                    && effect.packet.owner().equals(packet.owner()) && !expired(effect, level.m_46467_())
                    && new Vec3(effect.packet.x(), effect.packet.y(), effect.packet.z())
                    .m_82557_(new Vec3(packet.x(), packet.y(), packet.z())) < 0.25).findFirst().orElse(null);
            // Because && binds tighter than ||, the owner check covers both the kind-10 and the
            // nearby kind-1 removal; entries from other levels go too.
            EFFECTS.removeIf(effect -> effect.level != level || effect.packet.owner().equals(packet.owner())
                    && (effect.packet.kind() == 10 || effect.packet.kind() == 1
                    && new Vec3(effect.packet.x(), effect.packet.y(), effect.packet.z())
                    .m_82557_(new Vec3(packet.x(), packet.y(), packet.z())) < 0.25));
            // Kind 11, or a zero duration, only clears; here expiry counts from now without
            // subtracting the packet age.
            if (packet.kind() == 10 && packet.duration() > 0) {
                if (EFFECTS.size() >= 256) EFFECTS.remove(0);
                EFFECTS.add(new Effect(level, previous == null ? packet : previous.packet,
                        previous != null ? previous.received : growingStep != null ? growingStep.received : level.m_46467_(),
                        level.m_46467_() + packet.duration()));
            }
            return;
        }
        // Unless the new packet is a kind-1 step, same-owner entries it supersedes go. Kind 4
        // removes ascension kinds, kind 5 removes kind 0, and any other kind removes its own kind,
        // so steps pile up.
        EFFECTS.removeIf(effect -> effect.level != level || expired(effect, level.m_46467_())
                || packet.kind() != 1 && effect.packet.owner().equals(packet.owner()) &&
                (packet.kind() == 4 ? isAscension(effect.packet.kind()) :
                 packet.kind() == 5 ? effect.packet.kind() == 0 : effect.packet.kind() == packet.kind()));
        Entity entity = level.m_6815_(packet.entityId());
        // Kind 5 resets the marker to 0. Kind 0 stores its end tick, e.g. now 1000, duration 200,
        // age 50 gives 1150.
        if (entity != null && entity.m_20148_().equals(packet.owner())
                && (packet.kind() == 0 || packet.kind() == 5))
            entity.getPersistentData().m_128356_("teldavo_lotus_client_until",
                    packet.kind() == 5 ? 0 : level.m_46467_() + packet.duration() - packet.age());
        // Kinds 4 and 5 only cancel and never add a visual.
        if (packet.kind() == 4 || packet.kind() == 5) return;
        // A packet already past its duration, e.g. duration 100 with age 100, would expire at
        // once, so it is not stored.
        if (packet.duration() <= packet.age()) return;
        // Keep the list bounded, evicting the first step effect if there is one.
        if (EFFECTS.size() >= 256) {
            int oldestStep = -1;
            for (int i = 0; i < EFFECTS.size(); i++) if (EFFECTS.get(i).packet.kind() == 1) { oldestStep = i; break; }
            EFFECTS.remove(oldestStep < 0 ? 0 : oldestStep);
        }
        // received is now, while render adds the packet age back, so the animation resumes where
        // the sender's clock was.
        EFFECTS.add(new Effect(level, packet, level.m_46467_(), level.m_46467_() + packet.duration() - packet.age()));
    }

    private static boolean isAscension(int kind) { return kind == 2 || kind == 3 || kind == 7 || kind == 8; }

    private static boolean expired(Effect effect, long now) {
        // A kind-10 effect also ends early once its owner is missing, dead, a different UUID, on
        // the ground, or more than 0.2 blocks (squared 0.04) from the packet point.
        if (effect.packet.kind() == 10) {
            Entity owner = effect.level.m_6815_(effect.packet.entityId());
            if (!(owner instanceof LivingEntity living && living.m_6084_()
                    && owner.m_20148_().equals(effect.packet.owner()) && !owner.m_20096_()
                    && owner.m_20182_().m_82557_(new Vec3(effect.packet.x(), effect.packet.y(), effect.packet.z())) <= 0.04)) return true;
        }
        return now >= effect.expires;
    }

    @SubscribeEvent public static void render(RenderLevelStageEvent event) {
        // Runs once per frame after entities and skips whenever ShaderRenderPass reports a shadow
        // pass.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || ShaderRenderPass.isShadowPass()) return;
        Minecraft mc = Minecraft.m_91087_();
        EFFECTS.removeIf(effect -> effect.level != mc.f_91073_ || mc.f_91073_ == null || expired(effect, mc.f_91073_.m_46467_()));
        if (EFFECTS.isEmpty()) return;
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        RenderType type = RenderType.m_234338_(WHITE);
        // Keeps at most the eight breakthrough effects (ascension kinds or 9) with live owners
        // nearest the camera; the rest are not drawn.
        List<Effect> visibleBreakthroughs = EFFECTS.stream()
                .filter(effect -> isAscension(effect.packet.kind()) || effect.packet.kind() == 9)
                .filter(effect -> { Entity owner = mc.f_91073_.m_6815_(effect.packet.entityId()); return owner instanceof LivingEntity living && living.m_6084_() && living.m_20148_().equals(effect.packet.owner()); })
                .sorted(Comparator.comparingDouble(effect -> mc.f_91073_.m_6815_(effect.packet.entityId()).m_20182_().m_82557_(event.getCamera().m_90583_())))
                .limit(8).toList();
        // Splits 6400 particles across visible breakthroughs with a 2200 cap: 1 or 0 gives 2200, 4
        // gives 1600, 8 gives 800.
        int particleBudget = Math.min(2200, 6400 / Math.max(1, visibleBreakthroughs.size()));
        for (Effect effect : EFFECTS) {
            LotusVisualPacket p = effect.packet;
            Vec3 origin = new Vec3(p.x(), p.y(), p.z());
            // Kinds 1 and 10 stay at the packet position; other kinds follow the owner's
            // interpolated position and are skipped without a live matching owner.
            if (p.kind() != 1 && p.kind() != 10) {
                Entity owner = mc.f_91073_.m_6815_(p.entityId());
                if (!(owner instanceof LivingEntity living && owner.m_20148_().equals(p.owner()) && living.m_6084_())) continue;
                origin = owner.m_20318_(event.getPartialTick());
            }
            Vec3 delta = origin.m_82546_(event.getCamera().m_90583_());
            // Effects farther than 128 blocks (128 squared is 16384) are skipped.
            if (delta.m_82556_() > 16384) continue;
            if (p.kind() > 1 && p.kind() != 10 && !visibleBreakthroughs.contains(effect)) continue;
            // Each push here is matched by a pop on both the ascension branch and the mesh branch.
            pose.m_85836_(); pose.m_85837_(delta.f_82479_, delta.f_82480_ + 0.015, delta.f_82481_);
            PoseStack.Pose matrix = pose.m_85850_();
            // E.g. received 1000, now 1010, packet age 20 and partial tick 0.5 give age 30.5.
            double age = mc.f_91073_.m_46467_() - effect.received + p.age() + event.getPartialTick();
            if (p.kind() > 1 && p.kind() != 10) {
                age = BreakthroughTimeline.visualAge(age,
                        p.kind() == 3 || p.kind() == 8 || p.kind() == 9, p.duration());
                // Realm is clamped to 0..11; the near flag means the camera is within 2 blocks.
                // The last flag holds only in first person when the local player is both the
                // camera entity and the owner.
                AscensionRenderer.draw(pose, event.getCamera(), age, Math.max(0, Math.min(11, p.realm())),
                        p.kind() == 3 || p.kind() == 8 || p.kind() == 9, p.owner().getLeastSignificantBits(),
                        particleBudget, delta.m_82556_() < 4.0,
                        p.kind() == 7 || p.kind() == 8,
                        mc.f_91066_.m_92176_().m_90612_()
                        && mc.m_91288_() == mc.f_91074_ && mc.f_91074_ != null
                        && p.owner().equals(mc.f_91074_.m_20148_()));
                pose.m_85849_();
                continue;
            }
            VertexConsumer out = buffers.m_6299_(type);
            // Each mesh vertex gets full-bright light, an upward normal and a fixed UV at the
            // texture centre.
            AscensionMesh.Sink sink = (x, y, z, r, g, b, a) -> out.m_252986_(matrix.m_252922_(), (float) x, (float) y, (float) z)
                    .m_6122_(r, g, b, a).m_7421_(.5F, .5F).m_86008_(OverlayTexture.f_118083_)
                    .m_85969_(15728880).m_252939_(matrix.m_252943_(), 0, 1, 0).m_5752_();
            // Kind 10 passes age + 30 where other kinds pass their duration.
            LotusMesh.draw(sink::vertex, age, p.kind() == 0, p.kind() == 10 ? age + 30 : p.duration());
            // Flushing after each mesh sends its vertices out before the same pose is reused for
            // flames.
            buffers.m_109912_(type);
            // Kind 0 adds body flames unless the owner is the camera entity viewed in first
            // person.
            if (p.kind() == 0 && (!mc.f_91066_.m_92176_().m_90612_()
                    || mc.m_91288_() == null
                    || !p.owner().equals(mc.m_91288_().m_20148_()))) {
                Entity owner = mc.f_91073_.m_6815_(p.entityId());
                LotusBodyFlames.draw(pose, buffers, event.getCamera(), owner, age);
            }
            pose.m_85849_();
        }
        // Final flush for any vertices still buffered under the white texture type.
        buffers.m_109912_(type);
    }
}
