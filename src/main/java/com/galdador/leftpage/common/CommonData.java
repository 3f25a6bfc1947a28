/*
 * Holds one left-page item as a mutable bean whose fields start at sentinel values (-1 for
 * numbers, null for objects, false for flags) that mean "unset". CommonDataConverter reads the
 * getters to build a ContentValues row and turns these sentinels into -1, 0 or SQL NULL, so the
 * defaults chosen here decide what an unset field becomes in storage. Two nested enums pair
 * numeric ids with display names for categories and providers.
 */
package com.galdador.leftpage.common;

import android.net.Uri;

public class CommonData {
	private int dataID = -1;
	private String category = null;
	private String provider = null;
	/**
	 * Negative means unset; the converter writes any negative order as -1, e.g. -7 is stored as
	 * -1, while 0 is a real position.
	 */
	private int displayOrder = -1;
	/**
	 * The converter stores this flag as the integer 1 or 0, not as a boolean.
	 */
	private boolean bookmarked = false;
	private boolean deleted = false;
	
	/**
	 * Any negative score is written as -1 by the converter, while 0.0 counts as a real score and
	 * is stored unchanged.
	 */
	private double score = -1.0;
	private String keywords = null;
	
	private String titleID = null;
	private String title = null;
	private String abstractText = null;
	private String content = null;
	private String majorImage = null;
	private String minorImage = null;
	private String providerIcon = null;
	private String authorIcon = null;
	private String authorID = null;
	private String author = null;
	/**
	 * Only exactly -1 means unset and becomes NULL when written; other negatives such as -2 are
	 * stored as given.
	 */
	private long majorTime = -1;
	private long minorTime = -1;
	/**
	 * Kept here as a Uri, but written to storage as its string form.
	 */
	private Uri actionURI = null;
	private String classificationID = null;
	private String classification = null;
	/**
	 * Same convention as displayOrder: 0 and above is stored as is, any negative becomes -1.
	 */
	private int rating = -1;
	private String originalSource = null;
	private String socialShareData = null; 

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

	public boolean isBookmarked() {
		return bookmarked;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public double getScore() {
		return score;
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

	/**
	 * Backs the Abstract column; the field is named abstractText because abstract is a Java
	 * keyword.
	 */
	public String getAbstract() {
		return abstractText;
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

	public void setMajorTime(long majorTime) {
		this.majorTime = majorTime;
	}

	public long getMinorTime() {
		return minorTime;
	}

	public Uri getActionURI() {
		return actionURI;
	}

	public void setActionURI(Uri actionURI) {
		this.actionURI = actionURI;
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

	public void setOriginalSource(String originalSource) {
		this.originalSource = originalSource;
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
		return locationInfo;
	}

	public String getPeriodType() {
		return periodType;
	}

	public String getAdditionalInfo() {
		return additionalInfo;
	}

	/**
	 * Each constant pairs a numeric id with a display name; getName returns that name, not
	 * Enum.name(), so NEWS yields "News" rather than "NEWS".
	 */
	public enum Category {
		UNKNOWN_CATEGORY(0, "UnknownCategory"),
		NEWS(1, "News"),
		SOCIAL(2, "Social"),
		WEATHER(3, "Weather"),
		CALENDAR(4, "Calendar"),
		APP(5, "App"),
		PROMOTION(6, "Promotion"),
		TUTORIAL(7, "Tutorial");
		
		private int id;
		private String name;
		
		private Category(int id, String name) {
			this.id = id;
			this.name = name;
		}
		
		public String getName() {
			return name;
		}
	}
	
	/**
	 * The high byte of every id equals the id of a Category constant, e.g. 0x0301 has high byte 3,
	 * matching WEATHER(3); getName returns the paired display string.
	 */
	public enum Provider {
		UNKNOWN_PROVIDER(0x0000, "UnknownProvider"),
		NewsRepublic(0x0101, "NewsRepublic"),
		Facebook(0x0201, "Facebook"),
		Twitter(0x0202, "Twitter"),
		Instagram(0x0203, "Instagram"),
		Youtube(0x0204, "Youtube"),
		AccuWeather(0x0301, "AccuWeather"),
		GoogleCalendar(0x0401, "GoogleCalendar"),
		AppSuggestion(0x0501, "AppSuggestion"),
		Advertisement(0x0601, "Advertisement"),
		AppPromotion(0x0602, "AppPromotion"),
		Tutorial(0x0701, "Tutorial");
		
		private int id;
		private String name;
		
		private Provider(int id, String name) {
			this.id = id;
			this.name = name;
		}
		
		public String getName() {
			return name;
		}
	}
}
