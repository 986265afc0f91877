package com.callavex.utils;

import android.content.Context;

import com.callavex.network.ServerCommunication;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Default handler for uncaught exceptions: sends the stack trace to the backend, then hands the
 * exception on to the handler that was installed before.
 */
public class TopExceptionHandler implements Thread.UncaughtExceptionHandler {

	private final Thread.UncaughtExceptionHandler mPreviousHandler;
	private final Context mContext;

	public TopExceptionHandler(Context context) {
		mContext = context;
		mPreviousHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable e) {
		StringWriter report = new StringWriter();
		e.printStackTrace(new PrintWriter(report));
		new ServerCommunication(mContext).sendExceptionReportToServer(report.toString(), null);
		if (mPreviousHandler != null) {
			mPreviousHandler.uncaughtException(thread, e);
		}
	}
}
