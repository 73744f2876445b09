package com.teldavo.cultivation.client;

/** Client-only hooks that read the local player's synced cultivation data for pill tooltips. */
public final class ClientPillTooltipHooks {

    private ClientPillTooltipHooks() {}

    /** Local player's attribute-pill dose count for {@code tier} on {@code attr}.
     *  Returns 0 if there's no local player or no capability attached. */
    public static int localAttributePillDoses(
            com.teldavo.cultivation.cultivation.CultivationData.ZhenyuanAttr attr,
            com.teldavo.cultivation.cultivation.alchemy.PillTier tier) {
        net.minecraft.client.player.LocalPlayer p =
                net.minecraft.client.Minecraft.m_91087_().f_91074_;
        if (p == null) return 0;
        // With no capability attached the map is skipped and the dose count is 0.
        return com.teldavo.cultivation.cultivation.CultivationCapability.get(p)
                .map(d -> d.getAttributePillDoses(attr, tier)).orElse(0);
    }

    /** Remaining blood-essence doses for {@code tier} on the local player; 5 when unavailable. */
    public static int localBeastEssenceRemainingDoses(
            com.teldavo.cultivation.cultivation.ItemTier tier) {
        net.minecraft.client.player.LocalPlayer p =
                net.minecraft.client.Minecraft.m_91087_().f_91074_;
        // A null tier also gives 5, the same value as having no player or no capability.
        if (p == null || tier == null) return 5;
        return com.teldavo.cultivation.cultivation.CultivationCapability.get(p)
                .map(d -> com.teldavo.cultivation.cultivation.beast
                        .BeastBloodEssenceRules.remainingDoses(d, tier))
                .orElse(5);
    }

    /** Local player's zhenyuan-pill dose count for {@code tier}.
     *  Returns 0 if no local player or no capability attached. */
    public static int localZhenyuanPillDoses(
            com.teldavo.cultivation.cultivation.alchemy.PillTier tier) {
        net.minecraft.client.player.LocalPlayer p =
                net.minecraft.client.Minecraft.m_91087_().f_91074_;
        if (p == null) return 0;
        return com.teldavo.cultivation.cultivation.CultivationCapability.get(p)
                .map(d -> d.getZhenyuanPillDoses(tier)).orElse(0);
    }

    /**
     * Local player's longevity-pill dose count for tier. It returns 0 without a local player or an
     * attached capability.
     */
    public static int localLongevityPillDoses(
            com.teldavo.cultivation.cultivation.alchemy.PillTier tier) {
        net.minecraft.client.player.LocalPlayer p =
                net.minecraft.client.Minecraft.m_91087_().f_91074_;
        if (p == null) return 0;
        return com.teldavo.cultivation.cultivation.CultivationCapability.get(p)
                .map(d -> d.getLongevityPillDoses(tier)).orElse(0);
    }

    /** Local-player tooltip snapshot: {@code [boneAge, age, lifespanCap]}.
     *  Returns null if no local player or no identity has been chosen. */
    public static int[] localLifespanSnapshot() {
        net.minecraft.client.player.LocalPlayer p =
                net.minecraft.client.Minecraft.m_91087_().f_91074_;
        // Null here, and also when the identity has not been chosen yet, so callers must check
        // before reading the array.
        if (p == null) return null;
        return com.teldavo.cultivation.cultivation.CultivationCapability.get(p)
                .filter(com.teldavo.cultivation.cultivation.CultivationData::hasChosenIdentity)
                .map(d -> new int[]{
                        com.teldavo.cultivation.cultivation.LifespanHelper.displayBoneAge(d),
                        (int) Math.floor(Math.max(0.0, d.getChronologicalAge())),
                        com.teldavo.cultivation.cultivation.LifespanHelper.lifespanCap(d)})
                .orElse(null);
    }

    /** Local-player spell-wheel capacity. Returns null if no player is loaded. */
    public static Integer localSpellWheelCapacity() {
        net.minecraft.client.player.LocalPlayer p =
                net.minecraft.client.Minecraft.m_91087_().f_91074_;
        // Returns null rather than 0, so callers can tell a missing player or capability from a
        // capacity of zero.
        if (p == null) return null;
        return com.teldavo.cultivation.cultivation.CultivationCapability.get(p)
                .map(com.teldavo.cultivation.cultivation.CultivationData::getSpellWheelCapacity)
                .orElse(null);
    }

    /** Local-player progression credit for a human-race essence dose. */
    public static int localHumanEssenceDoses(String id) {
        net.minecraft.client.player.LocalPlayer player = net.minecraft.client.Minecraft.m_91087_().f_91074_;
        // The credit is read under the key "dose_" plus id; for id "a" that is "dose_a". Without a
        // player or capability the result is 0.
        return player == null ? 0 : com.teldavo.cultivation.cultivation.CultivationCapability.get(player)
                .map(data -> (int) data.progression().credit("dose_" + id)).orElse(0);
    }
}
