/*
 * Gets the device's storage volume list by calling StorageManager.getVolumeList through
 * reflection, looking up the method once when the object is built.
 */
package com.norroto.antivirus.booster.cleaner.util;

import android.content.Context;
import android.os.storage.StorageManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class StorageVolumeReader {

	private StorageManager storageManager;
	private Context context;
	private Method volumeListMethod;
	/**
	 * With a null context, or when the method lookup fails, no method is stored and every
	 * getVolumeList call returns null.
	 */
	public StorageVolumeReader(Context context){
		this.context = context;
		if(this.context != null){
			this.storageManager = (StorageManager) this.context.getSystemService(Context.STORAGE_SERVICE);
			try {
				volumeListMethod = storageManager.getClass().getMethod("getVolumeList");
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns null on any failure, including when no method was found, so callers must check for
	 * null.
	 */
	public Object[] getVolumeList(){
		Object[] volumes = null;
		try {
			volumes = (Object[]) volumeListMethod.invoke(storageManager);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return volumes;
	}

}
