/*
 * Keeps the latest overhead vitals packet for each player entity id and draws a status panel above
 * other players in place of the usual name tag. onSync stores packets for the current dimension.
 * profile hands one back only while it still matches the same live entity and is under ten seconds
 * old. The tick and leave handlers prune the map. Every entry point calls refreshWorld first, so a
 * change of client level discards all snapshots; the name-tag handler hides the normal tag for
 * exactly the players that renderLevel then draws for.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.teldavo.cultivation.client.BeastFormClient;
import com.teldavo.cultivation.client.ClientSoulRegistry;
import com.teldavo.cultivation.client.FatePreviewPlayer;
import com.teldavo.cultivation.client.PersonalSpiritShieldStatusClient;
import com.teldavo.cultivation.client.QingqiuTailClient;
import com.teldavo.cultivation.client.SoulVisibilityClient;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.beast.QingqiuBodySize;
import com.teldavo.cultivation.cultivation.race.BeastFormRenderRules;
import com.teldavo.cultivation.network.PlayerOverheadVitalsPacket;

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

/** Replaces the player's overhead nameplate with its status in one streamed, dimension-safe board. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class PlayerOverheadRenderer {
    /**
     * Pairs a packet with the wall-clock millisecond time it arrived, which both profile and tick
     * compare against STALE_MS.
     */
    private record Snapshot(PlayerOverheadVitalsPacket data, long received) {}

    /**
     * Keyed by entity id, so profile also compares UUIDs before handing out a snapshot stored
     * under an id.
     */
    private static final Map<Integer, Snapshot> PROFILES = new HashMap<>();
    /**
     * Level the map belongs to, compared by identity; when the client has no level it is null and
     * onSync drops every packet.
     */
    private static ClientLevel world;
    /**
     * A snapshot received at t=1000 ms is served until t=11000 and rejected from t=11001 on.
     */
    private static final long STALE_MS = 10_000L;

    private PlayerOverheadRenderer() {}

    /**
     * Must run before PROFILES is read or written so entries from a previous level never apply to
     * the new one.
     */
    private static void refreshWorld() {
        ClientLevel current = Minecraft.m_91087_().f_91073_;
        if (world != current) {
            PROFILES.clear();
            world = current;
        }
    }

    public static void onSync(PlayerOverheadVitalsPacket packet) {
        refreshWorld();
        // Packets naming another dimension than the current level's are ignored rather than
        // stored.
        if (world == null || !world.m_46472_().m_135782_().equals(packet.dimension())) return;
        PROFILES.put(packet.entityId(), new Snapshot(packet, System.currentTimeMillis()));
    }

    /**
     * Returns null unless a snapshot exists, the player is in the tracked level, that level
     * resolves the id back to this exact player object, the UUIDs match and the snapshot is within
     * STALE_MS; callers treat null as nothing to draw.
     */
    public static PlayerOverheadVitalsPacket profile(Player player) {
        refreshWorld();
        Snapshot snapshot = PROFILES.get(player.m_19879_());
        return snapshot == null
                || player.m_9236_() != world
                || world.m_6815_(player.m_19879_()) != player
                || !snapshot.data.uuid().equals(player.m_20148_())
                || System.currentTimeMillis() - snapshot.received > STALE_MS
                ? null : snapshot.data;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // The client tick event fires in two phases; pruning only in END does it once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        refreshWorld();
        long now = System.currentTimeMillis();
        // Removes stale entries even for players that are never rendered, so ids that stop syncing
        // do not accumulate.
        PROFILES.values().removeIf(s -> now - s.received > STALE_MS);
    }

    @SubscribeEvent
    public static void leave(EntityLeaveLevelEvent event) {
        // Only entities leaving the tracked level are removed; an event from any other level
        // leaves the map as it is.
        if (event.getLevel() == world) PROFILES.remove(event.getEntity().m_19879_());
    }

    /**
     * Shared gate for the name-tag handler and both render paths: besides the local-player,
     * preview and soul checks and several client and player flags, it needs a squared distance of
     * at most 64*64 = 4096 and a non-null profile.
     */
    private static boolean visible(Player player) {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91074_ != null && player != mc.f_91074_ && !(player instanceof FatePreviewPlayer)
                && !mc.f_91066_.f_92062_ && !player.m_5833_()
                && !player.m_20177_(mc.f_91074_)
                && (!ClientSoulRegistry.isSoul(player.m_20148_())
                        || SoulVisibilityClient.localCanSeeSouls())
                && mc.f_91074_.m_20280_(player) <= 64D * 64D
                && profile(player) != null;
    }

    @SubscribeEvent
    public static void name(RenderNameTagEvent event) {
        // Denying the result hides the default tag exactly when this class draws its own panel, so
        // the two never overlap.
        if (event.getEntity() instanceof Player player && visible(player))
            event.setResult(Event.Result.DENY);
    }

    @SubscribeEvent
    public static void renderLevel(RenderLevelStageEvent event) {
        // Draws once per frame, at the after-entities stage only.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        PoseStack pose = event.getPoseStack();
        Vec3 camera = event.getCamera().m_90583_();
        float partial = event.getPartialTick();
        // One buffer source serves every player and is flushed once after the loop.
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        for (Player player : mc.f_91073_.m_6907_()) {
            if (!visible(player)) continue;
            pose.m_85836_();
            // Each axis is interpolated between the last-tick and current coordinate by the
            // partial tick, then the camera position is subtracted so the panel sits at the
            // player's feet in view space.
            pose.m_85837_(Mth.m_14139_(partial, player.f_19790_, player.m_20185_()) - camera.f_82479_,
                    Mth.m_14139_(partial, player.f_19791_, player.m_20186_()) - camera.f_82480_,
                    Mth.m_14139_(partial, player.f_19792_, player.m_20189_()) - camera.f_82481_);
            // render is public and repeats the visible check itself, so every caller gets the same
            // gating.
            render(player, pose, buffers);
            pose.m_85849_();
        }
        // Ends the batch so the geometry queued for all players is drawn this frame.
        buffers.m_109911_();
    }

    public static void render(Player player, PoseStack pose, MultiBufferSource buffers) {
        if (!visible(player)) return;
        Minecraft mc = Minecraft.m_91087_();
        PlayerOverheadVitalsPacket data = profile(player);
        BeastLineage lineage = BeastFormClient.renderedLineage(player);
        // A player 1.8 blocks tall in no beast form gets 1.8 + 0.72 = 2.52; the fox lineage uses
        // its tail-dependent visual top plus 0.72, and other lineages take their tag height from
        // the lineage rule given the same 0.72.
        double height = lineage == null ? player.m_20206_() + 0.72
                : lineage == BeastLineage.QINGQIU_FOX
                ? QingqiuBodySize.visualTop(QingqiuTailClient.get(player).tails()) + 0.72
                : BeastFormRenderRules.nameTagHeightBlocks(lineage, 0.72F);
        pose.m_85836_();
        pose.m_85837_(0.0, height, 0.0);
        // Turns the panel to the camera orientation so it always faces the viewer.
        pose.m_252781_(mc.m_91290_().m_253208_());
        // Shrinks to text scale and flips X and Y so font coordinates, which grow right and
        // downward, appear upright and unmirrored.
        pose.m_85841_(-0.018F, -0.018F, 0.018F);
        // data is non-null here because visible required a profile just above; health comes from
        // the live entity, while name, realm, identity, morality and qi come from the packet.
        OverheadStatusPanel.render(new OverheadStatusPanel.View(
                Component.m_237110_("hud.teldavo_cultivation.npc_overhead.title",
                        data.name(), data.realm()), data.identity(),
                CultivatorOverheadRenderer.morality(data.morality()),
                CultivatorOverheadRenderer.moralityColor(data.morality()),
                data.currentQi(), data.maxQi(), player.m_21223_(), player.m_21233_(),
                PersonalSpiritShieldStatusClient.overheadStatus(player.m_19879_()), 1.0F),
                pose, buffers, mc.f_91062_);
        pose.m_85849_();
    }
}
