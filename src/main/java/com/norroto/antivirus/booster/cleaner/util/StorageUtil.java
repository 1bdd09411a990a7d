/*
 * Finds removable external storage volumes and their total byte size, and falls back to the
 * primary external storage directory on API 10 and below. Volumes come from StorageVolumeReader,
 * and their path and removable status are read by calling getPath and isRemovable through
 * reflection. Every step catches its failures and falls back to an empty, false or zero value, so
 * the public methods return partial results instead of throwing.
 */
package com.norroto.antivirus.booster.cleaner.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.norroto.antivirus.booster.cleaner.diagnostics.Logger;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class StorageUtil {
	
	/**
	 * Reads the volume's path by reflection and returns an empty string if the method is missing
	 * or the call fails.
	 */
	public static String getStorageVolumePath(Object volume){
		String result = "";
		try {
			Method pathMethod = volume.getClass().getMethod("getPath");
			result = (String) pathMethod.invoke(volume);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Returns false on any reflection failure, so a volume whose status cannot be read is treated
	 * as not removable.
	 */
	public static boolean getStorageVolumeRemovable(Object volume){
		boolean result = false;
		try {
			Method removableMethod = volume.getClass().getMethod("isRemovable");
			result = (Boolean) removableMethod.invoke(volume);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	private static long getPathTotalBytes(String path){
		long result = 0L;
		try {
			StatFs statFs = new StatFs(path);
			long blockSize = statFs.getBlockSize();
			// blockSize is a long, so the product is computed in long arithmetic: 1,000,000 blocks
			// of 4096 bytes give 4,096,000,000 without int overflow. Any failure returns 0.
			result = statFs.getBlockCount() * blockSize;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Adds up the sizes of the removable volumes only; internal volumes add nothing. If a step
	 * throws, the sum reached so far is returned.
	 */
	public static long getExternalStorageTotalSize(Context context){
		long totalSize = 0L;
		try {
			try {
				if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1){
					StorageVolumeReader reader = new StorageVolumeReader(context);
					Object[] volumes = reader.getVolumeList();
					if (volumes != null) {
						for (Object volume : volumes) {
							// 是否可移除
							if(getStorageVolumeRemovable(volume)){
								totalSize += getPathTotalBytes(getStorageVolumePath(volume));
							}
						}
					}
				}else{
					totalSize = getPathTotalBytes(Environment.getExternalStorageDirectory().getPath());
				}
			} catch (Exception e) {
				Logger.error(e);
			}
		}
		catch (Throwable throwable){

		}
		return totalSize;
	}
	
	/**
	 * Lists the paths of removable volumes that exist as directories; if a step fails, the paths
	 * found so far are returned.
	 */
	public static List<String> getExternalStoragePaths(Context context){
		List<String> paths = new ArrayList<String>();
		try {
			try {
				if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1){
					StorageVolumeReader reader = new StorageVolumeReader(context);
					Object[] volumes = reader.getVolumeList();
					if (volumes != null) {
						for (Object volume : volumes) {
							// 是否可移除
							if(getStorageVolumeRemovable(volume)){
								String path = getStorageVolumePath(volume);
								File file = new File(path);
								if(file.exists() && file.isDirectory()){
									paths.add(path);
								}
							}
						}
					}
				}else{
					File externalFile = Environment.getExternalStorageDirectory();
					if(externalFile.exists() && externalFile.isDirectory()){
						// The fallback adds the absolute path, while the volume branch adds the
						// path as it was reported.
						paths.add(externalFile.getAbsolutePath());
					}
				}
			} catch (Exception e) {
				Logger.error(e);
			}
		}
		catch (Throwable throwable){

		}
		return paths;
	}
}
