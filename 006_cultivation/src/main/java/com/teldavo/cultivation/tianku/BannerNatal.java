/*
 * Applies a worn natal banner on the server: it adds a bonus to soul- and demonic-path spells,
 * scales down incoming damage by a refined guard percentage, and decides whether the banner floats
 * beside its owner. Each player's last floating state is cached in a weak map, so the packet goes
 * to the player and its trackers only when that state changes. Players who start tracking get the
 * current state at once. Dimension change, logout and server stop clear cache entries so the next
 * tick sends again.
 */
package com.teldavo.cultivation.tianku;

import com.teldavo.cultivation.cultivation.CultivationBonusCategory;
import com.teldavo.cultivation.cultivation.equipment.EquipmentOwnerRules;
import com.teldavo.cultivation.cultivation.race.InnateOriginRules;
import com.teldavo.cultivation.cultivation.refining.RefinementData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellPath;
import com.teldavo.cultivation.network.BannerNatalPacket;
import com.teldavo.cultivation.network.ModNetwork;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class BannerNatal {
    private static final Map<ServerPlayer, Boolean> VISIBLE = new WeakHashMap<>();

    public static ItemStack equipped(LivingEntity entity) {
        // Entities that fail the ordinary-equipment rule count as having no natal banner, which
        // turns off every effect below.
        return EquipmentOwnerRules.canUseOrdinaryEquipment(entity)
                ? BannerSafeguard.natal(entity) : ItemStack.f_41583_;
    }

    public static ItemStack collector(LivingEntity entity) {
        var natal = equipped(entity);
        // Prefers the worn banner and falls back to whatever BannerSouls.held returns.
        return natal.m_41619_() ? BannerSouls.held(entity) : natal;
    }

    public static boolean matches(Spell spell) {
        return spell != null
                && (spell.hasPath(SpellPath.SOUL_PATH) || spell.hasPath(SpellPath.DEMONIC_PATH));
    }

    public static double spellBonus(LivingEntity entity, Spell spell) {
        var stack = equipped(entity);
        return stack.m_41619_() || !matches(spell)
                ? 0 : ((SoulBannerItem) stack.m_41720_()).spellBonusPct(stack) / 100.0;
    }

    public static double guardPct(ItemStack stack) {
        // Refined guard, from the banner's base guard or 8 for other items, capped at 30 percent.
        return Math.min(30, RefinementData.scaledInt(stack, stack.m_41720_()
                instanceof SoulBannerItem banner ? banner.baseGuard(stack) : 8));
    }

    public static float incoming(LivingEntity entity, DamageSource source, float amount) {
        var stack = equipped(entity);
        // Damage with the f_268738_ tag, zero or negative amounts and a missing banner pass
        // through unchanged.
        if (stack.m_41619_() || amount <= 0 || source.m_269533_(DamageTypeTags.f_268738_)) return amount;
        var category = source.m_269533_(DamageTypeTags.f_268549_)
                ? CultivationBonusCategory.FALL_DAMAGE_REDUCTION
                : CultivationBonusCategory.DAMAGE_REDUCTION;
        // Example: 10 damage with guard 30 and origin scale 1 gives 10 * (1 - 0.3) = 7. Fall
        // damage uses the fall-reduction scale instead.
        return (float) (amount * (1.0 - guardPct(stack) / 100.0
                * InnateOriginRules.scale(entity, category)));
    }

    public static boolean floating(LivingEntity entity) {
        return entity.m_6084_() && !entity.m_5833_() && !equipped(entity).m_41619_()
                && BannerSouls.held(entity).m_41619_();
    }

    private static BannerNatalPacket packet(ServerPlayer player) {
        return new BannerNatalPacket(player.m_19879_(), player.m_20148_(), floating(player));
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        final boolean value = floating(player);
        var old = VISIBLE.put(player, value);
        // Sends when the player had no cache entry or when the value flips.
        if (old == null || old != value)
            ModNetwork.TAOTIE_CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
                    packet(player));
    }

    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking event) {
        if (event.getEntity() instanceof ServerPlayer viewer
                && event.getTarget() instanceof ServerPlayer player)
            ModNetwork.TAOTIE_CHANNEL.send(PacketDistributor.PLAYER.with(() -> viewer), packet(player));
    }

    @SubscribeEvent
    public static void changed(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Dropping the entry forces a resend on the next tick in the new dimension.
        if (event.getEntity() instanceof ServerPlayer player) VISIBLE.remove(player);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        VISIBLE.remove(event.getEntity());
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        VISIBLE.clear();
    }
}
