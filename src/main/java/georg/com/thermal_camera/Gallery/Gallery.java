/*
 * Shows each image recorded in the images table as one swipeable page, highest id first.
 * readDatabase prunes rows whose file is gone and leaves the remaining rows in the shared cursor
 * c. The pager adapter reads c by position to build a PlaceholderFragment for each row, or a
 * single warning page when the table is empty. A page's delete button removes the MediaStore entry
 * or the file, then reloads c and makes the adapter rebuild every page.
 */
package georg.com.thermal_camera.Gallery;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.NavUtils;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import georg.com.thermal_camera.Handlers.SaveHandler;
import georg.com.thermal_camera.R;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import static georg.com.thermal_camera.Gallery.ImageDatabaseStructure.ImageFeed.COLUMN_DATE;
import static georg.com.thermal_camera.Gallery.ImageDatabaseStructure.ImageFeed.COLUMN_PATH;
import static georg.com.thermal_camera.Gallery.ImageDatabaseStructure.ImageFeed.COLUMN_TYPE;
import static georg.com.thermal_camera.Gallery.ImageDatabaseStructure.ImageFeed.TABLE_NAME;
import static georg.com.thermal_camera.Gallery.ImageDatabaseStructure.ImageFeed._ID;

/**
 * Gallery activity class creates a slider with all the images stored with names and layout of
 * the SaveHandler class.
 */
public class Gallery extends AppCompatActivity {
	/**
	 * Both stay open from readDatabase until onDestroy; the adapter and the delete buttons read c,
	 * so it must be open whenever pages are built.
	 */
	private DatabaseManager dbManager;
	private Cursor c;

	private ViewPager mViewPager;
	private SectionsPagerAdapter mSectionsPagerAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// this reads in the Database and saves it to the cursor

