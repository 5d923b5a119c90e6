/*
 * Contract for clearing, reading, writing, removing and inserting items by index.
 */
package app.chart;

public interface IndexedCollection
{
    void clear();

    Object getItem(int index);

    void setItem(int index, Object value);

    Object removeAt(int index);

    void insertAt(int index);
}
