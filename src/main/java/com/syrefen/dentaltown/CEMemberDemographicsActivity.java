/*
 * Shows a member demographics form for one course, fills it in from the server, and posts the
 * user's edits back. onCreate connects the fields and finds the Course, first from saved state and
 * then from the launching intent. On a fresh start it calls getMemberDemographicsInfo, which loads
 * jCEGetMemberData and copies values into the fields by their position in each returned row. The
 * submit button runs verifyFields, which either reports the first empty required field or posts
 * everything to jCESaveMemberData. A successful save returns RESULT_OK and Back returns
 * RESULT_CANCELED, and both results carry the course. The salutation field is shared state,
 * written by the spinner listener, by verifyFields and by the fetch.
 */
package com.syrefen.dentaltown;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.syrefen.dentaltown.models.Course;
import com.syrefen.dentaltown.models.User;
import com.syrefen.dentaltown.utils.CountryPicker;
import com.syrefen.dentaltown.utils.CountryPickerListener;
import com.syrefen.dentaltown.utils.JsonUtility;
import com.syrefen.dentaltown.utils.RestClient;
import com.syrefen.dentaltown.utils.RestClientResponseHandler;
import com.syrefen.dentaltown.utils.StateProvincePicker;
import com.syrefen.dentaltown.utils.StateProvincePickerListener;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.loopj.android.http.RequestParams;

/**
 * Implements OnItemSelectedListener itself so that the salutation spinner can report choices
 * straight into the salutation field.
 */
public class CEMemberDemographicsActivity extends DT_Activity implements AdapterView.OnItemSelectedListener {

    private EditText demographicsFirstName;
    private EditText demographicsMiddleName;
    private EditText demographicsLastName;
    private EditText demographicsTitle;
    private EditText demographicsAddressStreet;
    private EditText demographicsAddressStreet2;
    private EditText demographicsAddressCity;
    private EditText demographicsAddressState;
    private EditText demographicsAddressCountry;
    private EditText demographicsAddressZip;
    private EditText demographicsEmail;
    private EditText demographicsPhoneNumber;
    private EditText demographicsLicense;
    private EditText demographicsAGD;

    private Spinner demographicsSalutation;
    /**
     * Text of the chosen salutation. onItemSelected, verifyFields (from the spinner) and the fetch
     * (from the server row) all write it, and getSalutationPosition reads it.
     */
    private String salutation;

    private Button submitButton;

    /**
     * The course this form is for. It arrives as a parcelable extra and goes back in every result
     * intent. Both requests read course.courseId, so it must be set before
     * getMemberDemographicsInfo or a submit runs.
     */
    private Course course;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflate the layout for this activity.
        this.setContentView(R.layout.activity_cemember_demographics);

