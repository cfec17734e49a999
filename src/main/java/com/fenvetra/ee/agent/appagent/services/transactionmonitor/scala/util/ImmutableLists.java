package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.util;

import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

/**
 * Appends to a Scala immutable List in place, which the agent needs to add a header to a request
 * that holds its headers in such a list: the last cons cell's tail is pointed at a new cell
 * holding the element. A list is only changed when it has at least one cell.
 */
public class ImmutableLists {

    static final String CONS_CLASS = "scala.collection.immutable.$colon$colon";

    private ImmutableLists() {
    }

    /**
     * Whether the element was appended.
     */
    public static boolean append(IADLogger logger, Object list, Object element) {
        // Nil, null and any other class are left unchanged. An empty list has no cell whose tail
        // could be redirected.
        if (list == null || !CONS_CLASS.equals(list.getClass().getName())) {
            logger.debug("Cannot append to " + (list == null ? "null" : list.getClass().getName()) + ": not a non-empty Scala list");
            return false;
        }
        try {
            Class<?> consClass = list.getClass();
            Field tail = tailField(consClass);
            // The tail field is not public, so access to it has to be forced.
            tail.setAccessible(true);
            Object cell = list;
            Object next = tail.get(cell);
            // The walk goes to the last cell, so a call takes time linear in the length. For
            // a::b::Nil it stops at b, with next being Nil.
            while (next != null && consClass.equals(next.getClass())) {
                cell = next;
                next = tail.get(cell);
            }
            // next is Nil here: the new cell ends with it.
            Constructor<?> constructor = null;
            // The last public two-argument constructor found is used, taken as (head, tail).
            // Without one, nothing is changed.
            for (Constructor<?> c : consClass.getConstructors()) {
                if (c.getParameterTypes().length == 2) {
                    constructor = c;
                }
            }
            if (constructor == null) {
                return false;
            }
            Object newCell = constructor.newInstance(element, next);
            // The last cell is changed in place. Every list that shares that cell sees the new
            // element too.
            tail.set(cell, newCell);
            return true;
        } catch (Exception e) {
            logger.debug("Could not append to Scala list", e);
            return false;
        }
    }

    /**
     * The tail field: "next" in Scala 2.13, "tl" before.
     */
    private static Field tailField(Class<?> consClass) throws NoSuchFieldException {
        try {
            // The Scala 2.13 name is tried first. If neither field exists, the exception is caught
            // in append, which then returns false.
            return consClass.getDeclaredField("next");
        } catch (NoSuchFieldException e) {
            return consClass.getDeclaredField("tl");
        }
    }
}
