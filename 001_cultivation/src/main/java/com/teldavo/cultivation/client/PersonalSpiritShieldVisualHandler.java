/*
 * Client entry point for PersonalSpiritShieldPacket pulses; onShieldPulse accepts the message and
 * returns without reading it.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.network.PersonalSpiritShieldPacket;

public final class PersonalSpiritShieldVisualHandler {

	private PersonalSpiritShieldVisualHandler() {}

	public static void onShieldPulse(PersonalSpiritShieldPacket msg) {
		// 无客户端视觉效果。
	}
}
