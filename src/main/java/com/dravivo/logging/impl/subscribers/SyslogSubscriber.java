package com.dravivo.logging.impl.subscribers;

import com.dravivo.logging.ILogNode;
import com.dravivo.logging.LogLevel;
import com.dravivo.logging.LogMessage;
import com.dravivo.logging.LogSubscriber;
import com.dravivo.logging.LoggingException;
import com.dravivo.logging.impl.ExceptionBuilder;
import com.dravivo.thirdparty.org.json.JSONException;
import com.dravivo.thirdparty.org.json.JSONObject;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The Class SyslogSubscriber is used to write log messages of a certain loglevel to syslog over UDP.
 *
 * The log may be sent to a syslog collector running on a remote system. The host defaults to the local host. Port
 * defaults to port 514 which is the default port for syslog. Each message is prefixed with a syslog priority derived
 * from the configured facility and the level of the message.
 */
public class SyslogSubscriber extends LogSubscriber {

    /** The host. */
    private InetAddress host;

    /** The port. */
    private Integer port;

    /** The facility. */
    private Facility facility;

    /** The prefix. */
    private final String prefix;

    /** The socket. */
    private DatagramSocket socket;

    /** The priority prefix per log level. */
    private final Map<LogLevel, String> priorityCache = new HashMap<LogLevel, String>();

    /** The ILogNode used by the log manager. */
    private ILogNode logger;

    /** Syslog severities, hardcoded in the order of syslog.h. */
    private enum Level {
        /** Log emergency. */
        LOG_EMERG,
        /** Log alert. */
        LOG_ALERT,
        /** Log critical. */
        LOG_CRIT,
        /** Log err. */
        LOG_ERR,
        /** Log warning. */
        LOG_WARNING,
        /** Log notice. */
        LOG_NOTICE,
        /** Log info. */
        LOG_INFO,
        /** Log debug. */
        LOG_DEBUG
    }

    /** Syslog facilities, hardcoded in the order of syslog.h. */
    public enum Facility {
        /** Log kern. */
        LOG_KERN, // 0
        /** Log user. */
        LOG_USER, // 1
        /** Log mail. */
        LOG_MAIL, // 2
        /** Log daemon. */
        LOG_DAEMON, // 3
        /** Log auth. */
        LOG_AUTH, // 4
        /** Log syslog. */
        LOG_SYSLOG, // 5
        /** Log lpr. */
        LOG_LPR, // 6
        /** Log news. */
        LOG_NEWS, // 7
        /** Log uucp. */
        LOG_UUCP, // 8
        /** Log cron. */
        LOG_CRON, // 9
        /** Log authpriv. */
        LOG_AUTHPRIV, // 10
        /** Log ftp. */
        LOG_FTP, // 11
        /** Log ntp. */
        LOG_NTP, // 12
        /** Log logaudit. */
        LOG_LOGAUDIT, // 13
        /** Log logalert. */
        LOG_LOGALERT, // 14
        /** Log clock. */
        LOG_CLOCK, // 15
        /** Log local0. */
        LOG_LOCAL0, // 16
        /** Log local1. */
        LOG_LOCAL1, // 17
        /** Log local2. */
        LOG_LOCAL2, // 18
        /** Log local3. */
        LOG_LOCAL3, // 19
        /** Log local4. */
        LOG_LOCAL4, // 20
        /** Log local5. */
        LOG_LOCAL5, // 21
        /** Log local6. */
        LOG_LOCAL6, // 22
        /** Log local7. */
        LOG_LOCAL7 // 23
    };

