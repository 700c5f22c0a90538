package com.syrefen.dentaltown;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.syrefen.dentaltown.fragments.LoginFragment;
import com.syrefen.dentaltown.models.AdCategory;
import com.syrefen.dentaltown.models.AdSubCategory;
import com.syrefen.dentaltown.models.ClassifiedAd;
import com.syrefen.dentaltown.models.User;
import com.syrefen.dentaltown.utils.AppProperties;
import com.syrefen.dentaltown.utils.HtmlUtility;
import com.syrefen.dentaltown.utils.JsonUtility;
import com.syrefen.dentaltown.utils.RestClient;
import com.syrefen.dentaltown.utils.RestClientResponseHandler;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Lets a logged-in member create an ad, or edit the ad given under AD: title, category and
 * subcategory, price, description, location, expiration, contact choice, and an image (a résumé
 * document in category 5) uploaded to the classified uploads host with the member's upload token.
 */
public class AdManagementActivity extends DT_Activity {

    private static final int PICK_FILE = 21;
    private static final String RESUME_CATEGORY = "5";

    private ClassifiedAd ad;
    private boolean editing;
    private ArrayList<AdSubCategory> subCategories = new ArrayList<AdSubCategory>();

    private EditText titleEdit, priceEdit, priceDescriptorEdit, descriptionEdit, cityEdit, stateEdit, countryEdit;
    private Spinner categorySpinner, subCategorySpinner;
    private Button expirationButton, fileButton;
    private CheckBox contactMeCheck;
    private TextView fileName;
    private ImageView imagePreview;

