/*
 * Adapter that shows each bitmap of a given list in an ImageView inflated from a layout.
 */
package cn.edu.evmenex.thu100guide;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

// Adapter that shows a list of bitmaps
public class JPGDisplayAdapter extends BaseAdapter {
    
    private LayoutInflater curInflater;
    /**
     * Holds the caller's list itself, so later changes to it show after notifyDataSetChanged.
     */
    private ArrayList<Bitmap> jpgBMPList;
    public JPGDisplayAdapter(Context c,ArrayList<Bitmap> pictureList) {
        super();
        curInflater = LayoutInflater.from(c);
        jpgBMPList = pictureList;
    }
    public int getCount() {
        return jpgBMPList.size();
    }

    public Object getItem(int position) {
        return jpgBMPList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Reuses convertView when one is given and only swaps in the bitmap for this position.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null) {
            
            convertView = curInflater.inflate(R.layout.jpg_adapter, null);
        }
        ImageView jpgImage = (ImageView)convertView.findViewById(R.id.jpg);
        jpgImage.setImageBitmap(jpgBMPList.get(position));
        return convertView;
    }

}
