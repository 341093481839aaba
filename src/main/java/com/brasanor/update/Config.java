package com.brasanor.update;

/**
 * The installed version code and the newest one the server offers.
 */
public class Config {
	public static int localVersion = 0;
	public static int serverVersion = 0;
}
