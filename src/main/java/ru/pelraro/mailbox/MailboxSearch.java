/*
 * Holds a set of mail search criteria: text, sender, recipient, subject, flagged, unread,
 * attachments, folder and date range. It also carries a database id and paging counters that can
 * change. Instances come from the Builder, which lowercases text fields and splits dates into
 * day/month/year holders. Instances move between components as Parcelable or Serializable. For
 * HTTP, the object hands itself to HttpMethod.parseGetParams, and its fields carry @Param names
 * and getter names. acceptVisitor walks the criteria that are set, in a fixed order. Nested
 * helpers turn end dates into seconds and map filter values between string codes and booleans.
 */
package ru.pelraro.mailbox;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;

import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.Param;
import ru.pelraro.mailbox.content.Identifier;
import ru.pelraro.mailbox.content.MailBoxFolder;

import unnamed.ParamsProvider;

/**
 * Every new field has to be written in writeToParcel and read in the Parcel constructor, in the
 * same position. The copy constructor needs it too, or the field is silently lost when the object
 * is parcelled or copied.
 */
public class MailboxSearch implements Parcelable, ParamsProvider, Serializable, Comparable<MailboxSearch>, Identifier<Integer> {

	private static final long serialVersionUID = 4364143286930474003L;

	public static final String QUERY_PARAM_SEARCH_TEXT = "q_query";
	public static final String QUERY_PARAM_FLAG = "q_flag";
	public static final String QUERY_PARAM_READ = "q_read";
	public static final String QUERY_PARAM_WITH_ATTACHMENTS = "q_attach";
	public static final String QUERY_PARAM_TO = "q_to";
	public static final String QUERY_PARAM_FROM = "q_from";
	public static final String QUERY_PARAM_SUBJECT = "q_subj";
	public static final String QUERY_PARAM_FOLDER = "q_folder";
	/**
	 * The read and flag filters share the codes "2" and "1" with opposite meanings. The getters
	 * below pick the code for each field, and QueryParamsConverter holds the same pairs.
	 */
	public static final String QUERY_PARAM_VALUE_ONLY_UNREAD = "2";
	public static final String QUERY_PARAM_VALUE_ONLY_READ = "1";
	public static final String QUERY_PARAM_VALUE_ONLY_FLAGGED = "2";
	public static final String QUERY_PARAM_VALUE_ONLY_UN_FLAGGED = "1";
	public static final String QUERY_PARAM_VALUE_ONLY_WITH_ATTACHMENTS = "1";
	/**
	 * This is the Builder's default text, and acceptVisitor treats it the same as empty text, so
	 * no text filter is applied.
	 */
	public static final String SEARCH_TEXT_ALL = "*";

	/**
	 * Rebuilds through the Parcel constructor, which depends on fields being read in exactly the
	 * order writeToParcel writes them.
	 */
	public static final Creator<MailboxSearch> CREATOR = new Creator<MailboxSearch>() {
		@Override
		public MailboxSearch createFromParcel(Parcel in) {
			return new MailboxSearch(in);
		}

		@Override
		public MailboxSearch[] newArray(int size) {
			return new MailboxSearch[size];
		}
	};
	/**
	 * Plain string fields are given with their query names. The Boolean and folder fields name a
	 * getter through useGetter, and that getter produces their code or null.
	 */
	@Param(method = HttpMethod.GET, name = QUERY_PARAM_SEARCH_TEXT)
	private final String mSearchText;
	@Param(method = HttpMethod.GET, name = QUERY_PARAM_FROM)
	private final String mFrom;
	@Param(method = HttpMethod.GET, name = QUERY_PARAM_TO)
	private final String mTo;
	@Param(method = HttpMethod.GET, name = QUERY_PARAM_SUBJECT)
	private final String mSubject;
	@Param(method = HttpMethod.GET, name = QUERY_PARAM_FLAG, useGetter = true, getterName = "getFlagQueryValue")
	private final Boolean mFlagged;
	@Param(method = HttpMethod.GET, name = QUERY_PARAM_READ, useGetter = true, getterName = "getUnreadQueryValue")
	private final Boolean mUnread;
	@Param(method = HttpMethod.GET, name = QUERY_PARAM_WITH_ATTACHMENTS, useGetter = true, getterName = "getWithAttachmentsQueryValue")
	private final Boolean mWithAttachments;
	/**
	 * Each date holder is marked COMPLEX_OBJECT and is itself a ParamsProvider with its own
	 * day/month/year parameter names.
	 */
	@Param(method = HttpMethod.GET, type = Param.Type.COMPLEX_OBJECT)
	private final SearchBeginDate mBeginDate;
	@Param(method = HttpMethod.GET, type = Param.Type.COMPLEX_OBJECT)
	private final SearchEndDate mEndDate;
	@Param(method = HttpMethod.GET, name = QUERY_PARAM_FOLDER, useGetter = true, getterName = "getFolderQueryValue")
	private final MailBoxFolder mMailBoxFolder;

