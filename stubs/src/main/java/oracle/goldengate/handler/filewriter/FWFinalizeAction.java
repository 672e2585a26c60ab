/*
 * Stands in for the GoldenGate Java Adapter, which Oracle ships only inside its product.
 * Written from its callers in this repository.
 */
package oracle.goldengate.handler.filewriter;

/**
 * The actions that may be taken with a data file at finalization.
 */
public enum FWFinalizeAction
{
    ACTION_NONE("none"),
    ACTION_DELETE("delete"),
    ACTION_RENAME("rename"),
    ACTION_MOVE("move"),
    ACTION_MOVE_RENAME("move-rename");

    /** The word that names the action in the properties file. */
    private final String action;

    FWFinalizeAction(String action)
    {
        this.action = action;
    }

    /**
     * @param action The configured word.
     * @return True when the word names this action, in any case.
     */
    public boolean compareAction(String action)
    {
        return this.action.equalsIgnoreCase(action);
    }
}
