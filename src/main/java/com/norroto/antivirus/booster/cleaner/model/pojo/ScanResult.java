/*
 * Serializable outcome of one scan task. safe starts true and hasProblem is its negation; a label,
 * payload and minimum duration ride along.
 */
package com.norroto.antivirus.booster.cleaner.model.pojo;

import com.norroto.antivirus.booster.cleaner.request.ScanTask.ScanTaskType;

import java.io.Serializable;

public class ScanResult implements Serializable{
	public boolean safe = true;
	
	public int responseState;
	public ScanTaskType actionType;
	public long minDuration;
	public String label;
	public Object payload;
	
	public boolean hasProblem() {
		return !safe;
	}
	
}
