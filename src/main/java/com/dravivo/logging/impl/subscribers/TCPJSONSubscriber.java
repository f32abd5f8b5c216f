package com.dravivo.logging.impl.subscribers;

import com.dravivo.logging.ILogNode;
import com.dravivo.logging.LogLevel;
import com.dravivo.logging.LogMessage;
import com.dravivo.logging.LogSubscriber;
import com.dravivo.logging.LoggingException;
import com.dravivo.logging.impl.ExceptionBuilder;
import com.dravivo.logging.impl.LogManager;
import com.dravivo.thirdparty.org.json.JSONException;
import com.dravivo.thirdparty.org.json.JSONObject;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * The Class TCPJSONSubscriber. Can be used to stream logging to a TCP based listener, which accepts JSON loglines.
 */
public class TCPJSONSubscriber extends LogSubscriber {

    /** The host. */
    private InetAddress host;

    /** The port. */
    private Integer port;

    /** The log manager that initialized the subscriber. */
    private final LogManager logManager;

    /** The outgoing tcp socket. */
    private Socket socket;

    /** The out. */
    private PrintWriter out;

    /** The trouble. */
    private boolean trouble = false;

    /**
     * Instantiates a new TCPJSONSubscriber.
     *
     * @param name the name of the subscriber
     * @param level the minimum log level this subscriber should receive
     * @param logManager the log manager the subscriber is part of
     * @param logger the logger of the node the subscriber should use
     * @param config the JSONObject representing the subscriber config
     */
    public TCPJSONSubscriber(String name, LogLevel level, LogManager logManager, ILogNode logger, JSONObject config) {
        super(name, level);
        this.logManager = logManager;

        if (config == null) {
            throw new LoggingException("TCPJSONSubscriber needs parameters (host,port)");
        }

        String hostVal = config.optString("host", null);
        if (hostVal != null) {
            try {
                host = InetAddress.getByName(hostVal.trim());
            } catch (UnknownHostException e) {
                throw new LoggingException("Hostname " + hostVal + " cannot be resolved to an IP address.", e);
            }
        } else {
            try {
                host = InetAddress.getLocalHost();
                logger.warn("No host specified for TCPJSONSubscriber, using default value: localhost");
            } catch (UnknownHostException e) {
                throw new LoggingException("Unable to set default localhost value for TCPJSONSubscriber", e);
            }
        }

        // An absent "port" falls back to 31337 with a warning.
        port = config.optInt("port", (Integer) null);
        if (port == null) {
            port = 31337;
            logger.warn("No port specified for TCPJSONSubscriber, using default value: 31337");
        }

        try {
            socket = new Socket(host, port);
            out = new PrintWriter(socket.getOutputStream());
            // The opening of the JSON wrapper is written once per connection. Each message then
            // appends its object followed by a comma.
            out.write("{loglines:[");
        } catch (IOException e) {
            throw new LoggingException("Unable to open TCP Socket for TCPJSONSubscriber", e);
        }

        logger.debug(getDescription());

    }

    /*
     * (non-Javadoc)
     * @see com.dravivo.logging.LogSubscriber#processMessage(com.dravivo.logging.LogMessage)
     */
    @Override
    public void processMessage(LogMessage msg) {
        if (trouble) {
            return;
        }

        if (msg.message == null && msg.cause == null) {
            return;
        }

        JSONObject obj = new JSONObject();
        try {
            // "timestamp" holds whole seconds by integer division, so 1500 ms gives 1.
            // "timestampmillis" keeps the full value.
            obj.put("timestamp", msg.timestamp / 1000);
            obj.put("timestampmillis", msg.timestamp);
            obj.put("node", msg.prefix);
            obj.put("level", msg.level.toString());
            if (msg.message != null) {
                obj.put("message", msg.message.toString());
            }
            if (msg.cause != null) {
                StringBuilder line = new StringBuilder();
                ExceptionBuilder.buildException(line, msg.cause);
                obj.put("cause", line.toString());
            }
        } catch (JSONException e) {
            // The object built so far is still sent.
            System.err.println("Unable to generate JSON logline! " + e.getMessage());
        }

        // PrintWriter never throws on a write failure, so checkError below is the only way to
        // notice a broken connection.
        out.write(obj.toString());
        out.write(',');

        // Check whether we can still write; this also flushes the writer
        if (out.checkError()) {
            // Set before unregistering, so later messages are dropped without writing. Nothing
            // resets it. Closing the writer also closes the socket.
            trouble = true;
            logManager.removeLogSubscriber(this.getName());
            out.close();
        }
    }

    public String getDescription() {
        return "Logging to TCP, host: " + host.getHostAddress() + ":" + port;
    }

}
