/*
 * Builds a contact card screen entirely from string resources. onCreate reads a title, up to four
 * phones with labels, an email, a website, an HTML address with optional map coordinates and an
 * HTML description. For each non-empty value it makes the matching row of contact_us_main visible
 * and attaches a tap action through IntentHelper. Separators appear only between groups that are
 * both present. The add-contact menu entry packs the same resources into an ACTION_INSERT intent
 * for the Contacts app: nextPhoneKey and nextPhoneTypeKey fill its phone slots in order, and
 * phoneTypeFromLabel turns labels into phone types. onToolbarSwatchReady later tints every row
 * icon with the toolbar colour.
 */
package com.selbetro.campursari.mp3.terbaru;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

// Contact detail screen which can be displayed at a hierarchical level
public class Contact29760 extends AndromoActivity {
	/**
	 * Holds the add-contact entry, taken from the inflated menu in onCreateOptionsMenu.
	 */
	private MenuItem addContactItem;

	private int phoneIndex = -1;
	/**
	 * -1 means the colour has not been fetched yet, so onCreate asks AppUtils only while it is
	 * still -1 and keeps any value already set.
	 */
	int themeColor = -1;

	// Navigation Helper for quickly looking up parent activity hierarchical info
	private static AndromoActivity.NavigationHelper helper = new AndromoActivity.NavigationHelper();

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * The analytics title comes from the same resource as the toolbar title set in onCreate.
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Contact";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Contact29760_activity_title);
	}

	/**
	 * The answer comes from the static helper, which every instance of this screen shares;
	 * "material" is passed through unchanged.
	 */
	@Override
	protected boolean isParentReachable() {
		return helper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
        // Reads the activity_000_classes array resource on every call; nothing is cached.
        return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (themeColor == -1) {
			themeColor = AppUtils.getThemeColor(this);
		}

		setToolbarTitle(R.string.Contact29760_activity_title);

		// Every field is read once here. An empty string marks the field as absent, and the has
		// flags derived below decide which rows, separators and tap actions exist.
		String address_text = getString(R.string.Contact29760_address_text);
		String address_coordinates = getString(R.string.Contact29760_address_coordinates);
		String description = getString(R.string.Contact29760_description);
		String email = getString(R.string.Contact29760_email);
		String phone1 = getString(R.string.Contact29760_phone1);
		String phone2 = getString(R.string.Contact29760_phone2);
		String phone3 = getString(R.string.Contact29760_phone3);
		String phone4 = getString(R.string.Contact29760_phone4);
		String title = getString(R.string.Contact29760_title);
		String website_url = getString(R.string.Contact29760_website_url);
		boolean hasAddress = !address_text.equals("");
		boolean hasDescription = !description.equals("");
		boolean hasEmail = !email.equals("");
		boolean hasPhone1 = !phone1.equals("");
		boolean hasPhone2 = !phone2.equals("");
		boolean hasPhone3 = !phone3.equals("");
		boolean hasPhone4 = !phone4.equals("");
		boolean hasWebsite = !website_url.equals("");

		// The title has no has flag: it is tested directly and is only ever made visible, never
		// hidden.
		if (!title.equals("")) {
			TextView title_textView = (TextView)findViewById(R.id.title);
			if (title_textView != null) {
				title_textView.setText(title);
				title_textView.setVisibility(View.VISIBLE);
			}
		}

		// If Phone is available, set up its layout
		if (hasPhone1) {
			// findViewById can return null when the layout lacks an id. The row is set up only if
			// its container exists, and the number and label views are filled only if they exist.
			final RelativeLayout phone1Layout = (RelativeLayout)findViewById(R.id.phone1Layout);
			TextView phone1_textView = (TextView)findViewById(R.id.phone1);
			TextView phone1_label_textView = (TextView)findViewById(R.id.phone1Label);
			ImageView phone1Icon = (ImageView)findViewById(R.id.phone1Icon);
			if (phone1Layout != null) {
				phone1Layout.setVisibility(View.VISIBLE);
				if (phone1_textView != null) {
					phone1_textView.setText(phone1);
				}
				// The label resource is read only for phones that are present. The same label
				// later decides the phone type in the insert intent.
				final String phone1_label = getString(R.string.Contact29760_phone1_label);
				if (phone1_label_textView != null) {
					phone1_label_textView.setText(phone1_label);
				}

				// The listener captures the number read at creation, so a tap dials that resource
				// value.
				phone1Layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						IntentHelper.dial(Contact29760.this, phone1);
					}
				});
			}
		}
		if (hasPhone2) {
			final RelativeLayout phone2Layout = (RelativeLayout)findViewById(R.id.phone2Layout);
			TextView phone2_textView = (TextView)findViewById(R.id.phone2);
			TextView phone2_label_textView = (TextView)findViewById(R.id.phone2Label);
			ImageView phone2Icon = (ImageView)findViewById(R.id.phone2Icon);
			if (phone2Layout != null) {
				phone2Layout.setVisibility(View.VISIBLE);
				if (phone2_textView != null) {
					phone2_textView.setText(phone2);
				}
				final String phone2_label = getString(R.string.Contact29760_phone2_label);
				if (phone2_label_textView != null) {
					phone2_label_textView.setText(phone2_label);
				}

				if (phone2Icon != null) {
					// Phone 2 shows its icon only when phone 1 is absent. Phones 3 and 4 follow
					// the same rule against all earlier phones, so among phones 2 to 4 at most one
					// icon is made visible here.
					if (!hasPhone1) {
						phone2Icon.setVisibility(View.VISIBLE);
					}
				}

				phone2Layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						IntentHelper.dial(Contact29760.this, phone2);
					}
				});
			}
		}
		if (hasPhone3) {
			final RelativeLayout phone3Layout = (RelativeLayout)findViewById(R.id.phone3Layout);
			TextView phone3_textView = (TextView)findViewById(R.id.phone3);
			TextView phone3_label_textView = (TextView)findViewById(R.id.phone3Label);
			ImageView phone3Icon = (ImageView)findViewById(R.id.phone3Icon);
			if (phone3Layout != null) {
				phone3Layout.setVisibility(View.VISIBLE);
				if (phone3_textView != null) {
					phone3_textView.setText(phone3);
				}
				final String phone3_label = getString(R.string.Contact29760_phone3_label);
				if (phone3_label_textView != null) {
					phone3_label_textView.setText(phone3_label);
				}

				if (phone3Icon != null) {
					// Example: phones 1 and 2 empty and phone 3 set gives phone 3 a visible icon.
					// With phone 1 set, phone 3's icon keeps whatever visibility the layout gives
					// it.
					if ((!hasPhone1) && (!hasPhone2)) {
						phone3Icon.setVisibility(View.VISIBLE);
					}
				}

				phone3Layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						IntentHelper.dial(Contact29760.this, phone3);
					}
				});
			}
		}
		if (hasPhone4) {
			final RelativeLayout phone4Layout = (RelativeLayout)findViewById(R.id.phone4Layout);
			TextView phone4_textView = (TextView)findViewById(R.id.phone4);
			TextView phone4_label_textView = (TextView)findViewById(R.id.phone4Label);
			ImageView phone4Icon = (ImageView)findViewById(R.id.phone4Icon);
			if (phone4Layout != null) {
				phone4Layout.setVisibility(View.VISIBLE);
				if (phone4_textView != null) {
					phone4_textView.setText(phone4);
				}
				final String phone4_label = getString(R.string.Contact29760_phone4_label);
				if (phone4_label_textView != null) {
					phone4_label_textView.setText(phone4_label);
				}

				if (phone4Icon != null) {
					if ((!hasPhone1) && (!hasPhone2) && (!hasPhone3)) {
						phone4Icon.setVisibility(View.VISIBLE);
					}
				}

				phone4Layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						IntentHelper.dial(Contact29760.this, phone4);
					}
				});
			}
		}

		// Show the separator after phone numbers only if more contact elements follow them
		if ((hasPhone1 || hasPhone2 || hasPhone3 || hasPhone4)) {
			// Any one of the three later groups is enough. A phone plus only an address still
			// shows this separator.
			if (hasEmail || hasWebsite || hasAddress) {
				View phoneSeparator = findViewById(R.id.phoneSeparator);
				if (phoneSeparator != null) {
					phoneSeparator.setVisibility(View.VISIBLE);
				}
			}
		}

		if (hasEmail) {
			final RelativeLayout emailLayout = (RelativeLayout)findViewById(R.id.emailLayout);
			TextView email_textView = (TextView)findViewById(R.id.email);
			ImageView emailIcon = (ImageView)findViewById(R.id.emailIcon);
			if (emailLayout != null) {
				emailLayout.setVisibility(View.VISIBLE);
				if (email_textView != null) {
					email_textView.setText(email);
				}

				// The address is copied into a final local for the listener. The subject and body
				// handed to IntentHelper.email are both empty strings.
				final String email_address = email;
				emailLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						IntentHelper.email(Contact29760.this, email_address, "", "");
					}
				});

				// The email separator appears only if a website or address row follows it.
				if (hasWebsite || hasAddress) {
					View contactSeparator = findViewById(R.id.emailSeparator);
					if (contactSeparator != null) {
						contactSeparator.setVisibility(View.VISIBLE);
					}
				}
			}
		}

		if (hasWebsite) {
			final RelativeLayout websiteLayout = (RelativeLayout)findViewById(R.id.websiteLayout);
			TextView website_textView = (TextView)findViewById(R.id.website);
			ImageView websiteIcon = (ImageView)findViewById(R.id.websiteIcon);
			if (websiteLayout != null) {
				websiteLayout.setVisibility(View.VISIBLE);
				if (website_textView != null) {
					website_textView.setText(website_url);
				}

				final String website = website_url;
				websiteLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// When no app can open the URL, the ActivityNotFoundException is caught
						// here and a short toast replaces it.
						try {
							IntentHelper.openUrl(Contact29760.this, website);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(Contact29760.this, R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
					}
				});

				// The website separator appears only when an address row follows it.
				if (hasAddress) {
					View websiteSeparator = findViewById(R.id.websiteSeparator);
					if (websiteSeparator != null) {
						websiteSeparator.setVisibility(View.VISIBLE);
					}
				}
			}
		}

		if (hasAddress) {

			final RelativeLayout addressLayout = (RelativeLayout)findViewById(R.id.addressLayout);
			TextView address_text_textView = (TextView)findViewById(R.id.addressText);
			ImageView addressIcon = (ImageView)findViewById(R.id.addressIcon);
			if (addressLayout != null) {
				addressLayout.setVisibility(View.VISIBLE);
				if (address_text_textView != null) {
					// The address resource is HTML. It is rendered for display here, and flattened
					// back to plain text for the map and contact uses below.
					address_text_textView.setText(Html.fromHtml(address_text));
				}
				final String address = address_text;
				final String coordinates = address_coordinates;
				final String mapLabel;

				// The map label takes the title resource when it is non-empty. Otherwise it stays
				// empty, so the tap handler falls back to the address text.
				if (!getString(R.string.Contact29760_title).equals("")) {
					mapLabel = getString(R.string.Contact29760_title);
				} else {
					mapLabel = "";
				}

				addressLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Example: an empty title and an address of "<b>Main St</b>" give the
						// label "Main St".
						String successLabel = mapLabel;
						if (successLabel.equals("")) {
							successLabel = Html.fromHtml(address).toString();
						}
						// Coordinates win whenever the coordinates resource is non-empty. The
						// plain-text address search runs only without them.
						if (!coordinates.equals("")) {
							IntentHelper.openMapCoordinates(Contact29760.this, coordinates, successLabel);
						} else {
							IntentHelper.openMapAddress(Contact29760.this, Html.fromHtml(address).toString(), successLabel);
						}
					}
				});
			}
		}

		if (hasDescription) {
			TextView description_textView = (TextView) findViewById(R.id.description);
			View descriptionSeparator = findViewById(R.id.descriptionSeparator);
			// The description separator appears only if at least one phone, email, website or
			// address row exists above it.
			if (hasPhone1 || hasPhone2 || hasPhone3 || hasPhone4 || hasEmail || hasWebsite || hasAddress) {
				if (descriptionSeparator != null) {
					descriptionSeparator.setVisibility(View.VISIBLE);
				}
			}
			if (description_textView != null) {
				description_textView.setVisibility(View.VISIBLE);
				// The description is HTML and is rendered through Html.fromHtml, like the address.
				description_textView.setText(Html.fromHtml(description));
			}
		}

	    // The ad is requested here at the end of setup, and again from onDelayedAdLoad into the
	    // same container.
	    LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper2.loadAd(this, contentAdLayout);
    }

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper2.loadAd(this, contentAdLayout);
	}

	@Override
	public void onBackPressed() {
		// These lifecycle overrides only delegate to the superclass.
		super.onBackPressed();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Inflates contact_us_options_menu and keeps its add-contact item, then returns the superclass
	 * result, which decides whether the menu is shown.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater contact_us_menu_inflater = getMenuInflater();
		contact_us_menu_inflater.inflate(R.menu.contact_us_options_menu, menu);
		addContactItem = menu.findItem(R.id.add_contact);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		// Builds the insert from the same resources the screen shows. However, name and company
		// both use the activity title resource, not the on-screen title.
		case R.id.add_contact :
			// phone1_type holds the extra key for the next number and phone2_type the key for its
			// type. Both start empty, so the first present phone takes the primary slot.
			String phone1_type = "";
			String phone2_type = "";
			Intent contactIntent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
			String title = getString(R.string.Contact29760_activity_title);
			int phoneCount = 0;

			if (!title.equals("")) {
				contactIntent.putExtra(ContactsContract.Intents.Insert.NAME, title);
				contactIntent.putExtra(ContactsContract.Intents.Insert.COMPANY, title);
			}
			String phone1 = getString(R.string.Contact29760_phone1);
			if (!phone1.equals("")) {
				final String phone1_label = getString(R.string.Contact29760_phone1_label);
				// Both keys advance only for non-empty phones, so gaps close up. With phones 1 and
				// 3 set, phone 3 lands in SECONDARY_PHONE with SECONDARY_PHONE_TYPE.
				phone1_type = nextPhoneKey(phone1_type);
				phone2_type = nextPhoneTypeKey(phone2_type);
				contactIntent.putExtra(phone1_type, phone1);
				// A recognised label becomes a Phone TYPE constant. For 0, meaning unmatched, the
				// label text itself is sent as the type extra.
				int type = phoneTypeFromLabel(phone1_label);
				if (type != 0) {
					contactIntent.putExtra(phone2_type, type);
				}
				else
					contactIntent.putExtra(phone2_type, phone1_label);
				phoneCount++;
			}

			String phone2 = getString(R.string.Contact29760_phone2);
			if (!phone2.equals("")) {
				final String phone2_label = getString(R.string.Contact29760_phone2_label);
				phone1_type = nextPhoneKey(phone1_type);
				phone2_type = nextPhoneTypeKey(phone2_type);
				contactIntent.putExtra(phone1_type, phone2);
				int type = phoneTypeFromLabel(phone2_label);
				if (type != 0) {
					contactIntent.putExtra(phone2_type, type);
				}
				else
					contactIntent.putExtra(phone2_type, phone2_label);
				phoneCount++;
			}

			String phone3 = getString(R.string.Contact29760_phone3);
			if (!phone3.equals("")) {
				final String phone3_label = getString(R.string.Contact29760_phone3_label);
				phone1_type = nextPhoneKey(phone1_type);
				phone2_type = nextPhoneTypeKey(phone2_type);
				contactIntent.putExtra(phone1_type, phone3);
				int type = phoneTypeFromLabel(phone3_label);
				if (type != 0) {
					contactIntent.putExtra(phone2_type, type);
				}
				else
					contactIntent.putExtra(phone2_type, phone3_label);
				phoneCount++;
			}

			String phone4 = getString(R.string.Contact29760_phone4);

			// The insert intent offers three phone slots. Example: phones 1, 2 and 4 set give a
			// count of 2, so phone 4 takes TERTIARY_PHONE. With phones 1 to 3 all set, phone 4 is
			// left out.
			if (phoneCount < 3) {
				// If less than 3 phones have already been added earlier, go ahead and add phone #4
				if (!phone4.equals("")) {
					final String phone4_label = getString(R.string.Contact29760_phone4_label);
					// Temporaries are enough here because no later phone needs the advanced keys.
					String phone_type_tmp = nextPhoneKey(phone1_type);
					String phone_type_tmp2 = nextPhoneTypeKey(phone2_type);
					contactIntent.putExtra(phone_type_tmp, phone4);
					int type = phoneTypeFromLabel(phone4_label);
					if (type != 0) {
						contactIntent.putExtra(phone_type_tmp2, type);
					} else
						contactIntent.putExtra(phone_type_tmp2, phone4_label);
				}
			}

			String email = getString(R.string.Contact29760_email);
			if (!email.equals("")) {
				contactIntent.putExtra(ContactsContract.Intents.Insert.EMAIL, email);

				// Specify the email type as WORK=2
				contactIntent.putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE, 2);
			}

			String address_text = getString(R.string.Contact29760_address_text);
			if (!address_text.equals("")) {
				// The HTML address is flattened to plain text before it goes into the postal
				// field.
				contactIntent.putExtra(ContactsContract.Intents.Insert.POSTAL, Html.fromHtml(address_text).toString());

				// Specify the full postal address type as WORK=2
				contactIntent.putExtra(ContactsContract.Intents.Insert.POSTAL_TYPE, 2);
			}

			// The item counts as handled either way. If no app accepts the insert intent, a short
			// toast is shown instead.
			try {
				startActivity(contactIntent);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(this, R.string.contacts_app_not_available, Toast.LENGTH_SHORT).show();
	        }
			return true;

		default :
			// All other menu items go to the superclass.
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void setContentView() {
		// Supplies contact_us_main. Every view id looked up in this class is expected in that
		// layout.
		setContentView(R.layout.contact_us_main);
	}

	/**
	 * Steps through the three insert keys: "" gives PHONE, PHONE gives SECONDARY_PHONE, and
	 * SECONDARY_PHONE gives TERTIARY_PHONE. Any other input, including TERTIARY_PHONE itself,
	 * stays at TERTIARY_PHONE.
	 */
	private static String nextPhoneKey(String phone_type) {
		if (phone_type.equals(""))
			return ContactsContract.Intents.Insert.PHONE;
		if (phone_type.equals(ContactsContract.Intents.Insert.PHONE))
			return ContactsContract.Intents.Insert.SECONDARY_PHONE;
		if (phone_type.equals(ContactsContract.Intents.Insert.SECONDARY_PHONE))
			return ContactsContract.Intents.Insert.TERTIARY_PHONE;
		return ContactsContract.Intents.Insert.TERTIARY_PHONE;
	}

	/**
	 * Same progression for the type keys. It stays in step with nextPhoneKey because each added
	 * phone calls both once.
	 */
	private static String nextPhoneTypeKey(String phone_type_key) {
		if (phone_type_key.equals(""))
			return ContactsContract.Intents.Insert.PHONE_TYPE;
		if (phone_type_key.equals(ContactsContract.Intents.Insert.PHONE_TYPE))
			return ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE;
		if (phone_type_key.equals(ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE))
			return ContactsContract.Intents.Insert.TERTIARY_PHONE_TYPE;
		return ContactsContract.Intents.Insert.TERTIARY_PHONE_TYPE;
	}

	protected void onToolbarSwatchReady(int bgColor, int textColor) {
		// A bgColor of 0 leaves the icons untouched. Otherwise each icon that exists is tinted
		// with SRC_IN, which keeps its shape and replaces its colours with bgColor.
		if (bgColor != 0) {
			ImageView phone1Icon = (ImageView)findViewById(R.id.phone1Icon);
			if (phone1Icon != null) {
				phone1Icon.setColorFilter(bgColor, PorterDuff.Mode.SRC_IN);
			}
			ImageView phone2Icon = (ImageView)findViewById(R.id.phone2Icon);
			if (phone2Icon != null) {
				phone2Icon.setColorFilter(bgColor, PorterDuff.Mode.SRC_IN);
			}
			ImageView phone3Icon = (ImageView)findViewById(R.id.phone3Icon);
			if (phone3Icon != null) {
				phone3Icon.setColorFilter(bgColor, PorterDuff.Mode.SRC_IN);
			}
			ImageView phone4Icon = (ImageView)findViewById(R.id.phone4Icon);
			if (phone4Icon != null) {
				phone4Icon.setColorFilter(bgColor, PorterDuff.Mode.SRC_IN);
			}
			ImageView emailIcon = (ImageView)findViewById(R.id.emailIcon);
			if (emailIcon != null) {
				emailIcon.setColorFilter(bgColor, PorterDuff.Mode.SRC_IN);
			}
			ImageView websiteIcon = (ImageView)findViewById(R.id.websiteIcon);
			if (websiteIcon != null) {
				websiteIcon.setColorFilter(bgColor, PorterDuff.Mode.SRC_IN);
			}
			ImageView addressIcon = (ImageView)findViewById(R.id.addressIcon);
			if (addressIcon != null) {
				addressIcon.setColorFilter(bgColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * Compares the label with the localised work, home, mobile and fax strings, in that order. An
	 * empty label counts as work, fax maps to TYPE_FAX_WORK, and anything else returns 0, which
	 * the caller treats as a custom label.
	 */
	private int phoneTypeFromLabel(String phoneLabel) {
		int type = -1;

		if (phoneLabel.equals(getString(R.string.contact_us_phone_label_work)))
			type = ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
		else if (phoneLabel.equals(getString(R.string.contact_us_phone_label_home)))
			type = ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
		else if (phoneLabel.equals(getString(R.string.contact_us_phone_label_mobile)))
			type = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
		else if (phoneLabel.equals(getString(R.string.contact_us_phone_label_fax)))
			type = ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK;
		else if (phoneLabel.equals(""))
			type = ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
		else
			type = 0;

		return type;
	}

}
