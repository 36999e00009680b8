/*
 * Application-wide hub shared by every screen. onCreate opens the preferences, Store and Images
 * and starts tracking the foreground activity. Network work runs on plain threads, and results
 * come back to the main thread through the ui Handler and the single listener. refresh holds the
 * loading flag until its posted completion clears it; account and weather repaint only while no
 * load owns the status line. On a TV, startReceiver serves PIN-checked verbs that receive
 * dispatches; on a phone, send delivers SYNC, PLAY or KEY to the stored peer host, rediscovering
 * it once when the connection fails.
 */
package fr.jalnevio.montv;

import android.app.Activity;
import android.app.Application;
import android.app.UiModeManager;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Shared state for every screen: user settings, the store, the image cache
 * and background network jobs.
 */
public class App extends Application {

  /** Device-link service type. */
  static final String SERVICE = "_montv._tcp.";

  /**
   * One callback for both messages and repaints: account, weather and a successful refresh send an
   * empty string, while progress and failures send text.
   */
  public interface Listener { void onData(String status); }

  SharedPreferences prefs;
  Store store;
  Images images;
  Weather weather;
  /**
   * filters passes this to store.block, and unlockedCheck clears it after inactivity.
   */
  boolean unlocked;
  /** The newest activity in the foreground (remote keys are delivered to it). */
  Activity current;
  private NsdManager.RegistrationListener registration;
  private ServerSocket server;
  /**
   * Starts at zero, so the first unlockedCheck after launch always relocks, since the gap exceeds
   * 30 minutes.
   */
  private long lastSeen;
  /** While a playlist refresh is running, its screen owns the status line. */
  boolean loading;

  /** Relock after 30 minutes without activity. */
  void unlockedCheck() {
    long now = System.currentTimeMillis();
    // 30 * 60 * 1000L is 1,800,000 ms; a call 1,800,001 ms after the previous one relocks, and
    // every call restarts the window.
    if (now - lastSeen > 30 * 60 * 1000L) unlocked = false;
    lastSeen = now;
  }
  /** App-wide progress channel (refresh runs outside any screen). */
  Listener listener;
  /**
   * Start of the last weather attempt; reset to zero on failure so the next call is not throttled.
   */
  private long weatherAt;
  /**
   * Background threads post here before touching listener, loading or weather.
   */
  final Handler ui = new Handler(Looper.getMainLooper());

  /** Stores the account fields under "acc_" keys. */
  private void keepAccount(java.util.Map<?, ?> account) {
    // A null map leaves the stored acc_ values untouched.
    if (account == null) return;
    SharedPreferences.Editor edit = prefs.edit();
    // Missing fields are stored as empty strings rather than removed, so acc_status exists after
    // any stored account; expiry relies on that to tell unlimited from unknown.
    for (String key : new String[] { "status", "exp_date", "max_connections",
        "active_cons", "is_trial", "created_at" })
      edit.putString("acc_" + key, account.get(key) == null ? "" : String.valueOf(account.get(key)));
    edit.apply();
  }

  /** One lightweight call: keeps the expiry date fresh without a full playlist load. */
  void account() {
    // Only links that Xtream.fromLink recognises have an account call; others return without
    // starting a thread.
    final Xtream x = Xtream.fromLink(prefs.getString("url", ""));
    if (x == null) return;
    new Thread(new Runnable() {
      public void run() {
        try {
          keepAccount(x.fetchAccount());
          ui.post(new Runnable() {
            // Skipped during a refresh so this empty repaint does not overwrite its progress text.
            public void run() { if (listener != null && !loading) listener.onData(""); }
          });
        } catch (Exception ignored) {}
      }
    }).start();
  }

  /** Subscription end as reported by the server, in milliseconds. */
  long serverEnd() { return (long) Xtream.number(prefs.getString("acc_exp_date", "")) * 1000L; }

  /** Preferred quality setting. */
  int quality() { return Integer.parseInt(prefs.getString("quality", "5")); }

  /** Expiry date as text, or "" if unknown. */
  String expiry() {
    // serverEnd turns seconds into milliseconds, e.g. 86400 becomes 86,400,000; a positive end is
    // formatted as a French long date.
    long end = serverEnd();
    if (end > 0) return new java.text.SimpleDateFormat(
        "d MMMM yyyy", java.util.Locale.FRANCE).format(new java.util.Date(end));
    // With no positive end, a stored account status means no expiry was reported, shown as
    // unlimited; no stored account gives "".
    return prefs.contains("acc_status") ? "Illimité" : "";
  }

