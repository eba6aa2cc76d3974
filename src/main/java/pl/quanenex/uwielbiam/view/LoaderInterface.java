/*
 * Callbacks that report an image load's outcome, keyed by source URL.
 */
package pl.quanenex.uwielbiam.view;

import android.graphics.Bitmap;

public interface LoaderInterface {
     void onLoadImageEnd(String source_url, Bitmap bitmap);
     void onLoadImageFailed(String source_url);
}
