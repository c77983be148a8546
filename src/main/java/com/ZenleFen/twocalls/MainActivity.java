package com.ZenleFen.twocalls;

import android.app.Fragment;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ShareActionProvider;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * Single activity that stores two numbers and dials them one after the other: the first through
 * the call button, the second from the call-state listener once the first call goes idle.
 */
public class MainActivity extends FragmentActivity {

	/**
	 * Preferences file holding the keys "firstNumber" and "secondNumber"; the fragment reads them
	 * on view creation and savePhoneNumbers writes them.
	 */
	public static final String PREFS_NAME = "TwoCallsPrefs";
	private String mPrefixUri;
	SharedPreferences mSharedPref;
	/**
	 * Static, so the listener and the click handlers share one copy; the listener compares
	 * mCurrentCall to these by reference, not by content.
	 */
	private static String sFirstNumberStr;
	private static String sSecondNumberStr;
	/**
	 * Holds the very same String object as sFirstNumberStr or sSecondNumberStr, which lets the
	 * listener tell which call is running by reference equality.
	 */
	private String mCurrentCall;
	private EditText mEditTxtFirstCall;
	private EditText mEditTxtSecondCall;
	private TextView mContact1_name;
	private TextView mContact2_name;
	private ImageView mImageContact1;
	private ImageView mImageContact2;
	private ShareActionProvider mShareActionProvider;
	private Intent mShareIntent;
	private Intent mCallIntent;
	ContentResolver contentResolver;
	/**
	 * Request codes for the contact picker; onActivityResult uses them to pick which field the
	 * chosen contact fills.
	 */
	private final int PICK_CONTACT_FIRST_BTN = 1;
	private final int PICK_CONTACT_SECOND_BTN = 2;
	private ImageButton mImgBtnSearchContact1;
	private ImageButton mImgBtnSearchContact2;
	private Button mCallBtn;
	private Button mClearBtn;
	private ImageButton mSwapImgBtn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The saved state isn't handed on: the framework can't rebuild the inner PlaceholderFragment
		// from it, so a new fragment is added on every creation.
		super.onCreate(null);
		setContentView(R.layout.activity_main);
		
		// Prefix for the call Uri, so a number such as 555123 becomes "tel:555123".
		mPrefixUri = "tel:";		
		createShareIntent();

