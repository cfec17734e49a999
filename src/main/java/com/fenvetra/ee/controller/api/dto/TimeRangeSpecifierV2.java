/*
 * Extends the time range specifier with two optional strings, relativeFrom and relativeTo, that
 * are stored and read back beside the inherited type, duration and times.
 */
package com.fenvetra.ee.controller.api.dto;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A time range specifier that additionally carries the "from" and "to"
 * values of the range as strings.
 *
 */
@UiCodeGen
@TSCodeGen(exclude=true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class TimeRangeSpecifierV2 extends TimeRangeSpecifier
{

	/**
	 * Only stored; the inherited range computation never reads these strings.
	 */
	@TSCodeGen(optional = true)
	private String relativeFrom;
	@TSCodeGen(optional = true)
	private String relativeTo;
	
    /**
     * Inherited type stays null here, so prepareForStorage throws until a type is set.
     */
    public TimeRangeSpecifierV2()
    {

    }

    
    public String getRelativeFrom() {
		return relativeFrom;
	}

	public void setRelativeFrom(String relativeFrom) {
		this.relativeFrom = relativeFrom;
	}

	public String getRelativeTo() {
		return relativeTo;
	}

	public void setRelativeTo(String relativeTo) {
		this.relativeTo = relativeTo;
	}
	
	

   
}
