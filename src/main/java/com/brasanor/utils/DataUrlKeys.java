package com.brasanor.utils;

/**
 * Server addresses. serverurl ends in "/" and is read from the system property
 * "hfmisfy.serverurl", so a run can point it at the server it uses; by default this machine.
 */
public class DataUrlKeys {
	public static String serverurl = System.getProperty("hfmisfy.serverurl", "http://localhost:8089/");
	public static String finoaurl = serverurl;
	public static String appid = "hfmisfy";
}
