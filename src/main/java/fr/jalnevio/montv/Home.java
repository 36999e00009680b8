/*
 * Builds the TV launcher screen and keeps it in step with the shared App state. build() lays out
 * five picture tiles, a recents strip and a footer once. show() then refreshes their counts, the
 * clock and the recents from app.store whenever the activity resumes or App reports data through
 * onData. A ten-second tick posted on app.ui keeps the clock and weather line current, but only
 * while the activity is resumed. Tiles open Main with a page extra, while recents cards hand a
 * one-item queue to Player.
 */
package fr.jalnevio.montv;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/** The TV home screen: every tile opens Main on its page, recents play directly. */
public class Home extends Activity implements App.Listener {
	private App app;
	private TextView city;
	private TextView clock;
	private TextView date;
	private TextView temp;
	private TextView status;
	private TextView expiry;
	/**
	 * One count line per tile, indexed by the slot passed to tile() and small(): 0 live, 1 films,
	 * 2 series, 3 favourites, 4 replay. show() writes them in that order.
	 */
	private final TextView[] counts = new TextView[5];
	private LinearLayout band;
	private LinearLayout footer;
	/**
	 * Fingerprint of the recents last drawn. It is null until the first recents() call, so that
	 * first call always builds the strip.
	 */
	private String shown;
	/**
	 * Reposts itself every 10000 ms on app.ui. onResume removes any pending copy before posting,
	 * and onPause stops it.
	 */
	private final Runnable tick = new Runnable() {
		public void run() {
			time();
			app.ui.postDelayed(this, 10000);
		}
	};

	private int dp(int value) {
		return Ui.dp(this, value);
	}

	protected void onCreate(Bundle saved) {
		super.onCreate(saved);
		app = (App) getApplication();
		// Non-TV devices are sent to Phone, and this activity ends before any view is built.
		if (!app.isTv()) {
			startActivity(new Intent(this, Phone.class));
			finish();
			return;
		}
		app.orient(this);
		// build() must come before anything that can reach show() or onData(), because those write
		// into the views it creates.
		build();
		app.startup(this);
	}

