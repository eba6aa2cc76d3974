/*
 * Shows the photos stored in a per-recipe folder on external storage in a swipeable pager, and
 * lets the user add a photo through a camera-or-gallery chooser or delete the current one.
 * getDataFromSD fills the shared pictures array, which the pager adapter reads for its page count
 * and images. The arrow, delete and page-change handlers keep currentPage in step with the pager
 * and mark the arrows and the delete button selected at the ends or when no photos remain.
 * takePhoto only sets newPicture and starts the chooser through RecipeViewer, which receives the
 * result.
 */
package pl.quanenex.uwielbiam.fragment;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import pl.quanenex.uwielbiam.R;
import pl.quanenex.uwielbiam.activity.RecipeViewer;
import pl.quanenex.uwielbiam.common.ImageManager;
import pl.quanenex.uwielbiam.view.LoadingImage;

public class RecipePhoto extends Fragment {

	RecipeViewer activity;
	/**
	 * Path made from the external storage root, two string resources and the recipe id, ending in
	 * a slash.
	 */
	public File recipeAlbum;
	/**
	 * File Uri that the camera apps are asked to write to; each takePhoto call sets it again.
	 */
	public Uri newPicture;
	private Uri imageUri;
	View newView;
	/**
	 * Starts empty, so the adapter counts 0 pages when the folder does not exist.
	 */
	File[] pictures = new File[0];
	public ViewPager vp;
	View left, right;
	public MyPagerAdapter myPagerAdapter;
	View delete;
	/**
	 * Index of the page on screen; onPageSelected updates it, and the arrows and delete read it.
	 */
	protected int currentPage = 0;
	private static final int REQUEST_CODE = 124;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.activity = (RecipeViewer) getActivity();
		recipeAlbum = new File(Environment.getExternalStorageDirectory()
				+ getString(R.string.sd_path)
				+ getString(R.string.recipe_gallery_folder)
				+ activity.getRecipe().getId() + "/");
		getDataFromSD(recipeAlbum);
		newView = inflater.inflate(R.layout.recipe_photo, container, false);
		newView.setClickable(true); // to block touch events
		vp = (ViewPager) newView.findViewById(R.id.photo_pager);
		myPagerAdapter = new MyPagerAdapter();
		vp.setAdapter(myPagerAdapter);
		vp.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageSelected(int arg0) {
				// Page 0 marks the left arrow selected and the last page marks the right one, so
				// with a single page both are marked.
				currentPage = arg0;
				if (arg0 == 0)
					left.setSelected(true);
				else
					left.setSelected(false);

				if (arg0 == myPagerAdapter.getCount() - 1)
					right.setSelected(true);
				else
					right.setSelected(false);

			}

		});

		initButtons(newView);
		setButtonsState();
		return newView;
	}

	/**
	 * Delete is marked selected and made unclickable when there are no photos. With zero or one
	 * photo both arrows are marked; otherwise the pager moves to currentPage and onPageSelected
	 * sets the arrows.
	 */
	public void setButtonsState() {
		if (this.myPagerAdapter.getCount() == 0) {
			this.delete.setSelected(true);
			this.delete.setClickable(false);
		} else {
			this.delete.setSelected(false);
			this.delete.setClickable(true);
		}
		if (this.myPagerAdapter.getCount() <= 1) {
			this.right.setSelected(true);
			this.left.setSelected(true);
		} else {
			this.vp.setCurrentItem(currentPage, true);
		}
	}

	private void initButtons(View newView) {
		View addButton = newView.findViewById(R.id.add_button);
		addButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				takePhoto();
			}
		});
		left = newView.findViewById(R.id.arrow_left);
		right = newView.findViewById(R.id.arrow_right);
		// The pager opens on the first page, so the left arrow starts selected, and the right one
		// too when there are fewer than two photos.
		left.setSelected(true);
		if (pictures.length < 2)
			right.setSelected(true);
		left.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Arrows act only with at least two photos and only inside the page bounds.
				if (pictures.length > 1) {
					if (currentPage > 0) {
						vp.setCurrentItem(currentPage - 1, true);
					}
				}
			}
		});

		right.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (pictures.length > 1) {
					if (currentPage < myPagerAdapter.getCount() - 1) {
						vp.setCurrentItem(currentPage + 1, true);
					}
				}
			}
		});
		delete = newView.findViewById(R.id.delete_button);
		delete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Removes the file at the current index and rescans the folder, so pictures and
				// the page count shrink together.
				File file = pictures[currentPage];
				file.delete();
				getDataFromSD(recipeAlbum);
				// A fresh adapter is set instead of notifying the old one, so every page is
				// rebuilt from the rescanned list. If the deleted photo was on the last page, the
				// position steps back one, but never below the first page.
				myPagerAdapter = new MyPagerAdapter();
				vp.setAdapter(myPagerAdapter);
				if (currentPage < myPagerAdapter.getCount())
					vp.setCurrentItem(currentPage, true);
				else if (currentPage > 0)
					vp.setCurrentItem(--currentPage, true);
				// When no photos remain, the activity's photo icon is unmarked.
				if (pictures.length == 0) {
					activity.findViewById(R.id.icon_photo).setSelected(false);
				}
				setButtonsState();
			}
		});

	}

	protected void takePhoto() {

		// The fixed-width timestamp makes names sort in capture order once getDataFromSD sorts
		// them by path.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
				.format(new Date());
		String filename = "uwielbiam_img" + timeStamp + ".jpg";
		// The folder must exist before a camera app writes the file into it.
		ImageManager.getInstance().mkDirIfNotExists(recipeAlbum);
		File f = new File(recipeAlbum, filename);
		newPicture = Uri.fromFile(f);

		List<Intent> cameraIntents = new ArrayList<Intent>();
		Intent captureIntent = new Intent(
				android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		List<ResolveInfo> listCam = activity.getPackageManager()
				.queryIntentActivities(captureIntent, 0);
		// Builds one explicit intent per camera activity found, each pointing EXTRA_OUTPUT at
		// newPicture, so the chooser lists them beside the gallery picker, which gets no output
		// Uri.
		for (ResolveInfo res : listCam) {
			final String packageName = res.activityInfo.packageName;
			final Intent intent = new Intent(captureIntent);
			intent.setComponent(new ComponentName(res.activityInfo.packageName,
					res.activityInfo.name));
			intent.setPackage(packageName);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, newPicture);
			cameraIntents.add(intent);
		}
		final Intent galleryIntent = new Intent();
		galleryIntent.setType("image/*");
		galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

		final Intent chooserIntent = Intent.createChooser(galleryIntent,
				"Select Source");

		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
				cameraIntents.toArray(new Parcelable[] {}));

		activity.startActivityForResult(chooserIntent, RecipeViewer.PHOTO_REQUEST_CODE);
	}

	/**
	 * Replaces pictures with the folder's files sorted by path; for a null or missing folder it
	 * only logs and keeps the previous array.
	 */
	public void getDataFromSD(File album) {
		if (album != null && album.isDirectory()) {
			pictures = album.listFiles();
			Arrays.sort(pictures);
		} else
			Log.i("gallery", "SD card folder not found");
	}

	/**
	 * Each page is built fresh from pictures at its index and added to the pager; isViewFromObject
	 * matches pages by identity because instantiateItem returns the view itself.
	 */
	public class MyPagerAdapter extends PagerAdapter {

		@Override
		public Object instantiateItem(View view, final int position) {
			LoadingImage newView = new LoadingImage(activity);
			newView.loadImageFromFile(pictures[position], true);
			newView.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT));
			newView.getImageComponent().setScaleType(
					ImageView.ScaleType.CENTER_CROP);

			newView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setAction(android.content.Intent.ACTION_VIEW);
					String filePath = "file://"
							+ pictures[position].getAbsolutePath();
					intent.setDataAndType(Uri.parse(filePath), "image/*");
					startActivity(intent);
				}
			});

			((ViewPager) view).addView(newView);
			return newView;
		}

		@Override
		public int getCount() {
			return pictures.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(View view, int position, Object object) {
			((ViewPager) view).removeView((View) object);
		}

	}

}
