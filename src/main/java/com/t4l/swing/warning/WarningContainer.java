package com.t4l.swing.warning;

/**
 *  To be implemented by anything that collects warnings.
 */

public interface WarningContainer {

    /**
     *  Add a warning.
     */

    public void addWarning(Warning warning);

    /**
     *  Get the number of warnings represented by the given type.
     */

    public int getWarningCount(Warning collectiveType);

    /**
     *  Get the number of warnings.
     */

    public int getNumWarnings();

    /**
     * Get the warning at the given index.
     */
    public Warning getWarning(int index);

}
