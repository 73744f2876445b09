/*
 * Routes Forge damage, hurt and tick events to jade-armor logic, splitting the work between Xuan
 * Ting lineage beasts, handled through BeastCombatant methods, and other entities, handled through
 * XuantingDivineArts. At HIGHEST priority, damage taken while the armor is active is scaled to 1%.
 * At LOW priority, damage at or above the victim's m_21223_ value is cancelled when the armor
 * triggers, unless SparRuntime.endsSpar claims the hit first. At LOWEST priority, hits dealt by an
 * armored attacker gain a capped rider and a stun. Tick handlers advance humanoid armor and
 * pending strikes, and server stop clears those strikes.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.arena.SparRuntime;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.entity.BeastCombatant;
import com.teldavo.cultivation.entity.XuantingDivineArts;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.util.LightningRiderDamageHelper;
import com.teldavo.cultivation.util.SpellBalanceTable;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class XuantingJadeArmorHandler {

    /**
     * Holds only static handlers and is never instantiated.
     */
    private XuantingJadeArmorHandler() {
    }

    /**
     * Returns the beast only when it belongs to the XUAN_TING lineage, otherwise null. The
     * handlers use it to send Xuan Ting beasts down the beast path and exclude them from the
     * humanoid path, so no hit is reduced or ridden twice.
     */
    private static BeastCombatant jadeArmorHost(Entity entity) {
        BeastCombatant beast = BeastCombatant.of(entity);
        return beast != null && beast.beastLineage() == BeastLineage.XUAN_TING
                ? beast
                : null;
    }

    // 玄霆宠兽玉甲激活期间，受到的伤害只按 1% 结算。
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onJadeArmorDamageTaken(LivingDamageEvent event) {
        // Listeners that run earlier may cancel the event, and a cancelled hit is left alone.
        if (event.isCanceled()) {
            return;
        }
        BeastCombatant beast = jadeArmorHost(event.getEntity());
        if (beast == null) {
            return;
        }
        // Returns early when the level's f_46443_ flag is set or the armor is not active.
        if (beast.asEntity().m_9236_().f_46443_ || !beast.isJadeArmorActive()) {
            return;
        }
        float amount = event.getAmount();
        // NaN, infinite, zero and negative amounts pass through unchanged.
        if (!Float.isFinite(amount) || amount <= 0.0F) {
            return;
        }
        // Keeps 1% of the hit, so 40 damage becomes 0.4.
        event.setAmount(amount * 0.01F);
    }

    /**
     * Runs at LOW, after the HIGHEST reduction, so the lethal test sees the scaled amount: with
     * the armor already active, 500 damage arrives as 5.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onLethalDamage(LivingDamageEvent event) {
        if (event.isCanceled()) {
            return;
        }
        BeastCombatant beast = jadeArmorHost(event.getEntity());
        if (beast == null) {
            return;
        }
        if (beast.asEntity().m_9236_().f_46443_) {
            return;
        }
        DamageSource source = event.getSource();
        // Sources that LethalSaveDamageRules rejects are never saved, even when lethal.
        if (!LethalSaveDamageRules.canPrevent(source)) {
            return;
        }
        // Only a hit at least equal to m_21223_ counts as lethal, so 20 damage against 20
        // continues and 19.9 returns.
        if (event.getAmount() < beast.asEntity().m_21223_()) {
            return;
        }
        // A spar ending takes precedence, and the event stays uncancelled so that outcome is not
        // overridden.
        if (SparRuntime.endsSpar(beast.asEntity(), event.getAmount())) {
            return;
        }
        // The hit is cancelled only when the armor actually triggers; a failed trigger lets the
        // lethal damage land.
        if (beast.tryTriggerJadeArmor(source)) {
            event.setCanceled(true);
        }
    }

    // 游历修士与非玄霆宠兽的致死保护交给 XuantingDivineArts 处理。
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onNpcLethalDamage(LivingDamageEvent event) {
        if (event.isCanceled()) {
            return;
        }
        LivingEntity entity = event.getEntity();
        // Continues only for wandering cultivators and for beasts of any lineage other than Xuan
        // Ting; every other entity returns here.
        if (!(entity instanceof WanderingCultivatorEntity)
                && !(entity instanceof BeastCombatant && jadeArmorHost(entity) == null)) {
            return;
        }
        if (entity.m_9236_().f_46443_) {
            return;
        }
        if (event.getAmount() < entity.m_21223_()) {
            return;
        }
        if (SparRuntime.endsSpar(entity, event.getAmount())) {
            return;
        }
        // The same lethal and spar checks as the beast path, but the save comes from
        // XuantingDivineArts.
        if (XuantingDivineArts.tryTriggerHumanoidJadeArmor(entity, event.getSource())) {
            event.setCanceled(true);
        }
    }

    // 玄霆宠兽玉甲激活期间，其对其他目标造成的伤害附加有上限的余波伤害，并施加眩晕。
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onJadeArmorRider(LivingHurtEvent event) {
        if (event.isCanceled()) {
            return;
        }
        LivingEntity victim = event.getEntity();
        // The pattern binding provides the ServerLevel that the stun call needs, and any other
        // level returns.
        if (!(victim.m_9236_() instanceof ServerLevel server)) {
            return;
        }
        Entity attacker = event.getSource().m_7639_();
        BeastCombatant beast = jadeArmorHost(attacker);
        // An armored beast that hurts itself gets no rider.
        if (beast == null || beast.asEntity() == victim) {
            return;
        }
        // The beast must pass m_6084_ and have its armor active at the moment of the hit.
        if (!beast.asEntity().m_6084_() || !beast.isJadeArmorActive()) {
            return;
        }
        // 雷法伤害本身不再附加余波。
        if (SpellDamageSourceHelper.isLightningSpell(event.getSource())) {
            return;
        }
        float amount = event.getAmount();
        // Invalid or non-positive hits get no rider, because the rider is derived from this
        // amount.
        if (!Float.isFinite(amount) || amount <= 0.0F) {
            return;
        }
        float rider = XuantingDivineArts.jadeArmorRider(amount);
        float cap = beast.jadeArmorRiderCap();
        // The rider is derived from the hit and bounded by the beast's own cap. addBoundedRider
        // returns how much was actually added, and the stun is applied only when that is positive.
        float added = LightningRiderDamageHelper.addBoundedRider(event, rider, cap, true);
        if (added > 0.0F) {
            XuantingDivineArts.applyJadeArmorStun(server, beast.asEntity(), victim);
        }
    }

    // 玩家/NPC 玉甲激活期间，受到的伤害只按 1% 结算。
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onHumanoidJadeArmorDamageTaken(LivingDamageEvent event) {
        if (event.isCanceled()) {
            return;
        }
        // 玄霆宠兽由 onJadeArmorDamageTaken 处理，这里跳过以免重复减伤。
        LivingEntity victim = event.getEntity();
        // Unlike the lethal and tick paths, this one also reaches players, since only Xuan Ting
        // beasts are skipped.
        if (jadeArmorHost(victim) != null) {
            return;
        }
        if (victim.m_9236_().f_46443_) {
            return;
        }
        if (!XuantingDivineArts.isJadeArmorActive(victim)) {
            return;
        }
        float amount = event.getAmount();
        if (!Float.isFinite(amount) || amount <= 0.0F) {
            return;
        }
        // The same 1% scaling as for beasts, so 40 damage becomes 0.4.
        event.setAmount(amount * 0.01F);
    }

    // 非玄霆宠兽的攻击者玉甲激活期间，命中目标时附加受境界限制的余波伤害，并施加眩晕。
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onHumanoidJadeArmorRider(LivingHurtEvent event) {
        if (event.isCanceled()) {
            return;
        }
        LivingEntity victim = event.getEntity();
        if (!(victim.m_9236_() instanceof ServerLevel server)) {
            return;
        }
        Entity attackerEntity = event.getSource().m_7639_();
        // Attackers that are not living entities cannot carry the armor state and are ignored.
        if (!(attackerEntity instanceof LivingEntity attacker)) {
            return;
        }
        // 玄霆宠兽由 onJadeArmorRider 处理；这里只覆盖其他攻击者。
        if (attacker == victim || jadeArmorHost(attacker) != null) {
            return;
        }
        if (!XuantingDivineArts.isJadeArmorActive(attacker)) {
            return;
        }
        // 雷法伤害本身不再附加余波。
        if (SpellDamageSourceHelper.isLightningSpell(event.getSource())) {
            return;
        }
        float amount = event.getAmount();
        if (!Float.isFinite(amount) || amount <= 0.0F) {
            return;
        }
        // The rider and its cap come from realm-scaled SpellBalanceTable values sharing
        // RIDER_TIER_BASE, rather than from the beast-specific formula.
        float rider = SpellBalanceTable.realmCappedFinalDamageBonus(
                attacker, amount, 50.0, XuantingDivineArts.RIDER_TIER_BASE);
        float cap = SpellBalanceTable.realmCappedRiderLimit(attacker, XuantingDivineArts.RIDER_TIER_BASE);
        float added = LightningRiderDamageHelper.addBoundedRider(event, rider, cap, true);
        if (added > 0.0F) {
            XuantingDivineArts.applyJadeArmorStun(server, attacker, victim);
        }
    }

    // 玩家带有 {@link ModEffects#JADE_ARMOR_BODY} 效果或玉甲仍在运转时，每个 tick 结束时推进玉甲。
    @SubscribeEvent
    public static void onHumanoidJadeArmorTick(TickEvent.PlayerTickEvent event) {
        // Player ticks fire twice per tick, so filtering to END advances the armor once per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        if (!(event.player instanceof ServerPlayer player)) {
            return;
        }
        // Also ticks after the JADE_ARMOR_BODY effect is gone, for as long as hasRunningJadeArmor
        // still reports running armor.
        if (!player.m_21023_(ModEffects.JADE_ARMOR_BODY.get()) && !XuantingDivineArts.hasRunningJadeArmor(player)) {
            return;
        }
        XuantingDivineArts.tickHumanoidJadeArmor(player);
    }

    // 游历修士与非玄霆宠兽走 LivingTickEvent；玩家见 onHumanoidJadeArmorTick。
    @SubscribeEvent
    public static void onNpcJadeArmorTick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().f_46443_) {
            return;
        }
        if (!(entity instanceof WanderingCultivatorEntity)
                && !(entity instanceof BeastCombatant && jadeArmorHost(entity) == null)) {
            return;
        }
        if (!entity.m_21023_(ModEffects.JADE_ARMOR_BODY.get()) && !XuantingDivineArts.hasRunningJadeArmor(entity)) {
            return;
        }
        XuantingDivineArts.tickHumanoidJadeArmor(entity);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Handling only the END phase drains pending strikes once per server tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        XuantingDivineArts.tickPendingStrikes(event.getServer());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Drops any strikes still queued, so none are processed after this server stops.
        XuantingDivineArts.clearPendingStrikes();
    }
}
