/*
 * An item that, when used, sends the player chat lines describing natural qi near them. reading
 * does the work. It returns a single notice for dimensions where NaturalQiSpawner produces no qi,
 * or else a density line, an element line and an optional realm ceiling line. densityLabelKey maps
 * a per-minute rate onto five labels using the thresholds declared above.
 */
package com.teldavo.cultivation.item;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.event.NaturalQiSpawner;
import com.teldavo.cultivation.util.TooltipUtils;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 感气罗盘：读出近处天地灵气（见 {@link NaturalQiSpawner}）的密度与主导五行。
 * <p>不产生天地灵气的维度，法宝如实告知。</p>
 */
public class DivinationCompassItem extends Item {

  /** 法宝档位。 */
  public static final ItemTier DISPLAY_TIER = ItemTier.LOW;

  /** 密度读数各档阈值（每分钟灵气事件数）：低于 barren=贫瘠，thin=稀薄，normal=普通，
   *  rich=充沛，其上=浓郁。 */
  public static final double BARREN_BELOW_PER_MINUTE = 1.0;
  /**
   * Thresholds must stay ascending, because densityLabelKey tests them in order and returns at the
   * first match.
   */
  public static final double THIN_BELOW_PER_MINUTE = 6.0;
  public static final double NORMAL_BELOW_PER_MINUTE = 15.0;
  public static final double RICH_BELOW_PER_MINUTE = 40.0;

  public DivinationCompassItem(Properties props) {
    super(props);
  }

  /**
   * Lines are sent only on a ServerLevel, each through m_5661_ with false. The m_36335_()
   * registration of 20 runs on both sides.
   */
  @Override
  public @NotNull InteractionResultHolder<ItemStack> m_7203_(@NotNull Level level, @NotNull Player player,
                                                             @NotNull InteractionHand hand) {
    ItemStack stack = player.m_21120_(hand);
    if (level instanceof ServerLevel serverLevel) {
      for (Component line : reading(serverLevel, player)) {
        player.m_5661_(line, false);
      }
    }
    player.m_36335_().m_41524_(this, 20);
    return InteractionResultHolder.m_19092_(stack, level.m_5776_());
  }

  /** 计算当前位置的感气读数。 */
  public static List<Component> reading(ServerLevel level, Player player) {
    // 不产生天地灵气的维度——如实告知，不给会引误判的读数
    if (!NaturalQiSpawner.producesNaturalQi(level.m_46472_())) {
      // DIFU gets its own message; every other non-producing dimension shares the generic one.
      String key = level.m_46472_() == com.teldavo.cultivation.registry.ModDimensions.DIFU
          ? "message.teldavo_cultivation.divination_compass.no_qi_difu"
          : "message.teldavo_cultivation.divination_compass.no_qi";
      return List.of(Component.m_237115_(key).m_130940_(ChatFormatting.DARK_AQUA));
    }
    var reading = NaturalQiSpawner.localReading(level, player.m_20183_());
    // Capacity 3 covers density, element and the optional ceiling line.
    List<Component> lines = new ArrayList<>(3);

    // The per-second rate is multiplied by 60. For example, 0.2433 per second gives 14.6, which is
    // labelled normal from the unrounded value but printed as 15 by the %.0f format.
    double perMinute = reading.orbsPerSecond() * 60.0;
    lines.add(Component.m_237110_("message.teldavo_cultivation.divination_compass.density",
        Component.m_237115_(densityLabelKey(perMinute)),
        String.format(java.util.Locale.ROOT, "%.0f", perMinute)).m_130940_(ChatFormatting.AQUA));

    com.teldavo.cultivation.cultivation.QiElement element = reading.dominantElement();
    // A null element reads as none, and PURE uses its own key instead of its displayName.
    Component elementName = element == null
        ? Component.m_237115_("message.teldavo_cultivation.divination_compass.element_none")
        : element == com.teldavo.cultivation.cultivation.QiElement.PURE
            ? Component.m_237115_("message.teldavo_cultivation.divination_compass.element_pure")
            : element.displayName();
    lines.add(Component.m_237110_("message.teldavo_cultivation.divination_compass.element",
        elementName).m_130940_(ChatFormatting.AQUA));

    // 境界天花板提示
    com.teldavo.cultivation.cultivation.CultivationData data = com.teldavo.cultivation.cultivation.CultivationCapability.get(player).orElse(null);
    if (data != null) {
      String ceilingKey = com.teldavo.cultivation.cultivation.world.WorldRealmRules.breakthroughCeilingKey(
          level.m_46472_(), data.getRealm(), data.getSubStage());
      // An empty key means WorldRealmRules reported no ceiling, so no line is added. Without
      // capability data this step is skipped entirely.
      if (!ceilingKey.isEmpty()) {
        lines.add(Component.m_237115_(ceilingKey).m_130940_(ChatFormatting.GOLD));
      }
    }
    return lines;
  }

  @Override
  public void m_7373_(@NotNull ItemStack stack, @Nullable Level level,
                      @NotNull List<Component> tooltip, @NotNull TooltipFlag flag) {
    // The tooltip always shows DISPLAY_TIER with the PURE element, independent of any reading.
    tooltip.add(TooltipUtils.tierElementLine(DISPLAY_TIER,
        com.teldavo.cultivation.cultivation.QiElement.PURE));
    TooltipUtils.addBlank(tooltip);
    TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.usage");
    tooltip.add(TooltipUtils.descriptionLine(
        Component.m_237115_("tooltip.teldavo_cultivation.divination_compass")));
    TooltipUtils.addBlank(tooltip);
    tooltip.add(TooltipUtils.hintLine(
        Component.m_237115_("tooltip.teldavo_cultivation.divination_compass.hint")));
  }

  /** 密度读数阈值 → 文案键。 */
  public static String densityLabelKey(double perMinute) {
    if (perMinute < BARREN_BELOW_PER_MINUTE) {
      return "message.teldavo_cultivation.density.barren";
    }
    if (perMinute < THIN_BELOW_PER_MINUTE) {
      return "message.teldavo_cultivation.density.thin";
    }
    if (perMinute < NORMAL_BELOW_PER_MINUTE) {
      return "message.teldavo_cultivation.density.normal";
    }
    if (perMinute < RICH_BELOW_PER_MINUTE) {
      return "message.teldavo_cultivation.density.rich";
    }
    return "message.teldavo_cultivation.density.abundant";
  }
}
