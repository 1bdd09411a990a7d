/*
 * String helpers: an MD5 hex digest, a null-or-empty test and an email format check.
 */
package com.norroto.antivirus.booster.cleaner.util;

import com.norroto.antivirus.booster.cleaner.diagnostics.Logger;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

public class StringUtil {

	
	/**
	 * Returns the digest as 32 lowercase hex characters, or null if MD5 is unavailable; getBytes
	 * uses the platform default charset.
	 */
	public static String MD5Encode(String source){  
		String sRet = null;  
		try {  
			MessageDigest digest = MessageDigest.getInstance("MD5");  
			byte[] tDigest = digest.digest(source.getBytes());  
			StringBuffer sbuf = new StringBuffer();  
			for (int i = 0, cnt = tDigest.length; i < cnt; ++i) {  
				int v = tDigest[i] & 0xff;  
				String tmp = Integer.toHexString(v);
				// Pads bytes below 16, so 0x0a becomes 0a and each byte always takes two
				// characters.
				if (tmp.length() == 1){
					sbuf.append(0);
				}
				sbuf.append(tmp);
			}  
			sRet = sbuf.toString(); 
		} catch (NoSuchAlgorithmException e) {
			Logger.error(e);
		}
		return sRet;
	}
	
	public static boolean isEmpty(String string){
		return string == null || string.isEmpty();
	}
	
	public static boolean isEmail(String email){
		Pattern emailerPattern = Pattern.compile("^[\\w!#$%&’*+/=?`{|}~^-]+(?:\\.[\\w!#$%&’*+/=?`{|}~^-]+)*@(?:[a-zA-Z0-9-]+\\.)+[a-zA-Z]{2,6}$");
		return emailerPattern.matcher(email).matches();
	}
}
