package com.bridatra.palabre;

import com.bridatra.palabre.util.ViewUtils;

class StorageInitTask implements Runnable {
	private final PalabreApplication app;

	public StorageInitTask(PalabreApplication palabreApplication) {

		app = palabreApplication;
	}

	@Override
	public void run() {
		// Started from onCreate after instance is set, so ViewUtils.clearOldSources runs off the main
		// thread.
		ViewUtils.clearOldSources(PalabreApplication.getInstance());
	}
}
