/*
 * Holds app-wide lists in static fields, shared by every class that reads or assigns them, with no
 * synchronization.
 */
package com.telvonor.horsepal1;

import org.json.JSONArray;

public class u60_list_holder {
	public static String[] horse_breeds;
	public static String[] horse_colors;
	public static String[] horse_conditions;
	public static JSONArray horses;	
	public static JSONArray stables;	
	public static JSONArray beacons;
	public static JSONArray last_registrations;
}
