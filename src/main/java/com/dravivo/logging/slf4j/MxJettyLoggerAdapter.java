package com.dravivo.logging.slf4j;

import com.dravivo.logging.ILogNode;

public class MxJettyLoggerAdapter extends MxLoggerAdapter {

    MxJettyLoggerAdapter(ILogNode logNode) {
        super(logNode);
    }

    /**
     * Debug is remapped to trace below, so the check must follow the trace level.
     */
    @Override
    public boolean isDebugEnabled() {
        return logger.isTraceEnabled();
    }

    /**
     * Every debug overload funnels here; info below lands at debug in turn.
     */
    @Override
    public void debug(String message, Object... arguments) {
        super.trace(message, arguments); // We downgrade Jetty debugs to our traces
    }

    @Override
    public void info(String message, Object... arguments) {
        super.debug(message, arguments); // We downgrade Jetty infos to our debugs
    }
}
