/*
 * Calls two server endpoints whose URLs come from string resources, posting only the non-empty
 * arguments through HttpUtils. getVersion parses the XML reply into a VersionContent with an
 * XStream instance limited to an allowlist of types, while pushDevice only logs the reply. An
 * AppException from the post is printed and treated as no response.
 */
package com.dorvarix.android.text.epc.dao;

import android.content.Context;
import android.util.Log;

import com.dorvarix.android.text.AppException;
import com.dorvarix.android.text.epc.model.VersionContent;
import com.dorvarix.android.text.util.HttpUtils;
import com.dorvarix.android.text.util.StringUtils;
import com.dorvarix.ps.text.R;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.util.Collection;
import java.util.HashMap;

public class GetVersionDao {

	/**
	 * Singleton built on the first getInstance call; its context is used to read the endpoint URLs
	 * from resources.
	 */
	private static GetVersionDao appDao;
	private Context context;

	private GetVersionDao(Context context) {
		this.context = context;
	}

	/**
	 * 
	 * @param context
	 * @return GetVersionDao
	 */
	public synchronized static GetVersionDao getInstance(Context context) {
		if (appDao == null) {
			appDao = new GetVersionDao(context);
		}
		return appDao;
	}

	/**
	 * Get Version
	 * 
	 * @param appId
	 * @param version 
	 * @return VersionContent
	 */
	public VersionContent getVersion(String appId, String version) {
		HashMap<String, String> params = new HashMap<String, String>();

		if (!StringUtils.isEmpty(appId)) {
			params.put("appId", appId);
		}
		if (!StringUtils.isEmpty(version)) {
			params.put("version", version);
		}
		String getVersionUrl = context.getResources().getString(R.string.get_version);

		// Stays null when HttpUtils.post throws, so the method then returns null instead of
		// parsing.
		String response = null;
		try {
			response = HttpUtils.post(getVersionUrl, params);
		} catch (AppException e) {
			e.printStackTrace();
		}
		VersionContent versionContent;
		if (response != null) {
			XStream xs = new XStream();
			// Starts by denying every type, then allows only null, primitives, String, any
			// Collection subtype, and classes in the VersionContent package or its subpackages.
			xs.addPermission(NoTypePermission.NONE);
			xs.addPermission(NullPermission.NULL);
			xs.addPermission(PrimitiveTypePermission.PRIMITIVES);
			xs.allowTypes(new Class[] { String.class });
			xs.allowTypeHierarchy(Collection.class);
			xs.allowTypesByWildcard(new String[] { VersionContent.class.getPackage().getName() + ".**" });
			// Reads the XStream annotations on VersionContent so the element names in the reply
			// map onto its fields.
			xs.processAnnotations(VersionContent.class);
			// XStream throws an unchecked exception for malformed XML or a type outside the
			// allowlist, and nothing here catches it.
			versionContent = (VersionContent) xs.fromXML(response);
		} else {
			versionContent = null;
		}

		return versionContent;
	}
	
	/**
	 * Push Device
	 * 
	 * @param userId
	 * @param deviceId
	 * @param appId
	 */
	public void pushDevice(String userId, String deviceId, String appId) {
		HashMap<String, String> params = new HashMap<String, String>();

		if (!StringUtils.isEmpty(userId)) {
			params.put("userId", userId);
		}
		if (!StringUtils.isEmpty(deviceId)) {
			params.put("deviceId", deviceId);
		}
		if (!StringUtils.isEmpty(appId)) {
			params.put("appId", appId);
		}
		
		// Holds the push_device resource URL, not the version one.
		String getVersionUrl = context.getResources().getString(R.string.push_device);

		String response = null;
		try {
			response = HttpUtils.post(getVersionUrl, params);
		} catch (AppException e) {
			e.printStackTrace();
		}
		
		// The reply is only logged, and nothing is returned to the caller.
		if (response != null) {
			Log.d("GetVersionDao","response====pushDevice====="+response);
		}
	}
}
