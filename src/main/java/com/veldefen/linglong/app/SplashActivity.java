/*
 * Runs the launch screen. initView starts SDKs, a splash-data service, log upload and a 30-minute
 * upload alarm, then loadAdvert reads the cached advert list from PrefsStore and decides when to
 * leave. Timing flows through splashHandler messages into scheduleJump, which reposts the one
 * NextPageTask so only the latest delay counts. KEY_ADVERT_HANDLE shows the first valid advert,
 * and KEY_ADVERT_HANDLE_FORCE is a 20-second fallback. On first entry, initThread copies bundled
 * H5 assets off the main thread and jumps when done. NextPageTask picks the logged-in or
 * logged-out main screen, and the navigated flag stops it from acting twice.
 */
package com.veldefen.linglong.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.shuzilm.core.Main;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.networkbench.agent.impl.NBSAppAgent;
import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.veldefen.linglong.BaseActivity;
import com.veldefen.linglong.EM.AccountManager;
import com.veldefen.linglong.LinglongApplication;
import com.veldefen.linglong.R;
import com.veldefen.linglong.api.ContactsEngine;
import com.veldefen.linglong.api.PortalApi;
import com.veldefen.linglong.api.UmenApi;
import com.veldefen.linglong.api.UtilApi;
import com.veldefen.linglong.api.protocal.Request;
import com.veldefen.linglong.model.Account;
import com.veldefen.linglong.model.Advert;
import com.veldefen.linglong.receiver.UploadLogReceiver;
import com.veldefen.linglong.service.LinglongService;
import com.veldefen.linglong.utils.AppUtils;
import com.veldefen.linglong.utils.AppUtils2;
import com.veldefen.linglong.utils.AppConstants;
import com.veldefen.linglong.utils.PrefsStore;
import com.veldefen.linglong.utils.TaskExecutor;
import com.veldefen.linglong.utils.UserLogManager;
import com.tendcloud.tenddata.TCAgent;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.UMShareAPI;
import com.youzan.sdk.YouzanSDK;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import com.veldefen.linglong.utils.StringUtils;

/**
 * Splash screen that shows a cached advert, then leaves for one of two main screens. All
 * navigation goes through the single nextPageTask posted on splashHandler.
 */
public class SplashActivity extends BaseActivity implements View.OnClickListener {

	public static final int SPLASH_DISPLAY_LENGHT = 2000; // 延迟两秒
	public static final String FROM_ADVERT = "FROM_ADVERT";
	/**
	 * How long, in ms, the first valid advert stays up before NextPageTask runs, unless the user
	 * taps first.
	 */
	public static final int ADVERT_DURATION = 3000;
	/**
	 * Message codes for splashHandler: 1 shows an advert or schedules a short exit, 2 forces an
	 * immediate exit.
	 */
	public static final int KEY_ADVERT_HANDLE = 1;
	public static final int KEY_ADVERT_HANDLE_FORCE = 2;

	/**
	 * Read once, when the activity is constructed, through the application's content resolver.
	 * NextPageTask sends it for tracking and, with no valid account, stores it under "uuid".
	 */
	public String androidId = Settings.Secure.getString(LinglongApplication.getInstance().getContentResolver(),
			Settings.Secure.ANDROID_ID);

	/**
	 * Set by the first NextPageTask run that navigates. Later runs see it and do nothing, so
	 * overlapping schedules open at most one main screen.
	 */
	private boolean navigated;

