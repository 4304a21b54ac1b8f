/*
 * Turns a Volley error into a user-facing message, taken from string resources or, for some HTTP
 * statuses, from the server's JSON body. getErrorMessage tests the error type in a fixed order,
 * and only server and auth failures reach getServerErrorMessage, which switches on the status
 * code.
 */
package com.veldefen.linglong.utils;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.veldefen.linglong.R;

import java.util.HashMap;
import java.util.Map;

public class VolleyErrorMessages {

	/**
	 * TimeoutError is tested first and is reported with the server-down text. Any object matching
	 * no check, including null or a non-Volley object, gets the generic error text.
	 */
	public static String getErrorMessage(Object errorObject, Context appContext) {
		String errorMessage = "";
		
		if (errorObject instanceof TimeoutError) {
			errorMessage = appContext.getResources().getString(R.string.volley_generic_server_down);
		} else if (isServerError(errorObject)) {
			errorMessage = getServerErrorMessage(errorObject, appContext);
		} else if (isNetworkError(errorObject)) {
			errorMessage = appContext.getResources().getString(R.string.volley_no_internet);
		} else {
			errorMessage = appContext.getResources().getString(R.string.volley_generic_error);
		}
		
		return errorMessage;
	}
	
	private static boolean isNetworkError(Object errorObject) {
		// In Volley, NoConnectionError is a subclass of NetworkError, so both give the no-internet
		// text.
		return errorObject instanceof NetworkError
				|| errorObject instanceof NoConnectionError;
	}
	
	private static boolean isServerError(Object errorObject) {
		return errorObject instanceof ServerError
				|| errorObject instanceof AuthFailureError;
	}
	
	/**
	 * Only called for ServerError or AuthFailureError, so the cast to VolleyError holds.
	 */
	private static String getServerErrorMessage(Object errorObject, Context appContext) {
		String errorMessage = null;
		VolleyError error = (VolleyError) errorObject;
		
		NetworkResponse response = error.networkResponse;

		if (response != null) {
		switch(response.statusCode) {
		// For these three statuses the body is read as a flat JSON object of strings. A body like
		// {"error":"bad code"} gives "bad code".
		case 401:
		case 404:
		case 422:
			try {
				// The body bytes are decoded with the platform default charset before Gson parses
				// them.
				HashMap<String, String> datas = (HashMap<String, String>) new com.google.gson.Gson().fromJson(new String(response.data), 
						new com.google.gson.reflect.TypeToken<Map<String, String>>(){}.getType());
				
				if (datas != null && datas.containsKey("error")) {
					errorMessage = datas.get("error");
					// This break leaves the switch with the server's own text, skipping the
					// fallback below.
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Reached when parsing throws or the body has no "error" key. Volley's exception
			// message is used and may be null.
			errorMessage = error.getMessage();
			break;
		default:
			// Any other status, such as 500, is shown as the server being down.
			errorMessage = appContext.getResources().getString(R.string.volley_generic_server_down);
			break;
		}
		} else {
			// Without a network response there is no status to check, so the generic text is used.
			errorMessage = appContext.getResources().getString(R.string.volley_generic_error);
		}
		
		return errorMessage;
	}
}
