package com.bridatra.palabre;

import a.a.a.a.e;

class EventLogger implements e {
	final PalabreApplication app;

	EventLogger(PalabreApplication palabreApplication) {
		this.app = palabreApplication;
	}

	@Override
	public void a(a.a.a.a.a_2 record) {
		// Four values are joined with " - " into one line; a fifth is passed on separately.
		com.b.a.a_2.a(record.d() + " - " + record.c() + " - " + record.e() + " - " + record.b());
		com.b.a.a_2.a(record.a());
	}
}
