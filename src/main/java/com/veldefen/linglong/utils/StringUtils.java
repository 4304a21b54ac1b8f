/*
 * Static checks on strings used for input validation, such as digit-only and 11-digit phone
 * formats, length range and blankness.
 */
package com.veldefen.linglong.utils;

import java.util.regex.Pattern;

public class StringUtils {
	
	/**
	 * Rejects null, empty and whitespace-only values, and also the literal text "null".
	 */
	public static boolean isValidString(String value) {
		return value != null && !"".equals(value) && !"".equals(value.trim()) && !"null".equals(value);
	}
	
	public static boolean isNumeric(String value) {
		boolean isNumeric = true;
		
		if (isValidString(value)) {
			// matches() requires the whole string to be digits, so " 12" and "1.5" fail; an empty
			// string never gets here.
			isNumeric &= Pattern.compile("[0-9]*").matcher(value).matches();
		} else {
			isNumeric = false;
		}
		
		return isNumeric;
	}
	
	public static boolean isPhoneNumber(String value) {
		boolean isPhoneNumber = true;
		
		if (isValidString(value)) {
			isPhoneNumber &= Pattern.compile("[0-9]*").matcher(value).matches();
			// Needs exactly 11 characters, all digits. Since only digits pass, trimming changes
			// nothing.
			isPhoneNumber &= value.trim().length() == 11 ? true : false;
		} else {
			isPhoneNumber = false;
		}
		
		return isPhoneNumber;
	}
	
	/**
	 * 
	 * 长度
	 */
	public static boolean isLengthInRange(String str){
		// Accepts lengths 6 to 13 inclusive; the argument must not be null, or length() throws.
		if(str.length() < 6 || str.length() > 13){
			return false;
		}else{
			return true;
		}
	}
	
	public static boolean isBlank(String value) {
		// True for null and for strings made only of whitespace.
		return value == null || value.trim().length() < 1;
	}
	
	public static boolean isNullOrEmpty(Integer value) {
		return value == null || "".equals(value);
	}
	
	

}
