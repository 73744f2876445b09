package com.teldavo.cultivation.item;

import com.teldavo.cultivation.block.SpiritFieldBlock;
import com.teldavo.cultivation.block.SpiritPlantCropBlock;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.QiElement;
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
 * 灵植物品。
 * 右键地表可种植成熟灵植，也可食用获得即时效果。
 */
public class SpiritPlantItem extends Item {
    /**
     * Length of the eat, in ticks. Effect durations below are also in ticks, where 20 ticks is 1
     * second.
     */
    private static final int USE_TICKS = 32;
    private static final int SPIRIT_GATHERING_QI = 10;
    private static final int CLEAR_HEART_CLEAR_MIND_TICKS = 200;     // 清心澄神：净心效果 10s
    private static final int FLAME_PEPPER_FIRE_RESISTANCE_TICKS = 300;
    private static final int SPRING_RETURN_HEAL_AMOUNT = 6;
    private static final int WIND_FEATHER_DURATION_TICKS = 300;
    private static final int EARTH_MARROW_ABSORPTION_TICKS = 600;
    private static final int EARTH_MARROW_ABSORPTION_AMPLIFIER = 0;
    private static final float BLOOD_GANODERMA_SELF_DAMAGE = 2.0F;
    private static final int BLOOD_GANODERMA_STRENGTH_TICKS = 300;
    private static final int GOLDEN_CHRYSANTHEMUM_HASTE_TICKS = 600;
    private static final int YOUTH_BLOOM_FOOD_POINTS = 6;
    private static final float YOUTH_BLOOM_SATURATION_MODIFIER = 0.6F;
    private static final int YOUTH_BLOOM_REGENERATION_TICKS = 100;
    private static final int YINYANG_FLOWER_EFFECT_TICKS = 300;
    private static final int SNOW_SOUL_LOTUS_FREEZE_IMMUNITY_TICKS = 1200;
    private static final int NETHERWORLD_BLOOM_NIGHT_VISION_TICKS = 1200;
    private static final int NETHERWORLD_BLOOM_BREATH_TICKS = 300;

    private final SpiritPlantType plantType;
    private final Supplier<? extends Block> cropBlock;

    public SpiritPlantItem(Properties properties, SpiritPlantType plantType, Supplier<? extends Block> cropBlock) {
        super(properties);
        this.plantType = plantType;
        this.cropBlock = cropBlock;
    }

    public SpiritPlantType plantType() { return plantType; }

    // ===== 种植（右键地表） =====
    @Override
    public @NotNull InteractionResult m_6225_(@NotNull UseOnContext context) {
        Level level = context.m_43725_();
        BlockPos clickedPos = context.m_8083_();
        // If the clicked block is itself replaceable, plant into it. Otherwise plant in front of
        // the clicked face.
        BlockPos placePos = level.m_8055_(clickedPos).m_247087_()
                ? clickedPos
                : clickedPos.m_121945_(context.m_43719_());
        BlockState existing = level.m_8055_(placePos);
        // PASS lets other use handling run, so clicks that can't plant do nothing here.
        if (!existing.m_247087_()) return InteractionResult.PASS;
        BlockState soilState = level.m_8055_(placePos.m_7495_());
        Player player = context.m_43723_();
        // Spirit fields refuse mature-plant placement with a replant hint. The hint is sent only
        // from the server so it isn't shown twice. FAIL stops further handling.
        if (soilState.m_60734_() instanceof SpiritFieldBlock) {
            if (!level.f_46443_ && player != null) {
                player.m_5661_(Component.m_237115_(
                        "tooltip.teldavo_cultivation.spirit_plant.replant_usage"), true);
            }
            return InteractionResult.FAIL;
        }
        if (!SpiritPlantCropBlock.canPlantMatureItemOn(soilState)) return InteractionResult.PASS;
        Block block = cropBlock.get();
        if (!(block instanceof SpiritPlantCropBlock)) return InteractionResult.PASS;
        // AGE 3 places the crop already mature, as the class description says.
        BlockState plantedState = block.m_49966_()
                .m_61124_(SpiritPlantCropBlock.AGE, 3);
        if (!plantedState.m_60710_(level, placePos)) return InteractionResult.PASS;
        if (!level.f_46443_) {
            // The world change, sound, game event and item cost happen only on the server. Both
            // sides still swing the arm below.
            level.m_7731_(placePos, plantedState, 3);
            SoundType sound = SoundType.f_56740_;
            level.m_5594_(null, placePos, sound.m_56777_(), SoundSource.BLOCKS,
                    (sound.m_56773_() + 1.0F) / 2.0F, sound.m_56774_() * 0.8F);
            level.m_142346_(player, GameEvent.f_157797_, placePos);
            // With no player, one item is always consumed.
            if (player == null || !player.m_150110_().f_35937_) {
                context.m_43722_().m_41774_(1);
            }
        }
        if (player != null) player.m_21011_(context.m_43724_(), true);
        return InteractionResult.m_19078_(level.f_46443_);
    }

