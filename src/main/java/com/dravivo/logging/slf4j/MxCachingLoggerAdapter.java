/*
 * Routes every warn overload to the debug level of the same node, so warnings print only when that
 * node has debug enabled.
 */
package com.dravivo.logging.slf4j;

import com.dravivo.logging.ILogNode;

public class MxCachingLoggerAdapter extends MxLoggerAdapter {

    public MxCachingLoggerAdapter(ILogNode logNode) {
        super(logNode);
    }

    @Override
    public void warn(String message, Object... arguments) {
        super.debug(message, arguments); // Caching warnings are downgraded to debug logs
    }
}
