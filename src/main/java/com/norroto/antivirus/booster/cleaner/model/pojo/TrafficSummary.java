/*
 * Byte totals received and sent, plus per-record entries, over a measured span. durationMs stays
 * 1000 until setDuration replaces it.
 */
package com.norroto.antivirus.booster.cleaner.model.pojo;

import java.util.ArrayList;

public class TrafficSummary {
	
	public long totalReceived = 0, totalSent = 0, durationMs = 1000;
	public ArrayList<TrafficRecord> records = new ArrayList<TrafficRecord>();
	
	public void setTotalBytes(final long received, final long sent){
		totalReceived = received;
		totalSent = sent;
	}
	
	public void add(final TrafficRecord tr){
		records.add(tr);
	}

	public void setDuration(final long ts){
		durationMs = ts;
	}
}
