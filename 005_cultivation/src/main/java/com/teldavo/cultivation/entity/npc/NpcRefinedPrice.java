/*
 * Scales merchant offer costs for refined results and turns the scaled costs back into plain
 * stacks: apply builds the quoted offer through quote, which records the full price under KEY, and
 * costA and costB read it back through decode.
 */
package com.teldavo.cultivation.entity.npc;

import com.teldavo.cultivation.cultivation.refining.RefinementData;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;

/** 精炼物价格独立展示；交易时解码成普通物品。 */
public final class NpcRefinedPrice {
  private static final String KEY = "NpcRefinedQuote0297";
  private NpcRefinedPrice() {}

  public static MerchantOffer apply(MerchantOffer offer) {
    // Offers whose m_45368_ stack has refinement level 0 pass through untouched.
    if (RefinementData.level(offer.m_45368_()) == 0) return offer;
    ItemStack quotedA = quote(offer.m_45358_(), offer.m_45368_());
    ItemStack quotedB = quote(offer.m_45364_(), offer.m_45368_());
    return new MerchantOffer(quotedA, quotedB, offer.m_45368_().m_41777_(), offer.m_45371_(), offer.m_45373_(), offer.m_45379_(), 0F);
  }

  private static ItemStack quote(ItemStack base, ItemStack result) {
    if (base.m_41619_()) return ItemStack.f_41583_;
    int price = NpcRefinementRules.price(base.m_41613_(), result);
    ItemStack out = base.m_41777_();
    // The shown count is capped by m_41741_, but the tag keeps the full price; a base of 16
    // against a level-20 result is quoted as 40.
    out.m_41764_(Math.min(out.m_41741_(), price));
    out.m_41784_().m_128405_(KEY, price);
    return out;
  }

  private static ItemStack decode(ItemStack encoded) {
    ItemStack out = encoded.m_41777_();
    if (out.m_41782_() && out.m_41783_().m_128441_(KEY)) {
      // A stored price below 1 still decodes to a count of 1.
      int n = Math.max(1, out.m_41783_().m_128451_(KEY));
      out.m_41749_(KEY); out.m_41764_(n);
    }
    return out;
  }

  public static ItemStack costA(MerchantOffer o) {
    // Falls back to m_45358_ when m_45352_ carries no KEY tag.
    return o.m_45352_().m_41782_() && o.m_45352_().m_41783_().m_128441_(KEY) ? decode(o.m_45352_()) : o.m_45358_();
  }
  public static ItemStack costB(MerchantOffer o) { return decode(o.m_45364_()); }
}
