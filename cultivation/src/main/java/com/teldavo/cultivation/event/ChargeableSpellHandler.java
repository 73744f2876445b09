package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.network.CastSpellPacket;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.SpiritRoot;
import com.teldavo.cultivation.cultivation.SpiritRootBonusHelper;
import com.teldavo.cultivation.cultivation.companion.CompanionMeditation;
import com.teldavo.cultivation.cultivation.spell.PlayerChargeTimeline;
import com.teldavo.cultivation.cultivation.technique.TechniqueBonusHelper;
import com.teldavo.cultivation.entity.BuddhaFireLotusEntity;
import com.teldavo.cultivation.entity.SwordProjectileEntity;
import com.teldavo.cultivation.cultivation.yuling.BeastContract;
import com.teldavo.cultivation.entity.SkySplittingSwordAuraEntity;
import com.teldavo.cultivation.util.SpellBalanceTable;
import com.teldavo.cultivation.util.ChunkResidency;
import com.teldavo.cultivation.util.SpellScalingHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import java.util.Map;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Chargeable spells are held while Qi gathers and go off on release. Each tick of a charge
 * moves Qi from the caster's pool into the charge (a twentieth of the spell's cost, at least 1),
 * up to the dimension's cap for that spell; firing takes the spell being charged, ends the
 * charge and casts it. A target chosen while charging (by entity id; -1 for none) aims the
 * release at that target.
 */
@Mod.EventBusSubscriber(modid = com.teldavo.cultivation.TeldavoCultivationMod.MODID)
public final class ChargeableSpellHandler {
    private ChargeableSpellHandler() {}

    /** Charge caps in the Overworld; 0 (or a spell not listed, or another dimension) means no cap. */
    private static final Map<Spell, Long> OVERWORLD_CAPS = Map.of(
            Spell.SKY_SPLITTING_SWORD_AURA, 1000L,
            Spell.BUDDHA_FIRE_LOTUS, 1000L,
            Spell.GREAT_FIREBALL, 100L,
            Spell.SWORD_CONVERGENCE, 100L,
            Spell.HEAVEN_PIERCING_CONE, 100L);

    public static long chargedQiCapForDimension(ResourceKey<Level> dimension, Spell spell) {
        return Level.f_46428_.equals(dimension) ? OVERWORLD_CAPS.getOrDefault(spell, 0L) : 0L;
    }

