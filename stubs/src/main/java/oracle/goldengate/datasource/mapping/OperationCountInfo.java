/*
 * Stands in for the GoldenGate Java Adapter, which Oracle ships only inside its product.
 * Written from its callers in this repository.
 */
package oracle.goldengate.datasource.mapping;

/**
 * The operation counts of a data file; only passed along by the event handlers.
 */
public class OperationCountInfo
{
}
