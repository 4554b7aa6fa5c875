/*
 * Runs one Excel report job whose settings come from a parameter XML file named by the first
 * argument. readXML has to run first, because TBLogger and ReturnFile both build their folders
 * from the tmppath value it reads. When onlyopen is "true", the existing output file is just
 * opened through cmd.exe. Otherwise the template is copied to tmp.xls under tmppath,
 * ExcelProcessor merges it with the data into the output file, and ReturnFile records "0" or "1".
 * The exit status is 1 only for bad parameters or an exception that reaches main, so callers read
 * the render outcome from the return file.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import oracle.xdo.parser.v2.DOMParser;
import oracle.xdo.parser.v2.XMLDocument;
import oracle.xdo.template.ExcelProcessor;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ExcelPreview {
	/**
	 * Source template path; the processor reads a copy of it, never this file.
	 */
	private String      mTemplate;
	private String      mData;
	private String      mTmpPath;
	private File        mOutFile;
	private String      mRetFile;
	private String      mLocale;
	/**
	 * Compared with "true" exactly, so "True" or " true" takes the full render path.
	 */
	private String      mOnlyOpen;
  protected TBLogger       mLg;
	private String      mTBHome;
	protected ReturnFile     mRf;
	private String      mTmpTemplate;
	/**
	 * Appended to mTmpPath, so both folders sit under tmppath, matching the ones TBLogger and
	 * ReturnFile use.
	 */
	private static String mLogDir  = "/log/";
	private static String mTmpDir  = "/tmp/";
	
	public static void main (String[] args) {
	    try {
	        ExcelPreview ep = new ExcelPreview();
	        // With no argument, args[0] throws, and the catch below exits with 1. readXML returns
	        // false when any expected tag is missing or empty.
	        if (!ep.readXML(args[0])) {
	            System.exit(1);
	        }
	        // The logger can only be built here, since its folder comes from mTmpPath. Its
	        // constructor deletes the previous log, and setLogs moves output from stdout to the
	        // log file.
	        ep.mLg = new TBLogger (ep.mTmpPath);
	        ep.mLg.setLogs();
	        ep.mLg.println("Start Excel Preview");
	        ep.mLg.println("only open: " + ep.mOnlyOpen);
	
	        if (ep.mOnlyOpen.equals("true")) {
	            ep.mLg.println("Only Open");
	            ep.mLg.println("File: " + ep.mOutFile.getAbsolutePath());
	            // The path is placed inside double quotes in the command below, so a quote or
	            // control character in it would end or break that quoting. Such paths are refused
	            // before running anything.
	            if (!isQuotablePath(ep.mOutFile.getAbsolutePath())) {
	                ep.mLg.println("Invalid output file name");
	                ep.mLg.closeLogs();
	                System.exit(1);
	            }
	            // Open the output file with its associated application, using its short path name
	            ep.runCmd ("cmd.exe /C FOR %a In (\"" + ep.mOutFile.getAbsolutePath() + "\") DO START %~sa");
	            ep.mLg.println("Only Open End");
	            ep.mLg.closeLogs();
	            return;
	        }
	
	        // Makes the log and tmp folders under tmppath before ReturnFile writes into tmp.
	        ep.createDirs();
	        ep.mRf = new ReturnFile (ep.mTmpPath);
	        // Removes the result file left by an earlier run, so a failure before
	        // createReturnFile leaves no stale result behind.
	        if (!ep.mRf.deleteReturnFile()) {
	            ep.mLg.println("Return File delete failed.");
	        }
	
	        // ExcelProcessor is pointed at this copy, so the file named by mTemplate is only ever
	        // read by copyFiles.
	        ep.mTmpTemplate = ep.mTmpPath + "/tmp.xls";
	
	        ep.mLg.println("mTemplate: " + ep.mTemplate);
	        ep.mLg.println("mTmpTemplate: " + ep.mTmpTemplate);
	        boolean copied = ep.copyFiles(new File(ep.mTemplate), new File(ep.mTmpTemplate));
	
	        // Writes "0" to RunXDO_ret_e.txt before rendering starts, so that file exists whatever
	        // the render outcome.
	        ep.mRf.createReturnFileE();
	
	        // Outcome is written as "0" on success and "1" on failure (a failed template copy included)
	        // into RunXDO_ret.txt.
	        if (copied && ep.runXDO()) {
	            ep.mRf.createReturnFile(true);
	            ep.mLg.closeLogs();
	        } else {
	            ep.mLg.closeLogs();
	            ep.mRf.createReturnFile(false);
	        }
	    } catch (Exception e) {
	        // Goes to stderr rather than the log, because the failure may come before the logger
	        // exists.
	        e.printStackTrace();
	        System.exit(1);
	    }
	
	    System.exit(0);
  }
	
  /**
   * Sets the template copy, the data and the output path, then process() writes the output file.
   * Any exception is written to the log and reported as false, never rethrown.
   */
  private boolean runXDO () {
        try {
            ExcelProcessor processor = new ExcelProcessor ();
            processor.setTemplate      (mTmpTemplate);
            processor.setData          (mData); 
            processor.setOutput        (mOutFile.getAbsolutePath());
 
            processor.process();
        } catch (Exception e) {            
            e.printStackTrace(mLg.getLogWriter());
            return false;
        }
        return true;
  }   

  /**
   * Runtime.exec(String) splits the command on whitespace, and cmd.exe /C then runs the rest as
   * one line. Each line the process writes to stdout is copied to the log until that stream ends;
   * failures are logged, not thrown.
   */
  public void runCmd(String cmd) {
        try{
             mLg.println("runCmd Start");
             Process process = Runtime.getRuntime().exec(cmd);
             InputStream is = process.getInputStream();
             BufferedReader br = new BufferedReader(new InputStreamReader(is));
             String line;
             while ((line = br.readLine()) != null) {
                  mLg.println(line);
             }
        } catch (Exception e) {            
            e.printStackTrace(mLg.getLogWriter());
        }

        mLg.println("runCmd End");
  }

  /**
   * For example, C:\out\a.xls passes, while a path containing a double quote or a tab (0x09) fails
   * at that character.
   */
  private static boolean isQuotablePath(String path) {
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            if (c == '"' || c < 0x20) {
                return false;
            }
        }
        return true;
  }

  private String getUniqueFileName() {
        long timeL = System.currentTimeMillis();
        int    ran = (int)(Math.random() * 100);

        return (Integer.toString(ran) + Long.toString(timeL) + "tmp.xls");
  }
	
  /**
   * Each setting is the text of the first child of the first element with that tag. Because
   * whitespace is preserved, values keep any spaces around them. A missing or empty tag makes
   * item(0) or getFirstChild() return null, and the resulting exception is caught and reported as
   * false.
   */
  private boolean readXML(String pParamFile) throws Exception {
        try {
            DOMParser domParser = new DOMParser();

            domParser.setPreserveWhitespace(true);
            //Parse the parameter file
            FileInputStream fis = new FileInputStream(pParamFile);
            domParser.parse(fis);

            //Get the generated DOM Document object
            XMLDocument xmlDocument = domParser.getDocument();
            fis.close();

            Element root = xmlDocument.getDocumentElement();
            NodeList list = null;
            Node el = null;

            list = root.getElementsByTagName("template");
            el = list.item(0);
            mTemplate = el.getFirstChild().getNodeValue();

            list = root.getElementsByTagName("data");
            el = list.item(0);
            mData = el.getFirstChild().getNodeValue();

            list = root.getElementsByTagName("out");
            el = list.item(0);
            mOutFile = new File(el.getFirstChild().getNodeValue());

            list = root.getElementsByTagName("return");
            el = list.item(0);
            mRetFile = el.getFirstChild().getNodeValue();
            
            list = root.getElementsByTagName("tmppath");
            el = list.item(0);
            mTmpPath = el.getFirstChild().getNodeValue();
            
            list = root.getElementsByTagName("locale");
            el = list.item(0);
            mLocale = el.getFirstChild().getNodeValue();
            
            list = root.getElementsByTagName("onlyopen");
            el = list.item(0);
            mOnlyOpen = el.getFirstChild().getNodeValue();
		} catch (Exception e) {
            e.printStackTrace();
            return false;
		}
        return true;
        
  }
  
	private String[] getLanguageLocale() {
		String localeStr = mLocale.trim();
		String retA[] = new String[2];
		
		int pos = localeStr.indexOf("_");
		if ( pos < 0 ) {
			pos = localeStr.indexOf("-");
		}
		retA[0] = localeStr.substring(0, pos);
		retA[1] = localeStr.substring(pos+1);
		
		return retA;
	}
	
    private boolean createDirs() {
        boolean ret  = true;

        File logDir = new File (mTmpPath+mLogDir);
        File tmpDir = new File (mTmpPath+mTmpDir);
        if (!logDir.exists()) {
            if (!logDir.mkdir()) {
                ret = false;
                System.out.println ("Log Dir creations failed");
            }
        }
        if (!tmpDir.exists()) {
            if (!tmpDir.mkdir()) {
                ret = false;
                System.out.println ("Tmp Dir creations failed");
            }
        }

        return ret;
    }

    /**
     * Copy errors are logged and reported as false.
     */
    private boolean copyFiles(File in, File out) {
        // Both streams are closed by try-with-resources, and an existing output file is
        // overwritten. With a 256-byte buffer, a 1000-byte file is copied in four reads: 256, 256,
        // 256 and 232 bytes.
        try (FileInputStream input = new FileInputStream(in);
             FileOutputStream output = new FileOutputStream(out)) {
            byte[] buf = new byte[256];
            int len;
            while((len = input.read(buf)) != -1) {
                output.write(buf, 0, len);
            }
            output.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace(mLg.getLogWriter());
            return false;
        } catch (IOException e) {
            e.printStackTrace(mLg.getLogWriter());
            return false;
        }
        return true;
    }

}
