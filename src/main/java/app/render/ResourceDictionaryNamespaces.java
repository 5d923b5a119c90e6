/*
 * Supplies fixed namespace strings to NamespaceSet; nothing is computed, and each getter returns a
 * constant. The primary, schema and print getters return the same base namespace, while the key
 * and document-structure getters return it with different path suffixes.
 */
package app.render;

public final class ResourceDictionaryNamespaces
    extends NamespaceSet
{
    public ResourceDictionaryNamespaces()
    {
        super(4);
    }

    @Override
    public final String getKeyNamespace()
    {
        return
            "http://schemas.microsoft.com/xps/2005/06/resourcedictionary-key";
    }

    @Override
    public final String getPrimaryNamespace()
    {
        return
            "http://schemas.microsoft.com/xps/2005/06";
    }

    @Override
    public final String getSchemaNamespace()
    {
        return
            "http://schemas.microsoft.com/xps/2005/06";
    }

    @Override
    public final String getPrintNamespace()
    {
        return
            "http://schemas.microsoft.com/xps/2005/06";
    }

    @Override
    public final String getDocumentStructureNamespace()
    {
        return
            "http://schemas.microsoft.com/xps/2005/06/documentstructure";
    }
}
