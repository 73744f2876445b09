// Stand-in for Minecraft's TestFunction: one game test (batch, name, structure, tick limit, setup ticks, body).
package net.minecraft.gametest.framework;

import java.util.function.Consumer;

public class TestFunction {
    private final String batch;
    private final String testName;
    private final String structureName;
    private final int maxTicks;
    private final long setupTicks;
    private final boolean required;
    private final Consumer<GameTestHelper> function;

    public TestFunction(String batch, String testName, String structureName, int maxTicks, long setupTicks,
                        boolean required, Consumer<GameTestHelper> function) {
        this.batch = batch;
        this.testName = testName;
        this.structureName = structureName;
        this.maxTicks = maxTicks;
        this.setupTicks = setupTicks;
        this.required = required;
        this.function = function;
    }

    /** Host use: calls the test body. */
    public void run(GameTestHelper helper) {
        function.accept(helper);
    }

    /** Host use: the test's name. */
    public String testName() {
        return testName;
    }

    /** Host use: the structure the test runs in. */
    public String structureName() {
        return structureName;
    }

    /** Host use: the tick limit. */
    public int maxTicks() {
        return maxTicks;
    }

    /** Host use: the batch name. */
    public String batch() {
        return batch;
    }

    /** Host use: ticks to wait before the body runs. */
    public long setupTicks() {
        return setupTicks;
    }

    /** Host use: whether a failure of this test fails the run. */
    public boolean required() {
        return required;
    }
}
