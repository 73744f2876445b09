/*
 * Routes player clicks on corpses, zombies and jiangshi to talisman papers, coffin recall, the
 * owner's panel and blood feeding. Applying a paper writes its keys into the target's persistent
 * data and forces it idle, and removing it undoes the same keys. Zombies remember their earlier AI
 * flag so that it can be restored. Each change ends with a sync of the target.
 */
package com.teldavo.cultivation.cultivation.beast;

import com.teldavo.cultivation.compat.maid.CompanionCultivationAccess;
import com.teldavo.cultivation.compat.maid.MaidCultivationService;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCatalog;
import com.teldavo.cultivation.entity.JiangshiEntity;
import com.teldavo.cultivation.entity.npc.CorpseEntity;
import com.teldavo.cultivation.event.JiangshiSync;
import com.teldavo.cultivation.item.CorpseBagItem;
import com.teldavo.cultivation.item.HumanBloodEssenceItem;
import com.teldavo.cultivation.item.JiangshiCoffinItem;
import com.teldavo.cultivation.talisman.TalismanExecutor;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class JiangshiInteraction {

    /**
     * A corpse counts as humanoid when its appearance string is blank, starts with the villager
     * prefix, or equals the one listed NPC id; control papers only work on such corpses.
     */
    public static boolean humanoid(CorpseEntity corpse) {
        String appearance = corpse.beastAppearance();
        return appearance.isEmpty() || appearance.startsWith("villager|") || appearance.equals("npc:moyuan:1");
    }

    /**
     * Only a paper with exactly one glyph, control or seal, qualifies; a paper combining either
     * with another glyph is rejected.
     */
    public static boolean specialPaper(ItemStack stack) {
        Optional<TalismanExecutor.PreparedPlan> plan = TalismanExecutor.prepare(stack);
        return plan.isPresent() && plan.get().plan().glyphs().size() == 1
                && (plan.get().plan().glyphs().get(0).equals(TalismanGlyphCatalog.CONTROL_CORPSE)
                || plan.get().plan().glyphs().get(0).equals(TalismanGlyphCatalog.SEAL_CORPSE));
    }

    @SubscribeEvent
    public static void coffin(PlayerInteractEvent.EntityInteract event) {
        // Coffin use on a jiangshi is handled both here and in the precise handler, so recall runs
        // whichever interact event reaches it.
        if (event.getTarget() instanceof JiangshiEntity jiangshi
                && event.getItemStack().m_41720_() instanceof JiangshiCoffinItem) {
            event.setCanceled(true);
            // The result depends on whether the level is client side; only the server player
            // actually performs the recall.
            event.setCancellationResult(InteractionResult.m_19078_(event.getLevel().f_46443_));
            if (event.getEntity() instanceof ServerPlayer player) {
                JiangshiManualRecall.interact(player, event.getItemStack(), jiangshi);
            }
        }
    }

    @SubscribeEvent
    public static void precise(PlayerInteractEvent.EntityInteractSpecific event) {
        ItemStack hand = event.getItemStack();
        Entity target = event.getTarget();
        if (target instanceof JiangshiEntity jiangshi && hand.m_41720_() instanceof JiangshiCoffinItem) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.m_19078_(event.getLevel().f_46443_));
            if (event.getEntity() instanceof ServerPlayer player) {
                JiangshiManualRecall.interact(player, hand, jiangshi);
            }
            return;
        }
        // A corpse bag takes priority over any paper logic for corpses, and the capture result
        // becomes the event's result.
        if (hand.m_41720_() instanceof CorpseBagItem && target instanceof CorpseEntity) {
            event.setCancellationResult(CorpseBagItem.capture(event.getEntity(), target, event.getHand()));
            event.setCanceled(true);
            return;
        }
        if (!(target instanceof JiangshiEntity) && !(target instanceof Zombie) && !(target instanceof CorpseEntity)) return;
        // Removal needs the player sneaking with an empty hand on a target that already holds a
        // stored paper.
        boolean remove = event.getEntity().m_6144_() && hand.m_41619_()
                && target.getPersistentData().m_128441_("JiangshiPaper173");
        if (!specialPaper(hand) && !remove) return;
        // Only clicks on the upper part of the body (the forehead) and within reach count
        Vec3 point = event.getLocalPos();
        // A corpse lies low, so its forehead threshold is a fixed 0.12; other targets use 65% of
        // their height, e.g. a 1.95-tall zombie needs a hit at 1.2675 or above.
        double centre = target instanceof CorpseEntity ? 0.12D : target.m_20206_() * 0.65D;
        // The squared distance limit of 36 keeps the click within 6 blocks.
        if (point.f_82480_ < centre || event.getEntity().m_20280_(target) > 36.0D) return;
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.m_19078_(event.getLevel().f_46443_));
        if (event.getEntity() instanceof ServerPlayer player) {
            if (remove) {
                UUID ownerId = JiangshiOrders.owner(target);
                // An owned target keeps its paper here; only its owner is told to use the panel,
                // which calls removeOwnedPaper.
                if (ownerId != null) {
                    if (ownerId.equals(player.m_20148_())) JiangshiManualRecall.message(player, "paper_panel");
                    return;
                }
                ItemStack paper = ItemStack.m_41712_(target.getPersistentData().m_128469_("JiangshiPaper173"));
                // The paper goes into the inventory if it fits, otherwise it is dropped as an
                // item.
                if (!player.m_150109_().m_36054_(paper)) player.m_36176_(paper, false);
                target.getPersistentData().m_128473_("JiangshiPaper173");
                target.getPersistentData().m_128473_("JiangshiOwner173");
                target.getPersistentData().m_128473_("JiangshiSealed173");
                if (target instanceof Zombie zombie) {
                    // Restores the zombie's AI-off flag saved by apply, so a zombie that was
                    // already idle stays idle.
                    zombie.m_21557_(target.getPersistentData().m_128471_("JiangshiPriorNoAi173"));
                    target.getPersistentData().m_128473_("JiangshiPriorNoAi173");
                }
                if (target instanceof JiangshiEntity jiangshi) jiangshi.refresh(false);
                JiangshiSync.send(target);
                return;
            }
            apply(player, target, hand);
        }
    }

    /**
     * Returns false without changes unless the player is the valid owner and a paper is stored;
     * otherwise it clears the paper, ownership, seal and any return link.
     */
    public static boolean removeOwnedPaper(ServerPlayer player, JiangshiEntity jiangshi) {
        if (!CompanionCultivationAccess.validOwner(jiangshi, player)) return false;
        CompoundTag data = jiangshi.getPersistentData();
        ItemStack paper = ItemStack.m_41712_(data.m_128469_("JiangshiPaper173"));
        if (paper.m_41619_()) return false;
        data.m_128473_("JiangshiPaper173");
        data.m_128473_("JiangshiOwner173");
        data.m_128473_("JiangshiSealed173");
        // The return bond, if any, ties this jiangshi to a coffin; it is read before the loop
        // because coffins may match by bond instead of by the away entity id.
        UUID bond = data.m_128403_("JiangshiReturnBond344") ? data.m_128342_("JiangshiReturnBond344") : null;
        for (int slot = 0; slot < player.m_150109_().m_6643_(); ++slot) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (!(stack.m_41720_() instanceof JiangshiCoffinItem) || !stack.m_41782_()) continue;
            CompoundTag stored = stack.m_41783_().m_128469_("Coffin173");
            // A coffin that already holds a payload is left untouched.
            if (stored.m_128403_("Payload")) continue;
            if ((stored.m_128403_("Away") && stored.m_128342_("Away").equals(jiangshi.m_20148_()))
                    || (bond != null && stored.m_128403_("JiangshiReturnBond344") && stored.m_128342_("JiangshiReturnBond344").equals(bond))) {
                // Clearing the away, bond and recall flags frees the coffin so it no longer points
                // at this jiangshi; the tag is written back to the stack.
                stored.m_128473_("Away");
                stored.m_128473_("JiangshiReturnBond344");
                stored.m_128473_("JiangshiRecallRequested369");
                stack.m_41783_().m_128365_("Coffin173", stored);
            }
        }
        // Marks the inventory changed so the edited coffin tags are saved and sent.
        player.m_150109_().m_6596_();
        // Also drops the bond from the level's jiangshi storage, so no pending return remains for
        // it.
        if (bond != null) JiangshiStorage.get(player.m_284548_()).forgetReturn(bond);
        data.m_128473_("JiangshiReturnBond344");
        data.m_128473_("JiangshiRecallRequested369");
        // If the paper does not fit, the jiangshi drops it at its own position.
        if (!player.m_150109_().m_36054_(paper)) jiangshi.m_19983_(paper);
        jiangshi.refresh(false);
        JiangshiSync.send(jiangshi);
        player.m_6915_();
        player.m_213846_(Component.m_237115_("message.teldavo_cultivation.jiangshi.paper_removed"));
        return true;
    }

    public static boolean apply(ServerPlayer player, Entity target, ItemStack hand) {
        Optional<TalismanExecutor.PreparedPlan> prepared = TalismanExecutor.prepare(hand);
        // Fails if the hand is not a single-glyph paper or the target already carries one.
        if (prepared.isEmpty() || !specialPaper(hand) || target.getPersistentData().m_128441_("JiangshiPaper173")) return false;
        boolean control = prepared.get().plan().glyphs().get(0).equals(TalismanGlyphCatalog.CONTROL_CORPSE);
        // Control accepts humanoid corpses and zombies; seal accepts jiangshi and zombies, so
        // control on a jiangshi fails.
        if (control && (!(target instanceof CorpseEntity corpse) || !humanoid(corpse)) && !(target instanceof Zombie)) return false;
        if (!control && !(target instanceof JiangshiEntity) && !(target instanceof Zombie)) return false;
        UUID existingOwner = JiangshiOrders.owner(target);
        // A target that already has an owner cannot be papered again.
        if (existingOwner != null) return false;
        // Stores a one-count copy of the held paper, which removal later turns back into an item.
        target.getPersistentData().m_128365_("JiangshiPaper173", hand.m_255036_(1).m_41739_(new CompoundTag()));
        // Only control papers record the player as owner; seal papers leave the target unowned.
        if (control) target.getPersistentData().m_128362_("JiangshiOwner173", player.m_20148_());
        target.getPersistentData().m_128379_("JiangshiSealed173", true);
        // Drops the mob's current target and stops its navigation so it halts at once.
        if (target instanceof Mob mob) { mob.m_6710_(null); mob.m_21573_().m_26573_(); }
        if (target instanceof Zombie zombie) {
            target.getPersistentData().m_128379_("JiangshiPriorNoAi173", zombie.m_21525_());
            zombie.m_21557_(true);
        }
        if (target instanceof JiangshiEntity jiangshi) {
            JiangshiArts.stop(jiangshi, false);
            jiangshi.setTrack(8);
            jiangshi.refresh(false);
        }
        JiangshiSync.send(target);
        // One paper is consumed unless the player's instant-build ability is set.
        if (!player.m_150110_().f_35937_) hand.m_41774_(1);
        return true;
    }

    @SubscribeEvent
    public static void panel(PlayerInteractEvent.EntityInteract event) {
        // Sneaking clicks are left to feeding and paper removal, and off-hand clicks are ignored.
        if (event.getHand() != InteractionHand.MAIN_HAND || event.getEntity().m_6144_()) return;
        if (!(event.getTarget() instanceof JiangshiEntity jiangshi)
                || !event.getEntity().m_20148_().equals(JiangshiOrders.owner(jiangshi))
                || event.getItemStack().m_41720_() instanceof JiangshiCoffinItem || specialPaper(event.getItemStack())) return;
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.m_19078_(event.getLevel().f_46443_));
        if (event.getEntity() instanceof ServerPlayer player) MaidCultivationService.open(player, jiangshi);
    }

    @SubscribeEvent
    public static void feed(PlayerInteractEvent.EntityInteract event) {
        if (!event.getEntity().m_6144_()) return;
        if (!(event.getTarget() instanceof JiangshiEntity jiangshi)
                || !(event.getItemStack().m_41720_() instanceof HumanBloodEssenceItem)
                || !event.getEntity().m_20148_().equals(JiangshiOrders.owner(jiangshi))) return;
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.m_19078_(event.getLevel().f_46443_));
        // The client only cancels; feeding runs on the server, where the player is a server
        // player.
        if (event.getLevel().f_46443_) return;
        JiangshiFeeding.feed((ServerPlayer) event.getEntity(), jiangshi, event.getItemStack());
    }
}
