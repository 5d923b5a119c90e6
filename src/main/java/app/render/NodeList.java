/*
 * Wraps a list of Item objects tagged with a kind that is fixed at construction; both constructor
 * branches create an empty ArrayList, and size returns the list size for every kind.
 */
package app.render;

import java.util.ArrayList;

public final class NodeList
{
	public ArrayList<Item> items;
	public final int kind;

	public final int size()
	{
		switch(kind) 
		{
			case 0:
				return items.size();
				
			default:
				return items.size();
			
		}
	}

	public NodeList( int kind )
	{
		this.kind = kind;
		
		if ( kind != 1 )
		{
			items = new ArrayList<Item>();   
		}
		else {
			items = new ArrayList<Item> ();
		}
	}
	
	public Item get( int index )
	{
		return items.get(index);
	}
	
	/**
	 * Prints each item's string form followed by a space, inside brackets: "[a b ]" for two items,
	 * "[]" when empty.
	 */
	public void write ( TextWriter tw )
	{
		tw.print("[");
		for ( int i = 0; i < items.size(); i++ )
		{
			tw.print(String.valueOf(items.get(i)));
			tw.print(" ");
		}
		tw.print("]");
		
	}
}
