/*
 * Runs a compose screen that sends a post to the endpoint named by requestApi, using the
 * parameters returned by buildRequestParams. onCreate reads forum ids from the launching intent,
 * and fetchForumList then fills three cascading spinners. The top-level response fills the forum
 * list, the forum spinner's selection fetches sub-forums, and a sub-forum with children fetches
 * sub-sub-forums; each step narrows selectedForum, which validation and member tagging read.
 * Photos are picked, recompressed off the main thread, uploaded and appended to the body as an img
 * tag, and tagged members come back from MemberSearchActivity. The static forum ids and
 * postingNewTopic are shared by every instance, and the action strings and Boolean flags must hold
 * values before onCreate reads them.
 */
package com.syrefen.dentaltown;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

import com.syrefen.dentaltown.fragments.LoginFragment;
import com.syrefen.dentaltown.models.Forum;
import com.syrefen.dentaltown.models.Member;
import com.syrefen.dentaltown.models.User;
import com.syrefen.dentaltown.utils.ApiUtility;
import com.syrefen.dentaltown.utils.AppProperties;
import com.syrefen.dentaltown.utils.CountryPicker;
import com.syrefen.dentaltown.utils.CountryPickerListener;
import com.syrefen.dentaltown.utils.DT_TagHandler;
import com.syrefen.dentaltown.utils.ImageUtility;
import com.syrefen.dentaltown.utils.RestClient;
import com.syrefen.dentaltown.utils.RestClientResponseHandler;
import com.syrefen.dentaltown.utils.StateProvincePicker;
import com.syrefen.dentaltown.utils.StateProvincePickerListener;
import com.syrefen.dentaltown.utils.StringUtility;
import com.syrefen.dentaltown.utils.URLImageParser;
import com.google.android.flexbox.FlexboxLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.loopj.android.http.RequestParams;
import com.parse.ParseObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class PostActivity extends DT_Activity implements AdapterView.OnItemSelectedListener {

    /**
     * Request code that presentMemberSearch passes to startActivityForResult and that
     * onActivityResult matches to read the returned member list.
     */
    public static final int MEMBERS_SELECTED = 999;
    /**
     * Static, so every instance shares it. When false, onCreate hides all three forum pickers, and
     * presentMemberSearch and validateFields skip their forum checks.
     */
    public static Boolean postingNewTopic = true;
    /**
     * These ids are static and keep their last values across instances. onCreate always overwrites
     * forumId from the intent, which leaves it null if the extra is absent. The two lower ids
     * change only when a forum path is supplied.
     */
    public static String forumId = "";
    public static String subForumId = "";
    public static String subSubForumId = "";

    /**
     * Each spinner shows a name list, and each name list is kept index-parallel with a Forum list.
     * Index 0 of every pair holds a "-- Select --" placeholder whose forumId is "0".
     */
    public Spinner forumSpinner;
    public Spinner subForumSpinner;
    public Spinner subSubForumSpinner;

    /**
     * Each adapter wraps its name list object directly, so the lists are mutated in place and
     * shown after notifyDataSetChanged.
     */
    public ArrayAdapter<String> forumAdapter;
    public ArrayAdapter<String> subForumAdapter;
    public ArrayAdapter<String> subSubForumAdapter;

    public ArrayList<Forum> forums;
    public ArrayList<Forum> subForums;
    public ArrayList<Forum> subSubForums;

    public ArrayList<String> forumNames;
    public ArrayList<String> subForumNames;
    public ArrayList<String> subSubForumNames;

    public ArrayList<String> locationNames;
    public ArrayList<String> locationAbbreviations;

    /**
     * The deepest forum currently chosen. Sub and sub-sub fetches send its forumId,
     * presentMemberSearch may send it to the member search, and validateFields rejects it when it
     * is null or has id "0".
     */
    public Forum selectedForum;

    /**
     * The hints, toasts and discard dialog are built from these strings; for example, body's hint
     * is "Write your " plus actionString in lower case. actionString, actionProcessing and
     * actionProcessed are dereferenced, so they must be non-null before onCreate or the post
     * handlers run.
     */
    protected String actionString;
    protected String actionVerb;
    protected String actionProcessing;
    protected String actionProcessed;
    protected String requestApi;
    protected String locationId;
    /**
     * Unboxed in onCreate, so both must be non-null by then or a NullPointerException is thrown.
     */
    protected Boolean showToField;
    protected Boolean showPhotoButton;
    protected String postId;
    protected String topicId;
    /**
     * Set by the YES button of the discard dialog. It is never cleared, so once it is set every
     * later back press finishes without asking.
     */
    protected Boolean userConfirmedBackButton = false;
    protected String title;
    protected EditText postLocation;
    protected EditText to;
    protected EditText subject;
    protected EditText body;
    protected LinearLayout memberTagArea;
    protected String forumPath;
    protected RelativeLayout memberTagContainer;
    protected ImageButton addButton;
    public RelativeLayout locationContainer;
    /**
     * Created in onCreate on the main thread. The image-processing thread posts its results
     * through it so that the dialog and toast calls run on the UI thread.
     */
    Handler handler;
    /**
     * Records only what dismissKeyboard and showKeyboard last did, not the real state of the input
     * method.
     */
    private Boolean mKeyboardStatus = false;
    /**
     * Stays null until the member search returns or setSelectedMembers runs. It is sent back to
     * the search as an extra so the current tags can be shown there.
     */
    public ArrayList<Member> selectedMembers;
    public LinearLayout subSubLinearLayout;
    public LinearLayout subForumLinearLayout;
    public LinearLayout forumLinearLayout;
    private Button clearButton;

    /**
     * When true, fetchForumList reads the "ParentForum" array from every forum response instead of
     * "Forum" or "ChildForum".
     */
    public Boolean handlingMagazine = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post);

        // The lists are allocated before fetchForumList("main") runs, because that call clears
        // them and adds the placeholder synchronously. The adapters created further down then wrap
        // these same list objects.
        forums = new ArrayList<Forum>();
        subForums = new ArrayList<Forum>();
        subSubForums = new ArrayList<Forum>();

        forumNames = new ArrayList<String>();
        subForumNames = new ArrayList<String>();
        subSubForumNames = new ArrayList<String>();
        locationNames = new ArrayList<String>();
        locationAbbreviations = new ArrayList<String>();

        // Extra keys are full strings, so a caller must use them exactly. A missing extra yields
        // null, and null forumPath leaves the static sub ids untouched.
        Intent intent = getIntent();
        forumId = intent.getStringExtra("com.syrefen.dentaltown.FORUM_ID");
        forumPath = intent.getStringExtra("com.syrefen.dentaltown.FORUM_PATH");
        topicId = intent.getStringExtra("com.syrefen.dentaltown.TOPIC_ID");
        postId = intent.getStringExtra("com.syrefen.dentaltown.POST_ID");

        // The forum path is "forum[,subForum[,subSubForum]]"
        if (forumPath != null) {
            // Example: "12,34,56" gives forumId "12", subForumId "34" and subSubForumId "56",
            // while "12,34" gives subSubForumId "". A path with four parts sets only the first
            // two. The components array is empty only for a path made of commas alone, because
            // split drops trailing empty strings.
            String[] components = forumPath.split(",");
            if (components.length > 0) {

                subSubForumId = components.length == 3 ? String.valueOf(components[2]) : "";
                subForumId = components.length > 1 ? String.valueOf(components[1]) : "";
                forumId = String.valueOf(components[0]);
            } else {
                forumId = forumPath;
            }
        }

        // The request is asynchronous, so its response handler runs after onCreate has assigned
        // the spinners and adapters that the handler uses. Only the list reset and placeholder
        // insertion run right away.
        fetchForumList("main");

        subject = (EditText) findViewById(R.id.post_subject);
        subject.setHint(actionString + " Title " + "(Required):");
        body = (EditText) findViewById(R.id.post_body);
        to = (EditText) findViewById(R.id.post_to);
        postLocation = (EditText) findViewById(R.id.postLocation);
        clearButton = (Button) findViewById(R.id.clear_button);
        // Stays hidden until the country picker's listener stores a valid "abbrev-id" code.
        clearButton.setVisibility(View.GONE);

        subSubLinearLayout = (LinearLayout) findViewById(R.id.subSubCategoryContainer);
        subForumLinearLayout = (LinearLayout) findViewById(R.id.subCategoryContainer);
        forumLinearLayout = (LinearLayout) findViewById(R.id.forumContainer);
        locationContainer = (RelativeLayout) findViewById(R.id.locationContainer);
        memberTagArea = (LinearLayout) findViewById(R.id.memberTagArea);
        memberTagContainer = (RelativeLayout) findViewById(R.id.memberTagContainer);
        addButton = (ImageButton) findViewById(R.id.add_button);

        // A hidden TO section still leaves the field in place; validateFields checks it only when
        // showToField is true.
        if (!showToField) {
            LinearLayout toSection = (LinearLayout) findViewById(R.id.post_to_section);
            toSection.setVisibility(View.GONE);
        }

        ImageButton photoButton = (ImageButton) findViewById(R.id.post_photo);
        if (!showPhotoButton) {
            photoButton.setVisibility(View.GONE);
        } else {
            photoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    addPhoto();
                }
            });
        }

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presentMemberSearch();
            }
        });


        // Calls toLowerCase on actionString, so a null action string fails here.
        body.setHint("Write your " + actionString.toLowerCase() + "...");

        // The no-argument constructor binds to the looper of the calling thread, which is the main
        // thread inside onCreate.
        handler = new Handler();

        forumSpinner = (Spinner) findViewById(R.id.forumSpinner);
        forumAdapter = new ArrayAdapter<String>(PostActivity.this, android.R.layout.simple_spinner_item, forumNames);
        forumAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        forumSpinner.setAdapter(forumAdapter);

        // One listener serves all three spinners, and onItemSelected tells them apart by the
        // parent view's id.
        forumSpinner.setOnItemSelectedListener(this);

        subForumSpinner = (Spinner) findViewById(R.id.subForumSpinner);
        subForumAdapter = new ArrayAdapter<String>(PostActivity.this, android.R.layout.simple_spinner_item, subForumNames);
        subForumAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        subForumSpinner.setAdapter(subForumAdapter);

        subForumSpinner.setOnItemSelectedListener(this);

        subSubForumSpinner = (Spinner) findViewById(R.id.subSubForumSpinner);
        subSubForumAdapter = new ArrayAdapter<String>(PostActivity.this, android.R.layout.simple_spinner_item, subSubForumNames);
        subSubForumAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        subSubForumSpinner.setAdapter(subSubForumAdapter);

        subSubForumSpinner.setOnItemSelectedListener(this);

        // Without a forum choice, the forum rules in presentMemberSearch and validateFields are
        // also skipped, because both check postingNewTopic.
        if (!postingNewTopic) {
            forumLinearLayout.setVisibility(View.GONE);
            subForumLinearLayout.setVisibility(View.GONE);
            subSubLinearLayout.setVisibility(View.GONE);
        }

        if (actionString == "Message") {
            memberTagArea.setVisibility(View.GONE);
        }

        // Both the click listener and the focus listener open the country picker. The first tap on
        // an unfocused field only gives it focus and does not count as a click, so the focus
        // listener covers that tap.
        postLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCountryPicker();
            }
        });

        postLocation.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean gotFocus) {
                // only show the picker if the field is getting focus
                if (gotFocus) {
                    showCountryPicker();
                }
            }

        });
        // The input type is set to TYPE_NULL only while the field's own handler runs, so the touch
        // still moves focus and cursor but brings up no soft keyboard. The original type is then
        // restored. Returning true consumes the event.
        postLocation.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int inputType = postLocation.getInputType(); // backup the input type
                postLocation.setInputType(InputType.TYPE_NULL); // disable soft input
                postLocation.onTouchEvent(event); // call native handler
                postLocation.setInputType(inputType); // restore input type
                return true;
            }
        });
        body.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
            }
        });
    }

    /**
     * Any view's window token identifies the window to the input method; body's token is used
     * here.
     */
    public void dismissKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(body.getWindowToken(), 0);
        mKeyboardStatus = false;
    }

    /**
     * toggleSoftInput flips the keyboard state, so a call while the keyboard is already showing
     * can hide it, even though the flag is still set to true.
     */
    public void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        mKeyboardStatus = true;
    }

    private boolean isKeyboardActive() {
        return mKeyboardStatus;
    }

    /**
     * The listener expects codes shaped "abbrev-id". A country whose abbreviation is US, CA or UK
     * reopens the same picker with that country's states or provinces.
     */
    private void showCountryPicker() {
        final CountryPicker picker = CountryPicker.newInstance("Select Country");

        picker.loadingDTCountryCodes = true;
        picker.setListener(new CountryPickerListener() {
            @Override
            public void onSelectCountry(String name, String code) {
                // Example: "CA-5" splits into abbrev "CA" and locationId "5". A code without
                // exactly one hyphen, such as "CA" or "A-B-C", clears the text, the id and the
                // clear button instead.
                String[] compoundCode = code.split("-");
                if (compoundCode.length != 2) {
                    postLocation.setText("");
                    locationId = "";
                    picker.dismiss();
                    clearButton.setVisibility(View.GONE);
                    return;
                }

                String abbrev = compoundCode[0];
                locationId = compoundCode[1];
                clearButton.setVisibility(View.VISIBLE);

                postLocation.setText(name);
                postLocation.setTextColor(Color.parseColor("#000000"));
                picker.dismiss();

                // Re-open the picker with the states/provinces of the chosen country
                if (picker.loadingDTCountryCodes && countryRequiresStateAbbreviation(abbrev)) {
                    picker.loadingDTCountryCodes = false;

                    if (abbrev.equals("UK")) {
                        picker.loadingDTUKProvinces = true;
                    } else if (abbrev.equals("CA")) {
                        picker.loadingDTCAProvinces = true;
                    } else {
                        picker.loadingDTUSStates = true;
                    }

                    // The cached list is dropped and rebuilt after one of the state or province
                    // flags has been set. The same picker instance is then shown a second time
                    // under the same tag.
                    picker.allCountriesList = null;
                    picker.getAllCountries();

                    picker.show(getSupportFragmentManager(), "COUNTRY_PICKER");
                }
            }
        });
        picker.show(getSupportFragmentManager(), "COUNTRY_PICKER");
    }

    /**
     * Compares the text in the field, not a stored code, against the three country codes. An empty
     * field hides the clear button and refocuses the field. Any other text that is not one of the
     * codes returns with no picker shown.
     */
    private void showStateProvincePicker() {
        final String locationText = postLocation.getText().toString();
        if (!countryRequiresStateAbbreviation(locationText)) {
            if (locationText.isEmpty()) {
                postLocation.requestFocus();
                clearButton.setVisibility(View.GONE);
            }
            return;
        }

        final StateProvincePicker picker = StateProvincePicker.newInstance("Select State/Province", locationText);

        picker.setListener(new StateProvincePickerListener() {
            @Override
            public void onSelectStateProvince(String name, String code) {
                // Stores the picked code as the field text and leaves locationId unchanged.
                postLocation.setText(code);
                picker.dismiss();
                clearButton.setVisibility(View.VISIBLE);
            }
        });
        picker.show(getSupportFragmentManager(), "STATE_PROVINCE_PICKER");
    }

    /**
     * The match ignores case, so "Us" and "uk" match, but a full country name such as "Canada"
     * does not.
     */
    private boolean countryRequiresStateAbbreviation(String locationCode) {
        return (locationCode.equalsIgnoreCase("us") || locationCode.equalsIgnoreCase("ca") || locationCode.equalsIgnoreCase("uk"));
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
        Log.i("DentalTown", "No Forum Selected");
    }

    /**
     * setContentView triggers this callback, so title must already hold its value when onCreate
     * calls setContentView or the action bar keeps its default title.
     */
    @Override
    public void onContentChanged() {
        super.onContentChanged();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_post, menu);
        // Assumes the first item of menu_post is the send action that onOptionsItemSelected
        // handles as action_post.
        menu.getItem(0).setIcon(R.drawable.send_50);
        return true;
    }

    /**
     * Keeps a reference to the caller's list, not a copy, so the remove buttons built below change
     * that same list.
     */
    public void setSelectedMembers(ArrayList<Member> memberArray) {
        selectedMembers = memberArray;
        layoutMemberTags(memberArray);
    }

    /**
     * Rebuilds every tag from scratch each time it is called. Each tag's remove button captures
     * its position and deletes that entry from selectedMembers, then redraws, which renumbers the
     * tags. Example: for [a, b, c], removing b deletes index 1 and leaves [a, c], where c now has
     * index 1.
     */
    public void layoutMemberTags(ArrayList<Member> memberArray) {

        FlexboxLayout memberTagFlexBox = (FlexboxLayout) findViewById(R.id.memberTagFlexBox);
        List<View> memberTags = new ArrayList<>();
        memberTagFlexBox.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        for (int i = 0; i < memberArray.size(); i++) {
            Member member = memberArray.get(i);
            View view = inflater.inflate(R.layout.member_tag_view, null);

            LinearLayout tagContainer = (LinearLayout) view.findViewById(R.id.tagContainer);

            GradientDrawable shape = new GradientDrawable();
            shape.setColor(Color.parseColor("#f2f2f2")); // Changes this drawbale to use a single color instead of a gradient
            shape.setStroke(1, Color.parseColor("#e1e1e1"));
            shape.setCornerRadius(5);

            tagContainer.setBackground(shape);

            TextView textView = (TextView) view.findViewById(R.id.userNameText);
            textView.setText("@" + member.displayName);
            // Measuring with 0, 0 means UNSPECIFIED in both directions, which makes
            // getMeasuredWidth the text's natural width. That width sizes the tag below.
            textView.measure(0, 0);       //must call measure!

            ImageButton removeButton = (ImageButton) view.findViewById(R.id.remove_button);
            final int indexToRemove = i;
            removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedMembers.remove(indexToRemove);
                    layoutMemberTags(selectedMembers);
                }
            });

            // The width is the measured text width plus 160 pixels for the rest of the tag, so
            // text measuring 200 gives a tag 360 wide. The height wraps the content.
            view.setLayoutParams(new RelativeLayout.LayoutParams(textView.getMeasuredWidth() + 160, RelativeLayout.LayoutParams.WRAP_CONTENT)); //Width , height

            memberTags.add(view);
        }

        // All tags are added only after every view has been built and sized.
        for (int j = 0; j < memberTags.size(); j++) {
            memberTagFlexBox.addView(memberTags.get(j));
        }

    }


    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        switch (parent.getId()) {
            case R.id.forumSpinner:
                // A list holding only the placeholder is ignored. Otherwise the chosen entry
                // becomes selectedForum, and the sub fetch below sends that entry's id, so
                // choosing the placeholder fetches with forumID "0".
                if (forums.size() > 1) {
                    Forum forum = forums.get(position);
                    if (selectedForum == null) {
                        selectedForum = new Forum();
                        selectedForum.forumId = forum.forumId;
                    }
                    // selectedForum now points to the list entry itself; the sub and sub-sub
                    // cases point it at their own entries, so no entry's id is written over.
                    selectedForum = forum;

                    Log.d("forum id", forum.forumId);
                    Log.d("selected forum id", selectedForum.forumId);
                    fetchForumList("sub");
                    if (forum.forumId.equals("0")) {
                        ((TextView) parent.getChildAt(0)).setTextColor(Color.parseColor("#999999"));
                    }
                }
                break;
            case R.id.subForumSpinner:
                int subForumsSize = subForums.size();
                if (subForumsSize > 1) {
                    Forum subForum = subForums.get(position);
                    // With exactly the placeholder and one child, the child is used whatever
                    // position is reported. This matches fetchForumList, which preselects index 1
                    // in that case.
                    if (subForumsSize == 2) {
                        subForum = subForums.get(1);
                    }
                    Log.d("selected subforum?", subForum.forumId);

                    if (selectedForum == null) {
                        selectedForum = new Forum();
                        selectedForum.forumId = subForum.forumId;
                        selectedForum.hasChildren = "0";
                    }
                    selectedForum = subForum;

                    // hasChildren is compared with "1" here. A match loads the sub-sub level and
                    // shows its row, and any other value hides that row.
                    if (subForum != null && subForum.hasChildren.equals("1")) {
                        fetchForumList("subsub");
                        subSubLinearLayout.setVisibility(View.VISIBLE);
                    } else {
                        subSubLinearLayout.setVisibility(View.GONE);
                    }
                }
                break;
            case R.id.subSubForumSpinner:
                if (subSubForums.size() > 1) {
                    Forum subSubForum = subSubForums.get(position);

                    if (selectedForum == null) {
                        selectedForum = new Forum();
                        selectedForum.forumId = subSubForum.forumId;
                    }
                    selectedForum = subSubForum;
                }
                break;
            default:

                break;
        }
    }

    /**
     * Loads assets/<assetName>.json with a single read into a buffer sized by available(), decoded
     * as UTF-8. For example, "countries" opens "countries.json". Any exception is printed and
     * makes the method return null.
     */
    public String loadJSONFromAsset(String assetName) {
        String json = null;
        try {

            InputStream is = getAssets().open(assetName + ".json");

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            json = new String(buffer, "UTF-8");


        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        return json;

    }


    private void presentMemberSearch() {

        if (postingNewTopic) {
            // selectedForum is still null before the forum list has been fetched.
            if (selectedForum == null || selectedForum.forumId == null) {
                Toast.makeText(this, "You must select a forum prior to tagging members.", Toast.LENGTH_SHORT).show();
                return;
            }
            if (selectedForum.forumId.equals("0")) {
                Toast.makeText(this, "You must select a forum prior to tagging members.", Toast.LENGTH_SHORT).show();
                return;
            }
        }


        // With a forum path the last component is sent, so "12,34" sends "34". Otherwise the id of
        // selectedForum is used.
        String selectedForumId = "";
        if (forumPath != null) {

            String[] components = forumPath.split(",");
            selectedForumId = String.valueOf(components[components.length - 1]);
        } else {
            selectedForumId = selectedForum.forumId;
        }

        Intent intent = new Intent(this, MemberSearchActivity.class);
        // The member list travels as a Serializable extra, and the result returns under
        // MEMBERS_SELECTED to onActivityResult.
        intent.putExtra("memberTags", selectedMembers);
        intent.putExtra("com.syrefen.dentaltown.SEARCH_FORUM_ID", selectedForumId);
        startActivityForResult(intent, MEMBERS_SELECTED);

    }

    private void setForumSpinner(int position) {
        forumSpinner.setSelection(position);
    }

    private void setSubForumsSpinner(int position) {
        subForumSpinner.setSelection(position);
    }

    private void setSubSubForumsSpinner(int position) {
        subSubForumSpinner.setSelection(position);
    }

    /**
     * type must be one of the literals "main", "sub" or "subsub". They are compared with ==, which
     * matches here only because Java interns string literals and every caller passes a literal.
     * Each call clears the level it loads, starts one asynchronous GET, and fills and selects that
     * level in the response.
     */
    public void fetchForumList(final String type) {

        RequestParams params = new RequestParams();
        String request = "";

        // The top level is requested by site and user, and the forum lists are reset to just the
        // placeholder.
        if (type == "main") {
            params.put("siteID", AppProperties.property(this, "SiteId"));
            params.put("userID", User.getInstance().userId);
            forumNames.clear();
            forums.clear();
            Forum tempForum = new Forum();
            tempForum.name = "-- Select Forum --";
            tempForum.forumId = "0";
            tempForum.hasChildren = "0";
            forums.add(tempForum);
            forumNames.add(tempForum.name);


            request = "jGetForumsTopLevelBySiteID";

        } else {

            // Restores selectedForum when it is still null by matching the static forumId, with
            // the last match winning. When forumId is null it falls back to the placeholder at
            // index 0.
            if (selectedForum == null && forums.size() > 0) {
                if (PostActivity.forumId != null) {
                    for (int j = 0; j < forums.size(); j++) {
                        if (forums.get(j).forumId.equals(PostActivity.forumId)) {
                            selectedForum = forums.get(j);
                        }
                    }
                } else {
                    selectedForum = forums.get(0);
                }

            }

            // A sub fetch also resets the sub-sub lists, so children of a previously chosen
            // sub-forum disappear. The same placeholder object is put in both lists.
            if (type == "sub") {
                subForumNames.clear();
                subForums.clear();
                Forum tempForum = new Forum();
                tempForum.name = "-- Select Sub-Forum --";
                tempForum.forumId = "0";
                tempForum.hasChildren = "0";
                subForums.add(tempForum);
                subForumNames.add(tempForum.name);
                subSubForumNames.clear();
                subSubForums.clear();
                subSubForums.add(tempForum);
                subSubForumNames.add(tempForum.name);
            } else {
                // A sub-sub fetch keeps only the placeholder, so an earlier sub-forum's children go.
                subSubForums.subList(1, subSubForums.size()).clear();
                subSubForumNames.subList(1, subSubForumNames.size()).clear();
            }

            // Sub and sub-sub levels both use jGetForumByID with the id of selectedForum, asking
            // for page 1 with 200 topics per page.
            params.put("forumID", selectedForum.forumId);
            params.put("userID", User.getInstance().userId);
            params.put("topicsPerPage", "200");
            params.put("pageNbr", "1");
            request = "jGetForumByID";

        }

        RestClient client = new RestClient(this);

        // Captures the static id now, because another instance or a later onCreate may change the
        // static field before this response arrives.
        final String finalForumId = PostActivity.forumId;
        client.get(request, params, new RestClientResponseHandler() {
            @Override
            public void onSuccess(JsonObject response) {

                // Chooses the response key: "Forum" for the top level, "ChildForum" for the lower
                // levels, and "ParentForum" at every level when handlingMagazine is set.
                String category = "";
                if (handlingMagazine) {
                    category = "ParentForum";
                } else {
                    category = type == "main" ? "Forum" : "ChildForum";
                }
                JsonArray forumArray = response.getAsJsonArray(category);
                if (forumArray != null && forumArray.size() > 0) {
                    // Index 0 of each list holds the "-- Select --" placeholder
                    for (int i = 0; i < forumArray.size(); i++) {
                        JsonArray forumArrayItem = forumArray.get(i).getAsJsonArray();
                        Forum forum = new Forum();
                        forum.forumId = forumArrayItem.get(0).isJsonNull() ? "" : forumArrayItem.get(0).getAsString();
                        forum.name = forumArrayItem.get(1).isJsonNull() ? "" : forumArrayItem.get(1).getAsString();
                        if (type == "sub") {
                            forum.hasChildren = forumArrayItem.get(11).isJsonNull() ? "0" : forumArrayItem.get(11).getAsString();
                            subForums.add(i + 1, forum);
                            subForumNames.add(i + 1, forum.name);

                            if (Boolean.parseBoolean(forum.hasChildren)) {
                                subSubLinearLayout.setVisibility(View.VISIBLE);
                                fetchForumList("subsub");
                            } else {
                                subSubLinearLayout.setVisibility(View.GONE);
                            }

                        } else if (type == "subsub") {
                            subSubForums.add(i + 1, forum);
                            subSubForumNames.add(i + 1, forum.name);
                        } else {
                            forums.add(i + 1, forum);
                            forumNames.add(i + 1, forum.name);
                        }
                    }


                    if (type == "main" && forumNames.size() > 0) {

                        // getPosition finds the placeholder by its name, so the spinner starts on
                        // index 0. The adapter is reattached before the selection is set.
                        int position = forumAdapter.getPosition(forumNames.get(0));
                        Log.d("name", forumNames.get(0) + " position " + position);

                        forumAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        forumAdapter.notifyDataSetChanged();
                        forumSpinner.setAdapter(forumAdapter);
                        setForumSpinner(position);

                        if (selectedForum == null) {
                            selectedForum = new Forum();
                        }
                        // The id search runs only while selectedForum has no id. It skips the
                        // placeholder, and each match moves both selectedForum and the spinner to
                        // that forum. An empty captured id selects the placeholder, and a null id
                        // leaves the selection alone.
                        if (selectedForum.forumId == null) {
                            if (finalForumId != null) {
                                if (!finalForumId.isEmpty()) {
                                    for (int k = 1; k < forums.size(); k++) {
                                        Forum tempForum = forums.get(k);
                                        Log.d(" FORUM ID ", tempForum.forumId);
                                        if (tempForum.forumId.equals(finalForumId)) {
                                            selectedForum = forums.get(k);

                                            position = forumAdapter.getPosition(forumNames.get(k));
                                            Log.d("name", forumNames.get(k) + " position " + position);

                                            forumAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                            forumAdapter.notifyDataSetChanged();
                                            forumSpinner.setAdapter(forumAdapter);

                                            setForumSpinner(position);
                                        } else {
                                            Log.d("NOt equal", tempForum.forumId + " != " + finalForumId);
                                        }
                                    }
                                } else {
                                    Forum firstForum = null;
                                    if (forums.size() > 0) {
                                        firstForum = forums.get(0);
                                        selectedForum.forumId = firstForum.forumId;
                                        selectedForum = firstForum;
                                    }
                                }
                            }
                        }

                    } else if (type == "sub" && subForumNames.size() > 0) {

                        // Example: a placeholder and one child give childrenCount 2, so the
                        // spinner preselects index 1. With more children it stays on the
                        // placeholder.
                        int position = subForumAdapter.getPosition(subForumNames.get(0));
                        int selectedItem = position;
                        int childrenCount = subForumNames.size();
                        // A single sub-forum is preselected
                        if (childrenCount == 2) {
                            selectedItem = subForumAdapter.getPosition(subForumNames.get(1));
                        }

                        subForumAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        subForumAdapter.notifyDataSetChanged();
                        subForumSpinner.setAdapter(subForumAdapter);
                        setSubForumsSpinner(selectedItem);

                        if (selectedForum == null) {
                            selectedForum = new Forum();
                        }

                        Forum firstForum = null;
                        // A sub id from the forum path selects the matching entry, which may be
                        // the placeholder, since the loop starts at 0. Without a sub id,
                        // selectedForum becomes the placeholder, and the sub spinner's selection
                        // callback then moves it to whichever entry is shown.
                        if (!subForumId.isEmpty() && subForumId != null) {
                            for (int k = 0; k < subForums.size(); k++) {
                                Forum tempForum = subForums.get(k);
                                Log.d(" SUBFORUM ID ", tempForum.forumId);
                                if (tempForum.forumId.equals(subForumId)) {
                                    selectedForum = subForums.get(k);

                                    position = subForumAdapter.getPosition(subForumNames.get(k));
                                    Log.d("name", subForumNames.get(k) + " position " + position);
                                    subForumAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                    subForumAdapter.notifyDataSetChanged();
                                    subForumSpinner.setAdapter(subForumAdapter);
                                    setSubForumsSpinner(position);
                                }
                            }
                        } else {
                            if (subForums.size() > 0) {
                                firstForum = subForums.get(0);
                                selectedForum = firstForum;
                            }
                        }
                        subForumLinearLayout.setVisibility(View.VISIBLE);
                    } else if (type == "subsub" && subSubForumNames.size() > 0) {

                        // The sub-sub level follows the sub-forum pattern but has no single-child
                        // preselect. It starts on the placeholder unless subSubForumId names one
                        // of its entries.
                        int position = subSubForumAdapter.getPosition(subSubForumNames.get(0));

                        subSubForumAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        subSubForumAdapter.notifyDataSetChanged();
                        subSubForumSpinner.setAdapter(subSubForumAdapter);
                        setSubSubForumsSpinner(position);

                        if (selectedForum == null) {
                            selectedForum = new Forum();
                        }

                        Forum firstForum = null;
                        if (!subSubForumId.isEmpty() && subSubForumId != null) {
                            for (int k = 0; k < subSubForums.size(); k++) {
                                Forum tempForum = subSubForums.get(k);
                                if (tempForum.forumId.equals(subSubForumId)) {
                                    selectedForum = subSubForums.get(k);

                                    position = subSubForumAdapter.getPosition(subSubForumNames.get(k));
                                    Log.d("name", subSubForumNames.get(k) + " position " + position);
                                    subSubForumAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                    subSubForumAdapter.notifyDataSetChanged();
                                    subSubForumSpinner.setAdapter(subSubForumAdapter);

                                    setSubSubForumsSpinner(position);
                                }
                            }
                        } else {
                            if (subSubForums.size() > 0) {
                                firstForum = subSubForums.get(0);
                                selectedForum = firstForum;
                            }
                        }


                    }

                } else {
                    // An empty or missing array at any level hides the sub-forum row and leaves
                    // the placeholder-only lists in place.
                    Log.d("Dentaltown", "Forum Array is null");
                    subForumLinearLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure() {
                Log.d("Dentaltown", "Get Forum List Failed");
            }

            @Override
            public void onFinish() {
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation either rebuilds the parent task or goes through onBackPressed,
                // which asks for confirmation before discarding.
                Intent upIntent = NavUtils.getParentActivityIntent(this);

                if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                    // This activity is NOT part of this app's task, so create a new task
                    // when navigating up, with a synthesized back stack.
                    TaskStackBuilder
                            // Add all of this activity's parents to the back stack
                            .create(this)
                                    // Navigate up to the closest parent
                            .addNextIntentWithParentStack(upIntent)
                            .startActivities();
                } else {
                    onBackPressed();
                }
                return true;
            case R.id.action_post:
                beginPost();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Focus is cleared and the keyboard hidden before validation. Nothing is sent unless
     * validateFields passes.
     */
    private void beginPost() {
        body.clearFocus();
        subject.clearFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(subject.getWindowToken(), 0);
        if (validateFields()) {
            post();
        }
    }

    private void post() {
        // The parameters come entirely from buildRequestParams. The status dialog opens before the
        // request and is dismissed in both handlers.
        RequestParams postParams = buildRequestParams();

        RestClient client = new RestClient(this);

        setStatusDialog("Please wait...", actionProcessing);
        Log.d("Dentaltown", "Post: " + postParams.toString());

        client.post(requestApi, postParams, new RestClientResponseHandler() {
            @Override
            public void onSuccess(JsonObject response) {
                handlePostSuccessResponse(response);
            }

            @Override
            public void onFailure() {
                // A transport failure has no response body, so null is logged as the response.
                handlePostFailure(null);
            }
        });
    }

    /**
     * Shows a toast such as "Your <action> was successfully <processed>." built from the action
     * strings, then finishes with RESULT_OK through closeActivity.
     */
    public void handlePostSuccessResponse(JsonObject response) {
        Toast.makeText(this, "Your " + actionString.toLowerCase() + " was successfully " + actionProcessed.toLowerCase() + ".", Toast.LENGTH_SHORT).show();
        dismissStatusDialog(false);
        closeActivity();
    }

    public void handlePostFailure(JsonObject response) {
        logPostError(response);
        Toast.makeText(this, "There was an error " + actionProcessing.toLowerCase() + " your " + actionString.toLowerCase() + ". " +
                "Please try again later or contact support@publisher.example if the problem persists.", Toast.LENGTH_SHORT).show();
        dismissStatusDialog(true);
    }

    /**
     * Records the screen configuration, ids, field contents and user as a Parse object. Null
     * values are replaced by descriptive strings, and the body is converted to HTML.
     * saveEventually queues the save until the device can reach the server.
     */
    public void logPostError(JsonObject response) {
        ParseObject po = new ParseObject("PostError");
        po.put("showToField", showToField);
        po.put("showPhotoButton", showPhotoButton);
        po.put("actionString", actionString);
        po.put("actionVerb", actionVerb);
        po.put("actionProcessing", actionProcessing);
        po.put("actionProcessed", actionProcessed);
        po.put("requestApi", requestApi);
        po.put("title", title);
        po.put("forumId", forumId == null ? "null forumId" : forumId);
        po.put("topicId", topicId == null ? "null topicId" : topicId);
        po.put("postId", postId == null ? "null postId" : postId);
        po.put("to", to == null ? "null to" : to.getText().toString());
        po.put("subject", subject == null ? "null subject" : subject.getText().toString());
        po.put("body", body == null ? "null body" : Html.toHtml(body.getText()));
        po.put("userId", User.getInstance().userId);
        po.put("userName", User.getInstance().username);
        po.put("response", response == null ? "null response" : response.toString());

        po.saveEventually();
    }

    /**
     * Builds the same fields as logPostError, under the class name "PostSuccess".
     */
    public void logPostSuccess(JsonObject response) {
        ParseObject po = new ParseObject("PostSuccess");
        po.put("showToField", showToField);
        po.put("showPhotoButton", showPhotoButton);
        po.put("actionString", actionString);
        po.put("actionVerb", actionVerb);
        po.put("actionProcessing", actionProcessing);
        po.put("actionProcessed", actionProcessed);
        po.put("requestApi", requestApi);
        po.put("title", title);
        po.put("forumId", forumId == null ? "null forumId" : forumId);
        po.put("topicId", topicId == null ? "null topicId" : topicId);
        po.put("postId", postId == null ? "null postId" : postId);
        po.put("to", to == null ? "null to" : to.getText().toString());
        po.put("subject", subject == null ? "null subject" : subject.getText().toString());
        po.put("body", body == null ? "null body" : Html.toHtml(body.getText()));
        po.put("userId", User.getInstance().userId);
        po.put("userName", User.getInstance().username);
        po.put("response", response == null ? "null response" : response.toString());

        po.saveEventually();
    }

    /**
     * Returns empty parameters, and post sends whatever this method returns.
     */
    public RequestParams buildRequestParams() {
        return new RequestParams();
    }

    public void addPhoto() {
        // API 23 to 32 use the storage permission. From TIRAMISU the media-images permission is
        // required. Below 23 no permission is checked.
        if (Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // PERMISSION_READ_EXTERNAL_STORAGE is matched in onRequestPermissionsResult, which opens the
                // gallery on grant.
                requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, getString(R.string.permission_read_storage_rationale), MainActivity.PERMISSION_READ_EXTERNAL_STORAGE);
                return;
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if( ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED ) {
                requestPermission(Manifest.permission.READ_MEDIA_IMAGES, getString(R.string.permission_read_storage_rationale), MainActivity.PERMISSION_READ_EXTERNAL_STORAGE);
                return;
            }
        }

        // Reached when the needed permission is already granted or the API level is below 23.
        openGallery();
    }

    public void openGallery() {
        Intent i = new Intent();
        i.setType("image/*");
        i.setAction(Intent.ACTION_PICK);
        // PICK_IMAGE identifies the gallery result in onActivityResult.
        this.startActivityForResult(Intent.createChooser(i, "Select Photo"), MainActivity.PICK_IMAGE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == MEMBERS_SELECTED) {
            // A null list clears selectedMembers and leaves the current tags on screen, and the
            // result is passed to super.
            ArrayList<Member> memberTags = (ArrayList<Member>) data.getSerializableExtra("memberTags");
            selectedMembers = memberTags;
            if (memberTags != null) {
                layoutMemberTags(memberTags);
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }

        // A MEMBERS_SELECTED result is not PICK_IMAGE, so it is passed to super a second time here.
        if (requestCode != MainActivity.PICK_IMAGE) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            // Cancelled picks are ignored, and only a returned URI is processed.
            if (resultCode == RESULT_OK) {
                final Uri uri = data.getData();
                final Context context = this;

                setStatusDialog("Please wait...", "Processing Image");

                // Decoding, scaling, rotating and encoding run on a new thread. Every outcome is
                // sent back through handler, because dialogs and toasts must be used on the UI
                // thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Bitmap bitmap;
                            try (InputStream inputStream = getContentResolver().openInputStream(uri)) {
                                bitmap = BitmapFactory.decodeStream(inputStream);
                            }
                            bitmap = ImageUtility.scaleDown(bitmap, 800, true);
                            int rotation = ImageUtility.getOrientationForPostImage(context, uri);
                            // Only a positive rotation is applied. createBitmap with the matrix
                            // returns a rotated copy, with filtering on.
                            if (rotation > 0) {
                                Matrix matrix = new Matrix();
                                matrix.postRotate(rotation);
                                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                            }

                            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                            // The bitmap is recompressed as JPEG at quality 50. NO_WRAP keeps the
                            // Base64 text free of line breaks, so it is sent as one form value.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, byteArrayOutputStream);
                            byte[] byteArray = byteArrayOutputStream.toByteArray();
                            final String encodedImage = Base64.encodeToString(byteArray, Base64.NO_WRAP);

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    uploadImage(encodedImage);
                                }
                            });
                        } catch (final Exception e) {
                            Log.d("Dentaltown", e.toString());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    dismissStatusDialog(false);
                                    Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                }).start();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the gallery request code is handled here. Others go to super.
        if (requestCode != MainActivity.PERMISSION_READ_EXTERNAL_STORAGE) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // grantResults can be empty when the request is interrupted, which is why its length is
        // checked first. A grant reopens the gallery as addPhoto would have done.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openGallery();
        } else {
            Toast.makeText(this, "Unable to access photo gallery. Permission required.", Toast.LENGTH_LONG).show();
        }
    }

    public void uploadImage(String image) {
        // The member id comes from the "UserPreferences" store and defaults to "". It is sent with
        // the upload and also forms part of the image path.
        SharedPreferences prefs = getSharedPreferences("UserPreferences", 0);
        final String memberId = prefs.getString("memberId", "");
        final String extension = "jpeg";
        final String url = ApiUtility.getImageUploadUrl(this, "UploadPostImageAsJpeg");
        final String imageStorageUrl = ApiUtility.getImageStoreUploadUrl(this);
        final String encodedImage = image;
        final Activity activity = this;

        // The dialog opened in onActivityResult is reused, and only its message changes.
        statusDialog.setMessage("Uploading Image");
        Ion.with(this)
                .load(url)
                .setBodyParameter("UserID", memberId)
                .setBodyParameter("OrigImgExt", extension)
                .setBodyParameter("EncodedImage", encodedImage).asString()
                .setCallback(new FutureCallback<String>() {
                                 @Override
                                 public void onCompleted(Exception e, String result) {
                                     if (e != null) {
                                         Toast.makeText(activity, e.toString(), Toast.LENGTH_LONG).show();
                                     } else {
                                         // The response text is cleaned before parsing as JSON; an
                                         // imageName missing from the object is caught below and
                                         // reported as a failed upload.
                                         result = StringUtility.cleanUploadApiString(result);
                                         try {
                                             JsonObject json = new JsonParser().parse(result).getAsJsonObject();
                                             String url = json.getAsJsonPrimitive("imageName").getAsString();
                                             if (!url.isEmpty()) {
                                                 // Example: with storage URL S, member "42" and image
                                                 // name "a.jpg", the tag's src is "S42/a.jpg". The
                                                 // tag is wrapped in line breaks before it is
                                                 // appended.
                                                 result = "<img class=\"user\" src=\"" + imageStorageUrl + memberId + "/" + url + "\" alt=\"Image\" />";
                                                 result = "<br/>" + result + "<br/>";
                                                 appendTextToBody(result);
                                             } else {
                                                 Toast.makeText(activity, getString(R.string.toast_image_upload_failed), Toast.LENGTH_LONG).show();
                                             }
                                         } catch (RuntimeException ex) {
                                             Toast.makeText(activity, getString(R.string.toast_image_upload_failed), Toast.LENGTH_LONG).show();
                                         }
                                     }
                                     // Runs after every outcome: network error, empty name or
                                     // parse failure.
                                     dismissStatusDialog(true);
                                 }
                             }
                );
    }

    /**
     * Converts the current body to HTML, appends the new markup and parses it all back.
     * URLImageParser supplies the drawables for img tags, and DT_TagHandler handles tags that Html
     * does not.
     */
    public void appendTextToBody(String html) {
        html = Html.toHtml(body.getText()) + html;
        URLImageParser p = new URLImageParser(body, this);
        Spanned htmlSpan = Html.fromHtml(html, p, new DT_TagHandler(this));
        body.setText(htmlSpan);
    }

    protected void closeActivity() {
        // An empty result intent with RESULT_OK tells the caller the post went through.
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Only one message is shown. The TO, title and body checks stop at the first failure, but the
     * forum check runs afterwards and overwrites it. Example: an empty title with the placeholder
     * forum reports the forum message. The body counts as empty when it holds only whitespace, but
     * the title is not trimmed.
     */
    private Boolean validateFields() {
        String message = "";

        if (showToField && to.getText().toString().isEmpty()) {
            message = "The TO field must not be empty.";
        } else if (subject.getText().toString().isEmpty()) {
            message = "The " + actionString.toUpperCase() + " title field must not be empty.";
        } else if (body.getText().toString().replaceAll("\\s+", "").isEmpty()) {
            message = "The " + actionString.toUpperCase() + " field must not be empty.";
        }

        Forum forum = selectedForum;
        if (postingNewTopic) {

            if (forum == null) {
                message = "Forum and Sub-Forum are required.";
            } else if (forum.forumId.equals("0")) {
                message = "Please be sure to choose a forum and sub-forum";
            }
        }


        if (!message.isEmpty()) {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    @Override
    public void onBackPressed() {

        // The first press opens the dialog. YES sets the flag and calls this method again, which
        // then finishes with RESULT_CANCELED.
        if (userConfirmedBackButton) {
            Intent intent = new Intent();
            setResult(RESULT_CANCELED, intent);
            finish();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Confirm");
            builder.setMessage("Are you sure you want to discard this " + actionString.toLowerCase() + "?");

            builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    userConfirmedBackButton = true;
                    dialog.dismiss();
                    onBackPressed();
                }
            });

            builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    @Override
    public void onDialogPositiveClick(AppCompatDialogFragment dialog) {
        // Only the positive button of a LoginFragment sends the post again, with the fields as
        // they are and without running validateFields.
        if (dialog.getClass() == LoginFragment.class) {
            post();
        }
    }

    @Override
    public void onDialogNegativeClick(AppCompatDialogFragment dialog) {

    }
}
