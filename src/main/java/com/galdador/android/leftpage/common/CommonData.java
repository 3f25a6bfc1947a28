/*
 * Holds the fields of one content item as a mutable bean, using -1 or null to mean a value is
 * unset. bookmarked and deleted are nullable Booleans that read as false while unset. Several
 * fields (score, abstract, minorImage, minorTime, locationInfo, periodType, additionalInfo,
 * displayOrder and the two flags) have getters but no setters here, and dataID has neither. Two
 * nested enums pair each category and provider constant with an int id and a display label.
 */
package com.galdador.android.leftpage.common;

import android.net.Uri;

public class CommonData {
	/**
	 * Numeric fields use -1 as their not-set value, so callers must treat -1 from getDisplayOrder,
	 * getScore, getRating or the time getters as absent.
	 */
	private int dataID = -1;
	private String category = null;
	private String provider = null;
	private int displayOrder = -1;
	
	/**
	 * Boxed so that unset (null) can be told apart from false through the NullCheckOf methods.
	 */
	private Boolean bookmarked = null;
	private Boolean deleted = null;
	private double score = -1;
	private String keywords = null;
	
	private String titleID = null;
	private String title = null;
	private String _abstract = null;
	private String content = null;
	
	private String majorImage = null;
	
	private String minorImage = null;
	
	private String providerIcon = null;
	
	private String authorIcon = null;
	private String authorID = null;
	private String author = null;
	
	private long majorTime = -1;
	
	private long minorTime = -1;
	
	private Uri actionURI = null;
	
	private String classificationID = null;
	private String classification = null;
	private int rating = -1;
	private String originalSource = null;
	
	private String socialShareData =null;
	private String relatedClassificationIDs = null;
	private String relatedClassifications = null;
	
	private String locationInfo = null;
	
	private String periodType = null;
	
	private String additionalInfo = null;

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getProvider() {
		return provider;
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}

	public int getDisplayOrder() {
		return displayOrder;
	}

	public boolean NullCheckOfBookmarked() {
		return this.bookmarked == null;
	}
	
	/**
	 * Reads the null check first because unboxing a null Boolean would throw NullPointerException.
	 */
	public boolean isBookmarked() {
		boolean b = false;
		b = NullCheckOfBookmarked() ? false : bookmarked;
		return b;
	}

	public boolean NullCheckOfDeleted() {
		return this.deleted == null;
	}
	
	/**
	 * Same null-as-false rule as isBookmarked.
	 */
	public boolean isDeleted() {
		boolean b = false;
		b = NullCheckOfDeleted() ? false : deleted;
		return b;
	}
	
	public double getScore() {
		return score;
	}

	public String getKeywords() {
		return keywords;
	}

	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}

	public String getTitleID() {
		return titleID;
	}

	public void setTitleID(String titleID) {
		this.titleID = titleID;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAbstract() {
		return _abstract;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getMajorImage() {
		return majorImage;
	}

	public void setMajorImage(String majorImage) {
		this.majorImage = majorImage;
	}

	public String getMinorImage() {
		return minorImage;
	}

	public String getProviderIcon() {
		return providerIcon;
	}

	public void setProviderIcon(String providerIcon) {
		this.providerIcon = providerIcon;
	}

	public String getAuthorIcon() {
		return authorIcon;
	}

	public void setAuthorIcon(String authorIcon) {
		this.authorIcon = authorIcon;
	}

	public String getAuthorID() {
		return authorID;
	}

	public void setAuthorID(String authorID) {
		this.authorID = authorID;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public long getMajorTime() {
		return majorTime;
	}

	/**
	 * The time is a long with -1 for unset; its unit is not fixed by this class.
	 */
	public void setMajorTime(long date) {
		this.majorTime = date;
	}

	public long getMinorTime() {
		return minorTime;
	}
	
	public Uri getActionURI() {
		return actionURI;
	}

	public void setActionURI(Uri uri) {
		this.actionURI = uri;
	}

	public String getClassificationID() {
		return classificationID;
	}

	public void setClassificationID(String classificationID) {
		this.classificationID = classificationID;
	}

	public String getClassification() {
		return classification;
	}

	public void setClassification(String classification) {
		this.classification = classification;
	}

	public int getRating() {
		return rating;
	}

	public void setRating(int rating) {
		this.rating = rating;
	}
	
	public String getOriginalSource() {
		return originalSource;
	}
	
	public void setOriginalSource(String src) {
		originalSource = src;
	}
	
	public String getSocialShareData() {
		return socialShareData;
	}
	
	public void setSocialShareData(String socialShareData) {
		this.socialShareData = socialShareData;
	}
	
	public String getRelatedClassificationIDs() {
		return relatedClassificationIDs;
	}
	
	public void setRelatedClassificationIDs(String relatedClassificationIDs) {
		this.relatedClassificationIDs = relatedClassificationIDs;
	}

	public String getRelatedClassifications() {
		return relatedClassifications;
	}
	
	public void setRelatedClassifications(String relatedClassifications) {
		this.relatedClassifications = relatedClassifications;
	}
	
	public String getLocationInfo() {
		return this.locationInfo;
	}
	
	public String getPeriodType(){
		return this.periodType;
	}
	
	public String getAdditionalInfo(){
		return this.additionalInfo;
	}

	/**
	 * Category ids run from 0 to 8; the id is stored but has no getter here.
	 */
	public enum Category {
		UNKNOWN_CATEGORY(0, "UnknownCategory"),
		NEWS(1, "News"),
		SOCIAL(2, "Social"),
		WEATHER(3, "Weather"),
		CALENDAR(4, "Calendar"),
		APP(5, "App"),
		PROMOTION(6, "Promotion"),
		TUTORIAL(7, "Tutorial"),
		EMERGENCY(8, "Emergency");
		
		private int id;
		private String name;
		Category(int id, String name) {
			this.id = id;
			this.name = name;
		}
		
		/**
		 * Returns the mixed-case label, not Enum.name(): NEWS.getName() is "News" while
		 * NEWS.name() is "NEWS".
		 */
		public String getName() {
			return this.name;
		}
	}
	
	/**
	 * Each id's upper byte, id >> 8, equals a Category id and the low byte counts from 1 within
	 * that group, e.g. 514 >> 8 = 2 (SOCIAL) and 1794 = 7 * 256 + 2 (TUTORIAL).
	 */
	public enum Provider {
		UNKNOWN_PROVIDER(0, "UnknownProvider"),
		
		NewsRepublic(257, "NewsRepublic"),
		Facebook(513, "Facebook"), 
		Twitter(514, "Twitter"), 
		Instagram(515, "Instagram"),
		Youtube(516, "Youtube"),
		
		AccuWeather(769, "AccuWeather"),
		
		GoogleCalendar(1025, "GoogleCalendar"),
		
		AppSuggestion(1281, "AppSuggestion"),
		DefaultAppSuggestion(1282, "DefaultAppSuggestion"),
		
		Advertisement(1537, "Advertisement"),
		AppPromotion(1538, "AppPromotion"),
		Campaign(1539, "Campaign"),
		
		Tutorial(1793, "Tutorial"),
		OOBETutorial(1794, "OOBETutorial"),
		
		Emergency(2049, "Emergency")
		;
		
		private int id;
		private String name;
		Provider(int id, String name) {
			this.id = id;
			this.name = name;
		}
		
		/**
		 * Returns the label given at construction, which for UNKNOWN_PROVIDER is "UnknownProvider"
		 * rather than its constant name.
		 */
		public String getName() {
			return this.name;
		}
	}
	
}
