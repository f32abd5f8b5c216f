/*
 * Serves as the SLF4J logger factory, backed by an injected ILogManager, and registers itself with
 * MxSLF4JServiceProvider when constructed. getLogger folds logger names into node aliases by
 * prefix and caches one adapter per alias. Each adapter is built from the static alias table or,
 * for other aliases, as a plain MxLoggerAdapter.
 */
package com.dravivo.logging.slf4j;

import com.dravivo.logging.ILogManager;
import com.dravivo.logging.ILogNode;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Function;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;
import org.slf4j.helpers.NOPLogger;

@Component
public class MxLoggerFactory implements ILoggerFactory {

    /**
     * Filled once in the static initializer and only read afterwards; any alias missing here gets
     * a plain MxLoggerAdapter.
     */
    private static final Map<String, Function<ILogNode, MxLoggerAdapter>> adapterFactoryMapping = new HashMap<>();

    // To make sure we don't start lots and lots of nodes
    private final ConcurrentMap<String, MxLoggerAdapter> loggerMap = new ConcurrentHashMap<>();
    private final ILogManager logManager;

    static {
        // Make sure the key matches the Optional values below
        adapterFactoryMapping.put("Caching", MxCachingLoggerAdapter::new);
        adapterFactoryMapping.put("Jetty", MxJettyLoggerAdapter::new);
    }

    @Activate
    public MxLoggerFactory(@Reference ILogManager logManager) {
        this.logManager = logManager;
        MxSLF4JServiceProvider.setLoggerFactory(this);
    }

    @Override
    public Logger getLogger(String name) {
        Objects.requireNonNull(name, "Logger name cannot be null.");
        Optional<String> actualNodeName;

        // akka.event.slf4j must be tested before the broader akka prefix, or it would get the
        // ActorSystem node instead of the no-op logger; for example
        // org.eclipse.jetty.server.Server becomes Jetty, while com.example.Foo keeps its own name.
        if (name.startsWith("akka.event.slf4j"))
            actualNodeName = Optional.empty();
        else if (name.startsWith("net.sf.ehcache"))
            actualNodeName = Optional.of("Caching");
        else if (name.startsWith("org.eclipse.jetty"))
            actualNodeName = Optional.of("Jetty");
        else if (name.startsWith("akka"))
            actualNodeName = Optional.of("ActorSystem");
        else
            actualNodeName = Optional.of(name);

        // computeIfAbsent builds at most one adapter per alias even under concurrent calls, so all
        // Jetty classes share one adapter and node; the empty case returns the shared NOP logger
        // without touching the cache.
        return actualNodeName
                .<Logger>map(alias -> this.loggerMap.computeIfAbsent(alias, this::createLogger))
                .orElse(NOPLogger.NOP_LOGGER);
    }

    private MxLoggerAdapter createLogger(String alias) {
        return adapterFactoryMapping
                .getOrDefault(alias, MxLoggerAdapter::new)
                .apply(this.logManager.getLogNode(alias));
    }
}
