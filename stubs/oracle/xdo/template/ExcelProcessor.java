// Stand-in for the maker's Excel template processor, which is not to be had. Opens the template
// workbook with Apache POI, replaces each string cell whose whole text is <?NAME?> with the text of
// the first NAME element of the XML data file (empty where there is none), and writes the workbook
// to the output path. Every failure is thrown to the caller.
package oracle.xdo.template;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.xdo.parser.v2.DOMParser;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ExcelProcessor {
    private static final Pattern MARKER = Pattern.compile("<\\?([\\w.:-]+)\\?>");
    private String mTemplate;
    private String mData;
    private String mOutput;

    public void setTemplate(String pTemplate) {
        mTemplate = pTemplate;
    }

    public void setData(String pData) {
        mData = pData;
    }

    public void setOutput(String pOutput) {
        mOutput = pOutput;
    }

    public void process() throws Exception {
        DOMParser parser = new DOMParser();
        try (InputStream in = new FileInputStream(mData)) {
            parser.parse(in);
        }
        Element root = parser.getDocument().getDocumentElement();

        try (InputStream in = new FileInputStream(mTemplate);
             Workbook workbook = WorkbookFactory.create(in)) {
            for (Sheet sheet : workbook) {
                for (Row row : sheet) {
                    for (Cell cell : row) {
                        if (cell.getCellType() != CellType.STRING) {
                            continue;
                        }
                        Matcher m = MARKER.matcher(cell.getStringCellValue());
                        if (m.matches()) {
                            Node value = root.getElementsByTagName(m.group(1)).item(0);
                            cell.setCellValue(value == null ? "" : value.getTextContent());
                        }
                    }
                }
            }
            try (OutputStream out = new FileOutputStream(mOutput)) {
                workbook.write(out);
            }
        }
    }
}
