/*
 * Flattens CommonData objects into ContentValues rows keyed by DataStorageManager.StorageField
 * column names, ready for a content resolver bulk insert. The single-item method reads each getter
 * in turn and maps unset values: null objects become explicit NULL entries, negative counts become
 * -1, and the two flags become 1 or 0. The list method applies that per item and keeps list order,
 * so row i of the array comes from element i of the list.
 */
package com.galdador.leftpage.common;

import android.content.ContentValues;

import com.galdador.leftpage.common.DataStorageManager.StorageField;

import java.util.ArrayList;
import java.util.List;

public class CommonDataConverter {
	/**
	 * An empty list gives an empty array; a null list or a null element throws
	 * NullPointerException from the loop or the first getter, and no partial array is returned.
	 */
	public static ContentValues[] convertCommonDataListToContentValueArray(List<CommonData> contents) {
		List<ContentValues> contentValues = new ArrayList<ContentValues>();

		for(CommonData content : contents) {
			contentValues.add(convertCommonDataToContentValue(content));
		}
		
		// Passing a presized array lets toArray fill it directly instead of allocating a second
		// one.
		return contentValues.toArray(new ContentValues[contentValues.size()]);
	}
	
	/**
	 * Every StorageField key except DataID and Keywords is put on each call, so all rows share one
	 * key set and unset values are written explicitly rather than left out.
	 */
	public static ContentValues convertCommonDataToContentValue(CommonData content) {
		ContentValues contentValues = new ContentValues();
		
		// putNull instead of skipping keeps the key present, so the column is set to NULL rather
		// than omitted from the row.
		if(content.getCategory() != null)
			contentValues.put(StorageField.Category.getFieldName(), content.getCategory());
		else
			contentValues.putNull(StorageField.Category.getFieldName());
		
		if(content.getProvider() != null)
			contentValues.put(StorageField.Provider.getFieldName(), content.getProvider());
		else
			contentValues.putNull(StorageField.Provider.getFieldName());
		
		// Any negative order collapses to -1, e.g. -3 is written as -1; 0 counts as a valid order.
		if(content.getDisplayOrder() >= 0)
			contentValues.put(StorageField.DisplayOrder.getFieldName(), content.getDisplayOrder());
		else
			contentValues.put(StorageField.DisplayOrder.getFieldName(), -1);
		
		// Flags go in as integers, so readers get 1 or 0 back rather than a boolean.
		if(content.isBookmarked())
			contentValues.put(StorageField.Bookmarked.getFieldName(), 1);
		else
			contentValues.put(StorageField.Bookmarked.getFieldName(), 0);
		
		if(content.isDeleted())
			contentValues.put(StorageField.Deleted.getFieldName(), 1);
		else
			contentValues.put(StorageField.Deleted.getFieldName(), 0);
		
		// A non-negative score keeps its double value; the -1 fallback is put as an Integer, so
		// the value type differs between the two branches.
		if(content.getScore() >= 0)
			contentValues.put(StorageField.Score.getFieldName(), content.getScore());
		else
			contentValues.put(StorageField.Score.getFieldName(), -1);
		
		if(content.getTitleID() != null)
			contentValues.put(StorageField.TitleID.getFieldName(), content.getTitleID());
		else
			contentValues.putNull(StorageField.TitleID.getFieldName());
		
		if(content.getTitle() != null)
			contentValues.put(StorageField.Title.getFieldName(), content.getTitle());
		else
			contentValues.putNull(StorageField.Title.getFieldName());
		
		if(content.getAbstract() != null)
			contentValues.put(StorageField.Abstract.getFieldName(), content.getAbstract());
		else
			contentValues.putNull(StorageField.Abstract.getFieldName());
		
		if(content.getContent() != null)
			contentValues.put(StorageField.Content.getFieldName(), content.getContent());
		else
			contentValues.putNull(StorageField.Content.getFieldName());
		
		if(content.getMajorImage() != null)
			contentValues.put(StorageField.MajorImage.getFieldName(), content.getMajorImage());
		else
			contentValues.putNull(StorageField.MajorImage.getFieldName());
		
		if(content.getMinorImage() != null)
			contentValues.put(StorageField.MinorImage.getFieldName(), content.getMinorImage());
		else
			contentValues.putNull(StorageField.MinorImage.getFieldName());
		
		if(content.getProviderIcon() != null)
			contentValues.put(StorageField.ProviderIcon.getFieldName(), content.getProviderIcon());
		else
			contentValues.putNull(StorageField.ProviderIcon.getFieldName());
		
		if(content.getAuthorIcon() != null)
			contentValues.put(StorageField.AuthorIcon.getFieldName(), content.getAuthorIcon());
		else
			contentValues.putNull(StorageField.AuthorIcon.getFieldName());
		
		// StorageField.AuthroID supplies the column name "AuthorID".
		if(content.getAuthorID() != null)
			contentValues.put(StorageField.AuthroID.getFieldName(), content.getAuthorID());
		else
			contentValues.putNull(StorageField.AuthroID.getFieldName());
		
		if(content.getAuthor() != null)
			contentValues.put(StorageField.Author.getFieldName(), content.getAuthor());
		else
			contentValues.putNull(StorageField.Author.getFieldName());
		
		// Unlike display order, score and rating, only exactly -1 counts as unset here: a time of
		// -5 is stored as -5, while -1 becomes NULL.
		if(content.getMajorTime() != -1)
			contentValues.put(StorageField.MajorTime.getFieldName(), content.getMajorTime());
		else
			contentValues.putNull(StorageField.MajorTime.getFieldName());
		
		if(content.getMinorTime() != -1)
			contentValues.put(StorageField.MinorTime.getFieldName(), content.getMinorTime());
		else
			contentValues.putNull(StorageField.MinorTime.getFieldName());
		
		// The Uri is stored through toString, so readers get a plain string back and need
		// Uri.parse to rebuild it.
		if(content.getActionURI() != null)
			contentValues.put(StorageField.ActionURI.getFieldName(), content.getActionURI().toString());
		else
			contentValues.putNull(StorageField.ActionURI.getFieldName());
		
		if(content.getClassificationID() != null)
			contentValues.put(StorageField.ClassificationID.getFieldName(), content.getClassificationID());
		else
			contentValues.putNull(StorageField.ClassificationID.getFieldName());
		
		if(content.getClassification() != null)
			contentValues.put(StorageField.Classification.getFieldName(), content.getClassification());
		else
			contentValues.putNull(StorageField.Classification.getFieldName());
		
		// Same rule as display order: 0 and above is stored, anything negative is written as -1.
		if(content.getRating() >= 0)
			contentValues.put(StorageField.Rating.getFieldName(), content.getRating());
		else
			contentValues.put(StorageField.Rating.getFieldName(), -1);
		
		if(content.getOriginalSource() != null)
			contentValues.put(StorageField.OriginalSource.getFieldName(), content.getOriginalSource());
		else
			contentValues.putNull(StorageField.OriginalSource.getFieldName());
		
		if(content.getSocialShareData() != null)
			contentValues.put(StorageField.SocialShareData.getFieldName(), content.getSocialShareData());
		else
			contentValues.putNull(StorageField.SocialShareData.getFieldName());
		
		if(content.getRelatedClassificationIDs() != null)
			contentValues.put(StorageField.RelatedClassificationIDs.getFieldName(), content.getRelatedClassificationIDs());
		else
			contentValues.putNull(StorageField.RelatedClassificationIDs.getFieldName());
		
		if(content.getRelatedClassifications() != null)
			contentValues.put(StorageField.RelatedClassifications.getFieldName(), content.getRelatedClassifications());
		else
			contentValues.putNull(StorageField.RelatedClassifications.getFieldName());
		
		if(content.getLocationInfo() != null)
			contentValues.put(StorageField.LocationInfo.getFieldName(), content.getLocationInfo());
		else
			contentValues.putNull(StorageField.LocationInfo.getFieldName());
		
		if(content.getPeriodType() != null)
			contentValues.put(StorageField.PeriodType.getFieldName(), content.getPeriodType());
		else
			contentValues.putNull(StorageField.PeriodType.getFieldName());
		
		if(content.getAdditionalInfo() != null)
			contentValues.put(StorageField.AdditionalInfo.getFieldName(), content.getAdditionalInfo());
		else
			contentValues.putNull(StorageField.AdditionalInfo.getFieldName());
		
		// A fresh ContentValues is built per call and not kept here, so callers own it.
		return contentValues;
	}
}
