/*
 * Callback through which a table reports a left-clicked row, tagged with its sender name.
 */
package obbebex.tables;

public interface RowSelectedListener
{
  public void rowSelected(String sender, int row);
}
