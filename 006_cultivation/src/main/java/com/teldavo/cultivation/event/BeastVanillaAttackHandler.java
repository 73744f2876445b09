/*
 * Routes server-side player attack events into one of three beast combat paths, and starts melee
 * form animations with a per-player throttle. A Qinglong beast pose cancels the vanilla hit and
 * may fire a claw action. A Baishe-eligible player also has the hit cancelled and starts Baishe
 * combat. Otherwise a player whose cultivation data allows beast melee goes through swing. swing
 * can also be called directly with a lineage to match, and keeps each player's last swing time in
 * SWINGS, which logout clears.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.race.BeastFormAnimationRules;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.BaisheCombat;
import com.teldavo.cultivation.entity.BeastPlayerAttackRules;
import com.teldavo.cultivation.qinglong.QinglongActions;
import com.teldavo.cultivation.qinglong.QinglongPose;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Turns empty-handed vanilla left-clicks of beast players into beast claw swings. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class BeastVanillaAttackHandler {
    /**
     * Last swing time per player; weak keys let stale player objects drop out, and logout also
     * removes them.
     */
    private static final Map<ServerPlayer, Long> SWINGS = new WeakHashMap<>();
    private BeastVanillaAttackHandler() {}

    /**
     * Returns true only when every check passes and the animation has started; a null
     * declaredLineage skips the bloodline match, as the attack listener does.
     */
    public static boolean swing(ServerPlayer player, String declaredLineage) {
        if (player == null || !player.m_6084_() || player.m_5833_()
                || !player.m_21205_().m_41619_() || BeastPlayerCombatHandler.isActionBusy(player)) {
            return false;
        }
        // A player without the capability gets the false return below.
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null || !data.isSpellUsable(Spell.BEAST_BASIC_ATTACK) || data.isSoulState()
                || !BeastPlayerAttackRules.canMelee(data.getRace(), data.isHumanForm(),
                data.getBloodline(), data.getRealm())) {
            return false;
        }
        // Callers naming a lineage get false when the player's bloodline id differs.
        if (declaredLineage != null && !declaredLineage.equals(data.getBloodline().id())) return false;
        long now = player.m_9236_().m_46467_();
        Long last = SWINGS.get(player);
        // Four-tick throttle on the level's time value: a swing at 100 after one at 97 is rejected
        // (3 < 4), one at 101 passes; if now is below the stored value the throttle is skipped
        // instead of blocking the player.
        if (last != null && now >= last && now - last < 4L) return false;
        // Recorded before the animation, so a second call in the same tick is throttled.
        SWINGS.put(player, now);
        BeastFormSyncHandler.startAnimation(player, BeastFormAnimationRules.FormTrack.MELEE);
        return true;
    }

    /**
     * Lowest priority runs after every other listener; under Forge's default, an event already
     * cancelled earlier is not delivered here.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void attack(AttackEntityEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // This branch cancels the vanilla hit even when no claw follows, so a non-living target or
        // an unusable spell deals nothing.
        if (player.m_21205_().m_41619_() && QinglongPose.beast(player)) {
            event.setCanceled(true);
            if (event.getTarget() instanceof LivingEntity
                    && CultivationCapability.get(player).map(d -> d.isSpellUsable(Spell.BEAST_BASIC_ATTACK)).orElse(false)) {
                QinglongActions.attack(player, "claw");
            }
            return;
        }
        // The Baishe branch cancels unconditionally too; begin receives 0 as its last argument.
        if (BaisheCombat.eligible(player)) {
            event.setCanceled(true);
            if (event.getTarget() instanceof LivingEntity target) BaisheCombat.begin(player, target, 0);
            return;
        }
        // The vanilla hit stays in place on this path; swing re-checks these conditions and adds
        // busy state and the throttle.
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data != null && data.isSpellUsable(Spell.BEAST_BASIC_ATTACK) && !data.isSoulState()
                && player.m_21205_().m_41619_()
                && BeastPlayerAttackRules.canMelee(data.getRace(), data.isHumanForm(),
                data.getBloodline(), data.getRealm())) {
            swing(player, null);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        SWINGS.remove(event.getEntity());
    }
}
