/*
 * Collects game analytics on Android and sends them through two Tyrantdb accounts: "game_mobile"
 * for the device and "game_user" for the signed-in player. Each public method checks its input on
 * the caller's thread under the class lock, builds a JSONObject and queues a Runnable on a
 * single-worker executor, where the matching private *Operation method runs. init must be called
 * first, because it creates that executor and queues initOperation ahead of every other task, so
 * device data and the mobile account are ready before any event is handled. Optional ad SDKs are
 * found by class name and called through reflection, on the caller's thread. onResume, onStop and
 * a 30-second timer thread share the activity set and the session dates to measure play time.
 */
package com.zenlelix.tyrantdb;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;

import com.evsanor.util.InstallUUID;
import com.evsanor.util.EvsaNorId;
import com.zenlelix.tyrantdb.util.AdvertisingIdClient;
import com.zenlelix.util.SDStorage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state is static and every entry point is a static method, so the class holds one tracker per
 * process. Public methods are synchronized on the class, while the Operation methods run one at a
 * time on the executor's single worker thread.
 */
public class TyrantdbGameTracker {

	// 性别
	public static enum TGTUserSex {
		/**
		 * getNumber is the value sent as user_sex in setUser; the enum name itself is never sent.
		 */
		TGTSexMale(0), TGTSexFemale(1), TGTSexUnknown(2);

		private int number;

		TGTUserSex(int number) {
			this.number = number;
		}

		public int getNumber() {
			return this.number;
		}
	}

	// 用户类型
	public static enum TGTUserType {
		/**
		 * getNumber is the value sent as user_type in setUser.
		 */
		TGTTypeAnonymous(0), TGTTypeRegistered(1);

		private int number;

		TGTUserType(int number) {
			this.number = number;
		}

		public int getNumber() {
			return this.number;
		}
	}

	/**
	 * initOperation joins this with a dash and the appId to build account, so appId "abc" gives
	 * "game_analysis-abc" for both Tyrantdb accounts.
	 */
	private static String AccountPrefix = "game_analysis";
	private static String Module = "GameAnalysis";
	/**
	 * Sent as ga_ver in the payloads built by the Operation methods and in the session event, and
	 * printed in the init log line.
	 */
	private static String VERSION = "1.10.1";
	/**
	 * Name of the SDStorage file that keeps a second copy of the logged-users set next to
	 * SharedPreferences.
	 */
	private static String SDStorageFile = "__TyrantdbGameTracker__";
	/**
	 * checkAndRequestPermissions walks this list, and initOperation only waits when at least one
	 * entry is not yet granted.
	 */
	private static String[] permissions = new String[] {
			Manifest.permission.WRITE_EXTERNAL_STORAGE };

	/**
	 * Request code passed to requestPermissions; onRequestPermissionsResult releases the wait only
	 * when the incoming code matches it.
	 */
	private static int permissionRequestId = 154;

	/**
	 * Null until init succeeds, and every public method except the host setters and getStartInfo
	 * treats null as "init not called". With one core and one maximum thread, tasks run strictly
	 * in the order they were queued.
	 */
	private static ThreadPoolExecutor threadPool = null;
	/**
	 * Created only in initOperation and only when a permission request was actually made;
	 * otherwise it stays null and onRequestPermissionsResult does nothing.
	 */
	private static Semaphore permissionCheckSemaphore = null;

	/**
	 * Holds the application context taken from the activity passed to init, not the activity
	 * itself.
	 */
	private static Context context = null;
	private static String appId = null;
	private static String channel = null;
	private static String gameVersion = null;
	/**
	 * When false, initOperation never asks for permissions or waits for the result.
	 */
	private static boolean requestPermission = true;

	// 账号标识（AccountPrefix-appId）
	private static String account = null;
	// 用于在SD卡存储和读取登录过的用户
	private static SDStorage sdStorage = null;

	// tyrantdb
	private static Tyrantdb tyrantdbMobile = null;
	/**
	 * Created on the first setUserOperation and then kept for the whole process. While it is null,
	 * the level, server, charge, reward, mission and item operations log "please call setUser
	 * first" and drop their payload.
	 */
	private static Tyrantdb tyrantdbUser = null;

	// 分辨率
	private static int width = 0;
	// 分辨率
	private static int height = 0;
	// 终端型号
	private static String deviceName = null;
	// 设备系统版本
	private static String systemVersion = null;
	// 电信运营商
	private static String provider = null;
	// 网络类型
	private static String network = null;
	// android_id
	private static String ANID = null;
	// AdvertisingId
	private static String AAID = null;
	// 安装标识
	private static String installUUID = null;
	// 持久化标识
	private static String persistUUID = null;

	// 会话开始时间
	private static Date startDate = null;
	// 会话暂停时间
	private static Date pauseDate = null;
	// 当前等级
	private static Integer level = null;
	// 等级开始时间
	private static Date levelDate = null;
	// 订单
	private static HashMap<String, JSONObject> orders = null;
	// 上次订单id
	private static String lastOrderId = null;
	// 任务
	private static HashMap<String, JSONObject> missions = null;

	// 每台设备登陆过的用户，最多100个
	private static String loggedUsersKey = null;
	/**
	 * Filled from storage in initOperation and grown in setUserOperation up to 100 entries. It is
	 * saved as base64 text to both SharedPreferences and SD storage under loggedUsersKey.
	 */
	private static HashSet<String> loggedUsers = null;

	// 所有在栈中的activity
	private static HashSet<String> activities = null;
	// 中断session的线程
	private static Thread thread = null;

	// 用于广告平台的代码
	private static Class<?> configClass = null;
	/**
	 * Each class field stays null when its library cannot be loaded, and every reflective call
	 * below checks for null first, so the tracker works without these SDKs.
	 */
	private static Class<?> inmobiClass = null; // InMobi.initialize
	private static Class<?> googleClass = null; // AdWordsConversionReporter.reportWithConversionId
	private static Class<?> unity3dClass = null; // UnityAdsInstallTracking
	private static Class<?> googleRemarket = null; // AdWordsRemarketingReporter.reportWithConversionId
	private static Class<?> inMobiAnalytics = null; // InMobiAnalytics.reportCustomGoal

	// 同步调用
	public synchronized static void setHost(String host) {

		// A null or empty host is rejected here; other values go straight to Tyrantdb, which holds
		// the host, so this works before init too.
		if (host == null || host.length() == 0) {
			log("host is illegal");
			return;
		}

		// Tyrantdb.setHost is static, so the host applies to every Tyrantdb instance, including
		// the two accounts created later.
		Tyrantdb.setHost(host);
	}

	// 同步调用
	public synchronized static void setCustomEventHost(String host) {
		// Same check as setHost, for the host that Tyrantdb.custom uses in onEventOperation.
		if (host == null || host.length() == 0) {
			log("host is illegal");
			return;
		}

		Tyrantdb.setCustomEventHost(host);
	}

