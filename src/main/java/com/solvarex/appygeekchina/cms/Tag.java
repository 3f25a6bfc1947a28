/*
 * Models a tag as an Item: an id, name, region, counts, a short flow of news with media, and a
 * list of activities. makeTag builds a tag from a news list and writes -1 into position, width and
 * height; updateTag then copies those fields, the flow and the larger-magnitude topIdx and lastIdx
 * from the tag being replaced. Ids of -1000 and below get their names from NAME_IDS, and the is*
 * predicates switch behaviour on specific ids. The comparators order tags by name, count, weight
 * or packed screen position, and the parcel code writes and reads fields in one matching order.
 */
package com.solvarex.appygeekchina.cms;

import android.content.Context;
import android.ext.app.Application;
import android.ext.text.StringUtils;
import android.ext.util.IntArray;
import android.os.Parcel;
import android.os.Parcelable;

import com.solvarex.appygeekchina.BaseActivity;
import com.solvarex.appygeekchina.Config;
import com.solvarex.appygeekchina.R;
import com.solvarex.appygeekchina.social.RSS;

import java.util.ArrayList;
import java.util.Comparator;

public class Tag extends Item implements Parcelable, Comparable {

	public int id;
	public String name;
	public int regionId;
	public int count, newCount;
	public int weight;
	public int position, _position;
	public int width, height;
	public ArrayList<News> flow;
	public ArrayList<Activity_> activities;
	public int topIdx, lastIdx;
	
	Tag() {};
	
	/*
	 * Item
	 */
	
	@Override
	public long getId() {
		return id;
	}
	
	@Override
	public int getType() {
		return 1;
	}
	
	@Override
	public long getDate() {
		// Uses the first activity's timestamp, or 0 when the list is empty; makeTag and the parcel
		// creator both give activities a non-null list.
		return activities.size() > 0 ? activities.get(0).timestamp : 0L;
	}
	
	@Override
	public Tag getTag() {
		return this;
	}
	
	@Override
	public Activity_ getActivity_() {
		return activities.size() > 0 ? activities.get(0) : null;
	}
	
	/*
	 * Special
	 */
	
	public static int SURVEYS = 0;
	public static int FAQ = 0;
	
	public static boolean isFake(int tagId) {
		// Ids of -1000 and below map into NAME_IDS at index -tagId - 1000.
		return tagId <= -1000;
	}
	
	/**
	 * Has 27 entries, so getName covers ids from -1000 (index 0) down to -1026 (index 26); a 0
	 * entry has no string resource.
	 */
	private static final int[] NAME_IDS = {
		R.string.tag_all_news, R.string.tag_scan, R.string.tag_saved_news, R.string.tag_breaking_news, 0, R.string.tag_top_news, R.string.tag_most_rated, 0,
		R.string.tag_photos, R.string.tag_videos, 0, 0, 0, 0, R.string.tag_one_feed, R.string.tag_digest,
		R.string.tag_profile, R.string.tag_trending, R.string.tag_most_commented, R.string.tag_trending, R.string.tag_top10_news, R.string.tag_top10_topics,
		R.string.tag_video_news, R.string.tag_startup_news, R.string.tag_videos, R.string.tag_activities, R.string.tag_social
	};
	
	public static String getName(Context context, int tagId) {
		String name;
		if (isFake(tagId)) {
			// Example: -1005 reads NAME_IDS[5], the top-news string.
			name = context.getString(NAME_IDS[-tagId - 1000]);
		}
		else {
			name = null;
		}
		return name;
	}
	
	public static String getSubtitle(Context context, int tagId, int sectionIdx) {
		String subtitle;
		switch(tagId) {
			case -1006:
				// sectionIdx 0 gives the generic all label; any higher index names the mood that
				// API returns for that index.
				subtitle = sectionIdx > 0 ? API.getMood(context, sectionIdx).name : context.getString(R.string.all);
				break;
			case -1020: // Rainbow Tops
				subtitle = context.getString(sectionIdx == 0 ? R.string.tag_top10_news_subtitle : R.string.tag_top10_topics_subtitle);
				break;
			case -1022:

				subtitle = context.getString(R.string.tag_video_news_subtitle);

				break;
			default:
				subtitle = null;
				break;
		}
		return subtitle;
	}
	
	public String getSubtitle(Context context, int sectionIdx) {
		return getSubtitle(context, id, sectionIdx);
	}
	
	public String getMediaUrl() {
		// Prefers the media url of the tag's event; without one it falls back to the first media
		// of the first flow item, else null.
		Event event = API.getEvent(this);
		String mediaUrl;
		if (event != null && event.mediaUrl != null) {
			mediaUrl = event.mediaUrl;
		}
		else {
			if (flow.size() > 0 && flow.get(0).medias.size() > 0) {
				mediaUrl = flow.get(0).medias.get(0).url;
			} 
			else {
				mediaUrl = null;
			}
		}
		return mediaUrl;
	}
	
