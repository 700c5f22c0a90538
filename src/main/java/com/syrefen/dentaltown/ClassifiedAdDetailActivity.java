/*
 * Shows one classified ad. The ad passed in by Intent, or restored from saved state, supplies only
 * the ID. Each onResume calls getAdById, which asks the REST service for that ad, copies fields
 * from a positional JSON row into the shared ad object, and then calls updateAdInfo to fill the
 * views. updateAdInfo builds the image URLs, hides empty rows, wires the category, contact and
 * attachment clicks, and refreshes the share Intent and the menu. The menu depends on both the
 * loaded ad and the login state, so updateMenu runs again after loading and after a login dialog's
 * positive click.
 */
package com.syrefen.dentaltown;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.widget.ShareActionProvider;
import androidx.core.view.MenuItemCompat;

import com.syrefen.dentaltown.fragments.LoginFragment;
import com.syrefen.dentaltown.models.AdCategory;
import com.syrefen.dentaltown.models.AdSubCategory;
import com.syrefen.dentaltown.models.ClassifiedAd;
import com.syrefen.dentaltown.models.User;
import com.syrefen.dentaltown.utils.AppProperties;
import com.syrefen.dentaltown.utils.HtmlUtility;
import com.syrefen.dentaltown.utils.RestClient;
import com.syrefen.dentaltown.utils.RestClientResponseHandler;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.text.Normalizer;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Implements the share listener so the provider taken from the options menu reports a chosen
 * target back to this activity.
 */
public class ClassifiedAdDetailActivity extends DT_Activity implements ShareActionProvider.OnShareTargetSelectedListener {

	/**
	 * One key serves both as the Intent extra sent to the contact and edit screens and as the
	 * saved-instance Bundle entry.
	 */
	public static final String AD       = "com.syrefen.dentaltown.AD";
	/**
	 * Every method shares this object; it must be non-null by onResume, because getAdById reads
	 * its adId and onResume puts that ID in the screen name.
	 */
	private            ClassifiedAd ad = null;
	private LinearLayout adInfoLayout;
	private LinearLayout nameFields;
	private LinearLayout priceFields;
	private LinearLayout locationFields;
	private TextView locationField;
	private TextView     adTitle;
	private ImageView    adImage;
	private TextView     adOwnerName;
	private TextView     adPostedOn;
	private TextView adViews;
	private TextView categoryField;
	private TextView priceHeader;
	private TextView priceField;
	private TextView adDescription;
	private TextView payPalView;
	private TextView disclaimerView;
	private Button contactButton;
	private Button editButton;
	TabLayout tabLayout;
	private TextView attachmentAction;

	private ShareActionProvider mShareActionProvider;

