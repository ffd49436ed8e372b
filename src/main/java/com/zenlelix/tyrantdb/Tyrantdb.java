/*
 * Sends user records to an HTTP service: identify, alias, event and custom calls each build a JSON
 * body and pass it to sendTyrantdb, which queues a POST on a single worker thread. setAccount must
 * succeed first, because it sets the index, the storage key, the preferences and the executor;
 * every public send method returns early while index is null. The current identify is kept in
 * memory and also written to both the shared preferences and SDStorage under the same key.
 * autoIdentify can then reuse it after a restart, and alias, event and custom refuse to send until
 * an identify exists.
 */
package com.zenlelix.tyrantdb;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zenlelix.util.SDStorage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class Tyrantdb {

	/**
	 * Both hosts are static, so setHost and setCustomEventHost affect every instance; the URL is
	 * host + api with nothing between them, so a host needs its trailing slash.
	 */
	private static String tyrantdbHost = "https://e.evsanor.net/";
	private static String customEventHost = "https://ce.evsanor.net/";
	/**
	 * Set to the account, plus "-debug" in debug mode; it stays null until setAccount passes its
	 * checks.
	 */
	private String index;
	private String module;
	/**
	 * Current identity in memory; it is set by identify or alias and cleared by clearIdentify.
	 */
	private String identify;
	private boolean debug;
	private String fileName = "__tyrantdb_sdstorage__";
	private SDStorage sdStorage;
	private SharedPreferences sharedPreferences;
	/**
	 * Key under which the identify is saved, in both preferences and SDStorage.
	 */
	private String key;
	private ThreadPoolExecutor threadPool;
	/**
	 * The bytes read into it are never used; it only drains response bodies.
	 */
	private byte[] tmpBytes = new byte[255]; //used for reading response data

	/**
	 * The URL is fixed when a request is queued, so requests already waiting keep the old host.
	 */
	public static void setHost(String host) {
		tyrantdbHost = host;
	}

	public static void setCustomEventHost(String host) {
		customEventHost = host;
	}

	// 必须数据
	public void setAccount(Context context, String account, String module, String catogery, boolean isDebug) {

		// Each check returns before any field is changed, so a rejected call leaves an earlier
		// account fully in effect.
		if (account == null || account.length() == 0) {
			log("Account is empty, need a nonempty string.");
			return;
		}

		if (catogery == null || catogery.length() == 0) {
			log("Catogery is empty, need a nonempty string.");
			return;
		}

		if (context == null) {
			log("Context is null, Tyrantdb will not work.");
			return;
		}

		// Example: account "game" in debug mode gives index "game-debug", and getAccount strips
		// those 6 characters again.
		debug = isDebug;
		if (debug) {
			index = account + "-debug";
		} else {
			index = account;
		}

		// An empty module leaves any earlier module in place instead of clearing it.
		if (module != null && module.length() != 0) {
			this.module = module;
		}

		context = context.getApplicationContext();
		sdStorage = new SDStorage(fileName, context);
		// Example: account "game", category "main", debug gives "__tyrantdb__game__main__1__", so
		// debug and release ids are saved apart.
		key = generateKey(account, catogery, isDebug);

		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// A single worker runs requests one at a time in submission order. The worker of an earlier
		// account ends once its queued requests are done.
		if (threadPool != null) {
			threadPool.shutdown();
		}
		threadPool = new ThreadPoolExecutor(
				1,
				1,
				0,
				TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>());

		// Without preferences the saved identify lives only in SDStorage.
		if (sharedPreferences == null) {
			log("sharedPreferences is not avaliable, some infomation will be lost.");
		}
	}

	public String getAccount() {
		if (index == null) return null;
		if (debug) {
			// Removes the 6 characters of "-debug" added by setAccount.
			return index.substring(0, index.length() - 6);
		} else {
			return index;
		}
	}

	/**
	 * True when either store holds a value under key; a non-String preference entry is reset, and
	 * the check then falls back to SDStorage.
	 */
	public boolean hasSavedIdentify() {
		if (index == null) {
			log("Haven't set account yet, please call setAccount first.");
			return false;
		}
		String preIdentify = null;
		if (sharedPreferences != null) {
			try {
				preIdentify = sharedPreferences.getString(key, null);
			} catch (ClassCastException e) {
				// stored value is not a String, clear it
				log("sharedPreferences data error, reset it.");
				sharedPreferences.edit().putString(key, null).commit();
			}
		}
		if (preIdentify == null) {
			if (sdStorage.readValue(key) != null)
				return true;
			return false;
		} else if (preIdentify != null) {
			return true;
		}
		return false;
	}

	/**
	 * Preferences take precedence; SDStorage is read only when they lack a value.
	 */
	public String getSavedIdentify() {
		if (index == null) {
			log("Haven't set account yet, please call setAccount first.");
			return null;
		}
		if (sharedPreferences != null && sharedPreferences.getString(key, null) != null) {
			return sharedPreferences.getString(key, null);
		} else {
			return sdStorage.readValue(key);
		}
	}

	public void autoIdentify() {
		autoIdentify(null, null, null);
	}

	public void autoIdentify(JSONObject properties) {
		autoIdentify(properties, null, null);
	}

	/**
	 * Does nothing once an identify is set in this instance; otherwise it reuses the value saved
	 * by an earlier run (preferences first, then SDStorage) or makes a new random UUID. It then
	 * hands that id to identify, which stores and sends it.
	 */
	public void autoIdentify(JSONObject properties, String ip, String timestamp) {
		if (index == null) {
			log("Haven't set account yet, please call setAccount first.");
			return;
		}
		if (identify != null) {
			log("Already exists identify, will do nothing.");
			return;
		}
		String preIdentify = null;
		if (sharedPreferences != null) {
			try {
				preIdentify = sharedPreferences.getString(key, null);
			} catch (ClassCastException e) {
				// stored value is not a String, clear it
				log("sharedPreferences data error, reset it.");
				sharedPreferences.edit().putString(key, null).commit();
			}
		}
		if (preIdentify == null) {
			preIdentify = sdStorage.readValue(key);
		}
		// An empty saved string counts as absent, so a new UUID replaces it.
		if (preIdentify != null && preIdentify.length() != 0) {
			identify(preIdentify, properties, ip, timestamp);
		} else {
			String uuid = generateUUID();
			identify(uuid, properties, ip, timestamp);
		}
	}

	public void identify(String identify) {
		identify(identify, null, null, null);
	}

	public void identify(String identify, JSONObject properties) {
		identify(identify, properties, null, null);
	}

	/**
	 * Sends properties for the current identify; identify rejects the call if none has been set
	 * yet.
	 */
	public void setProperties(JSONObject properties) {
		identify(null, properties, null, null);
	}

	public void identify(String identify, JSONObject properties, String ip, String timestamp) {
		if (index == null) {
			log("Haven't set account yet, please call setAccount first.");
			return;
		}
		// Needs at least one of identify or properties to be non-empty.
		if ((identify == null || identify.length() == 0)
				&& (properties == null || properties.length() == 0)) {
			log("Identify and properties are both empty, will do nothing.");
			return;
		}
		if ((identify == null || identify.length() == 0)
				&& this.identify == null) {
			log("Haven't set identify yet, please specify an identify first.");
			return;
		}
		if (identify != null && identify.length() != 0) {
			// Repeating the current identify sends nothing unless properties come with it, in
			// which case the same identify is sent again with them.
			if (identify.equals(this.identify)) {
				if (properties == null || properties.length() == 0) {
					return;
				}
			} else {
				// The new identify is stored before the request is queued, so it stays saved even
				// if sending never succeeds.
				this.identify = identify;
				if (sharedPreferences != null) {
					sharedPreferences.edit().putString(key, this.identify).commit();
				}
				sdStorage.writeProperties(key, this.identify);
			}
		}
		JSONObject data = new JSONObject();
		try {
			data.put("identify", this.identify);
			data.put("index", index);
			if (properties != null && properties.length() != 0) {
				data.put("properties", properties);
			}
			if (ip != null && ip.length() != 0) {
				data.put("ip", ip);
			}
			if (timestamp != null && timestamp.length() != 0) {
				data.put("timestamp", timestamp);
			}
			// module is present only if setAccount once received a non-empty module.
			if (module != null)
				data.put("module", module);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		sendTyrantdb(data, tyrantdbHost, "identify");
	}

	public String getIdentify() {
		return identify;
	}

	/**
	 * After this, autoIdentify finds nothing saved and creates a new UUID.
	 */
	public void clearIdentify() {
		if (index == null) {
			log("Haven't set account yet, please call setAccount first.");
			return;
		}
		identify = null;
		if (sharedPreferences != null) {
			sharedPreferences.edit().remove(key).commit();
		}
		sdStorage.cleanValue(key);
	}

	public void alias(String alias) {
		alias(alias, null, null);
	}

	/**
	 * Sends the old identify together with the alias, then makes the alias the current identify
	 * and saves it.
	 */
	public void alias(String alias, String ip, String timestamp) {
		if (index == null) {
			log("Haven't set account yet, please call setAccount first.");
			return;
		}
		if (this.identify == null) {
			log("Haven't set identify yet, please call autoIdentify or identify first.");
			return;
		}
		if (alias == null || alias.length() == 0) {
			log("Alias is empty, will do nothing.");
			return;
		}
		// An alias equal to the current identify is ignored.
		if (this.identify.equals(alias))
			return;
		JSONObject data = new JSONObject();
		try {
			data.put("identify", this.identify);
			data.put("index", index);
			data.put("alias", alias);
			if (ip != null && ip.length() != 0) {
				data.put("ip", ip);
			}
			if (timestamp != null && timestamp.length() != 0) {
				data.put("timestamp", timestamp);
			}
			if (module != null)
				data.put("module", module);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The switch comes after the body is built, so the request carries the old identify paired
		// with the alias.
		this.identify = alias;
		if (sharedPreferences != null) {
			sharedPreferences.edit().putString(key, this.identify).commit();
		}
		sdStorage.writeProperties(key, this.identify);
		sendTyrantdb(data, tyrantdbHost, "alias");
	}

	public void event(String name) {
		event(name, null, null, null);
	}

	public void event(String name, JSONObject properties) {
		event(name, properties, null, null);
	}

	public void event(String name, JSONObject properties, String ip, String timestamp) {
		if (index == null) {
			log("Haven't set account yet, please call setAccount first.");
			return;
		}
		if (this.identify == null) {
			log("Haven't set identify yet, please call autoIdentify or identify first.");
			return;
		}
		if (name == null || name.length() == 0) {
			log("Name is empty, will do nothing.");
			return;
		}
		JSONObject data = new JSONObject();
		try {
			data.put("identify", this.identify);
			data.put("index", index);
			data.put("name", name);
			if (properties != null && properties.length() != 0)
				data.put("properties", properties);
			if (ip != null && ip.length() != 0) {
				data.put("ip", ip);
			}
			if (timestamp != null && timestamp.length() != 0) {
				data.put("timestamp", timestamp);
			}
			if (module != null)
				data.put("module", module);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		sendTyrantdb(data, tyrantdbHost, "event");
	}

	public void custom(String name) {
		custom(name, null, null, null);
	}

	public void custom(String name, JSONObject properties) {
		custom(name, properties, null, null);
	}

	/**
	 * Unlike event, this goes to the custom event host and never includes module.
	 */
	public void custom(String name, JSONObject properties, String ip, String timestamp) {
		if (index == null) {
			log("Haven't set account yet, please call setAccount first.");
			return;
		}
		if (this.identify == null) {
			log("Haven't set identify yet, please call autoIdentify or identify first.");
			return;
		}
		if (name == null || name.length() == 0) {
			log("Name is empty, will do nothing.");
			return;
		}
		JSONObject data = new JSONObject();
		try {
			data.put("identify", this.identify);
			data.put("index", index);
			data.put("name", name);
			if (properties != null && properties.length() != 0)
				data.put("properties", properties);
			if (ip != null && ip.length() != 0) {
				data.put("ip", ip);
			}
			if (timestamp != null && timestamp.length() != 0) {
				data.put("timestamp", timestamp);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		sendTyrantdb(data, customEventHost, "custom");
	}

	/**
	 * Counts only tasks still waiting; a request already being sent is not included.
	 */
	public int getOperationCount() {
		if (threadPool == null) return 0;
		return threadPool.getQueue().size();
	}

	private void log(String log) {
		Log.d("Tyrantdb", log);
	}

	/**
	 * Returns null for empty input, but setAccount rejects such input before calling it.
	 */
	private String generateKey(String account, String catogery, boolean isDebug) {
		if (account == null || account.length() == 0
				|| catogery == null || catogery.length() == 0)
			return null;
		return "__tyrantdb__" + account + "__" + catogery + "__" + (isDebug ? "1" : "0") + "__";
	}

	private String generateUUID() {
		return UUID.randomUUID().toString();
	}

	/**
	 * The body is the URL-encoded JSON text itself, e.g. {"a":"b c"} becomes
	 * %7B%22a%22%3A%22b%20c%22%7D.
	 */
	private void sendTyrantdb(JSONObject data, final String host, final String api) {
		String dataText = data.toString();
		try {
			dataText = URLEncoder.encode(dataText, "UTF-8");
			// URLEncoder writes spaces as '+' and a literal '+' as %2B, so this replacement only
			// affects spaces.
			dataText = dataText.replaceAll("\\+", "%20");
			final byte[] postData = dataText.getBytes("UTF-8");

			final String urlString = host + api;
			// At 500 waiting tasks, shutdownNow interrupts the running send and drops the queue; a
			// fresh executor takes its place, and this request is not sent either, since only the
			// else branch queues it.
			if (threadPool.getQueue().size() >= 500) {
				threadPool.shutdownNow();
				threadPool = new ThreadPoolExecutor(
						1,
						1,
						0,
						TimeUnit.SECONDS,
						new LinkedBlockingQueue<Runnable>());
			} else {
				threadPool.execute(new Runnable() {
					@Override
					public void run() {
						// Retries every 2 seconds after an I/O error or a server error, 408 or
						// 429, until another answer comes or the thread is interrupted.
						while (!Thread.interrupted()) {
							HttpURLConnection connection = null;
							OutputStream out = null;
							InputStream in = null;
							try {
								URL url = new URL(urlString);

								connection = (HttpURLConnection) url.openConnection();
								// A read that stalls for 5000 ms throws an IOException and leads
								// to a retry.
								connection.setReadTimeout(5000);
								connection.setDoOutput(true);
								connection.setUseCaches(false);
								connection.setRequestMethod("POST");

								// Sends a fixed Content-Length, so the body is streamed without
								// being buffered.
								connection.setFixedLengthStreamingMode(postData.length);
								out = connection.getOutputStream();
								out.write(postData);
								out.flush();

								// The status comes first, because getInputStream throws on 4xx and 5xx.
								int responseCode = connection.getResponseCode();
								if (responseCode < 400) {
									in = connection.getInputStream();
									// The body is read to its end and discarded; only the status
									// code is used.
									while (in.read(tmpBytes) != -1) {
									}
								}

								// Only server errors, 408 and 429 fall through to the pause and a
								// retry; any other answer would come again the same.
								if (responseCode < 500 && responseCode != 408 && responseCode != 429)
									break;
								// Thread.sleep clears the interrupt flag when it throws, so
								// breaking here is what stops the loop; the while check alone
								// would not see the interrupt.
								try {
									Thread.sleep(2000);
								} catch (InterruptedException e) {
									break;
								}
							} catch (IOException e) {
								// I/O failures, including a bad URL, are logged and retried after
								// the same pause.
								log("Send tyrantdb http request error. Message: " + e.getMessage());
								try {
									Thread.sleep(2000);
								} catch (InterruptedException e1) {
									break;
								}
							} catch (Exception e) {
								// Any other failure is logged and retried the same way.
								log("Unknown error. Message: " + e.getMessage());
								try {
									Thread.sleep(2000);
								} catch (InterruptedException e1) {
									break;
								}
							} finally {
								// Runs after every attempt, so each retry opens a new connection.
								if (out != null) {
									try {
										out.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}

								if (in != null) {
									try {
										in.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}

								if (connection != null) {
									connection.disconnect();
								}
							}
						}
					}
				});
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
}
