/*
 * Exercises the photo page of recipe 101's viewer on Robolectric's external storage, with the
 * Gallery provider answering MediaStore queries. openPhotos() writes a three-byte picked file,
 * points Gallery at it, registers Gallery under the MediaStore authority and opens the photos
 * popup. album() gives the folder where the photos are expected. Tests then feed results back to
 * the viewer as if from the chooser or camera. They check the album's files, the pager's position
 * and the intents started.
 */
package pl.quanenex.uwielbiam;

import android.app.Activity;
import android.content.Intent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.json.JSONException;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import pl.quanenex.uwielbiam.activity.RecipeViewer;
import pl.quanenex.uwielbiam.fragment.RecipePhoto;
import pl.quanenex.uwielbiam.model.RecipeTable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RecipePhotoTest extends AppTestSupport {

	private static File album() {
		// The parts are joined as plain strings, so the two resource strings must carry their own
		// path separators.
		return new File(Environment.getExternalStorageDirectory() + app().getString(R.string.sd_path) + app().getString(R.string.recipe_gallery_folder) + "101");
	}

	/** Opens recipe 101's photos, with a gallery that answers every pick with the same three-byte file. */
	private static RecipeViewer openPhotos() throws JSONException, IOException {
		// The three bytes let tests tell the copied pick apart from the empty files the tests
		// write themselves.
		File picked = new File(Environment.getExternalStorageDirectory(), "DCIM/lody.jpg");
		picked.getParentFile().mkdirs();
		Files.write(picked.toPath(), new byte[] {1, 2, 3});
		// path is set before the provider is built, since Gallery reads this static field on every
		// query.
		Gallery.path = picked.getPath();
		Robolectric.buildContentProvider(Gallery.class).create(MediaStore.AUTHORITY);
		RecipeTable.getInstance().saveRowsToDB(app(), "&id=101");
		RecipeViewer viewer = start(RecipeViewer.class, new Intent(app(), RecipeViewer.class).putExtra("RecipeId", "101"));
		viewer.findViewById(R.id.icon_photo).performClick();
		// The wait covers the photo page being attached to the viewer after the icon click.
		waitFor(() -> viewer.findViewById(R.id.photo_pager) != null);
		return viewer;
	}

	/** A gallery pick is copied into the album; arrows move, delete removes the current photo, a tap opens it. */
	@Test
	public void managesPhotos() throws JSONException, IOException {
		File album = album();
		// An existing empty photo, named in the uwielbiam_img date_time form, gives the pager one
		// page before the pick.
		File old = new File(album, "uwielbiam_img20150101_120000.jpg");
		album.mkdirs();
		Files.write(old.toPath(), new byte[0]);
		RecipeViewer viewer = openPhotos();
		View popup = viewer.findViewById(R.id.fragment_container);
		ViewPager pager = (ViewPager) popup.findViewById(R.id.photo_pager);
		popup.findViewById(R.id.add_button).performClick();
		Intent chooser = nextStarted();
		// The add button starts a chooser whose wrapped intent is the GET_CONTENT request.
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		// The returned address reaches Gallery, which points at the picked file to be copied.
		shadowOf(viewer).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		// The pick becomes page 1, after the existing photo.
		waitFor(() -> pager.getAdapter().getCount() == 2 && pager.getCurrentItem() == 1);
		popup.findViewById(R.id.arrow_left).performClick();
		assertEquals(0, pager.getCurrentItem());
		// Deleting acts on the current page, 0, so the old file goes and the copy stays.
		popup.findViewById(R.id.delete_button).performClick();
		assertFalse(old.exists());
		File copy = album.listFiles()[0];
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(copy.toPath()));
		// Tapping page 0 should open the remaining copy by its file address.
		pager.getChildAt(0).performClick();
		Intent view = nextStarted();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(copy), view.getData());
		assertTrue(viewer.findViewById(R.id.icon_photo).isSelected());
	}

	/** After the only photo is deleted, a newly added photo can be deleted too. */
	@Test
	public void deletesAfterEmptyAlbum() throws JSONException, IOException {
		File album = album();
		album.mkdirs();
		Files.write(new File(album, "uwielbiam_img20150101_120000.jpg").toPath(), new byte[0]);
		RecipeViewer viewer = openPhotos();
		View popup = viewer.findViewById(R.id.fragment_container);
		ViewPager pager = (ViewPager) popup.findViewById(R.id.photo_pager);
		// Deleting the only photo empties the album before the add.
		popup.findViewById(R.id.delete_button).performClick();
		popup.findViewById(R.id.add_button).performClick();
		shadowOf(viewer).receiveResult(nextStarted(), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		waitFor(() -> pager.getAdapter().getCount() == 1);
		// Reaching zero files shows that delete still works after the album was emptied once.
		popup.findViewById(R.id.delete_button).performClick();
		assertEquals(0, album.listFiles().length);
	}

	/** The camera's empty file goes after a gallery pick and after a cancel; the pick stays. */
	@Test
	public void leavesNoEmptyPhoto() throws JSONException, IOException, InterruptedException {
		File album = album();
		RecipeViewer viewer = openPhotos();
		// The fragment is fetched to reach newPicture, the file the add button prepares for the
		// camera.
		RecipePhoto photos = (RecipePhoto) viewer.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		for (int result : new int[] {Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
			photos.getView().findViewById(R.id.add_button).performClick();
			// An empty file is written at that path, so the result handling must remove it.
			Files.write(new File(photos.newPicture.getPath()).toPath(), new byte[0]);
			// The OK round returns a gallery address, so the pick is copied; the cancelled round
			// should leave nothing new.
			shadowOf(viewer).receiveResult(nextStarted(), result, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
			Thread.sleep(1000); // photo names carry the second
		}
		// One file is left, the copy from the OK round, with both empty files gone.
		assertEquals(1, album.listFiles().length);
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(album.listFiles()[0].toPath()));
	}

	/**
	 * Answers every query with a one-row cursor whose data column is path, whatever the address,
	 * so any picked address resolves to the same file.
	 */
	public static class Gallery extends ContentProvider {
		static String path;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
			cursor.addRow(new Object[] {path});
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		/**
		 * Like delete and update below, insert changes nothing and returns a fixed null or 0.
		 */
		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
