package com.hg.livewf.companionApp;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.hg.livewf.R;

import java.util.HashMap;
import java.util.List;

/**
 * Rows of search results: the "profilepicture" Bitmap and the "profilename" text of each entry.
 */
public class CustomListAdapter extends SimpleAdapter {

    private final List<HashMap<String, Object>> rows;

    public CustomListAdapter(Context context, List<HashMap<String, Object>> rows) {
        super(context, rows, R.layout.list_row, new String[]{"profilepicture", "profilename"},
                new int[]{R.id.profilepicture, R.id.profilename});
        this.rows = rows;
        setViewBinder(new ViewBinder() {
            @Override
            public boolean setViewValue(View view, Object data, String textRepresentation) {
                if (data instanceof Bitmap) {
                    ((ImageView) view).setImageBitmap((Bitmap) data);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Replaces the picture of the row at position and redraws the list.
     */
    public void setContent(int position, Bitmap bitmap) {
        rows.get(position).put("profilepicture", bitmap);
        notifyDataSetChanged();
    }
}
