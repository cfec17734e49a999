/*
 * Holds a tag as a key-value pair owned by an account, plus a source string. Its persistence
 * fields come from APersistentObject.
 */
package com.fenvetra.ee.controller.api.dto.tag;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fenvetra.ee.controller.api.dto.APersistentObject;

import java.beans.ConstructorProperties;

@UiCodeGen
@TSCodeGen(exclude = true)
public class Tag extends APersistentObject
{
	/**
	 * Fixed serialization version. Changing it stops Java serialization from reading Tag instances
	 * written with the old value.
	 */
	private static final long serialVersionUID = 1L;
	
	private String key;
	
	private String value;
	
	private long accountId;
	
	private String source;
  
	public String getKey()
	{
		return key;
	}
	
	public String getValue()
	{
		return value;
	}
	
	public long getAccountId()
	{
		return accountId;
	}
	
	public String getSource()
	{
		return source;
	}
	
	public void setKey( String key )
	{
		this.key = key;
	}
	
	public void setValue( String value )
	{
		this.value = value;
	}
	
	public void setAccountId( long accountId )
	{
		this.accountId = accountId;
	}
	
	public void setSource( String source )
	{
		this.source = source;
	}
	
	public Tag()
	{
	}
	
	/**
	 * Maps the four parameters, in order, to the key, value, accountId and source properties for
	 * bean-aware construction.
	 */
	@ConstructorProperties({"key","value","accountId","source"})
	public Tag( String key, String value, long accountId, String source )
	{
		this.key = key;
		this.value = value;
		this.accountId = accountId;
		this.source = source;
	}
}
