/*
 * Defines a food item and, through two highest-priority entity-interaction listeners, turns
 * clicking a beast with food into a feeding. feed accepts a BeastFoodItem, a BeastRecoveryPillItem
 * or any stack whose m_41614_() is true, aimed at a Mob that BeastPacts.beast accepts and whose
 * m_6084_() is true. It then cancels the interaction on both sides and does the real work only on
 * the server. A feeding adds random favor through BeastPacts, passes a care level to BeastCare,
 * spends one item while handing back its container, and puts that item on a 10-tick cooldown.
 */
package com.teldavo.cultivation.item;

import com.teldavo.cultivation.cultivation.yuling.BeastCare;
import com.teldavo.cultivation.cultivation.yuling.BeastPacts;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.BowlFoodItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SuspiciousStewItem;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class BeastFoodItem extends Item {
    public BeastFoodItem() {
        super(new Properties().m_41489_(new FoodProperties.Builder().m_38760_(6).m_38758_(0.6f).m_38767_()));
    }
    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flag) {
        super.m_7373_(stack, level, lines, flag);
        lines.add(Component.m_237115_("yuling.teldavo_cultivation.food_hint").m_130940_(ChatFormatting.GRAY));
    }

    /**
     * Highest priority lets feeding cancel the interaction before other listeners or the entity's
     * own handling can act on it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void interact(PlayerInteractEvent.EntityInteract event) { feed(event, event.getTarget()); }
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void interactAt(PlayerInteractEvent.EntityInteractSpecific event) { feed(event, event.getTarget()); }

    private static void feed(PlayerInteractEvent event, Entity target) {
        ItemStack stack = event.getItemStack();
        if (!(stack.m_41720_() instanceof BeastFoodItem    || stack.m_41720_() instanceof BeastRecoveryPillItem || stack.m_41614_()) || !(target instanceof Mob pet) || !BeastPacts.beast(pet) || !pet.m_6084_()) return;
        // Cancelled before the server-only checks, so the client also treats the click as handled
        // and the target's normal interaction never runs.
        event.setCanceled(true); event.setCancellationResult(InteractionResult.SUCCESS);
        // The click is still consumed when the owner is too far (a value above 64) or fails the
        // m_142582_ check; no favor is given.
        if (!(event.getEntity() instanceof ServerPlayer owner) || owner.m_20280_(pet) > 64
                || !owner.m_142582_(pet)) return;
        ItemCooldowns cooldowns = owner.m_36335_();
        // While the cooldown set below is active, further clicks are swallowed and do nothing.
        if (cooldowns.m_41519_(stack.m_41720_())) return;
        // gain is 1 plus the pet's random draw with bound 5; addFavor returns the resulting favor,
        // which is shown in the message.
        int gain=1+pet.m_217043_().m_188503_(5); int favor=BeastPacts.addFavor(pet,owner,gain);
        Item food=stack.m_41720_();
        // Care level is 3 for a recovery pill, 2 for beast food and 1 for any other accepted
        // stack.
        BeastCare.feed(pet,owner,food instanceof BeastRecoveryPillItem?3:food instanceof BeastFoodItem?2:1);
        // The container to return is worked out before shrinking, since the stack holds the item
        // details used to find it; if the inventory cannot take it, it is dropped. The cooldown is
        // set whether or not an item was spent.
        if (!owner.m_150110_().f_35937_){ItemStack r=stack.hasCraftingRemainingItem()?stack.getCraftingRemainingItem():food instanceof BowlFoodItem||food instanceof SuspiciousStewItem?new ItemStack(Items.f_42399_):food==Items.f_42787_?new ItemStack(Items.f_42590_):ItemStack.f_41583_;stack.m_41774_(1);if(!r.m_41619_()&&!owner.m_36356_(r))owner.m_36176_(r,false);} cooldowns.m_41524_(food,10);
        owner.m_284548_().m_5594_(null,pet.m_20183_(),SoundEvents.f_11912_,SoundSource.NEUTRAL,.7f,1.1f);
        // Particles rise from the pet's feet by at most 2 blocks, so tall mobs do not push them
        // far overhead.
        ServerLevel world=owner.m_284548_();world.m_8767_(ParticleTypes.f_123750_,pet.m_20185_(),pet.m_20186_()+Math.min(2,pet.m_20206_()),pet.m_20189_(),3,.3,.2,.3,0);
        owner.m_5661_(Component.m_237110_("yuling.teldavo_cultivation.fed",pet.m_5446_(),gain,favor),true);
    }
}
