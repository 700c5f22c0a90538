/*
 * Runs a login dialog that saves the typed username and password to shared preferences and posts
 * them to the jLoginMember call. The result goes both to those preferences and to the User
 * singleton. login() also works with no visible dialog: given a callback, it uses the stored
 * credentials and reports success through AutoLoginCallback instead of showing messages or
 * dismissing. A static shown flag, set in onAttach and show and cleared in onDetach, stops show
 * from opening a second copy. The host activity must implement LoginDialogListener, which hears
 * about cancel and successful sign-in.
 */
package com.syrefen.dentaltown.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.syrefen.dentaltown.MainActivity;
import com.syrefen.dentaltown.R;
import com.syrefen.dentaltown.models.User;
import com.syrefen.dentaltown.utils.AppProperties;
import com.syrefen.dentaltown.utils.RestClient;
import com.syrefen.dentaltown.utils.RestClientResponseHandler;
import com.google.gson.JsonObject;
import com.loopj.android.http.RequestParams;

import java.util.Date;

/**
 * Fragment for handling login.
 */
public class LoginFragment extends AppCompatDialogFragment {

	/**
	 * Progress dialog up only while a dialog-driven login request runs; both response handlers
	 * dismiss it and set it back to null.
	 */
	ProgressDialog statusDialog;
	public static final String USER_PREFS = "UserPreferences";

	/**
	 * Set in onStart and read by verifyFields, so a sign-in attempt needs onStart to have run.
	 */
	private EditText passwordText;

	/**
	 * Shared by all instances; the two accessors below read and write it under the class lock.
	 */
	private static Boolean shown = false;
	public static synchronized Boolean isShown() {
		return shown;
	}
	public static synchronized void setShown(boolean s) {
		shown = s;
	}

	/**
	 * Told the outcome of a login started with a callback. It gets false for empty stored
	 * credentials, a response with no login object, or a non-positive status or member id.
	 */
	public interface AutoLoginCallback {
	    public void autoLoginCallback(Boolean success);
	}

	/**
	 * The activity that creates an instance of this dialog fragment must
	 * implement this interface in order to receive event callbacks.
	 * Each method passes the DialogFragment in case the host needs to query it.
	 */
	public interface LoginDialogListener {
		public void onDialogPositiveClick(AppCompatDialogFragment dialog);
	    public void onDialogNegativeClick(AppCompatDialogFragment dialog);
	}
	
	// Use this instance of the interface to deliver action events
    LoginDialogListener mListener;

    @Override
	public void onAttach(Activity activity) {
		// Attaching counts as shown, so any show() call is refused while an instance is attached.
		setShown(true);
    	super.onAttach(activity);
	        // Verify that the host activity implements the callback interface
	        try {
	            // Instantiate the LoginDialogListener so we can send events to the host
	            mListener = (LoginDialogListener) activity;
	        } catch (ClassCastException e) {
	            // The activity doesn't implement the interface, throw exception
	            throw new ClassCastException(activity.toString()
	                    + " must implement LoginDialogListener");
	        }
	    }
	
