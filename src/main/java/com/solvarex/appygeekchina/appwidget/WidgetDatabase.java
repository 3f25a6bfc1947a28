/*
 * Keeps each widget's news flow in an in-memory map keyed by widget id, backed by an XML file
 * "widget-<id>.xml" that is written by the cms Writer and read by its Parser. loadFlow serves the
 * cached list when there is one and reads the file otherwise. saveFlow and removeFlow update the
 * cache first, then the file. All methods lock on the class.
 */
package com.solvarex.appygeekchina.appwidget;

import android.content.Context;
import android.ext.io.FileUtils;
import android.util.SparseArray;

import com.solvarex.appygeekchina.cms.News;
import com.solvarex.appygeekchina.cms.Parser;
import com.solvarex.appygeekchina.cms.Writer;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public final class WidgetDatabase {
	
	static private final SparseArray<ArrayList<News>> FLOWS = new SparseArray<ArrayList<News>>();
	
	static public synchronized ArrayList<News> loadFlow(Context context, int appWidgetId) throws Exception {
		// A cache hit returns the stored list itself, not a copy, so callers that change it change
		// the cache.
		ArrayList<News> flow = FLOWS.get(appWidgetId);
		if (flow == null)
			try {
				flow = _readFlow(context, appWidgetId);
				FLOWS.put(appWidgetId, flow);
			} catch (FileNotFoundException ex) {
				flow = new ArrayList<News>();
				FLOWS.put(appWidgetId, flow);
			}
		
		return flow;
	}
	
	static public synchronized void saveFlow(Context context, int appWidgetId, ArrayList<News> flow) throws Exception {
		// The cache holds the new flow even if the file write below throws.
		FLOWS.put(appWidgetId, flow);
		_writeFlow(context, appWidgetId, flow);
	}
	
	static public synchronized void removeFlow(Context context, int appWidgetId) throws Exception {
		FLOWS.remove(appWidgetId);
		_deleteFlow(context, appWidgetId);
	}
	
	static private String getFileName(int appWidgetId) {
		return "widget-" + appWidgetId + ".xml";
	}
	
	static private ArrayList<News> _readFlow(Context context, int appWidgetId) throws Exception {
		String fileName = getFileName(appWidgetId);
		InputStream in = FileUtils.openSyncedFileInput(context, fileName);
		try {
			return Parser.parseFlow(in, null);
		} finally {
			in.close();
		}
	}
	
	static private void _writeFlow(Context context, int appWidgetId, ArrayList<News> flow) throws Exception {
		String fileName = getFileName(appWidgetId);
		OutputStream out = FileUtils.openSyncedFileOutput(context, fileName, 0);
		try {
			Writer.writeFlow(out, flow);
		} finally {
			out.close();
		}
	}
	
	static private void _deleteFlow(Context context, int appWidgetId) throws Exception {
		String fileName = getFileName(appWidgetId);
		context.deleteFile(fileName);
	}
	
}