	/**
	 * The database assigns _id on insert through ORMLite's generatedId. It is also the only key
	 * compareTo uses.
	 */
	@DatabaseField(columnName = "id", generatedId = true)
	private int _id;
	/**
	 * The paging counters can change after construction and are left out of equals and hashCode,
	 * so updating them does not move a search inside hash-based collections.
	 */
	private int mLoadedItemsCount = 0;
	private int mServerItemsCount = 0;

	/**
	 * _id and the counters stay 0 here. The builder's Dates become new day/month/year holders, so
	 * later builder calls cannot reach this instance.
	 */
	private MailboxSearch(Builder builder) {
		mSearchText = builder.searchText;
		mFlagged = builder.flagged;
		mUnread = builder.unread;
		mWithAttachments = builder.withAttachments;
		mFrom = builder.from;
		mTo = builder.to;
		mSubject = builder.subject;
		mMailBoxFolder = builder.mailBoxFolder;
		mBeginDate = builder.createBeginDate();
		mEndDate = builder.createEndDate();

	}

	/**
	 * Copies criteria and counters but not _id, which stays 0. The folder and date holders are
	 * shared by reference rather than duplicated.
	 */
	public MailboxSearch(MailboxSearch search) {
		mLoadedItemsCount = search.getLoadedItemsCount();
		mServerItemsCount = search.getServerItemsCount();
		mSearchText = search.getSearchText();
		mFrom = search.getFrom();
		mTo = search.getTo();
		mSubject = search.getSubject();
		mMailBoxFolder = search.getMailBoxFolder();
		mFlagged = search.getFlagged();
		mUnread = search.getUnread();
		mWithAttachments = search.getWithAttachments();
		mBeginDate = search.getBeginDate();
		mEndDate = search.getEndDate();

	}

	/**
	 * Reads in writeToParcel's order: id, text, the three Booleans, from, to, subject, folder,
	 * both counters, then both dates. readValue gives back null for an unset Boolean. Reordering
	 * either side shifts every later field.
	 */
	MailboxSearch(Parcel in) {
		_id = in.readInt();
		mSearchText = in.readString();
		mFlagged = (Boolean) in.readValue(Boolean.class.getClassLoader());
		mUnread = (Boolean) in.readValue(Boolean.class.getClassLoader());
		mWithAttachments = (Boolean) in.readValue(Boolean.class.getClassLoader());

		mFrom = in.readString();
		mTo = in.readString();
		mSubject = in.readString();
		mMailBoxFolder = in.readParcelable(MailBoxFolder.class.getClassLoader());
		mLoadedItemsCount = in.readInt();
		mServerItemsCount = in.readInt();
		mBeginDate = in.readParcelable(SearchBeginDate.class.getClassLoader());
		mEndDate = in.readParcelable(SearchEndDate.class.getClassLoader());
	}

	public String getSearchText() {
		return mSearchText;
	}

	public String getFrom() {
		return mFrom;
	}

	public String getTo() {
		return mTo;
	}

	public String getSubject() {
		return mSubject;
	}

	public MailBoxFolder getMailBoxFolder() {
		return mMailBoxFolder;
	}

	public Boolean getFlagged() {
		return mFlagged;
	}

	public Boolean getUnread() {
		return mUnread;
	}

	public Boolean getWithAttachments() {
		return mWithAttachments;
	}

	public SearchBeginDate getBeginDate() {
		return mBeginDate;
	}

	public SearchEndDate getEndDate() {
		return mEndDate;
	}

	@Nullable
	public String getTransactionCategoryQueryValue() {
		return null;
	}

