/*
 * Stand-in for ns.gui.TableLayout, outside code that can't be had here. It hands all the work on
 * to info.clearthought.layout.TableLayout (table-layout 4.3.0): -1 fills, -2 takes the preferred
 * size, and constraints read "col,row" or "col1,row1,col2,row2".
 */
package ns.gui;

public class TableLayout extends info.clearthought.layout.TableLayout {

	public TableLayout(double[] columns, double[] rows) {
		super(columns, rows);
	}
}
