/*
 * Receives wear crash reports and passes them to the error logger as two entries: first the device
 * identity, then the crash cause.
 */
package com.bridatra.palabre;

import app.crash.wear.CrashReport;
import app.crash.wear.WearCrashListener;
import com.reporting.log.ErrorLogger;

class EventLogger implements WearCrashListener.CrashReportCallback {
	final PalabreApplication app;

	EventLogger(PalabreApplication palabreApplication) {
		this.app = palabreApplication;
	}

	@Override
	public void onCrashReport(CrashReport record) {
		// The device fields are joined with " - " in a fixed order: manufacturer, model, product,
		// fingerprint.
		ErrorLogger.log(record.getManufacturer() + " - " + record.getModel() + " - " + record.getProduct() + " - " + record.getFingerprint());
		ErrorLogger.log(record.getCause());
	}
}
