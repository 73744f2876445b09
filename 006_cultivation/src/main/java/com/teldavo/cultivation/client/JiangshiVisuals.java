/*
 * Client-side drawing and input hooks for jiangshi effects, all driven by keys stored in each
 * entity's persistent data. `receive` replaces those keys with the state a server packet carries.
 * The event handlers then read the keys every frame or input tick. They hide the coffin item in
 * hand during a ritual, lay coffin occupants flat and freeze movement while the player is held. In
 * the level render pass they draw dodge afterimages, mist puffs, ritual scenes, attached paper
 * items and drain smoke streams. `SHADOWS` caches one model per stage until `reset` clears it.
 */
package com.teldavo.cultivation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.teldavo.cultivation.block.JiangshiCoffinBlock;
import com.teldavo.cultivation.client.model.jiangshi.JiangshiModel;
import com.teldavo.cultivation.client.renderer.JiangshiCoffinRenderer;
import com.teldavo.cultivation.client.renderer.JiangshiFxMaterial;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.beast.JiangshiCoffinRitual;
import com.teldavo.cultivation.cultivation.beast.JiangshiRules;
import com.teldavo.cultivation.cultivation.beast.JiangshiSpecies;
import com.teldavo.cultivation.entity.BeastAnimationSource;
import com.teldavo.cultivation.entity.JiangshiEntity;
import com.teldavo.cultivation.entity.SeatEntity;
import com.teldavo.cultivation.entity.npc.CorpseEntity;
import com.teldavo.cultivation.item.JiangshiCoffinItem;
import com.teldavo.cultivation.network.JiangshiStatePacket;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class JiangshiVisuals {
    /**
     * The entity is found by network id and must also match the packet's UUID, so a packet for an
     * entity whose id has since been reused is dropped.
     */
    public static void receive(JiangshiStatePacket packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || packet.state() == null) return;
        Entity entity = minecraft.f_91073_.m_6815_(packet.id());
        if (entity == null || !entity.m_20148_().equals(packet.uuid())) return;
        // Every listed key is removed before the merge, so a key missing from the new state does
        // not linger from the previous one.
        for (String key : List.of("JiangshiPaper173", "JiangshiSealed173", "JiangshiDraining173",
                "JiangshiDrainTargets344", "JiangshiSiphonEnd344", "JiangshiGripStart343",
                "JiangshiGripTarget343", "JiangshiHeld173", "JiangshiCoffinRitual173", "JiangshiDodgeRight173",
                "JiangshiDodgeStart173", "JiangshiDodgeX173", "JiangshiDodgeY173", "JiangshiDodgeZ173",
                "JiangshiStoreHidden173")) entity.getPersistentData().m_128473_(key);
        entity.getPersistentData().m_128391_(packet.state());
    }

    /**
     * While the local player has a coffin ritual key, the first-person hand render is cancelled
     * whenever the held stack is a coffin item.
     */
    @SubscribeEvent
    public static void hand(RenderHandEvent event) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player != null && player.getPersistentData().m_128441_("JiangshiCoffinRitual173")
                && event.getItemStack().m_41720_() instanceof JiangshiCoffinItem) event.setCanceled(true);
    }

    /**
     * Holds the players whose pose `lie` pushed, so `lieEnd` pops exactly those. The weak keys
     * keep unloaded players from being held in memory.
     */
    private static final Set<Player> LYING = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Skips players who are not in a coffin and players drawn in a beast form.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void lie(RenderPlayerEvent.Pre event) {
        Player player = event.getEntity();
        if (!JiangshiRules.inCoffin(player) || BeastFormClient.renderedLineage(player) != null) return;
        // The cast relies on `inCoffin` meaning the vehicle is a `SeatEntity`; any other vehicle
        // would throw here.
        SeatEntity seat = (SeatEntity) player.m_20202_();
        // Yaw comes from the FACING of the coffin block at the seat's cushion, so the body lines
        // up with the coffin rather than with where the player looks.
        float yaw = player.m_9236_().m_8055_(seat.cushionPosition()).m_61143_(JiangshiCoffinBlock.FACING).m_122435_();
        PoseStack pose = event.getPoseStack();
        // This push is only undone in `lieEnd`, so these transforms wrap the whole player render.
        pose.m_85836_();
        pose.m_252781_(Axis.f_252436_.m_252977_(180.0F - yaw));
        // Lay the player flat inside the coffin (+90 degrees around X).
        pose.m_85837_(0.0, 0.28, -0.9);
        pose.m_252781_(Axis.f_252529_.m_252977_(90.0F));
        pose.m_252781_(Axis.f_252436_.m_252977_(player.f_20883_ - 180.0F));
        LYING.add(player);
    }
    @SubscribeEvent
    public static void lieEnd(RenderPlayerEvent.Post event) {
        if (LYING.remove(event.getEntity())) event.getPoseStack().m_85849_();
    }

    /**
     * Zeroes all three rotation fields on the seven listed parts, so the body lies straight with
     * no limb swing or head turn. It must run after the model's own pose setup, or that setup
     * would overwrite it.
     */
    public static void lyingLimbs(HumanoidModel<?> model, LivingEntity living) {
        if (!JiangshiRules.inCoffin(living)) return;
        for (ModelPart part : List.of(model.f_102808_, model.f_102809_, model.f_102810_,
                model.f_102812_, model.f_102811_, model.f_102814_, model.f_102813_)) {
            part.f_104205_ = 0.0F;
            part.f_104204_ = 0.0F;
            part.f_104203_ = 0.0F;
        }
    }

    /**
     * While `JiangshiHeld173` is true, both movement axes are zeroed and all five input flags are
     * cleared, so the held local player produces no movement input.
     */
    @SubscribeEvent
    public static void movement(MovementInputUpdateEvent event) {
        if (!event.getEntity().getPersistentData().m_128471_("JiangshiHeld173")) return;
        var input = event.getInput();
        input.f_108567_ = 0.0F;
        input.f_108566_ = 0.0F;
        input.f_108572_ = false;
        input.f_108571_ = false;
        input.f_108570_ = false;
        input.f_108569_ = false;
        input.f_108568_ = false;
    }

    /**
     * Lazily built models indexed by stage (0–7), filled by `shadow` and emptied by `reset`.
     */
    private static final JiangshiModel[] SHADOWS = new JiangshiModel[8];
    /**
     * Drops the cached models and FX materials so both are rebuilt on their next use.
     */
    public static void reset() {
        Arrays.fill(SHADOWS, null);
        JiangshiFxMaterial.clear();
    }

    /**
     * Draws five camera-facing smoke quads around a stage-2 living entity during the first 16
     * ticks of animation tracks 3, 4, 6 or 39. It returns true only when it drew, so `render` can
     * count the draw toward its cap of 64. Dead or store-hidden entities are skipped, and so is
     * the local player when this camera check holds.
     */
    private static boolean greenMist(Entity entity, RenderLevelStageEvent event,
            net.minecraft.client.renderer.MultiBufferSource buffers, Vec3 camera) {
        if (!(entity instanceof LivingEntity living) || !entity.m_6084_()
                || entity.getPersistentData().m_128471_("JiangshiStoreHidden173")) return false;
        Minecraft minecraft = Minecraft.m_91087_();
        if (entity == minecraft.f_91074_ && minecraft.f_91066_.m_92176_().m_90612_()) return false;
        BeastAnimationSource animation;
        // A `JiangshiEntity` supplies its own animation. Other entities use their beast-form
        // state, which is first ticked to the current game time so its track and start time are
        // current.
        if (entity instanceof JiangshiEntity jiangshi) {
            if (jiangshi.stage() != 2) return false;
            animation = jiangshi;
        } else {
            BeastLineage lineage = BeastFormClient.renderedLineage(living);
            if (JiangshiRules.stage(lineage) != 2) return false;
            BeastFormAnimState form = BeastFormClient.animationFor(living, lineage);
            form.tickClient(entity.m_9236_().m_46467_());
            animation = form;
        }
        int track = animation.animationTrackNetworkId();
        if (track != 3 && track != 4 && track != 6 && track != 39) return false;
        // Age is in ticks and includes the partial tick, so the puff moves smoothly between ticks.
        float age = entity.m_9236_().m_46467_() - animation.animationStartGameTime()
                + event.getPartialTick();
        if (age < 0.0F || age >= 16.0F) return false;
        ResourceLocation texture = ResourceLocation.fromNamespaceAndPath("teldavo_cultivation",
                "textures/entity/jiangshi/fx/fei_jiangshi/black_red_smoke.png");
        PoseStack pose = event.getPoseStack();
        Vec3 center = entity.m_20318_(event.getPartialTick()).m_82520_(0.0, entity.m_20206_() * 0.56, 0.0);
        for (int i = 0; i < 5; i++) {
            // Points sit 72 degrees apart, offset by `id*0.7` so neighbouring entities do not line
            // up. `i%3-1` gives heights of -1, 0, 1, -1, 0 times 0.17, and the spread widens from
            // 0.54 to 0.78 over 16 ticks.
            double angle = Math.PI * 2.0 * i / 5.0 + entity.m_19879_() * 0.7;
            double spread = 0.54 + age * 0.015;
            Vec3 point = center.m_82520_(Math.cos(angle) * spread,
                    (i % 3 - 1) * 0.17 + age * 0.013, Math.sin(angle) * spread);
        // The size grows from 0.29 to about 0.42. The alpha follows half a sine wave: 0 at age 0,
        // 0.75 at age 8 and back to 0 at age 16.
        float size = 0.29F + age * 0.008F, alpha = 0.75F * (float) Math.sin(Math.PI * age / 16.0);
        pose.m_85836_();
        pose.m_85837_(point.f_82479_ - camera.f_82479_, point.f_82480_ - camera.f_82480_,
                point.f_82481_ - camera.f_82481_);
        // Applying the camera rotation makes each quad face the viewer.
        pose.m_252781_(event.getCamera().m_253121_());
        VertexConsumer vertex = buffers.m_6299_(JiangshiFxMaterial.of(texture));
        var matrix = pose.m_85850_().m_252922_();
        var normal = pose.m_85850_().m_252943_();
        // Corners run (-,-), (+,-), (+,+), (-,+), with V flipped so the texture's top sits at +y.
        // `0xF000F0` is full light, so the smoke ignores world lighting.
        for (int v = 0; v < 4; v++) {
            float x = v == 0 || v == 3 ? -size : size, y = v < 2 ? -size : size;
            vertex.m_252986_(matrix, x, y, 0).m_85950_(0.035F, 0.035F, 0.035F, alpha)
                    .m_7421_(v == 0 || v == 3 ? 0 : 1, v < 2 ? 1 : 0)
                    .m_86008_(OverlayTexture.f_118083_).m_85969_(0xF000F0)
                    .m_252939_(normal, 0, 0, 1).m_5752_();
        }
            pose.m_85849_();
        }
        return true;
    }

    /**
     * Draws up to two fading, tinted copies of the stage model along the path from the dodge start
     * to the current position. Nothing is drawn outside ages 0.8–9 ticks.
     */
    private static void shadow(Entity entity, float tick, PoseStack pose,
            net.minecraft.client.renderer.MultiBufferSource buffers, Vec3 camera) {
        CompoundTag tag = entity.getPersistentData();
        if (!tag.m_128441_("JiangshiDodgeStart173")) return;
        float age = entity.m_9236_().m_46467_() - tag.m_128454_("JiangshiDodgeStart173") + tick;
        if (age < 0.8F || age > 9.0F) return;
        int stage = entity instanceof JiangshiEntity jiangshi ? jiangshi.stage()
                : entity instanceof LivingEntity living ? JiangshiRules.stage(
                        BeastFormClient.renderedLineage(living)) : -1;
        // Only stage 4 and above get afterimages. Non-living entities give -1 and are excluded
        // here.
        if (stage < 4) return;
        if (SHADOWS[stage] == null) SHADOWS[stage] = new JiangshiModel(stage);
        JiangshiModel model = SHADOWS[stage];
        Vec3 from = new Vec3(tag.m_128459_("JiangshiDodgeX173"), tag.m_128459_("JiangshiDodgeY173"),
                tag.m_128459_("JiangshiDodgeZ173"));
        // Ghost 0 appears at age 0.8, 12% of the way along the path; ghost 1 appears at 2.6, 46%
        // along. Each lives 6.4 ticks. At age 5, ghost 0 has life 4.2 and alpha
        // 0.34×(1−0.656)≈0.117, while ghost 1 has life 2.4 and alpha 0.2125.
        for (int i = 0; i < 2; i++) {
            float life = age - (i == 0 ? 0.8F : 2.6F);
            if (life < 0.0F || life > 6.4F) continue;
            Vec3 point = from.m_165921_(entity.m_20182_(), i == 0 ? 0.12 : 0.46);
            // Each ghost is posed at its own fixed animation time, so it freezes a different
            // moment of the dodge.
            model.pose(tag.m_128471_("JiangshiDodgeRight173") ? "dodge_right" : "dodge_left",
                    i == 0 ? 0.8F : 2.6F, 0x1FF);
            model.m_233393_("talisman").ifPresent(part -> part.f_104207_ = false);
            model.m_233393_("paper_tip").ifPresent(part -> part.f_104207_ = false);
            pose.m_85836_();
            pose.m_85837_(point.f_82479_ - camera.f_82479_, point.f_82480_ - camera.f_82480_,
                    point.f_82481_ - camera.f_82481_);
            // The flip by (-1, -1, 1) and the -1.501 drop put the model into the usual upright
            // entity-model orientation at the feet.
            pose.m_252781_(Axis.f_252436_.m_252977_(180.0F - entity.m_146908_()));
            pose.m_85841_(-1.0F, -1.0F, 1.0F);
            pose.m_85837_(0, -1.501, 0);
            model.m_7695_(pose, buffers.m_6299_(JiangshiFxMaterial.of(model.texture())),
                    0xF000F0, OverlayTexture.f_118083_, 0.557F, 0.714F, 0.702F,
                    0.34F * (1.0F - life / 6.4F));
            pose.m_85849_();
        }
    }

    /**
     * Works only at the AFTER_TRANSLUCENT_BLOCKS stage and flushes the buffers once at the end. A
     * shared counter caps mist, paper and drain draws at 64. Once the cap is reached, later
     * entities are skipped whole, including their shadows and rituals.
     */
    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) return;
        var buffers = minecraft.m_91269_().m_110104_();
        var pose = event.getPoseStack();
        Vec3 camera = event.getCamera().m_90583_();
        int count = 0;
        for (Entity entity : minecraft.f_91073_.m_104735_()) {
            // Compares squared distance against 9216 (96²), which avoids a square root.
            if (entity.m_20238_(camera) > 96.0 * 96.0 || count >= 64) continue;
            var tag = entity.getPersistentData();
            // Afterimages are drawn without adding to the counter.
            shadow(entity, event.getPartialTick(), pose, buffers, camera);
            if (greenMist(entity, event, buffers, camera)) count++;
            if (tag.m_128441_("JiangshiCoffinRitual173")) {
                var ritual = tag.m_128469_("JiangshiCoffinRitual173");
                // A ritual is shown for 96 ticks from its stored `Start`, anchored at the ritual
                // origin and turned by its stored `Yaw`.
                float ageR = minecraft.f_91073_.m_46467_() - ritual.m_128454_("Start")
                        + event.getPartialTick();
                if (ageR >= 0.0F && ageR <= 96.0F) {
                    Vec3 point = JiangshiCoffinRitual.relative(ritual, 0, 0, 0);
                    pose.m_85836_();
                    pose.m_85837_(point.f_82479_ - camera.f_82479_, point.f_82480_ - camera.f_82480_,
                            point.f_82481_ - camera.f_82481_);
                    pose.m_252781_(Axis.f_252436_.m_252977_(180.0F - ritual.m_128457_("Yaw")));
                    JiangshiCoffinRenderer.renderRitual(ritual, ageR, pose, buffers);
                    pose.m_85849_();
                }
            }
            // Paper is drawn only on entities other than jiangshi and corpse entities. It adds to
            // the count even when the stack turns out empty.
            if (tag.m_128441_("JiangshiPaper173") && !(entity instanceof JiangshiEntity)
                    && !(entity instanceof com.teldavo.cultivation.entity.npc.CorpseEntity)) {
                count++;
                ItemStack paper = ItemStack.m_41712_(tag.m_128469_("JiangshiPaper173"));
                if (paper.m_41619_()) continue;
                Vec3 point = entity.m_20318_(event.getPartialTick());
                pose.m_85836_();
                // The paper sits at 82% of the entity's height, faces the entity's yaw, is nudged
                // 0.26 along the entity's local Z and scaled to 0.7.
                pose.m_85837_(point.f_82479_ - camera.f_82479_,
                        point.f_82480_ - camera.f_82480_ + entity.m_20206_() * 0.82,
                        point.f_82481_ - camera.f_82481_);
                pose.m_252781_(Axis.f_252436_.m_252977_(180.0F - entity.m_146908_()));
                pose.m_85837_(0, -0.06, -0.26);
                pose.m_85841_(0.7F, 0.7F, 0.7F);
                minecraft.m_91291_().m_269128_(paper, ItemDisplayContext.FIXED, 0xF000F0,
                        OverlayTexture.f_118083_, pose, buffers, minecraft.f_91073_, entity.m_19879_());
                pose.m_85849_();
            }
            // Store-hidden entities still get afterimages, rituals and paper, but no drain
            // streams.
            if (tag.m_128471_("JiangshiStoreHidden173")) continue;
            // The multi-target list is preferred, then the single `JiangshiDraining173` id, else
            // nothing is drawn.
            int[] targets = tag.m_128441_("JiangshiDrainTargets344")
                    ? tag.m_128465_("JiangshiDrainTargets344")
                    : tag.m_128441_("JiangshiDraining173")
                    ? new int[] {tag.m_128451_("JiangshiDraining173")} : new int[0];
            // Only targets that resolve to a loaded entity add to the count.
            for (int target : targets) {
                if (count >= 64) break;
                Entity corpse = minecraft.f_91073_.m_6815_(target);
                if (corpse == null) continue;
                count++;
                drain(entity, corpse, event, pose, buffers, camera);
            }
        }
        buffers.m_109911_();
    }

    /**
     * Draws 48 smoke quads between a corpse (at 55% of its height) and the drainer (at 60%).
     * `time` advances by 1 every 23 ticks, so the flow repeats on that cycle.
     */
    private static void drain(Entity jiangshi, Entity corpse, RenderLevelStageEvent event,
            PoseStack pose, net.minecraft.client.renderer.MultiBufferSource.BufferSource buffers,
            Vec3 camera) {
        Vec3 from = corpse.m_20318_(event.getPartialTick()).m_82520_(0, corpse.m_20206_() * 0.55, 0);
        Vec3 to = jiangshi.m_20318_(event.getPartialTick()).m_82520_(0, jiangshi.m_20206_() * 0.6, 0);
        double time = (jiangshi.f_19797_ + event.getPartialTick()) / 23.0;
        int stage = jiangshi instanceof JiangshiEntity entity ? entity.stage()
                : jiangshi instanceof LivingEntity living
                        ? JiangshiRules.stage(BeastFormClient.renderedLineage(living)) : -1;
        // Stages below 4, and -1 for non-living entities, fall back to index 4 for the species
        // texture folder.
        if (stage < 4) stage = 4;
        ResourceLocation texture = ResourceLocation.fromNamespaceAndPath("teldavo_cultivation",
                "textures/entity/jiangshi/fx/" + JiangshiSpecies.IDS[stage] + "/black_red_smoke.png");
        for (int i = 0; i < 48; i++) {
            // Quads 0–27 flow along the path. Quads 28–39 sit at the corpse end and 40–47 at the
            // drainer end, with a fixed alpha of 0.3. For example, i=14 and time=0.25 give t=0.75
            // and alpha=sin(0.75π)×0.6≈0.42, so flowing quads fade in and out at the path's ends.
            double t = i < 28 ? ((i / 28.0 + time) % 1.0) : i < 40 ? 0.0 : 1.0;
            Vec3 point = from.m_165921_(to, t).m_82520_(
                    Math.sin(i * 2.4 + time * 7.0) * 0.2, Math.cos(i * 1.7 + time * 5.0) * 0.13,
                    Math.sin(i + time * 6.0) * 0.2);
            // Quad sizes vary between 0.30 and 0.58.
            float size = (float) (0.44 + 0.14 * Math.sin(i));
            float alpha = i < 28 ? (float) (Math.sin(t * Math.PI) * 0.6) : 0.3F;
            pose.m_85836_();
            pose.m_85837_(point.f_82479_ - camera.f_82479_, point.f_82480_ - camera.f_82480_,
                    point.f_82481_ - camera.f_82481_);
            pose.m_252781_(event.getCamera().m_253121_());
            VertexConsumer vertex = buffers.m_6299_(JiangshiFxMaterial.of(texture));
            var matrix = pose.m_85850_().m_252922_();
            var normal = pose.m_85850_().m_252943_();
            // Every third quad is tinted redder than the rest.
            float red = i % 3 == 0 ? 0.57F : 0.12F;
            for (int v = 0; v < 4; v++) {
                float x = v == 0 || v == 3 ? -size : size;
                float y = v < 2 ? -size : size;
                vertex.m_252986_(matrix, x, y, 0).m_85950_(red, 0.045F, 0.075F, alpha)
                        .m_7421_(v == 0 || v == 3 ? 0 : 1, v < 2 ? 1 : 0)
                        .m_86008_(OverlayTexture.f_118083_).m_85969_(0xF000F0)
                        .m_252939_(normal, 0, 0, 1).m_5752_();
            }
            pose.m_85849_();
        }
    }
}
