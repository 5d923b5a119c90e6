/*
 * Model part holding numbered properties in a PropertyTable whose owner link points, through a
 * PropertyRef, at a shared bag of defaults. copy clones the bag, then replaces its table with a
 * copy and copies any attachment. PropertyRef.copy also copies the bag it refers to. Binding
 * stores this bag on an image renderer's target.
 */
package app.chart;

public final class PropertyBag extends ModelPart {
    /**
     * Built by the constructor before this field is assigned, so the shared bag's own PropertyRef
     * holds null, and getStore on it returns null.
     */
    public static PropertyBag shared = new PropertyBag();
    public PropertyStore store;

    static {
        // The static block runs after shared is assigned, so defaults for keys 0 to 8 go into the
        // shared bag's own table.
        PropertyBag.shared.put(0, false);
        PropertyBag.shared.put(1, new DutchConverter(-1));
        PropertyBag.shared.put(2, new DutchConverter(-1));
        PropertyBag.shared.put(3, false);
        PropertyBag.shared.put(4, 0);
        PropertyBag.shared.put(5, 3);
        PropertyBag.shared.put(6, 1);
        PropertyBag.shared.put(7, 0);
        PropertyBag.shared.put(8, 1);
    }
    
    /**
     * Each new bag gets its own table, linked to the shared bag.
     */
    public PropertyBag() {
        PropertyTable table = new PropertyTable();
        this.store = table;
        table.owner = new PropertyBag.PropertyRef(PropertyBag.shared);
    }

    @Override
    public final void bindTo(final ImageRenderer imageRenderer) {
        ((RenderTarget)imageRenderer.target).properties = this;
    }
    
    /**
     * clone copies fields shallowly, so the table is replaced by a copy and is not shared with the
     * original. An attachment is copied only when one exists.
     */
    public final PropertyBag copy() {
        PropertyBag ba;
        try {
            ba = (PropertyBag)this.clone();
        }
        catch (CloneNotSupportedException ex) {
            throw new IllegalStateException(ex);
        }
        ba.store = ((PropertyTable)this.store).copy();
        if (this.hasAttachment()) {
            ba.attachment = this.copyAttachment();
        }
        return ba;
    }
    
    @Override
    public final Object copyAsObject() {
        try {
            return this.clone();
        }
        catch (CloneNotSupportedException ex) {
            throw new IllegalStateException(ex);
        }
    }
    
    @Override
    public final ModelPart copyAsBase() {
        return this.copy();
    }
    
    @Override
    public final int typeId() {
        return 6;
    }
    
    /**
     * Writes to this bag's own table only.
     */
    public final void put(final int n, final Object o) {
        ((PropertyTable)this.store).set(n, o);
    }

    public final Object get(final int n) {
        return ((PropertyTable)this.store).get(n);
    }

    public static final class PropertyRef implements PropertyOwner, Cloneable {
        public PropertyBag owner;

        public PropertyRef(final PropertyBag owner) {
            this.owner = owner;
        }

        @Override
        public final PropertyStore getStore() {
            // A null owner yields a null store, which is the case for the shared bag's own
            // reference.
            return (this.owner != null) ? this.owner.store : null;
        }

        /**
         * Clones the reference and gives the clone a copy of the owner bag, so it no longer points
         * at the same bag.
         */
        @Override
        public final PropertyOwner copy() {
            PropertyRef ref;
            try {
                ref = (PropertyRef)this.clone();
            }
            catch (CloneNotSupportedException ex) {
                throw new IllegalStateException(ex);
            }
            final PropertyBag owner = this.owner;
            if (owner != null) {
                ref.owner = owner.copy();
            }
            return ref;
        }
    }
}
