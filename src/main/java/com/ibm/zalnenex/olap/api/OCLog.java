/*
 * Static trace facility for the whole package. Every trace variant goes through writeToLog. That
 * method echoes the message to standard output when console tracing is on. It appends the message
 * as UTF-8 to a log file once setLogFileName has opened one. It forwards the message to a bridge
 * message manager when one is registered. The flags, file streams and timer are static, so a
 * setting made by one caller affects all others. Open the file with setLogFileName before tracing
 * to it, and call close at the end to release its streams.
 */
package com.ibm.zalnenex.olap.api;

import com.zalnenex.mdx.cvbridge.IBridgeMessageManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;

/**
 * 
 * This is a static log class to enable trace writing 
 * methods to be called from all of the classes in the package.
 * 
 *  
 */
public class OCLog {

    /**
     * Destination switches read by writeToLog and isActive; all start off, so nothing is written
     * until a caller turns one on.
     */
    private static boolean toConsole = false;
    private static boolean toCCFile = false;
    private static boolean toFile = false;

    private static String logFileName = null;
    /**
     * Baseline for getElapsed, taken when the class loads and moved by resetTimer.
     */
    private static long start = System.currentTimeMillis();

    /**
     * fos is the single underlying file. ps and osw both wrap it: ps serves stack traces and
     * System.err, and osw serves UTF-8 trace text.
     */
    private static FileOutputStream fos = null;
    private static OutputStreamWriter osw = null;
    private static PrintStream ps = null;

    private static IBridgeMessageManager bridgeMsgMgr = null;

    /**
     * Severities accepted by trace; writeToLog maps them to bridge severities, and any other value
     * is treated like debug.
     */
    public static final int LOG_SEV_DEBUG = 0;
    public static final int LOG_SEV_INFO = 1;
    public static final int LOG_SEV_WARNING = 2;
    public static final int LOG_SEV_ERROR = 3;

    public static void directTraceToConsole(boolean toConsole) {
        OCLog.toConsole = toConsole;
    }
    
    public static void directTraceToControlCenterFile (boolean toCCFile) {
        OCLog.toCCFile = toCCFile;
    }

    public static void setLogFileName(String logFileName) {
        // Only the first call takes effect, and later names are ignored. toFile is set before the
        // file is opened, so if opening fails the flag stays true while osw stays null, which is
        // why writeToLog also checks osw.
        if (toFile != true) {
            OCLog.logFileName = logFileName;
            toFile = true;
            try {
                OCLog.fos = new FileOutputStream(logFileName);
                OCLog.ps = new PrintStream(fos);
                OCLog.osw = new OutputStreamWriter(fos, "UTF-8");
            } catch (Exception e) {
                System.out.println("Exception opening log: " + e.getMessage());
            }
        }
    }

    /**
     * Points System.err at the log file's PrintStream; does nothing until setLogFileName has
     * opened the file.
     */
    public static void redirectStdOutputToFile() {
        try {
            if (OCLog.ps != null) {
                System.setErr(OCLog.ps);
            }
        } catch (Exception e) {
            System.out.println("Exception redirecting standard out to file: "
                            + e.getMessage());
        }
    }

    public static void redirectStdOutputToBridgeMsgMgr(
                    IBridgeMessageManager bridgeMsgMgr) {
        // Passing null stops forwarding to the bridge.
        OCLog.bridgeMsgMgr = bridgeMsgMgr;
    }

    public static void trace(String message) {
        OCLog.writeToLog(message, OCLog.LOG_SEV_DEBUG);
    }
    
    public static void trace(String message, int severity) {
        OCLog.writeToLog(message, severity);
    }
    
    public static void traceWithBlankLine(String message) {
        OCLog.writeToLog(message, OCLog.LOG_SEV_DEBUG);
        OCLog.writeToLog("", OCLog.LOG_SEV_DEBUG);
    }

    public static void traceFn(String functionName, String message) {
        OCLog.writeToLog("Function: " + functionName + " - " + message, OCLog.LOG_SEV_DEBUG);
    }

    public static void resetTimer() {
        OCLog.start = System.currentTimeMillis();
    }

    /**
     * Milliseconds since the class loaded or since the last resetTimer call; one timer is shared
     * by all callers.
     */
    public static long getElapsed() {
        return System.currentTimeMillis() - OCLog.start;
    }

    /**
     * Indicates whether there is somewhere to write to
     * @return true if there is somewhere to write to
     */
    public static boolean isActive() { 
        return OCLog.toFile || OCLog.toCCFile || OCLog.toConsole;
    }
        
    private static void writeToLog(String message, int severity) {
        if (OCLog.toConsole) {
            System.out.println(message);
        }
        if (OCLog.toCCFile) {
        }
        // Each message is flushed at once so the file holds every line written so far, even if
        // close is never called.
        if (OCLog.toFile && osw != null) {
            try {
                osw.write(message + System.getProperty("line.separator"));
                osw.flush();
            } catch (IOException e) {
                System.out.println("I/O exception writing to log file: "
                                + e.getMessage());
            }
        }
        if (OCLog.bridgeMsgMgr != null) {
            // map the log severity to the bridge message manager severity
            int owi_severity = 1;
            if (severity == OCLog.LOG_SEV_INFO) {
                owi_severity = 4;
            } else if (severity == OCLog.LOG_SEV_WARNING) {
                owi_severity = 5;
            } else if (severity == OCLog.LOG_SEV_ERROR) {
                owi_severity = 6;
            }
            OCLog.bridgeMsgMgr.logMessage("CVB_INFO_OTHER_MSG",
                            new Object[] { message },
                            owi_severity,
                            null);            
        }
    }

    public static void logUncaughtException(Throwable t) {
        // With a log file open, the message goes through the UTF-8 writer, and the stack trace
        // goes straight through ps.
        if (OCLog.toFile != false && OCLog.ps != null && t != null) {
            OCLog.trace(t.getMessage());
            t.printStackTrace(ps);
        }
        if (OCLog.toCCFile) {
            try {
                // Reassigns the shared fos and ps to this file, so a later close or redirect acts
                // on these streams rather than the log file's.
                fos = new FileOutputStream("OlapCenterException.txt");
                ps = new PrintStream(fos);
                t.printStackTrace(ps);
                OCLog.writeToLog("An uncaught exception occurred." +
                        "The exception information was written to the file OlapCenterException.txt", 
                        OCLog.LOG_SEV_ERROR);
            } catch (Exception e) {
                System.out.println("Exception opening exception file: "
                        + e.getMessage());
            }
        }
    }
    
    public static void close() {
        // Closes osw before ps and fos so its buffered text reaches the file first; nothing is
        // closed when no file was ever requested.
        if (OCLog.toFile) {
            try {
                if (osw != null) {
                    osw.close();
                }
                if (ps != null) {
                    ps.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e) {
                System.out.println("Exception closing log: " + e.getMessage());
            }
        }
    }


}
