/*
 * Keeps per-banner soul accounts in world saved data, keyed by a UUID written into the banner
 * item's tag, along with death cooldowns, a member set and boss timers. Account and Soul each read
 * and write their own compound tags, and the ledger wraps them in a versioned root tag. Account
 * ids sit in a maintenance deque that maintain walks in small round-robin batches, calling
 * BannerStorage.expire on each. A root tag with an unrecognised schema is kept as loaded and
 * switches the ledger off: lookups return null and saving writes the kept tag back.
 */
package com.teldavo.cultivation.tianku;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;

public final class BannerLedger extends SavedData {
    /**
     * One stored soul. Keys with a "209" suffix fall back to defaults when absent, so tags without
     * them still load.
     */
    public static final class Soul {
        public UUID id = UUID.randomUUID();
        public UUID lease;
        public UUID leaseOwner;
        public String type = "minecraft:zombie";
        public String name = "";
        public float health;
        public float attack;
        public long expires;

        public CompoundTag profile = new CompoundTag();
        /**
         * A fresh soul starts at -1, but load clamps a stored slot to -2..8 and uses -2 when the
         * key is absent.
         */
        public int slot = -1;
        public long until;
        public long value = 1;
        public String realm = "MORTAL";
        public String sub = "EARLY";
        public int loose;
        public int layers;
        public float originalHealth;
        public float originalAttack;
        public float armor;
        public CompoundTag entity = new CompoundTag();

        public CompoundTag save() {
            var t = new CompoundTag();
            t.m_128362_("Id", id);
            // Lease and lease owner are written only when set, and load reads a missing key as
            // null.
            if (lease != null) t.m_128362_("Lease", lease);
            if (leaseOwner != null) t.m_128362_("LeaseOwner", leaseOwner);
            t.m_128356_("Expires", expires);
            t.m_128359_("Type", type);
            t.m_128359_("Name", name);
            t.m_128350_("Health", health);
            t.m_128350_("Attack", attack);
            // An empty profile is skipped, and load then gets an empty compound for the missing
            // key.
            if (!profile.m_128456_()) t.m_128365_("Profile", profile.m_6426_());
            t.m_128405_("Slot209", slot);
            t.m_128356_("Until209", until);
            t.m_128356_("Value209", value);
            t.m_128359_("Realm209", realm);
            t.m_128359_("Sub209", sub);
            t.m_128405_("Loose209", loose);
            t.m_128405_("Layers209", layers);
            t.m_128350_("OriginalHealth209", originalHealth);
            t.m_128350_("OriginalAttack209", originalAttack);
            t.m_128350_("Armor209", armor);
            t.m_128365_("Entity209", entity.m_6426_());
            return t;
        }

        public static Soul load(CompoundTag tag) {
            var soul = new Soul();
            soul.id = tag.m_128342_("Id");
            soul.lease = tag.m_128403_("Lease") ? tag.m_128342_("Lease") : null;
            soul.leaseOwner = tag.m_128403_("LeaseOwner") ? tag.m_128342_("LeaseOwner") : null;
            soul.expires = tag.m_128454_("Expires");
            soul.type = tag.m_128461_("Type");
            soul.name = tag.m_128461_("Name");
            soul.health = tag.m_128457_("Health");
            soul.attack = tag.m_128457_("Attack");
            soul.profile = tag.m_128469_("Profile").m_6426_();
            // Example: a stored 12 becomes 8, -5 becomes -2, and a missing key gives -2.
            soul.slot = tag.m_128441_("Slot209") ? Math.max(-2, Math.min(8, tag.m_128451_("Slot209"))) : -2;
            soul.until = tag.m_128454_("Until209");
            // Value never drops below 1, so a stored 0 or negative reads as 1.
            soul.value = Math.max(1, tag.m_128454_("Value209"));
            soul.realm = tag.m_128441_("Realm209") ? tag.m_128461_("Realm209") : "MORTAL";
            soul.sub = tag.m_128441_("Sub209") ? tag.m_128461_("Sub209") : "EARLY";
            soul.loose = tag.m_128451_("Loose209");
            soul.layers = tag.m_128451_("Layers209");
            // Without saved originals, the current health and attack are taken as the originals.
            soul.originalHealth = tag.m_128441_("OriginalHealth209") ? tag.m_128457_("OriginalHealth209") : soul.health;
            soul.originalAttack = tag.m_128441_("OriginalAttack209") ? tag.m_128457_("OriginalAttack209") : soul.attack;
            soul.armor = tag.m_128457_("Armor209");
            soul.entity = tag.m_128469_("Entity209").m_6426_();
            return soul;
        }
    }

