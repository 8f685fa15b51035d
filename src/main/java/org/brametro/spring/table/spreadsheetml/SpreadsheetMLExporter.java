package org.brametro.spring.table.spreadsheetml;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.List;

import nl.fountain.xelem.XSerializer;
import nl.fountain.xelem.XelemException;
import nl.fountain.xelem.excel.Cell;
import nl.fountain.xelem.excel.Workbook;
import nl.fountain.xelem.excel.Worksheet;
import nl.fountain.xelem.excel.ss.SSCell;
import nl.fountain.xelem.excel.ss.XLWorkbook;

import org.brametro.spring.table.SessionTable;
import org.brametro.spring.table.TableExporter;
import org.brametro.spring.table.sv.AbstractSVExporter;

/**
 * Exports table to SpreadsheetML (MS ExcelXP-2003).
 * 
 */
public class SpreadsheetMLExporter implements TableExporter {

   public static final String EXTENSION = "xml";

   @Override
   public String getExtension() {
      return EXTENSION;
   }

   @Override
   public String getMimeType() {
      return "application/vnd.ms-excel";
   }

   @Override
   public void export(OutputStream out, SessionTable table) throws IOException {
      String caption = table.getCaption();
      List<List<SessionTable.Cell>> cells = table.getCells();

      Workbook wb = new XLWorkbook("Workbook");
      Worksheet sheet = wb.addSheet("Sheet1");

      int r = 0;
      if (caption != null) {
         Cell ssCell = new SSCell();
         ssCell.setData(caption);
         sheet.addCell(ssCell);
         // The caption takes the first sheet row, so r = 1 shifts the table down one row.
         sheet.getCellPointer().moveCRLF();
         r = 1;
      }

      /*
       * at the beginning we know only total amount of columns now we have to
       * create real 2D table of properly displayed cells
       */

      int maxCols = AbstractSVExporter.calcMaxColumnInSessionTable(cells);
      // Each entry counts how many more rows that column is still covered by a row span from
      // above.
      int[] cellSlots = new int[maxCols];

      int c = 0;
      for (List<SessionTable.Cell> row : cells) {
         for (SessionTable.Cell cell : row) {

            Cell ssCell = createXLCell(cell.getValue());

            // Merge values count the extra cells, so a span of 1 gives 0.
            ssCell.setMergeAcross(cell.getColSpan() - 1);
            ssCell.setMergeDown(cell.getRowSpan() - 1);

            // addCellAt is 1-based, hence the +1 on both coordinates. r already includes the
            // caption row.
            sheet.addCellAt(r + 1, c + 1, ssCell);

            for (int i = 0; i < cell.getColSpan(); i++) {
               cellSlots[c + i] = cell.getRowSpan() - 1;
            }
            // c now points at the last column this cell covers; nextFreeSlot steps past it.
            c += cell.getColSpan() - 1;

            /*
             * Calculate how many rows from the current point
             */

            int[] newPos = AbstractSVExporter.nextFreeSlot(cellSlots, c);
            r += newPos[0]; // move row
            c = newPos[1];

         }// end of all cells
      }// end of all rows

      // The output is encoded as US-ASCII, whatever the cell text holds.
      XSerializer xs = new XSerializer("US-ASCII");
      try {
         xs.serialize(wb, out);
         out.flush();
      }
      catch (XelemException e) {
         throw new IOException(e);
      }

   }// end of method export

   /**
    * Wrap cell converting v to proper value
    * 
    * @param v
    *           the cell value, can be null
    * @return the spreadsheet cell
    */
   private Cell createXLCell(Object v) {
      Cell ssCell = new SSCell();
      if (v == null) {
         ssCell.setData("");
      }
      else if (v instanceof BigDecimal) {
         // BigDecimal goes through the Number overload. Other values use setData(Object), and null
         // becomes an empty string.
         ssCell.setData((Number) v);
      }
      else {
         ssCell.setData(v);
      }

      return ssCell;
   }

}
