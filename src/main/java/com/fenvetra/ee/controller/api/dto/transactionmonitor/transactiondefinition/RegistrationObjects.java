/*
 * Collects the outcome of a registration pass over items of type T into three lists, registered,
 * unregistered and invalid, plus a free-text message and an exception message. Callers add items
 * with the addTo methods and read them back with the getters. Registered and invalid lists come
 * back as read-only live views, while the unregistered list is returned directly and can be
 * changed by the caller.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;

@TSCodeGen(exclude = true)
public class RegistrationObjects<T> {
	/**
	 * The lists are created once and never replaced, so views handed out earlier keep showing
	 * later additions.
	 */
	private final Collection<T> registeredObjects = new LinkedList<T>();
	private final Collection<T> unRegisteredObjects = new LinkedList<T>();
	private final Collection<T>  invalidObjects = new LinkedList<T>();
	private String message;
    private String exceptionMessage;

	public RegistrationObjects (String message) {
		this.message = message;
	}

	/**
	 * Leaves the message null.
	 */
	public RegistrationObjects () {
		this(null);
	}

	public void addToRegisteredObjects(T bt) {
		registeredObjects.add(bt);
	}

	public void addToUnregisteredObjects(T bt) {
		unRegisteredObjects.add(bt);
	}

	/**
	 * Live read-only view: items added later show up in it, but add or remove through it throws
	 * UnsupportedOperationException.
	 */
	public Collection<T> getRegisteredObjects() {
		return Collections.unmodifiableCollection(registeredObjects);
	}

	/**
	 * Returns the backing list itself, not a view, so callers may add to or remove from it
	 * directly.
	 */
	public Collection<T> getUnRegisteredObjects() {
		return  unRegisteredObjects;
	}

	public Collection<T> getInvalidObjects() {
		return Collections.unmodifiableCollection(invalidObjects);
	}

	public void addToInvalidObjects(T obj) {
		this.invalidObjects.add(obj);
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

    public String getExceptionMessage() {
        return exceptionMessage;
    }

    public void setExceptionMessage(String exceptionMessage) {
        this.exceptionMessage = exceptionMessage;
    }

}
