/*
 * Four shared static string fields, each starting as "N/A" until assigned.
 */
package ht.update.phoneupdate;

public class glInfos {
	public static String glVersions = "N/A";
	public static String glVendor = "N/A";
	public static String glRender = "N/A";
	public static String glExtention = "N/A";
}
