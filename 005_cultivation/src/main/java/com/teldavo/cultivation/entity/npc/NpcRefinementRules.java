/*
 * Derives refinement ranks, levels, prices and drop factors from an NPC's realm, and seeds a
 * wandering cultivator's gear once. rank turns realm and tribulations into a 0 to 20 rank,
 * rollLevel and refine use it to add random refinement steps, and price and dropMultiplier scale
 * with the resulting level. initialize and migrateLegacy each guard on persistent-data flags so
 * they act at most once per NPC. Both may move a bag into index 13 and a natal sword into index
 * 12, then call refreshNatalSwordLoadout and regenerateOffers.
 */
package com.teldavo.cultivation.entity.npc;

import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.refining.RefinementData;
import com.teldavo.cultivation.cultivation.refining.RefinementMaterials;
import com.teldavo.cultivation.cultivation.sword.NatalSwordItemData;
import com.teldavo.cultivation.cultivation.sword.NatalSwordNpcRules;
import com.teldavo.cultivation.cultivation.technique.NatalSwordTechnique;
import com.teldavo.cultivation.inventory.TreasureItemPredicate;
import com.teldavo.cultivation.item.StorageBagItem;
import com.teldavo.cultivation.util.CultivationRandomPools;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class NpcRefinementRules {
  /**
   * initialize acts only on NPCs already marked NATURAL and then marks them SEEDED; migrateLegacy
   * skips NPCs marked NATURAL.
   */
  public static final String NATURAL = "NaturalEquipment0297", SEEDED = "RefinedEquipment0297";
  private NpcRefinementRules() {}

  public static int rank(Realm realm, int tribulations) {
    // Loose immortals start at 9 and gain one rank per five tribulations, capped at 20: 0
    // tribulations gives 9, 23 gives 13. Other realms use majorRank clamped to 0..20.
    return realm == Realm.LOOSE_IMMORTAL
        ? 9 + Math.min(11, Math.max(1, tribulations) / 5) : Math.max(0, Math.min(20, realm.majorRank()));
  }

  public static int rollLevel(int rank, RandomSource r) {
    // Rank 0 or below draws m_188503_(3); otherwise the floor is max(1, 2·rank−2) plus
    // m_188503_(2·rank+7), so rank 3 gives 4 plus m_188503_(13).
    return rank <= 0 ? r.m_188503_(3) : Math.max(1, rank * 2 - 2) + r.m_188503_(rank * 2 + 7);
  }

  public static ItemStack refine(ItemStack source, int rank, RandomSource r) {
    // Ineligible or already refined stacks come back as unchanged copies, so this method never
    // adds levels on top of existing refinement.
    if (!RefinementData.eligible(source) || RefinementData.level(source) > 0) return source.m_41777_();
    List<RefinementMaterials.Material> all = RefinementMaterials.catalog().values().stream()
        .filter(m -> m.supports(source)).toList();
    if (all.isEmpty()) return source.m_41777_();
    int count = source.m_41613_();
    int target = rollLevel(rank, r);
    ItemStack stack = source.m_41777_();
    // Each step picks a random material among those that support the source; a target of 0 leaves
    // the copy unrefined.
    for (int i = 0; i < target; i++) stack = RefinementData.refine(stack, all.get(r.m_188503_(all.size())));
    // Restores the source count after the refinement steps.
    stack.m_41764_(count);
    return stack;
  }

  public static double priceMultiplier(ItemStack stack) {
    double level = RefinementData.level(stack);
    // Grows from 1.0 at level 0 toward 4.0: level 20 gives 1 + 60/40 = 2.5.
    return 1.0 + 3.0 * level / (level + 20.0);
  }
  public static int price(int base, ItemStack stack) {
    // Negative bases price as 0, and the ceiling is clamped to Integer.MAX_VALUE before the cast;
    // base 10 at level 20 gives 25.
    return (int) Math.min(Integer.MAX_VALUE, Math.ceil(Math.max(0, base) * priceMultiplier(stack)));
  }
  public static double dropMultiplier(ItemStack stack) {
    // Level 10 gives 1/2, halving the drop factor.
    return 1.0 / (1.0 + 0.10 * RefinementData.level(stack));
  }

  public static void migrateLegacy(WanderingCultivatorEntity npc) {
    CompoundTag data = npc.getPersistentData();
    if (data.m_128471_("NatalSlotMigration0297") || data.m_128471_(NATURAL)) return;
    // The migration flag is written before the trial and reaper checks, so even NPCs that return
    // early are never migrated twice.
    data.m_128379_("NatalSlotMigration0297", true);
    if (npc.isHeartDemonTrial() || npc.isDifuReaper()) return;
    // A negative insight value counts as unset and is filled with the threshold of the NPC's realm
    // tier.
    if (NatalSwordNpcRules.hasTechnique(npc) && npc.getNatalSwordInsightHalf() < 0L) {
      npc.setNatalSwordInsightHalf(NatalSwordTechnique.THRESHOLDS_HALF[
          NatalSwordTechnique.npcTier(npc.getRealm()).ordinal()]);
    }
    if (NatalSwordNpcRules.hasTechnique(npc) && npc.getCultivationNatalTreasure().m_41619_()) {
      if (TreasureItemPredicate.isNatalSwordCandidate(npc.m_21205_())) {
        // The main hand is cleared only when index 12 accepts the sword.
        if (npc.trySetCultivationEquipmentSlot(12, npc.m_21205_())) npc.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
      } else {
        // Only the first candidate among treasure indices 0..3 is tried; the loop stops there
        // whether or not the move succeeded.
        for (int i = 0; i < 4; i++) if (TreasureItemPredicate.isNatalSwordCandidate(npc.getCultivationTreasureSlot(i))) {
          if (npc.trySetCultivationEquipmentSlot(12, npc.getCultivationTreasureSlot(i)))
            npc.trySetCultivationEquipmentSlot(i, ItemStack.f_41583_);
          break;
        }
      }
    }
    equipExistingBag(npc); npc.refreshNatalSwordLoadout(); npc.regenerateOffers();
  }

  private static void equipExistingBag(WanderingCultivatorEntity npc) {
    SimpleContainer inv = npc.m_35311_();
    // Only fills index 13 when the bag slot is empty, taking one item from the first bag stack
    // that index 13 accepts.
    if (!npc.getCultivationStorageBag().m_41619_()) return;
    for (int i = 0; i < inv.m_6643_(); i++) {
      ItemStack s = inv.m_8020_(i);
      if (s.m_41720_() instanceof StorageBagItem
          && npc.trySetCultivationEquipmentSlot(13, s)) {
        inv.m_7407_(i, 1);
        break;
      }
    }
  }

  public static void initialize(WanderingCultivatorEntity npc) {
    CompoundTag data = npc.getPersistentData();
    // Runs only when m_9236_().f_46443_ is false, the NPC is NATURAL and not yet SEEDED, and it is
    // neither a trial, a reaper nor a demon out of human form.
    if (npc.m_9236_().f_46443_ || !data.m_128471_(NATURAL) || data.m_128471_(SEEDED)
        || npc.isHeartDemonTrial() || npc.isDifuReaper() || (npc.race() == Race.DEMON && !npc.humanForm())) return;
    // SEEDED is set before any rolling, so a repeat call cannot seed the NPC twice.
    data.m_128379_(SEEDED, true);
    // The seed depends only on the entity UUID, so rolls repeat for the same NPC as long as the
    // steps below consume r in the same order.
    RandomSource r = RandomSource.m_216335_(npc.m_20148_().getMostSignificantBits()
        ^ npc.m_20148_().getLeastSignificantBits() ^ 0x297E001L);
    int rank = rank(npc.getRealm(), npc.getLooseImmortalTribulations());
    // 背包中的储物袋移入专属储物袋槽。
    SimpleContainer inv = npc.m_35311_();
    if (npc.getCultivationStorageBag().m_41619_()) for (int i = 0; i < inv.m_6643_(); i++) {
      ItemStack s = inv.m_8020_(i);
      if (s.m_41720_() instanceof StorageBagItem && npc.trySetCultivationEquipmentSlot(13, s)) {
        inv.m_7407_(i, 1); break;
      }
    }
    if (NatalSwordNpcRules.hasTechnique(npc)) {
      // The realm tier is shifted by −1, 0 or +1 and clamped to 0..4; insight is then drawn
      // between that tier's threshold and the next one, or 16000 at tier 4.
      int tier = Math.max(0, Math.min(4, NatalSwordTechnique.npcTier(npc.getRealm()).ordinal() + r.m_188503_(3) - 1));
      long lo = NatalSwordTechnique.THRESHOLDS_HALF[tier], hi = tier < 4 ? NatalSwordTechnique.THRESHOLDS_HALF[tier + 1] : 16000L;
      npc.setNatalSwordInsightHalf(lo + (long) (r.m_188500_() * (hi - lo)));
      if (npc.getCultivationNatalTreasure().m_41619_()) {
        ItemStack sword = ItemStack.f_41583_;
        if (TreasureItemPredicate.isNatalSwordCandidate(npc.m_21205_())) {
          sword = npc.m_21205_().m_41777_(); npc.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
        }
        // Takes the first candidate from treasure indices 0..3, clearing that index, and stops
        // once a sword is held.
        for (int i = 0; sword.m_41619_() && i < 4; i++) {
          if (TreasureItemPredicate.isNatalSwordCandidate(npc.getCultivationTreasureSlot(i))) {
            sword = npc.getCultivationTreasureSlot(i).m_41777_();
            npc.trySetCultivationEquipmentSlot(i, ItemStack.f_41583_);
          }
        }
        if (sword.m_41619_()) {
          // With no sword found, one is picked from the realm's weapon pool; an empty pool leaves
          // the NPC without one.
          List<Item> swords = CultivationRandomPools.swordWeaponsForTier(CultivationRandomPools.weaponTierForRealm(npc.getRealm()));
          if (!swords.isEmpty()) sword = new ItemStack(swords.get(r.m_188503_(swords.size())));
        }
        if (!sword.m_41619_()) {
          // Rank 2 gives level 4 plus m_188503_(9); experience is then 25·level·(level+1) plus
          // m_188503_(50·(level+1)), so level 4 starts from 500.
          int level = Math.max(0, rank * 2 + r.m_188503_(rank * 4 + 1));
          NatalSwordItemData.addExpHalf(sword, 25L * level * (level + 1) + r.m_188503_(50 * (level + 1)));
          npc.trySetCultivationEquipmentSlot(12, sword);
        }
      }
    }
    // Refinement covers every EquipmentSlot, then the 14 cultivation indices, then the inventory,
    // so the sword just placed in index 12 is refined too.
    for (EquipmentSlot slot : EquipmentSlot.values())
      npc.m_8061_(slot, refine(npc.m_6844_(slot), rank, r));
    for (int i = 0; i < 14; i++)
      npc.trySetCultivationEquipmentSlot(i, refine(npc.getCultivationEquipmentSlot(i), rank, r));
    for (int i = 0; i < inv.m_6643_(); i++) inv.m_6836_(i, refine(inv.m_8020_(i), rank, r));
    // Offers are rebuilt only after all refined gear is in place.
    npc.refreshNatalSwordLoadout(); npc.regenerateOffers();
  }
}
