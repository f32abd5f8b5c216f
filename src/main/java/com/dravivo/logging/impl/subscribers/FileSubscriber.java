package com.dravivo.logging.impl.subscribers;

import com.dravivo.logging.ILogNode;
import com.dravivo.logging.LogLevel;
import com.dravivo.logging.LogMessage;
import com.dravivo.logging.LogSubscriber;
import com.dravivo.logging.impl.ExceptionBuilder;
import com.dravivo.thirdparty.org.json.JSONException;
import com.dravivo.thirdparty.org.json.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The Class FileSubscriber is used to write log messages of a certain loglevel to a logfile.
 *
 * The FileSubscriber supports log rotation: when the size of the logfile rises above a certain threshold in bytes, it
 * is renamed and a new file is started.
 *
 * The number of rotated files is limited by a maximum rotation value (max_rotate).
 */
public class FileSubscriber extends LogSubscriber {

    /** The logfile. */
    private final File logfile;

    /** The file writer. */
    private FileWriter fw;

    /**
     * The size in bytes above which the log file is rotated.
     */
    private Long maxSize;

    /**
     * The maximum number of times the log file is rotated or the number of rotation log files.
     */
    private Integer maxRotate;

    /** The number of bytes that has been written to logfile. */
    private long byteswritten = 0L;

    /** The ILogNode used by the log manager. */
    private final ILogNode logger;

    /** The line separator of the current platform. */
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    /** The SimpleDateFormat used to format the timestamp as a string. */
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS ");

    /**
     * Instantiates a new file subscriber, used for writing the content of log messages to a file given a certain
     * loglevel.
     *
     * @param name the name of the file subscriber
     * @param level the loglevel of the file subscriber; all messages with lower severity will be ignored. messages with
     * higher severity will be logged.
     * @param logger the logger used by the log manager. used by the FileSubscriber to log error messages and status of
     * the subscriber
     * @param config a JSONObject containing initialization values
     * @throws IOException Signals that an I/O exception has occurred.
     * @throws JSONException if no filename is given
     */
    public FileSubscriber(String name, LogLevel level, ILogNode logger, JSONObject config)
            throws IOException, JSONException {
        super(name, level);
        this.logger = logger;

        if (config == null) {
            throw new IllegalArgumentException("FileSubscriber needs parameters (filename,max_size,max_rotation)");
        }

        // getString throws JSONException when "filename" is missing. Surrounding whitespace is
        // trimmed off the path.
        String filename = config.getString("filename");
        logfile = new File(filename.trim());
        // This is only a warning; a file under /tmp or /var/tmp is still used.
        if (logfile.getAbsolutePath().startsWith("/tmp/") || logfile.getAbsolutePath().startsWith("/var/tmp/")) {
            logger.warn("FileSubscriber: logging to insecure file location /tmp or /var/tmp");
        }

        // With a null default, an absent "max_size" comes back as null, so the fallback below
        // applies. 2097152 is 2048 * 1024, which getDescription shows as 2048KiB.
        maxSize = config.optLong("max_size", (Long) null);
        if (maxSize == null) {
            maxSize = 2097152L;
            logger.debug("FileSubscriber: no max_size specified, using default value: 2048 KB");
        }

        // Same pattern as max_size: an absent "max_rotate" falls back to 10.
        maxRotate = config.optInt("max_rotate", (Integer) null);
        if (maxRotate == null) {
            maxRotate = 10;
            logger.debug("FileSubscriber: no max_rotate specified, using default value: 10");
        }

        // Append mode keeps the existing content. Counting starts at the current file length, so
        // after a restart the file keeps growing toward the same limit.
        fw = new FileWriter(logfile, true);
        byteswritten = logfile.length();

        // A file already at or above the limit is rotated at startup. With max_rotate 0 it is left
        // as is until the first message.
        if (byteswritten >= maxSize) {
            if (maxRotate > 0) {
                rotate();
            }
        }

        logger.info(getDescription());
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

        // The size is checked before writing, so the file can grow past maxSize by one message's
        // lines before the next message rotates it.
        if (byteswritten > maxSize) {
            rotate();
        }

        String date = sdf.format(new Date(msg.timestamp));

        try {
            if (msg.message != null) {
                StringBuilder line = new StringBuilder();
                line.append(date);
                line.append(msg.level.toString()).append(" - ");
                line.append(msg.prefix).append(": ");
                line.append(msg.message).append(LINE_SEPARATOR);
                fw.write(line.toString());
                byteswritten += line.length();
            }

            if (msg.cause != null) {
                StringBuilder line = new StringBuilder();
                line.append(date);
                line.append(msg.level.toString()).append(" - ");
                line.append(msg.prefix).append(": ");
                ExceptionBuilder.buildException(line, msg.cause);
                line.append(LINE_SEPARATOR);
                fw.write(line.toString());
                byteswritten += line.length();
            }
            // Flushed per message, so the file holds each message as soon as processMessage
            // returns.
            fw.flush();
        } catch (IOException e) {
            // On a write error the message is dropped and the subscriber stays registered.
            logger.error(e);
        }
    }