	/*
	 * Factory
	 */
	
	public static ArrayList<News> getFlow(Iterable<News> news, int maxCount) {
		ArrayList<News> flow = new ArrayList<News>();
		int i = 0;
		for (News item : news) {
			// Stops as soon as maxCount items are kept, so later elements are never examined.
			if (flow.size() >= maxCount) {
				break;
			}
			// i counts every element, nulls included, so only the element at position 0 is dropped
			// for a non-zero editoType.
			boolean editoNeverAhead = i++ == 0 && item != null && item.editoType != 0;
			// Kept items are non-null, have at least one media, a non-empty title and are not
			// sponsored.
			if (!editoNeverAhead && item != null && item.medias.size() > 0 && !item.title.equals("") && !item.isSponsored()) {
				flow.add(item);
			}
		}
		return flow;
	}
	
	public static int getTopIdx(Iterable<News> news) {
		int topIdx = 0;
		for (News item : news) {
			// Keeps the id with the largest magnitude but its own sign: ids 5, -12, 8 give -12.
			// Nulls are skipped, ties keep the earlier id, and an empty list gives 0.
			if (item != null && Math.abs(item.id) > Math.abs(topIdx)) {
				topIdx = item.id;
			}
		}
		return topIdx;
	}
	
	public static Tag makeTag(int id, String name, int regionId, ArrayList<News> flow) {
		// Uses the application instance as the Context for name lookup.
		return makeTag(Application.getInstance(), id, name, regionId, flow);
	}
	
	public static Tag makeTag(Context context, int id, String name, int regionId, ArrayList<News> flow) {
		Tag tag = new Tag();
		{
			tag.id = id;
			tag.name = isFake(id) ? getName(context, id) : name;
			tag.regionId = regionId != 0 ? regionId : API.getRegionId();
			// -1 when flow is null, 0 for an empty list.
			tag.count = flow != null ? flow.size() : -1;
			tag.newCount = 0;
			tag.weight = 0;
			tag.position = -1;
			tag.width = tag.height = -1;
			// The flow keeps at most three displayable items, while count reflects the full list
			// size.
			tag.flow = flow != null ? getFlow(flow, 3) : new ArrayList<News>();
			tag.activities = new ArrayList<Activity_>();
			// getTopIdx runs only when count is positive, so a null flow never reaches it.
			tag.topIdx = tag.count > 0 ? getTopIdx(flow) : 0;
			tag.lastIdx = tag.topIdx;
		}
		return tag;
	}
	
	public static Tag updateTag(Tag newTag, Tag oldTag) {
		// -1 is the unset value makeTag writes, so a fresh tag inherits the old layout while a set
		// value on the new tag wins.
		if (newTag.position == -1) {
			newTag.position = oldTag.position;
		}
		// makeTag never sets _position, so it always comes from the old tag.
		newTag._position = oldTag._position;
		if (newTag.width == -1) {
			newTag.width = oldTag.width;
		}
		if (newTag.height == -1) {
			newTag.height = oldTag.height;
		}
		// An empty new flow keeps the old display items instead of clearing them.
		if (newTag.flow.size() == 0) {
			newTag.flow = oldTag.flow;
		}
		// Keeps the larger magnitude as getTopIdx does; ties keep the old value. Example: new -3,
		// old 7 gives 7.
		newTag.topIdx = Math.abs(newTag.topIdx) > Math.abs(oldTag.topIdx) ? newTag.topIdx : oldTag.topIdx;
		newTag.lastIdx = Math.abs(newTag.lastIdx) > Math.abs(oldTag.lastIdx) ? newTag.lastIdx : oldTag.lastIdx;
		return newTag;
	}
	
	/*
	 * Logical
	 */
	
	public boolean isFake() {
		return id <= -1000;
	}

	public boolean isSpecial() {
		return id < 0;
	}
	
	public boolean isCategory() {
		return weight == 1000;
	}
	
	public boolean isAggregate() {
		return id == -1014 || id == -1015 || id == -1009 || id == -1001;
	}
	
	public boolean isSorted() {
		return id == -1015 || id == -1006 || id == -1024 || id == -1022 || isTrending() || id == -1018 || id == -1016;
	}
	
	public boolean isPhotos() {
		// -1008, or any id listed by API.getGalleryTagIds, counts as photos.
		return id == -1008 || IntArray.indexOf(API.getGalleryTagIds(), id) != -1;
	}
	
	public boolean isVideos() {
		return id == -1009 || id == -1024 || id == -1022;
	}
	
	public boolean isGallery() {
		// -1022 is a video id yet is excluded here.
		return (isPhotos() || isVideos()) && id != -1022;
	}
	
	public boolean isTrending() {
		return id == -1017 || id == -1020;
	}
	