	private long startTime;
	private Handler splashHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			// KEY_ADVERT_HANDLE arrives right after loadAdvert filters the cache. An empty list
			// here means every cached advert failed checkValid, so the splash leaves after 500 ms.
			int what = msg.what;
			if (KEY_ADVERT_HANDLE == what) {
				entryButton.setVisibility(View.VISIBLE);

				if (adverts != null && adverts.size() > 0) {
					Advert advert = adverts.get(0);
					Glide.with(SplashActivity.this).load(advert.nativePath).into(advertImage);
					advertUrl = advert.url;

					// specified waiting time
					scheduleJump(ADVERT_DURATION);
				} else {
					scheduleJump(500);
				}
			} else if (KEY_ADVERT_HANDLE_FORCE == what) {
				scheduleJump(0);
			}
			// Returning false lets the Handler's own handleMessage see the message as well.
			return false;
		}
	});
	private ImageView advertImage;
	private List<Advert> adverts;
	private String advertUrl;
	private TextView entryButton;
	private NextPageTask nextPageTask = new NextPageTask();
	private String pendingAdvertUrl;
	/**
	 * Runs off the main thread because copying assets can take a while; initH5Assets posts its UI
	 * work back with runOnUiThread.
	 */
	private Thread initThread = new Thread() {
		@Override
		public void run() {
			if (isFirstEntry()) {
				initH5Assets();
			}
		}
	};

	@Override
	public int getLayoutId() {
		return R.layout.activity_splash;
	}

	private class NextPageTask implements Runnable {
		/**
		 * Shadows the activity's advertUrl, so inside run this name means the url given to the
		 * last scheduleJumpWithUrl, or null after scheduleJump.
		 */
		private String advertUrl;

		public void setAdvertUrl(String advertUrl) {
			this.advertUrl = advertUrl;
		}

		@Override
		public void run() {
			if (!navigated) {
				// With a valid account, the forbid status is requested before the main screen
				// opens.
				if (Account.hasValidAccount()) {
					ContactsEngine.getUserForbidStatus();

				}
				UmenApi.get000UmenBuriedPointInfo(androidId);
				// Without a valid account, both account stores are logged out and the user lands
				// on MainNotLoginActivity; otherwise MainLLActivity opens. Either way the url goes
				// along as ADVER_URL.
				if (!Account.hasValidAccount()) {
					String anString = SplashActivity.this.androidId;
					PrefsStore.putString(LinglongApplication.getInstance(), "uuid", anString);
					Account.logout();
					AccountManager.getInstance().logout(false, null);
					Intent intent = new Intent();
					intent.setClass(SplashActivity.this, MainNotLoginActivity.class);
					intent.putExtra("ADVER_URL", pendingAdvertUrl != null ? pendingAdvertUrl : advertUrl);
					startActivity(intent);
					finish();
				} else {
					Intent intent = new Intent();
					intent.setClass(SplashActivity.this, MainLLActivity.class);
					intent.putExtra("ADVER_URL", pendingAdvertUrl != null ? pendingAdvertUrl : advertUrl);
					startActivity(intent);
					finish();
				}
				// Set only after startActivity and finish. dismissProgressDialog also closes the
				// first-entry dialog if it is still showing.
				navigated = true;
				dismissProgressDialog();
			}
		}
	}

	@Override
	public void initView() {
		// SDKs and the portal and settings requests start before any view lookup. initTitleBar
		// here only registers share-platform keys.
		UMShareAPI.get(this);
		Main.init(this.getApplicationContext(), null, null);
		//有赞
		YouzanSDK.init(this, "YOUR_YOUZAN_USER_AGENT");
		initSdk();
		PortalApi.request();
		TCAgent.init(this);
		UtilApi.getSettings();
		initTitleBar();

		advertImage = (ImageView) findViewById(R.id.iv_advert);
		entryButton = (TextView) findViewById(R.id.tv_entry);

		// Asks LinglongService to refresh splash data. loadAdvert below reads only what is already
		// cached under KEY_ADVERT.
		Intent intent = new Intent(SplashActivity.this, LinglongService.class);
		intent.setAction("UPDATE_SPLASH_DATA");
		startService(intent);

		NBSAppAgent.setUserCrashMessage("渠道号", LinglongApplication.getInstance().getChannel());

		// Taken just before loadAdvert, so with no cached advert after the first entry the splash
		// still lasts about 2000 ms. If 150 ms have passed, the jump comes after 1850 ms.
		startTime = System.currentTimeMillis();

		LinglongApplication.getInstance().fetchLabels();
		loadAdvert();
		// Started after loadAdvert. On first entry with no cached advert, only this thread's jump
		// or the 20 s fallback can navigate.
		initThread.start();
		// Log upload and the launch record run on TaskExecutor, off the main thread.
		TaskExecutor.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				UserLogManager.getInstance().uploadLogs();
				reportLaunch();
			}
		});

		// A tap cancels pending handler messages, so a late KEY_ADVERT_HANDLE cannot reschedule
		// the exit. It also disables further taps, logs the click and jumps at once, carrying the
		// url only when it is not blank.
		advertImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NBSEventTrace.onClickEvent(v);
				splashHandler.removeMessages(KEY_ADVERT_HANDLE);
				splashHandler.removeMessages(KEY_ADVERT_HANDLE_FORCE);
				advertImage.setEnabled(false);
				HashMap<String, String> attrMap = new HashMap<>();
				attrMap.put("adpage_url", advertUrl);
				UserLogManager.getInstance().record("adpage_click", attrMap);
				if (!StringUtils.isBlank(advertUrl)) {
					scheduleJumpWithUrl(0, advertUrl);
				} else {
					scheduleJump(0);
				}
			}
		});

		// Arms a one-shot RTC_WAKEUP alarm 30 × 60 = 1800 s, i.e. 30 minutes, from now, which
		// broadcasts the upload action to UploadLogReceiver. An equal PendingIntent replaces an
		// alarm set on an earlier launch.
		Intent m125Intent = new Intent(this, UploadLogReceiver.class);
		m125Intent.setAction("com.veldefen.linglong.UploadLog_ACTION");
		PendingIntent pi = PendingIntent.getBroadcast(this, 0, m125Intent, 0);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.add(Calendar.SECOND, 30 * 60);
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);

		entryButton.setOnClickListener(this);
	}

	/**
	 * Registers app keys for three share platforms with PlatformConfig; no view is touched.
	 */
	private void initTitleBar() {
		String appId = "YOUR_WEIXIN_APP_ID";
		String appSecret = "YOUR_WEIXIN_APP_SECRET";
		PlatformConfig.setWeixin(appId, appSecret);
		PlatformConfig.setSinaWeibo("YOUR_WEIBO_APP_KEY","YOUR_WEIBO_APP_SECRET");
		PlatformConfig.setQQZone("YOUR_QQ_APP_ID","YOUR_QQ_APP_KEY");
	}
	private void initSdk() {
		AccountManager.getInstance().init(LinglongApplication.getInstance());
	}

	/**
	 * Records a launch event with source "icon" and the current time in epoch milliseconds.
	 */
	private void reportLaunch() {
		HashMap<String, String> attrMap = new HashMap<>();
		attrMap.put("source", "icon");
		attrMap.put("timestamp", String.valueOf(new Date().getTime()));
		UserLogManager.getInstance().record("launch", attrMap);
	}

	private void loadAdvert() {
		// Fallback exit after 20 s in case nothing else schedules one, for example when the
		// first-entry copy stalls. If navigation already happened, the posted task sees navigated
		// and does nothing.
		splashHandler.sendEmptyMessageDelayed(KEY_ADVERT_HANDLE_FORCE, 20 * 1000);

		try {
			String advert = PrefsStore.getString("KEY_ADVERT", "");
			if (!StringUtils.isBlank(advert)) {
				Gson gson = new Gson();
				adverts = gson.fromJson(advert, new TypeToken<List<Advert>>() {
				}.getType());
				if (adverts != null && adverts.size() > 0) {

					// Removing shifts later items left, so i-- rechecks the same index. For
					// [valid, bad, bad]: at i=1 the first bad is removed and i steps back to 0,
					// then i=1 checks and removes the second.
					for (int i = 0; i < adverts.size(); i++) {
						if (!adverts.get(i).checkValid()) {
							adverts.remove(adverts.get(i));
							i--;
						}
					}
					// Writes the filtered list back, so entries failing checkValid are gone from
					// the cache on later launches.
					PrefsStore.putString("KEY_ADVERT", gson.toJson(adverts));
					splashHandler.sendEmptyMessage(KEY_ADVERT_HANDLE);
				} else {
					// The stored string parsed to null or an empty list, so the splash leaves
					// immediately.
					scheduleJump(0);
				}
			} else if (!isFirstEntry()) {
				long duration = elapsedSince(startTime);
				if (duration < SPLASH_DISPLAY_LENGHT) {
					scheduleJump((int) (SPLASH_DISPLAY_LENGHT - duration));
				} else {
					scheduleJump(0);
				}
			}
		} catch (Exception e) {
			// A parse or preference failure still leaves at once rather than waiting for the 20 s
			// fallback.
			scheduleJump(0);
		}
	}

	/**
	 * Called on initThread. FIRST_ENTRY is cleared only after both copies return, so isFirstEntry
	 * stays true on the next launch if the process dies mid-copy.
	 */
	private void initH5Assets() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showProgressDialogWithMessage("正在初始化...");
			}
		});

		AppUtils.copyAssets(this, "dist", AppConstants.H5_RES_PATH);
		AppUtils.copyAssets(this, "vendor", AppConstants.H5_RES_PATH_VENDOR);
		PrefsStore.putBoolean(this, PrefsStore.FIRST_ENTRY, false);

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissProgressDialog();
				scheduleJump(0);
			}
		});
	}

	private long elapsedSince(long startTime) {
		return System.currentTimeMillis() - startTime;
	}

	private boolean isFirstEntry() {
		return PrefsStore.getBoolean(PrefsStore.FIRST_ENTRY, true);
	}

	private void scheduleJump(int delay) {
		// Jump without an advert url.
		scheduleJumpWithUrl(delay, null);
	}

	private void scheduleJumpWithUrl(int delay, String url) {
		// Removing the pending task first means only the latest delay and url apply. A 3000 ms
		// advert jump followed by a tap's 0 ms jump runs once, immediately.
		splashHandler.removeCallbacks(nextPageTask);
		nextPageTask.setAdvertUrl(url);
		splashHandler.postDelayed(nextPageTask, delay);
	}

	/**
	 * 自定义友盟页面
	 */
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onRequestSuccess(Request request) {

	}


	@Override
	public void onRequestFailed(Request request) {
		super.onRequestFailed(request);
	}

	@Override
	public void onClick(View v) {
		NBSEventTrace.onClickEvent(v);
		int id = v.getId();
		switch (id) {
			case R.id.tv_entry:
				// The entry button, visible once KEY_ADVERT_HANDLE is handled, skips the remaining
				// wait without passing a url.
				scheduleJump(0);
				break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears both messages and the task, so nothing fires against a destroyed activity.
		splashHandler.removeMessages(KEY_ADVERT_HANDLE);
		splashHandler.removeMessages(KEY_ADVERT_HANDLE_FORCE);
		splashHandler.removeCallbacks(nextPageTask);
	}

	/**
	 * Empty, so back cannot leave the splash; the exit goes only through NextPageTask.
	 */
	@Override
	public void onBackPressed() {
	}
}
