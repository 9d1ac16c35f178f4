/*
 * Adapter that fills each row of a media list with a title, a description and an icon chosen by
 * type. Two parallel lists drive it: itemname supplies the text and itemType the icon. Both lists
 * are indexed by the same position, so itemType must be at least as long as itemname.
 */
package com.telvonor.horsepal1;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class u71_media_adapter extends ArrayAdapter<String> {

    private final Activity context;
    private final ArrayList<String> itemname;
    private final ArrayList<String> itemType;

    public u71_media_adapter(Activity context, ArrayList<String> itemname, ArrayList<String> itemType) {

        super(context, R.layout.listview_media, itemname);

        this.context = context;
        this.itemname = itemname;
        this.itemType = itemType;

    }

    @Override
    public View getView(int position, View view, ViewGroup parent)

    {

        LayoutInflater inflater = context.getLayoutInflater();
        // A new row is inflated on every call, and the recycled view passed in is never reused.
        View rowView = inflater.inflate(R.layout.listview_media, null, true);
        TextView txtTitle = (TextView) rowView.findViewById(R.id.txtTitle);
        ImageView imageView = (ImageView) rowView.findViewById(R.id.imgIcon);
        TextView extratxt = (TextView) rowView.findViewById(R.id.txtDesc);

        // Type "0" shows the video icon and "1" the image icon. Any other value keeps whatever
        // icon the layout sets.
        if (itemType.get(position).equals("0")) {
            imageView.setImageResource(R.drawable.media_video);
        } else if (itemType.get(position).equals("1")) {
            imageView.setImageResource(R.drawable.media_image);
        }

        txtTitle.setText(itemname.get(position));

        extratxt.setText("Description " + itemname.get(position));

        return rowView;

    }
}
