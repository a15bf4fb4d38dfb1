/*
 * Checks that DummyEmailPlugin writes one log message per call only when FINE is enabled on its
 * java.util.logging logger. An anonymous handler attached to that logger collects raw message
 * texts into a list. The test raises the level between calls and compares counts and texts. The
 * @After method detaches the handler and clears the level, so the shared logger is left as it was
 * for other tests.
 */
package com.galvofen.jigsaw.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Test;

public class DummyEmailPluginTest {

    private final Logger logger = Logger.getLogger(DummyEmailPlugin.class.getName());
    private final List<String> logged = new ArrayList<String>();
    private final Handler handler = new Handler() {
        public void publish(LogRecord record) {
            // Stores the unformatted message only, so the assertions below compare plain text.
            logged.add(record.getMessage());
        }
        public void flush() {
        }
        public void close() {
        }
    };

    @After
    public void detach() {
        logger.removeHandler(handler);
        // A null level makes the logger inherit its parent's level again.
        logger.setLevel(null);
    }

    @Test
    public void logsEachCallOnlyWhenDebugIsOn() {
        logger.addHandler(handler);
        DummyEmailPlugin plugin = new DummyEmailPlugin();

        logger.setLevel(Level.INFO);
        plugin.sendEmailMessage("ann@test", "greeting", Collections.singletonMap("name", "Ann"));
        // At INFO, FINE output is filtered out, so this call must leave the list empty.
        assertEquals(0, logged.size());

        logger.setLevel(Level.FINE);
        plugin.sendEmailMessage("ann@test", "greeting", Collections.singletonMap("name", "Ann"));
        plugin.sendEmailMessage("welcome", Collections.singletonMap("name", "Bob"), new SimplePreparator("bob@test"));
        plugin.sendExceptionMessage(new IllegalStateException("disk full"), Collections.singletonMap("order", "42"));

        // Four calls at FINE give four messages; the earlier INFO call contributed none.
        assertEquals(4, logged.size());
        assertTrue(logged.get(0), logged.get(0).startsWith("Sending email greeting using "));
        // The model map's toString follows a newline, so a singleton map appears as {name=Ann}.
        assertTrue(logged.get(0), logged.get(0).endsWith("\n{name=Ann}"));
        assertTrue(logged.get(1), logged.get(1).startsWith("Sending email welcome using "));
        assertTrue(logged.get(1), logged.get(1).endsWith("\n{name=Bob}"));
        assertEquals("Context: {order=42}", logged.get(2));
    }
}
