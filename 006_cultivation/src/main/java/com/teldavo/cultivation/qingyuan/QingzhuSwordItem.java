/*
 * Defines a wood spirit sword that stores a lightning charge (0–96) and an off switch in its stack
 * tag. A server tick handler adds one charge per second to a held blade when Tianku payment
 * succeeds. Sneaking while using the sword flips the off switch. A hurt handler spends 12 charge
 * for extra damage and particles against qualifying victims. The client gets a lazily built custom
 * renderer, and the tooltip shows the charge and whether the lightning is on.
 */
package com.teldavo.cultivation.qingyuan;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.item.weapon.SpiritSwordItem;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.tianku.TiankuRules;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class QingzhuSwordItem extends SpiritSwordItem {
    /**
     * Upper bound used both by the clamp in charge and by the recharge check.
     */
    public static final int MAX_CHARGE = 96;

    public QingzhuSwordItem() {
        super(ItemTier.SUPREME, QiElement.WOOD, 8, 14);
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            private BlockEntityWithoutLevelRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // The renderer is built on first request and reused afterwards.
                if (renderer == null) renderer = new QingyuanClient.WeaponRenderer();
                return renderer;
            }
        });
    }

    public static int charge(ItemStack stack) {
        // The stored value is clamped, so an out-of-range tag still reads as 0..96.
        return Math.max(0, Math.min(MAX_CHARGE, stack.m_41784_().m_128451_("QingzhuLightning")));
    }

    public static boolean enabled(ItemStack stack) {
        return !stack.m_41784_().m_128471_("QingzhuLightningDisabled");
    }

    /** Server side, once a second: adds one charge to a held blade, paid through Tianku. */
    @SubscribeEvent
    public static void recharge(LivingEvent.LivingTickEvent event) {
        // Returns unless the level's f_46443_ is false, m_6084_ is true and f_19797_ is a multiple
        // of 20.
        if (event.getEntity().m_9236_().f_46443_ || !event.getEntity().m_6084_()
                || event.getEntity().f_19797_ % 20 != 0) {
            return;
        }
        ItemStack stack = event.getEntity().m_21205_();
        // The charge check runs before payment, so a full blade never pays; a failed payment adds
        // nothing.
        if (stack.m_41720_() instanceof QingzhuSwordItem && charge(stack) < MAX_CHARGE
                && TiankuRules.pay(event.getEntity(), 1L)) {
            stack.m_41784_().m_128405_("QingzhuLightning", charge(stack) + 1);
        }
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Without m_6144_ the normal sword use applies and the flag is left alone.
        if (!player.m_6144_()) return super.m_7203_(level, player, hand);
        // Writing the current enabled state into the disabled flag flips it: an enabled blade
        // becomes disabled and the reverse.
        if (!level.f_46443_) stack.m_41784_().m_128379_("QingzhuLightningDisabled", enabled(stack));
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    /** A direct hit on an undead, evil or Mowu foe spends 12 charge for 20% more damage. */
    @SubscribeEvent
    public static void lightning(LivingHurtEvent event) {
        if (event.isCanceled() || event.getAmount() <= 0 || event.getEntity().m_9236_().f_46443_
                || !(event.getSource().m_7639_() instanceof LivingEntity attacker)
                || event.getSource().m_7640_() != attacker) {
            return;
        }
        var sword = attacker.m_21205_();
        // Below 12 charge, or while switched off, nothing is spent or boosted.
        if (!(sword.m_41720_() instanceof QingzhuSwordItem) || !enabled(sword) || charge(sword) < 12) {
            return;
        }
        var victim = event.getEntity();
        boolean evil = victim.m_6336_() == MobType.f_21641_
                || victim instanceof WanderingCultivatorEntity npc && npc.getMorality() < 0
                || victim.m_6095_() == ModEntities.MOWU.get();
        // canHit is checked before charge is spent, so a refused hit costs nothing.
        if (!evil || !TiankuRules.canHit(attacker, victim)) return;
        sword.m_41784_().m_128405_("QingzhuLightning", charge(sword) - 12);
        // For example, 10 damage becomes 12, and a blade at 30 charge drops to 18.
        event.setAmount(event.getAmount() * 1.2F);
        if (victim.m_9236_() instanceof ServerLevel level) {
            // 12 particles are spawned at the victim's mid-height.
            level.m_8767_(ParticleTypes.f_175830_, victim.m_20185_(),
                    victim.m_20186_() + victim.m_20206_() * 0.5, victim.m_20189_(), 12, 0.3, 0.5, 0.3, 0.02);
        }
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> text, TooltipFlag flag) {
        super.m_7373_(stack, level, text, flag);
        // The charge and MAX_CHARGE are passed as arguments to the translated line.
        text.add(Component.m_237110_("tooltip.teldavo_cultivation.qingzhu.charge", charge(stack), MAX_CHARGE));
        text.add(Component.m_237115_("tooltip.teldavo_cultivation.qingzhu.lightning"));
        text.add(Component.m_237115_(enabled(stack)
                ? "tooltip.teldavo_cultivation.qingzhu.on" : "tooltip.teldavo_cultivation.qingzhu.off"));
    }
}
