/*
 * Loads a campaign JSON string, a device token and a per-user list of last-redeem dates from
 * Android preferences when the object is built, and writes all three back as one batch in save().
 * The redeem dates are kept twice: as a list of RecentRedeemUsed for lookups, and as the JSON
 * string mRecentRedeemUsed that save() writes. Any change to the list must therefore be followed
 * by rebuilding that string, as setRecentRedeemUsed does. The campaign string stays raw and is
 * parsed only when one entry's favorite flag changes.
 */
package net.alvavex.try_me.shared;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Holds app-wide state kept in the "APP" preferences file. Setters change memory only, and nothing
 * is written until save() is called; setCampaignFavorite calls save() itself.
 */
public class App {
	
	/**
	 * Pairs a user key with the date string of that user's latest redeem; the user is fixed at
	 * construction and serves as the lookup key.
	 */
	public static class RecentRedeemUsed {
		
		private String user;
		private String recentlyUsed;

		public RecentRedeemUsed(String user, String recentlyUsed) {
			this.user = user;
			this.recentlyUsed = recentlyUsed;
		}
		public String getUser() {
			return user;
		}
		public void setRecentlyUsed(String recentlyUsed) {
			this.recentlyUsed = recentlyUsed;
		}
		public String getRecentlyUsed() {
			return recentlyUsed;
		}
	}

	private SharedPreferences appSP;

	private String mCampaign;
	private String mDeviceToken;
	/**
	 * Parsed form of mRecentRedeemUsed. setRecentRedeemUsed keeps one entry per user by updating a
	 * match instead of appending.
	 */
	private ArrayList<RecentRedeemUsed> mRecentRedeemUsedList = new ArrayList<>();
	private String mRecentRedeemUsed = "";

	public App(Context context) {
		appSP = context.getSharedPreferences("APP", Context.MODE_PRIVATE);
		
		mCampaign = appSP.getString("campaign", "");
		mDeviceToken = appSP.getString("deviceToken", "");
		JsonParser parser = new JsonParser();
		mRecentRedeemUsed = appSP.getString("recentRedeemUsed", "");
		// A stored value that does not parse to an array leaves the list empty; array elements are
		// read as objects holding "user" and "recentlyUsed" strings.
		if (mRecentRedeemUsed != "" && parser.parse(mRecentRedeemUsed).isJsonArray()) {
			JsonArray jsonUsedList = parser.parse(mRecentRedeemUsed).getAsJsonArray();
			for (int i = 0; i < jsonUsedList.size(); i++) {
				JsonObject jsonRedeemItem = jsonUsedList.get(i).getAsJsonObject();
				mRecentRedeemUsedList.add(new RecentRedeemUsed(
						jsonRedeemItem.get("user").getAsString(),
						jsonRedeemItem.get("recentlyUsed").getAsString()));
			}
		}
	}

	public String getCampaign() {
		return mCampaign;
	}
	public void setCampaign(String campaign) {
		this.mCampaign = campaign;
	}
	public String getRecentRedeemUsed(String user) {
		int i = indexOfRecentRedeemUsed(user);
		// An unknown user yields an empty string rather than null.
		return (i >= 0) ? mRecentRedeemUsedList.get(i).getRecentlyUsed() : "";
	}
	public void setRecentRedeemUsed(String user) {
		Calendar cal = Calendar.getInstance();
		// Stamps today's date as year-month-day in the default time zone; Locale.US keeps the
		// digits Western whatever the device language.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

		int i = indexOfRecentRedeemUsed(user);
		if (i == -1) {
			mRecentRedeemUsedList.add(new RecentRedeemUsed(user, dateFormat.format(cal.getTime())));
		} else {
			mRecentRedeemUsedList.get(i).setRecentlyUsed(dateFormat.format(cal.getTime()));
		}

		// Rebuilds the whole array from the list so the string save() writes matches memory;
		// nothing is stored until save() runs.
		JsonArray jsonRedeemList = new JsonArray();
		for (int j = 0; j < mRecentRedeemUsedList.size(); j++) {
			JsonObject jsonUserObj = new JsonObject();
			jsonUserObj.addProperty("user", mRecentRedeemUsedList.get(j).getUser());
			jsonUserObj.addProperty("recentlyUsed", mRecentRedeemUsedList.get(j).getRecentlyUsed());
			jsonRedeemList.add(jsonUserObj);
		}
		mRecentRedeemUsed = jsonRedeemList.toString();
	}

	/**
	 * Linear search that returns the first index whose user equals the argument, or -1 when none
	 * does.
	 */
	private int indexOfRecentRedeemUsed(String user) {
		int index = -1;
		for (int i = 0; i < mRecentRedeemUsedList.size(); i++) {
			if (mRecentRedeemUsedList.get(i).user.equals(user)) {
				index = i;
				break;
			}
		}
		return index;
	}

	/**
	 * Sets is_favorite of one campaign in the cached campaign list, an array of objects keyed by
	 * "objectId", and saves, so other screens that read the cache show the same state.
	 */
	public void setCampaignFavorite(String objectId, boolean isFavorite) {
		JsonArray products = new JsonParser().parse(mCampaign).getAsJsonArray();
		for (int i = 0; i < products.size(); i++) {
			JsonObject product = products.get(i).getAsJsonObject();
			// There is no break, so every entry with a matching objectId gets the flag.
			if (product.get("objectId").getAsString().equals(objectId)) {
				product.addProperty("is_favorite", isFavorite);
			}
		}
		mCampaign = products.toString();
		save();
	}

	public String getDeviceToken() {
		return mDeviceToken;
	}
	public void setDeviceToken(String deviceToken) {
		this.mDeviceToken = deviceToken;
	}

	public void save() {
		SharedPreferences.Editor appSPEditor = appSP.edit();

		appSPEditor.putString("campaign", mCampaign);
		appSPEditor.putString("recentRedeemUsed", mRecentRedeemUsed);
		appSPEditor.putString("deviceToken", mDeviceToken);
	
		// commit() writes the three keys as one synchronous batch on the calling thread.
		appSPEditor.commit();
	}
}
