/*
 * Keeps one server-wide righteous fortune value in 0..10000, with the evil side always equal to
 * 10000 minus it, plus a merit ledger for each side, all stored as saved data. In transferLoss, a
 * death moves points from the dying side to the other side and may credit the killer's ledger. It
 * then bumps the in-memory revision, flags the record dirty and sets a broadcast flag. The level
 * tick sends the new value to all players once that flag is set, and login sends it to the joining
 * player. Static helpers decide which entities and worlds take part, and turn points into charge
 * tiers and tooltip lines.
 */
package com.teldavo.cultivation.cultivation.faction;

import com.teldavo.cultivation.client.FactionFortuneClient;
import com.teldavo.cultivation.cultivation.MoralityHelper;
import com.teldavo.cultivation.cultivation.NpcFavorabilityHelper;
import com.teldavo.cultivation.cultivation.beast.MowuRules;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.world.WorldRealmPressure;
import com.teldavo.cultivation.entity.npc.CultivatorLike;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.network.FactionFortunePacket;
import com.teldavo.cultivation.network.FortuneBoardPacket;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.registry.ModDimensions;
import com.teldavo.cultivation.tianku.BannerProjections;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/** 全服侠义运气值（万分比），负责存盘、同步与广播。 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class FactionFortune extends SavedData {
    public static final int TOTAL = 10_000;

    /**
     * Half of TOTAL, so a fresh record gives both sides 5000 points.
     */
    private int righteous = TOTAL / 2;
    /**
     * Set when points move and cleared by the level tick after one broadcast; it is not saved.
     */
    private boolean broadcastPending;
    private final FortuneMerit righteousMerit = new FortuneMerit();
    private final FortuneMerit evilMerit = new FortuneMerit();
    private long revision;

    /** 每次变更递增的内存版本号，不存盘。 */
    public long revision() { return revision; }

    /** 将万分比数值转为展示用百分比字符串。 */
    public static String percent(long points) {
        // Points are hundredths of a percent: 5030 becomes "50.3%" and 5000 becomes "50%", since
        // trailing zeros are stripped and plain notation avoids exponent form.
        return BigDecimal.valueOf(points, 2).stripTrailingZeros().toPlainString() + "%";
    }

    /** 汇总双方功德榜的领先者。 */
    public FortuneBoardPacket board(int menu) {
        // Rows are appended in a fixed order: the righteous ledger's leaders(true) then
        // leaders(false), followed by the same pair from the evil ledger.
        var rows = new ArrayList<FortuneMerit.Row>();
        for (var merit : List.of(righteousMerit, evilMerit)) {
            rows.addAll(merit.leaders(true));
            rows.addAll(merit.leaders(false));
        }
        // The packet carries the righteous value and an unmodifiable copy of the rows.
        return new FortuneBoardPacket(menu, righteous, List.copyOf(rows));
    }

    public static FactionFortune world(ServerLevel level) {
        // Keyed by "teldavo_faction_fortune". An existing record is loaded, otherwise the no-arg
        // constructor runs, so a fresh record starts at 5000.
        return level.m_7654_().m_129783_().m_8895_().m_164861_(
                FactionFortune::load, FactionFortune::new, "teldavo_faction_fortune");
    }

    private static FactionFortune load(CompoundTag tag) {
        FactionFortune data = new FactionFortune();
        // 3 = int 标签，10 = 复合标签
        if (tag.m_128425_("Righteous", 3)) {
            // Clamps a stored value into 0..TOTAL; a missing tag leaves the default of 5000.
            data.righteous = Math.max(0, Math.min(TOTAL, tag.m_128451_("Righteous")));
        }
        // Each ledger is loaded together with the path it belongs to.
        data.righteousMerit.load(tag.m_128437_("RighteousMerit", 10),
                MoralityHelper.Path.RIGHTEOUS);
        data.evilMerit.load(tag.m_128437_("EvilMerit", 10), MoralityHelper.Path.EVIL);
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // Only the righteous value is written; the evil side is derived from it.
        tag.m_128405_("Righteous", righteous);
        tag.m_128365_("RighteousMerit", righteousMerit.save());
        tag.m_128365_("EvilMerit", evilMerit.save());
        return tag;
    }

    public static boolean eligibleWorld(Level level) {
        // Only the level keyed Level.f_46428_ and the LINGJIE dimension take part in fortune
        // scaling and draining.
        return level != null && (level.m_46472_().equals(Level.f_46428_)
                || level.m_46472_().equals(ModDimensions.LINGJIE));
    }

    public static MoralityHelper.Path path(LivingEntity entity) {
        // This check runs first, so MowuRules makes even players and cultivators neutral.
        if (MowuRules.applies(entity)) return MoralityHelper.Path.NEUTRAL;
        // Non-player entities are neutral unless they are wandering cultivators that are not
        // manufactured summons, heart-demon trials or banner projections; the rest take their path
        // from morality.
        if (!(entity instanceof Player)
                && (!(entity instanceof WanderingCultivatorEntity manufactured)
                || manufactured.isManufacturedSummon() || manufactured.isHeartDemonTrial()
                || BannerProjections.isProjection(manufactured))) {
            return MoralityHelper.Path.NEUTRAL;
        }
        return MoralityHelper.pathFor(NpcFavorabilityHelper.moralityOf(entity));
    }

    public static Realm realm(LivingEntity entity) {
        // Cultivators report their own realm; every other entity falls back to WorldRealmPressure.
        if (entity instanceof CultivatorLike cultivator) return cultivator.getRealm();
        return WorldRealmPressure.realm(entity);
    }

    public static int points(ServerLevel level, MoralityHelper.Path path) {
        if (path == MoralityHelper.Path.NEUTRAL) return 0;
        // Evil points are TOTAL minus righteous, so the two sides always sum to 10000.
        int righteous = world(level).righteous;
        return path == MoralityHelper.Path.RIGHTEOUS ? righteous : TOTAL - righteous;
    }

    public static int charges(int points) {
        // Tiers: 0 for at most 2000 points, 1 for 2001 to 8000, and 2 above 8000.
        return points <= 2_000 ? 0 : points <= 8_000 ? 1 : 2;
    }

    public static int loss(Realm realm, boolean realDeath) {
        int major = realm == null ? 0 : realm.majorRank();
        // The major rank is clamped to 1..10, so a null realm still costs 1. A real death
        // multiplies by 10: rank 3 costs 3, or 30 for a real death.
        int authored = Math.min(10, Math.max(1, major));
        return authored * (realDeath ? 10 : 1);
    }

    public static int transferLoss(ServerLevel level, MoralityHelper.Path dyingPath,
                                   Realm realm,
                                   boolean realDeath) {
        // Overload with no killer, so no merit is credited.
        return transferLoss(level, dyingPath, realm, realDeath, null);
    }

    public static int transferLoss(ServerLevel level, MoralityHelper.Path dyingPath,
                                   Realm realm,
                                   boolean realDeath,
                                   FortuneMerit.Actor killer) {
        if (dyingPath == MoralityHelper.Path.NEUTRAL) return 0;
        FactionFortune data = world(level);
        int dyingSide = dyingPath == MoralityHelper.Path.RIGHTEOUS
                ? data.righteous : TOTAL - data.righteous;
        // Paying at most what the dying side holds keeps righteous within 0..TOTAL. Example:
        // righteous at 9990 leaves evil 10, so an evil real death at rank 3 pays 10 and righteous
        // reaches 10000.
        int paid = Math.min(dyingSide, loss(realm, realDeath));
        if (paid > 0) {
            // A righteous death lowers the value; an evil death raises it, which lowers the evil
            // side by the same amount.
            data.righteous += dyingPath == MoralityHelper.Path.RIGHTEOUS ? -paid : paid;
            data.broadcastPending = true;
        }
        // 对立阵营的击杀者记入功德榜。
        boolean meritKill = killer != null
                && killer.side() != MoralityHelper.Path.NEUTRAL
                && killer.side() != dyingPath;
        if (meritKill) {
            FortuneMerit ledger = killer.side() == MoralityHelper.Path.RIGHTEOUS
                    ? data.righteousMerit : data.evilMerit;
            // Credit happens even when paid is 0, and records whatever was paid.
            ledger.credit(killer, realDeath, paid);
        }
        // The revision bump and dirty flag happen only on an actual change; the broadcast flag
        // above is set only when points moved.
        if (paid > 0 || meritKill) {
            data.revision++;
            data.m_77762_();
        }
        return paid;
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Also skips when the player's f_8906_ field is null.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || player.f_8906_ == null) return;
        // Sends the current value straight to the joining player instead of waiting for a
        // broadcast.
        int points = world(player.m_284548_()).righteous;
        ModNetwork.TAOTIE_CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new FactionFortunePacket(points));
    }

    @SubscribeEvent
    public static void tick(TickEvent.LevelTickEvent event) {
        // Limiting this to one level and the END phase means at most one broadcast per server
        // tick, however many levels tick.
        if (event.phase != TickEvent.Phase.END
                || !(event.level instanceof ServerLevel level)
                || !level.m_46472_().equals(Level.f_46428_)) return;
        FactionFortune data = world(level);
        if (!data.broadcastPending) return;
        // The flag is cleared before sending, so any later change queues a fresh broadcast.
        data.broadcastPending = false;
        ModNetwork.TAOTIE_CHANNEL.send(PacketDistributor.ALL.noArg(),
                new FactionFortunePacket(data.righteous));
    }

    public static void appendTooltip(List<Component> lines, MoralityHelper.Path path) {
        // Runs only on the client; elsewhere the call yields null, and the tooltip stops after the
        // ally-rule line.
        Integer points = DistExecutor.unsafeCallWhenOn(Dist.CLIENT,
                () -> () -> FactionFortuneClient.points(path));
        lines.add(Component.m_237115_("faction.teldavo_cultivation.ally_rule"));
        // A negative value from the client is treated as unknown in the same way.
        if (points == null || points < 0) return;
        String percent = BigDecimal.valueOf(points, 2).stripTrailingZeros().toPlainString();
        int charges = charges(points);
        lines.add(Component.m_237110_("faction.teldavo_cultivation.fortune", percent)
                .m_130940_(ChatFormatting.GOLD));
        // Any non-righteous path, neutral included, shows the drain line. Example: 8500 points
        // show "85%", tier 2, and a 60% ward or 30% drain.
        if (path == MoralityHelper.Path.RIGHTEOUS) {
            lines.add(Component.m_237110_("faction.teldavo_cultivation.ward_stats",
                    percent, Math.round(FactionCombat.wardReduction(points) * 100)));
        } else {
            lines.add(Component.m_237110_("faction.teldavo_cultivation.senluo_stats",
                    percent, Math.round(FactionCombat.drainRatio(points) * 100)));
        }
        lines.add(Component.m_237110_("faction.teldavo_cultivation.capacity", charges));
        lines.add(Component.m_237115_("faction.teldavo_cultivation.fortune_cost"));
        // Neutral paths show the evil leave line as well.
        lines.add(Component.m_237115_(path == MoralityHelper.Path.RIGHTEOUS
                ? "faction.teldavo_cultivation.leave_righteous"
                : "faction.teldavo_cultivation.leave_evil"));
    }
}