	@Nullable
	public String getFlagQueryValue() {
		// Maps the Boolean to a code, where null means no filter: true gives "2", false gives "1"
		// and null gives null.
		return mFlagged == null ? null : mFlagged ? QUERY_PARAM_VALUE_ONLY_FLAGGED : QUERY_PARAM_VALUE_ONLY_UN_FLAGGED;
	}

	@Nullable
	public String getUnreadQueryValue() {
		// true gives "2" (only unread), false gives "1" (only read) and null gives null.
		return mUnread == null ? null : mUnread ? QUERY_PARAM_VALUE_ONLY_UNREAD : QUERY_PARAM_VALUE_ONLY_READ;
	}

	@Nullable
	public String getFolderQueryValue() {
		// Sends the folder's id as decimal text, or null when no folder is set.
		return mMailBoxFolder == null ? null : String.valueOf(mMailBoxFolder.getId());
	}

	@Nullable
	public String getWithAttachmentsQueryValue() {
		// Both false and null give null, which matches the null negative code of
		// WITH_ATTACH_WITHOUT_ATTACH. The Builder only ever sets this field to true.
		return mWithAttachments != null && mWithAttachments ? QUERY_PARAM_VALUE_ONLY_WITH_ATTACHMENTS : null;
	}

	/**
	 * Calls the visitor once for each criterion that is set, in a fixed order: text, from, to,
	 * subject, flagged, unread, attachments, folder, date range. visitEnd always comes last. The
	 * same visitor is returned, so a caller can read its result in one expression. Boolean filters
	 * are visited only when true, so a false value is dropped rather than turned into a negative
	 * filter.
	 */
	public <T extends SearchVisitor> T acceptVisitor(T visitor) {
		// Both "*" and empty text mean there is no text filter.
		if (!SEARCH_TEXT_ALL.equals(mSearchText) && !TextUtils.isEmpty(mSearchText)) {
			visitor.visitSearchText(mSearchText);
		}
		if (!TextUtils.isEmpty(mFrom)) {
			visitor.visitFrom(mFrom);
		}
		if (!TextUtils.isEmpty(mTo)) {
			visitor.visitTo(mTo);
		}
		if (!TextUtils.isEmpty(mSubject)) {
			visitor.visitSubject(mSubject);
		}
		if (mFlagged != null && mFlagged) {
			visitor.visitFlagged();
		}
		if (mUnread != null && mUnread) {
			visitor.visitUnread();
		}
		if (mWithAttachments != null && mWithAttachments) {
			visitor.visitWithAttachments();
		}
		if (mMailBoxFolder != null) {
			visitor.visitFolder(mMailBoxFolder);
		}
		// A range is visited only when both ends are set. A lone begin or end date is not passed
		// to the visitor.
		if (mBeginDate != null && mEndDate != null) {
			visitor.visitDateRange(mBeginDate, mEndDate);
		}
		visitor.visitEnd();
		return visitor;

	}

	/**
	 * Compares only the text, sender, recipient, subject and the three Boolean filters. Two
	 * searches that differ only in folder, date range, id or counters are equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass())
			return false;

		MailboxSearch search = (MailboxSearch) o;

		if (mSearchText != null ? !mSearchText.equals(search.mSearchText) : search.mSearchText != null)
			return false;
		if (mFlagged != null ? !mFlagged.equals(search.mFlagged) : search.mFlagged != null)
			return false;
		if (mUnread != null ? !mUnread.equals(search.mUnread) : search.mUnread != null)
			return false;
		if (mWithAttachments != null ? !mWithAttachments.equals(search.mWithAttachments) : search.mWithAttachments != null)
			return false;
		if (mFrom != null ? !mFrom.equals(search.mFrom) : search.mFrom != null)
			return false;
		if (mTo != null ? !mTo.equals(search.mTo) : search.mTo != null)
			return false;
		return !(mSubject != null ? !mSubject.equals(search.mSubject) : search.mSubject != null);

	}

	/**
	 * Uses the usual multiply-by-31 mix over exactly the fields equals compares, so equal searches
	 * always get equal hashes.
	 */
	@Override
	public int hashCode() {
		int result = mSearchText != null ? mSearchText.hashCode() : 0;
		result = 31 * result + (mFlagged != null ? mFlagged.hashCode() : 0);
		result = 31 * result + (mUnread != null ? mUnread.hashCode() : 0);
		result = 31 * result + (mWithAttachments != null ? mWithAttachments.hashCode() : 0);
		result = 31 * result + (mFrom != null ? mFrom.hashCode() : 0);
		result = 31 * result + (mTo != null ? mTo.hashCode() : 0);
		result = 31 * result + (mSubject != null ? mSubject.hashCode() : 0);
		return result;
	}

