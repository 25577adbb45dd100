/*
 * Holds the signed-in user's profile, token, credits and address list, loaded from the "USERS"
 * preferences in the constructor and written back as one batch by save(). Setters change memory
 * only; clearUserData is the only method that also saves. Addresses are stored as a JSON array
 * built from AddressItem.toJSON and read back by setAddressItems(String), so the two must agree on
 * keys. The display name is derived from first and last name and recomputed whenever either
 * changes, not read from storage. Helper methods derive a masked ID, grouped credits and an age
 * from the stored strings.
 */
package net.alvavex.try_me.shared;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class User {
	public static String GENDER_MALE = "male";
	public static String GENDER_FEMALE = "female";
	/**
	 * setGender stores this empty string for anything other than the two values above.
	 */
	public static String GENDER_NO_GENDER = "";

	/**
	 * The JSON keys differ from the field names: province is "state", district is "city", and
	 * subDistrict is "district". toJSON, toJSONObject and setAddressItems(String) must keep this
	 * same mapping.
	 */
	public static class AddressItem {
		private String mProvince = "";
		private String mDistrict = "";
		private String mSubDistrict = "";
		private String mPostalCode = "";
		private String mHomeNo = "";
		private String mBuilding = "";
		private String mMooNo = "";
		private String mLane = "";
		private String mRoad = "";

		public String getProvince() {
			return mProvince;
		}
		public void setProvince(String province) {
			this.mProvince = province;
		}
		public String getDistrict() {
			return mDistrict;
		}
		public void setDistrict(String district) {
			this.mDistrict = district;
		}
		public String getSubDistrict() {
			return mSubDistrict;
		}
		public void setSubDistrict(String subDistrict) {
			this.mSubDistrict = subDistrict;
		}
		public String getPostalCode() {
			return mPostalCode;
		}
		public void setPostalCode(String postalCode) {
			this.mPostalCode = postalCode;
		}
		public String getHomeNo() {
			return mHomeNo;
		}
		public void setHomeNo(String homeNo) {
			this.mHomeNo = homeNo;
		}
		public String getBuilding() {
			return mBuilding;
		}
		public void setBuilding(String building) {
			this.mBuilding = building;
		}
		public String getMooNo() {
			return mMooNo;
		}
		public void setMooNo(String mooNo) {
			this.mMooNo = mooNo;
		}
		public String getLane() {
			return mLane;
		}
		public void setLane(String lane) {
			this.mLane = lane;
		}
		public String getRoad() {
			return mRoad;
		}
		public void setRoad(String road) {
			this.mRoad = road;
		}
		@Override
		public String toString() {
			// Joins the fields with commas from the house number to the postal code, empty fields
			// included, so there are always eight commas.
			return mHomeNo + ","+ mBuilding + ","+ mMooNo + "," + mLane + "," + mRoad + "," +mSubDistrict + "," + mDistrict + "," + mProvince + "," + mPostalCode;
		}
		
		/**
		 * Gson form that User.save() stores and setAddressItems(String) reads back.
		 */
		public JsonObject toJSON() {
			JsonObject jsonObject = new JsonObject();
			jsonObject.addProperty("state", mProvince);
			jsonObject.addProperty("city", mDistrict);
			jsonObject.addProperty("district", mSubDistrict);
			jsonObject.addProperty("post_code", mPostalCode);
			jsonObject.addProperty("home_no", mHomeNo);
			jsonObject.addProperty("building", mBuilding);
			jsonObject.addProperty("moo_no", mMooNo);
			jsonObject.addProperty("lane", mLane);
			jsonObject.addProperty("road", mRoad);
			return jsonObject;
		}

		/**
		 * Same keys as toJSON but built with org.json; a JSONException from put is printed, and
		 * the partly filled object is still returned.
		 */
		public JSONObject toJSONObject(){
			JSONObject maps = new JSONObject();
			try{
			maps.put("state", mProvince);
			maps.put("city", mDistrict);
			maps.put("district", mSubDistrict);
			maps.put("post_code", mPostalCode);
			maps.put("home_no", mHomeNo);
			maps.put("building", mBuilding);
			maps.put("moo_no", mMooNo);
			maps.put("lane", mLane);
			maps.put("road", mRoad);
			}catch(JSONException e){
				e.printStackTrace();
			}
			return maps;
		}
		
		public String toJSONString() {
			return toJSON().toString();
		}

		/**
		 * Building, moo and lane may stay empty; the other six fields are required, so an address
		 * with all six set passes.
		 */
		public boolean hasBlank() { //equal true mean has blank
			return getPostalCode().equals("") ||
					getProvince().equals("") ||
					getDistrict().equals("") ||
					getSubDistrict().equals("") ||
					getHomeNo().equals("") ||
					getRoad().equals("");
		}

		/**
		 * Same order as toString but separated by spaces, so empty optional fields leave double
		 * spaces.
		 */
		public String toSpaceConcatString(){
			return getHomeNo()+ " " + getBuilding() + " " + getMooNo() + " " + getLane() + " " + getRoad() + " " +getSubDistrict() + " " + getDistrict() + " " + getProvince() + " " + getPostalCode();
		}
	}

	private SharedPreferences userSP;

	private boolean isLogin;
	private String token;
	private String email, firstname, lastname;
	private String displayName;
	private String pictureURL;
	private String gender;
	private String IDCardNo;
	/**
	 * setAddressItems(List) replaces this by reference, so afterwards the caller's list and this
	 * object share one instance; clearUserData clears that shared list.
	 */
	private List<AddressItem> addressItems = new ArrayList<>();
	private String telNo;
	private String birthday;
	private int credits;
	private String referenceCode;
	private String referrer;

	public User(Context context) {
		userSP = context.getSharedPreferences("USERS", Context.MODE_PRIVATE);

		firstname = userSP.getString("firstname", "");
		lastname = userSP.getString("lastname", "");
		// Must run after firstname and lastname are read, since setDisplayName reads both.
		setDisplayName();
		email = userSP.getString("email", "");
		token = userSP.getString("jwt", "");
		IDCardNo = userSP.getString("IDCardNo", "");
		// An absent key gives an empty string, which does not yield an array, so the address list
		// stays empty.
		setAddressItems(userSP.getString("address", ""));
		telNo = userSP.getString("telNo", "");
		pictureURL = userSP.getString("pictureURL", "");
		gender = userSP.getString("gender", "");
		isLogin = userSP.getBoolean("isLogin", false);
		credits = userSP.getInt("credits", 0);
		birthday = userSP.getString("birthday", "");
		referenceCode = userSP.getString("referenceCode", "");
		referrer = userSP.getString("referrer", "");
	}

	public String getFirstname() {
		return firstname;
	}
	public void setFirstname(String firstname) {
		this.firstname = firstname;
		setDisplayName();
	}

	public String getLastname() {
		return lastname;
	}
	public void setLastname(String lastname) {
		this.lastname = lastname;
		setDisplayName();
	}

	public String getDisplayName() {
		return displayName;
	}
	/**
	 * Adds a single space and the last name only when lastname is non-empty; for example "A" and
	 * "" give "A", and "A" and "B" give "A B".
	 */
	private void setDisplayName() {
		displayName = firstname;
		if (!lastname.equals("")) {
			displayName = displayName.concat(" ").concat(lastname);
		}
	}

	public String getPictureURL() {
		return pictureURL;
	}
	public void setPictureURL(String pictureURL) {
		this.pictureURL = pictureURL;
	}

	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}

	public String getToken() {
		return token;
	}
	public void setToken(String token) {
		this.token = token;
	}

	public String getGender() {
		return gender;
	}
	public void setGender(String gender) {
		// Only the exact lowercase constants are kept; any other value, such as "Male", becomes
		// GENDER_NO_GENDER.
		if (gender.equals(GENDER_MALE) || gender.equals(GENDER_FEMALE)) {
			this.gender = gender;
		} else {
			this.gender = GENDER_NO_GENDER;
		}
	}

	public String getIDCardNo() {
		return IDCardNo;
	}
	public void setIDCardNo(String idCardNo) {
		this.IDCardNo = idCardNo;
	}
	// Masks every digit after the ninth and inserts dashes at fixed positions
	public String getFormatIDCardNo() {
		// With the 13-digit input 1234567890123, dashes follow indexes 0, 4, 9 and 11, giving
		// 1-2345-6789X-XX-X; an empty number yields an empty string.
		String formattedIDCardNo = "";
		if (!IDCardNo.equals("")) {
			for (int i = 0; i < IDCardNo.length(); i++) {
				formattedIDCardNo += (i < 9)? IDCardNo.charAt(i) : "X";
				if (i == 0 || i == 4 || i == 9 || i == 11)
					formattedIDCardNo += "-";
			}
		}
		return formattedIDCardNo;
	}
	
	public List<AddressItem> getAddressItems() { return addressItems; }
	public void setAddressItems(List<AddressItem> addressItems) {
		this.addressItems = addressItems;
	}
	/**
	 * Parses a JSON array of address objects and replaces the current list. The list is cleared
	 * only after the input is known to be an array, so other input keeps the previous addresses. A
	 * JsonParseException is printed and also keeps them.
	 */
	public void setAddressItems(String jsonData) {
		try {
			JsonParser parser = new JsonParser();
			if (parser.parse(jsonData).isJsonArray()) {
				JsonArray jsonAddressItemsArray = parser.parse(jsonData).getAsJsonArray();
				addressItems.clear();
				for (int i = 0; i < jsonAddressItemsArray.size(); i++) {
					JsonObject jsonAddressItem = jsonAddressItemsArray.get(i).getAsJsonObject();
					if (jsonAddressItem != null) {
						AddressItem item = new AddressItem();
						// The keys state, city, district and post_code are read without a has()
						// check, so each element is expected to contain them, possibly as JSON
						// null; a null value leaves the field empty.
						if (!jsonAddressItem.get("state").isJsonNull())
							item.setProvince(jsonAddressItem.get("state").getAsString());
						if (!jsonAddressItem.get("city").isJsonNull())
							item.setDistrict(jsonAddressItem.get("city").getAsString());
						if (!jsonAddressItem.get("district").isJsonNull())
							item.setSubDistrict(jsonAddressItem.get("district").getAsString());
						if (!jsonAddressItem.get("post_code").isJsonNull())
							item.setPostalCode(jsonAddressItem.get("post_code").getAsString());
						
						// These five keys are optional: a missing or null key leaves the field at
						// its empty default.
						if (jsonAddressItem.has("home_no") && !jsonAddressItem.get("home_no").isJsonNull()) {
							item.setHomeNo(jsonAddressItem.get("home_no").getAsString());
						}
						if (jsonAddressItem.has("building") && !jsonAddressItem.get("building").isJsonNull()) {
							item.setBuilding(jsonAddressItem.get("building").getAsString());
						}
						if (jsonAddressItem.has("moo_no") && !jsonAddressItem.get("moo_no").isJsonNull()) {
							item.setMooNo(jsonAddressItem.get("moo_no").getAsString());
						}
						if (jsonAddressItem.has("lane") && !jsonAddressItem.get("lane").isJsonNull()) {
							item.setLane(jsonAddressItem.get("lane").getAsString());
						}
						if (jsonAddressItem.has("road") && !jsonAddressItem.get("road").isJsonNull()) {
							item.setRoad(jsonAddressItem.get("road").getAsString());
						}
						
						addressItems.add(item);
					}
				}
			}
		} catch (JsonParseException e) {
			e.printStackTrace();

		}
	}
	public AddressItem getAddressItem(int index) {
		// An index at or past the end gives null instead of throwing; a negative index is passed
		// to List.get, which throws.
		return (addressItems.size() > index)? addressItems.get(index) : null;
	}

	public String getTelNo() {
		return telNo;
	}
	public void setTelNo(String telNo) {
		this.telNo = telNo;
	}

	public boolean getIsLogin() {
		return isLogin;
	}
	public void setIsLogin(boolean isLogin) {
		this.isLogin = isLogin;
	}

	public void setCredits(int credits) {
		this.credits = credits;
	}
	public int getCredits() {
		return credits;
	}
	public String getFormatCredits() {
		// Groups thousands with the default locale's symbols and shows no decimals; for example
		// 1234567 becomes 1,234,567 in an English locale, and 0 stays 0.
		DecimalFormat decimalFormat = new DecimalFormat("#,##0");
		return decimalFormat.format(credits);
	}

	public String getBirthday() {
		return birthday;
	}
	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getReferenceCode() {
		return referenceCode;
	}
	public void setReferenceCode(String referenceCode) {
		this.referenceCode = referenceCode;
	}

	public String getReferrer() {
		return referrer;
	}
	public int getAge() {
		int age = 0;
		// An empty string and the all-zero value both mean no birthday and give age 0. Any other
		// value must be year-month-day digits, or parseInt throws.
		if (!birthday.equals("") && !birthday.equals("0000-00-00")) {
			String[] DOB = birthday.split("-");
			int year = Integer.parseInt(DOB[0]);
			int month = Integer.parseInt(DOB[1]);
			int day = Integer.parseInt(DOB[2]);

			// Calendar months are zero-based
			Calendar dob = Calendar.getInstance();
			dob.set(year, month - 1, day);

			Calendar today = Calendar.getInstance();
			today.setTime(new Date());

			// Starts from the year difference. If the difference is 30, birth month 6 and today
			// month 3 give 29; the same month with today's day 14 and birth day 15 also gives 29.
			age = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR);
			// One year is taken off when this year's birthday has not been reached yet; month and
			// day are compared, as day-of-year numbers shift by one after February in leap years.
			if (today.get(Calendar.MONTH) < dob.get(Calendar.MONTH)
					|| (today.get(Calendar.MONTH) == dob.get(Calendar.MONTH)
					&& today.get(Calendar.DAY_OF_MONTH) < dob.get(Calendar.DAY_OF_MONTH))) {
				age--;
			}
			// A birthday later than today would give a negative age, so it is clamped to 0.
			if (age < 0) { age = 0; }
		}
		return age;
	}

	public void setReferrer(String referrer) {
		this.referrer = referrer;
	}

	/**
	 * Resets every field to its empty or default value and saves at once, so the stored login is
	 * gone even if the caller never calls save().
	 */
	public void clearUserData() {
		isLogin = false;
		email = "";
		firstname = "";
		lastname = "";
		displayName = "";
		pictureURL = "";
		gender = "";
		IDCardNo = "";
		addressItems.clear();
		telNo = "";
		token = "";
		credits = 0;
		birthday = "";
		referenceCode = "";
		referrer = "";
		
		save();
	}
	
	public void save() {
		SharedPreferences.Editor userSPEditor = userSP.edit();
		
		userSPEditor.putBoolean("isLogin", isLogin);
		userSPEditor.putString("email", email);
		// displayName is written here, but the constructor rebuilds it from firstname and lastname
		// instead of reading this key.
		userSPEditor.putString("displayName", displayName);
		userSPEditor.putString("firstname", firstname);
		userSPEditor.putString("lastname", lastname);
		userSPEditor.putString("pictureURL", pictureURL);
		userSPEditor.putString("gender", gender);
		userSPEditor.putString("IDCardNo", IDCardNo);

		JsonArray jsonAddressItemsArray = new JsonArray();
		for (int i = 0; i < this.addressItems.size(); i++) {
			AddressItem address = addressItems.get(i);
			jsonAddressItemsArray.add(address.toJSON());
		}
		// Serialised through AddressItem.toJSON so the keys match what setAddressItems(String)
		// reads when the constructor reloads them.
		userSPEditor.putString("address", jsonAddressItemsArray.toString());
		
		userSPEditor.putString("telNo", telNo);
		userSPEditor.putString("birthday", birthday);
		// The token is stored under the key "jwt", which is the same key the constructor reads.
		userSPEditor.putString("jwt", token);
		userSPEditor.putInt("credits", credits);
		userSPEditor.putString("referenceCode", referenceCode);
		userSPEditor.putString("referrer", referrer);
		
		// commit() writes every key as one synchronous batch on the calling thread.
		userSPEditor.commit();
	}

}
