/*
 * Lists the three arts a summoned unit can show, each tied to a GUI texture, and builds their
 * tooltip lines from the unit's own numbers; winged units get all three arts, others only WARD and
 * THRUST.
 */
package com.teldavo.cultivation.entity.summon;

import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attributes;

public enum BingyongArts {
  WARD("spell_personal_spirit_shield"),
  THRUST("spell_sword_ring"),
  FLIGHT("spell_qi_flight");

  private final String texture;
  BingyongArts(String texture) { this.texture = texture; }

  public ResourceLocation icon() {
    return ResourceLocation.fromNamespaceAndPath(
        "teldavo_cultivation", "textures/gui/" + texture + ".png");
  }

  public List<Component> tooltip(BingyongEntity unit) {
    String prefix = "bingyong.art." + name().toLowerCase(Locale.ROOT);
    // WARD shows maxWard, while THRUST and FLIGHT show the m_21133_ attribute value, both
    // truncated to int.
    int value = name().equals("WARD")
        ? (int) unit.maxWard() : (int) unit.m_21133_(Attributes.f_22281_);
    return List.of(
        Component.m_237115_(prefix),
        Component.m_237115_(prefix + ".description"),
        Component.m_237110_(prefix + ".stats", value,
            Math.max(1L, unit.maxQi() / 25L)));
  }

  public static List<BingyongArts> forSoldier(BingyongEntity unit) {
    return unit.winged() ? List.of(WARD, THRUST, FLIGHT) : List.of(WARD, THRUST);
  }
}
