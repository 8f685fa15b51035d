package org.brametro.spring.table.tsv;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import org.brametro.spring.table.SessionTable;
import org.brametro.spring.table.sv.AbstractSVExporter;

/**
 * Exports a table as tab separated values.
 * 
 */
public class TSVExporter extends AbstractSVExporter {

   public static final String EXTENSION = "tsv";

   private final String encoding;

   private final String separator;

   private final NumberFormat numberFormat;

   /**
    * @param locale
    *           locale used for number formatting
    * @param encoding
    *           character encoding of the output
    */
   public TSVExporter(Locale locale, String encoding) {
      this.encoding = encoding;

      // A tab separator means commas and decimal commas never need quoting here.
      this.separator = "\t";
      this.numberFormat = NumberFormat.getNumberInstance(locale);
      // Grouping is off so numbers carry no locale group separators.
      this.numberFormat.setGroupingUsed(false);
      // All fraction digits are kept (340 is the most a double can have), so 0.12345 is not
      // rounded to 0.123.
      this.numberFormat.setMaximumFractionDigits(340);
   }

   @Override
   public String getExtension() {
      return EXTENSION;
   }

   @Override
   public String getMimeType() {
      return "text/tab-separated-values";
   }

   @Override
   public void export(OutputStream out, SessionTable table) throws IOException {
      String caption = table.getCaption();
      List<List<SessionTable.Cell>> cells = table.getCells();

      // Spans are expanded before the writer is created, so a span overflow is thrown before any
      // output is written.
      List<List<Object>> expandedCells = expandSpans(cells, null);
      PrintWriter pw = null;
      try {
         // Autoflush makes every println push the row to the stream.
         pw = new PrintWriter(new OutputStreamWriter(out, this.encoding),
            true);
         if (caption != null) {
            pw.println(caption);
         }
         for (List<Object> row : expandedCells) {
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
         // PrintWriter hides write failures; checkError flushes and reports them.
         if (pw.checkError()) {
            throw new IOException("Cannot write TSV");
         }
      }
      finally {
         // The writer is only flushed, not closed, so the caller's stream stays open.
         if (pw != null) {
            pw.flush();
         }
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
      // A value containing a quote, a tab or a line break is quoted, with inner quotes doubled. For
      // example, a"b becomes "a""b".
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
