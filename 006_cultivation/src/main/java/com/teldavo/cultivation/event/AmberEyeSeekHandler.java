package com.teldavo.cultivation.event;

import com.teldavo.cultivation.block.SpiritPlantCropBlock;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.beast.BeastArtResources;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellPrerequisites;
import com.teldavo.cultivation.entity.BeastCombatant;
import com.teldavo.cultivation.entity.TaibeiLingheAi;
import com.teldavo.cultivation.entity.TaibeiLingheEntity;
import com.teldavo.cultivation.entity.beastvfx.BeastSpellVfx;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.util.SpellTerrainDestructionHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * 寻找 (amber_eye_seek), a passive forager. Every few seconds the caster looks
 * for an edible wild spirit plant nearby (TaibeiLingheAi's criteria, not on
 * farmland or a spirit field) and, if one is within reach, eats it in place
 * and banks a bite of qi into its own qi pool.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class AmberEyeSeekHandler {

    /** Lower bound of the fraction of max qi banked by {@link #qiGain}. */
    public static final double MIN_QI_FRACTION = 0.10;
    /**
     * qiGain banks a fraction of MIN_QI_FRACTION plus a roll scaled by this span.
     */
    public static final double QI_FRACTION_SPAN = 0.15;
    /**
     * tryForage gives every forager, beast or NPC included, this fixed fraction. A 1000 max-qi
     * pool gains about 30 per plant.
     */
    public static final double PLAYER_QI_FRACTION = 0.03;

    /** Forage radius: close enough to eat in place. */
    public static final double FORAGE_RADIUS = 3.0;

    /** Ticks between forage scans. */
    public static final int SCAN_INTERVAL_TICKS = 100;

    private AmberEyeSeekHandler() {}

    public static int qiGain(long maxQi, RandomSource rng) {
        double fraction = MIN_QI_FRACTION + rng.m_188500_() * QI_FRACTION_SPAN;
        // The result is never below 1, so even a max qi of 0 banks 1.
        return Math.max(1, Mth.m_14165_(maxQi * fraction));
    }

    public static int playerQiGain(long maxQi) {
        return Math.max(1, Mth.m_14165_(maxQi * PLAYER_QI_FRACTION));
    }

    public static boolean isPlayerForageable(ServerLevel server, BlockPos pos) {
        return TaibeiLingheAi.isEdibleWildSpiritPlant(server, pos) && !isFarmed(server, pos);
    }

    public static boolean isFarmed(ServerLevel server, BlockPos pos) {
        // A plant standing on the checked block below, or on a spirit field, counts as farmed.
        if (server.m_8055_(pos.m_7495_()).m_60713_(Blocks.f_50093_)) return true;
        return SpiritPlantCropBlock.isOnSpiritField(server, pos);
    }

    public static boolean consumePlantBlock(ServerLevel server, LivingEntity caster, BlockPos pos) {
        if (server == null || caster == null || pos == null) return false;
        if (!TaibeiLingheAi.isEdibleWildSpiritPlant(server, pos)) return false;
        // When this game rule is off, nothing is eaten.
        if (!server.m_46469_().m_46207_(GameRules.f_46132_)) return false;
        boolean playerForager = caster instanceof ServerPlayer;
        if (playerForager) {
            // Only players post a break event, so other handlers can cancel the eating; a
            // cancelled event means no block loss and no qi.
            BlockEvent.BreakEvent breakEvent = new BlockEvent.BreakEvent(
                    server, pos, server.m_8055_(pos), (ServerPlayer) caster);
            if (MinecraftForge.EVENT_BUS.post(breakEvent)) return false;
        }
        if (SpellTerrainDestructionHelper.refusedBySpawnProtection(server, pos, caster)) {
            return false;
        }
        // Qi is banked only if the block was actually removed.
        boolean consumed = server.m_46953_(pos, false, caster);
        if (!consumed) return false;
        BeastSpellVfx.cast(server, caster)
                .at(new Vec3(pos.m_123341_() + 0.5, pos.m_123342_() + 0.35, pos.m_123343_() + 0.5))
                .run(BeastSpellVfx.Program.AMBER_EYE_SEEK_FORAGE);
        return true;
    }

    @Nullable
    public static BlockPos nearestPlant(ServerLevel server, LivingEntity npc, double radius) {
        return nearestPlant(server, npc, radius, true);
    }

    /**
     * Scans the cube around {@code npc} (one block up and down) and returns the closest edible
     * wild spirit plant within {@code radius}. With {@code excludeFarmed}, plants on farmland or
     * a spirit field are skipped.
     */
    @Nullable
    public static BlockPos nearestPlant(ServerLevel server, LivingEntity npc, double radius, boolean excludeFarmed) {
        BlockPos center = npc.m_20183_();
        // Horizontal reach is derived from radius, but the scan only looks one block above and
        // below the entity's position.
        int r = Mth.m_14165_(radius);
        BlockPos best = null;
        double bestD2 = Double.MAX_VALUE;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int dx = -r; dx <= r; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -r; dz <= r; dz++) {
                    cursor.m_122178_(center.m_123341_() + dx, center.m_123342_() + dy, center.m_123343_() + dz);
                    double d2 = cursor.m_123331_(center);
                    // The cheap distance test runs before any block lookup. Because of the strict
                    // >= test, a tie keeps the first hit, the one with the lowest dx, then dy,
                    // then dz.
                    if (d2 > radius * radius || d2 >= bestD2) continue;
                    if (!TaibeiLingheAi.isEdibleWildSpiritPlant(server, cursor)) continue;
                    if (excludeFarmed && isFarmed(server, cursor)) continue;
                    best = cursor.m_7949_();
                    bestD2 = d2;
                }
            }
        }
        return best;
    }

    /**
     * Attempts one forage: if an eligible plant sits within forage range, eats it in place
     * (destroying the block without drops) and banks a qi gain into the caster's pool: a
     * player's {@link CultivationData}, an NPC's {@link WanderingCultivatorEntity#addQi}, or a
     * {@link BeastCombatant}'s own qi. Returns whether a plant was eaten.
     */
    public static boolean tryForage(ServerLevel server, LivingEntity caster, long maxQi, RandomSource rng) {
        BlockPos plant = nearestPlant(server, caster, FORAGE_RADIUS);
        // Eligibility is re-checked for the chosen position before anything is destroyed.
        if (plant == null || !isPlayerForageable(server, plant)) {
            return false;
        }
        if (!consumePlantBlock(server, caster, plant)) {
            return false;
        }
        // The flat player fraction is used for every caster type.
        int gain = playerQiGain(maxQi);
        if (caster instanceof ServerPlayer player) {
            // Without a capability the plant is still eaten and the message still sent, but no qi
            // is added.
            CultivationData data = CultivationCapability.get(player).orElse(null);
            if (data != null) {
                data.absorbQi(gain);
                CapabilityEvents.syncToClient(player);
            }
            player.m_5661_(Component.m_237110_(
                    "message.teldavo_cultivation.amber_eye_seek.fed", gain), true);
        } else if (caster instanceof WanderingCultivatorEntity npc) {
            npc.addQi(gain);
        } else if (caster instanceof BeastCombatant beast) {
            beast.restoreQi(gain);
            BeastArtResources.gain(caster, gain);
        }
        return true;
    }

    /**
     * Every SCAN_INTERVAL_TICKS, a living server player who knows, has enabled and can cast
     * amber_eye_seek forages once.
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase runs, so each player scans at most once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer player)) return;
        if (!(player.m_9236_() instanceof ServerLevel server)) return;
        // All players scan on the same ticks: every 100 ticks of their own tick count.
        if (player.f_19797_ % SCAN_INTERVAL_TICKS != 0 || !player.m_6084_()) return;

        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null || !data.hasSpell(Spell.AMBER_EYE_SEEK)) return;
        if (!data.isSpellEnabled(Spell.AMBER_EYE_SEEK)) return;
        if (!SpellPrerequisites.canCast(data, Spell.AMBER_EYE_SEEK)) return;

        tryForage(server, player, data.getMaxQi(), player.m_217043_());
    }

    /**
     * Beasts (other than Taibei Linghe) forage on the same interval, staggered across ticks by
     * entity id; wandering cultivators forage every SCAN_INTERVAL_TICKS.
     */
    @SubscribeEvent
    public static void onNpcTick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity instanceof BeastCombatant beast && !(entity instanceof TaibeiLingheEntity)) {
            if (!(entity.m_9236_() instanceof ServerLevel server)) return;
            // Beasts are spread across ticks by id. floorMod keeps negative ids in 0..99, so id
            // 205 scans when its tick count is 5, 105 and so on.
            if (entity.f_19797_ % SCAN_INTERVAL_TICKS != Math.floorMod(entity.m_19879_(), SCAN_INTERVAL_TICKS)) return;
            if (!entity.m_6084_()) return;
            if (!beast.knowsSpell(Spell.AMBER_EYE_SEEK)) return;
            tryForage(server, entity, beast.getMaxQi(), entity.m_217043_());
            // Returning here stops a beast that is also a wandering cultivator from foraging twice
            // in one tick.
            return;
        }
        if (!(entity instanceof WanderingCultivatorEntity npc)) return;
        if (!(npc.m_9236_() instanceof ServerLevel server)) return;
        if (npc.f_19797_ % SCAN_INTERVAL_TICKS != 0 || !npc.m_6084_()) return;
        if (!NpcSpellCaster.knows(npc, Spell.AMBER_EYE_SEEK)) return;
        tryForage(server, npc, npc.getMaxQi(), npc.m_217043_());
    }
}
