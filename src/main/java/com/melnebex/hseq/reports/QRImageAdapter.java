/*
 * Renders one cell per String entry. A non-empty entry is a file path whose image is decoded and
 * shown, and an empty entry becomes an add button. Every cell is a square whose side is computed
 * once from the screen width in the constructor.
 */
package com.melnebex.hseq.reports;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.melnebex.hseq.BaseAdapter;

import java.io.File;
import java.io.InputStream;

import no.melnebex.hseq.fairwind.R;
import no.melnebex.utils.AppConfiguration;

public class QRImageAdapter extends BaseAdapter<String> {
    private int imageWidth = 100;
    private final Context context;

    private static final String TAG = "QRImageAdapter";

    public QRImageAdapter(Context context) {
        this.context = context;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Three cells share the screen width, less 30 px each. On a 1080 px wide screen that is
        // 1080 / 3 - 30 = 330 px.
        imageWidth = (metrics.widthPixels / 3) - 30;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String data = getData(position);
        // A fresh view is inflated on every call, so the content of convertView is never reused.
        convertView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_qr_image, parent, false);
        ViewHolder viewHolder = new ViewHolder(convertView);
        convertView.setTag(viewHolder);
        viewHolder.iv_image.setLayoutParams(new FrameLayout.LayoutParams(imageWidth, imageWidth));
        // An empty path is the slot for adding a new image
        if (data != null && data.length() == 0) {
            viewHolder.iv_image.setVisibility(View.GONE);
            // getCount includes this empty slot, so the add button stays visible until the entry
            // count passes QR_MAX_ENCLOSUREIMAGE_SIZE.
            if (getCount() > AppConfiguration.QR_MAX_ENCLOSUREIMAGE_SIZE) {
                viewHolder.ib_image.setVisibility(View.GONE);
            } else {
                viewHolder.ib_image.setVisibility(View.VISIBLE);
            }
            viewHolder.iv_image.setImageBitmap(null);
        } else if (data != null && data.length() > 0) {
            viewHolder.iv_image.setVisibility(View.VISIBLE);
            viewHolder.ib_image.setVisibility(View.GONE);
            File f1 = new File(data);

            // The stream is closed by try-with-resources. If opening the file fails, the error is
            // logged and the cell stays blank. A null entry matches neither branch and is left as
            // inflated.
            try (InputStream in = f1.toURL().openStream()) {
                viewHolder.iv_image.setImageBitmap(BitmapFactory.decodeStream(in));
            } catch (Exception e) {
                Log.d("getBitmap", e.getMessage());
            }
        }

        return convertView;
    }

    class ViewHolder {
        private View rootView;
        private ImageButton ib_image;
        private ImageView iv_image;

        public ViewHolder(View rootView) {
            this.rootView = rootView;
            this.ib_image = (ImageButton) findView(R.id.ib_image);
            this.iv_image = (ImageView) findView(R.id.iv_image);
        }

        public View findView(int viewId) {
            return rootView.findViewById(viewId);
        }

    }

    void log(String msg) {
        // Concatenating with an empty string turns a null message into the text "null".
        Log.d(TAG, "" + msg);
    }

}