	// 同步调用
	public synchronized static void init(Activity activity, String appId,
			String channel, String gameVersion, boolean requestPermission) {

		// appId must be 1 to 256 characters. When it is rejected, threadPool stays null and every
		// later call logs "please call init first".
		if (appId == null || appId.length() == 0 || appId.length() > 256) {
			log("appId is illegal, TyrantdbGameTracker will not work.");
			return;
		}

		if (activity == null) {
			log("activity is illegal, TyrantdbGameTracker will not work.");
			return;
		}

		// A non-null threadPool means init already passed its checks, so a second call changes
		// nothing, including channel and gameVersion.
		if (threadPool != null) {
			log("duplicately call init, will have no effect.");
			return;
		}

		// Only the application context is kept, so the stored reference does not depend on this
		// activity's lifetime.
		TyrantdbGameTracker.context = activity.getApplicationContext();

		TyrantdbGameTracker.appId = appId;

		// A channel outside 1 to 256 characters stays null and is then left out of the identify
		// and login payloads.
		if (channel != null && channel.length() != 0 && channel.length() <= 256) {
			TyrantdbGameTracker.channel = channel;
		}

		// A missing or out-of-range gameVersion stays null here, and initOperation then falls back
		// to the package versionName.
		if (gameVersion != null && gameVersion.length() != 0
				&& gameVersion.length() <= 256) {
			TyrantdbGameTracker.gameVersion = gameVersion;
		}

		TyrantdbGameTracker.requestPermission = requestPermission;

		// One core thread, one maximum thread, zero keep-alive and an unbounded queue give serial
		// execution. Because initOperation is queued first, every later Operation sees the fields
		// it sets.
		TyrantdbGameTracker.threadPool = new ThreadPoolExecutor(1, 1, 0l,
				TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

		// The activity is captured for initOperation, which may wait up to 60 seconds on a
		// permission prompt without blocking this caller.
		final Activity theActivity = activity;
		TyrantdbGameTracker.threadPool.execute(new Runnable() {

			public void run() {
				TyrantdbGameTracker.initOperation(theActivity);
			}
		});

		// 初始化其它依赖组件
		String inmobiID = null;
		String activateConversionID = null;
		String activateLabel = null;
		String secondLoginConversionID = null;
		String secondLoginLabel = null;
		String unity3dAdsGameId = null;

		// 获取配置类
		try {
			// The config class is optional. When it is missing, every ID below stays null and each
			// ad report that needs one is skipped.
			TyrantdbGameTracker.configClass = Class
					.forName("com.zenlelix.tyrantdb.TyrantdbGameTrackerConfig");
		} catch (ClassNotFoundException e) {

		} catch (LinkageError e) {

		}

		if (TyrantdbGameTracker.configClass != null) {

			// Each static field is read with get(null) in its own try block, so a missing or
			// non-String field leaves only that value null and does not stop the other reads.
			try {
				inmobiID = (String) TyrantdbGameTracker.configClass.getField(
						"inmobiID").get(null);
			} catch (IllegalArgumentException e) {

			} catch (IllegalAccessException e) {

			} catch (NoSuchFieldException e) {

			} catch (ClassCastException e) {

			}

			// The conversion ID and label share one try block. If the label is missing, the ID may
			// already be set while the label stays null, and the report below needs both values.
			try {
				activateConversionID = (String) TyrantdbGameTracker.configClass
						.getField("activateConversionID").get(null);
				activateLabel = (String) TyrantdbGameTracker.configClass
						.getField("activateLabel").get(null);
			} catch (IllegalArgumentException e) {

			} catch (IllegalAccessException e) {

			} catch (NoSuchFieldException e) {

			} catch (ClassCastException e) {

			}

			// Same pattern for the second-login pair, which the Google section below uses.
			try {
				secondLoginConversionID = (String) TyrantdbGameTracker.configClass
						.getField("secondLoginConversionID").get(null);
				secondLoginLabel = (String) TyrantdbGameTracker.configClass
						.getField("secondLoginLabel").get(null);
			} catch (IllegalArgumentException e) {

			} catch (IllegalAccessException e) {

			} catch (NoSuchFieldException e) {

			} catch (ClassCastException e) {

			}

			// Read here and used only by the Unity install tracking call below.
			try {
				unity3dAdsGameId = (String) TyrantdbGameTracker.configClass
						.getField("unity3dAdsGameId").get(null);
			} catch (IllegalArgumentException e) {

			} catch (IllegalAccessException e) {

			} catch (NoSuchFieldException e) {

			} catch (ClassCastException e) {

			}
		}

		// inmobi
		try {
			// The InMobi class is always looked up. Its log level is set to DEBUG and initialize
			// is called with the context only when inmobiID was configured.
			TyrantdbGameTracker.inmobiClass = Class
					.forName("com.inmobi.commons.InMobi");
			if (inmobiID != null) {
				Class<?> logLevelClass = Class
						.forName("com.inmobi.commons.InMobi$LOG_LEVEL");
				Field debugField = logLevelClass.getDeclaredField("DEBUG");

				// setLogLevel is looked up with the nested LOG_LEVEL class as its parameter type,
				// and the enum constant is read from the DEBUG field.
				Method m = TyrantdbGameTracker.inmobiClass.getMethod(
						"setLogLevel", logLevelClass);
				m.invoke(null, debugField.get(null));

				m = TyrantdbGameTracker.inmobiClass.getMethod("initialize",
						Context.class, String.class);
				m.invoke(null, TyrantdbGameTracker.context, inmobiID);
			}
		} catch (ClassNotFoundException e) {

		} catch (LinkageError e) {

		} catch (IllegalArgumentException | IllegalAccessException e) {

		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {

		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}

		// google
		try {
			// If the conversion reporter class is missing, ClassNotFoundException skips this whole
			// block, including the first-open time bookkeeping below.
			TyrantdbGameTracker.googleClass = Class
					.forName("com.google.ads.conversiontracking.AdWordsConversionReporter");

			// activate
			if (activateConversionID != null && activateLabel != null) {
				Method m = TyrantdbGameTracker.googleClass.getMethod(
						"reportWithConversionId", Context.class, String.class,
						String.class, String.class, boolean.class);
				m.invoke(null, TyrantdbGameTracker.context,
						activateConversionID, activateLabel, "0", true);
			}

			// secondLogin
			String firstOpenTimeKey = "__TyrantdbGameTracker_FirstOpenTime__";
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(context);

			// A stored value of 0 means the first open was never recorded. That first run saves
			// the current time and sends no second-login report.
			long firstOpenTime = pref.getLong(firstOpenTimeKey, 0);

			if (firstOpenTime > 0) {
				// The second-login conversion fires only when daysBetween gives 0, that is, on the
				// same shifted calendar day as the recorded first open. Example: first open 10:00
				// UTC and now 15:00 UTC the same date both fall in one day, giving 0; 17:00 UTC
				// counts as the next day and gives 1, so nothing is sent.
				long days = daysBetween(firstOpenTime,
						(new Date()).getTime());
				if (days == 0 && secondLoginConversionID != null
						&& secondLoginLabel != null) {
					Method m = TyrantdbGameTracker.googleClass.getMethod(
							"reportWithConversionId", Context.class,
							String.class, String.class, String.class,
							boolean.class);
					m.invoke(null, TyrantdbGameTracker.context,
							secondLoginConversionID, secondLoginLabel, "0",
							true);
				}
			} else {
				// commit writes synchronously, so the first-open time is on disk before init
				// returns.
				pref.edit()
						.putLong(firstOpenTimeKey, (new Date()).getTime())
						.commit();
			}
		} catch (ClassNotFoundException e) {

		} catch (LinkageError e) {

		} catch (IllegalArgumentException | IllegalAccessException e) {

		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {

		}

		// unity3dAds
		try {
			// Unity's track method takes the Activity itself rather than the application context.
			TyrantdbGameTracker.unity3dClass = Class
					.forName("com.unity3d.ads.installtracking.UnityAdsInstallTracking");

			if (TyrantdbGameTracker.unity3dClass != null
					&& unity3dAdsGameId != null) {
				Method m = TyrantdbGameTracker.unity3dClass.getMethod("track",
						Activity.class, String.class);
				m.invoke(null, activity, unity3dAdsGameId);
			}
		} catch (ClassNotFoundException e) {

		} catch (LinkageError e) {

		} catch (IllegalArgumentException | IllegalAccessException e) {

		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {

		}

		// 获取GoogleRemarket类
		try {
			// Only loaded here; setUser and chargeTo3rd call its reportWithConversionId.
			TyrantdbGameTracker.googleRemarket = Class
					.forName("com.google.ads.conversiontracking.AdWordsRemarketingReporter");
		} catch (ClassNotFoundException e) {

		} catch (LinkageError e) {

		}

		// 获取InMobiAnalytics类
		try {
			// Only loaded here; setUser and chargeTo3rd report custom goals through it.
			TyrantdbGameTracker.inMobiAnalytics = Class
					.forName("com.inmobi.analytics.InMobiAnalytics");
		} catch (ClassNotFoundException e) {

		} catch (LinkageError e) {

		}
	}

	// 同步调用
	public synchronized static Map<String, String> getStartInfo() {

		// Returns a new map that holds only the keys whose values are set, so before init, or
		// after a rejected init, it is empty.
		Map<String, String> info = new HashMap<String, String>();

		if (appId != null) {
			info.put("appId", appId);
		}

		if (channel != null) {
			info.put("channel", channel);
		}

		return info;
	}

	// 同步调用
	public synchronized static void onRequestPermissionsResult(
			int requestCode, String permissions[], int[] grantResults) {

		// Releases the permit that initOperation waits on in tryAcquire. A different request code,
		// or a null semaphore because no request was made, leaves nothing to release.
		if (requestCode == permissionRequestId
				&& permissionCheckSemaphore != null) {
			permissionCheckSemaphore.release();
		}
	}

	// 同步调用
	public synchronized static void setUser(String userId, TGTUserType userType, TGTUserSex userSex, int userAge, String userName) {

		if (threadPool == null) {
			log("please call init first.");
			return;
		}

		if (userId == null || userId.length() == 0 || userId.length() > 256) {
			log("userId is illegal.");
			return;
		}

		// An age of 0 is accepted; only negative ages and null enums are rejected.
		if (userAge < 0 || userType == null || userSex == null) {
			log("userAge or userType or userSex is illegal");
			return;
		}

		// The payload is built on the caller's thread, so the queued task works on its own object.
		// A JSONException is printed and the task is still queued with the fields that were put so
		// far.
		final JSONObject jsonObject = new JSONObject();

		try {
			jsonObject.put("user_id", userId);
			jsonObject.put("user_type", userType.getNumber());
			jsonObject.put("user_sex", userSex.getNumber());
			jsonObject.put("user_age", userAge);
			// user_name is optional here; setUserOperation fills "undefined" when the key is
			// absent.
			if (userName != null && userName.length() != 0
					&& userName.length() <= 256) {
				jsonObject.put("user_name", userName);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// setUserOperation runs after every task queued earlier, including initOperation, so
		// tyrantdbMobile exists by then.
		TyrantdbGameTracker.threadPool.execute(new Runnable() {
			public void run() {
				TyrantdbGameTracker.setUserOperation(jsonObject);
			}
		});

		// 记录创建角色事件
		String userConversionID = null;
		String userLabel = null;

		// 获取配置
		if (TyrantdbGameTracker.configClass != null) {
			try {
				userConversionID = (String) TyrantdbGameTracker.configClass
						.getField("userConversionID").get(null);
				userLabel = (String) TyrantdbGameTracker.configClass.getField(
						"userLabel").get(null);
			} catch (IllegalArgumentException e) {

			} catch (IllegalAccessException e) {

			} catch (NoSuchFieldException e) {

			} catch (ClassCastException e) {

			}
		}

		// 记录创建角色事件google
		try {
			// Unlike the tracker event, this report runs at once on the caller's thread. A missing
			// googleClass, because the library is absent, skips it.
			if (TyrantdbGameTracker.googleClass != null && userConversionID != null && userLabel != null) {
				Method m = TyrantdbGameTracker.googleClass.getMethod(
						"reportWithConversionId", Context.class, String.class,
						String.class, String.class, boolean.class);
				m.invoke(null, TyrantdbGameTracker.context, userConversionID,
						userLabel, "0", true);
			}
		} catch (IllegalArgumentException | IllegalAccessException e) {

		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {

		}

		// 记录创建角色事件
		try {
			// The createUser goal is sent on every setUser call, even when the same user is set
			// again.
			if (TyrantdbGameTracker.inMobiAnalytics != null) {
				Method m = TyrantdbGameTracker.inMobiAnalytics.getMethod(
						"reportCustomGoal", String.class);
				m.invoke(null, "createUser");
			}
		} catch (IllegalArgumentException | IllegalAccessException e) {

		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {

		}
	}

	@Deprecated
	public synchronized static void setUserDeprecated(String userId, int userType,
			int userSex, int userAge, String userName) {

		// Same flow as setUser, but type and sex arrive as raw ints and are sent unchecked, while
		// userId and age are checked as in setUser.
		if (threadPool == null) {
			log("please call init first.");
			return;
		}

		if (userId == null || userId.length() == 0 || userId.length() > 256) {
			log("userId is illegal.");
			return;
		}

		if (userAge < 0) {
			log("userAge is illegal.");
			return;
		}

		final JSONObject jsonObject = new JSONObject();

		try {
			jsonObject.put("user_id", userId);
			jsonObject.put("user_type", userType);
			jsonObject.put("user_sex", userSex);
			jsonObject.put("user_age", userAge);
			if (userName != null && userName.length() != 0
					&& userName.length() <= 256) {
				jsonObject.put("user_name", userName);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		TyrantdbGameTracker.threadPool.execute(new Runnable() {
			public void run() {
				TyrantdbGameTracker.setUserOperation(jsonObject);
			}
		});

		// 记录创建角色事件
		String userConversionID = null;
		String userLabel = null;

		// 获取配置
		if (TyrantdbGameTracker.configClass != null) {
			try {
				userConversionID = (String) TyrantdbGameTracker.configClass
						.getField("userConversionID").get(null);
				userLabel = (String) TyrantdbGameTracker.configClass.getField(
						"userLabel").get(null);
			} catch (IllegalArgumentException e) {

			} catch (IllegalAccessException e) {

			} catch (NoSuchFieldException e) {

			} catch (ClassCastException e) {

			}
		}

		// 记录创建角色事件google
		try {
			if (TyrantdbGameTracker.googleClass != null && userConversionID != null && userLabel != null) {
				Method m = TyrantdbGameTracker.googleClass.getMethod(
						"reportWithConversionId", Context.class, String.class,
						String.class, String.class, boolean.class);
				m.invoke(null, TyrantdbGameTracker.context, userConversionID,
						userLabel, "0", true);
			}
		} catch (IllegalArgumentException | IllegalAccessException e) {

		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {

		}

		// 记录创建角色事件
		try {
			if (TyrantdbGameTracker.inMobiAnalytics != null) {
				Method m = TyrantdbGameTracker.inMobiAnalytics.getMethod(
						"reportCustomGoal", String.class);
				m.invoke(null, "createUser");
			}
		} catch (IllegalArgumentException | IllegalAccessException e) {

		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {

		}
	}

	// 同步调用
	public synchronized static void setLevel(int level) {

		if (threadPool == null) {
			log("please call init first.");
			return;
		}

		// Level 0 is accepted, and the operation sends a level event each time it is called, even
		// for a repeated level.
		if (level < 0) {
			log("level is illegal.");
			return;
		} 

		final JSONObject jsonObject = new JSONObject();

		try {
			jsonObject.put("level", level);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The queued task only has an effect once setUser has created tyrantdbUser.
		threadPool.execute(new Runnable() {
			public void run() {
				TyrantdbGameTracker.setLevelOperation(jsonObject);
			}
		});
	}

	// 同步调用
	public synchronized static void setServer(String server) {

		if (threadPool == null) {
			log("please call init first.");
			return;
		}

		// server must be 1 to 256 characters; setServerOperation adds version and device fields
		// and sends a server event.
		if (server == null || server.length() == 0 || server.length() > 256) {
			log("server is illegal.");
			return;
		}

		final JSONObject jsonObject = new JSONObject();

		try {
			jsonObject.put("server", server);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		threadPool.execute(new Runnable() {
			public void run() {
				TyrantdbGameTracker.setServerOperation(jsonObject);
			}
		});
	}

	// 同步调用

	public synchronized static void onEvent(String eventCode, JSONObject properties) {
		if (threadPool == null) {
			log("please call init first.");
			return;
		}

		// eventCode must be 1 to 256 characters; it is sent as "code" in the custom payload.
		if (eventCode == null || eventCode.length() == 0
				|| eventCode.length() > 256) {
			log("eventCode is illegal");
			return;
		} 

		final JSONObject jsonObject = new JSONObject();

		try {
			jsonObject.put("event_code", eventCode);
			// Copying through toString and a re-parse gives the queue its own object, so later
			// changes the caller makes to properties do not reach the event. A null or empty
			// object becomes a new empty one.
			if (properties != null && properties.length() != 0) {
				jsonObject.put("properties", new JSONObject(properties
						.toString()));
			} else {
				jsonObject.put("properties", new JSONObject());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		threadPool.execute(new Runnable() {
			public void run() {
				TyrantdbGameTracker.onEventOperation(jsonObject);
			}
		});
	}

	@Deprecated
	public synchronized static void onEventDeprecated(String eventCode, String propertiesString) {
		if (threadPool == null) {
			log("please call init first.");
			return;
		}

		if (eventCode == null || eventCode.length() == 0
				|| eventCode.length() > 256) {
			log("eventCode is illegal");
			return;
		}

		final JSONObject jsonObject = new JSONObject();

		try {
			jsonObject.put("event_code", eventCode);
			// A malformed string throws before "properties" is put. onEventOperation then fails on
			// getJSONObject("properties") and drops the event after printing the exception.
			if (propertiesString != null && propertiesString.length() != 0) {
				jsonObject.put("properties", new JSONObject(propertiesString));
			} else {
				jsonObject.put("properties", new JSONObject());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		threadPool.execute(new Runnable() {
			public void run() {
				TyrantdbGameTracker.onEventOperation(jsonObject);
			}
		});
	}

	// 同步调用
	public synchronized static void onChargeRequest(String orderId, String product, long amount, String currencyType, long virtualCurrencyAmount, String payment) {
		if (threadPool == null) {
			log("please call init first.");
			return;
		}

		// The order ID is the key in orders, so it must be 1 to 256 characters.
		if (orderId == null || orderId.length() == 0 || orderId.length() > 256) {
			log("orderId is illegal.");
			return;
		} 

		// The amount must be positive, while a virtual currency amount of 0 is accepted.
		if (amount <= 0l || virtualCurrencyAmount < 0l) {
			log("amount or virtualCurrencyAmount is illegal.");
			return;
		}

		final JSONObject jsonObject = new JSONObject();

		try {
			jsonObject.put("order_id", orderId);
			// Optional text fields outside 1 to 256 characters are omitted;
			// onChargeRequestOperation puts "undefined" in place of each missing one.
			if (product != null && product.length() != 0
					&& product.length() <= 256) {
				jsonObject.put("product", product);
			}
			jsonObject.put("amount", amount);
			if (currencyType != null && currencyType.length() != 0
					&& currencyType.length() <= 256) {
				jsonObject.put("currency_type", currencyType);
			}
			jsonObject.put("virtual_currency_amount", virtualCurrencyAmount);
			if (payment != null && payment.length() != 0
					&& payment.length() <= 256) {
				jsonObject.put("payment", payment);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Only records the order for later; nothing is sent until onChargeSuccess is called with
		// the same ID.
		threadPool.execute(new Runnable() {
			public void run() {
				TyrantdbGameTracker.onChargeRequestOperation(jsonObject);
			}
		});
	}

	// 同步调用
	public synchronized static void onChargeSuccess(String orderId) {
		if (threadPool == null) {
			log("please call init first.");
			return;
		}

		// Same ID rules as onChargeRequest, so the lookup in onChargeSuccessOperation can match
		// the stored order.
		if (orderId == null || orderId.length() == 0 || orderId.length() > 256) {
			log("orderId is illegal.");
			return;
		}

		final JSONObject jsonObject = new JSONObject();

		try {
			jsonObject.put("order_id", orderId);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The queued task sends a charge event only if a matching request is still pending.
		threadPool.execute(new Runnable() {
			public void run() {
				TyrantdbGameTracker.onChargeSuccessOperation(jsonObject);
			}
		});
	}

	// 同步调用
	public synchronized static void onChargeFail(String orderId, String reason) {
		if (threadPool == null) {
			log("please call init first.");
			return;
		}

		// The queued task only removes the pending order, so a later onChargeSuccess with this ID
		// finds nothing.
		if (orderId == null || orderId.length() == 0 || orderId.length() > 256) {
			log("orderId is illegal.");
			return;
		}

		final JSONObject jsonObject = new JSONObject();

		try {
			jsonObject.put("order_id", orderId);
			if (reason != null && reason.length() != 0 && reason.length() <= 256) {
				jsonObject.put("reason", reason);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		threadPool.execute(new Runnable() {
			public void run() {
				TyrantdbGameTracker.onChargeFailOperation(jsonObject);
			}
		});
	}

	// 同步调用
	public synchronized static void onChargeOnlySuccess(String orderId, String product, long amount,
			String currencyType, long virtualCurrencyAmount, String payment) {
		if (threadPool == null) {
			log("please call init first.");
			return;
		}

		// Unlike onChargeRequest, orderId is not checked here. A null orderId leaves order_id out
		// of the JSON, because put with a null value stores nothing, and the operation then
		// replaces it with "undefined".
		if (amount <= 0l || virtualCurrencyAmount < 0l) {
			log("amount or virtualCurrencyAmount is illegal.");
			return;
		}

		final JSONObject jsonObject = new JSONObject();

		try {
			jsonObject.put("order_id", orderId);
			if (product != null && product.length() != 0
					&& product.length() <= 256) {
				jsonObject.put("product", product);
			}
			jsonObject.put("amount", amount);
			if (currencyType != null && currencyType.length() != 0
					&& currencyType.length() <= 256) {
				jsonObject.put("currency_type", currencyType);
			}
			jsonObject.put("virtual_currency_amount", virtualCurrencyAmount);
			if (payment != null && payment.length() != 0
					&& payment.length() <= 256) {
				jsonObject.put("payment", payment);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// No matching request is needed; the operation sends the charge right away, deduplicated
		// only against lastOrderId.
		threadPool.execute(new Runnable() {
			public void run() {
				TyrantdbGameTracker.onChargeOnlySuccessOperation(jsonObject);
			}
		});
	}

	/*
	 * 向第三方平台（google、inmobi）上报充值事件
	 */
	public static void chargeTo3rd(String orderId, long amount, String currencyType, String payment) {
		// Public but not synchronized, and it reads configClass, googleClass and the other class
		// fields that init sets; before init those are null and nothing is reported.
		String chargeConversionID = null;
		String chargeLabel = null;

		String chargeValue = null;
		try {
			// The amount is divided by 100 as a double, so 650 becomes "6.5" and 100 becomes
			// "1.0". This happens before the config read, so a config failure still leaves a
			// value.
			chargeValue = String.valueOf((double)amount / 100.0);
			if (TyrantdbGameTracker.configClass != null) {
				chargeConversionID = (String) TyrantdbGameTracker.configClass
						.getField("chargeConversionID").get(null);
				chargeLabel = (String) TyrantdbGameTracker.configClass
						.getField("chargeLabel").get(null);
			}
		} catch (IllegalArgumentException e) {

		} catch (IllegalAccessException e) {

		} catch (NoSuchFieldException e) {

		} catch (ClassCastException e) {

		}

		// google charge
		try {
			// The charge conversion needs the ID, the label and the value, and is reported like
			// the other conversions but with the computed value in place of "0".
			if (TyrantdbGameTracker.googleClass != null
					&& chargeConversionID != null && chargeLabel != null && chargeValue != null) {
				Method m = TyrantdbGameTracker.googleClass.getMethod(
						"reportWithConversionId", Context.class, String.class,
						String.class, String.class, boolean.class);
				m.invoke(null, TyrantdbGameTracker.context, chargeConversionID,
						chargeLabel, chargeValue, true);
			}
		} catch (IllegalArgumentException | IllegalAccessException e) {

		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {

		}

		// google remarket
		try {
			// Remarketing needs only the conversion ID, sending a map with action_type "charge"
			// and the same value string.
			if (TyrantdbGameTracker.googleRemarket != null
					&& chargeConversionID != null && chargeValue != null) {
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("action_type", "charge");
				params.put("value", chargeValue);

				Method m = TyrantdbGameTracker.googleRemarket.getMethod(
						"reportWithConversionId", Context.class, String.class,
						Map.class);
				m.invoke(null, TyrantdbGameTracker.context, chargeConversionID,
						params);
			}
		} catch (IllegalArgumentException | IllegalAccessException e) {

		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {

		}

		// inmobi charge
		try {
			// Sent whenever the InMobi analytics class loaded, whether or not any charge config
			// exists.
			if (TyrantdbGameTracker.inMobiAnalytics != null) {
				Method m = TyrantdbGameTracker.inMobiAnalytics.getMethod(
						"reportCustomGoal", String.class);
				m.invoke(null, "charge");
			}
		} catch (IllegalArgumentException | IllegalAccessException e) {

		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {

		}
	}

	// 同步调用
	@Deprecated
	public synchronized static void onSecondActive() {
		if (threadPool == null) {
			log("please call init first.");
			return;
		}

		// onSecondActiveOperation uses only the mobile account, so no setUser call is needed.
		threadPool.execute(new Runnable() {
			public void run() {
				TyrantdbGameTracker.onSecondActiveOperation();
			}
		});
	}

	// 同步调用
	@Deprecated
	public synchronized static void onReward(long virtualCurrencyAmount, String reason) {
		if (threadPool == null) {
			log("please call init first.");
			return;
		}

		// Rewards of 0 or below are rejected; the reason is optional and filled with "undefined"
		// later.
		if (virtualCurrencyAmount <= 0l) {
			log("virtualCurrencyAmount is illegal.");
			return;
		}

		final JSONObject jsonObject = new JSONObject();

		try {
			jsonObject.put("virtual_currency_amount", virtualCurrencyAmount);
			if (reason != null && reason.length() != 0 && reason.length() <= 256) {
				jsonObject.put("reason", reason);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		threadPool.execute(new Runnable() {
			public void run() {
				TyrantdbGameTracker.onRewardOperation(jsonObject);
			}
		});
	}

	// 同步调用
	@Deprecated
	public synchronized static void onMissionStart(String missionId, String missionType) {
		if (threadPool == null) {
			log("please call init first.");
			return;
		}

		// The mission ID is the key in missions, and finish or fail must use the same ID to be
		// matched.
		if (missionId == null || missionId.length() == 0 || missionId.length() > 256) {
			log("missionId is illegal.");
			return;
		}

		final JSONObject jsonObject = new JSONObject();

		try {
			jsonObject.put("mission_id", missionId);
			// mission_type is optional; onMissionStartOperation puts "undefined" when it is
			// absent.
			if (missionType != null && missionType.length() != 0
					&& missionType.length() <= 256) {
				jsonObject.put("mission_type", missionType);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		threadPool.execute(new Runnable() {
			public void run() {
				TyrantdbGameTracker.onMissionStartOperation(jsonObject);
			}
		});
	}

	// 同步调用
	@Deprecated
	public synchronized static void onMissionFinish(String missionId) {
		if (threadPool == null) {
			log("please call init first.");
			return;
		}

		// Same ID rules as onMissionStart; an ID with no pending start is ignored by the
		// operation.
		if (missionId == null || missionId.length() == 0 || missionId.length() > 256) {
			log("missionId is illegal.");
			return;
		}

		final JSONObject jsonObject = new JSONObject();

		try {
			jsonObject.put("mission_id", missionId);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		threadPool.execute(new Runnable() {
			public void run() {
				TyrantdbGameTracker.onMissionFinishOperation(jsonObject);
			}
		});
	}

	// 同步调用
	@Deprecated
	public synchronized static void onMissionFail(String missionId, String reason) {
		if (threadPool == null) {
			log("please call init first.");
			return;
		}

		// The reason is copied into the pending mission only if one is found.
		if (missionId == null || missionId.length() == 0 || missionId.length() > 256) {
			log("missionId is illegal.");
			return;
		}

		final JSONObject jsonObject = new JSONObject();

		try {
			jsonObject.put("mission_id", missionId);
			if (reason != null && reason.length() != 0 && reason.length() <= 256) {
				jsonObject.put("reason", reason);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		threadPool.execute(new Runnable() {
			public void run() {
				TyrantdbGameTracker.onMissionFailOperation(jsonObject);
			}
		});
	}

	// 同步调用
	@Deprecated
	public synchronized static void onItemPurchase(String item, int count, long cost) {
		if (threadPool == null) {
			log("please call init first.");
			return;
		}

		if (item == null || item.length() == 0 || item.length() > 256) {
			log("item is illegal.");
			return;
		}

		// count must be at least 1, and a cost of 0 is allowed.
		if (count <= 0 || cost < 0l) {
			log("count or cost is illegal.");
			return;
		}

		final JSONObject jsonObject = new JSONObject();

		try {
			jsonObject.put("item", item);
			jsonObject.put("count", count);
			jsonObject.put("cost", cost);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		threadPool.execute(new Runnable() {
			public void run() {
				TyrantdbGameTracker.onItemPurchaseOperation(jsonObject);
			}
		});
	}

	// 同步调用
	@Deprecated
	public synchronized static void onItemUse(String item, int count) {
		if (threadPool == null) {
			log("please call init first.");
			return;
		}

		if (item == null || item.length() == 0 || item.length() > 256) {
			log("item is illegal.");
			return;
		}

		// count must be at least 1; the item must be 1 to 256 characters.
		if (count <= 0) {
			log("count is illegal.");
			return;
		}

		final JSONObject jsonObject = new JSONObject();

		try {
			jsonObject.put("item", item);
			jsonObject.put("count", count);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		threadPool.execute(new Runnable() {
			public void run() {
				TyrantdbGameTracker.onItemUseOperation(jsonObject);
			}
		});
	}

	// 同步调用
	@Deprecated
	public synchronized static void serverHealth(long connectMillis,
			boolean success, String code) {
		if (threadPool == null) {
			log("please call init first.");
			return;
		}

		// connectMillis of 0 is allowed; code is optional and becomes "undefined" later.
		if (connectMillis < 0) {
			log("connectMillis is illegal.");
			return;
		}

		final JSONObject jsonObject = new JSONObject();

		try {
			jsonObject.put("connect_millis", connectMillis);
			jsonObject.put("success", success);
			if (code != null && code.length() != 0 && code.length() <= 256) {
				jsonObject.put("code", code);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		threadPool.execute(new Runnable() {
			public void run() {
				TyrantdbGameTracker.serverHealthOperation(jsonObject);
			}
		});
	}

	// 同步调用
	public synchronized static void onResume(Activity activity) {
		// Before init this returns without logging, unlike the other entry points.
		if (threadPool == null) {
			return;
		}

		// A null activity is ignored; otherwise session handling runs on the worker in order with
		// the other tasks.
		if (activity != null) {
			final Activity theActivity = activity;
			threadPool.execute(new Runnable() {
				public void run() {
					TyrantdbGameTracker.onResumeOperation(theActivity);
				}
			});
		}
	}

	// 同步调用
	public synchronized static void onStop(Activity activity) {
		// Mirrors onResume: no effect before init, and a null activity is ignored.
		if (threadPool == null) {
			return;
		}

		if (activity != null) {
			final Activity theActivity = activity;
			threadPool.execute(new Runnable() {
				public void run() {
					TyrantdbGameTracker.onStopOperation(theActivity);
				}
			});
		}
	}

	/**
	 * Runs first on the worker. It may wait for the permission result, then fills every device
	 * field and identifies the mobile account. Every later Operation relies on sdStorage, account,
	 * activities, loggedUsers and tyrantdbMobile being set here.
	 */
	private static void initOperation(Activity activity) {

		// Waiting happens only when requested, when both the target SDK and the running OS are at
		// least M, and when checkAndRequestPermissions actually shows a request.
		// getTargetSdkVersion returns 0 on failure, which skips the wait.
		if (TyrantdbGameTracker.requestPermission &&
				getTargetSdkVersion() >= Build.VERSION_CODES.M &&
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkAndRequestPermissions(activity)) {

			// The semaphore starts with one permit, which is taken at once, so the following
			// tryAcquire blocks until onRequestPermissionsResult releases it or 60 seconds pass.
			TyrantdbGameTracker.permissionCheckSemaphore = new Semaphore(1);

			try {
				TyrantdbGameTracker.permissionCheckSemaphore.acquire();
			} catch (InterruptedException e) {

			}

			try {
				// After a timeout, init goes on with the rest of its work whether or not the
				// permission was granted.
				if (!TyrantdbGameTracker.permissionCheckSemaphore.tryAcquire(60,
						TimeUnit.SECONDS)) {
					log("receive request permission callback timeout.");
				}
			} catch (InterruptedException e) {

			}
		}

		// 初始化SDStorage
		TyrantdbGameTracker.sdStorage = new SDStorage(
				TyrantdbGameTracker.SDStorageFile, TyrantdbGameTracker.context);

		// 初始化account
		TyrantdbGameTracker.account = new StringBuilder().append(
				TyrantdbGameTracker.AccountPrefix).append("-")
				.append(TyrantdbGameTracker.appId).toString();

		// 初始化startDate
		TyrantdbGameTracker.startDate = new Date();

		// 初始化activities
		TyrantdbGameTracker.activities = new HashSet<String>();

		// 初始化loggedUsers
		TyrantdbGameTracker.loggedUsersKey = String.format(
				"__TyrantdbGameTracker_%s_LoggedUsers__",
				TyrantdbGameTracker.appId);

		// SharedPreferences is read first, and the SD storage copy is used only when preferences
		// have no entry for this appId's key.
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(TyrantdbGameTracker.context);

		String loggedUsersString = pref.getString(
				TyrantdbGameTracker.loggedUsersKey, null);
		if (loggedUsersString == null) {
			loggedUsersString = TyrantdbGameTracker.sdStorage
					.readValue(TyrantdbGameTracker.loggedUsersKey);
		}
		// base64ToHashSet returns an empty set for null or undecodable input, so loggedUsers is
		// never null after this.
		TyrantdbGameTracker.loggedUsers = base64ToHashSet(loggedUsersString);

		// 初始化tyrantdbMobile
		TyrantdbGameTracker.tyrantdbMobile = new Tyrantdb();
		// Device-scope account on the same account string as the user account; the user account is
		// created in setUserOperation with "game_user".
		TyrantdbGameTracker.tyrantdbMobile.setAccount(
				TyrantdbGameTracker.context, TyrantdbGameTracker.account,
				TyrantdbGameTracker.Module, "game_mobile", false);

		// 设备信息
		DisplayMetrics disp = TyrantdbGameTracker.context.getResources()
				.getDisplayMetrics();
		// The two values are swapped when needed so width is never less than height, whatever the
		// orientation; 1080x1920 is stored as 1920x1080.
		TyrantdbGameTracker.width = disp.widthPixels;
		TyrantdbGameTracker.height = disp.heightPixels;
		// 保证宽大于高
		if (TyrantdbGameTracker.height > TyrantdbGameTracker.width) {
			int temp = TyrantdbGameTracker.width;
			TyrantdbGameTracker.width = TyrantdbGameTracker.height;
			TyrantdbGameTracker.height = temp;
		}

		String model = Build.MODEL;
		String manufacturer = Build.BRAND;

		// A brand or model counts as usable only at 1 to 256 characters. Neither usable gives
		// "unknown", only the brand gives "Brand unknown", only the model gives the model alone,
		// and both give "Brand Model".
		if ((model == null || model.length() == 0 || model.length() > 256)
				&& (manufacturer == null || manufacturer.length() == 0 || manufacturer
						.length() > 256)) {
			TyrantdbGameTracker.deviceName = "unknown";
		} else if (model == null || model.length() == 0 || model.length() > 256) {
			TyrantdbGameTracker.deviceName = new StringBuilder(manufacturer)
					.append(" unknown").toString();
		} else if (manufacturer == null || manufacturer.length() == 0
				|| manufacturer.length() > 256) {
			TyrantdbGameTracker.deviceName = model;
		} else {
			TyrantdbGameTracker.deviceName = new StringBuilder(manufacturer)
					.append(" ").append(model).toString();
		}

		// A usable release string is prefixed, so "9" becomes "Android 9"; otherwise the value is
		// "unknown".
		TyrantdbGameTracker.systemVersion = Build.VERSION.RELEASE;

		if (TyrantdbGameTracker.systemVersion == null
				|| TyrantdbGameTracker.systemVersion.length() == 0
				|| TyrantdbGameTracker.systemVersion.length() > 256) {
			TyrantdbGameTracker.systemVersion = "unknown";
		} else {
			TyrantdbGameTracker.systemVersion = new StringBuilder("Android ")
					.append(TyrantdbGameTracker.systemVersion).toString();
		}

		// Operator names outside 1 to 256 characters, or a missing TelephonyManager, give
		// "unknown".
		TelephonyManager manager = (TelephonyManager) TyrantdbGameTracker.context
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null) {
			TyrantdbGameTracker.provider = manager.getNetworkOperatorName();
			if (TyrantdbGameTracker.provider == null
					|| TyrantdbGameTracker.provider.length() == 0
					|| TyrantdbGameTracker.provider.length() > 256) {
				TyrantdbGameTracker.provider = "unknown";
			}
		} else {
			TyrantdbGameTracker.provider = "unknown";
		}

		// android_id
		TyrantdbGameTracker.ANID = Settings.Secure.getString(
				TyrantdbGameTracker.context.getContentResolver(),
				Settings.Secure.ANDROID_ID);

		// ANID is kept only at 1 to 64 characters. When it is null, device_id3 is left out of
		// every payload below.
		if (TyrantdbGameTracker.ANID != null
				&& (TyrantdbGameTracker.ANID.length() == 0 || TyrantdbGameTracker.ANID
						.length() > 64)) {
			TyrantdbGameTracker.ANID = null;
		}

		// AdvertisingId
		AdvertisingIdClient.AdInfo info = AdvertisingIdClient
				.getAdvertisingIdInfo(TyrantdbGameTracker.context);

		if (info != null) {
			TyrantdbGameTracker.AAID = info.getId();
			if (TyrantdbGameTracker.AAID != null
					&& (TyrantdbGameTracker.AAID.length() == 0 || TyrantdbGameTracker.AAID
							.length() > 64)) {
				TyrantdbGameTracker.AAID = null;
			}
		}

		// 安装标识和持久化标识
		TyrantdbGameTracker.installUUID = InstallUUID
				.getUUID(TyrantdbGameTracker.context);
		// The persist UUID is the install UUID, so both fields carry the same value in every
		// payload.
		TyrantdbGameTracker.persistUUID = TyrantdbGameTracker.installUUID;

		// Only a connected active network sets a value: Wi-Fi gives "0", mobile gives "-2", and
		// any other type gives "-1".
		ConnectivityManager connMgr = (ConnectivityManager) TyrantdbGameTracker.context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connMgr != null) {
			NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();
			if (activeNetwork != null && activeNetwork.isConnected()) {
				int networkType = activeNetwork.getType();
				if (networkType == ConnectivityManager.TYPE_WIFI) {
					TyrantdbGameTracker.network = "0";
				} else if (networkType == ConnectivityManager.TYPE_MOBILE) {
					TyrantdbGameTracker.network = "-2";
				} else {
					TyrantdbGameTracker.network = "-1";
				}
			}
		}

		// 若拿不到默认-1
		if (TyrantdbGameTracker.network == null
				|| TyrantdbGameTracker.network.length() == 0) {
			// A missing manager, no active network or a disconnected one leaves network null,
			// which becomes "-1" here.
			TyrantdbGameTracker.network = "-1";
		}

		// 游戏版本
		if (TyrantdbGameTracker.gameVersion == null) {
			// Used only when init did not accept a gameVersion. The lookup flag is chosen by API
			// level, and a missing package or bad versionName ends as "unknown".
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					PackageInfo pkgInfo = TyrantdbGameTracker.context
							.getPackageManager().getPackageInfo(
									TyrantdbGameTracker.context
											.getPackageName(),
									PackageManager.MATCH_UNINSTALLED_PACKAGES);
					if (pkgInfo != null) {
						TyrantdbGameTracker.gameVersion = pkgInfo.versionName;
					}
				} else {
					PackageInfo pkgInfo = TyrantdbGameTracker.context
							.getPackageManager().getPackageInfo(
									TyrantdbGameTracker.context
											.getPackageName(),
									PackageManager.GET_UNINSTALLED_PACKAGES);
					if (pkgInfo != null) {
						TyrantdbGameTracker.gameVersion = pkgInfo.versionName;
					}
				}
			} catch (PackageManager.NameNotFoundException e) {

			}

			if (TyrantdbGameTracker.gameVersion == null
					|| TyrantdbGameTracker.gameVersion.length() == 0
					|| TyrantdbGameTracker.gameVersion.length() > 256) {
				TyrantdbGameTracker.gameVersion = "unknown";
			}
		}

		// identify
		JSONObject properties = new JSONObject();
		// These properties identify the mobile account; the same device fields are repeated later
		// in the user identify and login payloads.
		try {
			properties.put("identifyType", "mobile");
			properties.put("device", "Android");

			if (TyrantdbGameTracker.channel != null) {
				properties.put("channel", TyrantdbGameTracker.channel);
			}

			properties.put("width", TyrantdbGameTracker.width);
			properties.put("height", TyrantdbGameTracker.height);
			properties.put("device_name", TyrantdbGameTracker.deviceName);
			properties.put("system_version",
					TyrantdbGameTracker.systemVersion);
			properties.put("provider", TyrantdbGameTracker.provider);
			properties.put("network", TyrantdbGameTracker.network);
			properties.put("ver", TyrantdbGameTracker.gameVersion);
			properties.put("ga_ver", TyrantdbGameTracker.VERSION);

			if (TyrantdbGameTracker.AAID != null) {
				properties.put("device_id2", TyrantdbGameTracker.AAID);
			}
			if (TyrantdbGameTracker.ANID != null) {
				properties.put("device_id3", TyrantdbGameTracker.ANID);
			}

			properties.put("install_uuid", TyrantdbGameTracker.installUUID);
			properties.put("persist_uuid", TyrantdbGameTracker.persistUUID);

			// 如果tyrantdbMobile有之前的identify则直接使用之前的
			if (TyrantdbGameTracker.tyrantdbMobile.hasSavedIdentify()) {
				// A saved identify is reused through autoIdentify. Otherwise a new identifier is
				// built from AAID and ANID, either of which may be null.
				TyrantdbGameTracker.tyrantdbMobile.autoIdentify(properties);
			} else {
				String identifier = EvsaNorId.getEvsaNorId(
						TyrantdbGameTracker.AAID, TyrantdbGameTracker.ANID);
				TyrantdbGameTracker.tyrantdbMobile.identify(identifier,
						properties);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Logged after identify, so it also appears when the permission wait timed out.
		log(String
				.format("Init success (%s), game version: %s, app id: %s, channel: %s",
						TyrantdbGameTracker.VERSION,
						TyrantdbGameTracker.gameVersion,
						TyrantdbGameTracker.appId, TyrantdbGameTracker.channel));
	}

	/**
	 * Runs on the worker after initOperation. It creates the user account once, re-identifies when
	 * the user ID changes, sends login to both accounts, and may record a new user for this
	 * device.
	 */
	private static void setUserOperation(JSONObject jsonObject) {
		// One Tyrantdb instance serves all users; switching users calls identify on it again
		// instead of making a new one.
		if (TyrantdbGameTracker.tyrantdbUser == null) {
			TyrantdbGameTracker.tyrantdbUser = new Tyrantdb();
			TyrantdbGameTracker.tyrantdbUser.setAccount(
					TyrantdbGameTracker.context, TyrantdbGameTracker.account,
					TyrantdbGameTracker.Module, "game_user", false);
		}

		try {

			String currentUserIdentify = jsonObject.getString("user_id");

			// 如果当前用户不相同则重新identify
			if (!currentUserIdentify
					.equals(TyrantdbGameTracker.tyrantdbUser.getIdentify())) {
				// 重置注册用户相关状态
				// 当前等级
				TyrantdbGameTracker.level = null;
				// 等级开始时间
				TyrantdbGameTracker.levelDate = null;
				// 订单
				TyrantdbGameTracker.orders = new HashMap<String, JSONObject>();
				// 上次订单id
				TyrantdbGameTracker.lastOrderId = null;
				// 任务
				TyrantdbGameTracker.missions = new HashMap<String, JSONObject>();

				// The ID is passed to identify as its own argument, so only type, sex, age and
				// name stay as properties next to the device fields.
				jsonObject.remove("user_id");

				if (!jsonObject.has("user_name")) {
					jsonObject.put("user_name", "undefined");
				}

				jsonObject.put("identifyType", "user");
				jsonObject.put("device", "Android");

				if (TyrantdbGameTracker.channel != null) {
					jsonObject.put("channel", TyrantdbGameTracker.channel);
				}

				jsonObject.put("width", TyrantdbGameTracker.width);
				jsonObject.put("height", TyrantdbGameTracker.height);
				jsonObject
						.put("device_name", TyrantdbGameTracker.deviceName);
				jsonObject.put("system_version",
						TyrantdbGameTracker.systemVersion);
				jsonObject.put("provider",
						TyrantdbGameTracker.provider);
				jsonObject.put("network", TyrantdbGameTracker.network);
				jsonObject
						.put("ver", TyrantdbGameTracker.gameVersion);
				jsonObject.put("ga_ver",
						TyrantdbGameTracker.VERSION);

				if (TyrantdbGameTracker.AAID != null) {
					jsonObject.put("device_id2", TyrantdbGameTracker.AAID);
				}

				if (TyrantdbGameTracker.ANID != null) {
					jsonObject.put("device_id3", TyrantdbGameTracker.ANID);
				}

				jsonObject.put("install_uuid",
						TyrantdbGameTracker.installUUID);
				jsonObject.put("persist_uuid",
						TyrantdbGameTracker.persistUUID);

				// Links the user to the device by sending the mobile account's current identify.
				jsonObject.put("mobile_identify",
						TyrantdbGameTracker.tyrantdbMobile.getIdentify());

				TyrantdbGameTracker.tyrantdbUser.identify(
						currentUserIdentify, jsonObject);
			}

			// When the ID already matched the saved identify, the reset block was skipped and
			// these maps may still be null; creating them here lets the charge and mission
			// operations use them.
			if (TyrantdbGameTracker.orders == null) {
				TyrantdbGameTracker.orders = new HashMap<String, JSONObject>();
			}

			if (TyrantdbGameTracker.missions == null) {
				TyrantdbGameTracker.missions = new HashMap<String, JSONObject>();
			}

			// 设置用户属性
			jsonObject = new JSONObject();
			jsonObject.put("identifyType", "user");
			jsonObject.put("device", "Android");
			jsonObject.put("width", TyrantdbGameTracker.width);
			jsonObject.put("height", TyrantdbGameTracker.height);
			jsonObject.put("device_name", TyrantdbGameTracker.deviceName);

			jsonObject.put("system_version",
					TyrantdbGameTracker.systemVersion);
			jsonObject.put("provider", TyrantdbGameTracker.provider);
			jsonObject.put("network", TyrantdbGameTracker.network);
			jsonObject.put("ver", TyrantdbGameTracker.gameVersion);
			jsonObject.put("ga_ver", TyrantdbGameTracker.VERSION);

			if (TyrantdbGameTracker.AAID != null) {
				jsonObject.put("device_id2", TyrantdbGameTracker.AAID);
			}

			if (TyrantdbGameTracker.ANID != null) {
				jsonObject.put("device_id3", TyrantdbGameTracker.ANID);
			}

			jsonObject.put("install_uuid",
					TyrantdbGameTracker.installUUID);
			jsonObject.put("persist_uuid",
					TyrantdbGameTracker.persistUUID);
			
			jsonObject.put("mobile_identify",
					TyrantdbGameTracker.tyrantdbMobile.getIdentify());

			TyrantdbGameTracker.tyrantdbUser.event("login",
					jsonObject);

			// The mobile-scope login carries user_id so the device account records which user
			// signed in.
			jsonObject = new JSONObject();
			jsonObject.put("user_id", currentUserIdentify);
			jsonObject.put("identifyType", "mobile");
			jsonObject.put("ga_ver", TyrantdbGameTracker.VERSION);
			jsonObject.put("device", "Android");

			if (TyrantdbGameTracker.AAID != null) {
				jsonObject.put("device_id2", TyrantdbGameTracker.AAID);
			}

			if (TyrantdbGameTracker.ANID != null) {
				jsonObject.put("device_id3", TyrantdbGameTracker.ANID);
			}

			jsonObject.put("install_uuid",
					TyrantdbGameTracker.installUUID);
			jsonObject.put("persist_uuid",
					TyrantdbGameTracker.persistUUID);

			TyrantdbGameTracker.tyrantdbMobile.event("login",
					jsonObject);

			// Only new IDs are added and only while fewer than 100 are stored. At 100, new users
			// are neither saved nor counted, so user_count stays at 100.
			if (!TyrantdbGameTracker.loggedUsers.contains(currentUserIdentify)
					&& TyrantdbGameTracker.loggedUsers.size() < 100) {
				TyrantdbGameTracker.loggedUsers.add(currentUserIdentify);

				// The set is written to both stores so that either can restore it in
				// initOperation.
				String loggedUsersString = hashSetToBase64(TyrantdbGameTracker.loggedUsers);

				SharedPreferences pref = PreferenceManager
						.getDefaultSharedPreferences(TyrantdbGameTracker.context);
				pref.edit().putString(TyrantdbGameTracker.loggedUsersKey,
						loggedUsersString).commit();
				TyrantdbGameTracker.sdStorage.writeProperties(
						TyrantdbGameTracker.loggedUsersKey, loggedUsersString);
				
				jsonObject = new JSONObject();
				jsonObject.put("identifyType", "mobile");
				jsonObject.put("device", "Android");
				jsonObject.put("ga_ver", TyrantdbGameTracker.VERSION);
				jsonObject.put("user_count",
						TyrantdbGameTracker.loggedUsers.size());
				
				if (TyrantdbGameTracker.AAID != null) {
					jsonObject.put("device_id2", TyrantdbGameTracker.AAID);
				}

				if (TyrantdbGameTracker.ANID != null) {
					jsonObject.put("device_id3", TyrantdbGameTracker.ANID);
				}

				jsonObject.put("install_uuid",
						TyrantdbGameTracker.installUUID);
				jsonObject.put("persist_uuid",
						TyrantdbGameTracker.persistUUID);

				// user_count is the device's stored user total after the new ID was added.
				TyrantdbGameTracker.tyrantdbMobile.setProperties(jsonObject);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends a level event every time. cost_time is added only when the level goes up by exactly
	 * one from the last known level.
	 */
	private static void setLevelOperation(JSONObject jsonObject) {

		if (TyrantdbGameTracker.tyrantdbUser == null) {
			log("please call setUser first");
			return;
		}

		try {

			Integer level = jsonObject.getInt("level");

			jsonObject.put("ga_ver", TyrantdbGameTracker.VERSION);
			jsonObject.put("identifyType", "user");
			jsonObject.put("device", "Android");

			// Example: level 3 set at 10:00:00 and level 4 at 10:05:30 gives cost_time 330. A jump
			// from 3 to 5 resets levelDate without cost_time, and repeating level 4 keeps
			// levelDate and sends no cost_time.
			if (TyrantdbGameTracker.level == null
					|| !level.equals(TyrantdbGameTracker.level)) {

				// 如果是第一次设置或不连续(后面有其余等级记录)，不计算花费时间
				if (TyrantdbGameTracker.level != null
						&& TyrantdbGameTracker.levelDate != null
						&& level - TyrantdbGameTracker.level == 1) {
					long seconds = (System.currentTimeMillis() - TyrantdbGameTracker.levelDate
							.getTime()) / 1000l;
					jsonObject.put("cost_time", seconds);
				}

				TyrantdbGameTracker.levelDate = new Date();
			}
			// Stored even when unchanged, so the next comparison always uses the latest reported
			// level.
			TyrantdbGameTracker.level = level;

			TyrantdbGameTracker.tyrantdbUser.event("level",
					jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private static void setServerOperation(JSONObject jsonObject) {
		if (TyrantdbGameTracker.tyrantdbUser == null) {
			log("please call setUser first");
			return;
		}

		try {
			jsonObject.put("ga_ver", TyrantdbGameTracker.VERSION);
			jsonObject.put("identifyType", "user");
			jsonObject.put("device", "Android");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Sent even if a JSONException stopped some fields from being added.
		TyrantdbGameTracker.tyrantdbUser.event("server",
				jsonObject);
	}

	/**
	 * Custom events need only the mobile account, not a user. The caller's properties are nested
	 * under "props", and context fields are added beside them.
	 */
	private static void onEventOperation(JSONObject jsonObject) {
		try {
			String eventCode = jsonObject.getString("event_code");
			final JSONObject properties = jsonObject
					.getJSONObject("properties");

			jsonObject = new JSONObject();
			jsonObject.put("code", eventCode);
			jsonObject.put("props", properties);
			jsonObject.put("ga_ver", TyrantdbGameTracker.VERSION);
			jsonObject.put("device", "Android");
			// put with a null channel stores nothing, so a rejected or absent channel leaves the
			// key out.
			jsonObject.put("channel", TyrantdbGameTracker.channel);
			jsonObject.put("ver", TyrantdbGameTracker.gameVersion);
			jsonObject.put("sys_ver", TyrantdbGameTracker.systemVersion);
			jsonObject.put("network", TyrantdbGameTracker.network);

			TyrantdbGameTracker.tyrantdbMobile.custom("custom",
					jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only records the order; the charge event is sent by onChargeSuccessOperation.
	 */
	private static void onChargeRequestOperation(JSONObject jsonObject) {

		if (TyrantdbGameTracker.tyrantdbUser == null) {
			log("please call setUser first");
			return;
		}

		// At most 100 requests may be pending; further requests are dropped with a log until
		// success or fail removes some.
		if (TyrantdbGameTracker.orders.size() >= 100) {
			log("Too many orders are not finished.");
			return;
		}

		try {
			String orderId = jsonObject.getString("order_id");

			if (!jsonObject.has("product")) {
				jsonObject.put("product", "undefined");
			}
			if (!jsonObject.has("currency_type")) {
				jsonObject.put("currency_type", "undefined");
			}
			if (!jsonObject.has("payment")) {
				jsonObject.put("payment", "undefined");
			}

			// A repeated orderId replaces the earlier pending request.
			TyrantdbGameTracker.orders.put(orderId, jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends a charge event built from the stored request, not from the success call, first to the
	 * mobile account and then to the user account.
	 */
	private static void onChargeSuccessOperation(JSONObject jsonObject) {

		if (TyrantdbGameTracker.tyrantdbUser == null) {
			log("please call setUser first");
			return;
		}

		try {
			String orderId = jsonObject.getString("order_id");

			// The order is removed before the checks, so an unknown or repeated ID still clears
			// any pending entry.
			JSONObject order = TyrantdbGameTracker.orders.get(orderId);
			TyrantdbGameTracker.orders.remove(orderId);

			// Nothing is sent if no request was recorded, or if this ID was the last one reported,
			// here or by onChargeOnlySuccess.
			if (order != null
					&& !orderId.equals(TyrantdbGameTracker.lastOrderId)) {
				order.put("ga_ver", TyrantdbGameTracker.VERSION);
				order.put("device", "Android");

				if (TyrantdbGameTracker.AAID != null) {
					order.put("device_id2", TyrantdbGameTracker.AAID);
				}

				if (TyrantdbGameTracker.ANID != null) {
					order.put("device_id3", TyrantdbGameTracker.ANID);
				}

				order.put("install_uuid",
						TyrantdbGameTracker.installUUID);
				order.put("persist_uuid",
						TyrantdbGameTracker.persistUUID);

				order.put("identifyType", "mobile");

				TyrantdbGameTracker.tyrantdbMobile.event("charge", order);

				// The same order object is reused for the user account with only identifyType
				// changed.
				order.put("identifyType", "user");

				TyrantdbGameTracker.tyrantdbUser.event("charge",
						order);

				// Recording the ID blocks a second report of the same order from either charge
				// path.
				TyrantdbGameTracker.lastOrderId = orderId;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private static void onChargeFailOperation(JSONObject jsonObject) {

		if (TyrantdbGameTracker.tyrantdbUser == null) {
			log("please call setUser first");
			return;
		}

		try {
			String orderId = jsonObject.getString("order_id");

			// Removing a missing ID does nothing.
			TyrantdbGameTracker.orders.remove(orderId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reports a charge without a prior request, to both accounts. lastOrderId is shared with
	 * onChargeSuccessOperation for deduplication.
	 */
	private static void onChargeOnlySuccessOperation(JSONObject jsonObject) {

		if (TyrantdbGameTracker.tyrantdbUser == null) {
			log("please call setUser first");
			return;
		}

		String orderId = null;

		try {
			// A missing order_id makes getString throw, which is swallowed so orderId stays null.
			orderId = jsonObject.getString("order_id");
		} catch (JSONException e) {

		}

		try {
			// A null or empty ID becomes "undefined", is never compared with lastOrderId and does
			// not update it, so such charges are never deduplicated.
			if (orderId == null || orderId.length() == 0) {
				jsonObject.put("order_id", "undefined");
			} else if (orderId.equals(TyrantdbGameTracker.lastOrderId)) {
				// A repeat of the last reported ID sends nothing.
				return;
			} else {
				TyrantdbGameTracker.lastOrderId = orderId;
			}

			if (!jsonObject.has("product")) {
				jsonObject.put("product", "undefined");
			}
			if (!jsonObject.has("currency_type")) {
				jsonObject.put("currency_type", "undefined");
			}
			if (!jsonObject.has("payment")) {
				jsonObject.put("payment", "undefined");
			}

			jsonObject.put("ga_ver", TyrantdbGameTracker.VERSION);
			jsonObject.put("device", "Android");
			
			if (TyrantdbGameTracker.AAID != null) {
				jsonObject.put("device_id2", TyrantdbGameTracker.AAID);
			}

			if (TyrantdbGameTracker.ANID != null) {
				jsonObject.put("device_id3", TyrantdbGameTracker.ANID);
			}

			jsonObject.put("install_uuid",
					TyrantdbGameTracker.installUUID);
			jsonObject.put("persist_uuid",
					TyrantdbGameTracker.persistUUID);

			jsonObject.put("identifyType", "mobile");
			TyrantdbGameTracker.tyrantdbMobile.event("charge", jsonObject);
			jsonObject.put("identifyType", "user");
			TyrantdbGameTracker.tyrantdbUser.event("charge",
					jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends second_active on the mobile account with the device identifiers only; no user state is
	 * read.
	 */
	private static void onSecondActiveOperation() {
		try {
			JSONObject properties = new JSONObject();

			properties.put("identifyType", "mobile");
			properties.put("ga_ver", TyrantdbGameTracker.VERSION);
			properties.put("device", "Android");
			
			if (TyrantdbGameTracker.AAID != null) {
				properties.put("device_id2", TyrantdbGameTracker.AAID);
			}

			if (TyrantdbGameTracker.ANID != null) {
				properties.put("device_id3", TyrantdbGameTracker.ANID);
			}

			properties.put("install_uuid",
					TyrantdbGameTracker.installUUID);
			properties.put("persist_uuid",
					TyrantdbGameTracker.persistUUID);
			
			TyrantdbGameTracker.tyrantdbMobile.event("second_active",
					properties);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private static void onRewardOperation(JSONObject jsonObject) {

		if (TyrantdbGameTracker.tyrantdbUser == null) {
			log("please call setUser first");
			return;
		}

		try {
			// reason was only added by onReward when it was 1 to 256 characters, so its absence is
			// filled here.
			if (!jsonObject.has("reason")) {
				jsonObject.put("reason", "undefined");
			}

			jsonObject.put("ga_ver", TyrantdbGameTracker.VERSION);
			jsonObject.put("identifyType", "user");
			jsonObject.put("device", "Android");

			TyrantdbGameTracker.tyrantdbUser.event("reward",
					jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends mission_start at once and keeps the payload with its start time until a finish or fail
	 * with the same ID.
	 */
	private static void onMissionStartOperation(JSONObject jsonObject) {

		if (TyrantdbGameTracker.tyrantdbUser == null) {
			log("please call setUser first");
			return;
		}

		// At most 100 missions may be pending; further starts are dropped and send no event.
		if (TyrantdbGameTracker.missions.size() >= 100) {
			log("Too many missions are not finished.");
			return;
		}

		try {
			String missionId = jsonObject.getString("mission_id");

			if (!jsonObject.has("mission_type")) {
				jsonObject.put("mission_type", "undefined");
			}

			// A separate object is sent, so the pending payload does not carry the event-only
			// fields until finish or fail adds them.
			JSONObject properties = new JSONObject();
			properties.put("mission_id", missionId);
			properties.put("mission_type",
					jsonObject.getString("mission_type"));
			properties.put("identifyType", "user");
			properties.put("device", "Android");
			properties.put("ga_ver", TyrantdbGameTracker.VERSION);

			TyrantdbGameTracker.tyrantdbUser.event(
					"mission_start", properties);

			// A Date object is stored in the JSON so the finish and fail operations can read it
			// back with a cast.
			jsonObject.put("date", new Date());
			// A repeated missionId replaces the pending entry and restarts its timer.
			TyrantdbGameTracker.missions.put(missionId, jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only a pending mission with a start time is reported; an unknown ID is ignored.
	 */
	private static void onMissionFinishOperation(JSONObject jsonObject) {

		if (TyrantdbGameTracker.tyrantdbUser == null) {
			log("please call setUser first");
			return;
		}

		try {
			String missionId = jsonObject.getString("mission_id");
			JSONObject mission = TyrantdbGameTracker.missions.get(missionId);

			if (mission != null && mission.has("date")) {
				Date missionStartDate = (Date) mission.get("date");
				TyrantdbGameTracker.missions.remove(missionId);

				// Whole seconds, rounded down: a mission started at 10:00:00 and finished at
				// 10:02:05.900 gets cost 125.
				long milliseconds = System.currentTimeMillis()
						- missionStartDate.getTime();
				long seconds = milliseconds / 1000l;
				mission.put("cost", seconds);

				// The Date is removed before sending so only plain values go out.
				mission.remove("date");
				mission.put("ga_ver", TyrantdbGameTracker.VERSION);
				mission.put("identifyType", "user");
				mission.put("device", "Android");

				TyrantdbGameTracker.tyrantdbUser.event(
						"mission_finish", mission);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private static void onMissionFailOperation(JSONObject jsonObject) {

		if (TyrantdbGameTracker.tyrantdbUser == null) {
			log("please call setUser first");
			return;
		}

		try {
			String missionId = jsonObject.getString("mission_id");
			JSONObject mission = TyrantdbGameTracker.missions.get(missionId);

			// Same lookup and cost rule as finish, with the failure reason added.
			if (mission != null && mission.has("date")) {
				Date missionStartDate = (Date) mission.get("date");
				TyrantdbGameTracker.missions.remove(missionId);

				long milliseconds = System.currentTimeMillis()
						- missionStartDate.getTime();
				long seconds = milliseconds / 1000l;
				mission.put("cost", seconds);

				// The reason comes from the fail call, not from the start payload.
				if (!jsonObject.has("reason")) {
					mission.put("reason", "undefined");
				} else {
					mission.put("reason", jsonObject.getString("reason"));
				}

				mission.remove("date");
				mission.put("ga_ver", TyrantdbGameTracker.VERSION);
				mission.put("identifyType", "user");
				mission.put("device", "Android");

				TyrantdbGameTracker.tyrantdbUser.event(
						"mission_fail", mission);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private static void onItemPurchaseOperation(JSONObject jsonObject) {

		if (TyrantdbGameTracker.tyrantdbUser == null) {
			log("please call setUser first");
			return;
		}

		try {
			jsonObject.put("ga_ver", TyrantdbGameTracker.VERSION);
			jsonObject.put("identifyType", "user");
			jsonObject.put("device", "Android");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Sent even if a JSONException stopped some fields from being added.
		TyrantdbGameTracker.tyrantdbUser.event("item_purchase",
				jsonObject);
	}

	private static void onItemUseOperation(JSONObject jsonObject) {

		if (TyrantdbGameTracker.tyrantdbUser == null) {
			log("please call setUser first");
			return;
		}

		try {
			jsonObject.put("ga_ver", TyrantdbGameTracker.VERSION);
			jsonObject.put("identifyType", "user");
			jsonObject.put("device", "Android");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Same as item_purchase: a user must exist, and the payload gets version and device
		// fields.
		TyrantdbGameTracker.tyrantdbUser.event("item_use",
				jsonObject);
	}

	/**
	 * Works without a user and sends on the mobile account; user_identify is added only once
	 * setUser has run.
	 */
	private static void serverHealthOperation(JSONObject jsonObject) {

		try {
			if (!jsonObject.has("code")) {
				jsonObject.put("code", "undefined");
			}

			if (TyrantdbGameTracker.tyrantdbUser != null) {
				jsonObject.put("user_identify",
						TyrantdbGameTracker.tyrantdbUser.getIdentify());
			}

			// The cur_ values are the device fields captured once in initOperation, not re-read
			// now.
			jsonObject.put("cur_sys_ver",
					TyrantdbGameTracker.systemVersion);
			jsonObject.put("cur_pro", TyrantdbGameTracker.provider);
			jsonObject.put("cur_net", TyrantdbGameTracker.network);

			jsonObject.put("identifyType", "mobile");
			jsonObject.put("ga_ver", TyrantdbGameTracker.VERSION);
			jsonObject.put("device", "Android");
			
			if (TyrantdbGameTracker.AAID != null) {
				jsonObject.put("device_id2", TyrantdbGameTracker.AAID);
			}

			if (TyrantdbGameTracker.ANID != null) {
				jsonObject.put("device_id3", TyrantdbGameTracker.ANID);
			}

			jsonObject.put("install_uuid",
					TyrantdbGameTracker.installUUID);
			jsonObject.put("persist_uuid",
					TyrantdbGameTracker.persistUUID);

			TyrantdbGameTracker.tyrantdbMobile.event("server_health",
					jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Every resumed activity is recorded. While another name is in the set, the resume returns here
	 * and does not touch the session.
	 */
	private static void onResumeOperation(Activity activity) {
		// Each instance is kept apart, also two of the same class.
		String activityName = activity.getClass().getName() + "@" + System.identityHashCode(activity);
		// Only a resume into an empty set, meaning no tracked activity is visible, reaches the
		// session logic below; any other resume just adds its name.
		if (TyrantdbGameTracker.activities.size() == 0) {
			TyrantdbGameTracker.activities.add(activityName);
		} else {
			TyrantdbGameTracker.activities.add(activityName);
			return;
		}

		Date now = new Date();

		// 停止线程
		if (TyrantdbGameTracker.thread != null) {
			TyrantdbGameTracker.thread.interrupt();
			TyrantdbGameTracker.thread = null;
		}

		// initOperation sets startDate, so this branch runs only if it is still null when a resume
		// arrives.
		if (TyrantdbGameTracker.startDate == null) {
			TyrantdbGameTracker.startDate = new Date();
			TyrantdbGameTracker.pauseDate = null;
		} else {
			// A pause longer than 30 seconds starts a new session now; a shorter one keeps the old
			// start and only clears pauseDate. Example: a 20-second gap keeps the session, and 31
			// seconds starts a new one.
			if (TyrantdbGameTracker.pauseDate != null) {
				long millis = System.currentTimeMillis()
						- TyrantdbGameTracker.pauseDate.getTime();

				if (millis > 30000l) {
					log("Start with a new session.");
					// 开始一个新的session
					TyrantdbGameTracker.startDate = now;
					TyrantdbGameTracker.pauseDate = null;
				} else {
					TyrantdbGameTracker.pauseDate = null;
				}
			}
		}
	}

	/**
	 * Removes this instance, and when none remain marks the pause and starts a 30-second timer
	 * that reports the session unless onResumeOperation interrupts it first.
	 */
	private static void onStopOperation(Activity activity) {
		// Each instance is kept apart, also two of the same class.
		String activityName = activity.getClass().getName() + "@" + System.identityHashCode(activity);
		// An instance that was never added leaves the set unchanged, so a stop without a resume
		// does not end the session while other activities remain.
		TyrantdbGameTracker.activities.remove(activityName);
		if (TyrantdbGameTracker.activities.size() == 0) {
			log("all activities stopped.");
			TyrantdbGameTracker.pauseDate = new Date();

			// The previous timer is interrupted but the field is then overwritten, so only the
			// newest thread is kept.
			if (TyrantdbGameTracker.thread != null) {
				TyrantdbGameTracker.thread.interrupt();
			}

			// The thread reads pauseDate and startDate only after its sleep. play_time is pause
			// minus start in whole seconds, so start 10:00:00 and pause 10:12:30 give 750.
			TyrantdbGameTracker.thread = new Thread() {
				public void run() {
					super.run();
					try {
						Thread.sleep(30000l);

						log("session end.");

						Date pauseDate = TyrantdbGameTracker.pauseDate;
						Date startDate = TyrantdbGameTracker.startDate;

						// 记录session事件
						if (pauseDate != null && startDate != null) {
							long seconds = (pauseDate.getTime() - startDate
									.getTime()) / 1000l;

							// 只记录正的游戏时长
							if (seconds > 0l) {
								JSONObject jsonObject = new JSONObject();
								try {
									jsonObject.put("play_time", seconds);
									jsonObject.put("ga_ver", VERSION);
									jsonObject.put("device", "Android");
									
									if (TyrantdbGameTracker.AAID != null) {
										jsonObject.put("device_id2", AAID);
									}

									if (TyrantdbGameTracker.ANID != null) {
										jsonObject.put("device_id3", ANID);
									}
									
									jsonObject.put("install_uuid", installUUID);
									jsonObject.put("persist_uuid", persistUUID);
									
									// The user copy is sent only if a user was set; the same
									// object is then marked mobile and sent to the device account.
									if (TyrantdbGameTracker.tyrantdbUser != null) {
										jsonObject.put("identifyType", "user");
										TyrantdbGameTracker.tyrantdbUser
												.event("play_game", jsonObject); // 在user空间
									}

									jsonObject.put("identifyType", "mobile");
									TyrantdbGameTracker.tyrantdbMobile.event(
											"play_game", jsonObject); // 在设备空间
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
					} catch (InterruptedException e) {
						log("session continue.");
					}
				}
			};
			TyrantdbGameTracker.thread.start();
		}
	}

	/**
	 * Turns stored base64 text back into a set of strings. Any failure, including null input, ends
	 * with a new empty or partly filled set rather than null.
	 */
	private static HashSet<String> base64ToHashSet(String base64) {
		HashSet<String> result = new HashSet<String>();

		if (base64 == null) {
			return result;
		}

		HashSet<?> hashSet = null;
		ObjectInputStream ois = null;

		try {
			byte[] base = Base64.decode(base64, Base64.DEFAULT);
			ois = new ObjectInputStream(new ByteArrayInputStream(base)) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc)
						throws IOException, ClassNotFoundException {
					String name = desc.getName();
					// Only the HashSet and String classes may be read. Any other class name in the
					// stream throws InvalidClassException, which the catch below turns into an
					// empty result.
					if (!HashSet.class.getName().equals(name)
							&& !String.class.getName().equals(name)) {
						throw new InvalidClassException(name,
								"Unexpected class in logged users");
					}
					return super.resolveClass(desc);
				}

				@Override
				protected Class<?> resolveProxyClass(String[] interfaces)
						throws IOException, ClassNotFoundException {
					// Proxy classes are rejected in every case.
					throw new InvalidClassException(
							"Unexpected proxy class in logged users");
				}
			};

			// Any exception from decoding, reading or this cast is caught below, leaving hashSet
			// null and the result empty.
			hashSet = (HashSet<?>) ois.readObject();
		} catch (Exception e) {
			new Exception("Decode logged users failed.", e).printStackTrace();
		} finally {
			if (ois != null) {
				try {
					ois.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		if (hashSet != null) {
			try {
				// Elements are copied into a new typed set. A non-String element stops the copy,
				// leaving the elements copied so far.
				for (Object object : hashSet) {
					result.add((String) object);
				}
			} catch (ClassCastException e) {
				new Exception("Decode logged users failed.", e)
						.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Writes the set with Java serialization and encodes it with Base64.DEFAULT, the same flag
	 * base64ToHashSet decodes with. Returns null for a null set or when encoding fails.
	 */
	private static String hashSetToBase64(HashSet<String> hashSet) {

		if (hashSet == null) {
			return null;
		}

		String result = null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream oos = null;

		try {
			oos = new ObjectOutputStream(bos);
			oos.writeObject(hashSet);
			// ObjectOutputStream buffers its output, so without the flush toByteArray could miss
			// the last bytes.
			oos.flush();

			byte[] data = bos.toByteArray();
			result = Base64.encodeToString(data, Base64.DEFAULT);
		} catch (Exception e) {
			new Exception("encode logged users failed.", e).printStackTrace();
		} finally {
			if (oos != null)
				try {
					oos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		return result;
	}

	private static void log(final String msg) {
		// Every message goes to the debug log under the tag "TyrantdbGameTracker".
		Log.d("TyrantdbGameTracker", msg);
	}

	/**
	 * Counts calendar-day changes between two epoch times after shifting both forward eight hours,
	 * so day boundaries fall at 16:00 UTC. Example: 15:00 and 17:00 UTC on the same date give 0
	 * and 1 day after the shift, so the result is 1.
	 */
	private static long daysBetween(long smallerInMs, long biggerInMs) {
		long oneDayMillisecond = 24 * 3600 * 1000;
		long eightHourMillisecond = 8 * 3600 * 1000;

		smallerInMs += eightHourMillisecond;
		biggerInMs += eightHourMillisecond;

		long smallerDays = smallerInMs / oneDayMillisecond;
		long biggerDays = biggerInMs / oneDayMillisecond;

		long days = biggerDays - smallerDays;

		// A negative result, when the later time is actually earlier, is returned as 0, so a clock
		// set back also counts as the same day.
		return days >= 0 ? days : 0;
	}

	/**
	 * Returns true only when a request dialog was started; the result arrives later through
	 * onRequestPermissionsResult with permissionRequestId. Returns false when everything in
	 * permissions is already granted.
	 */
	private static boolean checkAndRequestPermissions(Activity activity) {

		List<String> permissionsNeedRequestList = new ArrayList<String>();

		for (String permission : TyrantdbGameTracker.permissions) {
			if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
				permissionsNeedRequestList.add(permission);
			}
		}

		int numOfPermissionsNeedRequest = permissionsNeedRequestList.size();

		if (numOfPermissionsNeedRequest > 0) {
			// The missing permissions are copied into an array in list order for
			// requestPermissions.
			String[] permissionsNeedRequestArray = new String[numOfPermissionsNeedRequest];
			for (int i = 0; i < numOfPermissionsNeedRequest; ++i) {
				permissionsNeedRequestArray[i] = permissionsNeedRequestList
						.get(i);
			}

			ActivityCompat
					.requestPermissions(activity,
							permissionsNeedRequestArray,
							TyrantdbGameTracker.permissionRequestId);
			return true;
		}

		return false;
	}

	/**
	 * Returns the app's target SDK, or 0 when the package lookup fails, and 0 makes initOperation
	 * skip the permission wait. The lookup flag depends on the running API level.
	 */
	private static int getTargetSdkVersion() {
		try {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
				ApplicationInfo applicationInfo = context
						.getPackageManager().getApplicationInfo(
								context.getPackageName(),
								PackageManager.MATCH_UNINSTALLED_PACKAGES);
				if (applicationInfo != null) {
					return applicationInfo.targetSdkVersion;
				}
			} else {
				ApplicationInfo applicationInfo = context
						.getPackageManager().getApplicationInfo(
								context.getPackageName(),
								PackageManager.GET_UNINSTALLED_PACKAGES);
				if (applicationInfo != null) {
					return applicationInfo.targetSdkVersion;
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
		return 0;
	}
}
