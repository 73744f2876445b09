/*
 * Keeps a bounded client-side list of equipment proc effects that arrive as packets, and draws
 * each one as an orbiting item icon with a colored halo near an anchor entity. onProc checks a
 * packet, skips repeats by proc token, records it, and spawns a ring of particles once.
 * onClientTick prunes expired procs and tokens at the end of each tick, and onRenderLiving draws
 * each live proc when its anchor entity is rendered. ACTIVE, SEEN_TOKENS and currentLevel are
 * shared static state, and ensureLevel wipes all of it when the client level instance changes, so
 * entity ids from one level are never looked up in another.
 */
package com.teldavo.cultivation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.teldavo.cultivation.cultivation.equipment.EquipmentProcPresentationRules;
import com.teldavo.cultivation.network.EquipmentProcVisualPacket;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Client-only proc presentation that never mutates combat-readable entity state. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class EquipmentProcVisualHandler {
    /**
     * Cap on procs being drawn at once; onProc evicts from index 0, the oldest, to make room.
     */
    private static final int MAX_ACTIVE = 64;
    /**
     * Cap on remembered tokens; the LinkedHashMap keeps insertion order, so eviction in onProc
     * drops the earliest-seen token first.
     */
    private static final int MAX_SEEN_TOKENS = 256;
    /**
     * Squared limit of 96 blocks, so it can be compared with a squared distance without taking a
     * square root.
     */
    private static final double MAX_DISTANCE_SQR = 96.0 * 96.0;
    private static final List<ActiveProc> ACTIVE = new ArrayList<>();
    /**
     * Maps a proc token to the game time after which it may be forgotten, so a repeated packet is
     * ignored even after its proc has ended or was never shown.
     */
    private static final LinkedHashMap<UUID, Long> SEEN_TOKENS = new LinkedHashMap<>();
    /**
     * Level that ACTIVE and SEEN_TOKENS belong to; null after clear().
     */
    private static ClientLevel currentLevel;

    private EquipmentProcVisualHandler() {}

    /**
     * Checks run in order and stop at the first failure. The token is recorded before the anchor
     * lookup, so a packet whose entities are not loaded still counts as seen and a copy of it is
     * dropped.
     */
    public static void onProc(EquipmentProcVisualPacket packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null || packet == null || packet.style().isRetired()) {
            return;
        }
        // Must come before the token check, so tokens left from a previous level are cleared
        // rather than suppressing packets in the new one.
        ensureLevel(level);
        if (SEEN_TOKENS.containsKey(packet.procToken())) {
            return;
        }
        long now = level.m_46467_();
        // Example: start 100, duration 40, now 140 gives 40 >= 40, so a finished proc is ignored;
        // arriving at now 120, it is still shown for its last 20 ticks.
        if (now - packet.startGameTime() >= packet.durationTicks()) {
            return;
        }
        Item presentedItem = ForgeRegistries.ITEMS.getValue(packet.itemId());
        // Returning here leaves the token unrecorded, so a later copy of this packet is evaluated
        // again.
        if (presentedItem == null || presentedItem == Items.f_41852_) {
            return;
        }
        // The hasNext check cannot fail while size is at least MAX_SEEN_TOKENS; it only stops the
        // loop from spinning.
        while (SEEN_TOKENS.size() >= MAX_SEEN_TOKENS) {
            Iterator<UUID> iterator = SEEN_TOKENS.keySet().iterator();
            if (!iterator.hasNext()) {
                break;
            }
            iterator.next();
            iterator.remove();
        }
        // The token is kept 20 ticks past the proc's end: start 100 and duration 40 store 160, and
        // onClientTick drops it once now exceeds 160.
        SEEN_TOKENS.put(packet.procToken(), packet.startGameTime() + packet.durationTicks() + 20L);

        // Only the item id arrives, so the icon is a fresh one-item stack of that item.
        ActiveProc proc = new ActiveProc(
            packet.ownerUuid(),
            packet.ownerEntityId(),
            packet.targetEntityId(),
            new ItemStack(presentedItem),
            packet.style(),
            packet.seed(),
            packet.startGameTime(),
            packet.durationTicks(),
            packet.procToken()
        );
        // No anchor means nothing to draw around; the token is already stored, so this proc is not
        // retried.
        LivingEntity anchor = resolvePresentationAnchor(level, proc);
        if (anchor == null) {
            return;
        }
        while (ACTIVE.size() >= MAX_ACTIVE) {
            ACTIVE.remove(0);
        }
        ACTIVE.add(proc);
        spawnInitialParticles(level, proc, anchor);
    }

    /**
     * Acts only in the END phase, so pruning runs once per client tick.
     */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // No level means no world is loaded, so all procs and tokens are dropped.
        if (level == null) {
            clear();
            return;
        }
        ensureLevel(level);
        long now = level.m_46467_();
        // Same expiry rule as onProc: a proc ends once now minus start reaches its duration.
        ACTIVE.removeIf(proc -> now - proc.startGameTime >= proc.durationTicks);
        SEEN_TOKENS.entrySet().removeIf(entry -> entry.getValue() < now);
    }

    /**
     * Called after each living entity renders and draws every active proc anchored to that entity
     * using the event's pose stack. Entities whose m_20280_ value from the local player exceeds
     * MAX_DISTANCE_SQR are skipped.
     */
    @SubscribeEvent
    public static void onRenderLiving(RenderLivingEvent.Post<?, ?> event) {
        if (ACTIVE.isEmpty()) {
            return;
        }
        LivingEntity renderedEntity = event.getEntity();
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91074_.m_20280_(renderedEntity) > MAX_DISTANCE_SQR) {
            return;
        }
        float partialTick = event.getPartialTick();
        for (ActiveProc proc : ACTIVE) {
            // Resolved again on every frame because it depends on which entities are currently
            // loaded, so the anchor can move between owner and target while the proc runs.
            LivingEntity anchor = resolvePresentationAnchor(minecraft.f_91073_, proc);
            if (anchor != renderedEntity) {
                continue;
            }
            float age = age(anchor.m_9236_().m_46467_(), proc, partialTick);
            // Repeats the expiry test because onClientTick prunes only once per tick, while frames
            // render between ticks.
            if (age < 0.0F || age >= proc.durationTicks) {
                continue;
            }
            renderWorldIcon(event.getPoseStack(), event, anchor, proc, age);
        }
    }

    /**
     * The icon circles the anchor at radius 0.62, raised by anchor.m_20206_() plus 0.24 and a
     * small bob, and fades out over the last 28% of the duration.
     */
    private static void renderWorldIcon(
        PoseStack pose,
        RenderLivingEvent.Post<?, ?> event,
        LivingEntity anchor,
        ActiveProc proc,
        float age
    ) {
        float normalized = age / proc.durationTicks;
        // Example: duration 40 and age 34 give normalized 0.85 and fade (1 - 0.85) / 0.28, about
        // 0.54; below 0.72 the fade stays at 1.
        float fade = normalized < 0.72F ? 1.0F : (1.0F - normalized) / 0.28F;
        // The orbit advances 13 degrees per tick, offset by the seed's low 8 bits so that procs
        // starting together sit at different angles; the bob phase uses the seed's low 5 bits.
        float orbit = age * 13.0F + (proc.seed & 255);
        double radians = Math.toRadians(orbit);
        float bob = (float) Math.sin(age * 0.42F + (proc.seed & 31)) * 0.08F;

        // Paired with the pop at the end of the method, so these transforms do not carry over into
        // other procs or later rendering.
        pose.m_85836_();
        pose.m_85837_(
            Math.cos(radians) * 0.62,
            anchor.m_20206_() + 0.24 + bob,
            Math.sin(radians) * 0.62
        );
        // Applies the rotation returned by the m_91290_ dispatcher, then a 180-degree turn and a
        // sine wobble of up to 7 degrees.
        pose.m_252781_(Minecraft.m_91087_().m_91290_().m_253208_());
        pose.m_252781_(Axis.f_252436_.m_252977_(180.0F));
        pose.m_252781_(Axis.f_252403_.m_252977_((float) Math.sin(age * 0.28F) * 7.0F));

        // Drawn before the 0.68 scale, so the halo's radii are in unscaled units while only the
        // item shrinks.
        drawHalo(pose, event, proc.style.color(), Math.max(0.0F, fade));
        pose.m_85841_(0.68F, 0.68F, 0.68F);
        // Renders with the fixed light value 15728880 and a seed that XORs the anchor's id with
        // the proc seed.
        Minecraft.m_91087_().m_91291_().m_269128_(
            proc.stack,
            ItemDisplayContext.FIXED,
            15728880,
            OverlayTexture.f_118083_,
            pose,
            event.getMultiBufferSource(),
            anchor.m_9236_(),
            anchor.m_19879_() ^ proc.seed
        );
        pose.m_85849_();
    }

    /**
     * Draws a flat ring of 16 quads whose inner edge carries the alpha and whose outer edge is
     * transparent, so the color fades outward. Alpha is 150 times fade, clamped to 0..180; fade
     * 0.54 gives 81, and 0 skips drawing.
     */
    private static void drawHalo(PoseStack pose, RenderLivingEvent.Post<?, ?> event, int color, float fade) {
        int alpha = Math.max(0, Math.min(180, Math.round(150.0F * fade)));
        if (alpha <= 0) {
            return;
        }
        // color is read as 0xRRGGBB; bits above the lowest 24 are ignored.
        int red = (color >> 16) & 0xFF;
        int green = (color >> 8) & 0xFF;
        int blue = color & 0xFF;
        float outerRadius = 0.41F;
        float innerRadius = 0.33F;
        Matrix4f matrix = pose.m_85850_().m_252922_();
        VertexConsumer consumer = event.getMultiBufferSource().m_6299_(RenderType.m_110502_());
        int segments = 16;
        for (int segment = 0; segment < segments; ++segment) {
            double first = Math.PI * 2.0 * segment / segments;
            double second = Math.PI * 2.0 * (segment + 1) / segments;
            // Each quad runs inner-first, outer-first, outer-second, inner-second, giving every
            // segment the same winding; all four sit at z 0.015.
            consumer.m_252986_(matrix, (float) Math.cos(first) * innerRadius, (float) Math.sin(first) * innerRadius, 0.015F)
                .m_6122_(red, green, blue, alpha)
                .m_5752_();
            consumer.m_252986_(matrix, (float) Math.cos(first) * outerRadius, (float) Math.sin(first) * outerRadius, 0.015F)
                .m_6122_(red, green, blue, 0)
                .m_5752_();
            consumer.m_252986_(matrix, (float) Math.cos(second) * outerRadius, (float) Math.sin(second) * outerRadius, 0.015F)
                .m_6122_(red, green, blue, 0)
                .m_5752_();
            consumer.m_252986_(matrix, (float) Math.cos(second) * innerRadius, (float) Math.sin(second) * innerRadius, 0.015F)
                .m_6122_(red, green, blue, alpha)
                .m_5752_();
        }
    }

    /**
     * Runs only once, on arrival: a ring of particles around the anchor, plus one above a distinct
     * living target. Styles without a particle spawn nothing.
     */
    private static void spawnInitialParticles(ClientLevel level, ActiveProc proc, LivingEntity anchor) {
        ParticleOptions primary = particleFor(proc.style);
        if (primary == null) {
            return;
        }
        // THUNDER spreads 14 particles evenly by angle, every other style 9.
        int count = proc.style == EquipmentProcVisualPacket.VisualStyle.THUNDER ? 14 : 9;
        for (int i = 0; i < count; ++i) {
            double angle = Math.PI * 2.0 * i / count;
            // Radius cycles through 0.48, 0.54 and 0.60, and the height factor through 0.35, 0.47,
            // 0.59 and 0.71; i = 5 gives radius 0.60 and factor 0.47.
            double radius = 0.48 + (i % 3) * 0.06;
            double x = anchor.m_20185_() + Math.cos(angle) * radius;
            double y = anchor.m_20186_() + anchor.m_20206_() * (0.35 + (i % 4) * 0.12);
            double z = anchor.m_20189_() + Math.sin(angle) * radius;
            level.m_7106_(primary, x, y, z, Math.cos(angle) * 0.025, 0.035, Math.sin(angle) * 0.025);
        }
        // A negative id means no target, and the extra particle is skipped when the anchor is the
        // target itself.
        if (proc.targetEntityId >= 0 && anchor.m_19879_() != proc.targetEntityId) {
            Entity target = level.m_6815_(proc.targetEntityId);
            if (target instanceof LivingEntity) {
                level.m_7106_(primary, target.m_20185_(), target.m_20186_() + target.m_20206_(), target.m_20189_(), 0.0, 0.04, 0.0);
            }
        }
    }

    /**
     * Looks up owner and target by entity id, and EquipmentProcPresentationRules picks which one
     * to use. The owner matches only if it is living and its UUID equals the packet's, so an id
     * now held by a different entity does not count as the owner.
     */
    private static LivingEntity resolvePresentationAnchor(ClientLevel level, ActiveProc proc) {
        Entity ownerEntity = level.m_6815_(proc.ownerEntityId);
        boolean ownerIdentityMatches = ownerEntity instanceof LivingEntity living
            && living.m_20148_().equals(proc.ownerUuid);
        Entity targetEntity = proc.targetEntityId < 0 ? null : level.m_6815_(proc.targetEntityId);
        return switch (EquipmentProcPresentationRules.selectAnchor(
            ownerEntity != null,
            ownerIdentityMatches,
            targetEntity instanceof LivingEntity
        )) {
            case OWNER -> (LivingEntity) ownerEntity;
            case TARGET -> (LivingEntity) targetEntity;
            case NONE -> null;
        };
    }

    /**
     * The four styles that map to null skip particles only; their icon and halo are still drawn.
     * Dust styles build a new options object on each call.
     */
    private static ParticleOptions particleFor(EquipmentProcVisualPacket.VisualStyle style) {
        return switch (style) {
            case FIRE -> ParticleTypes.f_123744_;
            case WATER -> ParticleTypes.f_123769_;
            case WOOD -> ParticleTypes.f_123748_;
            case EARTH -> new DustParticleOptions(new Vector3f(0.68F, 0.44F, 0.20F), 0.8F);
            case METAL -> new DustParticleOptions(new Vector3f(0.82F, 0.88F, 0.94F), 0.9F);
            case GUARD -> new DustParticleOptions(new Vector3f(0.40F, 0.80F, 0.62F), 0.9F);
            case CLEANSE -> ParticleTypes.f_175828_;
            case WIND -> ParticleTypes.f_123796_;
            case SPIRIT -> ParticleTypes.f_123810_;
            case SPIRIT_SEIZING -> ParticleTypes.f_123746_;
            case BIND -> new DustParticleOptions(new Vector3f(0.72F, 0.52F, 0.30F), 0.85F);
            case BASTION -> new DustParticleOptions(new Vector3f(0.72F, 0.64F, 0.42F), 1.0F);
            case ORIGIN_RETURNING -> ParticleTypes.f_123748_;
            case PEERLESS -> ParticleTypes.f_123796_;
            case THUNDER -> ParticleTypes.f_175830_;
            case QI -> ParticleTypes.f_123809_;
            case FOUR_SYMBOLS -> ParticleTypes.f_123810_;
            case UMBRELLA, SHUTTLE, UNDYING, THREE_TALENTS -> null;
        };
    }

    /**
     * Example: now 110, start 100, partialTick 0.5 gives 10.5; a start later than now gives 0, not
     * a negative age.
     */
    private static float age(long now, ActiveProc proc, float partialTick) {
        return Math.max(0.0F, (float) (now - proc.startGameTime) + partialTick);
    }

    /**
     * Compares levels by identity; a different instance clears procs and tokens before being
     * adopted.
     */
    private static void ensureLevel(ClientLevel level) {
        if (currentLevel == null) {
            currentLevel = level;
        } else if (currentLevel != level) {
            clear();
            currentLevel = level;
        }
    }

    private static void clear() {
        ACTIVE.clear();
        SEEN_TOKENS.clear();
        currentLevel = null;
    }

    /**
     * Fixed data from one accepted packet plus its item stack; entity ids are resolved against the
     * level each time they are used.
     */
    private static final class ActiveProc {
        private final UUID ownerUuid;
        private final int ownerEntityId;
        private final int targetEntityId;
        private final ItemStack stack;
        private final EquipmentProcVisualPacket.VisualStyle style;
        private final int seed;
        private final long startGameTime;
        private final int durationTicks;
        private final UUID procToken;

        private ActiveProc(
            UUID ownerUuid,
            int ownerEntityId,
            int targetEntityId,
            ItemStack stack,
            EquipmentProcVisualPacket.VisualStyle style,
            int seed,
            long startGameTime,
            int durationTicks,
            UUID procToken
        ) {
            this.ownerUuid = ownerUuid;
            this.ownerEntityId = ownerEntityId;
            this.targetEntityId = targetEntityId;
            this.stack = stack;
            this.style = style;
            this.seed = seed;
            this.startGameTime = startGameTime;
            this.durationTicks = durationTicks;
            this.procToken = procToken;
        }
    }
}
