// Host shim: opens Netty's package-private WrappedByteBuf, a ByteBuf that forwards every call to the
// buffer it wraps, so that the FriendlyByteBuf stand-in reads and writes through its source as the
// game's does.
package io.netty.buffer;

public class HostWrappedByteBuf extends WrappedByteBuf {
    protected HostWrappedByteBuf(ByteBuf source) {
        super(source);
    }
}
