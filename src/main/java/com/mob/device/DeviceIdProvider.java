/*
 * Supplies the device id from a static cache. The cache is filled from a DuidGenerator read and,
 * if that is empty, from a synchronous fetch that may depend on the calling client. A background
 * fetch runs when the cache was just filled or when a client id is seen for the first time.
 */
package com.mob.device;

import android.text.TextUtils;

import com.mob.core.Client;
import com.mob.core.ClientRegistry;
import com.mob.core.Environment;
import com.mob.core.Settings;
import com.mob.tools.Logger;
import com.mob.tools.markers.Marker;

import java.util.HashSet;

public final class DeviceIdProvider implements Marker {

	/**
	 * Client ids that have already had a refresh. The set only grows, so each id triggers at most
	 * one refresh.
	 */
	private static HashSet<String> refreshedClientIds = new HashSet<>();

	static String cachedDuid;
	private static Object lock = new Object();

	/**
	 * 获取DeviceId. 优先返回缓存; 缓存为空时同步获取, 仍为空时返回备用id.
	 * 调用方首次出现或缓存刚生成时, 在后台线程中再获取一次.
	 *
	 * @param client 调用方, 可为null
	 * @return DeviceId
	 */
	public static synchronized String requestDuid(final Client client) {
		// 记录调用方，首次出现的调用方需要刷新
		boolean needRefresh = false;
		if (client != null) {
			ClientRegistry.register(client);
			needRefresh = !refreshedClientIds.contains(client.getId());
			if (needRefresh) {
				refreshedClientIds.add(client.getId());
			}
		}
		// 如果缓存为空，那么先生成一个缓存
		if (TextUtils.isEmpty(cachedDuid)) {
			needRefresh = true;
			cachedDuid = new DuidGenerator().readDuid(true, false);
		}
		// 如果还是为空，那么同步获取；如果获取不到，那么返回备用id
		if(TextUtils.isEmpty(cachedDuid)){
			cachedDuid = fetchDuid(client);
			if(TextUtils.isEmpty(cachedDuid)){
				// The fallback id is returned but not cached, so the next call tries again.
				return new DuidGenerator().createFallbackDuid();
			}
			return cachedDuid;
		}
		if (needRefresh) {
			// 在后台线程中刷新
			new Thread("T-duid") {
				@Override
				public void run() {
					try {
						fetchDuid(client);
					} catch (Throwable t) {
						Logger.getInstance().warn(t);
					}
				}
			}.start();
		}
		return cachedDuid;

	}

	/**
	 * An unsynchronized read that returns null when the id is disabled. On a cache miss it reads
	 * the id without storing the result.
	 */
	public static String getDuid() {
		if (Settings.isDuidDisabled()) {
			return null;
		}
		if (cachedDuid != null) {
			return cachedDuid;
		}
		return new DuidGenerator().readDuid(true, true);
	}

	private static String fetchDuid(Client client) {
		// Uses a private lock rather than the class monitor, so background fetches do not block
		// requestDuid calls that are served from the cache.
		synchronized (lock) {
			DuidGenerator generator = new DuidGenerator();
			Environment.prepare();
			String duid;
			if (!Settings.isRestricted() && Settings.isClientFetchEnabled()) {
				duid = generator.readDuidFor(client);
			} else {
				duid = generator.readDuid(false, true);
			}
			return duid;
		}
	}

}
