/*
 * Runs a held secret compass that leads a player to a manifestation event with a particle trail.
 * toggle switches an active guide off. Otherwise it validates the player, picks a target and
 * charges qi before storing a Guide per player; on the surface world it also charges cultivation
 * progress. The tick handler rechecks the guide every fifth tick and redraws the trail, dropping
 * the guide once its event closes or its target is gone. Logout, respawn, dimension change and
 * server stop also clear guides.
 */
package com.teldavo.cultivation.manifestation;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ImmortalForce;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.equipment.TreasureAbilityService;
import com.teldavo.cultivation.event.CapabilityEvents;
import com.teldavo.cultivation.item.SecretCompassItem;
import com.teldavo.cultivation.realmgate.RealmGateRuinPlan;
import com.teldavo.cultivation.registry.ModParticles;
import com.teldavo.cultivation.technology.TechBlockEntity;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class SecretCompassGuidance {
    private SecretCompassGuidance() {}
    /**
     * Fixed qi charged for an entrance guide; also passed as an argument to both cost failure
     * messages.
     */
    public static final long ENTRANCE_COST = 10L;
    /**
     * Holds the world where the guide began, the event id, whether it is a surface prize guide,
     * and the block the trail aims at.
     */
    private record Guide(ResourceKey<Level> world, UUID event, boolean prize, BlockPos pedestal) {}
    /**
     * Holds at most one guide per player UUID; static, so only the stop handler keeps guides from
     * outliving a server run.
     */
    private static final Map<UUID, Guide> GUIDES = new HashMap<>();
    public static Component text(String suffix, Object... args) {
        return Component.m_237110_("secret_compass.teldavo_cultivation." + suffix, args);
    }
    public static void toggle(ServerPlayer player, ItemStack stack) {
        // Accepts only the exact stack instance returned by m_21205_ or m_21206_, compared by
        // reference.
        if (!(stack.m_41720_() instanceof SecretCompassItem compass) ||
                player.m_21205_() != stack && player.m_21206_() != stack) return;
        // An active guide is switched off before any state or cost check, and doing so costs
        // nothing.
        if (GUIDES.remove(player.m_20148_()) != null) {
            player.m_5661_(text("off"), true); return;
        }
        if (!player.m_6084_() || player.m_5833_() || !TreasureAbilityService.canBeginActivation(player)) {
            player.m_5661_(Component.m_237115_("message.teldavo_cultivation.treasure.invalid_state"), true); return;
        }
        if (!ImmortalForce.canUse(player, stack)) { player.m_5661_(ImmortalForce.itemRefusal(stack), true); return; }
        CultivationData data = CultivationCapability.get(player).orElse(null); if (data == null) return;
        ServerLevel level = player.m_284548_(); ManifestationData ledger = ManifestationData.get(player.f_8924_);
        long now = ManifestationEvents.now(player.f_8924_);
        boolean onSurface = level.m_46472_().equals(ManifestationContent.WORLD);
        ManifestationData.Event selected = null; BlockPos target = null;
        // On the surface world the target is the prize pedestal of the cell under the player, and
        // only IMMORTAL tier compasses may seek it.
        if (onSurface) {
            if (compass.equipmentTier() != ItemTier.IMMORTAL) { player.m_5661_(text("immortal_only"), true); return; }
            BlockPos origin = player.m_20183_();
            if (!SecretGeometry.allocatedSpace(origin.m_123341_(), origin.m_123343_()) ||
                    !SecretGeometry.column(level.m_7328_(), origin.m_123341_(), origin.m_123343_()).cavern()) {
                player.m_5661_(text("no_prize"), true); return;
            }
            SecretGeometry.Cell cell = SecretGeometry.at(level.m_7328_(), origin.m_123341_(), origin.m_123343_());
            selected = ledger.at(cell.slot());
            if (selected == null || !selected.open(now)) { player.m_5661_(text("no_prize"), true); return; }
            SecretRuinSites.Site site = SecretRuinSites.treasure(level.m_7328_(), cell);
            // Pedestal is the site root plus the prize offset rotated by the site's turn.
            target = site.root().m_121955_(RealmGateRuinPlan.rotate(site.prize(), site.turn()));
            if (!prizeAvailable(level, target, selected.reward)) { player.m_5661_(text("no_prize"), true); return; }
        } else {
            // Elsewhere, takes the open active event in the player's world with the smallest
            // squared distance to its site; starting at Double.MAX_VALUE lets the first match win,
            // and a tie keeps the earlier one.
            double best = Double.MAX_VALUE;
            for (UUID id : ledger.active) {
                ManifestationData.Event candidate = ledger.events.get(id);
                if (candidate == null || !candidate.open(now) || !candidate.world.equals(level.m_46472_())) continue;
                double distance = player.m_20238_(Vec3.m_82512_(candidate.site));
                if (distance < best) { best = distance; selected = candidate; target = candidate.site; }
            }
            if (selected == null) { player.m_5661_(text("no_entrance"), true); return; }
        }
        // A prize guide takes all current qi plus a fifth of progress rounded up: progress 12
        // gives 2 plus 1 for the remainder, so essence 3 and 9 left; progress 10 gives exactly 2.
        // An entrance guide costs ENTRANCE_COST and no progress.
        long qi = onSurface ? data.getCurrentQi() : ENTRANCE_COST;
        long progress = data.getCultivationProgress();
        long essence = onSurface ? progress / 5L + (progress % 5L == 0L ? 0 : 1) : 0L;
        // Fails on the surface with zero qi or zero progress, and anywhere with less qi than the
        // cost.
        if (qi <= 0L || data.getCurrentQi() < qi || onSurface && progress <= 0L) {
            player.m_5661_(text(onSurface ? "prize_resources" : "qi_required", ENTRANCE_COST), true); return;
        }
        // Qi is consumed before progress is lowered, so a failed consume leaves both unchanged and
        // stores no guide.
        if (!data.consumeQi(qi)) return;
        if (onSurface) data.setCultivationProgress(progress - essence);
        GUIDES.put(player.m_20148_(), new Guide(level.m_46472_(), selected.id, onSurface, target));
        CapabilityEvents.syncToClient(player);
        player.m_5661_(text(onSurface ? "prize_on" : "entrance_on", ManifestationContent.name(selected),
                target.m_123341_(), target.m_123342_(), target.m_123343_(), qi, essence), false);
        particles(player, target);
    }

    /** Whether the expected prize is still in the cache at the position; unloaded chunks count as available. */
    private static boolean prizeAvailable(ServerLevel level, BlockPos position, ItemStack expected) {
        // An empty expected reward never counts as present.
        if (expected.m_41619_()) return false;
        if (!ChunkResidency.isResident(level, position)) return true;
        BlockEntity cache = level.m_7702_(position);
        // A TechBlockEntity is checked only in slot 0, any other Container in every slot; any
        // other block entity, or none, counts as gone.
        if (cache instanceof TechBlockEntity tech)
            return ItemStack.m_150942_(tech.items.getStackInSlot(0), expected);
        if (!(cache instanceof Container container)) return false;
        for (int slot = 0; slot < container.m_6643_(); slot++)
            if (ItemStack.m_150942_(container.m_8020_(slot), expected)) return true;
        return false;
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        Guide guide = GUIDES.get(player.m_20148_()); if (guide == null) return;
        // Drops the guide silently if the player fails the m_6084_ or m_5833_ checks that toggle
        // also makes, or has left the guide's world.
        if (!player.m_6084_() || !guide.world.equals(player.m_9236_().m_46472_()) || player.m_5833_()) {
            GUIDES.remove(player.m_20148_()); return;
        }
        // Rechecks and particles run only when f_19797_ is a multiple of 5.
        if (player.f_19797_ % 5 != 0) return;
        ManifestationData.Event live = ManifestationData.get(player.f_8924_).events.get(guide.event);
        boolean still = live != null && live.open(ManifestationEvents.now(player.f_8924_));
        // A prize guide also ends when the player leaves the allocated space or the event's slot,
        // or the reward leaves the pedestal.
        if (still && guide.prize) {
            BlockPos origin = player.m_20183_();
            still = SecretGeometry.allocatedSpace(origin.m_123341_(), origin.m_123343_()) &&
                    SecretGeometry.at(player.m_284548_().m_7328_(), origin.m_123341_(), origin.m_123343_())
                            .slot() == live.slot &&
                    prizeAvailable(player.m_284548_(), guide.pedestal, live.reward);
        }
        if (!still) { GUIDES.remove(player.m_20148_()); player.m_5661_(text("ended"), true); return; }
        // Prize guides aim at the stored pedestal; entrance guides reread the live event's site.
        particles(player, guide.prize ? guide.pedestal : live.site);
    }

    /**
     * Places a point every 0.5 blocks from 0.25 below m_146892_ toward the target's block center,
     * capped at 12 blocks, so at most 24 points. A target 5 blocks away gives offsets 0.5 to 5.0,
     * ten points; a target closer than 0.5 gives none.
     */
    private static void particles(ServerPlayer player, BlockPos target) {
        Vec3 start = player.m_146892_().m_82520_(0.0, -0.25, 0.0);
        Vec3 delta = Vec3.m_82512_(target).m_82546_(start);
        double distance = Math.min(12.0, delta.m_82553_());
        Vec3 direction = delta.m_82541_();
        for (double offset = .5; offset <= distance; offset += .5) {
            Vec3 point = start.m_82549_(direction.m_82490_(offset));
            player.m_284548_().m_8624_(player, ModParticles.QI_ABSORB.get(), true,
                    point.f_82479_, point.f_82480_, point.f_82481_, 0,
                    direction.f_82479_, direction.f_82480_, direction.f_82481_, .1);
        }
    }

    /**
     * Logout, respawn and dimension change each drop that player's guide; server stop clears them
     * all.
     */
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { GUIDES.remove(event.getEntity().m_20148_()); }
    @SubscribeEvent public static void respawn(PlayerEvent.PlayerRespawnEvent event) { GUIDES.remove(event.getEntity().m_20148_()); }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) { GUIDES.remove(event.getEntity().m_20148_()); }
    @SubscribeEvent public static void stopped(ServerStoppedEvent event) { GUIDES.clear(); }
}
