/*
 * Shows products in a ViewPager, either all products ordered by position or a single one looked up
 * by the id in the intent, with the product's name and HTML description, arrow buttons, two timer
 * buttons and a search button. onCreate loads items through prepareData and, only if that
 * succeeds, initView builds the web view and the pager. setDescription refreshes the name, buttons
 * and description for one index and runs again from onPageSelected. currentProd, kept by
 * onPageSelected, is the index that every button acts on: the timers start Timer with the chosen
 * cooking time, and search opens RecipeList online with a product_id query.
 */
package pl.quanenex.uwielbiam.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pl.renvivo.android.model.DatabaseRow;
import pl.quanenex.uwielbiam.R;
import pl.quanenex.uwielbiam.common.AddOns;
import pl.quanenex.uwielbiam.common.Menu;
import pl.quanenex.uwielbiam.model.Product;
import pl.quanenex.uwielbiam.model.ProductTable;
import pl.quanenex.uwielbiam.view.LoadingImage;
import pl.quanenex.uwielbiam.view.LockableScrollView;

public class Products extends UwielbiamActivity implements ViewPager.OnPageChangeListener, View.OnClickListener
{
	/**
	 * NORMAL and ALDENTE tell setTimer which of the product's two times to read.
	 */
	private static final int NORMAL = 0;

	private static final int ALDENTE = 1;

	public static final int MODE_ALL = 0;

	public static final int MODE_SINGLE = 1;

	int mode;

	/**
	 * Set only in single mode and bound to the "id = ?" lookup in prepareData.
	 */
	String prodId;

	List<Product> items = new ArrayList<Product>();

	WebView wv;

	LockableScrollView scroll;

	TextView title;

	TextView productName;

	ViewPager vp;

	ProductAdapter adapter;

	View normal;

	View aldente;

	View left;

	View right;

	View search;

