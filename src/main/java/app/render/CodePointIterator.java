package app.render;

import java.util.Iterator;

/**
 * Enumerates the Unicode code points within a string.
 *
 * 
 */
public final class CodePointIterator implements Iterable<Integer>, Iterator<Integer>
{
    public int         current = 0;              // code point the enumerator is pointing at
    public String      text;                   // the string to enumerate
    public int         position = 0;             // position within the string
    public int         previous = 0;            // previous position within the string
    
    /**
     * Initializes the character enumerator with a string.
     *
     * @param      text  The input text to enumerate.
     */
    public CodePointIterator( String text )
    {
        if ( text == null ) {
            text = "";
        }
        
        this.text = text;
        this.current = 0;
    }

    /**
     * Returns an enumerator that iterates through the text.
     *
     * @return    The enumerator.
     */
    @Override
    public Iterator<Integer> iterator()
    {
        // Returns itself, so a second loop continues where the first stopped; setText restarts.
        return this;
    }
    
    /**
     * Removal is not supported.
     */
    @Override
    public void remove(){
        throw new UnsupportedOperationException();
    }
    
    /**
     * Assigns new text to enumerate.
     */
    public final void setText( String text )
    {
        if ( text == null ) {
            this.text = "";
        }
        else {
            this.text = text;
        }
        
        // Resets both positions; current keeps its last value until the next hasNext().
        this.position = 0;
        this.previous = 0;
    }

    /**
     * Advances the enumerator to the next character or surrogate pair.
     *
     * @return      true if a code point was read, false at the end of the string.
     */
    @Override
    public boolean hasNext()
    {
        if ( this.position >= this.text.length() ) {
            return false;
        }
    
        char c1 = this.text.charAt( this.position );
        
        // previous marks where this code point starts, which is two chars back after a surrogate
        // pair.
        this.previous = this.position;
        this.position++;
            
        // A high surrogate at the end or without a following low one is returned as its own char
        // value.
        if ( Numbers.isHighSurrogate( c1 ) &&
                this.position < this.text.length() &&
                Numbers.isLowSurrogate( this.text.charAt(this.position) ) ) {
            this.current = Numbers.toCodePoint( c1, this.text.charAt( this.position ) );
            this.position++;
        } else {
            this.current = c1;
        }
        
        return true;        
    }

    /**
     * Gets the current code point at the current position of the enumerator.
     *
     * @return      The current code point.
     */
    @Override
    public Integer next() throws IllegalStateException
    {
        // Position 0 means hasNext() has consumed nothing yet; with empty text this always throws.
        if (this.position == 0) {
            throw new IllegalStateException("Enumerator has not been started.");
        }
        
        return this.current;
    }
}
