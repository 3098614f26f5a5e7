package com.torvito.info;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Collects the device info off the main thread; AdUtils.request overrides onPostExecute to take it.
 */
public class UtilsAsyncTask extends AsyncTask<Context, Void, DeviceInfo> {

	@Override
	protected DeviceInfo doInBackground(Context... params) {
		Context context = params[0];
		DeviceInfo deviceInfo = new DeviceInfo();
		deviceInfo.udid = AdUtils.getUDID(context);
		deviceInfo.imei = AdUtils.getIMEI(context);
		deviceInfo.advertisingId = AdUtils.getAdvertisingId(context);
		deviceInfo.appId = AdUtils.getAppId(context);
		deviceInfo.osv = AdUtils.getAndroidVersion(context);
		deviceInfo.referrer = AdUtils.getReferrer(context);
		deviceInfo.apps = AdUtils.getInstalledApplication(context);
		return deviceInfo;
	}
}
