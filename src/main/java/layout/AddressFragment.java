/*
 * Shows an address form and converts it to and from a User.AddressItem. The province, district and
 * sub-district spinners form a cascade fed from the JSON array that the Application returns.
 * Choosing a province rebuilds the district list, choosing a district rebuilds the sub-district
 * list, and choosing a sub-district fills in the postal code. Each spinner keeps a placeholder at
 * position 0 meaning nothing is chosen, so spinner position p maps to JSON index p - 1. Views and
 * listeners are set up in onCreateView and lists in onActivityCreated; setAddress relies on those
 * adapters, and the other public methods rely on the bound views.
 */
package layout;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnFocusChange;
import butterknife.OnTouch;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import net.alvavex.try_me.Application;
import net.alvavex.try_me.R;
import net.alvavex.try_me.shared.User;

/**
 * The fragment to display address information such as house number, province, postal code, etc.
 */
public class AddressFragment extends Fragment {
	// View references
	@Bind(R.id.spinner_address_province)
	Spinner spinProvince;
	@Bind(R.id.spinner_address_district)
	Spinner spinDistrict;
	@Bind(R.id.spinner_address_sub_district)
	Spinner spinSubDistrict;
	@Bind(R.id.edittext_address_house_no)
	EditText edtHouseNo;
	@Bind(R.id.edittext_address_village)
	EditText edtVillage;
	@Bind(R.id.edittext_address_moo)
	EditText edtMoo;
	@Bind(R.id.edittext_address_soi)
	EditText edtSoi;
	@Bind(R.id.edittext_address_road)
	EditText edtRoad;
	@Bind(R.id.edt_address_postal_code)
	EditText edtPostalCode;
	@Bind(R.id.textview_address_house_no_required)
	TextView textViewHouseNoRequired;
	@Bind(R.id.textview_address_road_required)
	TextView textViewRoadRequired;
	@Bind(R.id.textview_address_postal_code_required)
	TextView textViewPostalCodeRequired;
	@Bind(R.id.textview_address_province_required)
	TextView textViewProvinceRequired;
	@Bind(R.id.textview_address_district_required)
	TextView textViewDistrictRequired;
	@Bind(R.id.textview_address_sub_district_required)
	TextView textViewSubDistrictRequired;

	// Variables
	private ArrayList<String> mProvinces;
	/**
	 * Each rebuild replaces these lists with new ones, placeholder first, and wraps each in a new
	 * adapter.
	 */
	private ArrayList<String> mDistricts;
	private ArrayList<String> mSubDistricts;
	private ArrayAdapter<String> mProvinceAdapter;
	private ArrayAdapter<String> mDistrictAdapter;
	private ArrayAdapter<String> mSubDistrictAdapter;
	/**
	 * Set in populateProvince. Each element is an object with province_name and an amphurs array;
	 * each amphur holds amphur_name and a districts array, and each of those holds district_name
	 * and zipcode.
	 */
	private JsonArray mJsonAddresses;
	private Application mApplication;
	/**
	 * Set by setSelectedProvince and setSelectedDistrict when they move their spinner, so that the
	 * selection callback this brings is skipped and clears the flag. Those methods fill the child
	 * list themselves, and letting the listener rebuild it would drop the district or sub-district
	 * chosen there. With no move there is no callback, and a flag left set would swallow the user's
	 * next pick.
	 */
	private Boolean mSetProvinceFromAddressItem = false;
	/**
	 * Set only by setSelectedDistrict, and read and cleared only by the district spinner's
	 * listener.
	 */
	private Boolean mSetDistrictFromAddressItem = false;
	/**
	 * Holds the message for the first failed check of the latest isValid call, or empty text.
	 */
	private String mInvalidMessage = "";

	/**
	 * The arguments bundle is empty, and nothing in this class reads it.
	 */
	public static AddressFragment newInstance() {
		Bundle args = new Bundle();
		AddressFragment fragment = new AddressFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host application must be net.alvavex.try_me.Application, or this cast throws
		// ClassCastException.
		mApplication = (Application) getActivity().getApplication();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_address, container, false);
		// Binding has to come first, because the listeners below dereference the spinner fields.
		ButterKnife.bind(this, view);

