/*
 * Keeps the latest server-sent vitals packet for each other player and uses it to draw a status
 * panel above that player in place of the vanilla name tag. Packets arrive through onSync and are
 * stored with their local receipt time, keyed by entity id. The tick handler prunes old entries,
 * the leave handler removes them, and refreshWorld clears them all whenever the client level
 * object changes. Each frame after entities, renderLevel walks the level's players and draws a
 * panel for each one that visible accepts. The name-tag handler cancels the vanilla tag under that
 * same test, so a player keeps the vanilla tag whenever no panel is drawn.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.teldavo.cultivation.client.BeastFormClient;
import com.teldavo.cultivation.client.ClientSoulRegistry;
import com.teldavo.cultivation.client.FatePreviewPlayer;
import com.teldavo.cultivation.client.LongBodyOverheadAnchor;
import com.teldavo.cultivation.client.PersonalSpiritShieldStatusClient;
import com.teldavo.cultivation.client.SoulVisibilityClient;
import com.teldavo.cultivation.cultivation.MoralityHelper;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.network.PlayerOverheadVitalsPacket;
import com.teldavo.cultivation.util.OverheadPanelAnchor;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Draws a status panel above other players from server-synced vitals snapshots,
 * replacing their vanilla name tag while a fresh snapshot is available.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class PlayerOverheadRenderer {

    /**
     * Pairs a packet with the local System.currentTimeMillis() at arrival, so age is measured from
     * receipt and not from any server clock.
     */
    private record Snapshot(PlayerOverheadVitalsPacket data, long received) {}

    /**
     * Keyed by entity id, so a newer packet for the same id replaces the older one; an id later
     * reused by a different player is caught by the uuid check in profile.
     */
    private static final Map<Integer, Snapshot> PROFILES = new HashMap<>();
    /**
     * The level the stored snapshots belong to, compared by identity rather than by dimension.
     */
    private static ClientLevel world;
    /** Snapshots older than this are ignored and pruned. */
    private static final long STALE_MS = 10000L;

    /** Drops all snapshots when the client level changes. */
    private static void refreshWorld() {
        ClientLevel current = Minecraft.m_91087_().f_91073_;
        // A new level object, or null when no level is loaded, clears every snapshot, even when
        // the new level is the same dimension.
        if (world != current) {
            PROFILES.clear();
            world = current;
        }
    }

    /**
     * Stores a packet only if its dimension matches the current level; packets for another
     * dimension, or arriving with no level, are dropped.
     */
    public static void onSync(PlayerOverheadVitalsPacket packet) {
        refreshWorld();
        if (world == null || !world.m_46472_().m_135782_().equals(packet.dimension())) {
            return;
        }
        PROFILES.put(packet.entityId(), new Snapshot(packet, System.currentTimeMillis()));
    }

    /**
     * Returns null unless the snapshot is still valid for this exact Player. For example, a packet
     * received at t=1000 ms is still returned at t=11000, since the age of 10000 is not greater
     * than STALE_MS, but not at t=11001.
     */
    public static PlayerOverheadVitalsPacket profile(Player player) {
        refreshWorld();
        Snapshot s = PROFILES.get(player.m_19879_());
        // Besides age, the player must be in the tracked level, the id must still resolve to this
        // same object, and the uuid must match.
        if (s == null || player.m_9236_() != world
                || world.m_6815_(player.m_19879_()) != player
                || !s.data.uuid().equals(player.m_20148_())
                || System.currentTimeMillis() - s.received > STALE_MS) {
            return null;
        }
        return s.data;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Pruning runs once per client tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END) return;
        refreshWorld();
        long now = System.currentTimeMillis();
        // This only bounds memory: profile rejects old entries by itself, even between ticks.
        PROFILES.values().removeIf(snapshot -> now - snapshot.received > STALE_MS);
    }

    @SubscribeEvent
    public static void leave(EntityLeaveLevelEvent event) {
        // Leave events from any other level are ignored, so the map is left unchanged.
        if (event.getLevel() == world) {
            PROFILES.remove(event.getEntity().m_19879_());
        }
    }

    /**
     * A single test shared by name-tag suppression and panel drawing. It excludes the local
     * player, preview players, spectators and others by the shown checks, hides registered souls
     * unless the local player can see souls, and ends with a distance limit of 4096.0 and the
     * requirement of a valid snapshot.
     */
    private static boolean visible(Player target) {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91074_ != null && target != mc.f_91074_
                && !((Object) target instanceof FatePreviewPlayer)
                && !mc.f_91066_.f_92062_ && !target.m_5833_()
                && !target.m_20177_(mc.f_91074_)
                && (!ClientSoulRegistry.isSoul(target.m_20148_())
                || SoulVisibilityClient.localCanSeeSouls())
                && mc.f_91074_.m_20280_(target) <= 4096.0D
                && profile(target) != null;
    }

    @SubscribeEvent
    public static void name(RenderNameTagEvent event) {
        if (event.getEntity() instanceof Player player && visible(player)) {
            // Cancels the vanilla tag only when this class will draw its own panel for the player.
            event.setResult(Event.Result.DENY);
        }
    }

    @SubscribeEvent
    public static void renderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        PoseStack pose = event.getPoseStack();
        Vec3 camera = event.getCamera().m_90583_();
        float pt = event.getPartialTick();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        // Each player in the level is tested; visible filters out the local player and players
        // without a valid snapshot.
        for (Player player : mc.f_91073_.m_6907_()) {
            if (!visible(player)) continue;
            pose.m_85836_();
            // Interpolates each coordinate between its previous and current value by the partial
            // tick, then subtracts the camera position so the pose sits at the player's feet
            // relative to the camera.
            pose.m_85837_(Mth.m_14139_(pt, player.f_19790_, player.m_20185_()) - camera.f_82479_,
                    Mth.m_14139_(pt, player.f_19791_, player.m_20186_()) - camera.f_82480_,
                    Mth.m_14139_(pt, player.f_19792_, player.m_20189_()) - camera.f_82481_);
            render(player, pose, buffers);
            pose.m_85849_();
        }
        // One flush after the loop sends all panels queued in this shared buffer at once.
        buffers.m_109911_();
    }

    /**
     * Expects the pose already placed at the target's origin. Because visible requires profile to
     * be non-null, p is set when the method gets past the first check.
     */
    public static void render(Player target, PoseStack pose, MultiBufferSource buffers) {
        if (!visible(target)) return;
        Minecraft mc = Minecraft.m_91087_();
        PlayerOverheadVitalsPacket p = profile(target);

        BeastLineage renderedLineage = BeastFormClient.renderedLineage(target);
        Vec3 panelOffset;
        // Long bodies anchor the panel at their collision top; others sit above their visual height.
        if (OverheadPanelAnchor.usesCollisionTop(renderedLineage)) {
            panelOffset = LongBodyOverheadAnchor.relativePosition(target, pose);
        } else {
            double height = BeastFormClient.visualHeight(target, renderedLineage);
            // Other bodies place the panel 0.72 above their visual height, for example 2.52 for a
            // height of 1.8.
            panelOffset = new Vec3(0, height + 0.72, 0);
        }
        pose.m_85836_();
        pose.m_85837_(panelOffset.f_82479_, panelOffset.f_82480_, panelOffset.f_82481_);
        // Applies the rotation from the entity render dispatcher, then a 0.018 scale with X and Y
        // negated, so that positive Y in panel units points downward.
        pose.m_252781_(mc.m_91290_().m_253208_());
        pose.m_85841_(-0.018F, -0.018F, 0.018F);
        // A mowu packet replaces both the morality label and its colour with fixed values. Qi
        // comes from the packet, while the two values after it are read from the live player
        // entity.
        OverheadStatusPanel.render(new OverheadStatusPanel.View(
                Component.m_237110_("hud.teldavo_cultivation.npc_overhead.title",
                        p.name(), p.realm()),
                p.identity(),
                p.mowu() ? MoralityHelper.mowuLabel()
                        : CultivatorOverheadRenderer.morality(p.morality()),
                p.mowu() ? -7513171
                        : CultivatorOverheadRenderer.moralityColor(p.morality()),
                p.currentQi(), p.maxQi(), target.m_21223_(), target.m_21233_(),
                PersonalSpiritShieldStatusClient.overheadStatus(target.m_19879_()),
                1.0F), pose, buffers, mc.f_91062_);
        pose.m_85849_();
    }

    private PlayerOverheadRenderer() {
    }
}