    public static final class Account {
        public long power;
        public long deathReady;
        public long revision;
        public int guardQuota;
        public int guardUsed;
        public final LinkedHashMap<UUID, Soul> souls = new LinkedHashMap<>();

        CompoundTag save() {
            var t = new CompoundTag();
            t.m_128356_("Power", power);
            t.m_128356_("DeathReady", deathReady);
            t.m_128405_("GuardQuota211", guardQuota);
            t.m_128405_("GuardUsed211", guardUsed);
            var list = new ListTag();
            souls.values().forEach(s -> list.add(s.save()));
            t.m_128365_("Souls", list);
            return t;
        }

        /**
         * Clamps on read: power is at least 0, guard quota 0..9 and guard used 0..quota, so quota
         * 4 with used 7 loads as 4 used.
         */
        static Account load(CompoundTag tag) {
            var a = new Account();
            a.power = Math.max(0, tag.m_128454_("Power"));
            a.deathReady = tag.m_128454_("DeathReady");
            a.guardQuota = Math.max(0, Math.min(9, tag.m_128451_("GuardQuota211")));
            a.guardUsed = Math.max(0, Math.min(a.guardQuota, tag.m_128451_("GuardUsed211")));
            // List type 10 selects compound entries; souls keep list order in the linked map,
            // which the schema 1 slot pass relies on.
            for (Tag value : tag.m_128437_("Souls", 10)) {
                var s = Soul.load((CompoundTag) value);
                a.souls.put(s.id, s);
            }
            return a;
        }
    }

    private final Map<UUID, Account> accounts = new HashMap<>();
    private CompoundTag unknown;
    /**
     * Account ids awaiting round-robin expiry, filled on load and when account creates a new
     * account.
     */
    private final ArrayDeque<UUID> maintenance = new ArrayDeque<>();

    /**
     * Handles at most 16 ids per call, each taken from the front; if its account still exists it
     * is expired and pushed to the back, otherwise the id is dropped. With 40 queued, one call
     * handles the first 16 and the next call starts at the 17th.
     */
    public void maintain(long now) {
        int budget = Math.min(16, maintenance.size());
        for (int i = 0; i < budget; i++) {
            var id = maintenance.removeFirst();
            var a = accounts.get(id);
            if (a != null) {
                BannerStorage.expire(this, a, now);
                maintenance.addLast(id);
            }
        }
    }

    public final Map<UUID, Long> deathCooldowns = new HashMap<>();

    /**
     * Counts souls across every account that are leased to owner with expiry strictly after now,
     * so a soul expiring exactly at now is not counted.
     */
    public int leasedBy(UUID owner, long now) {
        return accounts.values().stream()
                .mapToInt(a -> (int) a.souls.values().stream()
                        .filter(s -> owner.equals(s.leaseOwner) && s.lease != null && s.expires > now)
                        .count()).sum();
    }

    public final Set<UUID> members = new HashSet<>();
    public UUID naturalBoss;
    public long nextBoss;
    public long nextMember;

    public static BannerLedger get(ServerLevel level) {
        // Goes through the level's server, so every dimension gets the same ledger, stored under
        // teldavo_wanhun130.
        return level.m_7654_().m_129783_().m_8895_().m_164861_(BannerLedger::load, BannerLedger::new, "teldavo_wanhun130");
    }

    public boolean supported() {
        return unknown == null;
    }

