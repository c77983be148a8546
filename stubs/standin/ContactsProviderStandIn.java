// Stand-in for the phone's contacts provider, which Robolectric doesn't have. The start and the
// tests register it for ContactsContract.AUTHORITY with Robolectric.setupContentProvider, which
// empties it; add() fills it. It answers the app's queries by filtering the contacts it holds.
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ContactsProviderStandIn extends ContentProvider {

	private static class Contact {
		long id;
		String name;
		List<String> numbers;
		byte[] photo;
		/** Id of the photo's data row; 0 when there is no photo. */
		long photoId;
	}

	private static final List<Contact> sContacts = new ArrayList<Contact>();

	/** Adds a contact with its numbers; photo is image bytes, or null for none. */
	public static void add(long id, String name, byte[] photo, String... numbers) {
		Contact contact = new Contact();
		contact.id = id;
		contact.name = name;
		contact.numbers = Arrays.asList(numbers);
		contact.photo = photo;
		// data rows are numbered apart from contacts, as in the provider's own tables
		contact.photoId = photo == null ? 0 : 1000 + sContacts.size();
		sContacts.add(contact);
	}

	@Override
	public boolean onCreate() {
		sContacts.clear();
		return true;
	}

	/**
	 * Unlike the real contacts provider, projection, selectionArgs and sortOrder are ignored; each
	 * path gives fixed columns.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		List<String> path = uri.getPathSegments();
		String key = path.size() > 1 ? path.get(1) : null;
		MatrixCursor cursor;
		if (path.get(0).equals("phone_lookup")) {
			cursor = new MatrixCursor(new String[] {
					PhoneLookup._ID, PhoneLookup.DISPLAY_NAME, PhoneLookup.PHOTO_ID });
			for (Contact c : sContacts) {
				// Only an exact string match; the real phone lookup also matches a number written
				// in another format.
				if (c.numbers.contains(key)) {
					cursor.addRow(new Object[] { c.id, c.name, c.photoId });
				}
			}
		} else if (path.get(0).equals("contacts")) {
			cursor = new MatrixCursor(new String[] {
					Contacts._ID, Contacts.DISPLAY_NAME, Contacts.HAS_PHONE_NUMBER });
			for (Contact c : sContacts) {
				if (String.valueOf(c.id).equals(key)) {
					cursor.addRow(new Object[] { c.id, c.name, c.numbers.isEmpty() ? 0 : 1 });
				}
			}
		} else if ("phones".equals(key)) {
			// selection is "contact_id = N"
			long id = Long.parseLong(selection.substring(selection.indexOf('=') + 1).trim());
			cursor = new MatrixCursor(new String[] { Phone.NUMBER });
			for (Contact c : sContacts) {
				if (c.id == id) {
					for (String number : c.numbers) {
						cursor.addRow(new Object[] { number });
					}
				}
			}
		} else {
			cursor = new MatrixCursor(new String[] { Data.DATA15 });
			Contact c = photoOwner(uri);
			if (c != null) {
				cursor.addRow(new Object[] { c.photo });
			}
		}
		return cursor;
	}

	/** The photo's bytes, for a data row Uri such as ImageView.setImageURI opens. */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		Contact c = photoOwner(uri);
		if (c == null) {
			throw new FileNotFoundException(uri.toString());
		}
		File file = new File(getContext().getCacheDir(), "photo" + c.photoId);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(c.photo);
		} catch (IOException e) {
			throw new FileNotFoundException(e.getMessage());
		}
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	private static Contact photoOwner(Uri uri) {
		long photoId = Long.parseLong(uri.getLastPathSegment());
		for (Contact c : sContacts) {
			if (photoId != 0 && c.photoId == photoId) {
				return c;
			}
		}
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
