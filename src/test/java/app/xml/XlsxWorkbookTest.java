/*
 * Builds a one-sheet workbook in memory, writes it as a zip and reads every entry back into a map
 * of part name to UTF-8 text. The checks then look for text fragments in four parts: shared
 * strings, the sheet, the workbook and the styles.
 */
package app.xml;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class XlsxWorkbookTest {

	@Test
	public void writesSheetWithSharedStringsFormulaAndStyle() throws Exception {
		XlsxWorkbook workbook = new XlsxWorkbook();
		XlsxWorkbook.Sheet sheet = workbook.newNamedSheet("Strings");
		XlsxWorkbook.CellFormat bold = workbook.createFormat(workbook.copyFont());
		XlsxWorkbook.Sheet.Row row = sheet.addRow();
		row.addSharedString(0, "Key").setStyle(bold);
		row.addSharedString(1, "Hello & goodbye");
		// The formula is only looked for as text in the sheet XML; nothing here evaluates it.
		row.addFormula(2, "LEN(B1)");
		XlsxWorkbook.CellFormat framed = workbook.createFormat(workbook.copyFont());
		framed.border = workbook.newBorder();
		framed.border.left.style = XlsxWorkbook.BorderSide.BorderStyle.mediumDashed;
		// The styles check below expects this enum constant written as centerContinuous, while
		// mediumDashed appears unchanged.
		framed.alignment = new XlsxWorkbook.CellAlignment(XlsxWorkbook.CellAlignment.HorizontalAlignment.CenterContinuous);
		row.addSharedString(3, "Title").setStyle(framed);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertTrue(workbook.write(RuntimeEnvironment.getApplication(), out));

		Map<String, String> parts = new HashMap<>();
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(out.toByteArray()))) {
			// Each entry is read to its end before getNextEntry moves on, so every part lands
			// whole in the map.
			for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
				parts.put(e.getName(), new String(zip.readAllBytes(), "UTF-8"));
			}
		}
		String shared = parts.get("xl/sharedStrings.xml");
		assertTrue(shared.contains("Key"));
		// The ampersand has to come out escaped as an XML entity in the shared strings part.
		assertTrue(shared.contains("Hello &amp; goodbye"));
		String sheetXml = parts.get("xl/worksheets/sheet" + 1 + ".xml");
		assertTrue(sheetXml, sheetXml.contains("LEN(B1)"));
		// t="s" marks a cell whose value is an index into the shared strings table.
		assertTrue(sheetXml.contains("t=\"s\""));
		assertTrue(parts.get("xl/workbook.xml").contains("Strings"));
		String styles = parts.get("xl/styles.xml");
		assertTrue(styles, styles.contains("style=\"mediumDashed\""));
		assertTrue(styles, styles.contains("horizontal=\"centerContinuous\""));
	}
}
