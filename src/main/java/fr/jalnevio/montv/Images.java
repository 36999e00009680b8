/*
 * Loads remote images into ImageViews through a byte-capped memory cache, a disk cache and four
 * background workers. load() shows a memory hit at once; otherwise it queues a job, and fetch()
 * serves that job from disk or the network, decoding the image downsampled. The result is posted
 * to the main thread. Each view is tagged with its url, and both the worker and the main-thread
 * post check the tag, so a reused view never shows a stale image. Urls that fail once are
 * remembered and skipped.
 */
package fr.jalnevio.montv;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

/** Tiny two-level image cache: memory through LruCache, disk under cacheDir/img. */
public class Images {
	private final File dir;
	private final android.os.Handler ui = new android.os.Handler(android.os.Looper.getMainLooper());
	private final android.util.LruCache<String, Bitmap> memory = new android.util.LruCache<String, Bitmap>(
		(int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};
	/** Urls that failed to load; they are not tried again. */
	private final java.util.Set<String> failed = java.util.Collections.synchronizedSet(
		new java.util.HashSet<String>());
	/** Four workers; the newest request runs first. */
	private final java.util.concurrent.LinkedBlockingDeque<Runnable> waiting
		= new java.util.concurrent.LinkedBlockingDeque<Runnable>() {
		@Override
		public boolean offer(Runnable value) {
			// The executor queues through offer, so pushing to the head makes workers take the
			// newest job first.
			return offerFirst(value);
		}
	};
	private final java.util.concurrent.ThreadPoolExecutor pool
		= new java.util.concurrent.ThreadPoolExecutor(4, 4, 10, java.util.concurrent.TimeUnit.SECONDS, waiting);

	Images(android.content.Context context) {
		dir = new File(context.getCacheDir(), "img");
		dir.mkdirs();
		new Thread(new Runnable() {
			public void run() {
				File[] files = dir.listFiles();
				if (files == null) {
					return;
				}
				long used = 0;
				for (File file : files) {
					used += file.length();
				}
				// 100 << 20 is 104,857,600 bytes. Past that, the whole folder is emptied rather
				// than trimmed.
				if (used > 100 << 20) {
					for (File file : files) {
						file.delete();
					}
				}
			}
		}).start();
	}

	/** Loads an image at the default size of 600 pixels; blank urls show nothing. */
	void load(String url, ImageView view) {
		load(url, view, 600);
	}

	/** Loads an image downsampled to at most the given size. */
	void load(String url, ImageView view, int size) {
		// The default size keys by url alone. Other sizes append themselves, e.g. size 213 keys
		// "url#213".
		final String key = size == 600 ? url : url + "#" + size;
		view.setTag(url);
		Bitmap cached = url.length() == 0 ? null : memory.get(key);
		// A miss sets null, which clears any image left from the view's previous url.
		view.setImageBitmap(cached);
		if (cached != null || !url.startsWith("http") || failed.contains(url)) {
			return;
		}
		pool.execute(new Runnable() {
			public void run() {
				// Skips the work if the view was rebound to another url while the job waited.
				if (!url.equals(view.getTag())) {
					return;
				}
				final Bitmap bitmap = fetch(url, size);
				if (bitmap == null) {
					// Any null from fetch, including timeouts and decode failures, blocks the url
					// for the life of this object.
					failed.add(url);
					return;
				}
				memory.put(key, bitmap);
				ui.post(new Runnable() {
					public void run() {
						if (url.equals(view.getTag())) {
							view.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	/** Downloads once, decodes downsampled to at most `size` pixels a side. */
	private Bitmap fetch(String uri, int size) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(uri.getBytes("UTF-8"));
			// The file name is the MD5 of the url in hex, so the same url always maps to one file.
			File file = new File(dir, new BigInteger(1, digest).toString(16));
			if (!file.exists()) {
				HttpURLConnection http = (HttpURLConnection) new URL(uri).openConnection();
				http.setConnectTimeout(6000);
				http.setReadTimeout(8000);
				if (http.getResponseCode() != 200) {
					http.disconnect();
					return null;
				}
				// One file per worker, so two of them missing the same url can't tear each other's bytes.
				File part = new File(dir, file.getName() + "." + Thread.currentThread().getId());
				InputStream in = http.getInputStream();
				OutputStream out = new FileOutputStream(part);
				try {
					byte[] buffer = new byte[16384];
					long total = 0;
					int read;
					while ((read = in.read(buffer)) > 0) {
						out.write(buffer, 0, read);
						total += read;
						if (total > 3000000) {
							out.close();
							part.delete();
							return null;
						}
					}
				} finally {
					out.close();
					in.close();
				}
				// The rename makes the file visible under its final name only after the copy has
				// finished.
				part.renameTo(file);
			}
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file.getPath(), bounds);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			// Doubles the sample size until the longer side fits. 1920×1080 at size 600 steps
			// through 1920, 960 and 480, giving factor 4 and a 480×270 bitmap.
			while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > size) {
				options.inSampleSize *= 2;
			}
			// Other formats decode at 2 bytes a pixel, while PNG and WebP keep alpha at 4.
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			if ("image/png".equals(bounds.outMimeType) || "image/webp".equals(bounds.outMimeType)) {
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			}
			return BitmapFactory.decodeFile(file.getPath(), options);
		} catch (OutOfMemoryError error) {
			// On out of memory, every cached bitmap is dropped to free heap before giving up.
			memory.evictAll();
			return null;
		} catch (Exception error) {
			return null;
		}
	}
}
