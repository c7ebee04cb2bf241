/*
 * Receives FinalDb upgrade calls for fdb.db and leaves the schema unchanged on every version
 * change.
 */
package com.solletia.kuaiwan.suanming.data;

import android.database.sqlite.SQLiteDatabase;

import net.tsz.afinal.FinalDb;

public class FDBUpdateListener implements FinalDb.DbUpdateListener {

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
