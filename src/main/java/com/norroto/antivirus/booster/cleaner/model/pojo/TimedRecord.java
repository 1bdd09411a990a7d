package com.norroto.antivirus.booster.cleaner.model.pojo;

public class TimedRecord {
	
	public String name;
	public long endTime;
	public long startTime;
	
	/**
	 * The constructor takes startTime before endTime, unlike the field order.
	 */
	public TimedRecord(final String name, final long startTime, final  long  endTime){
		this.name = name;
		this.startTime = startTime;
		this.endTime = endTime;
	}
}