    private final SimpleDateFormat dateFormat = new SimpleDateFormat("M/d/yyyy");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad_management);

        ad = getIntent().getParcelableExtra(ClassifiedAdDetailActivity.AD);
        editing = ad != null && ad.adId != null && !ad.adId.isEmpty() && !"0".equals(ad.adId);
        if (ad == null) {
            ad = new ClassifiedAd();
            ad.adId = "0";
            ad.contactMe = true;
        }
        setTitle(editing ? "Edit Ad" : "Post an Ad");
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        titleEdit = (EditText) findViewById(R.id.adTitleEdit);
        categorySpinner = (Spinner) findViewById(R.id.adCategorySpinner);
        subCategorySpinner = (Spinner) findViewById(R.id.adSubCategorySpinner);
        priceEdit = (EditText) findViewById(R.id.adPriceEdit);
        priceDescriptorEdit = (EditText) findViewById(R.id.adPriceDescriptorEdit);
        descriptionEdit = (EditText) findViewById(R.id.adDescriptionEdit);
        cityEdit = (EditText) findViewById(R.id.adCityEdit);
        stateEdit = (EditText) findViewById(R.id.adStateEdit);
        countryEdit = (EditText) findViewById(R.id.adCountryEdit);
        expirationButton = (Button) findViewById(R.id.adExpirationButton);
        contactMeCheck = (CheckBox) findViewById(R.id.adContactMeCheck);
        fileButton = (Button) findViewById(R.id.adFileButton);
        fileName = (TextView) findViewById(R.id.adFileName);
        imagePreview = (ImageView) findViewById(R.id.adImagePreview);

        if (ad.expirationDate == null || ad.expirationDate.isEmpty()) {
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DAY_OF_MONTH, 30);
            ad.expirationDate = dateFormat.format(c.getTime());
        }
        contactMeCheck.setChecked(ad.contactMe);
        updateExpirationButton();
        updateFileViews();

        expirationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickExpirationDate();
            }
        });
        fileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType(RESUME_CATEGORY.equals(ad.categoryId) ? "*/*" : "image/*");
                startActivityForResult(Intent.createChooser(intent, fileButton.getText()), PICK_FILE);
            }
        });
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                AdCategory category = ad.adCategories.get(position);
                if (!category.categoryID.equals(ad.categoryId)) {
                    ad.categoryId = category.categoryID;
                    ad.subCategoryId = "";
                }
                updateFileViews();
                getSubCategories();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        subCategorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ad.subCategoryId = subCategories.get(position).subCategoryID;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        if (!User.getInstance().isLoggedIn()) {
            new LoginFragment().show(getSupportFragmentManager(), "login");
        } else {
            User.getInstance().requestUploadToken(this);
            if (editing) {
                getAd();
            }
        }
        getCategories();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_ad_management, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (item.getItemId() == R.id.action_save_ad) {
            saveAd();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainApplication) getApplication()).sendGAScreenName(editing ? "Edit Classified Ad - " + ad.adId : "Post Classified Ad");
    }

    /**
     * Reads the fields the edit form needs (the detail screen keeps only display text) without
     * counting a view.
     */
    private void getAd() {
        JsonObject args = new JsonObject();
        args.addProperty("memberID", User.getInstance().userId);
        args.addProperty("adID", ad.adId);
        args.addProperty("incrementView", "False");
        JsonObject input = new JsonObject();
        input.add("args", args);
        RequestParams params = new RequestParams();
        params.put("args", input.toString());

        setStatusDialog(null, "Loading Ad Data...");
        new RestClient(this).get("jGetClassifiedAdByID", params, new RestClientResponseHandler() {
            @Override
            public void onSuccess(JsonObject response) {
                JsonArray rows = response.getAsJsonArray("ClassifiedAD");
                if (rows == null || rows.size() == 0) {
                    return;
                }
                JsonArray row = rows.get(0).getAsJsonArray();
                ad.title = JsonUtility.parseString(row, 5);
                ad.city = JsonUtility.parseString(row, 1);
                ad.state = JsonUtility.parseString(row, 2);
                ad.country = JsonUtility.parseString(row, 3);
                ad.expirationDate = dateFormat.format(new Date(JsonUtility.parseDate(row, 4)));
                ad.price = row.get(6).isJsonNull() ? 0 : row.get(6).getAsDouble();
                ad.priceDescriptor = JsonUtility.parseString(row, 7);
                ad.adDescription = HtmlUtility.Decode(JsonUtility.parseString(row, 8));
                ad.contactMe = JsonUtility.parseBoolean(row, 11);
                ad.subCategoryId = JsonUtility.parseString(row, 12);
                ad.categoryId = JsonUtility.parseString(row, 13);
                if (RESUME_CATEGORY.equals(ad.categoryId)) {
                    ad.attachment = JsonUtility.parseString(row, 9);
                } else {
                    ad.imageURL = JsonUtility.parseString(row, 24);
                }

                titleEdit.setText(ad.title);
                priceEdit.setText(ad.price > 0 ? String.valueOf(ad.price) : "");
                priceDescriptorEdit.setText(ad.priceDescriptor);
                descriptionEdit.setText(Html.fromHtml(ad.adDescription));
                cityEdit.setText(ad.city);
                stateEdit.setText(ad.state);
                countryEdit.setText(ad.country);
                contactMeCheck.setChecked(ad.contactMe);
                updateExpirationButton();
                updateFileViews();
                showCategories();
            }

            @Override
            public void onFailure() {
                Toast.makeText(AdManagementActivity.this, "Unable to load the ad.", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFinish() {
                dismissStatusDialog(true);
            }
        });
    }

    private void getCategories() {
        JsonObject args = new JsonObject();
        args.addProperty("", "");
        JsonObject input = new JsonObject();
        input.add("args", args);
        RequestParams params = new RequestParams();
        params.put("args", input.toString());

        new RestClient(this).get("jGetClassifiedAdCategories", params, new RestClientResponseHandler() {
            @Override
            public void onSuccess(JsonObject response) {
                JsonArray rows = response.getAsJsonArray("Table");
                ad.adCategories = new ArrayList<AdCategory>();
                for (int i = 0; rows != null && i < rows.size(); i++) {
                    JsonArray row = rows.get(i).getAsJsonArray();
                    AdCategory category = new AdCategory();
                    category.categoryID = JsonUtility.parseString(row, 0);
                    category.categoryName = HtmlUtility.Decode(JsonUtility.parseString(row, 1));
                    ad.adCategories.add(category);
                }
                showCategories();
            }

            @Override
            public void onFailure() {
                Toast.makeText(AdManagementActivity.this, "Unable to load the ad categories.", Toast.LENGTH_LONG).show();
            }
        });
    }

    private void showCategories() {
        if (ad.adCategories == null) {
            return;
        }
        ArrayList<String> names = new ArrayList<String>();
        int selected = 0;
        for (int i = 0; i < ad.adCategories.size(); i++) {
            names.add(ad.adCategories.get(i).categoryName);
            if (ad.adCategories.get(i).categoryID.equals(ad.categoryId)) {
                selected = i;
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        categorySpinner.setAdapter(adapter);
        categorySpinner.setSelection(selected);
    }

    private void getSubCategories() {
        final String categoryId = ad.categoryId;
        JsonObject args = new JsonObject();
        args.addProperty("categoryID", categoryId);
        JsonObject input = new JsonObject();
        input.add("args", args);
        RequestParams params = new RequestParams();
        params.put("args", input.toString());

        new RestClient(this).get("jGetClassifiedAdSubCategories", params, new RestClientResponseHandler() {
            @Override
            public void onSuccess(JsonObject response) {
                if (!categoryId.equals(ad.categoryId)) {
                    return;
                }
                JsonArray rows = response.getAsJsonArray("Table");
                subCategories.clear();
                ArrayList<String> names = new ArrayList<String>();
                int selected = 0;
                for (int i = 0; rows != null && i < rows.size(); i++) {
                    JsonArray row = rows.get(i).getAsJsonArray();
                    AdSubCategory subCategory = new AdSubCategory();
                    subCategory.subCategoryID = JsonUtility.parseString(row, 0);
                    subCategory.subCategoryName = HtmlUtility.Decode(JsonUtility.parseString(row, 1));
                    if (subCategory.subCategoryID.equals(ad.subCategoryId)) {
                        selected = i;
                    }
                    subCategories.add(subCategory);
                    names.add(subCategory.subCategoryName);
                }
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(AdManagementActivity.this, android.R.layout.simple_spinner_item, names);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                subCategorySpinner.setAdapter(adapter);
                if (!subCategories.isEmpty()) {
                    subCategorySpinner.setSelection(selected);
                    ad.subCategoryId = subCategories.get(selected).subCategoryID;
                }
            }

            @Override
            public void onFailure() {
                Toast.makeText(AdManagementActivity.this, "Unable to load the subcategories.", Toast.LENGTH_LONG).show();
            }
        });
    }

    private void pickExpirationDate() {
        final Calendar c = Calendar.getInstance();
        try {
            c.setTime(dateFormat.parse(ad.expirationDate));
        } catch (Exception e) {
            // keep today
        }
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                c.set(year, month, day);
                ad.expirationDate = dateFormat.format(c.getTime());
                updateExpirationButton();
            }
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void updateExpirationButton() {
        expirationButton.setText("Expires: " + ad.expirationDate);
    }

    private void updateFileViews() {
        boolean resume = RESUME_CATEGORY.equals(ad.categoryId);
        fileButton.setText(resume ? "Attach Resume" : "Choose Image");
        String file = resume ? ad.attachment : ad.imageURL;
        fileName.setText(file == null || file.isEmpty() ? "" : (resume ? "Resume: " : "Image: ") + file.substring(file.lastIndexOf('/') + 1));
        if (resume) {
            imagePreview.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_FILE || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Uri uri = data.getData();
        try {
            InputStream in = getContentResolver().openInputStream(uri);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            try {
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }

            String extension;
            byte[] content = bytes.toByteArray();
            if (RESUME_CATEGORY.equals(ad.categoryId)) {
                extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(getContentResolver().getType(uri));
                if (extension == null) {
                    String path = uri.getLastPathSegment();
                    extension = path != null && path.contains(".") ? path.substring(path.lastIndexOf('.') + 1) : "pdf";
                }
            } else {
                Bitmap bitmap = BitmapFactory.decodeByteArray(content, 0, content.length);
                if (bitmap == null) {
                    Toast.makeText(this, "That file is not an image.", Toast.LENGTH_LONG).show();
                    return;
                }
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, jpeg);
                content = jpeg.toByteArray();
                extension = "jpg";
                imagePreview.setImageBitmap(bitmap);
                imagePreview.setVisibility(View.VISIBLE);
            }
            setStatusDialog(null, "Uploading...");
            uploadFile(Base64.encodeToString(content, Base64.NO_WRAP), extension);
        } catch (Exception e) {
            Toast.makeText(this, "Unable to read the file.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Posts the file to the classified uploads host with the upload token that onCreate asked
     * User.requestUploadToken for.
     */
    private void uploadFile(String encoded, String extension) {
        String uploadToken = User.getInstance().getUploadToken(this);
        if (uploadToken == null) {
            dismissStatusDialog(true);
            Toast.makeText(this, "Unable to upload the file. Please try again.", Toast.LENGTH_LONG).show();
            return;
        }

        // The upload host is chosen by requestingUploadToken; the upload token replaces the
        // login token.
        RestClient client = new RestClient(this);
        client.requestingUploadToken = true;
        client.appendToken = false;
        RequestParams params = new RequestParams();
        params.put("tkn", uploadToken);
        params.put("UserID", User.getInstance().userId);
        params.put("OrigImgExt", extension);
        params.put("EncodedImage", encoded);
        client.post("UploadClassifiedAdFile", params, new RestClientResponseHandler() {
            @Override
            public void onSuccess(JsonObject response) {
                String name = response.has("imageName") && !response.get("imageName").isJsonNull() ? response.get("imageName").getAsString() : "";
                if (name.isEmpty()) {
                    onFailure();
                    return;
                }
                if (RESUME_CATEGORY.equals(ad.categoryId)) {
                    ad.attachment = name;
                } else {
                    ad.imageURL = name;
                }
                updateFileViews();
            }

            @Override
            public void onFailure() {
                Toast.makeText(AdManagementActivity.this, "Unable to upload the file. Please try again.", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFinish() {
                dismissStatusDialog(true);
            }
        });
    }

    private void saveAd() {
        ad.title = titleEdit.getText().toString().trim();
        ad.priceDescriptor = priceDescriptorEdit.getText().toString().trim();
        ad.city = cityEdit.getText().toString().trim();
        ad.state = stateEdit.getText().toString().trim();
        ad.country = countryEdit.getText().toString().trim();
        ad.contactMe = contactMeCheck.isChecked();
        try {
            String price = priceEdit.getText().toString().trim();
            ad.price = price.isEmpty() ? 0 : Double.parseDouble(price);
        } catch (NumberFormatException e) {
            Toast.makeText(this, "The price must be a number.", Toast.LENGTH_LONG).show();
            return;
        }

        String message = "";
        if (ad.title.isEmpty()) {
            message = "The ad title must not be empty.";
        } else if (ad.categoryId == null || ad.categoryId.isEmpty() || ad.subCategoryId == null || ad.subCategoryId.isEmpty()) {
            message = "Please choose a category and subcategory.";
        } else if (descriptionEdit.getText().toString().trim().isEmpty()) {
            message = "The description must not be empty.";
        }
        if (!message.isEmpty()) {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if (!User.getInstance().isLoggedIn()) {
            new LoginFragment().show(getSupportFragmentManager(), "login");
            return;
        }
        ad.adDescription = HtmlUtility.Encode(Html.toHtml(descriptionEdit.getText()));

        JsonObject args = new JsonObject();
        args.addProperty("adID", ad.adId);
        args.addProperty("memberID", User.getInstance().userId);
        args.addProperty("siteID", AppProperties.property(this, "SiteId"));
        args.addProperty("title", ad.title);
        args.addProperty("categoryID", ad.categoryId);
        args.addProperty("subCategoryID", ad.subCategoryId);
        args.addProperty("price", ad.price);
        args.addProperty("priceDescriptor", ad.priceDescriptor);
        args.addProperty("description", ad.adDescription);
        args.addProperty("city", ad.city);
        args.addProperty("state", ad.state);
        args.addProperty("country", ad.country);
        args.addProperty("contactMe", ad.contactMe ? "True" : "False");
        args.addProperty("expirationDate", ad.expirationDate);
        args.addProperty("imageFile", ad.imageURL == null ? "" : ad.imageURL);
        args.addProperty("attachment", ad.attachment == null ? "" : ad.attachment);
        JsonObject input = new JsonObject();
        input.add("args", args);
        RequestParams params = new RequestParams();
        params.put("args", input.toString());

        setStatusDialog(null, "Saving Ad...");
        new RestClient(this).post("jSaveClassifiedAd", params, new RestClientResponseHandler() {
            @Override
            public void onSuccess(JsonObject response) {
                JsonArray rows = response.getAsJsonArray("Table");
                if (rows != null && rows.size() > 0 && JsonUtility.parseInt(rows.get(0).getAsJsonArray(), 0) > 0) {
                    dismissStatusDialog(false);
                    Toast.makeText(AdManagementActivity.this, "Your ad was saved.", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    onFailure();
                }
            }

            @Override
            public void onFailure() {
                dismissStatusDialog(true);
                Toast.makeText(AdManagementActivity.this, "There was an error saving your ad. Please try again later.", Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onDialogPositiveClick(AppCompatDialogFragment dialog) {
        if (dialog.getClass() == LoginFragment.class) {
            User.getInstance().requestUploadToken(this);
            if (editing) {
                getAd();
            }
        }
    }

    @Override
    public void onDialogNegativeClick(AppCompatDialogFragment dialog) {
        if (dialog.getClass() == LoginFragment.class && !User.getInstance().isLoggedIn()) {
            finish();
        }
    }
}