    public static UUID key(ItemStack stack) {
        return stack.m_41782_() && stack.m_41783_().m_128403_("SoulBanner130")
                ? stack.m_41783_().m_128342_("SoulBanner130") : null;
    }

    /**
     * Returns null when the ledger is unsupported or the stack is not a banner. With create, a
     * banner lacking a key gets a new UUID in its tag, and a missing account is made, queued for
     * maintenance and marked dirty. Without create, an absent key or unknown account gives null.
     */
    public Account account(ItemStack stack, boolean create) {
        if (!supported() || !stack.m_150930_(TiankuContent.BANNER.get())) return null;
        var id = key(stack);
        if (id == null && create) {
            id = UUID.randomUUID();
            stack.m_41784_().m_128362_("SoulBanner130", id);
        }
        if (id == null) return null;
        var a = accounts.get(id);
        if (a == null && create) {
            a = new Account();
            accounts.put(id, a);
            maintenance.addLast(id);
            m_77762_();
        }
        return a;
    }

    public Account account(UUID id) {
        return supported() ? accounts.get(id) : null;
    }

    private static BannerLedger load(CompoundTag tag) {
        var ledger = new BannerLedger();
        // Only schemas 1, 2 and 3 are parsed. Anything else, including a missing Schema that reads
        // as 0, is copied into unknown and nothing more is loaded.
        if (tag.m_128451_("Schema") != 1 && tag.m_128451_("Schema") != 2 && tag.m_128451_("Schema") != 3) {
            ledger.unknown = tag.m_6426_();
            return ledger;
        }
        for (Tag value : tag.m_128437_("Accounts", 10)) {
            var row = (CompoundTag) value;
            var a = Account.load(row);
            // For schema 1 the loaded slots are overwritten: the first nine souls in list order
            // get 0..8 and the rest get -2, so with 11 souls the last two get -2.
            if (tag.m_128451_("Schema") == 1) {
                int n = 0;
                for (var s : a.souls.values()) s.slot = n < 9 ? n++ : -2;
            }
            ledger.accounts.put(row.m_128342_("Id"), a);
            ledger.maintenance.addLast(row.m_128342_("Id"));
        }
        for (Tag value : tag.m_128437_("DeathCooldowns", 10)) {
            var row = (CompoundTag) value;
            // Cooldown rows without an Id are skipped.
            if (row.m_128403_("Id"))
                ledger.deathCooldowns.put(row.m_128342_("Id"), row.m_128454_("Until"));
        }
        ledger.naturalBoss = tag.m_128403_("Boss") ? tag.m_128342_("Boss") : null;
        ledger.nextBoss = tag.m_128454_("NextBoss");
        ledger.nextMember = tag.m_128454_("NextMember");
        for (Tag value : tag.m_128437_("Members", 10))
            ledger.members.add(((CompoundTag) value).m_128342_("Id"));
        return ledger;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // An unsupported ledger returns a copy of the tag it loaded and ignores the passed tag, so
        // unrecognised data is written back unchanged.
        if (unknown != null) return unknown.m_6426_();
        // The ledger is always saved as schema 3, so a schema 1 ledger keeps its reassigned slots
        // from the next save on.
        tag.m_128405_("Schema", 3);
        var cds = new ListTag();
        deathCooldowns.forEach((id, until) -> {
            var r = new CompoundTag();
            r.m_128362_("Id", id);
            r.m_128356_("Until", until);
            cds.add(r);
        });
        tag.m_128365_("DeathCooldowns", cds);
        var list = new ListTag();
        accounts.forEach((id, account) -> {
            var row = account.save();
            row.m_128362_("Id", id);
            list.add(row);
        });
        tag.m_128365_("Accounts", list);
        if (naturalBoss != null) tag.m_128362_("Boss", naturalBoss);
        tag.m_128356_("NextBoss", nextBoss);
        tag.m_128356_("NextMember", nextMember);
        var members = new ListTag();
        for (var id : this.members) {
            var row = new CompoundTag();
            row.m_128362_("Id", id);
            members.add(row);
        }
        tag.m_128365_("Members", members);
        return tag;
    }
}
