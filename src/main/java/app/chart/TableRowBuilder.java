/*
 * Builds table rows through a state value: endCell moves state 3 to 2 and endRow moves 2 to 1,
 * closing a cell first when state is 3; any other state throws, as on a new builder whose state is
 * 0.
 */
package app.chart;

public final class TableRowBuilder
{
	public TableRow currentRow;
	public CellBuilder cellBuilder;
	public TableCell cell;
	public int state;

	public final void endCell()
	{
		if (state != 3)
		{
			throw new IllegalStateException("Cannot end a cell in this state.");
		}
		state = 2;
		TableCell cell = this.cell;
		if (cell.getCellFormat() != null)
		{
			// Each set property is copied into a fresh PropertyValue, so the cell shares no value
			// objects with its format; keys the format lacks are removed.
			PropertyMap valuesList = cell.getCellFormat().properties;
			CellProperties values = (CellProperties) valuesList.newInstance();
			cell.cellProperties = values;
			// Copy every known cell property that is set; clear the rest.
			for (int i : CellProperties.KEYS.keys())
			{
				if (valuesList.contains(i))
				{
					PropertyValue value = new PropertyValue();
					value.copyFrom((PropertyValue) valuesList.get(i));
					values.set(i, value);
				}
				else
				{
					values.remove(i);
				}
			}
		}
	}

	public TableRowBuilder(TableCell cell)
	{
		this.cell = cell;
	}

	public final TableRow endRow()
	{
		if (state == 3)
		{
			endCell();
		}
		if (state != 2)
		{
			throw new IllegalStateException("Cannot end a row in this state.");
		}
		state = 1;
		TableRow result = currentRow;
		currentRow = null;
		return result;
	}
}
