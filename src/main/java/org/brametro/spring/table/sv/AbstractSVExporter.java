package org.brametro.spring.table.sv;

import java.util.ArrayList;
import java.util.List;

import org.brametro.spring.table.SessionTable;
import org.brametro.spring.table.TableExporter;

/**
 * Implements common methods for generating separated (delimited) values.
 * 
 */
public abstract class AbstractSVExporter implements TableExporter {

   /**
    * Convert 2D table (HTML like) into the 2D flat table. Vertical and
    * horizontal spans in the cells leads to multiplying the cells. If the
    * input sessionTable has no cells inside, an empty list is returned.
    * 
    * @param sessionTable
    *           the table to expand spanned cells
    * @param spanCellsValue
    *           the value which will be placed to the row\column spanned cells.
    *           Can be null
    * @return 2D flat table
    */
   public static List<List<Object>> expandSpans(
      List<List<SessionTable.Cell>> sessionTable, Object spanCellsValue) {

      // Every position starts as spanCellsValue, and only the anchor position of each cell is
      // overwritten. Empty input leaves this list empty and it is returned as is.
      List<List<Object>> expList = new ArrayList<List<Object>>();
      // This is the widest row's sum of colspans. Slots covered by row spans from above are not
      // counted, so a row whose own cells plus covered slots exceed it throws below.
      int maxCols = calcMaxColumnInSessionTable(sessionTable);
      int maxRows = calcMaxRowInSessionTable(sessionTable);
      initialize(expList, spanCellsValue, maxRows, maxCols);

      /*
       * actually for SVExporter this method can be modified to calculate once
       * at the beginning and remember
       */

      // cellSlots[x] equal to 0 means that horizontal slot is free
      // cellSlots[x] > 0 means that horizontal slot is busy and it means how
      // many rows below the slot occupied by the cell
      int[] cellSlots = new int[maxCols];
      int r = 0;
      int c = 0;

      for (List<SessionTable.Cell> row : sessionTable) {

         for (SessionTable.Cell cell : row) {
            Object svCell = cell.getValue();
            addSVCell(expList, svCell, r, c);

            for (int i = 0; i < cell.getColSpan(); i++) {
               // This stops a row from spilling past the grid width instead of silently wrapping
               // into the next row.
               if ((c + i) >= cellSlots.length) {
                  throw new IndexOutOfBoundsException("c+i="
                     + (c + i) + " cellSlots.length="
                     + cellSlots.length);
               }
               // rowSpan - 1 is the number of rows below that this column stays covered; 0 means
               // it is free again on the next row.
               cellSlots[c + i] = cell.getRowSpan() - 1;
            }
            c += cell.getColSpan() - 1;

            /*
             * Calculate how many rows from the current point
             */
            int[] newPos = nextFreeSlot(cellSlots, c);
            r += newPos[0]; // move row
            c = newPos[1];

         }// end of all cells
      }// end of all rows
      return expList;
   }

   /**
    * Put computed and evaluated value of the cell into the 2D flat table
    * 
    * @param expList
    * @param svCell
    * @param r
    * @param c
    */
   private static void addSVCell(List<List<Object>> expList, Object svCell,
      int r, int c) {
      if (r >= expList.size()) {
         throw new IndexOutOfBoundsException("r="
            + r + " expList.size=" + expList.size());
      }

      // Only row 0 is checked because initialize gives every row the same width.
      if (c >= expList.get(0).size()) {
         throw new IndexOutOfBoundsException("c="
            + c + " expList[0].size=" + expList.get(0).size());
      }
      expList.get(r).set(c, svCell);

   }

   /**
    * Fills expList with maxRows rows of maxCols cells, each holding
    * spanCellsValue.
    */
   private static void initialize(List<List<Object>> expList,
      Object spanCellsValue, int maxRows, int maxCols) {
      // If either dimension is zero, no rows are added and expList is left empty.
      if (maxRows > 0 && maxCols > 0) {
         for (int i = 0; i < maxRows; i++) {
            List<Object> newRow = new ArrayList<Object>(maxCols);
            for (int j = 0; j < maxCols; j++) {
               newRow.add(spanCellsValue);
            }
            expList.add(newRow);
         }
      }
      else {
         expList = null;
      }
   }// end of initialize method

   /**
    * Calculate amount of rows in SessionTable according to the rowSpans of all
    * cells
    * 
    * @param sessionTable
    * @return the number of rows
    */

   public static int calcMaxRowInSessionTable(
      List<List<SessionTable.Cell>> sessionTable) {
      // The result is the largest of row index plus the tallest rowspan in that row. For example,
      // two rows where the first has a rowspan-3 cell give max(0 + 3, 1 + 1) = 3.
      int maxRows = 0;
      int rowIndex = 0;

      for (List<SessionTable.Cell> row : sessionTable) {
         int maxRowCnt = 0;
         for (SessionTable.Cell cell : row) {
            maxRowCnt = Math.max(cell.getRowSpan(), maxRowCnt);
         }
         // final amount of rows:
         maxRows = Math.max(maxRowCnt + rowIndex, maxRows);
         rowIndex++;
      }

      return maxRows;
   }

   /**
    * Calculate amount of columns in SessionTable according to the colSpan of
    * all cells
    * 
    * @param sessionTable
    * @return the number of columns
    */

   public static int calcMaxColumnInSessionTable(
      List<List<SessionTable.Cell>> sessionTable) {
      int cnt = 0;
      int maxCols = 0;

      for (List<SessionTable.Cell> row : sessionTable) {
         for (SessionTable.Cell cell : row) {
            // For example, colspans 2 and 1 give 3 columns for this row.
            cnt += cell.getColSpan();
         }
         maxCols = Math.max(cnt, maxCols);
         cnt = 0;
      }

      return maxCols;
   }

   /**
    * Steps over the 1D array of slots like over the rows of a matrix, starting
    * after curCol, until a free slot is found.
    * 
    * @param cellSlots
    * @param curCol
    * @return array of the number of rows moved and the new column
    */
   public static int[] nextFreeSlot(int[] cellSlots, int curCol) {
      int addR = 0;
      // Moving past the last column wraps to column 0 of the next row.
      int newC = curCol + 1;
      if (newC >= cellSlots.length) {
         newC = 0;
         addR++;
      }

      /*
       * If we step to the new position, which is larger than the vector, we
       * automatically move to the next row If cell is occupied, re-new info
       * about occupational time and step forward
       */

      while (cellSlots[newC] != 0) {
         // A covered slot that is stepped over uses up one row of its span. Because each pass
         // lowers a count, the loop ends even when every slot is busy.
         cellSlots[newC]--;
         newC++;

         if (newC >= cellSlots.length) {
            addR++;
            newC = 0;
         }
      }
      // For example, slots [0, 2, 0] with curCol 0 step over column 1 (which becomes 1) and return
      // {0, 2}.
      return new int[] { addR, newC };
   }

}