    /** Qi one tick of charging moves into the charge. */
    public static long chargePerTick(Spell spell) {
        return Math.max(1L, spell.qiCost() / 20L);
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null || !data.isCharging()) return;
        if (!enforceChargingRealm(player, data)) return;
        Spell spell = Spell.byId(data.getChargingSpellId());
        if (spell == null) {
            data.clearCharging();
            CapabilityEvents.syncToClient(player);
            return;
        }
        // Glacier Burial's channel is its own: each tick the storm takes its rising Qi cost
        // through the handler, which also ends the channel when the caster is locked or spent.
        if (spell == Spell.GLACIER_BURIAL) {
            GlacierBurialHandler.tickPlayerChannel(player, data);
            return;
        }
        // These channels keep their own time and take their own Qi.
        if (spell == Spell.SEA_OF_OVERWHELMING_BLOOD) {
            Blood07FormationHandler.tickChannel(player, data);
            return;
        }
        if (spell == Spell.BEAST_CONTRACT) {
            BeastContract.tick(player, data);
            return;
        }
        if (spell == Spell.PALM_THUNDER) {
            PalmThunderHandler.tickChannel(player, data);
            return;
        }
        if (spell.isCorpseChannelSpell()) {
            CorpseChannelHandler.tickChannel(player, data, spell);
            return;
        }
        if (spell == Spell.SPELL_REFLECTION) {
            tickReflectionChannel(player, data);
            return;
        }
        if (spell == Spell.NATAL_SWORD_DHARMA && !NatalSwordArtHandler.validateDharmaChannel(player, data)) return;
        // Qi Transfer held toward a seated partner is the pair's meditation: it counts the tick
        // and takes its Qi itself.
        if (spell == Spell.QI_TRANSFER && CompanionMeditation.channel(player, data)) return;
        // A capped spell's charge (its strength is the charged Qi) goes off by itself once the
        // pool has run dry.
        if (OVERWORLD_CAPS.containsKey(spell) && data.getCurrentQi() <= 0L) {
            fireChargedSpell(player);
            return;
        }
        data.incrementChargingTicks();
        long step = Math.min(chargePerTick(spell), Math.max(0L, data.getCurrentQi()));
        long cap = chargedQiCapForDimension(player.m_9236_().m_46472_(), spell);
        if (cap > 0L) step = Math.min(step, Math.max(0L, cap - data.getChargedQi()));
        if (step > 0L) {
            data.setCurrentQi(data.getCurrentQi() - step);
            data.addChargedQi(step);
        }
        if (data.getChargingTicks() % 10 == 0) CapabilityEvents.syncToClient(player);
    }

    /**
     * Spell Reflection's curtain is a channel of its own: it stands while its field lives, stopped
     * time holds it, and every 20 ticks it takes 4 Qi; the payment that empties the pool (or a pool
     * too dry to pay) ends it, the held shot dissolving instead of flying. Spirit Lock ends it at
     * once, unpaid, the held shot dissolving too.
     */
    private static void tickReflectionChannel(ServerPlayer player, CultivationData data) {
        if (SpellReflectionHandler.activeField(player) == null) {
            data.clearCharging();
            CapabilityEvents.syncToClient(player);
            return;
        }
        if (SpiritLockHandler.isEntityLocked(player)) {
            SpellReflectionHandler.cancelPlayerChannel(player);
            data.clearCharging();
            CapabilityEvents.syncToClient(player);
            return;
        }
        if (TimeStasisHandler.isEntityStopped(player)) return;
        data.incrementChargingTicks();
        if (data.getChargingTicks() % 20 != 0) return;
        if (data.consumeQi(4L) && data.getCurrentQi() > 0L) {
            CapabilityEvents.syncToClient(player);
            return;
        }
        SpellReflectionHandler.cancelPlayerChannel(player);
        data.clearCharging();
        CapabilityEvents.syncToClient(player);
    }

    /** Releases the player's charge; true when a charged spell was cast. */
    public static boolean fireChargedSpell(ServerPlayer player) {
        return fireChargedSpell(player, -1);
    }

    public static boolean fireChargedSpell(ServerPlayer player, int targetEntityId) {
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null || !data.isCharging()) return false;
        if (!enforceChargingRealm(player, data)) return false;
        Spell spell = Spell.byId(data.getChargingSpellId());
        // Letting go ends these two channels through their own handlers, with no second cast:
        // the storm settles as released, and the curtain lets its held shot fly (or closes empty).
        if (spell == Spell.GLACIER_BURIAL) {
            GlacierBurialHandler.releasePlayerChannel(player, data);
            return true;
        }
        if (spell == Spell.SPELL_REFLECTION) {
            boolean released = SpellReflectionHandler.releasePlayerChannel(player);
            data.clearCharging();
            CapabilityEvents.syncToClient(player);
            return released;
        }
        // Letting go of a corpse channel stops it; what was paid stays paid.
        if (spell != null && spell.isCorpseChannelSpell()) {
            CorpseChannelHandler.releaseChannel(player, data, spell);
            return false;
        }
        long chargedQi = data.getChargedQi();
        int chargedTicks = data.getChargingTicks();
        data.clearCharging();
        Vec3 direction = null;
        Entity target = targetEntityId < 0 ? null : player.m_9236_().m_6815_(targetEntityId);
        if (target != null && target != player) {
            Vec3 toward = target.m_20191_().m_82399_().m_82546_(player.m_146892_());
            if (toward.m_82556_() > 1.0E-8D) direction = toward.m_82541_();
        } else target = null;
        boolean cast = spell != null && release(player, data, spell, chargedQi, chargedTicks, target, direction);
        CapabilityEvents.syncToClient(player);
        return cast;
    }

    /**
     * The charge has already paid for its spell (the cost when it began, then each tick's Qi), so
     * the release is not charged again. Void Escape, Buddha Fire Lotus and Sword Convergence go off
     * here (the plain cast has no effect for them), the sword aura and the Dharma sword by their
     * charged Qi; Qi Transfer's pair meditation took its Qi itself, so its release only ends the
     * charge, as letting go early drops the sea and the contract. The rest are cast through the active-spell
     * transaction with its price first put back into the pool (and taken out again when the cast
     * fails, so nothing is gained).
     */
    private static boolean release(ServerPlayer player, CultivationData data, Spell spell, long chargedQi,
                                   int chargedTicks, Entity target, Vec3 direction) {
        ServerLevel level = player.m_284548_();
        Vec3 eye = player.m_146892_();
        // Without a target the release aims at the crosshair point (the lotus within its lock range).
        Vec3 aim = target != null ? target.m_146892_() : spell == Spell.BUDDHA_FIRE_LOTUS
                ? lotusAim(player, eye) : raycastCrosshairTarget(player);
        Vec3 toward = aim.m_82546_(eye).m_82541_();
        switch (spell) {
            case QI_TRANSFER -> { return false; }
            // Let go before their channels complete, the sea and the contract are dropped.
            case SEA_OF_OVERWHELMING_BLOOD -> {
                Blood07FormationHandler.releaseEarly(player, data);
                return false;
            }
            case BEAST_CONTRACT -> {
                BeastContract.cancel(player, data, true);
                return false;
            }
            // The palm arms only when its channel is full; let go before, it is dropped.
            case PALM_THUNDER -> { return false; }
            case NATAL_SWORD_DHARMA -> {
                NatalSwordArtHandler.releaseDharma(player, chargedQi);
                return true;
            }
            case VOID_ESCAPE -> {
                // The escape opens only once its wind-up is full, as the NPC's channel completes.
                if (chargedTicks < PlayerChargeTimeline.fullChargeTicks(spell)) return false;
                VoidEscapeHandler.enter(player, data);
                return true;
            }
            case BUDDHA_FIRE_LOTUS -> {
                // The lotus carries the charged Qi (its damage and bloom radius) and the caster's
                // spirit roots as bit flags (1 metal, 2 wood, 4 water, 8 fire, 16 earth, 32 pure).
                SpiritRoot root = data.getSpiritRoot();
                int flags = 0;
                QiElement[] elements = {QiElement.METAL, QiElement.WOOD, QiElement.WATER, QiElement.FIRE, QiElement.EARTH};
                for (int i = 0; i < elements.length; i++) if (SpiritRootBonusHelper.hasRootElement(root, elements[i])) flags |= 1 << i;
                if (SpiritRootBonusHelper.hasPureRoot(root)) flags |= 32;
                BuddhaFireLotusEntity lotus = new BuddhaFireLotusEntity(level, player);
                lotus.configure(SpellScalingHelper.scaledDamageFloat(player, spell, spell.damage())
                                * SpellBalanceTable.buddhaFireLotusChargeMultiplier(chargedQi),
                        SpellBalanceTable.buddhaFireLotusRadius(chargedQi), (int) Math.min(Integer.MAX_VALUE, chargedQi),
                        flags, target instanceof LivingEntity living ? living : null);
                Vec3 spawn = eye.m_82549_(toward.m_82490_(1.2D)).m_82520_(0.0D, -0.12D, 0.0D);
                lotus.m_146884_(spawn);
                lotus.m_20256_(aim.m_82546_(spawn).m_82541_().m_82490_(0.68D));
                return level.m_7967_(lotus);
            }
            case SKY_SPLITTING_SWORD_AURA -> {
                // A charge that reached full strength releases the mega aura; the damage follows the
                // charged Qi, held to the dimension's cap (a raced charge past it is clamped back).
                long cap = chargedQiCapForDimension(level.m_46472_(), spell);
                Vec3 dir = direction == null ? player.m_20154_().m_82541_() : direction;
                SkySplittingSwordAuraEntity aura = new SkySplittingSwordAuraEntity(level, player, eye.m_82549_(dir.m_82490_(1.5D)),
                        dir, chargedQi >= PlayerChargeTimeline.fullStrengthBaseCharge(spell));
                aura.setDamage(SpellScalingHelper.scaledDamageFloat(player, spell,
                        SpellBalanceTable.skySplittingChargedBaseDamage(cap > 0L ? Math.min(chargedQi, cap) : chargedQi)));
                return level.m_7967_(aura);
            }
            case SWORD_CONVERGENCE -> {
                // The charged volley: eight swords fanned about the aim, converging on it.
                boolean admitted = false;
                for (int i = 0; i < 8; i++) {
                    Vec3 spread = toward.m_82524_((i - 3.5F) * 0.1F);
                    SwordProjectileEntity sword = new SwordProjectileEntity(level, player,
                            eye.m_82549_(spread.m_82490_(1.2D)).m_82520_(0.0D, 0.2D + (i % 3) * 0.25D, 0.0D), aim, true, false);
                    sword.setDirectHitDamage(SwordProjectileEntity.scaledConvergenceDamage(spell.damage(),
                            SpellScalingHelper.damageMultiplier(player, spell)));
                    admitted |= level.m_7967_(sword);
                }
                return admitted;
            }
            default -> { }
        }
        long qi = data.getCurrentQi();
        long price = TechniqueBonusHelper.quoteSpellQiCost(player, spell, spell.qiCost()).finalCost();
        data.setCurrentQi(qi + price);
        if (CastSpellPacket.tryExecuteActiveSpell(player, spell, direction)) return true;
        data.setCurrentQi(qi);
        return false;
    }

    /** The crosshair point over resident chunks only, as an immortal sword's owner aims (SwordProjectileEntity). */
    private static Vec3 raycastCrosshairTarget(ServerPlayer player) {
        return SwordProjectileEntity.computeImmortalAim(player);
    }

    /** The Buddha Fire Lotus aims at the first block within its 96-block lock range, else at the range's end. */
    private static Vec3 lotusAim(ServerPlayer player, Vec3 eye) {
        Vec3 look = player.m_20154_().m_82541_();
        return eye.m_82549_(look.m_82490_(blockDistance(player, eye, eye.m_82549_(look.m_82490_(96.0D)), 96.0D)));
    }

    /** Distance to the first block on the resident part of the ray; a miss counts the full range. */
    private static double blockDistance(ServerPlayer player, Vec3 eye, Vec3 end, double maxDist) {
        HitResult hit = ChunkResidency.residentClip(player.m_284548_(), eye, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player);
        return hit.m_6662_() == HitResult.Type.MISS ? maxDist : eye.m_82554_(hit.m_82450_());
    }

    /**
     * A charge holds only while the caster's current realm may still cast the spell: after a
     * demotion the charge is dropped at once (nothing more is taken from the pool) and false is
     * returned.
     */
    static boolean enforceChargingRealm(ServerPlayer player, CultivationData data) {
        if (data == null || !data.isCharging()) return false;
        Spell spell = Spell.byId(data.getChargingSpellId());
        if (spell != null && Spell.canCastAtRealm(spell, data.getRealm())) return true;
        data.clearCharging();
        CapabilityEvents.syncToClient(player);
        return false;
    }

    public static boolean enforceChargingRealmForGameTest(ServerPlayer player) {
        return enforceChargingRealm(player, CultivationCapability.get(player).orElse(null));
    }
}