	/**
	 * Lists the same fields as equals. Folder, dates, id and counters are not shown.
	 */
	@Override
	public String toString() {
		return "MailboxSearch{" +
			"mSearchText='" + mSearchText + '\'' +
			", mFlagged=" + mFlagged +
			", mUnread=" + mUnread +
			", mWithAttachments=" + mWithAttachments +
			", mFrom='" + mFrom + '\'' +
			", mTo='" + mTo + '\'' +
			", mSubject='" + mSubject + '\'' +
			'}';
	}

	/**
	 * Like the other single-field factories below, this one lowercases its argument through the
	 * Builder and leaves the text at "*".
	 */
	public static MailboxSearch createSearchForFrom(String from) {
		return new Builder().setFrom(from).build();
	}

	public static MailboxSearch createSearchForText(String searchText) {
		return new Builder().setSearchText(searchText).build();
	}

	/**
	 * Only the virtual folder ids (flagged, with attachments, unread) are accepted; any other id
	 * throws.
	 */
	public static MailboxSearch createSearchForVirtualFolder(long folderId) {
		MailboxSearch search;
		if (MailBoxFolder.FOLDER_ID_ALL_FLAGGED == folderId) {
			search = new Builder().setFlagged(true).build();

		} else if (MailBoxFolder.FOLDER_ID_ALL_WITH_ATTACHMENTS == folderId) {
			// setWithAttachments takes no argument and always sets true.
			search = new Builder().setWithAttachments().build();
		} else if (MailBoxFolder.FOLDER_ID_ALL_UNREAD == folderId) {
			search = new Builder().setUnread(true).build();
		} else {
			throw new IllegalArgumentException("this method only for virtual folder( MailBoxFolder.FOLDER_ID_ALL_FLAGGED, MailBoxFolder.FOLDER_ID_ALL_UNREAD)");
		}
		return search;
	}

	public static MailboxSearch createSearchForTo(String to) {
		return new Builder().setTo(to).build();
	}

	public static MailboxSearch createSearchForSubject(String subject) {
		return new Builder().setSubject(subject).build();
	}

	@Override
	public List<NameValuePair> createParams() {
		// Hands this object, with its @Param-annotated fields and getters, to
		// HttpMethod.parseGetParams.
		return HttpMethod.parseGetParams(this);
	}

	@Override
	public Integer getId() {
		return _id;
	}

	@Override
	public void setId(Integer id) {
		this._id = id;
	}

	public int getLoadedItemsCount() {
		return mLoadedItemsCount;
	}

	public void setLoadedItemsCount(final int loadedItemsCount) {
		mLoadedItemsCount = loadedItemsCount;
	}

	public int getServerItemsCount() {
		return mServerItemsCount;
	}

	public void setServerItemsCount(final int serverItemsCount) {
		mServerItemsCount = serverItemsCount;
	}

	/**
	 * Orders by database id: ids 3 and 7 give -4, so 3 comes first. Searches that were never saved
	 * all have id 0 and compare as equal.
	 */
	@Override
	public int compareTo(MailboxSearch another) {
		return getId() - another.getId();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The write order here must match the Parcel constructor field for field. The folder is
	 * written with flags 0, while the dates receive the caller's flags.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(_id);
		dest.writeString(mSearchText);
		// writeValue keeps a null Boolean distinct from false, so the three-state filters survive
		// the round trip.
		dest.writeValue(mFlagged);
		dest.writeValue(mUnread);
		dest.writeValue(mWithAttachments);


		dest.writeString(mFrom);
		dest.writeString(mTo);
		dest.writeString(mSubject);
		dest.writeParcelable(mMailBoxFolder, 0);
		dest.writeInt(mLoadedItemsCount);
		dest.writeInt(mServerItemsCount);
		dest.writeParcelable(mBeginDate, flags);
		dest.writeParcelable(mEndDate, flags);
	}

	/**
	 * The interface declares no methods of its own. It only hosts DefaultSearchDateConverter.
	 */
	public interface SearchDateConverter {

