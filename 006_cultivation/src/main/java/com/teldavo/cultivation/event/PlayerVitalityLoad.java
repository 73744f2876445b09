/*
 * Carries a player's saved health across loading so it can be restored against a matching maximum
 * once health modifiers are rebuilt. read captures three values into a per-player Snapshot: the
 * stored Health, the player's m_21223_ value at that moment and a saved effective maximum. write
 * saves that health adjusted by any change since read. takeFraction consumes the snapshot, re-adds
 * equipment and cultivation modifiers, and returns the saved health as a 0..1 fraction of the
 * saved maximum.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.refining.RefinementAttributeHooks;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class PlayerVitalityLoad {
    /**
     * Key under which write stores a maximum; read keeps a snapshot without it only when the
     * cultivation capability calls for one.
     */
    private static final String EFFECTIVE_MAX = "XiaoxiangEffectiveMaxHealth303";
    /**
     * Shared by read, write and takeFraction, so access is synchronized; weak keys let an
     * unreachable player drop out.
     */
    private static final Map<ServerPlayer, Snapshot> PENDING = Collections.synchronizedMap(new WeakHashMap<>());
    private PlayerVitalityLoad() {}

    public static void read(ServerPlayer player, CompoundTag root) {
        CompoundTag capability = root.m_128469_("ForgeCaps").m_128469_(CultivationCapability.ID.toString());
        float raw = root.m_128457_("Health");
        // 99 matches any numeric tag type
        if (raw <= 0.0F || !Float.isFinite(raw) ||
            (!root.m_128425_(EFFECTIVE_MAX, 99) &&
             (!capability.m_128441_("realm") || capability.m_128471_("RealmVitality303") && !capability.m_128471_("PendingVitalityHealth303")))) {
            // Nothing to restore: health is non-positive or non-finite, or no numeric max is saved
            // while the capability lacks realm or has RealmVitality303 without
            // PendingVitalityHealth303. Removing also discards a stale snapshot.
            PENDING.remove(player);
        } else {
            // Example: saved Health 40, m_21223_ returning 20 and saved max 40 give Snapshot(40,
            // 20, 40).
            PENDING.put(player, new Snapshot(raw, player.m_21223_(), root.m_128457_(EFFECTIVE_MAX)));
        }
    }

    public static void write(ServerPlayer player, CompoundTag root) {
        Snapshot snapshot = PENDING.get(player);
        if (snapshot != null && player.m_6084_()) {
            // Saved health plus the change since read, floored at 0: raw 40, readAs 20 and a
            // current 18 write 38.
            root.m_128350_("Health", Math.max(0.0F, snapshot.raw + (player.m_21223_() - snapshot.readAs)));
            if (snapshot.max > 0.0F) root.m_128350_(EFFECTIVE_MAX, snapshot.max);
            // Returning here keeps the snapshot's maximum instead of the current one.
            return;
        }
        // Without a pending snapshot the maximum seen now is stored for the next read.
        root.m_128350_(EFFECTIVE_MAX, player.m_21233_());
    }

    /**
     * The snapshot is removed even when NaN is returned, so a repeat call without migration yields
     * NaN.
     */
    public static double takeFraction(ServerPlayer player, CultivationData data) {
        boolean migration = data != null && data.takeLegacyHealthMigration();
        Snapshot snapshot = PENDING.remove(player);
        if ((!migration && snapshot == null) || !player.m_6084_()) return Double.NaN;
        // With migration but no snapshot, the current m_21223_ value is used unchanged.
        float raw = snapshot == null ? player.m_21223_() : snapshot.raw + (player.m_21223_() - snapshot.readAs);
        AttributeInstance attribute = player.m_21051_(Attributes.f_22276_);
        if (attribute == null) return Double.NaN;
        // Each slot item's modifiers that the attribute lacks by id are added before the handlers
        // below refresh their own.
        for (EquipmentSlot slot : EquipmentSlot.values())
            for (AttributeModifier modifier : player.m_6844_(slot).m_41638_(slot).get(Attributes.f_22276_))
                if (attribute.m_22111_(modifier.m_22209_()) == null) attribute.m_22118_(modifier);
        RefinementAttributeHooks.updateCustomSlots(player);
        QingqiuBloodlineHandler.apply(player);
        InnateOriginHandler.refreshAttributes(player);
        RelicAccessoryHandler.refresh(player);
        WuCultivationHandler.refreshHealthModifier(player);

        // Example: raw 38 against saved max 40 gives 0.95; a max under 1 counts as 1 and the
        // result is clamped to 0..1.
        double max = snapshot != null && snapshot.max > 0.0F ? (double) snapshot.max : player.m_21233_();
        return Math.max(0.0, Math.min(1.0, raw / Math.max(1.0, max)));
    }

    private record Snapshot(float raw, float readAs, float max) {}
}