  /** Days left, rounded up. */
  int daysLeft() {
    long end = serverEnd();
    // Zero means no expiry; MAX_VALUE keeps expiryLine from adding a countdown.
    if (end == 0) return Integer.MAX_VALUE;   // illimité
    // Days of 86,400,000 ms, rounded up: 1.2 days left gives 2, an end passed by 0.5 days gives 0,
    // and further past the result is negative.
    return (int) Math.ceil((end - System.currentTimeMillis()) / 86400000d);
  }

  /** Ready-to-show expiry line with the countdown, or "" if unknown. */
  String expiryLine() {
    String date = expiry();
    if (date.length() == 0) return "";
    int days = daysLeft();
    // The countdown shows only within 30 days, and Math.max clamps past dates: 12 gives " · plus
    // que 12 j", -3 gives " · plus que 0 j".
    return "Expire le " + date + (days <= 30 ? " · plus que " + Math.max(0, days) + " j" : "");
  }

  @Override public void onCreate() {
    super.onCreate();
    // prefs must be set before isTv and startReceiver below, which both read it.
    prefs = getSharedPreferences("montv", MODE_PRIVATE);
    store = new Store(this);
    images = new Images(this);
    registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
      // PLAY and KEY from the phone act on this last resumed activity.
      public void onActivityResumed(Activity a) { current = a; }
      public void onActivityPaused(Activity a) {}
      public void onActivityCreated(Activity a, Bundle b) {}
      public void onActivityStarted(Activity a) {}
      public void onActivityStopped(Activity a) {}
      public void onActivitySaveInstanceState(Activity a, Bundle b) {}
      // Cleared only if still current, so a newer activity that already resumed is kept.
      public void onActivityDestroyed(Activity a) { if (current == a) current = null; }
    });
    // Phones never listen; only a device detected as TV starts the receiver.
    if (isTv()) startReceiver();
  }

  /** Apply the screen orientation: horizontal on TV, vertical on the phone. */
  void orient(Activity a) {
    a.setRequestedOrientation(isTv()
        ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
  }

  /** First launch goes to the config screen; a stale playlist reloads. */
  void startup(Activity a) {
    // No saved address means first launch: a TV opens Settings with the tv extra, a phone with
    // playlist.
    if (prefs.getString("url", "").length() == 0) {
      a.startActivity(new android.content.Intent(a, Settings.class)
          .putExtra(isTv() ? "tv" : "playlist", true));
    } else {
      // Refresh when the store is empty, when the address changed since the last
      // load, or when it is older than the configured interval.
      long age = System.currentTimeMillis() - prefs.getLong("loadedAt", 0);
      int auto = prefs.getInt("auto", 24);
      boolean sameAccount = prefs.getString("url", "").equals(prefs.getString("loaded4", ""));
      // With auto = 24, a load older than 86,400,000 ms reloads; auto at 0 or below disables the
      // age rule. Without a reload, only the light account call runs.
      if (store.isEmpty() || !sameAccount || auto > 0 && age > auto * 3600000L) refresh();
      else account();
    }
    // A paired phone syncs with its TV on launch.
    if (paired() && !isTv()) sync(null);
  }

  boolean isTv() {
    // A stored tv preference overrides all detection.
    if (prefs.contains("tv")) return prefs.getBoolean("tv", false);
    // An assets/tv file marks a TV build.
    try { getAssets().open("tv").close(); return true; }
    catch (IOException absent) {}
    // Fallback: a television UI mode or a device without a touchscreen counts as TV.
    return ((UiModeManager) getSystemService(UI_MODE_SERVICE)).getCurrentModeType()
        == Configuration.UI_MODE_TYPE_TELEVISION
        || !getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
  }

  /**
   * Lets background threads report progress; with no listener the text is dropped.
   */
  void status(final String text) {
    ui.post(new Runnable() {
      public void run() { if (listener != null) listener.onData(text); }
    });
  }

  void toast(final String text) {
    ui.post(new Runnable() {
      public void run() { Toast.makeText(App.this, text, Toast.LENGTH_LONG).show(); }
    });
  }

  /** Load or reload the playlist off the UI thread, one load after another. */
  void refresh() {
    final String address = prefs.getString("url", "");
    // A call during a load is ignored, not queued; the completion below reloads if the address
    // changed meanwhile.
    if (loading || address.length() == 0) return;
    // Cleared only in the posted completion, even after a failure, so no second load starts before
    // that completion runs.
    loading = true;
    status("Connexion au serveur…");
    new Thread(new Runnable() {
      public void run() {
        String error = "";
        final List<String> problems = new ArrayList<>();
        try {
          // Store.replace drives the Source and reports item counts through Progress; the Xtream
          // route also keeps the account block and collects problems.
          store.replace(new Store.Source() {
            public void read(Playlist.Out destination) throws Exception {
              Xtream x = Xtream.fromLink(address);
              if (x != null) {
                x.download(destination);
                keepAccount(x.account);
                problems.addAll(x.problems);
              } else {
                // Any other address is read as UTF-8 playlist text and parsed straight into the
                // destination.
                BufferedReader r = new BufferedReader(
                    new InputStreamReader(Xtream.open(address).getInputStream(), "UTF-8"));
                try { Playlist.parse(r, destination); } finally { r.close(); }
              }
            }
          }, new Store.Progress() {
            public void at(int n) { status("Chargement… " + n + " éléments"); }
          });
          // Favorites migrate once, from the old key to the stable url.
          java.util.Set<String> old = prefs.getStringSet("favs", null);
          if (old != null) {
            // The old key is removed only after every url is added, so this migration runs once.
            for (String url : old) store.addFavoriteFromUrl(url);
            prefs.edit().remove("favs").apply();
          }
          // loaded4 records the address this store came from; startup compares it with url to
          // decide on a reload.
          prefs.edit().putString("loaded4", address).putLong("loadedAt",
              System.currentTimeMillis()).apply();
          // Counts for kinds 0, 1 and 2, followed by each problem on its own line.
          String done = "Direct " + store.count(Item.LIVE)
              + " · Films " + store.count(Item.FILM)
              + " · Séries " + store.count(Item.SERIES);
          for (String p : problems) done += "\n" + p;
          toast(done);
        } catch (Exception e) {
          // Unknown host and timeout get fixed wording; another IOException shows its own message
          // unless that message contains "://", in which case the generic text is used.
          error = "Échec : " + (e instanceof UnknownHostException ? "serveur introuvable"
              : e instanceof SocketTimeoutException ? "le serveur ne répond pas"
              : e instanceof IOException && e.getMessage() != null && !e.getMessage().contains("://")
                  ? e.getMessage() : "adresse, connexion ou réponse invalide");
        }
        final String finished = error;
        ui.post(new Runnable() {
          public void run() {
            loading = false;
            // An empty string signals success; otherwise the failure text goes to the listener.
            if (listener != null) listener.onData(finished);
            // A URL typed during the load must not be ignored, whether the load failed or not:
            // reload it.
            if (!address.equals(prefs.getString("url", "")))
              refresh();
          }
        });
      }
    }).start();
  }

  /* Device link ---------------------------------------------------- */

  /** The TV PIN: generated once on first use. */
  String pin() {
    // The PIN is created on first use and then reused until newPin replaces it.
    if (prefs.getString("myPin", "").length() == 0) newPin();
    return prefs.getString("myPin", "");
  }

  private void newPin() {
    // Six zero-padded digits from 0 to 999999, e.g. 4213 becomes "004213"; commit writes
    // synchronously.
    prefs.edit().putString("myPin", String.format(java.util.Locale.ROOT, "%06d",
        new SecureRandom().nextInt(1000000))).commit();
  }

  /** Start the TV receiver and announce it in mDNS. */
  void startReceiver() {
    // A running server is kept, so repeated calls do nothing.
    if (server != null) return;
    try {
      // Link.serve checks each request against the current PIN; after too many failures a new PIN
      // replaces it, and the phone needs the new code.
      server = Link.serve(Link.PORT, new Link.Pin() {
        public String get() { return pin(); }
        public void failedTooOften() { newPin(); }   // anti brute-force
      }, new Link.Handler() {
        public java.util.Map<String, String> handle(String cmd, java.util.Map<String, String> in) {
          return receive(cmd, in);
        }
      });
    } catch (IOException ignore) { return; }
    // Reached only when the socket opened; the service is announced on the same port it listens
    // on.
    NsdServiceInfo info = new NsdServiceInfo();
    info.setServiceName("MonTV");
    info.setServiceType(SERVICE);
    info.setPort(Link.PORT);
    // Kept so stopReceiver can unregister with the same listener object.
    registration = new NsdManager.RegistrationListener() {
      public void onServiceRegistered(NsdServiceInfo i) {}
      public void onRegistrationFailed(NsdServiceInfo i, int e) {}
      public void onServiceUnregistered(NsdServiceInfo i) {}
      public void onUnregistrationFailed(NsdServiceInfo i, int e) {}
    };
    ((NsdManager) getSystemService(NSD_SERVICE)).registerService(info, NsdManager.PROTOCOL_DNS_SD, registration);
  }

  void stopReceiver() {
    // server doubles as the running flag; clearing it lets startReceiver run again.
    if (server == null) return;
    try { server.close(); } catch (IOException ignore) {}
    server = null;
    ((NsdManager) getSystemService(NSD_SERVICE)).unregisterService(registration);
  }

  /** TV side: the single handler behind the protocol verbs. */
  private java.util.Map<String, String> receive(final String cmd, final java.util.Map<String, String> in) {
    java.util.Map<String, String> reply = new LinkedHashMap<>();
    if (cmd.equals("SYNC")) {
      final String url = in.get("url");
      // Only a non-empty, different url rewrites the account fields and triggers a reload;
      // otherwise SYNC only merges data.
      final boolean reload = url != null && url.length() > 0
          && !url.equals(prefs.getString("url", ""));
      if (reload)
        prefs.edit().putString("url", url).putString("input", in.get("input"))
            .putString("user", in.get("user")).putString("pass", in.get("pass")).commit();
      if (in.get("tmdb") != null && in.get("tmdb").length() > 0)
        prefs.edit().putString("tmdb", in.get("tmdb")).apply();
      // Merging before export puts what the phone just sent into the reply too, so both sides end
      // with the same collections.
      store.merge(in);
      store.export(reply);      // the collections, sent back in the reply
      // The follow-up runs on the main thread, where loading and listener are handled.
      ui.post(new Runnable() {
        public void run() {
          if (reload) refresh();
          else if (listener != null) listener.onData("");   // lists repaint here
        }
      });
    } else if (cmd.equals("PLAY")) {
      ui.post(new Runnable() {
        public void run() {
          // Ignored when no activity is alive to start the player from.
          if (current == null) return;
          Item item = new Item(Integer.parseInt(in.get("kind")), in.get("name"),
              in.get("url"), in.get("logo"), in.get("xid"));
          store.saveRecent(item, Integer.parseInt(in.get("pos")), Integer.parseInt(in.get("dur")));
          // Live channels open with their neighbours so they can be zapped.
          ArrayList<Item> order = item.kind == Item.LIVE
              ? store.neighbours(item.url) : new ArrayList<Item>();
          // Finds the item among its neighbours; if it is absent, or the kind is not live and the
          // list is empty, the queue is just the item at index 0.
          int i = 0;
          for (; i < order.size(); i++) if (order.get(i).url.equals(item.url)) break;
          if (i >= order.size()) { order = new ArrayList<>(Collections.singletonList(item)); i = 0; }
          // The queue goes through Player's static field; the intent carries only the index into
          // it.
          Player.queue = order;
          current.startActivity(new android.content.Intent(current, Player.class).putExtra("index", i));
        }
      });
    } else if (cmd.equals("KEY")) {
      ui.post(new Runnable() {
        public void run() {
          // Only a foreground Player gets the key; other screens drop it.
          if (current instanceof Player) ((Player) current).remote(in.get("key"));
        }
      });
    }
    // Empty for every verb except SYNC, whose reply export filled.
    return reply;
  }

  /**
   * A stored peer PIN is the only pairing marker.
   */
  boolean paired() { return prefs.getString("peerPin", "").length() > 0; }

  /** Phone side: send a verb to the linked TV, rediscovering it if needed. */
  void send(final String cmd, final java.util.Map<String, String> args, final String ack) {
    new Thread(new Runnable() {
      public void run() {
        String pin = prefs.getString("peerPin", ""), host = prefs.getString("peerHost", "");
        try {
          java.util.Map<String, String> reply;
          try {
            reply = Link.send(host, Link.PORT, pin, cmd, args);
          } catch (IOException stale) {
            // The wrong-PIN case must not loop through mDNS again.
            if ("code TV incorrect".equals(stale.getMessage())) throw stale;
            host = discover();
            // If discovery finds nothing, the first error is reported.
            if (host == null) throw stale;
            prefs.edit().putString("peerHost", host).apply();   // remember for the next time
            reply = Link.send(host, Link.PORT, pin, cmd, args);
          }
          // A SYNC reply carries the TV's collections; after merging, the empty status repaints
          // the lists.
          if (cmd.equals("SYNC")) { store.merge(reply); status(""); }
          if (ack != null) toast(ack);
        } catch (IOException e) {
          // Failures stay silent when ack is null, as for remote keys.
          if (ack != null) toast("code TV incorrect".equals(e.getMessage())
              ? "Code TV incorrect"
              : "TV injoignable : ouvre OCULIA TV sur la TV, sur le même Wi-Fi");
        }
      }
    }).start();
  }

  /** Phone → TV: tell it the account AND ship all the collections. */
  void sync(String ack) {
    java.util.Map<String, String> args = new LinkedHashMap<>();
    for (String k : new String[] { "url", "input", "user", "pass", "tmdb" })
      args.put(k, prefs.getString(k, ""));
    // The account fields and the collections travel in one map.
    store.export(args);
    send("SYNC", args, ack);
  }

  /** Phone → TV: play this item (position carried over). */
  void playOnTv(Item item) {
    java.util.Map<String, String> args = new LinkedHashMap<>();
    args.put("kind", String.valueOf(item.kind));
    args.put("name", item.name);
    args.put("url", item.url);
    args.put("logo", item.logo);
    args.put("xid", item.xid);
    // The phone's saved position lets the TV resume where the phone stopped; dur is sent as 0.
    args.put("pos", String.valueOf(store.position(item.url)));
    args.put("dur", "0");
    send("PLAY", args, "Envoyé sur la TV");
  }

  /** Phone → TV: remote key (a non-player screen simply ignores it). */
  void key(String code) {
    send("KEY", Collections.singletonMap("key", code), null);
  }

  /** One-shot mDNS discovery: the TV's address, or null. */
  @SuppressWarnings("deprecation")
  String discover() {
    final NsdManager nsd = (NsdManager) getSystemService(NSD_SERVICE);
    // A one-slot array lets the listeners store the result; the latch is released on resolve, on
    // resolve failure or when discovery cannot start.
    final String[] found = { null };
    final CountDownLatch done = new CountDownLatch(1);
    final NsdManager.ResolveListener resolve = new NsdManager.ResolveListener() {
      public void onResolveFailed(NsdServiceInfo i, int e) { done.countDown(); }
      public void onServiceResolved(NsdServiceInfo i) {
        found[0] = i.getHost().getHostAddress();
        done.countDown();
      }
    };
    NsdManager.DiscoveryListener discovery = new NsdManager.DiscoveryListener() {
      boolean asked;
      public void onServiceFound(NsdServiceInfo info) {
        // Only our devices, and one resolution at a time.
        if (!asked && info.getServiceName().startsWith("MonTV")) {
          asked = true;
          nsd.resolveService(info, resolve);
        }
      }
      public void onServiceLost(NsdServiceInfo i) {}
      public void onDiscoveryStarted(String t) {}
      public void onDiscoveryStopped(String t) {}
      public void onStartDiscoveryFailed(String t, int e) { done.countDown(); }
      public void onStopDiscoveryFailed(String t, int e) {}
    };
    try {
      nsd.discoverServices(SERVICE, NsdManager.PROTOCOL_DNS_SD, discovery);
      // Waits at most five seconds; after a timeout found is normally still null.
      done.await(5, TimeUnit.SECONDS);
      nsd.stopServiceDiscovery(discovery);
    } catch (Exception ignore) {}
    return found[0];
  }

  /** Apply the parental hidden groups to the store. */
  void filters() {
    java.util.Set<String>[] hidden = new java.util.Set[3];
    for (int t = 0; t < 3; t++)
      hidden[t] = prefs.getStringSet("hidden" + t, new java.util.HashSet<String>());
    // store.block receives the three sets together with the current unlock state.
    store.block(hidden, unlocked);
  }

  /** Refresh the current weather at most every 30 minutes. */
  void weather() {
    // Within 1,800,000 ms of the last attempt this returns at once; the time is stamped before the
    // thread starts, so quick repeat calls do not fetch twice.
    if (System.currentTimeMillis() - weatherAt < 30 * 60 * 1000L) return;
    weatherAt = System.currentTimeMillis();
    new Thread(new Runnable() {
      public void run() {
        try {
          final Weather w = Weather.fetch();
          ui.post(new Runnable() {
            public void run() {
              // Assigned on the main thread, then a repaint follows unless a refresh owns the
              // status line.
              weather = w;
              if (listener != null && !loading) listener.onData("");
            }
          });
        } catch (Exception ignore) { weatherAt = 0; }   // the next call retries
      }
    }).start();
  }
}
