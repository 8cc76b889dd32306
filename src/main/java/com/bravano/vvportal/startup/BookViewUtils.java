/*
 * Static helpers that bind book, session, price and validity data to Android views, and that work
 * out pixel sizes for grids, cards and banners. Most binders read numeric status fields from a
 * ReadingSession, BookItem, BookTag, Series or Channel, and use them to pick a resource string, an
 * image or a visibility for the view passed in. The private label binders each return whether they
 * made their view visible, and applyAllLabels combines those results to report whether the detail
 * area ended up empty. Button logic runs getButtonType first, then feeds its code into
 * getDisplayMode. Size helpers query DisplayUtil's pad and landscape checks on every call, so
 * their results follow the current orientation; the class keeps no fields of its own.
 */
package com.bravano.vvportal.startup;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.SuperscriptSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.touchv.aj37cv1.R;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.activity.BookSetActivity;
import com.bravano.vvportal.animation.DurationScroller;
import com.bravano.vvportal.animation.PageTurnInterpolator;
import com.bravano.vvportal.bitmap.ImageUtils;
import com.bravano.vvportal.customview.ChannelTitleBar;
import com.bravano.vvportal.database.ShelfLoader;
import com.bravano.vvportal.util.DisplayUtil;
import com.bravano.vvportal.model.BaseItem;
import com.bravano.vvportal.model.BookItem;
import com.bravano.vvportal.model.BookPage;
import com.bravano.vvportal.model.BookTag;
import com.bravano.vvportal.model.Channel;
import com.bravano.vvportal.model.ReadingSession;
import com.bravano.vvportal.model.Series;
import com.bravano.vvportal.pay.PayHelper;
import com.bravano.vvportal.util.TextViewUtil;
import com.bravano.vvportal.viewer.state.ViewerLocation;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public final class BookViewUtils {

	/**
	 * Reads the theme from VVPApplication.instance, so the application object must already be set
	 * when this runs.
	 */
	public static void setDefaultBackground(View view) {
		view.setBackgroundColor(VVPApplication.instance.theme.backgroundColor);
	}

	/**
	 * Formats the book title into a resource string; a null or empty title hides the label as
	 * GONE. Returns true only when the label was shown.
	 */
	private static boolean setPublisherText(TextView publisher, ReadingSession mi, Resources resources) {
		boolean needHide = false;

		if (!TextUtils.isEmpty(mi.book.title)) {
			publisher.setVisibility(View.VISIBLE);
			TextViewUtil.setTextIfValid(publisher, resources.getString(R.string.sts_11005, mi.book.title));
			needHide = true;
		} else {
			publisher.setVisibility(View.GONE);
		}
		return needHide;
	}

	/**
	 * The span covers only index 0 to 1, so just the first character of the resource text is
	 * raised; that resource must hold at least one character or setSpan throws. When iap is false
	 * the text is cleared but the visibility is left as it was.
	 */
	public static void setSuperscriptText(boolean iap, TextView tv, Resources res) {
		if (iap) {
			String s = res.getString(R.string.sts_13046);
			SpannableString ss = new SpannableString(s);
			ss.setSpan(new SuperscriptSpan(), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			tv.setText(ss);
		} else {
			tv.setText("");
		}
	}

	/**
	 * The first three characters get the item text color and the rest blue, so the resource prefix
	 * is expected to be three characters long. For example, prefix "ABC" plus token "12" colors
	 * "ABC" and then "12". The text must be at least three characters or setSpan throws. An empty
	 * token hides the view as GONE, and the method returns true only when the label was shown.
	 */
	private static boolean setIssueText(TextView issue, ReadingSession mi, Resources resources) {
		boolean needHide = false;
		/* Set Issue Name */
		if (!TextUtils.isEmpty(mi.sessionToken)) {
			issue.setVisibility(View.VISIBLE);
			String sIssue = resources.getString(R.string.sts_11007) + mi.sessionToken;
			SpannableString issueSpan = new SpannableString(sIssue);
			issueSpan.setSpan(new ForegroundColorSpan(resources.getColor(R.color.book_detail_book_item_text)), 0, 3, 0);
			issueSpan.setSpan(new ForegroundColorSpan(resources.getColor(R.color.blue)), 3, sIssue.length(), 0);
			issue.setText(issueSpan);
			needHide = true;
		} else {
			issue.setVisibility(View.GONE);
		}
		return needHide;
	}

	/**
	 * Only showTitle equal to 1 shows the title. Any other value hides the view as GONE and leaves
	 * its old text in place.
	 */
	public static void setNoteText(BookPage mi, TextView tv) {
		if (mi.showTitle == 1) {
			TextViewUtil.setTextIfValid(tv, mi.title);
			tv.setVisibility(View.VISIBLE);
		} else {
			tv.setVisibility(View.GONE);
		}
	}

	/**
	 * startTime and endTime go straight into new Date(long), so they are read as milliseconds.
	 * serviceType 6 always shows only the start. Other types show a single time when start equals
	 * end, and otherwise two formatted times joined by " - ".
	 */
	public static void setDateText(BookPage mi, TextView tv) {
		String date = "";
		SimpleDateFormat sf = createDateFormat();

		if (mi.serviceType == 6) {
			date = sf.format(new Date(mi.startTime));
		} else {
			if (mi.startTime == mi.endTime) {
				date = sf.format(new Date(mi.startTime));
			} else {
				date = sf.format(new Date(mi.startTime)) + " - " + sf.format(new Date(mi.endTime));
			}
		}
		TextViewUtil.setTextIfValid(tv, date);
	}

	/**
	 * A fresh instance is built per call because SimpleDateFormat is not thread-safe, so sharing
	 * one across callers is avoided. The pattern is year/month/day with a 24-hour time in the
	 * device's default locale.
	 */
	private static SimpleDateFormat createDateFormat() {
		return new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());
	}

	/**
	 * sellStatus 1, 2 and 4 all use the count label. Status 3 uses it only when type is 0, and
	 * otherwise formats scrollMode into sts_11001. Any other status leaves the view untouched.
	 */
	public static void setCountText(ReadingSession mi, int type, Resources resources, TextView pageCount) {
		if (mi.book.sellStatus == 1 || mi.book.sellStatus == 4) {
			setCountLabel(mi, pageCount, resources);
		} else if (mi.book.sellStatus == 2) {
			setCountLabel(mi, pageCount, resources);
		} else if (mi.book.sellStatus == 3) {
			if (type == 0) {
				setCountLabel(mi, pageCount, resources);
			} else {
				TextViewUtil.setTextIfValid(pageCount, resources.getString(R.string.sts_11001, mi.scrollMode));
			}
		}

	}

	/**
	 * The number shown is the session's zoomLevel. The resource is chosen by
	 * AppStateChecks.isTypeTwoToFour on the book's download state.
	 */
	public static void setCountLabel(ReadingSession mi, TextView pageCount, Resources resources) {

		int libCount = mi.zoomLevel;
		String sPageCount;
		if (AppStateChecks.isTypeTwoToFour(mi.book.downloadState)) {
			sPageCount = resources.getString(R.string.sts_11003, libCount);
		} else {
			sPageCount = resources.getString(R.string.sts_11002, libCount);
		}
		TextViewUtil.setTextIfValid(pageCount, sPageCount);
	}

	/**
	 * Makes the same two-way choice as setCountLabel, but on the downloadType passed in, to pick
	 * one of two fixed rights strings.
	 */
	public static void setRightsText(TextView tv, int downloadType, Resources resources) {
		if (AppStateChecks.isTypeTwoToFour(downloadType)) {
			TextViewUtil.setTextIfValid(tv, resources.getString(R.string.sts_17001));
		} else {
			TextViewUtil.setTextIfValid(tv, resources.getString(R.string.sts_11027));
		}
	}

	public static void setViewPagerScroller(PageTurnInterpolator interpolator, ViewPager vp, int duration) {
		try {
			// Reflection swaps the ViewPager's private field "mScroller" for a DurationScroller. If the
			// field is missing or inaccessible, the exception is only printed and the pager keeps
			// its own scroller and timing.
			Field mScroller = ViewPager.class.getDeclaredField("mScroller");
			mScroller.setAccessible(true);
			DurationScroller scroller = new DurationScroller(vp.getContext(), interpolator);
			mScroller.set(vp, scroller);
			scroller.duration = duration;
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only the left padding varies. Top, right and bottom are forced to 0, which overwrites any
	 * padding the view had before. sortIndex 2 and 1 select the mode paddings, and every other
	 * value selects the default.
	 */
	public static void setPaddingByMode(ViewerLocation location, int defaultPadding, int modeOnePadding, int modeTwoPadding, View view) {
		if (location.sortIndex == 2) {
			view.setPadding(modeTwoPadding, 0, 0, 0);
		} else if (location.sortIndex == 1) {
			view.setPadding(modeOnePadding, 0, 0, 0);
		} else {
			view.setPadding(defaultPadding, 0, 0, 0);
		}
	}

	/**
	 * Picks a channel field by device shape: source on a pad in landscape, cmax on a pad in
	 * portrait, and cmin on a phone. It then scales by display density and truncates, so 10 at
	 * density 2.75 gives 27.
	 */
	public static int getScaledOffset(Channel channel) {
		int result;
		if (DisplayUtil.isPad()) {
			if (DisplayUtil.isLandscape()) {
				result = (int) (channel.source * DisplayUtil.getDisplayMetrics2().density);
			} else {
				result = (int) (channel.cmax * DisplayUtil.getDisplayMetrics2().density);
			}
		} else {
			result = (int) (channel.cmin * DisplayUtil.getDisplayMetrics2().density);
		}
		return result;
	}

	/**
	 * Returns page pageIndex of pageSize items in a new list that holds the same element
	 * references. For example, with 23 items and pageSize 10, page 1 takes items 10 to 19 through
	 * the full-page branch. Page 2 takes the tail, items 20 to 22. Page 3 starts at 30, which is
	 * past the end, so the loop never runs and the list is empty.
	 */
	public static ArrayList getPageSublist(int pageIndex, int pageSize, ArrayList datas) {
		int datasSize = datas.size();
		ArrayList subList = new ArrayList();

		if ((pageIndex + 1) * pageSize <= datasSize) {
			for (int k = 0; k < pageSize; k++) {
				subList.add(datas.get(pageIndex * pageSize + k));
			}
		} else {
			for (int k = pageIndex * pageSize; k < datasSize; k++) {
				subList.add(datas.get(k));
			}
		}
		return subList;
	}

	// Shows the view when the list holds more than minSize items, otherwise hides it as GONE or INVISIBLE.
	public static boolean showIfListLarger(ArrayList list, View view, int minSize, boolean hideAsGone) {
		boolean shown = false;
		// A null or empty list always hides the view. With minSize 0, any non-empty list shows it.
		if (list != null && !list.isEmpty() && list.size() > minSize) {
			view.setVisibility(View.VISIBLE);
			shown = true;
		} else if (hideAsGone) {
			view.setVisibility(View.GONE);
		} else {
			view.setVisibility(View.INVISIBLE);
		}
		return shown;
	}

	/**
	 * Copies status 1 to 4 into book.serial and returns false. Status 0 stores 1 and returns true,
	 * which makes getBookItemSize skip the progress computation. Any other status leaves serial
	 * unchanged and returns false.
	 */
	private static boolean setStatusCode(BookItem book, int status) {
		if (status == 4) {
			book.serial = 4;
		} else if (status == 1) {
			book.serial = 1;
		} else if (status == 3) {
			book.serial = 3;
		} else if (status == 0) {
			book.serial = 1;
			return true;
		} else if (status == 2) {
			book.serial = 2;
		}
		return false;
	}

	/**
	 * Status 4 hides both views as INVISIBLE, which keeps their layout space, and returns true so
	 * the caller skips writing a price. Every other status shows both views.
	 */
	private static boolean setTextPairVisibility(int status, TextView price, TextView tag) {
		boolean needHidePrice = false;
		if (status == 4) {
			price.setVisibility(View.INVISIBLE);
			tag.setVisibility(View.INVISIBLE);
			needHidePrice = true;
		} else {
			price.setVisibility(View.VISIBLE);
			tag.setVisibility(View.VISIBLE);
		}
		return needHidePrice;
	}

	/**
	 * Same as bindPriceLabelsWithFlags with both sale flags false, so the price view is always
	 * left visible when a price is written.
	 */
	public static void bindPriceLabels(BookItem book, Resources resources, TextView nowPriceTv, TextView priceTagTv) {
		bindPriceLabelsWithFlags(book, resources, nowPriceTv, priceTagTv, false, false);
	}

	/**
	 * Nothing is written when sellStatus is 4. Status 1 and 2 put a fixed tag string in the tag
	 * view and the effective price, with strike handling, in the price view. Any other status puts
	 * the effective price in the tag view and a strike text built from book.weight and that price
	 * in the price view.
	 */
	public static void bindPriceLabelsWithFlags(BookItem book, Resources resources, TextView nowPriceTv, TextView priceTagTv, boolean onSaleBranch, boolean onSaleStrikeKeepVisibility) {
		boolean needHidePrice = setTextPairVisibility(book.sellStatus, nowPriceTv, priceTagTv);
		if (!needHidePrice) {
			double nowPrice = TextViewUtil.getEffectivePrice(book);
			String tag;
			if (book.sellStatus == 1) {
				tag = resources.getString(R.string.sts_13022);
				TextViewUtil.setTextIfValid(priceTagTv, tag);
				TextViewUtil.setPriceTextWithStrike(resources, nowPriceTv, nowPrice, onSaleBranch);
			} else if (book.sellStatus == 2) {
				tag = resources.getString(R.string.sts_13018);
				TextViewUtil.setTextIfValid(priceTagTv, tag);
				TextViewUtil.setPriceTextWithStrike(resources, nowPriceTv, nowPrice, onSaleBranch);
			} else {
				TextViewUtil.setPriceText(resources, priceTagTv, nowPrice);
				TextViewUtil.setStrikePriceText(resources, nowPriceTv, book.weight, nowPrice, onSaleBranch);
			}
			nowPriceTv.setVisibility(View.VISIBLE);
			// Visibility is set to VISIBLE first, and then overridden to INVISIBLE only when
			// onSaleBranch is true and onSaleStrikeKeepVisibility is false.
			if (onSaleBranch && !onSaleStrikeKeepVisibility) {
				nowPriceTv.setVisibility(View.INVISIBLE);
			}
		}
	}

	private static boolean setPriceText(TextView price, ReadingSession mi, Resources resources) {
		boolean needHide = false;
		// userName is treated as a byte count in text form. "3145728" becomes 3.00 MB with two
		// fixed decimals. The resource used depends on whether downloadState is 0 or 1, or any
		// other value.
		if (!TextUtils.isEmpty(mi.userName)) {
			price.setVisibility(View.VISIBLE);

			double dMbSize = getFileSizeMb(mi);
			DecimalFormat df = new DecimalFormat("0.00");
			String sMbSize = df.format(dMbSize);

			String sPriceLib;
			if (mi.book.downloadState == 0 || mi.book.downloadState == 1) {
				sPriceLib = resources.getString(R.string.sts_11021, sMbSize);
			} else {
				sPriceLib = resources.getString(R.string.sts_11030, sMbSize);
			}
			TextViewUtil.setTextIfValid(price, sPriceLib);
			needHide = true;
		} else {
			price.setVisibility(View.GONE);
		}
		return needHide;
	}

	/**
	 * Divides as doubles, so fractions are kept. Non-numeric text is caught and yields 0. A null
	 * string would throw NullPointerException, which is not caught here, and setPriceText avoids
	 * that by checking for empty first.
	 */
	private static double getFileSizeMb(ReadingSession mi) {
		double dMbSize = 0;
		try {
			dMbSize = (Double.parseDouble(mi.userName) / 1024 / 1024);
		} catch (NumberFormatException e) {
		}
		return dMbSize;
	}

	/**
	 * Follows the same pattern as the other label binders, using bookName: it is shown through a
	 * resource when not empty, and hidden as GONE otherwise.
	 */
	private static boolean setDescriptionText(TextView description, ReadingSession mi, Resources resources) {
		boolean needHide = false;
		if (!TextUtils.isEmpty(mi.bookName)) {
			description.setVisibility(View.VISIBLE);
			TextViewUtil.setTextIfValid(description, resources.getString(R.string.sts_11020, mi.bookName));
			needHide = true;
		} else {
			description.setVisibility(View.GONE);
		}
		return needHide;
	}

	/**
	 * The image changes only when published is false, and highLight picks the first image over its
	 * "_2" variant. The view tag under book_set_action_free_type is always set to 2, even when the
	 * image is left untouched. The login helper sets 1 and the read helper sets 0, which match the
	 * codes from getButtonType.
	 */
	private static void setBuyButtonState(boolean highLight, ImageView btn, boolean published) {
		if (!published) {
			if (highLight) {
				btn.setImageResource(R.mipmap.btn_book_set_buy);
			} else {
				btn.setImageResource(R.mipmap.btn_book_set_buy_2);
			}
		}
		btn.setTag(R.id.book_set_action_free_type, 2);
	}

	private static void setReadButtonState(boolean highLight, ImageView btn, boolean published) {
		if (!published) {
			if (highLight) {
				btn.setImageResource(R.mipmap.btn_book_set_read);
			} else {
				btn.setImageResource(R.mipmap.btn_book_set_read_2);
			}
		}
		btn.setTag(R.id.book_set_action_free_type, 0);
	}

	private static void setLoginButtonState(boolean highLight, ImageView btn, boolean published) {
		if (!published) {
			if (highLight) {
				btn.setImageResource(R.mipmap.btn_book_set_login);
			} else {
				btn.setImageResource(R.mipmap.btn_book_set_login_2);
			}
		}
		btn.setTag(R.id.book_set_action_free_type, 1);
	}

	/**
	 * Binds the validity label with iap false, so lifetime tags get cleared text instead of the
	 * superscript resource.
	 */
	public static void setValidityText(TextView tv, BookTag tag, Resources res, int type) {
		setValidityLabel(false, tv, tag, res, type);
	}

	public static void setValidityLabel(boolean iap, TextView validity, BookTag tag, Resources resources, int type) {
		// Works in seconds. The clock is divided by 1000 here, and tag times are multiplied by
		// 1000L below before they are turned into Date.
		long currentTime = System.currentTimeMillis() / 1000;

		// Lifetime tags show the superscript text only when type is 1, and are INVISIBLE
		// otherwise. A tag that matches none of the three kinds leaves the view completely
		// untouched.
		if (AppStateChecks.isLifetime(tag)) {
			if (type == 1) {
				validity.setVisibility(View.VISIBLE);
				setSuperscriptText(iap, validity, resources);
			} else {
				validity.setVisibility(View.INVISIBLE);
			}
		} else if (AppStateChecks.isTypeOne(tag)) {
			// Only type 0 depends on the clock. Any other type shows the fixed usePeriod text
			// through sts_13041.
			if (type == 0) {
				if (currentTime < tag.startTime) {
					// 未开始
					validity.setVisibility(View.INVISIBLE);
				} else {
					validity.setVisibility(View.VISIBLE);
					if (currentTime <= tag.expirationTime) {
						// 已开始并且未结束
						float remainDays = ((tag.expirationTime - currentTime) * 1f / 86400f);
						// More than 7 days left shows the expiry date in the resource's pattern.
						// Otherwise the whole days are truncated and 0 is shown as 1. For example,
						// 3.5 days shows 3 and 0.4 days shows 1.
						if (remainDays > 7) {
							String date = new SimpleDateFormat(resources.getString(R.string.sts_19033), Locale.getDefault()).format(new Date(tag.expirationTime * 1000L));
							String s = resources.getString(R.string.sts_13042, date);
							TextViewUtil.setTextIfValid(validity, s);
						} else {
							int remainDaysInt = (int) remainDays;
							String s = resources.getString(R.string.sts_13054, String.valueOf(remainDaysInt == 0 ? 1 : remainDaysInt));
							TextViewUtil.setTextIfValid(validity, s);
						}
					} else {
						// 已结束
						TextViewUtil.setTextIfValid(validity, resources.getString(R.string.sts_13044));
					}
				}
			} else {
				validity.setVisibility(View.VISIBLE);
				String s = resources.getString(R.string.sts_13041, tag.usePeriod);
				TextViewUtil.setTextIfValid(validity, s);
			}
		} else if (AppStateChecks.isTypeTwo(tag)) {
			// The start-to-end range is built before the branch because every state of this tag
			// kind uses it. When type is 1 the range is shown unchanged. Other types add a status
			// suffix, or, once the period has ended, show only the ended text.
			SimpleDateFormat sdf = new SimpleDateFormat(resources.getString(R.string.sts_19033), Locale.getDefault());
			String time = resources.getString(R.string.sts_13052, sdf.format(new Date(tag.startTime * 1000L)), sdf.format(new Date(tag.expirationTime * 1000L)));
			if (currentTime < tag.startTime) {
				// 未开始

				validity.setVisibility(View.VISIBLE);
				if (type == 1) {
					TextViewUtil.setTextIfValid(validity, time);
				} else {
					TextViewUtil.setTextIfValid(validity, time + resources.getString(R.string.sts_13055));
				}

			} else if (currentTime >= tag.startTime && currentTime <= tag.expirationTime) {
				validity.setVisibility(View.VISIBLE);
				// 已开始并且未结束
				if (type == 1) {
					TextViewUtil.setTextIfValid(validity, time);
				} else {
					TextViewUtil.setTextIfValid(validity, time + resources.getString(R.string.sts_13056));
				}
			} else {
				validity.setVisibility(View.VISIBLE);
				// 已结束
				if (type == 1) {
					TextViewUtil.setTextIfValid(validity, time);
				} else {
					TextViewUtil.setTextIfValid(validity, resources.getString(R.string.sts_13044));
				}
			}
		}
	}

	/**
	 * Returns a width in pixels, not a ratio. The fraction is chosen by narrowMode and device,
	 * then applied to the screen width minus reservedWidth. A pad in landscape that is not narrow
	 * also subtracts two banner margins. For example, a phone that is not narrow, 1080 wide with
	 * 80 reserved, gives 0.375 × 1000 = 375.
	 */
	public static float getBannerWidthRatio(boolean narrowMode, int reservedWidth) {
		float bannerRatio;
		if (!narrowMode) {
			if (DisplayUtil.isPad()) {
				bannerRatio = 0.358f;
			} else {
				bannerRatio = 0.375f;
			}
		} else {
			if (DisplayUtil.isPad()) {
				bannerRatio = 0.208f;
			} else {
				bannerRatio = 0.31f;
			}
		}

		float widthRatio;

		if (DisplayUtil.isPad() && DisplayUtil.isLandscape() && !narrowMode) {
			widthRatio = bannerRatio * (
					DisplayUtil.getScreenWidth()
							- VVPApplication.instance.getResources().getDimensionPixelSize(R.dimen.iv_big_banner_margin_pad_land) * 2
							- reservedWidth);
		} else {
			widthRatio = bannerRatio * (DisplayUtil.getScreenWidth() - reservedWidth);
		}

		return widthRatio;
	}

	/**
	 * Picks tpl3, tpl2 or tpl by the same pad and landscape rule as getScaledOffset, then converts
	 * with density. Only the top margin is set, and the other margins are zeroed. The view's
	 * params must be RecyclerView.LayoutParams or the cast throws. The params object is changed in
	 * place, with no layout request made here.
	 */
	public static void setTopMargin(View view, Channel channel) {

		int scaledOffset;
		if (DisplayUtil.isPad()) {
			if (DisplayUtil.isLandscape()) {
				scaledOffset = (int) (channel.tpl3 * DisplayUtil.getDisplayMetrics2().density);
			} else {
				scaledOffset = (int) (channel.tpl2 * DisplayUtil.getDisplayMetrics2().density);
			}
		} else {
			scaledOffset = (int) (channel.tpl * DisplayUtil.getDisplayMetrics2().density);
		}

		RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) view.getLayoutParams();
		layoutParams.setMargins(0, scaledOffset, 0, 0);
	}


	/**
	 * A nonzero readerSessionMode always yields 2. Otherwise code 2 maps to 0, 1 stays 1, and
	 * anything else, including 0, maps to 2. For example, getButtonAction(3, false, 0) gets type 2
	 * and then mode 0.
	 */
	public static int getDisplayMode(int buttonAction, int readerSessionMode) {
		if (readerSessionMode != 0) {
			return 2;
		} else if (buttonAction == 2) {
			return 0;
		} else if (buttonAction == 1) {
			return 1;
		} else {
			return 2;
		}
	}

	/**
	 * Integer division happens first. For example, 1080 over 3 columns with margin 8 and offset 4
	 * gives 360 - 16 - 8 = 336.
	 */
	private static int computeGridSpace(int width, int layoutMargin, int cellOffset, int numColumns) {
		return width / numColumns - layoutMargin * 2 - cellOffset * 2;
	}

	/**
	 * The buy view is visible only for a media-type series whose sellStatus passes
	 * isTypeTwoOrThree and that is not checked. The return value is 0 only in the checked media
	 * case, and 2 everywhere else.
	 */
	public static int applyCoverState(Series ca, ImageView buy) {
		int aState;
		if (AppStateChecks.isMediaType(ca.seriesType) && AppStateChecks.isTypeTwoOrThree(ca.sellStatus)) {
			if (ca.checked) {
				buy.setVisibility(View.INVISIBLE);
				aState = 0;
			} else {
				buy.setVisibility(View.VISIBLE);
				aState = 2;
			}
		} else {
			buy.setVisibility(View.INVISIBLE);
			aState = 2;
		}
		return aState;
	}

	/**
	 * keepState true hides the button as GONE and also stops the state helpers from changing its
	 * image, though they still set its tag. showAnnouncements picks the highlighted image.
	 */
	public static int applyButtonState(boolean showAnnouncements, BookItem book, ImageView buyButton, boolean keepState) {
		int buttonAction;
		buttonAction = getButtonType(book.sellStatus, book.checked);
		if (!keepState) {
			buyButton.setVisibility(View.VISIBLE);
		} else {
			buyButton.setVisibility(View.GONE);
		}


		if (buttonAction == 2) {
			setBuyButtonState(showAnnouncements, buyButton, keepState);
		} else if (buttonAction == 1) {
			setLoginButtonState(showAnnouncements, buyButton, keepState);
		} else {
			setReadButtonState(showAnnouncements, buyButton, keepState);
		}

		return buttonAction;
	}

	/**
	 * Status 3 gives 2 unless the book is on the shelf. Status 2 gives 1 only when a user of type
	 * 2 exists and the book is not on the shelf. Status 1 and 4 give 0, and any other status gives
	 * 2. The user is read from VVPApplication.instance on every call.
	 */
	public static int getButtonType(int sellStatus, boolean bookInShelf) {
		int buttonAction = 0;
		if (sellStatus == 3) {
			if (!bookInShelf) {
				buttonAction = 2;
			}
		} else if (sellStatus == 2) {
			if (VVPApplication.instance.user != null && VVPApplication.instance.user.type == 2 && !bookInShelf) {
				buttonAction = 1;
			}
		} else if (sellStatus != 1 && sellStatus != 4) {
			buttonAction = 2;
		}
		return buttonAction;
	}

	public static int getButtonAction(int sellStatus, boolean bookInShelf, int readerSessionMode) {
		int buttonType = getButtonType(sellStatus, bookInShelf);
		int buttonAction = getDisplayMode(buttonType, readerSessionMode);
		return buttonAction;
	}

	public static GridLayoutManager createGridLayoutManager(Context ctx) {
		// The column count is 3 on a pad in landscape, 2 on a pad in portrait, and 1 on a phone.
		// It is fixed when the manager is created, so the orientation at that moment decides it.
		int numColumns = DisplayUtil.isPad() ? (DisplayUtil.isLandscape() ? 3 : 2) : 1;
		return new GridLayoutManager(ctx, numColumns);
	}

	public static void resetMargin(View view) {
		// The cast requires the view to carry RecyclerView.LayoutParams.
		RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) view.getLayoutParams();
		layoutParams.setMargins(0, 0, 0, 0);
	}

	/**
	 * The inputs are copied into locals a to h and returned in the order of the first six
	 * parameters. They are recomputed only when displayWidth is at most the thumb width times the
	 * column count: 4 on a phone, 6 on a pad in landscape, 5 on a pad in portrait. For example, on
	 * a phone 1000 wide with imgWidth 300 and ratio 1.2, a = 245 and b = 294. With thumbInset 14,
	 * d = 280 and c = 233. With titleInset 20, f = 274 and e = 228.
	 */
	public static int[] computeBookSizes(int imgWidth, int layWidth, int imgHeight, int titleWidth, int titleHeight, int layoutWidth, int thumbInset, int titleInset, int displayWidth, double ratio) {
		int a = imgWidth;
		int b = layWidth;
		int c = imgHeight;
		int d = titleWidth;
		int e = titleHeight;
		int f = layoutWidth;
		int g = thumbInset;
		int h = titleInset;

		if (!DisplayUtil.isPad()) {
			if (displayWidth <= a * 4) {
				a = (displayWidth - 5 * 4) / 4;
				b = (int) (a * ratio);
				d = b - g;
				c = (int) (d / ratio);
				f = b - h;
				e = (int) (f / ratio);
			}
		} else {
			if (DisplayUtil.isLandscape()) {
				if (displayWidth <= a * 6) {
					a = (displayWidth - 10 * 4) / 6;
					b = (int) (a * ratio);
					d = b - g;
					c = (int) (d / ratio);
					f = b - h;
					e = (int) (f / ratio);
				}
			} else {
				if (displayWidth <= a * 5) {
					a = (displayWidth - 10 * 4) / 5;
					b = (int) (a * ratio);
					d = b - g;
					c = (int) (d / ratio);
					f = b - h;
					e = (int) (f / ratio);
				}
			}
		}
		int[] result = {a, b, c, d, e, f};
		return result;
	}

	public static int[] getBookItemSize(Series ca, int bzBookId, int sellStatus, int serverPageCount) {
		// Returns null unless the map, the index and a non-empty bookList all exist and the status
		// is not 0. The index from the map is used directly on bookList. Callers must handle a
		// null result.
		if (ca.bookIdIndexMap != null) {
			Integer index = ca.bookIdIndexMap.get(bzBookId);
			if (index != null) {
				if (!ca.bookList.isEmpty()) {
					boolean set = setStatusCode(ca.bookList.get(index), sellStatus);
					if (!set) {
						return ShelfLoader.getInstance().computeProgress(ca, serverPageCount);
					}
				}
			}
		}
		return null;
	}

	/**
	 * Type 1 shows the audio flag, 2 video and 3 multimedia. Any other type hides the view as
	 * INVISIBLE, and a null view is ignored.
	 */
	public static void setFlagIcon(ImageView ivFlag, int type) {
		if (ivFlag != null) {
			if (type == 1) {
				ivFlag.setVisibility(View.VISIBLE);
				ivFlag.setImageResource(R.mipmap.book_flag_audio);
			} else if (type == 3) {
				ivFlag.setVisibility(View.VISIBLE);
				ivFlag.setImageResource(R.mipmap.book_flag_multimedia);
			} else if (type == 2) {
				ivFlag.setVisibility(View.VISIBLE);
				ivFlag.setImageResource(R.mipmap.book_flag_video);
			} else {
				ivFlag.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * All six binders run because each result is stored before they are combined, so every view is
	 * updated. The method returns true only when none of the six labels reported itself visible.
	 */
	public static boolean applyAllLabels(TextView tvDiscountDescription, TextView tvDescription, TextView tvPrice, TextView tvPublisher, TextView tvIssue, TextView tvValidity, ReadingSession session, Resources resources) {
		boolean publisher = setPublisherText(tvPublisher, session, resources);
		boolean issue = setIssueText(tvIssue, session, resources);
		boolean price = setPriceText(tvPrice, session, resources);
		boolean discount = setDiscountText(tvDiscountDescription, session, resources);
		boolean description = setDescriptionText(tvDescription, session, resources);
		boolean labels = applyValidityLabel(tvValidity, session.book, resources);
		boolean hideDetails = (publisher || issue || price || discount || description || labels);
		return !hideDetails;
	}

	private static boolean applyValidityLabel(TextView tvValidity, BaseItem book, Resources resources) {
		// Passing type 2 means the lifetime branch hides the label. isTypeOne tags show their
		// usePeriod text, and isTypeTwo tags show the range with a suffix. The result is read back
		// from the view, so a tag that matches no kind reports whatever visibility the view
		// already had.
		BookTag firstEffectiveBookTag = PayHelper.findFirstAvailable(book.tags);
		if (firstEffectiveBookTag == null) {
			tvValidity.setVisibility(View.INVISIBLE);
		} else {
			BookViewUtils.setValidityText(tvValidity, firstEffectiveBookTag, resources, 2);
		}
		return tvValidity.getVisibility() == View.VISIBLE;
	}

	private static boolean setDiscountText(TextView discountDescription, ReadingSession mi, Resources resources) {
		boolean need = false;
		String discount = "";
		// The cases are checked in order. State 0 needs a nonzero pageTotal. State 1 needs
		// sourceType of at least 1000 and shows sourceType / 1000 as an integer, so 2500 shows 2.
		// States 2 to 4 share one resource. Any other state leaves the text empty, and the view is
		// hidden as GONE.
		if (mi.book.downloadState == 0 && mi.book.pageTotal != 0) {
			discount = resources.getString(R.string.sts_11024, mi.book.pageTotal);
		} else if (mi.book.downloadState == 1 && mi.sourceType >= 1000) {
			discount = resources.getString(R.string.sts_11028, mi.sourceType / 1000);
		} else if (mi.book.downloadState == 2) {
			discount = resources.getString(R.string.sts_11033, mi.book.pageTotal);
		} else if (mi.book.downloadState == 3) {
			discount = resources.getString(R.string.sts_11033, mi.book.pageTotal);
		} else if (mi.book.downloadState == 4) {
			discount = resources.getString(R.string.sts_11033, mi.book.pageTotal);
		}
		if (!TextUtils.isEmpty(discount)) {
			TextViewUtil.setTextIfValid(discountDescription, discount);
			discountDescription.setVisibility(View.VISIBLE);
			need = true;
		} else {
			discountDescription.setVisibility(View.GONE);
		}
		return need;

	}


	public static void refreshBookSet(Activity activity) {
		// instanceof is false for null and for any other activity type, so those cases do nothing.
		if (activity instanceof BookSetActivity) {
			((BookSetActivity) activity).refreshBookSet();
		}
	}


	public static void refreshBookSetFooter(Activity activity) {
		if (activity instanceof BookSetActivity) {
			((BookSetActivity) activity).refreshBookSetFooter();
		}
	}


	/**
	 * The view's layout params must already exist; they are changed in place, so the new size
	 * applies on the next layout pass. Books whose state passes isTypeTwoToFour get a square cover
	 * sized by the width dimension. The path is returned so the caller can reuse it.
	 */
	public static String loadBookCover(ReadingSession mi, NetworkImageView bookCover, final Resources resources) {
		String url = ImageUtils.buildFilePath(mi.book.downloadState, mi.book.code, mi.book.name,
				mi.book.tag, false);

		ImageUtils.setupNetworkImage(bookCover, url, mi.book.downloadState);

		/* Set the Book View Size */
		int height, width;
		ViewGroup.LayoutParams layoutParams = bookCover.getLayoutParams();
		if (AppStateChecks.isTypeTwoToFour(mi.book.downloadState)) {
			height = width = resources.getDimensionPixelSize(R.dimen.book_detail_book_width);
		} else {
			height = resources.getDimensionPixelSize(R.dimen.book_detail_book_height);
			width = resources.getDimensionPixelSize(R.dimen.book_detail_book_width);
		}
		layoutParams.height = height;
		layoutParams.width = width;

		bookCover.setVisibility(View.VISIBLE);
		return url;
	}


	public static void setNotAvailableText(TextView notAvailableText, ReadingSession mi,
	                                       Resources resources) {
		String strNot = "";
		// Picks one of two resource strings by the same isTypeTwoToFour check on the download
		// state.
		if (AppStateChecks.isTypeTwoToFour(mi.book.downloadState)) {
			strNot = resources.getString(R.string.sts_11015);
		} else {
			strNot = resources.getString(R.string.sts_11016);
		}
		TextViewUtil.setTextIfValid(notAvailableText, strNot);
	}


	public static int[] getCardSizes() {
		final int verticalMargin = VVPApplication.instance.getResources().getDimensionPixelSize(R.dimen.card_shadow_vertical);
		final int horizontalMargin = VVPApplication.instance.getResources().getDimensionPixelSize(R.dimen.card_shadow_horizontal);
		final int delSize = VVPApplication.instance.getResources().getDimensionPixelSize(R.dimen.bs_book_btn_delete_size);
		final int topMargin = VVPApplication.instance.getResources().getDimensionPixelSize(R.dimen.bs_item_layout_margin_t);

		int bookItemImageWidth = (int) VVPApplication.instance.getResources().getDimension(R.dimen.bs_book_bg_width);
		final int layoutMarginH = (int) VVPApplication.instance.getResources().getDimension(R.dimen.bs_item_layout_margin_h);
		// Full slot width is the image plus two layout margins and two shadow margins. If the
		// screen cannot fit the preferred column count, the image is shrunk with computeGridSpace.
		// An exact fit also counts, because the test is <=.
		int bookItemWidth = (bookItemImageWidth + (layoutMarginH) * 2 + (horizontalMargin) * 2);

		int screenWidth = DisplayUtil.getScreenWidth();
		if (DisplayUtil.isPad()) {
			if (DisplayUtil.isLandscape()) {
				if (screenWidth <= bookItemWidth * 6) {
					bookItemImageWidth = computeGridSpace(screenWidth, layoutMarginH, horizontalMargin, 6);
				}
			} else {
				if (screenWidth <= bookItemWidth * 4) {
					bookItemImageWidth = computeGridSpace(screenWidth, layoutMarginH, horizontalMargin, 4);
				}
			}
		} else {
			if (screenWidth <= bookItemWidth * 3) {
				bookItemImageWidth = computeGridSpace(screenWidth, layoutMarginH, horizontalMargin, 3);
			}
		}
		// For example, on a phone 1000 wide with an image of 320, margin 10 and shadow 6, the slot
		// is 352 and 1000 <= 1056. The image becomes 1000/3 - 20 - 12 = 301, and the height 391.
		int bookItemImageHeight = (int) (bookItemImageWidth * 1.3);
		// The item width adds the delete button size to the shadowed image, and the item height
		// adds the top margin. The returned order is image width, image height, vertical margin,
		// horizontal margin, item width, item height.
		int itemWidth = (bookItemImageWidth) + horizontalMargin * 2 + delSize;
		int itemHeight = bookItemImageHeight + verticalMargin * 2 + topMargin;
		return new int[]{bookItemImageWidth, bookItemImageHeight, verticalMargin, horizontalMargin, itemWidth, itemHeight};
	}

	public static void setStatusText(TextView book, ReadingSession mi, Resources resources) {
		// Always writes the same resource string, whatever the session holds.
		TextViewUtil.setTextIfValid(book, resources.getString(R.string.sts_11035));
	}

	public static boolean setTitleBar(int itemType, String title, String subtitle, ChannelTitleBar titleBar, boolean showSearch) {
		boolean visibility = true;
		// For itemType 2, null, empty or the literal text "null" becomes null before setTitles.
		// Other types clear both titles and return false. The bar's own visibility is never
		// changed here.
		if (itemType == 2) {
			title = TextUtils.isEmpty(title) || title.equals("null") ? null : title;
			subtitle = TextUtils.isEmpty(subtitle) || subtitle.equals("null") ? null : subtitle;
			titleBar.setTitles(title, subtitle, showSearch);
		} else {
			titleBar.setTitles(null, null, showSearch);
			visibility = false;
		}
		return visibility;
	}

	public static void setTitleBarVisibility(int itemType, String title, String subtitle, ChannelTitleBar titleBar, boolean showSearch) {
		if (itemType == 2) {
			if (TextUtils.isEmpty(title) || title.equals("null")) {
				title = null;
			}
			if (TextUtils.isEmpty(subtitle) || subtitle.equals("null")) {
				subtitle = null;
			}
			// When both titles are null, the bar is hidden without calling setTitles, so its
			// previous titles stay set. Other item types clear the titles and hide the bar.
			if (title == null && subtitle == null) {
				titleBar.setVisibility(View.GONE);
			} else {
				titleBar.setVisibility(View.VISIBLE);
				titleBar.setTitles(title, subtitle, showSearch);
			}
		} else {
			titleBar.setTitles(null, null, showSearch);
			titleBar.setVisibility(View.GONE);
		}
	}
}
