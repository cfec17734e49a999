package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi;

/**
 * Identifies the diagnostic data (ADD) an error is counted under. Two keys are equal when their key
 * strings are.
 */
public abstract class ErrorKey
{
    /**
     * @return the string the ADD is registered with the controller under
     */
    public abstract String getKeyString();

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (!(o instanceof ErrorKey))
        {
            return false;
        }
        // Only key strings are compared, so keys of different subclasses with the same string are
        // equal. Two null key strings are equal too.
        String key = getKeyString();
        return key == null ? ((ErrorKey) o).getKeyString() == null : key.equals(((ErrorKey) o).getKeyString());
    }

    @Override
    public int hashCode()
    {
        String key = getKeyString();
        return key == null ? 0 : key.hashCode();
    }

    @Override
    public String toString()
    {
        return getKeyString();
    }
}
