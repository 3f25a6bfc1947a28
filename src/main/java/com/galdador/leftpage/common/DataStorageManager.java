/*
 * Gives the app one shared gateway to a content provider at a fixed content URI, through which
 * stored items are deleted by a selection or inserted in bulk after CommonDataConverter flattens
 * them. StorageField names the columns used as ContentValues keys. Both operations catch any
 * exception, log it at debug level and report success only as the absence of an exception.
 */
package com.galdador.leftpage.common;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.util.List;

public class DataStorageManager {
	/**
	 * Every operation here targets this single URI; the resolver can only reach it if a provider
	 * with this authority is registered.
	 */
	private final static Uri storageURI = Uri.parse("content://com.galdador.android.leftpage.provider/All");
	private static DataStorageManager dataStorageManager = null;
	
	/**
	 * synchronized makes the lazy null check and construction atomic, so concurrent first calls
	 * still receive one instance.
	 */
	public synchronized static DataStorageManager getInstance() {
		if(dataStorageManager == null)
			dataStorageManager = new DataStorageManager();
		
		return dataStorageManager;
	}
	
	private DataStorageManager() {}
	
	public enum StorageField {
		DataID("DataID"),
		Category("Category"),
		Provider("Provider"),
		DisplayOrder("DisplayOrder"),
		Bookmarked("Bookmarked"),
		Deleted("Deleted"),
		Score("Score"),
		Keywords("Keywords"),
		TitleID("TitleID"),
		Title("Title"),
		Abstract("Abstract"),
		Content("Content"),
		MajorImage("MajorImage"),
		MinorImage("MinorImage"),
		ProviderIcon("ProviderIcon"),
		AuthorIcon("AuthorIcon"),
		AuthroID("AuthorID"),
		Author("Author"),
		MajorTime("MajorTime"),
		MinorTime("MinorTime"),
		ActionURI("ActionURI"),
		ClassificationID("ClassificationID"),
		Classification("Classification"),
		Rating("Rating"),
		OriginalSource("OriginalSource"),
		SocialShareData("SocialShareData"),
		RelatedClassificationIDs("RelatedClassificationIDs"),
		RelatedClassifications("RelatedClassifications"),
		LocationInfo("LocationInfo"),
		PeriodType("PeriodType"),
		AdditionalInfo("AdditionalInfo");
		

		/**
		 * The column key written into ContentValues, which can differ from the constant's own
		 * name.
		 */
		private String fieldName;
		
		private StorageField(String fieldName) {
			this.fieldName = fieldName;
		}
		
		public String getFieldName() {
			return fieldName;
		}
	}
	
	/**
	 * where and whereArgs pass straight to ContentResolver.delete; the deleted row count is
	 * discarded, so true means only that no exception was thrown, even if zero rows matched.
	 */
	public boolean deleteStorageContent(Context context, String where, String[] whereArgs) {
		boolean result = true;
		
		try {
			context.getContentResolver().delete(storageURI, where, whereArgs);
		} catch(Exception e) {
			Log.d("DataStorageManager", "Exception: " + e.toString());
			result = false;
		}
		
		return result;
	}
	
	public boolean bulkInsertStorageContent(Context context, List<CommonData> contents) {
		boolean result = true;
		
		try {
			// Conversion runs inside the try, so a null list or element also ends in false instead
			// of propagating; the inserted row count is ignored.
			context.getContentResolver().bulkInsert(storageURI, CommonDataConverter.convertCommonDataListToContentValueArray(contents));
		} catch(Exception e) {
			Log.d("DataStorageManager", "Exception: " + e.toString());
			result = false;
		}
		
		return result;
	}
}
