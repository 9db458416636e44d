/*
 * Holds a spreadsheet in memory as sheets, rows and cells plus workbook-wide lists of fonts,
 * fills, borders, formats and shared strings, and serializes it as an XLSX zip package. Each style
 * object stores its position in its owning list as index, and cells, rows, columns and formats
 * refer to styles by writing that index. Sheets create rows, rows create cells, and shared-string
 * cells intern their text into the workbook's one table through the sheet's workbook reference at
 * the moment the value is set. write() then emits every package part through XmlWriter into a zip
 * held in memory, and only at the end copies the bytes to the caller's stream. Indices are fixed
 * when an object is created, so styles and strings must be added through the workbook before
 * write() is called.
 */
package app.xml;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.zip.ZipOutputStream;

public class XlsxWorkbook {

    /**
     * Each list element's index equals its position in the list, because every add method uses the
     * list size as the new index. write() emits the lists in order, so an index is also the
     * element's ID in styles.xml.
     */
    private List<Sheet> sheets;
    private List<Font> fonts;
    private List<CellStyle> cellStyles;
    private List<CellFormat> cellStyleFormats;
    private List<CellFormat> cellFormats;
    private List<Dxf> dxfs;
    private List<DrawingPart> drawings;
    private List<Fill> fills;
    private List<CellBorder> borders;
    private List<NumberFormat> numberFormats;

    private ExternalTheme externalTheme;
    private ExternalStyles externalStyles;

    /**
     * One table for the whole workbook; cells on every sheet reach it through Sheet.workbook, so
     * string indices are shared across sheets.
     */
    private SharedStrings sharedStrings;
    private int nextId = 0;
    private DecimalFormat decimalFormat = null;
    /**
     * Written to core.xml as dc:creator only when non-null.
     */
    private String author;
    /**
     * Written to app.xml as the Application element only when non-null.
     */
    private String application;
    private Fill defaultFill;
    private CellBorder defaultBorder;
    private Font defaultFont;
    private CellFormat defaultCellFormat;
    /**
     * Written as the activeTab attribute of the one workbookView element in workbook.xml.
     */
    int activeTab = 0;

    /**
     * Builds the baseline styles before any user style exists: font 0, fills 0 and 1, border 0,
     * cell format 0, cell style format 0 and the "Normal" cell style. The steps run in this order
     * because createDefaultFormat reads defaultFont, defaultFill and defaultBorder; if they were
     * still null, format 0 would carry no fontId, fillId or borderId.
     */
    public XlsxWorkbook() {
        sheets = new ArrayList<Sheet>();
        fonts = new ArrayList<Font>();
        cellFormats = new ArrayList<CellFormat>();
        cellStyleFormats = new ArrayList<CellFormat>();
        cellStyles = new ArrayList<CellStyle>();
        dxfs = new ArrayList<Dxf>();
        drawings = new ArrayList<DrawingPart>();
        fills = new ArrayList<Fill>();
        borders = new ArrayList<CellBorder>();
        numberFormats = new ArrayList<NumberFormat>();

        // Takes index 0, since fonts is still empty here.
        defaultFont = new Font(fonts.size());
        fonts.add(defaultFont);
        defaultFont.size = 10;
        defaultFont.color = new Color(Color.IndexedColor.Black);
        defaultFont.name = "Arial";
        defaultFont.family = 2;
        defaultFont.scheme = "minor";
        // The none pattern becomes fill 0.
        defaultFill = newFill(Fill.FillPattern.none);

        // Fill 1 is kept only in the list, not in a field; it holds index 1, so the first fill a
        // caller adds gets index 2.
        newFill(Fill.FillPattern.lightGray);
        // Border 0; its sides have black color but an undefined style, so it writes an empty
        // border element.
        defaultBorder = newBorder();
        // Becomes cellXfs entry 0, which is the format a cell uses when it has no style attribute.
        defaultCellFormat = createDefaultFormat();
        // Built directly with index 0 instead of through addCellFormat, because it belongs to
        // cellStyleFormats and must not take a slot in cellFormats.
        CellFormat f = new CellFormat(0, defaultFont, defaultFill, defaultBorder);
        cellStyleFormats.add(f);
        CellStyle cs = new CellStyle();
        // Points the Normal style at cellStyleXfs entry 0 through the style's xfId attribute.
        cs.xfId = f.index;
        cs.name = "Normal";
        cs.builtinId = 0;
        cellStyles.add(cs);
        sharedStrings = new SharedStrings();
    }

    /**
     * Appends a border whose index is the current list size. Its four sides start with black color
     * and an undefined style, so nothing is drawn until a side's style is set.
     */
    public CellBorder newBorder() {
        CellBorder b = new CellBorder(borders.size());
        borders.add(b);
        return b;
    }

    /**
     * Index is the list size before the add; after the constructor this first yields 2.
     */
    public Fill addFill(Fill.PatternFill p) {
        Fill f = new Fill(fills.size(), p);
        fills.add(f);
        return f;
    }

    /**
     * Wraps the enum in a PatternFill with no colors; the enum name is written verbatim as
     * patternType.
     */
    public Fill newFill(Fill.FillPattern p) {
        return addFill(new Fill.PatternFill(p));
    }

    /**
     * Appends a new font at the next index with the default font's size, name, family, scheme and
     * color. The Color reference is assigned, not duplicated, so the new font and the default font
     * hold the same Color object.
     */
    public Font copyFont() {
        Font f = new Font(fonts.size());
        f.color = defaultFont.color;
        f.size = defaultFont.size;
        f.name = defaultFont.name;
        f.family = defaultFont.family;
        f.scheme = defaultFont.scheme;
        fonts.add(f);
        return f;
    }

    /**
     * Each call appends a new entry with its own index, even when an equal one exists; nothing is
     * deduplicated.
     */
    public CellFormat createDefaultFormat() {
        return addCellFormat(defaultFont, defaultFill, defaultBorder);
    }

    /**
     * Combines the given font with the default fill and border; the font should already be in this
     * workbook's list, since only its index is written.
     */
    public CellFormat createFormat(Font font) {
        return addCellFormat(font, defaultFill, defaultBorder);
    }

    /**
     * The new format's index is its position in cellFormats, which is the value cells and rows
     * write as their s attribute.
     */
    public CellFormat addCellFormat(Font font, Fill fill, CellBorder border) {
        CellFormat f = new CellFormat(cellFormats.size(), font, fill, border);
        cellFormats.add(f);
        return f;
    }

    /**
     * The Sheet constructor reads sheets.size() before this add, so the first sheet gets index 1,
     * the second 2, and so on.
     */
    public Sheet newSheet() {
        Sheet sheet = new Sheet(this);
        sheets.add(sheet);
        return sheet;
    }

    public Sheet newNamedSheet(String name) {
        Sheet sheet = newSheet();
        // A null or empty name keeps the constructor's default of "Sheet" plus the index.
        if (name != null && name.length() > 0) sheet.name = name;
        return sheet;
    }

