/*
 * Fetches an image URL into a full-size Bitmap through Glide and passes either the bitmap or the
 * error to a callback on the calling thread.
 */
package dk.jaltator.notifications.images;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.Target;

import dk.jaltator.notifications.logging.Logger;

import java.util.concurrent.ExecutionException;

public class ImageDownloader {
    public interface ImageDownloadCallback {
        void onSuccess(Bitmap result);
        void onFailure(Exception exception);
    }

    /**
     * Runs synchronously: get() blocks the calling thread until Glide finishes, so call it off the
     * main thread.
     */
    public void downloadImage(Context context, String imageUrl, ImageDownloadCallback callback) {
        try {
            Logger.debug("Downloading image from URL: " + imageUrl);

            // SIZE_ORIGINAL keeps the source dimensions, and DiskCacheStrategy.ALL caches both the
            // fetched data and the decoded result for later loads.
            Bitmap result = Glide.with(context)
                    .asBitmap()
                    .load(imageUrl)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .submit(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                    .get();

            if (result != null) {
                Logger.debug("Image downloaded successfully");
                callback.onSuccess(result);
            } else {
                Logger.error("Failed to download image: Bitmap is null", null);
                callback.onFailure(new Exception("Failed to download image"));
            }
        } catch (ExecutionException | InterruptedException e) {
            Logger.error("Failed to download image", e);
            callback.onFailure(e);
        } catch (Exception e) {
            Logger.error("Unexpected error", e);
            callback.onFailure(e);
        }
    }
}
