/*
 * Supplies SLF4J loggers backed by the log manager's nodes, folding names starting
 * "net.sf.ehcache" into one "Caching" logger and other "akka" names into "ActorSystem". Adapters
 * are cached per mapped name, so repeated lookups share one instance.
 */
package org.slf4j.impl;

import com.google.common.collect.Maps;
import com.dravivo.logging.ILogManager;
import com.dravivo.logging.ILogNode;
import com.dravivo.logging.slf4j.MxCachingLoggerAdapter;
import com.dravivo.logging.slf4j.MxLoggerAdapter;

import java.util.concurrent.ConcurrentMap;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;
import org.slf4j.helpers.NOPLogger;

public class MxLoggerFactory implements ILoggerFactory {
	private final ConcurrentMap<String, MxLoggerAdapter> loggerMap;
	private final ILogManager logManager;

	public MxLoggerFactory(ILogManager logManager) {
		this.loggerMap = Maps.newConcurrentMap();
		this.logManager = logManager;
	}

	@Override
	public Logger getLogger(String name) {
		// Ignore akka.event.slf4j classes
		if(name != null && name.startsWith("akka.event.slf4j")) {
			// Must stay before the "akka" check below; these names get the shared no-op logger and
			// are never cached.
			return NOPLogger.NOP_LOGGER;
		}

		String loggerName = name;
		if(name != null && name.startsWith("net.sf.ehcache")) {
			loggerName = "Caching";
		}
		else if(name != null && name.startsWith("akka")) {
			loggerName = "ActorSystem";
		}

		// A cache hit skips creating a node and adapter.
		MxLoggerAdapter cached = loggerMap.get(loggerName);
		if(cached != null) {
			return cached;
		}

		ILogNode logNode = logManager.getLogNode(loggerName);
		MxLoggerAdapter newInstance;
		// Matches regardless of case, so "net.sf.ehcache.Cache" gets the caching adapter.
		if("Caching".equalsIgnoreCase(loggerName)) {
			 newInstance = new MxCachingLoggerAdapter(logNode);
		}
		else {
			newInstance = new MxLoggerAdapter(logNode);
		}

		// When two threads race, the adapter stored first wins and is returned to both.
		cached = loggerMap.putIfAbsent(loggerName, newInstance);
		return cached == null ? newInstance : cached;
	}
}
