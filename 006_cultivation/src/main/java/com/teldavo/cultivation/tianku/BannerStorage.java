/*
 * Keeps the server side of a soul banner: souls built from living entities are stored in a ledger
 * account keyed by the banner, either in up to nine permanent slots or in a temporary pool capped
 * at TEMP_MAX, and temporary souls dissolve into the account's power once their time runs out.
 * capture builds a soul from an entity, collect credits it and files it, and move rearranges
 * slots. A storage screen runs through per-player sessions: open sends the first snapshot, action
 * applies client requests guarded by a nonce, a throttle and the account revision, and the server
 * tick resends snapshots when the account changes. Every edit goes through changed, because the
 * revision bump is what lets open screens notice it.
 */
package com.teldavo.cultivation.tianku;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.beast.MowuArts;
import com.teldavo.cultivation.entity.npc.CultivatorLike;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.network.BannerStorageActionPacket;
import com.teldavo.cultivation.network.BannerStoragePacket;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.registry.ModEntities;

import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class BannerStorage {

    /**
     * Lifetime of a temporary soul in ticks; collect and move set until to the current time plus
     * DAY.
     */
    public static final int DAY = 24_000;
    /**
     * Cap on souls with slot -1; collect and move refuse to add a temporary soul once this many
     * exist.
     */
    public static final int TEMP_MAX = 100;

    /**
     * Usable permanent slots for a given power: one slot, plus one for each power of ten reached,
     * capped at nine. Power 0 to 9 gives 1; 1234 passes 10, 100 and 1000 but not 10000, so it
     * gives 4; 10^8 or more gives 9.
     */
    public static int capacity(long power) {
        int count = 1;
        long limit = 10;
        while (count < 9 && power >= limit) {
            count++;
            limit *= 10;
        }
        return count;
    }

    /**
     * Adds portion to current but saturates at Long.MAX_VALUE instead of wrapping, e.g. current
     * Long.MAX_VALUE - 3 with portion 5 returns Long.MAX_VALUE. The guard assumes portion is not
     * negative.
     */
    public static long gain(long current, long portion) {
        return current > Long.MAX_VALUE - portion ? Long.MAX_VALUE : current + portion;
    }

    /**
     * Same time source that tick reads through the server, so expiries and session throttles in
     * every level compare against one clock.
     */
    public static long now(ServerLevel level) {
        return level.m_7654_().m_129783_().m_46467_();
    }

    /**
     * Counts only slot -1 souls; slot -2 souls are not counted here even though send lists them
     * among the temporary rows.
     */
    public static int temporary(BannerLedger.Account account) {
        return (int) account.souls.values().stream().filter(soul -> soul.slot == -1).count();
    }

    /**
     * Every edit must pass here: tick compares the revision with each session's last sent one to
     * resend, and action compares it with the client's revision to drop stale edits.
     */
    public static void changed(BannerLedger data, BannerLedger.Account account) {
        account.revision++;
        data.m_77762_();
    }

    /**
     * Dissolves temporary souls whose until has passed, adding each soul's value to power and
     * removing it. An until of 0 or below never expires, so permanent souls, which hold 0, are
     * untouched. The revision is bumped once, and only when something was removed, so idle calls
     * trigger no resends.
     */
    public static void expire(BannerLedger data, BannerLedger.Account account, long time) {
        var changed = false;
        var iterator = account.souls.values().iterator();
        while (iterator.hasNext()) {
            var soul = iterator.next();
            if (soul.slot == -1 && soul.until > 0 && soul.until <= time) {
                account.power = gain(account.power, soul.value);
                iterator.remove();
                changed = true;
            }
        }
        if (changed) {
            changed(data, account);
        }
    }

    /**
     * Builds a detached soul from victim: its saved entity data plus extra keys, its registry type
     * and name, a realm snapshot, raw stats and derived banner stats; collect is what stores it.
     * For 20 health and 3 attack: health 12 + sqrt(20)*3 ≈ 25.4, attack 2 + sqrt(3) ≈ 3.73, value
     * max(1, floor(sqrt(20))) = 4. Attack below 1 counts as 1, so a soul's attack is at least 3.
     */
    public static BannerLedger.Soul capture(LivingEntity victim) {
        var soul = new BannerLedger.Soul();
        soul.type = ForgeRegistries.ENTITY_TYPES.getKey(victim.m_6095_()).toString();
        soul.name = victim.m_7755_().getString();
        victim.m_20240_(soul.entity);
        soul.entity.m_128365_("BannerAttributes212", BannerProjections.attributes(victim));
        soul.entity.m_128379_("BannerBeast209", victim instanceof Animal
                || victim instanceof CultivatorLike like && like.isBeastCultivator());
        // Written after the entity data, so the stored id is the registry key string computed
        // above.
        soul.entity.m_128359_("id", soul.type);
        // Each synced entry is serialised into its own buffer so one oversize entry can be dropped
        // without breaking the rest. Entries over 4096 bytes, or ones that would bring the total
        // to 8190 or more, are skipped, which leaves room for the end marker. Both buffers are
        // reference-counted Netty buffers, so they are released in finally blocks.
        var values = new FriendlyByteBuf(Unpooled.buffer());
        try {
            var entries = victim.m_20088_().m_252804_();
            if (entries != null) {
                for (var entry : entries) {
                    var single = new FriendlyByteBuf(Unpooled.buffer());
                    try {
                        entry.m_252897_(single);
                        if (single.readableBytes() <= 4096
                                && values.readableBytes() + single.readableBytes() < 8190) {
                            values.writeBytes(single);
                        }
                    } finally {
                        single.release();
                    }
                }
            }
            // end marker of the synced data list
            values.writeByte(0xff);
            var copy = new byte[values.readableBytes()];
            values.readBytes(copy);
            soul.entity.m_128382_("BannerSynced209", copy);
        } finally {
            values.release();
        }
        // A player soul also gets its game profile and, when the cultivation capability is
        // present, a body serialised from a freshly created wandering cultivator configured from
        // that player; the created entity is only serialised here.
        if (victim instanceof Player player) {
            soul.profile = NbtUtils.m_129230_(new CompoundTag(), player.m_36316_());
            var optionalCapability = CultivationCapability.get(player);
            CultivationData capability = optionalCapability.orElse(null);
            if (capability != null) {
                var created = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(player.m_9236_());
                if (created != null) {
                    created.configureBannerPlayer(player, capability, soul.profile);
                    var body = new CompoundTag();
                    created.m_20240_(body);
                    soul.entity.m_128365_("BannerPlayerBody212", body);
                }
                // Qi layers are clamped to int range before narrowing.
                soul.layers = (int) Math.min(Integer.MAX_VALUE, capability.getQiLayer());
            }
        } else if (victim instanceof WanderingCultivatorEntity wanderer) {
            soul.layers = (int) Math.min(Integer.MAX_VALUE, wanderer.qiLayer());
        }
        var realm = MowuArts.snapshot(victim);
        soul.realm = realm.realm().name();
        soul.sub = realm.sub().name();
        soul.loose = realm.loose();
        soul.originalHealth = victim.m_21233_();
        var attack = victim.m_21051_(Attributes.f_22281_);
        soul.originalAttack = (float) (attack == null ? 0 : attack.m_22135_());
        soul.armor = victim.m_21230_();
        soul.health = (float) (12.0 + Math.sqrt(Math.max(0F, soul.originalHealth)) * 3.0);
        soul.attack = (float) (2.0 + Math.sqrt(Math.max(1F, soul.originalAttack)));
        soul.value = Math.max(1, (long) Math.sqrt(Math.max(0F, soul.originalHealth)));
        return soul;
    }

    /**
     * Files a new soul as temporary in the banner's account, first expiring older temporary souls
     * so the pool count is current. Power is credited with the soul's value right away; if the
     * pool already holds TEMP_MAX souls, the soul is not kept and its value is credited a second
     * time instead. Does nothing when the ledger gives no account.
     */
    public static void collect(ServerLevel level, ItemStack banner, BannerLedger.Soul soul) {
        var data = BannerLedger.get(level);
        var account = data.account(banner, true);
        if (account == null) {
            return;
        }
        expire(data, account, now(level));
        account.power = gain(account.power, soul.value);
        soul.slot = -1;
        soul.until = now(level) + DAY;
        if (temporary(account) < TEMP_MAX) {
            account.souls.put(soul.id, soul);
        } else {
            account.power = gain(account.power, soul.value);
        }
        changed(data, account);
        // Refreshes the banner item's own preview after the account changed.
        BannerSouls.preview(banner, account);
    }

    /**
     * Moves a soul to target slot, -1 for the temporary pool or 0 to 8 for permanent, and returns
     * whether anything changed. Targets at or above capacity(power) are refused, so power 50
     * allows only slots 0 and 1. Moving onto an occupied permanent slot swaps: the occupant takes
     * the mover's old slot, except that a mover from slot -2 sends the occupant to the pool, which
     * must then have room.
     */
    public static boolean move(BannerLedger data, BannerLedger.Account account, UUID id, int target, long now) {
        var soul = account.souls.get(id);
        if (soul == null || target < -1 || target >= 9 || target >= capacity(account.power)) {
            return false;
        }
        if (target == soul.slot) {
            return false;
        }
        if (target == -1) {
            if (temporary(account) >= TEMP_MAX) {
                return false;
            }
            soul.slot = -1;
            soul.until = now + DAY;
        } else {
            var occupant = account.souls.values().stream()
                    .filter(value -> value.slot == target)
                    .findFirst()
                    .orElse(null);
            if (occupant != null) {
                if (soul.slot == -2 && temporary(account) >= TEMP_MAX) {
                    return false;
                }
                occupant.slot = soul.slot == -2 ? -1 : soul.slot;
                // An occupant landing in the pool inherits the mover's remaining time if the mover
                // came from the pool, and otherwise gets a fresh DAY; a permanent occupant gets 0.
                // Example: a pool soul with until T taking slot 2 from X leaves X temporary with
                // until T.
                occupant.until = occupant.slot == -1
                        ? (soul.slot == -1 ? soul.until : now + DAY)
                        : 0;
            }
            // Permanent souls carry until 0 so that expire skips them.
            soul.slot = target;
            soul.until = 0;
        }
        changed(data, account);
        return true;
    }

    /**
     * Per-player state of one open storage screen, kept between action and tick.
     */
    private static final class Session {
        /**
         * Random id sent to the client and required back on every action, so packets from an older
         * screen are ignored.
         */
        private final UUID nonce = UUID.randomUUID();
        private final UUID banner;
        private final InteractionHand hand;
        /**
         * Time of the last accepted action, for the two-tick throttle in action.
         */
        private long last;
        /**
         * Revision and power last sent to this player; tick resends when either differs. They
         * start at -1.
         */
        private long seen = -1;
        private long power = -1;
        /**
         * Scroll position in rows of three temporary souls; send clamps it to the real row count.
         */
        private int offset;
        /**
         * Filter mode 0 to 4 as read by matches; action clamps it into that range.
         */
        private int filter;
        /**
         * Search text, stored stripped and lowercased so matches can test it directly.
         */
        private String query = "";

        private Session(UUID banner, InteractionHand hand) {
            this.banner = banner;
            this.hand = hand;
        }
    }

    /**
     * Keyed weakly by player object, so a discarded player does not keep its session alive; tick
     * also drops sessions that fail its checks.
     */
    private static final Map<ServerPlayer, Session> SESSIONS = new WeakHashMap<>();

    /**
     * Starts a storage session for the banner in the given hand, replacing any earlier session of
     * that player, and sends a full snapshot flagged as opening. Returns without opening when
     * account returns null.
     */
    public static void open(ServerPlayer player, InteractionHand hand) {
        var banner = player.m_21120_(hand);
        var data = BannerLedger.get(player.m_284548_());
        var account = data.account(banner, true);
        if (account == null) {
            return;
        }
        var session = new Session(BannerLedger.key(banner), hand);
        SESSIONS.put(player, session);
        send(player, session, account, true);
    }

    /**
     * Handles a client storage request. The nonce and valid checks come first, so even a close
     * (action 4) only works for the current screen. Other actions are throttled to one per two
     * ticks; the view settings are then clamped and stored, and an edit runs only when the
     * client's revision matches the account's: 1 moves to packet.slot, 2 moves to the pool, 3
     * deletes the soul. A snapshot is always sent back, so a rejected edit still refreshes the
     * client.
     */
    public static void action(ServerPlayer player, BannerStorageActionPacket packet) {
        var session = SESSIONS.get(player);
        if (session == null || !session.nonce.equals(packet.nonce()) || !valid(player, session)) {
            return;
        }
        if (packet.action() == 4) {
            SESSIONS.remove(player);
            return;
        }
        var now = now(player.m_284548_());
        if (now < session.last + 2) {
            return;
        }
        session.last = now;
        var data = BannerLedger.get(player.m_284548_());
        var account = data.account(session.banner);
        if (account == null) {
            return;
        }
        expire(data, account, now);
        // Query, filter and offset are stored even when the edit is refused; send clamps offset
        // again against the filtered count.
        session.query = packet.query().strip().toLowerCase(Locale.ROOT);
        session.filter = Math.max(0, Math.min(4, packet.filter()));
        session.offset = Math.max(0, Math.min(2_000, packet.offset()));
        if (packet.revision() == account.revision && packet.soul() != null) {
            if (packet.action() == 1) {
                move(data, account, packet.soul(), packet.slot(), now);
            } else if (packet.action() == 2) {
                move(data, account, packet.soul(), -1, now);
            } else if (packet.action() == 3 && account.souls.remove(packet.soul()) != null) {
                changed(data, account);
            }
        }
        BannerSouls.preview(player.m_21120_(session.hand), account);
        send(player, session, account, false);
    }

    /**
     * A session stays usable only while the player is alive, f_36096_ and f_36095_ are the same
     * object, and the stored hand still holds a banner whose ledger key equals the session's;
     * swapping banners ends it.
     */
    private static boolean valid(ServerPlayer player, Session session) {
        return player.m_6084_()
                && player.f_36096_ == player.f_36095_
                && player.m_21120_(session.hand).m_150930_(TiankuContent.BANNER.get())
                && session.banner.equals(BannerLedger.key(player.m_21120_(session.hand)));
    }

    /**
     * Query is a case-insensitive substring test over name, type and realm joined by spaces.
     * Filter 1 keeps players, 2 non-MORTAL realms, 3 MORTAL, 4 slot -2 souls, and any other value
     * keeps all.
     */
    private static boolean matches(BannerLedger.Soul soul, Session session) {
        if (!session.query.isEmpty()) {
            var text = (soul.name + " " + soul.type + " " + soul.realm)
                    .toLowerCase(Locale.ROOT);
            if (!text.contains(session.query)) {
                return false;
            }
        }
        return switch (session.filter) {
            case 1 -> soul.type.equals("minecraft:player");
            case 2 -> !soul.realm.equals("MORTAL");
            case 3 -> soul.realm.equals("MORTAL");
            case 4 -> soul.slot == -2;
            default -> true;
        };
    }

    /**
     * Builds and sends the screen snapshot after expiring due souls. All permanent souls are sent
     * with a Match flag instead of being filtered out, while pool and slot -2 souls are filtered
     * and paged. Records the sent revision and power so tick can detect changes.
     */
    private static void send(ServerPlayer player, Session session, BannerLedger.Account account, boolean opened) {
        var data = BannerLedger.get(player.m_284548_());
        expire(data, account, now(player.m_284548_()));
        var tag = new CompoundTag();
        tag.m_128362_("Nonce", session.nonce);
        tag.m_128362_("Banner", session.banner);
        tag.m_128356_("Revision", account.revision);
        tag.m_128356_("Power", account.power);
        tag.m_128356_("Now", now(player.m_284548_()));
        tag.m_128359_("Query", session.query);
        tag.m_128405_("Filter", session.filter);
        var permanent = new ListTag();
        for (var soul : account.souls.values()) {
            if (soul.slot >= 0) {
                var preview = preview(soul);
                preview.m_128379_("Match", matches(soul, session));
                permanent.add(preview);
            }
        }
        tag.m_128365_("Permanent", permanent);
        var temporary = account.souls.values().stream()
                .filter(value -> value.slot < 0 && matches(value, session))
                .toList();
        // Highest offset that still fills the nine-soul window of three rows: ceil(n/3) - 3. With
        // 10 filtered souls this is 4 - 3 = 1, so offset 1 shows indices 3 to 9; nine or fewer
        // souls give 0.
        var maximum = Math.max(0, (temporary.size() + 2) / 3 - 3);
        session.offset = Math.min(session.offset, maximum);
        tag.m_128405_("Offset", session.offset);
        tag.m_128405_("Maximum", maximum);
        tag.m_128405_("Filtered", temporary.size());
        tag.m_128405_("Temporary", temporary(account));
        tag.m_128405_("Legacy", (int) account.souls.values().stream().filter(value -> value.slot == -2).count());
        var rows = new ListTag();
        for (var index = session.offset * 3; index < Math.min(temporary.size(), session.offset * 3 + 9); index++) {
            rows.add(preview(temporary.get(index)));
        }
        tag.m_128365_("TemporaryRows", rows);
        session.seen = account.revision;
        session.power = account.power;
        ModNetwork.TAOTIE_CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new BannerStoragePacket(opened, tag));
    }

    /**
     * Compact client view of a soul: identity, stats, expiry, whether a lease is held, and a
     * Visual compound built from fixed key lists. Every copied value is size-limited, so large
     * stored data stays out of the packet.
     */
    public static CompoundTag preview(BannerLedger.Soul soul) {
        var tag = new CompoundTag();
        tag.m_128362_("Id", soul.id);
        tag.m_128405_("Slot", soul.slot);
        tag.m_128379_("Beast", soul.entity.m_128471_("BannerBeast209"));
        tag.m_128359_("Type", soul.type);
        tag.m_128359_("Name", soul.name.length() > 128 ? soul.name.substring(0, 128) : soul.name);
        tag.m_128359_("Realm", soul.realm);
        tag.m_128359_("Sub", soul.sub);
        tag.m_128405_("Loose", soul.loose);
        tag.m_128350_("Health", soul.originalHealth);
        tag.m_128350_("Attack", soul.originalAttack);
        tag.m_128350_("Armor", soul.armor);
        tag.m_128356_("Until", soul.until);
        tag.m_128356_("Value", soul.value);
        tag.m_128379_("Active", soul.lease != null);
        if (!soul.profile.m_128456_()) {
            tag.m_128365_("Profile", soul.profile.m_6426_());
        }
        var visual = new CompoundTag();
        for (var key : List.of("Age", "Variant", "Color", "CollarColor", "Size", "CatType", "RabbitType",
                "VillagerData", "Profession", "Type", "PuffState", "Sheared", "Sitting", "IsBaby",
                "MowuStage171", "Bloodline", "Realm", "SubStage", "realmOrd", "subStageOrd",
                "race", "bloodline", "humanForm", "identity", "looseImmortalTribulations", "TiankuConfigured130",
                "TiankuOutfit132", "TaotieRealm", "TaotieStage", "Tribulations", "AncientSchema",
                "skinVariant", "gender")) {
            if (soul.entity.m_128441_(key)) {
                var value = soul.entity.m_128423_(key);
                // Values whose m_263179_ result is 2048 or more are left out.
                if (value.m_263179_() < 2048) {
                    visual.m_128365_(key, value.m_6426_());
                }
            }
        }
        for (var key : List.of("Mowu171", "Jiangshi173")) {
            // Type 10 is the NBT compound id; only the keys listed in appearance are copied from
            // these.
            if (soul.entity.m_128425_(key, 10)) {
                visual.m_128365_(key, appearance(soul.entity.m_128469_(key)));
            }
        }
        // Equipment is reduced to id, count and up to three small cosmetic tag fields, with at
        // most four entries per list.
        for (var key : List.of("ArmorItems", "HandItems")) {
            var items = new ListTag();
            for (var element : soul.entity.m_128437_(key, 10)) {
                var source = (CompoundTag) element;
                var copy = new CompoundTag();
                copy.m_128359_("id", source.m_128461_("id"));
                copy.m_128344_("Count", source.m_128445_("Count"));
                var cosmetic = new CompoundTag();
                var itemTag = source.m_128469_("tag");
                for (var field : List.of("CustomModelData", "Damage", "display")) {
                    if (itemTag.m_128441_(field) && itemTag.m_128423_(field).m_263179_() < 512) {
                        cosmetic.m_128365_(field, itemTag.m_128423_(field).m_6426_());
                    }
                }
                if (!cosmetic.m_128456_()) {
                    copy.m_128365_("tag", cosmetic);
                }
                items.add(copy);
                if (items.size() >= 4) {
                    break;
                }
            }
            if (!items.isEmpty()) {
                visual.m_128365_(key, items);
            }
        }
        // capture already keeps this array under 8190 bytes, and this check still keeps anything
        // larger out of the packet.
        if (soul.entity.m_128463_("BannerSynced209").length <= 8192) {
            tag.m_128382_("Synced", soul.entity.m_128463_("BannerSynced209"));
        }
        tag.m_128365_("Visual", visual);
        return tag;
    }

    /**
     * Copies only the listed realm and form keys from a nested compound, skipping absent ones.
     */
    private static CompoundTag appearance(CompoundTag source) {
        var copy = new CompoundTag();
        for (var key : List.of("realm", "subStage", "race", "bloodline",
                "humanForm", "looseImmortalTribulations", "qiRefiningLayer")) {
            if (source.m_128441_(key)) {
                copy.m_128365_(key, source.m_128423_(key).m_6426_());
            }
        }
        return copy;
    }

    /**
     * Runs at the end of each server tick on the same clock as now. Every 20 ticks the ledger's
     * maintain runs. Every 10 ticks each storage session is checked: it is dropped when m_9232_ is
     * true or valid fails, and refreshed when its account's revision or power changed since the
     * last send, or regardless on every 100th tick.
     */
    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        var server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return;
        }
        var time = server.m_129783_().m_46467_();
        if (time % 20 == 0) {
            BannerLedger.get(server.m_129783_()).maintain(time);
        }
        if (time % 10 != 0) {
            return;
        }
        var iterator = SESSIONS.entrySet().iterator();
        while (iterator.hasNext()) {
            var next = iterator.next();
            var player = next.getKey();
            var session = next.getValue();
            if (player.m_9232_() || !valid(player, session)) {
                iterator.remove();
                continue;
            }
            var account = BannerLedger.get(player.m_284548_()).account(session.banner);
            if (account != null && (account.revision != session.seen || account.power != session.power || time % 100 == 0)) {
                send(player, session, account, false);
            }
        }
    }
}
