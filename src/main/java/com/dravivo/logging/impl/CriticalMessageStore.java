/*
 * Keeps the first capacity messages in arrival order while counting every add; add and asList lock
 * the same instance.
 */
package com.dravivo.logging.impl;

import com.dravivo.logging.LogMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CriticalMessageStore {

    private int numberOfMessages = 0;
    private List<LogMessage> queue = new ArrayList<LogMessage>();

    /**
     * With capacity 2 and three adds, the count becomes 3 and the list keeps only the first two.
     */
    final int capacity;

    public CriticalMessageStore(int capacity) {
        this.capacity = capacity;
    }

    public synchronized void add(LogMessage message) {
        numberOfMessages++;
        // Messages beyond the capacity are counted, but not added
        if (numberOfMessages <= capacity) {
            queue.add(message);
        }
    }

    public synchronized List<LogMessage> asList() {
        // Copies first, so adds made after this call never appear in the returned view.
        return Collections.unmodifiableList(new ArrayList<LogMessage>(queue));
    }

    public int getNumberOfMessages() {
        return numberOfMessages;
    }

}
