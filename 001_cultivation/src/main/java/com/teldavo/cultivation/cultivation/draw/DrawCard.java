/*
 * Carries an identity id and spirit root id, writing both to a network buffer; decode must read
 * them back in the same order.
 */
package com.teldavo.cultivation.cultivation.draw;

import net.minecraft.network.FriendlyByteBuf;

public record DrawCard(String identityId, String spiritRootId) {
    public void encode(FriendlyByteBuf buf) { buf.m_130070_(identityId); buf.m_130070_(spiritRootId); }
    public static DrawCard decode(FriendlyByteBuf buf) {
        String id = buf.m_130277_(); String root = buf.m_130277_();
        return new DrawCard(id, root);
    }
}
