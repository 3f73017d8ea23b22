/*
 * Holds developer diagnostics reported by the server: startup time, branch name, recent commits
 * and push notification templates. getInstance loads the last saved copy from a serialized file in
 * internal storage the first time it is needed, and falls back to an empty object if there is
 * none. refresh sends an asynchronous request. On a successful response the listener builds a new
 * object, and setInstance swaps it in, rewrites the file and posts an ApiServerInfoRefreshedEvent
 * on the default EventBus. Failed, errored or cancelled requests leave the current instance and
 * the file untouched.
 */
package com.garsavex.activities.developer;

import com.garsavex.AppState;
import com.garsavex.helpers.FileHelper;
import com.garsavex.helpers.StorageManager;
import com.garsavex.network.ConnectionListener;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.Request;
import com.garsavex.network.api.DeveloperOptionsGetServerInfoRequest;
import com.garsavex.network.api.DeveloperOptionsGetServerInfoResponse;

import de.greenrobot.event.EventBus;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * Value object and singleton holding server-release related developer information.
 */
public class ApiServerInfo implements Serializable {

	@NotNull private static final String API_SERVER_INFO_FILE_NAME = "server.inf";

	/**
	 * Process-wide cache, null until getInstance or setInstance first assigns it.
	 */
	@NotNull private static volatile ApiServerInfo instance;

	@NotNull private String startupTime = "";
	@NotNull private String branchName = "";
	@NotNull private List<String> lastCommits = Collections.emptyList();
	@NotNull private List<String> pushNotificationTemplates = Collections.emptyList();

	/**
	 * A null response keeps the defaults: empty strings and empty lists. Templates are wrapped in
	 * a read-only view, while the commit list is stored exactly as the response returns it.
	 */
	public ApiServerInfo(@Nullable final DeveloperOptionsGetServerInfoResponse response) {
		if (response == null) {
			return;
		}
		this.startupTime = response.getStartupTime();
		this.branchName = response.getBranchName();
		this.lastCommits = response.getLastCommits();
		this.pushNotificationTemplates = Collections.unmodifiableList(response.getPushNotificationTemplates());
	}

	public static ApiServerInfo getInstance() {

		// Once an instance is cached, the file is not read again.
		if (instance != null) { return instance; }

		// The loadObject result is cast, so the file must hold a serialized ApiServerInfo. A null
		// result, such as when no file exists yet, falls through to an empty instance on the next
		// line.
		instance = (ApiServerInfo) FileHelper.loadObject(new File(StorageManager.getInstance().getInternalFilesDir(),
			API_SERVER_INFO_FILE_NAME));
		instance = instance != null ? instance : new ApiServerInfo(null);

		return instance;
	}

	/**
	 * The in-memory copy is replaced before the file write and the event, so subscribers that call
	 * getInstance see the new data.
	 */
	private static void setInstance(@NotNull final ApiServerInfo instance) {

		ApiServerInfo.instance = instance;
		FileHelper.writeObject(instance,
			new File(StorageManager.getInstance().getInternalFilesDir(), API_SERVER_INFO_FILE_NAME));
		EventBus.getDefault().post(new ApiServerInfoRefreshedEvent(instance));
	}

	@NotNull
	public String getStartupTime() {
		return this.startupTime;
	}

	@NotNull
	public String getBranchName() {
		return this.branchName;
	}

	@NotNull
	public List<String> getLastCommits() {
		return this.lastCommits;
	}

	@NotNull
	public List<String> getPushNotificationTemplates() {
		return this.pushNotificationTemplates;
	}

	public static void refresh() {
		NetworkManager.getInstance().executeAsync(
			new DeveloperOptionsGetServerInfoRequest(AppState.getInstance().getLocalizedAppContext()),
			new ApiServerInfoRefreshListener());
	}

	private static final class ApiServerInfoRefreshListener
		implements ConnectionListener<DeveloperOptionsGetServerInfoResponse> {
		@Override
		public void onStart(final Request<DeveloperOptionsGetServerInfoResponse> request) {
			// nothing to do on start
		}

		@Override
		public void onFinish(final Request<DeveloperOptionsGetServerInfoResponse> request,
			final DeveloperOptionsGetServerInfoResponse response) {

			// Any HTTP or API failure returns early, so the previous data stays in memory and on
			// disk.
			if (!response.isHttpStatusOk() || !response.isApiStatusOK()) { return; }

			setInstance(new ApiServerInfo(response));
		}

		@Override
		public void onError(final Request<DeveloperOptionsGetServerInfoResponse> request, final Exception e) {
			// nothing to do on error
		}

		@Override
		public void onCancel(final Request<DeveloperOptionsGetServerInfoResponse> request) {
			// nothing to do on cancel
		}
	}

	/**
	 * Carries the freshly installed instance to EventBus subscribers.
	 */
	public final static class ApiServerInfoRefreshedEvent {
		@NotNull final ApiServerInfo apiServerInfo;

		public ApiServerInfoRefreshedEvent(@NotNull final ApiServerInfo apiServerInfo) {
			this.apiServerInfo = apiServerInfo;
		}
	}
}
