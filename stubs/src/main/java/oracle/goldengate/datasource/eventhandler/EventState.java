/*
 * Stands in for the GoldenGate Java Adapter, which Oracle ships only inside its product.
 * Written from its callers in this repository.
 */
package oracle.goldengate.datasource.eventhandler;

import java.util.Properties;

import oracle.goldengate.datasource.mapping.OperationCountInfo;
import oracle.goldengate.datasource.meta.TableName;

/**
 * The state of a data file that one event handler hands on to the next.
 */
public class EventState
{
    private TableName tableName;
    private Properties properties;
    private OperationCountInfo operationCountInfo;

    public EventState(TableName tableName, Properties properties, OperationCountInfo operationCountInfo)
    {
        this.tableName = tableName;
        this.properties = properties;
        this.operationCountInfo = operationCountInfo;
    }

    public TableName getTableName()
    {
        return this.tableName;
    }

    public Properties getProperties()
    {
        return this.properties;
    }

    public OperationCountInfo getOperationCountInfo()
    {
        return this.operationCountInfo;
    }

    /**
     * Takes the other state's table name and counts, and a copy of its properties.
     * @param other The state to copy.
     */
    public void copyEventState(EventState other)
    {
        this.tableName = other.tableName;
        this.operationCountInfo = other.operationCountInfo;
        this.properties = new Properties();
        this.properties.putAll(other.properties);
    }
}