    /**
     * Instantiates a new syslog subscriber, used for writing the content of log messages to syslog given a certain
     * loglevel.
     *
     * @param name the name of the syslog subscriber
     * @param level the loglevel of the syslog subscriber; all messages with lower severity will be ignored. messages
     * with higher severity will be logged.
     * @param logger the logger used by the log manager. used by the SyslogSubscriber to log error messages and status
     * of the subscriber
     * @param config a JSONObject containing initialization values
     * @throws LoggingException the logging exception
     * @throws JSONException if facility or prefix is missing
     */
    public SyslogSubscriber(String name, LogLevel level, ILogNode logger, JSONObject config) throws JSONException {
        super(name, level);

        this.logger = logger;
        if (config == null) {
            throw new IllegalArgumentException("SyslogSubscriber needs parameters (host,port,facility,prefix)");
        }

        // An absent "host" falls back to the local host with a warning. A name that does not
        // resolve fails construction with LoggingException.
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
                logger.warn("No host specified for SyslogSubscriber, using default value: localhost");
            } catch (UnknownHostException e) {
                throw new LoggingException("Unable to set default localhost value for SyslogSubscriber", e);
            }
        }

        // An absent "port" falls back to the standard syslog port 514.
        port = config.optInt("port", (Integer) null);
        if (port == null) {
            port = 514;
            logger.warn("No port specified for SyslogSubscriber, using default value: 514");
        }

        String facilityName = config.getString("facility");
        // Both "LOCAL0" and "LOG_LOCAL0" are accepted. Enum.valueOf is case-sensitive, so "local0"
        // fails.
        if (!facilityName.startsWith("LOG_")) {
            facilityName = "LOG_" + facilityName;
        }
        try {
            facility = Facility.valueOf(facilityName);
        } catch (IllegalArgumentException e) {
            // Enum.valueOf's IllegalArgumentException is rethrown as LoggingException.
            throw new LoggingException("Unknown syslog facility string: " + facilityName);
        }

        prefix = config.getString("prefix");

        try {
            // Creates an unconnected socket bound to any free local port. The target host and port
            // travel on each packet.
            socket = new DatagramSocket();
        } catch (SocketException e) {
            throw new LoggingException("Unable to open Datagram Socket for SyslogSubscriber", e);
        }

        // Needs facility to be set first. The cache is filled once and does not change afterwards.
        updatePriorityCache(facility);

        logger.debug(getDescription());
    }

    /**
     * Update the priority cache.
     *
     * @param facility the facility
     */
    private void updatePriorityCache(Facility facility) {
        // The syslog priority is facility * 8 + severity, built from the ordinals of the two
        // enums, so their order must match syslog.h. Example: LOG_LOCAL0 (16) with ERROR gives 16
        // * 8 + 3 = 131, sent as "<131> ".
        int facilityLevelIndex = (facility.ordinal() * 8);
        // TRACE shares the debug severity. Only these six levels get an entry.
        priorityCache.put(LogLevel.TRACE,
                "<" + (facilityLevelIndex + Level.LOG_DEBUG.ordinal()) + "> ");
        priorityCache.put(LogLevel.DEBUG,
                "<" + (facilityLevelIndex + Level.LOG_DEBUG.ordinal()) + "> ");
        priorityCache.put(LogLevel.INFO,
                "<" + (facilityLevelIndex + Level.LOG_INFO.ordinal()) + "> ");
        priorityCache.put(LogLevel.WARNING,
                "<" + (facilityLevelIndex + Level.LOG_WARNING.ordinal()) + "> ");
        priorityCache.put(LogLevel.ERROR,
                "<" + (facilityLevelIndex + Level.LOG_ERR.ordinal()) + "> ");
        priorityCache.put(LogLevel.CRITICAL,
                "<" + (facilityLevelIndex + Level.LOG_CRIT.ordinal()) + "> ");
    }

    public String getDescription() {
        return "Logging to unix syslog, host: " + host.getHostAddress() + ":" + port + " facility: " + facility
                + " prefix: " + prefix;
    }

    /*
     * (non-Javadoc)
     * @see com.dravivo.logging.LogSubscriber#processMessage(com.dravivo.logging.LogMessage)
     */
    @Override
    public void processMessage(LogMessage msg) {
        if (msg.message == null && msg.cause == null) {
            return;
        }
        if (msg.message != null) {
            // Splits on "\n". A trailing "\r" stays on its line, and trailing empty lines are
            // dropped.
            String[] lines = msg.message.toString().split("\\n");
            // A single-line message is sent without numbering. Otherwise "a\nb" becomes "(1/2) a"
            // and "(2/2) b", each in its own datagram.
            if (lines.length == 1) {
                sendUDP(getPrefix(msg), msg.message.toString());
            } else {
                for (int i = 0; i < lines.length; i++) {
                    String line = "(" + (i + 1) + "/" + lines.length + ") " + lines[i];
                    sendUDP(getPrefix(msg), line);
                }
            }
        }

        if (msg.cause != null) {
            StringBuilder line = new StringBuilder();
            ExceptionBuilder.buildException(line, msg.cause);
            // Exception text is always numbered, even when it fits on one line.
            String[] lines = line.toString().split("\\n");
            for (int i = 0; i < lines.length; i++) {
                String numberedLine = "(" + (i + 1) + "/" + lines.length + ") " + lines[i];
                sendUDP(getPrefix(msg), numberedLine);
            }
        }
    }

    /**
     * Send the message to syslog as UDP packets.
     * The message is split into chunks of at most 1024 bytes, each sent with the prefix in front.
     *
     * @param prefix the prefix, containing also data for the priority cache level.
     * @param message the message to log.
     */
    private void sendUDP(String prefix, String message) {
        try {
            // Chunks are counted in bytes of the platform default charset. A 2500-byte message
            // goes out as 1024, 1024 and 452 bytes, each with the full prefix in front. An empty
            // message sends nothing.
            int batch = 1024;
            byte[] prefixBytes = prefix.getBytes();
            byte[] msgBytes = message.getBytes();
            for (int i = 0; i < msgBytes.length; i = i + batch) {
                int end = Math.min(i + batch, msgBytes.length);
                byte[] msgChunk = Arrays.copyOfRange(msgBytes, i, end);
                byte[] prefMsg = concat(prefixBytes, msgChunk);
                try {
                    DatagramPacket p = new DatagramPacket(prefMsg, prefMsg.length, host, port);
                    socket.send(p);
                } catch (IOException e) {
                    // A failed packet is reported on System.err, and the remaining chunks are
                    // still tried.
                    System.err.println("Failed to send udp packet to syslog: "+Arrays.toString(e.getStackTrace()));
                }
            }
        } catch (Exception e) {
            // Catches anything else raised while preparing chunks, so a send problem never reaches
            // the caller.
            logger.error("Failed to send udp packet to syslog", e);
        }
    }

    /**
     * Concatenates a set of byte array's.
     *
     * @param arrays Byte arrays to be concatenated.
     * @return Byte array of all input byte arrays together.
     */
    private static byte[] concat(byte[]... arrays) {
        // Determine the length of the result array
        int totalLength = 0;
        for (byte[] array : arrays) {
            totalLength += array.length;
        }

        // create the result array
        byte[] result = new byte[totalLength];

        // copy the source arrays into the result array
        int currentIndex = 0;
        for (byte[] array : arrays) {
            System.arraycopy(array, 0, result, currentIndex, array.length);
            currentIndex += array.length;
        }

        return result;
    }

    /**
     * Gets the prefix.
     *
     * @param msg the log message
     * @return the prefix
     */
    private String getPrefix(LogMessage msg) {
        // The priority tag comes first, as syslog expects, followed by the configured prefix, the
        // level and the node.
        return priorityCache.get(msg.level) + this.prefix + ": " + msg.level + " - " + msg.prefix + ": ";
    }

}
