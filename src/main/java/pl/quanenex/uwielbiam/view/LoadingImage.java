/*
 * Layout that shows a centered small progress bar under a full-size ImageView while an image
 * loads, then shows the bitmap or, on failure, a shared default drawable. Loads by URL or by file
 * go through ImageManager, with this view as both target and listener. Loads from assets run in a
 * local AsyncTask. Small-image requests made before the first size change are stored and replayed
 * in onSizeChanged, since is_built is set only there; all other requests start at once. Each load
 * method first shows the progress bar and clears the image to transparent.
 */
package pl.quanenex.uwielbiam.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import pl.renvivo_extended_library.list_queue.ListTaskQueue;
import pl.quanenex.uwielbiam.R;
import pl.quanenex.uwielbiam.common.ImageManager;

public class LoadingImage extends RelativeLayout implements LoaderInterface {

	private ProgressBar pb;
	protected boolean is_built = false;
	private ImageView image;
    public int image_sq_size;
	/**
	 * queue, url, position, is_small and file hold a deferred request until onSizeChanged replays
	 * it; position -1 means no queue.
	 */
	private ListTaskQueue queue = null;
	private String url = null;
	private int position = -1;
	private boolean is_small = false;
	/**
	 * True while a deferred request waits for the first size change.
	 */
	private boolean waiting_thread = false;
	private File file = null;
	/**
	 * Static, so all instances share it, and the last instance built with attributes sets it for
	 * every instance.
	 */
	public static Drawable default_drawable = null;
	protected boolean request = true;

	public LoadingImage(Context context) {
		super(context);
		initialSetUp(context, null, 0);
	}

