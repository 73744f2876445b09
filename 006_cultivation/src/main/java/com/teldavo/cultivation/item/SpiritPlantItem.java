/*
 * One item class serves every spirit plant, parameterised by a SpiritPlantType and a supplier of
 * its crop block. Using it on a block plants it as a grown crop on suitable soil, and spirit
 * fields are refused with a replant hint. Holding use starts a 32-tick eat. When the eat finishes,
 * applyFoodEffect switches on the plant type to grant effects, qi, healing or marks held by
 * SpiritPlantAuraHandler. The stack shrinks only when that effect reports success and the
 * abilities flag f_35937_ is clear. Tooltip lines come from translation keys built from
 * plantType.id().
 */
package com.teldavo.cultivation.item;

import com.teldavo.cultivation.block.SpiritFieldBlock;
import com.teldavo.cultivation.block.SpiritPlantCropBlock;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.spiritplant.SpiritPlantType;
import com.teldavo.cultivation.event.CapabilityEvents;
import com.teldavo.cultivation.event.SpiritPlantAuraHandler;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.util.TooltipUtils;

import java.util.Comparator;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shared item class for every spirit plant. The {@link SpiritPlantType}
 * carried by each registry entry drives both the consumable effect and
 * the tooltip text.
 *
 * <p>Effects are granted server-side via {@link #m_5922_}: most plants use
 * a simple status effect or cultivation hook, while {@code SNOW_SOUL_LOTUS}
 * and {@code NETHERWORLD_BLOOM} also refresh runtime marks kept by
 * {@code SpiritPlantAuraHandler}.
 */
public class SpiritPlantItem extends Item {

    /** Eating animation tick count. */
    private static final int USE_TICKS = 32;

    // ---------------------------------------------------------------
    // Per-type tunables.
    // ---------------------------------------------------------------
    private static final int    SPIRIT_GATHERING_QI            = 10;
    /**
     * Durations are in ticks, 20 per second as the trailing notes show. MOJIE_SOUL_BLOOM reuses
     * FLAME_PEPPER_FIRE_RESISTANCE_TICKS minus 140, giving 160 ticks.
     */
    private static final int    CLEAR_HEART_CLEAR_MIND_TICKS   = 200; // 10 s
    private static final int    FLAME_PEPPER_FIRE_RESISTANCE_TICKS = 300; // 15 s
    /** 春风还魂草直接回复的生命值（3 颗心）。 */
    private static final int    SPRING_RETURN_HEAL_AMOUNT        = 6;
    /**
     * Shared by WIND_FEATHER_GRASS for both of its effects and by MOJIE_HOLLOW_REED for its
     * effect.
     */
    private static final int    WIND_FEATHER_DURATION_TICKS    = 300; // 15 s
    private static final int    EARTH_MARROW_ABSORPTION_TICKS  = 600; // 30 s
    /** 地魄血参吸收强度：0 = 吸收 I。 */
    private static final int    EARTH_MARROW_ABSORPTION_AMPLIFIER = 0; // 吸收 I
    /**
     * Serves as both the minimum health needed to eat and the damage dealt; health at or below it
     * refuses the plant.
     */
    private static final float  BLOOD_GANODERMA_SELF_DAMAGE    = 2.0F;
    private static final int    BLOOD_GANODERMA_STRENGTH_TICKS = 300; // 15 s
    private static final int    GOLDEN_CHRYSANTHEMUM_HASTE_TICKS = 600; // 30 s
    /**
     * Passed as food points and saturation modifier to the eater's food data, for players only.
     */
    private static final int    YOUTH_BLOOM_FOOD_POINTS        = 6;
    private static final float  YOUTH_BLOOM_SATURATION_MODIFIER = 0.6F;
    private static final int    YOUTH_BLOOM_REGENERATION_TICKS = 100;

    /** 阴阳花效果时长。 */
    private static final int    YINYANG_FLOWER_EFFECT_TICKS    = 300; // 15 s
    /** 雪魄莲食用后免疫粉雪冻结的持续时间。 */
    private static final int    SNOW_SOUL_LOTUS_FREEZE_IMMUNITY_TICKS = 1200; // 60 s
    /** 冥界灵花夜视时长（60 秒）。 */
    private static final int    NETHERWORLD_BLOOM_NIGHT_VISION_TICKS = 1200; // 60 s
    /**
     * Not applied as an effect here; it is handed to SpiritPlantAuraHandler, which tracks the
     * breath time itself.
     */
    private static final int    NETHERWORLD_BLOOM_BREATH_TICKS       = 300;  // 15 s

    private final SpiritPlantType plantType;
    /**
     * Resolved with get() on each placement; planting goes ahead only if the result is a
     * SpiritPlantCropBlock.
     */
    private final Supplier<? extends Block> cropBlock;

    public SpiritPlantItem(Properties properties, SpiritPlantType plantType,
            Supplier<? extends Block> cropBlock) {
        super(properties);
        this.plantType = plantType;
        this.cropBlock = cropBlock;
    }

    /**
     * Protected, so a subclass can swap the soil rule without touching the placement logic.
     */
    protected boolean matureSoil(BlockState state) {
        return SpiritPlantCropBlock.canPlantMatureItemOn(state);
    }

    public SpiritPlantType plantType() {
        return plantType;
    }

    // ---------------------------------------------------------------
    // 种植：成熟灵植可直接以满龄作物种在合适的土壤上；
    // 对着灵田使用时只提示补种用法。
    // ---------------------------------------------------------------
    @Override
    @NotNull
    public InteractionResult m_6225_(@NotNull UseOnContext context) {
        Level level = context.m_43725_();
        BlockPos clickedPos = context.m_8083_();
        // Target is the clicked block itself when its state passes m_247087_, otherwise the
        // neighbour on the clicked face.
        BlockPos placePos = level.m_8055_(clickedPos).m_247087_()
                ? clickedPos : clickedPos.m_121945_(context.m_43719_());
        BlockState existing = level.m_8055_(placePos);
        // If the chosen spot also fails m_247087_, PASS lets other handling proceed.
        if (!existing.m_247087_()) {
            return InteractionResult.PASS;
        }
        BlockState soilState = level.m_8055_(placePos.m_7495_());
        Player player = context.m_43723_();
        // Spirit fields are refused with FAIL rather than PASS, so the use stops here. The hint is
        // sent only when level.f_46443_ is clear and a player exists.
        if (soilState.m_60734_() instanceof SpiritFieldBlock) {
            if (!level.f_46443_ && player != null) {
                player.m_5661_(Component.m_237115_(
                        "tooltip.teldavo_cultivation.spirit_plant.replant_usage"), true);
            }
            return InteractionResult.FAIL;
        }
        if (!matureSoil(soilState)) {
            return InteractionResult.PASS;
        }
        Block block = cropBlock.get();
        if (!(block instanceof SpiritPlantCropBlock)) {
            return InteractionResult.PASS;
        }
        // The crop is placed at AGE 3 instead of the block default, so a mature plant goes into
        // the world grown.
        BlockState plantedState = block.m_49966_()
                .m_61124_(SpiritPlantCropBlock.AGE, 3);
        // A failed m_60710_ check returns PASS before anything is placed or consumed.
        if (!plantedState.m_60710_(level, placePos)) {
            return InteractionResult.PASS;
        }
        // World change, sound, game event and stack shrink all run only when f_46443_ is clear. A
        // null player counts as not exempt, so the stack still shrinks. Volume is (volume + 1) / 2
        // and pitch is scaled by 0.8.
        if (!level.f_46443_) {
            level.m_7731_(placePos, plantedState, 3);
            SoundType sound = SoundType.f_56740_;
            level.m_5594_(null, placePos, sound.m_56777_(), SoundSource.BLOCKS,
                    (sound.m_56773_() + 1.0F) / 2.0F, sound.m_56774_() * 0.8F);
            level.m_142346_(player, GameEvent.f_157797_, placePos);
            if (player == null || !player.m_150110_().f_35937_) {
                context.m_43722_().m_41774_(1);
            }
        }
        // Arm swing runs on both sides. The result from m_19078_ depends on level.f_46443_, so
        // each side reports its own outcome.
        if (player != null) {
            player.m_21011_(context.m_43724_(), true);
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }

    // ---------------------------------------------------------------
    // Use = "eat" (32-tick animation, then effect applied server-side).
    // ---------------------------------------------------------------
    @Override
    public int m_8105_(@NotNull ItemStack stack) {
        return USE_TICKS;
    }

    @Override
    @NotNull
    public UseAnim m_6164_(@NotNull ItemStack stack) {
        return UseAnim.EAT;
    }

    @Override
    @NotNull
    public InteractionResultHolder<ItemStack> m_7203_(@NotNull Level level,
            @NotNull Player player, @NotNull InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Early refusal so a too-weak player never starts the 32-tick eat. At 2.0 health eating is
        // refused; at 2.5 it is allowed.
        if (plantType == SpiritPlantType.BLOOD_GANODERMA && player.m_21223_() <= BLOOD_GANODERMA_SELF_DAMAGE) {
            if (!level.f_46443_) {
                player.m_5661_(Component.m_237115_(
                        "message.teldavo_cultivation.spirit_plant.blood_ganoderma.too_weak"), true);
            }
            return InteractionResultHolder.m_19100_(stack);
        }
        // Only starts using; the effect is applied later in m_5922_ when the eat completes.
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(stack);
    }

    // ---------------------------------------------------------------
    // Apply the effect when the eat animation completes.
    // ---------------------------------------------------------------
    @Override
    @NotNull
    public ItemStack m_5922_(@NotNull ItemStack stack, @NotNull Level level,
            @NotNull LivingEntity user) {
        // Starts true, and only the ServerPlayer branch can make it false. On any other path a
        // non-exempt player's stack still shrinks.
        boolean consumed = true;
        if (!level.f_46443_ && user instanceof ServerPlayer player) {
            consumed = applyFoodEffect(level, player);
            if (consumed) {
                player.m_5661_(Component.m_237110_(
                        "message.teldavo_cultivation.spirit_plant.consumed",
                        stack.m_41786_()), true);
                level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                        SoundEvents.f_11912_, SoundSource.PLAYERS, 0.7F, 1.0F);
            }
        }
        if (consumed && user instanceof Player eater && !eater.m_150110_().f_35937_) {
            stack.m_41774_(1);
        }
        return stack;
    }

    /** 服务端玩家食用：解析其修炼数据后套用效果。 */
    private boolean applyFoodEffect(Level level, ServerPlayer player) {
        // A missing capability gives null data; applyFoodEffect then skips the qi effects but
        // still grants the rest.
        return applyFoodEffect(level, player,
                CultivationCapability.get(player).orElse(null));
    }

    /**
     * 套用本灵植的食用效果。
     *
     * @param level 当前世界。
     * @param data  修炼数据，可能为 {@code null}；此时跳过依赖修炼数据的效果。
     * @return 是否成功套用效果。血灵芝在承受者生命过低时返回 false，且不造成伤害。
     */
    public boolean applyFoodEffect(Level level, LivingEntity player, CultivationData data) {
        // Each case either applies its effect or, for BLOOD_GANODERMA, refuses. The default case
        // also returns true, so plant types without a case still count as consumed.
        switch (plantType) {
            case SPIRIT_GATHERING_FLOWER -> {
                if (data != null) {
                    // Qi is added only with data present, and it is synced to the client only for
                    // a ServerPlayer.
                    data.absorbConsumedQi(SPIRIT_GATHERING_QI);
                    if (player instanceof ServerPlayer serverPlayer) {
                        CapabilityEvents.syncToClient(serverPlayer);
                    }
                }
            }
            case CLEAR_HEART_ORCHID -> {
                // 净心兰：移除剩余时长最短的一个有害效果，并赋予「清心」。
                removeShortestHarmfulEffect(player);
                player.m_7292_(new MobEffectInstance(ModEffects.CLEAR_MIND.get(),
                        CLEAR_HEART_CLEAR_MIND_TICKS, 0));
            }
            case FLAME_PEPPER -> player.m_7292_(new MobEffectInstance(MobEffects.f_19607_,
                    FLAME_PEPPER_FIRE_RESISTANCE_TICKS, 0));
            case SPRING_RETURN_HERB -> player.m_5634_(SPRING_RETURN_HEAL_AMOUNT);
            case WIND_FEATHER_GRASS -> {
                player.m_7292_(new MobEffectInstance(MobEffects.f_19591_,
                        WIND_FEATHER_DURATION_TICKS, 0));
                player.m_7292_(new MobEffectInstance(MobEffects.f_19603_,
                        WIND_FEATHER_DURATION_TICKS, 0));
            }
            case EARTH_MARROW_GINSENG -> player.m_7292_(new MobEffectInstance(MobEffects.f_19617_,
                    EARTH_MARROW_ABSORPTION_TICKS, EARTH_MARROW_ABSORPTION_AMPLIFIER));
            case BLOOD_GANODERMA -> {
                // Health is checked again because it can drop during the eat. Returning false
                // deals no damage and leaves the stack unshrunk.
                if (player.m_21223_() <= BLOOD_GANODERMA_SELF_DAMAGE) {
                    if (player instanceof ServerPlayer serverPlayer) {
                        serverPlayer.m_5661_(Component.m_237115_(
                                "message.teldavo_cultivation.spirit_plant.blood_ganoderma.too_weak"), true);
                    }
                    return false;
                }
                // Health never drops below 1.0. For example, 2.5 health minus 2.0 gives 0.5, which
                // is clamped to 1.0.
                player.m_21153_(Math.max(1.0F, player.m_21223_() - BLOOD_GANODERMA_SELF_DAMAGE));
                player.m_7292_(new MobEffectInstance(MobEffects.f_19600_,
                        BLOOD_GANODERMA_STRENGTH_TICKS, 0));
            }
            case GOLDEN_CHRYSANTHEMUM -> player.m_7292_(new MobEffectInstance(MobEffects.f_19598_,
                    GOLDEN_CHRYSANTHEMUM_HASTE_TICKS, 0));
            case YOUTH_BLOOM -> {
                // Food and saturation go only to Player instances, while regeneration applies to
                // any LivingEntity.
                if (player instanceof Player foodPlayer) {
                    foodPlayer.m_36324_().m_38707_(
                            YOUTH_BLOOM_FOOD_POINTS, YOUTH_BLOOM_SATURATION_MODIFIER);
                }
                player.m_7292_(new MobEffectInstance(MobEffects.f_19605_,
                        YOUTH_BLOOM_REGENERATION_TICKS, 0));
            }
            case YINYANG_FLOWER -> {
                // 阴阳花：一半几率获得隐身，否则获得发光 + 力量。
                if (level.f_46441_.m_188499_()) {
                    player.m_7292_(new MobEffectInstance(MobEffects.f_19609_,
                            YINYANG_FLOWER_EFFECT_TICKS, 0));
                } else {
                    player.m_7292_(new MobEffectInstance(MobEffects.f_19619_,
                            YINYANG_FLOWER_EFFECT_TICKS, 0));
                    player.m_7292_(new MobEffectInstance(MobEffects.f_19600_,
                            YINYANG_FLOWER_EFFECT_TICKS, 0));
                }
            }
            case SNOW_SOUL_LOTUS -> {
                // 雪魄莲：熄火、解冻，并获得一段粉雪冻结免疫。
                player.m_7311_(0);
                player.m_146917_(0);
                SpiritPlantAuraHandler.grantPowderSnowFreezeImmunity(
                        player, SNOW_SOUL_LOTUS_FREEZE_IMMUNITY_TICKS);
            }
            case MOJIE_HOOK_FERN -> {
                // 覆天钩草：移除失明并赋予「清心」。
                player.m_21195_(MobEffects.f_19610_);
                player.m_7292_(new MobEffectInstance(ModEffects.CLEAR_MIND.get(),
                        CLEAR_HEART_CLEAR_MIND_TICKS, 0));
            }
            case MOJIE_HOLLOW_REED -> {
                // 空心芦苇：吸收少量真气，并获得水下呼吸。
                if (data != null) {
                    // A fixed 6 qi, less than the 10 from SPIRIT_GATHERING_FLOWER, with the same
                    // null-data and ServerPlayer sync rules.
                    data.absorbConsumedQi(6);
                    if (player instanceof ServerPlayer serverPlayer) CapabilityEvents.syncToClient(serverPlayer);
                }
                player.m_7292_(new MobEffectInstance(MobEffects.f_19608_,
                        WIND_FEATHER_DURATION_TICKS, 0));
            }
            // 300 - 140 = 160 ticks of the same effect FLAME_PEPPER grants.
            case MOJIE_SOUL_BLOOM -> player.m_7292_(new MobEffectInstance(MobEffects.f_19607_,
                    FLAME_PEPPER_FIRE_RESISTANCE_TICKS - 140, 0));
            case NETHERWORLD_BLOOM -> {
                // 冥界灵花：60 秒夜视，并交由 SpiritPlantAuraHandler 记录水下呼吸时长。
                player.m_7292_(new MobEffectInstance(MobEffects.f_19611_,
                        NETHERWORLD_BLOOM_NIGHT_VISION_TICKS, 0));
                SpiritPlantAuraHandler.grantNetherworldBreath(
                        player, NETHERWORLD_BLOOM_BREATH_TICKS);
            }
            // Plant types without a case land here and return true, so eating them still consumes
            // the item.
            default -> { /* no food effect */ }
        }
        return true;
    }

    /** 净心兰：移除目标身上剩余时长最短的一个有害状态效果（无则无操作）。 */
    private static void removeShortestHarmfulEffect(LivingEntity entity) {
        // Only HARMFUL instances are compared by m_19557_. With no harmful effects nothing is
        // removed, and on a tie min keeps the first one the stream encounters.
        entity.m_21220_().stream()
                .filter(instance -> instance.m_19544_().m_19483_() == MobEffectCategory.HARMFUL)
                .min(Comparator.comparingInt(MobEffectInstance::m_19557_))
                .map(MobEffectInstance::m_19544_)
                .ifPresent(entity::m_21195_);
    }

    // ---------------------------------------------------------------
    // Tooltip body — categorised and translated for every plant.
    // ---------------------------------------------------------------
    @Override
    public void m_7373_(@NotNull ItemStack stack, @Nullable Level level,
            @NotNull List<Component> tooltip, @NotNull TooltipFlag flag) {
        // Keys are built from plantType.id(); for an id x the eat line uses
        // "tooltip.teldavo_cultivation.x.eat". The .passive and .obtain lines follow the same
        // pattern.
        tooltip.add(Component.m_237115_("tooltip.teldavo_cultivation.spirit_plant.category")
                .m_130940_(ChatFormatting.GREEN));
        TooltipUtils.addBlank(tooltip);

        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.effect");
        tooltip.add(TooltipUtils.effectLine(Component.m_237115_(
                "tooltip.teldavo_cultivation." + plantType.id())));
        tooltip.add(TooltipUtils.effectLine(Component.m_237115_(
                "tooltip.teldavo_cultivation." + plantType.id() + ".passive")));
        // Shown for every plant, right after the passive line.
        tooltip.add(TooltipUtils.hintLine(Component.m_237115_(
                "tooltip.teldavo_cultivation.spirit_plant.field_no_passive")));

        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.eat");
        tooltip.add(TooltipUtils.positiveLine(Component.m_237115_(
                "tooltip.teldavo_cultivation." + plantType.id() + ".eat")));

        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.usage");
        tooltip.add(TooltipUtils.hintLine(Component.m_237115_(
                "tooltip.teldavo_cultivation.spirit_plant.replant_usage")));

        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.obtain");
        tooltip.add(TooltipUtils.hintLine(Component.m_237115_(
                "tooltip.teldavo_cultivation." + plantType.id() + ".obtain")));
    }
}