    // ===== 食用 =====
    @Override
    public int m_8105_(@NotNull ItemStack stack) { return USE_TICKS; }

    @Override
    public @NotNull UseAnim m_6164_(@NotNull ItemStack stack) { return UseAnim.EAT; }

    @Override
    public @NotNull InteractionResultHolder<ItemStack> m_7203_(@NotNull Level level, @NotNull Player player, @NotNull InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Health at or below 2.0 would be cut to the 1.0 floor, so the eat is refused up front.
        // applyFoodEffect checks again, because health can drop during the 32-tick eat.
        if (plantType == SpiritPlantType.BLOOD_GANODERMA && player.m_21223_() <= BLOOD_GANODERMA_SELF_DAMAGE) {
            if (!level.f_46443_) {
                player.m_5661_(Component.m_237115_(
                        "message.teldavo_cultivation.spirit_plant.blood_ganoderma.too_weak"), true);
            }
            return InteractionResultHolder.m_19100_(stack);
        }
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(stack);
    }

    @Override
    public @NotNull ItemStack m_5922_(@NotNull ItemStack stack, @NotNull Level level, @NotNull LivingEntity user) {
        // Defaults to true so the client shrinks its copy as well. Only the server can turn it
        // false.
        boolean consumed = true;
        if (!level.f_46443_ && user instanceof ServerPlayer player) {
            consumed = applyFoodEffect(level, player);
            if (consumed) {
                player.m_5661_(Component.m_237110_(
                        "message.teldavo_cultivation.spirit_plant.consumed", stack.m_41786_()), true);
                level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                        SoundEvents.f_11912_, SoundSource.PLAYERS, 0.7F, 1.0F);
            }
        }
        // Only players lose an item. Other living entities finishing the use keep the stack.
        if (consumed && user instanceof Player player && !player.m_150110_().f_35937_) {
            stack.m_41774_(1);
        }
        return stack;
    }

    /**
     * Looks up the player's cultivation data and passes it on. It may be null.
     */
    private boolean applyFoodEffect(Level level, ServerPlayer player) {
        return applyFoodEffect(level, player, CultivationCapability.get(player).orElse(null));
    }

    /** 应用食用效果；data 可为 null。返回 false 表示未食用。 */
    public boolean applyFoodEffect(Level level, LivingEntity player, @Nullable CultivationData data) {
        switch (plantType) {
            case SPIRIT_GATHERING_FLOWER -> {
                // With no cultivation data the flower still counts as eaten but gives no qi.
                if (data != null) {
                    data.absorbQi(SPIRIT_GATHERING_QI, QiElement.PURE);
                    // Qi changes are pushed to the client only for server players.
                    if (player instanceof ServerPlayer serverPlayer) {
                        CapabilityEvents.syncToClient(serverPlayer);
                    }
                }
            }
            case CLEAR_HEART_ORCHID -> {
                // 清除 1 个最短时长有害效果，并获得 10s 清心澄神效果
                removeShortestHarmfulEffect(player);
                player.m_7292_(new MobEffectInstance(ModEffects.CLEAR_MIND.get(), CLEAR_HEART_CLEAR_MIND_TICKS, 0));
            }
            case FLAME_PEPPER -> player.m_7292_(new MobEffectInstance(
                    MobEffects.f_19607_, FLAME_PEPPER_FIRE_RESISTANCE_TICKS, 0));
            case SPRING_RETURN_HERB -> player.m_5634_(SPRING_RETURN_HEAL_AMOUNT);
            case WIND_FEATHER_GRASS -> {
                player.m_7292_(new MobEffectInstance(MobEffects.f_19591_, WIND_FEATHER_DURATION_TICKS, 0));
                player.m_7292_(new MobEffectInstance(MobEffects.f_19603_, WIND_FEATHER_DURATION_TICKS, 0));
            }
            case EARTH_MARROW_GINSENG -> player.m_7292_(new MobEffectInstance(
                    MobEffects.f_19617_, EARTH_MARROW_ABSORPTION_TICKS, EARTH_MARROW_ABSORPTION_AMPLIFIER));
            case BLOOD_GANODERMA -> {
                if (player.m_21223_() <= BLOOD_GANODERMA_SELF_DAMAGE) {
                    if (player instanceof ServerPlayer serverPlayer) {
                        serverPlayer.m_5661_(Component.m_237115_(
                                "message.teldavo_cultivation.spirit_plant.blood_ganoderma.too_weak"), true);
                    }
                    return false;
                }
                // The 1.0 floor means this self-damage never kills. For example, health 2.5 minus
                // 2.0 gives 0.5, which is raised to 1.0.
                player.m_21153_(Math.max(1.0F, player.m_21223_() - BLOOD_GANODERMA_SELF_DAMAGE));
                player.m_7292_(new MobEffectInstance(MobEffects.f_19600_, BLOOD_GANODERMA_STRENGTH_TICKS, 0));
            }
            case GOLDEN_CHRYSANTHEMUM -> player.m_7292_(new MobEffectInstance(
                    MobEffects.f_19598_, GOLDEN_CHRYSANTHEMUM_HASTE_TICKS, 0));
            case YOUTH_BLOOM -> {
                // Food and saturation only apply to players. Regeneration applies to any living
                // entity.
                if (player instanceof Player p) p.m_36324_().m_38707_(YOUTH_BLOOM_FOOD_POINTS, YOUTH_BLOOM_SATURATION_MODIFIER);
                player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, YOUTH_BLOOM_REGENERATION_TICKS, 0));
            }
            case YINYANG_FLOWER -> {
                // 随机二选一，不可同时
                if (level.f_46441_.m_188499_()) {
                    player.m_7292_(new MobEffectInstance(MobEffects.f_19609_, YINYANG_FLOWER_EFFECT_TICKS, 0));
                } else {
                    player.m_7292_(new MobEffectInstance(MobEffects.f_19619_, YINYANG_FLOWER_EFFECT_TICKS, 0));
                    player.m_7292_(new MobEffectInstance(MobEffects.f_19600_, YINYANG_FLOWER_EFFECT_TICKS, 0));
                }
            }
            case SNOW_SOUL_LOTUS -> {
                // 灭火并立即解冻，随后授予粉雪冻结免疫
                player.m_7311_(0);
                player.m_146917_(0);
                SpiritPlantAuraHandler.grantPowderSnowFreezeImmunity(player, SNOW_SOUL_LOTUS_FREEZE_IMMUNITY_TICKS);
            }
            case NETHERWORLD_BLOOM -> {
                player.m_7292_(new MobEffectInstance(MobEffects.f_19611_, NETHERWORLD_BLOOM_NIGHT_VISION_TICKS, 0));
                SpiritPlantAuraHandler.grantNetherworldBreath(player, NETHERWORLD_BLOOM_BREATH_TICKS);
            }
        }
        return true;
    }

    /**
     * Removes exactly one harmful effect, the one with the fewest remaining ticks. If several tie,
     * stream order decides. With no harmful effects it does nothing.
     */
    private static void removeShortestHarmfulEffect(LivingEntity entity) {
        entity.m_21220_().stream()
                .filter(instance -> instance.m_19544_().m_19483_() == MobEffectCategory.HARMFUL)
                .min(Comparator.comparingInt(MobEffectInstance::m_19557_))
                .map(MobEffectInstance::m_19544_)
                .ifPresent(entity::m_21195_);
    }

    // ===== 提示 =====
    @Override
    public void m_7373_(@NotNull ItemStack stack, @Nullable Level level, @NotNull List<Component> tooltip, @NotNull TooltipFlag flag) {
        tooltip.add(Component.m_237115_(
                "tooltip.teldavo_cultivation.spirit_plant.category").m_130940_(ChatFormatting.GREEN));
        TooltipUtils.addBlank(tooltip);
        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.effect");
        // Tooltip keys are built from plantType.id(). For id "x" the keys are x, x.passive, x.eat
        // and x.obtain.
        tooltip.add(TooltipUtils.effectLine(Component.m_237115_("tooltip.teldavo_cultivation." + plantType.id())));
        tooltip.add(TooltipUtils.effectLine(Component.m_237115_(
                "tooltip.teldavo_cultivation." + plantType.id() + ".passive")));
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
