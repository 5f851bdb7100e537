package com.bridatra.palabre;

import com.bridatra.palabre.util.DeviceUtils;

class StorageInitTask implements Runnable {
	private final PalabreApplication app;

	public StorageInitTask(PalabreApplication palabreApplication) {

		app = palabreApplication;
	}

	@Override
	public void run() {
		// Started from onCreate after instance is set, so DeviceUtils.init runs off the main
		// thread.
		DeviceUtils.init(PalabreApplication.instance);
	}
}
