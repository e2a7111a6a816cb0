package obbebex.tables;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

/**
 * <p><b>AmbigTable</b>(JTable)<br>
 * Table subclass for displaying the list of ambiguities. The column which is
 * listed on the left-hand side of the table depends on the value of the
 * LISTTYPE field, though the right-hand column is always "Postcodes".</p>
 */
public class AmbigTable extends JTable implements MouseListener
{
  private AmbigTableModel model;                 // Table model of the AmbigTable.
  private Vector rowSelectedListenerList;        // List of RowSelected listeners.
  
  /**
   * AmbigTable constructor.
   */
  public AmbigTable()
  {
    super();
    this.model = new AmbigTableModel();
    this.setModel(model);
    this.addMouseListener(this);
    this.rowSelectedListenerList = new Vector();
  }
  
  /**
   * Sets or updates the results being displayed in the table.
   * @param results The Ambiguity List result values.
   * @param select The associated API fields.
   */
  public void setResults(String[] results, String[] select)
  {
    model.setResults(results, select);
  }
  
  /**
   * Blanks the AmbigTable.
   */
  public void clearResults()
  {
    model.clearResults();
  }

  /**
 * Add a RowSelected listener.
   * @param rsl RowSelectedListener to be added.
   */
  public void addRowSelectedListener(RowSelectedListener rsl)
  {
    rowSelectedListenerList.addElement(rsl);
  }
 
  /**
 * Remove a RowSelected listener.
   * @param rsl RowSelectedListener to be removed.
   */
  public void removeRowSelectedListener(RowSelectedListener rsl)
  {
    rowSelectedListenerList.removeElement(rsl);
  }
 
  /**
 * Inform all of the RowSelected listeners that the row has changed.
   * @param rowNo The new row number.
   */
  private void fireRowSelected(int rowNo)
  {
    // The sender "ambig" lets one listener tell this table apart from the browse table.
    for (int i = 0; i < rowSelectedListenerList.size(); i++)
    {
      ((RowSelectedListener)rowSelectedListenerList.elementAt(i)).rowSelected("ambig", rowNo);
    }
  }
  
  public void mouseClicked(MouseEvent e)
  {
    if (!SwingUtilities.isLeftMouseButton(e)) return;
    int selectedRow = rowAtPoint(e.getPoint());
    // rowAtPoint gives -1 below the last row, so clicks on empty space fire nothing.
    if (selectedRow < 0) return;
    fireRowSelected(selectedRow);
  }
  
  public void mouseEntered(MouseEvent e) {}                         // Empty
  public void mouseExited(MouseEvent e) {}                          // Empty
  public void mousePressed(MouseEvent e) {}                         // Empty
  public void mouseReleased(MouseEvent e) {}                        // Empty

  /**
   * <p><b>AmbigTableModel</b>(AbstractTableModel)<br>
   * Table model handling the list of ambiguously-matched addresses.</p>
   */
  class AmbigTableModel extends AbstractTableModel
  {
    private final String[] LIST_TYPE = { "Names", "Organisations", "Sub-Buildings",
    "Building Names", "Building Numbers", "Dependent Streets", "Streets", "Dependent Localities",
    "Localities", "Towns", "Ambiguities" };

    private String[] columnNames = {"Ambiguities", "Postcodes"};                  // Column headers.
    private Vector nameData;                                                                // Ambiguity values.
    private Vector postcodeData;                                                            // Associated postcodes.
    
    /**
     * AmbigTableModel constructor.
     */
    public AmbigTableModel()
    {
      super();
      nameData = new Vector();
      postcodeData = new Vector();
    }
    
    /**
     * Return the number of columns in the table (2!).
     */
    public int getColumnCount()
    {
      return columnNames.length;
    }
    
    /**
     * Return the number of rows in the table.
     */
    public int getRowCount()
    {
      return (nameData == null) ? 0 : nameData.size();
    }
    
    /**
     * Return the column title.
     * @param col Column index.
     */
    public String getColumnName(int col)
    {
      return columnNames[col];
    }
    
