/*
 * Stamps a spell-balance epoch on two fixed sets of server-side spell entities as they join a
 * level, and handles the ones saved under an older epoch. Projectiles in SHOTS that load from disk
 * with an epoch below CURRENT are cancelled and discarded at join. Controllers in CONTROLLERS are
 * only flagged with RETIRE at join, and retireLegacyController later clears the flag and releases
 * them through their own handlers. Any other joining entity from either set gets KEY written only
 * when it has none. The entity's persistent-data tag is the only state shared between join and
 * retireLegacyController.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.entity.AbstractBloodDomainEntity;
import com.teldavo.cultivation.entity.BindingRopeEntity;
import com.teldavo.cultivation.entity.BloodDemonBladeArtEntity;
import com.teldavo.cultivation.entity.BloodFlameRaimentEntity;
import com.teldavo.cultivation.entity.BloodShadowDashEntity;
import com.teldavo.cultivation.entity.BloodSpikeEntity;
import com.teldavo.cultivation.entity.BuddhaFireLotusEntity;
import com.teldavo.cultivation.entity.FengRenShuBladeEntity;
import com.teldavo.cultivation.entity.FireFeatherEntity;
import com.teldavo.cultivation.entity.FivePeaksSealEntity;
import com.teldavo.cultivation.entity.FlameDashEntity;
import com.teldavo.cultivation.entity.FrostMirrorArmorEntity;
import com.teldavo.cultivation.entity.FrostMirrorShardEntity;
import com.teldavo.cultivation.entity.GreatFireballEntity;
import com.teldavo.cultivation.entity.HeavenPiercingConeEntity;
import com.teldavo.cultivation.entity.IceSwordProjectileEntity;
import com.teldavo.cultivation.entity.JadeLanceEntity;
import com.teldavo.cultivation.entity.JiaoPearlEntity;
import com.teldavo.cultivation.entity.MengPoPowerEntity;
import com.teldavo.cultivation.entity.MeteorEntity;
import com.teldavo.cultivation.entity.MossSeedEntity;
import com.teldavo.cultivation.entity.MyriadBloodReversionEntity;
import com.teldavo.cultivation.entity.NineHeavensThunderPrisonEntity;
import com.teldavo.cultivation.entity.NineHeavensThunderStrikeEntity;
import com.teldavo.cultivation.entity.PalmThunderOrbEntity;
import com.teldavo.cultivation.entity.ParasiteSpiritSeedEntity;
import com.teldavo.cultivation.entity.QingqiuFoxfireEntity;
import com.teldavo.cultivation.entity.RuneThunderTrapEntity;
import com.teldavo.cultivation.entity.SeaOfOverwhelmingBloodEntity;
import com.teldavo.cultivation.entity.ShockwaveEntity;
import com.teldavo.cultivation.entity.SkySplittingSwordAuraEntity;
import com.teldavo.cultivation.entity.StoneBulletEntity;
import com.teldavo.cultivation.entity.SurgingWaveProjectileEntity;
import com.teldavo.cultivation.entity.SwordAuraEntity;
import com.teldavo.cultivation.entity.SwordProjectileEntity;
import com.teldavo.cultivation.entity.ThunderBlinkStrikeEntity;
import com.teldavo.cultivation.entity.TeldavoFireballEntity;
import com.teldavo.cultivation.entity.YuJianSwordEntity;
import com.teldavo.cultivation.entity.talisman.TalismanProjectileEntity;

import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class SpellBalanceEpochHandler {
    /**
     * Persistent-data key holding the integer epoch an entity was stamped with.
     */
    public static final String KEY = "TeldavoSpellBalanceEpoch";
    /**
     * Raising this makes every saved entity in either set whose stored epoch is lower count as
     * legacy on its next load, e.g. going to 2 retires everything stamped 1.
     */
    public static final int CURRENT = 1;

    /**
     * Matched with getClass() equality, so a subclass of a listed type is not covered and each new
     * projectile type must be added here by its exact class.
     */
    private static final Set<Class<?>> SHOTS = Set.of(
            BindingRopeEntity.class, BloodSpikeEntity.class, BuddhaFireLotusEntity.class,
            FengRenShuBladeEntity.class, FireFeatherEntity.class, FrostMirrorShardEntity.class,
            GreatFireballEntity.class, HeavenPiercingConeEntity.class, IceSwordProjectileEntity.class,
            JadeLanceEntity.class, JiaoPearlEntity.class, MengPoPowerEntity.class,
            MeteorEntity.class, MossSeedEntity.class, NineHeavensThunderStrikeEntity.class,
            PalmThunderOrbEntity.class, QingqiuFoxfireEntity.class, ShockwaveEntity.class,
            SkySplittingSwordAuraEntity.class, StoneBulletEntity.class, SurgingWaveProjectileEntity.class,
            SwordAuraEntity.class, SwordProjectileEntity.class, TeldavoFireballEntity.class,
            YuJianSwordEntity.class, TalismanProjectileEntity.class);

    /**
     * Flag set by join on legacy controllers and cleared by retireLegacyController, so it marks
     * controllers that are still waiting to be released.
     */
    private static final String RETIRE = "TeldavoSpellBalanceRetire";

    /**
     * These are flagged rather than cancelled at join so that retireLegacyController can release
     * them through their handlers instead of dropping them silently.
     */
    private static final Set<Class<?>> CONTROLLERS = Set.of(
            MyriadBloodReversionEntity.class, SeaOfOverwhelmingBloodEntity.class,
            BloodDemonBladeArtEntity.class, BloodFlameRaimentEntity.class,
            BloodShadowDashEntity.class, FlameDashEntity.class,
            FivePeaksSealEntity.class, FrostMirrorArmorEntity.class,
            NineHeavensThunderPrisonEntity.class, ParasiteSpiritSeedEntity.class,
            RuneThunderTrapEntity.class, ThunderBlinkStrikeEntity.class);

    private SpellBalanceEpochHandler() {}

    public static boolean isSnapshotController(Entity entity) {
        return entity != null && CONTROLLERS.contains(entity.getClass());
    }

    /**
     * Retires a server-side controller that {@link #join} flagged as loaded from disk before the
     * current balance epoch: clears the flag, stamps the current epoch and releases the controller
     * through its handler. Returns whether the entity is now removed.
     */
    public static boolean retireLegacyController(Entity entity) {
        // Does nothing and returns false on the client side, for non-controller classes, or when
        // join never set the flag.
        if (entity.m_9236_().m_5776_()
                || !isSnapshotController(entity)
                || !entity.getPersistentData().m_128471_(RETIRE)) return false;
        // Clearing the flag and stamping CURRENT before the release means a repeated call returns
        // early, and a copy saved afterwards is not treated as legacy on its next load.
        entity.getPersistentData().m_128473_(RETIRE);
        entity.getPersistentData().m_128405_(KEY, CURRENT);
        // Most branches call the handler's release and then m_146870_. The seal branch only calls
        // finish, and the blade-art branch only calls its own retire method.
        if (entity instanceof FivePeaksSealEntity seal) {
            FivePeaksSealHandler.finish(seal, FivePeaksSealEntity.ReleaseReason.OWNER_LOST);
        } else if (entity instanceof MyriadBloodReversionEntity myriad) {
            Blood03DomainHandler.finishMyriad(myriad, AbstractBloodDomainEntity.ReleaseReason.OWNER_LOST);
            myriad.m_146870_();
        } else if (entity instanceof SeaOfOverwhelmingBloodEntity sea) {
            Blood03DomainHandler.finishSea(sea, AbstractBloodDomainEntity.ReleaseReason.OWNER_LOST);
            sea.m_146870_();
        } else if (entity instanceof NineHeavensThunderPrisonEntity prison) {
            NineHeavensThunderPrisonHandler.finish(prison, NineHeavensThunderPrisonEntity.ReleaseReason.OWNER_LOST);
            prison.m_146870_();
        } else if (entity instanceof BloodFlameRaimentEntity raiment) {
            BloodFlameRaimentHandler.finish(raiment, BloodFlameRaimentEntity.ReleaseReason.BALANCE_UPDATE);
            raiment.m_146870_();
        } else if (entity instanceof FrostMirrorArmorEntity armor) {
            FrostMirrorArmorHandler.finish(armor, FrostMirrorArmorEntity.ReleaseReason.OWNER_LOST, null);
            armor.m_146870_();
        } else if (entity instanceof ParasiteSpiritSeedEntity seed) {
            ParasiteSpiritSeedHandler.finishWithoutBloom(seed, ParasiteSpiritSeedEntity.ReleaseReason.OWNER_LOST);
            seed.m_146870_();
        } else if (entity instanceof RuneThunderTrapEntity trap) {
            RuneThunderTrapHandler.finish(trap, RuneThunderTrapEntity.ReleaseReason.OWNER_LOST);
            trap.m_146870_();
        } else if (entity instanceof BloodShadowDashEntity dash) {
            dash.expire(BloodShadowDashEntity.ExpirationReason.MANUAL);
            dash.m_146870_();
        } else if (entity instanceof FlameDashEntity dash) {
            dash.expire(FlameDashEntity.ExpirationReason.MANUAL);
            dash.m_146870_();
        } else if (entity instanceof ThunderBlinkStrikeEntity strike) {
            strike.expire(ThunderBlinkStrikeEntity.ExpirationReason.MANUAL);
            strike.m_146870_();
        } else if (entity instanceof BloodDemonBladeArtEntity sword) {
            sword.retireForBalanceUpdate();
        }
        // The result is read from the entity after the branch instead of being assumed, so it
        // reports the removal state each release path actually left.
        return entity.m_213877_();
    }

    public static boolean isSnapshotShot(Entity entity) {
        return entity != null && SHOTS.contains(entity.getClass());
    }

    /**
     * HIGHEST priority places this before default-priority listeners, so legacy shots are
     * cancelled before those listeners handle the join.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void join(EntityJoinLevelEvent event) {
        // Epochs are tracked on the server only; client-side joins are ignored.
        if (event.getLevel().m_5776_()) return;
        Entity entity = event.getEntity();
        if (!isSnapshotShot(entity) && !isSnapshotController(entity)) return;
        CompoundTag tags = entity.getPersistentData();
        // Controller path: for example, a controller saved with KEY 0 and loaded from disk is
        // flagged for retirement, while a freshly spawned one gets KEY 1.
        if (isSnapshotController(entity)) {
            // A fresh spawn never takes this branch, even if its tag holds an old epoch, because
            // loadedFromDisk() is false.
            if (event.loadedFromDisk() && tags.m_128451_(KEY) < CURRENT) {
                tags.m_128379_(RETIRE, true);
            } else if (!tags.m_128441_(KEY)) {
                tags.m_128405_(KEY, CURRENT);
            }
            // Return here so a controller never reaches the shot path below and is never cancelled
            // at join.
            return;
        }
        // Shot path: a saved projectile from an older epoch is both cancelled and discarded, so it
        // neither joins the level nor stays alive.
        if (event.loadedFromDisk() && tags.m_128451_(KEY) < CURRENT) {
            event.setCanceled(true);
            entity.m_146870_();
        } else if (!tags.m_128441_(KEY)) {
            tags.m_128405_(KEY, CURRENT);
        }
    }
}
