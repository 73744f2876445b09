// Stand-in for Touhou Little Maid's MagicCastingAnimationManager: the registered casting-animation providers, highest priority first.
package com.github.tartaricacid.touhoulittlemaid.client.animation.gecko.magic;

import com.github.tartaricacid.touhoulittlemaid.api.animation.IMagicCastingAnimationProvider;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class MagicCastingAnimationManager {
    private final List<IMagicCastingAnimationProvider> providers = new ArrayList<>();

    public void register(IMagicCastingAnimationProvider provider) {
        providers.add(provider);
        providers.sort(Comparator.comparingInt(IMagicCastingAnimationProvider::getPriority).reversed());
    }

    public List<IMagicCastingAnimationProvider> getProviders() {
        return providers;
    }
}
