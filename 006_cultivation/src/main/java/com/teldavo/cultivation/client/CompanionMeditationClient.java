/*
 * Tracks companion practice pairs sent by the server and turns them into client effects: a seated
 * pose for humanoid models, frozen movement input, heart particles, a mist between seated partners
 * and a HUD progress line. accept stores one State per first-partner id. The tick handler drops
 * any entry not refreshed within 30 ticks, so a pair only stays alive while packets keep arriving.
 * Lookups by either partner scan that map. pose saves each part's pose in POSES before changing
 * it, and reset restores and forgets it, so every pose should be followed by a reset.
 */
package com.teldavo.cultivation.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.teldavo.cultivation.network.CompanionPracticePacket;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.Input;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class CompanionMeditationClient {
    /**
     * Holds the latest packet, the game time it arrived, and the game time the pair became seated,
     * which blend uses to ease the pose in.
     */
    private record State(CompanionPracticePacket packet, long seen, long seatedAt) {}
    /**
     * Keyed by packet.a(); insertion order decides which entry state() finds first when an id
     * appears in more than one pair.
     */
    private static final Map<UUID, State> PAIRS = new LinkedHashMap<>();
    /**
     * Original part poses of each currently posed model, indexed in parts() order; weak keys let
     * discarded models drop out.
     */
    private static final Map<HumanoidModel<?>, PartPose[]> POSES = new WeakHashMap<>();
    /**
     * Level the stored pairs belong to; any change of level empties PAIRS.
     */
    private static ClientLevel world;

    private CompanionMeditationClient() {}

    public static void accept(CompanionPracticePacket p) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        // A packet from a new level discards every pair from the old one before anything is
        // stored.
        if (world != mc.level) { PAIRS.clear(); world = mc.level; }
        if (p.remove()) { PAIRS.remove(p.a()); return; }
        // New pairs beyond 32 are ignored, but pairs already stored still update.
        if (PAIRS.size() >= 32 && !PAIRS.containsKey(p.a())) return;
        var old = PAIRS.get(p.a());
        long now = mc.level.getGameTime();
        // seatedAt carries over only if the old entry was already seated, otherwise it restarts
        // now; seated at tick 100 and refreshed at 110 keeps 100.
        PAIRS.put(p.a(), new State(p, now, old != null && old.packet.seated() ? old.seatedAt : now));
    }

    private static State state(UUID id) {
        // Matches either partner, so both members of a pair resolve to the same entry.
        for (var p : PAIRS.values()) if (p.packet.a().equals(id) || p.packet.b().equals(id)) return p;
        return null;
    }

    public static boolean active(LivingEntity actor) {
        return state(actor.getUUID()) != null;
    }

    public static float blend(LivingEntity actor) {
        State s = state(actor.getUUID());
        // Only seated pairs flagged human get the pose; every other case yields 0.
        if (s == null || !s.packet.seated() || !s.packet.human()) return 0F;
        // Eases in over 14 ticks, counting the partial frame: 7 ticks after seating with frame
        // time 0 gives t = 0.5, and the smoothstep also gives 0.5.
        float t = Math.min(1F, (actor.level().getGameTime() - s.seatedAt + Minecraft.getInstance().getFrameTime()) / 14F);
        // smoothstep ease-in of the seated pose
        return t * t * (3F - 2F * t);
    }

    /**
     * The order matters because POSES arrays are indexed by it; player models add five overlay
     * parts for 12 in all, other humanoids have 7.
     */
    private static ModelPart[] parts(HumanoidModel<?> m) {
        if (m instanceof PlayerModel<?> p) return new ModelPart[] {
            m.head, m.body, m.rightArm, m.leftArm, m.rightLeg, m.leftLeg, m.hat, p.jacket,
            p.leftSleeve, p.rightSleeve, p.leftPants, p.rightPants
        };
        return new ModelPart[] { m.head, m.body, m.rightArm, m.leftArm, m.rightLeg, m.leftLeg, m.hat };
    }

    public static void reset(HumanoidModel<?> m) {
        // Removing the saved poses means a second reset without a new pose only unbinds meshes.
        var saved = POSES.remove(m);
        var all = parts(m);
        for (int i = 0; i < all.length; i++) {
            MeditationLimbMesh.bind(all[i], null);
            if (saved != null) all[i].loadPose(saved[i]);
        }
    }

    public static boolean posed(HumanoidModel<?> model) {
        return POSES.containsKey(model);
    }

    /**
     * Passes only the four limb bindings through MeditationLimbMesh.copy; head and body are not
     * included.
     */
    public static void copy(HumanoidModel<?> from, HumanoidModel<?> to) {
        MeditationLimbMesh.copy(from.rightArm, to.rightArm);
        MeditationLimbMesh.copy(from.leftArm, to.leftArm);
        MeditationLimbMesh.copy(from.rightLeg, to.rightLeg);
        MeditationLimbMesh.copy(from.leftLeg, to.leftLeg);
    }

    private static void limb(ModelPart part, MeditationPose.Limb limb, float f) {
        var joint = MeditationPose.joint(limb, f);
        Vector3f a = joint.angles();
        part.setRotation(a.x, a.y, a.z);
        // The bend stays bound to the part until reset binds null.
        MeditationLimbMesh.bind(part, new MeditationLimbMesh.Bend(joint.cut(), joint.lower()));
    }

    public static void finishPose(HumanoidModel<?> model, LivingEntity actor) {
        if (blend(actor) <= 0F) return;
        // Restoring first keeps repeated calls stable: without it a second call would save
        // already-posed parts and add the y offset again.
        reset(model);
        pose(model, actor);
    }

    public static void pose(HumanoidModel<?> m, LivingEntity actor) {
        pose(m, blend(actor));
    }

    public static void pose(HumanoidModel<?> m, float f) {
        // At 0 nothing is saved, so posed() stays false and reset has nothing to restore.
        if (f <= 0F) return;
        var all = parts(m);
        PartPose[] old = new PartPose[all.length];
        for (int i = 0; i < all.length; i++) {
            old[i] = all[i].storePose();
            // Every part shifts by 8F times f on y: a full blend moves the model 8 units, a half
            // blend 4.
            all[i].y += 8.0F * f;
        }
        POSES.put(m, old);
        // Body tilt and head pitch fade toward zero as f reaches 1; head yaw is left alone.
        m.body.xRot *= 1F - f;
        m.body.zRot *= 1F - f;
        m.head.xRot *= 1F - f;
        limb(m.rightLeg, MeditationPose.Limb.RIGHT_LEG, f);
        limb(m.leftLeg, MeditationPose.Limb.LEFT_LEG, f);
        limb(m.rightArm, MeditationPose.Limb.RIGHT_ARM, f);
        limb(m.leftArm, MeditationPose.Limb.LEFT_ARM, f);
        // Overlays copy the base parts after the limbs are set, otherwise they would keep the
        // angles from before the pose.
        m.hat.copyFrom(m.head);
        if (m instanceof PlayerModel<?> p) {
            p.jacket.copyFrom(m.body);
            p.leftSleeve.copyFrom(m.leftArm); p.rightSleeve.copyFrom(m.rightArm);
            p.leftPants.copyFrom(m.leftLeg); p.rightPants.copyFrom(m.rightLeg);
            MeditationLimbMesh.copy(m.leftArm, p.leftSleeve); MeditationLimbMesh.copy(m.rightArm, p.rightSleeve);
            MeditationLimbMesh.copy(m.leftLeg, p.leftPants); MeditationLimbMesh.copy(m.rightLeg, p.rightPants);
        }
    }

    @SubscribeEvent
    public static void input(MovementInputUpdateEvent e) {
        // Either partner of any tracked pair, seated or not, loses walking, strafing and jumping.
        if (!active(e.getEntity())) return;
        Input i = e.getInput();
        i.forwardImpulse = 0F; i.leftImpulse = 0F; i.jumping = false;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.getInstance();
        // Leaving or switching levels empties the pairs and skips the rest of this tick.
        if (mc.level == null || mc.level != world) { PAIRS.clear(); world = mc.level; return; }
        long now = mc.level.getGameTime();
        // Entries unseen for over 30 ticks expire; one seen in the future means game time went
        // back, and it is dropped too.
        PAIRS.values().removeIf(p -> now - p.seen > 30L || now < p.seen);
        for (var s : PAIRS.values()) {
            if (s.packet.progress() <= 0) continue;
            LivingEntity a = find(s.packet.a());
            LivingEntity b = find(s.packet.b());
            // Hearts appear only for pairs not flagged human, with both partners loaded, once
            // every 20 game ticks.
            if (a == null || b == null || s.packet.human() || now % 20L != 0L) continue;
            for (LivingEntity actor : List.of(a, b))
                mc.level.addParticle(ParticleTypes.HEART, actor.getX(),
                    actor.getY() + actor.getBbHeight() + 0.15, actor.getZ(), 0, 0.015, 0);
        }
    }

    private static LivingEntity find(UUID id) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return null;
        // Partners outside the rendered entity list come back null, and callers skip the pair.
        for (Entity e : mc.level.entitiesForRendering())
            if (e instanceof LivingEntity l && e.getUUID().equals(id)) return l;
        return null;
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent e) {
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS || PAIRS.isEmpty()) return;
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        // With depth writes off, overlapping puffs don't hide each other; with culling off, quads
        // show from both sides.
        RenderSystem.depthMask(false);
        try {
            for (var s : PAIRS.values()) {
                // Mist appears only for seated pairs with some progress.
                if (!s.packet.seated() || s.packet.progress() <= 0) continue;
                LivingEntity a = find(s.packet.a());
                LivingEntity b = find(s.packet.b());
                if (a == null || b == null) continue;
                CompanionMist.render(e.getPoseStack(), a.position(), b.position(), e.getCamera().getPosition(),
                    e.getCamera().rotation(), a.level().getGameTime(), e.getPartialTick(), s.packet.progress());
            }
        } finally {
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RenderSystem.disableBlend();
        }
    }

    @SubscribeEvent
    public static void hud(RenderGuiEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        // No HUD line while a screen is open or the GUI is hidden.
        if (mc.player == null || mc.screen != null || mc.options.hideGui) return;
        State s = state(mc.player.getUUID());
        if (s == null) return;
        // The argument is progress/20 capped at 60: progress 400 gives 20, and 1500 gives 60.
        MutableComponent text = Component.translatable(s.packet.progress() > 0 ? "companion.practice.progress"
            : "companion.practice.ready", Math.min(60, s.packet.progress() / 20));
        // Places the text above the taller of Forge's left and right HUD stacks, at least 39, or
        // 49 when the GUI isn't a ForgeGui.
        int stack = mc.gui instanceof ForgeGui gui ? Math.max(39, Math.max(gui.leftHeight, gui.rightHeight)) : 49;
        int x = mc.getWindow().getGuiScaledWidth() / 2;
        int y = mc.getWindow().getGuiScaledHeight() - stack - 26;
        e.getGuiGraphics().drawCenteredString(mc.font, text, x, y, 0xC8F2F5);
        if (s.packet.progress() > 0) {
            // The track is 120 pixels wide and the fill grows one pixel per 10 progress, so 600
            // fills half and 1200 or more fills it.
            e.getGuiGraphics().fill(x - 60, y + 11, x + 60, y + 13, 0x99213240);
            e.getGuiGraphics().fill(x - 60, y + 11, x - 60 + Math.min(120, s.packet.progress() / 10), y + 13, 0xDD84E0E9);
        }
    }

}