	private void build() {
		LinearLayout body = Ui.column(this);
		body.setBackgroundColor(0xFF07061A);
		body.setPadding(dp(20), dp(10), dp(20), dp(8));

		LinearLayout weather = Ui.column(this);
		temp = Ui.text(this, 20, 0xFFF5F3FF);
		temp.setTypeface(Typeface.DEFAULT_BOLD);
		date = Ui.text(this, 13, 0xFFF5F3FF);
		city = Ui.text(this, 11, 0xFF9C95BC);
		weather.addView(temp);
		weather.addView(date);
		weather.addView(city);
		body.addView(Ui.header(this, weather, true));

		LinearLayout row = new LinearLayout(this);
		row.setPadding(0, dp(8), 0, dp(6));
		// Clipping is turned off along the tile path so the 1.04 focus scale can draw past each
		// tile's bounds instead of being cut off.
		row.setClipChildren(false);
		row.setClipToPadding(false);
		View live = tile(0, "Direct", "Les chaînes en direct", "tile_live", 0);
		// Widths share the row by weight after margins. 2.1, 1, 1 and 1.35 sum to 5.45, so the
		// live tile gets about 39% and each single tile about 18%.
		row.addView(live, weight(2.1f));
		row.addView(tile(1, "Films", "La vidéothèque", "tile_film", 1), weight(1f));
		row.addView(tile(2, "Séries", "Saisons complètes", "tile_series", 2), weight(1f));
		LinearLayout shelves = Ui.column(this);
		shelves.addView(small(3, "Vos favoris", "tile_fav", 3),
			new LinearLayout.LayoutParams(-1, 0, 1f));
		LinearLayout.LayoutParams below = new LinearLayout.LayoutParams(-1, 0, 1f);
		below.topMargin = dp(10);
		shelves.addView(small(4, "Replay", "tile_replay", 4), below);
		// The shelves column gets plain params with no right margin, so it ends flush with the
		// row's edge.
		row.addView(shelves, new LinearLayout.LayoutParams(0, -1, 1.35f));
		// Weight 2 here against the scroll's weight 1 gives the tiles two thirds of the height
		// left after the label and footer.
		body.addView(row, new LinearLayout.LayoutParams(-1, 0, 2f));

		TextView recents = Ui.text(this, 13, 0xFFB14DFF);
		recents.setText("VUS RÉCEMMENT");
		recents.setTypeface(Typeface.DEFAULT_BOLD);
		body.addView(recents);
		HorizontalScrollView scroll = new HorizontalScrollView(this);
		scroll.setHorizontalScrollBarEnabled(false);
		scroll.setFillViewport(true);
		// The scroll itself takes no focus, so the D-pad lands directly on the cards inside it.
		scroll.setFocusable(false);
		scroll.setClipChildren(false);
		scroll.setClipToPadding(false);
		band = new LinearLayout(this);
		band.setClipChildren(false);
		band.setClipToPadding(false);
		band.setPadding(dp(4), dp(6), dp(4), dp(6));
		scroll.addView(band, new FrameLayout.LayoutParams(-1, -1));
		body.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));

		footer = new LinearLayout(this);
		footer.setGravity(Gravity.CENTER_VERTICAL);
		footer.setBackground(Ui.box(this, 0xAA1C1048, 0));
		footer.setPadding(dp(8), dp(2), dp(14), dp(2));
		status = Ui.text(this, 11, 0xFF9C95BC);
		status.setPadding(dp(6), 0, 0, 0);
		footer.addView(status, new LinearLayout.LayoutParams(0, -2, 2.4f));
		clock = Ui.text(this, 18, 0xFFF5F3FF);
		clock.setTypeface(Typeface.DEFAULT_BOLD);
		clock.setGravity(Gravity.CENTER);
		footer.addView(clock, new LinearLayout.LayoutParams(0, -2, 0.8f));
		expiry = Ui.text(this, 13, 0xFFF5F3FF);
		expiry.setGravity(Gravity.RIGHT);
		footer.addView(expiry, new LinearLayout.LayoutParams(0, -2, 1.3f));
		body.addView(footer);
		setContentView(body);
		// Starts D-pad focus on the live tile once the content view is set.
		live.requestFocus();
	}

	private LinearLayout.LayoutParams weight(float weight) {
		// Zero width with match-parent height, so the weight alone sets each tile's share. Every
		// tile gets a 10 dp gap to its right.
		LinearLayout.LayoutParams value = new LinearLayout.LayoutParams(0, -1, weight);
		value.rightMargin = dp(10);
		return value;
	}

	/**
	 * Wires one tile. A click opens Main with the given page extra, and focus grows the view by 4%
	 * over 120 ms, shrinking it back on blur.
	 */
	private void focusable(View view, final int page) {
		view.setFocusable(true);
		view.setClickable(true);
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View target) {
				startActivity(new Intent(Home.this, Main.class).putExtra("page", page));
			}
		});
		view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View target, boolean active) {
				target.animate().scaleX(active ? 1.04f : 1f).scaleY(active ? 1.04f : 1f).setDuration(120);
			}
		});
	}

	private FrameLayout art(String drawable, int page, int shade) {
		FrameLayout frame = new FrameLayout(this);
		frame.setBackground(Ui.box(this, 0xFF18122F, 0));
		// Clips the image and wash to the outline of the box background.
		frame.setClipToOutline(true);
		ImageView image = new ImageView(this);
		// The drawable is looked up by its name string at run time, so the name must match a
		// resource in this package.
		image.setImageResource(getResources().getIdentifier(drawable, "drawable", getPackageName()));
		image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		frame.addView(image, new FrameLayout.LayoutParams(-1, -1));
		View wash = new View(this);
		// Gradient runs top to bottom: the caller's shade, two transparent stops, then a
		// near-opaque dark bottom behind the text. small() passes a zero-alpha shade so its top
		// stays undarkened.
		wash.setBackground(new android.graphics.drawable.GradientDrawable(
				android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM,
				new int[]{shade, 0x0007061A, 0x0007061A, 0xE607061A}));
		frame.addView(wash, new FrameLayout.LayoutParams(-1, -1));
		android.graphics.drawable.StateListDrawable focus = new android.graphics.drawable.StateListDrawable();
		// The first matching state wins, so a tile that is both focused and pressed shows the
		// border-only focus box.
		focus.addState(new int[]{android.R.attr.state_focused}, Ui.box(this, 0, 0xFFE040FB));
		focus.addState(new int[]{android.R.attr.state_pressed}, Ui.box(this, 0x449D1CFF, 0xFFE040FB));
		frame.setForeground(focus);
		focusable(frame, page);
		return frame;
	}

	private View tile(int slot, String title, String sub, String drawable, int page) {
		// Large tile: bold title at the top, and the subtitle with the slot's count line at the
		// bottom.
		FrameLayout frame = art(drawable, page, 0xCC07061A);
		TextView name = Ui.text(this, 22, 0xFFF5F3FF);
		name.setText(title);
		name.setTypeface(Typeface.DEFAULT_BOLD);
		name.setPadding(dp(14), dp(10), dp(8), 0);
		frame.addView(name, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));
		LinearLayout line = Ui.column(this);
		line.setPadding(dp(14), 0, dp(8), dp(10));
		TextView description = Ui.text(this, 12, 0xFFF5F3FF);
		description.setText(sub);
		counts[slot] = Ui.text(this, 11, 0xFF9C95BC);
		line.addView(description);
		line.addView(counts[slot]);
		frame.addView(line, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
		return frame;
	}

	/**
	 * Shelf tile: title and count sit together at the bottom, with no top shade.
	 */
	private View small(int slot, String title, String drawable, int page) {
		FrameLayout frame = art(drawable, page, 0x0007061A);
		LinearLayout line = Ui.column(this);
		line.setPadding(dp(12), 0, dp(8), dp(6));
		TextView name = Ui.text(this, 17, 0xFFF5F3FF);
		name.setText(title);
		name.setTypeface(Typeface.DEFAULT_BOLD);
		counts[slot] = Ui.text(this, 11, 0xFFF5F3FF);
		line.addView(name);
		line.addView(counts[slot]);
		frame.addView(line, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
		return frame;
	}

	private void time() {
		Date now = new Date();
		String day = new SimpleDateFormat("EEEE d MMMM", Locale.FRANCE).format(now);
		// Capitalises only the first letter of the French date, e.g. "lundi 3 mars" becomes "Lundi
		// 3 mars".
		date.setText(day.substring(0, 1).toUpperCase(Locale.FRANCE) + day.substring(1));
		String hour = new SimpleDateFormat("HH:mm", Locale.FRANCE).format(now);
		clock.setText(hour);
		// With no weather yet, the temperature is blank, the icon is cleared with resource 0, and
		// the city line shows just the hour.
		Weather value = app.weather;
		temp.setText(value == null ? "" : value.temp + "°");
		temp.setCompoundDrawablesWithIntrinsicBounds(value == null ? 0 : Ui.res(this, value.icon), 0, 0, 0);
		temp.setCompoundDrawablePadding(dp(8));
		city.setText(value == null ? hour : value.name + " · " + hour);
	}

	private String categories(int kind) {
		int count = app.store.categoryCount(kind);
		// Shows "Chargement…" only while loading with nothing counted. Otherwise it shows the
		// count, plural only above one: 0 gives "0 catégorie" and 3 gives "3 catégories".
		return count == 0 && app.loading ? "Chargement…" : count + (count > 1 ? " catégories" : " catégorie");
	}

	private void show() {
		app.filters();
		time();
		counts[0].setText(categories(Item.LIVE));
		counts[1].setText(categories(Item.FILM));
		counts[2].setText(categories(Item.SERIES));
		int[] items = app.store.favoriteCounts();
		// The three favourite counts are added as ints before the string is joined, e.g. {2, 1, 0}
		// gives "3 enregistré(s)".
		counts[3].setText(items[0] + items[1] + items[2] + " enregistré(s)");
		int channels = app.store.archiveCount();
		// Zero archive channels falls back to a provider note rather than showing "0 chaînes".
		counts[4].setText(channels > 0 ? channels + " chaînes" : "Selon votre fournisseur");
		expiry.setText(app.expiryLine());
		recents();
	}

	/** Up to twelve continue-watching cards, built from the db; rebuilt only when they change. */
	private void recents() {
		ArrayList<Item> entries = new ArrayList<Item>();
		StringBuilder key = new StringBuilder();
		Cursor cursor = app.store.recents("", -1);
		// Reads at most twelve rows. The size check comes first, so the cursor is never advanced
		// past the twelfth.
		while (entries.size() < 12 && cursor.moveToNext()) {
			final Item value = Store.item(cursor);
			entries.add(value);
			// The key joins each url and category, one entry per line, so any change in order,
			// content or category forces a rebuild.
			key.append(value.url).append(value.cat).append('\n');
		}
		cursor.close();
		// Unchanged recents keep their existing cards, so focus and already loaded logos survive a
		// refresh.
		if (key.toString().equals(shown)) {
			return;
		}
		shown = key.toString();
		band.removeAllViews();
		// An empty list shows a placeholder. Its key "" also becomes shown, so later empty
		// refreshes skip the rebuild.
		if (entries.isEmpty()) {
			TextView empty = Ui.text(this, 13, 0xFF9C95BC);
			empty.setText("Ce que tu regardes apparaîtra ici.");
			empty.setGravity(Gravity.CENTER_VERTICAL);
			band.addView(empty, new LinearLayout.LayoutParams(-2, -1));
			return;
		}
		for (final Item entry : entries) {
			band.addView(card(entry), cardSize());
		}
	}

	private LinearLayout.LayoutParams cardSize() {
		// Fixed 128 dp card width with a 10 dp gap. The strip scrolls once the cards exceed the
		// screen width.
		LinearLayout.LayoutParams value = new LinearLayout.LayoutParams(dp(128), -1);
		value.rightMargin = dp(10);
		return value;
	}

	private View card(final Item item) {
		LinearLayout value = Ui.column(this);
		value.setBackground(Ui.selectable(this, 0xFF18122F));
		value.setPadding(dp(4), dp(4), dp(4), dp(4));
		ImageView logo = new ImageView(this);
		// Live logos are fitted whole, while film and series art is cropped to fill.
		logo.setScaleType(item.kind == Item.LIVE ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP);
		// Requests the logo downsampled to at most 160 dp.
		app.images.load(item.logo, logo, dp(160));
		value.addView(logo, new LinearLayout.LayoutParams(-1, 0, 1f));
		TextView name = Ui.text(this, 11, 0xFFF5F3FF);
		name.setSingleLine(true);
		name.setEllipsize(TextUtils.TruncateAt.END);
		name.setText(item.name);
		value.addView(name);
		TextView category = Ui.text(this, 9, 0xFF9C95BC);
		// A blank category falls back to the kind: live shows "Direct", film shows "Film", and any
		// other kind shows "Série".
		category.setText(item.cat.length() > 0 ? item.cat : item.kind == Item.LIVE ? "Direct"
			: item.kind == Item.FILM ? "Film" : "Série");
		value.addView(category);
		value.setFocusable(true);
		value.setClickable(true);
		value.setOnClickListener(new View.OnClickListener() {
			public void onClick(View target) {
				play(item);
			}
		});
		value.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View target, boolean active) {
				target.animate().scaleX(active ? 1.06f : 1f).scaleY(active ? 1.06f : 1f).setDuration(120);
			}
		});
		return value;
	}

	/** A recent plays straight from home, as a queue of one. */
	private void play(Item item) {
		// Player reads its queue from this static list. A fresh mutable list replaces whatever
		// queue was there.
		Player.queue = new ArrayList<Item>(java.util.Collections.singletonList(item));
		startActivity(new Intent(this, Player.class).putExtra("index", 0));
	}

	/**
	 * Status messages always reach the footer, but the screen is only refreshed once App is no
	 * longer loading.
	 */
	public void onData(String message) {
		status.setText(message);
		if (!app.loading) {
			show();
		}
	}

	protected void onResume() {
		super.onResume();
		if (!app.isTv()) {
			startActivity(new Intent(this, Phone.class));
			finish();
			return;
		}
		// Registers as App's listener each time the activity comes to the front.
		app.listener = this;
		app.unlockedCheck();
		show();
		app.weather();
		// Removing first guarantees at most one pending tick. The fresh post runs time() at once
		// and then every ten seconds.
		app.ui.removeCallbacks(tick);
		app.ui.post(tick);
	}

	protected void onPause() {
		super.onPause();
		app.ui.removeCallbacks(tick);
	}

	protected void onDestroy() {
		// Only clears the listener if nothing else has registered since this activity did.
		if (app.listener == this) {
			app.listener = null;
		}
		super.onDestroy();
	}
}
