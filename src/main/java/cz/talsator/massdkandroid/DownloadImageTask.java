/*
 * Runs one image download off the main thread, saves the raw bytes to a private app file named by
 * the constructor, and decodes them into a Bitmap. onPostExecute then sets that Bitmap on the
 * ImageView on the main thread. A failed HTTP status or an IOException gives null, and the view is
 * left as it was.
 */
package cz.talsator.massdkandroid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.FileOutputStream;
import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * Downloads an image in the background, shows it in the ImageView and keeps it in the app's files
 * under the given filename, where Utilities.loadImage reads it later.
 */
public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
    private static final String TAG = DownloadImageTask.class.getSimpleName();
    /**
     * A single OkHttpClient shared by every task, so all downloads use the same client.
     */
    private static final OkHttpClient client = new OkHttpClient();
    private final ImageView imageView;
    private final Context context;
    private final String filename;

    public DownloadImageTask(ImageView imageView, Context context, String filename) {
        this.imageView = imageView;
        this.context = context;
        this.filename = filename;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        // Only urls[0] is used. try-with-resources closes the response once its bytes have been
        // read.
        try (Response response = client.newCall(Utilities.getRequest(urls[0])).execute()) {
            // A non-2xx status returns before the file is opened, so an earlier saved copy is
            // kept.
            if (!response.isSuccessful()) return null;
            byte[] image = response.body().bytes();
            // The bytes are written before they are decoded, so the file is replaced even if
            // decodeByteArray then returns null.
            try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(image);
            }
            return BitmapFactory.decodeByteArray(image, 0, image.length);
        } catch (IOException e) {
            Log.w(TAG, "Image " + urls[0] + " not downloaded", e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null) imageView.setImageBitmap(bitmap);
    }
}
