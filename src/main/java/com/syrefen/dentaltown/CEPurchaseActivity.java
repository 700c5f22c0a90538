/*
 * Runs the checkout screen for buying an online CE course or series, with view access, credits or
 * both. onCreate wires the billing, promotion and purchase widgets, restores the item and flags
 * from saved state or the launching intent, and on first creation prefills billing fields from the
 * member's stored commerce info. updatePurchaseInfo is the one place that turns the item, flags
 * and any promo into purchasePrice, the card form's visibility and the menu's price title; the
 * promo check and failed sales both call it again afterwards. Tapping purchase runs verifyFields,
 * which validates input locally, posts the sale and finishes with RESULT_OK on success; back
 * finishes with RESULT_CANCELED.
 */
package com.syrefen.dentaltown;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.devmarvel.creditcardentry.library.CardType;
import com.devmarvel.creditcardentry.library.CreditCard;
import com.devmarvel.creditcardentry.library.CreditCardForm;
import com.syrefen.dentaltown.models.Course;
import com.syrefen.dentaltown.models.Promo;
import com.syrefen.dentaltown.models.Series;
import com.syrefen.dentaltown.models.User;
import com.syrefen.dentaltown.utils.AppProperties;
import com.syrefen.dentaltown.utils.CountryPicker;
import com.syrefen.dentaltown.utils.CountryPickerListener;
import com.syrefen.dentaltown.utils.JsonUtility;
import com.syrefen.dentaltown.utils.RestClient;
import com.syrefen.dentaltown.utils.RestClientResponseHandler;
import com.syrefen.dentaltown.utils.StateProvincePicker;
import com.syrefen.dentaltown.utils.StateProvincePickerListener;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.loopj.android.http.RequestParams;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Holds one purchase in progress: item, promo and the two flags are the state that survives
 * recreation, while purchasePrice is recomputed from them each time updatePurchaseInfo runs.
 */
public class CEPurchaseActivity extends DT_Activity
{
  // Intent keys
  public static final String PURCHASE_ITEM = "com.syrefen.dentaltown.PURCHASE_ITEM";
  /**
   * These keys serve both as extras from the launching screen and as saved-state keys; the promo
   * key is only read from saved state, never from the intent.
   */
  public static final String PURCHASE_PROMO = "com.syrefen.dentaltown.PURCHASE_PROMO";
  public static final String PURCHASE_VIEW = "com.syrefen.dentaltown.PURCHASE_VIEW";
  public static final String PURCHASE_CREDIT = "com.syrefen.dentaltown.PURCHASE_CREDIT";

  // Item
  private Object item;
  /**
   * Discount accepted by the last promo check, or null when none applies; it is cleared on a new
   * check, on a failed check and on sale errors 1 to 3.
   */
  private Promo promo;
  /**
   * Together these choose price, description and item type: both true means view plus credits,
   * only purchasingView means view only, and anything else is priced and described as credits
   * only.
   */
  private boolean purchasingView;
  private boolean purchasingCredit;
  /**
   * Amount to charge after any promo, never below zero; zero hides the card form and skips card
   * validation in verifyFields.
   */
  private double purchasePrice;

  // View references
  private TextView purchaseItemName;
  private TextView purchaseItemDescription;

  // Billing UI
  private LinearLayout billingCreditCardLayout;
  private CreditCardForm billingCreditCardForm;
  private EditText billingAddressFirstName;
  private EditText billingAddressLastName;
  private EditText billingAddressStreet;
  private EditText billingAddressStreet2;
  private EditText billingAddressCity;
  private EditText billingAddressState;
  private EditText billingAddressCountry;
  private EditText billingAddressZip;
  private EditText billingAddressEmail;

  // Promotion UI
  private TextView purchasePromoStatus;
  private EditText purchasePromotionCode;
  private Button applyPromoButton;

