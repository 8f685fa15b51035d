package org.brametro.spring.table.csv;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import org.brametro.spring.table.SessionTable;
import org.brametro.spring.table.sv.AbstractSVExporter;

/**
 * Exports a table as comma (or, for locales with a decimal comma, semicolon)
 * separated values.
 * 
 */
public class CSVExporter extends AbstractSVExporter {

   public static final String EXTENSION = "csv";

   private final String encoding;

   private String separator;

   private final NumberFormat numberFormat;

   /**
    * @param locale
    *           locale used for number formatting and choice of the separator
    * @param encoding
    *           character encoding of the output
    */
   public CSVExporter(Locale locale, String encoding) {
      this.encoding = encoding;

      /*
       * Set separator according to the locale
       */
      this.separator = ","; // default
      this.numberFormat = NumberFormat.getNumberInstance(locale);
      // Grouping is off so a number like 1234567 stays in one field instead of becoming
      // "1,234,567".
      this.numberFormat.setGroupingUsed(false);
      // All fraction digits are kept (340 is the most a double can have), so 0.12345 is not
      // rounded to 0.123.
      this.numberFormat.setMaximumFractionDigits(340);
      DecimalFormatSymbols decimalSymbols = new DecimalFormatSymbols(locale);
      // Decimal-comma locales switch to ";", so "1,5" is not split into two fields.
      if (decimalSymbols.getDecimalSeparator() == ',') {
         this.separator = ";";
      }
   }

   @Override
   public String getExtension() {
      return EXTENSION;
   }

   @Override
   public String getMimeType() {
      return "text/csv";
   }

   @Override
   public void export(OutputStream out, SessionTable table) throws IOException {

      String caption = table.getCaption();
      List<List<SessionTable.Cell>> cells = table.getCells();
      PrintWriter pw = null;
      try {
         // Autoflush makes every println flush the row to the stream.
         pw = new PrintWriter(new OutputStreamWriter(out, this.encoding),
            true);
         if (caption != null) {
            pw.println(caption);
         }
         append(pw, cells);
         // PrintWriter hides write failures; checkError flushes and reports them.
         if (pw.checkError()) {
            throw new IOException("Cannot write CSV");
         }
      }
      finally {
         // The writer is only flushed, not closed, so the caller's stream stays open.
         if (pw != null) {
            pw.flush();
         }
      }
   }

   public void append(OutputStream out, List<List<SessionTable.Cell>> cells)
      throws IOException {
      // No caption is written here; rows are flushed by println through autoflush.
      PrintWriter pw = new PrintWriter(new OutputStreamWriter(out,
            this.encoding), true);
      append(pw, cells);
      if (pw.checkError()) {
         throw new IOException("Cannot write CSV");
      }
   }

   public void append(PrintWriter pw, List<List<SessionTable.Cell>> cells) {

      // Positions covered by row or column spans are filled with null and written as empty fields.
      List<List<Object>> expandedCells = expandSpans(cells, null);

      appendImpl(pw, expandedCells);
   }

   /**
    * Writes the flat table row by row, separating the cells.
    */
   private void appendImpl(PrintWriter pw, List<List<Object>> cells) {
      for (List<Object> row : cells) {
         int c = 0;
         for (Object cell : row) {
            if (c > 0) {
               pw.print(this.separator);
            }
            pw.print(encode(cell, separator));
            c++;
         }
         pw.println();
      }

   }

   /**
    * Formats the cell value, quoting it when it contains a quote, the
    * separator or a line break.
    */
   private String encode(Object cell, String separator) {
      if (cell == null) {
         return "";
      }
      String s;
      if (cell instanceof Number) {
         s = this.numberFormat.format(cell);
      }
      else {
         s = String.valueOf(cell);
      }
      // A value containing a quote, the separator or a line break is quoted, with inner quotes
      // doubled. For example, a"b,c becomes "a""b,c".
      if (s.indexOf('"') >= 0 || s.indexOf(separator) >= 0
         || s.indexOf('\n') >= 0 || s.indexOf('\r') >= 0) {
         StringBuilder doubleQuoted = new StringBuilder("\"");
         /* " -> "" */
         doubleQuoted.append(s.replaceAll("\"", "\"\""));
         doubleQuoted.append('"');
         s = doubleQuoted.toString();
      }
      return s;
   }
}
