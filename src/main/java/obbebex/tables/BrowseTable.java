package obbebex.tables;

import obbebex.client.McConnection;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

/**
 * <p><b>BrowseTable</b>(JTable)<br>
 * Table subclass for displaying and editing the address elements of a browse.</p>
 */
public class BrowseTable extends JTable implements MouseListener
{
  private BrowseTableModel model;                       // Table model of the BrowseTable.
  private Vector rowSelectedListenerList;               // List of RowSelected listeners.
    
  /**
   * BrowseTable constructor.
   * @param columns The returned columns.
   */
  public BrowseTable(String[] columns)
  {
    super();
    this.model = new BrowseTableModel(columns);
    this.setModel(model);
    this.addMouseListener(this);
    this.rowSelectedListenerList = new Vector();
  }
  
  /**
   * Set the fieldlist of the table by looking up the server.
   */
  public void setFieldList(McConnection c)
  {
    // Replaces the whole model. Listeners stay on the table, and later clicks read the new model's
    // flags.
    this.model = new BrowseTableModel(c);
    this.setModel(model);
  }

  /**
   * Sets or updates the results being displayed in the table.
   * @param results The result values.
   * @param select The associated API fields.
   */
  public void setResults(String[] results, String[] select)
  {
    model.setResults(results, select);
  }
  
  /**
   * Blanks the BrowseTable.
   */
  public void clearResults()
  {
    model.clearResults();
  }

  /**
   * Returns the criteria entered in the table: the fields that have a value
   * and the corresponding values.
   * @return Two element Vector of Vectors; where[], data[].
   */
  public Vector[] getCriteria()
  {
    return model.getCriteria();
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
    // The sender "browse" tells this table apart from the ambiguity table for a shared listener.
    for (int i = 0; i < rowSelectedListenerList.size(); i++)
    {
      ((RowSelectedListener)rowSelectedListenerList.elementAt(i)).rowSelected("browse", rowNo);
    }
  }
 
  public void mouseClicked(MouseEvent e)
  {
    if (!SwingUtilities.isLeftMouseButton(e)) return;
    int selectedRow = rowAtPoint(e.getPoint());
    if (selectedRow < 0) return;
    // A row is reported by the index of its field in ALL_FIELDS order, so the Organisation row is
    // reported as 1 with or without ENAME, and in a model built from a connection's elements.
    selectedRow = Arrays.asList(model.ALL_FIELDS).indexOf(model.dataFields[selectedRow]);
    // Only the name (or organisation) through the town are reported. County and postcode rows,
    // and fields outside ALL_FIELDS, never fire.
    if (selectedRow < 0 || selectedRow > 9) return;
    fireRowSelected(selectedRow);
  }
  
  public void mouseEntered(MouseEvent e) {}                         // Empty
  public void mouseExited(MouseEvent e) {}                          // Empty
  public void mousePressed(MouseEvent e) {}                         // Empty
  public void mouseReleased(MouseEvent e) {}                        // Empty

  /**
   * <p><b>BrowseTableModel</b>(AbstractTableModel)<br>
   * Table model handling the address elements and their values.</p>
   */
  class BrowseTableModel extends AbstractTableModel
  {
    private final String[] COLUMN_NAMES = { "PAF Address Elements","Type" };
    private final String[] ALL_FIELDS = { "ENAME","ORGANISATION",
      "SUBBUILDING","BUILDINGNAME","BUILDINGNUMBER","DEPSTREET","STREET",
      "DEPLOCALITY","LOCALITY","POSTTOWN","COUNTY","POSTCODE" };
    private final Object[][] DATA_SKEL = { {"", " Name"}, {"", " Organisation"},
      {"", " Sub-Building"}, {"", " Building Name"}, {"", " Building No."},
      {"", " Dep. Street"}, {"", " Street"}, {"", " Dep. Locality"},
      {"", " Locality"}, {"", " Town"}, {"", " County"}, {"", " Postcode"} };
    private boolean namesEnabled = false;               // Is ENAME enabled.
    private boolean focusable = false;                  // Can table be focused.
    private Object[][] data;                            // Table contents.
    private String[] dataFields;                        // Table field contents.
    