    /**
     * Rotate the logfiles.
     */
    private synchronized void rotate() {
        try {
            // The writer is closed before the file is renamed.
            fw.close();

            String logfileName = logfile.getCanonicalPath();

            // delete the last file, if it is there.
            File f = new File(logfileName + '.' + maxRotate);
            // With max_rotate 10 this removes name.10, freeing the slot that name.9 moves into.
            if (f.isFile()) {
                f.delete();
            }

            // Example with max_rotate 3: the loop moves .2 to .3, .1 to .2, .0 to .1, then the
            // live file to .0. That keeps up to four rotated files.
            File source;
            File dest;
            // from the highest number towards 0, rotate the logfiles. Starting at the highest number, this increments
            // the rotation number and writes it to the filesystem.
            for (int i = maxRotate; i >= 0; i--) {
                // if i == 0, it must point to the actual logfile, not a rotation file.
                if (i == 0) {
                    source = logfile;
                } else {
                    source = new File(logfileName + '.' + (i - 1));
                }
                if (source.isFile()) {
                    dest = new File(logfileName + '.' + i);
                    source.renameTo(dest);
                }
            }
            // Reopens an empty file under the original name, and the counter restarts at zero.
            fw = new FileWriter(logfile, true);
            byteswritten = 0;

            // notify observers of the rotation
            notifyAdminHandler();
        } catch (IOException e) {
            logger.error(e);
        }
    }

    /**
     * Notify the observers that the log was rotated, passing the most recently rotated file. Waits roughly 10 seconds
     * for observers to turn up; this blocks the logging while waiting.
     *
     * @throws IOException
     */
    private void notifyAdminHandler() throws IOException {
        // Polls up to 100 times at 100 ms, about 10 seconds, while holding this object's lock,
        // unless the thread is interrupted.
        Boolean hasObservers = countObservers() != 0;
        int i = 0;
        while (!hasObservers && i < 100) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                logger.error(e);
                // Keep the interrupt for the caller and stop waiting.
                Thread.currentThread().interrupt();
                break;
            }
            hasObservers = countObservers() != 0;
            i++;
        }
        if (hasObservers) {
            setChanged();
            // name.0 is the file that was just rotated out.
            notifyObservers(new File(logfile.getCanonicalPath() + "." + 0));
        } else {
            logger.debug("No observers found, no notification of log rotation will be sent");
        }
    }

    public String getDescription() {
        // Integer division: 2097152 bytes shows as 2048.
        return "Logging to file: " + logfile + ", max size: " + (maxSize / 1024) + "KiB, max rotation: " + maxRotate;
    }

    public File getFile() {
        return logfile;
    }
}
