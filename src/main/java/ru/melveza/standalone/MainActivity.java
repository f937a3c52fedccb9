/*
 * Hosts a single-origin web app in a WebView and connects it to native helpers. onCreate creates
 * NativeChat, AppUpdates and PushRegistration once, then open() builds the layout and loads the
 * app path, optionally with a chat id taken from a notification intent. Every page load bumps
 * paintGeneration, and the async callbacks for script injection, reveal and system back compare
 * against it so that results from an old page are dropped. Back handling runs in this order: close
 * the keyboard, leave the account page, run the in-page back script, then a two-press minimize.
 */
package ru.melveza.standalone;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONObject;

public class MainActivity extends Activity {
	/**
	 * Request code routed to AppUpdates.installPermissionReturned in onActivityResult.
	 */
	static final int UPDATE_PERMISSION_REQUEST = 51;

	private static final String ORIGIN = "https://web-client.example";
	private static final String APP_PATH = "/tandem-open/";
	private static final int LOADING_COLOR = 0xff0a2117;

	private WebView web;
	/**
	 * WebView microphone request waiting on the RECORD_AUDIO dialog; while it is set, any further
	 * page request is denied.
	 */
	private PermissionRequest pending;
	private Toast exitHint;
	/**
	 * Elapsed-realtime instant before which a second back press minimizes; 0 means no hint is
	 * active.
	 */
	private long exitDeadline;
	private NativeChat nativeChat;
	private AppUpdates appUpdates;
	private PushRegistration push;
	private View notificationHelp;
	private boolean helpDismissed;
	private String entryGlass = "";
	/**
	 * An empty value from a missing or unreadable asset disables the feature: native chat is not
	 * injected, and back falls through to confirmExit.
	 */
	private String nativeScript = "";
	private String backScript = "";
	private OnBackInvokedCallback systemBackCallback;
	/**
	 * Stops repeated presses from starting overlapping back scripts; onPageStarted clears it
	 * because the pending callback is ignored after a new load.
	 */
	private boolean backInFlight;
	private int paintGeneration;

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		getWindow().setStatusBarColor(0xff181818);
		getWindow().setNavigationBarColor(0xff181818);
		// The four assets run as one wrapped script; missing assets add only empty strings, so
		// entryGlass is never empty.
		entryGlass = "(()=>{\n"
				+ readAsset("wordmark.js") + "\n"
				+ readAsset("ui-palette.js") + "\n"
				+ readAsset("entry-glass.js") + "\n"
				+ readAsset("app-glass.js") + "\n"
				+ "})();";
		nativeChat = new NativeChat(this);
		appUpdates = new AppUpdates(this);
		push = new PushRegistration(this);
		nativeScript = readAsset("native-chat.js");
		backScript = readAsset("system-back.js");
		// OnBackInvokedDispatcher needs API 33; older versions reach handleSystemBack through
		// onBackPressed.
		if (Build.VERSION.SDK_INT >= 33) {
			systemBackCallback = this::handleSystemBack;
			getOnBackInvokedDispatcher()
				.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, systemBackCallback);
		}
		open();
	}

	/**
	 * Reads the whole asset as UTF-8 in 4 KB chunks; any IOException, including a missing file,
	 * yields "" instead of failing onCreate.
	 */
	private String readAsset(String name) {
		try (InputStream input = getAssets().open(name)) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int size; (size = input.read(buffer)) != -1;) bytes.write(buffer, 0, size);
			return bytes.toString("UTF-8");
		} catch (IOException error) {
			return "";
		}
	}

	/**
	 * Accepts only https URLs on the ORIGIN host with no user-info and the default or 443 port.
	 * The path is not checked. Null or malformed input throws inside new URI and returns false, so
	 * getUrl() results can be passed without a null check.
	 */
	boolean allowed(String value) {
		try {
			URI uri = new URI(value);
			return "https".equals(uri.getScheme())
				&& ORIGIN.substring(8).equals(uri.getHost())
				&& uri.getRawUserInfo() == null
				&& (uri.getPort() == -1 || uri.getPort() == 443);
		} catch (Exception error) {
			return false;
		}
	}

	/**
	 * Needs the path to be exactly APP_PATH; the query is ignored, so "?chat=…" still counts but
	 * "/tandem-open/auth/account" does not.
	 */
	boolean chatPage(WebView view) {
		return web == view && allowed(view.getUrl()) && APP_PATH.equals(Uri.parse(view.getUrl()).getPath());
	}

	/**
	 * Prefix match, so every deeper path under the device-auth path is blocked too; a null path
	 * never matches.
	 */
	boolean blockedAuth(Uri url) {
		String path = url.getPath();
		return path != null && path.startsWith("/tandem-open/auth/telegram-device");
	}

	/**
	 * Tears down any previous WebView first, so its native chat and pending permission are
	 * released and only one WebView exists.
	 */
	void open() {
		closeWeb();
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(LOADING_COLOR);
		root.addView(makeNotificationHelp(), new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		web = new WebView(this);
		web.setBackgroundColor(LOADING_COLOR);
		// Any touch cancels a pending exit prompt; returning false leaves the event to the
		// WebView.
		web.setOnTouchListener((view, event) -> {
			if (event.getActionMasked() == MotionEvent.ACTION_DOWN) clearExitHint();
			return false;
		});
		// Kept invisible until onPageFinished reveals it after the injected scripts have run.
		web.setAlpha(0f);
		WebSettings settings = web.getSettings();
		settings.setUserAgentString(settings.getUserAgentString() + " AlgaAndroid/1 AlgaProduction/1");
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setAllowFileAccess(false);
		settings.setAllowContentAccess(false);
		settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		settings.setJavaScriptCanOpenWindowsAutomatically(false);
		settings.setSupportMultipleWindows(false);
		settings.setMediaPlaybackRequiresUserGesture(true);
		CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
		web.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				// Returning true cancels the navigation, so foreign hosts and blocked auth paths
				// are never opened anywhere.
				return !allowed(request.getUrl().toString()) || blockedAuth(request.getUrl());
			}

			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
				// Null lets the WebView fetch normally; other hosts and blocked paths get an empty
				// text/plain body instead of a network request.
				return allowed(request.getUrl().toString()) && !blockedAuth(request.getUrl()) ? null
					: new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap icon) {
				// A new load invalidates the previous page's callbacks, ends any in-flight back
				// script, closes native chat and hides the view again.
				paintGeneration++;
				backInFlight = false;
				clearExitHint();
				nativeChat.close();
				view.setAlpha(0f);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Pages outside the origin stay hidden; only onReceivedError makes such a view
				// visible.
				if (!allowed(url)) return;
				int generation = paintGeneration;
				// Shows the page only while it is still the same load.
				Runnable reveal = () -> {
					if (web == view && paintGeneration == generation && url.equals(view.getUrl())) view.setAlpha(1f);
				};
				boolean liveChat = chatPage(view) && !nativeScript.isEmpty();
				push.check(false);
				// A fresh random key per load goes both into the injected chat script and into
				// nativeChat.bind, so both sides of one page share the same value.
				String key = UUID.randomUUID().toString();
				String scripts = entryGlass + (liveChat ? "\n(" + nativeScript + ")("
					+ JSONObject.quote(key) + ");" : "");
				if (!scripts.isEmpty()) view.evaluateJavascript(scripts, value -> {
					if (web != view || paintGeneration != generation) return;
					// chatPage is checked again because the page may have navigated while the
					// script ran.
					if (liveChat && chatPage(view)) nativeChat.bind(view, Uri.parse(ORIGIN), key);
					// Reveal waits for a frame that reflects the injected changes. The 600 ms
					// delayed reveal covers a callback that never fires, and reveal's own checks
					// make the second call harmless.
					view.postVisualStateCallback(generation, new WebView.VisualStateCallback() {
						@Override
						public void onComplete(long requestId) {
							reveal.run();
						}
					});
					view.postDelayed(reveal, 600);
				});
				else reveal.run();
			}

			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				// Only main-frame failures are reported; the view is made visible so the error
				// page shows instead of a blank screen.
				if (request.isForMainFrame()) {
					view.setAlpha(1f);
					Toast.makeText(MainActivity.this, "Не удалось загрузить АЛҒА. Проверь интернет.", Toast.LENGTH_LONG).show();
				}
			}
		});
		web.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onPermissionRequest(PermissionRequest request) {
				runOnUiThread(() -> {
					// Grants only a request for exactly one resource, audio capture, from the
					// allowed origin, and only when no other request is waiting.
					if (!allowed(request.getOrigin().toString()) || request.getResources().length != 1
						|| !Arrays.asList(request.getResources()).contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
						|| pending != null) {
						request.deny();
						return;
					}
					if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
						request.grant(new String[] {PermissionRequest.RESOURCE_AUDIO_CAPTURE});
					} else {
						pending = request;
						// The answer comes back in onRequestPermissionsResult under code 42.
						requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, 42);
					}
				});
			}

			@Override
			public void onPermissionRequestCanceled(PermissionRequest request) {
				runOnUiThread(() -> {
					// The identity check keeps a cancel for a different request from dropping the
					// one that is waiting.
					if (pending == request) pending = null;
				});
			}
		});
		// Zero height with weight 1 gives the WebView all the space below the help bar.
		root.addView(web, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(root);
		root.post(() -> {
			// Posted so the check runs after setContentView; it is skipped once the activity is
			// finishing or the WebView has been closed.
			if (web != null && !isFinishing()) push.check(false);
		});
		String thread = notificationThread(getIntent());
		// thread is either a validated UUID or null, so it is appended without escaping.
		web.loadUrl(ORIGIN + APP_PATH + (thread == null ? "" : "?chat=" + thread));
	}

	private int dp(int value) {
		// Converts dp to pixels; for example, dp(48) at density 2.0 gives 96.
		return Math.round(value * getResources().getDisplayMetrics().density);
	}

	private View makeNotificationHelp() {
		LinearLayout bar = new LinearLayout(this);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		bar.setPadding(dp(12), dp(2), dp(5), dp(2));
		bar.setBackgroundColor(0xff14392d);
		TextView title = new TextView(this);
		title.setText("Уведомления чата выключены");
		title.setTextColor(0xfffff0c3);
		bar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		Button enable = new Button(this, null, android.R.attr.borderlessButtonStyle);
		enable.setAllCaps(false);
		enable.setText("Включить");
		enable.setTextColor(0xffffde83);
		enable.setOnClickListener(view -> push.openSettings());
		bar.addView(enable, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(48)));
		Button close = new Button(this, null, android.R.attr.borderlessButtonStyle);
		close.setText("×");
		close.setTextColor(0xfffff0c3);
		close.setContentDescription("Скрыть подсказку");
		close.setMinWidth(0);
		close.setMinimumWidth(0);
		close.setPadding(0, 0, 0, 0);
		close.setOnClickListener((view) -> {
			helpDismissed = true;
			showNotificationHelp(false);
		});
		bar.addView(close, new LinearLayout.LayoutParams(dp(48), dp(48)));
		notificationHelp = bar;
		// The bar starts hidden until showNotificationHelp(true) is called.
		showNotificationHelp(false);
		return bar;
	}

	void showNotificationHelp(boolean show) {
		// After × is tapped, helpDismissed keeps the bar hidden for this activity's lifetime,
		// whatever later calls ask.
		if (notificationHelp != null) notificationHelp.setVisibility(show && !helpDismissed ? View.VISIBLE : View.GONE);
	}

	private String notificationThread(Intent intent) {
		String value = intent == null ? null : intent.getStringExtra("alga_thread");
		// Accepts only lowercase hyphenated UUID text (8 hex, three groups of 4, then 12 hex);
		// uppercase or anything else gives null.
		return value != null && value.matches("[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}") ? value : null;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		String thread = notificationThread(intent);
		// Without a valid chat id, the current page is left as it is.
		if (web != null && thread != null) web.loadUrl(ORIGIN + APP_PATH + "?chat=" + thread);
	}

	void checkAppUpdates() {
		appUpdates.check();
	}

	@Override
	protected void onActivityResult(int request, int result, Intent data) {
		super.onActivityResult(request, result, data);
		if (request == UPDATE_PERMISSION_REQUEST) appUpdates.installPermissionReturned();
	}

	@Override
	public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
		super.onRequestPermissionsResult(code, permissions, results);
		// Codes 43 and 44 are forwarded to NativeChat and push; only 42 belongs to the page
		// microphone request handled below.
		if (code == 43) nativeChat.permissionReturned();
		if (code == PushRegistration.REQUEST_PUSH) push.check(true);
		if (code != 42 || pending == null) return;
		PermissionRequest request = pending;
		pending = null;
		// The origin is checked again because the request was held across the system dialog.
		if (results.length == 1 && results[0] == PackageManager.PERMISSION_GRANTED
			&& allowed(request.getOrigin().toString())) request.grant(new String[] {PermissionRequest.RESOURCE_AUDIO_CAPTURE});
		else request.deny();
	}

	@Override
	public void onBackPressed() {
		handleSystemBack();
	}

	private void handleSystemBack() {
		if (backInFlight) return;
		// On API 30+, an open keyboard is hidden and the press ends there.
		if (Build.VERSION.SDK_INT >= 30) {
			View decor = getWindow().getDecorView();
			WindowInsets insets = decor.getRootWindowInsets();
			if (insets != null && insets.isVisible(WindowInsets.Type.ime())) {
				WindowInsetsController controller = decor.getWindowInsetsController();
				if (controller != null) {
					clearExitHint();
					controller.hide(WindowInsets.Type.ime());
					return;
				}
			}
		}
		WebView current = web;
		String url = current == null ? null : current.getUrl();
		// On the account page, back returns to the app root instead of running the page script.
		if (allowed(url) && "/tandem-open/auth/account".equals(Uri.parse(url).getPath())) {
			clearExitHint();
			current.loadUrl(ORIGIN + APP_PATH);
			return;
		}
		// Non-chat pages, or a missing back script, go straight to the two-press exit.
		if (current == null || !chatPage(current) || backScript.isEmpty()) {
			confirmExit();
			return;
		}
		int generation = paintGeneration;
		backInFlight = true;
		// The callback receives a JSON value; the string "root" means the page has nothing left to
		// go back to. A stale result returns early, leaving backInFlight to be reset by the next
		// page start.
		current.evaluateJavascript("(" + backScript + ")()", result -> {
			if (web != current || paintGeneration != generation) return;
			backInFlight = false;
			if ("\"root\"".equals(result)) confirmExit();
			else clearExitHint();
		});
	}

	private void confirmExit() {
		long now = SystemClock.elapsedRealtime();
		// Example: a first press at t=10000 sets the deadline to 12000; a press at 11500 minimizes
		// the task, while one at 12500 shows the hint again.
		if (exitDeadline > now) {
			clearExitHint();
			moveTaskToBack(true);
		} else {
			clearExitHint();
			// The deadline is set after clearExitHint because that call zeroes it.
			exitDeadline = now + 2000;
			exitHint = Toast.makeText(this, "Нажми «Назад» ещё раз, чтобы свернуть АЛҒА", Toast.LENGTH_SHORT);
			exitHint.show();
		}
	}

	private void clearExitHint() {
		exitDeadline = 0;
		if (exitHint != null) {
			exitHint.cancel();
			exitHint = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The push state is rechecked on return only once a page load has started.
		if (push != null && web != null && web.getUrl() != null) push.check(false);
	}

	@Override
	protected void onPause() {
		clearExitHint();
		if (nativeChat != null) nativeChat.pause();
		super.onPause();
	}

	/**
	 * Used by open() and onDestroy; a second call does nothing more because each field is nulled
	 * after release.
	 */
	void closeWeb() {
		if (nativeChat != null) nativeChat.close();
		if (pending != null) {
			pending.deny();
			pending = null;
		}
		if (web != null) {
			web.stopLoading();
			// The WebView is detached from its parent before destroy().
			if (web.getParent() instanceof ViewGroup) ((ViewGroup) web.getParent()).removeView(web);
			web.destroy();
			web = null;
		}
	}

	@Override
	protected void onDestroy() {
		// Unregisters the same callback instance that onCreate registered.
		if (Build.VERSION.SDK_INT >= 33 && systemBackCallback != null) {
			getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(systemBackCallback);
		}
		closeWeb();
		super.onDestroy();
	}
}
