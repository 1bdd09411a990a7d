package com.norroto.antivirus.booster.cleaner.model.pojo;

public class TrafficRecord {
	
	public String name;
	public long sentBytes;
	public long receivedBytes;
	
	/**
	 * The constructor takes receivedBytes before sentBytes, unlike the field order.
	 */
	public TrafficRecord(final String name, final long receivedBytes, final  long  sentBytes){
		this.name = name;
		this.receivedBytes = receivedBytes;
		this.sentBytes = sentBytes;
	}
}
