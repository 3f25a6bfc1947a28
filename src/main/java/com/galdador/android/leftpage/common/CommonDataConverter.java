/*
 * Flattens CommonData objects into ContentValues rows keyed by the StorageField column names, one
 * row per object, for use with the content provider. The isForDBUpdate flag picks between two
 * shapes. For an update, a field that holds its absent marker is left out, so the stored column
 * stays untouched. For an insert every column is written, and absent fields become SQL NULL or -1.
 * Each field tests its own marker below: null, a negative number, exactly -1 for the times, or the
 * NullCheck methods. The list method applies the single-object method to each element in order.
 */
package com.galdador.android.leftpage.common;

import android.content.ContentValues;

import com.galdador.android.leftpage.common.DataStorageManager.StorageField;

import java.util.ArrayList;
import java.util.List;

public class CommonDataConverter {
	
	/**
	 * The output array keeps the list's order, with one entry per element. An empty list gives an
	 * empty array, and a null list throws from the for-each loop.
	 */
	public static ContentValues[] convertCommonDataListToContentValueArray( List<CommonData> list, boolean isForDBUpdate ) {
		
		List<ContentValues> ret = new ArrayList<ContentValues>();
		for( CommonData data : list ) {
			ret.add( CommonDataConverter.convertCommonDataToContentValue( data, isForDBUpdate ) );
		}
		// The sized array lets toArray fill it directly and return ContentValues[] rather than
		// Object[].
		return ret.toArray( new ContentValues[ret.size()] ); 
	}
	
