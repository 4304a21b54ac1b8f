/*
 * Holds one map of string keys to string values under basic_info, with no logic.
 */
package com.veldefen.linglong.model;

import java.util.Map;

public class UserActionBasic {

	public Map<String, String> basic_info;
	
}
