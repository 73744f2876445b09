// Stand-in for Forge's CapabilityToken: an anonymous subclass `new CapabilityToken<X>(){}` names the type X.
package net.minecraftforge.common.capabilities;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public abstract class CapabilityToken<T> {
    /** The name of the type argument of the anonymous subclass. */
    String getType() {
        Type t = getClass().getGenericSuperclass();
        if (t instanceof ParameterizedType p) {
            Type arg = p.getActualTypeArguments()[0];
            return arg instanceof Class<?> c ? c.getName() : arg.getTypeName();
        }
        throw new IllegalStateException("CapabilityToken must be created as an anonymous subclass with a type argument");
    }
}
