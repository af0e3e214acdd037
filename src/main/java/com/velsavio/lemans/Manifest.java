/*
 * Holds the app's custom messaging permission name as a constant.
 */
package com.velsavio.lemans;

public final class Manifest
{
	public final static class permission
	{
		public final static String C2D_MESSAGE = "com.velsavio.lemans.permission.C2D_MESSAGE";
	}

}
