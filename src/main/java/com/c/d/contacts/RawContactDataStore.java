/*
 * Reads and writes Android contacts through the ContactsContract provider, working with raw
 * contacts and their data rows. Reads first list raw contacts (those not flagged deleted, sorted
 * by localized sort key), then query the Data table for those raw contact ids. cursorToList then
 * groups the data rows into one Contact per raw contact and fills account and display fields from
 * a second raw contact lookup. Writes create an empty raw contact, then turn each entry into a
 * Data row through buildDataValues, chosen by the entry's mimetype. The inherited uri field is set
 * to the Data table in the constructor; data inserts, updates, deletes and upsert lookups use it,
 * while raw contact operations use rawContactsUri.
 */
package com.c.d.contacts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.Relation;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.app.core.model.Contact;
import com.app.core.model.Contact.AddressEntry;
import com.app.core.model.Contact.DataEntry;
import com.app.core.model.Contact.EmailEntry;
import com.app.core.model.Contact.EventEntry;
import com.app.core.model.Contact.ImEntry;
import com.app.core.model.Contact.NameEntry;
import com.app.core.model.Contact.NicknameEntry;
import com.app.core.model.Contact.OrganizationEntry;
import com.app.core.model.Contact.PhoneEntry;
import com.app.core.model.Contact.PhotoEntry;
import com.app.core.model.Contact.RawContact;
import com.app.core.model.Contact.RelationEntry;
import com.app.core.model.Contact.WebsiteEntry;
import com.app.data.util.PhoneNumberUtils;
import com.app.data.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RawContactDataStore extends BaseProvider<Contact>
{
	private static final Uri rawContactsUri = ContactsContract.RawContacts.CONTENT_URI;

	private static final Uri dataUri = ContactsContract.Data.CONTENT_URI;

	/**
	 * Columns read by readRawContacts for each raw contact row.
	 */
	public static final String[] CONTACT_PROJECTION =
	{ "_id", "contact_id", "display_name", "account_name", "account_type" };

	/**
	 * Holds the row id, owning raw contact id and mimetype plus all fifteen generic data columns,
	 * so readDataRow can read any supported kind; the CommonDataKinds column constants it uses
	 * name these generic columns.
	 */
	public static final String[] DATA_PROJECTION =
	{ "_id", "raw_contact_id", "mimetype", "data1", "data2", "data3", "data4",
			"data5", "data6", "data7", "data8", "data9", "data10", "data11",
			"data12", "data13", "data14", "data15" };

	public RawContactDataStore(Context c)
	{
		super(c);

		// Sets the inherited uri to the Data table; insertData, bulkInsertValues, deleteData,
		// updateData and the lookup in upsertData all depend on this.
		setUri(dataUri);
	}

	/**
	 * Ignores orderBy: the result follows the order of listRawContactsByIds inside cursorToList,
	 * which sorts by the localized sort key. Returns null rather than an empty list when there are
	 * no raw contacts.
	 */
	@Override
	public List<Contact> queryAll(String orderBy)
	{
		List<RawContact> rrs = listRawContacts();

		// The check also keeps buildRawIdSelection from producing an empty "IN()" clause.
		if (rrs == null || rrs.size() < 1)
			return null;

		return queryList(DATA_PROJECTION, buildRawIdSelection(rrs), null, null);
	}

	/**
	 * Paging is done over raw contacts, not data rows: for position 20 and count 10, raw contacts
	 * 20 to 29 in sort order are picked, then all their data rows are fetched. A position past the
	 * end gives an empty list and so a null result.
	 */
	public List<Contact> queryRange(int position, int count, String orderBy)
	{
		List<RawContact> rrs = listRawContactsRange(position, count);

		if (rrs == null || rrs.size() < 1)
			return null;

		return queryList(DATA_PROJECTION, buildRawIdSelection(rrs), null, null);
	}

	/**
	 * The string from SqlUtils.joinQuoted is appended right after the column name, so it must
	 * supply the comparison as well as the id list.
	 */
	public List<Contact> queryByRawIds(String[] ids)
	{
		if (ids == null || ids.length < 1)
			return null;

		return queryList(DATA_PROJECTION,
				Data.RAW_CONTACT_ID + SqlUtils.joinQuoted(ids), null,
				null);
	}

	/**
	 * Builds an unquoted IN clause from the raw contact ids; for ids 3, 7 and 9 it yields
	 * "raw_contact_id IN(3,7,9)". Callers must not pass an empty list, which would give "IN()".
	 */
	public String buildRawIdSelection(List<RawContact> rrs)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(Data.RAW_CONTACT_ID);
		sb.append(" IN(");
		int size = rrs.size();
		for (int i = 0; i < size; i++)
		{
			sb.append(rrs.get(i).id);
			if (i != size - 1)
			{
				sb.append(",");
			}
		}
		sb.append(")");
		return sb.toString();
	}
	
	/**
	 * Maps each phone number to the display name of its contact, for all non-deleted raw contacts.
	 * With standard set, numbers starting with "+" also go through
	 * PhoneNumberUtils.stripCountryCode. An empty map, never null, comes back when nothing is
	 * found.
	 */
	public Map<String, String> getPhoneNumberMap(boolean standard)
	{
		Map<String, String> map = new HashMap<String, String>();
		List<RawContact> rrs = listRawContacts();

		if (rrs == null || rrs.size() < 1)
			return map;

		// Only phone and structured name rows are fetched, since only the number and the display
		// name are read below.
		String[] mimetypeSelectionArgs =
		{ Phone.CONTENT_ITEM_TYPE, StructuredName.CONTENT_ITEM_TYPE };

		// The result of SqlUtils.buildPlaceholders is appended right after the column, so it must
		// hold the operator and one placeholder for each of the two mimetype arguments.
		String mimetypeSelection = Data.MIMETYPE
				+ " " + SqlUtils.buildPlaceholders(mimetypeSelectionArgs);

		String selection = buildRawIdSelection(rrs) + " AND " + mimetypeSelection;

		List<Contact> cs = queryList(DATA_PROJECTION, selection,
				mimetypeSelectionArgs, null);
		
		if(cs == null)
			return map;

		for (Contact c : cs)
		{
			// Contacts with no usable name add no entries, even if they have phone numbers.
			if(c.name == null || c.name.isEmpty())
				continue;
			
			String name = c.name.displayName;
			
			if(StringUtils.isEmpty(name))
				continue;
			
			List<PhoneEntry> phones = c.phones;
			
			if(phones != null)
			{
				for(PhoneEntry p : phones)
				{
					String phoneNumber = p.number;
					if(StringUtils.isEmpty(phoneNumber))
						continue;
					
					// Only spaces are removed, so "+1 555 0100" becomes "+15550100"; dashes and
					// brackets stay as they are.
					phoneNumber = phoneNumber.replaceAll(" ", "");
					
					if(standard && phoneNumber.startsWith("+"))
					{
						phoneNumber = PhoneNumberUtils.stripCountryCode(phoneNumber);
					}
					
					// When two contacts share a number, the later one in the query result replaces
					// the earlier name.
					map.put(phoneNumber, name);
				}
			}
		}

		return map;
	}

	/**
	 * raw contact
	 */
	public List<RawContact> listRawContacts()
	{
		// Passing -1 for both arguments makes listRawContactsRange read every row instead of a
		// range.
		return listRawContactsRange(-1, -1);
	}

	public List<RawContact> listRawContactsRange(int position, int count)
	{
		// Leaves out raw contacts the provider has flagged for deletion but not yet removed.
		String selection = RawContacts.DELETED + " = 0";

		String sortOrder = RawContacts.SORT_KEY_PRIMARY + " COLLATE LOCALIZED ASC";

		Cursor cursor = queryCursor(rawContactsUri, CONTACT_PROJECTION,
				selection, null, sortOrder);
		
		if(cursor == null)
			return null;
		
		List<RawContact> list;
		// A range is read only when position is at least 0 and count is positive; any other pair
		// reads all rows.
		if(position >= 0 && count > 0)
		{
			list = readRawContactsRange(cursor, position, count);
		}else
		{
			list = readRawContacts(cursor);
		}
		
		closeCursor(cursor);

		return list;
	}

	/**
	 * Unlike listRawContactsRange, no DELETED filter is applied here, so the given ids are looked
	 * up as they are. The result is sorted by the localized sort key, which fixes the order of
	 * cursorToList's output.
	 */
	public List<RawContact> listRawContactsByIds(String[] ids)
	{
		if (ids == null || ids.length == 0)
			return null;

		String selection = BaseColumns._ID + SqlUtils.joinQuoted(ids);

		String sortOrder = RawContacts.SORT_KEY_PRIMARY + " COLLATE LOCALIZED ASC";

		Cursor cursor = queryCursor(rawContactsUri, CONTACT_PROJECTION,
				selection, null, sortOrder);
		
		if(cursor == null)
			return null;

		List<RawContact> list = readRawContacts(cursor);
		closeCursor(cursor);

		return list;
	}

	/**
	 * Creates an empty raw contact, then bulk-inserts one Data row per supported entry of the
	 * contact and returns the raw contact's URI. The two steps run as separate provider calls, so
	 * if the bulk insert throws, the new raw contact row remains.
	 */
	@Override
	public Uri insert2(Contact c) throws SQLException
	{
		if (c == null)
			return null;

		// An empty ContentValues creates a raw contact with no account name or type set.
		ContentValues cv = new ContentValues();

		Uri rui = context.getContentResolver().insert(rawContactsUri, cv);

		if (rui == null)
			return null;

		String rid = "" + ContentUris.parseId(rui);
		
		if(StringUtils.isEmpty(rid))
			return rui;

		List<ContentValues> list = new ArrayList<ContentValues>();
		addContactValues(list, rid, c);
		bulkInsertValues(list);
		
		return rui;
	}

	/**
	 * Inserts one raw contact per contact, then writes the data rows of all contacts in a single
	 * bulkInsert. Contacts whose raw contact insert returns null are skipped, so the returned ids
	 * line up with the input only when every insert succeeds.
	 */
	public List<String> insertContacts(List<Contact> list) throws SQLException
	{
		List<String> rids = new ArrayList<String>();
		
		if(list == null || list.size() == 0)
			return rids;
		
		int size = list.size();
		
		List<ContentValues> dcv = new ArrayList<ContentValues>();
		
		for(int i = 0; i < size; i++)
		{
			ContentValues cv = new ContentValues();
			Uri uri = context.getContentResolver().insert(rawContactsUri, cv);
			
			if(uri == null)
				continue;
				
			String rid = "" + ContentUris.parseId(uri);
			
			if(StringUtils.isEmpty(rid))
				continue;
			
			rids.add(rid);
			
			addContactValues(dcv, rid, list.get(i));
		}
		
		bulkInsertValues(dcv);
		
		return rids;
	}

	/**
	 * Entries that are null, or whose mimetype buildDataValues does not handle, add nothing. Any
	 * other entry gets one row linked to the raw contact id.
	 */
	private void addDataValues(List<ContentValues> list, String rid, DataEntry de)
	{
		if(de == null)
			return;
			
		ContentValues cv = buildDataValues(de);
		
		if(cv == null)
			return;
		
		cv.put(Data.RAW_CONTACT_ID, rid);
		list.add(cv);
	}

	/**
	 * name, nickname and photo may be null, but each list field must be non-null, since the loops
	 * iterate them directly; empty lists add nothing.
	 */
	private void addContactValues(List<ContentValues> list, String rid,
			Contact c)
	{
		addDataValues(list, rid, c.name);
		addDataValues(list, rid, c.nickname);
		addDataValues(list, rid, c.photo);
		
		for(DataEntry de : c.phones)
		{
			addDataValues(list, rid, de);
		}

		for(DataEntry de : c.emails)
		{
			addDataValues(list, rid, de);
		}

		for(DataEntry de : c.ims)
		{
			addDataValues(list, rid, de);
		}

		for(DataEntry de : c.addresses)
		{
			addDataValues(list, rid, de);
		}

		for(DataEntry de : c.organizations)
		{
			addDataValues(list, rid, de);
		}

		for(DataEntry de : c.groupMemberships)
		{
			addDataValues(list, rid, de);
		}

		for(DataEntry de : c.notes)
		{
			addDataValues(list, rid, de);
		}

		for(DataEntry de : c.websites)
		{
			addDataValues(list, rid, de);
		}

		for(DataEntry de : c.events)
		{
			addDataValues(list, rid, de);
		}

		for(DataEntry de : c.relations)
		{
			addDataValues(list, rid, de);
		}
	}

	/**
	 * data
	 */
	public Uri insertData(String rid, DataEntry d) throws SQLException
	{
		ContentValues cv = buildDataValues(d);

		if (cv == null)
			return null;

		cv.put(Data.RAW_CONTACT_ID, rid);

		ContentResolver cr = context.getContentResolver();
		return cr.insert(uri, cv);
	}

	/**
	 * Converts the list into an array for ContentResolver.bulkInsert, which returns the number of
	 * rows inserted; null or empty input returns 0 without a call.
	 */
	public int bulkInsertValues(List<ContentValues> cvs) throws SQLException
	{
		if (cvs == null || cvs.size() == 0)
			return 0;

		ContentResolver cr = context.getContentResolver();
		return cr.bulkInsert(uri, cvs.toArray(new ContentValues[cvs.size()]));
	}

	/**
	 * Collects each contact's rawContactId in list order and deletes through deleteByRawIds.
	 */
	public int deleteContacts(List<Contact> list)
	{
		if (list == null || list.size() == 0)
			return 0;

		int size = list.size();

		String[] ids = new String[size];

		for (int i = 0; i < size; i++)
		{
			ids[i] = list.get(i).rawContactId;
		}

		return deleteByRawIds(ids);
	}
	
	/**
	 * Deletes the Data rows first, then the raw contacts with the same ids. The count returned
	 * covers only raw contact rows; data rows removed by the first delete are not counted.
	 */
	public int deleteByRawIds(String[] ids)
	{
		if(ids == null || ids.length == 0)
			return 0;
		
		String idSelection = SqlUtils.joinQuoted(ids);
		
		ContentResolver cr = context.getContentResolver();
		
		String dataSelection = Data.RAW_CONTACT_ID + idSelection;
		cr.delete(uri, dataSelection, null);
		
		String rawContactSelection = RawContacts._ID + idSelection;
		
		return cr.delete(rawContactsUri, rawContactSelection, null);
	}

	/**
	 * Deletes the single Data row whose _id equals de.id; de must be non-null.
	 */
	public int deleteData(DataEntry de)
	{
		String selection = BaseColumns._ID + "=?";

		String[] selectionArgs =
		{ de.id };

		ContentResolver cr = context.getContentResolver();
		return cr.delete(uri, selection, selectionArgs);
	}

	/**
	 * Applies each entry of the contact through upsertData after confirming the raw contact id
	 * still exists. Returns 0 when the contact, its id or the raw contact is missing, and 1
	 * otherwise, whatever the individual entry operations return.
	 */
	public int updateContact(Contact contact)
	{
		if(contact == null)
			return 0;
		
		String id = contact.rawContactId;
		
		if(StringUtils.isEmpty(id))
			return 0;
		
		// The lookup only checks existence; the raw contact's own columns are never changed here.
		List<RawContact> rrs = listRawContactsByIds(new String[]
		{ id });
		
		if(rrs == null || rrs.size() == 0)
			return 0;
		
		if(contact.name != null)
			upsertData(id, contact.name);

		if(contact.nickname != null)
			upsertData(id, contact.nickname);

		if(contact.photo != null)
			upsertData(id, contact.photo);

		for(DataEntry de : contact.phones)
		{
			upsertData(id, de);
		}

		for(DataEntry de : contact.emails)
		{
			upsertData(id, de);
		}

		for(DataEntry de : contact.ims)
		{
			upsertData(id, de);
		}

		for(DataEntry de : contact.addresses)
		{
			upsertData(id, de);
		}

		for(DataEntry de : contact.organizations)
		{
			upsertData(id, de);
		}

		for(DataEntry de : contact.groupMemberships)
		{
			upsertData(id, de);
		}

		for(DataEntry de : contact.notes)
		{
			upsertData(id, de);
		}

		for(DataEntry de : contact.websites)
		{
			upsertData(id, de);
		}

		for(DataEntry de : contact.events)
		{
			upsertData(id, de);
		}

		for(DataEntry de : contact.relations)
		{
			upsertData(id, de);
		}

		return 1;
	}

	// action codes: "1" insert, "2" update, "3" delete, "4" update if a row exists, else insert
	private int upsertData(String rid, DataEntry de)
	{
		// A null entry counts as success so that updateContact's loops can pass any element.
		if(de == null)
			return 1;
		
		String action = de.action;
		
		// Entries without an action are inserted as new rows.
		if(StringUtils.isEmpty(action))
		{
			insertData(rid, de);
			return 1;
		}
		
		if("1".equals(action))
		{
			insertData(rid, de);
		}else if("2".equals(action))
		{
			updateData(de);
		}else if("3".equals(action))
		{
			deleteData(de);
		}else if("4".equals(action))
		{
			// Without a row id, the first existing row of the same raw contact and mimetype is
			// taken as the target. For a contact with two phone rows, action "4" without an id
			// updates whichever phone row the cursor returns first.
			if(StringUtils.isEmpty(de.id))
			{
				String selection = Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?";
				String[] selectionArgs = new String[]{rid, de.mimeType};
				
				Cursor cursor = queryCursor(uri, DATA_PROJECTION, 
						selection, selectionArgs, null);
				
				if(cursor == null || cursor.getCount() < 1)
				{
					closeCursor(cursor);
					insertData(rid, de);
				}else if(cursor.moveToFirst())
				{
					int idx = cursor.getColumnIndex(Data._ID);
					
					// Writes the found row id back into the caller's entry, which updateData then
					// uses as its selection argument.
					de.id = cursor.getString(idx);
					
					closeCursor(cursor);
					
					updateData(de);
				}else
				{
					closeCursor(cursor);
					insertData(rid, de);
				}
			}else
			{
				// Returns the updated row count here, while the other handled actions return 1 and
				// unknown actions return 0.
				return updateData(de);
			}
		}else
		{
			return 0;
		}
		
		return 1;
	}

	/**
	 * Rewrites the Data row with _id equal to de.id using all columns from buildDataValues,
	 * mimetype included. Returns the row count from the provider, or 0 if the entry is null or of
	 * an unsupported kind.
	 */
	public int updateData(DataEntry de)
	{
		if(de == null)
			return 0;
		
		ContentValues cv = buildDataValues(de);

		if(cv == null)
			return 0;
		
		String selection = BaseColumns._ID + "=?";

		String[] selectionArgs =
		{ de.id };

		ContentResolver cr = context.getContentResolver();
		return cr.update(uri, cv, selection, selectionArgs);
	}

	/**
	 * Maps an entry to Data columns, choosing the columns by mimetype and casting the entry to the
	 * matching subclass; an entry whose class does not match its mimetype throws
	 * ClassCastException. Null fields are stored as nulls, so an update clears columns the entry
	 * leaves unset.
	 */
	public ContentValues buildDataValues(DataEntry de)
	{
		if (de == null)
			return null;

		ContentValues cv = new ContentValues();

		String type = de.mimeType;
		// The mimetype is always written, since the provider uses it to decide what kind of row
		// the data columns describe.
		cv.put(Data.MIMETYPE, type);

		if (StructuredName.CONTENT_ITEM_TYPE.equals(type))
		{
			NameEntry ne = (NameEntry) de;

			cv.put(StructuredName.GIVEN_NAME, ne.givenName);
			cv.put(StructuredName.MIDDLE_NAME, ne.middleName);
			cv.put(StructuredName.FAMILY_NAME, ne.familyName);
			cv.put(StructuredName.DISPLAY_NAME, ne.displayName);
		} else if (Nickname.CONTENT_ITEM_TYPE.equals(type))
		{
			NicknameEntry ne = (NicknameEntry) de;
			cv.put(Nickname.NAME, ne.name);
		} else if (Photo.CONTENT_ITEM_TYPE.equals(type))
		{
			PhotoEntry pe = (PhotoEntry) de;
			cv.put(Photo.PHOTO, pe.photo);
		} else if (Phone.CONTENT_ITEM_TYPE.equals(type))
		{
			PhoneEntry pe = (PhoneEntry) de;
			cv.put(Phone.TYPE, pe.type);
			cv.put(Phone.LABEL, pe.label);
			cv.put(Phone.NUMBER, pe.number);
		} else if (Email.CONTENT_ITEM_TYPE.equals(type))
		{
			EmailEntry ee = (EmailEntry) de;
			cv.put(Email.TYPE, ee.type);
			cv.put(Email.LABEL, ee.label);
			cv.put(Email.ADDRESS, ee.address);
		} else if (StructuredPostal.CONTENT_ITEM_TYPE.equals(type))
		{
			AddressEntry ae = (AddressEntry) de;
			cv.put(StructuredPostal.TYPE, ae.type);
			cv.put(StructuredPostal.LABEL, ae.label);
			cv.put(StructuredPostal.FORMATTED_ADDRESS, ae.formattedAddress);
			cv.put(StructuredPostal.STREET, ae.street);
			cv.put(StructuredPostal.POBOX, ae.poBox);
			cv.put(StructuredPostal.NEIGHBORHOOD, ae.neighborhood);
			cv.put(StructuredPostal.CITY, ae.city);
			cv.put(StructuredPostal.REGION, ae.region);
			cv.put(StructuredPostal.POSTCODE, ae.postcode);
			cv.put(StructuredPostal.COUNTRY, ae.country);
		} else if (Im.CONTENT_ITEM_TYPE.equals(type))
		{
			ImEntry ie = (ImEntry) de;
			// The entry's type and label are stored as the protocol and custom protocol columns.
			cv.put(Im.PROTOCOL, ie.type);
			cv.put(Im.CUSTOM_PROTOCOL, ie.label);
			cv.put(Im.DATA, ie.handle);
		} else if (GroupMembership.CONTENT_ITEM_TYPE.equals(type))
		{
			// Group memberships have no subclass; the group's row id is kept in the base entry's
			// type field.
			cv.put(GroupMembership.GROUP_ROW_ID, de.type);
		} else if (Note.CONTENT_ITEM_TYPE.equals(type))
		{
			// Notes also use the base entry, with the note text held in label.
			cv.put(Note.NOTE, de.label);
		} else if (Organization.CONTENT_ITEM_TYPE.equals(type))
		{
			OrganizationEntry oe = (OrganizationEntry) de;
			cv.put(Organization.TYPE, oe.type);
			cv.put(Organization.LABEL, oe.label);
			cv.put(Organization.COMPANY, oe.company);
			cv.put(Organization.DEPARTMENT, oe.department);
			cv.put(Organization.TITLE, oe.title);
		} else if (Website.CONTENT_ITEM_TYPE.equals(type))
		{
			WebsiteEntry we = (WebsiteEntry) de;
			cv.put(Website.TYPE, we.type);
			cv.put(Website.LABEL, we.label);
			cv.put(Website.URL, we.url);
		} else if (Event.CONTENT_ITEM_TYPE.equals(type))
		{
			EventEntry ee = (EventEntry) de;
			cv.put(Event.TYPE, ee.type);
			cv.put(Event.LABEL, ee.label);
			cv.put(Event.START_DATE, ee.startDate);
		} else if (Relation.CONTENT_ITEM_TYPE.equals(type))
		{
			RelationEntry re = (RelationEntry) de;

			cv.put(Relation.TYPE, re.type);
			cv.put(Relation.LABEL, re.label);
			cv.put(Relation.NAME, re.name);
		} else
		{
			// Unknown mimetypes give null, which every caller treats as skip or failure rather
			// than writing a row.
			return null;
		}

		return cv;
	}

	/**
	 * Groups data rows by raw_contact_id into one Contact each, then fills contact id, display
	 * name and account fields from a raw contact lookup. Output order follows
	 * listRawContactsByIds, not the data rows. Contacts whose raw contact is not returned by that
	 * lookup are left out. An empty cursor gives an empty list.
	 */
	@Override
	public List<Contact> cursorToList(Cursor cursor) 
	{
		if(cursor == null)
			return null;
		
		List<Contact> list = new ArrayList<Contact>();

		Map<String, Contact> map = new HashMap<String, Contact>();
		
		// Keeps raw ids in first-seen order, one entry per raw contact, for the single lookup
		// after the loop.
		List<String> ids = new ArrayList<String>();
		
		if(cursor.moveToFirst() && cursor.getCount() > 0)
		{
			int rawIdIndex = cursor.getColumnIndex(Data.RAW_CONTACT_ID);
			do
			{
				String rid = cursor.getString(rawIdIndex);
				
				Contact contact = map.get(rid);
				
				if(contact == null)
				{
					ids.add(rid);
					
					contact = new Contact();
					contact.rawContactId = rid;
					
					map.put(rid, contact);
				}
				
				// Every row of a raw contact adds to the same Contact, so a contact built from
				// three phone rows ends up with three PhoneEntry items.
				readDataRow(cursor, contact);
			}while(cursor.moveToNext());
			
			List<RawContact> rrs = 
					listRawContactsByIds(ids.toArray(new String[ids.size()]));
			
			if(rrs == null)
				return list;

			for(RawContact rr : rrs)
			{
				Contact contact = map.get(rr.id);
				
				if(contact != null)
				{
					contact.contactId = rr.contactId;
					contact.displayName = rr.displayName;
					contact.accountName = rr.accountName;
					contact.accountType = rr.accountType;
					
					list.add(contact);
				}
			}
		}
		
		closeCursor(cursor);
		
		return list;
	}

	/**
	 * Reads every row into a RawContact, looking up the column indexes once before the loop; an
	 * empty cursor gives an empty list.
	 */
	private List<RawContact> readRawContacts(Cursor cs)
	{
		if(cs == null)
			return null;
		
		List<RawContact> list = new ArrayList<RawContact>();
		
		if(cs.moveToFirst())
		{
			int selfIdIndex = cs.getColumnIndex(BaseColumns._ID);
			int contactIdIndex = cs.getColumnIndex(RawContacts.CONTACT_ID);
			int displayNameIndex = cs.getColumnIndex(RawContacts.DISPLAY_NAME_PRIMARY);
			int accountNameIndex = cs.getColumnIndex(RawContacts.ACCOUNT_NAME);
			int accountTypeIndex = cs.getColumnIndex(RawContacts.ACCOUNT_TYPE);
			do
			{
				RawContact rr = new RawContact();
				rr.id = cs.getString(selfIdIndex);
				rr.contactId = cs.getString(contactIdIndex);
				rr.displayName = cs.getString(displayNameIndex);
				rr.accountName = cs.getString(accountNameIndex);
				rr.accountType = cs.getString(accountTypeIndex);
				
				list.add(rr);
			}while(cs.moveToNext());
		}
		
		return list;
	}
	
	/**
	 * move is relative to the first row, so after moveToFirst, move(position) lands on row
	 * position. If that row is past the end, move returns false and the list stays empty. For 25
	 * rows, position 20 and count 10, rows 20 to 24 are read and the loop stops when moveToNext
	 * fails, giving 5 items.
	 */
	private List<RawContact> readRawContactsRange(Cursor cs, int position, int count)
	{
		if(cs == null)
			return null;
		
		List<RawContact> list = new ArrayList<RawContact>();
		
		if(cs.moveToFirst())
		{
			int i = 0;
			
			if(cs.move(position))
			{
				int selfIdIndex = cs.getColumnIndex(BaseColumns._ID);
				int contactIdIndex = cs.getColumnIndex(RawContacts.CONTACT_ID);
				int displayNameIndex = cs.getColumnIndex(RawContacts.DISPLAY_NAME_PRIMARY);
				int accountNameIndex = cs.getColumnIndex(RawContacts.ACCOUNT_NAME);
				int accountTypeIndex = cs.getColumnIndex(RawContacts.ACCOUNT_TYPE);
				do
				{
					RawContact rr = new RawContact();
					rr.id = cs.getString(selfIdIndex);
					rr.contactId = cs.getString(contactIdIndex);
					rr.displayName = cs.getString(displayNameIndex);
					rr.accountName = cs.getString(accountNameIndex);
					rr.accountType = cs.getString(accountTypeIndex);
					
					list.add(rr);
					
					i++;
					
					// Stops once count rows are added, before the cursor moves on.
					if(i >= count)
						break;
					
				}while(cs.moveToNext());
			}
		}
		
		return list;
	}

	/**
	 * Turns one Data row into the entry kind named by its mimetype and attaches it to the contact.
	 * Name, nickname and photo are single fields, so a later row of the same kind replaces an
	 * earlier one. The list kinds append. Rows with an empty or unsupported mimetype are ignored.
	 */
	private void readDataRow(Cursor cs, Contact c)
	{
		String type = cs.getString(cs.getColumnIndex(Data.MIMETYPE));

		if (StringUtils.isEmpty(type))
			return;

		if (StructuredName.CONTENT_ITEM_TYPE.equals(type))
		{
			NameEntry ne = new NameEntry();
			ne.id = cs.getString(cs.getColumnIndex(BaseColumns._ID));
			ne.mimeType = type;
			ne.givenName = cs.getString(cs.getColumnIndex(StructuredName.GIVEN_NAME));
			ne.middleName = cs.getString(cs.getColumnIndex(StructuredName.MIDDLE_NAME));
			ne.familyName = cs.getString(cs.getColumnIndex(StructuredName.FAMILY_NAME));
			ne.displayName = cs.getString(cs.getColumnIndex(StructuredName.DISPLAY_NAME));

			c.name = ne;
		} else if (Nickname.CONTENT_ITEM_TYPE.equals(type))
		{
			NicknameEntry ne = new NicknameEntry();
			ne.id = cs.getString(cs.getColumnIndex(BaseColumns._ID));
			ne.mimeType = type;
			ne.name = cs.getString(cs.getColumnIndex(Nickname.NAME));

			c.nickname = ne;
		} else if (Photo.CONTENT_ITEM_TYPE.equals(type))
		{
			PhotoEntry pe = new PhotoEntry();
			pe.id = cs.getString(cs.getColumnIndex(BaseColumns._ID));
			pe.mimeType = type;
			// The photo column is read as a blob rather than a string.
			pe.photo = cs.getBlob(cs.getColumnIndex(Photo.PHOTO));

			c.photo = pe;
		} else if (Phone.CONTENT_ITEM_TYPE.equals(type))
		{
			PhoneEntry pe = new PhoneEntry();
			pe.id = cs.getString(cs.getColumnIndex(BaseColumns._ID));
			pe.mimeType = type;
			pe.type = cs.getInt(cs.getColumnIndex(Phone.TYPE));
			pe.label = cs.getString(cs.getColumnIndex(Phone.LABEL));
			pe.number = cs.getString(cs.getColumnIndex(Phone.NUMBER));

			c.phones.add(pe);
		} else if (Email.CONTENT_ITEM_TYPE.equals(type))
		{
			EmailEntry ee = new EmailEntry();
			ee.id = cs.getString(cs.getColumnIndex(BaseColumns._ID));
			ee.mimeType = type;
			ee.type = cs.getInt(cs.getColumnIndex(Email.TYPE));
			ee.label = cs.getString(cs.getColumnIndex(Email.LABEL));
			ee.address = cs.getString(cs.getColumnIndex(Email.ADDRESS));
			c.emails.add(ee);
		} else if (StructuredPostal.CONTENT_ITEM_TYPE.equals(type))
		{
			AddressEntry ae = new AddressEntry();
			ae.id = cs.getString(cs.getColumnIndex(BaseColumns._ID));
			ae.mimeType = type;
			ae.type = cs.getInt(cs.getColumnIndex(StructuredPostal.TYPE));
			ae.label = cs.getString(cs.getColumnIndex(StructuredPostal.LABEL));
			ae.formattedAddress = cs.getString(cs.getColumnIndex(StructuredPostal.FORMATTED_ADDRESS));
			ae.street = cs.getString(cs.getColumnIndex(StructuredPostal.STREET));
			ae.poBox = cs.getString(cs.getColumnIndex(StructuredPostal.POBOX));
			ae.neighborhood = cs.getString(cs.getColumnIndex(StructuredPostal.NEIGHBORHOOD));
			ae.city = cs.getString(cs.getColumnIndex(StructuredPostal.CITY));
			ae.region = cs.getString(cs.getColumnIndex(StructuredPostal.REGION));
			ae.postcode = cs.getString(cs.getColumnIndex(StructuredPostal.POSTCODE));
			ae.country = cs.getString(cs.getColumnIndex(StructuredPostal.COUNTRY));

			c.addresses.add(ae);
		} else if (Im.CONTENT_ITEM_TYPE.equals(type))
		{
			ImEntry ie = new ImEntry();
			ie.id = cs.getString(cs.getColumnIndex(BaseColumns._ID));
			ie.mimeType = type;
			ie.type = cs.getInt(cs.getColumnIndex(Im.PROTOCOL));
			ie.label = cs.getString(cs.getColumnIndex(Im.CUSTOM_PROTOCOL));
			ie.handle = cs.getString(cs.getColumnIndex(Im.DATA));
			
			c.ims.add(ie);
		} else if (GroupMembership.CONTENT_ITEM_TYPE.equals(type))
		{
			DataEntry de = new DataEntry();
			de.id = cs.getString(cs.getColumnIndex(BaseColumns._ID));
			de.mimeType = type;
			// Mirrors buildDataValues: the group row id goes into type and the note text into
			// label.
			de.type = cs.getInt(cs.getColumnIndex(GroupMembership.GROUP_ROW_ID));
			
			c.groupMemberships.add(de);
		} else if (Note.CONTENT_ITEM_TYPE.equals(type))
		{
			DataEntry de = new DataEntry();
			de.id = cs.getString(cs.getColumnIndex(BaseColumns._ID));
			de.mimeType = type;
			de.label = cs.getString(cs.getColumnIndex(Note.NOTE));
			
			c.notes.add(de);
		} else if (Organization.CONTENT_ITEM_TYPE.equals(type))
		{
			OrganizationEntry oe = new OrganizationEntry();
			oe.id = cs.getString(cs.getColumnIndex(BaseColumns._ID));
			oe.mimeType = type;
			oe.type = cs.getInt(cs.getColumnIndex(Organization.TYPE));
			oe.label = cs.getString(cs.getColumnIndex(Organization.LABEL));
			oe.company = cs.getString(cs.getColumnIndex(Organization.COMPANY));
			oe.department = cs.getString(cs.getColumnIndex(Organization.DEPARTMENT));
			oe.title = cs.getString(cs.getColumnIndex(Organization.TITLE));
			
			c.organizations.add(oe);
		} else if (Website.CONTENT_ITEM_TYPE.equals(type))
		{
			WebsiteEntry we = new WebsiteEntry();
			we.id = cs.getString(cs.getColumnIndex(BaseColumns._ID));
			we.mimeType = type;
			we.type = cs.getInt(cs.getColumnIndex(Website.TYPE));
			we.label = cs.getString(cs.getColumnIndex(Website.LABEL));
			we.url = cs.getString(cs.getColumnIndex(Website.URL));
			
			c.websites.add(we);
		} else if (Event.CONTENT_ITEM_TYPE.equals(type))
		{
			EventEntry ee = new EventEntry();
			ee.id = cs.getString(cs.getColumnIndex(BaseColumns._ID));
			ee.mimeType = type;
			ee.type = cs.getInt(cs.getColumnIndex(Event.TYPE));
			ee.label = cs.getString(cs.getColumnIndex(Event.LABEL));
			ee.startDate = cs.getString(cs.getColumnIndex(Event.START_DATE));
			
			c.events.add(ee);
		} else if (Relation.CONTENT_ITEM_TYPE.equals(type))
		{
			RelationEntry re = new RelationEntry();
			re.id = cs.getString(cs.getColumnIndex(BaseColumns._ID));
			re.mimeType = type;
			re.type = cs.getInt(cs.getColumnIndex(Relation.TYPE));
			re.label = cs.getString(cs.getColumnIndex(Relation.LABEL));
			re.name = cs.getString(cs.getColumnIndex(Relation.NAME));
			
			c.relations.add(re);
		}
	}

	/**
	 * Returns null; conversion here goes through buildDataValues and the cursorToList override
	 * instead.
	 */
	@Deprecated
	@Override
	public ContentValues toContentValues(Contact c) 
	{
		return null;
	}

	@Deprecated
	@Override
	public Contact fromCursor(Cursor c) 
	{
		return null;
	}
}
