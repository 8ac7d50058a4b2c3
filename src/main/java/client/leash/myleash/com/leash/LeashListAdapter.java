/*
 * Binds Leash records to list rows showing name, description, location, last-seen time and a round
 * photo. getView reuses a recycled row when the list passes one and inflates a new row only when
 * it does not. Each field is then filled from the Leash at that position. The photo's background
 * shape is recoloured by the leash's state, using the same green, red and gray rules as the home
 * screen's ring.
 */
package client.leash.myleash.com.leash;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import client.leash.myleash.com.leash.database.Leash;

import java.util.ArrayList;

public class LeashListAdapter extends ArrayAdapter<Leash> {

    /**
     * This is the same list object handed to the ArrayAdapter superclass, so the count the
     * superclass reports and the items read here come from one list.
     */
    private ArrayList<Leash> objects;

    public LeashListAdapter(Context context, int textViewResourceId, ArrayList<Leash> objects) {
        super(context, textViewResourceId, objects);
        this.objects = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A non-null convertView is a row scrolled out of sight; reusing it avoids inflating a
        // layout for every position.
        View v = convertView;

        if (v == null) {
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.activity_leash_list_item, null);
        }

        Leash leash = objects.get(position);

        if (leash != null) {

            TextView title = (TextView) v.findViewById(R.id.listItemTitle);
            TextView description = (TextView) v.findViewById(R.id.listItemDescription);
            TextView place = (TextView) v.findViewById(R.id.listItemPlace);
            TextView date = (TextView) v.findViewById(R.id.listItemDate);
            ImageView imageView = (ImageView) v.findViewById(R.id.listItemImage);

            // Each view is null-checked, so a layout that lacks one of these ids still binds the
            // rest without failing.
            if(title != null) {
                title.setText(leash.getName());
            }
            if(description != null) {
                description.setText(leash.getDescription());
            }
            if(place != null) {
                // When a leash has no stored address, the place line falls back to coordinate text
                // built by Helper from the same leash.
                if (leash.getAddress() == null) {
                    place.setText(Helper.getMapCoordinates(leash));
                } else {
                    place.setText(leash.getAddress());
                }
            }

            if(date != null) {
                // A connected leash shows "Now" rather than a date; otherwise its stored date is
                // shortened by Helper for display.
                if (leash.isConnected()) {
                    date.setText("Now");
                } else {
                    date.setText(Helper.shortStringFromDate(leash.getDate()));
                }
            }
            if (imageView != null) {
                Bitmap bmp;
                RoundedBitmapDrawable img;
                // Only the user's own leashes have a stored photo to load; every other type uses
                // the app icon.
                if(leash.getType() == Leash.LEASH_TYPE_MINE) {
                    String imageName  = leash.getPhoto();
                    Bitmap image = Helper.loadImage(imageName);

                    Bitmap croppedImage = Helper.cropToSquare(image);

                    img = RoundedBitmapDrawableFactory.create(null, croppedImage);
                    img.setCircular(true);

                    imageView.setImageDrawable(img);
                } else {
                    // Load the bitmap
                    bmp = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.icon);

                    // Creates a new round drawable from the bitmap
                    img = RoundedBitmapDrawableFactory.create(null, bmp);
                    img.setCircular(true);

                    imageView.setImageDrawable(img);
                }

                // change colour
                GradientDrawable bgShape = (GradientDrawable)imageView.getBackground().mutate();
                // Connected takes priority over lost. A leash that is both connected and flagged
                // lost shows green, and one that is neither shows dark gray.
                if (leash.isConnected()) {
                    bgShape.setColor(ContextCompat.getColor(getContext(),R.color.leashGreen));
                } else if (leash.getLost()) {
                    bgShape.setColor(ContextCompat.getColor(getContext(),R.color.leashRed));
                } else {
                    bgShape.setColor(ContextCompat.getColor(getContext(),R.color.leashDarkGray));
                }
            }
        }

        return v;
    }

}
