/*
 * Puts an owned jiangshi back into a coffin item and records the link in the item's "Coffin173"
 * tag, in the body's persistent data under a shared return-bond id, and in JiangshiStorage under
 * that id. `use` is the entry point: it syncs the carrier tag, then releases a stored payload,
 * stores the body the player is riding, or recalls the body by id from anywhere. Nearby and
 * mounted bodies go through `interact`, which prefers a store ritual and falls back to `direct`.
 * Bodies that are not loaded get a pending request, and `loadedTick` completes it when the body
 * next ticks. `admit` runs before every store.
 */
package com.teldavo.cultivation.cultivation.beast;

import com.teldavo.cultivation.compat.maid.MaidCultivationProgression;
import com.teldavo.cultivation.cultivation.yuling.YulingArts;
import com.teldavo.cultivation.entity.JiangshiEntity;

import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class JiangshiManualRecall {
    public static final String REQUESTED = "JiangshiRecallRequested369";
    private JiangshiManualRecall() {
    }


    public static void message(ServerPlayer player, String key) {
        // The second argument set to true sends the text to the action bar, not to chat.
        player.m_5661_(Component.m_237115_("message.teldavo_cultivation.jiangshi." + key), true);
    }
    private static boolean reject(ServerPlayer player, String key) {
        message(player, key);
        return false;
    }
    public static boolean interact(ServerPlayer player, ItemStack stack, JiangshiEntity body) {
        CompoundTag carrier = stack.m_41784_().m_128469_("Coffin173");
        // The distance check runs here (remote is false), so a body more than 16 blocks away or in
        // another dimension is rejected before any ritual starts.
        if (!admit(player, carrier, body, false)) return false;
        CompoundTag ritual = player.getPersistentData().m_128469_("JiangshiCoffinRitual173");
        // A store ritual for this body is already running.
        if (ritual.m_128471_("Store") && ritual.m_128403_("Target")
                && body.m_20148_().equals(ritual.m_128342_("Target"))) return true;
        if (JiangshiCoffinRitual.beginStore(player, stack, body)) return true;
        return interactDirect(player, stack, body);
    }
    /**
     * Stores at once with no ritual, then writes the carrier back. It has to be put back because
     * getCompound returns a detached empty tag when the key is missing, and writes to that tag
     * would be lost.
     */
    public static boolean interactDirect(ServerPlayer player, ItemStack stack, JiangshiEntity body) {
        CompoundTag carrier = stack.m_41784_().m_128469_("Coffin173");
        if (!direct(player, carrier, body, false)) return false;
        stack.m_41784_().m_128365_("Coffin173", carrier);
        // Removing this key leaves "Coffin173" as the only coffin state on the stack.
        stack.m_41784_().m_128473_("JiangshiCarrier173");
        player.m_150109_().m_6596_();
        return true;
    }
    /**
     * Checks run in a fixed order and the first failure decides the message. Ownership and
     * liveness come first, then reach (skipped when remote), then whether the body is busy,
     * whether the coffin is occupied, and whether the coffin matches the body. The squared
     * distance of 256 means 16 blocks.
     */
    static boolean admit(ServerPlayer player, CompoundTag carrier, JiangshiEntity body, boolean remote) {
        if (!player.m_6084_() || player.m_5833_() || !body.m_6084_() || body.m_213877_()
                || !player.m_20148_().equals(JiangshiOrders.owner(body))) return reject(player, "not_owner");
        if (!remote && (body.m_9236_() != player.m_9236_() || player.m_20280_(body) > 256)) return reject(player, "too_far");
        if (MaidCultivationProgression.busy(body)) return reject(player, "recall_busy");
        if (carrier.m_128403_("Payload")) return reject(player, "coffin_occupied");
        // A coffin already linked by "Away" to a different body cannot take this one.
        if (carrier.m_128403_("Away") && !carrier.m_128342_("Away").equals(body.m_20148_())) return reject(player, "wrong_coffin");
        CompoundTag data = body.getPersistentData();
        // If the coffin carries a bond, the body must carry the same bond. A body with no bond
        // fails this check too.
        if (carrier.m_128403_("JiangshiReturnBond344") && (!data.m_128403_("JiangshiReturnBond344")
                || !carrier.m_128342_("JiangshiReturnBond344").equals(data.m_128342_("JiangshiReturnBond344")))) {
            return reject(player, "wrong_coffin");
        }
        // A non-empty stored payload under the body's own bond means that slot is already filled.
        if (data.m_128403_("JiangshiReturnBond344") && !JiangshiStorage.get(player.m_284548_())
                .peek(data.m_128342_("JiangshiReturnBond344")).m_128456_()) return reject(player, "coffin_occupied");
        return true;
    }
    public static boolean direct(ServerPlayer player, CompoundTag carrier, JiangshiEntity body, boolean remote) {
        if (!admit(player, carrier, body, remote)) return false;
        // Reuses the body's existing bond so storage records stay keyed the same. A fresh random
        // id is used only the first time.
        UUID token = body.getPersistentData().m_128403_("JiangshiReturnBond344")
                ? body.getPersistentData().m_128342_("JiangshiReturnBond344") : UUID.randomUUID();
        if (!store(body, token)) return reject(player, "recall_failed");
        carrier.m_128362_("JiangshiReturnBond344", token);
        carrier.m_128362_("Away", body.m_20148_());
        JiangshiRecall.syncCarrier(player.m_284548_(), carrier);
        message(player, "recalled");
        return true;
    }
    /**
     * Returns false and leaves the entity alive if any check fails or storeReturned refuses. The
     * body is discarded from the world only after storeReturned succeeds.
     */
    private static boolean store(JiangshiEntity body, UUID token) {
        if (!(body.m_9236_() instanceof ServerLevel level) || !body.m_6084_() || body.m_213877_()
                || JiangshiOrders.owner(body) == null || MaidCultivationProgression.busy(body)) return false;
        JiangshiStorage storage = JiangshiStorage.get(level);
        // Refuses when this token already holds a payload or when the same entity is already
        // stored under another token, so a body is never stored twice.
        if (!storage.peek(token).m_128456_() || storage.containsEntity(body.m_20148_())) return false;
        YulingArts.endForPet(body);
        JiangshiArts.stop(body, true);
        // Dismounts, ejects passengers, stops pathing, clears the attack target and zeroes motion
        // before the body is handed to storeReturned.
        body.m_8127_(); body.m_20153_(); body.m_21573_().m_26573_(); body.m_6710_(null); body.m_20256_(Vec3.f_82478_);
        CompoundTag data = body.getPersistentData();
        data.m_128362_("JiangshiReturnBond344", token);
        // Clears the request and pending markers so a stored body carries no stale recall state.
        data.m_128473_("JiangshiStoreOwner173"); data.m_128473_("JiangshiStoreHidden173");
        data.m_128473_(REQUESTED); data.m_128473_("JiangshiReturnPending344");
        if (!storage.storeReturned(token, body)) return false;
        level.m_8767_(ParticleTypes.f_123762_, body.m_20185_(), body.m_20186_() + 1, body.m_20189_(), 16, .3, .6, .3, .02);
        level.m_5594_(null, body.m_20183_(), SoundEvents.f_11747_, SoundSource.NEUTRAL, .8F, .7F);
        body.m_146870_(); return true;
    }
    // Looks the body up by entity id, or by return bond when the id is unknown.
    private static JiangshiEntity find(ServerPlayer player, UUID entity, UUID token) {
        // Searches every server level. When the entity id is known, only that id is tried and the
        // bond scan is skipped.
        for (ServerLevel level : player.f_8924_.m_129785_()) {
            if (entity != null && level.m_8791_(entity) instanceof JiangshiEntity body) return body;
            if (entity == null && token != null) for (Entity candidate : level.m_8583_())
                if (candidate instanceof JiangshiEntity body && body.getPersistentData().m_128403_("JiangshiReturnBond344")
                        && token.equals(body.getPersistentData().m_128342_("JiangshiReturnBond344"))) return body;
        }
        return null;
    }
    /**
     * Does nothing while a coffin ritual is recorded on the player. This keeps a second use from
     * interfering with one in progress.
     */
    public static void use(ServerPlayer player, ItemStack stack) {
        if (player.getPersistentData().m_128441_("JiangshiCoffinRitual173")) return;
        CompoundTag carrier = stack.m_41784_().m_128469_("Coffin173");
        if (JiangshiRecall.syncCarrier(player.m_284548_(), carrier)) {
            stack.m_41784_().m_128365_("Coffin173", carrier);
            player.m_150109_().m_6596_();
        }
        if (carrier.m_128403_("Payload")) { release(player, stack, carrier); return; }
        // Riding counts as an interaction only when the mount is owned by this player and fits the
        // coffin. Any "Away" id must equal the mount's id, and any coffin bond must equal the
        // mount's bond.
        if (player.m_20202_() instanceof JiangshiEntity mount && player.m_20148_().equals(JiangshiOrders.owner(mount))
                && (!carrier.m_128403_("Away") || carrier.m_128342_("Away").equals(mount.m_20148_()))
                && (!carrier.m_128403_("JiangshiReturnBond344") || mount.getPersistentData().m_128403_("JiangshiReturnBond344")
                && carrier.m_128342_("JiangshiReturnBond344").equals(mount.getPersistentData().m_128342_("JiangshiReturnBond344")))) {
            interact(player, stack, mount); return;
        }
        recall(player, stack);
    }
    private static void release(ServerPlayer player, ItemStack stack, CompoundTag carrier) {
        UUID token = carrier.m_128342_("Payload");
        JiangshiStorage storage = JiangshiStorage.get(player.m_284548_());
        CompoundTag payload = storage.peek(token);
        // Example: the coffin shows Payload=T but storage has nothing under T, and the record for
        // T has Entity=E. The carrier is rewritten to bond T, Away=E, Stage -1, Age 0, and recall
        // then looks for E.
        if (payload.m_128456_()) {
            // Stored payload is gone; fall back to recalling the body by its record.
            CompoundTag record = storage.recallRecord(token);
            if (!record.m_128403_("Entity")) { message(player, "recall_failed"); return; }
            carrier.m_128473_("Payload"); carrier.m_128362_("JiangshiReturnBond344", token);
            carrier.m_128362_("Away", record.m_128342_("Entity")); carrier.m_128405_("Stage", -1);
            carrier.m_128356_("Age", 0L);
            stack.m_41784_().m_128365_("Coffin173", carrier); player.m_150109_().m_6596_();
            recall(player, stack); return;
        }
        // A payload of any entity type other than the jiangshi is ignored with no message.
        if (!payload.m_128461_("id").equals("teldavo_cultivation:jiangshi")) return;
        CompoundTag forge = payload.m_128469_("ForgeData");
        if (!forge.m_128403_(JiangshiOrders.OWNER) || !player.m_20148_().equals(forge.m_128342_(JiangshiOrders.OWNER))) {
            message(player, "not_owner"); return;
        }
        if (!JiangshiRecall.mayRelease(player, token)) return;
        // Sneaking with a filled coffin only reports that the body is already stored. It never
        // starts a release.
        if (player.m_6144_()) { message(player, "already_stored"); return; }
        if (!JiangshiCoffinRitual.begin(player, stack)) message(player, "release_blocked");
    }
    /**
     * Works out which body the coffin points to, rejects mismatches with messages, then stores the
     * body remotely if it is loaded. If it is not loaded, a pending request is filed.
     */
    private static void recall(ServerPlayer player, ItemStack stack) {
        CompoundTag carrier = stack.m_41784_().m_128469_("Coffin173");
        JiangshiStorage storage = JiangshiStorage.get(player.m_284548_());
        UUID token = carrier.m_128403_("JiangshiReturnBond344") ? carrier.m_128342_("JiangshiReturnBond344")
                : carrier.m_128403_("Payload") ? carrier.m_128342_("Payload") : null;
        if (token == null && !carrier.m_128403_("Away")) { message(player, "unbound_coffin"); return; }
        CompoundTag record = token == null ? new CompoundTag() : storage.recallRecord(token);
        CompoundTag payload = token == null ? new CompoundTag() : storage.peek(token);
        CompoundTag forge = payload.m_128469_("ForgeData");
        // A non-empty payload means the body is already stored. The message tells the owner the
        // coffin is wrong and tells anyone else the body is not theirs.
        if (!payload.m_128456_()) {
            if (forge.m_128403_(JiangshiOrders.OWNER) && player.m_20148_().equals(forge.m_128342_(JiangshiOrders.OWNER)))
                message(player, "wrong_coffin"); else message(player, "not_owner");
            return;
        }
        if (record.m_128403_("Owner") && !player.m_20148_().equals(record.m_128342_("Owner"))) { message(player, "not_owner"); return; }
        UUID entity = carrier.m_128403_("Away") ? carrier.m_128342_("Away")
                : record.m_128403_("Entity") ? record.m_128342_("Entity") : null;
        if (record.m_128403_("Entity") && entity != null && !entity.equals(record.m_128342_("Entity"))) {
            message(player, "wrong_coffin"); return;
        }
        // Storage may know a bond for this entity that the coffin lacks. A coffin holding a
        // different bond is rejected.
        UUID known = entity == null ? null : storage.knownReturnBond(entity);
        if (known != null && token != null && !known.equals(token)) { message(player, "wrong_coffin"); return; }
        if (known != null) {
            CompoundTag knownRecord = storage.recallRecord(known);
            if (knownRecord.m_128403_("Owner") && !player.m_20148_().equals(knownRecord.m_128342_("Owner"))) {
                message(player, "not_owner"); return;
            }
        }
        // Example: the coffin has only Away=E, and storage knows bond B for E. The token becomes B
        // and the coffin is bound to B before searching.
        if (token == null && known != null) { token = known; carrier.m_128362_("JiangshiReturnBond344", token); }
        JiangshiEntity body = find(player, entity, token);
        if (body != null) {
            // remote=true skips the distance and dimension check, since the body was found in
            // whatever level holds it.
            if (direct(player, carrier, body, true)) {
                stack.m_41784_().m_128365_("Coffin173", carrier); player.m_150109_().m_6596_();
            }
            return;
        }
        // Body is not loaded: leave a pending request for when it ticks again.
        if (token == null) token = UUID.randomUUID();
        storage.requestRecall(token, entity, player.m_20148_());
        carrier.m_128362_("JiangshiReturnBond344", token);
        if (entity != null) carrier.m_128362_("Away", entity);
        // Marks the coffin as waiting. loadedTick on the body performs the actual store.
        carrier.m_128379_(REQUESTED, true);
        stack.m_41784_().m_128365_("Coffin173", carrier); player.m_150109_().m_6596_();
        message(player, "recall_pending");
    }
    /**
     * Returns true only when the body was stored and removed this tick. It checks at most once per
     * second, for example on ticks 1, 20 and 40.
     */
    public static boolean loadedTick(JiangshiEntity body) {
        if (!(body.m_9236_() instanceof ServerLevel level) || !body.m_6084_() || body.m_213877_()) return false;
        // Checked on the first tick, then once per second.
        if (body.f_19797_ != 1 && body.f_19797_ % 20 != 0) return false;
        JiangshiStorage storage = JiangshiStorage.get(level);
        CompoundTag data = body.getPersistentData();
        UUID bond = data.m_128403_("JiangshiReturnBond344") ? data.m_128342_("JiangshiReturnBond344") : null;
        // An unowned body cannot be recalled, so its remembered bond is dropped from storage.
        if (JiangshiOrders.owner(body) == null) { if (bond != null) storage.forgetReturn(bond); return false; }
        // A body with no bond looks up a request filed by entity id. A bonded body acts only when
        // its bond's record is marked Pending.
        UUID token = bond == null ? storage.requestedToken(body.m_20148_())
                : storage.recallRecord(bond).m_128471_("Pending") ? bond : null;
        if (token != null) {
            CompoundTag request = storage.recallRecord(token);
            UUID owner = JiangshiOrders.owner(body);
            // A request whose owner differs from the body's owner, or whose token differs from the
            // body's bond, is cleared rather than honoured.
            if (owner == null || !request.m_128403_("Owner") || !owner.equals(request.m_128342_("Owner"))
                    || (data.m_128403_("JiangshiReturnBond344") && !token.equals(data.m_128342_("JiangshiReturnBond344")))) {
                storage.clearRecall(token);
            } else if (!MaidCultivationProgression.busy(body) && store(body, token)) {
                return true;
            }
        }
        // Each check refreshes storage's record of where this bonded body is, so recall can later
        // map its entity id back to the bond.
        if (data.m_128403_("JiangshiReturnBond344")) storage.rememberReturn(data.m_128342_("JiangshiReturnBond344"), body);
        return false;
    }
}
