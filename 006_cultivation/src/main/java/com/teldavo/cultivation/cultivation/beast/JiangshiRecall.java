/*
 * Keeps an owned jiangshi from dying: when the death event reaches `defeat`, the body is healed,
 * saved into JiangshiStorage under a UUID token and removed from the world. Coffin items carry
 * that token, so the body can be released again later. `defeat` writes the token (BOND), a READY
 * time RECOVERY_TICKS ahead and a PENDING flag when no coffin or request already owns the token.
 * `syncCarrier` copies a stored record's stage and age into a coffin's Coffin173 tag, and
 * `claimPending` binds an empty coffin to a pending record. `mayRelease` blocks release until
 * READY has passed, and `released`/`carrierReleased` write the token onto a body and a carrier tag
 * so a later defeat reuses it.
 */
package com.teldavo.cultivation.cultivation.beast;

import com.teldavo.cultivation.compat.maid.MaidCultivationProgression;
import com.teldavo.cultivation.compat.maid.MaidCultivationState;
import com.teldavo.cultivation.compat.maid.MaidHeartTrial;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.yuling.YulingArts;
import com.teldavo.cultivation.entity.JiangshiEntity;
import com.teldavo.cultivation.event.SpiritUnbindingHandler;
import com.teldavo.cultivation.item.JiangshiCoffinItem;

