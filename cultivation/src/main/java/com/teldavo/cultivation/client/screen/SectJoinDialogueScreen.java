package com.teldavo.cultivation.client.screen;

import com.teldavo.cultivation.cultivation.sect.StoredNameResolver;
import com.teldavo.cultivation.network.JoinSectPacket;
import com.teldavo.cultivation.network.ModNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;
import java.util.function.IntPredicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

/**
 * The full-text NPC dialogue: a speaker, a title, a question and numbered answers.
 *
 * <p>Opened in two ways. A sect cultivator's join offer (entity id, the sect's and the cultivator's
 * stored names, shown resolved, and the sect screen snapshot): answer 1 joins through
 * {@link JoinSectPacket}, answer 2 declines and goes back to the sect screen the snapshot describes. Or any other conversation: answers are 1-based,
 * each is offered to the conversation's handler when its predicate allows it, and the screen stays
 * open until the server closes it.
 */
public class SectJoinDialogueScreen extends Screen {
    /**
     * One conversation: its nonce (sent back with the answer), the speaker's name, a title, the
     * question, the answer labels, and what to do with an answer (1-based). enabled and tooltip may
     * be null: every answer is allowed and none has a tooltip.
     */
    public record Conversation(UUID nonce, Component speaker, Component title, Component question,
            List<? extends Component> choices, IntConsumer onChoice, IntPredicate enabled,
            IntFunction<List<Component>> tooltip) {
        public Conversation(UUID nonce, Component speaker, Component title, Component question,
                List<? extends Component> choices, IntConsumer onChoice) {
            this(nonce, speaker, title, question, choices, onChoice, null, null);
        }

        /** Whether the 1-based answer may be chosen now. */
        public boolean allows(int action) {
            return action >= 1 && action <= choices.size() && (enabled == null || enabled.test(action));
        }
    }

    private static final int WIDTH = 320;
    private static final int ROW = 22;

    private final int entityId;
    private final Conversation conversation;
    private final CompoundTag sectSnapshot;
    private final List<Button> answers = new ArrayList<>();
    private boolean answered;

    /** The join offer of a sect cultivator. */
    public SectJoinDialogueScreen(int entityId, String sectName, String cultivatorName, CompoundTag snapshot) {
        super(Component.m_237110_("sect_join.teldavo_cultivation.title", StoredNameResolver.display(sectName)));
        this.entityId = entityId;
        this.sectSnapshot = snapshot == null ? new CompoundTag() : snapshot.m_6426_();
        this.conversation = new Conversation(null, StoredNameResolver.display(cultivatorName),
                Component.m_237110_("sect_join.teldavo_cultivation.title", StoredNameResolver.display(sectName)),
                Component.m_237110_("sect_join.teldavo_cultivation.question", StoredNameResolver.display(sectName)),
                List.of(Component.m_237115_("sect_join.teldavo_cultivation.join"),
                        Component.m_237115_("sect_join.teldavo_cultivation.decline")),
                this::answerJoin);
    }

    /** Any other conversation with the NPC of that entity id. */
    public SectJoinDialogueScreen(int entityId, Conversation conversation) {
        super(conversation.title());
        this.entityId = entityId;
        this.conversation = conversation;
        this.sectSnapshot = null;
    }

    private void answerJoin(int action) {
        if (action == 1) {
            ModNetwork.CHANNEL.sendToServer(new JoinSectPacket(entityId));
            Minecraft.m_91087_().m_91152_(null);
        } else {
            Minecraft.m_91087_().m_91152_(sectSnapshot.m_128456_() ? null : new SectScreen(sectSnapshot));
        }
    }

    /** Whether this screen shows the conversation with that nonce. */
    public boolean matchesConversation(UUID nonce) {
        return conversation.nonce() != null && conversation.nonce().equals(nonce);
    }

    /** The dialogue shows its text in full, so overhead panels are not drawn while it is open. */
    public boolean hasFullTextConversation() {
        return true;
    }

    /** The NPC this dialogue is with. */
    public int entityId() {
        return entityId;
    }

    @Override
    protected void m_7856_() {
        answers.clear();
        int left = (f_96543_ - WIDTH) / 2;
        int top = f_96544_ / 2 - 20;
        List<? extends Component> choices = conversation.choices();
        for (int i = 0; i < choices.size(); i++) {
            int action = i + 1;
            Button button = Button.m_253074_(choices.get(i), b -> choose(action))
                    .m_252987_(left + 10, top + i * ROW, WIDTH - 20, ROW - 2).m_253136_();
            button.f_93623_ = !answered && conversation.allows(action);
            answers.add(m_142416_(button));
        }
    }

    private void choose(int action) {
        if (answered || !conversation.allows(action)) {
            return;
        }
        // Conversations stay open until the server closes them; the answers lock meanwhile.
        answered = sectSnapshot == null;
        for (Button button : answers) {
            button.f_93623_ = !answered;
        }
        conversation.onChoice().accept(action);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        int left = (f_96543_ - WIDTH) / 2;
        int top = f_96544_ / 2 - 20;
        graphics.m_280614_(f_96547_, conversation.speaker(), left + 10, top - 52, 0xFFE8D6A8, false);
        graphics.m_280614_(f_96547_, conversation.title(), left + 10, top - 40, 0xFFFFFFFF, false);
        graphics.m_280554_(f_96547_, conversation.question(), left + 10, top - 26, WIDTH - 20, 0xFFD0D0D0);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        if (conversation.tooltip() != null) {
            for (int i = 0; i < answers.size(); i++) {
                if (answers.get(i).m_5953_(mouseX, mouseY)) {
                    List<Component> lines = conversation.tooltip().apply(i + 1);
                    if (lines != null && !lines.isEmpty()) {
                        graphics.m_280666_(f_96547_, lines, mouseX, mouseY);
                    }
                }
            }
        }
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