	//menu items
    private Menu     menu;
    private MenuItem editItem;
    private MenuItem createItem;
	/**
	 * Host prefix, "www" or "staging", chosen in onCreate and used only when updateAdInfo builds
	 * image URLs.
	 */
	private String stagingString;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_classifiedad_details);
		// retrieve the data sent
		if(savedInstanceState != null) {
			// A saved Bundle takes priority over the Intent, so a recreated activity keeps the ad
			// that onSaveInstanceState stored.
			this.ad = savedInstanceState.getParcelable(ClassifiedAdDetailActivity.AD);
		} else {
			Intent intent = getIntent();
			// The ad from the Intent supplies only the ID to load; the rest of its fields are
			// overwritten when the response arrives.
			// onResume loads the ad, so onCreate does not (a second load counted a second view).
			if (this.ad == null) {
				this.ad = intent.getParcelableExtra(ClassifiedAdDetailActivity.AD);
			}
		}

		// link up the elements
		adInfoLayout = (LinearLayout)findViewById(R.id.adInfoLayout);
		nameFields = (LinearLayout)findViewById(R.id.nameFields);
		priceFields = (LinearLayout)findViewById(R.id.priceFields);
		locationFields = (LinearLayout)findViewById(R.id.locationFields);
		locationField = (TextView)findViewById(R.id.locationField);
        adTitle = (TextView)findViewById(R.id.adTitle);
        adImage = (ImageView)findViewById(R.id.adImage);
        adOwnerName = (TextView)findViewById(R.id.adOwnerName);
        adPostedOn = (TextView)findViewById(R.id.adPostedOn);
        adViews = (TextView)findViewById(R.id.adViews);
        categoryField = (TextView)findViewById(R.id.adCategory);
		priceHeader = (TextView)findViewById(R.id.priceHeaderLabel);
        priceField = (TextView)findViewById(R.id.priceField);
        adDescription = (TextView)findViewById(R.id.adDescription);
		payPalView = (TextView)findViewById(R.id.paymentInfoTextView);
		disclaimerView = (TextView)findViewById(R.id.disclaimerText);
		SharedPreferences prefs = getSharedPreferences("UserPreferences",
				Context.MODE_PRIVATE);
		// The flag defaults to true when unset, so image URLs use the "www" prefix unless the
		// preference is explicitly false.
		Boolean useProduction = prefs.getBoolean("UseProductionApis", true);

		if (useProduction) {
			stagingString = "www";
		} else {
			stagingString = "staging";
		}

		this.contactButton    = (Button)findViewById(R.id.contactButton);
		this.attachmentAction = (TextView)findViewById(R.id.attachmentAction);


	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		// Inflate menu resource file.
		getMenuInflater().inflate(R.menu.menu_classifiedad_detail, menu);
		// Kept so updateMenu, which is called later from the loading and login paths, can change
		// items; until this runs, updateMenu does nothing.
		this.menu = menu;
		// Locate MenuItem with ShareActionProvider
		MenuItem item = menu.findItem(R.id.menu_item_share);
		// The provider must be in place before createShareIntent runs, because that method hands
		// the Intent to the provider only when it is non-null.
		mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(item);

		// Listen for the selected share target
		mShareActionProvider.setOnShareTargetSelectedListener(this);
		// The ad's title may still be empty here, so the slug can be blank until the ad has
		// loaded.
		createShareIntent();

		updateMenu();
		return true;

	}

	@Override
	public void onContentChanged() {
		super.onContentChanged();

		// The toolbar and action bar may not exist yet when content changes, so the Up arrow is
		// enabled only when both are present.
		if (toolbar != null && getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Handle presses on the action bar items
		int id = item.getItemId();
		// Contact needs a logged-in user; otherwise the login dialog is shown, and its positive
		// click returns to onDialogPositiveClick, which refreshes the menu.
		if (id == R.id.action_contact_seller) {
			//See if they're logged in
			if (User.getInstance().isLoggedIn()) {

				// Start the contact seller Activity
				if (this.ad != null) {
					Intent intent = new Intent(this, ContactSellerActivity.class);
					intent.putExtra(AD, this.ad);
					startActivity(intent);
				}

			} else {
				//Bring up login dialog if they're not logged in
				LoginFragment newFragment = new LoginFragment();
				newFragment.show(getSupportFragmentManager(), "login");

			}
			return true;
		} else if (id == R.id.action_edit) {
			// The edit screen receives the whole loaded ad, while create opens the same screen
			// with no ad extra.
			Intent intent = new Intent(this, AdManagementActivity.class);
			intent.putExtra(AD, this.ad);
			startActivity(intent);
			return true;
		} else if (id == R.id.action_create) {
			Intent intent = new Intent(this, AdManagementActivity.class);
			startActivity(intent);
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}

	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saving the whole parcelable ad gives a recreated activity every field, though onResume
		// still fetches the ad again.
		outState.putParcelable(AD, this.ad);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Sends one GET whose single "args" parameter holds JSON shaped like
	 * {"args":{"memberID":..,"adID":..,"incrementView":"True"}}. The flag asks the server to count
	 * a view, and this runs on every resume.
	 */
	public void getAdById() {

		final ClassifiedAdDetailActivity activity = this;
		// The progress dialog stays up until onFinish dismisses it.
		setStatusDialog(null, "Loading Ad Data...");

		RequestParams params       = new RequestParams();
		JsonObject    args         = new JsonObject();
		args.addProperty("memberID", User.getInstance().userId);
		args.addProperty("adID", this.ad.adId);
		args.addProperty("incrementView", "True");

		JsonObject    parameterList = new JsonObject();
		parameterList.add("args", args);

		RestClient restClient = new RestClient(this);

		params.put("args", parameterList.toString());
		Log.d(" params ", params.toString());


		restClient.get("jGetClassifiedAdByID", params, new RestClientResponseHandler() {


			@Override
			public void onSuccess(JsonObject response) {

				Log.d(" response? ", response.toString());

				// Rows arrive under "ClassifiedAD", each a JSON array read by fixed index. If
				// several rows come back, each later row overwrites the fields set by the one
				// before. A missing key yields null and takes the error branch.
				JsonArray adRows = response.getAsJsonArray("ClassifiedAD");


				if (adRows != null) {
					for (int i = 0; i < adRows.size(); i++) {

						JsonArray adData = adRows.get(i).getAsJsonArray();

						Log.d(" data? ", adData.toString());

						//unwrap our data and populate the ad
						ad.title = (adData.get(5).isJsonNull()) ? "" : adData.get(5).getAsString();

						//date
						String dateString               = (adData.get(10).isJsonNull()) ? "0" : adData.get(10).getAsString();
						// All but digits and dots is stripped before the value is parsed as epoch
						// milliseconds, e.g. "x123y" becomes "123". A null date becomes "0", which
						// formats as the epoch instant in the device's time zone.
						String cleanDateString = dateString.replaceAll("[^\\d.]", "");
						Long date = Long.parseLong(cleanDateString);
						Date d = new Date(date);
						SimpleDateFormat sdf = new SimpleDateFormat("MMMM d, yyyy");

						ad.postedOn = sdf.format(d);

						ad.postedBy = (adData.get(0).isJsonNull()) ? "" : adData.get(0).getAsString();

						ad.price = (adData.get(6).isJsonNull()) ? 0.00 : adData.get(6).getAsDouble();

						String city = "", state = "", country = "";
						city = (adData.get(1).isJsonNull()) ? "" : adData.get(1).getAsString();
						state = (adData.get(2).isJsonNull()) ? "" : adData.get(2).getAsString();
						country = (adData.get(3).isJsonNull()) ? "" : adData.get(3).getAsString();

						// The comma is added only after a non-empty city, e.g. "Boise", "ID", "US"
						// gives "Boise,  ID US"; with all three empty the trimmed result is empty,
						// so the location row is hidden.
						String tempComma = (city.equals("") ? "" : ", ");

						ad.location = (city + tempComma + " " + state + " " + country).trim();

						Log.d("price from the db? ", "" + ad.price);

						// The "#.00" pattern forces two decimals and allows an empty integer part.
						// Grouping in threes is switched on after the pattern is applied, so
						// 1234.5 formats as "$1,234.50" and 0.5 as "$.50". If the format is not a
						// DecimalFormat, formattedPrice is left as it was.
						NumberFormat format = NumberFormat.getNumberInstance(Locale.US);
						if (format instanceof DecimalFormat) {
							DecimalFormat decimalFormat = (DecimalFormat) format;
							decimalFormat.applyPattern("#.00");
							decimalFormat.setGroupingUsed(true);
							decimalFormat.setGroupingSize(3);
							ad.formattedPrice = "$" + decimalFormat.format(ad.price);
						}

						ad.priceDescriptor = (adData.get(7).isJsonNull()) ? "" : adData.get(7).getAsString();
						// updateMenu later compares the owner ID numerically with the user ID, and
						// updateAdInfo uses it as a folder in the image URLs.
						ad.adOwnerID = (adData.get(22).isJsonNull()) ? "" : adData.get(22).getAsString();
						ad.categoryName = (adData.get(18).isJsonNull()) ? "" : adData.get(18).getAsString();
						ad.subCategoryName = (adData.get(17).isJsonNull()) ? "" : adData.get(17).getAsString();

						ad.categoryId = (adData.get(13).isJsonNull()) ? "" : adData.get(13).getAsString();
						ad.subCategoryId = (adData.get(12).isJsonNull()) ? "" : adData.get(12).getAsString();

						ad.imageURL = (adData.get(9).isJsonNull()) ? "" : adData.get(9).getAsString();
						ad.largeImageURL = (adData.get(24).isJsonNull()) ? "" : adData.get(24).getAsString();

						String adDesc        = (adData.get(8).isJsonNull()) ? "" : adData.get(8).getAsString();
						// The description is HTML-decoded and passed through stripWindowsChars
						// here; updateAdInfo later renders it with Html.fromHtml.
						ad.adDescription = HtmlUtility.stripWindowsChars(HtmlUtility.Decode(adDesc));

						ad.viewCount = (adData.get(16).isJsonNull()) ? "" : adData.get(16).getAsString();

						String postedBy = ad.adOwnerID;
						String userID = User.getInstance().userId.toString();
						}
					} else {
						// With no "ClassifiedAD" array, the activity shows a toast and closes.
						Toast.makeText(activity, "Unable to Load Classified Ad. Please Try Again Later.", Toast.LENGTH_LONG).show();
						finish();
					}
					}

					@Override
					public void onFailure() {
						super.onFailure();
						Toast.makeText(activity, "Unable to Load Classified Ad. Please Try Again Later.", Toast.LENGTH_LONG).show();
						finish();

					}
					@Override
					public void onFinish() {
						// remove the progress dialog
						dismissStatusDialog(true);

						// Rendering happens here rather than in onSuccess, after the dialog is
						// dismissed, and it uses whatever onSuccess copied into ad.
						updateAdInfo();

					}
		});


	}

	/**
	 * Fills every view from ad. Several fields are read with isEmpty or length, so they must be
	 * non-null, which getAdById's defaults ensure.
	 */
	public void updateAdInfo() {

		final ClassifiedAdDetailActivity activity = this;

		adTitle.setText(ad.title);


		// A name longer than three characters is treated as a real file and turned into a full URL
		// under the owner's folder. For example, "chair.jpg" for owner "42" becomes
		// ".../images/classifiedads/42/chair_sm.jpg" for the thumbnail, while largeImageURL keeps
		// its own file name in the same folder.
		if (ad.imageURL.length() > 3) {
			ad.imageURL = "http://" + stagingString + "." + AppProperties.property(this, "AppName") + ".com/images/classifiedads/" +
					ad.adOwnerID + "/" + ad.imageURL.replace(".jpg", "_sm.jpg");
			ad.largeImageURL = "http://" + stagingString + "." + AppProperties.property(this, "AppName") + ".com/images/classifiedads/" +
					ad.adOwnerID + "/" + ad.largeImageURL;
		}

		Log.d(" image url? ", ad.imageURL);


		if (ad.imageURL.length() > 3) {
			Picasso.get()
					.load(ad.imageURL)
					.placeholder(R.drawable.picture_background)
					.into(adImage);
		} else {
			adImage.setVisibility(View.GONE);
		}

		// Runs after the Picasso load so it can replace the image (category "5" sets a document
		// icon) and wire the click actions.
		updateImageButtons();

		if (!ad.postedBy.isEmpty()) {
			adOwnerName.setText(ad.postedBy);
		} else {
			//remove the label too
			nameFields.setVisibility(View.GONE);
		}

		if (!ad.location.isEmpty()) {
			locationField.setText(ad.location);
		} else {
			locationFields.setVisibility(View.GONE);
		}

		// A zero or negative price hides the whole price row; for category "5" the header is
		// relabelled.
		if (ad.price > 0) {
			priceField.setText(ad.formattedPrice + " " + ad.priceDescriptor);
			if ("5".equals(ad.categoryId)) {
				priceHeader.setText("Compensation:");
			}
		} else {
			//remove the label too
			priceFields.setVisibility(View.GONE);
		}


		// HTML comments, including multi-line ones because of (?s), are removed non-greedily
		// before rendering, e.g. "a<!--x-->b<!--y-->c" leaves "abc".
		adDescription.setText(Html.fromHtml(ad.adDescription.replaceAll("(?s)<!--.*?-->", "")));
		payPalView.setText(AppProperties.property(this, "AppName") + ".com prefers PayPal as your way to send secure payments for merchandise posted for sale " +
				"within our classified ad section. Buyers can use their bank account or credit card to instantly send a seller payment. You can register for a PayPal account at paypal.com.");

		disclaimerView.setText("Considering the real-time nature and volume of traffic on this website, " + AppProperties.property(this, "AppName") + ".com cannot review ads or confirm the validity " +
				"of information posted. Buyer Beware and due diligence is recommended before purchases are made from any Classified ad. Please refer to the Privacy Policy for detailed rules and disclaimer information. " +
				"Any user who feels that any posted ad is objectionable is encouraged to contact " + AppProperties.property(this, "AppName") + ".com immediately by email.\n" +
		"\nParties posting ads are responsible for the accuracy and content of their ads. Posting false or misleading information will result in removal of your privilege to post classified ads. " + AppProperties.property(this, "AppName") + ".com reserves the right to remove any ad(s) that are considered spam – ads " +
		"that are promotional in nature versus postings that adhere to the category listings. " + AppProperties.property(this, "AppName") + ".com reserves the right to reveal your identity (or whatever information we know about you) in the event of a formal subpoena arising from any fraudulent act committed by " +
				"the user with regard to a classified ad.");

		// Only the payment text is linkified, so domain names written in it become tappable web
		// links.
		Linkify.addLinks(payPalView, Linkify.WEB_URLS);

		adPostedOn.setText("Posted on: " + ad.postedOn);
		adViews.setText("Views: " + ad.viewCount);
		categoryField.setText(ad.categoryName + " > " + ad.subCategoryName);

		// Opens the list screen with category and subcategory extras, rebuilt from the IDs and
		// names that getAdById loaded into ad.
		categoryField.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, ClassifiedListActivity.class);
				AdCategory selectedCategory = new AdCategory();
				selectedCategory.categoryID = ad.categoryId;
				selectedCategory.categoryName = ad.categoryName;
				intent.putExtra("com.syrefen.dentaltown.CATEGORY", selectedCategory);

				AdSubCategory selectedSubCategory = new AdSubCategory();
				selectedSubCategory.subCategoryName = ad.subCategoryName;
				selectedSubCategory.subCategoryID = ad.subCategoryId;
				intent.putExtra("com.syrefen.dentaltown.SUB_CATEGORY", selectedSubCategory);

				startActivity(intent);
			}
		});



		contactButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Start the contact seller Activity
				Intent intent = new Intent(getApplicationContext(), ContactSellerActivity.class);
				intent.putExtra(AD, ad);
				startActivity(intent);

			}
		});

		// Rebuilt here because the title, and so the link's slug, may have been empty when the
		// menu first created the share Intent.
		createShareIntent();
		updateMenu();
	}

	/**
	 * Category "5" shows a document icon and opens ad.imageURL, which is already a full URL, in
	 * DocumentWebViewActivity. Other categories show the image and open largeImageURL in
	 * ImageViewerActivity. In both cases, an empty file name hides the image and the action label.
	 */
	private void updateImageButtons() {

		if (ad.categoryId.equals("5")) {
			adImage.setImageResource(R.drawable.document_outline_blue);

			if (! (ad.imageURL == null) && ! (ad.imageURL.isEmpty())) {
				attachmentAction.setText("View Resume");
				final Activity activity = this;

				adImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Open the resume document by its full URL
						Intent intent = new Intent(activity, DocumentWebViewActivity.class);
						intent.putExtra("com.syrefen.dentaltown.WEBDOC",
								ad.imageURL);
						activity.startActivity(intent);
					}
				});


				attachmentAction.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Open the resume document by its full URL
						Intent intent = new Intent(activity, DocumentWebViewActivity.class);
						intent.putExtra("com.syrefen.dentaltown.WEBDOC",
								ad.imageURL);
						activity.startActivity(intent);

					}
				});
			} else {
				adImage.setVisibility(View.GONE);
				attachmentAction.setVisibility(View.GONE);

			}

		} else {
			if (!(ad.imageURL == null) && !(ad.imageURL.isEmpty()) && ad.imageURL.length() > 3) {

				adImage.setVisibility(View.VISIBLE);

				// The image is loaded again here through ImageLoader, into the same view that
				// Picasso was given.
				ImageLoader.getInstance().displayImage(ad.imageURL, adImage);


				attachmentAction.setText("View Image");

				adImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Show the large image
						Intent intent = new Intent(ClassifiedAdDetailActivity.this, ImageViewerActivity.class);
						intent.putExtra("com.syrefen.dentaltown.IMAGE_URL", ad.largeImageURL);
						startActivity(intent);
					}
				});


				attachmentAction.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Show the large image
						Intent intent = new Intent(ClassifiedAdDetailActivity.this, ImageViewerActivity.class);
						intent.putExtra("com.syrefen.dentaltown.IMAGE_URL", ad.largeImageURL);
						startActivity(intent);
					}
				});
			} else {
				adImage.setVisibility(View.GONE);
				attachmentAction.setVisibility(View.GONE);

			}
		}


	}

	/**
	 * Builds a plain-text SEND Intent carrying the ad link and a subject. It is returned to the
	 * caller and handed to the provider only once the menu exists.
	 */
	private Intent createShareIntent() {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");

		String url = buildClassifiedAdLink();

		shareIntent.putExtra(Intent.EXTRA_TEXT, url);

		// Add a subject to the email shares.
		String subject = "Check out this classified ad on " + AppProperties.property(this, "AppName");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

		if (mShareActionProvider != null) {
			mShareActionProvider.setShareIntent(shareIntent);
		}

		return shareIntent;
	}



	@Override
	public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
		// Returns true and takes no further action on the chosen target.
		return true;
	}

	/**
	 * Makes a URL slug. NFD splits accented letters into a base and a mark, non-ASCII marks are
	 * dropped, then everything but word characters and spaces, then whitespace runs become single
	 * hyphens. For example, "Café  Chair!" becomes "cafe-chair", and null gives "".
	 */
	public static String slugify(String input) {
		if (input == null) return "";
		return Normalizer.normalize(input, Normalizer.Form.NFD)
				.replaceAll("[^\\p{ASCII}]", "")
				.replaceAll("[^ \\w]", "")
				.trim()
				.replaceAll("\\s+", "-")
				.toLowerCase(Locale.ENGLISH);
	}


	/**
	 * The link always uses the "www" host, whatever stagingString holds, followed by the
	 * lowercased app name, the ad ID and the slug of the title.
	 */
	private String buildClassifiedAdLink() {
		return "http://www." +
				AppProperties.property(this, "AppName").toLowerCase() +
				".com/classifieds/details/" +
				ad.adId + "/" +
				slugify(ad.title);
	}

	/**
	 * Does nothing until onCreateOptionsMenu has stored the menu.
	 */
	public void updateMenu() {

		if (this.menu != null) {

			//hide or show the menu items accordingly
			if (! User.getInstance().isLoggedIn()) {
				this.menu.findItem(R.id.action_contact_seller).setTitle("Login to Contact");
			} else {
				this.menu.findItem(R.id.action_contact_seller).setTitle("Contact");
			}

			try {

				//edit is only visible when signed in as the ad's owner
				if (this.ad == null || this.ad.adOwnerID == null) {
					this.menu.findItem(R.id.action_edit).setVisible(false);
					return;
				} else if (User.getInstance().isLoggedIn() &&
						(Integer.parseInt(this.ad.adOwnerID) == Integer.parseInt(User.getInstance().userId))) {
					this.menu.findItem(R.id.action_edit).setVisible(true);
				} else {
					this.menu.findItem(R.id.action_edit).setVisible(false);
				}

                // The create item ends hidden whichever branch runs.
                if (! User.getInstance().isLoggedIn()) {
                    this.menu.findItem(R.id.action_create).setVisible(false);
                } else {
                    this.menu.findItem(R.id.action_create).setVisible(false);
                }

			} catch(Exception e) {
				e.printStackTrace();
			}


		}
	}

	@Override
	public void onDialogPositiveClick(AppCompatDialogFragment dialog) {

		// User touched the dialog's positive button
		if (dialog.getClass() == LoginFragment.class) {
			updateMenu();
		}

	}

	@Override
	public void onDialogNegativeClick(AppCompatDialogFragment dialog) {
		// User touched the dialog's negative button

	}

	@Override
	public void onResume() {

		super.onResume();
		// Reloads on every resume, including a return from screens this activity starts, and each
		// reload sends incrementView.
		getAdById();

		MainApplication application = (MainApplication) getApplication();
		// The screen name includes the ad ID, so ad must be non-null here.
		application.sendGAScreenName("Classified Ad Details - " + ad.adId);

	}

}
