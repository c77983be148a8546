package com.ZenleFen.twocalls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.widget.ActivityChooserModel;
import android.widget.ImageView;
import android.widget.ShareActionProvider;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import standin.ContactsProviderStandIn;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Kept so a test can recreate or destroy the same activity; activity must be reassigned after
	 * recreate, because the old instance is gone.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void setUp() {
		Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
		// A 4x4 PNG gives Ann a real photo; assertContact checks for width 4 to prove the shown
		// image came from the provider.
		Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream photo = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, photo);
		// Ann has a photo and one number, Bob two numbers and no photo, and Cid no number at all,
		// which the pick tests use as a contact without a phone.
		ContactsProviderStandIn.add(7, "Ann", photo.toByteArray(), "555001");
		ContactsProviderStandIn.add(8, "Bob", null, "555002", "555003");
		ContactsProviderStandIn.add(9, "Cid", null);
	}

	private void start(String first, String second) {
		// commit writes synchronously, so the numbers are stored before setup runs the activity's
		// start.
		prefs().edit().putString("firstNumber", first).putString("secondNumber", second).commit();
		// setup runs create, start and resume, so views, listeners and the options menu are live
		// when it returns.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	private SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication()
				.getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE);
	}

	private TextView text(int id) {
		return (TextView) activity.findViewById(id);
	}

	private void assertContact(String number, String name, boolean photo, int numberId,
			int nameId, int imageId) {
		assertEquals(number, text(numberId).getText().toString());
		assertEquals(name, text(nameId).getText().toString());
		ImageView image = (ImageView) activity.findViewById(imageId);
		// With no photo the image must be INVISIBLE, not GONE, so any other hidden state fails
		// here.
		assertEquals(photo ? View.VISIBLE : View.INVISIBLE, image.getVisibility());
		if (photo) {
			assertEquals(4, image.getDrawable().getIntrinsicWidth());
		}
	}

	private void assertFirst(String number, String name, boolean photo) {
		assertContact(number, name, photo, R.id.first_number_text, R.id.contact1_name,
				R.id.imageContact1);
	}

	private void assertSecond(String number, String name, boolean photo) {
		assertContact(number, name, photo, R.id.second_number_text, R.id.contact2_name,
				R.id.imageContact2);
	}

	private void assertSaved(String first, String second) {
		// A null default makes a missing key fail against an expected empty string.
		assertEquals(first, prefs().getString("firstNumber", null));
		assertEquals(second, prefs().getString("secondNumber", null));
	}

	private void callState(int state) {
		TelephonyManager telephony =
				(TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		// Each state change reaches the activity's call-state listener straight away, so callers
		// must push OFFHOOK before IDLE to mark a finished call.
		shadowOf(telephony).setCallState(state);
	}

	private String nextCall() {
		// Each started intent is handed out only once, so repeated calls walk through the dials in
		// order and return null when none are left.
		Intent call = shadowOf(activity).getNextStartedActivity();
		if (call == null) {
			return null;
		}
		// Checking the action keeps a picker or other started activity from being taken for a
		// dial.
		assertEquals(Intent.ACTION_CALL, call.getAction());
		return call.getDataString();
	}

	@Test
	public void startShowsSavedNumbersWithTheirContacts() {
		start("555001", "555003");
		assertFirst("555001", "Ann", true);
		assertSecond("555003", "Bob", false);
	}

	@Test
	public void startWithUnknownOrNoNumbersShowsNoContacts() {
		start("", "123");
		assertFirst("", "", false);
		assertSecond("123", "", false);
	}

	@Test
	public void callDialsBothNumbersOneAfterTheOther() {
		start("", "");
		text(R.id.first_number_text).setText("555001");
		text(R.id.second_number_text).setText("555002");
		activity.findViewById(R.id.btn_call).performClick();
		assertSaved("555001", "555002");
		assertEquals("tel:555001", nextCall());

		// OFFHOOK then IDLE ends the first call, and only then is the second number dialled; the
		// activity stays open in between.
		callState(TelephonyManager.CALL_STATE_OFFHOOK);
		callState(TelephonyManager.CALL_STATE_IDLE);
		assertEquals("tel:555002", nextCall());
		assertFalse(activity.isFinishing());

		callState(TelephonyManager.CALL_STATE_OFFHOOK);
		// On the second call, OFFHOOK shows the dialing message and IDLE shows the close message
		// and finishes the activity, with no third dial.
		assertEquals(activity.getString(R.string.dialing_msg), ShadowToast.getTextOfLatestToast());
		callState(TelephonyManager.CALL_STATE_IDLE);
		assertEquals(activity.getString(R.string.close_app), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
		assertNull(nextCall());

		// once closed, the app takes no part in the calls that follow
		controller.pause().stop().destroy();
		// Clearing old toasts lets a zero count show that the destroyed activity no longer listens
		// to call states.
		ShadowToast.reset();
		callState(TelephonyManager.CALL_STATE_OFFHOOK);
		callState(TelephonyManager.CALL_STATE_IDLE);
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void callWithOnlyTheSecondNumberDialsItAndClosesAfterIt() {
		start("", "555002");
		activity.findViewById(R.id.btn_call).performClick();
		assertEquals("tel:555002", nextCall());
		callState(TelephonyManager.CALL_STATE_OFFHOOK);
		callState(TelephonyManager.CALL_STATE_IDLE);
		assertTrue(activity.isFinishing());
		assertNull(nextCall());
	}

	@Test
	public void recreatedActivityKeepsNumbersAndCalls() {
		start("555001", "");
		text(R.id.second_number_text).setText("555002");
		activity = controller.recreate().get();
		assertFirst("555001", "Ann", true);
		assertEquals("555002", text(R.id.second_number_text).getText().toString());
		activity.findViewById(R.id.btn_call).performClick();
		assertEquals("tel:555001", nextCall());
	}

	@Test
	public void callWithNoNumberDialsNothing() {
		start("", "");
		activity.findViewById(R.id.btn_call).performClick();
		assertEquals(activity.getString(R.string.no_number_msg), ShadowToast.getTextOfLatestToast());
		assertNull(nextCall());
	}

	@Test
	public void callWithOnlyTheFirstNumberClosesAfterIt() {
		start("555001", "");
		activity.findViewById(R.id.btn_call).performClick();
		assertEquals("tel:555001", nextCall());
		// IDLE without an earlier OFFHOOK is not taken as the end of a call, so the activity must
		// stay open.
		callState(TelephonyManager.CALL_STATE_IDLE);
		assertFalse(activity.isFinishing());
		callState(TelephonyManager.CALL_STATE_OFFHOOK);
		callState(TelephonyManager.CALL_STATE_IDLE);
		assertEquals(activity.getString(R.string.close_app), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
		assertNull(nextCall());
	}

	/**
	 * Clicks a contact button, checks that it asks to pick from the contacts list, then hands back
	 * a contact Uri with the given result code, as the picker would.
	 */
	private void pick(int buttonId, long contactId, int resultCode) {
		activity.findViewById(buttonId).performClick();
		IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		// picker.intent is also passed back to receiveResult so the result is matched to this
		// request.
		assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
		assertEquals(Contacts.CONTENT_URI, picker.intent.getData());
		shadowOf(activity).receiveResult(picker.intent, resultCode,
				new Intent().setData(ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId)));
	}

	@Test
	public void pickedContactsFillEitherNumber() {
		start("", "");
		// Contact 7 picked for the second field fills it with Ann's only number, her name and her
		// photo.
		pick(R.id.contact_image_button2, 7, Activity.RESULT_OK);
		assertSecond("555001", "Ann", true);
		// of several numbers, the last one is taken
		pick(R.id.contact_image_button1, 8, Activity.RESULT_OK);
		assertFirst("555003", "Bob", false);
	}

	@Test
	public void pickWithoutPhoneOrCancelledChangesNothing() {
		start("555001", "");
		// Cid has no phone number, so the first field keeps Ann; the cancelled pick of Bob that
		// follows must be ignored too.
		pick(R.id.contact_image_button1, 9, Activity.RESULT_OK);
		pick(R.id.contact_image_button1, 8, Activity.RESULT_CANCELED);
		assertFirst("555001", "Ann", true);
	}

	@Test
	public void typedNumberShowsItsContactWhenFieldIsLeft() {
		start("", "");
		TextView first = text(R.id.first_number_text);
		TextView second = text(R.id.second_number_text);
		// The lookup and the save happen when a field loses focus, not as text is typed, so focus
		// moves between fields drive each step.
		second.requestFocus();
		second.setText("555001");
		first.requestFocus();
		assertSecond("555001", "Ann", true);
		assertSaved("", "555001");
		first.setText("555002");
		second.requestFocus();
		assertFirst("555002", "Bob", false);
		assertSaved("555002", "555001");
	}

	@Test
	public void swapExchangesNumbersNamesAndPhotos() {
		start("555001", "555002");
		activity.findViewById(R.id.swap_img_btn).performClick();
		assertFirst("555002", "Bob", false);
		assertSecond("555001", "Ann", true);
		assertSaved("555002", "555001");
	}

	@Test
	public void clearEmptiesBothNumbers() {
		// The same number in both fields shows that clear empties each one on its own.
		start("555001", "555001");
		activity.findViewById(R.id.btn_reset_numbers).performClick();
		assertFirst("", "", false);
		assertSecond("", "", false);
		assertSaved("", "");
	}

	@Test
	public void shareItemHoldsTheStoreLink() {
		start("", "");
		// the share item's provider keeps its intent in the platform's share history model
		Intent intent = ActivityChooserModel.get(activity,
				ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME).getIntent();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		assertEquals("text/plain", intent.getType());
		assertEquals("https://play.google.com/store/apps/details?id=com.ZenleFen.twocalls",
				intent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void aboutOpensTheDialogAndCloseDismissesIt() {
		start("", "");
		// Chooses the About item from the options menu as a user would; true means the item was
		// handled.
		assertTrue(activity.getWindow().performPanelIdentifierAction(
				Window.FEATURE_OPTIONS_PANEL, R.id.action_about, 0));
		// Idling the main looper lets the fragment transaction run, so the dialog is found by its
		// tag.
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment about = (DialogFragment) activity.getFragmentManager()
				.findFragmentByTag(activity.getString(R.string.app_description));
		Dialog dialog = about.getDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.popup_header), shadowOf(dialog).getTitle());
		dialog.findViewById(R.id.close_button).performClick();
		// Dismissal also runs through the looper, so it is idled before the dialog is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
	}
}
