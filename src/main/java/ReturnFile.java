/*
 * Writes one-line status files, "0" for success and "1" for failure, into the tmp folder under the
 * path given to the constructor. The folder is created on demand before each write.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

public class ReturnFile {
    private   static final String mReturnFileName   = "RunXDO_ret.txt";
    private   static final String mReturnFileNameE  = "RunXDO_ret_e.txt";
    private String mCurrentDirPath  = "";
    public  File   mReturnFile    = null;

    public ReturnFile(String path) {
        mCurrentDirPath  = path;
    }

    /**
     * A file that does not exist counts as deleted; false comes only when an existing file cannot
     * be removed.
     */
    public boolean deleteReturnFile() {
        File retFile = new File(getReturnFilePath(mReturnFileName));
        if (retFile.exists()) {
            if (!retFile.delete()) {
                return false;
            }
        }

        return true;
    }

    private String getReturnFilePath(String pFile) {
        return (getTmpDirName() + pFile);
    }

    private String getTmpDirName() {
        return (mCurrentDirPath + "/tmp/");
    }

    /**
     * mkdir creates only the last level, so the base path passed in must already exist.
     */
    private boolean createDirs () {
        boolean ret = true;

        File tmpDir = new File (getTmpDirName());
        if (!tmpDir.exists()) {
            if (!tmpDir.mkdir()) {
                ret = false;
            }
        }
 
        return ret;
    }

    public void createReturnFileE() {
        createFile(mReturnFileNameE, true);
    }
    public void createReturnFile(boolean pRet) {
        createFile(mReturnFileName, pRet);
    }

    /**
     * Each call replaces the whole file. If the file cannot be opened, the error goes to stderr
     * and the caller is not told.
     */
    private void createFile(String pFile, boolean pRet) {
        createDirs();

        File retFile = new File(getReturnFilePath(pFile));
        try {
            PrintWriter retPw = new PrintWriter( new OutputStreamWriter
                ( new FileOutputStream( retFile ), "UTF-8" ), true );
            if (pRet) {
                retPw.println("0");
            } else {
                retPw.println("1");
            }
            retPw.close();
        } catch (IOException e) {
            e.printStackTrace(System.err);
        }
    }
}
