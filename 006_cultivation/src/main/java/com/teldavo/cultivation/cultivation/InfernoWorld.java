/*
 * Keeps a per-server Inferno flag in saved data and, while it is on, doubles the max health, QI
 * capacity and outgoing damage of eligible non-player living entities. The flag comes either from
 * the forced difficulty in ModCommonConfig or from the personal difficulty that login passes to
 * hostChoice, and it is persisted through the save override. Join and tick events call refresh,
 * which adds or removes the HEALTH modifier, toggles the QI pool flag, and rescales current health
 * and QI so their proportions survive the change. boosted and capacity read only whether the
 * modifier is present.
 */
package com.teldavo.cultivation.cultivation;

import com.teldavo.cultivation.config.ModCommonConfig;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class InfernoWorld extends SavedData {
    /**
     * Identifies the multiply-total health modifier; its presence on an entity is the only marker
     * boosted checks for the Inferno bonus.
     */
    private static final UUID HEALTH = UUID.fromString("e1bfb333-0589-41fa-a483-411bb462ca41");
    /**
     * Persisted under the HostInferno key and consulted only when no difficulty is forced by
     * config.
     */
    private boolean hostInferno;

    /**
     * Passes m_164861_ three things: a loader that rebuilds the flag from the tag, a factory for a
     * fresh instance whose flag is false, and the storage name.
     */
    private static InfernoWorld world(MinecraftServer server) { return server.m_129783_().m_8895_().m_164861_(tag -> { InfernoWorld d = new InfernoWorld(); d.hostInferno = tag.m_128471_("HostInferno"); return d; }, InfernoWorld::new, "teldavo_inferno_world"); }
    @Override
    public CompoundTag m_7176_(CompoundTag tag) { tag.m_128379_("HostInferno", hostInferno); return tag; }

    public static void hostChoice(ServerPlayer player, CultivationDifficulty choice) {
        MinecraftServer server = player.m_284548_().m_7654_();
        // Returns without change unless the server's m_7779_ check accepts the player's profile
        // and no difficulty is forced; a forced value would override the flag in enabled anyway.
        if (!server.m_7779_(player.m_36316_()) || !ModCommonConfig.forcedCultivationDifficulty().isEmpty()) return;
        InfernoWorld data = world(server); boolean next = choice == CultivationDifficulty.INFERNO;
        // m_77762_ is called only on an actual change, so repeated logins with the same choice
        // leave the data untouched.
        if (data.hostInferno != next) { data.hostInferno = next; data.m_77762_(); }
    }
    @SubscribeEvent
    public static void login(net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Each login re-applies the player's stored personal difficulty, so the host flag follows
        // the latest accepted choice.
        com.teldavo.cultivation.cultivation.CultivationCapability.get(player).ifPresent(data -> hostChoice(player, data.personalCultivationDifficulty()));
    }

    private static boolean enabled(MinecraftServer server) {
        String forced = ModCommonConfig.forcedCultivationDifficulty();
        // A forced difficulty wins outright: the world counts as Inferno exactly when the forced
        // value equals the INFERNO id, whatever the saved flag says.
        if (!forced.isEmpty()) return CultivationDifficulty.INFERNO.id().equals(forced);
        return !server.m_6982_() && world(server).hostInferno;
    }

    public static boolean boosted(LivingEntity entity) {
        AttributeInstance health = entity.m_21051_(Attributes.f_22276_);
        return health != null && health.m_22111_(HEALTH) != null;
    }
    /**
     * Saturates instead of overflowing: a base of 100 becomes 200 when boosted, and any base above
     * Long.MAX_VALUE / 2 yields Long.MAX_VALUE.
     */
    public static long capacity(LivingEntity entity, long base) { return !boosted(entity) ? base : base > Long.MAX_VALUE / 2 ? Long.MAX_VALUE : base * 2L; }
    /** Doubled values saturate at the int maximum. */
    public static int capacity(LivingEntity entity, int base) { return (int) Math.min(Integer.MAX_VALUE, capacity(entity, (long) base)); }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void join(EntityJoinLevelEvent event) { if (!event.getLevel().m_5776_() && event.getEntity() instanceof LivingEntity living) refresh(living); }
    @SubscribeEvent
    public static void tick(LivingEvent.LivingTickEvent event) { LivingEntity living = event.getEntity(); if (!living.m_9236_().f_46443_ && (living.m_19879_() + living.f_19797_) % 20 == 0) refresh(living); }

    private static void refresh(LivingEntity living) {
        // Players never receive the health modifier or the QI pool change.
        if (living instanceof Player) return;
        AttributeInstance health = living.m_21051_(Attributes.f_22276_);
        if (health == null) return;
        boolean enabled = enabled(living.m_20194_());
        boolean changed = health.m_22111_(HEALTH) != null;
        boolean maidBody = living instanceof com.teldavo.cultivation.compat.maid.MaidCultivatorView;
        com.teldavo.cultivation.compat.maid.MaidCultivationState maid =
            maidBody ? com.teldavo.cultivation.compat.maid.MaidCultivationAccess.find(living) : null;
        // Maid bodies qualify only when their cultivation state is found; every other entity
        // qualifies by implementing CultivatorLike.
        boolean shouldBeBoosted = enabled && (maidBody ? maid != null : living instanceof com.teldavo.cultivation.entity.npc.CultivatorLike);
        CultivationData data = maid != null ? maid.data()
            : living instanceof com.teldavo.cultivation.entity.MowuEntity mowu ? mowu.data()
            : living instanceof com.teldavo.cultivation.entity.JiangshiEntity zombie ? zombie.data() : null;
        // Returns early when the modifier and, if data exists, the QI pool flag already match the
        // target, which keeps the periodic refresh cheap.
        if (changed == shouldBeBoosted && (data == null || data.hasInfernoQiPool() == shouldBeBoosted)) return;
        com.teldavo.cultivation.entity.npc.CultivatorLike actor =
            !maidBody && living instanceof com.teldavo.cultivation.entity.npc.CultivatorLike npc ? npc : null;
        // QI and its maximum are sampled before setInfernoQiPool runs, so the old capacity is what
        // the ratio below is based on.
        long previousQi = data != null ? data.getCurrentQi() : actor != null ? actor.currentQi() : 0L;
        long previousMax = data != null ? data.getMaxQi() : actor != null ? actor.maxQi() : 0L;
        // Preserve proportional hit points across flag changes without mutating base attributes.
        if (changed != shouldBeBoosted) {
            // Worked case: 30 of 40 health gives a ratio of 0.75; if the effective max doubles to
            // 80, health is set to 60. The floor of 1 on the divisor avoids dividing by zero.
            float ratio = living.m_21223_() / Math.max(1F, com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity.effectiveMaxHealth(living));
            if (shouldBeBoosted) health.m_22125_(new AttributeModifier(HEALTH, "Inferno world health", 1D, AttributeModifier.Operation.MULTIPLY_TOTAL));
            else health.m_22120_(HEALTH);
            living.m_21153_(ratio * com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity.effectiveMaxHealth(living));
        }
        if (data != null) data.setInfernoQiPool(shouldBeBoosted);
        // Read after the pool flag changes, so it reflects the new capacity. Example: 250 of 1,000
        // QI with a new max of 2,000 gives 500; a previous max of 0 or less resets QI to 0, and
        // Math.min keeps rounding from exceeding the new max.
        long nextMax = data != null ? data.getMaxQi() : actor != null ? actor.maxQi() : 0L;
        // Preserve the QI proportion when capacity changes.
        long preservedQi = previousMax <= 0L ? 0L
            : Math.min(nextMax, Math.round((double) nextMax * ((double) previousQi / previousMax)));
        if (data != null) data.setCurrentQi(preservedQi);
        else if (living instanceof com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity npc)
            npc.setWorldDifficultyQi(preservedQi);
        else if (living instanceof com.teldavo.cultivation.entity.summon.BingyongEntity soldier)
            soldier.setWorldDifficultyQi(preservedQi);
        else if (living instanceof com.teldavo.cultivation.entity.BeastCombatant beast) {
            // Beasts receive the difference through restoreQi or drainQi rather than an absolute
            // value.
            if (preservedQi > previousQi) beast.restoreQi((int) (preservedQi - previousQi));
            else beast.drainQi((int) (previousQi - preservedQi));
        }
        // Sync runs last, after health and QI have both been updated.
        if (maid != null) com.teldavo.cultivation.compat.maid.MaidCultivationAccess.sync(living);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void outgoing(LivingHurtEvent event) {
        // LOWEST priority lets earlier handlers settle the amount first. The doubling is done in
        // double and capped at Float.MAX_VALUE, so a finite amount cannot become infinity;
        // non-finite amounts are left unchanged.
        if (!event.getEntity().m_9236_().f_46443_ && event.getSource().m_7639_() instanceof LivingEntity living && !(living instanceof Player) && boosted(living) && Float.isFinite(event.getAmount())) event.setAmount((float) Math.min(Float.MAX_VALUE, event.getAmount() * 2D));
    }
}
