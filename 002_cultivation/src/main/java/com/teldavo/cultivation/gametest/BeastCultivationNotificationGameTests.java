/*
 * Runs one game test on beast cultivation in two independent halves. First it drives a fresh
 * BeastCultivationData through gaining Qi and advancing, and requires that the realm and Qi total
 * come out as expected. Then inspectHandler reads the compiled class of BeastCultivationHandler
 * with ASM and walks every method body. Any call to a player-messaging method name, or any load of
 * the retired key, is recorded as a violation. Flags are set when updateBeast,
 * emitAdvancementFeedback and emitDemonBeastAura make their expected calls. The test requires an
 * empty violation list and all five flags true.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.beast.BeastCultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.event.BeastCultivationHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class BeastCultivationNotificationGameTests {
    /**
     * The test places nothing in this template and touches no blocks, so the template only gives
     * the test a place to run.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";
    /**
     * Matched with equals against each constant loaded by an LDC instruction, so only this exact
     * string constant counts, not keys built at runtime.
     */
    private static final String RETIRED_MESSAGE_KEY =
        "message.teldavo_cultivation.beast.advance";
    /**
     * Matched by method name alone, whatever the owner class or descriptor, so a same-named method
     * on any class counts as a violation.
     */
    private static final Set<String> PLAYER_MESSAGE_METHODS =
        Set.of("displayClientMessage", "sendSystemMessage",
            "broadcastSystemMessage", "broadcastChatMessage");

    private BeastCultivationNotificationGameTests() {}

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
        m_177043_ = "beastCultivationNotificationBatch", m_177047_ = 1L, m_177042_ = 40)
    public static void advancementKeepsProgressionButSendsNoPlayerMessage(
        GameTestHelper helper
    ) {
        // 500 Qi is the amount the first check requires to be enough for advancement. After
        // advancing, the realm must be QI_REFINING and the total must still be 500, so advancing
        // must not spend the accumulated Qi.
        BeastCultivationData data = new BeastCultivationData();
        data.addQi(500L);

        helper.m_246336_(data.canAdvance(),
            "A beast at 500 accumulated Qi must remain eligible for advancement");
        data.advance();
        helper.m_246336_(data.getRealm() == Realm.QI_REFINING
                && data.getQiAccumulated() == 500L,
            "Removing chat feedback must not disable beast realm advancement");

        // The failure message joins every collected violation with commas, so one run reports all
        // offending calls at once.
        HandlerAudit audit = inspectHandler();
        helper.m_246336_(audit.violations().isEmpty(),
            "Beast advancement must not send chat/actionbar/broadcast messages: "
                + String.join(", ", audit.violations()));
        helper.m_246336_(audit.updateCallsAdvance() && audit.updateCallsFeedback(),
            "The production update path must advance the beast and invoke "
            + "advancement feedback");
        helper.m_246336_(audit.feedbackCallsAura() && audit.feedbackPlaysSound()
                && audit.auraSendsParticles(),
            "The advancement feedback path must retain its in-world burst and sound");
        helper.m_177412_();
    }

    /**
     * The handler's class file is read as a classpath resource so the audit sees the instructions
     * inside method bodies. The flags are one-element arrays because the anonymous visitors can
     * only capture effectively final locals, yet they must set these values.
     */
    private static HandlerAudit inspectHandler() {
        List<String> violations = new ArrayList<>();
        boolean[] updateCallsAdvance = {false};
        boolean[] updateCallsFeedback = {false};
        boolean[] feedbackCallsAura = {false};
        boolean[] feedbackPlaysSound = {false};
        boolean[] auraSendsParticles = {false};
        String classResource = BeastCultivationHandler.class.getName()
            .replace('.', '/') + ".class";
        ClassLoader loader = BeastCultivationNotificationGameTests.class.getClassLoader();

        try (InputStream input = loader.getResourceAsStream(classResource)) {
            // When the class file is absent, this returns one violation with all flags false, so
            // the test fails with a readable message instead of an exception.
            if (input == null) {
                violations.add(classResource + " missing from GameTest classpath");
                return new HandlerAudit(violations, false, false, false, false, false);
            }

            ClassReader reader = new ClassReader(input);
            reader.accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public MethodVisitor visitMethod(
                    int access,
                    String methodName,
                    String descriptor,
                    String signature,
                    String[] exceptions
                ) {
                    // A new visitor is created per method and captures that method's name, so each
                    // violation names the method it was found in.
                    return new MethodVisitor(Opcodes.ASM9) {
                        @Override
                        public void visitLdcInsn(Object value) {
                            if (RETIRED_MESSAGE_KEY.equals(value)) {
                                violations.add(methodName
                                    + " retains the retired translation key");
                            }
                        }

                        @Override
                        public void visitMethodInsn(
                            int opcode,
                            String owner,
                            String invokedName,
                            String invokedDescriptor,
                            boolean isInterface
                        ) {
                            // This check runs in every method of the handler, not only on the
                            // advancement path.
                            if (PLAYER_MESSAGE_METHODS.contains(invokedName)) {
                                violations.add(methodName + " calls " + owner
                                    + "#" + invokedName);
                            }
                            // Flags come only from instructions inside the named method and are
                            // matched by name, so every overload with that name contributes.
                            // Owners are compared by the suffix of the internal name, so the
                            // package does not matter.
                            if ("updateBeast".equals(methodName)) {
                                if (owner.endsWith("/BeastCultivationData")
                                    && "advance".equals(invokedName)) {
                                    updateCallsAdvance[0] = true;
                                } else if (owner.endsWith("/BeastCultivationHandler")
                                    && "emitAdvancementFeedback".equals(invokedName)) {
                                    updateCallsFeedback[0] = true;
                                }
                            } else if ("emitAdvancementFeedback".equals(methodName)) {
                                if (owner.endsWith("/BeastCultivationHandler")
                                    && "emitDemonBeastAura".equals(invokedName)) {
                                    feedbackCallsAura[0] = true;
                                } else if ("playSound".equals(invokedName)) {
                                    feedbackPlaysSound[0] = true;
                                }
                            } else if ("emitDemonBeastAura".equals(methodName)
                                && "sendParticles".equals(invokedName)) {
                                auraSendsParticles[0] = true;
                            }
                        }
                    };
                }
            }, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        } catch (IOException exception) {
            // A read failure becomes a violation rather than a thrown exception, so the test
            // reports it through the normal check.
            violations.add(classResource + " could not be inspected: "
                + exception.getMessage());
        }
        // List.copyOf gives the record an unmodifiable snapshot of the violations.
        return new HandlerAudit(List.copyOf(violations), updateCallsAdvance[0],
            updateCallsFeedback[0], feedbackCallsAura[0], feedbackPlaysSound[0],
            auraSendsParticles[0]);
    }

    /**
     * Result of one audit. The test passes only with no violations and every flag true.
     */
    private record HandlerAudit(
        List<String> violations,
        boolean updateCallsAdvance,
        boolean updateCallsFeedback,
        boolean feedbackCallsAura,
        boolean feedbackPlaysSound,
        boolean auraSendsParticles
    ) {}
}