	/**
	 * Index into items of the page on screen; starts at 0 and changes only in onPageSelected.
	 */
	int currentProd = 0;

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		this.setContentView(R.layout.products);
		super.onCreate(savedInstanceState);
		final Intent intent = this.getIntent();
		this.mode = intent.getIntExtra("mode", Products.MODE_ALL);
		if (this.mode == Products.MODE_SINGLE)
		{
			this.prodId = intent.getStringExtra("id");
		}
		Log.i("product id", "" + this.prodId);
		Menu.init(this, Menu.ACCESSORIES, Menu.SUB_PAGE);
		// When a single product is not found, the view is never initialised and only the menu is
		// set up.
		if (this.prepareData())
		{
			this.initView();
		}
	}

	/**
	 * Runs on every page change through setDescription, so it re-finds the views and resets every
	 * listener for the current product; a selected arrow marks an end the user cannot move past.
	 */
	private void initButtons()
	{
		this.left = this.findViewById(R.id.arrow_left);
		this.right = this.findViewById(R.id.arrow_right);
		this.left.setSelected(true);
		// With a single product both arrows appear selected, because there is nowhere to move.
		if (this.items.size() < 2)
		{
			this.right.setSelected(true);
		}

		this.left.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(final View v)
			{
				if (Products.this.items.size() > 1 && Products.this.currentProd > 0)
				{
					Products.this.vp.setCurrentItem(Products.this.currentProd - 1, true);
				}
			}
		});
		this.right.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(final View v)
			{
				if (Products.this.items.size() > 1 && Products.this.currentProd < Products.this.adapter.getCount() - 1)
				{
					Products.this.vp.setCurrentItem(Products.this.currentProd + 1, true);
				}
			}
		});

		this.normal = this.findViewById(R.id.timer_normal_button);
		((TextView) this.findViewById(R.id.timer_normal_button_text)).setTypeface(AddOns.getTypeFace(this,
				AddOns.BOLD));
		// A time of 0 means the product has no such timer, so the button is shown selected with no
		// listener.
		if (this.items.get(this.currentProd).getTimeNormal() != 0)
		{
			this.normal.setOnClickListener(this);
			this.normal.setSelected(false);
		}
		else
		{
			this.normal.setOnClickListener(null);
			this.normal.setSelected(true);
		}

		this.aldente = this.findViewById(R.id.timer_aldente_button);
		((TextView) this.findViewById(R.id.timer_aldente_button_text)).setTypeface(AddOns.getTypeFace(this,
				AddOns.BOLD));
		if (this.items.get(this.currentProd).getTimeAldente() != 0)
		{
			this.aldente.setOnClickListener(this);
			this.aldente.setSelected(false);
		}
		else
		{
			this.aldente.setOnClickListener(null);
			this.aldente.setSelected(true);
		}

		this.search = this.findViewById(R.id.search_button_view);
		this.search.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(final View v)
			{
				Products.this.searchForProduct();
			}
		});
	}

	private void initView()
	{
		this.scroll = (LockableScrollView) this.findViewById(R.id.scroll);

		this.title = (TextView) this.findViewById(R.id.main_title);
		this.title.setTypeface(AddOns.getTypeFace(this, AddOns.BOLD));
		this.productName = (TextView) this.findViewById(R.id.product_name);
		this.productName.setTypeface(AddOns.getTypeFace(this, AddOns.BOLD));
		this.wv = (WebView) this.findViewById(R.id.product_description);
		AddOns.setWebView(this.wv);
		// An empty list passes -1, which blanks the name, hides the web view and skips
		// initButtons.
		if (this.items.size() > 0)
		{
			this.setDescription(0);
		}
		else
		{
			this.setDescription(-1);
		}

		this.vp = (ViewPager) this.findViewById(R.id.product_pager);
		this.adapter = new ProductAdapter();
		this.vp.setAdapter(this.adapter);
		this.vp.setOnPageChangeListener(this);
	}

	private void initWebView(final int position)
	{
		if (position == -1)
		{
			this.wv.setVisibility(View.INVISIBLE);
		}
		else
		{
			// The description is inserted as raw HTML into the body, after the CSS supplied by
			// AddOns.
			final String body = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />"
					+ AddOns.setCssStyleString()
					+ "</head><body style=\" background-color: 'transparent'; \">"
					+ this.items.get(position).getDescription() + "</body></html>";

			this.wv.loadData(body, "text/html; charset=UTF-8", "UTF-8");
		}
	}

	private void setDescription(final int position)
	{
		if (position == -1)
		{
			this.productName.setText("");
		}
		else
		{
			this.productName.setText(this.items.get(position).getName());
			this.initButtons();
		}
		this.initWebView(position);
	}

	/**
	 * Returns false only when the single product is missing; all-products mode with zero rows
	 * still returns true.
	 */
	private boolean prepareData()
	{
		boolean success = true;
		final ProductTable table = ProductTable.getInstance();
		if (this.mode == Products.MODE_SINGLE)
		{
			final Product newProd = (Product) table.findOne("id = ?", new String[] {this.prodId}, "");
			if (newProd != null)
			{
				this.items.add(newProd);
			}
			else
			{
				Toast.makeText(this, "Nie odnaleziono produktu", Toast.LENGTH_SHORT).show();
				success = false;
			}
		}
		else
		{
			// Rows come back ordered by the "position" column, which fixes the page order.
			final DatabaseRow[] rows = table.findAll("position");
			Log.i("productCount", "" + rows.length);
			for (final DatabaseRow r : rows)
			{

				this.items.add((Product) r);
			}
		}
		return success;
	}

	public void onPageScrollStateChanged(final int state)
	{
		// The outer scroll is locked while dragging so it does not take over a horizontal swipe.
		if (state == ViewPager.SCROLL_STATE_DRAGGING)
		{
			this.scroll.setScrollingEnabled(false);
		}
		else
		{
			this.scroll.setScrollingEnabled(true);
		}

	}

	public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels)
	{}

	public void onPageSelected(final int position)
	{
		// setDescription runs before the arrow updates because initButtons always selects the left
		// arrow, and the checks below then correct it.
		this.currentProd = position;
		this.setDescription(position);
		if (position == 0)
		{
			this.left.setSelected(true);
		}
		else
		{
			this.left.setSelected(false);
		}
		// For a one-item list, position 0 is both the first and the last page, so both arrows are
		// selected.
		if (position == this.adapter.getCount() - 1)
		{
			this.right.setSelected(true);
		}
		else
		{
			this.right.setSelected(false);
		}

	}

	/**
	 * Only called with NORMAL or ALDENTE; any other value would leave time at 0.
	 */
	private void setTimer(final int mode)
	{
		int time = 0;
		switch (mode)
		{
			case NORMAL:
				time = this.items.get(this.currentProd).getTimeNormal();
				break;
			case ALDENTE:
				time = this.items.get(this.currentProd).getTimeAldente();
				break;
		}
		final Intent intent = new Intent(this, Timer.class);
		intent.putExtra("mode", Timer.MODE_PRODUCT);
		intent.putExtra("time", time);
		intent.putExtra("id", this.items.get(this.currentProd).getId());
		intent.putExtra("product", this.items.get(this.currentProd).getName());
		this.startActivity(intent);
	}

	private void searchForProduct()
	{
		// The fragment starts with "&" because RecipeList appends "&offset" and "&limit" to it
		// before querying the API.
		final String query = "&product_id=" + this.items.get(this.currentProd).getId();
		final Intent intent = new Intent(this, RecipeList.class);
		intent.putExtra("online", true);
		intent.putExtra("query", query);
		// CLEAR_TOP reuses an existing RecipeList in the task and closes the activities above it.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		this.startActivity(intent);
	}

	private class ProductAdapter extends PagerAdapter
	{

		/**
		 * Builds one LoadingImage per page from the product's image file under AddOns.getRoot,
		 * adds it to the pager and returns the view itself as the page key, which isViewFromObject
		 * compares by identity and destroyItem removes.
		 */
		@Override
		public Object instantiateItem(final View view, final int position)
		{

			final LoadingImage newView = new LoadingImage(Products.this);
			Log.i("produkt", position + ":" + Products.this.items.get(position).getPosition());
			final File image = new File(AddOns.getRoot(Products.this), Products.this.items.get(position).getImageFileName());
			newView.loadImageFromFile(image, true);
			newView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT));
			newView.getImageComponent().setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			((ViewPager) view).addView(newView);

			return newView;
		}

		@Override
		public int getCount()
		{
			return Products.this.items.size();
		}

		@Override
		public boolean isViewFromObject(final View view, final Object object)
		{
			return view == object;
		}

		@Override
		public void destroyItem(final View view, final int position, final Object object)
		{
			((ViewPager) view).removeView((View) object);
		}

	}

	/**
	 * Only the two timer buttons use this listener; the arrows and search have their own.
	 */
	public void onClick(final View v)
	{
		if (v == this.normal)
		{
			this.setTimer(Products.NORMAL);
		}
		if (v == this.aldente)
		{
			this.setTimer(Products.ALDENTE);
		}
	}
}