import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class JiangshiRecall {

    /**
     * Tag keys shared by the body's persistent data, stored payloads and carrier tags: BOND holds
     * the storage token, READY the tick from which release is allowed, PENDING marks a record no
     * coffin has claimed yet.
     */
    public static final String BOND = "JiangshiReturnBond344";
    public static final String READY = "JiangshiReturnReady344";
    public static final String PENDING = "JiangshiReturnPending344";

    /**
     * Added to the clock in `defeat`; `mayRelease` rounds 3600 ticks up to 180 seconds for
     * display.
     */
    public static final int RECOVERY_TICKS = 3600;

    private JiangshiRecall() {
    }

    /**
     * Only owned JiangshiEntity bodies take the return path; unowned ones die normally.
     */
    public static boolean ownsReturn(final Entity body) {
        return body instanceof JiangshiEntity && JiangshiOrders.owner(body) != null;
    }

    /**
     * READY is read from the payload's ForgeData and compared with the same clock expression that
     * `defeat` used to write it; the result is clamped at zero once READY has passed.
     */
    public static long remaining(final ServerLevel level, final CompoundTag payload) {
        return Math.max(0L, payload.m_128469_("ForgeData").m_128454_(READY) - level.m_7654_().m_129783_().m_46467_());
    }

    /**
     * Stamps BOND so a later death reuses this token, and drops READY and PENDING so no stale
     * recovery state stays on the body; an unowned body is left untouched.
     */
    public static void released(final JiangshiEntity body, final UUID token) {
        if (JiangshiOrders.owner(body) == null) {
            return;
        }
        body.getPersistentData().m_128362_(BOND, token);
        body.getPersistentData().m_128473_(READY);
        body.getPersistentData().m_128473_(PENDING);
        // Storage is reached only through a ServerLevel.
        if (body.m_9236_() instanceof ServerLevel level) {
            JiangshiStorage.get(level).rememberReturn(token, body);
        }
    }

    /**
     * Records which body left this carrier: `syncCarrier` later refuses any stored payload whose
     * UUID differs from Away.
     */
    public static void carrierReleased(final CompoundTag carrier, final UUID token, final JiangshiEntity body) {
        if (JiangshiOrders.owner(body) == null) {
            return;
        }
        carrier.m_128362_(BOND, token);
        carrier.m_128362_("Away", body.m_20148_());
        carrier.m_128473_("JiangshiRecallRequested369");
    }

    /**
     * Refuses a carrier that already has a Payload or has no BOND, an empty or non-jiangshi
     * record, or an Away that names a different body; on success Payload takes the token, Away and
     * the request flag are dropped, and Stage and Age are derived from the record.
     */
    public static boolean syncCarrier(final ServerLevel level, final CompoundTag carrier) {
        if (carrier.m_128403_("Payload") || !carrier.m_128403_(BOND)) {
            return false;
        }
        final UUID token = carrier.m_128342_(BOND);
        final CompoundTag payload = JiangshiStorage.get(level).peek(token);
        if (payload.m_128456_() || !payload.m_128461_("id").equals("teldavo_cultivation:jiangshi")) {
            return false;
        }
        if (carrier.m_128403_("Away")
                && (!payload.m_128403_("UUID") || !carrier.m_128342_("Away").equals(payload.m_128342_("UUID")))) {
            return false;
        }
        // Deserialized into a throwaway instance only to compute stage and age.
        final CultivationData data = new CultivationData(false);
        data.deserializeNBT(payload.m_128469_("Jiangshi173"));
        carrier.m_128362_("Payload", token);
        carrier.m_128473_("Away");
        carrier.m_128473_("JiangshiRecallRequested369");
        carrier.m_128405_("Stage", JiangshiRules.stage(data));
        // The carrier shows the older of the realm-derived age and the age ticks stored with the
        // body.
        carrier.m_128356_("Age", Math.max(JiangshiRules.ageTicksFor(data),
                payload.m_128469_("ForgeData").m_128454_("JiangshiAgeTicks173")));
        return true;
    }

    /**
     * Allows release at zero remaining; otherwise reports the wait in seconds, rounded up (21
     * ticks -> (21+19)/20 = 2), and refuses.
     */
    public static boolean mayRelease(final ServerPlayer player, final UUID token) {
        final CompoundTag payload = JiangshiStorage.get(player.m_284548_()).peek(token);
        final long ticks = remaining(player.m_284548_(), payload);
        if (ticks <= 0L) {
            return true;
        }
        player.m_5661_(Component.m_237110_("message.teldavo_cultivation.jiangshi.recovering",
                (ticks + 19L) / 20L), true);
        return false;
    }

    /**
     * Only a fully empty coffin (no Payload, Away or BOND) can claim the owner's pending record.
     * PENDING is removed from the stored copy and written back before the carrier gets BOND and is
     * synced.
     */
    public static boolean claimPending(final ServerPlayer owner, final ItemStack stack) {
        if (!(stack.m_41720_() instanceof JiangshiCoffinItem)) {
            return false;
        }
        final CompoundTag carrier = stack.m_41784_().m_128469_("Coffin173");
        if (carrier.m_128403_("Payload") || carrier.m_128403_("Away") || carrier.m_128403_(BOND)) {
            return false;
        }
        final JiangshiStorage storage = JiangshiStorage.get(owner.m_284548_());
        final UUID token = storage.pendingReturn(owner.m_20148_());
        if (token == null) {
            return false;
        }
        final CompoundTag payload = storage.peek(token);
        payload.m_128469_("ForgeData").m_128473_(PENDING);
        storage.update(token, payload);
        carrier.m_128362_(BOND, token);
        syncCarrier(owner.m_284548_(), carrier);
        // The edited carrier tag is put back on the stack and the owner's inventory is notified so
        // the change sticks.
        stack.m_41784_().m_128365_("Coffin173", carrier);
        owner.m_150109_().m_6596_();
        return true;
    }

    // An owned jiangshi does not die: it is healed, stored for recall and removed from the world.
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void defeat(final LivingDeathEvent event) {
        // Non-jiangshi, client-side and unowned bodies, and bodies for which `m_213877_` is true,
        // fall through to an ordinary death.
        if (!(event.getEntity() instanceof JiangshiEntity body)
                || !(body.m_9236_() instanceof ServerLevel level) || JiangshiOrders.owner(body) == null
                || body.m_213877_()) {
            return;
        }
        final MaidCultivationState state = body.cultivationPanel();
        // A body in a heart-trial session is handed to MaidHeartTrial and not stored.
        if (MaidHeartTrial.hasSession(state)) {
            MaidHeartTrial.trialDeath(event);
            return;
        }
        MaidCultivationProgression.died(event);
        // If `died` canceled the event, nothing is stored.
        if (event.isCanceled()) {
            return;
        }
        if (MaidCultivationProgression.busy(body)) {
            MaidCultivationProgression.cancel(body, state);
        }
        YulingArts.endForPet(body);
        final CompoundTag data = body.getPersistentData();
        // Token choice: reuse BOND if the body has one. Otherwise take the token requested for
        // this body's UUID if the request's Owner matches the body's owner; otherwise use a random
        // one. `bound` tracks whether some coffin or request already owns the token.
        boolean bound = data.m_128403_(BOND);
        UUID token = bound ? data.m_128342_(BOND) : UUID.randomUUID();
        final JiangshiStorage storage = JiangshiStorage.get(level);
        if (!bound) {
            final UUID requested = storage.requestedToken(body.m_20148_());
            if (requested != null) {
                final CompoundTag request = storage.recallRecord(requested);
                if (request.m_128403_("Owner")
                        && JiangshiOrders.owner(body).equals(request.m_128342_("Owner"))) {
                    token = requested;
                    bound = true;
                }
            }
        }
        // A token whose storage slot is already occupied is swapped for a fresh one and treated as
        // unbound, so the existing record is not overwritten here.
        if (!storage.peek(token).m_128456_()) {
            token = UUID.randomUUID();
            bound = false;
        }
        SpiritUnbindingHandler.dispelAllBindings(level, body);
        JiangshiArts.stop(body, false);
        body.m_8127_();
        body.m_20153_();
        body.m_21573_().m_26573_();
        body.m_6710_(null);
        // Iterates a copy so effects can be removed without changing the live collection mid-loop;
        // only HARMFUL effects go.
        for (final MobEffectInstance effect : List.copyOf(body.m_21220_())) {
            if (effect.m_19544_().m_19483_() == MobEffectCategory.HARMFUL) {
                body.m_21195_(effect.m_19544_());
            }
        }
        body.m_21153_(body.m_21233_());
        body.f_20919_ = 0;
        body.m_20256_(Vec3.f_82478_);
        body.m_20095_();
        body.f_19789_ = 0.0F;
        body.m_21557_(false);
        body.data().setMeditating(false);
        // Written before `storeReturned` so the saved snapshot carries the token, the recovery
        // deadline and whether it awaits a coffin.
        data.m_128362_(BOND, token);
        data.m_128356_(READY, level.m_7654_().m_129783_().m_46467_() + RECOVERY_TICKS);
        data.m_128379_(PENDING, !bound);
        data.m_128473_("JiangshiStoreOwner173");
        data.m_128473_("JiangshiStoreHidden173");
        // If storing fails, the death is still canceled and READY dropped, so the body stays in
        // the world alive with no recovery timer.
        if (!storage.storeReturned(token, body)) {
            event.setCanceled(true);
            data.m_128473_(READY);
            return;
        }
        // Canceling the death and then removing the body is what turns a kill into a return.
        event.setCanceled(true);
        body.m_146870_();
        // With the owner online, every coffin in the inventory is visited: the first empty one
        // claims an unbound record (`bound` then blocks further claims), and each coffin is synced
        // so one bound to this token picks up the new stage and age.
        final ServerPlayer owner = level.m_7654_().m_6846_()
                .m_11259_(JiangshiOrders.owner(body));
        if (owner != null) {
            for (int i = 0; i < owner.m_150109_().m_6643_(); i++) {
                final ItemStack stack = owner.m_150109_().m_8020_(i);
                if (stack.m_41720_() instanceof JiangshiCoffinItem) {
                    if (!bound && claimPending(owner, stack)) {
                        bound = true;
                    }
                    final CompoundTag carrier = stack.m_41784_().m_128469_("Coffin173");
                    if (syncCarrier(level, carrier)) {
                        stack.m_41784_().m_128365_("Coffin173", carrier);
                        owner.m_150109_().m_6596_();
                    }
                }
            }
            // The literal 180 equals RECOVERY_TICKS / 20 but is not derived from it.
            owner.m_213846_(Component.m_237110_("message.teldavo_cultivation.jiangshi.returned",
                    body.m_5446_(), 180));
        }
    }
}