    /**
     * Return the value of the cell at the specified location.
     * @param row Row number.
     * @param col Column number.
     */
    public Object getValueAt(int row, int col)
    {
      // Any column other than 0 or 1 returns null.
      if (col == 0) return nameData.elementAt(row);
      if (col == 1) return postcodeData.elementAt(row);
     
      return null;
    }
    
    /**
     * Public method to populate the AmbigTable.
     * @param results Results from the server.
     * @param select Corresponding server fields.
     */
    public void setResults(String[] results, String[] select)
    {
      process(results, select);
    }

    /**
     * Blanks the contents of the table.
     */
    public void clearResults()
    {
      nameData.clear();
      postcodeData.clear();
      this.fireTableDataChanged();
    }

    /**
     * Sets the ambiguities list.
     * @param results The server return fields.
     * @param select The corresponding data fields.
     */
    private void process(String[] results, String[] select)
    {
      // Blank first, so that rows from an earlier call never build up across calls.
      clearResults();
      if (results == null) return;                  // A failed search leaves it blank
      int alistIndex, countIndex;
      String currToken, currVal, currPCd;
      int currDev;
      int ambigCount, typeNo;

      // Extract the ambiguities list.
      alistIndex = countIndex = 0;
      // Finds the first field named exactly AMBIGLIST or AMBIGLIST(). The value is read from
      // results at the same index, so results and select must be parallel arrays.
      while (alistIndex < select.length)
      {
        if (!(select[alistIndex].compareTo("AMBIGLIST")==0 ||
            select[alistIndex].compareTo("AMBIGLIST()")==0)) alistIndex++;
        else break;
      }
      // LISTCOUNT is matched by prefix, so a field name with a suffix after LISTCOUNT is also
      // accepted.
      while (countIndex < select.length)
      {
        if (!select[countIndex].startsWith("LISTCOUNT")) countIndex++;
        else break;
      }

      // If either the count or the list is missing or empty, the table stays blank and the header
      // keeps its earlier text.
      if (countIndex < select.length && alistIndex < select.length &&
          !results[countIndex].equals("") && !results[alistIndex].equals(""))
      {
        ambigCount = Integer.parseInt(results[countIndex]);

        // Create a string tokeniser of the ambiguous results.
        StringTokenizer strtok = new StringTokenizer(results[alistIndex], ",", false);
      
        // Iterate through the list of components in the string.
        while (strtok.hasMoreTokens())
        {
          // Get the current token and check if it is a complete pair.
          currToken = strtok.nextToken();
          currDev = currToken.indexOf(';');
          // A value may itself hold commas, so tokens are joined back with "," until a ';' turns
          // up. For example, "A,B;X1 1AA" splits into "A" and "B;X1 1AA", which are joined again
          // into one pair.
          while (currDev < 0)
          {
            // If we don't have a complete pair, add the next token on and find the ';' again.
            currToken = currToken + "," + strtok.nextToken();
            currDev = currToken.indexOf(';');
          }
          // The pair is split at its first ';'. "High Street;AB1 2CD" gives the name "High Street"
          // and the postcode "AB1 2CD".
          currVal = currToken.substring(0, currDev);
          currPCd = currToken.substring(currDev+1);
          
          // Blank postcodes are handled specially.
          if (currPCd.length() == 0) currPCd = "^";

          // Both vectors always grow together, so row i of each column belongs to the same pair.
          // The leading space pads the cell.
          nameData.add(" " + currVal);
          postcodeData.add(" " + currPCd);
        }

        // Play around with the table header...
        typeNo = 0;
        // LISTTYPE holds an index into LIST_TYPE, from 0 to 10. typeNo is reused to hold that
        // index, and the break stops the scan. Type 9 with a count of 3 gives the header "Towns
        // [3]".
        while (typeNo < select.length)
        {
          if (!select[typeNo].startsWith("LISTTYPE")) typeNo++;
          else
          {
            if (!results[typeNo].equals(""))
            {
              typeNo = Integer.parseInt(results[typeNo]);
              columnNames[0] = LIST_TYPE[typeNo] + " [" + ambigCount + "]";
              // A header text change needs a structure event; a data event alone does not redraw
              // the column titles.
              this.fireTableStructureChanged();
            }
            break;
          }
        }
        
        // Update the table data.
        this.fireTableDataChanged();
      }
    }
  }
}
