package com.fenvetra.ee.util.collections.bounded.safety;

/**
 * Run by a bounded executor or collection on each element it refuses because its bound is
 * reached, after the bounds policy was applied.
 */
public interface ICustomAction {

    /**
     * refused is the element that was turned away.
     */
    void execute(Object refused);
}
