/*
 * Shows one result as a two-column Column/Value table, where each row pairs a readable label with
 * the value of one selected server field. The constructor fixes the rows once, picking field names
 * out of the select array by the indexes held in columns and labelling them from a built-in name
 * map. setResults then blanks every value and refills it from a results array aligned with a
 * select array, matching field names exactly. clearResults blanks only the values and keeps the
 * rows, so a different set of fields needs a new table.
 */
package obbebex.tables;

import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

public class SourceTable extends JTable
{
  /**
   * Kept alongside the JTable's own model reference so setResults and clearResults can reach the
   * model's own methods.
   */
  private SourceTableModel model;
  
  /**
   * Each Integer in columns is an index into select, and the order of columns becomes the row
   * order, so both arguments must describe the same field list.
   */
  public SourceTable(String[] select, Vector columns)
  {
    super();
    this.setModel(model = new SourceTableModel(select, columns));
  }
  
  public void setResults(String[] results, String[] select)
  {
    model.setResults(results, select);
  }
  
  public void clearResults()
  {
    model.clearResults();
  }
        
  class SourceTableModel extends AbstractTableModel
  {
    private final String[] COLUMN_NAMES = { "Column","Value" };
    /**
     * Rows of {label, value}: column 0 is set once in the constructor, and column 1 stays null
     * until clearResults or setResults first runs.
     */
    private Object[][] data;                            // Table contents.
    private String[] dataFields;                        // Table field contents.
    /**
     * Maps server field names to row labels; its keys include parenthesised variants, so
     * COUNTY(AC) and COUNTY get different labels.
     */
    private Hashtable fieldNames;                       // Field/Header pairs.
    
    public SourceTableModel(String[] select, Vector columns)
    {
      super();
      // The map must exist before the loop below looks up labels in it.
      initFieldNames();
      data = new String[columns.size()][2];
      dataFields = new String[columns.size()];
      for (int i = 0; i < columns.size(); i++)
      {
        // Example: select {"STREET","POSTCODE"} with columns {1} gives a single row for POSTCODE
        // labelled Postcode.
        dataFields[i] = select[((Integer)columns.elementAt(i)).intValue()];
        data[i][0] = fieldNames.get(dataFields[i]);
        // If no field is found, just use the value of dataFields.
        if (data[i][0] == null) data[i][0] = dataFields[i];
      }
    }
    
    public int getColumnCount()
    {
      return COLUMN_NAMES.length;
    }

    public int getRowCount()
    {
      return data.length;
    }

    public String getColumnName(int col)
    {
      return COLUMN_NAMES[col];
    }

    public Object getValueAt(int row, int col)
    {
      return data[row][col];
    }

    public void setResults(String[] results, String[] select)
    {
      process(results, select);
    }

    public void clearResults()
    {
      // Only the value column is blanked; the labels set by the constructor persist.
      for (int i = 0; i < data.length; i++) this.data[i][1] = "";
      this.fireTableDataChanged();
    }

    private void process(String[] results, String[] select)
    {
      clearResults();
      if (results == null) return;                  // A failed search leaves it blank
      int typeIndex, fieldIndex;
      // Each row scans the whole select array, so a row with no matching entry keeps the blank
      // value set by clearResults.
      for (typeIndex = 0; typeIndex < dataFields.length; typeIndex++)
      {
        for (fieldIndex = 0; fieldIndex < select.length; fieldIndex++)
        {
          // The row's field is one of the select entries, so only that same name fills it. Row
          // COUNTY with "COUNTY" then "COUNTY(AC)" in select shows the COUNTY value.
          if (select[fieldIndex].equals(dataFields[typeIndex]))
          {
            // There is no break here, so when the same name appears twice in select the later
            // result wins: select {"STREET","STREET"} with results {"A","B"} shows " B".
            this.data[typeIndex][1] = " " + results[fieldIndex];
          }
        }
      }
      this.fireTableDataChanged();
    }
    
