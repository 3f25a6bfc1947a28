/*
 * Gives one shared access point to the content provider's All table, through a URI fixed here, for
 * deleting rows by a selection and inserting a batch of CommonData. StorageField names the table's
 * columns, which CommonDataConverter uses as keys when it builds the rows. Both operations turn
 * any exception into a false return after a debug log entry, so callers learn only whether the
 * call succeeded or failed.
 */
package com.galdador.android.leftpage.common;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.util.List;

public class DataStorageManager {
	
	/**
	 * Every operation in this class targets this single URI.
	 */
	private static final Uri storageURI = Uri.parse("content://com.galdador.android.leftpage.provider/All");
	private static DataStorageManager dataStorageManager = null;
	
    /**
     * Each constant carries the column name used as the ContentValues key. The constant name and
     * column name differ only for AuthroID, whose column is AuthorID. DataID is never written by
     * the converter.
     */
    public enum StorageField {
    	DataID( "DataID" ),
    	Category( "Category" ),
		Provider( "Provider" ),
    	DisplayOrder( "DisplayOrder" ),
		Bookmarked( "Bookmarked" ),
    	Deleted( "Deleted" ),
		Score( "Score" ),
    	Keywords( "Keywords" ),
		TitleID( "TitleID" ),
    	Title( "Title" ),
		Abstract( "Abstract" ),
    	Content( "Content" ),
		MajorImage( "MajorImage" ),
		MinorImage( "MinorImage" ),
		ProviderIcon( "ProviderIcon" ),
		AuthorIcon( "AuthorIcon" ),
		AuthroID( "AuthorID" ),
		Author( "Author" ),
		MajorTime( "MajorTime" ),
		MinorTime( "MinorTime" ),
		ActionURI( "ActionURI" ),
		ClassificationID( "ClassificationID" ),
		Classification( "Classification" ),
		Rating( "Rating" ),
		OriginalSource( "OriginalSource" ),
    	SocialShareData( "SocialShareData" ),
		RelatedClassificationIDs( "RelatedClassificationIDs" ),
		RelatedClassifications( "RelatedClassifications" ),
		LocationInfo( "LocationInfo" ),
		PeriodType( "PeriodType" ),
		AdditionalInfo( "AdditionalInfo" );
    	
		private String fieldName;
		
		private StorageField( String fieldName ) {
    		this.fieldName = fieldName;
    	}
		
		public String getFieldName() {
			return this.fieldName;
		}
    }
	
	/**
	 * The method is synchronized so that concurrent first calls create only one instance, which is
	 * built lazily on first use.
	 */
	public static synchronized DataStorageManager getInstance() {
		
		if( dataStorageManager == null ) {
			dataStorageManager = new DataStorageManager();
		}
		return dataStorageManager;
	}
	
	private DataStorageManager() {
		// singleton: use getInstance()
	}
	
	/**
	 * selection and selectionArgs are passed to the provider unchanged. The count of deleted rows
	 * is discarded, so true means only that no exception was thrown.
	 */
	public boolean deleteStorageContent(Context context,String selection,String[] selectionArgs ) {
		
		boolean ret = true;
		try {
			context.getContentResolver().delete(storageURI,selection,selectionArgs);
		} catch (Exception e) {
			Log.d("DataStorageManager", "Exception: " + e.toString() );
			ret = false;
		}
		return ret;
	}

	public boolean bulkInsertStorageContent( Context context, List<CommonData> commonDataList ) {
		
		boolean ret = true;
		try {
			// Passing false selects insert mode, so every row carries every converted column, with
			// absent values stored as NULL or -1.
			context.getContentResolver().bulkInsert(storageURI,
													CommonDataConverter.convertCommonDataListToContentValueArray( commonDataList, false ) );
		} catch (Exception e) {
			Log.d("DataStorageManager", "Exception: " + e.toString() );
			ret = false;
		}
		return ret;
	}
}
