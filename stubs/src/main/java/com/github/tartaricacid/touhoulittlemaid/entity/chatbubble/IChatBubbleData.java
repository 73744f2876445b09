// Stand-in for Touhou Little Maid's chat-bubble data: one bubble shown over a maid.
package com.github.tartaricacid.touhoulittlemaid.entity.chatbubble;

public interface IChatBubbleData {
}
