/*
 * Builds the favourite-contacts list for the contacts widget. It queries starred contacts, then
 * queries each contact's phone numbers and adds one Contact per number, carrying the contact's
 * name and thumbnail URI. Everything loads once in the constructor. The adapter's contacts row is
 * redrawn only when the contacts query returned a cursor.
 */
package com.library.controlcenter.service.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;

import com.library.controlcenter.R;
import com.library.controlcenter.service.model.Contact;
import com.library.controlcenter.widgets.WidgetItem;

/**
 * Starred contacts item
 */
public class ContactsItem extends ListItem {

    private final ItemAdapter adapter;
    private Context context;

    private ArrayList<Contact> contacts;

    /**
     * Throws SecurityException without contacts read permission; ItemAdapter catches it and leaves
     * the contacts row out.
     */
    public ContactsItem(Context context, ItemAdapter adapter) throws SecurityException {
        this.adapter = adapter;
        this.context = context;
        contacts = new ArrayList<>();
        loadContacts();
    }

    @Override
    public int getViewType() {
        return R.layout.vh_left_contacts;
    }

    private void loadContacts() throws SecurityException{
        Cursor cursor = null;

        Uri uri = ContactsContract.Contacts.CONTENT_URI;

        String[] projection = new String[]{
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.STARRED,
                ContactsContract.Contacts.PHOTO_THUMBNAIL_URI
        };
        // Starred contacts have STARRED = 1, so only favourites come back; a null sort order
        // leaves the provider's default order.
        String selection = ContactsContract.Contacts.STARRED + "='1'";
        String sortOrder = null;

        cursor = context.getContentResolver().query(uri, projection, selection, null, sortOrder);

        if(cursor != null){

            while(cursor.moveToNext()){

                String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(id));
                intent.setData(contactUri);
                String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                String icon = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));

                // Phone rows are matched on CONTACT_ID, with the contact's numeric id concatenated
                // into the selection.
                Cursor phoneCursor = context.getContentResolver().query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID +" = "+ cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts._ID)), null, null);
                if(phoneCursor!=null) {
                    while (phoneCursor.moveToNext()) {
                        String number = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        // One entry per number: three starred contacts with 2, 1 and 0 numbers
                        // give three entries, two of them sharing a name and icon.
                        contacts.add(new Contact(name, icon, number));
                    }
                    phoneCursor.close();
                }

            }
            cursor.close();
            // Inside the null check, so a null contacts cursor leaves the list empty and triggers
            // no redraw.
            adapter.notifyWidgetChanged(WidgetItem.WidgetType.CONTACTS);
        }
    }


    public ArrayList<Contact> getContacts() {
        return contacts;
    }
}