	@Override
	public void onDetach(){
		// Clears the flag so a later show() may open the dialog again.
		setShown(false);
		super.onDetach();
	}
	
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View view = inflater.inflate(R.layout.dialog_login, null);
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(view)
        // Add action buttons
               .setPositiveButton(R.string.signin, new DialogInterface.OnClickListener() {
                    // Left empty because AlertDialog closes itself after a button's listener runs.
                    // onStart replaces this button's click handler so a failed sign-in keeps the
                    // dialog open.
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
               .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                	   // Closes the dialog before telling the host the user cancelled.
                	   LoginFragment.this.getDialog().cancel();
                	   mListener.onDialogNegativeClick(LoginFragment.this);
                   }
               });      
        return builder.create();
    }
    
    @Override
    public void onStart()
    {
        super.onStart();

        final AlertDialog d = (AlertDialog)getDialog();
        // Without a dialog (login() used for auto-login) no handlers are wired.
        if(d != null)
        {
            // By onStart the dialog has been shown, so getButton returns the real button whose
            // listener can be replaced.
            Button positiveButton = d.getButton(Dialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {

                	verifyFields(d);

                }
            });

            EditText passwordField = (EditText)d.findViewById(R.id.password);
            passwordText = passwordField;
            passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // IME_NULL is reported for the Enter key, so Enter in the password field
                    // submits like the sign-in button; returning true consumes the key.
                    if (actionId == EditorInfo.IME_NULL) {
                    	verifyFields(d);
                    	return true;
                    }
                    return false;
                }
            });

            Button forgotPassButton = (Button)d.findViewById(R.id.forgotPassword);
            forgotPassButton.setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
                            ForgotPasswordFragment dialog = new ForgotPasswordFragment();
                            // Shown through the activity's framework FragmentManager, not the one
                            // this fragment belongs to.
                            dialog.show(getActivity().getFragmentManager(), "forgotpassword");
						}
					});

			Button signUpButton = (Button)d.findViewById(R.id.signup);
			signUpButton.setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String url = "https://" +
									AppProperties.property(getActivity(), "AppName").toLowerCase() +
									".com/register";
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

							// Prefer the Chrome browser
							intent.setPackage("com.android.chrome");
							try {
								startActivity(intent);
							} catch (Exception ex) {
								// Chrome browser presumably not installed so allow user to choose instead
								intent.setPackage(null);
								startActivity(intent);
							}
						}
					});
        }
    }

    /**
     * Saves the typed values first because login() reads the credentials from preferences, not
     * from the fields. It then hides the keyboard and starts a dialog-driven login with no
     * callback.
     */
    private void verifyFields(Dialog d) {
    	EditText usernameText = (EditText)d.findViewById(R.id.username);
        TextView errorLabel = (TextView)d.findViewById(R.id.error);
        errorLabel.setText("");

    	String username = usernameText.getText().toString();
    	String password = passwordText.getText().toString();

        SharedPreferences.Editor editor = getActivity().getSharedPreferences(USER_PREFS, 0).edit();
		editor.putString("username", username);
		editor.putString("password", password);
		// commit writes synchronously, so the values are stored before login() reads the same
		// preferences.
		editor.commit();

        usernameText.clearFocus();
        passwordText.clearFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(usernameText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(passwordText.getWindowToken(), 0);

        login(getActivity(), null);
    }

    /**
     * d is the dialog when one is showing. A null d means no progress dialog, error label or
     * toasts, and callback, when given, takes the place of the dialog's own success handling. A
     * null activity ends the call with nothing reported.
     */
    public void login(final Activity activity, final AutoLoginCallback callback) {
        final AlertDialog d = ((AlertDialog)getDialog());
        if (activity == null) { return; }
        final SharedPreferences prefs = activity.getSharedPreferences(USER_PREFS, 0);
        final String username = prefs.getString("username", "");
        final String password = prefs.getString("password", "");

        // Either field empty stops before any request. With a callback it reports false;
        // otherwise, if a dialog is up, it toasts, naming the username when both are empty.
        if (username.length() <= 0 || password.length() <= 0) {
            Log.d("Dentaltown", "Username or Password is length of 0");
            if (callback != null) { callback.autoLoginCallback(false); }
            else if (d != null)
            { Toast.makeText(activity, (username.length() == 0) ? "Please enter your username..." : "Please enter your password...", Toast.LENGTH_SHORT).show(); }
            return;
        }

        RequestParams params = new RequestParams();
        params.put("siteid", AppProperties.property(activity, "SiteId"));
        params.put("pswd", password);
        params.put("login", username);

        // The error label exists only with a dialog; it is cleared and hidden until a failure
        // reason is set.
        TextView errorLabel = (d == null) ? null : (TextView)d.findViewById(R.id.error);
        if (d != null) {
            // Indeterminate and not cancelable, so the user cannot dismiss it while the request
            // runs.
            statusDialog = ProgressDialog.show(activity, "Please wait...", "Logging In", true, false);
        	errorLabel.setText("");
        	errorLabel.setVisibility(View.GONE);
        }

        RestClient client = new RestClient(activity);
        client.post(true, "jLoginMember", params, new RestClientResponseHandler() {

        	@Override
        	public void onSuccess(JsonObject response) {
        		JsonObject login_obj = response.getAsJsonObject("login");
				if (statusDialog != null) {
					statusDialog.dismiss();
					statusDialog = null;
				}

        		if (login_obj != null) {
					Boolean successfulLogin = false;
        			String token = "";
					int memberid = 0;
					Boolean isAdmin = false;
					Boolean isVerified = false;
					Boolean isTimeout = false;
        			// Success needs both status and memberID above zero. For example, status 1
        			// with memberID 0 fails and lands in the default branch, which shows the
        			// server's message.
        			int status = login_obj.getAsJsonPrimitive("status").getAsInt();

        			
        			memberid = login_obj.getAsJsonPrimitive("memberID").getAsInt();
        			if (status > 0 && memberid > 0) {

        				token = login_obj.getAsJsonPrimitive("token").getAsString();
            			isAdmin = login_obj.getAsJsonPrimitive("isAdmin").getAsBoolean();
            			isVerified = login_obj.getAsJsonPrimitive("isVerified").getAsBoolean();
            			isTimeout = login_obj.getAsJsonPrimitive("isTimeout").getAsBoolean();
						successfulLogin = true;
        			} else {
        				// Reasons appear only with a dialog; a callback caller gets only the false
        				// result.
        				if (d != null) {
        					String reason = "";
        					switch (status) {
        	                	case -5:
        	                		reason = "Your account is not approved to access "
        			                         + AppProperties.property(activity, "AppName") + ".";
        	                		break;
        		                case -4:
        		                	reason = "Your account is not registered to access "
        		                             + AppProperties.property(activity, "AppName") + ".";
        		                	break;
        		                case -3:
        		                	reason = "Your account is waiting for approval to access "
        		                			 + AppProperties.property(activity, "AppName") + ".";
        		                	break;
        		                case -2:
        		                	reason = "Your account has been banned from "
        		                	 + AppProperties.property(activity, "AppName") + ".";
        		                	break;
        		                case -1:
        		                	reason = "Your account is not currently active on "
        		                			 + AppProperties.property(activity, "AppName") + ".";
        		                	break;
        		                case 0:
        		                	reason = "Invalid Username or Password";
        		                	break;
        		                default:
        		                	// A positive status without a member id carries its own message
        		                	if (status > 0) {
        		                		reason = login_obj.getAsJsonPrimitive("message").getAsString();
        		                	} else {
        		                		reason = "Invalid Username or Password";
        		                	}
        		                	break;
        		            }
        					errorLabel.setText(reason);
        					errorLabel.setVisibility(View.VISIBLE);
        				}
        			}
					//SharedPreferences values in case the user navigates the app before we can push them to the user's singleton
					SharedPreferences.Editor edit = activity.getSharedPreferences(LoginFragment.USER_PREFS, 0).edit();
					edit.putString("token", token);
					edit.putBoolean("isAdmin", isAdmin);
					edit.putString("username", username);
					edit.putBoolean("isVerified", isVerified);
					edit.putBoolean("isTimeout", isTimeout);
					edit.putString("password", password);
					// A member id of zero or less is stored as 0.
					int id = (memberid > 0) ? memberid : 0;
					String memberId = Integer.toString(id);
					edit.putString("memberId", memberId);
					edit.apply();

					// The singleton gets the same values and a new login time, then loads the
					// profile for that member id.
					User user = User.getInstance();
					user.username = username;
					user.token = token;
					user.isAdmin = isAdmin;
					user.isVerified = isVerified;
					user.isTimeout = isTimeout;
					user.userId = memberId;
					user.loginTime = new Date();
					user.getUserProfile(activity);
					MainActivity mainActivity = MainActivity.getMainActivityInstance();
					// Refreshes the main screen's member header if the main activity instance
					// exists.
					if (mainActivity != null) { mainActivity.updateMemberHeader(); }
					// With a callback, the result goes there and the dialog is left alone. Without
					// one, only success notifies the host and dismisses; a failure leaves the
					// dialog open showing its reason.
					if (callback != null) { callback.autoLoginCallback(successfulLogin); }
					else {
						if (successfulLogin) {
							// Send the positive button event back to the host activity
							mListener.onDialogPositiveClick(LoginFragment.this);
							dismiss();
						}
					}
        		} else {
					// A response with no login object reports false to a callback; with a dialog
					// nothing is shown beyond closing the progress dialog.
					if (callback != null) { callback.autoLoginCallback(false); }
				}
			}

        	@Override
        	public void onFailure() {
				// If a progress dialog was up it is closed; the callback is told false only when
				// there was no progress dialog.
				if (statusDialog != null) {
					statusDialog.dismiss();
					statusDialog = null;
				} else if (callback != null) { callback.autoLoginCallback(false); }

        	}
        });
    }
    
    @Override
    public void show(FragmentManager manager, String tag) {
    	if(isShown()) return;
    	setShown(true);
    	Fragment currentDialog = manager.findFragmentByTag(tag);
		if (currentDialog == null) {
			try{
				super.show(manager, tag);
			} catch (Exception e) {
				setShown(false);
				e.printStackTrace();
			}
		} else {
			if(currentDialog.getActivity() != getActivity()) {
				super.show(manager, tag);
			}
		}
    }

}