		getFragmentManager().beginTransaction()
				.add(R.id.container, new PlaceholderFragment()).commit();
		
	}
	
	
	private void createShareIntent() {
		mShareIntent = new Intent();
		mShareIntent.setAction(Intent.ACTION_SEND);
		mShareIntent.setType("text/plain");
		mShareIntent.putExtra(Intent.EXTRA_SUBJECT, "Link to app \"Two calls\" in Google Play store");
		mShareIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.ZenleFen.twocalls");
	}
	
	// creates action menu with about and share functions
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
				
		// Locate MenuItem with ShareActionProvider
	    MenuItem item = menu.findItem(R.id.menu_item_share);

	    // Fetch and store ShareActionProvider
	    mShareActionProvider = (ShareActionProvider) item.getActionProvider();
	    
	    // Attach an intent to this ShareActionProvider.  You can update this at any time,
	    // like when the user selects a new piece of data they might like to share.
	    if (mShareActionProvider != null ) {
	        // Without this intent the share item has nothing to send.
	        mShareActionProvider.setShareIntent(mShareIntent);
	    } 
	    
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue;
		switch (item.getItemId()) {
			case R.id.action_about:
	 
		        popUpMessage popupMessage = new popUpMessage();
		        popupMessage.show(getFragmentManager(), getResources().getString(R.string.app_description));
		 
		        retValue = true;
				break;
			default:
				retValue = super.onOptionsItemSelected(item);
		}
		
		return retValue;
	}
	
	
	/**
	 * handles change of call state during phone call (outgoing calls)
	 * when first call ends lunches second call, when second call ends - closes the app.
	 */
	private class CustomPhoneListener extends PhoneStateListener {
		
		/**
		 * Set on OFFHOOK and cleared after the first call is handled, so an IDLE with no call
		 * before it does not dial or finish the activity.
		 */
		private boolean onCall = false;

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {

			switch (state) {
		
				// if there is no active call (call was turned from active to inactive)
				case TelephonyManager.CALL_STATE_IDLE:
					// if phone on State - call was turned from active to inactive
					if (onCall == true) {						
						
						// Reference comparison: true only while mCurrentCall is the same object as
						// sFirstNumberStr, as set by the call button.
						if (mCurrentCall == sFirstNumberStr) {
							
							// Switching to the second number first means the next IDLE takes the
							// branch below and finishes the activity instead of dialing again.
							mCurrentCall = sSecondNumberStr;
							// When the second field is empty there is no second call, so the
							// activity closes straight after the first call.
							if (!sSecondNumberStr.isEmpty() && sSecondNumberStr != "") {
								// makes a new phone call with the second phone number
								mCallIntent.setData(Uri.parse(
										new StringBuilder(mPrefixUri).append(mCurrentCall).toString()));
								// mCallIntent was created by the call button; only its data Uri is
								// replaced here.
								startActivity(mCallIntent);									
							}
							// if there is no second call to lunch - close the app
							else {
								closeAppAndShowMsg();							
							}

							// Cleared so the IDLE that can follow a new dial does not count as the
							// end of a call until OFFHOOK is seen again.
							onCall = false;
							
						}
						
						// if phone on State and call turned from active to inactive 
						// when second call is active ends application 
						else if (mCurrentCall == sSecondNumberStr) {
							closeAppAndShowMsg();							
						}
	
					}// if onCall
					break;

				// if there is an active call (call was turned from inactive to active)
				case TelephonyManager.CALL_STATE_OFFHOOK:
					// if the call was from inactive state to active state -
					// second call is happening 
					if (mCurrentCall == sSecondNumberStr) {
						if (!sSecondNumberStr.isEmpty() && sSecondNumberStr != "") {
							Toast.makeText(MainActivity.this,
									R.string.dialing_msg, Toast.LENGTH_SHORT)
									.show();
						}

					}
					onCall = true;
					break;

				default:
					// Ringing counts as no outgoing call being active.
					onCall = false;
					break;
			}

		}
		
		private void closeAppAndShowMsg() {
			Toast.makeText(MainActivity.this, R.string.close_app, Toast.LENGTH_SHORT)
				.show();
			
			MainActivity.this.finish();			
		}
		
	}

	/**
	 * A placeholder fragment containing a simple view.
	 */
	public class PlaceholderFragment extends Fragment {

		private CustomPhoneListener mPhoneListener;

		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_main, container,
					false);

			// Get a SharedPreferences object
			mSharedPref = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			// Missing keys give "" so both fields start empty on the first run.
			sFirstNumberStr = mSharedPref.getString("firstNumber", "");
			sSecondNumberStr = mSharedPref.getString("secondNumber", "");

			mEditTxtFirstCall = (EditText) rootView
					.findViewById(R.id.first_number_text);
			mEditTxtSecondCall = (EditText) rootView
					.findViewById(R.id.second_number_text);

			mEditTxtFirstCall.setText(sFirstNumberStr);
			mEditTxtSecondCall.setText(sSecondNumberStr);

			mCallBtn = (Button) rootView.findViewById(R.id.btn_call);
			mClearBtn = (Button) rootView.findViewById(R.id.btn_reset_numbers);
			mImgBtnSearchContact1 = (ImageButton) rootView.findViewById(R.id.contact_image_button1);
			mImgBtnSearchContact2 = (ImageButton) rootView.findViewById(R.id.contact_image_button2);
			mSwapImgBtn = (ImageButton) rootView.findViewById(R.id.swap_img_btn);
			
			mContact1_name = (TextView) rootView.findViewById(R.id.contact1_name);
			mContact2_name = (TextView) rootView.findViewById(R.id.contact2_name);

			contentResolver = getContentResolver();
			mImageContact1 = (ImageView) rootView.findViewById(R.id.imageContact1);
			mImageContact2 = (ImageView) rootView.findViewById(R.id.imageContact2);
			
			// Look up the AdView as a resource and load a request.
		    AdView adView = (AdView) rootView.findViewById(R.id.adView);
		    AdRequest adRequest = new AdRequest.Builder().build();
		    adView.loadAd(adRequest);
						
			// register on call state change listener
			mPhoneListener = new CustomPhoneListener();
			TelephonyManager telephonyManager = (TelephonyManager) getActivity()
					.getSystemService(Context.TELEPHONY_SERVICE);
			// Removed again in onDestroyView, so a closed or recreated activity stops following calls.
			telephonyManager.listen(mPhoneListener,
					PhoneStateListener.LISTEN_CALL_STATE);

			setTextViewForContactNumber(mContact1_name, sFirstNumberStr);
			setTextViewForContactNumber(mContact2_name, sSecondNumberStr);
			
			// An empty number gives photo id 0, which is still passed on and queried.
			getContactThumbnail(GetContactPhotoId(sFirstNumberStr), mImageContact1);
			getContactThumbnail(GetContactPhotoId(sSecondNumberStr), mImageContact2);
			
			// call button listener
			mCallBtn.setOnClickListener(new View.OnClickListener() {
		        
				public void onClick(View v) {
					try {
						// set first number call to string
						sFirstNumberStr = mEditTxtFirstCall.getText()
								.toString();
						// Same object as sFirstNumberStr, so the listener's reference test matches
						// when the first call ends.
						mCurrentCall = sFirstNumberStr;

						// set second number call to string
						sSecondNumberStr = mEditTxtSecondCall.getText()
								.toString();
						
						// if both numbers are empty prints message and exit from onClick
						if (sFirstNumberStr.isEmpty() && sSecondNumberStr.isEmpty()) {
							Toast.makeText(getApplicationContext(),
									R.string.no_number_msg, Toast.LENGTH_LONG)
									.show();
						}
						else {
							
							// Saves the field text before dialing, so the numbers survive when the
							// activity is finished.
							savePhoneNumbers();
							
			                // With the first field empty the second number is dialed at once, so
			                // the listener closes the app when that call ends.
			                if (sFirstNumberStr.isEmpty()) {
			                	mCurrentCall = sSecondNumberStr;
			                }
			                mCallIntent = new Intent(Intent.ACTION_CALL, 
			                		Uri.parse(new StringBuilder(mPrefixUri).append(mCurrentCall).toString()));  
			                startActivity(mCallIntent); 
			                // Stays disabled until the activity is created again.
			                mCallBtn.setEnabled(false);
			            }
					}
					catch (Exception e) {
						Toast.makeText(getApplicationContext(),
								R.string.failed_call, Toast.LENGTH_SHORT)
								.show();
						e.printStackTrace();
					}
				}
			});
		
			// set contact from contact list to first number
			mImgBtnSearchContact1.setOnClickListener(new View.OnClickListener() {				
				
				public void onClick(View v) {					
					
					Intent intent = new Intent(Intent.ACTION_PICK,
							ContactsContract.Contacts.CONTENT_URI);
					startActivityForResult(intent, PICK_CONTACT_FIRST_BTN);

				}
			});
			
			// set contact from contact list to second number
			mImgBtnSearchContact2.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_PICK,
							ContactsContract.Contacts.CONTENT_URI);
					startActivityForResult(intent, PICK_CONTACT_SECOND_BTN);
				}
			});
			
			// clear button
			mClearBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mContact1_name.setText("");
					mContact2_name.setText("");
					mEditTxtFirstCall.setText("");
					mEditTxtSecondCall.setText("");
					mImageContact1.setVisibility(View.INVISIBLE);
					mImageContact2.setVisibility(View.INVISIBLE);
					// Persists the cleared fields, so both numbers load as "" next time.
					savePhoneNumbers();
				}
			});
			
			mSwapImgBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The fields are swapped before saving, so the saved values follow the new
					// order.
					swapContacts();	
					savePhoneNumbers();
				}
			});

			mEditTxtFirstCall.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// when focus is not on the text view
					if (!hasFocus) {
						setTextViewForContactNumber(mContact1_name, mEditTxtFirstCall.getText().
								toString());
						
						getContactThumbnail(GetContactPhotoId(
								mEditTxtFirstCall.getText().toString()),
								mImageContact1);
						
						savePhoneNumbers();
					}
				}
			});

			mEditTxtSecondCall.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// when focus is not on the text view
					if (!hasFocus) {
						setTextViewForContactNumber(mContact2_name, mEditTxtSecondCall.getText()
								.toString());
						
						getContactThumbnail(GetContactPhotoId(
								mEditTxtSecondCall.getText().toString()),
								mImageContact2);
						
						savePhoneNumbers();
					}
				}
			});

			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

			return rootView;
		}

		@Override
		public void onDestroyView() {
			super.onDestroyView();
			((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(mPhoneListener,
					PhoneStateListener.LISTEN_NONE);
		}
		
		// swap between display names and phone numbers of the two contacts,
		// swap contacts pictures if exists
		private void swapContacts() {
			String firstContactNumber = mEditTxtFirstCall.getText().toString();
			String secondContactNumber = mEditTxtSecondCall.getText().toString();
			
			// Photos and names are set from the values read above, before the field text is
			// swapped.
			getContactThumbnail(GetContactPhotoId(secondContactNumber), mImageContact1);
			getContactThumbnail(GetContactPhotoId(firstContactNumber), mImageContact2);
			
			setTextViewForContactNumber(mContact1_name, secondContactNumber);
			setTextViewForContactNumber(mContact2_name, firstContactNumber);
			mEditTxtFirstCall.setText(secondContactNumber);
			mEditTxtSecondCall.setText(firstContactNumber);
		}
		
	
		// set display name of contact by phone number
		// used when phone number is in text views first call or second call
		// when phone call number is empty display empty name
		private void setTextViewForContactNumber(
				TextView txtViewContactName, String contactNumber) {				

			// Skips the contact lookup for an empty number and shows an empty name.
			if (contactNumber.isEmpty()) {
				txtViewContactName.setText(contactNumber);
			}
			else {
				txtViewContactName.setText(getContactDisplayNameByNumber(contactNumber));
			}				
		}
		
		// get contact name from phone number
		public String getContactDisplayNameByNumber(String number) {
			
		    String[] CONTACT_NAME_PROJECTION = new String[] {
		    	ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME };
		    
		    
		    // The number is Uri-encoded so characters such as '#' or spaces stay in the path
		    // segment.
		    Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
		    		Uri.encode(number));

		    String name = ""; 
		    Cursor contactLookup = contentResolver.query(
		    		uri, CONTACT_NAME_PROJECTION, null, null, null);
		    
		    try {
		    	// With no matching contact the empty name is returned.
		    	if (contactLookup != null && contactLookup.getCount() > 0) {
		    		contactLookup.moveToNext();		    		
		    		// Takes only the first match when several contacts share the number.
		    		name = contactLookup.getString(contactLookup.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
		    	}
		    } 
		    finally {	    	
			    if (contactLookup != null) {
			    	contactLookup.close();
			    }
		    }
		    
		    return name;
		}
		
		// save phone numbers in first call and second call text views
		public void savePhoneNumbers() {			
			SharedPreferences.Editor editor = mSharedPref.edit();

			editor.putString("firstNumber", mEditTxtFirstCall.getText().toString());
			editor.putString("secondNumber", mEditTxtSecondCall.getText().toString());				
			// commit writes synchronously, so the numbers are on disk before a call is started or
			// the activity ends.
			editor.commit();
		}

		// gets contact photo id using contact phone number
	    public Integer GetContactPhotoId( String phoneNumber ) {
	        
	    	// Stays 0 for an empty number or when no contact matches.
	    	Integer nPhotoId = 0;
	        
	    	// if phone number field is not empty
	        if (!phoneNumber.isEmpty()) {
	        	
		    	String[] PHOTO_ID_PROJECTION = new String[] { 
		    	    ContactsContract.Contacts.PHOTO_ID };

		        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber)); 
		        Cursor cursor = contentResolver.query(
		        		uri, PHOTO_ID_PROJECTION, null, null, null); 
		        
		        try 
		        { 
		            if (cursor.moveToFirst()) {
		            	nPhotoId = cursor.getInt(
		            			cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_ID)); 
		            }
		        } 
		        finally 
		        { 
		            cursor.close(); 
		        }
	        }
	        
	        return nPhotoId;    
	    }
	    
		// load contact thumbnail image to view
		void getContactThumbnail(int thumbnailId, ImageView imgView) {
			
			// if visibility of the imgView is not gone
			if(imgView.getVisibility() != View.GONE) {			
				
			        String[] PHOTO_BITMAP_PROJECTION = new String[] {
			        		ContactsContract.Data.DATA15};

			        // Looks up the photo id as a Data row id; the image is then loaded from that
			        // same row Uri.
			        Uri uri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, thumbnailId);

			        Cursor cursor = contentResolver.query(uri, PHOTO_BITMAP_PROJECTION, null, null, null);

			        try {
			        	imgView.setVisibility(View.INVISIBLE);			        
			           
			            if (cursor != null && cursor.getCount()>0 && cursor.moveToFirst()) {
			                imgView.setImageURI(uri);
			                imgView.setVisibility(View.VISIBLE);
			            }
			        } finally {
			            cursor.close();
			        }
			}
		}
		
		// handle picked contact intent result
		public void onActivityResult(int reqCode, int resultCode, Intent data) {
			super.onActivityResult(reqCode, resultCode, data);

			String phoneNumber = null;

			Uri uri;

			// A cancelled picker returns a result other than RESULT_OK and changes nothing.
			if (resultCode == RESULT_OK) {

				uri = data.getData();
				Cursor cursor = getContentResolver().query(uri, null, null,
						null, null);
				while (cursor.moveToNext()) {

					String name = cursor.getString(cursor
							.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

					String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
					
					Log.d("contact", " contact id: " + contactId);
					// checks if the contact has a phone number
					int hasPhone = cursor
							.getInt(cursor
									.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
					Log.d("contact", " has phone: " + hasPhone);
					
					// Contacts without a phone number leave the fields as they are.
					if (hasPhone == 1) {

						Log.d("contact", " IN if");
						// loop for multiple numbers
						Cursor phones = getContentResolver().query(
								ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
								null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = "
										+ contactId, null, null);

						// When a contact has several numbers, the last row read is the one used.
						while (phones.moveToNext()) {
							phoneNumber = phones
									.getString(phones
											.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
						} // while phones
						
						// close cursor phones
						phones.close();

						switch (reqCode) {
						case (PICK_CONTACT_FIRST_BTN):
							mEditTxtFirstCall.setText(phoneNumber);
							mContact1_name.setText(name);
							getContactThumbnail(GetContactPhotoId(phoneNumber), mImageContact1);															
							break;
						case (PICK_CONTACT_SECOND_BTN):
							mEditTxtSecondCall.setText(phoneNumber);
							mContact2_name.setText(name);
							getContactThumbnail(GetContactPhotoId(phoneNumber), mImageContact2);							
							break;
						default:
							Log.d("contact", "other activity intent started");
							break;
						}

						 
					} // if has phone
										
					Log.d("contact", "contact name: " + name);
					Log.d("contact", "contact phone number : " + phoneNumber);
				} // while cursor
				cursor.close();

			} // if result ok

		}

	}

}