		class DefaultSearchDateConverter implements SearchDateConverter {
			private final DayShifter backwardShifter = new DayShifter.BackwardDayShifter();
			private final DayShifter forwardShifter = new DayShifter.ForwardDayShifter();

			private Date shiftDate(Date date) {
				return getShifter().shift(date);
			}

			private DayShifter getShifter() {
				return forwardShifter;
			}

			public long toSeconds(MailboxSearch.SearchBeginDate beginDate) {
				// Whole Unix seconds of local midnight of the begin day, with the milliseconds
				// dropped by integer division.
				return beginDate.getDate().getTime() / TimeUnit.SECONDS.toMillis(1);
			}

			/**
			 * Возвращает конечную дату, сдвинутую на один день вперёд, в секундах.
			 */
			public long toSeconds(MailboxSearch.SearchEndDate endDate) {
				// With end day D, getDate gives local midnight of D. The forward shift adds 24
				// hours, so on days without a clock change the result is the start of D+1, and all
				// of day D falls below it.
				return shiftDate(endDate.getDate()).getTime() / TimeUnit.SECONDS.toMillis(1);
			}
		}
	}

	/**
	 * Shifts move the instant by exactly 24 hours of milliseconds, not one calendar day. Around a
	 * clock change, the local time of day moves by the size of that change.
	 */
	public interface DayShifter {
		Date shift(final Date date);

		class ForwardDayShifter implements DayShifter {
			@Override
			public Date shift(Date date) {
				return addOneDay(date);
			}

			@NonNull
			private static Date addOneDay(Date date) {
				return new Date(date.getTime() + TimeUnit.DAYS.toMillis(1));
			}
		}

		class BackwardDayShifter implements DayShifter {
			@Override
			public Date shift(Date date) {
				return subtractOneDay(date);
			}

			private static Date subtractOneDay(Date date) {
				return new Date(date.getTime() - TimeUnit.DAYS.toMillis(1));
			}
		}
	}

	/**
	 * Преобразует значения параметров между строковым legacy-форматом и булевым форматом нового API.
	 */
	public enum QueryParamsConverter {
		/**
		 * The positive codes match the QUERY_PARAM_VALUE_ONLY_* constants. The attachment pair has
		 * no negative code, so its negative side is null.
		 */
		READ_UNREAD("2", "1", true, false),
		FLAG_UNFLAG("2", "1", true, false),
		WITH_ATTACH_WITHOUT_ATTACH("1", null, true, false),;

		private final String mLegacyPositive;
		private final String mLegacyNegative;
		private final boolean mNewApiPositive;
		private final boolean mNewApiNegative;

		QueryParamsConverter(final String legacyPositive, final String legacyNegative,
		                     final boolean newApiPositive, final boolean newApiNegative) {
			mLegacyPositive = legacyPositive;
			mLegacyNegative = legacyNegative;
			mNewApiPositive = newApiPositive;
			mNewApiNegative = newApiNegative;
		}

		public String getLegacyPositive() {
			return mLegacyPositive;
		}

		public String getLegacyNegative() {
			return mLegacyNegative;
		}

		public boolean isNewApiPositive() {
			return mNewApiPositive;
		}

		public boolean isNewApiNegative() {
			return mNewApiNegative;
		}

		/**
		 * Compares the argument with the positive boolean, so true gives the positive code and
		 * false the negative one. For example, READ_UNREAD gives true to "2" and false to "1", and
		 * WITH_ATTACH_WITHOUT_ATTACH gives false to null.
		 */
		public String toLegacyFormat(boolean isNewApiPositive) {
			return isNewApiPositive == isNewApiPositive() ? getLegacyPositive() : getLegacyNegative();
		}

		/**
		 * Any value other than the positive code maps to the negative boolean, including null and
		 * unknown strings. For example, FLAG_UNFLAG maps "2" to true and maps both "1" and "x" to
		 * false.
		 */
		public boolean toTornadoFormat(String legacyValue) {
			return TextUtils.equals(legacyValue, getLegacyPositive()) ? isNewApiPositive() : isNewApiNegative();
		}
	}

	/**
	 * Returns a new Date for the same instant. Because Date can be changed after creation, this
	 * lets the Builder keep an object the caller can no longer alter.
	 */
	public static Date copyDate(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar.getTime();
	}

