// Stand-in for Minecraft's GameRules: the level's boolean game rules (named by field), all on unless set.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

public class GameRules {
    /** The key of one rule. */
    public static final class Key<T> {
        private final String id;

        public Key(String id) {
            this.id = id;
        }

        @Override
        public String toString() {
            return id;
        }
    }

    /** The value kind of an on/off rule. */
    public static final class BooleanValue {
        private final GameRules rules;
        private final Key<BooleanValue> key;

        BooleanValue(GameRules rules, Key<BooleanValue> key) {
            this.rules = rules;
            this.key = key;
        }

        /** get: whether the rule is on */
        public boolean m_46223_() {
            return rules.m_46207_(key);
        }

        /** set(value, server): switches the rule on or off */
        public void m_46246_(boolean value, net.minecraft.server.MinecraftServer server) {
            rules.set(key, value);
        }

        /** get (readable name) */
        public boolean get() {
            return m_46223_();
        }

        /** set (readable name) */
        public void set(boolean value, net.minecraft.server.MinecraftServer server) {
            m_46246_(value, server);
        }
    }

    /** getRule: the live value of an on/off rule */
    public BooleanValue m_46170_(Key<BooleanValue> key) {
        return new BooleanValue(this, key);
    }

    /** getRule (readable name) */
    public BooleanValue getRule(Key<BooleanValue> key) {
        return m_46170_(key);
    }

    /** DO_FIRE_TICK */
    public static final Key<BooleanValue> f_46131_ = new Key<>("f_46131_");
    /** MOB_GRIEFING */
    public static final Key<BooleanValue> f_46132_ = new Key<>("f_46132_");
    /** DO_MOB_SPAWNING */
    public static final Key<BooleanValue> f_46134_ = new Key<>("f_46134_");
    /** DO_MOB_LOOT */
    public static final Key<BooleanValue> f_46135_ = new Key<>("f_46135_");
    /** DO_TILE_DROPS */
    public static final Key<BooleanValue> f_46136_ = new Key<>("f_46136_");

    private final Map<Key<BooleanValue>, Boolean> values = new HashMap<>();

    /** KEEP_INVENTORY: off unless set (the only rule here that starts off) */
    public static final Key<BooleanValue> f_46133_ = new Key<>("f_46133_");

    {
        values.put(f_46133_, Boolean.FALSE);
    }

    /** RULE_DOMOBLOOT (readable name of f_46135_) */
    public static final Key<BooleanValue> RULE_DOMOBLOOT = f_46135_;

    /** getBoolean */
    public boolean m_46207_(Key<BooleanValue> key) {
        return values.getOrDefault(key, Boolean.TRUE);
    }

    /** Host use: sets an on/off rule. */
    public void set(Key<BooleanValue> key, boolean value) {
        values.put(key, value);
    }

    /** MOB_GRIEFING (readable name) */
    public static final Key<BooleanValue> RULE_MOBGRIEFING = f_46132_;

    /** DO_FIRE_TICK (readable name) */
    public static final Key<BooleanValue> RULE_DOFIRETICK = f_46131_;

    /** getBoolean (readable name) */
    public boolean getBoolean(Key<BooleanValue> key) {
        return m_46207_(key);
    }

    /** RULE_DOMOBSPAWNING (readable name of f_46134_, the natural spawning rule). */
    public static final Key<BooleanValue> RULE_DOMOBSPAWNING = f_46134_;
}
