/*
 * Draws the jiangshi coffin block entity: the coffin with its lid or burst clip, the occupant
 * figure for its stage, a stored corpse or a seated jiangshi when empty, up to three displayed
 * items, and a ring of translucent smoke quads. Everything sits inside one pose pushed at the
 * block centre and turned by the block's facing, so each nested part pushes and pops its own
 * transform. The static draw helper clamps clip time and is shared by the block, ritual and item
 * renderers. Actor models are built lazily per stage and cached, and the ritual's static models
 * are dropped by resetRitualModels.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.teldavo.cultivation.block.JiangshiCoffinBlock;
import com.teldavo.cultivation.block.JiangshiCoffinBlockEntity;
import com.teldavo.cultivation.client.BeastFormClient;
import com.teldavo.cultivation.client.model.jiangshi.CoffinModel;
import com.teldavo.cultivation.cultivation.beast.JiangshiRules;
import com.teldavo.cultivation.entity.SeatEntity;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public final class JiangshiCoffinRenderer implements BlockEntityRenderer<JiangshiCoffinBlockEntity> {
	private final CoffinModel coffin = new CoffinModel("jiangshi_coffin");
	/**
	 * One lazily built actor model per stage, indexed 0 to 7 in step with ACTORS.
	 */
	private final CoffinModel[] actors = new CoffinModel[8];
	/**
	 * Corpse entities rebuilt from each block entity's appearance tag; weak keys let an entry go
	 * once its block entity is no longer referenced.
	 */
	private final Map<JiangshiCoffinBlockEntity, net.minecraft.world.entity.Entity> corpses = new WeakHashMap<>();

	public JiangshiCoffinRenderer(BlockEntityRendererProvider.Context context) {
	}

	/**
	 * Keeps rendering when the block's own box is off-screen, since parts are drawn beyond it.
	 */
	@Override
	public boolean m_5932_(JiangshiCoffinBlockEntity entity) {
		return true;
	}

	@Override
	public void m_6922_(JiangshiCoffinBlockEntity entity, float partial, PoseStack pose, MultiBufferSource buffer,
			int light, int overlay) {
		pose.m_85836_();
		// Centres on the block and turns by 180 minus the facing's yaw, the same root yaw the
		// smoke later undoes.
		pose.m_85837_(.5, 0, .5);
		pose.m_252781_(Axis.f_252436_.m_252977_(
				180 - entity.m_58900_().m_61143_(JiangshiCoffinBlock.FACING).m_122435_()));
		// Ticks since animationStart plus the partial tick, so every part of one coffin stays in
		// step.
		float time = entity.m_58904_().m_46467_() - entity.animationStart + partial;
		// A burst plays slower for low stages: at stage 0 a time of 28 ticks becomes 20, at stage
		// 1 about 23.3, and other stages run at full speed; otherwise the lid follows lidTicks.
		if (entity.releasing)
			draw(coffin, "burst",
					time / (entity.occupantStage == 0 ? 1.4f : entity.occupantStage == 1 ? 1.2f : 1.0f), pose, buffer,
					light, overlay);
		else
			draw(coffin, "open", entity.lidTicks(partial), pose, buffer, light, overlay);
		// Stages above 7 reuse the last actor model; while bursting, the actor's clip runs on the
		// unscaled time, unlike the coffin's.
		if (entity.occupantStage >= 0) {
			int stage = Math.min(7, entity.occupantStage);
			if (actors[stage] == null)
				actors[stage] = new CoffinModel("coffin_" + ACTORS[stage]);
			actors[stage].showPaper = entity.appearance.m_128471_("Paper");
			draw(actors[stage], entity.releasing ? "burst" : "lie", entity.releasing ? time : 0, pose, buffer, light,
					overlay);
		}
		// With no occupant stage but a non-empty appearance tag, the tag is shown as a real entity
		// lying in the coffin.
		if (entity.occupantStage < 0 && !entity.appearance.m_128456_()) {
			var corpse = corpses.get(entity);
			// The cached corpse is rebuilt when its type id no longer matches the tag's id, or
			// when the tag carries a UUID that differs from the cached entity's.
			if (corpse == null
					|| !corpse.m_6095_().m_204041_().m_205785_().m_135782_().toString()
							.equals(entity.appearance.m_128461_("id"))
					|| (entity.appearance.m_128403_("UUID")
							&& !corpse.m_20148_().equals(entity.appearance.m_128342_("UUID")))) {
				// Loading can yield null, in which case nothing is cached and the next frame tries
				// again.
				corpse = net.minecraft.world.entity.EntityType.m_20645_(entity.appearance, entity.m_58904_(),
						e -> e);
				if (corpse != null)
					corpses.put(entity, corpse);
			}
			if (corpse != null) {
				// Drawn at a fixed yaw of 180, lifted .23 above the coffin floor.
				corpse.m_146922_(180);
				pose.m_85836_();
				pose.m_85837_(0, .23, 0);
				// Zombies are moved .85 along -Z and then laid flat by a 90° turn about X.
				if (corpse instanceof net.minecraft.world.entity.monster.Zombie) {
					pose.m_85837_(0, 0, -.85);
					pose.m_252781_(Axis.f_252529_.m_252977_(90));
				}
				Minecraft.m_91087_().m_91290_().m_114384_(corpse, 0, 0, 0, 180, partial, pose, buffer, light);
				pose.m_85849_();
			}
		}
		// When empty, a living first passenger of any SeatEntity within .8 of the block box whose
		// rendered lineage is of the jiangshi family is drawn as that stage's lying actor with
		// paper hidden.
		if (entity.occupantStage < 0)
			for (SeatEntity seat : entity.m_58904_().m_45976_(SeatEntity.class,
					new net.minecraft.world.phys.AABB(entity.m_58899_()).m_82400_(.8)))
				if (seat.m_146895_() instanceof net.minecraft.world.entity.LivingEntity living) {
					var lineage = BeastFormClient.renderedLineage(living);
					if (JiangshiRules.family(lineage)) {
						int stage = JiangshiRules.stage(lineage);
						if (actors[stage] == null)
							actors[stage] = new CoffinModel("coffin_" + ACTORS[stage]);
						actors[stage].showPaper = false;
						draw(actors[stage], "lie", 0, pose, buffer, light, overlay);
					}
				}
		// Three slots sit side by side at x -.3, 0 and .3, laid flat and scaled to .35; the slot
		// index is passed as the render seed.
		for (int i = 0; i < 3; i++)
			if (!entity.items.get(i).m_41619_()) {
				pose.m_85836_();
				pose.m_85837_(-.3 + i * .3, .35, .4);
				pose.m_252781_(Axis.f_252529_.m_252977_(90));
				pose.m_85841_(.35f, .35f, .35f);
				Minecraft.m_91087_().m_91291_().m_269128_(entity.items.get(i), ItemDisplayContext.FIXED, light,
						overlay, pose, buffer, entity.m_58904_(), i);
				pose.m_85849_();
			}
		// Smoke is driven by the animation name rather than the releasing flag.
		smoke(entity.animation, time, entity.occupantStage,
				180 - entity.m_58900_().m_61143_(JiangshiCoffinBlock.FACING).m_122435_(), pose, buffer, light);
		pose.m_85849_();
	}

	/**
	 * t is in seconds; for store it counts down from 4.8, mirroring summon. Strength is a
	 * triangular peak: for summon or store it tops out at .45 at t = 1.7 and is zero beyond ±.35,
	 * so t = 1.9 gives about .19; for burst it peaks at 1 at t = 1.1 with half-width .6; any other
	 * clip draws nothing.
	 */
	private static void smoke(String clip, float time, int stage, float rootYaw, PoseStack pose,
			MultiBufferSource buffer, int light) {
		double t = time / 20.0;
		if (clip.equals("store"))
			t = 4.8 - t;
		boolean held = clip.equals("summon") || clip.equals("store");
		if (clip.equals("burst"))
			t /= stage == 0 ? 1.4 : stage == 1 ? 1.2 : 1;
		double strength = held ? Math.max(0, 1 - Math.abs(t - 1.7) / .35) * .45
				: clip.equals("burst") ? Math.max(0, 1 - Math.abs(t - 1.1) / .6) : 0;
		if (strength < .01)
			return;
		var texture = ResourceLocation.fromNamespaceAndPath("teldavo_cultivation",
				"textures/entity/jiangshi/coffin_smoke.png");
		var camera = Minecraft.m_91087_().f_91063_.m_109153_();
		// Twelve quads spread by a golden-angle step of 2.399 radians: held clips stack them
		// rising at z = -11/16, bursts scatter them on an ellipse above the coffin.
		for (int i = 0; i < 12; i++) {
			double u = (i + .5) / 12.0;
			double angle = i * 2.399;
			pose.m_85836_();
			pose.m_85837_((held ? 2 : 0) + Math.cos(angle) * 9 / 16, (held ? 12 + u * 9 : 17 + u * 8) / 16,
					(held ? -11 : Math.sin(angle) * 17) / 16);
			// Undo the coffin's yaw before turning the quad toward the camera.
			pose.m_252781_(Axis.f_252436_.m_252977_(-rootYaw));
			// The camera rotation billboards the quad, then a spin of i + .17·t radians about Z
			// keeps neighbours turned differently and slowly turning.
			pose.m_252781_(camera.m_253121_());
			pose.m_252781_(Axis.f_252403_.m_252961_((float) (i + t * .17)));
			// Half-size grows with u from 7/32 to about 12/32.
			float r = (float) (7 + u * 5) / 32;
			var vertex = buffer.m_6299_(JiangshiFxMaterial.of(texture));
			var matrix = pose.m_85850_().m_252922_();
			var normal = pose.m_85850_().m_252943_();
			// Corners run (-r,-r), (r,-r), (r,r), (-r,r) with V flipped so the texture stands
			// upright; alpha is strength times .23 on a fixed grey-green tint.
			for (int k = 0; k < 4; k++)
				vertex.m_252986_(matrix, k == 0 || k == 3 ? -r : r, k < 2 ? -r : r, 0)
						.m_85950_(.518f, .573f, .553f, (float) strength * .23f)
						.m_7421_(k == 0 || k == 3 ? 0 : 1, k < 2 ? 1 : 0).m_86008_(OverlayTexture.f_118083_)
						.m_85969_(light).m_252939_(normal, 0, 0, 1).m_5752_();
			pose.m_85849_();
		}
	}

	/**
	 * Flips X and Y and drops 1.5 blocks to map model space into the pose, then samples the clip
	 * at a time clamped to 0 through its length in ticks, so a 2.5 s clip holds its last frame
	 * from tick 50 on.
	 */
	public static void draw(CoffinModel model, String clip, float time, PoseStack pose, MultiBufferSource buffer,
			int light, int overlay) {
		pose.m_85836_();
		pose.m_85841_(-1, -1, 1);
		pose.m_85837_(0, -1.5, 0);
		model.pose(clip,
				Math.min(Math.max(0, time), model.clip(clip).f_232255_() * 20.0f),
				511);
		model.m_7695_(pose, buffer.m_6299_(RenderType.m_110458_(model.texture())), light, overlay, 1, 1, 1, 1);
		pose.m_85849_();
	}

	/**
	 * Ritual models are static and shared by every ritual drawn, apart from the per-renderer
	 * caches.
	 */
	private static CoffinModel ritualCoffin;
	private static final CoffinModel[] ritualActors = new CoffinModel[8];

	public static void resetRitualModels() {
		ritualCoffin = null;
		com.teldavo.cultivation.client.JiangshiVisuals.reset();
		java.util.Arrays.fill(ritualActors, null);
	}

	public static void renderRitual(net.minecraft.nbt.CompoundTag tag, float time, PoseStack pose,
			MultiBufferSource buffer) {
		if (ritualCoffin == null)
			ritualCoffin = new CoffinModel("jiangshi_coffin");
		String clip = tag.m_128471_("Store") ? "store" : "summon";
		// Rituals draw at full lightmap brightness, 0x00f000f0.
		draw(ritualCoffin, clip, time, pose, buffer, 0x00f000f0, OverlayTexture.f_118083_);
		// The actor shows while storing from tick 42 on, or while summoning before tick 53 unless
		// the tag is Committed.
		if (tag.m_128471_("Store") ? time >= 42 : (time < 53 && !tag.m_128471_("Committed"))) {
			int stage = Math.max(0, Math.min(7, tag.m_128451_("Stage")));
			if (ritualActors[stage] == null)
				ritualActors[stage] = new CoffinModel("coffin_" + ACTORS[stage]);
			ritualActors[stage].showPaper = tag.m_128471_("Paper");
			draw(ritualActors[stage], clip, time, pose, buffer, 0x00f000f0, OverlayTexture.f_118083_);
		}
		// Smoke light is sampled at the block containing the point JiangshiCoffinRitual.relative
		// gives for the tag; the stage only matters to burst, which the ritual never passes.
		smoke(clip, time, tag.m_128451_("Stage"), 180 - tag.m_128457_("Yaw"), pose, buffer,
				net.minecraft.client.renderer.LevelRenderer.m_109541_(Minecraft.m_91087_().f_91073_,
						net.minecraft.core.BlockPos.m_274446_(
								com.teldavo.cultivation.cultivation.beast.JiangshiCoffinRitual.relative(tag, 2,
										1, -1.6))));
	}

	/**
	 * Texture suffixes for actor stages 0 to 7.
	 */
	private static final String[] ACTORS = { "zi", "bai", "lv", "mao", "fei", "you", "fu", "bu" };

	/**
	 * The holder builds the item renderer on the first call to itemRenderer, so the Minecraft
	 * instance is read only then.
	 */
	private static class ItemHolder {
		static final net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer VALUE = new net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer(
				Minecraft.m_91087_().m_167982_(), Minecraft.m_91087_().m_167973_()) {
			private CoffinModel model;

			@Override
			public void m_108829_(ItemStack stack, ItemDisplayContext context, PoseStack pose,
					MultiBufferSource buffer, int light, int overlay) {
				// While held and animating, nothing is drawn here; otherwise show the closed coffin.
				if (!(context != ItemDisplayContext.FIRST_PERSON_LEFT_HAND
						&& context != ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
						&& context != ItemDisplayContext.THIRD_PERSON_LEFT_HAND
						&& context != ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
						|| Minecraft.m_91087_().f_91073_ == null || !stack.m_41782_()
						|| stack.m_41783_().m_128454_("JiangshiAnimationUntil173")
								<= Minecraft.m_91087_().f_91073_.m_46467_()))
					return;
				// One closed-coffin model per item renderer, built on first draw.
				if (model == null)
					model = new CoffinModel("jiangshi_coffin");
				pose.m_85836_();
				// Centred in the item cell, shrunk to .23 and turned 135° about Y.
				pose.m_85837_(.5, .28, .5);
				pose.m_85841_(.23f, .23f, .23f);
				pose.m_252781_(Axis.f_252436_.m_252977_(135));
				draw(model, "closed", 0, pose, buffer, light, overlay);
				pose.m_85849_();
			}
		};
	}

	public static net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer itemRenderer() {
		return ItemHolder.VALUE;
	}
}
