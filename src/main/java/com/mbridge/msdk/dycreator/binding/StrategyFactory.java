package com.mbridge.msdk.dycreator.binding;

/**
 * The one factory of click strategies.
 */
public final class StrategyFactory {
    /**
     * Created when the class loads. The private constructor keeps this the only instance.
     */
    private static final StrategyFactory instance = new StrategyFactory();

    private StrategyFactory() {
    }

    public static StrategyFactory getInstance() {
        return instance;
    }
}
