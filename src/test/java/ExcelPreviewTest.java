/*
 * Tests run ExcelPreview as its own JVM and check what it leaves behind. run writes params.xml
 * into the temporary folder, starts the child with this JVM's java binary and classpath, and
 * returns its exit code. Each test then reads the filled workbook, tmp/RunXDO_ret.txt,
 * tmp/RunXDO_ret_e.txt and log/excelpreview.log from that folder. The template field is read by
 * run, so a test that changes it must do so before calling run; JUnit gives each test a fresh
 * instance.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs ExcelPreview as it is run, in a child JVM, on a parameter file written into a temporary folder. */
public class ExcelPreviewTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Relative path, resolved against the working directory, which the child inherits because the
     * ProcessBuilder sets none.
     */
    private String template = "example/template.xls";

    private File work() {
        return tmp.getRoot();
    }

    private String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(work(), path).toPath()), StandardCharsets.UTF_8);
    }

    private int run(String data, String out, String onlyOpen) throws Exception {
        File params = new File(work(), "params.xml");
        // Values are pasted in as raw text, so run("", ...) yields an empty data element, which
        // emptyParameterExitsOneWithoutResultFiles relies on.
        String xml = "<params><template>" + template + "</template><data>" + data + "</data>"
            + "<out>" + out + "</out><return>ret.txt</return><tmppath>" + work() + "</tmppath>"
            + "<locale>en_US</locale><onlyopen>" + onlyOpen + "</onlyopen></params>";
        Files.write(params.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
            "-cp", System.getProperty("java.class.path"), "ExcelPreview", params.getPath());
        // stubs/ first on PATH, so that open-only mode finds the cmd.exe stand-in
        pb.environment().put("PATH", new File("stubs").getAbsolutePath() + File.pathSeparator
            + System.getenv("PATH"));
        // Both streams go to console.txt, so the child never stalls on an unread pipe.
        pb.redirectErrorStream(true).redirectOutput(new File(work(), "console.txt"));
        return pb.start().waitFor();
    }

    @Test
    public void previewFillsTheTemplateWithTheData() throws Exception {
        File out = new File(work(), "out.xls");
        assertEquals(0, run("example/data.xml", out.getPath(), "false"));
        try (Workbook wb = WorkbookFactory.create(out)) {
            Sheet sheet = wb.getSheetAt(0);
            assertEquals("Customer", sheet.getRow(0).getCell(0).getStringCellValue());
            assertEquals("Example Trading Ltd.", sheet.getRow(0).getCell(1).getStringCellValue());
            // The amount is compared as text, because the filled cell is set from the XML
            // element's text content.
            assertEquals("1250.00", sheet.getRow(3).getCell(1).getStringCellValue());
        }
        assertEquals("0", read("tmp/RunXDO_ret.txt").trim());
        assertEquals("0", read("tmp/RunXDO_ret_e.txt").trim());
        assertTrue(new File(work(), "log/excelpreview.log").isFile());
    }

    @Test
    public void failedProcessingWritesOneAndLogsTheStackTrace() throws Exception {
        // Exit code 0 even though processing fails; the failure shows only as "1" in
        // RunXDO_ret.txt and a logged FileNotFoundException.
        assertEquals(0, run("example/missing.xml", new File(work(), "out.xls").getPath(), "false"));
        assertEquals("1", read("tmp/RunXDO_ret.txt").trim());
        assertEquals("0", read("tmp/RunXDO_ret_e.txt").trim());
        assertTrue(read("log/excelpreview.log").contains("java.io.FileNotFoundException"));
    }

    @Test
    public void missingTemplateFailsInsteadOfFillingAnEarlierCopy() throws Exception {
        // Leaves a valid tmp.xls in the folder, so the test can show that a missing template still
        // yields "1" and no output.
        Files.copy(new File("example/template.xls").toPath(), new File(work(), "tmp.xls").toPath());
        template = "example/missing.xls";
        File out = new File(work(), "out.xls");
        assertEquals(0, run("example/data.xml", out.getPath(), "false"));
        assertEquals("1", read("tmp/RunXDO_ret.txt").trim());
        assertFalse(out.exists());
    }

    @Test
    public void emptyParameterExitsOneWithoutResultFiles() throws Exception {
        // With no data path the child is expected to exit 1 before writing either result file.
        assertEquals(1, run("", new File(work(), "out.xls").getPath(), "false"));
        assertFalse(new File(work(), "tmp/RunXDO_ret.txt").exists());
        assertFalse(new File(work(), "tmp/RunXDO_ret_e.txt").exists());
    }

    @Test
    public void openOnlyStartsTheOutputFile() throws Exception {
        File out = new File(work(), "my preview.xls");
        // An empty file is enough here; the space in its name checks that the whole path reaches
        // the START line.
        Files.write(out.toPath(), new byte[0]);
        assertEquals(0, run("example/data.xml", out.getPath(), "true"));
        String nl = System.lineSeparator();
        // The expected log lines are joined with the platform separator, in the order start,
        // command, end, then Only Open End.
        assertTrue(read("log/excelpreview.log").contains("runCmd Start" + nl + "START " + out.getAbsolutePath() + nl
            + "runCmd End" + nl + "Only Open End" + nl));
    }

    @Test
    public void openOnlyRefusesAQuoteInTheOutputPath() throws Exception {
        // A quote in the path must be refused before any command is run, hence the check that
        // runCmd Start is absent.
        assertEquals(1, run("example/data.xml", new File(work(), "a\"b.xls").getPath(), "true"));
        String log = read("log/excelpreview.log");
        assertTrue(log.contains("Invalid output file name"));
        assertFalse(log.contains("runCmd Start"));
    }
}
