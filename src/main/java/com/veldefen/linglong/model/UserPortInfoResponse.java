/*
 * Response wrapper holding one user with only a name and head_img.
 */
package com.veldefen.linglong.model;

public class UserPortInfoResponse {

	public User user;

	/**
	 * Non-static inner class, so creating one needs an enclosing instance.
	 */
	public class User {
		public String name;
		public String head_img;
	}
}
