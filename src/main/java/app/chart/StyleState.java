/*
 * Extends PropertyView with a flag and three optional parts: properties, layout and extra data.
 * copyState makes an independent copy by cloning, copying each part that is present and replacing
 * target with cloneTarget's result. Equality and hashing compare the flag and all three parts.
 */
package app.chart;

import app.render.CharUtil;
import app.render.HashUtil;
import app.render.PropertyView;
import common.CollectionUtils;

public final class StyleState extends PropertyView implements Cloneable
{
    public StyleExtras extraData;
    public boolean flagged;
    public StyleProperties properties;
    public StyleLayout layout;

    public final StyleState copyState()
    {
        StyleState clone;

        try {
            // super.clone() copies field references only, which is why each part is copied
            // explicitly below.
            clone = (StyleState) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }

        if (properties != null)
            clone.properties = properties.copy();

        if (layout != null)
            clone.layout = layout.copy();

        if (extraData != null)
            clone.extraData = extraData.copy();

        clone.target = cloneTarget();

        return clone;
    }

    public final StyleLayout getLayoutOrCreate()
    {
        if (layout == null) layout = new StyleLayout();
        return layout;
    }

    public StyleState()
    {
        this(false);
    }

    public StyleState(boolean flagged)
    {
        super(4);
        this.flagged = flagged;
    }

    public final StyleProperties getPropertiesOrCreate()
    {
        if (properties == null) properties = new StyleProperties();
        return properties;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == this) return true;
        if (!CharUtil.sameType(this, obj)) return false;
        StyleState other = (StyleState) obj;
        // The getOrCreate calls allocate empty parts on both sides, so a missing properties or
        // layout equals a freshly created one, and equals fills in the objects it compares.
        return other.flagged == flagged
                && CollectionUtils.areEqual(other.getPropertiesOrCreate(), getPropertiesOrCreate())
                && CollectionUtils.areEqual(other.getLayoutOrCreate(), getLayoutOrCreate())
                && CollectionUtils.areEqual(other.extraData, extraData)
                ;
    }

    @Override
    public int hashCode()
    {
        int hash = getPropertiesOrCreate().hashCode();
        hash ^= getLayoutOrCreate().hashCode();
        // extraData is left out of the hash when null, matching equals, which compares it without
        // creating it.
        if (extraData != null) hash ^= extraData.hashCode();
        hash ^= HashUtil.hashBoolean(flagged);
        return hash;
    }
}
