/*
 * Records the wall-clock time in milliseconds when the object is built.
 */
package com.norroto.antivirus.booster.cleaner.model.event;

public class StartTime {
	public long startTime;
	
	public StartTime(){
		startTime = System.currentTimeMillis();
	}
}
