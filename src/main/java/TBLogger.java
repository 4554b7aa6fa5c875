/*
 * Sends log lines to stdout until setLogs redirects them to log/excelpreview.log under the given
 * path, as UTF-8 with autoflush. The constructor deletes any earlier log file, so each run starts
 * a fresh log.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

public class TBLogger {
    private String      mCurrentDirPath  = "";
    public  File        mLogFile         = null;
    /**
     * Defaults to stdout so println works before setLogs has been called.
     */
    private PrintWriter mSystemLog       = new PrintWriter(System.out);

    public TBLogger(String path) {
        mCurrentDirPath  = path;

        deleteLogs();
    }

    public String getLogFileName() {
        return (getLogDirName() + "/excelpreview.log");
    }
    public String getLogDirName() {
        return (mCurrentDirPath + "/log");
    }

    private boolean createDirs () {
        boolean ret = true;

        File logDir = new File (getLogDirName());
        if (!logDir.exists()) {
            if (!logDir.mkdir()) {
                ret = false;
                System.out.println ("Log Dir creations failed");
            }
        }

        return ret;
    }

    /**
     * If the file cannot be opened, the error goes to stderr and mSystemLog keeps its previous
     * writer, so logging continues there.
     */
    public void setLogs() {
        createDirs();

        File logFile = new File(getLogFileName());
        try {
            mSystemLog = new PrintWriter( new OutputStreamWriter
                ( new FileOutputStream( logFile ), "UTF-8" ), true );
        } catch (IOException e) {
            e.printStackTrace(System.err);
        }
    }

    public void   println(String str) {
        mSystemLog.println (str);
    }
    public void   println(Object obj) {
        mSystemLog.println (obj);
    }

    /**
     * PrintWriter does not throw on later writes, so println calls after this are silently lost.
     */
    public void   closeLogs() {
        mSystemLog.close();
    }

    private void deleteLogs() {
        File logFile = new File(getLogFileName());
        if (logFile.exists()) {
            logFile.delete();
        }
    }

    /**
     * Lets callers pass this writer to printStackTrace, so stack traces land in the same
     * destination as println output.
     */
    public PrintWriter getLogWriter() {
        return mSystemLog;
    }
}