        // Link up UI elements.
        demographicsFirstName = (EditText) findViewById(R.id.DemographicsFirstName);
        demographicsMiddleName = (EditText) findViewById(R.id.DemographicsMiddleName);
        demographicsLastName = (EditText) findViewById(R.id.DemographicsLastName);
        demographicsTitle = (EditText) findViewById(R.id.DemographicsTitle);
        demographicsAddressStreet = (EditText) findViewById(R.id.DemographicsAddressStreet);
        demographicsAddressStreet2 = (EditText) findViewById(R.id.DemographicsAddressStreet2);
        demographicsAddressCity = (EditText) findViewById(R.id.DemographicsAddressCity);
        demographicsAddressState = (EditText) findViewById(R.id.DemographicsAddressState);
        // The state field opens the picker both on click and when it gains focus, so the picker
        // appears whether the user taps the field or focus moves to it.
        demographicsAddressState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showStateProvincePicker();
            }
        });
        demographicsAddressState.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    showStateProvincePicker();
                }
            }
        });
        demographicsAddressCountry = (EditText) findViewById(R.id.DemographicsAddressCountry);
        demographicsAddressCountry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCountryPicker();
            }
        });
        demographicsAddressCountry.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    showCountryPicker();
                }
            }
        });
        demographicsAddressZip = (EditText) findViewById(R.id.DemographicsAddressZip);
        demographicsLicense = (EditText) findViewById(R.id.DemographicsLicense);
        demographicsAGD = (EditText) findViewById(R.id.DemographicsAGD);
        demographicsEmail = (EditText) findViewById(R.id.DemographicsEmail);
        demographicsPhoneNumber = (EditText) findViewById(R.id.DemographicsPhone);

        // Setup salutation spinner.
        demographicsSalutation = (Spinner) findViewById(R.id.DemographicsSalutation);
        // Items come from R.array.salutations in array order. getSalutationPosition returns
        // indexes into this array, so the two must stay in the same order.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.salutations, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        demographicsSalutation.setAdapter(adapter);
        demographicsSalutation.setOnItemSelectedListener(this);

        // Setup submit button and click listener.
        submitButton = (Button) findViewById(R.id.DemographicsSubmitButton);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                verifyFields();
            }
        });

        // The same key is used in onSaveInstanceState and in the result intents. Saved state wins,
        // and the intent extra is only a fallback when nothing was saved.
        if (savedInstanceState != null) {
            course = savedInstanceState.getParcelable("com.syrefen.dentaltown.COURSE");
        }

        if (course == null) {
            course = getIntent().getParcelableExtra("com.syrefen.dentaltown.COURSE");
        }

        // The fetch is skipped when the activity is recreated, so a second server load does not
        // overwrite what the user has already typed.
        if (savedInstanceState == null) {
            // New instance of activity, get field values.
            getMemberDemographicsInfo();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_cemember_demographics, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The Home/Up button behaves like back.
        int id = item.getItemId();

        // Up is routed through onBackPressed so it produces the same RESULT_CANCELED intent with
        // the course as the Back button.
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainApplication) getApplication()).sendGAScreenName("Member Demographics");
    }

    /**
     * Builds a new picker on each call. A selection writes the country code, not the name, into
     * the field, and countryRequiresStateAbbreviation later compares that code to "us" and "ca".
     */
    private void showCountryPicker() {
        final CountryPicker picker = CountryPicker.newInstance("Select Country");

        picker.setListener(new CountryPickerListener() {
            @Override
            public void onSelectCountry(String name, String code) {
                demographicsAddressCountry.setText(code);
                picker.dismiss();
            }
        });

        picker.show(getSupportFragmentManager(), "COUNTRY_PICKER");
    }

    /**
     * Three cases. For US or CA it opens a picker limited to that country (country "CA" gives
     * newInstance("Select State/Province", "CA")). For an empty country it moves focus to the
     * country field, whose focus listener then opens the country picker. For any other country it
     * does nothing and leaves the state field as plain text.
     */
    private void showStateProvincePicker() {
        String country = demographicsAddressCountry.getText().toString();

        if (!countryRequiresStateAbbreviation()) {
            if (country.isEmpty()) {
                // If no country is specified, then shift focus to the country input element.
                demographicsAddressCountry.requestFocus();
            }
        } else {
            final StateProvincePicker picker = StateProvincePicker.newInstance("Select State/Province", country);

            picker.setListener(new StateProvincePickerListener() {
                @Override
                public void onSelectStateProvince(String name, String code) {
                    demographicsAddressState.setText(code);
                    picker.dismiss();
                }
            });

            // The picker writes the chosen code into the state field and dismisses itself, the
            // same way the country picker does.
            picker.show(getSupportFragmentManager(), "STATE_PROVINCE_PICKER");
        }
    }

    /**
     * The comparison ignores case, so "US", "us" and "Ca" return true, while "USA", "GB" or an
     * empty field return false.
     */
    private boolean countryRequiresStateAbbreviation() {
        String country = demographicsAddressCountry.getText().toString();
        return !country.isEmpty() && (country.equalsIgnoreCase("us") || country.equalsIgnoreCase("ca"));
    }

    private void setBillingStateInputType() {
        // The state field is filled by the picker for US and CA, so free typing is disabled there.
        demographicsAddressState.setInputType(countryRequiresStateAbbreviation() ? InputType.TYPE_NULL : InputType.TYPE_CLASS_TEXT);
    }

    /**
     * All field values are read before focus is cleared. The else-if chain reports only the first
     * empty required field, in this order: first name, last name, street, city, state, country,
     * zip, phone, email. Middle name, title, street 2, license and AGD are optional. For example,
     * if both first name and email are empty, the toast says only "First Name is Required".
     */
    private void verifyFields() {
        String firstName = demographicsFirstName.getText().toString();
        String middleName = demographicsMiddleName.getText().toString();
        String lastName = demographicsLastName.getText().toString();
        String title = demographicsTitle.getText().toString();
        String addressStreet = demographicsAddressStreet.getText().toString();
        String addressStreet2 = demographicsAddressStreet2.getText().toString();
        String addressCity = demographicsAddressCity.getText().toString();
        String addressState = demographicsAddressState.getText().toString();
        String addressCountry = demographicsAddressCountry.getText().toString();
        String addressZip = demographicsAddressZip.getText().toString();
        String phoneNumber = demographicsPhoneNumber.getText().toString();
        String email = demographicsEmail.getText().toString();
        String license = demographicsLicense.getText().toString();
        String agd = demographicsAGD.getText().toString();

        // Hides the keyboard before the toast or the progress dialog appears.
        clearFocusAndKeyboard();

        // Reads the salutation again from the spinner so the value sent matches what is on screen,
        // even if onItemSelected never fired.
        salutation = (String) demographicsSalutation.getSelectedItem();

        String errorMessage = "";

        // Verify that all required fields were filled in.
        if (firstName.isEmpty()) {
            errorMessage = "First Name is Required";
        } else if (lastName.isEmpty()) {
            errorMessage = "Last Name is Required";
        } else if (addressStreet.isEmpty()) {
            errorMessage = "Address is Required";
        } else if (addressCity.isEmpty()) {
            errorMessage = "City is Required";
        }  else if (addressState.isEmpty()) {
            errorMessage = "State is Required";
        } else if (addressCountry.isEmpty()) {
            errorMessage = "Country is Required";
        } else if (addressZip.isEmpty()) {
            errorMessage = "Zip Code is Required";
        } else if (phoneNumber.isEmpty()) {
            errorMessage = "Phone Number is Required";
        } else if (email.isEmpty()) {
            errorMessage = "Email is Required";
        }

        if (!errorMessage.isEmpty()) {
            // A required field was not filled in. Show toast alerting user and return.
            Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
        } else {
            // Show a progress dialog.
            setStatusDialog(null, "Submitting Member Demographics...");

            // Get shared preferences.
            SharedPreferences sp = getSharedPreferences("UserPreferences", MODE_PRIVATE);

            // Instantiate a RestClient, set some parameters, and make a post request.
            RestClient client = new RestClient(this);
            RequestParams params = new RequestParams();

            final Activity activity = this;

            // The user ID comes from the "UserPreferences" memberId entry, with "" when it is
            // absent. getMemberDemographicsInfo sends User.getInstance().userId instead.
            params.put("userID", sp.getString("memberId", ""));
            params.put("salutation", salutation);
            params.put("firstName", firstName);
            params.put("middleInit", middleName);
            params.put("lastName", lastName);
            params.put("title", title);
            params.put("address1", addressStreet);
            params.put("address2", addressStreet2);
            params.put("city", addressCity);
            params.put("state", addressState);
            // Province is always sent empty, and the state field's value goes in "state" whatever
            // the country.
            params.put("province", "");
            params.put("country", addressCountry);
            params.put("zipCode", addressZip);
            params.put("workPhone", phoneNumber);
            params.put("license", license);
            params.put("agdNumber", agd);
            params.put("email", email);
            // The opt-in flag is always sent as the fixed string "false".
            params.put("isOptIn", "false");
            params.put("courseID", course.courseId);

            client.post("jCESaveMemberData", params, new RestClientResponseHandler() {

                @Override
                public void onSuccess(JsonObject response) {
                    Log.d("response: ", response.toString());
                    dismissStatusDialog(false);
                    // A reply that carries an "error" key still arrives through onSuccess. The
                    // Gson element is added to the message with toString, so {"error":"Bad zip"}
                    // shows as ...information. "Bad zip". with the quotes included.
                    if (response.get("error") != null) {
                        Toast.makeText(activity, "There was a problem updating your information. " + response.get("error") + ".", Toast.LENGTH_LONG).show();
                    } else {
                        // Returns the course to the caller with RESULT_OK so it can tell the save
                        // succeeded.
                        Intent intent = new Intent();
                        intent.putExtra("com.syrefen.dentaltown.COURSE", course);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }

                @Override
                public void onFailure() {
                    dismissStatusDialog(true);
                    Log.d("Dentaltown", "Submit Failed");
                    Toast.makeText(activity, "There was a problem updating your information. Please try again later.", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Sends the user ID and course ID to jCEGetMemberData. The progress dialog is shown before the
     * request, and onFinish dismisses it on both success and failure. A failure only logs, so the
     * form stays empty and can be edited.
     */
    public void getMemberDemographicsInfo() {

        Log.d("Dentaltown", "Get Member Demographics Info");

        RequestParams params = new RequestParams();
        params.put("userID", User.getInstance().userId);
        params.put("courseID", course.courseId);

        final RestClient client = new RestClient(this);

        setStatusDialog(null, "Getting Demographics Information");

        client.get("jCEGetMemberData", params, new RestClientResponseHandler() {
            @Override
            public void onSuccess(JsonObject response) {
                Log.d("Dentaltown", response.toString());
                // "Member Data" is expected to be an array of arrays. Each inner array is one
                // member row whose values are read by fixed index: 3 email, 7–9 names, 13 phone,
                // 18 title, 20–23 street, street 2, city and state, 25 zip, 26 country, 27
                // salutation, 41 license, 42 AGD.
                JsonArray memberArray = response.getAsJsonArray("Member Data");

                if (memberArray != null && memberArray.size() > 0) {
                    // Every row overwrites the same fields, so with two rows the second row's
                    // values are the ones left on screen.
                    for (int index = 0; index < memberArray.size(); index++) {
                        JsonArray memberInfo = memberArray.get(index).getAsJsonArray();

                        demographicsEmail.setText(JsonUtility.parseString(memberInfo, 3));
                        demographicsFirstName.setText(JsonUtility.parseString(memberInfo, 7));
                        demographicsMiddleName.setText(JsonUtility.parseString(memberInfo, 8));
                        demographicsLastName.setText(JsonUtility.parseString(memberInfo, 9));
                        demographicsPhoneNumber.setText(JsonUtility.parseString(memberInfo, 13));
                        demographicsTitle.setText(JsonUtility.parseString(memberInfo, 18));
                        demographicsAddressStreet.setText(JsonUtility.parseString(memberInfo, 20));
                        demographicsAddressStreet2.setText(JsonUtility.parseString(memberInfo, 21));
                        demographicsAddressCity.setText(JsonUtility.parseString(memberInfo, 22));
                        demographicsAddressState.setText(JsonUtility.parseString(memberInfo, 23));
                        demographicsAddressZip.setText(JsonUtility.parseString(memberInfo, 25));
                        demographicsAddressCountry.setText(JsonUtility.parseString(memberInfo, 26));

                        // Column 27 is read with "Dr" passed as the extra argument.
                        // getSalutationPosition then maps whatever string results to a spinner
                        // index.
                        salutation = JsonUtility.parseString(memberInfo, 27, "Dr");
                        setSalutationSpinner(getSalutationPosition());

                        demographicsLicense.setText(JsonUtility.parseString(memberInfo, 41));
                        demographicsAGD.setText(JsonUtility.parseString(memberInfo, 42));
                    }
                } else {
                    Log.d("Dentaltown", "Member Array is null");
                    Log.d("Dentaltown", response.toString());
                }
            }

            @Override
            public void onFailure() {
                Log.d("Dentaltown", "Get Member Demographics Info Failed");
            }

            @Override
            public void onFinish() {
                // Runs after either callback, so the dialog from setStatusDialog is closed
                // whatever the outcome.
                dismissStatusDialog(true);
            }
        });
    }

    /**
     * Clears focus from all fourteen fields, then asks the input method manager to hide the soft
     * keyboard for each field's window token.
     */
    private void clearFocusAndKeyboard() {
        demographicsFirstName.clearFocus();
        demographicsMiddleName.clearFocus();
        demographicsLastName.clearFocus();
        demographicsTitle.clearFocus();
        demographicsAddressStreet.clearFocus();
        demographicsAddressStreet2.clearFocus();
        demographicsAddressCity.clearFocus();
        demographicsAddressState.clearFocus();
        demographicsAddressCountry.clearFocus();
        demographicsAddressZip.clearFocus();
        demographicsPhoneNumber.clearFocus();
        demographicsEmail.clearFocus();
        demographicsLicense.clearFocus();
        demographicsAGD.clearFocus();

        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(demographicsFirstName.getWindowToken(), 0);
        inputMethodManager.hideSoftInputFromWindow(demographicsMiddleName.getWindowToken(), 0);
        inputMethodManager.hideSoftInputFromWindow(demographicsLastName.getWindowToken(), 0);
        inputMethodManager.hideSoftInputFromWindow(demographicsTitle.getWindowToken(), 0);
        inputMethodManager.hideSoftInputFromWindow(demographicsAddressStreet.getWindowToken(), 0);
        inputMethodManager.hideSoftInputFromWindow(demographicsAddressStreet2.getWindowToken(), 0);
        inputMethodManager.hideSoftInputFromWindow(demographicsAddressCity.getWindowToken(), 0);
        inputMethodManager.hideSoftInputFromWindow(demographicsAddressState.getWindowToken(), 0);
        inputMethodManager.hideSoftInputFromWindow(demographicsAddressCountry.getWindowToken(), 0);
        inputMethodManager.hideSoftInputFromWindow(demographicsAddressZip.getWindowToken(), 0);
        inputMethodManager.hideSoftInputFromWindow(demographicsPhoneNumber.getWindowToken(), 0);
        inputMethodManager.hideSoftInputFromWindow(demographicsEmail.getWindowToken(), 0);
        inputMethodManager.hideSoftInputFromWindow(demographicsLicense.getWindowToken(), 0);
        inputMethodManager.hideSoftInputFromWindow(demographicsAGD.getWindowToken(), 0);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Save the current course to the instance state bundle.
        savedInstanceState.putParcelable("com.syrefen.dentaltown.COURSE", course);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Finishes with RESULT_CANCELED and the course attached, instead of only closing, so the
     * caller always gets the course back.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("com.syrefen.dentaltown.COURSE", course);
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        salutation = (String)parent.getItemAtPosition(pos);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Selecting a position here can also lead the spinner to report back through onItemSelected.
     */
    private void setSalutationSpinner(int position) {
        demographicsSalutation.setSelection(position);
    }

    /**
     * Matching ignores case: "Mrs" becomes "mrs", which returns 2. "Dr", "" or any other text
     * returns 0. salutation must not be null here, because toLowerCase is called on it.
     */
    private int getSalutationPosition() {
        switch (salutation.toLowerCase()) {
            case "mr":
                return 1;
            case "mrs":
                return 2;
            case "ms":
                return 3;
            default:
                return 0;
        }
    }
}
