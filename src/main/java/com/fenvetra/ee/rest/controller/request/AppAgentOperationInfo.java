/*
 * Holds two collections that travel together: AppAgentOperation objects to add and Long ids of
 * operations to cancel. Both start as empty LinkedLists. The add methods grow them, the setters
 * replace them wholesale, and both take part in equals and hashCode.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.AppAgentOperation;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.annotations.FieldPosition;
import com.fenvetra.ee.controller.api.dto.annotations.GenProto;
import com.fenvetra.ee.controller.api.dto.annotations.IgnoreProtoGen;
import com.fenvetra.ee.controller.api.dto.annotations.UseList;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Objects;

@GenProto
public class AppAgentOperationInfo implements SingularitySerializable  {
	@IgnoreProtoGen
	private static final long serialVersionUID = 1L;
	
	@FieldPosition(2)
	@UseList(type="AppAgentOperation")
	private Collection<AppAgentOperation> newOperations = new LinkedList<AppAgentOperation>();
	
	@FieldPosition(3)
	@UseList(type="Long")
	private Collection<Long> cancelOperationIds = new LinkedList<Long>();


	/**
	 * @return the newOperations
	 */
	public Collection<AppAgentOperation> getNewOperations() {
		return newOperations;
	}


	/**
	 * @param newOperations the newOperations to set
	 */
	public void setNewOperations(Collection<AppAgentOperation> newOperations) {
		// Keeps the caller's collection itself, not a copy, so later changes by either side show
		// in both; after a null is set here, addToNewOperation throws NullPointerException.
		this.newOperations = newOperations;
	}


	/**
	 * @return the cancelOperationIds
	 */
	public Collection<Long> getCancelOperationIds() {
		return cancelOperationIds;
	}


	/**
	 * @param cancelOperationIds the cancelOperationIds to set
	 */
	public void setCancelOperationIds(Collection<Long> cancelOperationIds) {
		this.cancelOperationIds = cancelOperationIds;
	}
	
	public void addToNewOperation(AppAgentOperation op) {
		newOperations.add(op);
	}

	public void addToCancelOperations(Long id) {
		cancelOperationIds.add(id);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AppAgentOperationInfo other = (AppAgentOperationInfo) obj;
		// When both objects hold the same newOperations reference, both null included, the result
		// depends only on whether cancelOperationIds is also the very same reference.
		if(newOperations==other.newOperations) {
			return cancelOperationIds==other.cancelOperationIds;
		}
		// From here on, a null in either collection field of either object makes them unequal;
		// otherwise both lists are compared element by element, in order.
		if(newOperations==null || other.newOperations==null) {
			return false;
		}
		if(cancelOperationIds==null || other.cancelOperationIds==null) {
			return false;
		}
		return newOperations.equals(other.newOperations) 
				&& cancelOperationIds.equals(other.cancelOperationIds);
	}


	@Override
	public int hashCode() {
		// Objects.hash accepts null fields, so a nulled collection still hashes without throwing.
		return Objects.hash(newOperations, cancelOperationIds);
	}
	
}
