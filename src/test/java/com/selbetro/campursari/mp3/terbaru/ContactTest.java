/*
 * Opens the contact screen through RootScreen for each test and taps its rows and menu items,
 * checking the intent each one starts. With checkActivities switched on, Robolectric finds no
 * activity for an intent, so starting it fails. The screen must then toast instead.
 */
package com.selbetro.campursari.mp3.terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ContactTest {

	/**
	 * JUnit makes a new test instance for each test, so every test gets a freshly opened screen.
	 */
	private final Contact29760 contact = RootScreen.open(Contact29760.class, "Contact Us");

	/**
	 * Gives null when the tap started no activity.
	 */
	private Intent tap(int row) {
		contact.findViewById(row).performClick();
		return shadowOf(contact).getNextStartedActivity();
	}

	@Test
	public void showsRowsOnlyForFieldsThatAreSet() {
		assertEquals(View.VISIBLE, contact.findViewById(R.id.title).getVisibility());
		assertEquals(View.VISIBLE, contact.findViewById(R.id.phone2Layout).getVisibility());
		// Rows for fields that are not set are hidden.
		assertEquals(View.GONE, contact.findViewById(R.id.phone3Layout).getVisibility());
		assertEquals(View.VISIBLE, contact.findViewById(R.id.websiteSeparator).getVisibility());
		assertEquals(View.VISIBLE, contact.findViewById(R.id.description).getVisibility());
	}

	@Test
	public void phoneRowOpensTheDialer() {
		Intent dial = tap(R.id.phone2Layout);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The dialer is given the second phone number as the intent's data.
		assertEquals("+62 812 555 0202", dial.getData().getSchemeSpecificPart());
	}

	@Test
	public void emailRowOpensAComposer() {
		Intent mail = tap(R.id.emailLayout);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		// The @ of the address is percent-encoded in the mailto data.
		assertEquals("mailto:studio%40example.com", mail.getDataString());
	}

	@Test
	public void websiteRowOpensTheBrowserOrToasts() {
		assertEquals("http://www.example.com/", tap(R.id.websiteLayout).getDataString());
		// From here, starting an intent that no activity resolves fails, so the second tap starts
		// nothing and the screen toasts.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertNull(tap(R.id.websiteLayout));
		assertEquals(contact.getString(R.string.no_app_found_to_open_url), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void addressRowOpensAMapAtTheCoordinates() {
		Intent map = tap(R.id.addressLayout);
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		// A geo URI puts the coordinates both in the path and in the labelled query.
		assertTrue(map.getDataString(), map.getDataString().startsWith("geo:-7.7926,110.3658?q=-7.7926,110.3658(Campursari"));
	}

	@Test
	public void addContactFillsTheInsertOrToasts() {
		shadowOf(contact).clickMenuItem(R.id.add_contact);
		Intent insert = shadowOf(contact).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, insert.getAction());
		assertEquals("Contact Us", insert.getStringExtra(ContactsContract.Intents.Insert.NAME));
		assertEquals("+62 274 555 0101", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));
		// The first phone goes in as the work number and the second as the mobile number.
		assertEquals(ContactsContract.CommonDataKinds.Phone.TYPE_WORK,
				insert.getIntExtra(ContactsContract.Intents.Insert.PHONE_TYPE, 0));
		assertEquals(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE,
				insert.getIntExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE, 0));
		assertEquals("studio@example.com", insert.getStringExtra(ContactsContract.Intents.Insert.EMAIL));
		assertEquals("Jl. Malioboro 1\nYogyakarta", insert.getStringExtra(ContactsContract.Intents.Insert.POSTAL));

		// With no contacts app to resolve, the same menu item only toasts.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		shadowOf(contact).clickMenuItem(R.id.add_contact);
		assertEquals(contact.getString(R.string.contacts_app_not_available), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void upReturnsToTheRootScreen() {
		// android.R.id.home is the up button. Handling it starts the root screen and finishes this
		// one.
		assertTrue(contact.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		Intent up = shadowOf(contact).getNextStartedActivity();
		assertEquals(Activity000.class.getName(), up.getComponent().getClassName());
		assertTrue(contact.isFinishing());
	}
}