	/**
	 * Each field is checked on its own, so in update mode the result may hold any subset of the
	 * columns, or none when every field is absent. In insert mode every column except DataID is
	 * present.
	 */
	public static ContentValues convertCommonDataToContentValue( CommonData data, boolean isForDBUpdate ) {
		
		ContentValues ret = new ContentValues();
		
		if( data.getCategory() != null ) {
			ret.put( StorageField.Category.getFieldName() , data.getCategory() );
		} else if( !isForDBUpdate ) {
			ret.putNull( StorageField.Category.getFieldName() );	
		}
		if( data.getProvider() != null ) {
			ret.put( StorageField.Provider.getFieldName() , data.getProvider() );
		} else if( !isForDBUpdate ) {
			ret.putNull( StorageField.Provider.getFieldName() );	
		}
		// Any negative order counts as absent. For example, -5 is stored as -1 on insert and left
		// out on update, while 0 is a real value and is written.
		if( data.getDisplayOrder() >= 0 ) {
			ret.put( StorageField.DisplayOrder.getFieldName() , data.getDisplayOrder() );
		} else if( !isForDBUpdate ) {
			ret.put( StorageField.DisplayOrder.getFieldName() , -1 );	
		}
		// Both branches write the same 1/0 value, so on insert Bookmarked is always present. On
		// update it is written only when NullCheckOfBookmarked() returns false.
		if( !data.NullCheckOfBookmarked() ) { // Only update when it is ture or false
			ret.put( StorageField.Bookmarked.getFieldName() , data.isBookmarked() ? 1 : 0 );
		} else if( !isForDBUpdate ) {
			ret.put( StorageField.Bookmarked.getFieldName() , data.isBookmarked() ? 1 : 0 );	
		}
		// Deleted follows the same rule as Bookmarked: always present on insert, and on update
		// written only when NullCheckOfDeleted() returns false.
		if( !data.NullCheckOfDeleted() ) { // Only update when it is ture or false
			ret.put( StorageField.Deleted.getFieldName() , data.isDeleted() ? 1 : 0 );
		} else if( !isForDBUpdate ) {
			ret.put( StorageField.Deleted.getFieldName() , data.isDeleted() ? 1 : 0 );
		}
		// Score uses the DisplayOrder rule: any negative means absent and becomes -1 on insert.
		if( data.getScore() >= 0 ) {
			ret.put( StorageField.Score.getFieldName() , data.getScore() );
		} else if( !isForDBUpdate ) {
			ret.put( StorageField.Score.getFieldName() , -1 );
		}
		if( data.getKeywords() != null ) {
			ret.put( StorageField.Keywords.getFieldName() , data.getKeywords() );
		} else if( !isForDBUpdate ) {
			ret.putNull( StorageField.Keywords.getFieldName() );	
		}
		if( data.getTitleID() != null ) {
			ret.put( StorageField.TitleID.getFieldName() , data.getTitleID() );
		} else if( !isForDBUpdate ) {
			ret.putNull( StorageField.TitleID.getFieldName() );	
		}
		if( data.getTitle() != null ) {
			ret.put( StorageField.Title.getFieldName() , data.getTitle() );
		} else if( !isForDBUpdate ) {
			ret.putNull( StorageField.Title.getFieldName() );	
		}
		if( data.getAbstract() != null ) {
			ret.put( StorageField.Abstract.getFieldName() , data.getAbstract() );
		} else if( !isForDBUpdate ) {
			ret.putNull( StorageField.Abstract.getFieldName() );	
		}
		if( data.getContent() != null ) {
			ret.put( StorageField.Content.getFieldName() , data.getContent() );
		} else if( !isForDBUpdate ) {
			ret.putNull( StorageField.Content.getFieldName() );	
		}
		if( data.getMajorImage() != null ) {
			ret.put( StorageField.MajorImage.getFieldName() , data.getMajorImage() );
		} else if( !isForDBUpdate ) {
			ret.putNull( StorageField.MajorImage.getFieldName() );	
		}
		if( data.getMinorImage() != null ) {
			ret.put( StorageField.MinorImage.getFieldName() , data.getMinorImage() );
		} else if( !isForDBUpdate ) {
			ret.putNull( StorageField.MinorImage.getFieldName() );	
		}
		if( data.getProviderIcon() != null ) {
			ret.put( StorageField.ProviderIcon.getFieldName() , data.getProviderIcon() );
		} else if( !isForDBUpdate ) {
			ret.putNull( StorageField.ProviderIcon.getFieldName() );	
		}
		if( data.getAuthorIcon() != null ) {
			ret.put( StorageField.AuthorIcon.getFieldName() , data.getAuthorIcon() );
		} else if( !isForDBUpdate ) {
			ret.putNull( StorageField.AuthorIcon.getFieldName() );	
		}
		// The enum constant AuthroID maps to the column named AuthorID.
		if( data.getAuthorID() != null ) {
			ret.put( StorageField.AuthroID.getFieldName() , data.getAuthorID() );
		} else if( !isForDBUpdate ) {
			ret.putNull( StorageField.AuthroID.getFieldName() );	
		}
		if( data.getAuthor() != null ) {
			ret.put( StorageField.Author.getFieldName() , data.getAuthor() );
		} else if( !isForDBUpdate ) {
			ret.putNull( StorageField.Author.getFieldName() );	
		}
		// Only the exact value -1 marks an absent time, and on insert it becomes NULL rather than
		// -1. Another negative such as -2 is written as is, unlike the numeric fields above, which
		// treat any negative as absent.
		if( data.getMajorTime() != -1 ) {
			ret.put( StorageField.MajorTime.getFieldName() , data.getMajorTime() );
		} else if( !isForDBUpdate ) {
			ret.putNull( StorageField.MajorTime.getFieldName() );	
		}
		if( data.getMinorTime() != -1 ) {
			ret.put( StorageField.MinorTime.getFieldName() , data.getMinorTime() );
		} else if( !isForDBUpdate ) {
			ret.putNull( StorageField.MinorTime.getFieldName() );	
		}
		// The URI is stored in its string form, so this column holds text rather than a Uri
		// object.
		if( data.getActionURI() != null ) {
			ret.put( StorageField.ActionURI.getFieldName() , data.getActionURI().toString() );
		} else if( !isForDBUpdate ) {
			ret.putNull( StorageField.ActionURI.getFieldName() );	
		}
		if( data.getClassificationID() != null ) {
			ret.put( StorageField.ClassificationID.getFieldName(), data.getClassificationID() );
		} else if( !isForDBUpdate ) {
			ret.putNull( StorageField.ClassificationID.getFieldName() );	
		}
		if( data.getClassification() != null ) {
			ret.put( StorageField.Classification.getFieldName() , data.getClassification() );
		} else if( !isForDBUpdate ) {
			ret.putNull( StorageField.Classification.getFieldName() );	
		}
		// Rating uses the same negative-means-absent rule, stored as -1 on insert.
		if( data.getRating() >= 0 ) {
			ret.put( StorageField.Rating.getFieldName() , data.getRating() );
		} else if( !isForDBUpdate ) {
			ret.put( StorageField.Rating.getFieldName() , -1 );	
		}
		if( data.getOriginalSource() != null ) {
			ret.put( StorageField.OriginalSource.getFieldName() , data.getOriginalSource() );
		} else if( !isForDBUpdate ) {
			ret.putNull( StorageField.OriginalSource.getFieldName() );	
		}
		if( data.getSocialShareData() != null ) {
			ret.put( StorageField.SocialShareData.getFieldName() , data.getSocialShareData() );
		} else if( !isForDBUpdate ) {
			ret.putNull( StorageField.SocialShareData.getFieldName() );	
		}
		if( data.getRelatedClassificationIDs() != null ) {
			ret.put( StorageField.RelatedClassificationIDs.getFieldName() , data.getRelatedClassificationIDs() );
		} else if( !isForDBUpdate ) {
			ret.putNull( StorageField.RelatedClassificationIDs.getFieldName() );	
		}
		if( data.getRelatedClassifications() != null ) {
			ret.put( StorageField.RelatedClassifications.getFieldName() , data.getRelatedClassifications() );
		} else if( !isForDBUpdate ) {
			ret.putNull( StorageField.RelatedClassifications.getFieldName() );	
		}
		if( data.getLocationInfo() != null ) {
			ret.put( StorageField.LocationInfo.getFieldName() , data.getLocationInfo() );
		} else if( !isForDBUpdate ) {
			ret.putNull( StorageField.LocationInfo.getFieldName() );	
		}
		if( data.getPeriodType() != null ) {
			ret.put( StorageField.PeriodType.getFieldName() , data.getPeriodType() );
		} else if( !isForDBUpdate ) {
			ret.putNull( StorageField.PeriodType.getFieldName() );	
		}		
		if( data.getAdditionalInfo() != null ) {
			ret.put( StorageField.AdditionalInfo.getFieldName() , data.getAdditionalInfo() );
		} else if( !isForDBUpdate ) {
			ret.putNull( StorageField.AdditionalInfo.getFieldName() );	
		}
		return ret;
	}
}