	public boolean isEvent() {
		// A flag icon url excludes the tag from events and instead makes isInternational true.
		return API.getEvent(this) != null && API.getTagFlagIconUrl(this) == null;
	}
	
	public boolean isWebEvent() {
		Event event = API.getEvent(this);
		// Only an event with exactly one section, and that section carrying a url, qualifies.
		return event != null && event.sections.size() == 1 && event.sections.get(0).url != null;
	}
	
	public boolean isInternational() {
		return regionId != API.getRegionId() || API.getTagFlagIconUrl(this) != null;
	}
	
	public boolean isRainbow() {
		return (id == -1020 || id == -1022 || id == -1023);
	}

	public boolean isRSS() {
		return RSS.isTag(id);
	}

	public boolean isAdvertisable() {
		return id != -1015 && !isGallery() && id != -1020 && id != -1002 && !isRSS();
	}
	
	public boolean isAggregable() {
		return !isFake() && !isGallery() && !isWebEvent() && !isRSS();
	}
	
	public boolean isFavoritable() {
		return id != -1014 && id != -1015 && id != -1024 && id != -1016 && id != -1019 && id != -1021 && id != -1025 && id != -1002;
	}
	
	public boolean isTaggable() {
		// Always false while BaseActivity.isJapan() holds, whatever the tag.
		return id != -1014 && id != -1015 && id != -1006 && id != -1016 && !isTrending() && !isGallery() && id != -1018 && id != -1025 && id != -1026 && !isWebEvent() && !isInternational() && !isRSS() && !BaseActivity.isJapan();
	}
	
	public boolean isProfilable() {
		return true;
	}
	
	public boolean isFilterable() {
		return id != -1015 && id != -1006 && !isTrending() && !isPhotos() && id != -1018 && id != -1016 && id != -1025 && id != -1026 && id != -1002 && !isWebEvent() && !isRSS();
	}
	
	public boolean isExtendable() {
		return !isSpecial() && !isGallery() && !isEvent() && !isInternational() && !isRSS();
	}
	
	public boolean isNotifiable() {
		// -1015 and -1003 pass even though -1015 is both aggregate and sorted; other ids pass
		// unless they match one of the exclusions.
		return id == -1015 || id == -1003 || !(isAggregate() || isSorted() || id == -1025 || id == -1026 || id == -1002 || isWebEvent());
	}
	
	public boolean isOfflinable() {
		return !isVideos() && id != -1026 && id != -1002 && !isWebEvent();
	}
	
	/*
	 * Equality
	 */
	
	public int compareTo(Object object) {
		// Casts the argument, so a non-Tag throws ClassCastException.
		return ORDER_BY_NAME.compare(this, (Tag) object);
	}
	
	public boolean equals(Object object) {
		// Equality goes by id alone, matching the comparators, which return 0 for equal ids.
		return object instanceof Tag && ((Tag) object).id == id;
	}
	
	public static final Comparator<Tag> ORDER_BY_NAME = new Comparator<Tag>() {
        
		@Override
		public int compare(Tag lhs, Tag rhs) {
        	int order = 0;
        	if (lhs == null || rhs == null) {
                // Nulls sort after tags: a null lhs with a non-null rhs gives 1, the reverse -1,
                // two nulls 0.
                order = rhs != null ? 1 : lhs != null ? -1 : order;	
        	}
        	else if (lhs.id == rhs.id) {
        		// Equal
        	}
        	else {
                order = StringUtils.compareToNormalized(lhs.name, rhs.name);
                // Equal normalized names fall back to the id difference, so two distinct ids never
                // compare as 0.
                order = order != 0 ? order : lhs.id - rhs.id;
        	}
        	return order;
        }
    }; 
	
	public static final Comparator<Tag> ORDER_BY_COUNT = new Comparator<Tag>() {

		@Override
        public int compare(Tag lhs, Tag rhs) {
        	int order = 0;
        	if (lhs == null || rhs == null) {
                order = rhs != null ? 1 : lhs != null ? -1 : order;	
        	}
        	else if (lhs.id == rhs.id) {
        		// Equal
        	}
        	else {
	            // Higher count first: rhs.count - lhs.count puts a count of 10 before 4; equal
	            // counts fall back to name order.
	            order = lhs.count != rhs.count ? rhs.count - lhs.count : ORDER_BY_NAME.compare(lhs, rhs);
        	}
        	return order;
        }
	};
	
	public static final Comparator<Tag> ORDER_BY_WEIGHT = new Comparator<Tag>() {

		@Override
        public int compare(Tag lhs, Tag rhs) {
        	int order = 0;
        	if (lhs == null || rhs == null) {
                order = rhs != null ? 1 : lhs != null ? -1 : order;	
        	}
        	else if (lhs.id == rhs.id) {
        		// Equal
        	}
        	else {
        		// Higher weight first, with name order breaking ties.
        		order = lhs.weight != rhs.weight ? rhs.weight - lhs.weight : ORDER_BY_NAME.compare(lhs, rhs);
        	}
        	return order;
        }
	};
	