  // Purchase UI
  private Button purchaseButton;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_cepurchase);

    purchaseItemName = (TextView) findViewById(R.id.PurchaseItemName);
    purchaseItemDescription = (TextView) findViewById(R.id.PurchaseItemDescription);

    // The card form sits inside this layout, which updatePurchaseInfo shows only when a charge is
    // due.
    billingCreditCardLayout = (LinearLayout) findViewById(R.id.BillingCreditLayout);
    billingCreditCardForm = (CreditCardForm) findViewById(R.id.BillingCreditCardForm);
    billingAddressFirstName = (EditText) findViewById(R.id.BillingAddressFirstName);
    billingAddressLastName = (EditText) findViewById(R.id.BillingAddressLastName);
    billingAddressStreet = (EditText) findViewById(R.id.BillingAddressStreet);
    billingAddressStreet2 = (EditText) findViewById(R.id.BillingAddressStreet2);
    billingAddressCity = (EditText) findViewById(R.id.BillingAddressCity);
    billingAddressState = (EditText) findViewById(R.id.BillingAddressState);
    // The click listener opens the picker when the field already has focus, and the focus listener
    // below covers the first tap, which only moves focus into the field.
    billingAddressState.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        showStateProvincePicker();
      }
    });

    billingAddressState.setOnFocusChangeListener(new View.OnFocusChangeListener()
    {
      @Override
      public void onFocusChange(View v, boolean hasFocus)
      {
        if (hasFocus)
        {
          showStateProvincePicker();
        }
      }
    });


    billingAddressCountry = (EditText) findViewById(R.id.BillingAddressCountry);
    // Same click and focus pairing as the state field, so the country picker also opens on the
    // first tap.
    billingAddressCountry.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        showCountryPicker();
      }
    });

    billingAddressCountry.setOnFocusChangeListener(new View.OnFocusChangeListener()
    {
      @Override
      public void onFocusChange(View v, boolean hasFocus)
      {
        if (hasFocus)
          showCountryPicker();
      }
    });

    billingAddressZip = (EditText) findViewById(R.id.BillingAddressZip);
    billingAddressEmail = (EditText) findViewById(R.id.BillingAddressEmail);

    purchasePromotionCode = (EditText) findViewById(R.id.PurchasePromotionCode);
    applyPromoButton = (Button) findViewById(R.id.ApplyPromotionCodeButton);
    applyPromoButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        checkPromoCode();
      }
    });
    purchasePromoStatus = (TextView) findViewById(R.id.PurchasePromoStatus);

    purchaseButton = (Button) findViewById(R.id.PurchaseButton);
    purchaseButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // All validation and the sale request happen in verifyFields; the button does nothing
        // else.
        verifyFields();
      }
    });

    // Don't recreate certain items if this is just a rebuild of the activity
    if (savedInstanceState != null)
    {
      // On recreation the item, promo and flags come from the bundle written by
      // onSaveInstanceState, so an applied promo survives a rotation.
      item = savedInstanceState.getParcelable(PURCHASE_ITEM);
      promo = savedInstanceState.getParcelable(PURCHASE_PROMO);
      purchasingView = savedInstanceState.getBoolean(PURCHASE_VIEW);
      purchasingCredit = savedInstanceState.getBoolean(PURCHASE_CREDIT);
    }

    // Come from parent activity if this is the first creation
    if (item == null)
    {
      // Reached on first launch or when the bundle held no item; the intent is read again and any
      // promo is dropped.
      Intent intent = getIntent();
      item = intent.getParcelableExtra(PURCHASE_ITEM);
      promo = null;
      purchasingView = intent.getBooleanExtra(PURCHASE_VIEW, false);
      purchasingCredit = intent.getBooleanExtra(PURCHASE_CREDIT, false);

      // Load the member's saved billing information
      getMemberCommerceInfo();
    }

    // Must follow the assignments above, since it reads item and both flags; it finishes the
    // activity if the item is neither a Course nor a Series.
    updatePurchaseInfo();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu m)
  {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_cepurchase, m);
    // Kept so updateMenu can retitle the first item with the price; updateMenu does nothing while
    // the menu is null, so it is called again here once the menu exists.
    menu = m;

    updateMenu();

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    int id = item.getItemId();
    // The action bar's up arrow behaves like back, so it also reports RESULT_CANCELED.
    if (id == android.R.id.home)
    {
      onBackPressed();
      return true;
    }


    return super.onOptionsItemSelected(item);
  }

  /* Billing Methods
     *************************************************************************/

  private void showCountryPicker()
  {
    // A picked country is stored as its code, not its name, which is what
    // countryRequiresStateAbbreviation and the sale request read.
    final CountryPicker picker = CountryPicker.newInstance("Select Country");

    picker.setListener(new CountryPickerListener()
    {
      @Override
      public void onSelectCountry(String name, String code)
      {
        // Set country, reset state info, dismiss
        billingAddressCountry.setText(code);
        // An earlier state may not belong to the new country, so it is cleared and the field is
        // switched between picker-only and typed input.
        billingAddressState.setText("");
        setBillingStateInputType();
        picker.dismiss();
      }
    });

    picker.show(getSupportFragmentManager(), "COUNTRY_PICKER");
  }

  private void showStateProvincePicker()
  {
    final String countryCode = billingAddressCountry.getText().toString();

    // Outside the US and Canada no picker appears and the state is typed; with no country at all,
    // focus moves to the country field, whose focus listener then opens the country picker.
    if (!countryRequiresStateAbbreviation())
    {
      if (countryCode.isEmpty())
        billingAddressCountry.requestFocus();
    }
    else
    {
      // The picker receives the country code so it can offer that country's regions; it returns a
      // code, which is put in the field.
      final StateProvincePicker picker = StateProvincePicker.newInstance("Select State/Province", countryCode);

      picker.setListener(new StateProvincePickerListener()
      {
        @Override
        public void onSelectStateProvince(String name, String code)
        {
          billingAddressState.setText(code);
          picker.dismiss();
        }
      });

      picker.show(getSupportFragmentManager(), "STATE_PROVINCE_PICKER");
    }
  }

  private boolean countryRequiresStateAbbreviation()
  {
    String country = billingAddressCountry.getText().toString();
    // Matches "us" or "ca" in any letter case; an empty field gives false, so the state field
    // stays typeable until a country is set.
    return !country.isEmpty()
            && (country.equalsIgnoreCase("us")
            || country.equalsIgnoreCase("ca"));
  }

  private void setBillingStateInputType()
  {
    int type;

    // States chosen from the picker take no typed input
    if (countryRequiresStateAbbreviation())
      type = InputType.TYPE_NULL;
    else
      type = InputType.TYPE_CLASS_TEXT;

    billingAddressState.setInputType(type);
  }

  public void getMemberCommerceInfo()
  {
    Log.d("Dentaltown", "Get Member Commerce Info");

    // Build parameters
    RequestParams params = new RequestParams();
    // This request and the promo check identify the user by the User singleton's userId, whereas
    // the sale request reads memberId from shared preferences.
    params.put("userID", User.getInstance().userId);

    // Make call to Dentaltown REST service
    RestClient client = new RestClient(this);

    // The dialog is dismissed in onFinish, so it closes however the request ends.
    setStatusDialog(null, "Getting Member Commerce Info");

    client.get("jCommGetMemberCommerceInfo", params, new RestClientResponseHandler()
    {
      @Override
      public void onSuccess(JsonObject json)
      {
        JsonArray array = json.getAsJsonArray("Billing");

        // Each row is a positional array: index 0 is not read and index 7 is skipped, so the
        // fields take indexes 1 to 6 and 8 to 10, and a JSON null becomes an empty string. With
        // several rows, the last row's values remain in the fields.
        if (array != null && array.size() > 0)
        {
          for (int i = 0; i < array.size(); i++)
          {
            JsonArray item = array.get(i).getAsJsonArray();

            billingAddressFirstName.setText(item.get(1).isJsonNull() ? "" : item.get(1).getAsString());
            billingAddressLastName.setText(item.get(2).isJsonNull() ? "" : item.get(2).getAsString());
            billingAddressStreet.setText(item.get(3).isJsonNull() ? "" : item.get(3).getAsString());
            billingAddressStreet2.setText(item.get(4).isJsonNull() ? "" : item.get(4).getAsString());
            billingAddressCity.setText(item.get(5).isJsonNull() ? "" : item.get(5).getAsString());
            billingAddressState.setText(item.get(6).isJsonNull() ? "" : item.get(6).getAsString());
            // Skip item 7
            billingAddressZip.setText(item.get(8).isJsonNull() ? "" : item.get(8).getAsString());
            billingAddressCountry.setText(item.get(9).isJsonNull() ? "" : item.get(9).getAsString());
            billingAddressEmail.setText(item.get(10).isJsonNull() ? "" : item.get(10).getAsString());
          }
        }
        else
        {
          Log.d("Dentaltown", "Billing Array is null");
          Log.d("Dentaltown", json.toString());
        }
      }

      @Override
      public void onFailure()
      {
        Log.d("Dentaltown", "Get Member Commerce Info Failed");
      }

      @Override
      public void onFinish()
      {
        // Runs after the country may have been loaded, so the state field's input type matches it;
        // for example a loaded country "US" makes the state field picker-only.
        setBillingStateInputType();

        dismissStatusDialog(true);
      }
    });
  }

  private void verifyFields()
  {
    // An empty errorStr after the checks means the input passed and the sale is sent; any message
    // stops the sale and is shown as a toast.
    String errorStr = "";
    String nbr, month, year, vcode;
    String firstName = billingAddressFirstName.getText().toString();
    String lastName = billingAddressLastName.getText().toString();
    String addr1 = billingAddressStreet.getText().toString();
    String addr2 = billingAddressStreet2.getText().toString();
    String city = billingAddressCity.getText().toString();
    String state = billingAddressState.getText().toString();
    String country = billingAddressCountry.getText().toString();
    String zip = billingAddressZip.getText().toString();
    String email = billingAddressEmail.getText().toString();

    // Remove focus from all billing fields
    clearFocusAndKeyboard();

    // Verify credit card is populated and valid if the price is greater than 0
    if (purchasePrice > 0 && !billingCreditCardForm.isCreditCardValid())
    {
      // With a charge due and an invalid card, every other check, address fields included, is
      // skipped, so only this message is shown.
      errorStr = "Valid Credit Card Required";
      nbr = "";
      month = "";
      year = "";
      vcode = "";
    }
    else
    {
      // If the price requires a credit card, verify it's valid
      if (purchasePrice > 0)
      {
        // Card is valid, pull out data for the request
        CreditCard card = billingCreditCardForm.getCreditCard();

        // Verify the expiration date is in the future
        SimpleDateFormat formatter = new SimpleDateFormat("MM-yy");
        // MM-yy gives the first moment of the expiry month, which is compared against the current
        // time; only a date at or after now passes.
        Date todayDate = new Date();
        Date expDate = null;
        vcode = card.getSecurityCode();

        // Attempt to create the expiration date; a parse failure leaves the date null
        try
        {
          // Joins the form's month and year with a dash so the string matches the MM-yy pattern.
          expDate = formatter.parse(card.getExpMonth() + "-" + card.getExpYear());
        }
        catch (ParseException e)
        {
        }

        // Card checks run in order and only the first problem is kept; the required-field checks
        // below then replace that message if any field is empty.
        if (expDate == null || expDate.compareTo(todayDate) < 0)
          errorStr = "Invalid Expiration Date";
        else if (card.getCardType() != CardType.AMEX && card.getCardType() != CardType.VISA && card.getCardType() != CardType.MASTERCARD)
          errorStr = "Invalid Card Type. We only accept Visa, Master Card, and American Express.";
        else if (vcode.isEmpty())
        {
          errorStr = "Invalid Security Code";
        }
        // Card data is extracted even when a card error was found, but it is sent only if errorStr
        // ends up empty. Whitespace is stripped from the number, and the year gets a "20" prefix
        // for cardExpYr.
        nbr = card.getCardNumber().replaceAll("\\s+", "");
        month = card.getExpMonth() + "";
        year = "20" + card.getExpYear();
      }
      else
      {
        // A free purchase sends empty card fields, yet the billing address and email below are
        // still required.
        errorStr = "";
        nbr = "";
        month = "";
        year = "";
        vcode = "";
      }

      // Only the first empty required field is reported; the second street line is the one address
      // field that may stay empty.
      if (firstName.isEmpty())
        errorStr = "First Name is Required";
      else if (lastName.isEmpty())
        errorStr = "Last Name is Required";
      else if (addr1.isEmpty())
        errorStr = "Address is Required";
      else if (city.isEmpty())
        errorStr = "City is Required";
      else if (state.isEmpty())
        errorStr = "State is Required";
      else if (country.isEmpty())
        errorStr = "Country is Required";
      else if (zip.isEmpty())
        errorStr = "Zip Code is Required";
      else if (email.isEmpty())
        errorStr = "Email is Required";
    }

    if (!errorStr.isEmpty())
    {
      Toast.makeText(this, errorStr, Toast.LENGTH_SHORT).show();
    }
    else
    {
      // On success the dialog is dismissed at the start of the callback, and on a transport
      // failure onFailure dismisses it.
      setStatusDialog(null, "Processing Purchase...");

      String description = itemName();
      String itemTypeID = itemTypeID();
      // Final because the analytics event in the success callback reads it.
      final int itemId = itemID();

      // Get the user's memberID from shared preferences
      SharedPreferences preferences = getSharedPreferences("UserPreferences", 0);
      // Falls back to an empty string if no memberId was ever stored under these preferences.
      String memberID = preferences.getString("memberId", "");

      // Build parameters
      RequestParams params = new RequestParams();
      params.put("userID", memberID);
      params.put("siteID", AppProperties.property(this, "SiteId"));
      params.put("itemID", itemId);
      params.put("itemTypeID", itemTypeID);
      params.put("description", description);
      // The promo's itemID, as returned by the promo check, is sent as the code; the typed text
      // was cleared after that check succeeded.
      params.put("promoCode", promo == null ? "" : promo.itemID);
      // amount is the discounted double, for example 30.0 after a 10 discount on 40, while
      // origAmount is the undiscounted whole-number price, 40. Shipping and quantity are fixed at
      // 0 and 1.
      params.put("amount", "" + purchasePrice);
      params.put("origAmount", itemPurchasePrice());
      params.put("shipping", "0");
      params.put("quantity", "1");
      params.put("cardNbr", "" + nbr);
      params.put("cardExpMon", month);
      params.put("cardExpYr", year);
      params.put("cardVCode", vcode);
      params.put("firstName", firstName);
      params.put("lastName", lastName);
      params.put("billAddr1", addr1);
      params.put("billAddr2", addr2);
      params.put("billCity", city);
      params.put("billState", state);
      params.put("billOther", "");
      params.put("billCntry", country);
      params.put("billPostal", zip);
      params.put("email", email);
      params.put("referCode", "");
      params.put("referText", "");
      params.put("saveCardInfo", "false");
      params.put("additionalFields", "");

      final Activity activity = this;

      // Make call to Dentaltown REST service
      RestClient client = new RestClient(this);
      client.post(true, "jCommProcessSale", params, new RestClientResponseHandler()
      {
        @Override
        public void onSuccess(JsonObject json)
        {
          dismissStatusDialog(false);

          Log.d("Dentaltown", json.toString());

          // The presence of saleResults is the only success test; its contents are not read.
          JsonArray saleResultsArray = json.getAsJsonArray("saleResults");

          // A sale results array implies a successful purchase
          if (saleResultsArray != null)
          {
            // Track with GA
            Tracker t = ((MainApplication) activity.getApplication()).getTracker();

            // The category carries the description text, for example "CE Purchase Online CE (View
            // + Credits)", the action the item name and the label the item id.
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("CE Purchase " + purchaseItemDescription.getText().toString())
                    .setAction(description)
                    .setLabel("" + itemId)
                    .build());

            // Track with Firebase
            Bundle bundle = new Bundle();
            bundle.putString("value", purchaseItemDescription.getText().toString());
            ((MainApplication) activity.getApplication()).getFirebase().logEvent("CE_Purchase", bundle);

            // Report the successful purchase to the caller
            Intent intent = new Intent();
            // RESULT_OK tells the launching activity the purchase went through; the intent carries
            // no extras.
            setResult(RESULT_OK, intent);
            finish();
          }
          // Otherwise, error was returned so parse and inform user
          else
          {
            // If the response holds neither saleResults nor an error value, nothing is shown and
            // the screen stays as it was.
            int error = 0;

            JsonPrimitive errorPrimitive = json.getAsJsonPrimitive("error");

            if (errorPrimitive != null)
            {
              error = errorPrimitive.getAsInt();

              String message = "There was a problem with your transaction. Please try again later.";

              // Codes 1 to 3 concern the promo, so it is dropped and the recomputed price reverts
              // to the full amount; codes 4 and 5 keep the promo. Any other code shows the generic
              // message.
              switch (error)
              {
                case 1: // Promo code already redeemed
                  message = "The promotion code entered has already been redeemed. Enter another code and try again.";
                  promo = null;
                  break;
                case 2: // Wrong item/itemTypeID
                  message = "The promotion code entered does not apply to the item being purchase. Please verify or remove the code and try again.";
                  promo = null;
                  break;
                case 3: // Promo code invalid
                  message = "The promotion code entered is invalid. Please verify or remove the code and try again.";
                  promo = null;
                  break;
                case 4: // Card declined
                  message = "Your card was declined. Please verify the credit card number, the expiration, and the CCV and try again. ";
                  break;
                case 5: // Invalid card number
                  message = "Invalid Credit Card Number. Please verify the numbers entered and try again.";
                  break;
              }

              // Show the toast
              Toast.makeText(activity, message, Toast.LENGTH_LONG).show();

              // Recompute and update
              updatePurchaseInfo();
            }
          }
        }

        @Override
        public void onFailure()
        {
          // A transport failure leaves promo and price unchanged, so the user can retry with the
          // same input.
          dismissStatusDialog(true);

          Log.d("Dentaltown", "Purchase Failed");

          Toast.makeText(activity, "There was a problem processing your purchase. Please try again later.", Toast.LENGTH_LONG).show();
        }
      });
    }
  }

  /**
   * Worked example: a course with viewCost "25" and creditCost "15" bought with both flags starts
   * at 40; a promo price of "-10" gives a discount of 10, the status text shows "$10.00" and the
   * price becomes 30.
   */
  private void updatePurchaseInfo()
  {
    // Set item name and description
    if (item instanceof Course)
    {
      Course course = (Course) item;

      purchaseItemName.setText(course.name);

      if (purchasingView && purchasingCredit)
        purchaseItemDescription.setText("Online CE (View + Credits)");
      else if (purchasingView)
        purchaseItemDescription.setText("Online CE (View Only)");
      else
        purchaseItemDescription.setText("Online CE (Credits Only)");
    }
    else if (item instanceof Series)
    {
      Series series = (Series) item;

      purchaseItemName.setText(series.title);

      if (purchasingView && purchasingCredit)
        purchaseItemDescription.setText("Online Series (View + Credits)");
      else if (purchasingView)
        purchaseItemDescription.setText("Online Series (View Only)");
      else
        purchaseItemDescription.setText("Online Series (Credits Only)");
    }
    else
    {
      // An item of any other type cannot be priced, so the screen closes before any field below is
      // touched.
      finish();
      return;
    }

    // Get initial price
    purchasePrice = itemPurchasePrice();

    // Check if promo is showing
    purchasePromoStatus.setVisibility(promo == null ? View.GONE : View.VISIBLE);

    // If promo is applied, update price and text
    if (promo != null)
    {
      DecimalFormat df = new DecimalFormat("#0.00");
      // The promo price is negated to get the discount, so "-10" gives 10; the string has to parse
      // as a double.
      double discount = Double.parseDouble(promo.price) * -1.0;

      purchasePromoStatus.setText("A promotion discount of $" + df.format(discount) + " is being applied to this purchase.");

      // Promotions discount the price
      purchasePrice = Math.max(0, purchasePrice - discount);
    }

    // A discount at or above the full price clamps to 0, for example 40 minus 50 gives 0, which
    // hides the card form.
    billingCreditCardLayout.setVisibility(purchasePrice > 0 ? View.VISIBLE : View.GONE);

    updateMenu();
  }

  /**
   * Each cost string has to hold a whole number for Integer.parseInt. Both flags add the two
   * costs, view alone uses the view cost, and otherwise the credit cost is used; any other item
   * type yields 0.
   */
  private int itemPurchasePrice()
  {
    if (item instanceof Course)
    {
      Course course = (Course) item;

      return purchasingView && purchasingCredit ?
              Integer.parseInt(course.viewCost) + Integer.parseInt(course.creditCost) :
              purchasingView ? Integer.parseInt(course.viewCost) : Integer.parseInt(course.creditCost);
    }
    else if (item instanceof Series)
    {
      Series series = (Series) item;

      return purchasingView && purchasingCredit ?
              Integer.parseInt(series.seriesViewCost) + Integer.parseInt(series.seriesCreditCost) :
              purchasingView ? Integer.parseInt(series.seriesViewCost) : Integer.parseInt(series.seriesCreditCost);
    }

    return 0;
  }

  private void updateMenu()
  {
    if (menu != null)
    {
      // A price of zero or less shows "$0" with no decimals; otherwise two decimals are shown, so
      // 30.0 becomes "$30.00".
      if (purchasePrice <= 0)
      {
        menu.getItem(0).setTitle("$0");
      }
      else
      {
        DecimalFormat df = new DecimalFormat("#0.00");
        menu.getItem(0).setTitle("$" + df.format(purchasePrice));
      }
    }
  }

  private void clearFocusAndKeyboard()
  {
    // Drops focus from every billing field and the promo code field, then asks the input method
    // manager to hide the soft keyboard for each field's window.
    billingAddressFirstName.clearFocus();
    billingAddressLastName.clearFocus();
    billingAddressStreet.clearFocus();
    billingAddressStreet2.clearFocus();
    billingAddressCity.clearFocus();
    billingAddressState.clearFocus();
    billingAddressCountry.clearFocus();
    billingAddressZip.clearFocus();
    billingAddressEmail.clearFocus();
    purchasePromotionCode.clearFocus();

    // Hide keyboard
    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(billingAddressFirstName.getWindowToken(), 0);
    imm.hideSoftInputFromWindow(billingAddressLastName.getWindowToken(), 0);
    imm.hideSoftInputFromWindow(billingAddressStreet.getWindowToken(), 0);
    imm.hideSoftInputFromWindow(billingAddressStreet2.getWindowToken(), 0);
    imm.hideSoftInputFromWindow(billingAddressCity.getWindowToken(), 0);
    imm.hideSoftInputFromWindow(billingAddressState.getWindowToken(), 0);
    imm.hideSoftInputFromWindow(billingAddressCountry.getWindowToken(), 0);
    imm.hideSoftInputFromWindow(billingAddressZip.getWindowToken(), 0);
    imm.hideSoftInputFromWindow(billingAddressEmail.getWindowToken(), 0);
    imm.hideSoftInputFromWindow(purchasePromotionCode.getWindowToken(), 0);
  }

  /* Parcel and Unparcel Methods
   *************************************************************************/

  @Override
  protected void onSaveInstanceState(Bundle saveInstanceState)
  {
    // Save current item
    if (item instanceof Course)
    {
      // The casts are needed because item is held as Object; any other type is not saved, and
      // onCreate then falls back to the intent.
      saveInstanceState.putParcelable(PURCHASE_ITEM, (Course) item);
    }
    else if (item instanceof Series)
    {
      saveInstanceState.putParcelable(PURCHASE_ITEM, (Series) item);
    }

    // A null promo is not written, so getParcelable returns null for it on restore.
    if (promo != null)
      saveInstanceState.putParcelable(PURCHASE_PROMO, promo);

    saveInstanceState.putBoolean(PURCHASE_VIEW, purchasingView);
    saveInstanceState.putBoolean(PURCHASE_CREDIT, purchasingCredit);

    super.onSaveInstanceState(saveInstanceState);
  }

  /**
   * Sends the typed code with the current item id, item type and price to the server, and on
   * success stores the returned row as promo before recomputing the price.
   */
  public void checkPromoCode()
  {
    String code = purchasePromotionCode.getText().toString();

    // An empty code is rejected locally, with no request and no change to the current promo.
    if (code.isEmpty())
    {
      Toast.makeText(this, "Enter a valid promotion code and try again.", Toast.LENGTH_SHORT).show();
      return;
    }

    // Build parameters
    RequestParams params = new RequestParams();
    params.put("userID", User.getInstance().userId);
    params.put("promoCode", code);
    params.put("saleItemID", itemID());
    params.put("itemTypeID", itemTypeID());
    params.put("itemAmount", "" + purchasePrice);

    // Make call to Dentaltown REST service
    RestClient client = new RestClient(this);

    // The earlier promo is discarded before the request, so an error or failure leaves no discount
    // in place.
    promo = null;

    setStatusDialog(null, "Checking Promotion Code");

    final CEPurchaseActivity activity = this;

    client.get("jCommCheckPromoCode", params, new RestClientResponseHandler()
    {
      @Override
      public void onSuccess(JsonObject json)
      {
        Log.d("Dentaltown", json.toString());

        // Check for an error. Error indicates promo code is not valid
        JsonPrimitive errorPrimitive = json.getAsJsonPrimitive("Error");

        if (errorPrimitive != null)
        {
          Toast toast = null;
          int error = errorPrimitive.getAsInt();
          Log.d("Dentaltown", "CheckPromoCode Error: " + error);

          // Codes 1, 2, 3 and 500 each get a toast and any other code shows nothing; in every
          // error case the typed code stays in the field and promo stays null.
          switch (error)
          {
            case 1:
              toast = Toast.makeText(activity, "This promotion code has already been redeemed. Try another code or proceed with purchase.", Toast.LENGTH_SHORT);
              break;
            case 2:
              toast = Toast.makeText(activity, "Invalid Promotion Code. Try another code or proceed with purchase.", Toast.LENGTH_SHORT);
              break;
            case 3:
              toast = Toast.makeText(activity, "Invalid Promotion Code. Try another code or proceed with purchase.", Toast.LENGTH_SHORT);
              break;
            case 500:
              toast = Toast.makeText(activity, "Invalid Promotion Code. Try another code or proceed with purchase.", Toast.LENGTH_SHORT);
              break;
          }

          if (toast != null)
            toast.show();
          return;
        }

        JsonArray array = json.getAsJsonArray("CartItems");

        // Each row is parsed into a fresh Promo, so with several rows the last one wins; with no
        // rows promo stays null and no discount applies.
        if (array != null && array.size() > 0)
        {
          for (int i = 0; i < array.size(); i++)
          {
            JsonArray item = array.get(i).getAsJsonArray();

            promo = new Promo();
            promo.successful = JsonUtility.parseBoolean(item, 0);
            promo.itemID = JsonUtility.parseString(item, 1);
            promo.itemTypeID = JsonUtility.parseString(item, 2);
            promo.price = JsonUtility.parseString(item, 3);
            promo.quantity = JsonUtility.parseString(item, 4);
            promo.description = JsonUtility.parseString(item, 5);
          }
        }
        else
        {
          Log.d("Dentaltown", "Cart Items Array is null");
          Log.d("Dentaltown", json.toString());
        }

        // The code field is cleared only after a response without an error value.
        purchasePromotionCode.setText("");
      }

      @Override
      public void onFailure()
      {
        Log.d("Dentaltown", "Checking Promotion Code Failed");

        promo = null;

        Toast.makeText(activity, "There was a problem verifying the promotion code. Please try again.", Toast.LENGTH_SHORT).show();
      }

      @Override
      public void onFinish()
      {
        // Recomputes the price and the promo status line from whatever promo now holds, new or
        // cleared.
        dismissStatusDialog(true);

        updatePurchaseInfo();
      }
    });
  }

  /**
   * Returns the course or series id, or 0 for any other item; it is sent in both requests and used
   * in analytics.
   */
  public int itemID()
  {
    if (item instanceof Course)
    {
      return ((Course) item).courseId;
    }
    else if (item instanceof Series)
    {
      return ((Series) item).seriesId;
    }

    return 0;
  }

  public String itemName()
  {
    if (item instanceof Course)
    {
      return ((Course) item).name;
    }
    else if (item instanceof Series)
    {
      return ((Series) item).title;
    }

    return "";
  }

  /**
   * Maps item kind and flags to a type code: course 1, 2 or 3 and series 7, 8 or 9 for view plus
   * credits, view only and credits only. With neither flag set it returns an empty string,
   * although pricing treats that case as credits only.
   */
  public String itemTypeID()
  {
    if (item instanceof Course)
    {
      if (purchasingView && purchasingCredit)
        return "1";
      else if (purchasingView)
        return "2";
      else if (purchasingCredit)
        return "3";
    }
    else if (item instanceof Series)
    {
      if (purchasingView && purchasingCredit)
        return "7";
      else if (purchasingView)
        return "8";
      else if (purchasingCredit)
        return "9";
    }

    return "";
  }

  @Override
  public void onBackPressed()
  {
    // Reached from the system back key and from the up arrow; the empty intent carries no data.
    Intent intent = new Intent();

    // Purchase was not completed
    setResult(Activity.RESULT_CANCELED, intent);

    finish();
  }

  /* Resume
     *************************************************************************/

  @Override
  public void onResume()
  {
    // Sends a screen name built from the item kind and id, for example "Purchase Course - 42";
    // nothing is sent if the item is neither type.
    super.onResume();

    // If a course, track course purchase
    if (item instanceof Course)
      ((MainApplication) getApplication()).sendGAScreenName("Purchase Course - " + itemID());
    else if (item instanceof Series)
      ((MainApplication) getApplication()).sendGAScreenName("Purchase Series - " + itemID());
  }
}