	/**
	 * Stores the begin day as calendar numbers: day of month, month 1-12 (not Date's 0-11) and
	 * full year. equals and hashCode use all three.
	 */
	public static class SearchBeginDate implements Parcelable, ParamsProvider, Serializable {

		private static final long serialVersionUID = 6530982294863723199L;

		public static final String QUERY_PARAM_BEGIN_DAY = "ddb";
		public static final String QUERY_PARAM_BEGIN_MONTH = "dmb";
		public static final String QUERY_PARAM_BEGIN_YEAR = "dyb";

		public static final Creator<SearchBeginDate> CREATOR = new Creator<SearchBeginDate>() {
			@Override
			public SearchBeginDate createFromParcel(Parcel in) {
				return new SearchBeginDate(in);
			}

			@Override
			public SearchBeginDate[] newArray(int size) {
				return new SearchBeginDate[size];
			}
		};
		@Param(method = HttpMethod.GET, name = QUERY_PARAM_BEGIN_DAY)
		private final int mDay;
		@Param(method = HttpMethod.GET, name = QUERY_PARAM_BEGIN_MONTH)
		private final int mMonth;
		@Param(method = HttpMethod.GET, name = QUERY_PARAM_BEGIN_YEAR)
		private final int mYear;


		private SearchBeginDate(int day, int month, int year) {
			mDay = day;
			mMonth = month;
			mYear = year;
		}

		/**
		 * Reads day, month, year in the same order writeToParcel writes them.
		 */
		public SearchBeginDate(Parcel in) {
			mDay = in.readInt();
			mMonth = in.readInt();
			mYear = in.readInt();
		}

		@Override
		public List<NameValuePair> createParams() {
			return HttpMethod.parseGetParams(this);
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(mDay);
			dest.writeInt(mMonth);
			dest.writeInt(mYear);

		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass())
				return false;

			final SearchBeginDate that = (SearchBeginDate) o;

			if (mDay != that.mDay) return false;
			if (mMonth != that.mMonth) return false;
			return mYear == that.mYear;

		}

		@Override
		public int hashCode() {
			int result = mDay;
			result = 31 * result + mMonth;
			result = 31 * result + mYear;
			return result;
		}

