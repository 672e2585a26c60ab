/*
 * Stands in for the GoldenGate Java Adapter, which Oracle ships only inside its product.
 * Written from its callers in this repository.
 */
package oracle.goldengate.datasource;

/**
 * The data source configuration handed to an event handler's init; the HDFS event handler does not read it.
 */
public class DsConfiguration
{
}
