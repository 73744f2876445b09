// Stand-in for Minecraft's LootParams: the level and the values one loot roll is given.
package net.minecraft.world.level.storage.loot;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSet;

public class LootParams {
    private final ServerLevel level;
    private final Map<LootContextParam<?>, Object> params;
    private final LootContextParamSet set;

    LootParams(ServerLevel level, Map<LootContextParam<?>, Object> params, LootContextParamSet set) {
        this.level = level;
        this.params = Map.copyOf(params);
        this.set = set;
    }

    /** getLevel */
    public ServerLevel m_287258_() {
        return level;
    }

    /** The value given for the parameter, or null. */
    @SuppressWarnings("unchecked")
    public <T> T getParamOrNull(LootContextParam<T> param) {
        return (T) params.get(param);
    }

    /** The kind of roll these parameters are for. */
    public LootContextParamSet paramSet() {
        return set;
    }

    /** Collects the parameters of a roll. */
    public static class Builder {
        private final ServerLevel level;
        private final Map<LootContextParam<?>, Object> params = new LinkedHashMap<>();

        public Builder(ServerLevel level) {
            this.level = level;
        }

        /** withParameter */
        public <T> Builder m_287286_(LootContextParam<T> param, T value) {
            params.put(param, value);
            return this;
        }

        /** withOptionalParameter: a null value leaves the parameter out */
        public <T> Builder m_287289_(LootContextParam<T> param, T value) {
            if (value == null) params.remove(param); else params.put(param, value);
            return this;
        }

        /** getParameter: the value given (an error when it was not given) */
        @SuppressWarnings("unchecked")
        public <T> T m_287159_(LootContextParam<T> param) {
            if (!params.containsKey(param)) throw new NoSuchElementException(String.valueOf(param));
            return (T) params.get(param);
        }



        /** getLevel */
        public ServerLevel m_287258_() {
            return level;
        }

        /** create: the parameters for a roll of the kind */
        public LootParams m_287235_(LootContextParamSet set) {
            return new LootParams(level, params, set);
        }
    }
}
