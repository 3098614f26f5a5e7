/*
 * Holds one snapshot of device identifiers and serialises it as key=value strings for an "ad" or
 * "track" request.
 */
package com.torvito.info;

import java.util.List;

public class DeviceInfo {
	public String udid;
	public String imei;
	public String advertisingId;
	public String appId;
	public String osv;
	public String referrer;
	public List<String> apps;
	
	
	/**
	 * Joins apps with commas, e.g. ["a","b"] gives "a,b" and an empty list gives "".
	 */
	public String  getApps()
	{
		String apps_ = "";
		for (int i=0; i<apps.size(); i++){
			if (i>0){
				apps_ += ",";
			}
			apps_ += apps.get(i);
		}
		return apps_;
	}
	public String[] toArray(String format) {
		
		if (imei == null){
			return null;
		}
		String[] result = null;
		
		if (format.equals("ad")){
			result = new String[]{
					"udid=" + this.udid,
					"aid=" + this.advertisingId,
					"app="+this.appId,
					"imei=" + this.imei,	
			};
		} else if (format.equals("track")){
			// Repeats the four "ad" entries and appends apps, osv and referrer; null fields print
			// as "null", and other formats return null.
			result = new String[]{
					"udid=" + this.udid,
					"aid=" + this.advertisingId,
					"app="+this.appId,
					"imei=" + this.imei,	
					"apps=" + getApps(),
					"osv=" + this.osv,
					"referrer=" +this.referrer
			};
		}
		return result;
	}
	
	
}