		readDatabase();
		// readDatabase has already run at this point, so c exists before the adapter below first
		// calls getCount.
		setContentView(R.layout.activity_gallery);

		Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
		setSupportActionBar(toolbar);
		toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NavUtils.navigateUpFromSameTask(Gallery.this);
			}
		});

		// Create the adapter that will return a fragment for each stored image.
		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

		// Set up the ViewPager with the sections adapter.
		mViewPager = (ViewPager) findViewById(R.id.container);
		mViewPager.setAdapter(mSectionsPagerAdapter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closing the helper closes the database it opened for the cursor.
		if (dbManager != null) dbManager.close();
		if (c != null) c.close();
	}


	/**
	 * Reads in the database and sets the content in c
	 * <p/>
	 * Also checks if files contained in the database exist (this reduces potential crashes)
	 */
	private void readDatabase() {
		// This method runs again from its own recursion and after each delete; the old helper is
		// closed here, while callers close c before calling.
		if (dbManager != null) dbManager.close();
		dbManager = new DatabaseManager(this);
		String[] projection = {_ID, COLUMN_TYPE, COLUMN_PATH, COLUMN_DATE};
		// The largest _ID comes first, which is the most recently inserted row while ids are
		// assigned by the database.
		String sortOrder = _ID + " DESC";
		c = dbManager.getReadableDatabase().query(TABLE_NAME, projection, null, null, null, null, sortOrder);
		File tmp;
		boolean change = false;
		// Missing files are deleted from the table while c still holds the old result, so
		// positions stay valid for the whole loop.
		for (int i = 0; i < c.getCount(); i++) {
			c.moveToPosition(i);
			tmp = new File(c.getString(c.getColumnIndexOrThrow(COLUMN_PATH)));
			if (!tmp.exists()) {
				dbManager.getWritableDatabase().delete(TABLE_NAME, _ID + " = " + c.getInt(c.getColumnIndexOrThrow(_ID)), null);

				change = true;
			}
		}
		// The re-query recurses again only if it finds more missing files, so the recursion ends
		// once every remaining path exists.
		if (change) {
			// close db and reread the file if the database had to update.
			c.close();
			readDatabase();
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown.
		return false;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				NavUtils.navigateUpFromSameTask(this);
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	/**
	 * Adapter to set the images into the slide.
	 */
	public class SectionsPagerAdapter extends FragmentStatePagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public android.support.v4.app.Fragment getItem(int position) {
			PlaceholderFragment f;
			String path;
			long date;
			short type;
			// This branch is reached only for the single page getCount reports for an empty table;
			// the empty path tells the fragment to show its warning.
			if (c.getCount() <= position) {
				f = PlaceholderFragment.newInstance(position + 1, "", 0, (short) 0);
			} else {
				c.moveToPosition(position);
				path = c.getString(c.getColumnIndexOrThrow(COLUMN_PATH));
				date = c.getLong(c.getColumnIndexOrThrow(COLUMN_DATE));
				type = c.getShort(c.getColumnIndexOrThrow(COLUMN_TYPE));
				f = PlaceholderFragment.newInstance(position + 1, path, date, type);
			}
			return f;
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager discard and recreate every page on
			// notifyDataSetChanged, so the page of a deleted image does not stay.
			return FragmentStatePagerAdapter.POSITION_NONE;
		}

		@Override
		public int getCount() {
			// There is always at least one page, so an empty gallery still shows the warning page.
			return Math.max(c.getCount(), 1);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Titles count from 0, while the section number given to each fragment is position +
			// 1.
			return "IMAGE " + (position);
		}
	}

	/**
	 * A placeholder fragment containing a simple view.
	 */
	@SuppressWarnings("unused")
	public static class PlaceholderFragment extends Fragment {
		private static final String ARG_SECTION_NUMBER = "section_number";
		private static final String ARG_IMAGE_PATH = "image_path";
		private static final String ARG_IMAGE_DATE = "image_date";
		private static final String ARG_IMAGE_TYPE = "image_type";


		/**
		 * Values go into the arguments Bundle so that a fragment the pager recreates still has
		 * them.
		 */
		public static PlaceholderFragment newInstance(int sectionNumber, String path, long date, short type) {
			PlaceholderFragment fragment = new PlaceholderFragment();
			Bundle args = new Bundle();
			args.putInt(ARG_SECTION_NUMBER, sectionNumber);
			args.putString(ARG_IMAGE_PATH, path);
			args.putLong(ARG_IMAGE_DATE, date);
			args.putShort(ARG_IMAGE_TYPE, type);
			fragment.setArguments(args);
			return fragment;
		}

		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
		                         Bundle savedInstanceState) {


			// On the empty page the type argument is 0, so valueOf must accept 0 as well.
			final SaveHandler.TYPES TYPE = SaveHandler.TYPES.valueOf(getArguments().getShort(ARG_IMAGE_TYPE));

			View rootView = inflater.inflate(R.layout.fragment_gallery, container, false);

			// An empty path is the marker getItem sets for the empty-table page.
			if (getArguments().getString(ARG_IMAGE_PATH).length() > 0) {
				TextView textView = (TextView) rootView.findViewById(R.id.section_label);
				// The date column holds epoch milliseconds, which is what new Date(long) expects.
				textView.setText(getString(R.string.section_format, new Date(getArguments().getLong(ARG_IMAGE_DATE)).toString(), getString(TYPE.toResource())));

				ImageView imageView = (ImageView) rootView.findViewById(R.id.section_image);
				imageView.setImageBitmap(BitmapFactory.decodeFile(getArguments().getString(ARG_IMAGE_PATH)));

				FloatingActionButton share = (FloatingActionButton) rootView.findViewById(R.id.shareFab);
				share.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent share = new Intent(Intent.ACTION_SEND);
						share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(getArguments().getString(ARG_IMAGE_PATH))));
						share.setType("image/*");
						startActivity(Intent.createChooser(share, getString(R.string.share_chooser)));
					}
				});
				FloatingActionButton delete = (FloatingActionButton) rootView.findViewById(R.id.deleteFab);
				delete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						File del = new File(getArguments().getString(ARG_IMAGE_PATH));
						if (del.exists()) {
							String canonicalPath;
							try {
								// MediaStore's DATA column is matched against the canonical path
								// first; if resolving that path throws, the absolute path is used
								// instead.
								canonicalPath = del.getCanonicalPath();
							} catch (IOException e) {
								canonicalPath = del.getAbsolutePath();
							}
							Uri uri = MediaStore.Files.getContentUri("external");

							int result = getActivity().getContentResolver().delete(uri,
									MediaStore.Files.FileColumns.DATA + "=?", new String[]{canonicalPath});

							// If no MediaStore row matched the canonical path, the absolute path
							// is tried when it differs; a file that no row holds is removed here.
							if (result == 0) {
								String absolutePath = del.getAbsolutePath();
								if (!absolutePath.equals(canonicalPath)) {
									getActivity().getContentResolver().delete(uri,
											MediaStore.Files.FileColumns.DATA + "=?", new String[]{absolutePath});
								}
								del.delete();
							}

							// After a delete, c is reopened. readDatabase drops the row once the
							// file is gone, and notifyDataSetChanged rebuilds the pages without
							// it.
							Gallery app = (Gallery) getActivity();
							app.c.close();
							app.readDatabase();
							app.mSectionsPagerAdapter.notifyDataSetChanged();
						}
					}
				});
			} else {
				// The empty-table page shows only the warning, with nothing to share or delete.
				rootView.findViewById(R.id.warning_image).setVisibility(View.VISIBLE);
				rootView.findViewById(R.id.deleteFab).setVisibility(View.GONE);
				rootView.findViewById(R.id.shareFab).setVisibility(View.GONE);
			}
			return rootView;
		}
	}

}