		spinProvince.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Picking province p lists the amphurs of mJsonAddresses.get(p - 1); for example,
				// position 2 reads index 1. Position 0 keeps only the district placeholder and
				// never reads mJsonAddresses, which is null until populateProvince runs.
				if (!mSetProvinceFromAddressItem)
					populateDistrict(position);
				else mSetProvinceFromAddressItem = false;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		spinDistrict.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Combines the province spinner's current position with the new district position.
				// Because populateSubDistrict's first-entry step calls setTextPostalCode with
				// sub-district 0, a real district pick also empties the postal code.
				if (!mSetDistrictFromAddressItem)
					populateSubDistrict(spinProvince.getSelectedItemPosition(), position);
				else mSetDistrictFromAddressItem = false;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		spinSubDistrict.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Every sub-district pick rewrites the postal code, including a return to the
				// placeholder, which writes empty text.
				setTextPostalCode(spinProvince.getSelectedItemPosition(), spinDistrict.getSelectedItemPosition(), position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Each spinner first gets a one-item list holding its placeholder string, so position 0
		// exists before any data loads; populateProvince then swaps in the full province list.
		mProvinces = new ArrayList<>();
		mProvinces.add(getString(R.string.text_address_province));
		mProvinceAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, mProvinces);
		spinProvince.setAdapter(mProvinceAdapter);
		mDistricts = new ArrayList<>();
		mDistricts.add(getString(R.string.text_address_district));
		mDistrictAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, mDistricts);
		spinDistrict.setAdapter(mDistrictAdapter);
		mSubDistricts = new ArrayList<>();
		mSubDistricts.add(getString(R.string.text_address_sub_district));
		mSubDistrictAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, mSubDistricts);
		spinSubDistrict.setAdapter(mSubDistrictAdapter);
		populateProvince();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	/**
	 * Shows all six required-field markers; nothing in this class hides them again.
	 */
	public void isRequired() {
		textViewHouseNoRequired.setVisibility(View.VISIBLE);
		textViewRoadRequired.setVisibility(View.VISIBLE);
		textViewPostalCodeRequired.setVisibility(View.VISIBLE);
		textViewProvinceRequired.setVisibility(View.VISIBLE);
		textViewDistrictRequired.setVisibility(View.VISIBLE);
		textViewSubDistrictRequired.setVisibility(View.VISIBLE);
	}

	public boolean isValid() {
		boolean valid = true;
		// Cleared on every call, so a passing check leaves no stale message behind.
		mInvalidMessage = "";
		// Spinner position 0 is the placeholder, so it counts as empty, just like a blank text
		// field.
		if (edtHouseNo.getText().toString().equals("") ||
				edtRoad.getText().toString().equals("") ||
				edtPostalCode.getText().toString().equals("") ||
				spinProvince.getSelectedItemPosition() == 0 ||
				spinDistrict.getSelectedItemPosition() == 0 ||
				spinSubDistrict.getSelectedItemPosition() == 0) {
			valid = false;
			// The outer test decides validity, and this chain only picks the message, in a
			// different order: house number, road, province, district, sub-district, then postal
			// code. For example, house number filled, road empty and no province chosen gives the
			// road message.
			if (edtHouseNo.getText().toString().equals("")) {
				mInvalidMessage = getString(R.string.text_address_house_no_invalid);
			} else if (edtRoad.getText().toString().equals("")) {
				mInvalidMessage = getString(R.string.text_address_road_invalid);
			} else if (spinProvince.getSelectedItemPosition() == 0) {
				mInvalidMessage = getString(R.string.text_address_province_invalid);
			} else if (spinDistrict.getSelectedItemPosition() == 0) {
				mInvalidMessage = getString(R.string.text_address_district_invalid);
			} else if (spinSubDistrict.getSelectedItemPosition() == 0) {
				mInvalidMessage = getString(R.string.text_address_sub_district_invalid);
			} else if (edtPostalCode.getText().toString().equals("")) {
				mInvalidMessage = getString(R.string.text_address_post_code_invalid);
			}
		}
		return valid;
	}

	public String getInvalidMessage() {
		// Returns the message from the latest isValid call, which is empty if that call passed or
		// if isValid has not run yet.
		return mInvalidMessage != "" ? mInvalidMessage : "";
	}

	/**
	 * Order matters here. setSelectedProvince rebuilds the district list that setSelectedDistrict
	 * searches, and that in turn rebuilds the sub-district list that setSelectedSubDistrict
	 * searches. An empty name skips its level, and a name that is not found selects the
	 * placeholder. The postal code is not copied from addressItem; it comes from the chosen
	 * sub-district's JSON entry.
	 */
	public void setAddress(User.AddressItem addressItem) {
		if (!addressItem.getProvince().equals(""))
			setSelectedProvince(addressItem.getProvince());
		if (!addressItem.getDistrict().equals(""))
			setSelectedDistrict(addressItem.getDistrict());
		if (!addressItem.getSubDistrict().equals(""))
			setSelectedSubDistrict(addressItem.getSubDistrict());
		edtHouseNo.setText(addressItem.getHomeNo());
		edtVillage.setText(addressItem.getBuilding());
		edtMoo.setText(addressItem.getMooNo());
		edtSoi.setText(addressItem.getLane());
		edtRoad.setText(addressItem.getRoad());
	}

	public User.AddressItem getAddress() {
		User.AddressItem addressItem = new User.AddressItem();
		// Placeholders are never saved: a level left at position 0 is not set on the item at all.
		if (spinProvince.getSelectedItemPosition() > 0)
			addressItem.setProvince(spinProvince.getSelectedItem().toString());
		if (spinDistrict.getSelectedItemPosition() > 0)
			addressItem.setDistrict(spinDistrict.getSelectedItem().toString());
		if (spinSubDistrict.getSelectedItemPosition() > 0)
			addressItem.setSubDistrict(spinSubDistrict.getSelectedItem().toString());
		// Read from the text field, so a manual edit there is returned even when it differs from
		// the chosen sub-district's zipcode.
		addressItem.setPostalCode(edtPostalCode.getText().toString());
		addressItem.setHomeNo(edtHouseNo.getText().toString());
		addressItem.setBuilding(edtVillage.getText().toString());
		addressItem.setMooNo(edtMoo.getText().toString());
		addressItem.setLane(edtSoi.getText().toString());
		addressItem.setRoad(edtRoad.getText().toString());
		return addressItem;
	}

	/**
	 * Names are trimmed, and the first pass of the loop calls populateDistrict(0), which only
	 * resets the district list to its placeholder. Installing a new adapter sends the spinner back
	 * to position 0.
	 */
	private void populateProvince() {
		mJsonAddresses = mApplication.getAddressJSON();
		mProvinces = new ArrayList<>();
		mProvinces.add(getString(R.string.text_address_province));
		for (int i = 0; i < mJsonAddresses.size(); i++) {
			JsonObject jsonObjectProvince = mJsonAddresses.get(i).getAsJsonObject();
			mProvinces.add(jsonObjectProvince.get("province_name").getAsString().trim());
			if (i == 0)
				populateDistrict(i);
		}
		mProvinceAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, mProvinces);
		spinProvince.setAdapter(mProvinceAdapter);
	}

	private void populateDistrict(int provincePosition) {
		mDistricts = new ArrayList<>();
		mDistricts.add(getString(R.string.text_address_district));
		// Position 0 means no province has been picked, so only the placeholder is kept.
		if (provincePosition > 0) {
			// If a province has an empty amphurs array, only the placeholder remains, and the
			// sub-district list is left as it was.
			JsonArray jsonArrayDistricts = mJsonAddresses.get(provincePosition - 1).getAsJsonObject().get("amphurs").getAsJsonArray();

			for (int i = 0; i < jsonArrayDistricts.size(); i++) {
				JsonObject jsonObjectDistricts = jsonArrayDistricts.get(i).getAsJsonObject();
				mDistricts.add(jsonObjectDistricts.get("amphur_name").getAsString().trim());
				if (i == 0)
					populateSubDistrict(provincePosition, i);
			}
		}
		mDistrictAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, mDistricts);
		spinDistrict.setAdapter(mDistrictAdapter);
	}

	private void populateSubDistrict(int provincePosition, int districtPosition) {
		mSubDistricts = new ArrayList<>();
		mSubDistricts.add(getString(R.string.text_address_sub_district));
		// Both positions must be real picks; otherwise the list holds only the placeholder and the
		// postal code is left as it is. For example, province 3 with district 2 reads the
		// districts array of amphurs[1] in mJsonAddresses[2].
		if (provincePosition > 0 && districtPosition > 0) {
			JsonArray jsonArraySubDistricts = mJsonAddresses.get(provincePosition - 1).getAsJsonObject().get("amphurs").getAsJsonArray().get(districtPosition - 1).getAsJsonObject().get("districts").getAsJsonArray();
			for (int i = 0; i < jsonArraySubDistricts.size(); i++) {
				JsonObject jsonObjectSubDistricts = jsonArraySubDistricts.get(i).getAsJsonObject();
				mSubDistricts.add(jsonObjectSubDistricts.get("district_name").getAsString().trim());
				if (i == 0)
					setTextPostalCode(provincePosition, districtPosition, i);
			}
		}
		mSubDistrictAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, mSubDistricts);
		spinSubDistrict.setAdapter(mSubDistrictAdapter);
	}

	private void setTextPostalCode(int provincePosition, int districtPosition, int subDistrictPosition) {
		String postalCode = "";
		// Any placeholder position gives empty text. Otherwise the zipcode is read along the same
		// nested path; for example, (3, 2, 4) reads districts[3] of amphurs[1] of province index
		// 2.
		if (provincePosition > 0 && districtPosition > 0 && subDistrictPosition > 0) {
			JsonArray jsonArraySubDistricts = mJsonAddresses.get(provincePosition - 1).getAsJsonObject().get("amphurs").getAsJsonArray().get(districtPosition - 1).getAsJsonObject().get("districts").getAsJsonArray();
			postalCode = jsonArraySubDistricts.get(subDistrictPosition - 1).getAsJsonObject().get("zipcode").getAsString();
		}
		edtPostalCode.setText(postalCode);

	}

	private void setSelectedProvince(String provinceString) {
		int position = 0;
		// Linear search in which the first exact match wins, so a stored name must equal the
		// trimmed JSON text; if nothing matches, position stays 0.
		for (int i = 0; i < mProvinceAdapter.getCount(); i++) {
			if (mProvinceAdapter.getItem(i).equals(provinceString)) {
				position = i;
				break;
			}
		}
		mSetProvinceFromAddressItem = position != spinProvince.getSelectedItemPosition();
		spinProvince.setSelection(position);
		populateDistrict(position);
	}

	private void setSelectedDistrict(String districtString) {
		int position = 0;
		for (int i = 0; i < mDistrictAdapter.getCount(); i++) {
			if (mDistrictAdapter.getItem(i).equals(districtString)) {
				position = i;
				break;
			}
		}
		mSetDistrictFromAddressItem = position != spinDistrict.getSelectedItemPosition();
		spinDistrict.setSelection(position);
		// Reads the province position that setSelectedProvince set just before, so within
		// setAddress this call must follow that one.
		populateSubDistrict(spinProvince.getSelectedItemPosition(), position);
	}

	private void setSelectedSubDistrict(String subDistrictString) {
		int position = 0;
		for (int i = 0; i < mSubDistrictAdapter.getCount(); i++) {
			if (mSubDistrictAdapter.getItem(i).equals(subDistrictString)) {
				position = i;
				break;
			}
		}
		// No skip flag is needed here: if the spinner moves, its listener only recomputes the same
		// postal code as the next line.
		spinSubDistrict.setSelection(position);
		setTextPostalCode(spinProvince.getSelectedItemPosition(), spinDistrict.getSelectedItemPosition(), spinSubDistrict.getSelectedItemPosition());
	}

	@OnFocusChange({R.id.edittext_address_house_no, R.id.edittext_address_road,
			R.id.edittext_address_village, R.id.edittext_address_moo, R.id.edittext_address_soi})
	void onFocusChange(View view, boolean hasFocus) {
		// Hides the soft keyboard only when a field loses focus, using that field's window token;
		// Application.instance must already be set.
		if (!hasFocus) {
			InputMethodManager imm = (InputMethodManager) Application.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	@OnTouch({R.id.spinner_address_province, R.id.spinner_address_district, R.id.spinner_address_sub_district})
	boolean onTouch(View view, MotionEvent event) {
		InputMethodManager imm = (InputMethodManager) Application.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		// Returning false leaves the touch unconsumed, so the spinner still handles it and opens
		// as usual.
		return false;
	}
}