    /**
     * These labels are read only by the constructor; a field missing from this map is shown under
     * its raw name.
     */
    private void initFieldNames()
    {
      fieldNames = new Hashtable();
      
      fieldNames.put("ORGANISATION","Organisation");
      fieldNames.put("SUBBUILDING","Sub-Building");
      fieldNames.put("BUILDINGNAME","Building Name");
      fieldNames.put("BUILDINGNUMBER","Building No.");
      fieldNames.put("DEPSTREET","Dep. Street");
      fieldNames.put("STREET","Street");
      fieldNames.put("DEPLOCALITY","Dep. Locality");
      fieldNames.put("LOCALITY","Locality");
      fieldNames.put("POSTTOWN","Town");
      fieldNames.put("COUNTY","County");
      fieldNames.put("POSTCODE","Postcode");
      fieldNames.put("ADDKEY","Address Key");
      fieldNames.put("ORGKEY","Org. Key");
      fieldNames.put("ENAME","Name");
      fieldNames.put("ESURNAME","Surname");
      fieldNames.put("EFORENAME","Forename");
      fieldNames.put("EMIDNAME","Middle Name");
      fieldNames.put("ETITLE","Title");
      fieldNames.put("EGENDER","Gender");
      fieldNames.put("EDOB","Date of Birth");
      fieldNames.put("BARCODE","Barcode");
      fieldNames.put("MAILSORT","Mailsort code");
      fieldNames.put("WALKSORT","Walksort code");
      fieldNames.put("APEAST","Easting");
      fieldNames.put("APNORTH","Northing");
      fieldNames.put("APSTATUS","Status");
      fieldNames.put("APOSMAP","Map Reference");
      fieldNames.put("EASTING","Grid Easting");
      fieldNames.put("NORTHING","Grid Northing");
      fieldNames.put("WARD","Ward Code");
      fieldNames.put("WCOUNTY","Ward County");
      fieldNames.put("WDISTRICT","Ward District");
      fieldNames.put("WWARD","Ward");
      fieldNames.put("DHA","HA Code");
      fieldNames.put("DHANAME","HA Name");
      fieldNames.put("CONS","Constituency No.");
      fieldNames.put("CONSNAME","Constituency Name");
      fieldNames.put("MPNAME","MP Name");
      fieldNames.put("MPPARTY","MP Party");
      fieldNames.put("MOSAIC","Mosaic Code");
      fieldNames.put("MOSGRP","Mosaic Group Code");
      fieldNames.put("MOSGRPNAME","Mosaic Group Desc.");
      fieldNames.put("MOSTYPNAME","Mosaic Type Desc.");
      fieldNames.put("STDCODE","STD Code");
      fieldNames.put("COUNTY(AC)","Admin. County");
      fieldNames.put("COUNTY(TC)","Traditional County");
      fieldNames.put("LOCALITY(LL)","London Locality");
      fieldNames.put("LATITUDE","Latitude");
      fieldNames.put("LONGITUDE","Longitude");
      fieldNames.put("SEARCHSTATUS","Search Status");
      fieldNames.put("LISTTYPE","Ambig List Type");
      fieldNames.put("LISTCOUNT","Ambig List Count");
      fieldNames.put("AMBIGLIST","Ambig List");
      fieldNames.put("RESCODE","Result Code");
      fieldNames.put("ERRNO","Error Number");
      fieldNames.put("ERRTEXT","Error Text");
      fieldNames.put("MSCORE","Matching Score");
      fieldNames.put("FFLAG","Fault Flag");
      fieldNames.put("ADEPOS","AddDesc Elem Pos");
      fieldNames.put("ADESCORE","AddDesc Elem Score");
      fieldNames.put("ADPNRLOC","AddDesc PNR Loc");
      fieldNames.put("COUNTRY","Country");
      fieldNames.put("COUNTRYCODE","Country Code");
      fieldNames.put("ADDR","Full Address");
    }
  }
}
