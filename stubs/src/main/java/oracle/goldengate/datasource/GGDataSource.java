/*
 * Stands in for the GoldenGate Java Adapter, which Oracle ships only inside its product.
 * Written from its callers in this repository.
 */
package oracle.goldengate.datasource;

/**
 * Holds the status that event handlers return.
 */
public class GGDataSource
{
    /** The status of an event handler call. */
    public enum Status
    {
        OK,
        ABEND
    }
}