	public static class ORDER_BY_POSITION implements Comparator<Tag> {
		
		private int type;
		
		public ORDER_BY_POSITION(Context context) {
			boolean isTablet = Config.isTablet(context);
			boolean isLandscape = Config.isLandscape(context);
			if (isTablet) {
				// type holds two bits: 2 for tablet and 1 for landscape, giving the values 0 to 3
				// that position() switches on.
				type |= 2;
			}
			if (isLandscape) {
				type |= 1;
			}
        }
		
		private static int swap(int position) {
			int positionType = position >> 16;
			int positionX = position & 0xff;
			int positionY = (position >> 8) & 0xff;
			// Keeps the upper 16 bits and exchanges the two low bytes: 0x00010203 becomes
			// 0x00010302, and -1 stays -1.
			return (positionType << 16) | (positionX << 8) | (positionY << 0);
		}
		
		private static int left(int position) {
			// Arithmetic shift returns the signed upper 16 bits: 0x00050003 gives 5, and -1 stays
			// -1.
			return (position << 0) >> 16;
		}
		
		private static int right(int position) {
			// Returns the lower 16 bits sign-extended: 0x00050003 gives 3, and 0xFFFF gives -1,
			// the same value compare treats as no position.
			return (position << 16) >> 16;
		}
		
		private int position(Tag tag) {
			int position;
			switch(type) {
				case 3: // Tablet in Landscape
					position = swap(tag.position);
					break;
				case 2: // Tablet in Portrait
					position = tag.position;
					break;
				case 1: // Phone in Landscape
					position = right(tag.position);
					break;
				case 0: // Phone in Portrait
					position = left(tag.position);
					break;
				default:
					position = -1;
					break;
			}
			return position;
		}
		
		public int compare(Tag lhs, Tag rhs) {
        	// Every branch below overwrites this starting value.
        	int order = 1;
        	if (lhs == null || rhs == null) {
                order = rhs != null ? 1 : lhs != null ? -1 : 0;	
        	}
        	else if (lhs.id == rhs.id) {
        		order = 0;
        	}
        	else {
        		int lhsPosition = position(lhs);
        		int rhsPosition = position(rhs);
        		// Tags with a position come before tags without; between positioned tags the
        		// smaller position leads, then _position, then name.
        		if (lhsPosition != -1 && rhsPosition != -1) {
        			if (lhsPosition != rhsPosition) {
        				return lhsPosition - rhsPosition;
        			}
        			order = lhs._position != rhs._position ? lhs._position - rhs._position : ORDER_BY_NAME.compare(lhs, rhs);
        		}
        		else {
        			if (lhsPosition != -1) {
        				order = -1;
        			}
        			else if (rhsPosition != -1) {
        				order = 1;
        			}
        			else {
        				order = lhs._position != rhs._position ? lhs._position - rhs._position : ORDER_BY_NAME.compare(lhs, rhs);
        			}
        		}
        	}
        	return order;
        }
	};
	
	@Override
	public String toString() {
		return name;
	}
	
	/*
	 * Parcelable
	 */

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// createFromParcel must read these fields in exactly this order; _position is not written,
		// so it reads back as 0.
		out.writeInt(id);
		out.writeString(name);
		out.writeInt(regionId);
		out.writeInt(count);
		out.writeInt(newCount);
		out.writeInt(weight);
		out.writeInt(position);
		out.writeInt(width);
		out.writeInt(height);
		out.writeList(flow);
		out.writeList(activities);
		out.writeInt(topIdx);
		out.writeInt(lastIdx);
	}

    public static final Parcelable.Creator<Tag> CREATOR = new Parcelable.Creator<Tag>() {

		@Override
        public Tag createFromParcel(Parcel in) {
            Tag tag = new Tag();
            tag.id = in.readInt();
            tag.name = in.readString();
            tag.regionId = in.readInt();
            tag.count = in.readInt();
            tag.newCount = in.readInt();
            tag.weight = in.readInt();
            tag.position = in.readInt();
            tag.width = in.readInt();
            tag.height = in.readInt();
            tag.flow = new ArrayList<News>();
            // readList rebuilds the News and Activity_ elements with the creator's class loader.
            in.readList(tag.flow, getClass().getClassLoader());
            tag.activities = new ArrayList<Activity_>();
            in.readList(tag.activities, getClass().getClassLoader());
            tag.topIdx = in.readInt();
            tag.lastIdx = in.readInt();
            return tag;
        }
        
		@Override
        public Tag[] newArray(int size) {
        	return new Tag[size];
        }
    };

}
