/*
 * Stands in for the GoldenGate Java Adapter, which Oracle ships only inside its product.
 * Written from its callers in this repository.
 */
package oracle.goldengate.datasource.eventhandler;

import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.GGDataSource.Status;

/**
 * The base through which a host drives an event handler.
 */
public abstract class EventHandler
{
    /** The name of the event handler chained after this one. */
    protected String childEventHandler;

    /**
     * Set the name of the event handler chained after this one.
     * @param childEventHandler The name of the child event handler.
     */
    public void setEventHandler(String childEventHandler)
    {
        this.childEventHandler = childEventHandler;
    }

    public abstract Status init(DsConfiguration conf);

    public abstract Status execute(EventState upStreamState, EventState thisState);

    public abstract Status successCallback(EventState upStreamState, EventState thisState);

    public abstract void failureCallback(EventState upStreamState, EventState thisState);

    public abstract void destroy();
}
