/*
 * Describes one player-made spell and validates it at construction, so every instance holds a plan
 * that compiles and whose canonical hash equals its id. The compact constructor normalizes the
 * name, checks the id format and a non-negative creation time, then compiles the plan through
 * TalismanCompiler and enforces its use mode and complexity. compile() repeats that compilation on
 * demand, and displayName delegates to the shared talisman naming policy in the SPELL context.
 */
package com.teldavo.cultivation.cultivation.spell.custom;

import com.teldavo.cultivation.cultivation.talisman.CompiledTalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanCompileResult;
import com.teldavo.cultivation.cultivation.talisman.TalismanCompiler;
import com.teldavo.cultivation.cultivation.talisman.TalismanCreationNamePolicy;
import com.teldavo.cultivation.cultivation.talisman.TalismanDrawingContext;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlanHasher;
import com.teldavo.cultivation.cultivation.talisman.TalismanUseMode;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.network.chat.Component;

/** 玩家创建的自定义法术：名称加一份可编译的 TalismanPlan，以其规范哈希为 id。 */
public record CustomSpellDefinition(
        String id,
        String name,
        TalismanPlan plan,
        UUID creatorId,
        long createdGameTime
) {
    public static final int MAX_NAME_LENGTH = 32;

    /**
     * A null id, plan or creator throws NullPointerException; the other checks throw
     * IllegalArgumentException, and CustomSpellBook.decodeDefinition catches both.
     */
    public CustomSpellDefinition {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(plan, "plan");
        Objects.requireNonNull(creatorId, "creatorId");
        name = normalizeName(name);
        if (!TalismanPlanHasher.isCanonicalHash(id)) {
            throw new IllegalArgumentException("Custom spell id must be a canonical plan hash");
        }
        if (createdGameTime < 0L) {
            throw new IllegalArgumentException("Custom spell creation time cannot be negative");
        }
        // Compiling here means every construction runs the full compiler, including each row
        // decoded from NBT.
        CompiledTalismanPlan compiled = requireCompiled(plan);
        if (!id.equals(compiled.canonicalHash())) {
            throw new IllegalArgumentException("Custom spell id does not match its canonical plan");
        }
        if (compiled.useMode() != TalismanUseMode.ACTIVE
                && compiled.useMode() != TalismanUseMode.PASSIVE) {
            throw new IllegalArgumentException("Custom spells support only active or passive plans");
        }
        // Plans whose compiled complexity cost is above 12 are rejected; a cost of exactly 12 is
        // allowed.
        if (compiled.complexityCost() > 12) {
            throw new IllegalArgumentException("Custom spell exceeds the SPELL complexity tier");
        }
    }

    public TalismanUseMode useMode() {
        return plan.useMode();
    }

    /**
     * Recompiles on each call; the record caches no compiled plan.
     */
    public CompiledTalismanPlan compile() {
        return requireCompiled(plan);
    }

    public Component displayName() {
        return TalismanCreationNamePolicy.displayName(
                name,
                plan,
                TalismanDrawingContext.SPELL);
    }

    private static String normalizeName(String raw) {
        return TalismanCreationNamePolicy.normalizeExplicitName(raw);
    }

    private static CompiledTalismanPlan requireCompiled(TalismanPlan plan) {
        TalismanCompileResult result = TalismanCompiler.compile(plan);
        return result.compiledPlan()
                .orElseThrow(() -> new IllegalArgumentException("Custom spell plan did not compile"));
    }
}
