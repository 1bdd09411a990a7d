/*
 * Bundles a connection type string, a title, an int network type and an Android NetworkInfo. All
 * four are set in the constructor and read through getters. There are no setters, but code in the
 * same package can reach the fields directly.
 */
package com.norroto.antivirus.booster.cleaner.model.event;

import android.net.NetworkInfo;

public class NetworkInfoHolder {

	String connectType;
	String title;
	int networkType;
	NetworkInfo info;
	
	public NetworkInfoHolder(String connectType, String title, int networkType, NetworkInfo info) {
		this.connectType = connectType;
		this.title = title;
		this.networkType = networkType;
		this.info = info;
	}
	
	public String getNetworkConnectType(){
		return connectType;
	}
	
	public NetworkInfo getInfo(){
		return info;
	}
	
	public int getNetworkType(){
		return networkType;
	}
	
	public String getTitle() {
		return title;
	}
}
