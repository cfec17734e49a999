package com.fenvetra.ee.controller.api.dto;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fenvetra.ee.controller.api.constants.TimeRangeSpecifierType;
import com.fenvetra.ee.util.clock.ClockUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * This class is used as an encoder and decoder for the time range specified
 * in any request. If a time range is included in the request as a restriction
 * to apply to the returned result set, then it can be expressed as either an
 * explict start/end pair or as a special symbol and duration.
 *
 */
@UiCodeGen
@TSCodeGen(exclude=true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class TimeRangeSpecifier
{
    /** used for conversions between standard calendar units */
    private static int MILLISECONDS_PER_MINUTE = 60 * 1000;

    protected TimeRangeSpecifierType type;
    protected int durationInMinutes;
    protected Date startTime;
    protected Date endTime;
    protected TimeRange timeRange;
    private boolean timeRangeAdjusted;
    private String timeZone;
    
    public TimeRangeSpecifier()
    {
    }

    /**
     * Creates a new instance of this object.
     *
     * @param begin The start time specified as a Java Date object.
     * @param end The end time specified as a Java Date object.
     */
    public TimeRangeSpecifier( Date begin, Date end )
    {
        this.type = TimeRangeSpecifierType.BETWEEN_TIMES;
        // Both dates are copied, so later changes to the caller's Date objects do not reach this
        // specifier; a null begin or end throws here.
        this.startTime = new Date(begin.getTime());
        this.endTime = new Date(end.getTime());
        // Whole minutes, truncated toward zero: a 90 second span gives 1, and a span of more than
        // about 4085 years overflows the int cast.
        this.durationInMinutes = (int) (( endTime.getTime() - startTime.getTime()) / MILLISECONDS_PER_MINUTE);
    } 

    public TimeRangeSpecifier( long begin, long end )
    {
        // Takes epoch milliseconds and passes them on as Dates, so the same copy and duration
        // rules apply.
        this(new Date(begin),new Date(end));
    } 
    
    
    /**
     * Creates a new instance of this object using the given type and parameters.
     * <p>
     * Note:   If this version of the constructor is used, all of the parameters
     * will not be meaningful for time range specifiers of various types. For the
     * symbolic types that are relative to the current time, the duration, start
     * time and end time are cleared.
     * <p>
     * For the case of <code>BEFORE_TIME</code> the end time must be non-null, and for
     * <code>AFTER_TIME</code> the start time must be non-null. The duration must be
     * non-zero for <code>BEFORE_NOW</code>, <code>BEFORE_TIME</code> and <code>AFTER_TIME</code>.
     * <p>
     * For the case of <code>BETWEEN_TIMES</code>, the start time and the end time must
     * be non-null. The duration is reset to zero. The start time must not be later than the
     * end time.
     *
     *
     * @param type The type of time range specifier.
     * @param durationInMinutes The duration in minutes.
     * @param startTime The start time of the query. Cleared for all symbolic time ranges.
     * @param endTime The end time. Cleared for all symbolic time ranges.
     *
     * @see com.fenvetra.ee.controller.api.constants.TimeRangeSpecifierType
     */
    public TimeRangeSpecifier( TimeRangeSpecifierType type, int durationInMinutes, Date startTime, Date endTime)
    {
        this.type = type;
        setDurationInMinutes(durationInMinutes);
        setStartTime(startTime);
        setEndTime(endTime);
        // set default time zone
        setTimeZone(ClockUtils.getDefaultServerTimeZone());
        // Runs the type checks after all fields are set, so a missing field for the chosen type
        // throws here rather than on first use.
        prepareForStorage();
    }

    /**
     * Creates a new instance of this object using the given type and parameters.
     * <p>
     * Same logic as other constructor but a time zone strings is expected as last parameter.
     */
    public TimeRangeSpecifier( TimeRangeSpecifierType type, int durationInMinutes, Date startTime, Date endTime, 
            String timeZoneID)
    {
        this.type = type;
        setDurationInMinutes(durationInMinutes);
        setStartTime(startTime);
        setEndTime(endTime);
        // A null zone ID is stored as given; unlike the other constructor, nothing falls back to
        // the server default.
        setTimeZone(timeZoneID);
        prepareForStorage();
    }
        
    /**
     * Returns a copy of this object.
     */
    public TimeRangeSpecifier copy()
    {
        TimeRangeSpecifier result = new TimeRangeSpecifier();

        // Copies the fields directly instead of going through the setters, which would null out
        // the copied time range.
        result.type = this.type;
        result.durationInMinutes = this.durationInMinutes;

        Date startTimeCopy = null;
        Date endTimeCopy = null;

        if ( null != this.startTime )
        {
        	startTimeCopy = new Date (this.startTime.getTime());
        }
        if ( null != this.endTime )
        {
        	endTimeCopy = new Date (this.endTime.getTime());
        }

        result.startTime = startTimeCopy;
        result.endTime = endTimeCopy;
        
        // The cached range gets a new TimeRange holding the same start and end values, not a deep
        // copy of those values.
        if( this.timeRange != null ) {
        	TimeRange tCopy = new TimeRange();
        	tCopy.setStartTime(this.timeRange.getStartTime());
        	tCopy.setEndTime(this.timeRange.getEndTime());
        	result.timeRange = tCopy;
        }
        
        // timeRangeAdjusted is not copied, so a copy starts with it false and may not equal the
        // original.
        result.timeZone = timeZone;

        return result;
    }
    
    /**
     * Validates the fields for the current type and clears the ones the type does not use.
     */
    public void prepareForStorage() {
        // Runs on every constructor path that takes a type; a null type fails before any field is
        // cleared.
        TimeRangeSpecifierType type = getType();
        if ( null == type )
        {
            throw new IllegalStateException( "time range specifier type must be specified" );
        }
        switch (type) {
            case BEFORE_NOW : {
                // no start or end time specified.
                startTime = null;
                endTime = null;
                if( getDurationInMinutes() == 0 ) {
                    throw new IllegalStateException("duration in minutes must be specified");
                }
                break;
            }
            case BEFORE_TIME : {
                startTime = null;
                // end time present. Get it from the end time
                if( endTime == null ) {
                    throw new IllegalStateException("end time is not specified");                    
                }
                if( getDurationInMinutes() == 0 ) {
                    throw new IllegalStateException("duration in minutes must be specified");
                }
                break;
            }
            case AFTER_TIME : {
                endTime = null;
                if( startTime == null ) {
                    throw new IllegalStateException("start time is not specified");                    
                }
                if( getDurationInMinutes() == 0 ) {
                    throw new IllegalStateException("duration in minutes must be specified");
                }
                break;
            }
            case BETWEEN_TIMES : {
                // validation
                if( startTime == null ) {
                    throw new IllegalStateException("start time is not specified");                                        
                }
                if( endTime == null ) {
                    throw new IllegalStateException("end time is not specified");                                        
                }
                if( startTime.after(endTime) ) {
                    throw new IllegalStateException("start time later than end time");                                                            
                }
                // Duration is not used for an explicit interval, so it is zeroed; getTimeRange
                // derives it again from the span.
                durationInMinutes = 0;
                break;
            }
            case PREV_DAY_END : 
            case PREV_WEEK_END : 
            case PREV_MONTH_END : 
            case ALL :
            case NON_RESTRICTIVE_ALL : {
                // These types are worked out from the current time alone, so stored times and
                // duration are dropped.
                startTime = null;
                endTime = null;
                durationInMinutes = 0;
                break;
            }
            default: {
                // Any type not listed here, including ones added to the enum later, is rejected.
                throw new IllegalStateException("time range specifier type " + type + " is not supported");
            }
        }  
    }

    /**
     * Sets the cached time range of this time range specifier.
     *
     * @param timeRange The time range object instance.
     */
    public void setTimeRange( TimeRange timeRange ) {
    	this.timeRange = timeRange;
    }
    

    /**
     * Gets a TimeRange instance from this time range specifier. The current time
     * will act as the anchor point.
     *
     * @return The time range object instance.
     */
    public TimeRange getTimeRange()
    {
    	/*
    	 * Note: you cannot cache TimeRangeSpecifiers in the DB because of this.
    	 * This is an in-place mutator
    	 */
    	if( ( timeRange != null ) && ( type != TimeRangeSpecifierType.ALL ) ) {
    		return timeRange;
    	}
    	/*
    	 * In case the time range has already been given, and not "all", we
    	 * keep this time range as it is. The duration and the end time should
    	 * not change
    	 */

        TimeRange aTimeRange = readTimeRangeWithoutMutate() ;
        // The result is cached, so later calls return the same range until a setter clears it,
        // even as the clock moves on.
        this.timeRange = aTimeRange;

        /* In case of pysical types, the time range has a duration.
         * In case of time relative types, that duration has to be adjusted
         * based on the current time.
         */
        switch (type) {
            case BETWEEN_TIMES : {
            	// Duration follows the range after clamping: for 10:00 to 12:00 read at 11:00, it
            	// becomes 60.
            	this.durationInMinutes = (int) (aTimeRange.calculateDuration()/60000L);
            	break;
            }
            case PREV_DAY_END : 
            case PREV_WEEK_END :
            	// A positive duration is kept, since readTimeRangeWithoutMutate uses its sign to
            	// pick between the full previous period and the open period ending now.
            	if (this.durationInMinutes <= 0){
            		this.durationInMinutes = (int) (aTimeRange.calculateDuration()/60000L);
            		}
            	break;
           case PREV_MONTH_END: 
            case ALL :
            case NON_RESTRICTIVE_ALL : {
            	this.durationInMinutes = (int) (aTimeRange.calculateDuration()/60000L);
            	break;
            }
        }

		// BEFORE_NOW, BEFORE_TIME and AFTER_TIME keep the duration they were given.
		return aTimeRange;
    }

    public TimeRange readTimeRangeWithoutMutate() {
        return readTimeRangeWithoutMutate( ClockUtils.getCurrentTime());
    }
    
    /**
     *  In some contexts we need to display a time range and we dont necessarily want to mutate the underlying time range specifer.
     *  In those cases we extract the time range without doing so.
     *
     * @param currentTimeMillis time for the calculation
     * @return the time range
     *
     */
    public TimeRange readTimeRangeWithoutMutate(long currentTimeMillis) {

    	// Returns the cached range even though the method name says read only; for ALL a new range
    	// is always built.
    	if( ( timeRange != null ) && ( type != TimeRangeSpecifierType.ALL ) ) {
    		return timeRange;
    	}

        if ( type == null )
        {
            throw new IllegalStateException( "the time range specifier type must be specified" );
        }

        // Need to cache the current time here. This is important for
        // consistency. If this function is called several times on the same
        // object, what it returns should be the same.
        Date startTime = null;
        Date endTime = null;
        Calendar cal = null;
        // current as a goal post
        Date currentTime = new Date(currentTimeMillis);

        switch (type) {
            case BEFORE_NOW : {
                /*
                 * Fill in start and end times based on duration
                 */
            	endTime = currentTime;
                cal = new GregorianCalendar();

                cal.setTime(endTime);
                // With a 60 minute duration and a current time of 12:00, the range is 11:00 to
                // 12:00.
                cal.add(Calendar.MINUTE, -1 * getDurationInMinutes());

                startTime = cal.getTime();
                break;
            }
            case BEFORE_TIME : {
                endTime = getEndTime();
                // Dont let us specify future time, set it to be the current time
                if( endTime.after(currentTime) ) {
                    endTime = currentTime;
                }
                cal = new GregorianCalendar();
                cal.setTime(endTime);
                cal.add(Calendar.MINUTE, -1*getDurationInMinutes());
                startTime = cal.getTime();
                break;
            }
            case AFTER_TIME : {
                startTime = getStartTime();
                // dont let us specify a future start time
                if( startTime.after(currentTime) ) {
                    // Throws at read time, not at construction, because "future" depends on the
                    // current time passed in.
                    throw new IllegalArgumentException("Cannot specify future time");
                }

                cal = new GregorianCalendar();
                cal.setTime(startTime);
                cal.add(Calendar.MINUTE, getDurationInMinutes());
                endTime = cal.getTime();
                // if the calculated time is in the future, replace with current time.
                if( endTime.after(currentTime) ) {
                    endTime = currentTime;
                }
                break;
            }
            case BETWEEN_TIMES : {
                startTime = getStartTime();
                endTime = getEndTime();
                if( startTime.after(endTime) ) {
                    throw new IllegalArgumentException("Cannot specify start time after the end time");
                }
                
                // clamp future times to the current time
                if ( endTime.after(currentTime) )
                {
                	endTime = currentTime;
                }

                // If both ends lie in the future, both become now and the range is empty.
                if ( startTime.after(currentTime) )
                {
                	startTime = currentTime;
                }
                break;
            }
            case PREV_DAY_END : 
            case PREV_WEEK_END :
            case PREV_MONTH_END : {
            /*
                 * Use the ClockUtils API to get prev durations.
                 */
            	
            	if ( getDurationInMinutes() > 0)
            	{
            		startTime = ClockUtils.getPreviousTimeSpan(currentTime, type, true,this.timeZone);
                    endTime = ClockUtils.getPreviousTimeSpan(currentTime, type, false,this.timeZone);
            	}
            	else
            	{
            		startTime = ClockUtils.getPreviousTimeSpan(currentTime, type, false,this.timeZone);
                    endTime = currentTime;
            	}

                break;
            }
            case ALL : {
                // Epoch start up to now; the end moves, which is why ALL skips the cache.
                startTime = new Date(0);
                endTime = currentTime;
                break;
            }
            case NON_RESTRICTIVE_ALL: {
                startTime = new Date(0);
                // The end is the latest Date there is, so the range is never cut at the current
                // time.
                endTime = new Date(Long.MAX_VALUE);
                break;
            }
            default: {
                throw new IllegalStateException("time range specifier type " + type + " is not supported");
            }
        }  
        TimeRange aTimeRange = new TimeRange();
        aTimeRange.setEndTime( endTime );
        aTimeRange.setStartTime (startTime);

        return aTimeRange;
    }

    public void truncate( int maximumDuration ) {
        // The setter also drops the cached time range, so the next read works it out again.
        setDurationInMinutes(maximumDuration);
        switch (type) {
            case BEFORE_NOW : {
                // dont do anything. duration is opaque for this other than for saving space in storage
                break;
            }
            case BEFORE_TIME : {
                break;
            }
            case AFTER_TIME : {
                break;
            }
            case BETWEEN_TIMES : {
                // create a new end time based on the duration
                Calendar cal = new GregorianCalendar();
                // Only BETWEEN_TIMES changes its bounds; for 10:00 to 12:00 truncated to 30, the
                // end becomes 10:30.
                cal.setTime( startTime );
                cal.add(Calendar.MINUTE, getDurationInMinutes());
                endTime = cal.getTime();
                break;
            }
            case PREV_DAY_END : 
            case PREV_WEEK_END :
            case PREV_MONTH_END : {
            	break;
            }
            default: {
                // ALL and NON_RESTRICTIVE_ALL are not listed, so truncating them throws.
                throw new IllegalStateException("time range specifier type " + type + " is not supported");
            }
        }  
    }

	/**
	 * Returns the type of this time range specifier. The time range type can be any of the
	 * following:
	 * <dl>
	 * 		<dt><code>PREV_WEEK_END</code></dt>
	 * 		<dd>The currently incomplete week. This is effectively the previous week but nudged
	 * 			out to the current real time so that future data is excluded.</dd>
	 * 		<dt><code>PREV_DAY_END</code></dt>
	 * 		<dd>The currently incomplete day. This is effectively the previous day
	 * 			but nudged out to the current real time so that future data is excluded.</dd>
	 * 		<dt><code>BETWEEN_TIMES</code></dt>
	 * 		<dd>The exact span of the real world time between two instants in time.</dd> 
	 * 		<dt><code>BEFORE_TIME</code></dt>
	 * 		<dd>Spans a period of the specified duration, ending at
	 * 			the given time</dd>  
	 * 		<dt><code>AFTER_TIME</code></dt>
	 * 		<dd>Covers a span starting at the given date and of the given duration.</dd>
	 * 		<dt><code>BEFORE_NOW</code></dt>
	 * 		<dd>A span of the given duration ending at the current time.</dd>
	 * 		<dt><code>ALL</code></dt>
	 * 		<dd>All available data.</dd>
	 * 		<dt><code>NON_RESTRICTIVE_ALL</code></dt>
	 * 		<dd>As ALL but the ending date is set to the latest possible date, rather than now, for
	 * 			applications that relax the use of time or that use relative periods. </dd>
	 * </dl>
	 * 
	 * @return The {@link com.fenvetra.ee.controller.api.constants.TimeRangeSpecifierType}
	 * type of this time range specifier.
	 */
	public TimeRangeSpecifierType getType() {
		return type;
	}

	/**
	 * Sets the time range type.
	 * 
	 * @param type Must be a valid time range.
	 */
	public void setType(TimeRangeSpecifierType type) {
		this.type = type;
		// Every setter that affects the range drops the cache so getTimeRange builds it again.
		this.timeRange = null;
	}

	/**
	 * Returns the duration of this time range specifier in minutes.
	 * 
	 * @return The duration of the time range in minutes.
	 */
	public int getDurationInMinutes() {
		return durationInMinutes;
	}

	public void setDurationInMinutes(int duration) {
		this.durationInMinutes = duration;
		this.timeRange = null;
	}

	/**
	 * Returns the start date of this time range specifier. This is only meaningful
	 * if this is a <code>BETWEEN_TIMES</code> or <code>AFTER_TIME</code> type of specifier.
	 * 
	 * @return The start date of this time range specifier.
	 */
	public Date getStartTime() {
		return startTime;
	}

	/**
     * Sets the start time
	 * @param startTime Only meaningful if this is a <code>BETWEEN_TIMES</code> or
     * <code>AFTER_TIME</code> type of specifier.
	 */
	public void setStartTime(Date startTime) {
		this.startTime = startTime;
		this.timeRange = null;
	}

	/**
	 * Returns the end date of this time range specifier. This is only
	 * meaningful if this is a <code>BETWEEN_TIMES</code> or <code>BEFORE_TIME</code>
	 * type of specifier.
	 * 
	 * @return The end date of the time range specifier.
	 */
	public Date getEndTime() {
		return endTime;
	}

	/**
     * Sets the end time
	 * @param endTime Only meaningful if this is a <code>BETWEEN_TIMES</code> or <code
     * >BEFORE_TIME</code> type of specifier.
	 */
	public void setEndTime(Date endTime) {
		this.endTime = endTime;
		this.timeRange = null;
	}

	/**
	 * Sets the time Zone
	 * @param tz
	 */
	public void setTimeZone (String tz)
	{
	    // Does not drop the cached range, so a zone change only affects ranges built after the
	    // next cache reset.
	    this.timeZone = tz;
	}

	/**
	 * Gets the time zone for which this time range specifier is valid.
	 * @return time zone
	 */
	public String getTimeZone ()
	{
	    return this.timeZone;
	}

	/**
	 * Returns true if this time range has been adjusted from the user entered time range.
	 */
	public boolean isTimeRangeAdjusted() {
		return timeRangeAdjusted;
	}

	/**
	 * Set true if this time range has been adjusted from the user entered time range.
	 */
	public void setTimeRangeAdjusted(boolean timeRangeAdjusted) {
		this.timeRangeAdjusted = timeRangeAdjusted;
	}

    @Override
    public String toString()
    {
        final String TAB = "    ";
        
        String retValue = "";
        
        retValue = "TimeRangeSpecifier ( " +
            "type = " + this.type + TAB +
            "durationInMinutes = " + this.durationInMinutes + TAB +
            "startTime = " + this.startTime + TAB +
            "endTime = " + this.endTime + TAB +
             " )";        
        
        return retValue;
    }    
    
    /**
     * Converts this to a preference string.
     */
    public String convertToPreferenceString(String delimiter) {
    	// -1 marks a missing time, so a time at exactly -1 ms cannot be told apart from a missing
    	// one.
    	String eT = this.endTime != null ? "" + this.endTime.getTime() : "-1";
    	String sT = this.startTime != null ? "" + this.startTime.getTime() : "-1";
    	// The type must be non-null or this throws; the order is end time, then start time.
    	String prefString = "Custom_Time_Range" + delimiter + this.type.toString()  + delimiter + 
    	eT + delimiter + sT + delimiter + this.durationInMinutes;
    	return prefString;
    }

   @Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		TimeRangeSpecifier that = (TimeRangeSpecifier) o;

		if (durationInMinutes != that.durationInMinutes)
			return false;
		if (timeRangeAdjusted != that.timeRangeAdjusted)
			return false;
		if (endTime != null ? !endTime.equals(that.endTime)
				: that.endTime != null)
			return false;
		if (startTime != null ? !startTime.equals(that.startTime)
				: that.startTime != null)
			return false;
		if (timeZone != null ? !timeZone.equals(that.timeZone)
				: that.timeZone != null)
			return false;
		// The cached range counts toward equality, so two specifiers with the same fields differ
		// once only one has been read.
		if (timeRange != null ? !timeRange.equals(that.timeRange)
				: that.timeRange != null)
			return false;
		if (type != that.type)
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = type != null ? type.hashCode() : 0;
		result = 31 * result + durationInMinutes;
		result = 31 * result + (startTime != null ? startTime.hashCode() : 0);
		result = 31 * result + (endTime != null ? endTime.hashCode() : 0);
		result = 31 * result + (timeRange != null ? timeRange.hashCode() : 0);
		result = 31 * result + (timeRangeAdjusted ? 1 : 0);
		result = 31 * result + (timeZone != null ? timeZone.hashCode() : 0);
		return result;
	}
}