    /**
     * BrowseTableModel constructor.
     */
    public BrowseTableModel(String[] columns)
    {
      super();
      if (columns != null)
      {
        // ENAME is matched by prefix, so any selected column name starting with ENAME shows the
        // Name row.
        for (int i = 0; i < columns.length; i++) if (columns[i].startsWith("ENAME"))
        {
          this.namesEnabled = true;
          break;
        }
      }
      if (namesEnabled)
      {
        // With names, data is this model's own DATA_SKEL array itself, so edits are written
        // straight into it.
        data = DATA_SKEL;
        dataFields = ALL_FIELDS;
      }
      else
      {
        // 11 is ALL_FIELDS.length minus ENAME. Index j-1 moves ORGANISATION to row 0. The row
        // arrays are shared with DATA_SKEL, not copied.
        data = new Object[11][2];
        dataFields = new String[11];
        for (int j = 1; j < ALL_FIELDS.length; j++)
        {
          dataFields[j-1] = ALL_FIELDS[j];
          data[j-1] = DATA_SKEL[j];
        }
      }
    }
    
    /**
     * Constructor reading the column names from the server using poolInfo
     * and fieldInfo.
     */
    public BrowseTableModel(McConnection c)
    {
      super();

      String elements = null;
      int elementCount = -1;
      int currentElement = 0;
      
      String[] pools = c.pools();
      // A browse reads its elements from exactly one pool. Zero or several pools are rejected.
      if (pools.length != 1) throw new RuntimeException(
        "Multipool connections cannot be used with a BrowseTable.");
      String pool = pools[0];
      
      // Read in the column names from the server.
      String[] poolInfo = c.poolInfo(pool, 10);
      // poolInfo is read as name/value pairs: names at even indices, values at the next odd index.
      for (int i = 0; i < poolInfo.length; i += 2)
      {
        // Names are compared without case. A non-numeric ELEMCOUNT is turned into a
        // RuntimeException.
        if (poolInfo[i].compareToIgnoreCase("ELEMCOUNT") == 0) try
        {
          elementCount = Integer.parseInt(poolInfo[i+1]);
        }
        catch (NumberFormatException e)
        {
          throw new RuntimeException(
            "Could not read element count returned from server");
        }
        
        if (poolInfo[i].compareToIgnoreCase("ELEMENTS") == 0) elements = poolInfo[i+1];
      }
      
      if (elements != null && elementCount != -1)
      {  
        // The arrays are sized by ELEMCOUNT, so ELEMENTS must list exactly that many names.
        // "STREET,POSTTOWN,POSTCODE" with a count of 3 gives three rows.
        this.data = new Object[elementCount][2];
        this.dataFields = new String[elementCount];
        
        int firstComma;
        while ((firstComma = elements.indexOf(',')) != -1)
        {
          Object[] row = new Object[2];
          // Add the element to the dataFields Vector.
          dataFields[currentElement++] = elements.substring(0, firstComma);
          
          // And add the element name to the data Vector.
          row[0] = "";
          // The row label is the first value fieldInfo returns for that element name.
          row[1] = c.fieldInfo(elements.substring(0, firstComma), McConnection.FLD_DESC, 1)[0];
          data[currentElement-1] = row;
          
          // Move on...
          elements = elements.substring(firstComma+1);
        }

        // Final element - due to no trailing commas on elements.
        Object[] row = new Object[2];
        // The last name has no trailing comma, so the loop above leaves it in elements.
        dataFields[currentElement++] = elements;
        row[0] = "";
        row[1] = c.fieldInfo(elements, McConnection.FLD_DESC, 1)[0];
        data[currentElement-1] = row;
      }
      else throw new RuntimeException(
        "ELEMCOUNT or ELEMENTS not found in poolInfo return value");
    }

