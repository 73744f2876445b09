/*
 * Runs a timed coffin ritual kept as a CompoundTag under KEY in the player's persistent data. A
 * release ritual (begin) draws a stored body out of JiangshiStorage. A store ritual (beginStore)
 * walks an owned jiangshi to a spot beside the player and captures it. Both kinds record origin,
 * yaw, stage and dimension, and place points through relative in the ritual's own frame. The
 * END-phase player tick advances the ritual by its age in game ticks and sets Committed once the
 * coffin tag has been rewritten. It clears everything through stop on any failure or after 96
 * ticks.
 */
package com.teldavo.cultivation.cultivation.beast;

import com.teldavo.cultivation.block.JiangshiCoffinBlockEntity;
import com.teldavo.cultivation.compat.maid.MaidCultivationProgression;
import com.teldavo.cultivation.entity.JiangshiEntity;
import com.teldavo.cultivation.event.JiangshiSync;
import com.teldavo.cultivation.item.JiangshiCoffinItem;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class JiangshiCoffinRitual {
    /**
     * The same literal is tested in JiangshiBrain to decide whether a frozen jiangshi's owner is
     * still mid-ritual.
     */
    public static final String KEY = "JiangshiCoffinRitual173";

    /**
     * Maps offsets in the ritual frame to world space by rotating (x, z) by 180 − Yaw degrees
     * around the stored origin; y is added directly. With Yaw 180 the angle is 0, so (2, 0,
     * -0.8125) lands at (X+2, Y, Z−0.8125). With Yaw 0 it lands at (X−2, Y, Z+0.8125).
     */
    public static Vec3 relative(CompoundTag ritual, double x, double y, double z) {
        double yaw = Math.toRadians(180.0F - ritual.m_128457_("Yaw"));
        return new Vec3(ritual.m_128459_("X") + x * Math.cos(yaw) + z * Math.sin(yaw), ritual.m_128459_("Y") + y,
                ritual.m_128459_("Z") + z * Math.cos(yaw) - x * Math.sin(yaw));
    }


    public static boolean begin(ServerPlayer player, ItemStack coffin) {
        if (player.getPersistentData().m_128441_(KEY) || player.m_20159_()
                || !coffin.m_41782_()) return false;
        CompoundTag content = coffin.m_41783_().m_128469_("Coffin173");
        // syncCarrier may rewrite content; the stack gets the new tag only when it reports a
        // change.
        if (JiangshiRecall.syncCarrier(player.m_284548_(), content)) {
            coffin.m_41784_().m_128365_("Coffin173", content);
        }
        if (!content.m_128403_("Payload")) return false;
        UUID id = content.m_128342_("Payload");
        if (!JiangshiRecall.mayRelease(player, id)) return false;
        // The peeked body is checked below for entity id and owner before any ritual state is
        // written.
        CompoundTag body = JiangshiStorage.get(player.m_284548_()).peek(id);
        // Refuse payloads that are not this player's jiangshi.
        if (!body.m_128461_("id").equals("teldavo_cultivation:jiangshi")
                || !body.m_128469_("ForgeData").m_128403_("JiangshiOwner173")
                || !body.m_128469_("ForgeData").m_128342_("JiangshiOwner173").equals(player.m_20148_())) return false;
        CompoundTag ritual = new CompoundTag();
        ritual.m_128362_("Payload", id);
        ritual.m_128356_("Start", player.m_9236_().m_46467_());
        ritual.m_128347_("X", player.m_20185_());
        ritual.m_128347_("Y", player.m_20186_());
        ritual.m_128347_("Z", player.m_20189_());
        ritual.m_128350_("Yaw", player.m_146908_());
        ritual.m_128405_("Stage", content.m_128451_("Stage"));
        ritual.m_128359_("Dimension", player.m_9236_().m_46472_().m_135782_().toString());
        ritual.m_128379_("Paper", body.m_128469_("ForgeData").m_128441_("JiangshiPaper173"));
        // The path check runs before the stack or player is touched, so a blocked spot starts
        // nothing.
        if (!space(player, ritual)) return false;
        // The 96-tick animation stamp matches the ritual lifetime enforced in tick.
        coffin.m_41784_().m_128356_("JiangshiAnimationUntil173",
                player.m_9236_().m_46467_() + 96L);
        player.getPersistentData().m_128365_(KEY, ritual);
        JiangshiSync.send(player);
        return true;
    }

    /**
     * Samples 9 points (i = 0..8) on the line from the origin to (2, 0, 1.625) in the ritual
     * frame. Each point must be halo-resident at radius 1 and have an empty 1.8-wide box from 0.1
     * to 3.6 above. The spot at (2, 0, -0.8125), where bodies appear or are taken, must also have
     * an empty 0.8-wide, 2.55-tall box.
     */
    private static boolean space(ServerPlayer player, CompoundTag ritual) {
        for (int i = 0; i <= 8; i++) {
            Vec3 at = relative(ritual, 2.0 * i / 8.0, 0.0, 1.625 * i / 8.0);
            AABB box = new AABB(at.f_82479_ - 0.9, at.f_82480_ + 0.1, at.f_82481_ - 0.9,
                    at.f_82479_ + 0.9, at.f_82480_ + 3.6, at.f_82481_ + 0.9);
            if (!ChunkResidency.isHaloResident(player.m_284548_(), BlockPos.m_274446_(at), 1)
                    || player.m_9236_().m_186434_(null, box).iterator().hasNext()) return false;
        }
        Vec3 out = relative(ritual, 2.0, 0.0, -0.8125);
        return !player.m_9236_().m_186434_(null, new AABB(out.f_82479_ - 0.4, out.f_82480_ + 0.05,
                out.f_82481_ - 0.4, out.f_82479_ + 0.4, out.f_82480_ + 2.6, out.f_82481_ + 0.4)).iterator().hasNext();
    }

    // Starts the ritual that stores an owned jiangshi in the coffin.
    public static boolean beginStore(ServerPlayer player, ItemStack stack, JiangshiEntity target) {
        if (!target.m_20159_() && !target.m_20160_() && target.m_20096_()
                && !MaidCultivationProgression.busy(target)
                && !player.getPersistentData().m_128441_(KEY)
                && !player.m_20159_() && !(target.m_20280_(player) > 16.0)
                && player.m_20148_().equals(JiangshiOrders.owner(target))) {
            CompoundTag content = stack.m_41784_().m_128469_("Coffin173");
            // && binds tighter than ||, so the coffin is refused when it already holds a payload,
            // or when it is marked Away for a different jiangshi.
            if (content.m_128403_("Payload")
                    || content.m_128403_("Away")
                            && !content.m_128342_("Away").equals(target.m_20148_())) return false;
            // A coffin carrying a return bond only accepts a jiangshi holding the identical bond
            // UUID.
            if (content.m_128403_("JiangshiReturnBond344")
                    && (!target.getPersistentData().m_128403_("JiangshiReturnBond344")
                            || !content.m_128342_("JiangshiReturnBond344").equals(
                                    target.getPersistentData().m_128342_("JiangshiReturnBond344")))) return false;
            CompoundTag ritual = new CompoundTag();
            ritual.m_128379_("Store", true);
            ritual.m_128362_("Target", target.m_20148_());
            // A fresh random Carrier id is stamped on the stack, so storeTick can find this exact
            // item wherever it moves in the inventory.
            ritual.m_128362_("Carrier", UUID.randomUUID());
            ritual.m_128356_("Start", player.m_9236_().m_46467_());
            ritual.m_128347_("X", player.m_20185_());
            ritual.m_128347_("Y", player.m_20186_());
            ritual.m_128347_("Z", player.m_20189_());
            ritual.m_128350_("Yaw", player.m_146908_());
            ritual.m_128405_("Stage", target.stage());
            ritual.m_128379_("Paper", target.getPersistentData().m_128441_("JiangshiPaper173"));
            ritual.m_128359_("Dimension", player.m_9236_().m_46472_().m_135782_().toString());
            if (!space(player, ritual)) return false;
            stack.m_41784_().m_128356_("JiangshiAnimationUntil173",
                    player.m_9236_().m_46467_() + 96L);
            stack.m_41784_().m_128362_("JiangshiCarrier173", ritual.m_128342_("Carrier"));
            player.getPersistentData().m_128365_(KEY, ritual);
            // The target is frozen for 100 ticks, longer than the 96-tick ritual.
            // JiangshiStoreOwner173 makes JiangshiBrain hold it still each tick.
            JiangshiArts.stop(target, false);
            target.m_21573_().m_26573_();
            target.m_6710_(null);
            target.reserveMovement(100);
            target.getPersistentData().m_128362_("JiangshiStoreOwner173", player.m_20148_());
            JiangshiSync.send(player);
            return true;
        }
        return false;
    }

    /**
     * Serves both ritual kinds. The target's hold tags are cleared only if the lookup finds it,
     * and the animation stamp is stripped from every coffin item in the inventory, not just the
     * carrier.
     */
    public static void stop(ServerPlayer player) {
        CompoundTag ritual = player.getPersistentData().m_128469_(KEY);
        if (ritual.m_128403_("Target")) {
            Entity e = player.m_284548_().m_8791_(ritual.m_128342_("Target"));
            if (e != null) {
                e.getPersistentData().m_128473_("JiangshiStoreOwner173");
                e.getPersistentData().m_128473_("JiangshiStoreHidden173");
                JiangshiSync.send(e);
            }
        }
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack s = player.m_150109_().m_8020_(i);
            if (s.m_41720_() instanceof JiangshiCoffinItem && s.m_41782_()) {
                s.m_41783_().m_128473_("JiangshiAnimationUntil173");
            }
        }
        player.getPersistentData().m_128473_(KEY);
        JiangshiSync.send(player);
    }

    /**
     * Requires exactly one stack whose JiangshiCarrier173 matches the ritual and a target that
     * resolves to a JiangshiEntity; anything else stops the ritual.
     */
    private static void storeTick(ServerPlayer player, CompoundTag ritual, long age) {
        ItemStack carrier = ItemStack.f_41583_;
        int count = 0;
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack s = player.m_150109_().m_8020_(i);
            if (s.m_41720_() instanceof JiangshiCoffinItem && s.m_41782_()
                    && s.m_41783_().m_128403_("JiangshiCarrier173")
                    && s.m_41783_().m_128342_("JiangshiCarrier173").equals(ritual.m_128342_("Carrier"))) {
                carrier = s;
                count++;
            }
        }
        Entity raw = player.m_284548_().m_8791_(ritual.m_128342_("Target"));
        if (count != 1 || !(raw instanceof JiangshiEntity jiangshi)) {
            stop(player);
            // The failure message is skipped only when the target is absent, one coffin matched,
            // and storage already holds the target.
            if (raw != null || count != 1 || !JiangshiStorage.get(player.m_284548_())
                    .containsEntity(ritual.m_128342_("Target"))) {
                JiangshiManualRecall.message(player, "recall_failed");
            }
            return;
        }
        CompoundTag content = carrier.m_41784_().m_128469_("Coffin173");
        if (!JiangshiManualRecall.admit(player, content, jiangshi, false)) {
            stop(player);
            return;
        }
        // A target that has wandered past 64 (by m_20280_) falls back to a direct interaction with
        // the carrier instead of the ritual.
        if (jiangshi.m_20280_(player) > 64.0) {
            stop(player);
            JiangshiManualRecall.interactDirect(player, carrier, jiangshi);
            return;
        }
        // Each tick the jiangshi loses path, target and horizontal motion, and gets a fresh 5-tick
        // movement reservation.
        jiangshi.m_21573_().m_26573_();
        jiangshi.m_6710_(null);
        jiangshi.m_20334_(0.0, jiangshi.m_20184_().f_82480_, 0.0);
        jiangshi.reserveMovement(5);
        // For ages 0..41 it slides toward the exit spot by at most 0.2 per tick, scaling the delta
        // by min(1, 0.2 / length). A gap of 1.0 moves 0.2, while a gap of 0.1 closes fully.
        if (age < 42) {
            Vec3 delta = relative(ritual, 2.0, 0.0, -0.8125).m_82546_(jiangshi.m_20182_());
            if (delta.m_82556_() > 0.0025) {
                jiangshi.m_6478_(MoverType.SELF,
                        delta.m_82490_(Math.min(1.0, 0.2 / delta.m_82553_())));
            }
            jiangshi.m_146922_(ritual.m_128457_("Yaw"));
            jiangshi.f_20883_ = jiangshi.m_146908_();
        }
        // From age 42 it must sit within 0.16 (by m_82557_) of the exit spot with the path still
        // clear; otherwise direct interaction takes over.
        if (age >= 42 && (jiangshi.m_20182_().m_82557_(relative(ritual, 2.0, 0.0, -0.8125)) > 0.16
                || !space(player, ritual))) {
            stop(player);
            JiangshiManualRecall.interactDirect(player, carrier, jiangshi);
            return;
        }
        // Hiding is set and synced once, on the first qualifying tick.
        if (age >= 42 && !jiangshi.getPersistentData().m_128471_("JiangshiStoreHidden173")) {
            if (!space(player, ritual)) {
                stop(player);
                return;
            }
            jiangshi.getPersistentData().m_128379_("JiangshiStoreHidden173", true);
            JiangshiSync.send(jiangshi);
        }
        // From age 63 the body is captured. Its base age is read before capture, and a null token
        // falls back to direct interaction. Payload and return bond share the token, so only this
        // jiangshi fits the coffin again.
        if (age >= 63) {
            jiangshi.getPersistentData().m_128473_("JiangshiStoreHidden173");
            jiangshi.getPersistentData().m_128473_("JiangshiStoreOwner173");
            long ticks = JiangshiCoffinBlockEntity.baseAgeTicks(jiangshi);
            UUID token = JiangshiStorage.get(player.m_284548_())
                    .capture(jiangshi, player, true);
            if (token == null) {
                stop(player);
                JiangshiManualRecall.interactDirect(player, carrier, jiangshi);
                return;
            }
            content.m_128362_("Payload", token);
            content.m_128362_("JiangshiReturnBond344", token);
            content.m_128473_("Away");
            content.m_128356_("Age", ticks);
            content.m_128405_("Stage", jiangshi.stage());
            carrier.m_41784_().m_128365_("Coffin173", content);
            carrier.m_41783_().m_128473_("JiangshiCarrier173");
            // Committed makes every later tick return early until the 96-tick limit clears the
            // ritual.
            ritual.m_128379_("Committed", true);
            JiangshiSync.send(player);
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)
                || !player.getPersistentData().m_128441_(KEY)) return;
        CompoundTag ritual = player.getPersistentData().m_128469_(KEY);
        // Ages outside 0..95 abort, which covers both a clock behind Start and normal expiry.
        long age = player.m_9236_().m_46467_() - ritual.m_128454_("Start");
        // The ritual also ends if m_6084_ is false, the dimension differs, or the player is more
        // than 64 (by m_82557_) from the origin.
        if (!player.m_6084_()
                || !player.m_9236_().m_46472_().m_135782_().toString().equals(ritual.m_128461_("Dimension"))
                || player.m_20182_().m_82557_(relative(ritual, 0.0, 0.0, 0.0)) > 64.0
                || age < 0L || age >= 96L) {
            stop(player);
            return;
        }
        if (ritual.m_128471_("Committed")) return;
        if (ritual.m_128471_("Store")) {
            storeTick(player, ritual, age);
            return;
        }
        ItemStack carrier = ItemStack.f_41583_;
        int count = 0;
        // The carrier is found by matching Payload, so the stack may move slots during the ritual.
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (stack.m_41720_() instanceof JiangshiCoffinItem && stack.m_41782_()) {
                CompoundTag c = stack.m_41783_().m_128469_("Coffin173");
                if (c.m_128403_("Payload") && c.m_128342_("Payload").equals(ritual.m_128342_("Payload"))) {
                    carrier = stack;
                    count++;
                }
            }
        }
        // Several copied coffins make the release ambiguous, so nothing occurs.
        if (count != 1) {
            stop(player);
            return;
        }
        // The release happens at age 53 or later, at the exit spot, facing the stored yaw, after
        // the path is checked once more.
        if (age >= 53) {
            if (!space(player, ritual)) {
                stop(player);
                return;
            }
            Entity entity = JiangshiStorage.get(player.m_284548_())
                    .release(player.m_284548_(), ritual.m_128342_("Payload"),
                            relative(ritual, 2.0, 0.0, -0.8125), ritual.m_128457_("Yaw"));
            if (entity == null) {
                stop(player);
                return;
            }
            // The stored Age moves onto the released entity before the coffin is emptied. Stage -1
            // with Age 0 marks the coffin as holding nothing.
            CompoundTag c = carrier.m_41783_().m_128469_("Coffin173");
            entity.getPersistentData().m_128356_("JiangshiAgeTicks173", c.m_128454_("Age"));
            c.m_128473_("Payload");
            // Only a released JiangshiEntity gets its recall link recorded on the coffin.
            if (entity instanceof JiangshiEntity corpse) {
                JiangshiRecall.carrierReleased(c, ritual.m_128342_("Payload"), corpse);
            }
            c.m_128405_("Stage", -1);
            c.m_128356_("Age", 0L);
            carrier.m_41783_().m_128365_("Coffin173", c);
            ritual.m_128379_("Committed", true);
            JiangshiSync.send(player);
        }
    }

}
