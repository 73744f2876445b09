package com.teldavo.cultivation.cultivation.qi.field;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/** The active Qi fields of one server level. Fields register while active and leave when they stop. */
public final class QiFieldRegistry {
    private static final Map<ServerLevel, QiFieldRegistry> BY_LEVEL = new WeakHashMap<>();

    private final Set<IQiFieldEffect> fields = new LinkedHashSet<>();

    private QiFieldRegistry() {
    }

    /** The registry of this level, created on first use. */
    public static synchronized QiFieldRegistry of(ServerLevel level) {
        return BY_LEVEL.computeIfAbsent(level, l -> new QiFieldRegistry());
    }

    public synchronized void register(IQiFieldEffect field) {
        if (field != null) fields.add(field);
    }

    public synchronized void unregister(IQiFieldEffect field) {
        fields.remove(field);
    }

    public synchronized List<IQiFieldEffect> all() {
        return Collections.unmodifiableList(new ArrayList<>(fields));
    }

    /** The registered fields that cover {@code pos}, in registration order. */
    public synchronized List<IQiFieldEffect> activeFieldsAt(BlockPos pos) {
        List<IQiFieldEffect> out = new ArrayList<>();
        for (IQiFieldEffect field : fields) {
            if (field.covers(pos)) out.add(field);
        }
        return out;
    }
}
