/*
 * Lets a player pick from a wandering cultivator's tray: the code finds which of six tray slots
 * the gaze ray hits, checks that the player is the named recipient of that NPC's current page, and
 * then sends the dialogue snapshot or carries out a claim or refusal. dialogue and action both go
 * through valid, which hands NPCs in sect-welcome mode to the sect welcome logic and otherwise
 * checks the NPC state against the player's delivery box in TianjiSavedData.
 */
package com.teldavo.cultivation.tianji;

import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/** 托盘命中、天机阁对话与领取请求。服务端仅处理近处且可见的请求。 */
public final class TianjiInteractions {
  /** 托盘中心相对 NPC 的前向距离。 */
  public static final double TRAY_FORWARD = 0.68;
  /**
   * Gap between slot centres, used both for item placement and for hit columns.
   */
  public static final double SLOT_SPACING = 0.24;

  /**
   * Slots 0 to 2 sit in the near row and 3 to 5 in the far row: slot 0 gives 0.68 - 0.12 = 0.56
   * and slot 4 gives 0.80.
   */
  public static double itemForward(int slot) {
    return TRAY_FORWARD + (slot < 3 ? -0.5 : 0.5) * SLOT_SPACING;
  }

  private TianjiInteractions() {}

  public static int traySlot(Vec3 eye, Vec3 look,
      WanderingCultivatorEntity npc) {
    // A near-flat look never meets the tray plane, so it counts as no hit.
    if (!npc.tianjiState().m_128471_("Offering")
        || Math.abs(look.f_82480_) < 1.0E-5) return -1;
    double y = npc.m_20186_() + 1.02;
    // d is how far along look the ray travels to reach the plane 1.02 above m_20186_(); only hits
    // in front of the eye and within 5 look lengths count.
    double d = (y - eye.f_82480_) / look.f_82480_;
    if (d <= 0 || d > 5) return -1;
    Vec3 p = eye.m_82549_(look.m_82490_(d)).m_82546_(npc.m_20182_());
    double yaw = Math.toRadians(npc.f_20883_);
    // The hit point is turned into NPC-relative side and forward axes using the angle in f_20883_.
    double side = p.f_82479_ * Math.cos(yaw) + p.f_82481_ * Math.sin(yaw);
    double forward = -p.f_82479_ * Math.sin(yaw) + p.f_82481_ * Math.cos(yaw);
    if (Math.abs(side) > 0.36 || forward < TRAY_FORWARD - 0.24
        || forward > TRAY_FORWARD + 0.24) return -1;
    int row = forward > TRAY_FORWARD ? 3 : 0;
    // The column is the side offset over the spacing, capped at 2: side 0.0 gives 0.36 / 0.24 =
    // 1.5, column 1; side 0.36 gives 3, capped to 2; a forward of 0.75 adds 3 for the far row.
    return Math.min(2, (int) ((side + 0.36) / SLOT_SPACING)) + row;
  }

  public static void dialogue(
      ServerPlayer player, WanderingCultivatorEntity npc) {
    if (!npc.tianjiState().m_128403_("PageId")) return;
    if (!valid(player, npc, npc.tianjiState().m_128342_("PageId"))) return;
    // Entity and Name are written onto the tianjiState() tag, which is then sent as snapshot type
    // 1.
    net.minecraft.nbt.CompoundTag nbt = npc.tianjiState();
    nbt.m_128405_("Entity", npc.m_19879_());
    nbt.m_128359_("Name",
        Component.Serializer.m_130703_(npc.getCultivatorName()));
    com.teldavo.cultivation.network.ModNetwork.CHANNEL.send(
        net.minecraftforge.network.PacketDistributor.PLAYER.with(() -> player),
        new TianjiSnapshotPacket(1, nbt));
  }

  private static boolean valid(ServerPlayer player,
      WanderingCultivatorEntity npc, java.util.UUID page) {
    if (com.teldavo.cultivation.cultivation.sect.SectWelcome.presenting(npc)) {
      return com.teldavo.cultivation.cultivation.sect.SectSavedData.get(
              player.m_284548_()).welcome.valid(player, npc, page);
    }
    net.minecraft.nbt.CompoundTag nbt = npc.tianjiState();
    // Outside welcome mode the NPC must have Role 2, name this player as Recipient and carry the
    // requested PageId.
    if (nbt.m_128451_("Role") != 2 || !nbt.m_128403_("Recipient")
        || !nbt.m_128342_("Recipient").equals(player.m_20148_())
        || !nbt.m_128403_("PageId") || !nbt.m_128342_("PageId").equals(page)) return false;
    // Requests are rejected when m_20280_ exceeds 36.0 or m_142582_ fails.
    if (npc.m_20280_(player) > 36.0 || !npc.m_142582_(player)) return false;
    net.minecraft.nbt.CompoundTag box =
        TianjiSavedData.get(player.f_8924_).deliveries().get(player.m_20148_());
    // The player's delivery box must also name this NPC as Envoy and hold the same PageId, so a
    // stale page from an earlier delivery fails.
    return box != null && box.m_128403_("Envoy")
        && box.m_128342_("Envoy").equals(npc.m_20148_())
        && box.m_128403_("PageId") && box.m_128342_("PageId").equals(page);
  }

  public static void action(ServerPlayer player, TianjiActionPacket p) {
    if (!(player.m_284548_().m_6815_(p.entity())
            instanceof WanderingCultivatorEntity npc)
        || !valid(player, npc, p.nonce())) return;
    if (com.teldavo.cultivation.cultivation.sect.SectWelcome.presenting(npc)) {
      com.teldavo.cultivation.cultivation.sect.SectSavedData.get(
              player.m_284548_()).welcome.action(player, npc, p);
      return;
    }
    TianjiSavedData data = TianjiSavedData.get(player.f_8924_);
    if (p.action() == 2) {
      // The slot is recomputed from the player's current eye and look, and a request whose value
      // differs does nothing.
      int slot = traySlot(player.m_146892_(), player.m_20154_(), npc);
      if (slot < 0 || slot != p.value()) return;
      if (TianjiRewards.take(data, player.m_20148_(), slot, player, null)) {
        player.f_36096_.m_38946_();
        player.m_213846_(Component.m_237115_("tianji.claimed"));
        player.m_284548_().m_5594_(null, npc.m_20183_(),
            net.minecraft.sounds.SoundEvents.f_12019_,
            net.minecraft.sounds.SoundSource.PLAYERS, 0.6F, 1.0F);
      } else {
        player.m_213846_(Component.m_237115_("tianji.full"));
      }
    } else if (p.action() == 3) {
      TianjiRewards.refusePage(data, player.m_20148_());
      player.m_213846_(Component.m_237115_("tianji.refused"));
    }
  }
}
