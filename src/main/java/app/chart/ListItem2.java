/*
 * Block subclass that adds only a public integer index field.
 */
package app.chart;

public class ListItem2 extends BlockBase {
    public int index;
}