		public Date getDate() {
			// Reverses the Builder's split: the deprecated Date constructor wants years since 1900
			// and a 0-based month, so stored month 3 becomes constructor month 2. The result is
			// local midnight.
			return new Date(mYear - 1900, mMonth - 1, mDay);
		}
	}

	/**
	 * Same layout as SearchBeginDate, sent under the end-date parameter names, with an end-of-day
	 * accessor added.
	 */
	public static class SearchEndDate implements Parcelable, ParamsProvider, Serializable {
		private static final long serialVersionUID = 773968667923721304L;
		public static final String QUERY_PARAM_BEGIN_DAY = "dde";
		public static final String QUERY_PARAM_BEGIN_MONTH = "dme";
		public static final String QUERY_PARAM_BEGIN_YEAR = "dye";

		public static final Creator<SearchEndDate> CREATOR = new Creator<SearchEndDate>() {
			@Override
			public SearchEndDate createFromParcel(Parcel in) {
				return new SearchEndDate(in);
			}

			@Override
			public SearchEndDate[] newArray(int size) {
				return new SearchEndDate[size];
			}
		};
		@Param(method = HttpMethod.GET, name = QUERY_PARAM_BEGIN_DAY)
		private final int mDay;
		@Param(method = HttpMethod.GET, name = QUERY_PARAM_BEGIN_MONTH)
		private final int mMonth;
		@Param(method = HttpMethod.GET, name = QUERY_PARAM_BEGIN_YEAR)
		private final int mYear;


		private SearchEndDate(int day, int month, int year) {
			mDay = day;
			mMonth = month;
			mYear = year;
		}

		public SearchEndDate(Parcel in) {
			mDay = in.readInt();
			mMonth = in.readInt();
			mYear = in.readInt();
		}

		@Override
		public List<NameValuePair> createParams() {
			return HttpMethod.parseGetParams(this);
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {

			dest.writeInt(mDay);
			dest.writeInt(mMonth);
			dest.writeInt(mYear);
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass())
				return false;

			final SearchEndDate that = (SearchEndDate) o;

			if (mDay != that.mDay) return false;
			if (mMonth != that.mMonth) return false;
			return mYear == that.mYear;
		}

		@Override
		public int hashCode() {
			int result = mDay;
			result = 31 * result + mMonth;
			result = 31 * result + mYear;
			return result;
		}

		public Date getDate() {
			return new Date(mYear - 1900, mMonth - 1, mDay);
		}

		/**
		 * Gives 23:59:59.999 local time on the end day, an inclusive upper bound. It is set
		 * through Calendar fields, so clock changes do not move it the way a 24-hour shift would.
		 */
		public Date getLastDateMillisecondTime() {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(getDate());
			calendar.set(Calendar.HOUR_OF_DAY, 23);
			calendar.set(Calendar.MINUTE, 59);
			calendar.set(Calendar.SECOND, 59);
			calendar.set(Calendar.MILLISECOND, 999);
			return calendar.getTime();
		}
	}

	/**
	 * Implementations turn a search into some other form. acceptVisitor decides which of these
	 * methods run and always calls visitEnd last.
	 */
	public interface SearchVisitor {
		void visitFlagged();

		void visitSearchText(String searchText);

		void visitDateRange(SearchBeginDate begin, SearchEndDate end);

		void visitFolder(MailBoxFolder folder);

		void visitUnread();

		void visitFrom(String from);

		void visitWithAttachments();

		void visitTo(String to);

		void visitEnd();

		void visitSubject(String subject);
	}

	public static class Builder {
		/**
		 * The default text "*" means match everything. Every other criterion starts unset, as
		 * null.
		 */
		private String searchText = SEARCH_TEXT_ALL;
		private Boolean flagged = null;
		private Boolean unread = null;
		private Boolean withAttachments = null;
		private String from = null;
		private String to = null;
		private String subject = null;
		/**
		 * These hold the builder's own copies, made by copyDate, or null when no date is set.
		 */
		private Date beginDate;
		private Date endDate;
		private MailBoxFolder mailBoxFolder;

		public Builder setSearchText(String searchText) {
			this.searchText = normalize(searchText);
			return this;
		}

		public Builder setFlagged(boolean flagged) {
			this.flagged = flagged;
			return this;
		}

		public Builder setUnread(boolean unread) {
			this.unread = unread;
			return this;
		}

		public Builder setFrom(String from) {
			this.from = normalize(from);
			return this;
		}

		public Builder setTo(String to) {
			this.to = normalize(to);
			return this;
		}

		public Builder setSubject(String subject) {
			this.subject = normalize(subject);
			return this;
		}

		public Builder setWithAttachments() {
			this.withAttachments = true;
			return this;
		}

		public Builder setMailBoxFolder(MailBoxFolder mailBoxFolder) {
			this.mailBoxFolder = mailBoxFolder;
			return this;
		}

		public Builder setBeginDate(Date beginDate) {
			this.beginDate = beginDate == null ? null : copyDate(beginDate);
			return this;
		}

		public Builder setEndDate(Date endDate) {
			this.endDate = endDate == null ? null : copyDate(endDate);
			return this;
		}

		public MailboxSearch build() {
			return new MailboxSearch(this);
		}

		/**
		 * toLowerCase() without a Locale follows the device's default locale. null stays null,
		 * which leaves that criterion unset.
		 */
		private String normalize(String value) {
			return value == null ? null : value.toLowerCase();
		}

		/**
		 * Splits the Date into local day of month, 1-based month and full year, since getMonth
		 * counts from 0 and getYear from 1900. The time of day is dropped. With no begin date set,
		 * it returns null and mBeginDate stays null.
		 */
		public SearchBeginDate createBeginDate() {
			SearchBeginDate beginDate = null;
			if (this.beginDate != null) {
				int day = this.beginDate.getDate();
				int month = this.beginDate.getMonth() + 1;
				int year = this.beginDate.getYear() + 1900;
				beginDate = new SearchBeginDate(day, month, year);
			}
			return beginDate;
		}

		/**
		 * Does the same split as createBeginDate for the end date, and returns null when no end
		 * date was set.
		 */
		public SearchEndDate createEndDate() {
			SearchEndDate endDate = null;
			if (this.endDate != null) {
				int day = this.endDate.getDate();
				int month = this.endDate.getMonth() + 1;
				int year = this.endDate.getYear() + 1900;
				endDate = new SearchEndDate(day, month, year);
			}

			return endDate;
		}
	}
}
