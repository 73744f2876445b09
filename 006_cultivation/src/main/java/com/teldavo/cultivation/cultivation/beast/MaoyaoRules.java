/*
 * Gives cat-bloodline (MAOYAO) bodies a ledger of extra lives, a chance to sidestep hits, and
 * client sync of that state. The ledger lives in persistent entity NBT. lives turns realm into a
 * count from 1 to 9, and mask removes the Spent bits from that count. trySave spends the highest
 * remaining bit to stop a lethal hit, and tickLedger restores the lowest spent bit after
 * REGROW_TICKS. The tick handler runs the ledger, grants the ghostfire spell to players, and sends
 * a QingqiuTailPacket whenever the stored Sent fingerprint no longer matches lives and mask.
 */
package com.teldavo.cultivation.cultivation.beast;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.npc.CultivatorLike;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.CapabilityEvents;
import com.teldavo.cultivation.event.LethalSaveDamageRules;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.QingqiuTailPacket;
import com.teldavo.cultivation.tianji.TianjiCultivationRank;
import com.teldavo.cultivation.util.ChunkResidency;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class MaoyaoRules {
    /**
     * Key of the compound in persistent data that holds Spent, Remaining, SavedAt and Sent.
     */
    public static final String KEY = "teldavo_cultivation:cat_nine_lives";
    /**
     * Ticks needed to restore one spent life; at 20 ticks per second this is five minutes.
     */
    public static final int REGROW_TICKS = 6000;

    private MaoyaoRules() {
    }

    /**
     * A player qualifies only with a bloodline race, the MAOYAO bloodline and no soul state.
     * Another body qualifies only as a CultivatorLike with that bloodline, and a
     * WanderingCultivatorEntity in NPC soul state is excluded.
     */
    public static boolean isCat(LivingEntity body) {
        return body instanceof Player player
                ? CultivationCapability.get(player).map(data -> data.getRace().hasBloodline()
                        && data.getBloodline() == BeastLineage.MAOYAO && !data.isSoulState()).orElse(false)
                : body instanceof CultivatorLike cultivator && cultivator.bloodline() == BeastLineage.MAOYAO
                && !(body instanceof WanderingCultivatorEntity wanderer && wanderer.isNpcSoulState());
    }

    /**
     * Outside Qi Refining the count is the major rank clamped to 1..9. In Qi Refining the layer
     * score is compared with the base score of each ladder realm of rank 2 to 9, and the highest
     * rank it reaches is used. A deep enough layer can therefore grant more than one life;
     * otherwise the result stays 1.
     */
    public static int lives(Realm realm, long qiLayer) {
        if (realm != Realm.QI_REFINING) {
            return Math.max(1, Math.min(9, realm.majorRank()));
        }
        double score = TianjiCultivationRank.score(realm, 0, qiLayer);
        int result = 1;
        for (Realm candidate : Realm.LADDER) {
            if (candidate.majorRank() >= 2 && candidate.majorRank() <= 9
                    && score >= TianjiCultivationRank.score(candidate, 0, 0L)) {
                result = Math.max(result, candidate.majorRank());
            }
        }
        return result;
    }

    /**
     * Players read realm and layer from their capability and get 1 if it is absent. Wandering
     * cultivators use their own layer, other CultivatorLike bodies use layer 1, and any other
     * entity gets one life.
     */
    public static int lives(LivingEntity body) {
        if (body instanceof Player player) {
            return CultivationCapability.get(player)
                    .map(data -> lives(data.getRealm(), data.getQiLayer())).orElse(1);
        }
        return body instanceof WanderingCultivatorEntity wanderer
                ? lives(wanderer.getRealm(), wanderer.qiLayer())
                : body instanceof CultivatorLike cultivator ? lives(cultivator.getRealm(), 1) : 1;
    }

    /**
     * Creates the compound on first access (tag type 10 is a compound), so callers never get a
     * missing tag; an entry of another type under KEY is overwritten.
     */
    private static CompoundTag state(LivingEntity body) {
        CompoundTag data = body.getPersistentData();
        if (!data.m_128425_(KEY, 10)) {
            data.m_128365_(KEY, new CompoundTag());
        }
        return data.m_128469_(KEY);
    }

    /** Bit set of lives still available; each spent life clears one bit. */
    public static int mask(LivingEntity body) {
        // Example: 3 lives gives 0b111, and Spent 0b100 leaves 0b011, two lives. Spent bits above
        // the current count drop out through the low mask.
        return ((1 << lives(body)) - 1) & ~state(body).m_128451_("Spent");
    }

    public static int regrowRemaining(LivingEntity body) {
        // A negative stored value reads as 0.
        return Math.max(0, state(body).m_128451_("Remaining"));
    }

    /** Counts down and restores the lowest spent life every REGROW_TICKS. */
    public static void tickLedger(LivingEntity body) {
        CompoundTag s = state(body);
        // Only the low nine bits count, matching the cap of nine lives.
        int spent = s.m_128451_("Spent") & 0x1ff;
        // With nothing spent the timer is cleared, so the next spend starts a fresh countdown.
        if (spent == 0) {
            s.m_128405_("Remaining", 0);
            return;
        }
        // The stored value is clamped to 1..REGROW_TICKS before the step down. A missing or zero
        // Remaining while lives are spent therefore reaches 0 on this tick.
        int remaining = Math.min(REGROW_TICKS, Math.max(1, s.m_128451_("Remaining"))) - 1;
        if (remaining == 0) {
            // Clears the lowest set bit: Spent 0b110 becomes 0b100. trySave spends from the top,
            // so lives come back from the bottom.
            spent &= spent - 1;
            s.m_128405_("Spent", spent);
            // The countdown restarts only while other lives are still spent.
            remaining = spent == 0 ? 0 : REGROW_TICKS;
        }
        s.m_128405_("Remaining", remaining);
    }

    public static boolean trySave(LivingEntity body, DamageSource damage) {
        // Acts only on the server, for cats, and for damage that LethalSaveDamageRules allows to
        // be prevented.
        if (!(body.m_9236_() instanceof ServerLevel level) || !isCat(body) || !LethalSaveDamageRules.canPrevent(damage)) {
            return false;
        }
        CompoundTag s = state(body);
        long now = level.m_46467_();
        // A second lethal hit in the same game tick after a save is absorbed without spending
        // another life, as long as health is still above 0.
        if (s.m_128441_("SavedAt") && s.m_128454_("SavedAt") == now && body.m_21223_() > 0.0f) {
            return true;
        }
        int mask = mask(body);
        // With every life spent, the hit goes through.
        if (mask == 0) {
            return false;
        }
        int bit = Integer.highestOneBit(mask);
        // Only the first spend from a full ledger starts the regrow timer; later spends leave the
        // running countdown alone.
        if ((s.m_128451_("Spent") & 0x1ff) == 0) {
            s.m_128405_("Remaining", REGROW_TICKS);
        }
        // Spends the highest available life; for example, mask 0b011 sets bit 0b010.
        s.m_128405_("Spent", (s.m_128451_("Spent") | bit) & 0x1ff);
        s.m_128356_("SavedAt", now);
        // Health becomes a quarter of max but at least 1, so max 20 gives 5.
        body.m_21153_(Math.max(1.0f, body.m_21233_() * 0.25f));
        // Grants 20 ticks of invulnerability after the save.
        body.f_19802_ = 20;
        body.m_20095_();
        level.m_8767_(ParticleTypes.f_123745_, body.m_20185_(), body.m_20186_() + 0.5,
                body.m_20189_(), 24, 0.4, 0.3, 0.4, 0.04);
        body.m_5496_(SoundEvents.f_12513_, 0.5f, 1.6f);
        if (body instanceof ServerPlayer player) {
            // The action-bar message shows the number of lives left after this spend.
            player.m_5661_(Component.m_237110_(
                    "message.teldavo_cultivation.maoyao.saved", Integer.bitCount(mask(body))), true);
        }
        // Sends the new mask at once instead of waiting for the once-per-second check.
        broadcast(body);
        return true;
    }

    /**
     * A dodge needs an entity behind the damage, damage that can be prevented, and a source
     * outside the DamageTypeTags tag tested here.
     */
    public static boolean canDodge(DamageSource source) {
        return source != null && source.m_7639_() != null && LethalSaveDamageRules.canPrevent(source)
                && !source.m_269533_(DamageTypeTags.f_268738_);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void dodge(LivingAttackEvent event) {
        LivingEntity body = event.getEntity();
        // Runs server side only, for live cats, with positive damage and a dodgeable source; the
        // last check gives a 35% chance.
        if (body.m_9236_().f_46443_ || !body.m_6084_() || !isCat(body)
                || event.getAmount() <= 0.0f || !canDodge(event.getSource())
                || body.m_217043_().m_188501_() >= 0.35f) {
            return;
        }
        // The attack stays cancelled even when no sidestep spot is found below.
        event.setCanceled(true);
        // A cat that is riding, carrying riders or time-stopped stays in place but still avoids
        // the hit.
        if (!body.m_20159_() && !body.m_20160_()
                && !TimeStasisHandler.isEntityStopped(body)) {
            // Angle in the XZ plane pointing from the attacker toward the cat.
            double angle = Math.atan2(body.m_20189_() - event.getSource().m_7639_().m_20189_(),
                    body.m_20185_() - event.getSource().m_7639_().m_20185_());
            for (int i = 0; i < 4; i++) {
                // Candidates are tried perpendicular to the attack line: 1.1 blocks to one side,
                // then the other, then 0.55 blocks to each side.
                double a = angle + (i % 2 == 0 ? 1 : -1) * Math.PI / 2.0;
                double distance = i < 2 ? 1.1 : 0.55;
                Vec3 step = new Vec3(Math.cos(a) * distance, 0.0, Math.sin(a) * distance);
                Vec3 pos = body.m_20182_().m_82549_(step);
                BlockPos block = BlockPos.m_274446_(pos);
                // Rejects a spot if its chunks are not loaded, it lies outside the world border,
                // the moved or swept box collides, or the block below has no collision shape to
                // stand on.
                if (!ChunkResidency.areaColumnsResident((ServerLevel) body.m_9236_(), pos,
                        body.m_20205_() + 1.0f)
                        || !body.m_9236_().m_6857_().m_61937_(block)
                        || !body.m_9236_().m_45756_(body, body.m_20191_().m_82383_(step))
                        || !body.m_9236_().m_45756_(body, body.m_20191_().m_82369_(step))
                        || body.m_9236_().m_8055_(block.m_7495_())
                        .m_60812_(body.m_9236_(), block.m_7495_()).m_83281_()) {
                    continue;
                }
                if (body instanceof ServerPlayer player) {
                    // Players are moved through their connection so their client takes the new
                    // position, keeping yaw and pitch.
                    player.f_8906_.m_9774_(pos.f_82479_, pos.f_82480_, pos.f_82481_, player.m_146908_(), player.m_146909_());
                } else {
                    body.m_6021_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
                }
                // The first valid candidate wins.
                break;
            }
        }
        ((ServerLevel) body.m_9236_()).m_8767_(ParticleTypes.f_123796_, body.m_20185_(),
                body.m_20186_() + 0.3, body.m_20189_(), 8, 0.25, 0.15, 0.25, 0.02);
    }

    private static QingqiuTailPacket snapshot(LivingEntity body) {
        // Packet payload: entity UUID, life count and current mask.
        return new QingqiuTailPacket(body.m_20148_(), lives(body), mask(body));
    }

    public static void broadcast(LivingEntity body) {
        ModNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF
                .with(() -> body), snapshot(body));
        // lives*1024+mask is unique because mask fits in 9 bits; for example, 3 lives with mask
        // 0b011 gives 3075. tick compares this value to decide on a resend.
        state(body).m_128405_("Sent", lives(body) * 1024 + mask(body));
    }

    @SubscribeEvent
    public static void tick(LivingEvent.LivingTickEvent event) {
        LivingEntity body = event.getEntity();
        if (body.m_9236_().f_46443_ || !body.m_6084_() || !isCat(body)) {
            return;
        }
        // Advances the ledger on every server tick for live cats.
        tickLedger(body);
        // Runs the following checks once per 20 ticks of entity age.
        if (body.f_19797_ % 20 == 0) {
            if (body instanceof ServerPlayer player) {
                CultivationCapability.get(player).ifPresent(data -> {
                    // A player at or above Qi Refining who lacks ghostfire learns it and is
                    // synced.
                    if (data.getRealm().powerIndex() >= Realm.QI_REFINING.powerIndex()
                            && !data.hasSpell(Spell.MAOYAO_GHOSTFIRE)) {
                        data.learnSpell(Spell.MAOYAO_GHOSTFIRE);
                        CapabilityEvents.syncToClient(player);
                    }
                });
            }
            // Resends during the first second of life, or when lives or mask changed, including
            // changes made by tickLedger.
            if (body.f_19797_ <= 20 || state(body).m_128451_("Sent") != lives(body) * 1024 + mask(body)) {
                broadcast(body);
            }
        }
    }

    @SubscribeEvent
    public static void track(PlayerEvent.StartTracking event) {
        // Only the newly tracking player receives the snapshot.
        if (event.getEntity() instanceof ServerPlayer player && event.getTarget() instanceof LivingEntity target
                && isCat(target)) {
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), snapshot(target));
        }
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        // Sends on login so the player and anyone tracking see the ledger.
        if (isCat(event.getEntity())) {
            broadcast(event.getEntity());
        }
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Sends after a dimension change so trackers in the new level receive the state.
        if (isCat(event.getEntity())) {
            broadcast(event.getEntity());
        }
    }

    @SubscribeEvent
    public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        // Respawn resends; the ledger itself was copied in clone.
        if (isCat(event.getEntity())) {
            broadcast(event.getEntity());
        }
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        // Copies the ledger to the new player whether or not it is a cat. Removing SavedAt keeps
        // the same-tick guard from matching, and removing Sent makes the next check resend.
        if (event.getOriginal().getPersistentData().m_128425_(KEY, 10)) {
            CompoundTag saved = event.getOriginal().getPersistentData().m_128469_(KEY).m_6426_();
            saved.m_128473_("SavedAt");
            saved.m_128473_("Sent");
            event.getEntity().getPersistentData().m_128365_(KEY, saved);
        }
    }
}
