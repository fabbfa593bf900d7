/*
 * Shows up to four contacts from a ContactsItem, each as a photo or a generated initials icon with
 * the name as its text, and calls the tapped one. bind stores the list in a field that onClick
 * reads to map a slot back to its contact; an empty list only makes the no-contacts text visible.
 * A tap starts a call, falls back to the dialer when the call is refused, and then closes the
 * panel through the adapter host.
 */
package com.library.controlcenter.service.viewholder;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Toast;

import com.library.controlcenter.R;
import com.library.controlcenter.service.adapter.ContactsItem;
import com.library.controlcenter.service.adapter.ItemAdapter;
import com.library.controlcenter.service.model.Contact;
import com.library.controlcenter.views.ImageViewWithText;

import java.util.ArrayList;

public class ContactsViewHolder extends BaseViewHolder<ContactsItem> implements View.OnClickListener {


    private final View noContactsView;
    private ArrayList<Contact> contacts;

    /**
     * As in the other holders, these lookups run after the superclass constructor has set
     * itemView.
     */
    private ImageViewWithText[] contactViews = {
            findViewById(R.id.vh_left_contact_1),
            findViewById(R.id.vh_left_contact_2),
            findViewById(R.id.vh_left_contact_3),
            findViewById(R.id.vh_left_contact_4),
    };

    public ContactsViewHolder(ItemAdapter host, View itemView) {
        super(host, itemView);
        noContactsView = findViewById(R.id.no_contacts_text);
    }

    @Override
    public void bind(ContactsItem item) {
        contacts = item.getContacts();
        // An empty list only shows the no-contacts text; the slot views are left as they were.
        if (contacts.size() == 0) {
            noContactsView.setVisibility(View.VISIBLE);
        } else {
            noContactsView.setVisibility(View.GONE);
            for (int i = 0; i < contactViews.length; i++) {
                ImageViewWithText view = contactViews[i];
                if (i < contacts.size()) {
                    // Only slots holding a contact get the listener here; onClick skips slots past
                    // the contacts of the latest bind.
                    view.setOnClickListener(this);
                    if (contacts.get(i).imageUri != null) {
                        view.setImageUri(Uri.parse(contacts.get(i).imageUri));
                    } else {
                        view.setImageDrawable(createContactIcon(contacts.get(i).name));
                    }

                    view.setImageText(contacts.get(i).name);
                }

            }
        }
    }

    // Draws the contact's initials on a circle with a vertical gradient.
    public BitmapDrawable createContactIcon(String name) {
        final String initials = initials(name);

        // The icon is a square bitmap whose side comes from the contacts_icon_size dimension.
        int iconSizePx = itemView.getResources().getDimensionPixelSize(R.dimen.contacts_icon_size);
        final Bitmap bitmap = Bitmap.createBitmap(iconSizePx, iconSizePx, Bitmap.Config.ARGB_8888);

        Paint fontPaint = new Paint();
        fontPaint.setStyle(Paint.Style.FILL);
        fontPaint.setColor(Color.WHITE);
        // The text is half the bitmap height, so a 96 px icon uses 48 px text.
        fontPaint.setTextSize(bitmap.getHeight() * 0.5f);
        fontPaint.setAntiAlias(true);
        Rect textBounds = new Rect();
        // The initials' pixel bounds are measured so they can be centred below.
        fontPaint.getTextBounds(initials, 0, initials.length(), textBounds);

        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(1f);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setAntiAlias(true);
        // The gradient runs top to bottom from contact_light to contact_dark and is clamped at
        // both ends.
        Shader gradient = new LinearGradient(0, 0, 0, bitmap.getHeight(), ContextCompat.getColor(getContext(), R.color.contact_light),
                ContextCompat.getColor(itemView.getContext(), R.color.contact_dark), Shader.TileMode.CLAMP);
        paint.setShader(gradient);

        Canvas canvas = new Canvas(bitmap);
        // Centre and radius are integer halves of the side, so the circle touches all four edges
        // of the square.
        canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2, bitmap.getHeight() / 2, paint);
        // x is the centre minus half the text width, and the baseline is the centre plus half the
        // text height; with a 96 px side and 40 by 34 px bounds, the text starts at x 28 on
        // baseline 65.
        canvas.drawText(initials, bitmap.getWidth() / 2 - textBounds.width() / 2, bitmap.getHeight() / 2 + textBounds.height() / 2, fontPaint);

        return new BitmapDrawable(itemView.getResources(), bitmap);
    }


    private String initials(String name) {
        // Splits on single spaces and uses only the first two parts: "mary ann smith" gives "MA",
        // while a single word such as "alex" gives "A".
        String[] parts = name.split(" ");
        String initials = "";
        if (parts.length >= 2) {
            initials += "" + parts[0].charAt(0);
            initials += "" + parts[1].charAt(0);
        } else {
            initials += "" + name.charAt(0);
        }
        return initials.toUpperCase();
    }


    @Override
    public void onClick(View view) {
        for (int i = 0; i < contactViews.length; i++) {
            // The slot index matches the contact index set in bind; a slot past the bound
            // contacts may keep a listener from an earlier bind and is skipped.
            if (contactViews[i] == view && i < contacts.size()) {
                Intent intent = new Intent("android.intent.action.CALL", Uri.parse("tel: " + this.contacts.get(i).phoneNumber));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    getContext().startActivity(intent);
                } catch (SecurityException se) {
                    // Without the call permission, fall back to opening the dialer.
                    Toast.makeText(getContext(), getContext().getString(R.string.app_name) + ": grant call permission to enable one click calls.", Toast.LENGTH_SHORT).show();
                    // The same intent is reused with only its action changed, so the tel data and
                    // the NEW_TASK flag carry over.
                    intent.setAction(Intent.ACTION_DIAL);
                    getContext().startActivity(intent);
                }
                // The panel closes once the call or the dialer has been started.
                host.notificationView.closePanel();
            }
        }
    }

}
