package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

/**
 * How many instances of a class are alive and how much memory they take, as counted by the agent
 * or reported by a native agent.
 */
public class InstanceInfo
{
    private final String className;
    private final String classLoaderName;
    private final long count;
    /**
     * ObjectRegistry reports the size only when it is above 0.
     */
    private final long size;

    /**
     * @param classLoaderName the loader the class was counted for, null when not known
     * @param size the instances' size in bytes, 0 or less when not measured
     */
    public InstanceInfo(String className, String classLoaderName, long count, long size)
    {
        this.className = className;
        this.classLoaderName = classLoaderName;
        this.count = count;
        this.size = size;
    }

    public String getClassName()
    {
        return className;
    }

    public String getClassLoaderName()
    {
        return classLoaderName;
    }

    public long getCount()
    {
        return count;
    }

    public long getSize()
    {
        return size;
    }

    @Override
    public String toString()
    {
        // The class loader name is left out.
        return "InstanceInfo[" + className + ", count=" + count + ", size=" + size + "]";
    }
}