    /**
     * Returns the criteria entered in the table: the fields that have a value
     * and the corresponding values.
     * @return Two element Vector of Vectors; where[], data[].
     */
    public Vector[] getCriteria()
    {
      Vector criWhere = new Vector();
      Vector criData = new Vector();
      // Only rows with a non-empty first column are kept, and where[i] pairs with data[i]. Values
      // set by process carry a leading space, so a row filled from an empty result still counts as
      // non-empty.
      for (int i = 0; i < this.dataFields.length; i++)
      {
        if (((String)data[i][0]).length() > 0)
        {
          criWhere.add(dataFields[i]);
          criData.add(data[i][0]);
        }
      }
      Vector[] criteria = { criWhere, criData };
      return criteria;
    }
    
    /**
     * Return the number of columns in the table (2!).
     */
    public int getColumnCount()
    {
      return COLUMN_NAMES.length;
    }

    /**
     * Return the number of rows in the table.
     */
    public int getRowCount()
    {
      return data.length;
    }

    /**
     * Return the column title.
     * @param col Column index.
     */
    public String getColumnName(int col)
    {
      return COLUMN_NAMES[col];
    }

    /**
     * Return the value of the cell at the specified location.
     * @param row Row number.
     * @param col Column number.
     */
    public Object getValueAt(int row, int col)
    {
      return data[row][col];
    }

    /**
     * Alterable contents for first column only.
     * @param row Row number.
     * @param col Column number.
     */
    public boolean isCellEditable(int row, int col)
    {
      return col == 0;
    }
    
    /**
     * Stores the edited value in upper case.
     * @param row Row number.
     * @param col Column number.
     */
    public void setValueAt(Object value, int row, int col)
    {
      // The value is assumed to be a String. It is stored upper-cased, so criteria are always
      // upper case.
      data[row][col] = ((String)value).toUpperCase();
    }
    
    /**
     * Returns whether the table can be focused (ie. whether the data is in a
     * cleared state).
     * @return focusable True for NOT search completed, otherwise false.
     */
    public boolean isFocusable()
    {
      return this.focusable;
    }
    
    /**
     * Sets whether the table is focusable (ie. whether the data is in a
     * cleared state).
     * @param value The state to set the focusable flag to.
     */
    public void setFocusable(boolean value)
    {
      this.focusable = value;
    }

    /**
     * Public method to populate the BrowseTable.
     * @param results Results from the server.
     * @param select Corresponding server fields.
     */
    public void setResults(String[] results, String[] select)
    {
      process(results, select);
    }

    /**
     * Blanks the contents of the table. Sets the model to focusable.
     */
    public void clearResults()
    {
      // Only the value column is blanked; the labels stay.
      for (int i = 0; i < data.length; i++) this.data[i][0] = "";
      this.fireTableDataChanged();
      setFocusable(true);
    }

    /**
     * Sets the data fields.
     * @param results The server return fields.
     * @param select The corresponding data fields.
     */
    private void process(String[] results, String[] select)
    {
      clearResults();
      if (results == null) return;                  // A failed search leaves it blank
      int typeIndex, fieldIndex;
      for (typeIndex = 0; typeIndex < dataFields.length; typeIndex++)
      {
        for (fieldIndex = 0; fieldIndex < select.length; fieldIndex++)
        {
          // Prefix match, and the first match wins. The row COUNTY takes "COUNTY(AC)" if that
          // comes before "COUNTY" in select.
          if (select[fieldIndex].startsWith(dataFields[typeIndex]))
          {
            this.data[typeIndex][0] = " " + results[fieldIndex];
            break;
          }
        }
      }
      this.fireTableDataChanged();
      // Once results are shown, the table reports itself as not focusable until it is cleared
      // again.
      setFocusable(false);
    }
  }
}