    /**
     * Writes every part of the package in turn: content types, document properties, package and
     * workbook relationships, shared strings, styles, workbook, worksheets with their
     * relationships, then drawings and their images. It returns false only for a null stream. Any
     * other failure is rethrown unchecked through sneakyThrow, and since all bytes go to a memory
     * buffer first, nothing reaches outputStream unless every part succeeded. On success the
     * caller's stream is closed.
     */
    public boolean write(Context context, OutputStream outputStream) {
        try {
            if (outputStream == null) {
                return false;
            }
            // The zip is built fully in memory, so memory use grows with the whole package size,
            // images included.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ZipOutputStream zos = new ZipOutputStream(baos);
            XmlWriter xmlWriter = new XmlWriter(false);
            // Maps file extensions to default content types and gives each fixed part an explicit
            // override. The part names here must match the zip entry names used below, or readers
            // cannot type those parts.
            xmlWriter.openTagWithNamespace("Types", "http://schemas.openxmlformats.org/package/2006/content-types");
            xmlWriter.startTag("Default").stringAttribute("ContentType", "application/vnd.openxmlformats-package.relationships+xml").stringAttribute("Extension", "rels").closeEmptyTag();
            xmlWriter.startTag("Default").stringAttribute("ContentType", "application/xml").stringAttribute("Extension", "xml").closeEmptyTag();
            xmlWriter.startTag("Default").stringAttribute("ContentType", "image/png").stringAttribute("Extension", "png").closeEmptyTag();
            xmlWriter.startTag("Override").stringAttribute("ContentType", "application/vnd.openxmlformats-officedocument.extended-properties+xml").stringAttribute("PartName", "/docProps/app.xml").closeEmptyTag();
            xmlWriter.startTag("Override").stringAttribute("ContentType", "application/vnd.openxmlformats-package.core-properties+xml").stringAttribute("PartName", "/docProps/core.xml").closeEmptyTag();
            xmlWriter.startTag("Override").stringAttribute("ContentType", "application/vnd.openxmlformats-officedocument.spreadsheetml.sharedStrings+xml").stringAttribute("PartName", "/xl/sharedStrings.xml").closeEmptyTag();
            xmlWriter.startTag("Override").stringAttribute("ContentType", "application/vnd.openxmlformats-officedocument.spreadsheetml.styles+xml").stringAttribute("PartName", "/xl/styles.xml").closeEmptyTag();
            xmlWriter.startTag("Override").stringAttribute("ContentType", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml").stringAttribute("PartName", "/xl/workbook.xml").closeEmptyTag();
            for (Sheet sheet : sheets) {
                // Uses the same sheet index that names the worksheet entry later, so sheet 2 is
                // declared here as /xl/worksheets/sheet2.xml.
                xmlWriter.startTag("Override").stringAttribute("ContentType", "application/vnd.openxmlformats-officedocument.spreadsheetml.worksheet+xml").stringAttribute("PartName", "/xl/worksheets/sheet" + sheet.index + ".xml").closeEmptyTag();
                if (sheet.hasDrawing()) {
                    // This names a drawing part that the later drawings loop writes only when the
                    // sheet's drawing object is also in the workbook's drawings list.
                    xmlWriter.startTag("Override").stringAttribute("ContentType", "application/vnd.openxmlformats-officedocument.drawing+xml").stringAttribute("PartName", "/xl/drawings/drawing" + sheet.drawing.index + ".xml").closeEmptyTag();
                }
            }
            xmlWriter.endElement();
            // Closes the Types element above and stores the buffered XML as the zip entry named
            // [Content_Types].xml.
            xmlWriter.writeZipTo(zos, "[Content_Types].xml");
            xmlWriter = new XmlWriter();
            xmlWriter.openTagWithNamespace("Properties", "http://schemas.openxmlformats.org/officeDocument/2006/extended-properties");

            if (application != null) xmlWriter.stringElement("Application", application);
            xmlWriter.endElement();
            xmlWriter.writeZipTo(zos, "docProps/app.xml");
            xmlWriter = new XmlWriter(false);
            xmlWriter.beginElement("cp:coreProperties").increaseIndent().attributeOnNewLine("xmlns:cp", "http://schemas.openxmlformats.org/package/2006/metadata/core-properties").attributeOnNewLine("xmlns:dc", "http://purl.org/dc/elements/1.1/").attributeOnNewLine("xmlns:dcterms", "http://purl.org/dc/terms/").attributeOnNewLine("xmlns:dcmitype", "http://purl.org/dc/dcmitype/").attributeOnNewLine("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance").beginChildren().decreaseIndent();
            // The created timestamp is the current time in UTC, as its 'Z' says.
            SimpleDateFormat created = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            created.setTimeZone(TimeZone.getTimeZone("UTC"));
            // The created value is written with the W3CDTF type attribute and second precision.
            xmlWriter.textElementWithAttribute("dcterms:created", "xsi:type", "dcterms:W3CDTF", created.format(Calendar.getInstance().getTime()));
            if (author != null) xmlWriter.stringElement("dc:creator", author);
            xmlWriter.endElement();
            xmlWriter.writeZipTo(zos, "docProps/core.xml");
            xmlWriter = new XmlWriter(false);
            // Package-level relationships: rId1 to the workbook, rId2 to app.xml, rId3 to
            // core.xml.
            xmlWriter.openTagWithNamespace("Relationships", "http://schemas.openxmlformats.org/package/2006/relationships");
            xmlWriter.startTag("Relationship").increaseIndent().attributeOnNewLine("Id", "rId1").stringAttribute("Target", "xl/workbook.xml").attributeOnNewLine("Type", "http://schemas.openxmlformats.org/officeDocument/2006/relationships/officeDocument").closeEmptyTag().decreaseIndent();
            xmlWriter.startTag("Relationship").increaseIndent().attributeOnNewLine("Id", "rId2").stringAttribute("Target", "docProps/app.xml").attributeOnNewLine("Type", "http://schemas.openxmlformats.org/officeDocument/2006/relationships/extended-properties").closeEmptyTag().decreaseIndent();
            xmlWriter.startTag("Relationship").increaseIndent().attributeOnNewLine("Id", "rId3").stringAttribute("Target", "docProps/core.xml").attributeOnNewLine("Type", "http://schemas.openxmlformats.org/package/2006/relationships/metadata/core-properties").closeEmptyTag().decreaseIndent();
            xmlWriter.endElement();
            xmlWriter.writeZipTo(zos, "_rels/.rels");
            xmlWriter = new XmlWriter(false);
            xmlWriter.openTagWithNamespace("Relationships", "http://schemas.openxmlformats.org/package/2006/relationships");
            // rId1 and rId2 are taken here by sharedStrings and styles, which is why each sheet's
            // relId starts at rId3, as index plus 2.
            xmlWriter.startTag("Relationship").stringAttribute("Id", "rId1").stringAttribute("Target", "sharedStrings.xml").stringAttribute("Type", "http://schemas.openxmlformats.org/officeDocument/2006/relationships/sharedStrings").closeEmptyTag();
            xmlWriter.startTag("Relationship").stringAttribute("Id", "rId2").stringAttribute("Target", "styles.xml").stringAttribute("Type", "http://schemas.openxmlformats.org/officeDocument/2006/relationships/styles").closeEmptyTag();
            for (Sheet sheet : sheets) {
                // The Id must equal the r:id written for the same sheet in workbook.xml below;
                // both come from sheet.relId.
                xmlWriter.startTag("Relationship").stringAttribute("Id", sheet.relId).stringAttribute("Target", "worksheets/sheet" + sheet.index + ".xml").stringAttribute("Type", "http://schemas.openxmlformats.org/officeDocument/2006/relationships/worksheet").closeEmptyTag();
            }
            xmlWriter.endElement();
            xmlWriter.writeZipTo(zos, "xl/_rels/workbook.xml.rels");
            xmlWriter = new XmlWriter();
            // Cells intern their strings when their values are set, so the table is already
            // complete here even though the worksheets are written later.
            sharedStrings.write(xmlWriter);
            xmlWriter.writeZipTo(zos, "xl/sharedStrings.xml");
            xmlWriter = new XmlWriter();
            // The sections go in the order numFmts, fonts, fills, borders, cellStyleXfs, cellXfs,
            // cellStyles, dxfs, the sequence the SpreadsheetML styleSheet schema requires. Each
            // count attribute is the size of its list.
            xmlWriter.openTagWithNamespace("styleSheet", "http://schemas.openxmlformats.org/spreadsheetml/2006/main");
            xmlWriter.beginElement("numFmts").intAttribute("count", numberFormats.size()).beginChildren();
            for (NumberFormat format : numberFormats) {
                format.write(xmlWriter);
            }
            xmlWriter.endElement();
            xmlWriter.beginElement("fonts").intAttribute("count", fonts.size()).beginChildren();
            for (Font font : fonts) {
                font.write(xmlWriter);
            }
            xmlWriter.endElement();
            xmlWriter.beginElement("fills").intAttribute("count", fills.size()).beginChildren();
            for (Fill fill : fills) {
                fill.write(xmlWriter);
            }
            xmlWriter.endElement();
            xmlWriter.beginElement("borders").intAttribute("count", borders.size()).beginChildren();
            for (CellBorder border : borders) {
                border.write(xmlWriter);
            }
            xmlWriter.endElement();
            xmlWriter.beginElement("cellStyleXfs").intAttribute("count", cellStyleFormats.size()).beginChildren();
            for (CellFormat cellStyleXf : cellStyleFormats) {
                cellStyleXf.write(xmlWriter);
            }
            xmlWriter.endElement();
            xmlWriter.beginElement("cellXfs").intAttribute("count", cellFormats.size()).beginChildren();
            for (CellFormat cellXf : cellFormats) {
                cellXf.write(xmlWriter);
            }
            xmlWriter.endElement();
            xmlWriter.beginElement("cellStyles").intAttribute("count", cellStyles.size()).beginChildren();
            for (CellStyle cellStyle : cellStyles) {
                cellStyle.write(xmlWriter);
            }
            xmlWriter.endElement();
            xmlWriter.beginElement("dxfs").intAttribute("count", dxfs.size()).beginChildren();
            for (Dxf dxf : dxfs) {
                dxf.write(xmlWriter);
            }
            xmlWriter.endElement();
            if (externalStyles != null) throw new NullPointerException();
            if (externalTheme != null) throw new NullPointerException();
            xmlWriter.endElement();
            xmlWriter.writeZipTo(zos, "xl/styles.xml");
            xmlWriter = new XmlWriter();
            xmlWriter.beginElement("workbook").increaseIndent().attributeOnNewLine("xmlns", "http://schemas.openxmlformats.org/spreadsheetml/2006/main").attributeOnNewLine("xmlns:r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships").beginChildren().decreaseIndent();
            xmlWriter.emptyElement("workbookPr");
            // A single workbook view whose activeTab comes from the activeTab field.
            xmlWriter.openTag("bookViews").emptyElementWithIntAttribute("workbookView", "activeTab", activeTab).endElement();
            xmlWriter.openTag("sheets");
            for (Sheet sheet : sheets) {
                // sheetId is the sheet's index and r:id its relId, so the sheet with index 1 is
                // written with sheetId 1 and r:id rId3; state is "visible" or "hidden" from the
                // visible flag.
                xmlWriter.startTag("sheet").stringAttribute("name", sheet.name).stringAttribute("r:id", sheet.relId).intAttribute("sheetId", sheet.index).stringAttribute("state", sheet.visibilityState()).closeEmptyTag();
            }
            xmlWriter.endElement();
            xmlWriter.endElement();
            xmlWriter.writeZipTo(zos, "xl/workbook.xml");
            // Each worksheet becomes its own entry named by its index. A sheet with a drawing also
            // gets a relationships part whose Id matches the r:id the worksheet wrote on its
            // drawing element.
            for (Sheet sheet : sheets) {
                xmlWriter = new XmlWriter();
                sheet.write(xmlWriter);
                xmlWriter.writeZipTo(zos, "xl/worksheets/sheet" + sheet.index + ".xml");
                if (sheet.hasDrawing()) {
                    xmlWriter = new XmlWriter();
                    xmlWriter.openTagWithNamespace("Relationships", "http://schemas.openxmlformats.org/package/2006/relationships");
                    // The target is relative to xl/worksheets, so ../drawings reaches xl/drawings.
                    xmlWriter.startTag("Relationship").stringAttribute("Id", sheet.drawing.relId).stringAttribute("Type", "http://schemas.openxmlformats.org/officeDocument/2006/relationships/drawing").stringAttribute("Target", "../drawings/drawing" + sheet.drawing.index + ".xml").closeEmptyTag();
                    xmlWriter.endElement();
                    xmlWriter.writeZipTo(zos, "xl/worksheets/_rels/sheet" + sheet.index + ".xml.rels");
                }
            }
            // Writes each drawing's XML, then a relationships part with one image relationship per
            // picture. Each image is stored as a PNG entry under xl/media while the relationships
            // XML is still being built, so image entries come before their rels entry in the zip.
            for (DrawingPart drawing : drawings) {
                xmlWriter = new XmlWriter();
                drawing.write(xmlWriter);
                xmlWriter.writeZipTo(zos, "xl/drawings/drawing" + drawing.index + ".xml");
                xmlWriter = new XmlWriter();
                xmlWriter.openTagWithNamespace("Relationships", "http://schemas.openxmlformats.org/package/2006/relationships");
                for (DrawingPart.DrawingImage image : drawing.images) {
                    xmlWriter.startTag("Relationship").stringAttribute("Id", image.relId).stringAttribute("Type", "http://schemas.openxmlformats.org/officeDocument/2006/relationships/image").stringAttribute("Target", "../media/image" + image.index + ".png").closeEmptyTag();
                    // toPngBytes may recycle the image's Bitmap, so each image's bytes can be
                    // produced only once per write.
                    XmlWriter.writeZipEntry(zos, "xl/media/image" + image.index + ".png", image.toPngBytes());
                }
                xmlWriter.endElement();
                xmlWriter.writeZipTo(zos, "xl/drawings/_rels/drawing" + drawing.index + ".xml.rels");
            }
            // finish() writes the zip's central directory into the buffer; it must come before
            // writeTo, or the copied bytes would not form a complete archive.
            zos.finish();
            // The whole archive reaches the caller in one copy; only after this are the streams
            // closed.
            baos.writeTo(outputStream);
            closeQuietly(baos);
            closeQuietly(zos);
            closeQuietly(outputStream);
            return true;
        } catch (Throwable t) {
            // sneakyThrow itself throws, so this throw is never reached; it only lets the compiler
            // accept the catch block as ending the method.
            throw sneakyThrow(t);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Inside the call T is inferred as RuntimeException, and the cast is erased at run time,
        // so a checked exception passes out without being declared or wrapped.
        throw (T) thrown;
    }

    /**
     * Ignores a null argument and swallows anything close() throws, so a failing close never hides
     * the method's result or an earlier exception.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (Throwable ignored) {
        }
    }

    private static String formatDate(Date d) {
        // The stored date is formatted to the minute in UTC, as its 'Z' says, so seconds are
        // dropped.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        // A time of 13:45:30 UTC is written with "T13:45Z", dropping the seconds.
        return df.format(d);
    }

    private static String escapeXml(String str) {
        // The ampersand must be replaced first; otherwise the "&" inside "&lt;" would be escaped
        // again into "&amp;lt;".
        str = str.replace("&", "&amp;");
        // Only ampersand and less-than are escaped here; setFormula adds the other three entities
        // itself. For example, a<b & c becomes a&lt;b &amp; c.
        str = str.replace("<", "&lt;");
        return str;
    }

    /**
     * Holds the views written inside a worksheet's sheetViews element; every Sheet adds one view
     * in its constructor.
     */
    private static class SheetViews {
        private List<SheetView> sheetViews = new ArrayList<SheetView>();

        /**
         * A value of -1 for an int field, or null for a string field, means the attribute is left
         * out of the output.
         */
        private static class SheetView {
            private int colorId = -1;
            private int defaultGridColor = -1;
            private int rightToLeft = -1;
            private String topLeftCell;
            private int showGridLines = -1;
            private int showRowColHeaders = -1;
            private int showRuler = -1;
            private int showFormulas = -1;
            private int showOutlineSymbols = -1;
            private int showWhiteSpace = -1;
            private int showZeros = -1;
            private int tabSelected = -1;
            private int workbookViewId = -1;
            private int windowProtection = -1;
            private String view;
            private int zoomScale = -1;
            private int zoomScaleNormal = -1;
            private int zoomScalePageLayoutView = -1;
            private int zoomScaleSheetLayoutView = -1;
            private List<XmlWriter.XmlElement> selections;

            /**
             * Attributes must all be added before beginChildren, which ends the start tag; the
             * selection elements are then written as children.
             */
            public void write(XmlWriter xmlWriter) {
                xmlWriter.beginElement("sheetView");
                if (colorId != -1) xmlWriter.intAttribute("colorId", colorId);
                if (defaultGridColor != -1) xmlWriter.intAttribute("defaultGridColor", defaultGridColor);
                if (rightToLeft != -1) xmlWriter.intAttribute("rightToLeft", rightToLeft);
                if (topLeftCell != null) xmlWriter.stringAttribute("topLeftCell", topLeftCell);
                if (showGridLines != -1) xmlWriter.intAttribute("showGridLines", showGridLines);
                if (showRowColHeaders != -1) xmlWriter.intAttribute("showRowColHeaders", showRowColHeaders);
                if (showRuler != -1) xmlWriter.intAttribute("showRuler", showRuler);
                if (showFormulas != -1) xmlWriter.intAttribute("showFormulas", showFormulas);
                if (showOutlineSymbols != -1) xmlWriter.intAttribute("showOutlineSymbols", showOutlineSymbols);
                if (showWhiteSpace != -1) xmlWriter.intAttribute("showWhiteSpace", showWhiteSpace);
                if (showZeros != -1) xmlWriter.intAttribute("showZeros", showZeros);
                if (tabSelected != -1) xmlWriter.intAttribute("tabSelected", tabSelected);
                if (workbookViewId != -1) xmlWriter.intAttribute("workbookViewId", workbookViewId);
                if (windowProtection != -1) xmlWriter.intAttribute("windowProtection", windowProtection);
                if (view != null) xmlWriter.stringAttribute("view", view);
                if (zoomScale != -1) xmlWriter.intAttribute("zoomScale", zoomScale);
                if (zoomScaleNormal != -1) xmlWriter.intAttribute("zoomScaleNormal", zoomScaleNormal);
                if (zoomScalePageLayoutView != -1) xmlWriter.intAttribute("zoomScalePageLayoutView", zoomScalePageLayoutView);
                if (zoomScaleSheetLayoutView != -1) xmlWriter.intAttribute("zoomScaleSheetLayoutView", zoomScaleSheetLayoutView);
                xmlWriter.beginChildren();
                if (selections != null) {
                    for (XmlWriter.XmlElement element : selections) {
                        element.writeTo(xmlWriter);
                    }
                }

                xmlWriter.endElement();
            }
        }

        /**
         * Writes sheetViews even when the list is empty.
         */
        public void write(XmlWriter xmlWriter) {
            xmlWriter.openTag("sheetViews");
            for (SheetView sheetView : sheetViews) {
                sheetView.write(xmlWriter);
            }
            xmlWriter.endElement();
        }
    }

    public static class CellProtection {
    }

    public static class ExternalTheme {
    }

    public static class ExternalStyles {
    }

    /**
     * Wraps the text of one t element for shared strings, rich text runs and phonetic runs.
     */
    public static class TextElement {
        /**
         * When true, the t element carries xml:space="preserve", which tells XML readers to keep
         * leading and trailing spaces.
         */
        public boolean preserveSpace = false;
        private String text;

        public TextElement(String text) {
            this.text = text;
        }

        public void write(XmlWriter xmlWriter) {
            // Null or empty text writes no t element at all.
            if (text != null && text.length() > 0) {
                if (preserveSpace) xmlWriter.textElementWithAttribute("t", "xml:space", "preserve", text);
                else xmlWriter.stringElement("t", text);
            }
        }
    }

    /**
     * Shared string table for xl/sharedStrings.xml. totalCount grows on every intern call while
     * the entry list holds each distinct string once; interning "a", "b", "a" gives indices 0, 1,
     * 0, a count of 3 and a uniqueCount of 2.
     */
    public static class SharedStrings {
        private final String namespace = "http://schemas.openxmlformats.org/spreadsheetml/2006/main";
        private int totalCount = 0;
        private List<SharedStringEntry> entries = new ArrayList<SharedStringEntry>();

        /**
         * One si element; its index must equal its position in the entries list, since cells store
         * that index as their value.
         */
        private static class SharedStringEntry {
            public TextElement text;
            private RichTextPart richText;
            private int index;
            private List<RichTextRun> runs;
            private List<PhoneticRun> phonetics;

            public SharedStringEntry(int index, String text) {
                this.runs = null;
                this.phonetics = null;
                this.index = index;
                this.text = new TextElement(text);
            }

            /**
             * Writes runs, then phonetic runs, then the plain text, each only when present.
             */
            private void write(XmlWriter xmlWriter) {
                xmlWriter.beginElement("si").beginChildren();
                if (runs != null) {
                    for (RichTextRun run : runs) {
                        run.write(xmlWriter);
                    }
                }

                if (phonetics != null) {
                    for (PhoneticRun run : phonetics) {
                        run.write(xmlWriter);
                    }
                }

                if (text != null) {
                    text.write(xmlWriter);
                }

                if (richText != null) {
                    throw new NullPointerException();
                } else {
                    xmlWriter.endElement();
                }
            }
        }

        public SharedStrings() {
        }

        // Returns the index of the string in the table, adding it if it is new.
        private int internString(String str) {
            // The string is escaped before the comparison, so lookups compare escaped forms with
            // the escaped text stored in entries. The search is linear, so each call costs one
            // pass over the table.
            str = XlsxWorkbook.escapeXml(str);
            // Counted before the lookup, so a repeated string still adds to count but not to
            // uniqueCount.
            ++this.totalCount;
            for (SharedStringEntry entry : entries) {
                if (entry.text != null && str.equals(entry.text.text)) {
                    return entry.index;
                }
            }

            // The index is taken from entryCount() before the add, which makes it equal to the new
            // entry's position.
            SharedStringEntry entry = new SharedStringEntry(entryCount(), str);
            addEntry(entry);
            return entry.index;
        }

        /**
         * Appends without checking that the entry's index matches its position; internString keeps
         * that true by passing entryCount() first.
         */
        public void addEntry(SharedStringEntry e) {
            entries.add(e);
        }

        public int entryCount() {
            return entries.size();
        }

        public void write(XmlWriter xmlWriter) {
            // count is every intern call and uniqueCount the number of entries.
            xmlWriter.beginElement("sst").stringAttribute("xmlns", "http://schemas.openxmlformats.org/spreadsheetml/2006/main").intAttribute("count", totalCount).intAttribute("uniqueCount", entryCount()).beginChildren();
            for (SharedStringEntry entry : entries) {
                entry.write(xmlWriter);
            }
            xmlWriter.endElement();
        }
    }

    /**
     * One xf record, used for both cellXfs and cellStyleXfs. The int flags use -1 to mean the
     * attribute is left out, and each object reference is written only as its index, so referenced
     * fonts, fills, borders and number formats must belong to this workbook's lists.
     */
    public static class CellFormat {
        public int applyAlignment = -1;
        public int applyBorder = -1;
        public int applyFill = -1;
        public int applyFont = -1;
        public int applyNumberFormat = -1;
        public int applyProtection;
        public int pivotButton = -1;
        public int quotePrefix = -1;
        public Font font;
        public Fill fill;
        private int index;
        public NumberFormat numberFormat;
        public CellFormat parentFormat;
        public CellAlignment alignment;
        public CellProtection protection;
        public CellBorder border;

        /**
         * The index must be the position the caller gives the format in its list; addCellFormat
         * passes the list size.
         */
        public CellFormat(int index, Font font, Fill fill, CellBorder border) {
            this.applyProtection = -1;
            this.index = index;
            this.font = font;
            this.fill = fill;
            this.border = border;
        }

        public void write(XmlWriter xmlWriter) {
            xmlWriter.beginElement("xf");
            // Written from formatId, the same id that the NumberFormat entry declares in numFmts.
            if (numberFormat != null) xmlWriter.intAttribute("numFmtId", numberFormat.formatId);

            if (applyNumberFormat != -1) {
                xmlWriter.intAttribute("applyNumberFormat", applyNumberFormat);
            }

            // xfId refers to the parent format's index, which is meant to be an entry in
            // cellStyleXfs.
            if (parentFormat != null) xmlWriter.intAttribute("xfId", parentFormat.index);
            if (font != null) xmlWriter.intAttribute("fontId", font.index);

            if (applyFont != -1) {
                xmlWriter.intAttribute("applyFont", applyFont);
            }

            if (fill != null) xmlWriter.intAttribute("fillId", fill.index);

            if (applyFill != -1) {
                xmlWriter.intAttribute("applyFill", applyFill);
            }

            if (border != null) xmlWriter.intAttribute("borderId", border.index);

            if (applyBorder != -1) {
                xmlWriter.intAttribute("applyBorder", applyBorder);
            }

            if (pivotButton != -1) xmlWriter.intAttribute("pivotButton", pivotButton);

            if (quotePrefix != -1) {
                xmlWriter.intAttribute("quotePrefix", quotePrefix);
            }

            if (applyAlignment != -1) {
                xmlWriter.intAttribute("applyAlignment", applyAlignment);
            }

            if (applyProtection != -1) {
                xmlWriter.intAttribute("applyProtection", applyProtection);
            }

            // The only child written is the optional alignment element.
            xmlWriter.beginChildren();
            if (alignment != null) alignment.write(xmlWriter);
            if (protection != null) {
                throw new NullPointerException();
            } else {
                xmlWriter.endElement();
            }
        }
    }

    /**
     * Holds worksheet-wide row and column defaults; -1 in any field except defaultRowHeight means
     * its attribute is left out.
     */
    public static class SheetFormat {
        public int baseColWidth = -1;
        public int customHeight = -1;
        float defaultColWidth = -1.0F;
        float defaultRowHeight;
        public int outlineLevelCol;
        public int outlineLevelRow;
        public int thickBottom;
        public int thickTop;
        public int zeroHeight;

        public SheetFormat() {
            // Chained assignment sets both outline levels to -1, meaning unset.
            this.outlineLevelCol = this.outlineLevelRow = -1;
            this.thickBottom = this.thickTop = -1;
            this.zeroHeight = -1;
        }

        public void write(XmlWriter xmlWriter) {
            xmlWriter.startTag("sheetFormatPr");
            if (baseColWidth != -1) {
                xmlWriter.intAttribute("baseColWidth", baseColWidth);
            }
            if (customHeight != -1) {
                xmlWriter.intAttribute("customHeight", customHeight);
            }
            // The float is compared with the int -1 after promotion, so only exactly -1.0 counts
            // as unset.
            if(defaultColWidth != -1) xmlWriter.floatAttribute("defaultColWidth", defaultColWidth);
            // Written unconditionally; Sheet sets it to 15 so the attribute always has a value.
            xmlWriter.floatAttribute("defaultRowHeight", defaultRowHeight);
            if (outlineLevelCol != -1) {
                xmlWriter.intAttribute("outlineLevelCol", outlineLevelCol);
            }

            if (outlineLevelRow != -1) {
                xmlWriter.intAttribute("outlineLevelRow", outlineLevelRow);
            }

            if (thickBottom != -1) {
                xmlWriter.intAttribute("thickBottom", thickBottom);
            }

            if (thickTop != -1) {
                xmlWriter.intAttribute("thickTop", thickTop);
            }

            if (zeroHeight != -1) {
                xmlWriter.intAttribute("zeroHeight", zeroHeight);
            }

            xmlWriter.closeEmptyTag();
        }
    }

    /**
     * A worksheet holding columns, rows ordered by row number, an optional drawing and view
     * settings. Its index names its zip entry and sheetId, and relId links it from workbook.xml.
     */
    public static class Sheet {
        private String relId;
        private String name;
        private int index;
        private List<Column> columns;
        private List<Row> rows;
        private List<MergeCell> mergeCells;
        private DrawingPart drawing;
        private boolean visible = true;
        private List<XmlWriter.XmlElement> prefixNodes;
        private OptionalSection optionalSection;
        private PageSetup pageSetup;
        private SheetViews sheetViews = new SheetViews();
        private SheetFormat sheetFormat = new SheetFormat();
        public XlsxWorkbook workbook;
        private PageMargins pageMargins = new PageMargins();
        /**
         * Holds the row number of the most recent addRowAt call, not the largest one: addRowAt(5)
         * then addRowAt(2) leaves 2.
         */
        public int lastRowIndex;

        public Sheet(XlsxWorkbook workbook) {
            // Uses one more than the current sheet count; newSheet adds the sheet only after this,
            // so numbering starts at 1.
            this(workbook, workbook.sheets.size() + 1);
        }

        public Sheet(XlsxWorkbook workbook, int index) {
            this.columns = new ArrayList<Column>();
            this.rows = new ArrayList<Row>();
            this.workbook = workbook;
            // For index 1 the defaults are the name "Sheet1" and relId "rId3", matching the
            // workbook relationship written for this sheet.
            this.index = index;
            this.name = "Sheet" + index;
            this.relId = "rId" + (index + 2);
            this.sheetFormat.defaultRowHeight = 15.0F;
            // Every sheet starts with one view on workbook view 0, showing row and column headers
            // and gridlines.
            SheetViews.SheetView sheetView = new SheetViews.SheetView();
            sheetView.workbookViewId = 0;
            sheetView.showRowColHeaders = 1;
            sheetView.showGridLines = 1;
            this.sheetViews.sheetViews.add(sheetView);
        }

        private String visibilityState() {
            return this.visible ? "visible" : "hidden";
        }

        private boolean hasDrawing() {
            return this.drawing != null;
        }

        /**
         * The index is zero-based and becomes the one-based min and max, so index 0 writes min="1"
         * max="1". Columns are written in the order added, without sorting.
         */
        public Column addColumn(int index, float width) {
            Column col = new Column(index);
            col.width = width;
            col.customWidth = 1;
            columns.add(col);
            return col;
        }

        public Row addRow() {
            // Uses the row count plus one, not lastRowIndex plus one: after a single addRowAt(10),
            // addRow creates row 2, which addRowAt places before row 10.
            return addRowAt(rows.size() + 1);
        }

        /**
         * Keeps rows sorted by rowIndex. A row past the current last one is appended; otherwise it
         * is inserted before the first existing row whose index is not smaller. Duplicates are
         * kept: inserting 3 into rows 1, 3, 5 gives 1, new 3, old 3, 5.
         */
        public Row addRowAt(int rowIndex) {
            lastRowIndex = rowIndex;
            Row row = new Row(this, rowIndex);
            int count = rows.size();
            if (count == 0 || rows.get(count - 1).rowIndex < rowIndex) {
                rows.add(row);
                return row;
            }

            // find the insertion point that keeps rows ordered by index
            int i;
            // The scan starts at the second-to-last row because the last row is already known not
            // to be smaller; it stops at the first row below rowIndex, or at -1 so the row goes
            // first.
            for (i = rows.size() - 2; i >= 0 && rows.get(i).rowIndex >= rowIndex; --i) {
            }

            rows.add(i + 1, row);
            return row;
        }

        /**
         * Writes the worksheet children in the order sheetViews, sheetFormatPr, cols, sheetData,
         * mergeCells, pageMargins, drawing, matching the schema's element sequence. Any prefix
         * elements come first.
         */
        public void write(XmlWriter xmlWriter) {
            xmlWriter.beginElement("worksheet").increaseIndent().attributeOnNewLine("xmlns", "http://schemas.openxmlformats.org/spreadsheetml/2006/main").attributeOnNewLine("xmlns:r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships").beginChildren().decreaseIndent();
            if (prefixNodes != null) {
                for (XmlWriter.XmlElement element : prefixNodes) {
                    element.writeTo(xmlWriter);
                }
            }

            sheetViews.write(xmlWriter);
            sheetFormat.write(xmlWriter);
            // The cols element is left out when no column was added.
            if (columns.size() > 0) {
                xmlWriter.openTag("cols");
                for (Column column : columns) {
                    column.write(xmlWriter);
                }
                xmlWriter.endElement();
            }

            // sheetData is always written, even with no rows, and rows appear in their sorted list
            // order.
            xmlWriter.openTag("sheetData");
            for (Row row : rows) {
                row.write(xmlWriter);
            }
            xmlWriter.endElement();

            if (mergeCells != null && mergeCells.size() > 0) {
                xmlWriter.beginElement("mergeCells").intAttribute("count", mergeCells.size()).beginChildren();
                for (MergeCell mc : mergeCells) {
                    mc.write(xmlWriter);
                }
                xmlWriter.endElement();
            }

            if (optionalSection != null) throw new NullPointerException();
            pageMargins.write(xmlWriter);
            if (pageSetup != null) throw new NullPointerException();
            // Refers to the drawing by its relId; the sheet relationships part written in
            // XlsxWorkbook.write uses the same Id.
            if (hasDrawing()) xmlWriter.emptyElementWithAttribute("drawing", "r:id", drawing.relId);
            xmlWriter.endElement();
        }

        /**
         * Settings for one column range; -1 fields are left out on write. bestFit starts at 1, so
         * it is written unless changed.
         */
        public static class Column {
            private float width = -1.0F;
            private int bestFit = 1;
            private int customWidth = -1;
            int maxColumn;
            private int index;
            public int hidden = -1;
            int outlineLevel = -1;
            int collapsed = -1;
            int phonetic = -1;
            private CellFormat style;
            int minColumn;

            public Column(int index) {
                this.index = index;
                // Stores one-based bounds for a single column: index 0 gives min and max 1.
                this.minColumn = this.maxColumn = index + 1;
            }

            /**
             * The format's index, a position in cellXfs, is what gets written as style.
             */
            public void setStyle(CellFormat style) {
                this.style = style;
            }

            public void write(XmlWriter xmlWriter) {
                xmlWriter.startTag("col").intAttribute("min", minColumn).intAttribute("max", maxColumn);
                if (width != -1) {
                    xmlWriter.floatAttribute("width", width);
                }
                if (customWidth != -1) {
                    xmlWriter.intAttribute("customWidth", customWidth);
                }
                if (bestFit != -1) {
                    xmlWriter.intAttribute("bestFit", bestFit);
                }
                if (hidden != -1) {
                    xmlWriter.intAttribute("hidden", hidden);
                }
                if (style != null) xmlWriter.intAttribute("style", style.index);
                if (outlineLevel != -1) xmlWriter.intAttribute("outlineLevel", outlineLevel);
                if (collapsed != -1) xmlWriter.intAttribute("collapsed", collapsed);
                if (phonetic != -1) xmlWriter.intAttribute("phonetic", phonetic);
                xmlWriter.closeEmptyTag();
            }

            // Converts a zero-based column index to its letter name (0 -> A, 26 -> AA).
            public static String columnName(int i) {
                // Works as bijective base 26: each pass takes the low letter, then the quotient
                // minus one becomes the rest of the name. The input must be zero or more; a
                // negative remainder would give a character before 'A'.
                StringBuilder builder = new StringBuilder();

                do {
                    builder.insert(0, (char) (65 + i % 26));
                    i /= 26;
                } while (i-- > 0);

                return builder.toString();
            }
        }

        private static class MergeCell {
            public void write(XmlWriter xmlWriter) {
                throw new NullPointerException();
            }
        }

        /**
         * Rich text runs written as an is element; a RichText cell holds one of these as its
         * value.
         */
        public static class InlineString {
            private List<RichTextRun> runs = new ArrayList<RichTextRun>();

            public void write(XmlWriter xmlWriter) {
                xmlWriter.beginElement("is").beginChildren();
                for (RichTextRun run : runs) {
                    run.write(xmlWriter);
                }
                xmlWriter.endElement();
            }
        }

        /**
         * One sheetData row. The -1 fields are left out on write, and the cells stay sorted by
         * column index.
         */
        public static class Row {
            /**
             * Written verbatim as the spans attribute when non-null.
             */
            String spans;
            public float height = -1.0F;
            private Sheet sheet;
            public int rowIndex;
            private List<Cell> cells = new ArrayList<Cell>();
            /**
             * When set, each new cell from addCell starts with this format.
             */
            private CellFormat defaultCellStyle;
            public CellFormat rowStyle;
            /**
             * Written only alongside s when rowStyle is set, whatever its value then.
             */
            public int customFormat = -1;
            public int hidden = -1;
            int outlineLevel = -1;
            int collapsed = -1;
            public int customHeight = -1;
            int phonetic = -1;
            int thickBottom = -1;
            int thickTop = -1;

            public Row(Sheet sheet, int rowIndex) {
                this.sheet = sheet;
                this.rowIndex = rowIndex;
            }

            /**
             * The column is zero-based, as Column.columnName expects: 0 writes as A. A cell past
             * the last column is appended; otherwise it goes before the first cell whose column is
             * not smaller, so duplicate columns are kept with the newest first.
             */
            public Cell addCell(int column) {
                Cell cell = new Cell(sheet, column, rowIndex);
                if (defaultCellStyle != null) cell.setStyle(defaultCellStyle);
                int count = cells.size();
                if (count != 0 && cells.get(count - 1).columnIndex >= column) {
                    // find the insertion point that keeps cells ordered by column
                    int i;
                    // Starts at the second-to-last cell because the last one is already known not
                    // to be smaller, and stops at the first smaller column or at -1.
                    for (i = cells.size() - 2; i >= 0 && cells.get(i).columnIndex >= column; --i) {
                    }
                    cells.add(i + 1, cell);
                    return cell;
                }
                cells.add(cell);
                return cell;
            }

            public Cell addSharedString(int column, String value) {
                // A null or empty string still yields a shared-string cell, but with no value, so
                // it is written as an empty c element.
                Cell cell = addCell(column);
                cell.setSharedString(value);
                return cell;
            }

            public Cell addFormula(int column, String formula) {
                // The cell's type stays Number, so it is written with t="n" around the formula.
                Cell cell = addCell(column);
                cell.setFormula(formula);
                return cell;
            }

            public void write(XmlWriter xmlWriter) {
                // The r attribute is the row's one-based number as stored, with no check against
                // its position in the list.
                xmlWriter.beginElement("row").intAttribute("r", rowIndex);
                if (hidden != -1) xmlWriter.intAttribute("hidden", hidden);
                if (outlineLevel != -1) xmlWriter.intAttribute("outlineLevel", outlineLevel);
                if (collapsed != -1) xmlWriter.intAttribute("collapsed", collapsed);
                if (rowStyle != null) {
                    xmlWriter.intAttribute("s", rowStyle.index);
                    xmlWriter.intAttribute("customFormat", customFormat);
                }

                if (phonetic != -1) xmlWriter.intAttribute("ph", phonetic);
                if (height != -1) xmlWriter.floatAttribute("ht", height);
                if (customHeight != -1) xmlWriter.intAttribute("customHeight", customHeight);
                if (thickBottom != -1) xmlWriter.intAttribute("thickBot", thickBottom);
                if (thickTop != -1) xmlWriter.intAttribute("thickTop", thickTop);
                if (spans != null) xmlWriter.stringAttribute("spans", spans);
                xmlWriter.beginChildren();
                // Cells are written in the sorted order addCell kept.
                for (Cell cell : cells) {
                    cell.write(xmlWriter);
                }
                xmlWriter.endElement();
            }
        }

        /**
         * One cell. Its value must have the Java type that write() casts to for the cell's type:
         * Integer for SharedString, Integer or Double for Number, Boolean, Date, InlineString for
         * RichText, and String for StringX and Error.
         */
        public static class Cell {
            public int columnIndex;
            private int rowIndex;
            private Sheet sheet;
            private CellType type;
            private int cellMetadata = -1;
            private int valueMetadata = -1;
            private int phonetic = -1;
            private CellFormat style;
            private Object value;
            private CellFormula formula;

            public Cell(Sheet sheet, int columnIndex, int rowIndex) {
                this.sheet = sheet;
                this.columnIndex = columnIndex;
                this.rowIndex = rowIndex;
                // New cells are typed Number until a setter changes the type.
                type = CellType.Number;
            }

            /**
             * Drops one leading "=" and escapes the text for XML. escapeXml runs first so the
             * ampersands of the later entities are not escaped again; =IF(A1>0,"y","n") is stored
             * as IF(A1&gt;0,&quot;y&quot;,&quot;n&quot;).
             */
            private void setFormula(String formula) {
                if (formula != null) {
                    if (formula.startsWith("=")) formula = formula.substring(1);
                    formula = XlsxWorkbook.escapeXml(formula);
                    formula = formula.replace(">", "&gt;");
                    formula = formula.replace("'", "&apos;");
                    formula = formula.replace("\"", "&quot;");
                }
                // A null formula still creates a CellFormula, holding null text.
                this.formula = new CellFormula(formula);
            }

            public void setStyle(CellFormat style) {
                this.style = style;
            }

            public void setSharedString(String stringValue) {
                // The stored value is the table index as an Integer; interning happens now, so the
                // string is counted even if the cell is never written.
                if (stringValue != null && stringValue.length() != 0)
                    value = sheet.workbook.sharedStrings.internString(stringValue);
                else {
                    value = null;
                }
                // The type is set even for an empty string, so such a cell still writes t="s".
                type = CellType.SharedString;
            }

            public void write(XmlWriter xmlWriter) {
                // A cell with neither value nor formula is written as a single empty element;
                // startTag pairs with closeEmptyTag and beginElement with beginChildren and
                // endElement, as elsewhere here.
                boolean isNull = value == null && formula == null;
                if (isNull) xmlWriter.startTag("c");
                else xmlWriter.beginElement("c");

                // Column index 2 in row 5 gives the reference "C5".
                xmlWriter.stringAttribute("r", Column.columnName(columnIndex) + rowIndex);
                if (style != null) xmlWriter.intAttribute("s", style.index);

                if (cellMetadata != -1) {
                    xmlWriter.intAttribute("cm", cellMetadata);
                }

                if (valueMetadata != -1) {
                    xmlWriter.intAttribute("vm", valueMetadata);
                }

                if (phonetic != -1) {
                    xmlWriter.intAttribute("ph", phonetic);
                }

                // Every type writes a t attribute, including "n" for Number.
                switch (type) {
                    case SharedString:
                        xmlWriter.stringAttribute("t", "s");
                        break;
                    case Number:
                        xmlWriter.stringAttribute("t", "n");
                        break;
                    case Boolean:
                        xmlWriter.stringAttribute("t", "b");
                        break;
                    case Date:
                        xmlWriter.stringAttribute("t", "d");
                        break;
                    case RichText:
                        xmlWriter.stringAttribute("t", "inlineStr");
                        break;
                    case StringX:
                        xmlWriter.stringAttribute("t", "str");
                        break;
                    case Error:
                        xmlWriter.stringAttribute("t", "e");
                }

                if (isNull) {
                    xmlWriter.closeEmptyTag();
                } else {
                    xmlWriter.beginChildren();
                    // The formula child is written before the value, the order the cell schema
                    // requires.
                    if (formula != null) formula.write(xmlWriter);
                    if (value != null) {
                        switch (type) {
                            case SharedString:
                                // The value is the shared string table index set by
                                // setSharedString.
                                xmlWriter.intElement("v", (Integer) value);
                                break;
                            case Number:
                                if (value instanceof Integer) {
                                    xmlWriter.intElement("v", (Integer) value);
                                } else {
                                    xmlWriter.doubleElement("v", (Double) value);
                                }
                                break;
                            case Boolean:
                                // Booleans are stored as 1 or 0.
                                xmlWriter.intElement("v", (Boolean) value ? 1 : 0);
                                break;
                            case Date:
                                // Dates go through formatDate, so seconds are dropped and the time
                                // is UTC.
                                xmlWriter.stringElement("v", XlsxWorkbook.formatDate((Date) value));
                                break;
                            case RichText:
                                ((InlineString) value).write(xmlWriter);
                                break;
                            // StringX and Error cells write their value as text.
                            default:
                                xmlWriter.stringElement("v", (String) value);
                        }
                    }
                    xmlWriter.endElement();
                }
            }

            /**
             * Each constant maps to the cell t attribute in write(): StringX to "str",
             * SharedString to "s", RichText to "inlineStr", Number to "n", Boolean to "b", Date to
             * "d", Error to "e".
             */
            public enum CellType {
                StringX,
                SharedString,
                RichText,
                Number,
                Boolean,
                Date,
                Error
            }

            /**
             * Attributes of an f element; -1 for an int or null for a string means the attribute
             * is left out.
             */
            public static class CellFormula {
                private String reference;
                private String formulaType;
                private String firstRef;
                private String secondRef;
                private int sharedIndex = -1;
                private int alwaysCalculateArray = -1;
                private int bxFlag = -1;
                private int calculateCell = -1;
                private int deleted1;
                private int deleted2;
                private int dataTable2D;
                private String formulaText;

                public CellFormula(String formula) {
                    // Chained assignment sets all three to -1, meaning unset.
                    this.deleted1 = this.deleted2 = (this.dataTable2D = -1);
                    this.formulaText = formula;
                }

                /**
                 * All attributes are added before closeStartTag, after which the already escaped
                 * formula text is written as the element's content.
                 */
                public void write(XmlWriter xmlWriter) {
                    xmlWriter.beginElement("f");
                    if (alwaysCalculateArray != -1) {
                        xmlWriter.intAttribute("aca", alwaysCalculateArray);
                    }

                    if (bxFlag != -1) {
                        xmlWriter.intAttribute("bx", bxFlag);
                    }

                    if (calculateCell != -1) {
                        xmlWriter.intAttribute("ca", calculateCell);
                    }

                    if (deleted1 != -1) {
                        xmlWriter.intAttribute("del1", deleted1);
                    }

                    if (deleted2 != -1) {
                        xmlWriter.intAttribute("del2", deleted2);
                    }

                    if (dataTable2D != -1) {
                        xmlWriter.intAttribute("dt2D", dataTable2D);
                    }

                    if (firstRef != null) {
                        xmlWriter.stringAttribute("r1", firstRef);
                    }

                    if (secondRef != null) {
                        xmlWriter.stringAttribute("r2", secondRef);
                    }

                    if (reference != null) {
                        xmlWriter.stringAttribute("ref", reference);
                    }

                    if (sharedIndex != -1) {
                        xmlWriter.intAttribute("si", sharedIndex);
                    }

                    if (formulaType != null) {
                        xmlWriter.stringAttribute("t", formulaType);
                    }

                    xmlWriter.closeStartTag(false);
                    xmlWriter.text(formulaText);
                    xmlWriter.closeElement(false);
                }
            }
        }
    }

    private static class OptionalSection {
    }

    private static class PageSetup {
    }

    public static class RichTextPart {
    }

    /**
     * Fixed margins written after sheetData on every worksheet: 0.3 for header and footer, 0.75
     * top and bottom, 0.7 left and right.
     */
    private static class PageMargins {

        private float headerMargin;
        private float footerMargin;
        private float topMargin;
        private float bottomMargin;
        private float leftMargin;
        private float rightMargin;
        {
            headerMargin = 0.3F;
            footerMargin = 0.3F;
            topMargin = 0.75F;
            bottomMargin = 0.75F;
            leftMargin = 0.7F;
            rightMargin = 0.7F;
        }

        public void write(XmlWriter xmlWriter) {
            xmlWriter.startTag("pageMargins").floatAttribute("header", this.headerMargin).floatAttribute("footer", this.footerMargin).floatAttribute("top", this.topMargin).floatAttribute("bottom", this.bottomMargin).floatAttribute("left", this.leftMargin).floatAttribute("right", this.rightMargin).closeEmptyTag();
        }
    }

    /**
     * One drawing part. Its index names xl/drawings/drawingN.xml and its relId links it from the
     * owning sheet; images must be non-null when written, since write() iterates it.
     */
    static class DrawingPart {
        private List<DrawingImage> images;
        private int index;
        private String relId;

        public void write(XmlWriter xmlWriter) {
            xmlWriter.beginElement("xdr:wsDr").increaseIndent().attributeOnNewLine("xmlns:xdr", "http://schemas.openxmlformats.org/drawingml/2006/spreadsheetDrawing").attributeOnNewLine("xmlns:a", "http://schemas.openxmlformats.org/drawingml/2006/main").attributeOnNewLine("xmlns:r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships").beginChildren().decreaseIndent();
            for (DrawingImage image : images) {
                image.write(xmlWriter);
            }

            xmlWriter.endElement();
        }

        /**
         * One picture in a drawing. Its index names xl/media/imageN.png and its relId links the
         * drawing's blip to that file.
         */
        static class DrawingImage {
            private Bitmap bitmap;
            private File file;
            private int index;
            private String relId;
            private int startColumn;
            private int startRow;
            private int endColumn;
            private int endRow;
            private int locksWithSheet;

            /**
             * Returns PNG bytes from the bitmap when one is set, and otherwise the raw bytes of
             * the file.
             */
            public byte[] toPngBytes() throws IOException {
                if (bitmap != null) {
                    ByteArrayOutputStream imageData = null;

                    try {
                        imageData = new ByteArrayOutputStream();
                        // Android ignores the quality argument for PNG, which is lossless.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, imageData);
                        // Recycling frees the bitmap, so it cannot be drawn or compressed again; a
                        // second call on the same image would fail.
                        bitmap.recycle();
                        return imageData.toByteArray();
                    } finally {
                        closeQuietly(imageData);
                    }
                } else {
                    BufferedInputStream bis = null;
                    DataInputStream dis = null;
                    byte[] buf;
                    try {
                        // The buffer is sized from file.length(), and the bytes are stored
                        // unchanged under a .png name, so the file must already hold PNG data.
                        buf = new byte[(int) file.length()];
                        bis = new BufferedInputStream(new FileInputStream(file));
                        dis = new DataInputStream(bis);
                        // readFully throws EOFException if the file is shorter than the buffer
                        // when read.
                        dis.readFully(buf);
                    } finally {
                        // Closing the DataInputStream also closes the stream under it; the second
                        // close is then a no-op, and closeQuietly hides any error from either.
                        closeQuietly(dis);
                        closeQuietly(bis);
                    }

                    return buf;
                }
            }

            public void write(XmlWriter xmlWriter) {
                // The anchor's start row is startRow minus 1 and its end column is endColumn plus
                // 1. With startColumn 0, startRow 1, endColumn 2 and endRow 3, it runs from column
                // 0 row 0 to column 3 row 3, with all offsets zero.
                xmlWriter.beginElement("xdr:twoCellAnchor").stringAttribute("editAs", "twoCell").beginChildren();
                xmlWriter.openTag("xdr:from").intElement("xdr:col", startColumn).intElement("xdr:colOff", 0).intElement("xdr:row", startRow - 1).intElement("xdr:rowOff", 0).endElement();
                xmlWriter.openTag("xdr:to").intElement("xdr:col", endColumn + 1).intElement("xdr:colOff", 0).intElement("xdr:row", endRow).intElement("xdr:rowOff", 0).endElement();
                // The picture is named from the image index, embeds the blip by relId, which must
                // match the Id in the drawing's relationships part, stretches to fill the anchor,
                // and uses rectangle geometry with no fill.
                xmlWriter.openTag("xdr:pic").openTag("xdr:nvPicPr").startTag("xdr:cNvPr").intAttribute("id", 0).stringAttribute("name", "image" + index + ".png").stringAttribute("title", "Image").closeEmptyTag().emptyElementWithIntAttribute("xdr:cNvPicPr", "preferRelativeResize", 0).endElement().openTag("xdr:blipFill").startTag("a:blip").stringAttribute("cstate", "print").stringAttribute("r:embed", relId).closeEmptyTag().openTag("a:stretch").emptyElement("a:fillRect").endElement().endElement().openTag("xdr:spPr").beginElement("a:prstGeom").stringAttribute("prst", "rect").beginChildren().emptyElement("a:avLst").endElement().emptyElement("a:noFill").endElement().endElement();
                // fPrintsWithSheet is always 1; fLocksWithSheet comes from locksWithSheet.
                xmlWriter.startTag("xdr:clientData").intAttribute("fLocksWithSheet", locksWithSheet).intAttribute("fPrintsWithSheet", 1).closeEmptyTag();
                xmlWriter.endElement();
            }
        }
    }

    /**
     * One cellStyles entry. builtinId, iLevel and xfId are written only when zero or more,
     * customBuiltin and hidden only when not -1, and name only when non-null.
     */
    public static class CellStyle {
        private String name;
        private int builtinId = -1;
        private int customBuiltin = -1;
        private int hidden = -1;
        private int iLevel;
        private int xfId;

        {
            this.iLevel = this.xfId = -1;
        }

        public void write(XmlWriter xmlWriter) {
            xmlWriter.startTag("cellStyle");
            if (builtinId >= 0) xmlWriter.intAttribute("builtinId", builtinId);
            if (customBuiltin != -1) {
                xmlWriter.intAttribute("customBuiltin", customBuiltin);
            }
            if (hidden != -1) xmlWriter.intAttribute("hidden", hidden);
            if (iLevel >= 0) xmlWriter.intAttribute("iLevel", iLevel);
            if (xfId >= 0) {
                xmlWriter.intAttribute("xfId", xfId);
            }
            if (name != null) xmlWriter.stringAttribute("name", name);
            xmlWriter.closeEmptyTag();
        }
    }

    /**
     * A fill entry in styles.xml; its index is its position in the workbook's fill list, and a
     * pattern takes precedence over a gradient.
     */
    public static class Fill {
        private int index;
        private PatternFill pattern;
        private GradientFill gradientFill;

        public Fill(int index, PatternFill pattern) {
            this.index = index;
            this.pattern = pattern;
        }

        public void write(XmlWriter xmlWriter) {
            xmlWriter.openTag("fill");
            if (this.pattern != null) this.pattern.write(xmlWriter);
            else if (this.gradientFill != null) throw new NullPointerException();

            xmlWriter.endElement();
        }

        public static class GradientFill {
        }

        public static class PatternFill {
            public String patternType;
            public Color foreground;
            public Color background;

            public PatternFill(FillPattern pattern) {
                // The enum name becomes the XML value verbatim: lightGray gives
                // patternType="lightGray".
                this.patternType = pattern.toString();
            }

            public void write(XmlWriter xmlWriter) {
                xmlWriter.beginElement("patternFill").stringAttribute("patternType", this.patternType).beginChildren();
                // Foreground is written before background, the order the patternFill schema
                // expects.
                if (this.foreground != null) this.foreground.writeNamed(xmlWriter, "fgColor");
                if (this.background != null) this.background.writeNamed(xmlWriter, "bgColor");
                xmlWriter.endElement();
            }
        }

        private enum FillPattern {
            none,
            lightGray,
            solid
        }
    }

    /**
     * One edge of a border; side is used as the element name, such as "left". A side whose style
     * is still undefined writes nothing at all, while none writes an element with style="none".
     */
    public static class BorderSide {
        public BorderStyle style;
        private Color color;
        private String side;

        {
            this.style = BorderStyle.undefined;
        }

        public BorderSide(String side) {
            this.side = side;
        }

        public BorderSide(String side, Color color) {
            this(side);
            this.color = color;
        }

        public void write(XmlWriter xmlWriter) {
            if (style != BorderStyle.undefined) {
                // The other names are the XML values; BorderStyle.DOUBLE is upper case because
                // double is a reserved word, so it is written as "double".
                xmlWriter.beginElement(side).stringAttribute("style", style == BorderStyle.DOUBLE ? "double" : style.toString()).beginChildren();
                // The color child is optional and written as a color element.
                if (color != null) color.write(xmlWriter);
                xmlWriter.endElement();
            }
        }

        /**
         * undefined marks a side that is not written; every other name except DOUBLE is written as
         * is.
         */
        public enum BorderStyle {
            undefined,
            none,
            thin,
            medium,
            thick,
            dotted,
            hair,
            DOUBLE,
            dashDot,
            dashDotDot,
            dashed,
            mediumDashDot,
            mediumDashDotDot,
            mediumDashed,
            slantDashDot
        }
    }

    /**
     * Alignment settings for a cell format. -1 in the int fields and Automatic in the two
     * alignments mean the attribute is left out; textRotation uses 0 for that.
     */
    public static class CellAlignment {
        HorizontalAlignment horizontal;
        VerticalAlignment vertical;
        ReadingOrder readingOrder;
        public int indent;
        int relativeIndent;
        int shrinkToFit;
        public int wrapText;
        public int justifyLastLine;
        int textRotation;

        enum ReadingOrder {
            ContextDependent,
            LeftToRight,
            RightToLeft
        }

        public enum VerticalAlignment {
            Automatic,
            Top,
            Bottom,
            Center,
            Justify,
            Distributed
        }

        public enum HorizontalAlignment {
            Automatic,
            General,
            Center,
            Left,
            Right,
            Fill,
            Justify,
            CenterContinuous,
            Distributed
        }

        {
            // readingOrder starts as ContextDependent, not null, so write() emits readingOrder="0"
            // unless it is changed.
            this.horizontal = HorizontalAlignment.Automatic;
            this.vertical = VerticalAlignment.Automatic;
            this.readingOrder = ReadingOrder.ContextDependent;
            this.indent = this.relativeIndent = this.shrinkToFit = -1;
            this.wrapText = this.justifyLastLine = -1;
            this.textRotation = 0;
        }

        public CellAlignment(HorizontalAlignment horizontal) {
            // Runs after the instance initializer, so the given value replaces the Automatic
            // default.
            this.horizontal = horizontal;
        }

        public void write(XmlWriter xmlWriter) {
            xmlWriter.startTag("alignment");
            if (horizontal != HorizontalAlignment.Automatic) {
                // Only the first letter of the enum name is lower-cased, so Center becomes
                // "center" and CenterContinuous "centerContinuous".
                String name = horizontal.toString();
                // Horizontal values keep their inner capitals, while vertical values are fully
                // lower-cased in the next branch: Distributed becomes "distributed".
                xmlWriter.stringAttribute("horizontal", Character.toLowerCase(name.charAt(0)) + name.substring(1));
            }
            if (vertical != VerticalAlignment.Automatic) {
                xmlWriter.stringAttribute("vertical", vertical.toString().toLowerCase());
            }
            // Written as the enum ordinal: ContextDependent 0, LeftToRight 1, RightToLeft 2.
            if (readingOrder != null) xmlWriter.intAttribute("readingOrder", readingOrder.ordinal());
            if (indent != -1) xmlWriter.intAttribute("indent", indent);

            if (relativeIndent != -1) {
                xmlWriter.intAttribute("relativeIndent", relativeIndent);
            }

            if (shrinkToFit != -1) {
                xmlWriter.intAttribute("shrinkToFit", shrinkToFit);
            }

            if (wrapText != -1) xmlWriter.intAttribute("wrapText", wrapText);
            if (textRotation != 0) xmlWriter.intAttribute("textRotation", textRotation);
            if (justifyLastLine != -1) {
                xmlWriter.intAttribute("justifyLastLine", justifyLastLine);
            }

            xmlWriter.closeEmptyTag();
        }
    }

    public static class PhoneticRun {
        private int startBase;
        private int endBase;
        private TextElement text;

        public void write(XmlWriter xmlWriter) {
            xmlWriter.openTag("rPh");
            xmlWriter.intAttribute("eb", endBase);
            xmlWriter.intAttribute("sb", startBase);
            xmlWriter.endElement();
            if (text != null) text.write(xmlWriter);
            xmlWriter.endElement();
        }
    }

    /**
     * A borders entry in styles.xml, indexed by its position in the workbook's border list. Sides
     * are written in the order left, right, top, bottom, diagonal, vertical, horizontal, each only
     * when non-null, and each writes nothing while its style is undefined.
     */
    public static class CellBorder {
        public BorderSide bottom;
        public BorderSide diagonal;
        public int diagonalDown;
        public int diagonalUp;
        public int outline;
        public BorderSide vertical;
        public BorderSide horizontal;
        private int index;
        public BorderSide left;
        public BorderSide right;
        public BorderSide top;

        {
            // Chained assignment sets all three to -1, so those attributes are left out until set.
            this.diagonalDown = this.diagonalUp = this.outline = -1;
        }

        public CellBorder(int index) {
            this.index = index;
            // One Color object is shared by all four sides.
            Color black = new Color(Color.IndexedColor.Black);
            this.left = new BorderSide("left", black);
            this.right = new BorderSide("right", black);
            this.top = new BorderSide("top", black);
            this.bottom = new BorderSide("bottom", black);
        }

        public void write(XmlWriter xmlWriter) {
            xmlWriter.beginElement("border");
            if (diagonalDown != -1) xmlWriter.intAttribute("diagonalDown", diagonalDown);
            if (diagonalUp != -1) xmlWriter.intAttribute("diagonalUp", diagonalUp);
            if (outline != -1) xmlWriter.intAttribute("outline", outline);
            xmlWriter.beginChildren();
            if (left != null) left.write(xmlWriter);
            if (right != null) right.write(xmlWriter);
            if (top != null) top.write(xmlWriter);
            if (bottom != null) bottom.write(xmlWriter);
            if (diagonal != null) diagonal.write(xmlWriter);
            if (vertical != null) vertical.write(xmlWriter);
            if (horizontal != null) horizontal.write(xmlWriter);
            xmlWriter.endElement();
        }
    }

    /**
     * An entry in the dxfs list. Its members are written in full as children of dxf, not as
     * indices, in the order font, fill, border, number format, alignment, each only when non-null.
     */
    public static class Dxf {
        public Font font;
        public Fill fill;
        public CellBorder border;
        public NumberFormat numberFormat;
        public CellAlignment alignment;
        public CellProtection protection;

        public void write(XmlWriter xmlWriter) {
            xmlWriter.openTag("dxf");
            if (font != null) font.write(xmlWriter);
            if (fill != null) fill.write(xmlWriter);
            if (border != null) border.write(xmlWriter);
            if (numberFormat != null) numberFormat.write(xmlWriter);
            if (alignment != null) alignment.write(xmlWriter);
            if (protection != null) throw new NullPointerException();
            else xmlWriter.endElement();
        }
    }

    /**
     * A color written as one element carrying a single attribute, picked in priority order:
     * indexed, then rgb, then theme, then tint, then auto.
     */
    public static class Color {
        private String rgb;
        private Color.IndexedColor predefined = Color.IndexedColor.Undefined;
        private int theme = -1;
        private float tint = 0.0F;
        private boolean auto = false;

        public Color(Color.IndexedColor indexed) {
            this.predefined = indexed;
        }

        public void write(XmlWriter xmlWriter) {
            this.writeNamed(xmlWriter, "color");
        }

        public void writeNamed(XmlWriter xmlWriter, String name) {
            // The auto branch writes auto="1" when the flag is set and auto="0" otherwise.
            int value = 0;
            String attribute = "";
            if (predefined != Color.IndexedColor.Undefined) {
                attribute = "indexed";
                // Undefined takes ordinal 0, so the written index is the ordinal minus one: Black
                // writes indexed="0", White 1, and so on up to Cyan at 7.
                value = predefined.ordinal() - 1;
            } else if (rgb != null) {
                xmlWriter.emptyElementWithAttribute(name, "rgb", rgb);
                return;
            } else if (theme != -1) {
                attribute = "theme";
                value = theme;
            } else if (tint != 0.0F) {
                xmlWriter.emptyElementWithFloatAttribute(name, "tint", tint);
                return;
            } else {
                attribute = "auto";
                if (auto) value = 1;
            }

            xmlWriter.emptyElementWithIntAttribute(name, attribute, value);
        }

        /**
         * The first constant marks an unset color and is never written.
         */
        public enum IndexedColor {
            Undefined,
            Black,
            White,
            Red,
            Green,
            Blue,
            Yellow,
            Magenta,
            Cyan
        }
    }

    /**
     * A fonts entry in styles.xml, indexed by its position in the workbook's font list. Numeric
     * fields use -1 for unset and the booleans write empty elements only when true.
     */
    public static class Font {
        public int size = -1;
        public Color color;
        private int index;
        private String name;
        private int family = -1;
        public String scheme;
        public String vertAlign;
        public boolean bold;
        public boolean italic;
        public boolean underline;
        public boolean outline;
        public boolean shadow;
        public boolean strike;
        public int charset = -1;
        public boolean condense = false;
        public boolean extend = false;

        public Font(int index) {
            this.index = index;
        }

        /**
         * Children are written in the order size, color, name, family, scheme, vertAlign, then the
         * style flags, charset, condense and extend.
         */
        public void write(XmlWriter xmlWriter) {
            xmlWriter.openTag("font");
            if (this.size != -1) xmlWriter.emptyElementWithIntAttribute("sz", "val", this.size);
            if (this.color != null) this.color.write(xmlWriter);
            if (this.name != null) xmlWriter.emptyElementWithAttribute("name", "val", this.name);

            if (this.family != -1) xmlWriter.emptyElementWithIntAttribute("family", "val", this.family);

            if (this.scheme != null) xmlWriter.emptyElementWithAttribute("scheme", "val", this.scheme);

            if (this.vertAlign != null) xmlWriter.emptyElementWithAttribute("vertAlign", "val", this.vertAlign);

            if (this.bold) xmlWriter.emptyElement("b");
            if (this.italic) xmlWriter.emptyElement("i");
            if (this.underline) xmlWriter.emptyElement("u");
            if (this.outline) xmlWriter.emptyElement("outline");
            if (this.shadow) xmlWriter.emptyElement("shadow");
            if (this.strike) xmlWriter.emptyElement("strike");
            if (this.charset != -1) xmlWriter.emptyElementWithIntAttribute("charset", "val", this.charset);
            if (this.condense) xmlWriter.emptyElement("condense");
            if (this.extend) xmlWriter.emptyElement("extend");
            xmlWriter.endElement();
        }
    }

    /**
     * A custom number format. formatId is also what a CellFormat writes as numFmtId, and nothing
     * is written when formatCode is null.
     */
    public static class NumberFormat {
        private int formatId;
        private String formatCode;

        public void write(XmlWriter xmlWriter) {
            if (formatCode != null) {
                xmlWriter.startTag("numFmt").intAttribute("numFmtId", formatId).stringAttribute("formatCode", formatCode).closeEmptyTag();
            }
        }
    }

    /**
     * One run of rich text: formatting properties followed by its text.
     */
    public static class RichTextRun {
        public float fontSize = -1.0F;
        private int family = -1;
        private String fontName;
        public int charset = -1;
        public boolean condense = false;
        public boolean extend = false;
        public boolean bold = false;
        public boolean italic = false;
        public boolean underline = false;
        public boolean outline = false;
        public boolean shadow = false;
        public boolean strike = false;
        public Color color;
        public String scheme;
        public String verticalAlign;
        private TextElement text;

        public void write(XmlWriter xmlWriter) {
            xmlWriter.openTag("r");
            // The rPr element is always written, even when no property is set.
            xmlWriter.openTag("rPr");
            // The float is compared with -1 after promotion, so only exactly -1.0 leaves the size
            // out.
            if (fontSize != -1) xmlWriter.emptyElementWithFloatAttribute("sz", "val", fontSize);
            if (color != null) color.write(xmlWriter);
            // The font name goes into an rFont element, unlike Font, which writes a name element.
            if (fontName != null) xmlWriter.emptyElementWithAttribute("rFont", "val", fontName);
            if (family != -1) xmlWriter.emptyElementWithIntAttribute("family", "val", family);

            if (scheme != null) xmlWriter.emptyElementWithAttribute("scheme", "val", scheme);

            if (verticalAlign != null) xmlWriter.emptyElementWithAttribute("vertAlign", "val", verticalAlign);

            if (bold) xmlWriter.emptyElement("b");
            if (italic) xmlWriter.emptyElement("i");
            if (underline) xmlWriter.emptyElement("u");
            if (outline) xmlWriter.emptyElement("outline");
            if (shadow) xmlWriter.emptyElement("shadow");
            if (strike) xmlWriter.emptyElement("strike");
            if (charset != -1) xmlWriter.emptyElementWithIntAttribute("charset", "val", charset);
            if (condense) xmlWriter.emptyElement("condense");
            if (extend) xmlWriter.emptyElement("extend");
            xmlWriter.endElement();
            // The text follows rPr inside the r element, and nothing is written for null or empty
            // text.
            if (text != null) text.write(xmlWriter);
            xmlWriter.endElement();
        }
    }

}