	public LoadingImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialSetUp(context, attrs, 0);
	}



    public LoadingImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialSetUp(context, attrs, defStyle);
    }

    private void initialSetUp(Context context, AttributeSet attrs, int defStyle) {
        if(attrs!=null)
            default_drawable = getResources().getDrawable(attrs.getAttributeResourceValue(null, "default_src", R.drawable.blank_photo));

        initProgressBar(context);
        initImageView(attrs, defStyle);

        // Fills the shared default only if no instance has set it yet.
        if(default_drawable==null)
            default_drawable = getResources().getDrawable(R.drawable.blank_photo);
    }

    public void disableProgressBar(){
		pb.setVisibility(GONE);
	}
	@Override
	public void requestLayout() {
		super.requestLayout();
	}

	
	public ImageView getImageComponent(){
		return image;
	}

	private void initProgressBar(Context context){
		pb = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		pb.setVisibility(View.VISIBLE);
		addView(pb, getRelativeLayoutCenterParams());
		}
	
	private void initImageView(AttributeSet attrs, int defStyle){
		Log.i("style", ""+defStyle);
		if(attrs!=null){

			// With attributes present, the inner ImageView is built from the same attribute set,
			// so the XML image attributes on this layout apply to it.
			if(defStyle!=0)
			image = new ImageView(getContext(), attrs, defStyle);
			else image = new ImageView(getContext(), attrs);
		}
		else
		 image = new ImageView(getContext());

		image.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// Added after the progress bar, so it is drawn above it.
		addView(image);
	}

	@Override
	protected void onSizeChanged(int x_new, int y_new, int x_old, int y_old) {
		super.onSizeChanged(x_new, y_new, x_old, y_old);
		// Runs once, because the first size change marks the view as built.
		if (!is_built) {
			is_built = true;
			if (waiting_thread) {
				waiting_thread = false;
				// A deferred address clears a file deferred before it, so a file set here came last.
				if(file!=null){
					ImageManager.getInstance().loadImageFromFile(getContext(), file, this, is_small,
							this);
				}

				else {
					// Now built, so the stored position and queue route it as an undeferred load.
					setImageTaskData(url, is_small, position, queue);
				}
			}
		}
	}
	
	public void loadImageFrom(String url, boolean is_small){
		pb.setVisibility(VISIBLE);
		// Clears any earlier image so the progress bar shows through.
		image.setImageDrawable(getResources().getDrawable(android.R.color.transparent));
		
		setImageTaskData(url, is_small, -1, null);
	}
	

	public void loadImageFromFile(File file, boolean is_small){
		pb.setVisibility(VISIBLE);
		image.setImageDrawable(getResources().getDrawable(android.R.color.transparent));

		setImageTaskData(file, is_small, -1, null);
	}

	public void loadImageFromAssets(Context context, String fileName, boolean is_small) throws IOException {
		pb.setVisibility(VISIBLE);
		image.setImageDrawable(getResources().getDrawable(android.R.color.transparent));

		// Reads from the assets' img folder, e.g. fileName "a.png" opens "img/a.png"; a missing
		// file throws IOException before the task starts.
		InputStream is = context.getAssets().open("img/" + fileName);
		new AssetLoaderTask(context, is, this, is_small, image).execute();
	}

	public void loadImageFromWithQueue(String url, boolean is_small, int position,
			ListTaskQueue queue){
		pb.setVisibility(VISIBLE);
		image.setImageDrawable(getResources().getDrawable(android.R.color.transparent));

		setImageTaskData(url, is_small, position, queue);
	}
	

	protected void setImageTaskData(String url, boolean is_small, int position, ListTaskQueue queue) {
		// Only small images wait for layout; a large image, or any request after the first size
		// change, goes straight to ImageManager.
		if (!is_built && is_small) {
			waiting_thread = true;
			this.url = url;
			// A file deferred before is replaced by this address.
			this.file = null;
			this.is_small = is_small;
			this.position = position;
			this.queue = queue;
		} else {
			// A position above -1 selects the queued load; loadImageFrom passes -1.
			if (position > -1)
				ImageManager.getInstance().loadImageFromUrlWithQueue(getContext(), url, this,
						is_small, this, position, queue);
			else
				ImageManager.getInstance().loadImageFromUrl(getContext(), url, this, is_small,
						this);
		}

	}

	protected void setImageTaskData(File file, boolean is_small, int position, ListTaskQueue queue) {
		if (!is_built && is_small) {
			waiting_thread = true;
			this.file = file;
			this.is_small = is_small;
			this.position = position;
			this.queue = queue;
		} else {
			ImageManager.getInstance().loadImageFromFile(getContext(), file, this,
					is_small, this);
		}

	}

	protected void setImageTaskData(Context context, String fileName, boolean is_small, int position, ListTaskQueue queue) {
		if (!is_built && is_small) {
			waiting_thread = true;
			this.file = file;
			this.is_small = is_small;
			this.position = position;
			this.queue = queue;
		} else {
			ImageManager.getInstance().loadImageFromFile(getContext(), file, this,
					is_small, this);
		}

	}

	private RelativeLayout.LayoutParams getRelativeLayoutCenterParams() {
		RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		lp.addRule(CENTER_IN_PARENT);
		return lp;
	}

	/**
	 * Hides the whole view, not only the spinner.
	 */
	public void setNoInternetOrImageNotLoadState() {
		setVisibility(GONE);
		pb.setVisibility(GONE);

	}

	public void addImageToLayout(Bitmap b) {
		// Records that an image, or the default, has been shown.
		request=false;
		image.setImageBitmap(b);
	}

	public void addImageToLayout(Drawable drawable ) {
		request=false;
		image.setImageDrawable(drawable);
	}

	@Override
	public void onLoadImageEnd(String source_url, Bitmap bitmap) {
		addImageToLayout(bitmap);
		// INVISIBLE keeps the bar's space in the layout, unlike GONE.
		this.pb.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onLoadImageFailed(String source_url) {
		addImageToLayout(default_drawable);
		this.pb.setVisibility(View.INVISIBLE);

	}

	/**
	 * Decodes the asset stream off the main thread, then reports to the listener in onPostExecute
	 * with an empty source URL; a null bitmap counts as a failure.
	 */
	private class AssetLoaderTask extends AsyncTask<Void, Void, Bitmap> {
		InputStream is;
		LoaderInterface listener = null;
		Context context;
		boolean is_small_image = false;
		View image;

		public AssetLoaderTask(Context context, InputStream is, LoaderInterface listener,
							   boolean is_small, View imageView) {
			this.is = is;
			this.listener = listener;
			this.context = context;
			this.image = imageView;
			is_small_image = is_small;
		}

		@Override
		protected Bitmap doInBackground(Void... arg0) {
			return ImageManager.getInstance().getFromInputStream(is, image, context,
					is_small_image);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if (this.listener != null) {
				if (result != null)
					this.listener.onLoadImageEnd("", result);
				else
					this.listener.onLoadImageFailed("");
			}
			super.onPostExecute(result);
		}
	}
}
