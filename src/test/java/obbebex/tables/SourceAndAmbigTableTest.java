/*
 * Checks two result tables on their own, with no server or connection.
 */
package obbebex.tables;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

public class SourceAndAmbigTableTest {

	@Test
	public void sourceRowShowsItsOwnFieldNotALongerOne() {
		String[] select = { "COUNTY", "COUNTY(AC)" };
		SourceTable table = new SourceTable(select, new Vector(Arrays.asList(new Integer[] { 0, 1 })));
		table.setResults(new String[] { "Westshire", "Wexbury Unitary" }, select);
		// COUNTY is a prefix of COUNTY(AC), yet each row shows its own field's value, with the
		// leading space the table adds.
		assertEquals(" Westshire", table.getValueAt(0, 1));
		assertEquals(" Wexbury Unitary", table.getValueAt(1, 1));
	}

	@Test
	public void ambigTableWithoutListFieldsStaysBlank() {
		AmbigTable table = new AmbigTable();
		table.setResults(new String[] { "Mill Lane" }, new String[] { "STREET" });
		// Given only STREET and no list fields, the ambiguity table has zero rows.
		assertEquals(0, table.getRowCount());
	}
}
