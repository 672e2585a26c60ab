/*
 * Stands in for the GoldenGate Java Adapter, which Oracle ships only inside its product.
 * Written from its callers in this repository.
 */
package oracle.goldengate.datasource.meta;

/**
 * A table name made from its fully qualified name, SCHEMA.TABLE or CATALOG.SCHEMA.TABLE.
 */
public class TableName
{
    private final String fullyQualifiedName;
    private final String catalogName;
    private final String schemaName;
    private final String tableName;

    public TableName(String fullyQualifiedName)
    {
        this.fullyQualifiedName = fullyQualifiedName;
        String[] parts = fullyQualifiedName.split("\\.");
        this.tableName = parts[parts.length - 1];
        this.schemaName = parts.length > 1 ? parts[parts.length - 2] : "";
        this.catalogName = parts.length > 2 ? parts[parts.length - 3] : "";
    }

    public String getFullyQualifiedName()
    {
        return this.fullyQualifiedName;
    }

    public String getCatalogName()
    {
        return this.catalogName;
    }

    public String getSchemaName()
    {
        return this.schemaName;
    }

    public String getTableName()
    {
        return this.tableName;
    }
}
